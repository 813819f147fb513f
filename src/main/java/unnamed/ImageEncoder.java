/*
 * Encodes an Image as PNG bytes: pixels are read one row at a time and compressed as filtered
 * scanlines, then the fixed header bytes and the IHDR, IDAT and IEND chunks are written, each as
 * length, type, data and CRC.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import com.jcraft.jzlib.CRC32;
import com.jcraft.jzlib.Deflater;
import com.jcraft.jzlib.DeflaterOutputStream;

/**
 * Writes an image as a PNG file (8-bit RGBA).
 */
final class ImageEncoder {
    private ImageEncoder() {
    }

    /**
     * quality 0..100 picks the compression effort; returns null when encoding fails.
     */
    static byte[] encode(Image image, int quality) {
        try {
            int w = image.getWidth();
            int h = image.getHeight();
            int[] row = new int[w];
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            // quality / 11 maps 0..100 to levels 0..9 (e.g. 50 gives 4, 100 gives 9); the clamp
            // covers values outside that range.
            DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(Math.max(0, Math.min(9, quality / 11))));
            for (int y = 0; y < h; y++) {
                image.getRGB(row, 0, w, 0, y, w, 1);
                // Each scanline starts with filter byte 0, meaning no filter.
                z.write(0);
                for (int x = 0; x < w; x++) {
                    int p = row[x];
                    z.write(p >> 16);
                    z.write(p >> 8);
                    z.write(p);
                    // getRGB gives 0xAARRGGBB and write keeps only the low byte, so the shifts
                    // pick red, green, blue and then alpha.
                    z.write(p >>> 24);
                }
            }
            z.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream hd = new DataOutputStream(header);
            hd.writeInt(w);
            hd.writeInt(h);
            // Bit depth 8, colour type 6 (RGBA), then the default compression, filter and
            // interlace methods.
            hd.write(new byte[]{8, 6, 0, 0, 0});
            chunk(out, "IHDR", header.toByteArray());
            chunk(out, "IDAT", pixels.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes();
        CRC32 crc = new CRC32();
        // The CRC covers the type and data but not the length, as PNG requires.
        crc.update(t, 0, 4);
        crc.update(data, 0, data.length);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
