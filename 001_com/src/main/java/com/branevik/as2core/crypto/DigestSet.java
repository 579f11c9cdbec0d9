package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Computes several message digests over one stream of bytes, in a single pass.
 *
 * <p>Supported digests: {@code MD5}, {@code SHA-1}, {@code SHA-224},
 * {@code SHA-256}, {@code SHA-384}, {@code SHA-512}, and {@code SHA-3 256}/
 * {@code 384}/{@code 512}.
 *
 * <h2>Usage</h2>
 * <pre>
 * DigestSet ds = DigestSet.of(DigestAlg.SHA256, DigestAlg.SHA3_256);
 * ds.write(bytes, 0, bytes.length);              // one pass over the message
 * byte[] sha256   = ds.digest(DigestAlg.SHA256);
 * byte[] sha3_256 = ds.digest(DigestAlg.SHA3_256);
 * </pre>
 *
 * <h2>Life cycle</h2>
 * Algorithms are added before any byte is written (see {@link #add}); the
 * digests are completed when {@link #digest} or {@link #digests} is first called.
 * Afterwards the set is frozen: the result is held, bytes and new algorithms
 * are rejected, and the digests may be read any number of times.
 *
 * <h2>Threading</h2>
 * Not thread-safe.
 */
public final class DigestSet extends OutputStream {

    /** The digests being computed, keyed by algorithm. */
    private final EnumMap<DigestAlg, MessageDigest> running = new EnumMap<>(DigestAlg.class);
    /** The live digests, for the hot paths — identical in content to {@link #running}'s values. */
    private MessageDigest[] active = new MessageDigest[0];
    /** {@code null} while the digests run; the finished result, once they stop. */
    private EnumMap<DigestAlg, byte[]> results;
    private long count;

    /** A set computing the given algorithms. */
    public DigestSet(Collection<DigestAlg> algorithms) throws As2Exception {
        if (algorithms == null) {
            throw new IllegalArgumentException("algorithms is null");
        }
        for (DigestAlg a : algorithms) {
            add(a);
        }
    }

    /** Convenience factory over the collection constructor. */
    public static DigestSet of(DigestAlg... algorithms) throws As2Exception {
        if (algorithms == null) {
            throw new IllegalArgumentException("algorithms is null");
        }
        return new DigestSet(Arrays.asList(algorithms));
    }

    // ---------------- building --------------------------------------------------------------

    /**
     * Adds an algorithm, unless it is already there.
     *
     * <p>Only allowed before any byte is written: a late algorithm would miss the
     * bytes already digested.
     *
     * @param alg the algorithm, not {@code null}
     * @throws As2Exception         if the JVM lacks the algorithm
     * @throws IllegalStateException if bytes were already added or the digests are already taken
     */
    public void add(DigestAlg alg) throws As2Exception {
        if (alg == null) {
            throw new IllegalArgumentException("algorithm is null");
        }
        if (results != null) {
            throw new IllegalStateException("digests already finished");
        }
        if (count > 0) {
            throw new IllegalStateException(
                    "cannot add " + alg + " after " + count + " bytes were digested");
        }
        if (!running.containsKey(alg)) {
            running.put(alg, alg.newDigest());
            active = running.values().toArray(new MessageDigest[0]);
        }
    }

    /** Whether {@code alg} is part of this set. */
    public boolean contains(DigestAlg alg) {
        return alg != null && running.containsKey(alg);
    }

    /** The algorithms computed, in enum declaration order. */
    public Set<DigestAlg> algorithms() {
        EnumSet<DigestAlg> s = EnumSet.noneOf(DigestAlg.class);
        s.addAll(running.keySet());
        return Collections.unmodifiableSet(s);
    }

    /** Bytes digested so far. */
    public long count() {
        return count;
    }

    /** Whether the digests are finished — reading them is allowed, adding or writing is not. */
    public boolean isFinished() {
        return results != null;
    }

    // ---------------- writing the bytes -----------------------------------------------------

    @Override
    public void write(int b) {
        ensureWritable();
        byte v = (byte) b;
        for (MessageDigest md : active) {
            md.update(v);
        }
        count++;
    }

    @Override
    public void write(byte[] b, int off, int len) {
        Objects.checkFromIndexSize(off, len, b.length);
        ensureWritable();
        if (len == 0) {
            return;
        }
        // A flat loop over a stable array allocates no iterator per write.
        for (MessageDigest md : active) {
            md.update(b, off, len);
        }
        count += len;
    }

    /** Does nothing; the digests are completed when first read. */
    @Override
    public void close() {
    }

    private void finish() {
        if (results != null) {
            return;
        }
        EnumMap<DigestAlg, byte[]> r = new EnumMap<>(DigestAlg.class);
        for (Map.Entry<DigestAlg, MessageDigest> e : running.entrySet()) {
            r.put(e.getKey(), e.getValue().digest());
        }
        results = r;
    }

    // ---------------- reading the results ---------------------------------------------------

    /**
     * The digest computed with {@code alg} over all bytes added.
     *
     * @param alg an algorithm in this set
     * @return the digest, or {@code null} if {@code alg} is not in the set
     * @throws IllegalArgumentException if {@code alg} is {@code null}
     */
    public byte[] digest(DigestAlg alg) {
        if (alg == null) {
            throw new IllegalArgumentException("algorithm is null");
        }
        finish();
        byte[] d = results.get(alg);
        return d == null ? null : d.clone();
    }

    /**
     * All digests computed, keyed by algorithm.
     *
     * @return a fresh map of defensive copies
     */
    public Map<DigestAlg, byte[]> digests() {
        finish();
        EnumMap<DigestAlg, byte[]> copy = new EnumMap<>(DigestAlg.class);
        for (Map.Entry<DigestAlg, byte[]> e : results.entrySet()) {
            copy.put(e.getKey(), e.getValue().clone());
        }
        return copy;
    }

    private void ensureWritable() {
        if (results != null) {
            throw new IllegalStateException("digests already finished");
        }
    }
}
