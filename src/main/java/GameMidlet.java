import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game's canvas and runs it on a thread of its own, and hands the phone's
 * pause, resume and exit on to it.
 */
public final class GameMidlet extends MIDlet {
    static GameMidlet instance;
    static Display display;

    private GameCanvas canvas;

    public GameMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            display.setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            GameCanvas.resumeGame();
        }
    }

    protected void pauseApp() {
        GameCanvas.pauseGame();
    }

    public void destroyApp(boolean unconditional) {
        GameCanvas.quitGame();
        notifyDestroyed();
    }
}
