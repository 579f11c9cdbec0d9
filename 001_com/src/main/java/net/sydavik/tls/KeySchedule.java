package net.sydavik.tls;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sydavik.crypto.Hkdf;
import net.sydavik.util.Bytes;

/**
 * The TLS 1.3 key schedule (RFC 8446, 7.1).
 *
 * <p>It derives the secrets of every stage of the handshake from the input keying material (a PSK, the ECDHE
 * shared secret) and the transcript hash.</p>
 *
 * @formatter:off
 */
public final class KeySchedule
{
	private final CipherSuite suite;
	private final Hkdf hkdf;
	private final byte[] emptyHash;

	private byte[] earlySecret;
	private byte[] handshakeSecret;
	private byte[] masterSecret;

	private byte[] clientHandshakeTrafficSecret;
	private byte[] serverHandshakeTrafficSecret;
	private byte[] clientApplicationTrafficSecret;
	private byte[] serverApplicationTrafficSecret;
	private byte[] clientEarlyTrafficSecret;

	public KeySchedule (final CipherSuite suite)
	{
		this.suite = suite;
		this.hkdf = suite.hkdf();
		this.emptyHash = hash(new byte[0]);
	}

	public CipherSuite cipherSuite ()
	{
		return suite;
	}

	/**
	 * Computes the early secret: extract from a (possibly zero) PSK (RFC 8446, 7.1).
	 *
	 * @param presharedKey The pre-shared key, or null to assume no PSK.
	 */
	public void computeEarlySecret (final byte[] presharedKey)
	{
		final byte[] ikm = presharedKey == null ? new byte[hkdf.hashLength()] : presharedKey;
		earlySecret = hkdf.extract(new byte[hkdf.hashLength()], ikm);
	}

	/**
	 * @param transcriptThroughClientHello The transcript up to and including ClientHello.
	 *
	 * @return The Client Early Traffic Secret, used for 0-RTT data.
	 */
	public byte[] computeClientEarlyTrafficSecret (final byte[] transcriptThroughClientHello)
	{
		requireEarly();
		clientEarlyTrafficSecret = deriveSecret(earlySecret, "c e traffic", transcriptThroughClientHello);
		return clientEarlyTrafficSecret.clone();
	}

	/**
	 * Computes the handshake secret: extract from the DHE shared secret.
	 *
	 * @param sharedSecret             The (EC)DHE shared secret.
	 * @param transcriptThroughServerHello The handshake transcript up to and including ServerHello.
	 */
	public void computeHandshakeSecret (final byte[] sharedSecret, final byte[] transcriptThroughServerHello)
	{
		requireEarly();
		final byte[] salt = deriveSecret(earlySecret, "derived", emptyHash);
		handshakeSecret = hkdf.extract(salt, sharedSecret);
		clientHandshakeTrafficSecret = deriveSecret(handshakeSecret, "c hs traffic", transcriptThroughServerHello);
		serverHandshakeTrafficSecret = deriveSecret(handshakeSecret, "s hs traffic", transcriptThroughServerHello);
		Bytes.wipe(salt);
	}

	/**
	 * Computes the master secret and the application traffic secrets.
	 *
	 * @param transcriptThroughServerFinished The handshake transcript up to and including the server Finished.
	 */
	public void computeMasterSecret (final byte[] transcriptThroughServerFinished)
	{
		requireHandshake();
		final byte[] salt = deriveSecret(handshakeSecret, "derived", emptyHash);
		masterSecret = hkdf.extract(salt, new byte[hkdf.hashLength()]);
		clientApplicationTrafficSecret = deriveSecret(masterSecret, "c ap traffic", transcriptThroughServerFinished);
		serverApplicationTrafficSecret = deriveSecret(masterSecret, "s ap traffic", transcriptThroughServerFinished);
		Bytes.wipe(salt);
	}

	/**
	 * The resumption master secret (RFC 8446, 7.5): {@code Derive-Secret(master_secret, "res master",
	 * transcript through client Finished)}, from which the tickets' pre-shared keys are derived.
	 */
	public byte[] resumptionMasterSecret (final byte[] transcriptThroughClientFinished)
	{
		requireMaster();
		return deriveSecret(masterSecret, "res master", transcriptThroughClientFinished);
	}

	/**
	 * The exporter master secret (RFC 8446, 7.5): {@code Derive-Secret(master_secret, "exp master",
	 * transcript through server Finished)}.
	 */
	public byte[] exporterMasterSecret (final byte[] transcriptThroughServerFinished)
	{
		requireMaster();
		return deriveSecret(masterSecret, "exp master", transcriptThroughServerFinished);
	}

	/**
	 * Derive-Secret (RFC 8446, 7.1).
	 */
	public byte[] deriveSecret (final byte[] secret, final String label, final byte[] transcriptHash)
	{
		return hkdf.expandLabel(secret, label, transcriptHash, hkdf.hashLength());
	}

	/**
	 * Computes the verify_data of a Finished message (RFC 8446, 4.4.4).
	 */
	public byte[] finishedVerifyData (final byte[] baseKey, final byte[] transcriptHash)
	{
		final byte[] finishedKey = hkdf.expandLabel(baseKey, "finished", hkdf.hashLength());
		try {
			final String macAlgorithm = suite.hashLength() == 48 ? "HmacSHA384" : "HmacSHA256";
			final Mac mac = Mac.getInstance(macAlgorithm);
			mac.init(new SecretKeySpec(finishedKey, macAlgorithm));
			return mac.doFinal(transcriptHash);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException("Finished computation failed", e);
		} finally {
			Bytes.wipe(finishedKey);
		}
	}

	/**
	 * Verifies a received Finished verify_data in constant time.
	 */
	public boolean verifyFinished (final byte[] baseKey, final byte[] transcriptHash, final byte[] received)
	{
		return Bytes.constantTimeEquals(finishedVerifyData(baseKey, transcriptHash), received);
	}

	/**
	 * Computes the next generation of an application traffic secret (RFC 8446, 7.2, "traffic upd").
	 */
	public byte[] nextApplicationTrafficSecret (final byte[] secret)
	{
		return hkdf.expandLabel(secret, "traffic upd", hkdf.hashLength());
	}

	public byte[] earlySecret ()
	{
		requireEarly();
		return earlySecret.clone();
	}

	public byte[] handshakeSecret ()
	{
		requireHandshake();
		return handshakeSecret.clone();
	}

	public byte[] masterSecret ()
	{
		requireMaster();
		return masterSecret.clone();
	}

	public byte[] clientHandshakeTrafficSecret ()
	{
		requireHandshake();
		return clientHandshakeTrafficSecret.clone();
	}

	public byte[] serverHandshakeTrafficSecret ()
	{
		requireHandshake();
		return serverHandshakeTrafficSecret.clone();
	}

	public byte[] clientApplicationTrafficSecret ()
	{
		requireMaster();
		return clientApplicationTrafficSecret.clone();
	}

	public byte[] serverApplicationTrafficSecret ()
	{
		requireMaster();
		return serverApplicationTrafficSecret.clone();
	}

	/**
	 * @return The Client Early Traffic Secret, or null if it was not computed.
	 */
	public byte[] clientEarlyTrafficSecret ()
	{
		return clientEarlyTrafficSecret == null ? null : clientEarlyTrafficSecret.clone();
	}

	private byte[] hash (final byte[] data)
	{
		try {
			return MessageDigest.getInstance(suite.hashAlgorithm()).digest(data);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException("no " + suite.hashAlgorithm(), e);
		}
	}

	private void requireEarly ()
	{
		if (earlySecret == null)
			throw new IllegalStateException("early secret not computed");
	}

	private void requireHandshake ()
	{
		if (handshakeSecret == null)
			throw new IllegalStateException("handshake secret not computed");
	}

	private void requireMaster ()
	{
		if (masterSecret == null)
			throw new IllegalStateException("master secret not computed");
	}

	/**
	 * Wipes all secrets.
	 */
	public void destroy ()
	{
		for (final var secret : new byte[][]{ earlySecret, handshakeSecret, masterSecret,
			clientHandshakeTrafficSecret, serverHandshakeTrafficSecret,
			clientApplicationTrafficSecret, serverApplicationTrafficSecret, clientEarlyTrafficSecret })
			Bytes.wipe(secret);
	}
}
