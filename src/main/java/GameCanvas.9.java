import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] scratchValues = new int[16];
    private static int[] keyCodes = {30, 29, 31, 33, Integer.MIN_VALUE};

    static Graphics graphics = null;

    private static int keyState = 0;
    static boolean paused;

    static int[] timers;
    static int score;

    private static int baseSpeed;

    private static long timer;

    private static int timingA;
    private static int timingB;
    private static int timingC;
    private static int timingD;
    private static int flagLevel;

    private static boolean showGrid;

    static Sprite[] widgets;
    private static int[] flagsB;

    private static int moveCount;
    private static int turnCount;

    private static int helperCount;
    private static boolean helperActive;

    static int spawnRate;

    private static int timeLimit;
    private static int levelIndex;
    private static int elapsedSteps;
    private static int elapsedTurns;
    private static int bucketIndex;
    private static int maxY;
    private static int rowOffset;
    private static int scrollOffset;
    private static int flagD;

    static int lives;
    static int stage;
    static int combo;
    static int bodyHeight;
    private static int spriteCount;
    private static int bestA;
    private static int bestB;
    private static int pendingCount;
    private static int initialA;
    private static int initialB;
    private static int extraCount;

    static int frameCounter;
    static int tickCounter;
    static int bucketCount;
    static int startValue;
    static boolean isFull;
    private static int scaleFactor;
    private static int[] bucketCursor;
    private static short[] bucketFill;
    private static Body[][] buckets;
    private static short[] bucketHead;
    private static Body[][] bucketTable;
    static Body playerBody;
    static Body auxBodyA;
    static boolean inverted;
    static int gravity;

    static Body auxBodyB;
    static Body[] bodies;
    static int startPos;

    private static int delayCount;
    private static int delayStep;
    private static int delayLimit;

    static boolean dirty;
    static int targetX;
    static boolean finished;

    private static int remaining;

    static boolean busy;

    private static String message;

    private static int selectedA;
    private static int selectedB;

    private static boolean hasAuxB;
    static boolean hasAuxA;

    private static int cursor;

    static int counterA;
    static int counterB;
    static int counterC;
    static int counterD;
    static int counterE;

    static boolean overlayActive;

    public static int mode;
    static int modeStep;

    private static int pendingReset;
    private static boolean fastMode;

    // Adds an active body to the bucket of its column (relative to the first visible column),
    // keeping each bucket ordered by descending position.
    private static void insertIntoBucket(Body body) {
        if (!body.active) {
            return;
        }
        // Columns wrap around, so a body behind the cursor is counted from the far side. For
        // example, with cursor 8, body column 1 and bucketCount 10, the offset is -7 + 10 = 3.
        int deltaColumn = body.column - bucketCursor[0];
        if (deltaColumn < 0) {
            deltaColumn += bucketCount;
        }
        // Only the five columns from the cursor are bucketed. A body in the sixth column counts
        // only when its position is below maxY.
        if (deltaColumn < 5 || (deltaColumn == 5 && body.position < maxY)) {
            if (body.canEnter(deltaColumn)) {
                int insertAt = 0;
                short fillCount = bucketFill[deltaColumn];
                Body[] bodiesInBucket = buckets[deltaColumn];
                // A full bucket drops the body from the ordered list, but kinds 0 and 4 are still
                // recorded in bucketTable below.
                if (fillCount < bodiesInBucket.length) {
                    // This stops at the first entry with a smaller position, so a body goes after
                    // any entries with an equal position.
                    for (; insertAt < fillCount; insertAt++) {
                        if (bodiesInBucket[insertAt].position < body.position) {
                            break;
                        }
                    }
                    // Entries shift right starting from the end. The check above guarantees slot
                    // fillCount exists.
                    for (int i = fillCount; i > insertAt; --i) {
                        bodiesInBucket[i] = bodiesInBucket[i - 1];
                    }
                    bodiesInBucket[insertAt] = body;
                    bucketFill[deltaColumn]++;
                }
                if (body.kind == 0 || body.kind == 4) {
                    bucketTable[deltaColumn][bucketHead[deltaColumn]] = body;
                    bucketHead[deltaColumn]++;
                }
            }
        }
    }

    private static void resetState() {
        spawnRate = 130;
        timeLimit = 500;
        extraCount = 0;
        overlayActive = false;
        paused = false;
        mode = 0;
        modeStep = 0;
        Body.halfSize = Body.baseSize / 3;
        Body.lastIndex = -1;
        busy = false;
        Body.fullSize = Body.baseSize;
        // Fast mode doubles fullSize. This must come before the pending-reset branch copies it
        // into halfSize.
        if (fastMode) {
            Body.fullSize <<= 1;
        }
        // Each pending reset is used up once. It replaces the one-third halfSize with fullSize and
        // saves.
        if (pendingReset > 0) {
            Body.halfSize = Body.fullSize;
            pendingReset--;
            GameCanvas.saveGame2();
        }
        counterA = 0;
        counterE = 0;
        counterB = 0;
        counterC = 0;
        counterD = 0;
        message = null;
        for (int i = 0; i < 2; i++) {
            bodies[i].active = false;
        }
        if (hasAuxA) {
            auxBodyA.active = false;
        }
        if (hasAuxB) {
            auxBodyB.active = false;
        }
        playerBody.place(0, bucketCount - 1, 0, 0);
        playerBody.speedX = 0;
        playerBody.speedY = 0;
        playerBody.active = true;
        Body.hitA = 0;
        Body.hitB = -1;
        elapsedSteps = 0;
        elapsedTurns = 0;
        // These values read the player, so they must follow place() above.
        bucketIndex = playerBody.column;
        maxY = playerBody.position - 700;
        rowOffset = playerBody.row;
        scrollOffset = 0;
        lives = 0;
        stage = 0;

        // Here the position wraps by 1024 into the previous column, and bucketIndex wraps to
        // bucketCount - 1 below zero. For example, position 300 gives -400, which becomes 624 one
        // column back.
        if (maxY < 0) {
            maxY += 1024;
            --bucketIndex;
            if (bucketIndex < 0) {
                bucketIndex += bucketCount;
            }
        }
        spriteCount = 0;
        pendingCount = 0;
        bodyHeight = 110;
        baseSpeed = 1024;
        score = 0;
        delayCount = 0;
        delayStep = 0;
        delayLimit = 0;
        dirty = false;
        rowOffset = playerBody.row;
        inverted = isFull;
        gravity = 16384;

        for (int j = 0; j < 5; j++) {
            if (j < 3) {
                // Multiplication binds before the shift, so this is (30 * scaleFactor) >> 7. A
                // scaleFactor of 128 gives 30, and 256 gives 60. The first three rows use 30 and
                // the last two use 20.
                Body.speedTable[j][1] = 30 * scaleFactor >> 7;
            } else {
                Body.speedTable[j][1] = 20 * scaleFactor >> 7;
            }
            Body.speedTable[j][0] = Body.speedTable[j][1];
        }
        if (hasAuxB) {
            Body.clearState();
        }
        // timingD copies startPos later, so this assignment must come first.
        remaining = startPos = startValue;
        GameCanvas.initHighScores();
        timer = 0L;
        for (int j = 0; j < timers.length; j++) {
            timers[j] = 0;
        }
        playerBody.phase = 0;
        Body.step = 1;
        showGrid = false;
        for (int j = 0; j < 1; j++) {
            flagsB[j] = 0;
        }
        moveCount = 0;
        turnCount = 0;
        bestB = bestA;
        initialB = initialA;
        spriteCount = 0;
        pendingCount = 0;
        Body.reset();
        helperCount = 0;
        helperActive = false;
        // These copy the baseSpeed set earlier in this method, so that assignment must stay above.
        timingA = baseSpeed;
        timingC = baseSpeed;
        timingB = baseSpeed;
        timingD = startPos;
        flagLevel = Settings.value;
        levelIndex = 0;
        GameCanvas.resetView();
        targetX = 0;
        combo = 0;
        flagD = 0;
        Body.countA = 0;
        Body.countB = 0;
        finished = false;
        selectedA = -1;
        selectedB = -1;
        cursor = 0;
    }

    private static void drawSpecialWidget() {
        // This needs graphics set and at least 31 widgets.
        widgets[30].draw(graphics, 2, 160, 0, 0);
    }

}
