import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances of this canvas share one set of game state. A second
 * instance would read and overwrite the same values as the first.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] levelCosts = new int[]{12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] levelYs = new int[]{78, 1, 4, 2, 3, 5, 6};
    private static int[] animFrames3 = new int[]{7, 8};
    /**
     * This has two entries, the same length as animFrames3. Keep the two arrays the same length if
     * either one changes.
     */
    private static int[] animSteps = new int[]{3, 4};
    /**
     * Each row holds a single value, and the six values are 0 through 5, each exactly once. Only
     * the number of rows feeds layoutCount and lastMapIndex.
     */
    private static int[][] levelOrder = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}};
    /**
     * Static fields are initialized in the order they appear, so this line must stay below
     * levelOrder. Placed above it, levelOrder would still be null and class initialization would
     * fail with a NullPointerException. With the six rows shown, this is 6.
     */
    private static int layoutCount = levelOrder.length;
    /**
     * This relies on layoutCount already being set. With six rows it is 6 - 1 = 5. Moved above
     * layoutCount, it would read the default 0 and become -1.
     */
    private static int lastMapIndex = layoutCount - 1;
    /**
     * There are nine rows of three ints. The first column always equals the row's own position,
     * and the middle column is 0 in every row.
     */
    private static int[][] layoutTable = new int[][]{{0, 0, 18}, {1, 0, 19}, {2, 0, 20}, {3, 0, 21}, {4, 0, 22}, {5, 0, 18}, {6, 0, 24}, {7, 0, 25}, {8, 0, 26}};
    /**
     * This must stay below layoutTable for the same initialization-order reason. With the nine
     * rows shown, it is 9. Adding or removing a row changes it automatically.
     */
    private static int entryCount = layoutTable.length;
    /**
     * This single 16-int buffer is shared by everything in the class, because it is static.
     * Whatever one caller writes stays there until the next caller overwrites it.
     */
    private static int[] scratch = new int[16];
    private static int cursor;
    /**
     * An explicit 0 here is the same as the default for a static int.
     */
    private static int animPhase = 0;
    private static int animStep = 0;
    /**
     * The first four entries equal altKeyCodes. The fifth entry is Integer.MIN_VALUE, which
     * differs from every other value in these tables.
     */
    private static int[] carCodes = new int[]{30, 29, 31, 33, Integer.MIN_VALUE};
    /**
     * This holds the same leading five entries as carCodes, plus one more Integer.MIN_VALUE,
     * giving six entries in all.
     */
    private static int[] carCodesExtended = new int[]{30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * These are the same four values as the start of carCodes, without any Integer.MIN_VALUE
     * entries.
     */
    private static int[] altKeyCodes = new int[]{30, 29, 31, 33};
    private static boolean needsRedraw2 = false;
    /**
     * This stays null until something assigns it. Any read made before that assignment sees null.
     */
    static Graphics graphics = null;
    /**
     * This is null until a back buffer image is created.
     */
    private static Image backBuffer = null;
    /**
     * This is null until it is assigned, just like backBuffer.
     */
    private static Graphics backGraphics = null;
    /**
     * This is a long because millisecond clock readings do not fit in an int.
     */
    private static long frameStartTime;
    /**
     * This starts at -1, a value no system clock reading in milliseconds takes. That lets an unset
     * value be told apart from a real timestamp.
     */
    private static long lastTime = -1L;
    /**
     * This is null until an array is allocated. It is also package-visible, so other classes in
     * the package can replace or modify it.
     */
    static byte[] keyStates;
    private static byte[] dataBuf;
    private static byte[] stateBytes;
    /**
     * These flags start false, the same as the default for a static boolean.
     */
    static boolean paused = false;
    private static long elapsedTime;
    private static boolean paused2 = false;
    private static int animTick = 0;
    private static int frameDelta = 0;
    private static long lastFrameStart = 0L;
    private static long elapsedTime2 = 0L;
    private static int spareValue;
    private static int previousScreen;
    private static int menuCursor;
    private static int menuPage;
    private static byte phase;
    private static boolean dirty;
    private static boolean redrawHud;
    private static boolean dirty2;
    private static boolean fastMode;
    private static boolean firstFrame;
    private static boolean debugInput;
    static int frameDelta2;
    private static Graphics overlayGraphics;
    private static int difficulty;
    private static boolean paused3;
    private static long deadlineMs;
    private static Image aboutImage;
    private static Sprite menuSprite;
    private static byte[] dataBuffer;
    private static int[] menuCursor3;
    private static boolean keysActive;
    private static boolean[] flags;
    static byte[] mapData;
    static int gameMode;
    private static int lastKey;
    private static int[] slotValues;
    static boolean dataSaved;
    static int[] counters;
    private static String currentText;
    private static String appVersion;
    private static String bannerText;
    private static int pendingCommand;
    private static int scrollTop;
    private static int scrollBottom;
    private static int popupTimer;
    private static boolean hasSave;
    /**
     * This is a three-level jagged array. Each sub-array can have its own length, and any of them
     * can be null until it is allocated.
     */
    private static byte[][][] animFrames;
    private static int[][][] animData;
    private static int[] animTimes;
    private static boolean animLooping;
    static boolean musicOn;
    static boolean vibrationOn;
    static int coinCount;
    private static int scrollRight;
    private static long elapsedTicks;
    private static int speedNow;
    private static int speedLast;
    private static int speedSmooth;
    private static int hudCooldown;
    private static int scrollX;
    private static int hitTarget;
    private static boolean busy;
    static Sprite[] sprites;
    private static int[] enemyState;
    private static byte[][] enemyFrames;
    private static Image[][] frameImages;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static int[] animIndex;
    private static int comboTimer;
    private static int multiplierTimer;
    static int bannerTimer;
    private static Sprite[] fonts;
    static Sprite activeSprite;
    private static int brakeTimer;
    private static boolean braking;
    private static short[] tileAttrs;
    private static short[][] enemyData;
    private static int menuCount;
    private static String bannerText2;
    private static int index;
    static int cameraX3;
    private static int heading;
    private static int baseTilt;
    private static int segmentIndexA;
    private static int cameraAngle;
    private static int segmentIndex;
    private static int cameraPitchY;
    private static int cameraRoll;
    private static int zeroFlag;
    private static int cameraHeight;
    static int cameraY2;
    static int scrollX2;
    static int carImageIndex;
    static int bodyHeight;
    private static int[] hitPoints;
    private static int[] pointsTable;
    private static Image[] carImages;
    private static Image backImage;
    private static Sprite mainMenu;
    private static int projX;
    private static int centerX;
    private static int screenX;
    private static int cameraX;
    private static int centerY;
    private static int sceneBottom;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int baseHeight;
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
    private static int colorHud;
    private static int colorText;
    static byte laneCount;
    private static short[] glyphWidths;
    static int lastAction;
    static int levelLoads;
    static int cameraX4;
    static int offset;
    static int trackLength;
    static int[] enemyX;
    static int[] enemyY;
    static byte[] enemyType;
    private static int transparentIndex;
    static int cursorX;
    static boolean isFull;
    static int timeLimit;
    private static int cameraTarget;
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
    static int[] bonusW;
    static int[] bonusH;
    static int[] bonusFrame;
    static int[] bonusType;
    static int[] bonusTimer2;
    private static int[] levelBestScores;
    private static int[] clipBottoms;
    private static int[] clipLefts;
    private static int[] clipWidths;
    private static short[] drawCountsA;
    private static Body[][] farObjects;
    private static short[] drawCountsB;
    private static Body[][] bucketTable;
    private static int horizonLimit;
    private static int[] animX;
    private static int[] animY;
    private static int[] animW;
    private static int sideOffset;
    private static int musicTrack;
    private static int sfxTrack;
    private static int menuCursor2;
    private static int extraItemCount;
    private static int[] animH;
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
    static boolean bossActive2;
    static int bossPhase;
    static Body bossRef;
    static Body[] actors;
    static int bossTimer;
    private static int difficultyTier;
    private static int phaseTicks;
    private static int phaseIndex;
    private static int pauseAccum;
    private static int timeoutTicks;
    static boolean bossDefeated;
    private static int countdown;
    static int levelNumber;
    private static int[][] highScores2;
    private static int pitchLean;
    private static int cheatPos;
    private static boolean cheatOn;
    static int difficulty3;
    static boolean finished;
    private static boolean redrawMenu;
    private static boolean pendingExit;
    private static int[] itemSlots;
    static int totalCount;
    private static int currencySign;
    private static int[] fullCharTable;
    private static int[] tableLevel6;
    private static int[] latinCharTable;
    private static int[] activeTable;
    private static boolean[] levelUnlocked;
    /**
     * This is a blank final, so it is assigned exactly once while the class initializes. The
     * reference can never change afterwards, but the array contents still can.
     */
    private static final int[] extraIds;
    private static int scrollTargetX;
    private static int pendingCount;
    private static int scrollTargetY;
    private static int scrollStartX;
    private static int scrollActive;
    private static int scrollSpeed;
    private static int cameraX2;
    private static int cameraY;
    private static int msgIndex;
    private static int msgTimer;
    private static int msgFrame;
    private static int lastScore;
    private static int parsedTime;
    private static boolean debugMode;
    /**
     * This is public and mutable, so any class can change it at any time, not just this one.
     */
    public static int drawFlags;
    private static int lastTrack;
    private static int fadeTimer;
    private static int fadeStep;
    private static int gameState;
    private static boolean timeoutFired;
    private static int lastTimer;
    private static long timerDeadline;
    private static int lastNodeA;
    private static int eventCount;
    private static int streak;
    private static int lastNodeB;
    private static int crossCount;
    private static int bufferSize;
    private static int messagePriority;
    private static int messageTimer;
    private static int messageDelay;
    private static int messageTicks;
    private static int messageKind;
    static boolean skipNext;
    private static int enemyLimit;
    private static int maxLives;
    private static int spawnY;
    private static int scoreLimit;
    private static int lastCount;
    private static int lastScore2;
    private static int scale;
    private static int lastCountPrev;
    private static int viewBottom;
    private static int speedX;
    private static int speedY;
    static boolean crashed;
    private static String message;
    private static int bannerAlpha;
    private static int bannerFrame;
    private static int lifeCount;
    private static int lifeCountPrev;
    private static int lifeDrawn;
    private static int cursorRow;
    private static int[] digitSprites;
    private static Cursor cursor2;
    private static int maxScore;
    private static int menuCount3;
    private static int[] hitCounts;
    private static String resourcePath;
    private static boolean defaultLang;
    private static boolean returnToMenu;
    private static int[] helpPages;
    private static boolean hasBonus;
    private static int focusIndex;
    private static int highlightKindA;
    private static int highlightKindB;
    private static int redrawFlag;
    static int nextSpawn;
    static int nextSpawnY;
    private static boolean autoRestart;
    static boolean isRetrying;
    static boolean hasPartner;
    static boolean isFlyMode;
    private static int currentIcon;
    private static int randomSeed;
    private static int finishedPhase;
    private static int bannerSlide;
    private static int currentValue;
    private static int[] segmentTimes;
    private static int segmentLeft;
    private static int menuIndex2;
    /**
     * This is a blank final array, assigned once at class initialization. Its elements remain
     * writable, and it is visible to the whole package.
     */
    static final int[] bonusTable;
    private static int popupType;
    private static int popupTimer2;
    private static int popupFrame;
    private static int[][] itemCosts;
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
    private static int fontMode;
    private static String helpTextA;
    private static String helpTextB;
    private static int comboCount;
    private static int[] cheatCode;
    private static int[] listFlags;
    private static int firstVisible;
    private static int menuCount2;
    private static int visibleRows;
    private static String[] menuLabels;
    /**
     * This is public and non-final, so code outside this class can set it.
     */
    public static boolean hasSaveSlot;
    private static boolean carUnlocked;
    private static boolean bonusPending;
    private static int nextScreen;
    private static int lastPlayer;
    private static int lastEnemy;
    private static boolean gameOver;
    private static int rightSoftX;
    private static int leftSoftX;
    private static Image[] bannerImages;
    private static boolean needsRedraw;
    private static int frameCounter;
    static int baseFlags;
    private static String headerText;
    static boolean dpadWrap;
    private static int[] menuIndex;
    private static int pendingAction;
    private static int menuState;
    private static int savedState;
    private static int focusItem;
    private static int bonusPoints2;
    private static int cursorValue;
    private static int[] bounds;
    private static int mask;
    private static int coins;
    private static int difficulty2;
    private static int[] layout;
    private static int[] itemData;
    /**
     * This is a blank final, assigned once at class initialization. Only the reference is fixed,
     * not the elements.
     */
    private static final int[] nextSteps;
    private static int[] skinIds;
    private static String[] helpLines;
    static int[] animOffsets;
    private static int[] prizeValues;
    private static int dropInterval;
    private static Sprite dialog;
    private static boolean muted;
    private static int idleTime;
    private static int[] actionFlags;
    /**
     * keyCodesA, keyCodesB and keyCodesC are blank finals, each assigned once at class
     * initialization. Their elements can still be changed.
     */
    private static final int[] keyCodesA;
    private static final int[] keyCodesB;
    private static final int[] keyCodesC;
    private static int holdCounter;
    /**
     * Unlike the three arrays above, this one is not final, so the reference itself can be
     * replaced at any time.
     */
    private static int[] keyCodesD;
    private static int[] levelInfo;
    private static int[] highScores;
    private static long startTime;
    private static int activeIndex;
    private static int cueIndex;
    private static int count;
    private static int scrollStep;
    private static int scrollOffset;
    private static boolean scrollingBack;
    private static Sprite currentSprite;
    private static String hintText;
    private static int[][] choiceBounds;
    private static int[] layoutA;
    private static int[] downMoves;
    private static int[] layoutC;
    private static int pendingAction2;
    private static boolean bonusActive;
    private static int[] slotData;
    private static int[] navKeyCodes;
    /**
     * This is a blank final int, so it is fixed for the life of the class once it is assigned
     * during initialization.
     */
    private static final int menuHeight;
    private static int[] pendingText;
    private static StringBuffer textBuffer;
    private static int cursorColumn;
    private static int cursorStep;
    /**
     * This is a blank final, assigned once. Its element values can still be modified.
     */
    private static final int[] defaultMenu;
    private static int selectedOption;
    private static int alternateOption;
    private static String hintText2;
    private static int choiceIndex2;
    private static boolean choiceToggle;
    private static int[] sequenceTable;
    private static int eventCounter;
    private static int unlockMask;
    private static int[] enemyHealth;
    private static int lives;
    private static int bonusTimer;
    private static int[] animStep2;
    private static int[] animPos;
    private static int[] animVel;
    /**
     * This is public and non-final, so any class can write to it.
     */
    public static int distance;
    static int flashCount;
    static int flashTimer;
    private static boolean gameOverFlag;
    private static boolean inMenu;
    private static int buttonX;
    private static int buttonY;
    private static boolean inGame;
    private static int[] enemyTable;
    private static int focusRow;
    private static int focusCol;
    private static int earnedThisRound;
    private static int attemptCount;
    private static boolean hasWon;
    private static boolean hasLost;
    private static int bestScore;
    private static boolean bossActive;
    private static String[] charTable;
    private static boolean expandTokens;
    private static boolean rightAligned;
    private static String footerText;
    private static String[] keywords;
    private static int fontSize;
    private static int holdTimer;
    private static int holdSpeed;
    private static boolean cheatEnabled;
    private static int counterA;
    private static boolean fastMode2;
    private static boolean flagAlpha;
    private static boolean flagBeta;
    private static boolean flagGamma;
    private static int itemCount;
    private static int stageIndex;
    private static int itemIndex;
    private static int[][] frameTable;
    private static int[][] enemySpawns;
    private static int[][] itemIcons;
    private static int[] bonusTypes;
    private static byte[][] frameBuffers;
    private static int[][] itemRates;
    private static int[][] goalRates;
    private static int shotCount;
    private static int marqueeDir;
    private static int missCount;
    private static int killCount;
    private static int menuMode;
    private static int costCurrency;
    /**
     * This is a blank final array, assigned once at class initialization. Its elements remain
     * mutable.
     */
    private static final int[] buttonCodes;
    private static String bannerText4;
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
    private static int animTimer;
    private static int mp;
    private static int attack;
    private static int clearedMask;
    private static int fadeTimer3;
    private static int carMask;
    private static int comboCount2;
    private static int comboTimer2;
    private static int bulletCount;
    private static int counter1;
    private static int bitMask;
    private static int counter3;
    private static boolean bonusAwarded;
    private static boolean hasKey;
    private static boolean aboutShown;
    private static boolean hasRing;
    private static boolean hasBadge;
    private static boolean autoSave;
    private static int nextCar;
    private static int spareCount;
    private static boolean exitRequested;
    private static String notice;

}
