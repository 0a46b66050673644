import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 主画布：画面状态、帧循环、按键输入与文字排版。
 */
final public class GameCanvas extends Canvas implements Runnable
{
    private static int[] carCodesExtended = { 0x1E, 0x1D, 0x1F, 0x21, 0x80000000, 0x80000000 };
    private static int[] altKeyCodes = { 0x1E, 0x1D, 0x1F, 0x21 };

    private static boolean needsRedraw2 = false;

    static Graphics graphics = null;

    private static Image backBuffer = null;

    private static Graphics backGraphics = null;
    private static long frameStartTime;
    private static long lastTime = -1;

    static byte[] keyStates;     // 每键状态：0=未按，正数=按住的帧数，负数=已松开
    private static byte[] dataBuf; // 按键输入缓冲，每帧复制到 keyStates
    private static byte[] spareBuf;
    static boolean paused = false;
    private static long currentTime;
    private static boolean initialized = false;
    private static int frameCount = 0;
    private static int frameDelta = 0;
    private static long prevFrameTime = 0L;
    private static long totalTime = 0L;
    private static int screen;
    private static int last_screen;
    private static int nextScreen;
    private static int entryScreen;
    private static byte phase;
    private static boolean dirty;
    private static boolean resumed;
    private static boolean justResumed;
    private static boolean prevDebugInput;
    private static boolean debugInput;
    private static int difficulty;
    private static byte[] byteTable;
    private static int[] menuCursor3;
    private static boolean keysActive;
    private static boolean[] flags;
    static byte[] mapData;
    static boolean dataSaved;
    static int[] counters;
    private static boolean animLooping;
    static boolean musicOn;
    static boolean vibrationOn;
    static Sprite[] sprites;
    private static int[] enemyState;
    private static byte[][] enemyFrames;
    private static Image[][] frameImages;
    private static Sprite[] fonts;
    private static int brakeTimer;
    private static boolean braking;
    private static int carCount;
    private static int index;
    static int sharedCounter;
    static int sharedIndex;
    private static int selectedSprite;
    private static int bonusSlot;
    private static int cheatPos;
    private static boolean cheatOn;
    private static boolean needsCleanup;
    private static int pause_opt;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean showSoftKeyBar;
    private static int rightSoftKeyFrame;
    private static int leftSoftKeyFrame;
    static boolean muted;
    private static int pauseCounter;
    private static int holdCounter;
    private static int[] animStep2;
    private static int[] animPos;
    private static int[] animVel;
    private static int[][] layoutTable;
    private static byte[][] layoutFlags;
    private static int animTimer;
    private static int mp;
    private static int attack;
    private static int clearedMask;
    private static int fadeTimer3;
    private static int carMask;
    private static int comboCount2;
    private static int comboTimer2;
    private static boolean bonusAwarded;

    GameCanvas()
    {
        keyStates = new byte[20];
        dataBuf = new byte[20];
        setScreen(1);
        // Overwrites the value setScreen copied from the previous screen, so there is nothing to
        // go back to.
        last_screen = -1;
        nextScreen = -1;
        entryScreen = -1;
        phase = 0;
        dirty = true;
        setFullScreenMode(true);
        // layoutTable must already be set; layoutFlags gets the same row lengths.
        layoutFlags = new byte[layoutTable.length][];
        for (int i = 0; i < layoutFlags.length; i++)
        {
            layoutFlags[i] = new byte[layoutTable[i].length];
        }
    }

    public final void hideNotify()
    {
        GameUtil.stopSound(0);
        needsRedraw2 = true;
    }

    public final void showNotify()
    {

    }

    static void pauseGame()
    {
        paused = true;
        clearKeyBuffers();
        try
        {
            if (!GameUtil.isPlaying(0))
            {
                return;
            }
            if (GameUtil.channelState[0] >= 8)
            {
                GameUtil.stopSound(0);
                return;
            }
            GameUtil.pauseSound(0);
        }
        catch (Exception ex)
        {
        }
    }

    static void resumeGame()
    {
        if (screen == 105 || screen == 56 || screen == 104)
        {
            pauseCounter = 0;
            prevDebugInput = true;
        }
        dirty = true;
        resumed = true;
        clearKeyBuffers();
        // Both timestamps are reset so the first frameDelta after resuming excludes the paused
        // time.
        frameStartTime = prevFrameTime = System.currentTimeMillis();
        try
        {
            // Channel 0 resumes only below screen 46 and is stopped from 108 up; screens in
            // between leave it paused.
            if (screen < 46)
            {
                GameUtil.resumeSound(0);
            }
            else if (screen >= 108 && GameUtil.isPlaying(0))
            {
                GameUtil.stopSound(0);
            }
        }
        catch (Exception ex)
        {
        }
        paused = false;
    }

    static void quitGame()
    {
        // A negative screen ends the loop in run.
        screen = -1;
        if (needsCleanup)
        {
            releaseResources();
        }
    }

    public final void run()
    {
        try
        {
            backBuffer = Image.createImage(320, 240);
            backGraphics = backBuffer.getGraphics();
            initialized = true;
            while (screen >= 0)
            {
                // While paused nothing is painted; the loop keeps spinning until resumed or until
                // screen goes negative.
                if (!paused)
                {
                    frameStartTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    // 每帧至少 66 毫秒
                    while (System.currentTimeMillis() - frameStartTime < 66L)
                    {
                        Thread.yield();
                    }
                }
            }
        }
        catch (Exception ex)
        {
        }
        GloftFGT3.instance.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        // 两次绘制相隔过久（如被系统挂起）时，按暂停后恢复处理
        if (System.currentTimeMillis() - lastTime > 2000L && lastTime != -1L && screen != 102)
        {
            // lastTime is -1 only before the first paint, so startup never triggers this; screen
            // 102 is exempt.
            needsRedraw2 = true;
            pauseGame();
            resumeGame();
        }
        lastTime = System.currentTimeMillis();
        if (initialized && !paused)
        {
            justResumed = resumed;
            resumed = false;
            currentTime = System.currentTimeMillis();
            // Clamped to 0..1000 ms, so a clock going backwards or a long stall can neither make
            // time run backwards nor jump it by more than a second.
            frameDelta = (int) (currentTime - prevFrameTime);
            if (frameDelta < 0)
            {
                frameDelta = 0;
            }
            if (frameDelta > 1000)
            {
                frameDelta = 1000;
            }
            prevFrameTime = currentTime;
            totalTime += (long) frameDelta;
            frameCount++;
            try
            {
                // Screen 101 draws straight onto the display Graphics. Every other screen draws
                // into the 320x240 back buffer, which is copied out after updateFrame.
                if (backGraphics != null && screen != 101)
                {
                    graphics = backGraphics;
                }
                else
                {
                    graphics = g;
                }
                updateFrame();
                // debugInput is true only on a frame where setScreen ran, so the copy is skipped
                // on the frame that leaves screen 101. Anchor 20 is TOP|LEFT.
                if (backGraphics != null && backBuffer != null && screen != 101 && (last_screen != 101 || !debugInput))
                {
                    g.drawImage(backBuffer, 0, 0, 20);
                }
                // 底部软键栏
                if (fonts != null && sprites[31] != null)
                {
                    if (showSoftKeyBar)
                    {
                        g.setColor(11020336);
                        Sprite.fillRect(g, 0, 226, 320, 20);
                    }
                    if (fonts[0] != null)
                    {
                        fonts[0].setPalette(1);
                        // -1 hides the left soft key, and -2 draws a white triangle instead of a
                        // sprite frame. Key 5 uses the frame at x 45 with last argument 1.
                        if (leftSoftKey != -1)
                        {
                            if (leftSoftKey == -2)
                            {
                                graphics.setColor(16777215);
                                Sprite.fillTriangle(graphics, 0, 231, 10, 231, 5, 239);
                            }
                            else if (leftSoftKey == 5)
                            {
                                sprites[31].paintFrame(g, leftSoftKeyFrame, 45, 240, 1);
                            }
                            else
                            {
                                sprites[31].paintFrame(g, leftSoftKeyFrame, 25, 240, 0);
                            }
                        }
                        if (rightSoftKey != -1)
                        {
                            if (rightSoftKey == -2)
                            {
                                graphics.setColor(16777215);
                                Sprite.fillTriangle(graphics, 311, 231, 319, 231, 316, 239);
                            }
                            else
                            {
                                sprites[31].paintFrame(g, rightSoftKeyFrame, 295, 240, 0);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                graphics.setColor(16711680);
                String line1 = ex.toString().substring(0, 15);
                String line2 = ex.toString().substring(16, ex.toString().length() - 1);
                graphics.drawString(line1, 0, 40, 0);
                graphics.drawString(line2, 0, 60, 0);
                graphics.drawString(ex.getMessage(), 0, 80, 0);
                // A negative screen ends the loop in run, after which the application is
                // destroyed.
                screen = -1;
            }
            System.currentTimeMillis();
            if (Runtime.getRuntime().freeMemory() < 20000L)
            {
                System.gc();
            }
            // 按键状态推进一帧
            for (int i = 0; i < 20; i++)
            {
                // Each frame keyStates gets a snapshot of dataBuf. A key reads 1 on the first
                // frame of a press, then 2, 3 and so on while held, and negative for one frame
                // after release. The count stops growing at 126 so the byte never wraps to
                // negative.
                keyStates[i] = dataBuf[i];
                if (dataBuf[i] != 0)
                {
                    if (dataBuf[i] < 0)
                    {
                        // A release is reported for exactly one frame, then the slot returns to
                        // idle.
                        dataBuf[i] = 0;
                    }
                    else if (dataBuf[i] < 126)
                    {
                        dataBuf[i]++;
                        // Indices 18 and 19 are negated after their first frame, so they read as a
                        // press followed by a release even if still held.
                        if (i >= 18)
                        {
                            dataBuf[i] = (byte) -dataBuf[i];
                        }
                    }
                }
            }
            if (screen != 108)
            {
                // Outside screen 108 all pending input is dropped every frame. A key is then seen
                // for one frame per press, and hold counts only build up on screen 108.
                clearKeyState();
            }
            prevDebugInput = debugInput;
            debugInput = false;
        }
    }

    protected final void keyPressed(int key)
    {
        byte idx = keyToButton(key);
        // Ignores repeat presses of a key already held, so its hold count is not reset.
        if (dataBuf[idx] > 0)
            return;
        // release other pressed keys first
        for (int i = 0; i < 20; i++)
        {
            // Only one key counts as held: pressing a new one turns every other held key into a
            // release. Unmapped keys all share index 0.
            if (dataBuf[i] > 0 && idx != i)
            {
                dataBuf[i] = (byte) -dataBuf[i];
            }
        }
        // mark this key as just-pressed
        dataBuf[idx] = 1;
    }

    protected final void keyRepeated(int j)
    {

    }

    protected final void keyReleased(int key)
    {
        // Releases are recorded only on these screens. Elsewhere a held key stays positive until
        // the per-frame clear in paint.
        if ((screen <= 60 || screen > 105 || screen == 84
                || (screen == 93 || screen == 68) && phase == 1 || screen == 101)
                && screen != 18 && screen != 56 && screen != 17)
        {
            byte idx = keyToButton(key);
            if (dataBuf[idx] > 0)
                dataBuf[idx] = (byte) -dataBuf[idx];
        }
    }

    /** 按键码映射为按钮索引（0 表示无对应按钮） */
    private static byte keyToButton(int key)
    {
        switch (key)
        {
            case Canvas.KEY_STAR: return 16;
            case Canvas.KEY_POUND: return 17;
            case Canvas.KEY_NUM0: return 1;
            case Canvas.KEY_NUM1: return 2;
            case Canvas.KEY_NUM2:
            // Besides the keypad, the ASCII codes for T/t, F/f, G/g, H/h and B/b map to the same
            // buttons as 2, 4, 5, 6 and 8.
            case 84:
            case 116:
                return 3;
            case Canvas.KEY_NUM3: return 4;
            case Canvas.KEY_NUM4:
            case 70:
            case 102:
                return 5;
            case Canvas.KEY_NUM5:
            case 71:
            case 103:
                return 6;
            case Canvas.KEY_NUM6:
            case 72:
            case 104:
                return 7;
            case Canvas.KEY_NUM7: return 8;
            case Canvas.KEY_NUM8:
            case 66:
            case 98:
                return 9;
            case Canvas.KEY_NUM9: return 10;
            // Negative values are device key codes. -6 and -7 land on 18 and 19, which paint turns
            // into one-frame presses.
            case -6:
                return 18;
            case -7:
                return 19;
            case -5:
                return 15;
            case -3:
                return 13;
            case -2:
                return 12;
            case -1:
                return 11;
            case -4:
                return 14;
            default:
                return 0;
        }
    }

    private static void clearKeyBuffers()
    {
        for (int i = 0; i < 20; i++)
        {
            keyStates[i] = 0;
            dataBuf[i]   = 0;
        }
    }

    private static void clearKeyState()
    {
        for (int i = 0; i < 20; i++)
        {
            dataBuf[i] = 0;
        }
    }

    private static void setScreen(int screenId)
    {
        // Only one step of history is kept. Calling restorePreviousScreen repeatedly swaps back
        // and forth between the last two screens.
        last_screen = screen;
        screen = screenId;
        phase  = 0;
        dirty     = true;
        // Stays true until the end of the next paint, marking the frame of a screen change.
        debugInput      = true;
        if ((12 == screen) || (42 == screen))
        {
            index = 0;
            carCount = 0;
        }
        if (46 == screen)
        {
            pause_opt = 0;
            return;
        }
        // Screen 45 starts on option 2 unless it was entered from 111 or data is already saved.
        if ((45 == screen) && (111 != entryScreen) && (dataSaved == false))
        {
            pause_opt = 2;
            return;
        }
        if (101 == screen)
        {
            holdCounter = 1;
        }
    }

    static void setScreenWithTarget(int screenId, int targetId)
    {
        setScreen(screenId);
        nextScreen = targetId;
    }

    private static void restoreNextScreen()
    {
        setScreen(nextScreen);
    }

    private static void restorePreviousScreen()
    {
        setScreen(last_screen);
    }

    /** 初始化一局游戏所需的全局状态 */
    private static void initGame()
    {
        Body.cached = null;
        brakeTimer = 0;
        braking = false;
        muted = false;
        dataSaved = true;

        sprites = new Sprite[47];
        fonts = new Sprite[2];

        // Sprite.pixelBuffer and enemyState are the same 30000-int array. buildScaledSprite reads
        // pixels into it, so a frame may hold at most 30000 pixels, and reading one overwrites
        // whatever Sprite left there.
        Sprite.pixelBuffer = enemyState = new int[30000];
        mapData = new byte[6];
        counters = new int[22];
        menuCursor3 = new int[10];
        flags = new boolean[10];

        keysActive = true;
        difficulty = -1;
        GameUtil.initSound(22, 100);
        musicOn = false;

        vibrationOn = false;

        bonusAwarded = false;

        animStep2 = new int[6];
        comboCount2 = 0;
        comboTimer2 = 0;
        for (int i = 0; i < 2; i++)
        {
            initSlot(i, 0);
        }
        animPos = new int[18];
        for (int i = 0; i < 18; i++)
        {
            if (i < 9)
            {
                // The first nine start positions are stored as fixed point with 4096 = 1.0; the
                // rest are kept as they are.
                animPos[i] = LevelData.startPos[i] << 12;
            }
            else
            {
                animPos[i] = LevelData.startPos[i];
            }
        }
        animVel = new int[6];
        for (int i = 0; i < 6; i++)
        {
            animVel[i] = 0;
        }
        mp = 0;
        attack = 0;
        clearedMask = 0;
        fadeTimer3 = 0;
        carMask = 0;
        setOptionFlag(0, true);
        animTimer = 0;
        for (int i = 0; i < 6; i++)
        {
            // 368640 is 90 << 12, i.e. 90.0 in the same fixed point.
            animStep2[i] = 368640;
        }
        mapData[4] = -1;
        mapData[1] = 0;
        mapData[2] = 0;
        mapData[0] = 1;
        mapData[3] = 0;
        mapData[5] = 0;
        animLooping = true;
        cheatPos = 0;
        cheatOn = false;
    }

    /** 将精灵帧按 levels 级比例缩放，生成各级 RGB 图像及其偏移 */
    private static void buildScaledSprite(int slotLvl, int layer, int frameIdx, int dstW, int dstH, int levels)
    {
        int[] bound_5 = new int[4];
        sprites[layer].getFrameBounds(bound_5, frameIdx, 0, 0, 0);

        int ax_1 = bound_5[0];
        int ay_1 = bound_5[1];
        int srcW = bound_5[2] - ax_1;
        int srcH = bound_5[3] - ay_1;

        // 以品红作透明色的源图
        Image srcGradImg = Image.createImage(srcW, srcH);
        Graphics srcGradImgG = srcGradImg.getGraphics();
        // The key colour is read back through getDisplayColor because the device may store magenta
        // at a lower colour depth. Pixels are compared against that stored value.
        int keyArgb = srcGradImgG.getDisplayColor(16711935) & 0xFFFFFF;
        srcGradImgG.setColor(16711935);
        Sprite.fillRect(srcGradImgG, 0, 0, srcW, srcH);

        // 绘制源帧及附加图层
        sprites[layer].paintFrame(srcGradImgG, frameIdx, -ax_1, -ay_1, 0);
        if (layer == selectedSprite && bonusSlot > 0)
        {
            sprites[bonusSlot].paintFrame(srcGradImgG, frameIdx, -ax_1, -ay_1, 0);
        }

        // 读出像素
        shiftImageRows(srcGradImg, enemyState, 0, srcW, 0, 0, srcW, srcH);
        System.gc();

        // 各级缩放帧
        int[]   frameData = new int[srcW * srcH];
        byte[]  offsets_3 = new byte[levels << 1];
        Image[] images = new Image[levels];

        for (int i = 0; i < levels; i++)
        {
            // Level i is scaled by (i+1)/levels in 1/4096 units. With levels 4 and a 40x20 frame,
            // level 0 uses 1024 and becomes 10x5. The last level uses 4096 and keeps full size, so
            // frameData fits every level.
            int gradTableEntry   = ((i + 1) << 12) / levels;
            int scaledW    = (srcW * gradTableEntry) >> 12;
            int scaledH   = (srcH * gradTableEntry) >> 12;
            if (scaledW < 1) scaledW = 1;
            if (scaledH < 1) scaledH = 1;

            // Offsets are stored as bytes, so the scaled bounds must stay within -128..127.
            offsets_3[i << 1] = (byte) (bound_5[0] * gradTableEntry >> 12);
            offsets_3[(i << 1) + 1] = (byte) (bound_5[1] * gradTableEntry >> 12);

            for (int y = 0; y < scaledH; y++)
            {
                for (int x = 0; x < scaledW; x++)
                {
                    // Each target pixel maps back to the source around the centre and is clamped
                    // to the edges.
                    int srcX = ((x - (scaledW >> 1)) << 12) / gradTableEntry + (srcW >> 1);
                    int srcY = ((y - (scaledH >> 1)) << 12) / gradTableEntry + (srcH >> 1);

                    if (srcX < 0) srcX = 0;
                    if (srcX >= srcW) srcX = srcW - 1;
                    if (srcY < 0) srcY = 0;
                    if (srcY >= srcH) srcY = srcH - 1;

                    int px = enemyState[srcX + srcY * srcW];
                    if ((px & 0xFFFFFF) == keyArgb)
                    {
                        // 0x00FF00FF has zero alpha, so with processAlpha set these pixels become
                        // transparent.
                        px = 16711935;
                    }
                    frameData[x + y * scaledW] = px;
                }
            }

            images[i] = Image.createRGBImage(frameData, scaledW, scaledH, true);
        }

        enemyFrames[slotLvl] = offsets_3;
        frameImages[slotLvl] = images;

        System.gc();
    }

    /** 按比例（4096 为满尺寸）选出缩放帧并绘制，返回所用帧号 */
    static int drawSpriteFrame(int slotLvl, int gL_l, int x_2, int y_4, int alpha)
    {
        Image[] images = frameImages[slotLvl];
        int frameCount = images.length;
        if (gL_l > 4096) gL_l = 4096;

        // With 4 frames, scale 4096 gives (16384-1)>>12 = 3 and scale 1024 gives 0. A scale of 0
        // or below gives a negative index, so callers must pass at least 1.
        int frameIdx = (frameCount * gL_l - 1) >> 12;

        byte[] offsets = enemyFrames[slotLvl];
        int frameOff = frameIdx << 1;
        x_2 += offsets[frameOff];
        y_4 += offsets[frameOff + 1];

        Image frame = images[frameIdx];

        y_4 = y_4 + 3;

        int frameX = 0;
        int frameY = 0;
        Sprite.drawRegion(graphics, frame, frameX, frameY, frame.getWidth(), frame.getHeight(), Sprite.transforms[alpha], x_2, y_4, 20);

        return frameIdx;
    }

    private static void fillClipRect(int x, int y, int w, int h)
    {
        int clipLeft   = graphics.getClipX();
        int clipRight  = clipLeft + graphics.getClipWidth();
        int clipTop    = graphics.getClipY();
        int clipBottom = clipTop + graphics.getClipHeight();

        // Rectangles fully outside the clip are skipped; the rest are trimmed to it before
        // filling.
        if (x >= clipRight || x + w < clipLeft || y >= clipBottom || y + h < clipTop) return;

        if (x < clipLeft) { int d = clipLeft - x; x += d; w -= d; }
        if (x + w >= clipRight) { w -= (x + w - clipRight); }
        if (y < clipTop) { int d = clipTop - y; y += d; h -= d; }
        if (y + h >= clipBottom) { h -= (y + h - clipBottom); }

        graphics.fillRect(x, y, w, h);
    }

    private static void fillScreenRect(int x, int y, int w, int h)
    {
        int screenRight  = 320;
        int clipLeft   = 0;
        int screenBottom = 240;
        int clipTop    = 0;

        // Same trimming as fillClipRect, but against the fixed 320x240 screen instead of the clip.
        if (x >= screenRight || x + w < clipLeft || y >= screenBottom || y + h < clipTop) return;

        if (x < clipLeft) { int d = clipLeft - x; x += d; w -= d; }
        if (x + w >= screenRight) { w -= (x + w - screenRight); }
        if (y < clipTop) { int d = clipTop - y; y += d; h -= d; }
        if (y + h >= screenBottom) { h -= (y + h - screenBottom); }

        graphics.fillRect(x, y, w, h);
    }

    static void drawBorderRect(int x, int y, int w, int h, int srcOff, int font)
    {
        Sprite.fillTriangle(graphics, x, y, w, h, srcOff, font);
    }

    /** 从 start 起查找一行能容纳的断行位置（按空格断词） */
    private static int isBreakOrEqual(String str, int font, int start, int width)
    {
        int idx = start;
        int length_1 = str.length();
        boolean notInWord = true;
        int totalWidth = 0;
        int lastBreak = start;
        int currentWidth = start;
        while (totalWidth < width)
        {
            if ((idx == (length_1)) || (str.charAt(idx) == '\n'))
            {
                if (notInWord)
                {
                    fonts[font].measureSubstring(str, currentWidth, idx);
                    totalWidth += Sprite.lastWidth;
                }
                // If even the first word is too wide it is still returned, so each line takes at
                // least one word.
                if ((totalWidth < width) || (lastBreak == start))
                {
                    return idx;
                }
                return lastBreak;
            }
            if (notInWord)
            {
                // When difficulty is 6, '|' also counts as a break character.
                if (((difficulty == 6) && (str.charAt(idx) == ' ' || str.charAt(idx) == '|')) || (str.charAt(idx) == ' '))
                {
                    fonts[font].measureSubstring(str, currentWidth, idx);
                    totalWidth += Sprite.lastWidth;
                    if (totalWidth >= width)
                    {
                        if (lastBreak == start)
                        {
                            return idx;
                        }
                        return lastBreak;
                    }
                    notInWord = false;
                    lastBreak = idx;
                }
                else
                {
                    idx++;
                }
            }
            else if (((difficulty == 6) && (str.charAt(idx) == ' ' || str.charAt(idx) == '|')) || (str.charAt(idx) == ' '))
            {
                // Each space between words adds the font's space width from fontMetrics[3].
                totalWidth += fonts[font].fontMetrics[3];
                idx++;
            }
            else
            {
                // currentWidth holds the start index of the word being measured, not a width.
                currentWidth = idx;
                notInWord = true;
            }
        }
        return lastBreak;
    }

    private static byte[] encodeWrapped(byte[] bytes, int font, int availableWidth)
    {
        try
        {
            String str = new String(bytes, "UTF-8");
            // Always wraps with font 0 at width 200.
            str = wrapText(str, 0, 200);
            bytes = str.getBytes("UTF-8");
            return bytes;
        }
        catch (Exception ex)
        {
            // Returns null if UTF-8 conversion fails.
            return null;
        }
    }

    private static String wrapText(String str, int font, int width)
    {
        int length_8 = str.length();
        int start = 0;
        String newstr = new String(str);
        while (start < length_8)
        {
            int rightIdx = isBreakOrEqual(str, font, start, width);
            // A zero-length result that isn't a newline puts the rest of the text on one line, so
            // the loop always advances.
            if ((rightIdx == start) && (str.charAt(rightIdx) != '\n'))
            {
                rightIdx = length_8;
            }
            if (rightIdx < length_8)
            {
                // The break character (a space or newline) is replaced by '\n'. newstr therefore
                // keeps the same length, and indices from str stay valid.
                newstr = newstr.substring(0, rightIdx) + '\n' + newstr.substring(rightIdx + 1);
            }
            start = rightIdx + 1;
        }
        return newstr;
    }

    private static void drawIcon(int imgIdx, int fontIdx, int x, int y, int anchor)
    {
        fonts[fontIdx].drawString(graphics, GameUtil.getText(imgIdx), x, y, 3, false);
    }

    private static void drawCenteredIcon(int imgIdx, int fontIdx, int templateId, int y, int anchor, boolean clipMode)
    {
        fonts[0].drawString(graphics, GameUtil.getText(imgIdx), 160, y, 3, false);
    }

    private static void drawTextAt(String text, int fontIdx, int x, int y, int anchor)
    {
        fonts[fontIdx].drawString(graphics, text, x, y, anchor, false);
    }

    private static int measureBytesText(byte[] bytes, int templateId, int fontIdx, int dstW, int fontId)
    {
        try
        {
            String str = new String(bytes, "UTF-8");
            return fonts[0].drawWrapped(graphics, str, 160, 95, 3);
        }
        catch (Exception ex)
        {
            // Returns 0 when the bytes can't be decoded.
            return 0;
        }
    }

    private static int measureText(String text, int fontIdx, int x, int y, int anchor)
    {
        return fonts[fontIdx].drawWrapped(graphics, text, x, y, anchor);
    }
}
