package com.branevik.as2core.cms.signed;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1Node;

/**
 * Parses a complete buffered SignedData into plain data.
 */
public final class SignedDataParser {

    private SignedDataParser() { }

    /**
     * Parses a SignedData value, fully buffered.
     *
     * @throws As2Exception with {@link Failure#MALFORMED} for unreadable data
     */
    public static SignedDataInfo parse(byte[] der, Limits limits) throws As2Exception {
        if (der == null || limits == null) {
            throw new IllegalArgumentException("null argument");
        }
        try {
            return Structures.signedData(Structures.signedDataOf(Asn1Node.parse(der, limits)), limits);
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.MALFORMED, "unreadable SignedData");
        }
    }
}
