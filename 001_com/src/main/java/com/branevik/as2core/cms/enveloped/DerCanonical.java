package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.util.Bytes;

import java.util.ArrayList;
import java.util.List;

/**
 * Canonical transcoding: re-encodes parsed BER as DER. A {@code SignerInfo} signature covers the
 * DER of {@code signedAttrs} (RFC 5652 §5.4), so a peer's signature can only be verified over the
 * DER form, even when the attributes arrived BER-encoded on the wire.
 */
final class DerCanonical {

    private DerCanonical() {
    }

    /** DER for the node, re-canonicalising BER shapes (indefinite length, non-minimal definite). */
    static byte[] encode(Asn1Node node) throws Asn1Exception {
        int id = node.identifier();
        if (!node.isConstructed()) {
            return Der.element(id, node.content());
        }
        // A constructed universal string (BER segments) becomes DER's single primitive form.
        if (node.tagClass() == 0 && isString(node.tagNumber())) {
            return Der.element(id & ~0x20, node.octets());
        }
        List<byte[]> children = encodeChildren(node);
        if (id == 49) {
            return Der.setOf(children); // DER orders SET OF elements
        }
        return Der.element(id, Bytes.concat(children.toArray(new byte[0][])));
    }

    /** The DER value of a {@code SignedAttributes} SET whose children arrived, possibly, out of order. */
    static byte[] attributeSet(Asn1Node attrs) throws Asn1Exception {
        if (!attrs.isConstructed()) {
            throw new Asn1Exception("an attribute set must be constructed, found "
                    + Asn1.describe(attrs.identifier()));
        }
        return Der.setOf(encodeChildren(attrs));
    }

    private static List<byte[]> encodeChildren(Asn1Node node) throws Asn1Exception {
        List<byte[]> children = new ArrayList<>(node.childCount());
        for (Asn1Node c : node.children()) {
            children.add(encode(c));
        }
        return children;
    }

    /** Universal tags that BER may send in constructed form: OCTET STRING, the character strings and the time types. */
    private static boolean isString(int tagNumber) {
        return switch (tagNumber) {
            case 4, 12, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 30 -> true;
            default -> false;
        };
    }
}
