/*
 * Turns encoded image bytes into a PdfImage that holds either the untouched JPEG stream or decoded
 * 8-bit samples. read picks the path from the first two bytes. A JPEG start marker goes to
 * readJpeg, which only scans marker segments for the frame header and keeps a copy of the input.
 * Any other format is decoded with ImageIO and flattened by fromImage into gray or RGB samples
 * plus an optional alpha plane. Every rejection surfaces as IllegalArgumentException.
 */
package com.branevik.utils.pdf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An embedded image: 8-bit sample data plus, when present, an 8-bit alpha
 * plane. JPEG bytes are embedded as-is (DCTDecode); everything else is
 * decoded to raw RGB/gray samples. The JPEG parser reads the frame header for
 * the real size and channel count, marks Adobe-transformed CMYK for
 * inversion, and refuses component counts it cannot map instead of writing a
 * PDF that won't open.
 */
public final class PdfImage {

    final int width;
    final int height;
    /**
     * Chosen from the channel count: one gives DeviceGray, three DeviceRGB, and four (JPEG only)
     * DeviceCMYK.
     */
    final String colorSpace;          // DeviceRGB / DeviceGray / DeviceCMYK
    final boolean jpeg;
    /**
     * Only true for a four-component JPEG that also carried an Adobe APP14 segment; decoded images
     * always leave it false.
     */
    final boolean invertCmyk;         // Adobe-transformed CMYK must be flipped
    final byte[] data;                // JPEG bytes or raw samples
    /**
     * Only fromImage builds it, and only when some pixel is not fully opaque; JPEGs never carry
     * one.
     */
    final byte[] alpha;               // one byte per pixel, or null

    private PdfImage(int width, int height, String colorSpace, boolean jpeg, boolean invertCmyk,
            byte[] data, byte[] alpha) {
        this.width = width;
        this.height = height;
        this.colorSpace = colorSpace;
        this.jpeg = jpeg;
        this.invertCmyk = invertCmyk;
        this.data = data;
        this.alpha = alpha;
    }

    /** Pixel width. */
    public int getWidth() { return width; }

    /** Pixel height. */
    public int getHeight() { return height; }

    /**
     * Needs at least four bytes; JPEG bytes are diverted before ImageIO so they are embedded
     * without being re-encoded.
     */
    static PdfImage read(byte[] bytes) {
        if (bytes == null || bytes.length < 4)
            throw new IllegalArgumentException("not an image");
        if ((bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8)
            return readJpeg(bytes);
        BufferedImage img;
        try {
            // ImageIO returns null rather than throwing when no reader recognizes the bytes, hence
            // the separate null check below.
            img = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw new IllegalArgumentException("unreadable image: " + e.getMessage(), e);
        }
        if (img == null)
            throw new IllegalArgumentException("unsupported image format");
        return fromImage(img);
    }

    /**
     * Makes two passes over rows read through getRGB, which yields ARGB for any image type. The
     * first pass checks whether all pixels have equal R, G and B and whether any alpha is below
     * 255, stopping once the image is known to be both colored and transparent. The second pass
     * writes samples sized by that result.
     */
    private static PdfImage fromImage(BufferedImage img) {
        int w = img.getWidth();
        int h = img.getHeight();
        int[] row = new int[w];
        boolean grey = true;
        boolean transparent = false;
        for (int y = 0; y < h && (grey || !transparent); y++) {
            img.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                int r = (p >> 16) & 0xFF;
                int g = (p >> 8) & 0xFF;
                int b = p & 0xFF;
                if (r != g || g != b)
                    grey = false;
                if (((p >>> 24) & 0xFF) != 0xFF)
                    transparent = true;
            }
        }
        // A 10 x 10 colored image with any transparency gives 300 sample bytes plus a 100-byte
        // alpha plane; an opaque gray one gives 100 bytes and no alpha.
        int channels = grey ? 1 : 3;
        byte[] samples = new byte[w * h * channels];
        byte[] alpha = transparent ? new byte[w * h] : null;
        int s = 0;
        int a = 0;
        for (int y = 0; y < h; y++) {
            img.getRGB(0, y, w, 1, row, 0, w);
            for (int x = 0; x < w; x++) {
                int p = row[x];
                // In a gray image R, G and B are equal, so the blue byte stands for all three.
                if (grey)
                    samples[s++] = (byte) (p & 0xFF);
                else {
                    samples[s++] = (byte) ((p >> 16) & 0xFF);
                    samples[s++] = (byte) ((p >> 8) & 0xFF);
                    samples[s++] = (byte) (p & 0xFF);
                }
                // Alpha goes to its own plane, one byte per pixel in the same row order as the
                // samples.
                if (alpha != null)
                    alpha[a++] = (byte) ((p >>> 24) & 0xFF);
            }
        }
        return new PdfImage(w, h, grey ? "DeviceGray" : "DeviceRGB", false, false, samples, alpha);
    }

    /**
     * Walks JPEG marker segments from just after the start marker, looking only for the frame
     * header. Stand-alone markers (start, TEM, restart) carry no length and advance by two, and
     * 0xFF fill bytes are skipped one at a time.
     */
    private static PdfImage readJpeg(byte[] b) {
        int pos = 2;
        boolean adobe = false;
        while (pos + 4 <= b.length) {
            if ((b[pos] & 0xFF) != 0xFF) {
                pos++;
                continue;
            }
            int marker = b[pos + 1] & 0xFF;
            if (marker == 0xFF) {
                pos++;
                continue;
            }
            if (marker == 0xD8 || marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
                pos += 2;
                continue;
            }
            // End of image or start of scan before any frame header ends the search and leads to
            // the exception below.
            if (marker == 0xD9 || marker == 0xDA)
                break;
            // The big-endian length counts its own two bytes but not the marker, hence the jump of
            // 2 + len. A length below 2 or one running past the end stops the scan.
            int len = ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
            if (len < 2 || pos + 2 + len > b.length)
                break;
            if (marker == 0xEE && len >= 7 && b[pos + 4] == 'A' && b[pos + 5] == 'd'
                    && b[pos + 6] == 'o' && b[pos + 7] == 'b' && b[pos + 8] == 'e')
                adobe = true;
            // Frame-header markers are C0 to CF except C4, C8 and CC, which are other segment
            // types.
            boolean sof = marker >= 0xC0 && marker <= 0xCF
                    && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
            if (sof && len >= 8) {
                // After the length come one precision byte, then height, width and component
                // count; e.g. bytes 01 E0 02 80 03 give 480 high, 640 wide, DeviceRGB.
                int height = ((b[pos + 5] & 0xFF) << 8) | (b[pos + 6] & 0xFF);
                int width = ((b[pos + 7] & 0xFF) << 8) | (b[pos + 8] & 0xFF);
                int components = b[pos + 9] & 0xFF;
                String cs;
                if (components == 1)
                    cs = "DeviceGray";
                else if (components == 3)
                    cs = "DeviceRGB";
                else if (components == 4)
                    cs = "DeviceCMYK";
                else
                    throw new IllegalArgumentException("JPEG with " + components + " components is not supported");
                if (width <= 0 || height <= 0)
                    throw new IllegalArgumentException("JPEG without a size");
                // Clones the whole input so later changes to the caller's array cannot alter the
                // embedded stream.
                return new PdfImage(width, height, cs, true, adobe && components == 4, b.clone(), null);
            }
            pos += 2 + len;
        }
        throw new IllegalArgumentException("JPEG without a frame header");
    }
}
