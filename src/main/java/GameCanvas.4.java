import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    /**
     * table entries read from '/2'
     */
    private static int[][] levelOrder = {{4}, {0}, {3}, {1}, {2}, {5}};
    /**
     * Static initializers run in textual order, so these must stay below levelOrder or they would
     * see a null array.
     */
    private static int layoutCount = levelOrder.length;
    private static int lastMapIndex = layoutCount - 1;

    /**
     * [0]=table entry in '/6', [2]=sprite id
     */
    private static int[][] entityTable = {{0, 0, 18}, {1, 0, 19}, {2, 0, 20}, {3, 0, 21}, {4, 0, 22},
            {5, 0, 18}, {6, 0, 24}, {7, 0, 25}, {8, 0, 26}};
    /**
     * Must stay below entityTable for the same static initialization order.
     */
    private static int entityCount = entityTable.length;

    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static long startTime;
    static byte[] keyStates;
    private static int menuCursor;
    private static int difficulty;
    private static boolean hintsOn;
    private static String appVersion;

    private static byte[][][] animFrames;
    private static int[][][] animData;
    private static int[] animTimes;
    private static boolean soundOn;

    static Sprite[] sprites;
    private static Sprite[] fonts;
    static short[] tileAttrs;
    static short[][] enemyData;

    private static int menuCount;
    private static String bannerText2;
    private static int index;
    static int offsetX;
    static int lastAction;
    static short[][] colTable;
    static short[][] collisionShapes;

    private static int bonusSlot;
    private static int[] itemSlots;
    private static int currencySign;
    private static int[] fullCharTable;
    private static int[] tableLevel6;
    private static int[] latinCharTable;
    private static int[] activeTable;

    private static boolean[] levelUnlocked;

    /**
     * entries opened from '/7'
     */
    private static final int[] extraIds;

    private static String textFile;
    private static boolean hasBonus;
    private static int selectedMode;
    private static int selectedSubMode;
    private static int totalPoints;
    private static int[] selectedIndex;
    private static int currentCar;
    private static int[] itemLevels;
    private static int currentTrack;
    private static int[] trackRecords;
    private static int[] cupRecords;
    private static boolean gameOverFlag;
    private static int pendingReset;
    private static int controlMode;
    private static boolean fastMode;

    private static int[][] frameTable;
    private static byte[][] frameBuffers;

    private static int progress;
    private static int score;
    private static int bestScore;
    private static int clearedMask;
    private static int carMask;
    private static int raceCounter;
    private static int unlockMask;
    private static int bonusMask;
    private static int trophyMask;
    private static int playTime;
    private static int distance;
    private static int crashCount;
    private static boolean vibrateOn;
    private static boolean autoSave;

    //------------------------------------------------------------

    /**
     * writes the game state into the "FGT3" record store
     */
    private static void saveGame2() {
        try {
            byte[] data = new byte[1024];
            for (int lup = 0; lup < 1024; lup++) {
                data[lup] = (byte) 0;
            }
            data[0] = (byte) (soundOn ? 1 : 0);
            data[1] = (byte) (vibrateOn ? 1 : 0);
            data[2] = (byte) difficulty;
            data[3] = (byte) (hintsOn ? 1 : 0);
            for (int lup = 0; lup < 18; lup++) {
                writeInt(data, 50 + (lup << 2), trackRecords[lup]);
            }
            for (int lup = 0; lup < 6; lup++) {
                writeInt(data, 134 + (lup << 2), cupRecords[lup]);
            }
            writeInt(data, 122, unlockMask);
            writeInt(data, 126, trophyMask);
            writeInt(data, 130, bonusMask);
            writeInt(data, 46, currentTrack);
            writeInt(data, 42, totalPoints);
            writeInt(data, 167, currentCar);
            for (int lup = 0; lup < 9; lup++) {
                data[lup + 158] = (byte) itemSlots[lup];
            }
            for (int lup = 0; lup < 9; lup++) {
                data[lup + 171] = (byte) itemLevels[lup];
            }
            writeInt(data, 4, progress);
            writeInt(data, 8, score);
            writeInt(data, 12, bestScore);
            writeInt(data, 16, clearedMask);
            writeInt(data, 20, carMask);
            writeInt(data, 24, raceCounter);
            // two 4-bit values packed in one byte
            data[28] = (byte) (selectedMode | selectedSubMode << 4);
            writeInt(data, 29, playTime);
            writeInt(data, 33, distance);
            writeInt(data, 37, crashCount);
            data[41] = (byte) (autoSave ? 1 : 0);
            data[189] = (byte) (gameOverFlag ? 1 : 0);
            data[179] = (byte) controlMode;
            data[180] = (byte) (fastMode ? 1 : 0);
            writeInt(data, 181, pendingReset);
            int pos = 0;
            for (int i = 0; i < frameTable.length; i++) {
                for (int j = 0; j < frameTable[i].length; j++) {
                    data[pos + 185] = frameBuffers[i][j];
                    pos++;
                }
            }
            RecordStore store = RecordStore.openRecordStore("FGT3", true);
            // Record id 1 is the first record added, so once any record exists it is overwritten
            // in place and the store keeps a single save.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception exception) {
        }
    }

    private static int detectLanguage() {
        int n = 0;
        String os_language = "EN";

        try {
            // The locale may be missing or shorter than two characters, in which case "EN" is
            // used.
            os_language = System.getProperty("microedition.locale");
        } catch (Exception exception) {
        }

        if (os_language == null || os_language.length() < 2) {
            os_language = "EN";
        }

        // Only the first two letters count, so "fr-FR" and "fr_CA" both map to FR.
        os_language = os_language.substring(0, 2).toUpperCase();
        if (os_language.compareTo("EN") == 0) {
            n = 0;
        }
        else if (os_language.compareTo("FR") == 0) {
            n = 1;
        }
        else if (os_language.compareTo("DE") == 0) {
            n = 2;
        }
        else if (os_language.compareTo("ES") == 0) {
            n = 3;
        }
        else if (os_language.compareTo("IT") == 0) {
            n = 4;
        }
        else if (os_language.compareTo("IT") == 0) {
            n = 5;
        }
        else if (os_language.compareTo("BR") == 0) {
            n = 6;
        }
        else if (os_language.compareTo("TH") == 0) {
            n = 7;
        }
        else if (os_language.compareTo("VI") == 0) {
            n = 8;
        }
        else {
            n = -1;
        }

        System.out.println(" alden language ***********s_Language s_Language "
                + n);
        return n;
    }

    /**
     * Stores val little-endian, low byte first, and returns cursor + 4; 0x12345678 becomes 78 56
     * 34 12.
     */
    private static int writeInt(byte[] data, int cursor, int val) {
        data[cursor++] = (byte) val;
        data[cursor++] = (byte) (val >>> 8);
        data[cursor++] = (byte) (val >>> 16);
        data[cursor++] = (byte) (val >> 24);
        return cursor;
    }

    private static int readInt(byte[] data, int cursor) {
        // Inverse of writeInt; each byte is masked with 0xFF so a negative byte does not
        // sign-extend over the higher bytes.
        return (data[cursor++] & 0xFF) | ((data[cursor++] & 0xFF) << 8) | ((data[cursor++] & 0xFF) << 16) | ((data[cursor] & 0xFF) << 24);
    }

    private static int loadLevel(int tableIdx, Body body) {
        // Stays -1 when reading fails; fields read before the failure keep their new values.
        int state = -1;
        try {
            GameUtil.openFile("/6");
            GameUtil.seek(tableIdx);

            body.init(0, 0, 0, 0);

            // Fields are read strictly in file order, so reordering these reads shifts every later
            // field.
            state                                =   GameUtil.readShort();
            bonusSlot                          =  GameUtil.readShort();
            GameUtil.readShort();
            // Shifted into 12-bit fixed point, the format the speed values also use.
            body.fixedValue                      =   GameUtil.readByte() << 12;
            body.scaledValue                     =  GameUtil.scale(GameUtil.readByte() / 5, 8);

            for (int lup = 0; lup < 4; ++lup) {
                int value = GameUtil.readByte();
                // fixed point, divided by 3.6
                body.speedTable[lup] = (value << 12) * 10 / 36;
            }
            body.currentSpeed = body.speedTable[1];

            int path_id                          =   GameUtil.readShort();

            // Holds path_id file points between a leading 0 and a trailing copy of currentSpeed.
            body.pathPoints = new int[path_id + 2];
            body.pathPoints[0] = 0;
            body.pathPoints[path_id + 1] = body.currentSpeed;

            for (int lup = 0; lup < path_id; ++lup) {
                int value = GameUtil.readByte();
                body.pathPoints[lup + 1] = ((value << 12) * 10 / 36);
            }

            body.stats = new short[12];

            // Yields value / 100 with 12 fractional bits; 250 gives (2500 << 12) / 1000 = 10240,
            // i.e. 2.5.
            int unit_max_hp_final = (GameUtil.readShort() * 10 << 12) / 1000;
            body.stats[0] = (short) unit_max_hp_final;

            int unit_attack_final = (GameUtil.readShort() * 10 << 12) / 1000;
            body.stats[1] = (short) unit_attack_final;

            body.stats[2] = (short) (GameUtil.readShort() * 100);
            body.damageCoef = body.stats[2];
            body.stats[4] = (short) GameUtil.readShort();
            body.stats[5] = (short) GameUtil.readShort();
            body.stats[6] = (short) GameUtil.readShort();
            body.stats[7] = (short) GameUtil.readShort();
            body.stats[8] = (short) GameUtil.readShort();
            int health_pos_y = GameUtil.readShort();
            body.stats[9] = (short) (health_pos_y * 10);

            body.stats[10] = (short) GameUtil.readShort();
            body.stats[11] = (short) GameUtil.readShort();

            // the shared tables are read for the first body only, skipped otherwise
            if (body.id == 0) {
                Body.bodyData = new byte[6][];
                for (int lup = 0; lup < 6; ++lup) {
                    int frameCount = GameUtil.readShort();
                    Body.bodyData[lup] = new byte[frameCount * 3];
                    if (frameCount > 0) {
                        GameUtil.readBytes(Body.bodyData[lup], 0, frameCount * 3);
                    }
                }
            }
            else {
                // Other bodies skip the same byte counts so the stream stays aligned for the
                // variant read that follows.
                for (int lup = 0; lup < 6; ++lup) {
                    int frameCount = GameUtil.readShort();
                    GameUtil.skip(frameCount * 3);
                }
            }

            body.variant = (byte) GameUtil.readShort();
        } catch (Exception exception) {
        }

        return state;
    }


    /**
     * initialise le tableau de caracteres de valeur avec la bonne table de caracteres, et init la table predef
     */
    private static void initTables() {
        // Difficulty 6 and 7 select their own character tables; every other value uses the Latin
        // table.
        activeTable = (difficulty == 6)
                ? tableLevel6 : ((difficulty == 7) ? fullCharTable : latinCharTable);

        // Every code in activeTable, and the '»' code set below, must be at most currencySign, or
        // the write throws and the rest of this method is skipped.
        tileAttrs = new short[currencySign + 1];

        int cntPred = 2; // 2 tables de prédéfinition

        //chaque table de prédéfinition contient 4 caractères valides
        enemyData = new short[cntPred][4];

        try {
            int len = activeTable.length;

            for (int lup = 0; lup < tileAttrs.length; lup++) {
                tileAttrs[lup] = 0;
            }

            for (int lup = 0; lup < len; lup++) {
                // Maps a character code to its position; a duplicated code keeps its last
                // position, and positions above 127 turn negative through the byte cast.
                tileAttrs[activeTable[lup]] = (byte) lup;
            }


            tileAttrs['»'] = 25;

            for (int lup = 0; lup < cntPred; lup++) {
                // Reads two sets of four bytes from entries 1 and 2 of the file currently open.
                GameUtil.seek(lup + 1);

                for (int lup2 = 0; lup2 < 4; ++lup2) {
                    short code = (short) GameUtil.readByte();
                    enemyData[lup][lup2] = code;
                }

            }//fin boucle sur les tables de prédéfinition
        } catch (Exception e) {
        }
    }

    private static void initTileLayer(int badgeResId, int mapIdx) {
        fonts[0] = new Sprite();
        fonts[0].setImage(GameUtil.getImage(badgeResId), 0, 0, -1);
        // Shares the tileAttrs array itself, so later changes to tileAttrs show through this
        // sprite.
        fonts[0].flags = tileAttrs;
        fonts[0].setFrame(1, 0, -1, -1);
        fonts[0].setFrame(2, 0, -1, -1);
        fonts[0].aboutImage = enemyData[0];
    }

    private static void loadSprites(boolean loadAnimations) {
        int n, k, spriteId, objectId;

        for (k = 0; k < colTable.length; ++k) {
            if (colTable[k] != null) {
                spriteId = colTable[k][0];
                objectId = colTable[k][1];
                // Without animations, this pass only marks the referenced sprites as unlocked.
                if (!loadAnimations) {
                    levelUnlocked[spriteId] = true;
                } else {
                    n = 4;

                    // Sprite 27 is built with 1 instead of 4.
                    if (spriteId == 27) {
                        n = 1;
                    }
                    // Scaled copies are placed at k + 10, after the base sprites.
                    buildScaledSprite(k + 10, spriteId, objectId, -1, -1, n);
                }

                if (collisionShapes[k] != null) {
                    spriteId = collisionShapes[k][0];
                    if (spriteId >= 0) {
                        if (!loadAnimations) {
                            levelUnlocked[spriteId] = true;
                        }
                    }
                }
            }
        }

        /*
         * nettoie les sprites qui seront ré-alloués
         */
        if (loadAnimations) {
            for (k = 0; k < colTable.length; ++k) {
                if (colTable[k] != null) {
                    spriteId = colTable[k][0];
                    // The source sprites are dropped once their scaled copies exist; collision
                    // sprites are instead rebuilt from frame 0.
                    sprites[spriteId] = null;
                }

                if (collisionShapes[k] != null) {
                    spriteId = collisionShapes[k][0];
                    Sprite tmpSprite = sprites[spriteId];
                    if (tmpSprite.animFrames != null) {
                        tmpSprite.setFrame(0, 0, -1, -1);
                        tmpSprite.buildFrames();
                    }
                }
            }
        }
        System.gc();
    }

    /**
     * Used to blend colors in a sort of fading effect
     *
     * @param argb2           first color
     * @param argb1           second color
     * @param alphaPercentage weight of the first color, 0-256
     * @return the blended color, fully opaque
     */
    private static int blendColor(int argb2, int argb1, int alphaPercentage) {
        int blended = -0x1000000; // set alpha to 255
        int temp = alphaPercentage;

        if (temp <= 0) {
            return argb1;
        }
        if (temp >= 256) {
            return argb2;
        }

        int valB = 0x00FF0000;

        // go from red to blue
        while (valB > 0) {
            // Red-channel products can pass the int range (0xFF0000 * 255 is already negative),
            // but the 32-bit sum never exceeds 0xFF000000, and the mask after the shift drops the
            // sign bits, so the channel still comes out right.
            blended |= (((argb2 & valB) * temp
                    + ((argb1 & valB) * (256 - temp))) >> 8) & valB;
            valB = valB >> 8;
        }

        return blended;
    }

    /**
     * create a sprite from the PAK
     */
    private static Sprite createSprite(int id, boolean bdeleg, int isCollisionSprite, int nbdeleg) {
        Sprite sprite;

        // create object
        sprite = new Sprite();

        // load sprite image
        sprite.setImage(GameUtil.getImage(id), 0, 0, -1);


        // Builds every frame up front; otherwise frames are left unbuilt.
        if (bdeleg) {
            for (int lup = 0; lup < sprite.frameCount; ++lup) {
                sprite.setFrame(lup, 0, -1, -1);
            }
            sprite.buildFrames();
        }

        return sprite;
    }

    /**
     * Check if the sprite with the specified id
     * is already loaded, and if not, then create it
     */
    private static void ensureSprite(int objectId, boolean bdeleg) {
        // Loads each id once; bdeleg only matters on that first creation.
        if (sprites[objectId] == null) {
            sprites[objectId] = createSprite(objectId, bdeleg, 0, -1);
        }
    }

    /**
     * Runs one loading phase and moves on to the next one
     *
     * @return whether loading is complete
     */
    private static boolean runPhase() {
        int lup, n;

        // Each call runs one step and then advances menuCount; looping phases decrement it first
        // so the final increment leaves them on the same phase. Only phase 17 returns true, and
        // later calls fall to default.
        switch (menuCount) {
            case 1:
                System.out.println(" alden**********9999999999999999999");
                GameUtil.openFile(textFile);
                GameUtil.loadText(0);
                GameUtil.closeFile();
                break;
            case 2:
                selectedIndex = new int[6];
                break;
            case 3:
                saveGame2();
                animTimes = new int[entityCount];
                GameUtil.openFile("/6");
                index = 0;
                break;
            case 4:
                if (index < entityCount) {
                    lup = index;

                    GameUtil.seek(entityTable[lup][0]);
                    // Only the first value is kept; the rest of the entry is read and discarded.
                    animTimes[lup] = GameUtil.readShort();
                    GameUtil.skip(13);
                    GameUtil.skip(GameUtil.readShort() * 2 + 11);

                    for (n = 0; n < 6; ++n) {
                        GameUtil.skip(GameUtil.readShort() * 3);
                    }

                    GameUtil.readShort();

                    int nNotes = GameUtil.readShort();

                    for (int noteNum = 0; noteNum < nNotes; noteNum++) {
                        GameUtil.readShort();
                    }

                    // stay on this phase until every entry is read
                    menuCount--;
                    index++;
                    break;
                }
                GameUtil.closeFile();
                break;
            case 5:
                GameUtil.openFile("/5");
                // The "/5" file opened here is left open for the sprite phases that follow.
                ensureSprite(33, true);
                break;
            case 6:
                ensureSprite(36, true);
                break;
            case 7:
                if (index < entityCount) {
                    menuCount--;
                    index++;
                    break;
                }
                index = 0;
                break;
            case 8:
                if (index < entityCount) {
                    ensureSprite(entityTable[index][2], false);

                    index++;
                    menuCount--;
                    break;
                }
                index = 0;
                break;
            case 9:
                ensureSprite(31, true);
                break;
            case 10:
                for (lup = 30; lup < 45; ++lup) {
                    // Sprite 30 gets only frame 0 built and is the one sprite releaseResources
                    // keeps.
                    if (lup == 30) {
                        ensureSprite(lup, false);
                        sprites[lup].setFrame(0, 0, -1, -1);
                        sprites[lup].buildFrames();
                    } else {
                        ensureSprite(lup, true);
                    }
                }
                break;
            case 11: {
                int max = Math.max(0, entityCount);
                Math.max(max, lastMapIndex);
                break;
            }
            case 12:
                animFrames = new byte[layoutCount][][];
                animData = new int[layoutCount][][];

                GameUtil.openFile("/2");

                for (int i = 0; i < layoutCount; ++i) {
                    // Slot i of the arrays holds the file entry levelOrder[i][0], not entry i.
                    int level = levelOrder[i][0];
                    GameUtil.seek(level);
                    int moveCount = GameUtil.readShort();
                    animFrames[i] = new byte[moveCount][32];
                    animData[i] = new int[moveCount][10];

                    for (int j = 0; j < moveCount; ++j) {
                        animData[i][j][0] = GameUtil.readShort();
                        animData[i][j][6] = GameUtil.readByte();
                        animData[i][j][7] = GameUtil.readByte();
                        animData[i][j][8] = GameUtil.readByte();
                        animData[i][j][1] = GameUtil.readShort();
                        animData[i][j][9] = GameUtil.readShort();
                        animData[i][j][2] = GameUtil.readShort();
                        animData[i][j][3] = GameUtil.readByte();
                        animData[i][j][4] = GameUtil.readShort();
                        animData[i][j][5] = GameUtil.readShort();
                        // Each move carries a fixed 32-byte frame block followed by two variable
                        // sections, count * 5 and count * 2 bytes, which are skipped.
                        GameUtil.readBytes(animFrames[i][j], 0, 32);

                        GameUtil.skip(GameUtil.readShort() * 5);
                        GameUtil.skip(GameUtil.readByte() << 1);

                        // Type 3 moves keep fields 6-8 multiplied by 1000.
                        switch (animData[i][j][0]) {
                            default:
                                break;
                            case 3:
                                animData[i][j][6] *= 1000; // multiply
                                animData[i][j][7] *= 1000;
                                animData[i][j][8] *= 1000;
                                break;
                        }
                    }
                }

                GameUtil.closeFile();
                break;
            case 13: {
                GameUtil.openFile("/7");

                for (lup = 0; lup < extraIds.length; lup++) {
                    try {
                        // A failing entry is printed and the loop goes on with the rest;
                        // releaseResources closes the same ids.
                        GameUtil.openEntry(extraIds[lup]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                GameUtil.closeFile();
                break;
            }
            case 14:
                if (menuCursor != 37) {
                    GameUtil.setPosition(0, 0);
                }

                updateVolume();
                break;
            case 15:
                start2();
                try {
                    String getSupportURLString =
                            ((MIDlet) GloftFGT3.midlet).getAppProperty("URL-SUPPORT");
                    // A missing property gives null from getAppProperty, and the call below then
                    // throws, so hasBonus also ends up false.
                    if (getSupportURLString.equals("0")) {
                        hasBonus = false;
                    } else {
                        hasBonus = true;
                    }
                } catch (Exception e) {
                    hasBonus = false;
                }
                break;
            case 17:
                GameUtil.closeFile();
                bannerText2 = "";

                menuCount++;
                System.gc();

                return true;
            default:
                break;
        }


        menuCount++;
        return false;
    }

    /**
     * Clears all unecessary resources
     * since they have all been moved into sprites / buffers
     */
    private static void releaseResources() {
        backGraphics = null;
        backBuffer = null;

        int lup;

        for (lup = 0; lup < 47; ++lup) {
            // Sprite 30 survives the release; every other slot from 0 to 46 is released and
            // cleared.
            if (lup != 30) {
                if (sprites[lup] != null) {
                    sprites[lup].release();
                }
                sprites[lup] = null;
            }
        }

        GameUtil.clearCache(0);

        for (lup = 0; lup < extraIds.length; lup++) {
            try {
                GameUtil.closeEntry(extraIds[lup]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        animFrames = null;
        animTimes = null;

        GameUtil.reset();

        appVersion = null;
    }

}
