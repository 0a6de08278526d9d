import javax.microedition.lcdui.Graphics;

/**
 * Holds no fields of its own, so every method works on static state owned by Game, Character,
 * ButtonIcons, Settings and SoundPlayer, and the order in which callers run these methods within a
 * frame decides what ends up on screen.
 */
public final class ScreenRenderer {

    /**
     * Draws only while Game.redraw is set and never clears that flag itself, so the caller decides
     * when the page stops repainting; skipBackground leaves whatever is under the top 80 px
     * untouched.
     */
    public static void drawPageFrame(final Graphics graphics, final boolean skipBackground) {
        if (Game.redraw) {
            if (!skipBackground) {
                graphics.drawImage(Game.backdrops[0], 120, 0, 17);
            }
            graphics.setColor(Game.panelColor);
            // drawRect followed by fillRect of the same size is used throughout this class: in
            // MIDP drawRect covers one pixel more to the right and below than fillRect, so
            // together they paint the rectangle including its far edges, here the band from y 80
            // to 240.
            graphics.drawRect(0, 80, 240, 160);
            graphics.fillRect(0, 80, 240, 160);
            graphics.setColor(0);
            // Black lines at y 79 and y 240 sit just outside the panel band and frame it from
            // above and below.
            graphics.drawLine(0, 79, 240, 79);
            graphics.drawLine(0, 240, 240, 240);
            Game.setCaption(Game.getText(Game.uiTexts, 4), 85);
            // Each page owns two consecutive menu texts starting at 108, and only the second of
            // them is drawn as the body. Example: pageIndex 2 gives textIndex 112, so text 113 is
            // wrapped to 140 px and drawn centred at x 120.
            final int textIndex = 108 + (Game.pageIndex << 1);
            Game.font.style = 0;
            Game.font.drawParagraph(graphics, Game.font.wrap(Game.getText(Game.menuTexts, textIndex + 1), 140), 120, 160, 3);
            // The page counter is built from pageIndex + 1 and a fixed total of three, so
            // pageIndex 0 reads "1 / 3".
            Game.font.drawParagraph(graphics, Game.font.wrap("" + (Game.pageIndex + 1) + " / " + "3", 140), 120, 232, 3);
            // The side arrows light up while the pointer lies inside touch icon 4 (left) or 6
            // (right); a lit arrow is drawn one pixel further out, at x 5 or 235 instead of 6 or
            // 234.
            if (ButtonIcons.contains(4, ButtonIcons.pointerX, ButtonIcons.pointerY)) {
                drawDirectionArrow(graphics, 5, 160, 11, 3, 0xFFFFFF);
            } else {
                drawDirectionArrow(graphics, 6, 160, 11, 3, 15766544);
            }
            if (ButtonIcons.contains(6, ButtonIcons.pointerX, ButtonIcons.pointerY)) {
                drawDirectionArrow(graphics, 235, 160, 11, 1, 0xFFFFFF);
            } else {
                drawDirectionArrow(graphics, 234, 160, 11, 1, 15766544);
            }
        }
    }

    /**
     * Acts on the absolute row, which is the visible row menuState[1] plus the scroll offset
     * menuState[2]; rows 0 and 1 flip the two toggles drawn by drawToggleRows, and rows 2 and 3
     * set actionFlags.
     */
    public static void performSelection() {
        switch (Game.menuState[1] + Game.menuState[2]) {
            case 0: {
                Game.redraw = true;
                Game.soundOn = !Game.soundOn;
                // Sound is stored as byte 1 or 0 at saveData[80] and saved straight away, before
                // any sound is stopped.
                Game.saveData[80] = Game.soundOn ? (byte) 1 : 0;
                Game.saveFields(new int[]{80}, Game.saveData);
                if (!Game.soundOn) {
                    // Only turning sound off has an effect on playback here; turning it on does
                    // not start anything.
                    Game.stopSound();
                }
                break;
            }
            case 1: {
                Game.redraw = true;
                // Flips saveData[78]: 0 becomes 1 and any other stored value becomes 0; it is
                // saved by the common call at the end.
                Game.saveData[78] = Game.saveData[78] == 0 ? (byte) 1 : 0;
                break;
            }
            case 2: {
                // 4095 sets all twelve low bits of actionFlags at once, the same for rows 2 and 3.
                Game.actionFlags = 4095;
                break;
            }
            case 3: {
                Game.actionFlags = 4095;
                // Row 3 differs from row 2 only by playing sound 98 with argument 8.
                SoundPlayer.play(98, 8);
                break;
            }
        }
        // Runs for every row value, including those with no case, so fields 80 and 78 are written
        // on each call; for row 0 field 80 is written a second time.
        Game.saveFields(new int[]{80, 78}, Game.saveData);
    }

    /**
     * extended sizes the frame for 4 or 2 rows, but only the two toggles are drawn. Row 0 shows sound
     * and row 1 shows saveData[78], with text 124 for on and 125 for off.
     */
    public static void drawToggleRows(final Graphics graphics, final boolean extended) {
        final int rowCount = extended ? 4 : 2;
        // drawMenuListFrame draws the window titled by text 119 and the row labels starting at
        // text 25; this method then adds only the value labels and selection arrows on top of it.
        drawMenuListFrame(graphics, Game.menuTexts, rowCount, 25, 119, false);
        // This uses the same row formula as drawMenuListFrame so the labels line up. Example: rowCount =
        // 4 gives 160 - 58 + 20 = 122.
        final int top = 160 - (rowCount * 29 >> 1) + 20;
        // Only rows 0 and 1 receive a value label and arrows, even when the frame is sized for
        // four rows.
        for (int i = 0; i < 2; ++i) {
            // Row y uses the same 29 px pitch as drawMenuListFrame. Example: rowCount 2 gives top
            // = 160 - 29 + 20 = 151, so row 1 sits at 151 + 7 + 29 = 187.
            final int rowY = top + 16 - 9 + i * 29;
            int textId = 124;
            switch (i) {
                case 0: {
                    textId = (Game.soundOn ? 124 : 125);
                    break;
                }
                case 1: {
                    textId = ((Game.saveData[78] == 1) ? 124 : 125);
                    break;
                }
            }
            if (textId > -1) {
                if (i < 3) {
                    // The on or off label is drawn at x 190, inside the right part of the row
                    // panel drawn by drawMenuListFrame, 3 px above the row's label line at rowY +
                    // 15.
                    Game.font.drawText(graphics, Game.getText(Game.menuTexts, textId), 190, rowY + 15 - 1 - 2, 1);
                }
                // The absolute selected row gets two triangles that bracket the value label: one
                // with its tip at x 162 and base at 167 points left, the other with tip at 217 and
                // base at 212 points right, both 10 px tall around rowY + 15.
                if (Game.menuState[1] + Game.menuState[2] == i && i < 3) {
                    graphics.setColor(15766544);
                    fillTriangle(graphics, 162, rowY + 6 + 3 + 6, 167, rowY + 4 + 6, 167, rowY + 12 + 2 + 6);
                    fillTriangle(graphics, 217, rowY + 6 + 3 + 6, 212, rowY + 4 + 6, 212, rowY + 12 + 2 + 6);
                }
            }
        }
    }

    /**
     * Prepares the toggle screen: clears cursor, scroll and list state, sets the entry count to 4
     * or 2 to match drawToggleRows(extended), shows left softkey 1 and hides the right softkey by
     * setting it to -1.
     */
    public static void enterScreen(final boolean extended) {
        resetSelection();
        // menuState[3] is the entry count that handleInput wraps around and drawMenuListFrame uses
        // as the number of rows to show.
        Game.menuState[3] = (extended ? (byte) 4 : 2);
        Game.leftSoftkey = 1;
        Game.rightSoftkey = -1;
        Game.redraw = true;
    }

    /**
     * Draws four lines of half-length 3, 2, 1 and 0 stepping away from (x, y), making a 7 px wide
     * head. direction values 0, 1, 2 and 3 point it up, right, down and left.
     */
    public static void drawArrow(final Graphics graphics, int x, int y, final int size, final int color, final int direction) {
        graphics.setColor(color);
        // i is both the half-length of the current line and the loop counter, so four lines are
        // drawn with half-lengths 3, 2, 1 and 0, the last being a single pixel.
        int i = 3;
        switch (direction) {
            case 0: {
                // For up, y decreases as the lines shorten, so the widest line sits at the given y
                // and the tip lies 3 px above it; down mirrors this with y increasing.
                while (i >= 0) {
                    graphics.drawLine(x - i, y, x + i, y);
                    --y;
                    --i;
                }
                break;
            }
            case 1: {
                while (i >= 0) {
                    graphics.drawLine(x, y - i, x, y + i);
                    ++x;
                    --i;
                }
                break;
            }
            case 2: {
                while (i >= 0) {
                    graphics.drawLine(x - i, y, x + i, y);
                    ++y;
                    --i;
                }
                break;
            }
            case 3: {
                while (i >= 0) {
                    graphics.drawLine(x, y - i, x, y + i);
                    --x;
                    --i;
                }
                break;
            }
        }
    }

    /**
     * Draws three stacked rounded rectangles: the border, the fill inset 2 px at each side and 1
     * px lower, and a 3 px shine strip along the top. The panel is widened by half its height on
     * each side. Example: width 183, height 29 and x 28 from drawMenuListFrame give a left edge of
     * 28 - 14 + 1 = 15 and a total width of 183 + 29 - 2 = 210.
     */
    public static void drawRoundPanel(final Graphics graphics, final int x, final int y, final int width, final int height, final int fillColor, final int borderColor, final int shineColor) {
        graphics.setColor(borderColor);
        graphics.fillRoundRect(x - (height >> 1) + 1, y + 1, width + height - 2, height - 2, 4, 4);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x - (height >> 1) + 3, y + 1, width + height - 6, height - 4, 4, 4);
        graphics.setColor(shineColor);
        graphics.fillRoundRect(x - (height >> 1) + 3, y + 1, width + height - 6, 3, 2, 2);
    }

    /**
     * Fills a triangle with apex (tipX, tipY) and base (x1, y1)-(x2, y2) by drawing interpolated spans
     * from the base toward the apex. The base must be horizontal or vertical, or nothing is drawn.
     */
    private static void fillTriangle(final Graphics graphics, final int tipX, final int tipY, final int x1, final int y1, final int x2, final int y2) {
        if (y1 == y2) {
            // step moves the scan line one pixel at a time from the base toward the apex; with
            // tipY equal to y1 the loop below never runs, so no division by zero occurs.
            int step = -1;
            if (tipY - y1 > 0) {
                step = 1;
            }
            // The base edge is drawn first; the loop then starts on that same line and draws it
            // again as its first span.
            graphics.drawLine(x1, y1, x2, y2);
            for (int lineY = y1; lineY != tipY; lineY += step) {
                // Each span's ends are interpolated along the two sides, x = x1 + (lineY -
                // y1)(tipX - x1) / (tipY - y1), with Java integer division truncating toward zero,
                // so the sides narrow in uneven one-pixel steps.
                graphics.drawLine((lineY - y1) * (tipX - x1) / (tipY - y1) + x1, lineY, (lineY - y2) * (tipX - x2) / (tipY - y2) + x2, lineY);
            }
            // The loop stops before reaching the apex, so the apex pixel is drawn on its own as a
            // zero-length line.
            graphics.drawLine(tipX, tipY, tipX, tipY);
        } else if (x1 == x2) {
            int step = -1;
            if (tipX > x1) {
                step = 1;
            }
            graphics.drawLine(x1, y1, x2, y2);
            for (int lineX = x1; lineX != tipX; lineX += step) {
                // Example from drawDirectionArrow(x 234, y 160, direction 1): tip (236, 160) and
                // base (232, 155)-(232, 165) take this branch with step 1 over columns 232 to 235;
                // at column 234 the span runs from 155 + 10 / 4 = 157 to 165 - 10 / 4 = 163.
                graphics.drawLine(lineX, (lineX - x1) * (tipY - y1) / (tipX - x1) + y1, lineX, (lineX - x2) * (tipY - y2) / (tipX - x2) + y2);
            }
            graphics.drawLine(tipX, tipY, tipX, tipY);
        }
    }

    /**
     * Only directions 1 (right) and 3 (left) draw a triangle; any other value sets the colour and
     * draws nothing. The triangle is 10 px tall and 4 px deep, with its tip 2 px beyond x.
     */
    public static void drawDirectionArrow(final Graphics graphics, final int x, final int y, final int size, final int direction, final int color) {
        graphics.setColor(color);
        switch (direction) {
            case 1: {
                fillTriangle(graphics, x + 2, y, x - 2, y - 5, x - 2, y + 5);
                break;
            }
            case 3: {
                fillTriangle(graphics, x - 2, y, x + 2, y - 5, x + 2, y + 5);
                break;
            }
        }
    }

    /**
     * The triangle's half-size is (size - inset) / 2 around (x, y), and the touch area is 2 × (size -
     * inset) square. Example from drawMainMenu: 9 - 4 = 5 gives half-size 2 and a 10 × 10 area at (x
     * - 5, y - 5). Directions 0 to 3 register icons 8, 6, 2 and 4.
     */
    public static void drawArrowButton(final Graphics graphics, final int x, final int y, final int size, final int direction, final int inset, final int color) {
        final int innerSize = size - inset;
        graphics.setColor(color);
        switch (direction) {
            case 0: {
                fillTriangle(graphics, x, y - (innerSize >> 1), x - (innerSize >> 1), y + (innerSize >> 1), x + (innerSize >> 1), y + (innerSize >> 1));
                // The touch rectangle is registered with the same centre as the triangle each time
                // the button is drawn, so its position follows the last paint.
                ButtonIcons.register(8, x - innerSize, y - innerSize, innerSize << 1, innerSize << 1);
                break;
            }
            case 1: {
                fillTriangle(graphics, x + (innerSize >> 1), y, x - (innerSize >> 1), y - (innerSize >> 1), x - (innerSize >> 1), y + (innerSize >> 1));
                ButtonIcons.register(6, x - innerSize, y - innerSize, innerSize << 1, innerSize << 1);
                break;
            }
            case 2: {
                fillTriangle(graphics, x, y + (innerSize >> 1), x - (innerSize >> 1), y - (innerSize >> 1), x + (innerSize >> 1), y - (innerSize >> 1));
                ButtonIcons.register(2, x - innerSize, y - innerSize, innerSize << 1, innerSize << 1);
                break;
            }
            case 3: {
                fillTriangle(graphics, x - (innerSize >> 1), y, x + (innerSize >> 1), y - (innerSize >> 1), x + (innerSize >> 1), y + (innerSize >> 1));
                ButtonIcons.register(4, x - innerSize, y - innerSize, innerSize << 1, innerSize << 1);
                break;
            }
        }
    }

    /**
     * Paints the softkey labels and the bottom-right softkey area. The whole-screen clip is set
     * first so earlier clipped drawing does not cut off the labels.
     */
    public static void paintScreen(final Graphics graphics) {
        // rightSoftkeyShown is cleared on every call and set again only when the right label is
        // actually drawn below.
        Game.rightSoftkeyShown = false;
        Game.setClip(graphics, 0, 0, 240, 320);
        // In state 1 the right softkey is cleared to -1 and drawn as -1 at once, before
        // softkeysVisible is looked at.
        if (Game.state[0] == 1) {
            Game.rightSoftkey = -1;
            Game.drawSoftkey(graphics, Game.rightSoftkey, true);
        }
        if (Game.softkeysVisible) {
            Game.softkeysDirty = true;
            Game.font.style = 1;
            // No labels are drawn in state 2; state 6 suppresses the left label and state 7 the
            // right one.
            if (Game.state != null && Game.state[0] != 2) {
                // Left softkey 117 never gets a normal label; it is handled by the popup branch
                // further down.
                if (Game.leftSoftkey >= 0 && Game.leftSoftkey != 117 && Game.state[0] != 6) {
                    Game.drawSoftkey(graphics, Game.leftSoftkey, false);
                }
                if (Game.rightSoftkey >= 0 && Game.state[0] != 7) {
                    // In state 11 the right softkey is forced to id 2 before drawing, and this
                    // change stays in Game.rightSoftkey after the call.
                    if (Game.state[0] == 11) {
                        Game.rightSoftkey = 2;
                    }
                    Game.drawSoftkey(graphics, Game.rightSoftkey, true);
                    Game.rightSoftkeyShown = true;
                }
            }
        }
        if (Game.state != null && Game.state[0] != 2 && Game.softkeysVisible) {
            // Softkey 117 drives a bottom-right popup: in screenMode 4, while the countdown
            // state[50] is positive, each call uses up one count, paints the popup and returns
            // before the normal softkey frame is drawn.
            if (Game.leftSoftkey == 117) {
                if (Game.screenMode == 4 && Game.state[50] > 0) {
                    Game.state[50]--;
                    // The four same-coloured fills together cover x 184 to 242 and y 284 to 321;
                    // after them a black line at y 284 and a coloured line at y 285 mark the
                    // popup's top edge.
                    graphics.setColor(5242944);
                    graphics.drawRect(184, 285, 58, 36);
                    graphics.fillRect(184, 285, 58, 36);
                    graphics.setColor(5242944);
                    graphics.drawRect(184, 296, 58, 24);
                    graphics.fillRect(184, 296, 58, 24);
                    graphics.setColor(5242944);
                    graphics.drawRect(184, 296, 58, 12);
                    graphics.fillRect(184, 296, 58, 12);
                    graphics.setColor(5242944);
                    graphics.drawRect(184, 284, 58, 36);
                    graphics.fillRect(184, 284, 58, 36);
                    graphics.setColor(0);
                    graphics.drawRect(184, 284, 58, 1);
                    graphics.fillRect(184, 284, 58, 1);
                    graphics.setColor(16301056);
                    graphics.drawRect(184, 285, 58, 1);
                    graphics.fillRect(184, 285, 58, 1);
                    Game.popupSprite.drawSprite(graphics, 207, 319, 0, 0, 0);
                    Game.popupShown = true;
                    Game.softkeysDirty = true;
                    return;
                }
                // On the first call after the countdown reaches zero, the header and status bar
                // are repainted to cover the popup. Whatever redraw held before, it is false once
                // this block ends.
                if (Game.popupShown) {
                    Game.popupShown = false;
                    Game.redraw = true;
                    drawHeaderBar(graphics);
                    Game.redraw = false;
                    Game.statusDirty = true;
                    drawStatusBar(graphics);
                }
                // Inside this branch softkeysDirty is always true, because softkeysVisible is
                // required here and it was set above; the uiSprites softkey frame is therefore
                // redrawn on each call unless softkeysHidden is set.
                if (Game.softkeysDirty && !Game.softkeysHidden) {
                    Game.uiSprites.drawFrame(graphics, 0, 207, 319, 0, 0, 0);
                    Game.softkeysDirty = false;
                }
            }
        }
    }

    /**
     * Paints into the off-screen Game.bufferGraphics rather than a passed Graphics, at a fixed x
     * of 96: a 40×86 rounded rectangle in upperColor, its lower half in lowerColor, then six 10 px
     * bands from y + 10 to y + 69 in one fixed colour over both.
     */
    public static void drawBarBackground(final int n, final int y, final int n3, final int n4, final int n5, final int upperColor, final int lowerColor, final int n8) {
        Game.bufferGraphics.setColor(upperColor);
        Game.bufferGraphics.fillRoundRect(96, y, 40, 86, 8, 8);
        Game.bufferGraphics.setColor(lowerColor);
        Game.bufferGraphics.fillRoundRect(96, y + 43, 40, 43, 8, 8);
        for (int i = 1; i < 7; ++i) {
            Game.bufferGraphics.setColor(103 << 16 | 0 << 8 | 122);
            Game.bufferGraphics.fillRect(96, y + i * 10, 40, 10);
        }
    }

    // Mixes two RGB colours, at step of steps, into an opaque ARGB value.
    public static int blendColor(final int fromColor, final int toColor, final int step, final int steps) {
        // The step is clamped to 0..steps, so steps must not be 0. Example: 0xFF0000 toward 0x0000FF at
        // step 1 of 5 gives red 255 - 51 = 204 and blue 51, so 0xFFCC0033.
        int clampedStep = step;
        if (clampedStep < 0) {
            clampedStep = 0;
        }
        if (clampedStep > steps) {
            clampedStep = steps;
        }
        final int fromRed = fromColor >> 16 & 0xFF;
        final int fromGreen = fromColor >> 8 & 0xFF;
        final int fromBlue = fromColor & 0xFF;
        final int toRed = toColor >> 16 & 0xFF;
        final int toGreen = toColor >> 8 & 0xFF;
        final int toBlue = toColor & 0xFF;
        // Each interpolated channel stays between the two source channels because the step is
        // clamped, so it fits in 0..255 and adding the shifted channels never carries into a
        // neighbour; -16777216 is 0xFF000000, the full alpha byte.
        return -16777216 + (fromRed + (toRed - fromRed) * clampedStep / steps << 16) + (fromGreen + (toGreen - fromGreen) * clampedStep / steps << 8) + (fromBlue + (toBlue - fromBlue) * clampedStep / steps);
    }

    /**
     * A two-row centred list whose title is text 8 and whose first row is text firstId; repainting
     * follows drawMenuListFrame's redraw and listDirty rules.
     */
    public static void drawTitleBar(final Graphics graphics, final int firstId) {
        drawMenuListFrame(graphics, Game.menuTexts, 2, firstId, 8, true);
    }

    public static void drawItemList(final Graphics graphics) {
        // Labels are rebuilt only when the item id in state[12] differs from shownItemId; label 0
        // is the item's description and labels 1 onward are the first text id of each itemOptions
        // entry.
        if (Game.shownItemId != Game.state[12]) {
            Game.itemLabels[0] = Game.getText(Game.itemTexts, Game.state[12]);
            for (int i = 0; i < Game.itemOptions.length; ++i) {
                Game.itemLabels[i + 1] = Game.getText(Game.itemTexts, Game.itemOptions[i][0]);
            }
        }
        // With no description nothing is drawn and shownItemId is not updated, so the labels are
        // looked up again on the next call.
        if (Game.itemLabels[0] == null) {
            return;
        }
        final String description = Game.itemLabels[0];
        final String wrapped = Game.font.wrap(description, 172);
        int lines;
        // lines is the wrapped description's line count raised to at least 2, plus one for the
        // header row. Example: 0 or 1 wrapped lines give 3, and 4 wrapped lines give 5.
        if ((lines = GameUtil.countLines(wrapped)) == 0) {
            ++lines;
        }
        if (lines < 2) {
            ++lines;
        }
        ++lines;
        int centerY = 160;
        // listPosition chooses the window's vertical centre: 0 starts at 92 and moves 21 px down
        // per option beyond three, 1 fixes 40, 2 starts at 240 and moves 21 px down per option
        // beyond one, and other values keep 160.
        switch (Game.listPosition) {
            case 0: {
                centerY = 92;
                if (Game.itemOptions.length > 3) {
                    centerY = 92 + (Game.itemOptions.length - 3) * 21;
                }
                break;
            }
            case 1: {
                centerY = 40;
                break;
            }
            case 2: {
                centerY = 240;
                if (Game.itemOptions.length > 1) {
                    centerY = 240 + (Game.itemOptions.length - 1) * 21;
                }
                break;
            }
        }
        final int length = Game.itemOptions.length;
        Game.windowColor = 4224248;
        // The window top is centerY - (lines × 29) / 2 and its height is (lines + 1) × 29 plus 34
        // px per option. Example: position 0, 2 options, 3 lines gives top 92 - 43 = 49 and height
        // 116 + 68 = 184. windowColor applies to this call only and is reset to -1 straight after.
        Game.drawWindow(graphics, 8, centerY - (lines * 29 >> 1), 224, (lines + 1) * 29 + length * 34, null, null, -1, 16, 8);
        Game.windowColor = -1;
        // selectedCharacter -2 or below shows no portrait header, -1 shows the player preview, and
        // 0 or more shows that entry of Game.characters.
        if (Game.selectedCharacter > -2) {
            Game.characterNames[0].length();
            if (Game.selectedCharacter != -1) {
                // The meter uses state[30] as its value and the character's attribute 12 as the
                // creature id; it is skipped for the player preview.
                drawMeter(graphics, 154, centerY - (lines * 29 >> 1) - 15 + 18, Game.state[30], Game.characters[Game.selectedCharacter].attributes[12]);
            }
            Game.font.style = 0;
            Game.font.drawText(graphics, Game.characterNames[0], 41, centerY - (lines * 29 >> 1) - 7 + 14, 36);
            // The clip is a 33 px band at the window top, so the portrait sprite drawn next is cut
            // to the header row.
            Game.setClip(graphics, 0, centerY - (lines * 29 >> 1) - 14, Game.viewWidth, 33);
            if (Game.selectedCharacter > -1) {
                // Only characters of type 4 are drawn; their animation argument is byte 1 of the
                // creature's 201-byte row in creatureData.
                if (Game.characters[Game.selectedCharacter].type == 4) {
                    Game.characters[Game.selectedCharacter].draw(graphics, Game.characterFrame, Game.creatureData[Game.characters[Game.selectedCharacter].attributes[12] * 201 + 1], 23, centerY - (lines * 29 >> 1) - 7 + 54);
                }
            } else if (Game.selectedCharacter == -1) {
                Character.preview.draw(graphics, Game.playerFrame, Game.saveData[0], 23, centerY - (lines * 29 >> 1) - 7 + 54);
            }
            // The game view clip is put back only when Game.viewClipped is set.
            if (Game.viewClipped) {
                Game.setClip(graphics, 0, Game.viewTop, Game.viewWidth, Game.viewHeight);
            }
        }
        Game.font.style = 1;
        // The description is drawn at x 34, 24 px below the window top, beneath the header row.
        Game.font.drawParagraph(graphics, wrapped, 34, centerY - (lines * 29 >> 1) + 7 + 14 + 3, 20);
        Game.shownItemId = Game.state[12];
        // Option rows start 42 px below centerY, not at the window top, and follow each other
        // every 34 px, matching the 34 px per option added to the window height.
        int rowY = centerY + 17 + 25;
        // The list size is set to the number of options before the rows and their touch areas are
        // laid out.
        ButtonIcons.setListSize(Game.itemOptions.length);
        for (int i = 0; i < Game.itemOptions.length; ++i) {
            final int optionLines = Game.font.lineCount(Game.itemLabels[i + 1], 170);
            Game.font.style = 1;
            // state[13] is the selected option; only that row is highlighted and allowed to
            // scroll.
            if (i == Game.state[13]) {
                // A multi-line selected label scrolls up one pixel every fourth frame; once
                // scrollOffset passes optionLines × 12 it jumps back to minus two thirds of that,
                // so the text comes in again from below. Example: 3 lines give a limit of 36 and a
                // reset to -24.
                if (optionLines > 1) {
                    final int scrollLimit = optionLines * 12;
                    if (Game.frameCount % 4 == 0 && ++Game.scrollOffset > scrollLimit) {
                        Game.scrollOffset = (-scrollLimit << 1) / 3;
                    }
                } else {
                    Game.scrollOffset = 0;
                }
                Game.font.style = 0;
                Game.boxColor = 4486908;
                Game.drawBox(graphics, 17, rowY - 2, 206, 33, 8);
                // The clip limits the scrolling label to a 17 px strip inside the box; the
                // whole-screen clip is restored right after the text is drawn.
                Game.setClip(graphics, 28, rowY + 10 - 2, 206, 17);
                Game.font.drawScrolling(graphics, Game.itemLabels[i + 1], 28, rowY + 10 - Game.scrollOffset, 170, 20);
                Game.setClip(graphics, 0, 0, 240, 320);
                Game.boxColor = -1;
            } else {
                // Unselected rows are not scrolled; a label longer than one line is marked with
                // "..." at x 198.
                Game.drawBox(graphics, 17, rowY - 2, 206, 33, 8);
                Game.font.drawLines(graphics, Game.itemLabels[i + 1], 28, rowY + 10, 170, 20, 0, optionLines);
                if (optionLines > 1) {
                    Game.font.drawText(graphics, "...", 198, rowY + 10, 20);
                }
            }
            // Every row, selected or not, adds a 206×33 touch area with code 53 covering its box.
            Game.touchAreas.add(17, rowY - 2, 206, 33, 53);
            rowY += 34;
        }
    }

    /**
     * Paints the four-way mission pad at the lower left, runs a pending confirmation after a 300
     * ms delay, and draws the option or answer list that opens above the current slot. state[15]
     * is the open submenu (0 for none, 1 to 3), state[14] the slot 0 to 3, state[16] the list mode
     * (1 options, 2 answers), and state[17] or answerIndex the chosen row.
     */
    public static void drawMissionPanel(final Graphics graphics) {
        // A horizontal and a vertical bar form the cross of the pad, with touch icons 4, 6, 2 and
        // 8 registered over its left, right, top and bottom ends.
        graphics.setColor(16301056);
        graphics.drawRect(14, 207, 77, 27);
        graphics.fillRect(14, 207, 77, 27);
        ButtonIcons.register(4, 9, 202, 36, 36);
        ButtonIcons.register(6, 61, 202, 36, 36);
        graphics.drawRect(37, 181, 27, 77);
        graphics.fillRect(37, 181, 27, 77);
        ButtonIcons.register(2, 32, 176, 36, 36);
        ButtonIcons.register(8, 32, 228, 36, 36);
        graphics.setColor(16301056);
        graphics.drawRect(14, 220, 77, 13);
        graphics.fillRect(14, 220, 77, 13);
        graphics.drawRect(37, 219, 27, 38);
        graphics.fillRect(37, 219, 27, 38);
        // confirmTimer grows by frameTime only while confirmPending is non-zero, because the &&
        // stops the addition otherwise; after 300 ms one branch below runs and the pending fields
        // are cleared at the end.
        if (Game.confirmPending != 0 && (Game.confirmTimer += Game.frameTime) >= 300L) {
            // menuBase = (state[15] - 1) × 4 picks the submenu's four entries in menuOptions, and
            // entry = slot + menuBase. Example: submenu 2, slot 3 gives entry 7. It is taken
            // before state[15] may change below.
            final int menuBase = Game.state[15] - 1 << 2;
            // With no submenu open, confirming opens submenu pendingMenu + 1 and puts the cursor
            // on slot 0.
            if (Game.state[15] == 0) {
                Game.state[15] += Game.pendingMenu + 1;
                Game.state[14] = 0;
                if (Game.state[15] == 2) {
                }
            } else if (Game.state[15] == 1 && Game.state[16] == 0 && (Game.state[14] == 0 || Game.state[14] == 1)) {
                // In submenu 1 with no list open, slots 0 and 1 open the answer list (mode 2) with
                // answerIndex on the last row of the entry's option array.
                Game.state[16] = 2;
                Game.answerIndex = Game.menuOptions[Game.state[14] + menuBase].length - 1;
                if (Game.state[14] == 0) {
                    final int slot = Game.state[14];
                    // creatureId is attribute 12 of the player's entry in Game.characters; it
                    // picks the 201-byte creatureData row whose bytes 32 to 200 give each
                    // candidate answer's kind.
                    final int creatureId = Game.characters[Game.indexOf(Character.player)].attributes[12];
                    final int optionBase = Game.state[15] - 1 << 2;
                    final int count = Game.menuOptions[Game.state[14] + optionBase].length;
                    // Clearing the answer slots to -1 makes the duplicate test compare against -1
                    // + 32 = 31, which no candidate from 32 to 200 can equal.
                    for (int k = 0; k < count; ++k) {
                        Game.answerIds[k] = -1;
                    }
                    if (Game.state[14] == 0) {
                        int low = -1;
                        int range = -1;
                        int pick = 0;
                        byte kind = -1;
                        int duplicate = 0;
                        // slot is always 0 here because this block needs state[14] == 0, so the
                        // candidate range is always 32 to 200.
                        switch (slot) {
                            case 0: {
                                low = 32;
                                range = 169;
                                break;
                            }
                        }
                        // Pick four distinct random answers, each of a required kind.
                        for (; kind != 1 && kind != 4 || duplicate == 1; kind = Game.creatureData[creatureId * 201 + pick]) {
                            // duplicate marks a candidate already in answerIds. The loop header then
                            // reads the candidate's kind from the creature's 201-byte row in
                            // creatureData, and the loop repeats until the id is unused and of the
                            // wanted kind. The header is first tested with kind = -1, so at least one
                            // id is always drawn.
                            int candidate;
                            // Candidate ids run from low to low + range - 1, here 32 to 200, and 199
                            // (low + range - 2) is always drawn again. Masking with
                            // Integer.MAX_VALUE keeps the remainder non-negative.
                            while ((candidate = (Game.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                            }
                            duplicate = 0;
                            for (int k = 0; k < count; ++k) {
                                if (candidate == Game.answerIds[k] + 32) {
                                    duplicate = 1;
                                }
                            }
                            pick = candidate;
                        }
                        // The first answer is of kind 1 or 4. duplicate is set to 1 so the next loop
                        // draws a fresh id instead of accepting this one again.
                        Game.answerIds[0] = pick - 32;
                        duplicate = 1;
                        // Second answer: drawn again until its kind is 2 and it is not already
                        // among the stored answers.
                        for (; kind != 2 || duplicate == 1; kind = Game.creatureData[creatureId * 201 + pick]) {
                            int candidate;
                            while ((candidate = (Game.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                            }
                            duplicate = 0;
                            for (int k = 0; k < count; ++k) {
                                if (candidate == Game.answerIds[k] + 32) {
                                    duplicate = 1;
                                }
                            }
                            pick = candidate;
                        }
                        Game.answerIds[1] = pick - 32;
                        duplicate = 1;
                        // Third answer: kind 0, distinct from the first two.
                        for (; kind != 0 || duplicate == 1; kind = Game.creatureData[creatureId * 201 + pick]) {
                            int candidate;
                            while ((candidate = (Game.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                            }
                            duplicate = 0;
                            for (int k = 0; k < count; ++k) {
                                if (candidate == Game.answerIds[k] + 32) {
                                    duplicate = 1;
                                }
                            }
                            pick = candidate;
                        }
                        Game.answerIds[2] = pick - 32;
                        duplicate = 1;
                        // Fourth answer: kind 1 or 4 like the first, and distinct from all three
                        // already stored.
                        for (; duplicate == 1 || kind != 4 && kind != 1; kind = Game.creatureData[creatureId * 201 + pick]) {
                            int candidate;
                            while ((candidate = (Game.random.nextInt() & Integer.MAX_VALUE) % range + low) == low + (range - 2)) {
                            }
                            duplicate = 0;
                            for (int k = 0; k < count; ++k) {
                                if (candidate == Game.answerIds[k] + 32) {
                                    duplicate = 1;
                                }
                            }
                            pick = candidate;
                        }
                        Game.answerIds[3] = pick - 32;
                        // Shuffle: the first answer goes to a random slot, then each remaining
                        // answer is put into a random slot, retrying while the slot is taken.
                        // Answer ids are pick - 32, so 0 to 168 and never -1, which keeps -1
                        // usable as the empty marker and lets the loop end once all four slots are
                        // filled.
                        final int[] shuffled = new int[4];
                        for (int i = 0; i < 4; ++i) {
                            shuffled[i] = -1;
                        }
                        shuffled[(Game.random.nextInt() & Integer.MAX_VALUE) % 4] = Game.answerIds[0];
                        int placed = 1;
                        while (placed < 4) {
                            final int randomSlot = (Game.random.nextInt() & Integer.MAX_VALUE) % 4;
                            if (shuffled[randomSlot] == -1) {
                                shuffled[randomSlot] = Game.answerIds[placed];
                                ++placed;
                            }
                        }
                        for (int i = 0; i < 4; ++i) {
                            Game.answerIds[i] = shuffled[i];
                        }
                        // answerTypes keeps the kind of each shuffled answer, read again from the
                        // creature's row, so the reply picked for the chosen answer further down
                        // can depend on it.
                        Game.answerTypes[0] = Game.creatureData[creatureId * 201 + (Game.answerIds[0] + 32)];
                        Game.answerTypes[1] = Game.creatureData[creatureId * 201 + (Game.answerIds[1] + 32)];
                        Game.answerTypes[2] = Game.creatureData[creatureId * 201 + (Game.answerIds[2] + 32)];
                        Game.answerTypes[3] = Game.creatureData[creatureId * 201 + (Game.answerIds[3] + 32)];
                    } else if (Game.state[14] != 1 && Game.state[14] != 2 && Game.state[14] == 3) {
                        Game.answerIds[0] = -1;
                        Game.answerIds[1] = -1;
                        Game.answerIds[2] = -1;
                        Game.answerIds[3] = -1;
                    }
                }
            } else if (Game.state[15] == 2 && Game.state[16] == 0 && Game.state[14] == 0) {
                // Submenu 2, slot 0 with no list open: opens the option list (mode 1) with
                // state[17] on its last row.
                Game.state[16] = 1;
                Game.state[17] = Game.menuOptions[Game.state[14] + menuBase].length - 1;
            } else {
                // Any other confirmation applies a choice and returns to the top level; state[17]
                // is first set to pendingOption.
                Game.messageTimer = 0L;
                Game.state[17] = Game.pendingOption;
                final int entry = Game.state[14] + (Game.state[15] - 1 << 2);
                final Character player = Character.player;
                // before holds byte 0 of the player's creature record at saveData[150 + id × 19],
                // so a first crossing of 30 can be detected after applyChoice changes it.
                final byte before = Game.saveData[150 + player.attributes[12] * 19];
                // The answer list applies the row in answerIndex; every other case applies
                // state[17].
                if (Game.state[16] != 2) {
                    GameUtil.applyChoice(entry, Game.state[17]);
                } else {
                    GameUtil.applyChoice(entry, Game.answerIndex);
                }
                // Confirming the hinted slot of the hinted menu clears all three hint fields,
                // which ends the blinking hint markers.
                if (Game.state[15] - 1 == Game.hintMenu && Game.state[14] == Game.hintSlot) {
                    Game.hintMenu = -1;
                    Game.hintSlot = -1;
                    Game.hintOption = -1;
                }
                // Slot, submenu, list mode, option and answer index all return to 0, so the next
                // paint shows the top-level pad.
                Game.state[14] = 0;
                Game.state[15] = 0;
                Game.state[16] = 0;
                Game.state[17] = 0;
                Game.answerIndex = 0;
                final byte after = Game.saveData[150 + player.attributes[12] * 19];
                final boolean alreadyReached = Game.saveData[150 + player.attributes[12] * 19 + 6] > 0;
                // Only a first rise from below 30 to 30 or more counts: byte 6 of the record must
                // still be 0, and it is set to 1 here. Example: before 28, after 31 and byte 6 at
                // 0 set state[41], [42] and [43] and raise unlockNotice; a later rise does
                // nothing.
                if (after >= 30 && before < 30 && !alreadyReached) {
                    Game.state[43] = 110;
                    Game.state[41] = -1;
                    Game.state[42] = 42;
                    Game.saveData[150 + player.attributes[12] * 19 + 6] = 1;
                    Game.unlockNotice = 1;
                }
                GameUtil.setState(0);
            }
            // These run after whichever branch fired, so each pending confirmation takes effect
            // only once.
            Game.confirmPending = 0;
            Game.confirmTimer = 0L;
            Game.pendingMenu = -1;
            Game.pendingOption = -1;
        }
        // saveData[0] chooses style 1 or 0 for modeSprite; frame 2 is drawn at the pad centre (50,
        // 220) either way.
        if (Game.saveData[0] == 1) {
            Game.modeSprite.style = 1;
            Game.modeSprite.drawFrame(graphics, 2, 50, 220, 0, 0, 0);
        } else {
            Game.modeSprite.style = 0;
            Game.modeSprite.drawFrame(graphics, 2, 50, 220, 0, 0, 0);
        }
        // An open submenu shows its icon, taken from menuIcons[0], on the pad centre.
        if (Game.state[15] > 0) {
            Game.sprites.drawFrame(graphics, Game.menuIcons[0][Game.state[15] - 1], 50, 221, 0, 0, 0);
        }
        if (Game.state[16] > 0) {
            Game.font.style = 1;
        } else {
            Game.font.style = 0;
        }
        // With no confirmation pending, the box over the current slot uses style 2 and registers
        // touch icon 5 over it; while one is pending it uses style 1 and no touch area is added.
        if (Game.pendingMenu == -1) {
            switch (Game.state[14]) {
                case 0: {
                    drawFramedBox(graphics, 52, 172, 170, 22, 2);
                    ButtonIcons.register(5, 52, 172, 170, 22);
                    break;
                }
                case 1: {
                    drawFramedBox(graphics, 90, 209, 170, 22, 2);
                    ButtonIcons.register(5, 90, 209, 170, 22);
                    break;
                }
                case 2: {
                    drawFramedBox(graphics, 52, 246, 170, 22, 2);
                    ButtonIcons.register(5, 52, 246, 170, 22);
                    break;
                }
                case 3: {
                    drawFramedBox(graphics, 14, 209, 170, 22, 2);
                    ButtonIcons.register(5, 14, 209, 170, 22);
                    break;
                }
            }
        } else {
            switch (Game.state[14]) {
                case 0: {
                    drawFramedBox(graphics, 52, 172, 170, 22, 1);
                    break;
                }
                case 1: {
                    drawFramedBox(graphics, 90, 209, 170, 22, 1);
                    break;
                }
                case 2: {
                    drawFramedBox(graphics, 52, 246, 170, 22, 1);
                    break;
                }
                case 3: {
                    drawFramedBox(graphics, 14, 209, 170, 22, 1);
                    break;
                }
            }
        }
        // current is the player's entry in Game.characters; attribute 14 supplies the flag bits
        // read with GameUtil.bitField and attribute 12 the creature id.
        final Character current = Game.characters[Game.indexOf(Character.player)];
        final int flagBits = current.attributes[14];
        final int creatureId = current.attributes[12];
        if (Game.targetCreature == creatureId) {
            Game.isTarget = true;
        } else {
            Game.isTarget = false;
        }
        // While a hint is active, blinkPhase switches between 0 and 1 each time more than one
        // second of frame time has added up.
        if (Game.hintMenu != -1) {
            Game.blinkTimer += Game.frameTime;
            if (Game.blinkTimer > 1000L) {
                Game.blinkTimer = 0L;
                if (Game.blinkPhase == 1) {
                    Game.blinkPhase = 0;
                } else {
                    Game.blinkPhase = 1;
                }
            }
        }
        Game.font.style = 1;
        // Draws the label of the current slot. Submenu 2 slot 1 uses extraLabel, submenu 2 slot 2
        // and slot 3 can swap in mission texts 44 or 42 depending on the flag bits or
        // saveData[86], and submenu 3 slot 3 draws nothing when bitField(flagBits, 2, 5) is 1.
        switch (Game.state[14]) {
            case 0: {
                Game.font.drawText(graphics, "_" + Game.getText(Game.missionTexts, Game.menuTextIds[Game.state[15]][0]) + "_", 80, 185, 6);
                break;
            }
            case 1: {
                if (Game.state[15] == 2) {
                    Game.font.drawText(graphics, "_" + Game.extraLabel + "_", 93, 222, 6);
                    break;
                }
                Game.font.drawText(graphics, "_" + Game.getText(Game.missionTexts, Game.menuTextIds[Game.state[15]][1]) + "_", 93, 222, 6);
                break;
            }
            case 2: {
                if (Game.state[15] == 2 && GameUtil.bitField(flagBits, 2, 2) == 1) {
                    Game.font.drawText(graphics, "_" + Game.getText(Game.missionTexts, 44) + "_", 80, 259, 6);
                    break;
                }
                Game.font.drawText(graphics, "_" + Game.getText(Game.missionTexts, Game.menuTextIds[Game.state[15]][2]) + "_", 80, 259, 6);
                break;
            }
            case 3: {
                if (Game.state[15] == 2 && Game.saveData[86] == creatureId) {
                    Game.font.drawText(graphics, "_" + Game.getText(Game.missionTexts, 42) + "_", 30, 222, 6);
                    break;
                }
                if (Game.state[15] == 3 && GameUtil.bitField(flagBits, 2, 5) == 1) {
                    break;
                }
                Game.font.drawText(graphics, "_" + Game.getText(Game.missionTexts, Game.menuTextIds[Game.state[15]][3]) + "_", 30, 222, 6);
                break;
            }
        }
        // An exception thrown anywhere in the icon pass ends that pass without a message; the list
        // drawing after it still runs.
        try {
            // The top icon is drawn when no list is open, or when list mode 1 or 2 is open on a
            // slot other than 3.
            if (Game.state[16] == 0 || ((Game.state[16] == 1 || Game.state[16] == 2) && Game.state[14] != 3)) {
                Game.setSpriteOrigin(50, 198);
                Game.sprites.drawFrame(graphics, Game.menuIcons[Game.state[15]][0], 50, 198, 0, 0, 0);
                graphics.setColor(1870806);
                // A 14-frame animation, frames 192 to 205, marks the hint: at the top level it
                // marks the slot equal to hintMenu, inside the hinted submenu it marks hintSlot
                // unless that slot's list is open with a hinted option. It appears only while
                // isTarget is set.
                if (((Game.hintMenu == 0 && Game.state[15] == 0) || (Game.hintSlot == 0 && Game.state[15] == Game.hintMenu + 1 && (Game.state[14] != 0 || (Game.state[16] != 1 && Game.state[16] != 2) || Game.hintOption == -1))) && Game.isTarget) {
                    Game.sprites.drawFrame(graphics, 192 + Game.frameCount % 14, 47, 190, 0, 0, 0);
                }
            }
            // The right icon is skipped while slot 3 is current, and in submenu 2 its presence
            // depends on extraLabel.
            if (Game.state[14] != 3 && (Game.state[15] != 2 || Game.extraLabel != "")) {
                Game.setSpriteOrigin(73, 221);
                Game.sprites.drawFrame(graphics, Game.menuIcons[Game.state[15]][1], 73, 221, 0, 0, 0);
                if (((Game.hintMenu == 1 && Game.state[15] == 0) || (Game.hintSlot == 1 && Game.state[15] == Game.hintMenu + 1 && (Game.state[14] != 1 || (Game.state[16] != 1 && Game.state[16] != 2) || Game.hintOption == -1))) && Game.isTarget) {
                    Game.sprites.drawFrame(graphics, 192 + Game.frameCount % 14, 70, 213, 0, 0, 0);
                }
            }
            // Submenu 2 has no bottom or left icons; in submenu 3 the left icon is hidden when
            // bitField(flagBits, 2, 5) is 1, though its hint marker can still appear.
            if (Game.state[15] != 2) {
                Game.setSpriteOrigin(50, 244);
                Game.sprites.drawFrame(graphics, Game.menuIcons[Game.state[15]][2], 50, 244, 0, 0, 0);
                if (((Game.hintMenu == 2 && Game.state[15] == 0) || (Game.hintSlot == 2 && Game.state[15] == Game.hintMenu + 1 && (Game.state[14] != 2 || (Game.state[16] != 1 && Game.state[16] != 2) || Game.hintOption == -1))) && Game.isTarget) {
                    Game.sprites.drawFrame(graphics, 192 + Game.frameCount % 14, 47, 236, 0, 0, 0);
                }
                Game.setSpriteOrigin(27, 221);
                if (Game.state[15] != 3 || GameUtil.bitField(flagBits, 2, 5) != 1) {
                    Game.sprites.drawFrame(graphics, Game.menuIcons[Game.state[15]][3], 27, 221, 0, 0, 0);
                }
                if (((Game.hintMenu == 3 && Game.state[15] == 0) || (Game.hintSlot == 3 && Game.state[15] == Game.hintMenu + 1 && (Game.state[14] != 3 || (Game.state[16] != 1 && Game.state[16] != 2) || Game.hintOption == -1))) && Game.isTarget) {
                    Game.sprites.drawFrame(graphics, 192 + Game.frameCount % 14, 28, 213, 0, 0, 0);
                }
            }
        } catch (Exception ex) {}
        // Taken again from the state as it stands after any confirmation above, so the list
        // matches the current submenu and slot.
        final int menuBase = Game.state[15] - 1 << 2;
        final int entry = Game.state[14] + menuBase;
        int boxX = -1;
        int boxY = -1;
        int boxWidth = -1;
        int boxHeight = -1;
        int rowCount = -1;
        int selected = -1;
        // A list opens above the slot only for every slot of submenu 1, slot 0 of submenu 2, and
        // slot 3 of submenu 3 when bitField(flagBits, 2, 5) is 1; otherwise rowCount stays -1 and
        // no rows are drawn.
        if ((Game.state[16] == 1 || Game.state[16] == 2) && (Game.state[15] == 1 || (Game.state[15] == 2 && Game.state[14] == 0) || (Game.state[15] == 3 && Game.state[14] == 3 && GameUtil.bitField(flagBits, 2, 5) == 1))) {
            boxWidth = 168;
            boxHeight = 24;
            // Each slot gives the bottom anchor of its list, and rows stack upward from boxY.
            switch (Game.state[14]) {
                case 0: {
                    boxX = 62;
                    boxY = 166;
                    break;
                }
                case 1: {
                    boxX = 100;
                    boxY = 209;
                    break;
                }
                case 2: {
                    boxX = 62;
                    boxY = 252;
                    break;
                }
                case 3: {
                    boxX = 24;
                    boxY = 209;
                    break;
                }
            }
            // Entry 11 should have length 1 when bit 3 of actionFlags is set and 0 otherwise. On
            // any mismatch it is replaced by {-1} and the selection is set to expected - 1. A first
            // entry of -1 is counted as zero options below.
            if (Game.state[14] + menuBase == 11) {
                int expected = 0;
                if ((Game.actionFlags & 0x8) != 0x0) {
                    expected = 1;
                }
                if (Game.menuOptions[Game.state[14] + menuBase].length != expected) {
                    Game.menuOptions[11] = new int[]{-1};
                    Game.state[17] = expected - 1;
                }
            }
            // An options entry whose first value is -1 counts as an empty list; selected follows
            // state[17] for options and answerIndex for answers.
            if (Game.state[16] == 1) {
                if (Game.menuOptions[Game.state[14] + menuBase][0] == -1) {
                    rowCount = 0;
                } else {
                    rowCount = Game.menuOptions[Game.state[14] + menuBase].length;
                }
                selected = Game.state[17];
            } else if (Game.state[16] == 2) {
                if (Game.menuOptions[Game.state[14] + menuBase][0] == -1) {
                    rowCount = 0;
                } else {
                    rowCount = Game.menuOptions[Game.state[14] + menuBase].length;
                }
                selected = Game.answerIndex;
            }
        }
        // optionCount stays -1 unless a list is shown; answer lists (mode 2) are shown only in
        // submenu 1.
        Game.optionCount = -1;
        if ((Game.state[16] == 1 && (Game.state[15] == 1 || Game.state[15] == 2 || Game.state[15] == 3)) || (Game.state[16] == 2 && Game.state[15] == 1)) {
            Game.optionCount = rowCount;
            // With at least one row, the four pad icons and the centre icon are enabled for moving
            // through and confirming the list.
            if (rowCount > 0) {
                ButtonIcons.enable(2);
                ButtonIcons.enable(4);
                ButtonIcons.enable(6);
                ButtonIcons.enable(8);
                ButtonIcons.enable(5);
            }
            ButtonIcons.setListSize(rowCount);
            // Row r sits at boxY - (r + 1) × 24. Example: slot 0 (boxY 166) puts row 0 at 142 and
            // row 1 at 118.
            for (int row = 0; row < rowCount; ++row) {
                // flags[8] makes drawFramedBox pulse the hinted option's colours; it is cleared
                // after each row so the following boxes draw steady.
                if (Game.hintOption == row && Game.state[15] - 1 == Game.hintMenu && Game.state[14] == Game.hintSlot) {
                    Game.flags[8] = true;
                } else {
                    Game.flags[8] = false;
                }
                if (row != selected) {
                    drawFramedBox(graphics, boxX, boxY - (row + 1) * 24, boxWidth, boxHeight, 0);
                } else {
                    drawFramedBox(graphics, boxX, boxY - (row + 1) * 24, boxWidth, boxHeight, 1);
                }
                Game.touchAreas.add(boxX, boxY - (row + 1) * 24, boxWidth, boxHeight, 53);
                Game.flags[8] = false;
            }
        } else {
            // With no list shown, no row counts as selected in the text passes below.
            selected = -1;
        }
        int textX = -1;
        int textY = -1;
        // Text anchors mirror the box anchors, 11 px above each slot's boxY and indented from
        // boxX.
        if ((Game.state[16] == 1 || Game.state[16] == 2) && (Game.state[15] == 1 || Game.state[15] == 2 || Game.state[15] == 3)) {
            switch (Game.state[14]) {
                case 0: {
                    textX = 80;
                    textY = 177;
                    break;
                }
                case 1: {
                    textX = 121;
                    textY = 222;
                    break;
                }
                case 2: {
                    textX = 80;
                    textY = 265;
                    break;
                }
                case 3: {
                    textX = 39;
                    textY = 222;
                    break;
                }
            }
        }
        // Option texts come from missionTexts by the ids in the entry's menuOptions array; the row
        // in state[17] gets style 0 and the rest style 1.
        if (Game.state[16] == 1 && (Game.state[15] == 1 || Game.state[15] == 2 || Game.state[15] == 3)) {
            for (int row = 0; row < rowCount; ++row) {
                if (row != Game.state[17]) {
                    Game.font.style = 1;
                } else {
                    Game.font.style = 0;
                }
                if (Game.hintOption == row && Game.state[15] - 1 == Game.hintMenu && Game.state[14] == Game.hintSlot) {
                    // The hinted option blinks by switching font style every five frames,
                    // overriding the selection style on those frames.
                    if (Game.frameCount % 10 > 4) {
                        Game.font.style = 1;
                    } else {
                        Game.font.style = 0;
                    }
                }
                // The text width is the box width minus the text's indent from the box edge.
                // Example: slot 1 gives 168 - (121 - 100) = 147 px.
                Game.drawOptionText(graphics, Game.getText(Game.missionTexts, Game.menuOptions[Game.state[14] + menuBase][row]), Game.font, textX, textY - (row + 1) * 24, boxWidth - (textX - boxX), row == selected, 6);
            }
        }
        // In the answer list the selected row gets style 1 and the others style 0, the reverse of
        // the option list above.
        if (Game.state[16] == 2 && Game.state[15] == 1) {
            String text = "";
            for (int row = 0; row < rowCount; ++row) {
                if (row == selected) {
                    Game.font.style = 1;
                } else {
                    Game.font.style = 0;
                }
                // The answer text depends on the entry. Entry 0 shows the random answers by id;
                // entries 1 to 3 show fixed mission texts. Text tables load on first use.
                switch (entry) {
                    case 0: {
                        if (Game.answerTexts == null) {
                            Game.answerTexts = Game.loadTexts(66, true);
                        }
                        // answerIds[row] indexes the answer text table directly; the same id plus
                        // 32 is its byte in the creature's creatureData row.
                        text = Game.getText(Game.answerTexts, Game.answerIds[row]);
                        break;
                    }
                    case 1: {
                        switch (row) {
                            case 0: {
                                text = Game.getText(Game.missionTexts, 38);
                                break;
                            }
                            case 1: {
                                text = Game.getText(Game.missionTexts, 39);
                                break;
                            }
                            case 2: {
                                text = Game.getText(Game.missionTexts, 40);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        text = Game.getText(Game.missionTexts, 6);
                        break;
                    }
                    case 3: {
                        text = Game.getText(Game.missionTexts, 47);
                        break;
                    }
                    default: {
                        text = "Invalid Depth for Extended Text String Setup";
                        break;
                    }
                }
                if (Game.hintOption == row && Game.state[15] - 1 == Game.hintMenu && Game.state[14] == Game.hintSlot) {
                    if (Game.frameCount % 10 > 4) {
                        Game.font.style = 1;
                    } else {
                        Game.font.style = 0;
                    }
                }
                // Answer rows are drawn 3 px higher than option rows in the same boxes.
                Game.drawOptionText(graphics, text, Game.font, textX, textY - (row + 1) * 24 - 4 + 1, boxWidth - (textX - boxX), row == selected, 6);
                // The reply for the row under answerIndex is picked on every paint: kind 0 and
                // kind 2 take a random line from 0 to 19 of their own tables, and any other kind
                // draws and discards one random number, then takes the reply stored under the
                // answer id.
                if (row == Game.answerIndex) {
                    switch (entry) {
                        case 0: {
                            if (Game.answerTypes[row] == 0) {
                                if (Game.typeZeroReplies == null) {
                                    Game.typeZeroReplies = Game.loadTexts(64, true);
                                }
                                Game.replyText = Game.getText(Game.typeZeroReplies, (Game.random.nextInt() & Integer.MAX_VALUE) % 20);
                                break;
                            }
                            if (Game.answerTypes[row] == 2) {
                                if (Game.typeTwoReplies == null) {
                                    Game.typeTwoReplies = Game.loadTexts(63, true);
                                }
                                Game.replyText = Game.getText(Game.typeTwoReplies, (Game.random.nextInt() & Integer.MAX_VALUE) % 20);
                                break;
                            }
                            if (Game.answerReplies == null) {
                                Game.answerReplies = Game.loadTexts(67, true);
                            }
                            Game.random.nextInt();
                            Game.replyText = Game.getText(Game.answerReplies, Game.answerIds[row]);
                            break;
                        }
                    }
                }
            }
        } else {
            // Outside the answer list, replyShowing is cleared, which lets the info ticker in
            // drawMessageBox run again.
            Game.replyShowing = false;
        }
    }

    public static void drawTopBanner(final Graphics graphics, final boolean withBottomBar) {
        // The whole 240×320 screen is cleared before the top box is drawn, so anything painted
        // earlier in the frame is lost.
        Game.clearArea(graphics, 0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRoundRect(54, 2, 129, 30, 15, 15);
        // With withBottomBar false, the area below y 36 is filled instead of drawing the lower box.
        if (withBottomBar) {
            graphics.fillRoundRect(54, 288, 129, 30, 15, 15);
        }
        // The lower box is filled and then outlined in the same colour, since the colour is not
        // changed between the two calls.
        if (withBottomBar) {
            graphics.drawRoundRect(54, 288, 129, 30, 15, 15);
        } else {
            graphics.setColor(6291570);
            graphics.drawRect(0, 36, 240, 320);
            graphics.fillRect(0, 36, 240, 320);
        }
    }

    public static void drawHeaderBar(final Graphics graphics) {
        // shownClock keeps the last clock text shown; a change marks flags[3], which is set again
        // further down in any case.
        if (Game.shownClock == null || !Game.shownClock.equals(GameUtil.clockText())) {
            Game.shownClock = GameUtil.clockText();
            Game.flags[3] = true;
        }
        // Shown money counts toward the real amount by 11 per paint while more than 11 away, then
        // by 1, and sets redraw so the count keeps moving; frozen states hold it still. Example: 0
        // toward 25 shows 11, 22, 23, 24, 25.
        if (!Game.isFrozenState(Game.state[0])) {
            if (Game.shownMoney < Game.money) {
                if (Math.abs(Game.money - Game.shownMoney) > 11) {
                    Game.shownMoney += 11;
                } else {
                    ++Game.shownMoney;
                }
                Game.redraw = true;
            } else if (Game.shownMoney > Game.money) {
                if (Math.abs(Game.money - Game.shownMoney) > 11) {
                    Game.shownMoney -= 11;
                } else {
                    --Game.shownMoney;
                }
                Game.redraw = true;
            }
        }
        // The header starts with drawTopBanner, which clears the full screen before drawing the
        // top and bottom boxes.
        drawTopBanner(graphics, true);
        Game.font.style = 0;
        Game.sprites.drawFrame(graphics, 0, 12, 17, 0, 0, 0);
        Game.font.drawText(graphics, "_" + Game.shownMoney + "_", 17, 18, 6);
        Game.font.style = 1;
        // The area title appears only in titleMode 0; area 7 shows the next title entry once
        // saveData[2211] is positive.
        if (Game.titleMode == 0) {
            int area = Game.areaIndex;
            if (Game.areaIndex == 7 && Game.saveData[2211] > 0) {
                ++area;
            }
            Game.font.drawText(graphics, "_" + Game.getText(Game.uiTexts, Game.areaTitleIds[area]) + "_", 120, 16, 3);
        }
        // flags[3] is set just before it is tested, so the clock box is repainted on every call
        // and the flag is cleared afterwards.
        Game.flags[3] = true;
        // statusShown is cleared because the bottom box just drawn covers the status area at y
        // 288.
        Game.statusShown = false;
        if (Game.flags[3]) {
            Game.setClip(graphics, 0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRoundRect(184, 2, 56, 30, 16, 16);
            graphics.setColor(Game.clockColor);
            graphics.fillRoundRect(186, 4, 52, 26, 14, 14);
            Game.font.style = 1;
            Game.font.drawText(graphics, "_" + GameUtil.clockText() + "_", 213, 16, 3);
            Game.flags[3] = false;
        }
    }

    /**
     * The button is drawn at a fixed x of 63 with a 22 px tall outer box. A selected button gets a
     * highlight fill and outline inset 3 px, then the same fill again, clipped to the highlight
     * and shifted 5 px right and down. An unselected one gets the inner fill followed by
     * innerColor shifted 10 px right and 3 px down inside a clip.
     */
    public static void drawSelectableButton(final Graphics graphics, final int x, final int y, final int width, final int height, final int borderColor, final int fillColor, final int innerColor, final boolean selected) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(63, y + 3, width - 6, 22, 8, 8);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(63, y + 3, width - 6, 22, 8, 8);
        if (selected) {
            graphics.setColor(16301056);
            graphics.fillRoundRect(66, y + 6, width - 11, 17, 4, 4);
            graphics.setColor(borderColor);
            graphics.drawRoundRect(66, y + 6, width - 11, 17, 4, 4);
            Game.setClip(graphics, 66, y + 6, width - 12, 16);
            graphics.setColor(16301056);
            graphics.fillRoundRect(71, y + 6 + 5, width - 11, 17, 4, 4);
            Game.setClip(graphics, 0, 0, 240, 320);
        } else {
            graphics.fillRoundRect(66, y + 6, width - 11, 17, 4, 4);
            Game.setClip(graphics, 66, y + 6, width - 13, 15);
            graphics.setColor(innerColor);
            graphics.fillRoundRect(76, y + 9, width - 12, 16, 4, 4);
            Game.setClip(graphics, 0, 0, 240, 320);
        }
    }

    /**
     * style picks the palette: 0 item, 1 selected, 2 tab, and any other value keeps the box colours.
     * The outline is always drawn in tabEdgeColor. The bottom edge line is drawn for styles 0 and
     * 1 only.
     */
    public static void drawFramedBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int style) {
        int fillColor = Game.boxFillColor;
        int shadeColor = Game.boxShadeColor;
        int lineColor = Game.boxLineColor;
        int edgeColor = Game.boxEdgeColor;
        switch (style) {
            case 0: {
                fillColor = Game.itemFillColor;
                shadeColor = Game.itemShadeColor;
                lineColor = Game.itemLineColor;
                edgeColor = Game.itemEdgeColor;
                break;
            }
            case 1: {
                fillColor = Game.selFillColor;
                shadeColor = Game.selShadeColor;
                lineColor = Game.selLineColor;
                edgeColor = Game.selEdgeColor;
                break;
            }
            case 2: {
                fillColor = Game.tabFillColor;
                shadeColor = Game.tabShadeColor;
                lineColor = Game.tabLineColor;
                edgeColor = Game.tabEdgeColor;
                break;
            }
        }
        // Hinted boxes pulse over ten frames: phase goes 0, 1, 2, 3, 4, 5, 4, 3, 2, 1, and with 5
        // steps phase 5 gives the full line colour as the fill.
        if (Game.flags[8]) {
            int phase = Game.frameCount % 10;
            if (phase > 4) {
                phase = 10 - phase;
            }
            graphics.setColor(blendColor(fillColor, lineColor, phase, 5));
        } else {
            graphics.setColor(fillColor);
        }
        // A zero width or height skips the fill, though the top line and outline below are still
        // drawn.
        if (width != 0 && height != 0) {
            graphics.drawRect(x, y, width, height);
            graphics.fillRect(x, y, width, height);
        }
        if (Game.flags[8]) {
            int phase = Game.frameCount % 10;
            if (phase > 4) {
                phase = 10 - phase;
            }
            graphics.setColor(blendColor(shadeColor, fillColor, phase, 5));
        } else {
            graphics.setColor(shadeColor);
        }
        // The lower half gets the shade colour, inset 2 px on the left; the same pulse blends the
        // shade toward the fill.
        if (width - 2 != 0 && height >> 1 != 0) {
            graphics.drawRect(x + 2, y + (height >> 1), width - 2, height >> 1);
            graphics.fillRect(x + 2, y + (height >> 1), width - 2, height >> 1);
        }
        graphics.setColor(lineColor);
        // A highlight line one pixel below the top edge, inset 2 px at both ends.
        graphics.drawLine(x + 2, y + 1, x + width - 2, y + 1);
        graphics.setColor(Game.tabEdgeColor);
        graphics.drawRect(x, y, width, height);
        if (style < 2) {
            graphics.setColor(edgeColor);
            graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        }
    }

    public static void drawMainMenu(final Graphics graphics) {
        // colorChoices is allocated again on every paint; slots 2 and 3 copy saveData[5] and
        // saveData[7] and the other slots stay 0.
        Game.colorChoices = new int[5];
        Game.colorChoices[2] = Game.saveData[5];
        Game.colorChoices[3] = Game.saveData[7];
        Game.customizing = true;
        if (Game.redraw) {
            drawTopBanner(graphics, false);
            Game.font.style = 1;
            Game.font.drawText(graphics, Game.getText(Game.uiTexts, 22), 118, 13, 1);
        }
        // The two background boxes are repainted only while redraw is set.
        if (Game.menuCursor == 0 || Game.redraw) {
            if (Game.redraw) {
                Game.drawBox(graphics, 4, 98, 232, 48, 9);
                Game.drawBox(graphics, 4, 148, 232, 102, 9);
            }
        }
        // GameUtil.animate(true) runs before the rows are drawn, and frames 7 and 8 of uiSprites
        // alternate every six frames at (210, 131).
        GameUtil.animate(true);
        Game.uiSprites.drawFrame(graphics, 7 + Game.frameCount / 6 % 2, 210, 131, 0, 0, 0);
        Game.font.style = 1;
        // bounceOffsets is indexed by frameCount % 8, so it needs at least eight entries;
        // subtracting it on the left and adding it on the right moves the two arrows apart and
        // together.
        final int bounce = Game.bounceOffsets[Game.frameCount % 8];
        final String[] labels = {Game.getText(Game.menuTexts, 165), Game.getText(Game.menuTexts, 134)};
        for (int i = 0; i < 2; ++i) {
            graphics.setColor(4486908);
            // menuCursor 0 highlights no row; 1 and 2 highlight rows 0 and 1 and add their arrows.
            if (Game.menuCursor > 0 && Game.menuCursor - 1 == i) {
                graphics.drawRect(7, 170 + i * 27, 224, 22);
                graphics.fillRect(7, 170 + i * 27, 224, 22);
                // The left and right arrows register touch icons 4 and 6 at the row's vertical
                // middle.
                drawArrowButton(graphics, 176 - bounce, 170 + i * 27 + 11, 9, 3, 4, 15766544);
                drawArrowButton(graphics, 211 + bounce, 170 + i * 27 + 11, 9, 1, 4, 15766544);
            }
            // The colour swatch uses column 1 of the palette entry for the chosen colour, with the
            // top byte masked off.
            drawIconSlot(graphics, 184, 174 + i * 27, 20, 14, Game.palette[Game.colorChoices[i + 2]][1] & 0xFFFFFF);
            Game.font.drawText(graphics, labels[i], 14, 170 + i * 27 + 11, 6);
        }
        // The preview is refreshed and drawn at (115, 225) before paintScreen adds the softkeys on
        // top.
        Game.updatePreview();
        Character.preview.draw(graphics, Game.previewFrame, Game.saveData[0], 115, 225);
        paintScreen(graphics);
    }

    /**
     * appearance[0] = 0 uses image bases 36/42/48/54 with baseOffsets, and any other value uses
     * 60/65/70/75 with altOffsets. Each table holds two entries per appearance[4] value. Example:
     * appearance[0] = 0, appearance[2] = 3 gives image 39.
     */
    public static void loadEntry(final int mode, final byte[] appearance) {
        final byte kind = appearance[0];
        final int firstImage = ((kind == 0) ? 36 : 60) + appearance[2];
        final int secondImage = ((kind == 0) ? 42 : 65) + ((kind == 0) ? Game.baseOffsets[appearance[4] << 1] : Game.altOffsets[appearance[4] << 1]);
        final int thirdImage = ((kind == 0) ? 48 : 70) + ((kind == 0) ? Game.baseOffsets[(appearance[4] << 1) + 1] : Game.altOffsets[(appearance[4] << 1) + 1]);
        final int fourthImage = ((kind == 0) ? 54 : 75) + appearance[6];
        Character.preview.loadAppearance(appearance, 0);
        // Mode 0 has no break, so after its own steps it runs case 2 as well: mode 0 loads all
        // four parts, mode 1 parts two and three, mode 2 part four, and any other mode loads no
        // image.
        switch (mode) {
            case 0: {
                Character.loadImage(firstImage);
                Character.preview.attributes[2] = Game.saveData[2];
                Character.preview.attributes[3] = Game.saveData[3];
                // loadedParts records each image in use so that releaseUnusedImages keeps it.
                Game.loadedParts[0] = firstImage;
                Character.loadImage(secondImage);
                Character.loadImage(thirdImage);
                // Appearance bytes are written both into the preview's attributes and into
                // saveData at the same indices.
                Character.preview.attributes[4] = (Game.saveData[4] = appearance[4]);
                Character.preview.attributes[5] = (Game.saveData[5] = appearance[5]);
                Game.loadedParts[1] = secondImage;
                Game.loadedParts[2] = thirdImage;
            }
            case 2: {
                Character.loadImage(fourthImage);
                Character.preview.attributes[6] = (Game.saveData[6] = appearance[6]);
                Character.preview.attributes[7] = (Game.saveData[7] = appearance[7]);
                Game.loadedParts[3] = fourthImage;
                break;
            }
            case 1: {
                Character.loadImage(secondImage);
                Character.loadImage(thirdImage);
                Character.preview.attributes[4] = (Game.saveData[4] = appearance[4]);
                Character.preview.attributes[5] = (Game.saveData[5] = appearance[5]);
                Game.loadedParts[1] = secondImage;
                Game.loadedParts[2] = thirdImage;
                break;
            }
        }
        Game.applyAppearance();
    }

    /**
     * Drops cached Character images 30 to 109 that are not marked in keptImages and are not any of
     * the five loadedParts, then calls Game.freeMemory.
     */
    public static void releaseUnusedImages() {
        for (int i = 30; i < 110; ++i) {
            if (!Game.keptImages[i] && Game.loadedParts[0] != i && Game.loadedParts[1] != i && Game.loadedParts[2] != i && Game.loadedParts[3] != i && Game.loadedParts[4] != i && Character.images[i] != null) {
                Character.images[i] = null;
            }
        }
        Game.freeMemory();
    }

    /**
     * Leaves the appearance editor: its buffers and texts are dropped and, when the edit was not
     * saved, savedAppearance is loaded again. loadEntry runs before releaseUnusedImages, so the
     * restored parts are recorded in loadedParts and kept.
     */
    public static void resetGame() {
        Character.loaded = false;
        Game.editorImage = null;
        Game.editorBuffer = null;
        Game.editorData = null;
        Game.customizing = false;
        if (!Game.appearanceSaved) {
            loadEntry(0, Game.savedAppearance);
        }
        releaseUnusedImages();
        Game.editorTexts = null;
        Game.editorLayout = null;
        Game.menuCursor = 0;
        Game.editorStep = 0;
    }

    /**
     * group picks a group of 15 bits: 4 adds 15, 6 adds 30, 8 adds 45, and any other value adds 0. The
     * bit lands in one of three 32-bit words. Example: group = 6, bit = 5 sets bit 35, which is bit 3
     * of flagsMid. Bits are only ever set here.
     */
    public static void setFlag(final int group, final int bit, final boolean b) {
        // Groups 4, 6 and 8 are tested separately and only one of them can match, so at most one
        // offset is added.
        int index = bit;
        if (group == 4) {
            index += 15;
        }
        if (group == 6) {
            index += 30;
        }
        if (group == 8) {
            index += 45;
        }
        // Indices 0 to 31 go to flagsLow, 32 to 63 to flagsMid, and higher ones to flagsHigh.
        if (index < 32) {
            Game.flagsLow |= 1 << index;
        } else if (index < 64) {
            Game.flagsMid |= 1 << index - 32;
        } else {
            Game.flagsHigh |= 1 << index - 64;
        }
    }

    /**
     * This acts only for state[41] in 38..45. Slots 8 and 11 clear flags[10] and give state[42]
     * 47; others set the flag and give 42. updateState controls only the state[42] write.
     */
    public static void updateSelectionState(final boolean updateState) {
        if (Game.state[41] >= 38 && Game.state[41] <= 45) {
            if (Game.unlockedSlot == 8 || Game.unlockedSlot == 11) {
                Game.flags[10] = false;
                if (updateState) {
                    Game.state[42] = 47;
                }
            } else {
                Game.flags[10] = true;
                if (updateState) {
                    Game.state[42] = 42;
                }
            }
        }
    }

    /**
     * Checks eight counters saveData[38..45] against their levels saveData[101..108]; thresholds
     * 25, 50, 75, 100 and 254 correspond to levels 1 to 5. The first counter that passes a
     * threshold above its level takes the level of the highest threshold passed, and unlockedSlot
     * becomes i + 4, so 4 to 11. Example: value 80 with level 0 becomes level 3.
     */
    public static void pickAvailableSlot() {
        // unlockedSlot is reset on every call, while moreUnlocks is only ever set here, never
        // cleared.
        Game.unlockedSlot = -1;
        for (int i = 0; i < 8; ++i) {
            final byte level = Game.saveData[101 + i];
            final byte value = Game.saveData[34 + i + 4];
            // Once a slot is taken, later eligible counters leave their level alone and only set
            // moreUnlocks, so they can unlock on a later call.
            if (value >= 254 && level < 5) {
                if (Game.unlockedSlot != -1) {
                    Game.moreUnlocks = 1;
                } else {
                    Game.saveData[101 + i] = 5;
                    Game.unlockedSlot = i + 4;
                }
            } else if (value >= 100 && level < 4) {
                if (Game.unlockedSlot != -1) {
                    Game.moreUnlocks = 1;
                } else {
                    Game.saveData[101 + i] = 4;
                    Game.unlockedSlot = i + 4;
                }
            } else if (value >= 75 && level < 3) {
                if (Game.unlockedSlot != -1) {
                    Game.moreUnlocks = 1;
                } else {
                    Game.saveData[101 + i] = 3;
                    Game.unlockedSlot = i + 4;
                }
            } else if (value >= 50 && level < 2) {
                if (Game.unlockedSlot != -1) {
                    Game.moreUnlocks = 1;
                } else {
                    Game.saveData[101 + i] = 2;
                    Game.unlockedSlot = i + 4;
                }
            } else if (value >= 25 && level < 1) {
                if (Game.unlockedSlot != -1) {
                    Game.moreUnlocks = 1;
                } else {
                    Game.saveData[101 + i] = 1;
                    Game.unlockedSlot = i + 4;
                }
            }
        }
    }

    /**
     * Animates the stat bars once per frame. Bar k shows state[18 + k] moving toward the target
     * saveData[34 + k]. barPhase -2 hides a bar, 0 slides it in from x 240 to barStopX, 1 waits, 2
     * fills, 3 holds, 4 waits for the rest, and 5 slides it out. Only activeBar changes its value,
     * and the result screen follows once every bar has left.
     */
    public static void drawProgressBars(final Graphics graphics) {
        int fillAmount = 0;
        int soundKind = -1;
        int rowTop = 80;
        final int stopX = Game.barStopX;
        final long stepTime = Game.stepTime;
        final long fillTime = Game.fillTime;
        final long holdTime = Game.holdTime;
        GameUtil.updateTimers();
        // skipBars moves every bar that is sliding in, waiting or filling straight to holding at
        // the stop position, showing its target value.
        if (Game.skipBars) {
            Game.skipBars = false;
            for (int k = 0; k < Game.barCount; ++k) {
                if (Game.barPhase[k] >= 0 && Game.barPhase[k] < 3) {
                    Game.barPhase[k] = 3;
                    Game.barX[k] = stopX;
                    Game.barTimers[k] = 0L;
                    Game.state[18 + k] = Game.saveData[34 + k];
                }
            }
        }
        // In state 31 the bars stay still unless barsForced is set, but the end checks below still
        // run.
        if (Game.state[0] != 31 || Game.barsForced) {
            for (int k = 0; k < Game.barCount; ++k) {
                if (Game.barPhase[k] > -2) {
                    switch (Game.barPhase[k]) {
                        case 0: {
                            Game.barSound = 3;
                            // slideTimer is one field shared by all bars: each sliding bar adds
                            // frameTime to it, and a bar that moves resets it. A move covers
                            // slideSpeed times the number of whole steps elapsed.
                            if ((Game.slideTimer += Game.frameTime) > stepTime) {
                                Game.barX[k] = (int) (Game.barX[k] - Game.slideSpeed * (Game.slideTimer / stepTime));
                                Game.slideTimer = 0L;
                            }
                            if (Game.barX[k] < stopX) {
                                Game.barX[k] = stopX;
                                Game.barPhase[k] = 1;
                                Game.slideTimer = 0L;
                            }
                            break;
                        }
                        case 2: {
                            // barChanged marks a bar whose value is moving; while it fills,
                            // soundReady lets soundPending be armed only once until a hold ends,
                            // and fillTicks counts the filling frames.
                            if (Game.barChanged[k] == 1) {
                                if (Game.soundReady) {
                                    Game.soundPending = true;
                                    Game.soundReady = false;
                                }
                                Game.fillTicks++;
                            }
                            Game.barTimers[k] += Game.frameTime;
                            // fillAmount is local and starts at 0, so a bar's value moves only on
                            // the frame its timer passes fillTime, by fillStep per elapsed
                            // fillTime, and the bar then moves to phase 3.
                            if (Game.barTimers[k] > fillTime) {
                                fillAmount = (int) (fillAmount + Game.barTimers[k] / fillTime * Game.fillStep);
                                Game.barTimers[k] = 0L;
                                Game.barPhase[k] = 3;
                            }
                            break;
                        }
                        case 3: {
                            Game.barSound = -1;
                            Game.barTimers[k] += Game.frameTime;
                            // Phase 3 is sent back to 2 by the value update below while the value
                            // is short of its target, so it lasts across frames only after the bar
                            // arrives; after holdTime it is done (4) and the next waiting bar
                            // starts filling.
                            if (Game.barTimers[k] > holdTime) {
                                Game.barPhase[k] = 4;
                                advanceQueue();
                                Game.fillTicks = 0;
                                Game.soundReady = true;
                            }
                            break;
                        }
                        case 4: {
                            Game.fillTicks = 0;
                            break;
                        }
                        case 5: {
                            Game.fillTicks = 0;
                            Game.barSound = 4;
                            if ((Game.slideTimer += Game.frameTime) > stepTime) {
                                Game.barX[k] = (int) (Game.barX[k] + Game.slideSpeed * (Game.slideTimer / stepTime));
                                Game.slideTimer = 0L;
                            }
                            break;
                        }
                    }
                    // A falling bar picks sound kind 1 and a rising bar kind 0; the value is used
                    // only while the bar is filling.
                    if (Game.barDirection[k] == -1) {
                        soundKind = 1;
                    } else if (Game.barDirection[k] == 1) {
                        soundKind = 0;
                    }
                    // Only the active bar, once past sliding in, moves its value, and it is
                    // clamped so it never passes the target. Example: value 40, target 47 and
                    // fillAmount 5 give 45, then 50, clamped to 47.
                    if (Game.barPhase[k] != 0 && Game.saveData[34 + k] != Game.state[18 + k] && Game.activeBar == k) {
                        Game.barChanged[k] = 1;
                        Game.state[18 + k] += fillAmount * Game.barDirection[k];
                        if (Game.state[18 + k] > Game.saveData[34 + k] && Game.barDirection[k] == 1 || Game.state[18 + k] < Game.saveData[34 + k] && Game.barDirection[k] == -1) {
                            Game.state[18 + k] = Game.saveData[34 + k];
                        }
                        Game.barPhase[k] = 2;
                    }
                    int direction;
                    // The arrow and the value clamp below apply only from phase 2 on; earlier
                    // phases show no arrow.
                    if (Game.barPhase[k] >= 2) {
                        direction = Game.barDirection[k];
                    } else {
                        direction = 0;
                    }
                    final int barLeft = Game.barX[k] - 52;
                    int rowY = rowTop;
                    int value;
                    // While a bar moves, the number shown never goes past the target in the bar's
                    // direction.
                    if ((value = Game.state[18 + k]) <= Game.saveData[34 + k] && direction == -1) {
                        value = Game.saveData[34 + k];
                    }
                    if (value >= Game.saveData[34 + k] && direction == 1) {
                        value = Game.saveData[34 + k];
                    }
                    // Bar 2 is drawn inverted: it shows 100 - value and its arrow points the other
                    // way.
                    if (k == 2) {
                        value = 100 - value;
                        direction = -1 * direction;
                    }
                    // The box is drawn at 10 px left of barLeft, where barLeft is 52 px left of
                    // the bar's current x, so the whole row slides with barX.
                    Game.drawBox(graphics, barLeft - 10, rowY, Game.barWidth + 17, Game.barHeight, 8);
                    rowY++;
                    Game.font.style = 1;
                    Game.font.drawText(graphics, Game.getText(Game.statTexts, k), barLeft, rowY + 4, 4);
                    Game.font.drawText(graphics, Integer.toString(value), barLeft + Game.barWidth - 39, rowY + 4 + 1, 4);
                    // The bar has five 13 px blocks 1 px apart, one per 20 points; rest scales the
                    // remainder to 0..95 and restWidth to 13 × rest / 100 px. Example: value 47
                    // gives 2 full blocks, rest 35 and a 4 px partial block.
                    final int fullBlocks = value / 20;
                    final int rest = value % 20 * 5;
                    final int restWidth = 13 * rest / 100;
                    Game.barSprite.drawFrame(graphics, 0, barLeft - 1, rowY + 2 * Game.barRowHeight - 5 + 1, 0, 0, 0);
                    Game.sprites.drawFrame(graphics, Game.statIcons[k], barLeft - 1 + 107, rowY + 2 * Game.barRowHeight - 5 + 1, 0, 0, 0);
                    graphics.setColor(16757760);
                    for (int block = 0; block < fullBlocks; ++block) {
                        graphics.fillRoundRect(barLeft + block * 13 + block, rowY + 12 + 1 + 6, 13, 4, 3, 3);
                    }
                    if (rest > 0) {
                        graphics.setColor(16744512);
                        graphics.fillRoundRect(barLeft + fullBlocks * 13 + fullBlocks, rowY + 12 + 1 + 6, restWidth, 4, 3, 3);
                    }
                    graphics.setColor(16777215);
                    for (int block = 0; block < fullBlocks; ++block) {
                        graphics.drawRect(barLeft + block * 13 + block + 2, rowY + 13 + 1 + 6, 9, 2);
                        graphics.fillRect(barLeft + block * 13 + block + 2, rowY + 13 + 1 + 6, 9, 2);
                    }
                    // The partial block's inner highlight needs rest above 20 and a non-zero width
                    // 10 × rest / 100 - 2. Example: rest 35 gives width 1.
                    if (rest > 20 && 10 * rest / 100 - 2 != 0) {
                        graphics.drawRect(barLeft + fullBlocks * 13 + fullBlocks + 2, rowY + 13 + 1 + 6, 10 * rest / 100 - 2, 2);
                        graphics.fillRect(barLeft + fullBlocks * 13 + fullBlocks + 2, rowY + 13 + 1 + 6, 10 * rest / 100 - 2, 2);
                    }
                    // The strip shows the ones digit: width 8 × (value % 10), 3 px shorter for
                    // digit 9. Example: value 47 gives 56 px and value 49 gives 69 px.
                    final int doubledDigit = value % 10 << 1;
                    int stripWidth = doubledDigit << 2;
                    if (doubledDigit > 17) {
                        stripWidth -= 3;
                    }
                    graphics.setColor(40960);
                    if (stripWidth != 0) {
                        graphics.drawRect(barLeft, rowY + 2 * Game.barRowHeight + 10 + 3 - 11, stripWidth, 3);
                        graphics.fillRect(barLeft, rowY + 2 * Game.barRowHeight + 10 + 3 - 11, stripWidth, 3);
                    }
                    graphics.setColor(65280);
                    if (stripWidth != 0) {
                        graphics.drawRect(barLeft, rowY + 2 * Game.barRowHeight + 10 + 3 - 11, stripWidth, 2);
                        graphics.fillRect(barLeft, rowY + 2 * Game.barRowHeight + 10 + 3 - 11, stripWidth, 2);
                    }
                    if (direction == 1) {
                        // For bars 0, 1, 3, 8 and 11 the rising and falling arrow colours are
                        // swapped compared with the other bars.
                        if (k != 0 && k != 1 && k != 3 && k != 8 && k != 11) {
                            drawArrow(graphics, barLeft + 82, rowY + 17 - Game.frameCount % 3 + 4, 7, 65280, 0);
                        } else {
                            drawArrow(graphics, barLeft + 82, rowY + 17 - Game.frameCount % 3 + 4, 7, 10485760, 0);
                        }
                    } else if (direction == -1) {
                        if (k != 0 && k != 1 && k != 3 && k != 8 && k != 11) {
                            drawArrow(graphics, barLeft + 82, rowY + 14 + Game.frameCount % 3 + 4, 7, 10485760, 2);
                        } else {
                            drawArrow(graphics, barLeft + 82, rowY + 14 + Game.frameCount % 3 + 4, 7, 65280, 2);
                        }
                    }
                    // rowTop advances only for bars that are not hidden, so hidden bars take no
                    // row space.
                    rowTop += Game.barSpacing;
                    if (k < 4) {
                        Game.barShown[k] = 1;
                    }
                    // barSound follows the filling bar's direction; the slide phases set it to 3
                    // and 4, for which no sound is played below.
                    if (Game.barPhase[k] == 2) {
                        Game.barSound = soundKind;
                    }
                    // A pending sound plays once when sound is on: barSound 0 plays sound 6 and 1
                    // plays sound 5, and any other value uses up the pending flag without sound.
                    if (Game.soundPending && Game.soundOn) {
                        Game.soundPending = false;
                        switch (Game.barSound) {
                            case 0: {
                                Game.playSound(6);
                                Game.soundDelay = 0;
                                break;
                            }
                            case 1: {
                                Game.playSound(5);
                                Game.soundDelay = 0;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // When every visible bar waits in phase 1, advanceQueue starts the next one; a run with no
        // visible bars also passes this test.
        boolean allInPhase = true;
        for (int k = 0; k < Game.barCount; ++k) {
            if (Game.barPhase[k] > -2 && Game.barPhase[k] != 1) {
                allInPhase = false;
            }
        }
        if (allInPhase) {
            advanceQueue();
        }
        // When every visible bar is done (phase 4), all of them start sliding out together in the
        // same frame.
        allInPhase = true;
        boolean allOut = true;
        for (int k = 0; k < Game.barCount; ++k) {
            if (Game.barPhase[k] > -2 && Game.barPhase[k] != 4) {
                allInPhase = false;
            }
            // The run is over when every bar is at x ≥ 240 and none is still sliding in. Unshown
            // bars pass this test because resetBars leaves them at 240.
            if (Game.barX[k] < 240 || Game.barPhase[k] == 0) {
                allOut = false;
            }
        }
        if (allInPhase) {
            for (int k = 0; k < Game.barCount; ++k) {
                if (Game.barPhase[k] == 4) {
                    Game.barPhase[k] = 5;
                }
            }
        }
        // The run ends when every bar is off-screen: change marks are cleared, the result page
        // fields are set, and GameUtil.setState enters the state stored in state[1].
        if (allOut) {
            Game.resultStep = 0;
            for (int k = 0; k < Game.barCount; ++k) {
                Game.barChanged[k] = 0;
            }
            Game.barSound = -1;
            Game.resultReady = 1;
            Game.resultPage = 1;
            Game.resultsShown = true;
            GameUtil.setState(Game.state[1]);
        }
    }

    /**
     * Starts the first bar after activeBar that is waiting in phase 1 and makes it active. Bars
     * before activeBar are not looked at again, and with none waiting nothing changes; activeBar
     * -1, set by resetBars, makes the search start at bar 0.
     */
    public static void advanceQueue() {
        if (Game.activeBar + 1 < Game.barCount) {
            for (int i = Game.activeBar + 1; i < Game.barCount; ++i) {
                if (Game.barPhase[i] == 1) {
                    Game.barPhase[i] = 2;
                    Game.activeBar = i;
                    break;
                }
            }
        }
    }

    /**
     * Prepares a run: all flags and timers are cleared and activeBar is set to -1, so the first
     * waiting bar fills first.
     */
    public static void resetBars() {
        Game.skipBars = false;
        Game.barsSkipped = false;
        Game.activeBar = -1;
        Game.fillTicks = 0;
        Game.soundReady = true;
        for (int i = 0; i < Game.barCount; ++i) {
            // A bar whose shown value differs from its target slides in with a direction toward
            // the target; an equal bar with barChanged 1 or 2 still slides in with a rising or
            // falling arrow, and any other bar is hidden.
            if (Game.saveData[34 + i] != Game.state[18 + i]) {
                Game.barPhase[i] = 0;
                if (Game.state[18 + i] > Game.saveData[34 + i]) {
                    Game.barDirection[i] = -1;
                } else if (Game.state[18 + i] < Game.saveData[34 + i]) {
                    Game.barDirection[i] = 1;
                }
            } else if (Game.barChanged[i] == 1) {
                Game.barPhase[i] = 0;
                Game.barDirection[i] = 1;
            } else if (Game.barChanged[i] == 2) {
                Game.barPhase[i] = 0;
                Game.barDirection[i] = -1;
            } else {
                Game.barPhase[i] = -2;
                Game.barDirection[i] = 0;
            }
            // Every bar starts at x 240, which the end test in drawProgressBars treats as already
            // off-screen.
            Game.barX[i] = 240;
            Game.barTimers[i] = 0L;
        }
    }

    /**
     * Maps inputs 0 to 7 onto indices 0 to 4, with several inputs sharing an index: 0, 3 and 5
     * give 0, 1 and 2 give 4, 4 gives 3, 6 gives 2 and 7 gives 1. Any other input gives -1.
     */
    public static int mapIndexOf(final int n) {
        int index = -1;
        switch (n) {
            case 0:
            case 3:
            case 5: {
                index = 0;
                break;
            }
            case 1:
            case 2: {
                index = 4;
                break;
            }
            case 4: {
                index = 3;
                break;
            }
            case 6: {
                index = 2;
                break;
            }
            case 7: {
                index = 1;
                break;
            }
        }
        return index;
    }

    /**
     * Looks up the slot at gridSlots[menuState[2] + 3 × menuState[5]] and wraps it into 0..4. It
     * then steps by step until an enabled slot is found, giving up after 6 steps, and rewrites the
     * position from slotPositions. With step = 0 it stays on the slot it found.
     */
    public static void moveCursor(final int step) {
        if (Game.menuState[2] < 0) {
            Game.menuState[2] = 0;
        }
        // gridSlots is read as rows of three: row menuState[5], column menuState[2]. Example: row
        // 2, column 1 reads gridSlots[7].
        Game.menuState[7] = Game.gridSlots[Game.menuState[2] + Game.menuState[5] * 3];
        if (Game.menuState[7] < 0) {
            Game.menuState[7] = 4;
        } else if (Game.menuState[7] > 4) {
            Game.menuState[7] = 0;
        }
        // When the slot found is enabled the loop does not run at all, so step only matters for a
        // disabled slot, and after six steps the last slot reached is kept even if it is disabled.
        for (int i = 0; Game.slotEnabled[Game.menuState[7]] != 1 && i < 6; ++i) {
            Game.menuState[7] = (byte) (Game.menuState[7] + step);
            if (Game.menuState[7] < 0) {
                Game.menuState[7] = 4;
            } else if (Game.menuState[7] > 4) {
                Game.menuState[7] = 0;
            }
        }
        Game.menuState[5] = Game.slotPositions[Game.menuState[7]][0];
        Game.menuState[2] = Game.slotPositions[Game.menuState[7]][1];
    }

    /**
     * Paints the bottom info box for Character.targetId. Creatures, meaning type 4 or any target
     * in state 11, show their name, then from 2 s an affection meter, and from 4 s a scrolling
     * info ticker; types 1, 2, 5 and 8 show a fixed label. It also moves state[30] toward the
     * creature's stored value, sets flags[6], flags[7] and state[39..40] to a point above the
     * target, and draws a talk icon.
     */
    public static void drawMessageBox(final Graphics graphics) {
        String text = null;
        Game.affectionRising = false;
        // Targets of type 5, 2 or 1 set redraw, so their box is repainted on every call.
        if (Character.targetId > 0) {
            Character character = null;
            final int index = Game.findCharacter(Character.targetId);
            if (index > -1) {
                character = Game.characters[index];
            }
            if (character != null && (character.type == 5 || character.type == 2 || character.type == 1)) {
                Game.redraw = true;
            }
        }
        // The box background is repainted and messageTimer restarted when the target changed while
        // info was shown, or on redraw.
        if ((Game.infoShown && Character.targetId != Game.lastTarget) || Game.redraw) {
            Game.setClip(graphics, 0, 0, 240, 320);
            graphics.setColor(5242944);
            graphics.drawRect(53, 286, 129, 36);
            graphics.fillRect(53, 286, 129, 36);
            graphics.setColor(0);
            graphics.drawRect(53, 286, 129, 2);
            graphics.fillRect(53, 286, 129, 2);
            graphics.setColor(16301056);
            graphics.drawRect(53, 286, 129, 1);
            graphics.fillRect(53, 286, 129, 1);
            Game.messageTimer = 0L;
        }
        // The clip covers everything below viewTop for the rest of the method.
        Game.setClip(graphics, 0, Game.viewTop, 240, 320 - Game.viewTop);
        Game.font.style = 1;
        // Info is shown for a valid target while the status box is not up, and in state 11 on
        // every call.
        if ((Character.targetId >= 0 && !Game.statusShown) || Game.state[0] == 11) {
            Game.infoActive = true;
            if (Character.targetId != Game.lastTarget || Game.redraw) {
                graphics.setColor(16777215);
                graphics.fillRoundRect(54, 288, 129, 30, 15, 15);
            }
            Character character = null;
            final int index = Game.findCharacter(Character.targetId);
            if (index > -1) {
                character = Game.characters[index];
            }
            // When infoDirty is set, or in state 11, the box is cleared and the status bar and
            // softkeys are painted again before the text.
            if (Game.infoDirty || Game.state[0] == 11) {
                graphics.setColor(16777215);
                graphics.fillRoundRect(54, 288, 129, 30, 15, 15);
                Game.infoDirty = false;
                Game.tickerDirty = false;
                drawStatusBar(graphics);
                paintScreen(graphics);
            }
            if (character != null) {
                if (Game.objectTexts == null) {
                    Game.objectTexts = Game.loadTexts(61, true);
                }
                if (character.type == 4 || Game.state[0] == 11) {
                    final int screenX = character.posX + Game.cameraX >> 4;
                    final int screenY = character.posY + Game.cameraY >> 4;
                    // The name id is byte 0 of the creature's creatureData row, read as unsigned,
                    // so a stored -3 becomes 253.
                    int nameId = Game.creatureData[character.attributes[12] * 201];
                    if (nameId < 0) {
                        nameId = 256 + nameId;
                    }
                    text = Game.getText(Game.creatureNames, nameId);
                    // state[30] moves one step every other frame toward byte 0 of the creature's
                    // record; a fall resets the heart animation, and a rise advances it and draws
                    // a heart 64 px above the creature, both only when Character.mode is not 5,
                    // and a rise also not in states 2 or 11.
                    if (Game.state[30] > Game.saveData[150 + character.attributes[12] * 19]) {
                        if (Character.mode != 5 && (Game.frameCount % 2 == 0)) {
                            --Game.state[30];
                            Game.heartFrame = 0;
                        }
                    } else if (Game.state[30] < Game.saveData[150 + character.attributes[12] * 19]) {
                        if (Character.mode != 5 && Game.state[0] != 2 && Game.state[0] != 11) {
                            if (Game.frameCount % 2 == 0) {
                                ++Game.state[30];
                                ++Game.heartFrame;
                            }
                            if ((Game.saveData[150 + character.attributes[12] * 19 + 15] & 0x1) == 0x1) {
                                Game.sprites.drawFrame(graphics, 312 + Game.heartFrame % 9, screenX, screenY - 64, 0, 0, 0);
                            } else {
                                Game.sprites.drawFrame(graphics, 297 + Game.heartFrame % 9, screenX, screenY - 64, 0, 0, 0);
                            }
                            Game.affectionRising = true;
                        }
                    } else {
                        Game.heartFrame = 0;
                    }
                    // messageTimer drives the box's timeline; it is reset to 0 elsewhere whenever
                    // the box is redrawn or the target changes.
                    Game.messageTimer += Game.frameTime;
                    Game.font.style = 1;
                    // The first frame after a reset, when the timer equals one frameTime and the
                    // name is not empty, marks the box dirty to show the name. At 2 s the ticker
                    // timer restarts, between 2 s and 4 s the meter is shown once, and from 4 s
                    // the ticker runs unless a reply is showing.
                    if (Game.messageTimer == Game.frameTime && text.length() != 0) {
                        Game.infoDirty = true;
                        Game.tickerDirty = false;
                        Game.meterPending = true;
                        Game.showMeter = false;
                    } else {
                        Game.infoDirty = false;
                        if (Game.messageTimer >= 2000L && Game.messageTimer < 2000L + Game.frameTime) {
                            Game.tickerTimer = 0L;
                        }
                        if (Game.messageTimer >= 2000L + Game.frameTime && Game.messageTimer < 4000L + Game.frameTime && Game.meterPending) {
                            Game.showMeter = true;
                            Game.infoDirty = true;
                            Game.meterPending = false;
                        }
                        if (Game.messageTimer >= 4000L + Game.frameTime && !Game.replyShowing) {
                            final int creatureId = character.attributes[12];
                            if (Game.creatureInfo == null) {
                                Game.creatureInfo = Game.loadTexts(68, true);
                            }
                            // The ticker text is built once per creature from the name, UI text 77
                            // and the creature's info text; a tickerCreature of -1 forces a
                            // rebuild.
                            if (Game.tickerCreature != creatureId) {
                                Game.tickerText = "";
                                Game.tickerText += Game.getText(Game.creatureNames, nameId);
                                Game.tickerText += Game.getText(Game.uiTexts, 77);
                                Game.tickerText += Game.getText(Game.creatureInfo, creatureId);
                                Game.tickerOffset = 0;
                                Game.tickerCreature = creatureId;
                                Game.tickerDirty = true;
                            }
                            // The ticker is painted into the off-screen bufferGraphics with
                            // tickerOffset as its line offset, clipped to the box area.
                            if (Game.tickerDirty) {
                                Game.setClip(Game.bufferGraphics, 0, 0, 240, 320);
                                Game.bufferGraphics.setColor(16777215);
                                Game.bufferGraphics.fillRoundRect(54, 288, 129, 30, 15, 15);
                                Game.tickerLines = Game.font.lineCount(Game.tickerText, 120);
                                Game.setClip(Game.bufferGraphics, 54, 284, 134, 36);
                                Game.font.drawLines(Game.bufferGraphics, Game.tickerText, 58, 299, 120, 1, Game.tickerOffset, Game.tickerLines);
                                Game.setClip(Game.bufferGraphics, 0, 0, 240, 320);
                                Game.tickerDirty = false;
                            }
                            Game.tickerTimer += Game.frameTime;
                            // Every 900 ms the ticker moves on one line and goes back to the first
                            // line after the last.
                            if (Game.tickerTimer >= 900) {
                                ++Game.tickerOffset;
                                Game.tickerDirty = true;
                                if (Game.tickerOffset >= Game.tickerLines) {
                                    Game.tickerOffset = 0;
                                }
                                Game.tickerTimer = 0L;
                            }
                        }
                    }
                    // The name or meter is painted only when infoDirty and the state is not 22,
                    // 26, 13, 12 or 14; in state 11 the meter is never drawn.
                    if ((Game.infoDirty && Game.state[0] != 22) && Game.state[0] != 26 && Game.state[0] != 13 && Game.state[0] != 12 && Game.state[0] != 14) {
                        graphics.setColor(16777215);
                        graphics.fillRoundRect(54, 288, 129, 30, 15, 15);
                        if (!Game.showMeter) {
                            Game.font.drawText(graphics, text, 120, 300, 1);
                        } else if (Game.state[0] != 11) {
                            drawMeter(graphics, 85, 303, Game.state[30], character.attributes[12]);
                            Game.showMeter = false;
                        }
                        Game.infoDirty = false;
                        Game.tickerDirty = false;
                    }
                    // flags[6] with state[39] and state[40] mark a point 60 px above the creature
                    // on screen; flags[7] follows facing == 1.
                    Game.flags[6] = true;
                    Game.state[39] = screenX;
                    Game.state[40] = screenY - 60;
                    if (character.facing == 1) {
                        Game.flags[7] = true;
                    } else {
                        Game.flags[7] = false;
                    }
                } else if (character.type == 2 || character.type == 1) {
                    // Types 1 and 2 show the objectTexts label given by attribute 0 on every call
                    // and reset the ticker state, so a creature targeted next starts its timeline
                    // from the name.
                    final int screenX = character.posX + Game.cameraX >> 4;
                    final int screenY = character.posY + Game.cameraY >> 4;
                    final int textId = character.attributes[0];
                    text = Game.getText(Game.objectTexts, textId);
                    Game.font.drawText(graphics, text, 120, 303, 1);
                    Game.state[39] = screenX + character.offsetX;
                    Game.state[40] = screenY + character.offsetY;
                    Game.flags[6] = true;
                    Game.flags[7] = false;
                    Game.messageTimer = 0L;
                    Game.tickerTimer = 0L;
                    Game.tickerOffset = 0;
                    Game.infoDirty = false;
                    Game.tickerCreature = -1;
                } else if (character.type == 5 || character.type == 8) {
                    // Types 5 and 8 take their label from attribute 10 or 9; the marker point
                    // includes the character's offset.
                    final int screenX = character.posX + Game.cameraX >> 4;
                    final int screenY = character.posY + Game.cameraY >> 4;
                    Game.state[39] = screenX + character.offsetX;
                    Game.state[40] = screenY + character.offsetY;
                    Game.flags[6] = true;
                    Game.flags[7] = false;
                    int textId;
                    if (character.type == 5) {
                        textId = character.attributes[10];
                    } else {
                        textId = character.attributes[9];
                    }
                    text = Game.getText(Game.objectTexts, textId);
                    Game.font.drawText(graphics, text, 120, 303, 1);
                    Game.messageTimer = 0L;
                    Game.tickerTimer = 0L;
                    Game.tickerOffset = 0;
                    Game.infoDirty = false;
                    Game.tickerCreature = -1;
                }
                Game.infoShown = true;
            }
        } else {
            // With no info to show, timers and marker flags are cleared, and the status bar is
            // redrawn once if info had been active.
            if (Game.infoShown) {
                Game.infoShown = false;
            }
            if (Game.infoActive) {
                Game.infoActive = false;
                drawStatusBar(graphics);
            }
            Game.messageTimer = 0L;
            Game.tickerTimer = 0L;
            Game.tickerOffset = 0;
            Game.tickerOffset = 0;
            Game.flags[6] = false;
            Game.flags[7] = false;
            Game.tickerCreature = -1;
        }
        // lastTarget lets the next call notice a change of target.
        Game.lastTarget = Character.targetId;
        // Types 5, 2 and 1 get the talk icon at (190, 312) after the box is painted.
        if (Character.targetId > 0) {
            Character character = null;
            final int index = Game.findCharacter(Character.targetId);
            if (index > -1) {
                character = Game.characters[index];
            }
            if (character != null && (character.type == 5 || character.type == 2 || character.type == 1)) {
                Game.talkIcon.drawSprite(graphics, 190, 312, 0, 0, 0);
            }
        }
    }

    /**
     * With a valid target outside the listed states, the box is left to drawMessageBox and only
     * statusShown is cleared; otherwise the status box with UI text 78 is drawn and statusShown is
     * set.
     */
    public static void drawStatusBar(final Graphics graphics) {
        if (Character.targetId >= 0 && Game.state[0] != 2 && Game.state[0] != 4 && Game.state[0] != 9 && Game.state[0] != 1 && Game.state[0] != 7 && Game.state[0] != 11 && Game.state[0] != 10 && Game.state[0] != 14 && Game.state[0] != 22 && Game.state[0] != 26 && Game.state[0] != 13 && Game.state[0] != 12) {
            Game.statusShown = false;
            return;
        }
        // boxColor applies to this one drawBox call and is reset to -1 right after.
        Game.boxColor = 5592405;
        Game.drawBox(graphics, 52, 288, 133, 32, 15);
        Game.boxColor = -1;
        Game.font.style = 0;
        Game.font.drawText(graphics, Game.getText(Game.uiTexts, 78), 120, 303, 3);
        Game.statusShown = true;
    }

    /**
     * Draws a five-slot meter for value of creature creatureId. Bit 0 of byte 15 in the creature's
     * record at saveData[150 + creatureId × 19] picks the other sprite pair, and the default frames sit 2
     * px lower. A negative value uses frames 139 and 138 with its magnitude.
     */
    public static void drawMeter(final Graphics graphics, final int x, final int y, int value, final int creatureId) {
        boolean negative = false;
        if (value < 0) {
            value = -value;
            negative = true;
        }
        // segment first holds value / 20, which only the negative branch uses as its count of full
        // slots; the positive pass overwrites it with each slot's span.
        int segment = value / 20;
        int partial = 0;
        for (int slot = 0; slot < 5; ++slot) {
            if (!negative) {
                if ((Game.saveData[150 + creatureId * 19 + 15] & 0x1) == 0x1) {
                    Game.sprites.drawFrame(graphics, 137, x + slot * 14, y, 0, 0, 0);
                } else {
                    Game.sprites.drawFrame(graphics, 135, x + slot * 14, y + 2, 0, 0, 0);
                }
            } else {
                Game.sprites.drawFrame(graphics, 139, x + slot * 14, y, 0, 0, 0);
            }
        }
        // Positive values fill uneven slots: 0–9, 10–29, 30–49, 50–69 and 70–100. A slot is full
        // once the value passes its range, and the last slot only at exactly 100. A partial slot
        // is clipped to 13 × partial / segment px. Example: 45 fills slots 0 and 1 and clips slot 2 to 13 ×
        // 15 / 20 = 9 px.
        for (int slot = 0; slot < 5; ++slot) {
            if (!negative) {
                boolean full = false;
                switch (slot) {
                    case 0: {
                        segment = 10;
                        if (value > 9) {
                            full = true;
                        } else {
                            partial = value;
                        }
                        break;
                    }
                    case 1: {
                        segment = 20;
                        if (value > 29) {
                            full = true;
                        } else {
                            partial = value - 10;
                            if (partial >= 17 && partial < 19) {
                                partial = 17;
                            }
                        }
                        break;
                    }
                    case 2: {
                        segment = 20;
                        if (value > 49) {
                            full = true;
                        } else {
                            partial = value - 30;
                        }
                        break;
                    }
                    case 3: {
                        segment = 20;
                        if (value > 69) {
                            full = true;
                        } else {
                            partial = value - 50;
                        }
                        break;
                    }
                    case 4: {
                        segment = 30;
                        // Slot 4 spans 30 points and counts as full only at exactly 100. Example:
                        // 99 clips it to 13 × 29 / 30 = 12 px.
                        if (value == 100) {
                            full = true;
                        } else {
                            partial = value - 70;
                        }
                        break;
                    }
                }
                if (full) {
                    if ((Game.saveData[150 + creatureId * 19 + 15] & 0x1) == 0x1) {
                        Game.sprites.drawFrame(graphics, 136, x + slot * 14, y, 0, 0, 0);
                    } else {
                        Game.sprites.drawFrame(graphics, 134, x + slot * 14, y + 2, 0, 0, 0);
                    }
                } else if (partial > 0) {
                    // A partial slot is drawn through a clip and the whole-screen clip is restored
                    // right after, for both sprite pairs.
                    Game.setClip(graphics, x + slot * 14, y, 13 * partial / segment, 16);
                    if ((Game.saveData[150 + creatureId * 19 + 15] & 0x1) == 0x1) {
                        Game.sprites.drawFrame(graphics, 136, x + slot * 14, y, 0, 0, 0);
                    } else {
                        Game.sprites.drawFrame(graphics, 134, x + slot * 14, y + 2, 0, 0, 0);
                    }
                    Game.setClip(graphics, 0, 0, 240, 320);
                }
            } else {
                // For negative values, slots below |value| / 20 are drawn full, the next is
                // clipped to 15 × remainder / 20 px, and later slots get a zero-width clip.
                // Example: -45 fills slots 0 and 1 and clips slot 2 to 15 × 5 / 20 = 3 px.
                partial = value - slot * 20;
                if (slot < segment) {
                    Game.sprites.drawFrame(graphics, 138, x + slot * 14, y, 0, 0, 0);
                } else {
                    if (partial < 0) {
                        partial = 0;
                    }
                    Game.setClip(graphics, x + slot * 14, y, 15 * partial / 20, 16);
                    Game.sprites.drawFrame(graphics, 138, x + slot * 14, y, 0, 0, 0);
                    Game.setClip(graphics, 0, 0, 240, 320);
                }
            }
        }
    }

    /**
     * Draws up to maxRows rows starting at text id firstId plus the scroll offset menuState[2], with row
     * menuState[1] drawn selected. titleId is the title id and also chooses the layout; centred centres the
     * text and uses text 181 for id 26.
     */
    public static void drawMenuListFrame(final Graphics graphics, final byte[] texts, final int maxRows, final int firstId, final int titleId, final boolean centred) {
        // textId runs from firstId plus the scroll offset and goes up by one per row, with the
        // skips below.
        int textId = firstId + Game.menuState[2];
        int visibleRows = Game.menuState[3];
        // In screenMode 3 with the extra entry enabled, one more row than the entry count may be
        // shown, still no more than maxRows.
        if (Game.screenMode == 3 && Settings.extraEntryEnabled) {
            visibleRows = Game.menuState[3] + 1;
        }
        if (visibleRows > maxRows) {
            visibleRows = maxRows;
        }
        int top;
        if (Game.screenMode == 3) {
            top = 160 - (maxRows * 29 >> 1) + 20;
        } else {
            top = 160 - (maxRows * 29 >> 1) + 20;
        }
        // Titles 15, 16 and 126 centre the window on its height, 34 + 30 per row. Example: 3 rows
        // gives height 124 and top = 160 - 62 + 20 = 118. Other titles give top = 122 for 4 rows.
        final int panelHeight = 34 + visibleRows * 30;
        switch (titleId) {
            case 15:
            case 16:
            case 126: {
                top = 160 - panelHeight / 2 + 20;
                break;
            }
        }
        Game.font.style = 1;
        // The window is drawn only on redraw, with the backdrop first for title 22; its packed
        // bounds are kept in windowBounds[0] for later frames.
        if (Game.redraw) {
            if (titleId == 22) {
                graphics.drawImage(Game.backdrops[0], 120, 0, 17);
            }
            Game.windowBounds[0] = Game.drawWindow(graphics, 11, top - 20, 218, panelHeight, Game.font, Game.getText(texts, titleId), 0, 22, 13);
        }
        // Window bounds are packed as x, y, width, height bytes.
        final int boxX = Game.windowBounds[0] >> 24;
        final int boxY = (Game.windowBounds[0] & 0xFF0000) >> 16;
        final int boxWidth = (Game.windowBounds[0] & 0xFF00) >> 8;
        final int boxHeight = Game.windowBounds[0] & 0xFF;
        // listDirty clears the list area inside the cached window bounds, 5 px past its height.
        if (Game.listDirty) {
            graphics.setColor(Game.listBackColor);
            if (boxWidth - 2 != 0 && boxHeight + 5 != 0) {
                graphics.drawRect(boxX + 1, boxY, boxWidth - 2, boxHeight + 5);
                graphics.fillRect(boxX + 1, boxY, boxWidth - 2, boxHeight + 5);
            }
        }
        ButtonIcons.setListSize(visibleRows);
        for (int i = 0; i < visibleRows; ++i) {
            int textX;
            // Text is centred at x 120, except in menuState[0] 6 or state 22, which use x 85.
            if (Game.menuState[0] != 6 && Game.state[0] != 22) {
                textX = 120;
            } else {
                textX = 85;
            }
            // Skipped ids are 120 always, 23 while saveData[2164] is 0, 26 without the extra item
            // and 27 without the extra entry. Each skip shifts all later rows by one id, and the
            // checks go in ascending order, so 26 then 27 can both be skipped for one row.
            if (textId == 120) {
                ++textId;
            }
            if (textId == 23 && Game.saveData[2164] == 0) {
                ++textId;
            }
            if (!Game.extraItemEnabled && textId == 26) {
                ++textId;
            }
            if (!Settings.extraEntryEnabled && textId == 27) {
                ++textId;
            }
            final int rowY = top + 16 - 9 + i * 29;
            // Rows are painted in the normal colours only on redraw or listDirty, while the
            // selected row is painted over them on every call.
            if (Game.redraw || Game.listDirty) {
                graphics.setColor(Game.panelColor);
                if ((!Game.extraItemEnabled || textId != 26) && (!Settings.extraEntryEnabled || textId != 27)) {
                    Game.font.style = 1;
                }
                drawRoundPanel(graphics, 28, rowY, 183, 29, Game.rowColor, Game.rowBorderColor, Game.rowShineColor);
                // Centred lists show text 181 for id 26, at x 112 while saveData[114] is 0 and at
                // x 120 when it is 1.
                if (centred) {
                    if (textId == 26 && Game.saveData[114] == 0) {
                        textX = 112;
                    }
                    if (textId == 26 && Game.saveData[114] == 1) {
                        textX = 120;
                    }
                    if (textId == 26) {
                        Game.font.drawText(graphics, Game.getText(texts, 181), textX, rowY + 15, 3);
                    } else {
                        Game.font.drawText(graphics, Game.getText(texts, textId), textX, rowY + 15, 3);
                    }
                } else if (titleId == 0) {
                    Game.font.drawText(graphics, Game.getText(texts, textId), textX, rowY + 15, 3);
                } else {
                    Game.font.drawText(graphics, Game.getText(texts, textId), textX - 30, rowY + 15, 6);
                }
            }
            // The selected row repeats the label drawing with the selected row colours, so both
            // passes must stay in step.
            if (i == Game.menuState[1]) {
                drawRoundPanel(graphics, 28, rowY, 183, 29, Game.selRowColor, Game.selRowBorderColor, Game.selRowShineColor);
                if ((!Game.extraItemEnabled || textId != 26) && (!Settings.extraEntryEnabled || textId != 27)) {
                    Game.font.style = 1;
                }
                if (centred) {
                    if (textId == 26 && Game.saveData[114] == 0) {
                        textX = 112;
                    }
                    if (textId == 26 && Game.saveData[114] == 1) {
                        textX = 120;
                    }
                    if (textId == 26) {
                        Game.font.drawText(graphics, Game.getText(texts, 181), textX, rowY + 15, 3);
                    } else {
                        Game.font.drawText(graphics, Game.getText(texts, textId), textX, rowY + 15, 3);
                    }
                } else if (titleId == 0) {
                    Game.font.drawText(graphics, Game.getText(texts, textId), textX, rowY + 15, 3);
                } else {
                    Game.font.drawText(graphics, Game.getText(texts, textId), textX - 30, rowY + 15, 6);
                }
            }
            // While saveData[114] is 0, on five frames out of ten a 30×11 patch right of text 181
            // is painted in the row colour, unless menuState[1] is 1 (saveData[2164] 0) or 2
            // (saveData[2164] 1).
            if (Game.extraItemEnabled && textId == 26 && Game.saveData[114] == 0) {
                final int labelWidth = Game.font.textWidth(Game.getText(texts, 181));
                if (Game.frameCount % 10 >= 5) {
                    if ((Game.saveData[2164] == 0 && 1 != Game.menuState[1]) || (Game.saveData[2164] == 1 && 2 != Game.menuState[1])) {
                        graphics.setColor(Game.rowColor);
                        graphics.drawRect(120 + labelWidth / 2 + 5, rowY + 11, 30, 11);
                        graphics.fillRect(120 + labelWidth / 2 + 5, rowY + 11, 30, 11);
                    } else if (textId != 26) {
                        graphics.setColor(Game.listBackColor);
                        graphics.drawRect(120 + labelWidth / 2 + 5, rowY + 11, 30, 15);
                        graphics.fillRect(120 + labelWidth / 2 + 5, rowY + 11, 30, 15);
                    }
                }
            }
            // Every row adds a 216×28 touch area with code 53, whether or not it was repainted.
            Game.touchAreas.add(11, rowY, 216, 28, 53);
            ++textId;
        }
    }

    /**
     * Draws a fixed 20×14 swatch whatever width and height say: a black block at (x, y), the
     * colour block 1 px right and up, then a black outline on the colour block.
     */
    public static void drawIconSlot(final Graphics graphics, final int x, final int y, final int width, final int height, final int color) {
        graphics.setColor(0);
        graphics.drawRect(x, y, 20, 14);
        graphics.fillRect(x, y, 20, 14);
        graphics.setColor(color);
        graphics.drawRect(x + 1, y - 1, 20, 14);
        graphics.fillRect(x + 1, y - 1, 20, 14);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y - 1, 19, 13);
    }

    /**
     * A negative maxRows is ignored. The rows shown are the smaller of maxRows and the entry count
     * menuState[3]. menuState[1] is the row within them and menuState[2] the scroll offset.
     * menuState[7] records the row left behind.
     */
    public static void handleInput(final int maxRows) {
        if (maxRows < 0) {
            return;
        }
        // visible is the number of rows on screen, the smaller of the entry count and maxRows.
        int visible = Game.menuState[3];
        if (visible > maxRows) {
            visible = maxRows;
        }
        // Each key group in keyState is handled on its own, in the order back, forward, left,
        // right, so several can act in one call. Back moves the cursor up, scrolls at the top row,
        // and from the first entry wraps to the last row with the list scrolled to its end.
        // Example: 6 entries and 4 visible wrap to row 3 with scroll 2.
        if ((Game.keyState & 0x4004) > 0) {
            Game.listDirty = true;
            if (Game.menuState[1] > 0) {
                Game.menuState[7] = Game.menuState[1];
                --Game.menuState[1];
            }
            else if (Game.menuState[2] > 0) {
                Game.redraw = true;
                --Game.menuState[2];
            }
            else {
                Game.redraw = true;
                Game.menuState[7] = Game.menuState[1];
                Game.menuState[1] = (byte)(visible - 1);
                Game.menuState[2] = (byte)(Game.menuState[3] - visible);
            }
        }
        // Forward mirrors back: the cursor moves down, then the list scrolls, and past the last
        // entry both cursor and scroll return to 0.
        if ((Game.keyState & 0x20100) > 0) {
            Game.listDirty = true;
            if (Game.menuState[1] < visible - 1) {
                Game.menuState[7] = Game.menuState[1];
                ++Game.menuState[1];
            }
            else if (Game.menuState[2] < Game.menuState[3] - visible) {
                Game.redraw = true;
                ++Game.menuState[2];
            }
            else {
                Game.redraw = true;
                Game.menuState[7] = Game.menuState[1];
                Game.menuState[1] = 0;
                Game.menuState[2] = 0;
            }
        }
        // menuState[5] is a column index that wraps within the count in menuState[6]; column moves
        // only set listDirty, not redraw.
        if ((Game.keyState & 0x8010) > 0) {
            Game.listDirty = true;
            if (Game.menuState[5] > 0) {
                --Game.menuState[5];
            }
            else {
                Game.menuState[5] = (byte)(Game.menuState[6] - 1);
            }
        }
        if ((Game.keyState & 0x10040) > 0) {
            Game.listDirty = true;
            if (Game.menuState[5] < Game.menuState[6] - 1) {
                ++Game.menuState[5];
            }
            else {
                Game.menuState[5] = 0;
            }
        }
    }

    /**
     * Clears menuState[1] to [6] (cursor, scroll, entry count and the column fields); menuState[0]
     * and menuState[7] keep their values, and both repaint flags are set.
     */
    public static void resetSelection() {
        Game.menuState[1] = 0;
        Game.menuState[2] = 0;
        Game.menuState[3] = 0;
        Game.menuState[4] = 0;
        Game.menuState[5] = 0;
        Game.menuState[6] = 0;
        Game.listDirty = true;
        Game.redraw = true;
    }
}
