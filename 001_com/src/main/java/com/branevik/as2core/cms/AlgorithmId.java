package com.branevik.as2core.cms;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.asn1.Oid;

import java.util.Arrays;

/**
 * An AlgorithmIdentifier — algorithm OID plus its exact parameter encoding.
 *
 * <p>The parameters are kept as raw DER rather than re-typed per algorithm,
 * so their presence or absence and their exact bytes are preserved. Parsing
 * parameters into a node is a separate, explicit step: {@link #params(Limits)}.
 *
 * @param oid           the algorithm OID
 * @param encodedParams the raw DER of the parameters element, or null when
 *                      the parameter slot is absent
 */
public record AlgorithmId(Oid oid, byte[] encodedParams) {
    /** DER of ASN.1 NULL. */
    private static final byte[] NULL_PARAMS = {0x05, 0x00};

    /**
     * Create an identifier with no parameter slot.
     *
     * @param oid the algorithm OID
     * @return the assembled AlgorithmId
     */
    public static AlgorithmId of(Oid oid) {
        return new AlgorithmId(oid, null);
    }

    /**
     * Create an identifier with the DER NULL parameter content.
     *
     * @param oid the algorithm OID
     * @return the assembled AlgorithmId
     */
    public static AlgorithmId withNull(Oid oid) {
        return new AlgorithmId(oid, NULL_PARAMS.clone());
    }

    /**
     * Parse an AlgorithmIdentifier node: SEQUENCE { OID, ANY OPTIONAL }, the
     * parameter element being kept verbatim.
     *
     * @param node a SEQUENCE node
     * @return the parsed AlgorithmId
     * @throws Asn1Exception for a malformed identifier
     */
    public static AlgorithmId parse(Asn1Node node) throws Asn1Exception {
        node.expect(48); // SEQUENCE
        if (node.childCount() < 1 || node.childCount() > 2) {
            throw new Asn1Exception("AlgorithmIdentifier with " + node.childCount() + " elements");
        }
        Oid oid = node.child(0).expect(6).oid(); // OBJECT IDENTIFIER
        byte[] params = node.childCount() == 2 ? node.child(1).encoded() : null;
        return new AlgorithmId(oid, params);
    }

    /**
     * Parse `AlgorithmIdentifier` from a DER buffer directly.
     *
     * @param encoded one DER `SEQUENCE`
     * @param limits  parser bounds
     * @return the parsed `AlgorithmId`
     * @throws As2Exception if the bytes are not a valid `SEQUENCE` of an OID
     *                      and optional parameters
     */
    public static AlgorithmId parse(byte[] encoded, Limits limits) throws As2Exception {
        return parse(Asn1Node.parse(encoded, limits));
    }

    /**
     * Whether the parameter slot is absent or holds DER NULL.
     *
     * @return true when parameters are absent or DER NULL
     */
    public boolean paramsAbsentOrNull() {
        return encodedParams == null || Arrays.equals(encodedParams, NULL_PARAMS);
    }

    /**
     * Parse the raw parameter element into a node (null when absent).
     *
     * @param limits parser bounds
     * @return the parsed parameter node, or null when absent
     * @throws As2Exception if the captured bytes do not parse as one DER node
     */
    public Asn1Node params(Limits limits) throws As2Exception {
        return encodedParams == null ? null : Asn1Node.parse(encodedParams, limits);
    }

    /**
     * Encode as a SEQUENCE with the parameters verbatim.
     *
     * @return the DER AlgorithmIdentifier
     */
    public byte[] encoded() {
        return Der.algorithmIdentifier(oid, encodedParams);
    }

    /** @return a defensive copy of the raw parameter DER, or null when absent */
    public byte[] encodedParams() {
        return encodedParams == null ? null : encodedParams.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AlgorithmId a
                && oid.equals(a.oid)
                && Arrays.equals(encodedParams, a.encodedParams);
    }

    @Override
    public int hashCode() {
        return oid.hashCode() * 31 + Arrays.hashCode(encodedParams);
    }

    @Override
    public String toString() {
        return oid
                + (encodedParams == null
                        ? ""
                        : (paramsAbsentOrNull() ? " NULL" : " +params"));
    }
}
