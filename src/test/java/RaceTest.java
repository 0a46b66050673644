import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The quick race from the main menu, driven by its keys: to the finish and the retry prompt, the pause menu,
 * and a crash with its respawn. Each test starts and ends on the main menu.
 */
public class RaceTest {
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    /** Main menu -> quick race: the loading, "press 5", the start lights, then the race (lap 0, clock from 0). */
    private static Body startQuickRace() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(43, 60000);
        // One lap instead of the track's three: the loader read the laps; the start lights size the lap table.
        GameDriver.set("lapCount", Integer.valueOf(1));
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(111, 5000);
        GameDriver.waitFor(108, 20000);
        Body player = (Body) GameDriver.get("player");
        assertEquals(0, player.lap);
        return player;
    }

    /** Holds 2/UP's accelerator and steers with LEFT/RIGHT toward the middle of the road for ms, or until screen stop. */
    private static void drive(Body player, long ms, int stop) throws Exception {
        GameDriver.press(GameDriver.UP);
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end && GameDriver.screen() != stop; ) {
            int side = player.sideOffset;
            if (side > 150 || side < -150) {
                GameDriver.press(side > 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            } else {
                Thread.sleep(100);
            }
        }
    }

    /** Pause, then quit the race. */
    private static void quitRace() throws Exception {
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(46, 5000);
        GameDriver.quitRace();
    }

    @Test
    public void aLapDrivenByKeysFinishesWithThePlacingThenRetryRestartsAndNoLeavesToTheMenu() throws Exception {
        Body player = startQuickRace();
        drive(player, 150000, 48);
        GameDriver.waitFor(48, 30000);
        assertEquals(2, player.lap);
        assertTrue((Boolean) GameDriver.get("raceOver"));
        int place = (Integer) GameDriver.get("playerPlace");
        assertTrue(place >= 0 && place <= 5);
        // A podium place is a win: its medal text showed (26 + place).
        assertEquals(place < 3, GameDriver.get("raceWon"));
        // YES (the default) races again from the grid.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(111, 5000);
        assertEquals(0, player.lap);
        assertFalse((Boolean) GameDriver.get("raceOver"));
        GameDriver.waitFor(108, 20000);
        drive(player, 4000, -1);
        assertTrue(player.distance > 1024);
        // Once finished again, NO goes through the results screen 44 to the menu.
        GameDriver.set("lapCount", Integer.valueOf(0));
        GameDriver.waitFor(48, 30000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(18, 30000);
    }

    @Test
    public void pauseKeepsTheRaceAndResumeGoesOnOptionsHelpAndRestartWork() throws Exception {
        Body player = startQuickRace();
        drive(player, 3000, -1);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(46, 5000);
        int clock = (Integer) GameDriver.get("raceTime");
        int distance = player.distance;
        Thread.sleep(1000);
        assertEquals(clock, GameDriver.get("raceTime"));
        assertEquals(distance, player.distance);
        // RESUME (selected) goes on where the race was.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(108, 5000);
        Thread.sleep(1000);
        assertTrue((Integer) GameDriver.get("raceTime") > clock);
        assertTrue(player.distance > distance);
        // Hidden and shown again (the MIDlet's pauseApp and startApp): the pause menu, and RESUME goes on.
        GameCanvas.pauseGame();
        Thread.sleep(500);
        GameCanvas.resumeGame();
        GameDriver.waitFor(46, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(108, 5000);
        // OPTIONS: music toggles; back to the pause menu.
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(46, 5000);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(107, 5000);
        boolean music = (Boolean) GameDriver.get("musicOn");
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!music, GameDriver.get("musicOn"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(46, 5000);
        // HELP: two pages, RIGHT turns them; back to the pause menu.
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(50, 5000);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, ((int[]) GameDriver.get("menuCursors"))[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(46, 5000);
        // RESTART RACE: NO keeps the pause menu, YES starts again at the lights.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(47, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(46, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(47, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(111, 5000);
        assertTrue(player.distance < distance);
        GameDriver.waitFor(108, 20000);
        quitRace();
    }

    @Test
    public void runningIntoACarCrashesAndTheCarIsPutBackOnTheRoad() throws Exception {
        Body player = startQuickRace();
        for (long end = System.currentTimeMillis() + 20000; player.speed < (150 << 12) * 10 / 36; ) {
            assertTrue("the car made no 150 km/h", System.currentTimeMillis() < end);
            drive(player, 500, -1);
        }
        // The start's protection is over; the rival stands in the player's lane a little ahead.
        assertTrue((Integer) GameDriver.get("crashGraceTimer") <= 0);
        Body rival = (Body) GameDriver.get("rivalCar");
        int crashes = ((int[]) GameDriver.get("counters"))[15];
        rival.placeAt(player.lap, player.segment, player.sideOffset, player.segmentOffset + 400);
        rival.speed = 0;
        GameDriver.waitFor(109, 5000);
        assertTrue(player.crashed);
        GameDriver.waitFor(112, 5000);
        GameDriver.waitFor(108, 5000);
        assertFalse(player.crashed);
        assertEquals(0, player.speed);
        assertEquals(crashes + 1, ((int[]) GameDriver.get("counters"))[15]);
        // Protected for a while after the respawn, and it drives on.
        assertTrue((Integer) GameDriver.get("crashGraceTimer") > 0);
        drive(player, 2000, -1);
        assertTrue(player.speed > 0);
        // Unprotected, off the road at speed, into a solid roadside object (spawn state 1): the car is
        // held on the object's side of the road through the segment before it.
        while (player.speed < (100 << 12) * 10 / 36 || (Integer) GameDriver.get("crashGraceTimer") > 0) {
            drive(player, 500, -1);
        }
        short[] objects = (short[]) GameDriver.get("objectTypes");
        int[] states = (int[]) GameDriver.get("spawnStates");
        int[] across = (int[]) GameDriver.get("spawnX");
        int solid = player.segment + 2;
        while ((objects[solid % objects.length] & 0xf000) != 0x1000 || states[objects[solid % objects.length] & 0x7ff] != 1) {
            solid++;
        }
        solid %= objects.length;
        for (long end = System.currentTimeMillis() + 20000; GameDriver.screen() != 109; Thread.sleep(2)) {
            assertTrue("no crash at the object", System.currentTimeMillis() < end);
            if (player.segment == (solid + objects.length - 1) % objects.length) {
                player.sideOffset = across[objects[solid] & 0x7ff];
            }
        }
        GameDriver.waitFor(108, 10000);
        quitRace();
    }
}
