import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The story's last steps to the ending (screen 18), from the state it leaves at progress 40 (the
 * fourth place open, chapter 4, episode 2): a unit's walk to a waypoint, work, the town map and the
 * closing scenes. A fresh start, as the ending wipes the save.
 */
public class MapEndTest {
    @BeforeClass
    public static void toMap() {
        MapTest.toMap();
    }

    /** The town map from the pause menu, then the place. */
    static void travel(int place) {
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.await(() -> GameCanvas.subState == 32 && GameCanvas.stepCounter == 0, 5000));
        MapTest.choose(1);
        assertTrue(Game.await(() -> GameCanvas.subState == 91, 5000));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("town map", Game.await(() -> GameCanvas.screenState == 9, 5000));
        Game.frames(3);
        for (int i = 0; i < 4 && GameCanvas.selectedTab != place; i++) {
            Game.key(Game.UP);
        }
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 20000));
        assertEquals(place, GameCanvas.place);
    }

    /** Puts the player on cell x, y as a walk does, and walks toward the next cell with a digit key. */
    static boolean face(int x, int y, int key, Game.Condition picked) {
        Player player = GameCanvas.units[0];
        player.position[0] = (x << 8) + 127;
        player.position[1] = (y << 8) + 127;
        player.moved = true;
        Game.frames(4);
        return Game.hold(key, picked, 3000);
    }

    /** Closes the messages that come until the story reaches progress p and has no more to say. */
    static void playTo(int p) {
        for (int i = 0; i < 100 && GameView.scriptBytes[0] != p; i++) {
            // fire, not dismiss: the story may queue its next messages the frame after one closes
            if (GameCanvas.subState == 17 && Player.messages.size() > 0) {
                Game.key(Game.FIRE);
            } else {
                Game.frames(5);
            }
        }
        assertEquals(p, GameView.scriptBytes[0]);
        while (Game.await(() -> GameCanvas.subState == 17 && Player.messages.size() > 0, 2500)) {
            MapTest.dismiss();
        }
    }

    @Test
    public void lastStepsLeadToTheEnding() {
        Player.questStates[2] = 1;
        Player.questStates[3] = 1;
        GameView.scriptBytes[0] = 40;
        GameView.scriptBytes[1] = 0;
        GameCanvas.sideFlag = 4;
        Player.phase = 2;
        travel(2);
        // slotB's line; slotF walks to waypoint 6 with input off (22 -> 24), and the story goes on
        // (23 -> 25 -> 28) when it arrives, which gives input back
        assertTrue(face(11, 2, '7', () -> GameView.selectedActor == GameView.findActorByType(Player.slotB)));
        Game.key(Game.FIRE);
        assertEquals("TEXT 609", MapTest.dismiss());
        playTo(28);
        assertTrue(GameCanvas.inputEnabled);
        // the group's places moved slotF back from the waypoint: a unit's id marks only its cell
        assertTrue(Game.await(() -> MapTest.unit(Player.slotF).position[0] >> 8 == 14, 5000));
        for (int cell = 0; cell < GameView.tileFlags.length; cell++) {
            int id = GameView.tileFlags[cell] >> 9 & 31;
            if (id > 0) {
                Player unit = GameCanvas.units[id];
                assertEquals(cell, (unit.position[0] >> 8) + (unit.position[1] >> 8) * GameView.mapWidth);
            }
        }
        // work (action 11 on the object of type 5) ends chapter 4 and opens the closing scenes
        assertTrue(face(8, 1, '3', () -> GameView.targetActor >= 0 && GameView.objectData[GameView.targetActor][0] == 5));
        MapTest.use(5, 0);
        playTo(46);
        travel(3);
        // the guide now stands on spot 4 and tells the cast's last lines
        MapTest.standAt(12, 3);
        assertTrue(Game.await(() -> GameView.selectedActor == GameView.findActorByType(Player.slotA), 5000));
        Game.key(Game.FIRE);
        assertEquals("TEXT 600", MapTest.dismiss());
        assertEquals(47, GameView.scriptBytes[0]);
        // the cast's lines, the closing bars (47 -> 49), slotC's walk to waypoint 3, the last line (50)
        for (int i = 0; i < 200 && GameView.scriptBytes[0] < 51; i++) {
            if (Player.messages.size() > 0) {
                MapTest.dismiss();
            } else {
                Game.frames(5);
            }
        }
        assertTrue("the closing question", Game.await(() -> GameCanvas.subState == 92, 10000));
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertTrue("the ending", Game.await(() -> GameCanvas.screenState == 18, 5000));
        assertTrue("it frees the level and leaves for the portal prompt (19; 14 without a portal)",
                Game.await(() -> GameCanvas.screenState == 19 || GameCanvas.screenState == 14, 20000));
        assertEquals(null, GameView.stageData);
    }
}
