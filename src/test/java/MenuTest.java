/*
 * Opens each main menu entry besides new game, checks the screen it leads to and the way back. The
 * menu is reached once before the tests, and the tests run in name order: a_ must press the debug
 * keys as the first keys at the menu, b_ expects the sound the start question turned off, and g_
 * ends the MIDlet, so it must come last. choose finds the row whose slotIds entry holds the text
 * id and presses down until menuIds[0], the cursor row, is there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's entries other than new game, each from the menu and back to it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void toMenu() {
        Game.start();
        Game.toMenu();
    }

    /** Moves the cursor to the entry showing text id and picks it. */
    private static void choose(int textId) {
        // Screen 6 with stepCounter 0 is the menu at rest, ready for keys.
        assertTrue(Game.await(() -> GameCanvas.screenState == 6 && GameCanvas.stepCounter == 0, 5000));
        int row = 0;
        while (GameCanvas.slotIds[row] != textId) {
            row++;
        }
        for (int n = 0; GameCanvas.menuIds[0] != row; n++) {
            // More than 16 presses fails the test.
            assertTrue("the cursor reaches the entry", n < 16);
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    @Test
    public void a_keySequenceTurnsDebugOn() throws Exception {
        // debugMode is private, so it is read by reflection; static, so getBoolean takes null.
        Field debug = GameCanvas.class.getDeclaredField("debugMode");
        debug.setAccessible(true);
        // Right after arriving at the menu, as the first keys pressed there.
        Game.key('0');
        Game.key('#');
        // After 0 and # alone debug mode is still off; only the third key, *, turns it on.
        assertFalse(debug.getBoolean(null));
        Game.key('*');
        assertTrue("0, #, * turns debug mode on", debug.getBoolean(null));
    }

    @Test
    public void b_soundEntryTogglesSound() {
        assertFalse("the question was answered no", GloftMMN2.soundEnabled);
        choose(219);
        assertTrue(GloftMMN2.soundEnabled);
        // The cursor stays on the entry, whose text changes from 219 to 215 and back on the next
        // fire.
        assertEquals("the entry now reads sound on", 215, GameCanvas.slotIds[GameCanvas.menuIds[0]]);
        Game.key(Game.FIRE);
        assertFalse(GloftMMN2.soundEnabled);
        assertEquals(219, GameCanvas.slotIds[GameCanvas.menuIds[0]]);
    }

    @Test
    public void c_helpPagesForwardAndBack() {
        choose(216);
        assertEquals(15, GameCanvas.screenState);
        assertEquals("first page", 0, GameCanvas.stepCounter);
        Game.key(Game.RIGHT);
        assertEquals(1, GameCanvas.stepCounter);
        Game.key(Game.LEFT);
        Game.key(Game.LEFT);
        // Left from the first page wraps to page 2, so help has three pages, 0 to 2; soft right
        // returns to screen 6.
        assertEquals("back from the first page wraps to the last", 2, GameCanvas.stepCounter);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(6, GameCanvas.screenState);
    }

    @Test
    public void d_aboutShowsItsText() {
        choose(217);
        assertEquals(14, GameCanvas.screenState);
        // Two frames later the about screen (14) is still shown, so it stays until soft right.
        Game.frames(2);
        assertEquals(14, GameCanvas.screenState);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(6, GameCanvas.screenState);
    }

    @Test
    public void e_moreGamesOpensPortalAndKeepsTheVisit() {
        // Set to 0 before the entry and again before returning, so the 1 read after the menu is
        // rebuilt can only come from the settings store.
        GameCanvas.difficulty = 0;
        choose(212);
        assertTrue("the portal stand-in is open", Game.await(() -> GameCanvas.subState == 71, 5000));
        assertEquals(20, GameCanvas.screenState);
        // The visit was written to the settings store; the menu reads it back when it is rebuilt.
        GameCanvas.difficulty = 0;
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 6 && GameCanvas.stepCounter == 0, 5000));
        assertEquals("the visit is read back from the settings store", 1, GameCanvas.difficulty);
    }

    @Test
    public void f_pauseAndResumeKeepTheMenu() {
        Game.key(Game.DOWN);
        int row = GameCanvas.menuIds[0];
        // pauseApp is called directly; frameCount must not change during a fixed half second,
        // since a condition that never holds makes await time out.
        GloftMMN2.instance.pauseApp();
        long frame = GameCanvas.frameCount;
        Game.await(() -> false, 500);
        assertEquals("nothing is painted while paused", frame, GameCanvas.frameCount);
        GloftMMN2.instance.startApp();
        Game.frames(3);
        assertEquals(6, GameCanvas.screenState);
        assertEquals(row, GameCanvas.menuIds[0]);
        Game.key(Game.DOWN);
        // The cursor row kept through pause and resume moves one row down.
        assertEquals("keys act again", row + 1, GameCanvas.menuIds[0]);
    }

    @Test
    public void g_exitAsksNoReturnsYesEnds() {
        choose(218);
        // Screen 16 is the exit question; fire picks no at once and returns to screen 6.
        assertEquals(16, GameCanvas.screenState);
        Game.key(Game.FIRE);
        assertEquals("no returns to the menu", 6, GameCanvas.screenState);
        choose(218);
        Game.key(Game.UP);
        // Only pressed: ending the MIDlet sets the canvas to null, and Game.key would call
        // keyReleased on it afterwards.
        GloftMMN2.canvas.keyPressed(Game.FIRE);
        assertTrue("yes ends the MIDlet", Game.await(() -> GloftMMN2.canvas == null, 5000));
    }
}
