package com.branevik.as2core.crypto;

import com.branevik.as2core.asn1.Oid;

/**
 * The recipient key-transport algorithms, RSA PKCS#1 v1.5 and RSA-OAEP, with their OIDs and
 * JCA transformation strings.
 */
public enum KeyTransportAlg {
	RSA_PKCS1("1.2.840.113549.1.1.1", "RSA/ECB/PKCS1Padding"),
	RSA_OAEP("1.2.840.113549.1.1.7", "RSA/ECB/OAEPPadding");

	private final Oid oid;
	private final String jcaTransformation;

	KeyTransportAlg(String oid, String jcaTransformation) {
		this.oid = Oid.of(oid);
		this.jcaTransformation = jcaTransformation;
	}

	public Oid oid() {
		return oid;
	}

	/**
	 * The JCA Cipher transformation; OAEP needs an {@code OAEPParameterSpec} at init,
	 * PKCS#1 v1.5 takes none.
	 */
	public String jcaTransformation() {
		return jcaTransformation;
	}

	public static KeyTransportAlg fromOid(Oid oid) {
		for (KeyTransportAlg k : values()) {
			if (k.oid.equals(oid)) return k;
		}
		return null;
	}
}
