import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is held in static fields, so every instance shares one game.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] layoutPoints = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] altMenuLabels = {7, 8};
    private static int[] menuLabels = {3, 4};
    private static int levelCount;
    /**
     * Assigns levelOrder and levelCount as side effects of this initializer. With six rows,
     * levelCount is 6 and lastLevelIndex is 5.
     */
    private static int lastLevelIndex = (levelCount = (levelOrder = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}}).length) - 1;
    /**
     * Also assigns layoutTable. Its nine rows give a layoutCount of 9.
     */
    private static int layoutCount = (layoutTable = new int[][]{{0, 0, 18}, {1, 0, 19}, {2, 0, 20}, {3, 0, 21}, {4, 0, 22},
            {5, 0, 18}, {6, 0, 24}, {7, 0, 25}, {8, 0, 26}}).length;
    private static int[] scratch = new int[16];
    private static int cursor;
    private static int animPhase = 0;
    private static int animStep = 0;
    private static int[] carCodes = {30, 29, 31, 33, Integer.MIN_VALUE};
    private static int[] altKeyCodes = {30, 29, 31, 33};
    private static boolean pendingRedraw = false;
    static Graphics graphics = null;
    private static Image backBuffer = null;
    static byte[] keyStates;
    private static byte[] dataBuf;
    private static byte[] stateBytes;
    private static int animTick = 0;
    private static int frameCounter = 0;
    private static int scrollTimer;
    private static int menuCursor;
    private static boolean dirty;
    private static boolean dirty2;
    private static boolean fastMode;
    private static boolean firstFrame;
    private static boolean debugInput;
    private static int difficulty;
    private static byte[] dataBuffer;
    private static int[] menuCursor3;
    private static boolean[] flags;
    static int gameMode;
    private static int[][][] animData;
    private static boolean animLooping;
    static int coinCount;
    private static long elapsedTicks;
    private static int scrollX;
    static Sprite[] sprites;
    private static byte[][] enemyFrames;
    private static Image[][] frameImages;
    private static Sprite[] fonts;
    private static short[][] enemyData;
    static int cameraY2;
    static int carImageIndex;
    static int bodyHeight;
    static int offsetX;
    static int lastAction;
    static int offset;
    static int[] curveOffsets;
    static int[] bonusY;
    private static short[] drawCountsB;
    private static int[][] highScores2;
    private static int[] itemSlots;
    public static boolean hasSaveSlot;
    private static boolean carUnlocked;
    private static int nextScreen;
    private static boolean needsRedraw;
    private static String headerText;
    static boolean muted;
    private static int focusItem;
    private static int bonusPoints2;
    private static int cursorValue;
    private static int coins;
    private static int[] itemData;
    private static int idleTime;
    private static int[] actionFlags;
    private static StringBuffer textBuffer;
    private static int cursorColumn;
    private static final int[] defaultMenu;
    private static int selectedOption;
    private static int alternateOption;
    private static String hintText2;
    private static int choiceIndex2;
    private static boolean choiceToggle;
    private static int[] sequenceTable;
    private static int eventCounter;
    private static int unlockMask;
    private static int[] enemyHealth;
    private static int lives;
    private static int bonusTimer;
    private static int[] animPos;
    private static int[] animVel;
    public static int distance;
    private static boolean gameOverFlag;
    private static boolean inMenu;
    private static boolean inGame;
    private static int earnedThisRound;
    private static int bestScore;
    private static String[] charTable;
    private static boolean expandTokens;
    private static int counterA;
    private static int[][] frameTable;
    private static byte[][] frameBuffers;
    private static int animTimer;
    private static int mp;
    private static int attack;
    private static int clearedMask;
    private static int fadeTimer3;
    private static int carMask;
    private static int comboCount2;
    private static int comboTimer2;
    private static int bulletCount;
    private static int counter1;
    private static int bitMask;
    private static int counter3;
    private static boolean bonusAwarded;
    private static boolean hasKey;
    private static boolean aboutShown;
    private static boolean hasRing;
    private static boolean hasBadge;
    private static boolean autoSave;

    // Builds the value with zero-padded thousand groups, optionally followed by a unit text.
    private static void formatScore(int value, int unitId) {
        int remaining = value;
        textBuffer.delete(0, textBuffer.length());
        if (remaining < 0) {
            remaining = -remaining;
            textBuffer.append('-');
        }
        String sep = "";
        int millions;
        // With an empty separator the groups are joined directly: 1234567 gives "1234567", 1000005
        // gives "1000005" and 1005 gives "1005". Only the leading group is unpadded.
        if ((millions = remaining / 1000000) != 0) {
            textBuffer.append(millions);
            textBuffer.append(sep);
            remaining -= millions * 1000000;
        }
        int thousands;
        if ((thousands = remaining / 1000) != 0) {
            if (millions != 0) {
                appendPadded(thousands);
            } else {
                textBuffer.append(thousands);
            }
            textBuffer.append(sep);
            remaining -= thousands * 1000;
        } else if (millions != 0) {
            appendPadded(thousands);
            textBuffer.append(sep);
        }
        if (thousands == 0 && millions == 0) {
            textBuffer.append(remaining);
        } else {
            appendPadded(remaining);
        }
        String built = textBuffer.toString();
        int unit = unitId;
        String copy = built;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(copy);
        // A unitId of -1 means no unit text.
        if (unit != -1) {
            textBuffer.append(" " + GameUtil.getText(unit));
        }
    }

    /**
     * Pads values from 0 to 999 to three digits: 5 gives "005" and 42 gives "042".
     */
    private static void appendPadded(int value) {
        if (value < 100) {
            textBuffer.append(0);
        }
        if (value < 10) {
            textBuffer.append(0);
        }
        textBuffer.append(value);
    }

    private static void drawText(String text, int x, int y, int w) {
        try {
            // Drawing exceptions are discarded so that a failed string does not stop the frame. An
            // anchor of 0 counts as top-left.
            graphics.drawString(text, 5, y, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void setDrawColor(int color) {
        graphics.setColor(color);
    }

    private static void fillRect(int x, int y, int w, int h) {
        Sprite.fillBox(graphics, x, y, w, h);
    }

    private static void drawOutline(int x, int y, int w, int h) {
        Sprite.drawBox(graphics, x, y, w, h);
    }

    private static void drawFrame(int x, int y, int w, int h) {
        Sprite.drawFrame(graphics, x, y, w, h);
    }

    // Replaces "$x" tokens with entries of charTable ("$$" gives a literal '$').
    private static String getLocalizedText(int id) {
        String text;
        if ((text = GameUtil.getText(id)) == null) {
            return null;
        }
        if (expandTokens) {
            String source = text;
            StringBuffer buffer = new StringBuffer();
            int length = source.length();
            for (int i = 0; i < length; i++) {
                // Digits select entries 0 to 9 and letters select entries 10 to 35, with upper and
                // lower case sharing one entry, so charTable needs 36 entries for letter tokens.
                // An unknown character after '$' drops both characters, and a trailing '$' is
                // dropped.
                if ('$' == source.charAt(i)) {
                    if (i >= length - 1) {
                        break;
                    }
                    char next;
                    if ((next = source.charAt(i + 1)) == '$') {
                        buffer.append('$');
                    } else if (next >= '0' && next <= '9') {
                        buffer.append(charTable[next - 48]);
                    } else if (next >= 'A' && next <= 'Z') {
                        buffer.append(charTable[next - 65 + 10]);
                    } else if (next >= 'a' && next <= 'z') {
                        buffer.append(charTable[next - 97 + 10]);
                    }
                    i++;
                } else {
                    buffer.append(source.charAt(i));
                }
            }
            text = buffer.toString();
            // Expansion is one-shot, so expandTokens must be set again before each lookup that
            // needs it. A missing text returns null and leaves the flag set.
            expandTokens = false;
            return text;
        }
        return text;
    }

    private static void drawLine(int x, int y, int w, int h) {
        Sprite.drawLine(graphics, x, y, w, h);
    }

    private static void drawMenuCursor(boolean selected, int x, int y, boolean flag) {
        int unusedFrame = 0;
        // The frame alternates every four ticks, between 2 and 3, or between 6 and 7 when
        // selected.
        int frame = animTick % 8 < 4 ? 2 : 3;
        if (selected) {
            frame = animTick % 8 < 4 ? 6 : 7;
        }
        sprites[31].paint(graphics, frame, x, 113, 0);
    }

    private static void setHint(int id, int dz1, int dy1) {
        // The third argument becomes the confirm target and the second becomes the cancel target,
        // the reverse of the parameter order.
        selectedOption = dy1;
        alternateOption = dz1;
        hintText2 = GameUtil.getText(id);
    }

    private static void updateStatusScreen() {
        if (firstFrame || pendingRedraw) {
            needsRedraw = true;
            setMenuLayout(-1, 0, false);
            // Each visit starts with the second choice highlighted.
            choiceIndex2 = 1;
            nextScreen = -1;
            pendingRedraw = false;
        }
        int focus = currentSpriteIndex();
        if (needsRedraw | dirty2) {
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            sprites[35].paint(graphics, 5, 160, 120, 0);
            fonts[0].setStyle(1);
            checkFlag(focus);
            // The two-choice prompt appears only once the focused item has expired or the cancel
            // target is 65. Otherwise a single button is shown, and any confirm leads to
            // alternateOption.
            if (!isExpired(focus) && alternateOption != 65) {
                measureText(wrapText(GameUtil.getText(470), 0, 200), 0, 160, 95, 3);
                sprites[31].paint(graphics, 23, 160, 145, 0);
                drawTextAt(GameUtil.getText(1), 0, 160, 145, 3);
            } else {
                measureText(wrapText(hintText2, 0, 200), 0, 160, 95, 3);
                sprites[31].paint(graphics, 23, 160, choiceIndex2 == 0 ? 125 : 145, 0);
                drawTextAt(GameUtil.getText(4), 0, 160, 125, 3);
                drawTextAt(GameUtil.getText(3), 0, 160, 145, 3);
            }
            needsRedraw = false;
        }
        // Holding a direction flips the choice only once. Releasing all four direction keys
        // re-arms the toggle.
        if (keyStates[11] <= 0 && keyStates[3] <= 0 && keyStates[12] <= 0 && keyStates[9] <= 0) {
            choiceToggle = true;
        } else {
            checkFlag(focus);
            if (isExpired(focus) || alternateOption == 65) {
                if (choiceToggle) {
                    choiceIndex2 = 1 - choiceIndex2;
                }
                choiceToggle = false;
                needsRedraw = true;
            }
        }
        // Without a confirm key the screen stays, unless an earlier frame has already chosen a
        // target.
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (nextScreen != -1) {
                setScreen(nextScreen);
                return;
            }
            return;
        }
        // Choice 1 in two-choice mode goes to the confirm target with sound 8. Every other confirm
        // goes to the cancel target with sound 14.
        if (choiceIndex2 == 1) {
            checkFlag(focus);
            if (isExpired(focus) || alternateOption == 65) {
                if (!GameUtil.isSoundPlaying(0)) {
                    GameUtil.playSound(8, 0, 1);
                }
                nextScreen = selectedOption;
                setScreen(nextScreen);
                // Resets the prompt text to 479 while keeping both targets for the next visit.
                setHint(479, alternateOption, selectedOption);
                // Clears the keys so the same press does not act on the new screen.
                clearKeyState();
                return;
            }
        }
        if (!GameUtil.isSoundPlaying(0)) {
            GameUtil.playSound(14, 0, 1);
        }
        nextScreen = alternateOption;
        setScreen(nextScreen);
        setHint(479, alternateOption, selectedOption);
        clearKeyState();
    }

    private static void updateTitleMenu() {
        if (firstFrame) {
            needsRedraw = true;
            setMenuLayout(-1, 0, false);
            setOptions(defaultMenu);
            nextScreen = -1;
        }
        if (inGame) {
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            paintBackground(false);
            sprites[35].paint(graphics, 2, 160, 120, 0);
            fonts[0].setStyle(1);
            String title;
            measureText(title = wrapText(GameUtil.getText(463), 0, 210), 0, 160, 120, 3);
            setMenuLayout(-1, 0, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                inGame = false;
                nextScreen = 75;
                dirty = true;
            }
            return;
        }
        if (dirty2) {
            idleTime = 0;
        }
        moveSelection(frameCounter, true);
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            // Only the low 28 bits of an option entry hold its action id. The top four bits are
            // ignored in the comparison.
            if ((actionFlags[idleTime] & 0xfffffff) == 4) {
                if (!GameUtil.isSoundPlaying(0)) {
                    GameUtil.playSound(14, 0, 1);
                }
                nextScreen = 75;
            } else if ((actionFlags[idleTime] & 0xfffffff) == 3) {
                if (!GameUtil.isSoundPlaying(0)) {
                    GameUtil.playSound(8, 0, 1);
                }
                coins = 0;
                distance = 0;
                animLooping = true;
                bonusAwarded = false;
                scratch[8] = 0;
                // Overrides the zero set above, so a new game always starts with 50000 coins.
                coins = 50000;
                animTimer = 0;
                mp = 0;
                attack = 0;
                clearedMask = 0;
                fadeTimer3 = 0;
                carMask = 0;
                resetState(0, true);
                lives = 0;
                autoSave = false;
                // The first nine values are stored as 20.12 fixed point, so 3 becomes 12288. The
                // other nine are copied unshifted. animPos and LevelData.initialValues need at
                // least 18 entries.
                for (int i = 0; i < 18; i++) {
                    if (i < 9) {
                        animPos[i] = LevelData.initialValues[i] << 12;
                    } else {
                        animPos[i] = LevelData.initialValues[i];
                    }
                }
                animVel = new int[6];
                for (int i = 0; i < 6; i++) {
                    animVel[i] = 0;
                }
                comboCount2 = 0;
                for (int i = 0; i < 2; i++) {
                    initPlayer(i, 0);
                }
                bulletCount = 0;
                comboTimer2 = 0;
                eventCounter = 0;
                bonusPoints2 = 0;
                cursorValue = 0;
                counter1 = 1;
                bitMask = 1;
                counter3 = 1;
                for (int i = 0; i < itemSlots.length; i++) {
                    itemSlots[i] = 0;
                }
                bestScore = 10;
                counterA = 0;
                // The bounds come from frameTable but the writes go to frameBuffers, so
                // frameBuffers must be at least as large in both dimensions.
                for (int i = 0; i < frameTable.length; i++) {
                    for (int j = 0; j < frameTable[i].length; j++) {
                        frameBuffers[i][j] = 0;
                    }
                }
                saveGame2();
                enemyHealth = new int[9];
                initStage();
                if (0 < itemData.length) {
                    int item;
                    checkFlag(item = itemData[1]);
                    focusItem = itemData[1];
                    cursorColumn = 0;
                    cursorValue = 0;
                }
                // From the next frame, the inGame branch above shows message 463 until a confirm
                // key sends the player to screen 75.
                inGame = true;
            }
        }
        // Switching before drawing keeps the menu from painting on the frame it leaves.
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (needsRedraw) {
            paintBackground(false);
            drawTitleMessage(459);
            needsRedraw = false;
        }
        drawVerticalArrows(160, 150, 220);
    }

    private static void drawTitleMessage(int id) {
        if (id == 459) {
            // Difficulty 7 allows the full 320-pixel width.
            if (difficulty != 7) {
                measureText(wrapText(GameUtil.getText(id), 0, 290), 0, 160, 90, 3);
            } else {
                measureText(wrapText(GameUtil.getText(id), 0, 320), 0, 160, 90, 3);
            }
        } else {
            String message = wrapText(GameUtil.getText(id), 0, 200);
            fonts[0].setStyle(4);
            fonts[0].drawString(graphics, message, 160, 90, 17);
        }
        fonts[0].setStyle(1);
        // The pause screen (26) draws its list at y 125; every other message puts it at y 180.
        if (id != 26) {
            paintItemList(180);
            return;
        }
        paintItemList(125);
    }

    private static void updatePauseMenu() {
        if (firstFrame) {
            needsRedraw = true;
            int headerId = 27;
            headerText = GameUtil.getText(27);
            setMenuLayout(-1, 1, false);
            setOptions(defaultMenu);
            nextScreen = -1;
        }
        moveSelection(frameCounter, true);
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            // Option 4 continues to screen 18 and option 3 returns to screen 0. A failure while
            // playing the sound is ignored.
            if ((actionFlags[idleTime] & 0xfffffff) == 4) {
                try {
                    GameUtil.playSound(14, 0, 1);
                } catch (Exception e) {}
                nextScreen = 18;
            } else if ((actionFlags[idleTime] & 0xfffffff) == 3) {
                setScreen(0);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        boolean changed;
        if (changed = needsRedraw | dirty2) {
            graphics.setColor(0);
            drawBackground(0, 0, 320, 240);
            sprites[35].paint(graphics, 5, 160, 120, 0);
            needsRedraw = false;
            drawTitleMessage(26);
        }
    }

    private static void resetStats() {
        enemyHealth = new int[9];
    }

    private static void initStage() {
        unlockLevel(sequenceTable[1]);
    }

    private static void unlockLevel(int bit) {
        // Java masks the shift count to five bits, so bit 32 sets bit 0 again. Bits should be kept
        // between 0 and 31.
        unlockMask |= 1 << bit;
    }

    private static boolean isLevelUnlocked(int bit) {
        if ((unlockMask & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    private static void updateMainMenu(int unused) {
        if (firstFrame) {
            setMenuLayout(-1, 1, false);
        }
        if (dirty2) {
            idleTime = 0;
        }
        // Set on every call, so the full repaint below runs each frame.
        dirty = true;
        int unusedRow = 0;
        int unusedColumn = 0;
        if (dirty || fastMode) {
            if (firstFrame || debugInput || fastMode) {
                int[] menuCursorCopy = menuCursor3;
                menuCursor3[1] = 0;
                menuCursorCopy[0] = 0;
            }
            flags[0] = true;
        }
        if (dirty) {
            fillClipRect(0, 0, 320, 240);
            fonts[0].setStyle(1);
            int y = 60;
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            y += 7;
            fonts[0].setStyle(2);
            drawIcon(78, 0, 160, 55, 3);
            fonts[0].setStyle(1);
            y += 28;
            for (int row = 0; row < 2; row++) {
                drawMenuItem2(y, row);
                y += 23;
            }
            dirty = false;
            flags[0] = false;
        } else if (flags[0]) {
            graphics.setColor(0);
            Sprite.fillBox(graphics, 0, 85, 122, 70);
            if (flags[1]) {
                Sprite.fillBox(graphics, 130, 111 + menuCursor3[0] * 23, 190, 18);
            }
            drawMenuItem2(120 + menuCursor3[0] * 23, menuCursor3[0]);
            if (menuCursor3[0] != menuCursor3[1]) {
                drawMenuItem2(120 + menuCursor3[1] * 23, menuCursor3[1]);
            }
            flags[0] = false;
        }
        // Remembers this frame's row so that a partial repaint can redraw both the old and the new
        // row.
        menuCursor3[1] = menuCursor3[0];
        if (handleKeyInput(0, menuLabels.length, 11, 12, true)) {
            switch (menuCursor3[0]) {
                case 0:
                    setScreen(41);
                    break;
                case 1:
                    {
                        // A saved slot counts only while gameMode is not negative; otherwise
                        // screen 18 is shown.
                        if (hasSaveSlot && gameMode >= 0) {
                            setScreen(66);
                        } else {
                            setScreen(18);
                        }
                        GameUtil.playSound(0, 0, 1);
                        break;
                    }
                default:
                    break;
            }
            clearPrompt();
        }
    }

    private static void drawMenuItem2(int y, int row) {
        // A pending redraw moves a cursor on row 0 to row 1 once. The flag is consumed by
        // whichever row is drawn next.
        if (menuCursor3[0] == 0 && pendingRedraw) {
            menuCursor3[0] = 1;
        }
        pendingRedraw = false;
        if (menuCursor3[0] == row) {
            sprites[31].paint(graphics, 23, 160, y, 0);
        }
        fonts[0].setStyle(1);
        drawIcon(menuLabels[row], 0, 160, y, 3);
    }

    private static void updateGameOver() {
        if (firstFrame) {
            hasSaveSlot = false;
            headerText = "";
            setMenuLayout(-1, 1, false);
            needsRedraw = true;
        }
        // Leaves only when a confirm key is down and all three conditions hold; otherwise the
        // screen stays.
        if ((keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) && !carUnlocked && allMarked() && autoSave) {
            setScreen(101);
        }
        if (needsRedraw | dirty2) {
            paintBackground(true);
            String text = wrapText(GameUtil.getText(471), 0, 200);
            drawPrompt();
            fonts[0].drawWrapped(graphics, text, 160, 130, 3);
        }
    }

    private static void updateEndScreen() {
        if (firstFrame) {
            hasSaveSlot = false;
            headerText = "";
            setMenuLayout(-1, 1, false);
            needsRedraw = true;
        }
        if (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            setScreen(4);
        }
        if (needsRedraw | dirty2) {
            paintBackground(true);
            String text = wrapText(GameUtil.getText(472), 0, 200);
            drawPrompt();
            fonts[0].drawWrapped(graphics, text, 160, 130, 3);
        }
    }

    private static void initHighScores() {
        // highScores2 needs at least ten rows of two entries.
        for (int i = 0; i < 10; i++) {
            highScores2[i][0] = GameUtil.randomInt(0, 2048);
            highScores2[i][1] = GameUtil.randomInt(0, 50);
        }
    }

    // Converts a 20.12 fixed-point value into display units.
    private static int toScreenUnits(int value) {
        if (value == 0) {
            return 0;
        }
        int units;
        if (animLooping) {
            // The products must stay in int range, so value can be up to about 59,652,323 here and
            // up to about 959,984 in the branch below. For 4096 (1.0) this branch gives 147456 /
            // 10 = 14745, shifted to 3; the other branch gives 9162, shifted to 2.
            units = (value * 36) / 10 >> 12;
        } else {
            units = value * 2237 / 1000 >> 12;
        }
        return units;
    }

    private static void showBonusResults() {
        if (bonusTimer != 0) {
            int shown = 0;
            headerText = GameUtil.getText(42);
            paintBackground(false);
            // Loaded on demand from archive "/5" and released again once every bit is cleared. A
            // load error is printed and not rethrown.
            if (sprites[43] == null) {
                try {
                    GameUtil.openArchive("/5");
                    ensureSprite(43, false);
                    GameUtil.closeArchive();
                } catch (Exception e) {
                    Exception error = e;
                    e.printStackTrace();
                }
            }
            int bit;
            // Up to three set bits of bonusTimer are listed per page, highest bit first, with rows
            // 41 pixels apart. With bits 8, 5, 3 and 1 set, the rows show 8, 5 and 3 and the loop
            // leaves bit at 2. The clear below then removes bits 3 to 8, and bit 1 stays for the
            // next page.
            for (bit = 8; bit >= 0 && shown < 3; bit--) {
                if (isBitSet(bonusTimer, bit)) {
                    int carImage = getCarImageIndex(bit);
                    sprites[43].paint(graphics, carImage, 66, 73 + shown * 41, 0);
                    int time;
                    String label;
                    measureText(label = wrapText(GameUtil.getText(time = getTrackTime(bit)), 0, 120), 0, 125, 73 + shown * 41, 2);
                    shown++;
                }
            }
            setMenuLayout(-1, 1, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                // clear only the bits shown on this page
                for (bit++; bit < 9; bit++) {
                    bonusTimer &= ~(1 << bit);
                }
            }
        }
        if (bonusTimer == 0) {
            sprites[43] = null;
            // Any of the four flags sends the player to screen 83 instead of the stored target.
            if ((!hasKey && !aboutShown && !hasRing && !hasBadge ? 0 : 1) != 0) {
                menuCursor = 83;
            }
            // Fires only once, because autoSave and gameOverFlag stay set. Screen 7 then takes
            // precedence over 83.
            if (!carUnlocked && allMarked() && !autoSave && !gameOverFlag) {
                autoSave = true;
                gameOverFlag = true;
                inMenu = true;
                menuCursor = 7;
            }
            earnedThisRound = 0;
            muted = false;
            setScreen(menuCursor);
        }
    }

    private static boolean isBitSet(int value, int bit) {
        if ((value >> bit & 1) == 1) {
            return true;
        }
        return false;
    }
}
