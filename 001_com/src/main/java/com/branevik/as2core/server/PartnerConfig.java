/*
 * Holds one trading partner's settings for checking inbound messages and building outbound ones,
 * and rejects bad values as soon as an instance is built. Every path in ends at the canonical
 * constructor: both shorter constructors, the factory and each with method delegate to it, so a
 * changed copy is checked again. Certificate lists are checked for null entries and stored as
 * unmodifiable copies, and a null list becomes empty. The record never changes after construction,
 * so an instance can be shared between callers without copying.
 */
package com.branevik.as2core.server;

import com.branevik.as2core.as2.As2Ids;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Configuration for one AS2 partner: how its messages are verified and which requests are accepted.
 * Immutable; the {@code with...} methods return an adjusted copy.
 */
public record PartnerConfig(
        String id,                                  // partner id
        String as2Id,                               // the partner's AS2 name: printable US-ASCII, 1..128
        List<X509Certificate> signingCertificates,  // certificates a message signature is checked against
        boolean pinByKey,                           // match signers by public key
        CryptoPolicy policy,                        // which crypto profiles are allowed
        boolean requireSigned,                      // reject unsigned business messages
        boolean requireEncrypted,                   // reject unencrypted business messages
        long maxMessageBytes,                       // cap on a message body
        boolean allowLargeWithoutPreBodyAuth,       // allow oversized bodies without a pre-body auth gate
        boolean micIncludeHeadersForBareBody,       // MIC covers the body and its headers for a bare body
        boolean lenientRecipientMatch,              // relax the AS2-To equality check
        AsyncMdnPolicy asyncMdn,                    // asynchronous MDN handling
        boolean enabled,                            // when false the partner is treated as unknown
        int asyncAckStatus,                         // the 2xx status returned when acknowledging an asynchronous message
        List<X509Certificate> receiptCertificates,   // certificates the partner's signed receipts are checked against
        boolean preferSignerDigestMic,              // compute an outbound signed message's MIC from the signer digest
        boolean unwrapLegacyMixed                  // send signed-and-compressed messages in the legacy mixed arrangement
) {

    /** 2 GiB default. */
    public static final long DEFAULT_MAX_MESSAGE_BYTES = 2147483648L;

    /** @throws IllegalArgumentException when a field is invalid. */
    public PartnerConfig {
        // Whitespace-only ids fail too: isBlank is true for "  ", so an id must hold at least one
        // non-whitespace character.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("partner id is required");
        }
        // The AS2 name rule is decided entirely by As2Ids.isValid, and the message text only
        // describes it, so changing the rule there does not update this message.
        if (!As2Ids.isValid(as2Id)) {
            throw new IllegalArgumentException(
                    "partner AS2 name is not valid (1..128 printable US-ASCII characters)");
        }
        // Reassigning the compact constructor's parameters makes the stored components the checked
        // copies. Because the copies run before the policy check, a null certificate is reported
        // before a null policy when both are wrong.
        signingCertificates = copy(signingCertificates, "signing");
        receiptCertificates = copy(receiptCertificates, "receipt");
        // Only non-null is required here; which profiles a policy allows is decided elsewhere.
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        // Zero and negatives are rejected, with no upper bound. The default 2147483648 is one more
        // than Integer.MAX_VALUE, which is why the field is a long.
        if (maxMessageBytes <= 0) {
            throw new IllegalArgumentException("maxMessageBytes must be positive: " + maxMessageBytes);
        }
        // A non-null value is needed later as well, since toString calls asyncMdn.mode() without a
        // null check.
        if (asyncMdn == null) {
            throw new IllegalArgumentException("asyncMdn is null");
        }
        // Both ends are inclusive: 200 and 299 pass, while 199, 300 and a redirect such as 302
        // throw.
        if (asyncAckStatus < 200 || asyncAckStatus > 299) {
            throw new IllegalArgumentException("asyncAckStatus must be a 2xx status: " + asyncAckStatus);
        }
    }

    /** Without receipt certificates; the later flags default to false. */
    public PartnerConfig(String id, String as2Id, List<X509Certificate> signingCertificates,
                         boolean pinByKey, CryptoPolicy policy, boolean requireSigned,
                         boolean requireEncrypted, long maxMessageBytes,
                         boolean allowLargeWithoutPreBodyAuth, boolean micIncludeHeadersForBareBody,
                         boolean lenientRecipientMatch, AsyncMdnPolicy asyncMdn, boolean enabled,
                         int asyncAckStatus) {
        // Fills the three trailing components with an empty receipt list, preferSignerDigestMic
        // false and unwrapLegacyMixed false, and still goes through full validation.
        this(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted,
                maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody,
                lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, List.of(), false, false);
    }

    // Same as the canonical form but with unwrapLegacyMixed fixed at false; a null
    // receiptCertificates list is turned into an empty one by copy.
    public PartnerConfig(String id, String as2Id, List<X509Certificate> signingCertificates,
                         boolean pinByKey, CryptoPolicy policy, boolean requireSigned,
                         boolean requireEncrypted, long maxMessageBytes,
                         boolean allowLargeWithoutPreBodyAuth, boolean micIncludeHeadersForBareBody,
                         boolean lenientRecipientMatch, AsyncMdnPolicy asyncMdn, boolean enabled,
                         int asyncAckStatus, List<X509Certificate> receiptCertificates,
                         boolean preferSignerDigestMic) {
        // Delegation keeps validation in one place, so this overload needs no checks of its own.
        this(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted,
                maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody,
                lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates,
                preferSignerDigestMic, false);
    }

    // Normalises a certificate list: null gives an empty list, a null entry throws with the list's
    // label, and otherwise List.copyOf gives an unmodifiable copy that later edits to the caller's
    // list do not reach.
    private static List<X509Certificate> copy(List<X509Certificate> certs, String what) {
        if (certs == null) {
            return List.of();
        }
        // List.copyOf would throw NullPointerException on a null entry anyway; this loop runs
        // first so the caller gets an IllegalArgumentException naming "signing" or "receipt".
        for (X509Certificate c : certs) {
            if (c == null) {
                throw new IllegalArgumentException("null " + what + " certificate");
            }
        }
        // An empty input list gives an empty result, which is accepted.
        return List.copyOf(certs);
    }

    /**
     * Build a COMPAT partner that requires signed messages, with defaults elsewhere.
     */
    public static PartnerConfig of(String id, String as2Id, List<X509Certificate> signingCertificates) {
        // The defaults in order: no key pinning, COMPAT policy, signed required, encryption not
        // required, the 2 GiB cap, all three leniency flags off, AsyncMdnPolicy.reject(), enabled,
        // ack status 200, no receipt certificates, and both trailing flags off. A null signing
        // list still becomes an empty list here.
        return new PartnerConfig(id, as2Id, signingCertificates,
                false, CryptoPolicy.COMPAT, true, false,
                DEFAULT_MAX_MESSAGE_BYTES, false, false, false,
                AsyncMdnPolicy.reject(), true, 200, List.of(), false, false);
    }

    // Each with method passes all seventeen components to the canonical constructor with one
    // replaced, so the result is validated again: for example withAsyncAckStatus(302) throws
    // instead of returning a copy. Adding a component means updating every one of these calls.
    public PartnerConfig withId(String v) {
        return new PartnerConfig(v, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    public PartnerConfig withAs2Id(String v) {
        return new PartnerConfig(id, v, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // The new list passes through copy again, so null gives no signing certificates and a null
    // entry throws.
    public PartnerConfig withSigningCertificates(List<X509Certificate> v) {
        return new PartnerConfig(id, as2Id, v, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // Only the key-pinning flag changes; the signing certificates are kept as they are.
    public PartnerConfig withPinByKey(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, v, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // withPolicy(null) throws, because the canonical constructor rejects a null policy.
    public PartnerConfig withPolicy(CryptoPolicy v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, v, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    public PartnerConfig withRequireSigned(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, v, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    public PartnerConfig withRequireEncrypted(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, v, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // withMaxMessageBytes(0) or any negative value throws; there is no ceiling.
    public PartnerConfig withMaxMessageBytes(long v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, v, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    public PartnerConfig withAllowLargeWithoutPreBodyAuth(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, v, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    public PartnerConfig withMicIncludeHeadersForBareBody(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, v, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    public PartnerConfig withLenientRecipientMatch(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, v, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // withAsyncMdn(null) throws for the same reason as a null policy.
    public PartnerConfig withAsyncMdn(AsyncMdnPolicy v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, v, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // Turning a partner off keeps all its other settings, so withEnabled(true) restores it
    // unchanged.
    public PartnerConfig withEnabled(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, v, asyncAckStatus, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // Only 200 to 299 is accepted; for example 202 is valid and 100 throws.
    public PartnerConfig withAsyncAckStatus(int v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, v, receiptCertificates, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // Treated like the signing list: null becomes empty, and a null entry throws with the label
    // "receipt".
    public PartnerConfig withReceiptCertificates(List<X509Certificate> v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, v, preferSignerDigestMic, unwrapLegacyMixed);
    }

    // Changes only the flag for the MIC of outbound signed messages; receipt certificates are
    // kept.
    public PartnerConfig withPreferSignerDigestMic(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, v, unwrapLegacyMixed);
    }

    // Sets the last component, so the other sixteen are passed through unchanged.
    public PartnerConfig withUnwrapLegacyMixed(boolean v) {
        return new PartnerConfig(id, as2Id, signingCertificates, pinByKey, policy, requireSigned, requireEncrypted, maxMessageBytes, allowLargeWithoutPreBodyAuth, micIncludeHeadersForBareBody, lenientRecipientMatch, asyncMdn, enabled, asyncAckStatus, receiptCertificates, preferSignerDigestMic, v);
    }

    /** Prints certificate counts rather than the certificates themselves. */
    @Override
    public String toString() {
        // size() is safe on both lists because the constructor never stores null there. The async
        // MDN policy appears only as its mode, and components are printed in declaration order.
        return "PartnerConfig[id=" + id + ", as2Id=" + as2Id
                + ", signingCertificates=" + signingCertificates.size() + ", pinByKey=" + pinByKey
                + ", policy=" + policy + ", requireSigned=" + requireSigned
                + ", requireEncrypted=" + requireEncrypted + ", maxMessageBytes=" + maxMessageBytes
                + ", allowLargeWithoutPreBodyAuth=" + allowLargeWithoutPreBodyAuth
                + ", micIncludeHeadersForBareBody=" + micIncludeHeadersForBareBody
                + ", lenientRecipientMatch=" + lenientRecipientMatch
                + ", asyncMdn=" + asyncMdn.mode() + ", enabled=" + enabled
                + ", asyncAckStatus=" + asyncAckStatus
                + ", receiptCertificates=" + receiptCertificates.size()
                + ", preferSignerDigestMic=" + preferSignerDigestMic
                + ", unwrapLegacyMixed=" + unwrapLegacyMixed + "]";
    }
}
