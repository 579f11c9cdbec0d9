/*
 * Deflate64 (enhanced deflate, zip method 9) decompression; the decoding is handed on to the
 * commons-compress decoder of the same name. This class adds the tree's byte count.
 */
package com.branevik.utils.compress.compressors.deflate64;

import com.branevik.utils.compress.compressors.CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

public class Deflate64CompressorInputStream extends CompressorInputStream {

    private final org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream in;

    public Deflate64CompressorInputStream(final InputStream in) {
        this.in = new org.apache.commons.compress.compressors.deflate64.Deflate64CompressorInputStream(in);
    }

    @Override
    public int read() throws IOException {
        final int b = in.read();
        count(b < 0 ? -1 : 1);
        return b;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        final int n = in.read(b, off, len);
        count(n);
        return n;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
