package com.branevik.utils.mail.util;

import com.branevik.utils.mail.internet.SharedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * a buffered stream over a file whose ranges can be read
 * again as new streams. All of them share one open file, which is closed
 * when the last of them is.
 */
public class SharedFileInputStream extends BufferedInputStream implements SharedInputStream {
    private static final int DEFAULT = 2048;

    /** The open file and how many streams use it. */
    private static final class Shared {
        final RandomAccessFile file;
        int users = 1;

        Shared(File f) throws IOException {
            file = new RandomAccessFile(f, "r");
        }

        synchronized int read(long at, byte[] b, int off, int len) throws IOException {
            file.seek(at);
            return file.read(b, off, len);
        }

        synchronized void retain() {
            users++;
        }

        synchronized void release() throws IOException {
            if (--users == 0)
                file.close();
        }
    }

    private final Shared shared;
    private final long start;
    private final long length;
    private final byte[] buffer;
    private long bufStart; // offset of buffer[0] from start
    private int bufLen, bufPos;
    private boolean closed;

    public SharedFileInputStream(File file) throws IOException {
        this(file, DEFAULT);
    }

    public SharedFileInputStream(File file, int size) throws IOException {
        this(new Shared(file), 0, -1, size);
    }

    public SharedFileInputStream(String file) throws IOException {
        this(new File(file));
    }

    private SharedFileInputStream(Shared shared, long start, long length, int size) throws IOException {
        super(InputStream.nullInputStream(), 1);
        this.shared = shared;
        this.start = start;
        this.length = length < 0 ? shared.file.length() - start : length;
        this.buffer = new byte[size];
    }

    private void ensureOpen() throws IOException {
        if (closed)
            throw new IOException("Stream closed");
    }

    private boolean fill() throws IOException {
        bufStart += bufLen;
        bufPos = 0;
        bufLen = 0;
        long left = length - bufStart;
        if (left <= 0)
            return false;
        int n = shared.read(start + bufStart, buffer, 0, (int) Math.min(buffer.length, left));
        if (n <= 0)
            return false;
        bufLen = n;
        return true;
    }

    @Override
    public synchronized int read() throws IOException {
        ensureOpen();
        if (bufPos >= bufLen && !fill())
            return -1;
        return buffer[bufPos++] & 0xff;
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        if (len == 0)
            return 0;
        if (bufPos >= bufLen && !fill())
            return -1;
        int n = Math.min(len, bufLen - bufPos);
        System.arraycopy(buffer, bufPos, b, off, n);
        bufPos += n;
        return n;
    }

    @Override
    public synchronized long skip(long n) throws IOException {
        ensureOpen();
        long pos = getPosition();
        long to = Math.max(0, Math.min(length, pos + n));
        bufStart = to;
        bufLen = 0;
        bufPos = 0;
        return to - pos;
    }

    @Override
    public synchronized int available() throws IOException {
        ensureOpen();
        return (int) Math.min(Integer.MAX_VALUE, length - getPosition());
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    @Override
    public synchronized long getPosition() {
        return bufStart + bufPos;
    }

    @Override
    public synchronized InputStream newStream(long from, long end) {
        if (from < 0)
            throw new IllegalArgumentException("start < 0");
        if (end == -1)
            end = length;
        shared.retain();
        try {
            return new SharedFileInputStream(shared, start + from, end - from, buffer.length);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (closed)
            return;
        closed = true;
        shared.release();
    }
}
