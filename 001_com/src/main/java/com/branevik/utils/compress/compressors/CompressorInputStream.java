/*
 * Base for decompressing input streams that keeps one running total of uncompressed bytes;
 * subclasses add to it through count and callers read it through either getter.
 */
package com.branevik.utils.compress.compressors;

import java.io.InputStream;

public abstract class CompressorInputStream extends InputStream {

    /** Count of the uncompressed bytes read. */
    private long bytesRead = 0L;

    /** For subclasses to count uncompressed bytes. */
    protected void count(final int read) {
        // Only positive amounts are added, so a -1 end-of-stream result can be passed straight in
        // without lowering the total.
        if (read > 0) {
            bytesRead += read;
        }
    }

    /** For subclasses to count uncompressed bytes. */
    protected void count(final long read) {
        if (read > 0) {
            bytesRead += read;
        }
    }

    /** @return the number of decompressed bytes read so far (live while streaming). */
    public long getBytesRead() {
        return bytesRead;
    }

    /** @return the same count as {@link #getBytesRead()}. */
    public long getUncompressedCount() {
        return bytesRead;
    }
}
