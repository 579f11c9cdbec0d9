package net.sydavik.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * The Retry integrity tag (RFC 9001 5.8): a fixed-key AEAD whose only input is the ODCID
 * and the rest of the Retry packet.
 *
 * <p>It carries no secrecy — the key and nonce are fixed constants of the version — and exists
 * to bind the Retry packet to the destination connection ID the client chose.</p>
 */
public final class RetryIntegrity {

	// Both values are specified afresh for each version; these are Version 1's.
	private static final byte[] V1_KEY = Bytes.fromHex("be0c690b9f66575a1d766b54e368c84e");

	private static final byte[] V1_NONCE = Bytes.fromHex("461599d35d632bf2239825bb");

	/** Length of the Retry Integrity Tag appended to the Retry packet. */
	private static final int TAG_LENGTH = 16;

	private RetryIntegrity() {}

	/**
	 * The tag for a Retry packet.
	 *
	 * @param originalDestinationConnectionId the DCID the client used before the Retry, which
	 *        the packet does not carry.
	 * @param retryWithoutTag the Retry packet with its tag bytes removed.
	 */
	public static byte[] tag(byte[] originalDestinationConnectionId, byte[] retryWithoutTag) {
		byte[] pseudoPacket = pseudoPacket(originalDestinationConnectionId, retryWithoutTag);
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(V1_KEY, "AES"),
					new GCMParameterSpec(TAG_LENGTH * 8, V1_NONCE));
			cipher.updateAAD(pseudoPacket);
			return cipher.doFinal(Bytes.EMPTY);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Retry integrity tag computation failed", e);
		}
	}

	/**
	 * Whether a received Retry packet's tag is correct (RFC 9001 5.8).
	 *
	 * @return false for a truncated packet as well as a bad tag
	 */
	public static boolean verify(byte[] originalDestinationConnectionId, byte[] retryPacket) {
		if (retryPacket.length < TAG_LENGTH) {
			return false;
		}
		int bodyLength = retryPacket.length - TAG_LENGTH;
		byte[] expected = tag(originalDestinationConnectionId, Bytes.slice(retryPacket, 0, bodyLength));
		byte[] actual = Bytes.slice(retryPacket, bodyLength, TAG_LENGTH);
		return Bytes.constantTimeEquals(expected, actual);
	}

	// The Retry pseudo-packet: ODCID length, ODCID, then the Retry packet without its tag.
	static byte[] pseudoPacket(byte[] originalDestinationConnectionId, byte[] retryWithoutTag) {
		if (originalDestinationConnectionId.length > 20) {
			throw new IllegalArgumentException("connection id longer than 20 bytes: " + originalDestinationConnectionId.length);
		}
		ByteWriter w = new ByteWriter(1 + originalDestinationConnectionId.length + retryWithoutTag.length);
		w.u8(originalDestinationConnectionId.length);
		w.bytes(originalDestinationConnectionId);
		w.bytes(retryWithoutTag);
		return w.toByteArray();
	}
}
