/*
 * Reads length bytes from offset of a channel that several such streams share: a FileChannel is
 * read by position, any other channel under its lock. close leaves the channel open.
 */
package com.branevik.utils.compress.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;

public class ChannelRegionInputStream extends InputStream {

    private final SeekableByteChannel channel;
    private final long end;
    private long pos;

    public ChannelRegionInputStream(final SeekableByteChannel channel, final long offset, final long length) {
        this.channel = channel;
        this.pos = offset;
        this.end = offset + length;
    }

    @Override
    public int read() throws IOException {
        final byte[] one = new byte[1];
        final int n = read(one, 0, 1);
        return n <= 0 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(final byte[] b, final int off, final int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos >= end) {
            return -1;
        }
        final ByteBuffer buf = ByteBuffer.wrap(b, off, (int) Math.min(len, end - pos));
        final int n;
        if (channel instanceof FileChannel) {
            n = ((FileChannel) channel).read(buf, pos);
        } else {
            synchronized (channel) {
                channel.position(pos);
                n = channel.read(buf);
            }
        }
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public long skip(final long n) {
        final long s = Math.max(0, Math.min(n, end - pos));
        pos += s;
        return s;
    }

    @Override
    public int available() {
        return (int) Math.min(Integer.MAX_VALUE, end - pos);
    }
}
