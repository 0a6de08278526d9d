/*
 * Starts the game and checks the screens up to the main menu, then the text renderer. The tests
 * share one running game and run in name order, so b continues from the menu state that a reached.
 * c only needs the renderer and fails if measuring or drawing a string ending in "}" does not
 * return.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From the MIDlet's start through the loader and the sound question to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_soundAnswerSetsSound() {
        Game.start();
        assertTrue("the loader leads to the sound question", Game.await(() -> GameCanvas.screenState == 3, 20000));
        Game.frames(2);
        // The question opens on "no"; up moves to "yes", and fire answers it.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 5, 5000));
        assertTrue("yes turns sound on", GloftMMN2.soundEnabled);
    }

    @Test
    public void b_titleLeadsToMenu() {
        Game.key(Game.FIRE);
        assertTrue("the title leads to the main menu", Game.await(() -> GameCanvas.screenState == 6, 5000));
        Game.frames(3);
        // The current entry is stored so that down and up can be compared with it.
        int first = GameCanvas.menuIds[0];
        Game.key(Game.DOWN);
        assertEquals("down moves to the next entry", first + 1, GameCanvas.menuIds[0]);
        Game.key(Game.UP);
        assertEquals(first, GameCanvas.menuIds[0]);
    }

    /**
     * The timeout turns a hang inside the text renderer into a failure.
     */
    @Test(timeout = 10000)
    public void c_markerWithoutPromptTextStays() {
        // With promptText cleared, the "}" marker in the string has no text to take.
        GameCanvas.promptText = null;
        GameCanvas.textRenderer.measureText("TEXT 1}");
        GameCanvas.textRenderer.drawText(javax.microedition.lcdui.Image.createImage(128, 16).getGraphics(), "TEXT 1}", 0, 0, 20, 0);
    }
}
