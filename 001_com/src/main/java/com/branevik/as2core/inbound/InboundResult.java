package com.branevik.as2core.inbound;

import com.branevik.as2core.Failure;
import com.branevik.as2core.cms.enveloped.EnvelopeInfo;
import com.branevik.as2core.cms.signed.Verified;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.msg.Layer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * What came out of unwrapping one inbound message — and, on failure, why it did not.
 *
 * <p>{@link #isSuccess} is true exactly when no {@link #failure} is set.
 */
public record InboundResult(
        Failure failure,
        String detail,
        List<ReceivedPayload> payloads,
        List<Layer> layers,
        Verified signer,
        EnvelopeInfo envelope,
        Map<DigestAlg, byte[]> micDigests,
        DigestAlg signerDigest,
        byte[] mdnReport,
        long bodyBytes
) {
    /**
     * Null lists become empty; lists become immutable copies, the digest map is deep-copied
     * (a {@code null} map becomes empty) and the report is cloned.
     */
    public InboundResult {
        payloads = payloads == null ? List.of() : List.copyOf(payloads);
        layers = layers == null ? List.of() : List.copyOf(layers);
        micDigests = copy(micDigests);
        mdnReport = mdnReport == null ? null : mdnReport.clone();
    }

    /**
     * Deep-copies into an unmodifiable snapshot, skipping null keys and values.
     *
     * @param m the map to copy; may be {@code null}, which yields an empty map.
     */
    private static Map<DigestAlg, byte[]> copy(Map<DigestAlg, byte[]> m) {
        EnumMap<DigestAlg, byte[]> c = new EnumMap<>(DigestAlg.class);
        if (m != null) {
            for (Map.Entry<DigestAlg, byte[]> e : m.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    c.put(e.getKey(), e.getValue().clone());
                }
            }
        }
        return Collections.unmodifiableMap(c);
    }

    /** Deep copy: the arrays are defensively copied. */
    public Map<DigestAlg, byte[]> micDigests() {
        return copy(micDigests);
    }

    /** Defensive copy, {@code null} when there is no report. */
    public byte[] mdnReport() {
        return mdnReport == null ? null : mdnReport.clone();
    }

    /** True when no {@link #failure} is set. */
    public boolean isSuccess() {
        return failure == null;
    }

    /** True when the message succeeded and carried an MDN report. */
    public boolean isMdn() {
        return failure == null && mdnReport != null;
    }

    /** Whether the content arrived in a signed or opaque-signed layer. */
    public boolean signed() {
        return layers.contains(Layer.SIGNED) || layers.contains(Layer.OPAQUE_SIGNED);
    }

    /** Whether the content arrived in an enveloped or auth-enveloped layer. */
    public boolean encrypted() {
        return layers.contains(Layer.ENVELOPED) || layers.contains(Layer.AUTH_ENVELOPED);
    }

    /** Whether the content arrived in a compressed layer. */
    public boolean compressed() {
        return layers.contains(Layer.COMPRESSED);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InboundResult r)) {
            return false;
        }
        if (micDigests.size() != r.micDigests.size()) {
            return false;
        }
        for (Map.Entry<DigestAlg, byte[]> e : micDigests.entrySet()) {
            if (!Arrays.equals(e.getValue(), r.micDigests.get(e.getKey()))) {
                return false;
            }
        }
        return failure == r.failure
                && bodyBytes == r.bodyBytes
                && Objects.equals(detail, r.detail)
                && payloads.equals(r.payloads)
                && layers.equals(r.layers)
                && Objects.equals(signer, r.signer)
                && Objects.equals(envelope, r.envelope)
                && signerDigest == r.signerDigest
                && Arrays.equals(mdnReport, r.mdnReport);
    }

    @Override
    public int hashCode() {
        // Manual hashCode: byte[] components (MIC digests) would break hashCode if included.
        return Objects.hash(failure, detail, payloads, layers, signerDigest, bodyBytes);
    }

    @Override
    public String toString() {
        return "InboundResult[failure=" + failure
                + ", detail=" + detail
                + ", layers=" + layers
                + ", payloads=" + payloads.size()
                + ", signed=" + (signer != null)
                + ", envelope=" + (envelope == null ? "none" : envelope.cipher())
                + ", micDigests=" + micDigests.keySet()
                + ", signerDigest=" + signerDigest
                + ", mdnReport=" + (mdnReport == null ? "none" : mdnReport.length + " bytes")
                + ", bodyBytes=" + bodyBytes + "]";
    }
}
