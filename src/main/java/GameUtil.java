import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's resource packs, string tables, sound and fixed-point maths.
 *
 * A pack is a resource at the root of the jar ("/1", "/5", "/EN", ...) holding numbered entries:
 * u16 entry count, then count + 1 u32 offsets into the data that follows, then the data; numbers
 * are little-endian. One pack is open at a time and is read whole into memory; opening another
 * replaces it. A string table entry is UTF-8 text, one string a line as "id TAB text", where the
 * two characters \n stand for a line break.
 */
final class GameUtil {
    /**
     * 4096 times the cosine of i/2048 of a turn: the renderer's forward step reads cosineTable[a] as the
     * cosine of a and cosineTable[512 - a] as its sine.
     */
    static final short[] cosineTable = new short[2048];

    /** Id of the sound last played on each channel. */
    static int[] currentSound = new int[1];

    /** Number of strings in the current table. */
    static int stringCount;

    private static byte[] pack;
    private static int entryCount;
    private static int position;
    private static int entryEnd;

    private static String[] strings = new String[0];

    private static byte[][] sounds;
    private static Player[] players = new Player[1];
    private static int volume;

    private static final Random generator = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            cosineTable[i] = (short) Math.floor(Math.cos(i * Math.PI / 1024) * 4096 + 0.5);
        }
    }

    private GameUtil() {
    }

    // ---- packs ----

    static void open(String name) {
        InputStream in = GameUtil.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("no pack " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        pack = out.toByteArray();
        entryCount = pack.length < 2 ? 0 : (pack[0] & 0xff) | (pack[1] & 0xff) << 8;
        position = entryEnd = 0;
    }

    static void close() {
        pack = null;
        entryCount = position = entryEnd = 0;
    }

    /** The data holds nothing beyond what open() already read, so there is nothing left to load. */
    static void loadBank(int entry, int first, int last) {
    }

    private static int offset(int entry) {
        int at = 2 + entry * 4;
        return 2 + (entryCount + 1) * 4
                + ((pack[at] & 0xff) | (pack[at + 1] & 0xff) << 8 | (pack[at + 2] & 0xff) << 16 | pack[at + 3] << 24);
    }

    static void seek(int entry) {
        if (pack == null || entry < 0 || entry >= entryCount) {
            throw new IllegalArgumentException("no entry " + entry);
        }
        position = offset(entry);
        entryEnd = offset(entry + 1);
    }

    /** The next byte of the entry, 0..255; past the entry's end it reads 0. */
    static int readUByte() {
        return position < entryEnd ? pack[position++] & 0xff : 0;
    }

    /** The next two bytes, little-endian, sign-extended. */
    static int readShort() {
        int low = readUByte();
        return (short) (low | readUByte() << 8);
    }

    static void readBytes(byte[] to, int at, int length) {
        for (int i = 0; i < length; i++) {
            to[at + i] = (byte) readUByte();
        }
    }

    static void skip(int n) {
        if (n > 0) {
            position = Math.min(position + n, entryEnd);
        }
    }

    /** The raw bytes of an entry of the open pack. */
    static byte[] getEntryBytes(int entry) {
        seek(entry);
        byte[] bytes = new byte[entryEnd - position];
        System.arraycopy(pack, position, bytes, 0, bytes.length);
        return bytes;
    }

    static Image loadImage(int entry) {
        byte[] bytes = getEntryBytes(entry);
        return Image.createImage(bytes, 0, bytes.length);
    }

    // ---- strings ----

    /** Makes string chunk `entry` of the open language pack the current table. */
    static void loadStrings(int entry) {
        String text = utf8(getEntryBytes(entry));
        String[] table = new String[0];
        for (int start = 0, end; start < text.length(); start = end + 1) {
            end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            int tab = line.indexOf('\t');
            if (tab <= 0) {
                continue;
            }
            int id = Integer.parseInt(line.substring(0, tab));
            if (id >= table.length) {
                String[] grown = new String[id + 1];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            StringBuffer value = new StringBuffer(line.substring(tab + 1));
            for (int i; (i = value.toString().indexOf("\\n")) >= 0;) {
                value.delete(i, i + 2).insert(i, '\n');
            }
            table[id] = value.toString();
        }
        strings = table;
        stringCount = table.length;
    }

    /** String `id` of the current table, or null where it has none. */
    static String getText(int id) {
        return id >= 0 && id < strings.length ? strings[id] : null;
    }

    static byte[] getTextBytes(int id) {
        try {
            return getText(id).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    private static String utf8(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    // ---- sound ----

    static void initSound(int count, int level) {
        sounds = new byte[count][];
        volume = level;
    }

    /** Keeps entry `id` of the open pack ("/7") as sound `id`. */
    static void loadSound(int id) {
        sounds[id] = getEntryBytes(id);
    }

    static void unloadSound(int id) {
        sounds[id] = null;
    }

    /** Makes the player of sound `id` on `channel` ready to start. A host without audio leaves it empty. */
    static void prepareSound(int id, int channel) {
        stopSound(channel);
        currentSound[channel] = id;
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
            player.prefetch();
            players[channel] = player;
            setVolume(channel, volume);
        } catch (Throwable e) {
            players[channel] = null;
        }
    }

    /** Plays sound `id` on `channel`, `times` times over. */
    static void playSound(int id, int channel, int times) {
        if (players[channel] == null || currentSound[channel] != id) {
            prepareSound(id, channel);
        }
        try {
            players[channel].setLoopCount(times);
            players[channel].start();
        } catch (Throwable e) {
            stopSound(channel);
        }
    }

    static void playMusic(int id) {
        playSound(id, 0, 1);
    }

    static void rewindSound(int channel) {
        try {
            players[channel].setMediaTime(0);
        } catch (Throwable e) {
            stopSound(channel);
        }
    }

    static void stopSound(int channel) {
        Player player = players[channel];
        players[channel] = null;
        if (player != null) {
            player.close();
        }
    }

    static void freeChannel(int channel) {
        stopSound(channel);
    }

    static void stopAll() {
        for (int i = 0; i < players.length; i++) {
            stopSound(i);
        }
    }

    static void pauseSound(int channel) {
        try {
            players[channel].stop();
        } catch (Throwable e) {
            stopSound(channel);
        }
    }

    static void resumeSound(int channel) {
        try {
            players[channel].start();
        } catch (Throwable e) {
            stopSound(channel);
        }
    }

    static boolean isPlaying(int channel) {
        return players[channel] != null && players[channel].getState() == Player.STARTED;
    }

    static void setVolume(int channel, int level) {
        volume = level;
        if (players[channel] != null) {
            VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }

    /** Drops the open pack and every loaded sound once the loaders have copied out what they need. */
    static void freeCaches() {
        close();
        stopAll();
        if (sounds != null) {
            sounds = new byte[sounds.length][];
        }
    }

    // ---- maths ----

    static int toFixed(int value) {
        return value << 12;
    }

    static int fromFixed(int value) {
        return value >> 12;
    }

    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int scale(int value, int bits) {
        return value << bits;
    }

    /**
     * Race times count in 1/4096 s: a time in thousandths of a second becomes a thousand times its
     * value in that unit (the caller divides the thousand out, GameCanvas.ticksToSeconds).
     */
    static int toMillis(int time) {
        return time << 12;
    }

    /** Time values given here already count in seconds. */
    static int toSeconds(int time) {
        return time;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** A random number from low up to, not including, high. */
    static int random(int low, int high) {
        return high > low ? low + random(high - low) : low;
    }

    /** A random number from 0 up to, not including, n. */
    static int random(int n) {
        return n > 0 ? (generator.nextInt() >>> 1) % n : 0;
    }

    /** A band from colour a at the top to colour b at the bottom. */
    static void fillGradient(Graphics g, int x, int y, int w, int h, int a, int b) {
        for (int i = 0; i < h; i++) {
            int mix = h > 1 ? (i << 8) / (h - 1) : 0;
            g.setColor(blend(a >> 16 & 0xff, b >> 16 & 0xff, mix), blend(a >> 8 & 0xff, b >> 8 & 0xff, mix),
                    blend(a & 0xff, b & 0xff, mix));
            g.drawLine(x, y + i, x + w - 1, y + i);
        }
    }

    private static int blend(int from, int to, int mix) {
        return from + ((to - from) * mix >> 8);
    }
}
