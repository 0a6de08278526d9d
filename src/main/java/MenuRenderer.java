/*
 * Draws and drives the game's menus, yes/no dialogs, screen wipes, character-select screen and
 * soft-key labels, and saves settings and game state to MIDP record stores. Nearly all state is in
 * static fields of GameCanvas, Player and GameView. Input code acts when a GameCanvas.keyStates
 * entry is negative, and menus keep the cursor in GameCanvas.menuIds[0] and the row count in
 * GameCanvas.menuIds[1]. initMenu must run before drawMenu, which computes and caches the layout
 * on its first full draw and afterwards repaints only changed rows, based on
 * GameCanvas.menuSelection. loadSettings and persistGameState both open a store, use only its
 * first record, and either write it or read it back, closing everything in finally.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class MenuRenderer {

    /**
     * Replaces dest[index] with a new SpriteSheet built from resource dataId. clearCache only has
     * an effect when buildImages is also true, and clearPixelData runs after buildFrameImages. A
     * maxPalettes of zero or below leaves paletteCount as load set it.
     */
    static void createEntry(int dataId, SpriteSheet[] dest, int index, boolean buildImages, boolean clearCache, int maxPalettes, boolean loadSolidColours) 
    {
        byte data[] = GloftMMN2.readPackEntry(dataId);
        dest[index] = new SpriteSheet();
        dest[index].load(data, 0, maxPalettes, loadSolidColours);
        if(buildImages) {
            dest[index].buildFrameImages(0, 0, -1, -1, 0, 1);
        }
        if(buildImages && clearCache) {
            dest[index].clearPixelData();
        }
        if(maxPalettes > 0) {
            dest[index].paletteCount = maxPalettes;
        }
    }
    /**
     * Paints a black wipe whose width is progress out of 500, and returns true once progress
     * reaches 500.
     */
    static boolean drawWipe(int progress, int stage)
    {
        GameCanvas.graphics.setClip(0, 0, 128, 160);
        GameCanvas.graphics.setColor(0);
        // The clamp keeps the wipe within the 128-pixel width and makes the result true for any
        // larger progress.
        if(progress > 500) {
            progress = 500;
        }
        // Uses 8.8 fixed point so the integer division keeps precision: progress 250 gives
        // (250<<8)/500 = 128, then 128*128 >> 8 = 64 pixels.
        int effectiveWidth = 128 * ((progress << 8) / 500) >> 8;
        if(stage == 0) {
            GameCanvas.graphics.fillRect(0, 0, effectiveWidth, 160);
        }
        else
        if(stage == 1) {
            // Stage 1 fills the strip from x = effectiveWidth to the right edge, e.g. a width of 40
            // gives an 88-wide rect starting at x 40.
            effectiveWidth = 128 - effectiveWidth;
            GameCanvas.graphics.fillRect(128 - effectiveWidth, 0, effectiveWidth, 160);
        }
        return progress >= 500;
    }
    /**
     * Below frame 1000 the whole screen is black. Above 1000 a left-anchored black band shrinks to
     * nothing by frame 2000, and the method returns true from 2000 on.
     */
    static boolean drawFadeTransition(int frame) {
        GameCanvas.graphics.setClip(0, 0, 128, 160);
        GameCanvas.graphics.setColor(0);
        if(frame < 1000) {
            GameCanvas.graphics.fillRect(0, 0, 128, 160);
        }
        else
        if(frame > 1000) {
            int phaseLength = 1000;
            // Frame 1500 gives ((500<<8)/1000) = 128, then 128*128 >> 8 = 64, so the band is 128 -
            // 64 = 64 pixels wide. At 2000 it is 0, and MIDP fillRect draws nothing for widths of
            // zero or less.
            int effectiveWidth = 128 - (128 * (((frame - phaseLength) << 8) / phaseLength) >> 8);
            GameCanvas.graphics.fillRect(0, 0, effectiveWidth, 160);
        }
        return frame >= 2000;
    }
    /**
     * Sets up a menu of rowCount rows, plus one extra row when escBtn is set, with the cursor on
     * the first row. Every row starts as string id 133 with no params or data, and the caller
     * overwrites the real entries. The menu* arrays must hold at least the final rowCount entries.
     */
    static void initMenu(int rowCount, boolean escBtn) {
        if(escBtn) {
            rowCount++;
        }
        GameCanvas.menuIds[1] = rowCount;
        GameCanvas.menuIds[0] = 0;
        for(int i = 0; i < rowCount; i++) {
            GameCanvas.slotIds[i] = 133;
            GameCanvas.slotValues[i] = -1;
            GameCanvas.slotNames[i] = null;
        }

        if(escBtn) {
            // The escape row is always the last one, so handleMenuInput's last-row checks find it.
            GameCanvas.slotIds[rowCount - 1] = 193;
        }
        GameCanvas.menuIds[4] = -1;
        GameCanvas.menuIds[5] = -1;
        // -1 forces drawMenu to take its full layout-and-paint path on the next call.
        GameCanvas.menuSelection = -1;
    }

    /**
     * showMarkers asks drawMenuItem to add ">" markers, and withHeader adds a title header using
     * string id menuIds[2]. A full draw measures, places and paints the panel and every row. Later
     * calls repaint only the previously highlighted row and the new cursor row, or return early
     * when the cursor has not moved.
     */
    static void drawMenu(boolean showMarkers, boolean withHeader) {
        if(GameCanvas.queueSize == 0) {
            // firstMenuRow is read by drawMenuItem to decide GameCanvas.pendingWarning on page 1.
            GameCanvas.firstMenuRow = GameCanvas.menuIds[0];
        }
        if(GameCanvas.queueSize == 1) {
            GameCanvas.secondMenuRow = GameCanvas.menuIds[0];
        }

        /* Cursor unchanged: only blink the hinted entry */
        if(GameCanvas.menuSelection == GameCanvas.menuIds[0]) {
            // In state 8 with an active unit, when scriptBytes[0] is 45 and the unit's
            // state[13] equals Player.slotE, a hint row blinks. Row 2 is chosen if it
            // holds item 41, which takes precedence over row 3 holding item 31.
            if(GameView.selectedActor != -1 && GameCanvas.screenState == 8) {
                int idx = -1;
                if(GameView.scriptBytes != null) {
                    if(GameView.scriptBytes[0] == 45) {
                        if(GameCanvas.units[GameView.selectedActor].state[13] == Player.slotE) {
                            if((GameCanvas.queueSize == 0) || (GameCanvas.queueSize == 1)) {
                                if(GameCanvas.slotIds[3] == 31) idx = 3;
                                if(GameCanvas.slotIds[2] == 41) idx = 2;
                            }
                        }
                    }
                }
                if(idx != -1 && GameCanvas.menuIds[0] != idx) {
                    // Alternates every five frames between drawing the row and blanking it with
                    // the row background, but never on the cursor row.
                    if(GameCanvas.frameCount % 10L < 5L) {
                        drawMenuItem(idx, showMarkers);
                    } else {
                        GameCanvas.graphics.setColor(0x408FCD);
                        GameCanvas.graphics.fillRect(GameCanvas.menuX + 1, GameCanvas.menuY + GameCanvas.menuHeaderHeight + idx * 12 + 1, GameCanvas.menuWidth, 11);
                    }
                }
            }
            return;
        }

        int yShift = 0;
        GameCanvas.graphics.setClip(0, 10, 128, 160);

        if(GameCanvas.screenState == 8) {
            // yShift shifts the menu vertically: state 8 raises it 26 pixels. Other states except
            // 13 shift by row count: 4 rows give -5, 6 rows give -19, and 2 rows give +9.
            yShift = -26;
        } else if(GameCanvas.screenState != 13 && GameCanvas.screenState != 8) {
            yShift = -7 * (GameCanvas.menuIds[1] - 4) - 5;
        }

        if(GameCanvas.menuSelection == -1) {
            GameCanvas.menuWidth = 0;
            // These states and substates get a 64-pixel minimum text width before measuring.
            if(GameCanvas.screenState == 6 || GameCanvas.screenState == 16 || GameCanvas.subState == 32 || GameCanvas.subState == 74 || GameCanvas.subState == 35 || GameCanvas.subState == 91) {
                GameCanvas.menuWidth = 64;
            }
            GameCanvas.showHud = GameCanvas.difficulty != 1;
            // Negative item ids are skipped when measuring. measureText reports through the static
            // SpriteSheet.measuredWidth, so it must be read right after each call.
            for(int i = 0; i < GameCanvas.menuIds[1]; i++) {
                if(GameCanvas.slotIds[i] >= 0) {
                    GameCanvas.textRenderer.measureText(GloftMMN2.getString(GameCanvas.slotIds[i]));
                    if(SpriteSheet.measuredWidth > GameCanvas.menuWidth) {
                        // States 6 and 16 reserve 12 extra pixels beside the text when the icon is
                        // visible.
                        if((GameCanvas.screenState == 6 || GameCanvas.screenState == 16)  && GameCanvas.showHud) {
                            GameCanvas.menuWidth = SpriteSheet.measuredWidth + 12;
                        } else {
                            GameCanvas.menuWidth = SpriteSheet.measuredWidth;
                        }
                    }
                }
            }

            GameCanvas.menuHeaderHeight = 0;
            if(withHeader) {
                GameCanvas.textRenderer.measureText(GloftMMN2.getString(GameCanvas.menuIds[2]));
                if(SpriteSheet.measuredWidth > GameCanvas.menuWidth) {
                    GameCanvas.menuWidth = SpriteSheet.measuredWidth;
                }
                if(GameCanvas.iconImage != null && GameCanvas.iconImage.getWidth() > GameCanvas.menuWidth) {
                    GameCanvas.menuWidth = GameCanvas.iconImage.getWidth();
                }
                // The header is 12 pixels tall, and state 13 adds 20 more.
                GameCanvas.menuHeaderHeight = 12;
                if(GameCanvas.screenState == 13) {
                    GameCanvas.menuHeaderHeight += 20;
                }
            }
            // One border pixel, the header, and 12 pixels per row: four rows with a header give 1
            // + 12 + 48 = 61.
            GameCanvas.menuHeight = 1 + GameCanvas.menuHeaderHeight + 12 * GameCanvas.menuIds[1];
            // Adds 28 pixels of padding, capped at 126 so the panel fits the 128-pixel screen.
            // Widest text 50 gives width 78 and menuX 25.
            GameCanvas.menuWidth += 28;
            if(GameCanvas.menuWidth > 126) {
                GameCanvas.menuWidth = 126;
            }
            GameCanvas.menuX = (128 - GameCanvas.menuWidth) / 2;
            GameCanvas.menuY = (160 - GameCanvas.menuHeight) / 2;

            GameCanvas.menuY += 22 + yShift;
            Player.drawFrame(GameCanvas.graphics, GameCanvas.menuX, GameCanvas.menuY, GameCanvas.menuWidth, GameCanvas.menuHeight, 0x408FCD, 0xffffff, 0);
            // After the panel is drawn, menuWidth becomes the inner fill width used by every row
            // highlight. A capped panel leaves 124, which drawMenuItem tests for.
            GameCanvas.menuWidth -= 2;

            if(withHeader) {
                GameCanvas.graphics.setColor(0x18327B);
                GameCanvas.graphics.fillRect(GameCanvas.menuX + 1, GameCanvas.menuY + 1, GameCanvas.menuWidth, GameCanvas.menuHeaderHeight);
                GameCanvas.textRenderer.drawText(GameCanvas.graphics, GloftMMN2.getString(GameCanvas.menuIds[2]), GameCanvas.menuX + GameCanvas.menuWidth / 2, GameCanvas.menuY + 1 + 3, 17, 0);
            }

            // The cursor row is skipped here because it is drawn highlighted at the end.
            for(int i = 0; i < GameCanvas.menuIds[1]; i++) {
                if(i != GameCanvas.menuIds[0]) {
                    drawMenuItem(i, showMarkers);
                }
            }
        } else { /* Refresh previously highlighted entry first */
            // On later draws only the old cursor row is restored to the normal background before
            // the new one is highlighted.
            GameCanvas.graphics.setColor(0x408FCD);
            GameCanvas.graphics.fillRect(GameCanvas.menuX + 1, GameCanvas.menuY + GameCanvas.menuHeaderHeight + GameCanvas.menuSelection * 12 + 1, GameCanvas.menuWidth, 11);
            drawMenuItem(GameCanvas.menuSelection, showMarkers);
        }

        /* Finally highlight cursor position */
        GameCanvas.graphics.setColor(0x50B4E0);
        // Each row occupies 12 pixels starting one pixel below the header, and its fill is 11
        // high, leaving a one-pixel gap.
        GameCanvas.graphics.fillRect(GameCanvas.menuX + 1, GameCanvas.menuY + GameCanvas.menuHeaderHeight + GameCanvas.menuIds[0] * 12 + 1, GameCanvas.menuWidth, 11);
        if(GameCanvas.screenState == 13 && GameCanvas.uiSheets[4] != null) {
            GameCanvas.uiSheets[4].drawComposite(GameCanvas.graphics, 30, 0, GameCanvas.menuX + 3, GameCanvas.menuY + GameCanvas.menuHeaderHeight + GameCanvas.menuIds[0] * 12 + 4, 0, 0, 0);
        }
        drawMenuItem(GameCanvas.menuIds[0], showMarkers);
        // Storing the drawn cursor makes later calls take the early return until the cursor
        // changes.
        GameCanvas.menuSelection = GameCanvas.menuIds[0];
    }

    /**
     * Draws the row's label, or GameCanvas.iconImage for item 212, at the cached layout. It
     * updates the icon flags and GameCanvas.pendingWarning, and may append a ">" at the right.
     * Since drawMenu draws the cursor row last, pendingWarning ends up describing the cursor row.
     */
    private static void drawMenuItem(int row, boolean showMarkers) {
        int x = GameCanvas.menuX;
        int y = GameCanvas.menuY + GameCanvas.menuHeaderHeight + row * 12 + 1;

        // A capped menu, with inner width 124, shifts content 11 pixels left except in state 13.
        if(GameCanvas.menuWidth == 124) {
            if(GameCanvas.screenState != 13) {
                x -= 11;
            }
        }
        // Only stores the icon position and visibility flags; nothing here draws the icon. With
        // menuWidth 124 the x is (128 + 123) / 2 - 1 - 15 = 109.
        if(GameCanvas.slotIds[row] == 212) {
            GameCanvas.graphics.drawImage(GameCanvas.iconImage, x + 1 + 13, y + 2, 0);
            if((GameCanvas.arrowImage != null) && GameCanvas.difficulty != 1) {
                GameCanvas.hudX = (128 + GameCanvas.menuWidth - 1) / 2 - 1  - 15;
                GameCanvas.hudY = y + 2;
                GameCanvas.showHud = true;
                GameCanvas.hudBlink = true;
            }
        } else {
            GameCanvas.hudBlink = false;
            // Text indent is 11 pixels in state 13 and 14 pixels elsewhere.
            if(GameCanvas.screenState == 13) {
                x += 11;
            } else {
                x += 14;
            }
            GameCanvas.textRenderer.drawText(GameCanvas.graphics, GloftMMN2.getString(GameCanvas.slotIds[row]), x, y + 1, 20, 0);
        }

        // On page 1, when page 0's cursor was row 1, rows 0, 1 and 2 are flagged when
        // units[0].stats[24] is below 20, 100 and 50. A value of 60 flags only row 1.
        if(GameCanvas.firstMenuRow == 1 && GameCanvas.queueSize == 1 && ((row == 0 && GameCanvas.units[0].stats[24] < 20) || (row == 1 && GameCanvas.units[0].stats[24] < 100) || (row == 2 && GameCanvas.units[0].stats[24] < 50))) {
            GameCanvas.pendingWarning = true;
        } else {
            GameCanvas.pendingWarning = false;
        }
        if(showMarkers && row < GameCanvas.menuIds[1]) {
            boolean drawMarker = true;
            if(GameCanvas.queueSize == 1) {
                // On page 1 a row loses its ">" when commandQueue[0] + row*16 is in this
                // table. For example, selection 1 on row 1 gives 17, which is listed.
                int noMarkerCodes[] = {
                    32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 
                    19, 35, 51
                };
                int code = (GameCanvas.commandQueue[0] + (row << 4));
                for(int j = 0; j < noMarkerCodes.length; j++) {
                    if(noMarkerCodes[j] == code) {
                        drawMarker = false;
                        break;
                    }
                }
            }
            if(drawMarker) {
                GameCanvas.textRenderer.drawText(GameCanvas.graphics, ">", GameCanvas.menuX + 1 + GameCanvas.menuWidth - 8, y + 1, 20, 0);
            }
        }

        // difficulty 1 always hides the icon, overriding the flag set above.
        if(GameCanvas.difficulty == 1) {
            GameCanvas.showHud = false;
        }
    }

    /**
     * Moves the cursor up or down with wrap-around. menuIds[1] must be positive or the modulo
     * throws.
     */
    static void moveCursor() {
        if(GameCanvas.keyStates[1] < 0) {
            GameCanvas.menuIds[0]--;
        }
        if(GameCanvas.keyStates[2] < 0) {
            GameCanvas.menuIds[0]++;
        }
        // Adding the count before the modulo turns -1 into count-1: with 5 rows, -1 becomes 4 and
        // 5 becomes 0.
        GameCanvas.menuIds[0] = (GameCanvas.menuIds[0] + GameCanvas.menuIds[1]) % GameCanvas.menuIds[1];
    }

    /**
     * Select is handled first, so it acts on the selectedSlot from earlier frames. With flag set,
     * select on the last row in subState 3 requests exit, and any other row stores the substate
     * and queues action 34. Without flag, select records the selection for the current page and
     * refreshes the menu.
     */
    static void handleMenuInput(boolean flag) {
        if(GameCanvas.fireKey || GameCanvas.keyStates[14] < 0) {
            // Without flag, select on that last row in subState 3 does nothing.
            if(GameCanvas.menuIds[0] == GameCanvas.menuIds[1] - 1 && GameCanvas.subState == 3) {
                if(flag) {
                    GameCanvas.nextState = 0;
                    GameCanvas.needsRefresh = true;
                }
            } else
            if(flag) {
                    GameCanvas.stepCounter = GameCanvas.subState;
                    GameCanvas.nextState = 34;
            } else {
                // Page 2, with both earlier selections 0, stores the shuffledIdx entry for the
                // index instead of the raw index.
                if(GameCanvas.queueSize == 2 && GameCanvas.commandQueue[0] == 0 && GameCanvas.commandQueue[1] == 0) {
                    GameCanvas.commandQueue[GameCanvas.queueSize] = (byte)GameView.shuffledIdx[GameCanvas.selectedSlot];
                } else {
                    GameCanvas.commandQueue[GameCanvas.queueSize] = GameCanvas.selectedSlot;
                }
                GameView.moveUnit(GameCanvas.graphics, false);
            }
        }
        // Back with flag exits in subState 3, queues action 15 on page 0, and otherwise goes back
        // one page. Without flag it always decrements the page.
        if(GameCanvas.keyStates[13] < 0) {
            if(flag) {
                if(GameCanvas.subState == 3) {
                    GameCanvas.nextState = 0;
                    GameCanvas.needsRefresh = true;
                } else if(GameCanvas.queueSize <= 0) {
                    GameCanvas.nextState = 15;
                } else {
                    GameCanvas.queueSize--;
                    GameView.openMenu(GameCanvas.graphics, 4);
                }
            } else {
                GameCanvas.queueSize--;
                GameView.openMenu(GameCanvas.graphics, 4);
            }
        }
        if(GameCanvas.keyStates[1] < 0) {
            if(GameCanvas.menuIds[0] > 0) {
                GameCanvas.menuIds[0]--;
            } else {
                GameCanvas.menuIds[0] = GameCanvas.menuIds[1] - 1;
            }
            // After wrapping the cursor is never negative, so selectedSlot is just the new cursor
            // as a byte.
            GameCanvas.selectedSlot = (byte)(GameCanvas.menuIds[0] >= 0 ? GameCanvas.menuIds[0] : 0);
        }
        if(GameCanvas.keyStates[2] < 0) {
            if(GameCanvas.menuIds[0] < GameCanvas.menuIds[1] - 1) {
                GameCanvas.menuIds[0]++;
            } else {
                GameCanvas.menuIds[0] = 0;
            }
            // The ternary takes the smaller of cursor and last row, which after wrapping is the
            // cursor itself.
            GameCanvas.selectedSlot = (byte)(GameCanvas.menuIds[0] < GameCanvas.menuIds[1] - 1 ? GameCanvas.menuIds[0] : GameCanvas.menuIds[1] - 1);
        }
    }

    /**
     * Big-endian: 0x1234 is stored as 0x12 then 0x34.
     */
    private static void writeShort(short value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >>> 8);
        buf[offset + 1] = (byte)value;
    }

    /**
     * Big-endian, most significant byte first: 300 is stored as 00 00 01 2C.
     */
    private static void writeInt(int value, byte[] buf, int offset) {
        buf[offset] = (byte)(value >> 24);
        buf[offset + 1] = (byte)(value >>> 16);
        buf[offset + 2] = (byte)(value >>> 8);
        buf[offset + 3] = (byte)value;
    }

    /**
     * Byte i takes bits 56 - 8i, so byte 0 is the most significant, matching writeInt's order.
     */
    private static void writeLong(long value, byte[] buf, int offset) {
        for(int i = 0; i < 8; i++) {
            buf[offset + i] = (byte)(value >>> (56 - (i << 3)));
        }
    }

    /**
     * Writes when write is set and forceRead is not; otherwise reads. The store whose name ends in
     * 1 is created if missing. Any exception, an empty store, or an empty record returns false.
     */
    static boolean loadSettings(boolean write, boolean forceRead) {
        RecordStore recordStore = null;
        RecordEnumeration renum = null;
        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("Miami Nights 2").append(1).toString(), true);
            renum = recordStore.enumerateRecords(null, null, false);
            // Equivalent to write && !forceRead.
            if(!(forceRead || !write)) {
                // Slot 0 of settingsRecord carries difficulty, and the read path restores it from
                // there.
                GameCanvas.settingsRecord[0] = GameCanvas.difficulty;
                if(renum.hasNextElement()) {
                    // Only the first enumerated record is used: it is overwritten if present,
                    // otherwise added, so the store keeps one record.
                    recordStore.setRecord(renum.nextRecordId(), GameCanvas.settingsRecord, 0, GameCanvas.settingsRecord.length);
                } else {
                    recordStore.addRecord(GameCanvas.settingsRecord, 0, GameCanvas.settingsRecord.length);
                }
                return true;
            }
            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, which is
                // reported as false.
                byte[] record = recordStore.getRecord(renum.nextRecordId());
                if(record.length < 1) {
                    return false;
                }
                // A record longer than settingsRecord makes arraycopy throw, and the outer handler
                // returns false.
                System.arraycopy(record, 0, GameCanvas.settingsRecord, 0, record.length);
                GameCanvas.difficulty = GameCanvas.settingsRecord[0];
                if(forceRead) {
                    return true;
                }
            } catch(InvalidRecordIDException ex) {
                renum.reset();
                return false;
            }
        } catch(Exception ex) {
            return false;
        } finally {
            // finally runs even after the returns inside try, so every path releases the
            // enumeration and closes the store. Close failures are ignored.
            if(renum != null) {
                renum.destroy();
            }
            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(RecordStoreException ex) { }
            }
        }
        return true;
    }

    /**
     * Builds a zeroed save buffer, puts -2 in the byte persistGameState uses for targetId, and
     * sets transitionType 0. Because transitionType is 0, the following call writes this buffer as
     * it is. Any exception is swallowed.
     */
    static void initGameData() {
        try {
            GameCanvas.saveData = new byte[2375];

            GameCanvas.saveData[2368] = -2;
            GameCanvas.transitionType = 0;
            persistGameState(true, false, false);
        } catch(Exception ex) { }
    }

    /* Offsets follow the fixed 2375-byte save record layout */
    static boolean persistGameState(boolean write, boolean checkOnly, boolean skipRestore) {
        // The write path (write set, checkOnly clear) returns false after storing a buffer that
        // only has byte 0 updated when transitionType is 0. Otherwise it serialises the full state
        // and returns true. The read path always restores Player.cooldowns. With checkOnly it only
        // loads transitionType, returning false when that is 0. Otherwise, unless skipRestore is
        // set, it restores character, progress, markerData and phase. Other fields stay in
        // saveData.
        RecordStore recordStore = null;
        RecordEnumeration renum = null;
        try {
            // Allocates the buffer on first use so reads and writes both have a target.
            if(GameCanvas.saveData == null) {
                GameCanvas.saveData = new byte[2375];
            }

            recordStore = RecordStore.openRecordStore(new StringBuffer().append("Miami Nights 2").append(0).toString(), true);
            renum = recordStore.enumerateRecords(null, null, false);
            if(!(checkOnly || !write)) {
                if(GameCanvas.transitionType == 0) {
                    GameCanvas.saveData[0] = GameCanvas.transitionType;

                    if(renum.hasNextElement()) {
                        recordStore.setRecord(renum.nextRecordId(), GameCanvas.saveData, 0, GameCanvas.saveData.length);
                    } else {
                        recordStore.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
                    }
                    return false;
                } else {
                    GameCanvas.saveData[0] = GameCanvas.transitionType;
                    Player unit = GameCanvas.units[0];
                    // Byte 2346 + i holds stats[9] of the unit findActorByType(i) returns, so
                    // i = 1 goes to 2347. When the unit is not found, the old byte stays.
                    for(int i = 1; i < GameCanvas.units.length; i++) {
                        int unitIndex = GameView.findActorByType(i);
                        if(unitIndex >= 0) {
                            GameCanvas.saveData[2346 + i] = (byte)GameCanvas.units[unitIndex].stats[9];
                        }
                    }

                    if(Player.pendingSave) {
                        // Bytes 2366 and 2367 hold the tutorial and hint flags as 0 or 1.
                        GameCanvas.saveData[2366] = 1;
                    } else {
                        GameCanvas.saveData[2366] = 0;
                    }

                    if(Player.changed) {
                        GameCanvas.saveData[2367] = 1;
                    } else {
                        GameCanvas.saveData[2367] = 0;
                    }

                    // targetId is cut to one byte at 2368. 2369 and 2370 hold the
                    // target-is-unit and event flags, and 2371 holds the level.
                    GameCanvas.saveData[2368] = (byte)GameCanvas.targetId;
                    if(GameCanvas.targetIsUnit) {
                        GameCanvas.saveData[2369] = 1;
                    } else {
                        GameCanvas.saveData[2369] = 0;
                    }

                    if(GameView.endingFlag) {
                        GameCanvas.saveData[2370] = 1;
                    } else {
                        GameCanvas.saveData[2370] = 0;
                    }

                    // Stats fill from byte 2, one byte each. The layout leaves 25 bytes before
                    // position x at 27.
                    for(int i = 0; i < Player.recordCount; i++) {
                        GameCanvas.saveData[2 + i] = (byte)unit.stats[i];
                    }
                    // Positions are ints at 27 and 31, and stats[24] is stored as a full int at
                    // 35. place is at 39 and gameTime fills 40 to 47.
                    writeInt(unit.position[0], GameCanvas.saveData, 27);
                    writeInt(unit.position[1], GameCanvas.saveData, 31);
                    writeInt(unit.stats[24], GameCanvas.saveData, 35);
                    GameCanvas.saveData[39] = (byte)GameCanvas.place;
                    writeLong(GameView.gameTime, GameCanvas.saveData, 40);
                    // Bytes 48-49 hold scriptBytes, 50-53 the unlock bytes, and 58-61 the four
                    // character flags as 0 or 1.
                    System.arraycopy(GameView.scriptBytes, 0, GameCanvas.saveData, 48, 2);
                    System.arraycopy(Player.questStates, 0, GameCanvas.saveData, 50, 4);
                    for(int i = 0; i < 4; i++) {
                        GameCanvas.saveData[58 + i] = (Player.unlocked[i] ? (byte)1 : (byte)0);
                    }

                    for(int i = 0; i < 16; i++) {
                        // Sixteen longs at 62 to 189. Record 15 starts at 62 + 120 = 182.
                        writeLong(Player.timers[i], GameCanvas.saveData, 62 + (i << 3));
                    }

                    for(int i = 0; i < 24; i++) {
                        // Twenty-four shorts at 190 to 237, kept to 16 bits. The read path
                        // restores them with readUShort.
                        writeShort((short)Player.cooldowns[i], GameCanvas.saveData, 190 + (i << 1));
                    }

                    // The layout leaves 40 bytes, up to 278, for unit.saveData.
                    System.arraycopy(unit.saveData, 0, GameCanvas.saveData, 238, unit.saveData.length);

                    // Up to 64 longs from 278. When itemValues is shorter, the rest keeps
                    // earlier contents.
                    for(int i = 0; i < 64; i++) {
                        if(i < GameView.itemValues.length) {
                            writeLong(GameView.itemValues[i], GameCanvas.saveData, 278 + (i << 3));
                        }
                    }

                    // 168 item counts at 815 to 982, textFlags at 983, then 200 note bytes at
                    // 987, zero-padded, each holding a char's low byte.
                    for(int i = 0; i < 168; i++) {
                        GameCanvas.saveData[815 + i] = (byte)Player.buffer[i];
                    }

                    writeInt(Player.textFlags, GameCanvas.saveData, 983);
                    for(int i = 0; i < 200; i++) {
                        if(Player.currentText == null || i >= Player.currentText.length()) {
                            GameCanvas.saveData[987 + i] = 0;
                        } else {
                            GameCanvas.saveData[987 + i] = (byte)Player.currentText.charAt(i);
                        }
                    }

                    // The player name uses 10 bytes at 1520, padded with -127.
                    for(int i = 0; i < 10; i++) {
                        if(i < GameCanvas.promptText.length()) {
                            GameCanvas.saveData[1520 + i] = (byte)GameCanvas.promptText.charAt(i);
                        } else {
                            GameCanvas.saveData[1520 + i] = -127;
                        }
                    }
                    int blockCount = 0;
                    for(int i = 1; i < GameCanvas.units.length; i++) {
                        Player other = GameCanvas.units[i];
                        // Unit blocks are 49 bytes from 1530, so block k starts at 1530 + 49k.
                        // Units that are null or have no appearance use no block. A seventeenth
                        // qualifying unit returns false before the store is written.
                        int blockStart = 1530 + blockCount * 49;
                        if(other == null || other.extraData == null) continue;
                        if(blockCount >= 16) return false;
                        GameCanvas.saveData[blockStart] = (byte)i;
                        int j;
                        for(j = 0; j < 24; j++) {
                            GameCanvas.saveData[blockStart + 1 + j] = (byte)other.stats[j];
                            if(j == 1) {
                                // stats[1] is stored minus 145 after byte narrowing: 150 becomes
                                // (byte)150 = -106, then -106 - 145 = -251, which narrows to 5.
                                GameCanvas.saveData[blockStart + 1 + j] -= 145;
                            }
                        }
                        // The block continues with 21 state bytes at +25 and three appearance
                        // bytes at +46.
                        System.arraycopy(other.state, 0, GameCanvas.saveData, blockStart + 25, 21);
                        for(int k = 0; k < 3; k++) {
                            GameCanvas.saveData[blockStart + 46 + k] = other.extraData[k];
                        }
                        blockCount++;
                    }

                    // sideFlag at 2324, markerData shorts from 2328, and phase at
                    // 2342. Seven markerData entries exactly fill the space between.
                    writeInt(GameCanvas.sideFlag, GameCanvas.saveData, 2324);
                    for(int i = 0; i < GameCanvas.markerData.length; i++) {
                        writeShort(GameCanvas.markerData[i], GameCanvas.saveData, 2328 + (i << 1));
                    }

                    writeInt(Player.phase, GameCanvas.saveData, 2342);
                    GameCanvas.saveData[2371] = (byte)Player.actionCounter;
                    if(renum.hasNextElement()) {
                        recordStore.setRecord(renum.nextRecordId(), GameCanvas.saveData, 0, GameCanvas.saveData.length);
                    } else {
                        recordStore.addRecord(GameCanvas.saveData, 0, GameCanvas.saveData.length);
                    }
                }

                return true;
            }
            // nextRecordId throws on an empty store; the catch resets the enumeration and returns
            // false.
            try { byte[] record = recordStore.getRecord(renum.nextRecordId());
             // Records shorter than the full layout are rejected. Longer ones overflow arraycopy
             // and the outer catch returns false.
             if(record.length < 2375) {
               return false;
                }
             System.arraycopy(record, 0, GameCanvas.saveData, 0, record.length);
             if(Player.cooldowns != null) {
                    for(int i = 0; i < 24; i++) {
                        Player.cooldowns[i] = GameCanvas.readUShort(GameCanvas.saveData, 190 + (i << 1));
                    }
                }
             if(checkOnly) {
                    if((GameCanvas.transitionType = GameCanvas.saveData[0]) == 0) {
                        return false;
                    }
                } else if(!skipRestore) {
                    GameCanvas.place = GameCanvas.saveData[39];

                    // These read offsets match the write side's 2324, 2328 and 2342.
                    GameCanvas.sideFlag = GameCanvas.readInt(GameCanvas.saveData, 2324);
                    for(int i = 0; i < GameCanvas.markerData.length; i++) {
                        GameCanvas.markerData[i] = (short)GameCanvas.readUShort(GameCanvas.saveData, 2328 + (i << 1));
                    }
                    Player.phase = GameCanvas.readInt(GameCanvas.saveData, 2342);
                    GameView.loadingSave = true;
                }
            } catch(InvalidRecordIDException ex) {
                renum.reset();
                return false;
            }
        } catch(Exception ex) {
            return false;
        } finally {
            if(renum != null) {
                renum.destroy();
            }
            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(RecordStoreException ex) { }
            }
        }
        return true;
    }

    /**
     * Runs one frame of a two-choice dialog. The panel is repainted only when lastMenu is
     * -1, and the choice rows only when the choice has changed. allowInput is cleared each call
     * and set true on the frame the dialog is confirmed, leaving dialogChoice for the caller to
     * read.
     */
    static void updateChoiceDialog(boolean flag) {
        GameCanvas.allowInput = false;
        if(GameCanvas.needRedraw) {
            GameCanvas.lastMenu = -1;
        }
        if(GameCanvas.showDialog || GameCanvas.justShown) {
            GameCanvas.showDialog = false;
            // The default highlight is choice 1, or 0 in subState 35 and state 11.
            GameCanvas.dialogChoice = 1;
            if(GameCanvas.subState == 35 || GameCanvas.screenState == 11) {
                GameCanvas.dialogChoice = 0;
            }
        }
        if(GameCanvas.lastMenu == -1) {
            String text = "";
            int headerHeight = 17;
            if(Player.hint != null) {
                // Text wraps at 105 pixels, and its wrapped height adds to the header block.
                text = Player.wrapText(Player.hint, 105);
                headerHeight += Player.textHeight;
            }
            // Without text, headerHeight is 17 and height 51. Top is 10 + ((147 - 51) >> 1) = 58,
            // the divider is at 68, and the choices start at 72.
            int height = 4 + headerHeight + 30;
            int top = 10 + (147 - height >> 1);
            int lineY = top + headerHeight - 7;
            Player.drawFrame(GameCanvas.graphics, 4, top, 120, height, 0x408FCD, 0, 0);
            GameCanvas.graphics.setColor(0x3069B9);
            GameCanvas.graphics.drawLine(16, lineY, 112, lineY);
            top += 7;
            GameCanvas.textRenderer.drawText(GameCanvas.graphics, text, 64, top, 17, 0);
            GameCanvas.dialogChoicesY = lineY + 4;
        }

        if(GameCanvas.dialogChoice != GameCanvas.lastMenu) {
            // Both choice rows, using strings 134 and 135, are redrawn so the old highlight is
            // cleared.
            for(int i = 0; i < 2; i++) {
                GameCanvas.graphics.setColor(i == GameCanvas.dialogChoice ? 0x50B4E0 : 0x408FCD);
                GameCanvas.graphics.fillRect(5, GameCanvas.dialogChoicesY + i * 15, 118, 15);
                GameCanvas.textRenderer.drawText(GameCanvas.graphics, GloftMMN2.getString(134 + i), 64, GameCanvas.dialogChoicesY + i * 15 + 1 + 4 - 2, 17, 0);
            }

            GameCanvas.lastMenu = GameCanvas.dialogChoice;
        }
        if(GameCanvas.keyStates[1] < 0 || GameCanvas.keyStates[2] < 0) {
            // Up or down flips between 0 and 1, since there are only two choices.
            GameCanvas.dialogChoice = 1 - GameCanvas.dialogChoice;
        } else if(!(!GameCanvas.fireKey && GameCanvas.keyStates[14] >= 0 || 6 == GameCanvas.screenState) || (GameCanvas.keyStates[13] < 0 && GameCanvas.subState == 32)) {
            Player.hint = null;
            GameCanvas.allowInput = true;
            GameCanvas.showDialog = true;
            GameCanvas.lastMenu = -1;
            GameCanvas.menuSelection = -1;
            GameCanvas.needRedraw = true;
        }
    }

    /**
     * Redraws the whole character-select screen every frame and handles its input.
     * selectTarget(-1, ...) first clears the target info. Select on an unlocked slot picks that
     * character and moves to state 8, substate 20. Back moves there without changing the choice.
     */
    static void drawCharacterSelect(SpriteNode sprite) {
        selectTarget(-1, 0, 0, false);
        GameCanvas.graphics.setClip(0, 0, 128, 160);
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 128, 160);
        GameCanvas.graphics.drawImage(GameCanvas.titleImage, 0, 0, 20);

        for(int i = 0; i < 4; i++) {
            if(Player.questStates[i] == 1) {
                // valueTable holds x,y pairs, so slot i uses entries 2i and 2i + 1.
                // Unlocked slots use frame 59 and locked ones frame 60.
                GameCanvas.uiSheets[1].drawComposite(GameCanvas.graphics, 59, 0, GameCanvas.valueTable[i << 1], GameCanvas.valueTable[(i << 1) + 1], 0, 0, 0);
            } else {
                GameCanvas.uiSheets[1].drawComposite(GameCanvas.graphics, 60, 0, GameCanvas.valueTable[i << 1], GameCanvas.valueTable[(i << 1) + 1], 0, 0, 0);
            }
        }

        // The keyStates[2] entry steps the tab down and keyStates[1] steps it up, both wrapping
        // over 0 to 3.
        if(GameCanvas.keyStates[2] < 0) {
            if(GameCanvas.selectedTab > 0) {
                GameCanvas.selectedTab--;
            } else {
                GameCanvas.selectedTab = 3;
            }
        }
        if(GameCanvas.keyStates[1] < 0) {
            if(GameCanvas.selectedTab < 3) {
                GameCanvas.selectedTab++;
            } else {
                GameCanvas.selectedTab = 0;
            }
        }

        StringBuffer name = new StringBuffer(GloftMMN2.getString(102 + GameCanvas.selectedTab));

        if(Player.questStates[GameCanvas.selectedTab] == 0) {
            // Text y is the image height plus a quarter of the space below it: a 100-pixel image
            // puts the name at 100 + 15 - 5 = 110.
            GameCanvas.textRenderer.drawText(GameCanvas.graphics, new StringBuffer().append("(").append(GloftMMN2.getString(206)).append(")").toString(), 64, (GameCanvas.titleImage.getHeight() + ((160 - GameCanvas.titleImage.getHeight()) / 4) + (SpriteSheet.measuredHeight + GameCanvas.textRenderer.getLineHeight()) * 2) - 5, 17, 0);
        }

        GameCanvas.textRenderer.drawText(GameCanvas.graphics, name.toString(), 64, (GameCanvas.titleImage.getHeight() + ((160 - GameCanvas.titleImage.getHeight()) / 4)) - 5, 17, 0);
        if(Player.questStates[GameCanvas.selectedTab] == 1) {
            GameCanvas.textRenderer.drawText(GameCanvas.graphics, GloftMMN2.getString(209), 64, (GameCanvas.titleImage.getHeight() + ((160 - GameCanvas.titleImage.getHeight()) / 4) + (SpriteSheet.measuredHeight + GameCanvas.textRenderer.getLineHeight()) * 2) - 5, 17, 0);
        }


        GameCanvas.uiSheets[1].drawComposite(GameCanvas.graphics, 7, 0, GameCanvas.valueTable[GameCanvas.selectedTab << 1] + 8, GameCanvas.valueTable[(GameCanvas.selectedTab << 1) + 1] - 3, 0, 0, 0);

        // Sprite coordinates are fixed point with 8 fractional bits, hence the shift.
        sprite.x = GameCanvas.valueTable[GameCanvas.selectedTab << 1] << 8;
        sprite.y = GameCanvas.valueTable[(GameCanvas.selectedTab << 1) + 1] << 8;
        sprite.draw(GameCanvas.graphics);
        sprite.advance();

        for(int i = 0; i < 4; i++) {
            // Draws widgets[12] over the phase slot only, unless scriptBytes[0] is 55.
            if(i != Player.phase || GameView.scriptBytes[0] == 55) {
                continue;
            }
            GameCanvas.widgets[12].x = (GameCanvas.valueTable[i << 1] + 5) << 8;
            GameCanvas.widgets[12].y = (GameCanvas.valueTable[(i << 1) + 1] - 3) << 8;
            GameCanvas.widgets[12].draw(GameCanvas.graphics);
            GameCanvas.widgets[12].advance();
            break;
        }

        if(GameCanvas.fireKey || GameCanvas.keyStates[14] < 0) {
            if(Player.questStates[GameCanvas.selectedTab] == 1) {
                GameCanvas.place = GameCanvas.selectedTab;
                GameCanvas.screenState = 8;
                GameCanvas.subState = 20;
                GameCanvas.repaintPending = true;
                GameCanvas.pendingAction = 0;
            }
        } else if(GameCanvas.keyStates[13] < 0) {
            GameCanvas.screenState = 8;
            GameCanvas.subState = 20;
            GameCanvas.repaintPending = true;
            GameCanvas.pendingAction = 0;
        }

        if(GameCanvas.screenState != 9) {
            // Leaving state 9 drops the background reference. drawLoadingScreen reloads it when it
            // is null.
            GameCanvas.titleImage = null;
        }
        drawSoftKeys();
    }
    /**
     * Always requests a repaint, but draws frame of sheet 1 only when there is no overlay and
     * isInputBlocked is true. y is capped at 105, and frame 61 is held at 37 or lower on screen.
     * Outside state 9 the clip omits the top 10 and bottom 3 rows, and the full clip is restored
     * afterwards.
     */
    public static void drawSprite(int x, int y, int frame) {
        GameCanvas.skipFrame = true;
        if(GameCanvas.overlayState > 0)
            return;
        if(!isInputBlocked())
            return;
        if(frame == 61 && y < 37)
            y = 37;
        if(GameCanvas.screenState == 9)
            GameCanvas.graphics.setClip(0, 0, 128, 160);
        else
            GameCanvas.graphics.setClip(0, 10, 128, 147);
        if(y > 105)
            y = 105;
        GameCanvas.uiSheets[1].drawComposite(GameCanvas.graphics, frame, 0, x, y, 0, 0, 0);
        GameCanvas.graphics.setClip(0, 0, 128, 160);
    }
    static boolean isInputBlocked() {
        // True only in subState 0 or state 9, and then only when overlayForced is set or
        // overlayTime is negative.
        return (GameCanvas.subState == 0 || GameCanvas.screenState == 9) && (GameCanvas.overlayForced || 0L > GameCanvas.overlayTime);
    }
    /**
     * Records a target and stores its screen point in markerData[3] and [4]. Slot 0, 1 or 2 gets
     * the unit index, sprite entry or other entry; the others stay -1.
     */
    static void selectTarget(int targetId, int friendly, int isBoss, boolean isUnit) {
        // Id 11 is stored only when place equals Player.phase. Status byte 34
        // stores any id, including -1.
        if(targetId != -1 && (targetId != 11 || GameCanvas.place == Player.phase) || GameView.scriptBytes[0] == 34) {
            GameCanvas.targetId = targetId;
            GameCanvas.targetIsUnit = isUnit;
        }
        Player.paused = false;
        GameCanvas.markerData[0] = -1;
        GameCanvas.markerData[1] = -1;
        GameCanvas.markerData[2] = -1;

        // Negative ids stop after clearing the slots.
        if(targetId >= 0) {
            if(!isUnit) {
                int idx = -1;
                for(int i = 0; i <= GameView.objectCount - 1; i++) {
                    if(GameView.objectData[i][0] == targetId) {
                        idx = i;
                        break;
                    }
                }
                // Entries with ids below 30 use their sprite, placed at the entry's position. x is
                // half of bb[0] + bb[2] in whole pixels: 2560 and 5120 give 15.
                if(GameView.objectData[idx][0] < 30) {
                    GameCanvas.markerData[1] = (short)idx;
                    SpriteNode sp = GameView.actors[idx];
                    sp.x = GameView.objectData[idx][1] << 8;
                    sp.y = GameView.objectData[idx][2] << 8;

                    int[] bb = sp.getBounds();
                    GameCanvas.markerData[3] = (short)(bb[0] + bb[2] >> 9);
                    GameCanvas.markerData[4] = (short)(bb[1] >> 8);
                } else {
                    // Other entries use fixed offsets: an entry at (40, 100) gives (54, 81).
                    GameCanvas.markerData[2] = (short)idx;
                    GameCanvas.markerData[3] = (short)(GameView.objectData[idx][1] + 14);
                    GameCanvas.markerData[4] = (short)((GameView.objectData[idx][2] - 7) - 12);
                }
            } else {
                GameCanvas.markerData[0] = (short)GameView.findActorByType(targetId);
                // An unknown unit returns with slot 0 at -1, skipping the reset of [5], [6] and
                // the repaint request.
                if(GameCanvas.markerData[0] == -1) {
                    return;
                }
                Player unit = GameCanvas.units[GameCanvas.markerData[0]];
                int[] screenPos = new int[2];
                GameView.worldToScreen(unit.position[0], unit.position[1], screenPos);
                GameCanvas.markerData[3] = (short)screenPos[0];
                // The point is placed 49 pixels above the unit's computed position.
                GameCanvas.markerData[4] = (short)(screenPos[1] - 49);
            }
            GameCanvas.markerData[5] = 0;
            GameCanvas.markerData[6] = 0;
            GameCanvas.skipFrame = true;
        }
    }
    public static void resetUnit(Player unit, int offset) {
        // Clears the sprite caches for the unit's type stats[0], then resets stats with 7 + 2 *
        // type, so type 2 gives 11.
        int frameNode = 7 + (unit.stats[0] << 1);
        int type = unit.stats[0];
        for(int i = 0; i < GameCanvas.partSheets[type].length; i++) {
            if(GameCanvas.partSheets[type][i] != null) {
                GameCanvas.partSheets[type][i].images = null;
            }
        }
        unit.buildSimpleFrames(frameNode, true);
    }

    public static void randomizeStats(Player unit, boolean keepFirstTwo) {
        long seed = System.currentTimeMillis();
        for(int i = 0; i < 6; i++) {
            // With keepFirstTwo set, stats[2] and stats[3] are kept.
            if(i >= 2 || !keepFirstTwo) {
                // Values lie on the grid min + step*k: min 10, max 50 and step 10 give steps = 5
                // and values 10 to 50.
                int steps = ((GameCanvas.maxStats[i] - GameCanvas.minStats[i]) / GameCanvas.itemData[i]) + 1;
                Random random = new Random();
                // Each Random is seeded from the previous nextInt, starting from the current time,
                // so one time value fixes all six picks.
                random.setSeed(seed);
                int pick = random.nextInt() % steps;
                // The remainder lies in -(steps-1)..steps-1, and negating folds it into
                // 0..steps-1.
                if(pick < 0)
                    pick = -pick;
                seed = random.nextInt();
                unit.stats[i + 2] = GameCanvas.minStats[i] + (GameCanvas.itemData[i] * pick);
            }
        }
    }
    /**
     * Picks rightLabel and leftLabel by the first matching state or substate condition. leftLabel
     * is drawn at the bottom-left (2, 159) and rightLabel at the bottom-right (126, 159).
     */
    static void drawSoftKeys() {
        String rightLabel = " ";
        // Only states 14 and 15 show string 232 on the right. The listed menu and dialog contexts
        // show 193, and everything else is blank.
        if(GameCanvas.screenState == 3 || GameCanvas.screenState == 16 || GameCanvas.screenState == 17 || (GameCanvas.screenState == 11 && (Player.hint != null || GameCanvas.subState > 0))) {
            rightLabel = " ";
        } else if(GameCanvas.screenState == 14 || GameCanvas.screenState == 15) {
            rightLabel = GloftMMN2.getString(232);
        } else if(GameCanvas.subState == 74 || GameCanvas.subState == 17 || (GameCanvas.screenState == 10 && GameCanvas.previousState == 13)) {
            rightLabel = " ";
        } else
        if((GameCanvas.screenState == 10 && GameCanvas.previousState != 13) || (GameCanvas.screenState == 11 && Player.hint == null && GameCanvas.subState != 90) || GameCanvas.subState == 32 || GameCanvas.subState == 3 || GameCanvas.subState == 4 || GameCanvas.subState == 34 || GameCanvas.subState == 16 || (GameCanvas.screenState == 9 && GameCanvas.subState == 31)) {
            rightLabel = GloftMMN2.getString(193);
        } else if(GameCanvas.screenState == 6) {
            rightLabel = " ";
        } else if(GameCanvas.screenState == 8 && GameCanvas.subState != 0) {
            rightLabel = " ";
        } else if(GameCanvas.screenState == 5 || GameCanvas.screenState == 21) {
            rightLabel = " ";
        } else if(GameCanvas.screenState != 8) {
            rightLabel = "";
        }

        String leftLabel = " ";
        // Condition order sets priority: a context that matches several conditions uses the
        // earliest.
        if(GameCanvas.screenState == 16 || GameCanvas.screenState == 17 || (GameCanvas.screenState == 11 && Player.hint != null) || (GameCanvas.screenState == 10 && GameCanvas.previousState == 13) || GameCanvas.screenState == 3 || (!(GameCanvas.screenState == 9) && GameCanvas.subState == 91)) {
            leftLabel = GloftMMN2.getString(234);
        } else if(GameCanvas.screenState == 14 || GameCanvas.screenState == 5 || GameCanvas.screenState == 21) {
            leftLabel = " ";
        } else if(GameCanvas.subState == 74) {
            leftLabel = GloftMMN2.getString(195);
        } else if(GameCanvas.screenState == 15 || GameCanvas.subState == 17) {
            leftLabel = GloftMMN2.getString(194);
        } else if(GameCanvas.screenState == 11 && Player.hint == null) {
            if(GameCanvas.subState <= 0) {
                leftLabel = GloftMMN2.getString(178);
            }

            if(GameCanvas.subState == 90) {
                leftLabel = GloftMMN2.getString(234);
            }
        } else if(GameCanvas.subState == 3 || GameCanvas.subState == 4 || GameCanvas.subState == 34 || GameCanvas.subState == 16 || GameCanvas.subState == 32 || GameCanvas.subState == 92 || (GameCanvas.subState == 35 && Player.hint != null) || GameCanvas.screenState == 6 || (GameCanvas.screenState == 13 && GameCanvas.stepCounter < 4)) {
            leftLabel = GloftMMN2.getString(195);
        } else if(GameCanvas.screenState == 6) {
            leftLabel = GloftMMN2.getString(221);
        } else if(GameCanvas.screenState == 8 && GameCanvas.subState != 0) {
            leftLabel = " ";
        } else if(GameCanvas.screenState == 9 && Player.questStates[GameCanvas.selectedTab] == 1 && GameCanvas.subState == 31) {
            leftLabel = GloftMMN2.getString(195);
        } else if(GameCanvas.screenState != 10 && GameCanvas.screenState != 8) {
            leftLabel = "";
        }

        GameCanvas.textRenderer.drawText(GameCanvas.graphics, leftLabel, 2, 159, 36, 0);
        GameCanvas.textRenderer.drawText(GameCanvas.graphics, rightLabel, 126, 159, 40, 0);
    }
    /**
     * Loads the background once from resource 1 of "/0" and releases the resource after reading.
     * Later calls reuse the cached image. Each call fills the screen with 0 and draws the image at
     * the top-left (anchor 20 is TOP|LEFT). It always returns 1.
     */
    static int drawLoadingScreen() {
        if(GameCanvas.titleImage == null) {
            GloftMMN2.openResource("/0");
            byte[] image = GloftMMN2.readPackEntry(1);
            GloftMMN2.closeResource();
            GameCanvas.titleImage = Image.createImage(image, 0, image.length);
        }
        GameCanvas.fillScreen(0);
        GameCanvas.graphics.drawImage(GameCanvas.titleImage, 0, 0, 20);
        return 1;
    }
}
