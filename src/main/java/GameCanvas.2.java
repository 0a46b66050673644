import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field is static, so all instances share one game state, and the static block sets these
 * defaults once per class load.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static byte phase;
    private static Graphics overlayGraphics;
    private static int difficulty;
    private static boolean paused3;
    private static int lastKey;
    private static int[] slotValues;
    private static String currentText;
    private static boolean animLooping;
    static int offsetX;
    private static int[][] highScores2;
    private static int pitchLean;
    private static boolean redrawMenu;
    private static boolean pendingExit;
    static int totalCount;
    private static int currencySign;
    private static int[] fullCharTable;
    private static int[] tableLevel6;
    private static int[] latinCharTable;
    private static boolean[] levelUnlocked;
    private static final int[] extraIds;
    private static int cameraX2;
    private static int cameraY;
    private static int bufferSize;
    private static int enemyLimit;
    private static int maxLives;
    private static int spawnY;
    private static int scoreLimit;
    private static String bannerText3;
    private static int cursorRow;
    private static int[] digitSprites;
    private static int menuCount3;
    private static int[] hitCounts;
    private static boolean defaultLang;
    private static boolean returnToMenu;
    private static int[] helpPages;
    private static int focusIndex;
    static final int[] bonusTable;
    private static int[][] itemCosts;
    private static int[] durations;
    private static int delayMillis;
    private static int[] rewardTable;
    private static int[][] colorSets;
    private static int[] bonusValues;
    private static int comboCount;
    private static int[] cheatCode;
    private static int lastPlayer;
    private static int lastEnemy;
    private static boolean gameOver;
    private static int focusItem;
    private static int bonusPoints2;
    private static int[] bounds;
    private static int[] itemData;
    private static final int[] nextSteps;
    private static int[] skinIds;
    private static String[] helpLines;
    static int[] animOffsets;
    private static int[] prizeValues;
    private static int dropInterval;
    private static boolean muted;
    private static final int[] keyCodesA;
    private static final int[] keyCodesB;
    private static final int[] keyCodesC;
    private static int[] keyCodesD;
    private static int[] levelInfo;
    private static long startTime;
    private static int activeIndex;
    private static int[][] choiceBounds;
    private static int[] layoutA;
    private static int[] downMoves;
    private static int[] layoutC;
    private static int pendingAction2;
    private static boolean bonusActive;
    private static int[] slotData;
    private static int[] navKeyCodes;
    private static final int menuHeight;
    private static int[] pendingText;
    private static StringBuffer textBuffer;
    private static int cursorColumn;
    private static int cursorStep;
    private static final int[] defaultMenu;
    private static int[] sequenceTable;
    static int modeAlt;
    static int flashTimer;
    private static boolean inMenu;
    private static int buttonX;
    private static int buttonY;
    private static boolean inGame;
    private static int[] enemyTable;
    private static int attemptCount;
    private static boolean hasWon;
    private static boolean hasLost;
    private static int bestScore;
    private static boolean bossActive;
    private static String[] charTable;
    private static boolean rightAligned;
    private static String[] keywords;
    private static int fontSize;
    private static int holdTimer;
    private static int holdSpeed;
    private static boolean cheatEnabled;
    private static int[][] frameTable;
    private static int[][] enemySpawns;
    private static int[][] itemIcons;
    private static int[] bonusTypes;
    private static int[][] itemRates;
    private static int[][] goalRates;
    private static int shotCount;
    private static int marqueeDir;
    private static int missCount;
    private static int killCount;
    private static int costCurrency;
    private static final int[] buttonCodes;
    private static int laneOffset;
    private static int[][] menuEntryData;
    private static int defaultLane;
    private static int leftLane;
    private static int centerLane;
    private static int entryLabelColumn;
    private static int carCount;
    private static int difficultyIndex;
    private static int confirmTimer;
    private static int maxPlayers;
    private static int playerIndex;
    private static int[][] chipTable;
    private static int[][] iconTable;
    private static int tutorialStep;
    private static int maxScore2;
    private static boolean hasKey;
    private static boolean aboutShown;
    private static boolean hasRing;
    private static boolean hasBadge;
    private static boolean autoSave;
    private static boolean exitRequested;

    static {
        System.currentTimeMillis();
        overlayGraphics = null;
        difficulty = 0;
        paused3 = false;
        // -1 is not a valid array index, so this starts outside any table position.
        lastKey = -1;
        slotValues = new int[3];
        animLooping = true;
        // Ten rows of two ints, all zero at start.
        highScores2 = new int[10][2];
        pitchLean = 0;
        redrawMenu = true;
        pendingExit = false;
        totalCount = 0;
        // 8364 appears in all three character tables, so this sign can be drawn whichever table is
        // active.
        currencySign = 8364;
        // character code tables for the bitmap fonts
        fullCharTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
                62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104,
                105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 192, 224,
                7842, 7843, 195, 227, 193, 225, 7840, 7841, 258, 259, 7856, 7857, 7858, 7859, 7860, 7861, 7854, 7855,
                7862, 7863, 194, 226, 7846, 7847, 7848, 7849, 7850, 7851, 7844, 7845, 7852, 7853, 272, 273, 200, 232,
                7866, 7867, 7868, 7869, 201, 233, 7864, 7865, 202, 234, 7872, 7873, 7874, 7875, 7876, 7877, 7870, 7871,
                7878, 7879, 204, 236, 7880, 7881, 296, 297, 205, 237, 7882, 7883, 210, 242, 7886, 7887, 213, 245, 211,
                243, 7884, 7885, 212, 244, 7890, 7891, 7892, 7893, 7894, 7895, 7888, 7889, 7896, 7897, 416, 417, 7900,
                7901, 7902, 7903, 7904, 7905, 7898, 7899, 7906, 7907, 217, 249, 7910, 7911, 360, 361, 218, 250, 7908,
                7909, 431, 432, 7914, 7915, 7916, 7917, 7918, 7919, 7912, 7913, 7920, 7921, 7922, 7923, 7926, 7927,
                7928, 7929, 221, 253, 7924, 7925, 8364, 36, 163, 8363, 8211, 169};
        // The first 90 entries match fullCharTable: the shared 64-entry prefix up to 90, then 97
        // to 122.
        tableLevel6 = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
                62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 97, 98, 99, 100, 101, 102, 103, 104,
                105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 169, 95, 191,
                3585, 3586, 3587, 3588, 3589, 3590, 3591, 3592, 3593, 3594, 3595, 3596, 3597, 3598, 3599, 3600, 3601,
                3602, 3603, 3604, 3605, 3606, 3607, 3608, 3609, 3610, 3611, 3612, 3613, 3614, 3615, 3616, 3617, 3618,
                3619, 3620, 3621, 3622, 3623, 3624, 3625, 3626, 3627, 3628, 3629, 3630, 3631, 3632, 3633, 3634, 3635,
                3636, 3637, 3638, 3639, 3640, 3641, 3642, 3648, 3649, 3650, 3651, 3652, 3653, 3654, 3655, 3656, 3657,
                3658, 3659, 3660, 3661, 3662, 8364, 36, 163, 8363, 8211};
        // Only the first 64 entries, through 90, match the other two tables; after that the
        // contents diverge.
        latinCharTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
                62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194, 226,
                195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237, 206,
                238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219, 251,
                220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322,
                323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327,
                328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076,
                1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052,
                1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092,
                1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069,
                1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211};
        levelUnlocked = null;
        extraIds = new int[]{0, 8, 11, 13, 14, 15, 12};
        cameraX2 = 0;
        cameraY = 0;
        // This and the following scaled sizes are computed once, during class initialization. They
        // reflect the scale at that moment and change only if reassigned.
        bufferSize = scaleHeight(200);
        // Calling Layout here makes Layout initialize before this class finishes initializing.
        enemyLimit = Layout.scaleUnit(4);
        maxLives = Layout.scaleUnit(8);
        spawnY = Layout.scaleUnit(24);
        scoreLimit = Layout.scaleUnit(32);
        bannerText3 = null;
        cursorRow = Layout.scaleUnit(23);
        int[] keyOrder = {24, 11, 12, 13, 14, 15, 16, 17};
        // Ten consecutive values, so digit d maps to d + 10; for example, 7 gives 17.
        digitSprites = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        int[] pitchOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] keyGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        char[][] upperCaseKeys = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        menuCount3 = 3;
        hitCounts = new int[]{0, 0, 0};
        defaultLang = false;
        returnToMenu = false;
        // Two entries, 17 and 18.
        helpPages = new int[]{17, 18};
        // Starts at -1, which no array index can equal.
        focusIndex = -1;
        int[] lapLimits = {870, 900, 960};
        int[] lapTargets = {480, 540, 600};
        // Sixteen strictly ascending entries. Being final fixes only the reference; entries can
        // still be written.
        bonusTable = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        int[][] carPrices = {{5399}, {5999}, {5899}, {4899}, {5499}, {5599}};
        // Every row holds exactly one entry, so each value sits at index 0 of its row.
        itemCosts = new int[][]{{40}, {15}, {45}, {5}, {2}, {600}, {10}, {45}, {10}, {4}, {200}, {5}, {45}, {6}, {15}, {6},
                {200}, {30}, {5}, {45}, {20}, {8}, {200}, {45}};
        int[][] rivalGrid = {{0, 2, 2, 2, 0, 0}, {2, 0, 3, 3, 0, 0}, {2, 2, 0, 2, 0, 0}, {2, 3, 2, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        durations = new int[]{500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        delayMillis = 200;
        rewardTable = new int[]{35000, 15000, 7000};
        // Six separate row arrays with equal contents; writing into one row leaves the others
        // unchanged.
        colorSets = new int[][]{{54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}};
        bonusValues = new int[]{5000, 3000, 1000};
        comboCount = 0;
        cheatCode = new int[]{4, 2, 4, 8, 10, 16};
        int[] bonusFlags = {0, 0, 0, 0, 3};
        int[] bonusAmounts = {0, 0, 0, 0, 2976};
        int[] trackSeeds = {2705603, 745514, 3415742, 2167994, 0};
        int[] trackShifts = {-753, -800, 1157, -300, 0};
        lastPlayer = -1;
        lastEnemy = -1;
        gameOver = false;
        (new int[1])[0] = 13;
        int[] leftKeys = {8, 9};
        int[] rightKeys = {3, 4};
        focusItem = 0;
        bonusPoints2 = 0;
        bounds = new int[]{0, 0, 0, 100000, 350000, 0, 200000, 650000, 0, 300000, 15, 1, 450000, 25, 1, 500000, 1000000,
                0, 550000, 2000000, 0, 600000, 45, 1, 1000000, 70, 1};
        // Five ints per record, nine records. The second field runs 0 to 8 and the third runs 18
        // to 26.
        itemData = new int[]{86, 0, 18, 200000, 150000, 82, 1, 19, 900000, 700000, 87, 2, 20, 200000, 150000, 88, 3, 21,
                200000, 150000, 83, 4, 22, 80000, 60000, 89, 5, 23, 200000, 150000, 84, 6, 24, 100000, 100000, 90, 7,
                25, 250000, 150000, 85, 8, 26, 140000, 120000};
        nextSteps = new int[]{0, 3, -2, -3, 0, -5, 0, 0, -2};
        skinIds = new int[]{2, 6, 7};
        helpLines = new String[]{"SPD", "TUNING", "GEAR"};
        // Eight ints per record, nine records. It is package-visible and not final, so other
        // classes in the package can rewrite entries.
        animOffsets = new int[]{2004, 1350, 315, 8, 40, 7, 25, 8500, 1964, 1100, 258, 12, 58, 6, 22, 6800, 2007, 1250, 320, 8,
                36, 7, 24, 7300, 2006, 1225, 320, 8, 38, 7, 24, 7200, 1962, 880, 280, 12, 53, 6, 22, 6952, 2005, 1420,
                310, 8, 41, 7, 28, 7400, 1995, 1230, 325, 12, 38, 7, 24, 7462, 2011, 1380, 320, 8, 35, 7, 25, 7200,
                1996, 860, 376, 12, 29, 7, 26, 6962};
        prizeValues = new int[]{400, 32, 8700};
        dropInterval = 800;
        muted = false;
        keyCodesA = new int[]{13, 14, 380, 18, 32, 483, 16};
        // Same as keyCodesA without its last entry, 16.
        keyCodesB = new int[]{13, 14, 380, 18, 32, 483};
        keyCodesC = new int[]{484, 485, 486, 487, 488, 489, 490, 491};
        // Twenty consecutive values, 123 through 142.
        keyCodesD = new int[]{123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
                142};
        // Five ints per record, six records. Its first three fields reappear in chipTable.
        levelInfo = new int[]{64, 3, 0, 1, 0, 62, 4, 1, 1, 1, 60, 7, 2, 1, 2, 65, 9, 3, 1, 3, 61, 5, 4, 1, 4, 63, 8, 5, 1, 5};
        startTime = 0L;
        activeIndex = -1;
        // Rows differ in length (2, 3, 7 or 8), so an index valid in one row can overrun another.
        // Every row starts with 16711680.
        choiceBounds = new int[][]{{16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
                {16711680, 14209192, 16306248}, {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
                {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376}, {16711680, 14209192, 16306248},
                {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376}, {16711680, 16306248},
                {16711680, 16314584, 16306248, 16265224, 8394792, 6848656, 3709120, 4732960}, {16711680, 16306248}};
        int[] layoutB = {2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, 9, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7, 8,
                2};
        // Ten triples starting with -1, then one trailing value, 31 entries in all. downMoves and
        // layoutC have the same shape.
        layoutA = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2};
        downMoves = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1};
        layoutC = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2};
        pendingAction2 = -1;
        bonusActive = false;
        slotData = new int[]{43, 40, 42, 41};
        navKeyCodes = new int[]{3, 45, 2, 40, 1, 42, 0, 41};
        // Final and computed during class initialization, so it stays fixed for the life of the
        // program.
        menuHeight = scaleWidth(500);
        pendingText = null;
        // A single shared buffer, so text built here is visible to every user of this class.
        textBuffer = new StringBuffer();
        int[] paletteColors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617};
        cursorColumn = 0;
        cursorStep = 1;
        int[] menuOrder = {1, 4, 3};
        char[][] lowerCaseKeys = {{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        // Two entries, 4 and 3.
        defaultMenu = new int[]{4, 3};
        // For i from 1 to 13, entry i equals (i - 1) / 2; for example, index 5 gives 2. Index 0
        // holds -1.
        sequenceTable = new int[]{-1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
        modeAlt = 0;
        flashTimer = 0;
        inMenu = false;
        buttonX = 0;
        buttonY = 0;
        inGame = false;
        // Five ints per record, nine records. The first field counts 0 to 8 and the third is
        // always the second plus 12, e.g. {4, 105, 117, 9, 3}.
        enemyTable = new int[]{0, 99, 111, 6, 7, 1, 101, 113, 4, 6, 2, 102, 114, 2, 7, 3, 103, 115, 8, 3, 4, 105, 117, 9, 3,
                5, 106, 118, 5, 6, 6, 107, 119, 3, 3, 7, 109, 121, 1, 7, 8, 110, 122, 10, 3};
        attemptCount = 0;
        hasWon = false;
        hasLost = false;
        bestScore = 0;
        bossActive = false;
        // All 64 slots start out null.
        charTable = new String[64];
        rightAligned = true;
        // Four orderings of the price and currency placeholders, with and without a separating
        // space.
        keywords = new String[]{"<PRICE><CURRENCY>", "<CURRENCY><PRICE>", "<PRICE> <CURRENCY>", "<CURRENCY> <PRICE>"};
        String[] supportTokens = {"<SUPPORT_NUMBER>", "<SUPPORT NUMBER>"};
        String[] supportLines = {"OR CALL: <SUPPORT_NUMBER>", "OR CALL: <SUPPORT NUMBER>"};
        fontSize = 30;
        holdTimer = 8000;
        holdSpeed = 0;
        cheatEnabled = true;
        // Jagged: the first and third rows have two entries, the second has four.
        frameTable = new int[][]{{396, 390}, {1500000, 30, 4000000, 70}, {414, 414}};
        enemySpawns = new int[][]{{407, 403}, {413, 411, 413, 411}};
        itemIcons = new int[][]{{5, 3}, {20, 9, 21, 10}};
        bonusTypes = new int[]{2, 19};
        // The first row has four entries; the second alternates 0 and -1 across eight.
        itemRates = new int[][]{{1, 1, 10, 1}, {0, -1, 0, -1, 0, -1, 0, -1}};
        // Same shape as itemRates: four entries, then eight alternating 0 and -1.
        goalRates = new int[][]{{500000, 0, 1500000, 0}, {0, -1, 0, -1, 0, -1, 0, -1}};
        shotCount = 0;
        marqueeDir = 0;
        missCount = 0;
        killCount = 0;
        costCurrency = 0;
        int[] firstGroup = {0, 1, 2};
        int[] secondGroup = {3, 4, 5};
        buttonCodes = new int[]{0, 1, 2, 3, 4, 5};
        laneOffset = 0;
        // The middle column uses the same four values as slotData, in a different order.
        menuEntryData = new int[][]{{1, 40, 0}, {0, 43, 1}, {3, 41, 7}, {2, 42, 2}};
        defaultLane = 4;
        leftLane = 0;
        centerLane = 1;
        entryLabelColumn = 2;
        carCount = 6;
        difficultyIndex = 0;
        confirmTimer = 0;
        maxPlayers = 3;
        playerIndex = 0;
        // Holds the same six triples as the first three fields of each levelInfo record, sorted by
        // the first value (60 to 65). Change both tables together.
        chipTable = new int[][]{{60, 7, 2}, {61, 5, 4}, {62, 4, 1}, {63, 8, 5}, {64, 3, 0}, {65, 9, 3}};
        iconTable = new int[][]{{93, 8}, {94, 4}, {95, 5}, {96, 3}, {97, 6}};
        tutorialStep = 0;
        maxScore2 = 0;
        hasKey = false;
        aboutShown = false;
        hasRing = false;
        hasBadge = false;
        autoSave = false;
        exitRequested = false;
    }
}
