import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource packs from their readable sources; the build runs it.
 *
 *   java tools/PackGen.java SOURCE_DIR OUTPUT_DIR
 *
 * Each folder SOURCE_DIR/NAME becomes the pack OUTPUT_DIR/NAME (opened by the game as "/NAME"). Its
 * files N.KIND are its entries, N from 0 up with no gaps:
 *   N.txt  copied as it is (string tables: UTF-8, "id TAB text" a line);
 *   N.bin  numbers written as bytes: "u8", "s8", "u16", "s16", "u32" or "rgb" sets the width of the
 *          numbers after it, little-endian (rgb: hex RRGGBB, three bytes red first); "#" starts a comment;
 *   N.png  "WIDTH HEIGHT RRGGBB": a flat image of that size and colour (blank art), then any number of
 *          boxes "X Y W H RRGGBB" painted over it in order; "#" starts a comment;
 *   N.wav  "MILLISECONDS": a silent 8 kHz mono sound of that length (blank sound); "#" starts a comment.
 * A pack is: u16 entry count, count + 1 u32 offsets into the data that follows, the data.
 */
public class PackGen {
    public static void main(String[] args) throws Exception {
        File[] packs = new File(args[0]).listFiles(File::isDirectory);
        new File(args[1]).mkdirs();
        for (File pack : packs) {
            File[] files = pack.listFiles();
            byte[][] entries = new byte[files.length][];
            for (File f : files) {
                String name = f.getName();
                int n = Integer.parseInt(name.substring(0, name.indexOf('.')));
                entries[n] = entry(name.substring(name.indexOf('.') + 1), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            write(out, entries.length, 2);
            int offset = 0;
            for (int i = 0; i <= entries.length; i++) {
                write(out, offset, 4);
                offset += i < entries.length ? entries[i].length : 0;
            }
            for (byte[] e : entries) {
                out.write(e);
            }
            try (FileOutputStream file = new FileOutputStream(new File(args[1], pack.getName()))) {
                out.writeTo(file);
            }
        }
    }

    static byte[] entry(String kind, String text) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (kind.equals("txt")) {
            return text.getBytes("UTF-8");
        } else if (kind.equals("bin")) {
            int width = 1;
            boolean rgb = false;
            for (String line : text.split("\n")) {
                for (String token : line.replaceAll("#.*", "").trim().split("\\s+")) {
                    if (token.isEmpty()) {
                        continue;
                    }
                    int w = Arrays.asList("u8", "u16", "", "u32").indexOf(token.replace("s", "u")) + 1;
                    if (w > 0 || token.equals("rgb")) {
                        width = w > 0 ? w : 3;
                        rgb = w == 0;
                    } else if (rgb) {
                        int colour = Integer.parseInt(token, 16);
                        out.write(colour >> 16);
                        out.write(colour >> 8);
                        out.write(colour);
                    } else {
                        write(out, Long.decode(token).intValue(), width);
                    }
                }
            }
        } else if (kind.equals("png")) {
            // The image itself is the first box: 0 0 WIDTH HEIGHT RRGGBB.
            String[] t = ("0 0 " + text.replaceAll("#.*", " ")).trim().split("\\s+");
            BufferedImage image = new BufferedImage(Integer.parseInt(t[2]), Integer.parseInt(t[3]), BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i + 4 < t.length; i += 5) {
                for (int y = Integer.parseInt(t[i + 1]); y < Integer.parseInt(t[i + 1]) + Integer.parseInt(t[i + 3]); y++) {
                    for (int x = Integer.parseInt(t[i]); x < Integer.parseInt(t[i]) + Integer.parseInt(t[i + 2]); x++) {
                        image.setRGB(x, y, Integer.parseInt(t[i + 4], 16));
                    }
                }
            }
            ImageIO.write(image, "png", out);
        } else if (kind.equals("wav")) {
            int samples = Integer.parseInt(text.replaceAll("#.*", "").trim()) * 8;
            out.write("RIFF".getBytes("US-ASCII"));
            write(out, 36 + samples, 4);
            out.write("WAVEfmt ".getBytes("US-ASCII"));
            write(out, 16, 4);
            write(out, 1, 2);      // PCM
            write(out, 1, 2);      // mono
            write(out, 8000, 4);   // samples a second
            write(out, 8000, 4);   // bytes a second
            write(out, 1, 2);      // bytes a sample
            write(out, 8, 2);      // bits a sample
            out.write("data".getBytes("US-ASCII"));
            write(out, samples, 4);
            for (int i = 0; i < samples; i++) {
                out.write(128);    // 8-bit silence
            }
        } else {
            throw new IllegalArgumentException("unknown entry kind " + kind);
        }
        return out.toByteArray();
    }

    static void write(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >> (8 * i));
        }
    }
}
