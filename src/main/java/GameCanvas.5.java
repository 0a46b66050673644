import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][] layoutTable;
    private static int[] scratchInts = new int[16];
    static Graphics graphics = null;
    private static Image backBuffer = null;
    private static long frameStartTime;
    private static long lastTime = -1L;
    static boolean paused = false;
    private static byte phase;
    static int activeCars;
    private static Graphics overlayGraphics;
    static byte[] mapData;
    private static String bannerText;
    private static boolean bannerShown;
    static Sprite[] widgets;
    private static int[] rowBuffer;
    private static byte[][] enemyFrames;
    private static Image[][] frameImages;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static int[] animIndex;
    private static Sprite[] fonts;
    static Sprite activeSprite;
    private static int menuCount;
    private static String bannerText2;
    private static int index;
    private static int[] hitPoints;
    private static int[] pointsTable;
    private static Image[] carImages;
    private static Image backImage;
    private static Sprite mainMenu;
    private static int centerX;
    private static int centerY;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int colorPrimary;
    private static int colorSecondary;
    private static int colorTertiary;
    private static int colorQuaternary;
    private static int bgMode;
    private static Image[][] frameImages2;
    private static int colorFog;
    private static int colorShadow;
    static int mapWidth;
    static int offsetX;
    private static int colorAccent;
    private static int colorHighlight;
    private static int colorText;
    private static int colorHud;
    static byte laneCount;
    private static short[] glyphWidths;
    static int lastAction;
    static int levelLoads;
    static int cameraX4;
    static int offset;
    static int bucketCount;
    static int[] enemyX;
    static int[] enemyY;
    static byte[] enemyType;
    private static int transparentIndex;
    static int cursorX;
    static boolean isFull;
    static int timeLimit;
    private static int animCount;
    private static byte[] animFrameCounts;
    private static short[][][] animFrames2;
    static short[][] animKeys;
    private static int hotspotCount;
    private static int[] bladeSpeeds;
    private static int[][] bladeColors;
    private static byte[] bladeFlags;
    static short[][] colTable;
    static short[][] collisionShapes;
    static int[] spawnX;
    static int[] playerStates;
    private static int frameSlots;
    static int[] curveOffsets;
    private static int[] ghostX;
    private static int[] ghostY;
    private static int doorCount;
    static int[] doorIndex;
    private static int[] doorTile;
    private static int[] colSizes;
    private static int spawnTypeCount;
    static byte[] dataBytes;
    static short[] shortA;
    static short[] objectTypes;
    static byte[] carOwned;
    private static int[] bonusX;
    static int[] bonusY;
    static int[] animW;
    static int[] animH;
    static int[] bonusFrame;
    static int[] bonusType;
    static int[] bonusTimer;
    private static int[] levelBestScores;
    private static int[] animX;
    private static int[] animY;
    private static int[] slotDepth;
    private static short[] bucketFill;
    private static Body[][] farObjects;
    private static short[] nearFill;
    private static Body[][] nearObjects;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotWidth;
    private static int sideOffset;
    private static int musicTrack;
    private static int sfxTrack;
    private static int menuCursor2;
    private static int extraItemCount;
    private static int[] extraItemColors;
    private static short[] extraItemXs;
    private static short[] extraItemYs;
    private static int gravelColorA;
    private static int gravelColorB;
    private static int grassColorA;
    private static int grassColorB;
    private static int kerbColor;
    private static int damageC;
    private static int damageB;
    private static int damageA;
    private static int laneColorA;
    private static int laneColorB;
    private static int[] gearSpeeds;
    private static int[] gearBoosts;
    private static int[] gearSteps;
    private static int selectedSprite;
    private static int bonusSlot;
    static Body player;
    static Body bossTarget;
    static Body bossRef;
    static Body[] actors;
    private static boolean[] levelUnlocked;
    private static String resourcePath;
    private static boolean autoRestart;
    static boolean hasPartner;
    private static int currentIcon;
    private static int randomSeed;
    private static int cursorColumn;
    private static int cursorStep;

    /**
     * Runs one loading step per call, chosen by menuCount, then draws the help screen and progress
     * bar and moves to the next step. It returns true only at step 23, which neither draws nor
     * increments, so every later call returns true again. Steps 13 and 18 decrement menuCount so
     * that the same step runs on the next call.
     */
    private static boolean advanceState() {
        switch (menuCount) {
            case 0:
                break;
            case 1:
                saveGame2();
                levelUnlocked = new boolean[47];
                System.out.println(" alden**********22222222222");
                GameUtil.open(resourcePath);
                GameUtil.readSection(1);
                break;
            case 2:
                GameUtil.open("/7");
                for (int i = 1; i < 22; i++) {
                    try {
                        GameUtil.loadEntry(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                randomSeed = GameUtil.random(1, 5);
                bonusX = new int[6];
                bonusY = new int[7];
                animW = new int[7];
                animH = new int[7];
                bonusFrame = new int[6];
                bonusType = new int[6];
                bonusTimer = new int[6];
                levelBestScores = new int[7];
                animX = new int[6];
                animY = new int[7];
                slotDepth = new int[7];
                bucketFill = new short[6];
                farObjects = new Body[6][10];
                nearFill = new short[6];
                nearObjects = new Body[6][10];
                slotX = new int[7];
                slotY = new int[7];
                slotWidth = new int[7];
                break;
            case 3:
                int entry = currentIcon;
                int k = 0;
                try {
                    GameUtil.open("/2");
                    GameUtil.selectEntry(entry);
                    int byteSize = GameUtil.readUByte();
                    int dataSize = 0;
                    // Only the first sub-record keeps its data: dataSize and objectTypes. The
                    // others are skipped using the same layout: 7 bytes, one byte, 38 bytes, a
                    // count k with k*5 bytes, then a short count with that many shorts. Every read
                    // advances the stream, so the field order below must match the file exactly.
                    for (int j = 0; j < byteSize; j++) {
                        GameUtil.skip(7);
                        if (j == 0)
                            dataSize = GameUtil.readUByte();
                        else
                            GameUtil.readUByte();
                        GameUtil.skip(38);
                        k = GameUtil.readUByte();
                        GameUtil.skip(k * 5);
                        k = GameUtil.readShort();
                        if (j == 0) {
                            objectTypes = new short[k];
                            for (int n = 0; n < k; n++) {
                                short tmp = (short) GameUtil.readShort();
                                objectTypes[n] = tmp;
                            }

                        } else {
                            GameUtil.skip(k << 1);
                        }
                    }

                    hitPoints = new int[7];
                    hitPoints[0] = GameUtil.readUByte();
                    hitPoints[1] = GameUtil.readUByte();
                    int tileX = GameUtil.readUByte();
                    // Example: tileX 100 gives centerX 75. tileY 100 gives centerY 10.
                    centerX = -30 + tileX + 5;
                    int tileY = GameUtil.readUByte();
                    centerY = -30 + tileY - 30;
                    cameraMinX = GameUtil.readUByte();
                    cameraMinY = GameUtil.readUByte();
                    // Packs three bytes as opaque ARGB: 0xff000000 | r<<16 | g<<8 | b.
                    colorPrimary = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    // Three bytes are read and discarded to keep the stream aligned.
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    colorSecondary = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    colorTertiary = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    colorQuaternary = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    bgMode = GameUtil.readShort();
                    hitPoints[2] = GameUtil.readUByte();
                    hitPoints[3] = GameUtil.readUByte();
                    hitPoints[4] = GameUtil.readShort();
                    hitPoints[5] = GameUtil.readShort();
                    hitPoints[6] = GameUtil.readShort();
                    colorFog = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    colorShadow = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    // Another discarded triple that must still be read.
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    mapWidth = (GameUtil.readShort());
                    offsetX = (GameUtil.readShort());
                    colorAccent = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    colorHighlight = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    // high nibble: lane count, low nibble: bit mask of used lanes
                    byte laneBits = (byte) GameUtil.readUByte();
                    // Only bits 4–6 are taken, so laneCount is at most 7.
                    laneCount = (byte) ((laneBits & 112) >> 4);
                    offset = (byte) (laneBits & 15);
                    // lastAction is the lane width and levelLoads is the centre of the leftmost
                    // lane. For example, mapWidth 300 with 3 lanes gives 200 and -300 + 100 =
                    // -200, so lanes sit at -200, 0 and 200. A laneCount of 0 throws here, and the
                    // catch below then drops every later field.
                    lastAction = (mapWidth << 1) / laneCount;
                    levelLoads = -(lastAction * laneCount) / 2 + lastAction / 2;
                    cameraX4 = 0;
                    // Counts the set mask bits among the first laneCount lanes. Mask 0b101 with 3
                    // lanes gives 2.
                    for (int lane = 0; lane < laneCount; lane++)
                        if (((offset >> lane) & 1) == 1)
                            cameraX4++;
                    colorText = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    colorHud = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    transparentIndex = GameUtil.readUByte();
                    // 255 is the "none" sentinel and becomes -1.
                    if (transparentIndex == 255) {
                        transparentIndex = -1;
                    }
                    gravelColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    gravelColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    grassColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    grassColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    kerbColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    damageA = GameUtil.readShort();
                    damageB = GameUtil.readShort();
                    damageC = GameUtil.readShort();
                    laneColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    laneColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    sideOffset = GameUtil.readShort();
                    musicTrack = GameUtil.readUByte();
                    sfxTrack = GameUtil.readUByte();
                    menuCursor2 = GameUtil.readUByte();
                    extraItemCount = GameUtil.readUByte();
                    // With no extra items the arrays are null, so users must check for null.
                    if (extraItemCount != 0) {
                        extraItemColors = new int[extraItemCount];
                        extraItemXs = new short[extraItemCount];
                        extraItemYs = new short[extraItemCount];
                        for (int n = 0; n < extraItemCount; n++) {
                            extraItemColors[n] = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                                    | GameUtil.readUByte() & 0xff;
                            extraItemXs[n] = (short) GameUtil.readShort();
                            extraItemYs[n] = (short) GameUtil.readShort();
                        }

                    } else {
                        extraItemColors = null;
                        extraItemXs = null;
                        extraItemYs = null;
                    }
                    int spawnCount = GameUtil.readShort();
                    // With a count of zero or less, spawnX, playerStates, colTable and
                    // collisionShapes keep whatever they held before.
                    if (spawnCount > 0) {
                        spawnX = new int[spawnCount];
                        playerStates = new int[spawnCount];
                        colTable = new short[spawnCount][];
                        collisionShapes = new short[spawnCount][];
                        for (int p = 0; p < spawnCount; p++) {
                            int colA = GameUtil.readUByte();
                            // 255 means unset. A pair is stored only when both halves are set,
                            // otherwise that entry stays null.
                            if (colA == 255)
                                colA = -1;
                            int colB = GameUtil.readUByte();
                            if (colB == 255)
                                colB = -1;
                            int shapeA = GameUtil.readUByte();
                            if (shapeA == 255)
                                shapeA = -1;
                            int shapeB = GameUtil.readUByte();
                            if (shapeB == 255)
                                shapeB = -1;
                            if (colA >= 0 && colB >= 0) {
                                colTable[p] = new short[2];
                                colTable[p][0] = (short) colA;
                                colTable[p][1] = (short) colB;
                            }
                            if (shapeA >= 0 && shapeB >= 0) {
                                collisionShapes[p] = new short[3];
                                collisionShapes[p][0] = (short) shapeA;
                                collisionShapes[p][1] = (short) shapeB;
                                collisionShapes[p][2] = 0;
                            }
                            spawnX[p] = GameUtil.readShort();
                            playerStates[p] = GameUtil.readShort();
                        }

                    }
                    animCount = GameUtil.readShort();
                    if (animCount > 0) {
                        animFrameCounts = new byte[animCount];
                        animFrames2 = new short[animCount][][];
                        animKeys = new short[animCount][];
                        for (int anim = 0; anim < animCount; anim++) {
                            int keyCount = GameUtil.readUByte();
                            if (keyCount > 0) {
                                // Holds keyCount pairs of shorts. The entry stays null when
                                // keyCount is 0.
                                animKeys[anim] = new short[keyCount << 1];
                                for (int key = 0; key < animKeys[anim].length; key++) {
                                    animKeys[anim][key] = (short) GameUtil.readShort();
                                }

                            }
                            animFrameCounts[anim] = (byte) GameUtil.readUByte();
                            animFrames2[anim] = new short[animFrameCounts[anim]][];
                            for (int frame = 0; frame < animFrameCounts[anim]; frame++) {
                                // Element 0 stores the type. Type 0 reads three bytes, types 1 and
                                // 3 read four shorts, and type 2 reads six shorts. Any other type
                                // reads nothing and leaves the frame null.
                                byte frameType = (byte) GameUtil.readUByte();
                                if (frameType == 0) {
                                    animFrames2[anim][frame] = new short[4];
                                    animFrames2[anim][frame][0] = frameType;
                                    animFrames2[anim][frame][1] = (short) GameUtil.readUByte();
                                    animFrames2[anim][frame][2] = (short) GameUtil.readUByte();
                                    animFrames2[anim][frame][3] = (short) GameUtil.readUByte();
                                } else if (frameType == 1) {
                                    animFrames2[anim][frame] = new short[5];
                                    animFrames2[anim][frame][0] = frameType;
                                    animFrames2[anim][frame][1] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][2] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][3] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][4] = (short) GameUtil.readShort();
                                } else if (frameType == 2) {
                                    animFrames2[anim][frame] = new short[7];
                                    animFrames2[anim][frame][0] = frameType;
                                    animFrames2[anim][frame][1] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][2] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][3] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][4] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][5] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][6] = (short) GameUtil.readShort();
                                } else if (frameType == 3) {
                                    animFrames2[anim][frame] = new short[5];
                                    animFrames2[anim][frame][0] = frameType;
                                    animFrames2[anim][frame][1] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][2] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][3] = (short) GameUtil.readShort();
                                    animFrames2[anim][frame][4] = (short) GameUtil.readShort();
                                }
                            }
                        }

                    }
                    if ((hotspotCount = GameUtil.readShort())
                            > 0) {
                        bladeSpeeds = new int[hotspotCount];
                        bladeFlags = new byte[hotspotCount];
                        bladeColors = new int[hotspotCount][2];
                        for (int spot = 0; spot < hotspotCount; spot++) {
                            bladeSpeeds[spot] = GameUtil.readShort();
                            bladeFlags[spot] = (byte) GameUtil.readUByte();
                            for (int c = 0; c < 2; c++) {
                                bladeColors[spot][c] = 0xff000000 | GameUtil.readUByte() << 16
                                        | (GameUtil.readUByte() & 0xff) << 8 | GameUtil.readUByte() & 0xff;
                            }
                        }

                    }
                    if ((spawnTypeCount = GameUtil.readShort()) > 0) {
                        dataBytes = new byte[spawnTypeCount];
                        shortA = new short[spawnTypeCount];
                        for (int type = 0; type < spawnTypeCount; type++) {
                            dataBytes[type] = (byte) GameUtil.readUByte();
                            shortA[type] = (short) GameUtil.readShort();
                        }

                    }
                    // At least 5 slots, or cursorX + 1 if larger, plus one extra pair. For
                    // example, cursorX 8 gives 10 entries.
                    int slots = 5;
                    if (5 < cursorX) {
                        slots = cursorX + 1;
                    }
                    Body.projectedPoints = new int[slots + 1][];
                    for (int s = 0; s < slots + 1; s++) {
                        Body.projectedPoints[s] = new int[2];
                    }
                    int pointCount = GameUtil.readUByte();
                    // Each of the dataSize sections is a short count followed by count*5 bytes,
                    // all skipped.
                    for (int section = 0; section < dataSize; section++) {
                        bucketCount = GameUtil.readShort();
                        GameUtil.skip(bucketCount * 5);
                    }

                    pointCount = bucketCount = GameUtil.readShort();
                    enemyX = new int[pointCount];
                    enemyY = new int[pointCount];
                    enemyType = new byte[pointCount];
                    for (int point = 0; point < pointCount; point++) {
                        // two signed 5-bit angles and a 6-bit type packed in one value
                        int packedAngle = GameUtil.readShort();
                        // Bits 11–15 and 6–10 are sign-extended 5-bit values, where 16..31 become
                        // -16..-1. Each is scaled by 2048/360 with truncation toward zero, so 3
                        // gives 6144/360 = 17 and -1 gives -5. The low 6 bits are the type.
                        int pitch = packedAngle >> 11 & 31;
                        if (pitch > 15)
                            pitch -= 32;
                        enemyX[point] = (pitch << 11) / 360;
                        int yaw = packedAngle >> 6 & 31;
                        if (yaw > 15)
                            yaw -= 32;
                        enemyY[point] = (yaw << 11) / 360;
                        enemyType[point] = (byte) (packedAngle & 63);
                    }

                    byte typeByte = 0;
                    frameSlots = 0;
                    doorCount = 0;
                    int[] curveStart = new int[pointCount];
                    int[] curveObject = new int[pointCount];
                    int[] curveTile = new int[pointCount];
                    int[] doorStart = new int[pointCount];
                    int[] doorObject = new int[pointCount];
                    int[] doorTileList = new int[pointCount];
                    for (int obj = 0; obj < pointCount; obj++) {
                        short tmp = (short) GameUtil.readShort();
                        // objectTypes comes from the first sub-record and must hold at least
                        // pointCount entries. A zero there is replaced by the value from this
                        // table.
                        if (objectTypes[obj] == (short) 0)
                            objectTypes[obj] = tmp;
                        // The top 4 bits select the kind. 0x1000 marks a curve slot, and the low
                        // 11 bits are its tile.
                        if ((objectTypes[obj] & 61440) == 4096) {
                            curveStart[frameSlots] = 0;
                            curveObject[frameSlots] = obj;
                            curveTile[frameSlots] = (objectTypes[obj] & 2047);
                            frameSlots++;
                        }
                        // For 0x4000 the low 11 bits index dataBytes, and that byte indexes
                        // colTable. That colTable entry must exist, because spawns with a 255
                        // sentinel leave it null. A second column equal to 3 marks a door.
                        if ((objectTypes[obj] & 61440) == 16384) {
                            typeByte = dataBytes[objectTypes[obj] & 2047];
                            int colIndex = typeByte & 0xff;
                            colIndex = colTable[colIndex][1];
                            if (colIndex == 3) {
                                doorStart[doorCount] = 0;
                                doorObject[doorCount] = obj;
                                doorTileList[doorCount] = (objectTypes[obj] & 2047);
                                doorCount++;
                            }
                        }
                    }

                    // Trims the scratch lists to their counts. curveOffsets and doorIndex receive
                    // the start value, which is always 0. ghostX and doorTile receive the object
                    // index. ghostY and colSizes receive the tile.
                    curveOffsets = new int[frameSlots];
                    ghostX = new int[frameSlots];
                    ghostY = new int[frameSlots];
                    for (int n = 0; n < frameSlots; n++) {
                        curveOffsets[n] = curveStart[n];
                        ghostX[n] = curveObject[n];
                        ghostY[n] = curveTile[n];
                    }

                    doorIndex = new int[doorCount];
                    doorTile = new int[doorCount];
                    colSizes = new int[doorCount];
                    for (int n = 0; n < doorCount; n++) {
                        doorIndex[n] = doorStart[n];
                        doorTile[n] = doorObject[n];
                        colSizes[n] = doorTileList[n];
                    }

                    // One byte per point.
                    carOwned = new byte[pointCount];
                    for (int n = 0; n < carOwned.length; n++)
                        carOwned[n] = (byte) GameUtil.readUByte();
                    // Ten spare rows beyond the spawn count, even when that count is zero.
                    frameImages = new Image[spawnCount + 10][];
                    enemyFrames = new byte[spawnCount + 10][];
                    isFull = true;
                    timeLimit = 10000;
                    // Per-gear tables are fixed here, not read from the level file.
                    gearSpeeds = new int[4];
                    gearSpeeds[0] = 500;
                    gearSpeeds[1] = 500;
                    gearSpeeds[2] = 480;
                    gearSpeeds[3] = 470;
                    gearBoosts = new int[4];
                    gearBoosts[0] = 130;
                    gearBoosts[1] = 130;
                    gearBoosts[2] = 120;
                    gearBoosts[3] = 115;
                    gearSteps = new int[4];
                    gearSteps[0] = 0;
                    gearSteps[1] = 0;
                    gearSteps[2] = 10;
                    gearSteps[3] = 20;
                    GameUtil.close();
                } catch (Exception ignored) {
                }
                // These overrides run even when the read above stopped early.
                if (hitPoints[0] == 3) {
                    cameraMinX = 1024;
                }
                if (hitPoints[0] == 4) {
                    cameraMinX = 1024;
                }
                if (hitPoints[1] == 9) {
                    cameraMinY = 512;
                }
                break;
            case 4:
                GameUtil.open("/4");
                backImage = GameUtil.loadImage(hitPoints[0]);
                mainMenu = createSprite(hitPoints[1], true, 0, -1);
                // Holds one 64×16 texture, 1024 pixels.
                pointsTable = new int[1024];
                carImages = new Image[1];
                // Widths 22, 30, … 614 give exactly 75 strips per slot.
                frameImages2 = new Image[2][75];
                index = 0;
                break;
            case 5:
                // carImages has one element, so index must be 0 here.
                carImages[index] = GameUtil.loadImage(hitPoints[2 + index]);
                index = 0;
                break;
            case 6:
                // The texture is read as 64 pixels per row, 16 rows. The source image is dropped
                // right after to free memory before the strips are built.
                getRGB(carImages[index], pointsTable, 0, 64, 0, 0, 64, 16);
                carImages[index] = null;
                System.gc();
                // Strips go into the slot at the current index, and index then advances.
                int slot = index++;
                int[] source = pointsTable;
                Image[] strips = frameImages2[slot];
                int farColor = colorSecondary;
                int nearColor = colorTertiary;
                int nearLimit = hitPoints[5];
                int farLimit = hitPoints[6];
                int scale = hitPoints[4];
                int minWidth = 22;
                int maxWidth = 620;
                int stripIndex = 0;
                // build 2-pixel-high strips for every road width, fading towards the edge colours
                for (int width = minWidth; width <= maxWidth; width += 8) {
                    int fade = 0;
                    int fadeColor = 0;
                    // fade is a 0–256 weight. Above farLimit it rises from 0 toward farColor,
                    // reaching 256 at width 620. At or below nearLimit both terms are negative, so
                    // it rises toward nearColor and reaches 256 at width 22. nearLimit must not
                    // equal 22, or width 22 divides by zero. Between the limits fade is 0.
                    if (width >= farLimit) {
                        fade = (width - farLimit << 8) / (maxWidth - farLimit);
                        fadeColor = farColor;
                    } else if (width <= nearLimit) {
                        fade = (width - nearLimit << 8) / (minWidth - nearLimit);
                        fadeColor = nearColor;
                    }
                    // Narrower strips get a larger depth and so shift to a different texture row.
                    // With scale 100, width 22 gives 11636*15/100 = 1745, which is row 1. scale
                    // must be nonzero.
                    int depth = (256000 / width);
                    int row = (depth * 15 / scale) % 16;
                    int[] target = rowBuffer;
                    // Step is in 8.8 fixed point, so half the strip covers all 64 texture columns.
                    // Width 128 gives step 256, one column per pixel.
                    int step = 32768 / width;
                    for (int line = 0; line < 2; line++) {
                        int sourceRow;
                        for (sourceRow = line + row; sourceRow >= 16; sourceRow -= 16) {
                            // wrap into the 16 texture rows
                        }
                        // Converts the row to a pixel offset, then to 8.8 fixed point.
                        sourceRow *= 64;
                        int position = sourceRow << 8;
                        int base = line * width;
                        // Fills the left half and mirrors it. Every width is even, so the halves
                        // meet exactly. rowBuffer must hold two rows of the widest strip, 2×614
                        // ints.
                        for (int x = 0; x < width >> 1; x++) {
                            int color = source[position >> 8];
                            // The last column of a row is not interpolated, so sampling never
                            // reaches into the next texture row.
                            if (((position >> 8) + 1) % 64 != 0) {
                                int nextColor = source[(position >> 8) + 1];
                                color = blendColor(nextColor, color, position & 0xff);
                            }
                            color = blendColor(fadeColor, color, fade);
                            target[base + x] = color;
                            target[base + (width - x - 1)] = color;
                            position += step;
                        }
                    }
                    // With processAlpha false the strip is fully opaque.
                    strips[stripIndex++] = Image.createRGBImage(rowBuffer, width, 2, false);
                }
                break;
            case 7:
                // A null strip leaves its width at 0. Like step 3, this divides by laneCount.
                glyphWidths = new short[75];
                for (int g = 0; g < 75; g++) {
                    if (frameImages2[0][g] != null)
                        glyphWidths[g] = (short) (frameImages2[0][g].getWidth() / laneCount);
                }
                // hitPoints and pointsTable are freed here, so every step that reads them must
                // come earlier.
                hitPoints = null;
                pointsTable = null;
                System.gc();
                break;
            case 8:
                // Closes the resource opened in step 4.
                GameUtil.close();
                break;
            case 9:
                loadSprites(false);
                break;
            case 10:
                // Entries set in levelUnlocked select which widgets step 13 loads.
                levelUnlocked[4] = true;
                levelUnlocked[5] = true;
                levelUnlocked[45] = true;
                levelUnlocked[46] = true;
                break;
            case 11:
                levelUnlocked[29] = true;
                levelUnlocked[31] = true;
                break;
            case 12:
                player = new Body(0);
                selectedSprite = loadLevel(layoutTable[mapData[0]][0], player);
                levelUnlocked[selectedSprite] = true;
                if (bonusSlot > 0) {
                    levelUnlocked[bonusSlot] = true;
                }
                actors = new Body[2];
                for (int a = 0; a < 2; a++)
                    actors[a] = new Body(4);
                if (hasPartner) {
                    levelUnlocked[3] = true;
                    bossTarget = new Body(2);
                    // Holds 12 shorts. Only indices 6 and 9 are set here.
                    bossTarget.values = new short[4 * 3];
                    bossTarget.values[2 * 3] = 95;
                    bossTarget.values[3 * 3] = 160;
                }
                if (autoRestart) {
                    bossRef = new Body(1);
                    bossRef.copyFrom(player);
                    // Halves the copied value at index 9.
                    bossRef.values[3 * 3] = (short) (bossRef.values[3 * 3] / 2);
                }
                System.gc();
                levelUnlocked[1] = true;
                index = 0;
                // Left open for the sprite loads in step 13.
                GameUtil.open("/5");
                break;
            case 13:
                // Loads one marked sprite per call. The decrement below repeats this step until
                // all 47 indices have been scanned, and then the resource is closed.
                while (index < 47 && !levelUnlocked[index])
                    index++;
                if (index < 47) {
                    // These three are rendered as soon as they load.
                    if (index == 45 || index == 46 || index == 31) {
                        ensureSprite(index, true);
                        widgets[index].render();
                    } else
                        ensureSprite(index, false);
                    index++;
                    menuCount--;
                } else {
                    index = 0;
                    GameUtil.close();
                }
                break;
            case 14:
                widgets[5].setFrame(0, 10, -1, -1);
                // every non-transparent pixel takes the flat HUD colour
                for (int px = 0; px < widgets[5].graphics[0].length; px++) {
                    if ((widgets[5].graphics[0][px] & 0xff000000) != 0)
                        widgets[5].graphics[0][px] = colorHud;
                }
                widgets[4].setFrame(0, 0, -1, -1);
                widgets[4].render();
                widgets[5].setFrame(0, 0, 9, -1);
                widgets[5].render();
                break;
            case 15:
                widgets[29].setFrame(0, 0, -1, -1);
                widgets[29].render();
                break;
            case 16:
                // fonts[1] becomes the same object as fonts[0].
                fonts[1] = fonts[0];
                activeSprite = widgets[29];
                // The Body statics must be set after step 13 has loaded the widgets.
                Body.carSprite = widgets[selectedSprite];
                if (bonusSlot > 0) {
                    Body.bonusSprite = widgets[bonusSlot];
                } else {
                    Body.bonusSprite = null;
                }
                Body.baseSprite = widgets[4];
                Body.shadowSprite = widgets[5];
                break;
            case 17:
                if (autoRestart) {
                    int mp = 0;
                    // When cursorStep > 1, this redraws until the choice differs from
                    // cursorColumn. That needs more than one possible value, or the loop keeps
                    // repeating.
                    do
                        mp = GameUtil.random(0, widgets[selectedSprite].values);
                    while (mp == cursorColumn && cursorStep > 1);
                    widgets[selectedSprite].setValue(mp);
                    widgets[bonusSlot].setValue(mp);
                    mp = widgets[selectedSprite].getSlot(2, 0);
                    assignSprite(0, selectedSprite, mp, -1, -1, 4);
                    mp = widgets[selectedSprite].getSlot(1, 0);
                    assignSprite(1, selectedSprite, mp, -1, -1, 1);
                }
                index = 0;
                break;
            case 18:
                // index was reset in step 17, so this step runs twice before moving on.
                if (++index < 2)
                    menuCount--;
                break;
            case 19:
                Sprite widget = widgets[selectedSprite];
                int mp = cursorColumn;
                widget.lastTouch = cursorColumn;
                widget.setFrame(mp, 0, -1, -1);
                widget.render();
                if (bonusSlot != 0) {
                    widgets[bonusSlot].lastTouch = cursorColumn;
                    widgets[bonusSlot].setFrame(mp, 0, -1, -1);
                    widgets[bonusSlot].render();
                }
                break;
            case 20:
                if (hasPartner) {
                    assignSprite(3, 3, 2, -1, -1, 3);
                    assignSprite(2, 3, 1, -1, -1, 3);
                    // Dropped once its frames are assigned to slots 2 and 3.
                    widgets[3] = null;
                }
                System.gc();
                break;
            case 21:
                assignSprite(5, 5, 1, -1, -1, 1);
                loadSprites(true);
                break;
            case 22:
                bannerImage = Image.createImage(320, 30);
                bannerGraphics = bannerImage.getGraphics();
                animIndex = new int[1];
                initScratch();
                break;
            case 23:
                // levelUnlocked is needed only during loading.
                levelUnlocked = null;
                bannerText2 = "";
                System.gc();
                return true;
        }
        // Every step except 23 reaches here. The bar is given the step number and 50.
        drawHelpScreen();
        drawProgressBar(160, 232, menuCount, 50);
        menuCount++;
        System.gc();
        return false;
    }

}
