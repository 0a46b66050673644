/*
 * Checks the options menu and the screens reached from it: language, toggles, help, about and
 * reset, plus the main menu's exit. All of it runs against one game and one record store that the
 * tests share. a1 must run first to pass the first-run language screen, b switches back to English
 * for the checks that follow, and z, the last, ends the game. record() and readInt read what was
 * saved to record 1 of "FGT3".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The options, language, help, about, reset and exit screens, driven by keys from the main menu. One boot, on a
 * phone whose locale has no pack, so the first run asks for the language; the tests run in name order and the
 * exit test, which ends the game, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Set before the start: a2 shows this locale maps to -1 (no pack), which is why the first
        // run shows the language list.
        System.setProperty("microedition.locale", "ja-JP");
        GameDriver.start();
    }

    @Test
    public void a1FirstRunAsksTheLanguageAndTheSplashIsInIt() throws Exception {
        // Up to 60 s for loading to reach the language list (102). DOWN twice picks its third
        // entry, DE in the order given in a2.
        GameDriver.waitFor(102, 60000);
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(54, 10000);
        // Text 483 and the help text must come from the German pack once screen 54 is reached.
        assertEquals("SPRACHE", GameUtil.getText(483));
        assertTrue((String) GameDriver.get("helpTextA"), ((String) GameDriver.get("helpTextA")).startsWith("DIESES SPIEL"));
        GameDriver.waitFor(55, 60000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(17, 10000);
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(18, 10000);
        // Byte 2 of record 1 holds the chosen language index, 2 for DE.
        assertEquals(2, record()[2]);
    }

    @Test
    public void a2EachKnownLocaleGetsItsOwnPack() throws Exception {
        // 102's order: EN FR DE ES IT BR, 6 = Thai ("/3"), 7 = Vietnamese.
        String[] locales = {"en-GB", "fr-FR", "it-IT", "pt-BR", "BR", "th-TH", "vi-VN", "ja-JP"};
        // Parallel to locales, where -1 means no pack. A bare "BR" must give the same pack as
        // "pt-BR".
        int[] packs = {0, 1, 4, 5, 5, 6, 7, -1};
        try {
            for (int i = 0; i < locales.length; i++) {
                System.setProperty("microedition.locale", locales[i]);
                assertEquals(locales[i], packs[i], GameDriver.call("detectLanguage"));
            }
        } finally {
            // Restored in finally so a failed assertion cannot leave a locale that later tests
            // would see.
            System.setProperty("microedition.locale", "ja-JP");
        }
    }

    @Test
    public void bLanguageFromOptionsReloadsTextAndFont() throws Exception {
        // Row 5 of the options is the language entry. The font is taken before the change to show
        // it is replaced by a new object, not edited in place.
        openOptions(5);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(102, 5000);
        Object font = ((Object[]) GameDriver.get("fonts"))[0];
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(75, 5000);
        assertEquals("LANGUE", GameUtil.getText(483));
        assertNotSame(font, ((Object[]) GameDriver.get("fonts"))[0]);
        // DOWN picked index 1 (FR), and the record saves 1.
        assertEquals(1, record()[2]);
        // Back to English for the tests that follow; the menu then speaks it.
        GameDriver.press(GameDriver.DOWN, 5);
        // Reopening the list from the options must return to 75 with English headers.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(102, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(75, 5000);
        assertEquals("OPTIONS", GameDriver.get("headerText"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(18, 5000);
        assertEquals("MAIN MENU", GameDriver.get("headerText"));
    }

    @Test
    public void cOptionsToggleAtOnceAndTheUnitsAreSaved() throws Exception {
        // The current toggle states are recorded first, because they carry over from earlier runs,
        // and each check is against the opposite of these.
        boolean music = GameDriver.get("musicOn") == Boolean.TRUE;
        boolean sound = GameDriver.get("soundOn") == Boolean.TRUE;
        boolean metric = GameDriver.get("metricUnits") == Boolean.TRUE;
        openOptions(0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!music, GameDriver.get("musicOn"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!sound, GameDriver.get("soundOn"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!metric, GameDriver.get("metricUnits"));
        // Byte 0 of record 1 is the new units value as 0 or 1. For example, with metric false
        // before, the toggle turns it on and the byte is 1.
        assertEquals(metric ? 0 : 1, record()[0]);
        // What a restart reads back.
        GameDriver.set("metricUnits", Boolean.valueOf(metric));
        // The field is put back to its old value before loadSave, so reading the toggled value
        // afterwards shows it came from the store, not from memory.
        GameDriver.call("loadSave");
        assertEquals(!metric, GameDriver.get("metricUnits"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(18, 5000);
    }

    @Test
    public void dHelpPagesTurnBothWaysAndBackReturnsToOptions() throws Exception {
        // Row 3 opens help (76). Two RIGHTs go from page 0 to page 2.
        openOptions(3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(76, 5000);
        GameDriver.press(GameDriver.RIGHT, 2);
        assertEquals(2, GameDriver.get("pageIndex"));
        // Three LEFTs go 2 → 1 → 0 and then wrap to the last page, pageCount - 1.
        GameDriver.press(GameDriver.LEFT, 3);
        assertEquals(((Integer) GameDriver.get("pageCount")).intValue() - 1, GameDriver.get("pageIndex"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(75, 5000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(18, 5000);
    }

    @Test
    public void eAboutScrollsTheCreditsWithTheVersion() throws Exception {
        // Row 4 opens about (101).
        openOptions(4);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(101, 5000);
        GameDriver.press(GameDriver.DOWN, 2);
        String version = GameUtil.getText(146) + " 1.0.0";
        // Polls every 10 ms for up to 15 s until the line shows text 146 with the version. If it
        // runs out, the failure message names the last line id reached.
        for (long end = System.currentTimeMillis() + 15000; !version.equals(GameDriver.get("aboutLine")); Thread.sleep(10)) {
            assertTrue("the credits stopped at " + GameDriver.get("aboutLineId"), System.currentTimeMillis() < end);
        }
        // Then keeps polling until the line id reaches 150, so the credits must keep scrolling
        // past the version line.
        for (long end = System.currentTimeMillis() + 15000; ((Integer) GameDriver.get("aboutLineId")).intValue() < 150; Thread.sleep(10)) {
            assertTrue("the credits stopped at " + GameDriver.get("aboutLineId"), System.currentTimeMillis() < end);
        }
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(75, 5000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(18, 5000);
    }

    @Test
    public void fResetNoKeepsTheProgressYesStartsANewGame() throws Exception {
        // Progress is set first so that a reset has something to clear.
        GameDriver.set("coins", Integer.valueOf(1234));
        GameDriver.set("enteredStages", Integer.valueOf(5));
        GameDriver.set("hasProgress", Boolean.TRUE);
        openOptions(6);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(104, 5000);
        // FIRE on the dialog's first choice answers no: back to options, with coins untouched.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(75, 5000);
        assertEquals(1234, GameDriver.get("coins"));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(104, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // Yes restores the new-game state: 50000 coins and no stages entered.
        assertEquals(50000, GameDriver.get("coins"));
        assertEquals(0, GameDriver.get("enteredStages"));
        // It says so (text 463) until a key is pressed.
        assertEquals(Boolean.TRUE, GameDriver.get("detailShown"));
        // The confirmation stays on screen 104, with detailShown set, until the next key.
        assertEquals(104, GameDriver.screen());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(75, 5000);
        // The reset is saved too: the int at byte 42 of the record is 50000.
        assertEquals(50000, readInt(record(), 42));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(18, 5000);
    }

    @Test
    public void zExitNoReturnsToTheMenuYesEndsTheGame() throws Exception {
        // SOFT_RIGHT on the main menu asks to exit (56). FIRE on the first choice returns to 18;
        // DOWN then FIRE confirms.
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(56, 5000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(18, 5000);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(56, 5000);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // The screen id becomes -1 once the game ends. The thread scan then checks, for up to 5 s,
        // that the game loop has really stopped.
        GameDriver.waitFor(-1, 5000);
        for (long end = System.currentTimeMillis() + 5000; gameRuns(); Thread.sleep(20)) {
            assertTrue("the game did not end", System.currentTimeMillis() < end);
        }
    }

    /** From the main menu to the options, with row `row` selected. */
    private static void openOptions(int row) throws Exception {
        // RIGHT then DOWN from the main menu reaches options. The row is asserted after the DOWN
        // presses, so a lost key press fails here rather than on a wrong screen later.
        GameDriver.waitFor(18, 5000);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(75, 5000);
        GameDriver.press(GameDriver.DOWN, row);
        assertEquals(row, GameDriver.get("optionRow"));
    }

    /**
     * True while any live thread has a GameCanvas.run frame on its stack.
     */
    private static boolean gameRuns() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Record 1 of the game's store "FGT3". */
    private static byte[] record() throws Exception {
        // Opens without creating (false) and closes in finally even when getRecord throws.
        RecordStore store = RecordStore.openRecordStore("FGT3", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Little-endian. Only the top byte is left unmasked, since shifting it by 24 puts its sign in
     * bit 31 anyway. For example, bytes 0x50, 0xC3, 0, 0 give 0xC350 = 50000.
     */
    private static int readInt(byte[] data, int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | data[at + 3] << 24;
    }
}
