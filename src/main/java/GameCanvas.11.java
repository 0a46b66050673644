import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Row index to text id for the main menu. The length sets how many items the cursor cycles
     * through.
     */
    private static int[] levelYs = {78, 1, 4, 2, 3, 5, 6};

    private static int[] animFrames3 = {7, 8};

    private static int[] scratch = new int[16];

    private static int[] keyCodes = {0x001E, 0x001D, 0x001F, 0x0021, Integer.MIN_VALUE};
    private static int[] carCodesExtended = {0x001E, 0x001D, 0x001F, 0x0021, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static int[] altKeyCodes = {0x001E, 0x001D, 0x001F, 0x0021};

    private static boolean needsRedraw2 = false;

    static Graphics graphics = null;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    static byte[] keyStates;
    private static byte[] dataBuf;

    static boolean paused = false;
    private static int frameDelta = 0;
    private static int keyCode;
    private static byte phase;
    private static boolean dirty;
    private static boolean dirty2;
    private static boolean fastMode;
    private static boolean firstFrame;
    private static boolean debugInput;
    static int frameDelta2;

    private static Graphics overlayGraphics;

    private static int difficulty;
    private static boolean paused3;
    private static Image aboutImage;
    private static byte[] dataBuffer;
    private static int[] menuCursor3;
    private static boolean keysActive;
    private static boolean[] flags;

    static int gameMode;
    private static int lastKey;
    static boolean dataSaved;
    private static String currentText;
    private static String bannerText;
    private static boolean hasSave;
    private static boolean animLooping;
    static boolean musicOn;
    static boolean vibrationOn;
    private static boolean busy;
    //Images
    static Sprite[] sprites;
    private static Graphics bannerGraphics;
    private static Sprite[] fonts;


    private static boolean braking;


    private static String bannerText2;

    static int cameraX3;
    static int scrollX2;

    static int bodyHeight;
    static int offsetX;
    static int lastAction;
    static int offset;
    static boolean isFull;
    static int bossTimer;
    private static String resourcePath;
    private static boolean hasBonus;
    private static int currentIcon;
    private static int[] segmentTimes;

    private static int popupType;
    private static int popupTimer2;
    private static int popupFrame;


    private static int[] durations;
    private static int currentStep;
    private static int stepTimer;
    private static int choiceIndex;
    private static int barLeft;
    private static int barTarget;
    private static int barMid;


    private static int baseScore;
    private static int bonusScore;
    static int bonusCount;
    static int bonusPoints;
    private static int delayMillis;
    static int enemyCount;
    static int enemyKilled;
    private static int fadeTimer2;

    static int pauseTimer;

    private static int[] rewardTable;
    private static int[][] colorSets;
    private static int[] bonusValues;


    private static String helpTextA;
    private static String helpTextB;
    public static boolean hasSaveSlot;
    private static boolean carUnlocked;

    private static int nextScreen;

    private static boolean needsRedraw;

    private static int frameCounter;

    static int baseFlags;
    private static String headerText;

    static boolean muted;


    private static int coins;
    private static StringBuffer textBuffer;

    private static int maxScore2;



    private static void drawIntroScreen2() {
        int titleH;
        // The first frame clears the screen, resets both cursor slots to item 1 and forces a full
        // redraw.
        if (firstFrame) {
            graphics.setColor(0x000000);
            Sprite.fillRect(graphics, 0, 0, 320, 240);

            Sprite.setClip(graphics, 0, 0, 320, 240);
            fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
            drawTitleBar();
            menuCursor3[0] = menuCursor3[1] = 1;
            needsRedraw = true;
        }
        setMenuLayout(-1, 14, false);

        if (needsRedraw) {
            if (needsRedraw2 ||
                    fastMode ||
                    firstFrame ||
                    debugInput) {
                needsRedraw = true;
                graphics.setColor(0x000000);
                Sprite.fillRect(graphics, 0, 0, 320, 240);

                Sprite.setClip(graphics, 0, 0, 320, 240);
                fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
                drawTitleBar();
                menuCursor3[0] = menuCursor3[1] = 1;
                needsRedraw2 = false;
            }
            flags[0] = true;
        }

        if (needsRedraw) {
            drawBackground(0, 60, 320, 180);
            graphics.setColor(0x000000);
            fillArea(0, 55, 320, 185);

            fillRect(0, 60, 320, 100);
            int levelY;
            int levelIndex;

            //! Title Bar
            fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
            drawBackground(0, 0, 320, 240);
            fonts[0].setPalette(1);
            titleH = layoutMenuHeader(7, 0, 15, 14);
            titleH += 7;
            fonts[1].setPalette(1);
            drawIcon(0, 1, 160, titleH - 12, 3);
            levelY = 95;

            levelIndex = 0;
            // Up to seven rows, 18 pixels apart. Muted adds 2 pixels before each row. Without
            // hasBonus, row 0 is skipped and the rest shift down 7 pixels. Muted also skips row 2.
            while (levelIndex < 7) {
                int itemY;
                if (muted) {
                    levelY += 2;
                }
                if (!hasBonus && levelIndex == 0) {
                    levelIndex++;
                    levelY += 7;
                }
                if (muted && levelIndex == 2) {
                    levelIndex++;
                }
                itemY = levelY;
                if (menuCursor3[0] == levelIndex) {
                    sprites[31].paintFrame(graphics, 25, 160, itemY, 0);
                    fonts[0].setPalette(2);
                } else {
                    fonts[0].setPalette(1);
                }
                // levelYs holds the text id for each row index, and its length is the item count
                // passed to handleKeysPressed.
                drawIcon(levelYs[levelIndex], 0, 160, itemY, 3);
                levelY += 18;
                levelIndex++;
            }
            flags[0] = false;
            needsRedraw = true;
        }

        drawVerticalArrows(160, 75, 223);
        if (menuCursor3[0] == 3) {
            flags[0] = true;
        }

        // The previous selection is kept in slot 1. handleKeyInput uses it to pick the confirm
        // sound.
        menuCursor3[1] = menuCursor3[0];
        if (handleKeysPressed(0, levelYs.length, 11, 12, true)) {
            switch (menuCursor3[0]) {
                case 0:
                    String supportUrl = ((MIDlet) GloftFGT3.instance).getAppProperty("URL-SUPPORT");
                    if (supportUrl != null) {
                        // Normalize to an HTTP URL when needed.
                        if (!supportUrl.toLowerCase().startsWith("http://")) {
                            supportUrl = "http://" + supportUrl;
                        }
                        try {
                            AsyncLoader loader = new AsyncLoader();
                            loader.start();
                            // Gives the loader thread 100 ms to start before the menu continues.
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                    }
                    break;
                case 1:
                    Resources.playSound(0xE, 0, 1);
                    setScreen(45);
                    break;
                case 2:
                    setScreen(47);
                    break;
                case 3:
                    setScreen(107);
                    break;
                case 4:
                    setScreen(50);
                    break;
                case 5:
                    setScreen(47);
                    break;
                case 6:
                    setScreen(47);
                    break;
            }
        }
    }

    private static void fillSpriteRow(Sprite sprite, int x, int y, int spacing) {
        for (int i = 0; i < 4; i++) {
            // Blocks the calling thread about 200 ms in total, 50 ms per frame.
            sprite.paintFrame(graphics, i, x, i * spacing, 0);
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draw a single main-menu item at the given Y and handle the selection highlight.
     */
    private static void drawMenuItem(int y, int index) {
        // Selected row is highlighted with a sprite and another font palette.
        if (menuCursor3[0] == index) {
            sprites[31].paintFrame(graphics, 25, 160, y, 0);
            fonts[0].setPalette(2);
        } else {
            fonts[0].setPalette(1);
        }

        // Toggleable items (music/vibration) get a state suffix.
        int toggle = -1;
        // Text id 0xa is appended when the setting is on, 0x9 when off.
        if (index == 0) {
            toggle = musicOn ? 0xa : 0x9;
        } else if (index == 1) {
            toggle = vibrationOn ? 0xa : 0x9;
        }

        // For toggleable items, label and state are drawn as one string.
        if (toggle == -1) {
            drawIcon(animFrames3[index], 0, 160, y, 3);
            return;
        }
        String svcName = Resources.getString(animFrames3[index]) + Resources.getString(toggle);
        drawTextAt(svcName, 0, 160, y, 3);
    }

    private static void updateVolume() {
        // Keep effect volume in sync with music/vibration settings.
        int volume = 0;
        // Effect volume is 100 when either music or vibration is on, 0 when both are off.
        if (musicOn || vibrationOn) {
            volume = 100;
        }
        Resources.setVolume(0, volume);
    }

    private static void shiftImageRows(Image image, int[] pixels, int x, int fullWidth, int y, int pad, int width, int height) {
        image.getRGB(pixels, 0, width, 0, 0, width, height);

        // The pixels array must hold at least fullWidth * height entries, since the last row ends
        // there after the shift.
        int delta = fullWidth - width;
        int total = delta * height;
        // Nothing to move when the widths match or the height is zero.
        if (total == 0) {
            return;
        }

        for (int row = height - 1; row >= 0; row--) {
            total -= delta;

            int rowStart = row * width;
            // Move this row to its padded position and clear the old one.
            for (int col = 0; col < width; col++) {
                // Rows are moved bottom-up so each row's destination lies beyond rows still
                // waiting to move. Row r ends at r * fullWidth. Example: width 3, fullWidth 5,
                // height 2 gives delta 2, and row 1 moves from index 3 to index 5.
                pixels[rowStart + total + col] = pixels[rowStart + col];
                pixels[rowStart + col] = 0;
            }
        }
    }

    private static void resetFrameState() {
        frameCounter = 0;
        baseFlags = 0x3329;
    }

    static int ticksToSeconds(int ticks) {
        int ms = Resources.toMillis(ticks);
        // Truncates: 1999 ms gives 1.
        return ms / 1000;
    }

    private static int scaleTicks(int ticks) {
        if (animLooping) {
            return ticks;
        }
        // Multiplying before dividing keeps precision. Example: 3600 ms gives 1000.
        return ((Resources.toMillis(ticks) * 10) / 36);
    }

    public static String formatPlaceholders(String src, String arg) {
        String[] args = {arg};
        String result = "";
        if (src.indexOf('%') < 0) {
            // Text with no '%' is returned as the same object, not a copy.
            return src;
        }
        int start = 0;
        int pos = 0;
        // A placeholder spans three characters; its third one is the argument index.
        do {
            if ((pos = src.indexOf('%', pos)) >= 0 && pos != src.length() - 1) {
                int index;
                // A non-digit there makes the '%' literal text. Scanning resumes one character
                // later and the text is copied with the tail.
                if ((index = src.charAt(pos + 2) - '0') >= 0 && index <= 9) {
                    result = new StringBuffer().append(result).append(src.substring(start, pos)).toString();
                    result = new StringBuffer().append(result).append(args[index]).toString();
                    pos = start = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = new StringBuffer().append(result).append(src.substring(start)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Copies bossTimer into choiceIndex and checks whether it is less than 3.
     *
     * @return true if bossTimer is less than 3
     */
    private static boolean isPhaseDone() {
        // Side effect: choiceIndex later indexes rewardTable and is passed to handleSelect.
        choiceIndex = bossTimer;
        if (bossTimer < 3) {
            return true;
        }
        return false;
    }

    /**
     * Stops the sounds and marks the data saved; in a scored session on a save slot,
     * adds the total score and updates the unlocks.
     */
    static void saveGame() {
        Resources.stopSounds();
        clearKeyBuffers();
        dataSaved = true;
        // Coins and unlocks change only in a save-slot session with muted set. choiceIndex must
        // already hold the placement (see isPhaseDone).
        if (hasSaveSlot && muted) {
            coins += computeTotalScore();
            if (carUnlocked) {
                applyLimit(lastKey, maxScore2);
            }
            handleSelect(choiceIndex);
            updateUnlocks();
        }
        Resources.playSound(muted ? 5 : 6, 0, 1);
        dirty = true;
    }

    private static void drawPopup(int x, int y) {
        int frames;
        if (popupType == -1) {
            return;
        }
        // Phase one: a static frame with the label string, shown until popupTimer2 counts down by
        // frameDelta2. Phase two: the animation plays one frame per call, then popupType -1 hides
        // it.
        if (popupTimer2 > 0) {
            sprites[29].paintFrame(graphics, 4, 160, 40, 0);
            graphics.setColor(0x3f3f3f);
            fillRect(90, 50, 140, 14);
            fonts[1].drawString(graphics, Resources.getString(popupType), 160, 52, 17);
            popupTimer2 -= frameDelta2;
            return;
        }
        frames = sprites[29].getFrameCount(0);
        sprites[29].paintAnimFrame(graphics, 0, popupFrame++, 160, 40, 0);
        if (popupFrame >= frames) {
            popupType = -1;
        }
    }

    private static void startPopup(int x, int y) {
        popupType = 31;
        // Counted down by frameDelta2, so 5000 lasts as many frameDelta2 units.
        popupTimer2 = 5000;
        popupFrame = 0;
    }

    /**
     * Return the score reward for the current choice index (zero if out of range or not awarded).
     *
     * @return the score reward
     */
    private static int getSequenceReward() {
        // A choiceIndex at or past the table end earns no reward.
        if (choiceIndex >= rewardTable.length) {
            return 0;
        }
        // A save-slot session in a nonzero gameMode earns no placement reward unless muted is set.
        if (hasSaveSlot && gameMode != 0 && !muted) {
            return 0;
        }
        return rewardTable[choiceIndex];
    }

    /**
     * Return the bonus for the total segment time, looked up in the breakpoint table of the current icon.
     *
     * @return the time bonus score
     */
    private static int getTierBonus() {
        if (!muted) {
            return 0;
        }
        int total;
        int time;
        total = 0;
        for (time = 0; time < segmentTimes.length; time++) {
            total += segmentTimes[time];
        }
        // The first breakpoint the total time falls under wins. With ascending breakpoints,
        // bonusValues[0] is the fastest tier. bonusValues must be at least as long as each
        // colorSets row.
        for (int i = 0; i < colorSets[currentIcon].length; i++) {
            // Each breakpoint is scaled by the segment count, so it limits the average time per
            // segment.
            if (total <
                    ticksToSeconds(colorSets[currentIcon][i] * 1000) *
                            segmentTimes.length) {
                return bonusValues[i];
            }
        }
        return 0;
    }

    /**
     * Sum all score components of this session.
     *
     * @return the total score
     */
    private static int computeTotalScore() {
        return getSequenceReward()
                + getTierBonus() +
                bonusCount + bonusPoints
                + enemyCount +
                enemyKilled + delayMillis;
    }

    /**
     * Advance the score reveal to step i, updating the bar values for every step passed.
     *
     * @param i step index
     * @return false if i is past the last step
     */
    private static boolean advanceStep(int i) {
        int step;
        // An index past the table zeroes the timer but leaves currentStep unchanged and returns
        // false.
        if (i >= durations.length) {
            stepTimer = 0;
            return false;
        }
        pauseTimer = 0;
        // Without a save slot, steps above 2 get zero duration, so drawScoreScreen passes through
        // them one frame each.
        if (!hasSaveSlot && i > 2) {
            stepTimer = 0;
        } else {
            stepTimer = durations[i];
        }

        // Every step from currentStep up to i is applied in order. Jumping ahead (advanceStep(10))
        // leaves the bar values set by the highest matching case. Steps 1 and 10 have no case and
        // leave them as they are.
        for (step = currentStep; step <= i; step++) {
            switch (step) {
                case 0:
                    barLeft = 0;
                    barTarget = 0;
                    break;
                case 2:
                    barMid = 0;
                    barLeft = barMid;
                    barTarget = baseScore;
                    break;
                case 3:
                    barMid = baseScore;
                    barLeft = baseScore;
                    barTarget = baseScore + bonusScore;
                    break;
                case 4:
                    barMid = baseScore + bonusScore;
                    barLeft = barMid;
                    barTarget = barMid + bonusCount;
                    break;
                case 5:
                    barMid = baseScore +
                            bonusScore + bonusCount +
                            (bonusPoints);
                    barLeft = barMid;
                    barTarget = barMid + enemyCount;
                    break;
                case 6:
                    barMid = baseScore +
                            bonusScore +
                            bonusCount +
                            (bonusPoints) +
                            enemyCount;
                    barLeft = barMid;
                    barTarget = barMid + enemyKilled;
                    break;
                case 7:
                    barMid = baseScore +
                            bonusScore + bonusCount;
                    barLeft = barMid;
                    barTarget = barMid + (bonusPoints);
                    break;
                case 8:
                    barMid = baseScore +
                            bonusScore +
                            bonusCount +
                            (bonusPoints) + enemyCount +
                            enemyKilled;
                    barLeft = barMid;
                    barTarget = barMid + delayMillis;
                    break;
                case 9:
                    barMid = baseScore +
                            bonusScore +
                            bonusCount +
                            (bonusPoints) +
                            enemyCount +
                            enemyKilled +
                            delayMillis;
                    // Final step: barLeft jumps to the full total, and barTarget becomes that
                    // total plus delayMillis again.
                    barMid = barTarget = barMid;
                    barLeft = barTarget;
                    barTarget = barTarget + delayMillis;
                    break;
            }
        }
        currentStep = i;
        return true;
    }

    /**
     * Draw a two-column stat row during the score reveal; without a value text the amount is shown signed.
     *
     * @param label  left-hand text, or null
     * @param value  right-hand text; null or empty shows the amount instead
     * @param amount score amount
     * @param x      unused
     * @param y      row y
     */
    private static void drawLabeledRow(String label, String value, int amount, int x, int y) {

        if (label != null) {
            drawTextAt(label, 0, 30, y, 20);
        }
        // Comparison is by reference. The "" literal passed by drawScoreScreen is the same
        // interned string, so it takes the amount branch, as null does.
        if (value != null && value != "") {
            drawTextAt(value, 0, 290, y, 24);
        } else {
            // This sound plays every time the row is redrawn with a positive amount, until the
            // reveal reaches step 10.
            if (amount > 0 && currentStep != 10) {
                try {
                    Resources.playSound(0xC, 0, 1);
                } catch (Exception e) {
                }
            }
            int temp = amount;
            formatScore(temp, -1);
            String var = "";

            // Only positive amounts get a "+". Zero and negative amounts print as formatted.
            if (amount > 0) {
                var = "+";
            }

            drawTextAt(var + textBuffer.toString(), 0, 290, y, 24);
        }
    }

    private static void drawScoreScreen(int i) {
        int elapsed, delta, duration;
        int rank;
        if (firstFrame) {
            advanceStep(0);
            // Bit 0 of baseFlags decides whether the placement reward counts toward the shown base
            // score. resetFrameState sets 0x3329, which has bit 0 set.
            if ((baseFlags & 1) != 0) {
                baseScore = getSequenceReward();
            } else {
                baseScore = 0;
            }
            bonusScore = getTierBonus();
            barLeft = barTarget = 0;
            fadeTimer2 = 0;

            headerText = (Resources.getString(72));

            setMenuLayout(-1, 1, false);
            needsRedraw = true;
            saveGame2();

        }
        handleInput(false, 4);
        delta = frameDelta;
        duration = durations[currentStep];
        elapsed = duration - stepTimer;
        if ((stepTimer -= delta) <= 0) {
            advanceStep(currentStep + 1);
        } else {
            if (currentStep >= 2 && currentStep < 9) {
                // Reached only while stepTimer stays positive, so duration is nonzero here.
                // elapsed is taken before this frame's delta. Example: barMid 100, barTarget 300,
                // duration 1000, elapsed 250 gives barLeft 150.
                barLeft = barMid + (barTarget - barMid) * elapsed / duration;
            }
            if (fadeTimer2 > 0 && (fadeTimer2 -= delta) < 0) {
                fadeTimer2 = 0;
            }
        }
        needsRedraw = true;
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            // The first press skips the reveal, a later one leaves the screen.
            boolean skipped;
            if (currentStep < 9) {
                advanceStep(10);
                skipped = true;
            } else if (currentStep < 10) {
                advanceStep(10);
                skipped = true;
            } else {
                skipped = false;
            }
            if (!skipped) {
                // With a save slot the next target is 62 when carUnlocked, otherwise 66. Without
                // one the game returns to screen 0x12 with music 0.
                if (hasSaveSlot) {
                    if (carUnlocked) {
                        setScreenWithTarget(86, 62);
                        Resources.playSound(0x0, 0, 1);
                        return;
                    }
                    setScreenWithTarget(86, 66);
                    Resources.playSound(0x0, 0, 1);
                    return;
                }
                currentIcon = 0;
                nextScreen = 0x12;
                setScreen(0x12);
                try {
                    Resources.playMusic(0);
                } catch (Exception ex) {
                }
            }
        }

        if (needsRedraw | dirty2) {
            paintBackground(false);
            fonts[0].setPalette(1);
            if (currentStep >= 1) {
                int numY1;
                if (!hasSaveSlot) {
                    numY1 = 85;
                } else {
                    numY1 = 65;
                }
                fonts[0].setPalette(2);
                if (muted) {
                    fonts[0].drawString(graphics, Resources.getString(461), 160, 40, 1);
                } else {
                    fonts[0].drawString(graphics, Resources.getString(462), 160, 40, 1);
                }
                fonts[0].setPalette(1);
                if (!hasSaveSlot) {
                    if (currentStep >= 2) {
                        rank = choiceIndex;
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(rank + 1);
                        // The rank is shown one-based, with its own suffix string for ranks 0 and
                        // 1 and a shared one for the rest.
                        switch (rank) {
                            case 0:
                                textBuffer.append(Resources.getString(79));
                                break;
                            case 1:
                                textBuffer.append(Resources.getString(80));
                                break;
                            default:
                                textBuffer.append(Resources.getString(81));
                                break;
                        }
                        drawLabeledRow(Resources.getString(73), textBuffer.toString(), getSequenceReward(), 60, numY1);
                    }
                    if (currentStep >= 3) {
                        int seg, totalTime = 0;
                        for (seg = 0; seg < segmentTimes.length; seg++) {
                            totalTime += segmentTimes[seg];
                        }
                        formatTime(totalTime, true, true, false);
                        drawLabeledRow(Resources.getString(74), textBuffer.toString(), getTierBonus(), 60, (numY1 + 0x11));
                    }
                } else {
                    // In save-slot mode the rows sit at fixed offsets 17 pixels apart, so their
                    // draw order doesn't change the layout.
                    if ((baseFlags & 1) != 0 && currentStep >= 2) {
                        drawLabeledRow(Resources.getString(73), "", getSequenceReward(), 60, numY1);
                    }
                    if (currentStep >= 3) {
                        drawLabeledRow(Resources.getString(74), "", getTierBonus(), 60, numY1 + 17);
                    }
                    if (currentStep >= 4) {
                        drawLabeledRow(Resources.getString(382), null, bonusCount, 60, numY1 + 34);
                    }
                    if (currentStep >= 7) {
                        drawLabeledRow(Resources.getString(385), null, bonusPoints, 60, numY1 + 85);
                    }
                    if (currentStep >= 8) {
                        drawLabeledRow(Resources.getString(386), null, delayMillis, 60, numY1 + 102);
                    }
                    if (currentStep >= 5) {
                        drawLabeledRow(Resources.getString(383), null, enemyCount, 60, numY1 + 51);
                    }
                    if (currentStep >= 6) {
                        drawLabeledRow(Resources.getString(384), null, enemyKilled, 60, numY1 + 68);
                    }
                    if (currentStep >= 2) {
                        graphics.setColor(0xffffff);
                        drawFrame(29, numY1 + 125 - 8, 0x123, numY1 + 125 - 8);
                        drawTextAt(((Resources.getString(76))), 0, 30, numY1 + 125, 20);
                        formatScore(barLeft, 0x13);
                        String var = "";

                        if (barLeft > 0) {
                            var = "+";
                        }
                        drawTextAt(var + textBuffer.toString(), 0, 290, numY1 + 125, 24);
                    }
                }
            }
            if (hasSaveSlot) {
                drawHint(0xa0, 0xe6);
            }
            needsRedraw = false;
        }
    }

    private static void drawCreditsScreen() {
        drawBackground(0, 0, 320, 240);
        graphics.setColor(0xffffff);
        fillArea(0, 0, 320, 240);

        sprites[44].paintFrame(graphics, 1, 105, 75, 0);
        fonts[0].setPalette(0);

        String text = wrapText(helpTextA, 0, 280);

        measureText(text, 0, 160, 20, 0x11);


        String text2 = wrapText(helpTextB, 0, 280);

        measureText(text2, 0, 160, 108, 0x11);

        drawBackButton();
    }

    private static void drawHelpScreen() {
        try {
            // The banner text is loaded from the pack once and cached wrapped to 300 pixels. If
            // loading fails it stays empty, so loading is tried again on the next call.
            if (bannerText2 == null || bannerText2 == "") {
                System.out.println(" robin**********33333333333333");
                Resources.openPack(resourcePath);
                Resources.readChunk(2);
                Resources.closePack();
                bannerText2 = Resources.getString(Resources.lookup(0, Resources.currentLanguage));
                bannerText2 = wrapText(bannerText2, 0, 300);
            }
        } catch (Exception e) {
        }
        setMenuLayout(-1, -1, false);
        drawBackground(0, 0, 320, 240);

        graphics.setColor(0x000000);
        fillArea(0, 0, 320, 240);

        fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
        drawTitleBar();
        graphics.setColor(0xff0000);
        Sprite.drawRect(graphics, -1, 0xe2, 0x141, 0xb);
        graphics.setColor(0x000000);
        fillArea(0, 0xe3, 320, 0xa);


        measureText(bannerText2, 0, 160, 120, 0x3);

        byte[] bs = dataBuffer;

        // dataBuffer is decoded as UTF-8 on every draw. Any failure, including a missing buffer,
        // just skips the line.
        try {
            fonts[0].drawText(graphics, new String(bs,
                    "UTF-8"), 0xa0, 0xdc, 0x21, false);
        } catch (Exception e) {

        }
    }

    /**
     * Draw a progress bar
     */
    private static void drawProgressBar(int x, int y, int value, int max) {
        if (value > 0) {
            graphics.setColor(0xff0000);
            // Fills the same strip drawHelpScreen clears at y 0xe3. max must be positive whenever
            // value is. Example: value 1, max 4 gives an 80-pixel bar.
            fillArea(0, 0xe3, 320 * value / max, 0xa);
        }
    }


    /**
     * Switch to using the back buffer for all drawing.
     */
    private static void switchBuffer() {
        // Must be paired with swapBuffer. Calling it twice in a row would lose the main Graphics.
        overlayGraphics = graphics;
        graphics = backGraphics;
    }

    /**
     * Restore the main graphics buffer.
     */
    private static void swapBuffer() {
        // Clearing overlayGraphics makes a second swap leave graphics null.
        graphics = overlayGraphics;
        overlayGraphics = null;
    }

    // Handle Main Menu Key Inputs and update menuCursor3[slot] value
    private static boolean handleKeyInput(int slot, int count, int x, int y, boolean wrap) {
        // A confirm press returns true before any cursor movement is handled in that frame.
        if (keysActive &&
                (keyStates[15] > 0 ||
                        keyStates[18] > 0 ||
                        keyStates[6] > 0)) {
            try {
                if (!Resources.isPlaying(0)) {
                    // The selection sound plays when item 0 is confirmed, or when the cursor has
                    // just left item 0 and items 2, 5 or 6 are confirmed.
                    if (menuCursor3[0] == 0 ||
                            menuCursor3[1] == 0 &&
                                    (menuCursor3[0] == 2 ||
                                            menuCursor3[0] == 5 ||
                                            menuCursor3[0] == 6)) {
                        Resources.playSound(0xe, 0, 1);
                    } else {
                        if (keyCode == 0x5d || keyCode == 0x44) {
                            Resources.playSound(0xd, 0, 1);
                        } else if (keyCode == 0x30 || keyCode == 0x6b) {

                        } else {
                            Resources.playSound(0x8, 0, 1);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }
        // Up from item 0 wraps to count - 1. count must be positive, and slot must index both
        // menuCursor3 and flags.
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            needsRedraw = true;
            if (menuCursor3[slot] == 0) {
                menuCursor3[slot] = count - 1;
            } else {
                menuCursor3[slot] = (menuCursor3[slot] - 1);
            }
            try {
                // Sounds play only while channel 0 is idle, so rapid moves don't restart it.
                if (!Resources.isPlaying(0)) {
                    Resources.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }

            flags[slot] = true;
        }

        // If up and down are both held, both apply and the cursor ends where it started.
        if (keyStates[12] > 0 || keyStates[9] > 0) {
            needsRedraw = true;

            // Move cursor down, wrapping at the end
            if (menuCursor3[slot] == count - 1) {
                menuCursor3[slot] = 0;
            } else {
                menuCursor3[slot] = menuCursor3[slot] + 1;
            }
            try {
                if (!Resources.isPlaying(0)) {
                    Resources.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }

            flags[slot] = true;
        }
        return false;

    }


}
