/*
 * Drives one running game through a new game, from the main menu to walking on the map, and checks
 * each step. The tests share that game's static state, and NAME_ASCENDING order makes each test
 * start where the one before it stopped. Each test therefore relies on every earlier one having
 * passed. Positions are fixed point: shifting right by 8 gives the map cell, so one cell spans 256
 * units. walkTo moves the player between cells by holding direction keys until a condition holds
 * on the shared position array.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the main menu's new game to walking on the map: character creation, the intro pages, the
 * level load, walking, the door between the two rooms, the exit, and a new game over a save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    // keys 9 and 1 walk along the map's x axis (+, -), keys 7 and 3 along its y axis (+, -)
    private static final int KEY_9 = 57, KEY_1 = 49, KEY_7 = 55, KEY_3 = 51;

    private static int cellX() {
        return GameCanvas.units[0].position[0] >> 8;
    }

    private static int cellY() {
        return GameCanvas.units[0].position[1] >> 8;
    }

    /**
     * Walks along one axis, then the other, to the middle of cell x, y, pressing again where a
     * camera move let the key go; says whether it got there.
     */
    private static boolean walkTo(int x, int y) {
        int[] position = GameCanvas.units[0].position;
        // Holds once x is within 64 of the cell's middle. For x = 3 the middle is 3 << 8 + 128 =
        // 896, so any x from 833 to 959 counts.
        Game.Condition atX = () -> Math.abs(position[0] - (x << 8) - 128) < 64;
        Game.Condition atY = () -> Math.abs(position[1] - (y << 8) - 128) < 64;
        // A hold can end before the condition holds, so each axis gets at most three holds of up
        // to 3000 ms each.
        for (int i = 0; i < 3 && !atX.holds(); i++) {
            // The key is chosen again on each try from the current cell, so a walk that overshot
            // is sent back.
            Game.hold(position[0] >> 8 < x ? KEY_9 : KEY_1, atX, 3000);
        }
        for (int i = 0; i < 3 && !atY.holds(); i++) {
            Game.hold(position[1] >> 8 < y ? KEY_7 : KEY_3, atY, 3000);
        }
        // The result checks only the cell, not the tolerance around its middle.
        return cellX() == x && cellY() == y;
    }

    @Test
    public void a_creationTakesEachChoice() {
        Game.start();
        assertTrue(Game.await(() -> GameCanvas.screenState == 3, 20000));
        Game.frames(2);
        // This answers the sound question with its default choice.
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 5, 5000));
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 6, 5000));
        Game.frames(3);
        Game.key(Game.FIRE); // no save yet, so the first entry is the new game
        assertTrue("new game leads to creation", Game.await(() -> GameCanvas.screenState == 11 && GameCanvas.stepCounter == 0, 10000));
        Game.frames(3);
        Player player = GameCanvas.units[0];
        Game.key(Game.RIGHT);
        assertEquals("right toggles the look", 1, player.stats[0]);
        assertSame("the figure takes the other sheet", GameCanvas.characterSheets[1], GameCanvas.actors[0].model);
        Game.key(Game.DOWN);
        // Down from row 0 lands on row 2 because row 1 is passed over.
        assertEquals("row 1 is skipped", 2, GameCanvas.stepCounter);
        Game.key(Game.FIRE);
        // Rows 3 to 8 hold stats 2 to 7 and use maxStats 0 to 5. For row 3, stat 2 rises by one,
        // or drops to 0 when it already equals maxStats[0].
        for (int row = 3; row <= 8; row++) {
            Game.key(Game.DOWN);
            assertEquals(row, GameCanvas.stepCounter);
            int stat = row - 1, before = player.stats[stat];
            Game.key(Game.RIGHT);
            int max = GameCanvas.maxStats[row - 3];
            assertEquals("right raises stat " + stat + ", wrapping", before == max ? 0 : before + 1, player.stats[stat]);
        }
        Game.key(Game.SOFT_LEFT);
        assertNotNull("the left soft key asks to confirm", Player.hint);
        // Choice 0 is "yes", so up is pressed only when the dialog opened on another choice.
        if (GameCanvas.dialogChoice != 0) {
            Game.key(Game.UP);
        }
        Game.key(Game.FIRE);
        assertTrue("yes leads to the intro", Game.await(() -> GameCanvas.screenState == 12, 5000));
        assertEquals(1, GameCanvas.place);
    }

    @Test
    public void b_introPagesLeadToTheLevelLoad() {
        Game.key(Game.FIRE);
        assertEquals("two intro pages", 12, GameCanvas.screenState);
        Game.key(Game.FIRE);
        assertEquals(8, GameCanvas.screenState);
        assertTrue("the level loads", Game.await(() -> GameView.stepIndex == 25 && GameCanvas.subState != 20, 20000));
        assertTrue("the camera zones and the exit are read", GameView.findObjectIndex(34, -1) >= 0 && GameView.findObjectIndex(35, -1) >= 0);
        assertTrue("the guide is placed", GameView.findActorByType(Player.slotA) > 0);
        // tileFlags is indexed as x + y * mapWidth, so index 7 is cell (7, 0) and the next check
        // looks at cell (7, 2).
        assertEquals("a wall cell is blocked", 1, GameView.tileFlags[7]);
        assertEquals("the door cell is not", 0, GameView.tileFlags[7 + 2 * GameView.mapWidth]);
        // A new game starts with getting up from the bed, then the player stands on spot 0.
        assertTrue(Game.await(() -> GameCanvas.subState == 0 || GameCanvas.subState == 17, 20000));
        // The player's starting cell is (2, 2).
        assertEquals(2, cellX());
        assertEquals(2, cellY());
        assertEquals("the camera shows room A", 14, GameView.cameraX);
    }

    @Test
    public void c_directionKeysWalk() {
        // Fire is pressed for each guide message. The loop ends once a whole second passes without
        // subState 17.
        while (Game.await(() -> GameCanvas.subState == 17, 1000)) {
            Game.key(Game.FIRE); // the guide's opening messages
        }
        int x = GameCanvas.units[0].position[0], y = GameCanvas.units[0].position[1];
        // Holding down must move y more than 200 units, close to one cell, while the actor plays
        // sequence 2.
        assertTrue("down walks, playing the walk sequence", Game.hold(Game.DOWN,
                () -> GameCanvas.units[0].position[1] > y + 200 && GameCanvas.actors[0].seqIndex == 2, 3000));
        assertTrue("toward the screen's bottom: both map axes grow", GameCanvas.units[0].position[0] > x);
        assertTrue(walkTo(3, 0));
        // KEY_3 lowers y, but row 0 is the edge, so y never falls below 64 and the hold times out
        // with false.
        assertFalse("the map's edge stops the walk", Game.hold(KEY_3, () -> GameCanvas.units[0].position[1] < 64, 1000));
    }

    @Test
    public void d_doorLeadsToTheOtherRoom() {
        assertTrue(walkTo(3, 2));
        // From (6, 4), cell (7, 4) beside it is wall, so pressing KEY_9 cannot reach x 7.
        assertTrue(walkTo(6, 4));
        assertFalse("the wall stops the walk off the door", Game.hold(KEY_9, () -> cellX() >= 7, 1500));
        assertTrue(walkTo(6, 2));
        // Row 2 passes through the door cell (7, 2) into room B.
        assertTrue("through the door", walkTo(9, 2));
        assertEquals("the camera moves to room B", 140, GameView.cameraX);
        assertEquals(70, GameView.cameraY);
        assertTrue("and back", walkTo(5, 2));
        assertEquals(14, GameView.cameraX);
    }

    @Test
    public void e_exitLeadsToTheTownMapAndBack() {
        assertTrue(walkTo(9, 3));
        // hoverDoor turns non-negative once the player pushes into the exit.
        assertTrue("the exit", Game.hold(KEY_9, () -> GameView.hoverDoor >= 0, 5000));
        Game.key(Game.FIRE);
        assertTrue("the town map", Game.await(() -> GameCanvas.screenState == 9, 5000));
        // The save flag in saveData[0] is set on leaving.
        assertEquals("leaving saves", 1, GameCanvas.saveData[0]);
        Game.frames(3);
        Game.key(Game.FIRE);
        assertTrue("the place loads again", Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 20000));
        assertEquals("at its entry point", 3, cellY());
    }

    @Test
    public void f_newGameOverSaveAsksFirst() {
        Game.key(Game.SOFT_RIGHT); // pause menu; its entry 4 leads back to the title
        assertEquals(32, GameCanvas.subState);
        // Down is pressed until the selected entry reaches 4.
        while (GameCanvas.menuIds[0] < 4) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("main menu", Game.await(() -> GameCanvas.screenState == 6 && GameCanvas.stepCounter == 0, 20000));
        // An entry id of 7 in the second slot shows that a save can be continued.
        assertEquals("the menu offers to continue", 7, GameCanvas.menuIds[1]);
        Game.key(Game.DOWN);
        Game.key(Game.FIRE);
        assertEquals("a new game over a save asks first", 17, GameCanvas.screenState);
        Game.key(Game.FIRE); // "no" is the default
        assertEquals(6, GameCanvas.screenState);
        Game.frames(3);
        Game.key(Game.FIRE);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("yes starts the new game", Game.await(() -> GameCanvas.screenState == 11 && GameCanvas.stepCounter == 0, 10000));
        assertEquals("and deletes the save", 0, GameCanvas.saveData[0]);
        // Character creation is confirmed here without stepping through the stats again.
        Game.confirmCharacter();
        assertTrue(Game.await(() -> GameView.stepIndex == 25 && (GameCanvas.subState == 0 || GameCanvas.subState == 17), 30000));
        assertEquals("the camera finds room A again", 14, GameView.cameraX);
        assertFalse("no save to continue", MenuRenderer.persistGameState(false, true, true));
    }
}
