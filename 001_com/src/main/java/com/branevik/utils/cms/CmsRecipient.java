package com.branevik.utils.cms;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.asn1.Der;

import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * One recipient of a CMS file: an X.509 key that can read it, or a password.
 * One recipient is enough - any of them can read the file.
 */
public final class CmsRecipient {
	
	public static final String KEY_TRANSPORT = "ktri";
	public static final String KEY_AGREEMENT = "kari";
	public static final String KEK = "kekri";
	public static final String PASSWORD = "pwri";
	public static final String OTHER = "ori";
	
	private final String type;
	private final byte[] issuer;
	private final BigInteger serial;
	private final byte[] subjectKeyIdentifier;
	private final String keyEncryptionAlgorithm;
	private final Asn1 keyEncryptionParameters;
	private final byte[] encryptedKey;
	
	private CmsRecipient(String type, byte[] issuer, BigInteger serial, byte[] subjectKeyIdentifier, String keyEncryptionAlgorithm, Asn1 keyEncryptionParameters, byte[] encryptedKey) {
		this.type = type;
		this.issuer = issuer;
		this.serial = serial;
		this.subjectKeyIdentifier = subjectKeyIdentifier;
		this.keyEncryptionAlgorithm = keyEncryptionAlgorithm;
		this.keyEncryptionParameters = keyEncryptionParameters;
		this.encryptedKey = encryptedKey;
	}
	
	static CmsRecipient parse(Asn1 ri) throws IOException {
		if (ri.isSequence()) {
			Asn1 rid = ri.child(1);
			byte[] issuer = null;
			BigInteger serial = null;
			byte[] ski = null;
			if (rid.isSequence()) {
				issuer = rid.child(0).encoded();
				serial = rid.child(1).integer();
			} else {
				if (!rid.isContext(0)) throw new CmsException("unknown recipient identifier");
				ski = rid.octets();
			}
			Asn1 alg = ri.child(2);
			return new CmsRecipient(KEY_TRANSPORT, issuer, serial, ski, alg.child(0).oid(), alg.count() > 1 ? alg.child(1) : null, ri.child(3).octets());
		}
		
		String type = ri.isContext(1) ? KEY_AGREEMENT : ri.isContext(2) ? KEK : ri.isContext(3) ? PASSWORD : ri.isContext(4) ? OTHER : null;
		if (type == null) throw new CmsException("unknown RecipientInfo");
		// Only key transport is parsed - other kinds are reported by type alone.
		return new CmsRecipient(type, null, null, null, null, null, null);
	}
	
	public String getType() {
		return type;
	}
	
	public byte[] getIssuer() {
		return issuer == null ? null : issuer.clone();
	}
	
	public BigInteger getSerialNumber() {
		return serial;
	}
	
	public byte[] getSubjectKeyIdentifier() {
		return subjectKeyIdentifier == null ? null : subjectKeyIdentifier.clone();
	}
	
	public String getKeyEncryptionAlgorithm() {
		return keyEncryptionAlgorithm;
	}
	
	Asn1 keyEncryptionParameters() {
		return keyEncryptionParameters;
	}
	
	byte[] encryptedKey() {
		return encryptedKey;
	}
	
	public boolean matches(X509Certificate cert) {
		if (!type.equals(KEY_TRANSPORT)) return false;
		// X.500 names don't have byte-level equality (spelling, spacing and
		// character set can all differ), so try the cheap check and then the
		// exact one before giving up.
		if (issuer != null) {
			if (!serial.equals(cert.getSerialNumber())) return false;
			if (Arrays.equals(issuer, cert.getIssuerX500Principal().getEncoded())) return true;
			try {
				return new X500Principal(issuer).equals(cert.getIssuerX500Principal());
			} catch (IllegalArgumentException e) {
				return false;
			}
		}
		// Without a subjectKeyIdentifier extension there is nothing to match.
		byte[] ext = cert.getExtensionValue("2.5.29.14");
		if (ext == null) return false;
		try {
			return Arrays.equals(subjectKeyIdentifier, Asn1.parse(Asn1.parse(ext).octets()).octets());
		} catch (IOException e) {
			return false;
		}
	}
	
	static byte[] keyTransport(X509Certificate cert, byte[] keyEncryptionAlgorithm, byte[] encryptedKey) {
		byte[] ias = Der.sequence(cert.getIssuerX500Principal().getEncoded(), Der.integer(cert.getSerialNumber()));
		return Der.sequence(Der.integer(0L), ias, keyEncryptionAlgorithm, Der.octetString(encryptedKey));
	}
}
