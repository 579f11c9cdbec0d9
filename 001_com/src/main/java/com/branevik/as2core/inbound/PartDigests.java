package com.branevik.as2core.inbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.crypto.DigestAlg;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * MIC digests over the bytes one body part decodes to: the exact digests, and optionally the
 * digests over a canonical form in which every bare LF is preceded by a CR.
 *
 * <p>The digests are fed as bytes are written, so a part is never buffered to be hashed.
 */
final class PartDigests extends OutputStream {

    private static final byte CR = '\r', LF = '\n';

    /** The CR inserted before a bare LF in the canonical form. */
    private static final byte[] ONLY_CR = {CR};

    private final DigestAlg[] algorithms;
    private final MessageDigest[] exact;
    /**
     * The canonical digests: forked from the exact ones at the first bare LF, created up front when
     * the digests cannot be cloned, and null when not (or no longer) tracked.
     */
    private MessageDigest[] canonical;
    /** Whether the canonical form is still being tracked. */
    private boolean tracking;
    /** A bare LF has been seen, so the canonical form differs from the exact bytes. */
    private boolean differs;
    /** The last byte seen was a CR. */
    private boolean pendingCr;
    private final byte[] one = new byte[1];

    private Map<DigestAlg, byte[]> exactResult, canonicalResult;

    PartDigests(Collection<DigestAlg> algorithms, boolean trackCanonical) throws As2Exception {
        this(algorithms, trackCanonical, false);
    }

    /**
     * @param neverFork when true, the canonical digests are created up front rather than cloned
     *        from the exact ones at the first bare LF.
     */
    PartDigests(Collection<DigestAlg> algorithms, boolean trackCanonical, boolean neverFork)
            throws As2Exception {
        this.algorithms = algorithms.stream().distinct().toArray(DigestAlg[]::new);
        this.exact = new MessageDigest[this.algorithms.length];
        // A digest that cannot be cloned cannot be forked later, so its canonical twin must be
        // created before any bytes arrive.
        boolean cloneable = !neverFork;
        for (int i = 0; i < this.algorithms.length; i++) {
            this.exact[i] = this.algorithms[i].newDigest();
            cloneable = cloneable && isCloneable(this.exact[i]);
        }
        this.tracking = trackCanonical;
        if (trackCanonical && !cloneable) {
            this.canonical = newDigests();
        }
    }

    /** True when the digest instance supports cloning. */
    private static boolean isCloneable(MessageDigest md) {
        try {
            md.clone();
            return true;
        } catch (CloneNotSupportedException e) {
            return false;
        }
    }

    /** Fresh digest instances, one per algorithm. */
    private MessageDigest[] newDigests() throws As2Exception {
        MessageDigest[] m = new MessageDigest[algorithms.length];
        for (int i = 0; i < m.length; i++) {
            m[i] = algorithms[i].newDigest();
        }
        return m;
    }

    /** Stops tracking the canonical form.  The exact digests are untouched. */
    void stopCanonical() {
        tracking = false;
        canonical = null;
        differs = false;
        pendingCr = false;
    }

    @Override
    public void write(int b) {
        one[0] = (byte) b;
        write(one, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        if (exactResult != null) {
            throw new IllegalStateException("digests already finished");
        }
        if (len == 0) {
            return;
        }
        int end = off + len;

        if (!tracking) {
            update(exact, b, off, len);
            return;
        }
        if (canonical != null) {
            // Already diverged: the exact digest needs the bulk write, the canonical computation
            // needs per-byte lookahead, and both must see the same bytes.
            update(exact, b, off, len);
            canonicalize(b, off, end);
            return;
        }
        int at = firstDifference(b, off, end);
        if (at < 0) {
            // The common case: everything is already canonical, one digest covers it all.
            update(exact, b, off, len);
            return;
        }
        update(exact, b, off, at - off);
        fork();
        // The first byte that differs is a bare LF; the forked digests see it from here, with
        // the CR inserted before it.
        update(exact, b, at, end - at);
        canonicalize(b, at, end);
    }

    /**
     * The offset of the first bare LF in {@code b[off..end)}, or -1 when there is none or a bare
     * CR has ended canonical tracking.
     */
    private int firstDifference(byte[] b, int off, int end) {
        for (int i = off; i < end; i++) {
            byte c = b[i];
            if (pendingCr) {
                if (c != LF) {
                    stopCanonical();
                    return -1;
                }
                pendingCr = false;
            } else if (c == LF) {
                return i;
            } else {
                pendingCr = c == CR;
            }
        }
        return -1;
    }

    /** Feeds the canonical digests {@code b[off..end)} with a CR inserted before each bare LF. */
    private void canonicalize(byte[] b, int off, int end) {
        int run = off;
        for (int i = off; i < end; i++) {
            byte c = b[i];
            if (pendingCr) {
                pendingCr = false;
                if (c != LF) {
                    // A bare CR: canonical tracking ends here.
                    stopCanonical();
                    return;
                }
            } else if (c == LF) {
                // A bare LF: emit what precedes it and insert a CR before it.
                update(canonical, b, run, i - run);
                update(canonical, ONLY_CR, 0, 1);
                differs = true;
                run = i;
            }
            pendingCr = c == CR;
        }
        update(canonical, b, run, end - run);
    }

    /** Starts the canonical digests holding exactly the bytes the exact digests now hold. */
    private void fork() {
        MessageDigest[] m = new MessageDigest[exact.length];
        for (int i = 0; i < m.length; i++) {
            try {
                m[i] = (MessageDigest) exact[i].clone();
            } catch (CloneNotSupportedException e) {
                // Cloneability was checked at construction.
                throw new IllegalStateException(e);
            }
        }
        canonical = m;
    }

    private static void update(MessageDigest[] mds, byte[] b, int off, int len) {
        if (len == 0) {
            return;
        }
        for (MessageDigest md : mds) {
            md.update(b, off, len);
        }
    }

    /**
     * The exact digests.  Idempotent: {@link MessageDigest#digest()} resets the instance, so the
     * results are computed once and copied on every call.
     */
    Map<DigestAlg, byte[]> exact() {
        finish();
        return copy(exactResult);
    }

    /**
     * The digests over the canonical form, or {@code null} when no bare LF was seen or canonical
     * tracking stopped.
     */
    Map<DigestAlg, byte[]> canonical() {
        finish();
        return canonicalResult == null ? null : copy(canonicalResult);
    }

    private void finish() {
        if (exactResult != null) {
            return;
        }
        if (tracking && pendingCr) {
            // A body that ends in a bare CR has no canonical form to track.
            stopCanonical();
        }
        exactResult = results(exact);
        canonicalResult = tracking && differs ? results(canonical) : null;
    }

    private Map<DigestAlg, byte[]> results(MessageDigest[] mds) {
        Map<DigestAlg, byte[]> r = new EnumMap<>(DigestAlg.class);
        for (int i = 0; i < mds.length; i++) {
            r.put(algorithms[i], mds[i].digest());
        }
        return r;
    }

    private static Map<DigestAlg, byte[]> copy(Map<DigestAlg, byte[]> m) {
        Map<DigestAlg, byte[]> c = new EnumMap<>(DigestAlg.class);
        for (Map.Entry<DigestAlg, byte[]> e : m.entrySet()) {
            c.put(e.getKey(), e.getValue().clone());
        }
        return c;
    }

    /** A no-op: a digest sink has nothing to flush or release. */
    @Override
    public void close() {
    }
}
