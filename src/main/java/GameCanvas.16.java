import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelYs = { 78, 1, 4, 2, 3, 5, 6 };
    private static int[] scratch = new int[16];
    private static int[] keyCodes = { 30, 29, 31, 33, Integer.MIN_VALUE };
    private static int[] carCodesExtended = { 30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE };
    private static int[] altKeyCodes = { 30, 29, 31, 33 };
    static Graphics graphics = null;
    private static Image backBuffer = null;
    static byte[] keyStates;
    private static byte[] stateBytes;
    private static byte[] dataBuf;
    private static int hudX;
    private static int hudY;
    private static int menuCursor;
    private static boolean dirty;
    private static boolean dirty2;
    private static boolean firstFrame;
    static int gameMode;
    private static int lastKey;
    static boolean paused;
    static boolean vibrationOn;
    private static long elapsedTicks;
    private static int selectedOption;
    static Sprite[] sprites;
    private static Image[][] frameImages;
    private static Image bannerImage;
    private static Sprite[] fonts;
    static Sprite activeSprite;
    private static String bannerText2;
    static int scrollX2;
    static int carImageIndex;
    private static Image[] carImages;
    static int offsetX;
    static int offset;
    static int startValue;
    private static byte[] animFrameCounts;
    private static byte[] bladeFlags;
    static byte[] carOwned;
    private static short[] drawCountsA;
    private static short[] drawCountsB;
    static Body player;
    static int bossTimer;
    static int levelNumber;
    private static int currentIcon;
    private static int currentValue;
    private static int menuIndex2;
    private static int choiceIndex;
    private static int menuCount;
    public static boolean hasSaveSlot;
    private static boolean carUnlocked;
    private static boolean bonusPending;
    private static boolean needsRedraw;
    private static String title;
    static boolean dpadWrap;
    private static int coins;
    private static StringBuffer textBuffer;
    /**
     * One bit per reward id marks it as earned; -1 marks all of them.
     */
    private static int lives;
    /**
     * Holds the rewards newly earned by the last updateUnlocks call.
     */
    private static int bonusTimer;
    private static int[] animPos;
    private static int[] animVel;
    public static int distance;
    private static int buttonX;
    private static int buttonY;
    private static boolean inGame;
    // rows of five: reward id, name text id, description text id, icon frame, bonus value
    private static int[] enemyTable;
    private static int earnedThisRound;
    private static int bonusTotal;
    private static String[] charTable;
    private static boolean expandTokens;
    private static boolean rightAligned;
    private static int[][] frameTable;
    private static int costCurrency;
    private static int carCount;
    private static int difficultyIndex;
    private static int confirmTimer;
    private static int maxPlayers;
    private static int maxScore2;
    private static int mp;
    private static int attack;
    private static int unlockFlags;
    private static int fadeTimer3;
    private static int carMask;
    private static int clearedMask;
    private static int counter1;
    private static boolean hasKey;
    private static boolean aboutShown;
    private static boolean hasBadge;
    private static boolean autoSave;
    private static int nextCar;

    private static void drawMenu() {
        // On entry, the list view opens with nine rewards and forces a full redraw.
        if (firstFrame)
        {
            inGame = false;
            setMenuLayout(2, 0, false);
            menuCount = 9;
            needsRedraw = true;
        }

        if (inGame)
        {
            // detail view of the selected reward
            int keyCode;
            int id;
            sprites[35].draw(graphics, 2, 160, 120, 0);
            fonts[0].setStyle(1);
            keyCode = buttonX;
            // Scans the rows of five by reward id. id stays -1 when buttonX matches no row.
            int i = 0;
            while( true )
            {
                if ( i >= enemyTable.length )
                {
                    id = -1;
                    break;
                }
                if ( enemyTable[i] == keyCode )
                {
                    id = enemyTable[i+2];
                    break;
                }
                i += 5;
            }
            keyCode = measureText(wrapText(GameUtil.getText(id), 0, 210), 0, 160, 120, 3);
            setMenuLayout(2, -1, false);
            // The back key here returns to the list instead of leaving the menu.
            if ( keyStates[19] > 0 )
            {
                setMenuLayout(2, 0, false);
                inGame = false;
                dirty = true;
            }
            return;
        }
        if ( keyStates[3] > 0 || keyStates[11] > 0 )
        {
            // buttonX is the highlighted row and buttonY the first of three visible rows. Moving
            // above the window scrolls it up by one.
            if ( --buttonX < buttonY )
            {
                buttonY--;
            }
            if ( buttonX < 0 )
            {
                buttonX = 8;
                buttonY = 6;
            }
            needsRedraw = true;
            // The click is skipped while channel 0 is still playing, rather than restarting it.
            if ( !GameUtil.isSoundBusy(0) )
            {
                GameUtil.playSound(11, 0, 1);
            }
        }
        else if ( keyStates[9] > 0 || keyStates[12] > 0 )
        {
            // Scrolls once the cursor passes the window's last row, buttonY + 2.
            if ( ++buttonX > buttonY + 3 - 1 )
            {
                buttonY++;
            }
            // Past the ninth row, cursor and window return to the top.
            if ( buttonX == 9 )
            {
                buttonX = 0;
                buttonY = 0;
            }
            needsRedraw = true;
            if ( !GameUtil.isSoundBusy(0) )
            {
                GameUtil.playSound(11, 0, 1);
            }
        }
        else if ( keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0 )
        {
            inGame = !inGame;
            dirty = true;
        }
        else if ( keyStates[19] > 0 )
        {
            if ( !GameUtil.isSoundBusy(0) )
            {
                GameUtil.stopSounds();
                GameUtil.playSound(14, 0, 1);
            }
            buttonX = 0;
            buttonY = 0;
            dirty = true;
            setScreen(64);
            // Dropping sprite 43 frees its images. It is loaded again when this menu is next
            // drawn.
            sprites[43] = null;
            System.gc();
            return;
        }

        if (needsRedraw || dirty2 || dirty)
        {
            title = GameUtil.getText(42);
            paintBackground(false);
            if ( sprites[43] == null )
            {
                try
                {
                    // Loaded only when absent. A failure is printed and drawing goes on.
                    GameUtil.loadResource("/5");
                    ensureSprite(43, true);
                    sprites[43].load();
                    GameUtil.release();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            sprites[39].draw(graphics, 10, 160, 105, 0);
            int k = 0;
            // three visible rows starting at buttonY
            for ( int j = buttonY; j < 9; j++ )
            {
                if ( j >= buttonY + 3 )
                {
                    continue;
                }
                if ( j == buttonX )
                {
                    sprites[39].draw(graphics, 11, 160, 73 + k * 41, 0);
                    fonts[0].setStyle(2);
                }
                else
                {
                    fonts[0].setStyle(1);
                }
                // Earned rewards show their own icon frame; the rest share frame 12.
                if ( isBitSet(lives, j) )
                {
                    int k2;
                    k2 = getCarImageIndex(j);
                    sprites[43].draw(graphics, k2, 66, 73 + k * 41, 0);
                }
                else
                {
                    sprites[43].draw(graphics, 12, 66, 73 + k * 41, 0);
                }
                String s;
                int l2;
                s = wrapText(GameUtil.getText(l2 = getTrackTime(j)), 0, 180);
                measureText(s, 0, 105, 73 + k * 41, 2);
                k++;
            }

            drawFooter(160, 230);
            needsRedraw = false;
        }
        // Frames 13 and 15 show a held arrow key and 12 and 14 an idle one. They are drawn every
        // frame, outside the redraw check.
        if ( keyStates[3] > 0 || keyStates[11] > 0 )
        {
            sprites[31].draw(graphics, 13, 160, 42, 0);
        }
        else
        {
            sprites[31].draw(graphics, 12, 160, 42, 0);
        }
        if ( keyStates[9] > 0 || keyStates[12] > 0 )
        {
            sprites[31].draw(graphics, 15, 160, 186, 0);
        }
        else
        {
            sprites[31].draw(graphics, 14, 160, 186, 0);
        }
    }

    /**
     * Returns column 1, the name text id, or -1 when no row matches.
     */
    private static int getTrackTime(int id)
    {
        int result = -1;
        for ( int k = 0; k < enemyTable.length; k += 5 )
        {
            if ( enemyTable[k] == id )
            {
                result = enemyTable[k+1];
                break;
            }
        }
        return result;
    }

    /**
     * Returns column 3, the icon frame, or -1 when no row matches.
     */
    private static int getCarImageIndex(int id)
    {
        int result = -1;
        for ( int k = 0; k < enemyTable.length; k += 5 )
        {
            if ( enemyTable[k] == id )
            {
                result = enemyTable[k+3];
                break;
            }
        }
        return result;
    }

    /**
     * Returns column 4, or 0 when no row matches, so an unknown id adds nothing to the sums.
     */
    private static int getCarBonus(int id)
    {
        int result = 0;
        for ( int k = 0; k < enemyTable.length; k += 5 )
        {
            if ( enemyTable[k] == id )
            {
                result = enemyTable[k+4];
                break;
            }
        }
        return result;
    }

    /**
     * Acts only for buttons 0 to 2 and only while dpadWrap is set. Progress is saved whenever it
     * acts.
     */
    private static void handleSelect(int currentButtonSelected)
    {
        int k;
        int j;
        boolean flag;

        resetScroll();
        if ( currentButtonSelected <= 2 && dpadWrap )
        {
            if ( carUnlocked && currentButtonSelected == 0 )
            {
                // Each lastKey owns three slots at bit lastKey * 3 + maxScore2, and maxScore2
                // stops at 2. So lastKey 1 uses bits 3 to 5.
                if ( !((clearedMask & (1 << (lastKey * 3 + maxScore2))) != 0) )
                {
                    clearedMask |= 1 << (lastKey * 3 + maxScore2);
                }
                if ( maxScore2 < 2 )
                {
                    maxScore2++;
                    if ( canUnlockLevel(lastKey, maxScore2) )
                    {
                        hasBadge = true;
                        unlockLevel(lastKey, maxScore2);
                    }
                }
            }
            else if ( bonusPending )
            {
                // Entries 0 to maxPlayers - 2 of a row are marked one by one. Once all are marked,
                // the last entry becomes visible a single time and hasKey is raised.
                if ( confirmTimer != maxPlayers - 1 )
                {
                    setMarked(difficultyIndex, confirmTimer);
                    flag = true;
                    for ( j = difficultyIndex, k = 0; k < maxPlayers - 1; k++ )
                    {
                        if ( !isMarked(j, k) )
                        {
                            flag = false;
                            break;
                        }
                    }

                    if ( flag && !isVisible(difficultyIndex, maxPlayers - 1) )
                    {
                        setVisible(difficultyIndex, maxPlayers - 1);
                        hasKey = true;
                    }
                }
                else
                {
                    setMarked(difficultyIndex, confirmTimer);
                    // Finishing a row's last entry reveals the next row, if it exists and is still
                    // hidden.
                    if ( !isRevealed(nextCar = difficultyIndex + 1) && nextCar < carCount )
                    {
                        revealRow(nextCar, true);
                        aboutShown = true;
                    }
                    // The finished row's unlock ids are checked whenever aboutShown is set,
                    // including a reveal from an earlier call.
                    if ( aboutShown && LevelData.unlockIds[difficultyIndex].length > 0 )
                    {
                        for ( j = 0; j < LevelData.unlockIds[difficultyIndex].length; j++ )
                        {
                            checkFlag(LevelData.unlockIds[difficultyIndex][j]);
                        }
                    }
                }
            }
            saveGame2();
        }
    }

    /**
     * Mode 0 keeps the lowest currentValue and mode 1 the highest menuIndex2 in animVel[mode * 3 +
     * opt], where 0 means unset. Other modes change nothing but still save.
     */
    private static void applyLimit(int mode, int opt)
    {
        switch ( mode )
        {
        case 0:
            if ( animVel[mode * 3 + opt] > currentValue || animVel[mode * 3 + opt] == 0 )
            {
                animVel[mode * 3 + opt] = currentValue;
            }
            insertSorted(mode, opt, currentValue, false);
            break;

        case 1:
            if ( animVel[mode * 3 + opt] < menuIndex2 || animVel[mode * 3 + opt] == 0 )
            {
                animVel[mode * 3 + opt] = menuIndex2;
            }
            insertSorted(mode, opt, menuIndex2, true);
            break;

        default:
            break;
        }
        saveGame2();
    }

    // keeps a three-entry ranking per mode and option
    private static void insertSorted(int mode, int opt, int score, boolean descending)
    {
        int k = -1;
        // A ranking starts at mode * 9 + opt * 3, so mode 1 option 2 uses entries 15 to 17.
        int l = mode * 3 * 3 + opt * 3;
        for ( int i1 = 0; i1 < 3; i1++ )
        {
            // Descending places a score ahead of an equal one. Ascending needs a strictly lower
            // score, so ties stay behind.
            if ( (descending && score >= animPos[l + i1]) || (!descending && score < animPos[l + i1]) )
            {
                k = i1;
                break;
            }
        }

        // A score equal to the slot it would take is not stored again. Otherwise lower entries
        // shift down and the third drops: descending [50, 30, 10] with 40 becomes [50, 40, 30].
        if ( k >= 0 && score != animPos[l + k] )
        {
            for ( int j1 = 2; j1 > k; j1-- )
            {
                animPos[l + j1] = animPos[(l + j1) - 1];
            }
            animPos[l + k] = score;
        }
    }

    /**
     * Sets a bit in bonusTimer for each reward condition met and keeps only the new ones. It adds
     * them to lives and their bonuses to both totals, saves, and returns whether anything new was
     * earned.
     */
    private static boolean updateUnlocks()
    {
        int mode = choiceIndex;
        boolean flag = false;
        boolean flag2 = true;
        earnedThisRound = 0;

        if ( hasSaveSlot )
        {
            if ( carUnlocked && mode == 0 )
            {
                flag = true;
                // Bit 1 needs all six slots, bits 0 to 5 of clearedMask.
                for ( int k = 0; k < 6; k++ )
                {
                    if ( (clearedMask & (1 << k)) == 0 )
                    {
                        flag = false;
                        break;
                    }
                }

                if ( flag )
                {
                    bonusTimer |= 1 << 1;
                }
            }

            if ( gameMode == 0 && dpadWrap )
            {
                if ( mode == 0 )
                {
                    if ( (carMask & (1 << difficultyIndex)) == 0 )
                    {
                        carMask |= 1 << difficultyIndex;
                    }
                    bonusTimer |= 1 << 3;

                    flag = true;
                    // Bit 2 needs a mode 0 finish for every row below carCount.
                    for ( int l = 0; l < carCount; l++ )
                    {
                        if ( (carMask & (1 << l)) != 0 )
                        {
                            continue;
                        }
                        flag = false;
                        break;
                    }

                    if ( flag )
                    {
                        bonusTimer |= 1 << 2;
                    }
                }
                else if ( mode == 1 )
                {
                    bonusTimer |= 1 << 4;
                }
                else if ( mode == 2 )
                {
                    bonusTimer |= 1 << 8;
                }
            }

            if ( distance >= 245760 )
            {
                bonusTimer |= 1 << 5;
            }

            if ( gameMode == 2 && dpadWrap )
            {
                bonusTimer |= 1 << 6;
            }
        }
        // This check runs even without a save slot. With carCount 0, bit 7 is set at once.
        for ( int i1 = 0; i1 < carCount; i1++ )
        {
            if ( !isRevealed(i1) )
            {
                flag2 = false;
                break;
            }
        }

        if ( flag2 )
        {
            bonusTimer |= 1 << 7;
        }

        // keep only rewards not earned before
        int previous = bonusTimer;
        // XOR with lives and then AND with the old value leaves only bits not already in lives.
        // Bits 1010 with lives 0010 leave 1000, so bits left over from an earlier call never pay
        // twice.
        bonusTimer ^= lives;
        bonusTimer &= previous;
        lives |= bonusTimer;
        // Bit 0 is granted once every one of bits 1 to 8 is earned, since 0x1fe (510) is the mask
        // of those eight bits.
        if ( (lives & 0x1fe) == 510 && (lives & 1) == 0 )
        {
            bonusTimer |= 1 << 0;
            lives |= bonusTimer;
        }
        for ( int j1 = 0; j1 < 9; j1++ )
        {
            if ( !isBitSet(bonusTimer, j1) )
            {
                continue;
            }
            bonusTotal += getCarBonus(j1);
            earnedThisRound += getCarBonus(j1);
        }

        saveGame2();

        if ( bonusTimer == 0 )
        {
            return false;
        }
        else
        {
            return true;
        }
    }

    private static void drawCheatMenu()
    {
        graphics.setColor(0);
        fillRect(0, 0, 320, 240);
        drawOutline(0, 0, 320, 240);
        graphics.setColor(0xffffff);
        drawText("Cheat state", 5, 20, 0);
        drawText("3: unclock all Track", 5, 80, 0);
        drawText("7: unclock all Car", 5, 60, 0);
        drawText("9: unclock all rewards", 5, 100, 0);
        drawText("8: add money", 5, 120, 0);
        setMenuLayout(2, -1, false);
        if ( keyStates[9] > 0 )
        {
            coins += 100000;
            setScreen(18);
        }
        else if ( keyStates[4] > 0 )
        {
            mp = -1; attack = -1;
            unlockFlags = 0; fadeTimer3 = 0;
            setScreen(18);
        }
        else if ( keyStates[8] > 0 )
        {
            counter1 = -1;
            setScreen(18);
        }
        else if ( keyStates[10] > 0 )
        {
            lives = -1;
            setScreen(18);
        }
        else if ( keyStates[19] > 0 )
        {
            setScreen(18);
        }
    }

    private static void applyCheats()
    {
        if ( keyStates[2] > 0 )
        {
            // -1 sets every bit of these masks. Key 2 also runs the later unlock block, saving
            // after each, and save failures are ignored.
            mp = -1;attack = -1;unlockFlags = -1;autoSave = false;carUnlocked = false;fadeTimer3 = -1;currentIcon = 5;dpadWrap = true;paused = true;bossTimer = 0;
            try
            {
                saveGameToStorage();
            }
            catch ( Exception e ) { }

            player.level = levelNumber;
        }
        if ( keyStates[4] > 0 )
        {
            currentIcon = 5;dpadWrap = true;paused = true;bossTimer = 0;
            try
            {
                saveGameToStorage();
            }
            catch ( Exception e ) { }
            player.level = levelNumber;
        }
        if ( keyStates[2] > 0 )
        {
            currentIcon = 5;dpadWrap = true;paused = true;bossTimer = 0;
            try
            {
                saveGameToStorage();
            }
            catch ( Exception e ) { }
            player.level = levelNumber;
            // Sets one bit per row entry, carCount * maxPlayers bits in all.
            for ( int i = 0; i < carCount * maxPlayers; i++ )
            {
                fadeTimer3 |= 1 << i;
            }
        }

        if ( keyStates[8] > 0 )
        {
            player.level = levelNumber;
            bossTimer = 0;
            paused = true;
            dpadWrap = true;
            try
            {
                saveGameToStorage();
            }
            catch ( Exception e ) { }
        }
        if ( keyStates[10] > 0 )
        {
            player.level = levelNumber;
            dpadWrap = false;
            paused = true;
            bossTimer = startValue;
            try
            {
                saveGameToStorage();
            }
            catch ( Exception e ) { }
        }
    }

    private static void setColor(final Graphics g, final int r, final int green, final int b)
    {
        // Each component must be 0 to 255, or it spills into the neighbouring channel.
        g.setColor(0xff000000 | r << 16 | green << 8 | b);
    }

    private static void fillGradient(final Graphics g, final int x, int y, int w, int h, final int c1, final int c2, final int mode)
    {
        fillGradientSteps(g, x, y, w, h, c1, c2, 1, mode);
    }

    // mode 0: right to left, 1: left to right, 2: bottom to top, 3: top to bottom in bands of step
    private static void fillGradientSteps(final Graphics g, final int x, final int y, final int w, final int h, final int c1, final int c2, final int step, final int mode)
    {
        final int r1 = c1 >> 16 & 0xFF;
        final int g1 = c1 >> 8 & 0xFF;
        final int b1 = c1 & 0xFF;
        final int r2 = c2 >> 16 & 0xFF;
        final int g2 = c2 >> 8 & 0xFF;
        final int b2 = c2 & 0xFF;
        // Colors step in 16.16 fixed point: the channel difference shifted left 16 is divided by
        // the span. Red from 0 to 255 over 256 columns gives (255 << 16) / 255 = 65536, exactly
        // one level per column.
        int dr = r2 - r1 << 16;
        int dg = g2 - g1 << 16;
        int db = b2 - b1 << 16;
        final int x2 = x + w - 1;
        final int y2 = y + h - 1;
        int accR = r1 << 16;
        int accG = g1 << 16;
        int accB = b1 << 16;
        if (mode == 0)
        {
            int dx = x2 - x;
            // The span is w - 1 (h - 1 in the vertical modes), so a width or height of 1 divides
            // by zero. Callers need at least 2 pixels.
            dr /= dx;
            dg /= dx;
            db /= dx;
            // Walks from the right edge leftwards, so c1 lands on the right and c2 on the left.
            dx = x2;
            while (dx >= x)
            {
                setColor(g, accR >> 16, accG >> 16, accB >> 16);
                Sprite.drawLine(g, dx, y, dx, y2);
                accR += dr;
                accG += dg;
                accB += db;
                --dx;
            }
        }
        else if (mode == 1)
        {
            final int dx = x2 - x; dr /= dx; dg /= dx; db /= dx;
            for (int dx2 = x; dx2 <= x2; ++dx2)
            {
                setColor(g, accR >> 16, accG >> 16, accB >> 16);
                Sprite.drawLine(g, dx2, y, dx2, y2);
                accR += dr;
                accG += dg;
                accB += db;
            }
        }
        else if (mode == 2)
        {
            int dx = y2 - y;
            dr /= dx;
            dg /= dx;
            db /= dx;
            // Starts at the bottom row, so c1 lands at the bottom.
            dx = y2;
            while (dx >= y)
            {
                setColor(g, accR >> 16, accG >> 16, accB >> 16);
                Sprite.drawLine(g, x, dx, x2, dx);
                accR += dr; accG += dg; accB += db;
                --dx;
            }
        }
        else if (mode == 3)
        {
            int dx = y2 - y;
            dr /= dx;
            dg /= dx;
            db /= dx;
            dx = y;
            while (dx <= y2)
            {
                setColor(g, accR >> 16, accG >> 16, accB >> 16);
                if (step == 1)
                {
                    Sprite.drawLine(g, x, dx, x2, dx);
                }
                else
                {
                    Sprite.fillBox(g, x, dx, x2 - x + 1, Math.min(y2 - dx, step));
                }
                // Each band covers step rows, so the color advances step times as far to stay on
                // the same ramp.
                accR += step * dr; accG += step * dg; accB += step * db;
                dx += step;
            }
        }
    }

    /**
     * id is ignored. The text goes to charTable[0] and token expansion is switched on.
     */
    private static void setMessage(int id, String text)
    {
        charTable[0] = text;
        expandTokens = true;
    }

    private static void buildMessage(int id, int type, String text)
    {
        int score = id;
        formatScore(id, -1);
        // formatScore leaves the number in textBuffer, and it is copied into the prefix before the
        // buffer is cleared.
        String prefix = "\\2" + textBuffer.toString();
        String suffix = "";
        // Types 0 and 1 add a localized unit after the \1 marker. Other types add nothing.
        if ( type == 0 )
        {
            suffix = "\\1" + getLocalizedText(19);
        }
        else if ( type == 1 )
        {
            suffix = "\\1" + getLocalizedText(442);
        }

        textBuffer.delete(0, textBuffer.length());
        // Right-aligned order is number, text, unit; otherwise unit, text, number. The result
        // stays in textBuffer, so callers copy it before the next call.
        if ( rightAligned )
        {
            textBuffer.append(prefix);
            textBuffer.append(text);
            textBuffer.append(suffix);
        }
        else
        {
            textBuffer.insert(0, suffix);
            textBuffer.insert(suffix.length(), text);
            textBuffer.append(prefix);
        }
        return;
    }

    /**
     * Same layout as buildMessage, but the suffix is the bare \1 marker with no unit label.
     */
    private static void wrapMessage(int id, int type, String text)
    {
        int score = id;
        formatScore(id, -1);
        String prefix = "\\2" + textBuffer.toString();
        String suffix = "";
        if ( type == 0 )
        {
            suffix = "\\1";
        }
        else if ( type == 1 )
        {
            suffix = "\\1";
        }

        textBuffer.delete(0, textBuffer.length());
        if ( rightAligned )
        {
            textBuffer.append(prefix);
            textBuffer.append(text);
            textBuffer.append(suffix);
        }
        else
        {
            textBuffer.insert(0, suffix);
            textBuffer.insert(suffix.length(), text);
            textBuffer.append(prefix);
        }
        return;
    }

    private static String getRankLabel(int row, int col, boolean bold)
    {
        String label = getMenuLabel(frameTable[row][col], false);
        if ( row == frameTable.length - 1 )
        {
            // The last row of frameTable appends a price, readItemCost(col) * 50000, with the type
            // 0 unit. A cost of 3 reads as 150000.
            int amount = readItemCost(col) * 50000;
            costCurrency = 0;
            buildMessage(amount, costCurrency, " ");
            label += textBuffer.toString();
        }
        return label;
    }
}
