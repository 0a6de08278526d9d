import org.microemu.app.Headless;

/**
 * Test helper: starts GloftMMN2 once in MicroEmulator's headless host on a 128x160 device, with
 * the system class loader so that tests see the game's own static state, and drives it by keys.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    static void start() {
        if (GloftMMN2.canvas == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "GloftMMN2"});
        }
        await(() -> GameCanvas.screenState >= 3, 20000);
    }

    /** From the start (or a start of one's own), answers the sound question no and leaves the title. */
    static void toMenu() {
        org.junit.Assert.assertTrue(await(() -> GameCanvas.screenState == 3, 20000));
        frames(2);
        key(FIRE);
        key(FIRE);
        org.junit.Assert.assertTrue(await(() -> GameCanvas.screenState == 6 && GameCanvas.stepCounter == 0, 5000));
        frames(3);
    }

    /** On the creation screen: the left soft key, "yes", then fire through the two intro pages. */
    static void confirmCharacter() {
        key(SOFT_LEFT);
        if (GameCanvas.dialogChoice != 0) {
            key(UP);
        }
        key(FIRE);
        key(FIRE);
        key(FIRE);
    }

    /** Waits for the canvas to paint n more frames. */
    static void frames(int n) {
        long end = GameCanvas.frameCount + n;
        await(() -> GameCanvas.frameCount >= end, 20000);
    }

    /** Presses and releases a key, a frame apart, as a player's tap. */
    static void key(int code) {
        GloftMMN2.canvas.keyPressed(code);
        frames(2);
        GloftMMN2.canvas.keyReleased(code);
        frames(3);
    }

    /** Holds a key down until the condition holds (at most ms milliseconds), then lets it go. */
    static boolean hold(int code, Condition condition, long ms) {
        GloftMMN2.canvas.keyPressed(code);
        boolean held = await(condition, ms);
        GloftMMN2.canvas.keyReleased(code);
        frames(3);
        return held;
    }

    /** Waits until the condition holds, for at most ms milliseconds; says whether it held. */
    static boolean await(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
