import javax.microedition.midlet.MIDlet;

/**
 * Opens the support address (the application property URL-SUPPORT) in the phone's browser, on a
 * thread of its own because platformRequest may block.
 */
final class AsyncLoader extends Thread {
    public void run() {
        try {
            String url = ((MIDlet) GameMidlet.instance).getAppProperty("URL-SUPPORT");
            if (!url.toLowerCase().startsWith("http://")) {
                url = "http://" + url;
            }
            GameMidlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }
}
