/*
 * bzip2 decompression; the decoding is handed on to the commons-compress decoder of the same name.
 * This class adds the tree's byte count and signature check.
 */
package com.branevik.utils.compress.compressors.bzip2;

import com.branevik.utils.compress.compressors.CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

public class BZip2CompressorInputStream extends CompressorInputStream {

    private final org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream in;

    public BZip2CompressorInputStream(final InputStream in) throws IOException {
        this(in, false);
    }

    /**
     * @param decompressConcatenated true to read on through further bzip2 streams that follow the first
     */
    public BZip2CompressorInputStream(final InputStream in, final boolean decompressConcatenated) throws IOException {
        this.in = new org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream(in, decompressConcatenated);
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
    public void close() throws IOException {
        in.close();
    }

    /** @return true when the signature starts with "BZh" and a block size digit 1 to 9 */
    public static boolean matches(final byte[] signature, final int length) {
        return length >= 4 && signature[0] == 'B' && signature[1] == 'Z' && signature[2] == 'h'
                && signature[3] >= '1' && signature[3] <= '9';
    }
}
