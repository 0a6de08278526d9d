import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The story's closing scenes to the ending (screen 18), from the state the story leaves at
 * progress 46 (the fourth place open, chapter 5, episode 3); a fresh start, as the ending wipes
 * the save.
 */
public class MapEndTest {
    @BeforeClass
    public static void toMap() {
        MapTest.toMap();
    }

    @Test
    public void closingScenesLeadToTheEnding() {
        Player.questStates[3] = 1;
        GameView.scriptBytes[0] = 46;
        GameView.scriptBytes[1] = 0;
        GameCanvas.sideFlag = 5;
        Player.phase = 3;
        // the town map from the pause menu, then the fourth place
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.await(() -> GameCanvas.subState == 32 && GameCanvas.stepCounter == 0, 5000));
        MapTest.choose(1);
        assertTrue(Game.await(() -> GameCanvas.subState == 91, 5000));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("town map", Game.await(() -> GameCanvas.screenState == 9, 5000));
        Game.frames(3);
        Game.key(Game.UP);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 20000));
        assertEquals(3, GameCanvas.playerClass);
        // the guide now stands on spot 4 and tells the cast's last lines
        MapTest.standAt(12, 3);
        assertTrue(Game.await(() -> GameView.selectedActor == GameView.findActorByType(Player.slotA), 5000));
        Game.key(Game.FIRE);
        assertEquals("TEXT 600", MapTest.dismiss());
        assertEquals(47, GameView.scriptBytes[0]);
        // the cast's lines, the closing bars (47 -> 49), the units back at rest, the last line (50)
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
