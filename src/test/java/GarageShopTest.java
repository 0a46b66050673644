/*
 * Drives the running game by key presses and named field reads through GameDriver, and checks the
 * garage (browsing, recolouring, buying cars with coins) and the reward-point shop. The whole
 * class shares one game started once. The @After step backs out to the main menu, so each test can
 * navigate from there with the private helpers toShop, toGarage, toHub and toMainMenuItem. car()
 * reads the shown car's id from the game's car tables, and savedByte reads the saved record from
 * the record store "FGT3".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The garage (hub -> 93, before a race -> 68) and the shop (main menu -> 69 -> 71), by the game's keys. */
public class GarageShopTest {
    /**
     * A single start for the class, so coins, owned cars and shop items carry over from one test
     * to the next.
     */
    @BeforeClass
    public static void boot() throws Exception {
        GameDriver.toMainMenu();
    }

    /** Each test leaves the game on the main menu. */
    @After
    public void backToMainMenu() throws Exception {
        // At most eight presses, so a screen that ignores both keys cannot loop forever. FIRE
        // dismisses the message screens these tests leave open (71, 86, 106), and SOFT_RIGHT goes
        // back from any other screen. The waitFor then fails after 5 seconds if the main menu is
        // still not reached.
        for (int i = 0; i < 8 && GameDriver.screen() != 18; i++) {
            int dialog = GameDriver.screen();
            GameDriver.press(dialog == 71 || dialog == 86 || dialog == 106 ? GameDriver.FIRE : GameDriver.SOFT_RIGHT);
        }
        GameDriver.waitFor(18, 5000);
    }

    @Test
    public void garageBrowsesTheNineCarsRecoloursAnOwnedOneAndSavesOnLeaving() throws Exception {
        toGarage();
        // The arrows beside the car swing: from the inner end (2 px) their offset grows again.
        GameDriver.set("arrowSwing", Integer.valueOf((2 << 12) + 1));
        // The value set is (2 << 12) + 1 = 8193, one step past the 2 px inner end in units of
        // 1/4096 px. Two samples half a second apart must both stay at or above 8192, and the
        // second must be larger, which shows the offset turned back outward instead of running
        // past the end.
        Thread.sleep(500);
        int offset = ((Integer) GameDriver.get("arrowSwing")).intValue();
        Thread.sleep(500);
        assertTrue(offset >= 2 << 12 && ((Integer) GameDriver.get("arrowSwing")).intValue() > offset);
        // Starting from car 0 makes the loop below walk the whole row from a known place.
        toCar(0);
        Set<Integer> seen = new HashSet<Integer>();
        int first = car();
        // Nine RIGHT presses must show nine distinct ids and land back on the first car, so the
        // row holds exactly nine cars and wraps around.
        for (int i = 0; i < 9; i++) {
            seen.add(car());
            GameDriver.press(GameDriver.RIGHT);
        }
        assertEquals(9, seen.size());
        assertEquals(first, car());
        // After the wrap the garage shows car 0 again, so slot 0 of carColors is its colour, and
        // DOWN must raise it by one.
        int colour = slots()[0];
        GameDriver.press(GameDriver.DOWN);
        assertEquals(colour + 1, slots()[0]);
        // Leaving the garage returns to the hub (64) and saves, and byte 158 of record 1 must then
        // hold car 0's new colour.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(64, 5000);
        assertEquals(colour + 1, savedByte(158));
    }

    @Test
    public void garageSellsACarTheCoinsJustCoverAfterConfirming() throws Exception {
        toGarage();
        toCar(1);
        // Exactly 100000 coins: after buying, coins drop to 0, so car 1 costs exactly what is
        // held.
        GameDriver.set("coins", Integer.valueOf(100000));
        // KEY_NUM5 only opens the confirmation (phase 1); nothing is bought until FIRE.
        GameDriver.press(Canvas.KEY_NUM5);
        assertEquals(1, ((Number) GameDriver.get("phase")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, ((Integer) GameDriver.get("coins")).intValue());
        // Bit n of ownedCars marks car n as owned; here bit 1 must be set.
        assertTrue((bitMask() & 1 << 1) != 0);
        GameDriver.waitFor(93, 5000);
        assertEquals(0, ((Number) GameDriver.get("phase")).intValue());
    }

    @Test
    public void garageSaysACarTheCoinsDoNotCoverCannotBeBoughtAndReturnsToIt() throws Exception {
        toGarage();
        toCar(2);
        // 199999 coins do not cover car 2, so KEY_NUM5 leads to the refusal screen 106 instead of
        // a confirmation.
        GameDriver.set("coins", Integer.valueOf(199999));
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(106, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(93, 5000);
        // Dismissing the refusal returns to the same car, with coins and ownership bit 2
        // unchanged.
        assertEquals(2, car());
        assertEquals(199999, ((Integer) GameDriver.get("coins")).intValue());
        assertEquals(0, bitMask() & 1 << 2);
    }

    @Test
    public void garageBeforeARaceSellsACarAndBackReturnsToTheRaceList() throws Exception {
        // Hub entry 1 leads to screen 65; then FIRE goes to 66 (the race list), and FIRE again to
        // 68, the garage shown before a race.
        toHub(1, 65);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(66, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
        toCar(3);
        GameDriver.set("coins", Integer.valueOf(400000));
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(68, 5000);
        // 400000 - 100000 = 300000 is what car 3 costs. After buying, the game stays on 68, and
        // SOFT_RIGHT goes back to 66.
        assertEquals(100000, ((Integer) GameDriver.get("coins")).intValue());
        assertTrue((bitMask() & 1 << 3) != 0);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(66, 5000);
    }

    @Test
    public void shopSellsAnItemForItsPriceAndSaysItWasBought() throws Exception {
        toShop();
        // Relative to the points held now, since earlier tests may have changed them.
        int points = ((Integer) GameDriver.get("rewardPoints")).intValue();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(71, 5000);
        // The regular expression removes every backslash followed by one digit from the message
        // before it is compared.
        assertEquals("BUY THIS ITEM FOR 1 POINTS?", ((String) GameDriver.get("shopMessage")).replaceAll("\\\\[0-9]", ""));
        GameDriver.press(GameDriver.FIRE);
        // Confirming with FIRE spends 1 point and replaces the prompt with the name of the bought
        // item, still on screen 71.
        assertEquals(points - 1, ((Integer) GameDriver.get("rewardPoints")).intValue());
        assertEquals("BOUGHT: NITRO START", GameDriver.get("shopMessage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(69, 5000);
    }

    @Test
    public void shopRefusesAnItemNotAffordableOrAlreadyOwned() throws Exception {
        // With 0 points, the same item is refused with a message instead of a price prompt.
        GameDriver.set("rewardPoints", Integer.valueOf(0));
        toShop();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(71, 5000);
        assertEquals("YOU CANNOT AFFORD THIS.", GameDriver.get("shopMessage"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(69, 5000);
        // Open all cups costs 10 points: exactly 10 buy it.
        GameDriver.set("rewardPoints", Integer.valueOf(10));
        // Exactly 10 points must be enough: the price check allows points equal to the price.
        GameDriver.press(GameDriver.DOWN, 2);
        buyFocusedItem();
        assertEquals("BOUGHT: OPEN ALL CUPS", GameDriver.get("shopMessage"));
        assertEquals(1, ((byte[][]) GameDriver.get("shopOwned"))[0][1]);
        // Only the low six bits of openCups are checked, and all must be set.
        assertEquals(0x3f, ((Integer) GameDriver.get("openCups")).intValue() & 0x3f);
        GameDriver.press(GameDriver.FIRE);
        // The cups it opens earn a reward, shown on 86 before the shop.
        GameDriver.waitFor(86, 5000);
        // The reward screen 86 comes between the purchase and the shop, and one FIRE passes it.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(69, 5000);
        // A second purchase of the same item must be refused and cost nothing, so the points are
        // read just before it.
        int points = ((Integer) GameDriver.get("rewardPoints")).intValue();
        GameDriver.press(GameDriver.DOWN, 2);
        buyFocusedItem();
        assertEquals("YOU ALREADY OWN THIS ITEM.", GameDriver.get("shopMessage"));
        assertEquals(points, ((Integer) GameDriver.get("rewardPoints")).intValue());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(69, 5000);
    }

    /**
     * FIRE opens the confirmation 71 and FIRE confirms. Callers read shopMessage while screen 71
     * is still showing the result.
     */
    private static void buyFocusedItem() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(71, 5000);
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * From the main menu's top-left item, DOWN reaches the shop, which is screen 69.
     */
    private static void toShop() throws Exception {
        toMainMenuItem(GameDriver.DOWN);
        GameDriver.waitFor(69, 5000);
    }

    /**
     * Hub entry id 0 opens the garage, screen 93.
     */
    private static void toGarage() throws Exception {
        toHub(0, 93);
    }

    /** From the main menu, career, then the hub entry with this id. */
    private static void toHub(int entry, int screen) throws Exception {
        // Career opens the hub (64). Column 0 of each hubEntries row is the entry's id, and RIGHT
        // moves the cursor until the entry under it has the wanted id. The loop gives up after
        // four presses, and waitFor then fails if FIRE did not reach the given screen.
        toMainMenuItem(GameDriver.RIGHT);
        GameDriver.waitFor(64, 5000);
        int[][] entries = (int[][]) GameDriver.get("hubEntries");
        for (int i = 0; i < 4 && entries[cursor()][0] != entry; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(screen, 5000);
    }

    /** From the main menu grid's top left (quick race), this key reaches career, or shop. */
    private static void toMainMenuItem(int key) throws Exception {
        // Two UPs and one LEFT first, so that the single key is applied from the top-left item.
        GameDriver.press(GameDriver.UP, 2);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(key);
        GameDriver.press(GameDriver.FIRE);
    }

    /**
     * At most nine presses, one full turn of the nine cars, stopping at the car whose id matches.
     */
    private static void toCar(int id) throws Exception {
        for (int i = 0; i < 9 && car() != id; i++) {
            GameDriver.press(GameDriver.RIGHT);
        }
    }

    /** The car the garage shows. */
    private static int car() throws Exception {
        // carOffsets gives, for each garage page, where that car's record starts in carRecords,
        // and the id is the record's second int. For example, if pageIndex is 2 and carOffsets[2]
        // is 10, the id is carRecords[11].
        int[] index = (int[]) GameDriver.get("carOffsets");
        int[] data = (int[]) GameDriver.get("carRecords");
        return data[index[((Integer) GameDriver.get("pageIndex")).intValue()] + 1];
    }

    private static int cursor() throws Exception {
        return ((Integer) GameDriver.get("cursor")).intValue();
    }

    /**
     * Bit n is set when car n is owned.
     */
    private static int bitMask() throws Exception {
        return ((Integer) GameDriver.get("ownedCars")).intValue();
    }

    private static int[] slots() throws Exception {
        return (int[]) GameDriver.get("carColors");
    }

    /**
     * Opens the existing store without creating one (false) and reads byte `at` of record 1. The
     * finally block closes the store even when getRecord throws.
     */
    private static int savedByte(int at) throws Exception {
        RecordStore store = RecordStore.openRecordStore("FGT3", false);
        try {
            return store.getRecord(1)[at];
        } finally {
            store.closeRecordStore();
        }
    }
}
