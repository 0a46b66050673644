import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    private static int[] pairFrames = {7, 8};
    private static int[] pairSteps = {3, 4};
    private static int[] scratch = new int[16];
    private static int[] carCodes = {30, 29, 31, 33, Integer.MIN_VALUE};
    private static int[] carCodesExtended = {30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static int[] altKeyCodes = {30, 29, 31, 33};
    static Graphics graphics = null;
    private static Image backBuffer = null;
    static byte[] keyStates;
    private static int animTick = 0;
    private static int lastKeyCode;
    private static boolean dirty2;
    private static boolean firstFrame;
    private static boolean paused3;
    private static byte[] dataBuffer;
    static byte[] mapData;
    static int gameMode;
    private static int lastKey;
    private static int speedLeft;
    private static int speedRight;
    private static int speedUp;
    private static int speedDown;
    private static int scrollX;
    static Sprite[] sprites;
    private static Image bannerImage;
    private static Sprite[] fonts;
    private static String bannerText2;
    static int offsetX;
    static int offset;
    static int[] valueTable;
    static byte[] byteTable;
    static int[] bonusY;
    static int[] bonusW;
    static int[] bonusFrame;
    private static short[] drawCountsA;
    private static short[] drawCountsB;
    private static short[] extraItemXs;
    private static short[] extraItemYs;
    private static int currentIcon;
    private static int menuIndex2;
    // entries with the top bit set are skipped in the mode list
    private static int[] listFlags;
    private static boolean carUnlocked;
    private static int nextScreen;
    private static boolean needsRedraw;
    private static String headerText;
    private static int coins;
    private static int[] itemData;
    private static int[][] choiceBounds;
    private static StringBuffer textBuffer;
    private static int[] rankRecords;
    private static int[] animVel;
    private static int carCount;
    private static int difficultyIndex;
    private static int confirmTimer;
    private static int maxPlayers;
    private static int playerIndex;
    private static int[][] chipTable;
    private static int[][] iconTable;
    private static int tutorialStep;
    private static int maxScore2;

    // bit masks, one bit per row or per level slot
    private static int mp;
    private static int attack;
    private static int clearedMask;
    private static int fadeTimer3;
    private static int comboCount2;
    private static int bulletCount;
    private static int counter1;
    private static int bitMask;

    private static boolean bonusAwarded;
    private static boolean hasKey;
    private static boolean aboutShown;
    private static boolean hasRing;
    private static boolean hasBadge;
    private static int nextCar;
    private static int resultMode;
    private static boolean flagSet;
    private static String notice;

	// level select key handler
    private static void updateLevelSelect() {
		// init on first frame of this screen
        if (firstFrame) {
            setMenuLayout(2, 0, false);
            nextScreen = -1;
            headerText = Utils.getText(59);
            needsRedraw = true;
        }

        // Only one action is taken per frame, checked in this order: left, right, confirm, back.
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            if (keyStates[7] <= 0 && keyStates[14] <= 0) {
                if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
                    if (keyStates[19] > 0) {
                        if (!Utils.isSoundPlaying(0)) {
                            Utils.stopSound();
                            Utils.playSound(14, 0, 1);
                        }
                        confirmTimer = 0;
                        nextScreen = 65;
                    }
                } else if (isVisible(difficultyIndex, confirmTimer)) {
                    if (!Utils.isSoundPlaying(0)) {
                        Utils.stopSound();
                        Utils.playSound(8, 0, 1);
                    }

                    // The stage table is laid out row by row, one row per difficulty with
                    // maxPlayers entries. For example, difficultyIndex 2, slot 1 with maxPlayers 4
                    // gives entry 9.
                    currentIcon = GameData.stages[difficultyIndex * maxPlayers + confirmTimer][2];
                    gameMode = GameData.stages[difficultyIndex * maxPlayers + confirmTimer][1];

                    nextScreen = 68;

                    int diffIdx = difficultyIndex;
                    int slotIdx = confirmTimer;
                    int nxtidx = diffIdx;

                    // The cleared bit is only set the first time, so entering a stage again leaves
                    // it as it is.
                    if (isFree(diffIdx, slotIdx)) {
                        clearedMask |= 1 << nxtidx * maxPlayers + slotIdx;
                    }

                    bonusAwarded = true;

                    saveGame();
                } else if (!Utils.isSoundPlaying(0)) {
                    Utils.stopSound();
                    Utils.playSound(15, 0, 1);
                }
            } else {
				// next entry, wrapping to the first
                if (++confirmTimer > maxPlayers - 1) {
                    confirmTimer = 0;
                }
                needsRedraw = true;
                if (!Utils.isSoundPlaying(0)) {
                    Utils.playSound(11, 0, 1);
                }
            }
        } else {
			// previous entry, wrapping to the last
            if (--confirmTimer < 0) {
                confirmTimer = maxPlayers - 1;
            }
            needsRedraw = true;
            if (!Utils.isSoundPlaying(0)) {
                Utils.playSound(11, 0, 1);
            }
        }

		// jump to next screen
        if (nextScreen != -1) {
            // Returning here skips drawing on the frame that switches screens.
            setScreen(nextScreen);
            return;
        }

		// refresh screen
        boolean redraw;

        // Uses the non-short-circuit | so both flags are read. The result is also kept in redraw.
        if (redraw = needsRedraw | dirty2) {
            needsRedraw = false;

            paintBackground(false);

            graphics.setColor(5135715);
            Sprite.fillPanel(graphics, 0, 185, 320, 39);

            graphics.setColor(200739);
            Sprite.fillPanel(graphics, 0, 23, 320, 50);

            int regionId = GameData.stages[difficultyIndex * maxPlayers + confirmTimer][0];
            sprites[40].drawFrame(graphics, chipTable[regionId][1], 3, 0xb9, 0);
            sprites[41].drawFrame(graphics, chipTable[regionId][2], 0x6e, 0xd7, 0);

            fonts[0].setStyle(2);
            fonts[0].drawString(graphics, Utils.getText(chipTable[regionId][0]), 220, 0xc4, 3);
            fonts[0].setStyle(1);
            drawNodeHighlight(regionId);

            // A locked entry gets the same -1 layout argument that the slot menu uses for its
            // locked prompt.
            if (isVisible(difficultyIndex, confirmTimer)) {
                setMenuLayout(2, 0, false);
            } else {
                setMenuLayout(2, -1, false);
            }
        }

		// draw level selection
        for (int i = 0; i < maxPlayers; i++) {
            int id = GameData.stages[difficultyIndex * maxPlayers + i][1];

			// draw icon based on selection state
            if (i == confirmTimer) {
                sprites[35].drawFrame(graphics, 0, 105 + i * 0x37, 0x2f, 0);

				// draw level name
                measureText(wrapText(Utils.getText(iconTable[id][0]), 0, 160), 0, 220, 0xd6, 3);
            } else {
                sprites[35].drawFrame(graphics, 1, 105 + i * 0x37, 0x2f, 0);
            }

            if (isVisible(difficultyIndex, i)) {
                sprites[37].drawFrame(graphics, iconTable[id][1], 105 + i * 0x37, 0x2f, 0);

                if (isMarked(difficultyIndex, i)) {
                    sprites[39].drawFrame(graphics, 1, 111 + i * 0x37, 0x37, 0);
                }

                if (isFree(difficultyIndex, i)) {
                    drawBlinkArrow(105 + i * 0x37, 0x39);
                }
            } else {
                sprites[37].drawFrame(graphics, 10, 105 + i * 0x37, 0x2f, 0);
            }
        }

		// draw level navigation arrows
        drawSideArrows(80, 0x2f);
    }

    // shown for three of every six steps, one step per three ticks
    private static void drawBlinkArrow(int x, int y) {
        // playerIndex is one counter shared by every arrow drawn in a frame. Each call made on a
        // tick where animTick is a multiple of 3 advances it once more, so several arrows drawn on
        // such a tick move it several steps.
        if (animTick % 3 == 0) {
            playerIndex++;
        }
        // The counter runs 0 to 5 and the arrow shows for 0 to 2. An equality test is used, so the
        // counter has to reach exactly 6 to wrap.
        if (playerIndex == 6) {
            playerIndex = 0;
        }
        if (playerIndex < 3) {
            sprites[39].drawFrame(graphics, 0, x, y, 0);
        }
    }

    private static void updateCarMenu() {
        if (firstFrame) {
            headerText = Utils.getText(41);
            setMenuLayout(2, 0, false);
            nextScreen = -1;
            needsRedraw = true;
        }
        if (keyStates[13] > 0 || keyStates[5] > 0) {
            // Moves back and skips every entry whose listFlags value has its top bit set. At least
            // one entry must be unflagged, or this loop never ends.
            do {
                tutorialStep--;
                if (tutorialStep < 0) {
                    // modes holds pairs of mode id and description text id, so the entry count is
                    // half the length. For example, a length of 8 gives 4 entries, indices 0 to 3.
                    tutorialStep = (GameData.modes.length >> 1) - 1;
                }
            } while ((listFlags[tutorialStep] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
            if (!Utils.isSoundPlaying(0)) {
                Utils.playSound(11, 0, 1);
            }
        }
        if (keyStates[14] > 0 || keyStates[7] > 0) {
            do {
                tutorialStep++;
                // A continue in a do-while goes straight to the condition, so the wrap to 0 only
                // happens past the last entry.
                if (tutorialStep <= (GameData.modes.length >> 1) - 1) continue;
                tutorialStep = 0;
            } while ((listFlags[tutorialStep] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
            if (!Utils.isSoundPlaying(0)) {
                Utils.playSound(11, 0, 1);
            }
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                if (!Utils.isSoundPlaying(0)) {
                    Utils.stopSound();
                    Utils.playSound(14, 0, 1);
                }
                nextScreen = 64;
                // -1 marks that no challenge mode is active. The result screen checks this value
                // on exit.
                lastKey = -1;
                carUnlocked = false;
            }
        } else {
            // Only modes 1 and 4 set gameMode and lastKey. Any other mode keeps the previous
            // values, and the slot menu then uses them to index challenges.
            switch (GameData.modes[tutorialStep * 2]) {
                case 1: {
                    gameMode = 1;
                    lastKey = 0;
                    break;
                }
                case 4: {
                    gameMode = 4;
                    lastKey = 1;
                    break;
                }
                default: {
                    break;
                }
            }
            nextScreen = 62;
            if (!Utils.isSoundPlaying(0)) {
                Utils.stopSound();
                Utils.playSound(8, 0, 1);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (needsRedraw || dirty2) {
            paintBackground(false);
            int modeId = GameData.modes[tutorialStep * 2];
            sprites[35].drawFrame(graphics, 0, 132 + tutorialStep * 0x37, 155, 0);
            fonts[0].drawString(graphics, Utils.getText(iconTable[modeId][0]), 160, 30, 3);
            fonts[0].setStyle(1);
            measureText(wrapText(Utils.getText(GameData.modes[tutorialStep * 2 + 1]), 0, 300), 0, 160, 60, 17);
            fonts[0].setStyle(2);
            drawFooter(160, 0xe6);
            needsRedraw = false;
        }
        // Runs every frame, not only on a redraw, so the selection frame and the blink arrows keep
        // animating.
        for (int i = 0; i < GameData.modes.length >> 1; ++i) {
            if (tutorialStep == i) {
                sprites[35].drawFrame(graphics, 0, 132 + i * 0x37, 155, 0);
            } else {
                sprites[35].drawFrame(graphics, 1, 132 + i * 0x37, 155, 0);
            }
            sprites[37].drawFrame(graphics, iconTable[GameData.modes[i * 2]][1], 132 + i * 0x37, 155, 0);
            if (!hasOpenSlot(i)) continue;
            drawBlinkArrow(132 + i * 0x37, 165);
        }
        drawSideArrows(107, 155);
    }

	private static void updateSlotMenu() {
        int i;
        if (firstFrame) {
            headerText = Utils.getText(58);
            menuIndex2 = 0;
            setMenuLayout(2, 0, false);
            nextScreen = -1;
            needsRedraw = true;
        }
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            if (keyStates[7] <= 0 && keyStates[14] <= 0) {
                if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
                    if (keyStates[19] > 0) {
                        if (!Utils.isSoundPlaying(0)) {
                            Utils.stopSound();
                            Utils.playSound(14, 0, 1);
                        }
                        maxScore2 = 0;
                        nextScreen = 61;
                    }
                } else {
                    currentIcon = GameData.challenges[lastKey][maxScore2 * 3 + 2];
                    // An entry whose bit is still clear is refused. Returning here skips the
                    // screen change and the drawing for this frame.
                    if (isSlotOpen(lastKey, maxScore2)) {
                        if (!Utils.isSoundPlaying(0)) {
                            Utils.stopSound();
                            Utils.playSound(15, 0, 1);
                        }
                        return;
                    }
                    if (!Utils.isSoundPlaying(0)) {
                        Utils.stopSound();
                        Utils.playSound(8, 0, 1);
                    }
                    // Challenge bits are mode * 3 + slot, for example mode 1, slot 2 gives bit 5.
                    // The bit is only set on the first entry.
                    int idx = lastKey * 3 + maxScore2;
                    if (isAvailable(idx)) {
                        bulletCount |= 1 << idx;
                    }
                    bonusAwarded = true;
                    saveGame();
                    nextScreen = 68;
                }
            } else {
                // Unlike the level screen, the slot index is clamped to 0 to 2 and does not wrap.
                ++maxScore2;
                if (maxScore2 > 2) {
                    maxScore2 = 2;
                }
                needsRedraw = true;
                if (!Utils.isSoundPlaying(0)) {
                    Utils.playSound(11, 0, 1);
                }
            }
        } else {
            --maxScore2;
            if (maxScore2 < 0) {
                maxScore2 = 0;
            }
            needsRedraw = true;
            if (!Utils.isSoundPlaying(0)) {
                Utils.playSound(11, 0, 1);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        // chipW and chipH are taken from the current slot before levelData may be replaced below.
        int levelData = GameData.challenges[lastKey][maxScore2 * 3];
        int chipW = sprites[40].getFrameWidth(chipTable[levelData][1]) >> 1;
        int chipH = sprites[40].getFrameHeight(chipTable[levelData][1]) >> 1;
        if (needsRedraw || dirty2) {
            paintBackground(false);
            drawGradient(graphics, 0, 30, 320, 80, 16711680, 0, 3);
            graphics.setColor(16777215);
            drawLine(0, 30, 320, 30);
            drawLine(0, 110, 320, 110);
            fonts[0].setStyle(1);
            switch (lastKey) {
                case 0: {
                    for (i = 0; i < 3; ++i) {
                        // Three records per slot and three slots per mode. For example, mode 1,
                        // slot 2, rank 0 reads rankRecords[15]. The record equal to the slot's
                        // best in animVel is drawn in style 2.
                        if (rankRecords[lastKey * 3 * 3 + maxScore2 * 3 + i] == animVel[lastKey * 3 + maxScore2]) {
                            fonts[0].setStyle(2);
                        } else {
                            fonts[0].setStyle(1);
                        }
                        formatTime(rankRecords[lastKey * 3 * 3 + maxScore2 * 3 + i], true, true, false);
                        fonts[0].drawString(graphics, i + 1 + ".", 25, 55 + i * 20, 6);
                        fonts[0].drawString(graphics, textBuffer.toString(), 40, 55 + i * 20, 6);
                    }
                    formatTime(animVel[lastKey * 3 + maxScore2], true, true, false);
                    fonts[0].setStyle(2);
                    // A best of 0 or less is shown as "-".
                    if (animVel[lastKey * 3 + maxScore2] > 0) {
                        fonts[0].drawString(graphics, "" + textBuffer.toString(), 250, 85, 3);
                    } else {
                        fonts[0].drawString(graphics, "-", 250, 85, 3);
                    }
                    fonts[0].setStyle(1);
                    break;
                }
                case 1: {
                    for (i = 0; i < 3; ++i) {
                        int point = rankRecords[lastKey * 3 * 3 + maxScore2 * 3 + i];
                        if (point == animVel[lastKey * 3 + maxScore2]) {
                            fonts[0].setStyle(2);
                        } else {
                            fonts[0].setStyle(1);
                        }
                        fonts[0].drawString(graphics, i + 1 + ".", 40, 55 + i * 20, 6);
                        fonts[0].drawString(graphics, "" + point, 55, 55 + i * 20, 6);
                    }
                    fonts[0].setStyle(2);
                    if (animVel[lastKey * 3 + maxScore2] > 0) {
                        fonts[0].drawString(graphics, "" + animVel[lastKey * 3 + maxScore2], 250, 85, 3);
                    } else {
                        fonts[0].drawString(graphics, "-", 250, 85, 3);
                    }
                    fonts[0].setStyle(1);
                    break;
                }
                default:
                    break;
            }
            fonts[0].drawString(graphics, Utils.getText(70), 250, 65, 3);
            sprites[40].drawFrame(graphics, chipTable[levelData][1], 160 - chipW, 125, 0);
            fonts[0].setStyle(2);
            fonts[0].drawString(graphics, Utils.getText(chipTable[levelData][0]), 160, 40, 17);
            if (isSlotOpen(lastKey, maxScore2) && maxScore2 > 0) {
                // levelData switches to the previous slot's entry for the prompt text. The arrow
                // block below needs !isSlotOpen, which this branch excludes, so the switched id is
                // never drawn there.
                levelData = GameData.challenges[lastKey][(maxScore2 - 1) * 3];
                sprites[30].drawFrame(graphics, 17, 160, chipH + 125, 0);
                graphics.setColor(0x4e6363);
                graphics.fillRect(0, 180, 320, 29);
                String text = formatText(Utils.getText(69), Utils.getText(chipTable[levelData][0]));
                text = wrapText(text, 0, 300);
                fonts[0].setStyle(1);
                measureText(text, 0, 160, 194, 3);
                setMenuLayout(2, -1, false);
            } else {
                setMenuLayout(2, 0, false);
            }
            drawFooter(160, 0xe6);
            needsRedraw = false;
        }
        // Drawn every frame so the arrow can blink over the chip.
        if (isAvailable(lastKey * 3 + maxScore2) && !isSlotOpen(lastKey, maxScore2)) {
            sprites[40].drawFrame(graphics, chipTable[levelData][1], 160 - chipW, 125, 0);
            drawBlinkArrow(184, chipH + 125);
        }
        if (maxScore2 > 0) {
            if (keyStates[5] <= 0 && keyStates[13] <= 0) {
                sprites[31].drawFrame(graphics, 16, 85, 144, 0);
            } else {
                sprites[31].drawFrame(graphics, 17, 85, 144, 0);
            }
        }
        if (maxScore2 < 2) {
            if (keyStates[7] > 0 || keyStates[14] > 0) {
                sprites[31].drawFrame(graphics, 19, 235, 144, 0);
            } else {
                sprites[31].drawFrame(graphics, 18, 235, 144, 0);
            }
        }
	}

	// draw coins, centred at a fixed position
    private static void drawFooter(int x, int y) {
        int amount;
        formatScore(amount = coins, -1);
        // The width is estimated at 7 px per character. For example, 4 characters give a half
        // width of 14.
        int halfWidth = textBuffer.toString().length() * 7 / 2;
        int bw = sprites[36].getFrameWidth(17);
        fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(textBuffer.toString()).toString(), 160 - halfWidth + bw, 226, 20);
        sprites[36].drawFrame(graphics, 17, 160 - halfWidth - bw / 2, 226, 0);
    }

	private static boolean isRevealed(int row) {
        if ((mp & 1 << row) != 0) {
            return true;
        }
        return false;
    }

    private static void revealRow(int row, boolean hideLast) {
        // The first reveal of a row makes columns 0 and 1 visible. Unless hideLast is set, every
        // call also makes the last column visible.
        if (!isRevealed(row)) {
            mp |= 1 << row;
            setVisible(row, 0);
            setVisible(row, 1);
        }
        if (!hideLast) {
            setVisible(row, maxPlayers - 1);
        }
    }

	/**
	 * Returns true while the cleared bit is still clear.
	 */
	private static boolean isFree(int row, int column) {
        // All per-slot masks use bit row * maxPlayers + column, for example row 2, column 1 with
        // maxPlayers 4 gives bit 9. Java masks an int shift count to 5 bits, so an index of 32 or
        // more falls back onto bit index - 32.
        if ((clearedMask & 1 << row * maxPlayers + column) == 0) {
            return true;
        }
        return false;
    }

	private static boolean isMarked(int row, int column) {
        if ((fadeTimer3 & 1 << row * maxPlayers + column) != 0) {
            return true;
        }
        return false;
    }

	private static boolean isVisible(int row, int column) {
        if ((attack & 1 << row * maxPlayers + column) != 0) {
            return true;
        }
        return false;
    }

    private static void setVisible(int row, int column) {
        if (!isVisible(row, column)) {
            attack |= 1 << row * maxPlayers + column;
        }
    }

	private static void setMarked(int row, int column) {
		if (!isMarked(row, column)) {
			fadeTimer3 |= 1 << row * maxPlayers + column;
		}
	}

    private static boolean allMarked() {
        // Checks bits 0 up to carCount * maxPlayers - 1. With a count of 0 it returns true.
        for (int i = 0; i < carCount * maxPlayers; i++) {
            if ((fadeTimer3 & 1 << i) == 0) {
                return false;
            }
        }
        return true;
    }

	private static void markSlot(int mode, int slot) {
		if (isSlotOpen(mode, slot)) {
			comboCount2 |= 1 << mode * 3 + slot;
		}
	}

	private static boolean isSlotOpen(int mode, int slot) {
        // Bit mode * 3 + slot, for example mode 1, slot 2 gives bit 5. Returns true while the bit
        // is clear.
        if ((comboCount2 & 1 << mode * 3 + slot) == 0) {
            return true;
        }
        return false;
    }

	private static boolean checkFlag(int flag) {
        // The answer is stored in flagSet, and the return value is always true.
        flagSet = (counter1 & 1 << flag) != 0 || isEnabled(flag);
        return true;
    }

    private static boolean isEnabled(int index) {
        if ((bitMask & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    // draws random indices until one is enabled
    private static int pickEnabledIndex() {
        int index;
        // Keeps drawing until it hits an index whose bitMask bit is set. If no value that
        // Utils.random returns here is enabled, the loop never ends.
        for (index = Utils.random(0, 9); !isEnabled(index); index = Utils.random(0, 9)) {
        }
        return index;
    }

	private static int pickRandomIndex(int row) {
		int index;
		return index = Utils.random(0, choiceBounds[row].length);
	}

	private static boolean hasOpenSlot(int mode) {
        // Mode m covers bits 3m to 3m + 2, for example mode 2 covers bits 6 to 8. A slot counts
        // when its bulletCount bit is clear and its comboCount2 bit is set.
        for (int i = mode * 3; i < (mode + 1) * 3; ++i) {
            if (isAvailable(i) && (comboCount2 & 1 << i) != 0) {
                return true;
            }
        }
        return false;
    }

	private static boolean isAvailable(int index) {
        // Same mode * 3 + slot layout as comboCount2. Returns true while the bit is clear.
        if ((bulletCount & 1 << index) == 0) {
            return true;
        }
        return false;
    }

	private static void updateResultScreen() {
        String caption;
        if (firstFrame) {
            // The page shown is chosen once when the screen opens. aboutShown wins over hasKey and
            // hasBadge, and if none is set the reward step is skipped.
            setMenuLayout(-1, 1, false);
            needsRedraw = true;
            if (aboutShown) {
                resultMode = 1;
            } else if (hasKey || hasBadge) {
                resultMode = 0;
            } else {
                resultMode = 3;
            }
            nextScreen = -1;
        }
        handleInput(false, 7);
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            switch (resultMode) {
                // Case 2 has no break on purpose. It switches to mode 3 and then uses the same
                // exit as mode 3.
                case 2: {
                    resultMode = 3;
                }
                case 3: {
                    if (carUnlocked) {
                        nextScreen = 62;
                        break;
                    }
                    nextScreen = 66;
                    break;
                }
                // With hasRing set, confirm first shows the reward page (mode 2) and only leaves
                // on the next confirm.
                case 1: {
                    if (hasRing) {
                        resultMode = 2;
                    } else {
                        nextScreen = 66;
                    }
                    needsRedraw = true;
                    break;
                }
                case 0: {
                    if (carUnlocked) {
                        nextScreen = 62;
                        break;
                    }
                    nextScreen = 66;
                }
            }
        }
        if (nextScreen != -1) {
            // This must run before resetPromptState, because that call clears aboutShown. lastKey
            // of -1 means the player came in through the level route and not a challenge. On that
            // route the screen moves to the next difficulty row and the selection resets to its
            // first slot.
            if (lastKey == -1 && aboutShown) {
                confirmTimer = 0;
                ++difficultyIndex;
            }
            setScreen(nextScreen);
            // This runs after the exit check above has read aboutShown. It clears the prompt flags
            // so the next result screen starts empty.
            resetPromptState();
            return;
        }
        if (needsRedraw | dirty2) {
            Utils.fillGradient(graphics, 0, 0, 320, 90, 16127253, 65793);
            graphics.setColor(0);
            graphics.fillRect(0, 90, 320, 150);
            fonts[0].setStyle(2);
            fonts[0].drawString(graphics, Utils.getText(77), 160, 60, 1);
            fonts[0].setStyle(1);
            switch (resultMode) {
                case 0: {
                    if (carUnlocked) {
                        int id = GameData.challenges[lastKey][maxScore2 * 3];
                        notice = Utils.getText(chipTable[id][0]);
                        notice = wrapText(notice, 0, 315);
                    } else {
                        // This is the last stage of the current difficulty row. For example,
                        // difficultyIndex 1 with maxPlayers 4 gives entry 7.
                        int eID = GameData.stages[difficultyIndex * maxPlayers + maxPlayers - 1][0];
                        int iID = GameData.stages[difficultyIndex * maxPlayers + maxPlayers - 1][1];
                        notice = new StringBuffer().append(Utils.getText(chipTable[eID][0])).append(" : ").append(Utils.getText(iconTable[iID][0])).toString();
                        notice = wrapText(notice, 0, 315);
                    }
                    caption = Utils.getText(66);
                    caption = wrapText(caption, 0, 315);
                    fonts[0].drawString(graphics, caption, 160, 120, 17);
                    fonts[0].drawString(graphics, notice, 160, 134, 17);
                    break;
                }
                case 1: {
                    notice = Utils.getText(451 + nextCar);
                    fonts[0].drawString(graphics, wrapText(Utils.getText(67), 0, 315), 160, 120, 17);
                    fonts[0].drawString(graphics, notice, 160, 135, 17);
                    break;
                }
                case 2: {
                    fonts[0].drawString(graphics, Utils.getText(68), 160, 120, 17);
                    // One line per reward, starting at y 134 and spaced 14 px apart. The first
                    // field of each 5-int itemData record is the text id.
                    for (int i = 0; i < GameData.stageRewards[difficultyIndex].length; ++i) {
                        int ai = GameData.stageRewards[difficultyIndex][i];
                        notice = Utils.getText(itemData[ai * 5]);
                        notice = wrapText(notice, 0, 315);
                        fonts[0].drawString(graphics, notice, 160, 120 + 14 * (i + 1), 17);
                    }
                    break;
                }
                default:
                    break;
            }
            needsRedraw = false;
        }
	}

    private static void resetPromptState() {
        notice = null;

        hasKey = false;
        aboutShown = false;
        hasRing = false;
        hasBadge = false;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. It always
     * throws, so the RuntimeException return type only allows call sites to write "throw
     * rethrow$(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
