import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances of this canvas share one set of game state. A second
 * instance would read and overwrite the same values as the first.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] levelMarkers = new int[]{12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] pauseMenuTexts = new int[]{78, 1, 4, 2, 3, 5, 6};
    private static int[] soundOptionTexts = new int[]{7, 8};
    /**
     * This has two entries, the same length as soundOptionTexts. Keep the two arrays the same length if
     * either one changes.
     */
    private static int[] yesNoTexts = new int[]{3, 4};
    /**
     * Each row holds a single value, and the six values are 0 through 5, each exactly once. Only
     * the number of rows feeds trackCount and lastTrackIndex.
     */
    private static int[][] trackOrder = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}};
    /**
     * Static fields are initialized in the order they appear, so this line must stay below
     * trackOrder. Placed above it, trackOrder would still be null and class initialization would
     * fail with a NullPointerException. With the six rows shown, this is 6.
     */
    private static int trackCount = trackOrder.length;
    /**
     * This relies on trackCount already being set. With six rows it is 6 - 1 = 5. Moved above
     * trackCount, it would read the default 0 and become -1.
     */
    private static int lastTrackIndex = trackCount - 1;
    /**
     * There are nine rows of three ints. The first column always equals the row's own position,
     * and the middle column is 0 in every row.
     */
    private static int[][] carTable = new int[][]{{0, 0, 18}, {1, 0, 19}, {2, 0, 20}, {3, 0, 21}, {4, 0, 22}, {5, 0, 18}, {6, 0, 24}, {7, 0, 25}, {8, 0, 26}};
    /**
     * This must stay below carTable for the same initialization-order reason. With the nine
     * rows shown, it is 9. Adding or removing a row changes it automatically.
     */
    private static int carModelCount = carTable.length;
    private static int[] scratch = new int[16];
    private static int cursor;
    private static int moreGamesText = 0;
    private static int backToMoreGamesText = 0;
    /**
     * The first four entries equal mainMenuItems. The fifth entry is Integer.MIN_VALUE, which
     * differs from every other value in these tables.
     */
    private static int[] mainMenuItemsOneExtra = new int[]{30, 29, 31, 33, Integer.MIN_VALUE};
    /**
     * This holds the same leading five entries as mainMenuItemsOneExtra, plus one more Integer.MIN_VALUE,
     * giving six entries in all.
     */
    private static int[] mainMenuItemsBothExtras = new int[]{30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * These are the same four values as the start of mainMenuItemsOneExtra, without any Integer.MIN_VALUE
     * entries.
     */
    private static int[] mainMenuItems = new int[]{30, 29, 31, 33};
    private static boolean wasInterrupted = false;
    static Graphics graphics = null;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static long frameStartTime;
    /**
     * This starts at -1, a value no system clock reading in milliseconds takes. That lets an unset
     * value be told apart from a real timestamp.
     */
    private static long lastPaintTime = -1L;
    static byte[] keyStates;
    private static byte[] pendingKeys;
    private static byte[] externalKeyCodes;
    /**
     * The host's pause and resume (pauseApp, startApp) set it from another thread while run spins
     * on it: volatile, so the loop sees the resume.
     */
    static volatile boolean paused = false;
    private static long paintTime;
    private static boolean loopStarted = false;
    private static int animTick = 0;
    private static int frameDelta = 0;
    private static long lastFrameStart = 0L;
    private static long playTimeMs = 0L;
    private static int currentScreen;
    private static int previousScreen;
    private static int targetScreen;
    private static int pausedScreen;
    private static byte phase;
    private static boolean dirty;
    private static boolean resumePending;
    private static boolean justResumed;
    private static boolean fastMode;
    private static boolean firstFrame;
    private static boolean screenChanged;
    static int frameTicks;
    private static Graphics savedGraphics;
    private static int languageId;
    private static boolean languageChosen;
    private static long deadlineMs;
    private static Image logoImage;
    private static Sprite titleSprite;
    private static byte[] copyrightBytes;
    private static int[] menuCursors;
    private static boolean keysActive;
    private static boolean[] menuDirty;
    static byte[] raceSetup;
    static int gameMode;
    private static int challengeType;
    private static int[] rivalSettings;
    static boolean raceOver;
    static int[] counters;
    private static String aboutLine;
    private static String appVersion;
    private static String footerTextWrapped;
    private static int aboutLinePos;
    private static int aboutLineId;
    private static int scrollBottom;
    private static int logoScrollLeft;
    private static boolean quickRace;
    private static byte[][][] trackRaceBytes;
    private static int[][][] trackRaceData;
    private static int[] carSpriteIds;
    private static boolean metricUnits;
    static boolean musicOn;
    static boolean soundOn;
    static int coinCount;
    private static int zoomTarget;
    private static long finishTicks;
    private static int zoomNow;
    private static int zoomTrail;
    private static int zoomLens;
    private static int prevPlace;
    private static int scrollX;
    private static int greenLightTime;
    private static boolean busy;
    static Sprite[] sprites;
    private static int[] pixelScratch;
    private static byte[][] scaledFrameOffsets;
    private static Image[][] scaledFrames;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static int[] animIndex;
    private static int comboTimer;
    private static int prizeTimer;
    static int respawnTimer;
    private static Sprite[] fonts;
    static Sprite activeSprite;
    private static int slowMoTimer;
    private static boolean slowMotion;
    private static short[] charToGlyph;
    private static short[][] fontMetricSets;
    private static int loadStep;
    private static String loadingTip;
    private static int index;
    static int focalLength;
    private static int eyeHeight;
    private static int cameraPullback;
    private static int cameraYaw;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraSegmentOffset;
    private static int cameraSide;
    private static int zeroFlag;
    private static int cameraHeight;
    static int cameraHeading;
    static int cameraClimb;
    static int viewFadeTimer;
    static int horizonY;
    private static int[] sceneryParams;
    private static int[] roadTexels;
    private static Image[] roadTextureImages;
    private static Image backImage;
    private static Sprite skylineSprite;
    private static int skyScrollX;
    private static int skyBaseY;
    private static int skyY;
    private static int skylineScrollX;
    private static int skylineBaseY;
    private static int skylineY;
    private static int skyDepth;
    private static int skylineDepth;
    private static int horizonShift;
    private static int skyColor;
    private static int colorSecondary;
    private static int roadFogColor;
    private static int fogColor;
    private static int fogStart;
    private static Image[][] roadStrips;
    private static int groundColorA;
    private static int groundColorB;
    static int roadHalfWidth;
    static int offsetX;
    private static int speedLineColorA;
    private static int speedLineColorB;
    private static int floorColor;
    private static int shadowColor;
    static byte laneCount;
    private static short[] stripLaneWidths;
    static int laneWidth;
    static int firstLaneX;
    static int usedLaneCount;
    static int laneMask;
    static int trackLength;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static byte[] segmentLanes;
    private static int transparentIndex;
    static int rivalCount;
    static boolean isFull;
    static int timeLimit;
    private static int rivalSkill;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeKeys;
    private static int sideStyleCount;
    private static int[] sideStyleOffsets;
    private static int[][] sideStyleColors;
    private static byte[] sideStyleSides;
    static short[][] spawnSprites;
    static short[][] collisionShapes;
    static int[] spawnX;
    static int[] spawnStates;
    private static int sceneryCount;
    static int[] curveOffsets;
    private static int[] scenerySegments;
    private static int[] scenerySpawns;
    private static int doorCount;
    static int[] doorIndex;
    private static int[] doorSegments;
    private static int[] doorTypes;
    private static int spawnTypeCount;
    static byte[] dataBytes;
    static short[] shortA;
    static short[] objectTypes;
    static byte[] segmentFlags;
    private static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceZ;
    static int[] sliceY;
    static int[] sliceDirX;
    static int[] sliceDirZ;
    static int[] sliceDirY;
    private static int[] sliceScale;
    private static int[] clipBottoms;
    private static int[] clipLefts;
    private static int[] clipWidths;
    private static short[] sliceCarCount;
    private static Body[][] sliceCars;
    private static short[] sliceShadowCount;
    private static Body[][] sliceShadowCars;
    private static int roadTopY;
    private static int[] sliceScreenX;
    private static int[] sliceScreenY;
    private static int[] sliceScreenW;
    private static int barrierOffset;
    private static int barrierFrontShade;
    private static int barrierDarkShade;
    private static int barrierLightShade;
    private static int barrierKindCount;
    private static int[] barrierColors;
    private static short[] barrierWidths;
    private static short[] barrierHeights;
    private static int tunnelWallColorA;
    private static int tunnelRoofColorA;
    private static int tunnelWallColorB;
    private static int tunnelRoofColorB;
    private static int tunnelMouthColor;
    private static int tunnelMouthWidth;
    private static int tunnelMouthHeight;
    private static int tunnelHeight;
    private static int sideWallColorA;
    private static int sideWallColorB;
    private static int[] viewCameraHeights;
    private static int[] viewFocalLengths;
    private static int[] viewHorizonShifts;
    private static int carSpriteSlot;
    private static int carOverlaySlot;
    static Body player;
    static Body partnerCar;
    static boolean bossActive2;
    static int crashGraceTimer;
    static Body rivalCar;
    static Body[] trafficCars;
    static int playerPlace;
    private static int targetRank;
    private static int countdownTicks;
    private static int countdownStep;
    private static int pauseAccum;
    private static int musicRestartTicks;
    static boolean awaitingRespawn;
    private static int crashViewTimer;
    static int lapCount;
    private static int[][] speedLines;
    private static int speedLineLean;
    private static int cheatPos;
    private static boolean cheatOn;
    static int raceFrames;
    static boolean longCurveAhead;
    private static boolean inBoot;
    private static boolean pendingExit;
    private static int[] carColors;
    static int totalCount;
    private static int maxCharCode;
    private static int[] vietCharTable;
    private static int[] thaiCharTable;
    private static int[] latinCharTable;
    private static int[] activeTable;
    private static boolean[] spritesToLoad;
    private static final int[] menuSoundIds;
    private static int shakeDuration;
    private static int shakeTimer;
    private static int shakeAmplitudeX;
    private static int shakeAmplitudeY;
    private static int shakeSign;
    private static int shakePriority;
    private static int originX;
    private static int originY;
    private static int msgIndex;
    private static int msgTimer;
    private static int msgFrame;
    private static int shownSpeed;
    private static int parsedTime;
    private static boolean hudDrawn;
    public static int drawFlags;
    private static int lastSegment;
    private static int hudSlideTime;
    private static int hudSlideOffset;
    private static int hudState;
    private static boolean finishMessageShown;
    private static int bestPlace;
    private static long finishMessageTime;
    private static int lastBoostSegment;
    private static int boostStreak;
    private static int boostSegmentTotal;
    private static int lastAirSegment;
    private static int airStreak;
    private static int boostPointsDistance;
    private static int messagePriority;
    private static int messageTimer;
    private static int messagePoints;
    private static int messageTicks;
    private static int messageKind;
    static boolean skipNext;
    private static int boostMarkPart;
    private static int boostMarkWhole;
    private static int boostSpanPart;
    private static int boostSpanWhole;
    private static int boostBarFill;
    private static int lastScore2;
    private static int boostBarWidth;
    private static int boostBarDrawn;
    private static int boostBarMark;
    private static int boostBarSpan;
    private static int speedY;
    static boolean crashed;
    private static String message;
    private static int bannerDuration;
    private static int bannerTime;
    private static int scoreShown;
    private static int scoreTarget;
    private static int scoreDrawn;
    private static int scoreStep;
    private static int[] digitFrames;
    private static Cursor speedAnim;
    private static int raceTimeLimit;
    private static int tierCount;
    private static int[] tierTargets;
    private static String resourcePath;
    private static boolean defaultLang;
    private static boolean returnToMenu;
    private static int[] helpPages;
    private static boolean hasSupportUrl;
    private static int focusIndex;
    private static int highlightKindA;
    private static int highlightKindB;
    private static int redrawFlag;
    static int nextSpawn;
    static int nextSpawnY;
    private static boolean hasRival;
    static boolean isRetrying;
    static boolean hasPartner;
    static boolean isFlyMode;
    private static int trackIndex;
    private static int raceMusic;
    private static int introConfirmed;
    private static int bannerSlide;
    private static int raceTime;
    private static int[] lapTimes;
    private static int bestLapTime;
    private static int carsPassed;
    static final int[] bonusTable;
    private static int popupTextId;
    private static int popupLabelTimer;
    private static int popupFrame;
    private static int[][] itemCosts;
    private static int[] stepDurations;
    private static int currentStep;
    private static int stepTimer;
    private static int finishPlace;
    private static int revealTotal;
    private static int revealTo;
    private static int revealFrom;
    private static int placeReward;
    private static int timeBonus;
    static int jumpBonus;
    static int passBonus;
    private static int fixedBonus;
    static int styleBonus;
    static int noCrashBonus;
    private static int fadeTimer2;
    static int pauseTimer;
    private static int[] placeRewards;
    private static int[][] lapTimeTargets;
    private static int[] timeBonuses;
    private static int chosenLevelId;
    private static String helpTextA;
    private static String helpTextB;
    private static int comboCount;
    private static int[] cheatCode;
    private static int[] listItems;
    private static int firstVisible;
    private static int listCount;
    private static int visibleRows;
    private static String[] menuLabels;
    public static boolean inCareer;
    private static boolean inChallenge;
    private static boolean inCup;
    private static int nextScreen;
    private static int leftSoftKey;
    private static int rightSoftKey;
    private static boolean softBarFill;
    private static int rightSoftFrame;
    private static int leftSoftFrame;
    private static Image[] bannerImages;
    private static boolean needsRedraw;
    private static int frameCounter;
    static int baseFlags;
    private static String headerText;
    static boolean raceWon;
    private static int[] carOffsets;
    private static int pendingAction;
    private static int garagePhase;
    private static int garageTimer;
    private static int raceCar;
    private static int careerCar;
    private static int careerCarColor;
    private static int[] carPrices;
    private static int mask;
    private static int coins;
    private static int calendarMonth;
    private static int[] calendarDays;
    private static int[] carRecords;
    private static final int[] linkedCarDelta;
    private static int[] statBarIndex;
    private static String[] statBarLabels;
    static int[] carStats;
    private static int[] statMaxima;
    private static int garageDelay;
    private static Sprite linkedCarSprite;
    private static boolean unitsChanged;
    private static int optionRow;
    private static int[] optionIds;
    private static final int[] optionIdsWithReset;
    private static final int[] optionIdsNoReset;
    private static final int[] languageIds;
    private static int creditsSpeed;
    private static int[] helpPageIds;
    private static int[] trackInfo;
    private static int[] arrowStates;
    private static long arrowTime;
    private static int activeArrow;
    private static int pageIndex;
    private static int pageCount;
    private static int arrowSwingStep;
    private static int arrowSwing;
    private static boolean arrowSwingBack;
    private static Sprite arrowSprite;
    private static String hintText;
    private static int[][] carPaintColors;
    private static int[] calendarPatternA;
    private static int[] calendarPatternB;
    private static int[] calendarPatternC;
    private static int carToRestore;
    private static boolean bonusActive;
    private static int[] careerMenuIds;
    private static int[] navKeyCodes;
    private static final int menuHeight;
    private static int[] randomCarPicks;
    private static StringBuffer textBuffer;
    private static int carColor;
    private static int colorCount;
    private static final int[] noYesIds;
    private static int confirmScreen;
    private static int cancelScreen;
    private static String promptText;
    private static int promptChoice;
    private static boolean promptArmed;
    private static int[] sequenceTable;
    private static int eventCounter;
    private static int unlockMask;
    private static int[] enemyHealth;
    private static int earnedRewards;
    private static int newRewards;
    private static int[] animStep2;
    private static int[] challengeRecords;
    private static int[] challengeBests;
    public static int distance;
    static int flashCount;
    static int flashTimer;
    private static boolean careerWonShown;
    private static boolean careerEndCredits;
    private static int rewardRow;
    private static int rewardTop;
    private static boolean detailShown;
    private static int[] rewardInfo;
    private static int focusRow;
    private static int focusCol;
    private static int earnedThisRound;
    private static int attemptCount;
    private static boolean hasWon;
    private static boolean hasLost;
    private static int rewardPoints;
    private static boolean bossActive;
    private static String[] tokenValues;
    private static boolean expandTokens;
    private static boolean amountFirst;
    private static String shopMessage;
    private static String[] pricePatterns;
    private static int textScrollY;
    private static int textScrollDelay;
    private static int textScrollSpeed;
    private static boolean cheatEnabled;
    private static int nitroStarts;
    private static boolean doubleNitroTank;
    private static boolean coinsShort;
    private static boolean cannotAfford;
    private static boolean alreadyOwned;
    private static int shopTabCount;
    private static int shopTab;
    private static int itemIndex;
    private static int[][] shopItems;
    private static int[][] shopItemInfo;
    private static int[][] itemIcons;
    private static int[] shopTabIcons;
    private static byte[][] shopOwned;
    private static int[][] shopPrices;
    private static int[][] goalRates;
    private static int shotCount;
    private static int shopScrollTop;
    private static int shopRowsBelow;
    private static int shopPrevItem;
    private static int shopDialogMode;
    private static int costCurrency;
    private static final int[] allCups;
    private static String bannerText4;
    private static int hubCursor;
    private static int[][] hubEntries;
    private static int hubEntryCount;
    private static int hubIdColumn;
    private static int hubTextColumn;
    private static int hubIconColumn;
    private static int cupCount;
    private static int careerCup;
    private static int cupStage;
    private static int stagesPerCup;
    private static int arrowBlink;
    private static int[][] regionTable;
    private static int[][] modeTable;
    private static int challengeCursor;
    private static int challengeEvent;
    private static int animTimer;
    private static int openCups;
    private static int shownStages;
    private static int enteredStages;
    private static int wonStages;
    private static int raceWinCups;
    private static int openEvents;
    private static int goldEvents;
    private static int enteredEvents;
    private static int carsOnSale;
    private static int ownedCars;
    private static int counter3;
    private static boolean hasProgress;
    private static boolean newFinal;
    private static boolean newCup;
    private static boolean newCars;
    private static boolean newEvent;
    private static boolean autoSave;
    private static int nextCup;
    private static int newsPage;
    private static boolean carOffered;
    private static String notice;


    static {
        System.currentTimeMillis();
        savedGraphics = null;
        languageId = 0;
        languageChosen = false;
        challengeType = -1;
        rivalSettings = new int[3];
        metricUnits = true;
        speedLines = new int[10][2];
        speedLineLean = 0;
        inBoot = true;
        pendingExit = false;
        totalCount = 0;
        // 8364 appears in all three character tables, so this sign can be drawn whichever table is
        // active.
        maxCharCode = 8364;
        // character code tables for the bitmap fonts
        vietCharTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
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
        // The first 90 entries match vietCharTable: the shared 64-entry prefix up to 90, then 97
        // to 122.
        thaiCharTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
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
        spritesToLoad = null;
        menuSoundIds = new int[]{0, 8, 11, 13, 14, 15, 12};
        originX = 0;
        originY = 0;
        boostPointsDistance = scaleTicks(200);
        boostMarkPart = Layout.scaleUnit(4);
        boostMarkWhole = Layout.scaleUnit(8);
        boostSpanPart = Layout.scaleUnit(24);
        boostSpanWhole = Layout.scaleUnit(32);
        message = null;
        scoreStep = Layout.scaleUnit(23);
        // Ten consecutive values, so digit d maps to d + 10; for example, 7 gives 17.
        digitFrames = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        tierCount = 3;
        tierTargets = new int[]{0, 0, 0};
        defaultLang = false;
        returnToMenu = false;
        helpPages = new int[]{17, 18};
        focusIndex = -1;
        // Sixteen strictly ascending entries.
        bonusTable = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        // Every row holds exactly one entry, so each value sits at index 0 of its row.
        itemCosts = new int[][]{{40}, {15}, {45}, {5}, {2}, {600}, {10}, {45}, {10}, {4}, {200}, {5}, {45}, {6}, {15}, {6},
                {200}, {30}, {5}, {45}, {20}, {8}, {200}, {45}};
        stepDurations = new int[]{500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        fixedBonus = 200;
        placeRewards = new int[]{35000, 15000, 7000};
        lapTimeTargets = new int[][]{{54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}};
        timeBonuses = new int[]{5000, 3000, 1000};
        comboCount = 0;
        cheatCode = new int[]{4, 2, 4, 8, 10, 16};
        leftSoftKey = -1;
        rightSoftKey = -1;
        softBarFill = false;
        (new int[1])[0] = 13;
        raceCar = 0;
        careerCar = 0;
        carPrices = new int[]{0, 0, 0, 100000, 350000, 0, 200000, 650000, 0, 300000, 15, 1, 450000, 25, 1, 500000, 1000000,
                0, 550000, 2000000, 0, 600000, 45, 1, 1000000, 70, 1};
        // Five ints per record, nine records. The second field runs 0 to 8 and the third runs 18
        // to 26.
        carRecords = new int[]{86, 0, 18, 200000, 150000, 82, 1, 19, 900000, 700000, 87, 2, 20, 200000, 150000, 88, 3, 21,
                200000, 150000, 83, 4, 22, 80000, 60000, 89, 5, 23, 200000, 150000, 84, 6, 24, 100000, 100000, 90, 7,
                25, 250000, 150000, 85, 8, 26, 140000, 120000};
        linkedCarDelta = new int[]{0, 3, -2, -3, 0, -5, 0, 0, -2};
        statBarIndex = new int[]{2, 6, 7};
        statBarLabels = new String[]{"SPD", "TUNING", "GEAR"};
        // Eight ints per record, nine records.
        carStats = new int[]{2004, 1350, 315, 8, 40, 7, 25, 8500, 1964, 1100, 258, 12, 58, 6, 22, 6800, 2007, 1250, 320, 8,
                36, 7, 24, 7300, 2006, 1225, 320, 8, 38, 7, 24, 7200, 1962, 880, 280, 12, 53, 6, 22, 6952, 2005, 1420,
                310, 8, 41, 7, 28, 7400, 1995, 1230, 325, 12, 38, 7, 24, 7462, 2011, 1380, 320, 8, 35, 7, 25, 7200,
                1996, 860, 376, 12, 29, 7, 26, 6962};
        statMaxima = new int[]{400, 32, 8700};
        garageDelay = 800;
        unitsChanged = false;
        optionIdsWithReset = new int[]{13, 14, 380, 18, 32, 483, 16};
        // Same as optionIdsWithReset without its last entry, 16.
        optionIdsNoReset = new int[]{13, 14, 380, 18, 32, 483};
        languageIds = new int[]{484, 485, 486, 487, 488, 489, 490, 491};
        helpPageIds = new int[]{123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
                142};
        // Five ints per record, six records. Its first three fields reappear in regionTable.
        trackInfo = new int[]{64, 3, 0, 1, 0, 62, 4, 1, 1, 1, 60, 7, 2, 1, 2, 65, 9, 3, 1, 3, 61, 5, 4, 1, 4, 63, 8, 5, 1, 5};
        arrowTime = 0L;
        activeArrow = -1;
        // Rows differ in length (2, 3, 7 or 8), so an index valid in one row can overrun another.
        // Every row starts with 16711680.
        carPaintColors = new int[][]{{16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
                {16711680, 14209192, 16306248}, {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
                {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376}, {16711680, 14209192, 16306248},
                {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376}, {16711680, 16306248},
                {16711680, 16314584, 16306248, 16265224, 8394792, 6848656, 3709120, 4732960}, {16711680, 16306248}};
        // Ten triples starting with -1, then one trailing value, 31 entries in all. calendarPatternB and
        // calendarPatternC have the same shape.
        calendarPatternA = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2};
        calendarPatternB = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1};
        calendarPatternC = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2};
        carToRestore = -1;
        bonusActive = false;
        careerMenuIds = new int[]{43, 40, 42, 41};
        navKeyCodes = new int[]{3, 45, 2, 40, 1, 42, 0, 41};
        menuHeight = scaleWidth(500);
        randomCarPicks = null;
        textBuffer = new StringBuffer();
        carColor = 0;
        colorCount = 1;
        noYesIds = new int[]{4, 3};
        // For i from 1 to 13, entry i equals (i - 1) / 2; for example, index 5 gives 2. Index 0
        // holds -1.
        sequenceTable = new int[]{-1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
        flashCount = 0;
        flashTimer = 0;
        careerEndCredits = false;
        rewardRow = 0;
        rewardTop = 0;
        detailShown = false;
        // Five ints per record, nine records. The first field counts 0 to 8 and the third is
        // always the second plus 12, e.g. {4, 105, 117, 9, 3}.
        rewardInfo = new int[]{0, 99, 111, 6, 7, 1, 101, 113, 4, 6, 2, 102, 114, 2, 7, 3, 103, 115, 8, 3, 4, 105, 117, 9, 3,
                5, 106, 118, 5, 6, 6, 107, 119, 3, 3, 7, 109, 121, 1, 7, 8, 110, 122, 10, 3};
        attemptCount = 0;
        hasWon = false;
        hasLost = false;
        rewardPoints = 0;
        bossActive = false;
        tokenValues = new String[64];
        amountFirst = true;
        // Four orderings of the price and currency placeholders, with and without a separating
        // space.
        pricePatterns = new String[]{"<PRICE><CURRENCY>", "<CURRENCY><PRICE>", "<PRICE> <CURRENCY>", "<CURRENCY> <PRICE>"};
        textScrollY = 30;
        textScrollDelay = 8000;
        textScrollSpeed = 0;
        cheatEnabled = true;
        // Jagged: the first and third rows have two entries, the second has four.
        shopItems = new int[][]{{396, 390}, {1500000, 30, 4000000, 70}, {414, 414}};
        shopItemInfo = new int[][]{{407, 403}, {413, 411, 413, 411}};
        itemIcons = new int[][]{{5, 3}, {20, 9, 21, 10}};
        shopTabIcons = new int[]{2, 19};
        // The first row has four entries; the second alternates 0 and -1 across eight.
        shopPrices = new int[][]{{1, 1, 10, 1}, {0, -1, 0, -1, 0, -1, 0, -1}};
        // Same shape as shopPrices: four entries, then eight alternating 0 and -1.
        goalRates = new int[][]{{500000, 0, 1500000, 0}, {0, -1, 0, -1, 0, -1, 0, -1}};
        shotCount = 0;
        shopScrollTop = 0;
        shopRowsBelow = 0;
        shopPrevItem = 0;
        costCurrency = 0;
        allCups = new int[]{0, 1, 2, 3, 4, 5};
        hubCursor = 0;
        // The middle column uses the same four values as careerMenuIds, in a different order.
        hubEntries = new int[][]{{1, 40, 0}, {0, 43, 1}, {3, 41, 7}, {2, 42, 2}};
        hubEntryCount = 4;
        hubIdColumn = 0;
        hubTextColumn = 1;
        hubIconColumn = 2;
        cupCount = 6;
        careerCup = 0;
        cupStage = 0;
        stagesPerCup = 3;
        arrowBlink = 0;
        // Holds the same six triples as the first three fields of each trackInfo record, sorted by
        // the first value (60 to 65). Change both tables together.
        regionTable = new int[][]{{60, 7, 2}, {61, 5, 4}, {62, 4, 1}, {63, 8, 5}, {64, 3, 0}, {65, 9, 3}};
        modeTable = new int[][]{{93, 8}, {94, 4}, {95, 5}, {96, 3}, {97, 6}};
        challengeCursor = 0;
        challengeEvent = 0;
        newFinal = false;
        newCup = false;
        newCars = false;
        newEvent = false;
        autoSave = false;
        carOffered = false;
    }

    GameCanvas()
    {
        keyStates = new byte[20];
        pendingKeys = new byte[20];
        setScreen(1);
        // Overwrites the value setScreen copied from the previous screen, so there is nothing to
        // go back to.
        previousScreen = -1;
        targetScreen = -1;
        pausedScreen = -1;
        phase = 0;
        dirty = true;
        setFullScreenMode(true);
        // shopItems must already be set; shopOwned gets the same row lengths.
        shopOwned = new byte[shopItems.length][];
        for (int i = 0; i < shopOwned.length; i++)
        {
            shopOwned[i] = new byte[shopItems[i].length];
        }
    }

    public final void hideNotify()
    {
        GameUtil.stopSound(0);
        wasInterrupted = true;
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
            if (GameUtil.currentSound[0] >= 8)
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
        if (currentScreen == 105 || currentScreen == 56 || currentScreen == 104)
        {
            optionRow = 0;
            firstFrame = true;
        }
        dirty = true;
        resumePending = true;
        clearKeyBuffers();
        // Both timestamps are reset so the first frameDelta after resuming excludes the paused
        // time.
        frameStartTime = lastFrameStart = System.currentTimeMillis();
        try
        {
            // Channel 0 resumes only below screen 46 and is stopped from 108 up; screens in
            // between leave it paused.
            if (currentScreen < 46)
            {
                GameUtil.resumeSound(0);
            }
            else if (currentScreen >= 108 && GameUtil.isPlaying(0))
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
        // A negative currentScreen ends the loop in run.
        currentScreen = -1;
        if (inBoot)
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
            loopStarted = true;
            while (currentScreen >= 0)
            {
                // While paused nothing is painted; the loop keeps spinning until resumed or until
                // currentScreen goes negative.
                if (!paused)
                {
                    frameStartTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();
                    // At least 66 ms a frame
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
        GameMidlet.instance.destroyApp(true);
    }

    public final void paint(Graphics g)
    {
        // A long gap between two paints (the system suspended the game) is handled as a pause and resume
        if (System.currentTimeMillis() - lastPaintTime > 2000L && lastPaintTime != -1L && currentScreen != 102)
        {
            // lastPaintTime is -1 only before the first paint, so startup never triggers this; screen
            // 102 is exempt.
            wasInterrupted = true;
            pauseGame();
            resumeGame();
        }
        lastPaintTime = System.currentTimeMillis();
        if (loopStarted && !paused)
        {
            justResumed = resumePending;
            resumePending = false;
            paintTime = System.currentTimeMillis();
            // Clamped to 0..1000 ms, so a clock going backwards or a long stall can neither make
            // time run backwards nor jump it by more than a second.
            frameDelta = (int) (paintTime - lastFrameStart);
            if (frameDelta < 0)
            {
                frameDelta = 0;
            }
            if (frameDelta > 1000)
            {
                frameDelta = 1000;
            }
            lastFrameStart = paintTime;
            playTimeMs += frameDelta;
            animTick++;
            try
            {
                // Screen 101 draws straight onto the display Graphics. Every other screen draws
                // into the 320x240 back buffer, which is copied out after updateState.
                if (backGraphics != null && currentScreen != 101)
                {
                    graphics = backGraphics;
                }
                else
                {
                    graphics = g;
                }
                updateState();
                // screenChanged is true only on a frame where setScreen ran, so the copy is skipped
                // on the frame that leaves screen 101. Anchor 20 is TOP|LEFT.
                if (backGraphics != null && backBuffer != null && currentScreen != 101 && (previousScreen != 101 || !screenChanged))
                {
                    g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                // The soft-key bar at the bottom
                if (fonts != null && sprites[31] != null)
                {
                    if (softBarFill)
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
                                g.setColor(16777215);
                                Sprite.fillTriangle(g, 0, 231, 10, 231, 5, 239);
                            }
                            else if (leftSoftKey == 5)
                            {
                                sprites[31].drawFrame(g, leftSoftFrame, 45, 240, 1);
                            }
                            else
                            {
                                sprites[31].drawFrame(g, leftSoftFrame, 25, 240, 0);
                            }
                        }
                        if (rightSoftKey != -1)
                        {
                            if (rightSoftKey == -2)
                            {
                                g.setColor(16777215);
                                Sprite.fillTriangle(g, 311, 231, 319, 231, 316, 239);
                            }
                            else
                            {
                                sprites[31].drawFrame(g, rightSoftFrame, 295, 240, 0);
                            }
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                graphics.setColor(16711680);
                String text = ex.toString();
                String line1 = text.substring(0, Math.min(15, text.length()));
                String line2 = text.length() > 16 ? text.substring(16, text.length() - 1) : "";
                graphics.drawString(line1, 0, 40, 0);
                graphics.drawString(line2, 0, 60, 0);
                if (ex.getMessage() != null)
                {
                    graphics.drawString(ex.getMessage(), 0, 80, 0);
                }
                // A negative currentScreen ends the loop in run, after which the application is
                // destroyed.
                currentScreen = -1;
            }
            System.currentTimeMillis();
            if (Runtime.getRuntime().freeMemory() < 20000L)
            {
                System.gc();
            }
            // Advances the key states by one frame
            for (int i = 0; i < 20; i++)
            {
                // Each frame keyStates gets a snapshot of pendingKeys. A key reads 1 on the first
                // frame of a press, then 2, 3 and so on while held, and negative for one frame
                // after release. The count stops growing at 126 so the byte never wraps to
                // negative.
                keyStates[i] = pendingKeys[i];
                if (pendingKeys[i] != 0)
                {
                    if (pendingKeys[i] < 0)
                    {
                        // A release is reported for exactly one frame, then the slot returns to
                        // idle.
                        pendingKeys[i] = 0;
                    }
                    else if (pendingKeys[i] < 126)
                    {
                        pendingKeys[i]++;
                        // Indices 18 and 19 are negated after their first frame, so they read as a
                        // press followed by a release even if still held.
                        if (i >= 18)
                        {
                            pendingKeys[i] = (byte) -pendingKeys[i];
                        }
                    }
                }
            }
            if (currentScreen != 108)
            {
                // Outside screen 108 all pending input is dropped every frame. A key is then seen
                // for one frame per press, and hold counts only build up on screen 108.
                clearPendingKeys();
            }
            firstFrame = screenChanged;
            screenChanged = false;
        }
    }

    protected final void keyPressed(int key)
    {
        byte idx = keyToButton(key);
        // Ignores repeat presses of a key already held, so its hold count is not reset.
        if (pendingKeys[idx] > 0)
            return;
        // release other pressed keys first
        for (int i = 0; i < 20; i++)
        {
            // Only one key counts as held: pressing a new one turns every other held key into a
            // release. Unmapped keys all share index 0.
            if (pendingKeys[i] > 0 && idx != i)
            {
                pendingKeys[i] = (byte) -pendingKeys[i];
            }
        }
        // mark this key as just-pressed
        pendingKeys[idx] = 1;
    }

    protected final void keyRepeated(int j)
    {

    }

    protected final void keyReleased(int key)
    {
        // Releases are recorded only on these screens. Elsewhere a held key stays positive until
        // the per-frame clear in paint.
        if ((currentScreen <= 60 || currentScreen > 105 || currentScreen == 84
                || (currentScreen == 93 || currentScreen == 68) && phase == 1 || currentScreen == 101)
                && currentScreen != 18 && currentScreen != 56 && currentScreen != 17)
        {
            byte idx = keyToButton(key);
            if (pendingKeys[idx] > 0)
                pendingKeys[idx] = (byte) -pendingKeys[idx];
        }
    }

    /** Maps a key code to a button index (0 for a key with no button). */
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
            pendingKeys[i]   = 0;
        }
    }

    private static void clearPendingKeys()
    {
        for (int i = 0; i < 20; i++)
        {
            pendingKeys[i] = 0;
        }
    }

    private static void setScreen(int screenId)
    {
        // Only one step of history is kept. Calling restorePreviousScreen repeatedly swaps back
        // and forth between the last two screens.
        previousScreen = currentScreen;
        currentScreen = screenId;
        phase  = 0;
        dirty     = true;
        // Stays true until the end of the next paint, marking the frame of a screen change.
        screenChanged      = true;
        if ((12 == currentScreen) || (42 == currentScreen))
        {
            index = 0;
            loadStep = 0;
        }
        if (46 == currentScreen)
        {
            nextScreen = 0;
            return;
        }
        // Screen 45 starts on option 2 unless it was entered from 111 or data is already saved.
        if ((45 == currentScreen) && (111 != pausedScreen) && !raceOver)
        {
            nextScreen = 2;
            return;
        }
        if (101 == currentScreen)
        {
            creditsSpeed = 1;
        }
    }

    static void setScreenWithTarget(int screenId, int targetId)
    {
        setScreen(screenId);
        targetScreen = targetId;
    }

    private static void goToTargetScreen()
    {
        setScreen(targetScreen);
    }

    private static void restorePreviousScreen()
    {
        setScreen(previousScreen);
    }

    /** Sets up the global state a game needs. */
    private static void initGame()
    {
        Body.cached = null;
        slowMoTimer = 0;
        slowMotion = false;
        raceWon = false;
        raceOver = true;

        sprites = new Sprite[47];
        fonts = new Sprite[2];

        // Sprite.pixelBuffer and pixelScratch are the same 30000-int array. buildScaledSprite reads
        // pixels into it, so a frame may hold at most 30000 pixels, and reading one overwrites
        // whatever Sprite left there.
        Sprite.pixelBuffer = pixelScratch = new int[30000];
        raceSetup = new byte[6];
        counters = new int[22];
        menuCursors = new int[10];
        menuDirty = new boolean[10];

        keysActive = true;
        languageId = -1;
        GameUtil.initSound(22, 100);
        musicOn = false;

        soundOn = false;

        hasProgress = false;

        animStep2 = new int[6];
        openEvents = 0;
        goldEvents = 0;
        for (int i = 0; i < 2; i++)
        {
            openEvent(i, 0);
        }
        challengeRecords = new int[18];
        for (int i = 0; i < 18; i++)
        {
            if (i < 9)
            {
                // The first nine start positions are stored as fixed point with 4096 = 1.0; the
                // rest are kept as they are.
                challengeRecords[i] = LevelData.defaultRecords[i] << 12;
            }
            else
            {
                challengeRecords[i] = LevelData.defaultRecords[i];
            }
        }
        challengeBests = new int[6];
        for (int i = 0; i < 6; i++)
        {
            challengeBests[i] = 0;
        }
        openCups = 0;
        shownStages = 0;
        enteredStages = 0;
        wonStages = 0;
        raceWinCups = 0;
        openCup(0, true);
        animTimer = 0;
        for (int i = 0; i < 6; i++)
        {
            // 368640 is 90 << 12, i.e. 90.0 in the same fixed point.
            animStep2[i] = 368640;
        }
        raceSetup[4] = -1;
        raceSetup[1] = 0;
        raceSetup[2] = 0;
        raceSetup[0] = 1;
        raceSetup[3] = 0;
        raceSetup[5] = 0;
        metricUnits = true;
        cheatPos = 0;
        cheatOn = false;
    }

    /** Scales a sprite frame to levels sizes, making an RGB image and its offsets for each size. */
    private static void buildScaledSprite(int slotLvl, int layer, int frameIdx, int dstW, int dstH, int levels)
    {
        int[] frameBounds = new int[4];
        sprites[layer].getFrameBounds(frameBounds, frameIdx, 0, 0, 0);

        int left = frameBounds[0];
        int top = frameBounds[1];
        int srcW = frameBounds[2] - left;
        int srcH = frameBounds[3] - top;

        // The source image, with magenta as the transparent colour
        Image srcGradImg = Image.createImage(srcW, srcH);
        Graphics srcGradImgG = srcGradImg.getGraphics();
        // The key colour is read back through getDisplayColor because the device may store magenta
        // at a lower colour depth. Pixels are compared against that stored value.
        int keyArgb = srcGradImgG.getDisplayColor(16711935) & 0xFFFFFF;
        srcGradImgG.setColor(16711935);
        Sprite.fillRect(srcGradImgG, 0, 0, srcW, srcH);

        // Draws the source frame and the extra layer
        sprites[layer].drawFrame(srcGradImgG, frameIdx, -left, -top, 0);
        if (layer == carSpriteSlot && carOverlaySlot > 0)
        {
            sprites[carOverlaySlot].drawFrame(srcGradImgG, frameIdx, -left, -top, 0);
        }

        // Reads the pixels back
        shiftImageRows(srcGradImg, pixelScratch, 0, srcW, 0, 0, srcW, srcH);
        System.gc();

        // The scaled frame of each size
        int[]   frameData = new int[srcW * srcH];
        byte[]  offsets = new byte[levels << 1];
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
            offsets[i << 1] = (byte) (frameBounds[0] * gradTableEntry >> 12);
            offsets[(i << 1) + 1] = (byte) (frameBounds[1] * gradTableEntry >> 12);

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

                    int px = pixelScratch[srcX + srcY * srcW];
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

        scaledFrameOffsets[slotLvl] = offsets;
        scaledFrames[slotLvl] = images;

        System.gc();
    }

    /** Picks the scaled frame for a scale (4096 is full size), draws it and returns the frame used. */
    static int drawSpriteFrame(int slotLvl, int spriteScale, int x, int y, int alpha)
    {
        Image[] images = scaledFrames[slotLvl];
        int frameCount = images.length;
        if (spriteScale > 4096) spriteScale = 4096;

        // With 4 frames, scale 4096 gives (16384-1)>>12 = 3 and scale 1024 gives 0. A scale of 0
        // or below gives a negative index, so callers must pass at least 1.
        int frameIdx = (frameCount * spriteScale - 1) >> 12;

        byte[] offsets = scaledFrameOffsets[slotLvl];
        int frameOff = frameIdx << 1;
        x += offsets[frameOff];
        y += offsets[frameOff + 1];

        Image frame = images[frameIdx];

        y = y + 3;

        int frameX = 0;
        int frameY = 0;
        Sprite.drawRegion(graphics, frame, frameX, frameY, frame.getWidth(), frame.getHeight(), Sprite.transforms[alpha], x, y, Graphics.TOP | Graphics.LEFT);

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

    static void drawFilledTriangle(int x, int y, int w, int h, int srcOff, int font)
    {
        Sprite.fillTriangle(graphics, x, y, w, h, srcOff, font);
    }

    /** Finds, from start, where a line that fits must break (words break at spaces). */
    private static int findLineBreak(String str, int font, int start, int width)
    {
        int idx = start;
        int textLength = str.length();
        boolean notInWord = true;
        int totalWidth = 0;
        int lastBreak = start;
        int currentWidth = start;
        while (totalWidth < width)
        {
            if ((idx == (textLength)) || (str.charAt(idx) == '\n'))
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
                // When languageId is 6, '|' also counts as a break character.
                if (((languageId == 6) && (str.charAt(idx) == ' ' || str.charAt(idx) == '|')) || (str.charAt(idx) == ' '))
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
            else if (((languageId == 6) && (str.charAt(idx) == ' ' || str.charAt(idx) == '|')) || (str.charAt(idx) == ' '))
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
        int textLength = str.length();
        int start = 0;
        String newstr = new String(str);
        while (start < textLength)
        {
            int rightIdx = findLineBreak(str, font, start, width);
            // A zero-length result that isn't a newline puts the rest of the text on one line, so
            // the loop always advances.
            if ((rightIdx == start) && (str.charAt(rightIdx) != '\n'))
            {
                rightIdx = textLength;
            }
            if (rightIdx < textLength)
            {
                // The break character (a space or newline) is replaced by '\n'. newstr therefore
                // keeps the same length, and indices from str stay valid.
                newstr = newstr.substring(0, rightIdx) + '\n' + newstr.substring(rightIdx + 1);
            }
            start = rightIdx + 1;
        }
        return newstr;
    }

    private static void drawTextId(int imgIdx, int fontIdx, int x, int y, int anchor)
    {
        fonts[fontIdx].drawString(graphics, GameUtil.getText(imgIdx), x, y, 3, false);
    }

    private static void drawCenteredTextId(int imgIdx, int fontIdx, int templateId, int y, int anchor, boolean clipMode)
    {
        fonts[0].drawString(graphics, GameUtil.getText(imgIdx), 160, y, 3, false);
    }

    private static void drawTextAt(String text, int fontIdx, int x, int y, int anchor)
    {
        fonts[fontIdx].drawString(graphics, text, x, y, anchor, false);
    }

    private static int drawMultilineBytes(byte[] bytes, int templateId, int fontIdx, int dstW, int fontId)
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

    private static int drawMultiline(String text, int fontIdx, int x, int y, int anchor)
    {
        return fonts[fontIdx].drawWrapped(graphics, text, x, y, anchor);
    }

    //------------------------------------------------------------

    /**
     * writes the game state into the "FGT3" record store
     */
    private static void writeSave() {
        try {
            byte[] data = new byte[1024];
            for (int lup = 0; lup < 1024; lup++) {
                data[lup] = 0;
            }
            data[0] = (byte) (metricUnits ? 1 : 0);
            data[1] = (byte) (hasProgress ? 1 : 0);
            data[2] = (byte) languageId;
            data[3] = (byte) (languageChosen ? 1 : 0);
            for (int lup = 0; lup < 18; lup++) {
                writeInt(data, 50 + (lup << 2), challengeRecords[lup]);
            }
            for (int lup = 0; lup < 6; lup++) {
                writeInt(data, 134 + (lup << 2), challengeBests[lup]);
            }
            writeInt(data, 122, openEvents);
            writeInt(data, 126, enteredEvents);
            writeInt(data, 130, goldEvents);
            writeInt(data, 46, earnedRewards);
            writeInt(data, 42, coins);
            writeInt(data, 167, eventCounter);
            for (int lup = 0; lup < 9; lup++) {
                data[lup + 158] = (byte) carColors[lup];
            }
            for (int lup = 0; lup < 9; lup++) {
                data[lup + 171] = (byte) enemyHealth[lup];
            }
            writeInt(data, 4, animTimer);
            writeInt(data, 8, openCups);
            writeInt(data, 12, shownStages);
            writeInt(data, 16, enteredStages);
            writeInt(data, 20, wonStages);
            writeInt(data, 24, raceWinCups);
            // two 4-bit values packed in one byte
            data[28] = (byte) (careerCar | careerCarColor << 4);
            writeInt(data, 29, carsOnSale);
            writeInt(data, 33, ownedCars);
            writeInt(data, 37, counter3);
            data[41] = (byte) (autoSave ? 1 : 0);
            data[193] = (byte) (careerWonShown ? 1 : 0);
            data[194] = (byte) nitroStarts;
            data[180] = (byte) (doubleNitroTank ? 1 : 0);
            writeInt(data, 181, rewardPoints);
            int pos = 0;
            for (int i = 0; i < shopItems.length; i++) {
                for (int j = 0; j < shopItems[i].length; j++) {
                    data[pos + 185] = shopOwned[i][j];
                    pos++;
                }
            }
            RecordStore store = RecordStore.openRecordStore("FGT3", true);
            // Record id 1 is the first record added, so once any record exists it is overwritten
            // in place and the store keeps a single save.
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    private static int detectLanguage() {
        int n = 0;
        String locale = "EN";

        try {
            // The locale may be missing or shorter than two characters, in which case "EN" is
            // used.
            locale = System.getProperty("microedition.locale");
        } catch (Exception exception) {
        }

        if (locale == null || locale.length() < 2) {
            locale = "EN";
        }

        // Only the first two letters count, so "fr-FR" and "fr_CA" both map to FR.
        locale = locale.substring(0, 2).toUpperCase();
        if (locale.compareTo("EN") == 0) {
            n = 0;
        }
        else if (locale.compareTo("FR") == 0) {
            n = 1;
        }
        else if (locale.compareTo("DE") == 0) {
            n = 2;
        }
        else if (locale.compareTo("ES") == 0) {
            n = 3;
        }
        else if (locale.compareTo("IT") == 0) {
            n = 4;
        }
        else if (locale.compareTo("PT") == 0) {
            n = 5;
        }
        else if (locale.compareTo("BR") == 0) {
            n = 5;
        }
        else if (locale.compareTo("TH") == 0) {
            n = 6;
        }
        else if (locale.compareTo("VI") == 0) {
            n = 7;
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

    private static int loadCar(int tableIdx, Body body) {
        // Stays -1 when reading fails; fields read before the failure keep their new values.
        int state = -1;
        try {
            GameUtil.open("/6");
            GameUtil.seek(tableIdx);

            body.placeAt(0, 0, 0, 0);

            // Fields are read strictly in file order, so reordering these reads shifts every later
            // field.
            state                                =   GameUtil.readShort();
            carOverlaySlot                          =  GameUtil.readShort();
            GameUtil.readShort();
            // Shifted into 12-bit fixed point, the format the speed values also use.
            body.firstGearPull                      =   GameUtil.readUByte() << 12;
            body.gripFactor                     =  GameUtil.scale(GameUtil.readUByte() / 5, 8);

            for (int lup = 0; lup < 4; ++lup) {
                int value = GameUtil.readUByte();
                // fixed point, divided by 3.6
                body.speedTable[lup] = (value << 12) * 10 / 36;
            }
            body.topSpeed = body.speedTable[1];

            int pointCount                          =   GameUtil.readShort();

            // Holds pointCount file points between a leading 0 and a trailing copy of topSpeed.
            body.gearSpeeds = new int[pointCount + 2];
            body.gearSpeeds[0] = 0;
            body.gearSpeeds[pointCount + 1] = body.topSpeed;

            for (int lup = 0; lup < pointCount; ++lup) {
                int value = GameUtil.readUByte();
                body.gearSpeeds[lup + 1] = ((value << 12) * 10 / 36);
            }

            body.stats = new short[12];

            // Yields value / 100 with 12 fractional bits; 250 gives (2500 << 12) / 1000 = 10240,
            // i.e. 2.5.
            body.stats[0] = (short) ((GameUtil.readShort() * 10 << 12) / 1000);

            body.stats[1] = (short) ((GameUtil.readShort() * 10 << 12) / 1000);

            body.stats[2] = (short) (GameUtil.readShort() * 100);
            body.damageCoef = body.stats[2];
            body.stats[4] = (short) GameUtil.readShort();
            body.stats[5] = (short) GameUtil.readShort();
            body.stats[6] = (short) GameUtil.readShort();
            body.stats[7] = (short) GameUtil.readShort();
            body.stats[8] = (short) GameUtil.readShort();
            body.stats[9] = (short) (GameUtil.readShort() * 10);

            body.stats[10] = (short) GameUtil.readShort();
            body.stats[11] = (short) GameUtil.readShort();

            // the shared tables are read for the first body only, skipped otherwise
            if (body.kind == 0) {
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
        activeTable = (languageId == 6)
                ? thaiCharTable : ((languageId == 7) ? vietCharTable : latinCharTable);

        // Every code in activeTable, and the '»' code set below, must be at most maxCharCode, or
        // the write throws and the rest of this method is skipped.
        charToGlyph = new short[maxCharCode + 1];

        int predefinedCount = 2; // 2 predefined tables

        // each predefined table holds 4 valid characters
        fontMetricSets = new short[predefinedCount][4];

        try {
            int len = activeTable.length;

            for (int lup = 0; lup < charToGlyph.length; lup++) {
                charToGlyph[lup] = 0;
            }

            for (int lup = 0; lup < len; lup++) {
                // Maps a character code to its position; a duplicated code keeps its last
                // position, and positions above 127 turn negative through the byte cast.
                charToGlyph[activeTable[lup]] = (byte) lup;
            }


            charToGlyph['»'] = 25;

            for (int lup = 0; lup < predefinedCount; lup++) {
                // Reads two sets of four bytes from entries 1 and 2 of the file currently open.
                GameUtil.seek(lup + 1);

                for (int lup2 = 0; lup2 < 4; ++lup2) {
                    short code = (short) GameUtil.readUByte();
                    fontMetricSets[lup][lup2] = code;
                }

            } // end of the loop over the predefined tables
        } catch (Exception e) {
        }
    }

    private static void loadFont(int badgeResId, int mapIdx) {
        fonts[0] = new Sprite();
        fonts[0].loadBlob(GameUtil.getEntryBytes(badgeResId), 0, 0, -1);
        // Shares the charToGlyph array itself, so later changes to charToGlyph show through this
        // sprite.
        fonts[0].glyphMap = charToGlyph;
        fonts[0].buildPalette(1, 0, -1, -1);
        fonts[0].buildPalette(2, 0, -1, -1);
        fonts[0].fontMetrics = fontMetricSets[0];
    }

    private static void loadSprites(boolean loadAnimations) {
        int n, k, spriteId, objectId;

        for (k = 0; k < spawnSprites.length; ++k) {
            if (spawnSprites[k] != null) {
                spriteId = spawnSprites[k][0];
                objectId = spawnSprites[k][1];
                // Without animations, this pass only marks the referenced sprites as unlocked.
                if (!loadAnimations) {
                    spritesToLoad[spriteId] = true;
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
                            spritesToLoad[spriteId] = true;
                        }
                    }
                }
            }
        }

        /*
         * clears the sprites that will be allocated again
         */
        if (loadAnimations) {
            for (k = 0; k < spawnSprites.length; ++k) {
                if (spawnSprites[k] != null) {
                    spriteId = spawnSprites[k][0];
                    // The source sprites are dropped once their scaled copies exist; collision
                    // sprites are instead rebuilt from frame 0.
                    sprites[spriteId] = null;
                }

                if (collisionShapes[k] != null) {
                    spriteId = collisionShapes[k][0];
                    Sprite tmpSprite = sprites[spriteId];
                    if (tmpSprite.sourceBlob != null) {
                        tmpSprite.buildPalette(0, 0, -1, -1);
                        tmpSprite.dropBlob();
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
        sprite.loadBlob(GameUtil.getEntryBytes(id), 0, 0, -1);


        // Builds every frame up front; otherwise frames are left unbuilt.
        if (bdeleg) {
            for (int lup = 0; lup < sprite.paletteCount; ++lup) {
                sprite.buildPalette(lup, 0, -1, -1);
            }
            sprite.dropBlob();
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

        // Each call runs one step and then advances loadStep; looping phases decrement it first
        // so the final increment leaves them on the same phase. Only phase 17 returns true, and
        // later calls fall to default.
        switch (loadStep) {
            case 1:
                System.out.println(" alden**********9999999999999999999");
                GameUtil.open(resourcePath);
                GameUtil.loadStrings(0);
                GameUtil.close();
                break;
            case 2:
                arrowStates = new int[6];
                break;
            case 3:
                writeSave();
                carSpriteIds = new int[carModelCount];
                GameUtil.open("/6");
                index = 0;
                break;
            case 4:
                if (index < carModelCount) {
                    lup = index;

                    GameUtil.seek(carTable[lup][0]);
                    // Only the first value is kept; the rest of the entry is read and discarded.
                    carSpriteIds[lup] = GameUtil.readShort();
                    GameUtil.skip(13);
                    GameUtil.skip(GameUtil.readShort() * 2 + 11);

                    for (n = 0; n < 6; ++n) {
                        GameUtil.skip(GameUtil.readShort() * 3);
                    }

                    GameUtil.readShort();

                    int extraCount = GameUtil.readShort();

                    for (int noteNum = 0; noteNum < extraCount; noteNum++) {
                        GameUtil.readShort();
                    }

                    // stay on this phase until every entry is read
                    loadStep--;
                    index++;
                    break;
                }
                GameUtil.close();
                break;
            case 5:
                GameUtil.open("/5");
                // The "/5" file opened here is left open for the sprite phases that follow.
                ensureSprite(33, true);
                break;
            case 6:
                ensureSprite(36, true);
                break;
            case 7:
                if (index < carModelCount) {
                    loadStep--;
                    index++;
                    break;
                }
                index = 0;
                break;
            case 8:
                if (index < carModelCount) {
                    ensureSprite(carTable[index][2], false);

                    index++;
                    loadStep--;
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
                        sprites[lup].buildPalette(0, 0, -1, -1);
                        sprites[lup].dropBlob();
                    } else {
                        ensureSprite(lup, true);
                    }
                }
                break;
            case 11: {
                int max = Math.max(0, carModelCount);
                Math.max(max, lastTrackIndex);
                break;
            }
            case 12:
                trackRaceBytes = new byte[trackCount][][];
                trackRaceData = new int[trackCount][][];

                GameUtil.open("/2");

                for (int i = 0; i < trackCount; ++i) {
                    // Slot i of the arrays holds the file entry trackOrder[i][0], not entry i.
                    int level = trackOrder[i][0];
                    GameUtil.seek(level);
                    int moveCount = GameUtil.readShort();
                    trackRaceBytes[i] = new byte[moveCount][32];
                    trackRaceData[i] = new int[moveCount][10];

                    for (int j = 0; j < moveCount; ++j) {
                        trackRaceData[i][j][0] = GameUtil.readShort();
                        trackRaceData[i][j][6] = GameUtil.readUByte();
                        trackRaceData[i][j][7] = GameUtil.readUByte();
                        trackRaceData[i][j][8] = GameUtil.readUByte();
                        trackRaceData[i][j][1] = GameUtil.readShort();
                        trackRaceData[i][j][9] = GameUtil.readShort();
                        trackRaceData[i][j][2] = GameUtil.readShort();
                        trackRaceData[i][j][3] = GameUtil.readUByte();
                        trackRaceData[i][j][4] = GameUtil.readShort();
                        trackRaceData[i][j][5] = GameUtil.readShort();
                        // Each move carries a fixed 32-byte frame block followed by two variable
                        // sections, count * 5 and count * 2 bytes, which are skipped.
                        GameUtil.readBytes(trackRaceBytes[i][j], 0, 32);

                        GameUtil.skip(GameUtil.readShort() * 5);
                        GameUtil.skip(GameUtil.readUByte() << 1);

                        // Type 3 moves keep fields 6-8 multiplied by 1000.
                        switch (trackRaceData[i][j][0]) {
                            default:
                                break;
                            case 3:
                                trackRaceData[i][j][6] *= 1000; // multiply
                                trackRaceData[i][j][7] *= 1000;
                                trackRaceData[i][j][8] *= 1000;
                                break;
                        }
                    }
                }

                GameUtil.close();
                break;
            case 13: {
                GameUtil.open("/7");

                for (lup = 0; lup < menuSoundIds.length; lup++) {
                    try {
                        // A failing entry is printed and the loop goes on with the rest;
                        // releaseResources closes the same ids.
                        GameUtil.loadSound(menuSoundIds[lup]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                GameUtil.close();
                break;
            }
            case 14:
                if (targetScreen != 37) {
                    GameUtil.prepareSound(0, 0);
                }

                updateVolume();
                break;
            case 15:
                start2();
                try {
                    String getSupportURLString =
                            ((MIDlet) GameMidlet.instance).getAppProperty("URL-SUPPORT");
                    // A missing property gives null from getAppProperty, and the call below then
                    // throws, so hasSupportUrl also ends up false.
                    if (getSupportURLString.equals("0")) {
                        hasSupportUrl = false;
                    } else {
                        hasSupportUrl = true;
                    }
                } catch (Exception e) {
                    hasSupportUrl = false;
                }
                break;
            case 17:
                GameUtil.close();
                loadingTip = "";

                loadStep++;
                System.gc();

                return true;
            default:
                break;
        }


        loadStep++;
        return false;
    }

    private static void start2() {
        // Nothing to start: the other steps load all the menus need; the game's threads start elsewhere.
    }

    /**
     * Clears all unnecessary resources
     * since they have all been moved into sprites / buffers
     */
    private static void releaseResources() {
        backGraphics = null;
        backBuffer = null;

        int lup;

        for (lup = 0; lup < 47; ++lup) {
            // Sprites 30 and 44 (the logo the splash draws right after the boot's release) survive
            // the release; every other slot from 0 to 46 is released and cleared.
            if (lup != 30 && lup != 44) {
                if (sprites[lup] != null) {
                    sprites[lup].release();
                }
                sprites[lup] = null;
            }
        }

        GameUtil.freeChannel(0);

        for (lup = 0; lup < menuSoundIds.length; lup++) {
            try {
                GameUtil.unloadSound(menuSoundIds[lup]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        trackRaceBytes = null;
        carSpriteIds = null;

        GameUtil.freeCaches();

        appVersion = null;
    }


    /**
     * Runs one loading step per call, chosen by loadStep, then draws the help screen and progress
     * bar and moves to the next step. It returns true only at step 23, which neither draws nor
     * increments, so every later call returns true again. Steps 13 and 18 decrement loadStep so
     * that the same step runs on the next call.
     */
    private static boolean loadRaceStep() {
        switch (loadStep) {
            case 0:
                break;
            case 1:
                writeSave();
                spritesToLoad = new boolean[47];
                System.out.println(" alden**********22222222222");
                GameUtil.open(resourcePath);
                GameUtil.loadStrings(1);
                break;
            case 2:
                GameUtil.open("/7");
                for (int i = 1; i < 22; i++) {
                    try {
                        GameUtil.loadSound(i);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                raceMusic = GameUtil.random(1, 5);
                sliceSegment = new int[6];
                sliceX = new int[7];
                sliceZ = new int[7];
                sliceY = new int[7];
                sliceDirX = new int[6];
                sliceDirZ = new int[6];
                sliceDirY = new int[6];
                sliceScale = new int[7];
                clipBottoms = new int[6];
                clipLefts = new int[7];
                clipWidths = new int[7];
                sliceCarCount = new short[6];
                sliceCars = new Body[6][10];
                sliceShadowCount = new short[6];
                sliceShadowCars = new Body[6][10];
                sliceScreenX = new int[7];
                sliceScreenY = new int[7];
                sliceScreenW = new int[7];
                break;
            case 3:
                int entry = trackIndex;
                int k = 0;
                try {
                    GameUtil.open("/2");
                    GameUtil.seek(entry);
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

                    sceneryParams = new int[7];
                    sceneryParams[0] = GameUtil.readUByte();
                    sceneryParams[1] = GameUtil.readUByte();
                    int tileX = GameUtil.readUByte();
                    // Example: tileX 100 gives skyBaseY 75. tileY 100 gives skylineBaseY 10.
                    skyBaseY = -30 + tileX + 5;
                    int tileY = GameUtil.readUByte();
                    skylineBaseY = -30 + tileY - 30;
                    skyDepth = GameUtil.readUByte();
                    skylineDepth = GameUtil.readUByte();
                    // Packs three bytes as opaque ARGB: 0xff000000 | r<<16 | g<<8 | b.
                    skyColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    // Three bytes are read and discarded to keep the stream aligned.
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    colorSecondary = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    roadFogColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    fogColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    fogStart = GameUtil.readShort();
                    sceneryParams[2] = GameUtil.readUByte();
                    sceneryParams[3] = GameUtil.readUByte();
                    sceneryParams[4] = GameUtil.readShort();
                    sceneryParams[5] = GameUtil.readShort();
                    sceneryParams[6] = GameUtil.readShort();
                    groundColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    groundColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    // Another discarded triple that must still be read.
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    GameUtil.readUByte();
                    roadHalfWidth = (GameUtil.readShort());
                    offsetX = (GameUtil.readShort());
                    speedLineColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    speedLineColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    // high nibble: lane count, low nibble: bit mask of used lanes
                    byte laneBits = (byte) GameUtil.readUByte();
                    // Only bits 4–6 are taken, so laneCount is at most 7.
                    laneCount = (byte) ((laneBits & 112) >> 4);
                    laneMask = (byte) (laneBits & 15);
                    // laneWidth is the lane width and firstLaneX is the centre of the leftmost
                    // lane. For example, roadHalfWidth 300 with 3 lanes gives 200 and -300 + 100 =
                    // -200, so lanes sit at -200, 0 and 200. A laneCount of 0 throws here, and the
                    // catch below then drops every later field.
                    laneWidth = (roadHalfWidth << 1) / laneCount;
                    firstLaneX = -(laneWidth * laneCount) / 2 + laneWidth / 2;
                    usedLaneCount = 0;
                    // Counts the set mask bits among the first laneCount lanes. Mask 0b101 with 3
                    // lanes gives 2.
                    for (int lane = 0; lane < laneCount; lane++)
                        if (((laneMask >> lane) & 1) == 1)
                            usedLaneCount++;
                    floorColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    shadowColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    transparentIndex = GameUtil.readUByte();
                    // 255 is the "none" sentinel and becomes -1.
                    if (transparentIndex == 255) {
                        transparentIndex = -1;
                    }
                    tunnelWallColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    tunnelRoofColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    tunnelWallColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    tunnelRoofColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    tunnelMouthColor = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    tunnelHeight = GameUtil.readShort();
                    tunnelMouthHeight = GameUtil.readShort();
                    tunnelMouthWidth = GameUtil.readShort();
                    sideWallColorA = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    sideWallColorB = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                            | GameUtil.readUByte() & 0xff;
                    barrierOffset = GameUtil.readShort();
                    barrierFrontShade = GameUtil.readUByte();
                    barrierDarkShade = GameUtil.readUByte();
                    barrierLightShade = GameUtil.readUByte();
                    barrierKindCount = GameUtil.readUByte();
                    // With no extra items the arrays are null, so users must check for null.
                    if (barrierKindCount != 0) {
                        barrierColors = new int[barrierKindCount];
                        barrierWidths = new short[barrierKindCount];
                        barrierHeights = new short[barrierKindCount];
                        for (int n = 0; n < barrierKindCount; n++) {
                            barrierColors[n] = 0xff000000 | GameUtil.readUByte() << 16 | (GameUtil.readUByte() & 0xff) << 8
                                    | GameUtil.readUByte() & 0xff;
                            barrierWidths[n] = (short) GameUtil.readShort();
                            barrierHeights[n] = (short) GameUtil.readShort();
                        }

                    } else {
                        barrierColors = null;
                        barrierWidths = null;
                        barrierHeights = null;
                    }
                    int spawnCount = GameUtil.readShort();
                    // With a count of zero or less, spawnX, spawnStates, spawnSprites and
                    // collisionShapes keep whatever they held before.
                    if (spawnCount > 0) {
                        spawnX = new int[spawnCount];
                        spawnStates = new int[spawnCount];
                        spawnSprites = new short[spawnCount][];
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
                                spawnSprites[p] = new short[2];
                                spawnSprites[p][0] = (short) colA;
                                spawnSprites[p][1] = (short) colB;
                            }
                            if (shapeA >= 0 && shapeB >= 0) {
                                collisionShapes[p] = new short[3];
                                collisionShapes[p][0] = (short) shapeA;
                                collisionShapes[p][1] = (short) shapeB;
                                collisionShapes[p][2] = 0;
                            }
                            spawnX[p] = GameUtil.readShort();
                            spawnStates[p] = GameUtil.readShort();
                        }

                    }
                    shapeCount = GameUtil.readShort();
                    if (shapeCount > 0) {
                        shapePartCounts = new byte[shapeCount];
                        shapeParts = new short[shapeCount][][];
                        shapeKeys = new short[shapeCount][];
                        for (int anim = 0; anim < shapeCount; anim++) {
                            int keyCount = GameUtil.readUByte();
                            if (keyCount > 0) {
                                // Holds keyCount pairs of shorts. The entry stays null when
                                // keyCount is 0.
                                shapeKeys[anim] = new short[keyCount << 1];
                                for (int key = 0; key < shapeKeys[anim].length; key++) {
                                    shapeKeys[anim][key] = (short) GameUtil.readShort();
                                }

                            }
                            shapePartCounts[anim] = (byte) GameUtil.readUByte();
                            shapeParts[anim] = new short[shapePartCounts[anim]][];
                            for (int frame = 0; frame < shapePartCounts[anim]; frame++) {
                                // Element 0 stores the type. Type 0 reads three bytes, types 1 and
                                // 3 read four shorts, and type 2 reads six shorts. Any other type
                                // reads nothing and leaves the frame null.
                                byte frameType = (byte) GameUtil.readUByte();
                                if (frameType == 0) {
                                    shapeParts[anim][frame] = new short[4];
                                    shapeParts[anim][frame][0] = frameType;
                                    shapeParts[anim][frame][1] = (short) GameUtil.readUByte();
                                    shapeParts[anim][frame][2] = (short) GameUtil.readUByte();
                                    shapeParts[anim][frame][3] = (short) GameUtil.readUByte();
                                } else if (frameType == 1) {
                                    shapeParts[anim][frame] = new short[5];
                                    shapeParts[anim][frame][0] = frameType;
                                    shapeParts[anim][frame][1] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][2] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][3] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][4] = (short) GameUtil.readShort();
                                } else if (frameType == 2) {
                                    shapeParts[anim][frame] = new short[7];
                                    shapeParts[anim][frame][0] = frameType;
                                    shapeParts[anim][frame][1] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][2] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][3] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][4] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][5] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][6] = (short) GameUtil.readShort();
                                } else if (frameType == 3) {
                                    shapeParts[anim][frame] = new short[5];
                                    shapeParts[anim][frame][0] = frameType;
                                    shapeParts[anim][frame][1] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][2] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][3] = (short) GameUtil.readShort();
                                    shapeParts[anim][frame][4] = (short) GameUtil.readShort();
                                }
                            }
                        }

                    }
                    if ((sideStyleCount = GameUtil.readShort())
                            > 0) {
                        sideStyleOffsets = new int[sideStyleCount];
                        sideStyleSides = new byte[sideStyleCount];
                        sideStyleColors = new int[sideStyleCount][2];
                        for (int spot = 0; spot < sideStyleCount; spot++) {
                            sideStyleOffsets[spot] = GameUtil.readShort();
                            sideStyleSides[spot] = (byte) GameUtil.readUByte();
                            for (int c = 0; c < 2; c++) {
                                sideStyleColors[spot][c] = 0xff000000 | GameUtil.readUByte() << 16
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
                    // At least 5 slots, or rivalCount + 1 if larger, plus one extra pair. For
                    // example, rivalCount 8 gives 10 entries.
                    int slots = 5;
                    if (5 < rivalCount) {
                        slots = rivalCount + 1;
                    }
                    Body.projectedPoints = new int[slots + 1][];
                    for (int s = 0; s < slots + 1; s++) {
                        Body.projectedPoints[s] = new int[2];
                    }
                    int pointCount = GameUtil.readUByte();
                    // Each of the dataSize sections is a short count followed by count*5 bytes,
                    // all skipped.
                    for (int section = 0; section < dataSize; section++) {
                        trackLength = GameUtil.readShort();
                        GameUtil.skip(trackLength * 5);
                    }

                    pointCount = trackLength = GameUtil.readShort();
                    segmentCurves = new int[pointCount];
                    segmentSlopes = new int[pointCount];
                    segmentLanes = new byte[pointCount];
                    for (int point = 0; point < pointCount; point++) {
                        // two signed 5-bit angles and a 6-bit type packed in one value
                        int packedAngle = GameUtil.readShort();
                        // Bits 11–15 and 6–10 are sign-extended 5-bit values, where 16..31 become
                        // -16..-1. Each is scaled by 2048/360 with truncation toward zero, so 3
                        // gives 6144/360 = 17 and -1 gives -5. The low 6 bits are the type.
                        int pitch = packedAngle >> 11 & 31;
                        if (pitch > 15)
                            pitch -= 32;
                        segmentCurves[point] = (pitch << 11) / 360;
                        int yaw = packedAngle >> 6 & 31;
                        if (yaw > 15)
                            yaw -= 32;
                        segmentSlopes[point] = (yaw << 11) / 360;
                        segmentLanes[point] = (byte) (packedAngle & 63);
                    }

                    byte typeByte = 0;
                    sceneryCount = 0;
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
                        if (objectTypes[obj] == 0)
                            objectTypes[obj] = tmp;
                        // The top 4 bits select the kind. 0x1000 marks a curve slot, and the low
                        // 11 bits are its tile.
                        if ((objectTypes[obj] & 61440) == 4096) {
                            curveStart[sceneryCount] = 0;
                            curveObject[sceneryCount] = obj;
                            curveTile[sceneryCount] = (objectTypes[obj] & 2047);
                            sceneryCount++;
                        }
                        // For 0x4000 the low 11 bits index dataBytes, and that byte indexes
                        // spawnSprites. That spawnSprites entry must exist, because spawns with a 255
                        // sentinel leave it null. A second column equal to 3 marks a door.
                        if ((objectTypes[obj] & 61440) == 16384) {
                            typeByte = dataBytes[objectTypes[obj] & 2047];
                            int colIndex = typeByte & 0xff;
                            colIndex = spawnSprites[colIndex][1];
                            if (colIndex == 3) {
                                doorStart[doorCount] = 0;
                                doorObject[doorCount] = obj;
                                doorTileList[doorCount] = (objectTypes[obj] & 2047);
                                doorCount++;
                            }
                        }
                    }

                    // Trims the scratch lists to their counts. curveOffsets and doorIndex receive
                    // the start value, which is always 0. scenerySegments and doorSegments receive the object
                    // index. scenerySpawns and doorTypes receive the tile.
                    curveOffsets = new int[sceneryCount];
                    scenerySegments = new int[sceneryCount];
                    scenerySpawns = new int[sceneryCount];
                    for (int n = 0; n < sceneryCount; n++) {
                        curveOffsets[n] = curveStart[n];
                        scenerySegments[n] = curveObject[n];
                        scenerySpawns[n] = curveTile[n];
                    }

                    doorIndex = new int[doorCount];
                    doorSegments = new int[doorCount];
                    doorTypes = new int[doorCount];
                    for (int n = 0; n < doorCount; n++) {
                        doorIndex[n] = doorStart[n];
                        doorSegments[n] = doorObject[n];
                        doorTypes[n] = doorTileList[n];
                    }

                    // One byte per point.
                    segmentFlags = new byte[pointCount];
                    for (int n = 0; n < segmentFlags.length; n++)
                        segmentFlags[n] = (byte) GameUtil.readUByte();
                    // Ten spare rows beyond the spawn count, even when that count is zero.
                    scaledFrames = new Image[spawnCount + 10][];
                    scaledFrameOffsets = new byte[spawnCount + 10][];
                    isFull = true;
                    timeLimit = 10000;
                    // Per-gear tables are fixed here, not read from the level file.
                    viewCameraHeights = new int[4];
                    viewCameraHeights[0] = 500;
                    viewCameraHeights[1] = 500;
                    viewCameraHeights[2] = 480;
                    viewCameraHeights[3] = 470;
                    viewFocalLengths = new int[4];
                    viewFocalLengths[0] = 130;
                    viewFocalLengths[1] = 130;
                    viewFocalLengths[2] = 120;
                    viewFocalLengths[3] = 115;
                    viewHorizonShifts = new int[4];
                    viewHorizonShifts[0] = 0;
                    viewHorizonShifts[1] = 0;
                    viewHorizonShifts[2] = 10;
                    viewHorizonShifts[3] = 20;
                    GameUtil.close();
                } catch (Exception ignored) {
                }
                // These overrides run even when the read above stopped early.
                if (sceneryParams[0] == 3) {
                    skyDepth = 1024;
                }
                if (sceneryParams[0] == 4) {
                    skyDepth = 1024;
                }
                if (sceneryParams[1] == 9) {
                    skylineDepth = 512;
                }
                break;
            case 4:
                GameUtil.open("/4");
                backImage = GameUtil.loadImage(sceneryParams[0]);
                skylineSprite = createSprite(sceneryParams[1], true, 0, -1);
                // Holds one 64×16 texture, 1024 pixels.
                roadTexels = new int[1024];
                roadTextureImages = new Image[1];
                // Widths 22, 30, … 614 give exactly 75 strips per slot.
                roadStrips = new Image[2][75];
                index = 0;
                break;
            case 5:
                // roadTextureImages has one element, so index must be 0 here.
                roadTextureImages[index] = GameUtil.loadImage(sceneryParams[2 + index]);
                index = 0;
                break;
            case 6:
                // The texture is read as 64 pixels per row, 16 rows. The source image is dropped
                // right after to free memory before the strips are built.
                shiftImageRows(roadTextureImages[index], roadTexels, 0, 64, 0, 0, 64, 16);
                roadTextureImages[index] = null;
                System.gc();
                // Strips go into the slot at the current index, and index then advances.
                int slot = index++;
                int[] source = roadTexels;
                Image[] strips = roadStrips[slot];
                int farColor = colorSecondary;
                int nearColor = roadFogColor;
                int nearLimit = sceneryParams[5];
                int farLimit = sceneryParams[6];
                int scale = sceneryParams[4];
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
                    int[] target = pixelScratch;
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
                        // meet exactly. pixelScratch must hold two rows of the widest strip, 2×614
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
                    strips[stripIndex++] = Image.createRGBImage(pixelScratch, width, 2, false);
                }
                break;
            case 7:
                // A null strip leaves its width at 0. Like step 3, this divides by laneCount.
                stripLaneWidths = new short[75];
                for (int g = 0; g < 75; g++) {
                    if (roadStrips[0][g] != null)
                        stripLaneWidths[g] = (short) (roadStrips[0][g].getWidth() / laneCount);
                }
                // sceneryParams and roadTexels are freed here, so every step that reads them must
                // come earlier.
                sceneryParams = null;
                roadTexels = null;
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
                // Entries set in spritesToLoad select which widgets step 13 loads.
                spritesToLoad[4] = true;
                spritesToLoad[5] = true;
                spritesToLoad[45] = true;
                spritesToLoad[46] = true;
                break;
            case 11:
                spritesToLoad[29] = true;
                spritesToLoad[31] = true;
                break;
            case 12:
                player = new Body(0);
                carSpriteSlot = loadCar(carTable[raceSetup[0]][0], player);
                spritesToLoad[carSpriteSlot] = true;
                if (carOverlaySlot > 0) {
                    spritesToLoad[carOverlaySlot] = true;
                }
                trafficCars = new Body[2];
                for (int a = 0; a < 2; a++)
                    trafficCars[a] = new Body(4);
                if (hasPartner) {
                    spritesToLoad[3] = true;
                    partnerCar = new Body(2);
                    // Holds 12 shorts. Only indices 6 and 9 are set here.
                    partnerCar.stats = new short[12];
                    partnerCar.stats[6] = 95;
                    partnerCar.stats[9] = 160;
                }
                if (hasRival) {
                    rivalCar = new Body(1);
                    rivalCar.copyFrom(player);
                    // Halves the copied value at index 9.
                    rivalCar.stats[9] = (short) (rivalCar.stats[9] / 2);
                }
                System.gc();
                spritesToLoad[1] = true;
                index = 0;
                // Left open for the sprite loads in step 13.
                GameUtil.open("/5");
                break;
            case 13:
                // Loads one marked sprite per call. The decrement below repeats this step until
                // all 47 indices have been scanned, and then the resource is closed.
                while (index < 47 && !spritesToLoad[index])
                    index++;
                if (index < 47) {
                    // These three are rendered as soon as they load.
                    if (index == 45 || index == 46 || index == 31) {
                        ensureSprite(index, true);
                        sprites[index].dropBlob();
                    } else
                        ensureSprite(index, false);
                    index++;
                    loadStep--;
                } else {
                    index = 0;
                    GameUtil.close();
                }
                break;
            case 14:
                sprites[5].buildPalette(0, 10, -1, -1);
                // every non-transparent pixel takes the flat HUD colour
                for (int px = 0; px < sprites[5].paletteColors[0].length; px++) {
                    if ((sprites[5].paletteColors[0][px] & 0xff000000) != 0)
                        sprites[5].paletteColors[0][px] = shadowColor;
                }
                sprites[4].buildPalette(0, 0, -1, -1);
                sprites[4].dropBlob();
                sprites[5].buildPalette(0, 0, 9, -1);
                sprites[5].dropBlob();
                break;
            case 15:
                sprites[29].buildPalette(0, 0, -1, -1);
                sprites[29].dropBlob();
                break;
            case 16:
                // fonts[1] becomes the same object as fonts[0].
                fonts[1] = fonts[0];
                activeSprite = sprites[29];
                // The Body statics must be set after step 13 has loaded the widgets.
                Body.carSprite = sprites[carSpriteSlot];
                if (carOverlaySlot > 0) {
                    Body.overlaySprite = sprites[carOverlaySlot];
                } else {
                    Body.overlaySprite = null;
                }
                Body.baseSprite = sprites[4];
                Body.shadowSprite = sprites[5];
                break;
            case 17:
                if (hasRival) {
                    int mp = 0;
                    // When colorCount > 1, this redraws until the choice differs from
                    // carColor. That needs more than one possible value, or the loop keeps
                    // repeating.
                    do
                        mp = GameUtil.random(0, sprites[carSpriteSlot].paletteCount);
                    while (mp == carColor && colorCount > 1);
                    sprites[carSpriteSlot].setPalette(mp);
                    sprites[carOverlaySlot].setPalette(mp);
                    mp = sprites[carSpriteSlot].getAnimFrame(2, 0);
                    buildScaledSprite(0, carSpriteSlot, mp, -1, -1, 4);
                    mp = sprites[carSpriteSlot].getAnimFrame(1, 0);
                    buildScaledSprite(1, carSpriteSlot, mp, -1, -1, 1);
                }
                index = 0;
                break;
            case 18:
                // index was reset in step 17, so this step runs twice before moving on.
                if (++index < 2)
                    loadStep--;
                break;
            case 19:
                Sprite widget = sprites[carSpriteSlot];
                int mp = carColor;
                widget.currentPalette = carColor;
                widget.buildPalette(mp, 0, -1, -1);
                widget.dropBlob();
                if (carOverlaySlot != 0) {
                    sprites[carOverlaySlot].currentPalette = carColor;
                    sprites[carOverlaySlot].buildPalette(mp, 0, -1, -1);
                    sprites[carOverlaySlot].dropBlob();
                }
                break;
            case 20:
                if (hasPartner) {
                    buildScaledSprite(3, 3, 2, -1, -1, 3);
                    buildScaledSprite(2, 3, 1, -1, -1, 3);
                    // Dropped once its frames are assigned to slots 2 and 3.
                    sprites[3] = null;
                }
                System.gc();
                break;
            case 21:
                buildScaledSprite(5, 5, 1, -1, -1, 1);
                loadSprites(true);
                break;
            case 22:
                bannerImage = Image.createImage(320, 30);
                bannerGraphics = bannerImage.getGraphics();
                animIndex = new int[1];
                resetMessages();
                break;
            case 23:
                // spritesToLoad is needed only during loading.
                spritesToLoad = null;
                loadingTip = "";
                System.gc();
                return true;
        }
        // Every step except 23 reaches here. The bar is given the step number and 50.
        drawLoadingScreen();
        drawProgressBar(160, 232, loadStep, 50);
        loadStep++;
        System.gc();
        return false;
    }


    // Drops every reference to the level's data so the garbage collector can reclaim it.
    private static void unloadGame() {
        sceneryParams = null;
        hudState = 0;
        GameUtil.stopSound(0);
        GameUtil.freeChannel(0);
        // Each sound slot from 1 to 21 is unloaded in its own try, so one failing slot does not
        // stop the rest from being released.
        for (int i = 1; i < 22; i++) {
            try {
                GameUtil.unloadSound(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        sliceSegment = null;
        sliceX = null;
        sliceZ = null;
        sliceY = null;
        sliceDirX = null;
        sliceDirZ = null;
        sliceDirY = null;
        sliceScale = null;
        clipBottoms = null;
        clipLefts = null;
        clipWidths = null;
        sliceCarCount = null;
        sliceShadowCount = null;
        // Inner slots are nulled before the outer array is dropped, so no other reference to the
        // outer array keeps the rows reachable.
        if (sliceCars != null) {
            for (int i = 0; i < sliceCars.length; i++) {
                sliceCars[i] = null;
            }
            sliceCars = null;
        }
        if (sliceShadowCars != null) {
            for (int i = 0; i < sliceShadowCars.length; i++) {
                sliceShadowCars[i] = null;
            }
            sliceShadowCars = null;
        }
        sliceScreenX = null;
        sliceScreenY = null;
        sliceScreenW = null;
        backImage = null;
        skylineSprite = null;
        segmentCurves = null;
        segmentSlopes = null;
        segmentLanes = null;
        barrierColors = null;
        barrierWidths = null;
        barrierHeights = null;
        spawnX = null;
        spawnStates = null;
        stripLaneWidths = null;
        if (spawnSprites != null) {
            for (int i = 0; i < spawnSprites.length; i++) {
                spawnSprites[i] = null;
            }
            spawnSprites = null;
        }
        if (collisionShapes != null) {
            for (int i = 0; i < collisionShapes.length; i++) {
                collisionShapes[i] = null;
            }
            collisionShapes = null;
        }
        dataBytes = null;
        shortA = null;
        objectTypes = null;
        segmentFlags = null;
        if (roadStrips != null) {
            for (int i = 0; i < roadStrips.length; i++) {
                if (roadStrips[i] != null) {
                    for (int j = 0; j < roadStrips[i].length; j++) {
                        roadStrips[i][j] = null;
                    }
                }
                roadStrips[i] = null;
            }
            roadStrips = null;
        }
        shapePartCounts = null;
        shapeKeys = null;
        if (shapeParts != null) {
            for (int i = 0; i < shapeParts.length; i++) {
                if (shapeParts[i] != null) {
                    for (int j = 0; j < shapeParts[i].length; j++) {
                        shapeParts[i][j] = null;
                    }
                    shapeParts[i] = null;
                }
            }
            shapeParts = null;
        }
        viewCameraHeights = null;
        viewFocalLengths = null;
        viewHorizonShifts = null;
        Body.vertexCache = null;
        Body.edgeCache = null;
        Body.faceCache = null;
        activeSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        // The rival and ghost are released only when their mode flags are set; otherwise the
        // references are left untouched.
        if (hasPartner && partnerCar != null) {
            partnerCar.release();
            partnerCar = null;
        }
        if (hasRival && rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
        }
        if (trafficCars != null) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i] != null) {
                    trafficCars[i].release();
                    trafficCars[i] = null;
                }
            }
            trafficCars = null;
        }
        if (Body.instances != null) {
            for (int i = 0; i < Body.instances.length; i++) {
                Body.instances[i] = null;
            }
            Body.instances = null;
        }
        animIndex = null;
        if (scaledFrameOffsets != null) {
            for (int i = 0; i < scaledFrameOffsets.length; i++) {
                scaledFrameOffsets[i] = null;
            }
            scaledFrameOffsets = null;
        }
        if (scaledFrames != null) {
            for (int i = 0; i < scaledFrames.length; i++) {
                scaledFrames[i] = null;
            }
            scaledFrames = null;
        }
        bannerImage = null;
        bannerGraphics = null;
        GameUtil.freeCaches();
        // Every sprite slot from 0 to 46 except index 30 is released and cleared; slot 30 survives
        // unloading.
        for (int i = 0; i < 47; i++) {
            if (i != 30) {
                if (sprites[i] != null) {
                    sprites[i].release();
                }
                sprites[i] = null;
            }
        }
        sideStyleOffsets = null;
        sideStyleSides = null;
        sideStyleColors = null;
        Body.templates = null;
        // Runs after all references are cleared so the collector can reclaim the whole level at
        // once.
        System.gc();
    }

    private static void loadLevelData() {
        // Nothing to load: LevelData's tables are constants; the menu and race loaders read the packs.
    }

    // Runs one loading step per call; returns true once the last step is done.
    private static boolean loadNext() {
        // Collects before every step so each step's allocations start from as much free heap as
        // possible.
        System.gc();
        switch (loadStep) {
            // Stages 0 and 2 fall to the default branch and only advance the counter.
            case 1:
                loadLevelData();
                break;
            case 3:
                {
                    GameUtil.open("/4");
                    break;
                }
            case 4:
                titleSprite = new Sprite();
                titleSprite = createSprite(1, false, 0, -1);
                break;
            case 5:
                {
                    GameUtil.open("/5");
                    break;
                }
            case 6:
                ensureSprite(31, true);
                break;
            // The last stage returns without advancing loadStep, so a further call would run
            // stage 7 again.
            case 7:
                ensureSprite(35, true);
                return true;
            default:
                break;
        }
        loadStep++;
        return false;
    }

    private static int pickRaceMusic() {
        return GameUtil.random(1, 5);
    }

    // A new shake replaces the running one only if that one is over or has no higher priority.
    static void startShake(int duration, int amplitudeX, int amplitudeY, int priority) {
        // Equal priority counts as "not higher", so a new shake of the same priority restarts the
        // running one.
        if (shakeTimer <= 0 || shakePriority <= priority) {
            shakeDuration = duration;
            shakeAmplitudeX = amplitudeX;
            shakeAmplitudeY = amplitudeY;
            shakePriority = priority;
            // The step restarts at 1 and the timer at the full duration for every accepted shake.
            shakeSign = 1;
            shakeTimer = duration;
        }
    }

    private static void stopShake() {
        shakeTimer = 0;
        // Moving back to (0,0) undoes any offset the shake left on the Graphics.
        translateTo(0, 0);
    }

    private static void translateTo(int x, int y) {
        // Graphics.translate adds to the current origin, so only the difference is applied;
        // originX/originY hold the absolute offset. Example: from (3,2), translateTo(0,0) translates
        // by (-3,-2).
        graphics.translate(x - originX, y - originY);
        originX = x;
        originY = y;
    }

    private static void resetClip() {
        setClip(0, 0, 320, 240);
    }

    private static void setClip(int x, int y, int width, int height) {
        // Screen coordinates are turned into the translated space by subtracting the current
        // offset.
        Sprite.setClip(graphics, 0 - originX, y - originY, 320, height);
    }

    private static void initHud(int mode, int flags) {
        drawFlags = flags;
        // The state is set before 0x800 is added, and the bars start at 0, so they grow toward
        // their targets.
        setHudState(0);
        drawFlags |= 0x800;
        boostBarWidth = sprites[45].getFrameWidth(0);
        sprites[45].loadFrame(0);
        int energyPercent = percent(boostMarkPart, boostMarkWhole, 2048) * 3;
        int boostPercent = percent(boostSpanPart, boostSpanWhole, 2048);
        // A percentage becomes a pixel length. Example: boostPercent 50 with boostBarWidth 80 gives
        // boostBarSpan 40.
        boostBarMark = energyPercent * boostBarWidth / 100;
        boostBarSpan = boostPercent * boostBarWidth / 100;
        boostBarFill = 0;
        lastScore2 = 0;
        // The counter starts from zero in the fixed-point form returned by toFixed.
        scoreTarget = scoreShown = GameUtil.toFixed(0);
        Cursor node = new Cursor(sprites[46], 0, 0, null);
        speedAnim = node;
        Cursor created = node;
        node.animation = 0;
        created.frame = 0;
        created.frameId = created.sprite.getAnimFrame(created.animation, created.frame);
        created.finished = false;
    }

    // Gives value as a whole percentage of max. The division runs in 1/4096 units and half is
    // added before they are dropped, so 2048 rounds to the nearest percent: 4 of 8 gives 50.
    private static int percent(int value, int max, int half) {
        return ((value << 12) / max * 100 + half) >> 12;
    }

    private static void drawHudBackground() {
        // The lap and time boxes are plates of their own; the speed digits and the place stand on
        // the road's sky, so one plate in the boxes' colour backs them both.
        if (hudState != 0) {
            graphics.setColor(sprites[46].paletteColors[0][1]);
            Sprite.fillRect(graphics, 244, 1, 76, 46);
        }
    }

    private static void drawHud() {
        // While the HUD is in state 1, every section is redrawn each frame.
        if (hudState == 1) {
            hudDrawn = false;
        }
        translateTo(0, 0);
        setClip(0, 0, 320, 240);
        // After a full redraw the flags fall back to baseFlags plus 0x800. dirty is set
        // here so the static parts below are also drawn this frame.
        if (dirty || !hudDrawn) {
            drawHudBackground();
            drawFlags = (drawFlags = baseFlags) | 0x800;
            resumePending = false;
            hudDrawn = false;
            dirty = true;
        }
        drawSoundIcon();
        // In state 0 only the frame is drawn, never the sections.
        if (hudState == 0) {
            return;
        }
        if ((drawFlags & 1) != 0 && gameMode != 1) {
            graphics.setColor(skyColor);
            if (gameMode != 4) {
                // playerPlace is zero-based, so the first place uses frame 1.
                int place = playerPlace + 1;
                sprites[46].drawFrame(graphics, place, 275, 27, 0);
                if (dirty || !hudDrawn) {
                    fonts[0].setPalette(1);
                    sprites[46].drawFrame(graphics, 37, 288, 27, 0);
                }
                int racers;
                if (gameMode == 3 && player.lap != 0) {
                    // In mode 3 the shown racer count drops as the player's lap grows. Example:
                    // rivalCount 6 and lap 2 give 5.
                    racers = rivalCount - player.lap + 1;
                } else {
                    racers = rivalCount;
                }
                if (dirty || !hudDrawn || gameMode == 3) {
                    sprites[46].drawFrame(graphics, racers + 11, 298, 30, 0);
                }
            }
            clearHudFlag(1);
        }
        // The bar is drawn only when its fill changed or the HUD has not been fully drawn yet.
        if ((drawFlags & 8) != 0 && (boostBarFill != boostBarDrawn || !hudDrawn)) {
            int top = 39;
            if (gameMode == 1 && inChallenge) {
                top = 20;
            } else if (gameMode == 4) {
                top = 20;
            }
            int barY = top;
            int fill = boostBarFill;
            sprites[45].setPalette(0);
            if (dirty || !hudDrawn) {
                sprites[45].drawFrame(graphics, 0, 0, barY, 0);
            }
            // Frame 1 is first drawn whole in palette 0 as the empty bar, then drawn again
            // coloured over it.
            sprites[45].drawFrame(graphics, 1, 0, barY, 0);
            // The colour follows the energy level: below half uses palette 1, from half up to just
            // below full uses palette 3, and full uses palette 2.
            if (Body.energy < Body.maxEnergy / 2) {
                sprites[45].setPalette(1);
            } else if (Body.maxEnergy / 2 <= Body.energy && Body.energy < Body.maxEnergy) {
                sprites[45].setPalette(3);
            } else {
                sprites[45].setPalette(2);
            }
            // Shifting the coloured bar left by the empty part leaves only the filled length on
            // screen. Example: boostBarWidth 80 and fill 30 draw it at x = -50, so 30 pixels show.
            sprites[45].drawFrame(graphics, 1, 0 - (boostBarWidth - fill), barY, 0);
            boostBarDrawn = boostBarFill;
        }
        if ((drawFlags & 0x10) != 0) {
            if ((drawFlags & 0x4000) != 0) {
                if (scoreShown != scoreDrawn || !hudDrawn) {
                    drawScoreLabel(319 + hudSlideOffset, 1);
                    scoreDrawn = scoreShown;
                }
            } else if (scoreShown != scoreDrawn || !hudDrawn) {
                drawScoreLabel(319 + hudSlideOffset, 4);
                scoreDrawn = scoreShown;
            }
        }
        if ((drawFlags & 0x4000) != 0 && (drawFlags & 0x1000) != 0) {
            if ((drawFlags & 0x10) != 0) {
                drawScore(0 + hudSlideOffset, 20);
            } else {
                drawScore(0 + hudSlideOffset, 1);
            }
        }
        if ((drawFlags & 0x100) != 0) {
            int x = 0 + hudSlideOffset;
            int left = x;
            if (!inChallenge && gameMode != 4) {
                sprites[46].drawFrame(graphics, 25, left, 20, 0);
                formatTime(raceTime, true, true, false);
                fonts[0].drawString(graphics, "" + textBuffer, left + 3, 25, 0);
            }
        }
        if (gameMode == 1) {
            if (inChallenge) {
                drawTimeList(238, 21);
            } else {
                int target;
                if (targetRank == 0) {
                    sprites[46].drawFrame(graphics, 38, 266, 33, 0);
                    target = tierTargets[0];
                } else if (targetRank == 1) {
                    sprites[46].drawFrame(graphics, 39, 266, 33, 0);
                    target = tierTargets[1];
                } else {
                    sprites[46].drawFrame(graphics, 40, 266, 33, 0);
                    target = tierTargets[2];
                }
                fonts[0].setPalette(4);
                formatTime(target, true, false, false);
                graphics.setColor(skyColor);
                Sprite.fillRect(graphics, 280, 29, 40, 10);
                fonts[0].drawString(graphics, "" + textBuffer, 283, 33, 6);
                fonts[0].setPalette(1);
            }
            // remaining is in toFixed form; ">> 12" keeps its whole part. A course limit of
            // 60 fires the warning at 10, 30 and 50 left.
            if (inCup) {
                int remaining = GameUtil.toFixed(LevelData.timeLimits[trackIndex][2]) - raceTime;
                fonts[0].setPalette(1);
                for (int i = 0; i < 3; i++) {
                    if (remaining >> 12 == LevelData.timeLimits[trackIndex][2] / 3 * i + 10) {
                        showBanner(GameUtil.getText(51), 8192, 0);
                    }
                }
            }
        }
        if (gameMode == 4) {
            if (inChallenge) {
                drawValueList(278, 21);
            } else {
                int target;
                if (targetRank > 2) {
                    sprites[46].drawFrame(graphics, 40, 250, 32, 0);
                    target = tierTargets[2];
                } else if (targetRank > 1) {
                    sprites[46].drawFrame(graphics, 39, 250, 32, 0);
                    target = tierTargets[1];
                } else {
                    sprites[46].drawFrame(graphics, 38, 250, 32, 0);
                    target = tierTargets[0];
                }
                int tens = carsPassed / 10;
                int ones = carsPassed % 10;
                if (tens > 0) {
                    sprites[46].drawFrame(graphics, tens, 267, 28, 0);
                }
                int onesX = 267 + (3 + 2 * sprites[46].getFrameWidth(tens));
                sprites[46].drawFrame(graphics, ones, onesX, 28, 0);
                sprites[46].drawFrame(graphics, 37, 291, 27, 0);
                sprites[46].drawFrame(graphics, target + 10, 303, 30, 0);
            }
            int timeLeft;
            // The time left is clamped so it never shows a negative value.
            formatTime((timeLeft = raceTimeLimit - raceTime) > 0 ? timeLeft : 0, true, true, false);
            sprites[46].drawFrame(graphics, 25, 0, 1, 0);
            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, "" + textBuffer, 2, 6, 0);
        }
        if (gameMode == 6) {
            // Shows the negated elapsed time, which becomes 0 once raceTime is no longer
            // negative.
            formatTime(-raceTime > 0 ? -raceTime : 0, true, true, false);
            fonts[0].setPalette(4);
            fonts[0].drawString(graphics, "" + textBuffer, 160, 6, 17);
            fonts[0].setPalette(1);
        }
        if ((drawFlags & 0x200) != 0 && gameMode != 4) {
            int x = 0 + hudSlideOffset;
            int left = x;
            int lap;
            // The shown lap stays within 1 to lapCount: lap 0 shows as 1, and laps past the last
            // show as lapCount.
            if ((lap = player.lap) == 0) {
                lap = 1;
            } else if (player.lap > lapCount) {
                lap = lapCount;
            }
            sprites[46].drawFrame(graphics, 27, left, 1, 0);
            String lapText = GameUtil.getText(20) + " " + lap + " / " + lapCount;
            fonts[0].drawString(graphics, lapText, left + 3, 6, 0);
            clearHudFlag(512);
        }
        if ((drawFlags & 0x1000) != 0) {
            int y = 1 + hudSlideOffset;
            int speed = toSpeedUnits(player.speed);
            int targetSpeed = toSpeedUnits(player.targetSpeed);
            // Unless crashed is set, a speed less than 10 above the target is shown as the
            // target.
            if (speed > targetSpeed && speed - targetSpeed < 10 && !crashed) {
                speed = targetSpeed;
            }
            if (speed < 0) {
                speed = 0;
            }
            shownSpeed = speed;
            sprites[46].drawFrame(graphics, 20, 278, y, 0);
            sprites[46].drawFrame(graphics, metricUnits ? 22 : 23, 285, y + 3, 0);
            // Leading zeros are hidden. Example: 105 draws 1, 0 and 5, while 7 draws only the ones
            // digit.
            int hundreds = speed / 100;
            int tens = (speed - hundreds * 100) / 10;
            int ones = speed % 10;
            if (hundreds > 0) {
                // The extra node is drawn only at three-digit speeds, and only in the blink phase.
                if (randomChance()) {
                    Cursor node = speedAnim;
                    int nodeY = y + 38;
                    int nodeX = 332;
                    Cursor moved = node;
                    node.x = nodeX;
                    moved.y = nodeY;
                    Cursor drawn;
                    if ((drawn = speedAnim).animation >= 0) {
                        Graphics g = graphics;
                        Cursor current = drawn;
                        if (drawn.sprite != null) {
                            int drawX = current.x;
                            int drawY = current.y;
                            // Node positions are relative to their parents.
                            for (Cursor parent = current.parent; parent != null; parent = parent.parent) {
                                drawX += parent.x;
                                drawY += parent.y;
                            }
                            // A frame id is used first, then a whole animation, then a plain
                            // frame. A node with none of them draws nothing.
                            if (current.frameId >= 0) {
                                current.sprite.drawAnimFrame(g, current.animation, current.frame, drawX, drawY, 0);
                            } else if (current.animation >= 0) {
                                current.sprite.drawAnimation(g, current.animation, drawX, drawY, 0);
                            } else if (current.frame >= 0) {
                                current.sprite.drawFrame(g, current.frame, drawX, drawY, 0);
                            }
                        }
                    }
                }
                sprites[46].drawFrame(graphics, digitFrames[hundreds], 248, y + 4, 0);
            }
            if (tens > 0 || hundreds > 0) {
                sprites[46].drawFrame(graphics, digitFrames[tens], 259, y + 4, 0);
            }
            sprites[46].drawFrame(graphics, digitFrames[ones], 270, y + 4, 0);
            zoomNow = zoomTarget;
            clearHudFlag(4096);
        }
        if ((drawFlags & 0x2000) != 0) {
            int x = 160 - hudSlideOffset;
            int center = x;
            if (msgIndex > 0) {
                // The bonus text shows until msgTimer runs out. Then animation 0 plays one frame
                // per call, and msgIndex -1 hides it.
                if (msgTimer > 0) {
                    sprites[29].drawFrame(graphics, 4, center, 50, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(graphics, getLocalizedText(msgIndex), center, 54, 17);
                    msgTimer -= frameTicks;
                } else {
                    int frameCount = sprites[29].getAnimFrameCount(0);
                    sprites[29].drawAnimFrame(graphics, 0, msgFrame++, center, 50, 0);
                    if (msgFrame >= frameCount) {
                        msgIndex = -1;
                    }
                }
            }
        }
        if (message != null && !raceOver) {
            int delta = frameTicks;
            // A duration of 0 keeps the message until it is replaced. Time only accumulates while
            // the game is not paused.
            if (bannerDuration > 0 && (bannerTime += delta) >= bannerDuration) {
                message = null;
                bannerDuration = 0;
                bannerTime = 0;
            }
            if (message != null) {
                setScreenClip(0, 0, 320, 240);
                Sprite.drawImage(graphics, bannerImage, 160, 50, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // A lower index is a better place, so the message appears each time the player reaches a
        // new best place.
        if (playerPlace < bestPlace) {
            bestPlace = playerPlace;
            showBanner(GameUtil.getText(32), 8192, 0);
        }
        // Only once the HUD has settled are later frames limited to the parts that changed.
        if (hudState == 2) {
            hudDrawn = true;
        }
        // From frame 108 on, the HUD frame is drawn again on top of the sections.
        if (currentScreen >= 108) {
            drawSoundIcon();
        }
    }

    private static void clearHudFlag(int flag) {
        // Flags are cleared only once the HUD has settled, so during states 0 and 1 the flagged
        // sections keep redrawing.
        if (hudState == 2) {
            drawFlags &= ~flag;
        }
    }

    private static boolean isHudSettled(int flag) {
        // The flag argument is not used; only the HUD state decides the result.
        if (2 == hudState) {
            return true;
        }
        return false;
    }

    private static void setHudState(int state) {
        switch (state) {
            case 0:
            case 1:
                // States 0 and 1 reset the slide offset and use slide speed 800; state 2 stops the
                // slide.
                hudSlideOffset = 0;
                hudSlideTime = 800;
                break;
            case 2:
                hudSlideOffset = 0;
                hudSlideTime = 0;
                break;
            default:
                break;
        }
        hudState = state;
    }

    private static void updateHud(int dt) {
        if(player.segment != lastSegment) {
            lastSegment = player.segment;
        }

        switch(hudState) {
        case 1:
            hudSlideTime -= dt;
            hudSlideOffset = 0 * hudSlideTime / 800;
            if(hudSlideTime <= 0) {
                hudSlideTime = 0;
                setHudState(2);
            }
            break;
        case 2:
            if((drawFlags & 8) != 0) {
                if(player.finished) {
                    crashed = false;
                    Body.onFinish();
                } else {
                    // Progress scaled to 0..boostBarWidth and capped at it; progress 50 of 200 with
                    // boostBarWidth 100 gives 25.
                    boostBarFill = Body.energy * boostBarWidth / Body.maxEnergy;
                    if(boostBarFill > boostBarWidth) {
                        boostBarFill = boostBarWidth;
                    }

                    if(Body.bestCount > 0){
                            boostBarMark = Body.bestProgress * boostBarWidth / Body.maxEnergy;
                    }else{
                        boostBarMark = boostBarFill;
                    }
                }
            }

            // scoreShown counts up toward scoreTarget by scoreStep per frame and never passes it;
            // for example, 90 toward 100 in steps of 4 gives 94, 98, then 100.
            if((drawFlags & 0x10) != 0 && scoreTarget > scoreShown && (scoreShown += scoreStep) > scoreTarget) {
                scoreShown = scoreTarget;
            }

            if((drawFlags & 0x800) != 0 && !raceOver) {
                if(player.distance < player.finishDistance) {
                    finishMessageShown = false;
                    finishMessageTime = 0L;
                }

                if(player.airHeight <= 0) {
                    airStreak = 0;
                }

                if(bestPlace == -1) {
                    bestPlace = playerPlace;
                }

                if(player.boostState == 0) {
                    boostStreak = 0;
                }

                // One branch runs per frame, in this order: a skipped frame, a lower playerPlace, an
                // airborne segment change, a bonus segment change, then the finish timeout.
                if(skipNext) {
                    skipNext = false;
                } else if(playerPlace < bestPlace) {
                    bestPlace = playerPlace;
                    showMessage(0, GameUtil.getText(32) + "\\0", Config.messageTime, 50, 1);
                } else if(player.airHeight > 0 && !player.finished) {
                    if(player.segment != lastAirSegment) {
                        lastAirSegment = player.segment;
                        ++airStreak;
                        showMessage(1, "", Config.messageTime, 50, 2);
                    }
                } else if(player.boostState != 0) {
                    // lastBoostSegment makes the bonus message fire once per segment; points are 100 past
                    // boostPointsDistance and 50 otherwise.
                    if(player.segment != lastBoostSegment) {
                        lastBoostSegment = player.segment;
                        ++boostStreak;
                        ++boostSegmentTotal;
                        int points = player.distance > boostPointsDistance?100:50;
                        showMessage(2, "", Config.messageTime, points, 2);
                    }
                } else if(player.distance >= player.finishDistance && !finishMessageShown) {
                    // The deadline is set on the first frame at or past finishDistance; dropping
                    // back below it clears the deadline, so the message needs three seconds held
                    // past that distance.
                    if(finishMessageTime == 0L) {
                        finishMessageTime = System.currentTimeMillis() + 3000L;
                    }

                    if(System.currentTimeMillis() >= finishMessageTime) {
                        finishMessageShown = true;
                        showMessage(3, "", Config.messageTime, 50, 1);
                    }
                }

                // When the timer runs out, collected points are paid out and priority drops to -1,
                // so the next message of any priority is accepted.
                if(messageTimer > 0) {
                    messageTimer -= frameTicks;
                } else {
                    if((drawFlags & 16) != 0 && messagePoints > 0) {
                        addScore(messagePoints);
                        messagePoints = 0;
                    }

                    messagePriority = -1;
                    messageKind = -1;
                }
            }

            if((drawFlags & 4096) != 0) {
                int step = dt;
                scrollX = Config.baseScroll;
                int stage;
                // Stage is raised to at least 1 so checkpoints[stage - 1] is a valid index.
                if((stage = Body.playerLap) < 1) {
                    stage = 1;
                }

                int start = player.checkpoints[stage - 1];
                int end = player.checkpoints[stage];
                if(stage > 1) {
                    // Past stage 1 the span starts halfway back to the checkpoint before;
                    // checkpoints 0, 1000, 2000 in stage 2 give start 500 and end 2000.
                    start -= (start - player.checkpoints[stage - 2]) / 2;
                }

                int offset;
                // Progress through the stage, scaled to the range 0 to -baseScroll and clamped to
                // it, so scrollX runs from baseScroll at start to 0 at end; with baseScroll -80,
                // start 500, end 2000 and distance 1250, the offset is 750*80/1500 = 40.
                if((offset = (player.distance - start) * (0 - Config.baseScroll) / (end - start)) > 0 - Config.baseScroll) {
                    offset = 0 - Config.baseScroll;
                } else if(offset < 0) {
                    offset = 0;
                }

                scrollX += offset;
                scrollX = interpolate(greenLightTime, scrollX, step * 5);
                // distance before the checkpoint at which the scroll starts to wobble
                int margin = Body.playerLap == 0?4096:(player.checkpoints[Body.playerLap] - (Body.playerLap == 1?player.checkpoints[Body.playerLap - 1]:player.checkpoints[Body.playerLap - 1] - (player.checkpoints[Body.playerLap - 1] - player.checkpoints[Body.playerLap - 2] >> 1))) * 6 / 100;
                if(player.distance >= end - margin) {
                    // For non-negative raceFrames this adds a multiple of 8 from 0 to 56;
                    // raceFrames 9 gives 72 % 64 = 8.
                    scrollX += (raceFrames << 3) % 64;
                }

                // This branch runs only when GameUtil.random(boostBarWidth) returns 0.
                if(randomChance()) {
                    Cursor cursor = speedAnim;
                    // A negative tick stops the animation, and a zero frame duration holds the
                    // current frame.
                    if(cursor.tick >= 0) {
                        int duration;
                        if((duration = cursor.sprite.getAnimFrameTime(cursor.animation, cursor.frame)) != 0) {
                            ++cursor.tick;
                            if(duration <= cursor.tick) {
                                cursor.tick = 0;
                                ++cursor.frame;
                                // Past the last frame the animation wraps to frame 0 unless
                                // holdLast is set, which ends this update here.
                                if(cursor.frame >= cursor.sprite.getAnimFrameCount(cursor.animation)) {
                                    if(cursor.holdLast) {
                                        cursor.frame = cursor.sprite.getAnimFrameCount(cursor.animation) - 1;
                                        return;
                                    }

                                    cursor.frame = 0;
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    private static void drawScore(int x, int y) {
        int distance;
        if(dirty) {
            sprites[46].drawFrame(graphics, 25, x, y, 0);
            fonts[0].drawString(graphics, getLocalizedText(22), x + 48, y + 2, 24);
            fonts[0].drawString(graphics, getLocalizedText(23), x + 48, y + 14, 24);
            fonts[0].drawString(graphics, "" + toSpeedUnits(0), x + 50, y + 14, 20);
        }

        if((distance = toSpeedUnits(player.distance)) < 0) {
            distance = 0;
        }

        // Past 30, changes under 10 from shownSpeed are not redrawn unless dirty.
        if(distance > 30 && Math.abs(distance - shownSpeed) < 10 && !dirty) {
            return;
        }

        if(dirty || 0 != redrawFlag) {
            Sprite.setClip(graphics, x + 50, y, 20, sprites[46].getFrameHeight(25) / 2);
            sprites[46].drawFrame(graphics, 25, x, y, 0);
            fonts[0].drawString(graphics, "" + distance, x + 50, y + 2, 20);
            redrawFlag = 0;
            // The clip goes back to the full 320x240 screen.
            Sprite.setClip(graphics, 0, 0, 320, 240);
        }
    }

    private static int layoutMenuHeader(int rows, int x, int y, int titleId) {
        // Rows plus a title line at 18 px each and 20 px padding, centred in 240 and moved down
        // 25; 4 rows give 110 and a top of 90.
        int top = 18 * (rows + 1) + 16 + 4;
        top = (240 - top) / 2 + 25;
        graphics.setColor(0);
        try {
            if(titleId >= 0) {
                GameUtil.getText(titleId);
            }

            GameUtil.getText(15);
        } catch (Exception e) {
            ;
        }

        return top;
    }

    private static void drawSoundIcon() {
        // The icon is hidden only while paused with a save slot present.
        if(raceOver && inCareer) {
            return;
        }

        sprites[31].drawFrame(graphics, 8, 1, 238, 0);
    }

    private static void drawListRows(int x, int y) {
        for(int row = 0; row < tierCount; ++row) {
            graphics.setColor(0);
            fillRect(x, y + row * 14, 12, 14);
            graphics.setColor(4144959);
            // Mode 1 draws a 70 px value cell and mode 4 a 30 px one; other modes draw only the 12
            // px number cell.
            if(gameMode == 1) {
                fillRect(x + 12, y + row * 14, 70, 14);
            } else if(gameMode == 4) {
                fillRect(x + 12, y + row * 14, 30, 14);
            }
        }
    }

    private static void drawTimeList(int x, int y) {
        int first = 0;
        // The list always draws at 238,21 whatever x and y are. Past tier 2 it starts at row 1 so
        // the current row stays on screen.
        drawListRows(238, 21);
        if(targetRank > 2) {
            first = 1;
        }

        for(int row = first; row < first + tierCount; ++row) {
            if(targetRank == row) {
                graphics.setColor(16711680);
                fillRect(238, 21 + (row - first) * 14, 12, 14);
                fonts[0].setPalette(2);
                fonts[0].drawString(graphics, "" + (row + 1), 238 + 6, 21 + 1 + (row - first) * 14, 1 | 16);
                formatTime(raceTime, true, true, false);
                fonts[0].drawString(graphics, "" + textBuffer, 238 + 15, 21 + 1 + (row - first) * 14, 4 | 16);
                fonts[0].setPalette(1);
            } else {
                int value;
                // raceTime is shown at targetRank, and later rows read one entry back,
                // shifting down; with tierTargets 50,40,30 and tier 1, the rows show 50, the value,
                // 40, 30.
                if(targetRank < row) {
                    value = tierTargets[row - 1];
                } else {
                    value = tierTargets[row];
                }

                fonts[0].drawString(graphics, "" + (row + 1), 238 + 6, 21 + 1 + (row - first) * 14, 1 | 16);
                formatTime(value, true, true, false);
                fonts[0].drawString(graphics, "" + textBuffer, 238 + 15, 21 + 1 + (row - first) * 14, 4 | 16);
            }
        }
    }

    private static void drawValueList(int x, int y) {
        int value = 0;
        int notListed = 1;
        drawListRows(278, 21);
        int first;
        if(targetRank > 2) {
            first = 1;
        } else {
            first = 0;
        }

        // If carsPassed is already among the first tierCount entries, later rows are not shifted.
        for(int row = 0; row < tierCount; ++row) {
            if(carsPassed == tierTargets[row]) {
                notListed = 0;
            }
        }

        for(int row = first; row < first + tierCount; ++row) {
            if(row >= targetRank) {
                if(row == targetRank) {
                    value = carsPassed;
                } else if(notListed != 0) {
                    value = tierTargets[row - 1];
                } else {
                    value = tierTargets[row];
                }
            } else {
                value = tierTargets[row];
            }

            if(targetRank == row) {
                graphics.setColor(16711680);
                fillRect(278, 21 + (row - first) * 14, 12, 14);
                fonts[0].setPalette(2);
            }

            fonts[0].drawString(graphics, "" + (row + 1), 278 + 6, 23 + (row - first) * 14, 1 | 16);
            fonts[0].drawString(graphics, "" + value, 278 + 20, 23 + (row - first) * 14, 4 | 16);
            fonts[0].setPalette(1);
        }

    }

    private static void resetMessages() {
        messagePriority = -1;
        messageTimer = 0;
        messagePoints = 0;
        boostStreak = 0;
        messageTicks = 0;
        messageKind = -1;
        // -1 makes the next update take playerPlace as the new baseline.
        bestPlace = -1;
        finishMessageTime = 0L;
        lastAirSegment = 0;
        boostSegmentTotal = 0;
        airStreak = 0;
        skipNext = false;
    }

    private static void showMessage(int kind, String text, int duration, int points, int priority) {
        // A message of lower priority than the current one is dropped; equal or higher replaces it
        // and restarts its timer.
        if(priority < messagePriority) {
            return;
        }

        // a new kind of message pays out the points collected for the previous one
        if(kind != messageKind) {
            if((drawFlags & 0x10) != 0 && messagePoints > 0) {
                addScore(messagePoints);
            }

            messagePoints = 0;
        }

        messageKind = kind;
        messageTicks = 0;
        messagePoints += points;
        messageTimer = duration;
        messagePriority = priority;
        // A message with a text shows it on the banner.
        if (text.length() > 0) {
            showBanner(text, duration, 0);
        }
    }

    public static boolean randomChance() {
        return 0 == GameUtil.random(boostBarWidth);
    }

    public static void showBanner(String text, int x, int y) {
        message = text;
        bannerDuration = 8192;
        bannerTime = 0;
        if(message != null) {
            GameUtil.fillGradient(bannerGraphics, 0, 0, 320, 30, 16711680, 0);
            bannerGraphics.setColor(16777215);
            // The rectangle starts at -3 so its left edge falls outside the 320 px banner.
            bannerGraphics.drawRect(-3, 0, 323, 29);
            message = wrapText(message, 0, 310);
            fonts[0].drawString(bannerGraphics, message, 160, 15, 3);
        }

    }

    private static void addScore(int points) {
        // Points go to the target that scoreShown counts up to, not to scoreShown itself.
        scoreTarget += points;
    }

    private static void drawScoreLabel(int x, int y) {
        graphics.setColor(skyColor);
        fillClipRect(x - 55, y - 2, 55, 13);
        fonts[1].drawString(graphics, scoreShown + GameUtil.getText(40), x, y, 8 | 16);
    }

    private static int interpolate(int a, int b, int t) {
        int start = a;
        int end = b;
        // weight is clamped to [0, 4096] (12-bit fixed point)
        return start + GameUtil.mulFixed(GameUtil.min(GameUtil.max(t, 0), 4096), end - start);
    }

    private static void updatePlayers(int dt) {
        longCurveAhead = false;

        if (shownSpeed != 0 ) {

            boolean signChanges = false;
            if(segmentCurves[player.segment] != 0) {
                // Sound is muted when the current segment bends and each of the next 8 segments
                // bends the same way (product above 0). The index wraps with trackLength.
                for(int ahead = 1; ahead <= 8; ++ahead) {
                    int curve = segmentCurves[(player.segment + ahead) % trackLength];
                    if(segmentCurves[player.segment] * curve <= 0) {
                        signChanges = true;
                        break;
                    }
                }

                if(!signChanges) {
                    longCurveAhead = true;
                }
            }
        } else {
            Body.lastCollision = -1;
        }

        // All bodies move before any collision or steering check, so those checks see this frame's
        // positions.
        player.updateInput(dt);
        player.move(dt);
        if(hasPartner) {
            partnerCar.updatePartner(dt);
            partnerCar.move(dt);
        }

        if(hasRival) {
            rivalCar.updateRival(dt);
            rivalCar.move(dt);
        }

        player.checkCollisions();
        if(!player.finished) {
            if(hasRival && rivalCar.active) {
                rivalCar.checkCollisions();
                rivalCar.steer();
            }

            if(hasPartner && partnerCar.active) {
                partnerCar.steer();
            }
        }

        if(hasRival) {
            if(!raceOver) {
                playerPlace = rivalCar.place;
                // playerPlace is the rival's place plus one while the rival is active and its gap to
                // the player is above -100.
                if(rivalCar.active && rivalCar.gapTo(player) > -100) {
                    ++playerPlace;
                }
            }
        } else {
            playerPlace = 0;
        }

        // A changed playerPlace marks the HUD dirty and fires event 19; flashTimer restarts only
        // when the value went up.
        if(prevPlace != playerPlace) {
            drawFlags |= 1;
            if(prevPlace < playerPlace) {
                flashTimer = 0;
            }

            prevPlace = playerPlace;
            GameUtil.playSound(19, 0, 1);
        }

        horizonY = (horizonShift >> 1) + 110;
        zeroFlag = 0;
        // Eases toward the player's airHeight by dt*5/4096 per frame, clamped to the whole gap; dt
        // 40 closes about 5 percent.
        cameraHeight += Math.min(Math.max(dt * 5, 0), 4096) * (player.airHeight - cameraHeight) >> 12;
        cameraSegment = player.segment;
        // A negative result puts the camera in the previous segment, so 1024 is added and the
        // index steps back with wrap; segmentOffset 300 and cameraPullback 0 give -400, which becomes
        // 624.
        if((cameraSegmentOffset = player.segmentOffset - (700 + cameraPullback)) < 0) {
            cameraSegmentOffset += 1024;
            --cameraSegment;
            if(cameraSegment < 0) {
                cameraSegment += trackLength;
            }

            cameraYaw = -(segmentCurves[player.segment] * player.segmentOffset) >> 10;
            cameraSide = player.sideOffset;
            // The sine table has 2048 steps per turn, so 512 minus an angle reads the cosine;
            // indices are masked to 2047.
            cameraSide -= GameUtil.cosineTable[512 - cameraYaw & 2047] << 10 >> 12;
            cameraSide -= GameUtil.cosineTable[512 - (cameraYaw + segmentCurves[player.segment]) & 2047] * player.segmentOffset >> 12;
        } else {
            cameraYaw = segmentCurves[player.segment] * (1024 - player.segmentOffset) >> 10;
            cameraSide = player.sideOffset;
            cameraSide -= GameUtil.cosineTable[512 - cameraYaw & 2047] * player.segmentOffset >> 12;
        }

        cameraPitch += Math.min(Math.max(dt * 3, 0), 4096) * (segmentSlopes[cameraSegment] - cameraPitch) >> 12;
        int position = cameraHeading + (segmentCurves[player.segment] * player.segmentOffset >> 10);
        // The angle is wrapped to one turn and scaled to the 320 pixel width; a value of 1024
        // gives 160.
        skyScrollX = 320 * ((position << 7) / skyDepth & 2047) >> 11;
        skylineScrollX = 320 * ((position << 7) / skylineDepth & 2047) >> 11;
        position = cameraClimb + (segmentSlopes[player.segment] * player.segmentOffset >> 10);
        int nearTilt = (GameUtil.cosineTable[512 - cameraPitch & 2047] << 13) / skyDepth >> 12;
        int farTilt = (GameUtil.cosineTable[512 - cameraPitch & 2047] << 13) / skylineDepth >> 12;
        skyY = skyBaseY + (position << 2) / skyDepth + horizonShift + nearTilt;
        skylineY = skylineBaseY + (position << 2) / skylineDepth + horizonShift + farTilt;
        int step = dt;
        // screen shake, alternating direction every frame while it fades out
        if(!slowMotion && shakeTimer > 0) {
            // Shake strength falls with shakeTimer, scaled by 4096; shakeSign flips sign so
            // the offset alternates, and the origin returns to 0,0 once shakeTimer runs out.
            int strength = (shakeTimer * shakePriority << 12) / shakeDuration;
            translateTo((shakeAmplitudeX * strength >> 12) * shakeSign, (shakeAmplitudeY * strength >> 12) * shakeSign);
            shakeSign = -shakeSign;
            if((shakeTimer -= step) <= 0) {
                translateTo(0, 0);
            }
        }
    }

    // Projects the next six track slices, fills the road, walls and roadside from near to far,
    // then draws the background, the cars, the scenery objects and the speed lines.
    private static void renderTrack() {
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int seg = cameraSegment;
        int angle = cameraYaw;
        int slope = segmentSlopes[seg] - cameraPitch;
        int x = -cameraSide;
        int z = -cameraSegmentOffset;
        int cameraY = -eyeHeight;
        // The sine table wraps at 2048 (mask 0x7ff), so a full turn is 2048 units and 512 - a
        // gives the cosine; products are shifted right by 12. The player's offset into its segment
        // is scaled by the cosine of that segment's slope to get the camera bounce.
        int bounce = player.segmentOffset * GameUtil.cosineTable[512 - (segmentSlopes[player.segment] - cameraPitch) & 0x7ff] >> 12;
        if (player.segment != cameraSegment) {
            // When the camera segment is not the player's, one whole segment's rise is added.
            // Cosine << 10 >> 12 is a quarter of the cosine, the same dirY >> 2 step each slice
            // takes. For example, a cosine of 4096 adds 1024.
            bounce += GameUtil.cosineTable[512 - (segmentSlopes[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int y = cameraY - (bounce + cameraHeight);
        int roadWidth = roadHalfWidth << 1;
        int dirZ = 0;
        int n;
        // Six slices are projected, one segment each. After the loop n is 6, so every slice array
        // needs at least 7 entries.
        for (n = 0; n < 6; n++) {
            sliceCarCount[n] = 0;
            sliceShadowCount[n] = 0;
            int dirX = -GameUtil.cosineTable[512 - angle & 0x7ff];
            dirZ = GameUtil.cosineTable[angle & 0x7ff] * GameUtil.cosineTable[slope & 0x7ff] >> 12;
            short dirY = GameUtil.cosineTable[512 - slope & 0x7ff];
            sliceSegment[n] = seg;
            sliceX[n] = x;
            sliceZ[n] = z;
            sliceY[n] = y;
            sliceDirX[n] = dirX;
            sliceDirZ[n] = dirZ;
            sliceDirY[n] = dirY;
            int prevX = x - roadHalfWidth;
            int prevZ = z;
            int prevY = y;
            x += dirX >> 2;
            z += dirZ >> 2;
            y += dirY >> 2;
            endX = x - roadHalfWidth;
            endZ = z;
            endY = y;
            sliceScreenW[n] = 0;
            sliceScale[n] = 0;
            // Slices whose far end is nearer than z = 500 keep width and scale 0, and every later
            // pass skips them.
            if (endZ >= 500) {
                // clip the slice start against the near plane
                if (prevZ < 500) {
                    // Linear interpolation to the near plane at z = 500. For example, with prevZ
                    // 300 and endZ 700 the start moves halfway toward the end.
                    prevX = (endX - prevX) * (500 - prevZ) / (endZ - prevZ) + prevX;
                    prevY = (endY - prevY) * (500 - prevZ) / (endZ - prevZ) + prevY;
                    prevZ = 500;
                }
                // The perspective scale is focalLength / z with 12 fractional bits. X is centred
                // on 160 of the 320-pixel screen, and Y is measured up from horizonY.
                int scale = (focalLength << 12) / prevZ;
                int screenY = horizonY - (prevY * scale >> 12);
                int screenX = 160 + (prevX * scale >> 12);
                int screenW = roadWidth * scale >> 12;
                // Rounds up to an even row because the road is drawn two rows at a time. For
                // example, 37 becomes 38 and 38 stays 38.
                int evenY = screenY + 1 & ~1;
                // The minimum width of 22 keeps the strip index (width - 22) >> 3 from going
                // negative.
                if (screenW < 22) {
                    screenX += screenW - 22 >> 1;
                    screenW = 22;
                } else if (screenW > 620) {
                    int excess = screenW - 620;
                    // When the road is wider than 620, half the excess centres the strip. The
                    // other part of the excess follows the camera's side position over the full
                    // road width. For example, with an excess of 100 and cameraSide 0, skyY moves
                    // by 50. A zero roadHalfWidth would divide by zero.
                    screenX += (excess >> 1) + excess * cameraSide / (roadHalfWidth << 1);
                    screenW = 620;
                }
                sliceScreenX[n] = screenX;
                sliceScreenY[n] = evenY;
                sliceScreenW[n] = screenW;
                sliceScale[n] = scale;
            }
            seg++;
            if (seg >= trackLength) {
                seg = 0;
            }
            angle += segmentCurves[seg];
            slope = segmentSlopes[seg] - cameraPitch;
        }
        sliceScreenW[n] = 0;
        sliceScale[n] = 0;
        // The far end of the last slice is projected only when it is past the near plane and the
        // road still heads away (dirZ > 0). Otherwise slice 6 keeps width 0 and slice 5 is not
        // filled.
        if (endZ >= 500 && dirZ > 0) {
            int scale = (focalLength << 12) / endZ;
            int screenY = horizonY - (endY * scale >> 12);
            int screenX = 160 + (endX * scale >> 12);
            int screenW = roadWidth * scale >> 12;
            int evenY = screenY + 1 & ~1;
            sliceX[n] = x;
            sliceZ[n] = z;
            sliceY[n] = y;
            if (screenW < 22) {
                screenX += screenW - 22 >> 1;
                screenW = 22;
            }
            sliceScreenX[n] = screenX;
            sliceScreenY[n] = evenY;
            sliceScreenW[n] = screenW;
            sliceScale[n] = scale;
        }
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdge = 0;
        int rightEdge = 0;
        int continuing = 0;
        int wallLeft = 0;
        int wallRight = 0;
        int drawSeg = cameraSegment;
        roadTopY = 240;
        int clipBottom = 240;
        int clipLeft = 0 - originX;
        int clipWidth = 320;
        int clipRight = clipLeft + 320;
        graphics.setColor(16711680);
        resetClip();
        for (int slice = 0; slice < 6; slice++) {
            int leftDone = 0;
            int rightDone = 0;
            // A slice is drawn only when both its ends projected. Index slice + 1 reaches 6, the
            // extra end point set above.
            if (sliceScreenW[slice] != 0 && sliceScreenW[slice + 1] != 0) {
                clipBottoms[slice] = clipBottom;
                clipLefts[slice] = clipLeft;
                clipWidths[slice] = clipWidth;
                int nearX = sliceScreenX[slice];
                int nearY = sliceScreenY[slice];
                int nearW = sliceScreenW[slice];
                int farX = sliceScreenX[slice + 1];
                int farY = sliceScreenY[slice + 1];
                int farW = sliceScreenW[slice + 1];
                // segmentLanes bits 2-3 count lanes closed on the left and bits 4-5 count lanes
                // closed on the right.
                int leftLanes = segmentLanes[drawSeg] >> 2 & 3;
                int rightLanes = segmentLanes[drawSeg] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearW;
                int roadFarW;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearW = nearW;
                    roadFarW = farW;
                } else if (leftLanes + rightLanes >= laneCount) {
                    roadNearX = nearX + (nearW >> 1);
                    roadFarX = farX + (farW >> 1);
                    roadNearW = 0;
                    roadFarW = 0;
                } else {
                    // Each closed lane removes one laneCount-th of the width. For example, with
                    // nearW 300, three lanes and one closed on the left, the road starts 100
                    // pixels in and is 200 wide.
                    int laneNearW = nearW / laneCount;
                    int laneFarW = farW / laneCount;
                    int cutNear = laneNearW * leftLanes;
                    int cutFar = laneFarW * leftLanes;
                    roadNearX = nearX + cutNear;
                    roadNearW = nearW - (cutNear + laneNearW * rightLanes);
                    roadFarX = farX + cutFar;
                    roadFarW = farW - (cutFar + laneFarW * rightLanes);
                }
                // A change in closed lanes restarts any wall or side run, so its start edges are
                // read again.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    continuing = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = segmentFlags[drawSeg];
                if (nearY >= 0 && farY <= 240) {
                    int depth;
                    int fog;
                    // Fog runs linearly from 0 at fogStart to 256 at depth 6144. For example, with
                    // fogStart 2048 and depth 4096, fog is (2048 << 8) / 4096 = 128.
                    if ((depth = sliceZ[slice]) > fogStart) {
                        fog = (depth - fogStart << 8) / (6144 - fogStart);
                    } else {
                        fog = 0;
                    }
                    // Bits 6-7 of the segment flags pick the side style: 0x80 full walls, 0x40
                    // sloped strips, 0xC0 tunnel. The low bits and bits 4-5 carry details for each
                    // style.
                    if ((flags & 0xc0) == 128) {
                        // full-height side walls
                        if (continuing == 0) {
                            // Bit 0 puts a wall on the left and bit 1 on the right. They are read
                            // only at the start of a run and kept while continuing is 1.
                            wallLeft = (flags & 1) != 0 ? 1 : 0;
                            wallRight = (flags & 2) != 0 ? 1 : 0;
                        }
                        int wallColor = (drawSeg & 1) == 0 ? sideWallColorA : sideWallColorB;
                        int color = blendColor(fogColor, wallColor, fog);
                        graphics.setColor(color);
                        // Walls run from the top of the screen down to the highest road row drawn
                        // so far.
                        int wallHeight = roadTopY;
                        if (wallLeft != 0) {
                            int outer;
                            int inner;
                            if (roadNearX < roadFarX) {
                                outer = roadNearX;
                                inner = roadFarX;
                            } else {
                                outer = roadFarX;
                                inner = roadNearX;
                                // When the road edge moves left with distance, the nearer edge
                                // hides the rest, so this slice's own window starts at it. Its
                                // right edge stays where it was. For example, left 0 and width 320
                                // with inner 40 become left 40 and width 280.
                                if (roadNearX > clipLeft) {
                                    clipWidths[slice] += clipLefts[slice] - inner;
                                    clipLefts[slice] = inner;
                                }
                            }
                            if (inner > clipRight) {
                                inner = clipRight;
                            }
                            if (inner > clipLeft) {
                                // A newly started wall, or one in the nearest slice, reaches the
                                // screen edge. A continuing wall starts from the previous outer
                                // edge.
                                if (continuing == 0 || slice == 0) {
                                    outer = 0 - originX;
                                }
                                if (outer < clipLeft) {
                                    outer = clipLeft;
                                }
                                graphics.fillRect(outer, 0, inner - outer, wallHeight);
                                // Farther slices are clipped to the right of this wall. The right
                                // edge of the running window stays fixed.
                                clipWidth += clipLeft - inner;
                                clipLeft = inner;
                            }
                            leftDone = 1;
                        }
                        if (wallRight != 0) {
                            int outer = roadNearX + roadNearW;
                            int inner;
                            if ((inner = roadFarX + roadFarW) > outer) {
                                int swap = outer;
                                outer = inner;
                                inner = swap;
                                if (swap < clipRight) {
                                    // Same as the left wall but mirrored: this slice's window ends
                                    // at the nearer, inner edge.
                                    clipWidths[slice] = inner - clipLefts[slice];
                                }
                            }
                            if (inner < clipLeft) {
                                inner = clipLeft;
                            }
                            if (inner < clipRight) {
                                if (continuing == 0 || slice == 0) {
                                    outer = 320 - originX;
                                }
                                if (outer > clipRight) {
                                    outer = clipRight;
                                }
                                graphics.fillRect(inner, 0, outer - inner, wallHeight);
                                clipWidth = inner - clipLeft;
                            }
                            rightDone = 1;
                        }
                        continuing = 1;
                    }
                    // clipRight must follow any change that the walls made to clipLeft or
                    // clipWidth.
                    clipRight = clipLeft + clipWidth;
                    // When the far row lies below the near row, the road drops out of sight behind
                    // a crest. Nothing is filled, and objects beyond are clipped above the crest
                    // row.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        clipBottoms[slice] = clipBottom;
                    } else if (nearY >= farY) {
                        int row = nearY;
                        // Drawing starts below the far row but never over rows already drawn
                        // (roadTopY - 2), and at most at 238 so both rows fit in 240.
                        if (nearY >= roadTopY) {
                            row = roadTopY - 2;
                        } else if (row >= 240) {
                            row = 238;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        if (row >= farY && clipWidths[slice] > 0) {
                            int roadColor = (drawSeg & 1) == 0 ? groundColorA : groundColorB;
                            int roadShade = blendColor(roadFogColor, roadColor, fog);
                            if ((flags & 0xc0) == 64) {
                                // sloped roadside strips
                                int side = flags & 0xf;
                                int sideColor = sideStyleColors[side][drawSeg & 1];
                                int sideShade = blendColor(fogColor, sideColor, fog);
                                int sideOffset = sideStyleOffsets[side];
                                int farScale = sliceScale[slice + 1];
                                if (continuing == 0) {
                                    wallLeft = 0;
                                    wallRight = 0;
                                    byte sideFlag = sideStyleSides[side];
                                    int nearOffset = sideOffset * sliceScale[slice] >> 12;
                                    if ((sideFlag & 1) != 0) {
                                        leftEdge = roadNearX - nearOffset;
                                        wallLeft = 1;
                                    }
                                    if ((sideFlag & 2) != 0) {
                                        rightEdge = roadNearX + roadNearW + nearOffset;
                                        wallRight = 1;
                                    }
                                    continuing = 1;
                                }
                                int farOffset = sideOffset * farScale >> 12;
                                int leftBound = 0;
                                if (wallLeft != 0) {
                                    // The side edge carries over from the previous slice's far
                                    // edge. Each slice fills the band between that edge and this
                                    // slice's far edge.
                                    int oldEdge = leftEdge;
                                    int newEdge;
                                    leftEdge = newEdge = roadFarX - farOffset;
                                    int fillColor = sideShade;
                                    int baseColor = roadShade;
                                    int limit = clipLeft;
                                    int top = farY;
                                    int bottom = nearY;
                                    // The inner edge of the side reaches 4 pixels under the road,
                                    // so the road strips drawn afterwards overlap it.
                                    int farInner = roadFarX + 4;
                                    int nearInner = roadNearX + 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int cornerY = bottom;
                                    int cutX;
                                    int cutY;
                                    int outerX;
                                    if (farEdge > nearEdge) {
                                        if (nearEdge < limit) {
                                            // Where the slanted side edge crosses the clip limit,
                                            // the row of the crossing is found by interpolating
                                            // between top and bottom.
                                            cornerY = top + (bottom - top) * (limit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = limit;
                                        }
                                        cutX = nearEdge;
                                        cutY = top;
                                        outerX = farEdge;
                                    } else {
                                        if (farEdge < limit) {
                                            farEdge = limit;
                                        }
                                        cutX = farEdge;
                                        cutY = bottom;
                                        outerX = nearEdge;
                                    }
                                    int innerX;
                                    if ((innerX = Math.max(nearInner, farInner)) > limit) {
                                        if (innerX > outerX) {
                                            graphics.setColor(baseColor);
                                            graphics.fillRect(cutX, top, innerX - cutX, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (outerX > limit) {
                                            graphics.fillTriangle(nearEdge, cornerY, farEdge, top, cutX, cutY);
                                        }
                                        if (cutX > limit) {
                                            graphics.fillRect(limit, top, cutX - limit, bottom - top);
                                        }
                                    }
                                    leftDone = 1;
                                    // The right side uses this bound so its base fill never
                                    // reaches left of the left road edge.
                                    leftBound = Math.max(roadNearX, roadFarX);
                                }
                                if (wallRight != 0) {
                                    int oldEdge = rightEdge;
                                    int newEdge;
                                    rightEdge = newEdge = roadFarX + roadFarW + farOffset;
                                    int fillColor = sideShade;
                                    int baseColor = roadShade;
                                    int limit = clipRight;
                                    int minX = leftBound;
                                    int top = farY;
                                    int bottom = nearY;
                                    int farInner = roadFarX + roadFarW - 4;
                                    int nearInner = roadNearX + roadNearW - 4;
                                    int farEdge = newEdge;
                                    int nearEdge = oldEdge;
                                    int cornerY = bottom;
                                    int cutX;
                                    int outerX;
                                    int cutY;
                                    if (farEdge < nearEdge) {
                                        if (nearEdge > limit) {
                                            cornerY = top + (bottom - top) * (limit - farEdge) / (nearEdge - farEdge) + 1;
                                            nearEdge = limit;
                                        }
                                        cutX = nearEdge;
                                        outerX = farEdge;
                                        cutY = top;
                                    } else {
                                        if (farEdge > limit) {
                                            farEdge = limit;
                                        }
                                        cutX = farEdge;
                                        outerX = nearEdge;
                                        cutY = bottom;
                                    }
                                    int innerX;
                                    if ((innerX = Math.min(nearInner, farInner)) < limit) {
                                        if (innerX < outerX) {
                                            graphics.setColor(baseColor);
                                            if (innerX < minX) {
                                                innerX = minX;
                                            }
                                            graphics.fillRect(innerX, top, cutX - innerX, bottom - top);
                                        }
                                        graphics.setColor(fillColor);
                                        if (outerX < limit) {
                                            graphics.fillTriangle(nearEdge, cornerY, farEdge, top, cutX, cutY);
                                        }
                                        if (cutX < limit) {
                                            graphics.fillRect(cutX, top, limit - cutX, bottom - top);
                                        }
                                    }
                                    rightDone = 1;
                                }
                            }
                            // Sides with no wall or strip get plain ground in the road shade, from
                            // the clip edge to 4 pixels inside the road.
                            if (leftDone == 0) {
                                int fillRight = Math.min(Math.max(roadNearX, roadFarX) + 4, clipRight);
                                if (clipLeft < fillRight) {
                                    graphics.setColor(roadShade);
                                    graphics.fillRect(clipLeft, farY, fillRight - clipLeft, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int fillLeft = Math.max(Math.min(roadNearX + roadNearW, roadFarX + roadFarW) - 4, clipLeft);
                                if (clipRight > fillLeft) {
                                    graphics.setColor(roadShade);
                                    graphics.fillRect(fillLeft, farY, clipRight - fillLeft, nearY - farY);
                                }
                            }
                            // road surface, drawn two rows at a time from pre-scaled strips (16.16 fixed point)
                            int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                            int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                            int rowX = (nearX << 16) + (row - nearY) * stepX;
                            int rowW = (nearW << 16) + (row - nearY) * stepW;
                            int stepX2 = stepX << 1;
                            int stepW2 = stepW << 1;
                            if (leftLanes + rightLanes < laneCount) {
                                Image[] images = roadStrips[0];
                                while (row >= farY) {
                                    int lineWidth = rowW >> 16;
                                    // Strips are indexed by width in steps of 8 from 22. Slice
                                    // widths are clamped to 22..620, so the index runs from 0 to
                                    // (620 - 22) >> 3 = 74, and roadStrips[0] must hold at least
                                    // 75 images.
                                    int strip = lineWidth - 22 >> 3;
                                    int imageWidth;
                                    // Each strip image is centred on the row. Its left edge moves
                                    // left by half of (image width - row width).
                                    int stripLeft = (rowX >> 16) - ((imageWidth = images[strip].getWidth()) - lineWidth >> 1);
                                    // stripLaneWidths gives one lane's width in this strip. Closed
                                    // lanes are cut out of the source region, not drawn over.
                                    int srcX = stripLaneWidths[strip] * leftLanes;
                                    int dstX = stripLeft + srcX;
                                    int srcW = imageWidth - (srcX + stripLaneWidths[strip] * rightLanes);
                                    int over;
                                    // drawRegion does not crop to the slice window here, so the
                                    // source region is trimmed by hand on both sides. Anchor 20 is
                                    // TOP | LEFT.
                                    if ((over = dstX - clipLefts[slice]) < 0) {
                                        srcW += over;
                                        srcX -= over;
                                        dstX = clipLefts[slice];
                                    }
                                    int past;
                                    if ((past = clipLefts[slice] + clipWidths[slice] - (dstX + srcW)) < 0) {
                                        srcW += past;
                                    }
                                    if (srcW > 0) {
                                        graphics.drawRegion(images[strip], srcX, 0, srcW, 2, 0, dstX, row, Graphics.TOP | Graphics.LEFT);
                                    }
                                    row -= 2;
                                    rowX -= stepX2;
                                    rowW -= stepW2;
                                }
                                // The loop ends one step past the last row it drew, so row + 2 is
                                // the topmost road row now on screen.
                                roadTopY = row + 2;
                            } else {
                                // A road with every lane closed draws no strips, but its ground
                                // fill already covers up to farY.
                                roadTopY = farY;
                            }
                        }
                    }
                }
                drawSeg++;
                if (drawSeg >= trackLength) {
                    drawSeg = 0;
                }
                // Flag bit 0x20 ends the current wall or side run after this segment.
                if ((flags & 0x20) != 0) {
                    continuing = 0;
                }
                // centre line marking
                int nearScale = sliceScale[slice];
                int farScale = sliceScale[slice + 1];
                // The centre line is 30 units wide (±15 about the slice centre). It is drawn as
                // two triangles joining the near and far ends.
                int nearLeftX = 160 + ((-15 + sliceX[slice]) * nearScale >> 12);
                int nearRightX = 160 + ((15 + sliceX[slice]) * nearScale >> 12);
                int farLeftX = 160 + ((-15 + sliceX[slice + 1]) * farScale >> 12);
                int farRightX = 160 + ((15 + sliceX[slice + 1]) * farScale >> 12);
                int nearLineY = horizonY - (sliceY[slice] * nearScale >> 12);
                int farLineY = horizonY - (sliceY[slice + 1] * farScale >> 12);
                // Course types 0, 1, 4 and 5 use one line colour and every other course uses the
                // other.
                if (trackIndex != 1 && trackIndex != 4 && trackIndex != 0 && trackIndex != 5) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(16776960);
                }
                drawFilledTriangle(nearLeftX, nearLineY, nearRightX, nearLineY, farLeftX, farLineY);
                drawFilledTriangle(farLeftX, farLineY, farRightX, farLineY, nearRightX, nearLineY);
            } else {
                drawSeg++;
                if (drawSeg >= trackLength) {
                    drawSeg = 0;
                }
            }
        }
        // Slice 6 keeps the window left after all walls. The background and skyline are drawn only
        // inside it.
        clipLefts[6] = clipLeft;
        clipWidths[6] = clipWidth;
        int skylineHeight = skylineSprite.getFrameHeight(0);
        int skylineBottom;
        // The skyline is cut off at the highest road row. If it ends above that row, it is moved
        // down so its bottom meets the road.
        if ((skylineBottom = skylineY + skylineHeight) > roadTopY) {
            skylineHeight = roadTopY - skylineY;
            skylineBottom = roadTopY;
        }
        if (skylineBottom < roadTopY) {
            skylineY += roadTopY - skylineBottom;
            skylineBottom = roadTopY;
        }
        if (clipWidths[6] > 0) {
            resetClip();
            // A vertical screen offset exposes a band above or below the screen, which is filled
            // with sky or floor colour.
            if (originY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - originX, 0 - originY, 320, originY);
            } else if (originY < 0) {
                graphics.setColor(floorColor);
                graphics.fillRect(0 - originX, 240, 320, -originY);
            }
            graphics.clipRect(clipLefts[6], 0, clipWidths[6], 240);
            int height = backImage.getHeight();
            int backBottom;
            if ((backBottom = skyY + height) > roadTopY) {
                height = roadTopY - skyY;
                backBottom = roadTopY;
            }
            if (skyY > 0) {
                graphics.setColor(skyColor);
                graphics.fillRect(0 - originX, 0, 320, Math.min(skyY, roadTopY));
            }
            if (backBottom >= skylineBottom) {
                height = skylineBottom - skyY;
            }
            if (height > 0) {
                // the background wraps around horizontally
                graphics.drawRegion(backImage, 0, 0, 320 - skyScrollX, height, 0, skyScrollX - originX, skyY, 0);
                graphics.drawRegion(backImage, 320 - skyScrollX, 0, skyScrollX, height, 0, -originX, skyY, 0);
            }
            if (skylineHeight > 0) {
                int areaX;
                int areaW;
                // The skyline is drawn twice, at skylineScrollX and 320 pixels to its left. Each copy is
                // clipped to its own part of the slice 6 window so the two meet without overlap.
                if (originX + 320 < clipLefts[6]) {
                    areaX = clipLefts[6];
                    areaW = 0;
                } else {
                    areaX = Math.max(clipLefts[6], skylineScrollX - originX);
                    areaW = Math.min(clipLefts[6] + clipWidths[6], originX + 320) - areaX;
                }
                resetClip();
                graphics.clipRect(areaX, skylineY, areaW, skylineHeight);
                if (areaW > 0) {
                    skylineSprite.drawFrame(graphics, 0, skylineScrollX - originX - 43 + 160, skylineY, 0);
                }
                int wrapX;
                int wrapW;
                if (skylineScrollX - originX < clipLefts[6]) {
                    wrapX = clipLefts[6];
                    wrapW = 0;
                } else {
                    wrapX = Math.max(clipLefts[6], -originX);
                    wrapW = Math.min(clipLefts[6] + clipWidths[6], skylineScrollX - originX) - wrapX;
                }
                resetClip();
                graphics.clipRect(wrapX, skylineY, wrapW, skylineHeight);
                if (wrapW > 0) {
                    skylineSprite.drawFrame(graphics, 0, -320 + skylineScrollX - originX - 43 + 160, skylineY, 0);
                }
                resetClip();
            }
            if (skylineBottom < roadTopY) {
                graphics.setColor(roadFogColor);
                graphics.fillRect(0 - originX, skylineBottom, 320, roadTopY - skylineBottom);
            }
        }
        // Opponents are drawn before the player so the player's car covers them. Game mode 1 shows
        // no opponents.
        if (hasPartner && gameMode != 1) {
            insertIntoBucket(partnerCar);
        }
        if (hasRival && gameMode != 1) {
            insertIntoBucket(rivalCar);
        }
        insertIntoBucket(player);
        int tunnelLeft = 0;
        int tunnelRight = 0;
        int tunnelTop = 0;
        int hasTunnel = 0;
        // Speed lines lean by one tenth of how far the road centre moves across the first three
        // slices.
        speedLineLean = (sliceX[3] - sliceX[0]) / 10;
        // roadside objects, drawn from far to near
        for (int slice = 5; slice >= 0; slice--) {
            resetClip();
            graphics.clipRect(clipLefts[slice], 0, clipWidths[slice], clipBottoms[slice]);
            int segIndex = sliceSegment[slice];
            int sx = sliceX[slice];
            int sz = sliceZ[slice];
            int sy = sliceY[slice];
            int scale = sliceScale[slice];
            int fog;
            if (sz > fogStart) {
                fog = (sz - fogStart << 8) / (6144 - fogStart);
            } else {
                fog = 0;
            }
            if ((segIndex == 0 || segIndex == highlightKindA || segIndex == highlightKindB) && sz > 500) {
                int markColor;
                if (segIndex == highlightKindA) {
                    markColor = 65280;
                } else if (segIndex == highlightKindB) {
                    markColor = 16711680;
                } else {
                    markColor = 12303813;
                }
                if (fog > 0) {
                    markColor = blendColor(fogColor, markColor, fog);
                }
                int leftLanes = segmentLanes[slice] & 3;
                int rightLanes = segmentLanes[slice] >> 2 & 3;
                int halfWidth = roadHalfWidth;
                int leftX = sliceX[slice] + (1 - leftLanes) * -halfWidth;
                int rightX = sliceX[slice] + (1 - rightLanes) * halfWidth;
                int depth;
                // Zero depth is raised to 1 to avoid dividing by zero.
                if ((depth = sliceZ[slice]) == 0) {
                    depth = 1;
                }
                int nearScale = GameUtil.toFixed(focalLength) / depth;
                int nearLeftX = 160 + GameUtil.fromFixed(leftX * nearScale);
                int nearRightX = 160 + GameUtil.fromFixed(rightX * nearScale);
                int nearY = horizonY - GameUtil.fromFixed(sliceY[slice] * nearScale);
                int farDepth;
                // The mark's far edge lies 30 units along the slice direction.
                if ((farDepth = GameUtil.fromFixed(sliceDirZ[slice] * 30) + sliceZ[slice]) == 0) {
                    farDepth = 1;
                }
                int farScale = GameUtil.toFixed(focalLength) / farDepth;
                int farLeftX = 160 + GameUtil.fromFixed(leftX * farScale);
                int farRightX = 160 + GameUtil.fromFixed(rightX * farScale);
                int farY = horizonY - GameUtil.fromFixed(sliceY[slice] * farScale);
                graphics.setColor(markColor);
                graphics.fillTriangle(nearLeftX, nearY, farLeftX, farY, farRightX, farY);
                graphics.fillTriangle(nearLeftX, nearY, farRightX, farY, nearRightX, nearY);
            }
            if (segIndex == 0 && sz > 500) {
                // checkered finish banner
                int bannerTop = sy + 800;
                int bannerBottom = sy + 500;
                int left;
                int right = (left = sliceScreenX[slice]) + sliceScreenW[slice];
                int topY = horizonY - (bannerTop * scale >> 12);
                int bottomY = horizonY - (bannerBottom * scale >> 12);
                // A 2 by 8 checkerboard fills the banner between heights 500 and 800 above the
                // road. Each row starts with the other colour. The banner is shown only after the
                // first lap and once the player is past segment 20.
                for (int row = 0; row < 2 && player.lap > 0 && player.segment > 20; row++) {
                    int shade = row & 1;
                    for (int col = 0; col < 8; col++) {
                        if (shade == 0) {
                            graphics.setColor(0);
                        } else {
                            graphics.setColor(16777215);
                        }
                        fillClipRect(((right - left) * col >> 3) + left, ((bottomY - topY) * row >> 1) + topY, (right - left >> 3) + 1,
                                (bottomY - topY >> 1) + 1);
                        shade = shade + 1 & 1;
                    }
                }
                if (player.lap > 0 && player.segment > 20) {
                    graphics.setColor(0);
                    graphics.drawLine(left, topY, left, sliceScreenY[slice]);
                    graphics.drawLine(right, topY, right, sliceScreenY[slice]);
                }
            }
            byte flags;
            if ((flags = segmentFlags[segIndex]) != 0 && (flags & 0xc0) == 192) {
                // tunnel
                int left;
                int right;
                int top;
                // The nearest tunnel slice covers the whole screen width from the top.
                if (slice == 0) {
                    left = 0 - originX;
                    right = 320 - originX;
                    top = 0;
                } else {
                    right = (left = sliceScreenX[slice]) + sliceScreenW[slice];
                    top = horizonY - ((sy + tunnelHeight) * scale >> 12);
                }
                // A farther tunnel slice is already recorded, so the ceiling and both side walls
                // are filled between it and this nearer slice.
                if (hasTunnel != 0) {
                    int sideColor;
                    int topColor;
                    if ((segIndex & 1) == 0) {
                        sideColor = tunnelWallColorA;
                        topColor = tunnelRoofColorA;
                    } else {
                        sideColor = tunnelWallColorB;
                        topColor = tunnelRoofColorB;
                    }
                    if (fog > 0) {
                        sideColor = blendColor(fogColor, sideColor, fog);
                        topColor = blendColor(fogColor, topColor, fog);
                    }
                    int nextY = sliceScreenY[slice + 1];
                    graphics.setColor(topColor);
                    fillScreenRect(left, top, right - left, tunnelTop - top);
                    graphics.setColor(sideColor);
                    fillScreenRect(left, tunnelTop, tunnelLeft - left, nextY - tunnelTop);
                    fillScreenRect(tunnelRight, tunnelTop, right - tunnelRight, nextY - tunnelTop);
                }
                tunnelLeft = left;
                tunnelRight = right;
                tunnelTop = top;
                hasTunnel = 1;
                // Flag bit 0x10 marks the entrance. Its frame is width * tunnelMouthWidth /
                // 1024 on each side. Resetting hasTunnel keeps the next nearer tunnel slice from
                // joining to this one.
                if ((flags & 0x10) != 0) {
                    int frame = (right - left) * tunnelMouthWidth >> 10;
                    int baseY = sliceScreenY[slice];
                    int entranceTop = top - (baseY - top) * tunnelMouthHeight / tunnelHeight;
                    int entranceColor = tunnelMouthColor;
                    if (fog > 0) {
                        entranceColor = blendColor(fogColor, entranceColor, fog);
                    }
                    graphics.setColor(entranceColor);
                    fillScreenRect(left - frame, entranceTop, frame, baseY - entranceTop);
                    fillScreenRect(right, entranceTop, frame, baseY - entranceTop);
                    fillScreenRect(left, entranceTop, right - left, top - entranceTop);
                    hasTunnel = 0;
                }
            }
            short object;
            if ((object = objectTypes[segIndex]) != 0 && sz > 500) {
                // objectTypes holds the type in the top 4 bits (0x3000 shape, 0x2000 barrier),
                // a mirror flag in 0x800 and an index in the low 11 bits. Shapes skip the nearest
                // slice.
                if ((object & 0xf000) == 12288 && slice != 0 && slice < 6) {
                    // shape made of colour, rectangle, triangle and line parts
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int shape = object & 0x7ff;
                    for (int index = 0; index < shapePartCounts[shape]; index++) {
                        short[] partData;
                        // Part type 0 sets the colour from red, green and blue in entries 1..3.
                        if ((partData = shapeParts[shape][index])[0] == 0) {
                            int color = partData[3] + (partData[2] << 8) + (partData[1] << 16);
                            if (fog != 0) {
                                color = blendColor(fogColor, color, fog);
                            }
                            graphics.setColor(color);
                        } else if (partData[0] == 1) {
                            int right;
                            int left;
                            if (mirrored != 0) {
                                left = (right = -partData[1] + sx) - partData[3];
                            } else {
                                right = (left = partData[1] + sx) + partData[3];
                            }
                            int bottom;
                            int top = (bottom = partData[2] + sy) + partData[4];
                            int screenLeft = 160 + (left * scale >> 12);
                            int screenRight = 160 + (right * scale >> 12);
                            int screenTop = horizonY - (top * scale >> 12);
                            int screenBottom = horizonY - (bottom * scale >> 12);
                            // Rectangles in slice 1 go through fillScreenRect. Farther ones are at
                            // least 1 pixel wide.
                            if (slice == 1) {
                                fillScreenRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                            } else {
                                fillRect(screenLeft, screenTop, screenRight - screenLeft > 0 ? screenRight - screenLeft : 1,
                                        screenBottom - screenTop);
                            }
                        } else if (partData[0] == 2) {
                            // In triangle and line parts, each y word keeps the slice offset in
                            // the bits from 14 up and the height in its low 13 bits. Points on
                            // slices with no projection (scale 0) drop the part.
                            int sliceA = slice + (partData[2] >> 14);
                            int sliceB = slice + (partData[4] >> 14);
                            int sliceC = slice + (partData[6] >> 14);
                            if (sliceA < 6 && sliceB < 6 && sliceC < 6) {
                                int scaleA = sliceScale[sliceA];
                                int scaleB = sliceScale[sliceB];
                                int scaleC = sliceScale[sliceC];
                                if (scaleA != 0 && scaleB != 0 && scaleC != 0) {
                                    int yA = (partData[2] & 0x1fff) + sliceY[sliceA];
                                    int yB = (partData[4] & 0x1fff) + sliceY[sliceB];
                                    int yC = (partData[6] & 0x1fff) + sliceY[sliceC];
                                    int xA;
                                    int xB;
                                    int xC;
                                    if (mirrored != 0) {
                                        xA = -partData[1] + sliceX[sliceA];
                                        xB = -partData[3] + sliceX[sliceB];
                                        xC = -partData[5] + sliceX[sliceC];
                                    } else {
                                        xA = partData[1] + sliceX[sliceA];
                                        xB = partData[3] + sliceX[sliceB];
                                        xC = partData[5] + sliceX[sliceC];
                                    }
                                    drawFilledTriangle(160 + (xA * scaleA >> 12), horizonY - (yA * scaleA >> 12), 160 + (xB * scaleB >> 12),
                                            horizonY - (yB * scaleB >> 12), 160 + (xC * scaleC >> 12), horizonY - (yC * scaleC >> 12));
                                }
                            }
                        } else if (partData[0] == 3) {
                            int sliceA = slice + (partData[2] >> 14);
                            int sliceB = slice + (partData[4] >> 14);
                            // Lines may end on slice 6, the extra end point, while triangles must
                            // stay below 6.
                            if (sliceA <= 6 && sliceB <= 6) {
                                int scaleA = sliceScale[sliceA];
                                int scaleB = sliceScale[sliceB];
                                if (scaleA != 0 && scaleB != 0) {
                                    int yA = (partData[2] & 0x1fff) + sliceY[sliceA];
                                    int yB = (partData[4] & 0x1fff) + sliceY[sliceB];
                                    int xA;
                                    int xB;
                                    if (mirrored != 0) {
                                        xA = -partData[1] + sliceX[sliceA];
                                        xB = -partData[3] + sliceX[sliceB];
                                    } else {
                                        xA = partData[1] + sliceX[sliceA];
                                        xB = partData[3] + sliceX[sliceB];
                                    }
                                    int screenXA = 160 + (xA * scaleA >> 12);
                                    int screenXB = 160 + (xB * scaleB >> 12);
                                    int screenYA = horizonY - (yA * scaleA >> 12);
                                    int screenYB = horizonY - (yB * scaleB >> 12);
                                    graphics.drawLine(screenXA, screenYA, screenXB, screenYB);
                                }
                            }
                        }
                    }
                }
                if ((object & 0xf000) == 8192) {
                    // barrier block beside the road
                    if (slice >= 5) {
                        continue;
                    }
                    int mirrored = (object & 0x800) != 0 ? 1 : 0;
                    int kind = object & 0x7ff;
                    // The barrier stands barrierOffset outside the road edge. Mirroring puts it on
                    // the left with the same width.
                    int innerOffset = roadHalfWidth + barrierOffset;
                    short width = barrierWidths[kind];
                    if (mirrored != 0) {
                        innerOffset = -innerOffset - width;
                    }
                    int outerOffset = innerOffset + width;
                    int nearInnerX = 160 + ((sx + innerOffset) * scale >> 12);
                    int nearOuterX = 160 + ((sx + outerOffset) * scale >> 12);
                    int nearTopY = horizonY - ((sy + barrierHeights[kind]) * scale >> 12);
                    int nearBottomY = horizonY - (sy * scale >> 12);
                    int nextScale = sliceScale[slice + 1];
                    int nextY = sliceY[slice + 1];
                    int farTopY = horizonY - ((nextY + barrierHeights[kind]) * nextScale >> 12);
                    int farBottomY = horizonY - (nextY * nextScale >> 12);
                    int frontColor = blendColor(barrierColors[kind], 0, barrierFrontShade);
                    if (fog != 0) {
                        frontColor = blendColor(fogColor, frontColor, fog);
                    }
                    graphics.setColor(frontColor);
                    fillClipRect(nearInnerX, nearTopY, nearOuterX - nearInnerX, nearBottomY - nearTopY);
                    int farOuterX = 160 + ((sliceX[slice + 1] + outerOffset) * nextScale >> 12);
                    int farInnerX = 160 + ((sliceX[slice + 1] + innerOffset) * nextScale >> 12);
                    // If the outer edge moves outward with distance, the outer face shows in the
                    // light shade. Otherwise the inner face shows in the dark shade.
                    if (farOuterX > nearOuterX) {
                        int lightColor = blendColor(barrierColors[kind], 16777215, barrierLightShade);
                        if (fog != 0) {
                            lightColor = blendColor(fogColor, lightColor, fog);
                        }
                        graphics.setColor(lightColor);
                        drawFilledTriangle(nearOuterX, nearTopY, farOuterX, farTopY, nearOuterX, nearBottomY);
                        drawFilledTriangle(farOuterX, farTopY, nearOuterX, nearBottomY, farOuterX, farBottomY);
                    } else {
                        int darkColor = blendColor(barrierColors[kind], 0, barrierDarkShade);
                        if (fog != 0) {
                            darkColor = blendColor(fogColor, darkColor, fog);
                        }
                        graphics.setColor(darkColor);
                        drawFilledTriangle(farInnerX, farTopY, nearInnerX, nearTopY, farInnerX, farBottomY);
                        drawFilledTriangle(nearInnerX, nearTopY, farInnerX, farBottomY, nearInnerX, nearBottomY);
                    }
                }
                if ((object & 0xf000) == 4096 && scaledFrames[(object & 0x7ff) + 10] != null) {
                    // scenery spawn: its scaled copy stands spawnX from the road centre (0x800 the
                    // other side), full size at the player's car, 700 ahead of the camera, as the
                    // cars are drawn.
                    int spawn = object & 0x7ff;
                    int side = (object & 0x800) != 0 ? -spawnX[spawn] : spawnX[spawn];
                    drawSpriteFrame(spawn + 10, 2867200 / sz, 160 + ((sx + side) * scale >> 12), horizonY - (sy * scale >> 12),
                            (object & 0x800) != 0 ? 1 : 0);
                }
            }
            if (slice <= 12) {
                Body[] back = sliceShadowCars[slice];
                short backCount = sliceShadowCount[slice];
                for (int index = 0; index < backCount; index++) {
                    back[index].drawBack();
                }
                Body[] front = sliceCars[slice];
                short frontCount = sliceCarCount[slice];
                for (int index = 0; index < frontCount; index++) {
                    front[index].drawFront();
                }
            }
        }
        resetClip();
        int speed = toSpeedUnits(player.speed);
        // Speed lines appear at 210 screen units when metricUnits is set, at 130 otherwise, and
        // always after a crash.
        if (speed >= (metricUnits ? 210 : 130) || crashed) {
            // radial speed lines
            resetClip();
            // The clip stays 1 pixel inside the 320 by 240 screen.
            Sprite.setClip(graphics, 1 - originX, 1 - originY, 318, 238);
            for (int line = 0; line < 10; line++) {
                // Direction is the cosine and sine shifted left by 4. Each line starts 256 pixels
                // from the centre and ends 16 * length pixels from it. For example, length 15 ends
                // at 240.
                int dx = GameUtil.cosineTable[512 - speedLines[line][0] & 0x7ff] << 4;
                int dy = GameUtil.cosineTable[speedLines[line][0] & 0x7ff] << 4;
                int length = (60 - horizonShift + speedLines[line][1]) / 15;
                if (crashed) {
                    graphics.setColor(16711680);
                } else if (speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
                    graphics.setColor(speedLineColorA);
                } else {
                    graphics.setColor(speedLineColorB);
                }
                graphics.drawLine(160 + (dx << 4 >> 12), 130 + horizonShift + (dy << 4 >> 12), 160 + speedLineLean + (dx * length >> 12),
                        130 + horizonShift + (dy * length >> 12));
            }
        }
    }

    // Adds an active body to the bucket of its column (relative to the first visible column),
    // keeping each bucket ordered by descending position.
    private static void insertIntoBucket(Body body) {
        if (!body.active) {
            return;
        }
        // Columns wrap around, so a body behind the cursor is counted from the far side. For
        // example, with cursor 8, body column 1 and trackLength 10, the offset is -7 + 10 = 3.
        int deltaColumn = body.segment - sliceSegment[0];
        if (deltaColumn < 0) {
            deltaColumn += trackLength;
        }
        // Only the five columns from the cursor are bucketed. A body in the sixth column counts
        // only when its position is below cameraSegmentOffset.
        if (deltaColumn < 5 || (deltaColumn == 5 && body.segmentOffset < cameraSegmentOffset)) {
            if (body.projectInColumn(deltaColumn)) {
                int insertAt = 0;
                short fillCount = sliceCarCount[deltaColumn];
                Body[] bodiesInBucket = sliceCars[deltaColumn];
                // A full bucket drops the body from the ordered list, but kinds 0 and 4 are still
                // recorded in sliceShadowCars below.
                if (fillCount < bodiesInBucket.length) {
                    // This stops at the first entry with a smaller position, so a body goes after
                    // any entries with an equal position.
                    for (; insertAt < fillCount; insertAt++) {
                        if (bodiesInBucket[insertAt].segmentOffset < body.segmentOffset) {
                            break;
                        }
                    }
                    // Entries shift right starting from the end. The check above guarantees slot
                    // fillCount exists.
                    for (int i = fillCount; i > insertAt; --i) {
                        bodiesInBucket[i] = bodiesInBucket[i - 1];
                    }
                    bodiesInBucket[insertAt] = body;
                    sliceCarCount[deltaColumn]++;
                }
                if (body.kind == 0 || body.kind == 4) {
                    sliceShadowCars[deltaColumn][sliceShadowCount[deltaColumn]] = body;
                    sliceShadowCount[deltaColumn]++;
                }
            }
        }
    }

    private static void resetRace() {
        focalLength = 130;
        eyeHeight = 500;
        horizonShift = 0;
        raceWon = false;
        raceOver = false;
        distance = 0;
        flashCount = 0;
        Body.energy = Body.maxEnergy / 3;
        Body.lastCollision = -1;
        skipNext = false;
        Body.energyCapacity = Body.maxEnergy;
        // Fast mode doubles energyCapacity. This must come before the pending-reset branch copies it
        // into energy.
        if (doubleNitroTank) {
            Body.energyCapacity <<= 1;
        }
        // Each pending reset is used up once. It replaces the one-third energy with energyCapacity and
        // saves.
        if (nitroStarts > 0) {
            Body.energy = Body.energyCapacity;
            nitroStarts--;
            writeSave();
        }
        jumpBonus = 0;
        pauseTimer = 0;
        passBonus = 0;
        styleBonus = 0;
        noCrashBonus = 0;
        message = null;
        for (int i = 0; i < 2; i++) {
            trafficCars[i].active = false;
        }
        if (hasPartner) {
            partnerCar.active = false;
        }
        if (hasRival) {
            rivalCar.active = false;
        }
        player.placeAt(0, trackLength - 1, 0, 0);
        player.speedX = 0;
        player.speedY = 0;
        player.active = true;
        Body.boostTimer = 0;
        Body.boostTarget = -1;
        cameraYaw = 0;
        cameraPitch = 0;
        // These values read the player, so they must follow placeAt() above.
        cameraSegment = player.segment;
        cameraSegmentOffset = player.segmentOffset - 700;
        cameraSide = player.sideOffset;
        zeroFlag = 0;
        cameraHeading = 0;
        cameraClimb = 0;

        // Here the position wraps by 1024 into the previous column, and cameraSegment wraps to
        // trackLength - 1 below zero. For example, position 300 gives -400, which becomes 624 one
        // column back.
        if (cameraSegmentOffset < 0) {
            cameraSegmentOffset += 1024;
            --cameraSegment;
            if (cameraSegment < 0) {
                cameraSegment += trackLength;
            }
        }
        skyScrollX = 0;
        skylineScrollX = 0;
        horizonY = 110;
        zoomTarget = 1024;
        coinCount = 0;
        targetRank = 0;
        countdownTicks = 0;
        countdownStep = 0;
        awaitingRespawn = false;
        cameraSide = player.sideOffset;
        bossActive2 = isFull;
        crashGraceTimer = 16384;

        for (int j = 0; j < 5; j++) {
            if (j < 3) {
                // Multiplication binds before the shift, so this is (30 * rivalSkill) >> 7. A
                // rivalSkill of 128 gives 30, and 256 gives 60. The first three rows use 30 and
                // the last two use 20.
                Body.skillTable[j][1] = 30 * rivalSkill >> 7;
            } else {
                Body.skillTable[j][1] = 20 * rivalSkill >> 7;
            }
            Body.skillTable[j][0] = Body.skillTable[j][1];
        }
        if (hasRival) {
            Body.resetRival();
        }
        // prevPlace copies playerPlace later, so this assignment must come first.
        bestPlace = playerPlace = rivalCount;
        initSpeedLines();
        finishTicks = 0L;
        for (int j = 0; j < counters.length; j++) {
            counters[j] = 0;
        }
        player.sidelinedTime = 0;
        Body.playerLap = 1;
        busy = false;
        for (int j = 0; j < 1; j++) {
            animIndex[j] = 0;
        }
        comboTimer = 0;
        prizeTimer = 0;
        skyY = skyBaseY;
        skylineY = skylineBaseY;
        skyScrollX = 0;
        skylineScrollX = 0;
        Body.reset();
        slowMoTimer = 0;
        slowMotion = false;
        // These copy the zoomTarget set earlier in this method, so that assignment must stay above.
        zoomNow = zoomTarget;
        zoomLens = zoomTarget;
        zoomTrail = zoomTarget;
        prevPlace = playerPlace;
        greenLightTime = Settings.initialGreenLightTime;
        cameraPullback = 0;
        resetMessages();
        raceFrames = 0;
        viewFadeTimer = 0;
        cameraHeight = 0;
        Body.countA = 0;
        Body.countB = 0;
        longCurveAhead = false;
        highlightKindA = -1;
        highlightKindB = -1;
        raceTime = 0;
    }

    private static void drawSpecialWidget() {
        // This needs graphics set and at least 31 sprites.
        sprites[30].drawFrame(graphics, 2, 160, 0, 0);
    }


    // Advances the active screen or race state by one frame.
    private static void updateState() {
        try {
            if (justResumed) {
                frameTicks = 273;
            } else {
                // frameTicks is the last frame's duration in 1/4096 s units, the time base every
                // timer here uses. Example: 50 ms gives (50 << 12) / 1000 = 204. After the app was
                // hidden, a fixed 273 (about 67 ms) is used instead, so the real gap is not
                // applied as one huge step.
                frameTicks = (frameDelta << 12) / 1000;
            }
            // All screens from 108 up are in-race states (108, 109, 111, 112). Losing visibility
            // or pressing key 18 stores the current one in pausedScreen and opens the pause
            // menu 46. Screen 45 later returns to the stored screen.
            if (currentScreen >= 108 && (justResumed || keyStates[18] > 0)) {
                GameUtil.stopSound(0);
                GameUtil.playSound(8, 0, 1);
                pausedScreen = currentScreen;
                setScreen(46);
                clearKeyBuffers();
            }
            switch (currentScreen) {
                case 0:
                    releaseResources();
                    GameUtil.stopAll();
                    currentScreen = -1;
                    break;
                case 1:
                    graphics.setColor(0);
                    Sprite.fillRect(graphics, 0, 0, 320, 240);
                    bannerImages = new Image[18];
                    if (phase == 1) {
                        initGame();
                        GameUtil.open("/4");
                        logoImage = GameUtil.loadImage(0);
                        GameUtil.close();
                        deadlineMs = System.currentTimeMillis();
                        setScreen(2);
                    }
                    phase++;
                    break;
                case 2:
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillRect(0, 0, 320, 240);
                    // The shifts bind after the subtraction, so this centres the logo on the
                    // 320x240 screen.
                    Sprite.drawImage(graphics, logoImage, 320 - logoImage.getWidth() >> 1, 240 - logoImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                    dirty = false;
                    // One load step runs per frame, so the logo is repainted between steps. Step 7
                    // has no case and only advances the counter. After step 10, the screen waits
                    // until 4 s have passed since the logo was loaded.
                    switch (loadStep) {
                        case 1:
                            resetStats();
                            loadSave();
                            initStage();
                            ExternalScreen.init(GameMidlet.instance, GameMidlet.display, 320, 240);
                            break;
                        case 2:
                            {
                                GameUtil.open("/1");
                                break;
                            }
                        case 3:
                            GameUtil.loadBank(0, -1, -1);
                            break;
                        case 4:
                            initTables();
                            GameUtil.close();
                            break;
                        case 5:
                            {
                                System.out.println(" devlog**********444444444444");
                                GameUtil.open(resourcePath);
                                break;
                            }
                        case 6:
                            GameUtil.loadStrings(0);
                            buildCreditLines();
                            GameUtil.close();
                            break;
                        case 8:
                            {
                                GameUtil.open("/5");
                                sprites[44] = createSprite(44, true, 0, -1);
                                if (sprites[30] == null) {
                                    try {
                                        sprites[30] = createSprite(30, true, 0, -1);
                                    } catch (Exception ignored) {}
                                }
                                break;
                            }
                        case 9:
                            // Maps languageId to the language pack to load. Every id not listed
                            // uses pack 0.
                            if (languageId == 1) {
                                loadFont(7, 0);
                                break;
                            }
                            if (languageId == 6) {
                                loadFont(2, 0);
                                break;
                            }
                            if (languageId == 7) {
                                loadFont(6, 0);
                                break;
                            }
                            loadFont(0, 0);
                            break;
                        default:
                            break;
                    }
                    if (loadStep <= 9) {
                        loadStep++;
                        break;
                    }
                    if (System.currentTimeMillis() - deadlineMs > 4000L) {
                        copyrightBytes = GameUtil.getTextBytes(91);
                        if (defaultLang) {
                            System.out.println(" devlog*****s_selectedLanguage 222222222222");
                            returnToMenu = true;
                            GameUtil.open("/5");
                            ensureSprite(31, true);
                            ensureSprite(35, true);
                            setScreen(102);
                        } else {
                            languageChosen = true;
                            releaseResources();
                            setScreen(54);
                        }
                        logoImage = null;
                        // deadlineMs is reused as a deadline: screen 54 will not leave the splash
                        // until 5 s after this point.
                        deadlineMs = System.currentTimeMillis() + 5000L;
                    }
                    break;
                case 4:
                case 5:
                    {
                        // Key index to the key code the external screen expects.
                        (externalKeyCodes = new byte[20])[0] = 0;
                        externalKeyCodes[11] = 21;
                        externalKeyCodes[12] = 32;
                        externalKeyCodes[13] = 23;
                        externalKeyCodes[14] = 24;
                        externalKeyCodes[15] = 25;
                        externalKeyCodes[3] = 21;
                        externalKeyCodes[5] = 23;
                        externalKeyCodes[6] = 25;
                        externalKeyCodes[7] = 24;
                        externalKeyCodes[9] = 32;
                        externalKeyCodes[16] = 0;
                        externalKeyCodes[18] = 25;
                        externalKeyCodes[19] = 26;
                        String text = GameUtil.getText(91);
                        clearPendingKeys();
                        if (currentScreen == 5) {
                            ExternalScreen.resume();
                        } else {
                            // Ids 1 and 2, and ids 3 and 4, are swapped before being passed to the
                            // external screen. All other ids pass unchanged.
                            if (languageId == 1) {
                                ExternalScreen.start(text, 2);
                            } else if (languageId == 2) {
                                ExternalScreen.start(text, 1);
                            } else if (languageId == 3) {
                                ExternalScreen.start(text, 4);
                            } else if (languageId == 4) {
                                ExternalScreen.start(text, 3);
                            } else {
                                ExternalScreen.start(text, languageId);
                            }
                            releaseResources();
                        }
                        setScreen(6);
                        break;
                    }
                case 6:
                    {
                        byte keyCode = 0;
                        // If several keys are down, the highest pressed index wins.
                        for (int i = 0; i != externalKeyCodes.length; i++) {
                            if (keyStates[i] > 0) {
                                keyCode = externalKeyCodes[i];
                            }
                        }
                        ExternalScreen.paint(graphics);
                        boolean done = ExternalScreen.handleKey(keyCode);
                        if (done) {
                            externalKeyCodes = null;
                            setScreenWithTarget(12, 18);
                        }
                        break;
                    }
                case 7:
                    updateCareerWon();
                    break;
                case 8:
                    updateEndScreen();
                    break;
                case 12:
                    // The back buffer is created once, and graphics is pointed at it. All drawing
                    // on later screens goes to this buffer.
                    if (backBuffer == null) {
                        backBuffer = Image.createImage(320, 240);
                    }
                    if (backGraphics == null) {
                        graphics = backGraphics = backBuffer.getGraphics();
                    }
                    if (phase == 0) {
                        // Loading into 37 frees resources first; the steps below load the menu's
                        // sprites again, which 37 and the menus after it draw with.
                        if (targetScreen == 37) {
                            releaseResources();
                        }
                        if (inBoot) {
                            drawCreditsScreen();
                        } else {
                            drawLoadingScreen();
                        }
                        phase = 1;
                        break;
                    }
                    if (phase == 1) {
                        drawLoadingScreen();
                        index = 0;
                        phase++;
                        break;
                    }
                    if (phase == 2) {
                        drawProgressBar(160, 232, loadStep, 17);
                        if (runPhase()) {
                            // Targets 37, 55 and 20 skip the menu music that other targets start.
                            if (targetScreen != 37 && targetScreen != 55 && targetScreen != 20) {
                                GameUtil.playSound(0, 0, 1);
                            }
                            clearKeyBuffers();
                            goToTargetScreen();
                        }
                    }
                    break;
                case 15:
                    titleSprite = null;
                    drawLoadingScreen();
                    clearPendingKeys();
                    goToTargetScreen();
                    break;
                case 17:
                    if (firstFrame) {
                        GameUtil.playSound(0, 0, 1);
                    }
                    setClip(0, 0, 320, 240);
                    // The logo is redrawn every 4 frames and the prompt every 8 frames, or at once
                    // when a redraw is requested.
                    if (animTick % 8 == 0 || animTick % 8 == 4 || dirty) {
                        fillSpriteRow(titleSprite, 80, 4, 60);
                    }
                    if (animTick % 8 == 0 || dirty) {
                        fonts[0].setPalette(1);
                        drawMultiline(wrapText(GameUtil.getText(25), 0, 320), 0, 160, 205, 17);
                    }
                    if (keyStates[15] > 0 || keyStates[6] > 0) {
                        if (titleSprite != null) {
                            titleSprite.release();
                            titleSprite = null;
                        }
                        setScreen(18);
                        clearKeyBuffers();
                    }
                    dirty = false;
                    break;
                case 18:
                    try {
                        updateMenu(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 37:
                    drawScoreScreen(0);
                    break;
                case 41:
                    GameUtil.stopSound(0);
                    Body.energy = Body.maxEnergy / 3;
                    Body.lastCollision = -1;
                    skipNext = false;
                    attemptCount = 0;
                    if (quickRace) {
                        lapCount = 0;
                        gameMode = 0;
                        isRetrying = false;
                        isFlyMode = false;
                        hasPartner = true;
                        hasRival = true;
                        rivalCount = 5;
                        trackIndex = GameUtil.random(0, 6);
                        raceCar = careerCar = pickOwnedCar();
                        carColor = pickRandomColor(careerCar);
                    }
                    if (inCareer) {
                        isRetrying = false;
                        isFlyMode = false;
                        newRewards = 0;
                        hasPartner = true;
                        if (gameMode == 1) {
                            lapCount = 2;
                            hasRival = false;
                            rivalCount = 0;
                            hasPartner = false;
                            targetRank = 0;
                        } else if (gameMode == 6) {
                            lapCount = 2;
                            hasRival = false;
                            rivalCount = 0;
                        } else if (gameMode == 3) {
                            lapCount = 3;
                            hasRival = true;
                            rivalCount = 3;
                        } else if (gameMode == 2) {
                            lapCount = 2;
                            hasRival = true;
                            rivalCount = 1;
                        } else if (gameMode == 4) {
                            lapCount = 10;
                            // 491520 in 1/4096 s units is a 120 s limit.
                            raceTimeLimit = 491520;
                            hasRival = true;
                            hasPartner = false;
                            rivalCount = 16;
                            passBonus = 0;
                            targetRank = 3;
                        } else {
                            lapCount = 3;
                            hasRival = true;
                            rivalCount = 5;
                        }
                        raceSetup[0] = (byte) careerCar;
                        carColor = careerCarColor;
                        rivalSettings[0] = 120;
                        // Career mode always leaves lapCount positive. Outside career, the track
                        // table is consulted only when lapCount is not already positive.
                        if (lapCount <= 0) {
                            lapCount = 2;
                        }
                        rivalSkill = 60;
                        if (inChallenge) {
                            // challengeRecords holds 3 targets per stage and 3 stages per cup. Example:
                            // challengeType 1, challengeEvent 2 reads entries 15, 16 and 17.
                            tierTargets[0] = challengeRecords[challengeType * 3 * 3 + challengeEvent * 3];
                            tierTargets[1] = challengeRecords[challengeType * 3 * 3 + challengeEvent * 3 + 1];
                            tierTargets[2] = challengeRecords[challengeType * 3 * 3 + challengeEvent * 3 + 2];
                        } else if (gameMode == 1) {
                            // Time targets are shifted by 12 so they compare directly with
                            // raceTime, which counts in 1/4096 s units. A table value of 60
                            // becomes 245760.
                            tierTargets[0] = LevelData.timeTargets[trackIndex][0] << 12;
                            tierTargets[1] = LevelData.timeTargets[trackIndex][1] << 12;
                            tierTargets[2] = LevelData.timeTargets[trackIndex][2] << 12;
                        } else if (gameMode == 4) {
                            tierTargets[0] = LevelData.overtakeTargets[trackIndex][0];
                            tierTargets[1] = LevelData.overtakeTargets[trackIndex][1];
                            tierTargets[2] = LevelData.overtakeTargets[trackIndex][2];
                        }
                    } else {
                        if (GameUtil.currentSound[0] == 0 || !GameUtil.isPlaying(0)) {
                            GameUtil.stopSound(0);
                            GameUtil.playSound(8, 0, 1);
                        }
                        raceSetup[1] = (byte) trackIndex;
                        raceSetup[0] = (byte) raceCar;
                        raceSetup[2] = 0;
                        // Cycles raceSetup[5] through 0, 1, 2 on each non-career race start.
                        raceSetup[5] = (byte) ((raceSetup[5] + 1) % 3);
                        byte track = raceSetup[1];
                        byte variant = raceSetup[2];
                        // Entries 5 to 9 of the track/variant row supply AI settings, AI skill and
                        // the default lap count. variant is always 0 here, because raceSetup[2]
                        // was just cleared.
                        rivalSettings[0] = trackRaceData[track][variant][6];
                        rivalSettings[1] = trackRaceData[track][variant][7];
                        rivalSettings[2] = trackRaceData[track][variant][8];
                        if (lapCount <= 0) {
                            lapCount = trackRaceData[track][variant][9];
                        }
                        rivalSkill = trackRaceData[track][variant][5];
                    }
                    // lapTimes holds one slot per lap. It is sized after lapCount is final,
                    // and screen 111 allocates it again on step 0.
                    lapTimes = new int[lapCount];
                    bestLapTime = 0;
                    drawLoadingScreen();
                    index = 0;
                    setScreenWithTarget(15, 42);
                    break;
                case 42:
                    if (firstFrame) {
                        // Stopping all sounds and pausing 100 ms happens only on the first frame
                        // of this screen.
                        GameUtil.stopAll();
                        Thread.sleep(100L);
                    }
                    if (justResumed) {
                        drawLoadingScreen();
                    }
                    if (phase == 0) {
                        if (index == 0) {
                            drawLoadingScreen();
                            phase++;
                            index = 0;
                        }
                        break;
                    }
                    drawProgressBar(160, 232, loadStep, 23);
                    if (loadRaceStep()) {
                        // Nothing else puts the cars on the grid and clears the last race before
                        // the countdown (only a restart or retry calls it).
                        resetRace();
                        if (!quickRace) {
                            setScreen(111);
                        } else {
                            dirty = true;
                            setScreen(43);
                        }
                        bannerSlide = 0;
                    }
                    break;
                case 43:
                    setSoftKeys(-1, -1, false);
                    setClip(0, 0, 320, 240);
                    if (wasInterrupted || dirty) {
                        graphics.setColor(0);
                        fillRect(0, 0, 320, 240);
                        setClip(0, 0, 320, 240);
                        graphics.setColor(0);
                        fillRect(0, 0, 320, 240);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        drawSpecialWidget();
                        graphics.setColor(16711680);
                        Sprite.drawRect(graphics, -1, 226, 321, 11);
                        graphics.setColor(0);
                        drawProgressBar(160, 232, 23, 23);
                        dirty = false;
                    }
                    setClip(0, 0, 320, 240);
                    graphics.setColor(0);
                    fillRect(0, 195, 320, 40);
                    fonts[0].setPalette(1);
                    // The prompt area is cleared every frame and the text drawn only in 5 of every
                    // 12 frames, which makes it blink.
                    if (animTick % 12 >= 0 && animTick % 12 <= 4) {
                        if (previousScreen == 12) {
                            drawMultiline(wrapText(GameUtil.getText(25), 0, 320), 0, 160, 205, 17);
                        } else {
                            drawMultiline(wrapText(GameUtil.getText(46), 0, 320), 0, 160, 205, 17);
                        }
                    }
                    if (keyStates[15] <= 0 && keyStates[6] <= 0) {
                        break;
                    }
                    // Which screen follows depends on where the loader came from: 12 goes to the
                    // main menu 18, and 42 goes to the countdown 111.
                    if (previousScreen == 12) {
                        targetScreen = 18;
                        GameUtil.playSound(0, 0, 1);
                    } else if (previousScreen == 42) {
                        targetScreen = 111;
                    }
                    clearKeyBuffers();
                    setScreen(targetScreen);
                    break;
                case 44:
                    drawLoadingScreen();
                    // Phase 1 saves progress and routes onward. Before that, the screen waits for
                    // channel 0 to fall silent. Two or more retries route to 69 instead of back to
                    // 37.
                    if (phase == 1) {
                        unloadGame();
                        if (targetScreen == 41) {
                            setScreen(41);
                            targetScreen = -1;
                            System.out.println(" devlog**********55555555555555");
                            GameUtil.open(resourcePath);
                            GameUtil.loadStrings(0);
                            GameUtil.close();
                            break;
                        }
                        if (!raceOver) {
                            setScreenWithTarget(12, 18);
                            break;
                        }
                        if (quickRace) {
                            setScreenWithTarget(12, 18);
                            GameUtil.playSound(0, 0, 1);
                            break;
                        }
                        if (attemptCount >= 2) {
                            setScreenWithTarget(12, 69);
                            attemptCount = 0;
                            break;
                        }
                        setScreenWithTarget(12, 37);
                        break;
                    }
                    if (!GameUtil.isPlaying(0)) {
                        phase++;
                    }
                    break;
                case 45:
                    setSoftKeys(-1, -1, false);
                    if (justResumed) {
                        setScreen(46);
                        clearKeyBuffers();
                        break;
                    }
                    // The win or lose jingle is replayed only when resuming within 5 s (20480
                    // units) after the finish.
                    if (!GameUtil.isPlaying(0) && finishTicks > 0L && finishTicks < 20480L) {
                        GameUtil.playSound(raceWon ? 5 : 6, 0, 1);
                    }
                    setScreen(pausedScreen);
                    clearKeyBuffers();
                    break;
                case 46:
                    drawPauseMenu();
                    break;
                case 47:
                    setSoftKeys(-1, 14, false);
                    if (dirty || wasInterrupted) {
                        setClip(0, 0, 320, 240);
                        setDrawColor(0);
                        fillClipRect(0, 0, 320, 240);
                        graphics.setColor(0);
                        fillRect(20, 75, 280, 89);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        drawSpecialWidget();
                        // menuCursors[0] records which action is being confirmed: 6 exits, 5
                        // leaves the race through screen 44, and 2 restarts at the countdown.
                        if (menuCursors[0] == 6) {
                            fonts[1].setPalette(1);
                            drawMultiline(wrapText(GameUtil.getText(73), 1, 310), 1, 160, 84, 3);
                        }
                        if (menuCursors[0] == 5) {
                            fonts[1].setPalette(1);
                            drawTextId(72, 1, 160, 84, 3);
                        }
                        if (menuCursors[0] == 2) {
                            fonts[1].setPalette(1);
                            drawTextId(71, 1, 160, 84, 3);
                        }
                        fonts[0].setPalette(1);
                        menuDirty[1] = true;
                        menuCursors[1] = 0;
                        dirty = false;
                        wasInterrupted = false;
                    }
                    if (menuDirty[1] && menuCursors[0] != 0) {
                        setClip(0, 0, 320, 240);
                        fillClipRect(20, 102, 280, 54);
                        for (int i = 0; i < 2; i++) {
                            if (wasInterrupted) {
                                wasInterrupted = false;
                                menuCursors[1] = 0;
                            }
                            if (i == menuCursors[1]) {
                                sprites[31].drawFrame(graphics, 23, 160, 120 + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawTextId(i == 0 ? 12 : 13, 0, 160, 120 + i * 18, 3);
                        }
                        menuDirty[1] = false;
                    }
                    if (handleKeyInput(1, 2, 11, 12, true)) {
                        if (menuCursors[1] == 0) {
                            setScreen(46);
                        } else {
                            raceWon = false;
                            raceOver = false;
                            if (menuCursors[0] == 5) {
                                setScreen(44);
                            } else if (menuCursors[0] == 6) {
                                setScreen(0);
                            } else if (menuCursors[0] == 2) {
                                resetRace();
                                setSoftKeys(-1, -1, false);
                                drawFlags = 0;
                                message = null;
                                resetFrameState();
                                initHud(0, baseFlags);
                                if (inCareer) {
                                    introConfirmed = 0;
                                }
                                setScreen(111);
                            }
                        }
                    }
                    drawVerticalArrows(160, 102, 153);
                    break;
                case 48:
                    setSoftKeys(-1, 0, false);
                    hudDrawn = false;
                    messageTimer = 0;
                    if (dirty) {
                        GameUtil.stopSound(0);
                        setClip(0, 0, 320, 240);
                        setDrawColor(0);
                        fillClipRect(0, 0, 320, 240);
                        graphics.setColor(0);
                        fillRect(20, 75, 280, 89);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        drawSpecialWidget();
                        if (menuCursors[0] == 5 || menuCursors[0] == 6 || menuCursors[0] == 2 || raceWon) {
                            fonts[1].setPalette(1);
                        }
                        drawTextAt(GameUtil.getText(21), 1, 160, 84, 3);
                        fonts[0].setPalette(1);
                        // The second option is highlighted by default. Choosing option 0 pays the
                        // career reward of a lost race and saves before leaving (finishRace paid a won
                        // one at the finish).
                        menuCursors[1] = 1;
                        menuDirty[1] = true;
                        dirty = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 0, 320, 240);
                        fillClipRect(20, 102, 280, 54);
                        for (int i = 0; i < 2; i++) {
                            if (i == menuCursors[1]) {
                                sprites[31].drawFrame(graphics, 23, 160, 120 + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawTextId(i == 0 ? 12 : 13, 0, 160, 120 + i * 18, 3);
                        }
                        menuDirty[1] = false;
                    }
                    drawVerticalArrows(160, 102, 156);
                    if (handleKeyInput(1, 2, 11, 12, true)) {
                        if (menuCursors[1] == 0) {
                            GameUtil.playSound(14, 0, 1);
                            setScreen(44);
                            if (inCareer && !raceWon) {
                                coins += computeRaceReward();
                                if (inChallenge) {
                                    recordChallengeResult(challengeType, challengeEvent);
                                }
                                recordRaceProgress(finishPlace);
                                updateRewards();
                            }
                            break;
                        }
                        GameUtil.playSound(11, 0, 1);
                        resetRace();
                        setScreen(111);
                        setSoftKeys(-1, -1, false);
                    }
                    break;
                case 49:
                    setSoftKeys(-1, 0, false);
                    if (dirty) {
                        GameUtil.stopSound(0);
                        setClip(0, 0, 320, 240);
                        setDrawColor(0);
                        fillClipRect(0, 0, 320, 240);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        drawSpecialWidget();
                        fonts[1].setPalette(1);
                        drawTextAt(GameUtil.getText(74), 1, 160, 84, 3);
                        fonts[0].setPalette(4);
                        drawMultiline(wrapText(GameUtil.getText(75), 1, 320), 1, 160, 102, 3);
                        fonts[0].setPalette(1);
                        menuCursors[1] = 1;
                        menuDirty[1] = true;
                        dirty = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 0, 320, 240);
                        fillClipRect(20, 120, 280, 54);
                        for (int i = 0; i < 2; i++) {
                            if (i == menuCursors[1]) {
                                sprites[31].drawFrame(graphics, 23, 160, 138 + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawTextId(i == 0 ? 12 : 13, 0, 160, 138 + i * 18, 3);
                        }
                        menuDirty[1] = false;
                    }
                    if (handleKeyInput(1, 2, 11, 12, true)) {
                        if (menuCursors[1] == 0) {
                            // Setting attemptCount to 1 here means the retry prompt 48 can be
                            // reached again.
                            attemptCount = 1;
                            setScreen(48);
                            break;
                        }
                        setScreen(44);
                    }
                    break;
                case 50:
                    setSoftKeys(15, -1, false);
                    if (wasInterrupted || dirty) {
                        if (wasInterrupted || justResumed || firstFrame || screenChanged) {
                            graphics.setColor(0);
                            Sprite.setClip(graphics, 0, 0, 320, 240);
                            Sprite.fillRect(graphics, 0, 0, 320, 240);
                            fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                            drawSpecialWidget();
                            wasInterrupted = false;
                        }
                        setRange(0, helpPages.length);
                        setUpperPairs(true);
                        if (firstFrame) {
                            menuCursors[1] = 0;
                        }
                        menuDirty[1] = true;
                        dirty = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 50, 320, 190);
                        graphics.setColor(0);
                        fillClipRect(0, 60, 320, 180);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        dirty = false;
                        setClip(0, 0, 320, 240);
                        layoutMenuHeader(1, 0, 15, -1);
                        fonts[1].setPalette(1);
                        drawTextId(pauseMenuTexts[menuCursors[0]], 1, 160, 65, 3);
                        fonts[0].setPalette(1);
                        drawSideMarkers(18, 115);
                        drawMultiline(wrapText(GameUtil.getText(helpPages[menuCursors[1]]), 0, 210), 0, 160, 95, 17);
                        drawTextAt("" + (menuCursors[1] + 1) + '/' + helpPages.length,
                                0, 160, 215, 3);
                        menuDirty[1] = false;
                    }
                    if (keyStates[13] > 0 || keyStates[5] > 0) {
                        // Help pages wrap in both directions: back from the first page goes to the
                        // last, and forward from the last goes to the first.
                        if (menuCursors[1] > 0) {
                            menuCursors[1]--;
                        } else {
                            menuCursors[1] = helpPages.length - 1;
                        }
                        menuDirty[1] = true;
                        GameUtil.playSound(11, 0, 1);
                    }
                    if (keyStates[14] > 0 || keyStates[7] > 0) {
                        if (menuCursors[1] < helpPages.length - 1) {
                            menuCursors[1]++;
                        } else {
                            menuCursors[1] = 0;
                        }
                        menuDirty[1] = true;
                        GameUtil.playSound(11, 0, 1);
                    }
                    if (keyStates[19] > 0) {
                        GameUtil.playSound(14, 0, 1);
                        restorePreviousScreen();
                    }
                    break;
                case 54:
                    setSoftKeys(-1, -1, false);
                    if (firstFrame) {
                        loadStep = 0;
                        phase = 0;
                        dirty = true;
                    }
                    drawCreditsScreen();
                    if (loadNext() && System.currentTimeMillis() >= deadlineMs) {
                        clearKeyBuffers();
                        setScreenWithTarget(12, 55);
                        deadlineMs = 0L;
                    }
                    break;
                case 55:
                    try {
                        updateSoundPrompt();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 56:
                    try {
                        updateExitMenu();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 61:
                    try {
                        updateChallengeMenu();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 62:
                    try {
                        updateEventSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 64:
                    try {
                        updateCareerHub(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 65:
                    try {
                        updateAreaSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 66:
                    try {
                        updateLevelSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 68:
                    try {
                        updateGarage(1);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 69:
                    updateShopList();
                    break;
                case 70:
                    drawLoading();
                    break;
                case 71:
                    updateShop();
                    break;
                case 73:
                    updateNotice();
                    break;
                case 75:
                case 102:
                    try {
                        updateOptionsMenu(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 76:
                    try {
                        paintTextPages();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 83:
                    updateUnlockScreen();
                    break;
                case 84:
                    updateStartPrompt(0);
                    break;
                case 85:
                    drawCheatMenu();
                    break;
                case 86:
                    showNewRewards();
                    break;
                case 88:
                    try {
                        updateLevelSelect(1);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 90:
                    try {
                        drawRewards();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 93:
                    try {
                        updateGarage(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 101:
                    try {
                        paintTextScroll();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 104:
                    try {
                        updateResetMenu();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 106:
                    try {
                        updatePromptScreen();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 107:
                    setSoftKeys(15, 0, false);
                    if (wasInterrupted || dirty) {
                        setClip(0, 0, 320, 240);
                        setDrawColor(0);
                        fillClipRect(0, 0, 320, 240);
                        graphics.setColor(0);
                        fillRect(20, 75, 280, 89);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        drawSpecialWidget();
                        fonts[0].setPalette(1);
                        menuDirty[1] = true;
                        wasInterrupted = false;
                        menuCursors[1] = 0;
                        dirty = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 60, 320, 130);
                        fillClipRect(0, 60, 320, 130);
                        fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                        setClip(0, 0, 320, 240);
                        int y = layoutMenuHeader(7, 0, 15, 14);
                        y += 7;
                        fonts[1].setPalette(1);
                        drawTextId(2, 1, 160, y - 12, 3);
                        y += 28;
                        for (int i = 0; i < soundOptionTexts.length; i++) {
                            if (i == menuCursors[1]) {
                                sprites[31].drawFrame(graphics, 25, 160, y + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawMenuItem(y + i * 18, i);
                        }
                        menuDirty[1] = false;
                    }
                    drawVerticalArrows(160, 80, 80 + (soundOptionTexts.length + 1) * 18);
                    if (keyStates[19] > 0) {
                        GameUtil.playSound(14, 0, 1);
                        setScreen(46);
                        break;
                    }
                    if (handleKeyInput(1, soundOptionTexts.length, 11, 12, true)) {
                        if (menuCursors[1] == 0) {
                            menuDirty[1] = true;
                            // Each toggle is saved at once. Turning a toggle on plays a sample
                            // sound right away.
                            musicOn = !musicOn;
                            updateVolume();
                            if (musicOn) {
                                GameUtil.stopSound(0);
                                GameUtil.playSound(7, 0, 1);
                            }
                            break;
                        }
                        if (menuCursors[1] == 1) {
                            menuDirty[1] = true;
                            soundOn = !soundOn;
                            updateVolume();
                            if (soundOn) {
                                GameUtil.stopSound(0);
                                GameUtil.playSound(8, 0, 1);
                            }
                        }
                    }
                    break;
                case 108:
                    // Race in progress.
                    if (cheatEnabled && cheatOn) {
                        updateAutoPilot();
                    }
                    if (!raceOver) {
                        // raceOver only latches on here, so it stays true until something else
                        // resets it. Because it is set before the timers below run, lap never
                        // exceeds lapCount while lapTimes is indexed, which keeps lap - 1
                        // inside the buffer.
                        raceOver = player.lap > lapCount;
                    }
                    // musicRestartTicks is set at race start and only counts down here. Once it is
                    // negative, music is no longer restarted.
                    if (musicRestartTicks >= 0) {
                        if (!GameUtil.isPlaying(0)) {
                            GameUtil.prepareSound(raceMusic, 0);
                            GameUtil.playSound(raceMusic, 0, 1);
                        }
                        musicRestartTicks -= frameTicks;
                    }
                    if (slowMoTimer > 0) {
                        // slowMoTimer is charged the full real delta before frameTicks is
                        // divided. Slow motion therefore lasts its real duration, while everything
                        // later this frame (cars, camera, lap and race timers, fades) advances at
                        // one third speed. It is dropped as soon as the race finishes.
                        if ((slowMoTimer -= frameTicks) > 0 && !raceOver) {
                            frameTicks /= 3;
                            slowMotion = true;
                        } else {
                            slowMoTimer = 0;
                            dirty = true;
                            slowMotion = false;
                        }
                    }
                    if (prizeTimer > 0 && (prizeTimer -= frameTicks) <= 0) {
                        int i;
                        // This scans for the first non-negative prize. It stops at the last index
                        // even if every entry is negative, so the index never runs past the table,
                        // but bonusTable must hold at least one entry. The prizeTimer > 0 guard
                        // pays out only on the frame the delay crosses zero.
                        for (i = 0; 0 > bonusTable[i] && i < bonusTable.length - 1; i++) {}
                        coinCount += bonusTable[i];
                        counters[13] += bonusTable[i];
                        comboTimer = 0;
                    }
                    // The shake decays at 200 units per second of frameTicks time. A frameTicks of
                    // 4096 removes 200, and one of 204 removes 9. The result is clamped at 0
                    // rather than left negative.
                    if (cameraPullback > 0 && (cameraPullback -= 200 * frameTicks >> 12) < 0) {
                        cameraPullback = 0;
                    }
                    // The pointer is cleared before the cars update, so only input from this frame
                    // can set it.
                    nextSpawn = -1;
                    nextSpawnY = -1;
                    updatePlayers(frameTicks);
                    updateHud(frameTicks);
                    updateCamera(frameTicks);
                    if (!raceOver) {
                        if (gameMode == 6 && raceTime >= 0) {
                            raceWon = false;
                            finishRace();
                        }
                        if (gameMode == 1) {
                            // In time mode, a lower raceTime gives a better targetRank: 0 at or under
                            // the first target, 3 past the third. inCup ends the race as soon
                            // as targetRank 3 is reached.
                            if (raceTime <= tierTargets[0]) {
                                targetRank = 0;
                            } else if (raceTime <= tierTargets[1]) {
                                targetRank = 1;
                            } else if (raceTime <= tierTargets[2]) {
                                targetRank = 2;
                            } else {
                                targetRank = 3;
                            }
                            if (inCup && targetRank == 3) {
                                raceWon = false;
                                playerPlace = targetRank;
                                finishRace();
                            }
                        }
                        if (gameMode == 4) {
                            // carsPassed counts racers behind the player, so a larger value is
                            // better. The race ends when raceTime passes raceTimeLimit, or, under
                            // inCup, as soon as targetRank 0 is reached. Each car passed is worth
                            // 500 bonus points.
                            if ((carsPassed = rivalCount - playerPlace) >= tierTargets[0]) {
                                targetRank = 0;
                            } else if (carsPassed >= tierTargets[1]) {
                                targetRank = 1;
                            } else if (carsPassed >= tierTargets[2]) {
                                targetRank = 2;
                            } else {
                                targetRank = 3;
                            }
                            if (raceTime > raceTimeLimit || targetRank == 0 && inCup) {
                                passBonus = carsPassed * 500;
                                playerPlace = targetRank;
                                raceWon = isPodiumPlace();
                                finishRace();
                            }
                        }
                        if (player.lap > lapCount) {
                            if (inCareer && gameMode != 0) {
                                if (gameMode == 1) {
                                    playerPlace = targetRank;
                                    raceWon = isPodiumPlace();
                                } else {
                                    raceWon = playerPlace == 0;
                                    finishPlace = playerPlace;
                                }
                            } else {
                                raceWon = isPodiumPlace();
                            }
                            finishRace();
                        }
                    }
                    if (!raceOver) {
                        if (player.lap > 0) {
                            // Time before the first crossing (lap 0) is charged to lap 1's slot,
                            // so slot 0 includes the rolling start.
                            lapTimes[player.lap - 1] += frameTicks;
                        } else {
                            lapTimes[0] += frameTicks;
                        }
                        raceTime += frameTicks;
                        if (player.lap == 1 && focusIndex != 7) {
                            bestLapTime += frameTicks;
                        }
                    }
                    // On a frame where lastLap differs from lap, the lap just completed is
                    // compared with bestLapTime and the smaller is kept. After lap 1,
                    // bestLapTime therefore holds the best complete lap. The lap > 1 check keeps
                    // the index lap - 2 from going negative.
                    if (player.lastLap != player.lap && player.lap > 1) {
                        int previousLap = lapTimes[player.lap - 2];
                        if (bestLapTime > previousLap) {
                            bestLapTime = previousLap;
                        }
                    }
                    updateZoomTarget();
                    if (raceOver) {
                        // Once finished, all three zoom values snap to the target, so no easing
                        // carries into the results view.
                        zoomNow = zoomTarget;
                        zoomTrail = zoomTarget;
                        zoomLens = zoomTarget;
                    } else if (!slowMotion && Body.boostTimer <= 0) {
                        // Outside slow motion and boost, zoomTrail only catches up on a frame
                        // where zoomNow already equals the target. It therefore trails a target
                        // change by one frame.
                        if (zoomNow != zoomTarget) {
                            zoomNow = zoomTarget;
                        } else {
                            zoomTrail = zoomNow;
                        }
                        zoomLens = zoomNow;
                    } else {
                        zoomNow = zoomTarget;
                        if (slowMotion) {
                            int diff;
                            if ((diff = zoomNow - zoomTrail) > 0) {
                                // slowMotion is only true while slowMoTimer is positive (the
                                // branch above zeroes both together), so this division is never by
                                // zero. zoomTrail closes the gap in proportion to the remaining
                                // slow-motion time and reaches zoomNow as the timer runs out.
                                // Example: a gap of 1000, frameTicks 68 and a timer of 680 move
                                // zoomTrail up by 100.
                                zoomTrail += frameTicks * diff / slowMoTimer;
                            }
                            if (zoomTrail > zoomNow) {
                                zoomTrail = zoomNow;
                            }
                        } else {
                            zoomTrail = zoomNow;
                        }
                        if (Body.boostTimer <= 0) {
                            zoomLens = zoomNow;
                        } else {
                            int diff;
                            if ((diff = zoomLens - zoomNow) > 0) {
                                // This branch only runs while Body.boostTimer > 0, so the division
                                // is safe. The rate is chosen so zoomLens falls back to zoomNow
                                // just as the boost ends. Example: a gap of 1024 with boostTimer
                                // 2048 gives a rate of 2048, and a frameTicks of 204 then removes
                                // 2048*204>>12 = 102.
                                int rate = (diff << 12) / Body.boostTimer;
                                zoomLens -= rate * frameTicks >> 12;
                            }
                            if (zoomLens < zoomNow) {
                                zoomLens = zoomNow;
                            }
                        }
                    }
                    renderTrack();
                    dirty = true;
                    drawHud();
                    if (viewFadeTimer > 0) {
                        if ((viewFadeTimer -= frameTicks) < 0) {
                            viewFadeTimer = 0;
                        }
                        int ambientGoal;
                        // Each frame scales the remaining gap to the goal by viewFadeTimer/6144,
                        // using the value already faded last frame. The level therefore lands
                        // exactly on the table value for the current viewMode when the timer
                        // reaches 0. The same rule applies to the horizon and ground colours
                        // below.
                        eyeHeight = (ambientGoal = viewCameraHeights[player.viewMode]) + (eyeHeight - ambientGoal) * viewFadeTimer / 6144;
                        int horizonGoal;
                        focalLength = (horizonGoal = viewFocalLengths[player.viewMode]) + (focalLength - horizonGoal) * viewFadeTimer / 6144;
                        int groundGoal;
                        horizonShift = (groundGoal = viewHorizonShifts[player.viewMode]) + (horizonShift - groundGoal) * viewFadeTimer / 6144;
                    }
                    if (raceOver) {
                        if (inCareer && LevelData.modeTextIds[gameMode][raceWon ? 1 : 2] != -1) {
                            messageTimer = 0;
                            graphics.setColor(16777215);
                            sprites[31].drawFrame(graphics, 8, 1, 238, 0);
                            Sprite.fillRect(graphics, 0, 98, 320, 47);
                            GameUtil.fillGradient(graphics, 0, 99, 320, 45, 16711680, 0);
                            fonts[0].setPalette(1);
                            drawMultiline(wrapText(GameUtil.getText(LevelData.modeTextIds[gameMode][raceWon ? 1 : 2]), 0, 302), 0, 160, 120, 3);
                            if (animTick % 8 < 3) {
                                graphics.setColor(4144959);
                                Sprite.fillRect(graphics, 65, 212, 190, 25);
                                fonts[0].setPalette(1);
                                drawTextId(46, 0, 160, 224, 3);
                            }
                            if (keyStates[15] <= 0 && keyStates[6] <= 0) {
                                break;
                            }
                            GameUtil.stopSound(0);
                            message = null;
                            if (raceWon) {
                                attemptCount = 0;
                                setScreen(44);
                                // Here return is used instead of break, so this frame skips both
                                // the dirty reset and the raceFrames increment at the end of
                                // the method.
                                return;
                            }
                            if (curveOffsets != null) {
                                for (int i = 0; i < curveOffsets.length; i++) {
                                    curveOffsets[i] = 0;
                                }
                            }
                            if (doorIndex != null) {
                                for (int i = 0; i < doorIndex.length; i++) {
                                    doorIndex[i] = 0;
                                }
                            }
                            attemptCount++;
                            stopShake();
                            if (attemptCount >= 2) {
                                setScreen(49);
                            } else {
                                setScreen(48);
                            }
                            messageTimer = 0;
                            return;
                        }
                        finishTicks += frameTicks;
                        updateFinishCamera();
                        startPopup(31, 5000);
                        drawPopup(40, 0);
                        graphics.setColor(16777215);
                        Sprite.fillRect(graphics, 0, 113, 320, 15);
                        if (raceWon) {
                            // textId selects one of consecutive strings starting at 26, indexed by
                            // playerPlace (0 = first).
                            int textId = 26 + playerPlace;
                            // The two stripes slide in 10 pixels per frame from opposite edges and
                            // meet after 32 frames, when bannerSlide reaches 320. The placing text
                            // replaces the podium sprite once bannerSlide is 170 or more.
                            if (bannerSlide < 320) {
                                drawMenuCursor(true, bannerSlide, 113, true);
                                drawMenuCursor(false, 320 - bannerSlide, 113, true);
                                bannerSlide += 10;
                            }
                            if (bannerSlide >= 170) {
                                fonts[1].setPalette(4);
                                drawTextId(textId, 1, 160, 121, 3);
                            } else if (playerPlace < 3) {
                                // The podium sprite frame runs in reverse: position 0 uses frame 2
                                // and position 2 uses frame 0.
                                sprites[29].drawFrame(graphics, 2 - playerPlace, 160, 120, 0);
                            }
                        } else {
                            fonts[1].setPalette(4);
                            bannerSlide += 10;
                            drawTextId(30, 1, 160, 120, 3);
                        }
                        // Results only close once the car has stopped, channel 0 is silent and the
                        // stripe animation is complete.
                        if (player.speed == 0) {
                            if (!GameUtil.isPlaying(0) && bannerSlide >= 320) {
                                GameUtil.stopSound(0);
                                message = null;
                                if (!raceWon && !quickRace) {
                                    if (inCareer) {
                                        if (curveOffsets != null) {
                                            for (int i = 0; i < curveOffsets.length; i++) {
                                                curveOffsets[i] = 0;
                                            }
                                        }
                                        if (doorIndex != null) {
                                            for (int i = 0; i < doorIndex.length; i++) {
                                                doorIndex[i] = 0;
                                            }
                                        }
                                        // A second career loss (attemptCount reaching 2) goes to
                                        // screen 49 instead of the retry prompt 48. Lap and sector
                                        // times are cleared first.
                                        if (++attemptCount >= 2) {
                                            setScreen(49);
                                        } else {
                                            setScreen(48);
                                        }
                                        messageTimer = 0;
                                        break;
                                    }
                                    setScreen(44);
                                    break;
                                }
                                setScreen(48);
                                if (inCareer) {
                                    attemptCount = 0;
                                }
                                break;
                            }
                            finishTicks += frameTicks;
                        }
                    }
                    dirty = false;
                    break;
                case 109:
                    updateRespawnView();
                    renderTrack();
                    if ((crashViewTimer -= frameTicks) <= 0) {
                        keyStates[15] = 0;
                        awaitingRespawn = false;
                        // 819 units is about 0.2 s before screen 112 places the car back on the
                        // track.
                        respawnTimer = 819;
                        setScreenWithTarget(112, 108);
                        int loss;
                        // With raceSetup[4] equal to 1, a crash costs exactly 1. Otherwise it
                        // costs half of coinCount, rounded toward zero. counters[14] is lowered by the
                        // same amount and counters[15] counts crashes.
                        if (raceSetup[4] == 1) {
                            loss = 1;
                        } else {
                            loss = coinCount / 2;
                        }
                        coinCount -= loss;
                        counters[14] -= loss;
                        counters[15]++;
                    }
                    break;
                case 111:
                    {
                        // Start-light countdown before the race.
                        bannerSlide = 0;
                        // countdownTicks only runs from step 3 on. Steps 0 to 2 each take exactly
                        // one frame.
                        if (countdownStep >= 3) {
                            countdownTicks += frameTicks;
                        }
                        Body.holdOnGrid(frameTicks);
                        int light = -1;
                        musicRestartTicks = 0;
                        player.rpm = 200;
                        // The labelled blocks form the countdown state machine. "break
                        // countdownDone" skips all light logic for the frame. Falling out of the
                        // switch (steps 5 to 6, and step 6 itself) runs the light-1 code. "break
                        // greenLight" (step 7) jumps straight to the light-2 code. A step that
                        // advances resets countdownTicks, so the next light waits its full 4915
                        // (about 1.2 s in 1/4096 s units) and for channel 0 to fall silent.
                        countdownDone: {
                            greenLight: {
                                switch (countdownStep) {
                                    case 0:
                                        lapTimes = null;
                                        lapTimes = new int[lapCount];
                                        bestLapTime = 0;
                                        raceTime = 0;
                                        for (int i = 0; i < sceneryCount; i++) {
                                            curveOffsets[i] = 0;
                                        }
                                        for (int i = 0; i < doorCount; i++) {
                                            doorIndex[i] = 0;
                                        }
                                        musicRestartTicks = 0;
                                        countdownStep++;
                                        scrollX = Clock.ticks;
                                        break countdownDone;
                                    case 1:
                                        if (GameUtil.isPlaying(0)) {
                                            GameUtil.stopSound(0);
                                        }
                                        countdownStep++;
                                        break countdownDone;
                                    case 2:
                                        countdownStep++;
                                        countdownTicks = 0;
                                        break countdownDone;
                                    case 3:
                                        eyeHeight = 500;
                                        if (player.viewMode != -1) {
                                            player.viewMode = 0;
                                        }
                                        if (raceSetup[4] == 0) {
                                            zoomTrail = 4096;
                                            zoomTarget = 4096;
                                        }
                                        countdownTicks = 0;
                                        countdownStep++;
                                        introConfirmed = 0;
                                        break countdownDone;
                                    case 4:
                                        {
                                            eyeHeight = 500;
                                            if (zoomNow < zoomTrail) {
                                                countdownTicks = 0;
                                                if ((zoomNow += frameTicks >> 1) > zoomTrail) {
                                                    zoomNow = zoomTrail;
                                                }
                                                zoomLens = zoomNow;
                                            }
                                            pauseAccum += frameTicks >> 1;
                                            if (inCareer && LevelData.modeTextIds[gameMode][0] != -1 && introConfirmed == 0) {
                                                // In career modes that have an intro text, the
                                                // countdown holds at step 4 until key 15 or 6 sets
                                                // introConfirmed. The zoomNow keeps easing in at half
                                                // rate meanwhile.
                                                break countdownDone;
                                            }
                                            countdownTicks = 0;
                                            countdownStep++;
                                            GameUtil.playSound(9, 0, 1);
                                            break countdownDone;
                                        }
                                    case 5:
                                        eyeHeight = 500;
                                        light = 0;
                                        if (countdownTicks > 4915 && !GameUtil.isPlaying(0)) {
                                            countdownTicks = 0;
                                            countdownStep++;
                                            GameUtil.rewindSound(0);
                                            GameUtil.playSound(9, 0, 1);
                                            // This plain break leaves only the switch, not
                                            // countdownDone. On the frame step 5 ends, the light-1
                                            // block below runs at once; countdownTicks was just
                                            // zeroed, so that block exits early and shows light 1.
                                            break;
                                        }
                                        break countdownDone;
                                    case 6:
                                        break;
                                    case 7:
                                        break greenLight;
                                    case 8:
                                        // Step 8 shows light 3 until 4915 has elapsed and the
                                        // start sound has ended. It then starts the clock,
                                        // switches to the race screen 108 and starts race music.
                                        if (countdownTicks >= 4915 && !GameUtil.isPlaying(0)) {
                                            startRaceClock();
                                            light = -1;
                                            player.speed = 0;
                                            // 10000 units is about 2.4 s of race time, during
                                            // which screen 108 restarts race music if channel 0
                                            // falls silent.
                                            musicRestartTicks = 10000;
                                            int reaction;
                                            // Subtraction binds tighter than the shift, so this is
                                            // ((greenLightTime - Clock.ticks) << 12) / 512, which is
                                            // the tick difference times 8. The accepted range
                                            // 2048..4096 therefore means a difference of 256 to
                                            // 512 ticks, and only then is zoomTarget reset to
                                            // 4096.
                                            if ((reaction = (greenLightTime - Clock.ticks << 12) / 512) >= 2048 && reaction <= 4096) {
                                                zoomTarget = 4096;
                                            }
                                            setScreen(108);
                                            resetFrameState();
                                            initHud(0, baseFlags);
                                            if (!isHudSettled(2)) {
                                                setHudState(1);
                                            }
                                            GameUtil.playSound(raceMusic = pickRaceMusic(), 0, 1);
                                            break countdownDone;
                                        }
                                        light = 3;
                                        break countdownDone;
                                    default:
                                        break countdownDone;
                                }
                                eyeHeight = 500;
                                light = 1;
                                if (countdownTicks <= 4915 || GameUtil.isPlaying(0)) {
                                    break countdownDone;
                                }
                                countdownTicks = 0;
                                countdownStep++;
                                GameUtil.rewindSound(0);
                                GameUtil.playSound(9, 0, 1);
                            }
                            if (player.viewMode != -1) {
                                player.viewMode = 1;
                            }
                            light = 2;
                            if (countdownTicks > 4915 && !GameUtil.isPlaying(0)) {
                                countdownTicks = 0;
                                countdownStep++;
                                light = -1;
                                GameUtil.playSound(10, 0, 1);
                            }
                        }
                        renderTrack();
                        drawHud();
                        sprites[31].drawFrame(graphics, 8, 1, 238, 0);
                        if (light != -1 && player.viewMode != -1) {
                            sprites[29].drawFrame(graphics, light, 160, 60, 0);
                        }
                        if (inCareer && LevelData.modeTextIds[gameMode][0] != -1 && countdownStep == 4) {
                            graphics.setColor(16777215);
                            Sprite.fillRect(graphics, 0, 37, 320, 47);
                            GameUtil.fillGradient(graphics, 0, 38, 320, 45, 16711680, 0);
                            fonts[0].setPalette(1);
                            drawMultiline(wrapText(GameUtil.getText(LevelData.modeTextIds[gameMode][0]), 0, 308), 0, 160, 60, 3);
                            if (animTick % 8 < 3) {
                                graphics.setColor(4144959);
                                Sprite.fillRect(graphics, 65, 211, 190, 25);
                                fonts[0].setPalette(1);
                                drawTextId(46, 0, 160, 224, 3);
                            }
                            if (keyStates[15] > 0 || keyStates[6] > 0) {
                                introConfirmed = 1;
                            }
                        }
                        if (countdownStep > 4) {
                            setSoftKeys(-1, -1, false);
                        }
                        break;
                    }
                case 112:
                    graphics.setColor(0);
                    setClip(0, 0, 320, 240);
                    if ((respawnTimer -= frameTicks) < 0) {
                        player.placeAt(player.lap, player.segment, player.sideOffset, 0);
                        // objectTypes holds shorts, so the & promotes each one to int with sign
                        // extension. The mask keeps only bits 12 to 15, so a segment whose top
                        // nibble is 0x8 compares equal to 32768 (0x8000) even though the short
                        // itself is negative. The loop moves the respawn point forward 1024 at a
                        // time past every such segment, so at least one later segment must have a
                        // different top nibble.
                        while ((objectTypes[player.segment] & 0xf000) == 32768) {
                            player.advance(1024);
                        }
                        cameraYaw = player.rpm;
                        player.crashed = false;
                        player.offRoad = false;
                        player.crashTimer = 0;
                        Body.boostTimer = 0;
                        Body.boostTarget = -1;
                        Body.respawnPlayer();
                        // The chase car is put 5120 along from the player and fully stopped, so it
                        // does not resume at its old speed.
                        if (hasRival && rivalCar.active) {
                            rivalCar.placeAt(player.lap, player.segment, player.sideOffset, 5120);
                            rivalCar.speed = 0;
                            rivalCar.rpm = 0;
                            rivalCar.steering = 0;
                            rivalCar.resetState();
                        }
                        if (hasPartner) {
                            partnerCar.active = false;
                        }
                        // 16384 units gives about 4 s of invincibility after respawn.
                        crashGraceTimer = 16384;
                        clearKeyBuffers();
                        goToTargetScreen();
                    }
                    break;
                default:
                    break;
            }
            raceFrames++;
        } catch (Throwable t) {
            // Every checked exception from this frame, including InterruptedException from
            // Thread.sleep on screen 42, leaves through here as an unchecked throw. Screens
            // wrapped in their own try/catch only print the trace and finish the frame normally.
            throw rethrow(t);
        }
    }

    // The race camera, after the cars have moved (screen 108). A crash hands the view to the crash
    // camera (screen 109) for as long as the crash lasts. Otherwise the lens eases to the current
    // view's focal length, widened by the zoom (zoomLens above 4096).
    private static void updateCamera(int dt) {
        if (player.crashed) {
            crashViewTimer = player.crashTimer;
            setScreen(109);
            return;
        }
        // While viewFadeTimer fades the view to a new viewMode, the fade sets the lens.
        if (viewFadeTimer <= 0) {
            int focal = (viewFocalLengths[player.viewMode] << 12) / Math.max(zoomLens, 4096);
            focalLength += (focal - focalLength) * Math.min(dt << 2, 4096) >> 12;
        }
    }

    // The autopilot (the cheat menu's): it drives the player's car by pressing its keys for this
    // frame: the accelerator, the steering towards the middle of the nearest lane that is open and
    // free ahead, and the boost when the energy bar is full and no car is in the lane ahead.
    private static void updateAutoPilot() {
        int target = Body.laneSide(player.pickLane());
        keyStates[13] = keyStates[14] = keyStates[5] = keyStates[7] = keyStates[15] = 0;
        keyStates[11] = 1;
        if (player.sideOffset < target - (laneWidth >> 3)) {
            keyStates[14] = 1;
        } else if (player.sideOffset > target + (laneWidth >> 3)) {
            keyStates[13] = 1;
        }
        if (Body.energy >= Body.maxEnergy && Body.boostTimer <= 0) {
            keyStates[15] = 1;
            for (int i = 1; i < Body.instances.length; i++) {
                Body car = Body.instances[i];
                int gap = car.gapTo(player);
                if (car.active && gap > 0 && gap < 4096 && Math.abs(car.sideOffset - player.sideOffset) < laneWidth) {
                    keyStates[15] = 0;
                }
            }
        }
    }

    // The zoom target (4096 = none): the lens widens by up to a quarter as a boost carries the car
    // past its top speed.
    private static void updateZoomTarget() {
        int over = player.speed - player.topSpeed;
        int range = player.speedTable[2] - player.topSpeed;
        zoomTarget = 4096;
        if (over > 0 && range > 0) {
            zoomTarget += (over < range ? over : range) * 1024 / range;
        }
    }

    // The results camera once the race is over: it rises and falls back behind the stopping car
    // while the skyline turns past, as if it circled the car. Screen 108 takes 200 a second off
    // cameraPullback, so it grows by about 200 a second up to 300.
    private static void updateFinishCamera() {
        eyeHeight += (700 - eyeHeight) * Math.min(frameTicks, 4096) >> 12;
        if (cameraPullback < 300) {
            cameraPullback += 400 * frameTicks >> 12;
        }
        cameraHeading += frameTicks >> 4;
    }

    // The crash camera (screen 109): the view stays where the car crashed and rises while the car
    // slides on to a stop in front of it. Body.respawnPlayer fades it back at the respawn.
    private static void updateRespawnView() {
        player.crashTimer -= frameTicks;
        player.move(frameTicks);
        eyeHeight += (800 - eyeHeight) * Math.min(frameTicks << 1, 4096) >> 12;
    }

    // The race clock starts at the green light: from 0, or, in the beat-the-clock mode 6, from
    // minus the track's time limit, so that it reaches 0 as the time runs out.
    private static void startRaceClock() {
        raceTime = gameMode == 6 ? -GameUtil.toFixed(LevelData.timeLimits[trackIndex][2]) : 0;
    }

    private static void drawPauseMenu() {
        int titleH;
        // The first frame clears the screen, resets both cursor slots to item 1 and forces a full
        // redraw.
        if (firstFrame) {
            graphics.setColor(0x000000);
            Sprite.fillRect(graphics, 0, 0, 320, 240);

            Sprite.setClip(graphics, 0, 0, 320, 240);
            fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
            drawSpecialWidget();
            menuCursors[0] = menuCursors[1] = 1;
            needsRedraw = true;
        }
        setSoftKeys(-1, 14, false);

        if (needsRedraw) {
            if (wasInterrupted ||
                    fastMode ||
                    firstFrame ||
                    screenChanged) {
                needsRedraw = true;
                graphics.setColor(0x000000);
                Sprite.fillRect(graphics, 0, 0, 320, 240);

                Sprite.setClip(graphics, 0, 0, 320, 240);
                fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
                drawSpecialWidget();
                menuCursors[0] = menuCursors[1] = 1;
                wasInterrupted = false;
            }
            menuDirty[0] = true;
        }

        if (needsRedraw) {
            setClip(0, 60, 320, 180);
            graphics.setColor(0x000000);
            fillClipRect(0, 55, 320, 185);

            fillRect(0, 60, 320, 100);
            int levelY;
            int levelIndex;

            //! Title Bar
            fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
            setClip(0, 0, 320, 240);
            fonts[0].setPalette(1);
            titleH = layoutMenuHeader(7, 0, 15, 14);
            titleH += 7;
            fonts[1].setPalette(1);
            drawTextId(0, 1, 160, titleH - 12, 3);
            levelY = 95;

            levelIndex = 0;
            // Up to seven rows, 18 pixels apart. raceWon adds 2 pixels before each row. Without
            // hasSupportUrl, row 0 is skipped and the rest shift down 7 pixels. raceWon also skips row 2.
            while (levelIndex < 7) {
                int itemY;
                if (raceWon) {
                    levelY += 2;
                }
                if (!hasSupportUrl && levelIndex == 0) {
                    levelIndex++;
                    levelY += 7;
                }
                if (raceWon && levelIndex == 2) {
                    levelIndex++;
                }
                itemY = levelY;
                if (menuCursors[0] == levelIndex) {
                    sprites[31].drawFrame(graphics, 25, 160, itemY, 0);
                    fonts[0].setPalette(2);
                } else {
                    fonts[0].setPalette(1);
                }
                // pauseMenuTexts holds the text id for each row index, and its length is the item count
                // passed to handlePauseMenuKeys.
                drawTextId(pauseMenuTexts[levelIndex], 0, 160, itemY, 3);
                levelY += 18;
                levelIndex++;
            }
            menuDirty[0] = false;
            needsRedraw = true;
        }

        drawVerticalArrows(160, 75, 223);
        if (menuCursors[0] == 3) {
            menuDirty[0] = true;
        }

        // The previous selection is kept in slot 1. handleKeyInput uses it to pick the confirm
        // sound.
        menuCursors[1] = menuCursors[0];
        if (handlePauseMenuKeys(0, pauseMenuTexts.length, 11, 12, true)) {
            switch (menuCursors[0]) {
                case 0:
                    String supportUrl = ((MIDlet) GameMidlet.instance).getAppProperty("URL-SUPPORT");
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
                    GameUtil.playSound(0xE, 0, 1);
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
            sprite.drawFrame(graphics, i, x, i * spacing, 0);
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
        if (menuCursors[0] == index) {
            sprites[31].drawFrame(graphics, 25, 160, y, 0);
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
            toggle = soundOn ? 0xa : 0x9;
        }

        // For toggleable items, label and state are drawn as one string.
        if (toggle == -1) {
            drawTextId(soundOptionTexts[index], 0, 160, y, 3);
            return;
        }
        String svcName = GameUtil.getText(soundOptionTexts[index]) + GameUtil.getText(toggle);
        drawTextAt(svcName, 0, 160, y, 3);
    }

    private static void updateVolume() {
        // Keep effect volume in sync with music/vibration settings.
        int volume = 0;
        // Effect volume is 100 when either music or vibration is on, 0 when both are off.
        if (musicOn || soundOn) {
            volume = 100;
        }
        GameUtil.setVolume(0, volume);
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
            // Move this row to its padded position and clear the old one. The row's pixels are
            // moved last first, so a destination that overlaps the row is read before it is written.
            for (int col = width - 1; col >= 0; col--) {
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
        int ms = GameUtil.toMillis(ticks);
        // Truncates: 1999 ms gives 1.
        return ms / 1000;
    }

    private static int scaleTicks(int ticks) {
        if (metricUnits) {
            return ticks;
        }
        // Multiplying before dividing keeps precision. Example: 3600 ms gives 1000.
        return ((GameUtil.toMillis(ticks) * 10) / 36);
    }

    // Sizes are given for the 320x240 screen this build runs at, so, as with Layout.scaleUnit, a
    // width stays as it is.
    private static int scaleWidth(int width) {
        return width;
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
            if ((pos = src.indexOf('%', pos)) >= 0 && pos < src.length() - 2) {
                int index;
                // A non-digit there makes the '%' literal text. Scanning resumes one character
                // later and the text is copied with the tail.
                if ((index = src.charAt(pos + 2) - '0') >= 0 && index <= 9) {
                    result = result + src.substring(start, pos);
                    result = result + args[index];
                    pos = start = pos + 3;
                } else {
                    pos++;
                }
            } else {
                result = result + src.substring(start);
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    /**
     * Copies playerPlace into finishPlace and checks whether it is less than 3.
     *
     * @return true if playerPlace is less than 3
     */
    private static boolean isPodiumPlace() {
        // Side effect: finishPlace later indexes placeRewards and is passed to recordRaceProgress.
        finishPlace = playerPlace;
        if (playerPlace < 3) {
            return true;
        }
        return false;
    }

    /**
     * Stops the sounds and marks the data saved; in a scored session on a save slot,
     * adds the total score and updates the unlocks.
     */
    static void finishRace() {
        GameUtil.stopAll();
        clearKeyBuffers();
        raceOver = true;
        // Coins and unlocks change only in a save-slot session with raceWon set. finishPlace must
        // already hold the placement (see isPodiumPlace).
        if (inCareer && raceWon) {
            coins += computeRaceReward();
            if (inChallenge) {
                recordChallengeResult(challengeType, challengeEvent);
            }
            recordRaceProgress(finishPlace);
            updateRewards();
        }
        GameUtil.playSound(raceWon ? 5 : 6, 0, 1);
        dirty = true;
    }

    private static void drawPopup(int x, int y) {
        int frames;
        if (popupTextId == -1) {
            return;
        }
        // Phase one: a static frame with the label string, shown until popupLabelTimer counts down by
        // frameTicks. Phase two: the animation plays one frame per call, then popupTextId -1 hides
        // it.
        if (popupLabelTimer > 0) {
            sprites[29].drawFrame(graphics, 4, 160, 40, 0);
            graphics.setColor(0x3f3f3f);
            fillRect(90, 50, 140, 14);
            fonts[1].drawString(graphics, GameUtil.getText(popupTextId), 160, 52, 17);
            popupLabelTimer -= frameTicks;
            return;
        }
        frames = sprites[29].getAnimFrameCount(0);
        sprites[29].drawAnimFrame(graphics, 0, popupFrame++, 160, 40, 0);
        if (popupFrame >= frames) {
            popupTextId = -1;
        }
    }

    private static void startPopup(int x, int y) {
        popupTextId = 31;
        // Counted down by frameTicks, so 5000 lasts as many frameTicks units.
        popupLabelTimer = 5000;
        popupFrame = 0;
    }

    /**
     * Return the score reward for the current choice index (zero if out of range or not awarded).
     *
     * @return the score reward
     */
    private static int getPlaceReward() {
        // A finishPlace at or past the table end earns no reward.
        if (finishPlace >= placeRewards.length) {
            return 0;
        }
        // A save-slot session in a nonzero gameMode earns no placement reward unless raceWon is set.
        if (inCareer && gameMode != 0 && !raceWon) {
            return 0;
        }
        return placeRewards[finishPlace];
    }

    /**
     * Return the bonus for the total segment time, looked up in the breakpoint table of the current icon.
     *
     * @return the time bonus score
     */
    private static int getTimeBonus() {
        if (!raceWon) {
            return 0;
        }
        int total;
        int time;
        total = 0;
        for (time = 0; time < lapTimes.length; time++) {
            total += lapTimes[time];
        }
        // The first breakpoint the total time falls under wins. With ascending breakpoints,
        // timeBonuses[0] is the fastest tier. timeBonuses must be at least as long as each
        // lapTimeTargets row.
        for (int i = 0; i < lapTimeTargets[trackIndex].length; i++) {
            // Each breakpoint is scaled by the segment count, so it limits the average time per
            // segment.
            if (total <
                    ticksToSeconds(lapTimeTargets[trackIndex][i] * 1000) *
                            lapTimes.length) {
                return timeBonuses[i];
            }
        }
        return 0;
    }

    /**
     * Sum all score components of this session.
     *
     * @return the total score
     */
    private static int computeRaceReward() {
        return getPlaceReward()
                + getTimeBonus() +
                jumpBonus + passBonus
                + styleBonus +
                noCrashBonus + fixedBonus;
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
        if (i >= stepDurations.length) {
            stepTimer = 0;
            return false;
        }
        pauseTimer = 0;
        // Without a save slot, steps above 2 get zero duration, so drawScoreScreen passes through
        // them one frame each.
        if (!inCareer && i > 2) {
            stepTimer = 0;
        } else {
            stepTimer = stepDurations[i];
        }

        // Every step from currentStep up to i is applied in order. Jumping ahead (advanceStep(10))
        // leaves the bar values set by the highest matching case. Steps 1 and 10 have no case and
        // leave them as they are.
        for (step = currentStep; step <= i; step++) {
            switch (step) {
                case 0:
                    revealTotal = 0;
                    revealTo = 0;
                    break;
                case 2:
                    revealFrom = 0;
                    revealTotal = revealFrom;
                    revealTo = placeReward;
                    break;
                case 3:
                    revealFrom = placeReward;
                    revealTotal = placeReward;
                    revealTo = placeReward + timeBonus;
                    break;
                case 4:
                    revealFrom = placeReward + timeBonus;
                    revealTotal = revealFrom;
                    revealTo = revealFrom + jumpBonus;
                    break;
                case 5:
                    revealFrom = placeReward +
                            timeBonus + jumpBonus;
                    revealTotal = revealFrom;
                    revealTo = revealFrom + styleBonus;
                    break;
                case 6:
                    revealFrom = placeReward +
                            timeBonus +
                            jumpBonus +
                            styleBonus;
                    revealTotal = revealFrom;
                    revealTo = revealFrom + noCrashBonus;
                    break;
                case 7:
                    revealFrom = placeReward +
                            timeBonus + jumpBonus +
                            styleBonus + noCrashBonus;
                    revealTotal = revealFrom;
                    revealTo = revealFrom + (passBonus);
                    break;
                case 8:
                    revealFrom = placeReward +
                            timeBonus +
                            jumpBonus +
                            (passBonus) + styleBonus +
                            noCrashBonus;
                    revealTotal = revealFrom;
                    revealTo = revealFrom + fixedBonus;
                    break;
                case 9:
                    revealFrom = placeReward +
                            timeBonus +
                            jumpBonus +
                            (passBonus) +
                            styleBonus +
                            noCrashBonus +
                            fixedBonus;
                    // Final step: revealTotal jumps to the full total, and revealTo becomes that
                    // total plus fixedBonus again.
                    revealFrom = revealTo = revealFrom;
                    revealTotal = revealTo;
                    revealTo = revealTo + fixedBonus;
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
                    GameUtil.playSound(0xC, 0, 1);
                } catch (Exception e) {
                }
            }
            int temp = amount;
            formatScore(temp, -1);
            String sign = "";

            // Only positive amounts get a "+". Zero and negative amounts print as formatted.
            if (amount > 0) {
                sign = "+";
            }

            drawTextAt(sign + textBuffer.toString(), 0, 290, y, 24);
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
                placeReward = getPlaceReward();
            } else {
                placeReward = 0;
            }
            timeBonus = getTimeBonus();
            revealTotal = revealTo = 0;
            fadeTimer2 = 0;

            headerText = (GameUtil.getText(72));

            setSoftKeys(-1, 1, false);
            needsRedraw = true;
            writeSave();

        }
        handleMenuKeys(false, 4);
        delta = frameDelta;
        duration = stepDurations[currentStep];
        elapsed = duration - stepTimer;
        if ((stepTimer -= delta) <= 0) {
            advanceStep(currentStep + 1);
        } else {
            if (currentStep >= 2 && currentStep < 9) {
                // Reached only while stepTimer stays positive, so duration is nonzero here.
                // elapsed is taken before this frame's delta. Example: revealFrom 100, revealTo 300,
                // duration 1000, elapsed 250 gives revealTotal 150.
                revealTotal = revealFrom + (revealTo - revealFrom) * elapsed / duration;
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
                // With a save slot the next target is 62 when inChallenge, otherwise 66. Without
                // one the game returns to screen 0x12 with music 0.
                if (inCareer) {
                    if (inChallenge) {
                        setScreenWithTarget(86, 62);
                        GameUtil.playSound(0x0, 0, 1);
                        return;
                    }
                    setScreenWithTarget(86, 66);
                    GameUtil.playSound(0x0, 0, 1);
                    return;
                }
                trackIndex = 0;
                nextScreen = 0x12;
                setScreen(0x12);
                try {
                    GameUtil.playMusic(0);
                } catch (Exception ex) {
                }
            }
        }

        if (needsRedraw | justResumed) {
            paintBackground(false);
            fonts[0].setPalette(1);
            if (currentStep >= 1) {
                int numY1;
                if (!inCareer) {
                    numY1 = 85;
                } else {
                    numY1 = 65;
                }
                fonts[0].setPalette(2);
                if (raceWon) {
                    fonts[0].drawString(graphics, GameUtil.getText(461), 160, 40, 1);
                } else {
                    fonts[0].drawString(graphics, GameUtil.getText(462), 160, 40, 1);
                }
                fonts[0].setPalette(1);
                if (!inCareer) {
                    if (currentStep >= 2) {
                        rank = finishPlace;
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(rank + 1);
                        // The rank is shown one-based, with its own suffix string for ranks 0 and
                        // 1 and a shared one for the rest.
                        switch (rank) {
                            case 0:
                                textBuffer.append(GameUtil.getText(79));
                                break;
                            case 1:
                                textBuffer.append(GameUtil.getText(80));
                                break;
                            default:
                                textBuffer.append(GameUtil.getText(81));
                                break;
                        }
                        drawLabeledRow(GameUtil.getText(73), textBuffer.toString(), getPlaceReward(), 60, numY1);
                    }
                    if (currentStep >= 3) {
                        int seg, totalTime = 0;
                        for (seg = 0; seg < lapTimes.length; seg++) {
                            totalTime += lapTimes[seg];
                        }
                        formatTime(totalTime, true, true, false);
                        drawLabeledRow(GameUtil.getText(74), textBuffer.toString(), getTimeBonus(), 60, (numY1 + 0x11));
                    }
                } else {
                    // In save-slot mode the rows sit at fixed offsets 17 pixels apart, so their
                    // draw order doesn't change the layout.
                    if ((baseFlags & 1) != 0 && currentStep >= 2) {
                        drawLabeledRow(GameUtil.getText(73), "", getPlaceReward(), 60, numY1);
                    }
                    if (currentStep >= 3) {
                        drawLabeledRow(GameUtil.getText(74), "", getTimeBonus(), 60, numY1 + 17);
                    }
                    if (currentStep >= 4) {
                        drawLabeledRow(GameUtil.getText(382), null, jumpBonus, 60, numY1 + 34);
                    }
                    if (currentStep >= 7) {
                        drawLabeledRow(GameUtil.getText(385), null, passBonus, 60, numY1 + 85);
                    }
                    if (currentStep >= 8) {
                        drawLabeledRow(GameUtil.getText(386), null, fixedBonus, 60, numY1 + 102);
                    }
                    if (currentStep >= 5) {
                        drawLabeledRow(GameUtil.getText(383), null, styleBonus, 60, numY1 + 51);
                    }
                    if (currentStep >= 6) {
                        drawLabeledRow(GameUtil.getText(384), null, noCrashBonus, 60, numY1 + 68);
                    }
                    if (currentStep >= 2) {
                        graphics.setColor(0xffffff);
                        drawLine(29, numY1 + 125 - 8, 0x123, numY1 + 125 - 8);
                        drawTextAt(((GameUtil.getText(76))), 0, 30, numY1 + 125, 20);
                        formatScore(revealTotal, 0x13);
                        String sign = "";

                        if (revealTotal > 0) {
                            sign = "+";
                        }
                        drawTextAt(sign + textBuffer.toString(), 0, 290, numY1 + 125, 24);
                    }
                }
            }
            if (inCareer) {
                drawFooter(0xa0, 0xe6);
            }
            needsRedraw = false;
        }
    }

    /**
     * The splash's two credit lines, built once at boot and again when 102 changes the language.
     * The first joins strings 152 to 157 and the second strings 161 to 171, each word followed by a
     * space.
     */
    private static void buildCreditLines() {
        if (helpTextA == null || helpTextB == null) {
            helpTextA = "";
            for (int i = 0; i < 6; i++) {
                helpTextA = helpTextA + GameUtil.getText(i + 152) + " ";
            }
            helpTextB = "";
            for (int i = 0; i < 11; i++) {
                helpTextB = helpTextB + GameUtil.getText(i + 161) + " ";
            }
        }
    }

    private static void drawCreditsScreen() {
        setClip(0, 0, 320, 240);
        graphics.setColor(0xffffff);
        fillClipRect(0, 0, 320, 240);

        sprites[44].drawFrame(graphics, 1, 105, 75, 0);
        fonts[0].setPalette(0);

        String text = wrapText(helpTextA, 0, 280);

        drawMultiline(text, 0, 160, 20, 0x11);


        String secondText = wrapText(helpTextB, 0, 280);

        drawMultiline(secondText, 0, 160, 108, 0x11);

        drawBackButton();
    }

    private static void drawBackButton() {
        // Nothing to draw: screens 54 and 12 leave by themselves, and paint draws any soft keys.
    }

    private static void drawLoadingScreen() {
        try {
            // The banner text is loaded from the pack once and cached wrapped to 300 pixels. If
            // loading fails it stays empty, so loading is tried again on the next call.
            if (loadingTip == null || loadingTip == "") {
                System.out.println(" robin**********33333333333333");
                GameUtil.open(resourcePath);
                GameUtil.loadStrings(2);
                GameUtil.close();
                loadingTip = GameUtil.getText(GameUtil.random(0, GameUtil.stringCount));
                loadingTip = wrapText(loadingTip, 0, 300);
            }
        } catch (Exception e) {
        }
        setSoftKeys(-1, -1, false);
        setClip(0, 0, 320, 240);

        graphics.setColor(0x000000);
        fillClipRect(0, 0, 320, 240);

        fillGradient(graphics, 0, 0, 320, 80, 0xff0000, 0x000000, 3);
        drawSpecialWidget();
        graphics.setColor(0xff0000);
        Sprite.drawRect(graphics, -1, 0xe2, 0x141, 0xb);
        graphics.setColor(0x000000);
        fillClipRect(0, 0xe3, 320, 0xa);


        drawMultiline(loadingTip, 0, 160, 120, 0x3);

        byte[] bs = copyrightBytes;

        // copyrightBytes is decoded as UTF-8 on every draw. Any failure, including a missing buffer,
        // just skips the line.
        try {
            fonts[0].drawString(graphics, new String(bs,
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
            // Fills the same strip drawLoadingScreen clears at y 0xe3. max must be positive whenever
            // value is. Example: value 1, max 4 gives an 80-pixel bar.
            fillClipRect(0, 0xe3, 320 * value / max, 0xa);
        }
    }


    /**
     * Switch to using the back buffer for all drawing.
     */
    private static void beginBackBuffer() {
        // Must be paired with endBackBuffer. Calling it twice in a row would lose the main Graphics.
        savedGraphics = graphics;
        graphics = backGraphics;
    }

    /**
     * Restore the main graphics buffer.
     */
    private static void endBackBuffer() {
        // Clearing savedGraphics makes a second swap leave graphics null.
        graphics = savedGraphics;
        savedGraphics = null;
    }

    // Handle Main Menu Key Inputs and update menuCursors[slot] value
    private static boolean handleKeyInput(int slot, int count, int x, int y, boolean wrap) {
        // A confirm press returns true before any cursor movement is handled in that frame.
        if (keysActive &&
                (keyStates[15] > 0 ||
                        keyStates[18] > 0 ||
                        keyStates[6] > 0)) {
            try {
                if (!GameUtil.isPlaying(0)) {
                    // The selection sound plays when item 0 is confirmed, or when the cursor has
                    // just left item 0 and items 2, 5 or 6 are confirmed.
                    if (menuCursors[0] == 0 ||
                            menuCursors[1] == 0 &&
                                    (menuCursors[0] == 2 ||
                                            menuCursors[0] == 5 ||
                                            menuCursors[0] == 6)) {
                        GameUtil.playSound(0xe, 0, 1);
                    } else {
                        if (currentScreen == 0x5d || currentScreen == 0x44) {
                            GameUtil.playSound(0xd, 0, 1);
                        } else if (currentScreen == 0x30 || currentScreen == 0x6b) {

                        } else {
                            GameUtil.playSound(0x8, 0, 1);
                        }
                    }
                }
            } catch (Exception e) {
            }
            return true;
        }
        // Up from item 0 wraps to count - 1. count must be positive, and slot must index both
        // menuCursors and menuDirty.
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            needsRedraw = true;
            if (menuCursors[slot] == 0) {
                menuCursors[slot] = count - 1;
            } else {
                menuCursors[slot] = (menuCursors[slot] - 1);
            }
            try {
                // Sounds play only while channel 0 is idle, so rapid moves don't restart it.
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }

            menuDirty[slot] = true;
        }

        // If up and down are both held, both apply and the cursor ends where it started.
        if (keyStates[12] > 0 || keyStates[9] > 0) {
            needsRedraw = true;

            // Move cursor down, wrapping at the end
            if (menuCursors[slot] == count - 1) {
                menuCursors[slot] = 0;
            } else {
                menuCursors[slot] = menuCursors[slot] + 1;
            }
            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }

            menuDirty[slot] = true;
        }
        return false;

    }



  private static boolean handlePauseMenuKeys(
      int actionUp, int menuCount, int actionLeft, int actionRight, boolean fire) {
    // The confirm keys 15, 18 and 6 end handling at once and report true. Navigation is then
    // skipped for this call.
    if (keysActive && (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0)) {
      try {
        if (!GameUtil.isPlaying(0)) {
          if (menuCursors[1] == 0 && menuCursors[0] != 3) {
            GameUtil.playSound(14, 0, 1);
          } else if (currentScreen != 48 && currentScreen != 107 && menuCursors[0] != 1) {
            GameUtil.playSound(8, 0, 1);
          }
        }
      } catch (Exception ex) {
      }
      return true;
    }
    if (keyStates[11] > 0 || keyStates[3] > 0) {
      needsRedraw = true;
      // In state 46 without the bonus, up from row 1 skips row 0 and wraps to the last entry.
      if (!hasSupportUrl && menuCursors[0] == 1 && 46 == currentScreen) {
        menuCursors[0] = menuCursors[0] - 1;
      }
      if (menuCursors[0] == 0) {
        menuCursors[0] = menuCount - 1;
      } else {
        // With raceWon, row 2 is skipped in both directions.
        if (raceWon && menuCursors[0] == 3) {
          menuCursors[0] = menuCursors[0] - 1;
        }
        menuCursors[0] = menuCursors[0] - 1;
      }
      // Sound failures are swallowed so a broken sound call never blocks navigation.
      try {
        if (!GameUtil.isPlaying(0)) {
          GameUtil.playSound(11, 0, 1);
        }
      } catch (Exception e) {
      }
      menuDirty[0] = true;
    }
    if (keyStates[12] > 0 || keyStates[9] > 0) {
      needsRedraw = true;
      int current = menuCursors[0];
      if (current == menuCount - 1) {
        // Without the bonus, wrapping down from entry 6 lands on row 1 instead of 0.
        if (!hasSupportUrl && current == 6) {
          current = 1;
        } else {
          current = 0;
        }
      } else {
        if (raceWon && current == 1) {
          current = current + 1;
        }
        current = current + 1;
      }
      menuCursors[0] = current;
      try {
        if (!GameUtil.isPlaying(0)) {
          GameUtil.playSound(11, 0, 1);
        }
      } catch (Exception e) {
      }
      menuDirty[0] = true;
    }
    return false;
  }

  private static int getCarPrice(int i) {
    // Entries come in triples, with the price first. For example, i = 2 reads carPrices[6].
    return carPrices[i + i + i];
  }

  private static boolean canAfford(int i) {
    // Inclusive: coins equal to the price are enough.
    if (coins >= getCarPrice(i)) {
      return true;
    }
    return false;
  }

  private static void updateSoundPrompt() {
    if (firstFrame || fastMode) {
      // The second row is preselected on entry.
      menuCursors[0] = 1;
    }
    setSoftKeys(-1, 0, false);
    graphics.setColor(0);
    fillClipRect(0, 0, 320, 240);
    sprites[35].drawFrame(graphics, 5, 160, 120, 0);
    int i = 0;
    fonts[0].setPalette(4);
    byte[] text = encodeWrapped(GameUtil.getTextBytes(7), 0, 200);
    drawMultilineBytes(text, 0, 160, 95, 3);
    sprites[31].drawFrame(graphics, 23, 160, 125 + menuCursors[0] * 20, 0);
    fonts[0].setPalette(1);
    while (i < 2) {
      drawCenteredTextId(i == 0 ? 4 : 3, 0, 160, 125 + i * 20, 3, false);
      i++;
    }
    if (handleKeyInput(0, 2, 11, 12, true)) {
      // Both settings become true only when the second row is chosen, otherwise both become false.
      soundOn = musicOn = menuCursors[0] == 1;
      updateVolume();
      setScreen(17);
      setSoftKeys(-1, -1, false);
      inBoot = false;
    }
  }

  private static void updateMenu(int mode) {
    if (firstFrame) {
      cancelScreen = 18;
      headerText = GameUtil.getText(28);
      boolean secondExtra = Extras.hasSecondExtra();
      // The second extra counts only when languageId is 3.
      if (languageId != 3) {
        secondExtra = false;
      }
      // The list depends on which extras exist. Ids 34 and 465 are kept in moreGamesText and backToMoreGamesText
      // so the selection tests below and drawListLabel can match them.
      if (!Extras.hasFirstExtra() && !secondExtra) {
        setupList(0, mainMenuItems, 7);
      } else if (Extras.hasFirstExtra() && secondExtra) {
        moreGamesText = 34;
        mainMenuItemsBothExtras[4] = moreGamesText;
        backToMoreGamesText = 465;
        mainMenuItemsBothExtras[5] = backToMoreGamesText;
        setupList(0, mainMenuItemsBothExtras, 7);
      } else {
        if (secondExtra) {
          backToMoreGamesText = 465;
          mainMenuItemsOneExtra[4] = backToMoreGamesText;
        }
        if (Extras.hasFirstExtra()) {
          moreGamesText = 34;
          mainMenuItemsOneExtra[4] = moreGamesText;
        }
        setupList(0, mainMenuItemsOneExtra, 7);
      }
      setSoftKeys(6, 0, false);
      nextScreen = -1;
      needsRedraw = true;
      quickRace = false;
      inCareer = false;
      inChallenge = false;
      inCup = false;
      raceWon = false;
    }
    handleMenuKeys(true, 6);
    // Cheat codes, entered as a key sequence
    if (cheatEnabled) {
      // If the expected key is not down, any key 1 to 19 with a negative state restarts the
      // sequence. With none, the progress is kept.
      if (keyStates[cheatCode[cheatPos]] <= 0) {
        int key = 1;
        while (true) {
          int released;
          if (key < 20) {
            if (keyStates[key] >= 0) {
              key++;
              continue;
            }
            released = 1;
          } else {
            released = 0;
          }
          if (released != 0) {
            cheatPos = 0;
          }
          break;
        }
      } else {
        cheatPos++;
      }
      // A complete sequence toggles cheatOn. Only switching it on resets carsOnSale and calls
      // applyCheats.
      if (cheatPos == cheatCode.length) {
        cheatPos = 0;
        if (cheatOn = !cheatOn) {
          carsOnSale = -1;
          applyCheats();
        }
        needsRedraw = true;
        return;
      }
      if (cheatOn && keyStates[16] > 0) {
        setScreen(85);
      }
    }
    // The low bits are the text id
    if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
      if (keyStates[19] > 0) {
        nextScreen = 56;
      }
    } else if ((listItems[cursor] & 0xfffffff) == 30) {
      quickRace = true;
      focusIndex = -1;
      focusRow = -1;
      focusCol = -1;
      nextScreen = 41;
    } else if ((listItems[cursor] & 0xfffffff) == 29) {
      inCareer = true;
      scratch[8] = 0;
      nextScreen = 64;
    } else if ((listItems[cursor] & 0xfffffff) == 31) {
      shopScrollTop = 0;
      itemIndex = -1;
      nextScreen = 69;
    } else if ((listItems[cursor] & 0xfffffff) == moreGamesText) {
      nextScreen = 4;
    } else if ((listItems[cursor] & 0xfffffff) == backToMoreGamesText) {
      nextScreen = 5;
    } else if ((listItems[cursor] & 0xfffffff) == 33) {
      nextScreen = 75;
    }
    if (nextScreen != -1) {
      setScreen(nextScreen);
      return;
    }
    boolean redraw;
    if (redraw = needsRedraw | justResumed) {
      paintBackground(true);
      if (cheatEnabled && cheatOn) {
        fonts[0].drawString(graphics, "CHEAT ENABLED", 100, 16, 20);
      }
      needsRedraw = false;
    }
    boolean fullRedraw = redraw;
    if (redraw) {
      for (int n = 0; n <= listCount; n++) {
        int item = (firstVisible + n) % listCount;
        // An item marked by the high bit is not drawn
        if ((listItems[item] & 0x80000000) != Integer.MIN_VALUE && item >= 0 && item != cursor) {
          String label = listItems != null ? getLocalizedText(listItems[item] & 0xfffffff)
              : getLocalizedText(0) + " " + (item + 1);
          if (currentScreen == 69) {
            label = getShopItemLabel(pageIndex, item, false);
          }
          // Two columns at x 93 and 227, with rows 61 pixels apart from y 53. Item 3 sits at 227,
          // 114.
          int x = item % 2 == 0 ? 93 : 227;
          int y = 53 + 61 * (item / 2);
          if (listItems[item] != 31) {
            graphics.setColor(10526880);
          } else {
            graphics.setColor(16711680);
          }
          if (listItems[item] != 465 && listItems[item] != 34) {
            drawOutline(x - 63, y, 126, 55);
            sprites[30].drawFrame(graphics, item + 4, x, y + 18, 0);
          } else {
            // Ids 34 and 465 use wide rows: item 4 gives y 175 and item 5 gives y 205.
            y = 53 + item % 2 * 30 + 122;
            drawOutline(30, y, 260, 30);
            if (listItems[item] != 465) {
              sprites[30].drawFrame(graphics, item + 4, 30, y + 15, 0);
            }
          }
          drawListLabel(label, x, y + 44, 3);
        }
      }
    }
    int selected;
    if ((selected = cursor) >= 0) {
      String label = listItems != null ? getLocalizedText(listItems[selected] & 0xfffffff)
          : getLocalizedText(0) + " " + (selected + 1);
      int x = selected % 2 == 0 ? 93 : 227;
      int y = 53 + 61 * (selected / 2);
      if (cursor - firstVisible > 2 && Extras.hasFirstExtra() != Extras.hasSecondExtra()) {}
      if (fullRedraw) {
        graphics.setColor(16777215);
        if (listItems[selected] != 465 && listItems[selected] != 34) {
          if (listItems[selected] == 31) {
            graphics.setColor(16711680);
          }
          drawOutline(x - 63, y, 126, 55);
          graphics.setColor(16777215);
          // The second frame is one pixel larger on every side, forming the highlight border.
          drawOutline(x - 63 - 1, y - 1, 128, 57);
          // The selected icon uses frame item + 10, against item + 4 when unselected.
          sprites[30].drawFrame(graphics, selected + 10, x, y + 18, 0);
        } else {
          y = 53 + selected % 2 * 30 + 122;
          drawOutline(30, y, 260, 30);
          drawOutline(29, y - 1, 262, 32);
          if (listItems[selected] != 465) {
            sprites[30].drawFrame(graphics, selected + 10, 30, y + 15, 0);
          }
        }
        drawListLabel(label, x, y + 44, 3);
      } else {
        // A partial redraw repaints only the label strip. The previous clip is restored afterwards
        // so later drawing is not cut off.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setClip(0, y - 8, 320, 16);
        drawListLabel(label, x, y - 27, 3);
        setClip(clipX, clipY, clipWidth, clipHeight);
      }
    }
    if (cursor != 2) {
      // The indicator alternates frames every 6 ticks, since animTick % 12 splits into 0–5 and
      // 6–11.
      if (animTick % 12 > 5) {
        sprites[30].drawFrame(graphics, 6, 93, 132, 0);
        return;
      }
      sprites[30].drawFrame(graphics, 12, 93, 132, 0);
    }
  }

  private static void setupList(int slot, int[] items, int rows) {
    listItems = items;
    listCount = items.length;
    int rowCount = rows;
    int slotIndex = slot;
    visibleRows = rowCount;
    // The cursor is restored from scratch[slot], or 0 for a negative slot. It resets to 0 when too
    // large or when there is a single entry.
    if ((cursor = slotIndex < 0 ? 0 : scratch[slotIndex]) >= listCount || listCount == 1) {
      cursor = 0;
    }
    firstVisible = 0;
    for (int n = 0; n < listItems.length; n++) {
      // Each hidden entry adds one to visibleRows.
      if ((listItems[n] & 0x80000000) == Integer.MIN_VALUE) {
        visibleRows++;
      }
    }
    // Scroll so the restored cursor sits on the last visible row.
    if (cursor > visibleRows - 1) {
      firstVisible = cursor - (visibleRows - 1);
    }
    menuLabels = null;
  }

  private static void setSoftKeys(int layout, int selection, boolean reset) {
    leftSoftKey = selection;
    rightSoftKey = layout;
    leftSoftFrame = 10;
    rightSoftFrame = 11;
    if (layout == 5) {
      rightSoftFrame = 20;
    } else if (layout == 6) {
      rightSoftFrame = 21;
    }
    softBarFill = false;
  }

  /**
   * Rows 0 to 3 form a two-column grid and 4 and 5 are full-width rows: a delta of ±2 moves one
   * row and ±1 moves one column. For example, cursor 2 with delta 2 becomes 4.
   */
  private static void moveCursor(int delta) {
    boolean secondExtra = Extras.hasSecondExtra();
    if (languageId != 3) {
      secondExtra = false;
    }
    // With both extras in play, moving down from 3 lands on 4. A plain +2 would skip it to 5.
    if (secondExtra && Extras.hasFirstExtra() && cursor == 3 && delta == 2) {
      cursor++;
      delta = 0;
    }
    if (cursor == 4 && delta == 2) {
      cursor++;
      delta = 0;
    }
    if (cursor == 5 && delta == -2) {
      cursor--;
      delta = 0;
    }
    // Left and right do nothing on the full-width rows.
    if ((cursor == 4 || cursor == 5) && (delta == -1 || delta == 1)) {
      delta = 0;
    }
    // Vertical moves stop at the top row, left works only from the right column (1, 3) and right
    // only from the left column (0, 2).
    if (delta == -2 && cursor > 1 || delta == 2 || delta == -1 && cursor != 0 && cursor != 2
        || delta == 1 && cursor != 1 && cursor != 3) {
      cursor += delta;
    }
    // Past the end, the cursor clamps to the last entry when the first extra exists. Otherwise the
    // move is undone.
    if (cursor > listItems.length - 1) {
      if (Extras.hasFirstExtra()) {
        cursor = listItems.length - 1;
      } else {
        cursor -= delta;
      }
    }
    if (cursor < 0) {
      cursor = 0;
    }
  }

  private static void handleMenuKeys(boolean navigate, int mask) {
    if (navigate) {
      if (keyStates[11] > 0 || keyStates[3] > 0) {
        moveCursor(-2);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlaying(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (keyStates[12] > 0 || keyStates[9] > 0) {
        moveCursor(2);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlaying(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (keyStates[13] > 0 || keyStates[5] > 0) {
        moveCursor(-1);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlaying(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (keyStates[14] > 0 || keyStates[7] > 0) {
        moveCursor(1);
        needsRedraw = true;
        try {
          if (!GameUtil.isPlaying(0)) {
            GameUtil.playSound(11, 0, 1);
          }
        } catch (Exception e) {
        }
      }
    }
    // The confirm sound plays only when mask bit 4 is set. Any current sound is stopped first.
    if ((keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0) && (mask & 4) != 0) {
      try {
        if (!GameUtil.isPlaying(0)) {
          GameUtil.stopAll();
          GameUtil.playSound(8, 0, 1);
        }
        return;
      } catch (Exception e) {
        return;
      }
    }
  }

  private static void drawListLabel(String text, int x, int y, int anchor) {
    int highlighted = 0;
    boolean secondExtra = Extras.hasSecondExtra();
    if (languageId != 3) {
      secondExtra = false;
    }
    // With no extra present, the font style is left unchanged.
    if (Extras.hasFirstExtra() && secondExtra) {
      if (text.compareTo(GameUtil.getText(moreGamesText)) == 0) {
        highlighted = 1;
        fonts[0].setPalette(4);
      } else if (text.compareTo(GameUtil.getText(backToMoreGamesText)) == 0) {
        highlighted = 1;
        fonts[0].setPalette(4);
      } else {
        fonts[0].setPalette(1);
      }
    } else {
      if (Extras.hasFirstExtra()) {
        if (text.compareTo(GameUtil.getText(moreGamesText)) == 0) {
          highlighted = 1;
          fonts[0].setPalette(4);
        } else {
          fonts[0].setPalette(1);
        }
      }
      if (secondExtra) {
        if (text.compareTo(GameUtil.getText(backToMoreGamesText)) == 0) {
          highlighted = 1;
          fonts[0].setPalette(4);
        } else {
          fonts[0].setPalette(1);
        }
      }
    }
    graphics.setColor(16777215);
    // Ordinary labels are fitted to 122 pixels. Extra labels are drawn in full at x 170, 30 pixels
    // higher.
    if (highlighted == 0) {
      fonts[0].drawString(graphics, wrapText(text, 0, 122), x, y, 3);
      return;
    }
    fonts[0].drawString(graphics, text, 170, y - 30, 3);
  }

  private static void updateOptionsMenu(int mode) {
    System.out.println(" s_game_state  s_game_state  s_game_state s_game_state" + currentScreen);
    if (currentScreen == 102) {
      if (firstFrame) {
        headerText = GameUtil.getText(483);
        setOptions(languageIds);
        nextScreen = -1;
        setSoftKeys(-1, 0, false);
      }
      if (keyStates[11] <= 0 && keyStates[3] <= 0) {
        if (keyStates[12] <= 0 && keyStates[9] <= 0) {
          if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if ((optionIds[optionRow] & 0xfffffff) == 484) {
              resourcePath = "/EN";
              languageId = 0;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 485) {
              resourcePath = "/FR";
              languageId = 1;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 486) {
              resourcePath = "/DE";
              languageId = 2;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 487) {
              resourcePath = "/ES";
              languageId = 3;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 488) {
              resourcePath = "/IT";
              languageId = 4;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 489) {
              resourcePath = "/BR";
              languageId = 5;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 490) {
              resourcePath = "/3";
              languageId = 6;
            }
            if ((optionIds[optionRow] & 0xfffffff) == 491) {
              resourcePath = "/VI";
              languageId = 7;
            }
            // Resources are rebuilt in this order: free, load common data from /1, load texts from
            // the chosen path, then open /5 for the font. Each pack is closed before the next
            // opens.
            languageChosen = true;
            writeSave();
            GameUtil.open("/1");
            GameUtil.loadBank(0, -1, -1);
            initTables();
            GameUtil.close();
            GameUtil.open(resourcePath);
            GameUtil.loadStrings(0);
            // The splash's credit lines were built from the boot pack: build them in this one.
            helpTextA = null;
            buildCreditLines();
            copyrightBytes = GameUtil.getTextBytes(91);
            headerText = GameUtil.getText(483);
            GameUtil.close();
            GameUtil.open("/5");
            // Positions 1, 6 and 7 need their own font. All others use font 0.
            if (languageId == 1) {
              loadFont(7, 0);
            } else if (languageId == 6) {
              loadFont(2, 0);
            } else if (languageId == 7) {
              loadFont(6, 0);
            } else {
              loadFont(0, 0);
            }
            needsRedraw = true;
            try {
              GameUtil.playSound(14, 0, 1);
            } catch (Exception e) {
            }
            if (returnToMenu) {
              returnToMenu = false;
              setScreen(54);
            } else {
              nextScreen = 75;
            }
          }
        } else {
          // The selection wraps at both ends of optionIds.
          if (++optionRow >= optionIds.length) {
            optionRow = 0;
          }
          needsRedraw = true;
        }
      } else {
        if (--optionRow < 0) {
          optionRow = optionIds.length - 1;
        }
        needsRedraw = true;
      }
      if (nextScreen != -1) {
        setScreen(nextScreen);
        return;
      }
    } else if (currentScreen == 75) {
      // unitsChanged makes the next frame rebuild the list after entry 380 changes it, returning the
      // selection to row 2.
      if (firstFrame || unitsChanged) {
        headerText = GameUtil.getText(23);
        if (hasProgress) {
          setOptions(optionIdsWithReset);
        } else {
          setOptions(optionIdsNoReset);
        }
        nextScreen = -1;
        setSoftKeys(2, 0, false);
        needsRedraw = true;
        if (unitsChanged) {
          optionRow = 2;
        }
        unitsChanged = false;
      }
      moveSelection(frameDelta, true);
      if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
        if (keyStates[19] > 0) {
          try {
            GameUtil.playSound(14, 0, 1);
          } catch (Exception e) {
          }
          nextScreen = 18;
        }
      } else {
        if ((optionIds[optionRow] & 0xfffffff) == 13) {
          musicOn = !musicOn;
          updateVolume();
          needsRedraw = true;
        } else if ((optionIds[optionRow] & 0xfffffff) == 14) {
          soundOn = !soundOn;
          updateVolume();
          needsRedraw = true;
          if (soundOn) {
            GameUtil.stopAll();
          }
        } else if ((optionIds[optionRow] & 0xfffffff) == 380) {
          metricUnits = !metricUnits;
          hasProgress = true;
          writeSave();
          needsRedraw = true;
          unitsChanged = true;
        } else if ((optionIds[optionRow] & 0xfffffff) == 18) {
          nextScreen = 76;
        } else if ((optionIds[optionRow] & 0xfffffff) == 32) {
          nextScreen = 101;
        } else if ((optionIds[optionRow] & 0xfffffff) == 483) {
          nextScreen = 102;
        } else if ((optionIds[optionRow] & 0xfffffff) == 16) {
          nextScreen = 104;
        }
        try {
          // Entry 13 starts track 0 or stops sound to match the new musicOn. Other entries play
          // click 8 only when nothing is playing.
          if ((optionIds[optionRow] & 0xfffffff) != 13) {
            if (!GameUtil.isPlaying(0)) {
              GameUtil.playSound(8, 0, 1);
            }
          } else if (!musicOn) {
            GameUtil.stopAll();
          } else {
            GameUtil.playSound(0, 0, 1);
          }
        } catch (Exception e) {
        }
      }
      if (nextScreen != -1) {
        setScreen(nextScreen);
        return;
      }
    }
    // Drawing comes after input so a change shows in the same frame.
    if (currentScreen == 102) {
      paintOptionList();
    } else {
      paintBackground(false);
      // States 104 and 105 draw no soft keys.
      if (currentScreen != 105 && currentScreen != 104) {
        paintToggleOptions(92);
      }
    }
    needsRedraw = false;
  }

    private static void paintOptionList() {
        paintBackground(false);

        // Only screen 102 draws the list. Rows start at y 35, 20 pixels apart.
        if (currentScreen == 102) {
            int slotY = 35;

            for (int i = 0; i < optionIds.length; i++) {
                if (i == optionRow) {
                    // Two-item lists use highlight frame 23, longer lists frame 25.
                    if (optionIds.length == 2)
                        sprites[31].drawFrame(graphics, 23, 160, slotY, 0);
                    else
                        sprites[31].drawFrame(graphics, 25, 160, slotY, 0);
                } else {
                    fonts[0].setPalette(1);
                }

                fonts[0].drawString(graphics, GameUtil.getText(optionIds[i]), 160, slotY, 3);

                slotY += 20; // line spacing
            }
        }
    }

    private static void setOptions(int[] flags) {
        // Resets the selection to the first item. The array is kept by reference.
        optionRow = 0;
        optionIds = flags;
    }

    private static void moveSelection(int dir, boolean paging) {
        // Up (11, 3) and down (12, 9) wrap around the list. The tick sound is skipped while
        // channel 0 plays. Any exception from it is ignored, so the move and redraw still happen.
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            optionRow--;
            if (optionRow < 0) {
                optionRow = optionIds.length - 1;
            }
            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }
            needsRedraw = true;
        } else if (keyStates[12] > 0 || keyStates[9] > 0) {
            optionRow++;
            if (optionRow >= optionIds.length) {
                optionRow = 0;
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

    // Draws the option list with each option's on/off suffix
    private static void paintToggleOptions(int top) {
        // The first row sits 5 pixels above top.
        int slotY = top - 5;
        for (int i = 0; i < optionIds.length; i++) {
            if (i == optionRow) {
                if (optionIds.length == 2) {
                    sprites[31].drawFrame(graphics, 23, 160, slotY, 0);
                } else {
                    sprites[31].drawFrame(graphics, 25, 160, slotY, 0);
                }
            } else {
                fonts[0].setPalette(1);
            }

            // Appends an on/off string id. Ids 7 and 13 both follow musicOn with different pairs,
            // and 380 maps true to 21 and false to 22.
            int suffixId = -1;
            if (optionIds[i] == 7) {
                suffixId = musicOn ? 10 : 9;
            } else if (optionIds[i] == 13) {
                suffixId = musicOn ? 11 : 10;
            } else if (optionIds[i] == 14) {
                suffixId = soundOn ? 11 : 10;
            } else if (optionIds[i] == 380) {
                suffixId = metricUnits ? 21 : 22;
            }

            if (suffixId == -1) {
                fonts[0].drawString(graphics, GameUtil.getText(optionIds[i]), 160, slotY, 3);
            } else {
                fonts[0].drawString(graphics, GameUtil.getText(optionIds[i]) + GameUtil.getText(suffixId), 160, slotY, 3);
            }

            slotY += 20;
        }
    }

    // The scrolling text screen: draws the text line by line into an offscreen image, then copies it to the screen at the scroll position
    private static void paintTextScroll() {
        if (wasInterrupted || firstFrame) {
            headerText = GameUtil.getText(32);
            scrollBottom = -1;
            aboutLineId = 144;
            aboutLinePos = 0;
            aboutLine = GameUtil.getText(aboutLineId);
            logoScrollLeft = 0;

            appVersion = ((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version");
            if (appVersion == null || appVersion.length() == 0) {
                appVersion = "0.0.0";
            }

            // With autoSave set and the device check passing, confirm leaves to screen 8 and back
            // only plays a sound.
            if (autoSave && DeviceInfo.isAvailable()) {
                setSoftKeys(-1, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }

            // Clears the whole buffer so rows left from an earlier visit do not reappear.
            beginBackBuffer();
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            endBackBuffer();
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
                clearPendingKeys();
                setScreen(8);
            }
        }

        if (keyStates[19] > 0) {
            GameUtil.playSound(14, 0, 1);
            if (autoSave && DeviceInfo.isAvailable()) {
                return;
            }

            if (careerEndCredits) {
                setScreen(18);
                careerEndCredits = false;
                return;
            }
            setScreen(75);
            return;
        }

        if (keyStates[12] > 0 || keyStates[9] > 0) {
            if (creditsSpeed < 3) {
                ++creditsSpeed;
            }
        } else if (keyStates[11] > 0 || keyStates[3] > 0) {
            if (creditsSpeed > 0) {
                --creditsSpeed;
            }
        }

        if (creditsSpeed == 0) {
            drawScrollArrows(160, 80, 210, false, true);
        } else {
            drawScrollArrows(160, 80, 210, true, true);
        }

        // Position in the 238-pixel off-screen buffer (17 rows of 14 pixels), moved on by the
        // current speed each frame. Java's % keeps the sign, so the starting -1 stays -1 and falls
        // in row 0.
        int scroll = (scrollBottom + creditsSpeed) % 238;
        int row = scroll / 14;
        if (!wasInterrupted && logoScrollLeft <= 0) {
            // A new line is rendered only when the position crosses into another 14-pixel row, so
            // at speed 0 nothing new is drawn.
            if (scrollBottom / 14 != row) {
                if (aboutLinePos >= aboutLine.length()) {
                    ++aboutLineId;
                    if (aboutLineId < 378) {
                        aboutLine = null;
                        String line = GameUtil.getText(aboutLineId);
                        if (aboutLineId == 146) {
                            line = line + " " + appVersion;
                        } else if (aboutLineId == 159) {
                            logoScrollLeft = 51;
                        }
                        aboutLine = line;

                        aboutLinePos = 0;
                        // Ids 269 to 276 are never shown, because the id after 268 is 278.
                        if (aboutLineId == 268) {
                            aboutLineId = 277;
                        }
                    } else if (aboutLineId > 394) {
                        scrollBottom = -1;
                        aboutLineId = 144;
                        aboutLinePos = 0;
                        aboutLine = GameUtil.getText(aboutLineId);
                    }
                }

                beginBackBuffer();
                int lineY = row * 14;
                graphics.setColor(0);
                fillClipRect(0, lineY, 320, 14);
                if (aboutLine.length() != 0 && aboutLineId < 378 && logoScrollLeft <= 0) {
                    int start;
                    // Skips the spaces at the start of the line
                    for (start = aboutLinePos; start < aboutLine.length() && aboutLine.charAt(start) == ' '; start++) {
                    }

                    // Returns the end of the part that fits in 310 pixels. textStart and textEnd
                    // limit drawing to that part, and are reset to -1 afterwards so later drawing
                    // uses whole strings.
                    aboutLinePos = findLineBreak(aboutLine, 0, start, 310);
                    Sprite.textStart = start;
                    Sprite.textEnd = aboutLinePos;
                    if (aboutLine.charAt(0) == '\u00a5' && Sprite.textStart == 0) {
                        ++Sprite.textStart;
                    }

                    // A leading backslash and digit select a palette. Subtracting 48 turns
                    // '0'..'9' into 0..9.
                    if (aboutLine.charAt(0) == '\\') {
                        fonts[0].setPalette(aboutLine.charAt(1) - 48);
                    }

                    drawTextAt(aboutLine, 0, 160, lineY + fonts[0].fontMetrics[1], 17);
                    Sprite.textStart = -1;
                    Sprite.textEnd = -1;
                    // Steps past the break character so the next segment starts after it.
                    ++aboutLinePos;
                }

                endBackBuffer();
            }
        } else {
            beginBackBuffer();
            if (logoScrollLeft == 51) {
                fillClipRect(0, scroll, 320, 55);
                // Marks the current line as used up, so the next row crossing loads the next id.
                aboutLinePos = aboutLine.length() + 1;
                graphics.setColor(0);
                Sprite.fillRect(graphics, 100, scroll, 120, 40);
                sprites[44].setPalette(1);
                sprites[44].drawFrame(graphics, 0, 105, scroll + fonts[0].fontMetrics[1] + 3, 0);
                // Where the icon crosses the bottom of the offscreen image, its rest is drawn at the top
                if (scroll + logoScrollLeft > 238) {
                    int overflow = 238 - scroll - fonts[0].fontMetrics[1];
                    graphics.setColor(0);
                    fillClipRect(0, 0, 320, 55 - overflow);
                    graphics.setColor(0);
                    fillClipRect(100, 0, 120, 40 - overflow);
                    sprites[44].setPalette(1);
                    sprites[44].drawFrame(graphics, 0, 105, 3 - overflow, 0);
                }

                graphics.setColor(0);
            }

            endBackBuffer();
            // The popup lasts 51 pixels of scrolling. At speed 0 it never counts down.
            logoScrollLeft -= creditsSpeed;
            wasInterrupted = false;
        }

        paintBackground(false);
        scrollBottom = scroll;
        // The window shows the 120 buffer rows that end at the current position. Below 120 those
        // rows wrap past the end of the buffer, so the buffer's tail is drawn above its head.
        // Example: at position 50, buffer rows 168..237 fill screen y 85..154 and rows 0..49 fill
        // y 155..204.
        if (scroll < 120) {
            setClip(0, 85, 320, 120 - scroll);
            Sprite.drawImage(graphics, backBuffer, 0, 85 - scroll - 118, 0);
        }

        int visible = Math.min(scroll, 120);
        setClip(0, 205 - visible, 320, visible);
        Sprite.drawImage(graphics, backBuffer, 0, 205 - scroll, 0);
        Sprite.setClip(graphics, 0, 0, 320, 240);
    }

    private static void paintTextPages() {
        if (firstFrame) {
            headerText = GameUtil.getText(18);
            setSoftKeys(2, -1, false);
            setRange(0, helpPageIds.length - 1);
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
            String pageText = GameUtil.getText(helpPageIds[pageIndex]);
            pageText = wrapText(pageText, 0, 210);
            drawMultiline(pageText, 0, 160, 95, 17);
            drawSideMarkers(18, 115);
            setScreenClip(0, 0, 320, 240);
            // The page counter is 1-based, for example "3/12".
            drawTextAt("" + (pageIndex + 1) + '/' + pageCount, 0, 160, 215, 3);
        }
    }

    /**
     * Sets the page and the page count. This also restarts the arrow swing moving back by 1.
     */
    private static void setRange(int offset, int count) {
        pageIndex = offset;
        pageCount = count;
        arrowSprite = sprites[31];
        arrowSwingStep = 1;
        arrowSwingBack = true;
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
    private static void drawSideMarkers(int x, int y) {
        drawScrolledSprite(x, y, 2, true);
        drawScrolledSprite(320 - x, y, 6, false);
    }

    // Left and right turn the page; on an adjustable item, up and down change its value. Returns true on input
    private static boolean handleInput() {
        // The arrows at both sides swing back and forth
        if (getState(1) == 2 && getState(0) == 2) {
            // The offset stays between toFixed(2) and toFixed(12) and reverses at each end. It
            // swings only while both arrows are in state 2.
            if (arrowSwingBack) {
                arrowSwing -= arrowSwingStep;
                if (arrowSwing <= GameUtil.toFixed(2)) {
                    arrowSwing = GameUtil.toFixed(2);
                    arrowSwingStep = -1;
                    arrowSwingBack = false;
                }
            } else {
                arrowSwingStep = Math.abs(arrowSwingStep);
                arrowSwing += arrowSwingStep;
                if (arrowSwing >= GameUtil.toFixed(12)) {
                    arrowSwing = GameUtil.toFixed(12);
                    arrowSwingStep = 1;
                    arrowSwingBack = true;
                }
            }
        }

        // Left keys (13, 5) and right keys (14, 7) are checked first, so paging wins over a value
        // change in the same frame.
        if (keyStates[13] <= 0 && keyStates[5] <= 0) {
            if (keyStates[14] <= 0 && keyStates[7] <= 0) {
                // Screen 76 never changes slot values.
                if (currentScreen != 76) {
                    if (carOffsets != null) {
                        updateCarOffered(highlightedCar());
                        // Up and down change this page's value only when bit pageIndex of ownedCars
                        // is set. Values wrap within 0..cursorStep-1.
                        if ((ownedCars & 1 << pageIndex) != 0) {
                            if (keyStates[11] > 0 || keyStates[3] > 0) {
                                carColors[highlightedCar()]--;
                                if (carColors[highlightedCar()] < 0) {
                                    carColors[highlightedCar()] = colorCount - 1;
                                }

                                needsRedraw = true;

                                try {
                                    if (!GameUtil.isPlaying(0)) {
                                        GameUtil.playSound(11, 0, 1);
                                    }
                                } catch (Exception e) {
                                }

                                return true;
                            }

                            if (keyStates[12] > 0 || keyStates[9] > 0) {
                                carColors[highlightedCar()]++;
                                if (carColors[highlightedCar()] > colorCount - 1) {
                                    carColors[highlightedCar()] = 0;
                                }

                                needsRedraw = true;

                                try {
                                    if (!GameUtil.isPlaying(0)) {
                                        GameUtil.playSound(11, 0, 1);
                                    }
                                } catch (Exception e) {
                                }

                                return true;
                            }
                        }
                    } else {
                        // Without a carOffsets table the slot is forced to 0.
                        carColors[highlightedCar()] = 0;
                    }
                }

                // With no key pressed, a highlighted arrow goes back to state 2. Returning true
                // makes the caller react as if a page turned; updateLevelSelect reloads the hint.
                if (activeArrow != -1) {
                    arrowTime += frameDelta;
                    arrowStates[activeArrow] = 2;
                    activeArrow = -1;
                    return true;
                }
                return false;
            }

            if (pageIndex < pageCount - 1) {
                ++pageIndex;
            } else {
                pageIndex = 0;
            }

            if (currentScreen == 93 || currentScreen == 68) {
                // On screens 93 and 68 the value range is the frame count of the page's item
                // sprite. linkedCarSprite shows the entry linkedCarDelta[pageIndex] places away, or nothing when
                // that step is 0.
                colorCount = getColorCount(pageIndex);
                linkedCarSprite = null;
                if (linkedCarDelta[pageIndex] != 0) {
                    int rightDialogEntry = carOffsets[pageIndex + linkedCarDelta[pageIndex]];
                    linkedCarSprite = sprites[carRecords[rightDialogEntry + 2]];
                }
            }

            // Moving right highlights arrow 1, moving left arrow 0.
            setActive(1);
            needsRedraw = true;

            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }

            return true;
        }

        // Paging wraps both ways. pageCount must be at least 1, or moving left leaves pageIndex at -1.
        if (pageIndex > 0) {
            --pageIndex;
        } else {
            pageIndex = pageCount - 1;
        }

        if (currentScreen == 93 || currentScreen == 68) {
            colorCount = getColorCount(pageIndex);
            linkedCarSprite = null;
            if (linkedCarDelta[pageIndex] != 0) {
                int leftDialogEntry = carOffsets[pageIndex + linkedCarDelta[pageIndex]];
                linkedCarSprite = sprites[carRecords[leftDialogEntry + 2]];
            }
        }

        setActive(0);
        needsRedraw = true;

        try {
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        } catch (Exception e) {
        }

        return true;
    }

    private static int getColorCount(int index) {
        int entry = carOffsets[index];
        int spriteId = carRecords[entry + 2];
        return sprites[spriteId].paletteCount;
    }

    /**
     * Highlights one arrow (state 1), returns the previous one to state 2 and restarts arrowTime.
     * Out-of-range indexes and the already active arrow are ignored.
     */
    private static void setActive(int index) {
        if (index < arrowStates.length && index >= 0) {
            if (index != activeArrow) {
                if (activeArrow != -1) {
                    arrowStates[activeArrow] = 2;
                }

                activeArrow = index;
                arrowStates[activeArrow] = 1;
                arrowTime = 0L;
            }
        }
    }

    /**
     * Out-of-range indexes read as 0 (hidden).
     */
    private static int getState(int index) {
        return index < arrowStates.length && index >= 0 ? arrowStates[index] : 0;
    }

    /**
     * 2 means shown and 0 hidden. State 1 is set only by setActive.
     */
    private static void setState(int index, boolean value) {
        if (index < arrowStates.length && index >= 0) {
            arrowStates[index] = value ? 2 : 0;
        }
    }

    private static void drawScrolledSprite(int baseX, int baseY, int spriteType, boolean reversed) {
        // arrowSwing is fixed point; fromFixed gives the pixel shift.
        int shift = reversed ? -GameUtil.fromFixed(arrowSwing) : GameUtil.fromFixed(arrowSwing);
        arrowSprite.drawFrame(graphics, spriteType, baseX + shift, baseY, 0);
    }

    // Draws the background and title of the current screen
    private static void paintBackground(boolean isFull) {
        // Screens 68 and 93 are not cleared first, so they draw over what is already there.
        if (currentScreen != 68 && currentScreen != 93) {
            graphics.setColor(0);
            Sprite.fillRect(graphics, 0, 0, 320, 240);
        }

        if (isFull) {
            fillSpriteRow(sprites[32], 120, 4, 80);
            drawSpecialWidget();
        } else {
            if (currentScreen != 75 && currentScreen != 76 && currentScreen != 101 && currentScreen != 104) {
                if (currentScreen != 69) {
                    if (currentScreen == 65 || currentScreen == 66) {
                        graphics.setColor(528432);
                        fillRect(0, 0, 320, 240);
                        fillGradient(graphics, 0, 0, 320, 120, 528432, 1326975, 2);
                        sprites[42].drawFrame(graphics, 0, 160, 125, 0);
                    } else if (currentScreen != 61 && currentScreen != 37) {
                        if (currentScreen == 64 || currentScreen == 90 || currentScreen == 62) {
                            fillSpriteRow(sprites[34], 80, 4, 80);
                            int gradientHeight = sprites[34].getFrameHeight(5) - 20;
                            int gradientTop = (sprites[34].getFrameTop(0) << 1) - (gradientHeight >> 1) + 45;
                            fillGradient(graphics, 0, gradientTop, 320, gradientHeight, -3826328, -9619936, 2);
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
                        GameUtil.fillGradient(graphics, 0, 0, 320, 90, 16127253, 65793);
                        graphics.setColor(0);
                        Sprite.fillRect(graphics, 0, 90, 320, 150);
                    }
                }

                sprites[30].drawFrame(graphics, 1, 160, 0, 0);
                fonts[0].setPalette(2);
                fonts[0].drawString(graphics, headerText, 160, isFull ? 55 : 5, 17);
            } else {
                if (currentScreen != 101) {
                    fillGradient(graphics, 0, 0, 320, 80, 16711680, 0, 3);
                }

                drawSpecialWidget();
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

    // The level select screen
    private static void updateLevelSelect(int action) {
        int infoBase;
        // trackInfo holds 5 ints per level: [0] name id, [1] banner image index, [3] hint text id,
        // [4] the id checked by isLevelUnlocked.
        if (firstFrame) {
            challengeType = -1;
            unlockLevel(sequenceTable[1]);
            // The focus row is used only if its level is unlocked. Otherwise the cursor starts on
            // the first level.
            if (focusRow != -1 && isLevelUnlocked(focusRow)) {
                pageIndex = focusRow;
            } else {
                pageIndex = 0;
            }

            cursor = pageIndex;
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            infoBase = 5 * pageIndex;
            headerText = GameUtil.getText(58);
            showLevelName(trackInfo[infoBase + 3]);
            setRange(pageIndex, trackInfo.length / 5);
            setUpperPairs(true);
            needsRedraw = true;
        }

        handleMenuKeys(false, 0);
        if (handleInput()) {
            infoBase = 5 * pageIndex;
            showLevelName(trackInfo[infoBase + 3]);
        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            infoBase = 5 * pageIndex;
            // Confirm on a locked level does nothing else, though chosenLevelId is still updated.
            if (!isLevelUnlocked(chosenLevelId = trackInfo[infoBase + 4])) {
                return;
            }

            nextScreen = 66;
            // The start sound plays only when channel 0 is idle.
            if (!GameUtil.isPlaying(0)) {
                GameUtil.stopAll();
                GameUtil.playSound(8, 0, 1);
            }
        } else if (keyStates[19] > 0) {
            nextScreen = 65;
        }

        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }

        if (needsRedraw | justResumed) {
            needsRedraw = false;
            infoBase = 5 * pageIndex;
            int activatedIndex = trackInfo[infoBase + 4];
            paintBackground(false);
            GameUtil.fillGradient(graphics, 0, 33, 320, 207, 4329498, 0);

            // An unlocked level gets a small red dot
            for (int level = 0; level < levelMarkers.length >> 1; ++level) {
                // Marker i pairs with level entry i. Each marker is a 3x3 square centred on
                // levelMarkers[2i], levelMarkers[2i+1].
                if (isLevelUnlocked(trackInfo[level * 5 + 4])) {
                    graphics.setColor(16711680);
                    fillRect(levelMarkers[level << 1] - 1, levelMarkers[(level << 1) + 1] - 1, 3, 3);
                }
            }

            graphics.setColor(16711680);
            // Horizontal line across the screen at the selected level's marker y.
            drawLine(0, levelMarkers[(pageIndex << 1) + 1], 320, levelMarkers[(pageIndex << 1) + 1]);
            Image banner = bannerImages[trackInfo[infoBase + 1]];

            // Any exception from drawing the banner is ignored, so the name, lock and arrows still
            // draw.
            try {
                Sprite.drawImage(graphics, banner, 20, 125, Graphics.TOP | Graphics.LEFT);
            } catch (Exception e) {
            }

            fonts[0].drawString(graphics, GameUtil.getText(trackInfo[infoBase]), 160, 177, 17);
            // Locked levels show frame 17 and a layout with -1 in place of 0.
            if (!isLevelUnlocked(activatedIndex)) {
                sprites[30].drawFrame(graphics, 17, 160, 148, 0);
                setSoftKeys(2, -1, false);
            } else {
                setSoftKeys(2, 0, false);
            }

            drawSideMarkers(20, 175);
        }
    }

    // Formats a time as mm:ss[.xx] into textBuffer and returns it in milliseconds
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
        // Example: 1 minute, 5 seconds and 50 hundredths give 60000 + 5000 + 500 = 65500. The
        // result is also kept in parsedTime.
        return parsedTime = minutes * 60 * 1000 + seconds * 1000 + (showFraction ? fraction * 10 : fraction * 1000 >> 12);
    }

    private static void showLevelName(int textId) {
        hintText = GameUtil.getText(textId);
        fonts[0].measureSubstring(hintText, 0, hintText.length());
    }

    private static void setGaragePhase(int newState) {
        switch (newState) {
            // Entering phase 0 stores the current garageDelay in garageTimer.
            case 0:
                garageTimer = garageDelay;
                break;
            default:
                break;
        }
        garagePhase = newState;
    }

  /**
   * Builds the day list for the current month, with months counted from 0, so 1 is February. It
   * must run after calendarMonth is set, and the chosen pattern needs at least as many entries as the
   * month has days.
   */
  private static void buildCalendar() {
    int days;
    // number of days in the month (months counted from 0)
    switch (calendarMonth) {
      case 1:
        days = 28;
        break;
      case 3:
      case 5:
      case 8:
      case 10:
        days = 30;
        break;
      default:
        days = 31;
        break;
    }
    // Two ints per day, the pattern value and its score. A 31-day month gives 62 entries.
    calendarDays = new int[days << 1];
    int pos = 0;
    int[] pattern = null;
    // Months three apart share a pattern. For example, months 1, 4, 7 and 10 all use
    // calendarPatternB.
    switch (calendarMonth % 3) {
      case 0:
        pattern = calendarPatternA;
        break;
      case 1:
        pattern = calendarPatternB;
        break;
      case 2:
        pattern = calendarPatternC;
        break;
      default:
        break;
    }
    for (int idx = 0; idx < calendarDays.length; idx += 2) {
      int value = pattern[pos++];
      int score;
      // Only values 0 to 5 score, at 11 points each, so 3 gives 33. Any other value, including
      // negatives, scores 0.
      if (value >= 0 && value <= 5) {
        score = value * 11;
      } else {
        score = 0;
      }
      calendarDays[idx] = value;
      calendarDays[idx + 1] = score;
    }
  }

  /**
   * Defaults are set first, so a missing record or a read error that is swallowed below still
   * leaves a playable state.
   */
  private static void loadSave() {
    coins = 50000;
    rewardPoints = 10;
    calendarMonth = 7;
    carColors = new int[9];
    carsOnSale = 1;
    ownedCars = 1;
    counter3 = 1;
    mask = 0;
    // Sets bits 0 to 6, giving a mask of 127.
    for (int bit = 0; bit < 7; bit++) {
      mask |= 1 << bit;
    }
    try {
      try {
        // Passing true creates the store on first run, so the record count can be 0 here.
        RecordStore store = RecordStore.openRecordStore("FGT3", true);
        byte[] data = null;
        if (store.getNumRecords() > 0) {
          data = store.getRecord(1);
        }
        // First run: choose a language, then write the defaults so record 1 exists the next time.
        if (data == null) {
          earnedRewards = 0;
          if (detectLanguage() == -1) {
            languageId = 0;
            resourcePath = "/EN";
            defaultLang = true;
          } else {
            defaultLang = false;
            languageId = detectLanguage();
          }
          writeSave();
        } else {
          metricUnits = data[0] == 1;
          hasProgress = data[1] == 1;
          languageId = data[2];
          languageChosen = data[3] == 1;
          System.out.println("****************** s_lang_visited" + languageChosen);
          // The stored language counts only once the language screen has been visited. Otherwise
          // English is used whatever byte 2 holds.
          if (!languageChosen) {
            languageId = 0;
            resourcePath = "/EN";
            defaultLang = true;
          }
          // The save is a fixed byte layout. Ints sit 4 bytes apart, so these 18 records fill
          // offsets 50 to 121 and the 6 totals fill 134 to 157.
          for (int idx = 0; idx < 18; idx++) {
            challengeRecords[idx] = readInt(data, 50 + (idx << 2));
          }
          for (int idx = 0; idx < 6; idx++) {
            challengeBests[idx] = readInt(data, 134 + (idx << 2));
          }
          openEvents = readInt(data, 122);
          enteredEvents = readInt(data, 126);
          goldEvents = readInt(data, 130);
          earnedRewards = readInt(data, 46);
          coins = readInt(data, 42);
          // Per-car color slots are single bytes at 158 to 166, one for each of the 9 cars.
          for (int idx = 0; idx < 9; idx++) {
            carColors[idx] = data[idx + 158];
          }
          if ((eventCounter = readInt(data, 167)) > 0) {
            for (int idx = 0; idx < 9; idx++) {
              enemyHealth[idx] = data[idx + 171];
            }
          }
          animTimer = readInt(data, 4);
          openCups = readInt(data, 8);
          shownStages = readInt(data, 12);
          enteredStages = readInt(data, 16);
          wonStages = readInt(data, 20);
          raceWinCups = readInt(data, 24);
          // car and color share one byte
          careerCar = data[28] & 0xf;
          careerCarColor = data[28] >> 4;
          carsOnSale = readInt(data, 29);
          ownedCars = readInt(data, 33);
          counter3 = readInt(data, 37);
          autoSave = data[41] == 1;
          careerWonShown = data[193] == 1;
          nitroStarts = data[194];
          doubleNitroTank = data[180] == 1;
          rewardPoints = readInt(data, 181);
          int pos = 0;
          // Flags are read row by row as one flat byte run starting at offset 185. The row lengths
          // of shopItems decide how many bytes are read.
          for (int row = 0; row < shopItems.length; row++) {
            for (int col = 0; col < shopItems[row].length; col++) {
              shopOwned[row][col] = data[pos + 185];
              pos++;
            }
          }
        }
        // Only indexes 0 to 7 set a path. Any other stored value keeps whatever resourcePath already
        // held.
        if (languageId == 0) {
          resourcePath = "/EN";
        }
        if (languageId == 1) {
          resourcePath = "/FR";
        }
        if (languageId == 2) {
          resourcePath = "/DE";
        }
        if (languageId == 3) {
          resourcePath = "/ES";
        }
        if (languageId == 4) {
          resourcePath = "/IT";
        }
        if (languageId == 5) {
          resourcePath = "/BR";
        }
        if (languageId == 6) {
          resourcePath = "/3";
        }
        if (languageId == 7) {
          resourcePath = "/VI";
        }
        // Stays false if anything above throws, because both catches drop the exception and keep
        // the defaults.
        inBoot = true;
      } catch (Exception e) {}
    } catch (Exception e) {}
    int counted = 0;
    for (int car = 0; car < 9; car++) {
      updateCarOffered(car);
      counted++;
    }
    if (counted == 0) {
      carsOnSale |= 1 << 0;
    }
    buildCalendar();
  }

  /**
   * Returns the car id of the highlighted entry, or 0 before the menu index exists. Each carRecords
   * record is 5 ints, and field 1 is the car id.
   */
  private static int highlightedCar() {
    if (carOffsets == null) {
      return 0;
    }
    int entry = carOffsets[pageIndex];
    return carRecords[entry + 1];
  }

  private static void updateGarage(int mode) {
    if (wasInterrupted) {
      menuCursors[0] = 1;
      wasInterrupted = false;
    }
    // One-time setup when the screen is entered. It indexes the 5-int car records, loads their
    // sprites and picks the starting car.
    if (firstFrame) {
      int scrollStart = scratch[5];
      int scroll = scrollStart;
      pendingAction = -1;
      int count = 0;
      // One entry per car record, holding the record's offset into carRecords, for example 0, 5, 10
      // and so on.
      carOffsets = new int[carRecords.length / 5];
      GameUtil.open("/5");
      for (int dataOffset = 0; dataOffset < carRecords.length; dataOffset += 5) {
        carOffsets[count++] = dataOffset;
        int spriteId = carRecords[dataOffset + 2];
        // Sprites must be loaded before close and before any frame is drawn. Ones already
        // present are reused.
        if (sprites[spriteId] == null) {
          ensureSprite(spriteId, false);
        }
      }
      GameUtil.close();
      setRange(scroll, count);
      setGaragePhase(0);
      if (focusRow != -1) {
        updateCarOffered(focusRow);
        pageIndex = focusRow;
      } else {
        pageIndex = 0;
      }
      headerText = GameUtil.getText(71);
      setSoftKeys(2, -1, false);
      scratch[14] = 1;
      // A car remembered by the unaffordable-purchase path is restored once and then cleared.
      // Otherwise the player's own car is shown.
      if (carToRestore != -1) {
        pageIndex = carToRestore;
        carToRestore = -1;
      } else {
        pageIndex = careerCar;
      }
      careerCarColor = carColors[careerCar];
      carColors[careerCar] = careerCarColor;
      colorCount = getColorCount(pageIndex);
      if (pendingAction != 0) {
        pendingAction = 0;
        if (pendingAction == 0) {
          setUpperPairs(true);
          setLowerPairs(false);
        } else if (pendingAction == 1) {
          setUpperPairs(false);
          setLowerPairs(true);
        }
      }
      nextScreen = -1;
      wasInterrupted = false;
      needsRedraw = true;
    }
    int offset = carOffsets[pageIndex];
    int car = carRecords[offset + 1];
    // ownedCars and carPrices are keyed by car id. carPrices is read here at two ints per car, and the
    // first is compared here.
    if ((ownedCars & 1 << car) != 0) {
      setSoftKeys(2, -1, false);
    } else {
      updateCarOffered(car);
      if (coins <= carPrices[car << 1]) {
        setSoftKeys(2, -1, false);
      } else if (coins >= carPrices[car << 1]) {
        setSoftKeys(2, -1, false);
      } else {
        setSoftKeys(2, 0, false);
      }
    }
    if (mode == 1 && isCarOwned(car)) {
      setSoftKeys(2, 0, false);
    }
    // While the purchase dialog is up, all input goes to it and browsing is frozen.
    if (phase == 1) {
      // purchase confirmation
      int selected;
      if (canAfford(selected = highlightedCar())) {
        if (handleKeyInput(0, yesNoTexts.length, 11, 12, true)) {
          switch (menuCursors[0]) {
            // Cursor 1 confirms the purchase. The car's bit is set in ownedCars and its price is
            // taken from coins.
            case 1:
              {
                updateCarOffered(highlightedCar());
                hasProgress = true;
                int bought = highlightedCar();
                ownedCars |= 1 << bought;
                int price = getCarPrice(selected);
                coins -= price;
                if (updateRewards()) {
                  if (mode == 1) {
                    setScreenWithTarget(86, 68);
                    break;
                  }
                  setScreenWithTarget(86, 93);
                }
                break;
              }
            default:
              break;
          }
          phase = 0;
          needsRedraw = true;
        }
      } else {
        setSoftKeys(2, -1, false);
        // A car that cannot be afforded gives no choice. Only key 19 closes the dialog.
        if (keyStates[19] > 0) {
          phase = 0;
          needsRedraw = true;
        }
      }
    } else {
      handleMenuKeys(false, 0);
      int elapsed = frameDelta;
      int ready;
      // Phase 0 lasts a single frame. It moves to phase 1 and returns early, so car and color
      // input only take effect from the next frame.
      if (garagePhase == 1) {
        ready = 1;
      } else {
        garageTimer -= elapsed;
        switch (garagePhase) {
          case 0:
            setGaragePhase(garagePhase + 1);
            needsRedraw = true;
            break;
          default:
            break;
        }
        ready = 0;
      }
      if (ready == 0) {
        return;
      }
      if (handleInput()) {
        // Colors wrap around: stepping past the last one returns to 0.
        if (carColor > colorCount - 1) {
          carColor = 0;
        }
        hasProgress = true;
        needsRedraw = true;
      }
      if (keyStates[15] <= 0 && keyStates[6] <= 0) {
        if (keyStates[18] > 0) {
          int selected = highlightedCar();
          if (mode == 1 && isCarOwned(selected)) {
            careerCar = selected;
            careerCarColor = carColors[careerCar];
            raceCar = selected;
            carColor = carColors[raceCar];
            nextScreen = 41;
          }
        } else if (keyStates[19] > 0) {
          if (!GameUtil.isPlaying(0)) {
            GameUtil.stopAll();
            GameUtil.playSound(14, 0, 1);
          }
          // Leaving in mode 0 saves first, so purchases made here persist.
          if (mode == 0) {
            writeSave();
            nextScreen = 64;
          } else if (inCup) {
            nextScreen = 66;
          } else {
            nextScreen = 62;
          }
        }
      } else {
        updateCarOffered(highlightedCar());
        if (!GameUtil.isPlaying(0)) {
          GameUtil.stopAll();
          GameUtil.playSound(8, 0, 1);
        }
        int selected = highlightedCar();
        // Selecting a car that is not owned opens the dialog with the cursor on confirm, and
        // nothing else happens this frame.
        if (phase == 0 && !isCarOwned(selected)) {
          phase = 1;
          menuCursors[0] = 1;
          needsRedraw = true;
          return;
        }
        // In mode 0, selecting an owned car does nothing more. Other modes make it the player's
        // car and move on.
        if (mode != 0) {
          careerCar = selected;
          careerCarColor = carColors[careerCar];
          raceCar = selected;
          carColor = carColors[raceCar];
          hasProgress = true;
          nextScreen = 41;
        }
      }
      // A pending screen change ends this update before anything is drawn.
      if (nextScreen != -1) {
        setScreen(nextScreen);
        return;
      }
    }
    if (needsRedraw | justResumed) {
      if (phase == 1) {
        int selected;
        if (canAfford(selected = highlightedCar())) {
          updateCarOffered(selected);
          if (fastMode) {
            menuCursors[0] = 1;
          }
          setSoftKeys(-1, 0, false);
          setClip(0, 0, 320, 240);
          fonts[0].setPalette(1);
          graphics.setColor(0);
          fillRect(0, 0, 320, 240);
          sprites[35].drawFrame(graphics, 5, 160, 120, 0);
          drawMultilineBytes(encodeWrapped(GameUtil.getTextBytes(468), 0, 200), 0, 160, 95, 3);
          // The cursor row follows the options, which are drawn at y 125 and 145 (125 + cursor *
          // 20).
          sprites[31].drawFrame(graphics, 23, 160, 125 + menuCursors[0] * 20, 0);
          fonts[0].setPalette(1);
          for (int item = 0; item < 2; item++) {
            drawCenteredTextId(item == 0 ? 4 : 3, 0, 160, 125 + item * 20, 3, false);
          }
        } else {
          // The car is remembered so that coming back from node 106 lands on the same entry.
          carToRestore = highlightedCar();
          setScreen(106);
          updateCarOffered(selected);
          bonusActive = false;
        }
        updateCarOffered(selected);
        if (mode == 1) {
          setPrompt(475, 68, 69);
        } else {
          setPrompt(475, 93, 69);
        }
        dirty = false;
        menuDirty[0] = false;
        return;
      }
      int sideWidth = sprites[33].getFrameWidth(1);
      int headerHeight = sprites[33].getFrameHeight(1);
      fillGradient(graphics, 0, 0, sideWidth, headerHeight, 3481874, -9619936, 2);
      fillGradient(graphics, 320 - sideWidth, 0, sideWidth, headerHeight, 3481874, -9619936, 2);
      int centerWidth = sprites[33].getFrameWidth(2);
      // The shift binds after the subtraction, so this centers the strip. A width of 120 gives x
      // 100.
      fillGradient(graphics, 320 - centerWidth >> 1, 0, centerWidth, headerHeight, 5851715, 9988693, 2);
      fillGradient(graphics, 0, headerHeight, 320, 150 - headerHeight, -3826328, -9619936, 2);
      sprites[33].drawFrame(graphics, 0, 160, 0, 0);
      paintBackground(false);
      int entry = carOffsets[pageIndex];
      int shownCar = carRecords[entry + 1];
      int carSprite = carRecords[entry + 2];
      int nameId = carRecords[entry];
      // A second record, linked by linkedCarDelta, is drawn first with the same palette, so it sits
      // behind the main car.
      int linkedEntry = carOffsets[pageIndex + linkedCarDelta[pageIndex]];
      if ((linkedCarSprite = sprites[carRecords[linkedEntry + 2]]) != null) {
        linkedCarSprite.setPalette(carColors[shownCar]);
      }
      sprites[carSprite].setPalette(carColors[shownCar]);
      if (linkedCarSprite != null) {
        linkedCarSprite.drawFrame(graphics, 0, 160, 115, 1);
      }
      sprites[carSprite].drawFrame(graphics, 0, 160, 115, 1);
      if (!carOffered) {
        graphics.setColor(0);
        fillRect(0, 201, 320, 21);
        graphics.setColor(16777215);
        drawLine(0, 202, 320, 202);
        sprites[30].drawFrame(graphics, 17, 160, 100, 0);
        String hint = wrapText(GameUtil.getText(467), 0, 320);
        fonts[0].setPalette(4);
        drawTextAt(hint, 0, 160, 222, 33);
      } else {
        int swatchY = 90;
        int colors = sprites[carSprite].paletteCount;
        if ((ownedCars & 1 << shownCar) != 0) {
          // color swatches, the chosen one drawn wider and framed
          for (int color = 0; color < colors; color++) {
            int rgb = carPaintColors[shownCar][color];
            graphics.setColor(rgb);
            // Unselected swatches are 12 px wide at x 290, and the chosen one is 16 px at x 288,
            // so both are centered near x 296. Each row is 6 px tall.
            if (carColors[shownCar] != color) {
              fillRect(290, swatchY, 12, 6);
            } else {
              fillRect(288, swatchY, 16, 6);
            }
            if (carColors[shownCar] == color) {
              // The border uses the next color, which wraps by modulo, so it contrasts with the
              // chosen fill.
              int border = carPaintColors[shownCar][(color + 1) % sprites[carSprite].paletteCount];
              graphics.setColor(border);
              drawOutline(288, swatchY, 15, 5);
            }
            swatchY += 6;
          }
        }
        graphics.setColor(0);
        fillRect(0, 201, 320, 21);
        graphics.setColor(16777215);
        drawLine(0, 202, 320, 202);
        if ((ownedCars & 1 << shownCar) == 0) {
          String hint = wrapText(GameUtil.getText(467), 0, 320);
          fonts[0].setPalette(4);
          drawTextAt(hint, 0, 160, 222, 33);
        }
        if ((ownedCars & 1 << shownCar) != 0) {
          // The bar spans from just above the first swatch to just below the last. swatchY has
          // already moved past the final row.
          drawVerticalArrows(296, 90 - sprites[31].getModuleHeight(12) - 2, swatchY + sprites[31].getModuleHeight(12) + 2);
        }
      }
      if (19 == 442) {
        formatScore(rewardPoints, -1);
        int halfWidth = textBuffer.toString().length() * 7 / 2;
        int iconWidth = sprites[36].getModuleWidth(12);
        fonts[0].drawString(graphics, "\\2" + textBuffer.toString(),
            160 - halfWidth + iconWidth, 226, 20);
        sprites[36].drawFrame(graphics, 12, 160 - halfWidth - iconWidth / 2, 225, 0);
      } else {
        drawFooter(160, 230);
      }
      int price = getCarPrice(shownCar);
      int iconFrame = 19;
      if (canAfford(shownCar)) {
        fonts[0].setPalette(1);
        highlightKindA = 1;
      } else {
        fonts[0].setPalette(4);
        highlightKindA = 4;
      }
      if ((ownedCars & 1 << shownCar) == 0) {
        updateCarOffered(shownCar);
        formatScore(price, -1);
        int font = highlightKindA;
        int frame = iconFrame;
        // The width assumes 7 px per character. For example, "12500" gives a half width of 17. The
        // text is shifted right by the icon width, and the icon sits to its left.
        int halfWidth = textBuffer.toString().length() * 7 / 2;
        int iconWidth = sprites[36].getModuleWidth(17);
        if (font == 1) {
          fonts[0].setPalette(1);
        } else {
          fonts[0].setPalette(4);
        }
        fonts[0].drawString(graphics, textBuffer.toString(), 160 - halfWidth + iconWidth, 134, 20);
        if (frame == 442) {
          sprites[36].drawFrame(graphics, 12, 160 - halfWidth - iconWidth / 2, 134, 0);
        } else {
          sprites[36].drawFrame(graphics, 17, 160 - halfWidth - iconWidth / 2, 134, 0);
        }
      }
      // Eight stats per entry, indexed by menu position rather than car id.
      int statBase = pageIndex << 3;
      graphics.setColor(0);
      fillRect(0, 150, 320, 31);
      graphics.setColor(16777215);
      drawLine(0, 150, 320, 150);
      drawLine(0, 181, 320, 181);
      fonts[0].drawString(graphics, "\\2" + GameUtil.getText(nameId), 160, 160, 3);
      fonts[0].drawString(graphics, "\\1" + carStats[statBase], 160, 170, 3);
      graphics.setColor(0);
      fillRect(4, 22, 78, 57);
      int barY = 23;
      for (int stat = 0; stat < 3; stat++) {
        // Scales each stat to the 75 px frame. For example, 180 of a maximum of 240 gives 56 px.
        int barWidth = carStats[statBase + statBarIndex[stat]] * 75 / statMaxima[stat];
        graphics.setColor(16711680);
        fillRect(5, barY, barWidth, 18);
        fonts[0].drawString(graphics, statBarLabels[stat], 11, barY + 9, 2);
        graphics.setColor(16777215);
        drawOutline(5, barY, 75, 18);
        barY += 18;
      }
      graphics.setColor(0);
      fillRect(231, 22, 85, 57);
      fonts[0].drawString(graphics, " \\2" + GameUtil.getText(55) + carStats[statBase + 3], 274, 32,
          3);
      String speedText;
      if (metricUnits) {
        speedText = " \\2" + carStats[statBase + 2] + "\\1 " + GameUtil.getText(54);
      } else {
        // km/h to mph
        speedText = " \\2" + (carStats[statBase + 2] * 6214 / 10000) + "\\1 " + GameUtil.getText(22);
      }
      fonts[0].drawString(graphics, speedText, 274, 50, 3);
      String accelLabel;
      if (metricUnits) {
        accelLabel = GameUtil.getText(50);
      } else {
        accelLabel = GameUtil.getText(51);
      }
      // Acceleration is stored in tenths, so 57 shows as "5.7".
      String accelText = accelLabel + " \\2" + (carStats[statBase + 4] / 10) + "." + (carStats[statBase + 4] % 10) + " \\1" + GameUtil.getText(56);
      fonts[0].drawString(graphics, accelText, 274, 68, 3);
      graphics.setColor(0);
      fillRect(0, 182, 320, 20);
      String weightText = "\\1" + GameUtil.getText(47) + " " + carStats[statBase + 1] + " " + GameUtil.getText(53);
      fonts[0].drawString(graphics, weightText, 160, 192, 3);
      if (garagePhase == 1) {
        drawSideMarkers(20, 157);
      }
      // Keeps the flag set, so the next frame is drawn again as well.
      needsRedraw = true;
    }
  }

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
            graphics.drawString(text, x, y, 0);
            return;
        } catch (Exception e) {
            return;
        }
    }

    static final void setDrawColor(int color) {
        graphics.setColor(color);
    }

    private static void fillRect(int x, int y, int w, int h) {
        Sprite.fillRect(graphics, x, y, w, h);
    }

    private static void drawOutline(int x, int y, int w, int h) {
        Sprite.drawRect(graphics, x, y, w, h);
    }

    private static void setScreenClip(int x, int y, int w, int h) {
        Sprite.setClip(graphics, x, y, w, h);
    }

    // Replaces "$x" tokens with entries of tokenValues ("$$" gives a literal '$').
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
                // lower case sharing one entry, so tokenValues needs 36 entries for letter tokens.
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
                        buffer.append(tokenValues[next - 48]);
                    } else if (next >= 'A' && next <= 'Z') {
                        buffer.append(tokenValues[next - 65 + 10]);
                    } else if (next >= 'a' && next <= 'z') {
                        buffer.append(tokenValues[next - 97 + 10]);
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
        // The frame alternates every four ticks, between 2 and 3, or between 6 and 7 when
        // selected.
        int frame = animTick % 8 < 4 ? 2 : 3;
        if (selected) {
            frame = animTick % 8 < 4 ? 6 : 7;
        }
        sprites[31].drawFrame(graphics, frame, x, y, 0);
    }

    private static void setPrompt(int id, int dz1, int dy1) {
        // The third argument becomes the confirm target and the second becomes the cancel target,
        // the reverse of the parameter order.
        confirmScreen = dy1;
        cancelScreen = dz1;
        promptText = GameUtil.getText(id);
    }

    private static void updatePromptScreen() {
        if (firstFrame || wasInterrupted) {
            needsRedraw = true;
            setSoftKeys(-1, 0, false);
            // Each visit starts with the second choice highlighted.
            promptChoice = 1;
            nextScreen = -1;
            wasInterrupted = false;
        }
        int focus = highlightedCar();
        if (needsRedraw | justResumed) {
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            sprites[35].drawFrame(graphics, 5, 160, 120, 0);
            fonts[0].setPalette(1);
            updateCarOffered(focus);
            // The two-choice prompt appears only once the focused item has expired or the cancel
            // target is 65. Otherwise a single button is shown, and any confirm leads to
            // cancelScreen.
            if (!canAfford(focus) && cancelScreen != 65) {
                drawMultiline(wrapText(GameUtil.getText(470), 0, 200), 0, 160, 95, 3);
                sprites[31].drawFrame(graphics, 23, 160, 145, 0);
                drawTextAt(GameUtil.getText(1), 0, 160, 145, 3);
            } else {
                drawMultiline(wrapText(promptText, 0, 200), 0, 160, 95, 3);
                sprites[31].drawFrame(graphics, 23, 160, promptChoice == 0 ? 125 : 145, 0);
                drawTextAt(GameUtil.getText(4), 0, 160, 125, 3);
                drawTextAt(GameUtil.getText(3), 0, 160, 145, 3);
            }
            needsRedraw = false;
        }
        // Holding a direction flips the choice only once. Releasing all four direction keys
        // re-arms the toggle.
        if (keyStates[11] <= 0 && keyStates[3] <= 0 && keyStates[12] <= 0 && keyStates[9] <= 0) {
            promptArmed = true;
        } else {
            updateCarOffered(focus);
            if (canAfford(focus) || cancelScreen == 65) {
                if (promptArmed) {
                    promptChoice = 1 - promptChoice;
                }
                promptArmed = false;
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
        if (promptChoice == 1) {
            updateCarOffered(focus);
            if (canAfford(focus) || cancelScreen == 65) {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(8, 0, 1);
                }
                nextScreen = confirmScreen;
                setScreen(nextScreen);
                // Resets the prompt text to 479 while keeping both targets for the next visit.
                setPrompt(479, cancelScreen, confirmScreen);
                // Clears the keys so the same press does not act on the new screen.
                clearPendingKeys();
                return;
            }
        }
        if (!GameUtil.isPlaying(0)) {
            GameUtil.playSound(14, 0, 1);
        }
        nextScreen = cancelScreen;
        setScreen(nextScreen);
        setPrompt(479, cancelScreen, confirmScreen);
        clearPendingKeys();
    }

    private static void updateResetMenu() {
        if (firstFrame) {
            needsRedraw = true;
            setSoftKeys(-1, 0, false);
            setOptions(noYesIds);
            nextScreen = -1;
        }
        if (detailShown) {
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            paintBackground(false);
            sprites[35].drawFrame(graphics, 2, 160, 120, 0);
            fonts[0].setPalette(1);
            drawMultiline(wrapText(GameUtil.getText(463), 0, 210), 0, 160, 120, 3);
            setSoftKeys(-1, 0, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                detailShown = false;
                nextScreen = 75;
                dirty = true;
            }
            return;
        }
        if (justResumed) {
            optionRow = 0;
        }
        moveSelection(frameDelta, true);
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            // Only the low 28 bits of an option entry hold its action id. The top four bits are
            // ignored in the comparison.
            if ((optionIds[optionRow] & 0xfffffff) == 4) {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(14, 0, 1);
                }
                nextScreen = 75;
            } else if ((optionIds[optionRow] & 0xfffffff) == 3) {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(8, 0, 1);
                }
                coins = 0;
                distance = 0;
                metricUnits = true;
                hasProgress = false;
                scratch[8] = 0;
                // Overrides the zero set above, so a new game always starts with 50000 coins.
                coins = 50000;
                animTimer = 0;
                openCups = 0;
                shownStages = 0;
                enteredStages = 0;
                wonStages = 0;
                raceWinCups = 0;
                openCup(0, true);
                earnedRewards = 0;
                autoSave = false;
                // The first nine values are stored as 20.12 fixed point, so 3 becomes 12288. The
                // other nine are copied unshifted. challengeRecords and LevelData.defaultRecords need at
                // least 18 entries.
                for (int i = 0; i < 18; i++) {
                    if (i < 9) {
                        challengeRecords[i] = LevelData.defaultRecords[i] << 12;
                    } else {
                        challengeRecords[i] = LevelData.defaultRecords[i];
                    }
                }
                challengeBests = new int[6];
                for (int i = 0; i < 6; i++) {
                    challengeBests[i] = 0;
                }
                openEvents = 0;
                for (int i = 0; i < 2; i++) {
                    openEvent(i, 0);
                }
                enteredEvents = 0;
                goldEvents = 0;
                eventCounter = 0;
                careerCar = 0;
                careerCarColor = 0;
                carsOnSale = 1;
                ownedCars = 1;
                counter3 = 1;
                for (int i = 0; i < carColors.length; i++) {
                    carColors[i] = 0;
                }
                rewardPoints = 10;
                nitroStarts = 0;
                // The bounds come from shopItems but the writes go to shopOwned, so
                // shopOwned must be at least as large in both dimensions.
                for (int i = 0; i < shopItems.length; i++) {
                    for (int j = 0; j < shopItems[i].length; j++) {
                        shopOwned[i][j] = 0;
                    }
                }
                writeSave();
                enemyHealth = new int[9];
                initStage();
                if (0 < carRecords.length) {
                    updateCarOffered(carRecords[1]);
                    raceCar = carRecords[1];
                    carColor = 0;
                    careerCarColor = 0;
                }
                // From the next frame, the detailShown branch above shows message 463 until a confirm
                // key sends the player to screen 75.
                detailShown = true;
            }
        }
        // Switching before drawing keeps the menu from painting on the frame it leaves.
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (needsRedraw) {
            paintBackground(false);
            drawQuestion(459);
            needsRedraw = false;
        }
        drawVerticalArrows(160, 150, 220);
    }

    private static void drawQuestion(int id) {
        if (id == 459) {
            // Difficulty 7 allows the full 320-pixel width.
            if (languageId != 7) {
                drawMultiline(wrapText(GameUtil.getText(id), 0, 290), 0, 160, 90, 3);
            } else {
                drawMultiline(wrapText(GameUtil.getText(id), 0, 320), 0, 160, 90, 3);
            }
        } else {
            String message = wrapText(GameUtil.getText(id), 0, 200);
            fonts[0].setPalette(4);
            fonts[0].drawString(graphics, message, 160, 90, 17);
        }
        fonts[0].setPalette(1);
        // The pause screen (26) draws its list at y 125; every other message puts it at y 180.
        if (id != 26) {
            paintToggleOptions(180);
            return;
        }
        paintToggleOptions(125);
    }

    private static void updateExitMenu() {
        if (firstFrame) {
            needsRedraw = true;
            headerText = GameUtil.getText(27);
            setSoftKeys(-1, 1, false);
            setOptions(noYesIds);
            nextScreen = -1;
        }
        moveSelection(frameDelta, true);
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            // Option 4 continues to screen 18 and option 3 returns to screen 0. A failure while
            // playing the sound is ignored.
            if ((optionIds[optionRow] & 0xfffffff) == 4) {
                try {
                    GameUtil.playSound(14, 0, 1);
                } catch (Exception e) {}
                nextScreen = 18;
            } else if ((optionIds[optionRow] & 0xfffffff) == 3) {
                setScreen(0);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (needsRedraw | justResumed) {
            graphics.setColor(0);
            setClip(0, 0, 320, 240);
            sprites[35].drawFrame(graphics, 5, 160, 120, 0);
            needsRedraw = false;
            drawQuestion(26);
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

    private static void updateStartPrompt(int unused) {
        if (firstFrame) {
            setSoftKeys(-1, 1, false);
        }
        if (justResumed) {
            optionRow = 0;
        }
        // Set on every call, so the full repaint below runs each frame.
        dirty = true;
        if (dirty || fastMode) {
            if (firstFrame || screenChanged || fastMode) {
                int[] menuCursorCopy = menuCursors;
                menuCursors[1] = 0;
                menuCursorCopy[0] = 0;
            }
            menuDirty[0] = true;
        }
        if (dirty) {
            fillClipRect(0, 0, 320, 240);
            fonts[0].setPalette(1);
            int y = 60;
            graphics.setColor(0);
            fillRect(0, 0, 320, 240);
            y += 7;
            fonts[0].setPalette(2);
            drawTextId(78, 0, 160, 55, 3);
            fonts[0].setPalette(1);
            y += 28;
            for (int row = 0; row < 2; row++) {
                drawStartPromptRow(y, row);
                y += 23;
            }
            dirty = false;
            menuDirty[0] = false;
        } else if (menuDirty[0]) {
            graphics.setColor(0);
            Sprite.fillRect(graphics, 0, 85, 122, 70);
            if (menuDirty[1]) {
                Sprite.fillRect(graphics, 130, 111 + menuCursors[0] * 23, 190, 18);
            }
            drawStartPromptRow(120 + menuCursors[0] * 23, menuCursors[0]);
            if (menuCursors[0] != menuCursors[1]) {
                drawStartPromptRow(120 + menuCursors[1] * 23, menuCursors[1]);
            }
            menuDirty[0] = false;
        }
        // Remembers this frame's row so that a partial repaint can redraw both the old and the new
        // row.
        menuCursors[1] = menuCursors[0];
        if (handleKeyInput(0, yesNoTexts.length, 11, 12, true)) {
            switch (menuCursors[0]) {
                case 0:
                    setScreen(41);
                    break;
                case 1:
                    {
                        // A saved slot counts only while gameMode is not negative; otherwise
                        // screen 18 is shown.
                        if (inCareer && gameMode >= 0) {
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
            resetPromptState();
        }
    }

    private static void drawStartPromptRow(int y, int row) {
        // A pending redraw moves a cursor on row 0 to row 1 once. The flag is consumed by
        // whichever row is drawn next.
        if (menuCursors[0] == 0 && wasInterrupted) {
            menuCursors[0] = 1;
        }
        wasInterrupted = false;
        if (menuCursors[0] == row) {
            sprites[31].drawFrame(graphics, 23, 160, y, 0);
        }
        fonts[0].setPalette(1);
        drawTextId(yesNoTexts[row], 0, 160, y, 3);
    }

    private static void updateCareerWon() {
        if (firstFrame) {
            inCareer = false;
            headerText = "";
            setSoftKeys(-1, 1, false);
            needsRedraw = true;
        }
        // Leaves only when a confirm key is down and all three conditions hold; otherwise the
        // screen stays.
        if ((keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) && !inChallenge && allStagesWon() && autoSave) {
            setScreen(101);
        }
        if (needsRedraw | justResumed) {
            paintBackground(true);
            String text = wrapText(GameUtil.getText(471), 0, 200);
            drawPrompt();
            fonts[0].drawWrapped(graphics, text, 160, 130, 3);
        }
    }

    private static void updateEndScreen() {
        if (firstFrame) {
            inCareer = false;
            headerText = "";
            setSoftKeys(-1, 1, false);
            needsRedraw = true;
        }
        if (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            setScreen(4);
        }
        if (needsRedraw | justResumed) {
            paintBackground(true);
            String text = wrapText(GameUtil.getText(472), 0, 200);
            drawPrompt();
            fonts[0].drawWrapped(graphics, text, 160, 130, 3);
        }
    }

    // The panel behind the one-message screens 7 and 8, the frame updateResetMenu uses for its
    // message, with the text palette.
    private static void drawPrompt() {
        sprites[35].drawFrame(graphics, 2, 160, 120, 0);
        fonts[0].setPalette(1);
    }

    private static void initSpeedLines() {
        // speedLines needs at least ten rows of two entries.
        for (int i = 0; i < 10; i++) {
            speedLines[i][0] = GameUtil.random(0, 2048);
            speedLines[i][1] = GameUtil.random(0, 50);
        }
    }

    // Converts a 20.12 fixed-point value into display units.
    private static int toSpeedUnits(int value) {
        if (value == 0) {
            return 0;
        }
        int units;
        if (metricUnits) {
            // The products must stay in int range, so value can be up to about 59,652,323 here and
            // up to about 959,984 in the branch below. For 4096 (1.0) this branch gives 147456 /
            // 10 = 14745, shifted to 3; the other branch gives 9162, shifted to 2.
            units = (value * 36) / 10 >> 12;
        } else {
            units = value * 2237 / 1000 >> 12;
        }
        return units;
    }

    private static void showNewRewards() {
        if (newRewards != 0) {
            int shown = 0;
            headerText = GameUtil.getText(42);
            paintBackground(false);
            // Loaded on demand from archive "/5" and released again once every bit is cleared. A
            // load error is printed and not rethrown.
            if (sprites[43] == null) {
                try {
                    GameUtil.open("/5");
                    ensureSprite(43, false);
                    GameUtil.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int bit;
            // Up to three set bits of newRewards are listed per page, highest bit first, with rows
            // 41 pixels apart. With bits 8, 5, 3 and 1 set, the rows show 8, 5 and 3 and the loop
            // leaves bit at 2. The clear below then removes bits 3 to 8, and bit 1 stays for the
            // next page.
            for (bit = 8; bit >= 0 && shown < 3; bit--) {
                if (isBitSet(newRewards, bit)) {
                    int carImage = getRewardIcon(bit);
                    sprites[43].drawFrame(graphics, carImage, 66, 73 + shown * 41, 0);
                    drawMultiline(wrapText(GameUtil.getText(getRewardName(bit)), 0, 120), 0, 125, 73 + shown * 41, 2);
                    shown++;
                }
            }
            setSoftKeys(-1, 1, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                // clear only the bits shown on this page
                for (bit++; bit < 9; bit++) {
                    newRewards &= ~(1 << bit);
                }
            }
        }
        if (newRewards == 0) {
            sprites[43] = null;
            // Any of the four flags sends the player to screen 83 instead of the stored target.
            if ((!newFinal && !newCup && !newCars && !newEvent ? 0 : 1) != 0) {
                targetScreen = 83;
            }
            // Fires only once, because autoSave and careerWonShown stay set. Screen 7 then takes
            // precedence over 83.
            if (!inChallenge && allStagesWon() && !autoSave && !careerWonShown) {
                autoSave = true;
                careerWonShown = true;
                careerEndCredits = true;
                targetScreen = 7;
            }
            earnedThisRound = 0;
            raceWon = false;
            setScreen(targetScreen);
        }
    }

    private static boolean isBitSet(int value, int bit) {
        if ((value >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    private static void drawRewards() {
        // On entry, the list view opens with nine rewards and forces a full redraw.
        if (firstFrame)
        {
            detailShown = false;
            setSoftKeys(2, 0, false);
            listCount = 9;
            needsRedraw = true;
        }

        if (detailShown)
        {
            // detail view of the selected reward
            int keyCode;
            int id;
            sprites[35].drawFrame(graphics, 2, 160, 120, 0);
            fonts[0].setPalette(1);
            keyCode = rewardRow;
            // Scans the rows of five by reward id. id stays -1 when rewardRow matches no row.
            int i = 0;
            while( true )
            {
                if ( i >= rewardInfo.length )
                {
                    id = -1;
                    break;
                }
                if ( rewardInfo[i] == keyCode )
                {
                    id = rewardInfo[i+2];
                    break;
                }
                i += 5;
            }
            keyCode = drawMultiline(wrapText(GameUtil.getText(id), 0, 210), 0, 160, 120, 3);
            setSoftKeys(2, -1, false);
            // The back key here returns to the list instead of leaving the menu.
            if ( keyStates[19] > 0 )
            {
                setSoftKeys(2, 0, false);
                detailShown = false;
                dirty = true;
            }
            return;
        }
        if ( keyStates[3] > 0 || keyStates[11] > 0 )
        {
            // rewardRow is the highlighted row and rewardTop the first of three visible rows. Moving
            // above the window scrolls it up by one.
            if ( --rewardRow < rewardTop )
            {
                rewardTop--;
            }
            if ( rewardRow < 0 )
            {
                rewardRow = 8;
                rewardTop = 6;
            }
            needsRedraw = true;
            // The click is skipped while channel 0 is still playing, rather than restarting it.
            if ( !GameUtil.isPlaying(0) )
            {
                GameUtil.playSound(11, 0, 1);
            }
        }
        else if ( keyStates[9] > 0 || keyStates[12] > 0 )
        {
            // Scrolls once the cursor passes the window's last row, rewardTop + 2.
            if ( ++rewardRow > rewardTop + 2 )
            {
                rewardTop++;
            }
            // Past the ninth row, cursor and window return to the top.
            if ( rewardRow == 9 )
            {
                rewardRow = 0;
                rewardTop = 0;
            }
            needsRedraw = true;
            if ( !GameUtil.isPlaying(0) )
            {
                GameUtil.playSound(11, 0, 1);
            }
        }
        else if ( keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0 )
        {
            detailShown = !detailShown;
            dirty = true;
        }
        else if ( keyStates[19] > 0 )
        {
            if ( !GameUtil.isPlaying(0) )
            {
                GameUtil.stopAll();
                GameUtil.playSound(14, 0, 1);
            }
            rewardRow = 0;
            rewardTop = 0;
            dirty = true;
            setScreen(64);
            // Dropping sprite 43 frees its images. It is loaded again when this menu is next
            // drawn.
            sprites[43] = null;
            System.gc();
            return;
        }

        if (needsRedraw || justResumed || dirty)
        {
            headerText = GameUtil.getText(42);
            paintBackground(false);
            if ( sprites[43] == null )
            {
                try
                {
                    // Loaded only when absent. A failure is printed and drawing goes on.
                    GameUtil.open("/5");
                    ensureSprite(43, true);
                    sprites[43].dropBlob();
                    GameUtil.close();
                }
                catch ( Exception e )
                {
                    e.printStackTrace();
                }
            }
            sprites[39].drawFrame(graphics, 10, 160, 105, 0);
            int k = 0;
            // three visible rows starting at rewardTop
            for ( int j = rewardTop; j < 9; j++ )
            {
                if ( j >= rewardTop + 3 )
                {
                    continue;
                }
                if ( j == rewardRow )
                {
                    sprites[39].drawFrame(graphics, 11, 160, 73 + k * 41, 0);
                    fonts[0].setPalette(2);
                }
                else
                {
                    fonts[0].setPalette(1);
                }
                // Earned rewards show their own icon frame; the rest share frame 12.
                if ( isBitSet(earnedRewards, j) )
                {
                    int iconFrame;
                    iconFrame = getRewardIcon(j);
                    sprites[43].drawFrame(graphics, iconFrame, 66, 73 + k * 41, 0);
                }
                else
                {
                    sprites[43].drawFrame(graphics, 12, 66, 73 + k * 41, 0);
                }
                String s;
                s = wrapText(GameUtil.getText(getRewardName(j)), 0, 180);
                drawMultiline(s, 0, 105, 73 + k * 41, 2);
                k++;
            }

            drawFooter(160, 230);
            needsRedraw = false;
        }
        // Frames 13 and 15 show a held arrow key and 12 and 14 an idle one. They are drawn every
        // frame, outside the redraw check.
        if ( keyStates[3] > 0 || keyStates[11] > 0 )
        {
            sprites[31].drawFrame(graphics, 13, 160, 42, 0);
        }
        else
        {
            sprites[31].drawFrame(graphics, 12, 160, 42, 0);
        }
        if ( keyStates[9] > 0 || keyStates[12] > 0 )
        {
            sprites[31].drawFrame(graphics, 15, 160, 186, 0);
        }
        else
        {
            sprites[31].drawFrame(graphics, 14, 160, 186, 0);
        }
    }

    /**
     * Returns column 1, the name text id, or -1 when no row matches.
     */
    private static int getRewardName(int id)
    {
        int result = -1;
        for ( int k = 0; k < rewardInfo.length; k += 5 )
        {
            if ( rewardInfo[k] == id )
            {
                result = rewardInfo[k+1];
                break;
            }
        }
        return result;
    }

    /**
     * Returns column 3, the icon frame, or -1 when no row matches.
     */
    private static int getRewardIcon(int id)
    {
        int result = -1;
        for ( int k = 0; k < rewardInfo.length; k += 5 )
        {
            if ( rewardInfo[k] == id )
            {
                result = rewardInfo[k+3];
                break;
            }
        }
        return result;
    }

    /**
     * Returns column 4, or 0 when no row matches, so an unknown id adds nothing to the sums.
     */
    private static int getRewardPoints(int id)
    {
        int result = 0;
        for ( int k = 0; k < rewardInfo.length; k += 5 )
        {
            if ( rewardInfo[k] == id )
            {
                result = rewardInfo[k+4];
                break;
            }
        }
        return result;
    }

    /**
     * Acts only for buttons 0 to 2 and only while raceWon is set. Progress is saved whenever it
     * acts.
     */
    private static void recordRaceProgress(int currentButtonSelected)
    {
        int k;
        int j;
        boolean flag;

        resetPromptState();
        if ( currentButtonSelected <= 2 && raceWon )
        {
            if ( inChallenge && currentButtonSelected == 0 )
            {
                // Each challengeType owns three slots at bit challengeType * 3 + challengeEvent, and challengeEvent
                // stops at 2. So challengeType 1 uses bits 3 to 5.
                if ( !((goldEvents & (1 << (challengeType * 3 + challengeEvent))) != 0) )
                {
                    goldEvents |= 1 << (challengeType * 3 + challengeEvent);
                }
                if ( challengeEvent < 2 )
                {
                    challengeEvent++;
                    if ( isEventLocked(challengeType, challengeEvent) )
                    {
                        newEvent = true;
                        openEvent(challengeType, challengeEvent);
                    }
                }
            }
            else if ( inCup )
            {
                // Entries 0 to stagesPerCup - 2 of a row are marked one by one. Once all are marked,
                // the last entry becomes visible a single time and newFinal is raised.
                if ( cupStage != stagesPerCup - 1 )
                {
                    setStageWon(careerCup, cupStage);
                    flag = true;
                    for ( j = careerCup, k = 0; k < stagesPerCup - 1; k++ )
                    {
                        if ( !isStageWon(j, k) )
                        {
                            flag = false;
                            break;
                        }
                    }

                    if ( flag && !isStageOpen(careerCup, stagesPerCup - 1) )
                    {
                        setVisible(careerCup, stagesPerCup - 1);
                        newFinal = true;
                    }
                }
                else
                {
                    setStageWon(careerCup, cupStage);
                    // Finishing a row's last entry reveals the next row, if it exists and is still
                    // hidden.
                    if ( !isCupOpen(nextCup = careerCup + 1) && nextCup < cupCount )
                    {
                        openCup(nextCup, true);
                        newCup = true;
                    }
                    // The finished row's cars that are not yet for sale go on sale with the
                    // reveal, and newCars has 83 list them.
                    if ( newCup && LevelData.unlockedCars[careerCup].length > 0 )
                    {
                        for ( j = 0; j < LevelData.unlockedCars[careerCup].length; j++ )
                        {
                            updateCarOffered(LevelData.unlockedCars[careerCup][j]);
                            if ( !carOffered )
                            {
                                carsOnSale |= 1 << LevelData.unlockedCars[careerCup][j];
                                newCars = true;
                            }
                        }
                    }
                }
            }
            writeSave();
        }
    }

    /**
     * Mode 0 keeps the lowest raceTime and mode 1 the highest carsPassed in challengeBests[mode * 3 +
     * opt], where 0 means unset. Other modes change nothing but still save.
     */
    private static void recordChallengeResult(int mode, int opt)
    {
        switch ( mode )
        {
        case 0:
            if ( challengeBests[mode * 3 + opt] > raceTime || challengeBests[mode * 3 + opt] == 0 )
            {
                challengeBests[mode * 3 + opt] = raceTime;
            }
            insertSorted(mode, opt, raceTime, false);
            break;

        case 1:
            if ( challengeBests[mode * 3 + opt] < carsPassed || challengeBests[mode * 3 + opt] == 0 )
            {
                challengeBests[mode * 3 + opt] = carsPassed;
            }
            insertSorted(mode, opt, carsPassed, true);
            break;

        default:
            break;
        }
        writeSave();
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
            if ( (descending && score >= challengeRecords[l + i1]) || (!descending && score < challengeRecords[l + i1]) )
            {
                k = i1;
                break;
            }
        }

        // A score equal to the slot it would take is not stored again. Otherwise lower entries
        // shift down and the third drops: descending [50, 30, 10] with 40 becomes [50, 40, 30].
        if ( k >= 0 && score != challengeRecords[l + k] )
        {
            for ( int j1 = 2; j1 > k; j1-- )
            {
                challengeRecords[l + j1] = challengeRecords[(l + j1) - 1];
            }
            challengeRecords[l + k] = score;
        }
    }

    /**
     * Sets a bit in newRewards for each reward condition met and keeps only the new ones. It adds
     * them to earnedRewards and their bonuses to both totals, saves, and returns whether anything new was
     * earned.
     */
    private static boolean updateRewards()
    {
        int mode = finishPlace;
        boolean flag = false;
        boolean allRevealed = true;
        earnedThisRound = 0;

        if ( inCareer )
        {
            if ( inChallenge && mode == 0 )
            {
                flag = true;
                // Bit 1 needs all six slots, bits 0 to 5 of goldEvents.
                for ( int k = 0; k < 6; k++ )
                {
                    if ( (goldEvents & (1 << k)) == 0 )
                    {
                        flag = false;
                        break;
                    }
                }

                if ( flag )
                {
                    newRewards |= 1 << 1;
                }
            }

            if ( gameMode == 0 && raceWon )
            {
                if ( mode == 0 )
                {
                    if ( (raceWinCups & (1 << careerCup)) == 0 )
                    {
                        raceWinCups |= 1 << careerCup;
                    }
                    newRewards |= 1 << 3;

                    flag = true;
                    // Bit 2 needs a mode 0 finish for every row below cupCount.
                    for ( int l = 0; l < cupCount; l++ )
                    {
                        if ( (raceWinCups & (1 << l)) != 0 )
                        {
                            continue;
                        }
                        flag = false;
                        break;
                    }

                    if ( flag )
                    {
                        newRewards |= 1 << 2;
                    }
                }
                else if ( mode == 1 )
                {
                    newRewards |= 1 << 4;
                }
                else if ( mode == 2 )
                {
                    newRewards |= 1 << 8;
                }
            }

            if ( distance >= 245760 )
            {
                newRewards |= 1 << 5;
            }

            if ( gameMode == 2 && raceWon )
            {
                newRewards |= 1 << 6;
            }
        }
        // This check runs even without a save slot. With cupCount 0, bit 7 is set at once.
        for ( int i1 = 0; i1 < cupCount; i1++ )
        {
            if ( !isCupOpen(i1) )
            {
                allRevealed = false;
                break;
            }
        }

        if ( allRevealed )
        {
            newRewards |= 1 << 7;
        }

        // keep only rewards not earned before
        int previous = newRewards;
        // XOR with earnedRewards and then AND with the old value leaves only bits not already in
        // earnedRewards. Bits 1010 with earnedRewards 0010 leave 1000, so bits left over from an earlier call never pay
        // twice.
        newRewards ^= earnedRewards;
        newRewards &= previous;
        earnedRewards |= newRewards;
        // Bit 0 is granted once every one of bits 1 to 8 is earned, since 0x1fe (510) is the mask
        // of those eight bits.
        if ( (earnedRewards & 0x1fe) == 510 && (earnedRewards & 1) == 0 )
        {
            newRewards |= 1 << 0;
            earnedRewards |= newRewards;
        }
        for ( int j1 = 0; j1 < 9; j1++ )
        {
            if ( !isBitSet(newRewards, j1) )
            {
                continue;
            }
            rewardPoints += getRewardPoints(j1);
            earnedThisRound += getRewardPoints(j1);
        }

        writeSave();

        if ( newRewards == 0 )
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
        setSoftKeys(2, -1, false);
        if ( keyStates[9] > 0 )
        {
            coins += 100000;
            setScreen(18);
        }
        else if ( keyStates[4] > 0 )
        {
            openCups = -1; shownStages = -1;
            enteredStages = 0; wonStages = 0;
            setScreen(18);
        }
        else if ( keyStates[8] > 0 )
        {
            carsOnSale = -1;
            setScreen(18);
        }
        else if ( keyStates[10] > 0 )
        {
            earnedRewards = -1;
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
            openCups = -1;shownStages = -1;enteredStages = -1;autoSave = false;inChallenge = false;wonStages = -1;trackIndex = 5;raceWon = true;raceOver = true;playerPlace = 0;
            try
            {
                finishRace();
            }
            catch ( Exception e ) { }

            player.lap = lapCount;
        }
        if ( keyStates[4] > 0 )
        {
            trackIndex = 5;raceWon = true;raceOver = true;playerPlace = 0;
            try
            {
                finishRace();
            }
            catch ( Exception e ) { }
            player.lap = lapCount;
        }
        if ( keyStates[2] > 0 )
        {
            trackIndex = 5;raceWon = true;raceOver = true;playerPlace = 0;
            try
            {
                finishRace();
            }
            catch ( Exception e ) { }
            player.lap = lapCount;
            // Sets one bit per row entry, cupCount * stagesPerCup bits in all.
            for ( int i = 0; i < cupCount * stagesPerCup; i++ )
            {
                wonStages |= 1 << i;
            }
        }

        if ( keyStates[8] > 0 )
        {
            player.lap = lapCount;
            playerPlace = 0;
            raceOver = true;
            raceWon = true;
            try
            {
                finishRace();
            }
            catch ( Exception e ) { }
        }
        if ( keyStates[10] > 0 )
        {
            player.lap = lapCount;
            raceWon = false;
            raceOver = true;
            playerPlace = rivalCount;
            try
            {
                finishRace();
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
                    Sprite.fillRect(g, x, dx, x2 - x + 1, Math.min(y2 - dx, step));
                }
                // Each band covers step rows, so the color advances step times as far to stay on
                // the same ramp.
                accR += step * dr; accG += step * dg; accB += step * db;
                dx += step;
            }
        }
    }

    /**
     * id is ignored. The text goes to tokenValues[0] and token expansion is switched on.
     */
    private static void setTokenValue(int id, String text)
    {
        tokenValues[0] = text;
        expandTokens = true;
    }

    private static void formatPrice(int id, int type, String text)
    {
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
        if ( amountFirst )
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
     * Same layout as formatPrice, but the suffix is the bare \1 marker with no unit label.
     */
    private static void formatAmount(int id, int type, String text)
    {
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
        if ( amountFirst )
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

    private static String getShopItemLabel(int row, int col, boolean bold)
    {
        String label = getMenuLabel(shopItems[row][col], false);
        if ( row == shopItems.length - 1 )
        {
            // The last row of shopItems appends a price, getPrice(col) * 50000, with the type
            // 0 unit. A cost of 3 reads as 150000.
            int amount = getPrice(col) * 50000;
            costCurrency = 0;
            formatPrice(amount, costCurrency, " ");
            label += textBuffer.toString();
        }
        return label;
    }

    private static String getMenuLabel(int id, boolean forRow) {
        int textId;
        switch (id) {
            case 30:
            case 70: {
                formatAmount(id, 1, " ");
                // textBuffer is a single shared buffer, so its content goes to message slot 0
                // before the next build call overwrites it.
                setTokenValue(0, textBuffer.toString());
                textId = 400;
                break;
            }
            case 1500000:
            case 4000000: {
                formatAmount(id, 0, " ");
                setTokenValue(0, textBuffer.toString());
                textId = 400;
                break;
            }
            default: {
                textId = id;
                break;
            }
        }
        if (forRow) {
            // Row labels use the text id 13 above the plain label, so 400 becomes 413. Id 414 is
            // checked against the original id, not the shifted one, and is replaced with 412 after
            // its price is formatted.
            textId += 13;
            if (id == 1500000 || id == 4000000) {
                textId = 413;
            }
            if (id == 414) {
                // The price shown is the item cost times 50000, the same factor used in the
                // affordability check. A negative itemIndex falls back to item 0.
                formatPrice(getPrice((itemIndex < 0) ? 0 : itemIndex) * 50000, 0, " ");
                setTokenValue(0, textBuffer.toString());
                textId = 412;
            }
        }
        return getLocalizedText(textId);
    }

    private static void showMessageById(final int n, final int cmdLabelA, final int cmdLabelB) {
        // Only text 473 gets cost substitution; every other id is shown as is.
        if (n == 473) {
            String s = getLocalizedText(n);
            // replace the first keyword found with the formatted cost
            for (int i = 0; i < pricePatterns.length; ++i) {
                final int index = s.indexOf(pricePatterns[i]);
                if (index >= 0) {
                    formatPrice(getPrice(itemIndex), costCurrency, " ");
                    // Only the first keyword found is replaced, with the cost wrapped in the \\2
                    // and \\1 markers. If no keyword is present, the text is shown unchanged.
                    s = s.substring(0, index) + "\\2 " + textBuffer + "\\1" + s.substring(index + pricePatterns[i].length());
                    break;
                }
            }
            showText(s, cmdLabelA, cmdLabelB);
        }
        else {
            showText(getLocalizedText(n), cmdLabelA, cmdLabelB);
        }
    }

    private static void showText(final String footerText, final int cmdLabelA, final int cmdLabelB) {
        // While shopDialogMode is 4, the first soft-key label is hidden, although cmdLabelA still enters
        // the item list below.
        if (shopDialogMode != 4) {
            setSoftKeys(-1, cmdLabelA, false);
        }
        else {
            setSoftKeys(-1, -1, false);
        }
        // -1 means no command. The remaining labels are listed A first, then B.
        if (cmdLabelA == -1 && cmdLabelB == -1) {
            setupList(-1, new int[0], 2);
        }
        else if (cmdLabelA == -1) {
            setupList(-1, new int[] { cmdLabelB }, 2);
        }
        else if (cmdLabelB == -1) {
            setupList(-1, new int[] { cmdLabelA }, 2);
        }
        else {
            setupList(-1, new int[] { cmdLabelA, cmdLabelB }, 2);
        }
        shopMessage = footerText;
        // shopMessage keeps the unwrapped text; footerTextWrapped is the copy wrapped at width 310.
        footerTextWrapped = wrapText(footerText, 0, 310);
    }

    /**
     * The flag is one-way; nothing here ever clears hasLost.
     */
    private static void markLost() {
        if (hasLost) {
            return;
        }
        hasLost = true;
    }

    private static void updateShopList() {
        // State is static and persists across screens, so setup runs only on the first frame of
        // each entry.
        if (firstFrame) {
            shopTabCount = 1;
            headerText = GameUtil.getText(31);
            setSoftKeys(2, -1, false);
            scratch[14] = 1;
            nextScreen = -1;
            needsRedraw = true;
            // Returning from screens 18 or 72 resets to tab 0. From 106 the tab depends on
            // bonusActive.
            if (previousScreen == 18 || previousScreen == 72) {
                shopTab = 0;
            }
            switch (previousScreen) {
                case 106: {
                    if (bonusActive) {
                        shopTab = 1;
                        break;
                    }
                    shopTab = 0;
                    break;
                }
            }
            // The selection starts on the tab row, where -1 means no item is focused.
            itemIndex = -1;
            // Either flag forces stage 1 on re-entry and is cleared here, so it applies to one
            // return only. It overrides the previousScreen choice made above.
            if (cannotAfford) {
                cannotAfford = false;
                shopTab = 1;
            }
            else if (coinsShort) {
                coinsShort = false;
                shopTab = 1;
            }
        }
        // Keep the selection from before input; the list drawing below compares it with the new
        // itemIndex to decide whether to scroll.
        shopPrevItem = itemIndex;
        if (shopTab == 1) {
            if (keyStates[13] > 0 || keyStates[5] > 0) {
                if (itemIndex == -1) {
                    if (--shopTab < 0) {
                        shopTab = shopTabCount - 1;
                    }
                    needsRedraw = true;
                }
                else if (itemIndex % 2 > 0) {
                    --itemIndex;
                    needsRedraw = true;
                }
                // The click plays only when channel 0 is idle. Sound errors are swallowed so that
                // input handling still completes.
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
            if (keyStates[14] > 0 || keyStates[7] > 0) {
                if (itemIndex == -1) {
                    if (++shopTab > shopTabCount - 1) {
                        shopTab = 0;
                    }
                    needsRedraw = true;
                }
                else if (itemIndex % 2 < 1 && itemIndex + 1 < shopItems[shopTab].length) {
                    ++itemIndex;
                    needsRedraw = true;
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
        }
        else {
            if ((keyStates[13] > 0 || keyStates[5] > 0) && itemIndex == -1) {
                shopScrollTop = 0;
                itemIndex = -1;
                if (--shopTab < 0) {
                    shopTab = shopTabCount - 1;
                }
                needsRedraw = true;
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
            if ((keyStates[14] > 0 || keyStates[7] > 0) && itemIndex == -1) {
                shopScrollTop = 0;
                itemIndex = -1;
                if (++shopTab > shopTabCount - 1) {
                    shopTab = 0;
                }
                needsRedraw = true;
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
        }
        if (shopTab == 1) {
            if (keyStates[11] > 0 || keyStates[3] > 0) {
                // Stepping up a grid row subtracts 2. From row 0, index 0 or 1 lands on -1, which
                // returns focus to the tab row.
                if ((itemIndex -= 2) < -1) {
                    itemIndex = -1;
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
                needsRedraw = true;
            }
            if (keyStates[12] > 0 || keyStates[9] > 0) {
                // The grid has two columns, so the length is rounded up to even. Stepping down
                // adds 2, which keeps the same column. The check below steps back when that would
                // pass the last entry; for example, with 5 entries and itemIndex 3, 5 is rejected.
                int length = shopItems[shopTab].length;
                if (shopItems[shopTab].length % 2 == 1) {
                    ++length;
                }
                if (itemIndex == -1) {
                    itemIndex = 0;
                    needsRedraw = true;
                }
                else if (itemIndex / 2 < length - 1) {
                    if ((itemIndex += 2) >= shopItems[shopTab].length) {
                        itemIndex -= 2;
                    }
                    needsRedraw = true;
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
        }
        else {
            if (keyStates[11] > 0 || keyStates[3] > 0) {
                if (--itemIndex < -1) {
                    itemIndex = -1;
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
                needsRedraw = true;
            }
            if (keyStates[12] > 0 || keyStates[9] > 0) {
                int evenLength = shopItems[shopTab].length;
                if (shopItems[shopTab].length % 2 == 1) {
                    ++evenLength;
                }
                if (itemIndex == -1) {
                    itemIndex = 0;
                    needsRedraw = true;
                }
                else if (itemIndex / 2 < evenLength - 1) {
                    // In the list, stepping down clamps at the last entry rather than undoing the
                    // step.
                    if (++itemIndex > shopItems[shopTab].length - 1) {
                        itemIndex = shopItems[shopTab].length - 1;
                    }
                    needsRedraw = true;
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
                needsRedraw = true;
            }
        }
        // The second soft-key label appears only while an item is focused.
        if (itemIndex != -1) {
            setSoftKeys(2, 0, false);
        }
        else {
            setSoftKeys(2, -1, false);
        }
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if (itemIndex > -1) {
                cannotAfford = false;
                coinsShort = false;
                // A nonzero shopOwned entry skips the cost checks entirely, so neither flag is
                // set for that item.
                alreadyOwned = (shopOwned[shopTab][itemIndex] != 0);
                final int readItemCost = getPrice(itemIndex);
                if (!alreadyOwned) {
                    if (costCurrency == 1 && rewardPoints < readItemCost) {
                        cannotAfford = true;
                    }
                    else if (costCurrency == 0 && coins < readItemCost) {
                        // With currency 0, a coin shortfall sets coinsShort only when rewardPoints *
                        // 50000 covers it; otherwise it sets cannotAfford. With coins 30000, cost
                        // 100000 and rewardPoints 1, the shortfall of 70000 exceeds 50000, so
                        // cannotAfford is set. With rewardPoints 2, coinsShort is set instead.
                        if (readItemCost - coins > rewardPoints * 50000) {
                            cannotAfford = true;
                        }
                        else {
                            coinsShort = true;
                        }
                    }
                }
                // Stage 0 confirms to screen 71 and every other stage to screen 70.
                if (shopTab < 1) {
                    setScreen(71);
                }
                else {
                    setScreen(70);
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                }
                catch (Exception ex) {}
            }
        }
        else if (keyStates[19] > 0) {
            if (!GameUtil.isPlaying(0)) {
                GameUtil.stopAll();
                GameUtil.playSound(14, 0, 1);
            }
            // Only 68, 93 or 65 are accepted as a back target; anything else returns to 18.
            if (cancelScreen == 68 || cancelScreen == 93 || cancelScreen == 65) {
                nextScreen = cancelScreen;
            }
            else {
                nextScreen = 18;
            }
        }
        // A pending screen change replaces this frame's drawing.
        if (nextScreen != -1) {
            setScreen(nextScreen);
        }
        else {
            // (320 - (shopTabCount-1)*55) >> 1 centres the tabs, which are spaced 55 apart. One tab
            // gives 160; two give 265 >> 1 = 132.
            final int n = 320 - (shopTabCount - 1) * 55 >> 1;
            // Repaint only after a change. The flag is cleared at the end so that idle frames draw
            // nothing.
            if (needsRedraw) {
                paintBackground(false);
                graphics.setColor(8390664);
                Sprite.fillRect(graphics, 0, 24, 320, 15);
                fonts[0].setPalette(2);
                formatScore(coins, -1);
                fonts[0].drawString(graphics, textBuffer.toString(), 30, 31, 6);
                sprites[36].drawFrame(graphics, 17, 5, 25, 0);
                for (int i = 0; i < shopTabCount; ++i) {
                    if (i == shopTab) {
                        sprites[35].drawFrame(graphics, 0, n + i * 55, 65, 0);
                    }
                    else {
                        sprites[35].drawFrame(graphics, 1, n + i * 55, 65, 0);
                    }
                    sprites[37].drawFrame(graphics, shopTabIcons[i], n + i * 55 + 1, 66, 0);
                }
                if (shopTab == 1) {
                    // two-column grid
                    final int gridOffsetY = (shopItems[1].length > 2) ? 0 : 22;
                    // Icons are read two entries further on only when stage 1 has exactly two
                    // entries and the first is 4000000. Other tables read icons at their own
                    // index.
                    final int iconOffset = (shopItems[1].length == 2 && shopItems[1][0] == 4000000) ? shopItems[1].length : 0;
                    for (int j = 0; j < shopItems[shopTab].length; ++j) {
                        if (j == itemIndex) {
                            graphics.setColor(16777215);
                            // Cell origin: column j%2 sits at x 10 or 165, and row j/2 at y 90 +
                            // 50*row. For example, j = 3 gives (165, 140).
                            Sprite.drawRect(graphics, 10 + j % 2 * 155, 90 + j / 2 * 50 + gridOffsetY, 145, 45);
                        }
                        fillGradientSteps(graphics, 11 + j % 2 * 155, 90 + j / 2 * 50 + 1 + gridOffsetY, 144, 44, 3342336, 0, 5, 3);
                        final int index = j + iconOffset;
                        sprites[36].drawFrame(graphics, itemIcons[shopTab][index], 12 + j % 2 * 155, 98 + j / 2 * 50 - 6 + gridOffsetY, 0);
                        if (shopOwned[shopTab][j] == 1) {
                            sprites[36].drawFrame(graphics, 22, 12 + j % 2 * 155, 98 + j / 2 * 50 + gridOffsetY, 0);
                        }
                        sprites[36].drawFrame(graphics, (j % 2 == 0) ? 17 : 12, 12 + j % 2 * 155 + 38 + ((j % 2 == 0) ? 0 : 15), 90 + j / 2 * 50 + 28 + gridOffsetY, 0);
                        final String rankLabel = getShopItemLabel(shopTab, j, false);
                        fonts[0].setPalette(1);
                        drawMultiline(wrapText(rankLabel, 0, 300), 0, 10 + j % 2 * 155 + 75 + 20, 90 + j / 2 * 50 + 28 + 7 + gridOffsetY, 3);
                        final int cellPrice = getPrice(j);
                        String s;
                        // Currency -1 shows no price. A shopOwned value of 1 shows "-" instead
                        // of a price.
                        if (costCurrency == -1) {
                            s = null;
                        }
                        else if (shopOwned[shopTab][j] == 1) {
                            s = "-";
                        }
                        else {
                            formatScore(cellPrice, -1);
                            s = textBuffer.toString();
                        }
                        fonts[0].setPalette(2);
                        drawMultiline(wrapText(s, 0, 72), 0, 80 + j % 2 * 155, 90 + j / 2 * 50 + 12 + gridOffsetY, 3);
                    }
                }
                else {
                    // single-column list scrolled two rows at a time
                    if (shopPrevItem - itemIndex <= 0) {
                        if (itemIndex >= 2 + shopScrollTop) {
                            ++shopScrollTop;
                            if (itemIndex >= shopItems[shopTab].length) {
                                shopScrollTop = shopItems[shopTab].length - 1;
                            }
                        }
                    }
                    else if (shopPrevItem - itemIndex > 0 && itemIndex < shopScrollTop) {
                        --shopScrollTop;
                        if (itemIndex <= 0) {
                            shopScrollTop = 0;
                        }
                    }
                    // The loop runs from shopScrollTop to length - shopRowsBelow, which is shopScrollTop +
                    // 1, so two rows are drawn. With length 5 and shopScrollTop 2, shopRowsBelow is 2 and
                    // rows 2 and 3 are shown. When shopScrollTop is the last row, shopRowsBelow would be
                    // 0; bumping it to 1 limits the loop to that single row.
                    shopRowsBelow = shopItems[shopTab].length - 1 - shopScrollTop;
                    if (shopRowsBelow <= 0) {
                        ++shopRowsBelow;
                    }
                    for (int k = 0 + shopScrollTop; k <= shopItems[shopTab].length - shopRowsBelow; ++k) {
                        setClip(0, 0, 320, 240);
                        // n4 is the on-screen slot, 0 for top and 1 for bottom. An odd shopScrollTop
                        // flips the parity so the first visible row always takes slot 0. For
                        // example, with shopScrollTop 3, row 3 gives (3+1)%2 = 0.
                        int rowSlot = k % 2;
                        if (shopScrollTop % 2 != 0) {
                            rowSlot = (k + 1) % 2;
                        }
                        if (k == itemIndex) {
                            graphics.setColor(16777215);
                            Sprite.drawRect(graphics, 10, 90 + rowSlot * 50, 300, 45);
                        }
                        fillGradientSteps(graphics, 11, 90 + rowSlot * 50 + 1, 299, 44, 3342336, 0, 5, 3);
                        sprites[36].drawFrame(graphics, itemIcons[shopTab][k], 18, 98 + rowSlot * 50 - 2, 0);
                        if (shopOwned[shopTab][k] == 1) {
                            sprites[36].drawFrame(graphics, 22, 12, 98 + rowSlot * 50, 0);
                        }
                        final String rowRankLabel = getShopItemLabel(shopTab, k, false);
                        fonts[0].setPalette(1);
                        drawMultiline(wrapText(rowRankLabel, 0, 240), 0, 172, 90 + rowSlot * 50 + 7 + 29, 3);
                        final int rowPrice = getPrice(k);
                        String rowPriceText;
                        int currencyFrame;
                        if (costCurrency == -1) {
                            rowPriceText = null;
                            currencyFrame = 18;
                        }
                        else {
                            if (shopOwned[shopTab][k] == 1) {
                                rowPriceText = "-";
                            }
                            else {
                                formatScore(rowPrice, -1);
                                rowPriceText = textBuffer.toString();
                            }
                            currencyFrame = ((costCurrency == 1) ? 12 : 17);
                        }
                        // Frame 18 marks that no currency icon is drawn.
                        if (currencyFrame != 18) {
                            sprites[36].drawFrame(graphics, currencyFrame, 124, 96 + rowSlot * 50, 0);
                        }
                        fonts[0].setPalette(2);
                        drawTextAt(rowPriceText, 0, 185, 90 + rowSlot * 50 + 6, 1);
                    }
                }
                graphics.setColor(16777215);
                Sprite.fillRect(graphics, 0, 189, 320, 1);
                fillGradient(graphics, 0, 192, 320, 51, 0, 16711680, 3);
                fonts[0].setPalette(2);
                drawMultiline(wrapText(GameUtil.getText(447 + shopTab), 0, 300), 0, 160, 196, 17);
                fonts[0].setPalette(1);
                // The description line is drawn only for a focused item and uses the same indices
                // as shopItems.
                if (itemIndex >= 0) {
                    drawMultiline(wrapText(GameUtil.getText(shopItemInfo[shopTab][itemIndex]), 0, 300), 0, 160, 212, 17);
                }
                if (itemIndex == -1 && shopTab == 1) {
                    drawMultiline(wrapText(GameUtil.getText(460), 0, 308), 0, 160, 212, 17);
                }
                needsRedraw = false;
            }
        }
    }

    private static void drawLoading() {
        // The static screen is painted once, with animTick reset. The screen is left for 71 once
        // animTick reaches 6.
        if (firstFrame) {
            animTick = 0;
            setClip(0, 0, 320, 240);
            graphics.setColor(0);
            fillClipRect(0, 0, 320, 240);
            setSoftKeys(-1, -1, false);
            fonts[0].setPalette(1);
            sprites[35].drawFrame(graphics, 4, 160, 120, 0);
            drawMultiline(getLocalizedText(423) + "\n" + wrapText(getLocalizedText(478), 0, 310), 0, 160, 110, 17);
        }
        if (animTick > 5) {
            setScreen(71);
        }
    }

    private static void updateShop() {
        if (firstFrame) {
            if (itemIndex >= 0) {
                shopDialogMode = 0;
                int itemId = shopItems[shopTab][itemIndex];
                if (alreadyOwned) {
                    showMessageById(417, 1, -1);
                } else if (!cannotAfford && !coinsShort) {
                    if (itemId != 30 && itemId != 70) {
                        if (itemId != 1500000 && itemId != 4000000) {
                            shopDialogMode = 1;
                            showMessageById(473, 4, 3);
                        } else {
                            showMessageById(423, -1, -1);
                            shopDialogMode = 5;
                        }
                    } else {
                        showMessageById(423, -1, -1);
                        shopDialogMode = 5;
                    }
                } else {
                    showMessageById(470, 1, -1);
                    // Both limits are cleared once their notice is shown, so the next entry offers
                    // the purchase normally.
                    cannotAfford = false;
                    coinsShort = false;
                }
                needsRedraw = true;
            }
            // With several options the cursor starts on the second one; a single option forces it
            // back to 0.
            if (shopDialogMode != 4 && listCount > 1) {
                cursor = 1;
            }
            if (listCount == 1) {
                cursor = 0;
            }
        }
        if (wasInterrupted && listCount > 1) {
            cursor = 1;
            wasInterrupted = false;
        }
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            if (--cursor < 0) {
                cursor = listItems.length - 1;
            }
            // Sound failures are swallowed so that cursor movement still happens.
            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {}
            needsRedraw = true;
        }
        if (keyStates[12] > 0 || keyStates[9] > 0) {
            if (++cursor >= listItems.length) {
                cursor = 0;
            }
            try {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            } catch (Exception e) {}
            needsRedraw = true;
        }
        // state 4: scrolling text, moved by the up/down keys
        if (shopDialogMode == 4) {
            needsRedraw = true;
            // Any up or down key makes the delay negative at once, so scrolling reacts without
            // waiting. Once negative, it stays at -1 and scrolling runs every frame.
            textScrollDelay -= frameTicks;
            if (keyStates[12] > 0 || keyStates[9] > 0 || keyStates[11] > 0 || keyStates[3] > 0) {
                textScrollDelay = -1;
            }
            if (textScrollDelay < 0) {
                textScrollDelay = -1;
                // Down keys (12, 9) push textScrollSpeed toward -2 and up keys (11, 3) toward +2, and
                // reversing direction first stops at 0. With no key held the speed is kept, so the
                // text keeps moving until it reaches a limit.
                if (keyStates[12] <= 0 && keyStates[9] <= 0) {
                    if (keyStates[11] > 0 || keyStates[3] > 0) {
                        if (textScrollSpeed < 0) {
                            textScrollSpeed = 0;
                        } else if (textScrollSpeed < 2) {
                            textScrollSpeed++;
                        }
                    }
                } else if (textScrollSpeed > 0) {
                    textScrollSpeed = 0;
                } else if (textScrollSpeed > -2) {
                    textScrollSpeed--;
                }
                textScrollY += textScrollSpeed;
                // A negative speed stops at 170 and a positive speed stops at 30. These are the
                // exact values tested below to hide an arrow.
                if (textScrollSpeed < 0 && textScrollY < 170) {
                    textScrollSpeed = 0;
                    textScrollY = 170;
                }
                if (textScrollSpeed > 0 && textScrollY > 30) {
                    textScrollSpeed = 0;
                    textScrollY = 30;
                }
            }
        }
        if (listItems.length > 1 && keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0 && shopDialogMode != 4) {
            expandTokens = false;
            // Guards the listItems[cursor] read below against an empty option list.
            if (listItems.length < 1) {
                return;
            }
            int option;
            // The mask keeps the low 28 bits as the option id. Option 1 leaves the shop; option 4
            // clears both purchase limits; both return to screen 69.
            if ((option = listItems[cursor] & 0xfffffff) == 1 || option == 4) {
                if (option == 1) {
                    hasProgress = true;
                } else {
                    GameUtil.playSound(14, 0, 1);
                    coinsShort = false;
                    cannotAfford = false;
                }
                try {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.playSound(11, 0, 1);
                    }
                } catch (Exception e) {}
                // The slot is reset to -1 on every exit, so re-entering the shop does not rerun
                // the per-slot setup above.
                if (updateRewards()) {
                    shopScrollTop = 0;
                    itemIndex = -1;
                    setScreenWithTarget(86, 69);
                    return;
                }
                shopScrollTop = 0;
                itemIndex = -1;
                setScreen(69);
                return;
            }
            switch (shopDialogMode) {
                case 1:
                    {
                        int itemId = shopItems[shopTab][itemIndex];
                        // Only items that set markSold become unavailable. Items 395, 396 and 414
                        // stay buyable and can be bought again.
                        boolean markSold = false;
                        switch (itemId) {
                            case 390:
                                {
                                    int[] ids = allCups;
                                    for (int i = 0; i < ids.length; i++) {
                                        openCup(ids[i], false);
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
                                nitroStarts += 5;
                                break;
                            case 396:
                                nitroStarts++;
                                break;
                            case 398:
                                doubleNitroTank = true;
                                markSold = true;
                                break;
                            case 414:
                                // The bonus is based on this item's own price and is added before
                                // the normal charge below. For example, price 3 adds 150000 and
                                // then takes 3 from coins or rewardPoints.
                                coins += 50000 * getPrice(itemIndex);
                                break;
                            default:
                                break;
                        }
                        // getPrice must run before the currency check because it is what sets
                        // costCurrency. Currency 1 charges rewardPoints, 0 charges coins, and any other
                        // value charges nothing.
                        int price = getPrice(itemIndex);
                        if (costCurrency == 1) {
                            rewardPoints -= price;
                        } else if (costCurrency == 0) {
                            coins -= price;
                        }
                        if (markSold) {
                            shopOwned[shopTab][itemIndex] = 1;
                            if (itemId == 389) {
                                for (int category = 0; category < shopTabCount; category++) {
                                    for (int slot = 0; slot < shopItems[category].length; slot++) {
                                        if (shopItems[category][slot] == 388) {
                                            shopOwned[category][slot] = 1;
                                        }
                                    }
                                }
                            }
                        }
                        // Saves after the charge and the sold mark, so both persist before the
                        // confirmation is shown.
                        writeSave();
                        setTokenValue(0, getMenuLabel(shopItems[shopTab][itemIndex], false));
                        showText(getLocalizedText(426), 1, -1);
                        GameUtil.playSound(13, 0, 1);
                        break;
                    }
                case 2:
                    shopScrollTop = 0;
                    itemIndex = -1;
                    setScreen(69);
                    break;
                default:
                    break;
            }
        }
        if (needsRedraw) {
            int optionsY = 140;
            int textY = 100;
            int textWidth = 200;
            graphics.setColor(0);
            fillClipRect(0, 0, 320, 240);
            // Screen 74 adds a heading, so the text moves down 5 px and the options move down 22
            // px.
            if (currentScreen == 74) {
                optionsY = 140;
                fonts[0].setPalette(4);
                drawCenteredTextId(446, 0, 160, 40, 3, false);
                textY += 5;
                optionsY += 22;
            }
            if (shopDialogMode != 4) {
                sprites[35].drawFrame(graphics, 4, 160, 120, 0);
            } else {
                textWidth = 316;
                optionsY = 210;
                textY = textScrollY;
            }
            fonts[0].setPalette(1);
            if (shopDialogMode != 4) {
                drawMultiline(wrapText(shopMessage, 0, textWidth), 0, 160, textY, 3);
            } else if (currentScreen == 74) {
                sprites[35].drawFrame(graphics, 4, 160, 120, 0);
                drawMultiline(wrapText(shopMessage, 0, 290), 0, 160, 105, 3);
            } else {
                drawMultiline(footerTextWrapped, 0, 160, textY, 17);
                // The black bands cover text scrolled outside the 30 to 170 window between the
                // arrows.
                graphics.setColor(0);
                fillClipRect(0, 0, 320, 30);
                fillClipRect(0, 170, 320, 350);
                drawScrollArrows(160, 20, 180, true, true);
                // At a scroll limit the arrow for that direction is hidden: 30 hides the top
                // arrow, 170 hides the bottom one.
                if (textScrollY == 30) {
                    drawScrollArrows(160, 20, 180, false, true);
                } else if (textScrollY == 170) {
                    drawScrollArrows(160, 20, 180, true, false);
                }
            }
            if (listItems.length > 0) {
                if (cursor == 1 && wasInterrupted) {
                    cursor = 0;
                }
                wasInterrupted = false;
                // Options are 18 px apart. For example, cursor 1 with optionsY 140 highlights y
                // 158.
                sprites[31].drawFrame(graphics, 25, 160, optionsY + cursor * 18, 0);
                fonts[0].setPalette(1);
                for (int i = 0; i < listItems.length; i++) {
                    drawCenteredTextId(listItems[i], 0, 160, optionsY + i * 18, 3, false);
                }
            }
        }
    }

    private static void updateNotice() {
        if (firstFrame) {
            animTick = 0;
            setClip(0, 0, 320, 240);
            graphics.setColor(0);
            fillClipRect(0, 0, 320, 240);
            setSoftKeys(-1, -1, false);
            sprites[35].drawFrame(graphics, 4, 160, 120, 0);
            fonts[0].setPalette(1);
            fonts[0].drawString(graphics, GameUtil.getText(423), 160, 120, 3);
        }
        // animTick is reset on entry; once it exceeds 5 the notice gives way to screen 74.
        if (animTick > 5) {
            setScreen(74);
        }
    }

    // returns the price of a slot and stores its currency in costCurrency
    private static int getPrice(int slot) {
        // Each category row interleaves two ints per slot: price, then currency. For example, slot
        // 2 reads indices 4 and 5.
        int price = shopPrices[shopTab][slot << 1];
        costCurrency = shopPrices[shopTab][(slot << 1) + 1];
        return price;
    }

    private static void updateCareerHub(int screen) {
        if (firstFrame) {
            headerText = GameUtil.getText(29);
            setupList(8, careerMenuIds, 7);
            cursor = hubCursor;
            setSoftKeys(2, 0, false);
            // navKeyCodes holds pairs, so the restored cursor is kept within 0..length/2-1 and falls
            // back to 0 otherwise.
            int pairCount = navKeyCodes.length / 2;
            if (cursor < 0 || cursor > pairCount - 1) {
                cursor = 0;
            }
            setLowerPairs(true);
            // item table entries are 5 ints long; collect the distinct positive group ids
            int[] groups = new int[carRecords.length / 5];
            int groupCount = 0;
            int lastGroup = 0;
            for (int i = 0; i < carRecords.length; i += 5) {
                int group;
                if ((group = carRecords[i + 3]) > 0 && group != lastGroup) {
                    groups[groupCount++] = group;
                    lastGroup = group;
                }
            }
            for (int i = 0; i < carRecords.length; i += 5) {
                updateCarOffered(carRecords[i + 1]);
            }
            Vector vector = new Vector();
            for (int i = 0; i < vector.size(); i++) {
                ((Integer) vector.elementAt(i)).intValue();
            }
            randomCarPicks = new int[GameUtil.min(vector.size(), 10)];
            int index = 0;
            for (int pick = 0; pick < randomCarPicks.length && vector.size() != 0; pick++) {
                int start = index;
                int first = ((Integer) vector.elementAt(index)).intValue();
                int group = carRecords[first + 3];
                for (; index < vector.size(); index++) {
                    int entry = ((Integer) vector.elementAt(index)).intValue();
                    if (carRecords[entry + 3] != group) {
                        break;
                    }
                }
                int chosen = GameUtil.random(start, index);
                int chosenEntry = ((Integer) vector.elementAt(chosen)).intValue();
                randomCarPicks[pick] = chosenEntry;
                vector.removeElementAt(chosen);
                if (index >= vector.size() - 1) {
                    index = 0;
                }
            }
            if (cheatEnabled) {
                bannerText4 = null;
            }
            inChallenge = false;
            inCup = false;
            needsRedraw = true;
        }
        // Both cursor loops need at least one entry without the top bit set and hubEntryCount of
        // at least 1; otherwise they never end.
        if (keyStates[13] > 0 || keyStates[5] > 0) {
            // skip entries whose top bit marks them as unavailable
            do {
                if (--cursor < 0) {
                    cursor = hubEntryCount - 1;
                }
            } while ((listItems[cursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }
        if (keyStates[14] > 0 || keyStates[7] > 0) {
            do {
                if (++cursor > hubEntryCount - 1) {
                    cursor = 0;
                }
            } while ((listItems[cursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            // Going back forgets the cursor, so the next entry starts on the first item.
            if (keyStates[19] > 0) {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.stopAll();
                    GameUtil.playSound(14, 0, 1);
                }
                setScreen(18);
                hubCursor = 0;
                needsRedraw = true;
                return;
            }
            if (needsRedraw || justResumed) {
                paintBackground(false);
                sprites[38].drawFrame(graphics, hubEntries[cursor][0], 160, 75, 0);
                fonts[0].setPalette(1);
                // Labels use the same 55 px spacing from x 77 as the icons. For example, entry 2
                // is centred at x 187.
                fonts[0].drawString(graphics, GameUtil.getText(hubEntries[cursor][hubTextColumn]), 77 + cursor * 55, 198, 3);
                drawFooter(160, 230);
                needsRedraw = false;
            }
            // Icons and arrows are drawn every frame, not only on redraw, so their pressed frames
            // follow the keys.
            drawMenuIcons();
            drawSideArrows(52, 165);
            return;
        }
        // Dispatches on the entry id in column 0. Ids 1 and 3 also record that their screen was
        // opened from this menu; both flags were cleared on entry.
        switch (hubEntries[cursor][0]) {
            case 0:
                setScreen(93);
                break;
            case 1:
                inCup = true;
                setScreen(65);
                break;
            case 2:
                setScreen(90);
                break;
            case 3:
                inChallenge = true;
                setScreen(61);
                break;
            default:
                break;
        }
        if (!GameUtil.isPlaying(0)) {
            GameUtil.stopAll();
            GameUtil.playSound(8, 0, 1);
        }
        // Stored so the cursor comes back to this entry the next time the menu is entered.
        hubCursor = cursor;
        needsRedraw = true;
    }

    private static void drawMenuIcons() {
        for (int i = 0; i < hubEntryCount; i++) {
            if (i == cursor) {
                sprites[35].drawFrame(graphics, 0, 77 + i * 55, 165, 0);
            } else {
                sprites[35].drawFrame(graphics, 1, 77 + i * 55, 165, 0);
            }
            sprites[37].drawFrame(graphics, hubEntries[i][hubIconColumn], 77 + i * 55, 165, 0);
            // a point that is discovered but not yet visited
            boolean hasUnvisited = false;
            // Each point is one bit of an int mask, so cupCount * stagesPerCup must stay at 32
            // or below; Java masks the shift count to five bits, so bit 32 would alias bit 0.
            for (int bit = 0; bit < cupCount * stagesPerCup; bit++) {
                if ((shownStages & 1 << bit) != 0 && (enteredStages & 1 << bit) == 0) {
                    hasUnvisited = true;
                    break;
                }
            }
            // && binds tighter than ||. The unvisited-point badge goes on id 1, and the new-entry
            // badge goes on id 3.
            if (hasUnvisited && hubEntries[i][0] == 1 || (hasNewEvent(0) || hasNewEvent(1)) && hubEntries[i][0] == 3) {
                drawBlinkArrow(77 + i * 55, 177);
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
        if (firstFrame) {
            headerText = GameUtil.getText(450);
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            needsRedraw = true;
        }
        if (keyStates[19] > 0) {
            if (!GameUtil.isPlaying(0)) {
                GameUtil.stopAll();
                GameUtil.playSound(14, 0, 1);
            }
            careerCup = 0;
            setScreen(64);
            return;
        }
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            if (keyStates[7] <= 0 && keyStates[14] <= 0) {
                if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                    cupStage = 0;
                    if (isCupOpen(careerCup)) {
                        setScreen(66);
                    } else {
                        bonusActive = false;
                        setPrompt(476, 65, 69);
                        setScreen(106);
                    }
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.stopAll();
                        // Effect 8 confirms an unlocked area and effect 15 a locked one.
                        if (isCupOpen(careerCup)) {
                            GameUtil.playSound(8, 0, 1);
                            return;
                        }
                        GameUtil.playSound(15, 0, 1);
                    }
                    return;
                }
            } else {
                if (++careerCup > 5) {
                    careerCup = 5;
                }
                needsRedraw = true;
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            }
        } else {
            if (--careerCup < 0) {
                careerCup = 0;
            }
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }
        if (needsRedraw || justResumed) {
            paintBackground(false);
            graphics.setColor(200739);
            Sprite.fillRect(graphics, 0, 22, 320, 35);
            Sprite.fillRect(graphics, 0, 194, 320, 28);
            // Six area slots sit at x 85 + i * 30, so area 5 is at 235. Their names are text ids
            // 451 to 456.
            for (int i = 0; i < 6; i++) {
                if (careerCup == i) {
                    fonts[0].setPalette(1);
                    drawMultiline(wrapText(GameUtil.getText(i + 451), 0, 320), 0, 160, 39, 3);
                    if (isCupOpen(i)) {
                        sprites[39].drawFrame(graphics, 13, 85 + i * 30, 207, 0);
                    } else {
                        sprites[30].drawFrame(graphics, 18, 160, 120, 0);
                        sprites[39].drawFrame(graphics, 14, 85 + i * 30, 207, 0);
                    }
                } else if (isCupOpen(i)) {
                    sprites[39].drawFrame(graphics, 16, 85 + i * 30, 207, 0);
                } else {
                    sprites[39].drawFrame(graphics, 15, 85 + i * 30, 207, 0);
                }
            }
            if (isCupOpen(careerCup)) {
                drawAreaMarkers(-1);
            }
        }
        // Drawn every frame, outside the redraw block, so the hint stays on top of the map.
        if (!isCupOpen(careerCup)) {
            fonts[0].setPalette(1);
            drawMultiline(wrapText(GameUtil.getText(477), 0, 320), 0, 160, 182, 17);
        }
        // The left arrow is hidden on the first area and the right arrow on the last, matching the
        // 0..5 clamp.
        if (careerCup != 0) {
            if (keyStates[5] <= 0 && keyStates[13] <= 0) {
                sprites[31].drawFrame(graphics, 16, 58, 207, 0);
            } else {
                sprites[31].drawFrame(graphics, 17, 58, 207, 0);
            }
        }
        if (careerCup < 5) {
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
            for (int i = 0; i < stagesPerCup; i++) {
                // stageMapPoints holds stagesPerCup rows per area; with 4 points per area, area 2
                // uses rows 8 to 11. Column 0 indexes LevelData.mapPoints, which gives x and y.
                int point = LevelData.stageMapPoints[careerCup * stagesPerCup + i][0];
                sprites[39].drawFrame(graphics, 12, LevelData.mapPoints[point][0], LevelData.mapPoints[point][1] - 5, 0);
            }
        } else {
            graphics.setColor(16314368);
            drawLine(0, LevelData.mapPoints[pointIndex][1] - 5, 320, LevelData.mapPoints[pointIndex][1] - 5);
            // The crosshair's vertical line spans only y 73 to 183, while the horizontal line
            // crosses the full width.
            drawLine(LevelData.mapPoints[pointIndex][0], 73, LevelData.mapPoints[pointIndex][0], 183);
            sprites[39].drawFrame(graphics, 12, LevelData.mapPoints[pointIndex][0], LevelData.mapPoints[pointIndex][1] - 5, 0);
        }
    }

	// level select key handler
    private static void updateLevelSelect() {
		// init on first frame of this screen
        if (firstFrame) {
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            headerText = GameUtil.getText(59);
            needsRedraw = true;
        }

        // Only one action is taken per frame, checked in this order: left, right, confirm, back.
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            if (keyStates[7] <= 0 && keyStates[14] <= 0) {
                if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
                    if (keyStates[19] > 0) {
                        if (!GameUtil.isPlaying(0)) {
                            GameUtil.stopAll();
                            GameUtil.playSound(14, 0, 1);
                        }
                        cupStage = 0;
                        nextScreen = 65;
                    }
                } else if (isStageOpen(careerCup, cupStage)) {
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.stopAll();
                        GameUtil.playSound(8, 0, 1);
                    }

                    // The stage table is laid out row by row, one row per difficulty with
                    // stagesPerCup entries. For example, careerCup 2, slot 1 with stagesPerCup 4
                    // gives entry 9.
                    trackIndex = LevelData.stages[careerCup * stagesPerCup + cupStage][2];
                    gameMode = LevelData.stages[careerCup * stagesPerCup + cupStage][1];

                    nextScreen = 68;

                    int diffIdx = careerCup;
                    int slotIdx = cupStage;
                    int nxtidx = diffIdx;

                    // The cleared bit is only set the first time, so entering a stage again leaves
                    // it as it is.
                    if (isStageUnentered(diffIdx, slotIdx)) {
                        enteredStages |= 1 << nxtidx * stagesPerCup + slotIdx;
                    }

                    hasProgress = true;

                    writeSave();
                } else if (!GameUtil.isPlaying(0)) {
                    GameUtil.stopAll();
                    GameUtil.playSound(15, 0, 1);
                }
            } else {
				// next entry, wrapping to the first
                if (++cupStage > stagesPerCup - 1) {
                    cupStage = 0;
                }
                needsRedraw = true;
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            }
        } else {
			// previous entry, wrapping to the last
            if (--cupStage < 0) {
                cupStage = stagesPerCup - 1;
            }
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }

		// jump to next screen
        if (nextScreen != -1) {
            // Returning here skips drawing on the frame that switches screens.
            setScreen(nextScreen);
            return;
        }

		// refresh screen

        // Uses the non-short-circuit | so both flags are read.
        if (needsRedraw | justResumed) {
            needsRedraw = false;

            paintBackground(false);

            graphics.setColor(5135715);
            Sprite.fillRect(graphics, 0, 185, 320, 39);

            graphics.setColor(200739);
            Sprite.fillRect(graphics, 0, 23, 320, 50);

            int regionId = LevelData.stages[careerCup * stagesPerCup + cupStage][0];
            sprites[40].drawFrame(graphics, regionTable[regionId][1], 3, 0xb9, 0);
            sprites[41].drawFrame(graphics, regionTable[regionId][2], 0x6e, 0xd7, 0);

            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, GameUtil.getText(regionTable[regionId][0]), 220, 0xc4, 3);
            fonts[0].setPalette(1);
            drawAreaMarkers(regionId);

            // A locked entry gets the same -1 layout argument that the slot menu uses for its
            // locked prompt.
            if (isStageOpen(careerCup, cupStage)) {
                setSoftKeys(2, 0, false);
            } else {
                setSoftKeys(2, -1, false);
            }
        }

		// draw level selection
        for (int i = 0; i < stagesPerCup; i++) {
            int id = LevelData.stages[careerCup * stagesPerCup + i][1];

			// draw icon based on selection state
            if (i == cupStage) {
                sprites[35].drawFrame(graphics, 0, 105 + i * 0x37, 0x2f, 0);

				// draw level name
                drawMultiline(wrapText(GameUtil.getText(modeTable[id][0]), 0, 160), 0, 220, 0xd6, 3);
            } else {
                sprites[35].drawFrame(graphics, 1, 105 + i * 0x37, 0x2f, 0);
            }

            if (isStageOpen(careerCup, i)) {
                sprites[37].drawFrame(graphics, modeTable[id][1], 105 + i * 0x37, 0x2f, 0);

                if (isStageWon(careerCup, i)) {
                    sprites[39].drawFrame(graphics, 1, 111 + i * 0x37, 0x37, 0);
                }

                if (isStageUnentered(careerCup, i)) {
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
        // arrowBlink is one counter shared by every arrow drawn in a frame. Each call made on a
        // tick where animTick is a multiple of 3 advances it once more, so several arrows drawn on
        // such a tick move it several steps.
        if (animTick % 3 == 0) {
            arrowBlink++;
        }
        // The counter runs 0 to 5 and the arrow shows for 0 to 2. An equality test is used, so the
        // counter has to reach exactly 6 to wrap.
        if (arrowBlink == 6) {
            arrowBlink = 0;
        }
        if (arrowBlink < 3) {
            sprites[39].drawFrame(graphics, 0, x, y, 0);
        }
    }

    private static void updateChallengeMenu() {
        if (firstFrame) {
            headerText = GameUtil.getText(41);
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            needsRedraw = true;
        }
        if (keyStates[13] > 0 || keyStates[5] > 0) {
            // Moves back and skips every entry whose listItems value has its top bit set. At least
            // one entry must be unflagged, or this loop never ends.
            do {
                challengeCursor--;
                if (challengeCursor < 0) {
                    // challengeKinds holds pairs of mode id and description text id, so the entry count is
                    // half the length. For example, a length of 8 gives 4 entries, indices 0 to 3.
                    challengeCursor = (LevelData.challengeKinds.length >> 1) - 1;
                }
            } while ((listItems[challengeCursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }
        if (keyStates[14] > 0 || keyStates[7] > 0) {
            do {
                challengeCursor++;
                // A continue in a do-while goes straight to the condition, so the wrap to 0 only
                // happens past the last entry.
                if (challengeCursor <= (LevelData.challengeKinds.length >> 1) - 1) continue;
                challengeCursor = 0;
            } while ((listItems[challengeCursor] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
            if (keyStates[19] > 0) {
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.stopAll();
                    GameUtil.playSound(14, 0, 1);
                }
                nextScreen = 64;
                // -1 marks that no challenge mode is active. The result screen checks this value
                // on exit.
                challengeType = -1;
                inChallenge = false;
            }
        } else {
            // Only modes 1 and 4 set gameMode and challengeType. Any other mode keeps the previous
            // values, and the slot menu then uses them to index challenges.
            switch (LevelData.challengeKinds[challengeCursor * 2]) {
                case 1: {
                    gameMode = 1;
                    challengeType = 0;
                    break;
                }
                case 4: {
                    gameMode = 4;
                    challengeType = 1;
                    break;
                }
                default: {
                    break;
                }
            }
            nextScreen = 62;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.stopAll();
                GameUtil.playSound(8, 0, 1);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        if (needsRedraw || justResumed) {
            paintBackground(false);
            int modeId = LevelData.challengeKinds[challengeCursor * 2];
            sprites[35].drawFrame(graphics, 0, 132 + challengeCursor * 0x37, 155, 0);
            fonts[0].drawString(graphics, GameUtil.getText(modeTable[modeId][0]), 160, 30, 3);
            fonts[0].setPalette(1);
            drawMultiline(wrapText(GameUtil.getText(LevelData.challengeKinds[challengeCursor * 2 + 1]), 0, 300), 0, 160, 60, 17);
            fonts[0].setPalette(2);
            drawFooter(160, 0xe6);
            needsRedraw = false;
        }
        // Runs every frame, not only on a redraw, so the selection frame and the blink arrows keep
        // animating.
        for (int i = 0; i < LevelData.challengeKinds.length >> 1; ++i) {
            if (challengeCursor == i) {
                sprites[35].drawFrame(graphics, 0, 132 + i * 0x37, 155, 0);
            } else {
                sprites[35].drawFrame(graphics, 1, 132 + i * 0x37, 155, 0);
            }
            sprites[37].drawFrame(graphics, modeTable[LevelData.challengeKinds[i * 2]][1], 132 + i * 0x37, 155, 0);
            if (!hasNewEvent(i)) continue;
            drawBlinkArrow(132 + i * 0x37, 165);
        }
        drawSideArrows(107, 155);
    }

	private static void updateEventSelect() {
        int i;
        if (firstFrame) {
            headerText = GameUtil.getText(58);
            carsPassed = 0;
            setSoftKeys(2, 0, false);
            nextScreen = -1;
            needsRedraw = true;
        }
        if (keyStates[5] <= 0 && keyStates[13] <= 0) {
            if (keyStates[7] <= 0 && keyStates[14] <= 0) {
                if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {
                    if (keyStates[19] > 0) {
                        if (!GameUtil.isPlaying(0)) {
                            GameUtil.stopAll();
                            GameUtil.playSound(14, 0, 1);
                        }
                        challengeEvent = 0;
                        nextScreen = 61;
                    }
                } else {
                    trackIndex = LevelData.challenges[challengeType][challengeEvent * 3 + 2];
                    // An entry whose bit is still clear is refused. Returning here skips the
                    // screen change and the drawing for this frame.
                    if (isEventLocked(challengeType, challengeEvent)) {
                        if (!GameUtil.isPlaying(0)) {
                            GameUtil.stopAll();
                            GameUtil.playSound(15, 0, 1);
                        }
                        return;
                    }
                    if (!GameUtil.isPlaying(0)) {
                        GameUtil.stopAll();
                        GameUtil.playSound(8, 0, 1);
                    }
                    // Challenge bits are mode * 3 + slot, for example mode 1, slot 2 gives bit 5.
                    // The bit is only set on the first entry.
                    int idx = challengeType * 3 + challengeEvent;
                    if (isEventUnentered(idx)) {
                        enteredEvents |= 1 << idx;
                    }
                    hasProgress = true;
                    writeSave();
                    nextScreen = 68;
                }
            } else {
                // Unlike the level screen, the slot index is clamped to 0 to 2 and does not wrap.
                ++challengeEvent;
                if (challengeEvent > 2) {
                    challengeEvent = 2;
                }
                needsRedraw = true;
                if (!GameUtil.isPlaying(0)) {
                    GameUtil.playSound(11, 0, 1);
                }
            }
        } else {
            --challengeEvent;
            if (challengeEvent < 0) {
                challengeEvent = 0;
            }
            needsRedraw = true;
            if (!GameUtil.isPlaying(0)) {
                GameUtil.playSound(11, 0, 1);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        // chipW and chipH are taken from the current slot before levelData may be replaced below.
        int levelData = LevelData.challenges[challengeType][challengeEvent * 3];
        int chipW = sprites[40].getFrameWidth(regionTable[levelData][1]) >> 1;
        int chipH = sprites[40].getFrameHeight(regionTable[levelData][1]) >> 1;
        if (needsRedraw || justResumed) {
            paintBackground(false);
            fillGradient(graphics, 0, 30, 320, 80, 16711680, 0, 3);
            graphics.setColor(16777215);
            drawLine(0, 30, 320, 30);
            drawLine(0, 110, 320, 110);
            fonts[0].setPalette(1);
            switch (challengeType) {
                case 0: {
                    for (i = 0; i < 3; ++i) {
                        // Three records per slot and three slots per mode. For example, mode 1,
                        // slot 2, rank 0 reads challengeRecords[15]. The record equal to the slot's
                        // best in challengeBests is drawn in style 2.
                        if (challengeRecords[challengeType * 3 * 3 + challengeEvent * 3 + i] == challengeBests[challengeType * 3 + challengeEvent]) {
                            fonts[0].setPalette(2);
                        } else {
                            fonts[0].setPalette(1);
                        }
                        formatTime(challengeRecords[challengeType * 3 * 3 + challengeEvent * 3 + i], true, true, false);
                        fonts[0].drawString(graphics, i + 1 + ".", 25, 55 + i * 20, 6);
                        fonts[0].drawString(graphics, textBuffer.toString(), 40, 55 + i * 20, 6);
                    }
                    formatTime(challengeBests[challengeType * 3 + challengeEvent], true, true, false);
                    fonts[0].setPalette(2);
                    // A best of 0 or less is shown as "-".
                    if (challengeBests[challengeType * 3 + challengeEvent] > 0) {
                        fonts[0].drawString(graphics, "" + textBuffer.toString(), 250, 85, 3);
                    } else {
                        fonts[0].drawString(graphics, "-", 250, 85, 3);
                    }
                    fonts[0].setPalette(1);
                    break;
                }
                case 1: {
                    for (i = 0; i < 3; ++i) {
                        int point = challengeRecords[challengeType * 3 * 3 + challengeEvent * 3 + i];
                        if (point == challengeBests[challengeType * 3 + challengeEvent]) {
                            fonts[0].setPalette(2);
                        } else {
                            fonts[0].setPalette(1);
                        }
                        fonts[0].drawString(graphics, i + 1 + ".", 40, 55 + i * 20, 6);
                        fonts[0].drawString(graphics, "" + point, 55, 55 + i * 20, 6);
                    }
                    fonts[0].setPalette(2);
                    if (challengeBests[challengeType * 3 + challengeEvent] > 0) {
                        fonts[0].drawString(graphics, "" + challengeBests[challengeType * 3 + challengeEvent], 250, 85, 3);
                    } else {
                        fonts[0].drawString(graphics, "-", 250, 85, 3);
                    }
                    fonts[0].setPalette(1);
                    break;
                }
                default:
                    break;
            }
            fonts[0].drawString(graphics, GameUtil.getText(70), 250, 65, 3);
            sprites[40].drawFrame(graphics, regionTable[levelData][1], 160 - chipW, 125, 0);
            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, GameUtil.getText(regionTable[levelData][0]), 160, 40, 17);
            if (isEventLocked(challengeType, challengeEvent) && challengeEvent > 0) {
                // levelData switches to the previous slot's entry for the prompt text. The arrow
                // block below needs !isEventLocked, which this branch excludes, so the switched id is
                // never drawn there.
                levelData = LevelData.challenges[challengeType][(challengeEvent - 1) * 3];
                sprites[30].drawFrame(graphics, 17, 160, chipH + 125, 0);
                graphics.setColor(0x4e6363);
                graphics.fillRect(0, 180, 320, 29);
                String text = formatPlaceholders(GameUtil.getText(69), GameUtil.getText(regionTable[levelData][0]));
                text = wrapText(text, 0, 300);
                fonts[0].setPalette(1);
                drawMultiline(text, 0, 160, 194, 3);
                setSoftKeys(2, -1, false);
            } else {
                setSoftKeys(2, 0, false);
            }
            drawFooter(160, 0xe6);
            needsRedraw = false;
        }
        // Drawn every frame so the arrow can blink over the chip.
        if (isEventUnentered(challengeType * 3 + challengeEvent) && !isEventLocked(challengeType, challengeEvent)) {
            sprites[40].drawFrame(graphics, regionTable[levelData][1], 160 - chipW, 125, 0);
            drawBlinkArrow(184, chipH + 125);
        }
        if (challengeEvent > 0) {
            if (keyStates[5] <= 0 && keyStates[13] <= 0) {
                sprites[31].drawFrame(graphics, 16, 85, 144, 0);
            } else {
                sprites[31].drawFrame(graphics, 17, 85, 144, 0);
            }
        }
        if (challengeEvent < 2) {
            if (keyStates[7] > 0 || keyStates[14] > 0) {
                sprites[31].drawFrame(graphics, 19, 235, 144, 0);
            } else {
                sprites[31].drawFrame(graphics, 18, 235, 144, 0);
            }
        }
	}

	// draw coins, centred at a fixed position
    private static void drawFooter(int x, int y) {
        formatScore(coins, -1);
        // The width is estimated at 7 px per character. For example, 4 characters give a half
        // width of 14.
        int halfWidth = textBuffer.toString().length() * 7 / 2;
        int bw = sprites[36].getFrameWidth(17);
        fonts[0].drawString(graphics, "\\2" + textBuffer.toString(), 160 - halfWidth + bw, 226, 20);
        sprites[36].drawFrame(graphics, 17, 160 - halfWidth - bw / 2, 226, 0);
    }

	private static boolean isCupOpen(int row) {
        if ((openCups & 1 << row) != 0) {
            return true;
        }
        return false;
    }

    private static void openCup(int row, boolean hideLast) {
        // The first reveal of a row makes columns 0 and 1 visible. Unless hideLast is set, every
        // call also makes the last column visible.
        if (!isCupOpen(row)) {
            openCups |= 1 << row;
            setVisible(row, 0);
            setVisible(row, 1);
        }
        if (!hideLast) {
            setVisible(row, stagesPerCup - 1);
        }
    }

	/**
	 * Returns true while the cleared bit is still clear.
	 */
	private static boolean isStageUnentered(int row, int column) {
        // All per-slot masks use bit row * stagesPerCup + column, for example row 2, column 1 with
        // stagesPerCup 4 gives bit 9. Java masks an int shift count to 5 bits, so an index of 32 or
        // more falls back onto bit index - 32.
        if ((enteredStages & 1 << row * stagesPerCup + column) == 0) {
            return true;
        }
        return false;
    }

	private static boolean isStageWon(int row, int column) {
        if ((wonStages & 1 << row * stagesPerCup + column) != 0) {
            return true;
        }
        return false;
    }

	private static boolean isStageOpen(int row, int column) {
        if ((shownStages & 1 << row * stagesPerCup + column) != 0) {
            return true;
        }
        return false;
    }

    private static void setVisible(int row, int column) {
        if (!isStageOpen(row, column)) {
            shownStages |= 1 << row * stagesPerCup + column;
        }
    }

	private static void setStageWon(int row, int column) {
		if (!isStageWon(row, column)) {
			wonStages |= 1 << row * stagesPerCup + column;
		}
	}

    private static boolean allStagesWon() {
        // Checks bits 0 up to cupCount * stagesPerCup - 1. With a count of 0 it returns true.
        for (int i = 0; i < cupCount * stagesPerCup; i++) {
            if ((wonStages & 1 << i) == 0) {
                return false;
            }
        }
        return true;
    }

	private static void openEvent(int mode, int slot) {
		if (isEventLocked(mode, slot)) {
			openEvents |= 1 << mode * 3 + slot;
		}
	}

	private static boolean isEventLocked(int mode, int slot) {
        // Bit mode * 3 + slot, for example mode 1, slot 2 gives bit 5. Returns true while the bit
        // is clear.
        if ((openEvents & 1 << mode * 3 + slot) == 0) {
            return true;
        }
        return false;
    }

	private static boolean updateCarOffered(int flag) {
        // The answer is stored in carOffered, and the return value is always true.
        carOffered = (carsOnSale & 1 << flag) != 0 || isCarOwned(flag);
        return true;
    }

    private static boolean isCarOwned(int index) {
        if ((ownedCars & 1 << index) != 0) {
            return true;
        }
        return false;
    }

    // draws random indices until one is enabled
    private static int pickOwnedCar() {
        int index;
        // Keeps drawing until it hits an index whose ownedCars bit is set. If no value that
        // GameUtil.random returns here is enabled, the loop never ends.
        for (index = GameUtil.random(0, 9); !isCarOwned(index); index = GameUtil.random(0, 9)) {
        }
        return index;
    }

	private static int pickRandomColor(int row) {
		return GameUtil.random(0, carPaintColors[row].length);
	}

	private static boolean hasNewEvent(int mode) {
        // Mode m covers bits 3m to 3m + 2, for example mode 2 covers bits 6 to 8. A slot counts
        // when its enteredEvents bit is clear and its openEvents bit is set.
        for (int i = mode * 3; i < (mode + 1) * 3; ++i) {
            if (isEventUnentered(i) && (openEvents & 1 << i) != 0) {
                return true;
            }
        }
        return false;
    }

	private static boolean isEventUnentered(int index) {
        // Same mode * 3 + slot layout as openEvents. Returns true while the bit is clear.
        if ((enteredEvents & 1 << index) == 0) {
            return true;
        }
        return false;
    }

	private static void updateUnlockScreen() {
        String caption;
        if (firstFrame) {
            // The page shown is chosen once when the screen opens. newCup wins over newFinal and
            // newEvent, and if none is set the reward step is skipped.
            setSoftKeys(-1, 1, false);
            needsRedraw = true;
            if (newCup) {
                newsPage = 1;
            } else if (newFinal || newEvent) {
                newsPage = 0;
            } else {
                newsPage = 3;
            }
            nextScreen = -1;
        }
        handleMenuKeys(false, 7);
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            switch (newsPage) {
                // Case 2 has no break on purpose. It switches to mode 3 and then uses the same
                // exit as mode 3.
                case 2: {
                    newsPage = 3;
                }
                case 3: {
                    if (inChallenge) {
                        nextScreen = 62;
                        break;
                    }
                    nextScreen = 66;
                    break;
                }
                // With newCars set, confirm first shows the reward page (mode 2) and only leaves
                // on the next confirm.
                case 1: {
                    if (newCars) {
                        newsPage = 2;
                    } else {
                        nextScreen = 66;
                    }
                    needsRedraw = true;
                    break;
                }
                case 0: {
                    if (inChallenge) {
                        nextScreen = 62;
                        break;
                    }
                    nextScreen = 66;
                }
            }
        }
        if (nextScreen != -1) {
            // This must run before resetPromptState, because that call clears newCup. challengeType
            // of -1 means the player came in through the level route and not a challenge. On that
            // route the screen moves to the next difficulty row and the selection resets to its
            // first slot.
            if (challengeType == -1 && newCup) {
                cupStage = 0;
                ++careerCup;
            }
            setScreen(nextScreen);
            // This runs after the exit check above has read newCup. It clears the prompt flags
            // so the next result screen starts empty.
            resetPromptState();
            return;
        }
        if (needsRedraw | justResumed) {
            GameUtil.fillGradient(graphics, 0, 0, 320, 90, 16127253, 65793);
            graphics.setColor(0);
            graphics.fillRect(0, 90, 320, 150);
            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, GameUtil.getText(77), 160, 60, 1);
            fonts[0].setPalette(1);
            switch (newsPage) {
                case 0: {
                    if (inChallenge) {
                        int id = LevelData.challenges[challengeType][challengeEvent * 3];
                        notice = GameUtil.getText(regionTable[id][0]);
                        notice = wrapText(notice, 0, 315);
                    } else {
                        // This is the last stage of the current difficulty row. For example,
                        // careerCup 1 with stagesPerCup 4 gives entry 7.
                        int regionId = LevelData.stages[careerCup * stagesPerCup + stagesPerCup - 1][0];
                        int modeId = LevelData.stages[careerCup * stagesPerCup + stagesPerCup - 1][1];
                        notice = GameUtil.getText(regionTable[regionId][0]) + " : " + GameUtil.getText(modeTable[modeId][0]);
                        notice = wrapText(notice, 0, 315);
                    }
                    caption = GameUtil.getText(66);
                    caption = wrapText(caption, 0, 315);
                    fonts[0].drawString(graphics, caption, 160, 120, 17);
                    fonts[0].drawString(graphics, notice, 160, 134, 17);
                    break;
                }
                case 1: {
                    notice = GameUtil.getText(451 + nextCup);
                    fonts[0].drawString(graphics, wrapText(GameUtil.getText(67), 0, 315), 160, 120, 17);
                    fonts[0].drawString(graphics, notice, 160, 135, 17);
                    break;
                }
                case 2: {
                    fonts[0].drawString(graphics, GameUtil.getText(68), 160, 120, 17);
                    // One line per reward, starting at y 134 and spaced 14 px apart. The first
                    // field of each 5-int carRecords record is the text id.
                    for (int i = 0; i < LevelData.unlockedCars[careerCup].length; ++i) {
                        int ai = LevelData.unlockedCars[careerCup][i];
                        notice = GameUtil.getText(carRecords[ai * 5]);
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

        newFinal = false;
        newCup = false;
        newCars = false;
        newEvent = false;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. It always
     * throws, so the RuntimeException return type only allows call sites to write "throw
     * rethrow(e)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
