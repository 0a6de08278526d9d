import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class LevelScreen {

    // Reads the per-frame values of section 1 into the sheet's frame data.
    private static void readTiles(int sectionIndex, SpriteSheet out) {
        // Any read failure is swallowed, which leaves the frames read so far filled and the rest
        // null.
        try {
            GloftMMN2.beginSection(1);
            // The frame length comes from the first byte of section 1, so every frame holds the
            // same number of values.
            int frameLen = GloftMMN2.readUnsignedByte();
            GloftMMN2.readUnsignedByte(); // second header byte is not used
            int idx = 0;
            int count = out.frameCount;
            for (int f = 0; f < count; f++) {
                // Each frame gets frameLen values, two little-endian bytes each, decoded by
                // GameLogic.decodeValue.
                out.frameData[f] = new int[frameLen];
                for (int i = 0; i < frameLen; i++) {
                    out.frameData[f][i] = GameLogic.decodeValue(GloftMMN2.readUnsignedByte()
                            | (GloftMMN2.readUnsignedByte() << 8));
                }
            }
        } catch (Exception e) {
        }
    }

    // ================================================================
    // LEVEL LOADING
    // ================================================================
    static void resetState() {
        // Null all level-data fields
        GameLogic.cellFlags = null;
        GameLogic.cellSlots = null;
        if (GameLogic.sprites != null) {
            for (int i = 0; i < GameLogic.sprites.length; i++) GameLogic.sprites[i] = null;
        }
        GameLogic.sprites = null;
        if (GameLogic.sheets != null) {
            // Entries 0 to 2 survive, so the tile sheets keep their objects and only their frame
            // images are dropped. Sprite sheets from index 3 on are released.
            for (int i = 3; i < GameLogic.sheets.length; i++) GameLogic.sheets[i] = null;
            if (GameLogic.sheets[0] != null) GameLogic.sheets[0].frameImages = null;
            if (GameLogic.sheets[1] != null) GameLogic.sheets[1].frameImages = null;
        }
        GameLogic.unitSheetA = null;
        GameLogic.unitFrameA = null;
        GameLogic.unitSheetB = null;
        GameLogic.unitFrameB = null;
        GameLogic.unitOffset = null;
        GameLogic.unitFlipFlag = null;
        GameLogic.spriteCodeA = null;
        GameLogic.spriteCodeB = null;
        GameLogic.spriteBounds = null;
        GameLogic.levelExtra = null;
        GameLogic.spriteData = null;
        GameLogic.cellFlags = null;
        GameLogic.cellSlots = null;
        GameLogic.cursorIndex = null;
        GameLogic.endLevelData = null;
        // Setting actorsReady here lets the renderer know the level data fields are now null.
        GameCanvas.actorsReady = true;
        Unit.count = 0;
    }

    /**
     * Runs one step of level loading per call.
     * Returns true after the last step.
     */
    static boolean handleCommand(Graphics g, int param) {
        // p is taken before the switch, so step 9 writes save data into whatever unit sits in slot
        // 0 at entry.
        Unit p = GameCanvas.units[0];

        // Each call runs one step and then stepIndex advances by one. Numbers with no case (20, 22
        // to 24) run nothing, but they still draw progress and advance.
        switch (GameLogic.stepIndex) {
        case 1: // Begin — full reset
            GameLogic.collecting = true;
            GameLogic.drawOrder.removeAllElements();
            GloftMMN2.reset();
            MenuRenderer.clearSheets();
            Unit.unitList.removeAllElements();
            Unit.clearAll();
            Unit.titleFlag = false;
            GameCanvas.slideActive = false;
            GameCanvas.slideDone = false;
            GameLogic.selectedCell = -1;
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
            // Step 1 blanks the fixed 128x160 screen, so later steps start from a black frame.
            break;

        case 2: // Store param byte
            GameLogic.paramByte = (byte)param;
            break;

        case 3: // Reset pending slot and labels
            GameLogic.pendingSlot = -1;
            if (GameCanvas.loadPhase != 0) {
                Unit.resetUnits();
                Unit.clearSlots(true);
            }
            GameLogic.labels = new String[4];
            break;

        case 4: // Level state reset
            GameLogic.resetLevel();
            break;

        case 5: // Release all sheets and level data
            resetState();
            GameLogic.cursorIndex = null;
            GameLogic.endLevelData = null;
            GameLogic.levelData = null;
            System.gc();
            break;

        case 6: // GC
            System.gc();
            break;

        case 7: { // Load start and end maps (/7)
            GameLogic.viewWidth = 128;
            GameLogic.viewHeight = 147;
            GameLogic.timeLimit = 100L;
            // levelTable holds three bytes per level: start map index, end map index and level
            // number. Level 2 reads entries 6, 7 and 8.
            int zi = param * 3;
            GameLogic.startIndex  = GameLogic.levelTable[zi];
            GameLogic.endIndex    = GameLogic.levelTable[zi + 1];
            GameLogic.levelNumber = GameLogic.levelTable[zi + 2];
            GloftMMN2.openResource("/" + 7);
            GloftMMN2.beginSection(2);
            int len = GloftMMN2.readUnsignedByte();
            int ix = 0;
            // The first byte of section 2 sizes the map array. Only the start and end maps are
            // kept, and every other slot stays null.
            GameLogic.levelData = new byte[len][];
            // The loop stops at endIndex, so startIndex must be at most endIndex or the start map
            // is never read.
            for (int i = 0; i <= GameLogic.endIndex; i++) {
                len = GloftMMN2.readUnsignedByte(); // width
                int h  = GloftMMN2.readUnsignedByte(); // height
                // Cells are packed two per byte, high nibble first. A 10x8 map takes 40 bytes and
                // expands to 80 cells plus the 2-byte size header.
                int nibbles = (len * h) >> 1;
                if (i == GameLogic.startIndex || i == GameLogic.endIndex) {
                    ix = 0;
                    GameLogic.levelData[i] = new byte[len * h + 2];
                    GameLogic.levelData[i][ix++] = (byte)len; // width
                    GameLogic.levelData[i][ix++] = (byte)h;   // height
                    for (int j = 0; j < nibbles; j++) {
                        int nb = GloftMMN2.readUnsignedByte();
                        GameLogic.levelData[i][ix++] = (byte)((nb >> 4) & 0xF);
                        GameLogic.levelData[i][ix++] = (byte)( nb        & 0xF);
                    }
                } else {
                    // Maps that are not kept are still walked past, so the reader stays aligned
                    // with the next map header.
                    GloftMMN2.skip(nibbles);
                }
            }
            GloftMMN2.close();
            GameLogic.cursorIndex  = GameLogic.levelData[GameLogic.startIndex];
            GameLogic.endLevelData = GameLogic.levelData[GameLogic.endIndex];
            GameLogic.mapWidth   = GameLogic.cursorIndex[0];
            GameLogic.mapHeight  = GameLogic.cursorIndex[1];
            // Each level owns 90 bytes of unitTable: 15 ground entries of 3 bytes, then 15 upper
            // entries of 3 bytes.
            GameLogic.levelOffset = GameLogic.levelNumber * 90;
            // Grid size of the start map
            int tx = GameLogic.levelData[GameLogic.startIndex][0] & 0xFF;
            int ty = GameLogic.levelData[GameLogic.startIndex][1] & 0xFF;
            // The names suggest otherwise, but focusIndex and hoverTile hold the start map's width
            // and height. Step 12 and the renderer use them as grid dimensions.
            GameLogic.focusIndex = tx;
            GameLogic.hoverTile = ty;
            break;
        }

        case 8: { // Load sprite placement table (/12) and move the player to the entry cell
            GloftMMN2.openResource("/" + 12);
            // The section number is param, so each level parameter has its own placement section
            // in resource 12.
            GloftMMN2.beginSection(0 + param);
            // Room is fixed at 140 entries. A count byte of 0 ends the list.
            GameLogic.spriteData = new short[140][];
            GameLogic.spriteCount = 0;
            int count;
            while ((count = GloftMMN2.readUnsignedByte()) != 0) {
                GameLogic.spriteData[GameLogic.spriteCount] = new short[count];
                for (int i = 0; i < count; i++) {
                    int lo = GloftMMN2.readUnsignedByte();
                    int hi = GloftMMN2.readUnsignedByte();
                    // Every field is a little-endian 16-bit value. Field 0 is the type, fields 1
                    // and 2 are the position, 3 is the frame and 4 is the animation.
                    GameLogic.spriteData[GameLogic.spriteCount][i] = (short)(lo | (hi << 8));
                }
                GameLogic.spriteCount++;
            }
            GloftMMN2.close();
            // Cell type 32 marks the entry point. When targetClass is set, a later type-35 entry
            // whose field 4 matches it overrides that position.
            int id = GameLogic.findCell(32, -1);
            if (id >= 0) GameLogic.placeAt(id, GameCanvas.units[0].position);
            if (GameLogic.targetClass >= 0) {
                for (int i = 0; i < GameLogic.spriteCount; i++) {
                    if (GameLogic.spriteData[i][0] == 35 && GameLogic.spriteData[i][4] == GameLogic.targetClass) {
                        GameLogic.placeAt(i, GameCanvas.units[0].position);
                        break;
                    }
                }
            }
            break;
        }

        case 9: { // Apply save data
            if (GameLogic.hasSave) {
                System.arraycopy(GameCanvas.saveData, 48, GameLogic.savedStatus, 0, 2);
                for (int i = 0; i < Unit.statCount; i++) {
                    // Among stats 2 to 7, the odd-offset ones (3, 5 and 7) are read unsigned. All
                    // others keep the sign of the save byte.
                    if (i >= 2 && i <= 7 && (i - 2) % 2 == 1) {
                        p.stats[i] = GameCanvas.saveData[2 + i] & 0xFF;
                    } else {
                        p.stats[i] = GameCanvas.saveData[2 + i];
                    }
                }
                GameCanvas.actors[0].sheet = GameCanvas.fonts[p.stats[0]];
                // The save is a fixed-offset layout. Changing any offset here must also change the
                // writer that produced saveData.
                p.position[0] = GameCanvas.readInt(GameCanvas.saveData, 27);
                p.position[1] = GameCanvas.readInt(GameCanvas.saveData, 31);
                p.stats[24] = GameCanvas.readInt(GameCanvas.saveData, 35);
                GameLogic.savedCoins = GameCanvas.readLong(GameCanvas.saveData, 40);
                System.arraycopy(GameCanvas.saveData, 50, Unit.statusBytes, 0, Unit.statusBytes.length);
                for (int i = 0; i < Unit.unlocked.length; i++) {
                    Unit.unlocked[i] = (GameCanvas.saveData[58 + i] == 1);
                }
                for (int i = 0; i < 16; i++) {
                    Unit.longValues[i] = GameCanvas.readLong(GameCanvas.saveData, 62 + (i << 3));
                }
                System.arraycopy(GameCanvas.saveData, 238, p.blobData, 0, p.blobData.length);
                for (int i = 0; i < GameLogic.savedLongs.length; i++) {
                    GameLogic.savedLongs[i] = GameCanvas.readLong(GameCanvas.saveData, 278 + (i << 3));
                }
                for (int i = 0; i < 168; i++) {
                    Unit.stateTable[i] = GameCanvas.saveData[815 + i] & 0xFF;
                }
                Unit.flags = GameCanvas.readInt(GameCanvas.saveData, 983);
                Unit.label = "";
                for (int i = 0; i < 200; i++) {
                    // The label is read as Latin-1 bytes until a 0 byte, up to 200 characters.
                    if (GameCanvas.saveData[987 + i] == 0) break;
                    Unit.label += String.valueOf((char)(GameCanvas.saveData[987 + i] & 0xFF));
                }
                int i2 = 0;
                while (i2 < 10) {
                    // The prompt text runs until a -127 byte, at most 10 bytes. It is decoded with
                    // the platform default charset.
                    if (GameCanvas.saveData[1520 + i2] == -127) break;
                    i2++;
                }
                GameCanvas.promptText = new String(GameCanvas.saveData, 1520, i2);
                for (int i = 1; i < GameCanvas.units.length; i++) GameCanvas.units[i] = null;
                for (int i = 1; i < GameCanvas.actors.length; i++) GameCanvas.actors[i] = null;
                int slotbase;
                for (int i = 0; i < 16; i++) {
                    // Saved companions use 16 records of 49 bytes from offset 1530: a slot byte,
                    // 24 stats, 21 data bytes and 3 extra bytes.
                    slotbase = 1530 + i * 49;
                    byte slot;
                    // A slot byte of 0 or less marks an empty record. A positive value is used
                    // directly as the index into units.
                    if ((slot = GameCanvas.saveData[slotbase]) > 0) {
                        GameCanvas.units[slot] = null;
                        GameCanvas.units[slot] = new Unit(-1, -1, -1, true, true);
                        Unit up = GameCanvas.units[slot];
                        for (int k = 0; k < 24; k++) {
                            up.stats[k] = GameCanvas.saveData[slotbase + 1 + k];
                        }
                        // The stored byte holds stats[1] minus 145, so 145 is added back to
                        // restore its range.
                        up.stats[1] += 145;
                        System.arraycopy(GameCanvas.saveData, slotbase + 25, up.data, 0, 21);
                        up.data[18] = (byte)-1;
                        up.data[3] = 0;
                        up.extraData = new byte[3];
                        System.arraycopy(GameCanvas.saveData, slotbase + 46, up.extraData, 0, 3);
                        for (int j = 0; j < GameCanvas.actors.length; j++) {
                            if (GameCanvas.actors[j] == null) {
                                // s2 works out to stats[0]. The round trip through 7 + 2n matches
                                // the sheet id formula used by setSlot in step 14.
                                int s2 = 7 + (up.stats[0] << 1);
                                int left = 0;
                                s2 = (s2 - 7) / 2;
                                // The unit takes the first free actor index. data[5] records that
                                // index so the unit can find its sprite.
                                up.data[5] = (byte)j;
                                GameCanvas.actors[j] = new Sprite(GameCanvas.fonts[s2], 0, 0, null);
                                if (j == 0) {
                                    GameCanvas.menuItems[0] = new Sprite(GameCanvas.fonts[s2], 0, 0, null);
                                    break;
                                } else {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            int warpIdx;
            if ((warpIdx = GameLogic.cursorIndex[0x3] & 0xF) > 0) {
                if ((GameLogic.unitTable[GameLogic.levelOffset + (warpIdx - 1) * 3 + 2] & 0xFF) != 0) {
                }
            }
            break;
        }

        case 10: { // Load used sprite sheets (/13-/16)
            GameLogic.sprites = new Sprite[GameLogic.spriteCount];
            // Types 30 and above mark entries with no sheet. They are never loaded or drawn as
            // sprites.
            byte[] used = new byte[30];
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                short tp;
                if ((tp = GameLogic.spriteData[i][0]) < 30) {
                    used[tp] = 1;
                }
            }
            int step = -1;
            for (int fmt = 0; fmt < 4; fmt++) {
                if (fmt == 0) {
                    GloftMMN2.openResource("/" + 13);
                } else if (fmt == 1) {
                    GloftMMN2.openResource("/" + 14);
                } else if (fmt == 2) {
                    GloftMMN2.openResource("/" + 15);
                } else {
                    GloftMMN2.openResource("/" + 16);
                }
                // All four resources are assumed to hold as many entries as resource 13, so type =
                // entry + fmt * step. With 8 entries, type 10 is entry 2 of resource 14.
                if (fmt == 0) step = GloftMMN2.entryCount;
                for (int i2 = 0; i2 < GloftMMN2.entryCount; i2++) {
                    int idx;
                    if ((idx = i2 + (fmt * step)) < 30 && used[idx] == 1) {
                        // Sheet slots 0 to 2 are reserved, so sprite type t lives at sheets[3 +
                        // t].
                        MenuRenderer.loadSheet(i2, GameLogic.sheets, 3 + idx, false, false, -1, false);
                        SpriteSheet ss = GameLogic.sheets[3 + idx];
                        for (int j = 0; j < ss.frameData.length; j++) {
                            // Clearing value 0 of every frame starts all frames from the same
                            // state.
                            if (ss.frameData[j] != null) ss.frameData[j][0] = 0;
                        }
                    }
                }
                GloftMMN2.close();
            }
            break;
        }

        case 11: { // Apply initial sprite positions
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                short tp;
                boolean skip = (tp = GameLogic.spriteData[i][0]) >= 30;
                int si = 0;
                // A -127 in field 5 marks a sprite that has no object and is never drawn.
                if (!skip && GameLogic.spriteData[i][5] != -127) {
                    short wx = GameLogic.spriteData[i][1];
                    short yy = GameLogic.spriteData[i][2];
                    SpriteSheet shx = GameLogic.sheets[3 + tp];
                    GameLogic.sprites[i] = new Sprite(shx, wx, yy, null);
                    Sprite sp = GameLogic.sprites[i];
                    short frm = GameLogic.spriteData[i][3];
                    short atype = GameLogic.spriteData[i][4];
                    GameLogic.spriteData[i][3] = frm;
                    sp.setFrame(frm);
                    if (GameLogic.spriteData[i][8] == 1) sp.flag = 1;
                    int fcode = sp.sheet.frameCodes[sp.frame] & 0xFF;
                    sp.tick = 0;
                    // The animation phase is staggered by x position, so neighbouring sprites of
                    // the same frame do not animate in step.
                    sp.phase = wx % fcode;
                    short anim = atype;
                    // A negative animation picks a random frame of the sheet. The chosen frame is
                    // written back, so later steps and the renderer see it.
                    if (atype < 0) {
                        anim = 0;
                        GameLogic.spriteData[i][4] = 0;
                        int total = sp.sheet.frameCodes.length;
                        int rand = (0 + (Math.abs(GloftMMN2.random.nextInt()) % total));
                        GameLogic.spriteData[i][3] = (short)rand;
                        sp.setFrame(rand);
                    } else {
                        GameLogic.spriteData[i][4] = anim;
                    }
                    // Flipped sprites load their frames with variant 2 and unflipped ones with
                    // variant 1. A frame is loaded again if that variant flag is missing.
                    int half = (GameLogic.spriteData[i][8] == 1) ? 2 : 1;
                    if (shx.frameImages == null || shx.frameImages[anim] == null
                            || (shx.frameFlags & half) == 0) {
                        shx.loadFrame(anim, 0, -1, -1, anim, half);
                    }
                }
            }
            for (int i = 3; i < GameLogic.sheets.length; i++) {
                if (GameLogic.sheets[i] != null) {
                    int adj = 0;
                    GameLogic.sheets[i].updateAnimation();
                }
            }
            break;
        }

        case 12: { // Build cell flag and sprite slot tables
            byte[] arr = GameLogic.levelData[GameLogic.startIndex];
            // Bits 0 and 1 of each cell flag hold its kind: 1 means blocked, 2 means it has a slot
            // group and 3 is a temporary mark. Bits 2 to 8 hold the group index, and bits 9 to 13
            // are read by the renderer as a unit slot.
            GameLogic.cellFlags = new short[GameLogic.focusIndex * GameLogic.hoverTile];
            // There are 512 bytes, 4 slots per group, which allows 128 groups. Past that, a group
            // index overflows the 7-bit field and the array.
            GameLogic.cellSlots = new byte[512];
            for (int y = 0; y < GameLogic.hoverTile; y++) {
                for (int x = 0; x < GameLogic.focusIndex; x++) {
                    int cidx = 0;
                    int cval = arr[2 + x + y * GameLogic.focusIndex] & 0xF;
                    byte ctype = 0;
                    int i2;
                    for (i2 = 0; i2 < GameCanvas.weaponSlots.length / 3; i2++) {
                        // weaponSlots is read as triples of (param, cell value - 1, type). A type
                        // 1 match marks the cell 3, which is turned into 1 at the end of this
                        // step.
                        if (GameCanvas.weaponSlots[i2 * 3] == param) {
                            if (GameCanvas.weaponSlots[i2 * 3 + 1] + 1 == cval) {
                                if ((ctype = GameCanvas.weaponSlots[i2 * 3 + 2]) == 1) break;
                            }
                        }
                    }
                    if (i2 != GameCanvas.weaponSlots.length / 3) {
                        if (ctype == 1) cidx = 3;
                    } else if (cval == 0
                            || (GameLogic.unitTable[GameLogic.levelOffset + (cval - 1) * 3 + 2] & 0xFF) != 0) {
                        cidx = 1;
                    }
                    GameLogic.cellFlags[x + y * GameLogic.focusIndex] = (short)cidx;
                }
            }
            int id = 0;
            for (int i = 0; i < GameLogic.cellSlots.length; i++) {
                GameLogic.cellSlots[i] = (byte)-1;
            }
            for (int si2 = 0; si2 < GameLogic.spriteCount; si2++) {
                short tp2;
                boolean isNew = (tp2 = GameLogic.spriteData[si2][0]) >= 30;
                int w = -1;
                int h = -1;
                if (!isNew) {
                    short frm2 = GameLogic.spriteData[si2][3];
                    w = GameLogic.frameLookup(tp2, 1, frm2);
                    h = GameLogic.frameLookup(tp2, 2, frm2);
                }
                // Footprints wider than 4 cells, and type 30+ entries, take a single cell.
                if (w > 4 || isNew) {
                    h = w = 1;
                }
                boolean flip = (!isNew && GameLogic.spriteData[si2][8] == 1);
                int[] cell = new int[] { 0, 0 };
                short col2 = 0;
                short col1;
                if (isNew) {
                    col2 = (short)-1;
                    col1 = -1;
                } else {
                    col2 = GameLogic.spriteData[si2][6];
                    col1 = GameLogic.spriteData[si2][5];
                }
                // Fixed grid coordinates in fields 5 and 6 take priority. Field 9 records whether
                // they were given (-1) or projected from the position (-2).
                if (!isNew && col2 != -1 && col1 != -1) {
                    cell[0] = GameLogic.spriteData[si2][6] + 1;
                    cell[1] = GameLogic.spriteData[si2][5] + 1;
                    if (!isNew) GameLogic.spriteData[si2][9] = (short)-1;
                } else {
                    if (!isNew) GameLogic.spriteData[si2][9] = (short)-2;
                    int px = GameLogic.spriteData[si2][1];
                    int py = GameLogic.spriteData[si2][2];
                    if (isNew) {
                        // The fixed pixel offsets move the probe point into the footprint before
                        // projection. projectPoint returns Q8 cells, so >> 8 keeps the cell.
                        px += 14;
                        py -= 7;
                    } else if (flip) {
                        px -= 7;
                    } else {
                        px += 7;
                    }
                    GameLogic.projectPoint(px, py, cell);
                    cell[0] >>= 8;
                    cell[1] >>= 8;
                }
                if (!isNew) {
                    // The resolved cell is written back, so fields 5 and 6 now hold the anchor
                    // cell, unclamped.
                    GameLogic.spriteData[si2][5] = (short)cell[0];
                    GameLogic.spriteData[si2][6] = (short)cell[1];
                }
                if (cell[0] < 0) cell[0] = 0;
                if (cell[1] < 0) cell[1] = 0;
                if (flip) {
                    // Flipped footprints swap width and height and shift the anchor, so the
                    // rotated area still covers the same cells.
                    int t = w; w = h; h = t;
                    cell[0] -= (h - 1);
                    cell[1] += (w - 1);
                }
                for (int j = 0; j < h; j++) {
                    for (int k = 0; k < w; k++) {
                        int cx = cell[0] + j;
                        int cy = cell[1] - k;
                        if (cx < 0 || cx >= GameLogic.focusIndex) continue;
                        if (cy < 0 || cy >= GameLogic.hoverTile) continue;
                        int cf = 0;
                        int fi = 0;
                        short f;
                        // A cell that already has a group keeps it, so up to 4 sprites can share
                        // one cell. Extra sprites in a full group are dropped.
                        if (((f = GameLogic.cellFlags[cx + cy * GameLogic.focusIndex]) & 3) == 2) {
                            // cell already has a slot group: reuse it
                            fi = (f & 0x1FC) >> 2;
                            for (int it = 0; it < 4; it++) {
                            }
                        } else {
                            fi = id;
                            id++;
                        }
                        for (int m = 0; m < 4; m++) {
                            if (GameLogic.cellSlots[(fi << 2) + m] == -1) {
                                GameLogic.cellSlots[(fi << 2) + m] = (byte)si2;
                                break;
                            }
                        }
                        short f2;
                        // Blocked cells and the two high-bit values keep their flag. The sprite is
                        // still recorded in the group, but the cell does not point to it.
                        if ((f2 = GameLogic.cellFlags[cx + cy * GameLogic.focusIndex]) != 1
                                && f2 != 16384
                                && f2 != -32768) {
                            GameLogic.cellFlags[cx + cy * GameLogic.focusIndex] = (short)(2 | (fi << 2));
                        }
                    }
                }
            }
            for (int i = 0; i < GameLogic.cellFlags.length; i++) {
                // Temporary mark 3 from weapon slots now becomes plain blocked, after sprites
                // could no longer claim those cells.
                if (GameLogic.cellFlags[i] == 3) {
                    GameLogic.cellFlags[i] = 1;
                }
            }
            break;
        }

        case 13: { // Refresh units
            Unit.refresh(false);
            // A second refresh pair runs only when restoring a save or when loadPhase is 2.
            if (!GameLogic.hasSave && GameCanvas.loadPhase != 2) break;
            Unit.refresh(true);
            Unit.refresh(false);
            break;
        }

        case 14: { // Reset hit flags and set the player's slot
            Unit.hitFlags[0] = 0;
            Unit.hitFlags[1] = 0;
            GameCanvas.units[0].setSlot(7 + (GameCanvas.units[0].stats[0] << 1), 0, true);
            Unit.hitFlags[GameCanvas.units[0].stats[0]] = 1;
            break;
        }

        case 15: { // Merge saved data → finalize
            GameLogic.unloadLevel();
            boolean bl = true;
            if (GameCanvas.saveData != null) {
                for (int i = 1; i < GameCanvas.units.length; i++) {
                    // Per-unit values count only if at least one is nonzero. An all-zero block
                    // leaves stats[9] untouched.
                    if (GameCanvas.saveData[2346 + i] != 0) bl = false;
                }
                for (int i = 1; i < 16; i++) {
                    int di;
                    if (bl || (di = GameLogic.slotOf(i)) < 0) continue;
                    GameCanvas.units[di].stats[9] = GameCanvas.saveData[2346 + i];
                }
                // The saved flags are combined with OR, so a setting already on stays on.
                if (GameCanvas.saveData[2366] == 1 || Unit.flagA) {
                    Unit.flagA = true;
                } else {
                    Unit.flagA = false;
                }
                if (GameCanvas.saveData[2367] == 1 || Unit.soundOn) {
                    Unit.soundOn = true;
                } else {
                    Unit.soundOn = false;
                }
                if (GameCanvas.saveData[2368] != 0) {
                    GameCanvas.scrollStep = GameCanvas.saveData[2368];
                }
                if (GameCanvas.saveData[2369] == 1 || GameCanvas.debugOverlay) {
                    GameCanvas.debugOverlay = true;
                } else {
                    GameCanvas.debugOverlay = false;
                }
                Unit.menuOpen = false;
                if (GameCanvas.saveData[2370] == 1 || GameLogic.cheatFlag) {
                    GameLogic.cheatFlag = true;
                } else {
                    GameLogic.cheatFlag = false;
                }
                Unit.hudMode = GameCanvas.saveData[2371] & 0xFF;
                // When no per-unit values were saved and playerClass is 1, the unit at Unit.index
                // gets 100.
                if (bl && GameCanvas.playerClass == 1) {
                    GameCanvas.units[GameLogic.slotOf(Unit.index)].stats[9] = 100;
                }
            }
            break;
        }

        case 16: { // Load ground tile sheet (/10) and mark used tiles
            GloftMMN2.openResource("/" + 10);
            MenuRenderer.loadSheet(0, GameLogic.sheets, 0, false, false, 256, false);
            readTiles(1, GameLogic.sheets[0]);
            GloftMMN2.close();
            GameLogic.slotUsed = new byte[16];
            // Every nonzero cell value v marks tile v - 1 as used. Values 1 to 15 map to slots 0
            // to 14.
            int nd = GameLogic.mapWidth * GameLogic.mapHeight;
            for (int i = 0; i < nd; i++) {
                int gi;
                if ((gi = GameLogic.cursorIndex[2 + i] & 0xF) > 0) {
                    gi--;
                    GameLogic.slotUsed[gi] = 1;
                }
            }
            break;
        }

        case 17: { // Load frames of the used ground tiles
            int wx;
            int yy;
            for (int i = 0; i < 15; i++) {
                if (GameLogic.slotUsed[i] != 0) {
                    wx = GameLogic.unitTable[GameLogic.levelOffset + i * 3 + 1] & 0xFF;
                    yy = GameLogic.unitTable[GameLogic.levelOffset + i * 3] & 0xFF;
                    // A value of 255 means none. A missing frame falls back to 0, and a missing
                    // sheet skips the tile.
                    if (wx == 255) wx = 0;
                    if (yy != 255) {
                        GameLogic.sheets[0].loadFrame(wx, yy, yy, -1, wx, 1);
                    }
                }
            }
            GameLogic.slotUsed = null;
            GameLogic.sheets[0].updateAnimation();
            GameLogic.sheets[0].resetFrames();
            break;
        }

        case 18: { // Load upper tile sheet (/11) and mark used tiles
            GloftMMN2.openResource("/" + 11);
            MenuRenderer.loadSheet(0, GameLogic.sheets, 1, false, false, 64, false);
            readTiles(1, GameLogic.sheets[1]);
            GloftMMN2.close();
            GameLogic.slotUsed = new byte[16];
            int nd = GameLogic.mapWidth * GameLogic.mapHeight;
            int slotV;
            for (int i = 0; i < nd; i++) {
                if ((slotV = GameLogic.endLevelData[2 + i] & 0xF) > 0) {
                    slotV--;
                    GameLogic.slotUsed[slotV] = 1;
                }
            }
            break;
        }

        case 19: { // Load frames of the used upper tiles
            for (int i = 0; i < 15; i++) {
                if (GameLogic.slotUsed[i] != 0) {
                    // Upper tiles use the second half of the level's 90-byte unitTable block,
                    // starting at offset 45.
                    int wx = GameLogic.unitTable[GameLogic.levelOffset + 45 + i * 3 + 1] & 0xFF;
                    int yy = GameLogic.unitTable[GameLogic.levelOffset + 45 + i * 3] & 0xFF;
                    if (wx == 255) wx = 0;
                    if (yy != 255) {
                        GameLogic.sheets[1].loadFrame(wx, yy, yy, -1, wx, 1);
                    }
                }
            }
            GameLogic.sheets[1].updateAnimation();
            GameLogic.sheets[1].resetFrames();
            break;
        }

        case 21: { // Open resource /2 (section 1 + sideFlag)
            int sid = 1 + GameCanvas.sideFlag;
            GloftMMN2.openResource("/" + 2, sid);
            break;
        }

        case 25: { // Initialize final level render state
            SpriteSheet.sharedImagesA = null;
            SpriteSheet.sharedImagesB = null;
            GameLogic.unitSheetA = new byte[15];
            GameLogic.unitFrameA = new byte[15];
            GameLogic.unitSheetB = new byte[15];
            GameLogic.unitFrameB = new byte[15];
            GameLogic.unitOffset = new byte[15];
            GameLogic.unitFlipFlag = new byte[15];
            for (int i = 0; i < 15; i++) {
                GameLogic.unitSheetA[i] = GameLogic.unitTable[GameLogic.levelOffset + i * 3];
                GameLogic.unitFrameA[i] = GameLogic.unitTable[GameLogic.levelOffset + i * 3 + 1];
                GameLogic.unitSheetB[i] = GameLogic.unitTable[GameLogic.levelOffset + 45 + i * 3];
                GameLogic.unitFrameB[i] = GameLogic.unitTable[GameLogic.levelOffset + 45 + i * 3 + 1];
                // The upper tile lift is scaled to 75 percent, so a table value of 20 gives 15
                // pixels.
                GameLogic.unitOffset[i] = (byte)(GameLogic.unitTable[GameLogic.levelOffset + 45 + i * 3 + 2] * 75 / 100);
                GameLogic.unitFlipFlag[i] = GameLogic.unitTable[GameLogic.levelOffset + i * 3 + 2];
            }
            GameLogic.spriteCodeA = new byte[GameLogic.spriteCount];
            GameLogic.spriteCodeB = new byte[GameLogic.spriteCount];
            GameLogic.spriteBounds = new int[GameLogic.spriteCount][];
            for (int i = 0; i < GameLogic.spriteCount; i++) {
                short[] sd = GameLogic.spriteData[i];
                Sprite sp = GameLogic.sprites[i];
                if (sd[0] < 30 && sd[5] != -127) {
                    GameLogic.spriteCodeA[i] = (byte)GameLogic.frameLookup(sd[0], 1, sd[3]);
                    GameLogic.spriteCodeB[i] = (byte)GameLogic.frameLookup(sd[0], 2, sd[3]);
                    // Sprite positions are Q8, so pixels are shifted up by 8 and bounds shifted
                    // back down.
                    sp.x = sd[1] << 8;
                    sp.y = sd[2] << 8;
                    sp.setFrame(sd[3]);
                    int[] bounds = sp.getBounds();
                    GameLogic.spriteBounds[i] = new int[4];
                    GameLogic.spriteBounds[i][0] = bounds[0] >> 8;
                    GameLogic.spriteBounds[i][1] = bounds[1] >> 8;
                    GameLogic.spriteBounds[i][2] = bounds[2] >> 8;
                    GameLogic.spriteBounds[i][3] = bounds[3] >> 8;
                }
            }
            GameLogic.focusIndexY = -1;
            GameLogic.activeSprite = -1;
            GameLogic.levelReady = true;
            GameLogic.pendingSprite = -1;
            GameLogic.activeSprite = -1;
            GameLogic.targetClass = (byte)GameCanvas.playerClass;
            // A scroll position of -1000 forces the first frame to recompute the view.
            GameLogic.scrollX = -1000;
            GameLogic.scrollY = -1000;
            GameCanvas.subState = 19;
            GameCanvas.nextState = -1;
            GameCanvas.cursorPos = -1;
            GameCanvas.pendingAction = 0;
            GameCanvas.subCounter = 0;
            GameCanvas.fillScreen(0);
            if (GameLogic.pendingSlot >= 0) {
                Unit.spawn(GameLogic.pendingSlot, -1);
                GameLogic.pendingSlot = -1;
            }
            if (GameCanvas.loadPhase == 2) {
                GameCanvas.paused = true;
                GameCanvas.subState = 2;
                GameLogic.activeSprite = 0;
                GameCanvas.cursorIndex = 0;
                GameLogic.enterLevel(0);
            }
            if (!GameLogic.hasSave && (Unit.flags & 0xFF) == 0) {
                // -257 clears bit 8 of Unit.flags.
                Unit.flags &= -257;
            }
            GameLogic.hasSave = false;
            GameCanvas.loadPhase = 0;
            GloftMMN2.close();
            Unit.allowInput = false;
            return true; // loading finished
        }

        default:
            break;
        }

        // Save loads show progress in a different status range: step + 10 out of 35, against step
        // + 1 out of 26.
        if (GameLogic.stepIndex > 0) {
            if (GameLogic.hasSave) {
                GameLogic.drawStatus(g, GameLogic.stepIndex + 1 + 9, 35);
            } else {
                GameLogic.drawStatus(g, GameLogic.stepIndex + 1, 26);
            }
        }
        GameLogic.stepIndex++;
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
        int[] wpt = new int[] { 0, 0 };
        GameLogic.levelGraphics = GameCanvas.graphics;
        Unit unit = null;
        Unit nearUnit = null;
        GameLogic.drawing = true;
        GameCanvas.units[0].hasFocus = true;

        // Collect on-screen single-cell sprites into visibleSprites[].
        GameLogic.visibleCount = 0;
        for (int i = 0; i < GameLogic.spriteCount; i++) {
            Sprite sp = GameLogic.sprites[i];
            short[] sd;
            if ((sd = GameLogic.spriteData[i])[0] >= 30 || sd[5] == -127) {
                continue;
            }
            // spriteCodeA holds the footprint width. Only sprites up to 7 cells wide are
            // candidates for the single-cell layer.
            if (GameLogic.spriteCodeA[i] > 7) {
                continue;
            }
            sp.x = (int)sd[1] - GameLogic.scrollX << 8;
            sp.y = (int)sd[2] - GameLogic.scrollY << 8;
            int[] sb = GameLogic.spriteBounds[i];
            if (!GameLogic.rectsOverlap(sb[0] - GameLogic.scrollX, sb[1] - GameLogic.scrollY, sb[2] - GameLogic.scrollX, sb[3] - GameLogic.scrollY, 0, 10, 128, 147)) {
                continue;
            }
            byte[] frameCodes = sp.sheet.frameCodes;
            // Frame code 1 draws in layer 2. Codes above 1 are drawn per cell in layer 3.
            if ((frameCodes[sp.frame] & 0xFF) == 1) {
                GameLogic.visibleSprites[GameLogic.visibleCount] = (byte)i;
                GameLogic.visibleCount++;
            }
            sp.sheet.animOffset = sd[4];
        }
        Graphics g2 = GameLogic.levelGraphics;
        // The play area is 128x147 starting at y = 10, below a 10-pixel top strip.
        g2.setClip(0, 10, 128, 147);
        g2.setColor(-13487533);
        g2.fillRect(0, 10, 128, 147);
        drawLayer(0);
        drawLayer(1);
        drawLayer(2);
        drawLayer(3);

        // Overlay sprite on the pointed tile.
        g.setClip(0, 10, 128, 147);
        if (GameCanvas.subState == 5 && GameCanvas.nextState < 0 && GameLogic.pointedTile > 0 && (GameLogic.tileAt(GameLogic.pointedTile, (int)10) & 0xFF) != 255) {
            Sprite ca = GameCanvas.menuItems[0];
            ca.sheet = GameCanvas.actors[0].sheet;
            ca.sheet.animOffset = GameCanvas.units[0].data[15];
            ca.draw(g);
            ca.endDraw();
        }
    }

    /**
     * Draws one layer of the isometric level:
     * 0 = ground tiles, 1 = upper tiles, 2 = visible single-cell sprites,
     * 3 = multi-cell sprites and depth-sorted units.
     */
    private static void drawLayer(int tileLayer) {
        GameCanvas.graphics.setClip(0, 10, 128, 147);
        GameLogic.clipY = 10;
        GameLogic.clipWidth = 128;
        GameLogic.clipHeight = 147;
        int pad = 0;

        // Project the four screen corners into grid space.
        GameLogic.projectPoint(GameLogic.scrollX, GameLogic.scrollY, GameLogic.cornerTL);
        GameLogic.projectPoint(GameLogic.scrollX + 128, GameLogic.scrollY, GameLogic.cornerTR);
        GameLogic.projectPoint(GameLogic.scrollX + 128, GameLogic.scrollY + 147, GameLogic.cornerBR);
        GameLogic.projectPoint(GameLogic.scrollX, GameLogic.scrollY + 147, GameLogic.cornerBL);

        // Q8 -> integer cells
        GameLogic.cornerTL[0] = GameLogic.cornerTL[0] >> 8;
        GameLogic.cornerTL[1] = GameLogic.cornerTL[1] >> 8;
        GameLogic.cornerTR[0] = GameLogic.cornerTR[0] >> 8;
        GameLogic.cornerTR[1] = GameLogic.cornerTR[1] >> 8;
        GameLogic.cornerBR[0] = GameLogic.cornerBR[0] >> 8;
        GameLogic.cornerBR[1] = GameLogic.cornerBR[1] >> 8;
        GameLogic.cornerBL[0] = GameLogic.cornerBL[0] >> 8;
        GameLogic.cornerBL[1] = GameLogic.cornerBL[1] >> 8;

        // Rows span from the top-right to the bottom-left corner. Rows outside the map are skipped
        // later.
        int num_rows = GameLogic.cornerBL[1] - GameLogic.cornerTR[1] + 1;

        // Edge slopes in Q8 (columns per row)
        int slope_upper = ((GameLogic.cornerTL[0] - GameLogic.cornerTR[0]) << 8) / (GameLogic.cornerTL[1] - GameLogic.cornerTR[1]);
        int slope_right = ((GameLogic.cornerBR[0] - GameLogic.cornerTR[0]) << 8) / (GameLogic.cornerBR[1] - GameLogic.cornerTR[1]);
        int slope_lower = ((GameLogic.cornerBL[0] - GameLogic.cornerTL[0]) << 8) / (GameLogic.cornerBL[1] - GameLogic.cornerTL[1]);
        int slope_left  = ((GameLogic.cornerBL[0] - GameLogic.cornerBR[0]) << 8) / (GameLogic.cornerBL[1] - GameLogic.cornerBR[1]);

        // Per-row left/right column boundaries in Q8
        for (int r = 0; r < num_rows; r++) {
            // Each row's column range comes from the two edges that bound it. The edge switches at
            // the corner row, so the span follows the screen diamond.
            int gy = r + GameLogic.cornerTR[1];
            if (gy < GameLogic.cornerBR[1]) {
                GameLogic.rightEdges[r] = (GameLogic.cornerTR[0] << 8) + (gy - GameLogic.cornerTR[1]) * slope_right;
            } else {
                GameLogic.rightEdges[r] = (GameLogic.cornerBR[0] << 8) + (gy - GameLogic.cornerBR[1]) * slope_left;
            }
            if (gy < GameLogic.cornerTL[1]) {
                GameLogic.leftEdges[r] = (GameLogic.cornerTR[0] << 8) + (gy - GameLogic.cornerTR[1]) * slope_upper;
            } else {
                GameLogic.leftEdges[r] = (GameLogic.cornerTL[0] << 8) + (gy - GameLogic.cornerTL[1]) * slope_lower;
            }
        }

        // Layer 2: single-cell sprites collected by renderScene
        if (tileLayer == 2) {
            int base_x = pad - GameLogic.scrollX;
            int base_y = 10 - GameLogic.scrollY;
            for (int v = 0; v < GameLogic.visibleCount; v++) {
                int i = GameLogic.visibleSprites[v] & 0xFF;
                int[] sb = GameLogic.spriteBounds[i];
                if (!GameLogic.rectsOverlap(sb[0] + base_x, sb[1] + base_y, sb[2] + base_x, sb[3] + base_y, 0, GameLogic.clipY, (int)0 + GameLogic.clipWidth, GameLogic.clipY + GameLogic.clipHeight)) {
                    continue;
                }
                Sprite sp = GameLogic.sprites[i];
                short[] sd = GameLogic.spriteData[i];
                sp.x = base_x + (int)sd[1] << 8;
                sp.y = base_y + (int)sd[2] << 8;
                sp.sheet.animOffset = sd[4];
                sp.draw(GameLogic.levelGraphics);
            }
            return;
        }

        // Tile data of the layer
        byte[] tile_data;
        if (tileLayer == 0) {
            tile_data = GameLogic.cursorIndex;
        } else {
            tile_data = GameLogic.endLevelData;
        }
        int row_stride = GameLogic.mapHeight * 28 / 2;
        // Cell (0,0) sits mapHeight * 14 pixels right of the left edge, so the map's leftmost
        // column appears at x >= 0 before scrolling.
        int col_stride = row_stride + (0 - GameLogic.scrollX - 14); // screen x of cell (0, 0)
        int offset  = 35 + (10 - GameLogic.scrollY + 14);           // screen y of cell (0, 0)
        int base_ix = 2;                              // map data starts after width and height
        Image[][][] map_ptr   = null;
        if (tileLayer == 0) {
            map_ptr = GameLogic.sheets[0].frameImages;
        } else if (tileLayer == 1) {
            map_ptr = GameLogic.sheets[1].frameImages;
        }

        // Depth sort — bubble-sort drawOrder[] by (x+y)
        if (tileLayer == 3 && GameLogic.drawOrder.size() != 0) {
            // The inner loop starts at i, which is not a full bubble sort. Order is settled over
            // successive frames because drawOrder keeps its order.
            for (int i = 0; i < GameLogic.drawCount; i++) {
                for (int j = i; j < GameLogic.drawCount - 1; j++) {
                    Unit first = (Unit)GameLogic.drawOrder.elementAt(j);
                    Unit second = (Unit)GameLogic.drawOrder.elementAt(j + 1);
                    if (first.position[0] + first.position[1] > second.position[0] + second.position[1]) {
                        GameLogic.drawOrder.setElementAt(second, j);
                        GameLogic.drawOrder.setElementAt(first, j + 1);
                    }
                }
            }
        }

        // Main cell loop
        for (int r = 0; r < num_rows; r++) {
            int iso_row = GameLogic.cornerTR[1] + r;
            if (iso_row < 0 || iso_row >= GameLogic.mapHeight) {
                continue;
            }
            int col_start = (GameLogic.leftEdges[r] >> 8) - 1;
            int col_end   = (GameLogic.rightEdges[r] >> 8) + 1;
            int bi = base_ix + iso_row * GameLogic.mapWidth;
            int li = iso_row * GameLogic.focusIndex;
            for (int cx = col_start; cx <= col_end; cx++) {
                if (cx < 0 || cx >= GameLogic.mapWidth) {
                    continue;
                }
                // Layer 3: collect units and draw multi-cell sprites of this cell
                if (tileLayer == 3) {
                    short solid_flags = GameLogic.cellFlags[cx + li];
                    int unitSlot;
                    // Units are gathered from cell flags only during the collecting pass, once
                    // after step 1.
                    if (GameLogic.collecting && (unitSlot = (solid_flags & 0x3E00) >> 9) > 0) {
                        Unit entry_unit = GameCanvas.units[unitSlot];
                        GameLogic.drawOrder.addElement(entry_unit);
                    }
                    if ((solid_flags & 3) != 2) {
                        continue;
                    }
                    // The group index is shifted back by 2, giving the first of its 4 slot bytes.
                    int entry_off = (((solid_flags & 0x01FC) >> 2) << 2);
                    short ei;
                    for (int e = 0; e < 4 && (ei = GameLogic.cellSlots[e + entry_off]) != -1; e++) {
                        Sprite sp = GameLogic.sprites[ei & 0xFF];
                        if (GameLogic.spriteData[ei & 0xFF][0] >= 30) {
                            continue;
                        }
                        if ((sp.sheet.frameCodes[sp.frame] & 0xFF) > 1) {
                            GameCanvas.graphics.setClip(0, 10, 128, 147);
                            sp.x = (int)GameLogic.spriteData[ei & 0xFF][1] - GameLogic.scrollX << 8;
                            sp.y = (int)GameLogic.spriteData[ei & 0xFF][2] - GameLogic.scrollY + 10 << 8;
                            sp.sheet.animOffset = GameLogic.spriteData[ei & 0xFF][4];
                            sp.draw(GameLogic.levelGraphics);
                            int[] sb = sp.getBounds();
                            sb[0] = sb[0] >> 8;
                            sb[1] = sb[1] >> 8;
                            sb[2] = sb[2] >> 8;
                            sb[3] = sb[3] >> 8;
                            // Sprites drawn earlier in layer 2 that stand in front of this cell
                            // are redrawn inside its bounds, so multi-cell sprites do not cover
                            // them.
                            drawClippedSprites(GameLogic.levelGraphics, sb, cx, iso_row);
                            sp.endDraw();
                        }
                        // Selection cursor on the active sprite
                        Graphics g = GameLogic.levelGraphics;
                        int entry_idx = ei & 0xFF;
                        // The cursor is drawn at most once per frame. cursorDrawn has to be
                        // cleared elsewhere each frame.
                        if (GameCanvas.subState != 0 || GameLogic.cursorDrawn || entry_idx != GameLogic.activeSprite) {
                            continue;
                        }
                        Sprite sp2 = GameLogic.sprites[entry_idx];
                        short[] sd = GameLogic.spriteData[entry_idx];
                        GameLogic.cursorDrawn = true;
                        g.setClip(0, 10, 128, 147);
                        sp2.x = sd[1] - GameLogic.scrollX << 8;
                        sp2.y = sd[2] - GameLogic.scrollY + 10 << 8;
                        GameLogic.drawCursor(g, false);
                    }
                    continue;
                }
                // Tile image (layer 0 = ground, layer 1 = upper)
                int val;
                if (tileLayer > 2 || (val = tile_data[bi + cx] & 0x0F) <= 0) {
                    continue;
                }
                int screen_x;
                int screen_y;
                // Isometric projection with 28x14 tiles: x moves by ±14 per column or row, and y
                // moves by 7 per step of row + column.
                screen_x = col_stride + ((cx - iso_row) * 28 >> 1);
                screen_y = offset + ((iso_row + cx) * 14 >> 1);
                // The ground tile of the cell decides the horizontal shift
                int baseVal;
                if (tileLayer == 0) {
                    baseVal = val;
                } else {
                    baseVal = GameLogic.cursorIndex[bi + cx] & 0x0F;
                }
                // The ground tile's flip flag also shifts the upper tile drawn on the same cell.
                if (baseVal > 0 && GameLogic.unitFlipFlag[baseVal - 1] == 1) {
                    screen_x += 14;
                }
                val -= 1;
                if (tileLayer == 0) {
                    byte n = GameLogic.unitSheetA[val];
                    Image img = map_ptr[GameLogic.unitFrameA[val] & 0xFF][n & 0xFF][0];
                    GameLogic.drawImage(GameLogic.levelGraphics, img, screen_x, screen_y - img.getHeight());
                } else if (tileLayer == 1) {
                    byte n;
                    if ((n = GameLogic.unitSheetB[val]) != -1) {
                        Image img = map_ptr[GameLogic.unitFrameB[val] & 0xFF][n & 0xFF][0];
                        GameLogic.drawImage(GameLogic.levelGraphics, img, screen_x, screen_y - img.getHeight() - GameLogic.unitOffset[val]);
                    }
                }
            }
        }

        // After the first collecting pass, add the player and fix the unit count
        if (tileLayer == 3 && GameLogic.collecting) {
            // The player is added only once, after the units from cell flags. drawCount then stays
            // fixed until collecting is set again.
            GameLogic.drawOrder.addElement(GameCanvas.units[0]);
            GameLogic.collecting = false;
            GameLogic.drawCount = GameLogic.drawOrder.size();
        }

        // Draw units in depth order
        if (tileLayer == 3 && !GameLogic.collecting) {
            for (int i = 0; i < GameLogic.drawCount; i++) {
                Unit unit = (Unit)GameLogic.drawOrder.elementAt(i);
                if (unit == GameCanvas.units[0]) {
                    // Overlays (true) and then the sprite (false) are drawn for each unit, the
                    // same order Unit.draw uses.
                    updatePlayer(true);
                    updatePlayer(false);
                } else {
                    unit.draw(GameLogic.levelGraphics, true);
                    unit.draw(GameLogic.levelGraphics, false);
                }
            }
        }
        // currentTimeMillis is epoch time, so this test holds on any real clock.
        if (System.currentTimeMillis() > 2000L) {
            if (GameLogic.savedStatus[0] == 56 || GameLogic.savedStatus[0] == 55) {
                Sprite sp = GameCanvas.widgets[17];
                sp.x = -1500 + GameCanvas.actors[0].x;
                sp.y = -12000 + GameCanvas.actors[0].y;
                sp.draw(GameCanvas.graphics);
                sp.endDraw();
            }
        }
    }

    /**
     * Redraws the visible single-cell sprites that lie in front of cell
     * (col, row) and overlap the given clip rectangle.
     */
    static void drawClippedSprites(Graphics g, int[] clip, int col, int row) {
        Unit unit = null;
        Unit nearUnit = null;
        int pad = 0;
        int cx = pad - GameLogic.scrollX;
        int cy = 10 - GameLogic.scrollY;
        for (int v = 0; v < GameLogic.visibleCount; v++) {
            int i = GameLogic.visibleSprites[v] & 0xFF;
            if (GameLogic.spriteCodeA[i] == 6) {
                continue;
            }
            int[] sb = GameLogic.spriteBounds[i];
            short[] sd = GameLogic.spriteData[i];
            // The anchor cell is stored in fields 5 and 6. Adding width - 1 moves it to the far
            // corner, so the test below picks cells behind that corner.
            int ocx = sd[5] & 0xFF;
            int ocy = sd[6] & 0xFF;
            byte tc = GameLogic.spriteCodeA[i];
            byte uc = GameLogic.spriteCodeB[i];
            // Flipped sprites narrower than 5 cells swap width and height, and the anchor moves
            // along y instead of x.
            if (GameLogic.spriteCodeA[i] < 5 && sd[8] == 1) {
                if (uc >= tc) {
                    ocy += uc - 1;
                }
                byte t = tc;
                tc = uc;
                uc = t;
            } else {
                if (uc >= tc) {
                    ocx += uc - 1;
                }
            }
            if (!((GameLogic.spriteCodeA[i] == 7 || col <= ocx && row <= ocy && (col < ocx - uc + 1 || row < ocy - tc + 1))
                    && GameLogic.rectsOverlap(sb[0] + cx, sb[1] + cy, sb[2] + cx, sb[3] + cy, clip[0], clip[1], clip[2], clip[3]))) {
                continue;
            }
            // The clip is the union of the cell sprite's bounds and the play area, so the redraw
            // only repaints the covered pixels.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            g.clipRect(0, 10, 128, 147);
            Sprite sp = GameLogic.sprites[i];
            sp.x = (int)sd[1] + cx << 8;
            sp.y = (int)sd[2] + cy << 8;
            sp.sheet.animOffset = sd[4];
            sp.draw(g);
        }
    }

    /**
     * Draws the player's sprite (draw == false) or its overlays, the
     * selection cursor and the status sprite above the player (draw == true).
     */
    private static void updatePlayer(boolean draw) {
        Unit unit = GameCanvas.units[0];
        Sprite actor = GameCanvas.actors[0];
        if (!draw) {
            int[] pos = new int[] { 0, 0 };
            // While frameTimer is set, the actor is only closed and not drawn or positioned.
            // screenPos is then left unchanged.
            if (GameLogic.frameTimer) {
                actor.endDraw();
                return;
            }
            // During subState 5 with no pending state, the actor keeps its position from
            // elsewhere. Otherwise it snaps to the unit's grid position.
            if (GameCanvas.subState != 5 || GameCanvas.paused || GameCanvas.nextState >= 0) {
                GameLogic.toScreen(unit.position[0], unit.position[1], pos);
                actor.x = pos[0] << 8;
                actor.y = pos[1] + 10 << 8;
            }
            actor.sheet.animOffset = 0;
            actor.draw(GameLogic.levelGraphics);
        }
        unit.screenPos = actor.getBounds();
        unit.screenPos[0] = unit.screenPos[0] >> 8;
        unit.screenPos[1] = unit.screenPos[1] >> 8;
        unit.screenPos[2] = unit.screenPos[2] >> 8;
        unit.screenPos[3] = unit.screenPos[3] >> 8;
        if (draw) {
            GameCanvas.graphics.setClip(0, 10, 128, 147);
            if (GameCanvas.subState == 0 && (GameLogic.activeSprite != -1 || GameLogic.pendingSprite != -1 && GameLogic.pendingSprite != GameLogic.slotOf(Unit.focusId))) {
                GameLogic.drawCursor(GameCanvas.graphics, true);
            }
            Sprite boss = GameCanvas.widgets[19];
            if (Unit.targetLevel >= 0) {
                // Setting frame to -1 forces setFrame to restart the animation when the target
                // changes.
                if (boss.frame != Unit.targetLevel) {
                    boss.frame = -1;
                    boss.setFrame(Unit.targetLevel);
                    boss.parent = actor;
                    boss.x = 0;
                    // The status sprite is attached to the player at 49 pixels above (-12544 in
                    // Q8).
                    boss.y = -12544;
                }
                boss.draw(GameCanvas.graphics);
                // Frame 50 is left undrawn when finished, so its last image stays on screen.
                if (boss.frame != 50 || !boss.finished()) {
                    boss.endDraw();
                }
            } else {
                boss.frame = -1;
            }
        }
        if (!draw) {
            GameLogic.drawUnits(GameLogic.levelGraphics, unit);
        }

        if (!draw && GameCanvas.subState != 1) {
            actor.endDraw();
        }
    }
}
