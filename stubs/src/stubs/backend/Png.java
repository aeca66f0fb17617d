// Stand-in for the app's backend server: draws the small placeholder PNG served for unknown image paths.
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/** A soft two-tone picture whose colour follows the path, so each shop or head image differs. */
final class Png {
    private Png() {
    }

    static byte[] make(String key, int w, int h) {
        int hash = key.hashCode();
        int r = 90 + (hash & 0x7f), g = 90 + ((hash >> 8) & 0x7f), b = 90 + ((hash >> 16) & 0x7f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
            for (int y = 0; y < h; y++) {
                z.write(0);
                for (int x = 0; x < w; x++) {
                    double dx = x - w / 2.0, dy = y - h / 2.0;
                    boolean disc = dx * dx + dy * dy < (h / 4.0) * (h / 4.0);
                    double shade = disc ? 1.35 : 0.8 + 0.3 * y / h;
                    z.write(clamp(r * shade));
                    z.write(clamp(g * shade));
                    z.write(clamp(b * shade));
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", ihdr);
        chunk(out, "IDAT", raw.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static int clamp(double v) { return (int) Math.max(0, Math.min(255, v)); }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.writeBytes(t);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}
