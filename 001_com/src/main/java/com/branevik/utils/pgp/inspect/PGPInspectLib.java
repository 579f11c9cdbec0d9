/*
 * Decides whether bytes look like OpenPGP data and lists the encrypted-session-key packets at the
 * start of a message. The byte-array isPGPData parses one packet header and checks the first body
 * byte against the values allowed for that tag. The stream methods peek at up to 64 bytes, then
 * either decode ASCII armor or pass the binary stream through. escs walks the leading packets and
 * records public-key entries (tag 1, with the recipient key id) and passphrase entries (tag 3),
 * which the public listing and test methods then filter.
 */
package com.branevik.utils.pgp.inspect;

import com.branevik.utils.openpgp.Armor;
import com.branevik.utils.openpgp.Packets;
import com.branevik.utils.openpgp.PgpException;
import com.branevik.utils.openpgp.PgpMessages;
import com.branevik.utils.pgp.exceptions.NonPGPDataException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PGPInspectLib {
	public boolean isPGPData(byte[] head) {
		if (head == null || head.length == 0) return false;
		if (Armor.isArmored(head, head.length)) return true;
		// A packet header byte must have bit 0x80 set; bit 0x40 selects the new format, whose tag
		// is the low six bits.
		int h = head[0] & 0xFF;
		if ((h & 0x80) == 0) return false;
		int tag; int p;
		if ((h & 0x40) != 0) {
			tag = h & 0x3F;
			if (head.length < 2) return false;
			int first = head[1] & 0xFF;
			// p is the offset of the first body byte: a new-format length takes one octet (first <
			// 192), two (192 to 223) or five (255), and 224 to 254 is a one-octet partial length.
			if (first < 192) p = 2; else if (first < 224) p = 3; else if (first == 255) p = 6; else p = 2;
		} else {
			// Old format keeps the tag in bits 2 to 5 and the length type in the low two bits,
			// e.g. 0x85 gives tag 1 with a two-byte length, so p = 3.
			tag = (h >>> 2) & 0x0F;
			int lt = h & 0x03;
			if (lt == 0) p = 2; else if (lt == 1) p = 3; else if (lt == 2) p = 5; else p = 1;
		}
		// -1 means the header is too short to reach the body byte, and most tags then accept.
		int b0 = (p < head.length) ? (head[p] & 0xFF) : -1;
		switch (tag) {
			case 1:  return b0 == -1 || b0 == 3 || b0 == 6;
			case 2:  return b0 == -1 || b0 == 3 || b0 == 4 || b0 == 5 || b0 == 6;
			case 3:  return b0 == -1 || b0 == 4 || b0 == 5 || b0 == 6;
			case 4:  return b0 == -1 || b0 == 3 || b0 == 6;
			case 5:
			case 6:  return b0 == -1 || b0 == 4 || b0 == 5 || b0 == 6 || b0 == 3;
			case 8:  return b0 == -1 || (b0 >= 0 && b0 <= 3);
			case 9:  return true;
			// The marker packet body must start with the letters PGP.
			case 10: return (p + 2 < head.length) ? (head[p] == 'P' && head[p + 1] == 'G' && head[p + 2] == 'P') : true;
			case 11: return b0 == -1 || b0 == 'b' || b0 == 't' || b0 == 'u' || b0 == 'm' || b0 == 'l' || b0 == '1';
			case 18: return b0 == -1 || b0 == 1 || b0 == 2;
			case 20: return b0 == -1 || b0 == 1;
		}
		return false;
	}

	public long[] listEncryptionKeyIds(InputStream in) throws IOException, NonPGPDataException {
		List<Long> ids = new ArrayList<>();
		for (Object[] e : escs(in))
			if ((Integer) e[0] == 1) ids.add((Long) e[1]);
		long[] out = new long[ids.size()];
		for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
		return out;
	}

	public boolean isPublicKeyEncrypted(InputStream in) throws IOException, NonPGPDataException {
		for (Object[] e : escs(in))
			if ((Integer) e[0] == 1) return true;
		return false;
	}

	public boolean isPBEEncrypted(InputStream in) throws IOException, NonPGPDataException {
		for (Object[] e : escs(in))
			if ((Integer) e[0] == 3) return true;
		return false;
	}

	/** Same as {@link #isPBEEncrypted}. */
	public boolean isPasswodEncrypted(InputStream in) throws IOException, NonPGPDataException {
		return isPBEEncrypted(in);
	}

	private List<Object[]> escs(InputStream in) throws IOException, NonPGPDataException {
		BufferedInputStream b = new BufferedInputStream(in, 65536);
		// The 64-byte mark covers the peek below, so reset rewinds to the first byte for decoding.
		b.mark(64);
		byte[] head = new byte[64];
		int n = b.readNBytes(head, 0, head.length);
		b.reset();

		InputStream src;
		if (Armor.isText(head, n)) {
			try {
				src = Armor.decode(b);
			} catch (PgpException e) {
				// A PgpException with reason 1 is reported as non-PGP data; any other reason
				// propagates unchanged.
				if (e.reason == 1) throw new NonPGPDataException(e.getMessage(), e);
				throw e;
			}
		} else if (isPGPData(Arrays.copyOf(head, n))) {
			src = b;
		} else {
			throw new NonPGPDataException("not OpenPGP data");
		}

		List<Object[]> out = new ArrayList<>();
		Packets.Packet p;
		while ((p = Packets.read(src)) != null) {
			if (p.tag == 1) {
				out.add(new Object[] { 1, PgpMessages.recipientKeyId(p.bytes(65536)) });
			} else if (p.tag == 3) {
				p.skip(); // PBE: passphrase-encrypted; carries no recipient key id
				out.add(new Object[] { 3, 0L });
			} else if (p.tag == 10) {
				p.skip(); // marker packet
			} else {
				// The first packet that is neither an ESK nor a marker ends the scan, so the rest
				// of the message is never read.
				break; // past the ESKs
			}
		}
		return out;
	}

	public boolean isPGPData(InputStream in) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in, 65536);
		b.mark(64);
		byte[] head = b.readNBytes(64);
		b.reset();
		// Text input counts as PGP only when armor is actually found in it.
		if (Armor.isText(head, head.length)) return Armor.isArmored(b);
		return isPGPData(head);
	}
}
