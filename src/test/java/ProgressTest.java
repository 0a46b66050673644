/*
 * Covers four scenarios. In the restart test, runGame launches this class's main twice in fresh
 * JVMs that share one temporary user.home, so MicroEmulator's file record store carries the "save"
 * run's progress into the "load" run. Each run prints a PROGRESS line built by dump from the SAVED
 * fields, and the two lines are compared. The other three tests share one game in this JVM,
 * started lazily by toHome, which also registers a listener on MicroEmulator's messages so that
 * logged can search what the host reported.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Saved progress across a restart, the "more games" portal, the pause menu's support link and the cheat menu.
 * The restart runs the game twice in child JVMs (this class's main) on MicroEmulator's file record store.
 */
public class ProgressTest {
    /** The saved progress: coins, cars owned and their colours, areas, stages, rewards, records, units, language. */
    private static final String[] SAVED = {"coins", "rewardPoints", "ownedCars", "carsOnSale", "carColors", "careerCar",
        "careerCarColor", "openCups", "shownStages", "enteredStages", "wonStages", "raceWinCups", "earnedRewards", "challengeRecords", "challengeBests",
        "openEvents", "goldEvents", "enteredEvents", "nitroStarts", "eventCounter", "enemyHealth", "doubleNitroTank",
        "shopOwned", "metricUnits", "languageId", "resourcePath"};

    /** The main menu's cheat sequence: 3 1 3 7 9 *. */
    private static final int[] CHEAT_CODE = {Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7,
        Canvas.KEY_NUM9, Canvas.KEY_STAR};

    /**
     * Every text MicroEmulator passes to the listener. It is locked on itself because the listener
     * runs on the host's threads, and the same lock guards booted.
     */
    private static final List<String> messages = new ArrayList<String>();
    /**
     * Read and set only under the messages lock, so only the first test to reach toHome starts the
     * game.
     */
    private static boolean booted;

    @Test
    public void progressSavedInOneRunIsBackInTheNext() throws Exception {
        // A fresh directory becomes the child JVMs' user.home, so the store starts empty and lies
        // under it.
        File home = Files.createTempDirectory("progress").toFile();
        String saved = runGame(home, "save");
        String loaded = runGame(home, "load");
        assertTrue(saved, saved.contains("coins=123456 ") && saved.contains("metricUnits=false ")
                && saved.contains("resourcePath=/EN"));
        // The save run set languageId to 1 without reloading, so its resources are still /EN; the
        // next start loads the pack for the saved language, /FR. Every other saved value must
        // match exactly.
        assertEquals(saved.replace("resourcePath=/EN", "resourcePath=/FR"), loaded);
        assertTrue(new File(home, ".microemulator/suite-null/FGT3.rs").isFile());
        // Reached only when every assertion passes, so a failed run keeps its logs.
        delete(home);
    }

    @Test
    public void morePortalShowsAndLeavingItReturnsToTheMainMenu() throws Exception {
        toHome();
        // Two DOWNs from the first item select the portal entry, and FIRE opens screen 6.
        GameDriver.press(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(6, 10000);
        assertTrue(ExternalScreen.started);
        // In Spanish (language 3) the menu then offers to go back into the portal, as its sixth item.
        GameDriver.set("languageId", Integer.valueOf(3));
        // The language is switched while the portal is open, so the main menu rebuilds in Spanish
        // on return. The 500 ms pause lets the list settle before it is read.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(18, 20000);
        Thread.sleep(500);
        assertArrayEquals(new int[] {30, 29, 31, 33, 34, 465}, (int[]) GameDriver.get("listItems"));
        GameDriver.press(GameDriver.DOWN, 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(6, 10000);
        // previousScreen must be 5, the screen that resumed the game.
        assertEquals("resumed by screen 5", 5, GameDriver.get("previousScreen"));
        // Set back to English so later tests see the usual menu.
        GameDriver.set("languageId", Integer.valueOf(0));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor(18, 20000);
    }

    @Test
    public void supportRowInThePauseMenuAsksTheHostToOpenTheAddress() throws Exception {
        toHome();
        // FIRE on the first item leads through 43 and, after KEY_NUM5, to 108. There SOFT_LEFT
        // opens the pause menu (46), and UP from resume selects the support row.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitFor(43, 60000);
        GameDriver.press(Canvas.KEY_NUM5);
        GameDriver.waitFor(108, 20000);
        GameDriver.press(GameDriver.SOFT_LEFT);
        GameDriver.waitFor(46, 5000);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // Polls the collected host messages every 50 ms, for up to 5 s, for the address request.
        // The game must stay on the pause menu.
        for (long end = System.currentTimeMillis() + 5000; !logged("http://localhost/support"); Thread.sleep(50)) {
            assertTrue("no request to open the support address", System.currentTimeMillis() < end);
        }
        assertEquals(46, GameDriver.screen());
        // Without the property the support row is skipped: up from resume wraps to exit, down wraps to resume.
        GameDriver.set("hasSupportUrl", Boolean.FALSE);
        // menuCursors[0] is the pause menu's cursor: resume is 1 and exit is 6.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.UP);
        assertEquals(6, ((int[]) GameDriver.get("menuCursors"))[0]);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(1, ((int[]) GameDriver.get("menuCursors"))[0]);
        // The flag is restored before leaving the race, so the shared game is back to normal for
        // later tests.
        GameDriver.set("hasSupportUrl", Boolean.TRUE);
        GameDriver.quitRace();
    }

    @Test
    public void cheatMenuEntriesUnlockAndAddMoney() throws Exception {
        toHome();
        // A lone '*' must not open the cheat menu: the screen stays 18.
        GameDriver.press(Canvas.KEY_STAR);
        assertEquals("no cheat menu before the sequence", 18, GameDriver.screen());
        for (int key : CHEAT_CODE) {
            GameDriver.press(key);
        }
        int coins = ((Integer) GameDriver.get("coins")).intValue();
        // KEY_NUM8 adds 100000 coins.
        cheat(Canvas.KEY_NUM8);
        assertEquals(coins + 100000, GameDriver.get("coins"));
        cheat(Canvas.KEY_NUM3);
        // KEY_NUM3 sets openCups and shownStages to -1, all bits set.
        assertEquals(-1, GameDriver.get("openCups"));
        assertEquals(-1, GameDriver.get("shownStages"));
        // carsOnSale is first set to 1, so that the change to -1 by KEY_NUM7 shows.
        GameDriver.set("carsOnSale", Integer.valueOf(1));
        cheat(Canvas.KEY_NUM7);
        assertEquals(-1, GameDriver.get("carsOnSale"));
        cheat(Canvas.KEY_NUM9);
        assertEquals(-1, GameDriver.get("earnedRewards"));
        // SOFT_RIGHT leaves the cheat menu without changing coins.
        cheat(GameDriver.SOFT_RIGHT);
        assertEquals(coins + 100000, GameDriver.get("coins"));
        // The sequence again switches the cheats off.
        for (int key : CHEAT_CODE) {
            // After the sequence is entered again, '*' no longer opens the menu.
            GameDriver.press(key);
        }
        GameDriver.press(Canvas.KEY_STAR);
        assertEquals(18, GameDriver.screen());
    }

    /** Opens the cheat menu with '*' and presses key there, which returns to the main menu. */
    private static void cheat(int key) throws Exception {
        GameDriver.press(Canvas.KEY_STAR);
        GameDriver.waitFor(85, 5000);
        GameDriver.press(key);
        GameDriver.waitFor(18, 5000);
    }

    /** The main menu, cursor on its first item: the game is started once for the class. */
    private static void toHome() throws Exception {
        // The listener is registered before boot, so messages from the start itself are also
        // collected. Holding the lock across boot stops a second caller from starting the game
        // again.
        synchronized (messages) {
            if (!booted) {
                booted = true;
                Message.addListener(new MessageListener() {
                    public void showMessage(int level, String title, String text, Throwable throwable) {
                        synchronized (messages) {
                            messages.add(text);
                        }
                    }
                });
                boot();
            }
        }
        // Up to 30 s for the main menu. Three UPs and one LEFT then put the cursor on the first
        // item.
        GameDriver.waitFor(18, 30000);
        GameDriver.press(GameDriver.UP, 3);
        GameDriver.press(GameDriver.LEFT);
    }

    /**
     * Starts the game as GameDriver does, with MicroEmulator's extra arguments, and takes it to the main menu. Waits
     * longer than GameDriver for the first screen, as a busy machine may take that long.
     */
    private static void boot(String... extra) throws Exception {
        // The extra arguments go before the device size, MIDlet class and JAD, so options such as
        // "--rms file" reach MicroEmulator.
        System.setProperty("java.awt.headless", "true");
        final List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader"));
        args.addAll(Arrays.asList(extra));
        args.addAll(Arrays.asList("--resizableDevice", "320", "240", "GameMidlet", "--propertiesjad", "game.jad"));
        Thread host = new Thread() {
            public void run() {
                Headless.main(args.toArray(new String[0]));
            }
        };
        // A daemon thread, so the host does not keep the JVM alive.
        host.setDaemon(true);
        host.start();
        // Polls every 50 ms, for up to 120 s, until the MIDlet's current displayable is a
        // GameCanvas, and then hands that canvas to GameDriver.
        for (long end = System.currentTimeMillis() + 120000; GameDriver.canvas == null; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            if (GameMidlet.display != null && GameMidlet.display.getCurrent() instanceof GameCanvas) {
                GameDriver.canvas = (GameCanvas) GameMidlet.display.getCurrent();
            }
        }
        GameDriver.toMainMenu();
    }

    /**
     * Searches every collected message, skipping nulls, under the same lock the listener adds
     * with.
     */
    private static boolean logged(String text) {
        synchronized (messages) {
            for (String m : messages) {
                if (m != null && m.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Deletes depth-first, so each directory is empty when its own delete runs. For a plain file
     * listFiles gives null, and the loop is skipped.
     */
    private static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }

    /** Runs this class's main in a JVM of its own, on the README's class path, with home as user.home. */
    private static String runGame(File home, String mode) throws Exception {
        // The child's class path is target/classes, then target/test-classes, then the dependency
        // path read from target/classpath.txt, with trim removing a trailing newline.
        String cp = "target/classes" + File.pathSeparator + "target/test-classes" + File.pathSeparator
                + new String(Files.readAllBytes(new File("target/classpath.txt").toPath()), "UTF-8").trim();
        File log = new File(home, mode + ".log");
        // Uses the same Java installation as this JVM. The user.home setting points the file
        // record store at home, and stdout and stderr both go to mode.log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-cp", cp, "ProgressTest", mode)
                .redirectErrorStream(true).redirectOutput(log).start();
        // Waits up to 300 s and then kills the child, but still scans its log.
        if (!p.waitFor(300, java.util.concurrent.TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // Returns the first line that starts with "PROGRESS ". ISO-8859-1 maps every byte to a
        // char, so stray bytes in the log cannot break the read.
        for (String line : Files.readAllLines(log.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1)) {
            if (line.startsWith("PROGRESS ")) {
                return line;
            }
        }
        throw new AssertionError(mode + " run printed no progress, see " + log);
    }

    /**
     * A child run. "save": the first start; makes progress, saves it by switching the speed units in the options
     * (to mph) and quits by the main menu's exit. "load": the next start; shows the progress as loaded.
     */
    public static void main(String[] args) {
        // Prints any Throwable and exits 1, and exits 0 otherwise. The explicit exit ends the JVM
        // whatever threads remain.
        try {
            run(args[0]);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * "--rms file" keeps the record store on disk under user.home, where the next run finds it.
     */
    private static void run(String mode) throws Exception {
        boot("--rms", "file");
        if (mode.equals("save")) {
            GameDriver.set("coins", Integer.valueOf(123456));
            GameDriver.set("rewardPoints", Integer.valueOf(42));
            // 0x25 is binary 100101, so cars 0, 2 and 5 are owned. This matches the colours set on
            // slots 0, 2 and 5 and the career car 5 with colour 3.
            GameDriver.set("ownedCars", Integer.valueOf(0x25));
            GameDriver.set("carsOnSale", Integer.valueOf(0x27));
            GameDriver.set("carColors", new int[] {1, 0, 2, 0, 0, 3, 0, 0, 0});
            GameDriver.set("careerCar", Integer.valueOf(5));
            GameDriver.set("careerCarColor", Integer.valueOf(3));
            GameDriver.set("openCups", Integer.valueOf(0x7));
            GameDriver.set("shownStages", Integer.valueOf(0x1ff));
            GameDriver.set("enteredStages", Integer.valueOf(0x3f));
            GameDriver.set("wonStages", Integer.valueOf(0x1b));
            GameDriver.set("raceWinCups", Integer.valueOf(0x3));
            GameDriver.set("earnedRewards", Integer.valueOf(0x15));
            int[] records = new int[18];
            for (int i = 0; i < 18; i++) {
                // The first nine entries are (60 + i) << 12, so i = 0 gives 245760. The other nine
                // count down: i = 9 gives 11 and i = 17 gives 3.
                records[i] = i < 9 ? (60 + i) << 12 : 20 - i;
            }
            GameDriver.set("challengeRecords", records);
            GameDriver.set("challengeBests", new int[] {7, 0, 900, 0, 0, 12});
            GameDriver.set("openEvents", Integer.valueOf(0x1b));
            GameDriver.set("goldEvents", Integer.valueOf(0x9));
            GameDriver.set("enteredEvents", Integer.valueOf(0x3));
            GameDriver.set("nitroStarts", Integer.valueOf(4));
            GameDriver.set("eventCounter", Integer.valueOf(1));
            GameDriver.set("enemyHealth", new int[] {0, 1, 0, 0, 0, 0, 0, 0, 2});
            GameDriver.set("doubleNitroTank", Boolean.TRUE);
            ((byte[][]) GameDriver.get("shopOwned"))[0][0] = 1;
            // Set directly, without reloading the pack, so this run still reports /EN.
            GameDriver.set("languageId", Integer.valueOf(1));
            // Options (right column, second row), units (third item): the toggle saves.
            GameDriver.press(GameDriver.RIGHT);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            GameDriver.waitFor(75, 10000);
            GameDriver.press(GameDriver.DOWN, 2);
            GameDriver.press(GameDriver.FIRE);
            // Printed after the toggle has saved, so the line holds exactly what the load run must
            // read back.
            System.out.println(dump());
            // Back to the main menu, then SOFT_RIGHT asks to exit (56) and DOWN plus FIRE
            // confirms. The screen turns negative once the game ends, checked for up to 10 s.
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.waitFor(18, 10000);
            GameDriver.press(GameDriver.SOFT_RIGHT);
            GameDriver.waitFor(56, 10000);
            GameDriver.press(GameDriver.DOWN);
            GameDriver.press(GameDriver.FIRE);
            for (long end = System.currentTimeMillis() + 10000; GameDriver.screen() >= 0; Thread.sleep(50)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the game did not end");
                }
            }
        } else {
            // The load run only reports what the start read from the store.
            System.out.println(dump());
        }
    }

    /**
     * One line: "PROGRESS", then " name=value" for each SAVED field in order. Every value except
     * the last is followed by a space, which the "coins=123456 " check relies on.
     */
    private static String dump() throws Exception {
        StringBuilder b = new StringBuilder("PROGRESS");
        for (String name : SAVED) {
            b.append(' ').append(name).append('=').append(text(GameDriver.get(name)));
        }
        return b.toString();
    }

    /**
     * Arrays are written recursively: a byte[][] {{1, 0}, {0}} becomes "[[1,0],[0]]". Anything
     * else goes through String.valueOf, so null becomes "null".
     */
    private static String text(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return String.valueOf(value);
        }
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < Array.getLength(value); i++) {
            b.append(i == 0 ? "" : ",").append(text(Array.get(value, i)));
        }
        return b.append(']').toString();
    }
}
