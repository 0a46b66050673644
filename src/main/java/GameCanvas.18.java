import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] firstPair = {7, 8};
    private static int[] secondPair = {3, 4};
    private static int[] scratchValues = new int[16];
    private static int cursor;
    private static int[] frameIds = {30, 29, 31, 33};
    private static boolean pendingCursorReset = false;
    static Graphics graphics = null;
    private static Image bufferImage = null;
    /**
     * Indexed by key slot; a positive value means the key is active this frame.
     */
    static byte[] keyStates;
    private static byte[] auxBytes;
    private static byte[] extraBytes;
    private static int ticks = 0;
    private static int screenId;
    private static boolean forceRedraw;
    private static boolean screenEntered;
    static int elapsedTime;
    private static boolean stateFlag;
    private static Sprite mainSprite;
    private static byte[] workBytes;
    private static String scrollText;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    static Sprite[] sprites;
    private static byte[][] byteTables;
    private static Sprite[] fonts;
    static int modeValue;
    private static Image[] images;
    static int globalCounter;
    private static byte[] stageBytes;
    static byte[] unlockBytes;
    private static short[] itemCounts;
    private static short[] entryFlags;
    private static int[] menuItems;
    private static int optionCount;
    private static boolean journalFromMenu;
    private static boolean areaFromMenu;
    private static int hoverIndex;
    private static boolean redraw;
    private static String title;
    private static int money;
    private static int[] itemTable;
    private static boolean promptFlag;
    private static int[] menuLayout;
    private static int[] menuPairs;
    private static int[] pickedItems;
    private static int points;
    private static boolean dialogActive;
    private static String dialogText;
    private static int scrollY;
    private static int scrollDelay;
    private static int scrollSpeed;
    private static boolean clearHint;
    private static int bonusCount;
    private static boolean specialBought;
    private static boolean purchaseBlocked;
    private static boolean purchaseLimited;
    private static boolean shopClosed;
    private static int shopCategoryCount;
    private static int shopCategory;
    private static int shopSlot;
    private static int[][] shopItems;
    /**
     * 1 marks a slot as sold.
     */
    private static byte[][] shopSold;
    /**
     * Two ints per slot: price at 2 * slot, currency at 2 * slot + 1.
     */
    private static int[][] shopPrices;
    private static int shopScroll;
    /**
     * Set to 1 when a purchase can be confirmed, 4 while text scrolls, and 5 after notice 423; 2
     * returns to the shop list.
     */
    private static int shopState;
    private static int priceCurrency;
    private static final int[] resetItemIds;
    private static String hintText;
    private static int lastMenuCursor;
    private static int[][] menuEntries;
    private static int menuEntryCount;
    private static int labelColumn;
    private static int iconColumn;
    private static int areaCount;
    private static int selectedArea;
    private static int areaStep;
    private static int pointsPerArea;
    private static int discoveredMask;
    private static int visitedMask;
    private static boolean leaveShop;

    private static void updateShop() {
        if (screenEntered) {
            if (shopSlot >= 0) {
                shopState = 0;
                int itemId = shopItems[shopCategory][shopSlot];
                if (shopClosed) {
                    showTextId(417, 1, -1);
                } else if (!purchaseLimited && !purchaseBlocked) {
                    if (itemId != 30 && itemId != 70) {
                        if (itemId != 1500000 && itemId != 4000000) {
                            shopState = 1;
                            showTextId(473, 4, 3);
                        } else {
                            showTextId(423, -1, -1);
                            shopState = 5;
                        }
                    } else {
                        showTextId(423, -1, -1);
                        shopState = 5;
                    }
                } else {
                    showTextId(470, 1, -1);
                    // Both limits are cleared once their notice is shown, so the next entry offers
                    // the purchase normally.
                    purchaseLimited = false;
                    purchaseBlocked = false;
                }
                redraw = true;
            }
            // With several options the cursor starts on the second one; a single option forces it
            // back to 0.
            if (shopState != 4 && optionCount > 1) {
                cursor = 1;
            }
            if (optionCount == 1) {
                cursor = 0;
            }
        }
        if (pendingCursorReset && optionCount > 1) {
            cursor = 1;
            pendingCursorReset = false;
        }
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            if (--cursor < 0) {
                cursor = menuItems.length - 1;
            }
            // Sound failures are swallowed so that cursor movement still happens.
            try {
                if (!GameUtil.isMuted(0)) {
                    GameUtil.playEffect(11, 0, 1);
                }
            } catch (Exception e) {}
            redraw = true;
        }
        if (keyStates[12] > 0 || keyStates[9] > 0) {
            if (++cursor >= menuItems.length) {
                cursor = 0;
            }
            try {
                if (!GameUtil.isMuted(0)) {
                    GameUtil.playEffect(11, 0, 1);
                }
            } catch (Exception e) {}
            redraw = true;
        }
        // state 4: scrolling text, moved by the up/down keys
        if (shopState == 4) {
            redraw = true;
            // Any up or down key makes the delay negative at once, so scrolling reacts without
            // waiting. Once negative, it stays at -1 and scrolling runs every frame.
            scrollDelay -= elapsedTime;
            if (keyStates[12] > 0 || keyStates[9] > 0 || keyStates[11] > 0 || keyStates[3] > 0) {
                scrollDelay = -1;
            }
            if (scrollDelay < 0) {
                scrollDelay = -1;
                // Down keys (12, 9) push scrollSpeed toward -2 and up keys (11, 3) toward +2, and
                // reversing direction first stops at 0. With no key held the speed is kept, so the
                // text keeps moving until it reaches a limit.
                if (keyStates[12] <= 0 && keyStates[9] <= 0) {
                    if (keyStates[11] > 0 || keyStates[3] > 0) {
                        if (scrollSpeed < 0) {
                            scrollSpeed = 0;
                        } else if (scrollSpeed < 2) {
                            scrollSpeed++;
                        }
                    }
                } else if (scrollSpeed > 0) {
                    scrollSpeed = 0;
                } else if (scrollSpeed > -2) {
                    scrollSpeed--;
                }
                scrollY += scrollSpeed;
                // A negative speed stops at 170 and a positive speed stops at 30. These are the
                // exact values tested below to hide an arrow.
                if (scrollSpeed < 0 && scrollY < 170) {
                    scrollSpeed = 0;
                    scrollY = 170;
                }
                if (scrollSpeed > 0 && scrollY > 30) {
                    scrollSpeed = 0;
                    scrollY = 30;
                }
            }
        }
        if (menuItems.length > 1 && keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0 && shopState != 4) {
            dialogActive = false;
            // Guards the menuItems[cursor] read below against an empty option list.
            if (menuItems.length < 1) {
                return;
            }
            int option;
            // The mask keeps the low 28 bits as the option id. Option 1 leaves the shop; option 4
            // clears both purchase limits; both return to screen 69.
            if ((option = menuItems[cursor] & 0xfffffff) == 1 || option == 4) {
                if (option == 1) {
                    leaveShop = true;
                } else {
                    GameUtil.playEffect(14, 0, 1);
                    purchaseBlocked = false;
                    purchaseLimited = false;
                }
                try {
                    if (!GameUtil.isMuted(0)) {
                        GameUtil.playEffect(11, 0, 1);
                    }
                } catch (Exception e) {}
                // The slot is reset to -1 on every exit, so re-entering the shop does not rerun
                // the per-slot setup above.
                if (needsTransition()) {
                    shopScroll = 0;
                    shopSlot = -1;
                    setScreenWithTarget(86, 69);
                    return;
                }
                shopScroll = 0;
                shopSlot = -1;
                setScreen(69);
                return;
            }
            switch (shopState) {
                case 1:
                    {
                        int itemId = shopItems[shopCategory][shopSlot];
                        // Only items that set markSold become unavailable. Items 395, 396 and 414
                        // stay buyable and can be bought again.
                        boolean markSold = false;
                        switch (itemId) {
                            case 390:
                                {
                                    int[] ids = resetItemIds;
                                    for (int i = 0; i < ids.length; i++) {
                                        setUnlockedFlag(ids[i], false);
                                    }
                                    markSold = true;
                                    break;
                                }
                            case 393:
                                markSold = true;
                                break;
                            case 394:
                                markSold = true;
                                break;
                            case 395:
                                bonusCount += 5;
                                break;
                            case 396:
                                bonusCount++;
                                break;
                            case 398:
                                specialBought = true;
                                markSold = true;
                                break;
                            case 414:
                                // The bonus is based on this item's own price and is added before
                                // the normal charge below. For example, price 3 adds 150000 and
                                // then takes 3 from money or points.
                                money += 50000 * getPrice(shopSlot);
                                break;
                            default:
                                break;
                        }
                        // getPrice must run before the currency check because it is what sets
                        // priceCurrency. Currency 1 charges points, 0 charges money, and any other
                        // value charges nothing.
                        int price = getPrice(shopSlot);
                        if (priceCurrency == 1) {
                            points -= price;
                        } else if (priceCurrency == 0) {
                            money -= price;
                        }
                        if (markSold) {
                            shopSold[shopCategory][shopSlot] = 1;
                            if (itemId == 389) {
                                for (int category = 0; category < shopCategoryCount; category++) {
                                    for (int slot = 0; slot < shopItems[category].length; slot++) {
                                        if (shopItems[category][slot] == 388) {
                                            shopSold[category][slot] = 1;
                                        }
                                    }
                                }
                            }
                        }
                        // Saves after the charge and the sold mark, so both persist before the
                        // confirmation is shown.
                        saveGame();
                        setMessage(0, getMenuLabel(shopItems[shopCategory][shopSlot], false));
                        showText(getLocalizedText(426), 1, -1);
                        GameUtil.playEffect(13, 0, 1);
                        break;
                    }
                case 2:
                    shopScroll = 0;
                    shopSlot = -1;
                    setScreen(69);
                    break;
                default:
                    break;
            }
        }
        if (redraw) {
            int optionsY = 140;
            int textY = 100;
            int textWidth = 200;
            graphics.setColor(0);
            fillClipRect(0, 0, 320, 240);
            // Screen 74 adds a heading, so the text moves down 5 px and the options move down 22
            // px.
            if (screenId == 74) {
                optionsY = 140;
                fonts[0].setStyle(4);
                drawCenteredIcon(446, 0, 160, 40, 3, false);
                textY += 5;
                optionsY += 22;
            }
            if (shopState != 4) {
                sprites[35].drawFrame(graphics, 4, 160, 120, 0);
            } else {
                textWidth = 316;
                optionsY = 210;
                textY = scrollY;
            }
            fonts[0].setStyle(1);
            if (shopState != 4) {
                drawTextAt(wrapText(dialogText, 0, textWidth), 0, 160, textY, 3);
            } else if (screenId == 74) {
                sprites[35].drawFrame(graphics, 4, 160, 120, 0);
                drawTextAt(wrapText(dialogText, 0, 290), 0, 160, 105, 3);
            } else {
                drawTextAt(scrollText, 0, 160, textY, 17);
                // The black bands cover text scrolled outside the 30 to 170 window between the
                // arrows.
                graphics.setColor(0);
                fillClipRect(0, 0, 320, 30);
                fillClipRect(0, 170, 320, 350);
                drawScrollArrows(160, 20, 180, true, true);
                // At a scroll limit the arrow for that direction is hidden: 30 hides the top
                // arrow, 170 hides the bottom one.
                if (scrollY == 30) {
                    drawScrollArrows(160, 20, 180, false, true);
                } else if (scrollY == 170) {
                    drawScrollArrows(160, 20, 180, true, false);
                }
            }
            if (menuItems.length > 0) {
                if (cursor == 1 && pendingCursorReset) {
                    cursor = 0;
                }
                pendingCursorReset = false;
                // Options are 18 px apart. For example, cursor 1 with optionsY 140 highlights y
                // 158.
                sprites[31].drawFrame(graphics, 25, 160, optionsY + cursor * 18, 0);
                fonts[0].setStyle(1);
                for (int i = 0; i < menuItems.length; i++) {
                    drawCenteredIcon(menuItems[i], 0, 160, optionsY + i * 18, 3, false);
                }
            }
        }
    }

    private static void updateNotice() {
        if (screenEntered) {
            ticks = 0;
            setClipArea(0, 0, 320, 240);
            graphics.setColor(0);
            fillClipRect(0, 0, 320, 240);
            drawBackground(-1, -1, false);
            sprites[35].drawFrame(graphics, 4, 160, 120, 0);
            fonts[0].setStyle(1);
            fonts[0].drawString(graphics, GameUtil.getString(423), 160, 120, 3);
        }
        // ticks is reset on entry; once it exceeds 5 the notice gives way to screen 74.
        if (ticks > 5) {
            setScreen(74);
        }
    }

    // returns the price of a slot and stores its currency in priceCurrency
    private static int getPrice(int slot) {
        // Each category row interleaves two ints per slot: price, then currency. For example, slot
        // 2 reads indices 4 and 5.
        int price = shopPrices[shopCategory][slot << 1];
        priceCurrency = shopPrices[shopCategory][(slot << 1) + 1];
        return price;
    }

    private static void updateMainMenu(int screen) {
        if (screenEntered) {
            title = GameUtil.getString(29);
            setMenuItems(8, menuLayout, 7);
            cursor = lastMenuCursor;
            drawBackground(2, 0, false);
            // menuPairs holds pairs, so the restored cursor is kept within 0..length/2-1 and falls
            // back to 0 otherwise.
            int pairCount = menuPairs.length / 2;
            if (cursor < 0 || cursor > pairCount - 1) {
                cursor = 0;
            }
            setLowerPairs(true);
            // item table entries are 5 ints long; collect the distinct positive group ids
            int[] groups = new int[itemTable.length / 5];
            int groupCount = 0;
            int lastGroup = 0;
            for (int i = 0; i < itemTable.length; i += 5) {
                int group;
                if ((group = itemTable[i + 3]) > 0 && group != lastGroup) {
                    groups[groupCount++] = group;
                    lastGroup = group;
                }
            }
            for (int i = 0; i < itemTable.length; i += 5) {
                checkFlag(itemTable[i + 1]);
            }
            Vector vector = new Vector();
            for (int i = 0; i < vector.size(); i++) {
                ((Integer) vector.elementAt(i)).intValue();
            }
            pickedItems = new int[GameUtil.min(vector.size(), 10)];
            int index = 0;
            for (int pick = 0; pick < pickedItems.length && vector.size() != 0; pick++) {
                int start = index;
                int first = ((Integer) vector.elementAt(index)).intValue();
                int group = itemTable[first + 3];
                for (; index < vector.size(); index++) {
                    int entry = ((Integer) vector.elementAt(index)).intValue();
                    if (itemTable[entry + 3] != group) {
                        break;
                    }
                }
                int chosen = GameUtil.pickIndex(start, index);
                int chosenEntry = ((Integer) vector.elementAt(chosen)).intValue();
                pickedItems[pick] = chosenEntry;
                vector.removeElementAt(chosen);
                if (index >= vector.size() - 1) {
                    index = 0;
                }
            }
            if (clearHint) {
                hintText = null;
            }
            journalFromMenu = false;
            areaFromMenu = false;
            redraw = true;
        }
        // Both cursor loops need at least one entry without the top bit set and menuEntryCount of
        // at least 1; otherwise they never end.
        if (keyStates[13] > 0 || keyStates[5] > 0) {
            // skip entries whose top bit marks them as unavailable
            do {
                if (--cursor < 0) {
                    cursor = menuEntryCount - 1;
                }
            } while ((menuItems[cursor] & 0x80000000) == Integer.MIN_VALUE);
            redraw = true;
            if (!GameUtil.isMuted(0)) {
                GameUtil.playEffect(11, 0, 1);
            }
        }
        if (keyStates[14] > 0 || keyStates[7] > 0) {
            do {
                if (++cursor > menuEntryCount - 1) {
                    cursor = 0;
                }
            } while ((menuItems[cursor] & 0x80000000) == Integer.MIN_VALUE);
            redraw = true;
            if (!GameUtil.isMuted(0)) {
                GameUtil.playEffect(11, 0, 1);
            }
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            // Going back forgets the cursor, so the next entry starts on the first item.
            if (keyStates[19] > 0) {
                if (!GameUtil.isMuted(0)) {
                    GameUtil.stopMusic();
                    GameUtil.playEffect(14, 0, 1);
                }
                setScreen(18);
                lastMenuCursor = 0;
                redraw = true;
                return;
            }
            if (redraw || forceRedraw) {
                drawScreenFrame(false);
                sprites[38].drawFrame(graphics, menuEntries[cursor][0], 160, 75, 0);
                fonts[0].setStyle(1);
                // Labels use the same 55 px spacing from x 77 as the icons. For example, entry 2
                // is centred at x 187.
                fonts[0].drawString(graphics, GameUtil.getString(menuEntries[cursor][labelColumn]), 77 + cursor * 55, 198, 3);
                drawFooter(160, 230);
                redraw = false;
            }
            // Icons and arrows are drawn every frame, not only on redraw, so their pressed frames
            // follow the keys.
            drawMenuIcons();
            drawSideArrows(52, 165);
            return;
        }
        // Dispatches on the entry id in column 0. Ids 1 and 3 also record that their screen was
        // opened from this menu; both flags were cleared on entry.
        switch (menuEntries[cursor][0]) {
            case 0:
                setScreen(93);
                break;
            case 1:
                areaFromMenu = true;
                setScreen(65);
                break;
            case 2:
                setScreen(90);
                break;
            case 3:
                journalFromMenu = true;
                setScreen(61);
                break;
            default:
                break;
        }
        if (!GameUtil.isMuted(0)) {
            GameUtil.stopMusic();
            GameUtil.playEffect(8, 0, 1);
        }
        // Stored so the cursor comes back to this entry the next time the menu is entered.
        lastMenuCursor = cursor;
        redraw = true;
    }

    private static void drawMenuIcons() {
        for (int i = 0; i < menuEntryCount; i++) {
            if (i == cursor) {
                sprites[35].drawFrame(graphics, 0, 77 + i * 55, 165, 0);
            } else {
                sprites[35].drawFrame(graphics, 1, 77 + i * 55, 165, 0);
            }
            sprites[37].drawFrame(graphics, menuEntries[i][iconColumn], 77 + i * 55, 165, 0);
            // a point that is discovered but not yet visited
            boolean hasUnvisited = false;
            // Each point is one bit of an int mask, so areaCount * pointsPerArea must stay at 32
            // or below; Java masks the shift count to five bits, so bit 32 would alias bit 0.
            for (int bit = 0; bit < areaCount * pointsPerArea; bit++) {
                if ((discoveredMask & 1 << bit) != 0 && (visitedMask & 1 << bit) == 0) {
                    hasUnvisited = true;
                    break;
                }
            }
            // && binds tighter than ||. The unvisited-point badge goes on id 1, and the new-entry
            // badge goes on id 3.
            if (hasUnvisited && menuEntries[i][0] == 1 || (hasNewEntry(0) || hasNewEntry(1)) && menuEntries[i][0] == 3) {
                drawNewBadge(77 + i * 55, 177);
            }
        }
    }

    /**
     * The right arrow mirrors the left one at 320 - x; for example, x 52 puts it at 268. Frames 17
     * and 19 are shown while the keys are held.
     */
    private static void drawSideArrows(int x, int y) {
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            sprites[31].drawFrame(graphics, 16, x, y, 0);
        } else {
            sprites[31].drawFrame(graphics, 17, x, y, 0);
        }
        if (keyStates[7] <= 0 && keyStates[14] <= 0) {
            sprites[31].drawFrame(graphics, 18, 320 - x, y, 0);
            return;
        }
        sprites[31].drawFrame(graphics, 19, 320 - x, y, 0);
    }

    /**
     * Frames 12 and 14 are the idle arrows; 13 and 15 are shown while the matching keys are held.
     */
    private static void drawVerticalArrows(int x, int topY, int bottomY) {
        if (keyStates[3] <= 0 && keyStates[11] <= 0) {
            sprites[31].drawFrame(graphics, 12, x, topY, 0);
        } else {
            sprites[31].drawFrame(graphics, 13, x, topY, 0);
        }
        if (keyStates[9] <= 0 && keyStates[12] <= 0) {
            sprites[31].drawFrame(graphics, 14, x, bottomY, 0);
            return;
        }
        sprites[31].drawFrame(graphics, 15, x, bottomY, 0);
    }

    private static void drawScrollArrows(int x, int topY, int bottomY, boolean showTop, boolean showBottom) {
        if (keyStates[3] <= 0 && keyStates[11] <= 0) {
            sprites[31].drawFrame(graphics, 12, 160, topY, 0);
        } else {
            sprites[31].drawFrame(graphics, 13, 160, topY, 0);
        }
        // A hidden arrow is drawn first and then covered with a black rectangle.
        if (!showTop) {
            graphics.setColor(0);
            fillRect(150, topY - 5, 20, 10);
        }
        if (keyStates[9] <= 0 && keyStates[12] <= 0) {
            sprites[31].drawFrame(graphics, 14, 160, bottomY, 0);
        } else {
            sprites[31].drawFrame(graphics, 15, 160, bottomY, 0);
        }
        if (!showBottom) {
            graphics.setColor(0);
            fillRect(150, bottomY - 8, 20, 16);
        }
    }

    /**
     * Left and right move through areas 0..5 and stop at the ends without wrapping. Confirming
     * opens screen 66 when the area is unlocked, otherwise prompt 476 on screen 106.
     */
    private static void updateAreaSelect() {
        if (screenEntered) {
            title = GameUtil.getString(450);
            drawBackground(2, 0, false);
            hoverIndex = -1;
            redraw = true;
        }
        if (keyStates[19] > 0) {
            if (!GameUtil.isMuted(0)) {
                GameUtil.stopMusic();
                GameUtil.playEffect(14, 0, 1);
            }
            selectedArea = 0;
            setScreen(64);
            return;
        }
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            if (keyStates[7] <= 0 && keyStates[14] <= 0) {
                if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                    areaStep = 0;
                    if (isAreaUnlocked(selectedArea)) {
                        setScreen(66);
                    } else {
                        promptFlag = false;
                        showPrompt(476, 65, 69);
                        setScreen(106);
                    }
                    if (!GameUtil.isMuted(0)) {
                        GameUtil.stopMusic();
                        // Effect 8 confirms an unlocked area and effect 15 a locked one.
                        if (isAreaUnlocked(selectedArea)) {
                            GameUtil.playEffect(8, 0, 1);
                            return;
                        }
                        GameUtil.playEffect(15, 0, 1);
                    }
                    return;
                }
            } else {
                if (++selectedArea > 5) {
                    selectedArea = 5;
                }
                redraw = true;
                if (!GameUtil.isMuted(0)) {
                    GameUtil.playEffect(11, 0, 1);
                }
            }
        } else {
            if (--selectedArea < 0) {
                selectedArea = 0;
            }
            redraw = true;
            if (!GameUtil.isMuted(0)) {
                GameUtil.playEffect(11, 0, 1);
            }
        }
        if (redraw || forceRedraw) {
            drawScreenFrame(false);
            graphics.setColor(200739);
            Sprite.fillArea(graphics, 0, 22, 320, 35);
            Sprite.fillArea(graphics, 0, 194, 320, 28);
            // Six area slots sit at x 85 + i * 30, so area 5 is at 235. Their names are text ids
            // 451 to 456.
            for (int i = 0; i < 6; i++) {
                if (selectedArea == i) {
                    fonts[0].setStyle(1);
                    drawTextAt(wrapText(GameUtil.getString(i + 451), 0, 320), 0, 160, 39, 3);
                    if (isAreaUnlocked(i)) {
                        sprites[39].drawFrame(graphics, 13, 85 + i * 30, 207, 0);
                    } else {
                        sprites[30].drawFrame(graphics, 18, 160, 120, 0);
                        sprites[39].drawFrame(graphics, 14, 85 + i * 30, 207, 0);
                    }
                } else if (isAreaUnlocked(i)) {
                    sprites[39].drawFrame(graphics, 16, 85 + i * 30, 207, 0);
                } else {
                    sprites[39].drawFrame(graphics, 15, 85 + i * 30, 207, 0);
                }
            }
            if (isAreaUnlocked(selectedArea)) {
                drawAreaMarkers(-1);
            }
        }
        // Drawn every frame, outside the redraw block, so the hint stays on top of the map.
        if (!isAreaUnlocked(selectedArea)) {
            fonts[0].setStyle(1);
            drawTextAt(wrapText(GameUtil.getString(477), 0, 320), 0, 160, 182, 17);
        }
        // The left arrow is hidden on the first area and the right arrow on the last, matching the
        // 0..5 clamp.
        if (selectedArea != 0) {
            if (keyStates[5] <= 0 && keyStates[13] <= 0) {
                sprites[31].drawFrame(graphics, 16, 58, 207, 0);
            } else {
                sprites[31].drawFrame(graphics, 17, 58, 207, 0);
            }
        }
        if (selectedArea < 5) {
            if (keyStates[7] > 0 || keyStates[14] > 0) {
                sprites[31].drawFrame(graphics, 19, 262, 207, 0);
                return;
            }
            sprites[31].drawFrame(graphics, 18, 262, 207, 0);
        }
    }

    // -1 marks every point of the selected area, otherwise one point with crosshair lines
    private static void drawAreaMarkers(int pointIndex) {
        if (pointIndex == -1) {
            for (int i = 0; i < pointsPerArea; i++) {
                // areaPoints holds pointsPerArea rows per area; with 4 points per area, area 2
                // uses rows 8 to 11. Column 0 indexes MapData.points, which gives x and y.
                int point = MapData.areaPoints[selectedArea * pointsPerArea + i][0];
                sprites[39].drawFrame(graphics, 12, MapData.points[point][0], MapData.points[point][1] - 5, 0);
            }
        } else {
            graphics.setColor(16314368);
            drawLine(0, MapData.points[pointIndex][1] - 5, 320, MapData.points[pointIndex][1] - 5);
            // The crosshair's vertical line spans only y 73 to 183, while the horizontal line
            // crosses the full width.
            drawLine(MapData.points[pointIndex][0], 73, MapData.points[pointIndex][0], 183);
            sprites[39].drawFrame(graphics, 12, MapData.points[pointIndex][0], MapData.points[pointIndex][1] - 5, 0);
        }
    }
}
