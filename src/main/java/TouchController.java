/**
 * Turns pointer down, move and up events into game key presses and walk commands. The three
 * pointer callbacks store the position and a state code (0 down, 1 up, 2 move, -1 none) in shared
 * static fields, and each later call to update reads them. Update rebuilds the touch areas that
 * the current screen and room state need, checks the virtual key rows in keyRows, and then hands
 * the position to the handler for that screen and state. These handlers highlight an entry on down
 * or move and send its action through gameState.keyPressed on release. In the walking room state a
 * touch is instead stored as a scaled world target, which update steers toward with direction keys
 * or with a path started by commitTouch. A handled release, or a change of screen or room state,
 * clears the pointer, the hit areas and the key rows so a touch does not act twice.
 */
final class TouchController {

    /**
     * Set by every pointer callback and cleared at the end of update, so it is true only between
     * an event and the next update call.
     */
    public static boolean touchActive = false;
    /**
     * Raised by each pointer event and by handleGridTap; nothing in this class clears it.
     */
    public static boolean redrawNeeded = false;
    /**
     * While positive, handleStateMenuTap ignores taps. A release on an area with a non-negative
     * group sets it to 3; this class never lowers it.
     */
    public static int cooldown = -1;
    /**
     * Screen id and menu state recorded after the screen handler ran in an earlier update. A
     * difference from the current values means a new screen or menu, and the pointer is then reset
     * so the old touch cannot act on it.
     */
    private static int lastScreenId = -1;
    private static int lastMenuState = -1;

    /**
     * Screen id and room state seen by the last update. A change of either drops all key rows and
     * hit areas, so the new screen starts without stale regions.
     */
    private static int lastRoomScreen = -1;
    private static int lastRoomState = -1;
    /**
     * True after a walking direction key was sent for a distant touch. It keeps update's touch
     * block running on calls with no pointer event, so steering continues.
     */
    private static boolean directionHeld = false;

    /**
     * Key codes passed to keyReleased by releaseAllKeys.
     */
    private static int[] releaseKeyCodes = { 1, 6, 2, 5, 49, 51, 55, 57 };

    /**
     * Walk target recorded by recordTouch, in units of 1/16 screen pixel minus the map offset; -1
     * on both axes means no target.
     */
    public static int touchX;
    public static int touchY;
    /**
     * Set when recordTouch stores a target. While it is set and no path walk runs, update steers
     * toward the target with direction keys.
     */
    public static boolean holdPending = false;
    /**
     * Player position on the previous and on the current walking update, compared to count how
     * many calls in a row the player has not moved.
     */
    private int lastX = -1;
    private int lastY = -1;
    private int currX = -2;
    private int currY = -2;
    /**
     * Number of consecutive walking updates without movement; above 50 the path is reset and keys
     * are released.
     */
    private int stillFrames = 0;

    /**
     * Single reusable area whose action is sent on release in the walking state. setCursorArea
     * creates it on first use and afterwards only moves it.
     */
    private static TouchArea cursorArea;
    /**
     * Hit areas of the current menu, filled in order by addHitArea up to hitAreaCapacity, with
     * hitAreaCount holding the number filled. Null means none, and several handlers and
     * buildKeyboard test for null.
     */
    private static TouchArea[] hitAreas = null;
    private static int hitAreaCount;
    private static int hitAreaCapacity;

    /**
     * Last pointer position. After resetPointer it is -1000, so hit tests that still run on the
     * same touch miss.
     */
    public static int pointerX = -1;
    public static int pointerY = -1;
    /**
     * 0 after down, 1 after up, 2 after move, -1 when no event is pending; prevPointerState keeps
     * the value from before the latest event.
     */
    private static int pointerState = -1;
    private static int prevPointerState = -1;
    /**
     * True while a path walk started by commitTouch is running; it is cleared when the walk ends
     * or the touch is cancelled.
     */
    public static boolean dragging = false;

    /**
     * Receiver of every key sent by sendKey and pressKeyRow. It is static, so the most recently
     * constructed controller sets it for all.
     */
    private static GameState gameState;
    /**
     * Set through setScrollOffset; room state 5 handles list taps only while it is above zero.
     */
    private int scrollOffset;

    /**
     * Fixed area sets that update builds once and keeps until the field is set back to null.
     * buildKeyboard nulls menuButtons, which switches handleKeyboardTap to letter picking.
     */
    public static TouchArea[] menuButtons = null;
    private static TouchArea[] charSelectAreas = null;
    private static TouchArea[] itemAreas = null;
    private static TouchArea[] tabAreas = null;

    /**
     * Set by handleCharTap whenever a character area is touched; not cleared in this class.
     */
    static boolean charChanged = false;

    // Each row: x, y, width, height, key code, active flag, key type.
    private static int[][] keyRows = { { -1, -1, -1, -1, '0', 0, 0 }, { -1, -1, -1, -1, '1', 0, 0 }, { -1, -1, -1,
            -1, '2', 0, 0 }, { -1, -1, -1, -1, '3', 0, 0 }, { -1, -1, -1, -1, '4', 0, 0 }, { -1, -1, -1, -1, '5', 0, 0 },
            { -1, -1, -1, -1, '6', 0, 0 }, { -1, -1, -1, -1, '7', 0, 0 }, { -1, -1, -1, -1, '8', 0, 0 }, { -1, -1, -1, -1,
                    '9', 0, 0 }, { -1, -1, -1, -1, '#', 0, 0 }, { -1, -1, -1, -1, '*', 0, 0 }, { -1, -1, -1, -1, -6, 0, 0 },
            { -1, -1, -1, -1, -7, 0, 0 } };

    /**
     * Set on a release over an active key row whose type is neither 0 nor 100: pendingState
     * becomes 3 and pendingIndex the row, and no key is pressed.
     */
    public static int pendingIndex = -1;
    public static int pendingState = -1;
    /**
     * Index of the hit area last found by pickSlot.
     */
    public static int pickedIndex = -1;
    /**
     * Built by buildKeyboard: entry i plus 65 gives the key code of the i-th letter key in screen
     * order.
     */
    public static int[] letterOrder;
    /**
     * Thirteen fixed cells for selector 3 in room states 7 and 26, built on first need;
     * handleGridTap maps a touch to their index.
     */
    private static TouchArea[] itemGrid;
    /**
     * Areas for room state 41 with subMode 0, created anew on each update that sees that state.
     */
    private static TouchArea[] optionAreas = null;

    /**
     * Stores the game in the static field, so the static sendKey and pressKeyRow can reach it.
     */
    public TouchController(GameState gameState) {
        TouchController.gameState = gameState;
    }

    /**
     * State 0 is stored before recordTouch runs, because recordTouch clears the previous walk
     * target only when it sees state 0.
     */
    public final void onPointerDown(final int touchX, final int touchY) {
        pointerX = touchX;
        pointerY = touchY;
        prevPointerState = pointerState;
        pointerState = 0;
        redrawNeeded = true;
        touchActive = true;
        this.recordTouch(pointerX, pointerY);
        InputRouter.routeDown(pointerX, pointerY);
    }

    /**
     * GameState.resetPath runs before recordTouch takes the release point as the new target. The
     * release is then passed to the router's move handler.
     */
    public final void onPointerUp(final int touchX, final int touchY) {
        pointerX = touchX;
        pointerY = touchY;
        prevPointerState = pointerState;
        pointerState = 1;
        GameState.resetPath();
        touchActive = true;
        redrawNeeded = true;
        this.recordTouch(pointerX, pointerY);
        InputRouter.routeMove(pointerX, pointerY);
    }

    /**
     * Like a down event but with state 2, so handlers only move their highlight and recordTouch
     * updates the target without clearing it first.
     */
    public final void onPointerMove(final int touchX, final int touchY) {
        pointerX = touchX;
        pointerY = touchY;
        prevPointerState = pointerState;
        touchActive = true;
        pointerState = 2;
        redrawNeeded = true;
        this.recordTouch(pointerX, pointerY);
        InputRouter.routeMove(pointerX, pointerY);
    }

    /**
     * Moves the pointer far off screen, so later hit tests on the same touch miss.
     */
    private static void resetPointer() {
        TouchController.pointerX = -1000;
        TouchController.pointerY = -1000;
    }

    /**
     * Replaces any existing list, so areas added earlier are lost and the count restarts at zero.
     */
    public static void allocHitAreas(final int capacity) {
        hitAreas = new TouchArea[capacity];
        hitAreaCapacity = capacity;
        hitAreaCount = 0;
    }

    /**
     * After this, addHitArea ignores new areas until allocHitAreas runs again, and buildKeyboard
     * takes null as the sign to rebuild.
     */
    private static void clearHitAreas() {
        hitAreas = null;
        hitAreaCount = 0;
    }

    /**
     * Convenience form that passes -1 as the sixth value.
     */
    public final void addHitArea(final int x, final int y, final int width, final int height, final int action) {
        addHitArea(x, y, width, height, action, -1);
    }

    /**
     * Areas beyond capacity, or added while the list is null, are dropped without error; for
     * example, a fifth area after allocHitAreas(4) is ignored.
     */
    public static void addHitArea(final int x, final int y, final int width, final int height, final int action, final int state) {
        if (hitAreaCount == hitAreaCapacity || hitAreas == null) {
            return;
        }
        hitAreas[hitAreaCount] = new TouchArea(x, y, width, height, action, state);
        ++hitAreaCount;
    }

    /**
     * Finds the first area in insertion order that contains the point. Down and move only store
     * its index in state[14] as the highlight, and release sends the area's action and drops the
     * list. Returns the index, or -1 when nothing was hit or no list exists.
     */
    private int handleMenuTap(final int touchX, final int touchY) {
        int tappedIndex = -1;
        if (hitAreas == null) {
            return -1;
        }
        for (int i = 0; i < hitAreaCount; ++i) {
            if (hitAreas[i].contains(touchX, touchY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return -1;
        }
        switch (pointerState) {
            case 0: {
                GameState.state[14] = (byte) tappedIndex;
                GameState.stateDirty = true;
                break;
            }
            case 1: {
                sendKey(hitAreas[tappedIndex].action);
                clearHitAreas();
                resetPointer();
                break;
            }
            case 2: {
                GameState.state[14] = (byte) tappedIndex;
                GameState.stateDirty = true;
                break;
            }
        }
        return tappedIndex;
    }

    /**
     * Unlike the other handlers, any pointer state switches tabs at once. Index 0 to 3 picks one
     * of four sources and resets subIndex, and index 2 also resets tabIndex and scrollIndex.
     * Higher indices only set selectorIndex. No key is sent.
     */
    private static int handleTabTap(final int touchX, final int touchY) {
        int tappedIndex = -1;
        if (hitAreas == null) {
            return -1;
        }
        for (int i = 0; i < hitAreaCount; ++i) {
            if (hitAreas[i].contains(touchX, touchY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return -1;
        }
        switch (pointerState) {
            case 0:
            case 1:
            case 2: {
                // The assignment stores the tapped index truncated to a byte, and the switch then
                // branches on the stored value.
                switch (GameState.selectorIndex = (byte) tappedIndex) {
                    case 0: {
                        GameState.activeSource = GameState.sourceA;
                        GameState.subIndex = 0;
                        break;
                    }
                    case 1: {
                        GameState.activeSource = GameState.sourceB;
                        GameState.subIndex = 0;
                        break;
                    }
                    case 2: {
                        GameState.activeSource = GameState.sourceC;
                        GameState.tabIndex = 0;
                        GameState.subIndex = 0;
                        GameState.scrollIndex = 0;
                        break;
                    }
                    case 3: {
                        GameState.activeSource = GameState.sourceD;
                        GameState.subIndex = 0;
                        break;
                    }
                }
                GameState.stateDirty = true;
                break;
            }
        }
        return tappedIndex;
    }

    /**
     * Down and move highlight the hit area through menuVars[1]. On release, an area with a
     * non-negative group only keeps the highlight, sets cooldown to 3 and drops the list, while
     * any other area sends its action. Nothing happens while cooldown is positive.
     */
    private int handleStateMenuTap(final int touchX, final int touchY) {
        if (cooldown > 0) {
            return -1;
        }
        int tappedIndex = -1;
        if (hitAreas == null) {
            return -1;
        }
        for (int i = 0; i < hitAreaCount; ++i) {
            if (hitAreas[i].contains(touchX, touchY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return -1;
        }
        switch (pointerState) {
            case 0: {
                GameState.menuVars[1] = (byte) tappedIndex;
                GameState.stateDirty = true;
                break;
            }
            case 1: {
                // A grouped area sends no key here; the cooldown then blocks this handler until
                // something lowers it back to zero.
                if (hitAreas[tappedIndex].group >= 0) {
                    GameState.menuVars[1] = (byte) tappedIndex;
                    GameState.stateDirty = true;
                    cooldown = 3;
                    clearHitAreas();
                    resetPointer();
                } else {
                    GameState.menuVars[1] = (byte) tappedIndex;
                    GameState.stateDirty = true;
                    sendKey(hitAreas[tappedIndex].action);
                    clearHitAreas();
                    resetPointer();
                }
                break;
            }
            case 2: {
                GameState.menuVars[1] = (byte) tappedIndex;
                GameState.stateDirty = true;
                break;
            }
        }
        return tappedIndex;
    }

    /**
     * After the key is delivered, the pointer is moved away and the hit areas are dropped, so the
     * next update rebuilds them for whatever screen the key led to.
     */
    private static void sendKey(final int keyCode) {
        gameState.keyPressed(keyCode);
        resetPointer();
        clearHitAreas();
    }

    /**
     * Returns -1 when no menu variables exist, a value that matches no case in update's switches.
     */
    private static int getMenuState() {
        if (GameState.menuVars != null) {
            return GameState.menuVars[0];
        }
        return -1;
    }

    private static void releaseAllKeys() {
        for (int i = 0; i < releaseKeyCodes.length; ++i) {
            GloftMMN2.canvas.keyReleased(releaseKeyCodes[i]);
        }
    }

    /**
     * Works in three stages. It builds the areas for the current screen, then handles the pending
     * pointer event (key rows first, then the screen handler), then cleans up so a release is not
     * seen twice and stale areas vanish on a screen or room-state change.
     */
    public final void update() {
        switch (GameState.screenId) {
            case 6: {
                // clearHitAreas comes first because buildKeyboard only builds into a null list;
                // this makes it lay out the letter keys anew on every call in this state.
                if (GameState.menuVars[0] == 2) {
                    clearHitAreas();
                    this.buildKeyboard();
                    break;
                }
                // Rows 4 and 6 are switched off when the flag of the slot at state[3] is negative,
                // so those virtual keys cannot fire.
                if (GameState.slotFlags[GameState.state[3]] < 0) {
                    TouchController.deactivateKey(4);
                    TouchController.deactivateKey(6);
                }
                // Built once; they stay until buildKeyboard nulls the array.
                if (menuButtons == null) {
                    (menuButtons = new TouchArea[13])[0] = new TouchArea(5, 32, GameState.screenHeight - 5, 22, 53);
                    menuButtons[1] = new TouchArea(5, 54, GameState.screenHeight - 5, 22, 53);
                    menuButtons[2] = new TouchArea(5, 88, GameState.screenHeight - 5, 22, 53);
                    menuButtons[3] = new TouchArea(5, 110, GameState.screenHeight - 5, 22, 53);
                    menuButtons[4] = new TouchArea(5, 145, GameState.screenHeight - 5, 22, 53);
                    menuButtons[5] = new TouchArea(5, 167, 179, 22, 53);
                    menuButtons[6] = new TouchArea(160, 167, 70, 22, 53);
                    menuButtons[7] = new TouchArea(5, 189, 179, 22, 53);
                    menuButtons[8] = new TouchArea(160, 189, 70, 22, 53);
                    menuButtons[9] = new TouchArea(5, 211, 179, 22, 53);
                    menuButtons[10] = new TouchArea(160, 211, 70, 22, 53);
                    menuButtons[11] = new TouchArea(5, 233, 179, 22, 53);
                    menuButtons[12] = new TouchArea(160, 233, 70, 22, 53);
                    break;
                }
                break;
            }
            case 4: {
                switch (GameState.state[0]) {
                    case 7: {
                        // Rebuilt on each call as four 30-pixel squares in a row, starting at x 25
                        // and 41 pixels apart.
                        allocHitAreas(4);
                        this.addHitArea(25, 30, 30, 30, 53);
                        this.addHitArea(66, 30, 30, 30, 53);
                        this.addHitArea(107, 30, 30, 30, 53);
                        this.addHitArea(148, 30, 30, 30, 53);
                        break;
                    }
                    case 24: {
                        // Four stacked option rows, built once; handleCharTap maps them to
                        // character slots 0, 4, 6 and 8.
                        if (charSelectAreas == null) {
                            (charSelectAreas = new TouchArea[4])[0] = new TouchArea(5, 91, GameState.screenHeight - 5, 22, 53);
                            charSelectAreas[1] = new TouchArea(5, 152, GameState.screenHeight - 5, 22, 53);
                            charSelectAreas[2] = new TouchArea(5, 182, GameState.screenHeight - 5, 22, 53);
                            charSelectAreas[3] = new TouchArea(5, 212, GameState.screenHeight - 5, 22, 53);
                            break;
                        }
                        break;
                    }
                    case 30: {
                        // Tabs exist only when the two list sizes differ, the same test
                        // handleTabSlotTap makes before reading them.
                        if (tabAreas == null && GameState.listSizeA != GameState.listSizeB) {
                            (tabAreas = new TouchArea[4])[0] = new TouchArea(5, 15, 45, 30, 1);
                            tabAreas[1] = new TouchArea(58, 15, 45, 30, 1);
                            tabAreas[2] = new TouchArea(111, 15, 45, 30, 1);
                            tabAreas[3] = new TouchArea(164, 15, 45, 30, 1);
                        }
                        if (itemAreas == null) {
                            (itemAreas = new TouchArea[3])[0] = new TouchArea(5, 196, GameState.screenHeight - 5, 22, 1);
                            itemAreas[1] = new TouchArea(5, 216, GameState.screenHeight - 5, 22, 1);
                            itemAreas[2] = new TouchArea(5, 236, GameState.screenHeight - 5, 22, 1);
                            break;
                        }
                        break;
                    }
                    case 41: {
                        // With subMode 0, four option rows are created anew; any other subMode
                        // shows the letter keyboard instead.
                        if (GameState.subMode == 0) {
                            (optionAreas = new TouchArea[4])[0] = new TouchArea(8, 35, 227, 22, 1);
                            optionAreas[1] = new TouchArea(8, 58, 227, 22, 53);
                            optionAreas[2] = new TouchArea(8, 91, 227, 22, 1);
                            optionAreas[3] = new TouchArea(8, 116, 227, 22, 1);
                            break;
                        }
                        this.buildKeyboard();
                        break;
                    }
                }
                break;
            }
            case 8: {
                // Item areas are rebuilt on each call while the list is non-empty and itemMode is
                // 0, together with a fresh itemSlots array.
                if (GameState.itemList.length <= 0 || GameState.itemMode != 0) {
                    break;
                }
                GameState.itemSlots = new int[GameState.itemList.length];
                allocHitAreas(GameState.itemList.length);
                int itemX = -1;
                int itemY = -1;
                for (int i = 0; i < GameState.itemList.length; ++i) {
                    // Only the first three items have their own positions. A later item keeps the
                    // previous position, so item 3 would also sit at (148, 90).
                    switch (i) {
                        case 0: {
                            itemX = 35;
                            itemY = 72;
                            break;
                        }
                        case 1: {
                            itemX = 42;
                            itemY = 176;
                            break;
                        }
                        case 2: {
                            itemX = 148;
                            itemY = 90;
                            break;
                        }
                    }
                    this.addHitArea(itemX, itemY, 60, 40, 53);
                    // A slot of -1 marks an item whose third value is 1; handleSelectTap will not
                    // use such an item in itemMode 0.
                    if (GameState.itemList[i][2] == 1) {
                        GameState.itemSlots[i] = -1;
                    } else {
                        GameState.itemSlots[i] = i;
                    }
                }
                break;
            }
        }
        // Entered when an event is pending, while a path walk runs, or while a direction key is
        // held, so the walking logic keeps running between touches.
        if (pointerState >= 0 || TouchController.dragging || directionHeld) {
            boolean active = false;
            int touchX = TouchController.pointerX;
            final int touchY = TouchController.pointerY;
            for (int i = 0; i < TouchController.keyRows.length; ++i) {
                // Rows of type 100 react to move and release. A release that directly follows a
                // move only marks the touch as used and presses nothing.
                if (TouchController.isKeyActive(i) && TouchController.isInKeyArea(i, touchX, touchY) && TouchController.keyRows[i][6] == 100
                        && (pointerState == 1 || pointerState == 2)) {
                    if (prevPointerState == 2 && pointerState == 1) {
                        active = true;
                        break;
                    }
                    // pressKeyRow sends the row's key and deactivates every row, so the rows must
                    // be placed again before another press can fire.
                    TouchController.pressKeyRow(i);
                    // In the walking state, every code in releaseKeyCodes is released right after
                    // the press.
                    if (GameState.screenId == 4 && GameState.state[0] == 0) {
                        releaseAllKeys();
                    }
                    this.resetKeyRows();
                    active = true;
                    break;
                } else {
                    // Type 0 rows fire only on release. On release, rows of any other type except
                    // 100, which the branch above handles, record a pending state instead of
                    // pressing.
                    if (TouchController.isKeyActive(i) && TouchController.isInKeyArea(i, touchX, touchY) && pointerState == 1) {
                        if (TouchController.keyRows[i][6] == 0) {
                            TouchController.pressKeyRow(i);
                            if (GameState.screenId == 4 && GameState.state[0] == 0) {
                                releaseAllKeys();
                            }
                            this.resetKeyRows();
                            active = true;
                            break;
                        }
                        TouchController.pendingState = 3;
                        TouchController.pendingIndex = i;
                    } else if (TouchController.isInKeyArea(i, touchX, touchY) && TouchController.isKeyActive(i)) {
                        active = true;
                        break;
                    }
                }
            }
            // Leaving this block early skips the screen-change reset.
            touchHandled: {
                switch (GameState.screenId) {
                    case 6: {
                        this.handleKeyboardTap();
                        break;
                    }
                    case 4: {
                        System.out.println("GetRoomState() = " + GameState.state[0]);
                        switch (GameState.state[0]) {
                            case 0: {
                                // A touch used by a key row skips all walking logic and also the
                                // screen-change check below.
                                if (active) {
                                    break touchHandled;
                                }
                                directionHeld = false;
                                // The player's position is sampled on each walking update, and
                                // stillFrames counts the calls in a row in which it did not
                                // change.
                                this.lastX = this.currX;
                                this.lastY = this.currY;
                                final int playerX = GameEngine.instance.posX;
                                final int playerY = GameEngine.instance.posY;
                                this.currX = playerX;
                                this.currY = playerY;
                                // A release inside cursorArea sends its action instead of walking.
                                if (cursorArea != null && cursorArea.contains(pointerX, pointerY) && pointerState == 1) {
                                    sendKey(cursorArea.action);
                                    holdPending = false;
                                    break;
                                }
                                if (this.lastX == this.currX && this.lastY == this.currY) {
                                    ++this.stillFrames;
                                    // After 51 consecutive calls without movement, the path is
                                    // reset and keys are released, which ends a walk that makes no
                                    // progress.
                                    if (this.stillFrames > 50) {
                                        this.stillFrames = 0;
                                        GameState.resetPath();
                                        directionHeld = false;
                                        releaseAllKeys();
                                        break touchHandled;
                                    }
                                } else {
                                    this.stillFrames = 0;
                                }
                                // 256 units equal 16 screen pixels at the scale recordTouch uses.
                                // The target must be farther than that on at least one axis, and
                                // the non-negative test excludes a cleared target of -1.
                                if ((Math.abs(TouchController.touchX - playerX) > 256 || Math.abs(TouchController.touchY - playerY) > 256)
                                        && TouchController.touchX >= 0 && TouchController.touchY >= 0) {
                                    GameState.moveFlagA = 1;
                                    GameState.moveFlagB = 1;
                                    GameState.moveFlagC = 1;
                                    GameState.moveFlagD = 0;
                                    GameState.moveFlagE = 0;
                                    GameState.moveStep();
                                    GameState.moveFinish();
                                    // Without a running path walk, the target is approached by
                                    // sending direction keys. This happens only while holdPending
                                    // is set, and after the listed keys are released.
                                    if (!TouchController.dragging) {
                                        directionHeld = false;
                                        if (TouchController.holdPending) {
                                            releaseAllKeys();
                                            // Mostly vertical target: for example, dx = 100 and dy
                                            // = -400 sends '2' (target above), while dy = +400
                                            // sends '8'.
                                            if (Math.abs(TouchController.touchX - playerX) < 256) {
                                                if (Math.abs(TouchController.touchY - playerY) > 256) {
                                                    if (TouchController.touchY < playerY) {
                                                        directionHeld = true;
                                                        sendKey('2');
                                                    } else {
                                                        directionHeld = true;
                                                        sendKey('8');
                                                    }
                                                }
                                            } else {
                                                // Far on both axes picks a diagonal from the signs:
                                                // dx = -400 and dy = -300 sends '1', up-right sends
                                                // '3', down-left '7' and down-right '9'.
                                                if (Math.abs(TouchController.touchY - playerY) > 256) {
                                                    if (TouchController.touchX < playerX && TouchController.touchY < playerY) {
                                                        directionHeld = true;
                                                        sendKey('1');
                                                        break touchHandled;
                                                    }
                                                    if (TouchController.touchX > playerX && TouchController.touchY < playerY) {
                                                        directionHeld = true;
                                                        sendKey('3');
                                                        break touchHandled;
                                                    }
                                                    if (TouchController.touchX < playerX && TouchController.touchY > playerY) {
                                                        directionHeld = true;
                                                        sendKey('7');
                                                        break touchHandled;
                                                    }
                                                    if (TouchController.touchX > playerX && TouchController.touchY > playerY) {
                                                        directionHeld = true;
                                                        sendKey('9');
                                                        break touchHandled;
                                                    }
                                                } else {
                                                    // Far only horizontally: a target to the left sends
                                                    // '4', one to the right sends '6'.
                                                    if (Math.abs(TouchController.touchX - playerX) > 256) {
                                                        if (TouchController.touchX < playerX) {
                                                            sendKey('4');
                                                            directionHeld = true;
                                                            break touchHandled;
                                                        }
                                                        sendKey('6');
                                                        directionHeld = true;
                                                        break touchHandled;
                                                    }
                                                    if (Math.abs(TouchController.touchX - playerX) < 256) {
                                                        if (TouchController.touchY < playerY) {
                                                            sendKey('2');
                                                            directionHeld = true;
                                                            break touchHandled;
                                                        }
                                                        sendKey('4');
                                                        directionHeld = true;
                                                        break touchHandled;
                                                    }
                                                }
                                                if (Math.abs(TouchController.touchY - playerY) <= 256) {
                                                    directionHeld = true;
                                                    if (TouchController.touchX - playerX > 256) {
                                                        sendKey('6');
                                                        break touchHandled;
                                                    }
                                                    if (playerX - TouchController.touchX > 256) {
                                                        sendKey('4');
                                                        break touchHandled;
                                                    }
                                                    break;
                                                }
                                                if (playerY - TouchController.touchY > 256) {
                                                    directionHeld = true;
                                                    sendKey('2');
                                                    if (playerX - TouchController.touchX > 256) {
                                                        sendKey('4');
                                                    } else if (TouchController.touchX - playerX > 256) {
                                                        sendKey('6');
                                                    }
                                                } else {
                                                    if (TouchController.touchY - playerY <= 256) {
                                                        break;
                                                    }
                                                    directionHeld = true;
                                                    sendKey('8');
                                                    if (playerX - TouchController.touchX > 256) {
                                                        sendKey('4');
                                                    } else if (TouchController.touchX - playerX > 256) {
                                                        sendKey('6');
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // During a path walk the same movement steps run. The walk
                                        // ends once the engine is no longer walking or its mode is
                                        // no longer 3.
                                        GameState.moveFlagA = 1;
                                        GameState.moveFlagB = 1;
                                        GameState.moveFlagC = 1;
                                        GameState.moveFlagD = 0;
                                        GameState.moveFlagE = 0;
                                        GameState.moveStep();
                                        GameState.moveFinish();
                                        if (!GameEngine.instance.isWalking() || 3 != GameEngine.mode) {
                                            TouchController.dragging = false;
                                            TouchController.holdPending = false;
                                            clearTouch();
                                        }
                                    }
                                } else {
                                    // With the target reached or absent, the hold and the walk end
                                    // and the listed keys are released.
                                    holdPending = false;
                                    TouchController.dragging = false;
                                    releaseAllKeys();
                                }
                                // Most paths through room state 0 leave the block here or earlier
                                // and skip the screen-change check. The cursor release above ends
                                // with a plain break, so it does reach that check.
                                break touchHandled;
                            }
                            case 4: {
                                this.handleItemTap();
                                break;
                            }
                            case 5: {
                                // List taps count only after setScrollOffset has stored a positive
                                // value.
                                if (this.scrollOffset > 0) {
                                    this.handleListTap();
                                    break;
                                }
                                break;
                            }
                            case 6: {
                                this.handleMenuTap(pointerX, pointerY);
                                break;
                            }
                            // These room states all use the generic menu handler with the
                            // menuVars[1] highlight.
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
                            case 42: {
                                this.handleStateMenuTap(pointerX, pointerY);
                                break;
                            }
                            case 24: {
                                this.handleCharTap();
                                break;
                            }
                            case 30: {
                                this.handleItemSlotTap();
                                this.handleTabSlotTap();
                                break;
                            }
                            case 26: {
                                if (pointerState == 1 && prevPointerState == 0) {
                                    final int tapX = pointerX;
                                    final int tapY = pointerY;
                                    final int targetX = tapX;
                                }
                                // falls through to the tab handling
                            }
                            // State 26 also arrives here. The tab handler runs first, so a tap
                            // that sets selector 3 is also checked against the grid in the same
                            // call.
                            case 7: {
                                handleTabTap(pointerX, pointerY);
                                if (GameState.selectorIndex == 3) {
                                    // The first three cells have zero size; the rest form rows of
                                    // three, four and three 25-pixel cells.
                                    if (itemGrid == null) {
                                        (TouchController.itemGrid = new TouchArea[13])[0] = new TouchArea(0, 0, 0, 0, 0);
                                        TouchController.itemGrid[1] = new TouchArea(0, 0, 0, 0, 0);
                                        TouchController.itemGrid[2] = new TouchArea(0, 0, 0, 0, 0);
                                        TouchController.itemGrid[3] = new TouchArea(112, 100, 25, 25, 0);
                                        TouchController.itemGrid[4] = new TouchArea(147, 100, 25, 25, 0);
                                        TouchController.itemGrid[5] = new TouchArea(180, 100, 25, 25, 0);
                                        TouchController.itemGrid[6] = new TouchArea(95, 165, 25, 25, 0);
                                        TouchController.itemGrid[7] = new TouchArea(130, 165, 25, 25, 0);
                                        TouchController.itemGrid[8] = new TouchArea(164, 165, 25, 25, 0);
                                        TouchController.itemGrid[9] = new TouchArea(198, 165, 25, 25, 0);
                                        TouchController.itemGrid[10] = new TouchArea(112, 198, 25, 25, 0);
                                        TouchController.itemGrid[11] = new TouchArea(147, 198, 25, 25, 0);
                                        TouchController.itemGrid[12] = new TouchArea(181, 198, 25, 25, 0);
                                    }
                                    handleGridTap(pointerX, pointerY);
                                }
                                break;
                            }
                            case 41: {
                                this.handleOptionTap();
                                break;
                            }
                            case 34: {
                                // Setting the state to -1 here skips the release handling at the
                                // end of update, so the key rows are not reset for this release.
                                if (pointerState == 1) {
                                    sendKey(53);
                                    pointerState = -1;
                                    break;
                                }
                                break;
                            }
                            case 43: {
                                this.handleInputTap(pointerX, pointerY);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        System.out.println("GetMenuState = " + getMenuState());
                        // Menu states 0, 1 and 6 use the generic menu handler. State 2 sends key
                        // 53 on any release, wherever it lands.
                        switch (getMenuState()) {
                            case 0:
                            case 1:
                            case 6: {
                                this.handleStateMenuTap(pointerX, pointerY);
                                break;
                            }
                            case 2: {
                                if (pointerState == 1) {
                                    sendKey(53);
                                    pointerState = -1;
                                    break;
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 98: {
                        // Only menu states 10 and 0 react, and each release sends key 53.
                        if (getMenuState() != 10 && getMenuState() != 0) {
                            break;
                        }
                        if (pointerState == 1) {
                            sendKey(53);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        this.handleSelectTap(pointerX, pointerY);
                        break;
                    }
                }
                // This runs after the handler, so a key that changed the screen or menu is caught
                // in the same call, and the pointer is cleared before the new screen can see it.
                if (lastScreenId != GameState.screenId || lastMenuState != getMenuState()) {
                    pointerX = -1000;
                    pointerY = -1000;
                    pointerState = -1;
                    prevPointerState = -1;
                    TouchController.dragging = false;
                    directionHeld = false;
                    TouchController.holdPending = false;
                }
                lastScreenId = GameState.screenId;
                lastMenuState = getMenuState();
            }
            // Stop walking once the player has reached the touched point.
            if (GameState.screenId == 4 && GameState.state[0] == 0) {
                final int playerX = GameEngine.instance.posX;
                final int playerY = GameEngine.instance.posY;
                // This test is inclusive, the mirror of the strict test above. Within 256 units on
                // both axes the target counts as reached; for example, a player at (1000, 1000)
                // with a target at (1200, 900) stops here.
                if (Math.abs(TouchController.touchX - playerX) <= 256 && Math.abs(TouchController.touchY - playerY) <= 256) {
                    TouchController.holdPending = false;
                    GameState.resetPath();
                    clearTouch();
                }
            }
        }
        // A release is consumed after one update: the state returns to -1 and every key row is
        // deactivated.
        if (pointerState == 1) {
            pointerState = -1;
            resetKeyRows();
        }
        // A new screen drops all rows and areas, so only regions built for that screen can be hit.
        if (GameState.screenId != lastRoomScreen) {
            lastRoomScreen = GameState.screenId;
            this.resetKeyRows();
            clearHitAreas();
            pointerState = -1;
        } else {
            switch (GameState.screenId) {
                case 4: {
                    // Inside the room screen, a change of room state clears the rows and areas the
                    // same way.
                    if (GameState.state[0] != lastRoomState) {
                        lastRoomState = GameState.state[0];
                        this.resetKeyRows();
                        clearHitAreas();
                        pointerState = -1;
                        break;
                    }
                    break;
                }
            }
        }
        touchActive = false;
    }

    /**
     * Places rows 2, 4, 6 and 8 as 30-pixel squares around (dpadX, dpadY), 36 pixels above or
     * below and 35 to the left or right. The row chosen by dpadType is then switched off, and row
     * 5 becomes a 222-wide bar at that row's position.
     */
    public final void setDpadAreas(final int dpadX, final int dpadY, final int dpadType, final int flags) {
        activateKey(2, dpadX - 15, dpadY - 36 - 15, 30, 30);
        activateKey(4, dpadX - 35 - 15, dpadY - 15, 30, 30);
        activateKey(6, dpadX + 35 - 15, dpadY - 15, 30, 30);
        activateKey(8, dpadX - 15, dpadY + 36 - 15, 30, 30);
        // A dpadType outside 0 to 3 leaves row 0, whose stored bounds are then used for the bar.
        int selectedRow = 0;
        switch (dpadType) {
            case 0: {
                selectedRow = 2;
                break;
            }
            case 1: {
                selectedRow = 6;
                break;
            }
            case 2: {
                selectedRow = 8;
                break;
            }
            case 3: {
                selectedRow = 4;
                break;
            }
        }
        // Unless flag bit 0 or 2 is set, the bar shifts 187 pixels left. For example, dpadX 100,
        // dpadY 200, type 1 and flags 0 put row 6 at (120, 185), so row 5 spans x -67 to 155 at y
        // 185.
        final int xOffset = ((flags & 0x5) != 0x0) ? 0 : -187;
        deactivateKey(selectedRow);
        activateKey(5, TouchController.keyRows[selectedRow][0] + xOffset, TouchController.keyRows[selectedRow][1], 222, 30);
    }

    /**
     * Same layout as setDpadAreas, except that types 2 and 3 select rows 4 and 8 instead of 8 and
     * 4, and the bar is 148 wide with a 125-pixel shift.
     */
    public final void setAltDpadAreas(final int dpadX, final int dpadY, final int dpadType, final int flags) {
        activateKey(2, dpadX - 15, dpadY - 36 - 15, 30, 30);
        activateKey(4, dpadX - 35 - 15, dpadY - 15, 30, 30);
        activateKey(6, dpadX + 35 - 15, dpadY - 15, 30, 30);
        activateKey(8, dpadX - 15, dpadY + 36 - 15, 30, 30);
        int selectedRow = 0;
        switch (dpadType) {
            case 0: {
                selectedRow = 2;
                break;
            }
            case 1: {
                selectedRow = 6;
                break;
            }
            case 2: {
                selectedRow = 4;
                break;
            }
            case 3: {
                selectedRow = 8;
                break;
            }
        }
        final int xOffset = ((flags & 0x5) != 0x0) ? 0 : -125;
        deactivateKey(selectedRow);
        activateKey(5, TouchController.keyRows[selectedRow][0] + xOffset, TouchController.keyRows[selectedRow][1], 148, 30);
    }

    /**
     * The action is fixed at 53 when the area is first created; later calls only move and resize
     * it.
     */
    static void setCursorArea(final int x, final int y, final int width, final int height) {
        if (cursorArea == null) {
            cursorArea = new TouchArea(x, y, width, height, 53);
        }
        final TouchArea touchArea = TouchController.cursorArea;
        touchArea.x = x;
        touchArea.y = y;
        touchArea.width = width;
        touchArea.height = height;
    }

    /**
     * The second argument is ignored.
     */
    public final void setScrollOffset(final int scrollOffset, final int unused) {
        this.scrollOffset = scrollOffset;
    }

    /**
     * Unlike the other handlers, it scans the whole array and skips null slots. Any event stores
     * the index in state[18], and a release also sends key 53.
     */
    private void handleListTap() {
        int tappedIndex = -1;
        if (hitAreas == null) {
            return;
        }
        for (int i = 0; i < hitAreas.length; ++i) {
            if (hitAreas[i] != null && hitAreas[i].contains(pointerX, pointerY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return;
        }
        switch (pointerState) {
            case 0: {
                GameState.state[18] = tappedIndex;
                break;
            }
            case 2: {
                GameState.state[18] = tappedIndex;
                break;
            }
            case 1: {
                GameState.state[18] = tappedIndex;
                sendKey(53);
                break;
            }
        }
    }

    /**
     * Works only while state[58] is positive. Down and move highlight through state[9], and
     * release sends the area's action.
     */
    private void handleItemTap() {
        if (GameState.state == null || GameState.state.length <= 58 || GameState.state[58] <= 0) {
            return;
        }
        int tappedIndex = -1;
        if (hitAreas == null) {
            return;
        }
        for (int i = 0; i < hitAreaCount; ++i) {
            if (hitAreas[i].contains(pointerX, pointerY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return;
        }
        switch (pointerState) {
            case 0: {
                GameState.state[9] = (byte) tappedIndex;
                GameState.stateDirty = true;
                break;
            }
            case 2: {
                GameState.state[9] = (byte) tappedIndex;
                GameState.stateDirty = true;
                break;
            }
            case 1: {
                GameState.state[9] = (byte) tappedIndex;
                sendKey(hitAreas[tappedIndex].action);
                clearHitAreas();
                resetPointer();
                break;
            }
        }
    }

    /**
     * With menuButtons null, a tap yields the picked area's action, which is stored in
     * pendingResult when nonzero. With subMode 0 outside menu state 1, touching a button selects
     * it, and a release sends its action only if the button was already selected. Menu state 1
     * uses the generic menu handler.
     */
    private void handleKeyboardTap() {
        if (menuButtons == null) {
            final int tappedIndex = pickSlot(pointerX, pointerY);
            if (tappedIndex != 0) {
                GameState.pendingResult = tappedIndex;
            }
            return;
        }
        if (GameState.subMode == 0 && getMenuState() != 1) {
            for (int i = 0; i < menuButtons.length; ++i) {
                if (menuButtons[i].contains(pointerX, pointerY) && GameState.state != null) {
                    // state[4] holds the selection from before the latest event. Starting from
                    // selection 0, a down on button 2 gives state[4]=0 and state[3]=2, so the
                    // release sends nothing; on a second tap the release finds state[4]=2 and
                    // sends.
                    if (pointerState == 1 && GameState.state[4] == i) {
                        sendKey(menuButtons[i].action);
                    }
                    GameState.state[4] = GameState.state[3];
                    GameState.state[3] = i;
                    GameState.stateDirty = true;
                }
            }
        } else if (getMenuState() == 1) {
            this.handleStateMenuTap(pointerX, pointerY);
        }
    }

    /**
     * A release sends an area's action only if charIndex already equals that area's slot;
     * otherwise the touch just selects the slot.
     */
    private void handleCharTap() {
        for (int i = 0; i < charSelectAreas.length; ++i) {
            if (charSelectAreas[i].contains(pointerX, pointerY) && GameState.state != null) {
                // Precedence makes this (i + 1) << 1, which gives 4, 6 and 8 for areas 1 to 3, the
                // same slots as the switch below.
                if (pointerState == 1 && GameState.charIndex == (i == 0 ? 0 : i + 1 << 1)) {
                    sendKey(charSelectAreas[i].action);
                }
                int charSlot = 0;
                switch (i) {
                    case 0: {
                        charSlot = 0;
                        break;
                    }
                    case 1: {
                        charSlot = 4;
                        break;
                    }
                    case 2: {
                        charSlot = 6;
                        break;
                    }
                    case 3: {
                        charSlot = 8;
                        break;
                    }
                }
                GameState.charIndex = charSlot;
                TouchController.charChanged = true;
                GameState.stateDirty = true;
            }
            System.out.println("s_game.customChar_currentIndex ::::::::::::::::::  " + GameState.charIndex);
        }
    }

    /**
     * Any touch selects the area's row, and charItemIndex adds the list start; for example, area 2
     * with charStartIndex 5 gives 7.
     */
    private void handleItemSlotTap() {
        for (int i = 0; i < itemAreas.length; ++i) {
            if (itemAreas[i].contains(pointerX, pointerY) && GameState.state != null) {
                // A release on the area that matches the current index sends its action.
                if (pointerState == 1 && GameState.charIndex == i) {
                    sendKey(itemAreas[i].action);
                }
                GameState.charIndex = i;
                GameState.charItemIndex = i + GameState.charStartIndex;
                GameState.stateDirty = true;
            }
        }
        System.out.println("s_game.customChar_currentIndex::::::::::::::::::  " + GameState.charIndex);
        System.out.println("s_game.customChar_currentItemIndex::::::::::::::::::  " + GameState.charItemIndex);
        System.out.println("s_game.customChar_currentStartIndex::::::::::::::::::  " + GameState.charStartIndex);
    }

    /**
     * Runs only when the list sizes differ, which is also the only case in which update builds
     * tabAreas.
     */
    private void handleTabSlotTap() {
        if (GameState.listSizeA != GameState.listSizeB) {
            for (int i = 0; i < tabAreas.length; ++i) {
                if (tabAreas[i].contains(pointerX, pointerY)) {
                    // Touching any tab resets the item indices. The tab's action is sent only if
                    // that tab is already the selected one, on release.
                    GameState.charIndex = 0;
                    GameState.charItemIndex = 0;
                    GameState.charStartIndex = 0;
                    if (GameState.state != null) {
                        if (pointerState == 1 && GameState.charSlot == i) {
                            sendKey(tabAreas[i].action);
                        }
                        GameState.charSlot = i;
                        GameState.stateDirty = true;
                    }
                }
            }
        }
    }

    /**
     * Column 5 is the active flag. Callers combine this test with isInKeyArea, which ignores the
     * flag.
     */
    private static boolean isKeyActive(final int row) {
        if (TouchController.keyRows[row][5] > 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears the active flag and the type but keeps the bounds, which setDpadAreas reads back when
     * it places the bar.
     */
    public static void deactivateKey(final int row) {
        TouchController.keyRows[row][6] = (TouchController.keyRows[row][5] = 0);
    }

    /**
     * Type 0 fires on release, type 100 on move or release, and any other value records
     * pendingState and pendingIndex instead.
     */
    public static void activateKeyTyped(final int row, final int x, final int y, final int w, final int h, final int type) {
        TouchController.keyRows[row][0] = x;
        TouchController.keyRows[row][1] = y;
        TouchController.keyRows[row][2] = w;
        TouchController.keyRows[row][3] = h;
        TouchController.keyRows[row][5] = 1;
        TouchController.keyRows[row][6] = type;
    }

    /**
     * Uses type 0, so the row fires only on release.
     */
    public static void activateKey(final int row, final int x, final int y, final int w, final int h) {
        TouchController.keyRows[row][0] = x;
        TouchController.keyRows[row][1] = y;
        TouchController.keyRows[row][2] = w;
        TouchController.keyRows[row][3] = h;
        TouchController.keyRows[row][5] = 1;
        TouchController.keyRows[row][6] = 0;
    }

    /**
     * Edges are inclusive, so a 30-wide row at x 120 matches x 120 through 150.
     */
    public static boolean isInKeyArea(final int row, final int x, final int y) {
        if (x >= TouchController.keyRows[row][0] && x <= TouchController.keyRows[row][0] + TouchController.keyRows[row][2]
                && y >= TouchController.keyRows[row][1] && y <= TouchController.keyRows[row][1] + TouchController.keyRows[row][3]) {
            return true;
        }
        return false;
    }

    /**
     * Tests the fixed row 12 of keyRows.
     */
    public static boolean isInLeftSoftKey(final int x, final int y) {
        return isInKeyArea(12, x, y);
    }

    /**
     * Tests the fixed row 13 of keyRows.
     */
    public static boolean isInRightSoftKey(final int x, final int y) {
        return isInKeyArea(13, x, y);
    }

    /**
     * Sends column 4 of the row, then resets the pointer, the hit areas and all rows. One press
     * therefore disables every virtual key until they are placed again.
     */
    public static void pressKeyRow(final int row) {
        gameState.keyPressed(TouchController.keyRows[row][4]);
        TouchController.holdPending = false;
        resetPointer();
        clearHitAreas();
        resetKeyRows();
    }

    /**
     * Also moves the pointer away, so one touch cannot match a second row afterwards.
     */
    private static void resetKeyRows() {
        for (int i = 0; i < TouchController.keyRows.length; ++i) {
            deactivateKey(i);
        }
        resetPointer();
    }

    /**
     * itemPending is cleared on every call, even when nothing is hit. In itemMode 0 a usable slot
     * (not -1) is used at once on any event, and in itemMode 1 the index is selected. A release
     * also sends the area's action.
     */
    private int handleSelectTap(final int touchX, final int touchY) {
        int tappedIndex = -1;
        GameState.itemPending = false;
        if (hitAreas == null) {
            return -1;
        }
        for (int i = 0; i < hitAreaCount; ++i) {
            if (hitAreas[i].contains(touchX, touchY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return -1;
        }
        switch (pointerState) {
            case 0:
            case 2: {
                if (GameState.itemSlots.length > tappedIndex && GameState.itemSlots[tappedIndex] >= 0 && GameState.itemMode == 0) {
                    GameState.itemSlot = GameState.itemSlots[tappedIndex];
                    GameState.useItem(0);
                    GameState.itemChanged = true;
                } else if (GameState.itemMode == 1) {
                    GameState.itemIndex = tappedIndex;
                    GameState.itemPending = true;
                    GameState.selectItem(0);
                }
                GameState.stateDirty = true;
                break;
            }
            case 1: {
                if (GameState.itemSlots.length > tappedIndex && GameState.itemSlots[tappedIndex] >= 0 && GameState.itemMode == 0) {
                    GameState.itemSlot = GameState.itemSlots[tappedIndex];
                    GameState.useItem(0);
                    GameState.itemChanged = true;
                    sendKey(hitAreas[tappedIndex].action);
                    clearHitAreas();
                    resetPointer();
                    break;
                }
                if (GameState.itemMode == 1) {
                    GameState.itemIndex = tappedIndex;
                    GameState.itemPending = true;
                    GameState.selectItem(0);
                    sendKey(hitAreas[tappedIndex].action);
                    clearHitAreas();
                    resetPointer();
                    break;
                }
                break;
            }
        }
        return tappedIndex;
    }

    /**
     * Returns the action of the first hit area, or 0 when there is no list or no hit; callers
     * treat 0 as no result.
     */
    private static int pickSlot(final int touchX, final int touchY) {
        int tappedIndex = -1;
        if (hitAreas == null) {
            return 0;
        }
        for (int i = 0; i < hitAreaCount; ++i) {
            if (hitAreas[i].contains(touchX, touchY)) {
                tappedIndex = i;
                break;
            }
        }
        if (tappedIndex < 0) {
            return 0;
        }
        resetPointer();
        TouchController.pickedIndex = tappedIndex;
        return hitAreas[tappedIndex].action;
    }

    /**
     * Does nothing unless the hit-area list is null. Lays out 26 letter keys in rows of 10, 9 and
     * 7, plus a larger final key with action 115, filling all 27 slots.
     */
    public final void buildKeyboard() {
        if (hitAreas == null) {
            int keyX = 1;
            // The first row starts at half the screen width minus 35; a width of 240, for example,
            // puts the first key at (2, 86). Keys are 21 by 31 and 24 pixels apart, rows are 42
            // pixels apart, and the second and third rows start at x 9 and 11.
            int keyY = (GameState.screenWidth >> 1) - 35;
            int columnIndex = 0;
            int rowIndex = 0;
            TouchController.letterOrder = new int[26];
            TouchController.letterOrder[0] = 16;
            TouchController.letterOrder[1] = 22;
            TouchController.letterOrder[2] = 4;
            TouchController.letterOrder[3] = 17;
            TouchController.letterOrder[4] = 19;
            TouchController.letterOrder[5] = 24;
            TouchController.letterOrder[6] = 20;
            TouchController.letterOrder[7] = 8;
            TouchController.letterOrder[8] = 14;
            TouchController.letterOrder[9] = 15;
            TouchController.letterOrder[10] = 0;
            TouchController.letterOrder[11] = 18;
            TouchController.letterOrder[12] = 3;
            TouchController.letterOrder[13] = 5;
            TouchController.letterOrder[14] = 6;
            TouchController.letterOrder[15] = 7;
            TouchController.letterOrder[16] = 9;
            TouchController.letterOrder[17] = 10;
            TouchController.letterOrder[18] = 11;
            TouchController.letterOrder[19] = 25;
            TouchController.letterOrder[20] = 23;
            TouchController.letterOrder[21] = 2;
            TouchController.letterOrder[22] = 21;
            TouchController.letterOrder[23] = 1;
            TouchController.letterOrder[24] = 13;
            TouchController.letterOrder[25] = 12;
            // Nulling menuButtons switches handleKeyboardTap to pickSlot for this layout.
            TouchController.menuButtons = null;
            allocHitAreas(27);
            for (int i = 0; i < 26; ++i) {
                ++columnIndex;
                this.addHitArea(keyX + 1, keyY + 1, 21, 31, 65 + TouchController.letterOrder[i]);
                keyX += 24;
                if (rowIndex == 0 && columnIndex >= 10) {
                    keyY += 42;
                    keyX = 9;
                    columnIndex = 0;
                    ++rowIndex;
                }
                if (rowIndex == 1 && columnIndex >= 9) {
                    keyY += 42;
                    keyX = 11;
                    columnIndex = 0;
                    rowIndex = 0;
                }
            }
            // After the third row keyX is 11 + 7 × 24 = 179, so the final key sits at x 180 on the
            // third row.
            this.addHitArea(keyX + 1, keyY + 1, 41, 51, 115);
        }
    }

    /**
     * Needs a pending event. The index of the first cell containing the point becomes subIndex,
     * and a redraw is requested.
     */
    private static void handleGridTap(final int touchX, final int touchY) {
        int tappedIndex = -1;
        if (itemGrid != null) {
            for (int i = 0; i < itemGrid.length; ++i) {
                if (itemGrid[i].contains(touchX, touchY)) {
                    tappedIndex = i;
                    break;
                }
            }
        }
        if (tappedIndex < 0 || pointerState < 0) {
            return;
        }
        redrawNeeded = true;
        GameState.subIndex = tappedIndex;
    }

    /**
     * With a keypad, taps are handled only in keypadMode 1, through the generic menu handler.
     * Without one, only keypadState 0 or 2 react: down and move highlight keypadIndex, and release
     * sends the area's action.
     */
    private int handleInputTap(final int touchX, final int touchY) {
        if (GameState.hasKeypad) {
            if (GameState.keypadMode == 1) {
                return this.handleStateMenuTap(touchX, touchY);
            }
            return -1;
        } else {
            if (GameState.keypadState != 0 && GameState.keypadState != 2) {
                return -1;
            }
            int tappedIndex = -1;
            if (hitAreas == null) {
                return -1;
            }
            for (int i = 0; i < hitAreaCount; ++i) {
                if (hitAreas[i].contains(touchX, touchY)) {
                    tappedIndex = i;
                    break;
                }
            }
            if (tappedIndex < 0) {
                return -1;
            }
            switch (pointerState) {
                case 0: {
                    GameState.keypadIndex = (byte) tappedIndex;
                    GameState.stateDirty = true;
                    break;
                }
                case 1: {
                    if (GameState.keypadState == 0 && !GameState.keypadFlag) {
                        // The cast binds to tappedIndex alone, so tapping area 3 stores 4.
                        GameState.keypadIndex = (byte) tappedIndex + 1;
                    } else {
                        GameState.keypadIndex = (byte) tappedIndex;
                    }
                    sendKey(hitAreas[tappedIndex].action);
                    clearHitAreas();
                    resetPointer();
                    break;
                }
                case 2: {
                    GameState.keypadIndex = (byte) tappedIndex;
                    GameState.stateDirty = true;
                    break;
                }
            }
            return tappedIndex;
        }
    }

    /**
     * With subMode 0, any touch highlights an option and a release sends its action. Otherwise the
     * letter keyboard is active and the picked action goes to pendingResult.
     */
    private void handleOptionTap() {
        if (GameState.subMode == 0) {
            int tappedIndex = -1;
            if (optionAreas == null) {
                return;
            }
            for (int i = 0; i < optionAreas.length; ++i) {
                if (optionAreas[i].contains(pointerX, pointerY)) {
                    tappedIndex = i;
                    break;
                }
            }
            if (tappedIndex >= 0) {
                GameState.optionIndex = tappedIndex;
                GameState.stateDirty = true;
                if (pointerState == 1) {
                    sendKey(optionAreas[tappedIndex].action);
                }
            }
        } else {
            final int tappedIndex = pickSlot(pointerX, pointerY);
            if (tappedIndex != 0) {
                GameState.pendingResult = tappedIndex;
            }
        }
    }

    /**
     * Only the room's walking state records targets. Engine mode 2, or any mode above 3, cancels
     * the hold and walk and clears the target.
     */
    private void recordTouch(final int touchX, final int touchY) {
        if (GameState.screenId != 4 || GameState.state[0] != 0) {
            return;
        }
        if (GameEngine.mode > 3 || GameEngine.mode == 2) {
            TouchController.dragging = (holdPending = false);
            TouchController.touchX = -1;
            TouchController.touchY = -1;
            return;
        }
        // A new down clears the previous target first; onPointerDown sets the state before calling
        // here.
        if (pointerState == 0) {
            clearTouch();
        }
        // Touches with y of 22 or less, or 326 or more, are not taken as targets.
        if (touchY <= 22 || touchY >= 326) {
            return;
        }
        // Screen pixels are scaled by 16 and shifted by the map offset; for example, x 100 with
        // offsetX 320 gives 1600 - 320 = 1280.
        TouchController.touchX = (touchX << 4) - GameState.offsetX;
        TouchController.touchY = (touchY << 4) - GameState.offsetY;
        TouchController.pointerX = touchX;
        TouchController.pointerY = touchY;
        TouchController.holdPending = true;
    }

    /**
     * Turns the stored target into a path walk. It is cancelled in engine mode 2 or any mode above
     * 3, refused with keys released when the target cell is blocked, and started with moveTo when
     * both coordinates are positive.
     */
    public final void commitTouch() {
        final GameEngine engine = GameEngine.instance;
        if (GameEngine.mode > 3 || GameEngine.mode == 2) {
            TouchController.dragging = (holdPending = false);
            clearTouch();
            return;
        }
        // Shifting right by 4 undoes the scale of 16 from recordTouch for the blocked-cell check.
        if (GameState.isBlocked(TouchController.touchX >> 4, TouchController.touchY >> 4)) {
            System.out.println("HASSSSS COLLLLLL ");
            TouchController.dragging = (holdPending = false);
            engine.setDirection(-1);
            releaseAllKeys();
            GameState.resetPath();
            return;
        }
        // A coordinate of 0 or -1 counts as no target, so no walk starts and the target is
        // cleared.
        if (TouchController.touchX > 0 && TouchController.touchY > 0) {
            holdPending = false;
            GameState.resetPath();
            engine.moveTo(TouchController.touchX, TouchController.touchY, true);
            engine.setDirection(3);
            GameEngine.targetIndex = -1;
            TouchController.dragging = true;
            return;
        }
        engine.setDirection(-1);
        clearTouch();
    }

    /**
     * Resets the target, the hold and the walk, and sets the engine direction to -1.
     */
    private static void clearTouch() {
        TouchController.touchY = -1;
        TouchController.touchX = -1;
        TouchController.dragging = (TouchController.holdPending = false);
        GameEngine.instance.setDirection(-1);
    }

}
