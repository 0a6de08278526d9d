/*
 * Checks that a saved game survives a restart of the program. The test method runs this same
 * class's main in a child JVM, which starts the game with file record stores under a temporary
 * home, walks the player down, saves and exits from the pause menu, then prints the player's
 * position as "x y". The parent keeps the last such line, starts the game itself against the same
 * home, continues the saved game and expects the same position. The tests run in name order,
 * because b_ uses the game that a_ left running with debug mode on, and removeStores deletes the
 * home afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Continue after the program is started again: a first run (its own JVM, main below) starts a
 * new game, walks, saves and exits from the pause menu; this run then continues the saved game.
 * Both keep their record stores in files under one temporary home, as MicroEmulator's window does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContinueTest {
    /**
     * Static because JUnit makes a new instance for each test, and a_ must hand the directory to
     * removeStores.
     */
    private static Path home;

    @AfterClass
    public static void removeStores() throws Exception {
        // Reverse order visits each directory's files before the directory itself, so every
        // directory is already empty when its delete runs.
        Files.walk(home).sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
    }

    private static void startWithFileStores(String home) {
        // Set before the host starts so its file stores land under the given directory; both runs
        // pass the same path, so the second run finds what the first saved.
        System.setProperty("user.home", home);
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "128", "160", "GloftMMN2"});
        Game.toMenu();
    }

    /** The first run: new game, a few steps down, then save and exit; prints where the player stood. */
    public static void main(String[] args) {
        startWithFileStores(args[0]);
        Game.key(Game.FIRE);
        // Fire on the menu's first entry starts a new game and leads to screen 11, where the
        // character is made.
        assertTrue(Game.await(() -> GameCanvas.screenState == 11 && GameCanvas.stepCounter == 0, 10000));
        Game.confirmCharacter();
        assertTrue(Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 30000));
        // Each round closes one opening message (subState 17); the loop stops once no message
        // shows within a second.
        while (Game.await(() -> GameCanvas.subState == 17, 1000)) {
            Game.key(Game.FIRE);
        }
        int y = GameCanvas.units[0].position[1];
        // Positions count 256 per map cell, so more than 200 further down is most of a cell's
        // walk.
        assertTrue("the player walks", Game.hold(Game.DOWN, () -> GameCanvas.units[0].position[1] > y + 200, 3000));
        Game.key(Game.SOFT_RIGHT);
        // menuIds[0] is the cursor row; row 5 of the pause menu, then fire, up and fire, answers
        // its question with yes.
        while (GameCanvas.menuIds[0] < 5) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("save and exit ends the MIDlet", Game.await(() -> GloftMMN2.canvas == null, 10000));
        // The one output line of two integers, which the parent picks out of the child's other
        // output.
        System.out.println(GameCanvas.units[0].position[0] + " " + GameCanvas.units[0].position[1]);
        // The parent asserts exit code 0.
        System.exit(0);
    }

    @Test
    public void a_continueAfterRestartGoesOnWhereTheGameWasSaved() throws Exception {
        home = Files.createTempDirectory("stores");
        // Same java executable and classpath, main class ContinueTest and the home as args[0];
        // merging stderr lets one reader drain all output, so the child cannot stall on a full
        // pipe.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "ContinueTest", home.toString()).redirectErrorStream(true).start();
        String saved = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                // Later matches replace earlier ones; if none appears, saved stays null and the
                // last assertion of this test fails.
                if (line.matches("-?\\d+ -?\\d+")) {
                    saved = line;
                }
            }
        }
        assertEquals("the first run saved and exited", 0, first.waitFor());
        startWithFileStores(home.toString());
        // Text id 210 in the first menu slot is the continue entry the menu offers here.
        assertEquals("the menu offers to continue", 210, GameCanvas.slotIds[0]);
        // The main menu's debug key sequence, for b_
        Game.key('0');
        Game.key('#');
        Game.key('*');
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 30000));
        assertEquals("the player stands where the game was saved", saved,
                GameCanvas.units[0].position[0] + " " + GameCanvas.units[0].position[1]);
    }

    @Test
    public void b_mapHonoursDebugMode() {
        // Runs after a_ in the same JVM, with the debug sequence pressed there; quest states 0 and
        // 3 read 1.
        assertEquals(1, Player.questStates[0]);
        assertEquals(1, Player.questStates[3]);
        Game.key('#');
        // Each # toggles money (stats[24]) between 99999 and 0.
        assertEquals("# fills the purse", 99999, GameCanvas.units[0].stats[24]);
        assertEquals(100, GameCanvas.units[0].stats[9]);
        Game.key('#');
        assertEquals("and empties it again", 0, GameCanvas.units[0].stats[24]);
    }
}
