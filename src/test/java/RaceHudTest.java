import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race HUD as the race screen updates it each frame (GameCanvas.updateHud): it settles, its energy bar follows the boost, and a place gained shows on the banner. */
public class RaceHudTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    @Test
    public void theHudSettlesItsBarShowsTheEnergyABoostDrainsAndAPlaceGainedShows() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(43, 60000);
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(111, 5000);
        GameDriver.waitFor(108, 20000);
        // The HUD slides in (state 1) and settles (state 2) within a second.
        for (long end = System.currentTimeMillis() + 1000; (Integer) GameDriver.get("hudState") != 2; Thread.sleep(20)) {
            assertTrue("the HUD did not settle", System.currentTimeMillis() < end);
        }
        Thread.sleep(200);
        // On the grid the car stands, so the energy holds at its start, a third of a full bar.
        int scale = (Integer) GameDriver.get("boostBarWidth");
        assertEquals(Body.maxEnergy / 3, Body.energy);
        assertEquals(scale / 3, GameDriver.get("boostBarFill"));
        // 5 boosts; the boost runs the energy out (one second of it), and the bar empties.
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(1500);
        assertEquals(0, Body.energy);
        assertEquals(0, GameDriver.get("boostBarFill"));

        // At speed, with the rival standing just ahead in the next lane: passing it gains a place, and the banner says so.
        Body player = GameCanvas.player;
        Body rival = GameCanvas.rivalCar;
        GameDriver.press(GameDriver.UP);
        for (long end = System.currentTimeMillis() + 20000; player.speed < player.topSpeed / 2; Thread.sleep(20)) {
            assertTrue("the car made no speed", System.currentTimeMillis() < end);
        }
        int place = GameCanvas.playerPlace;
        int lane = GameCanvas.laneWidth;
        rival.placeAt(player.lap, player.segment, player.sideOffset > 0 ? player.sideOffset - lane : player.sideOffset + lane, player.segmentOffset + 300);
        rival.speed = 0;
        for (long end = System.currentTimeMillis() + 5000; GameCanvas.playerPlace >= place; Thread.sleep(20)) {
            assertTrue("the car did not pass the rival", System.currentTimeMillis() < end);
        }
        Thread.sleep(100);
        assertTrue(String.valueOf(GameDriver.get("message")), String.valueOf(GameDriver.get("message")).startsWith("OVERTAKE!"));
    }
}
