import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The career (hub 64, cups 65, stages 66, car 68, race, tally 37, rewards 86, unlocks 83), the
 * challenges (61, 62), the rewards list (90) and the ending (86, 7, 101, 8), driven by the game's
 * keys. A race is shortened: on its last lap the player's car is put just before the line, ahead of
 * the field, and the accelerator takes it over; what follows the race is the game's own.
 */
public class CareerTest {
    @BeforeClass
    public static void boot() throws Exception {
        try {
            GameDriver.start();
        } catch (AssertionError slow) {
            // On a busy machine the game can take longer to show than start() waits for.
            for (long end = System.currentTimeMillis() + 60000; GameDriver.canvas == null; Thread.sleep(50)) {
                assertTrue("the game did not start", System.currentTimeMillis() < end);
                if (GameMidlet.instance != null
                        && Display.getDisplay(GameMidlet.instance).getCurrent() instanceof GameCanvas) {
                    GameDriver.canvas = (GameCanvas) Display.getDisplay(GameMidlet.instance).getCurrent();
                }
            }
        }
        GameDriver.toMainMenu();
    }

    @After
    public void backToMainMenu() throws Exception {
        for (int i = 0; i < 30 && GameDriver.screen() != 18; i++) {
            int screen = GameDriver.screen();
            // Screens that leave only by a confirm, or by themselves.
            if (screen == 37 || screen == 83 || screen == 86 || screen == 7 || screen == 8 || screen == 6) {
                GameDriver.press(GameDriver.FIRE);
            } else if (screen == 12 || screen == 44 || screen == 4) {
                Thread.sleep(500);
            } else {
                GameDriver.press(GameDriver.SOFT_RIGHT);
            }
        }
        GameDriver.waitFor(18, 5000);
    }

    @Test
    public void careerStagesArePaidAnnouncedAndOpenTheFinal() throws Exception {
        career(1, 3, 0);
        GameDriver.set("earnedRewards", Integer.valueOf(0));
        GameDriver.set("raceWinCups", Integer.valueOf(0));
        toHubEntry(1);
        GameDriver.waitFor(65, 5000);
        toCup(0);
        // The second cup is locked: confirming offers the shop, whose back key returns to the map.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(106, 5000);
        assertEquals(text(476), GameDriver.get("promptText"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(69, 5000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(65, 5000);
        toCup(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);

        // Stage 0, a race: first place pays the tally into the coins and earns "first victory".
        toStage(0);
        int coins = intField("coins");
        GameDriver.press(GameDriver.FIRE);
        raceToTally(0);
        // First place 35000, a time under the first tier 5000, the finish 200 (no other bonus applies).
        int total = intField("revealTotal");
        assertEquals(35000 + 5000 + 200, total);
        assertEquals(coins + total, intField("coins"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(86, 5000);
        assertEquals(1 << 3, intField("newRewards"));
        leaveRewards();
        GameDriver.waitFor(66, 5000);
        assertFalse("the final opens only once both stages are won", visible(0, 2));

        // Stage 1, a time trial: winning it too opens the final, which 83 announces.
        toStage(1);
        GameDriver.press(GameDriver.FIRE);
        raceToTally(-1);
        GameDriver.press(GameDriver.FIRE);
        leaveRewards();
        GameDriver.waitFor(83, 5000);
        assertEquals(0, intField("newsPage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);
        assertTrue(visible(0, 2));
    }

    @Test
    public void winningACupsFinalOpensTheNextCupAndPutsItsCarsOnSale() throws Exception {
        career(1, 7, 3);
        GameDriver.set("carsOnSale", Integer.valueOf(1));
        toHubEntry(1);
        GameDriver.waitFor(65, 5000);
        toCup(0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);
        toStage(2);
        GameDriver.press(GameDriver.FIRE);
        raceToTally(-1);
        GameDriver.press(GameDriver.FIRE);
        leaveRewards();
        GameDriver.waitFor(83, 5000);
        assertEquals("new cup", 1, intField("newsPage"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("new cars", 2, intField("newsPage"));
        int cars = intField("carsOnSale");
        assertEquals(1 << 4 | 1 << 6, cars & (1 << 4 | 1 << 6));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);
        assertEquals("the map moves on to the new cup", 1, intField("careerCup"));
        assertTrue(visible(1, 0));
    }

    @Test
    public void aChallengeRaceRecordsItsResultAmongTheEventsBestThree() throws Exception {
        toHubEntry(3);
        GameDriver.waitFor(61, 5000);
        while (intField("challengeCursor") != 0) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(62, 5000);
        assertEquals("time trials", 0, intField("challengeType"));
        assertEquals(0, intField("challengeEvent"));
        int[] records = (int[]) GameDriver.get("challengeRecords");
        int first = records[0];
        int second = records[1];
        assertTrue(first < second);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
        GameDriver.press(GameDriver.FIRE);
        // A time between the best two: the race is won (within the third) and comes second.
        int time = (first + second) / 2 >> 12;
        raceToTally(time);
        GameDriver.press(GameDriver.FIRE);
        leaveRewards();
        GameDriver.waitFor(62, 5000);
        records = (int[]) GameDriver.get("challengeRecords");
        assertEquals(first, records[0]);
        assertTrue(records[1] >= time << 12 && records[1] < second);
        assertEquals(second, records[2]);
        assertEquals(records[1], ((int[]) GameDriver.get("challengeBests"))[0]);
    }

    @Test
    public void goldInAChallengeEventOpensTheNextOne() throws Exception {
        GameDriver.set("openEvents", Integer.valueOf(1 | 1 << 3));
        toHubEntry(3);
        GameDriver.waitFor(61, 5000);
        while (intField("challengeCursor") != 0) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(62, 5000);
        // The second event is closed: confirming it stays here.
        while (intField("challengeEvent") != 1) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        assertEquals(62, GameDriver.screen());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
        GameDriver.press(GameDriver.FIRE);
        raceToTally((((int[]) GameDriver.get("challengeRecords"))[0] >> 12) - 5);
        GameDriver.press(GameDriver.FIRE);
        leaveRewards();
        GameDriver.waitFor(83, 5000);
        assertEquals("new event", 0, intField("newsPage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(62, 5000);
        assertEquals("on the new event", 1, intField("challengeEvent"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
    }

    @Test
    public void theRewardsListShowsEachRewardAndTogglesItsDetail() throws Exception {
        GameDriver.set("earnedRewards", Integer.valueOf(1 << 3));
        toHubEntry(2);
        GameDriver.waitFor(90, 5000);
        GameDriver.press(GameDriver.DOWN, 3);
        assertEquals(3, intField("rewardRow"));
        assertEquals("the list scrolls to keep the row in view", 1, intField("rewardTop"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("detail", Boolean.TRUE, GameDriver.get("detailShown"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertEquals(90, GameDriver.screen());
        assertEquals("back to the list", Boolean.FALSE, GameDriver.get("detailShown"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(64, 5000);
    }

    @Test
    public void winningTheLastStageOfTheCareerPlaysTheEndingOnceAndARestartKeepsItSeen() throws Exception {
        career(0x3f, 0x3ffff, 0x3ffff & ~(1 << 17));
        toHubEntry(1);
        GameDriver.waitFor(65, 5000);
        toCup(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);
        toStage(2);
        GameDriver.press(GameDriver.FIRE);
        raceToTally(-1);
        GameDriver.press(GameDriver.FIRE);
        leaveRewards();
        GameDriver.waitFor(7, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(101, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(8, 5000);
        GameDriver.press(GameDriver.FIRE);
        // 8 hands over to the portal (4), which shows and returns to the main menu on confirm.
        GameDriver.waitFor(6, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(18, 30000);
        // What a restart reads back: the ending stays seen. (The boot's loader screen is over once the
        // sound question is answered, which clears inBoot.)
        GameDriver.set("careerWonShown", Boolean.FALSE);
        GameDriver.call("loadSave");
        GameDriver.set("inBoot", Boolean.FALSE);
        assertEquals(Boolean.TRUE, GameDriver.get("careerWonShown"));

        // Once, after the restart too: winning a stage again leaves the rewards for the stage list.
        toHubEntry(1);
        GameDriver.waitFor(65, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
        GameDriver.press(GameDriver.FIRE);
        raceToTally(-1);
        GameDriver.press(GameDriver.FIRE);
        leaveRewards();
        GameDriver.waitFor(66, 5000);
    }

    // -- helpers --

    /** Sets the career's progress: the cups open, the stages shown and the stages won (bit cup * 3 + stage). */
    private static void career(int cups, int shown, int won) throws Exception {
        GameDriver.set("openCups", Integer.valueOf(cups));
        GameDriver.set("shownStages", Integer.valueOf(shown));
        GameDriver.set("wonStages", Integer.valueOf(won));
    }

    /** On the cup map 65, moves to cup. */
    private static void toCup(int cup) throws Exception {
        while (intField("careerCup") != cup) {
            GameDriver.press(intField("careerCup") < cup ? GameDriver.RIGHT : GameDriver.LEFT);
        }
    }

    /** On the stage list 66, picks stage and confirms it, to the car choice 68. */
    private static void toStage(int stage) throws Exception {
        while (intField("cupStage") != stage) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
    }

    /** From the main menu to the career hub, then into its entry id (0 garage, 1 cups, 2 rewards, 3 challenges). */
    private static void toHubEntry(int id) throws Exception {
        Thread.sleep(300);
        // The main menu is a grid of two columns: up to the first row, then along it.
        for (int i = 0; (((int[]) GameDriver.get("listItems"))[intField("cursor")] & 0xfffffff) != 29; i++) {
            assertTrue(i < 10);
            GameDriver.press(intField("cursor") >= 2 ? GameDriver.UP : GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(64, 5000);
        int[][] entries = (int[][]) GameDriver.get("hubEntries");
        while (entries[intField("cursor")][0] != id) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * From the car chosen on 68 to the finished tally 37: the countdown's intro is confirmed, the last
     * metres are driven in the lead (the clock reading seconds, if not negative), and the race's
     * result is confirmed (a race-mode race asks "retry?", answered no).
     */
    private static void raceToTally(int seconds) throws Exception {
        GameDriver.waitFor(111, 30000);
        while (GameDriver.screen() == 111) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitFor(108, 5000);
        Body p = GameCanvas.player;
        Body r = GameCanvas.rivalCar;
        int laps = GameCanvas.lapCount;
        int last = GameCanvas.trackLength - 1;
        if (r != null) {
            r.place = 0;
            r.placeAt(laps, last - 5, r.sideOffset, 0);
        }
        p.placeAt(laps, last, p.sideOffset, 960);
        if (seconds >= 0) {
            GameDriver.set("raceTime", Integer.valueOf(seconds << 12));
        }
        GameDriver.canvas.keyPressed(GameDriver.UP);
        for (long end = System.currentTimeMillis() + 20000; !GameCanvas.raceOver; Thread.sleep(20)) {
            assertTrue("the car did not reach the line", System.currentTimeMillis() < end);
        }
        GameDriver.canvas.keyReleased(GameDriver.UP);
        if (GameCanvas.gameMode == 0) {
            GameDriver.waitFor(48, 30000);
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(37, 30000);
        // The first confirm skips the count to its end.
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, intField("currentStep"));
    }

    /** Leaves the rewards screen 86, a page at a time. */
    private static void leaveRewards() throws Exception {
        for (long end = System.currentTimeMillis() + 5000; GameDriver.screen() == 37; Thread.sleep(20)) {
            assertTrue("the tally did not leave", System.currentTimeMillis() < end);
        }
        while (GameDriver.screen() == 86) {
            GameDriver.press(GameDriver.FIRE);
        }
    }

    private static boolean visible(int cup, int stage) throws Exception {
        return (intField("shownStages") & 1 << cup * 3 + stage) != 0;
    }

    private static String text(int id) {
        return GameUtil.getText(id);
    }

    private static int intField(String name) throws Exception {
        return ((Integer) GameDriver.get(name)).intValue();
    }
}
