import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or a bitmap font, read from a blob of the pack "/5" or "/4".
 *
 * No art exists, so a frame is drawn as a flat box of its size in one colour of the current palette, and a
 * font draws each character with the device font in its palette's colour 0 (glyph widths are the device
 * font's; a space is fontMetrics[3] wide when that is set).
 *
 * Blob (little-endian; s16/u16 = 2 bytes, u32 = 4 bytes):
 * <pre>
 *   u16 kind             0 = sprite, 1 = font
 *   u16 count            sprite: number of frames; font: number of glyphs (a font has no frame records)
 *   sprite only, count x: s16 left, s16 top   (box corner relative to the drawing point)
 *                         u16 width, u16 height, u16 colour (index into each palette)
 *   u16 animations, each: u16 n, then n x (u16 frame, u16 ticks)   (ticks 0 = hold that frame)
 *   u16 palettes, u16 colours per palette, then palettes x colours x u32 ARGB (alpha 0 = not drawn)
 * </pre>
 * Reads past the end give 0, so a missing entry is an empty sprite.
 */
class Sprite {
    // Frame records, 5 shorts each: left, top, width, height, colour index.
    private short[] frames = new short[0];
    // Per animation: frame, ticks, frame, ticks, ...
    private short[][] anims = new short[0][];
    // Per built palette: the colour of each frame, taken when the palette was built (buildPalette).
    private int[][] cache = new int[0][];

    /** Number of palettes. */
    int paletteCount;
    /** The palettes, ARGB. The race loader recolours paletteColors[0] between two buildPalette calls. */
    int[][] paletteColors = new int[0][];
    /** The current palette (setPalette, a \digit in a string, or written directly). */
    int currentPalette;
    /** The blob, kept until dropBlob; the loaders test it for null to know whether the cache was built. */
    byte[] sourceBlob;
    /** Font: glyph index by char code, from the loader. The device-font placeholder draws the char itself. */
    short[] glyphMap;
    /** Font: 4 values from "/1"; [1] is read by the callers (offset of a line), [3] is the space width. */
    short[] fontMetrics;

    /** A shared decode buffer, set by the game. */
    static int[] pixelBuffer;
    /** Width found by measureSubstring. */
    static int lastWidth;
    /** When textStart >= 0, drawString draws only s[textStart, textEnd) (textEnd < 0: to the end). */
    static int textStart = -1;
    static int textEnd = -1;
    /** Frame flags (bit 0 = flip horizontally, bit 1 = flip vertically) to lcdui.game.Sprite transforms. */
    static final int[] transforms = {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };

    private static Font font;

    void loadBlob(byte[] data, int offset, int unused, int unused2) {
        if (data == null) {
            data = new byte[0];
        }
        sourceBlob = data;
        int p = offset;
        boolean isFont = read(data, p, 2) == 1;
        int n = read(data, p + 2, 2);
        p += 4;
        frames = new short[isFont ? 0 : n * 5];
        for (int i = 0; i < frames.length; i++, p += 2) {
            frames[i] = (short) read(data, p, 2);
        }
        anims = new short[read(data, p, 2)][];
        p += 2;
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[read(data, p, 2) * 2];
            p += 2;
            for (int i = 0; i < anims[a].length; i++, p += 2) {
                anims[a][i] = (short) read(data, p, 2);
            }
        }
        paletteCount = read(data, p, 2);
        paletteColors = new int[paletteCount][read(data, p + 2, 2)];
        p += 4;
        for (int i = 0; i < paletteCount; i++) {
            for (int c = 0; c < paletteColors[i].length; c++, p += 4) {
                paletteColors[i][c] = read(data, p, 4);
            }
        }
        cache = new int[paletteCount][];
        currentPalette = 0;
    }

    // n bytes little-endian at b[at]; bytes past the end read as 0.
    private static int read(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (at + i < b.length ? b[at + i] & 0xFF : 0);
        }
        return v;
    }

    /**
     * Builds the cache of palette pal for frames first..last (last < 0: to the end). The first build of a
     * palette takes every frame; a later one refreshes only first..last. The last argument is unused (-1).
     */
    void buildPalette(int pal, int first, int last, int unused) {
        if (pal < 0 || pal >= paletteCount) {
            return;
        }
        int n = frames.length / 5;
        if (cache[pal] == null) {
            cache[pal] = new int[n];
            first = 0;
            last = -1;
        }
        if (last < 0 || last >= n) {
            last = n - 1;
        }
        for (int f = Math.max(first, 0); f <= last; f++) {
            cache[pal][f] = colour(paletteColors[pal], frames[f * 5 + 4]);
        }
    }

    /** Makes sure frame f is built in the current palette. */
    void loadFrame(int f) {
        buildPalette(currentPalette, f, f, -1);
    }

    /** Finishes the cache: the blob is dropped. */
    void dropBlob() {
        sourceBlob = null;
    }

    void release() {
        frames = new short[0];
        anims = new short[0][];
        cache = new int[0][];
        paletteColors = new int[0][];
        paletteCount = 0;
        sourceBlob = null;
    }

    void setPalette(int pal) {
        currentPalette = pal;
    }

    private static int colour(int[] palette, int i) {
        return i >= 0 && i < palette.length ? palette[i] : 0;
    }

    private boolean isFrame(int f) {
        return f >= 0 && f * 5 < frames.length;
    }

    // Left edge of frame f drawn at x; bit 0 of flip mirrors it around x.
    private int left(int f, int x, int flip) {
        return (flip & 1) != 0 ? x - frames[f * 5] - frames[f * 5 + 2] : x + frames[f * 5];
    }

    private int top(int f, int y, int flip) {
        return (flip & 2) != 0 ? y - frames[f * 5 + 1] - frames[f * 5 + 3] : y + frames[f * 5 + 1];
    }

    /** Draws frame f at x, y; flip bit 0 = flipped horizontally, bit 1 = vertically. */
    void drawFrame(Graphics g, int f, int x, int y, int flip) {
        if (!isFrame(f) || currentPalette < 0 || currentPalette >= paletteCount) {
            return;
        }
        int c = cache[currentPalette] != null ? cache[currentPalette][f] : colour(paletteColors[currentPalette], frames[f * 5 + 4]);
        if ((c >>> 24) == 0) {
            return;
        }
        int old = g.getColor();
        g.setColor(c);
        g.fillRect(left(f, x, flip), top(f, y, flip), frames[f * 5 + 2], frames[f * 5 + 3]);
        g.setColor(old);
    }

    void drawAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flip) {
        drawFrame(g, getAnimFrame(anim, aframe), x, y, flip);
    }

    /** Draws the first frame of animation anim (the sprite keeps no playing state; Cursor does). */
    void drawAnimation(Graphics g, int anim, int x, int y, int flip) {
        drawAnimFrame(g, anim, 0, x, y, flip);
    }

    int getAnimFrameCount(int anim) {
        return anim >= 0 && anim < anims.length ? anims[anim].length / 2 : 0;
    }

    /** The sprite frame shown by frame aframe of animation anim, or -1. */
    int getAnimFrame(int anim, int aframe) {
        return aframe >= 0 && aframe < getAnimFrameCount(anim) ? anims[anim][aframe * 2] : -1;
    }

    /** How many ticks frame aframe of animation anim lasts; 0 = hold. */
    int getAnimFrameTime(int anim, int aframe) {
        return aframe >= 0 && aframe < getAnimFrameCount(anim) ? anims[anim][aframe * 2 + 1] : 0;
    }

    int getFrameWidth(int f) {
        return isFrame(f) ? frames[f * 5 + 2] : 0;
    }

    int getFrameHeight(int f) {
        return isFrame(f) ? frames[f * 5 + 3] : 0;
    }

    /** Top edge of frame f relative to the drawing point. */
    int getFrameTop(int f) {
        return isFrame(f) ? frames[f * 5 + 1] : 0;
    }

    // A placeholder frame is one module, so a module's size is its frame's.
    int getModuleWidth(int m) {
        return getFrameWidth(m);
    }

    int getModuleHeight(int m) {
        return getFrameHeight(m);
    }

    /** out = {left, top, right, bottom} of frame f drawn at x, y with flip. */
    void getFrameBounds(int[] out, int f, int x, int y, int flip) {
        if (!isFrame(f)) {
            out[0] = out[2] = x;
            out[1] = out[3] = y;
            return;
        }
        out[0] = left(f, x, flip);
        out[1] = top(f, y, flip);
        out[2] = out[0] + frames[f * 5 + 2];
        out[3] = out[1] + frames[f * 5 + 3];
    }

    // ---- font ----

    private static Font font() {
        if (font == null) {
            font = Font.getDefaultFont();
        }
        return font;
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor, boolean unused) {
        drawText(g, s, x, y, anchor);
    }

    /** Draws s line by line (lines end at '\n') and returns the height of the block. */
    int drawWrapped(Graphics g, String s, int x, int y, int anchor) {
        return drawText(g, s, x, y, anchor);
    }

    /** lastWidth = width of s[start, end) (the widest line, without the \digit escapes). */
    void measureSubstring(String s, int start, int end) {
        lastWidth = 0;
        for (int ls = start; ls <= end; ) {
            int le = lineEnd(s, ls, end);
            lastWidth = Math.max(lastWidth, width(s, ls, le));
            ls = le + 1;
        }
    }

    private static int lineEnd(String s, int from, int end) {
        int le = s.indexOf('\n', from);
        return le < 0 || le > end ? end : le;
    }

    // A backslash and a digit switch the palette and are not drawn.
    private static boolean isEscape(String s, int i, int end) {
        return s.charAt(i) == '\\' && i + 1 < end && s.charAt(i + 1) >= '0' && s.charAt(i + 1) <= '9';
    }

    private int charWidth(char c) {
        if (c == ' ' && fontMetrics != null && fontMetrics.length > 3 && fontMetrics[3] > 0) {
            return fontMetrics[3];
        }
        return font().charWidth(c);
    }

    private int width(String s, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++) {
            if (isEscape(s, i, end)) {
                i++;
            } else {
                w += charWidth(s.charAt(i));
            }
        }
        return w;
    }

    /**
     * Draws s (or s[textStart, textEnd)) with the anchor applied to the whole block of lines: HCENTER/RIGHT
     * place each line, VCENTER/BOTTOM the block; no bit means LEFT/TOP. Returns the block's height.
     */
    private int drawText(Graphics g, String s, int x, int y, int anchor) {
        if (s == null) {
            return 0;
        }
        int start = 0;
        int end = s.length();
        if (textStart >= 0) {
            start = Math.min(textStart, end);
            if (textEnd >= 0 && textEnd < end) {
                end = Math.max(textEnd, start);
            }
        }
        Font fnt = font();
        int lineHeight = fnt.getHeight();
        int h = lineHeight;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') {
                h += lineHeight;
            }
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        Font oldFont = g.getFont();
        int oldColour = g.getColor();
        g.setFont(fnt);
        for (int ls = start; ls <= end; y += lineHeight) {
            int le = lineEnd(s, ls, end);
            int cx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                cx -= width(s, ls, le) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                cx -= width(s, ls, le);
            }
            for (int i = ls; i < le; i++) {
                char c = s.charAt(i);
                if (isEscape(s, i, le)) {
                    currentPalette = s.charAt(++i) - '0';
                    continue;
                }
                int colour = currentPalette >= 0 && currentPalette < paletteCount ? colour(paletteColors[currentPalette], 0) : 0;
                if (c != ' ' && (colour >>> 24) != 0) {
                    g.setColor(colour);
                    g.drawChar(c, cx, y, Graphics.TOP | Graphics.LEFT);
                }
                cx += charWidth(c);
            }
            ls = le + 1;
        }
        g.setFont(oldFont);
        g.setColor(oldColour);
        return h;
    }

    // ---- Graphics helpers ----

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outline covering x..x+w, y..y+h (the inside is x+1, y+1, w-1, h-1). */
    static void drawRect(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Anchor 0 means TOP|LEFT. */
    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform, int x, int y,
            int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }
}
