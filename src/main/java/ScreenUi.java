/*
 * Static painting and selection helpers for a fixed 240 by 300 screen, all driven by shared static
 * fields of MainCanvas: list menus, a four-way action selector with pop-up lists, a score header,
 * a bottom info bar and star ratings. Menu state lives in MainCanvas.stateBytes. Index 1 is the
 * cursor row inside the visible window, 2 the scroll offset, 3 the item count, and 5 and 6 a
 * column and a column count. handleDirectionInput moves it, drawButtonRow paints it and
 * applySelection acts on it. Callers set needsRedrawB for a whole repaint and needsRedraw for rows
 * only, and drawHelpButton and drawHelpButtonLabel share the bottom bar through itemsDirty.
 */
import javax.microedition.lcdui.Graphics;

public final class ScreenUi {

  /**
   * Paints a pager panel only while needsRedrawB is set: a band from y 75 to 225 with border
   * lines, a title, the wrapped label for the current page, a page counter and an arrow head at
   * each side. skipBackground leaves out the top image.
   */
  public static void drawFramePanel(Graphics graphics, boolean skipBackground) {
    if (MainCanvas.needsRedrawB) {
      if (!skipBackground) {
        // Anchor 17 is Graphics.HCENTER | TOP, so the image is centred on x 120 with its top edge
        // at y 0.
        graphics.drawImage(MainCanvas.images[0], 120, 0, 17);
      }

      graphics.setColor(MainCanvas.paletteMid);
      graphics.fillRect(0, 75, 240, 150);
      graphics.setColor(0);
      graphics.drawLine(0, 74, 240, 74);
      graphics.drawLine(0, 225, 240, 225);
      MainCanvas.drawTitle(MainCanvas.readText(MainCanvas.textData, 4), 80);
      // Pages are two labels apart and the one read is 104 + 2 * playerXp + 1, so page 0 reads
      // label 105, page 1 label 107 and page 2 label 109.
      int textIndex = 104 + (MainCanvas.playerXp << 1);
      MainCanvas.fontRenderer.setStyle(0);
      MainCanvas.fontRenderer.drawTextCentered(graphics, MainCanvas.fontRenderer.wrapText(MainCanvas.readText(MainCanvas.labelData, textIndex + 1), 140), 120, 150, 3);
      // The counter shows playerXp + 1 against a fixed total of 3, so playerXp 0 prints "1 / 3".
      MainCanvas.fontRenderer.drawTextCentered(graphics, MainCanvas.fontRenderer.wrapText((new StringBuffer().append("")).append(MainCanvas.playerXp + 1).append(" / ").append("3").toString(), 140), 120, 210, 3);
      // Direction 3 points left near the left edge and direction 1 points right near the right
      // edge, both centred on y 150.
      drawArrowHead(graphics, 5, 150, 11, 3, 15766544);
      drawArrowHead(graphics, 235, 150, 11, 1, 15766544);
    }

  }

  /**
   * Acts on the chosen item, found as cursor row plus scroll offset, so the same item is hit
   * however far the list is scrolled.
   */
  public static void applySelection() {
    switch(MainCanvas.stateBytes[1] + MainCanvas.stateBytes[2]) {
      case 0:
        // Item 0 toggles music, stores the new state as 1 or 0 in saveData[80], and stops the
        // current sound when turning it off.
        MainCanvas.needsRedrawB = true;
        MainCanvas.musicReady = !MainCanvas.musicReady;
        MainCanvas.saveData[80] = (byte)(MainCanvas.musicReady?1:0);
        if (!MainCanvas.musicReady) {
          MainCanvas.stopSound();
        }
        break;
      case 1:
        MainCanvas.needsRedrawB = true;
        // Item 1 flips saveData[78]: 0 becomes 1 and any other value becomes 0.
        MainCanvas.saveData[78] = (byte)(MainCanvas.saveData[78] == 0?1:0);
        break;
      case 2:
        // Items 2 and 3 both set scoreH to 4095, and item 3 also queues action 98 with argument 8.
        MainCanvas.scoreH = 4095;
        break;
      case 3:
        MainCanvas.scoreH = 4095;
        GameLoop.queueAction(98, 8);
        break;
      default:
        break;
    }

    // Runs after every case, including items 2 and 3 and indices with no case, so positions 80 and
    // 78 always reach patchRecord.
    MainCanvas.patchRecord(new int[]{80, 78}, MainCanvas.saveData);
  }

  /**
   * Draws a settings list of 2 rows, or 4 when extended, using title label 26 and row labels from
   * 115. It then adds a value label for the first two items and arrows around the value of the
   * chosen one.
   */
  public static void drawOptionRows(Graphics graphics, boolean extended) {
    int rowCount = extended?4:2;

    drawButtonRow(graphics, MainCanvas.labelData, rowCount, 26, 115, false);
    // This is the same row origin drawButtonRow computes, so the values line up with the row
    // texts. With 2 rows, top is 150 - 17 + 20 = 153, so row 0 sits at rowY 160 and row 1 at 177.
    int top = 150 - (rowCount * 17 >> 1) + 20;

    // Only items 0 and 1 get a value, so with 4 rows the last two show none.
    for(int row = 0; row < 2; ++row) {
      int rowY = top + 16 - 9 + row * 17;
      int labelIndex = 120;
      switch(row) {
        case 0:
          // Label 120 is shown when the setting is set and 121 when it is not. Row 1 counts as set
          // only when saveData[78] is exactly 1.
          labelIndex = MainCanvas.musicReady?120:121;
          break;
        case 1:
          labelIndex = MainCanvas.saveData[78] == 1?120:121;
          break;
        default:
          break;
      }

      if (labelIndex > -1) {
        if (row < 3) {
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(MainCanvas.labelData, labelIndex), 190, rowY + 9 - 1 - 2, 1);
        }

        // The test compares row with cursor plus scroll offset, the same index applySelection
        // uses.
        if (MainCanvas.stateBytes[1] + MainCanvas.stateBytes[2] == row && row < 3) {
          graphics.setColor(15766544);
          // The left triangle has its tip at x 162 and its base at 167, and the right one its tip
          // at 217 and its base at 212. Both therefore point away from the value text at x 190,
          // spanning rowY + 4 to rowY + 14 with the tip at rowY + 9.
          fillTriangle(graphics, 162, rowY + 6 + 3, 167, rowY + 4, 167, rowY + 12 + 2);
          fillTriangle(graphics, 217, rowY + 6 + 3, 212, rowY + 4, 212, rowY + 12 + 2);
        }
      }
    }

  }

  /**
   * Starts a fresh settings menu: the selection is cleared, the item count in stateBytes[3]
   * becomes 4 or 2, and a full repaint is requested.
   */
  public static void openMenu(boolean extended) {
    resetSelection();
    MainCanvas.stateBytes[3] = (byte)(extended?4:2);
    // saveX and saveY are the label indices drawMainScreen reads from labelData for the right and
    // left soft-key buttons.
    MainCanvas.saveX = 1;
    MainCanvas.saveY = 5;
    MainCanvas.needsRedrawB = true;
  }

  /**
   * Draws a solid wedge of four lines whose half width shrinks from 3 to 0 while each line moves
   * one pixel in the pointing direction: 0 up, 1 right, 2 down, 3 left. Other values only set the
   * colour. For direction 0 at (x, y), the lines are 7, 5, 3 and 1 pixels wide at y, y-1, y-2 and
   * y-3.
   */
  public static void drawArrow(Graphics graphics, int x, int y, int length, int color, int direction) {
    int halfWidth = 3;
    graphics.setColor(color);
    switch(direction) {
      case 0:
        for (; halfWidth >= 0; halfWidth--) {
          graphics.drawLine(x - halfWidth, y, x + halfWidth, y);
          y--;
        }
        break;
      case 1:
        for (; halfWidth >= 0; halfWidth--) {
          graphics.drawLine(x, y - halfWidth, x, y + halfWidth);
          x++;
        }
        break;
      case 2:
        for (; halfWidth >= 0; halfWidth--) {
          graphics.drawLine(x - halfWidth, y, x + halfWidth, y);
          y++;
        }
        break;
      case 3:
        for (; halfWidth >= 0; halfWidth--) {
          graphics.drawLine(x, y - halfWidth, x, y + halfWidth);
          x--;
        }
        break;
      default:
        break;
    }

  }

  /**
   * Paints a pill-shaped button in three layers: the outer colour, an inner colour inset 2 pixels
   * at each end and 1 at the bottom, and a 3-pixel shine strip along the top. The shape starts
   * half a height left of x and is widened by the height, giving rounded caps. With height 17, the
   * outer layer spans x - 7 to x + width + 8.
   */
  public static void drawRoundButton(Graphics graphics, int x, int y, int width, int height, int innerColor, int outerColor, int shineColor) {
    graphics.setColor(outerColor);
    graphics.fillRoundRect(x - (height >> 1) + 1, y + 1, width + height - 2, height - 2, 4, 4);
    graphics.setColor(innerColor);
    graphics.fillRoundRect(x - (height >> 1) + 3, y + 1, width + height - 6, height - 4, 4, 4);
    graphics.setColor(shineColor);
    graphics.fillRoundRect(x - (height >> 1) + 3, y + 1, width + height - 6, 3, 2, 2);
  }

  /**
   * Draws a dark rounded base 56 wide and 17 tall from y 282, with a 54 by 14 highlight pill
   * inside it. Only x places the button, which spans x - 8 to x + 48.
   */
  private static void drawBottomButton(Graphics graphics, int x, int y, int width, int height) {
    graphics.setColor(0);
    graphics.fillRoundRect(x - 8, 282, 56, 16, 14, 14);
    graphics.fillRoundRect(x - 8, 283, 56, 16, 14, 14);
    graphics.setColor(MainCanvas.paletteHighlight);
    graphics.fillRoundRect(x - 8 + 1, 283, 54, 14, 14, 14);
    graphics.setColor(MainCanvas.paletteHighlight);
    graphics.fillRoundRect(x - 8 + 1, 283, 54, 14, 14, 14);
  }

  // Fills the triangle between the tip and a horizontal or vertical base edge.
  private static void fillTriangle(Graphics graphics, int tipX, int tipY, int x1, int y1, int x2, int y2) {
    int step;
    // Horizontal base: scans row by row from the base toward the tip. On each row it interpolates
    // the x of both slanted edges linearly between their base corner and the tip, and joins them.
    if (y1 == y2) {
      step = -1;
      if (tipY - y1 > 0) {
        step = 1;
      }

      graphics.drawLine(x1, y1, x2, y2);

      // The scan stops one row short of the tip, and the single-point line below plots that last
      // pixel. If the tip shares the base row, the loop does not run, so it never divides by zero.
      for(int lineY = y1; lineY != tipY; lineY += step) {
        graphics.drawLine((lineY - y1) * (tipX - x1) / (tipY - y1) + x1, lineY, (lineY - y2) * (tipX - x2) / (tipY - y2) + x2, lineY);
      }

      graphics.drawLine(tipX, tipY, tipX, tipY);
    } else if (x1 == x2) {
      // Vertical base: the same scan runs column by column. Take the drawOptionRows arrow with its
      // tip at (162, rowY + 9) and its base at x 167 from rowY + 4 to rowY + 14: at column 165 the
      // edges give rowY + 6 and rowY + 12, a 7-pixel span. A base that is neither horizontal nor
      // vertical draws nothing.
      step = -1;
      if (tipX > x1) {
        step = 1;
      }

      graphics.drawLine(x1, y1, x2, y2);

      for(int lineX = x1; lineX != tipX; lineX += step) {
        graphics.drawLine(lineX, (lineX - x1) * (tipY - y1) / (tipX - x1) + y1, lineX, (lineX - x2) * (tipY - y2) / (tipX - x2) + y2);
      }

      graphics.drawLine(tipX, tipY, tipX, tipY);
    }

  }

  /**
   * Draws a head 5 pixels wide and 11 tall: direction 1 points right with its tip at x + 2,
   * direction 3 points left with its tip at x - 2. Other directions only set the colour.
   */
  public static void drawArrowHead(Graphics graphics, int x, int y, int size, int direction, int color) {
    graphics.setColor(color);
    switch(direction) {
      case 1:
        fillTriangle(graphics, x + 2, y, x - 2, y - 5, x - 2, y + 5);
        return;
      case 3:
        fillTriangle(graphics, x - 2, y, x + 2, y - 5, x + 2, y + 5);
        break;
      default:
        break;
    }

  }

  /**
   * Fills a triangle centred on (x, y) pointing up (0), right (1), down (2) or left (3). The reach
   * is half of size minus 4: size 9 gives reach 2, so direction 3 has its tip at x - 2 and its
   * base at x + 2, from y - 2 to y + 2.
   */
  public static void drawTriangle(Graphics graphics, int x, int y, int size, int direction, int style, int color) {
    size -= 4;
    graphics.setColor(color);
    switch(direction) {
      case 0:
        fillTriangle(graphics, x, y - (size >> 1), x - (size >> 1), y + (size >> 1), x + (size >> 1), y + (size >> 1));
        return;
      case 1:
        fillTriangle(graphics, x + (size >> 1), y, x - (size >> 1), y - (size >> 1), x - (size >> 1), y + (size >> 1));
        return;
      case 2:
        fillTriangle(graphics, x, y + (size >> 1), x - (size >> 1), y - (size >> 1), x + (size >> 1), y - (size >> 1));
        return;
      case 3:
        fillTriangle(graphics, x - (size >> 1), y, x + (size >> 1), y - (size >> 1), x + (size >> 1), y + (size >> 1));
        break;
      default:
        break;
    }

  }

  /**
   * Paints the bottom soft-key buttons, with saveX and saveY as label indices for the right and
   * left buttons, plus an animated box in the bottom-right corner. loadingFlag is cleared first
   * and set again only when the flagF path draws the left button.
   */
  public static void drawMainScreen(Graphics graphics) {
    MainCanvas.loadingFlag = false;
    MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
    // State 1 forces left label 2 and draws that button even when flagF is off.
    if (MainCanvas.stateValues[0] == 1) {
      MainCanvas.saveY = 2;
      drawBottomButton(graphics, 6, 282, 40, 16);
      MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(MainCanvas.labelData, MainCanvas.saveY), 26, 286, 1);
    }

    // With flagF set, the right button is drawn unless saveX is negative, equals 113 (which
    // selects the animated box below) or the state is 6. The left button is drawn unless saveY is
    // negative or the state is 7, and state 11 forces its label to 2. Both are skipped in state 2.
    if (MainCanvas.flagF) {
      MainCanvas.shopOpen = true;
      MainCanvas.fontRenderer.setStyle(1);
      if (MainCanvas.stateValues != null && MainCanvas.stateValues[0] != 2) {
        if (MainCanvas.saveX >= 0 && MainCanvas.saveX != 113 && MainCanvas.stateValues[0] != 6) {
          drawBottomButton(graphics, 192, 282, 40, 16);
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(MainCanvas.labelData, MainCanvas.saveX), 212, 286, 1);
        }

        if (MainCanvas.saveY >= 0 && MainCanvas.stateValues[0] != 7) {
          if (MainCanvas.stateValues[0] == 11) {
            MainCanvas.saveY = 2;
          }

          drawBottomButton(graphics, 6, 282, 40, 16);
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(MainCanvas.labelData, MainCanvas.saveY), 26, 286, 1);
          MainCanvas.loadingFlag = true;
        }
      }
    }

    // saveX 113 replaces the right button with an animated box. While lastScreen is 4 and
    // stateValues[50] is positive, each call uses up one step of that count, paints the box with
    // the current spriteGroupD frame and returns at once.
    if (MainCanvas.stateValues != null && MainCanvas.stateValues[0] != 2 && MainCanvas.flagF && MainCanvas.saveX == 113) {
      if (MainCanvas.lastScreen == 4 && MainCanvas.stateValues[50] > 0) {
        --MainCanvas.stateValues[50];
        graphics.setColor(5242944);
        graphics.fillRect(184, 277, 58, 24);
        graphics.setColor(5242944);
        graphics.fillRect(184, 284, 58, 16);
        graphics.setColor(5242944);
        graphics.fillRect(184, 284, 58, 8);
        graphics.setColor(5242944);
        graphics.fillRect(184, 276, 58, 24);
        graphics.setColor(0);
        graphics.fillRect(184, 276, 58, 1);
        graphics.setColor(16301056);
        graphics.fillRect(184, 277, 58, 1);
        MainCanvas.spriteGroupD.drawCurrent(graphics, 207, 305, 0, 0, 0);
        MainCanvas.dialogOpen = true;
        MainCanvas.shopOpen = true;
        return;
      }

      // On the first call after the countdown ends, needsRedrawB is forced on around drawStatusBar
      // so the header repaints fully, then switched off again, and the help label is restored.
      if (MainCanvas.dialogOpen) {
        MainCanvas.dialogOpen = false;
        MainCanvas.needsRedrawB = true;
        drawStatusBar(graphics);
        MainCanvas.needsRedrawB = false;
        MainCanvas.enemyFlag = true;
        drawHelpButtonLabel(graphics);
      }

      // Frame 0 of bigIconRenderer is drawn and shopOpen cleared; nothing is drawn while soundOn
      // is set.
      if ((MainCanvas.shopOpen) && (!MainCanvas.soundOn)) {
        MainCanvas.bigIconRenderer.drawSprite(graphics, 0, 207, 305, 0, 0, 0);
        MainCanvas.shopOpen = false;
      }
    }

  }

  /**
   * Draws on MainCanvas.graphics at fixed x 94, 63 by 86 pixels: an upperColor body, a lowerColor
   * lower half from y + 43, then six 10-pixel bands in a fixed colour over rows y + 10 to y + 69.
   * Only the top 10 rows, the bottom 16 rows and the corners keep the passed colours.
   */
  public static void drawSplitPanel(int x, int y, int width, int height, int style, int upperColor, int lowerColor, int accentColor) {
    MainCanvas.graphics.setColor(upperColor);
    MainCanvas.graphics.fillRoundRect(94, y, 63, 86, 8, 8);
    MainCanvas.graphics.setColor(lowerColor);
    MainCanvas.graphics.fillRoundRect(94, y + 43, 63, 43, 8, 8);

    for(int band = 1; band < 7; ++band) {
      MainCanvas.graphics.setColor(103 << 16 | 0 << 8 | 122);
      MainCanvas.graphics.fillRect(94, y + band * 10, 63, 10);
    }

  }

  /**
   * Blends two RGB colours linearly at step out of steps, per 8-bit channel with integer division,
   * and returns an opaque ARGB value with alpha 255. Any alpha bits in the inputs are dropped.
   */
  public static int blendColor(int fromColor, int toColor, int step, int steps) {
    // Step is clamped to 0 through steps, so out-of-range steps return one endpoint colour. steps
    // must be positive, since the channel sums divide by it.
    if (step < 0) {
      step = 0;
    }

    if (step > steps) {
      step = steps;
    }

    int fromRed = fromColor >> 16 & 255;
    int fromGreen = fromColor >> 8 & 255;
    int fromBlue = fromColor & 255;
    int toRed = toColor >> 16 & 255;
    int toGreen = toColor >> 8 & 255;
    int toBlue = toColor & 255;
    // Example: a channel rising from 0 to 255 at step 2 of 5 gives 255 * 2 / 5 = 102. One falling
    // from 255 to 0 gives 255 - 102 = 153.
    int red = fromRed + (toRed - fromRed) * step / steps;
    int green = fromGreen + (toGreen - fromGreen) * step / steps;
    int blue = fromBlue + (toBlue - fromBlue) * step / steps;
    return 255 << 24 | red << 16 | green << 8 | blue;
  }

  /**
   * Title-bar form of drawButtonRow: at most 2 rows, row labels from index 8, and toggles on, so
   * text 25 shows its saveIndex variant.
   */
  public static void drawTitleBar(Graphics graphics, int titleIndex) {
    drawButtonRow(graphics, MainCanvas.labelData, 2, titleIndex, 8, true);
  }

  /**
   * Draws a dialog with a wrapped title and one 34-pixel button per entry of levelMeta, optionally
   * headed by a name, a star rating and a portrait. Title and option texts are read into
   * languageStrings again only when stateValues[12] differs from selectedItem, which is updated
   * after drawing.
   */
  public static void drawItemList(Graphics graphics) {
    if (MainCanvas.selectedItem != MainCanvas.stateValues[12]) {
      MainCanvas.languageStrings[0] = MainCanvas.readText(MainCanvas.itemNames, MainCanvas.stateValues[12]);

      for(int i = 0; i < MainCanvas.levelMeta.length; ++i) {
        MainCanvas.languageStrings[i + 1] = MainCanvas.readText(MainCanvas.itemNames, MainCanvas.levelMeta[i][0]);
      }
    }

    if (MainCanvas.languageStrings[0] == null) {
      return;
    }

    String title = MainCanvas.languageStrings[0];
    String wrapped = MainCanvas.fontRenderer.wrapText(title, 172);
    // lines is the title height in 17-pixel rows: the wrapped line count raised to at least 2,
    // plus one. A one-line title gives 3.
    int lines = GameEffects.lineCount(wrapped);
    if (lines == 0) {
      ++lines;
    }

    if (lines < 2) {
      ++lines;
    }

    ++lines;
    int centerY = 150;
    // The vertical anchor follows queueSize. 0 gives 92, moved 21 pixels down for each option
    // beyond 3; 1 gives 37; 2 gives 225 plus 21 for each option beyond 1; any other value gives
    // 150.
    switch(MainCanvas.queueSize) {
      case 0:
        centerY = 92;
        if (MainCanvas.levelMeta.length > 3) {
          centerY += (MainCanvas.levelMeta.length - 3) * 21;
        }
        break;
      case 1:
        centerY = 37;
        break;
      case 2:
        centerY = 225;
        if (MainCanvas.levelMeta.length > 1) {
          centerY += (MainCanvas.levelMeta.length - 1) * 21;
        }
        break;
      default:
        break;
    }

    int optionCount = MainCanvas.levelMeta.length;
    MainCanvas.setHighlight(4224248);
    // The panel top is centerY - lines * 17 / 2 and its height (lines + 1) * 17 plus 34 per
    // option. With 3 title rows, 2 options and queueSize 0, that is top 67 and height 136.
    MainCanvas.drawPanel(graphics, 8, centerY - (lines * 17 >> 1), 224, (lines + 1) * 17 + optionCount * 34, null, null, -1, 16, 8);
    MainCanvas.clearHighlight();
    // A pendingSlot of -2 or lower shows no header. -1 shows the panel preview without stars. 0 or
    // more shows stars, the name, and that slot's sprite when its kind is 4.
    if (MainCanvas.pendingSlot > -2) {
      MainCanvas.levelStrings[0].length();
      if (MainCanvas.pendingSlot != -1) {
        drawStarRating(graphics, 154, centerY - (lines * 17 >> 1) - 15 + 18, MainCanvas.stateValues[30], MainCanvas.sprites[MainCanvas.pendingSlot].attrs[12]);
      }

      MainCanvas.fontRenderer.setStyle(0);
      MainCanvas.fontRenderer.drawText(graphics, MainCanvas.levelStrings[0], 41, centerY - (lines * 17 >> 1) - 7 + 14, 36);
      // Drawing is held to a 33-row strip around the header while the portrait is drawn.
      MainCanvas.setClipRect(graphics, 0, centerY - (lines * 17 >> 1) - 14, MainCanvas.screenWidth, 33);
      if (MainCanvas.pendingSlot > -1) {
        if (MainCanvas.sprites[MainCanvas.pendingSlot].kind == 4) {
          MainCanvas.sprites[MainCanvas.pendingSlot].draw(graphics, MainCanvas.pendingSlot2, MainCanvas.itemData[MainCanvas.sprites[MainCanvas.pendingSlot].attrs[12] * 201 + 1], 23, centerY - (lines * 17 >> 1) - 7 + 54);
        }
      } else if (MainCanvas.pendingSlot == -1) {
        InputState.panel.draw(graphics, MainCanvas.resultDelay, MainCanvas.saveData[0], 23, centerY - (lines * 17 >> 1) - 7 + 54);
      }

      // The content clip is restored only when useScroll is set; otherwise the header strip still
      // clips the title drawn below.
      if (MainCanvas.useScroll) {
        MainCanvas.setClipRect(graphics, 0, MainCanvas.marginTop, MainCanvas.screenWidth, MainCanvas.contentHeight);
      }
    }

    MainCanvas.fontRenderer.setStyle(1);
    MainCanvas.fontRenderer.drawTextCentered(graphics, wrapped, 34, centerY - (lines * 17 >> 1) + 7 + 14 + 3, 20);
    MainCanvas.selectedItem = MainCanvas.stateValues[12];
    // Options start 42 pixels below centerY and step 34 pixels, the same spacing counted into the
    // panel height.
    int rowY = centerY + 17 + 25;

    for(int option = 0; option < MainCanvas.levelMeta.length; ++option) {
      int optionLines = MainCanvas.fontRenderer.measureLines(MainCanvas.languageStrings[option + 1], 170);
      MainCanvas.fontRenderer.setStyle(1);
      if (option == MainCanvas.stateValues[13]) {
        // long entries scroll upwards and restart below the box
        if (optionLines > 1) {
          // enemyCount is the scroll offset in pixels. It grows by one only on ticks divisible by
          // 4, and once it passes 12 pixels per line it jumps to minus two thirds of that limit.
          // With 3 lines, the limit is 36 and the offset restarts at -24.
          int scrollLimit = optionLines * 12;
          if (MainCanvas.animTick % 4 == 0 && ++MainCanvas.enemyCount > scrollLimit) {
            MainCanvas.enemyCount = (-scrollLimit << 1) / 3;
          }
        } else {
          MainCanvas.enemyCount = 0;
        }

        MainCanvas.fontRenderer.setStyle(0);
        MainCanvas.setHighlightColor(4486908);
        MainCanvas.drawButton(graphics, 17, rowY - 2, 206, 33, 8);
        MainCanvas.setClipRect(graphics, 28, rowY + 10 - 2, 206, 17);
        MainCanvas.fontRenderer.drawWrapped(graphics, MainCanvas.languageStrings[option + 1], 28, rowY + 10 - MainCanvas.enemyCount, 170, 20);
        MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
        MainCanvas.clearHighlightColor();
      } else {
        MainCanvas.drawButton(graphics, 17, rowY - 2, 206, 33, 8);
        // Unselected options are drawn through drawWrappedScrolled and get "..." at x 198 when
        // they wrap to more than one line.
        MainCanvas.fontRenderer.drawWrappedScrolled(graphics, MainCanvas.languageStrings[option + 1], 28, rowY + 10, 170, 20, 0, optionLines);
        if (optionLines > 1) {
          MainCanvas.fontRenderer.drawText(graphics, "...", 198, rowY + 10, 20);
        }
      }

      rowY += 34;
    }

  }

  /**
   * Paints the cross-shaped four-way selector and resolves pending selector steps. Level, slot,
   * list mode and list cursor live in stateValues 15, 14, 16 and 17. stageGridB rows are indexed
   * by stage = slot + 4 * (level - 1), and stageGridA rows by [level][slot].
   */
  public static void drawSelectionSlots(Graphics graphics) {
    graphics.setColor(16301056);
    graphics.fillRect(12, 207, 77, 27);
    graphics.fillRect(37, 181, 27, 77);
    graphics.setColor(16301056);
    graphics.fillRect(12, 220, 77, 13);
    graphics.fillRect(37, 219, 27, 38);
    // A step queued through animCount is resolved once timerC has gathered 300 ms of deltaTime;
    // until then the selector only redraws.
    if (MainCanvas.animCount != 0) {
      MainCanvas.timerC += MainCanvas.deltaTime;
      if (MainCanvas.timerC >= 300L) {
        // stageBase is (level - 1) * 4, so level 2 slot 3 is stage 7.
        int stageBase = MainCanvas.stateValues[15] - 1 << 2;
        // From the root, the level becomes animStart + 1 and slot 0 is selected.
        if (MainCanvas.stateValues[15] == 0) {
          MainCanvas.stateValues[15] += MainCanvas.animStart + 1;
          MainCanvas.stateValues[14] = 0;
        } else if (MainCanvas.stateValues[15] == 1 && MainCanvas.stateValues[16] == 0 && (MainCanvas.stateValues[14] == 0 || MainCanvas.stateValues[14] == 1)) {
          // Level 1, slot 0 or 1, with no list open: list mode 2 opens with its cursor stageCount
          // on the last entry of that stage's row.
          MainCanvas.stateValues[16] = 2;
          MainCanvas.stageCount = MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase].length - 1;
          if (MainCanvas.stateValues[14] == 0) {
            int slot = MainCanvas.stateValues[14];
            InputState sprite = MainCanvas.sprites[MainCanvas.indexOfSprite(InputState.current)];
            int itemId = sprite.attrs[12];
            int optionBase = MainCanvas.stateValues[15] - 1 << 2;
            int optionCount = MainCanvas.stageGridB[MainCanvas.stateValues[14] + optionBase].length;

            // -1 marks an empty pick. The duplicate test compares a candidate with each entry +
            // 32, and no candidate is 31, so empty entries never match.
            for(int i = 0; i < optionCount; ++i) {
              MainCanvas.actionTimers[i] = -1;
            }

            if (MainCanvas.stateValues[14] == 0) {
              int low = -1;
              int range = -1;
              int pick = 0;
              byte kind = -1;
              boolean duplicate = false;
              // Only slot 0 sets a range. Candidates run from 32 to 200, each an offset into the
              // item's 201-byte row of itemData.
              switch(slot) {
                case 0:
                  low = 32;
                  range = 169;
                  break;
                default:
                  break;
              }

              // pick four distinct entries with the wanted kinds
              for(; kind != 1 && kind != 4 || duplicate; kind = MainCanvas.itemData[itemId * 201 + pick]) {
                int candidate;
                // Offset low + range - 2, that is 199, is rejected and drawn again.
                while ((candidate = (MainCanvas.random.nextInt() & 2147483647) % range + low) == low + (range - 2)) {
                }

                duplicate = false;

                for(int k = 0; k < optionCount; ++k) {
                  if (candidate == MainCanvas.actionTimers[k] + 32) {
                    duplicate = true;
                  }
                }

                pick = candidate;
              }

              // Stored minus 32, so actionTimers hold positions counted from the start of the
              // range.
              MainCanvas.actionTimers[0] = pick - 32;

              // The second pick must have kind 2. Starting duplicate at true forces a fresh draw
              // instead of reusing the previous pick.
              for(duplicate = true; kind != 2 || duplicate; kind = MainCanvas.itemData[itemId * 201 + pick]) {
                int candidate;
                while ((candidate = (MainCanvas.random.nextInt() & 2147483647) % range + low) == low + (range - 2)) {
                }

                duplicate = false;

                for(int k = 0; k < optionCount; ++k) {
                  if (candidate == MainCanvas.actionTimers[k] + 32) {
                    duplicate = true;
                  }
                }

                pick = candidate;
              }

              MainCanvas.actionTimers[1] = pick - 32;

              // The third pick must have kind 0 and the fourth kind 1 or 4 again. Both also start
              // with duplicate set to true.
              for(duplicate = true; kind != 0 || duplicate; kind = MainCanvas.itemData[itemId * 201 + pick]) {
                int candidate;
                while ((candidate = (MainCanvas.random.nextInt() & 2147483647) % range + low) == low + (range - 2)) {
                }

                duplicate = false;

                for(int k = 0; k < optionCount; ++k) {
                  if (candidate == MainCanvas.actionTimers[k] + 32) {
                    duplicate = true;
                  }
                }

                pick = candidate;
              }

              MainCanvas.actionTimers[2] = pick - 32;

              for(duplicate = true; duplicate || kind != 4 && kind != 1; kind = MainCanvas.itemData[itemId * 201 + pick]) {
                int candidate;
                while ((candidate = (MainCanvas.random.nextInt() & 2147483647) % range + low) == low + (range - 2)) {
                }

                duplicate = false;

                for(int k = 0; k < optionCount; ++k) {
                  if (candidate == MainCanvas.actionTimers[k] + 32) {
                    duplicate = true;
                  }
                }

                pick = candidate;
              }

              MainCanvas.actionTimers[3] = pick - 32;
              // loadBusy, set by the key sequence in updateInputState, keeps the picks in kind
              // order: 1 or 4, then 2, then 0, then 1 or 4. Otherwise they are shuffled.
              if (!MainCanvas.loadBusy) {
                // shuffle the four picks
                int[] order = new int[4];
                for(int k = 0; k < 4; ++k) {
                  order[k] = -1;
                }

                // The first pick goes into a random cell, and the rest into random cells retried
                // until an empty one is found, so each pick ends in its own cell.
                order[(MainCanvas.random.nextInt() & 2147483647) % 4] = MainCanvas.actionTimers[0];
                int placed = 1;
                while (placed < 4) {
                  int target = (MainCanvas.random.nextInt() & 2147483647) % 4;
                  if (order[target] == -1) {
                    order[target] = MainCanvas.actionTimers[placed];
                    placed++;
                  }
                }

                for(int k = 0; k < 4; ++k) {
                  MainCanvas.actionTimers[k] = order[k];
                }
              }

              // actionRewards keep each final option's kind byte; the list drawing below reads it
              // to choose the source of stageTitle.
              MainCanvas.actionRewards[0] = MainCanvas.itemData[itemId * 201 + (MainCanvas.actionTimers[0] + 32)];
              MainCanvas.actionRewards[1] = MainCanvas.itemData[itemId * 201 + (MainCanvas.actionTimers[1] + 32)];
              MainCanvas.actionRewards[2] = MainCanvas.itemData[itemId * 201 + (MainCanvas.actionTimers[2] + 32)];
              MainCanvas.actionRewards[3] = MainCanvas.itemData[itemId * 201 + (MainCanvas.actionTimers[3] + 32)];
            } else if (MainCanvas.stateValues[14] != 1 && MainCanvas.stateValues[14] != 2 && MainCanvas.stateValues[14] == 3) {
              MainCanvas.actionTimers[0] = -1;
              MainCanvas.actionTimers[1] = -1;
              MainCanvas.actionTimers[2] = -1;
              MainCanvas.actionTimers[3] = -1;
            }
          }
        } else if (MainCanvas.stateValues[15] == 2 && MainCanvas.stateValues[16] == 0 && MainCanvas.stateValues[14] == 0) {
          // Level 2, slot 0: list mode 1 opens with its cursor stateValues[17] on the last entry.
          MainCanvas.stateValues[16] = 1;
          MainCanvas.stateValues[17] = MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase].length - 1;
        } else {
          // Any other pending step commits. The chosen row is animEnd for list mode 1 or no list,
          // and stageCount for mode 2; GameEffects.applyStage then runs for the current stage.
          MainCanvas.timerA = 0L;
          MainCanvas.stateValues[17] = MainCanvas.animEnd;
          int stage = MainCanvas.stateValues[14] + (MainCanvas.stateValues[15] - 1 << 2);
          InputState current = InputState.current;
          // Each item owns a 19-byte record in saveData starting at 150 + item * 19. Byte 0 is
          // compared before and after applyStage, and byte 6 marks that the threshold of 30 was
          // already crossed.
          byte before = MainCanvas.saveData[150 + current.attrs[12] * 19];
          if (MainCanvas.stateValues[16] != 2) {
            GameEffects.applyStage(stage, MainCanvas.stateValues[17]);
          } else {
            GameEffects.applyStage(stage, MainCanvas.stageCount);
          }

          // When the committed stage is the hinted one (level - 1 equals lastAction and the slot
          // equals lastSlot), the hint is cleared.
          if (MainCanvas.stateValues[15] - 1 == MainCanvas.lastAction && MainCanvas.stateValues[14] == MainCanvas.lastSlot) {
            MainCanvas.lastAction = -1;
            MainCanvas.lastSlot = -1;
            MainCanvas.lastDelay = -1;
          }

          MainCanvas.stateValues[14] = 0;
          MainCanvas.stateValues[15] = 0;
          MainCanvas.stateValues[16] = 0;
          MainCanvas.stateValues[17] = 0;
          MainCanvas.stageCount = 0;
          byte after = MainCanvas.saveData[150 + current.attrs[12] * 19];
          int alreadyReached = MainCanvas.saveData[150 + current.attrs[12] * 19 + 6] > 0?1:0;
          // Only a rise of byte 0 from below 30 to 30 or more, on an item whose byte 6 is still 0,
          // sets stateValues 41 to 43 and playerLevel. Byte 6 is then set, so this happens once
          // per item.
          if (after >= 30 && before < 30 && alreadyReached == 0) {
            MainCanvas.stateValues[43] = 110;
            MainCanvas.stateValues[41] = -1;
            MainCanvas.stateValues[42] = 42;
            MainCanvas.saveData[150 + current.attrs[12] * 19 + 6] = 1;
            MainCanvas.playerLevel = 1;
          }

          GameEffects.applyMode(0);
        }

        // The pending step is cleared whichever branch ran, so the next step needs a new
        // animCount.
        MainCanvas.animCount = 0;
        MainCanvas.timerC = 0L;
        MainCanvas.animStart = -1;
        MainCanvas.animEnd = -1;
      }
    }

    // The banner style is 1 only when saveData[0] is exactly 1.
    if (MainCanvas.saveData[0] == 1) {
      MainCanvas.bannerRenderer.setStyle(1);
      MainCanvas.bannerRenderer.drawSprite(graphics, 2, 50, 220, 0, 0, 0);
    } else {
      MainCanvas.bannerRenderer.setStyle(0);
      MainCanvas.bannerRenderer.drawSprite(graphics, 2, 50, 220, 0, 0, 0);
    }

    // Above the root, the centre shows the current level's icon from row 0 of actionTable.
    if (MainCanvas.stateValues[15] > 0) {
      MainCanvas.iconRenderer.drawSprite(graphics, MainCanvas.actionTable[0][MainCanvas.stateValues[15] - 1], 50, 221, 0, 0, 0);
    }

    if (MainCanvas.stateValues[16] > 0) {
      MainCanvas.fontRenderer.setStyle(1);
    } else {
      MainCanvas.fontRenderer.setStyle(0);
    }

    // animStart -1 means no step is pending, and the current slot box uses style 2. While a step
    // is pending it uses style 1, and the right and left boxes shift outward to x 92 and 12
    // instead of 79 and 32.
    if (MainCanvas.animStart == -1) {
      switch(MainCanvas.stateValues[14]) {
        case 0:
          drawGradientBox(graphics, 52, 172, 170, 22, 2);
          break;
        case 1:
          drawGradientBox(graphics, 79, 209, 170, 22, 2);
          break;
        case 2:
          drawGradientBox(graphics, 52, 246, 170, 22, 2);
          break;
        case 3:
          drawGradientBox(graphics, 32, 209, 170, 22, 2);
          break;
        default:
          break;
      }
    } else {
      switch(MainCanvas.stateValues[14]) {
        case 0:
          drawGradientBox(graphics, 52, 172, 170, 22, 1);
          break;
        case 1:
          drawGradientBox(graphics, 92, 209, 170, 22, 1);
          break;
        case 2:
          drawGradientBox(graphics, 52, 246, 170, 22, 1);
          break;
        case 3:
          drawGradientBox(graphics, 12, 209, 170, 22, 1);
          break;
        default:
          break;
      }
    }

    // choiceMade is true when the current sprite's item equals lastChoice; the hint sparkles below
    // require it.
    InputState sprite = MainCanvas.sprites[MainCanvas.indexOfSprite(InputState.current)];
    int flags = sprite.attrs[14];
    int itemId = sprite.attrs[12];
    if (MainCanvas.lastChoice == itemId) {
      MainCanvas.choiceMade = true;
    } else {
      MainCanvas.choiceMade = false;
    }

    // While a hint exists, startCount flips between 0 and 1 each time startTime passes 1000 ms.
    if (MainCanvas.lastAction != -1) {
      MainCanvas.startTime += MainCanvas.deltaTime;
      if (MainCanvas.startTime > 1000L) {
        MainCanvas.startTime = 0L;
        if (MainCanvas.startCount == 1) {
          MainCanvas.startCount = 0;
        } else {
          MainCanvas.startCount = 1;
        }
      }
    }

    MainCanvas.fontRenderer.setStyle(1);
    // The selected slot's label is wrapped in underscores and read from colorData through
    // stageGridA[level][slot], with four overrides. Slot 1 at level 2 shows subStageTitle. Slot 2
    // at level 2 shows text 44 when bitValue(flags, 2, 2) is 1. Slot 3 at level 2 shows text 42
    // when saveData[86] holds this item. Slot 3 at level 3 shows nothing when bitValue(flags, 2,
    // 5) is 1.
    switch(MainCanvas.stateValues[14]) {
      case 0:
        MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.colorData, MainCanvas.stageGridA[MainCanvas.stateValues[15]][0])).append("_").toString(), 67, 185, 6);
        break;
      case 1:
        if (MainCanvas.stateValues[15] == 2) {
          MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.subStageTitle).append("_").toString(), 102, 222, 6);
        } else {
          MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.colorData, MainCanvas.stageGridA[MainCanvas.stateValues[15]][1])).append("_").toString(), 102, 222, 6);
        }
        break;
      case 2:
        if (MainCanvas.stateValues[15] == 2 && GameEffects.bitValue(flags, 2, 2) == 1) {
          MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.colorData, 44)).append("_").toString(), 67, 259, 6);
        } else {
          MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.colorData, MainCanvas.stageGridA[MainCanvas.stateValues[15]][2])).append("_").toString(), 67, 259, 6);
        }
        break;
      case 3:
        if (MainCanvas.stateValues[15] == 2 && MainCanvas.saveData[86] == itemId) {
          MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.colorData, 42)).append("_").toString(), 42, 222, 6);
        } else if (MainCanvas.stateValues[15] != 3 || GameEffects.bitValue(flags, 2, 5) != 1) {
          MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.colorData, MainCanvas.stageGridA[MainCanvas.stateValues[15]][3])).append("_").toString(), 42, 222, 6);
        }
        break;
      default:
        break;
    }

    // Any exception while drawing the four slot icons is caught and dropped, which skips the icons
    // still to be drawn in this frame.
    try {
      // The top icon is hidden only while a list is open on slot 3.
      if (MainCanvas.stateValues[16] == 0 || (MainCanvas.stateValues[16] == 1 || MainCanvas.stateValues[16] == 2) && MainCanvas.stateValues[14] != 3) {
        MainCanvas.setIconAnchor(50, 199);
        MainCanvas.iconRenderer.drawSprite(graphics, MainCanvas.actionTable[MainCanvas.stateValues[15]][0], 50, 199, 0, 0, 0);
        graphics.setColor(1870806);
        // A sparkle (frames 192 to 205, chosen by animTick % 14) marks the hinted slot: at the
        // root when lastAction names this slot, or at level lastAction + 1 when lastSlot does. It
        // is hidden when this slot is selected with its list open and lastDelay names a row, since
        // that row blinks instead.
        if (((MainCanvas.lastAction == 0 && MainCanvas.stateValues[15] == 0 || MainCanvas.lastSlot == 0 && MainCanvas.stateValues[15] == MainCanvas.lastAction + 1 && (MainCanvas.stateValues[14] != 0 || MainCanvas.stateValues[16] != 1 && MainCanvas.stateValues[16] != 2 || MainCanvas.lastDelay == -1)) && MainCanvas.choiceMade)) {
          MainCanvas.iconRenderer.drawSprite(graphics, 192 + MainCanvas.animTick % 14, 47, 191, 0, 0, 0);
        }
      }

      // The right icon is skipped while slot 3 is selected, and at level 2 when subStageTitle is
      // the empty literal. At level 2 the bottom and left icons are skipped as well.
      if (MainCanvas.stateValues[14] != 3 && (MainCanvas.stateValues[15] != 2 || MainCanvas.subStageTitle != "")) {
        MainCanvas.setIconAnchor(72, 221);
        MainCanvas.iconRenderer.drawSprite(graphics, MainCanvas.actionTable[MainCanvas.stateValues[15]][1], 72, 221, 0, 0, 0);
        if (((MainCanvas.lastAction == 1 && MainCanvas.stateValues[15] == 0 || MainCanvas.lastSlot == 1 && MainCanvas.stateValues[15] == MainCanvas.lastAction + 1 && (MainCanvas.stateValues[14] != 1 || MainCanvas.stateValues[16] != 1 && MainCanvas.stateValues[16] != 2 || MainCanvas.lastDelay == -1)) && MainCanvas.choiceMade)) {
          MainCanvas.iconRenderer.drawSprite(graphics, 192 + MainCanvas.animTick % 14, 69, 213, 0, 0, 0);
        }
      }

      if (MainCanvas.stateValues[15] != 2) {
        MainCanvas.setIconAnchor(50, 243);
        MainCanvas.iconRenderer.drawSprite(graphics, MainCanvas.actionTable[MainCanvas.stateValues[15]][2], 50, 243, 0, 0, 0);
        if (((MainCanvas.lastAction == 2 && MainCanvas.stateValues[15] == 0 || MainCanvas.lastSlot == 2 && MainCanvas.stateValues[15] == MainCanvas.lastAction + 1 && (MainCanvas.stateValues[14] != 2 || MainCanvas.stateValues[16] != 1 && MainCanvas.stateValues[16] != 2 || MainCanvas.lastDelay == -1)) && MainCanvas.choiceMade)) {
          MainCanvas.iconRenderer.drawSprite(graphics, 192 + MainCanvas.animTick % 14, 47, 235, 0, 0, 0);
        }

        MainCanvas.setIconAnchor(28, 221);
        // The left icon is hidden at level 3 when bitValue(flags, 2, 5) is 1, like its label; its
        // sparkle is tested separately.
        if (MainCanvas.stateValues[15] != 3 || GameEffects.bitValue(flags, 2, 5) != 1) {
          MainCanvas.iconRenderer.drawSprite(graphics, MainCanvas.actionTable[MainCanvas.stateValues[15]][3], 28, 221, 0, 0, 0);
        }

        if (((MainCanvas.lastAction == 3 && MainCanvas.stateValues[15] == 0 || MainCanvas.lastSlot == 3 && MainCanvas.stateValues[15] == MainCanvas.lastAction + 1 && (MainCanvas.stateValues[14] != 3 || MainCanvas.stateValues[16] != 1 && MainCanvas.stateValues[16] != 2 || MainCanvas.lastDelay == -1)) && MainCanvas.choiceMade)) {
          MainCanvas.iconRenderer.drawSprite(graphics, 192 + MainCanvas.animTick % 14, 29, 213, 0, 0, 0);
        }
      }
    } catch (Exception e) {
    }

    // A pop-up list opens in mode 1 or 2 at level 1, at level 2 on slot 0, or at level 3 on slot 3
    // when bitValue(flags, 2, 5) is 1. Rows are 168 by 19 and stack upward: row r sits at boxY -
    // (r + 1) * 19, so slot 0's rows are at y 152, 133 and so on.
    int stageBase = MainCanvas.stateValues[15] - 1 << 2;
    int stage = MainCanvas.stateValues[14] + stageBase;
    int boxX = -1;
    int boxY = -1;
    int boxWidth = -1;
    int boxHeight = -1;
    int selected = -1;
    int rowCount = -1;
    if ((MainCanvas.stateValues[16] == 1 || MainCanvas.stateValues[16] == 2) && (MainCanvas.stateValues[15] == 1 || MainCanvas.stateValues[15] == 2 && MainCanvas.stateValues[14] == 0 || MainCanvas.stateValues[15] == 3 && MainCanvas.stateValues[14] == 3 && GameEffects.bitValue(flags, 2, 5) == 1)) {
      boxWidth = 168;
      boxHeight = 19;
      switch(MainCanvas.stateValues[14]) {
        case 0:
          boxX = 62;
          boxY = 171;
          break;
        case 1:
          boxX = 102;
          boxY = 209;
          break;
        case 2:
          boxX = 62;
          boxY = 247;
          break;
        case 3:
          boxX = 22;
          boxY = 209;
          break;
        default:
          break;
      }

      // Stage 11's list is sized from scoreH: 1 entry when bit value 8 is set, otherwise 0. A row
      // of the wrong length is replaced by {-1} and the cursor set to expected - 1; a first entry
      // of -1 counts as zero rows below.
      if (MainCanvas.stateValues[14] + stageBase == 11) {
        int expected = 0;
        if ((MainCanvas.scoreH & 8) != 0) {
          expected = 1;
        }

        if (MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase].length != expected) {
          MainCanvas.stageGridB[11] = new int[]{-1};
          MainCanvas.stateValues[17] = expected - 1;
        }
      }

      // Mode 1 uses stateValues[17] as its cursor and mode 2 uses stageCount.
      if (MainCanvas.stateValues[16] == 1) {
        if (MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase][0] == -1) {
          rowCount = 0;
        } else {
          rowCount = MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase].length;
        }

        selected = MainCanvas.stateValues[17];
      } else if (MainCanvas.stateValues[16] == 2) {
        if (MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase][0] == -1) {
          rowCount = 0;
        } else {
          rowCount = MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase].length;
        }

        selected = MainCanvas.stageCount;
      }
    }

    // Rows are drawn in mode 1 at levels 1 to 3 and in mode 2 only at level 1. rowCount stays -1
    // when no list geometry was set, so the loop then draws nothing.
    if (MainCanvas.stateValues[16] == 1 && (MainCanvas.stateValues[15] == 1 || MainCanvas.stateValues[15] == 2 || MainCanvas.stateValues[15] == 3) || MainCanvas.stateValues[16] == 2 && MainCanvas.stateValues[15] == 1) {
      for(int row = 0; row < rowCount; ++row) {
        // imageLoaded[8] is true only while the hinted row (lastDelay of the hinted stage) is
        // drawn, which makes drawGradientBox pulse that box.
        if (MainCanvas.lastDelay == row && MainCanvas.stateValues[15] - 1 == MainCanvas.lastAction && MainCanvas.stateValues[14] == MainCanvas.lastSlot) {
          MainCanvas.imageLoaded[8] = true;
        } else {
          MainCanvas.imageLoaded[8] = false;
        }

        if (row != selected) {
          drawGradientBox(graphics, boxX, boxY - (row + 1) * 19, boxWidth, boxHeight, 0);
        } else {
          drawGradientBox(graphics, boxX, boxY - (row + 1) * 19, boxWidth, boxHeight, 1);
        }

        MainCanvas.imageLoaded[8] = false;
      }
    }

    int textX = -1;
    int textY = -1;
    if ((MainCanvas.stateValues[16] == 1 || MainCanvas.stateValues[16] == 2) && (MainCanvas.stateValues[15] == 1 || MainCanvas.stateValues[15] == 2 || MainCanvas.stateValues[15] == 3)) {
      switch(MainCanvas.stateValues[14]) {
        case 0:
          textX = 67;
          textY = 182;
          break;
        case 1:
          textX = 108;
          textY = 222;
          break;
        case 2:
          textX = 67;
          textY = 260;
          break;
        case 3:
          textX = 26;
          textY = 222;
          break;
        default:
          break;
      }
    }

    // Mode 1 texts come from colorData through the stage's stageGridB entries. The cursor row uses
    // style 0 and the others style 1, and the hinted row swaps styles every 5 ticks.
    if (MainCanvas.stateValues[16] == 1 && (MainCanvas.stateValues[15] == 1 || MainCanvas.stateValues[15] == 2 || MainCanvas.stateValues[15] == 3)) {
      for(int row = 0; row < rowCount; ++row) {
        if (row != MainCanvas.stateValues[17]) {
          MainCanvas.fontRenderer.setStyle(1);
        } else {
          MainCanvas.fontRenderer.setStyle(0);
        }

        if (MainCanvas.lastDelay == row && MainCanvas.stateValues[15] - 1 == MainCanvas.lastAction && MainCanvas.stateValues[14] == MainCanvas.lastSlot) {
          if (MainCanvas.animTick % 10 > 4) {
            MainCanvas.fontRenderer.setStyle(1);
          } else {
            MainCanvas.fontRenderer.setStyle(0);
          }
        }

        MainCanvas.drawStatusBarText(graphics, MainCanvas.readText(MainCanvas.colorData, MainCanvas.stageGridB[MainCanvas.stateValues[14] + stageBase][row]), MainCanvas.fontRenderer, textX, textY - (row + 1) * 19, boxWidth - (textX - boxX), row == selected, 6);
      }
    }

    // Mode 2 at level 1 fills texts by stage. Stage 0 reads soundData at the picks in
    // actionTimers, loading sub-archive 66 on first use. Stage 1 shows texts 38 to 40 for rows 0
    // to 2, stage 2 text 6 and stage 3 text 47. These rows sit 3 pixels higher than in mode 1.
    if (MainCanvas.stateValues[16] == 2 && MainCanvas.stateValues[15] == 1) {
      String text = "";

      for(int row = 0; row < rowCount; ++row) {
        if (row == selected) {
          MainCanvas.fontRenderer.setStyle(1);
        } else {
          MainCanvas.fontRenderer.setStyle(0);
        }

        switch(stage) {
          case 0:
            if (MainCanvas.soundData == null) {
              MainCanvas.soundData = MainCanvas.readSubArchive(66, true);
            }

            text = MainCanvas.readText(MainCanvas.soundData, MainCanvas.actionTimers[row]);
            break;
          case 1:
            switch(row) {
              case 0:
                text = MainCanvas.readText(MainCanvas.colorData, 38);
                break;
              case 1:
                text = MainCanvas.readText(MainCanvas.colorData, 39);
                break;
              case 2:
                text = MainCanvas.readText(MainCanvas.colorData, 40);
                break;
              default:
                break;
            }
            break;
          case 2:
            text = MainCanvas.readText(MainCanvas.colorData, 6);
            break;
          case 3:
            text = MainCanvas.readText(MainCanvas.colorData, 47);
            break;
          default:
            text = "Invalid Depth for Extended Text String Setup";
            break;
        }

        if (MainCanvas.lastDelay == row && MainCanvas.stateValues[15] - 1 == MainCanvas.lastAction && MainCanvas.stateValues[14] == MainCanvas.lastSlot) {
          if (MainCanvas.animTick % 10 > 4) {
            MainCanvas.fontRenderer.setStyle(1);
          } else {
            MainCanvas.fontRenderer.setStyle(0);
          }
        }

        MainCanvas.drawStatusBarText(graphics, text, MainCanvas.fontRenderer, textX, textY - (row + 1) * 19 - 4 + 1, boxWidth - (textX - boxX), row == selected, 6);
        // For the row under the cursor in stage 0, stageTitle is picked anew on every call from
        // the option's kind. Kind 0 takes one of the first 20 texts of sub-archive 64 and kind 2
        // one of sub-archive 63; any other kind reads sub-archive 67 at the option's position.
        // Each archive loads on first use.
        if (row == MainCanvas.stageCount) {
          switch(stage) {
            case 0:
              if (MainCanvas.actionRewards[row] == 0) {
                if (MainCanvas.cacheBlockB == null) {
                  MainCanvas.cacheBlockB = MainCanvas.readSubArchive(64, true);
                }

                MainCanvas.stageTitle = MainCanvas.readText(MainCanvas.cacheBlockB, (MainCanvas.random.nextInt() & 2147483647) % 20);
                break;
              }

              if (MainCanvas.actionRewards[row] == 2) {
                if (MainCanvas.cacheBlockA == null) {
                  MainCanvas.cacheBlockA = MainCanvas.readSubArchive(63, true);
                }

                MainCanvas.stageTitle = MainCanvas.readText(MainCanvas.cacheBlockA, (MainCanvas.random.nextInt() & 2147483647) % 20);
                break;
              }

              if (MainCanvas.menuData == null) {
                MainCanvas.menuData = MainCanvas.readSubArchive(67, true);
              }

              // the generator advances here as in the other branches
              MainCanvas.random.nextInt();
              MainCanvas.stageTitle = MainCanvas.readText(MainCanvas.menuData, MainCanvas.actionTimers[row]);
              break;
            default:
              break;
          }
        }
      }
    } else {
      // Outside mode 2 at level 1, flagA is cleared; drawHelpButton runs its description scroller
      // only while flagA is false.
      MainCanvas.flagA = false;
    }

  }

  /**
   * Paints the whole background and a white pill at the top centre, plus a matching outlined pill
   * at the bottom when withBottomBar is set. Without the bar, everything from y 24 down is filled
   * with one colour instead.
   */
  public static void drawTabBackground(Graphics graphics, boolean withBottomBar) {
    MainCanvas.drawBackground(graphics, 0, 0, 240, 300);
    graphics.setColor(16777215);
    graphics.fillRoundRect(54, 2, 129, 18, 9, 9);
    if (withBottomBar) {
      graphics.fillRoundRect(54, 280, 129, 18, 9, 9);
    }

    if (withBottomBar) {
      graphics.drawRoundRect(54, 280, 129, 18, 9, 9);
    } else {
      graphics.setColor(6291570);
      graphics.fillRect(0, 24, 240, 300);
    }

  }

  /**
   * Repaints the header: the animated score at the left, the level title in the centre when
   * roundCount is 0, and the status badge at the right. The badge redraws only when imageLoaded[3]
   * flags it.
   */
  public static void drawStatusBar(Graphics graphics) {
    // A change in the status label since the last shown one flags the badge for repaint.
    if (MainCanvas.currentText == null || !MainCanvas.currentText.equals(GameEffects.statusLabel())) {
      MainCanvas.currentText = GameEffects.statusLabel();
      MainCanvas.imageLoaded[3] = true;
    }

    // the shown score approaches the real one step by step
    if (!MainCanvas.isSpecialState(MainCanvas.stateValues[0])) {
      // The score steps by 11 while more than 11 away, then by 1: from 0 toward 25, the shown
      // values go 11, 22, 23, 24, 25 over five calls. Each step asks for a full header repaint,
      // and nothing moves while isSpecialState holds for the current state.
      if (MainCanvas.scoreB < MainCanvas.scoreA) {
        if (Math.abs(MainCanvas.scoreA - MainCanvas.scoreB) > 11) {
          MainCanvas.scoreB += 11;
        } else {
          ++MainCanvas.scoreB;
        }

        MainCanvas.needsRedrawB = true;
      } else if (MainCanvas.scoreB > MainCanvas.scoreA) {
        if (Math.abs(MainCanvas.scoreA - MainCanvas.scoreB) > 11) {
          MainCanvas.scoreB -= 11;
        } else {
          --MainCanvas.scoreB;
        }

        MainCanvas.needsRedrawB = true;
      }
    }

    if (MainCanvas.needsRedrawB) {
      drawTabBackground(graphics, true);
      MainCanvas.fontRenderer.setStyle(0);
      MainCanvas.iconRenderer.drawSprite(graphics, 0, 40, 11, 0, 0, 0);
      MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.scoreB).append("_").toString(), 35, 12, 10);
      MainCanvas.fontRenderer.setStyle(1);
      // levelKind selects the title through keyCodes; kind 7 reads the next entry once
      // saveData[2211] is positive.
      if (MainCanvas.roundCount == 0) {
        int kindIndex = MainCanvas.levelKind;
        if (MainCanvas.levelKind == 7 && MainCanvas.saveData[2211] > 0) {
          ++kindIndex;
        }

        MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(MainCanvas.readText(MainCanvas.textData, MainCanvas.keyCodes[kindIndex])).append("_").toString(), 120, 10, 3);
      }

      // A full repaint also flags the badge, because the background has just covered it.
      MainCanvas.imageLoaded[3] = true;
    }

    // itemsDirty is cleared on each header draw; drawHelpButtonLabel sets it again when it paints
    // the plain help label.
    MainCanvas.itemsDirty = false;
    if (MainCanvas.imageLoaded[3]) {
      MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
      graphics.setColor(0);
      graphics.fillRoundRect(184, 2, 56, 18, 10, 10);
      graphics.setColor(MainCanvas.paletteDark);
      graphics.fillRoundRect(186, 4, 52, 14, 8, 8);
      MainCanvas.fontRenderer.setStyle(1);
      MainCanvas.fontRenderer.drawText(graphics, (new StringBuffer()).append("_").append(GameEffects.statusLabel()).append("_").toString(), 213, 10, 3);
      MainCanvas.imageLoaded[3] = false;
    }

  }

  /**
   * Draws a field at fixed x 63, with y and width taken from the arguments. A focused field gets a
   * highlight layer seen through a clip. An unfocused one gets an inset fill in borderColor with
   * an innerColor layer offset 10 right and 3 down, clipped so only its top-left part shows. The
   * clip returns to the full screen on both paths.
   */
  public static void drawInputField(Graphics graphics, int x, int y, int width, int height, int borderColor, int fillColor, int innerColor, boolean focused) {
    graphics.setColor(fillColor);
    graphics.fillRoundRect(63, y + 3, width - 6, 22, 8, 8);
    graphics.setColor(borderColor);
    graphics.drawRoundRect(63, y + 3, width - 6, 22, 8, 8);
    if (focused) {
      graphics.setColor(16301056);
      graphics.fillRoundRect(66, y + 6, width - 11, 17, 4, 4);
      graphics.setColor(borderColor);
      graphics.drawRoundRect(66, y + 6, width - 11, 17, 4, 4);
      MainCanvas.setClipRect(graphics, 66, y + 6, width - 12, 16);
      graphics.setColor(16301056);
      graphics.fillRoundRect(71, y + 6 + 5, width - 11, 17, 4, 4);
      MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
      return;
    }

    graphics.fillRoundRect(66, y + 6, width - 11, 17, 4, 4);
    MainCanvas.setClipRect(graphics, 66, y + 6, width - 13, 15);
    graphics.setColor(innerColor);
    graphics.fillRoundRect(76, y + 9, width - 12, 16, 4, 4);
    MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
  }

  /**
   * Paints a two-tone box: the upper colour over the whole box, the lower colour over the bottom
   * half from x + 2, a line colour one row below the top, and a frame in baseShadowColor. Styles
   * below 2 add a shadow line inside the bottom edge. Style 0 takes the idle colours, 1 the
   * active, 2 the base, and any other the box colours.
   */
  public static void drawGradientBox(Graphics graphics, int x, int y, int width, int height, int style) {
    int fillColor = MainCanvas.boxFillColor;
    int lowerColor = MainCanvas.boxLowerColor;
    int lineColor = MainCanvas.boxLineColor;
    int shadowColor = MainCanvas.boxShadowColor;
    switch(style) {
      case 0:
        fillColor = MainCanvas.idleFillColor;
        lowerColor = MainCanvas.idleLowerColor;
        lineColor = MainCanvas.idleLineColor;
        shadowColor = MainCanvas.idleShadowColor;
        break;
      case 1:
        fillColor = MainCanvas.activeFillColor;
        lowerColor = MainCanvas.activeLowerColor;
        lineColor = MainCanvas.activeLineColor;
        shadowColor = MainCanvas.activeShadowColor;
        break;
      case 2:
        fillColor = MainCanvas.baseFillColor;
        lowerColor = MainCanvas.baseLowerColor;
        lineColor = MainCanvas.baseLineColor;
        shadowColor = MainCanvas.baseShadowColor;
        break;
      default:
        break;
    }

    // a blinking box pulses between its colours
    if (MainCanvas.imageLoaded[8]) {
      // The phase is a triangle wave over animTick % 10: ticks 0 to 5 give 0 to 5 and ticks 6 to 9
      // give 4 to 1. With 5 steps, phase 5 reaches the target colour.
      int phase;
      if ((phase = MainCanvas.animTick % 10) > 4) {
        phase = 10 - phase;
      }

      // The upper part blends the fill toward the line colour; the lower part below blends the
      // lower colour toward the fill.
      graphics.setColor(blendColor(fillColor, lineColor, phase, 5));
    } else {
      graphics.setColor(fillColor);
    }

    graphics.fillRect(x, y, width, height);
    if (MainCanvas.imageLoaded[8]) {
      int phase;
      if ((phase = MainCanvas.animTick % 10) > 4) {
        phase = 10 - phase;
      }

      graphics.setColor(blendColor(lowerColor, fillColor, phase, 5));
    } else {
      graphics.setColor(lowerColor);
    }

    // With height 19, the lower band starts at y + 9 and is 9 rows tall.
    graphics.fillRect(x + 2, y + (height >> 1), width - 2, height >> 1);
    graphics.setColor(lineColor);
    graphics.drawLine(x + 2, y + 1, x + width - 2, y + 1);
    graphics.setColor(MainCanvas.baseShadowColor);
    graphics.drawRect(x, y, width, height);
    if (style < 2) {
      graphics.setColor(shadowColor);
      graphics.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
    }

  }

  /**
   * Shows two colour rows, labels 161 and 130, each with a swatch, plus a preview and the soft
   * keys. rollValues is rebuilt on each call from saveData[5] and saveData[7], the bytes
   * applyConfig writes from config[5] and config[7].
   */
  public static void drawSettingsScreen(Graphics graphics) {
    (MainCanvas.rollValues = new int[5])[2] = MainCanvas.saveData[5];
    MainCanvas.rollValues[3] = MainCanvas.saveData[7];
    MainCanvas.nightMode = true;
    if (MainCanvas.needsRedrawB) {
      drawTabBackground(graphics, false);
      MainCanvas.fontRenderer.setStyle(1);
      MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(MainCanvas.textData, 22), 118, 7, 1);
    }

    if ((MainCanvas.scrollPos == 0 || MainCanvas.needsRedrawB) && MainCanvas.needsRedrawB) {
      MainCanvas.drawButton(graphics, 4, 103, 232, 34, 9);
      MainCanvas.drawButton(graphics, 4, 128, 232, 102, 9);
    }

    GameEffects.updateState(true);
    MainCanvas.fontRenderer.setStyle(1);
    // pulse comes from an 8-entry table stepped by animTick and moves the focused row's two arrows
    // in and out.
    int pulse = MainCanvas.pulseOffsets[MainCanvas.animTick % 8];
    String[] labels = {MainCanvas.readText(MainCanvas.labelData, 161), MainCanvas.readText(MainCanvas.labelData, 130)};

    for(int row = 0; row < 2; ++row) {
      graphics.setColor(4486908);
      // scrollPos 0 focuses no row; scrollPos n focuses row n - 1 with a filled bar and an arrow
      // on each side of the swatch.
      if (MainCanvas.scrollPos > 0 && MainCanvas.scrollPos - 1 == row) {
        graphics.fillRect(7, 170 + row * 24, 224, 22);
        drawTriangle(graphics, 174 - pulse, 170 + row * 24 + 11, 9, 3, 4, 15766544);
        drawTriangle(graphics, pulse + 216, 170 + row * 24 + 11, 9, 1, 4, 15766544);
      }

      // Column 1 of colorTable holds the colour, masked to its 24 RGB bits.
      drawColorSwatch(graphics, 182, 174 + row * 24, 27, 14, MainCanvas.colorTable[MainCanvas.rollValues[row + 2]][1] & 0xffffff);
      MainCanvas.fontRenderer.drawText(graphics, labels[row], 14, 170 + row * 24 + 11, 6);
    }

    MainCanvas.preparePreview();
    InputState.panel.draw(graphics, MainCanvas.currentPage, MainCanvas.saveData[0], 125, 210);
    drawMainScreen(graphics);
  }

  /**
   * Builds four ids from a config record and applies one part: 0 applies all four by falling into
   * part 2, 1 only the second and third, and 2 only the fourth. Each applied id goes to
   * InputState.setStat and into indexArray, and config bytes 4 to 7 are copied into both saveData
   * and the panel attributes.
   */
  public static void applyConfig(int part, byte[] config) {
    byte kind = config[0];
    // Kind 0 uses bases 36, 42, 48 and 54, and any other kind 60, 65, 70 and 75. The second and
    // third ids add the pair at config[4] * 2 of stageLayoutA or stageLayoutB: with kind 0 and
    // config[4] 2, they are 42 + stageLayoutA[4] and 48 + stageLayoutA[5].
    int firstId = (kind == 0 ? 36 : 60) + config[2];
    int secondId = (kind == 0 ? 42 : 65) + (kind == 0 ? MainCanvas.stageLayoutA[config[4] << 1] : MainCanvas.stageLayoutB[config[4] << 1]);
    int thirdId = (kind == 0 ? 48 : 70) + (kind == 0 ? MainCanvas.stageLayoutA[(config[4] << 1) + 1] : MainCanvas.stageLayoutB[(config[4] << 1) + 1]);
    int fourthId = (kind == 0 ? 54 : 75) + config[6];
    // The panel is loaded from config before any attribute below is written.
    InputState.panel.load(config, 0);
    switch(part) {
      case 0:
        InputState.setStat(firstId);
        InputState.panel.attrs[2] = MainCanvas.saveData[2];
        InputState.panel.attrs[3] = MainCanvas.saveData[3];
        MainCanvas.indexArray[0] = firstId;
        InputState.setStat(secondId);
        InputState.setStat(thirdId);
        InputState.panel.attrs[4] = (MainCanvas.saveData[4] = config[4]);
        InputState.panel.attrs[5] = (MainCanvas.saveData[5] = config[5]);
        MainCanvas.indexArray[1] = secondId;
        MainCanvas.indexArray[2] = thirdId;
        // falls through to the last part
      case 2:
        InputState.setStat(fourthId);
        InputState.panel.attrs[6] = (MainCanvas.saveData[6] = config[6]);
        InputState.panel.attrs[7] = (MainCanvas.saveData[7] = config[7]);
        MainCanvas.indexArray[3] = fourthId;
        break;
      case 1:
        InputState.setStat(secondId);
        InputState.setStat(thirdId);
        InputState.panel.attrs[4] = (MainCanvas.saveData[4] = config[4]);
        InputState.panel.attrs[5] = (MainCanvas.saveData[5] = config[5]);
        MainCanvas.indexArray[1] = secondId;
        MainCanvas.indexArray[2] = thirdId;
        break;
      default:
        break;
    }

    MainCanvas.closeStream();
  }

  /**
   * Drops cached sprites with ids 30 to 109 that are neither flagged visible nor listed in
   * indexArray[0] to [4], then asks the VM to collect garbage.
   */
  public static void releaseUnusedImages() {
    for(int i = 30; i < 110; ++i) {
      if (!MainCanvas.visibleFlags[i] && MainCanvas.indexArray[0] != i && MainCanvas.indexArray[1] != i && MainCanvas.indexArray[2] != i && MainCanvas.indexArray[3] != i && MainCanvas.indexArray[4] != i && InputState.spriteCache[i] != null) {
        InputState.spriteCache[i] = null;
      }
    }

    System.gc();
  }

  /**
   * Leaves game mode: panels and focus are dropped and night mode ends. Unless skipConfigRestore
   * is set, keyBuffer is applied again first, so indexArray already names the restored ids when
   * releaseUnusedImages decides what to keep.
   */
  public static void clearGameState() {
    InputState.focused = false;
    MainCanvas.leftPanel = null;
    MainCanvas.rightPanel = null;
    MainCanvas.centerPanel = null;
    MainCanvas.nightMode = false;
    if (!MainCanvas.skipConfigRestore) {
      applyConfig(0, MainCanvas.keyBuffer);
    }

    releaseUnusedImages();
    MainCanvas.pendingFlags = null;
    MainCanvas.activeFlags = null;
    MainCanvas.scrollPos = 0;
    MainCanvas.pageOffset = 0;
  }

  /**
   * Sets one bit in a 96-bit set made of flagBitsLow, Mid and High. Groups 4, 6 and 8 start at 15,
   * 30 and 45, and any other group at 0: group 6, bit 5 gives index 35, which is bit 3 of
   * flagBitsMid. Java masks int shift counts to 5 bits, so an index of 96 or more wraps within
   * flagBitsHigh.
   */
  public static void setFlagBit(int group, int bit, boolean unused) {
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

    if (index < 32) {
      MainCanvas.flagBitsLow |= 1 << index;
    } else if (index < 64) {
      MainCanvas.flagBitsMid |= 1 << index - 32;
    } else {
      MainCanvas.flagBitsHigh |= 1 << index - 64;
    }

  }

  /**
   * Acts only when stateValues[41] is from 38 to 45. imageLoaded[10] is set unless rankB is 8 or
   * 11, and with updateTarget, stateValues[42] becomes 42 or 47 to match.
   */
  public static void updateStatusFlag(boolean updateTarget) {
    if (MainCanvas.stateValues[41] >= 38 && MainCanvas.stateValues[41] <= 45) {
      if (MainCanvas.rankB != 8 && MainCanvas.rankB != 11) {
        MainCanvas.imageLoaded[10] = true;
        if (updateTarget) {
          MainCanvas.stateValues[42] = 42;
        }
      } else {
        MainCanvas.imageLoaded[10] = false;
        if (updateTarget) {
          MainCanvas.stateValues[42] = 47;
        }
      }
    }

  }

  /**
   * Raises at most one of 8 entries per call. The value is saveData[38 + i] read unsigned and the
   * rank is saveData[101 + i]; tiers 25, 50, 75, 100 and 254 give ranks 1 to 5. The first entry
   * that qualifies gets its new rank and sets rankB to i + 4. Any later qualifying entry only sets
   * rankC to 1 and waits for a later call.
   */
  public static void selectNextCandidate() {
    MainCanvas.rankB = -1;

    for(int i = 0; i < 8; ++i) {
      byte rank = MainCanvas.saveData[i + 101];
      int value = MainCanvas.saveData[i + 34 + 4] & 0xff;
      // The highest tier is tested first, so a jump can skip ranks: value 80 with rank 1 goes
      // straight to 3. A value whose rank already matches its tier falls to the lower tiers and
      // fails there too, so value 80 with rank 3 changes nothing.
      if (value >= 254 && rank < 5) {
        // rankC is not reset here; it stays 1 until something else clears it.
        if (MainCanvas.rankB != -1) {
          MainCanvas.rankC = 1;
        } else {
          MainCanvas.saveData[i + 101] = 5;
          MainCanvas.rankB = i + 4;
        }
      } else if (value >= 100 && rank < 4) {
        if (MainCanvas.rankB != -1) {
          MainCanvas.rankC = 1;
        } else {
          MainCanvas.saveData[i + 101] = 4;
          MainCanvas.rankB = i + 4;
        }
      } else if (value >= 75 && rank < 3) {
        if (MainCanvas.rankB != -1) {
          MainCanvas.rankC = 1;
        } else {
          MainCanvas.saveData[i + 101] = 3;
          MainCanvas.rankB = i + 4;
        }
      } else if (value >= 50 && rank < 2) {
        if (MainCanvas.rankB != -1) {
          MainCanvas.rankC = 1;
        } else {
          MainCanvas.saveData[i + 101] = 2;
          MainCanvas.rankB = i + 4;
        }
      } else if (value >= 25 && rank < 1) {
        if (MainCanvas.rankB != -1) {
          MainCanvas.rankC = 1;
        } else {
          MainCanvas.saveData[i + 101] = 1;
          MainCanvas.rankB = i + 4;
        }
      }
    }

  }

  /**
   * Advances the result rows one frame after drawFrame. In queueStates, -2 marks an unused slot.
   * Slots in state 1 are released one at a time, and slots in state 4 all move to 5 once every
   * used slot has reached 4. The phase ends when every slot is at x 240 or beyond and none is in
   * state 0.
   */
  public static void checkPhaseComplete(Graphics graphics) {
    boolean allWaiting = true;
    boolean allArrived = true;
    boolean allOffScreen = true;
    MainCanvas.drawFrame(graphics, false);

    int i;
    for(i = 0; i < MainCanvas.slotCount; ++i) {
      if (MainCanvas.queueStates[i] > -2 && MainCanvas.queueStates[i] != 1) {
        allWaiting = false;
      }
    }

    // When every used slot waits in state 1, the next one after scrollIndex is moved to state 2.
    if (allWaiting) {
      advanceToNextItem();
    }

    for(i = 0; i < MainCanvas.slotCount; ++i) {
      if (MainCanvas.queueStates[i] > -2 && MainCanvas.queueStates[i] != 4) {
        allArrived = false;
      }

      // Unused slots count for the off-screen test too, and resetRound puts every slot at x 240.
      if (MainCanvas.queueX[i] < 240 || MainCanvas.queueStates[i] == 0) {
        allOffScreen = false;
      }
    }

    if (allArrived) {
      for(i = 0; i < MainCanvas.slotCount; ++i) {
        if (MainCanvas.queueStates[i] == 4) {
          MainCanvas.queueStates[i] = 5;
        }
      }
    }

    // End of phase: the limit and timers reset, scrollDir becomes -1, statusIndex and rankA become
    // 1, queueReady is raised, and GameEffects.applyMode runs with stateValues[1]. With slotCount
    // 0, all three tests pass at once.
    if (allOffScreen) {
      MainCanvas.queueLimit = 0;

      for(i = 0; i < MainCanvas.slotCount; ++i) {
        MainCanvas.queueTimes[i] = 0;
      }

      MainCanvas.scrollDir = -1;
      MainCanvas.statusIndex = 1;
      MainCanvas.rankA = 1;
      MainCanvas.queueReady = true;
      GameEffects.applyMode(MainCanvas.stateValues[1]);
    }

  }

  /**
   * Moves the first slot after scrollIndex that waits in state 1 to state 2 and points scrollIndex
   * at it; when none waits, nothing changes. resetRound sets scrollIndex to -1, so the first scan
   * starts at slot 0.
   */
  public static void advanceToNextItem() {
    if (MainCanvas.scrollIndex + 1 < MainCanvas.slotCount) {
      for(int i = MainCanvas.scrollIndex + 1; i < MainCanvas.slotCount; ++i) {
        if (MainCanvas.queueStates[i] == 1) {
          MainCanvas.queueStates[i] = 2;
          MainCanvas.scrollIndex = i;
          return;
        }
      }
    }

  }

  /**
   * Prepares each result slot for a new round by comparing saveData[34 + i] with stateValues[18 +
   * i].
   */
  public static void resetRound() {
    MainCanvas.queueRedraw = false;
    MainCanvas.queueDone = false;
    MainCanvas.scrollIndex = -1;
    MainCanvas.coinCount = 0;
    MainCanvas.musicOn = true;

    for(int i = 0; i < MainCanvas.slotCount; ++i) {
      // A differing value makes the slot active (state 0), with direction -1 when stateValues[18 +
      // i] is larger and 1 when it is smaller.
      if (MainCanvas.saveData[i + 34] != MainCanvas.stateValues[i + 18]) {
        MainCanvas.queueStates[i] = 0;
        if (MainCanvas.stateValues[i + 18] > MainCanvas.saveData[i + 34]) {
          MainCanvas.queueDirs[i] = -1;
        } else if (MainCanvas.stateValues[i + 18] < MainCanvas.saveData[i + 34]) {
          MainCanvas.queueDirs[i] = 1;
        }
      } else if (MainCanvas.queueTimes[i] == 1) {
        // An equal value still animates when queueTimes is 1 (direction 1) or 2 (direction -1);
        // otherwise the slot becomes unused (-2) with direction 0.
        MainCanvas.queueStates[i] = 0;
        MainCanvas.queueDirs[i] = 1;
      } else if (MainCanvas.queueTimes[i] == 2) {
        MainCanvas.queueStates[i] = 0;
        MainCanvas.queueDirs[i] = -1;
      } else {
        MainCanvas.queueStates[i] = -2;
        MainCanvas.queueDirs[i] = 0;
      }

      // Every slot starts at x 240 with zero elapsed time.
      MainCanvas.queueX[i] = 240;
      MainCanvas.queueElapsed[i] = 0L;
    }

  }

  // Tracks a key sequence that unlocks extra options.
  public static void updateInputState() {
    // Only the first matching bit of this chain is handled per call. Bit 128 restarts the sequence
    // at 1. Bits 2, 512 and 8 advance it to 2, 3 and 4 only in that order and reset it to 0
    // otherwise, and reaching 4 sets saveBusy. Other keys leave the progress unchanged.
    if ((MainCanvas.keyHeld & 128) > 0) {
      MainCanvas.menuTicks = 1;
    } else if ((MainCanvas.keyHeld & 2) > 0) {
      if (MainCanvas.menuTicks == 1) {
        MainCanvas.menuTicks = 2;
      } else {
        MainCanvas.menuTicks = 0;
      }
    } else if ((MainCanvas.keyHeld & 512) > 0) {
      if (MainCanvas.menuTicks == 2) {
        MainCanvas.menuTicks = 3;
      } else {
        MainCanvas.menuTicks = 0;
      }
    } else if ((MainCanvas.keyHeld & 8) > 0) {
      if (MainCanvas.menuTicks == 3) {
        MainCanvas.menuTicks = 4;
        MainCanvas.saveBusy = true;
      } else {
        MainCanvas.menuTicks = 0;
      }
    } else if ((MainCanvas.keyHeld & 2048) > 0) {
      // Bit 2048 sets loadBusy only after the sequence is complete; loadBusy stops
      // drawSelectionSlots from shuffling its picks.
      if (MainCanvas.saveBusy) {
        MainCanvas.loadBusy = true;
      }
    } else if ((MainCanvas.keyHeld & 1024) > 0) {
      // Bit 1024 writes four fixed values into saveData 2200 to 2203.
      MainCanvas.saveData[2200] = 15;
      MainCanvas.saveData[2201] = 38;
      MainCanvas.saveData[2202] = 24;
      MainCanvas.saveData[2203] = 50;
    }

  }

  /**
   * Maps key codes 0 to 7 onto indices 0 to 4: 0, 3 and 5 give 0, 7 gives 1, 6 gives 2, 4 gives 3,
   * and 1 and 2 give 4. Any other code gives -1.
   */
  public static int mapKeyToIndex(int key) {
    int index = -1;
    switch(key) {
      case 0:
      case 3:
      case 5:
        index = 0;
        break;
      case 1:
      case 2:
        index = 4;
        break;
      case 4:
        index = 3;
        break;
      case 6:
        index = 2;
        break;
      case 7:
        index = 1;
        break;
      default:
        break;
    }

    return index;
  }

  /**
   * Moves the cursor around a ring of 5 entries, skipping entries whose sampleA value is not 1,
   * and writes the result back as column and row.
   */
  public static void moveSelection(int step) {
    if (MainCanvas.stateBytes[2] < 0) {
      MainCanvas.stateBytes[2] = 0;
    }

    // The start entry comes from paletteIndex at row + column * 3, with values outside 0 to 4
    // wrapped to the opposite end.
    MainCanvas.stateBytes[7] = MainCanvas.paletteIndex[MainCanvas.stateBytes[2] + MainCanvas.stateBytes[5] * 3];
    if (MainCanvas.stateBytes[7] < 0) {
      MainCanvas.stateBytes[7] = 4;
    } else if (MainCanvas.stateBytes[7] > 4) {
      MainCanvas.stateBytes[7] = 0;
    }

    int attempts = 0;
    // Steps by step up to 6 times until an entry with sampleA 1 is found, wrapping past either
    // end. If none turns up, the cursor stays where the sixth step left it, and a step of 0 just
    // uses up the attempts.
    while (MainCanvas.sampleA[MainCanvas.stateBytes[7]] != 1 && attempts < 6) {
      ++attempts;
      MainCanvas.stateBytes[7] += step;
      if (MainCanvas.stateBytes[7] < 0) {
        MainCanvas.stateBytes[7] = 4;
        continue;
      }

      if (MainCanvas.stateBytes[7] > 4) {
        MainCanvas.stateBytes[7] = 0;
      }
    }

    // paletteBytes maps the entry back to its column (stateBytes[5]) and row (stateBytes[2]).
    MainCanvas.stateBytes[5] = MainCanvas.paletteBytes[MainCanvas.stateBytes[7]][0];
    MainCanvas.stateBytes[2] = MainCanvas.paletteBytes[MainCanvas.stateBytes[7]][1];
  }

  /**
   * Runs the bottom info bar for the object under the cursor, InputState.targetId. Sprites of kind
   * 1 and 2 show text attrs[0], kind 5 attrs[10] and kind 8 attrs[9]. Kind 4, or state 11, shows
   * an item's name, then its star rating, then a scrolling description. animCountCopy keeps the
   * previous target id so the next call can spot a change.
   */
  public static void drawHelpButton(Graphics graphics) {
    MainCanvas.flagC = false;
    // A new target while one was shown, or a full repaint, clears the bar and restarts timerA, so
    // the item timeline begins again.
    if (MainCanvas.lastCursorSet && InputState.targetId != MainCanvas.animCountCopy || MainCanvas.needsRedrawB) {
      MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
      graphics.setColor(5242944);
      graphics.fillRect(53, 278, 131, 24);
      graphics.setColor(0);
      graphics.fillRect(53, 278, 131, 2);
      graphics.setColor(16301056);
      graphics.fillRect(53, 278, 131, 1);
      MainCanvas.timerA = 0L;
    }

    MainCanvas.setClipRect(graphics, 0, MainCanvas.marginTop, 240, 300 - MainCanvas.marginTop);
    MainCanvas.fontRenderer.setStyle(1);
    // The bar is active when a target exists and the plain label is not showing (itemsDirty
    // false), or in state 11 regardless. exitFlag records this, so the label is restored once on
    // leaving.
    if (InputState.targetId >= 0 && !MainCanvas.itemsDirty || MainCanvas.stateValues[0] == 11) {
      MainCanvas.exitFlag = true;
      if (InputState.targetId != MainCanvas.animCountCopy || MainCanvas.needsRedrawB) {
        graphics.setColor(16777215);
        graphics.fillRoundRect(54, 280, 129, 18, 9, 9);
      }

      InputState target = null;
      int index;
      if ((index = MainCanvas.findSpriteIndex(InputState.targetId)) > -1) {
        target = MainCanvas.sprites[index];
      }

      // A keyLock still set, or state 11, clears the bar and repaints its label and the soft keys
      // before the new content.
      if (MainCanvas.keyLock || MainCanvas.stateValues[0] == 11) {
        graphics.setColor(16777215);
        graphics.fillRoundRect(54, 280, 129, 18, 9, 9);
        MainCanvas.keyLock = false;
        MainCanvas.fullScreen = false;
        drawHelpButtonLabel(graphics);
        drawMainScreen(graphics);
      }

      if (target != null) {
        if (MainCanvas.imageData == null) {
          MainCanvas.imageData = MainCanvas.readSubArchive(61, true);
        }

        if (target.kind != 4 && MainCanvas.stateValues[0] != 11) {
          if (target.kind != 2 && target.kind != 1) {
            if (target.kind == 5 || target.kind == 8) {
              // The sum of position and view offset is shifted right by 4, dividing it by 16: posX
              // 1600 with offset 0 gives x 100. The anchor in stateValues 39 and 40 adds the
              // sprite's label offset.
              int screenX = target.posX + MainCanvas.offsetX >> 4;
              int screenY = target.posY + MainCanvas.offsetY >> 4;
              MainCanvas.stateValues[39] = screenX + target.labelOffsetX;
              MainCanvas.stateValues[40] = screenY + target.labelOffsetY;
              MainCanvas.imageLoaded[6] = true;
              MainCanvas.imageLoaded[7] = false;
              int textIndex;
              if (target.kind == 5) {
                textIndex = target.attrs[10];
              } else {
                textIndex = target.attrs[9];
              }

              String text = MainCanvas.readText(MainCanvas.imageData, textIndex);
              MainCanvas.fontRenderer.drawText(graphics, text, 120, 286, 1);
              MainCanvas.timerA = 0L;
              MainCanvas.timerB = 0L;
              MainCanvas.timerIndex = 0;
              MainCanvas.keyLock = false;
              MainCanvas.oldSelection = -1;
            }
          } else {
            int screenX = target.posX + MainCanvas.offsetX >> 4;
            int screenY = target.posY + MainCanvas.offsetY >> 4;
            int textIndex = target.attrs[0];
            String text = MainCanvas.readText(MainCanvas.imageData, textIndex);
            MainCanvas.fontRenderer.drawText(graphics, text, 120, 286, 1);
            MainCanvas.stateValues[39] = screenX + target.labelOffsetX;
            MainCanvas.stateValues[40] = screenY + target.labelOffsetY;
            MainCanvas.imageLoaded[6] = true;
            MainCanvas.imageLoaded[7] = false;
            MainCanvas.timerA = 0L;
            MainCanvas.timerB = 0L;
            MainCanvas.timerIndex = 0;
            MainCanvas.keyLock = false;
            MainCanvas.oldSelection = -1;
          }
        } else {
          int screenX = target.posX + MainCanvas.offsetX >> 4;
          int screenY = target.posY + MainCanvas.offsetY >> 4;
          int nameIndex;
          // The name index is the first byte of the item's 201-byte row, read unsigned, so -3
          // becomes 253.
          if ((nameIndex = MainCanvas.itemData[target.attrs[12] * 201]) < 0) {
            nameIndex += 256;
          }

          String name = MainCanvas.readText(MainCanvas.stringTable, nameIndex);
          // The shown rating stateValues[30] moves one step every second tick toward the item's
          // record byte 0. Falling needs motionState other than 5. Rising also needs a state other
          // than 2 and 11, draws a 9-frame effect 64 pixels above the item and sets flagC.
          if (MainCanvas.stateValues[30] > MainCanvas.saveData[150 + target.attrs[12] * 19]) {
            if (InputState.motionState != 5 && MainCanvas.animTick % 2 == 0) {
              --MainCanvas.stateValues[30];
              MainCanvas.menuIndexA = 0;
            }
          } else if (MainCanvas.stateValues[30] < MainCanvas.saveData[150 + target.attrs[12] * 19]) {
            if (InputState.motionState != 5 && MainCanvas.stateValues[0] != 2 && MainCanvas.stateValues[0] != 11) {
              if (MainCanvas.animTick % 2 == 0) {
                ++MainCanvas.stateValues[30];
                ++MainCanvas.menuIndexA;
              }

              // Bit 0 of record byte 15 selects the other frame set, the same bit drawStarRating
              // checks.
              if ((MainCanvas.saveData[150 + target.attrs[12] * 19 + 15] & 1) == 1) {
                MainCanvas.iconRenderer.drawSprite(graphics, 312 + MainCanvas.menuIndexA % 9, screenX, screenY - 64, 0, 0, 0);
              } else {
                MainCanvas.iconRenderer.drawSprite(graphics, 297 + MainCanvas.menuIndexA % 9, screenX, screenY - 64, 0, 0, 0);
              }

              MainCanvas.flagC = true;
            }
          } else {
            MainCanvas.menuIndexA = 0;
          }

          // timerA drives the item timeline. The first call after a reset, when timerA equals one
          // deltaTime, shows the name. From 2000 ms plus a frame the stars are shown once, and
          // from 4000 ms plus a frame the description runs.
          MainCanvas.timerA += MainCanvas.deltaTime;
          MainCanvas.fontRenderer.setStyle(1);
          // An empty name skips the first display.
          if (MainCanvas.timerA == MainCanvas.deltaTime && name.length() != 0) {
            MainCanvas.keyLock = true;
            MainCanvas.fullScreen = false;
            MainCanvas.paused = true;
            MainCanvas.repaintFlag = false;
          } else {
            MainCanvas.keyLock = false;
            // timerB is zeroed in the frame in which timerA crosses 2000 ms, before it starts
            // timing the scroll.
            if (MainCanvas.timerA >= 2000L && MainCanvas.timerA < 2000L + MainCanvas.deltaTime) {
              MainCanvas.timerB = 0L;
            }

            // paused is set with the name and cleared here, so the stars appear once per timeline.
            if (MainCanvas.timerA >= 2000L + MainCanvas.deltaTime && MainCanvas.timerA < 4000L + MainCanvas.deltaTime && MainCanvas.paused) {
              MainCanvas.repaintFlag = true;
              MainCanvas.keyLock = true;
              MainCanvas.paused = false;
            }

            // The description runs only while flagA is false.
            if (MainCanvas.timerA >= 4000L + MainCanvas.deltaTime && !MainCanvas.flagA) {
              int itemId = target.attrs[12];
              if (MainCanvas.cacheBlockE == null) {
                MainCanvas.cacheBlockE = MainCanvas.readSubArchive(68, true);
              }

              if (MainCanvas.oldSelection != itemId) {
                MainCanvas.versionText = "";
                MainCanvas.versionText = (new StringBuffer()).append(MainCanvas.versionText).append(MainCanvas.readText(MainCanvas.stringTable, nameIndex)).toString();
                MainCanvas.versionText = (new StringBuffer()).append(MainCanvas.versionText).append(MainCanvas.readText(MainCanvas.textData, 77)).toString();
                MainCanvas.versionText = (new StringBuffer()).append(MainCanvas.versionText).append(MainCanvas.readText(MainCanvas.cacheBlockE, itemId)).toString();
                MainCanvas.timerIndex = 0;
                MainCanvas.oldSelection = itemId;
                MainCanvas.fullScreen = true;
              }

              // fullScreen marks that the visible line needs painting and is cleared once it is
              // drawn. oldCursor holds the line count at width 120, and timerIndex wraps back to 0
              // after the last line.
              if (MainCanvas.fullScreen) {
                MainCanvas.setClipRect(MainCanvas.graphics, 0, 0, 240, 300);
                MainCanvas.graphics.setColor(16777215);
                MainCanvas.graphics.fillRoundRect(54, 280, 129, 18, 9, 9);
                MainCanvas.oldCursor = MainCanvas.fontRenderer.measureLines(MainCanvas.versionText, 120);
                MainCanvas.setClipRect(MainCanvas.graphics, 54, 276, 134, 24);
                MainCanvas.fontRenderer.drawWrappedScrolled(MainCanvas.graphics, MainCanvas.versionText, 58, 286, 120, 1, MainCanvas.timerIndex, MainCanvas.oldCursor);
                MainCanvas.setClipRect(MainCanvas.graphics, 0, 0, 240, 300);
                MainCanvas.fullScreen = false;
              }

              // scroll the description by one line every 900 ms
              MainCanvas.timerB += MainCanvas.deltaTime;
              if (MainCanvas.timerB >= 900L) {
                ++MainCanvas.timerIndex;
                MainCanvas.fullScreen = true;
                if (MainCanvas.timerIndex >= MainCanvas.oldCursor) {
                  MainCanvas.timerIndex = 0;
                }

                MainCanvas.timerB = 0L;
              }
            }
          }

          // A pending keyLock paints the bar: the name normally, or the star rating when
          // repaintFlag is set (not in state 11). States 12, 13, 14, 22 and 26 leave the bar
          // untouched. Clearing both flags afterwards makes this a one-time paint.
          if (MainCanvas.keyLock && MainCanvas.stateValues[0] != 22 && MainCanvas.stateValues[0] != 26 && MainCanvas.stateValues[0] != 13 && MainCanvas.stateValues[0] != 12 && MainCanvas.stateValues[0] != 14) {
            graphics.setColor(16777215);
            graphics.fillRoundRect(54, 280, 129, 18, 9, 9);
            if (!MainCanvas.repaintFlag) {
              MainCanvas.fontRenderer.drawText(graphics, name, 120, 286, 1);
            } else if (MainCanvas.stateValues[0] != 11) {
              drawStarRating(graphics, 85, 283, MainCanvas.stateValues[30], target.attrs[12]);
              MainCanvas.repaintFlag = false;
            }

            MainCanvas.keyLock = false;
            MainCanvas.fullScreen = false;
          }

          // For items, the marker sits 60 pixels above the item, and imageLoaded[7] mirrors
          // target.flagB being 1.
          MainCanvas.imageLoaded[6] = true;
          MainCanvas.stateValues[39] = screenX;
          MainCanvas.stateValues[40] = screenY - 60;
          if (target.flagB == 1) {
            MainCanvas.imageLoaded[7] = true;
          } else {
            MainCanvas.imageLoaded[7] = false;
          }
        }

        MainCanvas.lastCursorSet = true;
      }
    } else {
      // With no active target, the label is restored once if the bar was in use, and the timers,
      // scroll line, markers and remembered item are reset.
      if (MainCanvas.lastCursorSet) {
        MainCanvas.lastCursorSet = false;
      }

      if (MainCanvas.exitFlag) {
        MainCanvas.exitFlag = false;
        drawHelpButtonLabel(graphics);
      }

      MainCanvas.timerA = 0L;
      MainCanvas.timerB = 0L;
      MainCanvas.timerIndex = 0;
      MainCanvas.imageLoaded[6] = false;
      MainCanvas.imageLoaded[7] = false;
      MainCanvas.oldSelection = -1;
    }

    MainCanvas.animCountCopy = InputState.targetId;
  }

  /**
   * Either hands the bottom bar to drawHelpButton or paints the plain help label, text 78. The
   * hand-over happens only when a target exists and the state is none of 1, 2, 4, 7, 9, 10, 11,
   * 12, 13, 14, 22 and 26. itemsDirty records which happened for drawHelpButton.
   */
  public static void drawHelpButtonLabel(Graphics graphics) {
    if (InputState.targetId >= 0 && MainCanvas.stateValues[0] != 2 && MainCanvas.stateValues[0] != 4 && MainCanvas.stateValues[0] != 9 && MainCanvas.stateValues[0] != 1 && MainCanvas.stateValues[0] != 7 && MainCanvas.stateValues[0] != 11 && MainCanvas.stateValues[0] != 10 && MainCanvas.stateValues[0] != 14 && MainCanvas.stateValues[0] != 22 && MainCanvas.stateValues[0] != 26 && MainCanvas.stateValues[0] != 13 && MainCanvas.stateValues[0] != 12) {
      MainCanvas.itemsDirty = false;
    } else {
      MainCanvas.setHighlightColor(5592405);
      MainCanvas.drawButton(graphics, 54, 280, 130, 20, 9);
      MainCanvas.clearHighlightColor();
      MainCanvas.fontRenderer.setStyle(0);
      MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(MainCanvas.textData, 78), 120, 289, 3);
      MainCanvas.itemsDirty = true;
    }

  }

  /**
   * Draws five stars 14 pixels apart: empty ones first, then fills clipped to show progress. The
   * sprite set follows bit 0 of the item's record byte 15, and a negative value uses its own pair
   * of sprites.
   */
  public static void drawStarRating(Graphics graphics, int x, int y, int value, int itemId) {
    boolean negative = false;
    if (value < 0) {
      value = -value;
      negative = true;
    }

    int segment = value / 20;
    int partial = 0;

    int star;
    // The set chosen when bit 0 is clear is drawn 4 pixels lower.
    for(star = 0; star < 5; ++star) {
      if (!negative) {
        if ((MainCanvas.saveData[150 + itemId * 19 + 15] & 1) == 1) {
          MainCanvas.iconRenderer.drawSprite(graphics, 137, x + star * 14, y, 0, 0, 0);
        } else {
          MainCanvas.iconRenderer.drawSprite(graphics, 135, x + star * 14, y + 4, 0, 0, 0);
        }
      } else {
        MainCanvas.iconRenderer.drawSprite(graphics, 139, x + star * 14, y, 0, 0, 0);
      }
    }

    // Positive values fill uneven ranges: star 0 covers 0 to 10, stars 1 to 3 cover 20 each up to
    // 70, and star 4 covers 70 to 100 and is full only at exactly 100. Example: 42 fills stars 0
    // and 1 and gives star 2 a partial of 12 of 20, that is 12 * 13 / 20 = 7 pixels; stars 3 and 4
    // stay empty.
    for(star = 0; star < 5; ++star) {
      if (!negative) {
        boolean full = false;
        switch(star) {
          case 0:
            segment = 10;
            if (value > 9) {
              full = true;
              break;
            }

            partial = value;
            break;
          case 1:
            segment = 20;
            if (value > 29) {
              full = true;
              break;
            }

            // Star 1 caps partials 17 and 18 at 17, so values 27 and 28 both show 11 pixels.
            if ((partial = value - 10) >= 17 && partial < 19) {
              partial = 17;
            }
            break;
          case 2:
            segment = 20;
            if (value > 49) {
              full = true;
              break;
            }

            partial = value - 30;
            break;
          case 3:
            segment = 20;
            if (value > 69) {
              full = true;
              break;
            }

            partial = value - 50;
            break;
          case 4:
            segment = 30;
            if (value == 100) {
              full = true;
              break;
            }

            partial = value - 70;
            break;
          default:
            break;
        }

        if (full) {
          if ((MainCanvas.saveData[150 + itemId * 19 + 15] & 1) == 1) {
            MainCanvas.iconRenderer.drawSprite(graphics, 136, x + star * 14, y, 0, 0, 0);
          } else {
            MainCanvas.iconRenderer.drawSprite(graphics, 134, x + star * 14, y + 4, 0, 0, 0);
          }
        } else if (partial > 0) {
          // A partial star is drawn through a clip partial * 13 / segment pixels wide, and the
          // clip then returns to the full screen.
          MainCanvas.setClipRect(graphics, x + star * 14, y, partial * 13 / segment, 16);
          if ((MainCanvas.saveData[150 + itemId * 19 + 15] & 1) == 1) {
            MainCanvas.iconRenderer.drawSprite(graphics, 136, x + star * 14, y, 0, 0, 0);
          } else {
            MainCanvas.iconRenderer.drawSprite(graphics, 134, x + star * 14, y + 4, 0, 0, 0);
          }

          MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
        }
      } else {
        // Negative values fill value / 20 stars; the next star shows (value - star * 20) * 15 / 20
        // pixels, and later ones get a zero-width clip. Example: -45 fills 2 stars and gives star
        // 2 a 3-pixel fill.
        partial = value - star * 20;
        if (star < segment) {
          MainCanvas.iconRenderer.drawSprite(graphics, 138, x + star * 14, y, 0, 0, 0);
        } else {
          if (partial < 0) {
            partial = 0;
          }

          MainCanvas.setClipRect(graphics, x + star * 14, y, partial * 15 / 20, 16);
          MainCanvas.iconRenderer.drawSprite(graphics, 138, x + star * 14, y, 0, 0, 0);
          MainCanvas.setClipRect(graphics, 0, 0, 240, 300);
        }
      }
    }

  }

  /**
   * Paints a vertical list panel: the titled frame on full repaints, the row texts on any repaint,
   * and the highlighted row on every call. Rows read texts from firstIndex plus the scroll offset,
   * skipping some indices on conditions.
   */
  public static void drawButtonRow(Graphics graphics, byte[] texts, int maxRows, int titleIndex, int firstIndex, boolean toggles) {
    int textIndex = firstIndex + MainCanvas.stateBytes[2];
    int visibleRows;
    // visibleRows is the item count stateBytes[3], capped at maxRows.
    if ((visibleRows = MainCanvas.stateBytes[3]) > maxRows) {
      visibleRows = maxRows;
    }

    int top;
    if (MainCanvas.lastScreen == 3) {
      top = 150 - (maxRows * 17 >> 1) + 20;
    } else {
      top = 150 - (maxRows * 17 >> 1) + 20;
    }

    // Titles 15, 16 and 122 centre the panel on its own height instead: 4 rows give height 106 and
    // top 117.
    int panelHeight = 34 + visibleRows * 18;
    switch(titleIndex) {
      case 15:
      case 16:
      case 122:
        top = 150 - panelHeight / 2 + 20;
        break;
      default:
        break;
    }

    MainCanvas.fontRenderer.setStyle(1);
    // The frame is drawn only on a full repaint, and its packed bounds are kept in hitBuffer[0]
    // for the following calls.
    if (MainCanvas.needsRedrawB) {
      if (titleIndex == 22) {
        graphics.drawImage(MainCanvas.images[0], 120, 0, 17);
      }

      MainCanvas.hitBuffer[0] = MainCanvas.drawLabelPanel(graphics, 14, top - 20, 212, panelHeight, MainCanvas.fontRenderer, MainCanvas.readText(texts, titleIndex), 0, 22, 13);
    }

    // the panel bounds are packed into one int
    int areaX = MainCanvas.hitBuffer[0] >> 24;
    // x sits in the top 8 bits and >> keeps the sign, so x must stay below 128 to unpack
    // unchanged; y, width and height take 8 bits each.
    int areaY = MainCanvas.hitBuffer[0] >> 16 & 255;
    int areaWidth = MainCanvas.hitBuffer[0] >> 8 & 255;
    int areaHeight = MainCanvas.hitBuffer[0] & 255;
    // A rows-only repaint clears the interior in paletteRose, so the row texts are redrawn without
    // the frame.
    if (MainCanvas.needsRedraw) {
      graphics.setColor(MainCanvas.paletteRose);
      graphics.fillRect(areaX + 1, areaY, areaWidth - 2, areaHeight + 5);
    }

    for(int row = 0; row < visibleRows; ++row) {
      int textX;
      // Text is centred on x 120, or on 85 when stateBytes[0] is 6 or the state is 22.
      if (MainCanvas.stateBytes[0] != 6 && MainCanvas.stateValues[0] != 22) {
        textX = 120;
      } else {
        textX = 85;
      }

      // Indices are skipped in place: 116 whenever reached, 23 while saveData[2164] is 0, and 25
      // while markerEnabled is off. A skip shifts every later row by one index, while
      // stateBytes[3] still counts the unskipped rows.
      if (textIndex == 116) {
        ++textIndex;
      }

      if (textIndex == 23 && MainCanvas.saveData[2164] == 0) {
        ++textIndex;
      }

      if (!MainCanvas.markerEnabled && textIndex == 25) {
        ++textIndex;
      }

      int rowY = top + 16 - 9 + row * 17;
      if (MainCanvas.needsRedrawB || MainCanvas.needsRedraw) {
        graphics.setColor(MainCanvas.paletteMid);
        if (MainCanvas.markerEnabled && textIndex == 25) {
          MainCanvas.fontRenderer.setStyle(2);
        } else {
          MainCanvas.fontRenderer.setStyle(1);
        }

        // With toggles, text 25 is replaced by a variant chosen by saveIndex (0 gives 177, 1 gives
        // 179, 2 gives 178) and moves 8 pixels left while saveData[114] is 0. Without toggles,
        // title 0 centres the rows and other titles draw them 30 pixels left with anchor 6.
        if (toggles) {
          if (textIndex == 25 && MainCanvas.saveData[114] == 0) {
            textX = 112;
          }

          if (textIndex == 25 && MainCanvas.saveData[114] == 1) {
            textX = 120;
          }

          if (MainCanvas.saveIndex == 2 && textIndex == 25) {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, 178), textX, rowY + 9, 3);
          } else if (MainCanvas.saveIndex == 0 && textIndex == 25) {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, 177), textX, rowY + 9, 3);
          } else if (MainCanvas.saveIndex == 1 && textIndex == 25) {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, 179), textX, rowY + 9, 3);
          } else {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, textIndex), textX, rowY + 9, 3);
          }
        } else if (titleIndex == 0) {
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, textIndex), textX, rowY + 9, 3);
        } else {
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, textIndex), textX - 30, rowY + 9, 6);
        }
      }

      // The highlighted row gets a pill button on every call, and its text is painted again on top
      // by the same rules.
      if (row == MainCanvas.stateBytes[1]) {
        drawRoundButton(graphics, 28, rowY, 183, 17, MainCanvas.paletteHighlight, MainCanvas.paletteFrame, MainCanvas.paletteShadow);
        if (MainCanvas.markerEnabled && textIndex == 25) {
          MainCanvas.fontRenderer.setStyle(2);
        } else {
          MainCanvas.fontRenderer.setStyle(1);
        }

        if (toggles) {
          if (textIndex == 25 && MainCanvas.saveData[114] == 0) {
            textX = 112;
          }

          if (textIndex == 25 && MainCanvas.saveData[114] == 1) {
            textX = 120;
          }

          if (MainCanvas.saveIndex == 2 && textIndex == 25) {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, 178), textX, rowY + 9, 3);
          } else if (MainCanvas.saveIndex == 0 && textIndex == 25) {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, 177), textX, rowY + 9, 3);
          } else if (MainCanvas.saveIndex == 1 && textIndex == 25) {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, 179), textX, rowY + 9, 3);
          } else {
            MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, textIndex), textX, rowY + 9, 3);
          }
        } else if (titleIndex == 0) {
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, textIndex), textX, rowY + 9, 3);
        } else {
          MainCanvas.fontRenderer.drawText(graphics, MainCanvas.readText(texts, textIndex), textX - 30, rowY + 9, 6);
        }
      }

      // While saveData[114] is 0, a marker blinks beside text 25. On ticks 0 to 4 of every 10 it
      // is drawn 5 pixels right of the centred label. Otherwise its 30 by 15 area is painted over
      // in paletteRose, unless the cursor row is 1 while saveData[2164] is 0, or 2 while it is 1.
      if (MainCanvas.markerEnabled && textIndex == 25 && MainCanvas.saveData[114] == 0) {
        int labelWidth;
        if (MainCanvas.saveIndex == 2) {
          labelWidth = MainCanvas.fontRenderer.measureWidth(MainCanvas.readText(texts, 178));
        } else if (MainCanvas.saveIndex == 0) {
          labelWidth = MainCanvas.fontRenderer.measureWidth(MainCanvas.readText(texts, 177));
        } else {
          labelWidth = MainCanvas.fontRenderer.measureWidth(MainCanvas.readText(texts, 179));
        }

        // blinking marker next to the label
        if (MainCanvas.animTick % 10 < 5) {
          MainCanvas.iconRenderer.drawSprite(graphics, 345, 120 + labelWidth / 2 + 5, rowY + 5, 0, 0, 0);
        } else if (MainCanvas.saveData[2164] == 0 && 1 != MainCanvas.stateBytes[1] || MainCanvas.saveData[2164] == 1 && 2 != MainCanvas.stateBytes[1]) {
          graphics.setColor(MainCanvas.paletteRose);
          graphics.fillRect(120 + labelWidth / 2 + 5, rowY + 5, 30, 15);
        } else if (textIndex != 25) {
          graphics.setColor(MainCanvas.paletteRose);
          graphics.fillRect(120 + labelWidth / 2 + 5, rowY + 5, 30, 15);
        }
      }

      ++textIndex;
    }

  }

  /**
   * Paints a fixed 27 by 14 swatch: a black block, the colour block one pixel right and one up,
   * and a black outline on the colour block. This leaves a one-pixel black edge at the left and
   * bottom.
   */
  public static void drawColorSwatch(Graphics graphics, int x, int y, int width, int height, int color) {
    graphics.setColor(0);
    graphics.fillRect(x, y, 27, 14);
    graphics.setColor(color);
    graphics.fillRect(x + 1, y - 1, 27, 14);
    graphics.setColor(0);
    graphics.drawRect(x + 1, y - 1, 26, 13);
  }

  /**
   * Moves the list cursor for held keys. Each direction tests two key bits, several directions can
   * apply in one call, and a negative itemCount does nothing.
   */
  public static void handleDirectionInput(int itemCount) {
    if (itemCount < 0) {
      return;
    }

    int visibleRows;
    if ((visibleRows = MainCanvas.stateBytes[3]) > itemCount) {
      visibleRows = itemCount;
    }

    // Previous: the cursor moves up within the window, then scrolls, and from the very top wraps
    // to the last item; 6 items with 4 visible gives row 3 at offset 2. stateBytes[7] keeps the
    // row being left, and scrolling or wrapping asks for a full repaint.
    if ((MainCanvas.keyHeld & 16388) > 0) {
      MainCanvas.needsRedraw = true;
      if (MainCanvas.stateBytes[1] > 0) {
        MainCanvas.stateBytes[7] = MainCanvas.stateBytes[1];
        --MainCanvas.stateBytes[1];
      } else if (MainCanvas.stateBytes[2] > 0) {
        MainCanvas.needsRedrawB = true;
        --MainCanvas.stateBytes[2];
      } else {
        MainCanvas.needsRedrawB = true;
        MainCanvas.stateBytes[7] = MainCanvas.stateBytes[1];
        MainCanvas.stateBytes[1] = (byte)(visibleRows - 1);
        MainCanvas.stateBytes[2] = (byte)(MainCanvas.stateBytes[3] - visibleRows);
      }
    }

    // Next mirrors it: down within the window, then scroll, and from the last item back to row 0
    // at offset 0.
    if ((MainCanvas.keyHeld & 131328) > 0) {
      MainCanvas.needsRedraw = true;
      if (MainCanvas.stateBytes[1] < visibleRows - 1) {
        MainCanvas.stateBytes[7] = MainCanvas.stateBytes[1];
        ++MainCanvas.stateBytes[1];
      } else if (MainCanvas.stateBytes[2] < MainCanvas.stateBytes[3] - visibleRows) {
        MainCanvas.needsRedrawB = true;
        ++MainCanvas.stateBytes[2];
      } else {
        MainCanvas.needsRedrawB = true;
        MainCanvas.stateBytes[7] = MainCanvas.stateBytes[1];
        MainCanvas.stateBytes[1] = 0;
        MainCanvas.stateBytes[2] = 0;
      }
    }

    // The other two key pairs step the column stateBytes[5] through stateBytes[6] columns,
    // wrapping at both ends.
    if ((MainCanvas.keyHeld & 32784) > 0) {
      MainCanvas.needsRedraw = true;
      if (MainCanvas.stateBytes[5] > 0) {
        --MainCanvas.stateBytes[5];
      } else {
        MainCanvas.stateBytes[5] = (byte)(MainCanvas.stateBytes[6] - 1);
      }
    }

    if ((MainCanvas.keyHeld & 65600) > 0) {
      MainCanvas.needsRedraw = true;
      if (MainCanvas.stateBytes[5] < MainCanvas.stateBytes[6] - 1) {
        ++MainCanvas.stateBytes[5];
      } else {
        MainCanvas.stateBytes[5] = 0;
      }
    }

  }

  /**
   * Zeroes selection fields 1 to 6, keeps fields 0 and 7, and asks for a full repaint.
   */
  public static void resetSelection() {
    MainCanvas.stateBytes[1] = 0;
    MainCanvas.stateBytes[2] = 0;
    MainCanvas.stateBytes[3] = 0;
    MainCanvas.stateBytes[4] = 0;
    MainCanvas.stateBytes[5] = 0;
    MainCanvas.stateBytes[6] = 0;
    MainCanvas.needsRedraw = true;
    MainCanvas.needsRedrawB = true;
  }
}
