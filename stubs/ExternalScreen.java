import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN for the outside promotion portal ("more games") that the phone build links in. The real
 * portal is not part of this project; this plain screen shows the text it was given and returns
 * when the user presses confirm or back.
 */
final class ExternalScreen {
    /** The codes the game hands to handleKey for the confirm and back keys. */
    private static final byte CONFIRM = 25;
    private static final byte BACK = 26;

    private static int width;
    private static int height;
    private static String text = "";
    static boolean started;

    private ExternalScreen() {
    }

    static void init(MIDlet midlet, Display display, int w, int h) {
        width = w;
        height = h;
    }

    static void start(String message, int language) {
        text = message == null ? "" : message;
        started = true;
    }

    static void resume() {
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString(text, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    /** True when the user leaves the portal. */
    static boolean handleKey(byte code) {
        return code == CONFIRM || code == BACK;
    }
}
