/**
 * Turns pointer events into game key presses and selection changes. onPress, onDrag and onRelease
 * record the point in static fields with a phase: 0 from onPress, 1 from onDrag and 2 from
 * onRelease. In room state 0 they also set a walking target. update then works in three steps. It
 * builds the touch areas for the current screen and room state, tests the point against the keyMap
 * slots and the screen's own areas, and either writes a selection index into GameData or sends a
 * key code to the GameData given to the constructor. At its end, phase 1 is turned back to -1, and
 * a change of screen or room state clears the key slots and hit areas. Most fields are static, so
 * handlers share them.
 */
final class TouchInputHandler {
    /**
     * Set by each pointer callback and cleared at the end of every update, so it is true only
     * between an event and the next update.
     */
    public static boolean touchPressed = false;
    /**
     * Raised by every pointer callback, and by pressShopArea when a shop cell is chosen.
     */
    public static boolean touchDirty = false;
    /**
     * Positive values make pressTargetArea ignore taps. pressTargetArea itself sets 3 when a
     * phase-1 tap lands on an area whose slot is 0 or more, so further target taps are dropped
     * while it stays positive.
     */
    public static int pendingAction = -1;
    /**
     * lastScreen and lastActiveSlot are written only at the end of the dispatch block in update,
     * which paths leaving through skipReset bypass. A difference from the current screen or active
     * slot drops the touch and any movement.
     */
    private static int lastScreen = -1;
    private static int lastActiveSlot = -1;
    /**
     * lastScreenId and lastRoomState are compared on every update, whatever path it took. A change
     * clears all key slots and hit areas.
     */
    private static int lastScreenId = -1;
    private static int lastRoomState = -1;
    /**
     * Set after update has sent a movement key in room state 0. It keeps update's touch block
     * running when no fresh event is pending, so walking goes on being steered toward the target.
     */
    private static boolean directionHeld = false;
    /**
     * Codes released together by releaseNavKeys. They include 49, 51, 55 and 57, the codes update
     * sends when the target is off by more than 256 on both axes.
     */
    private static int[] navKeyCodes = new int[]{1, 6, 2, 5, 49, 51, 55, 57};
    /**
     * World coordinates built by setTargetFromTouch; -1 marks no target. update treats the target
     * as reached when both differences from the canvas position are at most 256, which is 16
     * screen pixels with four fractional bits.
     */
    public static int targetX = 0;
    public static int targetY = 0;
    /**
     * Set when a tap inside the play band yields a target. update chooses movement keys only while
     * this is true and moving is false.
     */
    public static boolean hasTarget = false;
    /**
     * Instance state for stuck detection in room state 0. Each pass copies playerX into
     * prevPlayerX before reading the new position, and stuckCount counts consecutive passes where
     * both stayed equal.
     */
    private int prevPlayerX = -1;
    private int prevPlayerY = -1;
    private int playerX = -2;
    private int playerY = -2;
    private int stuckCount = 0;
    /**
     * A single area reused by setMenuArea. In room state 0, a phase-1 tap inside it sends its key
     * and drops the target.
     */
    private static TouchArea menuArea = null;
    /**
     * Fixed-size list of the current screen's tap areas; only the first hitAreaCount entries are
     * filled. addHitAreaWithKey drops new areas once hitAreaCapacity is reached or after
     * clearHitAreas has set the list to null.
     */
    private static TouchArea[] hitAreas = null;
    private static int hitAreaCount = 0;
    private static int hitAreaCapacity = 0;
    /**
     * Last pointer position in screen pixels. resetTouch parks it at -1000, -1000 after a key is
     * sent, so the remaining tests in the same update use that point instead of the tap.
     */
    public static int touchX = -1;
    public static int touchY = -1;
    /**
     * -1 means no pending event. Most handlers send a key only in phase 1 and otherwise just move
     * a selection. prevTouchPhase keeps the phase from before the latest event.
     */
    private static int touchPhase = -1;
    private static int prevTouchPhase = -1;
    /**
     * Set by commitTarget once the canvas has been told to walk to the target. While it is true,
     * update re-applies the pad state and ends movement when the canvas stops accepting it.
     */
    public static boolean moving = false;
    /**
     * Receives keys from sendKey and pressKeySlot. It is static and assigned by the constructor,
     * so the last handler built picks the receiver for all of them.
     */
    private static GameData keySink = null;
    /**
     * Only a positive value lets room state 5 search the hit areas through handleScroll.
     */
    private int scrollDelta;
    /**
     * Rows for screen 6, built once and then kept. buildLetterGrid sets the field back to null, so
     * handleListTap switches to the letter grid.
     */
    public static TouchArea[] listAreas = null;
    /**
     * Built lazily by update in room states 24 and 30 and only while null. charAreas and
     * charSlotAreas take their width from the screenHeight seen at that moment.
     */
    private static TouchArea[] charAreas = null;
    private static TouchArea[] charSlotAreas = null;
    private static TouchArea[] pageAreas = null;
    /**
     * Set by handleCharTap on any hit on a character row.
     */
    static boolean customCharChanged = false;
    // Each row: {x, y, width, height, keyCode, active, mode}
    private static int[][] keyMap = new int[][]{{-1, -1, -1, -1, 48, 0, 0}, {-1, -1, -1, -1, 49, 0, 0}, {-1, -1, -1, -1, 50, 0, 0}, {-1, -1, -1, -1, 51, 0, 0}, {-1, -1, -1, -1, 52, 0, 0}, {-1, -1, -1, -1, 53, 0, 0}, {-1, -1, -1, -1, 54, 0, 0}, {-1, -1, -1, -1, 55, 0, 0}, {-1, -1, -1, -1, 56, 0, 0}, {-1, -1, -1, -1, 57, 0, 0}, {-1, -1, -1, -1, 35, 0, 0}, {-1, -1, -1, -1, 42, 0, 0}, {-1, -1, -1, -1, -6, 0, 0}, {-1, -1, -1, -1, -7, 0, 0}};
    /**
     * Set when a phase-1 touch lands in an active key slot whose mode is neither 0 nor 100. The
     * slot is not pressed, and when several such slots match, the last one scanned is kept.
     */
    public static int pendingKeyIndex = -1;
    public static int pendingMode = -1;
    /**
     * Index of the last area that pickAreaKey matched.
     */
    public static int lastHitIndex = -1;
    /**
     * A permutation of 0 to 25 set by buildLetterGrid. Grid cell i sends 65 plus entry i, so the
     * 26 cells send the codes 65 to 90 once each.
     */
    public static int[] letterOrder;
    /**
     * Thirteen cells built on first use when selectedIndex is 3, then kept.
     */
    private static TouchArea[] shopAreas;
    /**
     * Rebuilt on every update in room state 41 when shopMode is 0. Rows 0 and 2 send 1, and row 1
     * sends 53.
     */
    private static TouchArea[] groupAreas = null;

    /**
     * The sink goes into the static keySink and replaces whatever an earlier handler set.
     */
    public TouchInputHandler(GameData gameData) {
        keySink = gameData;
    }

    /**
     * A press starts phase 0. In room state 0, setTargetFromTouch clears the old target before
     * setting the new one. Keypad.press also receives the point.
     */
    public final void onPress(int x, int y) {
        touchX = x;
        touchY = y;
        // The previous phase is kept so update can spot a phase-1 event that directly follows a
        // release (prevTouchPhase 2) and skip pressing mode-100 slots for it.
        prevTouchPhase = touchPhase;
        touchPhase = 0;
        touchDirty = true;
        touchPressed = true;
        this.setTargetFromTouch(touchX, touchY);
        Keypad.press(touchX, touchY);
    }

    /**
     * A drag sets phase 1, the phase that makes most handlers send a key. It also clears
     * GameData's pending state and passes the point to Keypad.release.
     */
    public final void onDrag(int x, int y) {
        touchX = x;
        touchY = y;
        prevTouchPhase = touchPhase;
        touchPhase = 1;
        GameData.clearPendingState();
        touchPressed = true;
        touchDirty = true;
        this.setTargetFromTouch(touchX, touchY);
        Keypad.release(touchX, touchY);
    }

    /**
     * A release sets phase 2, which the handlers treat like a press: they move the selection
     * without sending a key.
     */
    public final void onRelease(int x, int y) {
        touchX = x;
        touchY = y;
        prevTouchPhase = touchPhase;
        touchPressed = true;
        touchPhase = 2;
        touchDirty = true;
        this.setTargetFromTouch(touchX, touchY);
        Keypad.release(touchX, touchY);
    }

    private static void resetTouch() {
        touchX = -1000;
        touchY = -1000;
    }

    /**
     * Replaces any existing list, so areas added before are lost, and the count restarts at 0.
     */
    public static void allocHitAreas(int capacity) {
        hitAreas = new TouchArea[capacity];
        hitAreaCapacity = capacity;
        hitAreaCount = 0;
    }

    /**
     * After this, addHitAreaWithKey ignores calls and every search through hitAreas misses until
     * allocHitAreas runs again. buildLetterGrid uses the null list as its cue to rebuild.
     */
    private static void clearHitAreas() {
        hitAreas = null;
        hitAreaCount = 0;
    }

    /**
     * Areas added here carry slot -1, so in pressTargetArea a phase-1 tap on them sends their key
     * instead of setting pendingAction.
     */
    public final void addHitArea(int x, int y, int width, int height, int action) {
        addHitAreaWithKey(x, y, width, height, action, -1);
    }

    /**
     * Extra areas are dropped without error. Example: allocHitAreas(4) followed by five calls
     * keeps the first four, and hitAreaCount stays at 4.
     */
    public static void addHitAreaWithKey(int x, int y, int width, int height, int action, int slot) {
        if (hitAreaCount == hitAreaCapacity || hitAreas == null) {
            return;
        }
        hitAreas[hitAreaCount] = new TouchArea(x, y, width, height, action, slot);
        ++hitAreaCount;
    }

    /**
     * The first area in insertion order that contains the point wins, so overlapping areas favour
     * the earlier one. Phases 0 and 2 store the index in stateArray[14], and phase 1 sends the
     * area's key and discards the list. Returns the index, or -1 on a miss or when there is no
     * list.
     */
    private int pressHitArea(int x, int y) {
        int found = -1;
        if (hitAreas == null) return -1;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(x, y)) continue;
            found = i;
            break;
        }
        if (found < 0) return found;
        switch (touchPhase) {
            case 0: {
                GameData.stateArray[14] = (byte)found;
                GameData.stateDirty = true;
                return found;
            }
            case 1: {
                TouchInputHandler.sendKey(hitAreas[found].keyCode);
                TouchInputHandler.clearHitAreas();
                TouchInputHandler.resetTouch();
                return found;
            }
            case 2: {
                GameData.stateArray[14] = (byte)found;
                GameData.stateDirty = true;
                return found;
            }
        }
        return found;
    }

    /**
     * Called from update only after room states 7 and 26. Any phase selects. Indexes 0 to 3 pick
     * one of GameData's four item targets and reset selectedSlot, and index 2 also resets subSlot
     * and extraSlot. Larger indexes change only selectedIndex, which is stored as a byte.
     */
    private static int selectNavIndex(int x, int y) {
        int found = -1;
        if (hitAreas == null) return -1;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(x, y)) continue;
            found = i;
            break;
        }
        if (found < 0) return found;
        switch (touchPhase) {
            case 0: 
            case 1: 
            case 2: {
                GameData.selectedIndex = (byte)found;
                switch (GameData.selectedIndex) {
                    case 0: {
                        GameData.currentTarget = GameData.itemPrimary;
                        GameData.selectedSlot = 0;
                        break;
                    }
                    case 1: {
                        GameData.currentTarget = GameData.itemSecondary;
                        GameData.selectedSlot = 0;
                        break;
                    }
                    case 2: {
                        GameData.currentTarget = GameData.itemThird;
                        GameData.subSlot = 0;
                        GameData.selectedSlot = 0;
                        GameData.extraSlot = 0;
                        break;
                    }
                    case 3: {
                        GameData.currentTarget = GameData.itemFourth;
                        GameData.selectedSlot = 0;
                        break;
                    }
                }
                GameData.stateDirty = true;
                return found;
            }
        }
        return found;
    }

    /**
     * Returns -1 without searching while pendingAction is positive. On a hit, slotChanged is
     * cleared and is set again only when a phase-1 tap sends a key. Phases 0 and 2 only move
     * slotIndexes[1]. In phase 1, an area with slot 0 or more sets pendingAction to 3 without
     * sending a key, and one with a negative slot sends its own key.
     */
    private int pressTargetArea(int x, int y) {
        if (pendingAction > 0) {
            return -1;
        }
        int found = -1;
        if (hitAreas == null) return -1;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(x, y)) continue;
            found = i;
            break;
        }
        if (found < 0) return found;
        GameData.slotChanged = false;
        switch (touchPhase) {
            case 0: {
                GameData.slotIndexes[1] = (byte)found;
                GameData.stateDirty = true;
                return found;
            }
            case 1: {
                if (hitAreas[found].slot >= 0) {
                    GameData.slotIndexes[1] = (byte)found;
                    GameData.stateDirty = true;
                    pendingAction = 3;
                    TouchInputHandler.clearHitAreas();
                    TouchInputHandler.resetTouch();
                    return found;
                }
                GameData.slotIndexes[1] = (byte)found;
                GameData.slotChanged = true;
                GameData.stateDirty = true;
                TouchInputHandler.sendKey(hitAreas[found].keyCode);
                TouchInputHandler.clearHitAreas();
                TouchInputHandler.resetTouch();
                return found;
            }
            case 2: {
                GameData.slotIndexes[1] = (byte)found;
                GameData.stateDirty = true;
                return found;
            }
        }
        return found;
    }

    /**
     * After the key, the point is parked and the hit list dropped. Later area searches in the same
     * update therefore find no list, and the screen has to rebuild its areas.
     */
    private static void sendKey(int key) {
        keySink.keyPressed(key);
        TouchInputHandler.resetTouch();
        TouchInputHandler.clearHitAreas();
    }

    /**
     * Returns -1 when there is no slot array. update() compares the result with lastActiveSlot to
     * detect a mode change.
     */
    private static int getActiveSlot() {
        if (GameData.slotIndexes != null) {
            return GameData.slotIndexes[0];
        }
        return -1;
    }

    /**
     * Releases through the shared key listener rather than keySink, ending any movement key left
     * held from an earlier pass.
     */
    private static void releaseNavKeys() {
        for (int i = 0; i < navKeyCodes.length; ++i) {
            GloftMMN2.keyListener.keyReleased(navKeyCodes[i]);
        }
    }

    /**
     * Areas built in the first switch are searched later in the same call. The touch block runs
     * only with a pending phase, or while moving, or while a direction is held. The phase and
     * change checks at the end run on every call.
     */
    public final void update() {
        switch (GameData.currentScreen) {
            // Screen 4 builds areas by room state, read from stateArray[0].
            case 4: {
                switch (GameData.stateArray[0]) {
                    case 7: {
                        // Four areas in a row, 121 pixels apart from x 75, all sending 53. They
                        // are reallocated on every pass, which also replaces any other hit list.
                        TouchInputHandler.allocHitAreas(4);
                        this.addHitArea(75, 45, 80, 60, 53);
                        this.addHitArea(196, 45, 80, 60, 53);
                        this.addHitArea(317, 45, 80, 60, 53);
                        this.addHitArea(438, 45, 80, 60, 53);
                        break;
                    }
                    case 24: {
                        // Built once; later passes reuse the same rows.
                        if (charAreas != null) break;
                        charAreas = new TouchArea[4];
                        TouchInputHandler.charAreas[0] = new TouchArea(5, 144, GameData.screenHeight - 5, 29, 53);
                        TouchInputHandler.charAreas[1] = new TouchArea(5, 194, GameData.screenHeight - 5, 29, 53);
                        TouchInputHandler.charAreas[2] = new TouchArea(5, 239, GameData.screenHeight - 5, 29, 53);
                        TouchInputHandler.charAreas[3] = new TouchArea(5, 285, GameData.screenHeight - 5, 29, 53);
                        break;
                    }
                    case 30: {
                        // Page cells are built only when roomPageCount differs from roomPageTotal,
                        // the same test handlePageTap makes before reading them. There are four 85
                        // by 52 cells, 91 pixels apart from x 22, each sending 1.
                        if (pageAreas == null && GameData.roomPageCount != GameData.roomPageTotal) {
                            pageAreas = new TouchArea[4];
                            TouchInputHandler.pageAreas[0] = new TouchArea(22, 40, 85, 52, 1);
                            TouchInputHandler.pageAreas[1] = new TouchArea(113, 40, 85, 52, 1);
                            TouchInputHandler.pageAreas[2] = new TouchArea(204, 40, 85, 52, 1);
                            TouchInputHandler.pageAreas[3] = new TouchArea(295, 40, 85, 52, 1);
                        }
                        if (charSlotAreas != null) break;
                        // Three rows 32 pixels apart from y 320, each sending 1.
                        charSlotAreas = new TouchArea[3];
                        TouchInputHandler.charSlotAreas[0] = new TouchArea(5, 320, GameData.screenHeight - 5, 29, 1);
                        TouchInputHandler.charSlotAreas[1] = new TouchArea(5, 352, GameData.screenHeight - 5, 29, 1);
                        TouchInputHandler.charSlotAreas[2] = new TouchArea(5, 384, GameData.screenHeight - 5, 29, 1);
                        break;
                    }
                    case 41: {
                        // shopMode 0 gives three group rows. Any other mode uses the letter grid,
                        // which is built only while hitAreas is null.
                        if (GameData.shopMode == 0) {
                            groupAreas = new TouchArea[3];
                            groupAreas[0] = new TouchArea(8, 77, 625, 35, 1);
                            groupAreas[1] = new TouchArea(8, 114, 625, 35, 53);
                            groupAreas[2] = new TouchArea(8, 182, 625, 35, 1);
                            break;
                        }
                        this.buildLetterGrid();
                        break;
                    }
                }
                break;
            }
            case 6: {
                // Clearing first makes buildLetterGrid rebuild the grid on every pass, since it
                // returns early while a list exists.
                if (GameData.slotIndexes[0] == 2) {
                    TouchInputHandler.clearHitAreas();
                    this.buildLetterGrid();
                    break;
                }
                // A negative slotEnabled entry for the row held in stateArray[3] deactivates key
                // slots 4 and 6.
                if (GameData.slotEnabled[GameData.stateArray[3]] < 0) {
                    TouchInputHandler.clearKeySlot(4);
                    TouchInputHandler.clearKeySlot(6);
                }
                if (listAreas != null) break;
                // Thirteen rows: five full-width rows from y 48, then four lines each split into a
                // 608-wide left cell and a 180-wide cell at x 610. handleListTap stores the
                // matched row index in stateArray[3].
                listAreas = new TouchArea[13];
                TouchInputHandler.listAreas[0] = new TouchArea(5, 48, GameData.screenHeight - 5, 34, 53);
                TouchInputHandler.listAreas[1] = new TouchArea(5, 88, GameData.screenHeight - 5, 34, 53);
                TouchInputHandler.listAreas[2] = new TouchArea(5, 134, GameData.screenHeight - 5, 34, 53);
                TouchInputHandler.listAreas[3] = new TouchArea(5, 173, GameData.screenHeight - 5, 34, 53);
                TouchInputHandler.listAreas[4] = new TouchArea(5, 221, GameData.screenHeight - 5, 34, 53);
                TouchInputHandler.listAreas[5] = new TouchArea(5, 260, 608, 34, 53);
                TouchInputHandler.listAreas[6] = new TouchArea(610, 260, 180, 34, 53);
                TouchInputHandler.listAreas[7] = new TouchArea(5, 299, 608, 34, 53);
                TouchInputHandler.listAreas[8] = new TouchArea(610, 299, 180, 34, 53);
                TouchInputHandler.listAreas[9] = new TouchArea(5, 338, 608, 34, 53);
                TouchInputHandler.listAreas[10] = new TouchArea(610, 338, 180, 34, 53);
                TouchInputHandler.listAreas[11] = new TouchArea(5, 377, 608, 34, 53);
                TouchInputHandler.listAreas[12] = new TouchArea(610, 377, 180, 34, 53);
                break;
            }
            case 8: {
                // Only item mode 0 with at least one item builds this layout. Only three positions
                // are defined, so any later item reuses the position of the previous one. An
                // itemFlags value of -1 marks an item that pressItemArea will not apply.
                if (GameData.itemList.length <= 0 || GameData.itemMode != 0) break;
                GameData.itemFlags = new int[GameData.itemList.length];
                TouchInputHandler.allocHitAreas(GameData.itemList.length);
                int x = -1;
                int y = -1;
                for (int i = 0; i < GameData.itemList.length; ++i) {
                    switch (i) {
                        case 0: {
                            x = 153;
                            y = 65;
                            break;
                        }
                        case 1: {
                            x = 140;
                            y = 292;
                            break;
                        }
                        case 2: {
                            x = 309;
                            y = 149;
                        }
                    }
                    // Each item gets exactly one area, so area i and item i share an index in
                    // pressItemArea.
                    this.addHitArea(x, y, 128, 110, 53);
                    if (GameData.itemList[i][2] == 1) {
                        GameData.itemFlags[i] = -1;
                        continue;
                    }
                    GameData.itemFlags[i] = i;
                }
                break;
            }
        }
        // Also runs without a fresh touch while moving or while a direction key is held, so room
        // movement keeps stepping between touches.
        if (touchPhase >= 0 || moving || directionHeld) {
            // Scans keyMap rows in order for active slots that contain the point. hit tells the
            // room-movement code below that the touch belonged to a key and must not steer.
            boolean hit = false;
            int x = touchX;
            int y = touchY;
            int keyIndex = 0;
            while (true) {
                if (keyIndex >= keyMap.length) {
                    hit = false;
                    break;
                }
                // Mode-100 slots press on phase 1 or 2. A phase 1 that directly follows a release
                // only counts as a hit and presses nothing.
                if (TouchInputHandler.isKeyActive(keyIndex) && TouchInputHandler.inKeyArea(keyIndex, x, y) && keyMap[keyIndex][6] == 100 && (touchPhase == 1 || touchPhase == 2)) {
                    if (prevTouchPhase == 2 && touchPhase == 1) {
                        hit = true;
                        break;
                    }
                    // pressKeySlot already clears every slot. In room state 0, the movement keys
                    // are also released so that none stays held after the press.
                    TouchInputHandler.pressKeySlot(keyIndex);
                    if (GameData.currentScreen == 4 && GameData.stateArray[0] == 0) {
                        TouchInputHandler.releaseNavKeys();
                    }
                    TouchInputHandler.clearAllKeySlots();
                    hit = true;
                    break;
                }
                // A phase-1 touch on a slot with any other nonzero mode is only recorded, in
                // pendingMode 3 and pendingKeyIndex. The scan continues, so a later slot can still
                // match.
                if (TouchInputHandler.isKeyActive(keyIndex) && TouchInputHandler.inKeyArea(keyIndex, x, y) && touchPhase == 1) {
                    if (keyMap[keyIndex][6] != 0) {
                        pendingMode = 3;
                        pendingKeyIndex = keyIndex;
                        ++keyIndex;
                        continue;
                    }
                    TouchInputHandler.pressKeySlot(keyIndex);
                    if (GameData.currentScreen == 4 && GameData.stateArray[0] == 0) {
                        TouchInputHandler.releaseNavKeys();
                    }
                    TouchInputHandler.clearAllKeySlots();
                    hit = true;
                    break;
                }
                // Any other active slot containing the point, such as one under a phase-0 press,
                // counts as a hit without sending a key.
                if (TouchInputHandler.inKeyArea(keyIndex, x, y) && TouchInputHandler.isKeyActive(keyIndex)) {
                    hit = true;
                    break;
                }
                ++keyIndex;
            }
            // Leaving through skipReset bypasses the screen and slot change check below, while
            // leaving through screenSwitch still runs it.
            skipReset: {
                screenSwitch: switch (GameData.currentScreen) {
                    case 3: {
                        // Screen 3 dispatches on slotIndexes[0]. Values 0, 1 and 6 use the target
                        // areas, and 2 sends 53 on phase 1 and marks the event used.
                        switch (TouchInputHandler.getActiveSlot()) {
                            case 0: 
                            case 1: 
                            case 6: {
                                this.pressTargetArea(touchX, touchY);
                                break;
                            }
                            case 2: {
                                if (touchPhase == 1 && touchPhase == 1) {
                                    TouchInputHandler.sendKey(53);
                                    touchPhase = -1;
                                }
                            }
                        }
                        break;
                    }
                    case 4: {
                        System.out.println("GetRoomState() = " + GameData.stateArray[0]);
                        switch (GameData.stateArray[0]) {
                            case 0: {
                                // A touch that fell on a key slot leaves movement alone for this
                                // pass.
                                if (hit) break skipReset;
                                directionHeld = false;
                                this.prevPlayerX = this.playerX;
                                this.prevPlayerY = this.playerY;
                                // Canvas position, in the same fixed-point units as targetX and
                                // targetY.
                                int posX = GameCanvas.instance.screenX;
                                int posY = GameCanvas.instance.screenY;
                                this.playerX = posX;
                                this.playerY = posY;
                                // The menu area takes priority over walking, but only in phase 1.
                                if (menuArea != null && menuArea.contains(touchX, touchY) && touchPhase == 1) {
                                    TouchInputHandler.sendKey(menuArea.keyCode);
                                    hasTarget = false;
                                    break screenSwitch;
                                }
                                // Example: fifty-one passes in a row with an unchanged position
                                // bring stuckCount to 51. That is above 50, so the count resets,
                                // pending state is cleared and the movement keys are released.
                                if (this.prevPlayerX == this.playerX && this.prevPlayerY == this.playerY) {
                                    ++this.stuckCount;
                                    if (this.stuckCount > 50) {
                                        this.stuckCount = 0;
                                        GameData.clearPendingState();
                                        directionHeld = false;
                                        TouchInputHandler.releaseNavKeys();
                                        break skipReset;
                                    }
                                } else {
                                    this.stuckCount = 0;
                                }
                                // Arrival test. Example: a target of (1000, 2000) and a position
                                // of (900, 1800) differ by 100 and 200, both within 256, so the
                                // target is dropped. A negative target coordinate also counts as
                                // no target.
                                if (Math.abs(targetX - posX) <= 256 && Math.abs(targetY - posY) <= 256 || targetX < 0 || targetY < 0) {
                                    hasTarget = false;
                                    moving = false;
                                    TouchInputHandler.releaseNavKeys();
                                    break skipReset;
                                }
                                // The pad state is written and pushed to GameData before any key
                                // is chosen. While moving, the same values are written again, and
                                // movement stops once the canvas refuses to move or leaves
                                // canvasState 3.
                                GameData.dpadUp = 1;
                                GameData.dpadDown = 1;
                                GameData.dpadLeft = 1;
                                GameData.dpadRight = 0;
                                GameData.dpadFire = 0;
                                GameData.refreshState();
                                GameData.syncState();
                                if (moving) {
                                    GameData.dpadUp = 1;
                                    GameData.dpadDown = 1;
                                    GameData.dpadLeft = 1;
                                    GameData.dpadRight = 0;
                                    GameData.dpadFire = 0;
                                    GameData.refreshState();
                                    GameData.syncState();
                                    if (!GameCanvas.instance.canMove() || 3 != GameCanvas.canvasState) {
                                        moving = false;
                                        hasTarget = false;
                                        TouchInputHandler.resetTarget();
                                    }
                                    break skipReset;
                                }
                                // Without commitTarget's movement, walking is driven by key codes:
                                // the previous key is released and one direction is chosen for
                                // this pass.
                                directionHeld = false;
                                if (!hasTarget) break skipReset;
                                TouchInputHandler.releaseNavKeys();
                                // Within 256 horizontally, only vertical movement is chosen: 50
                                // when the target is above, 56 when it is below, and nothing when
                                // it is also within 256 vertically.
                                if (Math.abs(targetX - posX) < 256) {
                                    if (Math.abs(targetY - posY) <= 256) break skipReset;
                                    if (targetY < posY) {
                                        directionHeld = true;
                                        TouchInputHandler.sendKey(50);
                                        break skipReset;
                                    }
                                    directionHeld = true;
                                    TouchInputHandler.sendKey(56);
                                    break skipReset;
                                }
                                // When the target is more than 256 off on both axes, one of four
                                // codes is chosen by quadrant. Neither difference is zero here, so
                                // one of the four tests matches. Example: a target to the left of
                                // and above the player sends 49.
                                if (Math.abs(targetY - posY) > 256) {
                                    if (targetX < posX && targetY < posY) {
                                        directionHeld = true;
                                        TouchInputHandler.sendKey(49);
                                        break skipReset;
                                    }
                                    if (targetX > posX && targetY < posY) {
                                        directionHeld = true;
                                        TouchInputHandler.sendKey(51);
                                        break skipReset;
                                    }
                                    if (targetX < posX && targetY > posY) {
                                        directionHeld = true;
                                        TouchInputHandler.sendKey(55);
                                        break skipReset;
                                    }
                                    if (targetX > posX && targetY > posY) {
                                        directionHeld = true;
                                        TouchInputHandler.sendKey(57);
                                        break skipReset;
                                    }
                                }
                                // More than 256 off horizontally but within 256 vertically: 52
                                // when the target is to the left, 54 when it is to the right.
                                if (Math.abs(targetX - posX) > 256) {
                                    if (targetX < posX) {
                                        TouchInputHandler.sendKey(52);
                                        directionHeld = true;
                                        break skipReset;
                                    }
                                    TouchInputHandler.sendKey(54);
                                    directionHeld = true;
                                    break skipReset;
                                }
                                if (Math.abs(targetX - posX) < 256) {
                                    if (targetY < posY) {
                                        TouchInputHandler.sendKey(50);
                                        directionHeld = true;
                                        break skipReset;
                                    }
                                    TouchInputHandler.sendKey(52);
                                    directionHeld = true;
                                    break skipReset;
                                }
                                // With the vertical difference within 256, only a horizontal key
                                // can apply. A horizontal difference of exactly 256 sends none and
                                // leaves through screenSwitch, so the change check still runs.
                                if (Math.abs(targetY - posY) <= 256) {
                                    directionHeld = true;
                                    if (targetX - posX > 256) {
                                        TouchInputHandler.sendKey(54);
                                        break skipReset;
                                    }
                                    if (posX - targetX <= 256) break screenSwitch;
                                    TouchInputHandler.sendKey(52);
                                    break skipReset;
                                }
                                if (posY - targetY > 256) {
                                    directionHeld = true;
                                    TouchInputHandler.sendKey(50);
                                    if (posX - targetX > 256) {
                                        TouchInputHandler.sendKey(52);
                                        break skipReset;
                                    }
                                    if (targetX - posX > 256) {
                                        TouchInputHandler.sendKey(54);
                                        break skipReset;
                                    }
                                    break skipReset;
                                }
                                if (targetY - posY <= 256) break screenSwitch;
                                directionHeld = true;
                                TouchInputHandler.sendKey(56);
                                if (posX - targetX > 256) {
                                    TouchInputHandler.sendKey(52);
                                    break skipReset;
                                }
                                if (targetX - posX <= 256) break skipReset;
                                TouchInputHandler.sendKey(54);
                                break skipReset;
                            }
                            case 4: {
                                // Room state 4 selects among the hit areas, but only while
                                // stateArray[58] is above 0.
                                this.handleItemTap();
                                break screenSwitch;
                            }
                            case 5: {
                                // Room state 5 searches only when setScroll has stored a positive
                                // delta.
                                if (this.scrollDelta <= 0) break screenSwitch;
                                this.handleScroll();
                                break screenSwitch;
                            }
                            case 6: {
                                this.pressHitArea(touchX, touchY);
                                break screenSwitch;
                            }
                            // Room states 7 and 26 leave only the room-state switch and go on to
                            // selectNavIndex and the shop cells below.
                            case 7: {
                                break;
                            }
                            case 10: 
                            case 12: 
                            case 13: 
                            case 14: 
                            case 15: 
                            case 16: 
                            case 17: 
                            case 21: 
                            case 22: 
                            case 27: 
                            case 29: 
                            case 37: 
                            // These room states all share the target-area handling.
                            case 42: {
                                this.pressTargetArea(touchX, touchY);
                                break screenSwitch;
                            }
                            case 24: {
                                this.handleCharTap();
                                break screenSwitch;
                            }
                            case 26: {
                                break;
                            }
                            case 30: {
                                // Room state 30 has two area sets. Both handlers run, the slot
                                // rows first and then the page cells.
                                this.handleCharSlotTap();
                                this.handlePageTap();
                                break screenSwitch;
                            }
                            case 34: {
                                // Sends 53 on phase 1 and marks the event used.
                                if (touchPhase != 1 || touchPhase != 1) break screenSwitch;
                                TouchInputHandler.sendKey(53);
                                touchPhase = -1;
                                break screenSwitch;
                            }
                            case 41: {
                                this.handleGroupTap();
                                break screenSwitch;
                            }
                            case 43: {
                                this.pressSelectArea(touchX, touchY);
                                break screenSwitch;
                            }
                            default: {
                                break screenSwitch;
                            }
                        }
                        // Reached only from room states 7 and 26.
                        TouchInputHandler.selectNavIndex(touchX, touchY);
                        if (GameData.selectedIndex == 3) {
                            // Cells 0 to 2 have zero size. Cells 3 to 5 form a row at y 171 and
                            // cells 6 to 12 a row at y 294, each cell 46 pixels square and 51
                            // pixels from the next.
                            if (shopAreas == null) {
                                shopAreas = new TouchArea[13];
                                TouchInputHandler.shopAreas[0] = new TouchArea(0, 0, 0, 0, 0);
                                TouchInputHandler.shopAreas[1] = new TouchArea(0, 0, 0, 0, 0);
                                TouchInputHandler.shopAreas[2] = new TouchArea(0, 0, 0, 0, 0);
                                TouchInputHandler.shopAreas[3] = new TouchArea(384, 171, 46, 46, 0);
                                TouchInputHandler.shopAreas[4] = new TouchArea(435, 171, 46, 46, 0);
                                TouchInputHandler.shopAreas[5] = new TouchArea(486, 171, 46, 46, 0);
                                TouchInputHandler.shopAreas[6] = new TouchArea(282, 294, 46, 46, 0);
                                TouchInputHandler.shopAreas[7] = new TouchArea(333, 294, 46, 46, 0);
                                TouchInputHandler.shopAreas[8] = new TouchArea(384, 294, 46, 46, 0);
                                TouchInputHandler.shopAreas[9] = new TouchArea(435, 294, 46, 46, 0);
                                TouchInputHandler.shopAreas[10] = new TouchArea(486, 294, 46, 46, 0);
                                TouchInputHandler.shopAreas[11] = new TouchArea(537, 294, 46, 46, 0);
                                TouchInputHandler.shopAreas[12] = new TouchArea(588, 294, 46, 46, 0);
                            }
                            TouchInputHandler.pressShopArea(touchX, touchY);
                        }
                        break;
                    }
                    case 6: {
                        this.handleListTap();
                        break;
                    }
                    case 8: {
                        this.pressItemArea(touchX, touchY);
                        break;
                    }
                    case 98: {
                        // On screen 98, phase 1 sends 53 when the active slot is 10 or 0.
                        if (TouchInputHandler.getActiveSlot() != 10 && TouchInputHandler.getActiveSlot() != 0 || touchPhase != 1) break;
                        TouchInputHandler.sendKey(53);
                        break;
                    }
                }
                // A change of screen or active slot since the last completed pass drops the touch,
                // the movement and the target flags, so a tap made on one screen does not act on
                // the next.
                if (lastScreen != GameData.currentScreen || lastActiveSlot != TouchInputHandler.getActiveSlot()) {
                    touchX = -1000;
                    touchY = -1000;
                    touchPhase = -1;
                    prevTouchPhase = -1;
                    moving = false;
                    directionHeld = false;
                    hasTarget = false;
                }
                lastScreen = GameData.currentScreen;
                lastActiveSlot = TouchInputHandler.getActiveSlot();
            }
            // Runs after every pass in room state 0, including skipReset exits. Coming within 256
            // on both axes ends the trip and clears the target.
            if (GameData.currentScreen == 4 && GameData.stateArray[0] == 0) {
                int posX = GameCanvas.instance.screenX;
                int posY = GameCanvas.instance.screenY;
                if (Math.abs(targetX - posX) <= 256 && Math.abs(targetY - posY) <= 256) {
                    hasTarget = false;
                    GameData.clearPendingState();
                    TouchInputHandler.resetTarget();
                }
            }
        }
        // Phase 1 acts for one pass only. Clearing the key slots also parks the point, so layouts
        // must set their slots again before the next drag counts.
        if (touchPhase == 1) {
            touchPhase = -1;
            TouchInputHandler.clearAllKeySlots();
        }
        // Unlike the lastScreen check, these run on every pass, so a screen or room-state change
        // always drops the key slots, the areas and any pending phase.
        if (GameData.currentScreen != lastScreenId) {
            lastScreenId = GameData.currentScreen;
            TouchInputHandler.clearAllKeySlots();
            TouchInputHandler.clearHitAreas();
            touchPhase = -1;
        } else {
            switch (GameData.currentScreen) {
                case 4: {
                    if (GameData.stateArray[0] != lastRoomState) {
                        lastRoomState = GameData.stateArray[0];
                        TouchInputHandler.clearAllKeySlots();
                        TouchInputHandler.clearHitAreas();
                        touchPhase = -1;
                    }
                    break;
                }
            }
        }
        touchPressed = false;
    }

    /**
     * The area is created once with key 53. Later calls only move and resize it, so its key stays
     * 53.
     */
    static void setMenuArea(int x, int y, int width, int height) {
        if (menuArea == null) {
            menuArea = new TouchArea(x, y, width, height, 53);
        }
        menuArea.x = x;
        menuArea.y = y;
        menuArea.width = width;
        menuArea.height = height;
    }

    /**
     * Only canvas states up to 3, excluding 2, accept a target. A target with both coordinates
     * above 0 starts the canvas walking with command 3 and sets moving, and hasTarget is dropped
     * so update stops choosing keys. Otherwise, and in every other canvas state, the target is
     * reset.
     */
    public final void commitTarget() {
        GameCanvas canvas = GameCanvas.instance;
        if (GameCanvas.canvasState <= 3 && GameCanvas.canvasState != 2) {
            if (targetX > 0 && targetY > 0) {
                hasTarget = false;
                GameData.clearPendingState();
                canvas.moveTo(targetX, targetY);
                canvas.setCommand(3);
                GameCanvas.pendingKey = -1;
                moving = true;
                return;
            }
            canvas.setCommand(-1);
            TouchInputHandler.resetTarget();
            return;
        }
        hasTarget = false;
        moving = false;
        TouchInputHandler.resetTarget();
    }

    /**
     * Also sends command -1 to the canvas, so it cancels any canvas movement command as well.
     */
    private static void resetTarget() {
        targetY = -1;
        targetX = -1;
        hasTarget = false;
        moving = false;
        GameCanvas.instance.setCommand(-1);
    }

    /**
     * Acts only in room state 0 of screen 4. A press clears the previous target first, while drags
     * and releases move it. Points with y from 37 to 443 become targets; example: x 100 with camX
     * 320 gives 1600 minus 320, which is 1280. In canvas states that refuse targets, the target is
     * cleared.
     */
    private void setTargetFromTouch(int x, int y) {
        if (GameData.currentScreen == 4 && GameData.stateArray[0] == 0) {
            if (GameCanvas.canvasState <= 3 && GameCanvas.canvasState != 2) {
                if (touchPhase == 0) {
                    TouchInputHandler.resetTarget();
                }
                if (y > 36 && y < 444) {
                    // Screen position converted to world coordinates (4 fractional bits)
                    targetX = (x << 4) - GameData.camX;
                    targetY = (y << 4) - GameData.camY;
                    touchX = x;
                    touchY = y;
                    hasTarget = true;
                }
                return;
            }
            hasTarget = false;
            moving = false;
            targetX = -1;
            targetY = -1;
        }
    }

    /**
     * Lays out four 45 by 45 pad slots around the centre, 54 pixels up and down and 52 left and
     * right, each shifted by 22 to centre it. Example: a centre of (100, 300) puts slot 2 at (78,
     * 224), slot 4 at (26, 278), slot 6 at (130, 278) and slot 8 at (78, 332).
     */
    public final void addPadAreas(int centerX, int centerY, int direction, int flags) {
        TouchInputHandler.setKeySlotSimple(2, centerX - 22, centerY - 54 - 22, 45, 45);
        TouchInputHandler.setKeySlotSimple(4, centerX - 52 - 22, centerY - 22, 45, 45);
        TouchInputHandler.setKeySlotSimple(6, centerX + 52 - 22, centerY - 22, 45, 45);
        TouchInputHandler.setKeySlotSimple(8, centerX - 22, centerY + 54 - 22, 45, 45);
        // Directions 0 to 3 choose slots 2, 6, 8 and 4; other values keep slot 0.
        int slot = 0;
        switch (direction) {
            case 0: {
                slot = 2;
                break;
            }
            case 1: {
                slot = 6;
                break;
            }
            case 2: {
                slot = 8;
                break;
            }
            case 3: {
                slot = 4;
                break;
            }
        }
        // The chosen slot is deactivated, and slot 5 becomes a 300-wide strip on its row. The
        // strip starts at the slot's x when flags has bit 0 or bit 2 set (5 & flags), and
        // otherwise 300 pixels further left. clearKeySlot keeps the coordinates, so the read after
        // it still sees the slot's position.
        int offset = (5 & flags) != 0 ? 0 : -300;
        TouchInputHandler.clearKeySlot(slot);
        TouchInputHandler.setKeySlotSimple(5, keyMap[slot][0] + offset, keyMap[slot][1], 300, 45);
    }

    /**
     * Only the first argument is kept.
     */
    public final void setScroll(int delta, int unused) {
        this.scrollDelta = delta;
    }

    /**
     * Unlike the other searches, this one walks the whole array and skips empty entries instead of
     * stopping at hitAreaCount. Every phase stores the index in stateArray[18], and phase 1 also
     * sends 53.
     */
    private void handleScroll() {
        int found = -1;
        if (hitAreas == null) return;
        for (int i = 0; i < hitAreas.length; ++i) {
            if (hitAreas[i] == null) continue;
            if (!hitAreas[i].contains(touchX, touchY)) continue;
            found = i;
            break;
        }
        if (found < 0) return;
        switch (touchPhase) {
            case 0: {
                GameData.stateArray[18] = found;
                break;
            }
            case 1: {
                GameData.stateArray[18] = found;
                TouchInputHandler.sendKey(53);
                break;
            }
            case 2: {
                GameData.stateArray[18] = found;
                break;
            }
        }
    }

    /**
     * Same layout as addPadAreas except for the direction mapping: 2 chooses slot 4 and 3 chooses
     * slot 8.
     */
    public final void addPadAreasAlt(int centerX, int centerY, int direction, int flags) {
        TouchInputHandler.setKeySlotSimple(2, centerX - 22, centerY - 54 - 22, 45, 45);
        TouchInputHandler.setKeySlotSimple(4, centerX - 52 - 22, centerY - 22, 45, 45);
        TouchInputHandler.setKeySlotSimple(6, centerX + 52 - 22, centerY - 22, 45, 45);
        TouchInputHandler.setKeySlotSimple(8, centerX - 22, centerY + 54 - 22, 45, 45);
        int slot = 0;
        switch (direction) {
            case 0: {
                slot = 2;
                break;
            }
            case 1: {
                slot = 6;
                break;
            }
            case 2: {
                slot = 4;
                break;
            }
            case 3: {
                slot = 8;
                break;
            }
        }
        int offset = (5 & flags) != 0 ? 0 : -300;
        TouchInputHandler.clearKeySlot(slot);
        TouchInputHandler.setKeySlotSimple(5, keyMap[slot][0] + offset, keyMap[slot][1], 300, 45);
    }

    /**
     * Works only when stateArray has more than 58 entries and entry 58 is above 0. Phases 0 and 2
     * store the index in stateArray[9], and phase 1 stores it and sends the area's key.
     */
    private void handleItemTap() {
        if (GameData.stateArray == null || GameData.stateArray.length <= 58 || GameData.stateArray[58] <= 0) return;
        int found = -1;
        if (hitAreas == null) return;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(touchX, touchY)) continue;
            found = i;
            break;
        }
        if (found < 0) return;
        switch (touchPhase) {
            case 0: {
                GameData.stateArray[9] = (byte)found;
                GameData.stateDirty = true;
                break;
            }
            case 1: {
                GameData.stateArray[9] = (byte)found;
                TouchInputHandler.sendKey(hitAreas[found].keyCode);
                TouchInputHandler.clearHitAreas();
                TouchInputHandler.resetTouch();
                break;
            }
            case 2: {
                GameData.stateArray[9] = (byte)found;
                GameData.stateDirty = true;
                break;
            }
        }
    }

    /**
     * Without list rows, a hit in the letter grid stores the cell's key in pendingSlot rather than
     * sending it. A 0 from pickAreaKey means a miss.
     */
    private void handleListTap() {
        if (listAreas == null) {
            int areaKey = TouchInputHandler.pickAreaKey(touchX, touchY);
            if (areaKey == 0) return;
            GameData.pendingSlot = areaKey;
            return;
        }
        // Every row containing the point is handled, with no break. Each hit moves stateArray[3]
        // into stateArray[4] and stores the row in stateArray[3], and phase 1 sends the row's key
        // when stateArray[4] already held that row. Example: with stateArray[3] at 2, a press on
        // row 5 leaves 2 and 5. A drag on row 5 then finds 2, sends no key and leaves 5 and 5, so
        // the next phase-1 event on row 5 sends the key.
        if (GameData.shopMode == 0 && TouchInputHandler.getActiveSlot() != 1) {
            for (int i = 0; i < listAreas.length; ++i) {
                if (!listAreas[i].contains(touchX, touchY) || GameData.stateArray == null) continue;
                if (touchPhase == 1 && GameData.stateArray[4] == i) {
                    TouchInputHandler.sendKey(listAreas[i].keyCode);
                }
                GameData.stateArray[4] = GameData.stateArray[3];
                GameData.stateArray[3] = i;
                GameData.stateDirty = true;
            }
        } else if (TouchInputHandler.getActiveSlot() == 1) {
            this.pressTargetArea(touchX, touchY);
        }
    }

    /**
     * charAreas must already exist, which happens in screen 4, room state 0 → 24. Rows 0 to 3 set
     * customCharIndex to 0, 4, 6 and 8. Phase 1 sends the key when customCharIndex already holds
     * the row's slot.
     */
    private void handleCharTap() {
        for (int i = 0; i < charAreas.length; ++i) {
            if (charAreas[i].contains(touchX, touchY) && GameData.stateArray != null) {
                // i + 1 << 1 groups as (i + 1) << 1, giving 4, 6 and 8 for rows 1 to 3, the same
                // values the switch below stores.
                if (touchPhase == 1 && GameData.customCharIndex == (i == 0 ? 0 : i + 1 << 1)) {
                    TouchInputHandler.sendKey(charAreas[i].keyCode);
                }
                int slot = 0;
                switch (i) {
                    case 0: {
                        slot = 0;
                        break;
                    }
                    case 1: {
                        slot = 4;
                        break;
                    }
                    case 2: {
                        slot = 6;
                        break;
                    }
                    case 3: {
                        slot = 8;
                    }
                }
                GameData.customCharIndex = slot;
                TouchInputHandler.customCharChanged = true;
                GameData.stateDirty = true;
            }
            System.out.println("s_game.customChar_currentIndex ::::::::::::::::::  " + GameData.customCharIndex);
        }
    }

    /**
     * In phase 1, tapping the row already current sends its key. Example: customStartIndex 3 and
     * row 2 give customItemIndex 5.
     */
    private void handleCharSlotTap() {
        for (int i = 0; i < charSlotAreas.length; ++i) {
            if (!charSlotAreas[i].contains(touchX, touchY) || GameData.stateArray == null) continue;
            // Here customCharIndex holds the row, 0 to 2, while handleCharTap stores 0, 4, 6 or 8
            // in the same field in room state 24.
            if (touchPhase == 1 && GameData.customCharIndex == i) {
                TouchInputHandler.sendKey(charSlotAreas[i].keyCode);
            }
            GameData.customCharIndex = i;
            GameData.customItemIndex = i + GameData.customStartIndex;
            GameData.stateDirty = true;
        }
        System.out.println("s_game.customChar_currentIndex::::::::::::::::::  " + GameData.customCharIndex);
        System.out.println("s_game.customChar_currentItemIndex::::::::::::::::::  " + GameData.customItemIndex);
        System.out.println("s_game.customChar_currentStartIndex::::::::::::::::::  " + GameData.customStartIndex);
    }

    /**
     * Any hit resets the custom indexes, even when stateArray is null. Tapping the current page
     * sends its key in phase 1.
     */
    private void handlePageTap() {
        if (GameData.roomPageCount == GameData.roomPageTotal) return;
        // No break: every page cell containing the point is handled.
        for (int i = 0; i < pageAreas.length; ++i) {
            if (!pageAreas[i].contains(touchX, touchY)) continue;
            GameData.customCharIndex = 0;
            GameData.customItemIndex = 0;
            GameData.customStartIndex = 0;
            if (GameData.stateArray == null) continue;
            if (touchPhase == 1 && GameData.pageIndex == i) {
                TouchInputHandler.sendKey(pageAreas[i].keyCode);
            }
            GameData.pageIndex = i;
            GameData.stateDirty = true;
        }
    }

    /**
     * Column 5 holds the active flag, so a cleared row fails even when the point is inside it.
     */
    private static boolean isKeyActive(int index) {
        if (keyMap[index][5] <= 0) return false;
        return true;
    }

    /**
     * The coordinates and key code stay, which addPadAreas relies on when it reads a cleared
     * slot's position.
     */
    public static void clearKeySlot(int index) {
        keyMap[index][5] = 0;
        keyMap[index][6] = 0;
    }

    /**
     * Mode 0 presses on a phase-1 touch and mode 100 on phase 1 or 2. Any other value only records
     * pendingKeyIndex.
     */
    public static void setKeySlot(int index, int x, int y, int width, int height, int mode) {
        keyMap[index][0] = x;
        keyMap[index][1] = y;
        keyMap[index][2] = width;
        keyMap[index][3] = height;
        keyMap[index][5] = 1;
        keyMap[index][6] = mode;
    }

    /**
     * Same as setKeySlot with mode 0.
     */
    public static void setKeySlotSimple(int index, int x, int y, int width, int height) {
        keyMap[index][0] = x;
        keyMap[index][1] = y;
        keyMap[index][2] = width;
        keyMap[index][3] = height;
        keyMap[index][5] = 1;
        keyMap[index][6] = 0;
    }

    /**
     * Both edges are inclusive, so a 45-wide slot at x 78 covers x 78 to 123. Activity is not
     * checked. A row never set keeps x and width at -1, so it would need x to be at least -1 and
     * at most -2, and it matches no point.
     */
    public static boolean inKeyArea(int index, int x, int y) {
        if (x < keyMap[index][0] || x > keyMap[index][0] + keyMap[index][2] || y < keyMap[index][1] || y > keyMap[index][1] + keyMap[index][3]) return false;
        return true;
    }

    /**
     * Rows 12 and 13 are tested by rectangle only, whether or not they are active.
     */
    public static boolean isInLeftSoftKey(int x, int y) {
        return TouchInputHandler.inKeyArea(12, x, y);
    }

    public static boolean isInRightSoftKey(int x, int y) {
        return TouchInputHandler.inKeyArea(13, x, y);
    }

    /**
     * Sends the key code from column 4, then drops the target, the point, the hit list and every
     * key slot.
     */
    public static void pressKeySlot(int index) {
        keySink.keyPressed(keyMap[index][4]);
        hasTarget = false;
        TouchInputHandler.resetTouch();
        TouchInputHandler.clearHitAreas();
        TouchInputHandler.clearAllKeySlots();
    }

    /**
     * Also parks the touch point.
     */
    private static void clearAllKeySlots() {
        for (int i = 0; i < keyMap.length; ++i) {
            TouchInputHandler.clearKeySlot(i);
        }
        TouchInputHandler.resetTouch();
    }

    /**
     * selectChanged is cleared on every call. Item mode 0 goes through itemFlags and skips areas
     * flagged -1, while mode 1 selects the raw area index. Phases 0 and 2 apply the choice without
     * a key, and phase 1 applies it and sends the area's key. Example: with itemList[1][2] equal
     * to 1, itemFlags[1] is -1, so in mode 0 a phase-0 tap on area 1 applies nothing but still
     * marks the state dirty.
     */
    private int pressItemArea(int x, int y) {
        int found = -1;
        GameData.selectChanged = false;
        if (hitAreas == null) return -1;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(x, y)) continue;
            found = i;
            break;
        }
        if (found < 0) return found;
        switch (touchPhase) {
            case 0: 
            case 2: {
                if (GameData.itemFlags.length > found && GameData.itemFlags[found] >= 0 && GameData.itemMode == 0) {
                    GameData.jumpTarget = GameData.itemFlags[found];
                    GameData.applyItem(0);
                    GameData.itemDirty = true;
                } else if (GameData.itemMode == 1) {
                    GameData.selectedItem = found;
                    GameData.selectChanged = true;
                    GameData.applySelect(0);
                }
                GameData.stateDirty = true;
                return found;
            }
            case 1: {
                if (GameData.itemFlags.length > found && GameData.itemFlags[found] >= 0 && GameData.itemMode == 0) {
                    GameData.jumpTarget = GameData.itemFlags[found];
                    GameData.applyItem(0);
                    GameData.itemDirty = true;
                    TouchInputHandler.sendKey(hitAreas[found].keyCode);
                    TouchInputHandler.clearHitAreas();
                    TouchInputHandler.resetTouch();
                    return found;
                }
                if (GameData.itemMode == 1) {
                    GameData.selectedItem = found;
                    GameData.selectChanged = true;
                    GameData.applySelect(0);
                    TouchInputHandler.sendKey(hitAreas[found].keyCode);
                    TouchInputHandler.clearHitAreas();
                    TouchInputHandler.resetTouch();
                }
                return found;
            }
        }
        return found;
    }

    /**
     * Returns 0 when there is no list or no hit, and callers treat 0 as no key. A hit parks the
     * point and records the area index.
     */
    private static int pickAreaKey(int x, int y) {
        int found = -1;
        if (hitAreas == null) return 0;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(x, y)) continue;
            found = i;
            break;
        }
        if (found < 0) return 0;
        TouchInputHandler.resetTouch();
        lastHitIndex = found;
        return hitAreas[found].keyCode;
    }

    public final void buildLetterGrid() {
        int x;
        int y;
        int col;
        if (hitAreas != null) return;
        x = 10;
        y = (GameData.screenWidth >> 1) - 100;
        col = 0;
        int row = 0;
        letterOrder = new int[]{16, 22, 4, 17, 19, 24, 20, 8, 14, 15, 0, 18, 3, 5, 6, 7, 9, 10, 11, 25, 23, 2, 21, 1, 13, 12};
        // Clearing the list rows makes handleListTap read this grid through pickAreaKey.
        TouchInputHandler.listAreas = null;
        TouchInputHandler.allocHitAreas(27);
        for (int i = 0; i < 26; ++i) {
            ++col;
            this.addHitArea(x + 1, y + 1, 67, 59, 65 + letterOrder[i]);
            x += 78;
            // After the tenth cell of a first-kind line, the next line starts at x 40. After nine
            // cells of the second kind, the next line starts at x 60 and counts as the first kind
            // again, and the seven remaining cells do not fill it.
            if (row == 0 && col >= 10) {
                y += 70;
                x = 40;
                col = 0;
                ++row;
            }
            if (row != 1 || col < 9) continue;
            y += 70;
            x = 60;
            col = 0;
            row = 0;
        }
        // Placed where the next cell would go. With screenWidth 480 that is (607, 281), a cell 87
        // by 79 sending 115.
        this.addHitArea(x + 1, y + 1, 87, 79, 115);
    }

    /**
     * Any phase from 0 up stores the cell index in selectedSlot, while phase -1 changes nothing.
     */
    private static void pressShopArea(int x, int y) {
        int found = -1;
        if (shopAreas != null) {
            for (int i = 0; i < shopAreas.length; ++i) {
                if (!shopAreas[i].contains(x, y)) continue;
                found = i;
                break;
            }
        }
        if (found < 0 || touchPhase < 0) return;
        touchDirty = true;
        GameData.selectedSlot = found;
    }

    /**
     * With touchEnabled, only touchSelectMode 1 acts, through pressTargetArea. Otherwise
     * selectMode must be 0 or 2. Phases 0 and 2 move selectIndex, and phase 1 sends the area's
     * key, storing the index one higher when selectMode is 0 and flagSet is false; example: area 2
     * then gives selectIndex 3.
     */
    private int pressSelectArea(int x, int y) {
        if (GameData.touchEnabled) {
            if (GameData.touchSelectMode == 1) {
                return this.pressTargetArea(x, y);
            }
            return -1;
        }
        if (GameData.selectMode != 0 && GameData.selectMode != 2) return -1;
        int found = -1;
        if (hitAreas == null) return -1;
        for (int i = 0; i < hitAreaCount; ++i) {
            if (!hitAreas[i].contains(x, y)) continue;
            found = i;
            break;
        }
        if (found < 0) return found;
        switch (touchPhase) {
            case 0: {
                GameData.selectIndex = (byte)found;
                GameData.stateDirty = true;
                return found;
            }
            case 1: {
                if (GameData.selectMode == 0 && !GameData.flagSet) {
                    GameData.selectIndex = (byte)found + 1;
                } else {
                    GameData.selectIndex = (byte)found;
                }
                TouchInputHandler.sendKey(hitAreas[found].keyCode);
                TouchInputHandler.clearHitAreas();
                TouchInputHandler.resetTouch();
                return found;
            }
            case 2: {
                GameData.selectIndex = (byte)found;
                GameData.stateDirty = true;
                return found;
            }
        }
        return found;
    }

    /**
     * In shopMode 0, rows 0, 1 and 2 set groupIndex to 0, 1 and 3. Every phase moves it, and phase
     * 1 also sends the row's key. Other shop modes use the letter grid and store the cell's key in
     * pendingSlot.
     */
    private void handleGroupTap() {
        int areaKey;
        if (GameData.shopMode == 0) {
            int found = -1;
            if (groupAreas == null) return;
            for (int i = 0; i < groupAreas.length; ++i) {
                if (!groupAreas[i].contains(touchX, touchY)) continue;
                found = i;
                break;
            }
            if (found < 0) return;
            if (found == 2) {
                GameData.groupIndex = found + 1;
            } else {
                GameData.groupIndex = found;
            }
            GameData.stateDirty = true;
            if (touchPhase != 1) return;
            TouchInputHandler.sendKey(groupAreas[found].keyCode);
            return;
        }
        areaKey = TouchInputHandler.pickAreaKey(touchX, touchY);
        if (areaKey == 0) return;
        GameData.pendingSlot = areaKey;
    }
}
