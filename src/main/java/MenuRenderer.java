/*
 * Draws and drives the game's menus, yes/no dialogs, screen wipes, character-select screen and
 * soft-key labels, and saves settings and game state to MIDP record stores. Nearly all state is in
 * static fields of Game, Unit and GameLogic. Input code acts when a Game.keys entry is negative,
 * and menus keep the cursor in Game.menuState[0] and the row count in Game.menuState[1]. initMenu
 * must run before drawMenu, which computes and caches the layout on its first full draw and
 * afterwards repaints only changed rows, based on Game.lastDrawnCursor. loadSettings and
 * persistGameState both open a store, use only its first record, and either write it or read it
 * back, closing everything in finally.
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
     * an effect when allInstances is also true, and reset runs after setBounds. A selectedChar of
     * zero or below leaves frameIndex as load set it.
     */
    static void createEntry(int dataId, SpriteSheet[] dest, int index, boolean allInstances, boolean clearCache, int selectedChar, boolean firstLoad) 
    {
        byte data[] = GloftMMN2.readResource(dataId);
        dest[index] = new SpriteSheet();
        dest[index].load(data, 0, selectedChar, firstLoad);
        if(allInstances) {
            dest[index].setBounds(0, 0, -1, -1, 0, 1);
        }
        if(allInstances && clearCache) {
            dest[index].reset();
        }
        if(selectedChar > 0) {
            dest[index].frameIndex = selectedChar;
        }
    }
    /**
     * Paints a black wipe whose width is progress out of 500, and returns true once progress
     * reaches 500.
     */
    static boolean drawProgressBar(int progress, int stage)
    {
        Game.graphics.setClip(0, 0, 128, 160);
        Game.graphics.setColor(0);
        // The clamp keeps the wipe within the 128-pixel width and makes the result true for any
        // larger progress.
        if(progress > 500) {
            progress = 500;
        }
        // Uses 8.8 fixed point so the integer division keeps precision: progress 250 gives
        // (250<<8)/500 = 128, then 128*128 >> 8 = 64 pixels.
        int effectiveWidth = 128 * ((progress << 8) / 500) >> 8;
        Game.graphics.fillRect(0, 0, effectiveWidth, 160);
        if(stage == 0) {
            Game.graphics.fillRect(0, 0, effectiveWidth, 160);
        }
        else
        if(stage == 1) {
            // Stage 1 fills the strip from x = effectiveWidth to the right edge, e.g. 40 drawn on
            // the left gives an 88-wide rect starting at x 40.
            effectiveWidth = 128 - effectiveWidth;
            Game.graphics.fillRect(128 - effectiveWidth, 0, effectiveWidth, 160);
        }
        return progress >= 500;
    }
    /**
     * Below frame 1000 the whole screen is black. Above 1000 a left-anchored black band shrinks to
     * nothing by frame 2000, and the method returns true from 2000 on.
     */
    static boolean drawFadeTransition(int frame) {
        Game.graphics.setClip(0, 0, 128, 160);
        Game.graphics.setColor(0);
        if(frame < 1000) {
            Game.graphics.fillRect(0, 0, 128, 160);
        }
        else
        if(frame > 1000) {
            int n5 = 1000;
            // Frame 1500 gives ((500<<8)/1000) = 128, then 128*128 >> 8 = 64, so the band is 128 -
            // 64 = 64 pixels wide. At 2000 it is 0, and MIDP fillRect draws nothing for widths of
            // zero or less.
            int effectiveWidth = 128 - (128 * (((frame - n5) << 8) / n5) >> 8);
            Game.graphics.fillRect(0, 0, effectiveWidth, 160);
        }
        return frame >= 2000;
    }
    /**
     * Sets up a menu of n rows, plus one extra row when escBtn is set, with the cursor on the
     * first row. Every row starts as string id 133 with no params or data, and the caller
     * overwrites the real entries. The menu* arrays must hold at least the final n entries.
     */
    static void initMenu(int n, boolean escBtn) {
        if(escBtn) {
            n++;
        }
        Game.menuState[1] = n;
        Game.menuState[0] = 0;
        for(int i = 0; i < n; i++) {
            Game.menuItems[i] = 133;
            Game.menuItemParams[i] = -1;
            Game.menuItemData[i] = null;
        }

        if(escBtn) {
            // The escape row is always the last one, so handleMenuInput's last-row checks find it.
            Game.menuItems[n - 1] = 193;
        }
        Game.menuState[4] = -1;
        Game.menuState[5] = -1;
        // -1 forces drawMenu to take its full layout-and-paint path on the next call.
        Game.lastDrawnCursor = -1;
    }

    /**
     * flag asks drawMenuItem to add ">" markers, and flag1 adds a title header using string id
     * menuState[2]. A full draw measures, places and paints the panel and every row. Later calls
     * repaint only the previously highlighted row and the new cursor row, or return early when the
     * cursor has not moved.
     */
    static void drawMenu(boolean flag, boolean flag1) {
        if(Game.menuPage == 0) {
            // pageZeroCursor is read by drawMenuItem to decide Game.itemUnaffordable on page 1.
            Game.pageZeroCursor = Game.menuState[0];
        }
        if(Game.menuPage == 1) {
            Game.pageOneCursor = Game.menuState[0];
        }

        /* Cursor unchanged: only blink the hinted entry */
        if(Game.lastDrawnCursor == Game.menuState[0]) {
            // In state 8 with an active unit, when statusBytes[0] is 45 and the unit's
            // extraBytes[13] equals Unit.targetType, a hint row blinks. Row 2 is chosen if it
            // holds item 41, which takes precedence over row 3 holding item 31.
            if(GameLogic.activeUnit != -1 && Game.state == 8) {
                int idx = -1;
                if(GameLogic.statusBytes != null) {
                    if(GameLogic.statusBytes[0] == 45) {
                        if(Game.units[GameLogic.activeUnit].extraBytes[13] == Unit.targetType) {
                            if((Game.menuPage == 0) || (Game.menuPage == 1)) {
                                if(Game.menuItems[3] == 31) idx = 3;
                                if(Game.menuItems[2] == 41) idx = 2;
                            }
                        }
                    }
                }
                if(idx != -1 && Game.menuState[0] != idx) {
                    // Alternates every five frames between drawing the row and blanking it with
                    // the row background, but never on the cursor row.
                    if(Game.frameCounter % 10L < 5L) {
                        drawMenuItem(idx, flag);
                    } else {
                        Game.graphics.setColor(0x408FCD);
                        Game.graphics.fillRect(Game.menuX + 1, Game.menuY + Game.menuHeaderHeight + idx * 12 + 1, Game.menuWidth, 11);
                    }
                }
            }
            return;
        }

        int n1 = 0;
        Game.graphics.setClip(0, 10, 128, 160);

        if(Game.state == 8) {
            // n1 shifts the menu vertically: state 8 raises it 26 pixels. Other states except 13
            // shift by row count: 4 rows give -5, 6 rows give -19, and 2 rows give +9.
            n1 = -26;
        } else if(Game.state != 13 && Game.state != 8) {
            n1 = -7 * (Game.menuState[1] - 4) - 5;
        }

        if(Game.lastDrawnCursor == -1) {
            Game.menuWidth = 0;
            // These states and substates get a 64-pixel minimum text width before measuring.
            if(Game.state == 6 || Game.state == 16 || Game.subState == 32 || Game.subState == 74 || Game.subState == 35 || Game.subState == 91) {
                Game.menuWidth = 64;
            }
            Game.menuIconVisible = Game.optionSetting != 1;
            // Negative item ids are skipped when measuring. measureText reports through the static
            // SpriteSheet.textWidth, so it must be read right after each call.
            for(int i = 0; i < Game.menuState[1]; i++) {
                if(Game.menuItems[i] >= 0) {
                    Game.font.measureText(GloftMMN2.getString(Game.menuItems[i]));
                    if(SpriteSheet.textWidth > Game.menuWidth) {
                        // States 6 and 16 reserve 12 extra pixels beside the text when the icon is
                        // visible.
                        if((Game.state == 6 || Game.state == 16)  && Game.menuIconVisible) {
                            Game.menuWidth = SpriteSheet.textWidth + 12;
                        } else {
                            Game.menuWidth = SpriteSheet.textWidth;
                        }
                    }
                }
            }

            Game.menuHeaderHeight = 0;
            if(flag1) {
                Game.font.measureText(GloftMMN2.getString(Game.menuState[2]));
                if(SpriteSheet.textWidth > Game.menuWidth) {
                    Game.menuWidth = SpriteSheet.textWidth;
                }
                if(Game.menuImage != null && Game.menuImage.getWidth() > Game.menuWidth) {
                    Game.menuWidth = Game.menuImage.getWidth();
                }
                // The header is 12 pixels tall, and state 13 adds 20 more.
                Game.menuHeaderHeight = 12;
                if(Game.state == 13) {
                    Game.menuHeaderHeight += 20;
                }
            }
            // One border pixel, the header, and 12 pixels per row: four rows with a header give 1
            // + 12 + 48 = 61.
            Game.menuHeight = 1 + Game.menuHeaderHeight + 12 * Game.menuState[1];
            // Adds 28 pixels of padding, capped at 126 so the panel fits the 128-pixel screen.
            // Widest text 50 gives width 78 and menuX 25.
            Game.menuWidth += 28;
            if(Game.menuWidth > 126) {
                Game.menuWidth = 126;
            }
            Game.menuX = (128 - Game.menuWidth) / 2;
            Game.menuY = (160 - Game.menuHeight) / 2;

            Game.menuY += 22 + n1;
            Unit.drawPanel(Game.graphics, Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, 0x408FCD, 0xffffff, 0);
            // After the panel is drawn, menuWidth becomes the inner fill width used by every row
            // highlight. A capped panel leaves 124, which drawMenuItem tests for.
            Game.menuWidth -= 2;

            if(flag1) {
                Game.graphics.setColor(0x18327B);
                Game.graphics.fillRect(Game.menuX + 1, Game.menuY + 1, Game.menuWidth, Game.menuHeaderHeight);
                Game.font.drawString(Game.graphics, GloftMMN2.getString(Game.menuState[2]), Game.menuX + Game.menuWidth / 2, Game.menuY + 1 + 3, 17, 0);
            }

            // The cursor row is skipped here because it is drawn highlighted at the end.
            for(int i = 0; i < Game.menuState[1]; i++) {
                if(i != Game.menuState[0]) {
                    drawMenuItem(i, flag);
                }
            }
        } else { /* Refresh previously highlighted entry first */
            // On later draws only the old cursor row is restored to the normal background before
            // the new one is highlighted.
            Game.graphics.setColor(0x408FCD);
            Game.graphics.fillRect(Game.menuX + 1, Game.menuY + Game.menuHeaderHeight + Game.lastDrawnCursor * 12 + 1, Game.menuWidth, 11);
            drawMenuItem(Game.lastDrawnCursor, flag);
        }

        /* Finally highlight cursor position */
        Game.graphics.setColor(0x50B4E0);
        // Each row occupies 12 pixels starting one pixel below the header, and its fill is 11
        // high, leaving a one-pixel gap.
        Game.graphics.fillRect(Game.menuX + 1, Game.menuY + Game.menuHeaderHeight + Game.menuState[0] * 12 + 1, Game.menuWidth, 11);
        if(Game.state == 13 && Game.spriteSheets[4] != null) {
            Game.spriteSheets[4].drawFrame(Game.graphics, 30, 0, Game.menuX + 3, Game.menuY + Game.menuHeaderHeight + Game.menuState[0] * 12 + 4, 0, 0, 0);
        }
        drawMenuItem(Game.menuState[0], flag);
        // Storing the drawn cursor makes later calls take the early return until the cursor
        // changes.
        Game.lastDrawnCursor = Game.menuState[0];
    }

    /**
     * Draws row offset's label, or Game.menuImage for item 212, at the cached layout. It updates
     * the icon flags and Game.itemUnaffordable, and may append a ">" at the right. Since drawMenu
     * draws the cursor row last, itemUnaffordable ends up describing the cursor row.
     */
    private static void drawMenuItem(int offset, boolean flag) {
        int x = Game.menuX;
        int y = Game.menuY + Game.menuHeaderHeight + offset * 12 + 1;

        // A capped menu, with inner width 124, shifts content 11 pixels left except in state 13.
        if(Game.menuWidth == 124) {
            if(Game.state != 13) {
                x -= 11;
            }
        }
        // Only stores the icon position and visibility flags; nothing here draws the icon. With
        // menuWidth 124 the x is (128 + 123) / 2 - 1 - 15 = 109.
        if(Game.menuItems[offset] == 212) {
            Game.graphics.drawImage(Game.menuImage, x + 1 + 13, y + 2, 0);
            if((Game.menuIcon != null) && Game.optionSetting != 1) {
                Game.menuIconX = (128 + Game.menuWidth - 1) / 2 - 1  - 15;
                Game.menuIconY = y + 2;
                Game.menuIconVisible = true;
                Game.menuIconShown = true;
            }
        } else {
            Game.menuIconShown = false;
            // Text indent is 11 pixels in state 13 and 14 pixels elsewhere.
            if(Game.state == 13) {
                x += 11;
            } else {
                x += 14;
            }
            Game.font.drawString(Game.graphics, GloftMMN2.getString(Game.menuItems[offset]), x, y + 1, 20, 0);
        }

        // On page 1, when page 0's cursor was row 1, rows 0, 1 and 2 are flagged when
        // units[0].stats[24] is below 20, 100 and 50. A value of 60 flags only row 1.
        if(Game.pageZeroCursor == 1 && Game.menuPage == 1 && ((offset == 0 && Game.units[0].stats[24] < 20) || (offset == 1 && Game.units[0].stats[24] < 100) || (offset == 2 && Game.units[0].stats[24] < 50))) {
            Game.itemUnaffordable = true;
        } else {
            Game.itemUnaffordable = false;
        }
        if(flag && offset < Game.menuState[1]) {
            boolean flag1 = true;
            if(Game.menuPage == 1) {
                // On page 1 a row loses its ">" when menuSelections[0] + offset*16 is in this
                // table. For example, selection 1 on row 1 gives 17, which is listed.
                int ai[] = {
                    32, 48, 1, 17, 33, 2, 18, 34, 50, 3, 
                    19, 35, 51
                };
                int n5 = (Game.menuSelections[0] + (offset << 4));
                for(int j = 0; j < ai.length; j++) {
                    if(ai[j] == n5) {
                        flag1 = false;
                        break;
                    }
                }
            }
            if(flag1) {
                Game.font.drawString(Game.graphics, ">", Game.menuX + 1 + Game.menuWidth - 8, y + 1, 20, 0);
            }
        }

        // optionSetting 1 always hides the icon, overriding the flag set above.
        if(Game.optionSetting == 1) {
            Game.menuIconVisible = false;
        }
    }

    /**
     * Moves the cursor up or down with wrap-around. menuState[1] must be positive or the modulo
     * throws.
     */
    static void moveCursor() {
        if(Game.keys[1] < 0) {
            Game.menuState[0]--;
        }
        if(Game.keys[2] < 0) {
            Game.menuState[0]++;
        }
        // Adding the count before the modulo turns -1 into count-1: with 5 rows, -1 becomes 4 and
        // 5 becomes 0.
        Game.menuState[0] = (Game.menuState[0] + Game.menuState[1]) % Game.menuState[1];
    }

    /**
     * Select is handled first, so it acts on the selectedIndex from earlier frames. With flag set,
     * select on the last row in subState 3 requests exit, and any other row stores the substate
     * and queues action 34. Without flag, select records the selection for the current page and
     * refreshes the menu.
     */
    static void handleMenuInput(boolean flag) {
        if(Game.selectPressed || Game.keys[14] < 0) {
            boolean flag1 = flag;
            // Without flag, select on that last row in subState 3 does nothing.
            if(Game.menuState[0] == Game.menuState[1] - 1 && Game.subState == 3) {
                if(flag1) {
                    Game.pendingAction = 0;
                    Game.exitRequested = true;
                }
            } else
            if(flag1) {
                    Game.previousSubState = Game.subState;
                    Game.pendingAction = 34;
            } else {
                // Page 2, with both earlier selections 0, stores the slotKeys entry for the index
                // instead of the raw index.
                if(Game.menuPage == 2 && Game.menuSelections[0] == 0 && Game.menuSelections[1] == 0) {
                    Game.menuSelections[Game.menuPage] = (byte)GameLogic.slotKeys[Game.selectedIndex];
                } else {
                    Game.menuSelections[Game.menuPage] = Game.selectedIndex;
                }
                GameLogic.refreshMenu(Game.graphics, false);
            }
        }
        // Back with flag exits in subState 3, queues action 15 on page 0, and otherwise goes back
        // one page. Without flag it always decrements the page.
        if(Game.keys[13] < 0) {
            if(flag) {
                if(Game.subState == 3) {
                    Game.pendingAction = 0;
                    Game.exitRequested = true;
                } else if(Game.menuPage <= 0) {
                    Game.pendingAction = 15;
                } else {
                    Game.menuPage--;
                    GameLogic.showHint(Game.graphics, 4);
                }
            } else {
                Game.menuPage--;
                GameLogic.showHint(Game.graphics, 4);
            }
        }
        if(Game.keys[1] < 0) {
            if(Game.menuState[0] > 0) {
                Game.menuState[0]--;
            } else {
                Game.menuState[0] = Game.menuState[1] - 1;
            }
            // After wrapping the cursor is never negative, so selectedIndex is just the new cursor
            // as a byte.
            Game.selectedIndex = (byte)(Game.menuState[0] >= 0 ? Game.menuState[0] : 0);
        }
        if(Game.keys[2] < 0) {
            if(Game.menuState[0] < Game.menuState[1] - 1) {
                Game.menuState[0]++;
            } else {
                Game.menuState[0] = 0;
            }
            // The ternary takes the smaller of cursor and last row, which after wrapping is the
            // cursor itself.
            Game.selectedIndex = (byte)(Game.menuState[0] < Game.menuState[1] - 1 ? Game.menuState[0] : Game.menuState[1] - 1);
        }
    }

    /**
     * Big-endian: 0x1234 is stored as 0x12 then 0x34.
     */
    private static void writeShort(short s, byte[] buf, int offset) {
        buf[offset] = (byte)(s >>> 8);
        buf[offset + 1] = (byte)s;
    }

    /**
     * Big-endian, most significant byte first: 300 is stored as 00 00 01 2C.
     */
    private static void writeInt(int i, byte[] buf, int offset) {
        buf[offset] = (byte)(i >> 24);
        buf[offset + 1] = (byte)(i >>> 16);
        buf[offset + 2] = (byte)(i >>> 8);
        buf[offset + 3] = (byte)i;
    }

    /**
     * Byte i takes bits 56 - 8i, so byte 0 is the most significant, matching writeInt's order.
     */
    private static void writeLong(long l, byte[] buf, int offset) {
        for(int i = 0; i < 8; i++) {
            buf[offset + i] = (byte)(l >>> (56 - (i << 3)));
        }
    }

    /**
     * Writes when flag is set and flag1 is not; otherwise reads. The store whose name ends in 1 is
     * created if missing. Any exception, an empty store, or an empty record returns false.
     */
    static boolean loadSettings(boolean flag, boolean flag1) {
        RecordStore recordStore = null;
        RecordEnumeration renum = null;
        try {
            recordStore = RecordStore.openRecordStore(new StringBuffer().append("Miami Nights 2").append(1).toString(), true);
            renum = recordStore.enumerateRecords(null, null, false);
            // Equivalent to flag && !flag1.
            if(!(flag1 || !flag)) {
                // Slot 0 of settingsData carries optionSetting, and the read path restores it from
                // there.
                Game.settingsData[0] = Game.optionSetting;
                if(renum.hasNextElement()) {
                    // Only the first enumerated record is used: it is overwritten if present,
                    // otherwise added, so the store keeps one record.
                    recordStore.setRecord(renum.nextRecordId(), Game.settingsData, 0, Game.settingsData.length);
                } else {
                    recordStore.addRecord(Game.settingsData, 0, Game.settingsData.length);
                }
                return true;
            }
            try {
                // On an empty store nextRecordId throws InvalidRecordIDException, which is
                // reported as false.
                byte[] abyte0 = recordStore.getRecord(renum.nextRecordId());
                if(abyte0.length < 1) {
                    return false;
                }
                // A record longer than settingsData makes arraycopy throw, and the outer handler
                // returns false.
                System.arraycopy(abyte0, 0, Game.settingsData, 0, abyte0.length);
                Game.optionSetting = Game.settingsData[0];
                if(flag1) {
                    return true;
                }
            } catch(InvalidRecordIDException ex) {
                renum.reset();
                return false;
            }
        } catch(Exception _ex) {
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
                } catch(RecordStoreException _ex) { }
            }
        }
        return true;
    }

    /**
     * Builds a zeroed save buffer, puts -2 in the byte persistGameState uses for currentTarget,
     * and sets saveFlag 0. Because saveFlag is 0, the following call writes this buffer as it is.
     * Any exception is swallowed.
     */
    static void initGameData() {
        try {
            Game.saveData = new byte[2375];

            Game.saveData[2368] = -2;
            Game.saveFlag = 0;
            persistGameState(true, false, false);
        } catch(Exception _ex) { }
    }

    /* Offsets follow the fixed 2375-byte save record layout */
    static boolean persistGameState(boolean flag, boolean flag1, boolean flag2) {
        // The write path (flag set, flag1 clear) returns false after storing a buffer that only
        // has byte 0 updated when saveFlag is 0. Otherwise it serialises the full state and
        // returns true. The read path always restores Unit.counters. With flag1 it only loads
        // saveFlag, returning false when that is 0. Otherwise, unless flag2 is set, it restores
        // character, progress, targetInfo and activeCharacter. Other fields stay in saveData.
        RecordStore recordStore = null;
        RecordEnumeration renum = null;
        try {
            // Allocates the buffer on first use so reads and writes both have a target.
            if(Game.saveData == null) {
                Game.saveData = new byte[2375];
            }

            recordStore = RecordStore.openRecordStore(new StringBuffer().append("Miami Nights 2").append(0).toString(), true);
            renum = recordStore.enumerateRecords(null, null, false);
            if(!(flag1 || !flag)) {
                if(Game.saveFlag == 0) {
                    Game.saveData[0] = Game.saveFlag;

                    if(renum.hasNextElement()) {
                        recordStore.setRecord(renum.nextRecordId(), Game.saveData, 0, Game.saveData.length);
                    } else {
                        recordStore.addRecord(Game.saveData, 0, Game.saveData.length);
                    }
                    return false;
                } else {
                    Game.saveData[0] = Game.saveFlag;
                    Unit unit = Game.units[0];
                    // Byte 2346 + i holds stats[9] of the unit findUnit(i) returns, so i = 1 goes
                    // to 2347. When the unit is not found, the old byte stays.
                    for(int i = 1; i < Game.units.length; i++) {
                        int u = GameLogic.findUnit(i);
                        if(u >= 0) {
                            Game.saveData[2374 - 28 + i] = (byte)Game.units[u].stats[9];
                        }
                    }

                    if(Unit.tutorialFlag) {
                        // Bytes 2366 and 2367 hold the tutorial and hint flags as 0 or 1.
                        Game.saveData[2374 - 8] = 1;
                    } else {
                        Game.saveData[2374 - 8] = 0;
                    }

                    if(Unit.hintFlag) {
                        Game.saveData[2374 - 7] = 1;
                    } else {
                        Game.saveData[2374 - 7] = 0;
                    }

                    // currentTarget is cut to one byte at 2368. 2369 and 2370 hold the
                    // target-is-unit and event flags, and 2371 holds the level.
                    Game.saveData[2368] = (byte)Game.currentTarget;
                    if(Game.targetIsUnit) {
                        Game.saveData[2369] = 1;
                    } else {
                        Game.saveData[2369] = 0;
                    }

                    if(GameLogic.eventFlag) {
                        Game.saveData[2370] = 1;
                    } else {
                        Game.saveData[2370] = 0;
                    }

                    // Stats fill from byte 2, one byte each. The layout leaves 25 bytes before
                    // position x at 27.
                    for(int i = 0; i < Unit.statCount; i++) {
                        Game.saveData[2 + i] = (byte)unit.stats[i];
                    }
                    // Positions are ints at 27 and 31, and stats[24] is stored as a full int at
                    // 35. selectedCharacter is at 39 and gameTime fills 40 to 47.
                    writeInt(unit.position[0], Game.saveData, 27);
                    writeInt(unit.position[1], Game.saveData, 31);
                    writeInt(unit.stats[24], Game.saveData, 35);
                    Game.saveData[39] = (byte)Game.selectedCharacter;
                    writeLong(GameLogic.gameTime, Game.saveData, 40);
                    // Bytes 48-49 hold statusBytes, 50-53 the unlock bytes, and 58-61 the four
                    // character flags as 0 or 1.
                    System.arraycopy(GameLogic.statusBytes, 0, Game.saveData, 48, 2);
                    System.arraycopy(Unit.characterUnlocked, 0, Game.saveData, 50, 4);
                    for(int i = 0; i < 4; i++) {
                        Game.saveData[58 + i] = (Unit.characterFlags[i] ? (byte)1 : (byte)0);
                    }

                    for(int i = 0; i < 16; i++) {
                        // Sixteen longs at 62 to 189. Record 15 starts at 62 + 120 = 182.
                        writeLong(Unit.records[i], Game.saveData, 62 + (i << 3));
                    }

                    for(int i = 0; i < 24; i++) {
                        // Twenty-four shorts at 190 to 237, kept to 16 bits. The read path
                        // restores them with readUShort.
                        writeShort((short)Unit.counters[i], Game.saveData, 190 + (i << 1));
                    }

                    // The layout leaves 40 bytes, up to 278, for itemFlags.
                    System.arraycopy(unit.itemFlags, 0, Game.saveData, 238, unit.itemFlags.length);

                    // Up to 64 longs from 278. When visitedSlots is shorter, the rest keeps
                    // earlier contents.
                    for(int i = 0; i < 64; i++) {
                        if(i < GameLogic.visitedSlots.length) {
                            writeLong(GameLogic.visitedSlots[i], Game.saveData, 278 + (i << 3));
                        }
                    }

                    // 168 item counts at 815 to 982, progressPoints at 983, then 200 note bytes at
                    // 987, zero-padded, each holding a char's low byte.
                    for(int i = 0; i < 168; i++) {
                        Game.saveData[815 + i] = (byte)Unit.itemCounts[i];
                    }

                    writeInt(Unit.progressPoints, Game.saveData, 983);
                    for(int i = 0; i < 200; i++) {
                        if(Unit.notes == null || i >= Unit.notes.length()) {
                            Game.saveData[987 + i] = 0;
                        } else {
                            Game.saveData[987 + i] = (byte)Unit.notes.charAt(i);
                        }
                    }

                    // The player name uses 10 bytes at 1520, padded with -127.
                    for(int i = 0; i < 10; i++) {
                        if(i < Game.playerName.length()) {
                            Game.saveData[1520 + i] = (byte)Game.playerName.charAt(i);
                        } else {
                            Game.saveData[1520 + i] = -127;
                        }
                    }
                    int n5 = 0;
                    for(int i = 1; i < Game.units.length; i++) {
                        Unit unit1 = Game.units[i];
                        // Unit blocks are 49 bytes from 1530, so block k starts at 1530 + 49k.
                        // Units that are null or have no appearance use no block. A seventeenth
                        // qualifying unit returns false before the store is written.
                        int n6 = 1580 + n5 * 49 - 50;
                        if(unit1 == null || unit1.appearance == null) continue;
                        if(n5 >= 16) return false;
                        Game.saveData[n6] = (byte)i;
                        int u01;
                        for(u01 = 0; u01 < 24; u01++) {
                            Game.saveData[n6 + 1 + u01] = (byte)unit1.stats[u01];
                            if(u01 == 1) {
                                // stats[1] is stored minus 145 after byte narrowing: 150 becomes
                                // (byte)150 = -106, then -106 - 145 = -251, which narrows to 5.
                                Game.saveData[n6 + 1 + u01] -= 145;
                            }
                        }
                        // The block continues with 21 extraBytes at +25 and three appearance bytes
                        // at +46.
                        System.arraycopy(unit1.extraBytes, 0, Game.saveData, n6 + 25, 21);
                        for(int u02 = 0; u02 < 3; u02++) {
                            Game.saveData[n6 + 46 + u02] = unit1.appearance[u02];
                        }
                        n5++;
                    }

                    // progressValue at 2324, targetInfo shorts from 2328, and activeCharacter at
                    // 2342. Seven targetInfo entries exactly fill the space between.
                    writeInt(Game.progressValue, Game.saveData, 2374 - 50);
                    for(int i = 0; i < Game.targetInfo.length; i++) {
                        writeShort(Game.targetInfo[i], Game.saveData, 2378 - 50 + (i << 1));
                    }

                    writeInt(Unit.activeCharacter, Game.saveData, 2392 - 50);
                    Game.saveData[2371] = (byte)Unit.level;
                    if(renum.hasNextElement()) {
                        recordStore.setRecord(renum.nextRecordId(), Game.saveData, 0, Game.saveData.length);
                    } else {
                        recordStore.addRecord(Game.saveData, 0, Game.saveData.length);
                    }
                }

                return true;
            }
            // nextRecordId throws on an empty store; the catch resets the enumeration and returns
            // false.
            try { byte[] abyte0 = recordStore.getRecord(renum.nextRecordId());
             // Records shorter than the full layout are rejected. Longer ones overflow arraycopy
             // and the outer catch returns false.
             if(abyte0.length < 2375) {
               return false;
                }
             System.arraycopy(abyte0, 0, Game.saveData, 0, abyte0.length);
             if(Unit.counters != null) {
                    for(int i = 0; i < 24; i++) {
                        Unit.counters[i] = Game.readUShort(Game.saveData, 190 + (i << 1));
                    }
                }
             if(flag1) {
                    if((Game.saveFlag = Game.saveData[0]) == 0) {
                        return false;
                    }
                } else if(!flag2) {
                    Game.selectedCharacter = Game.saveData[39];

                    // These read offsets match the write-side expressions 2374 - 50, 2378 - 50 and
                    // 2392 - 50.
                    Game.progressValue = Game.readInt(Game.saveData, 2324);
                    for(int i = 0; i < Game.targetInfo.length; i++) {
                        Game.targetInfo[i] = (short)Game.readUShort(Game.saveData, 2328 + (i << 1));
                    }
                    Unit.activeCharacter = Game.readInt(Game.saveData, 2342);
                    GameLogic.reloadFlag = true;
                }
            } catch(InvalidRecordIDException ex) {
                renum.reset();
                return false;
            }
        } catch(Exception _ex) {
            return false;
        } finally {
            if(renum != null) {
                renum.destroy();
            }
            if(recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(RecordStoreException _ex) { }
            }
        }
        return true;
    }

    /**
     * Runs one frame of a two-choice dialog. The panel is repainted only when drawnDialogChoice is
     * -1, and the choice rows only when the choice has changed. dialogClosed is cleared each call
     * and set true on the frame the dialog is confirmed, leaving dialogChoice for the caller to
     * read.
     */
    static void updateMenuSelection(boolean flag) {
        Game.dialogClosed = false;
        if(Game.dialogDirty) {
            Game.drawnDialogChoice = -1;
        }
        if(Game.dialogReset || Game.dialogForceReset) {
            Game.dialogReset = false;
            // The default highlight is choice 1, or 0 in subState 35 and state 11.
            Game.dialogChoice = 1;
            if(Game.subState == 35 || Game.state == 11) {
                Game.dialogChoice = 0;
            }
        }
        if(Game.drawnDialogChoice == -1) {
            String s = "";
            int n = 17;
            if(Unit.dialogText != null) {
                // Text wraps at 105 pixels, and its wrapped height adds to the header block.
                s = Unit.wrapText(Unit.dialogText, 105);
                n += Unit.wrappedHeight;
            }
            // Without text, n is 17 and height 51. Top is 10 + ((147 - 51) >> 1) = 58, the divider
            // is at 68, and the choices start at 72.
            int height = 4 + n + 30;
            int n1 = 10 + (147 - height >> 1);
            int lineY = n1 + n - 7;
            Unit.drawPanel(Game.graphics, 4, n1, 120, height, 0x408FCD, 0, 0);
            Game.graphics.setColor(0x3069B9);
            Game.graphics.drawLine(16, lineY, 112, lineY);
            n1 += 7;
            Game.font.drawString(Game.graphics, s, 64, n1, 17, 0);
            Game.dialogChoicesY = lineY + 4;
        }

        if(Game.dialogChoice != Game.drawnDialogChoice) {
            // Both choice rows, using strings 134 and 135, are redrawn so the old highlight is
            // cleared.
            for(int k1 = 0; k1 < 2; k1++) {
                Game.graphics.setColor(k1 == Game.dialogChoice ? 0x50B4E0 : 0x408FCD);
                Game.graphics.fillRect(5, Game.dialogChoicesY + k1 * 15, 118, 15);
                Game.font.drawString(Game.graphics, GloftMMN2.getString(134 + k1), 64, Game.dialogChoicesY + k1 * 15 + 1 + 4 - 2, 17, 0);
            }

            Game.drawnDialogChoice = Game.dialogChoice;
        }
        if(Game.keys[1] < 0 || Game.keys[2] < 0) {
            // Up or down flips between 0 and 1, since there are only two choices.
            Game.dialogChoice = 1 - Game.dialogChoice;
        } else if(!(!Game.selectPressed && Game.keys[14] >= 0 || 6 == Game.state) || (Game.keys[13] < 0 && Game.subState == 32)) {
            Unit.dialogText = null;
            Game.dialogClosed = true;
            Game.dialogReset = true;
            Game.drawnDialogChoice = -1;
            Game.lastDrawnCursor = -1;
            Game.dialogDirty = true;
        }
    }

    /**
     * Redraws the whole character-select screen every frame and handles its input.
     * selectTarget(-1, ...) first clears the target info. Select on an unlocked slot picks that
     * character and moves to state 8, substate 20. Back moves there without changing the choice.
     */
    static void drawCharacterSelect(Sprite sprite) {
        selectTarget(-1, 0, 0, false);
        Game.graphics.setClip(0, 0, 128, 160);
        Game.graphics.setColor(0);
        Game.graphics.fillRect(0, 0, 128, 160);
        Game.graphics.drawImage(Game.backgroundImage, 0, 0, 20);

        for(int i = 0; i < 4; i++) {
            if(Unit.characterUnlocked[i] == 1) {
                // characterPositions holds x,y pairs, so slot i uses entries 2i and 2i + 1.
                // Unlocked slots use frame 59 and locked ones frame 60.
                Game.spriteSheets[1].drawFrame(Game.graphics, 59, 0, Game.characterPositions[i << 1], Game.characterPositions[(i << 1) + 1], 0, 0, 0);
            } else {
                Game.spriteSheets[1].drawFrame(Game.graphics, 60, 0, Game.characterPositions[i << 1], Game.characterPositions[(i << 1) + 1], 0, 0, 0);
            }
        }

        // The keys[2] entry steps the tab down and keys[1] steps it up, both wrapping over 0 to 3.
        if(Game.keys[2] < 0) {
            if(Game.selectedTab > 0) {
                Game.selectedTab--;
            } else {
                Game.selectedTab = 3;
            }
        }
        if(Game.keys[1] < 0) {
            if(Game.selectedTab < 3) {
                Game.selectedTab++;
            } else {
                Game.selectedTab = 0;
            }
        }

        StringBuffer stringbuffer = new StringBuffer(GloftMMN2.getString(102 + Game.selectedTab));

        if(Unit.characterUnlocked[Game.selectedTab] == 0) {
            // Text y is the image height plus a quarter of the space below it: a 100-pixel image
            // puts the name at 100 + 15 - 5 = 110.
            Game.font.drawString(Game.graphics, new StringBuffer().append("(").append(GloftMMN2.getString(206)).append(")").toString(), 64, (Game.backgroundImage.getHeight() + ((160 - Game.backgroundImage.getHeight()) / 4) + (SpriteSheet.lineHeight + Game.font.getLineHeight()) * 2) - 5, 17, 0);
        }

        Game.font.drawString(Game.graphics, stringbuffer.toString(), 64, (Game.backgroundImage.getHeight() + ((160 - Game.backgroundImage.getHeight()) / 4)) - 5, 17, 0);
        if(Unit.characterUnlocked[Game.selectedTab] == 1) {
            Game.font.drawString(Game.graphics, GloftMMN2.getString(209), 64, (Game.backgroundImage.getHeight() + ((160 - Game.backgroundImage.getHeight()) / 4) + (SpriteSheet.lineHeight + Game.font.getLineHeight()) * 2) - 5, 17, 0);
        }


        Game.spriteSheets[1].drawFrame(Game.graphics, 7, 0, Game.characterPositions[Game.selectedTab << 1] + 8, Game.characterPositions[(Game.selectedTab << 1) + 1] - 3, 0, 0, 0);

        // Sprite coordinates are fixed point with 8 fractional bits, hence the shift.
        int actorX = Game.characterPositions[Game.selectedTab << 1] << 8;
        int actorY = Game.characterPositions[(Game.selectedTab << 1) + 1] << 8;
        sprite.x = actorX;
        sprite.y = actorY;
        sprite.draw(Game.graphics);
        sprite.update();

        for(int i = 0; i < 4; i++) {
            // Draws sprites[12] over the activeCharacter slot only, unless statusBytes[0] is 55.
            if(i != Unit.activeCharacter || GameLogic.statusBytes[0] == 55) {
                continue;
            }
            Game.sprites[12].x = (Game.characterPositions[i << 1] + 5) << 8;
            Game.sprites[12].y = (Game.characterPositions[(i << 1) + 1] - 3) << 8;
            Game.sprites[12].draw(Game.graphics);
            Game.sprites[12].update();
            break;
        }

        if(Game.selectPressed || Game.keys[14] < 0) {
            if(Unit.characterUnlocked[Game.selectedTab] == 1) {
                Game.selectedCharacter = Game.selectedTab;
                Game.state = 8;
                Game.subState = 20;
                Game.stateChanged = true;
                Game.stateTimer = 0;
            }
        } else if(Game.keys[13] < 0) {
            Game.state = 8;
            Game.subState = 20;
            Game.stateChanged = true;
            Game.stateTimer = 0;
        }

        if(Game.state != 9) {
            // Leaving state 9 drops the background reference. drawLoadingScreen reloads it when it
            // is null.
            Game.backgroundImage = null;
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
        Game.repaintNeeded = true;
        if(Game.overlayState > 0)
            return;
        if(!isInputBlocked())
            return;
        if(frame == 61 && y < 37)
            y = 37;
        if(Game.state == 9)
            Game.graphics.setClip(0, 0, 128, 160);
        else
            Game.graphics.setClip(0, 10, 128, 147);
        if(y > 105)
            y = 105;
        Game.spriteSheets[1].drawFrame(Game.graphics, frame, 0, x, y, 0, 0, 0);
        Game.graphics.setClip(0, 0, 128, 160);
    }
    static boolean isInputBlocked() {
        // True only in subState 0 or state 9, and then only when overlayForced is set or
        // overlayTime is negative.
        return Game.subState == 0 || Game.state == 9 ? Game.overlayForced || 0L > Game.overlayTime ? true : false : false;
    }
    /**
     * Records a target and stores its screen point in targetInfo[3] and [4]. Slot 0, 1 or 2 gets
     * the unit index, sprite entry or other entry; the others stay -1.
     */
    static void selectTarget(int targetId, int friendly, int isBoss, boolean direct) {
        // Id 11 is stored only when selectedCharacter equals activeCharacter. Status byte 34
        // stores any id, including -1.
        if(targetId != -1 && (targetId != 11 || Game.selectedCharacter == Unit.activeCharacter) || GameLogic.statusBytes[0] == 34) {
            Game.currentTarget = targetId;
            Game.targetIsUnit = direct;
        }
        Unit.targetReached = false;
        Game.targetInfo[0] = -1;
        Game.targetInfo[1] = -1;
        Game.targetInfo[2] = -1;

        // Negative ids stop after clearing the slots.
        if(targetId >= 0) {
            if(!direct) {
                int idx = -1;
                for(int i = 0; i <= GameLogic.entryCount - 1; i++) {
                    if(GameLogic.entries[i][0] == targetId) {
                        idx = i;
                        break;
                    }
                }
                // Entries with ids below 30 use their sprite, placed at the entry's position. x is
                // half of bb[0] + bb[2] in whole pixels: 2560 and 5120 give 15.
                if(GameLogic.entries[idx][0] < 30) {
                    Game.targetInfo[1] = (short)idx;
                    Sprite sp = GameLogic.sprites[idx];
                    sp.x = GameLogic.entries[idx][1] << 8;
                    sp.y = GameLogic.entries[idx][2] << 8;

                    int[] bb = sp.getBounds();
                    Game.targetInfo[3] = (short)(bb[0] + bb[2] >> 9);
                    Game.targetInfo[4] = (short)(bb[1] >> 8);
                } else {
                    // Other entries use fixed offsets: an entry at (40, 100) gives (54, 81).
                    Game.targetInfo[2] = (short)idx;
                    Game.targetInfo[3] = (short)(GameLogic.entries[idx][1] + 14);
                    Game.targetInfo[4] = (short)((GameLogic.entries[idx][2] - 7) - 12);
                }
            } else {
                Game.targetInfo[0] = (short)GameLogic.findUnit(targetId);
                // An unknown unit returns with slot 0 at -1, skipping the reset of [5], [6] and
                // the repaint request.
                if(Game.targetInfo[0] == -1) {
                    return;
                }
                Unit unit = Game.units[Game.targetInfo[0]];
                int[] tb = new int[2];
                GameLogic.computePosition(unit.position[0], unit.position[1], tb);
                Game.targetInfo[3] = (short)tb[0];
                // The point is placed 49 pixels above the unit's computed position.
                Game.targetInfo[4] = (short)(tb[1] - 49);
            }
            Game.targetInfo[5] = 0;
            Game.targetInfo[6] = 0;
            Game.repaintNeeded = true;
        }
    }
    public static void resetUnit(Unit unit, int offset) {
        // Clears the sprite caches for the unit's type stats[0], then resets stats with 7 + 2 *
        // type, so type 2 gives 11.
        int n = 7 + (unit.stats[0] << 1);
        int idx = unit.stats[0];
        int ai[] = { 0, 2, 3, 1 };

        int ai2[] = { 0, 2 };
        for(int i = 0; i < Game.unitSprites[idx].length; i++) {
            if(Game.unitSprites[idx][i] != null) {
                Game.unitSprites[idx][i].cache = null;
            }
        }
        unit.resetStats(n, true);
    }

    public static void randomizeStats(Unit unit, boolean flag) {
        long l = System.currentTimeMillis();
        for(int i = 0; i < 6; i++) {
            // Simplifies to i >= 2 || !flag: with flag set, stats[2] and stats[3] are kept.
            if((i == 0 || i == 1) && !flag || i != 0 && i != 1 || !flag) {
                // Values lie on the grid min + step*k: min 10, max 50 and step 10 give n = 5 and
                // values 10 to 50.
                int n = ((Game.statMax[i] - Game.statMin[i]) / Game.statStep[i]) + 1;
                Random random = new Random();
                // Each Random is seeded from the previous nextInt, starting from the current time,
                // so one time value fixes all six picks.
                random.setSeed(l);
                int n5 = random.nextInt() % n;
                // The remainder lies in -(n-1)..n-1, and negating folds it into 0..n-1.
                if(n5 < 0)
                    n5 = -n5;
                l = random.nextInt();
                unit.stats[i + 2] = Game.statMin[i] + (Game.statStep[i] * n5);
            }
        }
    }
    /**
     * Picks the right label s and the left label s1 by the first matching state or substate
     * condition. s1 is drawn at the bottom-left (2, 159) and s at the bottom-right (126, 159).
     */
    static void drawSoftKeys() {
        String s = " ";
        // Only states 14 and 15 show string 232 on the right. The listed menu and dialog contexts
        // show 193, and everything else is blank.
        if(Game.state == 3 || Game.state == 16 || Game.state == 17 || (Game.state == 11 && (Unit.dialogText != null || Game.subState > 0))) {
            s = " ";
        } else if(Game.state == 14 || Game.state == 15) {
            s = GloftMMN2.getString(232);
        } else if(Game.subState == 74 || Game.subState == 17 || (Game.state == 10 && Game.screenMode == 13)) {
            s = " ";
        } else
        if((Game.state == 10 && Game.screenMode != 13) || (Game.state == 11 && Unit.dialogText == null && Game.subState != 90) || Game.subState == 32 || Game.subState == 3 || Game.subState == 4 || Game.subState == 34 || Game.subState == 16 || (Game.state == 9 && Game.subState == 31)) {
            s = GloftMMN2.getString(193);
        } else if(Game.state == 6) {
            s = " ";
        } else if(Game.state == 8 && Game.subState != 0) {
            s = " ";
        } else if(Game.state == 5 || Game.state == 21) {
            s = " ";
        } else if(Game.state != 8) {
            s = "";
        }

        String s1 = " ";
        // Condition order sets priority: a context that matches several conditions uses the
        // earliest.
        if(Game.state == 16 || Game.state == 17 || (Game.state == 11 && Unit.dialogText != null) || (Game.state == 10 && Game.screenMode == 13) || Game.state == 3 || (!(Game.state == 9) && Game.subState == 91)) {
            s1 = GloftMMN2.getString(234);
        } else if(Game.state == 14 || Game.state == 5 || Game.state == 21) {
            s1 = " ";
        } else if(Game.subState == 74) {
            s1 = GloftMMN2.getString(195);
        } else if(Game.state == 15 || Game.subState == 17) {
            s1 = GloftMMN2.getString(194);
        } else if(Game.state == 11 && Unit.dialogText == null) {
            if(Game.subState <= 0) {
                s1 = GloftMMN2.getString(178);
            }

            if(Game.subState == 90) {
                s1 = GloftMMN2.getString(234);
            }
        } else if(Game.subState == 3 || Game.subState == 4 || Game.subState == 34 || Game.subState == 16 || Game.subState == 32 || Game.subState == 92 || (Game.subState == 35 && Unit.dialogText != null) || Game.state == 6 || (Game.state == 13 && Game.previousSubState < 4)) {
            s1 = GloftMMN2.getString(195);
        } else if(Game.state == 6) {
            s1 = GloftMMN2.getString(221);
        } else if(Game.state == 8 && Game.subState != 0) {
            s1 = " ";
        } else if(Game.state == 9 && Unit.characterUnlocked[Game.selectedTab] == 1 && Game.subState == 31) {
            s1 = GloftMMN2.getString(195);
        } else if(Game.state != 10 && Game.state != 8) {
            s1 = "";
        }

        Game.font.drawString(Game.graphics, s1, 2, 159, 36, 0);
        Game.font.drawString(Game.graphics, s, 126, 159, 40, 0);
    }
    /**
     * Loads the background once from resource 1 of "/0" and releases the resource after reading.
     * Later calls reuse the cached image. Each call fills the screen with 0 and draws the image at
     * the top-left (anchor 20 is TOP|LEFT). It always returns 1.
     */
    static int drawLoadingScreen() {
        if(Game.backgroundImage == null) {
            GloftMMN2.openResource("/0");
            byte[] image = GloftMMN2.readResource(1);
            GloftMMN2.release();
            Game.backgroundImage = Image.createImage(image, 0, image.length);
        }
        Game.fillScreen(0);
        Game.graphics.drawImage(Game.backgroundImage, 0, 0, 20);
        return 1;
    }
}
