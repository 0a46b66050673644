import javax.microedition.lcdui.Graphics;

/**
 * A car of the race: the player's (kind 0), the rival (1: a copy of the player's car in another colour,
 * standing for the opponent next to the player in the field), the partner (2) and traffic (4), with the
 * race state the HUD and the renderer read.
 *
 * Units: a segment of the track is 1024 long (about 43 m, 24 to the metre); segmentOffset runs 0..1023
 * within it, sideOffset across the road (0 the middle, + the right, the edges at +-GameCanvas.roadHalfWidth).
 * Speeds are m/s in 20.12 fixed point ("/6" gives km/h), times 1/4096 s (GameCanvas.frameTicks).
 *
 * The "/6" entry (GameCanvas.loadCar) as the cars use it: firstGearPull the first gear's pull in km/h a
 * second (20.12; each gear up pulls less); gripFactor the grip (4096 = 1; the curves push a car out less
 * the more it grips); speedTable in km/h: [1] the top speed (topSpeed), [2] the top speed boosting, [3]
 * off the road ([0] is not used: no car reverses); gearSpeeds the gear changes (a point not above the
 * ones before it is skipped); stats[0] durability (20.12: the player's car crashes when it runs into a car
 * 50 km/h times this slower than it); stats[2] = damageCoef, the part of its speed a bump costs a car, in
 * 1/10000; stats[4] steering, 10 units a second at full lock; stats[5] braking in km/h a second; stats[6] a
 * computer car's pace, % of the player's top speed; stats[7] the boost's extra pull in km/h a second;
 * stats[9] how far the car shoves another aside in a bump. The rest is not used.
 */
final class Body {
    /** The six tables of the player's "/6" entry; the race reads none of them. */
    static byte[][] bodyData;
    /** Per kind, the screen point {x, y} projectInColumn last projected the car to; drawBack and drawFront draw there. */
    static int[][] projectedPoints;
    static Sprite carSprite;
    static Sprite overlaySprite;
    static Sprite baseSprite;
    static Sprite shadowSprite;
    /** Caches of a car model. The cars are sprites and keep none, so these stay null; the loaders clear them. */
    static Object cached;
    static Object vertexCache;
    static Object edgeCache;
    static Object faceCache;
    static Object templates;
    /** The race's cars, the player's first (reset). */
    static Body[] instances;

    /**
     * Boost energy, in 1/4096 s of boost. maxEnergy is a full bar; energyCapacity the most it holds (the race
     * reset sets it, doubled in fast mode).
     */
    static int energy;
    static int maxEnergy = 12288;
    static int energyCapacity = 12288;
    /** The kind of the car the player's is in contact with, -1 none: one bump a contact. */
    static int lastCollision = -1;
    /** What is left of the player's boost (1/4096 s), and the speed it drives for (-1: no boost). */
    static int boostTimer;
    static int boostTarget = -1;
    /** The player's lap as a stage of player.checkpoints, 1 to lapCount. */
    static int playerLap = 1;
    /**
     * Per place of the rival (0 the leader; row 4 for 4 and on), {now, set}: the km/h it adds to 2/3 of the
     * top speed. GameCanvas sets them from the AI skill; "now" sinks while the rival runs far ahead.
     */
    static int[][] skillTable = new int[5][2];
    /** Read only by GameCanvas.updateHud; nothing in the race sets them. */
    static int bestCount;
    static int bestProgress;
    /** Zeroed by the race reset; nothing reads them. */
    static int countA;
    static int countB;

    /** 0 the player's, 1 the rival, 2 the partner, 4 traffic. */
    int kind;
    boolean active;
    int lap;
    /** lap before this frame's move: on the frame a lap ends, lastLap != lap. */
    int lastLap;
    int segment;
    int segmentOffset;
    int sideOffset;
    /** How far the car has come: (lap * trackLength + segment) * 1024 + segmentOffset. */
    int distance;
    /** The player's: the distance at the end of lap k + 1, and at the finish. */
    int[] checkpoints;
    int finishDistance;
    int speed;
    /** The speed the car makes for: its top speed, the boost's, off the road, or 0 (braking). */
    int targetSpeed;
    /** Revs through the gear, 0 to 1000 (GameCanvas idles the player's at 200 on the grid). */
    int rpm;
    /** -4096 full left to 4096 full right. */
    int steering;
    /** Speed across the road, units a second. The road holds the cars: speedY and airHeight stay 0. */
    int speedX;
    int speedY;
    int airHeight;
    /** 1 while the car boosts. */
    int boostState;
    boolean finished;
    boolean crashed;
    boolean offRoad;
    /** What is left of a crash (1/4096 s). */
    int crashTimer;
    /** The rival: the opponents ahead of it (the player not counted). */
    int place;
    /** The partner: the time it has been out of the race since the player's respawn took it off. */
    int sidelinedTime;
    /**
     * The camera view, a row of GameCanvas's view tables (viewCameraHeights, viewFocalLengths,
     * viewHorizonShifts): 0 and 1 on the grid and racing, 3 boosting; -1 shows no start lights.
     */
    int viewMode;

    int firstGearPull;
    int gripFactor;
    int[] speedTable = new int[4];
    int topSpeed;
    int[] gearSpeeds;
    short[] stats = new short[12];
    int damageCoef;
    byte variant;

    /** Where a computer car steers to across the road. */
    private int targetSide;
    /** The car's size on screen next to the player's (4096), from projectInColumn. */
    private int drawScale;
    /** The player's accelerator, latched on by 2/UP and off by 8/DOWN. */
    private boolean throttle;

    Body(int kind) {
        this.kind = kind;
        viewMode = kind == 0 ? 0 : -1;
    }

    /** Puts the car on lap and segment, side across the road and forward past the segment's start. */
    void placeAt(int lap, int segment, int side, int forward) {
        this.lap = lap;
        this.segment = segment;
        segmentOffset = 0;
        sideOffset = targetSide = side;
        distance = lap * GameCanvas.trackLength + segment << 10;
        advance(forward);
        lastLap = this.lap;
    }

    /** Moves the car d on along the track; crossing the start line (into segment 0) begins a lap. */
    void advance(int d) {
        distance += d;
        segmentOffset += d;
        while (segmentOffset >= 1024) {
            segmentOffset -= 1024;
            if (this == GameCanvas.player) {
                // The camera's heading and pitch add up the curves and slopes left behind.
                GameCanvas.cameraHeading += GameCanvas.segmentCurves[segment];
                GameCanvas.cameraClimb += GameCanvas.segmentSlopes[segment];
            }
            if (++segment >= GameCanvas.trackLength) {
                segment = 0;
                lap++;
            }
        }
    }

    /** How far this car is ahead of b (negative: behind). */
    int gapTo(Body b) {
        return distance - b.distance;
    }

    void copyFrom(Body b) {
        firstGearPull = b.firstGearPull;
        gripFactor = b.gripFactor;
        topSpeed = b.topSpeed;
        damageCoef = b.damageCoef;
        variant = b.variant;
        gearSpeeds = b.gearSpeeds;
        speedTable = new int[b.speedTable.length];
        System.arraycopy(b.speedTable, 0, speedTable, 0, speedTable.length);
        // A copy: the race loader halves the rival's stats[9].
        stats = new short[b.stats.length];
        System.arraycopy(b.stats, 0, stats, 0, stats.length);
    }

    void release() {
        active = false;
        speedTable = null;
        gearSpeeds = null;
        stats = null;
        checkpoints = null;
    }

    /**
     * The race reset, after GameCanvas.resetRace has put the player on the grid: the cars stand, the
     * partner lines up ahead.
     */
    static void reset() {
        Body p = GameCanvas.player;
        Body[] cars = new Body[3 + GameCanvas.trafficCars.length];
        int n = 0;
        cars[n++] = p;
        if (GameCanvas.hasPartner) {
            cars[n++] = GameCanvas.partnerCar;
        }
        if (GameCanvas.rivalCar != null) {
            cars[n++] = GameCanvas.rivalCar;
        }
        for (int i = 0; i < GameCanvas.trafficCars.length; i++) {
            cars[n++] = GameCanvas.trafficCars[i];
        }
        instances = new Body[n];
        System.arraycopy(cars, 0, instances, 0, n);
        for (int i = 0; i < n; i++) {
            Body b = instances[i];
            b.speed = b.targetSpeed = b.rpm = b.steering = b.speedX = b.crashTimer = b.boostState = 0;
            b.finished = b.crashed = b.offRoad = false;
        }
        p.viewMode = 0;
        p.throttle = false;
        int laps = GameCanvas.lapCount;
        p.checkpoints = new int[laps + 1];
        for (int k = 0; k <= laps; k++) {
            p.checkpoints[k] = (k + 1) * GameCanvas.trackLength << 10;
        }
        p.finishDistance = p.checkpoints[laps];
        if (GameCanvas.hasPartner) {
            Body q = GameCanvas.partnerCar;
            q.placeAt(p.lap, p.segment, laneSide(0), 2048);
            q.active = true;
            q.sidelinedTime = 0;
        }
    }

    /** The rival's race reset: it starts just ahead of the player in the right lane, as the last opponent but one. */
    static void resetRival() {
        Body r = GameCanvas.rivalCar;
        Body p = GameCanvas.player;
        r.place = GameCanvas.rivalCount > 0 ? GameCanvas.rivalCount - 1 : 0;
        r.placeAt(p.lap, p.segment, laneSide(GameCanvas.laneCount - 1), 512);
        r.resetState();
        r.active = true;
    }

    /** The countdown: the cars wait on the grid. */
    static void holdOnGrid(int dt) {
        for (int i = 0; i < instances.length; i++) {
            Body b = instances[i];
            b.lastLap = b.lap;
            b.speed = b.targetSpeed = b.speedX = 0;
        }
    }

    /**
     * The respawn after a crash (screen 112): the car stands, the crash is over and the view fades back
     * from the crash camera.
     */
    static void respawnPlayer() {
        Body p = GameCanvas.player;
        GameCanvas.crashed = false;
        p.speed = p.targetSpeed = p.steering = p.speedX = 0;
        p.viewMode = 1;
        GameCanvas.viewFadeTimer = 6144;
        lastCollision = -1;
    }

    /** The player's race is over: the boost stops and the car brakes to a stop (updateInput). */
    static void onFinish() {
        GameCanvas.player.finished = true;
        endBoost();
    }

    /** A computer car's driving state afresh (the rival, put back ahead after the player's respawn). */
    void resetState() {
        targetSide = sideOffset;
        targetSpeed = speedX = steering = 0;
        crashed = offRoad = false;
        lastLap = lap;
    }

    /**
     * The player's keys: 2/UP accelerates, 8/DOWN brakes, 4/LEFT and 6/RIGHT steer and 5/FIRE starts a
     * boost while the bar holds energy. A keypad holds one key at a time (GameCanvas.keyPressed), so the
     * accelerator stays down from 2/UP until 8/DOWN, through the steering. Once the race is over the car
     * brakes to a stop.
     */
    void updateInput(int dt) {
        byte[] keys = GameCanvas.keyStates;
        int steer = 0;
        if (crashed) {
            return;
        }
        if (GameCanvas.raceOver && !finished) {
            onFinish();
        }
        if (finished) {
            targetSpeed = 0;
        } else {
            if (keys[13] > 0 || keys[5] > 0) {
                steer = -4096;
            } else if (keys[14] > 0 || keys[7] > 0) {
                steer = 4096;
            }
            if ((keys[15] > 0 || keys[6] > 0) && boostTimer <= 0 && energy >= maxEnergy >> 3) {
                // A boost lasts up to 2 s, while the energy does; the view drops for it.
                boostTimer = energy < 8192 ? energy : 8192;
                boostTarget = speedTable[2];
                viewMode = 3;
                GameCanvas.viewFadeTimer = 6144;
            }
            if (keys[11] > 0 || keys[3] > 0) {
                throttle = true;
            } else if (keys[12] > 0 || keys[9] > 0) {
                throttle = false;
            }
            if (!throttle) {
                targetSpeed = 0;
            } else if (offRoad) {
                targetSpeed = speedTable[3];
            } else if (boostTimer > 0) {
                targetSpeed = boostTarget;
            } else {
                targetSpeed = topSpeed;
            }
        }
        // The wheel turns to full lock, or back, in a quarter of a second.
        int turn = dt << 2;
        if (steering < steer) {
            steering = steering + turn > steer ? steer : steering + turn;
        } else if (steering > steer) {
            steering = steering - turn < steer ? steer : steering - turn;
        }
    }

    /** Drives the car on for dt: its speed toward targetSpeed through the gears, then along and across the road. */
    void move(int dt) {
        if (!active) {
            return;
        }
        lastLap = lap;
        if (crashed) {
            targetSpeed = 0;
        }
        if (speed < targetSpeed) {
            if ((speed += perSecond(pull(), dt)) > targetSpeed) {
                speed = targetSpeed;
            }
        } else if (speed > targetSpeed) {
            // Brakes to stop; above a target that is not 0 (off the road, after a boost) it drags at half that.
            int brake = (stats[5] > 0 ? stats[5] : 60) << 12;
            if ((speed -= perSecond(targetSpeed == 0 ? brake : brake >> 1, dt)) < targetSpeed) {
                speed = targetSpeed;
            }
        }
        advance(GameUtil.mulFixed(speed, dt) * 24 >> 12);
        if (kind == 0 && !crashed) {
            int quarter = topSpeed >> 2;
            // Steering takes full hold from a quarter of the top speed up.
            int hold = speed >= quarter || quarter <= 0 ? 4096 : (speed << 12) / quarter;
            speedX = (steering * steerRate() >> 12) * hold >> 12;
            if (topSpeed > 0) {
                // The curve pushes the car to its outside, with the square of the speed, less the better it grips.
                int v = (int) (((long) speed << 12) / topSpeed);
                speedX += GameCanvas.segmentCurves[segment] * 12 * (v * v >> 12) / (gripFactor > 0 ? gripFactor : 4096);
            }
            sideOffset += speedX * dt >> 12;
        }
        keepOnRoad(dt);
        if (kind == 0) {
            if (GameCanvas.crashGraceTimer > 0) {
                GameCanvas.crashGraceTimer -= dt;
            }
            if (boostTimer > 0) {
                // The boost runs on the energy.
                boostTimer -= dt;
                if ((energy -= dt) < 0) {
                    energy = 0;
                }
                if (boostTimer <= 0 || energy == 0) {
                    endBoost();
                }
            } else if (!offRoad && !finished && speed >= topSpeed / 10 * 9) {
                // Driving flat out fills the bar in 20 s.
                if ((energy += maxEnergy * dt / 81920) > energyCapacity) {
                    energy = energyCapacity;
                }
            }
            boostState = boostTimer > 0 ? 1 : 0;
            int laps = GameCanvas.lapCount;
            playerLap = lap < 1 ? 1 : lap > laps ? laps : lap;
            if (lap > laps && !finished) {
                onFinish();
            }
        }
    }

    /**
     * Bumps with the other cars in the race (a computer car's with the computer cars only: the player's
     * covers the player).
     */
    void checkCollisions() {
        int width = GameCanvas.laneWidth * 2 / 3;
        boolean touching = false;
        for (int i = 0; i < instances.length; i++) {
            Body b = instances[i];
            if (b == this || !b.active || kind != 0 && b.kind == 0) {
                continue;
            }
            int gap = b.distance - distance;
            int side = b.sideOffset - sideOffset;
            if (gap > -200 && gap < 200 && side > -width && side < width) {
                if (kind == 0) {
                    touching = true;
                    if (lastCollision == b.kind) {
                        continue;
                    }
                    lastCollision = b.kind;
                }
                bump(b, gap);
                if (crashed) {
                    return;
                }
            }
        }
        if (kind == 0 && !touching) {
            lastCollision = -1;
        }
    }

    /**
     * The car behind drops below the one ahead, by the speed it closed in with and its damage, and the one
     * ahead is shoved on; both go aside. The player's car crashes when it runs into a car too fast, unless
     * GameCanvas.crashGraceTimer protects it (the start, a respawn).
     */
    private void bump(Body b, int gap) {
        Body back = gap > 0 ? this : b;
        Body front = gap > 0 ? b : this;
        int closing = back.speed - front.speed;
        if (kind == 0 && back == this && crashAt(closing)) {
            return;
        }
        if (closing > 0) {
            front.speed += closing >> 2;
            if ((back.speed = front.speed - closing - back.speed / 100 * back.damageCoef / 100) < 0) {
                back.speed = 0;
            }
        }
        int away = b.sideOffset > sideOffset || b.sideOffset == sideOffset && b.kind > kind ? -1 : 1;
        sideOffset += away * shove(b);
        b.sideOffset -= away * shove(this);
        if (kind == 0) {
            GameCanvas.startShake(2048, 3, 2, 1);
        }
    }

    /** The player's car crashes when it runs into something at 50 km/h times its durability or more, unprotected. */
    private boolean crashAt(int closing) {
        if (finished || GameCanvas.crashGraceTimer > 0 || closing < GameUtil.mulFixed(kmh(50), stats[0] > 0 ? stats[0] : 4096)) {
            return false;
        }
        crashed = true;
        crashTimer = 8192;
        GameCanvas.crashed = true;
        GameCanvas.awaitingRespawn = true;
        endBoost();
        GameCanvas.startShake(4096, 6, 4, 2);
        return true;
    }

    /** The rival's pace, and its turning into the next opponent ahead once the player has left it behind. */
    void updateRival(int dt) {
        Body p = GameCanvas.player;
        if (!active) {
            return;
        }
        if (gapTo(p) < -1536 && place > 0 && !p.finished) {
            // Out of sight behind the camera: it stands for the next car ahead, one place up the
            // field, showing up at the far end of the road; a car passed fills a quarter of the bar.
            place--;
            comeUpAhead(p);
            speed = topSpeed / 3 * 2;
            if ((energy += maxEnergy >> 2) > energyCapacity) {
                energy = energyCapacity;
            }
        }
        int[] skill = skillTable[place < 4 ? place : 4];
        // Far ahead of the player it eases off, a km/h a frame, down to minus its margin, and comes back after.
        if (gapTo(p) > 4096) {
            if (skill[0] > -skill[1]) {
                skill[0]--;
            }
        } else if (skill[0] < skill[1]) {
            skill[0]++;
        }
        targetSpeed = topSpeed / 3 * 2 + kmh(skill[0]);
        slowForCurve();
    }

    /**
     * The partner drives at its pace; left behind, it shows up ahead again, as it does 3 s after the
     * player's respawn took it off.
     */
    void updatePartner(int dt) {
        Body p = GameCanvas.player;
        int pace = stats[6] > 0 ? stats[6] : 80;
        if (!active) {
            if ((sidelinedTime += dt) < 12288) {
                return;
            }
            active = true;
            sidelinedTime = 0;
            comeUpAhead(p);
            speed = p.topSpeed / 100 * pace;
        } else if (gapTo(p) < -1536 && !p.finished) {
            comeUpAhead(p);
            speed = p.topSpeed / 100 * pace;
        }
        targetSpeed = p.topSpeed / 100 * pace;
        slowForCurve();
    }

    /**
     * A computer car keeps to its lane, changes to the nearest free one when its own is taken or closed
     * ahead, and goes across at its steering rate.
     */
    void steer() {
        if (blocked(targetSide)) {
            targetSide = laneSide(pickLane());
        }
        int most = steerRate() * GameCanvas.frameTicks >> 12;
        int d = targetSide - sideOffset;
        if (d > most) {
            d = most;
        } else if (d < -most) {
            d = -most;
        }
        sideOffset += d;
        steering = d > 0 ? 4096 : d < 0 ? -4096 : 0;
    }

    /**
     * The lane (0 the leftmost) nearest the car that is open two segments on and has no other car in the
     * two segments ahead; the car's own when every lane has one.
     */
    int pickLane() {
        int lanes = GameCanvas.laneCount > 0 ? GameCanvas.laneCount : 1;
        int lane = GameCanvas.laneWidth;
        int own = lane > 0 ? (sideOffset - GameCanvas.firstLaneX + (lane >> 1)) / lane : 0;
        own = own < 0 ? 0 : own >= lanes ? lanes - 1 : own;
        int best = own;
        int cost = 1000;
        for (int i = 0; i < lanes; i++) {
            int c = (i > own ? i - own : own - i) + (blocked(laneSide(i)) ? 100 : 0);
            if (c < cost) {
                cost = c;
                best = i;
            }
        }
        return best;
    }

    /** The middle of lane i across the road. */
    static int laneSide(int i) {
        return GameCanvas.firstLaneX + i * GameCanvas.laneWidth;
    }

    /**
     * Whether the car shows in the renderer's slice column (0 the nearest): it projects itself with that
     * slice's start point and direction (GameCanvas.sliceX, sliceZ, sliceY, sliceDirX, sliceDirZ,
     * sliceDirY) and shows when past the near plane.
     */
    boolean projectInColumn(int column) {
        int along = segmentOffset;
        int z = GameCanvas.sliceZ[column] + (GameCanvas.sliceDirZ[column] * along >> 12);
        if (z < 500) {
            return false;
        }
        int x = GameCanvas.sliceX[column] + (GameCanvas.sliceDirX[column] * along >> 12) + sideOffset;
        int y = GameCanvas.sliceY[column] + (GameCanvas.sliceDirY[column] * along >> 12) + airHeight;
        int scale = (GameCanvas.focalLength << 12) / z;
        projectedPoints[kind][0] = 160 + (x * scale >> 12);
        projectedPoints[kind][1] = GameCanvas.horizonY - (y * scale >> 12);
        // The player's car stands 700 ahead of the camera and is drawn full size.
        drawScale = 2867200 / z;
        if (drawScale > 4096) {
            drawScale = 4096;
        }
        return true;
    }

    /** Under the car: the player's shadow and wheels, or the shadow of a traffic car. */
    void drawBack() {
        Graphics g = GameCanvas.graphics;
        int x = projectedPoints[kind][0];
        int y = projectedPoints[kind][1];
        if (kind == 0) {
            shadowSprite.drawFrame(g, 0, x, y, 0);
            baseSprite.drawFrame(g, 0, x, y, 0);
        } else if (drawScale >= 2048) {
            GameCanvas.drawSpriteFrame(5, drawScale, x, y, 0);
        }
    }

    /**
     * The car: the player's from its sprite (frame of animation 0, or 1 turning, mirrored to the left, and
     * flipping while it crashes) with the overlay; the others from GameCanvas's scaled copies: the rival
     * near (1) or far (0), the partner and traffic from behind (3) or turning (2).
     */
    void drawFront() {
        Graphics g = GameCanvas.graphics;
        int x = projectedPoints[kind][0];
        int y = projectedPoints[kind][1];
        int flags = steering < 0 ? 1 : 0;
        boolean turning = steering > 2048 || steering < -2048;
        if (kind == 0) {
            int frame = carSprite.getAnimFrame(turning ? 1 : 0, 0);
            if (crashed) {
                frame = carSprite.getAnimFrame(1, 0);
                flags = crashTimer >> 9 & 1;
            }
            carSprite.drawFrame(g, frame, x, y, flags);
            if (overlaySprite != null) {
                overlaySprite.drawFrame(g, frame, x, y, flags);
            }
            return;
        }
        if (kind != 4 && drawScale >= 2048) {
            GameCanvas.drawSpriteFrame(5, drawScale, x, y, 0);
        }
        if (kind == 1) {
            GameCanvas.drawSpriteFrame(drawScale >= 4096 ? 1 : 0, drawScale, x, y, 0);
        } else if (GameCanvas.hasPartner) {
            GameCanvas.drawSpriteFrame(steering != 0 ? 2 : 3, drawScale, x, y, flags);
        }
    }

    /** A computer car shows up at the far end of the road, 5 segments ahead of p, in a lane picked at random. */
    private void comeUpAhead(Body p) {
        placeAt(p.lap, p.segment, laneSide(GameUtil.random(0, GameCanvas.laneCount)), p.segmentOffset + 5120);
        resetState();
    }

    /** Stops the player's boost, and brings the view back up from the boost's. */
    private static void endBoost() {
        boostTimer = 0;
        boostTarget = -1;
        Body p = GameCanvas.player;
        if (p.viewMode == 3) {
            p.viewMode = 1;
            GameCanvas.viewFadeTimer = 6144;
        }
    }

    /** The pull in km/h a second (20.12) in the gear the speed is in, which also sets rpm. */
    private int pull() {
        int pull = firstGearPull > 0 ? firstGearPull : 20 << 12;
        if (gearSpeeds != null) {
            int gears = 0;
            int gear = 0;
            int low = 0;
            int high = 0;
            int last = 0;
            for (int i = 1; i < gearSpeeds.length; i++) {
                if (gearSpeeds[i] > last) {
                    if (speed >= last) {
                        gear = gears;
                        low = last;
                        high = gearSpeeds[i];
                    }
                    last = gearSpeeds[i];
                    gears++;
                }
            }
            rpm = speed >= high ? 1000 : (speed - low) * 1000 / (high - low);
            if (gears > 0) {
                // Each gear up pulls an equal step less: the top one of 8 an eighth of the first.
                pull = pull / gears * (gears - gear);
            }
        }
        if (kind == 0 && boostTimer > 0) {
            pull += stats[7] > 0 ? stats[7] << 12 : pull;
        }
        return pull;
    }

    /** A computer car takes a curve slower: the sharpest (85, 15 degrees a segment) by a sixth. */
    private void slowForCurve() {
        int curve = GameCanvas.segmentCurves[(segment + 1) % GameCanvas.trackLength];
        targetSpeed -= targetSpeed / 512 * (curve < 0 ? -curve : curve);
    }

    /**
     * Whether a car can't drive at side two segments on: the lane is closed there, or another car is in
     * the two segments ahead (or, in another lane than the car's, within two segments behind: no cutting in).
     */
    private boolean blocked(int side) {
        int lane = GameCanvas.laneWidth;
        byte type = GameCanvas.segmentLanes[(segment + 2) % GameCanvas.trackLength];
        int width = GameCanvas.roadHalfWidth;
        if (side < -width + (type >> 2 & 3) * lane || side > width - (type >> 4 & 3) * lane) {
            return true;
        }
        int behind = side - sideOffset > lane >> 1 || sideOffset - side > lane >> 1 ? -2048 : 0;
        for (int i = 0; i < instances.length; i++) {
            Body b = instances[i];
            int gap = b.distance - distance;
            int across = b.sideOffset - side;
            if (b != this && b.active && gap > behind && gap < 2048
                    && across < lane * 2 / 3 && across > -lane * 2 / 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds the car between the walls, or on the verge a lane wide beyond the road's edge where there is
     * none; a wall scrapes off a quarter of the speed a second, or crashes the player's car that slides into
     * it. Off the open lanes the car is offRoad.
     */
    private void keepOnRoad(int dt) {
        int width = GameCanvas.roadHalfWidth;
        int lane = GameCanvas.laneWidth;
        byte type = GameCanvas.segmentLanes[segment];
        int left = -width + (type >> 2 & 3) * lane;
        int right = width - (type >> 4 & 3) * lane;
        int flags = GameCanvas.segmentFlags[segment];
        int min = -width - lane;
        int max = width + lane;
        if ((flags & 0xc0) == 0xc0) {
            // a tunnel: walls at the road's full width
            min = -width + lane / 3;
            max = width - lane / 3;
        } else if ((flags & 0xc0) == 0x80) {
            // walls at the open road's edge: bit 0 on the left, bit 1 on the right
            if ((flags & 1) != 0) {
                min = left + lane / 3;
            }
            if ((flags & 2) != 0) {
                max = right - lane / 3;
            }
        }
        if (sideOffset < min || sideOffset > max) {
            // Slid into it faster than the steering alone moves the car (a walled curve taken too fast), the
            // player's car crashes at crash speed; otherwise the wall holds it and it scrapes along.
            boolean slid = kind == 0 && !crashed && Math.abs(speedX) > steerRate();
            sideOffset = sideOffset < min ? min : max;
            speedX = 0;
            if (!slid || !crashAt(speed)) {
                speed -= GameUtil.mulFixed(speed, dt) >> 2;
                if (kind == 0) {
                    GameCanvas.startShake(1024, 2, 1, 1);
                }
            }
        }
        offRoad = sideOffset < left || sideOffset > right;
        // A solid roadside object (spawn state 1) stands at the start of its segment, spawnX across (0x800
        // the other side): the player's car that reaches it crashes, or, too slow or protected, glances
        // off it toward the road at half the speed.
        int object = GameCanvas.objectTypes[segment];
        if (kind == 0 && !crashed && (object & 0xf000) == 0x1000 && GameCanvas.spawnStates[object & 0x7ff] == 1
                && segmentOffset < 200) {
            int x = (object & 0x800) != 0 ? -GameCanvas.spawnX[object & 0x7ff] : GameCanvas.spawnX[object & 0x7ff];
            if (sideOffset > x - lane / 3 && sideOffset < x + lane / 3 && !crashAt(speed)) {
                sideOffset = x > 0 ? x - lane / 3 : x + lane / 3;
                speed >>= 1;
                GameCanvas.startShake(2048, 3, 2, 1);
            }
        }
    }

    /** How far b shoves a car aside in a bump: stats[9], at most a third of a lane (a sixth when not set). */
    private static int shove(Body b) {
        int most = GameCanvas.laneWidth / 3;
        return b.stats[9] <= 0 ? most >> 1 : b.stats[9] < most ? b.stats[9] : most;
    }

    private int steerRate() {
        return stats[4] > 0 ? stats[4] * 10 : 500;
    }

    /** km/h as a speed (m/s, 20.12). */
    private static int kmh(int v) {
        return (v << 12) * 10 / 36;
    }

    /** What a rate in km/h a second (20.12) changes a speed by in dt. */
    private static int perSecond(int rate, int dt) {
        return GameUtil.mulFixed(rate / 36 * 10, dt);
    }
}
