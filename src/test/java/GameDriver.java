import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Runs the game as the README starts it (GameMidlet with game.jad, 320x240), on MicroEmulator's headless
 * device in this JVM, and drives it by its keys. Each test class gets a JVM of its own (pom: reuseForks
 * false), so each starts the game afresh, with an empty record store.
 */
final class GameDriver {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameCanvas canvas;

    private GameDriver() {
    }

    /** Starts the game, once. */
    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        Thread host = new Thread() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "320", "240",
                        "GameMidlet", "--propertiesjad", "game.jad"});
            }
        };
        host.setDaemon(true);
        host.start();
        for (long end = System.currentTimeMillis() + 60000; canvas == null; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            // The game's own Display: Display.getDisplay from this thread, racing startApp, can make a second one.
            if (GameMidlet.display != null && GameMidlet.display.getCurrent() instanceof GameCanvas) {
                canvas = (GameCanvas) GameMidlet.display.getCurrent();
            }
        }
    }

    /** Starts the game and takes it, as a first-time user, to the main menu (sound on). */
    static void toMainMenu() throws Exception {
        start();
        waitFor(55, 60000);
        press(FIRE);
        waitFor(17, 10000);
        press(Canvas.KEY_NUM5);
        waitFor(18, 10000);
    }

    /** The screen the game shows. */
    static int screen() throws Exception {
        return ((Integer) get("currentScreen")).intValue();
    }

    /** A field of GameCanvas. */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a method of GameCanvas that takes no arguments. */
    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    /** Presses and releases a key, each held for a few frames (at least one whole frame, however slow). */
    static void press(int key) throws Exception {
        int tick = ((Integer) get("animTick")).intValue();
        canvas.keyPressed(key);
        Thread.sleep(250);
        for (long end = System.currentTimeMillis() + 5000; ((Integer) get("animTick")).intValue() - tick < 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        canvas.keyReleased(key);
        Thread.sleep(250);
    }

    static void press(int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** From the pause menu's first row: "quit race" (row 5) and YES, through the results screen 44 (brief) back to the main menu. */
    static void quitRace() throws Exception {
        press(DOWN, 4);
        press(FIRE);
        waitFor(47, 5000);
        press(DOWN);
        press(FIRE);
        waitFor(18, 30000);
    }

    /** Waits until the game shows screen id; fails after ms. */
    static void waitFor(int id, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; screen() != id; Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected screen " + id + ", still on " + screen());
            }
        }
    }
}
