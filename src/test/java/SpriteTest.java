/*
 * Tests Sprite by writing its binary blobs in memory, loading them, drawing into offscreen images
 * and scanning their pixels for the bounding box of each colour's ink. The frame tests check
 * bounds, horizontal flips and rebuilding one palette after a recolour. The font tests check
 * anchors, per-line centring, backslash-digit palette escapes and the textStart/textEnd window.
 * Those two window fields are static, so they are reset after every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    /**
     * Opaque colours, one per channel: no two share a bit in the low 24, so ink with a channel
     * mask finds exactly one colour's pixels.
     */
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;

    @BeforeClass
    public static void device() throws Exception {
        MicroEmuTestSupport.init();
    }

    @After
    public void wholeStrings() {
        // Restores -1 so the next test draws whole strings; otherwise the window set in
        // textStartAndEndLimitWhatIsDrawn would carry over.
        Sprite.textStart = -1;
        Sprite.textEnd = -1;
    }

    // ---- blobs, in the format of Sprite's class comment ----

    private static void u16(ByteArrayOutputStream out, int v) {
        // Little-endian: write keeps only the low 8 bits, so 0x1234 goes out as 0x34 then 0x12.
        out.write(v);
        out.write(v >> 8);
    }

    /** frames: {left, top, w, h, colour}; anims: {frame, ticks, ...}; palettes: ARGB, all of one length. */
    private static Sprite sprite(boolean font, int glyphs, int[][] frames, int[][] anims, int[][] palettes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A font writes its glyph count and no frame records, which is why frames may be null when
        // font is true.
        u16(out, font ? 1 : 0);
        u16(out, font ? glyphs : frames.length);
        for (int i = 0; !font && i < frames.length; i++) {
            for (int j = 0; j < 5; j++) {
                u16(out, frames[i][j]);
            }
        }
        u16(out, anims.length);
        for (int a = 0; a < anims.length; a++) {
            // Each animation's count is its pair count: {0, 5, 1, 5} writes 2, then the four
            // values.
            u16(out, anims[a].length / 2);
            for (int i = 0; i < anims[a].length; i++) {
                u16(out, anims[a][i]);
            }
        }
        u16(out, palettes.length);
        // A single colour count is taken from the first palette, so all palettes must be that
        // length.
        u16(out, palettes[0].length);
        for (int p = 0; p < palettes.length; p++) {
            for (int c = 0; c < palettes[p].length; c++) {
                // Each ARGB colour is written as two u16, low half first: RED 0xFFFF0000 gives
                // 0x0000, then 0xFFFF.
                u16(out, palettes[p][c]);
                u16(out, palettes[p][c] >>> 16);
            }
        }
        Sprite s = new Sprite();
        s.loadBlob(out.toByteArray(), 0, 0, -1);
        return s;
    }

    private static Sprite font() {
        // 237 glyphs and three one-colour palettes (0 red, 1 green, 2 blue), so a pixel's colour
        // tells which palette drew it.
        Sprite f = sprite(true, 237, null, new int[0][], new int[][] {{RED}, {GREEN}, {BLUE}});
        // The blob carries no metrics, so they are set by hand, with the default font's space
        // width in the last slot.
        f.fontMetrics = new short[] {0, 1, 0, (short) Font.getDefaultFont().charWidth(' ')};
        return f;
    }

    private static Image black(int w, int h) {
        Image img = Image.createImage(w, h);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        return img;
    }

    /** {minX, minY, maxX, maxY} of the pixels having any bit of mask, or null. */
    private static int[] ink(Image img, int mask) {
        // Masking with 0xFFFFFF drops alpha, so opaque black never counts as ink. The box is
        // inclusive; in a 120-wide image, i = 245 is x 5, y 2.
        int[] px = MicroEmuTestSupport.pixels(img);
        int w = img.getWidth();
        int[] box = null;
        for (int i = 0; i < px.length; i++) {
            if ((px[i] & mask & 0xFFFFFF) != 0) {
                int x = i % w;
                int y = i / w;
                if (box == null) {
                    box = new int[] {x, y, x, y};
                }
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        return box;
    }

    private static int[] drawn(Sprite f, String s, int x, int y, int anchor) {
        Image img = black(120, 80);
        // Palette 0 is set before each draw because a digit escape leaves currentPalette changed.
        f.setPalette(0);
        f.drawString(img.getGraphics(), s, x, y, anchor);
        int[] box = ink(img, 0xFFFFFF);
        assertNotNull("nothing drawn for " + s, box);
        return box;
    }

    // ---- frames: boxes, flips, the palette cache ----

    @Test
    public void framesDrawAsBoxesFlippedAndIntoAnOffscreenImage() {
        Sprite s = sprite(false, 0, new int[][] {{-2, -3, 8, 5, 0}}, new int[0][], new int[][] {{GREEN}});
        int[] b = new int[4];
        // Bounds are the frame's offsets from the point: 20-2 = 18, 20-3 = 17, 18+8 = 26, 17+5 =
        // 22, with the right and bottom ends exclusive.
        s.getFrameBounds(b, 0, 20, 20, 0);
        assertArrayEquals(new int[] {18, 17, 26, 22}, b);
        // Flip 1 mirrors across x: the left edge becomes 20-(-2)-8 = 14 and the right edge 22,
        // while the vertical bounds stay the same.
        s.getFrameBounds(b, 0, 20, 20, 1);
        assertArrayEquals(new int[] {14, 17, 22, 22}, b);

        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        g.setColor(0xFF00FF);
        // The magenta fill has no green bits, so the 0x00FF00 mask below sees only the frame.
        Sprite.fillRect(g, 0, 0, 40, 40);
        s.drawFrame(g, 0, 20, 20, 0);
        // The ink ends one short of the exclusive bounds: 18..25 by 17..21 is the 8x5 frame.
        assertArrayEquals(new int[] {18, 17, 25, 21}, ink(img, 0x00FF00));
        // drawFrame leaves the caller's Graphics colour as it was.
        assertEquals(0xFF00FF, g.getColor());

        img = black(40, 40);
        s.drawFrame(img.getGraphics(), 0, 20, 20, 1);
        assertArrayEquals(new int[] {14, 17, 21, 21}, ink(img, 0x00FF00));
    }

    @Test
    public void aPaletteRecolouredBetweenBuildsKeepsTheFramesBuiltBefore() {
        // The race loader: build palette 0 (frames 1..), recolour paletteColors[0], rebuild frame 0 only.
        Sprite s = sprite(false, 0, new int[][] {{0, 0, 2, 2, 0}, {4, 0, 2, 2, 0}, {8, 0, 2, 2, 0}},
                new int[0][], new int[][] {{GREEN}});
        s.buildPalette(0, 1, 1, -1);
        s.paletteColors[0][0] = RED;
        // Only frame 0 is rebuilt after the recolour; frames 1 and 2 must keep the green they were
        // built with, and after dropBlob they still draw.
        s.buildPalette(0, 0, 0, -1);
        s.dropBlob();
        Image img = black(12, 4);
        for (int f = 0; f < 3; f++) {
            s.drawFrame(img.getGraphics(), f, 0, 0, 0);
        }
        // Frame 0 covers x 0..1 in red. Frames 1 and 2 cover 4..5 and 8..9, giving one green box
        // from 4 to 9.
        assertArrayEquals(new int[] {0, 0, 1, 1}, ink(img, RED));
        assertArrayEquals(new int[] {4, 0, 9, 1}, ink(img, GREEN));
    }

    // ---- font: anchors ----

    @Test
    public void anchorsPlaceTheTextAroundThePoint() {
        Sprite f = font();
        int lineHeight = Font.getDefaultFont().getHeight();

        int[] b = drawn(f, "HH", 60, 40, Graphics.TOP | Graphics.LEFT);
        // The ink starts at x or up to 2 px right of it, and lies between y and y plus one line.
        // Anchor 0 draws the same as TOP|LEFT.
        assertTrue(b[0] >= 60 && b[0] <= 62 && b[1] >= 40 && b[3] < 40 + lineHeight);
        assertArrayEquals(b, drawn(f, "HH", 60, 40, 0));

        b = drawn(f, "HH", 60, 40, Graphics.TOP | Graphics.HCENTER);
        assertTrue(Math.abs((b[0] + b[2]) / 2 - 60) <= 1 && b[1] >= 40);
        // HCENTER with no vertical anchor places the text like TOP|HCENTER.
        assertArrayEquals(b, drawn(f, "HH", 60, 40, Graphics.HCENTER));

        b = drawn(f, "HH", 60, 40, Graphics.TOP | Graphics.RIGHT);
        // With RIGHT, the ink ends within 3 px to the left of x.
        assertTrue(b[2] < 60 && b[2] >= 57);

        b = drawn(f, "HH", 60, 40, Graphics.VCENTER);
        assertTrue(b[0] >= 60 && b[1] >= 40 - lineHeight / 2 && b[3] < 40 + lineHeight / 2);
        // The ink's vertical middle lies within 2 px of y.
        assertTrue(Math.abs((b[1] + b[3]) / 2 - 40) <= 2);

        b = drawn(f, "HH", 60, 40, Graphics.BOTTOM | Graphics.HCENTER);
        // With BOTTOM, the ink lies wholly above y, within one line height.
        assertTrue(b[3] < 40 && b[1] >= 40 - lineHeight);
        assertTrue(Math.abs((b[0] + b[2]) / 2 - 60) <= 1);
    }

    @Test
    public void linesAreCentredOneByOneAndTheBlockAsAWhole() {
        Sprite f = font();
        int lineHeight = Font.getDefaultFont().getHeight();
        int[] one = drawn(f, "H", 60, 40, Graphics.HCENTER | Graphics.TOP);
        int[] b = drawn(f, "HHHH\nH", 60, 40, Graphics.HCENTER | Graphics.VCENTER);
        // The two-line block straddles y and stays within one line on each side, so the whole
        // block is centred, not just its first line.
        assertTrue(b[1] >= 40 - lineHeight && b[1] < 40 && b[3] > 40 && b[3] < 40 + lineHeight);
        assertTrue(Math.abs((b[0] + b[2]) / 2 - 60) <= 1);
        // The second line holds one H, centred like a lone H.
        Image img = black(120, 80);
        f.setPalette(0);
        f.drawString(img.getGraphics(), "HHHH\nH", 60, 40, Graphics.HCENTER | Graphics.TOP);
        int[] px = MicroEmuTestSupport.pixels(img);
        for (int i = 0; i < px.length; i++) {
            int x = i % 120;
            // Every ink pixel below the first line falls within the lone H's columns, so each line
            // is centred on its own width.
            if (i / 120 >= 40 + lineHeight && (px[i] & 0xFFFFFF) != 0) {
                assertTrue(x >= one[0] && x <= one[2]);
            }
        }
        // drawWrapped returns the height it used: two lines give 2 * lineHeight.
        assertEquals(2 * lineHeight, f.drawWrapped(black(120, 80).getGraphics(), "A\nB", 60, 40, 3));
    }

    // ---- font: \digit escapes, textStart/textEnd ----

    @Test
    public void aBackslashDigitSwitchesThePaletteAndIsNotDrawn() {
        Sprite f = font();
        Image img = black(120, 80);
        f.setPalette(0);
        // The literal holds four chars: H, backslash, 2, H.
        f.drawString(img.getGraphics(), "H\\2H", 10, 10, Graphics.TOP | Graphics.LEFT);
        int[] red = ink(img, RED);
        int[] blue = ink(img, BLUE);
        assertNotNull(red);
        assertNotNull(blue);
        assertNull(ink(img, GREEN));
        // The escape recolours only what follows it, and currentPalette stays at 2 after the draw.
        assertTrue(red[2] < blue[0]);
        assertEquals(2, f.currentPalette);
        // Drawn and measured as "HH".
        int[] all = ink(img, 0xFFFFFF);
        // The escape takes no width, so the ink box and the measured width both equal those of
        // "HH".
        assertArrayEquals(drawn(f, "HH", 10, 10, Graphics.TOP | Graphics.LEFT), all);
        f.measureSubstring("H\\2H", 0, 4);
        int escaped = Sprite.lastWidth;
        f.measureSubstring("HH", 0, 2);
        assertEquals(Sprite.lastWidth, escaped);
        // A backslash before anything else is an ordinary character.
        f.measureSubstring("H", 0, 1);
        int one = Sprite.lastWidth;
        f.measureSubstring("\\H", 0, 2);
        // A backslash followed by anything but a digit is drawn and measured as a glyph.
        assertTrue(Sprite.lastWidth > one);
    }

    @Test
    public void textStartAndEndLimitWhatIsDrawn() {
        Sprite f = font();
        int[] plain = drawn(f, "HH", 60, 40, Graphics.TOP | Graphics.HCENTER);
        // The escape before textStart is not seen: palette 0 (red) stays.
        Sprite.textStart = 2;
        Sprite.textEnd = 4;
        Image img = black(120, 80);
        f.setPalette(0);
        f.drawString(img.getGraphics(), "\\1HHW", 60, 40, Graphics.TOP | Graphics.HCENTER);
        assertArrayEquals(plain, ink(img, RED));
        assertNull(ink(img, GREEN));
        // From 0 the escape is in: green, and still placed as "HH".
        Sprite.textStart = 0;
        img = black(120, 80);
        f.setPalette(0);
        f.drawString(img.getGraphics(), "\\1HHW", 60, 40, Graphics.TOP | Graphics.HCENTER);
        assertArrayEquals(plain, ink(img, GREEN));
        assertNull(ink(img, RED));
    }
}
