import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[] panelLayout = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
  private static int[] menuItems = {78, 1, 4, 2, 3, 5, 6};
  private static int[] confirmOptions = {3, 4};
  private static int[] screenParams = new int[16];
  private static boolean resetCursor = false;
  static Graphics graphics = null;
  private static Image bufferImage = null;
  private static long timeStamp;
  static byte[] keyStates;
  private static byte[] tempBytes;
  private static byte[] workBytes;
  private static int frameCounter = 0;
  private static byte confirmMode;
  private static boolean fullRepaint;
  private static boolean forceRepaint;
  private static boolean resetConfirmCursor;
  private static boolean screenInit;
  private static int language;
  private static boolean langVisited;
  private static long frameTime;
  private static byte[] dataBytes;
  private static int[] menuCursor;
  private static boolean[] dirtyFlags;
  private static boolean useMetric;
  static boolean statusFlag;
  static int statusValue;
  static Sprite[] sprites;
  private static byte[][] spriteData;
  static int modeValue;
  private static Sprite[] fonts;
  static int sharedCounter;
  static int sharedIndex;
  static int sharedX;
  static int sharedY;
  static int sharedWidth;
  static int sharedHeight;
  static int sharedMode;
  static int[] sharedTable;
  private static int[] auxTableA;
  private static int[] auxTableB;
  private static short[] shortTable;
  private static boolean settingsLoaded;
  private static int[] itemSlots;
  private static String langPath;
  private static boolean langDefaulted;
  private static int priceFont;
  private static boolean returnToRace;
  private static int nextScreen;
  private static boolean needsRepaint;
  private static String titleText;
  private static int[] menuIndex;
  private static int arrowState;
  private static int phase;
  private static int phaseTimer;
  private static int activeCar;
  private static int playerCar;
  private static int playerColor;
  private static int[] priceTable;
  private static int unlockMask;
  private static int money;
  private static int month;
  private static int[] calendar;
  private static int[] carData;
  private static final int[] linkOffsets;
  private static int[] statIndices;
  private static String[] statLabels;
  static int[] carStats;
  private static int[] statMaxima;
  private static Sprite linkedSprite;
  private static int carIndex;
  private static int[][] colorSwatches;
  private static int[] monthPatternA;
  private static int[] monthPatternB;
  private static int[] monthPatternC;
  private static int pendingCar;
  private static boolean dialogActive;
  private static StringBuffer numberBuffer;
  private static int colorIndex;
  private static int colorCount;
  private static int extraCount;
  private static int[] extraData;
  private static int savedProgress;
  private static int[] savedRecords;
  private static int[] savedTotals;
  private static boolean savedOption;
  private static int startCar;
  private static int savedLevel;
  private static int savedSlot;
  private static boolean savedToggle;
  private static int[][] progressGrid;
  private static byte[][] progressFlags;
  private static int savedValue4;
  private static int savedValue8;
  private static int savedValue12;
  private static int savedValue16;
  private static int savedValue20;
  private static int savedValue24;
  private static int savedValue122;
  private static int savedValue130;
  private static int savedValue126;
  private static int availableMask;
  private static int ownedCars;
  private static int secondaryMask;
  private static boolean dataChanged;
  private static boolean savedSwitch;
  private static boolean showColors;

  /**
   * Builds the day list for the current month, with months counted from 0, so 1 is February. It
   * must run after month is set, and the chosen pattern needs at least as many entries as the
   * month has days.
   */
  private static void buildCalendar() {
    int currentMonth;
    int days;
    // number of days in the month (months counted from 0)
    switch (currentMonth = month) {
      case 1:
        days = 28;
        break;
      case 3:
      case 5:
      case 8:
      case 10:
        days = 30;
        break;
      default:
        days = 31;
        break;
    }
    int dayCount = days;
    // Two ints per day, the pattern value and its score. A 31-day month gives 62 entries.
    calendar = new int[days << 1];
    int pos = 0;
    int[] pattern = null;
    // Months three apart share a pattern. For example, months 1, 4, 7 and 10 all use
    // monthPatternB.
    switch (month % 3) {
      case 0:
        pattern = monthPatternA;
        break;
      case 1:
        pattern = monthPatternB;
        break;
      case 2:
        pattern = monthPatternC;
        break;
      default:
        break;
    }
    for (int idx = 0; idx < calendar.length; idx += 2) {
      int value = pattern[pos++];
      int extra = 0;
      int score;
      // Only values 0 to 5 score, at 11 points each, so 3 gives 33. Any other value, including
      // negatives, scores 0.
      if (value >= 0 && value <= 5) {
        score = value * 11;
      } else {
        score = 0;
      }
      calendar[idx] = value;
      calendar[idx + 1] = score;
    }
  }

  /**
   * Defaults are set first, so a missing record or a read error that is swallowed below still
   * leaves a playable state.
   */
  private static void loadSave() {
    money = 50000;
    savedLevel = 10;
    month = 7;
    itemSlots = new int[9];
    availableMask = 1;
    ownedCars = 1;
    secondaryMask = 1;
    unlockMask = 0;
    // Sets bits 0 to 6, giving an unlockMask of 127.
    for (int bit = 0; bit < 7; bit++) {
      unlockMask |= 1 << bit;
    }
    try {
      try {
        Object placeholder = null;
        // Passing true creates the store on first run, so the record count can be 0 here.
        RecordStore store = RecordStore.openRecordStore("FGT3", true);
        byte[] data = null;
        if (store.getNumRecords() > 0) {
          data = store.getRecord(1);
        }
        // First run: choose a language, then write the defaults so record 1 exists the next time.
        if (data == null) {
          savedProgress = 0;
          if (detectLanguage() == -1) {
            language = 0;
            langPath = "/EN";
            langDefaulted = true;
          } else {
            langDefaulted = false;
            language = detectLanguage();
          }
          saveGame();
        } else {
          useMetric = data[0] == 1;
          dataChanged = data[1] == 1;
          language = data[2];
          langVisited = data[3] == 1;
          System.out.println(new StringBuffer().append("****************** s_lang_visited").append(langVisited)
              .toString());
          // The stored language counts only once the language screen has been visited. Otherwise
          // English is used whatever byte 2 holds.
          if (!langVisited) {
            language = 0;
            langPath = "/EN";
            langDefaulted = true;
          }
          // The save is a fixed byte layout. Ints sit 4 bytes apart, so these 18 records fill
          // offsets 50 to 121 and the 6 totals fill 134 to 157.
          for (int idx = 0; idx < 18; idx++) {
            savedRecords[idx] = readInt(data, 50 + (idx << 2));
          }
          for (int idx = 0; idx < 6; idx++) {
            savedTotals[idx] = readInt(data, 134 + (idx << 2));
          }
          savedValue122 = readInt(data, 122);
          savedValue126 = readInt(data, 126);
          savedValue130 = readInt(data, 130);
          savedProgress = readInt(data, 46);
          money = readInt(data, 42);
          // Per-car color slots are single bytes at 158 to 166, one for each of the 9 cars.
          for (int idx = 0; idx < 9; idx++) {
            itemSlots[idx] = data[idx + 158];
          }
          if ((extraCount = readInt(data, 167)) > 0) {
            for (int idx = 0; idx < 9; idx++) {
              extraData[idx] = data[idx + 171];
            }
          }
          savedValue4 = readInt(data, 4);
          savedValue8 = readInt(data, 8);
          savedValue12 = readInt(data, 12);
          savedValue16 = readInt(data, 16);
          savedValue20 = readInt(data, 20);
          savedValue24 = readInt(data, 24);
          // car and color share one byte
          playerCar = data[28] & 0xf;
          playerColor = data[28] >> 4;
          availableMask = readInt(data, 29);
          ownedCars = readInt(data, 33);
          secondaryMask = readInt(data, 37);
          savedSwitch = data[41] == 1;
          savedOption = data[189] == 1;
          savedSlot = data[179];
          savedToggle = data[180] == 1;
          savedLevel = readInt(data, 181);
          int pos = 0;
          // Flags are read row by row as one flat byte run starting at offset 185. The row lengths
          // of progressGrid decide how many bytes are read.
          for (int row = 0; row < progressGrid.length; row++) {
            for (int col = 0; col < progressGrid[row].length; col++) {
              progressFlags[row][col] = data[pos + 185];
              pos++;
            }
          }
        }
        // Only indexes 0 to 7 set a path. Any other stored value keeps whatever langPath already
        // held.
        if (language == 0) {
          langPath = "/EN";
        }
        if (language == 1) {
          langPath = "/FR";
        }
        if (language == 2) {
          langPath = "/DE";
        }
        if (language == 3) {
          langPath = "/ES";
        }
        if (language == 4) {
          langPath = "/IT";
        }
        if (language == 5) {
          langPath = "/BR";
        }
        if (language == 6) {
          langPath = "/3";
        }
        if (language == 7) {
          langPath = "/VI";
        }
        // Stays false if anything above throws, because both catches drop the exception and keep
        // the defaults.
        settingsLoaded = true;
      } catch (Exception e) {}
    } catch (Exception e) {}
    int counted = 0;
    for (int car = 0; car < 9; car++) {
      isCarAvailable(car);
      counted++;
    }
    if (counted == 0) {
      availableMask |= 1 << 0;
    }
    buildCalendar();
  }

  /**
   * Returns the car id of the highlighted entry, or 0 before the menu index exists. Each carData
   * record is 5 ints, and field 1 is the car id.
   */
  private static int currentSpriteIndex() {
    if (menuIndex == null) {
      return 0;
    }
    int entry = menuIndex[carIndex];
    return carData[entry + 1];
  }

  private static void updateScreen2(int mode) {
    if (resetCursor) {
      menuCursor[0] = 1;
      resetCursor = false;
    }
    // One-time setup when the screen is entered. It indexes the 5-int car records, loads their
    // sprites and picks the starting car.
    if (screenInit) {
      int scrollStart = screenParams[5];
      int firstFlag = 1;
      int secondValue = 0;
      int thirdValue = 0;
      int scroll = scrollStart;
      arrowState = -1;
      int count = 0;
      // One entry per car record, holding the record's offset into carData, for example 0, 5, 10
      // and so on.
      menuIndex = new int[carData.length / 5];
      GameUtil.setLevel("/5");
      for (int dataOffset = 0; dataOffset < carData.length; dataOffset += 5) {
        menuIndex[count++] = dataOffset;
        int spriteId = carData[dataOffset + 2];
        // Sprites must be loaded before createMap and before any frame is drawn. Ones already
        // present are reused.
        if (sprites[spriteId] == null) {
          ensureSprite(spriteId, false);
        }
      }
      GameUtil.createMap();
      initCarScroll(scroll, count);
      setPhase(0);
      if (startCar != -1) {
        isCarAvailable(startCar);
        carIndex = startCar;
      } else {
        carIndex = 0;
      }
      int titleId = 71;
      titleText = GameUtil.getText(71);
      setSoftKeys(2, -1, false);
      screenParams[14] = 1;
      // A car remembered by the unaffordable-purchase path is restored once and then cleared.
      // Otherwise the player's own car is shown.
      if (pendingCar != -1) {
        carIndex = pendingCar;
        pendingCar = -1;
      } else {
        carIndex = playerCar;
      }
      playerColor = itemSlots[playerCar];
      itemSlots[playerCar] = playerColor;
      colorCount = getColorCount(carIndex);
      int arrowValue = 0;
      if (arrowState != 0) {
        arrowState = 0;
        if (arrowState == 0) {
          setLeftArrow(true);
          setRightArrow(false);
        } else if (arrowState == 1) {
          setLeftArrow(false);
          setRightArrow(true);
        }
      }
      nextScreen = -1;
      resetCursor = false;
      needsRepaint = true;
    }
    int offset = menuIndex[carIndex];
    int car = carData[offset + 1];
    // ownedCars and priceTable are keyed by car id. priceTable holds two ints per car, and the
    // first is compared here.
    if ((ownedCars & 1 << car) != 0) {
      setSoftKeys(2, -1, false);
    } else {
      isCarAvailable(car);
      if (money <= priceTable[car << 1]) {
        setSoftKeys(2, -1, false);
      } else if (money >= priceTable[car << 1]) {
        setSoftKeys(2, -1, false);
      } else {
        setSoftKeys(2, 0, false);
      }
    }
    if (mode == 1 && isCarOwned(car)) {
      setSoftKeys(2, 0, false);
    }
    // While the purchase dialog is up, all input goes to it and browsing is frozen.
    if (confirmMode == 1) {
      // purchase confirmation
      int selected;
      if (canAfford(selected = currentSpriteIndex())) {
        if (updateMenu(0, confirmOptions.length, 11, 12, true)) {
          switch (menuCursor[0]) {
            // Cursor 1 confirms the purchase. The car's bit is set in ownedCars and its price is
            // taken from money.
            case 1:
              {
                isCarAvailable(currentSpriteIndex());
                dataChanged = true;
                int bought = currentSpriteIndex();
                ownedCars |= 1 << bought;
                int price = getCarPrice(selected);
                money -= price;
                if (hasNewUnlock()) {
                  if (mode == 1) {
                    showMessage(86, 68);
                    break;
                  }
                  showMessage(86, 93);
                }
                break;
              }
            default:
              break;
          }
          confirmMode = 0;
          needsRepaint = true;
        }
      } else {
        setSoftKeys(2, -1, false);
        // A car that cannot be afforded gives no choice. Only key 19 closes the dialog.
        if (keyStates[19] > 0) {
          confirmMode = 0;
          needsRepaint = true;
        }
      }
    } else {
      handleInput(false, 0);
      int elapsed = frameCounter;
      int ready;
      // Phase 0 lasts a single frame. It moves to phase 1 and returns early, so car and color
      // input only take effect from the next frame.
      if (phase == 1) {
        ready = 1;
      } else {
        phaseTimer -= elapsed;
        switch (phase) {
          case 0:
            setPhase(phase + 1);
            needsRepaint = true;
            break;
          default:
            break;
        }
        ready = 0;
      }
      if (ready == 0) {
        return;
      }
      if (updateColorInput()) {
        // Colors wrap around: stepping past the last one returns to 0.
        if (colorIndex > colorCount - 1) {
          colorIndex = 0;
        }
        dataChanged = true;
        needsRepaint = true;
      }
      if (keyStates[15] <= 0 && keyStates[6] <= 0) {
        if (keyStates[18] > 0) {
          int selected = currentSpriteIndex();
          if (mode == 1 && isCarOwned(selected)) {
            playerCar = selected;
            playerColor = itemSlots[playerCar];
            activeCar = selected;
            colorIndex = itemSlots[activeCar];
            nextScreen = 41;
          }
        } else if (keyStates[19] > 0) {
          if (!GameUtil.isSoundPlaying(0)) {
            GameUtil.stopSound();
            GameUtil.playSound(14, 0, 1);
          }
          // Leaving in mode 0 saves first, so purchases made here persist.
          if (mode == 0) {
            saveGame();
            nextScreen = 64;
          } else if (returnToRace) {
            nextScreen = 66;
          } else {
            nextScreen = 62;
          }
        }
      } else {
        isCarAvailable(currentSpriteIndex());
        if (!GameUtil.isSoundPlaying(0)) {
          GameUtil.stopSound();
          GameUtil.playSound(8, 0, 1);
        }
        int selected = currentSpriteIndex();
        // Selecting a car that is not owned opens the dialog with the cursor on confirm, and
        // nothing else happens this frame.
        if (confirmMode == 0 && !isCarOwned(selected)) {
          confirmMode = 1;
          menuCursor[0] = 1;
          needsRepaint = true;
          return;
        }
        // In mode 0, selecting an owned car does nothing more. Other modes make it the player's
        // car and move on.
        if (mode != 0) {
          playerCar = selected;
          playerColor = itemSlots[playerCar];
          activeCar = selected;
          colorIndex = itemSlots[activeCar];
          dataChanged = true;
          nextScreen = 41;
        }
      }
      // A pending screen change ends this update before anything is drawn.
      if (nextScreen != -1) {
        moveToNode(nextScreen);
        return;
      }
    }
    if (needsRepaint | forceRepaint) {
      if (confirmMode == 1) {
        int selected;
        if (canAfford(selected = currentSpriteIndex())) {
          isCarAvailable(selected);
          if (resetConfirmCursor) {
            menuCursor[0] = 1;
          }
          setSoftKeys(-1, 0, false);
          setCameraTarget(0, 0, 320, 240);
          fonts[0].setPalette(1);
          graphics.setColor(0);
          fillRect(0, 0, 320, 240);
          sprites[35].drawFrame(graphics, 5, 160, 120, 0);
          drawTextAt(wrapText(GameUtil.loadText(468), 0, 200), 0, 160, 95, 3);
          // The cursor row follows the options, which are drawn at y 125 and 145 (125 + cursor *
          // 20).
          sprites[31].drawFrame(graphics, 23, 160, 125 + menuCursor[0] * 20, 0);
          fonts[0].setPalette(1);
          for (int item = 0; item < 2; item++) {
            drawTextId(item == 0 ? 4 : 3, 0, 160, 125 + item * 20, 3, false);
          }
        } else {
          // The car is remembered so that coming back from node 106 lands on the same entry.
          pendingCar = currentSpriteIndex();
          moveToNode(106);
          isCarAvailable(selected);
          dialogActive = false;
        }
        isCarAvailable(selected);
        if (mode == 1) {
          drawSoftKeys(475, 68, 69);
        } else {
          drawSoftKeys(475, 93, 69);
        }
        fullRepaint = false;
        dirtyFlags[0] = false;
        return;
      }
      int sideWidth = sprites[33].getFrameWidth(1);
      int headerHeight = sprites[33].getFrameHeight(1);
      fillGradient(graphics, 0, 0, sideWidth, headerHeight, 3481874, -9619936, 2);
      fillGradient(graphics, 320 - sideWidth, 0, sideWidth, headerHeight, 3481874, -9619936, 2);
      int centerWidth = sprites[33].getFrameWidth(2);
      // The shift binds after the subtraction, so this centers the strip. A width of 120 gives x
      // 100.
      fillGradient(graphics, 320 - centerWidth >> 1, 0, centerWidth, headerHeight, 5851715, 9988693, 2);
      fillGradient(graphics, 0, headerHeight, 320, 150 - headerHeight, -3826328, -9619936, 2);
      sprites[33].drawFrame(graphics, 0, 160, 0, 0);
      paintBackground(false);
      int entry = menuIndex[carIndex];
      int shownCar = carData[entry + 1];
      int carSprite = carData[entry + 2];
      int nameId = carData[entry];
      // A second record, linked by linkOffsets, is drawn first with the same palette, so it sits
      // behind the main car.
      int linkedEntry = menuIndex[carIndex + linkOffsets[carIndex]];
      if ((linkedSprite = sprites[carData[linkedEntry + 2]]) != null) {
        linkedSprite.setPalette(itemSlots[shownCar]);
      }
      sprites[carSprite].setPalette(itemSlots[shownCar]);
      if (linkedSprite != null) {
        linkedSprite.drawFrame(graphics, 0, 160, 115, 1);
      }
      sprites[carSprite].drawFrame(graphics, 0, 160, 115, 1);
      if (!showColors) {
        graphics.setColor(0);
        fillRect(0, 201, 320, 21);
        graphics.setColor(16777215);
        drawLine(0, 202, 320, 202);
        sprites[30].drawFrame(graphics, 17, 160, 100, 0);
        String hint = wrapText(GameUtil.getText(467), 0, 320);
        fonts[0].setPalette(4);
        drawTextAnchored(hint, 0, 160, 222, 33);
      } else {
        int swatchY = 90;
        int colors = sprites[carSprite].paletteCount;
        if ((ownedCars & 1 << shownCar) != 0) {
          // color swatches, the chosen one drawn wider and framed
          for (int color = 0; color < colors; color++) {
            int rgb = colorSwatches[shownCar][color];
            graphics.setColor(rgb);
            // Unselected swatches are 12 px wide at x 290, and the chosen one is 16 px at x 288,
            // so both are centered near x 296. Each row is 6 px tall.
            if (itemSlots[shownCar] != color) {
              fillRect(290, swatchY, 12, 6);
            } else {
              fillRect(288, swatchY, 16, 6);
            }
            if (itemSlots[shownCar] == color) {
              // The border uses the next color, which wraps by modulo, so it contrasts with the
              // chosen fill.
              int border = colorSwatches[shownCar][(color + 1) % sprites[carSprite].paletteCount];
              graphics.setColor(border);
              drawRect(288, swatchY, 15, 5);
            }
            swatchY += 6;
          }
        }
        graphics.setColor(0);
        fillRect(0, 201, 320, 21);
        graphics.setColor(16777215);
        drawLine(0, 202, 320, 202);
        if ((ownedCars & 1 << shownCar) == 0) {
          String hint = wrapText(GameUtil.getText(467), 0, 320);
          fonts[0].setPalette(4);
          drawTextAnchored(hint, 0, 160, 222, 33);
        }
        if ((ownedCars & 1 << shownCar) != 0) {
          // The bar spans from just above the first swatch to just below the last. swatchY has
          // already moved past the final row.
          drawScrollBar(296, 90 - sprites[31].getModuleHeight(12) - 2, swatchY + sprites[31].getModuleHeight(12) + 2);
        }
      }
      int shownCarCopy = shownCar;
      if (19 == 442) {
        int levelY = 230;
        int levelX = 160;
        int level;
        formatNumber(level = savedLevel, -1);
        int halfWidth = numberBuffer.toString().length() * 7 / 2;
        int iconWidth = sprites[36].getModuleWidth(12);
        fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(numberBuffer.toString()).toString(),
            160 - halfWidth + iconWidth, 226, 20);
        sprites[36].drawFrame(graphics, 12, 160 - halfWidth - iconWidth / 2, 225, 0);
      } else {
        drawMoney(160, 230);
      }
      int price = getCarPrice(shownCar);
      int priceCar = shownCar;
      int iconFrame = 19;
      if (canAfford(shownCar)) {
        fonts[0].setPalette(1);
        priceFont = 1;
      } else {
        fonts[0].setPalette(4);
        priceFont = 4;
      }
      if ((ownedCars & 1 << shownCar) == 0) {
        isCarAvailable(shownCar);
        int priceCopy = price;
        formatNumber(price, -1);
        int font = priceFont;
        int frame = iconFrame;
        int textY = 134;
        int textX = 160;
        // The width assumes 7 px per character. For example, "12500" gives a half width of 17. The
        // text is shifted right by the icon width, and the icon sits to its left.
        int halfWidth = numberBuffer.toString().length() * 7 / 2;
        int iconWidth = sprites[36].getModuleWidth(17);
        if (font == 1) {
          fonts[0].setPalette(1);
        } else {
          fonts[0].setPalette(4);
        }
        fonts[0].drawString(graphics, numberBuffer.toString(), 160 - halfWidth + iconWidth, 134, 20);
        if (frame == 442) {
          sprites[36].drawFrame(graphics, 12, 160 - halfWidth - iconWidth / 2, 134, 0);
        } else {
          sprites[36].drawFrame(graphics, 17, 160 - halfWidth - iconWidth / 2, 134, 0);
        }
      }
      // Eight stats per entry, indexed by menu position rather than car id.
      int statBase = carIndex << 3;
      graphics.setColor(0);
      fillRect(0, 150, 320, 31);
      graphics.setColor(16777215);
      drawLine(0, 150, 320, 150);
      drawLine(0, 181, 320, 181);
      fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(GameUtil.getText(nameId)).toString(), 160, 160, 3);
      fonts[0].drawString(graphics, new StringBuffer().append("\\1").append(carStats[statBase]).toString(), 160, 170, 3);
      graphics.setColor(0);
      fillRect(4, 22, 78, 57);
      int barY = 23;
      for (int stat = 0; stat < 3; stat++) {
        // Scales each stat to the 75 px frame. For example, 180 of a maximum of 240 gives 56 px.
        int barWidth = carStats[statBase + statIndices[stat]] * 75 / statMaxima[stat];
        graphics.setColor(16711680);
        fillRect(5, barY, barWidth, 18);
        fonts[0].drawString(graphics, statLabels[stat], 11, barY + 9, 2);
        graphics.setColor(16777215);
        drawRect(5, barY, 75, 18);
        barY += 18;
      }
      graphics.setColor(0);
      fillRect(231, 22, 85, 57);
      fonts[0].drawString(graphics, new StringBuffer().append(" \\2").append(GameUtil.getText(55)).append(carStats[statBase + 3]).toString(), 274, 32,
          3);
      String speedText;
      if (useMetric) {
        speedText = new StringBuffer().append(" \\2").append(carStats[statBase + 2]).append("\\1 ").append(GameUtil.getText(54)).toString();
      } else {
        // km/h to mph
        speedText = new StringBuffer().append(" \\2").append(carStats[statBase + 2] * 6214 / 10000).append("\\1 ")
            .append(GameUtil.getText(22)).toString();
      }
      fonts[0].drawString(graphics, speedText, 274, 50, 3);
      String accelLabel;
      if (useMetric) {
        accelLabel = GameUtil.getText(50);
      } else {
        accelLabel = GameUtil.getText(51);
      }
      // Acceleration is stored in tenths, so 57 shows as "5.7".
      String accelText = new StringBuffer().append(accelLabel).append(" \\2").append(carStats[statBase + 4] / 10).append(".")
          .append(carStats[statBase + 4] % 10).append(" \\1").append(GameUtil.getText(56)).toString();
      fonts[0].drawString(graphics, accelText, 274, 68, 3);
      graphics.setColor(0);
      fillRect(0, 182, 320, 20);
      String weightText = new StringBuffer().append("\\1").append(GameUtil.getText(47)).append(" ").append(carStats[statBase + 1]).append(" ")
          .append(GameUtil.getText(53)).toString();
      fonts[0].drawString(graphics, weightText, 160, 192, 3);
      if (phase == 1) {
        drawArrows(20, 157);
      }
      // Keeps the flag set, so the next frame is drawn again as well.
      needsRepaint = true;
    }
  }
}
