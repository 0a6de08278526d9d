import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainCanvas extends Canvas implements Runnable {

    public static Random random = new Random();
    public static int marginTop = 24;
    public static int screenWidth = 240;
    /**
     * 300 px less a 24 px band at the top and bottom gives 252.
     */
    public static int contentHeight = 300 - (marginTop << 1);
    private static int padding = 64;
    /**
     * Sprites may stand up to 64 px outside the view: x from -64 to 304, y from -64 to 340.
     */
    public static int leftOffset = 0 - padding;
    public static int topOffset = 0 - padding;
    public static int rightLimit = screenWidth + padding;
    public static int bottomLimit = contentHeight + padding + marginTop;
    public static int slotCount = 12;
    private static int rowHeight = 35;
    public static int itemSpacing = 30;
    public static int panelWidth = 120;
    private static int slotRestX = 120;
    private static int dialogDelay = 60;
    public static int lineGap = 11;
    private static int holdTime = 40;
    private static int scoreStep = 1;
    private static int minScore = 20;
    private static int tickDivisor = 12;
    private static int speedStep = 2;
    private static int longDelay = 1200;
    private static int shortDelay = 600;
    private static int fadeStep = 12;
    public static int frameCounter;

    public static byte[] labelData;
    public static byte[] textData;
    public static byte[] colorData;
    public static byte[] stringTable;
    public static byte[] imageData;
    public static byte[] tileData;
    public static byte[] spriteData;
    public static byte[] statNames;
    public static byte[] itemNames;
    public static byte[] messageTable;
    public static byte[] soundData;
    public static byte[] menuData;
    public static byte[] cacheBlockA;
    public static byte[] cacheBlockB;
    public static byte[] cacheBlockC;
    public static byte[] cacheBlockD;
    public static byte[] cacheBlockE;
    public static byte[] cacheBlockF;
    public static byte[] cacheBlockG;
    public static byte[] cacheBlockH;
    public static byte[] cacheBlockI;
    public static byte[] cacheBlockJ;

    public static SpriteSheet[] spriteDefs;
    public static Image[] images;
    public static boolean[] imageLoaded;
    public static byte[] stateBytes;
    public static int[] stateValues;
    public static int soundCount;
    public static byte[][] soundClips;

    public static int frameIndex;
    public static int frameLimit;
    public static boolean transitionDone;
    private static boolean introVisible;
    private static boolean introPending;
    public static boolean showLoadingBar;
    private static boolean introRedraw;
    static InputState activeSprite;
    public static int playerHp;
    public static int playerMp;
    public static int playerXp;
    public static int roundCount;
    public static int selectedTab;
    public static int selectedRow;
    public static int[] tierValues = new int[] { 5, 2, -1, 3, 2, 2 };
    public static int menuCursor = 1;
    public static int targetMark;
    public static int messageLine;
    public static int[] choiceBuffer = new int[5];
    public static SpriteSheet menuSheet;
    public static SpriteSheet cursorSheet;
    public static SpriteSheet dialogSheet;
    public static byte[] inputChars = new byte[10];
    public static byte[] inputCharsBackup = new byte[10];
    public static int scrollPos;
    public static int scrollMax;
    public static int pendingCount;
    public static int[] tempInts = new int[3];
    public static int[][] gridData;

    public static int currentPage = 1;
    public static boolean pageChanged = false;
    public static int lastChoice = -1;
    public static boolean choiceMade = false;

    static boolean[] flagArray = null;
    static int[] indexArray = null;

    public static boolean[] enabledFlags = new boolean[5];

    public static int lastIndex = -1;

    public static int[] scoreTable = new int[200];
    public static int fullRedraw;
    public static int redrawStep;
    public static int partialRedraw;
    public static int listOffset;

    public static String[] languageStrings = null;

    public static int selectedItem = -1;
    private static int[][] itemGrid = null;
    static boolean itemGridReady = false;
    static int itemGridCol = -1;
    static int itemGridRow = -1;

    public static boolean[] visibleFlags;
    public static boolean[] activeFlags;

    public static int offsetX;
    public static int offsetY;
    public static int prevOffsetX;
    public static int prevOffsetY;
    public static int viewX;
    public static int viewY;
    public static InputState pendingSprite = null;
    public static int cellWidth = 44;
    public static int cellHeight = 22;
    /**
     * True whenever marginTop is above 0, as it is with 24.
     */
    public static boolean useScroll = marginTop > 0 || screenWidth != 240 || contentHeight != 300;
    /**
     * The buffer is the view rounded up to whole cells plus one extra cell. 240 / 44 is 5 with 20
     * left over, so 7 cells make 308 px. For the height, 252 / 22 is 11 with 10 left over, so 13
     * cells make 286 px.
     */
    public static int gridWidth = (screenWidth / cellWidth + (screenWidth % cellWidth > 0 ? 2 : 1)) * cellWidth;
    public static int gridHeight = (contentHeight / cellHeight + (contentHeight % cellHeight > 0 ? 2 : 1)) * cellHeight;
    public static Image backgroundImage = null;
    private static boolean backgroundDirty;
    public static byte[] mapTiles;
    public static byte[] mapAttrs;
    private static int mapIndex;
    private static int tileSet;
    private static byte[][] maps;
    static int mapOffset;
    private static byte[] currentMap = null;
    static int mapWidth = -1;
    static int mapHeight = -1;
    static int isoOffsetX;
    static int isoOffsetY;
    /**
     * Isometric axis scales in 8.8 fixed point, where 128 is one half.
     */
    private static int[] isoScaleA = { 128, 128 };
    private static int[] isoScaleB = { -128, 128 };
    private static byte[] tileFlags;
    public static SpriteSheet mapRenderer = null;
    static byte[] tileImgA;
    static byte[] tileImgB;
    static byte[] tileImgC;
    static byte[] tileImgD;
    static byte[] tileOffsets;
    static byte[] tileFlagsB;
    private static int viewCacheX;
    private static int viewCacheY;
    /**
     * Starting far from any real view forces the first buffer redraw.
     */
    private static int lastViewX = -10000;
    private static int lastViewY = -10000;
    private static int[] isoCornerA;
    private static int[] isoCornerB;
    private static int[] isoCornerC;
    private static int[] isoCornerD;
    private static int[] spanLeft;
    private static int[] spanRight;
    private static int clipX;
    private static int clipY;
    private static int clipW;
    private static int clipH;
    static int spriteOffsetX;
    static int spriteOffsetY;
    private static int[] scrollTable;
    static int spriteCount;
    static short[] spriteIds;
    static byte[] spriteSlots;
    static int slotTotal;
    static short[] spriteAlt;
    static byte[] spriteFlagsA;
    static boolean[] slotUsed;
    static int[] slotCursor;
    static byte[] slotFlagsA;
    static byte[] slotFlagsB;
    static int[] slotA;
    static int[] slotB;
    static int[] slotC;
    static int[] slotD;
    static int[] slotE;
    static InputState[] slotSprites;
    static InputState[] slotSpritesAlt;
    static int activeCount;
    static int activeStart;
    static boolean forceReload;
    static boolean resetPending;
    static InputState targetSprite;
    static int targetOffsetX;
    static int targetOffsetY;
    static short[] eventHistory;
    public static InputState[] sprites;
    public static InputState spriteGroupA;
    public static InputState spriteGroupB;
    public static InputState spriteGroupC;
    public static InputState spriteGroupD;
    public static int[] spriteOrder;
    public static int[] spriteTypes;
    public static int[] drawOrder;
    public static int[] drawKeys;
    public static int[] spriteLayers;
    public static int[] spriteIds2;
    public static byte[] levelData;
    public static byte[] levelAttrs;
    public static int cameraX;
    public static int cameraY;
    public static int[][] levelGrid;
    public static int[][] levelMeta;
    public static String[] levelStrings;
    public static String currentText;
    public static boolean textReady;
    public static int[] levelIds;
    public static int levelIndex;
    public static int[] stageIds;
    public static int stageIndex2;
    public static int[] stageLayoutA;
    public static int[] stageLayoutB;
    public static int[][] stageGridA;
    public static int[][] stageGridB;
    public static int stageCount;
    public static String stageTitle;
    public static int subStageIndex;
    public static String subStageTitle;
    public static int actionCount;
    public static int[] actionTimers;
    public static int[] actionCosts;
    public static int[] actionRewards;
    public static int[] actionDurations;
    public static int[][] actionTable;
    public static int[] actionIcons;
    public static long startTime;
    public static int startCount;
    public static int lastAction;
    public static int lastSlot;
    public static int lastDelay;
    public static int resultDelay;
    public static int pendingSlot;
    public static int pendingSlot2;
    public static int queueSize;
    public static int queueLimit;
    public static int[] queueTimes;
    public static int[] queueStates;
    public static int[] queueX;
    public static long[] queueElapsed;
    public static int[] queueDirs;
    public static boolean queueReady;
    public static boolean queueDone;
    public static boolean queueRedraw;
    public static int scrollIndex;
    public static int scrollDir;
    public static int scrollTarget;
    public static int scrollStep;
    public static int scrollPending;
    public static int scrollActive;
    public static int scrollVelX;
    public static int scrollVelY;
    public static int scrollOriginX;
    public static int scrollOriginY;
    public static int scrollMode;
    public static int scrollDone;
    public static int scrollFlag;
    public static short[] keyCodes;
    public static int keyIndex;
    public static int moveX;
    public static int moveY;
    public static int moveStep;
    public static int moveCount;
    public static int moveLimit;
    public static int moveDelay;
    public static String statusText;
    public static int statusIndex;
    public static int[] statusValues;
    public static int bonusA;
    public static int bonusB;
    public static int bonusC;
    public static int bonusD;
    public static String bonusText;
    public static int rankA;
    public static int rankB;
    public static int rankC;
    public static long timerA;
    public static int timerIndex;
    public static long timerB;
    public static int timerCount;
    public static byte[][] animFrames;
    public static int animIndex;
    public static long timerC;
    public static int animCount;
    public static int animStart;
    public static int animEnd;
    public static int animSpeed;
    public static int animPhase;
    public static long timerD;
    public static int animFlags;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean flagD;
    public static boolean flagE;
    public static boolean flagF;
    public static int stepIndex;
    public static int[] rollValues;
    public static int rollIndex;
    public static int totalA;
    public static int totalB;
    public static int totalC;
    public static int lastRoll;
    public static int lastRoll2;
    public static int lastRoll3;
    public static int[] gridCounts;
    public static char[][] charMap;
    public static String labelA;
    public static String labelB;
    public static String labelC;
    public static String labelD;
    public static int hitX;
    public static int hitY;
    public static int hitTimer;
    public static int hitCount;
    public static final int[] spriteTable;
    public static final byte[] cellLevels;
    public static final byte[][] cellPairs;
    static int[] sampleA;
    static int[] sampleB;
    static int sampleIndex;
    static int sampleCount;
    private static byte[] packBuffer;
    static int[] hitBuffer;
    private static int focusIndex;
    private static int highlightColor;
    static boolean soundOn;
    static boolean vibrateOn;
    static boolean keyLock;
    static boolean fullScreen;
    static boolean paused;
    static boolean repaintFlag;
    static boolean exitFlag;
    static boolean resetFlag;
    static String versionText;
    public static short changeTicks;
    private static boolean stepSoundPending;
    public static boolean musicOn;
    static int xpBarA;
    static int xpBarB;
    static int xpBarC;
    public static boolean nightMode;
    static boolean enemyFlag;
    static int enemyCount;
    static boolean shopOpen;
    static boolean dialogOpen;
    static boolean pressedFlag;
    static long lastKeyTime;
    static boolean loadingFlag;
    static boolean redrawFlag;
    static int pendingItem;
    public static InputState player;
    public static short playerLevel;
    public static boolean cheatFlag;
    private static int sortStart;
    public static String titleText;
    public static int titleIndex;
    static boolean vibratePlaying;
    public static int saveIndex;
    public static boolean helpOpen;
    public static int lastMenu;
    public static byte[] saveData;
    public static int[] saveTimes;
    public static long[] saveStamps;
    public static Graphics graphics;
    public static int stateFlags;
    private static long prevTime;
    private static long startTimeMs;
    public static long deltaTime;
    public static int animTick;
    private static int[] priorityTable;
    public static int paintCount;
    public static boolean needsRedraw;
    public static boolean needsRedrawB;
    public static boolean needsRedrawC;
    public static int saveX;
    public static int saveY;
    public static int saveZ;
    public static boolean saveFlagB;
    public static int[] scoreBuffer;
    public static int[] scoreBuffer2;
    public static byte[] itemData;
    public static byte[] itemAttrs;
    public static byte[] itemTexts;
    public static byte[] itemIcons;
    public static byte[] itemPrices;
    public static SpriteSheet fontRenderer;
    public static SpriteSheet iconRenderer;
    public static SpriteSheet menuRenderer;
    public static SpriteSheet bannerRenderer;
    public static SpriteSheet portraitRenderer;
    public static int[][] paletteGrid;
    public static int[][] paletteRows;
    public static int[] cellValues;
    public static int levelKind;
    public static int pendingLevel;
    public static int goldA;
    public static int goldB;
    public static int scoreA;
    public static int scoreB;
    public static int scoreC;
    public static int scoreD;
    public static int scoreE;
    public static int scoreF;
    public static int scoreG;
    public static int scoreH;
    public static int scoreI;
    public static int scoreJ;
    public static int scoreK;
    public static int scoreL;
    public static boolean musicLoaded;
    public static int currentScreen;
    public static int nextScreen;
    public static int loadingScreen;
    public static boolean screenChangePending;
    public static boolean firstFrame;
    public static int screenTicks;
    public static long screenTime;
    public static boolean soundPlaying;
    public static boolean vibratePlayingFlag;
    public static int menuTicks;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static int keysPressed;
    public static int keysHeld;
    private static int keysReleased;
    public static int paletteDark;
    public static int paletteMid;
    public static int paletteLight;
    public static int paletteGold;
    public static int paletteRed;
    public static int paletteGreen;
    public static int paletteCream;
    public static int paletteBlue;
    public static int paletteBrown;
    public static int paletteOrange;
    public static int paletteTeal;
    public static int paletteOlive;
    public static int paletteViolet;
    public static int paletteSand;
    public static int paletteNavy;
    public static int paletteWhite;
    public static int paletteSilver;
    public static int paletteGray;
    public static int paletteIvory;
    public static int paletteRose;
    public static int paletteFrame;
    public static int paletteHighlight;
    public static int paletteShadow;
    public static boolean soundEnabled;
    public static int menuIndexA;
    public static int savedScreen;
    public static int savedSubScreen;
    public static int savedX;
    public static int savedY;
    public static int pendingScreen;
    public static boolean debugFlag;
    private static long clockStart;
    private static int scrollOffset;
    private static Player soundPlayer;
    private static int playingIndex;
    private static byte[] resourceBlock;
    private static InputStream resourceStream;
    private static int resourceIndex;
    private static int resourcePos;
    private static int skipFrames;

    static {
        isoCornerA = new int[] { 0, 0 };
        isoCornerB = new int[] { 0, 0 };
        isoCornerC = new int[] { 0, 0 };
        isoCornerD = new int[] { 0, 0 };
        spanLeft = new int[64];
        spanRight = new int[64];
        // An x and a y adjustment per levelKind, read at levelKind << 1 and (levelKind << 1) + 1.
        scrollTable = new int[] { -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81, -4, 81 };
        // 0 marks a free entry; stored keys are never 0.
        eventHistory = new short[128];
        sprites = null;
        spriteGroupA = null;
        spriteGroupB = null;
        spriteGroupC = null;
        spriteGroupD = null;
        spriteOrder = null;
        spriteTypes = null;
        drawOrder = null;
        drawKeys = null;
        spriteLayers = null;
        spriteIds2 = null;
        levelData = null;
        levelAttrs = null;
        levelGrid = null;
        levelMeta = null;
        levelStrings = null;
        currentText = null;
        textReady = false;
        levelIds = null;
        levelIndex = -1;
        stageIds = null;
        stageIndex2 = -1;
        stageLayoutA = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 5, 2, 1, 2, 1, 3, 2, 3, 2, 1, 2, 0, 3, 1, 5, 0, 5, 1, 5, 3 };
        stageLayoutB = new int[] { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 1, 3, 3, 2, 1, 4, 2, 3, 2, 1, 2, 4, 4, 1, 1, 2, 3, 0, 4, 3 };
        stageGridA = new int[][] { { 0, 46, 2, 3 }, { 4, 5, 6, 47 }, { 8, 46, 45, 41 }, { 11, 12, 13, 43 }, { 15, 16, 17, 18 } };
        stageGridB = new int[][] { { 42, 42, 42, 42 }, { 42, 42, 42 }, { 42, 42, 42, 42, 42 }, { 47 }, { 19, 20, 21, 22 }, { -1 }, { -1 },
                { -1 }, { -1 }, { -1 }, { -1 }, { 27 }, { -1 }, { -1 }, { -1 }, { -1 } };
        stageTitle = "";
        subStageTitle = "";
        actionTimers = new int[] { -1, -1, -1, -1, -1 };
        actionCosts = new int[] { 0, 1, 2, 3, 3, 2, 1, 0 };
        actionRewards = new int[] { -1, -1, -1, -1 };
        actionDurations = new int[] { 50, 100, 250, 1000, 50, 100, 250, 1000, 50, 50, 50, 50, 50, 50, 50, 100, 250, 1000, 100, 400,
                400, 30, 50, 500, 50, 200, 1000, 50, 100, 200, 50, 100, 200 };
        actionTable = new int[][] { { 250, 257, 264, 269 }, { 251, 253, 252, 254 }, { 265, 255, 259, 262 }, { 266, 267, 268, 258 },
                { 271, 270, 273, 272 } };
        actionIcons = new int[] { 275, 279, 282, 281, 285, 358, 357, 359, 277, 283, 256, 116 };
        startTime = 500L;
        lastAction = -1;
        lastSlot = -1;
        lastDelay = -1;
        resultDelay = 30;
        pendingSlot = -1;
        pendingSlot2 = -1;
        queueTimes = new int[slotCount];
        queueStates = new int[slotCount];
        queueX = new int[slotCount];
        queueElapsed = new long[slotCount];
        queueDirs = new int[slotCount];
        queueReady = false;
        queueDone = false;
        queueRedraw = false;
        scrollDir = -1;
        scrollTarget = -1;
        scrollStep = 1;
        keyCodes = new short[] { 37, 31, 31, 33, 43, 36, 49, 51, 52 };
        keyIndex = -1;
        statusText = "";
        statusValues = new int[] { 0, 0, 0, 0 };
        bonusC = -1;
        bonusD = -1;
        bonusText = "";
        rankB = -1;
        animFrames = null;
        animStart = -1;
        animEnd = -1;
        flagA = false;
        flagB = false;
        flagC = false;
        flagD = false;
        flagE = false;
        flagF = true;
        rollValues = new int[5];
        lastRoll = -1;
        lastRoll2 = -1;
        lastRoll3 = -1;
        gridCounts = new int[11];
        charMap = new char[][] { { 'A', 'B', 'C' }, { 'D', 'E', 'F' }, { 'G', 'H', 'I' }, { 'J', 'K', 'L' }, { 'M', 'N', 'O' },
                { 'P', 'Q', 'R', 'S' }, { 'T', 'U', 'V' }, { 'W', 'X', 'Y', 'Z' }, { ' ' } };
        labelD = "?-------";
        hitTimer = 1;
        spriteTable = new int[] { 50, 1, 192, 224, 62, 1, 136, 190, 59, 1, 30, 157, 41, 1, 157, 110, 31, 1, 43, 67 };
        cellLevels = new byte[] { 0, 1, 2, 3, 3, 3, 4, 4, 4 };
        cellPairs = new byte[][] { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 1, 0 }, { 2, 0 } };
        sampleIndex = -1;
        // Packed save data is built here before it is stored.
        packBuffer = new byte[1000];
        hitBuffer = new int[10];
        focusIndex = -1;
        highlightColor = -1;
        soundOn = false;
        vibrateOn = true;
        keyLock = false;
        fullScreen = true;
        paused = false;
        repaintFlag = false;
        exitFlag = false;
        resetFlag = false;
        versionText = "";
        stepSoundPending = false;
        musicOn = true;
        enemyFlag = true;
        shopOpen = true;
        dialogOpen = false;
        pressedFlag = true;
        lastKeyTime = -1L;
        loadingFlag = false;
        player = null;
        vibratePlaying = false;
        lastMenu = -1;
        saveData = new byte[2213];
        saveTimes = new int[77];
        saveStamps = new long[77];
        // Priority per sound index; playSound never lets a lower value interrupt a higher one.
        priorityTable = new int[] { 3, 3, 1, 2, 2, 2, 2, 1, 3, 3, 3, 3, 2, 2, 4 };
        scoreBuffer = new int[10];
        scoreBuffer2 = new int[32];
        pendingLevel = -1;
        goldB = 1;
        musicLoaded = false;
        soundPlaying = false;
        vibratePlayingFlag = false;
        menuOpen = false;
        menuClosing = false;
        paletteDark = 10408182;
        paletteMid = 16512;
        paletteLight = 4718584;
        paletteGold = 16301056;
        paletteRed = 16301056;
        paletteGreen = 1390454;
        paletteCream = 14084602;
        paletteBlue = 5242944;
        paletteOrange = 16301056;
        paletteTeal = 7864467;
        paletteOlive = 3327730;
        paletteViolet = 3637217;
        paletteSand = 3171017;
        paletteNavy = 2248381;
        paletteWhite = 16777215;
        paletteSilver = 16175395;
        paletteGray = 15771417;
        paletteIvory = 15893554;
        paletteRose = 15395050;
        paletteFrame = 15227912;
        paletteHighlight = 16301056;
        paletteShadow = 16310344;
        soundEnabled = false;
        savedScreen = -1;
        savedSubScreen = -1;
        savedX = -1;
        savedY = -1;
        pendingScreen = -1;
        debugFlag = false;
        playingIndex = -1;
    }

    /**
     * Reads up to 10 UTF-16 characters from saveData offsets 10 to 29, low byte first, and stops
     * at the first all-zero pair. The bytes 0x41 0x00 give the character with code 0x0041.
     */
    public static String readTitle() {
        String s = "";
        boolean finished = false;
        for (int i = 0; i < 10 && !finished; i++) {
            if (saveData[10 + (i << 1)] != 0 || saveData[10 + (i << 1) + 1] != 0) {
                int ch = (saveData[10 + (i << 1) + 1] & 0xff) << 8 | saveData[10 + (i << 1)] & 0xff;
                s = new StringBuffer().append(s).append((char) ch).toString();
            } else {
                finished = true;
            }
        }
        return s;
    }

    /**
     * Resets the transition and sets how many frames the loading phase of loadingScreen lasts.
     * Screens not listed keep the previous frameLimit and bar setting.
     */
    public static void enterScreen() {
        transitionDone = false;
        frameIndex = -1;
        switch (loadingScreen) {
            case 3:
                backgroundImage = null;
                showLoadingBar = false;
                frameLimit = 3;
                break;
            case 4:
                frameLimit = 118;
                if (pendingLevel != -1) {
                    levelKind = pendingLevel;
                    pendingLevel = -1;
                }
                showLoadingBar = true;
                if (scrollFlag == 1) {
                    showLoadingBar = true;
                }
                break;
            case 6:
                showLoadingBar = false;
                frameLimit = 2;
                break;
            case 8:
                backgroundImage = null;
                showLoadingBar = false;
                frameLimit = 3;
                scrollDone = 1;
                break;
            case 101:
                showLoadingBar = false;
                frameLimit = 0;
                break;
            default:
                break;
        }
        introVisible = true;
        introPending = true;
        introRedraw = true;
        // Advances the shared generator once; the value is discarded.
        random.nextInt();
        // Any sound still playing is stopped on every screen entry.
        stopSound();
    }

    /**
     * frameIndex starts at -1, so a frameLimit of 3 completes on the fourth call and a frameLimit
     * of 0 on the first.
     */
    public static void updateFrame() {
        GameLoop.dispatchState(loadingScreen, 8);
        if (!transitionDone) {
            if (++frameIndex >= frameLimit) {
                transitionDone = true;
                System.gc();
            }
        }
    }

    /**
     * Each record is a run of signed 16-bit little-endian words. The fifth word (at byte 8) plus 5
     * gives the record length in words, so a fifth word of 3 means 8 words, or 16 bytes.
     */
    public static void loadSprites(byte[] src) {
        int pos = 0;
        int count = 0;
        InputState.initialize();
        while (pos < src.length) {
            int len = ((src[pos + 8 + 1] & 0xff) << 8 | src[pos + 8] & 0xff) + 5;
            int[] vals = new int[len];
            for (int j = 0; j < len; j++) {
                vals[j] = src[pos + 1] << 8 | src[pos] & 0xff;
                pos += 2;
            }
            InputState s = new InputState(vals, count);
            // Kind-5 records whose attrs 0 and 10 are both zero get no entry but still take an
            // index, so sprites may hold nulls.
            if (s.kind != 5 || s.attrs[0] != 0 || s.attrs[10] != 0) {
                sprites[count] = s;
            }
            count++;
        }
        // stateValues[3] counts every record, skipped ones included. drawOrder and drawKeys are
        // sized by stateValues[2], which must already be set.
        stateValues[3] = count;
        drawOrder = new int[stateValues[2]];
        drawKeys = new int[stateValues[2]];
        sortStart = 0;
        for (int j = 0; j < drawOrder.length; j++) {
            drawOrder[j] = j;
            drawKeys[j] = sprites[spriteOrder[j]].state;
        }
        // partition the draw order so entries with a state below 3 come first
        int last = stateValues[2] - 1;
        int lo = 0;
        int hi = last;
        while (true) {
            while (lo < last && drawKeys[drawOrder[lo]] < 3) {
                lo++;
            }
            int mid = lo;
            while (hi > 0 && drawKeys[drawOrder[hi]] >= 3) {
                hi--;
            }
            if (lo <= hi) {
                int tmp = drawOrder[lo];
                drawOrder[lo] = drawOrder[hi];
                drawOrder[hi] = tmp;
                lo++;
                hi--;
            }
            if (lo > hi) {
                // sortStart lands one before the first entry with state 3 or more, and never below
                // 0; sortSprites sorts only from there.
                if (mid > 0) {
                    mid--;
                }
                sortStart = mid;
                return;
            }
        }
    }

    /**
     * Loads sprite resource resourceId and resets every part whose bit is set in partMask. Type 28
     * never has parts reset and never calls finish. Type 32 runs with InputState.inputEnabled
     * cleared, so the same holds for it, and it always leaves inputEnabled true afterwards.
     */
    public static SpriteSheet buildFrame(int resourceId, int partMask, boolean closeAfter) {
        SpriteSheet sheet = new SpriteSheet(readResource(resourceId, closeAfter), 0);
        if (resourceId == 32) {
            InputState.inputEnabled = false;
            sheet.setOrientation(3);
        }
        for (int j = 0; j < sheet.partCount; j++) {
            if ((partMask >> j & 1) != 0 && resourceId != 28 && InputState.inputEnabled) {
                sheet.setPart(j, 0, -1, -1);
            }
        }
        if (resourceId != 28 && InputState.inputEnabled) {
            sheet.finish();
        }
        if (resourceId == 32) {
            InputState.inputEnabled = true;
        }
        return sheet;
    }

    /**
     * Reads six colours of three bytes each (red, green, blue) and makes them opaque: 0x12 0x34
     * 0x56 becomes 0xFF123456. Needs at least 18 bytes.
     */
    public static int[] readPalette6(byte[] a) {
        int[] colors = new int[6];
        int i = 0;
        for (int k = 0; k < 6; k++) {
            colors[k] = (0xff << 24) + ((a[i++] & 0xff) << 16) + ((a[i++] & 0xff) << 8) + (a[i++] & 0xff);
        }
        return colors;
    }

    /**
     * Same format as readPalette6, for three colours from 9 bytes.
     */
    public static int[] readPalette3(byte[] a) {
        int[] colors = new int[3];
        int i = 0;
        for (int k = 0; k < 3; k++) {
            colors[k] = (0xff << 24) + ((a[i++] & 0xff) << 16) + ((a[i++] & 0xff) << 8) + (a[i++] & 0xff);
        }
        return colors;
    }

    /**
     * lowMask, midMask and highMask are bit masks for palette entries 0-31, 32-63 and 64-95. Entry
     * k takes paletteGrid[k / 16] and paletteRows[k % 16], so entry 37 uses paletteGrid[2] and
     * paletteRows[5]. With abType2 33 or 35 the sheet comes back unchanged. The resource stream is
     * left open.
     */
    public static SpriteSheet buildComposite(int resourceId, int lowMask, int midMask, int highMask, int abType2, boolean e) {
        SpriteSheet sheet = new SpriteSheet(readResource(resourceId, false), 0);
        if (abType2 == 33 || abType2 == 35) {
            return sheet;
        }
        for (int k = 0; k < 32; k++) {
            if ((lowMask >> k & 1) != 0) {
                sheet.setPaletteEntry(k, paletteGrid[k / 16], paletteRows[k % 16]);
            }
            if ((midMask >> k & 1) != 0) {
                sheet.setPaletteEntry(k + 32, paletteGrid[(k + 32) / 16], paletteRows[(k + 32) % 16]);
            }
            if ((highMask >> k & 1) != 0) {
                sheet.setPaletteEntry(k + 64, paletteGrid[(k + 64) / 16], paletteRows[(k + 64) % 16]);
            }
        }
        return sheet;
    }

    public static void drawIntro(Graphics g) {
        // Nothing is drawn while the canvas is hidden (bit 2 of stateFlags).
        if ((stateFlags & 2) != 0) {
            return;
        }
        if (!introVisible) {
            return;
        }
        setClipRect(g, 0, 0, 240, 300);
        // introRedraw requests one full clear; later frames clear only the bottom 40 px.
        if (introPending && introRedraw) {
            g.setColor(0x0);
            g.fillRect(0, 0, 240, 300);
        } else if (introPending) {
            g.setColor(0x0);
            g.fillRect(0, 260, 240, 40);
        }
        g.setColor(0xffffff);
        fontRenderer.setStyle(0);
        if (showLoadingBar && introRedraw) {
            fontRenderer.drawText(g, readText(textData, 25), 120, 40, 1);
            fontRenderer.drawText(g, titleText, 120, 122, 224, 3);
            introRedraw = false;
        }
        if (transitionDone && showLoadingBar) {
            // The prompt blinks: it is drawn for 5 of every 10 ticks and erased for the other 5.
            if (animTick % 10 > 4) {
                fontRenderer.drawText(g, readText(textData, 75), 120, 280, 1);
            } else {
                g.setColor(0x0);
                g.fillRect(0, 260, 240, 40);
            }
        } else if (introVisible) {
            // The bar clip grows with loading progress. frameLimit 118 and frameIndex 59 give a
            // width of 139 px.
            setClipRect(g, 0, 0, 20 + (240 * frameIndex / frameLimit - 1), 300);
            g.setColor(8421568);
            g.fillRect(0, 280, 240, 5);
            setClipRect(g, 0, 0, 240, 300);
            fontRenderer.drawText(g, readRawText(textData, 74), 120, 268, 1);
        }
    }

    // run-length encoding: a byte with both top bits set carries a repeat count in its low 6 bits
    private static int packRle(byte[] a, int len, byte[] out) {
        // The packed length is kept in num below; the callers here ignore the return value and
        // store all of packBuffer. Unpacking stops by output count, so bytes after the packed data
        // are not read.
        int i = 0;
        int o = 0;
        // The byte count is rounded up to an even number: 2 * ((len * 8 + 15) / 16). A len of 2214
        // gives 2214, and a len of 5 gives 6.
        int num = 2 * (((len << 3) + 15) / 16);
        while (num > 0) {
            byte count = 1;
            byte b = a[i++];
            num--;
            // Runs stop at 63, the largest count the low 6 bits of a header can hold. A run of 70
            // equal bytes becomes a 63-run followed by a 7-run.
            while (count < 63 && num != 0 && a[i] == b) {
                count++;
                i++;
                num--;
            }
            if (count == 1) {
                // A lone byte with both top bits set would be read back as a run header. It is
                // therefore written as a run of one: 0xC1 followed by the byte.
                if ((b & 0xc0) == 192) {
                    out[o++] = -63;
                    out[o++] = b;
                } else {
                    out[o++] = b;
                }
            } else {
                // For example, five zero bytes are written as 0xC5 0x00.
                out[o++] = (byte) (0xc0 | count);
                out[o++] = b;
            }
        }
        return o;
    }

    private static int unpackRle(byte[] a, int len, byte[] out) {
        int i = 0;
        int o = 0;
        // len counts bytes to produce, not bytes to read. A run header subtracts its whole count
        // at once.
        while (len > 0) {
            byte b = a[i++];
            if ((b & 0xc0) == 192) {
                b &= 63;
                byte value = a[i];
                for (int j = 0; j < b; j++) {
                    out[o++] = value;
                }
                i++;
                len -= b;
            } else {
                out[o++] = b;
                len--;
            }
        }
        return o;
    }

    /**
     * Sets the byte at offset 2164 to 1 before saving, so every record written from here carries
     * it.
     */
    public static void saveProgress() {
        saveData[2164] = 1;
        syncRecord(true);
    }

    /**
     * Writes saveData to, or reads it from, the first record of a single record store, creating
     * the store if needed. Returns false on any record store error, or when reading from a store
     * that has no records.
     */
    public static boolean syncRecord(boolean save) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("NYNights2", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save) {
                // The packed copy is one byte longer than saveData, and its final byte stays zero.
                byte[] packed = new byte[2214];
                // Four-byte fields are stored big-endian (high byte first) at fixed offsets in
                // saveData.
                saveData[81] = (byte) (scoreA >> 24);
                saveData[82] = (byte) (scoreA >>> 16);
                saveData[83] = (byte) (scoreA >>> 8);
                saveData[84] = (byte) scoreA;
                saveData[46] = (byte) (scoreC >> 24);
                saveData[47] = (byte) (scoreC >>> 16);
                saveData[48] = (byte) (scoreC >>> 8);
                saveData[49] = (byte) scoreC;
                saveData[50] = (byte) (goldA >> 24);
                saveData[51] = (byte) (goldA >>> 16);
                saveData[52] = (byte) (goldA >>> 8);
                saveData[53] = (byte) goldA;
                saveData[54] = (byte) (goldB >> 24);
                saveData[55] = (byte) (goldB >>> 16);
                saveData[56] = (byte) (goldB >>> 8);
                saveData[57] = (byte) goldB;
                saveData[58] = (byte) (scoreD >> 24);
                saveData[59] = (byte) (scoreD >>> 16);
                saveData[60] = (byte) (scoreD >>> 8);
                saveData[61] = (byte) scoreD;
                saveData[62] = (byte) (scoreE >> 24);
                saveData[63] = (byte) (scoreE >>> 16);
                saveData[64] = (byte) (scoreE >>> 8);
                saveData[65] = (byte) scoreE;
                saveData[117] = (byte) (scoreF >> 24);
                saveData[118] = (byte) (scoreF >>> 16);
                saveData[119] = (byte) (scoreF >>> 8);
                saveData[120] = (byte) scoreF;
                saveData[121] = (byte) (scoreG >> 24);
                saveData[122] = (byte) (scoreG >>> 16);
                saveData[123] = (byte) (scoreG >>> 8);
                saveData[124] = (byte) scoreG;
                // These fields keep only the low 16 bits of their value.
                saveData[99] = (byte) (scoreH >>> 8);
                saveData[100] = (byte) scoreH;
                saveData[2162] = (byte) (scoreI >>> 8);
                saveData[2163] = (byte) scoreI;
                saveData[111] = (byte) (scoreJ >>> 8);
                saveData[112] = (byte) scoreJ;
                saveData[2150] = (byte) levelKind;
                for (int i = 0; i < 2213; i++) {
                    packed[i] = saveData[i];
                }
                packRle(packed, packed.length, packBuffer);
                // Only the first record is ever used. The first save adds it, and later saves
                // overwrite it.
                if (records.hasNextElement()) {
                    store.setRecord(records.nextRecordId(), packBuffer, 0, packBuffer.length);
                } else {
                    store.addRecord(packBuffer, 0, packBuffer.length);
                }
            } else {
                try {
                    // With no records, nextRecordId throws InvalidRecordIDException, which is
                    // handled below as "nothing saved".
                    packBuffer = store.getRecord(records.nextRecordId());
                    byte[] packed = new byte[2214];
                    unpackRle(packBuffer, packed.length, packed);
                    if (packed.length < 2213) {
                        return false;
                    }
                    for (int i = 0; i < 2213; i++) {
                        saveData[i] = packed[i];
                    }
                    // scoreB starts as a copy of the loaded scoreA.
                    scoreB = scoreA = (saveData[81] & 0xff) << 24 | (saveData[82] & 0xff) << 16 | (saveData[83] & 0xff) << 8 | saveData[84] & 0xff;
                    scoreC = (saveData[46] & 0xff) << 24 | (saveData[47] & 0xff) << 16 | (saveData[48] & 0xff) << 8 | saveData[49] & 0xff;
                    goldB = (saveData[54] & 0xff) << 24 | (saveData[55] & 0xff) << 16 | (saveData[56] & 0xff) << 8 | saveData[57] & 0xff;
                    // goldB is never loaded below 1; a stored 0 or a negative value becomes 1.
                    if (goldB < 1) {
                        goldB = 1;
                    }
                    goldA = (saveData[50] & 0xff) << 24 | (saveData[51] & 0xff) << 16 | (saveData[52] & 0xff) << 8 | saveData[53] & 0xff;
                    scoreD = (saveData[58] & 0xff) << 24 | (saveData[59] & 0xff) << 16 | (saveData[60] & 0xff) << 8 | saveData[61] & 0xff;
                    scoreE = (saveData[62] & 0xff) << 24 | (saveData[63] & 0xff) << 16 | (saveData[64] & 0xff) << 8 | saveData[65] & 0xff;
                    scoreF = (saveData[117] & 0xff) << 24 | (saveData[118] & 0xff) << 16 | (saveData[119] & 0xff) << 8 | saveData[120] & 0xff;
                    scoreG = (saveData[121] & 0xff) << 24 | (saveData[122] & 0xff) << 16 | (saveData[123] & 0xff) << 8 | saveData[124] & 0xff;
                    // Two-byte fields are read back unsigned, so a stored -1 comes back as 65535.
                    scoreH = (saveData[99] & 0xff) << 8 | saveData[100] & 0xff;
                    scoreI = (saveData[2162] & 0xff) << 8 | saveData[2163] & 0xff;
                    // levelKind is read as a signed byte, so stored values above 127 come back
                    // negative.
                    levelKind = saveData[2150];
                    scoreJ = (saveData[111] & 0xff) << 8 | saveData[112] & 0xff;
                } catch (InvalidRecordIDException e) {
                    // An empty store is not treated as an error. The enumeration is rewound, and
                    // false tells the caller that no save exists.
                    records.reset();
                    return false;
                }
            }
        } catch (RecordStoreException re) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception se) {
        }
        System.gc();
        return true;
    }

    /**
     * Rewrites only the listed byte offsets of the stored record, using values from old, and keeps
     * every other stored byte. In a store without records, nextRecordId throws
     * InvalidRecordIDException, which is a RecordStoreException, so the method returns false.
     */
    public static boolean patchRecord(int[] fields, byte[] old) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("NYNights2", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            int recordIndex = records.nextRecordId();
            packBuffer = store.getRecord(recordIndex);
            byte[] current = new byte[2214];
            unpackRle(packBuffer, current.length, current);
            if (current.length < 2213) {
                return false;
            }
            for (int i = 0; i < fields.length; i++) {
                current[fields[i]] = old[fields[i]];
            }
            packRle(current, current.length, packBuffer);
            store.setRecord(recordIndex, packBuffer, 0, packBuffer.length);
        } catch (RecordStoreException e) {
            return false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception se) {
        }
        return true;
    }

    /**
     * Zeroes saveData from offset 32 upward, except offsets 78, 80, 114 and 1511, and saves the
     * result at once. Bytes 0 to 31 are never touched.
     */
    public static void clearSaveData() {
        for (int i = 32; i < 2213; i++) {
            if (i != 114 && i != 78 && i != 80 && i != 1511) {
                saveData[i] = 0;
            }
        }
        syncRecord(true);
    }

    public static void setHighlight(int idx) {
        focusIndex = idx;
    }

    public static void clearHighlight() {
        focusIndex = -1;
    }

    public static void setHighlightColor(int color) {
        highlightColor = color;
    }

    public static void clearHighlightColor() {
        highlightColor = -1;
    }

    public static int drawButton(Graphics g, int x, int y, int w, int h, int roundness) {
        return drawLabeledButton(g, x, y, w, h, null, null, -1, -1, roundness);
    }

    // draws a framed box and returns its inner area packed as x, y, width, height bytes
    public static int drawLabeledButton(Graphics g, int x, int y, int w, int h, SpriteSheet s, String label, int focusColor, int headerHeight, int roundness) {
        if (headerHeight < 0) {
            headerHeight = 0;
        }

        g.setColor(0);
        // Layers are drawn from the outside in: outline, light ring, dark ring, then the body,
        // each inset by one pixel. The outer three use roundness + 1 as their arc height.
        g.fillRoundRect(x, y, w, h, roundness, roundness + 1);

        g.setColor(16310384);
        g.fillRoundRect(x + 1, y + 1, w - 2, h - 2, roundness, roundness + 1);

        g.setColor(0);
        g.fillRoundRect(x + 2, y + 2, w - 4, h - 4, roundness, roundness + 1);

        g.setColor(6291600);
        g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, roundness, roundness);

        // A negative highlightColor selects the default body colour.
        if (highlightColor < 0) {
            g.setColor(15395050);
        } else {
            g.setColor(highlightColor);
        }
        g.fillRoundRect(x + 3, y + headerHeight + 3, w - 6, h - headerHeight - 6, roundness, roundness);

        if (headerHeight > 0) {
            g.fillRect(x + 3, y + headerHeight + 3, w - 6, roundness / 2 + 1);
            if (s != null) {
                int oldStyle = s.getStyle();
                s.setStyle(focusColor);
                s.drawText(g, label, x + w / 2, y + headerHeight / 2, 3);
                s.setStyle(oldStyle);
            }
            g.setColor(16310344);
            g.drawLine(x + 3, y + headerHeight + 2, x + w - 4, y + headerHeight + 2);
            g.setColor(15227912);
            g.drawLine(x + 3, y + headerHeight + 1, x + w - 4, y + headerHeight + 1);
        }

        int px = x + 3;
        int py = y + headerHeight + 3;
        int pw = w - 6;
        // The inner height leaves room for the bottom border and half the corner arc.
        int ph = h - (headerHeight + 6 + roundness / 2 + 1);

        if (headerHeight == 0) {
            py = y + roundness / 2 + 2;
        }

        // Each field is cut to 8 bits, so values of 256 or more wrap. x 3, y 58, w 233, h 218,
        // roundness 13 and no header give (6, 66, 227, 205), which packs to 0x0642E3CD.
        return (px & 0xff) << 24 | (py & 0xff) << 16 | (pw & 0xff) << 8 | ph & 0xff;
    }

    public static void drawTitle(String s, int y) {
        fontRenderer.setStyle(0);
        fontRenderer.drawText(graphics, s, 120, y, 1);
    }

    public static void drawLetterbox(Graphics g) {
        setClipRect(g, 0, 0, 240, 300);
        g.setColor(0);
        g.fillRect(0, 0, 240, 24);
        g.fillRect(0, 276, 240, 24);
    }

    public static void resetMenuIndices() {
        moveX = 10;
        moveY = 10;
        moveX = 4;
        moveY = 4;
        helpOpen = false;
        moveX = 5;
        moveY = 5;
        soundOn = false;
    }

    /**
     * Draws one animated bar panel per slot and drives each slot's state: 0 slides in, 1 rests, 2
     * counts toward the saved value, 3 holds, 4 is finished, and 5 slides out. Slots below -1 are
     * skipped. The shown value lives in stateValues[i + 18] and the target in saveData[i + 34].
     */
    public static void drawStatBars(Graphics g, boolean isSale) {
        int amount = 0;
        int arrowDir = -1;
        int y = 75;
        int restX = slotRestX;
        long tickInterval = tickDivisor;
        long stepInterval = holdTime;
        long holdInterval = longDelay;

        GameEffects.resetEffects();

        // A pending redraw skips the animation: slots still in states 0 to 2 jump to state 3 at
        // the resting position, showing the target value.
        if (queueRedraw) {
            queueRedraw = false;
            for (int i = 0; i < slotCount; i++) {
                if (queueStates[i] >= 0 && queueStates[i] < 3) {
                    queueStates[i] = 3;
                    queueX[i] = restX;
                    queueElapsed[i] = 0L;
                    stateValues[i + 18] = saveData[i + 34];
                }
            }
        }

        if (stateValues[0] != 31 || needsRedrawC) {
            for (int i = 0; i < slotCount; i++) {
                if (queueStates[i] > -2) {
                    switch (queueStates[i]) {
                        case 0:
                            scrollDir = 3;
                            // Movement is paced by elapsed time, not frames. 80 ms with
                            // tickDivisor 12 moves 2 * (80 / 12) = 12 px.
                            if ((frameCounter = (int) (frameCounter + deltaTime)) > tickInterval) {
                                queueX[i] = (int) (queueX[i] - speedStep * (frameCounter / tickInterval));
                                frameCounter = 0;
                            }
                            // Slide-in ends at x 120 (slotRestX), where the slot rests.
                            if (queueX[i] < restX) {
                                queueX[i] = restX;
                                queueStates[i] = 1;
                                frameCounter = 0;
                            }
                            break;
                        case 2:
                            // The first counting tick of a slot turns music off and sets
                            // stepSoundPending, which plays the step sound once below. changeTicks
                            // counts the ticks spent counting.
                            if (queueTimes[i] == 1) {
                                if (musicOn) {
                                    stepSoundPending = true;
                                    musicOn = false;
                                }
                                changeTicks++;
                            }
                            queueElapsed[i] += deltaTime;
                            // Every holdTime (40 ms), the change grows by scoreStep for each whole
                            // holdTime elapsed and the slot drops to state 3. It goes back to 2
                            // below while the target is still not reached.
                            if (queueElapsed[i] > stepInterval) {
                                amount = (int) (amount + queueElapsed[i] / stepInterval * scoreStep);
                                queueElapsed[i] = 0L;
                                queueStates[i] = 3;
                            }
                            break;
                        case 3:
                            scrollDir = -1;
                            queueElapsed[i] += deltaTime;
                            // The result stays up for longDelay (1200 ms) before the next item
                            // starts and music comes back.
                            if (queueElapsed[i] > holdInterval) {
                                queueStates[i] = 4;
                                ScreenUi.advanceToNextItem();
                                changeTicks = 0;
                                musicOn = true;
                            }
                            break;
                        case 4:
                            changeTicks = 0;
                            break;
                        case 5:
                            changeTicks = 0;
                            scrollDir = 4;
                            if ((frameCounter = (int) (frameCounter + deltaTime)) > tickInterval) {
                                queueX[i] = (int) (queueX[i] + speedStep * (frameCounter / tickInterval));
                                frameCounter = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    if (queueDirs[i] == -1) {
                        arrowDir = 1;
                    } else if (queueDirs[i] == 1) {
                        arrowDir = 0;
                    }

                    // Only the slot at scrollIndex counts, and only while its shown value differs
                    // from the target.
                    if (queueStates[i] != 0 && saveData[i + 34] != stateValues[i + 18] && scrollIndex == i) {
                        queueTimes[i] = 1;
                        stateValues[i + 18] += amount * queueDirs[i];
                        // The shown value is clamped so it never passes the target in the
                        // direction of change.
                        if (stateValues[i + 18] > saveData[i + 34] && queueDirs[i] == 1 || stateValues[i + 18] < saveData[i + 34] && queueDirs[i] == -1) {
                            stateValues[i + 18] = saveData[i + 34];
                        }
                        queueStates[i] = 2;
                    }

                    int slotDir;
                    if (queueStates[i] >= 2) {
                        slotDir = queueDirs[i];
                    } else {
                        slotDir = 0;
                    }

                    int panelX = queueX[i] - 52;
                    int shownDir = slotDir;
                    int panelY = y;

                    int v = stateValues[i + 18];
                    // While the value moves toward the target, the number shown never goes past
                    // it.
                    if (v <= saveData[i + 34] && shownDir == -1) {
                        v = saveData[i + 34];
                    }
                    if (v >= saveData[i + 34] && shownDir == 1) {
                        v = saveData[i + 34];
                    }
                    // the third stat is shown inverted
                    if (i == 2) {
                        v = 100 - v;
                        shownDir *= -1;
                    }

                    drawButton(g, panelX - 10, panelY, panelWidth + 17, itemSpacing, 8);
                    panelY++;
                    fontRenderer.setStyle(1);
                    fontRenderer.drawText(g, readText(statNames, i), panelX, panelY + 4 + 1, 4);
                    fontRenderer.drawText(g, Integer.toString(v), panelX + panelWidth - 39, panelY + 4 + 1 + 3, 4);
                    // Each full segment is 20 points, drawn 13 px wide with a 1 px gap; the
                    // remainder is scaled to 13 px. A value of 67 gives 3 segments and a 4 px
                    // piece (7 * 5 * 13 / 100).
                    int t = v / 20;
                    int w = v % 20 * 5;
                    int partWidth = w * 13 / 100;

                    bannerRenderer.drawSprite(g, 0, panelX - 1, panelY + 2 * lineGap - 5 + 1, 0, 0, 0);
                    iconRenderer.drawSprite(g, actionIcons[i], panelX - 1 + 110, panelY + 2 * lineGap - 5 + 1, 0, 0, 0);
                    g.setColor(16757760);
                    for (int k = 0; k < t; k++) {
                        g.fillRoundRect(panelX + k * 13 + k, panelY + 12 + 1 + 3, 13, 3, 3, 3);
                    }
                    if (w > 0) {
                        g.setColor(16744512);
                        g.fillRoundRect(panelX + t * 13 + t, panelY + 12 + 1 + 3, partWidth, 3, 3, 3);
                    }

                    g.setColor(16777215);
                    for (int k = 0; k < t; k++) {
                        g.fillRect(panelX + k * 13 + k + 2, panelY + 13 + 1 + 3, 9, 2);
                    }
                    if (w > 20) {
                        g.fillRect(panelX + t * 13 + t + 2, panelY + 13 + 1 + 3, w * 10 / 100 - 2, 2);
                    }

                    // The lower bar shows the last digit: units = (v % 10) * 2 and width = units *
                    // 4, less 3 px when the last digit is 9. A value of 67 gives 56 px; 69 gives
                    // 69 px.
                    int units = v % 10 << 1;
                    int barWidth = units << 2;
                    if (units > 17) {
                        barWidth -= 3;
                    }

                    g.setColor(40960);
                    g.fillRect(panelX, panelY + 2 * lineGap + 10 + 3 - 11 - 4 + 1, barWidth, 3);
                    g.setColor(65280);
                    g.fillRect(panelX, panelY + 2 * lineGap + 10 + 3 - 11 - 4 + 1, barWidth, 2);

                    if (shownDir == 1) {
                        // Slots 0, 1, 3, 8 and 11 use the two arrow colours the other way round.
                        if (i != 0 && i != 1 && i != 3 && i != 8 && i != 11) {
                            ScreenUi.drawArrow(g, panelX + 82, panelY + 17 - animTick % 3 + 5, 7, 65280, 0);
                        } else {
                            ScreenUi.drawArrow(g, panelX + 82, panelY + 17 - animTick % 3 + 5, 7, 10485760, 0);
                        }
                    } else if (shownDir == -1) {
                        if (i != 0 && i != 1 && i != 3 && i != 8 && i != 11) {
                            ScreenUi.drawArrow(g, panelX + 82, panelY + 14 + animTick % 3 + 5, 7, 10485760, 2);
                        } else {
                            ScreenUi.drawArrow(g, panelX + 82, panelY + 14 + animTick % 3 + 5, 7, 65280, 2);
                        }
                    }

                    y += rowHeight;

                    if (i < 4) {
                        statusValues[i] = 1;
                    }

                    if (queueStates[i] == 2) {
                        scrollDir = arrowDir;
                    }

                    // The sound plays once per counting start and is chosen by direction:
                    // scrollDir 0 plays 6 and 1 plays 5. skipFrames is reset so the next paint is
                    // not skipped.
                    if (stepSoundPending && soundEnabled) {
                        stepSoundPending = false;
                        switch (scrollDir) {
                            case 0:
                                playSound(6);
                                skipFrames = 0;
                                break;
                            case 1:
                                playSound(5);
                                skipFrames = 0;
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A full redraw draws the frame and title. A full or partial redraw repaints the rows and the
     * message block.
     */
    public static void drawHeader() {
        if (fullRedraw == 1) {
            hitBuffer[0] = drawLabeledButton(graphics, 3, 58, 233, 218, null, null, 0, -1, 13);
            // The x byte is read with a sign-extending shift, which gives the right value only
            // while x is below 128; here it is 6. The other fields are masked.
            int x = hitBuffer[0] >> 24;
            int y = hitBuffer[0] >> 16 & 0xff;
            int w = hitBuffer[0] >> 8 & 0xff;
            int h = hitBuffer[0] & 0xff;
            graphics.setColor(15400191);
            graphics.fillRoundRect(x, y, w, h, 13, 13);
            graphics.setColor(6291570);
            graphics.fillRoundRect(x, y - 5, w, 20, 13, 13);
            fontRenderer.setStyle(0);
            String text = readText(textData, 30);
            fontRenderer.drawText(graphics, text, x + 4, y, 4);
        }

        if (fullRedraw == 1 || partialRedraw == 1) {
            for (int i = 0; i < 4; i++) {
                // Even rows among the four 14 px rows get the stripe colour; the selected row is
                // painted over afterwards.
                if (i % 2 == 0) {
                    graphics.setColor(14084602);
                    graphics.fillRect(7, 82 + i * 14, 223, 14);
                }
            }

            int rowY = 82 + selectedRow * 14;
            graphics.setColor(3327730);
            graphics.fillRect(7, rowY, 223, 14);
            iconRenderer.drawSprite(graphics, 110, 5, rowY, 0, 0, 0);
        }

        if (fullRedraw == 1 || partialRedraw == 1) {
            for (int i = 0; i < 5; i++) {
                choiceBuffer[i] = -1;
            }
            messageLine = 0;
            // messageTable holds three consecutive strings per entry, drawn at three fixed
            // positions; saveData[109] picks the entry.
            int index = saveData[109] * 3;
            graphics.setColor(12314367);
            graphics.fillRect(7, 142, 223, 17);
            graphics.setColor(6291570);
            graphics.fillRect(7, 142, 55, 17);
            fontRenderer.setStyle(0);
            fontRenderer.drawText(graphics, readText(labelData, 165), 9, 147, 0);

            fontRenderer.setStyle(1);
            fontRenderer.drawText(graphics, readText(messageTable, index), 64, 147, 0);
            fontRenderer.drawText(graphics, readText(messageTable, index + 1), 24, 65 + messageLine * 15 + 17 + 4, 200, 4);
            fontRenderer.drawText(graphics, readText(messageTable, index + 2), 15, 178, 215, 4);
            messageLine++;
        }
    }

    /**
     * Draws three tabs 40 px apart. The selected tab is 5 px taller and starts higher; both kinds
     * end at y 63.
     */
    public static void drawTabs(Graphics g) {
        if (fullRedraw == 1 || needsRedraw) {
            for (int i = 0; i < 3; i++) {
                int color = 15395050;
                int iconY = 5;
                if (i == selectedTab) {
                    hitBuffer[0] = drawLabeledButton(g, 70 + i * 40 - 2, 40, 24, 23, null, null, 0, -1, 2);
                    color = 6291570;
                } else {
                    iconY = 8;
                    hitBuffer[0] = drawLabeledButton(g, 70 + i * 40 - 2, 45, 24, 18, null, null, 0, -1, 2);
                }

                int x = hitBuffer[0] >> 24;
                int y = hitBuffer[0] >> 16 & 0xff;
                int w = hitBuffer[0] >> 8 & 0xff;
                int h = hitBuffer[0] & 0xff;

                g.setColor(color);
                g.fillRoundRect(x, y, w, h + 3, 2, 2);

                g.setColor(16310384);
                g.drawLine(70 + i * 40 - 2 + 2 + 1 - 3, 59, 70 + i * 40 - 2 + 2 + 1 - 3, 59);
                g.drawLine(70 + i * 40 - 2 + 2 + 22 - 4 + 3, 59, 70 + i * 40 - 2 + 2 + 22 - 4 + 3, 59);

                g.setColor(0xff000000);
                g.drawLine(70 + i * 40 - 2 + 2 - 1, 60, 70 + i * 40 - 2 + 2 + 22 - 4 + 2, 60);
                g.setColor(6291570);
                g.drawLine(70 + i * 40 - 2 + 2 + 1, 60, 70 + i * 40 - 2 + 2 + 22 - 4, 60);
                g.drawLine(70 + i * 40 - 2 + 2 + 1 - 3, 61, 70 + i * 40 - 2 + 2 + 22 - 4 + 3, 61);
                g.drawLine(70 + i * 40 - 2 + 2 + 1 - 3, 62, 70 + i * 40 - 2 + 2 + 22 - 4 + 3, 62);

                iconRenderer.drawSprite(g, i + 110, 70 + i * 40, iconY + 41, 0, 0, 0);
            }
        }
    }

    /**
     * itemData holds 201 bytes per item, and saveData holds 19 bytes per item from offset 150. Bit
     * 0x20 of byte 16 lists the item. Byte 0 and bit 1 of byte 15 split the listed items among the
     * three counters.
     */
    public static void drawItemList() {
        int band = 0;
        int sold = 0;
        int notDrunk = 0;
        byte listed = 0;
        int itemTotal = itemData.length / 201;

        itemGrid = new int[itemTotal][2];
        for (int i = 0; i < itemTotal; i++) {
            // Items that are not listed keep -1 in column 0 and are skipped when drawing.
            itemGrid[i][0] = -1;
        }

        for (int i = 0; i < itemTotal; i++) {
            byte weight = saveData[150 + i * 19];
            int addItem = 0;

            if ((saveData[150 + i * 19 + 16] & 0x20) == 32) {
                addItem = 1;
            }

            if (addItem != 0) {
                itemGrid[i][0] = i;
                itemGrid[i][1] = weight;

                if (weight > 0) {
                    if ((saveData[150 + i * 19 + 15] & 0x1) == 1) {
                        notDrunk++;
                    } else {
                        band++;
                    }
                } else {
                    sold++;
                }
                // listed is a byte, so more than 127 listed items would wrap negative.
                listed++;
            }
        }

        if (fullRedraw == 1 || needsRedraw) {
            drawTitleBar(true, -1);
            fontRenderer.setStyle(1);
            iconRenderer.drawSprite(graphics, 167, 52, 71, 0, 0, 0);
            fontRenderer.drawText(graphics, Integer.toString(band), 68, 70, 4);
            iconRenderer.drawSprite(graphics, 165, 112, 71, 0, 0, 0);
            fontRenderer.drawText(graphics, Integer.toString(sold), 128, 70, 4);
            iconRenderer.drawSprite(graphics, 168, 172, 71, 0, 0, 0);
            fontRenderer.drawText(graphics, Integer.toString(notDrunk), 188, 70, 4);
            graphics.setColor(14084602);
            graphics.fillRect(6, 83, 227, 186);
        }

        // In state 7, the list count and cursor come from stateBytes: stateValues[45] is the
        // cursor row and stateValues[47] the first visible row.
        if (stateValues[0] == 7) {
            stateBytes[3] = listed;
            stateValues[45] = stateBytes[1];
            stateValues[47] = stateBytes[2];
        }

        if (fullRedraw == 1 || partialRedraw == 1 || needsRedraw) {
            for (int i = 0; i < 6; i++) {
                if (listed > 0 && stateValues[45] == i) {
                    graphics.setColor(15459476);
                    graphics.fillRect(7, 83 + i * 31, 217, 29);
                } else {
                    graphics.setColor(4561099);
                    graphics.fillRect(7, 83 + i * 31, 210, 29);
                    graphics.setColor(0);
                    graphics.fillRect(8, 112 + i * 31, 210, 1);
                    graphics.setColor(0);
                    graphics.fillRect(217, 84 + i * 31, 1, 29);
                }
            }

            int itemIndex = 0;
            int row = 0;
            // stateValues[46] ends up as the item under the cursor, or -1 if the cursor row holds
            // none.
            stateValues[46] = -1;

            // Up to six listed items are drawn, starting after the first stateValues[47] of them;
            // rows are 31 px apart.
            for (; row < 6 + stateValues[47] && itemIndex < itemTotal; itemIndex++) {
                if (itemGrid[itemIndex][0] != -1) {
                    if (row >= stateValues[47]) {
                        int itemId = itemGrid[itemIndex][0];
                        if (row == stateValues[45] + stateValues[47]) {
                            stateValues[46] = itemId;
                        }

                        byte quantity = saveData[150 + itemId * 19];
                        String text = readText(stringTable, itemData[itemId * 201] & 0xff);
                        if (itemData[itemId * 201 + 1] == 0) {
                            iconRenderer.drawSprite(graphics, 128, 19, 100 + (row - stateValues[47]) * 31, 0, 0, 0);
                        } else {
                            iconRenderer.drawSprite(graphics, 127, 19, 100 + (row - stateValues[47]) * 31, 0, 0, 0);
                        }

                        fontRenderer.setStyle(row == stateValues[45] + stateValues[47] ? 1 : 0);
                        drawScrollingText(graphics, text, fontRenderer, 35, 95 + (row - stateValues[47]) * 31, 100, true, 4);
                        ScreenUi.drawStarRating(graphics, 140, 90 + (row - stateValues[47]) * 31, quantity, itemId);
                    }
                    row++;
                }
            }
        }

        drawScrollBar(183);

        partialRedraw = 0;
    }

    private static void drawScrollBar(int trackHeight) {
        if (fullRedraw == 1 || partialRedraw == 1 || needsRedraw) {
            graphics.setColor(15596543);
            graphics.fillRect(219, 82, 14, trackHeight);
        }
        // The arrows cycle through five frames, two ticks each (animTick % 10 >> 1).
        iconRenderer.drawSprite(graphics, 216 + (animTick % 10 >> 1), 219, 82, 0, 0, 0);
        iconRenderer.drawSprite(graphics, 211 + (animTick % 10 >> 1), 219, trackHeight + 82, 0, 0, 0);
    }

    public static void drawShopList() {
        if (fullRedraw == 1) {
            drawTitleBar(true, 29);
            fillGradient(6, 83, 82, 189, 464436, 537191, 0, false, false);
        }

        GameEffects.drawPanel(graphics, 468819, 10593895, 6, 83, 83, 171, 32, 16);
        InputState.player.drawSprite(graphics, 1, saveData[0], 46, 254);

        if (fullRedraw == 1 || partialRedraw == 1) {
            for (int i = 0; i < 5; i++) {
                int y = 75 + i * rowHeight + 8;
                // Rows wrap around the slot list, so listOffset 10 shows slots 10, 11, 0, 1 and 2.
                int id = (i + listOffset) % slotCount;
                int parity = i % 2;
                Graphics g = graphics;
                if (parity == 0) {
                    g.setColor(14084602);
                } else if (parity == 1) {
                    g.setColor(15400191);
                }
                if (stateValues[0] != 11) {
                    g.fillRect(88, y, 130, 37);
                }
                fontRenderer.setStyle(1);
                fontRenderer.drawText(g, readText(statNames, id), 93, y + 5, 4);
                int value = saveData[id + 34];
                // Slot 2 is shown inverted, as in drawStatBars.
                if (id == 2) {
                    value = 100 - value;
                }
                fontRenderer.drawText(g, Integer.toString(value), 88 + panelWidth - 33, y + 3, 4);

                int t = value / 20;
                int w = value % 20 * 5;
                int partWidth = w * 13 / 100;

                bannerRenderer.drawSprite(g, 0, 98, y + 2 * lineGap - 4, 0, 0, 0);
                iconRenderer.drawSprite(g, actionIcons[id], 200, y + 2 * lineGap - 4, 0, 0, 0);

                g.setColor(16757760);
                for (int k = 0; k < t; k++) {
                    g.fillRoundRect(99 + k * 13 + k, y + 16, 13, 3, 3, 3);
                }
                if (w > 0) {
                    g.setColor(16744512);
                    g.fillRoundRect(99 + t * 13 + t, y + 16, partWidth, 3, 3, 3);
                }

                g.setColor(16777215);
                for (int k = 0; k < t; k++) {
                    g.fillRect(99 + k * 13 + k + 2, y + 16 + 1, 9, 2);
                }
                if (w > 20) {
                    g.fillRect(99 + t * 13 + t + 2, y + 16 + 1, w * 10 / 100 - 2, 2);
                }

                // The lower bar spans 75 px per 20 points: 67 gives 7 * 75 / 20 = 26 px.
                int barWidth = value % 20 * 75 / 20;
                g.setColor(40960);
                g.fillRect(99, y + 2 * lineGap + 10 + 3 - 14, barWidth, 3);
                g.setColor(65280);
                g.fillRect(99, y + 2 * lineGap + 10 + 3 - 14, barWidth, 2);
            }
            partialRedraw = 0;
        }

        drawScrollBar(170);
    }

    /**
     * Draws the shared framed panel with a title strip; a titleId above 0 is the textData index of
     * the title.
     */
    private static void drawTitleBar(boolean have, int titleId) {
        hitBuffer[0] = drawLabeledButton(graphics, 3, 58, 233, 218, null, null, 0, -1, 13);
        int x = hitBuffer[0] >> 24;
        int y = hitBuffer[0] >> 16 & 0xff;
        int w = hitBuffer[0] >> 8 & 0xff;
        int h = hitBuffer[0] & 0xff;
        graphics.setColor(15400191);
        graphics.fillRoundRect(x, y, w, h, 13, 13);

        graphics.setColor(6291570);
        graphics.fillRoundRect(x, y - 5, w, 21, 13, 13);

        if (titleId > 0) {
            fontRenderer.setStyle(0);
            String text = readText(textData, titleId);
            fontRenderer.drawText(graphics, text, x + 4, y, 4);
        }

        graphics.setColor(14084602);
        graphics.fillRect(6, 252, 227, 18);
        graphics.fillRoundRect(6, 252, 227, 21, 13, 13);
    }

    /**
     * Row 0 comes from save offsets 1504 to 1507. Rows 1 to 4 are fixed and depend only on whether
     * saveData[0] is 0.
     */
    public static void initGrid() {
        gridData = new int[5][4];
        gridData[0][0] = saveData[1504];
        gridData[0][1] = saveData[1505];
        gridData[0][2] = saveData[1506];
        gridData[0][3] = saveData[1507];
        if (saveData[0] == 0) {
            gridData[1][0] = 15;
            gridData[1][1] = 0;
            gridData[1][2] = 1;
            gridData[1][3] = 8;

            gridData[2][0] = 2;
            gridData[2][1] = 9;
            gridData[2][2] = 2;
            gridData[2][3] = 9;

            gridData[3][0] = 3;
            gridData[3][1] = 8;
            gridData[3][2] = 3;
            gridData[3][3] = 8;

            gridData[4][0] = 4;
            gridData[4][1] = 8;
            gridData[4][2] = 4;
            gridData[4][3] = 8;
        } else {
            gridData[1][0] = 13;
            gridData[1][1] = 0;
            gridData[1][2] = 4;
            gridData[1][3] = 9;

            gridData[2][0] = 12;
            gridData[2][1] = 9;
            gridData[2][2] = 2;
            gridData[2][3] = 9;

            gridData[3][0] = 11;
            gridData[3][1] = 8;
            gridData[3][2] = 1;
            gridData[3][3] = 8;

            gridData[4][0] = 10;
            gridData[4][1] = 8;
            gridData[4][2] = 0;
            gridData[4][3] = 8;
        }
    }

    public static void clearPendingCount() {
        pendingCount = 0;
    }

    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        setClipRect(g, x, 0, w, h);
        g.setColor(5242944);
        g.fillRect(0, 0, 240, 24);
        g.fillRect(0, 276, 240, 24);
        g.setColor(0);
        g.fillRect(0, 22, 240, 3);
        g.fillRect(0, 275, 240, 3);
        g.setColor(16301056);
        g.fillRect(0, 20, 240, 1);
        g.fillRect(0, 278, 240, 1);
        setClipRect(g, 0, 0, 240, 300);
    }

    /**
     * Draws one horizontal line per pixel row, each blended by its position i out of h. drawLine
     * includes both ends, so each line is w + 1 px wide.
     */
    public static void fillGradient(int x, int y, int w, int h, int fromColor, int toColor, int style, boolean vertical, boolean reversed) {
        for (int i = 0; i < h; i++) {
            graphics.setColor(ScreenUi.blend(fromColor, toColor, i, h));
            graphics.drawLine(x, y + i, x + w, y + i);
        }
    }

    /**
     * Three lines centred on y 276, spaced one font line plus 3 px apart.
     */
    public static void drawMapPlaceholder(Graphics g) {
        byte lineHeight = fontRenderer.metrics[0];
        drawButton(g, 0, 252, 240, 48, 8);

        fontRenderer.setStyle(1);
        fontRenderer.drawText(g, readText(labelData, 173), 120, 276 - (lineHeight + 3), 3);
        fontRenderer.drawText(g, readText(labelData, 174), 120, 276, 3);
        fontRenderer.drawText(g, readText(labelData, 175), 120, 276 + (lineHeight + 3), 3);
    }

    public static void drawRoundedBanner(Graphics g, int x, int y, int w, int h) {
        g.setColor(paletteFrame);
        g.fillRoundRect(27, 5, 187, 22, 20, 20);
        g.fillRoundRect(27, 6, 187, 22, 20, 20);
        g.setColor(6291600);
        g.fillRoundRect(28, 6, 185, 20, 20, 20);
        g.setColor(6291600);
        g.fillRoundRect(28, 6, 185, 20, 20, 20);
    }

    public static void drawIcon(int ox, int oy) {
        if (saveData[0] == 1) {
            portraitRenderer.setStyle(1);
            portraitRenderer.drawSprite(graphics, 1, ox, oy, 0, 0, 0);
            return;
        }
        portraitRenderer.setStyle(0);
        portraitRenderer.drawSprite(graphics, 1, ox, oy, 0, 0, 0);
    }

    public static void setPalette(int mode) {
        paletteDark = 10408182;
        paletteMid = 16512;
        paletteLight = 4718584;
        paletteGold = 16301056;
        paletteRed = 16301056;
        paletteGreen = 1390454;
        paletteCream = 14084602;
        paletteBlue = 16301056;
        paletteBrown = 4739272;
        paletteOrange = 5281000;
        paletteTeal = 16317656;
        paletteOlive = 3327730;
        paletteViolet = 3637217;
        paletteSand = 3171017;
        paletteNavy = 2248381;
        paletteWhite = 16777215;
        paletteSilver = 16175395;
        paletteGray = 15771417;
        paletteIvory = 15893554;
    }

    /**
     * A read error gives 0; the end of the stream gives -1, as InputStream.read returns it.
     */
    private static int readByte() {
        int b = 0;
        try {
            b = resourceStream.read();
        } catch (Exception ex) {
        }
        return b;
    }

    /**
     * Loads the packed tile map that mapAttrs selects for startCell and derives the isometric
     * origin. mapAttrs holds three bytes per cell: byte 0 picks the map and byte 2 the tile set.
     */
    static void loadMap(int startCell) {
        int attrOffset = startCell * 3;
        mapIndex = mapAttrs[attrOffset];
        tileSet = mapAttrs[attrOffset + 2];

        // This is entry 75 of the index block: byte 750 is its file id and bytes 756 to 759 its
        // offset, the same layout readResource uses.
        byte resource = resourceBlock[750];
        int offset = (resourceBlock[756] & 0xff) << 24 | (resourceBlock[757] & 0xff) << 16 | (resourceBlock[758] & 0xff) << 8 | resourceBlock[759] & 0xff;

        // The stream is always reopened so that skipping starts at the first byte of the file;
        // resourcePos plays no part here.
        if (resourceStream != null) {
            closeStream();
        }
        if (resourceStream == null) {
            resourceStream = openResource(resource);
        }
        if (offset >= 0) {
            try {
                skipBytes(resourceStream, offset);
            } catch (Exception ex) {
            }
        }
        // Stream layout: a map count, then for each map a width byte, a height byte and w * h / 2
        // packed bytes. Maps before the chosen one are skipped.
        int mapCount = readByte();
        maps = new byte[mapCount][];

        for (int m = 0; m <= mapIndex; m++) {
            int w = readByte();
            int h = readByte();
            int half = w * h >> 1;
            if (m == mapIndex) {
                int p = 0;
                // The stored row keeps the width and height in its first two bytes, followed by
                // one cell per byte.
                maps[m] = new byte[w * h + 2];
                maps[m][p++] = (byte) w;
                maps[m][p++] = (byte) h;
                // two 4-bit cells per stored byte
                for (int j = 0; j < half; j++) {
                    int packed = readByte();
                    maps[m][p++] = (byte) (packed >> 4 & 0xf);
                    maps[m][p++] = (byte) (packed & 0xf);
                }
            } else {
                try {
                    skipBytes(resourceStream, half);
                } catch (Exception ex) {
                }
            }
        }

        closeStream();

        currentMap = maps[mapIndex];
        mapWidth = currentMap[0];
        mapHeight = currentMap[1];
        // Each tile set spans 90 bytes of mapTiles, read three bytes per tile type, so set 2
        // starts at offset 180.
        mapOffset = tileSet * 90;

        int width = maps[mapIndex][0] & 0xff;
        int height = maps[mapIndex][1] & 0xff;

        // With both scales at 128, which is one half in 8.8 fixed point, this reduces to
        // isoOffsetX = (w + h) * 22 and isoOffsetY = (w + h) * 11 + 65. A width of 10 and height
        // of 6 give 352 and 241.
        isoOffsetX = (height * isoScaleA[0] - width * isoScaleB[0]) * 44 >> 8;
        isoOffsetY = ((height * isoScaleA[1] + width * isoScaleB[1]) * 22 >> 8) + 65;
    }

    /**
     * Prepares the tile sheet with only the tile types that occur in the current map. Cell values
     * 1 to 15 mark type value - 1, and 0 is an empty cell. A type whose first mapTiles byte is 255
     * is skipped.
     */
    public static SpriteSheet buildMapImage(int ss2, boolean isLast) {
        SpriteSheet ss = new SpriteSheet(readResource(77, true), 0);
        tileFlags = new byte[16];

        int size = mapWidth * mapHeight;
        for (int i = 0; i < size; i++) {
            int tileNumber = currentMap[i + 2] & 0xf;
            if (tileNumber > 0) {
                tileNumber--;
                tileFlags[tileNumber] = 1;
            }
        }

        for (int i = 0; i < 15; i++) {
            int ti;
            if (tileFlags[i] != 0 && (ti = mapTiles[mapOffset + i * 3] & 0xff) != 255) {
                ss.setPalette(0, ti, ti, -1, 0);
            }
        }
        tileFlags = null;
        ss.finish();
        return ss;
    }

    public static void drawWorld(Graphics g) {
        if (scrollPending == 1) {
            scrollPending = 0;
            // Offsets are in sixteenths of a pixel; shifting right by 4 gives pixels.
            int dx = InputState.player.x + offsetX >> 4;
            int dy = InputState.player.y + offsetY >> 4;
            // In scroll mode 0, a scroll starts when the player enters a margin band: x at most 60
            // or at least 180, or y at most 99 or at least 225. In any other mode, scrolling waits
            // until the player reaches the screen edge and then falls back to mode 0.
            if (scrollMode == 0) {
                if (dx <= 60 && scrollStep == 0) {
                    // Velocities are also in sixteenths of a pixel: 1120 is 70 px and 1360 is 85
                    // px.
                    scrollVelX = 1120;
                    scrollStep = 1;
                } else if (dx >= 180 && scrollStep == 0) {
                    scrollVelX = -1120;
                    scrollStep = 1;
                } else if (dy <= 99 && scrollStep == 0) {
                    scrollVelY = 1360;
                    scrollStep = 1;
                } else if (dy >= 225 && scrollStep == 0) {
                    scrollVelY = -1360;
                    scrollStep = 1;
                } else if (scrollTarget == -1) {
                    scrollStep = 0;
                }
            } else if (dx <= 0 && scrollStep == 0) {
                scrollVelX = 1120;
                scrollStep = 1;
                scrollMode = 0;
            } else if (dx >= 240 && scrollStep == 0) {
                scrollVelX = -1120;
                scrollStep = 1;
                scrollMode = 0;
            } else if (dy <= 24 && scrollStep == 0) {
                scrollVelY = 1360;
                scrollStep = 1;
                scrollMode = 0;
            } else if (dy >= 300 && scrollStep == 0) {
                scrollVelY = -1360;
                scrollStep = 1;
                scrollMode = 0;
            } else if (scrollTarget == -1) {
                scrollStep = 0;
            }
        }

        if (scrollStep == 1 || scrollActive == 1 || redrawFlag) {
            GameLoop.processQueue();
        }

        viewX = -(offsetX >> 4);
        viewY = -(offsetY >> 4);
        // scrollTable holds an x and a y adjustment for each levelKind, so levelKind must stay
        // below 9.
        viewCacheX = viewX + scrollTable[levelKind << 1];
        viewCacheY = viewY + marginTop + scrollTable[(levelKind << 1) + 1] - 24;

        // The buffer is redrawn only when the view moves, or on every frame while stateValues[0]
        // is 3. Otherwise the last picture is reused.
        if (viewCacheX != lastViewX || viewCacheY != lastViewY || stateValues[0] == 3) {
            backgroundDirty = true;
        }

        // the background image is used as a wrapping buffer; split it into four quadrants
        int iw = backgroundImage.getWidth();
        int ih = backgroundImage.getHeight();
        // Java's % keeps the sign of the dividend, so negative positions are wrapped into range. A
        // viewX of -10 with a 308 px buffer gives sx 298.
        int sx = viewX % iw;
        if (sx < 0) {
            sx += iw;
        }
        int sy = viewY % ih;
        if (sy < 0) {
            sy += ih;
        }
        int bw = iw - sx;
        int bh = ih - sy;
        if (backgroundDirty) {
            try {
                for (int pass = 0; pass < 2; pass++) {
                    // Pass 0 draws the ground and tiles, and pass 1 the sprites, in each of the
                    // four wrapped quadrants. Sprites come second so they sit on top.
                    drawMapView(backgroundImage.getGraphics(), pass, viewCacheX, viewCacheY, bw, bh, sx, sy);
                    drawMapView(backgroundImage.getGraphics(), pass, viewCacheX + bw, viewCacheY + bh, sx, sy, 0, 0);
                    drawMapView(backgroundImage.getGraphics(), pass, viewCacheX, viewCacheY + bh, bw, sy, sx, 0);
                    drawMapView(backgroundImage.getGraphics(), pass, viewCacheX + bw, viewCacheY, sx, bh, 0, sy);
                    if (pass == 1) {
                        if (InputState.slots[22] != null) {
                            InputState.slots[22].advance();
                        }
                        if (InputState.slots[11] != null) {
                            InputState.slots[11].advance();
                        }
                    }
                }
                // Reached only after every pass has finished. An exception leaves backgroundDirty
                // set, so the buffer is redrawn on the next frame.
                lastViewX = viewCacheX;
                lastViewY = viewCacheY;
                backgroundDirty = false;
            } catch (Exception ex) {
            }
        }
        if (useScroll) {
            setClipRect(g, 0, marginTop, screenWidth, contentHeight);
        }

        // The four blits put the wrapped quadrants back in screen order.
        drawBackgroundRegion(g, 0, 0, sx, sy, bw, bh);
        drawBackgroundRegion(g, 0, sy, sx, bh, bw, 0);
        drawBackgroundRegion(g, sx, 0, bw, sy, 0, bh);
        drawBackgroundRegion(g, sx, sy, bw, bh, 0, 0);
    }

    /**
     * Blits part of the buffer. Width and height that would run past the buffer edge are trimmed,
     * and empty regions or regions with a negative source are skipped. Anchor 20 is TOP | LEFT.
     */
    private static void drawBackgroundRegion(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY) {
        if (destX + w >= backgroundImage.getWidth()) {
            w -= destX + w - backgroundImage.getWidth();
        }
        if (destY + h >= backgroundImage.getHeight()) {
            h -= destY + h - backgroundImage.getHeight();
        }
        if (w > 0 && h > 0 && srcX >= 0 && srcY >= 0) {
            g.drawRegion(backgroundImage, srcX, srcY, w, h, 0, destX, destY, 20);
        }
    }

    /**
     * Draws one rectangle of the map into the background buffer: layer 0 draws the ground colour
     * and tiles, layer 1 the sprites. The clip is also kept in clipX to clipH for drawImageClipped.
     */
    private static void drawMapView(Graphics g, int layer, int worldX, int worldY, int w, int h, int dx, int dy) {
        setClipRect(g, dx, dy, w, h);
        clipX = dx;
        clipY = dy;
        clipW = w;
        clipH = h;

        if (layer < 3) {
            // The area is widened by one tile (44 px) and lengthened by 182 px, so tall tiles
            // whose base lies outside the region still reach into it.
            h += 182;
            w += 44;
        }
        int vWidth = w;
        int vHeight = h;
        // At least one whole tile (44 x 22) is projected.
        if (vWidth < 44) {
            vWidth = 44;
        }
        if (vHeight < 22) {
            vHeight = 22;
        }

        if (layer == 0) {
            g.setColor(786504);
            g.fillRect(dx, dy, w, h);
        }

        if (layer == 1) {
            // Sprite positions are converted into buffer coordinates with the same per-level
            // adjustment that drawWorld uses.
            spriteOffsetX = dx - worldX + scrollTable[levelKind << 1];
            spriteOffsetY = dy - worldY + marginTop + scrollTable[(levelKind << 1) + 1] - 24;

            sortSprites();

            for (int i = 0; i < stateValues[2]; i++) {
                InputState sprite = sprites[spriteOrder[drawOrder[i]]];

                // Only kind-1 sprites are drawn here, never those with flag 1 or in state 6. While
                // stateValues[0] is 2, only state-0 sprites are drawn.
                if (sprite.kind != 1 || sprite.flag == 1) {
                    continue;
                }
                if (stateValues[0] == 2 && sprite.state != 0) {
                    continue;
                }
                if (sprite.state == 6) {
                    continue;
                }

                int[] bounds = sprite.getBounds();

                int bX1 = (bounds[0] >> 4) + spriteOffsetX;
                int bY1 = (bounds[1] >> 4) + spriteOffsetY;
                int bX2 = (bounds[2] >> 4) + spriteOffsetX;
                int bY2 = (bounds[3] >> 4) + spriteOffsetY;

                if (InputState.inRect(bX1, bY1, bX2, bY2, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight())) {
                    sprite.draw(g);
                }
            }
            return;
        }

        // project the view corners into map space and compute the visible column span per row
        screenToMap(worldX, worldY, isoCornerA);
        screenToMap(worldX + vWidth, worldY, isoCornerB);
        screenToMap(worldX + vWidth, worldY + vHeight, isoCornerC);
        screenToMap(worldX, worldY + vHeight, isoCornerD);

        // Corners come back in 8.8 fixed point; the shift keeps whole cell numbers.
        isoCornerA[0] = isoCornerA[0] >> 8;
        isoCornerA[1] = isoCornerA[1] >> 8;
        isoCornerB[0] = isoCornerB[0] >> 8;
        isoCornerB[1] = isoCornerB[1] >> 8;
        isoCornerC[0] = isoCornerC[0] >> 8;
        isoCornerC[1] = isoCornerC[1] >> 8;
        isoCornerD[0] = isoCornerD[0] >> 8;
        isoCornerD[1] = isoCornerD[1] >> 8;

        // There is one span entry per map row between the top and bottom corners. spanLeft and
        // spanRight hold 64 entries, which caps the number of rows one call can cover.
        int regionHeight = isoCornerD[1] - isoCornerB[1] + 1;
        // Edge slopes are columns per row in 8.8 fixed point, used to walk each edge row by row.
        int slopeBA = (isoCornerA[0] - isoCornerB[0] << 8) / (isoCornerA[1] - isoCornerB[1]);
        int slopeBC = (isoCornerC[0] - isoCornerB[0] << 8) / (isoCornerC[1] - isoCornerB[1]);
        int slopeAD = (isoCornerD[0] - isoCornerA[0] << 8) / (isoCornerD[1] - isoCornerA[1]);
        int slopeCD = (isoCornerD[0] - isoCornerC[0] << 8) / (isoCornerD[1] - isoCornerC[1]);

        for (int a = 0; a < regionHeight; a++) {
            int rowIndex = a + isoCornerB[1];

            if (rowIndex < isoCornerC[1]) {
                spanRight[a] = (isoCornerB[0] << 8) + (rowIndex - isoCornerB[1]) * slopeBC;
            } else {
                spanRight[a] = (isoCornerC[0] << 8) + (rowIndex - isoCornerC[1]) * slopeCD;
            }

            if (rowIndex < isoCornerA[1]) {
                spanLeft[a] = (isoCornerB[0] << 8) + (rowIndex - isoCornerB[1]) * slopeBA;
            } else {
                spanLeft[a] = (isoCornerA[0] << 8) + (rowIndex - isoCornerA[1]) * slopeAD;
            }
        }

        byte[] map = currentMap;

        int cellCentreX = mapHeight * 44 / 2 + (dx - worldX - 22);
        int cellCentreY = 54 + (dy - worldY + 22);
        Image[][] spr = null;

        if (layer == 0) {
            spr = mapRenderer.frames;
        }

        for (int pass = 0; pass < 2 && (pass == 0 || layer == 0); pass++) {
            for (int a = 0; a < regionHeight; a++) {
                int rowIndex = isoCornerB[1] + a;
                if (rowIndex < 0 || rowIndex >= mapHeight) {
                    continue;
                }

                // One extra column on each side covers cells that are only partly inside the span.
                int leftCol = (spanLeft[a] >> 8) - 1;
                int rightCol = (spanRight[a] >> 8) + 1;
                int rowPtr = 2 + rowIndex * mapWidth;

                for (int colIndex = leftCol; colIndex <= rightCol; colIndex++) {
                    if (colIndex < 0 || colIndex >= mapWidth || layer > 2) {
                        continue;
                    }

                    int cellValue = map[rowPtr + colIndex] & 0xf;
                    if (cellValue <= 0) {
                        continue;
                    }

                    // Isometric placement: each column step moves 22 px right and 11 px down, and
                    // each row step moves 22 px left and 11 px down. Column 2, row 0 sits 44 px
                    // right of and 22 px below the origin.
                    int tileCentreX = cellCentreX + ((colIndex - rowIndex) * 44 >> 1);
                    int tileBaseY = cellCentreY + ((colIndex + rowIndex) * 22 >> 1);

                    int tileIndex;
                    if (layer == 0) {
                        tileIndex = cellValue;
                    } else {
                        tileIndex = currentMap[rowPtr + colIndex] & 0xf;
                    }

                    // Tile types flagged 1 in tileFlagsB are shifted half a tile (22 px) to the
                    // right.
                    if (tileIndex > 0 && tileFlagsB[tileIndex - 1] == 1) {
                        tileCentreX += 22;
                    }

                    cellValue--;

                    if (layer == 0) {
                        int tileId;
                        // Type index 3 is drawn in the first pass and every other type in the
                        // second, so type 3 always lies beneath the others. An image id of 255
                        // means no image.
                        if ((cellValue == 3 && pass == 0 || cellValue != 3 && pass > 0) && (tileId = tileImgA[cellValue] & 0xff) != 255) {
                            Image img = spr[0][tileId];
                            drawImageClipped(g, img, tileCentreX, tileBaseY - img.getHeight(), 20);

                            if (cellValue == 3 && (rowIndex < 1 || cellValue + 1 != (map[rowPtr + colIndex + 1] & 0xf)
                                    || cellValue + 1 != (map[rowPtr + colIndex - mapWidth] & 0xf))) {
                                drawImageClipped(g, img, tileCentreX + 22, tileBaseY - img.getHeight(), 20);
                            }

                            int objIndex;
                            // A tile whose third mapTiles byte is 2, with a right-hand neighbour
                            // whose third byte is 1, gets an extra copy 22 px right and 11 px
                            // down.
                            if (pass > 0 && (mapTiles[mapOffset + cellValue * 3 + 2] & 0xff) == 2 && colIndex < mapWidth - 1
                                    && (objIndex = map[rowPtr + colIndex + 1] & 0xf) > 0
                                    && (mapTiles[mapOffset + (objIndex - 1) * 3 + 2] & 0xff) == 1) {
                                drawImageClipped(g, img, tileCentreX + 22, tileBaseY - img.getHeight() + 11, 20);
                            }
                        }
                    } else {
                        int tileId;
                        if (layer == 1 && (tileId = tileImgC[cellValue] & 0xff) != 255) {
                            Image img = spr[tileImgD[cellValue] & 0xff][tileId];
                            drawImageClipped(g, img, tileCentreX, tileBaseY - img.getHeight() - tileOffsets[cellValue], 20);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws only images that overlap the clip stored by drawMapView, which saves calls for tiles
     * fully outside it. Anchor 20 is TOP | LEFT.
     */
    private static void drawImageClipped(Graphics g, Image image, int x, int y, int anchor) {
        int iw = image.getWidth();
        int ih = image.getHeight();

        int r = clipX + clipW;
        int b = clipY + clipH;

        if (x < r && x + iw >= clipX && y < b && y + ih >= clipY) {
            g.drawImage(image, x, y, 20);
        }
    }

    /**
     * Inverse of the isometric placement, in 8.8 fixed point. 13824 is 54 << 8, the same 54 px
     * vertical origin drawMapView uses. With mapHeight 10, the screen point (242, 65) gives column
     * 256 (1.0) and row 0.
     */
    private static void screenToMap(int x, int y, int[] out) {
        int originX = mapHeight * 44 / 2 << 8;
        int fixedX = x << 8;
        int fixedY = y << 8;
        out[0] = (fixedX - originX) / 44 + (fixedY - 13824) / 22;
        out[1] = (fixedY - 13824) / 22 - (fixedX - originX) / 44;
    }

    /**
     * Frees a slot: its sprite goes to state 23, a kind-3 sprite also goes back to mode 0, and
     * both references are cleared.
     */
    static void releaseSlot(int slot) {
        slotUsed[slot] = false;
        InputState sprite = slotSprites[slot];
        if (sprite != null) {
            sprite.setState(23, -1, -1);
            if (sprite.kind == 3) {
                sprite.setMode(0);
            }
        }
        slotSprites[slot] = null;
        slotSpritesAlt[slot] = null;
    }

    /**
     * Finds the group with id groupId and applies mode to all its slots: 0 releases them, 1 marks
     * them free, and 2 marks them used. Returns false when no group matches.
     */
    static boolean triggerItem(int groupId, int mode) {
        for (int i = 0; i < spriteCount; i++) {
            if (spriteIds[i] == groupId) {
                // The event key is (levelKind << 8) + group index + 1. It is never 0, because 0
                // marks a free history entry. levelKind 2 and group 4 give 517.
                int eventKey = (levelKind << 8) + i + 1;
                int t = 0;
                // A key already in the history sets forceReload. The scan is skipped when
                // forceReload is already set.
                while (t < 128 && eventHistory[t] != 0 && !forceReload) {
                    if (eventKey == eventHistory[t]) {
                        forceReload = true;
                    }
                    t++;
                }
                if (!forceReload) {
                    t = 0;
                    while (t < 128 && eventHistory[t] != 0) {
                        t++;
                    }
                    // Once the history is full (128 keys), nothing more is recorded.
                    if (t < 128) {
                        eventHistory[t] = (short) eventKey;
                    }
                }
                // A group's slots follow those of all earlier groups, so spriteSlots {2, 3, 1}
                // puts group 2 at slot 5 with one slot.
                activeStart = 0;
                for (int j = 0; j < i; j++) {
                    activeStart += spriteSlots[j];
                }
                activeCount = spriteSlots[i];
                for (int j = 0; j < activeCount; j++) {
                    switch (mode) {
                        case 0:
                            releaseSlot(activeStart + j);
                            break;
                        case 1:
                            slotUsed[activeStart + j] = false;
                            break;
                        case 2:
                            slotUsed[activeStart + j] = true;
                            break;
                        default:
                            break;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Clears bit 2 of slotFlagsB for every slot of group groupId, so releaseUnused frees those
     * slots instead of restarting them.
     */
    static boolean clearSlotFlags(int groupId) {
        for (int i = 0; i < spriteCount; i++) {
            if (spriteIds[i] == groupId) {
                int start = 0;
                for (int j = 0; j < i; j++) {
                    start += spriteSlots[j];
                }
                for (int j = 0; j < spriteSlots[i]; j++) {
                    slotFlagsB[start + j] &= ~2;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Starts every actor of group groupId. resetPending forces forceReload once; otherwise
     * forceReload shows whether this event key was seen before. The camera target and marks are
     * cleared first.
     */
    static boolean triggerSprite(int groupId) {
        if (levelKind == 1 && groupId == 17) {
            playSound(13);
        }
        if (levelKind == 2 && groupId == 59) {
            playSound(12);
        }
        for (int i = 0; i < spriteCount; i++) {
            if (spriteIds[i] == groupId) {
                GameEffects.setEffect(2);

                if (resetPending) {
                    forceReload = true;
                    resetPending = false;
                } else {
                    forceReload = false;
                }
                int eventKey = (levelKind << 8) + i + 1;
                int t = 0;
                while (t < 128 && eventHistory[t] != 0 && !forceReload) {
                    if (eventKey == eventHistory[t]) {
                        forceReload = true;
                    }
                    t++;
                }

                if (!forceReload) {
                    t = 0;
                    while (t < 128 && eventHistory[t] != 0) {
                        t++;
                    }
                    if (t < 128) {
                        eventHistory[t] = (short) eventKey;
                    }
                }

                if (pendingSprite == null) {
                    pendingSprite = InputState.player;
                }
                pendingSprite = null;
                targetSprite = null;
                InputState.targetMarkX = 0;
                InputState.targetMarkY = 0;
                activeStart = 0;
                for (int j = 0; j < i; j++) {
                    activeStart += spriteSlots[j];
                }
                activeCount = spriteSlots[i];
                for (int j = 0; j < activeCount; j++) {
                    GameLoop.initActor(activeStart + j, false);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts every actor of group groupId, passing flg on to initActor.
     */
    static void restartGroup(int groupId, boolean flg) {
        for (int i = 0; i < spriteCount; i++) {
            if (spriteIds[i] == groupId) {
                int start = 0;
                for (int j = 0; j < i; j++) {
                    start += spriteSlots[j];
                }
                for (int j = 0; j < spriteSlots[i]; j++) {
                    GameLoop.initActor(start + j, flg);
                }
                return;
            }
        }
    }

    /**
     * Puts the player into state 23 and frees every slot of the active group.
     */
    static void endTransition() {
        InputState.player.setState(23, -1, -1);
        for (int j = 0; j < activeCount; j++) {
            releaseSlot(activeStart + j);
        }
        GameEffects.setEffect(3);
    }

    /**
     * Runs every active actor on each call, since &= does not short-circuit, and returns true only
     * when all of them report done. A camera target pins the view offsets to that sprite.
     */
    private static boolean updateTransition() {
        GameEffects.flushEffects();
        boolean allDone = true;
        for (int a = 0; a < activeCount; a++) {
            allDone &= GameLoop.runThread(activeStart + a);
        }
        if (targetSprite != null) {
            offsetX = -targetSprite.x - targetOffsetX;
            offsetY = -targetSprite.y - targetOffsetY;
            prevOffsetX = offsetX;
            prevOffsetY = offsetY;
        }
        return allDone;
    }

    /**
     * For used slots outside the active group whose actor reports done: with bit 2 of slotFlagsB
     * set the actor is restarted; otherwise the slot is freed.
     */
    static void releaseUnused() {
        for (int i = 0; i < slotTotal; i++) {
            if (slotUsed[i] && (i < activeStart || i >= activeStart + activeCount) && GameLoop.runThread(i)) {
                if ((slotFlagsB[i] & 2) != 0) {
                    GameLoop.initActor(i, true);
                } else {
                    releaseSlot(i);
                }
            }
        }
    }

    static void updateState() {
        // With forceReload set, flag 1 (key code 48, KEY_NUM0) skips ahead by running all actors
        // to completion within one frame. This loop returns only once every active actor has
        // finished.
        if (forceReload && (keysPressed & 1) > 0) {
            while (!updateTransition()) {
            }
            endTransition();
            GameEffects.flushEffects();
            GameEffects.setEffect(0);
            return;
        }

        if (updateTransition()) {
            endTransition();
        }
    }

    /**
     * 998 and 999 stand for the types in spriteIds2[7] and spriteIds2[1]. Only the first
     * stateValues[32] entries of spriteTypes are searched.
     */
    static InputState findSpriteByType(int type) {
        switch (type) {
            case 998:
                type = spriteIds2[7];
                break;
            case 999:
                type = spriteIds2[1];
                break;
            default:
                break;
        }
        for (int i = 0; i < stateValues[32]; i++) {
            if (sprites[spriteTypes[i]].attrs[14] == type) {
                return sprites[spriteTypes[i]];
            }
        }
        return null;
    }

    /**
     * Loads slot i on first use, then sets its palette entry paletteEntry from
     * paletteGrid[paletteEntry / 16] and paletteRows[paletteEntry % 16].
     */
    static void setSpriteColor(int i, int paletteEntry) {
        if (InputState.loaded[i]) {
            InputState.slots[i].setPaletteEntry(paletteEntry, paletteGrid[paletteEntry / 16], paletteRows[paletteEntry % 16]);
            return;
        }
        InputState.loaded[i] = true;
        InputState.loadSprite(i);
        InputState.slots[i].setPaletteEntry(paletteEntry, paletteGrid[paletteEntry / 16], paletteRows[paletteEntry % 16]);
    }

    /**
     * A saveData[36] of 70 or more takes precedence over saveData[37]; only that first case also
     * runs opcode 182 and sets player mode 5.
     */
    public static boolean checkUnlock(InputState sprite) {
        int messageId = -1;
        if (saveData[36] >= 70) {
            messageId = 8;
            GameLoop.executeOpcode(182, 83, -1, -1, -1);
            InputState.player.setMode(5);
        } else if (saveData[37] >= 70) {
            messageId = 9;
        }
        if (messageId != -1) {
            int textCode = itemData[sprite.attrs[12] * 201];
            // Item text codes are unsigned bytes, so -3 becomes 253.
            if (textCode < 0) {
                textCode += 256;
            }

            stateValues[6] = sprite.attrs[22];
            resultDelay = 30;
            GameEffects.showMessage(readText(cacheBlockH, messageId));
            levelStrings[0] = readText(stringTable, textCode);
            return true;
        }
        return false;
    }

    /**
     * Builds one int key per sprite and sorts drawOrder from sortStart onward. Key bits: state
     * from bit 28, y in pixels from bit 18, x in pixels from bit 8, and the low id byte in bits 0
     * to 7. State 1 at (50, 100) with id 7 gives (1 << 28) + (100 << 18) + (50 << 8) + 7. The
     * order holds only while pixel positions stay between 0 and 1023.
     */
    public static void sortSprites() {
        for (int i = 0; i < stateValues[2]; i++) {
            drawKeys[i] = (sprites[spriteOrder[i]].state << 28) + (sprites[spriteOrder[i]].y >> 4 << 18) + (sprites[spriteOrder[i]].x >> 4 << 8) + (sprites[spriteOrder[i]].id & 0xff);
        }
        GameEffects.sortRange(sortStart, stateValues[2] - 1);
        for (int i = 0; i < stateValues[2]; i++) {
            sprites[spriteOrder[i]].visible = false;
        }
        // Every kind-1 sprite sorted after a kind-3 or kind-4 sprite is marked visible; all other
        // sprites stay hidden.
        for (int i = 0; i < stateValues[2]; i++) {
            if (sprites[spriteOrder[drawOrder[i]]].kind != 3 && sprites[spriteOrder[drawOrder[i]]].kind != 4) {
                continue;
            }
            for (int j = i + 1; j < stateValues[2]; j++) {
                if (sprites[spriteOrder[drawOrder[j]]].kind == 1) {
                    sprites[spriteOrder[drawOrder[j]]].visible = true;
                }
            }
        }
    }

    static int indexOfSprite(InputState sprite) {
        for (int i = 0; i < stateValues[3]; i++) {
            if (sprites[i] == sprite) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Null entries, left by skipped records, are passed over; returns -1 when nothing matches.
     */
    static int findSpriteIndex(int id) {
        if (sprites != null) {
            for (int i = 0; i < stateValues[3]; i++) {
                if (sprites[i] != null && sprites[i].id == id) {
                    return i;
                }
            }
        }
        return -1;
    }

    public static boolean isSpecialState(int state) {
        if (state != 10 && state != 10 && state != 12 && state != 13 && state != 14 && state != 22
                && state != 26 && state != 31 && state != 16) {
            return false;
        }
        return true;
    }

    public static void randomizeStats() {
        totalB = 1;
        lastRoll3 = 1;

        // Masking with 0x7fffffff keeps the value non-negative, so % n gives 0 to n - 1.
        int n = (random.nextInt() & 0x7fffffff) % 5;
        rollValues[0] = n;
        for (int i = 1; i < 5; i++) {
            n = (random.nextInt() & 0x7fffffff) % 16;
            rollValues[i] = n;
        }

        saveData[1] = (byte) rollValues[0];
        saveData[3] = (byte) rollValues[1];
        saveData[5] = (byte) rollValues[2];
        saveData[7] = (byte) rollValues[3];
        saveData[9] = (byte) rollValues[4];

        int tmp = (random.nextInt() & 0x7fffffff) % (saveData[0] == 0 ? 6 : 5);
        // 3 is never kept. With saveData[0] 0 the range is 0 to 5, and 3 and 4 both move up to 5,
        // leaving {0, 1, 2, 5}. Otherwise the range 0 to 4 gives {0, 1, 2, 4}.
        if (tmp == 3) {
            tmp++;
        }
        if (saveData[0] == 0 && tmp == 4) {
            tmp++;
        }
        saveData[2] = (byte) tmp;

        int tmp2 = (random.nextInt() & 0x7fffffff) % (saveData[0] == 0 ? 15 : 14);
        // With saveData[0] 0, a 4 becomes 5, so 4 never appears.
        if (saveData[0] == 0 && tmp2 == 4) {
            tmp2++;
        }
        saveData[4] = (byte) tmp2;

        int tmp4 = (random.nextInt() & 0x7fffffff) % (saveData[0] == 0 ? 6 : 5);
        if (saveData[0] == 0 && tmp4 == 4) {
            tmp4++;
        }
        saveData[6] = (byte) tmp4;

        stateBytes[0] = 11;
    }

    public static void drawStartScreen() {
        Graphics g = graphics;
        ScreenUi.drawTabBackground(g, false);

        fontRenderer.setStyle(1);
        fontRenderer.drawText(g, readRawText(labelData, 17), 120, 7, 1);

        drawButton(graphics, 4, 54, 232, 48, 9);
        drawButton(graphics, 4, 103, 232, 44, 9);
        hitBuffer[0] = drawButton(graphics, 4, 148, 232, 121, 9);

        GameEffects.clearEffects();
        GameEffects.setActive(false);
        GameEffects.pauseEffects();
        GameEffects.startEffects();
        GameEffects.refreshEffects();

        ScreenUi.drawMainScreen(graphics);
    }

    /**
     * In nightMode the same panel is drawn 26 px higher.
     */
    public static void drawMenuBox() {
        if (nightMode) {
            ScreenUi.drawSplitPanel(94, 137, 63, 86, 8, 6750330, 6750330, 8);
            return;
        }
        ScreenUi.drawSplitPanel(94, 163, 63, 86, 8, 6750330, 6750330, 8);
    }

    /**
     * Slots 5-6, 7-8 and 9-10 share a column each. Slot 4 is column 0, and anything else gives -1.
     */
    public static int keyToColumn(int slot) {
        switch (slot) {
            case 4:
                return 0;
            case 5:
            case 6:
                return 1;
            case 7:
            case 8:
                return 2;
            case 9:
            case 10:
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Drops all level data, sprite tables, map data and cached blocks. lastViewX and lastViewY
     * return to the -10000 sentinel and scrollPending is set, so the next drawWorld redraws the
     * buffer and rechecks scrolling.
     */
    public static void releaseResources() {
        InputState.clearAll();
        sprites = null;
        spriteOrder = null;
        spriteTypes = null;
        InputState.sprites2 = null;
        drawOrder = null;
        drawKeys = null;
        levelGrid = null;
        levelMeta = null;
        levelStrings = null;
        levelData = null;
        spriteGroupD = null;
        spriteGroupA = null;
        spriteGroupB = null;
        spriteGroupC = null;
        roundCount = 0;
        selectedRow = 0;
        saveTimes = null;
        saveStamps = null;
        animFrames = null;
        mapTiles = null;
        mapAttrs = null;
        maps = null;
        currentMap = null;
        tileFlags = null;
        if (mapRenderer != null) {
            mapRenderer.release();
        }
        mapRenderer = null;
        tileImgB = null;
        tileImgA = null;
        tileImgC = null;
        tileImgD = null;
        tileOffsets = null;
        tileFlagsB = null;
        lastViewX = -10000;
        lastViewY = -10000;

        for (int i = 0; i < InputState.count; i++) {
            InputState.slotIdx[i] = -1;
            InputState.ownerType[i] = -1;
            InputState.ownerFlags[i] = -1;
            InputState.ownerA[i] = -1;
            InputState.ownerB[i] = -1;
            InputState.ownerC[i] = -1;
            InputState.ownerD[i] = -1;
        }
        InputState.count = 0;
        scrollTarget = -1;
        scrollStep = 1;
        scrollPending = 1;
        portraitRenderer = null;
        System.gc();
        imageData = null;
        tileData = null;
        cacheBlockD = null;
        soundData = null;
        menuData = null;
        cacheBlockA = null;
        cacheBlockB = null;
        cacheBlockE = null;
        cacheBlockG = null;
        cacheBlockI = null;
        cacheBlockJ = null;
    }

    public static void drawScrollingText(Graphics g, String s, SpriteSheet font, int ax, int ay, int width, boolean doUpdate, int flags) {
        int x = ax;
        int y = ay;

        // Flags shift the clip box: 1 centres it, 8 right-aligns it, 2 centres it vertically, and
        // 0x20 raises it by a full line. The clip is reset to the whole 240 x 300 screen at the
        // end.
        if ((flags & 0x1) != 0) {
            x -= width >> 1;
        }
        if ((flags & 0x8) != 0) {
            x -= width;
        }
        if ((flags & 2) != 0) {
            y -= font.metrics[0] + 2 >> 1;
        }
        if ((flags & 0x20) != 0) {
            y -= font.metrics[0] + 2;
        }

        setClipRect(g, x, y - 2, width, font.metrics[0] + 5);
        font.prepare(s);

        if (SpriteSheet.maxWidth > width && doUpdate) {
            // text wider than the box scrolls one pixel every 25 ms
            if (clockStart != 0L) {
                // One call starts the 25 ms wait and a later call advances the offset. At 80 ms
                // per frame, the text therefore moves one pixel every second frame. scrollOffset
                // is shared by every scrolling text.
                if (System.currentTimeMillis() > clockStart + 25L) {
                    clockStart = 0L;
                    if (++scrollOffset >= SpriteSheet.maxWidth) {
                        // Once the whole text has passed, it re-enters from the right edge of the
                        // box.
                        scrollOffset = -width;
                    }
                }
            } else {
                clockStart = System.currentTimeMillis();
            }
            font.drawText(g, s, ax - scrollOffset, ay, flags);
        } else if (SpriteSheet.maxWidth > width) {
            // Without updates, long text is cut 15 px short and "..." fills the last 15 px.
            font.truncate(s, width - 15);
            SpriteSheet.clipMode = 0;
            SpriteSheet.clipLimit = SpriteSheet.clipTable[0];
            font.drawText(g, s, ax, ay, flags);
            SpriteSheet.clipMode = -1;
            SpriteSheet.clipLimit = -1;
            font.drawText(g, "...", ax + width - 15, ay, flags);
        } else {
            font.drawText(g, s, ax, ay, flags);
        }

        setClipRect(g, 0, 0, 240, 300);
    }

    public static void resetScroll() {
        clockStart = 0L;
        scrollOffset = 0;
    }

    /**
     * Plays clip index if sound is enabled, replacing the current clip subject to priority. Every
     * error is swallowed.
     */
    static void playSound(int index) {
        if (index < 0 || !soundEnabled || index >= soundCount) {
            return;
        }
        try {
            if (soundClips[index] == null) {
                return;
            }
            try {
                // 400 is Player.STARTED. A clip that is already playing is not restarted, except
                // clips 5 and 6, and a lower priorityTable value never interrupts a higher one.
                if (playingIndex >= 0 && soundPlayer.getState() == 400) {
                    if (playingIndex == index && index != 5 && index != 6) {
                        return;
                    }
                    if (priorityTable[index] < priorityTable[playingIndex]) {
                        return;
                    }
                }
                stopSound();
                playingIndex = index;
                // The leading bytes of the clip pick the content type: one four-byte header means
                // WAV, one five-byte header means AMR, and anything else is treated as MIDI.
                if (soundClips[index][0] == 82 && soundClips[index][1] == 73 && soundClips[index][2] == 70 && soundClips[index][3] == 70) {
                    soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[index]), "audio/x-wav");
                } else if (soundClips[index][0] == 35 && soundClips[index][1] == 33 && soundClips[index][2] == 65 && soundClips[index][3] == 77 && soundClips[index][4] == 82) {
                    soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[index]), "audio/amr");
                } else {
                    soundPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[index]), "audio/midi");
                }
                // 100 is Player.UNREALIZED.
                if (soundPlayer.getState() == 100) {
                    soundPlayer.realize();
                }
                soundPlayer.start();
                return;
            } catch (Exception ex) {
            }
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Steps the player down from STARTED (400) to PREFETCHED (300) to REALIZED (200) before
     * closing it, yielding when a state change has not shown yet. playingIndex is cleared first,
     * so playSound treats nothing as playing.
     */
    public static void stopSound() {
        playingIndex = -1;
        if (soundPlayer != null) {
            try {
                if (soundPlayer.getState() == 400) {
                    soundPlayer.stop();
                    if (soundPlayer.getState() != 300) {
                        Thread.yield();
                    }
                }
                if (soundPlayer.getState() == 300) {
                    soundPlayer.deallocate();
                    if (soundPlayer.getState() != 200) {
                        Thread.yield();
                    }
                }
                soundPlayer.close();
                Thread.yield();
                soundPlayer = null;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Resets resourcePos so the next readResource reopens the file and counts from offset 0.
     */
    public static void closeStream() {
        try {
            resourceStream.close();
        } catch (Exception ex) {
        }
        resourceStream = null;
        System.gc();
        resourcePos = 0;
    }

    /**
     * Turns an archive into the string table format readText expects: itemCount + 1 big-endian
     * two-byte start offsets, followed by the data. The offset table is read from byte 3, which
     * matches a two-byte size field.
     */
    public static byte[] readSubArchive(int resource, boolean noCache) {
        byte[] archive = readResource(resource, noCache);

        byte sizeBytes = archive[0];
        int itemCount = 0;
        for (int c = 0; c < sizeBytes; c++) {
            itemCount <<= 8;
            itemCount += archive[c + 1] & 0xff;
        }

        // The last byte of every item is not copied, and the table is one byte smaller than the
        // source header, so the result is itemCount + 1 bytes shorter than the input.
        byte[] result = new byte[archive.length - 1 - itemCount];
        // Data starts right after the table, so 3 items give 8 bytes of offsets.
        int headerSize = (itemCount + 1) << 1;

        int i, offset, start;
        for (i = 0; i < itemCount; i++) {
            offset = 0;
            for (int c = 0; c < sizeBytes; c++) {
                offset <<= 8;
                offset += archive[3 + c + i * sizeBytes] & 0xff;
            }
            start = offset + (itemCount * sizeBytes + 3);
            if (i < itemCount - 1) {
                offset = 0;
                for (int c = 0; c < sizeBytes; c++) {
                    offset <<= 8;
                    offset += archive[3 + c + (i + 1) * sizeBytes] & 0xff;
                }
                offset += itemCount * sizeBytes + 3;
                offset--;
            } else {
                offset = archive.length - 1;
            }
            result[i << 1] = (byte) (headerSize >> 8);
            result[(i << 1) + 1] = (byte) headerSize;
            System.arraycopy(archive, start, result, headerSize, offset - start);
            headerSize += offset - start;
        }
        // The closing entry marks the end of the last item.
        result[i << 1] = (byte) (headerSize >> 8);
        result[(i << 1) + 1] = (byte) headerSize;

        return result;
    }

    /**
     * fs starts with big-endian two-byte offsets; string k runs from entry k up to entry k + 1.
     * Entries 0x0006 and 0x0009 make string 0 bytes 6 to 8. Out-of-range offsets give "!!! no
     * string", and a decoding error gives an empty string.
     */
    public static String readText(byte[] fs, int string) {
        int offset1 = (fs[string << 1] & 0xff) << 8 | fs[(string << 1) + 1] & 0xff;
        int offset2 = (fs[(string + 1) << 1] & 0xff) << 8 | fs[((string + 1) << 1) + 1] & 0xff;
        if (offset1 < fs.length && offset2 <= fs.length) {
            try {
                return SpriteSheet.normalize(new String(fs, offset1, offset2 - offset1, "UTF-8"));
            } catch (Exception e) {
                return "";
            }
        }
        return "!!! no string";
    }

    /**
     * Same as readText, without SpriteSheet.normalize.
     */
    public static String readRawText(byte[] fs, int string) {
        int offset1 = (fs[string << 1] & 0xff) << 8 | fs[(string << 1) + 1] & 0xff;
        int offset2 = (fs[(string + 1) << 1] & 0xff) << 8 | fs[((string + 1) << 1) + 1] & 0xff;
        if (offset1 < fs.length && offset2 <= fs.length) {
            try {
                return new String(fs, offset1, offset2 - offset1, "UTF-8");
            } catch (Exception e) {
                return "";
            }
        }
        return "!!! no string";
    }

    /**
     * Skips by reading into a 1 KB scratch buffer; skipping 2500 bytes takes reads of 1024, 1024
     * and 452.
     */
    private static void skipBytes(InputStream is, int length) throws IOException {
        byte[] b = new byte[1024];
        DataInputStream in = new DataInputStream(is);
        while (length > 1024) {
            in.readFully(b);
            length -= 1024;
        }
        in.readFully(b, 0, length);
    }

    /**
     * Maps a file id from the index block to its resource file name.
     */
    private static InputStream openResource(int resource) {
        Class c = GloftMMN2.instance.getClass();
        String filename = "";
        switch (resource) {
            case 0:
                filename = "RES_GAMELOFT";
                break;
            case 1:
                filename = "RES_SYSTEM";
                break;
            case 2:
                filename = "RES_DLG";
                break;
            case 3:
                filename = "RES_FONT";
                break;
            case 4:
                filename = "RES_SOUNDS";
                break;
            case 5:
                filename = "RES_STRINGS";
                break;
            case 6:
                filename = "RES_STRINGS_2";
                break;
            case 7:
                filename = "RES_STRINGS_3";
                break;
            case 8:
                filename = "RES_STRINGS_4";
                break;
            case 9:
                filename = "RES_STRINGS_5";
                break;
            case 10:
                filename = "RES_WORLDMAP";
                break;
            case 11:
                filename = "RES_ROOM_2";
                break;
            case 12:
                filename = "RES_TEXBLOCK";
                break;
            case 13:
                filename = "RES_ROOM";
                break;
            case 14:
                filename = "RES_ROOM_A";
                break;
            case 15:
                filename = "RES_ROOM_B";
                break;
            case 16:
                filename = "RES_GLOBAL_SPRITES";
                break;
            case 17:
                filename = "RES_HILTON";
                break;
            case 18:
                filename = "RES_HOME";
                break;
            case 19:
                filename = "RES_TOILET";
                break;
            case 20:
                filename = "RES_BAR";
                break;
            case 21:
                filename = "RES_LOUVRE";
                break;
            case 22:
                filename = "RES_CHAMPS_ELYSEES";
                break;
            case 23:
                filename = "RES_EIFFEL";
                break;
            case 24:
                filename = "RES_TOMB_JAIL";
                break;
            case 25:
                filename = "RES_CHARACTER";
                break;
            case 26:
                filename = "RES_MANPARTS";
                break;
            case 27:
                filename = "RES_MANPARTS_2";
                break;
            case 28:
                filename = "RES_MANPARTS_3";
                break;
            case 29:
                filename = "RES_MANPARTS_5";
                break;
            case 30:
                filename = "RES_MANPARTS_6";
                break;
            case 31:
                filename = "RES_WOMANPARTS";
                break;
            case 32:
                filename = "RES_WOMANPARTS_1";
                break;
            case 33:
                filename = "RES_WOMANPARTS_2";
                break;
            case 34:
                filename = "RES_WOMANPARTS_4";
                break;
            case 35:
                filename = "RES_WOMANPARTS_5";
                break;
            default:
                break;
        }
        return c.getResourceAsStream(filename);
    }

    // the index block holds 10 bytes per resource: file id, then length and offset
    public static byte[] readResource(int resource, boolean closeStream) {
        byte fileId = resourceBlock[resource * 10];
        // offset is read big-endian from bytes 6 to 9 of the entry, and length from bytes 2 to 5.
        // Entry 3 therefore reads its offset from bytes 36 to 39.
        int offset = (resourceBlock[resource * 10 + 1 + 1 + 4] & 0xff) << 24 | (resourceBlock[resource * 10 + 1 + 1 + 4 + 1] & 0xff) << 16 | (resourceBlock[resource * 10 + 1 + 1 + 4 + 2] & 0xff) << 8 | resourceBlock[resource * 10 + 1 + 1 + 4 + 3] & 0xff;
        int length = (resourceBlock[resource * 10 + 1 + 1] & 0xff) << 24 | (resourceBlock[resource * 10 + 1 + 1 + 1] & 0xff) << 16 | (resourceBlock[resource * 10 + 1 + 1 + 2] & 0xff) << 8 | resourceBlock[resource * 10 + 1 + 1 + 3] & 0xff;
        // Entries 74 and 76 drop their first byte: the read starts one byte later and is one byte
        // shorter.
        if (resource == 74 || resource == 76) {
            offset++;
            length--;
        }

        // Switching to another file closes the open stream, so the next read starts from the
        // beginning of that file.
        if (resourceIndex != fileId) {
            if (resourceStream != null) {
                closeStream();
            }
            resourceIndex = fileId;
        }

        if (resourceStream == null) {
            resourceStream = openResource(fileId);
            resourcePos = 0;
        }
        // The stream only moves forward. While it stays open, reads from one file must come in
        // ascending offset order; an entry lying before the current position returns null.
        int skipCount = offset - resourcePos;
        if (skipCount < 0) {
            return null;
        }
        try {
            skipBytes(resourceStream, skipCount);
            byte[] data = new byte[length];
            new DataInputStream(resourceStream).readFully(data, 0, length);
            // Closing resets resourcePos to 0. Keeping the stream open advances resourcePos past
            // this entry, so the next skip is measured from here.
            if (closeStream) {
                closeStream();
            } else {
                resourcePos += skipCount + length;
            }
            return data;
        } catch (Exception ex) {
        }
        // A read error also gives null.
        return null;
    }

    public MainCanvas() {
        setFullScreenMode(true);

        startTimeMs = System.currentTimeMillis();

        paintCount = 0;
        currentScreen = 2;
        nextScreen = -1;
        screenChangePending = false;
        firstFrame = true;
        screenTicks = 0;
        screenTime = 0L;
        System.gc();
    }

    public static void startThread() {
        new Thread(GloftMMN2.canvas).start();
    }

    public final void run() {
        stateFlags |= 1;
        try {
            // Resource "0" holds the 2074-byte index used by readResource and loadMap. paint
            // returns early while resourceBlock is still null.
            InputStream resourceAsStream = GloftMMN2.instance.getClass().getResourceAsStream("0");
            resourceBlock = new byte[2074];
            resourceAsStream.read(resourceBlock, 0, 2074);
            resourceAsStream.close();
        } catch (Exception ex) {
        }
        // Bit 1 of stateFlags keeps the loop running; clearing it ends the application.
        while ((stateFlags & 1) != 0) {
            prevTime = startTimeMs;
            deltaTime = (startTimeMs = System.currentTimeMillis()) - prevTime;
            // A clock that goes backwards is treated as a 100 ms step.
            if (deltaTime < 0L) {
                prevTime = startTimeMs;
                deltaTime = 100L;
            }
            // animTick is frozen while screen 4 sits in state 31.
            if (currentScreen != 4 || stateValues == null || stateValues.length == 0 || stateValues[0] != 31) {
                animTick++;
            }

            // Bit 2 of stateFlags is set while the canvas is hidden, and no repaint is requested
            // then.
            if ((stateFlags & 2) == 0) {
                repaint();
                serviceRepaints();
            }

            try {
                // Frames are paced to about 80 ms by sleeping for the remainder.
                if (deltaTime < 80L && deltaTime >= 0L) {
                    Thread.sleep(80L - deltaTime);
                }
            } catch (Exception ex) {
            }

            if (animTick % 10 == 0) {
                System.gc();
            }
        }

        soundPlayer = null;
        Display.getDisplay(GloftMMN2.instance).setCurrent(null);
        GloftMMN2.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        // skipFrames drops that many paints.
        if (skipFrames > 0) {
            skipFrames--;
            return;
        }
        if (resourceBlock == null) {
            return;
        }
        if ((stateFlags & 2) == 0) {
            graphics = g;
            try {
                // Dispatch phases per screen: 0 on its first frame, 1 for update, 2 for draw, and
                // 3 when leaving. Key flags are cleared after the update, so each press is handled
                // once.
                if (firstFrame) {
                    firstFrame = false;
                    screenTicks = 0;
                    screenTime = 0L;
                    GameLoop.dispatchState(currentScreen, 0);
                }
                GameLoop.dispatchState(currentScreen, 1);
                keysPressed = 0;
                keysReleased = 0;
            } catch (Exception exception) {
            }
            // Phase 2 runs even when phase 0 or 1 threw.
            GameLoop.dispatchState(currentScreen, 2);
            if (screenChangePending) {
                GameLoop.dispatchState(currentScreen, 3);
                screenChangePending = false;
                firstFrame = true;
                // Leaving screen 98 keeps the per-screen tables; leaving any other screen drops
                // them.
                if (currentScreen != 98) {
                    spriteDefs = null;
                    stateBytes = null;
                    imageLoaded = null;
                    stateValues = null;
                    images = null;
                }
                currentScreen = nextScreen;
                nextScreen = -1;
            }

            paintCount++;
            screenTicks++;
            screenTime += deltaTime;
        }
    }

    public final void showNotify() {
        // stateValues must be set whenever flagF is false here.
        if (!flagF && stateValues[0] != 1) {
            InputState.player.setMode(6);
        }

        if (InputState.stageKind == 3 && InputState.stageSub == 8) {
            InputState.player.setMode(3);
        }

        introRedraw = true;

        // A screen saved by hideNotify is resumed by forcing state 31. Otherwise a remembered
        // track is restarted, except on screens 4 and 98.
        if (savedScreen != -1) {
            ScreenUi.resetSelection();
            saveX = -1;
            saveY = -1;
            stateBytes[3] = 1;
            stateValues[0] = 31;
        } else if (pendingScreen > -1 && currentScreen != 4 && currentScreen != 98) {
            playSound(pendingScreen);
            pendingScreen = -1;
        }

        if (savedScreen != 9 && imageLoaded != null) {
            imageLoaded[4] = true;
        }
        // Clears the hidden bit and lets the screen handle phase 6.
        if ((stateFlags & 2) != 0) {
            stateFlags &= ~2;
            GameLoop.dispatchState(currentScreen, 6);
        }
        setFullScreenMode(true);

        // Whether stateBytes[1] is set depends on the screen and its state. Screen 4 in state 31
        // either shows effect 10 or restores the saved sub-state.
        if (stateBytes != null) {
            if (currentScreen == 3 && stateBytes[0] == 0) {
                stateBytes[1] = 1;
            } else if (currentScreen == 6 && (stateBytes[0] == 12 || stateBytes[0] == 1)) {
                stateBytes[1] = 1;
            } else if (currentScreen == 4) {
                if (stateValues[0] == 12) {
                    stateBytes[1] = 1;
                } else if (stateValues[0] == 13) {
                    stateBytes[1] = 1;
                } else if (stateValues[0] == 14) {
                    stateBytes[1] = 0;
                } else if (stateValues[0] == 16) {
                    stateBytes[1] = 1;
                } else if (stateValues[0] == 18) {
                    stateBytes[1] = 1;
                } else if (stateValues[0] == 21) {
                    stateBytes[1] = 0;
                } else if (stateValues[0] == 27) {
                    stateBytes[1] = 1;
                } else if (stateValues[0] == 31) {
                    if (!soundOn && savedScreen != 1 && savedScreen != 9 && savedScreen != 2 && savedScreen != 4 && savedScreen != 5 && loadingFlag) {
                        stateBytes[1] = 0;
                        GameEffects.setEffect(10);
                    } else {
                        GameEffects.setEffect(savedScreen);
                        stateValues[1] = savedSubScreen;
                    }
                }
            }
        }

        InputState.flagGate = false;
        needsRedraw = true;
        needsRedrawB = true;
        flagB = true;
    }

    public final void hideNotify() {
        // only a running track 0 is remembered for resuming
        if (pendingScreen == -1) {
            pendingScreen = soundPlayer != null && playingIndex >= 0 && playingIndex < 15 && soundPlayer.getState() == 400 ? playingIndex : -1;
            if (pendingScreen != 0) {
                pendingScreen = -1;
            }
        }
        stopSound();

        // Key state is dropped so that no key stays held across the pause.
        keysHeld = 0;
        keysReleased = 0;
        keysPressed = 0;

        if (stateValues != null && stateValues.length > 0) {
            if (stateValues[0] == 0 && InputState.player != null && InputState.stageKind != 3) {
                InputState.player.setMode(0);
            }

            // Screen 4 remembers its state for resuming only in states 0 to 29 outside the listed
            // ones, and only when roundCount is not 1. State 31 keeps a screen that was already
            // saved.
            if (currentScreen == 4 && stateValues[0] >= 0 && stateValues[0] <= 29 && stateValues[0] != 6 && stateValues[0] != 7
                    && stateValues[0] != 10 && stateValues[0] != 12 && stateValues[0] != 13 && stateValues[0] != 14
                    && stateValues[0] != 15 && stateValues[0] != 16 && stateValues[0] != 17 && stateValues[0] != 18
                    && stateValues[0] != 19 && stateValues[0] != 21 && stateValues[0] != 22 && stateValues[0] != 24
                    && stateValues[0] != 26 && stateValues[0] != 27 && stateValues[0] != 11 && stateValues[0] != 29
                    && roundCount != 1) {
                savedScreen = stateValues[0];
                savedSubScreen = stateValues[1];
                savedX = saveX;
                savedY = saveY;
            } else if (stateValues[0] != 31) {
                savedScreen = -1;
                savedSubScreen = -1;
            }
        } else {
            savedScreen = -1;
            savedSubScreen = -1;
        }

        // Sets the hidden bit only once and lets the screen handle phase 7.
        if ((stateFlags & 2) == 0) {
            stateFlags |= 2;
            GameLoop.dispatchState(currentScreen, 7);
        }
    }

    protected final void keyPressed(int keyCode) {
        // Negative key codes are folded to positive before mapping.
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        int keyFlag = keyCodeToFlag(keyCode);
        keysPressed |= keyFlag;
        // Only the most recent key counts as held.
        keysHeld = 0;
        keysHeld |= keyFlag;
    }

    protected final void keyReleased(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        int keyFlag = keyCodeToFlag(keyCode);
        keysReleased |= keyFlag;
        keysHeld &= ~keyFlag;
    }

    /**
     * Digit codes 48 to 57 (KEY_NUM0 to KEY_NUM9) map to bits 0 to 9, 35 (KEY_POUND) to bit 10 and
     * 42 (KEY_STAR) to bit 11. The other listed codes take higher bits, and unknown codes give 0.
     */
    private static int keyCodeToFlag(int key) {
        switch (key) {
            case 1:
                return 16384;
            case 2:
                return 32768;
            case 5:
                return 65536;
            case 6:
                return 131072;
            case 20:
                return 262144;
            case 21:
                return 4096;
            case 22:
                return 8192;
            case 23:
                return 524288;
            case 24:
                return 1048576;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }

    public static void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}
