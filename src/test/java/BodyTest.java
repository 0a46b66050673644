import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The cars on a 40-segment track, set up as the race loader and GameCanvas.resetRace leave them: the
 * track's tables as loadRaceStep reads them, the player's car as loadCar fills it from "/6", the rival
 * a copy of it, then the race reset. A frame is 1/15 s (273 in 1/4096 s).
 */
public class BodyTest {
    private static final int L = 40;
    private static final int DT = 273;

    private Body player;
    private Body rival;

    private static int kmh(int v) {
        return (v << 12) * 10 / 36;
    }

    private static void setPrivate(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Before
    public void race() throws Exception {
        GameCanvas.trackLength = L;
        GameCanvas.segmentCurves = new int[L];
        GameCanvas.segmentSlopes = new int[L];
        GameCanvas.segmentLanes = new byte[L];
        GameCanvas.segmentFlags = new byte[L];
        GameCanvas.objectTypes = new short[L];
        // 3 lanes of a 1400-wide road, as loadRaceStep works them out.
        GameCanvas.roadHalfWidth = 700;
        GameCanvas.laneCount = 3;
        GameCanvas.laneWidth = (GameCanvas.roadHalfWidth << 1) / GameCanvas.laneCount;
        GameCanvas.firstLaneX = -(GameCanvas.laneWidth * GameCanvas.laneCount) / 2 + GameCanvas.laneWidth / 2;
        GameCanvas.lapCount = 2;
        GameCanvas.rivalCount = 5;
        GameCanvas.keyStates = new byte[20];
        GameCanvas.counters = new int[22];
        GameCanvas.raceOver = false;
        GameCanvas.crashed = false;
        GameCanvas.awaitingRespawn = false;
        setPrivate("animIndex", new int[1]);
        setPrivate("rivalSkill", 60);

        // loadCar's reading of a "/6" entry: 25 km/h a second, grip 130, 30/205/227/92 km/h, gears
        // changing at 45 74 102 129 156 180, durability 1.35, damage 15, steering 55, braking 70, boost 40.
        player = new Body(0);
        player.firstGearPull = 25 << 12;
        player.gripFactor = (130 / 5) << 8;
        int[] speeds = {30, 205, 227, 92};
        for (int i = 0; i < 4; i++) {
            player.speedTable[i] = kmh(speeds[i]);
        }
        player.topSpeed = player.speedTable[1];
        int[] gears = {45, 74, 102, 129, 156, 180};
        player.gearSpeeds = new int[gears.length + 2];
        for (int i = 0; i < gears.length; i++) {
            player.gearSpeeds[i + 1] = kmh(gears[i]);
        }
        player.gearSpeeds[gears.length + 1] = player.topSpeed;
        player.stats = new short[12];
        player.stats[0] = (short) ((135 * 10 << 12) / 1000);
        player.stats[2] = (short) (15 * 100);
        player.damageCoef = player.stats[2];
        player.stats[4] = 55;
        player.stats[5] = 70;
        player.stats[7] = 40;
        player.stats[9] = 20 * 10;
        GameCanvas.player = player;
        GameCanvas.trafficCars = new Body[] {new Body(4), new Body(4)};
        GameCanvas.hasPartner = false;
        GameCanvas.partnerCar = null;
        setPrivate("hasRival", true);
        rival = new Body(1);
        rival.copyFrom(player);
        rival.stats[9] = (short) (rival.stats[9] / 2);
        GameCanvas.rivalCar = rival;

        Method reset = GameCanvas.class.getDeclaredMethod("resetRace");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    /** One frame of screen 108's car update, with key held (0: none). */
    private void frame(int key) {
        GameCanvas.keyStates = new byte[20];
        if (key != 0) {
            GameCanvas.keyStates[key] = 2;
        }
        player.updateInput(DT);
        player.move(DT);
        player.checkCollisions();
    }

    @Test
    public void aLapIsCountedEachTimeTheCarCrossesTheStartLineAndTheRaceEndsAfterTheLast() {
        rival.active = false;
        assertEquals(0, player.lap);
        assertEquals(L - 1, player.segment);
        frame(11);
        int crossings = 0;
        for (int n = 0; n < 15 * 120 && !player.finished; n++) {
            frame(0);
            if (player.lastLap != player.lap) {
                crossings++;
                assertEquals(player.lastLap + 1, player.lap);
                assertTrue("just past the line", player.segment <= 1);
            }
            assertEquals((player.distance >> 10) / L, player.lap);
        }
        assertTrue(player.finished);
        assertEquals(GameCanvas.lapCount + 1, crossings);
        assertEquals(GameCanvas.lapCount + 1, player.lap);
        // The results wait for the car to stop: once finished it brakes by itself.
        for (int n = 0; n < 15 * 10 && player.speed > 0; n++) {
            frame(0);
        }
        assertEquals(0, player.speed);

        // A respawn moves the car on with advance; crossing the line there counts too.
        player.placeAt(1, L - 1, 0, 0);
        player.advance(2048);
        assertEquals(2, player.lap);
        assertEquals(1, player.segment);
    }

    @Test
    public void theCarPicksUpSpeedThroughItsGearsToItsTopSpeedAndBrakesToAStop() {
        rival.active = false;
        frame(0);
        assertEquals("it waits for the accelerator", 0, player.speed);
        frame(11);
        int before = player.speed;
        for (int n = 0; n < 15 * 60; n++) {
            frame(0);
            assertTrue(player.speed >= before);
            assertTrue(player.speed <= player.topSpeed);
            before = player.speed;
        }
        assertEquals(player.topSpeed, player.speed);
        // In a higher gear the same frame adds less.
        player.speed = kmh(60);
        frame(0);
        int low = player.speed - kmh(60);
        player.speed = kmh(190);
        frame(0);
        assertTrue(player.speed - kmh(190) < low);

        // 70 km/h a second of braking stops the car from 190 in under 3 s; the accelerator is up after.
        frame(12);
        for (int n = 0; n < 15 * 3 && player.speed > 0; n++) {
            before = player.speed;
            frame(0);
            assertTrue(player.speed < before);
        }
        assertEquals(0, player.speed);
    }

    @Test
    public void offTheRoadTheCarSlowsToItsOffRoadSpeed() {
        rival.active = false;
        player.speed = player.topSpeed;
        player.sideOffset = GameCanvas.roadHalfWidth + GameCanvas.laneWidth / 2;
        frame(11);
        for (int n = 0; n < 15 * 10; n++) {
            frame(0);
        }
        assertTrue(player.offRoad);
        assertEquals(player.speedTable[3], player.speed);
    }

    @Test
    public void aBoostRunsOnTheEnergyPastTheTopSpeed() {
        rival.active = false;
        frame(11);
        player.speed = player.topSpeed;
        Body.energy = Body.maxEnergy >> 4;
        frame(15);
        assertEquals("too little energy for a boost", 0, Body.boostTimer);

        Body.energy = Body.maxEnergy;
        frame(15);
        assertTrue(Body.boostTimer > 0);
        int top = player.speed;
        for (int n = 0; n < 15 && Body.boostTimer > 0; n++) {
            frame(0);
            assertTrue(player.speed <= player.speedTable[2]);
            top = Math.max(top, player.speed);
        }
        assertTrue(top > player.topSpeed);
        assertTrue(Body.energy < Body.maxEnergy);
        // Run dry, the boost ends and the car drops back to its top speed.
        Body.energy = 0;
        frame(0);
        assertEquals(0, Body.boostTimer);
        for (int n = 0; n < 15 * 10; n++) {
            frame(0);
        }
        assertEquals(player.topSpeed, player.speed);
    }

    @Test
    public void theKeysSteerTheCarWhenItMovesCurvesPushItOutAndWallsHoldIt() {
        rival.active = false;
        player.steering = -4096;
        player.move(DT);
        assertEquals("standing still the car does not move across", 0, player.sideOffset);

        player.speed = player.topSpeed;
        frame(11);
        for (int n = 0; n < 8; n++) {
            frame(13);
        }
        assertTrue(player.sideOffset < 0);
        int left = player.sideOffset;
        for (int n = 0; n < 16; n++) {
            frame(14);
        }
        assertTrue(player.sideOffset > left);

        // A curve to the left (a positive angle) pushes a car that keeps straight to the right.
        for (int i = 0; i < L; i++) {
            GameCanvas.segmentCurves[i] = 16;
        }
        player.sideOffset = 0;
        player.steering = 0;
        frame(0);
        frame(0);
        assertTrue(player.sideOffset > 0);

        // A wall on the left (segment flags 0x80 | bit 0) stops the car at the road's edge.
        for (int i = 0; i < L; i++) {
            GameCanvas.segmentCurves[i] = 0;
            GameCanvas.segmentFlags[i] = (byte) 0x81;
        }
        for (int n = 0; n < 15 * 5; n++) {
            frame(13);
            assertTrue(player.sideOffset >= -GameCanvas.roadHalfWidth + GameCanvas.laneWidth / 3);
        }
        assertFalse(player.offRoad);
    }

    @Test
    public void aNitroStartBoughtInTheShopFillsTheBarAtTheNextRaceOnly() throws Exception {
        Method reset = GameCanvas.class.getDeclaredMethod("resetRace");
        reset.setAccessible(true);
        setPrivate("nitroStarts", 1);
        reset.invoke(null);
        assertEquals(Body.energyCapacity, Body.energy);
        reset.invoke(null);
        assertEquals(Body.maxEnergy / 3, Body.energy);
    }

    @Test
    public void aWalledCurveTakenTooFastCrashesTheCarThatSlidesIntoTheWall() {
        rival.active = false;
        GameCanvas.crashGraceTimer = 0;
        // A sharp curve to the left with a wall on the right (segment flags 0x80 | bit 1).
        for (int i = 0; i < L; i++) {
            GameCanvas.segmentCurves[i] = 85;
            GameCanvas.segmentFlags[i] = (byte) 0x82;
        }
        player.speed = player.topSpeed;
        player.sideOffset = GameCanvas.roadHalfWidth - GameCanvas.laneWidth / 3 - 10;
        frame(11);
        assertTrue("at top speed the curve slides the car into the wall", player.crashed);
    }

    @Test
    public void runningIntoACarSlowsTheCarBehindOnceAndShovesBothAside() {
        GameCanvas.crashGraceTimer = 0;
        player.speed = kmh(180);
        rival.placeAt(player.lap, player.segment, player.sideOffset + 10, player.segmentOffset + 100);
        rival.speed = kmh(150);
        player.checkCollisions();
        assertFalse(player.crashed);
        assertTrue(player.speed < rival.speed);
        assertTrue(rival.speed > kmh(150));
        assertTrue(player.sideOffset < 0);
        assertTrue(rival.sideOffset > 10);
        // One bump a contact: still touching, nothing more happens.
        int speed = player.speed;
        int side = player.sideOffset;
        player.checkCollisions();
        assertEquals(speed, player.speed);
        assertEquals(side, player.sideOffset);

        // A car in the next lane is not touched.
        Body.lastCollision = -1;
        rival.placeAt(player.lap, player.segment, player.sideOffset + GameCanvas.laneWidth, player.segmentOffset + 100);
        player.speed = kmh(200);
        player.checkCollisions();
        assertEquals(kmh(200), player.speed);
    }

    @Test
    public void theCarCrashesIntoACarFarSlowerThanItUnlessTheRespawnProtectsIt() {
        rival.placeAt(player.lap, player.segment, player.sideOffset, player.segmentOffset + 100);
        rival.speed = kmh(100);
        player.speed = kmh(200);
        GameCanvas.crashGraceTimer = 4096;
        player.checkCollisions();
        assertFalse(player.crashed);

        Body.lastCollision = -1;
        GameCanvas.crashGraceTimer = 0;
        player.speed = kmh(200);
        player.checkCollisions();
        assertTrue(player.crashed);
        assertTrue(GameCanvas.crashed);
        assertTrue(GameCanvas.awaitingRespawn);
        // The crashed car takes no keys and slides on to a stop.
        int side = player.sideOffset;
        for (int n = 0; n < 15 * 10; n++) {
            frame(14);
        }
        assertEquals(0, player.speed);
        assertEquals(side, player.sideOffset);
    }

    @Test
    public void aRivalLeftBehindStandsForTheNextCarAheadOnePlaceUp() {
        int place = rival.place;
        assertEquals(GameCanvas.rivalCount - 1, place);
        player.advance(2048);
        rival.updateRival(DT);
        assertEquals("within sight it stays", place, rival.place);
        player.advance(1024);
        rival.updateRival(DT);
        assertEquals(place - 1, rival.place);
        assertTrue(rival.gapTo(player) > 4096);
        assertTrue(Body.energy > Body.maxEnergy / 3);

        // Passed, the leader stays the leader: the player is first, no car is left ahead.
        rival.place = 0;
        player.advance(rival.gapTo(player) + 2048);
        rival.updateRival(DT);
        assertEquals(0, rival.place);
        assertTrue(rival.gapTo(player) < 0);
    }
}
