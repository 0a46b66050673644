/*
 * Installs MicroEmulator's default device in the test JVM with no window, so that lcdui Image,
 * Graphics and Font can be created, and converts images to ARGB arrays that tests can compare.
 * init is synchronized and guarded by a flag, so any test can call it first and only the first
 * call builds the device.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's default device, set up in this JVM without a window (as its Headless launcher does), so that
 * lcdui Image, Graphics and Font work in tests. Needs no display: AWT runs headless.
 */
final class MicroEmuTestSupport {
    /**
     * Set only at the end of init, so if setup throws, the flag stays false and the next call
     * tries again.
     */
    private static boolean ready;

    /**
     * No instances: all members are static.
     */
    private MicroEmuTestSupport() {
    }

    static synchronized void init() throws Exception {
        if (ready) {
            return;
        }
        // Headless mode is set before the J2SE display and font manager are created, so no AWT
        // window is needed.
        System.setProperty("java.awt.headless", "true");
        final DisplayComponent component = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        // A one-element holder, because the display is built from the context and the context must
        // return that same display. The anonymous class reads display[0] only when asked, after it
        // has been filled in.
        final DeviceDisplay[] display = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources are looked up on the test class path.
            public InputStream getResourceAsStream(String name) {
                return MicroEmuTestSupport.class.getResourceAsStream(name);
            }

            // Refuses every platform request.
            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        // Registers the device globally through DeviceFactory, so lcdui classes created afterwards
        // use it.
        DeviceFactory.setDevice(DeviceImpl.create(context, MicroEmuTestSupport.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        ready = true;
    }

    /** The image's pixels, ARGB, row by row. */
    static int[] pixels(Image img) {
        // One int per pixel. With scanlength equal to the width, rows are packed without gaps: in
        // a 3×2 image, pixel (x, y) is at y * 3 + x.
        int[] px = new int[img.getWidth() * img.getHeight()];
        img.getRGB(px, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return px;
    }
}
