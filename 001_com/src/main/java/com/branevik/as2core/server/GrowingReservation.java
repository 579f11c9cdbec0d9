package com.branevik.as2core.server;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.store.DiskLedger;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/** A body stream that grows a {@link DiskLedger} reservation as it is read.
 *
 *  <p>Every {@code interval} bytes read, the regular files directly in the quarantine
 *  directory are measured and the reservation is grown to cover them. A chunked body
 *  is additionally charged twice the bytes read so far. Growth happens in steps of
 *  {@code step}, capped at {@code ceiling} unless a larger shortfall must be covered. */
final class GrowingReservation extends FilterInputStream {

    static final long METER_INTERVAL = 64L * 1024L;

    private final DiskLedger.Reservation reservation;
    private final Path quarantine;
    private final boolean chunked;
    private final long step;
    private final long ceiling;
    private final long interval;

    /** Bytes read through this stream. */
    private long count;
    /** The {@link #count} at the last measurement, and the size it came to. */
    private long meteredAt;
    private long quarantineBytes;

    /** @param step chunk size for growing the reservation
     *  @param ceiling step growth stops here */
    GrowingReservation(InputStream in, DiskLedger.Reservation reservation, Path quarantine,
            boolean chunked, long step, long ceiling, long interval) {
        super(in);
        this.reservation = reservation;
        this.quarantine = quarantine;
        this.chunked = chunked;
        this.step = step;
        this.ceiling = ceiling;
        this.interval = interval;
    }

    @Override
    public int read() throws IOException {
        meterIfDue();
        int b = in.read();
        if (b >= 0) advance(1);
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        meterIfDue();
        int n = in.read(b, off, len);
        if (n > 0) advance(n);
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        meterIfDue();
        long s = in.skip(n);
        if (s > 0) advance(s);
        return s;
    }

    /** Measure the quarantine and grow the reservation to cover what is on disk. */
    void settle() throws LimitExceededException {
        meteredAt = count;
        quarantineBytes = measure(quarantine, quarantineBytes);
        cover(quarantineBytes);
    }

    /** Settles once at least {@code interval} bytes were read since the last measurement. */
    private void meterIfDue() throws LimitExceededException {
        if (count - meteredAt < interval) return;
        settle();
    }

    /** Account bytes read; a chunked body is charged twice what it has read. */
    private void advance(long n) throws LimitExceededException {
        count += n;
        if (chunked) cover(count > Long.MAX_VALUE / 2 ? Long.MAX_VALUE : count * 2L);
    }

    /** Grow the reservation to cover {@code need} bytes. */
    private void cover(long need) throws LimitExceededException {
        long have = reservation.bytes();
        if (need <= have) return;
        long shortfall = need - have;
        // Grow by at least one step, but steps stop at the ceiling; a larger shortfall is always covered.
        reservation.grow(Math.max(shortfall, Math.min(step, ceiling - have)));
    }

    /** Total size of the regular files directly under {@code dir}. A failed listing
     *  returns the previous measurement rather than zero. */
    static long measure(Path dir, long previous) {
        long total = 0;
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir)) {
            for (Path p : files) {
                try {
                    BasicFileAttributes a = Files.readAttributes(p, BasicFileAttributes.class,
                            LinkOption.NOFOLLOW_LINKS);
                    if (a.isRegularFile()) total += a.size();
                } catch (IOException | RuntimeException ignored) {
                    // A file that vanished or cannot be read counts as zero.
                }
            }
            return total;
        } catch (IOException | RuntimeException ignored) {
            return previous;
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void close() {
        // Does NOT close the wrapped stream.
    }
}
