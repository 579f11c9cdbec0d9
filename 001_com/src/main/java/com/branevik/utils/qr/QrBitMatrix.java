package com.branevik.utils.qr;

import java.util.BitSet;

/**
 * A width by height grid of dark (true) and light (false) pixels, light to begin with.
 */
public class QrBitMatrix {

    private final int width;
    private final int height;
    private final BitSet bits;

    public QrBitMatrix(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Both dimensions must be greater than 0");
        }
        this.width = width;
        this.height = height;
        this.bits = new BitSet(width * height);
    }

    /** Makes the w by h rectangle whose top left corner is (left, top) dark. */
    public void fill(int left, int top, int w, int h) {
        if (left < 0 || top < 0 || w < 1 || h < 1 || left + w > width || top + h > height) {
            throw new IllegalArgumentException("The region must fit inside the matrix");
        }
        for (int y = top; y < top + h; y++) {
            bits.set(y * width + left, y * width + left + w);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** @return true when the pixel at (x, y) is dark */
    public boolean get(int x, int y) {
        return bits.get(y * width + x);
    }
}
