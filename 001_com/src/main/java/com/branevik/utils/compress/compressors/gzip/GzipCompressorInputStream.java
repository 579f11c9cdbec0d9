/*
 * gzip decompression (RFC 1952). Each member's header is read (extra field, name, comment and
 * header CRC are skipped), its deflate data inflated and its CRC32 and size checked. With
 * decompressConcatenated the members that follow are read too; otherwise the stream ends after the
 * first member.
 */
package com.branevik.utils.compress.compressors.gzip;

import com.branevik.utils.compress.compressors.CompressorInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class GzipCompressorInputStream extends CompressorInputStream {

    private static final int FHCRC = 0x02;
    private static final int FEXTRA = 0x04;
    private static final int FNAME = 0x08;
    private static final int FCOMMENT = 0x10;

    private final InputStream in;
    private final boolean decompressConcatenated;
    private final Inflater inf = new Inflater(true);
    private final CRC32 crc = new CRC32();
    private final byte[] buf = new byte[8192];
    private int bufPos = 0;
    private int bufLen = 0;
    private boolean endReached = false;

    public GzipCompressorInputStream(final InputStream in) throws IOException {
        this(in, false);
    }

    public GzipCompressorInputStream(final InputStream in, final boolean decompressConcatenated) throws IOException {
        this.in = in;
        this.decompressConcatenated = decompressConcatenated;
        readHeader(true);
    }

    private int readByte() throws IOException {
        if (bufPos == bufLen) {
            bufLen = in.read(buf, 0, buf.length);
            bufPos = 0;
            if (bufLen <= 0) {
                bufLen = 0;
                return -1;
            }
        }
        return buf[bufPos++] & 0xff;
    }

    private int needByte() throws IOException {
        final int b = readByte();
        if (b < 0) {
            throw new EOFException("truncated gzip data");
        }
        return b;
    }

    private long readLe32() throws IOException {
        return needByte() | (needByte() << 8) | (needByte() << 16) | ((long) needByte() << 24);
    }

    /** Reads a member header; returns false at a clean end of input before a further member. */
    private boolean readHeader(final boolean first) throws IOException {
        final int m1 = readByte();
        if (m1 < 0 && !first) {
            return false;
        }
        if (m1 != 0x1f || readByte() != 0x8b) {
            throw new IOException(first ? "input is not in the gzip format" : "garbage after a valid gzip member");
        }
        if (needByte() != 8) {
            throw new IOException("unsupported gzip compression method");
        }
        final int flags = needByte();
        if ((flags & 0xe0) != 0) {
            throw new IOException("reserved gzip flags are set");
        }
        for (int i = 0; i < 6; i++) {
            needByte(); // mtime, extra flags, OS
        }
        if ((flags & FEXTRA) != 0) {
            int xlen = needByte() | (needByte() << 8);
            while (xlen-- > 0) {
                needByte();
            }
        }
        if ((flags & FNAME) != 0) {
            while (needByte() != 0) {
                // skip the file name
            }
        }
        if ((flags & FCOMMENT) != 0) {
            while (needByte() != 0) {
                // skip the comment
            }
        }
        if ((flags & FHCRC) != 0) {
            needByte();
            needByte();
        }
        inf.reset();
        crc.reset();
        return true;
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
        while (!endReached) {
            if (inf.needsInput()) {
                if (bufPos == bufLen) {
                    bufLen = Math.max(0, in.read(buf, 0, buf.length));
                    bufPos = 0;
                    if (bufLen == 0) {
                        throw new EOFException("truncated gzip data");
                    }
                }
                inf.setInput(buf, bufPos, bufLen - bufPos);
                bufPos = bufLen;
            }
            final int n;
            try {
                n = inf.inflate(b, off, len);
            } catch (final DataFormatException e) {
                throw new IOException("corrupt gzip data: " + e.getMessage(), e);
            }
            crc.update(b, off, n);
            if (inf.finished()) {
                bufPos = bufLen - inf.getRemaining();
                if (readLe32() != crc.getValue()) {
                    throw new IOException("gzip CRC32 mismatch");
                }
                if (readLe32() != (inf.getBytesWritten() & 0xffffffffL)) {
                    throw new IOException("gzip size mismatch");
                }
                endReached = !decompressConcatenated || !readHeader(false);
            }
            if (n > 0) {
                count(n);
                return n;
            }
            if (inf.needsDictionary()) {
                throw new IOException("gzip data asks for a preset dictionary");
            }
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        inf.end();
        in.close();
    }

    /** @return true when the signature starts with the gzip magic bytes 1F 8B */
    public static boolean matches(final byte[] signature, final int length) {
        return length >= 2 && signature[0] == 0x1f && (signature[1] & 0xff) == 0x8b;
    }
}
