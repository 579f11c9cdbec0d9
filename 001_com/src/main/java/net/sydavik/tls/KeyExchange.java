/*
 * Wraps one ephemeral key pair for a named group and performs the handshake's key agreement.
 * generate chooses the JDK XDH or EC generator by group code and keeps the group and key pair.
 * publicKey and keyShareEntry encode the public half for the key_share extension. agree decodes
 * the peer's share, runs KeyAgreement and turns any failure into a crypto error 47 QuicException.
 * The group code selects the branch in the encoding and decoding methods, so a code that generate
 * accepts must also be handled there.
 */
package net.sydavik.tls;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.XECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPublicKeySpec;

import javax.crypto.KeyAgreement;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.Bytes;

/**
 * Performs the (EC)DHE key exchange on one of the named groups of RFC 8446, 4.2.7.
 *
 * <p>It hides the different encodings of the named groups: X25519 and X448 use the little-endian u-coordinate,
 * while the secp curves use the uncompressed point encoding (RFC 8446, 4.2.8.2).</p>
 *
 * @formatter:off
 */
public final class KeyExchange
{
	private final int group;
	private final KeyPair keyPair;

	private KeyExchange (final int group, final KeyPair keyPair)
	{
		this.group = group;
		this.keyPair = keyPair;
	}

	/**
	 * Generates a new key pair for the specified named group.
	 */
	public static KeyExchange generate (final int group, final SecureRandom random)
	{
		try {
			// Codes 29 and 30 use XDH with named parameters, and 23 and 24 use EC with named
			// curves. Any other code throws IllegalArgumentException before a key exists, while a
			// provider failure becomes IllegalStateException.
			final KeyPair keyPair = switch (group) {
				case 29 -> generateXdh(NamedParameterSpec.X25519, random);
				case 30 -> generateXdh(NamedParameterSpec.X448, random);
				case 23 -> generateEc("secp256r1", random);
				case 24 -> generateEc("secp384r1", random);
				default -> throw new IllegalArgumentException("unsupported group " + TlsConstants.groupName(group));
			};
			return new KeyExchange(group, keyPair);
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException("cannot generate a key pair for " + TlsConstants.groupName(group), e);
		}
	}

	private static KeyPair generateXdh (final NamedParameterSpec spec, final SecureRandom random) throws GeneralSecurityException
	{
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("XDH");
		generator.initialize(spec, random);
		return generator.generateKeyPair();
	}

	private static KeyPair generateEc (final String curve, final SecureRandom random) throws GeneralSecurityException
	{
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(new ECGenParameterSpec(curve), random);
		return generator.generateKeyPair();
	}

	public int group ()
	{
		return group;
	}

	/**
	 * The public key, encoded as in the key_share extension.
	 */
	public byte[] publicKey ()
	{
		try {
			return switch (group) {
				// The argument is a byte width: 32 or 56 for the little-endian u-coordinate, or a
				// field size of 32 or 48 that gives an uncompressed point of 65 or 97 bytes.
				case 29 -> encodeMontgomery(32);
				case 30 -> encodeMontgomery(56);
				case 23 -> encodeUncompressedPoint(32);
				case 24 -> encodeUncompressedPoint(48);
				default -> throw new IllegalStateException("unsupported group " + group);
			};
		} catch (final GeneralSecurityException e) {
			throw new IllegalStateException("cannot encode the public key", e);
		}
	}

	public Extension.KeyShareEntry keyShareEntry ()
	{
		return new Extension.KeyShareEntry(group, publicKey());
	}

	/**
	 * Computes the shared secret with the peer's key share.
	 *
	 * <p>For the (EC)DH groups the shared secret is the X coordinate of the joint point (RFC 8446, 7.4.1).</p>
	 *
	 * @throws QuicException An illegal_parameter alert if the key share is malformed or, for the Montgomery
	 *             groups, contributes an all-zero shared secret (RFC 8446, 7.4.2).
	 */
	public byte[] agree (final byte[] peerPublicKey) throws QuicException
	{
		try {
			// A two-party exchange has a single phase, so doPhase is called once with lastPhase
			// true. The all-zero check runs only for the Montgomery groups.
			final KeyAgreement agreement = KeyAgreement.getInstance(isMontgomery() ? "XDH" : "ECDH");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(decodePeerKey(peerPublicKey), true);
			final byte[] shared = agreement.generateSecret();
			if (isMontgomery() && isAllZero(shared))
				throw alert("peer key share produced an all-zero shared secret");
			return shared;
		} catch (final GeneralSecurityException e) {
			// Provider rejections of the peer key, and any other GeneralSecurityException, become
			// the same alert, which carries the provider's message.
			throw alert("key agreement failed for " + TlsConstants.groupName(group) + ": " + e.getMessage());
		}
	}

	private PublicKey decodePeerKey (final byte[] encoded) throws GeneralSecurityException, QuicException
	{
		if (isMontgomery()) {
			// The length is checked before decoding, so a 33-byte X25519 share is rejected with an
			// alert and never reaches the KeyFactory.
			final int expected = group == 29 ? 32 : 56;
			if (encoded.length != expected)
				throw alert(TlsConstants.groupName(group) + " key share must be " + expected + " bytes, got "
					+ encoded.length);
			final NamedParameterSpec spec = group == 29
				? NamedParameterSpec.X25519 : NamedParameterSpec.X448;
			return KeyFactory.getInstance("XDH").generatePublic(
				new XECPublicKeySpec(spec, littleEndianToBigInteger(encoded)));
		} else {
			final int fieldSize = group == 23 ? 32 : 48;
			// The expected form is the 0x04 marker followed by fixed-width X and Y, for example 1
			// + 2 * 32 = 65 bytes for group 23. Shares of any other length or first byte fail
			// here.
			if (encoded.length != 1 + 2 * fieldSize || encoded[0] != 0x04)
				throw alert(TlsConstants.groupName(group) + " key share must be an uncompressed point of "
					+ (1 + 2 * fieldSize) + " bytes");
			final BigInteger x = new BigInteger(1, Bytes.slice(encoded, 1, fieldSize));
			final BigInteger y = new BigInteger(1, Bytes.slice(encoded, 1 + fieldSize, fieldSize));
			// The peer point is built with the curve parameters of this endpoint's own public key,
			// so both keys given to KeyAgreement share one curve.
			final var own = (ECPublicKey) keyPair.getPublic();
			return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), own.getParams()));
		}
	}

	private byte[] encodeMontgomery (final int length) throws GeneralSecurityException
	{
		// toByteArray is big-endian and may carry a leading zero sign byte. Copying from its end
		// writes little-endian bytes and stops after length bytes, which drops that sign byte;
		// shorter values leave zero high bytes. Example: u = 0x0102 gives out = 02 01 00 ... 00.
		final BigInteger u = ((XECPublicKey) keyPair.getPublic()).getU();
		final byte[] bigEndian = u.toByteArray();
		final byte[] out = new byte[length];
		int from = bigEndian.length;
		int written = 0;
		while (from > 0 && written < length)
			out[written++] = bigEndian[--from];
		return out;
	}

	private byte[] encodeUncompressedPoint (final int fieldSize) throws GeneralSecurityException
	{
		final ECPoint point = ((ECPublicKey) keyPair.getPublic()).getW();
		final byte[] out = new byte[1 + 2 * fieldSize];
		out[0] = 0x04;
		writeFixedWidth(point.getAffineX(), out, 1, fieldSize);
		writeFixedWidth(point.getAffineY(), out, 1 + fieldSize, fieldSize);
		return out;
	}

	private static void writeFixedWidth (final BigInteger value, final byte[] out, final int offset, final int width)
	{
		// A non-negative value may come back one byte longer than the field because of a zero sign
		// byte. Leading zeros are stripped only while the value is too wide, then the value is
		// right-aligned, relying on out being zero-filled. Example: a 31-byte X with width 32
		// lands at offset + 1.
		final byte[] magnitude = value.toByteArray();
		int from = 0;
		int length = magnitude.length;
		while (length > width && magnitude[from] == 0) {
			from++;
			length--;
		}
		if (length > width)
			throw new IllegalArgumentException("coordinate wider than the field");
		System.arraycopy(magnitude, from, out, offset + width - length, length);
	}

	private static BigInteger littleEndianToBigInteger (final byte[] littleEndian)
	{
		final byte[] bigEndian = new byte[littleEndian.length];
		for (int i = 0; i < littleEndian.length; i++)
			bigEndian[i] = littleEndian[littleEndian.length - 1 - i];
		// Signum 1 keeps the value non-negative even when the most significant byte has its high
		// bit set.
		return new BigInteger(1, bigEndian);
	}

	private boolean isMontgomery ()
	{
		return group == 29 || group == 30;
	}

	private static boolean isAllZero (final byte[] value)
	{
		// The OR of all bytes is zero only if every byte is zero, and the loop visits each byte
		// with no early exit.
		int accumulated = 0;
		for (final byte b : value)
			accumulated |= b;
		return accumulated == 0;
	}

	private static QuicException alert (final String message)
	{
		return new QuicException(TransportError.cryptoError(47), 0L, message, null);
	}

	/**
	 * The named groups this endpoint supports.
	 */
	public static int[] supportedGroups ()
	{
		// A new array is built on each call, so a caller that changes it does not affect later
		// calls or isSupportedGroup.
		return new int[]{ 29, 23, 24 };
	}

	public static boolean isSupportedGroup (final int group)
	{
		for (final int supported : supportedGroups())
			if (supported == group)
				return true;
		return false;
	}
}
