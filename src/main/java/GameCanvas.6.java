import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] hudOffsets = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] menuOrder = {78, 1, 4, 2, 3, 5, 6};
    static Graphics graphics = null;
    private static long lastTick = -1L;
    private static byte[] recordData;
    static boolean initialized = false;
    private static int frameCounter;
    private static boolean fullRedraw;
    private static boolean redrawPending;
    static int deltaTime;
    private static Sprite trackSprite;
    private static byte[] levelBytes;
    private static boolean vibration;
    private static boolean[] unlocked;
    static int gameMode;
    static boolean paused;
    static int[] settings;
    private static boolean boostOn;
    private static int currentGear;
    private static int shownGear;
    static Sprite[] sprites;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static Image messageImage;
    private static Graphics messageGraphics;
    private static int[] spriteIds;
    private static Sprite[] fonts;
    static Sprite carSprite;
    private static int loadingStage;
    static int currentTrack;
    private static int[] trackTable;
    private static Image backgroundImage;
    private static Sprite backgroundSprite;
    private static int hudColor;
    private static Image[][] tileImages;
    static int currentCar;
    private static short[] tileMap;
    static int mapWidth;
    static int mapHeight;
    static int tileCount;
    static int[] checkpointX;
    static int[] checkpointY;
    static byte[] checkpointFlags;
    static int racerCount;
    private static byte[] layerFlags;
    private static short[][][] trackSegments;
    static short[][] trackPoints;
    private static int[] objectTable;
    private static int[][] objectData;
    private static byte[] objectTypes;
    static short[][] leftEdges;
    static short[][] rightEdges;
    static int[] segmentX;
    static int[] segmentY;
    static int[] segmentZ;
    static byte[] segmentTypes;
    static short[] roadX;
    static short[] roadY;
    static byte[] roadFlags;
    private static int[] projX;
    static int[] projY;
    static int[] projZ;
    static int[] screenX;
    static int[] screenY;
    static int[] screenW;
    static int[] segmentScale;
    private static int[] clipTop;
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipRight;
    private static short[] sceneryIds;
    private static Body[][] sceneryBodies;
    private static short[] propIds;
    private static Body[][] propBodies;
    private static int[] propX;
    private static int[] propY;
    private static int[] propZ;
    private static int[] propTypes;
    private static short[] propWidths;
    private static short[] propHeights;
    private static int[] pathX;
    private static int[] pathY;
    private static int[] pathZ;
    static Body player;
    static Body rival;
    static Body ghost;
    static Body[] opponents;
    static int racePosition;
    private static int medalLevel;
    static int totalLaps;
    private static int shakeDuration;
    private static int shakeTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeStep;
    private static int shakePriority;
    private static int translateX;
    private static int translateY;
    private static int bonusId;
    private static int bonusTimer;
    private static int bonusFrame;
    private static int displayedSpeed;
    private static boolean hudDrawn;
    public static int hudFlags;
    private static int hudSlideSpeed;
    private static int hudSlide;
    private static int hudState;
    private static int bestPosition;
    private static int energyValue;
    private static int energyMax;
    private static int boostValue;
    private static int boostMax;
    private static int energyBar;
    private static int boostBar;
    private static int barWidth;
    private static int drawnEnergyBar;
    private static int energyTarget;
    private static int boostTarget;
    static boolean exactSpeed;
    private static String message;
    private static int messageDuration;
    private static int messageTime;
    private static int counterValue;
    private static int counterStart;
    private static int drawnCounter;
    private static int[] digitFrames;
    private static SpriteNode hudNode;
    private static int timeLimit;
    private static int[] medalTargets;
    private static boolean hasGhost;
    static boolean hasRival;
    private static int courseIndex;
    private static int elapsedTime;
    private static int remainingCount;
    private static boolean compactHud;
    private static boolean timeWarnings;
    static int defaultHudFlags;
    private static StringBuffer textBuffer;

    // Drops every reference to the level's data so the garbage collector can reclaim it.
    private static void unloadGame() {
        trackTable = null;
        hudState = 0;
        GameUtil.stopSound(0);
        GameUtil.closeSound(0);
        // Each sound slot from 1 to 21 is unloaded in its own try, so one failing slot does not
        // stop the rest from being released.
        for (int i = 1; i < 22; i++) {
            try {
                GameUtil.unloadSound(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        projX = null;
        projY = null;
        projZ = null;
        screenX = null;
        screenY = null;
        screenW = null;
        segmentScale = null;
        clipTop = null;
        clipBottom = null;
        clipLeft = null;
        clipRight = null;
        sceneryIds = null;
        propIds = null;
        // Inner slots are nulled before the outer array is dropped, so no other reference to the
        // outer array keeps the rows reachable.
        if (sceneryBodies != null) {
            for (int i = 0; i < sceneryBodies.length; i++) {
                sceneryBodies[i] = null;
            }
            sceneryBodies = null;
        }
        if (propBodies != null) {
            for (int i = 0; i < propBodies.length; i++) {
                propBodies[i] = null;
            }
            propBodies = null;
        }
        propX = null;
        propY = null;
        propZ = null;
        backgroundImage = null;
        backgroundSprite = null;
        checkpointX = null;
        checkpointY = null;
        checkpointFlags = null;
        propTypes = null;
        propWidths = null;
        propHeights = null;
        segmentX = null;
        segmentY = null;
        tileMap = null;
        if (leftEdges != null) {
            for (int i = 0; i < leftEdges.length; i++) {
                leftEdges[i] = null;
            }
            leftEdges = null;
        }
        if (rightEdges != null) {
            for (int i = 0; i < rightEdges.length; i++) {
                rightEdges[i] = null;
            }
            rightEdges = null;
        }
        segmentTypes = null;
        roadX = null;
        roadY = null;
        roadFlags = null;
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                if (tileImages[i] != null) {
                    for (int j = 0; j < tileImages[i].length; j++) {
                        tileImages[i][j] = null;
                    }
                }
                tileImages[i] = null;
            }
            tileImages = null;
        }
        layerFlags = null;
        trackPoints = null;
        if (trackSegments != null) {
            for (int i = 0; i < trackSegments.length; i++) {
                if (trackSegments[i] != null) {
                    for (int j = 0; j < trackSegments[i].length; j++) {
                        trackSegments[i][j] = null;
                    }
                    trackSegments[i] = null;
                }
            }
            trackSegments = null;
        }
        pathX = null;
        pathY = null;
        pathZ = null;
        Body.vertexCache = null;
        Body.edgeCache = null;
        Body.faceCache = null;
        carSprite = null;
        if (player != null) {
            player.release();
            player = null;
        }
        // The rival and ghost are released only when their mode flags are set; otherwise the
        // references are left untouched.
        if (hasRival && rival != null) {
            rival.release();
            rival = null;
        }
        if (hasGhost && ghost != null) {
            ghost.release();
            ghost = null;
        }
        if (opponents != null) {
            for (int i = 0; i < opponents.length; i++) {
                if (opponents[i] != null) {
                    opponents[i].release();
                    opponents[i] = null;
                }
            }
            opponents = null;
        }
        if (Body.instances != null) {
            for (int i = 0; i < Body.instances.length; i++) {
                Body.instances[i] = null;
            }
            Body.instances = null;
        }
        spriteIds = null;
        if (spriteData != null) {
            for (int i = 0; i < spriteData.length; i++) {
                spriteData[i] = null;
            }
            spriteData = null;
        }
        if (spriteImages != null) {
            for (int i = 0; i < spriteImages.length; i++) {
                spriteImages[i] = null;
            }
            spriteImages = null;
        }
        messageImage = null;
        messageGraphics = null;
        GameUtil.clearCache();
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
        objectTable = null;
        objectTypes = null;
        objectData = null;
        Body.templates = null;
        // Runs after all references are cleared so the collector can reclaim the whole level at
        // once.
        System.gc();
    }

    // Runs one loading step per call; returns true once the last step is done.
    private static boolean loadNext() {
        // Collects before every step so each step's allocations start from as much free heap as
        // possible.
        System.gc();
        switch (loadingStage) {
            // Stages 0 and 2 fall to the default branch and only advance the counter.
            case 1:
                loadLevelData();
                break;
            case 3:
                {
                    GameUtil.loadPack("/4");
                    break;
                }
            case 4:
                trackSprite = new Sprite();
                trackSprite = loadSprite(1, false, 0, -1);
                break;
            case 5:
                {
                    GameUtil.loadPack("/5");
                    break;
                }
            case 6:
                preloadSprites(31, true);
                break;
            // The last stage returns without advancing loadingStage, so a further call would run
            // stage 7 again.
            case 7:
                preloadSprites(35, true);
                return true;
            default:
                break;
        }
        loadingStage++;
        return false;
    }

    private static int rollVariant() {
        return GameUtil.randomRange(1, 5);
    }

    // A new shake replaces the running one only if that one is over or has no higher priority.
    static void startShake(int duration, int amplitudeX, int amplitudeY, int priority) {
        // Equal priority counts as "not higher", so a new shake of the same priority restarts the
        // running one.
        if (shakeTimer <= 0 || shakePriority <= priority) {
            shakeDuration = duration;
            shakeX = amplitudeX;
            shakeY = amplitudeY;
            shakePriority = priority;
            // The step restarts at 1 and the timer at the full duration for every accepted shake.
            shakeStep = 1;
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
        // translateX/Y hold the absolute offset. Example: from (3,2), translateTo(0,0) translates
        // by (-3,-2).
        graphics.translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
    }

    private static void resetClip() {
        setClip(0, 0, 320, 240);
    }

    private static void setClip(int x, int y, int width, int height) {
        // Screen coordinates are turned into the translated space by subtracting the current
        // offset.
        Sprite.setClip(graphics, 0 - translateX, y - translateY, 320, height);
    }

    private static void initHud(int mode, int flags) {
        hudFlags = flags;
        // The state is set before 0x800 is added, and the bars start at 0, so they grow toward
        // their targets.
        setHudState(0);
        hudFlags |= 0x800;
        barWidth = sprites[45].getFrameWidth(0);
        sprites[45].loadFrame(0);
        int energyPercent = percent(energyValue, energyMax, 2048) * 3;
        int boostPercent = percent(boostValue, boostMax, 2048);
        // A percentage becomes a pixel length. Example: boostPercent 50 with barWidth 80 gives
        // boostTarget 40.
        energyTarget = energyPercent * barWidth / 100;
        boostTarget = boostPercent * barWidth / 100;
        energyBar = 0;
        boostBar = 0;
        int step = 0;
        // The counter starts from zero in the fixed-point form returned by toFixedPoint.
        counterStart = counterValue = GameUtil.toFixedPoint(0);
        SpriteNode node = new SpriteNode(sprites[46], 0, 0, null);
        hudNode = node;
        int lastFrame = -1;
        int index = 0;
        SpriteNode created = node;
        node.animation = 0;
        created.frame = 0;
        created.frameId = created.sprite.getFrameId(created.animation, created.frame);
        created.finished = false;
    }

    private static void drawHud() {
        // While the HUD is in state 1, every section is redrawn each frame.
        if (hudState == 1) {
            hudDrawn = false;
        }
        translateTo(0, 0);
        setClip(0, 0, 320, 240);
        // After a full redraw the flags fall back to defaultHudFlags plus 0x800. fullRedraw is set
        // here so the static parts below are also drawn this frame.
        if (fullRedraw || !hudDrawn) {
            drawHudBackground();
            hudFlags = (hudFlags = defaultHudFlags) | 0x800;
            redrawPending = false;
            hudDrawn = false;
            fullRedraw = true;
        }
        drawHudFrame();
        // In state 0 only the frame is drawn, never the sections.
        if (hudState == 0) {
            return;
        }
        if ((hudFlags & 1) != 0 && gameMode != 1) {
            graphics.setColor(hudColor);
            if (gameMode != 4) {
                // racePosition is zero-based, so the first place uses frame 1.
                int place = racePosition + 1;
                sprites[46].drawFrame(graphics, place + 0, 275, 27, 0);
                if (fullRedraw || !hudDrawn) {
                    fonts[0].setPalette(1);
                    sprites[46].drawFrame(graphics, 37, 288, 27, 0);
                }
                int offset = 0;
                int racers;
                if (gameMode == 3 && player.lap != 0) {
                    // In mode 3 the shown racer count drops as the player's lap grows. Example:
                    // racerCount 6 and lap 2 give 5.
                    racers = racerCount - player.lap + 1;
                } else {
                    racers = racerCount;
                }
                if (fullRedraw || !hudDrawn || gameMode == 3) {
                    sprites[46].drawFrame(graphics, racers + 11, 298, 30, 0);
                }
            }
            clearHudFlag(1);
        }
        // The bar is drawn only when its fill changed or the HUD has not been fully drawn yet.
        if ((hudFlags & 8) != 0 && (energyBar != drawnEnergyBar || !hudDrawn)) {
            int top = 39;
            if (gameMode == 1 && compactHud) {
                top = 20;
            } else if (gameMode == 4) {
                top = 20;
            }
            int barY = top;
            int offset = 0;
            int fill = energyBar;
            sprites[45].setPalette(0);
            if (fullRedraw || !hudDrawn) {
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
            // screen. Example: barWidth 80 and fill 30 draw it at x = -50, so 30 pixels show.
            sprites[45].drawFrame(graphics, 1, 0 - (barWidth - fill), barY, 0);
            drawnEnergyBar = energyBar;
        }
        if ((hudFlags & 0x10) != 0) {
            if ((hudFlags & 0x4000) != 0) {
                if (counterValue != drawnCounter || !hudDrawn) {
                    drawRightPanel(319 + hudSlide, 1);
                    drawnCounter = counterValue;
                }
            } else if (counterValue != drawnCounter || !hudDrawn) {
                drawRightPanel(319 + hudSlide, 4);
                drawnCounter = counterValue;
            }
        }
        if ((hudFlags & 0x4000) != 0 && (hudFlags & 0x1000) != 0) {
            if ((hudFlags & 0x10) != 0) {
                drawLeftPanel(0 + hudSlide, 20);
            } else {
                drawLeftPanel(0 + hudSlide, 1);
            }
        }
        if ((hudFlags & 0x100) != 0) {
            int x = 0 + hudSlide;
            int y = 20;
            int left = x;
            if (!compactHud && gameMode != 4) {
                sprites[46].drawFrame(graphics, 25, left, 20, 0);
                formatTime(elapsedTime, true, true, false);
                fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), left + 3, 25, 0);
            }
        }
        if (gameMode == 1) {
            if (compactHud) {
                drawTimeBox(238, 21);
            } else {
                int target;
                if (medalLevel == 0) {
                    sprites[46].drawFrame(graphics, 38, 266, 33, 0);
                    target = medalTargets[0];
                } else if (medalLevel == 1) {
                    sprites[46].drawFrame(graphics, 39, 266, 33, 0);
                    target = medalTargets[1];
                } else {
                    sprites[46].drawFrame(graphics, 40, 266, 33, 0);
                    target = medalTargets[2];
                }
                fonts[0].setPalette(4);
                formatTime(target, true, false, false);
                graphics.setColor(hudColor);
                Sprite.fillRect(graphics, 280, 29, 40, 10);
                fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 283, 33, 6);
                fonts[0].setPalette(1);
            }
            // remaining is in toFixedPoint form; ">> 12" keeps its whole part. A course limit of
            // 60 fires the warning at 10, 30 and 50 left.
            if (timeWarnings) {
                int remaining = GameUtil.toFixedPoint(LevelData.courses[courseIndex][2]) - elapsedTime;
                fonts[0].setPalette(1);
                for (int i = 0; i < 3; i++) {
                    if (remaining >> 12 == LevelData.courses[courseIndex][2] / 3 * i + 10) {
                        showMessage(GameUtil.getText(51), 8192, 0);
                    }
                }
            }
        }
        if (gameMode == 4) {
            if (compactHud) {
                drawCountBox(278, 21);
            } else {
                int target;
                if (medalLevel > 2) {
                    sprites[46].drawFrame(graphics, 40, 250, 32, 0);
                    target = medalTargets[2];
                } else if (medalLevel > 1) {
                    sprites[46].drawFrame(graphics, 39, 250, 32, 0);
                    target = medalTargets[1];
                } else {
                    sprites[46].drawFrame(graphics, 38, 250, 32, 0);
                    target = medalTargets[0];
                }
                int tens = remainingCount / 10;
                int ones = remainingCount % 10;
                int offset = 0;
                if (tens > 0) {
                    sprites[46].drawFrame(graphics, tens + 0, 267, 28, 0);
                }
                int onesX = 267 + (3 + 2 * sprites[46].getFrameWidth(tens + 0));
                sprites[46].drawFrame(graphics, ones + 0, onesX, 28, 0);
                sprites[46].drawFrame(graphics, 37, 291, 27, 0);
                sprites[46].drawFrame(graphics, target + 10, 303, 30, 0);
            }
            int timeLeft;
            // The time left is clamped so it never shows a negative value.
            formatTime((timeLeft = timeLimit - elapsedTime) > 0 ? timeLeft : 0, true, true, false);
            sprites[46].drawFrame(graphics, 25, 0, 1, 0);
            fonts[0].setPalette(2);
            fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 2, 6, 0);
        }
        if (gameMode == 6) {
            // Shows the negated elapsed time, which becomes 0 once elapsedTime is no longer
            // negative.
            formatTime(-elapsedTime > 0 ? -elapsedTime : 0, true, true, false);
            fonts[0].setPalette(4);
            fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 160, 6, 17);
            fonts[0].setPalette(1);
        }
        if ((hudFlags & 0x200) != 0 && gameMode != 4) {
            int x = 0 + hudSlide;
            int y = 1;
            int left = x;
            int lap;
            // The shown lap stays within 1 to totalLaps: lap 0 shows as 1, and laps past the last
            // show as totalLaps.
            if ((lap = player.lap) == 0) {
                lap = 1;
            } else if (player.lap > totalLaps) {
                lap = totalLaps;
            }
            sprites[46].drawFrame(graphics, 27, left, 1, 0);
            String lapText = new StringBuffer().append(GameUtil.getText(20)).append(" ").append(lap).append(" / ").append(totalLaps).toString();
            fonts[0].drawString(graphics, lapText, left + 3, 6, 0);
            clearHudFlag(512);
        }
        if ((hudFlags & 0x1000) != 0) {
            int y = 1 + hudSlide;
            int x = 278;
            int speed = toDisplaySpeed(player.speed);
            int targetSpeed = toDisplaySpeed(player.targetSpeed);
            // Unless exactSpeed is set, a speed less than 10 above the target is shown as the
            // target.
            if (speed > targetSpeed && speed - targetSpeed < 10 && !exactSpeed) {
                speed = targetSpeed;
            }
            if (speed < 0) {
                speed = 0;
            }
            displayedSpeed = speed;
            sprites[46].drawFrame(graphics, 20, 278, y, 0);
            sprites[46].drawFrame(graphics, boostOn ? 22 : 23, 285, y + 3, 0);
            // Leading zeros are hidden. Example: 105 draws 1, 0 and 5, while 7 draws only the ones
            // digit.
            int hundreds = speed / 100;
            int tens = (speed - hundreds * 100) / 10;
            int ones = speed % 10;
            if (hundreds > 0) {
                // The extra node is drawn only at three-digit speeds, and only in the blink phase.
                if (isBlinkPhase()) {
                    SpriteNode node = hudNode;
                    int nodeY = y + 38;
                    int nodeX = 332;
                    SpriteNode moved = node;
                    node.x = nodeX;
                    moved.y = nodeY;
                    SpriteNode drawn;
                    if ((drawn = hudNode).animation >= 0) {
                        Graphics g = graphics;
                        SpriteNode current = drawn;
                        if (drawn.sprite != null) {
                            int drawX = current.x;
                            int drawY = current.y;
                            // Node positions are relative to their parents.
                            for (SpriteNode parent = current.parent; parent != null; parent = parent.parent) {
                                drawX += parent.x;
                                drawY += parent.y;
                            }
                            // A frame id is used first, then a whole animation, then a plain
                            // frame. A node with none of them draws nothing.
                            if (current.frameId >= 0) {
                                current.sprite.drawAnimationFrame(g, current.animation, current.frame, drawX, drawY, 0);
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
            shownGear = currentGear;
            clearHudFlag(4096);
        }
        if ((hudFlags & 0x2000) != 0) {
            int x = 160 - hudSlide;
            int y = 50;
            int center = x;
            if (bonusId > 0) {
                // The bonus text shows until bonusTimer runs out. Then animation 0 plays one frame
                // per call, and bonusId -1 hides it.
                if (bonusTimer > 0) {
                    sprites[29].drawFrame(graphics, 4, center, 50, 0);
                    fonts[0].setPalette(0);
                    fonts[0].drawString(graphics, getBonusText(bonusId), center, 54, 17);
                    bonusTimer -= deltaTime;
                } else {
                    int frameCount = sprites[29].getFrameCount(0);
                    sprites[29].drawAnimationFrame(graphics, 0, bonusFrame++, center, 50, 0);
                    if (bonusFrame >= frameCount) {
                        bonusId = -1;
                    }
                }
            }
        }
        if (message != null && !paused) {
            int delta = deltaTime;
            // A duration of 0 keeps the message until it is replaced. Time only accumulates while
            // the game is not paused.
            if (messageDuration > 0 && (messageTime += delta) >= messageDuration) {
                message = null;
                messageDuration = 0;
                messageTime = 0;
            }
            if (message != null) {
                drawMessageBackground(0, 0, 320, 240);
                Sprite.drawImage(graphics, messageImage, 160, 50, 17);
            }
        }
        // A lower index is a better place, so the message appears each time the player reaches a
        // new best place.
        if (racePosition < bestPosition) {
            bestPosition = racePosition;
            showMessage(GameUtil.getText(32), 8192, 0);
        }
        // Only once the HUD has settled are later frames limited to the parts that changed.
        if (hudState == 2) {
            hudDrawn = true;
        }
        // From frame 108 on, the HUD frame is drawn again on top of the sections.
        if (frameCounter >= 108) {
            drawHudFrame();
        }
    }

    private static void clearHudFlag(int flag) {
        // Flags are cleared only once the HUD has settled, so during states 0 and 1 the flagged
        // sections keep redrawing.
        if (hudState == 2) {
            hudFlags &= ~flag;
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
                hudSlide = 0;
                hudSlideSpeed = 800;
                break;
            case 2:
                hudSlide = 0;
                hudSlideSpeed = 0;
                break;
            default:
                break;
        }
        hudState = state;
    }
}
