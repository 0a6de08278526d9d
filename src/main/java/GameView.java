/*
 * Runs the isometric map scene as static state. updateState loads a stage one step per call,
 * unpacking the map layers, the object records, the sprite images and the tileFlags grid, which
 * packs walk kind, object slot and standing unit into each cell. drawMap keeps a wrap-around
 * off-screen cache of ground tiles, upper tiles and still objects, repaints only the strips a
 * small scroll uncovers, then draws animated objects, units and the pointer live each frame.
 * pickTarget, openMenu, moveUnit, startAction and runScript turn a targeted object or unit into
 * menus, stat changes and story progress, read from frameData, variantTable and defTable.
 * loadFootprints and loadTables must run before stage loading reads footprints or variants.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    public static int selectedIndex;
    /**
     * Index 0 holds the ground tile sheet, 1 the upper tile sheet, and 3 + type the sheet for each
     * object type below 30. resetStage drops every sheet from index 3 up, but keeps the sheet
     * objects at 0 and 1 and only releases their images.
     */
    public static SpriteSheet[] spriteSheets;
    /**
     * One SpriteNode per objectData row, built in step 11. Rows of type 30 or above, or with field
     * 5 equal to -127, stay null, so every reader tests those same conditions before using an
     * entry.
     */
    public static SpriteNode[] actors;
    public static boolean mapDirty = false;
    /**
     * Object records as read from the stage chunk, at most 140 rows. Fields used here: 0 type, 1
     * and 2 screen position, 3 animation or id, 4 palette or parameter, 5 and 6 map cell once step
     * 12 has run, 7 match key for findPlayerActor, 8 flip flag or waypoint link, and 9, set to -1
     * for a preset cell and -2 for a computed one.
     */
    public static short[][] objectData;
    public static short objectCount;
    /**
     * Target of drawLayer. During drawMap it is the off-screen cache's graphics, and it switches
     * to the frame graphics while layer 3 draws the player.
     */
    public static Graphics currentGraphics;
    /**
     * Tile set records of 90 bytes each, starting at tileOffset. The first 45 bytes are fifteen
     * 3-byte ground entries (frame, palette, third byte), followed by fifteen upper entries of the
     * same shape. A frame or palette of 255 means none.
     */
    public static byte[] tileData;
    /**
     * Three bytes per level: the ground layer index, the upper layer index and the tile set index,
     * all read in step 7.
     */
    public static byte[] stageTable;
    /**
     * Unpacked map layers. Each is a byte array whose first two bytes are width and height,
     * followed row by row by one cell value 0-15 per byte. Only the two layers the stage uses are
     * filled.
     */
    public static byte[][] mapLayers;
    /**
     * Walk state per cell, row-major. Bits 0-1 hold the kind: 1 blocked, 2 occupied by the objects
     * listed in objectSlots, 3 used only while step 12 runs. Bits 2-8 hold the slot number and
     * bits 9-13 the unit standing there. For example, 2 | 5 << 2 = 22 marks a cell whose objects
     * sit in objectSlots 20-23.
     */
    public static short[] tileFlags;
    // four object indices per occupied map cell, -1 when free
    public static byte[] objectSlots;
    /**
     * Off-screen cache of 128x115 pixels that drawMap treats as wrapping in both axes, so
     * scrolling only repaints the strips that come into view.
     */
    public static Image screenImage;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Ground layer array (mapLayers[groundLayerIndex]) including its two header bytes. drawLayer
     * and steps 16 and 25 index its cells at 2 + col + row * width.
     */
    public static byte[] groundLayer = null;
    /**
     * Upper layer array (mapLayers[upperLayerIndex]), with the same layout as groundLayer.
     */
    public static byte[] upperLayer = null;
    /**
     * Layer width and height from the ground layer header, kept as signed bytes and used by
     * drawLayer and cartToIso. mapWidth and mapHeight hold the same values read unsigned.
     */
    public static byte mapCols = -1;
    public static byte mapRows = -1;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Rotation basis in 8.8 fixed point. Map x adds 128 to both screen x and screen y, and map y
     * adds -128 and 128. Screen x therefore follows (x - y) / 2 and screen y follows (x + y) / 2
     * before cartToIso applies the tile scale.
     */
    public static int[] isoScaleX = {128, 128};
    public static int[] isoScaleY = {-128, 128};
    /**
     * Index of the ground layer in mapLayers for the current stage.
     */
    public static int groundLayerIndex;
    /**
     * Index of the upper layer. Step 7 reads layers only up to this index, so it must not be below
     * groundLayerIndex, or the ground layer is never unpacked.
     */
    public static int upperLayerIndex;
    public static int tileSetIndex;
    /**
     * Start of the current tile set in tileData: tileSetIndex * 90.
     */
    public static int tileOffset;
    /**
     * Camera top-left in isometric pixel space, the same space as objectData positions and
     * cartToIso output.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * These start far from any real camera, so the first drawMap sees a move larger than 14 pixels
     * and repaints the whole cache.
     */
    public static int lastCameraX = -10000;
    public static int lastCameraY = -10000;
    /**
     * Footprint records, one per object type below 30. Each starts with a length byte and a run of
     * per-animation bytes that readFootprintField splits, followed by a second length-prefixed
     * run.
     */
    private static byte[] footprintData = null;
    /**
     * Start of each of the 30 records in footprintData, filled by loadFootprints and indexed by
     * object type.
     */
    private static short[] footprintOffsets = null;
    /**
     * Text id for each object type, or -1 when the type has no name. pickTarget shows the name of
     * the targeted object.
     */
    private static byte[] nameTable = null;
    /**
     * The level index given to updateState in step 2. placeActors matches saved units whose
     * extraData[0] equals it.
     */
    public static byte loadedPlace;
    /**
     * Map-space cells of the four corners of the area drawLayer last scan-converted: A top-left, B
     * top-right, C bottom-right and D bottom-left in screen terms.
     */
    public static int[] cornerA;
    public static int[] cornerB;
    public static int[] cornerC;
    public static int[] cornerD;
    /**
     * Left and right column bounds, in 8.8 fixed point, for each map row of the area being drawn,
     * starting at row cornerB[1]. There is room for 32 rows.
     */
    public static int[] scanLeft;
    public static int[] scanRight;
    /**
     * Destination rectangle of the current drawLayer call. drawImageIfVisible and the layer 2 pass
     * skip anything outside it.
     */
    private static int clipX;
    public static int clipY;
    public static int clipW;
    public static int clipH;
    /**
     * Objects whose animation has a single frame and whose bounds touch the screen, collected by
     * drawMap when the camera moves. They are drawn into the cache on layer 2 and redrawn over
     * moving things by drawActorsInRect. Holds up to 64 indices.
     */
    public static byte[] visibleIndices;
    public static int visibleCount;
    /**
     * Per tile index 0-14, copied from tileData in step 25. A and B are the ground frame and
     * palette, C and D the upper frame and palette, slotOffsetY the upper third byte at 75
     * percent, and slotFlipped the ground third byte.
     */
    public static byte[] groundFrames;
    public static byte[] groundPalettes;
    public static byte[] upperFrames;
    public static byte[] upperPalettes;
    public static byte[] slotOffsetY;
    public static byte[] slotFlipped;
    /**
     * Footprint fields 1 and 2 from readFootprintField for each object, and each object's
     * animation bounds in screen pixels. All three are filled in step 25.
     */
    public static byte[] footprintSizeX;
    public static byte[] footprintSizeY;
    public static int[][] actorBounds;
    /**
     * True when the stage loads from a save. Step 9 then restores the saved state and the progress
     * bar uses a longer total. The flag is cleared when loading ends.
     */
    public static boolean loadingSave;
    /**
     * Message id queued once loading finishes, or -1 for none.
     */
    public static int pendingMessage;
    public static Graphics screenGraphics;
    /**
     * Index of the unit with an interaction that is nearest to the player, recomputed on every
     * updateActors call; -1 when there is none.
     */
    public static byte nearestIndex;
    /**
     * Number of records in defTable. defOffsets gives each record's start, and itemValues holds
     * one long per record, restored from a save.
     */
    private static int objectDefCount;
    public static byte[] defTable;
    public static int[] defOffsets;
    public static long[] itemValues;
    /**
     * targetReacted is set by updateActorWait once the target's reaction animation has finished,
     * and playerAnimationDone once the player's animation has. moveUnit clears both.
     */
    public static boolean targetReacted;
    public static boolean playerAnimationDone;
    /**
     * Records of 11 bytes: 0 chapter needed (255 for any), 1 object type, 5 action type, which
     * also serves as the menu text id, 6 player animation, 8 speed in bits 1-7 and fast flag in
     * bit 0, 9 target mode, and 10 overlay animation or 255.
     */
    private static int variantCount;
    private static byte[] variantTable;
    /**
     * objectData index of the targeted object, or -1. selectedActor is the GameCanvas.units index
     * of the targeted unit, or -1. pickTarget leaves at most one of the two set.
     */
    public static int targetActor;
    public static int selectedActor;
    /**
     * Frame time accumulated since the target last changed; pickTarget resets it whenever the
     * target changes.
     */
    private static int targetTimer;
    /**
     * Variant index of the action being performed, set by startAction.
     */
    public static byte actionIndex;
    public static byte speedLevel;
    /**
     * Both set by startAction. actionTicks is speedLevel times the player animation's duration,
     * and durationMinutes is the action's length in minutes from defTable field 1. Together they
     * give tickScale and endTime.
     */
    private static int actionTicks;
    private static int durationMinutes;
    public static long endTime;
    public static byte interactionState;
    /**
     * When set, updatePlayer only advances the player animation, without placing or drawing it.
     */
    public static boolean fastAnim;
    public static int actionCount;
    /**
     * SpriteNode of the object used by the current action, set by startAction. currentAnimId keeps
     * the animation it showed before the action.
     */
    public static SpriteNode currentAnim;
    /**
     * Variant byte 9 of the current action. A value of -1 places the player at the target object's
     * markers; any other value uses the first object whose field 7 matches.
     */
    public static byte actorTargetMode;
    public static int currentAnimId;
    /**
     * Destination beside the target unit that moveUnit chose for the player.
     */
    public static int[] clampedPos;
    /**
     * frameData is the menu and dialogue tree walked by frameOffset. stageData is an indexed table
     * read by stageOffset and stageHeader.
     */
    public static byte[] frameData;
    public static byte[] stageData;
    public static byte[] spriteData;
    /**
     * The script and entry moveUnit chose. reactionAnimation is the target's reaction animation
     * and waitCounter the number of frames before it starts, both read from that entry.
     */
    public static int currentMoveIdx;
    public static int currentStep;
    public static int waitCounter;
    public static int reactionAnimation;
    /**
     * Result of matching the chosen topic: 0 when it is found in the target's hitData, 1 when
     * found in its defenseData, 2 when in neither. defenseData is checked last, so it wins when
     * the topic is in both.
     */
    private static int affinity;
    /**
     * Door object found by the last checkDoorAt, or -1.
     */
    public static int hoverDoor;
    /**
     * Pending status messages. Each is a string whose first character is the kind digit, and only
     * element 0 is shown.
     */
    static Vector messageQueue;
    /**
     * Game clock, in units where 1000 make one game minute, as drawClock and startAction count it.
     * lastMinute is the minute drawClock last processed.
     */
    public static long gameTime;
    /**
     * Clock speed factor: set to 100 in step 7 and recomputed by startAction for the length of an
     * action.
     */
    public static long tickScale;
    public static int lastMinute;
    /**
     * Up to four labels written by runScript. Each is a sign, a stat name, '#' and the stat index,
     * and drawStatChanges parses them back.
     */
    public static String[] menuLabels;
    /**
     * Variant indices usable on the object last passed to collectAvailable, and how many there
     * are; room for four.
     */
    public static int[] availableIdx;
    private static int availableCount;
    /**
     * Set when layer 3 draws the pointer over the targeted object, so it is drawn only once per
     * frame. updateActors clears it.
     */
    public static boolean pointerDrawn;
    /**
     * Byte 0 is a story progress value that many branches compare against and advance. Two bytes
     * are saved and restored.
     */
    public static byte[] scriptBytes;
    /**
     * Loading step run by the next updateState call. Cases run from 1 to 25, and a number without
     * a case only advances.
     */
    public static int stepIndex;
    /**
     * Tile indices used by the layer being prepared, marked in steps 16 and 18 so that steps 17
     * and 19 build images only for tiles the map contains.
     */
    public static byte[] usedTiles;
    /**
     * Location id recorded when a load finishes, or -1 for none. The next load starts the player
     * at the door object (type 35) whose field 4 equals it.
     */
    public static byte previousPlace;
    /**
     * hudDirty is true after drawMap repaints any part of the cache. clipDirty makes drawLayer
     * recompute its scanline bounds; it stays set until a drawMap call with no camera movement.
     */
    public static boolean hudDirty;
    private static boolean clipDirty;
    /**
     * Units to draw on layer 3, sorted by depth each frame. While collectPending is true, the next
     * layer 3 pass rebuilds the queue from the cells it scans, then adds the player and fixes
     * drawCount.
     */
    public static Vector drawQueue;
    public static boolean collectPending;
    public static int drawCount;
    /**
     * Four distinct choice positions that openMenu picks at random for category 0, option 0.
     */
    public static int[] shuffledIdx;
    public static boolean introShown;
    /**
     * Two entries per player stat: index 2i holds the value before the last runScript and 2i + 1
     * the value after it. drawStatChanges animates between them.
     */
    public static int[] savedStats;
    /**
     * Set by runScript when stat 13 is applied under action type 11, and restored from a save.
     */
    public static boolean endingFlag;
    // place (0 to 3) whose music the map started, or -1 for none
    public static int currentMusic = -1;

    static {
        cornerA = new int[]{0, 0};
        cornerB = new int[]{0, 0};
        cornerC = new int[]{0, 0};
        cornerD = new int[]{0, 0};
        scanLeft = new int[32];
        scanRight = new int[32];
        visibleIndices = new byte[64];
        pendingMessage = -1;
        defTable = null;
        defOffsets = null;
        itemValues = null;
        actionIndex = -1;
        clampedPos = new int[]{0, 0};
        messageQueue = new Vector();
        previousPlace = -1;
        hudDirty = true;
        clipDirty = true;
        drawQueue = new Vector();
        collectPending = true;
        drawCount = 0;
        shuffledIdx = new int[4];
        introShown = false;
        endingFlag = false;
    }

    /**
     * Loads the font sheet from resource 1, chunk 0, and builds charIndexMap, which turns a byte
     * code into a frame index. Codes never assigned stay at frame 0. Later assignments overwrite
     * earlier ones, so the explicit entries at the end take precedence.
     */
    public static void initFontTable() {
        GloftMMN2.openResource("/1");
        (GameCanvas.textRenderer = new SpriteSheet()).load(GloftMMN2.readPackEntry(0), 0, 2, false);
        // Symbol codes given as signed bytes. Entry i is mapped to frame 39 + i below, and codes
        // of 128 or more appear negative here.
        byte[] specialChars = {46, 44, 33, -95, 63, -65, 39, 34, 58, 59, 36, -64, -63, -62, -60, -61, -56, -55, -54,
                -53, -52, -51, -50, -49, -46, -45, -44, -42, -43, -39, -38, -37, -36, -57, 64, 40, 41, 45, 43, 47, 94,
                40, 41, 37, 62, 93};
        GloftMMN2.closeResource();
        // The images are built while the raw pixel data is still loaded, and clearPixelData
        // releases that data afterwards, so these calls must come first.
        GameCanvas.textRenderer.buildFrameImages(1, 0, -1, -1, 0, 1);
        GameCanvas.textRenderer.buildFrameImages(0, 0, -1, -1, 1, 1);
        GameCanvas.textRenderer.clearPixelData();
        GameCanvas.textRenderer.charIndexMap = new byte[256];
        // Capital letters take frames 3 to 28; for example 'C' (67) gives 67 - 65 + 3 = 5.
        for (int ch = 65; ch <= 90; ch++) {
            GameCanvas.textRenderer.charIndexMap[ch] = (byte) (ch - 65 + 3);
        }
        // Digits follow the letters at frames 29 to 38; for example '5' (53) gives 53 - 48 + 29 =
        // 34.
        for (int ch = 48; ch <= 57; ch++) {
            GameCanvas.textRenderer.charIndexMap[ch] = (byte) (ch - 48 + 26 + 3);
        }
        // Masking with 0xff turns negative bytes into codes 128-255. A code listed twice ends up
        // with its later index.
        for (int i = 0; i < specialChars.length; i++) {
            GameCanvas.textRenderer.charIndexMap[specialChars[i] & 0xff] = (byte) (39 + i);
        }
        // These fixed assignments run after the loops, so they replace anything set earlier. For
        // example, code 64 gets frame 69 instead of the frame the symbol list gave it.
        GameCanvas.textRenderer.charIndexMap[169] = 79;
        // CODE_PAIRS is read as pairs, and the second element of pair i becomes the frame for code
        // 230 + i.
        for (int i = 0; i < KeyCharMap.CODE_PAIRS.length >> 1; i++) {
            GameCanvas.textRenderer.charIndexMap[230 + i] = (byte) KeyCharMap.CODE_PAIRS[(i << 1) + 1];
        }
        GameCanvas.textRenderer.charIndexMap[221] = 108;
        GameCanvas.textRenderer.charIndexMap[209] = 1;
        GameCanvas.textRenderer.charIndexMap[64] = 69;
        GameCanvas.textRenderer.charIndexMap[218] = 70;
        GameCanvas.textRenderer.charIndexMap[199] = 86;
        GameCanvas.textRenderer.charIndexMap[220] = 72;
        GameCanvas.textRenderer.setLineSpacing();
    }

    /**
     * Replaces the palettes of sheet with ones read from chunk 1 of the open resource: a color
     * count byte, one skipped byte, then, for each of the sheet's paletteCount palettes, that many
     * 16-bit little-endian colors converted by rgb555ToArgb. A read failure ends the method
     * quietly, leaving the palettes filled so far.
     */
    private static void loadPalettes(int index, SpriteSheet sheet) {
        try {
            GloftMMN2.selectEntry(1);
            int colorCount = GloftMMN2.readUnsignedByte();
            GloftMMN2.readUnsignedByte();
            int paletteCount = sheet.paletteCount;
            for (int p = 0; p < paletteCount; p++) {
                sheet.palettes[p] = new int[colorCount];
                for (int c = 0; c < colorCount; c++) {
                    // Low byte first: the bytes 0x1F and 0x80 form 0x801F.
                    sheet.palettes[p][c] = rgb555ToArgb(GloftMMN2.readUnsignedByte() | GloftMMN2.readUnsignedByte() << 8);
                }
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Drops stage-specific data so the next stage can load: actors, object tables, the walk grid,
     * per-tile tables and the map layer aliases. Object sheets from index 3 up are discarded,
     * while sheets 0 and 1 keep their objects and only lose their images. Targeting is turned back
     * on and Player.spare is reset to 0.
     */
    public static void resetStage() {
        tileFlags = null;
        objectSlots = null;
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                actors[i] = null;
            }
        }
        actors = null;
        if (spriteSheets != null) {
            for (int i = 3; i < spriteSheets.length; i++) {
                spriteSheets[i] = null;
            }
            if (spriteSheets[0] != null) {
                spriteSheets[0].images = null;
            }
            if (spriteSheets[1] != null) {
                spriteSheets[1].images = null;
            }
        }
        groundFrames = null;
        groundPalettes = null;
        upperFrames = null;
        upperPalettes = null;
        slotOffsetY = null;
        slotFlipped = null;
        footprintSizeX = null;
        footprintSizeY = null;
        actorBounds = null;
        currentAnim = null;
        objectData = null;
        tileFlags = null;
        objectSlots = null;
        groundLayer = null;
        upperLayer = null;
        GameCanvas.inputEnabled = true;
        Player.spare = 0;
    }

    /**
     * Runs the loading step chosen by stepIndex, draws the progress bar, increments stepIndex and
     * returns false. Step 25 finishes the stage and returns true without incrementing. The steps
     * depend on one another in order: 7 needs stageTable and tileData, 10 and 11 need the objects
     * from 8, 12 needs the footprint table from loadFootprints, and 25 needs actors. level
     * selects the stage row, the object chunk and the triggers.
     */
    public static boolean updateState(Graphics graphics, int level) {
        Player player = GameCanvas.units[0];
        switch (stepIndex) {
            case 1:
                // Step 1 makes the next layer 3 pass rebuild the draw queue, clears pending
                // messages and prompts, drops the selection and blanks the screen.
                collectPending = true;
                drawQueue.removeAllElements();
                GloftMMN2.stopSound();
                MenuRenderer.drawSoftKeys();
                Player.messages.removeAllElements();
                Player.clearQueue();
                Player.introDone = false;
                GameCanvas.slideActive = false;
                GameCanvas.slideDone = false;
                selectedIndex = -1;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 128);
                break;
            case 2:
                loadedPlace = (byte) level;
                break;
            case 3:
                pendingMessage = -1;
                // A non-zero loadPhase resets the player state before the stage is built.
                if (GameCanvas.loadPhase != 0) {
                    Player.resetState();
                    Player.checkTimers(true);
                }
                menuLabels = new String[4];
                break;
            case 4:
                resetAnimations();
                break;
            case 5:
                // resetStage already clears the layer aliases; mapLayers is dropped here as well
                // before step 7 allocates new arrays.
                resetStage();
                groundLayer = null;
                upperLayer = null;
                mapLayers = null;
                break;
            case 6:
                for (int i = 0; i < 5; i++) {}
                break;
            case 7: {
                // Step 7 creates the 128x115 cache for the play area, which is drawn 10 pixels
                // down on the 128x128 screen, then reads this level's map layers.
                screenWidth = 128;
                screenHeight = 115;
                screenGraphics = (screenImage = Image.createImage(screenWidth, screenHeight)).getGraphics();
                tickScale = 100L;
                // Three bytes per level; for example, level 2 reads stageTable[6] to
                // stageTable[8].
                int stageIndex = 3 * level;
                groundLayerIndex = stageTable[stageIndex];
                upperLayerIndex = stageTable[stageIndex + 1];
                tileSetIndex = stageTable[stageIndex + 2];
                GloftMMN2.openResource("/7");
                GloftMMN2.selectEntry(2);
                // Chunk 2 starts with the layer count. Each layer then has width and height bytes
                // and width * height / 2 packed bytes. Layers are read in order only up to
                // upperLayerIndex, and all but the ground and upper layers are skipped.
                mapLayers = new byte[GloftMMN2.readUnsignedByte()][];
                for (int layer = 0; layer <= upperLayerIndex; layer++) {
                    int width = GloftMMN2.readUnsignedByte();
                    int height = GloftMMN2.readUnsignedByte();
                    int packedSize = width * height >> 1;
                    if (layer != groundLayerIndex && layer != upperLayerIndex) {
                        GloftMMN2.skip(packedSize);
                    } else {
                        // two 4-bit cells per byte, preceded by width and height
                        int pos = 0;
                        mapLayers[layer] = new byte[width * height + 2];
                        mapLayers[layer][pos++] = (byte) width;
                        mapLayers[layer][pos++] = (byte) height;
                        for (int k = 0; k < packedSize; k++) {
                            int packed = GloftMMN2.readUnsignedByte();
                            // High nibble first: the packed byte 0x3A gives cells 3 and 10.
                            mapLayers[layer][pos++] = (byte) (packed >> 4 & 0xf);
                            mapLayers[layer][pos++] = (byte) (packed & 0xf);
                        }
                    }
                }
                GloftMMN2.closeResource();
                groundLayer = mapLayers[groundLayerIndex];
                upperLayer = mapLayers[upperLayerIndex];
                // mapCols and mapRows keep the signed byte values, while mapWidth and mapHeight
                // read the same header unsigned.
                mapCols = groundLayer[0];
                mapRows = groundLayer[1];
                // Each tile set takes 90 bytes of tileData, so tile set 2 starts at 180.
                tileOffset = tileSetIndex * 90;
                int width = mapLayers[groundLayerIndex][0] & 0xff;
                int height = mapLayers[groundLayerIndex][1] & 0xff;
                mapWidth = width;
                mapHeight = height;
                break;
            }
            case 8: {
                // Step 8: chunk level of resource 12 holds object records, each a length byte
                // followed by that many little-endian shorts. A zero length ends the list, and at
                // most 140 records fit.
                GloftMMN2.openResource("/12");
                GloftMMN2.selectEntry(level);
                objectData = new short[140][];
                objectCount = 0;
                int length;
                while ((length = GloftMMN2.readUnsignedByte()) != 0) {
                    objectData[objectCount] = new short[length];
                    for (int i = 0; i < length; i++) {
                        objectData[objectCount][i] = (short) (GloftMMN2.readUnsignedByte() | GloftMMN2.readUnsignedByte() << 8);
                    }
                    objectCount++;
                }
                GloftMMN2.closeResource();
                int startIndex;
                // The player starts at the centre of the cell under the first type 32 object. If a
                // location id was recorded when the previous load finished, the door (type 35)
                // with that id in field 4 takes precedence; for example, coming from location 3
                // places the player at the door whose field 4 is 3.
                if ((startIndex = findObjectIndex(32, -1)) >= 0) {
                    computeTileCenter(startIndex, GameCanvas.units[0].position);
                }
                if (previousPlace >= 0) {
                    for (int i = 0; i < objectCount; i++) {
                        if (objectData[i][0] == 35 && objectData[i][4] == previousPlace) {
                            computeTileCenter(i, GameCanvas.units[0].position);
                            break;
                        }
                    }
                }
                break;
            }
            case 9: {
                // When loading a save, step 9 copies state out of GameCanvas.saveData at fixed
                // offsets: 2 stats, 27 and 31 position, 35 stat 24, 40 clock, 48 progress bytes,
                // 50 quest states, 58 unlock flags, 62 sixteen 8-byte timers, 238 player saveData,
                // 278 item values, 815 a 168-byte buffer, 983 text flags, 987 text, 1520 name, and
                // 1530 the other units.
                if (loadingSave) {
                    byte[] save = GameCanvas.saveData;
                    System.arraycopy(save, 48, scriptBytes, 0, 2);
                    for (int i = 0; i < Player.recordCount; i++) {
                        // Stats 3, 5 and 7 are read unsigned (0-255); every other stat byte is
                        // sign-extended.
                        if (i >= 2 && i <= 7 && (i - 2) % 2 == 1) {
                            player.stats[i] = save[2 + i] & 0xff;
                        } else {
                            player.stats[i] = save[2 + i];
                        }
                    }
                    GameCanvas.actors[0].model = GameCanvas.characterSheets[player.stats[0]];
                    player.position[0] = GameCanvas.readInt(save, 27);
                    player.position[1] = GameCanvas.readInt(save, 31);
                    player.stats[24] = GameCanvas.readInt(save, 35);
                    gameTime = GameCanvas.readLong(save, 40);
                    System.arraycopy(save, 50, Player.questStates, 0, Player.questStates.length);
                    for (int i = 0; i < Player.unlocked.length; i++) {
                        Player.unlocked[i] = save[58 + i] == 1;
                    }
                    for (int i = 0; i < 16; i++) {
                        Player.timers[i] = GameCanvas.readLong(save, 62 + (i << 3));
                    }
                    System.arraycopy(save, 238, player.saveData, 0, player.saveData.length);
                    for (int i = 0; i < itemValues.length; i++) {
                        itemValues[i] = GameCanvas.readLong(save, 278 + (i << 3));
                    }
                    for (int i = 0; i < 168; i++) {
                        Player.buffer[i] = save[815 + i] & 0xff;
                    }
                    Player.textFlags = GameCanvas.readInt(save, 983);
                    Player.currentText = "";
                    // The text is read one byte per character, up to a zero byte or 200
                    // characters.
                    for (int i = 0; i < 200 && save[987 + i] != 0; i++) {
                        Player.currentText = Player.currentText + String.valueOf((char) (save[987 + i] & 0xff));
                    }
                    int nameLength;
                    // The name ends at the first byte equal to -127, or after 10 bytes.
                    for (nameLength = 0; nameLength < 10 && save[1520 + nameLength] != -127; nameLength++) {}
                    GameCanvas.promptText = new String(save, 1520, nameLength);
                    // Every unit except the player is cleared before the saved ones are rebuilt.
                    for (int i = 1; i < GameCanvas.units.length; i++) {
                        GameCanvas.units[i] = null;
                    }
                    for (int i = 1; i < GameCanvas.actors.length; i++) {
                        GameCanvas.actors[i] = null;
                    }
                    // sixteen saved units of 49 bytes each
                    for (int slot = 0; slot < 16; slot++) {
                        int base = 1530 + slot * 49;
                        byte unitIndex;
                        // Byte 0 of a record is the unit index, and 0 or less marks an empty
                        // record. It is followed by 24 stat bytes, 21 state bytes and 3 extra
                        // bytes.
                        if ((unitIndex = save[base]) > 0) {
                            GameCanvas.units[unitIndex] = null;
                            GameCanvas.units[unitIndex] = new Player(-1, -1, -1, true, true);
                            Player unit = GameCanvas.units[unitIndex];
                            for (int k = 0; k < 24; k++) {
                                unit.stats[k] = save[base + 1 + k];
                            }
                            unit.stats[1] += 145;
                            System.arraycopy(save, base + 25, unit.state, 0, 21);
                            // Setting state[18] to -1 makes updateActors snap the unit back to its
                            // spawn object and reload its first waypoint on its next walk step.
                            unit.state[18] = -1;
                            unit.state[3] = 0;
                            unit.extraData = new byte[3];
                            System.arraycopy(save, base + 46, unit.extraData, 0, 3);
                            // The unit takes the first free animation slot, and the slot index is
                            // stored in state[5]. Slot 0 also gets an overlay animation on the
                            // same sheet.
                            for (int animSlot = 0; animSlot < GameCanvas.actors.length; animSlot++) {
                                if (GameCanvas.actors[animSlot] == null) {
                                    int sheetIndex = unit.stats[0];
                                    unit.state[5] = (byte) animSlot;
                                    GameCanvas.actors[animSlot] =
                                            new SpriteNode(GameCanvas.characterSheets[sheetIndex], 0, 0, null);
                                    if (animSlot == 0) {
                                        GameCanvas.menuItems[0] =
                                                new SpriteNode(GameCanvas.characterSheets[sheetIndex], 0, 0, null);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                int firstTile;
                if ((firstTile = groundLayer[3] & 0xf) > 0 && (tileData[tileOffset + (firstTile - 1) * 3 + 2] & 0xff) != 0) {}
                break;
            }
            case 10: {
                // Step 10 loads sheets only for the object types present in this stage.
                actors = new SpriteNode[objectCount];
                byte[] usedTypes = new byte[30];
                for (int i = 0; i < objectCount; i++) {
                    short type;
                    if ((type = objectData[i][0]) < 30) {
                        usedTypes[type] = 1;
                    }
                }
                int packSize = -1;
                // Types are numbered across four packs using the first pack's entry count; with 8
                // entries per pack, entry 3 of pack 2 is type 3 + 2 * 8 = 19. Only types below 30
                // are loaded, into spriteSheets[3 + type].
                for (int pack = 0; pack < 4; pack++) {
                    if (pack == 0) {
                        GloftMMN2.openResource("/13");
                    } else if (pack == 1) {
                        GloftMMN2.openResource("/14");
                    } else if (pack == 2) {
                        GloftMMN2.openResource("/15");
                    } else {
                        GloftMMN2.openResource("/16");
                    }
                    if (pack == 0) {
                        packSize = GloftMMN2.entryCount;
                    }
                    for (int entry = 0; entry < GloftMMN2.entryCount; entry++) {
                        int type;
                        if ((type = entry + pack * packSize) < 30 && usedTypes[type] == 1) {
                            MenuRenderer.createEntry(entry, spriteSheets, 3 + type, false, false, -1, false);
                            SpriteSheet sheet = spriteSheets[3 + type];
                            for (int p = 0; p < sheet.palettes.length; p++) {
                                if (sheet.palettes[p] != null) {
                                    // Color 0 becomes ARGB 0, which is fully transparent, in every
                                    // palette.
                                    sheet.palettes[p][0] = 0;
                                }
                            }
                        }
                    }
                    GloftMMN2.closeResource();
                }
                break;
            }
            case 11:
                // Step 11 creates a SpriteNode for each drawable object (type below 30, field 5
                // not -127) and builds the images its palette and flip need.
                for (int i = 0; i < objectCount; i++) {
                    short type;
                    if ((type = objectData[i][0]) < 30 && objectData[i][5] != -127) {
                        short posX = objectData[i][1];
                        short posY = objectData[i][2];
                        SpriteSheet sheet = spriteSheets[3 + type];
                        actors[i] = new SpriteNode(sheet, posX, posY, null);
                        SpriteNode anim = actors[i];
                        short animId = objectData[i][3];
                        short palette = objectData[i][4];
                        objectData[i][3] = animId;
                        anim.setSeq(animId);
                        if (objectData[i][8] == 1) {
                            anim.transform = 1;
                        }
                        int frameCount = anim.model.sequenceCounts[anim.seqIndex] & 0xff;
                        anim.frameTick = 0;
                        // The start frame comes from the x position; for example, x 37 with 4
                        // frames starts at frame 1.
                        anim.frameIndex = posX % frameCount;
                        short paletteIndex = palette;
                        if (palette < 0) {
                            // negative palette picks a random animation
                            paletteIndex = 0;
                            objectData[i][4] = 0;
                            int sequenceCount = anim.model.sequenceCounts.length;
                            // Taking Math.abs before the modulo keeps the pick between 0 and
                            // sequenceCount - 1. The chosen sequence is written back into field 3
                            // so later steps use it.
                            int randomAnim = Math.abs(GloftMMN2.random.nextInt()) % sequenceCount;
                            objectData[i][3] = (short) randomAnim;
                            anim.setSeq(randomAnim);
                        } else {
                            objectData[i][4] = paletteIndex;
                        }
                        // Flag 2 requests mirrored images and flag 1 normal ones. Images are built
                        // only when that palette and orientation do not exist yet.
                        int flags = objectData[i][8] == 1 ? 2 : 1;
                        if (sheet.images == null || sheet.images[paletteIndex] == null || (sheet.drawFlags & flags) == 0) {
                            sheet.buildFrameImages(paletteIndex, 0, -1, -1, paletteIndex, flags);
                        }
                    }
                }
                // Once all images exist, the raw pixel data of the object sheets is released.
                for (int i = 3; i < spriteSheets.length; i++) {
                    if (spriteSheets[i] != null) {
                        spriteSheets[i].clearPixelData();
                    }
                }
                break;
            case 12: {
                // Step 12 builds tileFlags from the ground layer and triggers, then registers
                // every object's footprint in objectSlots.
                byte[] groundLayer = mapLayers[groundLayerIndex];
                tileFlags = new short[mapWidth * mapHeight];
                objectSlots = new byte[512];
                for (int row = 0; row < mapHeight; row++) {
                    for (int col = 0; col < mapWidth; col++) {
                        int flag = 0;
                        int tile = groundLayer[2 + col + row * mapWidth] & 0xf;
                        byte triggerType = 0;
                        int trigger;
                        // Searches GameCanvas.tileTriggers, three bytes per entry
                        // (level, tile - 1, type), for an entry of this level and tile with type 1.
                        // The loop ends either at that entry or at the end of the table.
                        for (trigger = 0; trigger < GameCanvas.tileTriggers.length / 3
                                && (GameCanvas.tileTriggers[trigger * 3] != level
                                || GameCanvas.tileTriggers[trigger * 3 + 1] + 1 != tile
                                || (triggerType = GameCanvas.tileTriggers[trigger * 3 + 2]) != 1); trigger++) {}
                        // A type 1 trigger marks the cell 3, so an object placed on it can still
                        // turn it into kind 2; any 3 left over afterwards becomes blocked. Without
                        // a trigger, an empty cell (tile 0) or a tile whose ground third byte is
                        // non-zero is blocked.
                        if (trigger != GameCanvas.tileTriggers.length / 3) {
                            if (triggerType == 1) {
                                flag = 3;
                            }
                        } else if (tile == 0 || (tileData[tileOffset + (tile - 1) * 3 + 2] & 0xff) != 0) {
                            flag = 1;
                        }
                        tileFlags[col + row * mapWidth] = (short) flag;
                    }
                }
                int nextSlot = 0;
                // Every slot entry starts free (-1); the 512 bytes give 128 slots of four entries.
                for (int i = 0; i < objectSlots.length; i++) {
                    objectSlots[i] = -1;
                }
                for (int obj = 0; obj < objectCount; obj++) {
                    short type;
                    // Types 30 and above are markers and always occupy a single cell.
                    int isMarker = (type = objectData[obj][0]) >= 30 ? 1 : 0;
                    int sizeX = -1;
                    int sizeY = -1;
                    if (isMarker == 0) {
                        short anim = objectData[obj][3];
                        sizeX = readFootprintField(type, 1, anim);
                        sizeY = readFootprintField(type, 2, anim);
                    }
                    // Footprints wider than 4 are treated as a single cell.
                    if (sizeX > 4 || isMarker != 0) {
                        sizeX = 1;
                        sizeY = 1;
                    }
                    int flipped = isMarker == 0 && objectData[obj][8] == 1 ? 1 : 0;
                    int[] cell = {0, 0};
                    short fixedX;
                    short fixedY;
                    if (isMarker != 0) {
                        fixedX = -1;
                        fixedY = -1;
                    } else {
                        fixedX = objectData[obj][5];
                        fixedY = objectData[obj][6];
                    }
                    // A preset cell in fields 5 and 6 is used with the two fields swapped and each
                    // increased by one, and field 9 is set to -1. Otherwise field 9 becomes -2 and
                    // the cell comes from the screen position, nudged by +14 and -7 for markers,
                    // -7 for flipped objects and +7 for others, then converted by isoToCart, whose
                    // 8.8 result shifted right by 8 gives whole cells.
                    if (isMarker == 0 && fixedX != -1 && fixedY != -1) {
                        cell[0] = objectData[obj][6] + 1;
                        cell[1] = objectData[obj][5] + 1;
                        if (isMarker == 0) {
                            objectData[obj][9] = -1;
                        }
                    } else {
                        if (isMarker == 0) {
                            objectData[obj][9] = -2;
                        }
                        int px = objectData[obj][1];
                        int py = objectData[obj][2];
                        if (isMarker != 0) {
                            px += 14;
                            py -= 7;
                        } else if (flipped != 0) {
                            px -= 7;
                        } else {
                            px += 7;
                        }
                        isoToCart(px, py, cell);
                        cell[0] >>= 8;
                        cell[1] >>= 8;
                    }
                    // The unclamped cell is stored back into fields 5 and 6, which
                    // drawActorsInRect, openMenu and findActorTarget later read. A -127 in
                    // field 5 (no object) stays.
                    if (isMarker == 0 && fixedX != -127) {
                        objectData[obj][5] = (short) cell[0];
                        objectData[obj][6] = (short) cell[1];
                    }
                    if (cell[0] < 0) {
                        cell[0] = 0;
                    }
                    if (cell[1] < 0) {
                        cell[1] = 0;
                    }
                    // A mirrored footprint swaps its two sizes and moves its origin so that the
                    // block covers the mirrored cells.
                    if (flipped != 0) {
                        int swap = sizeX;
                        sizeX = sizeY;
                        sizeY = swap;
                        cell[0] -= sizeY - 1;
                        cell[1] += sizeX - 1;
                    }
                    // x runs over sizeY cells and y runs downward over sizeX cells; for example,
                    // sizeX 2 and sizeY 3 at (4, 6) cover x 4 to 6 at y 6 and 5. Cells outside the
                    // map are skipped.
                    for (int dx = 0; dx < sizeY; dx++) {
                        for (int dy = 0; dy < sizeX; dy++) {
                            int cx = cell[0] + dx;
                            int cy = cell[1] - dy;
                            if (cx >= 0 && cx < mapWidth && cy >= 0 && cy < mapHeight) {
                                short flag;
                                int slot;
                                // A cell that already holds objects reuses its slot; otherwise a
                                // new slot is taken, even for a cell that stays blocked below.
                                // Each slot has four entries, and a fifth object on the same slot
                                // is not recorded.
                                if (((flag = tileFlags[cx + cy * mapWidth]) & 3) == 2) {
                                    slot = (flag & 0x1fc) >> 2;
                                    for (int k = 0; k < 4; k++) {}
                                } else {
                                    slot = nextSlot++;
                                }
                                for (int k = 0; k < 4; k++) {
                                    if (objectSlots[(slot << 2) + k] == -1) {
                                        objectSlots[(slot << 2) + k] = (byte) obj;
                                        break;
                                    }
                                }
                                short current;
                                // Blocked cells keep kind 1, and cells holding either of the two
                                // listed high-bit values are left as they are. All other cells,
                                // including trigger cells (3), become kind 2 pointing at the slot.
                                if ((current = tileFlags[cx + cy * mapWidth]) != 1 && current != 16384
                                        && current != -32768) {
                                    tileFlags[cx + cy * mapWidth] = (short) (2 | slot << 2);
                                }
                            }
                        }
                    }
                }
                // Trigger cells that no object covered become plain blocked cells.
                for (int i = 0; i < tileFlags.length; i++) {
                    if (tileFlags[i] == 3) {
                        tileFlags[i] = 1;
                    }
                }
                break;
            }
            case 13:
                Player.loadResources(false);
                if (!loadingSave && GameCanvas.loadPhase != 2) {
                    break;
                }
                Player.loadResources(true);
                Player.loadResources(false);
                break;
            case 14:
                Player.nextImageSets[0] = 0;
                Player.nextImageSets[1] = 0;
                GameCanvas.units[0].buildFrames(7 + (GameCanvas.units[0].stats[0] << 1), 0, true);
                Player.nextImageSets[GameCanvas.units[0].stats[0]] = 1;
                break;
            case 15: {
                // Step 15 places the units, then applies stats[9] from saveData 2347 onward, one
                // byte per unit type, but only when at least one of the saved bytes is non-zero.
                placeActors();
                int noSavedMood = 1;
                if (GameCanvas.saveData != null) {
                    for (int i = 1; i < GameCanvas.units.length; i++) {
                        if (GameCanvas.saveData[2346 + i] != 0) {
                            noSavedMood = 0;
                        }
                    }
                    for (int type = 1; type < 16; type++) {
                        int unitIndex;
                        if (noSavedMood == 0 && (unitIndex = findActorByType(type)) >= 0) {
                            GameCanvas.units[unitIndex].stats[9] = GameCanvas.saveData[2346 + type];
                        }
                    }
                    // A saved flag can only switch these flags on, never off. The option level is
                    // taken only when its saved byte is non-zero.
                    Player.pendingSave = (GameCanvas.saveData[2366] == 1 || Player.pendingSave);
                    Player.changed = (GameCanvas.saveData[2367] == 1) || Player.changed;
                    if (GameCanvas.saveData[2368] != 0) {
                        GameCanvas.targetId = GameCanvas.saveData[2368];
                    }
                    GameCanvas.targetIsUnit = (GameCanvas.saveData[2369] == 1) || GameCanvas.targetIsUnit;
                    Player.cameraSynced = false;
                    endingFlag = (GameCanvas.saveData[2370] == 1) || endingFlag;
                    Player.actionCounter = GameCanvas.saveData[2371] & 0xff;
                    // With no saved values, location 1 gives the slotA unit a stats[9] of 100.
                    if (noSavedMood != 0 && GameCanvas.place == 1) {
                        GameCanvas.units[findActorByType(Player.slotA)].stats[9] = 100;
                    }
                }
                break;
            }
            case 16: {
                // Step 16 loads the ground tile sheet from resource 10 with its palettes, then
                // marks which of the 15 ground tiles the ground layer uses. A cell value v above 0
                // means tile v - 1.
                GloftMMN2.openResource("/10");
                MenuRenderer.createEntry(0, spriteSheets, 0, false, false, 256, false);
                loadPalettes(1, spriteSheets[0]);
                GloftMMN2.closeResource();
                usedTiles = new byte[16];
                int cellCount = mapCols * mapRows;
                for (int i = 0; i < cellCount; i++) {
                    int tile;
                    if ((tile = groundLayer[2 + i] & 0xf) > 0) {
                        tile--;
                        usedTiles[tile] = 1;
                    }
                }
                break;
            }
            case 17:
                for (int i = 0; i < 15; i++) {
                    if (usedTiles[i] != 0) {
                        // Palette 255 falls back to 0, and frame 255 builds nothing for that tile.
                        int palette = tileData[tileOffset + i * 3 + 1] & 0xff;
                        int frame = tileData[tileOffset + i * 3] & 0xff;
                        if (palette == 255) {
                            palette = 0;
                        }
                        if (frame != 255) {
                            spriteSheets[0].buildFrameImages(palette, frame, frame, -1, palette, 1);
                        }
                    }
                }
                // Once the images exist, the marks, the raw pixels and the palettes are released.
                usedTiles = null;
                spriteSheets[0].clearPixelData();
                spriteSheets[0].releasePalettes();
                break;
            case 18: {
                // Steps 18 and 19 repeat 16 and 17 for the upper layer, using resource 11, sheet 1
                // and tile entries that start 45 bytes later.
                GloftMMN2.openResource("/11");
                MenuRenderer.createEntry(0, spriteSheets, 1, false, false, 64, false);
                loadPalettes(1, spriteSheets[1]);
                GloftMMN2.closeResource();
                usedTiles = new byte[16];
                int cellCount = mapCols * mapRows;
                for (int i = 0; i < cellCount; i++) {
                    int tile;
                    if ((tile = upperLayer[2 + i] & 0xf) > 0) {
                        tile--;
                        usedTiles[tile] = 1;
                    }
                }
                break;
            }
            case 19:
                for (int i = 0; i < 15; i++) {
                    if (usedTiles[i] != 0) {
                        int palette = tileData[tileOffset + 45 + i * 3 + 1] & 0xff;
                        int frame = tileData[tileOffset + 45 + i * 3] & 0xff;
                        if (palette == 255) {
                            palette = 0;
                        }
                        if (frame != 255) {
                            spriteSheets[1].buildFrameImages(palette, frame, frame, -1, palette, 1);
                        }
                    }
                }
                spriteSheets[1].clearPixelData();
                spriteSheets[1].releasePalettes();
                break;
            case 21:
                GloftMMN2.loadPack("/2", 1 + GameCanvas.sideFlag);
                break;
            case 25:
                // Step 25 finishes loading. It drops the shared decode buffers, builds the
                // per-tile tables and the per-object footprints and bounds used while drawing,
                // then resets selection, camera and game mode.
                SpriteSheet.scratchBuffer = null;
                SpriteSheet.pngBuffer = null;
                groundFrames = new byte[15];
                groundPalettes = new byte[15];
                upperFrames = new byte[15];
                upperPalettes = new byte[15];
                slotOffsetY = new byte[15];
                slotFlipped = new byte[15];
                for (int i = 0; i < 15; i++) {
                    groundFrames[i] = tileData[tileOffset + i * 3];
                    groundPalettes[i] = tileData[tileOffset + i * 3 + 1];
                    upperFrames[i] = tileData[tileOffset + 45 + i * 3];
                    upperPalettes[i] = tileData[tileOffset + 45 + i * 3 + 1];
                    // The upper tile's third byte scaled to 75 percent with integer division; for
                    // example, 20 gives 15.
                    slotOffsetY[i] = (byte) (tileData[tileOffset + 45 + i * 3 + 2] * 75 / 100);
                    slotFlipped[i] = tileData[tileOffset + i * 3 + 2];
                }
                footprintSizeX = new byte[objectCount];
                footprintSizeY = new byte[objectCount];
                actorBounds = new int[objectCount][];
                for (int i = 0; i < objectCount; i++) {
                    short[] data = objectData[i];
                    SpriteNode anim = actors[i];
                    if (data[0] < 30 && data[5] != -127) {
                        footprintSizeX[i] = (byte) readFootprintField(data[0], 1, data[3]);
                        footprintSizeY[i] = (byte) readFootprintField(data[0], 2, data[3]);
                        // SpriteNode positions are 8.8 fixed point, so the bounds are shifted back
                        // by 8 into pixels.
                        anim.x = data[1] << 8;
                        anim.y = data[2] << 8;
                        anim.setSeq(data[3]);
                        int[] bounds = anim.getBounds();
                        actorBounds[i] = new int[4];
                        actorBounds[i][0] = bounds[0] >> 8;
                        actorBounds[i][1] = bounds[1] >> 8;
                        actorBounds[i][2] = bounds[2] >> 8;
                        actorBounds[i][3] = bounds[3] >> 8;
                    }
                }
                hoverDoor = -1;
                targetActor = -1;
                mapDirty = true;
                selectedActor = -1;
                targetActor = -1;
                previousPlace = (byte) GameCanvas.place;
                cameraX = -1000;
                cameraY = -1000;
                GameCanvas.subState = 19;
                GameCanvas.nextState = -1;
                GameCanvas.menuSelection = -1;
                GameCanvas.pendingAction = 0;
                GameCanvas.subCounter = 0;
                GameCanvas.fillScreen(0);
                if (pendingMessage >= 0) {
                    Player.queueMessage(pendingMessage, -1);
                    pendingMessage = -1;
                }
                // loadPhase 2 goes straight into action 0 on object 0, with fast-forward on.
                if (GameCanvas.loadPhase == 2) {
                    GameCanvas.paused = true;
                    GameCanvas.subState = 2;
                    targetActor = 0;
                    GameCanvas.selectedItemType = 0;
                    startAction(0);
                }
                // When no save was loaded and the low byte of textFlags is 0, bit 8 is cleared.
                if (!loadingSave && (Player.textFlags & 0xff) == 0) {
                    Player.textFlags &= ~0x100;
                }
                loadingSave = false;
                GameCanvas.loadPhase = 0;
                GloftMMN2.closeResource();
                Player.dirtyQueue = false;
                // Step 25 returns without incrementing stepIndex, so a further call would run it
                // again.
                return true;
            default:
                break;
        }
        // A fresh load counts 26 steps. A save load adds 9 to the step and counts 35, so step 5
        // shows 15 of 35.
        if (stepIndex > 0) {
            if (loadingSave) {
                drawProgress(graphics, stepIndex + 1 + 9, 35);
            } else {
                drawProgress(graphics, stepIndex + 1, 26);
            }
        }
        stepIndex++;
        return false;
    }

    /**
     * Draws the loading label, a percentage and a bar at y 108. The percentage is 100 * step /
     * total + 4, capped at 100, so 13 of 26 shows 54%. The bar is step * 128 / total pixels wide,
     * which gives 64 here.
     */
    public static void drawProgress(Graphics graphics, int step, int total) {
        GameCanvas.fillScreen(0);
        GameCanvas.textRenderer.drawText(graphics, GloftMMN2.getString(175), 64, 59, 17, 0);
        graphics.setColor(0xFF0000);
        int percent;
        if ((percent = 100 * step / total + 4) > 100) {
            percent = 100;
        }
        GameCanvas.textRenderer.drawText(graphics, percent + "%", 64, 69, 17, 0);
        graphics.fillRect(0, 108, (step << 7) / total, 2);
    }

    /**
     * Bit 15 becomes alpha 0 or 255, and each 5-bit channel is scaled to 0-255 by * 255 / 31. For
     * example, 0xFC00 gives 0xFFFF0000 and 0x7FFF gives 0x00FFFFFF.
     */
    public static int rgb555ToArgb(int color) {
        return (color >> 15 & 1) * 255 << 24 | (color >> 10 & 0x1f) * 255 / 31 << 16
                | (color >> 5 & 0x1f) * 255 / 31 << 8 | (color & 0x1f) * 255 / 31;
    }

    /**
     * Returns the first object of the given type, or -1. An animId of -1 matches any field 3;
     * waypoint lookups pass the wanted id here instead.
     */
    public static int findObjectIndex(int type, int animId) {
        for (int i = 0; i < objectCount; i++) {
            if (objectData[i][0] == type) {
                if (animId == -1) {
                    return i;
                }
                if (objectData[i][3] == animId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Converts an object's screen position, nudged by +14 and -7, to map space and snaps the
     * result to the middle of its cell in 8.8 fixed point; for example, 0x0345 becomes 0x037F.
     */
    public static void computeTileCenter(int obj, int[] out) {
        isoToCart(objectData[obj][1] + 14, objectData[obj][2] - 7, out);
        out[0] &= ~0xff;
        out[1] &= ~0xff;
        out[0] += 127;
        out[1] += 127;
    }

    /**
     * Converts a map position in 8.8 to a pixel position relative to the camera.
     */
    public static void worldToScreen(int x, int y, int[] out) {
        cartToIso(x, y, out);
        out[0] -= cameraX;
        out[1] -= cameraY;
    }

    /**
     * Converts 8.8 map coordinates to isometric pixels. One cell step in x moves 14 right and 7
     * down, and one in y moves 14 left and 7 down, with the map's top corner at mapRows * 14
     * across and 35 down. With 20 rows, (512, 512) gives x 280 and y ((512 * 128 + 512 * 128 >> 8)
     * * 14 >> 8) + 35 = 63.
     */
    public static void cartToIso(int x, int y, int[] out) {
        int halfWidth = mapRows * 28 >> 1;
        int scaledX = (x * isoScaleX[0] + y * isoScaleY[0] >> 8) * 28;
        int scaledY = (x * isoScaleX[1] + y * isoScaleY[1] >> 8) * 14;
        int screenX = scaledX >> 8;
        int screenY = scaledY >> 8;
        int shiftedX = screenX + halfWidth;
        screenY += 35;
        out[0] = shiftedX;
        out[1] = screenY;
    }

    /**
     * Inverse of cartToIso: turns pixels back into 8.8 map coordinates, with 8960 being the
     * 35-pixel offset shifted by 8. With 20 rows, (280, 63) gives (0 + 7168 / 14, 7168 / 14) =
     * (512, 512). Integer division rounds toward zero.
     */
    public static void isoToCart(int x, int y, int[] out) {
        int halfWidth = mapRows * 28 >> 1 << 8;
        int fixedX = x << 8;
        int fixedY = y << 8;
        out[0] = (fixedX - halfWidth) / 28 + (fixedY - 8960) / 14;
        out[1] = (fixedY - 8960) / 14 - (fixedX - halfWidth) / 28;
    }

    /**
     * Probes four points 63 units diagonally around (x, y). Returns true as soon as one of them is
     * off the map, blocked, or reported by canPassFlag as holding another unit or a low object;
     * returns false only when all four are clear.
     */
    public static boolean isWalkableNear(int x, int y, int unused) {
        int topLeft = tileFlagAt(x - 63, y - 63);
        int topRight = tileFlagAt(x + 63, y - 63);
        int bottomRight = tileFlagAt(x + 63, y + 63);
        int bottomLeft = tileFlagAt(x - 63, y + 63);
        if (topLeft != 1 && !canPassFlag(topLeft, x, y, 0, true) && topRight != 1
                && !canPassFlag(topRight, x, y, 0, true) && bottomRight != 1
                && !canPassFlag(bottomRight, x, y, 0, true) && bottomLeft != 1
                && !canPassFlag(bottomLeft, x, y, 0, true)) {
            return false;
        }
        return true;
    }

    /**
     * Points off the map read as 1, so the map edge behaves like a blocked cell.
     */
    public static int tileFlagAt(int x, int y) {
        if (x >= 0 && x < mapWidth << 8 && y >= 0 && y < mapHeight << 8) {
            return tileFlags[(x >> 8) + (y >> 8) * mapWidth];
        }
        return 1;
    }

    /**
     * Returns true when the cell is taken. That means a unit other than self is on it: with
     * checkDistance, only when that unit is within 128 (half a cell) of (x, y), and at once, even
     * for self, when x or y is -1. It also means an object below type 30 whose footprint field 1
     * is under 5. For example, flag 0x0616 has unit (0x0616 & 0x3e00) >> 9 = 3 and slot 5.
     */
    public static boolean canPassFlag(int flag, int x, int y, int self, boolean checkDistance) {
        // bits 9-13 hold the index of a unit standing on the cell
        if ((flag & 0x3e00) != 0) {
            if (x == -1 || y == -1) {
                return true;
            }
            int unitIndex = (flag & 0x3e00) >> 9;
            if (self != unitIndex) {
                if (!checkDistance) {
                    return true;
                }
                Player unit;
                int dx = (unit = GameCanvas.units[unitIndex]).position[0] - x;
                int dy = unit.position[1] - y;
                if (GloftMMN2.isqrt(dx * dx + dy * dy) <= 128) {
                    return true;
                }
            }
        }
        if ((flag & 3) == 2) {
            int slot = (flag & 0x1fc) >> 2;
            for (int k = 0; k < 4; k++) {
                byte slotValue;
                if ((slotValue = objectSlots[(slot << 2) + k]) != -1) {
                    int obj = slotValue & 0xff;
                    if (objectData[obj][0] < 30 && readFootprintField(objectData[obj][0], 1, objectData[obj][3]) < 5) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws with the top-left anchor (20 is TOP | LEFT), and only when the image touches the
     * current drawLayer rectangle.
     */
    public static void drawImageIfVisible(Graphics graphics, Image image, int x, int y) {
        if (rectsOverlap(x, y, x + image.getWidth(), y + image.getHeight(), clipX, clipY, clipX + clipW,
                clipY + clipH)) {
            graphics.drawImage(image, x, y, 20);
        }
    }

    /**
     * The left and top edges are exclusive and the right and bottom edges inclusive. So right1
     * equal to left2 still counts as overlap, but left1 equal to right2 does not.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2,
            int right2, int bottom2) {
        if (left1 < right2 && right1 >= left2 && top1 < bottom2 && bottom1 >= top2) {
            return true;
        }
        return false;
    }

    /**
     * Type 0 always means the player at index 0. Otherwise the scan stops at the first empty unit
     * slot and returns the last unit before it whose state[13] matches, or -1.
     */
    public static int findActorByType(int type) {
        int found = -1;
        if (type == 0) {
            return 0;
        }
        for (int i = 0; i <= GameCanvas.units.length - 1 && GameCanvas.units[i] != null; i++) {
            if (GameCanvas.units[i].state[13] == type) {
                found = i;
            }
        }
        return found;
    }

    /**
     * Draws one layer of the area width by height at world pixel (worldX, worldY) into the
     * rectangle at (destX, destY). Layers 0-2 go into the cache through currentGraphics: ground
     * tiles, upper tiles and still objects. Layer 3 draws onto graphics every frame: animated
     * objects, units in depth order and the pointer. Cells are found by converting the area's
     * corners to map space and walking each row between its scanline bounds.
     */
    private static void drawLayer(Graphics graphics, int layer, int worldX, int worldY, int width, int height,
            int destX, int destY) {
        currentGraphics.getClipWidth();
        currentGraphics.getClipHeight();
        currentGraphics.setClip(destX, destY, width, height);
        clipX = destX;
        clipY = destY;
        clipW = width;
        clipH = height;
        // Tile images hang upward from their cell, so for tile layers the area is grown by 56 down
        // and 28 right, reaching cells below and beside it whose images extend into it. Layer 3
        // grows by 14.
        if (layer < 3) {
            height += 56;
            width += 28;
        } else if (layer == 3) {
            height += 14;
        }
        int spanX = width;
        int spanY = height;
        // Spans of at least one tile keep the four corners apart for the slope divisions below.
        if (spanX < 28) {
            spanX = 28;
        }
        if (spanY < 14) {
            spanY = 14;
        }
        // The ground layer clears its rectangle first, since cells with tile 0 draw nothing.
        if (layer == 0) {
            currentGraphics.setColor(-13487533);
            currentGraphics.fillRect(destX, destY, width, height);
        }
        int rowCount;
        // Scanline bounds are recomputed only while clipDirty is set; otherwise the bounds of the
        // last computed area are reused.
        if (clipDirty) {
            isoToCart(worldX, worldY, cornerA);
            isoToCart(worldX + spanX, worldY, cornerB);
            isoToCart(worldX + spanX, worldY + spanY, cornerC);
            isoToCart(worldX, worldY + spanY, cornerD);
            cornerA[0] = cornerA[0] >> 8;
            cornerA[1] = cornerA[1] >> 8;
            cornerB[0] = cornerB[0] >> 8;
            cornerB[1] = cornerB[1] >> 8;
            cornerC[0] = cornerC[0] >> 8;
            cornerC[1] = cornerC[1] >> 8;
            cornerD[0] = cornerD[0] >> 8;
            cornerD[1] = cornerD[1] >> 8;
            // Corner B has the smallest map row and D the largest, so rows run from B down to D.
            rowCount = cornerD[1] - cornerB[1] + 1;
            // edge slopes of the visible rectangle in map space, for scanline bounds
            int slopeAB = (cornerA[0] - cornerB[0] << 8) / (cornerA[1] - cornerB[1]);
            int slopeCB = (cornerC[0] - cornerB[0] << 8) / (cornerC[1] - cornerB[1]);
            int slopeDA = (cornerD[0] - cornerA[0] << 8) / (cornerD[1] - cornerA[1]);
            int slopeDC = (cornerD[0] - cornerC[0] << 8) / (cornerD[1] - cornerC[1]);
            // The right bound follows edge B-C until row C, then edge C-D. The left bound follows
            // B-A until row A, then A-D. All values are 8.8 columns.
            for (int r = 0; r < rowCount; r++) {
                int mapRow;
                if ((mapRow = r + cornerB[1]) < cornerC[1]) {
                    scanRight[r] = (cornerB[0] << 8) + (mapRow - cornerB[1]) * slopeCB;
                } else {
                    scanRight[r] = (cornerC[0] << 8) + (mapRow - cornerC[1]) * slopeDC;
                }
                if (mapRow < cornerA[1]) {
                    scanLeft[r] = (cornerB[0] << 8) + (mapRow - cornerB[1]) * slopeAB;
                } else {
                    scanLeft[r] = (cornerA[0] << 8) + (mapRow - cornerA[1]) * slopeDA;
                }
            }
        } else {
            rowCount = cornerD[1] - cornerB[1] + 1;
        }
        // Layer 2 draws each listed still object whose bounds touch the rectangle, shifted from
        // world to destination pixels, and skips the cell walk.
        if (layer == 2) {
            int offsetX = destX - worldX;
            int offsetY = destY - worldY;
            for (int k = 0; k < visibleCount; k++) {
                int obj = visibleIndices[k] & 0xff;
                int[] bounds;
                if (rectsOverlap((bounds = actorBounds[obj])[0] + offsetX, bounds[1] + offsetY, bounds[2] + offsetX,
                        bounds[3] + offsetY, clipX, clipY, clipX + clipW, clipY + clipH)) {
                    SpriteNode anim = actors[obj];
                    short[] data = objectData[obj];
                    anim.x = offsetX + data[1] << 8;
                    anim.y = offsetY + data[2] << 8;
                    anim.model.currentPalette = data[4];
                    anim.draw(currentGraphics);
                }
            }
            return;
        }
        byte[] layerCells = layer == 0 ? groundLayer : upperLayer;
        // Pixel position of cell (0, 0) inside the destination. A cell lands at originX + (col -
        // row) * 14 and originY + (col + row) * 7, so col 3, row 1 is 28 right and 28 down from
        // it.
        int originX = (mapRows * 28 >> 1) + (destX - worldX - 14);
        int originY = 35 + (destY - worldY + 14);
        Image[][][] images = null;
        if (layer == 0) {
            images = spriteSheets[0].images;
        } else if (layer == 1) {
            images = spriteSheets[1].images;
        }
        // sort units by depth
        if (layer == 3 && drawQueue.size() != 0) {
            // Sorted by position[0] + position[1], so units lower on the screen come later and are
            // drawn over the others.
            for (int i = 0; i < drawCount; i++) {
                for (int j = 0; j < drawCount - 1; j++) {
                    Player first = (Player) drawQueue.elementAt(j);
                    Player second = (Player) drawQueue.elementAt(j + 1);
                    if (first.position[0] + first.position[1] > second.position[0] + second.position[1]) {
                        drawQueue.setElementAt(second, j);
                        drawQueue.setElementAt(first, j + 1);
                    }
                }
            }
        }
        for (int r = 0; r < rowCount; r++) {
            int mapRow;
            if ((mapRow = cornerB[1] + r) >= 0 && mapRow < mapRows) {
                int startCol = (scanLeft[r] >> 8) - 1;
                int endCol = (scanRight[r] >> 8) + 1;
                int cellBase = 2 + mapRow * mapCols;
                int flagBase = mapRow * mapWidth;
                for (int col = startCol; col <= endCol; col++) {
                    if (col >= 0 && col < mapCols) {
                        // Layer 3 visits cells back to front. While collecting, it queues the
                        // units found in the unit bits; it draws objects with more than one frame
                        // live at camera-relative positions and redraws still objects over them.
                        if (layer == 3) {
                            short flag = tileFlags[col + flagBase];
                            int unitIndex;
                            if (collectPending && (unitIndex = (flag & 0x3e00) >> 9) > 0) {
                                Player unit = GameCanvas.units[unitIndex];
                                drawQueue.addElement(unit);
                            }
                            if ((flag & 3) == 2) {
                                int slotBase = (flag & 0x1fc) >> 2 << 2;
                                byte slotValue;
                                for (int k = 0; k < 4 && (slotValue = objectSlots[slotBase + k]) != -1; k++) {
                                    int obj = slotValue & 0xff;
                                    short[] data;
                                    if ((data = objectData[obj])[0] < 30 && data[5] != -127) {
                                        SpriteNode anim;
                                        // Animated objects are drawn every frame on the frame
                                        // graphics, 10 pixels down for the top bar.
                                        // drawActorsInRect then repaints the still objects in
                                        // front of them inside their bounds.
                                        if (((anim = actors[obj]).model.sequenceCounts[anim.seqIndex] & 0xff) > 1) {
                                            graphics.setClip(0, 10, 128, 115);
                                            anim.x = data[1] - cameraX << 8;
                                            anim.y = data[2] - cameraY + 10 << 8;
                                            anim.model.currentPalette = data[4];
                                            anim.draw(graphics);
                                            int[] rect = anim.getBounds();
                                            rect[0] >>= 8;
                                            rect[1] >>= 8;
                                            rect[2] >>= 8;
                                            rect[3] >>= 8;
                                            drawActorsInRect(graphics, rect, col, mapRow);
                                            anim.advance();
                                        }
                                        // In mode 0 the pointer is drawn once per frame over the
                                        // targeted object, and pointerDrawn stays set until
                                        // updateActors clears it.
                                        if (GameCanvas.subState == 0 && !pointerDrawn && obj == targetActor) {
                                            SpriteNode targetAnim = actors[obj];
                                            short[] targetData = objectData[obj];
                                            pointerDrawn = true;
                                            graphics.setClip(0, 10, 128, 115);
                                            targetAnim.x = targetData[1] - cameraX << 8;
                                            targetAnim.y = targetData[2] - cameraY + 10 << 8;
                                            drawPointer(graphics, false);
                                        }
                                    }
                                }
                            }
                        } else {
                            int tile;
                            if (layer <= 2 && (tile = layerCells[cellBase + col] & 0xf) > 0) {
                                int drawX = originX + ((col - mapRow) * 28 >> 1);
                                int drawY = originY + ((col + mapRow) * 14 >> 1);
                                int groundTile;
                                if (layer == 0) {
                                    groundTile = tile;
                                } else {
                                    groundTile = groundLayer[cellBase + col] & 0xf;
                                }
                                // When the ground tile's third byte is 1, tiles on both layers in
                                // that cell shift 14 pixels right.
                                if (groundTile > 0 && slotFlipped[groundTile - 1] == 1) {
                                    drawX += 14;
                                }
                                tile--;
                                if (layer == 0) {
                                    int frame = groundFrames[tile] & 0xff;
                                    Image image = images[groundPalettes[tile] & 0xff][frame][0];
                                    // Images sit with their bottom edge at the cell point so tall
                                    // tiles rise above it; upper tiles are lifted further by
                                    // slotOffsetY.
                                    drawImageIfVisible(currentGraphics, image, drawX, drawY - image.getHeight());
                                } else {
                                    int frame;
                                    if (layer == 1 && (frame = upperFrames[tile] & 0xff) != 255) {
                                        Image image = images[upperPalettes[tile] & 0xff][frame][0];
                                        drawImageIfVisible(currentGraphics, image, drawX,
                                                drawY - image.getHeight() - slotOffsetY[tile]);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Collecting ends after one full scan. The player is added last and drawCount is fixed,
        // and later frames reuse the sorted queue until collectPending is set again.
        if (layer == 3 && collectPending) {
            drawQueue.addElement(GameCanvas.units[0]);
            collectPending = false;
            drawCount = drawQueue.size();
        }
        if (layer == 3 && !collectPending) {
            for (int i = 0; i < drawCount; i++) {
                Player unit;
                // The player is drawn through updatePlayer: the overlay pass first, then the body
                // pass, which also advances its animation.
                if ((unit = (Player) drawQueue.elementAt(i)) == GameCanvas.units[0]) {
                    currentGraphics = graphics;
                    updatePlayer(true);
                    updatePlayer(false);
                } else {
                    unit.draw(graphics, true);
                    unit.draw(graphics, false);
                }
            }
        }
        // Story progress values 55 and 56 add an effect animation above the player.
        if (System.currentTimeMillis() > 2000L && (scriptBytes[0] == 56 || scriptBytes[0] == 55)) {
            SpriteNode effect;
            (effect = GameCanvas.widgets[17]).x = GameCanvas.actors[0].x - 1500;
            effect.y = -12000 + GameCanvas.actors[0].y;
            effect.draw(GameCanvas.graphics);
            effect.advance();
        }
    }

    /**
     * Paints the map into graphics. It updates the wrap-around cache for camera changes, copies
     * the cache to the play area in four pieces, then draws layer 3 and any action overlay on top.
     */
    public static void drawMap(Graphics graphics) {
        hudDirty = false;
        currentGraphics = screenGraphics;
        int width = screenImage.getWidth();
        int height = screenImage.getHeight();
        int wrapX;
        // The camera's place in the cache is its coordinate modulo the cache size, made
        // non-negative, so cameraX -10 gives 118 and 300 gives 44. World x from cameraX lands at
        // wrapX and continues for restX pixels before wrapping to 0.
        if ((wrapX = cameraX % width) < 0) {
            wrapX += width;
        }
        int wrapY;
        if ((wrapY = cameraY % height) < 0) {
            wrapY += height;
        }
        int restX = width - wrapX;
        int restY = height - wrapY;
        int deltaX = cameraX - lastCameraX;
        int deltaY = cameraY - lastCameraY;
        // Any camera change or forced redraw rebuilds the list of still objects on screen and
        // marks the HUD and the scanlines dirty.
        if (deltaX != 0 || deltaY != 0 || GameCanvas.needRedraw) {
            hudDirty = true;
            clipDirty = true;
            GameCanvas.units[0].moved = true;
            visibleCount = 0;
            // find visible objects
            for (int i = 0; i < objectCount; i++) {
                SpriteNode anim = actors[i];
                short[] data;
                if ((data = objectData[i])[0] < 30 && data[5] != -127 && footprintSizeX[i] <= 7) {
                    anim.x = data[1] - cameraX << 8;
                    anim.y = data[2] - cameraY << 8;
                    int[] bounds;
                    if (rectsOverlap((bounds = actorBounds[i])[0] - cameraX, bounds[1] - cameraY,
                            bounds[2] - cameraX, bounds[3] - cameraY, 0, 0, width, height)) {
                        if ((anim.model.sequenceCounts[anim.seqIndex] & 0xff) == 1) {
                            visibleIndices[visibleCount] = (byte) i;
                            visibleCount++;
                        }
                        anim.model.currentPalette = data[4];
                    }
                }
            }
        }
        if (Math.abs(deltaX) <= 14 && Math.abs(deltaY) <= 14 && !GameCanvas.needRedraw) {
            // small scroll: redraw only the uncovered strips of the wrapped buffer
            if (deltaX > 0 || deltaX < 0) {
                int stripX;
                int stripWorldX;
                // Moving right exposes a 14-pixel column at the right edge of the view, which sits
                // just before wrapX in the cache; moving left exposes the left edge at wrapX. A
                // column that crosses the cache edge is drawn in two passes, the second shifted by
                // the cache width, so wrapX 6 gives -8 and then 120.
                if (deltaX > 0) {
                    stripX = wrapX - 14;
                    stripWorldX = cameraX + width - 14;
                } else {
                    stripX = wrapX;
                    stripWorldX = cameraX;
                }
                int passes = 1;
                if (stripX < 0 || stripX + 14 >= width) {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            if (stripX < 0) {
                                stripX = width + stripX;
                            } else if (stripX + 14 >= width) {
                                stripX = -(width - stripX);
                            }
                        }
                        // Each pass draws the column in two vertical pieces split at the wrap row:
                        // world rows from cameraY + restY go to cache rows 0 to wrapY, and rows
                        // from cameraY go to cache rows from wrapY.
                        drawLayer(null, layer, stripWorldX, cameraY + restY, 14, wrapY, stripX, 0);
                        drawLayer(null, layer, stripWorldX, cameraY, 14, restY, stripX, wrapY);
                    }
                }
                // Only the exposed 14-pixel strip is repainted, and the last camera position is
                // updated separately for each axis.
                lastCameraX = cameraX;
            }
            if (deltaY > 0 || deltaY < 0) {
                int stripWorldY;
                int stripY;
                if (deltaY > 0) {
                    stripWorldY = cameraY + height - 14;
                    stripY = wrapY - 14;
                } else {
                    stripWorldY = cameraY;
                    stripY = wrapY;
                }
                int passes = 1;
                if (stripY < 0 || stripY + 14 >= height) {
                    passes = 2;
                }
                for (int layer = 0; layer < 3; layer++) {
                    for (int pass = 0; pass < passes; pass++) {
                        if (pass == 1) {
                            if (stripY < 0) {
                                stripY = height + stripY;
                            } else if (stripY + 14 >= height) {
                                stripY = -(height - stripY);
                            }
                        }
                        drawLayer(null, layer, cameraX, stripWorldY, restX, 14, wrapX, stripY);
                        drawLayer(null, layer, cameraX + restX, stripWorldY, wrapX, 14, 0, stripY);
                    }
                }
                lastCameraY = cameraY;
            }
        } else {
            // Large moves and forced redraws repaint all four quadrants of the cache and clear the
            // forced flag.
            GameCanvas.needRedraw = false;
            for (int layer = 0; layer < 3; layer++) {
                drawLayer(null, layer, cameraX, cameraY, restX, restY, wrapX, wrapY);
                drawLayer(null, layer, cameraX + restX, cameraY + restY, wrapX, wrapY, 0, 0);
                drawLayer(null, layer, cameraX, cameraY + restY, restX, wrapY, wrapX, 0);
                drawLayer(null, layer, cameraX + restX, cameraY, wrapX, restY, 0, wrapY);
            }
            lastCameraX = cameraX;
            lastCameraY = cameraY;
        }
        graphics.setClip(0, 10, 128, 115);
        // The four copies put each quadrant of the cache back in screen order; for example, the
        // cache from (wrapX, wrapY) goes to the top-left of the play area.
        drawScrollPart(graphics, 0, 0, wrapX, wrapY, restX, restY);
        drawScrollPart(graphics, 0, wrapY, wrapX, restY, restX, 0);
        drawScrollPart(graphics, wrapX, 0, restX, wrapY, 0, restY);
        drawScrollPart(graphics, wrapX, wrapY, restX, restY, 0, 0);
        graphics.setClip(0, 10, 128, 115);
        drawLayer(graphics, 3, cameraX, cameraY, 128, 115, 0, 10);
        // clipDirty is cleared only after a frame without movement, whose layer 3 pass has just
        // computed the full-view bounds that later frames reuse.
        if (clipDirty && !hudDirty) {
            clipDirty = false;
        }
        graphics.setClip(0, 10, 128, 115);
        // During an action (mode 5) whose variant has an overlay animation, the overlay is drawn
        // with the player's sheet and palette.
        if (GameCanvas.subState == 5 && GameCanvas.nextState < 0 && actionIndex >= 0
                && (getVariantByte(actionIndex, 10) & 0xff) != 255) {
            SpriteNode overlay;
            (overlay = GameCanvas.menuItems[0]).model = GameCanvas.actors[0].model;
            overlay.model.currentPalette = GameCanvas.units[0].state[15];
            overlay.draw(graphics);
            overlay.advance();
        }
    }

    /**
     * Copies the part of the cache at (srcX, srcY) to play-area point (destX, destY + 10), cut to
     * the 128x115 area. An empty size or a negative source draws nothing.
     */
    private static void drawScrollPart(Graphics graphics, int srcX, int srcY, int width, int height, int destX,
            int destY) {
        if (destX + width >= 128) {
            width -= destX + width - 128;
        }
        if (destY + height >= 115) {
            height -= destY + height - 115;
        }
        if (width > 0 && height > 0 && srcX >= 0 && srcY >= 0) {
            graphics.setClip(destX, destY + 10, width, height);
            graphics.drawImage(screenImage, destX - srcX, destY + 10 - srcY, 20);
        }
    }

    /**
     * Redraws still objects that should cover something drawn live inside rect, standing on cell
     * (col, row). An object qualifies when its footprint field 1 is 7, or when the cell is no
     * further than the object's far corner on both axes and outside its footprint block on at
     * least one, and its bounds meet rect. Objects with field 1 equal to 6 never qualify.
     */
    private static void drawActorsInRect(Graphics graphics, int[] rect, int col, int row) {
        int offsetX = -cameraX;
        int offsetY = -cameraY + 10;
        for (int k = 0; k < visibleCount; k++) {
            int obj = visibleIndices[k] & 0xff;
            if (footprintSizeX[obj] != 6) {
                int[] bounds = actorBounds[obj];
                short[] data;
                int endX = (data = objectData[obj])[5] & 0xff;
                int endY = data[6] & 0xff;
                byte sizeX = footprintSizeX[obj];
                byte sizeY = footprintSizeY[obj];
                // For mirrored objects with field 1 under 5 the sizes swap and the far corner
                // moves along y; otherwise it moves along x. The corner moves only when field 2 is
                // at least field 1.
                if (footprintSizeX[obj] < 5 && data[8] == 1) {
                    if (sizeY >= sizeX) {
                        endY += sizeY - 1;
                    }
                    byte swap = sizeX;
                    sizeX = sizeY;
                    sizeY = swap;
                } else if (sizeY >= sizeX) {
                    endX += sizeY - 1;
                }
                if ((footprintSizeX[obj] == 7
                        || col <= endX && row <= endY && (col < endX - sizeY + 1 || row < endY - sizeX + 1))
                        && rectsOverlap(bounds[0] + offsetX, bounds[1] + offsetY, bounds[2] + offsetX,
                                bounds[3] + offsetY, rect[0], rect[1], rect[2], rect[3])) {
                    // Drawing is clipped to rect within the play area, so only the overlapping
                    // part is repainted.
                    graphics.setClip(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]);
                    graphics.clipRect(0, 10, 128, 115);
                    SpriteNode anim;
                    (anim = actors[obj]).x = offsetX + data[1] << 8;
                    anim.y = offsetY + data[2] << 8;
                    anim.model.currentPalette = data[4];
                    anim.draw(graphics);
                }
            }
        }
    }

    /**
     * Repaints still objects over a unit, using its bounds and the cell it stands on.
     */
    public static void drawUnit(Graphics graphics, Player unit) {
        drawActorsInRect(graphics, unit.bounds, unit.position[0] >> 8, unit.position[1] >> 8);
    }

    /**
     * Finds the type 34 object whose 128x115 area, starting at its position, contains the given
     * screen point in world pixels. When several do, the one whose area centre (+64, +57) is
     * nearest wins; returns -1 when none does.
     */
    public static int findActorAt(int[] screenPos) {
        int x = screenPos[0] + cameraX;
        int y = screenPos[1] + cameraY;
        int found = -1;
        int bestDistance = 100000;
        for (int i = 0; i < objectCount; i++) {
            short[] data;
            if ((data = objectData[i])[0] == 34 && x >= data[1] && y >= data[2] && x < data[1] + 128
                    && y < data[2] + 115) {
                int dx = x - (data[1] + 64);
                int dy = y - (data[2] + 57);
                int distance;
                if ((distance = dx * dx + dy * dy) < bestDistance) {
                    found = i;
                    bestDistance = distance;
                }
            }
        }
        return found;
    }

    /**
     * Reads chunk 4 and records where each of the 30 type records starts. Each record is a length
     * byte and that many bytes, then another length byte and its bytes, so lengths 3 and 2 make a
     * 7-byte record.
     */
    public static void loadFootprints() {
        footprintData = GloftMMN2.readPackEntry(4);
        footprintOffsets = new short[30];
        int pos = 0;
        for (int i = 0; i < 30; i++) {
            footprintOffsets[i] = (short) pos;
            int firstLength = footprintData[pos++] & 0xff;
            int next = pos + firstLength;
            int secondLength = footprintData[next++] & 0xff;
            pos = next + secondLength;
        }
    }

    /**
     * Field 0 is the first length. Fields 1 and 2 split byte animId of the first run into its top
     * five bits and its low three bits, so 0x1A gives 3 and 2. The byte is signed, so values from
     * 0x80 up give a negative field 1. Any other field gives -1.
     */
    public static int readFootprintField(int type, int field, int animId) {
        int pos = footprintOffsets[type];
        int count = footprintData[pos++] & 0xff;
        if (field == 0) {
            return count;
        }
        if (field == 1) {
            return footprintData[pos + animId] >> 3;
        }
        if (field == 2) {
            return footprintData[pos + animId] & 7;
        }
        return -1;
    }

    /**
     * Handles the player in two passes per frame. The body pass (overlay false) positions the
     * animation from the map position unless an action in mode 5 placed it, draws it, repaints
     * still objects over it and advances it outside mode 1. The overlay pass draws the pointer and
     * the emote. Both passes refresh player.bounds in pixels.
     */
    private static void updatePlayer(boolean overlay) {
        Player player = GameCanvas.units[0];
        SpriteNode anim = GameCanvas.actors[0];
        if (!overlay) {
            int[] screenPos = {0, 0};
            if (fastAnim) {
                anim.advance();
                return;
            }
            if (GameCanvas.subState != 5 || GameCanvas.paused || GameCanvas.nextState >= 0) {
                worldToScreen(player.position[0], player.position[1], screenPos);
                anim.x = screenPos[0] << 8;
                anim.y = screenPos[1] + 10 << 8;
            }
            anim.model.currentPalette = 0;
            anim.draw(currentGraphics);
        }
        player.bounds = anim.getBounds();
        player.bounds[0] >>= 8;
        player.bounds[1] >>= 8;
        player.bounds[2] >>= 8;
        player.bounds[3] >>= 8;
        if (overlay) {
            GameCanvas.graphics.setClip(0, 10, 128, 115);
            // The pointer shows in mode 0 when an object is targeted, or when a unit other than
            // the slotF one is selected.
            if (GameCanvas.subState == 0
                    && (targetActor != -1 || selectedActor != -1 && selectedActor != findActorByType(Player.slotF))) {
                drawPointer(GameCanvas.graphics, true);
            }
            SpriteNode emote = GameCanvas.widgets[19];
            if (Player.selectedIndex >= 0) {
                // The emote restarts only when selectedIndex changes, anchored 49 pixels above the
                // player. Animation 50 stops advancing once it has finished.
                if (emote.seqIndex != Player.selectedIndex) {
                    emote.seqIndex = -1;
                    emote.setSeq(Player.selectedIndex);
                    emote.parent = anim;
                    emote.x = 0;
                    emote.y = -12544;
                }
                emote.draw(GameCanvas.graphics);
                if (emote.seqIndex != 50 || !emote.isFinished()) {
                    emote.advance();
                }
            } else {
                emote.seqIndex = -1;
            }
        }
        if (!overlay) {
            drawUnit(currentGraphics, player);
        }
        if (!overlay && GameCanvas.subState != 1) {
            anim.advance();
        }
    }

    /**
     * Distance between two cells in 8.8 fixed point; for example, (0, 0) to (3, 4) gives 1280,
     * which is five cells.
     */
    private static int distanceFixed(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2 << 8;
        int dy = y1 - y2 << 8;
        return GloftMMN2.isqrt(dx * dx + dy * dy);
    }

    /**
     * Returns the first drawable object whose field 7 equals actorTargetMode, or -1.
     */
    public static int findPlayerActor() {
        for (int i = 0; i < objectCount; i++) {
            if (objectData[i][0] < 30 && objectData[i][7] == actorTargetMode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Converts a play-area point in place: adds the camera, removes the 10-pixel bar and converts
     * the result to 8.8 map coordinates.
     */
    public static void toMapPos(int[] pos) {
        pos[0] += cameraX;
        pos[1] += cameraY - 10;
        isoToCart(pos[0], pos[1], pos);
    }

    /**
     * Picks where the player stands to use object obj. It counts the ready non-player units inside
     * the footprint, which runs from cellX for sizeX cells and from cellY downward for sizeY
     * cells. With none, it returns the first of four markers whose map cell holds no unit, or
     * null; otherwise it returns the marker numbered by the count, so a second user takes marker
     * 1. The object's animation is moved to its screen position first, so the markers are in
     * play-area pixels.
     */
    public static int[] findActorTarget(int obj) {
        short[] data;
        short type = (data = objectData[obj])[0];
        short animId = data[3];
        short cellX = data[5];
        short cellY = data[6];
        int sizeX = readFootprintField(type, 1, animId);
        int sizeY = readFootprintField(type, 2, animId);
        int occupants = 0;
        for (int i = 1; i < GameCanvas.units.length; i++) {
            if (GameCanvas.units[i] != null && GameCanvas.units[i].isReady()) {
                int unitX = GameCanvas.units[i].position[0] >> 8;
                int unitY = GameCanvas.units[i].position[1] >> 8;
                if (unitX >= cellX && unitX < cellX + sizeX && unitY <= cellY && unitY > cellY - sizeY) {
                    occupants++;
                }
            }
        }
        actors[obj].x = data[1] - cameraX << 8;
        actors[obj].y = data[2] - cameraY + 10 << 8;
        if (occupants == 0) {
            for (int k = 0; k < 4; k++) {
                int[] marker;
                if ((marker = actors[obj].markerPosition(k)) != null) {
                    toMapPos(marker);
                    if ((tileFlagAt(marker[0], marker[1]) & 0x3e00) == 0) {
                        return actors[obj].markerPosition(k);
                    }
                }
            }
            return null;
        }
        return actors[obj].markerPosition(occupants);
    }

    /**
     * Sets the unit's map direction (delta) and screen direction (isoDirection), each normalized
     * to length 256, and picks the facing: backAnim when the screen direction points up, frontAnim
     * otherwise, mirrored when it points left. For example, (256, 0) gives offset (128, 128),
     * normalized to (181, 181): the front animation, not mirrored.
     */
    private static void setUnitMove(Player unit, int dx, int dy, int backAnim, int frontAnim) {
        SpriteNode anim = GameCanvas.actors[unit.state[5] & 0xff];
        unit.delta[0] = dx;
        unit.delta[1] = dy;
        normalizeVec(unit.delta);
        unit.isoDirection[0] = dx * isoScaleX[0] + dy * isoScaleY[0] >> 8;
        unit.isoDirection[1] = dx * isoScaleX[1] + dy * isoScaleY[1] >> 8;
        normalizeVec(unit.isoDirection);
        if (unit.isoDirection[1] < 0) {
            anim.setSeq(backAnim);
        } else {
            anim.setSeq(frontAnim);
        }
        if (unit.isoDirection[0] < 0) {
            anim.transform = 1;
            return;
        }
        anim.transform = 0;
    }

    /**
     * Turns unit toward other, using idle facings 1 (back) and 0 (front).
     */
    private static void faceTowards(Player unit, Player other) {
        int otherX = other.position[0];
        int otherY = other.position[1];
        setUnitMove(unit, otherX - unit.position[0], otherY - unit.position[1], 1, 0);
    }

    /**
     * Scales the vector to length 256, so (300, 400) becomes (153, 204). A zero vector is left
     * unchanged.
     */
    public static void normalizeVec(int[] vec) {
        int length;
        if ((length = GloftMMN2.isqrt(vec[0] * vec[0] + vec[1] * vec[1])) != 0) {
            vec[0] = (vec[0] << 8) / length;
            vec[1] = (vec[1] << 8) / length;
        }
    }

    /**
     * With approach set, moves the player next to the target unit and opens the talk menu.
     * Otherwise it performs the menu choice in GameCanvas.commandQueue on the target: it counts
     * the use, chooses a script from the tree and its conditions, checks the cost, then starts
     * both animations and enters sub-state 11.
     */
    public static void moveUnit(Graphics graphics, boolean approach) {
        Player target = GameCanvas.units[selectedActor];
        Player player = GameCanvas.units[0];
        target.moved = true;
        player.moved = true;
        if (approach) {
            // stand beside the target, trying the other side when blocked or off screen
            int side;
            // The preferred side is the one the player already stands on. The spot is 160 units
            // diagonally from the target, and it is rejected when blocked, taken, or outside
            // screen columns 1 to 126. If both sides fail, the interaction is dropped.
            if (player.position[0] > target.position[0]) {
                side = 1;
            } else {
                side = -1;
            }
            int baseX = target.position[0];
            int baseY = target.position[1];
            int destX = baseX + 160 * side;
            int destY = baseY - 160 * side;
            int flag = tileFlagAt(destX, destY);
            int blocked = flag != 1 && !canPassFlag(flag, destX, destY, 0, true) ? 0 : 1;
            int[] screenPos = {0, 0};
            worldToScreen(destX, destY, screenPos);
            if ((blocked | (screenPos[0] > 0 && screenPos[0] < 127 ? 0 : 1)) != 0) {
                int otherSide = -side;
                destX = baseX + 160 * otherSide;
                destY = baseY - 160 * otherSide;
                int otherFlag = tileFlagAt(destX, destY);
                int otherBlocked = otherFlag != 1 && !canPassFlag(otherFlag, destX, destY, 0, true) ? 0 : 1;
                worldToScreen(destX, destY, screenPos);
                if ((otherBlocked | (screenPos[0] > 0 && screenPos[0] < 127 ? 0 : 1)) != 0) {
                    Player.messages.removeAllElements();
                    Player.clearQueue();
                    GameCanvas.nextState = 0;
                    return;
                }
            }
            clampedPos[0] = destX;
            clampedPos[1] = destY;
            player.position[0] = clampedPos[0];
            player.position[1] = clampedPos[1];
            openMenu(graphics, 4);
            faceTowards(target, player);
            return;
        }
        SpriteNode targetAnim = GameCanvas.actors[target.state[5] & 0xff];
        // The last three menu levels hold category, option and choice; a choice of -1 means the
        // option has no choices.
        byte category = GameCanvas.commandQueue[GameCanvas.queueSize - 2];
        byte option = GameCanvas.commandQueue[GameCanvas.queueSize - 1];
        byte choice = GameCanvas.commandQueue[GameCanvas.queueSize];
        byte choiceIndex = choice;
        if (choice == -1) {
            choiceIndex = 0;
        }
        // Use counter for each category, option and choice in the target's rawBuffer. Category 1,
        // option 2, choice 3 uses index 3 + 28 + 14 = 45. The byte wraps from 255 to 0.
        int counterIndex = choiceIndex + (category * 28 + option * 7);
        target.rawBuffer[counterIndex]++;
        int useCount = target.rawBuffer[counterIndex] & 0xff;
        int scriptId = -1;
        // Option record: 0 text id, 2 player animation, 3 script, 4 choice count, 5 condition
        // count, then 4-byte conditions, then the choices. Each choice is a 2-byte topic id, a
        // script, a condition count and its conditions. For a choice, the walk stops after its
        // header with conditionCount holding the choice's own count.
        int offset = frameOffset(category, option);
        int conditionCount = frameData[offset + 5] & 0xff;
        int topicId = -1;
        if (choice != -1) {
            offset += 6 + (conditionCount << 2);
            for (int k = 0; k <= choice; k++) {
                if (k == choice) {
                    topicId = frameData[offset] & 0xff | frameData[offset + 1] << 8;
                }
                scriptId = frameData[offset + 2] & 0xff;
                conditionCount = frameData[offset + 3] & 0xff;
                offset += 4;
                if (k != choice) {
                    offset += conditionCount << 2;
                }
            }
        } else {
            scriptId = frameData[offset + 3] & 0xff;
            conditionCount = frameData[offset + 5] & 0xff;
            offset += 6;
        }
        if (topicId != -1) {
            affinity = 2;
            if (target.hitData != null) {
                for (int k = 0; k < target.hitData.length; k++) {
                    if ((target.hitData[k] & 0xff) == topicId) {
                        affinity = 0;
                    }
                }
            }
            if (target.defenseData != null) {
                for (int k = 0; k < target.defenseData.length; k++) {
                    if ((target.defenseData[k] & 0xff) == topicId) {
                        affinity = 1;
                    }
                }
            }
        }
        int chosenScript = scriptId;
        // Each condition is 4 bytes: negate flag, 16-bit condition id and script. The first
        // condition that holds after negation replaces the default script. Ids without a test here
        // never hold unless negated.
        for (int k = 0; k < conditionCount; k++) {
            int entry = offset + (k << 2);
            int condition = frameData[entry + 1] & 0xff | (frameData[entry + 2] & 0xff) << 8;
            int resultScript = frameData[offset + (k << 2) + 3] & 0xff;
            int negate = frameData[offset + (k << 2)] & 0xff;
            Player subject = target;
            int met;
            switch (condition) {
                case 0:
                    met = Player.spare < 0 && Player.spare >= -100 ? 1 : 0;
                    break;
                case 1:
                    met = 0;
                    break;
                case 2:
                    met = Player.spare > 40 ? 1 : 0;
                    break;
                case 3:
                    met = Player.spare > 60 ? 1 : 0;
                    break;
                case 4:
                    met = GameCanvas.units[0].stats[24] >= 20 ? 1 : 0;
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    met = 0;
                    break;
                case 9:
                    met = affinity == 0 ? 1 : 0;
                    break;
                case 10:
                    met = affinity == 1 ? 1 : 0;
                    break;
                case 11:
                    met = subject.stats[9] < 40 ? 1 : 0;
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                    met = affinity == 2 ? 1 : 0;
                    break;
                case 20:
                case 21:
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                    met = 0;
                    break;
                case 31:
                    met = affinity == 0 ? 1 : 0;
                    break;
                case 32:
                    met = 0;
                    break;
                case 33:
                    met = subject.stats[19] > 70 && subject.stats[19] < 100 ? 1 : 0;
                    break;
                case 34:
                    met = 0;
                    break;
                case 35:
                    met = GameCanvas.units[0].stats[14] < subject.stats[14] ? 1 : 0;
                    break;
                case 36:
                    met = GameCanvas.units[0].stats[14] > subject.stats[14] ? 1 : 0;
                    break;
                case 37:
                    met = subject.stats[9] > 25 ? 1 : 0;
                    break;
                case 38:
                    met = subject.stats[9] >= 15 && subject.stats[9] <= 25 ? 1 : 0;
                    break;
                case 39:
                    met = subject.stats[9] < 15 ? 1 : 0;
                    break;
                case 40:
                    met = subject.stats[9] >= 35 ? 1 : 0;
                    break;
                case 41:
                    met = subject.stats[9] >= 30 && subject.stats[9] <= 39 ? 1 : 0;
                    break;
                case 42:
                    met = subject.stats[9] < 20 ? 1 : 0;
                    break;
                case 43:
                    met = subject.stats[9] < 0 ? 1 : 0;
                    break;
                case 44:
                    met = subject.stats[9] >= 0 ? 1 : 0;
                    break;
                case 45:
                    met = GameCanvas.units[0].stats[24] >= 100 ? 1 : 0;
                    break;
                case 46:
                    met = GameCanvas.units[0].stats[24] >= 50 ? 1 : 0;
                    break;
                default:
                    met = 0;
                    break;
            }
            int result = met;
            if (negate == 1) {
                result = result == 0 ? 1 : 0;
            }
            if (result != 0) {
                chosenScript = resultScript;
                break;
            }
        }
        int playerOffset = frameOffset(category, option);
        int playerAnimId;
        // A player animation of 255 falls back to byte 2 of the category's header.
        if ((playerAnimId = frameData[playerOffset + 2] & 0xff) == 255) {
            int fallbackOffset = frameOffset(category, -1);
            playerAnimId = frameData[fallbackOffset + 2] & 0xff;
        }
        int scriptOffset = Player.readScriptOffset(chosenScript);
        int entryCount = Player.script[scriptOffset++] & 0xff;
        int entry;
        // The script's entries are tried in order for one whose minimum and maximum use count
        // include useCount; a third use, for example, matches an entry of 3 to 255.
        for (entry = 0; entry < entryCount; entry++) {
            scriptOffset = Player.skipEntries(chosenScript, entry);
            int minCount = Player.script[scriptOffset] & 0xff;
            int maxCount = Player.script[scriptOffset + 1] & 0xff;
            if (useCount >= minCount && useCount <= maxCount) {
                break;
            }
        }
        // costOnly returns the money cost. A cost above stat 24 cancels the choice, except in
        // category 3 or option 0.
        int cost = runScript(target, Player.script, scriptOffset + 10, false, true);
        if (category != 3 && option != 0 && cost > 0 && cost > player.stats[24]) {
            GameCanvas.nextState = 0;
            GameCanvas.queueSize = 0;
            return;
        }
        SpriteNode playerAnim;
        (playerAnim = GameCanvas.actors[0]).seqIndex = -1;
        playerAnim.setSeq(playerAnimId);
        currentMoveIdx = chosenScript;
        currentStep = entry;
        int stepOffset = Player.skipEntries(currentMoveIdx, currentStep);
        reactionAnimation = Player.script[stepOffset + 3] & 0xff;
        waitCounter = Player.script[stepOffset + 4] & 0xff;
        targetReacted = false;
        playerAnimationDone = false;
        targetAnim.seqIndex = -1;
        targetAnim.setSeq(0);
        // The entry gives the stand-off distance as a percentage of a cell, so 40 gives 102. The
        // player is placed that far diagonally from the target, on the side its facing shows.
        int distance = (Player.script[stepOffset + 2] & 0xff) * 255 / 100;
        if (playerAnim.transform == 1) {
            distance = -distance;
        }
        player.position[0] = target.position[0] - distance;
        player.position[1] = target.position[1] + distance;
        GameCanvas.nextState = 11;
    }

    /**
     * Runs each frame during an exchange. The target waits waitCounter frames, then plays its
     * reaction (reactionAnimation) and, in mode 11, an effect above it; when that finishes,
     * targetReacted is set and the target returns to idle. The player's own animation is watched
     * separately and sets playerAnimationDone.
     */
    public static void updateActorWait() {
        SpriteNode playerAnim = GameCanvas.actors[0];
        if (!targetReacted) {
            Player target = GameCanvas.units[selectedActor];
            SpriteNode targetAnim = GameCanvas.actors[target.state[5]];
            if (waitCounter == 0) {
                targetAnim.seqIndex = -1;
                targetAnim.setSeq(reactionAnimation);
                waitCounter = -1;
                if (GameCanvas.subState == 11) {
                    int stepOffset = Player.skipEntries(currentMoveIdx, currentStep);
                    int effectAnim;
                    if ((effectAnim = Player.script[stepOffset + 9] & 0xff) != 255) {
                        Player.activePlayer = target;
                        GameCanvas.widgets[17].setSeq(effectAnim);
                        GameCanvas.widgets[17].transform = 0;
                        placeShadow(targetAnim, playerAnim.x > targetAnim.x);
                    }
                }
            } else if (waitCounter == -1) {
                if (targetAnim.isFinished()) {
                    targetReacted = true;
                    targetAnim.seqIndex = -1;
                    targetAnim.setSeq(0);
                }
            } else {
                waitCounter--;
            }
        }
        if (!playerAnimationDone && playerAnim.isFinished()) {
            playerAnimationDone = true;
            playerAnim.seqIndex = -1;
            playerAnim.setSeq(0);
        }
    }

    /**
     * Places the effect animation relative to anim in 8.8 pixels. When leftSide is set it ends up
     * 1768 across (about 7 pixels left) and mirrored; otherwise 2268 to the right. Vertically it
     * sits at -5008, about 20 pixels up.
     */
    public static void placeShadow(SpriteNode anim, boolean leftSide) {
        SpriteNode shadow;
        (shadow = GameCanvas.widgets[18]).x = anim.x + 1500;
        shadow.y = anim.y - 12544 + 1536 + 6000;
        if (leftSide) {
            shadow.x -= 3268;
            shadow.transform = 1;
            return;
        }
        shadow.x += 768;
        shadow.transform = 0;
    }

    /**
     * Frees the frame images of every unit's sheet and of the first two character sheets. Units
     * without extraData are dropped entirely, while the others keep their data with their use
     * counters cleared. Frames in every sheet group are freed, but their arrays are kept.
     */
    public static void resetAnimations() {
        for (int i = 0; i < GameCanvas.units.length; i++) {
            SpriteSheet sheet;
            if (GameCanvas.units[i] != null && (sheet = GameCanvas.actors[GameCanvas.units[i].state[5]].model) != null
                    && sheet.images != null) {
                for (int p = 0; p < sheet.images.length; p++) {
                    if (sheet.images[p] != null) {
                        for (int f = 0; f < sheet.images[p].length; f++) {
                            sheet.images[p][f] = null;
                        }
                        sheet.images[p] = null;
                    }
                }
            }
        }
        for (int i = 0; i < 2; i++) {
            SpriteSheet sheet;
            if ((sheet = GameCanvas.characterSheets[i]) != null) {
                int p = 0;
                if (sheet.images != null) {
                    for (; p < sheet.images.length; p++) {
                        if (sheet.images[p] != null) {
                            for (int f = 0; f < sheet.images[p].length; f++) {
                                sheet.images[p][f] = null;
                            }
                            sheet.images[p] = null;
                        }
                    }
                }
            }
        }
        GameCanvas.menuItems[0].model = null;
        for (int i = 1; i < GameCanvas.units.length; i++) {
            Player unit;
            if ((unit = GameCanvas.units[i]) != null) {
                if (unit.extraData == null) {
                    unit.stats = null;
                    GameCanvas.actors[unit.state[5]] = null;
                    unit.state = null;
                    unit.position = null;
                    unit.isoDirection = null;
                    unit.delta = null;
                    GameCanvas.units[i] = null;
                } else {
                    for (int k = 0; k < unit.rawBuffer.length; k++) {
                        unit.rawBuffer[k] = 0;
                    }
                }
            }
        }
        for (int i = 0; i < GameCanvas.partSheets.length; i++) {
            if (GameCanvas.partSheets[i] != null) {
                for (int j = 0; j < GameCanvas.partSheets[i].length; j++) {
                    SpriteSheet sheet;
                    if ((sheet = GameCanvas.partSheets[i][j]) != null && sheet.images != null) {
                        for (int p = 0; p < sheet.images.length; p++) {
                            if (sheet.images[p] != null) {
                                for (int f = 0; f < sheet.images[p].length; f++) {
                                    sheet.images[p][f] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Places units for spawn objects (types 30 and 31). Pass 0 moves existing saved units to the
     * objects they match, and pass 1 creates units in free slots for objects that no unit matched.
     * Objects whose type equals Player.slotH are skipped. Unit resources are loaded at the
     * end.
     */
    public static void placeActors() {
        int gender = GameCanvas.units[0].stats[0];
        for (int i = 0; i < GameCanvas.units.length; i++) {
            if (GameCanvas.units[i] != null) {
                GameCanvas.units[i].state[20] = 0;
                GameCanvas.units[i].onScreen = false;
            }
        }
        int freeSlot = 1;
        // first pass places known units, second pass spawns new ones
        for (int pass = 0; pass < 2; pass++) {
            for (int obj = 0; obj < objectCount; obj++) {
                short type;
                if ((type = objectData[obj][0]) == 30 || type == 31) {
                    int unitIndex;
                    Player unit;
                    // A saved unit matches when its type (state[13]) equals field 4 and its
                    // stats[10] is not 127, or when it was saved on this level (extraData[0]) for
                    // this object (extraData[1]). When none matches, the loop ends at
                    // units.length.
                    for (unitIndex = 1; unitIndex < GameCanvas.units.length
                            && ((unit = GameCanvas.units[unitIndex]) == null || unit.extraData == null
                            || (unit.stats[10] == 127 || objectData[obj][4] != unit.state[13])
                            && (unit.extraData[0] != loadedPlace || (unit.extraData[1] & 0xff) != obj)); unitIndex++) {}
                    // When stats[0] is 1, three types are rewritten in objectData, so later passes
                    // and later loads see the replacement. The resulting type is recorded in
                    // slotF, slotC or slotD.
                    if (gender == 1 && objectData[obj][4] == 10) {
                        objectData[obj][4] = 9;
                        Player.slotF = objectData[obj][4];
                    } else if (gender == 0 && objectData[obj][4] == 10) {
                        Player.slotF = objectData[obj][4];
                    }
                    if (gender == 1 && objectData[obj][4] == 6) {
                        objectData[obj][4] = 5;
                        Player.slotC = objectData[obj][4];
                    } else if (gender == 0 && objectData[obj][4] == 6) {
                        Player.slotC = objectData[obj][4];
                    }
                    if (gender == 1 && objectData[obj][4] == 7) {
                        objectData[obj][4] = 12;
                        Player.slotD = objectData[obj][4];
                    } else if (gender == 0 && objectData[obj][4] == 7) {
                        Player.slotD = objectData[obj][4];
                    }
                    if (Player.slotH != objectData[obj][4]) {
                        if (unitIndex != GameCanvas.units.length) {
                            if (pass == 0) {
                                GameCanvas.units[unitIndex].state[20] = 1;
                                GameCanvas.units[unitIndex].state[14] = (byte) obj;
                                GameCanvas.units[unitIndex].state[3] = 0;
                                GameCanvas.units[unitIndex].state[18] = -1;
                                computeTileCenter(obj, GameCanvas.units[unitIndex].position);
                                GameCanvas.units[unitIndex].setPosition(GameCanvas.units[unitIndex].position[0],
                                        GameCanvas.units[unitIndex].position[1]);
                                GameCanvas.units[unitIndex].setAnimation(objectData[obj][3], objectData[obj][5], -1);
                                GameCanvas.units[unitIndex].state[4] = -1;
                                GameCanvas.units[unitIndex].buildFrames(7 + (GameCanvas.units[unitIndex].stats[0] << 1),
                                        unitIndex, true);
                            }
                        } else if (pass == 1) {
                            for (; freeSlot < GameCanvas.units.length && GameCanvas.units[freeSlot] != null; freeSlot++) {}
                            Player spawned;
                            (spawned = new Player(-1, freeSlot, objectData[obj][4], false, true)).state[14] = (byte) obj;
                            GameCanvas.units[freeSlot] = spawned;
                            spawned.state[6] = (byte) freeSlot;
                            computeTileCenter(obj, GameCanvas.units[freeSlot].position);
                            GameCanvas.units[freeSlot].setPosition(GameCanvas.units[freeSlot].position[0],
                                    GameCanvas.units[freeSlot].position[1]);
                            spawned.setAnimation(objectData[obj][3], objectData[obj][5], -1);
                            // A type 8 unit spawns with behavior 18 once story progress reaches
                            // 27.
                            if (objectData[obj][4] == 8 && scriptBytes[0] >= 27) {
                                spawned.setAnimation(18, 0, -1);
                            }
                        }
                    }
                }
            }
        }
        Player.loadResources(true);
    }

    /**
     * Finds a record in frameData. The tree is a list of categories, each a 3-byte header whose
     * byte 2 is the option count, followed by option records: 6 bytes plus 4 per condition, then
     * choices of 4 bytes plus 4 per condition. With option -1 it returns the start of the
     * category's header; otherwise the start of that option. For example, (2, 1) skips categories
     * 0 and 1, then the header and option 0 of category 2.
     */
    private static int frameOffset(int category, int option) {
        int offset = 0;
        do {
            int count = frameData[offset + 2] & 0xff;
            int k = 0;
            // Category 0 with option -1 resolves to offset 0, so the body is skipped.
            if (category != 0 || option != -1) {
                offset += 3;
                for (; k < count; k++) {
                    if (category == 0 && option != -1 && k == option) {
                        return offset;
                    }
                    int subCount = frameData[offset + 4] & 0xff;
                    int conditionCount = frameData[offset + 5] & 0xff;
                    offset += 6;
                    offset += conditionCount << 2;
                    for (; subCount > 0; subCount--) {
                        offset += 3;
                        offset += 1 + ((frameData[offset] & 0xff) << 2);
                    }
                }
                category--;
            }
        } while (category > 0 || category >= 0 && option != -1);
        return offset;
    }

    /**
     * Returns where code number count begins in the entry's data, or the position after lastCount
     * codes when count is negative. The table holds an entry count byte, two-byte little-endian
     * offsets, and a byte after them that is read as lastCount. Each entry begins with a header
     * byte, followed by codes whose low two bits give the size: 0 one more byte, 1 two, 2 the
     * upper six bits as a length, 3 none. For example, code 0x0E skips 3 bytes.
     */
    public static int stageOffset(int entry, int count) {
        int offset = stageData[1 + (entry << 1)] & 0xff | (stageData[1 + (entry << 1) + 1] & 0xff) << 8;
        int entryCount = stageData[0] & 0xff;
        int lastCount = stageData[1 + (entryCount << 1)] & 0xff;
        offset++;
        int steps = count;
        if (count < 0) {
            steps = lastCount;
        }
        for (int k = 0; k < steps; k++) {
            byte code;
            int kind;
            if ((kind = (code = stageData[offset++]) & 3) == 0) {
                offset++;
            } else if (kind == 1) {
                offset += 2;
            } else if (kind == 2) {
                offset += (code & 0xfc) >> 2;
            }
        }
        return offset;
    }

    /**
     * Returns the first byte of an entry's data, sign-extended.
     */
    public static int stageHeader(int entry) {
        int offset = stageData[1 + (entry << 1)] & 0xff | (stageData[1 + (entry << 1) + 1] & 0xff) << 8;
        return stageData[offset];
    }

    /**
     * Opens a menu and sets subState to menuType. At depth 2 of the talk menu (type 4) it lists
     * the option's choices, or performs the option at once through moveUnit when there are none.
     * Otherwise it first walks the player toward a targeted object, or at depth 0 turns player and
     * target unit to face each other. It then fills the items: type 3 lists available actions,
     * type 4 lists categories or a category's options.
     */
    public static void openMenu(Graphics graphics, int menuType) {
        if (GameCanvas.queueSize == 2 && menuType == 4) {
            byte category = GameCanvas.commandQueue[GameCanvas.queueSize - 2];
            byte option = GameCanvas.commandQueue[GameCanvas.queueSize - 1];
            int offset = frameOffset(category, option);
            int choiceCount = frameData[offset + 4] & 0xff;
            int choiceOffset = offset + (6 + ((frameData[offset + 5] & 0xff) << 2));
            if (choiceCount <= 0) {
                moveUnit(graphics, false);
            } else {
                GameCanvas.subState = 16;
                GameCanvas.selectedSlot = 0;
                if (category == 0 && option == 0) {
                    // four distinct random choices
                    for (int k = 0; k < 4; k++) {
                        // A pick equal to an earlier one is retried. The remainder keeps picks
                        // between 0 and choiceCount - 1.
                        int pick = Math.abs(GloftMMN2.random.nextInt() % choiceCount);
                        if (k != 0) {
                            int duplicate = 0;
                            for (int m = 0; m < k; m++) {
                                if (shuffledIdx[m] == pick) {
                                    duplicate = 1;
                                }
                            }
                            if (duplicate != 0) {
                                k--;
                                continue;
                            }
                        }
                        shuffledIdx[k] = pick;
                    }
                }
                GameCanvas.subState = 16;
                if (category == 0 && option == 0) {
                    MenuRenderer.initMenu(4, false);
                    for (int k = 0; k < 4; k++) {
                        int skip = shuffledIdx[k];
                        // To reach choice number skip, each earlier choice is stepped over at 4
                        // bytes plus 4 per condition.
                        int pos = choiceOffset;
                        for (int m = 0; m < skip; m++) {
                            pos += 4 + ((frameData[pos + 3] & 0xff) << 2);
                        }
                        GameCanvas.slotIds[k] = frameData[pos] & 0xff | frameData[pos + 1] << 8;
                    }
                } else {
                    MenuRenderer.initMenu(choiceCount, false);
                    for (int k = 0; k < choiceCount; k++) {
                        GameCanvas.slotIds[k] = frameData[choiceOffset] & 0xff | frameData[choiceOffset + 1] << 8;
                        choiceOffset += 4 + ((frameData[choiceOffset + 3] & 0xff) << 2);
                    }
                }
            }
            redrawHud(graphics, false, false);
            return;
        }
        if (targetActor >= 0) {
            Player player = GameCanvas.units[0];
            short[] data;
            // The goal is the object's cell centre, moved to the middle of footprints 2 to 4 wide;
            // a 2 by 2 footprint adds 256 to x and subtracts 256 from y. Zero differences become
            // -1 so the direction never has length 0.
            int goalX = ((data = objectData[targetActor])[5] << 8) + 127;
            int goalY = (data[6] << 8) + 127;
            int sizeX = readFootprintField(data[0], 1, data[3]);
            int sizeY = readFootprintField(data[0], 2, data[3]);
            if (sizeX > 1 && sizeX < 5) {
                goalX += sizeX << 8 >> 1;
                goalY -= sizeY << 8 >> 1;
            }
            int tileX = (player.position[0] & ~0xff) + 127;
            int tileY = (player.position[1] & ~0xff) + 127;
            setUnitMove(player, goalX - tileX == 0 ? -1 : goalX - tileX, goalY - tileY == 0 ? -1 : goalY - tileY, 1,
                    0);
        } else if (GameCanvas.queueSize == 0) {
            GameCanvas.commandQueue[0] = -1;
            GameCanvas.commandQueue[1] = -1;
            GameCanvas.commandQueue[2] = -1;
            Player player = GameCanvas.units[0];
            Player target = GameCanvas.units[selectedActor];
            SpriteNode targetAnim = GameCanvas.actors[target.state[5]];
            faceTowards(player, target);
            faceTowards(target, player);
            targetAnim.setSeq(0);
            int partner;
            if ((partner = target.state[12] & 0xff) != 0) {
                GameCanvas.actors[GameCanvas.units[partner].state[5] & 0xff].setSeq(0);
            }
            // dirty stops updateActors from moving the unit while the menu is open.
            target.dirty = true;
        }
        int type = menuType;
        byte category = -1;
        boolean actionMenu = false;
        if (type == 3) {
            GameCanvas.menuSize = availableCount;
            actionMenu = true;
        } else if (type == 4) {
            if (GameCanvas.queueSize == 0) {
                GameCanvas.menuSize = 4;
            } else if (GameCanvas.queueSize == 1) {
                int offset = frameOffset(category = GameCanvas.commandQueue[GameCanvas.queueSize - 1], -1);
                GameCanvas.menuSize = frameData[offset + 2];
            }
            actionMenu = false;
        }
        if (GameCanvas.menuSize > 0) {
            MenuRenderer.initMenu(GameCanvas.menuSize, actionMenu);
            // Items fill from last to first. Action texts 22 and 24 stay hidden until progress
            // reaches 31 and 8, by shrinking the menu by one. Text 22 becomes 23 when stats[0] is
            // not 0, and a missing variant shows text 193.
            for (int k = GameCanvas.menuSize - 1; k >= 0; k--) {
                int textId = -1;
                if (type == 3) {
                    int variant;
                    if ((variant = availableIdx[k]) == -1) {
                        textId = 193;
                    } else if ((textId = getVariantByte(variant, 5)) == 22) {
                        if (GameCanvas.units[0].stats[0] != 0) {
                            textId = 23;
                        }
                        if (scriptBytes[0] < 31) {
                            MenuRenderer.initMenu(GameCanvas.menuSize - 1, true);
                            continue;
                        }
                    } else if (textId == 24 && scriptBytes[0] < 8) {
                        MenuRenderer.initMenu(GameCanvas.menuSize - 1, true);
                        continue;
                    }
                } else if (GameCanvas.queueSize == 0) {
                    int offset = frameOffset(k, -1);
                    textId = frameData[offset];
                } else if (GameCanvas.queueSize == 1) {
                    int offset = frameOffset(category, k);
                    textId = frameData[offset];
                }
                GameCanvas.slotIds[k] = textId;
                GameCanvas.textRenderer.measureText(GloftMMN2.getString(textId).toUpperCase());
            }
        }
        GameCanvas.nextState = (byte) menuType;
        GameCanvas.selectedSlot = 0;
    }

    /**
     * Picks what the cursor, a map point in 8.8, points at among the 3x3 cells around it. Units
     * count when within 3 cells (Manhattan) of the player, on screen and not in behavior 3.
     * Objects count when their footprint field 1 is at most 6 and they offer an action. The cell
     * ahead of the cursor along the player's direction wins at once; otherwise the nearest cell
     * centre wins, with units taking priority over objects. A change restarts the cursor
     * animation, and an object's name is shown as a message.
     */
    public static void pickTarget(int cursorX, int cursorY) {
        if (GameCanvas.inputEnabled) {
            int previousTarget = targetActor;
            int previousSelected = selectedActor;
            targetActor = -1;
            selectedActor = -1;
            int cellX = cursorX >> 8;
            int cellY = cursorY >> 8;
            int bestDistance = 25600000;
            Player player = GameCanvas.units[0];
            int aheadX = cursorX + player.delta[0];
            int aheadY = cursorY + player.delta[1];
            int aheadCellX = aheadX >> 8;
            int aheadCellY = aheadY >> 8;
            // search the 3x3 cells around the cursor; the cell ahead wins at once
            for (int x = cellX - 1; x <= cellX + 1; x++) {
                for (int y = cellY - 1; y <= cellY + 1; y++) {
                    int flag = tileFlagAt(x << 8, y << 8);
                    int centerX = (x << 8) + 127;
                    int centerY = (y << 8) + 127;
                    if ((flag & 0x3e00) != 0) {
                        int unitIndex = (flag & 0x3e00) >> 9;
                        if ((GameCanvas.units[unitIndex].state[11] & 0xff) != 3) {
                            SpriteNode anim = GameCanvas.actors[GameCanvas.units[unitIndex].state[5] & 0xff];
                            if (GameCanvas.units[unitIndex].onScreen && anim.x >> 8 > 0 && anim.y >> 8 < 125) {
                                Player self = GameCanvas.units[0];
                                Player other = GameCanvas.units[unitIndex];
                                if (Math.abs((self.position[0] >> 8) - (other.position[0] >> 8))
                                        + Math.abs((self.position[1] >> 8) - (other.position[1] >> 8)) < 3) {
                                    // Squared distance shifted by 8 per axis; being 64 units off
                                    // on x gives 16.
                                    int distance = ((centerX - cursorX) * (centerX - cursorX) >> 8)
                                            + ((centerY - cursorY) * (centerY - cursorY) >> 8);
                                    if (x == aheadCellX && y == aheadCellY) {
                                        selectedActor = unitIndex;
                                        targetActor = -1;
                                        // Setting x and y past the range ends both loops, and the
                                        // test further down keeps the exit cell from also checking
                                        // objects.
                                        x = cellX + 2;
                                        y = cellY + 2;
                                    } else if (distance <= bestDistance) {
                                        selectedActor = unitIndex;
                                        targetActor = -1;
                                        bestDistance = distance;
                                    }
                                }
                            }
                        }
                    }
                    if (x != cellX + 2 && y != cellY + 2 && (flag & 3) == 2) {
                        int slot = (flag & 0x1fc) >> 2;
                        for (int k = 0; k < 4; k++) {
                            byte slotValue;
                            if ((slotValue = objectSlots[(slot << 2) + k]) != -1) {
                                int obj = slotValue & 0xff;
                                short type;
                                if ((type = objectData[obj][0]) < 30 && readFootprintField(type, 1, objectData[obj][3]) <= 6) {
                                    collectAvailable(obj);
                                    if (availableCount > 0) {
                                        if (x == aheadCellX && y == aheadCellY) {
                                            targetActor = obj;
                                            selectedActor = -1;
                                            x = cellX + 2;
                                            y = cellY + 2;
                                            break;
                                        }
                                        int distance;
                                        if (selectedActor == -1 && (distance = ((centerX - cursorX) * (centerX - cursorX) >> 8)
                                                + ((centerY - cursorY) * (centerY - cursorY) >> 8)) <= bestDistance) {
                                            targetActor = obj;
                                            selectedActor = -1;
                                            bestDistance = distance;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            SpriteNode cursorAnim = GameCanvas.widgets[1];
            String label = null;
            int changed;
            if (selectedActor != -1) {
                changed = previousSelected != selectedActor ? 1 : 0;
            } else {
                if (targetActor == -1) {
                    return;
                }
                changed = previousTarget != targetActor ? 1 : 0;
                collectAvailable(targetActor);
                short type = objectData[targetActor][0];
                label = nameTable[type] == -1 ? "UNKNOWN !" : GloftMMN2.getString(nameTable[type] & 0xff);
            }
            if (changed != 0) {
                cursorAnim.seqIndex = -1;
                cursorAnim.setSeq(8);
                targetTimer = 0;
            } else {
                targetTimer = (int) (targetTimer + GameCanvas.deltaTime);
            }
            popMessage();
            if (label != null) {
                queueMessage(label, 0);
            }
        }
    }

    /**
     * Draws the pointer about 9 pixels left of and 49 pixels above the player, but only when it is
     * at least 8 pixels below the top. Animation 1 loops; other animations stop when finished.
     */
    public static void drawPointer(Graphics graphics, boolean visible) {
        SpriteNode pointer = GameCanvas.widgets[1];
        graphics.setClip(0, 10, 128, 115);
        if (visible) {
            SpriteNode playerAnim = GameCanvas.actors[0];
            pointer.x = playerAnim.x - 2300;
            pointer.y = playerAnim.y - 12544;
            if (pointer.y >= 2048) {
                pointer.draw(graphics);
                if (pointer.seqIndex == 1 && pointer.isFinished()) {
                    pointer.seqIndex = -1;
                    pointer.setSeq(1);
                }
                if (!pointer.isFinished()) {
                    pointer.advance();
                }
                introShown = true;
            }
        }
    }

    /**
     * Looks for a door object (type 35 with field 4 above -2) on the cell at (x, y). On a hit it
     * records hoverDoor, clearing the targets when the door changes, and replaces the front
     * message with the destination's name: text 102 + field 4, or 143 when field 4 is negative.
     * Otherwise it clears hoverDoor and returns false.
     */
    public static boolean checkDoorAt(int x, int y) {
        int flag;
        if (((flag = tileFlagAt(x, y)) & 3) == 2) {
            int slot = (flag & 0x1fc) >> 2;
            for (int k = 0; k < 4; k++) {
                byte slotValue;
                if ((slotValue = objectSlots[(slot << 2) + k]) != -1) {
                    int obj = slotValue & 0xff;
                    short destination;
                    if (objectData[obj][0] == 35 && (destination = objectData[obj][4]) > -2) {
                        if (hoverDoor != obj) {
                            hoverDoor = obj;
                            targetActor = -1;
                            selectedActor = -1;
                        }
                        popMessage();
                        int place = destination & 0xff;
                        int textId = 102 + place;
                        if (place > 127) {
                            textId = 143;
                        }
                        queueMessage(GloftMMN2.getString(textId), 1);
                        return true;
                    }
                }
            }
        }
        hoverDoor = -1;
        return false;
    }

    /**
     * Unless loadPhase is 1, optionally marks the status bar dirty and clears the bottom bar. The
     * message box's position and animation are saved and restored around the work.
     */
    public static void redrawHud(Graphics graphics, boolean markStatus, boolean clearBar) {
        if (GameCanvas.loadPhase != 1) {
            graphics.setClip(0, 0, 128, 128);
            SpriteNode box;
            int savedX = (box = GameCanvas.widgets[7]).x;
            int savedY = box.y;
            int savedAnim = box.seqIndex;
            box.x = 16384;
            box.y = 16384;
            if (markStatus) {
                GameCanvas.needsRefresh = true;
            }
            if (clearBar) {
                graphics.setColor(0);
                graphics.fillRect(0, 119, 128, 9);
                MenuRenderer.drawSoftKeys();
            }
            box.x = savedX;
            box.y = savedY;
            box.seqIndex = savedAnim;
        }
    }

    // the first character of a queued message holds its kind
    private static void queueMessage(String text, int kind) {
        messageQueue.addElement(Integer.toString(kind) + text);
    }

    /**
     * Shows the first queued message in the box, using a door, object or plain frame depending on
     * hoverDoor and targetActor, with the text drawn at marker 1 without its kind character. On
     * screen 8 it waits until Player.elapsed reaches 700. Afterwards the box is parked at 64 by 64
     * pixels.
     */
    public static void drawMessageBox(Graphics graphics) {
        if (messageQueue != null && messageQueue.size() > 0) {
            if (GameCanvas.needRedraw) {
                Player.elapsed = 1000L;
            }
            graphics.setClip(0, 0, 128, 128);
            SpriteNode box;
            (box = GameCanvas.widgets[7]).x = 16384;
            box.y = 12032;
            String text = (String) messageQueue.elementAt(0);
            if (GameCanvas.screenState != 8 || text != null && Player.elapsed >= 700L) {
                if (hoverDoor != -1) {
                    box.setSeq(16);
                    box.draw(graphics);
                } else if (targetActor != -1) {
                    box.setSeq(17);
                    box.draw(graphics);
                } else {
                    box.setSeq(15);
                    box.draw(graphics);
                }
                int[] anchor = box.markerPosition(1);
                GameCanvas.textRenderer.drawText(graphics, text.substring(1), anchor[0], anchor[1], 17, 1);
                box.markerPosition(3);
            }
            box.x = 16384;
            box.y = 16384;
            return;
        }
        GameCanvas.widgets[7].x = 16384;
        GameCanvas.widgets[7].y = 16384;
    }

    public static void popMessage() {
        if (messageQueue.size() > 0) {
            messageQueue.removeElementAt(0);
        }
    }

    /**
     * Turns seconds into HH:MM, wrapping at 24 hours. In 12-hour form, hours above 12 drop by 12
     * and hours from 12 up read PM; for example, 49500 gives 01:45 PM and 0 gives 00:00 AM.
     */
    public static String formatTime(long seconds, boolean twelveHour) {
        long hours = seconds / 3600L % 24L;
        long minutes = seconds / 60L % 60L;
        String minuteText = "" + minutes;
        String suffix = " AM";
        if (minutes < 10L) {
            minuteText = "0" + minuteText;
        }
        if (twelveHour) {
            if (hours >= 12L) {
                suffix = " PM";
            }
            if (hours > 12L) {
                hours -= 12L;
            }
        }
        String hourText = "" + hours;
        if (hours < 10L) {
            hourText = "0" + hours;
        }
        String result = hourText + ":" + minuteText;
        if (twelveHour) {
            result = result + suffix;
        }
        return result;
    }

    /**
     * Draws the clock from gameTime, where 1000 units are one game minute. When the minute
     * changes, every active cooldown drops by the minutes passed, wrapping at the hour, so going
     * from 58 to 2 counts 4 minutes. On jumps of 10 minutes or more, cooldowns 18, 20 and 21 drop
     * by only 1; the others stop at 0.
     */
    public static void drawClock(Graphics graphics, boolean hidden) {
        if (!hidden) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(6073081);
            graphics.fillRect(80, 0, 48, 10);
            String text = formatTime(gameTime / 1000L * 60L, true);
            GameCanvas.textRenderer.drawText(graphics, text, 80, 1, 20, 0);
        }
        long minute;
        if ((minute = gameTime / 1000L % 60L) != lastMinute) {
            for (int pass = 0; pass < 1; pass++) {
                long elapsed;
                if ((elapsed = minute - lastMinute) < 0L) {
                    elapsed = 60L + elapsed;
                }
                for (int i = 0; i < Player.recordCount; i++) {
                    if (Player.cooldowns[i] != -1L) {
                        Player.cooldowns[i] -= elapsed;
                        if (elapsed >= 10L && (i == 21 || i == 18 || i == 20)) {
                            Player.cooldowns[i] += elapsed - 1L;
                        } else if (Player.cooldowns[i] < 0L) {
                            Player.cooldowns[i] = 0L;
                        }
                    }
                }
            }
        }
        lastMinute = (int) minute;
    }

    /**
     * Formats money with thousands commas, so 12345 gives 12,345. Above a million the value
     * becomes hundredths of a million, with a comma after the first digit and '>' appended, so
     * 2,345,678 gives 2,34>. Above a billion the same is done in billions with '<', so
     * 1,500,000,000 gives 1,50<.
     */
    public static String formatMoney(int amount) {
        String result = "";
        if (amount > 1000000000) {
            String digits;
            int length = (digits = Integer.toString((int) (amount * 100L / 1000000000L))).length();
            for (int i = 0; i < length; i++) {
                result = result + digits.substring(i, i + 1);
                if (i == 0) {
                    result = result + ",";
                }
            }
            result = result + "<";
        } else if (amount > 1000000) {
            String digits;
            int length = (digits = Integer.toString((int) (amount * 100L / 1000000L))).length();
            for (int i = 0; i < length; i++) {
                result = result + digits.substring(i, i + 1);
                if (i == 0) {
                    result = result + ",";
                }
            }
            result = result + ">";
        } else {
            String digits;
            int length = (digits = Integer.toString(amount)).length();
            for (int i = 0; i < digits.length(); i++) {
                result = result + digits.substring(i, i + 1);
                if (i != length - 1 && (length - 1 - i) % 3 == 0) {
                    result = result + ",";
                }
            }
        }
        return result;
    }

    /**
     * Repaints the bottom bar with the location name only in mode 0, and only when the status has
     * changed or been marked dirty.
     */
    public static void drawStatusBar(Graphics graphics) {
        if ((GameCanvas.needRedraw || GameCanvas.needsRefresh) && GameCanvas.subState == 0) {
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(6073081);
            graphics.fillRect(0, 119, 128, 9);
            GameCanvas.uiSheets[4].drawComposite(graphics, 0, 0, 10, 127, 0, 0, 0);
            GameCanvas.uiSheets[4].drawComposite(graphics, 18, 0, 118, 124, 0, 0, 0);
            GameCanvas.textRenderer.drawText(graphics, GloftMMN2.getString(102 + GameCanvas.place), 64, 119, 17, 0);
            GameCanvas.needsRefresh = false;
        }
    }

    public static void drawMoneyBar(Graphics graphics) {
        graphics.setColor(6073081);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 80, 10);
        GameCanvas.uiSheets[1].drawComposite(graphics, 52, 0, 8, 1, 0, 0, 0);
        GameCanvas.textRenderer.drawText(graphics, formatMoney(GameCanvas.units[0].stats[24]), 24, 1, 20, 0);
    }

    /**
     * Applies or measures a stat script: a count byte followed by count pairs of stat index and
     * signed amount. skipOnly returns the offset just past it. costOnly returns the cost from the
     * first stat 24 pair (a negative amount as a positive cost, otherwise 0), or -1 when there is
     * none. In full mode each pair updates the unit and fills menuLabels, and the player's stats
     * are saved before and after in savedStats.
     */
    public static int runScript(Player unit, byte[] script, int offset, boolean skipOnly, boolean costOnly) {
        if (unit == GameCanvas.units[0]) {
            if (savedStats == null) {
                savedStats = new int[unit.stats.length << 1];
            }
            for (int i = 0; i < unit.stats.length; i++) {
                savedStats[i << 1] = unit.stats[i];
            }
        }
        for (int i = 0; i < menuLabels.length; i++) {
            menuLabels[i] = null;
        }
        int count = script[offset] & 0xff;
        if (skipOnly) {
            return offset + 1 + (count << 1);
        }
        for (int k = 0; k < count; k++) {
            byte stat = script[offset + 1 + (k << 1)];
            int amount = script[offset + 1 + (k << 1) + 1];
            // Stat 24 amounts count five times over, or ten times under action type 11 once
            // progress reaches 19; an amount of -4 therefore usually becomes a cost of 20.
            if (stat == 24) {
                if (GameCanvas.selectedItemType == 11 && scriptBytes[0] >= 19) {
                    amount *= 10;
                } else {
                    amount *= 5;
                }
            }
            if (!costOnly) {
                // Under action type 11, stat 13 applies only once cooldown 13 has run out;
                // otherwise a message is queued and the script stops. Applying it starts a
                // 720-minute cooldown.
                if (GameCanvas.selectedItemType == 11 && stat == 13 && scriptBytes[0] != 10 && scriptBytes[0] != 7
                        && scriptBytes[0] != 17) {
                    if (Player.cooldowns[13] > 0L) {
                        if (scriptBytes[0] >= 8) {
                            Player.queueMessage(250, -1);
                        } else {
                            Player.queueMessage(244, -1);
                        }
                        GameCanvas.nextState = 0;
                        break;
                    }
                    endingFlag = true;
                    Player.cooldowns[13] = 720L;
                }
                menuLabels[k] = GloftMMN2.getString(Player.readValue(stat, 0));
                if (amount != 0) {
                    if (amount > 0) {
                        menuLabels[k] = "+" + menuLabels[k];
                    } else {
                        menuLabels[k] = "-" + menuLabels[k];
                    }
                }
                // the stat index follows the label after '#'
                menuLabels[k] = menuLabels[k] + "#" + stat;
                unit.adjustStat(stat, amount);
            } else if (stat == 24) {
                if (amount < 0) {
                    return -amount;
                }
                return 0;
            }
        }
        if (unit == GameCanvas.units[0]) {
            for (int i = 0; i < unit.stats.length; i++) {
                savedStats[(i << 1) + 1] = unit.stats[i];
            }
        }
        return -1;
    }

    /**
     * Looks up the defTable record with the given id. Field -1 returns the record's index, fields
     * 1 and 3 return a little-endian 16-bit value, and other fields return a byte; -1 when no
     * record has the id.
     */
    public static int findDefField(int id, int field) {
        for (int i = 0; i < objectDefCount; i++) {
            int offset = defOffsets[i];
            if ((defTable[offset] & 0xff) == id) {
                if (field == -1) {
                    return i;
                }
                if (field != 1 && field != 3) {
                    return defTable[offset + field] & 0xff;
                }
                return defTable[offset + field] & 0xff | (defTable[offset + field + 1] & 0xff) << 8;
            }
        }
        return -1;
    }

    /**
     * Lists the variants usable on obj: those for its type whose chapter byte is 255 or the
     * current chapter, up to four.
     */
    private static void collectAvailable(int obj) {
        if (availableIdx == null) {
            availableIdx = new int[4];
        }
        availableCount = 0;
        short type = objectData[obj][0];
        int pos = 0;
        for (int variant = 0; variant < variantCount; variant++) {
            int chapterReq;
            if (((chapterReq = variantTable[pos] & 0xff) == 255 || chapterReq == GameCanvas.sideFlag)
                    && (variantTable[pos + 1] & 0xff) == type) {
                availableIdx[availableCount++] = variant;
            }
            pos += 11;
        }
    }

    public static int getVariantByte(int variant, int field) {
        return variantTable[variant * 11 + field] & 0xff;
    }

    /**
     * Starts variant action on targetActor. It sets the player animation, clock speed and end
     * time, places the player at the object's marker and converts that spot into a map position,
     * chooses the facing, and switches the object and overlay animations. Sub-state 5 then runs
     * the action.
     */
    public static void startAction(int action) {
        actionIndex = (byte) action;
        int actionType = getVariantByte(action, 5);
        SpriteNode anim;
        (anim = GameCanvas.actors[0]).setSeq(getVariantByte(actionIndex, 6));
        GameCanvas.units[0].moved = true;
        anim.transform = 0;
        currentAnim = actors[targetActor];
        // A byte 8 of 5 gives speed 2. With an animation of 30 ticks, actionTicks is 60 and
        // stepTime is 60 * 256 / 12 = 1280, so 15 minutes give tickScale 15 * 100 * 256 / 1280 =
        // 300. endTime adds minutes * 1000 clock units.
        actionTicks = ((speedLevel = (byte) ((getVariantByte(actionIndex, 8) & 0xfe) >> 1)) & 0xff)
                * anim.totalDuration(anim.seqIndex);
        durationMinutes = findDefField(getVariantByte(actionIndex, 5), 1);
        int stepTime = (actionTicks << 8) / 12;
        tickScale = (durationMinutes * 100 << 8) / stepTime;
        endTime = gameTime + durationMinutes * 1000L;
        // Fast-forward divides the whole sum by 8.
        if (GameCanvas.paused) {
            endTime >>= 3;
        }
        interactionState = 0;
        fastAnim = (getVariantByte(actionIndex, 8) & 1) == 1;
        int anchorObj;
        if ((actorTargetMode = (byte) getVariantByte(actionIndex, 9)) == -1) {
            int[] spot;
            if ((spot = findActorTarget(targetActor)) != null) {
                anim.x = spot[0] << 8;
                anim.y = spot[1] << 8;
            }
            anchorObj = targetActor;
        } else {
            int[] spot;
            if ((spot = findActorTarget(anchorObj = findPlayerActor())) != null) {
                anim.x = spot[0] << 8;
                anim.y = spot[1] << 8;
            }
        }
        isoToCart((anim.x >> 8) + cameraX, (anim.y >> 8) - 10 + cameraY, GameCanvas.units[0].position);
        int flag;
        // When the player's spot holds no unit or low object and is not blocked, the player faces
        // the object's centre; otherwise it copies the anchor object's mirroring. Action types 4,
        // 20 and 11 then override the facing.
        if (!canPassFlag(flag = tileFlagAt(GameCanvas.units[0].position[0], GameCanvas.units[0].position[1]),
                GameCanvas.units[0].position[0], GameCanvas.units[0].position[1], -1, false) && (flag & 3) != 1) {
            int[] bounds;
            int centerX = (bounds = actors[targetActor].getBounds())[0] + (bounds[2] - bounds[0] >> 1);
            if (anim.x > centerX) {
                anim.transform = 1;
            } else {
                anim.transform = 0;
            }
        } else {
            anim.transform = actors[anchorObj].transform;
        }
        if (actionType == 4) {
            if (actors[anchorObj].transform == 0) {
                anim.transform = 1;
            } else {
                anim.transform = 0;
            }
        }
        if (actionType == 20) {
            anim.transform = 0;
        }
        if (actionType == 11) {
            anim.transform = 1;
            Player.updateSlot(0, 6);
        }
        currentAnimId = currentAnim.seqIndex;
        // Object types 17, 19 and 25 switch to their second animation while in use, and
        // currentAnimId keeps the one to return to.
        if (objectData[targetActor][0] == 19 || objectData[targetActor][0] == 17 || objectData[targetActor][0] == 25) {
            currentAnim.setSeq(1);
        }
        GameCanvas.nextState = 5;
        actionCount = 1;
        int overlayAnim;
        if ((overlayAnim = getVariantByte(actionIndex, 10) & 0xff) != 255) {
            GameCanvas.menuItems[0].x = anim.x;
            GameCanvas.menuItems[0].y = anim.y;
            GameCanvas.menuItems[0].transform = anim.transform;
            GameCanvas.menuItems[0].setSeq(overlayAnim);
        }
    }

    /**
     * Animates the stat changes of the last runScript, one row per changed stat other than 24, 20
     * frames each, driven by GameCanvas.subCounter. Frame 0 puts the old values back. Five
     * frames after the last row the new values are committed, the action's story effects run and
     * the game returns to mode 0, unless a unit is selected, in which case it moves to sub-state
     * 15.
     */
    public static void drawStatChanges(Graphics graphics) {
        GameCanvas.needsRefresh = true;
        int shown = 0;
        Player player = GameCanvas.units[0];
        if (GameCanvas.subCounter == 0) {
            for (int i = 12; i < 24; i++) {
                player.stats[i] = savedStats[i << 1];
            }
            player.stats[23] = savedStats[46];
        } else {
            // Row activeRow is animating, at rowFrame 0 to 19 within it. Character 35 below is
            // '#', which separates the name from the stat index.
            int activeRow = (GameCanvas.subCounter - 1) / 20;
            int rowFrame = GameCanvas.subCounter - 1 - activeRow * 20;
            int rowCount = 0;
            for (int i = 0; i < menuLabels.length; i++) {
                String label;
                if ((label = menuLabels[i]) != null
                        && Integer.parseInt(label.substring(label.indexOf(35) + 1, label.length())) != 24) {
                    rowCount++;
                }
            }
            // Two rows or fewer start at y 40. More rows are centred, so 3 rows start at (128 -
            // 63) / 2 = 32.
            int top = 40;
            if (rowCount > 2) {
                top = 128 - rowCount * 21 >> 1;
            }
            for (int i = 0; i < menuLabels.length; i++) {
                String label;
                int stat;
                if ((label = menuLabels[i]) != null
                        && (stat = Integer.parseInt(label.substring(label.indexOf(35) + 1, label.length()))) != 24) {
                    graphics.setClip(0, 0, 128, 128);
                    int rowY = top + shown * 21;
                    Player.drawFrame(graphics, 20, rowY, 106, 18, 3699934, 16777215, 12369084);
                    GameCanvas.textRenderer.drawText(graphics, label.substring(1, label.indexOf(35)), 22, rowY + 2, 20, 0);
                    if (shown == activeRow && rowFrame < 20) {
                        // animate the value from its old to its new amount
                        int from = savedStats[stat << 1];
                        int to;
                        int diff = (to = savedStats[(stat << 1) + 1]) - from;
                        // Progress is an 8.8 fraction over 20 frames, or over |diff| frames when
                        // the change is smaller, so small changes move one point per frame. A diff
                        // of 5 at frame 2 gives 102, which adds 1 to the old value.
                        int progress = (rowFrame << 8) / 20;
                        if (rowFrame == 0 && stat <= 16 && diff > 0) {
                            GloftMMN2.stopSound();
                            GloftMMN2.playSound(2);
                        }
                        int steps = diff;
                        if (diff < 0) {
                            steps = -steps;
                        }
                        if (steps != 0 && steps < 20) {
                            progress = (rowFrame << 8) / steps;
                        }
                        if (diff != 0) {
                            player.stats[stat] = from + ((to - from) * progress >> 8);
                        }
                        if (rowFrame == 19 || rowFrame == steps - 1 && steps < 20) {
                            player.stats[stat] = to;
                        }
                        // A row ends early, by jumping subCounter to the next row, once a small
                        // change is done, when nothing changed, or when the value reaches 0 or 100
                        // after frame 1.
                        if (rowFrame == steps - 1 && steps < 20 || diff == 0
                                || (player.stats[stat] == 0 || player.stats[stat] == 100) && rowFrame != 0
                                && rowFrame != 1) {
                            GameCanvas.subCounter = 20 * (shown + 1);
                        }
                    }
                    int maxValue = Player.readValue(stat, 3);
                    GameCanvas.textRenderer.drawText(graphics, String.valueOf(player.stats[stat]) + "/" + maxValue, 124,
                            rowY + 2, 24, 1);
                    graphics.setColor(12434932);
                    graphics.fillRect(21, rowY + 2 + 10, 104, 5);
                    int lowColor;
                    // The bar's color depends on thresholds at a quarter and at half of the
                    // maximum, with the low and high colors swapped for stats 17 to 21.
                    int highColor = (lowColor = stat >= 17 && stat <= 21 ? 65463 : 16736856) == 65463 ? 16736856
                            : 65463;
                    if (player.stats[stat] < maxValue >> 2) {
                        graphics.setColor(lowColor);
                    } else if (player.stats[stat] < maxValue >> 1) {
                        graphics.setColor(16773251);
                    } else {
                        graphics.setColor(highColor);
                    }
                    graphics.setClip(0, 0, 128, 128);
                    graphics.fillRect(21, rowY + 2 + 10, player.stats[stat] * 106 / maxValue - 2, 5);
                    shown++;
                }
            }
        }
        if (GameCanvas.subCounter - 1 == shown * 20 + 5) {
            for (int i = 12; i <= 24; i++) {
                player.stats[i] = savedStats[(i << 1) + 1];
            }
            if (selectedActor != -1) {
                GameCanvas.nextState = 15;
                return;
            }
            Player.finishAction();
            // The finished action type and story progress value select follow-up messages, events,
            // chapter and episode changes, and the next progress value.
            if (GameCanvas.selectedItemType == 0) {
                if (scriptBytes[0] == 41) {
                    Player.queueMessage(600, -1);
                    Player.queueMessage(601, -1);
                    Player.setMessage(GloftMMN2.getString(601), -1);
                    scriptBytes[0] = 42;
                    MenuRenderer.selectTarget(11, 0, 0, false);
                    GameCanvas.sideFlag = 4;
                    Player.phase = 2;
                }
                Player.actionCounter = 0;
            } else if (GameCanvas.selectedItemType == 22) {
                Player.loadResources(false);
                Player self;
                if ((self = GameCanvas.units[0]).stats[0] == 0) {
                    self.stats[4] = 5;
                    self.stats[5] = 7;
                    self.stats[7] = 7;
                    self.stats[6] = 3;
                } else {
                    self.stats[4] = 4;
                    self.stats[5] = 0;
                    self.stats[7] = 0;
                    self.stats[6] = 4;
                }
                MenuRenderer.resetUnit(GameCanvas.units[0], 0);
                Player.loadResources(true);
                Player.paused = true;
                Player.cooldowns[16] = 360L;
                if (scriptBytes[0] == 31) {
                    scriptBytes[0] = 34;
                    MenuRenderer.selectTarget(11, 0, 0, false);
                    GameCanvas.sideFlag = 3;
                    Player.phase = 3;
                }
            } else if (GameCanvas.selectedItemType == 15) {
                if (scriptBytes[0] == 33) {
                    Player.queueMessage(627, -1);
                    Player.queueMessage(628, -1);
                    Player.queueMessage(629, -1);
                    Player.queueMessage(630, -1);
                    Player.setMessage(GloftMMN2.getString(630), -1);
                    scriptBytes[0] = 34;
                    MenuRenderer.selectTarget(11, 0, 0, false);
                    GameCanvas.sideFlag = 3;
                    Player.questStates[3] = 1;
                    Player.phase = 3;
                }
            } else if (GameCanvas.selectedItemType == 19) {
                if (scriptBytes[0] == 3) {
                    Player.queueMessage(606, Player.slotA);
                    Player.queueMessage(607, Player.slotA);
                    Player.queueMessage(608, -1);
                    Player.setMessage(GloftMMN2.getString(608), -1);
                    MenuRenderer.selectTarget(11, 0, 0, false);
                    Player.questStates[2] = 1;
                    GameCanvas.sideFlag = 1;
                    Player.phase = 2;
                    scriptBytes[0] = 5;
                }
            } else if (GameCanvas.selectedItemType == 1) {
                if (scriptBytes[0] == 1) {
                    MenuRenderer.selectTarget(17, 0, 0, false);
                    scriptBytes[0] = 2;
                    Player.queueMessage(604, Player.slotA);
                    Player.showMessage(GloftMMN2.getString(604), Player.slotA);
                }
            } else if (GameCanvas.selectedItemType == 2) {
                if (scriptBytes[0] == 2) {
                    MenuRenderer.selectTarget(25, 0, 0, false);
                    scriptBytes[0] = 3;
                    Player.queueMessage(605, Player.slotA);
                    Player.showMessage(GloftMMN2.getString(605), Player.slotA);
                    Player.questStates[0] = 1;
                }
            } else if (GameCanvas.selectedItemType == 11) {
                Player.actionCounter++;
                if (scriptBytes[0] == 8) {
                    scriptBytes[0] = 9;
                    Player.queueMessage(607, 3);
                    Player.queueMessage(608, 3);
                    Player.cooldowns[24] = 360L;
                }
                if (scriptBytes[0] == 28) {
                    Player.queueMessage(617, Player.slotE);
                    Player.queueMessage(619, Player.slotC);
                    Player.queueMessage(620, Player.slotB);
                    Player.queueMessage(621, Player.slotB);
                    Player.queueMessage(622, -1);
                    Player.queueMessage(623, -1);
                    Player.setMessage(GloftMMN2.getString(623), -1);
                    Player.cooldowns[24] = 360L;
                    scriptBytes[0] = 46;
                    MenuRenderer.selectTarget(11, 0, 0, false);
                    GameCanvas.sideFlag = 5;
                    Player.phase = 3;
                }
                if (scriptBytes[0] == 21) {
                    scriptBytes[0] = 31;
                    Player.queueMessage(618, Player.slotB);
                    Player.queueMessage(619, -1);
                    Player.queueMessage(620, -1);
                    Player.queueMessage(621, Player.slotB);
                    Player.queueMessage(622, -1);
                    Player.setMessage(GloftMMN2.getString(622), -1);
                    MenuRenderer.selectTarget(11, 0, 0, false);
                    GameCanvas.sideFlag = 3;
                    Player.phase = 0;
                }
                if (Player.cooldowns[13] == 0L) {
                    Player.cooldowns[13] = 720L;
                }
            }
            GameCanvas.selectedItemType = -1;
            Player.cooldowns[17] = 0L;
            player.refresh();
            GameCanvas.subState = 0;
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Runs each frame for every ready unit other than the player, while the game runs and the unit
     * is not busy. Each such unit runs its idle schedule, faces the player when selected, or walks
     * along waypoint objects. A unit waits while its partner (state[12]) is busy, and idles while
     * the partner's state[3] is 1 and its own is not. Afterwards each unit's squared distance to
     * the player is stored and the nearest one with an interaction is recorded.
     */
    public static void updateActors() {
        int[] distance = {0, 0};
        nearestIndex = -1;
        for (int i = 1; i < GameCanvas.units.length; i++) {
            if (GameCanvas.units[i] != null && GameCanvas.units[i].isReady()) {
                Player unit = GameCanvas.units[i];
                update: {
                    if (Player.isInMenu() && !unit.dirty) {
                        SpriteNode anim = GameCanvas.actors[unit.state[5] & 0xff];
                        byte partnerIndex;
                        if ((partnerIndex = unit.state[12]) != 0) {
                            Player partner;
                            if ((partner = GameCanvas.units[partnerIndex]).dirty) {
                                break update;
                            }
                            if (unit.state[3] != 1 && partner.state[3] == 1) {
                                anim.setSeq(0);
                                break update;
                            }
                        }
                        int behavior;
                        if ((behavior = unit.state[11] & 0xff) != 2 && behavior != 3) {
                            int phase = unit.state[9] & 0xff;
                            int start;
                            // Idle schedule: state[9] counts up. At state[8] - 1 (or at 0 when
                            // state[8] is 0) the behavior animation plays, and at state[10] - 1
                            // the count restarts. With start 0 and period 5, step 0 plays, steps 1
                            // to 3 wait and return to idle when the animation ends, and step 4
                            // restarts.
                            if ((start = unit.state[8] & 0xff) == 0 && phase == 0 || phase == start - 1) {
                                anim.setSeq(behavior);
                                unit.state[9]++;
                            } else if (phase == (unit.state[10] & 0xff) - 1) {
                                unit.state[9] = 0;
                            } else {
                                if (anim.isFinished()) {
                                    anim.setSeq(0);
                                }
                                unit.state[9]++;
                            }
                        } else if (behavior != 3 && selectedActor == unit.state[6]) {
                            anim.setSeq(0);
                            faceTowards(unit, GameCanvas.units[0]);
                        } else {
                            // walk along the waypoint objects
                            short[] data = objectData[unit.state[14] & 0xff];
                            // On the first walk step, the waypoint chain starts at field 8 of the
                            // spawn object, the unit bits are cleared from the unit's current
                            // cell, and the unit is snapped to the spawn object's cell centre.
                            if (unit.state[18] == -1) {
                                if (unit.indexMap == null) {
                                    unit.indexMap = new int[2];
                                }
                                unit.state[18] = (byte) data[8];
                                int cell = (unit.position[0] >> 8) + (unit.position[1] >> 8) * mapWidth;
                                tileFlags[cell] &= ~0x3e00;
                                computeTileCenter(unit.state[14], unit.position);
                                unit.setPosition(unit.position[0], unit.position[1]);
                            }
                            int waypointObj;
                            // Waypoints are type 39 objects identified by field 3. Field 4 gives
                            // the next id, or -3 to stop and -2 to leave the map.
                            computeTileCenter(waypointObj = findObjectIndex(39, unit.state[18]), unit.indexMap);
                            int startX = unit.position[0];
                            int startY = unit.position[1];
                            int[] waypoint = unit.indexMap;
                            Player mover = unit;
                            unit.moved = true;
                            int dirX = waypoint[0] - mover.position[0];
                            int dirY = waypoint[1] - mover.position[1];
                            int length;
                            if ((length = GloftMMN2.isqrt(dirX * dirX + dirY * dirY)) > 0) {
                                dirX = (dirX << 8) / length;
                                dirY = (dirY << 8) / length;
                            }
                            int arrived;
                            // Within 32 units the unit lands on the waypoint. Otherwise it moves 2
                            // * 60 / 1000 of its direction per frame, which is 30 units for a full
                            // 256 direction.
                            if (length <= 32) {
                                mover.position[0] = waypoint[0];
                                mover.position[1] = waypoint[1];
                                arrived = 1;
                            } else {
                                // three candidate cells of five values each: x, y, free, distance from start, distance to goal
                                int[] candidates = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                                int nextX = mover.position[0] + (dirX * 60 << 1) / 1000;
                                int nextY = mover.position[1] + (dirY * 60 << 1) / 1000;
                                int nextCellX = nextX >> 8;
                                int nextCellY = nextY >> 8;
                                int cellX = mover.position[0] >> 8;
                                int cellY = mover.position[1] >> 8;
                                int stepX = nextCellX - cellX;
                                int stepY = nextCellY - cellY;
                                candidates[0] = nextCellX;
                                candidates[1] = nextCellY;
                                // For a diagonal step, the alternatives are the two cells sharing
                                // an edge with both the current and the next cell. For a straight
                                // step they are the cells on either side of the current cell,
                                // across the direction of travel.
                                if (stepX != 0 && stepY != 0) {
                                    candidates[5] = cellX + stepX;
                                    candidates[6] = cellY;
                                    candidates[10] = cellX;
                                    candidates[11] = cellY + stepY;
                                } else {
                                    candidates[5] = cellX - stepY;
                                    candidates[6] = cellY + stepX;
                                    candidates[10] = cellX + stepY;
                                    candidates[11] = cellY - stepX;
                                }
                                for (int c = 0; c < 3; c++) {
                                    int base = c * 5;
                                    int testX = (candidates[base] << 8) + 127;
                                    int testY = (candidates[base + 1] << 8) + 127;
                                    // The straight candidate is tested at the exact next point,
                                    // the others at their cell centres.
                                    if (c == 0) {
                                        testX = nextX;
                                        testY = nextY;
                                    }
                                    int flag;
                                    int inMap = (flag = tileFlagAt(testX, testY)) != 1 ? 1 : 0;
                                    int passable = !canPassFlag(flag, testX, testY, mover.state[6],
                                            mover == GameCanvas.units[0]) ? 1 : 0;
                                    int free = 0;
                                    if (inMap != 0 && passable != 0) {
                                        free = 1;
                                    }
                                    candidates[base + 2] = free;
                                    candidates[base + 3] = distanceFixed(cellX, cellY, candidates[base],
                                            candidates[base + 1]);
                                    candidates[base + 4] = distanceFixed(waypoint[0] >> 8, waypoint[1] >> 8,
                                            candidates[base], candidates[base + 1]);
                                }
                                // Only when the straight move is blocked is the free candidate
                                // closest to the waypoint chosen and the direction re-aimed at its
                                // cell. If no candidate is free, the original direction is kept.
                                if (candidates[2] != 1) {
                                    int best = -1;
                                    int bestDistance = 100000;
                                    for (int c = 0; c < 3; c++) {
                                        int base = c * 5;
                                        if (candidates[base + 2] == 1 && candidates[base + 4] < bestDistance) {
                                            bestDistance = candidates[base + 4];
                                            best = c;
                                        }
                                    }
                                    if (best != -1) {
                                        int base = best * 5;
                                        int vx = candidates[base] - cellX << 8;
                                        int vy = candidates[base + 1] - cellY << 8;
                                        int vectorLength = GloftMMN2.isqrt(vx * vx + vy * vy);
                                        dirX = (vx << 8) / vectorLength;
                                        dirY = (vy << 8) / vectorLength;
                                    }
                                }
                                mover.position[0] = mover.position[0] + (dirX * 60 << 1) / 1000;
                                mover.position[1] = mover.position[1] + (dirY * 60 << 1) / 1000;
                                setUnitMove(mover, dirX, dirY, 3, 2);
                                arrived = 0;
                            }
                            int endX = unit.position[0];
                            int endY = unit.position[1];
                            // A unit stepping from outside the camera view into it sets
                            // collectPending, so the layer 3 draw queue is rebuilt and includes
                            // it.
                            if (!collectPending) {
                                int[] screenPos = new int[2];
                                cartToIso(startX, startY, screenPos);
                                if (screenPos[0] < cameraX || screenPos[0] > cameraX + 128 || screenPos[1] < cameraY
                                        || screenPos[1] > cameraY + 115) {
                                    cartToIso(endX, endY, screenPos);
                                    if (collectPending = screenPos[0] >= cameraX && screenPos[0] <= cameraX + 128
                                            && screenPos[1] >= cameraY && screenPos[1] <= cameraY + 115) {
                                        drawQueue.removeAllElements();
                                    }
                                }
                            }
                            unit.position[0] = startX;
                            unit.position[1] = startY;
                            unit.setPosition(endX, endY);
                            // At a waypoint, -3 ends walking with behavior 0, -2 hides the unit
                            // off the map at (-500, -500), and any other value becomes the next
                            // waypoint id.
                            if (arrived != 0) {
                                short[] waypointData;
                                short next;
                                if ((next = (waypointData = objectData[waypointObj])[4]) == -3) {
                                    unit.setAnimation(0, -1, -1);
                                } else if (next == -2) {
                                    unit.state[20] = 0;
                                    unit.setPosition(-500, -500);
                                } else {
                                    unit.state[18] = (byte) waypointData[4];
                                }
                                GameCanvas.inputEnabled = true;
                            }
                        }
                    }
                }
                // Squared distance with each axis term shifted by 8; 512 units on one axis gives
                // 1024.
                distance[0] = GameCanvas.units[0].position[0] - GameCanvas.units[i].position[0];
                distance[0] = distance[0] * distance[0] >> 8;
                distance[1] = GameCanvas.units[0].position[1] - GameCanvas.units[i].position[1];
                distance[1] = distance[1] * distance[1] >> 8;
                GameCanvas.units[i].index = distance[0] + distance[1];
                if (GameCanvas.units[i].overlaySprite != null
                        && (nearestIndex == -1 || GameCanvas.units[i].index < GameCanvas.units[nearestIndex].index)) {
                    nearestIndex = (byte) i;
                }
            }
        }
        pointerDrawn = false;
    }

    /**
     * Advances the animation of each ready unit except the player, only while the game runs.
     */
    public static void advanceActorAnims() {
        if (Player.isInMenu()) {
            for (int i = 1; i < GameCanvas.units.length; i++) {
                if (GameCanvas.units[i] != null && GameCanvas.units[i].isReady()) {
                    GameCanvas.actors[GameCanvas.units[i].state[5]].advance();
                }
            }
        }
    }

    /**
     * Loads resource 8: chunk 0 holds a variant count and 11-byte variant records, chunk 1 the
     * name table, and chunk 2 defTable. A failure ends the method quietly, leaving whatever was
     * loaded so far.
     */
    public static void loadTables() {
        try {
            GloftMMN2.openResource("/8");
            GloftMMN2.selectEntry(0);
            byte[] variants = new byte[(variantCount = GloftMMN2.readUnsignedByte()) * 11];
            variantTable = variants;
            GloftMMN2.readBytes(variants, variants.length);
            nameTable = GloftMMN2.readPackEntry(1);
            defOffsets = new int[objectDefCount = (defTable = GloftMMN2.readPackEntry(2))[0] & 0xff];
            itemValues = new long[objectDefCount];
            int pos = 1;
            // A def record is 6 bytes plus 2 per entry counted by byte 5, then a sub-record count,
            // then sub-records of 3 bytes plus 2 per entry counted by their byte 2. Byte 5 of 2
            // with two sub-records counting 1 and 0 makes 6 + 4 + 1 + 5 + 3 = 19 bytes.
            for (int i = 0; i < objectDefCount; i++) {
                defOffsets[i] = pos;
                pos += 6 + ((defTable[pos + 5] & 0xff) << 1);
                int subCount = defTable[pos] & 0xff;
                pos++;
                for (int k = 0; k < subCount; k++) {
                    pos += 3 + ((defTable[pos + 2] & 0xff) << 1);
                }
            }
            GloftMMN2.closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
