import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The race HUD as the race screen updates it each frame (GameCanvas.updateGame): it settles, and its energy bar follows the boost. */
public class RaceHudTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    @Test
    public void theHudSettlesAndItsEnergyBarShowsTheEnergyABoostDrains() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(43, 60000);
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(111, 5000);
        GameDriver.waitFor(108, 20000);
        // The HUD slides in (state 1) and settles (state 2) within a second.
        for (long end = System.currentTimeMillis() + 1000; (Integer) GameDriver.get("gameState") != 2; Thread.sleep(20)) {
            assertTrue("the HUD did not settle", System.currentTimeMillis() < end);
        }
        Thread.sleep(200);
        // On the grid the car stands, so the energy holds at its start, a third of a full bar.
        int scale = (Integer) GameDriver.get("scale");
        assertEquals(Body.maxEnergy / 3, Body.energy);
        assertEquals(scale / 3, GameDriver.get("lastCount"));
        // 5 boosts; the boost runs the energy out (one second of it), and the bar empties.
        GameDriver.press(GameDriver.FIRE);
        Thread.sleep(1500);
        assertEquals(0, Body.energy);
        assertEquals(0, GameDriver.get("lastCount"));
    }
}
