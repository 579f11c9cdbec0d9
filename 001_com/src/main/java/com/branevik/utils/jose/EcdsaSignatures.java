package com.branevik.utils.jose;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * Conversion between a JWS ECDSA signature and a DER encoded <code>SEQUENCE { r INTEGER, s INTEGER }</code>.
 *
 * <p>JWS signatures are the fixed-length concatenation of {@code R} and {@code S}, each left-padded to the
 * curve's coordinate length; the JCA yields and accepts DER. Both directions are therefore needed: converting
 * the signer's DER output to the fixed-length form, and accepting a fixed-length signature on the verify side.</p>
 */
public final class EcdsaSignatures {
	private EcdsaSignatures() {
	}

	/**
	 * Converts a DER encoded ECDSA signature into the JWS fixed-length {@code R||S} form.
	 * @param der DER signature
	 * @param coordinateLength octets reserved for each of {@code R} and {@code S}
	 * @return fixed-length signature
	 * @throws JoseException when the input is not a well-formed DER {@code SEQUENCE{r,s}}
	 */
	public static byte[] derToConcat(byte[] der, int coordinateLength) throws JoseException {
		int[] pos = {0};
		if (der == null || der.length < 8 || der[0] != 0x30)
			throw new JoseException("ECDSA signature is not a DER SEQUENCE");
		pos[0] = 1;
		int seqLen = readLength(der, pos);
		if (pos[0] + seqLen != der.length)
			throw new JoseException("ECDSA DER signature has the wrong length");
		byte[] r = readInteger(der, pos);
		byte[] s = readInteger(der, pos);
		if (pos[0] != der.length)
			throw new JoseException("ECDSA DER signature has trailing data");
		byte[] out = new byte[coordinateLength * 2];
		place(r, out, 0, coordinateLength);
		place(s, out, coordinateLength, coordinateLength);
		return out;
	}

	/**
	 * Converts a fixed-length JWS ECDSA signature into a DER encoded {@code SEQUENCE { r, s }}.
	 * @param concat fixed-length {@code R||S} signature (an even number of octets, equal halves)
	 * @return DER signature
	 * @throws JoseException when the input is null, or its length is zero or odd
	 */
	public static byte[] concatToDer(byte[] concat) throws JoseException {
		if (concat == null || concat.length == 0 || (concat.length % 2) != 0)
			throw new JoseException("ECDSA signature must be two equal halves");
		int half = concat.length / 2;
		byte[] r = new BigInteger(1, Arrays.copyOfRange(concat, 0, half)).toByteArray();
		byte[] s = new BigInteger(1, Arrays.copyOfRange(concat, half, concat.length)).toByteArray();

		ByteArrayOutputStream body = new ByteArrayOutputStream(concat.length + 8);
		body.write(0x02);
		writeLength(body, r.length);
		body.write(r, 0, r.length);
		body.write(0x02);
		writeLength(body, s.length);
		body.write(s, 0, s.length);

		ByteArrayOutputStream out = new ByteArrayOutputStream(concat.length + 12);
		out.write(0x30);
		writeLength(out, body.size());
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	/** Reads a DER definite-form length (short, or long form with up to two length octets). */
	private static int readLength(byte[] der, int[] pos) throws JoseException {
		if (pos[0] >= der.length)
			throw new JoseException("truncated DER");
		int first = der[pos[0]++] & 0xff;
		if (first < 0x80)
			return first;
		int count = first & 0x7f;
		if (count == 0 || count > 2)
			throw new JoseException("unsupported DER length");
		int len = 0;
		for (int x = 0; x < count; x++) {
			if (pos[0] >= der.length)
				throw new JoseException("truncated DER");
			len = (len << 8) | (der[pos[0]++] & 0xff);
		}
		if (len < 0x80)
			throw new JoseException("non-minimal DER length");
		return len;
	}

	/** Reads a non-negative DER INTEGER, returning its content octets as encoded. */
	private static byte[] readInteger(byte[] der, int[] pos) throws JoseException {
		if (pos[0] >= der.length || der[pos[0]++] != 0x02)
			throw new JoseException("expected a DER INTEGER");
		int len = readLength(der, pos);
		if (len == 0 || pos[0] + len > der.length)
			throw new JoseException("bad DER INTEGER length");
		byte[] v = Arrays.copyOfRange(der, pos[0], pos[0] + len);
		pos[0] += len;
		if ((v[0] & 0x80) != 0)
			throw new JoseException("negative DER INTEGER in ECDSA signature");
		return v;
	}

	/** Copies an integer's magnitude right-aligned into {@code length} bytes at {@code offset}, dropping leading zeros. */
	private static void place(byte[] value, byte[] out, int offset, int length) throws JoseException {
		int start = 0;
		while (start < value.length - 1 && value[start] == 0)
			start++;
		int len = value.length - start;
		if (len > length)
			throw new JoseException("ECDSA value is longer than the curve allows");
		System.arraycopy(value, start, out, offset + length - len, len);
	}

	private static void writeLength(ByteArrayOutputStream out, int len) {
		if (len < 0x80) {
			out.write(len);
		} else if (len < 0x100) {
			out.write(0x81);
			out.write(len);
		} else {
			out.write(0x82);
			out.write(len >> 8);
			out.write(len & 0xff);
		}
	}
}
