/*
 * Runs the whole game on one full-screen canvas of 128 by 160 pixels. The run loop repaints about
 * every 142 ms, and each paint call advances one frame of a state machine chosen by screenState;
 * map play (screen 8) is split further by subState. Nearly all state is static and shared with
 * GameView, Player, MenuRenderer and LevelScreen, which draw through the graphics field that paint
 * sets first. The key callbacks only update keyStates, and updateKeys ages those counters at the
 * end of every frame. A screen asks for a transition by writing screenState, or nextState during
 * map play, and raises repaintPending so the next frame starts with needRedraw and draws in full.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas is also the Runnable whose run method drives the frame loop; paint draws nothing
 * until run has set running, so painting only begins once that loop is going.
 */
public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Gates movement, fire and target picking in free movement. The fade sub-states 86 and 87 set
     * it back to true when their transition completes.
     */
    static boolean inputEnabled = true;
    /**
     * Top-level screen handled by paint. The run loop keeps going while it is zero or more. The
     * constructor sets 0, which the first paint turns into the loading screen 4.
     */
    static int screenState;
    /**
     * Screen to return to, or the screen that opened the current one. The help screen 15 goes back
     * to map play when it holds 8, screen 10 treats 13 as the case where it was reached after a
     * load, and -1 means none.
     */
    static int previousState;
    /**
     * Shared step counter whose meaning depends on screenState: the load step in screens 4 and 7,
     * a set-up flag where -1 or -2 means build the screen first, the row cursor in creation, the
     * page in help, the highlighted choice in sub-state 92, and a frame count in screen 18.
     */
    static int stepCounter;
    /**
     * Item type byte (variant byte 5) of the action last started from sub-state 2.
     */
    static int selectedItemType;
    /**
     * Counts frames spent in screen 10 sub-state 25 while previousState is 13.
     */
    static int tickCount;
    /**
     * True when the current frame must draw everything. The end of paint always clears it and sets
     * it again only if repaintPending was raised, so assigning it during a frame only affects the
     * code that runs later in that same frame.
     */
    static boolean needRedraw;
    /**
     * Request for a full redraw on the next frame. The end of paint moves it into needRedraw,
     * resets menuSelection to -1 and clears it.
     */
    static boolean repaintPending;
    /**
     * Set by showNotify and cleared at the end of the next paint, so it marks the first frame
     * after the canvas becomes visible again.
     */
    static boolean justShown;
    /**
     * Whether a save can be continued. The main menu refreshes it each time it builds its entries;
     * it decides whether the continue row is listed and how a visible row maps back to its action.
     */
    private static boolean saveExists = false;
    /**
     * Sprite nodes indexed by a unit's state[5]. Entry 0 is the player's sprite, whose sequence
     * the idle animation, actions and talks switch.
     */
    static SpriteNode[] actors;
    /**
     * Three character sheets: slots 0 and 1 come from pack ids 7 and 9 and are chosen by the
     * player's stats[0]; slot 2 comes from id 11.
     */
    static SpriteSheet[] characterSheets;
    /**
     * Part sheets indexed first by stats[0] and then by part table. Creation divides a sheet's
     * frameCount by the matching sequenceCounts entry to get how many choices a part has.
     */
    static SpriteSheet[][] partSheets;
    /**
     * Sequence tables read from pack entries 8 and 10, one per character; each non-negative byte
     * names a part table from 0 to 3.
     */
    static byte[][] sequences;
    /**
     * For each character, how many entries of its sequence table name each of the four part
     * tables, counted in load step 6.
     */
    static byte[][] sequenceCounts;
    /**
     * Up to 20 units; units[0] is the player created in load step 6. In the code here stats[24]
     * holds the money, stats[0] picks the character, and stats[9] is raised by talking and
     * compared against story thresholds.
     */
    static Player[] units;
    static SpriteNode[] menuItems;
    /**
     * UI sheets and the widget nodes built from them are created in load step 8 only while one of
     * the two arrays is null, so they survive later loads.
     */
    static SpriteSheet[] uiSheets;
    static SpriteNode[] widgets;
    /**
     * The signed byte at offset 8 of the current dialog entry, added to the talker's stats[9] in
     * sub-state 14.
     */
    private static byte talkStatChange;
    /**
     * Current sub-state. Map play and screen 10 dispatch on it, screen 20 uses it for its platform
     * steps, and -1 means not in use.
     */
    static byte subState;
    /**
     * Sub-state requested for the next map frame. At the end of a map frame a value of 0 or more
     * becomes subState, subCounter restarts at 0 and nextState returns to -1.
     */
    static byte nextState;
    /**
     * Sub-state to resume after the one-frame camera jump of sub-state 1; -1 resumes free
     * movement.
     */
    private static byte queuedState = -1;
    /**
     * Row chosen in the action menu; availableIdx[selectedSlot] gives the action, whose variant
     * byte 5 is its item type.
     */
    static byte selectedSlot;
    static int mapIndex;
    /**
     * Number of commands recorded in commandQueue during one talk, from 0 to 3. Sub-state 15 reads
     * the last two and sets it back to 0.
     */
    static int queueSize;
    /**
     * Commands picked during one talk, at most three. Sub-state 11 checks the first two against
     * money limits and sub-state 15 checks the last two for a story trigger.
     */
    static byte[] commandQueue = {-1, -1, -1};
    /**
     * Camera position stored for the object the player was last found on near a screen edge;
     * sub-state 1 copies it into GameView.cameraX and cameraY. -1 means none yet.
     */
    private static int cameraTargetX = -1;
    private static int cameraTargetY = -1;
    /**
     * Area index from 0 to 3. It selects the music track, gates several story steps and is passed
     * to LevelScreen.loadStep; a new game starts at 1.
     */
    static int place = 0;
    /**
     * Set to 1 or 3 by story events in map play; a new game resets it to 0.
     */
    static int sideFlag = 0;
    private static int scrollIndex = 0;
    /**
     * Offsets from the bottom edge (y 160) of the title-screen banner, one per frame. The banner
     * starts just below the screen at y 165, rises to 125, holds there for eight frames and drops
     * to 175; scrollIndex only moves forward, so it plays once per run.
     */
    private static int[] scrollOffsets = {5, -5, -15, -25, -35, -35, -35, -35, -35, -35, -35, -35, -25, -15, -5, 15};
    /**
     * Time the splash image appeared; step 5 of the first load waits until 4000 ms have passed
     * since then.
     */
    private static long stateStartTime;
    /**
     * Frames spent in the current sub-state. Map play increments it at the end of each frame and
     * sets it to 0 on a sub-state change, so subCounter == 0 marks the first frame of a sub-state.
     */
    static int subCounter;
    /**
     * Reused per sub-state: milliseconds added up by the wipes (18, 19) and fades (86, 87), or the
     * two-phase flag of level loading in sub-state 20.
     */
    static int pendingAction;
    /**
     * Font used for all text on every screen; its line height also sets Player.lineHeight in load
     * step 5.
     */
    static SpriteSheet textRenderer;
    /**
     * Title art from pack "/0" entry 1; screen 9 reuses the field for the image in pack "/9" entry
     * 6.
     */
    static Image titleImage;
    static Image arrowImage;
    /**
     * Icon picked by Platform.getVariant: entry 3, 4 or 5 of pack "/0" for variants 0, 1 and 2.
     */
    static Image iconImage;
    /**
     * Text ids of the visible menu rows, filled by the main menu and the pause menu before the
     * menu is drawn.
     */
    static int[] slotIds = new int[16];
    static int[] slotValues = new int[16];
    static String[] slotNames = new String[16];
    static String message;
    private static String dialogText;
    /**
     * Menu state shared with MenuRenderer. menuIds[0] is read as the chosen row, and the main and
     * pause menus set entries 2, 3 and 5 before drawing.
     */
    static int[] menuIds = new int[6];
    static int[] shownStats = null;
    static int[] lineStarts;
    static int lineCount;
    static int textOffset;
    /**
     * Set to 1 during screen 7 from step 0 until step 8, and to 2 when creation starts a new game.
     * While it is 1 or 2, dismissing the last message in sub-state 17 continues to sub-state 5
     * instead of free movement.
     */
    static int loadPhase;
    /**
     * True on the first boot, where loading shows the splash and ends with the sound prompt.
     * Pause-menu rows 4 and 5 reuse it after saving to choose between reloading to the main menu
     * and exiting.
     */
    static boolean titleMode;
    /**
     * While true game time does not advance, a finished action moves the player onto an object's
     * tile, and the status sub-state 7 clears it and returns to free movement.
     */
    static boolean paused;
    private static int blinkCounter = 0;
    /**
     * Player position saved by sub-state 34 before the player is moved to the action spot, and put
     * back by sub-state 5 when the action ends.
     */
    private static int[] savedPosition = new int[2];
    static String promptText;
    /**
     * Set to 1 before the settings load that precedes the platform screen.
     */
    static byte difficulty;
    /**
     * Row of the screen 10 panel, kept from 0 to menuSize - 1; rows above 1 also draw an animated
     * widget.
     */
    static byte menuCursor;
    private static boolean textDirty = false;
    static int menuSize;
    static int[] levelIds;
    private static boolean toggleFlag;
    private static boolean debugMode;
    /**
     * Key slot expected next in the debug sequence: 6, then 12, then 11.
     */
    private static int debugKeySlot = 6;
    static byte[] tileTriggers = {3, 11, 1};
    private static Image loadingImage;
    static int hudX;
    static int hudY;
    static boolean showHud;
    static boolean hudBlink;
    static int menuSelection;
    static int menuX;
    static int menuY;
    static int menuWidth;
    static int menuHeight;
    static int menuHeaderHeight;
    static int firstMenuRow = -1;
    static int secondMenuRow = -1;
    /**
     * When set, sub-state 11 queues message 251 and shows messages instead of starting the talk.
     */
    static boolean pendingWarning = false;
    /**
     * Allows the time and cost panel while the action menu (sub-state 3) is open on a target.
     */
    private static boolean showCountdown = true;
    /**
     * Set to 1 before every persistGameState(true, ...) call in this class.
     */
    static byte transitionType = 1;
    static final byte[] settingsRecord = new byte[1];
    /**
     * Save bytes already held in memory; when present the main menu checks for a save with a
     * different last flag.
     */
    static byte[] saveData = null;
    /**
     * Answer of the two-way dialogs driven by updateChoiceDialog. In the confirmations handled
     * here 0 means yes and 1 means no.
     */
    static int dialogChoice;
    /**
     * Help page last drawn; a page is redrawn only when stepCounter differs from it or on a full
     * redraw. -1 forces the next visit to draw.
     */
    static int lastMenu = -1;
    /**
     * While false, a map frame that reaches the general drawing branch below ends there, before
     * the message box, the hint bubble, the clock and the sub-state change at the end of the
     * frame.
     */
    static boolean showDialog = false;
    static boolean allowInput = true;
    static int dialogChoicesY;
    static int[] valueTable = {32, 57, 33, 20, 44, 100, 75, 37};
    /**
     * Raised together with status-bar and scene refreshes so drawing code knows the status area
     * needs repainting.
     */
    static boolean needsRefresh;
    /**
     * Set to place when leaving through a door, before screen 9 opens.
     */
    static int selectedTab = 1;
    /**
     * 1 while the bars of sub-state 8 are moving, back to 0 when they have fully opened.
     */
    static int overlayState = 0;
    static boolean overlayForced;
    static long overlayTime = -1L;
    static boolean hasTransition = true;
    /**
     * Objective marker. Entries 0, 1 and 2 are a unit, a target actor and an object index, -1 when
     * unset; entries 3 and 4 are world coordinates for the off-screen arrow; entries 5 and 6 shift
     * the marker icon. Load step 1 resets it.
     */
    static short[] markerData = {-1, -1, -1, -1, -1, 0, 0};
    /**
     * Hides the objective arrow for the frame in which it is set; the end of paint clears it.
     */
    static boolean skipFrame = false;
    /**
     * Reset to -2 when a new game starts.
     */
    public static int targetId = -2;
    public static boolean targetIsUnit = false;
    /**
     * Set when screen 10 sub-state 25 is left after a load (previousState 13); the next fresh
     * start in map play then saves once and clears it.
     */
    private static boolean saveAfterLoad = false;
    /**
     * Intro page, 0 or 1, shown as text ids 242 and 243.
     */
    private static int introPage = 0;
    /**
     * Limits for creation rows 3 to 8, indexed by row - 3; a value stepped past one end wraps to
     * the other. Indices 0, 2 and 4 run from 0 to 2, index 1 from 0 to 16, indices 3 and 5 from 0
     * to 15.
     */
    static int[] maxStats = {2, 16, 2, 15, 2, 15};
    static int[] minStats = {0, 0, 0, 0, 0, 0};
    /**
     * Step size per creation row, indexed like maxStats; all six are 1.
     */
    static int[] itemData = {1, 1, 1, 1, 1, 1};
    /**
     * Graphics of the frame being painted, set at the start of paint and used by every draw
     * helper; outside paint it still holds the last frame's object.
     */
    static Graphics graphics = null;
    /**
     * Start of the current loop iteration; run waits until 142 ms have passed since this time.
     */
    private long frameTimer;
    /**
     * One counter per action slot 0 to 14, slot 0 catching unmapped keys. 0 is idle, a positive
     * value counts frames held, and a negative value means the key was released or its one-shot
     * frame is being reported. Both key callbacks and updateKeys keep it within -126 to 126.
     */
    static byte[] keyStates;
    /**
     * True between hideNotify and showNotify; paint returns at once and run stops calling repaint.
     */
    private static boolean hidden = false;
    /**
     * Time taken at the start of the current paint.
     */
    static long nowTime;
    /**
     * Set when run starts; paint ignores calls that come before that.
     */
    private boolean running = false;
    /**
     * Frames painted so far. Blinking text switches style every five frames by testing frameCount
     * % 10 < 5.
     */
    static long frameCount = 0L;
    /**
     * Milliseconds between the starts of the last two paints; it drives game time and the wipes
     * and fades.
     */
    static long deltaTime = 0L;
    /**
     * showNotify resets it to the current time so the time spent hidden is not added to the next
     * deltaTime.
     */
    private static long lastFrameTime = 0L;
    /**
     * Raised by showNotify; creation redraws its panel once and clears it.
     */
    private static boolean firstShow = false;
    /**
     * True when Platform.getVariant is not -1. It adds the platform row to the main menu, shows
     * the blinking HUD arrow there, and sends screen 18 on to screen 19 instead of 14.
     */
    private static boolean platformAvailable = false;
    /**
     * Becomes true in map play once Player.cooldowns[17] reads 0 at the end of a frame and false
     * whenever the sub-state is not 0; it allows the badge drawn over the player.
     */
    private static boolean showBadge = false;
    /**
     * True for one frame after fire (slot 5) goes down; set by updateKeys.
     */
    static boolean fireKey;
    /**
     * Scratch values: creation stores a part count and its table in entries 0 and 1, and screen 10
     * sub-state 25 keeps its scroll row, 0 or 5, in entry 0.
     */
    static int[] bufferInts = new int[21];
    /**
     * Bars of sub-state 8: each step moves them slideSpeed pixels, slideOffset is their height,
     * slideTop is the top of the lower bar (always 160 - slideOffset), and slideHeight is the
     * height at which the scene changes.
     */
    private static int slideSpeed = 10;
    private static int slideOffset = 0;
    private static int slideTop = 160;
    private static int slideHeight = 80;
    /**
     * Set by sub-state 8; while true the unit HUD is not drawn. Choosing 0 in sub-state 92 clears
     * it.
     */
    static boolean slideActive = false;
    /**
     * True once the bars have started opening again.
     */
    static boolean slideDone = false;

    static {
        int[] colors = {16754176, 16777215, 0, 16725317, 16741375, 37119, 61440, 16776960};
        byte[] pattern = {
                3, -1, -1, 3, -1, -1, 3, -1, 0, 3,
                -1, -1, 3, 3, -3, -1, -1, 3, 3, -3,
                -1, 3, -1, 0, 3, 3, -1, -1, -2, 3,
                -1, 3, -1, 0, 3, 3, -1, -1, -1, 2,
                -1, -1, 3, 1, 0, -1, -1, 3, -1, 3,
                3, -1, -1, -1, -3, -1, 3, 0, 0, -1
        };
    }

    /**
     * Reads a big-endian unsigned 16-bit value. Masking each byte with 255 stops sign extension:
     * bytes 0x01 and 0xFF give 256 + 255 = 511, where the raw byte would be -1. The caller must
     * keep offset + 1 inside the array.
     */
    static int readUShort(byte[] bytes, final int offset) {
        return (bytes[offset] & 255) << 8 | bytes[offset + 1] & 255;
    }

    /**
     * Reads a big-endian 32-bit value from four bytes. The result is signed, so a first byte of
     * 0x80 or more gives a negative int.
     */
    static int readInt(byte[] bytes, final int offset) {
        return (bytes[offset] & 255) << 24 | (bytes[offset + 1] & 255) << 16 | (bytes[offset + 2] & 255) << 8 | bytes[offset + 3] & 255;
    }

    /**
     * Reads a big-endian 64-bit value. Each byte is widened to long before shifting, because an
     * int shifted by 56 shifts by 56 mod 32 = 24 and the high bytes would land in the wrong place.
     */
    static long readLong(byte[] bytes, final int offset) {
        return ((long) (bytes[offset] & 255)) << 56
                | ((long) (bytes[offset + 1] & 255)) << 48
                | ((long) (bytes[offset + 2] & 255)) << 40
                | ((long) (bytes[offset + 3] & 255)) << 32
                | ((long) (bytes[offset + 4] & 255)) << 24
                | ((long) (bytes[offset + 5] & 255)) << 16
                | ((long) (bytes[offset + 6] & 255)) << 8
                | ((long) (bytes[offset + 7] & 255));
    }

    /**
     * Fills the whole screen with one colour. It leaves the clip at the full 128 by 160 area and
     * the colour set, and later drawing in the same frame sees both.
     */
    static void fillScreen(final int color) {
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(color);
        graphics.fillRect(0, 0, 128, 160);
    }

    /**
     * Starts in full-screen mode with 15 key slots, matching the indices keyToAction returns.
     * titleMode makes the first load show the splash and the sound prompt, and screenState 0 makes
     * the first paint switch to loading.
     */
    GameCanvas() {
        this.setFullScreenMode(true);
        keyStates = new byte[15];
        titleMode = true;
        screenState = 0;
        previousState = -1;
    }

    /**
     * Runs when the canvas leaves the screen: paint and repaints stop, every key is cleared so
     * none stays held while hidden, and sound stops.
     */
    public final void hideNotify() {
        hidden = true;
        clearKeys();
        GloftMMN2.stopSound();
    }

    /**
     * Runs when the canvas returns. lastFrameTime is set to now so the next deltaTime covers one
     * frame and not the whole time away, which would otherwise push game time forward.
     * repaintPending and needRedraw make the next frame draw everything.
     */
    public final void showNotify() {
        // Twenty yields let other threads run before state is reset.
        for (int index = 0; index < 20; index++) {
            Thread.yield();
        }
        clearKeys();
        firstShow = true;
        needRedraw = true;
        hidden = false;
        justShown = true;
        lastFrameTime = System.currentTimeMillis();
        repaintPending = true;
        // Repaints the status bar right away when coming back to free movement on the map screen.
        if (screenState == 8 && subState == 0) {
            needsRefresh = true;
            GameView.drawStatusBar(graphics);
        }
    }

    /**
     * Frame loop. Each iteration repaints, waits for that paint to finish and then yields until
     * about 142 ms have passed since the iteration started, so frames run at about seven per
     * second when painting is faster. The loop ends when screenState is negative, and the
     * application is then destroyed.
     */
    public final void run() {
        running = true;
        while (screenState >= 0) {
            long startTime = System.currentTimeMillis();
            frameTimer = System.currentTimeMillis();
            // No repaint is requested while hidden, but the timing below still runs.
            if (!hidden) {
                this.repaint();
                // serviceRepaints returns after paint has run, so the elapsed time below covers
                // the finished frame.
                this.serviceRepaints();
            }
            long elapsed;
            // The wait is skipped when the elapsed time is negative or a second or more, as after
            // a clock change. Example: a 40 ms paint is followed by about 102 ms of yielding.
            if ((elapsed = System.currentTimeMillis() - frameTimer) < 1000L && elapsed >= 0L) {
                while (System.currentTimeMillis() - frameTimer < 142L) {
                    Thread.yield();
                }
            }
            // A frame that took over three seconds on the map, the title, the main menu or
            // creation, or while a dialog hint is up, is handled like leaving and returning: keys
            // are cleared, lastFrameTime reset and the screen redrawn. Level loading (sub-state
            // 20) is excluded.
            if (System.currentTimeMillis() - startTime > 3000L && (screenState == 8 ||
                    screenState == 6 || screenState == 5 ||
                    Player.hint != null || screenState == 11) && subState != 20) {
                hideNotify();
                showNotify();
            }
        }
        GloftMMN2.instance.destroyApp(true);
    }

    /**
     * Draws one frame and advances the state machine. Calls before run starts or while hidden are
     * ignored. Any exception is caught, so a failed frame still reaches updateKeys and the redraw
     * bookkeeping at the end.
     */
    public final void paint(final Graphics canvasGraphics) {
        if (!running) {
            return;
        }
        if (hidden) {
            return;
        }
        // Example: at normal pace deltaTime is about 142 ms.
        deltaTime = (nowTime = System.currentTimeMillis()) - lastFrameTime;
        lastFrameTime = nowTime;
        ++frameCount;
        try {
            // Helpers draw through the static graphics field, so it is set before any of them
            // runs.
            graphics = canvasGraphics;
            canvasGraphics.translate(0, 0);
            // The labelled block lets nested code finish the frame's screen handling at once with
            // break screens, skipping the rest of its case but not the bookkeeping after the
            // block.
            screens:
            {
                switch (screenState) {
                    // Screen 0 only hands over to the loading screen.
                    case 0: {
                        screenState = 4;
                        break;
                    }
                    // Screen 3 is the dialog shown after the splash. Its answer in dialogChoice
                    // decides whether sound starts on, and the title screen (5) follows once the
                    // dialog text is cleared.
                    case 3: {
                        // The splash image is released once the sound prompt is on screen.
                        loadingImage = null;
                        if (needRedraw) {
                            fillScreen(0);
                        }
                        // stepCounter 0 is the prompt's first frame: clearing the keys drops any
                        // press left from the splash so it cannot answer the prompt.
                        if (stepCounter == 0) {
                            for (int index = 0; index < 15; ++index) {
                                keyStates[index] = 0;
                                fireKey = false;
                            }
                            stepCounter = 1;
                        }
                        if (stepCounter == 1) {
                            MenuRenderer.updateChoiceDialog(false);
                            MenuRenderer.drawSoftKeys();
                            // The prompt counts as answered once Player.hint is null again.
                            if (Player.hint == null) {
                                GloftMMN2.soundEnabled = dialogChoice == 0;
                                // stepCounter is left at 0, which screen 5 turns into 1 on its
                                // first frame.
                                stepCounter = 0;
                                screenState = 5;
                                repaintPending = true;
                                GloftMMN2.playSound(0);
                            }
                        }
                        break;
                    }
                    // Screen 4 runs one load step per frame, stepCounter 0 to 5. With titleMode
                    // the splash is shown on white; otherwise the screen is black with text 175, a
                    // percentage and a red bar.
                    case 4: {
                        // A negative counter is clamped so the step switch and the progress bar
                        // start at 0.
                        if (stepCounter < 0) {
                            stepCounter = 0;
                        }
                        if (!titleMode) {
                            fillScreen(0);
                            if (stepCounter <= 5) {
                                textRenderer.drawText(graphics, GloftMMN2.getString(175), 64, 80, 17, 0);
                            }
                            // The percentage is stepCounter * 20, so step 3 shows 60%.
                            textRenderer.drawText(graphics, new StringBuffer().append("").append(stepCounter * 20).append("%").toString(), 64, 96, 17, 0);
                            graphics.setColor(0xFF0000);
                            // The bar is 127 * stepCounter / 5 pixels wide at y 150: step 2 gives
                            // 50 and step 5 gives 127.
                            graphics.fillRect(0, 150, 127 * stepCounter / 5, 1);
                        }
                        switch (stepCounter) {
                            case 0: {
                                // Step 0 starts Platform and drops the references to the previous
                                // game's units, sheets, sprites and menu items before loading
                                // again.
                                Platform.init(GloftMMN2.instance, GloftMMN2.canvas);
                                platformAvailable = Platform.getVariant() != -1;
                                units = null;
                                characterSheets = null;
                                actors = null;
                                partSheets = null;
                                // The font is only dropped on the first boot; a reload keeps it
                                // because the non-title screen draws text with it above the step
                                // switch on every step, step 0 included.
                                if (titleMode) {
                                    textRenderer = null;
                                }
                                menuItems = null;
                                Player.timer = 10;
                                characterSheets = new SpriteSheet[3];
                                actors = new SpriteNode[2];
                                actors = null;
                                // Pack "/0" stays open through step 2, which reads entries 1 to 5
                                // and closes it.
                                GloftMMN2.openResource("/0");
                                if (titleMode) {
                                    byte[] bytes;
                                    // On the first boot entry 0 becomes the splash image and
                                    // stateStartTime starts the four-second minimum.
                                    loadingImage = Image.createImage(bytes = GloftMMN2.readPackEntry(0), 0, bytes.length);
                                    stateStartTime = System.currentTimeMillis();
                                }
                                break;
                            }
                            // Step 1 only resets subCounter.
                            case 1: {
                                subCounter = 0;
                                break;
                            }
                            case 2: {
                                byte[] bytes;
                                // Step 2 decodes the title art (entry 1) and arrow (entry 2). For
                                // a variant other than 0, 1 or 2, iconBytes still holds entry 2,
                                // so the icon is decoded from the arrow bytes.
                                titleImage = Image.createImage(bytes = GloftMMN2.readPackEntry(1), 0, bytes.length);
                                byte[] iconBytes;
                                arrowImage = Image.createImage(iconBytes = GloftMMN2.readPackEntry(2), 0, iconBytes.length);
                                int platformVariant;
                                if ((platformVariant = Platform.getVariant()) == 0) {
                                    iconBytes = GloftMMN2.readPackEntry(3);
                                } else if (platformVariant == 1) {
                                    iconBytes = GloftMMN2.readPackEntry(4);
                                } else if (platformVariant == 2) {
                                    iconBytes = GloftMMN2.readPackEntry(5);
                                }
                                iconImage = Image.createImage(iconBytes, 0, iconBytes.length);
                                GloftMMN2.closeResource();
                                break;
                            }
                            // Step 3 has no case and only advances. Step 4 loads tables and pack
                            // "/2" on the first boot only.
                            case 4: {
                                if (titleMode) {
                                    GameView.loadTables();
                                    GloftMMN2.loadPack("/2", 0);
                                    GloftMMN2.closeResource();
                                }
                                // Both entries are cleared every frame by the creation screen.
                                Player.nextImageSets = new byte[2];
                                break;
                            }
                            // Step 5 finishes loading. Player.lineHeight is the font height plus
                            // the font's line spacing, read as unsigned.
                            case 5: {
                                GameView.initFontTable();
                                Player.lineHeight = textRenderer.getLineHeight() + (textRenderer.lineSpacing & 255);
                                if (titleMode) {
                                    // On the first boot step 5 repeats: the decrement below
                                    // cancels the increment at the end of the case, so loading
                                    // holds here until 4000 ms have passed since the splash
                                    // appeared.
                                    if (System.currentTimeMillis() - stateStartTime > 4000L) {
                                        fillScreen(0);
                                        screenState = 3;
                                        Player.hint = GloftMMN2.getString(208);
                                        dialogChoice = 1;
                                        // -1 becomes 0 through the increment at the end of the
                                        // case, which is the prompt's first frame.
                                        stepCounter = -1;
                                        break;
                                    }
                                    --stepCounter;
                                    break;
                                }
                                // After a reload, loading ends in the main menu; -2 becomes -1
                                // through the increment, which tells screen 6 to build its
                                // entries.
                                GloftMMN2.playSound(0);
                                screenState = 6;
                                stepCounter = -2;
                                repaintPending = true;
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // The splash is redrawn only on full-redraw frames.
                        if (titleMode && needRedraw) {
                            fillScreen(0xFFFFFF);
                            // Anchor 3 is the MIDP Graphics value HCENTER | VCENTER, so the splash
                            // is centred on the screen middle (64, 80).
                            graphics.drawImage(loadingImage, 64, 80, 3);
                        }
                        ++stepCounter;
                        break;
                    }
                    // Screen 5 is the title: it draws the title screen every frame, blinks text
                    // 209 and, with sound on, moves the banner one offset per frame.
                    case 5: {
                        if (stepCounter == 0) {
                            stepCounter = 1;
                        }
                        titleImage.getHeight();
                        MenuRenderer.drawLoadingScreen();
                        needRedraw = false;
                        MenuRenderer.drawSoftKeys();
                        // Style 0 or 1 alternates every five frames, giving the blink.
                        textRenderer.drawText(graphics, GloftMMN2.getString(209), 64, 115, 17, frameCount % 10L < 5L ? 0 : 1);
                        if (GloftMMN2.soundEnabled) {
                            if (scrollIndex < scrollOffsets.length - 1) {
                                ++scrollIndex;
                            }
                            graphics.setColor(4231117);
                            // The banner box is 116 by 30 at x 6 and y 160 plus the current
                            // offset, with text 258 drawn at its top.
                            graphics.fillRect(6, 160 + scrollOffsets[scrollIndex], 116, 30);
                            textRenderer.drawText(graphics, GloftMMN2.getString(258), 64, 160 + scrollOffsets[scrollIndex], 17, 0);
                        }
                        // Fire moves to the main menu with stepCounter -1 so its entries are built
                        // on the next frame.
                        if (fireKey) {
                            stepCounter = -1;
                            screenState = 6;
                            repaintPending = true;
                        }
                        break;
                    }
                    case 6: {
                        // While a dialog hint is open the menu only runs the dialog: "no" (1) asks
                        // for a redraw, "yes" (0) opens the exit screen 16 with hint 231.
                        if (Player.hint != null) {
                            if (needRedraw) {
                                MenuRenderer.drawMenu(false, true);
                            }
                            MenuRenderer.updateChoiceDialog(false);
                            if (fireKey) {
                                if (dialogChoice == 1) {
                                    repaintPending = true;
                                    break;
                                }
                                if (dialogChoice == 0) {
                                    Player.hint = GloftMMN2.getString(231);
                                    screenState = 16;
                                }
                            }
                            break;
                        }
                        // Menu setup. It starts from 7 entries and drops one when the platform
                        // option is unavailable and one when no save can be continued.
                        if (stepCounter == -1) {
                            previousState = -1;
                            subState = -1;
                            graphics.setColor(0);
                            // Clears the 14-pixel bottom strip (y 146 to 159) before the soft keys
                            // are drawn.
                            graphics.setClip(0, 146, 128, 14);
                            graphics.fillRect(0, 146, 128, 14);
                            MenuRenderer.drawSoftKeys();
                            if (saveData == null) {
                                // persistGameState is asked to check for a save, with a different
                                // last flag depending on whether save data is already loaded.
                                saveExists = MenuRenderer.persistGameState(false, true, true);
                            } else {
                                saveExists = MenuRenderer.persistGameState(false, true, false);
                            }
                            stepCounter = 7;
                            if (!platformAvailable) {
                                --stepCounter;
                            }
                            if (!saveExists) {
                                --stepCounter;
                            }
                            // The entry count worked out above goes to initMenu, then the settings
                            // are loaded.
                            MenuRenderer.initMenu(stepCounter, false);
                            MenuRenderer.loadSettings(false, true);
                            int index = 0;
                            // Builds the visible entries from text ids 210..218. Id 210 appears
                            // only with a save, 211 always, 212 only when platformAvailable, 213
                            // and 214 never, and 215..218 always. That gives at most 7 entries,
                            // which matches the count above. When sound is off, 219 is shown in
                            // place of 215.
                            for (int textId = 210; textId <= 218; ++textId) {
                                if (saveExists && textId == 210 || textId >= 215 || textId == 211 || platformAvailable && textId == 212) {
                                    if (textId == 215 && !GloftMMN2.soundEnabled) {
                                        slotIds[index] = 219;
                                    } else {
                                        slotIds[index] = textId;
                                    }
                                    ++index;
                                }
                            }
                            // menuIds entries 2, 3 and 5 are set for this menu before it is drawn.
                            menuIds[2] = 220;
                            menuIds[3] = 221;
                            menuIds[5] = -1;
                            if (saveExists) {
                                // With a save the cursor starts on the first row, the continue
                                // entry.
                                menuIds[0] = 0;
                            }
                            // Set-up is done; 0 keeps it from running again until the menu is
                            // re-entered with -1.
                            stepCounter = 0;
                        }
                        // The cursor moves every frame, before the menu is drawn.
                        MenuRenderer.moveCursor();
                        if (needRedraw) {
                            MenuRenderer.drawLoadingScreen();
                            graphics.setColor(0);
                            graphics.setClip(0, 146, 128, 14);
                            graphics.fillRect(0, 146, 128, 14);
                            MenuRenderer.drawSoftKeys();
                        }
                        MenuRenderer.drawMenu(false, true);
                        // Fire or a tap on soft key 14 selects the current row.
                        if (fireKey || keyStates[14] < 0) {
                            int choice;
                            // Example of the remap: with no save and no platform row, visible row
                            // 1 (sound) becomes 2, and since 2 is above 1 without the platform row
                            // it becomes 3, the sound action. A negative row matches no case.
                            if ((choice = menuIds[0]) >= 0) {
                                // map the visible entry back to its action when entries are hidden
                                if (!saveExists) {
                                    choice++;
                                }
                                if (!platformAvailable && choice > 1) {
                                    choice++;
                                }
                            }
                            switch (choice) {
                                case 0: {
                                    // Continue: loadingSave makes screen 7 end in map play with
                                    // the save restored instead of in creation.
                                    GameView.loadingSave = true;
                                    screenState = 7;
                                    stepCounter = -1;
                                    break;
                                }
                                case 1: {
                                    // New game clears the urgent need, target and story flags;
                                    // when a save exists it first asks on screen 17 whether to
                                    // overwrite it.
                                    Player.urgentNeed = -1;
                                    targetId = -2;
                                    Player.pendingSave = false;
                                    Player.changed = false;
                                    targetIsUnit = false;
                                    subCounter = 0;
                                    if (saveExists) {
                                        screenState = 17;
                                        repaintPending = true;
                                        break;
                                    }
                                    screenState = 7;
                                    stepCounter = -1;
                                    break;
                                }
                                case 2: {
                                    // Platform row: opens screen 20 at sub-state 69, with sound
                                    // stopped while it is open.
                                    difficulty = 1;
                                    MenuRenderer.loadSettings(true, false);
                                    stepCounter = 0;
                                    subState = 69;
                                    screenState = 20;
                                    GloftMMN2.stopSound();
                                    break;
                                }
                                case 3: {
                                    menuSelection = 0;
                                    GloftMMN2.soundEnabled = !GloftMMN2.soundEnabled;
                                    GloftMMN2.stopSound();
                                    GloftMMN2.playSound(0);
                                    // This finds the row that holds the sound entry, so its label
                                    // can switch between 215 and 219.
                                    final int slot = menuIds[1] - 4;
                                    // Sound is always the fourth row from the end, so with
                                    // menuIds[1] holding the entry count, 7 entries put it in row
                                    // 3 and 6 entries in row 2.
                                    if (GloftMMN2.soundEnabled) {
                                        slotIds[slot] = 215;
                                        break;
                                    }
                                    slotIds[slot] = 219;
                                    GloftMMN2.stopSound();
                                    break;
                                }
                                case 4: {
                                    // Row 4 opens the help pages (screen 15) and row 5 screen 14,
                                    // both with stepCounter -1 so they set themselves up.
                                    screenState = 15;
                                    stepCounter = -1;
                                    break;
                                }
                                case 5: {
                                    screenState = 14;
                                    stepCounter = -1;
                                    break;
                                }
                                case 6: {
                                    // Exit asks for confirmation on screen 16 with "yes"
                                    // preselected.
                                    Player.hint = GloftMMN2.getString(231);
                                    dialogChoice = 0;
                                    screenState = 16;
                                    repaintPending = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // The HUD arrow blinks only while showHud is set and the platform row
                        // exists.
                        if (showHud && platformAvailable) {
                            // In each ten-frame cycle the first five draw the arrow and the last
                            // five cover it with a 16 by 7 box whose colour depends on hudBlink.
                            if (frameCount % 10L < 5L) {
                                graphics.drawImage(arrowImage, hudX, hudY, 0);
                            } else if (hudBlink) {
                                graphics.setColor(5289184);
                                graphics.fillRect(hudX, hudY, 16, 7);
                            } else {
                                graphics.setColor(4231117);
                                graphics.fillRect(hudX, hudY, 16, 7);
                            }
                        }
                        if (!debugMode) {
                            // key sequence 0, #, * enables the debug mode
                            if (keyStates[debugKeySlot] < 0) {
                                // A match advances to the next expected slot and ends the frame's
                                // screen handling, which skips the reset loop below.
                                switch (debugKeySlot) {
                                    case 6: {
                                        debugKeySlot = 12;
                                        break screens;
                                    }
                                    case 11: {
                                        debugKeySlot = 6;
                                        debugMode = true;
                                        break screens;
                                    }
                                    case 12: {
                                        debugKeySlot = 11;
                                        break screens;
                                    }
                                    default: {
                                        break screens;
                                    }
                                }
                            }
                            // Any other tapped key restarts the sequence at slot 6.
                            for (int k = 0; k < keyStates.length; ++k) {
                                if (keyStates[k] < 0) {
                                    debugKeySlot = 6;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    // Screen 7 loads a game over steps -1 to 8, one per frame. An exception inside
                    // a step is dropped and the counter still advances, so one failed step does
                    // not stop loading.
                    case 7: {
                        if (needRedraw) {
                            fillScreen(0);
                        }
                        try {
                            canvasGraphics.setClip(0, 0, 128, 160);
                            // Step -1 stops sound and draws the soft keys.
                            if (stepCounter == -1) {
                                GloftMMN2.stopSound();
                                MenuRenderer.drawSoftKeys();
                            }
                            // Step 0 frees the title art and marks loadPhase 1 for the rest of the
                            // load.
                            if (stepCounter == 0) {
                                titleImage = null;
                                arrowImage = null;
                                iconImage = null;
                                loadPhase = 1;
                                fillScreen(0);
                            }
                            if (stepCounter == 1) {
                                // Step 1 clears the objective marker.
                                markerData = new short[]{-1, -1, -1, -1, -1, 0, 0};
                            }
                            if (stepCounter == 2) {
                                // Step 2 allocates 20 sprite slots, 20 unit slots and one menu
                                // item.
                                GameView.screenWidth = 0;
                                actors = new SpriteNode[20];
                                menuItems = new SpriteNode[1];
                                units = new Player[20];
                            }
                            if (stepCounter == 3) {
                                // Step 3 seeds the shared Random with the current time; step 4 has
                                // no work.
                                GloftMMN2.random = new Random(System.currentTimeMillis());
                            }
                            if (stepCounter == 5) {
                                // Step 5 loads Player's tables and reads pack entries 1, 2, 3 and
                                // 5 into GameView and Player.
                                Player.loadTables();
                                GameView.frameData = GloftMMN2.readPackEntry(1);
                                GameView.stageData = GloftMMN2.readPackEntry(2);
                                GameView.spriteData = GloftMMN2.readPackEntry(3);
                                Player.script = GloftMMN2.readPackEntry(5);
                                GloftMMN2.readPackEntry(6);
                            }
                            if (stepCounter == 6) {
                                sequences = new byte[2][];
                                sequenceCounts = new byte[2][];
                                // The loop runs for ids 7 and 9 only, giving sequence slots 0 and
                                // 1; each reads its table from the next entry (8 and 10).
                                for (int id = 7; id <= 9; id += 2) {
                                    final int seq = (id - 7) / 2;
                                    MenuRenderer.createEntry(id, characterSheets, seq, false, false, -1, false);
                                    sequences[seq] = GloftMMN2.readPackEntry(id + 1);
                                    sequenceCounts[seq] = new byte[4];
                                    // Example: a table 0, 0, 1, -1, 3 gives counts 2, 1, 0, 1;
                                    // negative bytes are skipped. A value of 4 or more would
                                    // throw, since each count array has four slots, and the rest
                                    // of the step would be abandoned.
                                    for (int j = 0; j < sequences[seq].length; ++j) {
                                        byte value;
                                        if ((value = sequences[seq][j]) >= 0) {
                                            ++sequenceCounts[seq][value];
                                        }
                                    }
                                }
                                // Sheet 11 goes into characterSheets slot 2.
                                MenuRenderer.createEntry(11, characterSheets, 2, false, false, -1, false);
                                GloftMMN2.closeResource();
                                Player.loadResources(false);
                                // The player unit is created here, after its sheets and resources
                                // are loaded.
                                units[0] = new Player(7, 0, 0, false, false);
                                GloftMMN2.closeResource();
                            }
                            // Step 7 reads level tables from pack "/7". Entry 1 starts with a
                            // count byte followed by 90 bytes per object, so 4 objects read 360
                            // bytes; entry 3 holds 3 bytes per row after its count. A failure
                            // inside is ignored and entry 5 is still read.
                            if (stepCounter == 7) {
                                GameView.spriteSheets = new SpriteSheet[40];
                                try {
                                    GloftMMN2.openResource("/7");
                                    GloftMMN2.selectEntry(1);
                                    int objectCount = GloftMMN2.readUnsignedByte();
                                    GloftMMN2.readBytes(GameView.tileData = new byte[objectCount * 90], objectCount * 90);
                                    GloftMMN2.selectEntry(3);
                                    final byte[] bytes = new byte[GloftMMN2.readUnsignedByte() * 3];
                                    GameView.stageTable = bytes;
                                    GloftMMN2.readBytes(bytes, bytes.length);
                                    GameView.loadFootprints();
                                } catch (Exception ex) {
                                }
                                GameView.scriptBytes = GloftMMN2.readPackEntry(5);
                                GloftMMN2.closeResource();
                            }
                            // Step 8 ends the load: loadPhase returns to 0 and the stage is reset.
                            if (stepCounter == 8) {
                                loadPhase = 0;
                                GameView.resetStage();
                                if (uiSheets == null || widgets == null) {
                                    uiSheets = new SpriteSheet[6];
                                    widgets = new SpriteNode[21];
                                    GloftMMN2.openResource("/9");
                                    MenuRenderer.createEntry(4, uiSheets, 4, true, true, 1, true);
                                    MenuRenderer.createEntry(1, uiSheets, 1, true, true, 1, false);
                                    GloftMMN2.closeResource();
                                    // Widgets 17, 11 and 18 start with seqIndex -1; widget 8 sits
                                    // at the screen centre (64, 80) with sequence 3.
                                    widgets[7] = new SpriteNode(uiSheets[4], 0, 0, null);
                                    widgets[1] = new SpriteNode(uiSheets[1], 0, 0, null);
                                    widgets[17] = new SpriteNode(uiSheets[1], 0, 0, null);
                                    widgets[17].seqIndex = -1;
                                    widgets[11] = new SpriteNode(uiSheets[1], 0, 0, null);
                                    widgets[11].seqIndex = -1;
                                    widgets[18] = new SpriteNode(uiSheets[1], 0, 0, null);
                                    widgets[18].seqIndex = -1;
                                    widgets[19] = new SpriteNode(uiSheets[1], 0, 0, null);
                                    widgets[9] = new SpriteNode(uiSheets[4], 0, 0, null);
                                    widgets[10] = new SpriteNode(uiSheets[4], 0, 0, null);
                                    widgets[8] = new SpriteNode(uiSheets[4], 64, 80, null);
                                    widgets[8].setSeq(3);
                                    widgets[12] = new SpriteNode(uiSheets[1], 0, 0, null);
                                    widgets[20] = new SpriteNode(uiSheets[1], 0, 0, null);
                                }
                                // Loading a save goes to map play, restores the saved state and
                                // continues in level loading (sub-state 20). A new game goes to
                                // creation with -2, which the increment below turns into
                                // creation's set-up value -1.
                                if (GameView.loadingSave) {
                                    screenState = 8;
                                    MenuRenderer.persistGameState(false, false, false);
                                    subState = 20;
                                    pendingAction = 0;
                                    nextState = -1;
                                } else {
                                    screenState = 11;
                                    stepCounter = -2;
                                }
                            }
                        } catch (Exception ex) {
                        }
                        // Progress is stepCounter + 2 out of 35 when loading a save and 9
                        // otherwise, so step 3 shows 5 of 9 for a new game.
                        if (stepCounter > -2) {
                            if (GameView.loadingSave) {
                                GameView.drawProgress(graphics, (stepCounter + 2), 35);
                            } else {
                                GameView.drawProgress(graphics, (stepCounter + 2), 9);
                            }
                        }
                        ++stepCounter;
                        break;
                    }
                    // Screen 8 is map play. Each frame runs debug cheats, music and game time, the
                    // sub-state's logic, the camera checks, the scene redraw, the sub-state's
                    // overlays, the bars and HUD, and finally the sub-state change.
                    case 8: {
                        final SpriteNode firstActor = actors[0];
                        final Player leadUnit = units[0];
                        // In debug mode three quest states are forced to 1 every frame.
                        if (debugMode) {
                            Player.questStates[2] = 1;
                            Player.questStates[0] = 1;
                            Player.questStates[3] = 1;
                            if (keyStates[12] < 0) {
                                // Key # flips between maximum values (stats[9] 100 for every unit,
                                // player stats[14] 100, money 99999) and zeros.
                                if (toggleFlag = !toggleFlag) {
                                    for (int unitIndex = 0; unitIndex < units.length; ++unitIndex) {
                                        if (units[unitIndex] != null) {
                                            units[unitIndex].stats[9] = 100;
                                        }
                                    }
                                    units[0].stats[14] = 100;
                                    units[0].stats[24] = 99999;
                                } else {
                                    for (int unitIndex = 0; unitIndex < units.length; ++unitIndex) {
                                        if (units[unitIndex] != null) {
                                            units[unitIndex].stats[9] = 0;
                                        }
                                    }
                                    units[0].stats[14] = 0;
                                    units[0].stats[24] = 0;
                                }
                                GameView.drawMoneyBar(graphics);
                            }
                        }

                        // Music, game time, events, timers and the script only run in free
                        // movement (0) and during an action (5).
                        if (subState == 0 || subState == 5) {
                            // Music starts only when none is playing. Each place from 0 to 3
                            // has its own track, and currentMusic records which one is playing.
                            if (GameView.currentMusic == -1) {
                                GloftMMN2.stopSound();
                                if (place == 1) {
                                    GloftMMN2.playSound(1);
                                    GameView.currentMusic = 1;
                                } else if (place == 0) {
                                    GloftMMN2.playSound(5);
                                    GameView.currentMusic = 0;
                                } else if (place == 2) {
                                    GloftMMN2.playSound(4);
                                    GameView.currentMusic = 2;
                                } else if (place == 3) {
                                    GloftMMN2.playSound(6);
                                    GameView.currentMusic = 3;
                                }
                            }
                            // A scriptBytes[1] of -1 marks a fresh start. It is set to 0 once. If
                            // saveAfterLoad was set on the shop screen, the game is also saved
                            // then.
                            if (GameView.scriptBytes[1] == -1) {
                                GameView.scriptBytes[1] = 0;
                                if (saveAfterLoad) {
                                    transitionType = 1;
                                    MenuRenderer.persistGameState(true, false, false);
                                    saveAfterLoad = false;
                                }
                            }
                            if (!paused) {
                                // tickScale is a percentage. 100 runs game time at real speed, and
                                // 200 would run it twice as fast.
                                GameView.gameTime += deltaTime * GameView.tickScale / 100L;
                                // During an action, game time is capped at endTime so it cannot
                                // run past the action's end.
                                if (subState == 5 && GameView.gameTime > GameView.endTime) {
                                    GameView.gameTime = GameView.endTime;
                                }
                                // Events, timers and the script run after game time has been
                                // updated for this frame.
                                leadUnit.checkEvents();
                                Player.checkTimers(false);
                                Player.runScript();
                            }
                        }
                        switch (subState) {
                            case 0: {
                                if (!showBadge) {
                                    Player.cooldowns[17] = 1L;
                                }
                                // Counts time spent in free movement. Sub-states 3, 4 and 16 set
                                // it back to 0, and it drives the idle animation below and the
                                // delay of the hint bubble.
                                Player.elapsed += deltaTime;
                                // Directions are read as held (positive) because in free movement
                                // updateKeys keeps direction counters positive while the key is
                                // down.
                                final int leftPressed = (keyStates[3] > 0) ? 1 : 0;
                                final int rightPressed = (keyStates[4] > 0) ? 1 : 0;
                                final int upPressed = (keyStates[1] > 0) ? 1 : 0;
                                final int downPressed = (keyStates[2] > 0) ? 1 : 0;
                                // Diagonals are tested first, from two held directions or keys 1,
                                // 3, 7 and 9 (slots 7 to 10), and only one move happens per frame.
                                // (int) -(768 * 0.94) truncates to -721, so a diagonal moves 721
                                // units along one axis.
                                if ((upPressed != 0 && rightPressed != 0 || keyStates[8] > 0)
                                        && inputEnabled) {
                                    leadUnit.moveBy(0, (int) -(768 * 0.94), 3, 0);
                                } else if ((upPressed != 0 && leftPressed != 0 || keyStates[7] > 0)
                                        && inputEnabled) {
                                    leadUnit.moveBy((int) -(768 * 0.94), 0, 3, 1);
                                } else if ((downPressed != 0 && rightPressed != 0 || keyStates[10] > 0)
                                        && inputEnabled) {
                                    leadUnit.moveBy((int) (768 * 0.94), 0, 2, 0);
                                } else if ((downPressed != 0 && leftPressed != 0 || keyStates[9] > 0)
                                        && inputEnabled) {
                                    leadUnit.moveBy(0, (int) (768 * 0.94), 2, 1);
                                } else if (rightPressed != 0 && inputEnabled) {
                                    // Single directions move along both axes: 512 each for right
                                    // and left, 768 each for up and down, which keep the sprite's
                                    // current transform.
                                    leadUnit.moveBy(512, -512, 2, 0);
                                } else if (leftPressed != 0 && inputEnabled) {
                                    leadUnit.moveBy(-512, 512, 2, 1);
                                } else if (upPressed != 0 && inputEnabled) {
                                    leadUnit.moveBy(-768, -768, 3, firstActor.transform);
                                } else if (downPressed != 0 && inputEnabled) {
                                    leadUnit.moveBy(768, 768, 2, firstActor.transform);
                                }
                                // Fire talks to the selected unit, opens the target's menu (3) or
                                // leaves through a door, in that order of priority.
                                if (fireKey && inputEnabled) {
                                    // Starting an interaction clears the command queue.
                                    queueSize = 0;
                                    if (GameView.selectedActor >= 0) {
                                        final Player selected;
                                        // state[7] -1 means no stored facing; it is filled from
                                        // the unit's sprite transform.
                                        if ((selected = units[GameView.selectedActor]).state[7] == -1) {
                                            selected.state[7] = (byte) actors[selected.state[5]].transform;
                                        }
                                        final Player target = units[GameView.selectedActor];
                                        // stageHeader turns the unit's state[13] into the
                                        // character id that the branches below compare with
                                        // Player's slot ids.
                                        final int characterId = GameView.stageHeader(target.state[13]);
                                        Player.enabled = true;
                                        storyEvents:
                                        {
                                            // Story interactions, keyed by the character and
                                            // scriptBytes[0]. Each branch that handles the event
                                            // leaves the labelled block with Player.enabled still
                                            // true. Falling out of the block clears
                                            // Player.enabled, so the normal unit menu opens
                                            // instead.
                                            if (characterId == -1) {
                                                // For a character id of -1, units whose state[2] is
                                                // 57 or 53 count as handled, so no menu opens for
                                                // them.
                                                if (target.state[2] == 57 || target.state[2] == 53) {
                                                    break storyEvents;
                                                }
                                                if (target.state[2] == 60) {
                                                }
                                            } else if (characterId == Player.slotA) {
                                                // slotA branches: scriptBytes[1] 1 sets both
                                                // counters to 0, stage 4 moves to 5 and sets quest
                                                // state 2, the 0 and 0 start moves to stage 1, and
                                                // stage 46 in place 3 queues a long scene and moves
                                                // to 47.
                                                if (GameView.scriptBytes[1] == 1) {
                                                    MenuRenderer.selectTarget(Player.slotA, 0, 0, true);
                                                    Player.queueMessage(602, -1);
                                                    Player.setMessage(GloftMMN2.getString(602), -1);
                                                    GameView.scriptBytes[0] = 0;
                                                    GameView.scriptBytes[1] = 0;
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[0] == 4) {
                                                    MenuRenderer.selectTarget(11, 0, 0, false);
                                                    Player.queueMessage(608, Player.slotA);
                                                    Player.showMessage(GloftMMN2.getString(608), Player.slotA);
                                                    Player.questStates[2] = 1;
                                                    sideFlag = 1;
                                                    Player.phase = 2;
                                                    GameView.scriptBytes[0] = 5;
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[1] == 0 && GameView.scriptBytes[0] == 0) {
                                                    MenuRenderer.selectTarget(19, 0, 0, false);
                                                    Player.queueMessage(603, Player.slotA);
                                                    Player.showMessage(GloftMMN2.getString(603), Player.slotA);
                                                    GameView.scriptBytes[0] = 1;
                                                    Player.enabled = true;
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[0] == 46 && place == 3) {
                                                    Player.queueMessage(600, Player.slotA);
                                                    Player.queueMessage(601, Player.slotB);
                                                    Player.queueMessage(602, Player.slotC);
                                                    Player.queueMessage(603, Player.slotD);
                                                    Player.queueMessage(604, 0);
                                                    Player.queueMessage(605, Player.slotD);
                                                    Player.queueMessage(606, 0);
                                                    Player.queueMessage(607, Player.slotD);
                                                    Player.queueMessage(608, 0);
                                                    Player.queueMessage(609, Player.slotD);
                                                    Player.queueMessage(610, Player.slotD);
                                                    GameView.scriptBytes[0] = 47;
                                                    break storyEvents;
                                                }
                                            } else if (characterId == Player.slotB) {
                                                // slotB branches move stages 5, 20, 40, 30 and 42 on
                                                // to 6, 21, 22, 31 and 45.
                                                if (GameView.scriptBytes[0] == 5) {
                                                    GameView.scriptBytes[0] = 6;
                                                    Player.queueMessage(600, Player.slotB);
                                                    Player.queueMessage(601, Player.slotB);
                                                    Player.queueMessage(602, Player.slotB);
                                                    Player.queueMessage(603, Player.slotB);
                                                    Player.queueMessage(604, -1);
                                                    Player.queueMessage(605, -1);
                                                    Player.setMessage(GloftMMN2.getString(605), -1);
                                                    MenuRenderer.selectTarget(Player.slotB, 0, 0, true);
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[0] == 20) {
                                                    GameView.scriptBytes[0] = 21;
                                                    Player.queueMessage(616, Player.slotB);
                                                    Player.queueMessage(617, -1);
                                                    Player.setMessage(GloftMMN2.getString(617), -1);
                                                    MenuRenderer.selectTarget(5, 0, 0, false);
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[0] == 40) {
                                                    Player.queueMessage(609, Player.slotB);
                                                    GameView.scriptBytes[0] = 22;
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[0] == 30) {
                                                    Player.queueMessage(616, Player.slotB);
                                                    Player.queueMessage(617, Player.slotB);
                                                    Player.showMessage(GloftMMN2.getString(617), Player.slotB);
                                                    GameView.scriptBytes[0] = 31;
                                                    MenuRenderer.selectTarget(11, 0, 0, false);
                                                    sideFlag = 3;
                                                    Player.phase = 0;
                                                    break storyEvents;
                                                }
                                                if (GameView.scriptBytes[0] == 42) {
                                                    Player.queueMessage(602, Player.slotB);
                                                    Player.queueMessage(603, Player.slotC);
                                                    Player.queueMessage(604, Player.slotE);
                                                    Player.queueMessage(605, Player.slotC);
                                                    GameView.scriptBytes[0] = 45;
                                                    MenuRenderer.selectTarget(Player.slotE, 0, 0, true);
                                                    break storyEvents;
                                                }
                                            } else if (characterId != Player.slotE) {
                                                // slotC branches: 16 moves to 17; 18 with at least
                                                // 250 money pays 250 and moves to 19; 18 with less
                                                // only shows a reminder; 34 moves to 35; 35 with
                                                // Player.changed moves to 36.
                                                if (characterId == Player.slotC) {
                                                    if (GameView.scriptBytes[0] == 16) {
                                                        Player.queueMessage(601, Player.slotC);
                                                        Player.queueMessage(602, Player.slotC);
                                                        Player.queueMessage(603, -1);
                                                        Player.setMessage(GloftMMN2.getString(603), -1);
                                                        MenuRenderer.selectTarget(Player.slotC, 0, 0, true);
                                                        GameView.scriptBytes[0] = 17;
                                                        break storyEvents;
                                                    }
                                                    // Example: with 300 money, stage 18 leaves 50 and
                                                    // moves to 19; with 200 the next branch shows the
                                                    // reminder instead.
                                                    if (GameView.scriptBytes[0] == 18 && units[0].stats[24] >= 250) {
                                                        Player.queueMessage(606, Player.slotC);
                                                        Player.queueMessage(607, -1);
                                                        Player.queueMessage(608, -1);
                                                        Player.setMessage(GloftMMN2.getString(608), -1);
                                                        units[0].stats[24] -= 250;
                                                        GameView.scriptBytes[0] = 19;
                                                        sideFlag = 3;
                                                        Player.phase = 2;
                                                        MenuRenderer.selectTarget(11, 0, 0, false);
                                                        break storyEvents;
                                                    }
                                                    if (GameView.scriptBytes[0] == 18) {
                                                        Player.queueMessage(605, Player.slotC);
                                                        Player.setMessage(GloftMMN2.getString(602), -1);
                                                        break storyEvents;
                                                    }
                                                    if (GameView.scriptBytes[0] == 34) {
                                                        Player.queueMessage(600, Player.slotC);
                                                        Player.queueMessage(601, Player.slotC);
                                                        Player.queueMessage(602, Player.slotC);
                                                        Player.queueMessage(603, -1);
                                                        Player.setMessage(GloftMMN2.getString(603), -1);
                                                        MenuRenderer.selectTarget(Player.slotC, 0, 0, true);
                                                        GameView.scriptBytes[0] = 35;
                                                        break storyEvents;
                                                    }
                                                    if (GameView.scriptBytes[0] == 35 && Player.changed) {
                                                        Player.changed = false;
                                                        GameView.scriptBytes[0] = 36;
                                                        Player.queueMessage(604, Player.slotC);
                                                        MenuRenderer.selectTarget(Player.slotC, 0, 0, true);
                                                        break storyEvents;
                                                    }
                                                } else if (characterId == Player.slotG && GameView.scriptBytes[0] == 31) {
                                                    // The slotG character at stage 31 moves the story to
                                                    // 32.
                                                    Player.queueMessage(623, Player.slotG);
                                                    Player.queueMessage(624, Player.slotG);
                                                    Player.queueMessage(616, Player.slotG);
                                                    Player.queueMessage(626, Player.slotG);
                                                    MenuRenderer.selectTarget(29, 0, 0, false);
                                                    GameView.scriptBytes[0] = 32;
                                                    break storyEvents;
                                                }
                                            }
                                            Player.enabled = false;
                                        }
                                        // When no event handled the talk, moveUnit opens the
                                        // unit's normal menu; a handled event clears the selected
                                        // unit instead.
                                        if (!Player.enabled) {
                                            GameView.moveUnit(graphics, true);
                                        } else if (Player.enabled) {
                                            GameView.selectedActor = -1;
                                        }
                                    } else if (GameView.targetActor >= 0) {
                                        // A targeted object opens menu 3.
                                        GameView.openMenu(graphics, 3);
                                    } else if (GameView.hoverDoor >= 0) {
                                        // A door saves the game and opens screen 9 with
                                        // stepCounter -1; selectedTab records the place being
                                        // left.
                                        stepCounter = -1;
                                        selectedTab = place;
                                        screenState = 9;
                                        transitionType = 1;
                                        MenuRenderer.persistGameState(true, false, false);
                                        break;
                                    }
                                }
                                // The frame stays in free movement unless soft key 14 is tapped,
                                // or the 0x100 text flag is set and at least 1500 ms of game time
                                // have passed since Player.lastTick; fire or disabled input also
                                // keep it here. Otherwise screen 10 opens below.
                                if (keyStates[14] >= 0 && ((Player.textFlags & 0x100) != 256 || GameView.gameTime - Player.lastTick < 1500L) || !inputEnabled || fireKey) {
                                    // Soft key 13 opens the pause menu (sub-state 32). A frame
                                    // that begins with needRedraw, such as the first after
                                    // showNotify, opens it too, with -2 instead of -1; both
                                    // negative values make the menu build itself.
                                    if ((keyStates[13] < 0 || needRedraw) && inputEnabled) {
                                        subState = 32;
                                        if (needRedraw) {
                                            stepCounter = -2;
                                        } else {
                                            stepCounter = -1;
                                        }
                                    }
                                    // Idle animation: in the first 6000 ms the sprite gets
                                    // sequence 1 if its current sequence index is odd and 0 if
                                    // even; after that it goes back to 0 whenever its current
                                    // sequence finishes.
                                    if (Player.elapsed > 0L) {
                                        if (Player.elapsed < 6000L) {
                                            if ((firstActor.seqIndex & 1) == 1) {
                                                firstActor.setSeq(1);
                                            } else {
                                                firstActor.setSeq(0);
                                            }
                                        } else if (firstActor.isFinished()) {
                                            firstActor.setSeq(0);
                                        }
                                    }
                                    // Off a door, picks the target around the player, but only
                                    // when no state change is pending.
                                    if (nextState == -1 && !GameView.checkDoorAt(leadUnit.position[0], leadUnit.position[1]) && inputEnabled) {
                                        GameView.pickTarget(leadUnit.position[0], leadUnit.position[1]);
                                    }
                                    // Queued messages start the message sub-state 17 after the
                                    // first frame, once the map is no longer dirty.
                                    if (subCounter > 0 && !GameView.mapDirty && Player.messages.size() > 0) {
                                        nextState = 17;
                                    }
                                    break;
                                }
                                // Screen 10 opens with sound stopped, the panel cursor at 0 and
                                // the 0x100 flag cleared so it does not open again at once.
                                GloftMMN2.stopSound();
                                screenState = 10;
                                subState = 24;
                                repaintPending = true;
                                menuCursor = 0;
                                Player.textFlags &= ~0x100;
                                subCounter = 0;
                                break;
                            }
                            // Sub-state 2 starts the selected action. If its cost, worked out with
                            // runScript in dry-run mode (last flag true), is more than the
                            // player's money, it returns to free movement.
                            case 2: {
                                if (subCounter == 0) {
                                    GameView.redrawHud(graphics, false, true);
                                }
                                // findDefField with -1 gives the item's index into defOffsets; the
                                // script at that offset plus 5 yields the cost in dry-run mode.
                                final int itemType = GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5);
                                final int itemOffset = GameView.defOffsets[GameView.findDefField(itemType, -1)];
                                final int cost = GameView.runScript(units[0], GameView.defTable, itemOffset + 5, false, true);
                                if (cost > leadUnit.stats[24]) {
                                    nextState = 0;
                                    break;
                                }
                                int action;
                                int actionType;
                                // The same action is read again. Field 3 gives a duration, and
                                // readyTime is lastUse plus duration * 60 * 1000 / 60 ms, so a
                                // duration of 5 gives 5000 ms.
                                final int timeIndex = GameView.findDefField(actionType = GameView.getVariantByte(action = GameView.availableIdx[selectedSlot], 5), -1);
                                selectedItemType = actionType;
                                final int duration = GameView.findDefField(actionType, 3);
                                long lastUse;
                                final long readyTime = (lastUse = GameView.itemValues[timeIndex]) + duration * 60L * 1000L / 60L;
                                if (lastUse != 0L && GameView.gameTime < readyTime) {
                                    GameView.startAction(action);
                                    break;
                                }
                                GameView.startAction(action);
                                break;
                            }
                            case 3:
                            case 4:
                            case 16: {
                                // While a menu is open, a stage and place whose character reaches
                                // the stats[9] threshold (35, 35, 55, 75, 55 for stages 6, 14, 29,
                                // 35, 17) sets Player.changed and enabled and returns to free
                                // movement. Example: stage 6 in place 2 needs slotB at 35 or more.
                                if (GameView.scriptBytes[0] == 6 && place == 2) {
                                    if (units[GameView.findActorByType(Player.slotB)].stats[9] >= 35) {
                                        Player.changed = true;
                                        Player.enabled = true;
                                        subState = 0;
                                    }
                                } else if (GameView.scriptBytes[0] == 14 && place == 1) {
                                    if (units[GameView.findActorByType(Player.slotC)].stats[9] >= 35) {
                                        Player.changed = true;
                                        Player.enabled = true;
                                        subState = 0;
                                    }
                                } else if (GameView.scriptBytes[0] == 29 && place == 0) {
                                    if (units[GameView.findActorByType(Player.slotH)].stats[9] >= 55) {
                                        Player.changed = true;
                                        Player.enabled = true;
                                        subState = 0;
                                    }
                                } else if (GameView.scriptBytes[0] == 35 && place == 3) {
                                    if (units[GameView.findActorByType(Player.slotC)].stats[9] >= 75) {
                                        Player.changed = true;
                                        Player.enabled = true;
                                        subState = 0;
                                    }
                                } else if (GameView.scriptBytes[0] == 17 && place == 0) {
                                    if (units[GameView.findActorByType(Player.slotC)].stats[9] >= 55) {
                                        Player.changed = true;
                                        Player.enabled = true;
                                        subState = 0;
                                    }
                                }
                                // Sub-state 16 handles input with false, 3 and 4 with true.
                                if (subState == 16) {
                                    MenuRenderer.handleMenuInput(false);
                                } else {
                                    MenuRenderer.handleMenuInput(true);
                                }
                                // The scene and HUD are drawn only on the sub-state's first frame;
                                // later frames draw just the menu.
                                if (subCounter == 0) {
                                    LevelScreen.renderScene(graphics);
                                    GameView.redrawHud(graphics, false, true);
                                }
                                // Idle time is held at 0, so the idle timer restarts when movement
                                // resumes.
                                Player.elapsed = 0L;
                                break;
                            }
                            // Sub-state 5 plays an action. A speedLevel value from 1 to 126 runs
                            // that many animation loops, and any other value ends the action on
                            // the next frame.
                            case 5: {
                                if (subCounter == 0) {
                                    GameView.redrawHud(graphics, false, true);
                                }
                                final SpriteNode actionActor = actors[0];
                                boolean finished = false;
                                if (GameView.speedLevel > 0 && GameView.speedLevel < 127) {
                                    // Each frame on which the action sprite reports its sequence
                                    // finished counts one loop; with speedLevel 3 the action ends
                                    // on the frame the count reaches 3.
                                    if (actionActor.isFinished()) {
                                        ++GameView.interactionState;
                                    }
                                    if (GameView.interactionState == GameView.speedLevel) {
                                        finished = true;
                                    }
                                } else {
                                    finished = true;
                                }
                                if (finished) {
                                    final int itemType = GameView.getVariantByte(GameView.actionIndex, 5);
                                    // Finishing restores the target's animation, turns fast
                                    // animation off, resets time speed to 100% and runs the item's
                                    // script for real (last flag false).
                                    GameView.currentAnim.setSeq(GameView.currentAnimId);
                                    GameView.fastAnim = false;
                                    final int itemOffset = GameView.defOffsets[GameView.findDefField(itemType, -1)];
                                    // Game time is moved forward to endTime when an action
                                    // ends, so it always ends at its full duration even if the
                                    // action is cut short.
                                    if (GameView.gameTime < GameView.endTime) {
                                        GameView.gameTime = GameView.endTime;
                                    }
                                    GameView.tickScale = 100L;
                                    GameView.runScript(units[0], GameView.defTable, itemOffset + 5, false, false);
                                    // The player sprite returns to sequence 0 and the player to
                                    // the position saved before the action.
                                    actionActor.setSeq(0);
                                    units[0].position[0] = savedPosition[0];
                                    units[0].position[1] = savedPosition[1];
                                    // With no pending event the action ends here.
                                    if (GameView.menuLabels[0] == null) {
                                        Player.finishAction();
                                        needRedraw = true;
                                        break;
                                    }
                                    if (paused) {
                                        // When paused, the player is moved to the position of the
                                        // object found by findObjectIndex(39, 0).
                                        final int objectIndex = GameView.findObjectIndex(39, 0);
                                        final int[] positions = new int[2];
                                        GameView.computeTileCenter(objectIndex, positions);
                                        units[0].position[0] = positions[0];
                                        units[0].position[1] = positions[1];
                                    }
                                    // Item type 11 updates slot 0 with value 6.
                                    if (itemType == 11) {
                                        Player.updateSlot(0, 6);
                                    }
                                    // savedStats 48 holds the money before the effects and 49
                                    // after. If they differ, the money is set back and sub-state 6
                                    // runs before the status screen (7), which commits it.
                                    final int moneyBefore = GameView.savedStats[48];
                                    final int moneyAfter = GameView.savedStats[49];
                                    if (moneyAfter != moneyBefore) {
                                        units[0].stats[24] = moneyBefore;
                                        nextState = 6;
                                        break;
                                    }
                                    nextState = 7;
                                    break;
                                }
                                // Counts frames the action has been running.
                                ++GameView.actionCount;
                                break;
                            }
                            // Sub-state 11 prepares a talk. Warnings are tested first, in order,
                            // and the first that applies queues its message and ends the talk.
                            case 11: {
                                // The need message is 247 + urgentNeed, so need 2 gives 249.
                                if (pendingWarning) {
                                    Player.queueMessage(251, -1);
                                    subState = 17;
                                    break;
                                }
                                if (Player.urgentNeed != -1) {
                                    Player.queueMessage(247 + Player.urgentNeed, -1);
                                    subState = 17;
                                    break;
                                }
                                if (GameView.selectedActor == GameView.findActorByType(Player.slotA) && firstMenuRow == 3 && secondMenuRow != -1) {
                                    Player.queueMessage(245, Player.slotA);
                                    secondMenuRow = -1;
                                    nextState = 0;
                                    break;
                                }
                                // In place 1 talking is refused before stage 3: stages up to 1
                                // show 249 and stage 2 shows 248.
                                if (GameView.scriptBytes[0] <= 1 && place == 1) {
                                    Player.queueMessage(249, -1);
                                    nextState = 0;
                                    break;
                                }
                                if (GameView.scriptBytes[0] <= 2 && place == 1) {
                                    Player.queueMessage(248, -1);
                                    nextState = 0;
                                    break;
                                }
                                if (subCounter == 0) {
                                    GameView.redrawHud(graphics, false, true);
                                }
                                // skipEntries finds the dialog entry for the current move and
                                // step. Bytes at offsets 5, 6, 7 and 8 give the player's sequence,
                                // the reaction animation, the wait counter and a signed choice
                                // count; sub-state 14 runs the entry's script from offset 10.
                                final int dialogOffset = Player.skipEntries(GameView.currentMoveIdx, GameView.currentStep);
                                final byte choiceCount = Player.script[dialogOffset + 8];
                                // The first two commands 1 then 0, 1 or 2 need 20, 100 or 50
                                // money; with less the talk ends and the status bar refreshes.
                                if (commandQueue[0] == 1 && commandQueue[1] == 0 && units[0].stats[24] < 20) {
                                    nextState = 0;
                                    needsRefresh = true;
                                    break;
                                }
                                if (commandQueue[0] == 1 && commandQueue[1] == 1 && units[0].stats[24] < 100) {
                                    nextState = 0;
                                    needsRefresh = true;
                                    break;
                                }
                                if (commandQueue[0] == 1 && commandQueue[1] == 2 && units[0].stats[24] < 50) {
                                    nextState = 0;
                                    needsRefresh = true;
                                    break;
                                }
                                // Once the target has reacted and the player's animation is done,
                                // the reaction is set up from the entry bytes and both flags are
                                // cleared.
                                if (GameView.targetReacted && GameView.playerAnimationDone) {
                                    GameView.reactionAnimation = (Player.script[dialogOffset + 6] & 0xFF);
                                    GameView.waitCounter = (Player.script[dialogOffset + 7] & 0xFF);
                                    firstActor.seqIndex = -1;
                                    firstActor.setSeq(Player.script[dialogOffset + 5] & 0xFF);
                                    GameView.targetReacted = false;
                                    GameView.playerAnimationDone = false;
                                    GameView.updateActorWait();
                                    // A positive choice count clears the selected answer and
                                    // raises dialog priority; the same byte is added to the
                                    // talker's stats[9] later.
                                    if (choiceCount > 0) {
                                        Player.selectedIndex = -1;
                                        Player.setPriority(true);
                                    }
                                    nextState = 12;
                                    break;
                                }
                                GameView.updateActorWait();
                                break;
                            }
                            case 12: {
                                if (subCounter == 0) {
                                    GameView.redrawHud(graphics, false, true);
                                }
                                if (GameView.targetReacted && GameView.playerAnimationDone) {
                                    Player.setPriority(false);
                                    nextState = 14;
                                } else {
                                    GameView.updateActorWait();
                                }
                                // Game time moves 100 ms per frame while waiting for the reaction.
                                GameView.gameTime += 100L;
                                break;
                            }
                            case 13: {
                                // With more than one message, fire shows the second message as
                                // pending text and drops the rest; otherwise it clears the text
                                // and moves on to sub-state 14.
                                if (fireKey) {
                                    if (Player.messages.size() > 1) {
                                        Player.pendingText = (String) Player.messages.elementAt(1);
                                        Player.messages.removeAllElements();
                                        Player.clearQueue();
                                        break;
                                    }
                                    nextState = 14;
                                    Player.pendingText = null;
                                }
                                break;
                            }
                            case 14: {
                                // Sub-state 14 applies the talk: runs the entry's script, adds the
                                // offset-8 byte to the talker's stats[9], sets selectedSlot to
                                // mapIndex - 1 and shows the status sub-state 7.
                                Player.activePlayer = null;
                                final Player talker = units[GameView.selectedActor];
                                final int dialogOffset = Player.skipEntries(GameView.currentMoveIdx, GameView.currentStep);
                                GameView.runScript(leadUnit, Player.script, dialogOffset + 10, false, false);
                                talkStatChange = Player.script[dialogOffset + 8];
                                talker.adjustStat(9, talkStatChange);
                                selectedSlot = (byte) (mapIndex - 1);
                                nextState = 7;
                                break;
                            }
                            // Sub-state 15 closes a talk: resets the player sprite and speaker,
                            // hides widget 18, and either ends or checks the queued commands.
                            case 15: {
                                final Player talker = units[GameView.selectedActor];
                                firstActor.setSeq(0);
                                GameView.popMessage();
                                Player.activePlayer = null;
                                widgets[18].seqIndex = -1;
                                talker.dirty = false;
                                // With nothing queued the talk simply ends. Otherwise the last two
                                // queued commands, if there are two, are checked for a story
                                // trigger.
                                if (queueSize <= 0) {
                                    queueSize = 0;
                                    nextState = 0;
                                    needRedraw = true;
                                    talker.refresh();
                                    break;
                                }
                                // Example: queueSize 2 with commands 3 then 2 at stage 45 with the
                                // slotE character moves the story to 40; with queueSize 1 the
                                // first command reads as -1 and nothing fires.
                                final byte firstCommand = queueSize > 1 ? commandQueue[queueSize - 2] : -1;
                                final byte secondCommand = commandQueue[queueSize - 1];
                                final int characterId = GameView.stageHeader(talker.state[13]);
                                if ((firstCommand != 2 || secondCommand != 1) && firstCommand == 3 && secondCommand == 2 && GameView.scriptBytes[0] == 45 && characterId == Player.slotE) {
                                    GameView.scriptBytes[0] = 40;
                                    Player.queueMessage(606, Player.slotB);
                                    Player.queueMessage(607, Player.slotB);
                                    Player.queueMessage(608, Player.slotB);
                                    MenuRenderer.selectTarget(Player.slotB, 0, 0, true);
                                    Player.enabled = true;
                                }
                                queueSize = 0;
                                // Queued messages play first; a handled story event returns to
                                // free movement; otherwise the talk menu (4) reopens.
                                if (Player.messages.size() > 0) {
                                    nextState = 17;
                                    break;
                                }
                                if (Player.enabled) {
                                    talker.refresh();
                                    nextState = 0;
                                    needRedraw = true;
                                    GameView.selectedActor = -1;
                                    Player.enabled = false;
                                    break;
                                }
                                GameView.openMenu(graphics, 4);
                                break;
                            }
                            // Sub-state 17 shows queued messages one at a time.
                            case 17: {
                                final int size = Player.messages.size();
                                // A press in the first four frames of a message is only remembered
                                // by setting stepCounter to 255; from the fourth frame a
                                // remembered or new press removes the message.
                                if (subCounter < 4 && size > 0) {
                                    if (!fireKey && keyStates[14] >= 0) {
                                        break;
                                    }
                                    stepCounter = 255;
                                    break;
                                }
                                if (size > 0 && !fireKey && keyStates[14] >= 0 && stepCounter != 255) {
                                    break;
                                }
                                stepCounter = 0;
                                Player.pendingText = null;
                                // Removing a message also pops its speaker from Player's queue and
                                // marks the box for redraw.
                                if (size > 0) {
                                    Player.messages.removeElementAt(0);
                                    Player.popQueue();
                                    Player.dirtyQueue = true;
                                }
                                // With no more messages the queue and Player.enabled are cleared
                                // and free movement resumes with a HUD redraw. While loadPhase is
                                // 1 or 2 it continues to sub-state 5 instead.
                                if (loadPhase != 1 && loadPhase != 2) {
                                    nextState = 0;
                                    if (Player.messages.size() > 0) {
                                        nextState = 17;
                                    } else {
                                        Player.clearQueue();
                                        Player.enabled = false;
                                    }
                                    needsRefresh = true;
                                    if (nextState == 0) {
                                        GameView.redrawHud(graphics, false, true);
                                    }
                                    break;
                                }
                                nextState = 5;
                                break;
                            }
                            case 32: {
                                // A negative stepCounter builds the six-row pause menu: 0 resume,
                                // 1 the prompt of sub-state 91, 2 sound, 3 help, 4 quit to the
                                // main menu, 5 exit. Row 2 shows 0xBF with sound on and 0xC0 with
                                // it off.
                                if (stepCounter < 0) {
                                    GloftMMN2.stopSound();
                                    MenuRenderer.initMenu(6, false);
                                    menuIds[2] = 0xA4;
                                    menuIds[5] = 0;
                                    slotIds[0] = 0x92;
                                    if (GloftMMN2.soundEnabled) {
                                        slotIds[2] = 0xBF;
                                    } else {
                                        slotIds[2] = 0xC0;
                                    }
                                    slotIds[4] = 0xA6;
                                    slotIds[5] = 0xA7;
                                    slotIds[3] = 0xCB;
                                    slotIds[1] = 0x8F;
                                    stepCounter = 0;
                                    GameView.redrawHud(graphics, false, true);
                                }
                                if (Player.hint != null) {
                                    MenuRenderer.updateChoiceDialog(false);
                                    break;
                                }
                                MenuRenderer.moveCursor();

                                int choice = -1;
                                // A frame starting with needRedraw sets -2, so the menu is rebuilt
                                // on the next frame.
                                if (needRedraw) {
                                    stepCounter = -2;
                                } else if (fireKey || keyStates[14] < 0) {
                                    if ((choice = menuIds[0]) == 2) {
                                        menuSelection = 0;
                                        GloftMMN2.soundEnabled = !GloftMMN2.soundEnabled;
                                        GloftMMN2.stopSound();
                                        GloftMMN2.playSound(3);
                                        if (GloftMMN2.soundEnabled) {
                                            slotIds[2] = 0xBF;
                                        } else {
                                            slotIds[2] = 0xC0;
                                        }
                                    } else if (choice == 4) {
                                        titleMode = true;
                                        nextState = 74;
                                        Player.restartFlag = true;
                                    } else if (choice == 5) {
                                        titleMode = false;
                                        nextState = 74;
                                    } else if (choice == 3) {
                                        // previousState 8 lets the help screen return to map play.
                                        previousState = screenState;
                                        screenState = 15;
                                        stepCounter = -1;
                                    } else if (choice == 1) {
                                        nextState = 91;
                                    }
                                }
                                // Row 0 or soft key 13 resumes free movement with a full HUD
                                // redraw.
                                if (keyStates[13] < 0 || choice == 0) {
                                    needRedraw = true;
                                    subState = 0;
                                    GameView.redrawHud(graphics, true, true);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // Drawing and the sub-state change only run if this frame's logic left the
                        // screen at 8; a door, menu or prompt that switched screens skips them.
                        if (screenState == 8) {
                            // Camera checks are skipped during level loading (20), the talk
                            // sub-states 11 to 16 and the status sub-state 7.
                            if (subState != 20 && (subState < 11 || subState > 16) && subState != 7) {
                                final int[] screenPos = new int[2];
                                GameView.worldToScreen(leadUnit.position[0], leadUnit.position[1], screenPos);
                                short[] door = null;
                                // Sub-state 1 is a one-frame camera jump: it places the camera on
                                // the stored target and resumes the queued sub-state, or free
                                // movement when none was queued.
                                if (subState == 1) {
                                    GameView.cameraX = cameraTargetX;
                                    GameView.cameraY = cameraTargetY;
                                    if (queuedState == -1) {
                                        nextState = 0;
                                    } else {
                                        nextState = queuedState;
                                    }
                                    queuedState = -1;
                                    GameView.collectPending = true;
                                    GameView.drawQueue.removeAllElements();
                                } else if (subState != 20 && subState != 67) {
                                    // which screen edge the player is close to
                                    final int edge = screenPos[0] < 8 ? 0
                                            : screenPos[0] > 120 ? 1 : screenPos[1] - 49 < 9 ? 2 : screenPos[1] > 138 ? 3 : -1;
                                    // Example edges: screen x 5 gives 0 and x 125 gives 1;
                                    // otherwise y below 58 gives 2 and above 138 gives 3. Near an
                                    // edge, or after a map change, the object under the player is
                                    // looked up; if its camera position differs from the target,
                                    // the running or requested sub-state is queued and sub-state 1
                                    // jumps the camera.
                                    if (GameView.mapDirty || edge != -1) {
                                        int doorIndex;
                                        if ((doorIndex = GameView.findActorAt(screenPos)) != -1 && ((door = GameView.objectData[doorIndex])[1] != cameraTargetX || door[2] != cameraTargetY)) {
                                            cameraTargetX = door[1];
                                            cameraTargetY = door[2];
                                            queuedState = subState;
                                            if (nextState != -1) {
                                                queuedState = nextState;
                                            }
                                            nextState = 1;
                                        }
                                        // After a map change the camera moves at once, without the
                                        // jump sub-state, and free movement redraws the HUD.
                                        if (GameView.mapDirty) {
                                            if (door != null) {
                                                cameraTargetX = door[1];
                                                cameraTargetY = door[2];
                                                GameView.cameraX = cameraTargetX;
                                                GameView.cameraY = cameraTargetY;
                                            }
                                            if (subState == 0) {
                                                GameView.redrawHud(graphics, true, true);
                                            }
                                        }
                                    }
                                }
                            }
                            final boolean firstFrame = subCounter == 0;
                            boolean redrawMap = false;
                            // Level loading (20) always draws only its overlay, and the
                            // confirmations 35 and 91 do so on frames without a full redraw.
                            final boolean overlayOnly = subState == 35 && !needRedraw || subState == 91 && !needRedraw || subState == 20;
                            // Most sub-states redraw the scene every frame. 7, 13, 17, 34 and 32
                            // do so only on their first frame, 3, 4, 15, 16 and 74 only on
                            // full-redraw frames, and 17 also when another message follows.
                            if (!overlayOnly && subState != 15
                                    && subState != 3 && subState != 4 && subState != 16 && (firstFrame
                                    || subState != 7 && subState != 13 && subState != 17 && subState != 34 && subState != 32 && subState != 74)) {
                                redrawMap = true;
                            }
                            if (subState == 17 && nextState == 17) {
                                redrawMap = true;
                            }
                            if (!needRedraw && subState == 74) {
                                redrawMap = false;
                            }
                            // A full-redraw frame also redraws the clock and money bar before the
                            // scene.
                            if (redrawMap || needRedraw && !overlayOnly) {
                                if (needRedraw) {
                                    GameView.drawClock(graphics, false);
                                    GameView.drawMoneyBar(graphics);
                                }
                                GameView.updateActors();
                                if (subState == 17) {
                                    Player.dirtyQueue = true;
                                }
                                LevelScreen.renderScene(graphics);
                                needsRefresh = true;
                                GameView.drawStatusBar(graphics);
                                GameView.advanceActorAnims();
                            }
                            switch (subState) {
                                case 0: {
                                    // Free movement draws the door pointer while over a door.
                                    if (GameView.hoverDoor >= 0) {
                                        GameView.drawPointer(graphics, true);
                                    }
                                    break;
                                }
                                case 3:
                                case 4: {
                                    if (nextState < 0) {
                                        MenuRenderer.drawMenu(subState != 3, false);
                                    }
                                    break;
                                }
                                case 6: {
                                    // Sub-state 6 waits ten frames before the status sub-state 7,
                                    // the pause that follows a money change at the end of an
                                    // action.
                                    if (subCounter > 10) {
                                        nextState = 7;
                                    }
                                    break;
                                }
                                case 7: {
                                    // The status sub-state ends a pause at once; otherwise it
                                    // draws the stat changes every frame until another sub-state
                                    // is requested.
                                    if (paused) {
                                        subState = 0;
                                        paused = false;
                                        break;
                                    }
                                    GameView.drawStatChanges(graphics);
                                    break;
                                }
                                case 8: {
                                    // Sub-state 8 moves the bars one step and sets subState back
                                    // to 0 straight away; overlayState and slideActive mark the
                                    // slide as running.
                                    overlayState = 1;
                                    slideActive = true;
                                    subState = 0;
                                    final Graphics slideGraphics = graphics;
                                    // Closing: the bars grow 10 pixels per step, 10, 20 up to 80.
                                    // At slideHeight (80) the characters are placed: at stage 47
                                    // slotC and the player get placement 3 and 7 and sequence 18,
                                    // otherwise slotG gets placement 4.
                                    if (slideOffset < slideHeight + 10 && !slideDone) {
                                        slideOffset += slideSpeed;
                                        slideTop -= slideSpeed;
                                        if (slideOffset >= slideHeight) {
                                            if (GameView.scriptBytes[0] == 47) {
                                                Player.updateSlot(Player.slotC, 3);
                                                Player.copyPlacement(Player.slotC, 3);
                                                actors[GameView.findActorByType(Player.slotC)].setSeq(18);
                                                Player.updateSlot(0, 7);
                                                units[0].setAnimation(18, 0, -1);
                                                actors[0].setSeq(18);
                                            } else {
                                                Player.updateSlot(Player.slotG, 4);
                                                Player.copyPlacement(Player.slotG, 4);
                                            }
                                        }
                                    } else {
                                        // Opening: the bars shrink 10 pixels per step. At 0 the
                                        // fields reset; stage 47 moves to 49 and any other stage
                                        // selects target 29 and moves to 33.
                                        slideOffset -= slideSpeed;
                                        slideTop += slideSpeed;
                                        slideDone = true;
                                        if (slideOffset <= 0) {
                                            overlayState = 0;
                                            slideOffset = 0;
                                            slideTop = 160;
                                            slideDone = false;
                                            if (GameView.scriptBytes[0] == 47) {
                                                GameView.scriptBytes[0] = 49;
                                                break;
                                            }
                                            MenuRenderer.selectTarget(29, 0, 0, false);
                                            GameView.scriptBytes[0] = 33;
                                            break;
                                        }
                                    }
                                    // Example: offset 30 covers rows 0 to 29 with the top bar and
                                    // rows 130 to 159 with the lower one.
                                    slideGraphics.setColor(0);
                                    slideGraphics.fillRect(0, 0, 128, slideOffset);
                                    slideGraphics.fillRect(0, slideTop, 128, slideOffset);
                                    break;
                                }
                                case 16: {
                                    // Sub-state 16 draws its menu only while no change is pending.
                                    if (nextState < 0) {
                                        MenuRenderer.drawMenu(false, false);
                                    }
                                    break;
                                }
                                case 32: {
                                    // The pause menu is drawn once built (stepCounter 0 or more).
                                    if (stepCounter >= 0) {
                                        if (subCounter == 0) {
                                            GameView.redrawHud(graphics, false, true);
                                        }
                                        MenuRenderer.drawMenu(false, true);
                                    }
                                    break;
                                }
                                case 34: {
                                    // Clips to the play area between the top bar and the bottom
                                    // strip, y 10 to 156.
                                    graphics.setClip(0, 10, 128, 147);
                                    if (stepCounter == 3) {
                                        // At stepCounter 3 the chosen action is validated. With an
                                        // urgent need only matching types pass: need 2 allows
                                        // types 4 and 21, need 1 types 2 and 6, need 0 types 0, 7
                                        // and 18; type 26 always passes. The refusal is 247 +
                                        // need.
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 26) {
                                            if (Player.urgentNeed == 2 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 4 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 21) {
                                                Player.queueMessage(249, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            if (Player.urgentNeed == 1 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 2 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 6) {
                                                Player.queueMessage(248, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            if (Player.urgentNeed == 0 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 0 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 7
                                                    && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 18) {
                                                Player.queueMessage(247, -1);
                                                nextState = 0;
                                                break;
                                            }
                                        }
                                        // Type 11 is refused once Player.actionCounter reaches 3.
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 11 && Player.actionCounter >= 3) {
                                            Player.queueMessage(260, -1);
                                            nextState = 0;
                                            break;
                                        }
                                        // Types 2, 19 and 0 wait on story progress in place 1;
                                        // types 11, 13, 14 and 15 wait on particular stages.
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 2 || GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 19) {
                                            if (GameView.scriptBytes[0] <= 0 && place == 1) {
                                                Player.queueMessage(253, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            if (GameView.scriptBytes[0] <= 1 && place == 1) {
                                                Player.queueMessage(249, -1);
                                                nextState = 0;
                                                break;
                                            }
                                        }
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 0) {
                                            if (GameView.scriptBytes[0] <= 0 && place == 1) {
                                                Player.queueMessage(253, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            if (GameView.scriptBytes[0] <= 1 && place == 1) {
                                                Player.queueMessage(249, -1);
                                                nextState = 0;
                                                break;
                                            }
                                            if (GameView.scriptBytes[0] <= 2 && place == 1) {
                                                Player.queueMessage(248, -1);
                                                nextState = 0;
                                                break;
                                            }
                                        }
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 11 && GameView.scriptBytes[0] < 8) {
                                            Player.queueMessage(253, -1);
                                            nextState = 0;
                                            break;
                                        }
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 11 && GameView.scriptBytes[0] == 20) {
                                            Player.queueMessage(253, -1);
                                            nextState = 0;
                                            break;
                                        }
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 15 && GameView.scriptBytes[0] != 33) {
                                            Player.queueMessage(254, -1);
                                            nextState = 0;
                                            break;
                                        }
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 14 && GameView.scriptBytes[0] < 33) {
                                            Player.queueMessage(254, -1);
                                            nextState = 0;
                                            break;
                                        }
                                        // Type 13 at stage 15 moves the story to 16 instead of
                                        // starting an action.
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 13 && GameView.scriptBytes[0] == 15) {
                                            MenuRenderer.selectTarget(Player.slotC, 0, 0, true);
                                            Player.queueMessage(600, -1);
                                            nextState = 0;
                                            GameView.scriptBytes[0] = 16;
                                            break;
                                        }
                                        if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 13 && GameView.scriptBytes[0] != 15) {
                                            Player.queueMessage(254, -1);
                                            nextState = 0;
                                            break;
                                        }
                                        // Money minimums: types 2, 27, 28, 8 and 10 need 5, type 9
                                        // needs 15, and types 14 and 15 need 500. Failing any of
                                        // them shows 251.
                                        if ((GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 2 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 27
                                                && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 28 || units[0].stats[24] >= 5)
                                                && (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 8 || units[0].stats[24] >= 5)
                                                && (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 9 || units[0].stats[24] >= 15)
                                                && (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 10 || units[0].stats[24] >= 5)
                                                && (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 14 && GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) != 15 || units[0].stats[24] >= 500)) {
                                            // Cooldowns: types 20, 5, 22 (only while
                                            // Player.paused), 27, 24 (except at stage 7), 25 and
                                            // 28 each use their own Player.cooldowns slot; a
                                            // non-zero slot refuses with 244, otherwise it is set
                                            // to 360, or 180 for type 25.
                                            if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 20) {
                                                if (Player.cooldowns[15] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[15] = 360L;
                                            } else if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 5) {
                                                if (Player.cooldowns[9] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[9] = 360L;
                                            } else if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 22 && Player.paused) {
                                                if (Player.cooldowns[16] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[16] = 360L;
                                            } else if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 27) {
                                                if (Player.cooldowns[22] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[22] = 360L;
                                            } else if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 24 && GameView.scriptBytes[0] != 7) {
                                                if (Player.cooldowns[24] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[24] = 360L;
                                            } else if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 25) {
                                                if (Player.cooldowns[14] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[14] = 180L;
                                            } else if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 28) {
                                                if (Player.cooldowns[19] > 0L) {
                                                    Player.queueMessage(244, -1);
                                                    nextState = 0;
                                                    break;
                                                }
                                                Player.cooldowns[19] = 360L;
                                            }
                                            // The position is saved for restoring at the end of
                                            // the action. A non-negative variant byte 9 aims at
                                            // the player's own object, otherwise at the targeted
                                            // actor.
                                            final Player player = units[0];
                                            savedPosition[0] = units[0].position[0];
                                            savedPosition[1] = units[0].position[1];
                                            int[] targetSpot;
                                            if ((GameView.actorTargetMode = (byte) GameView.getVariantByte(GameView.availableIdx[selectedSlot], 9)) >= 0) {
                                                final int targetObject = GameView.findPlayerActor();
                                                targetSpot = GameView.findActorTarget(targetObject);
                                            } else {
                                                targetSpot = GameView.findActorTarget(GameView.targetActor);
                                            }
                                            // The player is placed on the spot when its tile flag
                                            // is not 1 and canPassFlag returns false for it, and
                                            // otherwise stays where it was; no spot also leaves it
                                            // in place.
                                            if (targetSpot != null) {
                                                GameView.toMapPos(targetSpot);
                                                int tile;
                                                if ((tile = GameView.tileFlagAt(targetSpot[0], targetSpot[1])) != 1 && !GameView.canPassFlag(tile, targetSpot[0], targetSpot[1], 0, true)) {
                                                    GameView.clampedPos[0] = targetSpot[0];
                                                    GameView.clampedPos[1] = targetSpot[1];
                                                } else {
                                                    GameView.clampedPos[0] = player.position[0];
                                                    GameView.clampedPos[1] = player.position[1];
                                                }
                                            } else {
                                                GameView.clampedPos[0] = player.position[0];
                                                GameView.clampedPos[1] = player.position[1];
                                            }
                                            player.position[0] = GameView.clampedPos[0];
                                            player.position[1] = GameView.clampedPos[1];
                                            // Type 19 rerolls and resets the player's stats before
                                            // starting.
                                            if (GameView.getVariantByte(GameView.availableIdx[selectedSlot], 5) == 19) {
                                                Player.loadResources(false);
                                                MenuRenderer.randomizeStats(units[0], true);
                                                MenuRenderer.resetUnit(units[0], 0);
                                                Player.loadResources(true);
                                            }
                                            // Validation passed: sub-state 2 starts the action on
                                            // the next frame.
                                            nextState = 2;
                                            break;
                                        }
                                        Player.queueMessage(251, -1);
                                        nextState = 0;
                                        break;
                                    }
                                    // Before step 3 each selection is recorded and the talk menu
                                    // reopens; once three are held a further selection is neither
                                    // recorded nor reopens the menu.
                                    if (queueSize < 3) {
                                        commandQueue[queueSize++] = selectedSlot;
                                        GameView.openMenu(graphics, 4);
                                    }
                                    break;
                                }
                                // Sub-state 35 asks for confirmation. "Yes" (dialogChoice 0)
                                // shows a message on frame 0, saves on frame 1 and then goes back
                                // to the pause menu.
                                case 35: {
                                    // A full redraw during the question redraws the menu behind it
                                    // and sets subCounter to 0, which also sets the hint again.
                                    if (needRedraw) {
                                        if (stepCounter < 2) {
                                            MenuRenderer.drawMenu(false, true);
                                            subCounter = 0;
                                        }
                                        if (stepCounter >= 2) {
                                            nextState = 32;
                                            needRedraw = true;
                                        }
                                    }
                                    // The question text is set on the sub-state's first frame.
                                    if (subCounter == 0) {
                                        Player.hint = GloftMMN2.getString(187);
                                    }
                                    if (stepCounter < 2) {
                                        MenuRenderer.updateChoiceDialog(false);
                                        if (fireKey || keyStates[14] < 0) {
                                            if (dialogChoice == 1) {
                                                stepCounter = 0;
                                                nextState = 32;
                                                needRedraw = true;
                                            } else if (dialogChoice == 0) {
                                                stepCounter = 2;
                                                subCounter = 0;
                                            }
                                        }
                                    }
                                    if (stepCounter >= 2) {
                                        if (subCounter == 0) {
                                            graphics.setClip(0, 0, 128, 160);
                                            graphics.setColor(0);
                                            graphics.fillRect(0, 79, 128, SpriteSheet.measuredHeight + 5);
                                            textRenderer.drawText(graphics, GloftMMN2.getString(176), 64, 80, 17, 0);
                                            break;
                                        }
                                        if (subCounter == 1) {
                                            transitionType = 1;
                                            MenuRenderer.persistGameState(true, false, false);
                                            break;
                                        }
                                        stepCounter = 0;
                                        nextState = 32;
                                        needRedraw = true;
                                    }
                                    break;
                                }
                                // Sub-state 74 asks before quitting: "no" goes back to the pause
                                // menu, "yes" to 83, which saves first.
                                case 74: {
                                    if (needRedraw) {
                                        MenuRenderer.drawMenu(false, true);
                                        // The dialog defaults to "no" (choice 1).
                                        dialogChoice = 1;
                                    }
                                    if (Player.hint == null) {
                                        Player.hint = GloftMMN2.getString(187);
                                        dialogChoice = 1;
                                    }
                                    MenuRenderer.updateChoiceDialog(false);
                                    if (!fireKey && keyStates[14] >= 0) {
                                        break;
                                    }
                                    if (dialogChoice == 1) {
                                        nextState = 32;
                                        titleMode = false;
                                        break;
                                    }
                                    if (dialogChoice == 0) {
                                        nextState = 83;
                                    }
                                    break;
                                }
                                case 82: {
                                    // After saving: with titleMode false the application exits;
                                    // with titleMode true the level is released and loading screen
                                    // 4 runs in non-title mode, ending in the main menu.
                                    if (!titleMode) {
                                        GloftMMN2.instance.destroyApp(true);
                                        break;
                                    }
                                    screenState = 4;
                                    titleMode = false;
                                    GameView.stepIndex = 0;
                                    LevelScreen.loadStep(graphics, place);
                                    GameView.resetAnimations();
                                    LevelScreen.releaseLevel();
                                    needsRefresh = true;
                                    stepCounter = 0;
                                    subState = -1;
                                    previousState = -1;
                                    break;
                                }
                                case 83: {
                                    // Sub-state 83 draws message 176 every frame, saves on its
                                    // second frame and then moves to 82.
                                    graphics.setClip(0, 0, 128, 160);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 79, 128, SpriteSheet.measuredHeight + 5);
                                    textRenderer.drawText(graphics, GloftMMN2.getString(176), 64, 80, 17, 0);
                                    if (subCounter == 1) {
                                        transitionType = 1;
                                        MenuRenderer.persistGameState(true, false, false);
                                    }
                                    if (subCounter > 1) {
                                        nextState = 82;
                                    }
                                    break;
                                }
                                case 85: {
                                    // Sub-state 85 waits for the player's sequence to finish, then
                                    // returns to free movement.
                                    if (firstActor.isFinished()) {
                                        nextState = 0;
                                        actors[0].setSeq(0);
                                    }
                                    break;
                                }
                                case 91: {
                                    // Sub-state 91: "yes" saves and opens screen 9; "no" returns
                                    // to the pause menu.
                                    if (needRedraw) {
                                        MenuRenderer.drawMenu(false, true);
                                        dialogChoice = 1;
                                    }
                                    if (Player.hint == null) {
                                        Player.hint = GloftMMN2.getString(230);
                                        dialogChoice = 1;
                                    }
                                    MenuRenderer.updateChoiceDialog(false);
                                    if (!fireKey && keyStates[14] >= 0) {
                                        break;
                                    }
                                    if (dialogChoice == 1) {
                                        stepCounter = 0;
                                        nextState = 32;
                                        needRedraw = true;
                                        break;
                                    }
                                    if (dialogChoice == 0) {
                                        repaintPending = true;
                                        previousState = screenState;
                                        screenState = 9;
                                        stepCounter = -1;
                                        transitionType = 1;
                                        MenuRenderer.persistGameState(true, false, false);
                                    }
                                    break;
                                }
                                // Sub-state 92 is a two-choice prompt with rows 2 * measuredHeight
                                // apart. Up or down toggles the choice between 0 and 1.
                                case 92: {
                                    if (stepCounter == -1) {
                                        stepCounter = 0;
                                    }
                                    graphics.setColor(16777215);
                                    graphics.drawRect(8, 60 - SpriteSheet.measuredHeight - 1, 111, 41);
                                    graphics.setColor(4231117);
                                    graphics.fillRect(9, 60 - SpriteSheet.measuredHeight, 110, 40);
                                    graphics.setColor(5289184);
                                    // The highlight y is 60 + 2 * measuredHeight * choice - 1.
                                    // With measuredHeight 10 that is 59 or 79.
                                    graphics.fillRect(9, 60 + (SpriteSheet.measuredHeight * stepCounter << 1) - 1, 110, SpriteSheet.measuredHeight + 4);
                                    textRenderer.drawText(graphics, GloftMMN2.getString(255), 64, 60, 17, 0);
                                    textRenderer.drawText(graphics, GloftMMN2.getString(256), 64, 60 + (SpriteSheet.measuredHeight << 1), 17, 0);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 151, 128, 9);
                                    MenuRenderer.drawSoftKeys();
                                    if (keyStates[1] < 0 || keyStates[2] < 0) {
                                        // Up or down flips the choice: 1 - 0 = 1 and 1 - 1 = 0.
                                        stepCounter = 1 - stepCounter;
                                    }
                                    if (keyStates[14] >= 0 && !fireKey) {
                                        break;
                                    }
                                    // Choice 0 sets stage 57 and returns to free movement with the
                                    // slide flag cleared; choice 1 opens screen 18.
                                    if (stepCounter == 0) {
                                        screenState = 8;
                                        GameView.scriptBytes[0] = 57;
                                        stepCounter = -1;
                                        subState = 0;
                                        needRedraw = true;
                                        slideActive = false;
                                        break;
                                    }
                                    if (stepCounter == 1) {
                                        screenState = 18;
                                        repaintPending = true;
                                        stepCounter = -1;
                                    }
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            if (subState != -1) {
                                // After a map change the play area is blacked out, and mapDirty is
                                // only cleared on a frame with no change requested.
                                if (GameView.mapDirty && subState != 20) {
                                    graphics.setClip(0, 10, 128, 147);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 10, 128, 147);
                                    if (nextState == -1) {
                                        GameView.mapDirty = false;
                                    }
                                } else if (subState == 18) {
                                    // Sub-state 18 wipes out before loading: with 142 ms frames
                                    // pendingAction goes 0, 142, 284 until drawWipe returns true
                                    // or a full redraw cuts it short, then level loading (20)
                                    // follows.
                                    if (!MenuRenderer.drawWipe(pendingAction, 0) && !needRedraw) {
                                        pendingAction += (int) deltaTime;
                                    } else {
                                        pendingAction = 0;
                                        nextState = 20;
                                    }
                                } else if (subState == 20) {
                                    // Level loading: the first frame resets stepIndex and moves to
                                    // phase 1; every later frame calls loadStep.
                                    if (pendingAction == 0) {
                                        GameView.stepIndex = 0;
                                        pendingAction = 1;
                                    } else if (pendingAction == 1) {
                                        LevelScreen.loadStep(graphics, place);
                                    }
                                } else if (subState == 19) {
                                    // Sub-state 19 wipes in, only while no change is pending, and
                                    // then returns to free movement with a full HUD redraw.
                                    if (nextState == -1) {
                                        if (!MenuRenderer.drawWipe(pendingAction, 1) && !needRedraw) {
                                            pendingAction += (int) deltaTime;
                                        } else {
                                            nextState = 0;
                                            GameView.redrawHud(graphics, true, true);
                                        }
                                    }
                                } else {
                                    // These menu and dialog sub-states get a black strip with soft
                                    // keys at y 151 to 159 instead of the status bar; all others
                                    // redraw status and money.
                                    if (subState != 3 && subState != 4 && subState != 34 && subState != 16 && subState != 32 && subState != 74
                                            && subState != 83 && subState != 35 && subState != 91 && subState != 17) {
                                        GameView.drawStatusBar(graphics);
                                        GameView.drawMoneyBar(graphics);
                                    } else {
                                        graphics.setClip(0, 0, 128, 160);
                                        graphics.setColor(0);
                                        graphics.fillRect(0, 151, 128, 9);
                                        MenuRenderer.drawSoftKeys();
                                        GameView.drawMoneyBar(graphics);
                                    }
                                    // Marker over an object: screen x is its x + 14 - cameraX and
                                    // y is its y - 7 - cameraY + 10. Example: object (100, 60)
                                    // with camera (40, 20) gives (74, 43), and the icon goes to
                                    // (74, 31) plus the offsets in entries 5 and 6.
                                    if (markerData[2] >= 0) {
                                        final short doorIndex = markerData[2];
                                        final int[] markerPos = new int[2];
                                        markerPos[0] = GameView.objectData[doorIndex][1] + 14 - GameView.cameraX;
                                        markerPos[1] = GameView.objectData[doorIndex][2] - 7 - GameView.cameraY + 10;
                                        if (markerPos[0] > 0 && markerPos[0] < 128 && markerPos[1] > 37 && markerPos[1] < 157) {
                                            MenuRenderer.drawSprite(markerPos[0] + markerData[5], markerPos[1] - 12 + markerData[6], 56);
                                        }
                                    }
                                    // The arrow shows only in free movement, when a marker is set,
                                    // none of the marked items is already the current selection,
                                    // target or door, isInputBlocked returns true, and the stage
                                    // is not 57.
                                    if (subState == 0 && (!skipFrame && (markerData[0] >= 0 || markerData[1] >= 0 || markerData[2] >= 0)
                                            && (markerData[0] < 0 || markerData[0] != GameView.selectedActor) && (markerData[1] < 0 || markerData[1] != GameView.targetActor)
                                            && (markerData[2] < 0 || markerData[2] != GameView.hoverDoor) && MenuRenderer.isInputBlocked() && GameView.scriptBytes[0] != 57)) {
                                        // arrow pointing at the current target, clamped to the screen edge
                                        final short targetX = markerData[3];
                                        final short targetY = markerData[4];
                                        int arrowIcon = 56;
                                        int arrowY;
                                        // Example: camera (0, 0) and target (200, 50): x is past
                                        // 128, giving x 126 and icon 64, while y 50 + 10 + 7 = 67
                                        // lies within 22 to 145.
                                        if (targetY < GameView.cameraY) {
                                            arrowY = 11;
                                            arrowIcon = 62;
                                        } else if (targetY > GameView.cameraY + 147) {
                                            arrowY = 155;
                                        } else {
                                            arrowY = targetY - GameView.cameraY + 10 + 7;
                                        }
                                        int arrowX;
                                        if (targetX < GameView.cameraX) {
                                            arrowX = 1;
                                            arrowIcon = 63;
                                        } else if (targetX > GameView.cameraX + 128) {
                                            arrowX = 126;
                                            arrowIcon = 64;
                                        } else {
                                            arrowX = targetX - GameView.cameraX;
                                        }
                                        // Up and down arrows stay 11 pixels from the sides; left
                                        // and right arrows stay between y 22 and 145.
                                        if (arrowIcon != 63 && arrowIcon != 64) {
                                            if (arrowX < 11) {
                                                arrowX = 11;
                                            } else if (arrowX > 117) {
                                                arrowX = 117;
                                            }
                                        } else if (arrowY < 22) {
                                            arrowY = 22;
                                        } else if (arrowY > 145) {
                                            arrowY = 145;
                                        }
                                        MenuRenderer.drawSprite(arrowX, arrowY, arrowIcon);
                                    }
                                    // At stages 55 and 56 with no messages, the bottom strip shows
                                    // text 209.
                                    if (Player.messages.size() == 0 && System.currentTimeMillis() > 2000L
                                            && (GameView.scriptBytes[0] == 56 || GameView.scriptBytes[0] == 55)) {
                                        graphics.setClip(0, 0, 128, 160);
                                        graphics.fillRect(0, 151, 128, 9);
                                        textRenderer.drawText(graphics, GloftMMN2.getString(209), 64, 151, 17, 0);
                                    }
                                    // With showDialog false the frame ends here, before the
                                    // message box, hint bubble, clock and sub-state change.
                                    if (!showDialog) {
                                        break;
                                    }
                                    if (subState == 17) {
                                        if (subCounter == 0) {
                                            GameView.redrawHud(graphics, false, true);
                                        }
                                        final Graphics messageGraphics = graphics;
                                        // The message box is drawn only when Player.dirtyQueue
                                        // asks for it, then the flag is cleared.
                                        if (Player.dirtyQueue) {
                                            messageGraphics.setClip(0, 10, 128, 147);
                                            if (Player.messages.size() > 0) {
                                                final String text = (String) Player.messages.elementAt(0);
                                                // Narrator text (queue[0] is -1) gets a box (length
                                                // / 20 + 2) * 10 + 10 pixels tall under a 10-pixel
                                                // header at y 17; 45 characters give 50 pixels.
                                                if (Player.queue[0] == -1) {
                                                    final int headerColor = 11632793;
                                                    final int boxHeight = (text.length() / 20 + 2) * 10 + 10;
                                                    Player.drawFrame(messageGraphics, 1, 17, 126, 10, headerColor, 0, 0);
                                                    Player.drawFrame(messageGraphics, 1, 26, 126, boxHeight, 4231117, 0, 0);
                                                    final String wrapped = Player.wrapText(text, 122);
                                                    // Text is centred when shorter than box - 3: y = 27
                                                    // + (box - textHeight) / 2 - 1 + 3, so 50 and 30
                                                    // give 39.
                                                    textRenderer.drawText(messageGraphics, wrapped, 64,
                                                            27 + (Player.textHeight < boxHeight - 3 ? (boxHeight - Player.textHeight) / 2 - 1 : 0) + 3, 17, 0);
                                                    // Frame 18 of the widget marks that more messages
                                                    // follow, at the box's lower right.
                                                    if (Player.messages.size() > 1) {
                                                        widgets[7].model.drawComposite(messageGraphics, 18, 0, 121, 26 + boxHeight - 3 - 1, 0, 0, 0);
                                                    }
                                                } else {
                                                    // For a speaker, selectedActor briefly points at the
                                                    // speaker's unit so drawHud shows that unit, and is
                                                    // then restored.
                                                    final int previousUnit = GameView.selectedActor;
                                                    int speakerUnit;
                                                    if ((speakerUnit = GameView.findActorByType(Player.queue[0] != -1 ? Player.queue[0] : -1)) != -1) {
                                                        GameView.selectedActor = speakerUnit;
                                                    }
                                                    messageGraphics.setClip(0, 0, 128, 160);
                                                    Player.drawHud(messageGraphics, false);
                                                    Player.pendingText = Player.wrapText(text, 122);
                                                    Player.drawHud(messageGraphics, true);
                                                    GameView.selectedActor = previousUnit;
                                                }
                                            }
                                            Player.dirtyQueue = false;
                                        }
                                    }
                                    if (subState != 32) {
                                        // Frame position in a 30-frame cycle, used for the clock
                                        // below.
                                        final int blinkPhase = subCounter % 30;
                                        if (needRedraw) {
                                            GameView.redrawHud(graphics, true, true);
                                        }
                                        final Graphics hintGraphics = graphics;
                                        // Hint bubble: widgets[7] is placed at (64, 63) in
                                        // 1/256-pixel units, with sequence 16 over a door, 17 over
                                        // a target and 15 otherwise, and the hint text from its
                                        // second character sits at marker 1. In map play it waits
                                        // for 700 ms of idle time; a full redraw sets 1000 so it
                                        // shows at once.
                                        if (GameView.messageQueue != null && GameView.messageQueue.size() > 0) {
                                            if (needRedraw) {
                                                Player.elapsed = 1000L;
                                            }
                                            hintGraphics.setClip(0, 0, 128, 160);
                                            final SpriteNode bubble;
                                            (bubble = widgets[7]).x = 16384;
                                            bubble.y = 16128;
                                            final String hint = (String) GameView.messageQueue.elementAt(0);
                                            if (screenState != 8 || hint != null && Player.elapsed >= 700L) {
                                                if (GameView.hoverDoor != -1) {
                                                    bubble.setSeq(16);
                                                    bubble.draw(hintGraphics);
                                                } else if (GameView.targetActor != -1) {
                                                    bubble.setSeq(17);
                                                    bubble.draw(hintGraphics);
                                                } else {
                                                    bubble.setSeq(15);
                                                    bubble.draw(hintGraphics);
                                                }
                                                final int[] textPoint = bubble.markerPosition(1);
                                                textRenderer.drawText(hintGraphics, hint.substring(1), textPoint[0], textPoint[1], 17, 1);
                                                bubble.markerPosition(3);
                                            }
                                            bubble.x = 16384;
                                            bubble.y = 20480;
                                        } else {
                                            widgets[7].x = 16384;
                                            widgets[7].y = 20480;
                                        }
                                        GameView.popMessage();
                                        // Outside the jump sub-state the clock is drawn with true
                                        // on most frames and with false once per 30 frames, during
                                        // actions or on full redraws, provided no change is
                                        // pending.
                                        if (subState != 1) {
                                            if (blinkPhase != 1 && subState != 5 && !needRedraw) {
                                                GameView.drawClock(graphics, true);
                                            } else if (nextState < 0) {
                                                GameView.drawClock(graphics, false);
                                            }
                                        }
                                        // The message sub-state 13 redraws the unit HUD; talks,
                                        // status and idle frames with a selection draw it unless a
                                        // menu, prompt or slide is active.
                                        if (subState == 13) {
                                            Player.drawHud(graphics, false);
                                            Player.scrollTick = 0L;
                                        } else if (subState == 11 || subState == 12 || subState == 14 || subState == 7 && GameView.selectedActor != -1
                                                || Player.elapsed != 0L && GameView.selectedActor != -1 && subState != 16 && subState != 17) {
                                            if (subState == 0 && !slideActive || subState != 32 && subState != 91 && subState != 33 && subState != 35
                                                    && subState != 74 && subState != 8 && !slideActive) {
                                                Player.drawHud(graphics, false);
                                                if (GameView.introShown) {
                                                    GameView.drawPointer(graphics, true);
                                                    GameView.introShown = false;
                                                }
                                            } else {
                                                Player.scrollTick = 0L;
                                            }
                                        }
                                        // Time and cost panel for the action menu. The duration
                                        // field times 60 is formatted, so 15 gives
                                        // formatTime(900); the last row shows no time and blanks
                                        // the cost.
                                        if (GameView.targetActor != -1 && subState == 3 && showCountdown) {
                                            graphics.setClip(0, 10, 128, 147);
                                            MenuRenderer.drawMenu(false, false);
                                            int action;
                                            final int actionType = GameView.getVariantByte(action = GameView.availableIdx[selectedSlot], 5);
                                            int minutes = GameView.findDefField(GameView.getVariantByte(action, 5), 1);
                                            final int itemOffset = GameView.defOffsets[GameView.findDefField(actionType, -1)];
                                            final int cost = GameView.runScript(units[0], GameView.defTable, itemOffset + 5, false, true);
                                            if (menuIds[0] == menuIds[1] - 1) {
                                                minutes = 0;
                                            }
                                            Player.drawFrame(graphics, 0, 11, 64, 11, 4231117, 16777215, 0);
                                            textRenderer.drawText(graphics, GameView.formatTime(minutes * 60L, false), 3, 13, 20, 0);
                                            Player.drawFrame(graphics, 69, 11, 57, 11, 15773840, 16777215, 0);
                                            if (menuIds[0] != menuIds[1] - 1 && cost > 0) {
                                                textRenderer.drawText(graphics,
                                                        new StringBuffer().append("-").append(GameView.formatMoney(cost)).append("$")
                                                                .toString(), 125, 13, 24, 0);
                                            } else {
                                                textRenderer.drawText(graphics, "     ", 125, 13, 24, 0);
                                            }
                                        }
                                    } else if (GameView.selectedActor != -1 && needRedraw) {
                                        Player.drawHud(graphics, false);
                                    }
                                }
                                // End-of-frame sub-state change: a sub-state that set nextState 7
                                // finishes this frame as it was, and the next frame runs 7 with
                                // subCounter 0.
                                if (screenState == 8) {
                                    subCounter++;
                                    if (nextState >= 0) {
                                        subState = nextState;
                                        nextState = -1;
                                        subCounter = 0;
                                    }
                                }
                                // Fade sub-states 86 and 87 build up milliseconds until
                                // drawFadeTransition finishes. Input is turned back on and free
                                // movement resumes after that.
                                if (subState == 86) {
                                    // The fades add up milliseconds like the wipes until
                                    // drawFadeTransition returns true; 86 also redraws the status
                                    // bar, and 87 ends the frame's screen handling.
                                    if (MenuRenderer.drawFadeTransition(pendingAction)) {
                                        inputEnabled = true;
                                        needsRefresh = true;
                                        GameView.drawStatusBar(graphics);
                                        pendingAction = 0;
                                        nextState = 0;
                                        GameView.collectPending = true;
                                        GameView.drawQueue.removeAllElements();
                                    } else {
                                        pendingAction += (int) deltaTime;
                                    }
                                }
                                if (subState == 87) {
                                    if (MenuRenderer.drawFadeTransition(pendingAction)) {
                                        inputEnabled = true;
                                        needsRefresh = true;
                                        pendingAction = 0;
                                        nextState = 0;
                                        GameView.collectPending = true;
                                        GameView.drawQueue.removeAllElements();
                                        break;
                                    }
                                    pendingAction += (int) deltaTime;
                                }
                            }
                        }
                        break;
                    }
                    // Screen 9 is the end of a level. Its first frame frees the back buffer. The
                    // next frame loads the end image from pack "/9" entry 6 and sets stepCounter
                    // to place for drawCharacterSelect.
                    case 9: {
                        final SpriteNode endSprite = widgets[20];
                        if (stepCounter == -1) {
                            GameView.screenImage = null;
                            canvasGraphics.setClip(0, 0, 128, 160);
                            fillScreen(0);
                            stepCounter = -2;
                            subState = 31;
                            GameView.redrawHud(graphics, false, true);
                        }
                        if (stepCounter == -2) {
                            LevelScreen.releaseLevel();
                            GloftMMN2.openResource("/9");
                            final byte[] bytes = GloftMMN2.readPackEntry(6);
                            GloftMMN2.closeResource();
                            titleImage = Image.createImage(bytes, 0, bytes.length);
                            stepCounter = place;
                            endSprite.seqIndex = -1;
                            endSprite.setSeq(58);
                            widgets[12].setSeq(67);
                        } else {
                            MenuRenderer.drawCharacterSelect(endSprite);
                        }
                        // subCounter advances every frame of this screen.
                        ++subCounter;
                        break;
                    }
                    case 10: {
                        final SpriteNode frame = widgets[7];
                        // Screen 10 shows panels 24 and 25, switched with left and right; soft key
                        // 13 leads through -1 back to free movement.
                        switch (subState) {
                            case -1: {
                                // Returning sets idle time to 1000, which makes the hint bubble
                                // appear at once.
                                screenState = 8;
                                subState = 0;
                                GameView.redrawHud(graphics, true, true);
                                Player.elapsed = 1000L;
                                subCounter = 0;
                                break;
                            }
                            case 24: {
                                // Panel 24 is redrawn on its first frame, on full redraws and
                                // after the cursor moves.
                                if (subCounter == 0 || needRedraw || textDirty) {
                                    if (needRedraw) {
                                        graphics.setClip(0, 0, 128, 160);
                                        graphics.fillRect(0, 0, 128, 160);
                                        graphics.setColor(0);
                                        needRedraw = false;
                                    }
                                    // 16384 and 19456 are 64 and 76 pixels in the sprite's
                                    // 1/256-pixel units.
                                    frame.x = 16384;
                                    frame.y = 19456;
                                    frame.setSeq(8);
                                    frame.draw(graphics);
                                    textDirty = false;
                                }
                                if (keyStates[13] < 0) {
                                    subState = -1;
                                } else if (keyStates[1] < 0) {
                                    if (menuCursor > 0) {
                                        --menuCursor;
                                    }
                                    textDirty = true;
                                } else if (keyStates[2] < 0) {
                                    if (menuCursor < menuSize - 1) {
                                        ++menuCursor;
                                    }
                                    textDirty = true;
                                }
                                // Rows above 1 add widget 9 with sequence 9, advanced every frame.
                                if (menuCursor > 1) {
                                    graphics.setClip(0, 0, 128, 160);
                                    final SpriteNode gfxShop;
                                    (gfxShop = widgets[9]).setSeq(9);
                                    gfxShop.x = 16384;
                                    gfxShop.y = 19456;
                                    gfxShop.draw(graphics);
                                    gfxShop.advance();
                                }
                                break;
                            }
                            case 25: {
                                if (subCounter == 0) {
                                    bufferInts[0] = 0;
                                }
                                if (needRedraw) {
                                    graphics.setClip(0, 0, 128, 160);
                                    graphics.fillRect(0, 0, 128, 160);
                                    graphics.setColor(0);
                                    needRedraw = false;
                                }
                                frame.x = 16384;
                                frame.y = 19456;
                                frame.setSeq(10);
                                if (previousState == 13) {
                                    tickCount++;
                                }
                                frame.draw(graphics);
                                graphics.setClip(0, 0, 128, 160);
                                final SpriteNode gfxShop;
                                (gfxShop = widgets[9]).setSeq(11);
                                gfxShop.x = 16384;
                                gfxShop.y = 19456;
                                gfxShop.draw(graphics);
                                gfxShop.advance();
                                graphics.setColor(12434932);
                                // The scroll bar's y is 76 - 35 + row * 9, so row 0 gives 41 and
                                // row 5 gives 86.
                                graphics.fillRect(120, (gfxShop.y >> 8) - 35 + bufferInts[0] * 9, 5, 44);
                                if (subCounter > 0) {
                                    if (keyStates[2] < 0 || keyStates[1] < 0) {
                                        if (bufferInts[0] == 5) {
                                            bufferInts[0] = 0;
                                        } else {
                                            bufferInts[0] = 5;
                                        }
                                    }
                                    // Reached after a load (previousState 13), fire or soft key 14
                                    // starts level loading and asks for a save once the level
                                    // begins.
                                    if (previousState == 13) {
                                        if (keyStates[14] >= 0 && !fireKey) {
                                            break;
                                        }
                                        screenState = 8;
                                        subState = 20;
                                        previousState = -1;
                                        saveAfterLoad = true;
                                        break;
                                    }
                                    if (keyStates[13] < 0) {
                                        subState = -1;
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        canvasGraphics.setClip(0, 0, 128, 160);
                        // The HUD is redrawn on the screen's first frame and on full redraws.
                        if (screenState != 8 && (subCounter == 0 || needRedraw)) {
                            GameView.redrawHud(graphics, true, false);
                            final SpriteNode savedFrame;
                            // widgets[7] position and sequence are saved and put back, so only
                            // selectedIndex changes here.
                            final int savedX = (savedFrame = widgets[7]).x;
                            final int savedY = savedFrame.y;
                            final int savedAnimation = savedFrame.seqIndex;
                            savedFrame.x = 16384;
                            savedFrame.y = 20480;
                            GameView.selectedIndex = -1;
                            savedFrame.x = savedX;
                            savedFrame.y = savedY;
                            savedFrame.seqIndex = savedAnimation;
                            MenuRenderer.drawSoftKeys();
                        }
                        MenuRenderer.drawSoftKeys();
                        // After a load only frames are counted; panel switching below is skipped.
                        if (previousState == 13) {
                            subCounter++;
                            break;
                        }
                        if (screenState != 8 && subState >= 0) {
                            if (subState > 0) {
                                // Preview sequence 3 + 3 * (subState - 24): 3 for panel 24 and 6
                                // for panel 25.
                                final int animation = 3 + 3 * (subState - 24);
                                widgets[8].setSeq(animation);
                                widgets[8].x = 16384;
                                widgets[8].y = 19456;
                                widgets[8].model.drawComposite(graphics, widgets[8].seqIndex - 1, 0, 64, 76, 0, 0, 0);
                                widgets[8].draw(graphics);
                                widgets[8].advance();
                            }
                            // A counter of 1 is a key's first frame. Left from 24 gives 23, which
                            // wraps to 25; right from 25 gives 26, which wraps to 24. Switching
                            // needs the 0x200 flag clear and no hint.
                            if ((Player.textFlags & 0x200) == 0 && Player.hint == null) {
                                if (keyStates[3] == 1 && (nextState = (byte) (subState - 1)) < 24) {
                                    nextState = 25;
                                }
                                if (keyStates[4] == 1 && (nextState = (byte) (subState + 1)) > 25) {
                                    nextState = 24;
                                }
                            }
                            if (nextState >= 0) {
                                subState = nextState;
                                nextState = -1;
                                subCounter = 0;
                                break;
                            }
                            ++subCounter;
                        }
                        break;
                    }
                    case 11: {
                        // Any requested sub-state is taken at the start of the frame.
                        if (nextState != -1) {
                            subState = nextState;
                            nextState = -1;
                        }
                        final Player player = units[0];
                        final SpriteNode playerSprite = actors[0];
                        final SpriteNode panel = widgets[7];
                        final SpriteNode panelOverlay = widgets[8];
                        graphics.setClip(0, 0, 128, 160);
                        Player.nextImageSets[0] = 0;
                        Player.nextImageSets[1] = 0;
                        final int gender = units[0].stats[0];
                        int backgroundColor = 2182534;
                        // Set-up frame: default look for the current character, prompt text and
                        // the panel drawn.
                        if (stepCounter == -1) {
                            titleImage = null;
                            Player.loadResources(false);
                            // Stats 2 to 7 are cleared before defaults: character 0 gets 0, 15, 0,
                            // 0, 0, 12 and character 1 gets 1, 14, 1, 15, 2, 1.
                            for (int statIndex = 2; statIndex <= 6; statIndex += 2) {
                                player.stats[statIndex] = 0;
                                player.stats[statIndex + 1] = 0;
                            }
                            if (gender == 0) {
                                player.stats[2] = 0;
                                player.stats[3] = 15;
                                player.stats[4] = 0;
                                player.stats[5] = 0;
                                player.stats[6] = 0;
                                player.stats[7] = 12;
                            } else {
                                player.stats[2] = 1;
                                player.stats[3] = 14;
                                player.stats[4] = 1;
                                player.stats[5] = 15;
                                player.stats[6] = 2;
                                player.stats[7] = 1;
                            }
                            // Appearance id 7 + stats[0] * 2 is 7 or 9, the same ids as the sheets
                            // loaded in step 6.
                            player.buildSimpleFrames(7 + (player.stats[0] << 1), false);
                            if (promptText == null) {
                                promptText = GloftMMN2.getString(147);
                            }
                            stepCounter = 0;
                            fillScreen(backgroundColor);
                            panel.draw(graphics, 16384, 20480, 19);
                            GameView.redrawHud(graphics, false, true);
                            break;
                        }
                        // While the confirmation hint is up only the dialog runs.
                        if (Player.hint != null) {
                            if (needRedraw) {
                                backgroundColor = 2182534;
                                fillScreen(2182534);
                                panel.draw(graphics, 16384, 20480, 19);
                                panel.setSeq(20);
                                panel.draw(graphics, 16384, 20480, 20);
                                GameView.redrawHud(graphics, true, true);
                            }
                            MenuRenderer.updateChoiceDialog(false);
                            if (!fireKey && keyStates[14] >= 0) {
                                break;
                            }
                            // "No" redraws creation and stays.
                            if (dialogChoice == 1) {
                                fillScreen(backgroundColor);
                                panel.draw(graphics, 16384, 20480, 19);
                                GameView.redrawHud(graphics, false, true);
                                break;
                            }
                            // Confirming leaves creation and starts a new game. It sets place 1,
                            // clears the name, and goes to the intro text (screen 12) with level
                            // loading queued as sub-state 20.
                            Player.loadResources(true);
                            place = 1;
                            sideFlag = 0;
                            Player.phase = 1;
                            loadPhase = 2;
                            Player.resetState();
                            targetId = -2;
                            GameView.scriptBytes[1] = -1;
                            Player.currentText = "";
                            screenState = 12;
                            pendingAction = 0;
                            titleMode = true;
                            subState = 20;
                            nextState = -1;
                            repaintPending = true;
                            break;
                        }
                        int appearanceId = 7 + (player.stats[0] << 1);
                        int characterIndex = player.stats[0];
                        final int leftPressed = keyStates[3] == 1 ? 1 : 0;
                        final int rightPressed = keyStates[4] == 1 ? 1 : 0;
                        final int upPressed = keyStates[1] == 1 ? 1 : 0;
                        final int downPressed = keyStates[2] == 1 ? 1 : 0;
                        // Fire counts only on the frame its counter is 1, the press frame.
                        final int firePressed = (keyStates[5] != 1 && keyStates[5] != 1) ? 0 : 1;
                        // Nine rows wrap around, and row 1 is skipped: landing on it moves to 0
                        // going up and 2 going down. Example: 2 + up gives 1, then 0; 0 + up gives
                        // 8.
                        if (stepCounter != 63) {
                            if (upPressed != 0) {
                                stepCounter = (stepCounter - 1 + 9) % 9;
                            }
                            if (downPressed != 0) {
                                stepCounter = (stepCounter + 1) % 9;
                            }
                            if (stepCounter == 1) {
                                stepCounter = ((upPressed != 0) ? 0 : 2);
                            }
                        }
                        int changed = 0;
                        panel.x = 16384;
                        panel.y = 20480;
                        panel.seqIndex = -1;
                        panel.setSeq(19);
                        // Rows 3 and 4 use part table 3, rows 5 and 6 table 0, rows 7 and 8 table
                        // 2; other rows none.
                        int tableIndex = -1;
                        if (stepCounter != 3 && stepCounter != 4) {
                            if (stepCounter != 5 && stepCounter != 6) {
                                if (stepCounter == 7 || stepCounter == 8) {
                                    tableIndex = 2;
                                }
                            } else {
                                tableIndex = 0;
                            }
                        } else {
                            tableIndex = 3;
                        }
                        if (tableIndex != -1) {
                            // Choices for a part are frames divided by sequences, so 12 frames
                            // over 4 sequences give 3. A count of 0 would throw, which paint's
                            // handler catches, ending the frame's screen handling.
                            final int partCount = partSheets[characterIndex][tableIndex].frameCount / sequenceCounts[characterIndex][tableIndex];
                            bufferInts[0] = partCount;
                            bufferInts[1] = tableIndex;
                        }
                        int animationId;
                        int[] framePoint;
                        // Row 0 switches character: left or right flips stats[0], swaps the
                        // sprite's model and applies that character's defaults.
                        if (stepCounter == 0) {
                            animationId = 22;
                            framePoint = panel.markerPosition(40);
                            if (leftPressed != 0 || rightPressed != 0) {
                                // (x + 1) & 1 flips between 0 and 1.
                                player.stats[0] = (player.stats[0] + 1 & 0x1);
                                appearanceId = 7 + (player.stats[0] << 1);
                                characterIndex = player.stats[0];
                                playerSprite.model = characterSheets[characterIndex];
                                for (int statIndex = 2; statIndex <= 6; statIndex += 2) {
                                    player.stats[statIndex] = 0;
                                    player.stats[statIndex + 1] = 0;
                                }
                                if (player.stats[0] == 0) {
                                    player.stats[2] = 0;
                                    player.stats[3] = 15;
                                    player.stats[4] = 0;
                                    player.stats[5] = 0;
                                    player.stats[6] = 0;
                                    player.stats[7] = 12;
                                } else {
                                    player.stats[2] = 1;
                                    player.stats[3] = 14;
                                    player.stats[4] = 1;
                                    player.stats[5] = 15;
                                    player.stats[6] = 2;
                                    player.stats[7] = 1;
                                }
                                changed = 1;
                                backgroundColor = 2182534;
                            }
                            // The prompt shows text 145 for character 0 and 147 for character 1.
                            if (player.stats[0] == 0) {
                                promptText = GloftMMN2.getString(145);
                            } else {
                                promptText = GloftMMN2.getString(147);
                            }
                        } else if (stepCounter == 1) {
                            animationId = 24;
                            framePoint = panel.markerPosition(41);
                        } else if (stepCounter == 1) {
                            animationId = 24;
                            framePoint = panel.markerPosition(41);
                        } else if (stepCounter == 2) {
                            // Row 2: fire rerolls the look.
                            animationId = 25;
                            framePoint = panel.markerPosition(43);
                            if (firePressed != 0) {
                                MenuRenderer.randomizeStats(player, false);
                                changed = 1;
                            }
                        } else {
                            final int statIndex;
                            // Rows 3 to 8 edit stats[statIndex + 2] with statIndex = row - 3; even
                            // statIndex uses highlight 26 and odd 28. The marker moves down 22 *
                            // (statIndex / 2) + 13, so row 6 gives 35.
                            if ((((statIndex = stepCounter - 3) & 0x1) == 0x0)) {
                                animationId = 26;
                            } else {
                                animationId = 28;
                            }
                            framePoint = panel.markerPosition(42);
                            framePoint[1] += 22 * (statIndex / 2) + 13;
                            if (leftPressed != 0) {
                                player.stats[statIndex + 2] -= itemData[statIndex];
                            } else if (rightPressed != 0) {
                                player.stats[statIndex + 2] += itemData[statIndex];
                            }
                            // Example: stats[3] at its maximum 16 plus 1 gives 17, which wraps to
                            // 0; 0 minus 1 gives -1, which wraps to 16.
                            if (leftPressed != 0 || rightPressed != 0) {
                                if (player.stats[statIndex + 2] < minStats[statIndex]) {
                                    player.stats[statIndex + 2] = maxStats[statIndex];
                                }
                                if (player.stats[statIndex + 2] > maxStats[statIndex]) {
                                    player.stats[statIndex + 2] = minStats[statIndex];
                                }
                            }
                            changed = ((leftPressed != 0 || rightPressed != 0) ? 1 : 0);
                        }
                        // The whole panel is redrawn after moving, a change or the first show.
                        if (stepCounter != 63 && (upPressed != 0 || downPressed != 0 || changed != 0 || firstShow)) {
                            firstShow = false;
                            if (needRedraw) {
                                fillScreen(backgroundColor);
                                GameView.redrawHud(graphics, false, true);
                            }
                            panel.draw(graphics, 16384, 20480, 19);
                        }
                        // The highlight and its overlay are drawn at the row's marker point,
                        // converted to 1/256-pixel units.
                        if (!firstShow) {
                            firstShow = false;
                            if (framePoint != null) {
                                graphics.setClip(0, 0, 128, 160);
                                panel.x = framePoint[0] << 8;
                                panel.y = framePoint[1] << 8;
                                panel.seqIndex = -1;
                                panel.draw(graphics, framePoint[0] << 8, framePoint[1] << 8, animationId);
                                if (animationId != 24 && animationId != 25) {
                                    graphics.setClip(0, 0, 128, 160);
                                    panelOverlay.draw(graphics, panel.x, panel.y, animationId + 1);
                                    panelOverlay.advance();
                                }
                            }
                            graphics.setClip(0, 0, 128, 160);
                            if (changed != 0) {
                                // On a change the row's part sheet drops its images, found as
                                // stepCounter / 2 - 1 into {3, 0, 2, 2} (row 5 gives table 0), and
                                // frames are rebuilt for the character.
                                final int[] partTables = {3, 0, 2, 2};
                                if (stepCounter > 1 && partSheets[characterIndex][partTables[stepCounter / 2 - 1]] != null) {
                                    partSheets[characterIndex][partTables[stepCounter / 2 - 1]].images = null;
                                }
                                player.buildSimpleFrames(appearanceId, false);
                            }
                            panel.x = 16384;
                            panel.y = 20480;
                            if (animationId == 26) {
                                panel.setSeq(26);
                            } else {
                                panel.setSeq(20);
                            }
                            panel.draw(graphics, 16384, 20480, 20);
                        }
                        // Soft key 14 asks to confirm the character (text 187).
                        if (stepCounter != 63 && keyStates[14] < 0) {
                            Player.hint = GloftMMN2.getString(187);
                            stepCounter = 0;
                            repaintPending = true;
                        }
                        // Soft key 13 goes back to loading screen 4 in non-title mode, which ends
                        // in the main menu.
                        if (keyStates[13] < 0) {
                            repaintPending = true;
                            screenState = 4;
                            titleMode = false;
                            stepCounter = 0;
                            subState = -1;
                        }
                        break;
                    }
                    case 12:
                    case 13: {
                        // Screens 12 and 13 show two intro pages; the second fire moves to map
                        // play, where level loading (sub-state 20) is already queued.
                        if (needRedraw || introPage <= 1) {
                            fillScreen(2182534);
                            needRedraw = false;
                            graphics.setColor(16491797);
                            graphics.fillRect(0, 8, 128, 105);
                            graphics.setColor(16645506);
                            graphics.fillRect(2, 10, 124, 101);
                            textRenderer.drawText(graphics, Player.wrapText(GloftMMN2.getString(242 + introPage), 120), 64, 12, 17, 1);
                        }
                        // The bottom strip blinks text 209 every frame.
                        graphics.setColor(2182534);
                        graphics.setClip(0, 146, 128, 15);
                        graphics.fillRect(0, 146, 128, 15);
                        textRenderer.drawText(graphics, GloftMMN2.getString(209), 64, 146, 17, frameCount % 10L < 5L ? 0 : 1);
                        if (fireKey && ++introPage > 1) {
                            screenState = 8;
                            repaintPending = true;
                            introPage = 0;
                        }
                        break;
                    }
                    case 14: {
                        // Screen 14 shows text 241 wrapped to 126 pixels; soft key 13 returns to
                        // the main menu with -1 so it rebuilds.
                        if (stepCounter == -1) {
                            stepCounter = 320;
                            subState = -1;
                            pendingAction = 0;
                            subCounter = 0;
                            MenuRenderer.drawSoftKeys();
                        }
                        fillScreen(0);
                        dialogText = Player.wrapText(GloftMMN2.getString(241), 126);
                        MenuRenderer.drawSoftKeys();
                        graphics.setClip(0, 0, 128, 149);
                        textRenderer.drawText(graphics, dialogText, 64, 74, 3, 0);
                        if (keyStates[13] < 0) {
                            dialogText = null;
                            repaintPending = true;
                            stepCounter = -1;
                            subState = -1;
                            pendingAction = -1;
                            screenState = 6;
                        }
                        break;
                    }
                    case 15: {
                        // Screen 15 shows three help pages, 200 to 202, with a page counter.
                        final short[] pages = {200, 201, 202};
                        if (stepCounter == -1) {
                            stepCounter = 0;
                            MenuRenderer.drawSoftKeys();
                        }
                        if (needRedraw || lastMenu != stepCounter) {
                            lastMenu = stepCounter;
                            fillScreen(0);
                            textRenderer.drawText(graphics, Player.wrapText(GloftMMN2.getString(pages[stepCounter]), 118), 64, 80, 3, 0);
                            textRenderer.drawText(graphics, new StringBuffer().append(stepCounter + 1).append(" /3").toString(), 64, 18, 3, 0);
                        }
                        graphics.setColor(16757077);
                        // Each arrow is four one-pixel columns, 1, 3, 5 and 7 tall, centred on y
                        // 18; the left one points left from x 44 and the right one right from x
                        // 84. Every five frames both move one pixel outward, and black boxes erase
                        // the previous pair.
                        if (blinkCounter % 10 < 5) {
                            graphics.setColor(0);
                            graphics.fillRect(43, 14, 6, 9);
                            graphics.fillRect(80, 14, 6, 9);
                            graphics.setColor(16757077);
                            for (int column = 0; column < 4; ++column) {
                                graphics.fillRect(64 + column - 20, 18 - column, 1, (column << 1) + 1);
                            }
                            for (int column = 3; column >= 0; --column) {
                                graphics.fillRect(64 - column + 20, 18 - column, 1, (column << 1) + 1);
                            }
                        } else {
                            graphics.setColor(0);
                            graphics.fillRect(42, 14, 6, 9);
                            graphics.fillRect(80, 14, 6, 9);
                            graphics.setColor(16757077);
                            for (int column = 0; column < 4; ++column) {
                                graphics.fillRect(64 + column - 21, 18 - column, 1, (column << 1) + 1);
                            }
                            for (int column = 3; column >= 0; --column) {
                                graphics.fillRect(64 - column + 21, 18 - column, 1, (column << 1) + 1);
                            }
                        }
                        blinkCounter = ++blinkCounter % 10;
                        MenuRenderer.drawSoftKeys();
                        // Soft key 14 or right goes to the next page and left to the previous one,
                        // wrapping: 2 + 1 gives 0 and 0 - 1 gives 2.
                        if (keyStates[14] >= 0 && keyStates[4] >= 0) {
                            if (keyStates[3] < 0 && --stepCounter < 0) {
                                stepCounter = 2;
                            }
                        } else if (++stepCounter > 2) {
                            stepCounter = 0;
                        }
                        // Soft key 13 leaves: back to map play when opened from it, otherwise to
                        // the main menu.
                        if (keyStates[13] < 0) {
                            lastMenu = -1;
                            repaintPending = true;
                            if (8 == previousState) {
                                previousState = screenState;
                                screenState = 8;
                                break;
                            }
                            screenState = 6;
                            repaintPending = true;
                            stepCounter = -1;
                            subState = -1;
                            pendingAction = -1;
                        }
                        break;
                    }
                    // Screen 16 confirms exit. "No" (dialogChoice 1) goes back to the main menu,
                    // and any other answer exits the application.
                    case 16: {
                        // Screen 16 confirms exit, with "yes" (0) preselected.
                        if (needRedraw) {
                            MenuRenderer.drawLoadingScreen();
                            MenuRenderer.drawMenu(false, true);
                            graphics.setColor(0);
                            graphics.fillRect(0, 146, 128, 14);
                            MenuRenderer.drawSoftKeys();
                        }
                        if (Player.hint == null) {
                            Player.hint = GloftMMN2.getString(228);
                            dialogChoice = 0;
                        }
                        MenuRenderer.updateChoiceDialog(false);
                        if (!fireKey && keyStates[14] >= 0) {
                            break;
                        }
                        if (dialogChoice == 1) {
                            screenState = 6;
                            repaintPending = true;
                            dialogChoice = -1;
                            break;
                        }
                        GloftMMN2.instance.destroyApp(true);
                        break;
                    }
                    case 17: {
                        // Screen 17 asks whether to overwrite the save (text 236); "yes" resets
                        // the game data and loads a new game in screen 7.
                        if (needRedraw) {
                            MenuRenderer.drawLoadingScreen();
                            MenuRenderer.drawMenu(false, true);
                            graphics.setColor(0);
                            graphics.fillRect(0, 146, 128, 14);
                            MenuRenderer.drawSoftKeys();
                        }
                        if (Player.hint == null) {
                            Player.hint = GloftMMN2.getString(236);
                            dialogChoice = 0;
                        }
                        MenuRenderer.updateChoiceDialog(false);
                        if (!fireKey && keyStates[14] >= 0) {
                            break;
                        }
                        if (dialogChoice == 1) {
                            screenState = 6;
                            repaintPending = true;
                            dialogChoice = -1;
                            break;
                        }
                        MenuRenderer.initGameData();
                        screenState = 7;
                        stepCounter = -1;
                        break;
                    }
                    case 18: {
                        // Screen 18 first builds an off-screen image with text 246, the player and
                        // the slotC partner, then shows it.
                        if (stepCounter == -1) {
                            if (GameView.screenImage == null) {
                                GameView.screenGraphics = (GameView.screenImage = Image.createImage(GameView.screenWidth, GameView.screenHeight)).getGraphics();
                            }
                            final Graphics bufferGraphics;
                            (bufferGraphics = GameView.screenGraphics).setClip(0, 0, 128, 160);
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 128, 160);
                            textRenderer.drawText(bufferGraphics, GloftMMN2.getString(246), 64, 32, 1, 0);
                            final Player player = units[0];
                            final SpriteNode playerSprite;
                            (playerSprite = actors[player.state[5]]).model.currentPalette = player.state[15];
                            playerSprite.transform = 0;
                            // 15104 and 20224 are x 59 and 79 and 30720 is y 120 in 1/256-pixel
                            // units; the partner is drawn with transform 1.
                            playerSprite.draw(bufferGraphics, 15104, 30720, 19);
                            final Player partner = units[GameView.findActorByType(Player.slotC)];
                            final SpriteNode partnerSprite;
                            (partnerSprite = actors[partner.state[5]]).model.currentPalette = partner.state[15];
                            partnerSprite.transform = 1;
                            partnerSprite.draw(bufferGraphics, 20224, 30720, 19);
                            MenuRenderer.drawSoftKeys();
                        }
                        if (needRedraw) {
                            fillScreen(0);
                            graphics.drawImage(GameView.screenImage, 0, 0, 0);
                        }
                        // At frame 2 the level and its data are released; after frame 40 or on
                        // fire the screen moves on.
                        if (stepCounter == 2) {
                            GameView.resetAnimations();
                            LevelScreen.releaseLevel();
                            MenuRenderer.initGameData();
                            GameView.frameData = null;
                            GameView.stageData = null;
                            GameView.spriteData = null;
                            showBadge = false;
                        } else if (stepCounter > 40 || fireKey) {
                            GameView.screenImage = null;
                            stepCounter = -2;
                            subState = -1;
                            // -2 becomes -1 through the increment below.
                            if (platformAvailable) {
                                screenState = 19;
                            } else {
                                screenState = 14;
                                stepCounter = -2;
                                GloftMMN2.playSound(0);
                            }
                        }
                        ++stepCounter;
                        break;
                    }
                    case 19: {
                        // Screen 19 shows text 205; fire opens the platform screen like the main
                        // menu row does.
                        graphics.fillRect(0, 0, 128, 160);
                        textRenderer.drawText(graphics, GloftMMN2.getString(205), 64, 80, 3, 0);
                        textRenderer.drawText(graphics, GloftMMN2.getString(209), 64, 130, 17, frameCount % 10L < 5L ? 0 : 1);
                        if (fireKey) {
                            difficulty = 1;
                            MenuRenderer.loadSettings(true, false);
                            stepCounter = -1;
                            subState = 69;
                            screenState = 20;
                            GloftMMN2.stopSound();
                        }
                        break;
                    }
                    case 20: {
                        graphics.setClip(0, 0, 128, 160);
                        // Screen 20 runs the Platform screen: 69 opens it, 71 forwards keys each
                        // frame, 70 reloads the title art and returns to the main menu. Every path
                        // leaves with break screens, so case 21 is never reached from here.
                        switch (subState) {
                            case 69: {
                                titleImage = null;
                                Platform.open(GloftMMN2.getString(175));
                                subState = 71;
                                break screens;
                            }
                            case 70: {
                                titleImage = null;
                                characterSheets[0] = null;
                                GloftMMN2.openResource("/0");
                                byte[] bytes;
                                titleImage = Image.createImage(bytes = GloftMMN2.readPackEntry(1), 0, bytes.length);
                                // The icon is reloaded only when it was dropped.
                                if (iconImage == null) {
                                    int platformVariant;
                                    if ((platformVariant = Platform.getVariant()) == 0) {
                                        bytes = GloftMMN2.readPackEntry(3);
                                    } else if (platformVariant == 1) {
                                        bytes = GloftMMN2.readPackEntry(4);
                                    } else if (platformVariant == 2) {
                                        bytes = GloftMMN2.readPackEntry(5);
                                    }
                                    iconImage = Image.createImage(bytes, 0, bytes.length);
                                }
                                GloftMMN2.closeResource();
                                screenState = 6;
                                GloftMMN2.playSound(0);
                                repaintPending = true;
                                stepCounter = -1;
                                break screens;
                            }
                            case 71: {
                                // Keys become Platform codes: up 21, down 32, left 23, right 24,
                                // soft key 14 or fire 25, soft key 13 26, and 0 when nothing was
                                // tapped.
                                int keyCode = 0;
                                if (keyStates[1] < 0) {
                                    keyCode = 21;
                                } else if (keyStates[2] < 0) {
                                    keyCode = 32;
                                } else if (keyStates[3] < 0) {
                                    keyCode = 23;
                                } else if (keyStates[4] < 0) {
                                    keyCode = 24;
                                } else if (keyStates[14] < 0) {
                                    keyCode = 25;
                                } else if (keyStates[5] < 0) {
                                    keyCode = 25;
                                } else if (keyStates[13] < 0) {
                                    keyCode = 26;
                                } else if (keyStates[1] < 0) {
                                    keyCode = 21;
                                } else if (keyStates[3] < 0) {
                                    keyCode = 23;
                                } else if (keyStates[5] < 0) {
                                    keyCode = 25;
                                } else if (keyStates[4] < 0) {
                                    keyCode = 24;
                                } else if (keyStates[2] < 0) {
                                    keyCode = 32;
                                }
                                // A true result from handleKey closes the platform screen next
                                // frame.
                                final boolean closed = Platform.handleKey(keyCode);
                                if (closed) {
                                    subState = 70;
                                }
                                Platform.paint(graphics);
                                break screens;
                            }
                            default: {
                                break screens;
                            }
                        }
                    }
                    case 21: {
                        // Screen 21 only returns to the main menu.
                        screenState = 6;
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Marks debug mode on screen.
            if (debugMode) {
                canvasGraphics.setColor(0xFF0000);
                canvasGraphics.drawString("Enable", 20, 20, 0);
            }
        } catch (Exception ex) {
        }
        // Runs after the screen handling even when it threw, so keys still age.
        updateKeys();
        // needRedraw lasts only one frame; repaintPending from this frame becomes the next frame's
        // needRedraw.
        needRedraw = false;
        if (repaintPending) {
            needRedraw = true;
            menuSelection = -1;
            repaintPending = false;
        }
        justShown = false;
        skipFrame = false;
        // The badge is allowed once cooldown 17 reads 0 in map play and withdrawn on any sub-state
        // other than 0.
        if (screenState == 8 && Player.cooldowns[17] == 0L) {
            showBadge = true;
        }
        if (subState != 0) {
            showBadge = false;
        }
        if (screenState == 8 && subState == 0 && Player.urgentNeed != -1 &&
                showBadge && !Player.drawn) {
            // The composite goes about 4.7 pixels right and 31 pixels above the player sprite
            // (1200 and 8000 in 1/256-pixel units); the animated node sits 2400 and 11700 units,
            // about 9 and 46 pixels, from it.
            graphics.setClip(0, 10, 160, 128);
            final SpriteNode badge;
            (badge = widgets[11]).model.drawComposite(graphics, 3, 0, actors[0].x + 1200 >> 8, -8000 + actors[0].y >> 8, 0, 0, 0);
            badge.x = actors[0].x + 2400;
            badge.y = -11700 + actors[0].y;
            badge.draw(graphics);
            badge.advance();
        }
    }

    /**
     * A key already counting as held is ignored. Otherwise every key is cleared, so only the
     * newest key is down, and the slot becomes 1; the next paint sees that 1.
     */
    protected final void keyPressed(final int keyCode) {
        // Unmapped codes land in slot 0.
        final byte slot = keyToAction(keyCode);
        if (keyStates[slot] > 0) {
            return;
        }
        clearKeys();
        if (keyStates[slot] < 0) {
            keyStates[slot] = 0;
        }
        if (keyStates[slot] < 126) {
            ++keyStates[slot];
        }
    }

    /**
     * Negating a held counter marks the release but keeps its count; updateKeys sets it to 0 after
     * one frame. A slot already 0 or negative is left alone.
     */
    protected final void keyReleased(final int keyCode) {
        final byte slot = keyToAction(keyCode);
        if (keyStates[slot] > 0) {
            keyStates[slot] = (byte) (-keyStates[slot]);
        }
    }

    /**
     * Maps key codes to action slots. Slot 1 is up, 2 down, 3 left, 4 right and 5 fire, matching
     * how map play reads them.
     */
    private static byte keyToAction(final int keyCode) {
        // Codes -6, -21 and 21 share slot 14; -7, -22 and 22 share slot 13.
        if (keyCode == -6 || keyCode == -21 || keyCode == 21) {
            return 14;
        }
        if (keyCode == -7 || keyCode == -22 || keyCode == 22) {
            return 13;
        }
        // Codes -1 to -5 and digits 2, 8, 4, 6 and 5 (ASCII 50, 56, 52, 54, 53) both reach slots 1
        // to 5; digits 1, 3, 7 and 9 give the diagonal slots 7, 8, 9 and 10, 0 gives 6, * gives 11
        // and # gives 12.
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -3) {
            return 3;
        }
        if (keyCode == -4) {
            return 4;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -5) {
            return 5;
        }
        if (keyCode == 35) {
            return 12;
        }
        if (keyCode == 42) {
            return 11;
        }
        if (keyCode == 48) {
            return 6;
        }
        if (keyCode == 49) {
            return 7;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 52) {
            return 3;
        }
        if (keyCode == 53) {
            return 5;
        }
        if (keyCode == 54) {
            return 4;
        }
        if (keyCode == 55) {
            return 9;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 57) {
            return 10;
        }
        // Slot 0 appears only in loops over all slots.
        return 0;
    }

    /**
     * Ages every key counter at the end of a frame: negative counters go to 0, positive ones count
     * up to 126 and, outside the exception below, are negated so each press is reported once.
     */
    private static void updateKeys() {
        for (int index = 0; index < 15; ++index) {
            // fireKey is true when slot 5 reads 1 or -1, the frame it went down, whether or not it
            // was already released.
            if (index == 5) {
                fireKey = false;
                if (keyStates[index] == 1 || keyStates[index] == -1) {
                    fireKey = true;
                }
            }
            if (keyStates[index] != 0) {
                if (keyStates[index] < 0) {
                    keyStates[index] = 0;
                } else if (keyStates[index] < 126) {
                    ++keyStates[index];
                    // Free movement keeps slots below 13 positive while held, for continuous
                    // walking; soft keys 13 and 14, and every key elsewhere, are negated. Example:
                    // a press gives 1, becomes -2 at the end of that frame, is seen as a tap on
                    // the next frame and then returns to 0.
                    if (screenState == 8 && subState == 0) {
                        if (index >= 13) {
                            keyStates[index] = (byte) (-keyStates[index]);
                        }
                    } else {
                        keyStates[index] = (byte) (-keyStates[index]);
                    }
                }
            }
        }
    }

    /**
     * Sets all 15 counters to 0; used on hide, on show, and before recording each new press.
     */
    private static void clearKeys() {
        for (int index = 0; index < 15; ++index) {
            keyStates[index] = 0;
        }
    }
}
