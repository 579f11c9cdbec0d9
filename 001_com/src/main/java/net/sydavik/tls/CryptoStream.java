package net.sydavik.tls;

import java.util.Map;
import java.util.TreeMap;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * Reassembles the TLS handshake from CRYPTO frames of one packet number space into a
 * contiguous byte stream.
 *
 * CRYPTO frames may arrive out of order, overlap, or be duplicated. Chunks are buffered
 * by offset and become available once they connect to the contiguous portion; the TLS
 * layer parses complete messages out of {@link #available()} bytes and calls
 * {@link #consume(int)} for those it has processed. Out-of-order buffering is limited to
 * {@link #MAX_BUFFERED} bytes.
 */
public final class CryptoStream {

    /** Maximum number of out-of-order bytes to buffer. */
    private static final int MAX_BUFFERED = 65536;

    /** Out-of-order chunks by their offset. */
    private final TreeMap<Long, byte[]> pending = new TreeMap<>();

    /** The contiguous bytes not yet consumed by the TLS layer. */
    private final ByteWriter ready = new ByteWriter(4096);
    private long readOffset;
    private int consumed;
    private int bufferedBytes;

    /**
     * Records a CRYPTO frame's data.
     *
     * @throws QuicException CRYPTO_BUFFER_EXCEEDED if more than {@link #MAX_BUFFERED}
     *             out-of-order bytes would have to be held
     */
    public void receive(long offset, byte[] data) throws QuicException {
        if (offset < 0 || offset + data.length > 4611686018427387903L) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                "CRYPTO frame data ends beyond 2^62-1");
        }
        if (data.length == 0) {
            return;
        }
        long end = offset + data.length;
        if (end <= readOffset) {
            return; // a full retransmission of data we already have
        }
        if (offset < readOffset) {
            int duplicate = (int) (readOffset - offset);
            data = Bytes.slice(data, duplicate, data.length - duplicate);
            offset = readOffset;
        }
        if (bufferedBytes + data.length > MAX_BUFFERED) {
            throw new QuicException(TransportError.CRYPTO_BUFFER_EXCEEDED,
                "more than " + MAX_BUFFERED + " bytes of out-of-order handshake data");
        }
        // Of two chunks starting at the same offset, keep the longer one.
        byte[] existing = pending.get(offset);
        if (existing == null || existing.length < data.length) {
            if (existing != null) {
                bufferedBytes -= existing.length;
            }
            pending.put(offset, data);
            bufferedBytes += data.length;
            drain();
        }
    }

    /** Moves now-contiguous buffered chunks into the ready stream. */
    private void drain() {
        while (!pending.isEmpty()) {
            Map.Entry<Long, byte[]> first = pending.firstEntry();
            long chunkOffset = first.getKey();
            if (chunkOffset > readOffset) {
                return;
            }
            byte[] chunk = pending.pollFirstEntry().getValue();
            bufferedBytes -= chunk.length;
            int skip = (int) (readOffset - chunkOffset);
            if (skip < chunk.length) {
                ready.bytes(chunk, skip, chunk.length - skip);
                readOffset += chunk.length - skip;
            }
        }
    }

    /** The number of contiguous, not yet consumed handshake bytes. */
    public int available() {
        return ready.position() - consumed;
    }

    /** A reader over the contiguous, not yet consumed handshake bytes. */
    public ByteReader reader() {
        return new ByteReader(ready.array(), consumed, available());
    }

    /** Marks {@code count} leading bytes as processed. */
    public void consume(int count) {
        if (count < 0 || count > available()) {
            throw new IllegalArgumentException(
                "cannot consume " + count + " of " + available() + " available bytes");
        }
        consumed += count;
    }

    /** The offset up to which the handshake stream is contiguous. */
    public long contiguousEnd() {
        return readOffset;
    }

    /** Whether out-of-order data is buffered (i.e. the stream has gaps). */
    public boolean hasGaps() {
        return !pending.isEmpty();
    }
}
