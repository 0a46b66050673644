import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] levelYs = {78, 1, 4, 2, 3, 5, 6};
    private static int[] animFrames3 = new int[]{7, 8};
    static Graphics graphics = null;
    private static byte[] dataBuf;
    private static byte[] stateBytes;
    private static int frameDelta = 0;
    private static boolean dirty;
    static int frameDelta2;
    private static byte[] dataBuffer;
    private static boolean[] flags;
    static int gameMode;
    static boolean paused;
    static int[] counters;
    private static int hudCooldown;
    private static int scrollX;
    private static int hitTarget;
    static Sprite[] sprites;
    private static Graphics bannerGraphics;
    private static Sprite[] fonts;
    private static boolean flagC;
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
    static int bodyHeight;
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
    static int offsetX;
    static int trackLength;
    static int[] enemyX;
    static int[] enemyY;
    static int[] curveOffsets;
    static Body player;
    static Body bossTarget;
    static Body bossRef;
    static int bossTimer;
    private static int difficultyTier;
    static int difficulty3;
    static boolean mutedSound;
    private static int scrollTargetX;
    private static int pendingCount;
    private static int scrollTargetY;
    private static int scrollStartX;
    private static int scrollActive;
    private static int scrollSpeed;
    private static int lastScore;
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
    private static int lastCount;
    private static int scale;
    private static int viewBottom;
    static boolean crashed;
    private static String bannerText3;
    private static int bannerAlpha;
    private static int bannerFrame;
    private static int lifeCount;
    private static int lifeCountPrev;
    private static int cursorRow;
    private static Cursor cursor2;
    private static int menuCount3;
    private static int[] hitCounts;
    private static int redrawFlag;
    private static boolean autoRestart;
    static boolean hasPartner;
    private static int currentValue;
    private static int menuIndex2;
    public static boolean hasSaveSlot;
    private static StringBuffer textBuffer;

    static int flashTimer;
    private static void updateGame(int dt) {
        if(player.segment != lastTrack) {
            lastTrack = player.segment;
        }

        switch(gameState) {
        case 1:
            fadeTimer -= dt;
            fadeStep = 0 * fadeTimer / 800;
            if(fadeTimer <= 0) {
                fadeTimer = 0;
                setState(2);
            }
            break;
        case 2:
            if((drawFlags & 8) != 0) {
                int delta = frameDelta;
                if(player.finished) {
                    crashed = false;
                    Body.onFinish();
                } else {
                    // Progress scaled to 0..scale and capped at scale; progress 50 of 200 with
                    // scale 100 gives 25.
                    lastCount = Body.progress * scale / Body.total;
                    if(lastCount > scale) {
                        lastCount = scale;
                    }

                    if(Body.bestCount > 0){
                            viewBottom = Body.bestProgress * scale / Body.total;
                    }else{
                        viewBottom = lastCount;
                    }
                }
            }

            // lifeCount counts up toward lifeCountPrev by cursorRow per frame and never passes it;
            // for example, 90 toward 100 in steps of 4 gives 94, 98, then 100.
            if((drawFlags & 0x10) != 0 && lifeCountPrev > lifeCount && (lifeCount += cursorRow) > lifeCountPrev) {
                lifeCount = lifeCountPrev;
            }

            if((drawFlags & 0x800) != 0 && !paused) {
                if(player.distance < player.finishDistance) {
                    timeoutFired = false;
                    timerDeadline = 0L;
                }

                if(player.airHeight <= 0) {
                    crossCount = 0;
                }

                if(lastTimer == -1) {
                    lastTimer = bossTimer;
                }

                if(player.bonusState == 0) {
                    eventCount = 0;
                }

                // One branch runs per frame, in this order: a skipped frame, a lower bossTimer, an
                // airborne segment change, a bonus segment change, then the finish timeout.
                if(skipNext) {
                    skipNext = false;
                } else if(bossTimer < lastTimer) {
                    lastTimer = bossTimer;
                    showMessage(0, new StringBuffer().append(GameUtil.text(32)).append("\\0").toString(), Config.messageTime, 50, 1);
                } else if(player.airHeight > 0 && !player.finished) {
                    if(player.segment != lastNodeB) {
                        lastNodeB = player.segment;
                        ++crossCount;
                        showMessage(1, "", Config.messageTime, 50, 2);
                    }
                } else if(player.bonusState != 0) {
                    // lastNodeA makes the bonus message fire once per segment; points are 100 past
                    // bufferSize and 50 otherwise.
                    if(player.segment != lastNodeA) {
                        lastNodeA = player.segment;
                        ++eventCount;
                        ++streak;
                        int points = player.distance > bufferSize?100:50;
                        showMessage(2, "", Config.messageTime, points, 2);
                    }
                } else if(player.distance >= player.finishDistance && !timeoutFired) {
                    // The deadline is set on the first frame at or past finishDistance; dropping
                    // back below it clears the deadline, so the message needs three seconds held
                    // past that distance.
                    if(timerDeadline == 0L) {
                        timerDeadline = System.currentTimeMillis() + 3000L;
                    }

                    if(System.currentTimeMillis() >= timerDeadline) {
                        timeoutFired = true;
                        showMessage(3, "", Config.messageTime, 50, 1);
                    }
                }

                // When the timer runs out, collected points are paid out and priority drops to -1,
                // so the next message of any priority is accepted.
                if(messageTimer > 0) {
                    messageTimer -= frameDelta2;
                } else {
                    if((drawFlags & 16) != 0 && messageDelay > 0) {
                        addScore(messageDelay);
                        messageDelay = 0;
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
                if((stage = Body.stage) < 1) {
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
                scrollX = interpolate(hitTarget, scrollX, step * 5);
                // distance before the checkpoint at which the scroll starts to wobble
                int margin = Body.stage == 0?4096:(player.checkpoints[Body.stage] - (Body.stage == 1?player.checkpoints[Body.stage - 1]:player.checkpoints[Body.stage - 1] - (player.checkpoints[Body.stage - 1] - player.checkpoints[Body.stage - 2]) >> 1)) * 6 / 100;
                if(player.distance >= end - margin) {
                    // For non-negative difficulty3 this adds a multiple of 8 from 0 to 56;
                    // difficulty3 9 gives 72 % 64 = 8.
                    scrollX += (difficulty3 << 3) % 64;
                }

                // This branch runs only when GameUtil.random(scale) returns 0.
                if(isInView()) {
                    Cursor cursor = cursor2;
                    // A negative tick stops the animation, and a zero frame duration holds the
                    // current frame.
                    if(cursor.tick >= 0) {
                        int duration;
                        if((duration = cursor.animation.frameDuration(cursor.sequence, cursor.frame)) != 0) {
                            ++cursor.tick;
                            if(duration <= cursor.tick) {
                                cursor.tick = 0;
                                ++cursor.frame;
                                // Past the last frame the animation wraps to frame 0 unless
                                // holdLast is set, which ends this update here.
                                if(cursor.frame >= cursor.animation.frameCount(cursor.sequence)) {
                                    if(cursor.holdLast) {
                                        cursor.sequence = (short)(cursor.animation.frameCount(cursor.sequence) - 1);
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
            fonts[0].drawString(graphics, new StringBuffer().append("").append(toScreenUnits(0)).toString(), x + 50, y + 14, 20);
        }

        if((distance = toScreenUnits(player.distance)) < 0) {
            distance = 0;
        }

        // Past 30, changes under 10 from lastScore are not redrawn unless dirty.
        if(distance > 30 && Math.abs(distance - lastScore) < 10 && !dirty) {
            return;
        }

        if(dirty || 0 != redrawFlag) {
            Sprite.setClip(graphics, x + 50, y + 2 - 2, 20, sprites[46].frameHeight(25) / 2);
            sprites[46].drawFrame(graphics, 25, x, y, 0);
            fonts[0].drawString(graphics, "" + toScreenUnits(0), x + 50, y + 2, 20);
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
                GameUtil.text(titleId);
            }

            GameUtil.text(15);
        } catch (Exception e) {
            ;
        }

        return top;
    }

    private static void drawSoundIcon() {
        // The icon is hidden only while paused with a save slot present.
        if(paused && hasSaveSlot) {
            return;
        }

        sprites[31].drawFrame(graphics, 8, 1, 238, 0);
    }

    private static void drawMenuRows(int x, int y) {
        for(int row = 0; row < menuCount3; ++row) {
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

    private static void drawMenuList(int x, int y) {
        int first = 0;
        // The list always draws at 238,21 whatever x and y are. Past tier 2 it starts at row 1 so
        // the current row stays on screen.
        drawMenuRows(238, 21);
        if(difficultyTier > 2) {
            first = 1;
        }

        for(int row = first; row < first + menuCount3; ++row) {
            if(difficultyTier == row) {
                graphics.setColor(16711680);
                fillRect(238, 21 + (row - first) * 14, 12, 14);
                fonts[0].setColorIndex(2);
                fonts[0].drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), 238 + 6, 21 + 1 + (row - first) * 14, 1 | 16);
                formatValue(currentValue, true, true, false);
                fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 238 + 15, 21 + 1 + (row - first) * 14, 4 | 16);
                fonts[0].setColorIndex(1);
            } else {
                int value;
                // currentValue is shown at difficultyTier, and later rows read one entry back,
                // shifting down; with hitCounts 50,40,30 and tier 1, the rows show 50, the value,
                // 40, 30.
                if(difficultyTier < row) {
                    value = hitCounts[row - 1];
                } else {
                    value = hitCounts[row];
                }

                fonts[0].drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), 238 + 6, 21 + 1 + (row - first) * 14, 1 | 16);
                formatValue(value, true, true, false);
                fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 238 + 15, 21 + 1 + (row - first) * 14, 4 | 16);
            }
        }
    }

    private static void drawValueList(int x, int y) {
        int value = 0;
        int notListed = 1;
        drawMenuRows(278, 21);
        int first;
        if(difficultyTier > 2) {
            first = 1;
        } else {
            first = 0;
        }

        // If menuIndex2 is already among the first menuCount3 entries, later rows are not shifted.
        for(int row = 0; row < menuCount3; ++row) {
            if(menuIndex2 == hitCounts[row]) {
                notListed = 0;
            }
        }

        for(int row = first; row < first + menuCount3; ++row) {
            if(row >= difficultyTier) {
                if(row == difficultyTier) {
                    value = menuIndex2;
                } else if(notListed != 0) {
                    value = hitCounts[row - 1];
                } else {
                    value = hitCounts[row];
                }
            } else {
                value = hitCounts[row];
            }

            if(difficultyTier == row) {
                graphics.setColor(16711680);
                fillRect(278, 21 + (row - first) * 14, 12, 14);
                fonts[0].setColorIndex(2);
            }

            fonts[0].drawString(graphics, new StringBuffer().append("").append(row + 1).toString(), 278 + 6, 23 + (row - first) * 14, 1 | 16);
            fonts[0].drawString(graphics, new StringBuffer().append("").append(value).toString(), 278 + 20, 23 + (row - first) * 14, 4 | 16);
            fonts[0].setColorIndex(1);
        }

    }

    private static void resetMessages() {
        messagePriority = -1;
        messageTimer = 0;
        messageDelay = 0;
        eventCount = 0;
        messageTicks = 0;
        messageKind = -1;
        // -1 makes the next update take bossTimer as the new baseline.
        lastTimer = -1;
        timerDeadline = 0L;
        lastNodeB = 0;
        streak = 0;
        crossCount = 0;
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
            if((drawFlags & 0x10) != 0 && messageDelay > 0) {
                addScore(messageDelay);
            }

            messageDelay = 0;
        }

        messageKind = kind;
        messageTicks = 0;
        messageDelay += points;
        messageTimer = duration;
        messagePriority = priority;
    }

    public static boolean isInView() {
        return 0 == GameUtil.random(scale);
    }

    public static void showBanner(String text, int x, int y) {
        bannerText3 = text;
        bannerAlpha = 8192;
        bannerFrame = 0;
        if(bannerText3 != null) {
            GameUtil.fillGradient(bannerGraphics, 0, 0, 320, 30, 16711680, 0);
            bannerGraphics.setColor(16777215);
            // The rectangle starts at -3 so its left edge falls outside the 320 px banner.
            bannerGraphics.drawRect(-3, 0, 323, 29);
            bannerText3 = fitText(bannerText3, 0, 310);
            fonts[0].drawString(bannerGraphics, bannerText3, 160, 15, 3);
        }

    }

    private static void addScore(int points) {
        // Points go to the target that lifeCount counts up to, not to lifeCount itself.
        lifeCountPrev += points;
    }

    private static void drawScoreLabel(int x, int y) {
        graphics.setColor(colorPrimary);
        fillClipRect(x - 55, y - 2, 55, 13);
        fonts[1].drawString(graphics, new StringBuffer().append(lifeCount).append(GameUtil.text(40)).toString(), x, y, 8 | 16);
    }

    private static int interpolate(int a, int b, int t) {
        int unit = 4096;
        int zero = 0;
        int weight = t;
        int start = a;
        int end = b;
        // weight is clamped to [0, 4096] (12-bit fixed point)
        return start + GameUtil.mulFixed(GameUtil.min(GameUtil.max(t, 0), 4096), end - start);
    }

    private static void updatePlayers(int dt) {
        mutedSound = false;

        if (lastScore != 0 ) {

            boolean signChanges = false;
            if(enemyX[player.segment] != 0) {
                // Sound is muted when the current segment bends and each of the next 8 segments
                // bends the same way (product above 0). The index wraps with trackLength.
                for(int ahead = 1; ahead <= 8; ++ahead) {
                    int curve = enemyX[(player.segment + ahead) % trackLength];
                    if(enemyX[player.segment] * curve <= 0) {
                        signChanges = true;
                        break;
                    }
                }

                if(!signChanges) {
                    mutedSound = true;
                }
            }
        } else {
            Body.targetIndex = -1;
        }

        // All bodies move before any collision or steering check, so those checks see this frame's
        // positions.
        player.updateInput(dt);
        player.move(dt);
        if(hasPartner) {
            bossTarget.updatePartner(dt);
            bossTarget.move(dt);
        }

        if(autoRestart) {
            bossRef.updateRival(dt);
            bossRef.move(dt);
        }

        player.checkCollisions();
        if(!player.finished) {
            if(autoRestart && bossRef.active) {
                bossRef.checkCollisions();
                bossRef.steer();
            }

            if(hasPartner && bossTarget.active) {
                bossTarget.steer();
            }
        }

        if(autoRestart) {
            if(!paused) {
                bossTimer = bossRef.place;
                // bossTimer is the rival's place plus one while the rival is active and its gap to
                // the player is above -100.
                if(bossRef.active && bossRef.gapTo(player) > -100) {
                    ++bossTimer;
                }
            }
        } else {
            bossTimer = 0;
        }

        // A changed bossTimer marks the HUD dirty and fires event 19; flashTimer restarts only
        // when the value went up.
        if(hudCooldown != bossTimer) {
            drawFlags |= 1;
            if(hudCooldown < bossTimer) {
                flashTimer = 0;
            }

            hudCooldown = bossTimer;
            GameUtil.triggerEvent(19, 0, 1);
        }

        bodyHeight = (baseHeight >> 1) + 110;
        zeroFlag = 0;
        // Eases toward the player's airHeight by dt*5/4096 per frame, clamped to the whole gap; dt
        // 40 closes about 5 percent.
        cameraHeight += Math.min(Math.max(dt * 5, 0), 4096) * (player.airHeight - cameraHeight) >> 12;
        segmentIndex = player.segment;
        // A negative result puts the camera in the previous segment, so 1024 is added and the
        // index steps back with wrap; segmentOffset 300 and baseTilt 0 give -400, which becomes
        // 624.
        if((cameraPitchY = player.segmentOffset - (700 + baseTilt)) < 0) {
            cameraPitchY += 1024;
            --segmentIndex;
            if(segmentIndex < 0) {
                segmentIndex += trackLength;
            }

            segmentIndexA = -(enemyX[player.segment] * player.segmentOffset) >> 10;
            cameraRoll = player.sideOffset;
            // The sine table has 2048 steps per turn, so 512 minus an angle reads the cosine;
            // indices are masked to 2047.
            cameraRoll -= GameUtil.sineTable[512 - segmentIndexA & 2047] << 10 >> 12;
            cameraRoll -= GameUtil.sineTable[512 - (segmentIndexA + enemyX[player.segment]) & 2047] * player.segmentOffset >> 12;
        } else {
            segmentIndexA = enemyX[player.segment] * (1024 - player.segmentOffset) >> 10;
            cameraRoll = player.sideOffset;
            cameraRoll -= GameUtil.sineTable[512 - segmentIndexA & 2047] * player.segmentOffset >> 12;
        }

        cameraAngle += Math.min(Math.max(dt * 3, 0), 4096) * (enemyY[segmentIndex] - cameraAngle) >> 12;
        int position = cameraY2 + (enemyX[player.segment] * player.segmentOffset >> 10);
        // The angle is wrapped to one turn and scaled to the 320 pixel width; a value of 1024
        // gives 160.
        projX = 320 * ((position << 7) / cameraMinX & 2047) >> 11;
        cameraX = 320 * ((position << 7) / cameraMinY & 2047) >> 11;
        position = scrollX2 + (enemyY[player.segment] * player.segmentOffset >> 10);
        int nearTilt = (GameUtil.sineTable[512 - cameraAngle & 2047] << 13) / cameraMinX >> 12;
        int farTilt = (GameUtil.sineTable[512 - cameraAngle & 2047] << 13) / cameraMinY >> 12;
        screenX = centerX + (position << 2) / cameraMinX + baseHeight + nearTilt;
        sceneBottom = centerY + (position << 2) / cameraMinY + baseHeight + farTilt;
        int step = dt;
        // screen shake, alternating direction every frame while it fades out
        if(!flagC && pendingCount > 0) {
            // Shake strength falls with pendingCount, scaled by 4096; scrollActive flips sign so
            // the offset alternates, and the origin returns to 0,0 once pendingCount runs out.
            int strength = (pendingCount * scrollSpeed << 12) / scrollTargetX;
            setOrigin((scrollTargetY * strength >> 12) * scrollActive, (scrollStartX * strength >> 12) * scrollActive);
            scrollActive = -scrollActive;
            if((pendingCount -= step) <= 0) {
                setOrigin(0, 0);
            }
        }
    }
}
