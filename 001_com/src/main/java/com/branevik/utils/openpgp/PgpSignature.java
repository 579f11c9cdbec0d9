/*
 * Parses one signature packet body into immutable fields and encodes it back, reads typed values
 * out of its subpacket areas, and computes the digests that the signature covers for a key, a user
 * id or a subkey. Each digest is made of key or user id material followed by the trailer from
 * hashTrailer, and verify compares it with the stored prefix before handing it to PkCrypto.
 * Signing works in three steps: start or startLegacy builds a v4 signature with a zero prefix and
 * no material, a digestFor method hashes it, and sign returns a new object with the prefix and
 * material filled in. withEmbedded can then add a nested signature to the unhashed area.
 */
package com.branevik.utils.openpgp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * One Signature packet (RFC 4880 5.2): v3 or v4/v5, over text, bindings, certifications and
 * revocations.  Parsing, encoding, the hashing rules needed for verification and the building
 * of new signatures live here.
 */
public final class PgpSignature {
	/**
	 * Signature type octets; the document types here run from 0x00 to 0x02.
	 */
	public static final int BINARY = 0x00;
	public static final int TEXT = 0x01;
	public static final int STANDALONE = 0x02;

	/**
	 * Certification, binding, direct key and revocation type octets, compared with the type field.
	 */
	public static final int CERT_GENERIC = 0x10;
	public static final int CERT_PERSONA = 0x11;
	public static final int CERT_CASUAL = 0x12;
	public static final int CERT_POSITIVE = 0x13;
	public static final int SUBKEY_BINDING = 0x18;
	public static final int PRIMARY_BINDING = 0x19;
	public static final int DIRECT_KEY = 0x1F;
	public static final int KEY_REVOCATION = 0x20;
	public static final int SUBKEY_REVOCATION = 0x28;
	public static final int CERT_REVOCATION = 0x30;

	/**
	 * Subpacket type numbers; they are matched against the type octet with its 0x80 critical bit
	 * cleared.
	 */
	public static final int SP_CREATION = 2;
	public static final int SP_SIG_EXPIRATION = 3;
	public static final int SP_EXPORTABLE = 4;
	public static final int SP_REVOCABLE = 7;
	public static final int SP_KEY_EXPIRATION = 9;
	public static final int SP_PREF_SYMMETRIC = 11;
	public static final int SP_ISSUER = 16;
	public static final int SP_PREF_HASH = 21;
	public static final int SP_PREF_COMPRESSION = 22;
	public static final int SP_KEYSERVER_PREFS = 23;
	public static final int SP_PRIMARY_USER_ID = 25;
	public static final int SP_KEY_FLAGS = 27;
	public static final int SP_SIGNER_USER_ID = 28;
	public static final int SP_REVOCATION_REASON = 29;
	public static final int SP_FEATURES = 30;
	public static final int SP_EMBEDDED = 32;
	public static final int SP_ISSUER_FINGERPRINT = 33;
	public static final int SP_PREF_AEAD = 34;

	/**
	 * Bits of the first key flags octet that getKeyFlags returns.
	 */
	public static final int FLAG_CERTIFY = 0x01;
	public static final int FLAG_SIGN = 0x02;
	public static final int FLAG_ENCRYPT_COMMS = 0x04;
	public static final int FLAG_ENCRYPT_STORAGE = 0x08;

	public final int version;          // 3, 4 or 5
	public final int type;
	public final int pkAlgo;
	public final int hashAlgo;
	private final byte[] hashed;       // subpackets the signature covers
	private final byte[] unhashed;
	/**
	 * Zeros in a signature built by start or startLegacy, until sign copies in the first two
	 * digest octets.
	 */
	private final byte[] prefix;       // the first 16 bits of the digest
	private final byte[] material;     // MPIs / native signature bytes
	/**
	 * Zero for v4/v5 signatures, which keep these values in subpackets instead.
	 */
	private final long v3Created;     // v3 has no subpackets
	private final long v3Issuer;

	private PgpSignature(int version, int type, int pkAlgo, int hashAlgo,
						 byte[] hashed, byte[] unhashed, byte[] prefix, byte[] material,
						 long v3Created, long v3Issuer) {
		this.version = version;
		this.type = type;
		this.pkAlgo = pkAlgo;
		this.hashAlgo = hashAlgo;
		this.hashed = hashed;
		this.unhashed = unhashed;
		this.prefix = prefix;
		this.material = material;
		this.v3Created = v3Created;
		this.v3Issuer = v3Issuer;
	}

	/** Whole signature packet body. */
	public static PgpSignature parse(byte[] body) throws IOException {
		InputStream in = new ByteArrayInputStream(body);
		int v = Packets.need(in);
		// A v2 packet is stored with version 3, so encode writes it back as a v3 packet.
		if (v == 3 || v == 2) {      // v2 is structured like v3
			// In v3 the hashed material is always 5 octets: the type and a four-octet creation
			// time.
			if (Packets.need(in) != 5)
				throw new PgpException("bad v3 signature");
			int type = Packets.need(in);
			long created = Packets.u32(in);
			// Java evaluates the left operand first, so the first four octets become the high half
			// of the key id.
			long issuer = (Packets.u32(in) << 32) | Packets.u32(in);
			int pk = Packets.need(in);
			int h = Packets.need(in);
			byte[] prefix = Packets.read(in, 2);
			// Everything after the prefix is kept raw as signature material; the subpacket areas
			// stay empty.
			return new PgpSignature(3, type, pk, h, new byte[0], new byte[0], prefix,
					in.readAllBytes(), created, issuer);
		}
		if (v != 4 && v != 5)
			throw new PgpException("signature version " + v + " is not supported");
		int type = Packets.need(in);
		int pk = Packets.need(in);
		int h = Packets.need(in);
		// Two-octet big-endian lengths, so each subpacket area holds at most 65535 octets.
		int hl = (Packets.need(in) << 8) | Packets.need(in);
		byte[] hashed = Packets.read(in, hl);
		int ul = (Packets.need(in) << 8) | Packets.need(in);
		byte[] unhashed = Packets.read(in, ul);
		byte[] prefix = Packets.read(in, 2);
		return new PgpSignature(v, type, pk, h, hashed, unhashed, prefix, in.readAllBytes(), 0, 0);
	}

	/**
	 * Writes the fields in the order parse reads them, so a parsed v3 or v4/v5 body encodes back
	 * to the same octets.
	 */
	public byte[] encode() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		if (version == 3) {
			b.write(new byte[]{3, 5, (byte) type});
			Packets.u32(b, v3Created);
			Packets.u32(b, v3Issuer >>> 32);
			Packets.u32(b, v3Issuer);
			b.write(pkAlgo);
			b.write(hashAlgo);
		} else {
			b.write(new byte[]{(byte) version, (byte) type, (byte) pkAlgo, (byte) hashAlgo});
			Packets.u16(b, hashed.length);
			b.write(hashed);
			Packets.u16(b, unhashed.length);
			b.write(unhashed);
		}
		b.write(prefix);
		b.write(material);
		return b.toByteArray();
	}

	/** Every subpacket is well formed. */
	public void checkSubpackets() throws PgpException {
		// No subpacket type can equal -1 because types are masked to 0..127, so nothing is
		// collected and only the length checks run.
		subpackets(-1, false);
	}

	/**
	 * Collects the bodies, without the type octet, of every subpacket of the wanted type: hashed
	 * area first, then the unhashed area unless hashedOnly is set.
	 */
	private List<byte[]> subpackets(int wanted, boolean hashedOnly) throws PgpException {
		List<byte[]> out = new ArrayList<>();
		for (byte[] area : hashedOnly ? new byte[][]{hashed} : new byte[][]{hashed, unhashed}) {
			int p = 0;
			while (p < area.length) {
				long len;
				int first = area[p] & 0xff;
				// One-octet length below 192; 192 to 254 starts a two-octet length, for example
				// 193 followed by 10 gives (1 << 8) + 10 + 192 = 458; 255 is followed by a
				// four-octet big-endian length.
				if (first < 192) {
					len = first;
					p++;
				} else if (first < 255) {
					if (p + 1 >= area.length)
						throw new PgpException("corrupt signature subpacket");
					len = ((first - 192) << 8) + (area[p + 1] & 0xff) + 192;
					p += 2;
				} else {
					if (p + 4 >= area.length)
						throw new PgpException("corrupt signature subpacket");
					len = ((long) (area[p + 1] & 0xff) << 24) | ((area[p + 2] & 0xff) << 16)
							| ((area[p + 3] & 0xff) << 8) | (area[p + 4] & 0xff);
					p += 5;
				}
				// The length counts the type octet as well, so zero is rejected, and the subpacket
				// must end inside its area.
				if (len < 1 || p + len > area.length)
					throw new PgpException("corrupt signature subpacket length");
				// Clearing the critical bit lets 0x82 match SP_CREATION (2).
				int t = area[p] & 0x7f;
				if (t == wanted)
					out.add(Arrays.copyOfRange(area, p + 1, (int) (p + len)));
				p += len;
			}
		}
		return out;
	}

	/**
	 * Only the first match counts, and a hashed subpacket comes before an unhashed one.
	 */
	private byte[] first(int type, boolean hashedOnly) throws PgpException {
		List<byte[]> l = subpackets(type, hashedOnly);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Big-endian value of the first four octets; the caller checks the length first.
	 */
	private static long u32(byte[] b) {
		return ((long) (b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/** Seconds since 1970, 0 if not given. */
	public long getCreationTime() throws PgpException {
		if (version == 3)
			return v3Created;
		// Only the hashed area is read; a body shorter than four octets counts as absent.
		byte[] b = first(SP_CREATION, true);
		return b == null || b.length < 4 ? 0 : u32(b);
	}

	/** Lifetime in seconds, 0 = never expires. */
	public long getKeyExpiration() throws PgpException {
		byte[] b = first(SP_KEY_EXPIRATION, true);
		return b == null || b.length < 4 ? 0 : u32(b);
	}

	/**
	 * True even when the body is too short for getKeyExpiration to read a value.
	 */
	public boolean hasKeyExpiration() throws PgpException {
		return first(SP_KEY_EXPIRATION, true) != null;
	}

	public long getSignatureExpiration() throws PgpException {
		byte[] b = first(SP_SIG_EXPIRATION, true);
		return b == null || b.length < 4 ? 0 : u32(b);
	}

	/** Usage flags, or -1 when the signature has none. */
	public int getKeyFlags() throws PgpException {
		byte[] b = first(SP_KEY_FLAGS, true);
		if (b == null)
			return -1;
		// An empty body gives 0 rather than -1; octets after the first are ignored.
		return b.length == 0 ? 0 : (b[0] & 0xff);
	}

	/** Preferred algorithms in order, or an empty array. */
	public int[] getPreferred(int subpacket) throws PgpException {
		// Each octet is one algorithm id, so a body of 9, 8, 7 gives the array [9, 8, 7].
		byte[] b = first(subpacket, true);
		if (b == null)
			return new int[0];
		int[] out = new int[b.length];
		for (int i = 0; i < b.length; i++)
			out[i] = b[i] & 0xff;
		return out;
	}

	public boolean isPrimaryUserId() throws PgpException {
		byte[] b = first(SP_PRIMARY_USER_ID, true);
		// Any nonzero first octet counts as primary.
		return b != null && b.length > 0 && b[0] != 0;
	}

	/** Issuer key id (8 bytes), 0 when neither the issuer nor the issuer fingerprint is present. */
	public long getIssuerKeyId() throws PgpException {
		if (version == 3)
			return v3Issuer;
		// Both areas are searched, because start places the issuer key id in the unhashed area.
		byte[] b = first(SP_ISSUER, false);
		if (b != null && b.length == 8) {
			long id = 0;
			for (byte x : b)
				id = (id << 8) | (x & 0xff);
			return id;
		}
		byte[] fp = first(SP_ISSUER_FINGERPRINT, false);
		// The body is a version octet followed by the fingerprint; from start it has the layout
		// that ifp builds.
		if (fp != null && fp.length >= 21) {        // version byte + fingerprint
			int v = fp[0] & 0xff;
			// For version 4 the key id is the last 8 octets, so a 21-octet body gives offset 13;
			// any other version takes the 8 octets after the version octet.
			int off = v == 4 ? fp.length - 8 : 1;
			long id = 0;
			for (int i = 0; i < 8; i++)
				id = (id << 8) | (fp[off + i] & 0xff);
			return id;
		}
		return 0;
	}

	/** Nested signature of a subkey binding, or null. */
	public PgpSignature getEmbedded() throws IOException {
		byte[] b = first(SP_EMBEDDED, false);
		// A malformed nested body makes parse throw.
		return b == null ? null : PgpSignature.parse(b);
	}

	// ----- verification (hashing, RFC 4880 5.2.4) -----

	public byte[] getHashedSubpackets() {
		// A copy, so callers cannot change the area that the trailer hashes.
		return hashed.clone();
	}

	/** The trailer (5.2.4) for v4/v5 - v3 hashes only the type octet and the creation time. */
	public void hashTrailer(MessageDigest md) {
		// v3 hashes just five octets: the type and the big-endian creation time.
		if (version == 3) {
			md.update((byte) type);
			md.update(new byte[]{(byte) (v3Created >>> 24), (byte) (v3Created >>> 16),
					(byte) (v3Created >>> 8), (byte) v3Created});
			return;
		}
		// Header octets, a two-octet hashed length and the hashed area; len counts all of them,
		// for example 6 + 20 = 26 for a 20-octet area.
		byte[] head = {(byte) version, (byte) type, (byte) pkAlgo, (byte) hashAlgo,
				(byte) (hashed.length >>> 8), (byte) hashed.length};
		md.update(head);
		md.update(hashed);
		long len = head.length + hashed.length;
		// v5 ends with an eight-octet length whose top four octets are zero; v4 ends with 04 ff
		// and a four-octet length, for example 04 ff 00 00 00 1a for len 26.
		if (version == 5)
			md.update(new byte[]{5, (byte) 0xff, 0, 0, 0, 0,
					(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
		else
			md.update(new byte[]{4, (byte) 0xff,
					(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
	}

	public static void hashKey(MessageDigest md, PgpKey k) {
		byte[] b = k.getPublicBody();
		// Keys up to v4 get 0x99 and a two-octet length; v5 gets 0x9a and any later version 0x9b,
		// both with a four-octet length.
		if (k.version <= 4)
			md.update(new byte[]{(byte) 0x99, (byte) (b.length >>> 8), (byte) b.length});
		else                            // newer keys are hashed with a four octet length
			md.update(new byte[]{(byte) (k.version == 5 ? 0x9a : 0x9b),
					(byte) (b.length >>> 24), (byte) (b.length >>> 16), (byte) (b.length >>> 8), (byte) b.length});
		md.update(b);
	}

	public static void hashUserId(MessageDigest md, byte[] uid, boolean attribute) {
		// 0xb4 marks a user id and 0xd1 a user attribute, each followed by a four-octet length.
		md.update(new byte[]{(byte) (attribute ? 0xd1 : 0xb4),
				(byte) (uid.length >>> 24), (byte) (uid.length >>> 16), (byte) (uid.length >>> 8), (byte) uid.length});
		md.update(uid);
	}

	public byte[] digestForUserId(PgpKey primary, byte[] uid, boolean attribute) throws PgpException {
		MessageDigest md = Hashes.create(hashAlgo);
		hashKey(md, primary);
		// v3 certifications hash the user id octets alone, without a marker or a length.
		if (version == 3)
			md.update(uid);
		else
			hashUserId(md, uid, attribute);
		hashTrailer(md);
		return md.digest();
	}

	/**
	 * The primary key is hashed before the subkey; the embedded signature in a binding is hashed
	 * in the same order.
	 */
	public byte[] digestForSubkey(PgpKey primary, PgpKey subkey) throws PgpException {
		MessageDigest md = Hashes.create(hashAlgo);
		hashKey(md, primary);
		hashKey(md, subkey);
		hashTrailer(md);
		return md.digest();
	}

	public byte[] digestForKey(PgpKey primary) throws PgpException {
		MessageDigest md = Hashes.create(hashAlgo);
		hashKey(md, primary);
		hashTrailer(md);
		return md.digest();
	}

	/**
	 * Checks the algorithm, the 16 bit prefix and the signature material against a digest
	 * made by one of the digestFor methods. */
	public boolean verify(PgpKey signer, byte[] digest) throws IOException {
		// A signature with algorithm 1 is also accepted from a key whose algorithm is 3.
		if (signer.algorithm != pkAlgo && !(pkAlgo == 0x01 && signer.algorithm == 0x03))
			return false;
		// The two-octet prefix rejects a wrong digest cheaply before the public key operation;
		// digest needs at least two octets.
		if (digest[0] != prefix[0] || digest[1] != prefix[1])
			return false;
		return PkCrypto.verify(signer, hashAlgo, digest, new ByteArrayInputStream(material));
	}

	// ----- signing -----

	/** Encoded subpackets, ready for a signature with a v4/v5 layout. */
	public static byte[] subpacketArea(List<byte[]> packets) throws IOException {
		// Each entry must already start with its type octet, as sp builds it; the length written
		// covers the type octet and the data.
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : packets) {
			Packets.length(b, p.length);
			b.write(p);
		}
		return b.toByteArray();
	}

	/**
	 * To mark a subpacket critical, pass the type with 0x80 set.
	 */
	public static byte[] sp(int type, byte... data) {
		byte[] b = new byte[data.length + 1];
		b[0] = (byte) type;
		System.arraycopy(data, 0, b, 1, data.length);
		return b;
	}

	/**
	 * Low 32 bits of v, big-endian.
	 */
	public static byte[] sp32(int type, long v) {
		return sp(type, (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v);
	}

	/** Starts a half finished v4 signature: creation time and issuer fingerprint in the hashed area,
	 *  the issuer key id in the unhashed area. */
	public static PgpSignature start(int type, PgpKey signer, int hashAlgo,
									 List<byte[]> hashedSubpackets, long created) throws IOException {
		// Creation time first, then the issuer fingerprint, then the caller's subpackets in their
		// given order.
		List<byte[]> h = new ArrayList<>();
		h.add(sp32(SP_CREATION, created));
		byte[] fp = signer.getFingerprint();
		// Version octet plus fingerprint, the layout that getIssuerKeyId reads back.
		byte[] ifp = new byte[fp.length + 1];
		ifp[0] = (byte) signer.version;
		System.arraycopy(fp, 0, ifp, 1, fp.length);
		h.add(sp(SP_ISSUER_FINGERPRINT, ifp));
		h.addAll(hashedSubpackets);
		long id = signer.getKeyId();
		// The issuer key id goes in the unhashed area, so it is not covered by the digest.
		byte[] unh = subpacketArea(Collections.singletonList(
				sp(SP_ISSUER, (byte) (id >>> 56), (byte) (id >>> 48), (byte) (id >>> 40), (byte) (id >>> 32),
						(byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id)));
		// Always version 4, whatever the signer's key version; the prefix and material stay empty
		// until sign.
		return new PgpSignature(4, type, signer.algorithm, hashAlgo, subpacketArea(h),
				unh, new byte[2], new byte[0], 0, 0);
	}

	/** Like start, but without the issuer fingerprint and with the creation time subpacket marked critical. */
	public static PgpSignature startLegacy(int type, PgpKey signer, int hashAlgo,
										   List<byte[]> hashedSubpackets, long created) throws IOException {
		List<byte[]> h = new ArrayList<>();
		// 2 | 0x80 = 0x82 sets the critical bit; subpackets clears it again on reading.
		h.add(sp32(SP_CREATION | 0x80, created));
		h.addAll(hashedSubpackets);
		long id = signer.getKeyId();
		byte[] unh = subpacketArea(Collections.singletonList(
				sp(SP_ISSUER, (byte) (id >>> 56), (byte) (id >>> 48), (byte) (id >>> 40), (byte) (id >>> 32),
						(byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id)));
		return new PgpSignature(4, type, signer.algorithm, hashAlgo, subpacketArea(h),
				unh, new byte[2], new byte[0], 0, 0);
	}

	/** Every direct key and user id signature that the primary key made itself and that verifies. */
	public static List<PgpSignature> primarySignatures(KeyRing r) throws IOException {
		List<PgpSignature> l = new ArrayList<>();
		// Direct key signatures come first, then user id signatures in user id order.
		for (PgpSignature s : r.direct)
			if (selfMade(r, s, null))
				l.add(s);
		for (KeyRing.UserId u : r.userIds)
			for (PgpSignature s : u.sigs)
				if (selfMade(r, s, u))
					l.add(s);
		return l;
	}

	/** The signature names no other issuer and verifies against the primary key. */
	private static boolean selfMade(KeyRing r, PgpSignature s, KeyRing.UserId u) throws IOException {
		// A signature that names no issuer (id 0) is still tried against the primary key.
		if (s.getIssuerKeyId() != 0 && s.getIssuerKeyId() != r.primary.getKeyId())
			return false;
		try {
			byte[] d = u == null ? s.digestForKey(r.primary) : s.digestForUserId(r.primary, u.data, u.attribute);
			return s.verify(r.primary, d);
		} catch (PgpException e) {
			return false;
		}
	}

	/** The last user id that is not an attribute, or null. */
	public static byte[] lastUserId(KeyRing r) {
		// Each later plain user id replaces the earlier one, so the last one in the list wins.
		byte[] last = null;
		for (KeyRing.UserId u : r.userIds)
			if (!u.attribute)
				last = u.data;
		return last;
	}

	/** Signs a half finished signature and returns the finished one. */
	public PgpSignature sign(PgpKey signer, PgpKey.Secret secret, byte[] digest, SecureRandom rnd) throws IOException {
		// The digest must come from a digestFor method on this same unsigned signature, since the
		// hashed area is carried over unchanged.
		byte[] m = PkCrypto.sign(signer, secret, hashAlgo, digest, rnd);
		return new PgpSignature(version, type, pkAlgo, hashAlgo, hashed, unhashed,
				new byte[]{digest[0], digest[1]}, m, v3Created, v3Issuer);
	}

	/** Adds the embedded signature of a subkey binding to the unhashed area and leaves the rest untouched. */
	PgpSignature withEmbedded(PgpSignature embedded) throws IOException {
		// The trailer hashes only the hashed area, so appending to the unhashed area keeps the
		// existing prefix and material valid.
		byte[] e = embedded.encode();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(unhashed);
		byte[] spk = sp(SP_EMBEDDED, e);
		Packets.length(b, spk.length);
		b.write(spk);
		return new PgpSignature(version, type, pkAlgo, hashAlgo, hashed, b.toByteArray(),
				prefix, material, v3Created, v3Issuer);
	}

	@Override
	public String toString() {
		long issuer;
		try {
			// A corrupt subpacket area makes the lookup throw; v3Issuer is used instead, which is
			// 0 for v4/v5.
			issuer = getIssuerKeyId();
		} catch (PgpException e) {
			issuer = v3Issuer;
		}
		// Type 0x13 shows as "signature type 0x13", and the issuer as 16 upper-case hex digits.
		return "signature type 0x" + Integer.toHexString(type) + " by " + String.format("%016X", issuer)
				+ " (" + Hashes.name(hashAlgo) + ")";
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}
}
