package com.branevik.as2core.cms.signed;

import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.util.Bytes;

import java.util.ArrayList;
import java.util.List;

/**
 * DER re-encoding for values whose inbound encoding need not be DER.
 *
 * <p>Two rewrites are applied, both of which change an encoding without changing the value:
 * <ul>
 *   <li>definite length instead of indefinite;</li>
 *   <li>primitive instead of constructed for universal string types.</li>
 * </ul>
 * SET members are encoded as a DER SET OF. Dates are <i>not</i> normalized.
 */
final class DerCanonical {
	private DerCanonical() {
	}

	static byte[] encode(Asn1Node node) throws Asn1Exception {
		int id = node.identifier();
		if (!node.isConstructed()) {
			return Der.element(id, node.content());
		}
		if (node.tagClass() == 0 && isString(node.tagNumber())) {
			// DER encodes these strings primitively: clear the constructed bit, keep the whole value.
			return Der.element(id & ~0x20, node.octets());
		}
		List<byte[]> children = new ArrayList<>(node.childCount());
		for (Asn1Node c : node.children()) {
			children.add(encode(c));
		}
		if (id == 49) {
			return Der.setOf(children);
		}
		return Der.element(id, Bytes.concat(children.toArray(new byte[0][])));
	}

	/**
	 * DER of a SignedAttributes set, the form that is signed (RFC 5652 §5.4).
	 */
	static byte[] signedAttrs(Asn1Node attrs) throws Asn1Exception {
		List<byte[]> children = new ArrayList<>(attrs.childCount());
		for (Asn1Node c : attrs.children()) {
			children.add(encode(c));
		}
		return Der.setOf(children);
	}

	private static boolean isString(int tag) {
		return switch (tag) {
		case 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 30, 12, 4 -> true;
		default -> false;
		};
	}
}
