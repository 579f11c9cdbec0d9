package net.sydavik.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.sydavik.util.ByteWriter;

/**
 * HKDF (RFC 5869) over HMAC, and the TLS 1.3 HKDF-Expand-Label construction (RFC 8446 7.1).
 *
 * <p>QUIC uses TLS 1.3's key schedule for its packet protection secrets (RFC 9001 5.1).</p>
 */
public final class Hkdf {

	private static final byte[] TLS13_PREFIX = "tls13 ".getBytes(StandardCharsets.US_ASCII);
	private final String macAlgorithm;
	private final int hashLength;

	/**
	 * HKDF over SHA-256.
	 */
	public static Hkdf sha256() {
		return new Hkdf("HmacSHA256", 32);
	}

	/**
	 * HKDF over SHA-384.
	 */
	public static Hkdf sha384() {
		return new Hkdf("HmacSHA384", 48);
	}

	private Hkdf(String macAlgorithm, int hashLength) {
		this.macAlgorithm = macAlgorithm;
		this.hashLength = hashLength;
	}

	/**
	 * The length of this hash's output.
	 */
	public int hashLength() {
		return hashLength;
	}

	/**
	 * HKDF-Extract (RFC 5869 2.2): {@code prk = HMAC-Hash(salt, IKM)}.
	 *
	 * @param salt may be null or empty, in which case a string of zeros of the hash length
	 *             is used.
	 */
	public byte[] extract(byte[] salt, byte[] inputKeyMaterial) {
		byte[] effectiveSalt = salt == null ? new byte[hashLength] : salt;
		return hmac(effectiveSalt, inputKeyMaterial);
	}

	/**
	 * HKDF-Expand (RFC 5869 2.3).
	 *
	 * @param prk a pseudorandom key of at least {@link #hashLength()} bytes.
	 * @param info optional context and application-specific information.
	 * @param length the length of output, at most {@code 255 * hashLength()}.
	 */
	public byte[] expand(byte[] prk, byte[] info, int length) {
		if (length < 0) {
			throw new IllegalArgumentException("negative length: " + length);
		}
		int maxLength = 255 * hashLength;
		if (length > maxLength) {
			throw new IllegalArgumentException("HKDF-Expand cannot produce " + length + " bytes; the maximum for this hash is " + maxLength);
		}
		byte[] out = new byte[length];
		byte[] previousBlock = new byte[0];
		int written = 0;
		int counter = 1;
		while (written < length) {
			byte[] input = new byte[previousBlock.length + info.length + 1];
			System.arraycopy(previousBlock, 0, input, 0, previousBlock.length);
			System.arraycopy(info, 0, input, previousBlock.length, info.length);
			input[input.length - 1] = (byte) counter;
			previousBlock = hmac(prk, input);
			int take = Math.min(previousBlock.length, length - written);
			System.arraycopy(previousBlock, 0, out, written, take);
			written += take;
			counter++;
		}
		return out;
	}

	/**
	 * HKDF-Expand-Label with an empty context.
	 */
	public byte[] expandLabel(byte[] secret, String label, int length) {
		return expandLabel(secret, label, new byte[0], length);
	}

	/**
	 * TLS 1.3's HKDF-Expand-Label (RFC 8446 7.1), the construction RFC 9001 5.1 reuses:
	 * <pre>
	 * struct {
	 *     uint16 length;
	 *     opaque label&lt;7..255&gt;;       // "tls13 " prefixed to the label
	 *     opaque context&lt;0..255&gt;;
	 * } HkdfLabel;       </pre>
	 */
	public byte[] expandLabel(byte[] secret, String label, byte[] context, int length) {
		return expand(secret, hkdfLabel(label, context, length), length);
	}

	/**
	 * The TLS 1.3 {@code HkdfLabel} wire structure for a (label, context) pair.
	 */
	public static byte[] hkdfLabel(String label, byte[] context, int length) {
		byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
		int fullLabelLength = TLS13_PREFIX.length + labelBytes.length;
		if (fullLabelLength > 255) {
			throw new IllegalArgumentException("label too long: " + label);
		}
		if (context.length > 255) {
			throw new IllegalArgumentException("context too long: " + context.length + " bytes");
		}
		if (length < 0 || length > 0xffff) {
			throw new IllegalArgumentException("output length out of range: " + length);
		}
		ByteWriter w = new ByteWriter(4 + fullLabelLength + context.length);
		w.u16(length);
		w.u8(fullLabelLength);
		w.bytes(TLS13_PREFIX);
		w.bytes(labelBytes);
		w.u8(context.length);
		w.bytes(context);
		return w.toByteArray();
	}

	// An empty key is replaced by a string of zeros of the hash length.
	private byte[] hmac(byte[] key, byte[] data) {
		try {
			Mac mac = Mac.getInstance(macAlgorithm);
			mac.init(new SecretKeySpec(key.length == 0 ? new byte[hashLength] : key, macAlgorithm));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("HKDF failed with " + macAlgorithm, e);
		}
	}
}
