package com.branevik.as2core.store;

import com.branevik.as2core.As2Exception;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.CRC32;

/// Streaming reader over ONE journal segment: header magic check, then frame by
/// frame with per-frame CRC32 and strictly increasing sequence numbers.
/// Reads through a buffered stream over its own channel, so frames are read
/// sequentially without seeking.
///
/// Every stop other than a clean end of segment leaves a reason in [#problem()].
final class FrameReader implements Closeable {

    /** Verdict of the segment-header check. */
    enum HeaderState {
        /// Magic and version recognized; frames follow.
        OK,
        /// Fewer than 5 bytes available, or an all-zero header.
        TORN,
        /// Right magic but a different version byte.
        UNSUPPORTED_VERSION,
        /// The magic bytes do not match.
        FOREIGN,
    }

    /// The segment file handle; all reads go through [#in].
    private final FileChannel channel;
    /// Buffered stream advanced via {@code readNBytes}.
    private final InputStream in;
    /// Bytes the reader may consider: the file size, capped at the given limit.
    private final long size;
    private final int maxRecordBytes;

    /** Reusable buffer for the 8-byte frame header (length, CRC). */
    private final byte[] frameHeader = new byte[8];
    /** Reusable CRC accumulator; reset once per frame. */
    private final CRC32 crc = new CRC32();
    /** Reusable payload buffer, grown (doubling, capped at maxRecordBytes) on demand. */
    private byte[] payload = new byte[256];
    /// CRC scratch for [#streamCrc]; allocated only for oversized frames.
    private byte[] scratch;

    /** Byte offset of the next frame header to read; advances only after a frame is fully decoded and verified. */
    private long pos;
    /** End of the last accepted frame (or of the header); the point to truncate to. */
    private long validEnd;
    /** Size of a frame whose CRC matched but which exceeded maxRecordBytes; 0 otherwise. */
    private long oversizedFrameBytes;
    /** Seq of the last successfully read entry, seeded by the constructor. */
    private long lastSeq;

    /** Why reading stopped; null if the segment ended cleanly. */
    private String problem;

    FrameReader(Path file, long limit, int maxRecordBytes, long afterSeq)
            throws IOException {
        this.channel = FileChannel.open(file, StandardOpenOption.READ);
        this.size = Math.min(channel.size(), limit);
        this.in = new BufferedInputStream(Channels.newInputStream(channel), 64 * 1024);
        this.maxRecordBytes = maxRecordBytes;
        this.lastSeq = afterSeq;
    }

    /**
     * Validate and consume the 5-byte header (4 magic bytes, 1 version byte);
     * must be called exactly once before the first {@link #next()}.
     *
     * <p>A short or all-zero header returns {@link HeaderState#TORN}. Right
     * magic with a version other than 1 returns
     * {@link HeaderState#UNSUPPORTED_VERSION}; a magic mismatch returns
     * {@link HeaderState#FOREIGN}.
     */
    HeaderState readHeader() throws IOException {
        byte[] h = new byte[5];
        // Exactly 5 bytes is required; anything shorter is the torn case.
        int n = size < h.length ? 0 : in.readNBytes(h, 0, h.length);
        if (n < h.length) {
            return HeaderState.TORN;
        }
        pos = 5;
        validEnd = 5;
        // An all-zero header counts as torn; no byte of it is kept as valid.
        boolean zero = true;
        for (byte b : h) zero &= b == 0;
        if (zero) {
            pos = 0;
            validEnd = 0;
            return HeaderState.TORN;
        }
        // Magic check distinguishes the 3 outcomes:
        //   - 4 bytes match + version 1  -> OK
        //   - 4 bytes match + version != 1 -> UNSUPPORTED_VERSION
        //   - 4 bytes mismatch            -> FOREIGN
        for (int i = 0; i < JournalFormat.MAGIC.length; i++) {
            if (h[i] != JournalFormat.MAGIC[i]) return HeaderState.FOREIGN;
        }
        return h[4] == 1 ? HeaderState.OK : HeaderState.UNSUPPORTED_VERSION;
    }

    /**
     * Read the next frame, or null at end of segment.
     *
     * <p>Returns null when: a clean end (cursor == {@code size}), a torn frame
     * header or frame, a CRC mismatch, an oversized frame, a decode error,
     * or a sequence number not above the previous one. The caller
     * distinguishes clean end from a fault via {@link #problem()}.</p>
     *
     * <p>The stored frame length is checked ({@code >= 22} and
     * {@code <= 67108856}) before the payload is read, and the payload CRC is
     * verified before the payload is decoded.</p>
     */
    Journal.Entry next() throws IOException {
        if (pos >= size) {
            return null; // clean end of segment
        }
        if (size - pos < 8) {
            problem = "torn frame header";
            return null;
        }
        if (in.readNBytes(frameHeader, 0, frameHeader.length) < frameHeader.length) {
            problem = "file shrank while reading";
            return null;
        }
        long length = JournalFormat.u32(frameHeader, 0);
        long expectedCrc = JournalFormat.u32(frameHeader, 4);
        // Length sanity before allocating the payload buffer.
        if (length >= 22L && length <= 67108856L) {
            if (size - pos - 8 < length) {
                problem = "torn frame"; // length field says more than is written
                return null;
            }
            if (length > maxRecordBytes - 8) {
                // Too large to buffer: stream its CRC to tell damage from a
                // valid but oversized record.
                long actual = streamCrc(length);
                if (actual < 0) {
                    problem = "file shrank while reading";
                } else if (actual != expectedCrc) {
                    problem = "CRC mismatch";
                } else {
                    oversizedFrameBytes = 8 + length;
                    problem = "valid record of " + oversizedFrameBytes
                            + " bytes exceeds maxRecordBytes " + maxRecordBytes;
                }
                return null;
            }
            int len = (int) length;
            if (payload.length < len) {
                payload = new byte[Math.max(len, Math.min(maxRecordBytes, payload.length * 2))];
            }
            if (in.readNBytes(payload, 0, len) < len) {
                problem = "file shrank while reading";
                return null;
            }
            crc.reset();
            crc.update(payload, 0, len);
            if (crc.getValue() != expectedCrc) {
                problem = "CRC mismatch";
                return null;
            }
            Journal.Entry e;
            try {
                e = JournalFormat.decodePayload(payload, len);
            } catch (As2Exception ex) {
                problem = ex.getMessage(); // CRC-intact yet undecodable
                return null;
            }
            if (e.seq() <= lastSeq) {
                problem = "sequence number " + e.seq() + " does not follow " + lastSeq;
                return null;
            }
            pos += 8 + length;
            validEnd = pos;
            lastSeq = e.seq();
            return e;
        }
        problem = "absurd frame length " + length;
        return null;
    }

    /** CRC32 of the next {@code length} bytes of the stream, without buffering
     *  them; -1 if the stream ends first. */
    private long streamCrc(long length) throws IOException {
        if (scratch == null) scratch = new byte[8192];
        crc.reset();
        long left = length;
        while (left > 0) {
            int n = in.read(scratch, 0, (int) Math.min(scratch.length, left));
            if (n < 0) return -1;
            crc.update(scratch, 0, n);
            left -= n;
        }
        return crc.getValue();
    }

    /** Size of a CRC-valid oversized frame, or 0. */
    long oversizedFrameBytes() { return oversizedFrameBytes; }

    /** Byte offset where the last good frame ended — the point to truncate to. */
    long validEnd() { return validEnd; }

    /** Last sequence number read, or the constructor seed if nothing read yet. */
    long lastSeq() { return lastSeq; }

    /** Why reading stopped before a clean end; null if the segment ended cleanly. */
    String problem() { return problem; }

    /** Bytes the reader may consider: the file length capped at the limit. */
    long size() { return size; }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
