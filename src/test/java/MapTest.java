/*
 * Drives a new game's first place through the map's jobs. toMap makes a character, passes the two
 * intro pages and closes the guide's two opening messages; MapEndTest starts from it too. The
 * helpers place the player on a cell, open the action menu of the object the map targets, move a
 * menu's cursor to a row and close messages while returning their text. The tests run in name
 * order and each goes on from the state the one before left: b_ needs the bed action a_ ran under
 * an hour before, c_ takes story progress (scriptBytes[0]) to 5, e_ sets it to 45 and puts it back
 * to 5, g_ moves to place 2, and h_ pauses and saves there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's jobs on the placeholder place 1 of a new game: objects and the checks before an
 * action, the story's opening, talking, messages, screen 10, the town map, the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    @BeforeClass
    public static void toMap() {
        // start only launches the host when no canvas exists, so a class run after another reuses
        // the running game.
        Game.start();
        Game.toMenu();
        Game.key(Game.FIRE);
        // Fire on the menu's first entry starts a new game at screen 11; soft left and fire
        // confirm the character, and two fires pass the intro pages of screen 12.
        assertTrue(Game.await(() -> GameCanvas.screenState == 11, 10000));
        Game.frames(3);
        Game.key(Game.SOFT_LEFT);
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 12, 5000));
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 20000));
        // the guide's opening words (checkTimers, timer 1)
        assertEquals("TEXT 600", dismiss());
        assertEquals("TEXT 601", dismiss());
    }

    /** Puts the player on map cell x, y, standing still, and lets the map pick its target. */
    static void standAt(int x, int y) {
        // Zeroing delta keeps the player from walking on after the move.
        Player player = GameCanvas.units[0];
        player.delta[0] = 0;
        player.delta[1] = 0;
        // Cells are 256 units wide and 127 is near the middle: cell (2, 2) becomes (639, 639).
        player.setPosition((x << 8) + 127, (y << 8) + 127);
        Game.frames(4);
        // subState 0 is the map with no menu or message open, so the caller's next key reaches the
        // map.
        assertTrue(Game.await(() -> GameCanvas.subState == 0, 5000));
    }

    /** Opens the action menu of the object of the given type beside the player and picks a row. */
    static void use(int type, int row) {
        // targetActor is the index of the object the map picked beside the player, and
        // objectData[index][0] its type; fire opens its action menu (subState 3).
        assertTrue(Game.await(() -> GameView.targetActor >= 0 && GameView.objectData[GameView.targetActor][0] == type, 5000));
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.subState == 3, 5000));
        choose(row);
    }

    /** Moves a menu's cursor to row and presses fire. */
    static void choose(int row) {
        // menuIds[0] holds the cursor row, so down is pressed until it reaches row.
        while (GameCanvas.menuIds[0] != row) {
            Game.key(Game.DOWN);
        }
        Game.key(Game.FIRE);
    }

    /** Waits for a message on the map, closes it and returns its text. */
    static String dismiss() {
        assertTrue("a message shows", Game.await(() -> GameCanvas.subState == 17 && Player.messages.size() > 0, 10000));
        // Taken before fire, and left is the count once exactly this message is closed.
        String text = (String) Player.messages.elementAt(0);
        int left = Player.messages.size() - 1;
        Game.key(Game.FIRE);
        assertTrue("fire closes it", Game.await(() -> Player.messages.size() == left, 5000));
        return text;
    }

    static Player unit(int type) {
        // findActorByType gives the index into units of the unit with that type.
        return GameCanvas.units[GameView.findActorByType(type)];
    }

    @Test
    public void a_actionChangesStatsMoneyAndTime() {
        // The bed stands beside cell (2, 2); its row 1 plays for an hour in game time, then
        // returns to the map (subState 0).
        standAt(2, 2);
        Player player = GameCanvas.units[0];
        int stat = player.stats[12];
        int money = player.stats[24];
        long time = GameView.gameTime;
        use(0, 1);                                    // the bed's action 5: an hour, +10, costs 10
        assertTrue("the action plays", Game.await(() -> GameCanvas.subState == 5, 5000));
        assertTrue(Game.await(() -> GameCanvas.subState == 0, 15000));
        assertEquals(stat + 10, player.stats[12]);
        assertEquals(money - 10, player.stats[24]);
        // gameTime counts 60000 to the hour.
        assertTrue("an hour passed", GameView.gameTime >= time + 60000);
    }

    @Test
    public void b_checksQueueTheirNoticeInOrder() {
        Player player = GameCanvas.units[0];
        // The same action a_ ran under an hour before, so the cooldown notice comes.
        use(0, 1);
        assertEquals("cooldown: the action ran an hour ago", "TEXT 244", dismiss());
        // 10 money is less than the 15 that row 2 needs.
        player.stats[24] = 10;
        use(0, 2);
        assertEquals("money: action 9 needs 15", "TEXT 251", dismiss());
        player.stats[24] = 200;
        standAt(1, 3);
        use(17, 0);
        assertEquals("story: action 2 waits for progress 1", "TEXT 253", dismiss());
        // With three uses counted, the use-count notice (260) comes before the story notice (253),
        // which shows once the count is back at 0.
        Player.actionCounter = 3;
        use(17, 1);
        assertEquals("use count before story", "TEXT 260", dismiss());
        Player.actionCounter = 0;
        use(17, 1);
        assertEquals("story: action 11 waits for progress 8", "TEXT 253", dismiss());
        // stats[21] at 95 makes the map set urgentNeed to 0, and that restriction notice (247)
        // comes before the use count still at 3; at 0 urgentNeed goes back to -1.
        player.stats[21] = 95;
        assertTrue(Game.await(() -> Player.urgentNeed == 0, 5000));
        Player.actionCounter = 3;
        use(17, 1);
        assertEquals("restriction first: tired, only sleep", "TEXT 247", dismiss());
        Player.actionCounter = 0;
        player.stats[21] = 0;
        assertTrue(Game.await(() -> Player.urgentNeed == -1, 5000));
        // Money was set to 200 above, so an unchanged purse shows none of the checks ran an
        // action.
        assertEquals("no check started an action", 200, player.stats[24]);
    }

    @Test
    public void c_openingMovesTheStoryOn() {
        // The guide stands next to cell (3, 1); two talks move progress from 0 to 1, then the bed,
        // the type 17 object and the type 25 object each take it one step on.
        standAt(3, 1);
        assertTrue(Game.await(() -> GameView.selectedActor == GameView.findActorByType(Player.slotA), 5000));
        Game.key(Game.FIRE);
        assertEquals("TEXT 602", dismiss());
        Game.key(Game.FIRE);
        assertEquals("TEXT 603", dismiss());
        assertEquals(1, GameView.scriptBytes[0]);
        standAt(2, 2);
        use(0, 0);                                    // action 1
        assertEquals("TEXT 604", dismiss());
        assertEquals(2, GameView.scriptBytes[0]);
        standAt(1, 3);
        use(17, 0);                                   // action 2
        assertEquals("TEXT 605", dismiss());
        assertEquals(3, GameView.scriptBytes[0]);
        standAt(4, 3);
        use(25, 0);                                   // action 19, a new look
        assertEquals("TEXT 606", dismiss());
        // Action 19 brings three messages and leaves progress at 5 with the second place open.
        dismiss();
        dismiss();
        assertEquals(5, GameView.scriptBytes[0]);
        assertEquals("the second place opens", 1, Player.questStates[2]);
    }

    @Test
    public void d_talkChoiceChangesMoodAndStats() {
        // Cell (9, 2) is next to slotE, the talk partner; fire opens four topics (subState 4), and
        // choosing one queues its sub-topics (queueSize 1).
        standAt(9, 2);
        Player partner = unit(Player.slotE);
        assertTrue(Game.await(() -> GameView.selectedActor == GameView.findActorByType(Player.slotE), 5000));
        int mood = partner.stats[9];
        int stat = GameCanvas.units[0].stats[13];
        Game.key(Game.FIRE);
        assertTrue("topics", Game.await(() -> GameCanvas.subState == 4, 5000));
        assertEquals(4, GameCanvas.menuIds[1]);
        assertEquals(28, GameCanvas.slotIds[0]);
        choose(0);
        assertTrue(Game.await(() -> GameCanvas.subState == 4 && GameCanvas.queueSize == 1, 5000));
        assertEquals(32, GameCanvas.slotIds[0]);
        // An order left from an earlier opening takes no part in the new one: every slot holds
        // the one choice that the new order can place last.
        GloftMMN2.random = new Random(7);
        // Both generators are seeded with 7, so the first int of the test's own Random(7) is the
        // first the game's new generator gives; its remainder mod 4, made positive, plus 1, mod 4,
        // is the value every slot gets.
        Arrays.fill(GameView.shuffledIdx, (Math.abs(new Random(7).nextInt() % 4) + 1) % 4);
        choose(0);
        assertTrue("choices", Game.await(() -> GameCanvas.subState == 16, 5000));
        assertEquals("the four choices", 4, GameCanvas.menuIds[1]);
        // The four choices show text ids 136 to 139.
        assertTrue("text ids of 128 and up", GameCanvas.slotIds[0] >= 136 && GameCanvas.slotIds[0] <= 139);
        choose(0);
        assertTrue("back to the topics", Game.await(() -> GameCanvas.subState == 4 && GameCanvas.queueSize == 0, 15000));
        // The first use of this choice raises the partner's stats[9] by 10 and the player's
        // stats[13] by 1.
        assertEquals("the first use of the choice pleases", mood + 10, partner.stats[9]);
        assertEquals(stat + 1, GameCanvas.units[0].stats[13]);
        Game.key(Game.SOFT_RIGHT);
        assertTrue("the talk ends", Game.await(() -> GameCanvas.subState == 0, 5000));
    }

    @Test
    public void e_talkPairMovesTheStoryAtProgress45() {
        // Progress 45 is where the talk pair moves the story; the test sets it to 5 again at its
        // end for the later tests, and h_ finds 5 in the save.
        GameView.scriptBytes[0] = 45;
        standAt(9, 2);
        // The talk put the player on the partner's cell and walking off cleared the partner's
        // mark there; a unit marks its cell again when it moves.
        Player partner = unit(Player.slotE);
        partner.setPosition(partner.position[0], partner.position[1]);
        assertTrue(Game.await(() -> GameView.selectedActor == GameView.findActorByType(Player.slotE), 5000));
        Game.key(Game.FIRE);
        assertTrue(Game.await(() -> GameCanvas.subState == 4, 5000));
        choose(3);
        assertTrue(Game.await(() -> GameCanvas.subState == 4 && GameCanvas.queueSize == 1, 5000));
        // After topic 3, the third row shows text id 41; picking it sets progress to 40 among
        // messages 606 to 608.
        assertEquals(41, GameCanvas.slotIds[2]);
        choose(2);
        assertEquals("TEXT 606", dismiss());
        assertEquals(40, GameView.scriptBytes[0]);
        assertEquals("TEXT 607", dismiss());
        assertEquals("TEXT 608", dismiss());
        assertTrue(Game.await(() -> GameCanvas.subState == 0, 5000));
        GameView.scriptBytes[0] = 5;
    }

    @Test
    public void f_screen10PanelsAndBack() {
        Game.key(Game.SOFT_LEFT);
        // Soft left opens screen 10 on panel 24; right goes to 25, and right again wraps to 24, so
        // two panels are seen.
        assertTrue(Game.await(() -> GameCanvas.screenState == 10 && GameCanvas.subState == 24, 5000));
        Game.key(Game.RIGHT);
        assertTrue(Game.await(() -> GameCanvas.subState == 25, 5000));
        Game.key(Game.RIGHT);
        assertTrue("wraps", Game.await(() -> GameCanvas.subState == 24, 5000));
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 5000));
    }

    @Test
    public void g_exitLeadsToTheTownMapAndTheNextPlace() {
        // Cell (14, 3) is beside the exit; hoverDoor is at least 0 while the player is at a door,
        // and fire opens the town map (screen 9).
        standAt(14, 3);
        assertTrue(Game.await(() -> GameView.hoverDoor >= 0, 5000));
        Game.key(Game.FIRE);
        assertTrue("town map", Game.await(() -> GameCanvas.screenState == 9, 5000));
        Game.frames(3);
        Game.key(Game.UP);
        // One up moves the town map's selection from place 1 to place 2.
        assertEquals(2, GameCanvas.selectedTab);
        Game.key(Game.FIRE);
        assertTrue("place 2", Game.await(() -> GameCanvas.screenState == 8 && GameCanvas.subState == 0, 20000));
        assertEquals(2, GameCanvas.place);
    }

    @Test
    public void h_pauseMenuResumesAndSavesOnQuit() {
        Game.key(Game.SOFT_RIGHT);
        // subState 32 is the pause menu, and row 2 flips the sound setting.
        assertTrue(Game.await(() -> GameCanvas.subState == 32 && GameCanvas.stepCounter == 0, 5000));
        boolean sound = GloftMMN2.soundEnabled;
        choose(2);
        assertEquals(!sound, GloftMMN2.soundEnabled);
        Game.key(Game.SOFT_RIGHT);
        assertTrue("resumed", Game.await(() -> GameCanvas.subState == 0, 5000));
        int money = GameCanvas.units[0].stats[24];
        Game.key(Game.SOFT_RIGHT);
        assertTrue(Game.await(() -> GameCanvas.subState == 32 && GameCanvas.stepCounter == 0, 5000));
        // Row 4 asks first (subState 74); up and fire answer yes and lead back to the title.
        choose(4);
        assertTrue("asks first", Game.await(() -> GameCanvas.subState == 74, 5000));
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        assertTrue("title", Game.await(() -> GameCanvas.screenState == 5 || GameCanvas.screenState == 6, 20000));
        // The call must return true; the asserts then read saveData: byte 0 is 1, byte 39 holds
        // place 2, the int at 35 the money kept before quitting and byte 48 the progress 5 put
        // back by e_.
        assertTrue(MenuRenderer.persistGameState(false, false, true));
        assertEquals("the store holds the game", 1, GameCanvas.saveData[0]);
        assertEquals(2, GameCanvas.saveData[39]);
        assertEquals(money, GameCanvas.readInt(GameCanvas.saveData, 35));
        assertEquals(5, GameCanvas.saveData[48]);
    }
}
