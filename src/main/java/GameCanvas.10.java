import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One canvas runs every screen of the game. currentMenu selects which branch updateState runs each
 * frame, and all drawing goes to bufferGfx.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelCardsOld = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] levelIndexRow = {78, 1, 4, 2, 3, 5, 6};
    private static int[] levelIndex1 = {7, 8};
    private static int[] levelIndex2 = {3, 4};
    private static int levelIndex3Count;
    private static int levelIndex3lastComboIndex = (levelIndex3Count = (levelIndex3 = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}}).length) - 1;
    private static int[][] levelIndex3cmm;
    /**
     * This holds the row count (9), not the last index as in the field above.
     */
    private static int levelIndex3cmmlastComboIndex = (levelIndex3cmm = new int[][]{{0, 0, 18}, {1, 0, 19}, {2, 0, 20}, {3, 0, 21}, {4, 0, 22},
            {5, 0, 18}, {6, 0, 24}, {7, 0, 25}, {8, 0, 26}}).length;
    private static int[] zeroList = new int[16];
    private static int zeroListCount;
    private static int zeroValue = 0;
    private static int exitTimer = 0;
    private static int[] arrowFrames = {30, 29, 31, 33, Integer.MIN_VALUE};
    private static int[] arrowFramesExt = {30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static int[] arrowFramesShort = {30, 29, 31, 33};
    private static boolean fullRedraw = false;
    static Graphics bufferGfx = null;
    private static Image backbuffer = null;
    private static Graphics bkGfx = null;
    private static long startTime;
    private static long prevTime = -1L;
    static byte[] keysPressed;
    private static byte[] tmpKeys;
    private static byte[] keys;
    static boolean bScreenshot = false;
    private static int frameCounter = 0;
    private static int frameTimeMs = 0;
    private static int currentMenu;
    private static int lastMenu;
    private static int nextMenu;
    private static int lastConfirmedMenu;
    private static byte introPhase;
    private static boolean needRedraw;
    private static boolean wasHidden;
    private static boolean wasShown;
    private static boolean screenChanged;
    static int frameDelta;
    private static Graphics screenGfx;
    private static int languageId;
    private static boolean splashStarted;
    private static long logoTimer;
    private static Image logoImage;
    private static Sprite titleSprite;
    private static byte[] introData;
    private static int[] menuSelection;
    private static boolean bDemoMode;
    private static boolean[] menuDirty;
    static byte[] raceConfig;
    static int gameMode;
    private static int cupIndex;
    private static int[] aiSettings;
    static boolean raceFinished;
    static int[] stats;
    private static String statusText;
    private static String infoText;
    private static int scrollX;
    private static int scrollY;
    private static int scrollMax;
    private static boolean bQuickRace;
    private static byte[][][] trackData;
    private static int[][][] trackParams;
    private static boolean bTrackLoaded;
    static boolean vibrationOn;
    static boolean musicOn;
    static int cash;
    private static int zoomTarget;
    private static long postRaceTime;
    private static int zoom;
    private static int zoomLimit;
    private static int zoomSmoothed;
    private static int zoomBase;
    private static int countdownStart;
    private static int countdownEnd;
    private static boolean bBoost;
    static Sprite[] sprites;
    private static int bonusIndex;
    private static int bonusDelay;
    static int respawnDelay;
    private static Sprite[] fonts;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static int loadStep;
    private static int loadProgress;
    static int horizonColor;
    private static int ambientLevel;
    private static int shakeAmount;
    private static int savedRpm;
    static int raceScore;
    static int lightFadeTimer;
    static int menuIndex;
    private static int[] checkpoints;
    private static int groundColor;
    static int menuTop;
    static int menuBottom;
    static int menuCount;
    static int menuOffset;
    static int menuStep;
    static int racerCount;
    static boolean bInputLocked;
    private static int aiSkill;
    private static int lapTimeCount;
    static int[] lapTimes;
    private static int[] carStats;
    private static int[] carColors;
    private static int sectorTimeCount;
    static int[] sectorTimes;
    private static int[] carPrices;
    static short[] trackSegments;
    static int[] segmentInfo;
    private static short[] segmentHeights;
    private static int[] ambientTable;
    private static int[] horizonTable;
    private static int[] groundTable;
    static Car playerCar;
    static Car rivalCar;
    static int invincibleTime;
    static Car chaseCar;
    static int finishPosition;
    private static int rank;
    private static int countdownTime;
    private static int countdownStep;
    private static int introScroll;
    private static int musicTimer;
    static boolean bCrashing;
    private static int crashTimer;
    static int lapCount;
    private static boolean demoActive;
    static int tickCount;
    private static boolean bShowSplash;
    private static boolean retryShown;
    public static int selectedOption;
    private static int messageTimer;
    static boolean checkpointPassed;
    private static String resultText;
    private static int raceTimeLimit;
    private static int[] challengeTargets;
    private static String resourcePath;
    private static boolean bChooseLanguage;
    private static boolean bLanguageMenu;
    private static int[] helpPages;
    private static int cameraView;
    static int pointerX;
    static int pointerY;
    private static boolean chaseEnabled;
    static boolean trafficOn;
    static boolean rivalEnabled;
    static boolean ghostOn;
    private static int trackIndex;
    private static int raceMusic;
    private static int introMessageDone;
    private static int finishAnim;
    private static int raceTime;
    private static int[] lapTimeBuffer;
    private static int firstLapTime;
    private static int carsPassed;
    static final int[] prizeTable;
    private static int resultRank;
    static int bonusPoints;
    private static String creditsLine1;
    private static String creditsLine2;
    public static boolean careerMode;
    private static boolean cupMode;
    private static boolean strictMode;
    private static Image[] cachedImages;
    static int trackId;
    static boolean playerWon;
    private static int carId;
    private static int selectedCar;
    private static int defaultColor;
    private static int credits;
    private static int carColor;
    private static int bonusCount;
    private static int[] cupTargets;
    private static int retryCount;
    private static boolean autoPilotAllowed;
    private static int cupStage;

    // Advances the active screen or race state by one frame.
    private static void updateState() {
        try {
            if (wasHidden) {
                frameDelta = 273;
            } else {
                // frameDelta is the last frame's duration in 1/4096 s units, the time base every
                // timer here uses. Example: 50 ms gives (50 << 12) / 1000 = 204. After the app was
                // hidden, a fixed 273 (about 67 ms) is used instead, so the real gap is not
                // applied as one huge step.
                frameDelta = (frameTimeMs << 12) / 1000;
            }
            // All screens from 108 up are in-race states (108, 109, 111, 112). Losing visibility
            // or pressing key 18 stores the current one in lastConfirmedMenu and opens the pause
            // menu 46. Screen 45 later returns to the stored screen.
            if (currentMenu >= 108 && (wasHidden || keysPressed[18] > 0)) {
                GameData.stopSound(0);
                GameData.playSound(8, 0, 1);
                lastConfirmedMenu = currentMenu;
                changeMenu(46);
                clearKeyBuffers();
            }
            switch (currentMenu) {
                case 0:
                    releaseResources();
                    GameData.stopAllSounds();
                    currentMenu = -1;
                    break;
                case 1:
                    bufferGfx.setColor(0);
                    Sprite.fillRect(bufferGfx, 0, 0, 320, 240);
                    cachedImages = new Image[18];
                    if (introPhase == 1) {
                        initLoader();
                        GameData.openResource("/4");
                        logoImage = GameData.loadImage(0);
                        GameData.closeResource();
                        logoTimer = System.currentTimeMillis();
                        changeMenu(2);
                    }
                    introPhase++;
                    break;
                case 2:
                    setClip(0, 0, 320, 240);
                    bufferGfx.setColor(0);
                    fillRect(0, 0, 320, 240);
                    // The shifts bind after the subtraction, so this centres the logo on the
                    // 320x240 screen.
                    Sprite.drawImage(bufferGfx, logoImage, 320 - logoImage.getWidth() >> 1, 240 - logoImage.getHeight() >> 1, 20);
                    needRedraw = false;
                    // One load step runs per frame, so the logo is repainted between steps. Step 7
                    // has no case and only advances the counter. After step 10, the screen waits
                    // until 4 s have passed since the logo was loaded.
                    switch (loadStep) {
                        case 1:
                            initStorage();
                            loadSettings();
                            initPlayerData();
                            ExternalScreen.init(GloftFGT3.instance, GloftFGT3.display, 320, 240);
                            break;
                        case 2:
                            {
                                GameData.openResource("/1");
                                break;
                            }
                        case 3:
                            GameData.loadSoundBank(0, -1, -1);
                            break;
                        case 4:
                            loadCommonData();
                            GameData.closeResource();
                            break;
                        case 5:
                            {
                                System.out.println(" devlog**********444444444444");
                                GameData.openResource(resourcePath);
                                break;
                            }
                        case 6:
                            GameData.loadStrings(0);
                            // The two credit lines are built only once. The first joins strings
                            // 152 to 157 and the second strings 161 to 171, each word followed by
                            // a space.
                            if (creditsLine1 == null || creditsLine2 == null) {
                                creditsLine1 = "";
                                for (int i = 0; i < 6; i++) {
                                    creditsLine1 = new StringBuffer().append(creditsLine1).append(GameData.getString(i + 152)).append(" ").toString();
                                }
                                creditsLine2 = "";
                                for (int i = 0; i < 11; i++) {
                                    creditsLine2 = new StringBuffer().append(creditsLine2).append(GameData.getString(i + 161)).append(" ").toString();
                                }
                            }
                            GameData.closeResource();
                            break;
                        case 8:
                            {
                                GameData.openResource("/5");
                                sprites[44] = loadSprite(44, true, 0, -1);
                                if (sprites[30] == null) {
                                    try {
                                        sprites[30] = loadSprite(30, true, 0, -1);
                                    } catch (Exception ignored) {}
                                }
                                break;
                            }
                        case 9:
                            // Maps languageId to the language pack to load. Every id not listed
                            // uses pack 0.
                            if (languageId == 1) {
                                loadLanguage(7, 0);
                                break;
                            }
                            if (languageId == 6) {
                                loadLanguage(2, 0);
                                break;
                            }
                            if (languageId == 7) {
                                loadLanguage(6, 0);
                                break;
                            }
                            loadLanguage(0, 0);
                            break;
                        default:
                            break;
                    }
                    if (loadStep <= 9) {
                        loadStep++;
                        break;
                    }
                    if (System.currentTimeMillis() - logoTimer > 4000L) {
                        introData = GameData.loadBytes(91);
                        if (bChooseLanguage) {
                            System.out.println(" devlog*****s_selectedLanguage 222222222222");
                            bLanguageMenu = true;
                            GameData.openResource("/5");
                            preloadSprite(31, true);
                            preloadSprite(35, true);
                            changeMenu(102);
                        } else {
                            splashStarted = true;
                            releaseResources();
                            changeMenu(54);
                        }
                        logoImage = null;
                        // logoTimer is reused as a deadline: screen 54 will not leave the splash
                        // until 5 s after this point.
                        logoTimer = System.currentTimeMillis() + 5000L;
                    }
                    break;
                case 4:
                case 5:
                    {
                        // Key index to the key code the external screen expects.
                        (keys = new byte[20])[0] = 0;
                        keys[11] = 21;
                        keys[12] = 32;
                        keys[13] = 23;
                        keys[14] = 24;
                        keys[15] = 25;
                        keys[3] = 21;
                        keys[5] = 23;
                        keys[6] = 25;
                        keys[7] = 24;
                        keys[9] = 32;
                        keys[16] = 0;
                        keys[18] = 25;
                        keys[19] = 26;
                        String text = GameData.getString(91);
                        resetKeys();
                        if (currentMenu == 5) {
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
                        changeMenu(6);
                        break;
                    }
                case 6:
                    {
                        byte keyCode = 0;
                        // If several keys are down, the highest pressed index wins.
                        for (int i = 0; i != keys.length; i++) {
                            if (keysPressed[i] > 0) {
                                keyCode = keys[i];
                            }
                        }
                        ExternalScreen.paint(bufferGfx);
                        boolean done = ExternalScreen.handleKey(keyCode);
                        if (done) {
                            keys = null;
                            setMenu(12, 18);
                        }
                        break;
                    }
                case 7:
                    updateSplashScreen();
                    break;
                case 8:
                    updateTitleScreen();
                    break;
                case 12:
                    // The back buffer is created once, and bufferGfx is pointed at it. All drawing
                    // on later screens goes to this buffer.
                    if (backbuffer == null) {
                        backbuffer = Image.createImage(320, 240);
                    }
                    if (bkGfx == null) {
                        bufferGfx = bkGfx = backbuffer.getGraphics();
                    }
                    if (introPhase == 0) {
                        if (bShowSplash) {
                            drawSplash();
                        } else {
                            drawLoadingScreen();
                        }
                        introPhase = 1;
                        break;
                    }
                    if (introPhase == 1) {
                        drawLoadingScreen();
                        loadProgress = 0;
                        introPhase++;
                        break;
                    }
                    if (introPhase == 2) {
                        showLoadingBar(160, 232, loadStep, 17);
                        if (finishedLoading()) {
                            // Loading into 37 frees resources first. Targets 55 and 20 skip the
                            // menu music that other targets start.
                            if (nextMenu == 37) {
                                releaseResources();
                            } else if (nextMenu != 55 && nextMenu != 20) {
                                GameData.playSound(0, 0, 1);
                            }
                            clearKeyBuffers();
                            restoreNextScreen();
                        }
                    }
                    break;
                case 15:
                    titleSprite = null;
                    drawLoadingScreen();
                    resetKeys();
                    restoreNextScreen();
                    break;
                case 17:
                    if (wasShown) {
                        GameData.playSound(0, 0, 1);
                    }
                    setClip(0, 0, 320, 240);
                    // The logo is redrawn every 4 frames and the prompt every 8 frames, or at once
                    // when a redraw is requested.
                    if (frameCounter % 8 == 0 || frameCounter % 8 == 4 || needRedraw) {
                        drawLogo(titleSprite, 80, 4, 60);
                    }
                    if (frameCounter % 8 == 0 || needRedraw) {
                        fonts[0].setPalette(1);
                        drawWrappedText(wrapText(GameData.getString(25), 0, 320), 0, 160, 205, 17);
                    }
                    if (keysPressed[15] > 0 || keysPressed[6] > 0) {
                        if (titleSprite != null) {
                            titleSprite.release();
                            titleSprite = null;
                        }
                        changeMenu(18);
                        clearKeyBuffers();
                    }
                    needRedraw = false;
                    break;
                case 18:
                    try {
                        updateMainMenu(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 37:
                    updateRaceSetup(0);
                    break;
                case 41:
                    GameData.stopSound(0);
                    Car.nitroLevel = Car.nitroMax / 3;
                    Car.lastCollision = -1;
                    checkpointPassed = false;
                    retryCount = 0;
                    if (bQuickRace) {
                        lapCount = 0;
                        gameMode = 0;
                        trafficOn = false;
                        ghostOn = false;
                        rivalEnabled = true;
                        chaseEnabled = true;
                        racerCount = 5;
                        trackIndex = GameData.randomInt(0, 6);
                        carId = selectedCar = randomCarId();
                        carColor = defaultColorFor(selectedCar);
                    }
                    if (careerMode) {
                        trafficOn = false;
                        ghostOn = false;
                        bonusCount = 0;
                        rivalEnabled = true;
                        if (gameMode == 1) {
                            lapCount = 2;
                            chaseEnabled = false;
                            racerCount = 0;
                            rivalEnabled = false;
                            rank = 0;
                        } else if (gameMode == 6) {
                            lapCount = 2;
                            chaseEnabled = false;
                            racerCount = 0;
                        } else if (gameMode == 3) {
                            lapCount = 3;
                            chaseEnabled = true;
                            racerCount = 3;
                        } else if (gameMode == 2) {
                            lapCount = 2;
                            chaseEnabled = true;
                            racerCount = 1;
                        } else if (gameMode == 4) {
                            lapCount = 10;
                            // 491520 in 1/4096 s units is a 120 s limit.
                            raceTimeLimit = 491520;
                            chaseEnabled = true;
                            rivalEnabled = false;
                            racerCount = 16;
                            bonusPoints = 0;
                            rank = 3;
                        } else {
                            lapCount = 3;
                            chaseEnabled = true;
                            racerCount = 5;
                        }
                        raceConfig[0] = (byte) selectedCar;
                        carColor = defaultColor;
                        aiSettings[0] = 120;
                        // Career mode always leaves lapCount positive. Outside career, the track
                        // table is consulted only when lapCount is not already positive.
                        if (lapCount <= 0) {
                            lapCount = 2;
                        }
                        aiSkill = 60;
                        if (cupMode) {
                            // cupTargets holds 3 targets per stage and 3 stages per cup. Example:
                            // cupIndex 1, cupStage 2 reads entries 15, 16 and 17.
                            challengeTargets[0] = cupTargets[cupIndex * 3 * 3 + cupStage * 3];
                            challengeTargets[1] = cupTargets[cupIndex * 3 * 3 + cupStage * 3 + 1];
                            challengeTargets[2] = cupTargets[cupIndex * 3 * 3 + cupStage * 3 + 2];
                        } else if (gameMode == 1) {
                            // Time targets are shifted by 12 so they compare directly with
                            // raceTime, which counts in 1/4096 s units. A table value of 60
                            // becomes 245760.
                            challengeTargets[0] = GameTables.timeTargets[trackIndex][0] << 12;
                            challengeTargets[1] = GameTables.timeTargets[trackIndex][1] << 12;
                            challengeTargets[2] = GameTables.timeTargets[trackIndex][2] << 12;
                        } else if (gameMode == 4) {
                            challengeTargets[0] = GameTables.positionTargets[trackIndex][0];
                            challengeTargets[1] = GameTables.positionTargets[trackIndex][1];
                            challengeTargets[2] = GameTables.positionTargets[trackIndex][2];
                        }
                    } else {
                        if (GameData.soundSlots[0] == 0 || !GameData.isPlaying(0)) {
                            GameData.stopSound(0);
                            GameData.playSound(8, 0, 1);
                        }
                        raceConfig[1] = (byte) trackIndex;
                        raceConfig[0] = (byte) carId;
                        raceConfig[2] = 0;
                        // Cycles raceConfig[5] through 0, 1, 2 on each non-career race start.
                        raceConfig[5] = (byte) ((raceConfig[5] + 1) % 3);
                        byte track = raceConfig[1];
                        byte variant = raceConfig[2];
                        // Entries 5 to 9 of the track/variant row supply AI settings, AI skill and
                        // the default lap count. variant is always 0 here, because raceConfig[2]
                        // was just cleared.
                        aiSettings[0] = trackParams[track][variant][6];
                        aiSettings[1] = trackParams[track][variant][7];
                        aiSettings[2] = trackParams[track][variant][8];
                        if (lapCount <= 0) {
                            lapCount = trackParams[track][variant][9];
                        }
                        aiSkill = trackParams[track][variant][5];
                    }
                    // lapTimeBuffer holds one slot per lap. It is sized after lapCount is final,
                    // and screen 111 allocates it again on step 0.
                    lapTimeBuffer = new int[lapCount];
                    firstLapTime = 0;
                    drawLoadingScreen();
                    loadProgress = 0;
                    setMenu(15, 42);
                    break;
                case 42:
                    if (wasShown) {
                        // Stopping all sounds and pausing 100 ms happens only on the first frame
                        // of this screen.
                        GameData.stopAllSounds();
                        Thread.sleep(100L);
                    }
                    if (wasHidden) {
                        drawLoadingScreen();
                    }
                    if (introPhase == 0) {
                        if (loadProgress == 0) {
                            drawLoadingScreen();
                            introPhase++;
                            loadProgress = 0;
                        }
                        break;
                    }
                    showLoadingBar(160, 232, loadStep, 23);
                    if (raceLoaded()) {
                        if (!bQuickRace) {
                            changeMenu(111);
                        } else {
                            needRedraw = true;
                            changeMenu(43);
                        }
                        finishAnim = 0;
                    }
                    break;
                case 43:
                    setSoftKeys(-1, -1, false);
                    setClip(0, 0, 320, 240);
                    if (fullRedraw || needRedraw) {
                        bufferGfx.setColor(0);
                        fillRect(0, 0, 320, 240);
                        setClip(0, 0, 320, 240);
                        bufferGfx.setColor(0);
                        fillRect(0, 0, 320, 240);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        drawMenuHeader();
                        bufferGfx.setColor(16711680);
                        Sprite.drawRect(bufferGfx, -1, 226, 321, 11);
                        bufferGfx.setColor(0);
                        showLoadingBar(160, 232, 23, 23);
                        needRedraw = false;
                    }
                    setClip(0, 0, 320, 240);
                    bufferGfx.setColor(0);
                    fillRect(0, 195, 320, 40);
                    fonts[0].setPalette(1);
                    // The prompt area is cleared every frame and the text drawn only in 5 of every
                    // 12 frames, which makes it blink.
                    if (frameCounter % 12 >= 0 && frameCounter % 12 <= 4) {
                        if (lastMenu == 12) {
                            drawWrappedText(wrapText(GameData.getString(25), 0, 320), 0, 160, 205, 17);
                        } else {
                            drawWrappedText(wrapText(GameData.getString(46), 0, 320), 0, 160, 205, 17);
                        }
                    }
                    if (keysPressed[15] <= 0 && keysPressed[6] <= 0) {
                        break;
                    }
                    // Which screen follows depends on where the loader came from: 12 goes to the
                    // main menu 18, and 42 goes to the countdown 111.
                    if (lastMenu == 12) {
                        nextMenu = 18;
                        GameData.playSound(0, 0, 1);
                    } else if (lastMenu == 42) {
                        nextMenu = 111;
                    }
                    clearKeyBuffers();
                    changeMenu(nextMenu);
                    break;
                case 44:
                    drawLoadingScreen();
                    // Phase 1 saves progress and routes onward. Before that, the screen waits for
                    // channel 0 to fall silent. Two or more retries route to 69 instead of back to
                    // 37.
                    if (introPhase == 1) {
                        saveProgress();
                        if (nextMenu == 41) {
                            changeMenu(41);
                            nextMenu = -1;
                            System.out.println(" devlog**********55555555555555");
                            GameData.openResource(resourcePath);
                            GameData.loadStrings(0);
                            GameData.closeResource();
                            break;
                        }
                        if (!raceFinished) {
                            setMenu(12, 18);
                            break;
                        }
                        if (bQuickRace) {
                            setMenu(12, 18);
                            GameData.playSound(0, 0, 1);
                            break;
                        }
                        if (retryCount >= 2) {
                            setMenu(12, 69);
                            retryCount = 0;
                            break;
                        }
                        setMenu(12, 37);
                        break;
                    }
                    if (!GameData.isPlaying(0)) {
                        introPhase++;
                    }
                    break;
                case 45:
                    setSoftKeys(-1, -1, false);
                    if (wasHidden) {
                        changeMenu(46);
                        clearKeyBuffers();
                        break;
                    }
                    // The win or lose jingle is replayed only when resuming within 5 s (20480
                    // units) after the finish.
                    if (!GameData.isPlaying(0) && postRaceTime > 0L && postRaceTime < 20480L) {
                        GameData.playSound(playerWon ? 5 : 6, 0, 1);
                    }
                    changeMenu(lastConfirmedMenu);
                    clearKeyBuffers();
                    break;
                case 46:
                    updatePauseMenu();
                    break;
                case 47:
                    setSoftKeys(-1, 14, false);
                    if (needRedraw || fullRedraw) {
                        setClip(0, 0, 320, 240);
                        drawMenuBackground(0);
                        restoreBackground(0, 0, 320, 240);
                        bufferGfx.setColor(0);
                        fillRect(20, 75, 280, 89);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        drawMenuHeader();
                        // menuSelection[0] records which action is being confirmed: 6 exits, 5
                        // leaves the race through screen 44, and 2 restarts at the countdown.
                        if (menuSelection[0] == 6) {
                            fonts[1].setPalette(1);
                            drawWrappedText(wrapText(GameData.getString(73), 1, 310), 1, 160, 84, 3);
                        }
                        if (menuSelection[0] == 5) {
                            fonts[1].setPalette(1);
                            drawStringId(72, 1, 160, 84, 3);
                        }
                        if (menuSelection[0] == 2) {
                            fonts[1].setPalette(1);
                            drawStringId(71, 1, 160, 84, 3);
                        }
                        fonts[0].setPalette(1);
                        menuDirty[1] = true;
                        menuSelection[1] = 0;
                        needRedraw = false;
                        fullRedraw = false;
                    }
                    if (menuDirty[1] && menuSelection[0] != 0) {
                        setClip(0, 0, 320, 240);
                        restoreBackground(20, 102, 280, 54);
                        for (int i = 0; i < 2; i++) {
                            if (fullRedraw) {
                                fullRedraw = false;
                                menuSelection[1] = 0;
                            }
                            if (i == menuSelection[1]) {
                                sprites[31].paintFrame(bufferGfx, 23, 160, 120 + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawStringId(i == 0 ? 12 : 13, 0, 160, 120 + i * 18, 3);
                        }
                        menuDirty[1] = false;
                    }
                    if (handleMenuInput(1, 2, 11, 12, true)) {
                        if (menuSelection[1] == 0) {
                            changeMenu(46);
                        } else {
                            playerWon = false;
                            raceFinished = false;
                            if (menuSelection[0] == 5) {
                                changeMenu(44);
                            } else if (menuSelection[0] == 6) {
                                changeMenu(0);
                            } else if (menuSelection[0] == 2) {
                                resetRace();
                                setSoftKeys(-1, -1, false);
                                selectedOption = 0;
                                resultText = null;
                                prepareRace();
                                setupTrack(0, trackId);
                                if (careerMode) {
                                    introMessageDone = 0;
                                }
                                changeMenu(111);
                            }
                        }
                    }
                    drawMenuArrows(160, 102, 153);
                    break;
                case 48:
                    setSoftKeys(-1, 0, false);
                    retryShown = false;
                    messageTimer = 0;
                    if (needRedraw) {
                        GameData.stopSound(0);
                        setClip(0, 0, 320, 240);
                        drawMenuBackground(0);
                        restoreBackground(0, 0, 320, 240);
                        bufferGfx.setColor(0);
                        fillRect(20, 75, 280, 89);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        drawMenuHeader();
                        if (menuSelection[0] == 5 || menuSelection[0] == 6 || menuSelection[0] == 2 || playerWon) {
                            fonts[1].setPalette(1);
                        }
                        drawString(GameData.getString(21), 1, 160, 84, 3);
                        fonts[0].setPalette(1);
                        // The second option is highlighted by default. Choosing option 0 pays the
                        // career reward and saves before leaving.
                        menuSelection[1] = 1;
                        menuDirty[1] = true;
                        needRedraw = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 0, 320, 240);
                        restoreBackground(20, 102, 280, 54);
                        for (int i = 0; i < 2; i++) {
                            if (i == menuSelection[1]) {
                                sprites[31].paintFrame(bufferGfx, 23, 160, 120 + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawStringId(i == 0 ? 12 : 13, 0, 160, 120 + i * 18, 3);
                        }
                        menuDirty[1] = false;
                    }
                    drawMenuArrows(160, 102, 156);
                    if (handleMenuInput(1, 2, 11, 12, true)) {
                        if (menuSelection[1] == 0) {
                            GameData.playSound(14, 0, 1);
                            changeMenu(44);
                            if (careerMode) {
                                credits += computeReward();
                                if (cupMode) {
                                    saveCupResult(cupIndex, cupStage);
                                }
                                unlockStage(resultRank);
                                saveGame();
                            }
                            break;
                        }
                        GameData.playSound(11, 0, 1);
                        resetRace();
                        changeMenu(111);
                        setSoftKeys(-1, -1, false);
                    }
                    break;
                case 49:
                    setSoftKeys(-1, 0, false);
                    if (needRedraw) {
                        GameData.stopSound(0);
                        setClip(0, 0, 320, 240);
                        drawMenuBackground(0);
                        restoreBackground(0, 0, 320, 240);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        drawMenuHeader();
                        fonts[1].setPalette(1);
                        drawString(GameData.getString(74), 1, 160, 84, 3);
                        fonts[0].setPalette(4);
                        drawWrappedText(wrapText(GameData.getString(75), 1, 320), 1, 160, 102, 3);
                        fonts[0].setPalette(1);
                        menuSelection[1] = 1;
                        menuDirty[1] = true;
                        needRedraw = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 0, 320, 240);
                        restoreBackground(20, 120, 280, 54);
                        for (int i = 0; i < 2; i++) {
                            if (i == menuSelection[1]) {
                                sprites[31].paintFrame(bufferGfx, 23, 160, 138 + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawStringId(i == 0 ? 12 : 13, 0, 160, 138 + i * 18, 3);
                        }
                        menuDirty[1] = false;
                    }
                    if (handleMenuInput(1, 2, 11, 12, true)) {
                        if (menuSelection[1] == 0) {
                            // Setting retryCount to 1 here means the retry prompt 48 can be
                            // reached again.
                            retryCount = 1;
                            changeMenu(48);
                            break;
                        }
                        changeMenu(44);
                    }
                    break;
                case 50:
                    setSoftKeys(15, -1, false);
                    if (fullRedraw || needRedraw) {
                        if (fullRedraw || wasHidden || wasShown || screenChanged) {
                            bufferGfx.setColor(0);
                            Sprite.setClip(bufferGfx, 0, 0, 320, 240);
                            Sprite.fillRect(bufferGfx, 0, 0, 320, 240);
                            drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                            drawMenuHeader();
                            fullRedraw = false;
                        }
                        initHelpList(0, helpPages.length);
                        drawMenuFrame(true);
                        if (wasShown) {
                            menuSelection[1] = 0;
                        }
                        menuDirty[1] = true;
                        needRedraw = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 50, 320, 190);
                        bufferGfx.setColor(0);
                        restoreBackground(0, 60, 320, 180);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        needRedraw = false;
                        setClip(0, 0, 320, 240);
                        drawTitleBar(1, 0, 15, -1);
                        fonts[1].setPalette(1);
                        drawStringId(levelIndexRow[menuSelection[0]], 1, 160, 65, 3);
                        fonts[0].setPalette(1);
                        drawScrollArrows(18, 115);
                        drawWrappedText(wrapText(GameData.getString(helpPages[menuSelection[1]]), 0, 210), 0, 160, 95, 17);
                        drawString(new StringBuffer().append("").append(menuSelection[1] + 1).append('/').append(helpPages.length).toString(),
                                0, 160, 215, 3);
                        menuDirty[1] = false;
                    }
                    if (keysPressed[13] > 0 || keysPressed[5] > 0) {
                        // Help pages wrap in both directions: back from the first page goes to the
                        // last, and forward from the last goes to the first.
                        if (menuSelection[1] > 0) {
                            menuSelection[1]--;
                        } else {
                            menuSelection[1] = helpPages.length - 1;
                        }
                        menuDirty[1] = true;
                        GameData.playSound(11, 0, 1);
                    }
                    if (keysPressed[14] > 0 || keysPressed[7] > 0) {
                        if (menuSelection[1] < helpPages.length - 1) {
                            menuSelection[1]++;
                        } else {
                            menuSelection[1] = 0;
                        }
                        menuDirty[1] = true;
                        GameData.playSound(11, 0, 1);
                    }
                    if (keysPressed[19] > 0) {
                        GameData.playSound(14, 0, 1);
                        closeHelp();
                    }
                    break;
                case 54:
                    setSoftKeys(-1, -1, false);
                    if (wasShown) {
                        loadStep = 0;
                        introPhase = 0;
                        needRedraw = true;
                    }
                    drawSplash();
                    if (splashDone() && System.currentTimeMillis() >= logoTimer) {
                        clearKeyBuffers();
                        setMenu(12, 55);
                        logoTimer = 0L;
                    }
                    break;
                case 55:
                    try {
                        updateGameMenu();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 56:
                    try {
                        updateModeSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 61:
                    try {
                        updateCarSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 62:
                    try {
                        updateColorSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 64:
                    try {
                        updateTrackSelect(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 65:
                    try {
                        updateCupSelect();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 66:
                    try {
                        updateRecords();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 68:
                    try {
                        updateYesNoDialog(1);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 69:
                    updateRetryScreen();
                    break;
                case 70:
                    updateResultsScreen();
                    break;
                case 71:
                    updateRewardScreen();
                    break;
                case 73:
                    updateUnlockScreen();
                    break;
                case 75:
                case 102:
                    try {
                        updateLanguageMenu(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 76:
                    try {
                        updateAboutScreen();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 83:
                    updateHighScores();
                    break;
                case 84:
                    updateInstructions(0);
                    break;
                case 85:
                    updateGarage();
                    break;
                case 86:
                    updateChallengeMenu();
                    break;
                case 88:
                    try {
                        updateSaveDialog(1);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 90:
                    try {
                        updateStats();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 93:
                    try {
                        updateYesNoDialog(0);
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 101:
                    try {
                        updateMoreGames();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 104:
                    try {
                        updateControlsScreen();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 106:
                    try {
                        updateHelpScreen();
                        break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                case 107:
                    setSoftKeys(15, 0, false);
                    if (fullRedraw || needRedraw) {
                        setClip(0, 0, 320, 240);
                        drawMenuBackground(0);
                        restoreBackground(0, 0, 320, 240);
                        bufferGfx.setColor(0);
                        fillRect(20, 75, 280, 89);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        drawMenuHeader();
                        fonts[0].setPalette(1);
                        menuDirty[1] = true;
                        fullRedraw = false;
                        menuSelection[1] = 0;
                        needRedraw = false;
                    }
                    if (menuDirty[1]) {
                        setClip(0, 60, 320, 130);
                        restoreBackground(0, 60, 320, 130);
                        drawGradient(bufferGfx, 0, 0, 320, 80, 16711680, 0, 3);
                        setClip(0, 0, 320, 240);
                        int y = drawTitleBar(7, 0, 15, 14);
                        y += 7;
                        fonts[1].setPalette(1);
                        drawStringId(2, 1, 160, y - 12, 3);
                        y += 28;
                        for (int i = 0; i < levelIndex1.length; i++) {
                            if (i == menuSelection[1]) {
                                sprites[31].paintFrame(bufferGfx, 25, 160, y + i * 18, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawOptionItem(y + i * 18, i);
                        }
                        menuDirty[1] = false;
                    }
                    drawMenuArrows(160, 80, 80 + (levelIndex1.length + 1) * 18);
                    if (keysPressed[19] > 0) {
                        GameData.playSound(14, 0, 1);
                        changeMenu(46);
                        break;
                    }
                    if (handleMenuInput(1, levelIndex1.length, 11, 12, true)) {
                        if (menuSelection[1] == 0) {
                            menuDirty[1] = true;
                            // Each toggle is saved at once. Turning a toggle on plays a sample
                            // sound right away.
                            vibrationOn = !vibrationOn;
                            saveSettings();
                            if (vibrationOn) {
                                GameData.stopSound(0);
                                GameData.playSound(7, 0, 1);
                            }
                            break;
                        }
                        if (menuSelection[1] == 1) {
                            menuDirty[1] = true;
                            musicOn = !musicOn;
                            saveSettings();
                            if (musicOn) {
                                GameData.stopSound(0);
                                GameData.playSound(8, 0, 1);
                            }
                        }
                    }
                    break;
                case 108:
                    // Race in progress.
                    if (autoPilotAllowed && demoActive) {
                        updateAutoPilot();
                    }
                    if (!raceFinished) {
                        // raceFinished only latches on here, so it stays true until something else
                        // resets it. Because it is set before the timers below run, lap never
                        // exceeds lapCount while lapTimeBuffer is indexed, which keeps lap - 1
                        // inside the buffer.
                        raceFinished = playerCar.lap > lapCount;
                    }
                    // musicTimer is set at race start and only counts down here. Once it is
                    // negative, music is no longer restarted.
                    if (musicTimer >= 0) {
                        if (!GameData.isPlaying(0)) {
                            GameData.prepareSound(raceMusic, 0);
                            GameData.playSound(raceMusic, 0, 1);
                        }
                        musicTimer -= frameDelta;
                    }
                    if (slowMotionTimer > 0) {
                        // slowMotionTimer is charged the full real delta before frameDelta is
                        // divided. Slow motion therefore lasts its real duration, while everything
                        // later this frame (cars, camera, lap and race timers, fades) advances at
                        // one third speed. It is dropped as soon as the race finishes.
                        if ((slowMotionTimer -= frameDelta) > 0 && !raceFinished) {
                            frameDelta /= 3;
                            slowMotion = true;
                        } else {
                            slowMotionTimer = 0;
                            needRedraw = true;
                            slowMotion = false;
                        }
                    }
                    if (bonusDelay > 0 && (bonusDelay -= frameDelta) <= 0) {
                        int i;
                        // This scans for the first non-negative prize. It stops at the last index
                        // even if every entry is negative, so the index never runs past the table,
                        // but prizeTable must hold at least one entry. The bonusDelay > 0 guard
                        // pays out only on the frame the delay crosses zero.
                        for (i = 0; 0 > prizeTable[i] && i < prizeTable.length - 1; i++) {}
                        cash += prizeTable[i];
                        stats[13] += prizeTable[i];
                        bonusIndex = 0;
                    }
                    // The shake decays at 200 units per second of frameDelta time. A frameDelta of
                    // 4096 removes 200, and one of 204 removes 9. The result is clamped at 0
                    // rather than left negative.
                    if (shakeAmount > 0 && (shakeAmount -= 200 * frameDelta >> 12) < 0) {
                        shakeAmount = 0;
                    }
                    // The pointer is cleared before the cars update, so only input from this frame
                    // can set it.
                    pointerX = -1;
                    pointerY = -1;
                    updateCars(frameDelta);
                    updateCamera(frameDelta);
                    if (!raceFinished) {
                        if (gameMode == 6 && raceTime >= 0) {
                            playerWon = false;
                            endRace();
                        }
                        if (gameMode == 1) {
                            // In time mode, a lower raceTime gives a better rank: 0 at or under
                            // the first target, 3 past the third. strictMode ends the race as soon
                            // as rank 3 is reached.
                            if (raceTime <= challengeTargets[0]) {
                                rank = 0;
                            } else if (raceTime <= challengeTargets[1]) {
                                rank = 1;
                            } else if (raceTime <= challengeTargets[2]) {
                                rank = 2;
                            } else {
                                rank = 3;
                            }
                            if (strictMode && rank == 3) {
                                playerWon = false;
                                finishPosition = rank;
                                endRace();
                            }
                        }
                        if (gameMode == 4) {
                            // carsPassed counts racers behind the player, so a larger value is
                            // better. The race ends when raceTime passes raceTimeLimit, or, under
                            // strictMode, as soon as rank 0 is reached. Each car passed is worth
                            // 500 bonus points.
                            if ((carsPassed = racerCount - finishPosition) >= challengeTargets[0]) {
                                rank = 0;
                            } else if (carsPassed >= challengeTargets[1]) {
                                rank = 1;
                            } else if (carsPassed >= challengeTargets[2]) {
                                rank = 2;
                            } else {
                                rank = 3;
                            }
                            if (raceTime > raceTimeLimit || rank == 0 && strictMode) {
                                bonusPoints = carsPassed * 500;
                                finishPosition = rank;
                                playerWon = isPlayerWinner();
                                endRace();
                            }
                        }
                        if (playerCar.lap > lapCount) {
                            if (careerMode && gameMode != 0) {
                                if (gameMode == 1) {
                                    finishPosition = rank;
                                    playerWon = isPlayerWinner();
                                } else {
                                    playerWon = finishPosition == 0;
                                    resultRank = finishPosition;
                                }
                            } else {
                                playerWon = isPlayerWinner();
                            }
                            endRace();
                        }
                    }
                    if (!raceFinished) {
                        if (playerCar.lap > 0) {
                            // Time before the first crossing (lap 0) is charged to lap 1's slot,
                            // so slot 0 includes the rolling start.
                            lapTimeBuffer[playerCar.lap - 1] += frameDelta;
                        } else {
                            lapTimeBuffer[0] += frameDelta;
                        }
                        raceTime += frameDelta;
                        if (playerCar.lap == 1 && cameraView != 7) {
                            firstLapTime += frameDelta;
                        }
                    }
                    // On a frame where lastLap differs from lap, the lap just completed is
                    // compared with firstLapTime and the smaller is kept. After lap 1,
                    // firstLapTime therefore holds the best complete lap. The lap > 1 check keeps
                    // the index lap - 2 from going negative.
                    if (playerCar.lastLap != playerCar.lap && playerCar.lap > 1) {
                        int previousLap = lapTimeBuffer[playerCar.lap - 2];
                        if (firstLapTime > previousLap) {
                            firstLapTime = previousLap;
                        }
                    }
                    updateZoomTarget();
                    if (raceFinished) {
                        // Once finished, all three zoom values snap to the target, so no easing
                        // carries into the results view.
                        zoom = zoomTarget;
                        zoomLimit = zoomTarget;
                        zoomSmoothed = zoomTarget;
                    } else if (!slowMotion && Car.boostTimer <= 0) {
                        // Outside slow motion and boost, zoomLimit only catches up on a frame
                        // where zoom already equals the target. It therefore trails a target
                        // change by one frame.
                        if (zoom != zoomTarget) {
                            zoom = zoomTarget;
                        } else {
                            zoomLimit = zoom;
                        }
                        zoomSmoothed = zoom;
                    } else {
                        zoom = zoomTarget;
                        if (slowMotion) {
                            int diff;
                            if ((diff = zoom - zoomLimit) > 0) {
                                // slowMotion is only true while slowMotionTimer is positive (the
                                // branch above zeroes both together), so this division is never by
                                // zero. zoomLimit closes the gap in proportion to the remaining
                                // slow-motion time and reaches zoom as the timer runs out.
                                // Example: a gap of 1000, frameDelta 68 and a timer of 680 move
                                // zoomLimit up by 100.
                                zoomLimit += frameDelta * diff / slowMotionTimer;
                            }
                            if (zoomLimit > zoom) {
                                zoomLimit = zoom;
                            }
                        } else {
                            zoomLimit = zoom;
                        }
                        if (Car.boostTimer <= 0) {
                            zoomSmoothed = zoom;
                        } else {
                            int diff;
                            if ((diff = zoomSmoothed - zoom) > 0) {
                                // This branch only runs while Car.boostTimer > 0, so the division
                                // is safe. The rate is chosen so zoomSmoothed falls back to zoom
                                // just as the boost ends. Example: a gap of 1024 with boostTimer
                                // 2048 gives a rate of 2048, and a frameDelta of 204 then removes
                                // 2048*204>>12 = 102.
                                int rate = (diff << 12) / Car.boostTimer;
                                zoomSmoothed -= rate * frameDelta >> 12;
                            }
                            if (zoomSmoothed < zoom) {
                                zoomSmoothed = zoom;
                            }
                        }
                    }
                    renderScene();
                    needRedraw = true;
                    renderHud();
                    if (lightFadeTimer > 0) {
                        if ((lightFadeTimer -= frameDelta) < 0) {
                            lightFadeTimer = 0;
                        }
                        int ambientGoal;
                        // Each frame scales the remaining gap to the goal by lightFadeTimer/6144,
                        // using the value already faded last frame. The level therefore lands
                        // exactly on the table value for the current lightState when the timer
                        // reaches 0. The same rule applies to the horizon and ground colours
                        // below.
                        ambientLevel = (ambientGoal = ambientTable[playerCar.lightState]) + (ambientLevel - ambientGoal) * lightFadeTimer / 6144;
                        int horizonGoal;
                        horizonColor = (horizonGoal = horizonTable[playerCar.lightState]) + (horizonColor - horizonGoal) * lightFadeTimer / 6144;
                        int groundGoal;
                        groundColor = (groundGoal = groundTable[playerCar.lightState]) + (groundColor - groundGoal) * lightFadeTimer / 6144;
                    }
                    if (raceFinished) {
                        if (careerMode && GameTables.challengeTextIds[gameMode][playerWon ? 1 : 2] != -1) {
                            messageTimer = 0;
                            bufferGfx.setColor(16777215);
                            sprites[31].paintFrame(bufferGfx, 8, 1, 238, 0);
                            Sprite.fillRect(bufferGfx, 0, 98, 320, 47);
                            GameData.drawFrame(bufferGfx, 0, 99, 320, 45, 16711680, 0);
                            fonts[0].setPalette(1);
                            drawWrappedText(wrapText(GameData.getString(GameTables.challengeTextIds[gameMode][playerWon ? 1 : 2]), 0, 302), 0, 160, 120, 3);
                            if (frameCounter % 8 < 3) {
                                bufferGfx.setColor(4144959);
                                Sprite.fillRect(bufferGfx, 65, 212, 190, 25);
                                fonts[0].setPalette(1);
                                drawStringId(46, 0, 160, 224, 3);
                            }
                            if (keysPressed[15] <= 0 && keysPressed[6] <= 0) {
                                break;
                            }
                            GameData.stopSound(0);
                            resultText = null;
                            if (playerWon) {
                                retryCount = 0;
                                changeMenu(44);
                                // Here return is used instead of break, so this frame skips both
                                // the needRedraw reset and the tickCount increment at the end of
                                // the method.
                                return;
                            }
                            if (lapTimes != null) {
                                for (int i = 0; i < lapTimes.length; i++) {
                                    lapTimes[i] = 0;
                                }
                            }
                            if (sectorTimes != null) {
                                for (int i = 0; i < sectorTimes.length; i++) {
                                    sectorTimes[i] = 0;
                                }
                            }
                            retryCount++;
                            restoreBackground();
                            if (retryCount >= 2) {
                                changeMenu(49);
                            } else {
                                changeMenu(48);
                            }
                            messageTimer = 0;
                            return;
                        }
                        postRaceTime += (long) frameDelta;
                        updateFinishCamera();
                        drawBanner(31, 5000);
                        drawResultPanel(40, 0);
                        bufferGfx.setColor(16777215);
                        Sprite.fillRect(bufferGfx, 0, 113, 320, 15);
                        if (playerWon) {
                            // textId selects one of consecutive strings starting at 26, indexed by
                            // finishPosition (0 = first).
                            int textId = 26 + finishPosition;
                            // The two stripes slide in 10 pixels per frame from opposite edges and
                            // meet after 32 frames, when finishAnim reaches 320. The placing text
                            // replaces the podium sprite once finishAnim is 170 or more.
                            if (finishAnim < 320) {
                                drawFinishStripe(true, finishAnim, 113, true);
                                drawFinishStripe(false, 320 - finishAnim, 113, true);
                                finishAnim += 10;
                            }
                            if (finishAnim >= 170) {
                                fonts[1].setPalette(4);
                                drawStringId(textId, 1, 160, 121, 3);
                            } else if (finishPosition < 3) {
                                // The podium sprite frame runs in reverse: position 0 uses frame 2
                                // and position 2 uses frame 0.
                                sprites[29].paintFrame(bufferGfx, 2 - finishPosition, 160, 120, 0);
                            }
                        } else {
                            fonts[1].setPalette(4);
                            finishAnim += 10;
                            drawStringId(30, 1, 160, 120, 3);
                        }
                        // Results only close once the car has stopped, channel 0 is silent and the
                        // stripe animation is complete.
                        if (playerCar.speed == 0) {
                            if (!GameData.isPlaying(0) && finishAnim >= 320) {
                                GameData.stopSound(0);
                                resultText = null;
                                if (!playerWon && !bQuickRace) {
                                    if (careerMode) {
                                        if (lapTimes != null) {
                                            for (int i = 0; i < lapTimes.length; i++) {
                                                lapTimes[i] = 0;
                                            }
                                        }
                                        if (sectorTimes != null) {
                                            for (int i = 0; i < sectorTimes.length; i++) {
                                                sectorTimes[i] = 0;
                                            }
                                        }
                                        // A second career loss (retryCount reaching 2) goes to
                                        // screen 49 instead of the retry prompt 48. Lap and sector
                                        // times are cleared first.
                                        if (++retryCount >= 2) {
                                            changeMenu(49);
                                        } else {
                                            changeMenu(48);
                                        }
                                        messageTimer = 0;
                                        break;
                                    }
                                    changeMenu(44);
                                    break;
                                }
                                changeMenu(48);
                                if (careerMode) {
                                    retryCount = 0;
                                }
                                break;
                            }
                            postRaceTime += (long) frameDelta;
                        }
                    }
                    needRedraw = false;
                    break;
                case 109:
                    updateRespawnView();
                    renderScene();
                    if ((crashTimer -= frameDelta) <= 0) {
                        keysPressed[15] = 0;
                        bCrashing = false;
                        // 819 units is about 0.2 s before screen 112 places the car back on the
                        // track.
                        respawnDelay = 819;
                        setMenu(112, 108);
                        int loss;
                        // With raceConfig[4] equal to 1, a crash costs exactly 1. Otherwise it
                        // costs half of cash, rounded toward zero. stats[14] is lowered by the
                        // same amount and stats[15] counts crashes.
                        if (raceConfig[4] == 1) {
                            loss = 1;
                        } else {
                            loss = cash / 2;
                        }
                        cash -= loss;
                        stats[14] -= loss;
                        stats[15]++;
                    }
                    break;
                case 111:
                    {
                        // Start-light countdown before the race.
                        finishAnim = 0;
                        // countdownTime only runs from step 3 on. Steps 0 to 2 each take exactly
                        // one frame.
                        if (countdownStep >= 3) {
                            countdownTime += frameDelta;
                        }
                        Car.updateAll(frameDelta);
                        int light = -1;
                        musicTimer = 0;
                        playerCar.rpm = 200;
                        // The labelled blocks form the countdown state machine. "break
                        // countdownDone" skips all light logic for the frame. Falling out of the
                        // switch (steps 5 to 6, and step 6 itself) runs the light-1 code. "break
                        // greenLight" (step 7) jumps straight to the light-2 code. A step that
                        // advances resets countdownTime, so the next light waits its full 4915
                        // (about 1.2 s in 1/4096 s units) and for channel 0 to fall silent.
                        countdownDone: {
                            greenLight: {
                                switch (countdownStep) {
                                    case 0:
                                        lapTimeBuffer = null;
                                        lapTimeBuffer = new int[lapCount];
                                        firstLapTime = 0;
                                        raceTime = 0;
                                        for (int i = 0; i < lapTimeCount; i++) {
                                            lapTimes[i] = 0;
                                        }
                                        for (int i = 0; i < sectorTimeCount; i++) {
                                            sectorTimes[i] = 0;
                                        }
                                        musicTimer = 0;
                                        countdownStep++;
                                        countdownStart = Clock.ticks;
                                        break countdownDone;
                                    case 1:
                                        if (GameData.isPlaying(0)) {
                                            GameData.stopSound(0);
                                        }
                                        countdownStep++;
                                        break countdownDone;
                                    case 2:
                                        countdownStep++;
                                        countdownTime = 0;
                                        break countdownDone;
                                    case 3:
                                        ambientLevel = 500;
                                        if (playerCar.lightState != -1) {
                                            playerCar.lightState = 0;
                                        }
                                        if (raceConfig[4] == 0) {
                                            zoomLimit = 4096;
                                            zoomTarget = 4096;
                                        }
                                        countdownTime = 0;
                                        countdownStep++;
                                        introMessageDone = 0;
                                        break countdownDone;
                                    case 4:
                                        {
                                            ambientLevel = 500;
                                            if (zoom < zoomLimit) {
                                                countdownTime = 0;
                                                if ((zoom += frameDelta >> 1) > zoomLimit) {
                                                    zoom = zoomLimit;
                                                }
                                                zoomSmoothed = zoom;
                                            }
                                            introScroll += frameDelta >> 1;
                                            if (careerMode && GameTables.challengeTextIds[gameMode][0] != -1 && introMessageDone == 0) {
                                                // In career modes that have an intro text, the
                                                // countdown holds at step 4 until key 15 or 6 sets
                                                // introMessageDone. The zoom keeps easing in at half
                                                // rate meanwhile.
                                                break countdownDone;
                                            }
                                            countdownTime = 0;
                                            countdownStep++;
                                            GameData.playSound(9, 0, 1);
                                            break countdownDone;
                                        }
                                    case 5:
                                        ambientLevel = 500;
                                        light = 0;
                                        if (countdownTime > 4915 && !GameData.isPlaying(0)) {
                                            countdownTime = 0;
                                            countdownStep++;
                                            GameData.rewindSound(0);
                                            GameData.playSound(9, 0, 1);
                                            // This plain break leaves only the switch, not
                                            // countdownDone. On the frame step 5 ends, the light-1
                                            // block below runs at once; countdownTime was just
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
                                        if (countdownTime >= 4915 && !GameData.isPlaying(0)) {
                                            startRaceClock();
                                            light = -1;
                                            playerCar.speed = 0;
                                            // 10000 units is about 2.4 s of race time, during
                                            // which screen 108 restarts race music if channel 0
                                            // falls silent.
                                            musicTimer = 10000;
                                            int reaction;
                                            // Subtraction binds tighter than the shift, so this is
                                            // ((countdownEnd - Clock.ticks) << 12) / 512, which is
                                            // the tick difference times 8. The accepted range
                                            // 2048..4096 therefore means a difference of 256 to
                                            // 512 ticks, and only then is zoomTarget reset to
                                            // 4096.
                                            if ((reaction = (countdownEnd - Clock.ticks << 12) / 512) >= 2048 && reaction <= 4096) {
                                                zoomTarget = 4096;
                                            }
                                            changeMenu(108);
                                            prepareRace();
                                            setupTrack(0, trackId);
                                            if (!isRaceOption(2)) {
                                                setRaceCamera(1);
                                            }
                                            GameData.playSound(raceMusic = pickRaceMusic(), 0, 1);
                                            break countdownDone;
                                        }
                                        light = 3;
                                        break countdownDone;
                                    default:
                                        break countdownDone;
                                }
                                ambientLevel = 500;
                                light = 1;
                                if (countdownTime <= 4915 || GameData.isPlaying(0)) {
                                    break countdownDone;
                                }
                                countdownTime = 0;
                                countdownStep++;
                                GameData.rewindSound(0);
                                GameData.playSound(9, 0, 1);
                            }
                            if (playerCar.lightState != -1) {
                                playerCar.lightState = 1;
                            }
                            light = 2;
                            if (countdownTime > 4915 && !GameData.isPlaying(0)) {
                                countdownTime = 0;
                                countdownStep++;
                                light = -1;
                                GameData.playSound(10, 0, 1);
                            }
                        }
                        renderScene();
                        renderHud();
                        sprites[31].paintFrame(bufferGfx, 8, 1, 238, 0);
                        if (light != -1 && playerCar.lightState != -1) {
                            sprites[29].paintFrame(bufferGfx, light, 160, 60, 0);
                        }
                        if (careerMode && GameTables.challengeTextIds[gameMode][0] != -1 && countdownStep == 4) {
                            bufferGfx.setColor(16777215);
                            Sprite.fillRect(bufferGfx, 0, 37, 320, 47);
                            GameData.drawFrame(bufferGfx, 0, 38, 320, 45, 16711680, 0);
                            fonts[0].setPalette(1);
                            drawWrappedText(wrapText(GameData.getString(GameTables.challengeTextIds[gameMode][0]), 0, 308), 0, 160, 60, 3);
                            if (frameCounter % 8 < 3) {
                                bufferGfx.setColor(4144959);
                                Sprite.fillRect(bufferGfx, 65, 211, 190, 25);
                                fonts[0].setPalette(1);
                                drawStringId(46, 0, 160, 224, 3);
                            }
                            if (keysPressed[15] > 0 || keysPressed[6] > 0) {
                                introMessageDone = 1;
                            }
                        }
                        if (countdownStep > 4) {
                            setSoftKeys(-1, -1, false);
                        }
                        break;
                    }
                case 112:
                    bufferGfx.setColor(0);
                    setClip(0, 0, 320, 240);
                    if ((respawnDelay -= frameDelta) < 0) {
                        playerCar.placeAt(playerCar.lap, playerCar.segment, playerCar.laneOffset, 0);
                        // trackSegments holds shorts, so the & promotes each one to int with sign
                        // extension. The mask keeps only bits 12 to 15, so a segment whose top
                        // nibble is 0x8 compares equal to 32768 (0x8000) even though the short
                        // itself is negative. The loop moves the respawn point forward 1024 at a
                        // time past every such segment, so at least one later segment must have a
                        // different top nibble.
                        while ((trackSegments[playerCar.segment] & 0xf000) == 32768) {
                            playerCar.advance(1024);
                        }
                        savedRpm = playerCar.rpm;
                        playerCar.crashed = false;
                        playerCar.offRoad = false;
                        playerCar.crashTimer = 0;
                        Car.boostTimer = 0;
                        Car.boostTarget = -1;
                        Car.resetEffects();
                        // The chase car is put 5120 along from the player and fully stopped, so it
                        // does not resume at its old speed.
                        if (chaseEnabled && chaseCar.active) {
                            chaseCar.placeAt(playerCar.lap, playerCar.segment, playerCar.laneOffset, 5120);
                            chaseCar.speed = 0;
                            chaseCar.rpm = 0;
                            chaseCar.steering = 0;
                            chaseCar.resetState();
                        }
                        if (rivalEnabled) {
                            rivalCar.active = false;
                        }
                        // 16384 units gives about 4 s of invincibility after respawn.
                        invincibleTime = 16384;
                        clearKeyBuffers();
                        restoreNextScreen();
                    }
                    break;
                default:
                    break;
            }
            tickCount++;
        } catch (Throwable t) {
            // Every checked exception from this frame, including InterruptedException from
            // Thread.sleep on screen 42, leaves through here as an unchecked throw. Screens
            // wrapped in their own try/catch only print the trace and finish the frame normally.
            throw rethrowUnchecked(t);
        }
    }
}
