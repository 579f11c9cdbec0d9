package com.branevik.as2core.crypto;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The set of algorithms this stack is prepared to carry, switchable to a
 * FIPS-compatible subset.
 *
 * <p>The switch is on while a {@link Gate} is installed. With it on, only
 * {@link Strength#MODERN} digests and AES-CBC content ciphers are allowed;
 * RSA PKCS#1 v1.5 key transport is refused on the way in and replaced by
 * RSA-OAEP on the way out.
 *
 * <p>One thread-local rides along: the partner an AS2 message is for, which
 * is appended to the texts passed to the gate.
 */
public final class FipsProfile {

    /**
     * Decides on refusals and is told what the switch changed.
     *
     * <p>{@link #refusal} supplies the text of an error, or {@code null} to let
     * the thing through; {@link #inForce} is told of a change the switch made.
     */
    public interface Gate {
        String refusal(String id, String what);
        void inForce(String id, String detail);
    }

    private static volatile Gate gate;

    private static final ThreadLocal<String> PARTNER = new ThreadLocal<>();

    private FipsProfile() {
    }

    /** Wires in whoever decides. Passing {@code null} switches it off again. */
    public static void install(Gate g) {
        gate = g;
    }

    /** Whether the switch is on at all. */
    public static boolean on() {
        return gate != null;
    }

    // ---------------- the partner, for the error text --------------------------------------

    /** Names the partner this thread's message is for; {@code null} clears it. */
    public static void partner(String as2Id) {
        if (as2Id == null) PARTNER.remove(); else PARTNER.set(as2Id);
    }

    public static String partner() {
        return PARTNER.get();
    }

    private static String about(String what) {
        String p = PARTNER.get();
        return p == null ? what : what + ", partner " + p;
    }

    // ---------------- refusals ----------------------------------------------------------------

    private static void refuse(String id, String what, Failure failure) throws As2Exception {
        Gate g = gate;
        if (g == null) return;
        String text = g.refusal(id, about(what));
        if (text != null) throw new As2Exception(failure, text);
    }

    /** The refusal text, without throwing, for the places that need to refuse differently. */
    public static String refusalText(String id, String what) {
        Gate g = gate;
        return g == null ? null : g.refusal(id, about(what));
    }

    /**
     * Marks a change the switch made. The partner is appended from the
     * thread-local, so {@code detail} should not name it again.
     */
    static void inForce(String id, String detail) {
        Gate g = gate;
        if (g != null) g.inForce(id, about(detail));
    }

    // ---------------- predicates ---------------------------------------------------------------

    public static boolean digestAllowed(DigestAlg d) {
        return !on() || d.strength() == Strength.MODERN;
    }

    public static boolean cipherAllowed(ContentCipher c) {
        return !on() || c == ContentCipher.AES128_CBC
                || c == ContentCipher.AES192_CBC
                || c == ContentCipher.AES256_CBC;
    }

    // ---------------- the seams the stack calls -----------------------------------------------

    /** Refuses signing an outgoing message with a digest the switch does not allow. */
    public static void signDigest(DigestAlg d) throws As2Exception {
        if (on() && !digestAllowed(d)) {
            refuse("as2.sign", d.jcaName() + " to sign", Failure.INSUFFICIENT_SECURITY);
        }
    }

    /** Refuses a partner's signature made with a digest the switch does not allow. */
    public static void verifyDigest(DigestAlg d) throws As2Exception {
        if (on() && !digestAllowed(d)) {
            refuse("as2.sign", "a signature with " + d.jcaName(), Failure.INSUFFICIENT_SECURITY);
        }
    }

    /**
     * Narrows the digests asked for in a signed receipt request down to the
     * allowed ones; the result is empty if none of them is allowed.
     */
    public static List<DigestAlg> micalgsToAsk(List<DigestAlg> asked) {
        if (!on() || asked == null) return asked;
        List<DigestAlg> kept = new ArrayList<>();
        List<String> left = new ArrayList<>();
        for (DigestAlg d : asked) {
            if (digestAllowed(d)) kept.add(d); else left.add(d.jcaName());
        }
        if (!left.isEmpty() && !kept.isEmpty()) {
            inForce("as2.mic", "a signed receipt was asked for with "
                    + String.join(", ", left) + " left out");
        }
        return Collections.unmodifiableList(kept);
    }

    /** Refuses computing an MDN's MIC with a digest the switch does not allow. */
    public static void micDigest(DigestAlg d) throws As2Exception {
        if (on() && !digestAllowed(d)) {
            refuse("as2.mic", d.jcaName(), Failure.INSUFFICIENT_SECURITY);
        }
    }

    /**
     * Refuses a content cipher other than AES-CBC while the switch is on.
     */
    public static void contentCipher(ContentCipher c, boolean sending) throws As2Exception {
        if (on() && !cipherAllowed(c)) {
            refuse("as2.encrypt", c + (sending ? " to send" : " from the partner"),
                    sending ? Failure.INSUFFICIENT_SECURITY : Failure.DECRYPTION_FAILED);
        }
    }

    /**
     * Refuses an incoming content key wrapped with RSA PKCS#1 v1.5 while the
     * switch is on, after telling the gate it came in.
     */
    public static void keyTransportIn(KeyTransportAlg a) throws As2Exception {
        if (on() && a == KeyTransportAlg.RSA_PKCS1) {
            inForce("as2.keytransport.in",
                    "a content key wrapped with RSA PKCS#1 v1.5 came in");
            refuse("as2.keytransport.in",
                    "a content key wrapped with RSA PKCS#1 v1.5", Failure.DECRYPTION_FAILED);
        }
    }

    /**
     * Whether an outgoing content key has to be wrapped with RSA-OAEP and
     * SHA-256 instead of the key transport asked for.
     *
     * @return {@code true} when the switch is on and {@code a} is PKCS#1 v1.5,
     *         or OAEP with no hash or a hash that is not {@link Strength#MODERN}
     */
    public static boolean oaepInstead(KeyTransportAlg a, DigestAlg oaepHash, String recipient) {
        if (!on()) return false;
        if (a != KeyTransportAlg.RSA_PKCS1 && oaepHash != null && oaepHash.strength() == Strength.MODERN) {
            return false;
        }
        inForce("as2.keytransport", "the content key for " + recipient + " was wrapped"
                + " with RSA-OAEP and SHA-256 in place of "
                + (a == KeyTransportAlg.RSA_PKCS1 ? "RSA PKCS#1 v1.5" : "RSA-OAEP with "
                + (oaepHash == null ? "SHA-1" : oaepHash.jcaName())));
        return true;
    }

    /** Refuses AES-GCM whenever the switch is on. */
    static void ownGcm(boolean sending) throws As2Exception {
        if (on()) {
            refuse("as2.encrypt", "AES-GCM" + (sending ? " to send" : " from the partner"),
                    sending ? Failure.INSUFFICIENT_SECURITY : Failure.DECRYPTION_FAILED);
        }
    }

}
