import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] scratch = new int[16];
    static Graphics g = null;
    private static Image memImg = null;
    static byte[] keyStates;
    private static byte[] preKeyStates;
    private static int animTick = 0;
    private static int previousScreen;
    private static boolean firstFrame;
    private static int menuParam;
    private static Sprite menuSprite;
    private static int menuValue;
    private static String bannerText;
    private static int menuState;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    static Sprite playerSpr;
    private static Image[] iconImg;
    static int animId;
    static int animFrame;
    private static byte[] byteTable;
    private static int nextScreen;
    private static boolean needsRedraw;
    private static String headerText;
    private static int coins;
    private static boolean bonusActive;
    private static StringBuffer stringbuf;
    private static int alternateOption;
    private static boolean hasLost;
    private static int bestScore;
    private static String footerText;
    private static String[] keywords;
    private static boolean flagAlpha;
    private static boolean flagBeta;
    private static boolean flagGamma;
    private static int itemCount;
    private static int stageIndex;
    private static int itemIndex;
    private static int[][] frameTable;
    private static int[][] enemySpawns;
    private static int[][] itemIcons;
    private static int[] bonusTypes;
    private static byte[][] frameBuffers;
    private static int marqueeDir;
    private static int missCount;
    private static int killCount;
    private static int gameStat;
    private static int costCurrency;

    private static String getMenuLabel(int id, boolean forRow) {
        int textId;
        switch (id) {
            case 30:
            case 70: {
                buildLabelMessage(id, 1, " ");
                // stringbuf is a single shared buffer, so its content goes to message slot 0
                // before the next build call overwrites it.
                setMessage(0, GameCanvas.stringbuf.toString());
                textId = 400;
                break;
            }
            case 1500000:
            case 4000000: {
                buildLabelMessage(id, 0, " ");
                setMessage(0, GameCanvas.stringbuf.toString());
                textId = 400;
                break;
            }
            default: {
                textId = id;
                break;
            }
        }
        if (forRow) {
            // Row labels use the text id 13 above the plain label, so 400 becomes 413. Id 414 is
            // checked against the original id, not the shifted one, and is replaced with 412 after
            // its price is formatted.
            textId += 13;
            if (id == 1500000 || id == 4000000) {
                textId = 413;
            }
            if (id == 414) {
                // The price shown is the item cost times 50000, the same factor used in the
                // affordability check. A negative itemIndex falls back to item 0.
                buildMessage(readItemCost((GameCanvas.itemIndex < 0) ? 0 : GameCanvas.itemIndex) * 50000, 0, " ");
                setMessage(0, GameCanvas.stringbuf.toString());
                textId = 412;
            }
        }
        return getLocalizedText(textId);
    }

    private static void showMessageById(final int n, final int n2, final int n3) {
        // Only text 473 gets cost substitution; every other id is shown as is.
        if (n == 473) {
            String s = getLocalizedText(n);
            // replace the first keyword found with the formatted cost
            for (int i = 0; i < GameCanvas.keywords.length; ++i) {
                final int index = s.indexOf(GameCanvas.keywords[i]);
                if (index >= 0) {
                    buildMessage(readItemCost(GameCanvas.itemIndex), GameCanvas.costCurrency, " ");
                    // Only the first keyword found is replaced, with the cost wrapped in the \\2
                    // and \\1 markers. If no keyword is present, the text is shown unchanged.
                    s = s.substring(0, index) + "\\2 " + GameCanvas.stringbuf + "\\1" + s.substring(index + GameCanvas.keywords[i].length());
                    break;
                }
            }
            showText(s, n2, n3);
        }
        else {
            showText(getLocalizedText(n), n2, n3);
        }
    }

    private static void showText(final String footerText, final int cmdLabelA, final int cmdLabelB) {
        // While gameStat is 4, the first soft-key label is hidden, although cmdLabelA still enters
        // the item list below.
        if (GameCanvas.gameStat != 4) {
            setMenuLayout(-1, cmdLabelA, false);
        }
        else {
            setMenuLayout(-1, -1, false);
        }
        // -1 means no command. The remaining labels are listed A first, then B.
        if (cmdLabelA == -1 && cmdLabelB == -1) {
            setMenuItems(-1, new int[0], 2);
        }
        else if (cmdLabelA == -1) {
            setMenuItems(-1, new int[] { cmdLabelB }, 2);
        }
        else if (cmdLabelB == -1) {
            setMenuItems(-1, new int[] { cmdLabelA }, 2);
        }
        else {
            setMenuItems(-1, new int[] { cmdLabelA, cmdLabelB }, 2);
        }
        GameCanvas.footerText = footerText;
        // footerText keeps the unwrapped text; bannerText is the copy wrapped at width 310.
        GameCanvas.bannerText = wrapText(footerText, 0, 310);
    }

    /**
     * The flag is one-way; nothing here ever clears hasLost.
     */
    private static void markLost() {
        if (GameCanvas.hasLost) {
            return;
        }
        GameCanvas.hasLost = true;
    }

    private static void updateMenu() {
        // State is static and persists across screens, so setup runs only on the first frame of
        // each entry.
        if (GameCanvas.firstFrame) {
            GameCanvas.itemCount = 1;
            GameCanvas.headerText = GameUtil.getString(31);
            setMenuLayout(2, -1, false);
            GameCanvas.scratch[14] = 1;
            GameCanvas.nextScreen = -1;
            GameCanvas.needsRedraw = true;
            // Returning from screens 18 or 72 resets to tab 0. From 106 the tab depends on
            // bonusActive.
            if (GameCanvas.previousScreen == 18 || GameCanvas.previousScreen == 72) {
                GameCanvas.stageIndex = 0;
            }
            switch (GameCanvas.previousScreen) {
                case 106: {
                    if (GameCanvas.bonusActive) {
                        GameCanvas.stageIndex = 1;
                        break;
                    }
                    GameCanvas.stageIndex = 0;
                    break;
                }
            }
            // The selection starts on the tab row, where -1 means no item is focused.
            GameCanvas.itemIndex = -1;
            // Either flag forces stage 1 on re-entry and is cleared here, so it applies to one
            // return only. It overrides the previousScreen choice made above.
            if (GameCanvas.flagBeta) {
                GameCanvas.flagBeta = false;
                GameCanvas.stageIndex = 1;
            }
            else if (GameCanvas.flagAlpha) {
                GameCanvas.flagAlpha = false;
                GameCanvas.stageIndex = 1;
            }
        }
        // Keep the selection from before input; the list drawing below compares it with the new
        // itemIndex to decide whether to scroll.
        GameCanvas.killCount = GameCanvas.itemIndex;
        if (GameCanvas.stageIndex == 1) {
            if (GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) {
                if (GameCanvas.itemIndex == -1) {
                    if (--GameCanvas.stageIndex < 0) {
                        GameCanvas.stageIndex = GameCanvas.itemCount - 1;
                    }
                    GameCanvas.needsRedraw = true;
                }
                else if (GameCanvas.itemIndex % 2 > 0) {
                    --GameCanvas.itemIndex;
                    GameCanvas.needsRedraw = true;
                }
                // The click plays only when channel 0 is idle. Sound errors are swallowed so that
                // input handling still completes.
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
            if (GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) {
                if (GameCanvas.itemIndex == -1) {
                    if (++GameCanvas.stageIndex > GameCanvas.itemCount - 1) {
                        GameCanvas.stageIndex = 0;
                    }
                    GameCanvas.needsRedraw = true;
                }
                else if (GameCanvas.itemIndex % 2 < 1 && GameCanvas.itemIndex + 1 < GameCanvas.frameTable[GameCanvas.stageIndex].length) {
                    ++GameCanvas.itemIndex;
                    GameCanvas.needsRedraw = true;
                }
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex2) {}
            }
        }
        else {
            if ((GameCanvas.keyStates[13] > 0 || GameCanvas.keyStates[5] > 0) && GameCanvas.itemIndex == -1) {
                GameCanvas.marqueeDir = 0;
                GameCanvas.itemIndex = -1;
                if (--GameCanvas.stageIndex < 0) {
                    GameCanvas.stageIndex = GameCanvas.itemCount - 1;
                }
                GameCanvas.needsRedraw = true;
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex3) {}
            }
            if ((GameCanvas.keyStates[14] > 0 || GameCanvas.keyStates[7] > 0) && GameCanvas.itemIndex == -1) {
                GameCanvas.marqueeDir = 0;
                GameCanvas.itemIndex = -1;
                if (++GameCanvas.stageIndex > GameCanvas.itemCount - 1) {
                    GameCanvas.stageIndex = 0;
                }
                GameCanvas.needsRedraw = true;
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex4) {}
            }
        }
        if (GameCanvas.stageIndex == 1) {
            if (GameCanvas.keyStates[11] > 0 || GameCanvas.keyStates[3] > 0) {
                // Stepping up a grid row subtracts 2. From row 0, index 0 or 1 lands on -1, which
                // returns focus to the tab row.
                if ((GameCanvas.itemIndex -= 2) < -1) {
                    GameCanvas.itemIndex = -1;
                }
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex5) {}
                GameCanvas.needsRedraw = true;
            }
            if (GameCanvas.keyStates[12] > 0 || GameCanvas.keyStates[9] > 0) {
                // The grid has two columns, so the length is rounded up to even. Stepping down
                // adds 2, which keeps the same column. The check below steps back when that would
                // pass the last entry; for example, with 5 entries and itemIndex 3, 5 is rejected.
                int length = GameCanvas.frameTable[GameCanvas.stageIndex].length;
                if (GameCanvas.frameTable[GameCanvas.stageIndex].length % 2 == 1) {
                    ++length;
                }
                if (GameCanvas.itemIndex == -1) {
                    GameCanvas.itemIndex = 0;
                    GameCanvas.needsRedraw = true;
                }
                else if (GameCanvas.itemIndex / 2 < length - 1) {
                    if ((GameCanvas.itemIndex += 2) >= GameCanvas.frameTable[GameCanvas.stageIndex].length) {
                        GameCanvas.itemIndex -= 2;
                    }
                    GameCanvas.needsRedraw = true;
                }
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex6) {}
            }
        }
        else {
            if (GameCanvas.keyStates[11] > 0 || GameCanvas.keyStates[3] > 0) {
                if (--GameCanvas.itemIndex < -1) {
                    GameCanvas.itemIndex = -1;
                }
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex7) {}
                GameCanvas.needsRedraw = true;
            }
            if (GameCanvas.keyStates[12] > 0 || GameCanvas.keyStates[9] > 0) {
                int length2 = GameCanvas.frameTable[GameCanvas.stageIndex].length;
                if (GameCanvas.frameTable[GameCanvas.stageIndex].length % 2 == 1) {
                    ++length2;
                }
                if (GameCanvas.itemIndex == -1) {
                    GameCanvas.itemIndex = 0;
                    GameCanvas.needsRedraw = true;
                }
                else if (GameCanvas.itemIndex / 2 < length2 - 1) {
                    // In the list, stepping down clamps at the last entry rather than undoing the
                    // step.
                    if ((GameCanvas.itemIndex += 2) > GameCanvas.frameTable[GameCanvas.stageIndex].length - 1) {
                        GameCanvas.itemIndex = GameCanvas.frameTable[GameCanvas.stageIndex].length - 1;
                    }
                    GameCanvas.needsRedraw = true;
                }
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex8) {}
                GameCanvas.needsRedraw = true;
            }
        }
        // The second soft-key label appears only while an item is focused.
        if (GameCanvas.itemIndex != -1) {
            setMenuLayout(2, 0, false);
        }
        else {
            setMenuLayout(2, -1, false);
        }
        if (GameCanvas.keyStates[18] > 0 || GameCanvas.keyStates[15] > 0 || GameCanvas.keyStates[6] > 0) {
            if (GameCanvas.itemIndex > -1) {
                GameCanvas.flagBeta = false;
                GameCanvas.flagAlpha = false;
                // A nonzero frameBuffers entry skips the cost checks entirely, so neither flag is
                // set for that item.
                GameCanvas.flagGamma = (GameCanvas.frameBuffers[GameCanvas.stageIndex][GameCanvas.itemIndex] != 0);
                final int readItemCost = readItemCost(GameCanvas.itemIndex);
                if (!GameCanvas.flagGamma) {
                    if (GameCanvas.costCurrency == 1 && GameCanvas.bestScore < readItemCost) {
                        GameCanvas.flagBeta = true;
                    }
                    else if (GameCanvas.costCurrency == 0 && GameCanvas.coins < readItemCost) {
                        // With currency 0, a coin shortfall sets flagAlpha only when bestScore *
                        // 50000 covers it; otherwise it sets flagBeta. With coins 30000, cost
                        // 100000 and bestScore 1, the shortfall of 70000 exceeds 50000, so
                        // flagBeta is set. With bestScore 2, flagAlpha is set instead.
                        if (readItemCost - GameCanvas.coins > GameCanvas.bestScore * 50000) {
                            GameCanvas.flagBeta = true;
                        }
                        else {
                            GameCanvas.flagAlpha = true;
                        }
                    }
                }
                // Stage 0 confirms to screen 71 and every other stage to screen 70.
                if (GameCanvas.stageIndex < 1) {
                    setScreen(71);
                }
                else {
                    setScreen(70);
                }
                try {
                    if (!GameUtil.isChannelBusy(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex9) {}
            }
        }
        else if (GameCanvas.keyStates[19] > 0) {
            if (!GameUtil.isChannelBusy(0)) {
                GameUtil.stopSound();
                GameUtil.playSound(14, 0, 1);
            }
            // Only 68, 93 or 65 are accepted as a back target; anything else returns to 18.
            if (GameCanvas.alternateOption == 68 || GameCanvas.alternateOption == 93 || GameCanvas.alternateOption == 65) {
                GameCanvas.nextScreen = GameCanvas.alternateOption;
            }
            else {
                GameCanvas.nextScreen = 18;
            }
        }
        // A pending screen change replaces this frame's drawing.
        if (GameCanvas.nextScreen != -1) {
            setScreen(GameCanvas.nextScreen);
        }
        else {
            // (320 - (itemCount-1)*55) >> 1 centres the tabs, which are spaced 55 apart. One tab
            // gives 160; two give 265 >> 1 = 132.
            final int n = 320 - (GameCanvas.itemCount - 1) * 55 >> 1;
            // Repaint only after a change. The flag is cleared at the end so that idle frames draw
            // nothing.
            if (GameCanvas.needsRedraw) {
                paintBackground(false);
                GameCanvas.g.setColor(8390664);
                Sprite.fillArea(GameCanvas.g, 0, 24, 320, 15);
                GameCanvas.fonts[0].setFrame(2);
                formatScore(GameCanvas.coins, -1);
                GameCanvas.fonts[0].draw(GameCanvas.g, GameCanvas.stringbuf.toString(), 30, 31, 6);
                GameCanvas.sprites[36].draw(GameCanvas.g, 17, 5, 25, 0);
                for (int i = 0; i < GameCanvas.itemCount; ++i) {
                    if (i == GameCanvas.stageIndex) {
                        GameCanvas.sprites[35].draw(GameCanvas.g, 0, n + i * 55, 65, 0);
                    }
                    else {
                        GameCanvas.sprites[35].draw(GameCanvas.g, 1, n + i * 55, 65, 0);
                    }
                    GameCanvas.sprites[37].draw(GameCanvas.g, GameCanvas.bonusTypes[i], n + i * 55 + 1, 66, 0);
                }
                if (GameCanvas.stageIndex == 1) {
                    // two-column grid
                    final int n2 = (GameCanvas.frameTable[1].length > 2) ? 0 : 22;
                    // Icons are read two entries further on only when stage 1 has exactly two
                    // entries and the first is 4000000. Other tables read icons at their own
                    // index.
                    final int length3 = (GameCanvas.frameTable[1].length == 2 && GameCanvas.frameTable[1][0] == 4000000) ? GameCanvas.frameTable[1].length : 0;
                    for (int j = 0; j < GameCanvas.frameTable[GameCanvas.stageIndex].length; ++j) {
                        if (j == GameCanvas.itemIndex) {
                            GameCanvas.g.setColor(16777215);
                            // Cell origin: column j%2 sits at x 10 or 165, and row j/2 at y 90 +
                            // 50*row. For example, j = 3 gives (165, 140).
                            Sprite.drawBox(GameCanvas.g, 10 + j % 2 * 155, 90 + j / 2 * 50 + n2, 145, 45);
                        }
                        fillGradientSteps(GameCanvas.g, 11 + j % 2 * 155, 90 + j / 2 * 50 + 1 + n2, 144, 44, 3342336, 0, 5, 3);
                        final int index = j + length3;
                        GameCanvas.sprites[36].draw(GameCanvas.g, GameCanvas.itemIcons[GameCanvas.stageIndex][index], 12 + j % 2 * 155, 98 + j / 2 * 50 - 6 + n2, 0);
                        if (GameCanvas.frameBuffers[GameCanvas.stageIndex][j] == 1) {
                            GameCanvas.sprites[36].draw(GameCanvas.g, 22, 12 + j % 2 * 155, 98 + j / 2 * 50 + n2, 0);
                        }
                        GameCanvas.sprites[36].draw(GameCanvas.g, (j % 2 == 0) ? 17 : 12, 12 + j % 2 * 155 + 38 + ((j % 2 == 0) ? 0 : 15), 90 + j / 2 * 50 + 28 + n2, 0);
                        final String rankLabel = getRankLabel(GameCanvas.stageIndex, j, false);
                        GameCanvas.fonts[0].setFrame(1);
                        measureText(wrapText(rankLabel, 0, 300), 0, 10 + j % 2 * 155 + 75 + 20, 90 + j / 2 * 50 + 28 - -7 + n2, 3);
                        final int readItemCost2 = readItemCost(j);
                        String s;
                        // Currency -1 shows no price. A frameBuffers value of 1 shows "-" instead
                        // of a price.
                        if (GameCanvas.costCurrency == -1) {
                            s = null;
                        }
                        else if (GameCanvas.frameBuffers[GameCanvas.stageIndex][j] == 1) {
                            s = "-";
                        }
                        else {
                            final int n3 = readItemCost2;
                            formatScore(readItemCost2, -1);
                            s = GameCanvas.stringbuf.toString();
                        }
                        GameCanvas.fonts[0].setFrame(2);
                        measureText(wrapText(s, 0, 72), 0, 80 + j % 2 * 155, 90 + j / 2 * 50 + 12 + n2, 3);
                    }
                }
                else {
                    // single-column list scrolled two rows at a time
                    if (GameCanvas.killCount - GameCanvas.itemIndex <= 0) {
                        if (GameCanvas.itemIndex >= 2 + GameCanvas.marqueeDir) {
                            ++GameCanvas.marqueeDir;
                            if (GameCanvas.itemIndex >= GameCanvas.frameTable[GameCanvas.stageIndex].length) {
                                GameCanvas.marqueeDir = GameCanvas.frameTable[GameCanvas.stageIndex].length - 1;
                            }
                        }
                    }
                    else if (GameCanvas.killCount - GameCanvas.itemIndex > 0 && GameCanvas.itemIndex < GameCanvas.marqueeDir) {
                        --GameCanvas.marqueeDir;
                        if (GameCanvas.itemIndex <= 0) {
                            GameCanvas.marqueeDir = 0;
                        }
                    }
                    // The loop runs from marqueeDir to length - missCount, which is marqueeDir +
                    // 1, so two rows are drawn. With length 5 and marqueeDir 2, missCount is 2 and
                    // rows 2 and 3 are shown. When marqueeDir is the last row, missCount would be
                    // 0; bumping it to 1 limits the loop to that single row.
                    GameCanvas.missCount = GameCanvas.frameTable[GameCanvas.stageIndex].length - 1 - GameCanvas.marqueeDir;
                    if (GameCanvas.missCount <= 0) {
                        ++GameCanvas.missCount;
                    }
                    for (int k = 0 + GameCanvas.marqueeDir; k <= GameCanvas.frameTable[GameCanvas.stageIndex].length - GameCanvas.missCount; ++k) {
                        drawOutline(0, 0, 320, 240);
                        // n4 is the on-screen slot, 0 for top and 1 for bottom. An odd marqueeDir
                        // flips the parity so the first visible row always takes slot 0. For
                        // example, with marqueeDir 3, row 3 gives (3+1)%2 = 0.
                        int n4 = k % 2;
                        if (GameCanvas.marqueeDir % 2 != 0) {
                            n4 = (k + 1) % 2;
                        }
                        if (k == GameCanvas.itemIndex) {
                            GameCanvas.g.setColor(16777215);
                            Sprite.drawBox(GameCanvas.g, 10, 90 + n4 * 50, 300, 45);
                        }
                        fillGradientSteps(GameCanvas.g, 11, 90 + n4 * 50 + 1, 299, 44, 3342336, 0, 5, 3);
                        GameCanvas.sprites[36].draw(GameCanvas.g, GameCanvas.itemIcons[GameCanvas.stageIndex][k], 18, 98 + n4 * 50 - 2, 0);
                        if (GameCanvas.frameBuffers[GameCanvas.stageIndex][k] == 1) {
                            GameCanvas.sprites[36].draw(GameCanvas.g, 22, 12, 98 + n4 * 50, 0);
                        }
                        final String rankLabel2 = getRankLabel(GameCanvas.stageIndex, k, false);
                        GameCanvas.fonts[0].setFrame(1);
                        measureText(wrapText(rankLabel2, 0, 240), 0, 172, 90 + n4 * 50 - -7 + 29, 3);
                        final int readItemCost3 = readItemCost(k);
                        String s2;
                        int n6;
                        if (GameCanvas.costCurrency == -1) {
                            s2 = null;
                            n6 = 18;
                        }
                        else {
                            if (GameCanvas.frameBuffers[GameCanvas.stageIndex][k] == 1) {
                                s2 = "-";
                            }
                            else {
                                final int n7 = readItemCost3;
                                formatScore(readItemCost3, -1);
                                s2 = GameCanvas.stringbuf.toString();
                            }
                            n6 = ((GameCanvas.costCurrency == 1) ? 12 : 17);
                        }
                        // Frame 18 marks that no currency icon is drawn.
                        if (n6 != 18) {
                            GameCanvas.sprites[36].draw(GameCanvas.g, n6, 124, 96 + n4 * 50, 0);
                        }
                        GameCanvas.fonts[0].setFrame(2);
                        drawText(s2, 0, 185, 90 + n4 * 50 + 6, 1);
                    }
                }
                GameCanvas.g.setColor(16777215);
                Sprite.fillArea(GameCanvas.g, 0, 189, 320, 1);
                fillGradient(GameCanvas.g, 0, 192, 320, 51, 0, 16711680, 3);
                GameCanvas.fonts[0].setFrame(2);
                measureText(wrapText(GameUtil.getString(447 + GameCanvas.stageIndex), 0, 300), 0, 160, 196, 17);
                GameCanvas.fonts[0].setFrame(1);
                // The description line is drawn only for a focused item and uses the same indices
                // as frameTable.
                if (GameCanvas.itemIndex >= 0) {
                    measureText(wrapText(GameUtil.getString(GameCanvas.enemySpawns[GameCanvas.stageIndex][GameCanvas.itemIndex]), 0, 300), 0, 160, 212, 17);
                }
                if (GameCanvas.itemIndex == -1 && GameCanvas.stageIndex == 1) {
                    measureText(wrapText(GameUtil.getString(460), 0, 308), 0, 160, 212, 17);
                }
                GameCanvas.needsRedraw = false;
            }
        }
    }

    private static void drawLoading() {
        // The static screen is painted once, with animTick reset. The screen is left for 71 once
        // animTick reaches 6.
        if (GameCanvas.firstFrame) {
            GameCanvas.animTick = 0;
            drawOutline(0, 0, 320, 240);
            GameCanvas.g.setColor(0);
            fillClipRect(0, 0, 320, 240);
            setMenuLayout(-1, -1, false);
            GameCanvas.fonts[0].setFrame(1);
            GameCanvas.sprites[35].draw(GameCanvas.g, 4, 160, 120, 0);
            measureText(getLocalizedText(423) + "\n" + wrapText(getLocalizedText(478), 0, 310), 0, 160, 110, 17);
        }
        if (GameCanvas.animTick > 5) {
            setScreen(71);
        }
    }
}
