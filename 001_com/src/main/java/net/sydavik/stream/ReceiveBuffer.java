package net.sydavik.stream;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.TreeMap;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.Bytes;

/**
 * Reassembles the out-of-order, possibly-overlapping pieces of a QUIC stream's incoming data into
 * the contiguous byte string the application reads (RFC 9000 §2.2). STREAM frames arrive as
 * {@code (offset, data)} fragments in any order and may overlap or duplicate one another; this
 * class buffers the not-yet-contiguous fragments and surfaces the in-order prefix as it forms.
 *
 * <p>It also tracks the stream's <em>final size</em> — the total length, established either by the
 * FIN bit or by a {@code RESET_STREAM} (RFC 9000 §4.5) — and enforces that no byte beyond it
 * is received ({@link net.sydavik.TransportError#FINAL_SIZE_ERROR}) and that the final size never
 * changes once set.
 *
 * <p>Memory bound: out-of-order fragments are kept in a tree keyed by offset; the count of buffered
 * fragments is capped by {@link #MAX_FRAGMENTS} to present a hard ceiling to a peer that sends many
 * tiny non-contiguous fragments.
 *
 * <p>Not synchronized.
 */
public final class ReceiveBuffer {

    /** Hard cap on buffered out-of-order fragments, per stream (bounds memory). */
    private static final int MAX_FRAGMENTS = 16384;

    /** Buffered out-of-order fragments, keyed by their start offset. */
    private final TreeMap<Long, byte[]> pending = new TreeMap<>();

    /** Offset just past the last byte of contiguous data received. */
    private long contiguousEnd;

    /** Offset just past the last byte the application has read. */
    private long readOffset;

    /** Contiguous data awaiting delivery to the application, as a queue of byte chunks. */
    private final ArrayDeque<byte[]> readable = new ArrayDeque<>();
    private int readableBytes;
    private int firstChunkConsumed;

    /** The stream's total length, or {@code -1} if not yet known (RFC 9000 §4.5). */
    private long finalSize = -1;

    /** Bytes buffered out-of-order (accounting / diagnostics). */
    private long bufferedOutOfOrder;

    /**
     * Absorb a STREAM frame fragment: the bytes {@code data} occupying stream offsets
     * {@code [offset, offset + data.length)}, with {@code fin} indicating the frame carried the
     * FIN bit (i.e. its end is the stream's final size). Duplicate, overlapping, or
     * already-received fragments are tolerated.
     *
     * @param offset the stream offset of the first byte in {@code data}
     * @param data the fragment's bytes (taken as-is; not copied)
     * @param fin true if this fragment had the FIN bit set
     * @throws QuicException on data ending beyond 2^62-1, a final-size violation, or too many
     *     buffered fragments
     */
    public void receive(final long offset, final byte[] data, final boolean fin)
            throws QuicException {
        final long fragEnd = offset + data.length;
        if (fragEnd > StreamId.MAX) {
            throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                "stream data ends beyond 2^62-1");
        }

        if (fin) {
            declareFinalSize(fragEnd);
        } else if (finalSize >= 0 && fragEnd > finalSize) {
            throw new QuicException(TransportError.FINAL_SIZE_ERROR,
                "received data to offset " + fragEnd + " past the final size of " + finalSize);
        }

        // Drop the prefix we already have contiguously; what remains is genuinely new data.
        byte[] body = data;
        long start = offset;
        if (body.length != 0 && fragEnd > contiguousEnd) {
            if (offset < contiguousEnd) {
                final int skip = (int) (contiguousEnd - offset);
                body = Bytes.slice(body, skip, body.length - skip);
                start = contiguousEnd;
            }
            store(start, body);
            drain();
        }
    }

    /** Insert the non-duplicate parts of {@code data} (at {@code offset}) into {@link #pending}. */
    private void store(final long offset, final byte[] data) throws QuicException {
        final long end = offset + data.length;
        long cursor = offset;

        // Skip the part already covered by any buffered fragment that starts at or before offset.
        final Map.Entry<Long, byte[]> floor = pending.floorEntry(cursor);
        if (floor != null) {
            final long floorEnd = floor.getKey() + floor.getValue().length;
            if (floorEnd > cursor) {
                cursor = floorEnd;
            }
        }

        while (cursor < end) {
            final Map.Entry<Long, byte[]> next = pending.ceilingEntry(cursor);
            final long gapEnd = (next == null) ? end : Math.min(end, next.getKey());
            if (gapEnd > cursor) {
                if (pending.size() >= MAX_FRAGMENTS) {
                    throw new QuicException(TransportError.INTERNAL_ERROR,
                        "more than " + MAX_FRAGMENTS + " out-of-order fragments on one stream");
                }
                final byte[] piece = (cursor == offset && gapEnd == end) ? data
                    : Bytes.slice(data, (int) (cursor - offset), (int) (gapEnd - cursor));
                pending.put(cursor, piece);
                bufferedOutOfOrder += piece.length;
            }
            if (next == null) {
                break;
            }
            // jump past this entry, or to where data resumes if it extends beyond us
            cursor = Math.max(gapEnd, next.getKey() + next.getValue().length);
        }
    }

    /**
     * Record the stream's final size (RFC 9000 §4.5). May be declared more than once (e.g. by a
     * FIN, then confirmed by a {@code RESET_STREAM}) but never change.
     *
     * @throws QuicException with FINAL_SIZE_ERROR if a different final size was already set or the
     *     size is below the data already received
     */
    public void declareFinalSize(final long size) throws QuicException {
        if (finalSize >= 0 && finalSize != size) {
            throw new QuicException(TransportError.FINAL_SIZE_ERROR,
                "final size changed from " + finalSize + " to " + size);
        }
        final long received = pending.isEmpty() ? contiguousEnd
            : Math.max(contiguousEnd, pending.lastKey() + pending.lastEntry().getValue().length);
        if (size < received) {
            throw new QuicException(TransportError.FINAL_SIZE_ERROR,
                "final size " + size + " is below the " + received + " bytes already received");
        }
        finalSize = size;
    }

    /** Move all now-contiguous buffered fragments into {@link #readable}. */
    private void drain() {
        while (!pending.isEmpty()) {
            final Map.Entry<Long, byte[]> first = pending.firstEntry();
            final long offset = first.getKey();
            if (offset > contiguousEnd) {
                break; // still a gap
            }
            final byte[] data = pending.pollFirstEntry().getValue();
            bufferedOutOfOrder -= data.length;
            // a fragment may begin before contiguousEnd if it partially overlapped an earlier one
            final int skip = (int) (contiguousEnd - offset);
            if (skip < data.length) {
                final byte[] usable = (skip == 0) ? data
                    : Bytes.slice(data, skip, data.length - skip);
                readable.addLast(usable);
                readableBytes += usable.length;
                contiguousEnd += usable.length;
            }
        }
    }

    // ===================================================================================
    // Consumer side
    // ===================================================================================

    /** Bytes available now to read with no further data needed. */
    public int available() {
        return readableBytes;
    }

    /**
     * Copy up to {@code len} contiguous readable bytes into {@code dst} starting at {@code dstOff}.
     *
     * @return the number of bytes copied (possibly 0)
     */
    public int read(final byte[] dst, final int dstOff, final int len) {
        int copied = 0;
        while (copied < len && !readable.isEmpty()) {
            final byte[] chunk = readable.peekFirst();
            final int remaining = chunk.length - firstChunkConsumed;
            final int n = Math.min(len - copied, remaining);
            System.arraycopy(chunk, firstChunkConsumed, dst, dstOff + copied, n);
            copied += n;
            firstChunkConsumed += n;
            if (firstChunkConsumed == chunk.length) {
                readable.pollFirst();
                firstChunkConsumed = 0;
            }
        }
        readableBytes -= copied;
        readOffset += copied;
        return copied;
    }

    /** Offset just past the last byte of contiguous data received. */
    public long contiguousEnd() {
        return contiguousEnd;
    }

    /** Offset just past the last byte the application has read. */
    public long readOffset() {
        return readOffset;
    }

    /** The stream's final size, or {@code -1} if not yet known. */
    public long finalSize() {
        return finalSize;
    }

    /** True once the stream's final size is known (a FIN or RESET_STREAM was received). */
    public boolean isFinalSizeKnown() {
        return finalSize >= 0;
    }

    /** True once all data up to the final size has been received contiguously. */
    public boolean isComplete() {
        return finalSize >= 0 && contiguousEnd == finalSize;
    }

    /** True once all data has been received and the application has read every byte. */
    public boolean isFullyRead() {
        return isComplete() && readableBytes == 0;
    }

    /** Bytes currently buffered out-of-order (accounting / diagnostics). */
    public long bufferedOutOfOrder() {
        return bufferedOutOfOrder;
    }

    /** Discard all buffered data — used when the stream is reset by the peer. */
    public void discard() {
        pending.clear();
        readable.clear();
        readableBytes = 0;
        firstChunkConsumed = 0;
        bufferedOutOfOrder = 0;
    }
}
