package com.branevik.utils.pgp;

import com.branevik.utils.openpgp.KeyRing;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * What is known of one key: its public key ring and, when present, its secret key ring, with the
 * facts the key lists show (id, user ID, fingerprint, expiry, revocation).
 */
public class KeyPairInformation implements Serializable {
	private static final long serialVersionUID = 1L;

	protected transient KeyRing publicRing;
	protected transient KeyRing secretRing;
	protected String asciiVersionHeader = "BraneVik OpenPGP";

	public KeyPairInformation() {
	}

	public KeyPairInformation(String asciiVersionHeader) {
		this.asciiVersionHeader = asciiVersionHeader;
	}

	public KeyPairInformation(KeyRing publicRing, KeyRing secretRing) throws IOException {
		setPublicKeyRing(publicRing);
		setPrivateKeyRing(secretRing);
	}

	public void setPublicKeyRing(KeyRing ring) {
		publicRing = ring;
	}

	public void setPrivateKeyRing(KeyRing ring) {
		secretRing = ring;
	}

	private KeyRing ring() {
		return publicRing != null ? publicRing : secretRing;
	}

	public long getKeyID() {
		KeyRing r = ring();
		return r == null ? 0L : r.primary.getKeyId();
	}

	public String getKeyIDHex() {
		return ring() == null ? null : keyIdToHex(getKeyID());
	}

	/** the short key id: the low 32 bits, upper case hex. */
	public static String keyIdToHex(long keyId) {
		return String.format("%08X", keyId & 0xFFFFFFFFL);
	}

	/** true when a key made at createdSec with expirySec seconds to live (0: forever) has expired at nowMillis. */
	public static boolean expired(long createdSec, long expirySec, long nowMillis) {
		return expirySec > 0 && (createdSec + expirySec) * 1000L <= nowMillis;
	}

	public String getUserID() {
		KeyRing r = ring();
		if (r == null) return "";
		List<String> l = r.userIdTexts();
		return l.isEmpty() ? "" : l.get(0);
	}

	public String getFingerprint() {
		KeyRing r = ring();
		return r == null ? "" : r.primary.getFingerprintHex();
	}

	private long expirySeconds() {
		KeyRing r = ring();
		try {
			return r == null ? 0L : r.legacyExpirationSeconds(r.primary);
		} catch (IOException e) {
			return 0L;
		}
	}

	/** the time the key expires, null when it never does. */
	public Date getExpirationTime() {
		long s = expirySeconds();
		return s == 0 ? null : new Date((ring().primary.created + s) * 1000L);
	}

	public boolean isValidForever() {
		return expirySeconds() == 0;
	}

	public boolean isExpired() {
		KeyRing r = ring();
		return r != null && expired(r.primary.created, expirySeconds(), System.currentTimeMillis());
	}

	public boolean isRevoked() {
		KeyRing r = ring();
		try {
			return r != null && r.isRevoked();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean hasPrivateKey() {
		return secretRing != null;
	}
}
