package com.branevik.as2core.as2;

import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.Set;

/**
 * Receipt-algorithm selection: what digest to compute the MIC with when the sender's
 * {@code Disposition-Notification-Options} header expresses a preference.
 *
 * <pre>
 *  - the sender's preferred-first {@code signed-receipt-micalg} list is walked in order and parsed ({@link #fromMicalg(String)}): the first usable algorithm wins;
 *  - a required list with nothing usable yields {@link Outcome#UNSUPPORTED_REQUIRED}, an optional one {@link Outcome#UNSUPPORTED_OPTIONAL};
 *  - without a preference, a signed message reuses its signature digest when usable, otherwise the policy default applies.
 * </pre>
 */
public final class MicAlgorithms {
    private MicAlgorithms() {
    }

    /**
     * Outcome for the negotiation driver.
     *
     * @param algorithm the algorithm to use; null exactly for the unsupported outcomes
     * @param outcome how the algorithm was chosen
     */
    public record Selection(DigestAlg algorithm, Outcome outcome) {
        public Selection {
            if (outcome == null) throw new IllegalArgumentException("outcome is null");
            boolean needsAlg = outcome == Outcome.SELECTED || outcome == Outcome.NONE_REQUESTED;
            if (needsAlg != (algorithm != null)) throw new IllegalArgumentException(outcome + (needsAlg ? " needs" : " must not have") + " an algorithm");
        }
    }

    public enum Outcome {
        /** The sender offered a micalg we can compute. */
        SELECTED,
        /** The sender requested no micalg; the signature's digest is used for a signed message when usable, otherwise the policy default (SHA-256 under MODERN, SHA-1 otherwise). */
        NONE_REQUESTED,
        /** The sender said REQUIRED and we cannot compute anything they accept. */
        UNSUPPORTED_REQUIRED,
        /** The sender's micalg was optional and nothing it offered is computable. */
        UNSUPPORTED_OPTIONAL
    }

    /**
     * Parse one {@code micalg} token.
     *
     * @param token a token like {@code sha-1} or {@code sha256}
     * @return the algorithm, or null when the token names nothing we recognise
     */
    public static DigestAlg fromMicalg(String token) {
        return HeaderText.micalg(token);
    }

    /**
     * @param options       the parsed sender options, null when the peer sent none
     * @param policy        the crypto policy deciding which digests may be received
     * @param signerDigest  the digest the inbound signature used, when one was verified; used only when the
     *                      sender expressed no micalg preference
     * @param signedMessage whether the message was S/MIME-signed; only then may an absent preference fall
     *                      back to the signature's own digest, otherwise the policy default applies
     * @return the selection, never null
     */
    public static Selection select(DispositionOptions options, CryptoPolicy policy, DigestAlg signerDigest, boolean signedMessage) {
        if (policy == null) throw new IllegalArgumentException("policy is null");
        if (options != null && !options.micalgs().isEmpty()) {
            for (String token : options.micalgs()) { // the sender's preference, first usable wins
                DigestAlg digest = HeaderText.micalg(token);
                if (digest != null && usable(digest, policy)) return new Selection(digest, Outcome.SELECTED);
            }
            return new Selection(null, options.micalgImportance() == DispositionOptions.Importance.REQUIRED
                    ? Outcome.UNSUPPORTED_REQUIRED : Outcome.UNSUPPORTED_OPTIONAL);
        }
        // No preference: reuse the signature's digest when the message was signed.
        if (signedMessage && signerDigest != null && usable(signerDigest, policy)) return new Selection(signerDigest, Outcome.NONE_REQUESTED);
        return new Selection(policy == CryptoPolicy.MODERN ? DigestAlg.SHA256 : DigestAlg.SHA1, Outcome.NONE_REQUESTED);
    }

    /**
     * Whether the policy receives this algorithm, an installed provider computes it, and the FIPS profile
     * allows it.
     */
    static boolean usable(DigestAlg digest, CryptoPolicy policy) {
        return policy.receives(digest.strength()) && Available.DIGESTS.contains(digest) && FipsProfile.digestAllowed(digest);
    }

    private static final class Available { // probed once
        static final Set<DigestAlg> DIGESTS = probe();

        private static Set<DigestAlg> probe() {
            Set<DigestAlg> found = EnumSet.noneOf(DigestAlg.class);
            for (DigestAlg digest : DigestAlg.values()) {
                try {
                    MessageDigest.getInstance(digest.jcaName());
                    found.add(digest);
                } catch (NoSuchAlgorithmException ignored) {
                }
            }
            return Set.copyOf(found);
        }
    }
}
