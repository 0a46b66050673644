import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
  private static int[] scratch = new int[16];
  private static int cursor;
  private static int animPhase = 0;
  private static int animStep = 0;

  /**
   * Entries equal to Integer.MIN_VALUE have the high bit set, so they are hidden until updateMenu
   * writes a text id into them. These arrays are static and changed in place, so the written ids
   * persist across calls.
   */
  private static int[] keyCodes = new int[] {30, 29, 31, 33, Integer.MIN_VALUE};
  private static int[] carCodesExtended = new int[] {30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
  private static int[] altKeyCodes = new int[] {30, 29, 31, 33};
   static Graphics graphics = null;
   static byte[] keyStates;
  private static byte[] auxBytes;
   static boolean abort = false;
  private static int animTick = 0;
  private static int frameDelta = 0;
  private static int gameState;
  private static byte phase;
  private static boolean dirty2;
  private static boolean fastMode;
  private static boolean firstFrame;
  private static int difficulty;
  private static boolean paused3;
  private static byte[] dataBuffer;
  private static int[] menuCursor3;
  private static boolean keysActive;
  private static boolean[] flags;
   static int[] counters;
  private static String currentText;
  private static String bannerText;
  private static boolean hasSave;
  private static byte[][][] animFrames;
  private static boolean animLooping;
   static boolean musicOn;
   static boolean vibrationOn;
   static int coinCount;
   static Sprite[] sprites;
  private static Sprite[] fonts;
   static Sprite activeSprite;
   static int bodyHeight;
  private static int[] pointsTable;
   static int offsetX;
   static int lastAction;
  private static int[] bladeSpeeds;
  private static int[] doorTile;
  private static int cheatPos;
  private static boolean cheatOn;
  private static boolean redrawMenu;
  private static String resourcePath;
  private static boolean returnToMenu;
  private static boolean hasBonus;
  private static int focusIndex;
  private static int[] cheatCode;
  private static int[] listFlags;
  private static int firstVisible;
  private static int menuCount2;
  private static int visibleRows;
  private static String[] menuLabels;
  public static boolean hasSaveSlot;
  private static boolean carUnlocked;
  private static boolean bonusPending;
  private static int nextScreen;
  private static int lastPlayer;
  private static int lastEnemy;
  private static boolean gameOver;
  private static int rightSoftX;
  private static int leftSoftX;
  private static boolean needsRedraw;
  private static String headerText;
   static boolean dpadWrap;
   private static int[] bounds;
   private static int coins;
  private static boolean muted;
  private static int idleTime;
  private static int[] actionFlags;
   private static final int[] keyCodesA;
   private static final int[] keyCodesB;
   private static final int[] keyCodesC;
  private static int cueIndex;
  private static int alternateOption;
  private static int focusRow;
  private static int focusCol;
  private static boolean cheatEnabled;
  private static int itemIndex;
  private static int marqueeDir;
  private static int counter1;
  private static boolean bonusAwarded;

  private static boolean handleKeysPressed(
      int actionUp, int menuCount, int actionLeft, int actionRight, boolean fire) {
    // The confirm keys 15, 18 and 6 end handling at once and report true. Navigation is then
    // skipped for this call.
    if (keysActive && (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0)) {
      try {
        if (!GameUtil.isPlayingSound(0)) {
          if (menuCursor3[1] == 0 && menuCursor3[0] != 3) {
            GameUtil.playSound(14, 0, 1);
          } else if (gameState != 48 && gameState != 107 && menuCursor3[0] != 1) {
            GameUtil.playSound(8, 0, 1);
          }
        }
      } catch (Exception ex) {
      }
      return true;
    }
    if (keyStates[11] > 0 || keyStates[3] > 0) {
      needsRedraw = true;
      // In state 46 without the bonus, up from row 1 skips row 0 and wraps to the last entry.
      if (!hasBonus && menuCursor3[0] == 1 && 46 == gameState) {
        menuCursor3[0] = menuCursor3[0] - 1;
      }
      if (menuCursor3[0] == 0) {
        menuCursor3[0] = menuCount - 1;
      } else {
        // With dpadWrap, row 2 is skipped in both directions.
        if (dpadWrap && menuCursor3[0] == 3) {
          menuCursor3[0] = menuCursor3[0] - 1;
        }
        menuCursor3[0] = menuCursor3[0] - 1;
      }
      // Sound failures are swallowed so a broken sound call never blocks navigation.
      try {
        if (!GameUtil.isPlayingSound(0)) {
          GameUtil.playSound(11, 0, 1);
        }
      } catch (Exception e) {
      }
      flags[0] = true;
    }
    if (keyStates[12] > 0 || keyStates[9] > 0) {
      needsRedraw = true;
      int current = menuCursor3[0];
      if (current == menuCount - 1) {
        // Without the bonus, wrapping down from entry 6 lands on row 1 instead of 0.
        if (!hasBonus && current == 6) {
          current = 1;
        } else {
          current = 0;
        }
      } else {
        if (dpadWrap && current == 1) {
          current = current + 1;
        }
        current = current + 1;
      }
      menuCursor3[0] = current;
      try {
        if (!GameUtil.isPlayingSound(0)) {
          GameUtil.playSound(11, 0, 1);
        }
      } catch (Exception e) {
      }
      flags[0] = true;
    }
    return false;
  }

  private static int getDuration(int i) {
    // Entries come in triples, with the duration first. For example, i = 2 reads bounds[6].
    return bounds[i + i + i];
  }

  private static boolean isExpired(int i) {
    // Expiry is inclusive: coins equal to the duration already counts.
    if (coins >= getDuration(i)) {
      return true;
    }
    return false;
  }

  private static void drawOptions() {
    if (firstFrame || fastMode) {
      // The second row is preselected on entry.
      menuCursor3[0] = 1;
    }
    setMenuLayout(-1, 0, false);
    graphics.setColor(0);
    fillClipRect(0, 0, 320, 240);
    sprites[35].draw(graphics, 5, 160, 120, 0);
    int i = 0;
    fonts[0].setStyle(4);
    byte[] text = wrapText(GameUtil.loadResource(7), 0, 200);
    drawTextAt(text, 0, 160, 95, 3);
    sprites[31].draw(graphics, 23, 160, 125 + menuCursor3[0] * 20, 0);
    fonts[0].setStyle(1);
    while (i < 2) {
      drawCenteredIcon(i == 0 ? 4 : 3, 0, 160, 125 + i * 20, 3, false);
      i++;
    }
    if (handleKeyInput(0, 2, 11, 12, true)) {
      // Both settings become true only when the second row is chosen, otherwise both become false.
      vibrationOn = musicOn = menuCursor3[0] == 1;
      updateVolume();
      setScreen(17);
      setMenuLayout(-1, -1, false);
      redrawMenu = false;
    }
  }

  private static void updateMenu(int mode) {
    if (firstFrame) {
      alternateOption = 18;
      int textId = 28;
      headerText = GameUtil.getText(28);
      boolean secondExtra = Extras.hasSecondExtra();
      // The second extra counts only when difficulty is 3.
      if (difficulty != 3) {
        secondExtra = false;
      }
      // The list depends on which extras exist. Ids 34 and 465 are kept in animPhase and animStep
      // so the selection tests below and drawListLabel can match them.
      if (!Extras.hasFirstExtra() && !secondExtra) {
        setupList(0, altKeyCodes, 7);
      } else if (Extras.hasFirstExtra() && secondExtra) {
        animPhase = 34;
        carCodesExtended[4] = animPhase;
        animStep = 465;
        carCodesExtended[5] = animStep;
        setupList(0, carCodesExtended, 7);
      } else {
        if (secondExtra) {
          animStep = 465;
          keyCodes[4] = animStep;
        }
        if (Extras.hasFirstExtra()) {
          animPhase = 34;
          keyCodes[4] = animPhase;
        }
        setupList(0, keyCodes, 7);
      }
      setMenuLayout(6, 0, false);
      nextScreen = -1;
      needsRedraw = true;
      hasSave = false;
      hasSaveSlot = false;
      carUnlocked = false;
      bonusPending = false;
      dpadWrap = false;
    }
    handleMenuKeys(true, 6);
    // 按键序列输入作弊码
    if (cheatEnabled) {
      // If the expected key is not down, any key 1 to 19 with a negative state restarts the
      // sequence. With none, the progress is kept.
      if (keyStates[cheatCode[cheatPos]] <= 0) {
        int key = 1;
        while (true) {
          int released;
          if (key < 20) {
            if (keyStates[key] >= 0) {
              key++;
              continue;
            }
            released = 1;
          } else {
            released = 0;
          }
          if (released != 0) {
            cheatPos = 0;
          }
          break;
        }
      } else {
        cheatPos++;
      }
      // A complete sequence toggles cheatOn. Only switching it on resets counter1 and calls
      // applyCheat.
      if (cheatPos == cheatCode.length) {
        cheatPos = 0;
        if (cheatOn = !cheatOn) {
          counter1 = -1;
          applyCheat();
        }
        needsRedraw = true;
        return;
      }
      if (cheatOn && keyStates[16] > 0) {
        setScreen(85);
      }
    }
    // 低位为文本编号
    if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
      if (keyStates[19] > 0) {
        nextScreen = 56;
      }
    } else if ((listFlags[cursor] & 0xfffffff) == 30) {
      hasSave = true;
      focusIndex = -1;
      focusRow = -1;
      focusCol = -1;
      nextScreen = 41;
    } else if ((listFlags[cursor] & 0xfffffff) == 29) {
      hasSaveSlot = true;
      scratch[8] = 0;
      nextScreen = 64;
    } else if ((listFlags[cursor] & 0xfffffff) == 31) {
      marqueeDir = 0;
      itemIndex = -1;
      nextScreen = 69;
    } else if ((listFlags[cursor] & 0xfffffff) == animPhase) {
      nextScreen = 4;
    } else if ((listFlags[cursor] & 0xfffffff) == animStep) {
      nextScreen = 5;
    } else if ((listFlags[cursor] & 0xfffffff) == 33) {
      nextScreen = 75;
    }
    if (nextScreen != -1) {
      setScreen(nextScreen);
      return;
    }
    boolean redraw;
    if (redraw = needsRedraw | dirty2) {
      drawMenuBackground(true);
      if (cheatEnabled && cheatOn) {
        fonts[0].drawString(graphics, "CHEAT ENABLED", 100, 16, 20);
      }
      needsRedraw = false;
    }
    boolean fullRedraw = redraw;
    if (redraw) {
      for (int n = 0; n <= menuCount2; n++) {
        int item = (firstVisible + n) % menuCount2;
        // 高位标记的项不绘制
        if ((listFlags[item] & 0x80000000) != Integer.MIN_VALUE && item >= 0 && item != cursor) {
          String label = listFlags != null ? getLabel(listFlags[item] & 0xfffffff)
              : new StringBuffer().append(getLabel(0)).append(" ").append(item + 1).toString();
          if (gameState == 69) {
            label = getRecordLabel(cueIndex, item, false);
          }
          // Two columns at x 93 and 227, with rows 61 pixels apart from y 53. Item 3 sits at 227,
          // 114.
          int x = item % 2 == 0 ? 93 : 227;
          int y = 53 + 61 * (item / 2);
          if (listFlags[item] != 31) {
            graphics.setColor(10526880);
          } else {
            graphics.setColor(16711680);
          }
          if (listFlags[item] != 465 && listFlags[item] != 34) {
            drawFrame(x - 63, y, 126, 55);
            sprites[30].draw(graphics, item + 4, x, y + 18, 0);
          } else {
            // Ids 34 and 465 use wide rows: item 4 gives y 175 and item 5 gives y 205.
            y = 53 + item % 2 * 30 + 122;
            drawFrame(30, y, 260, 30);
            if (listFlags[item] != 465) {
              sprites[30].draw(graphics, item + 4, 30, y + 15, 0);
            }
          }
          drawListLabel(label, x, y + 44, 3);
        }
      }
    }
    int selected;
    if ((selected = cursor) >= 0) {
      String label = listFlags != null ? getLabel(listFlags[selected] & 0xfffffff)
          : new StringBuffer().append(getLabel(0)).append(" ").append(selected + 1).toString();
      int offset = 0;
      int x = selected % 2 == 0 ? 93 : 227;
      int y = 53 + 61 * (selected / 2);
      if (cursor - firstVisible > 2 && Extras.hasFirstExtra() != Extras.hasSecondExtra()) {}
      if (fullRedraw) {
        graphics.setColor(16777215);
        if (listFlags[selected] != 465 && listFlags[selected] != 34) {
          if (listFlags[selected] == 31) {
            graphics.setColor(16711680);
          }
          drawFrame(x - 63, y, 126, 55);
          graphics.setColor(16777215);
          // The second frame is one pixel larger on every side, forming the highlight border.
          drawFrame(x - 63 - 1, y - 1, 128, 57);
          // The selected icon uses frame item + 10, against item + 4 when unselected.
          sprites[30].draw(graphics, selected + 10, x, y + 18, 0);
        } else {
          y = 53 + selected % 2 * 30 + 122;
          drawFrame(30, y, 260, 30);
          drawFrame(29, y - 1, 262, 32);
          if (listFlags[selected] != 465) {
            sprites[30].draw(graphics, selected + 10, 30, y + 15, 0);
          }
        }
        drawListLabel(label, x, y + 44, 3);
      } else {
        // A partial redraw repaints only the label strip. The previous clip is restored afterwards
        // so later drawing is not cut off.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClip(0, y - 8, 320, 16);
        drawListLabel(label, x, y - 27, 3);
        setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
    if (cursor != 2) {
      // The indicator alternates frames every 6 ticks, since animTick % 12 splits into 0–5 and
      // 6–11.
      if (animTick % 12 > 5) {
        sprites[30].draw(graphics, 6, 93, 132, 0);
        return;
      }
      sprites[30].draw(graphics, 12, 93, 132, 0);
    }
  }

  private static void setupList(int slot, int[] items, int rows) {
    listFlags = items;
    menuCount2 = items.length;
    int rowCount = rows;
    int slotIndex = slot;
    visibleRows = rowCount;
    // The cursor is restored from scratch[slot], or 0 for a negative slot. It resets to 0 when too
    // large or when there is a single entry.
    if ((cursor = slotIndex < 0 ? 0 : scratch[slotIndex]) > menuCount2 || menuCount2 == 1) {
      cursor = 0;
    }
    firstVisible = 0;
    for (int n = 0; n < listFlags.length; n++) {
      // Each hidden entry adds one to visibleRows.
      if ((listFlags[n] & 0x80000000) == Integer.MIN_VALUE) {
        visibleRows++;
      }
    }
    // Scroll so the restored cursor sits on the last visible row.
    if (cursor > visibleRows - 1) {
      firstVisible = cursor - (visibleRows - 1);
    }
    menuLabels = null;
  }

  private static void setMenuLayout(int layout, int selection, boolean reset) {
    lastPlayer = selection;
    lastEnemy = layout;
    leftSoftX = 10;
    rightSoftX = 11;
    if (layout == 5) {
      rightSoftX = 20;
    } else if (layout == 6) {
      rightSoftX = 21;
    }
    gameOver = false;
  }

  /**
   * Rows 0 to 3 form a two-column grid and 4 and 5 are full-width rows: a delta of ±2 moves one
   * row and ±1 moves one column. For example, cursor 2 with delta 2 becomes 4.
   */
  private static void moveCursor(int delta) {
    boolean secondExtra = Extras.hasSecondExtra();
    if (difficulty != 3) {
      secondExtra = false;
    }
    // With both extras in play, moving down from 3 lands on 4. A plain +2 would skip it to 5.
    if (secondExtra && Extras.hasFirstExtra() && cursor == 3 && delta == 2) {
      cursor++;
      delta = 0;
    }
    if (cursor == 4 && delta == 2) {
      cursor++;
      delta = 0;
    }
    if (cursor == 5 && delta == -2) {
      cursor--;
      delta = 0;
    }
    // Left and right do nothing on the full-width rows.
    if ((cursor == 4 || cursor == 5) && (delta == -1 || delta == 1)) {
      delta = 0;
    }
    // Vertical moves stop at the top row, left works only from the right column (1, 3) and right
    // only from the left column (0, 2).
    if (delta == -2 && cursor > 1 || delta == 2 || delta == -1 && cursor != 0 && cursor != 2
        || delta == 1 && cursor != 1 && cursor != 3) {
      cursor += delta;
    }
    // Past the end, the cursor clamps to the last entry when the first extra exists. Otherwise the
    // move is undone.
    if (cursor > listFlags.length - 1) {
      if (Extras.hasFirstExtra()) {
        cursor = listFlags.length - 1;
      } else {
        cursor -= delta;
      }
    }
    if (cursor < 0) {
      cursor = 0;
    }
  }

  private static void handleMenuKeys(boolean navigate, int mask) {
    if (navigate) {
      if (keyStates[11] > 0 || keyStates[3] > 0) {
        moveCursor(-2);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlayingSound(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (keyStates[12] > 0 || keyStates[9] > 0) {
        moveCursor(2);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlayingSound(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (keyStates[13] > 0 || keyStates[5] > 0) {
        moveCursor(-1);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlayingSound(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (keyStates[14] > 0 || keyStates[7] > 0) {
        moveCursor(1);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlayingSound(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
    }
    // The confirm sound plays only when mask bit 4 is set. Any current sound is stopped first.
    if ((keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0) && (mask & 4) != 0) {
      try {
        if (!GameUtil.isPlayingSound(0)) {
          GameUtil.stopSound();
          GameUtil.playSound(8, 0, 1);
        }
        return;
      } catch (Exception e) {
        return;
      }
    }
  }

  private static void drawListLabel(String text, int x, int y, int anchor) {
    int highlighted = 0;
    boolean secondExtra = Extras.hasSecondExtra();
    if (difficulty != 3) {
      secondExtra = false;
    }
    // With no extra present, the font style is left unchanged.
    if (Extras.hasFirstExtra() && secondExtra) {
      if (text.compareTo(GameUtil.getText(animPhase)) == 0) {
        highlighted = 1;
        fonts[0].setStyle(4);
      } else if (text.compareTo(GameUtil.getText(animStep)) == 0) {
        highlighted = 1;
        fonts[0].setStyle(4);
      } else {
        fonts[0].setStyle(1);
      }
    } else {
      if (Extras.hasFirstExtra()) {
        if (text.compareTo(GameUtil.getText(animPhase)) == 0) {
          highlighted = 1;
          fonts[0].setStyle(4);
        } else {
          fonts[0].setStyle(1);
        }
      }
      if (secondExtra) {
        if (text.compareTo(GameUtil.getText(animStep)) == 0) {
          highlighted = 1;
          fonts[0].setStyle(4);
        } else {
          fonts[0].setStyle(1);
        }
      }
    }
    graphics.setColor(16777215);
    // Ordinary labels are fitted to 122 pixels. Extra labels are drawn in full at x 170, 30 pixels
    // higher.
    if (highlighted == 0) {
      fonts[0].drawString(graphics, fitText(text, 0, 122), x, y, 3);
      return;
    }
    fonts[0].drawString(graphics, text, 170, y - 30, 3);
  }

  private static void updateOptionsMenu(int mode) {
    System.out.println(new StringBuffer().append(" s_game_state  s_game_state  s_game_state s_game_state")
        .append(gameState).toString());
    if (gameState == 102) {
      if (firstFrame) {
        int textId = 483;
        headerText = GameUtil.getText(483);
        setOptions(keyCodesC);
        nextScreen = -1;
        setMenuLayout(-1, 0, false);
      }
      if (keyStates[11] <= 0 && keyStates[3] <= 0) {
        if (keyStates[12] <= 0 && keyStates[9] <= 0) {
          if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if ((actionFlags[idleTime] & 0xfffffff) == 484) {
              resourcePath = "/EN";
              difficulty = 0;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 485) {
              resourcePath = "/FR";
              difficulty = 1;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 486) {
              resourcePath = "/DE";
              difficulty = 2;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 487) {
              resourcePath = "/ES";
              difficulty = 3;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 488) {
              resourcePath = "/IT";
              difficulty = 4;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 489) {
              resourcePath = "/BR";
              difficulty = 5;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 490) {
              resourcePath = "/3";
              difficulty = 6;
            }
            if ((actionFlags[idleTime] & 0xfffffff) == 491) {
              resourcePath = "/VI";
              difficulty = 7;
            }
            // Resources are rebuilt in this order: free, load common data from /1, load texts from
            // the chosen path, then open /5 for the font. Each pack is closed before the next
            // opens.
            paused3 = true;
            freeResources();
            GameUtil.openPack("/1");
            GameUtil.loadPackEntries(0, -1, -1);
            loadCommonResources();
            GameUtil.closePack();
            GameUtil.openPack(resourcePath);
            GameUtil.loadTexts(0);
            dataBuffer = GameUtil.loadResource(91);
            int textId = 483;
            headerText = GameUtil.getText(483);
            GameUtil.closePack();
            GameUtil.openPack("/5");
            // Positions 1, 6 and 7 need their own font. All others use font 0.
            if (difficulty == 1) {
              selectFont(7, 0);
            } else if (difficulty == 6) {
              selectFont(2, 0);
            } else if (difficulty == 7) {
              selectFont(6, 0);
            } else {
              selectFont(0, 0);
            }
            needsRedraw = true;
            try {
              GameUtil.playSound(14, 0, 1);
            } catch (Exception e) {
            }
            if (returnToMenu) {
              returnToMenu = false;
              setScreen(54);
            } else {
              nextScreen = 75;
            }
          }
        } else {
          // The selection wraps at both ends of actionFlags.
          if (++idleTime >= actionFlags.length) {
            idleTime = 0;
          }
          needsRedraw = true;
        }
      } else {
        if (--idleTime < 0) {
          idleTime = actionFlags.length - 1;
        }
        needsRedraw = true;
      }
      if (nextScreen != -1) {
        setScreen(nextScreen);
        return;
      }
    } else if (gameState == 75) {
      // muted makes the next frame rebuild the list after entry 380 changes it, returning the
      // selection to row 2.
      if (firstFrame || muted) {
        int textId = 23;
        headerText = GameUtil.getText(23);
        if (bonusAwarded) {
          setOptions(keyCodesA);
        } else {
          setOptions(keyCodesB);
        }
        nextScreen = -1;
        setMenuLayout(2, 0, false);
        needsRedraw = true;
        if (muted) {
          idleTime = 2;
        }
        muted = false;
      }
      scrollOptions(frameDelta, true);
      if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
        if (keyStates[19] > 0) {
          try {
            GameUtil.playSound(14, 0, 1);
          } catch (Exception e) {
          }
          nextScreen = 18;
        }
      } else {
        if ((actionFlags[idleTime] & 0xfffffff) == 13) {
          musicOn = !musicOn;
          updateVolume();
          needsRedraw = true;
        } else if ((actionFlags[idleTime] & 0xfffffff) == 14) {
          vibrationOn = !vibrationOn;
          updateVolume();
          needsRedraw = true;
          if (vibrationOn) {
            GameUtil.stopSound();
          }
        } else if ((actionFlags[idleTime] & 0xfffffff) == 380) {
          animLooping = !animLooping;
          bonusAwarded = true;
          freeResources();
          needsRedraw = true;
          muted = true;
        } else if ((actionFlags[idleTime] & 0xfffffff) == 18) {
          nextScreen = 76;
        } else if ((actionFlags[idleTime] & 0xfffffff) == 32) {
          nextScreen = 101;
        } else if ((actionFlags[idleTime] & 0xfffffff) == 483) {
          nextScreen = 102;
        } else if ((actionFlags[idleTime] & 0xfffffff) == 16) {
          nextScreen = 104;
        }
        try {
          // Entry 13 starts track 0 or stops sound to match the new musicOn. Other entries play
          // click 8 only when nothing is playing.
          if ((actionFlags[idleTime] & 0xfffffff) != 13) {
            if (!GameUtil.isPlayingSound(0)) {
              GameUtil.playSound(8, 0, 1);
            }
          } else if (!musicOn) {
            GameUtil.stopSound();
          } else {
            GameUtil.playSound(0, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (nextScreen != -1) {
        setScreen(nextScreen);
        return;
      }
    }
    // Drawing comes after input so a change shows in the same frame.
    if (gameState == 102) {
      drawLanguageMenu();
    } else {
      drawMenuBackground(false);
      // States 104 and 105 draw no soft keys.
      if (gameState != 105 && gameState != 104) {
        drawSoftKeys(92);
      }
    }
    needsRedraw = false;
  }
}
