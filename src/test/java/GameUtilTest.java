/*
 * Tests GameUtil's pack reading, string tables, random numbers and fixed-point tables against
 * packs written on the fly. openPack writes a file in the layout GameUtil.open reads and opens it,
 * so the reading tests each build their own pack first, replacing the one open before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class GameUtilTest {
    /** Writes a pack of the given entries beside the test classes and opens it. */
    private static void openPack(byte[][] entries) throws Exception {
        // The file is written at the root of the test classes directory, under the name later
        // opened as "/testpack".
        File file = new File(GameUtilTest.class.getResource("/").toURI().getPath(), "testpack");
        FileOutputStream out = new FileOutputStream(file);
        // The entry count takes two bytes, low byte first.
        out.write(entries.length);
        out.write(entries.length >> 8);
        int offset = 0;
        // Writes entries.length + 1 four-byte little-endian offsets, counted from the start of the
        // data; the last marks its end. Entries of 3 and 5 bytes give 0, 3, 8.
        for (int i = 0; i <= entries.length; i++) {
            for (int b = 0; b < 4; b++) {
                out.write(offset >> (8 * b));
            }
            offset += i < entries.length ? entries[i].length : 0;
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        out.close();
        GameUtil.open("/testpack");
    }

    @Test
    public void readsEachEntryLittleEndianSignedAndUnsigned() throws Exception {
        openPack(new byte[][] {{1, 2, 3}, {(byte) 0xfe, (byte) 0xff, 0x34, 0x12, (byte) 0xc8}});
        GameUtil.seek(1);
        // 0xfe, 0xff read low byte first as 0xfffe, which is -2 signed; 0x34, 0x12 then give
        // 0x1234, and 0xc8 read unsigned is 200.
        assertEquals(-2, GameUtil.readShort());
        assertEquals(0x1234, GameUtil.readShort());
        assertEquals(200, GameUtil.readUByte());
        // The entry has ended: reads give 0 rather than the next entry's bytes.
        assertEquals(0, GameUtil.readUByte());
        GameUtil.seek(0);
        GameUtil.skip(1);
        assertEquals(2, GameUtil.readUByte());
        assertEquals(3, GameUtil.getEntryBytes(0)[2]);
    }

    @Test
    public void loadsAStringTableAndReplacesTheLastOne() throws Exception {
        // A tab separates id from text, and the two characters backslash and n become a newline.
        openPack(new byte[][] {"3\tYES\n5\tTWO\\nLINES\n".getBytes("UTF-8"), "0\t\u00c9T\u00c9\n".getBytes("UTF-8")});
        GameUtil.loadStrings(0);
        // Closing twice in a row must not fail, and loaded strings stay readable afterwards.
        GameUtil.close();
        GameUtil.close();
        assertEquals("YES", GameUtil.getText(3));
        assertEquals("TWO\nLINES", GameUtil.getText(5));
        assertNull(GameUtil.getText(4));
        // One more than the highest id, 5, counting the empty id 4.
        assertEquals(6, GameUtil.stringCount);
        openPack(new byte[][] {"0\t\u00c9T\u00c9\n".getBytes("UTF-8")});
        GameUtil.loadStrings(0);
        assertNull(GameUtil.getText(3));
        assertEquals("\u00c9T\u00c9", new String(GameUtil.getTextBytes(0), "UTF-8"));
    }

    @Test
    public void randomStaysWithinItsBoundsAndReachesBothEnds() {
        boolean low = false, high = false;
        for (int i = 0; i < 2000; i++) {
            int r = GameUtil.random(3, 6);
            assertTrue(r >= 3 && r < 6);
            low |= r == 3;
            high |= r == 5;
            // The upper bound is excluded, so random(1) can only give 0.
            assertTrue(GameUtil.random(1) == 0);
        }
        assertTrue(low && high);
        assertEquals(4, GameUtil.random(4, 4));
    }

    @Test
    public void sineTableHoldsCosinesSoAQuarterBackGivesTheSine() {
        // The renderer steps forward by (-cosineTable[512 - a], cosineTable[a]): straight ahead at a = 0.
        assertEquals(4096, GameUtil.cosineTable[0]);
        assertEquals(0, GameUtil.cosineTable[512]);
        assertEquals(-4096, GameUtil.cosineTable[1024]);
        // Subtraction binds tighter than &, so this is 0 & 2047; the mask wraps an angle into
        // 0..2047.
        assertEquals(4096, GameUtil.cosineTable[512 - 512 & 2047]);
        // With 4096 as one, 1.0 times 0.5 is 2048.
        assertEquals(2048, GameUtil.mulFixed(4096, 2048));
    }
}
