import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelCosts = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103}; // 关卡标记点坐标（x, y 成对）
    private static int[] scratch = new int[16];
    private static int cursor;
    private static int[] keyCodes = {30, 29, 31, 33, Integer.MIN_VALUE};
    private static boolean needsRedraw2 = false;
    static Graphics graphics = null;                 // 当前绘图上下文
    private static Image rt = null;                  // 滚动文字所用的离屏图像
    static byte[] keyStates;                         // 按键状态
    private static byte[] dataBuf;
    private static byte[] dataBuffer;
    private static int frameCounter = 0;
    private static int currentScreen;                // 当前屏幕ID
    private static boolean dirty2;
    private static boolean firstFrame;               // 当前帧是否为该屏幕的首帧
    private static long deadlineMs;
    private static byte[] stateBytes;
    private static int lastKey;
    private static String currentText;
    private static String appVersion;
    private static int pendingCommand;               // 当前文本行已显示到的位置
    private static int textId;
    /**
     * Buffer position reached on the previous frame; -1 before scrolling starts.
     */
    private static int scrollBottom;
    /**
     * Pixels of icon popup still to scroll. While it is above 0, no text rows load.
     */
    private static int popupTimer;
    private static boolean toggleA;
    static boolean musicOn;
    static boolean vibrationOn;
    private static boolean flagB;
    static Sprite[] sprites;
    static int currentIndex;
    private static Sprite[] fonts;
    private static boolean flagC;
    private static short[][] tmpBuf;
    static int lives;
    static int levelLoads;
    static int bladeFrame;
    static int bladeRepeatCount;
    static int offset;
    static int stageIndex;
    private static int[] ghostX;
    static int[] playerStates;
    private static int[] ghostY;
    private static int[] sequenceTable;
    private static short[] stateData;
    private static int[] itemSlots;
    private static int parsedTime;
    private static int selectedLevel;
    private static int nextScreen;                   // 下一屏幕ID（-1 表示不切换）
    private static Image[] bannerImages;
    private static boolean needsRedraw;
    private static String headerText;
    private static int[] menuIndex;
    private static int menuState;
    private static int savedState;
    private static int[] itemData;
    private static final int[] nextSteps;
    private static int dropInterval;
    private static Sprite dialog;
    private static int idleTime;                     // 选项列表的当前选中项
    private static int[] actionFlags;                // 选项列表的文本ID
    private static int holdCounter;                  // 滚动速度（0~3）
    private static int[] keyCodesD;
    private static int[] levelInfo;                  // 每关 5 个字段
    private static int[] highScores;                 // 各箭头的状态（0=隐藏，1=激活，2=显示）
    private static long startTime;
    private static int activeIndex;
    private static int cueIndex;
    private static int count;                        // 项目总数
    private static int scrollStep;
    private static int scrollOffset;
    private static boolean scrollingBack;
    private static Sprite currentSprite;
    private static String hintText;
    private static StringBuffer textBuffer;
    private static int cursorStep;
    private static int[] saveData;
    private static boolean inMenu;
    private static int focusRow;                     // 默认聚焦的关卡索引（-1=不指定）
    private static int bitMask;
    private static boolean autoSave;

    private static void paintOptionList() {
        paintBackground(false);

        // Only screen 102 draws the list. Rows start at y 35, 20 pixels apart.
        if (currentScreen == 102) {
            int slotY = 35;

            for (int i = 0; i < actionFlags.length; i++) {
                if (i == idleTime) {
                    // Two-item lists use highlight frame 23, longer lists frame 25.
                    if (actionFlags.length == 2)
                        sprites[31].paintFrame(graphics, 23, 160, slotY, 0);
                    else
                        sprites[31].paintFrame(graphics, 25, 160, slotY, 0);
                } else {
                    fonts[0].setPalette(1);
                }

                fonts[0].drawString(graphics, GameUtil.getString(actionFlags[i]), 160, slotY, 3);

                slotY += 20; // 行间距
            }
        }
    }

    private static void setOptions(int[] flags) {
        // Resets the selection to the first item. The array is kept by reference.
        idleTime = 0;
        actionFlags = flags;
    }

    private static void moveSelection(int dir, boolean paging) {
        // Up (11, 3) and down (12, 9) wrap around the list. The tick sound is skipped while
        // channel 0 plays. Any exception from it is ignored, so the move and redraw still happen.
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            idleTime--;
            if (idleTime < 0) {
                idleTime = actionFlags.length - 1;
            }
            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }
            needsRedraw = true;
        } else if (keyStates[12] > 0 || keyStates[9] > 0) {
            idleTime++;
            if (idleTime >= actionFlags.length) {
                idleTime = 0;
            }
            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }
            needsRedraw = true;
        }
    }

    // 绘制带开关状态后缀的选项列表
    private static void paintToggleOptions(int top) {
        // The first row sits 5 pixels above top.
        int slotY = top - 5;
        for (int i = 0; i < actionFlags.length; i++) {
            if (i == idleTime) {
                if (actionFlags.length == 2) {
                    sprites[31].paintFrame(graphics, 23, 160, slotY, 0);
                } else {
                    sprites[31].paintFrame(graphics, 25, 160, slotY, 0);
                }
            } else {
                fonts[0].setPalette(1);
            }

            // Appends an on/off string id. Ids 7 and 13 both follow musicOn with different pairs,
            // and 380 maps true to 21 and false to 22.
            int suffixId = -1;
            if (actionFlags[i] == 7) {
                suffixId = musicOn ? 10 : 9;
            } else if (actionFlags[i] == 13) {
                suffixId = musicOn ? 11 : 10;
            } else if (actionFlags[i] == 14) {
                suffixId = vibrationOn ? 11 : 10;
            } else if (actionFlags[i] == 380) {
                suffixId = toggleA ? 21 : 22;
            }

            if (suffixId == -1) {
                fonts[0].drawString(graphics, GameUtil.getString(actionFlags[i]), 160, slotY, 3);
            } else {
                fonts[0].drawString(graphics, new StringBuffer().append(GameUtil.getString(actionFlags[i])).append(GameUtil.getString(suffixId)).toString(), 160, slotY, 3);
            }

            slotY += 20;
        }
    }

    // 滚动文字画面：逐行把文本画进离屏图像，再按滚动位置贴到屏幕上
    private static void paintMessage() {
        if (needsRedraw2 || firstFrame) {
            headerText = GameUtil.getString(32);
            scrollBottom = -1;
            textId = 144;
            pendingCommand = 0;
            currentText = GameUtil.getString(textId);
            popupTimer = 0;

            appVersion = ((MIDlet) GloftFGT3.instance).getAppProperty("MIDlet-Version");
            if (appVersion == null || appVersion.length() == 0) {
                appVersion = "0.0.0";
            }

            // With autoSave set and the device check passing, confirm leaves to screen 8 and back
            // only plays a sound.
            if (autoSave && DeviceInfo.isAvailable()) {
                setMenuLayout(-1, 0, false);
            } else {
                setMenuLayout(2, -1, false);
            }

            // Clears the whole buffer so rows left from an earlier visit do not reappear.
            swapToBackBuffer();
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            restoreScreen();
        }

        // Restarts track 0 from the beginning each time the screen is entered.
        if (firstFrame) {
            if (GameUtil.isPlaying(0)) {
                GameUtil.stopSound(0);
            }

            GameUtil.playSound(0, 0, 1);
        }

        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if (autoSave && DeviceInfo.isAvailable()) {
                autoSave = false;
                clearKeyState();
                setScreen(8);
            }
        }

        if (keyStates[19] > 0) {
            GameUtil.playSound(14, 0, 1);
            if (autoSave && DeviceInfo.isAvailable()) {
                return;
            }

            if (inMenu) {
                setScreen(18);
                inMenu = false;
                return;
            }
            setScreen(75);
            return;
        }

        if (keyStates[12] > 0 || keyStates[9] > 0) {
            if (holdCounter < 3) {
                ++holdCounter;
            }
        } else if (keyStates[11] > 0 || keyStates[3] > 0) {
            if (holdCounter > 0) {
                --holdCounter;
            }
        }

        if (holdCounter == 0) {
            drawOptionRow(160, 80, 210, false, true);
        } else {
            drawOptionRow(160, 80, 210, true, true);
        }

        // Position in the 238-pixel off-screen buffer (17 rows of 14 pixels), moved on by the
        // current speed each frame. Java's % keeps the sign, so the starting -1 stays -1 and falls
        // in row 0.
        int scroll = (scrollBottom + holdCounter) % 238;
        int row = scroll / 14;
        if (!needsRedraw2 && popupTimer <= 0) {
            // A new line is rendered only when the position crosses into another 14-pixel row, so
            // at speed 0 nothing new is drawn.
            if (scrollBottom / 14 != row) {
                if (pendingCommand >= currentText.length()) {
                    ++textId;
                    if (textId < 378) {
                        currentText = null;
                        String line = GameUtil.getString(textId);
                        if (textId == 146) {
                            line = new StringBuffer().append(line).append(" ").append(appVersion).toString();
                        } else if (textId == 159) {
                            popupTimer = 51;
                        }
                        currentText = line;

                        pendingCommand = 0;
                        // Ids 269 to 276 are never shown, because the id after 268 is 278.
                        if (textId == 268) {
                            textId = 277;
                        }
                    } else if (textId > 394) {
                        scrollBottom = -1;
                        textId = 144;
                        pendingCommand = 0;
                        currentText = GameUtil.getString(textId);
                    }
                }

                swapToBackBuffer();
                int lineY = row * 14;
                graphics.setColor(0);
                fillClipRect(0, lineY, 320, 14);
                if (currentText.length() != 0 && textId < 378 && popupTimer <= 0) {
                    int start;
                    // 跳过行首空格
                    for (start = pendingCommand; start < currentText.length() && currentText.charAt(start) == ' '; start++) {
                    }

                    // Returns the end of the part that fits in 310 pixels. textStart and textEnd
                    // limit drawing to that part, and are reset to -1 afterwards so later drawing
                    // uses whole strings.
                    pendingCommand = wrapLineEnd(currentText, 0, start, 310);
                    Sprite.textStart = start;
                    Sprite.textEnd = pendingCommand;
                    if (currentText.charAt(0) == '\u00a5' && Sprite.textStart == 0) {
                        ++Sprite.textStart;
                    }

                    // A leading backslash and digit select a palette. Subtracting 48 turns
                    // '0'..'9' into 0..9.
                    if (currentText.charAt(0) == '\\') {
                        fonts[0].setPalette(currentText.charAt(1) - 48);
                    }

                    drawTextAt(currentText, 0, 160, lineY + fonts[0].fontMetrics[1], 17);
                    Sprite.textStart = -1;
                    Sprite.textEnd = -1;
                    // Steps past the break character so the next segment starts after it.
                    ++pendingCommand;
                }

                restoreScreen();
            }
        } else {
            swapToBackBuffer();
            if (popupTimer == 51) {
                fillClipRect(0, scroll, 320, 55);
                // Marks the current line as used up, so the next row crossing loads the next id.
                pendingCommand = currentText.length() + 1;
                graphics.setColor(0);
                Sprite.fillRect(graphics, 100, scroll, 120, 40);
                sprites[44].setPalette(1);
                sprites[44].paintFrame(graphics, 0, 105, scroll + fonts[0].fontMetrics[1] + 3, 0);
                // 图标跨过离屏图像底部时，在顶部补画剩余部分
                if (scroll + popupTimer > 238) {
                    int overflow = 238 - scroll - fonts[0].fontMetrics[1];
                    graphics.setColor(0);
                    fillClipRect(0, 0, 320, 55 - overflow);
                    graphics.setColor(0);
                    fillClipRect(100, 0, 120, 40 - overflow);
                    sprites[44].setPalette(1);
                    sprites[44].paintFrame(graphics, 0, 105, 3 - overflow, 0);
                }

                graphics.setColor(0);
            }

            restoreScreen();
            // The popup lasts 51 pixels of scrolling. At speed 0 it never counts down.
            popupTimer -= holdCounter;
            needsRedraw2 = false;
        }

        paintBackground(false);
        scrollBottom = scroll;
        // The window shows the 120 buffer rows that end at the current position. Below 120 those
        // rows wrap past the end of the buffer, so the buffer's tail is drawn above its head.
        // Example: at position 50, buffer rows 168..237 fill screen y 85..154 and rows 0..49 fill
        // y 155..204.
        if (scroll < 120) {
            drawBackground(0, 85, 320, 120 - scroll);
            Sprite.drawImage(graphics, rt, 0, 85 - scroll - 118, 0);
        }

        int visible = Math.min(scroll, 120);
        drawBackground(0, 205 - visible, 320, visible);
        Sprite.drawImage(graphics, rt, 0, 205 - scroll, 0);
        Sprite.setClip(graphics, 0, 0, 320, 240);
    }

    private static void paintStatusScreen() {
        if (firstFrame) {
            headerText = GameUtil.getString(18);
            setMenuLayout(2, -1, false);
            setRange(0, keyCodesD.length - 1);
            setUpperPairs(true);
            needsRedraw = true;
        }

        handleInput();
        if (keyStates[19] > 0) {
            GameUtil.playSound(14, 0, 1);
            setScreen(75);
        }

        if (needsRedraw) {
            needsRedraw = false;
            paintBackground(false);
            String var1 = GameUtil.getString(keyCodesD[cueIndex]);
            var1 = wrapText(var1, 0, 210);
            measureText(var1, 0, 160, 95, 17);
            drawSideMarkers(18, 115);
            refreshArea(0, 0, 320, 240);
            // The page counter is 1-based, for example "3/12".
            drawTextAt(new StringBuffer().append("").append(cueIndex + 1).append('/').append(count).toString(), 0, 160, 215, 3);
        }
    }

    /**
     * The parameter hides the field, hence GameCanvas.count. This also restarts the arrow swing
     * moving back by 1.
     */
    private static void setRange(int offset, int count) {
        cueIndex = offset;
        GameCanvas.count = count;
        currentSprite = sprites[31];
        scrollStep = 1;
        scrollingBack = true;
    }

    private static void setUpperPairs(boolean visible) {
        setState(0, visible);
        setState(1, visible);
    }

    private static void setLowerPairs(boolean visible) {
        setState(2, visible);
        setState(3, visible);
    }

    /**
     * The left marker uses frame 2 at x and the right one frame 6 at 320 - x. Their offsets have
     * opposite signs, so both move outward or inward together.
     */
    private static void drawSideMarkers(int var0, int var1) {
        drawScrolledSprite(var0, var1, 2, true);
        drawScrolledSprite(320 - var0, var1, 6, false);
    }

    // 左右键翻页，可调项时上下键切换取值；有输入返回 true
    private static boolean handleInput() {
        // 两侧箭头来回摆动
        if (getState(1) == 2 && getState(0) == 2) {
            // The offset stays between toFixed(2) and toFixed(12) and reverses at each end. It
            // swings only while both arrows are in state 2.
            if (scrollingBack) {
                scrollOffset -= scrollStep;
                if (scrollOffset <= GameUtil.toFixed(2)) {
                    scrollOffset = GameUtil.toFixed(2);
                    scrollStep = -1;
                    scrollingBack = false;
                }
            } else {
                scrollStep = GameUtil.fromFixed(scrollStep);
                scrollOffset += scrollStep;
                if (scrollOffset >= GameUtil.toFixed(12)) {
                    scrollOffset = GameUtil.toFixed(12);
                    scrollStep = 1;
                    scrollingBack = true;
                }
            }
        }

        // Left keys (13, 5) and right keys (14, 7) are checked first, so paging wins over a value
        // change in the same frame.
        if (keyStates[13] <= 0 && keyStates[5] <= 0) {
            if (keyStates[14] <= 0 && keyStates[7] <= 0) {
                // Screen 76 never changes slot values.
                if (currentScreen != 76) {
                    if (menuIndex != null) {
                        hasFlag(currentSpriteIndex());
                        // Up and down change this page's value only when bit cueIndex of bitMask
                        // is set. Values wrap within 0..cursorStep-1.
                        if ((bitMask & 1 << cueIndex) != 0) {
                            if (keyStates[11] > 0 || keyStates[3] > 0) {
                                itemSlots[currentSpriteIndex()]--;
                                if (itemSlots[currentSpriteIndex()] < 0) {
                                    itemSlots[currentSpriteIndex()] = cursorStep - 1;
                                }

                                needsRedraw = true;

                                try {
                                    if (!GameUtil.isPlaying(0)) {
                                        GameUtil.playSound(11, 0, 1);
                                    }
                                } catch (Exception var4) {
                                }

                                return true;
                            }

                            if (keyStates[12] > 0 || keyStates[9] > 0) {
                                itemSlots[currentSpriteIndex()]++;
                                if (itemSlots[currentSpriteIndex()] > cursorStep - 1) {
                                    itemSlots[currentSpriteIndex()] = 0;
                                }

                                needsRedraw = true;

                                try {
                                    if (!GameUtil.isPlaying(0)) {
                                        GameUtil.playSound(11, 0, 1);
                                    }
                                } catch (Exception var5) {
                                }

                                return true;
                            }
                        }
                    } else {
                        // Without a menuIndex table the slot is forced to 0.
                        itemSlots[currentSpriteIndex()] = 0;
                    }
                }

                // With no key pressed, a highlighted arrow goes back to state 2. Returning true
                // makes the caller react as if a page turned; updateLevelSelect reloads the hint.
                if (activeIndex != -1) {
                    startTime += (long) frameCounter;
                    highScores[activeIndex] = 2;
                    activeIndex = -1;
                    return true;
                }
                return false;
            }

            if (cueIndex < count - 1) {
                ++cueIndex;
            } else {
                cueIndex = 0;
            }

            if (currentScreen == 93 || currentScreen == 68) {
                // On screens 93 and 68 the value range is the frame count of the page's item
                // sprite. dialog shows the entry nextSteps[cueIndex] places away, or nothing when
                // that step is 0.
                cursorStep = getSpriteFrame(cueIndex);
                dialog = null;
                if (nextSteps[cueIndex] != 0) {
                    int var1 = menuIndex[cueIndex + nextSteps[cueIndex]];
                    dialog = sprites[itemData[var1 + 2]];
                }
            }

            // Moving right highlights arrow 1, moving left arrow 0.
            setActive(1);
            needsRedraw = true;

            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception var6) {
            }

            return true;
        }

        // Paging wraps both ways. count must be at least 1, or moving left leaves cueIndex at -1.
        if (cueIndex > 0) {
            --cueIndex;
        } else {
            cueIndex = count - 1;
        }

        if (currentScreen == 93 || currentScreen == 68) {
            cursorStep = getSpriteFrame(cueIndex);
            dialog = null;
            if (nextSteps[cueIndex] != 0) {
                int var3 = menuIndex[cueIndex + nextSteps[cueIndex]];
                dialog = sprites[itemData[var3 + 2]];
            }
        }

        setActive(0);
        needsRedraw = true;

        try {
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        } catch (Exception var2) {
        }

        return true;
    }

    private static int getSpriteFrame(int index) {
        int var1 = menuIndex[index];
        int var2 = itemData[var1 + 2];
        return sprites[var2].frameCount;
    }

    /**
     * Highlights one arrow (state 1), returns the previous one to state 2 and restarts startTime.
     * Out-of-range indexes and the already active arrow are ignored.
     */
    private static void setActive(int index) {
        if (index < highScores.length && index >= 0) {
            if (index != activeIndex) {
                if (activeIndex != -1) {
                    highScores[activeIndex] = 2;
                }

                activeIndex = index;
                highScores[activeIndex] = 1;
                startTime = 0L;
            }
        }
    }

    /**
     * Out-of-range indexes read as 0 (hidden).
     */
    private static int getState(int index) {
        return index < highScores.length && index >= 0 ? highScores[index] : 0;
    }

    /**
     * 2 means shown and 0 hidden. State 1 is set only by setActive.
     */
    private static void setState(int index, boolean value) {
        if (index < highScores.length && index >= 0) {
            highScores[index] = value ? 2 : 0;
        }
    }

    private static void drawScrolledSprite(int baseX, int baseY, int spriteType, boolean reversed) {
        // scrollOffset is fixed point; fromFixed gives the pixel shift.
        int var5 = reversed ? -GameUtil.fromFixed(scrollOffset) : GameUtil.fromFixed(scrollOffset);
        currentSprite.paintFrame(graphics, spriteType, baseX + var5, baseY, 0);
    }

    // 按当前屏幕绘制背景与标题
    private static void paintBackground(boolean isFull) {
        // Screens 68 and 93 are not cleared first, so they draw over what is already there.
        if (currentScreen != 68 && currentScreen != 93) {
            graphics.setColor(0);
            Sprite.fillRect(graphics, 0, 0, 320, 240);
        }

        if (isFull) {
            drawSpriteRow(sprites[32], 120, 4, 80);
            drawMenuFrame();
        } else {
            if (currentScreen != 75 && currentScreen != 76 && currentScreen != 101 && currentScreen != 104) {
                if (currentScreen != 69) {
                    if (currentScreen == 65 || currentScreen == 66) {
                        graphics.setColor(528432);
                        fillRect(0, 0, 320, 240);
                        fillGradient(graphics, 0, 0, 320, 120, 528432, 1326975, 2);
                        sprites[42].paintFrame(graphics, 0, 160, 125, 0);
                    } else if (currentScreen != 61 && currentScreen != 37) {
                        if (currentScreen == 64 || currentScreen == 90 || currentScreen == 62) {
                            drawSpriteRow(sprites[34], 80, 4, 80);
                            int var2 = sprites[34].frameHeight(5) - 20;
                            int var3 = (sprites[34].frameTop(0) << 1) - (var2 >> 1) + 45;
                            fillGradient(graphics, 0, var3, 320, var2, -3826328, -9619936, 2);
                        }
                    } else {
                        fillGradient(graphics, 0, 0, 320, 90, 16711680, 0, 3);
                    }

                    // Screen 86 replaces the bottom bar with a gradient over the top 90 pixels and
                    // black below.
                    if (currentScreen != 86) {
                        graphics.setColor(0);
                        fillRect(0, 222, 320, 223);
                        graphics.setColor(10357766);
                        fillRect(0, 223, 320, 240);
                    } else {
                        GameUtil.drawGradient(graphics, 0, 0, 320, 90, 16127253, 65793);
                        graphics.setColor(0);
                        Sprite.fillRect(graphics, 0, 90, 320, 150);
                    }
                }

                sprites[30].paintFrame(graphics, 1, 160, 0, 0);
                fonts[0].setPalette(2);
                fonts[0].drawString(graphics, headerText, 160, isFull ? 55 : 5, 17);
            } else {
                if (currentScreen != 101) {
                    fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                }

                drawMenuFrame();
                // Screen 104 gets no header text.
                if (currentScreen == 104) {
                    return;
                }

                fonts[0].setPalette(2);
                fonts[0].drawString(graphics, headerText, 160, 55, 17);
                fonts[0].setPalette(1);
            }
        }
    }

    // 关卡选择画面
    private static void updateLevelSelect(int action) {
        int var1;
        // levelInfo holds 5 ints per level: [0] name id, [1] banner image index, [3] hint text id,
        // [4] the id checked by isLevelUnlocked.
        if (firstFrame) {
            lastKey = -1;
            unlockLevel(saveData[1]);
            // The focus row is used only if its level is unlocked. Otherwise the cursor starts on
            // the first level.
            if (focusRow != -1 && isLevelUnlocked(focusRow)) {
                cueIndex = focusRow;
            } else {
                cueIndex = 0;
            }

            cursor = cueIndex;
            setMenuLayout(2, 0, false);
            nextScreen = -1;
            var1 = 5 * cueIndex;
            headerText = GameUtil.getString(58);
            showLevelName(levelInfo[var1 + 3]);
            setRange(cueIndex, levelInfo.length / 5);
            setUpperPairs(true);
            needsRedraw = true;
        }

        renderMenu(false, 0);
        if (handleInput()) {
            var1 = 5 * cueIndex;
            showLevelName(levelInfo[var1 + 3]);
        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            var1 = 5 * cueIndex;
            // Confirm on a locked level does nothing else, though selectedLevel is still updated.
            if (!isLevelUnlocked(selectedLevel = levelInfo[var1 + 4])) {
                return;
            }

            nextScreen = 66;
            // The start sound plays only when channel 0 is idle.
            if (!GameUtil.isPlaying(0)) {
                GameUtil.resetSound();
                GameUtil.playSound(8, 0, 1);
            }
        } else if (keyStates[19] > 0) {
            nextScreen = 65;
        }

        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }

        if (needsRedraw | dirty2) {
            needsRedraw = false;
            var1 = 5 * cueIndex;
            int activatedIndex = levelInfo[var1 + 4];
            paintBackground(false);
            GameUtil.drawGradient(graphics, 0, 33, 320, 207, 4329498, 0);

            // 已解锁关卡画一个小红点
            for (int var7 = 0; var7 < levelCosts.length >> 1; ++var7) {
                // Marker i pairs with level entry i. Each marker is a 3x3 square centred on
                // levelCosts[2i], levelCosts[2i+1].
                if (isLevelUnlocked(levelInfo[var7 * 5 + 4])) {
                    graphics.setColor(16711680);
                    fillRect(levelCosts[var7 << 1] - 1, levelCosts[(var7 << 1) + 1] - 1, 3, 3);
                }
            }

            graphics.setColor(16711680);
            // Horizontal line across the screen at the selected level's marker y.
            drawFrame(0, levelCosts[(cueIndex << 1) + 1], 320, levelCosts[(cueIndex << 1) + 1]);
            Image var8 = bannerImages[levelInfo[var1 + 1]];
            Image var10 = var8;

            // Any exception from drawing the banner is ignored, so the name, lock and arrows still
            // draw.
            try {
                Sprite.drawImage(graphics, var10, 20, 125, 20);
            } catch (Exception var9) {
            }

            fonts[0].drawString(graphics, GameUtil.getString(levelInfo[var1]), 160, 177, 17);
            // Locked levels show frame 17 and a layout with -1 in place of 0.
            if (!isLevelUnlocked(activatedIndex)) {
                sprites[30].paintFrame(graphics, 17, 160, 148, 0);
                setMenuLayout(2, -1, false);
            } else {
                setMenuLayout(2, 0, false);
            }

            drawSideMarkers(20, 175);
        }
    }

    // 把时间格式化为 mm:ss[.xx] 写入 textBuffer，并返回毫秒数
    private static int formatTime(int tempTime, boolean leading, boolean showFraction, boolean trailing) {
        // The low 12 bits hold a fraction in 1/4096 units. The upper bits go through toSeconds.
        int fraction = tempTime & 0xfff;
        int totalSeconds = GameUtil.toSeconds(tempTime >> 12);
        textBuffer.delete(0, textBuffer.length());
        int minutes;
        if ((minutes = totalSeconds / 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);
        textBuffer.append(':');
        int seconds;
        if ((seconds = totalSeconds % 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(seconds);
        if (showFraction) {
            textBuffer.append('.');
            // Converts to hundredths, rounding down. 2048 gives 50 and 40 gives 0. Values of 100
            // minutes or more print three digits.
            if ((fraction = fraction * 100 / 4096) < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(fraction);
        }
        // Example: 1 minute, 5 seconds and fraction 50 give 60000 + 5000 + 50 = 65050. The result
        // is also kept in parsedTime.
        return parsedTime = minutes * 60 * 1000 + seconds * 1000 + fraction;
    }

    private static void showLevelName(int textId) {
        hintText = GameUtil.getString(textId);
        fonts[0].layoutText(hintText, 0, hintText.length());
    }

    private static void setPhase(int newState) {
        switch (newState) {
            // Entering phase 0 stores the current dropInterval in savedState.
            case 0:
                savedState = dropInterval;
                break;
            default:
                break;
        }
        menuState = newState;
    }
}
