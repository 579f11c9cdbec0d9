/*
 * Accumulates handshake messages into one MessageDigest in the order update is called, so the hash
 * of everything so far can be read at any point. current finishes a clone and copy forks the whole
 * state, leaving the live digest free to take later messages.
 */
package net.sydavik.tls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The running hash of a TLS handshake transcript.
 *
 * <p>The transcript hash may be needed several times during the handshake, so
 * this keeps the digest state and hashes a clone of it on demand instead of
 * requiring the whole transcript to be buffered.
 */
public final class TranscriptHash {

    private final MessageDigest digest;

    public TranscriptHash(CipherSuite suite) {
        try {
            // The algorithm comes from the cipher suite, and a missing provider fails here, at
            // construction, as an unchecked exception.
            this.digest = MessageDigest.getInstance(suite.hashAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("no " + suite.hashAlgorithm() + " available", e);
        }
    }

    private TranscriptHash(MessageDigest digest) {
        this.digest = digest;
    }

    /** Add a handshake message to the transcript. */
    public void update(byte[] handshakeMessage) {
        digest.update(handshakeMessage);
    }

    /** Add a slice of handshake bytes. */
    public void update(byte[] buffer, int offset, int length) {
        digest.update(buffer, offset, length);
    }

    /** The hash of the transcript so far, without disturbing further updates. */
    public byte[] current() {
        try {
            // Finishing a clone resets only the clone, so calling this after one message and again
            // after the next yields each prefix hash in turn.
            return ((MessageDigest) digest.clone()).digest();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("digest is not cloneable", e);
        }
    }

    /** A copy of this transcript, for recording a checkpoint without affecting it. */
    public TranscriptHash copy() {
        try {
            return new TranscriptHash((MessageDigest) digest.clone());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException("digest is not cloneable", e);
        }
    }

    public int length() {
        return digest.getDigestLength();
    }
}
