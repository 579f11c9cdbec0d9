/*
 * gzip compression over the JDK's GZIPOutputStream; finish ends the member without closing.
 */
package com.branevik.utils.compress.compressors.gzip;

import com.branevik.utils.compress.compressors.CompressorOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipCompressorOutputStream extends CompressorOutputStream {

    private final GZIPOutputStream out;

    public GzipCompressorOutputStream(final OutputStream out) throws IOException {
        this.out = new GZIPOutputStream(out, 65536);
    }

    @Override
    public void write(final int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void finish() throws IOException {
        out.finish();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
