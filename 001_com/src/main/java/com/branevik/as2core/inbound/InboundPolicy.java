/*
 * Holds the rules an inbound endpoint applies to each message: the keys it decrypts with, the
 * certificates it verifies against, the crypto policy, the size limits, the payload cap and
 * several behaviour switches. Every way of building one, including the ten-argument constructor,
 * the of factory and each with method, ends in the canonical constructor, so every instance has
 * been normalised and checked there. Each with method returns a new record that differs in one
 * component and leaves the receiver unchanged. toString reports list sizes rather than the key and
 * certificate objects themselves.
 */
package com.branevik.as2core.inbound;

import com.branevik.as2core.Limits;
import com.branevik.as2core.cms.enveloped.DecryptionKey;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * What this endpoint accepts — the keys it can decrypt with, the certificates it can verify
 * against, the crypto policy it enforces, the size limits it holds the peer to, and how much it
 * asks of them.
 *
 * <p>Every list is an OR: any one decryption key, any one signing certificate.
 */
public record InboundPolicy(
        List<DecryptionKey> decryptionKeys,
        List<X509Certificate> signingCertificates,
        boolean pinByKey,
        CryptoPolicy cryptoPolicy,
        boolean requireSigned,
        boolean requireEncrypted,
        Limits limits,
        int maxPayloads,
        boolean micIncludeHeadersForBareBody,
        boolean lenientRecipientMatch,
        boolean unwrapLegacyMixed
) {
    /** A message whose body carries more parts than this is refused by default. */
    public static final int DEFAULT_MAX_PAYLOADS = 64;

    /**
     * Lists are defensively copied ({@code null} becomes empty, a {@code null} element is refused);
     * the crypto policy and limits are required, and at least one payload must be allowed.
     */
    public InboundPolicy {
        // The lists are copied before the other checks, so a null element in either list is
        // refused before cryptoPolicy or limits are looked at. Reassigning the parameter makes the
        // record store the normalised list, not the caller's.
        decryptionKeys = copy(decryptionKeys, "decryption key");
        signingCertificates = copy(signingCertificates, "signing certificate");
        // A missing crypto policy or missing limits raises IllegalArgumentException, the same
        // failure type that copy raises for a null element.
        if (cryptoPolicy == null) {
            throw new IllegalArgumentException("cryptoPolicy is null");
        }
        if (limits == null) {
            throw new IllegalArgumentException("limits is null");
        }
        // Zero or a negative count is refused, so withMaxPayloads(0) throws while
        // withMaxPayloads(1) is accepted. The boolean switches carry no constraint at all.
        if (maxPayloads < 1) {
            throw new IllegalArgumentException("maxPayloads must be at least 1: " + maxPayloads);
        }
    }

    /** Convenience constructor with {@code unwrapLegacyMixed} off. */
    public InboundPolicy(List<DecryptionKey> decryptionKeys,
                         List<X509Certificate> signingCertificates,
                         boolean pinByKey,
                         CryptoPolicy cryptoPolicy,
                         boolean requireSigned,
                         boolean requireEncrypted,
                         Limits limits,
                         int maxPayloads,
                         boolean micIncludeHeadersForBareBody,
                         boolean lenientRecipientMatch) {
        // Passing false keeps the legacy multipart unwrapping off. All checking happens in the
        // canonical constructor this call reaches.
        this(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy, requireSigned, requireEncrypted,
                limits, maxPayloads, micIncludeHeadersForBareBody, lenientRecipientMatch, false);
    }

    /**
     * A null list becomes an empty immutable list, so toString and other callers can use size()
     * without a null check. The element loop runs before List.copyOf so that a null element fails
     * with an IllegalArgumentException naming it, for example "null signing certificate", instead
     * of List.copyOf's own NullPointerException.
     */
    private static <T> List<T> copy(List<T> list, String what) {
        if (list == null) {
            return List.of();
        }
        for (T t : list) {
            if (t == null) {
                throw new IllegalArgumentException("null " + what);
            }
        }
        // The stored list is unmodifiable, and later changes to the caller's list do not reach it.
        return List.copyOf(list);
    }

    /**
     * Defaults: compatible crypto policy, signature required, encryption not required, pin off,
     * default limits and payload count, all other switches off.
     */
    public static InboundPolicy of(List<DecryptionKey> decryptionKeys, List<X509Certificate> signingCertificates) {
        // This goes through the canonical constructor, so null key or certificate lists still
        // become empty lists here.
        return new InboundPolicy(decryptionKeys, signingCertificates, false,
                CryptoPolicy.COMPAT, true, false, Limits.defaults(), DEFAULT_MAX_PAYLOADS, false, false, false);
    }

    /**
     * Each with method rebuilds the record through the canonical constructor, so its new value is
     * checked again. For example, withDecryptionKeys(null) yields an empty key list, and a list
     * holding a null key throws.
     */
    public InboundPolicy withDecryptionKeys(List<DecryptionKey> keys) {
        return new InboundPolicy(keys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withSigningCertificates(List<X509Certificate> certs) {
        return new InboundPolicy(decryptionKeys, certs, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withPinByKey(boolean pinByKey) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    /**
     * A null crypto policy is refused here just as at construction, so this call throws rather
     * than return a policy without one.
     */
    public InboundPolicy withCryptoPolicy(CryptoPolicy cryptoPolicy) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withRequireSigned(boolean requireSigned) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withRequireEncrypted(boolean requireEncrypted) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    /**
     * withLimits(null) throws IllegalArgumentException, so no policy can exist without limits.
     */
    public InboundPolicy withLimits(Limits limits) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    /**
     * The cap is checked again: withMaxPayloads(0) throws, and the receiver keeps its old value.
     */
    public InboundPolicy withMaxPayloads(int maxPayloads) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withMicIncludeHeadersForBareBody(boolean micIncludeHeadersForBareBody) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withLenientRecipientMatch(boolean lenientRecipientMatch) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    public InboundPolicy withUnwrapLegacyMixed(boolean unwrapLegacyMixed) {
        return new InboundPolicy(decryptionKeys, signingCertificates, pinByKey, cryptoPolicy,
                requireSigned, requireEncrypted, limits, maxPayloads, micIncludeHeadersForBareBody,
                lenientRecipientMatch, unwrapLegacyMixed);
    }

    /** Counts only: keys and certificates are not printed. */
    @Override
    public String toString() {
        // This replaces the generated record toString, which would print every key and
        // certificate. Only the list sizes appear here, while the limits are printed through their
        // own toString.
        return "InboundPolicy[decryptionKeys=" + decryptionKeys.size()
                + ", signingCertificates=" + signingCertificates.size()
                + ", pinByKey=" + pinByKey + ", cryptoPolicy=" + cryptoPolicy
                + ", requireSigned=" + requireSigned + ", requireEncrypted=" + requireEncrypted
                + ", maxPayloads=" + maxPayloads
                + ", micIncludeHeadersForBareBody=" + micIncludeHeadersForBareBody
                + ", lenientRecipientMatch=" + lenientRecipientMatch
                + ", unwrapLegacyMixed=" + unwrapLegacyMixed
                + ", limits=" + limits + "]";
    }
}
