/*
 * Loads a level in numbered steps and then draws it as an isometric scene. loadStep runs one case
 * per call, chosen by GameView.stepIndex, then draws a progress bar and advances the index; only
 * case 25 returns true. The steps read maps, object records, save data, sprite sheets and tile
 * sheets through GloftMMN2's open, select, read and close calls. They store everything in static
 * GameView, GameCanvas and Player fields, which renderScene later reads. renderScene draws four
 * passes through drawLayer, and the last pass calls drawClippedSprites and updatePlayer;
 * releaseLevel drops the level data before the next load.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static and works on the shared static fields of GameView, GameCanvas, Player and
 * SpriteSheet, so the loader's steps and the renderer see one set of level data.
 */
final class LevelScreen {

    // Reads the palettes of section 1 into the sheet.
    private static void readPalettes(int sectionIndex, SpriteSheet out) {
        // Any read failure is swallowed, which leaves the palettes read so far filled and the rest
        // null.
        try {
            // Reads from whatever resource is open: steps 16 and 18 open resources 10 and 11,
            // build the sheet with MenuRenderer.createEntry, call this, then close. The sheet's
            // paletteCount and palettes array must already exist.
            GloftMMN2.selectEntry(1);
            // The colour count comes from the first byte of section 1, so every palette holds the
            // same number of colours.
            int colourCount = GloftMMN2.readUnsignedByte();
            GloftMMN2.readUnsignedByte(); // second header byte is not used
            int count = out.paletteCount;
            for (int f = 0; f < count; f++) {
                // Each palette gets colourCount colours, two little-endian bytes each, decoded by
                // GameView.rgb555ToArgb.
                out.palettes[f] = new int[colourCount];
                for (int i = 0; i < colourCount; i++) {
                    // Low byte first: bytes 0x1F then 0x00 give 0x001F before conversion.
                    out.palettes[f][i] = GameView.rgb555ToArgb(GloftMMN2.readUnsignedByte()
                            | (GloftMMN2.readUnsignedByte() << 8));
                }
            }
        } catch (Exception e) {
        }
    }

    // ================================================================
    // LEVEL LOADING
    // ================================================================
    static void releaseLevel() {
        // Null all level-data fields
        GameView.tileFlags = null;
        // Step 5 of loadStep calls this before the next level is read. Actors are rebuilt in step
        // 10, tileFlags and objectSlots in step 12, and the tile tables and bounds in step 25.
        GameView.objectSlots = null;
        if (GameView.actors != null) {
            // Entries are cleared before the array reference is dropped, so any other reference to
            // the same array also loses its nodes.
            for (int i = 0; i < GameView.actors.length; i++) GameView.actors[i] = null;
        }
        GameView.actors = null;
        if (GameView.spriteSheets != null) {
            // Slots 3 and up hold the per-level sprite sheets from step 10 and are dropped
            // entirely. Slots 0 and 1, the tile sheets, keep their objects but lose their built
            // images, and slot 2 is left as it is.
            for (int i = 3; i < GameView.spriteSheets.length; i++) GameView.spriteSheets[i] = null;
            if (GameView.spriteSheets[0] != null) GameView.spriteSheets[0].images = null;
            if (GameView.spriteSheets[1] != null) GameView.spriteSheets[1].images = null;
        }
        GameView.groundFrames = null;
        GameView.groundPalettes = null;
        GameView.upperFrames = null;
        GameView.upperPalettes = null;
        GameView.slotOffsetY = null;
        GameView.slotFlipped = null;
        GameView.footprintSizeX = null;
        GameView.footprintSizeY = null;
        GameView.actorBounds = null;
        GameView.currentAnim = null;
        GameView.objectData = null;
        GameView.tileFlags = null;
        GameView.objectSlots = null;
        GameView.groundLayer = null;
        GameView.upperLayer = null;
        // Targeting is turned back on.
        GameCanvas.inputEnabled = true;
        Player.spare = 0;
    }

    /**
     * Runs one step of level loading per call.
     * Returns true after the last step.
     */
    static boolean loadStep(Graphics g, int param) {
        // p is the player unit; step 9 writes the saved stats, position and data into it.
        Player p = GameCanvas.units[0];

        // Each call runs the case for the current stepIndex, then reaches the progress bar and
        // increment at the end; only case 25 returns early. Cases 20 and 22 to 24 go to default
        // and only advance.
        switch (GameView.stepIndex) {
        case 1: // Begin — full reset
            // collectPending makes the next layer-3 draw rebuild the unit draw queue from the new
            // level's cell flags, so the queue is emptied here to match.
            GameView.collectPending = true;
            GameView.drawQueue.removeAllElements();
            GloftMMN2.stopSound();
            MenuRenderer.drawSoftKeys();
            Player.messages.removeAllElements();
            Player.clearQueue();
            Player.introDone = false;
            GameCanvas.slideActive = false;
            GameCanvas.slideDone = false;
            GameView.selectedIndex = -1;
            g.setColor(0);
            // Clears the 128×160 screen to black before the first progress bar.
            g.fillRect(0, 0, 128, 160);
            break;

        case 2: // Store param byte
            // Only the low eight bits of param are kept.
            GameView.loadedPlace = (byte)param;
            break;

        case 3: // Reset pending slot and labels
            GameView.pendingMessage = -1;
            // Player state is reset only while a load phase is active, i.e. loadPhase not 0; step
            // 25 sets loadPhase back to 0.
            if (GameCanvas.loadPhase != 0) {
                Player.resetState();
                Player.checkTimers(true);
            }
            GameView.menuLabels = new String[4];
            break;

        case 4: // Level state reset
            GameView.resetAnimations();
            break;

        case 5: // Release all sheets and level data
            releaseLevel();
            GameView.groundLayer = null;
            GameView.upperLayer = null;
            GameView.mapLayers = null;
            System.gc();
            break;

        case 6: // GC
            System.gc();
            break;

        case 7: { // Load start and end maps (/7)
            GameView.screenWidth = 128;
            GameView.screenHeight = 147;
            GameView.tickScale = 100L;
            // stageTable holds three bytes per level: start map index, end map index and level
            // number. Level 2 reads entries 6, 7 and 8.
            int stageIndex = param * 3;
            GameView.groundLayerIndex  = GameView.stageTable[stageIndex];
            GameView.upperLayerIndex    = GameView.stageTable[stageIndex + 1];
            GameView.tileSetIndex = GameView.stageTable[stageIndex + 2];
            // Entry 2 of resource 7 starts with a map count, then for each map a width byte, a
            // height byte and the packed cells.
            GloftMMN2.openResource("/" + 7);
            GloftMMN2.selectEntry(2);
            int len = GloftMMN2.readUnsignedByte();
            int ix = 0;
            // mapLayers gets one slot per stored map, but only the start and end maps are filled;
            // the others stay null.
            GameView.mapLayers = new byte[len][];
            // The loop stops at upperLayerIndex, so groundLayerIndex must be at most
            // upperLayerIndex or the start map is never read.
            for (int i = 0; i <= GameView.upperLayerIndex; i++) {
                len = GloftMMN2.readUnsignedByte(); // width
                int h  = GloftMMN2.readUnsignedByte(); // height
                // Two 4-bit cells per byte, high nibble first. A 10×8 map has 80 cells in 40 bytes
                // and unpacks to 82 bytes with the header. With an odd cell count the last cell is
                // not read and stays 0.
                int packedSize = (len * h) >> 1;
                if (i == GameView.groundLayerIndex || i == GameView.upperLayerIndex) {
                    ix = 0;
                    GameView.mapLayers[i] = new byte[len * h + 2];
                    GameView.mapLayers[i][ix++] = (byte)len; // width
                    GameView.mapLayers[i][ix++] = (byte)h;   // height
                    for (int j = 0; j < packedSize; j++) {
                        int packed = GloftMMN2.readUnsignedByte();
                        GameView.mapLayers[i][ix++] = (byte)((packed >> 4) & 0xF);
                        GameView.mapLayers[i][ix++] = (byte)( packed        & 0xF);
                    }
                } else {
                    // Unneeded maps are skipped by their packed size so the next header is read in
                    // place.
                    GloftMMN2.skip(packedSize);
                }
            }
            GloftMMN2.closeResource();
            GameView.groundLayer  = GameView.mapLayers[GameView.groundLayerIndex];
            GameView.upperLayer = GameView.mapLayers[GameView.upperLayerIndex];
            // mapCols and mapRows copy the header bytes as signed values, while mapWidth and
            // mapHeight below mask them to 0 to 255. They agree for sizes up to 127. drawLayer's
            // cell index and steps 16 and 18 use the first pair; step 12 and tileFlags use the
            // second.
            GameView.mapCols   = GameView.groundLayer[0];
            GameView.mapRows  = GameView.groundLayer[1];
            // Each level owns 90 bytes of tileData: 15 ground entries of 3 bytes, then 15 upper
            // entries of 3 bytes.
            GameView.tileOffset = GameView.tileSetIndex * 90;
            // Grid size of the start map
            int width = GameView.mapLayers[GameView.groundLayerIndex][0] & 0xFF;
            int height = GameView.mapLayers[GameView.groundLayerIndex][1] & 0xFF;
            // mapWidth and mapHeight hold the start map's width and height read unsigned. Step 12
            // and the renderer use them as grid dimensions.
            GameView.mapWidth = width;
            GameView.mapHeight = height;
            break;
        }

        case 8: { // Load sprite placement table (/12) and move the player to the entry cell
            GloftMMN2.openResource("/" + 12);
            GloftMMN2.selectEntry(param);
            // Each record is a count byte followed by that many little-endian 16-bit values, and a
            // count of 0 ends the list; 140 records fit. Field 0 is the type (below 30 a sprite,
            // 30 and up a marker), 1 and 2 the pixel position, 3 the sequence, 4 the palette, 5
            // and 6 the cell, 8 the flip flag.
            GameView.objectData = new short[140][];
            GameView.objectCount = 0;
            int count;
            while ((count = GloftMMN2.readUnsignedByte()) != 0) {
                GameView.objectData[GameView.objectCount] = new short[count];
                for (int i = 0; i < count; i++) {
                    int lo = GloftMMN2.readUnsignedByte();
                    int hi = GloftMMN2.readUnsignedByte();
                    // Bytes 0x34 then 0x12 give 0x1234. Values from 0x8000 up become negative
                    // shorts, so -1 and -127 are stored as 0xFFFF and 0xFF81.
                    GameView.objectData[GameView.objectCount][i] = (short)(lo | (hi << 8));
                }
                GameView.objectCount++;
            }
            GloftMMN2.closeResource();
            // Cell type 32 marks the entry point. When previousPlace is set, a later type-35 entry
            // whose field 4 matches it overrides that position.
            int startIndex = GameView.findObjectIndex(32, -1);
            // computeTileCenter fills the player's position array in place.
            if (startIndex >= 0) GameView.computeTileCenter(startIndex, GameCanvas.units[0].position);
            if (GameView.previousPlace >= 0) {
                for (int i = 0; i < GameView.objectCount; i++) {
                    if (GameView.objectData[i][0] == 35 && GameView.objectData[i][4] == GameView.previousPlace) {
                        GameView.computeTileCenter(i, GameCanvas.units[0].position);
                        break;
                    }
                }
            }
            break;
        }

        case 9: { // Apply save data
            if (GameView.loadingSave) {
                // saveData is one flat byte layout. From byte 2 come stats, then ints at 27, 31
                // and 35, time at 40, script bytes at 48 and quest states at 50. Unlock flags
                // start at 58, sixteen 8-byte timers at 62 and the player's block at 238. Item
                // values start at 278, a 168-byte buffer at 815, text flags at 983, text at 987,
                // the prompt at 1520 and unit records at 1530.
                System.arraycopy(GameCanvas.saveData, 48, GameView.scriptBytes, 0, 2);
                for (int i = 0; i < Player.recordCount; i++) {
                    // Stats 3, 5 and 7 are read unsigned, 0 to 255. Every other stat keeps the
                    // byte's sign, so 0xFF gives -1 at stat 2 but 255 at stat 3.
                    if (i >= 2 && i <= 7 && (i - 2) % 2 == 1) {
                        p.stats[i] = GameCanvas.saveData[2 + i] & 0xFF;
                    } else {
                        p.stats[i] = GameCanvas.saveData[2 + i];
                    }
                }
                // stats[0] selects the character sheet, so it must be a valid index into
                // characterSheets.
                GameCanvas.actors[0].model = GameCanvas.characterSheets[p.stats[0]];
                p.position[0] = GameCanvas.readInt(GameCanvas.saveData, 27);
                p.position[1] = GameCanvas.readInt(GameCanvas.saveData, 31);
                p.stats[24] = GameCanvas.readInt(GameCanvas.saveData, 35);
                GameView.gameTime = GameCanvas.readLong(GameCanvas.saveData, 40);
                System.arraycopy(GameCanvas.saveData, 50, Player.questStates, 0, Player.questStates.length);
                for (int i = 0; i < Player.unlocked.length; i++) {
                    Player.unlocked[i] = (GameCanvas.saveData[58 + i] == 1);
                }
                for (int i = 0; i < 16; i++) {
                    // i << 3 is i × 8: timer 15 starts at byte 182 and ends at 189.
                    Player.timers[i] = GameCanvas.readLong(GameCanvas.saveData, 62 + (i << 3));
                }
                System.arraycopy(GameCanvas.saveData, 238, p.saveData, 0, p.saveData.length);
                for (int i = 0; i < GameView.itemValues.length; i++) {
                    GameView.itemValues[i] = GameCanvas.readLong(GameCanvas.saveData, 278 + (i << 3));
                }
                for (int i = 0; i < 168; i++) {
                    Player.buffer[i] = GameCanvas.saveData[815 + i] & 0xFF;
                }
                Player.textFlags = GameCanvas.readInt(GameCanvas.saveData, 983);
                Player.currentText = "";
                for (int i = 0; i < 200; i++) {
                    // A zero byte ends the text early; otherwise up to 200 characters are read,
                    // each byte taken as a char from 0 to 255.
                    if (GameCanvas.saveData[987 + i] == 0) break;
                    Player.currentText += String.valueOf((char)(GameCanvas.saveData[987 + i] & 0xFF));
                }
                int promptLength = 0;
                while (promptLength < 10) {
                    // The prompt ends at the first byte equal to -127 or after 10 bytes. new
                    // String decodes those bytes with the platform's default charset.
                    if (GameCanvas.saveData[1520 + promptLength] == -127) break;
                    promptLength++;
                }
                GameCanvas.promptText = new String(GameCanvas.saveData, 1520, promptLength);
                // All units and actors except slot 0 are cleared, so the only other units are
                // those the save's records recreate.
                for (int i = 1; i < GameCanvas.units.length; i++) GameCanvas.units[i] = null;
                for (int i = 1; i < GameCanvas.actors.length; i++) GameCanvas.actors[i] = null;
                int recordBase;
                for (int i = 0; i < 16; i++) {
                    // Record i starts at 1530 + 49 × i, e.g. 1677 for record 3. Byte 0 is the unit
                    // slot (0 or less means unused), then come 24 stats, 21 state bytes and 3
                    // extra bytes.
                    recordBase = 1530 + i * 49;
                    byte slot;
                    if ((slot = GameCanvas.saveData[recordBase]) > 0) {
                        GameCanvas.units[slot] = null;
                        GameCanvas.units[slot] = new Player(-1, -1, -1, true, true);
                        Player unit = GameCanvas.units[slot];
                        for (int k = 0; k < 24; k++) {
                            unit.stats[k] = GameCanvas.saveData[recordBase + 1 + k];
                        }
                        // stats[1] gets 145 added to the saved byte, so 10 yields 155.
                        unit.stats[1] += 145;
                        System.arraycopy(GameCanvas.saveData, recordBase + 25, unit.state, 0, 21);
                        // state[18] and state[3] are not taken from the save but forced to -1 and
                        // 0.
                        unit.state[18] = -1;
                        unit.state[3] = 0;
                        unit.extraData = new byte[3];
                        System.arraycopy(GameCanvas.saveData, recordBase + 46, unit.extraData, 0, 3);
                        // The unit takes the first free actor slot, and that index goes into
                        // state[5]; when the free slot is 0, menuItems[0] also gets a node. With
                        // no free slot the unit has no actor and state[5] keeps its saved value.
                        for (int j = 0; j < GameCanvas.actors.length; j++) {
                            if (GameCanvas.actors[j] == null) {
                                int sheetIndex = unit.stats[0];
                                unit.state[5] = (byte)j;
                                GameCanvas.actors[j] = new SpriteNode(GameCanvas.characterSheets[sheetIndex], 0, 0, null);
                                if (j == 0) {
                                    GameCanvas.menuItems[0] = new SpriteNode(GameCanvas.characterSheets[sheetIndex], 0, 0, null);
                                    break;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            int tile;
            if ((tile = GameView.groundLayer[0x3] & 0xF) > 0) {
                if ((GameView.tileData[GameView.tileOffset + (tile - 1) * 3 + 2] & 0xFF) != 0) {
                }
            }
            break;
        }

        case 10: { // Load used sprite sheets (/13-/16)
            // One actor slot per object record; step 11 fills only the sprite records.
            GameView.actors = new SpriteNode[GameView.objectCount];
            // used[t] is 1 for each sprite type t found among the records, so only those sheets
            // are loaded.
            byte[] used = new byte[30];
            for (int i = 0; i < GameView.objectCount; i++) {
                short type;
                if ((type = GameView.objectData[i][0]) < 30) {
                    used[type] = 1;
                }
            }
            int packSize = -1;
            for (int pack = 0; pack < 4; pack++) {
                if (pack == 0) {
                    GloftMMN2.openResource("/" + 13);
                } else if (pack == 1) {
                    GloftMMN2.openResource("/" + 14);
                } else if (pack == 2) {
                    GloftMMN2.openResource("/" + 15);
                } else {
                    GloftMMN2.openResource("/" + 16);
                }
                // All four resources are assumed to hold as many entries as resource 13, so type =
                // entry + pack * packSize. With 8 entries, type 10 is entry 2 of resource 14.
                if (pack == 0) packSize = GloftMMN2.entryCount;
                for (int entry = 0; entry < GloftMMN2.entryCount; entry++) {
                    int type;
                    if ((type = entry + (pack * packSize)) < 30 && used[type] == 1) {
                        // Sheet slots 0 to 2 are reserved, so sprite type t lives at
                        // spriteSheets[3 + t].
                        MenuRenderer.createEntry(entry, GameView.spriteSheets, 3 + type, false, false, -1, false);
                        SpriteSheet sheet = GameView.spriteSheets[3 + type];
                        // Entry 0 is zeroed in every palette the sheet has; null palettes are
                        // skipped.
                        for (int j = 0; j < sheet.palettes.length; j++) {
                            if (sheet.palettes[j] != null) sheet.palettes[j][0] = 0;
                        }
                    }
                }
                GloftMMN2.closeResource();
            }
            break;
        }

        case 11: { // Apply initial sprite positions
            for (int i = 0; i < GameView.objectCount; i++) {
                short type;
                // Markers (type 30 and up) and records whose field 5 is -127 get no SpriteNode, so
                // their actors entry stays null. Later passes test the same two conditions before
                // touching an actor.
                boolean skip = (type = GameView.objectData[i][0]) >= 30;
                if (!skip && GameView.objectData[i][5] != -127) {
                    short posX = GameView.objectData[i][1];
                    short posY = GameView.objectData[i][2];
                    SpriteSheet sheet = GameView.spriteSheets[3 + type];
                    GameView.actors[i] = new SpriteNode(sheet, posX, posY, null);
                    SpriteNode sp = GameView.actors[i];
                    short frm = GameView.objectData[i][3];
                    short palette = GameView.objectData[i][4];
                    GameView.objectData[i][3] = frm;
                    sp.setSeq(frm);
                    if (GameView.objectData[i][8] == 1) sp.transform = 1;
                    int frameCount = sp.model.sequenceCounts[sp.seqIndex] & 0xFF;
                    sp.frameTick = 0;
                    // The start frame is staggered by x: posX 37 with a 4-frame sequence starts at
                    // frame 1, so copies side by side do not animate in step.
                    sp.frameIndex = posX % frameCount;
                    short paletteIndex = palette;
                    // A negative palette picks a random frame of the sheet. The chosen frame is
                    // written back, so later steps and the renderer see it.
                    if (palette < 0) {
                        paletteIndex = 0;
                        GameView.objectData[i][4] = 0;
                        int total = sp.model.sequenceCounts.length;
                        // Example: with 6 sequences, a draw of -20 gives 20 and sequence 2.
                        int rand = Math.abs(GloftMMN2.random.nextInt()) % total;
                        GameView.objectData[i][3] = (short)rand;
                        sp.setSeq(rand);
                    } else {
                        GameView.objectData[i][4] = paletteIndex;
                    }
                    // Flipped objects need variant 2 images, others variant 1. drawFlags records
                    // the variants a sheet has, so frames are built only when this palette's
                    // images are missing or lack the variant.
                    int variant = (GameView.objectData[i][8] == 1) ? 2 : 1;
                    if (sheet.images == null || sheet.images[paletteIndex] == null
                            || (sheet.drawFlags & variant) == 0) {
                        sheet.buildFrameImages(paletteIndex, 0, -1, -1, paletteIndex, variant);
                    }
                }
            }
            for (int i = 3; i < GameView.spriteSheets.length; i++) {
                if (GameView.spriteSheets[i] != null) {
                    // No later loader step builds frames on sheets 3 and up, so their pixel data
                    // is cleared here.
                    GameView.spriteSheets[i].clearPixelData();
                }
            }
            break;
        }

        case 12: { // Build cell flag and sprite slot tables
            byte[] groundLayer = GameView.mapLayers[GameView.groundLayerIndex];
            // Low two bits of each tileFlags entry: 1 for an empty or flagged ground cell, 2 for
            // an object cell with its group in bits 2 to 8, 3 only during this step, else 0.
            GameView.tileFlags = new short[GameView.mapWidth * GameView.mapHeight];
            GameView.objectSlots = new byte[512];
            for (int y = 0; y < GameView.mapHeight; y++) {
                for (int x = 0; x < GameView.mapWidth; x++) {
                    int flag = 0;
                    // cval is the cell's ground tile, 0 for none, else 1 to 15 selecting a
                    // tileData entry.
                    int cval = groundLayer[2 + x + y * GameView.mapWidth] & 0xF;
                    byte ctype = 0;
                    int i;
                    for (i = 0; i < GameCanvas.tileTriggers.length / 3; i++) {
                        // tileTriggers is read as triples of (param, cell value - 1, type). A type
                        // 1 match marks the cell 3, which is turned into 1 at the end of this
                        // step.
                        if (GameCanvas.tileTriggers[i * 3] == param) {
                            if (GameCanvas.tileTriggers[i * 3 + 1] + 1 == cval) {
                                if ((ctype = GameCanvas.tileTriggers[i * 3 + 2]) == 1) break;
                            }
                        }
                    }
                    // i stops short of the end only when a type-1 trigger for this param matched.
                    // A match of another type lets the loop finish, and the cell is judged by its
                    // tile like any other.
                    if (i != GameCanvas.tileTriggers.length / 3) {
                        if (ctype == 1) flag = 3;
                    } else if (cval == 0
                            || (GameView.tileData[GameView.tileOffset + (cval - 1) * 3 + 2] & 0xFF) != 0) {
                        flag = 1;
                    }
                    GameView.tileFlags[x + y * GameView.mapWidth] = (short)flag;
                }
            }
            int nextGroup = 0;
            // objectSlots holds 128 groups of 4 slots, which matches the 7-bit group field read
            // with 0x1FC >> 2.
            for (int i = 0; i < GameView.objectSlots.length; i++) {
                GameView.objectSlots[i] = -1;
            }
            for (int obj = 0; obj < GameView.objectCount; obj++) {
                short type;
                boolean isMarker = (type = GameView.objectData[obj][0]) >= 30;
                int w = -1;
                int h = -1;
                if (!isMarker) {
                    short frm = GameView.objectData[obj][3];
                    // Width and height come from the sprite type's footprint for this frame;
                    // anything wider than 4, and every marker, counts as one cell.
                    w = GameView.readFootprintField(type, 1, frm);
                    h = GameView.readFootprintField(type, 2, frm);
                }
                if (w > 4 || isMarker) {
                    h = w = 1;
                }
                boolean flip = (!isMarker && GameView.objectData[obj][8] == 1);
                int[] cell = new int[] { 0, 0 };
                short col2 = 0;
                short col1;
                if (isMarker) {
                    col2 = -1;
                    col1 = -1;
                } else {
                    col2 = GameView.objectData[obj][6];
                    col1 = GameView.objectData[obj][5];
                }
                // With both cell fields set, the stored cell plus one is used, with field 6 as the
                // first coordinate, and field 9 records -1. Otherwise the pixel position is
                // projected and field 9 records -2.
                if (!isMarker && col2 != -1 && col1 != -1) {
                    cell[0] = GameView.objectData[obj][6] + 1;
                    cell[1] = GameView.objectData[obj][5] + 1;
                    if (!isMarker) GameView.objectData[obj][9] = -1;
                } else {
                    if (!isMarker) GameView.objectData[obj][9] = -2;
                    int px = GameView.objectData[obj][1];
                    int py = GameView.objectData[obj][2];
                    if (isMarker) {
                        // The fixed pixel offsets move the probe point into the footprint before
                        // projection. isoToCart returns Q8 cells, so >> 8 keeps the cell.
                        px += 14;
                        py -= 7;
                    } else if (flip) {
                        px -= 7;
                    } else {
                        px += 7;
                    }
                    GameView.isoToCart(px, py, cell);
                    cell[0] >>= 8;
                    cell[1] >>= 8;
                }
                // Example: fields 5 = 4 and 6 = 7 give cell (8, 5), so field 5 becomes 8 and field
                // 6 becomes 5.
                if (!isMarker && GameView.objectData[obj][5] != -127) {
                    // The resolved cell is written back, so fields 5 and 6 now hold the anchor
                    // cell, unclamped. A -127 in field 5 (no object) stays.
                    GameView.objectData[obj][5] = (short)cell[0];
                    GameView.objectData[obj][6] = (short)cell[1];
                }
                // Clamping comes after the write-back, so only the cells marked below use the
                // clamped value.
                if (cell[0] < 0) cell[0] = 0;
                if (cell[1] < 0) cell[1] = 0;
                // Example: w 2, h 3 at (5, 9) unflipped covers x 5 to 7 and y 8 to 9. Flipped, it
                // becomes w 3, h 2 anchored at (4, 11), covering x 4 to 5 and y 9 to 11.
                if (flip) {
                    int t = w; w = h; h = t;
                    cell[0] -= (h - 1);
                    cell[1] += (w - 1);
                }
                // Cells off the map are skipped, so objects at an edge mark only their part on the
                // map.
                for (int j = 0; j < h; j++) {
                    for (int k = 0; k < w; k++) {
                        int cx = cell[0] + j;
                        int cy = cell[1] - k;
                        if (cx < 0 || cx >= GameView.mapWidth) continue;
                        if (cy < 0 || cy >= GameView.mapHeight) continue;
                        int group = 0;
                        short flag;
                        // A cell that already holds a group makes this object join it, so
                        // overlapping objects share one 4-slot block; a new cell takes the next
                        // group number. A fifth object in a group finds no -1 slot and is not
                        // recorded.
                        if (((flag = GameView.tileFlags[cx + cy * GameView.mapWidth]) & 3) == 2) {
                            // cell already has a slot group: reuse it
                            group = (flag & 0x1FC) >> 2;
                            for (int it = 0; it < 4; it++) {
                            }
                        } else {
                            group = nextGroup;
                            nextGroup++;
                        }
                        for (int m = 0; m < 4; m++) {
                            if (GameView.objectSlots[(group << 2) + m] == -1) {
                                GameView.objectSlots[(group << 2) + m] = (byte)obj;
                                break;
                            }
                        }
                        short current;
                        // Cells flagged 1, or holding exactly 16384 or -32768, keep their value.
                        // Others, trigger cells at 3 included, become 2 with the group.
                        if ((current = GameView.tileFlags[cx + cy * GameView.mapWidth]) != 1
                                && current != 16384
                                && current != -32768) {
                            GameView.tileFlags[cx + cy * GameView.mapWidth] = (short)(2 | (group << 2));
                        }
                    }
                }
            }
            // Trigger cells that no object claimed end up as 1, the same value as empty or flagged
            // ground cells.
            for (int i = 0; i < GameView.tileFlags.length; i++) {
                if (GameView.tileFlags[i] == 3) {
                    GameView.tileFlags[i] = 1;
                }
            }
            break;
        }

        case 13: { // Refresh units
            // A normal load refreshes once with false; a save load or loadPhase 2 runs false,
            // true, false.
            Player.loadResources(false);
            if (!GameView.loadingSave && GameCanvas.loadPhase != 2) break;
            Player.loadResources(true);
            Player.loadResources(false);
            break;
        }

        case 14: { // Reset hit flags and set the player's slot
            Player.nextImageSets[0] = 0;
            Player.nextImageSets[1] = 0;
            // The player's frame set is 7 + 2 × stats[0]: stats[0] = 1 builds set 9.
            GameCanvas.units[0].buildFrames(7 + (GameCanvas.units[0].stats[0] << 1), 0, true);
            // After this, entries 0 and 1 of nextImageSets are 1 only at the player's stats[0].
            Player.nextImageSets[GameCanvas.units[0].stats[0]] = 1;
            break;
        }

        case 15: { // Merge saved data → finalize
            GameView.placeActors();
            boolean noSavedValues = true;
            if (GameCanvas.saveData != null) {
                // noSavedValues stays true only when bytes 2347 onward, one per unit slot, are all
                // zero; then no per-type value is applied.
                for (int i = 1; i < GameCanvas.units.length; i++) {
                    if (GameCanvas.saveData[2346 + i] != 0) noSavedValues = false;
                }
                for (int i = 1; i < 16; i++) {
                    int unitIndex;
                    // Types 1 to 15 copy byte 2346 + type into stats[9] of the unit
                    // findActorByType returns; types without a unit are skipped.
                    if (noSavedValues || (unitIndex = GameView.findActorByType(i)) < 0) continue;
                    GameCanvas.units[unitIndex].stats[9] = GameCanvas.saveData[2346 + i];
                }
                // These flags are merged: a saved 1 or a flag already set in memory gives true, so
                // loading never clears a flag that was set.
                if (GameCanvas.saveData[2366] == 1 || Player.pendingSave) {
                    Player.pendingSave = true;
                } else {
                    Player.pendingSave = false;
                }
                if (GameCanvas.saveData[2367] == 1 || Player.changed) {
                    Player.changed = true;
                } else {
                    Player.changed = false;
                }
                if (GameCanvas.saveData[2368] != 0) {
                    // targetId changes only when the saved byte is nonzero.
                    GameCanvas.targetId = GameCanvas.saveData[2368];
                }
                if (GameCanvas.saveData[2369] == 1 || GameCanvas.targetIsUnit) {
                    GameCanvas.targetIsUnit = true;
                } else {
                    GameCanvas.targetIsUnit = false;
                }
                Player.cameraSynced = false;
                if (GameCanvas.saveData[2370] == 1 || GameView.endingFlag) {
                    GameView.endingFlag = true;
                } else {
                    GameView.endingFlag = false;
                }
                // Read unsigned, so the counter is 0 to 255.
                Player.actionCounter = GameCanvas.saveData[2371] & 0xFF;
                // When no per-unit values were saved and place is 1, the unit at
                // Player.slotA gets 100.
                if (noSavedValues && GameCanvas.place == 1) {
                    GameCanvas.units[GameView.findActorByType(Player.slotA)].stats[9] = 100;
                }
            }
            break;
        }

        case 16: { // Load ground tile sheet (/10) and mark used tiles
            GloftMMN2.openResource("/" + 10);
            // Sheet 0 is built from entry 0 of resource 10 with 256 as the sixth argument; step 18
            // passes 64 for the upper sheet.
            MenuRenderer.createEntry(0, GameView.spriteSheets, 0, false, false, 256, false);
            readPalettes(1, GameView.spriteSheets[0]);
            GloftMMN2.closeResource();
            // usedTiles[t - 1] is set for each tile value t from 1 to 15 in the ground map; step
            // 17 reads indices 0 to 14.
            GameView.usedTiles = new byte[16];
            int cellCount = GameView.mapCols * GameView.mapRows;
            for (int i = 0; i < cellCount; i++) {
                int tile;
                if ((tile = GameView.groundLayer[2 + i] & 0xF) > 0) {
                    tile--;
                    GameView.usedTiles[tile] = 1;
                }
            }
            break;
        }

        case 17: { // Load frames of the used ground tiles
            int palette;
            int frame;
            for (int i = 0; i < 15; i++) {
                if (GameView.usedTiles[i] != 0) {
                    // Tile i uses byte tileOffset + 3i as frame and the next byte as palette: with
                    // tileOffset 90, index 4 reads bytes 102 and 103.
                    palette = GameView.tileData[GameView.tileOffset + i * 3 + 1] & 0xFF;
                    frame = GameView.tileData[GameView.tileOffset + i * 3] & 0xFF;
                    // A value of 255 means none. A missing palette falls back to 0, and a missing
                    // frame skips the tile.
                    if (palette == 255) palette = 0;
                    if (frame != 255) {
                        // Only that one frame is built for that palette, so sheet 0 holds images
                        // just for tiles this map uses; drawLayer reads them as
                        // images[palette][frame][0].
                        GameView.spriteSheets[0].buildFrameImages(palette, frame, frame, -1, palette, 1);
                    }
                }
            }
            // usedTiles is dropped here and rebuilt by step 18 from the upper map.
            GameView.usedTiles = null;
            GameView.spriteSheets[0].clearPixelData();
            GameView.spriteSheets[0].releasePalettes();
            break;
        }

        case 18: { // Load upper tile sheet (/11) and mark used tiles
            GloftMMN2.openResource("/" + 11);
            MenuRenderer.createEntry(0, GameView.spriteSheets, 1, false, false, 64, false);
            readPalettes(1, GameView.spriteSheets[1]);
            GloftMMN2.closeResource();
            GameView.usedTiles = new byte[16];
            int cellCount = GameView.mapCols * GameView.mapRows;
            int tile;
            for (int i = 0; i < cellCount; i++) {
                if ((tile = GameView.upperLayer[2 + i] & 0xF) > 0) {
                    tile--;
                    GameView.usedTiles[tile] = 1;
                }
            }
            break;
        }

        case 19: { // Load frames of the used upper tiles
            for (int i = 0; i < 15; i++) {
                if (GameView.usedTiles[i] != 0) {
                    // Upper tiles use the second half of the level's 90-byte tileData block,
                    // starting at offset 45.
                    int palette = GameView.tileData[GameView.tileOffset + 45 + i * 3 + 1] & 0xFF;
                    int frame = GameView.tileData[GameView.tileOffset + 45 + i * 3] & 0xFF;
                    if (palette == 255) palette = 0;
                    if (frame != 255) {
                        GameView.spriteSheets[1].buildFrameImages(palette, frame, frame, -1, palette, 1);
                    }
                }
            }
            GameView.spriteSheets[1].clearPixelData();
            GameView.spriteSheets[1].releasePalettes();
            break;
        }

        case 21: { // Open resource /2 (section 1 + sideFlag)
            // Loads section 1 + sideFlag of resource 2, e.g. section 2 when sideFlag is 1.
            GloftMMN2.loadPack("/" + 2, 1 + GameCanvas.sideFlag);
            break;
        }

        case 25: { // Initialize final level render state
            // No later loader step builds images, and SpriteSheet's shared scratch and PNG buffers
            // are released here.
            SpriteSheet.scratchBuffer = null;
            SpriteSheet.pngBuffer = null;
            GameView.groundFrames = new byte[15];
            GameView.groundPalettes = new byte[15];
            GameView.upperFrames = new byte[15];
            GameView.upperPalettes = new byte[15];
            GameView.slotOffsetY = new byte[15];
            GameView.slotFlipped = new byte[15];
            for (int i = 0; i < 15; i++) {
                // These copies let drawLayer look tiles up by value - 1 without tileOffset: the
                // frame arrays pick the frame and the palette arrays pick the image set.
                GameView.groundFrames[i] = GameView.tileData[GameView.tileOffset + i * 3];
                GameView.groundPalettes[i] = GameView.tileData[GameView.tileOffset + i * 3 + 1];
                GameView.upperFrames[i] = GameView.tileData[GameView.tileOffset + 45 + i * 3];
                GameView.upperPalettes[i] = GameView.tileData[GameView.tileOffset + 45 + i * 3 + 1];
                // The upper tile's third byte, taken at 75 percent, lifts its image: 40 gives 30
                // pixels, subtracted from the draw y.
                GameView.slotOffsetY[i] = (byte)(GameView.tileData[GameView.tileOffset + 45 + i * 3 + 2] * 75 / 100);
                // drawLayer shifts a cell 14 pixels right when this byte is 1; step 12 already
                // gave flag 1 to ground tiles whose byte is nonzero.
                GameView.slotFlipped[i] = GameView.tileData[GameView.tileOffset + i * 3 + 2];
            }
            GameView.footprintSizeX = new byte[GameView.objectCount];
            GameView.footprintSizeY = new byte[GameView.objectCount];
            GameView.actorBounds = new int[GameView.objectCount][];
            for (int i = 0; i < GameView.objectCount; i++) {
                short[] sd = GameView.objectData[i];
                SpriteNode sp = GameView.actors[i];
                if (sd[0] < 30 && sd[5] != -127) {
                    GameView.footprintSizeX[i] = (byte)GameView.readFootprintField(sd[0], 1, sd[3]);
                    GameView.footprintSizeY[i] = (byte)GameView.readFootprintField(sd[0], 2, sd[3]);
                    // Bounds are taken at the world position in Q8 and kept in pixels, so the
                    // renderers only subtract the camera: a bound of 6400 becomes 25.
                    sp.x = sd[1] << 8;
                    sp.y = sd[2] << 8;
                    sp.setSeq(sd[3]);
                    int[] bounds = sp.getBounds();
                    GameView.actorBounds[i] = new int[4];
                    GameView.actorBounds[i][0] = bounds[0] >> 8;
                    GameView.actorBounds[i][1] = bounds[1] >> 8;
                    GameView.actorBounds[i][2] = bounds[2] >> 8;
                    GameView.actorBounds[i][3] = bounds[3] >> 8;
                }
            }
            GameView.hoverDoor = -1;
            GameView.targetActor = -1;
            GameView.mapDirty = true;
            GameView.selectedActor = -1;
            GameView.targetActor = -1;
            GameView.previousPlace = (byte)GameCanvas.place;
            GameView.cameraX = -1000;
            GameView.cameraY = -1000;
            GameCanvas.subState = 19;
            GameCanvas.nextState = -1;
            GameCanvas.menuSelection = -1;
            GameCanvas.pendingAction = 0;
            GameCanvas.subCounter = 0;
            GameCanvas.fillScreen(0);
            if (GameView.pendingMessage >= 0) {
                Player.queueMessage(GameView.pendingMessage, -1);
                GameView.pendingMessage = -1;
            }
            // A phase-2 load ends paused in subState 2 with actor 0 targeted and action 0 started.
            if (GameCanvas.loadPhase == 2) {
                GameCanvas.paused = true;
                GameCanvas.subState = 2;
                GameView.targetActor = 0;
                GameCanvas.selectedItemType = 0;
                GameView.startAction(0);
            }
            if (!GameView.loadingSave && (Player.textFlags & 0xFF) == 0) {
                // -257 clears bit 8 of Player.textFlags.
                Player.textFlags &= -257;
            }
            // The load flags are cleared, so a later load is a plain one unless they are set
            // again.
            GameView.loadingSave = false;
            GameCanvas.loadPhase = 0;
            GloftMMN2.closeResource();
            Player.dirtyQueue = false;
            return true; // loading finished
        }

        default:
            break;
        }

        // A normal load passes stepIndex + 1 and 26, a save load stepIndex + 10 and 35: step 12
        // passes 13 and 26 or 22 and 35. Step 0 draws nothing.
        if (GameView.stepIndex > 0) {
            if (GameView.loadingSave) {
                GameView.drawProgress(g, GameView.stepIndex + 1 + 9, 35);
            } else {
                GameView.drawProgress(g, GameView.stepIndex + 1, 26);
            }
        }
        GameView.stepIndex++;
        return false; // all steps not yet done
    }

    // ================================================================
    // LEVEL RENDER
    // ================================================================

    /**
     * Draws the visible part of the level: the two tile layers, the
     * single-cell sprites and the depth-sorted units, then the player's
     * overlay sprite.
     */
    static void renderScene(Graphics g) {
        // Reads actorBounds, footprintSizeX and the tile tables from step 25, so it can only run
        // after loadStep has finished.
        GameView.currentGraphics = GameCanvas.graphics;
        GameView.hudDirty = true;
        GameCanvas.units[0].moved = true;

        // Collect on-screen single-cell sprites into visibleIndices[].
        GameView.visibleCount = 0;
        // visibleIndices is rebuilt every frame from the single-frame sprites whose cached bounds
        // meet the view; multi-frame sprites are left to layer 3, which animates them. Each sprite
        // that passes the bounds test gets its palette set, collected or not.
        for (int i = 0; i < GameView.objectCount; i++) {
            SpriteNode sp = GameView.actors[i];
            short[] sd;
            if ((sd = GameView.objectData[i])[0] >= 30 || sd[5] == -127) {
                continue;
            }
            // footprintSizeX holds the footprint width. Only sprites up to 7 cells wide are
            // candidates for the single-cell layer.
            if (GameView.footprintSizeX[i] > 7) {
                continue;
            }
            // Minus binds tighter than <<, so this is (x - cameraX) in Q8: x 200 with cameraX 150
            // gives 12800.
            sp.x = sd[1] - GameView.cameraX << 8;
            sp.y = sd[2] - GameView.cameraY << 8;
            int[] sb = GameView.actorBounds[i];
            if (!GameView.rectsOverlap(sb[0] - GameView.cameraX, sb[1] - GameView.cameraY, sb[2] - GameView.cameraX, sb[3] - GameView.cameraY, 0, 10, 128, 147)) {
                continue;
            }
            if ((sp.model.sequenceCounts[sp.seqIndex] & 0xFF) == 1) {
                // Indices are stored as bytes and read back with & 0xFF, so values up to 255
                // survive.
                GameView.visibleIndices[GameView.visibleCount] = (byte)i;
                GameView.visibleCount++;
            }
            sp.model.currentPalette = sd[4];
        }
        Graphics g2 = GameView.currentGraphics;
        g2.setClip(0, 10, 128, 147);
        g2.setColor(-13487533);
        g2.fillRect(0, 10, 128, 147);
        // Ground, upper tiles, single-frame sprites, then units and animated sprites, each
        // painting over the one before.
        drawLayer(0);
        drawLayer(1);
        drawLayer(2);
        drawLayer(3);

        // Overlay sprite on the pointed tile.
        g.setClip(0, 10, 128, 147);
        // Drawn only in subState 5 with no pending state and an action whose variant byte 10 is
        // not 255; it borrows the player's model and the state[15] palette.
        if (GameCanvas.subState == 5 && GameCanvas.nextState < 0 && GameView.actionIndex >= 0 && (GameView.getVariantByte(GameView.actionIndex, 10) & 0xFF) != 255) {
            SpriteNode overlay = GameCanvas.menuItems[0];
            overlay.model = GameCanvas.actors[0].model;
            overlay.model.currentPalette = GameCanvas.units[0].state[15];
            overlay.draw(g);
            overlay.advance();
        }
    }

    /**
     * Draws one layer of the isometric level:
     * 0 = ground tiles, 1 = upper tiles, 2 = visible single-cell sprites,
     * 3 = multi-cell sprites and depth-sorted units.
     */
    private static void drawLayer(int tileLayer) {
        GameCanvas.graphics.setClip(0, 10, 128, 147);
        GameView.clipY = 10;
        GameView.clipW = 128;
        GameView.clipH = 147;
        int pad = 0;

        // Project the four screen corners into grid space.
        GameView.isoToCart(GameView.cameraX, GameView.cameraY, GameView.cornerA);
        GameView.isoToCart(GameView.cameraX + 128, GameView.cameraY, GameView.cornerB);
        GameView.isoToCart(GameView.cameraX + 128, GameView.cameraY + 147, GameView.cornerC);
        GameView.isoToCart(GameView.cameraX, GameView.cameraY + 147, GameView.cornerD);

        // Q8 -> integer cells
        GameView.cornerA[0] = GameView.cornerA[0] >> 8;
        GameView.cornerA[1] = GameView.cornerA[1] >> 8;
        GameView.cornerB[0] = GameView.cornerB[0] >> 8;
        GameView.cornerB[1] = GameView.cornerB[1] >> 8;
        GameView.cornerC[0] = GameView.cornerC[0] >> 8;
        GameView.cornerC[1] = GameView.cornerC[1] >> 8;
        GameView.cornerD[0] = GameView.cornerD[0] >> 8;
        GameView.cornerD[1] = GameView.cornerD[1] >> 8;

        int num_rows = GameView.cornerD[1] - GameView.cornerB[1] + 1;

        // Edge slopes in Q8 (columns per row)
        int slope_upper = ((GameView.cornerA[0] - GameView.cornerB[0]) << 8) / (GameView.cornerA[1] - GameView.cornerB[1]);
        int slope_right = ((GameView.cornerC[0] - GameView.cornerB[0]) << 8) / (GameView.cornerC[1] - GameView.cornerB[1]);
        int slope_lower = ((GameView.cornerD[0] - GameView.cornerA[0]) << 8) / (GameView.cornerD[1] - GameView.cornerA[1]);
        int slope_left  = ((GameView.cornerD[0] - GameView.cornerC[0]) << 8) / (GameView.cornerD[1] - GameView.cornerC[1]);

        // Per-row left/right column boundaries in Q8
        for (int r = 0; r < num_rows; r++) {
            int gy = r + GameView.cornerB[1];
            if (gy < GameView.cornerC[1]) {
                GameView.scanRight[r] = (GameView.cornerB[0] << 8) + (gy - GameView.cornerB[1]) * slope_right;
            } else {
                GameView.scanRight[r] = (GameView.cornerC[0] << 8) + (gy - GameView.cornerC[1]) * slope_left;
            }
            if (gy < GameView.cornerA[1]) {
                GameView.scanLeft[r] = (GameView.cornerB[0] << 8) + (gy - GameView.cornerB[1]) * slope_upper;
            } else {
                GameView.scanLeft[r] = (GameView.cornerA[0] << 8) + (gy - GameView.cornerA[1]) * slope_lower;
            }
        }

        // Layer 2: single-cell sprites collected by renderScene
        if (tileLayer == 2) {
            int base_x = pad - GameView.cameraX;
            // 10 is the view's top on screen, below the status strip.
            int base_y = 10 - GameView.cameraY;
            for (int v = 0; v < GameView.visibleCount; v++) {
                int i = GameView.visibleIndices[v] & 0xFF;
                int[] sb = GameView.actorBounds[i];
                if (!GameView.rectsOverlap(sb[0] + base_x, sb[1] + base_y, sb[2] + base_x, sb[3] + base_y, 0, GameView.clipY, 0 + GameView.clipW, GameView.clipY + GameView.clipH)) {
                    continue;
                }
                SpriteNode sp = GameView.actors[i];
                short[] sd = GameView.objectData[i];
                sp.x = base_x + sd[1] << 8;
                sp.y = base_y + sd[2] << 8;
                sp.model.currentPalette = sd[4];
                sp.draw(GameView.currentGraphics);
            }
            return;
        }

        // Tile data of the layer
        byte[] tile_data;
        if (tileLayer == 0) {
            tile_data = GameView.groundLayer;
        } else {
            tile_data = GameView.upperLayer;
        }
        // Cell (c, r) goes to x = originX + (c - r) × 14 and y = originY + (c + r) × 7, with the
        // image's bottom there. Example: camera 0, mapRows 10, cell (3, 1): originX 126 gives x
        // 154, originY 59 gives y 87.
        int originShift = GameView.mapRows * 28 / 2;
        int originX = originShift + (0 - GameView.cameraX - 14); // screen x of cell (0, 0)
        int originY = 35 + (10 - GameView.cameraY + 14);         // screen y of cell (0, 0)
        int base_ix = 2;                              // map data starts after width and height
        Image[][][] images   = null;
        if (tileLayer == 0) {
            images = GameView.spriteSheets[0].images;
        } else if (tileLayer == 1) {
            images = GameView.spriteSheets[1].images;
        }

        // Depth sort — bubble-sort drawQueue[] by (x+y)
        if (tileLayer == 3 && GameView.drawQueue.size() != 0) {
            for (int i = 0; i < GameView.drawCount; i++) {
                for (int j = 0; j < GameView.drawCount - 1; j++) {
                    Player first = (Player)GameView.drawQueue.elementAt(j);
                    Player second = (Player)GameView.drawQueue.elementAt(j + 1);
                    if (first.position[0] + first.position[1] > second.position[0] + second.position[1]) {
                        GameView.drawQueue.setElementAt(second, j);
                        GameView.drawQueue.setElementAt(first, j + 1);
                    }
                }
            }
        }

        // Main cell loop
        for (int r = 0; r < num_rows; r++) {
            int iso_row = GameView.cornerB[1] + r;
            if (iso_row < 0 || iso_row >= GameView.mapRows) {
                continue;
            }
            // One extra column on each side covers cells only partly inside the view.
            int col_start = (GameView.scanLeft[r] >> 8) - 1;
            int col_end   = (GameView.scanRight[r] >> 8) + 1;
            int cellBase = base_ix + iso_row * GameView.mapCols;
            // flagBase uses mapWidth and cellBase uses mapCols; they match for maps up to 127
            // wide.
            int flagBase = iso_row * GameView.mapWidth;
            for (int cx = col_start; cx <= col_end; cx++) {
                if (cx < 0 || cx >= GameView.mapCols) {
                    continue;
                }
                // Layer 3: collect units and draw multi-cell sprites of this cell
                if (tileLayer == 3) {
                    short cellFlags = GameView.tileFlags[cx + flagBase];
                    int unitSlot;
                    // While collecting, each cell whose bits 9 to 13 hold a unit slot from 1 to 31
                    // adds that unit to drawQueue.
                    if (GameView.collectPending && (unitSlot = (cellFlags & 0x3E00) >> 9) > 0) {
                        Player entry_unit = GameCanvas.units[unitSlot];
                        GameView.drawQueue.addElement(entry_unit);
                    }
                    if ((cellFlags & 3) != 2) {
                        continue;
                    }
                    // Shifting the group back left by 2 gives its first slot in objectSlots, e.g.
                    // group 5 starts at slot 20.
                    int entry_off = (((cellFlags & 0x01FC) >> 2) << 2);
                    short ei;
                    // The loop ends at the first -1 or after four entries.
                    for (int e = 0; e < 4 && (ei = GameView.objectSlots[e + entry_off]) != -1; e++) {
                        SpriteNode sp = GameView.actors[ei & 0xFF];
                        if (GameView.objectData[ei & 0xFF][0] >= 30 || GameView.objectData[ei & 0xFF][5] == -127) {
                            continue;
                        }
                        // Animated sprites are drawn here cell by cell, so they interleave with
                        // the map; single-frame ones come from layer 2.
                        if ((sp.model.sequenceCounts[sp.seqIndex] & 0xFF) > 1) {
                            GameCanvas.graphics.setClip(0, 10, 128, 147);
                            sp.x = GameView.objectData[ei & 0xFF][1] - GameView.cameraX << 8;
                            sp.y = GameView.objectData[ei & 0xFF][2] - GameView.cameraY + 10 << 8;
                            sp.model.currentPalette = GameView.objectData[ei & 0xFF][4];
                            sp.draw(GameView.currentGraphics);
                            int[] sb = sp.getBounds();
                            sb[0] = sb[0] >> 8;
                            sb[1] = sb[1] >> 8;
                            sb[2] = sb[2] >> 8;
                            sb[3] = sb[3] >> 8;
                            // The bounds are screen coordinates, since x and y were just set from
                            // the camera; single-frame sprites in front are repainted inside them.
                            drawClippedSprites(GameView.currentGraphics, sb, cx, iso_row);
                            sp.advance();
                        }
                        // Selection cursor on the active sprite
                        Graphics g = GameView.currentGraphics;
                        int entry_idx = ei & 0xFF;
                        // The cursor is drawn at most once per frame. pointerDrawn has to be
                        // cleared elsewhere each frame.
                        if (GameCanvas.subState != 0 || GameView.pointerDrawn || entry_idx != GameView.targetActor) {
                            continue;
                        }
                        SpriteNode targetSprite = GameView.actors[entry_idx];
                        short[] sd = GameView.objectData[entry_idx];
                        GameView.pointerDrawn = true;
                        g.setClip(0, 10, 128, 147);
                        targetSprite.x = sd[1] - GameView.cameraX << 8;
                        targetSprite.y = sd[2] - GameView.cameraY + 10 << 8;
                        GameView.drawPointer(g, false);
                    }
                    continue;
                }
                // Tile image (layer 0 = ground, layer 1 = upper)
                int val;
                // Cells with value 0 have no tile.
                if (tileLayer > 2 || (val = tile_data[cellBase + cx] & 0x0F) <= 0) {
                    continue;
                }
                int screen_x;
                int screen_y;
                screen_x = originX + ((cx - iso_row) * 28 >> 1);
                screen_y = originY + ((iso_row + cx) * 14 >> 1);
                // The ground tile of the cell decides the horizontal shift
                int baseVal;
                if (tileLayer == 0) {
                    baseVal = val;
                } else {
                    baseVal = GameView.groundLayer[cellBase + cx] & 0x0F;
                }
                if (baseVal > 0 && GameView.slotFlipped[baseVal - 1] == 1) {
                    // Half a tile width, for ground tiles whose slotFlipped byte is 1.
                    screen_x += 14;
                }
                val -= 1;
                if (tileLayer == 0) {
                    byte frame = GameView.groundFrames[val];
                    Image img = images[GameView.groundPalettes[val] & 0xFF][frame & 0xFF][0];
                    // The image's bottom edge sits at screen_y, so taller tiles reach upward.
                    GameView.drawImageIfVisible(GameView.currentGraphics, img, screen_x, screen_y - img.getHeight());
                } else if (tileLayer == 1) {
                    byte frame;
                    // A frame byte of -1 means the tile has no upper image.
                    if ((frame = GameView.upperFrames[val]) != -1) {
                        Image img = images[GameView.upperPalettes[val] & 0xFF][frame & 0xFF][0];
                        GameView.drawImageIfVisible(GameView.currentGraphics, img, screen_x, screen_y - img.getHeight() - GameView.slotOffsetY[val]);
                    }
                }
            }
        }

        // After the first collecting pass, add the player and fix the unit count
        if (tileLayer == 3 && GameView.collectPending) {
            // The player is added only once, after the units from cell flags. drawCount then stays
            // fixed until collectPending is set again.
            GameView.drawQueue.addElement(GameCanvas.units[0]);
            GameView.collectPending = false;
            GameView.drawCount = GameView.drawQueue.size();
        }

        // Draw units in depth order
        if (tileLayer == 3 && !GameView.collectPending) {
            for (int i = 0; i < GameView.drawCount; i++) {
                Player unit = (Player)GameView.drawQueue.elementAt(i);
                if (unit == GameCanvas.units[0]) {
                    // Overlays (true) and then the sprite (false) are drawn for each unit, the
                    // same order Player.draw uses.
                    updatePlayer(true);
                    updatePlayer(false);
                } else {
                    unit.draw(GameView.currentGraphics, true);
                    unit.draw(GameView.currentGraphics, false);
                }
            }
        }
        if (System.currentTimeMillis() > 2000L) {
            // widgets[17] is drawn at the player actor's position offset by -1500 and -12000 in
            // Q8, about 6 and 47 pixels, when script byte 0 is 55 or 56.
            if (GameView.scriptBytes[0] == 56 || GameView.scriptBytes[0] == 55) {
                SpriteNode sp = GameCanvas.widgets[17];
                sp.x = -1500 + GameCanvas.actors[0].x;
                sp.y = -12000 + GameCanvas.actors[0].y;
                sp.draw(GameCanvas.graphics);
                sp.advance();
            }
        }
    }

    /**
     * Redraws the visible single-cell sprites that lie in front of cell
     * (col, row) and overlap the given clip rectangle.
     */
    static void drawClippedSprites(Graphics g, int[] clip, int col, int row) {
        int pad = 0;
        // The offsets turn cached world bounds and positions into screen coordinates, with 10 for
        // the view's top.
        int offsetX = pad - GameView.cameraX;
        int offsetY = 10 - GameView.cameraY;
        for (int v = 0; v < GameView.visibleCount; v++) {
            int i = GameView.visibleIndices[v] & 0xFF;
            // Footprint width 6 is never repainted here; width 7 passes the depth test and only
            // needs to overlap.
            if (GameView.footprintSizeX[i] == 6) {
                continue;
            }
            int[] sb = GameView.actorBounds[i];
            short[] sd = GameView.objectData[i];
            // endX and endY start at the anchor cell that step 12 wrote to fields 5 and 6, read as
            // 0 to 255.
            int endX = sd[5] & 0xFF;
            int endY = sd[6] & 0xFF;
            byte sizeX = GameView.footprintSizeX[i];
            byte sizeY = GameView.footprintSizeY[i];
            // For flipped sprites narrower than 5 the sizes swap, and a square or tall footprint
            // extends endY; otherwise it extends endX.
            if (GameView.footprintSizeX[i] < 5 && sd[8] == 1) {
                if (sizeY >= sizeX) {
                    endY += sizeY - 1;
                }
                byte t = sizeX;
                sizeX = sizeY;
                sizeY = t;
            } else {
                if (sizeY >= sizeX) {
                    endX += sizeY - 1;
                }
            }
            // The sprite is repainted when the cell lies on or before its far corner but outside
            // its own block, and the bounds overlap. Example: anchor (8, 5), sizes 2 and 2,
            // unflipped: endX becomes 9. Cell (6, 5) repaints since 6 < 8; cell (9, 5) does not.
            if (!((GameView.footprintSizeX[i] == 7 || col <= endX && row <= endY && (col < endX - sizeY + 1 || row < endY - sizeX + 1))
                    && GameView.rectsOverlap(sb[0] + offsetX, sb[1] + offsetY, sb[2] + offsetX, sb[3] + offsetY, clip[0], clip[1], clip[2], clip[3]))) {
                continue;
            }
            // The clip is the passed sprite's bounds intersected with the view, so only the
            // overlapping part is repainted.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            g.clipRect(0, 10, 128, 147);
            SpriteNode sp = GameView.actors[i];
            sp.x = sd[1] + offsetX << 8;
            sp.y = sd[2] + offsetY << 8;
            sp.model.currentPalette = sd[4];
            sp.draw(g);
        }
    }

    /**
     * Draws the player's sprite (overlay == false) or its overlays, the
     * selection cursor and the status sprite above the player (overlay == true).
     */
    private static void updatePlayer(boolean overlay) {
        Player unit = GameCanvas.units[0];
        SpriteNode actor = GameCanvas.actors[0];
        if (!overlay) {
            int[] pos = new int[] { 0, 0 };
            // While fastAnim is set, the actor only advances and is not drawn or positioned.
            // bounds is then left unchanged.
            if (GameView.fastAnim) {
                actor.advance();
                return;
            }
            // In subState 5, unpaused and with no pending state, the actor keeps the position set
            // elsewhere. Otherwise it is placed from the unit's world position, 10 pixels down for
            // the view offset.
            if (GameCanvas.subState != 5 || GameCanvas.paused || GameCanvas.nextState >= 0) {
                GameView.worldToScreen(unit.position[0], unit.position[1], pos);
                actor.x = pos[0] << 8;
                actor.y = pos[1] + 10 << 8;
            }
            actor.model.currentPalette = 0;
            actor.draw(GameView.currentGraphics);
        }
        // Bounds are taken in both passes; in the overlay pass, which drawLayer calls first, they
        // reflect the actor's position from its last draw.
        unit.bounds = actor.getBounds();
        unit.bounds[0] = unit.bounds[0] >> 8;
        unit.bounds[1] = unit.bounds[1] >> 8;
        unit.bounds[2] = unit.bounds[2] >> 8;
        unit.bounds[3] = unit.bounds[3] >> 8;
        if (overlay) {
            GameCanvas.graphics.setClip(0, 10, 128, 147);
            // The pointer shows in subState 0 when there is a target, or a selection other than
            // the unit found for Player.slotF.
            if (GameCanvas.subState == 0 && (GameView.targetActor != -1 || GameView.selectedActor != -1 && GameView.selectedActor != GameView.findActorByType(Player.slotF))) {
                GameView.drawPointer(GameCanvas.graphics, true);
            }
            SpriteNode statusSprite = GameCanvas.widgets[19];
            if (Player.selectedIndex >= 0) {
                // Setting seqIndex to -1 forces setSeq to restart the animation when the target
                // changes.
                if (statusSprite.seqIndex != Player.selectedIndex) {
                    statusSprite.seqIndex = -1;
                    statusSprite.setSeq(Player.selectedIndex);
                    statusSprite.parent = actor;
                    statusSprite.x = 0;
                    // -12544 is -49 pixels in Q8, relative to the actor as parent.
                    statusSprite.y = -12544;
                }
                statusSprite.draw(GameCanvas.graphics);
                // Sequence 50 stops on its last frame; every other sequence keeps advancing.
                if (statusSprite.seqIndex != 50 || !statusSprite.isFinished()) {
                    statusSprite.advance();
                }
            } else {
                statusSprite.seqIndex = -1;
            }
        }
        if (!overlay) {
            GameView.drawUnit(GameView.currentGraphics, unit);
        }

        // The actor's animation is held still in subState 1.
        if (!overlay && GameCanvas.subState != 1) {
            actor.advance();
        }
    }
}
