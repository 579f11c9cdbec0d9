package com.branevik.utils.openpgp;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

public final class KeyRing {
	public final PgpKey primary;
	/** True if this holds secret key material. */
	public final boolean secret;

	/** The signatures on the primary key alone (revocations, direct-key sigs). */
	final List<PgpSignature> direct = new ArrayList<>();
	final List<UserId> userIds = new ArrayList<>();
	final List<Subkey> subkeys = new ArrayList<>();
	/** Packets this library couldn't parse, kept verbatim so re-exporting the key loses
	nothing. Each entry is one run up to the next key, or for a skipped subkey up to the
	next subkey or user ID; trust packets are not kept. */
	final List<byte[]> unreadable = new ArrayList<>();

	// What a parse is reading, and so how it treats packets outside a key
	private static final int ENGINE = 0;
	private static final int FIRST = 1;
	private static final int LOAD = 2;
	private static final int PARSE = 3;

	/** A user ID or user attribute packet with its signatures. */
	public static final class UserId {
		public final byte[] data;
		public final boolean attribute;
		final List<PgpSignature> sigs = new ArrayList<>();

		UserId(byte[] data, boolean attribute) {
			this.data = data;
			this.attribute = attribute;
		}

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** A subkey with its signatures. */
	public static final class Subkey {
		public final PgpKey key;
		final List<PgpSignature> sigs = new ArrayList<>();

		Subkey(PgpKey key) {
			this.key = key;
		}
	}

	KeyRing(PgpKey primary, boolean secret) {
		this.primary = primary;
		this.secret = secret;
	}

	/** Reads the keys in a file, armored or binary, told apart by content. */
	public static List<KeyRing> read(InputStream in) throws IOException {
		return read(in, null);
	}

	/** As {@link #read(InputStream)}, but keys whose primary can't be parsed are kept verbatim in {@code unreadable} when given. */
	public static List<KeyRing> read(InputStream in, List<byte[]> unreadable) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in);
		return parse(isText(b) ? Armor.decodeAll(b) : b, unreadable, ENGINE, null);
	}

	/** Thrown when a key file holds a packet of another object type; {@link #read}
	carries the rings parsed before it. */
	public static final class UnexpectedObject extends PgpException {
		private static final long serialVersionUID = 1L;

		/** The unexpected packet's tag. */
		public final int tag;
		/** Everything parsed before it. */
		public final transient List<KeyRing> read = new ArrayList<>();

		UnexpectedObject(int tag) {
			super("unexpected packet " + tag + " in a key file");
			this.tag = tag;
		}
	}

	/** The keys of the requested kind from a binary stream, or from the first armored
	block holding any. For public keys a damaged block ends the search instead of
	failing. */
	public static List<KeyRing> readFirst(InputStream in, boolean wantSecret) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in);
		boolean[] stopped = wantSecret ? null : new boolean[1];
		if (!isText(b)) return ofKind(parse(b, null, FIRST, stopped), wantSecret);
		Armor.Blocks blocks = Armor.decodeEach(new BufferedInputStream(Armor.keyText(b)));
		try {
			while (blocks.nextBlock()) {
				List<KeyRing> l = ofKind(parse(blocks, null, FIRST, stopped), wantSecret);
				if (!l.isEmpty() || stopped != null && stopped[0]) return l;
			}
		} catch (PgpException x) {
			if (wantSecret) throw x;
		}
		return new ArrayList<>();
	}

	/** Reads a key file, armored block by block or binary; with {@code keyRing}, signatures
	and whole message objects between keys are passed over as well. A damaged packet ends
	the read with the keys found so far. */
	public static List<KeyRing> readKeyFile(InputStream in, List<byte[]> unreadable, boolean keyRing) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in);
		boolean[] stopped = new boolean[1];
		int objects = keyRing ? PARSE : LOAD;
		if (!isText(b)) return parse(b, unreadable, objects, stopped);
		List<KeyRing> out = new ArrayList<>();
		Armor.Blocks blocks = Armor.decodeEach(new BufferedInputStream(Armor.keyText(b)));
		try {
			while (!stopped[0] && blocks.nextBlock()) out.addAll(parse(blocks, unreadable, objects, stopped));
		} catch (UnexpectedObject x) {
			// Rings read from earlier blocks go with the exception
			x.read.addAll(0, out);
			throw x;
		} catch (PgpException ignored) {
			// A damaged block ends the read; what was found so far is returned
		}
		return out;
	}

	/** Reads a binary key file, passing over other objects between keys; damage is thrown. */
	public static List<KeyRing> readBinaryKeyFile(InputStream in, List<byte[]> unreadable) throws IOException {
		return parse(new BufferedInputStream(in), unreadable, PARSE, null);
	}

	/** Reads every key in a binary stream, or in each armored block to the end of the text. */
	public static List<KeyRing> readKeyPairFile(InputStream in) throws IOException {
		BufferedInputStream b = new BufferedInputStream(in);
		if (!isText(b)) return parse(b, null, ENGINE, null);
		List<KeyRing> out = new ArrayList<>();
		Armor.Blocks blocks = Armor.decodeEachToEnd(b);
		while (blocks.nextBlock()) out.addAll(parse(blocks, null, ENGINE, null));
		return out;
	}

	private static List<KeyRing> ofKind(List<KeyRing> rings, boolean wantSecret) {
		List<KeyRing> l = new ArrayList<>();
		for (KeyRing r : rings) if (r.secret == wantSecret) l.add(r);
		return l;
	}

	private static boolean isText(BufferedInputStream b) throws IOException {
		b.mark(64);
		byte[] head = new byte[64];
		int n = b.readNBytes(head, 0, 64);
		b.reset();
		return Armor.isText(head, n);
	}

	private static List<KeyRing> parse(InputStream src, List<byte[]> unreadable,
	                                   int objects, boolean[] stopped) throws IOException {
		List<KeyRing> out = new ArrayList<>();
		boolean[] open = new boolean[1]; // the packet being read belongs to a key
		KeyRing[] cur = new KeyRing[1]; // the ring being read
		try {
			parse(new PushbackInputStream(src, 1), unreadable, objects, out, open, cur);
		} catch (UnexpectedObject x) {
			// Rings read before the unexpected packet go with the exception
			x.read.addAll(out);
			throw x;
		} catch (PgpException | EOFException x) {
			// With stopped given, a damaged packet ends the read and a ring it cut short
			// is dropped
			if (stopped == null) throw x;
			stopped[0] = true;
			if (open[0] && cur[0] != null && !out.isEmpty() && out.get(out.size() - 1) == cur[0])
				out.remove(out.size() - 1);
		}
		return out;
	}

	/** Does this header start a packet belonging to a key already begun (signature, trust,
	user ID, user attribute, subkey)? Either header format. */
	private static boolean ofRing(int h) {
		int tag = (h & 0x40) != 0 ? h & 0x3f : (h >>> 2) & 0x0f;
		return tag == 2 || tag == 12 || tag == 13 || tag == 17 || tag == 14 || tag == 7;
	}

	/** Whether a packet outside any key is passed over rather than refused: always when
	reading the first key, one-pass signatures and experimental packets always, and
	signatures and message packets too when reading a key ring. */
	private static boolean passedOver(int objects, int tag) {
		if (objects == FIRST || tag == 4 || tag >= 60) return true;
		return objects == PARSE && (tag == 2 || tag == 1 || tag == 3 || tag == 18 || tag == 20);
	}

	/** A packet of a known OpenPGP object other than a key. */
	private static boolean anObject(int tag) {
		return tag == 1 || tag == 3 || tag == 4 || tag == 8 || tag == 9
				|| tag == 10 || tag == 11 || tag == 18 || tag == 20 || tag == 21 || tag >= 60;
	}

	private static void parse(PushbackInputStream src, List<byte[]> unreadable,
	                          int objects, List<KeyRing> out,
	                          boolean[] open, KeyRing[] cur) throws IOException {
		KeyRing cur2 = null; // the ring whose signatures are accumulating
		Object last = null; // KeyRing, UserId, or Subkey, to attach the next signature to
		ByteArrayOutputStream skipped = null;
		boolean skipPrimary = false; // the skipped run began with a primary key
		for (;;) {
			cur[0] = cur2;
			open[0] = true;
			int h = src.read();
			if (h < 0) break;
			src.unread(h);
			open[0] = ofRing(h);
			Packets.Packet p = Packets.read(src);
			byte[] body = p.bytes(16 * 1024 * 1024);
			boolean keyPacket = p.tag == 6 || p.tag == 5;
			boolean subkeyPacket = p.tag == 14 || p.tag == 7;
			// A skipped run ends at the next primary key, or, when a subkey was skipped,
			// at the next subkey or user ID
			if (skipped != null && (keyPacket || (!skipPrimary && (subkeyPacket
					|| p.tag == 13 || p.tag == 17)))) {
				if (skipPrimary) { if (unreadable != null) addUnreadable(unreadable, skipped.toByteArray()); }
				else addUnreadable(cur2.unreadable, skipped.toByteArray());
				skipped = null;
			}
			if (skipped != null) {
				if (p.tag != 12) skipped.write(p.raw(body)); // trust packets are not kept
				continue;
			}
			boolean ringPacket = keyPacket || subkeyPacket || p.tag == 13
					|| p.tag == 17 || p.tag == 2 || p.tag == 12;
			if (objects != ENGINE && !ringPacket) {
				// Packets outside a key are refused or passed over, and close the current key
				if (objects != FIRST && !anObject(p.tag)) throw new PgpException("unknown object in stream " + p.tag);
				if (!passedOver(objects, p.tag)) throw new UnexpectedObject(p.tag);
				cur2 = null; last = null;
				continue;
			}
			switch (p.tag) {
				case 5:
				case 6: {
					try {
						cur2 = new KeyRing(p.tag == 5 ? PgpKey.parseSecret(body)
								: PgpKey.parsePublic(body), p.tag == 5);
					} catch (IOException x) {
						// An unparsable key is kept verbatim with its packets up to the next key
						cur2 = null; last = null;
						skipped = new ByteArrayOutputStream();
						skipped.write(p.raw(body));
						skipPrimary = true;
						continue;
					}
					if (objects != ENGINE && !cur2.primary.isKnownAlgorithm())
						throw new PgpException("unknown PGP public key algorithm encountered: " + cur2.primary.algorithm);
					out.add(cur2);
					last = cur2;
					break;
				}
				case 14:
				case 7: {
					if (cur2 == null) throw new PgpException("subkey without a primary key");
					Subkey s;
					try {
						s = new Subkey(p.tag == 7 ? PgpKey.parseSecret(body)
								: PgpKey.parsePublic(body));
					} catch (IOException x) {
						last = null;
						skipped = new ByteArrayOutputStream();
						skipped.write(p.raw(body));
						skipPrimary = false;
						continue;
					}
					if (objects != ENGINE && !s.key.isKnownAlgorithm())
						throw new PgpException("unknown PGP public key algorithm encountered: " + s.key.algorithm);
					cur2.subkeys.add(s);
					last = s;
					break;
				}
				case 13:
				case 17: {
					if (cur2 == null) throw new PgpException("user ID without a primary key");
					UserId u = new UserId(body, p.tag == 17);
					cur2.userIds.add(u);
					last = u;
					break;
				}
				case 2: {
					// A signature outside a key is treated like any other packet outside a key
					if (cur2 == null && objects != ENGINE) {
						if (!passedOver(objects, p.tag)) throw new UnexpectedObject(p.tag);
						break;
					}
					if (cur2 == null) throw new PgpException("signature without a key");
					PgpSignature sig;
					try { sig = PgpSignature.parse(body); } catch (PgpException x) { break; } // unparsable signatures are dropped
					if (objects != ENGINE) {
						sig.checkSubpackets();
					}
					if (last instanceof KeyRing) ((KeyRing) last).direct.add(sig);
					else if (last instanceof UserId) ((UserId) last).sigs.add(sig);
					else if (last instanceof Subkey) ((Subkey) last).sigs.add(sig);
					break;
				}
				default:
					break;
			}
		}
		if (skipped != null) {
			if (skipPrimary) { if (unreadable != null) addUnreadable(unreadable, skipped.toByteArray()); }
			else addUnreadable(cur2.unreadable, skipped.toByteArray());
		}
	}

	/** Writes the ring as a packet stream, with secret packets when {@code secretPackets} and this ring is secret. */
	public void write(OutputStream out, boolean secretPackets) throws IOException {
		boolean sec = secretPackets && secret;
		Packets.packet(out, sec ? 5 : 6,
				sec ? primary.getSecretBody() : primary.getPublicBody());
		for (PgpSignature s : direct) Packets.packet(out, 2, s.encode());
		for (UserId u : userIds) {
			Packets.packet(out, u.attribute ? 17 : 13, u.data);
			for (PgpSignature s : u.sigs) Packets.packet(out, 2, s.encode());
		}
		for (Subkey s : subkeys) {
			boolean ss = sec && s.key.hasSecret();
			Packets.packet(out, ss ? 7 : 14,
					ss ? s.key.getSecretBody() : s.key.getPublicBody());
			for (PgpSignature sig : s.sigs) Packets.packet(out, 2, sig.encode());
		}
		// Unparsed packets go back verbatim, except secret subkeys in a public export
		for (byte[] raw : unreadable) if (sec || rawTag(raw) != 7) out.write(raw);
	}

	/** Tag of a packet's raw bytes, in either header format. */
	private static int rawTag(byte[] raw) {
		int h = raw[0] & 0xff;
		return (h & 0x40) != 0 ? h & 0x3f : (h >>> 2) & 0x0f;
	}

	/** The ring's packet stream as bytes. */
	public byte[] encoded(boolean secretPackets) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		write(b, secretPackets);
		return b.toByteArray();
	}

	/** The ring as armored text (public or private key block per {@code secretPackets}). */
	public String armored(boolean secretPackets, String version) throws IOException {
		return Armor.armor(encoded(secretPackets),
				secretPackets && secret ? "PGP PRIVATE KEY BLOCK" : "PGP PUBLIC KEY BLOCK", version);
	}

	/** The public half of this ring. */
	public KeyRing publicRing() throws IOException {
		return read(new ByteArrayInputStream(encoded(false))).get(0);
	}

	/** A separate copy, made by re-reading the encoded ring. */
	public KeyRing copy() throws IOException {
		return read(new ByteArrayInputStream(encoded(true))).get(0);
	}

	/** The public primary key with its direct signatures and user IDs, without subkeys. */
	public KeyRing primaryOnly() throws IOException {
		KeyRing r = new KeyRing(primary.publicOnly(), false);
		r.direct.addAll(direct);
		for (UserId u : userIds) {
			UserId c = new UserId(u.data, u.attribute);
			c.sigs.addAll(u.sigs);
			r.userIds.add(c);
		}
		return r;
	}

	/** A copy with {@code pub}'s direct signatures, user IDs and subkey signatures, keeping
	this ring's keys and secrets. */
	public KeyRing withPublicOf(KeyRing pub) throws IOException {
		if (pub.primary.getKeyId() != primary.getKeyId()) throw new PgpException("not the same key");
		KeyRing r = copy();
		KeyRing p = pub.copy();
		r.direct.clear(); r.direct.addAll(p.direct);
		r.userIds.clear(); r.userIds.addAll(p.userIds);
		for (Subkey s : r.subkeys) {
			for (Subkey ps : p.subkeys) if (ps.key.getKeyId() == s.key.getKeyId()) {
				s.sigs.clear(); s.sigs.addAll(ps.sigs);
			}
		}
		return r;
	}

	private boolean selfSigOk(PgpSignature s, byte[] digest) throws IOException {
		return (s.getIssuerKeyId() == 0 || s.getIssuerKeyId() == primary.getKeyId())
				&& s.verify(primary, digest);
	}

	/** The newest valid certification on {@code u} by the primary, or null. */
	PgpSignature selfCert(UserId u) throws IOException {
		PgpSignature best = null;
		for (PgpSignature s : u.sigs) {
			if (s.type < 0x10 || s.type > 0x13) continue;
			if (s.getIssuerKeyId() != 0 && s.getIssuerKeyId() != primary.getKeyId()) continue;
			if (best != null && s.getCreationTime() <= best.getCreationTime()) continue;
			try { if (selfSigOk(s, s.digestForUserId(primary, u.data, u.attribute))) best = s; }
			catch (PgpException ignored) { /* this copy is unparseable; another may verify */ }
		}
		return best;
	}

	/** Is {@code u} revoked by a valid 0x30 on it not older than the certification {@code cert}? */
	boolean userIdRevoked(UserId u, PgpSignature cert) throws IOException {
		for (PgpSignature s : u.sigs) {
			if (s.type != 0x30) continue;
			if (cert != null && s.getCreationTime() < cert.getCreationTime()) continue;
			try { if (selfSigOk(s, s.digestForUserId(primary, u.data, u.attribute))) return true; }
			catch (PgpException ignored) { /* unparseable */ }
		}
		return false;
	}

	/** The primary user ID: the most recent certification carrying a true Primary User
	ID subpacket, then the first ID that certifies, then the first user ID. */
	public UserId primaryUserId() throws IOException {
		UserId first = null, firstValid = null, marked = null;
		long markedTime = -1;
		for (UserId u : userIds) {
			if (u.attribute) continue;
			if (first == null) first = u;
			PgpSignature c = selfCert(u);
			if (c == null || userIdRevoked(u, c)) continue; // a revoked identity isn't usable
			if (firstValid == null) firstValid = u;
			if (c.isPrimaryUserId() && c.getCreationTime() > markedTime) {
				marked = u; markedTime = c.getCreationTime();
			}
		}
		return marked != null ? marked : firstValid != null ? firstValid : first;
	}

	/** The user IDs' texts, in listed order, without user attributes. */
	public List<String> userIdTexts() {
		List<String> l = new ArrayList<>();
		for (UserId u : userIds) if (!u.attribute) l.add(u.text());
		return l;
	}

	/** The primary user ID's valid certification, else the newest valid direct-key 0x1f. */
	public PgpSignature primarySelfSig() throws IOException {
		UserId u = primaryUserId();
		PgpSignature c = u == null ? null : selfCert(u);
		if (c != null) return c;
		PgpSignature best = null;
		for (PgpSignature s : direct) {
			if (s.type != 0x1f) continue;
			try {
				if (best == null || s.getCreationTime() > best.getCreationTime()) if (selfSigOk(s, s.digestForKey(primary))) best = s;
			} catch (PgpException ignored) { /* unparseable */ }
		}
		return best;
	}

	/** Seconds after creation until expiry, 0 = non-expiring: read from the primary
	self-signature. */
	public long expirationSeconds() throws IOException {
		PgpSignature s = primarySelfSig();
		return s == null ? 0 : s.getKeyExpiration();
	}

	/** Has the key expired as of {@code nowSeconds} (epoch seconds)? */
	public boolean isExpired(long nowSeconds) throws IOException {
		long e = expirationSeconds();
		return e != 0 && primary.created + e <= nowSeconds;
	}

	/** Is the primary key revoked, by verified direct-on-key 0x20? (User-ID and subkey
	revocations are not considered here.) */
	public boolean isRevoked() throws IOException {
		for (PgpSignature s : direct) {
			if (s.type != 0x20) continue;
			try { if (selfSigOk(s, s.digestForKey(primary))) return true; }
			catch (PgpException ignored) { /* unparseable */ }
		}
		return false;
	}

	/** Preference list of {@code subpacket} from the primary self-signature, empty if there
	is no self-signature. */
	public int[] preferred(int subpacket) throws IOException {
		PgpSignature s = primarySelfSig();
		return s == null ? new int[0] : s.getPreferred(subpacket);
	}

	/** The list of {@code subpacket} from the last v4 signature on the primary or its user
	IDs carrying it in the hashed area, unverified; empty if none does. */
	public int[] preferredAsElraLin(int subpacket) throws IOException {
		int[] found = new int[0];
		List<PgpSignature> all = new ArrayList<>(direct);
		for (UserId u : userIds) all.addAll(u.sigs);
		for (PgpSignature s : all) {
			if (s.version < 4) continue;
			for (byte[] sp : subpackets(s.getHashedSubpackets()))
				if ((sp[0] & 0x7f) == subpacket) {
					found = new int[sp.length - 1];
					for (int i = 1; i < sp.length; i++) found[i - 1] = sp[i] & 0xff;
					break; // a later signature carrying it replaces this one
				}
		}
		return found;
	}

	/** Newest valid subkey binding ({@code 0x18}) by the primary, or null. Where the flags
	say the key can sign, a valid embedded {@code 0x19} back signature is required. */
	PgpSignature binding(Subkey sk) throws IOException {
		PgpSignature best = null;
		for (PgpSignature s : sk.sigs) {
			if (s.type != 0x18 || (best != null && s.getCreationTime() <= best.getCreationTime())) continue;
			try {
				if (!selfSigOk(s, s.digestForSubkey(primary, sk.key))) continue;
				int flags = s.getKeyFlags();
				if (flags < 0 || (flags & 0x02) == 0) { best = s; continue; }
				PgpSignature b = s.getEmbedded();
				if (b != null && b.type == 0x19 && b.verify(sk.key, b.digestForSubkey(primary, sk.key)))
					best = s;
			} catch (PgpException ignored) { /* unparseable */ }
		}
		return best;
	}

	/** Is this subkey revoked, by a verified 0x28 on it from the primary? */
	boolean subkeyRevoked(Subkey sk) throws IOException {
		for (PgpSignature s : sk.sigs) {
			if (s.type != 0x28) continue;
			try { if (selfSigOk(s, s.digestForSubkey(primary, sk.key))) return true; }
			catch (PgpException ignored) { /* unparseable */ }
		}
		return false;
	}

	/** The encryption key to use at {@code now} (epoch seconds): the newest subkey with a
	valid encryption binding that is neither revoked nor expired, expiries ignored when
	{@code allowExpired}; else the primary when it can encrypt and its flags allow.
	{@code null} when nothing fits. */
	public PgpKey encryptionKey(long now, boolean allowExpired) throws IOException {
		return encryptionKey(now, allowExpired, false);
	}

	/** {@code allowRevoked} ignores revocations. */
	public PgpKey encryptionKey(long now, boolean allowExpired, boolean allowRevoked)
			throws IOException {
		return pick(now, allowExpired, allowRevoked, 0x0c, true, null);
	}

	/** The signing key to use at {@code now} (epoch seconds): the newest valid signing
	subkey, else the primary when it can sign and its flags allow. {@code null} when
	nothing fits. */
	public PgpKey signingKey(long now, boolean allowExpired) throws IOException {
		return signingKey(now, allowExpired, false);
	}

	public PgpKey signingKey(long now, boolean allowExpired, boolean allowRevoked) throws IOException {
		return signingKey(now, allowExpired, allowRevoked, null);
	}

	/** With {@code acceptable}, only keys it accepts are considered. */
	public PgpKey signingKey(long now, boolean allowExpired, boolean allowRevoked,
	                         Predicate<PgpKey> acceptable)
			throws IOException {
		return pick(now, allowExpired, allowRevoked, 0x02, false, acceptable);
	}

	private PgpKey pick(long now, boolean allowExpired, boolean allowRevoked,
	                    int wanted, boolean encrypt,
	                    Predicate<PgpKey> acceptable)
			throws IOException {
		if (!allowRevoked && isRevoked()) return null; // a revoked primary leaves nothing usable
		if (!allowExpired && isExpired(now)) return null; // and so does an expired one
		PgpKey best = null;
		for (Subkey sk : subkeys) {
			if ((encrypt ? !sk.key.canEncrypt() : !sk.key.canSign()) || !(acceptable == null || acceptable.test(sk.key))) continue;
			PgpSignature b = binding(sk);
			if (b == null || (!allowRevoked && subkeyRevoked(sk))) continue;
			int flags = b.getKeyFlags();
			if (flags >= 0 && (flags & wanted) == 0) continue;
			if (!allowExpired && b.getKeyExpiration() != 0
					&& sk.key.created + b.getKeyExpiration() <= now) continue;
			if (best == null || sk.key.created > best.created) best = sk.key;
		}
		if (best != null) return best;
		// No subkey fits: the primary, if its algorithm and its self-signature's flags allow
		if ((encrypt ? primary.canEncrypt() : primary.canSign()) && (acceptable == null || acceptable.test(primary))) {
			PgpSignature s = primarySelfSig();
			int flags = s == null ? -1 : s.getKeyFlags();
			if (flags < 0 || (flags & wanted) != 0) return primary;
		}
		return null;
	}

	/** The primary key or any subkey with this key id. */
	public PgpKey key(long id) {
		if (primary.getKeyId() == id) return primary;
		for (Subkey s : subkeys) if (s.key.getKeyId() == id) return s.key;
		return null;
	}

	/** All keys — primary first, then subkeys. */
	public List<PgpKey> keys() {
		List<PgpKey> l = new ArrayList<>();
		l.add(primary);
		for (Subkey s : subkeys) l.add(s.key);
		return l;
	}

	/** The primary and the subkeys with a valid binding. */
	public List<PgpKey> boundKeys() throws IOException {
		List<PgpKey> l = new ArrayList<>();
		l.add(primary);
		for (Subkey s : subkeys) if (binding(s) != null) l.add(s.key);
		return l;
	}

	/** {@code k}'s expiry as seconds after creation, 0 when none. v3 keys: their validity
	days. Primary: the newest valid self-signature with a key-expiration subpacket, trying
	0x13, 0x12, 0x11, 0x10 and then 0x1f in that order. Subkey: the largest expiration among
	its valid 0x18 bindings, a 0 always taking over. */
	public long legacyExpirationSeconds(PgpKey k) throws IOException {
		if (k.version <= 3) return (long) k.getV3ValidDays() * 86400L;
		if (k == primary) {
			int[] order = {0x13, 0x12, 0x11, 0x10, 0x1f};
			for (int type : order) {
				PgpSignature best = null;
				for (int i = -1; i < userIds.size(); i++) {
					UserId u = i < 0 ? null : userIds.get(i);
					for (PgpSignature s : u == null ? direct : u.sigs) {
						if (s.type != type || !s.hasKeyExpiration() || s.getIssuerKeyId() != primary.getKeyId()) continue;
						if (best != null && s.getCreationTime() <= best.getCreationTime()) continue;
						try {
							if (type != 0x1f && u == null) continue;
							if (selfSigOk(s, type == 0x1f ? s.digestForKey(primary)
									: s.digestForUserId(primary, u.data, u.attribute))) best = s;
						} catch (PgpException ignored) { /* unparseable */ }
					}
				}
				if (best != null) return best.getKeyExpiration();
			}
			return 0;
		}
		for (Subkey sk : subkeys) {
			if (sk.key != k) continue;
			long v = -1;
			for (PgpSignature s : sk.sigs) {
				if (s.type != 0x18 || !s.hasKeyExpiration()) continue;
				long e = s.getKeyExpiration();
				if (v == 0 || (e != 0 && e <= v)) continue;
				try { if (selfSigOk(s, s.digestForSubkey(primary, sk.key))) v = e; }
				catch (PgpException ignored) { /* unparseable */ }
			}
			return Math.max(0, v);
		}
		return 0;
	}

	/** {@code k}'s key flags from the primary self-signature or the subkey's valid binding;
	-1 when there are none. */
	public int keyFlags(PgpKey k) throws IOException {
		PgpSignature s = k == primary ? primarySelfSig() : null;
		for (Subkey sk : subkeys) if (sk.key == k) s = binding(sk);
		return s == null ? -1 : s.getKeyFlags();
	}

	/** May {@code k} verify signatures? Not for encryption-only algorithms, and not when
	any of its certifications (0x10-0x13 for the primary, 0x18 for a subkey) carries key
	flags without the sign bit. Signatures are not verified here. */
	public boolean isForVerification(PgpKey k) throws IOException {
		int a = k.algorithm;
		if (a == 2 || a == 16 || a == 18 || a == 20 || a == 21) return false;
		List<PgpSignature> sigs = new ArrayList<>();
		if (k == primary) {
			sigs.addAll(direct);
			for (UserId u : userIds) sigs.addAll(u.sigs);
		}
		for (Subkey s : subkeys) if (s.key == k) sigs.addAll(s.sigs);
		for (PgpSignature s : sigs) {
			boolean counts = k == primary ? (s.type >= 0x10 && s.type <= 0x13) : s.type == 0x18;
			int f = counts ? s.getKeyFlags() : -1;
			if (f >= 0 && (f & 0x02) == 0) return false;
		}
		return true;
	}

	/** Is {@code k} revoked: the primary by a direct-key revocation, a subkey by a subkey
	revocation? */
	public boolean isRevoked(PgpKey k) throws IOException {
		if (k == primary) return isRevoked();
		for (Subkey s : subkeys) if (s.key == k) return subkeyRevoked(s);
		return false;
	}

	/** Subpackets in a hashed or unhashed area, split verbatim (type octet + data) for
	later copying. Lengths follow OpenPGP's one-, two-, and five-octet rules. */
	static List<byte[]> subpackets(byte[] area) {
		List<byte[]> out = new ArrayList<>();
		for (int p = 0; p < area.length; ) {
			int first = area[p] & 0xff, len, hl;
			if (first < 192) { len = first; hl = 1; }
			else if (first < 255) {
				if (p + 1 >= area.length) break;
				len = ((first - 192) << 8) + (area[p + 1] & 0xff) + 192; hl = 2;
			} else {
				if (p + 4 >= area.length) break;
				len = ((area[p + 1] & 0xff) << 24) | ((area[p + 2] & 0xff) << 16)
						| ((area[p + 3] & 0xff) << 8) | (area[p + 4] & 0xff); hl = 5;
			}
			if (len < 1 || p + hl + len > area.length) break;
			out.add(Arrays.copyOfRange(area, p + hl, p + hl + len));
			p += hl + len;
		}
		return out;
	}

	/** The old signature's hashed subpackets verbatim, in their encoded order, without
	creation time, issuer, issuer fingerprint and the given types. */
	private List<byte[]> copyHashed(PgpSignature old, int... drop) throws IOException {
		List<byte[]> out = new ArrayList<>();
		outer:
		for (byte[] sp : subpackets(old == null ? new byte[0] : old.getHashedSubpackets())) {
			int t = sp[0] & 0x7f;
			if (t == 2 || t == 33 || t == 16) continue;
			for (int d : drop) if (t == d) continue outer;
			out.add(sp);
		}
		return out;
	}

	/** A v4 signature not yet signed — version, type, key algorithm, hash algorithm and the
	given subpacket areas. */
	static PgpSignature unsigned(int type, PgpKey signer, int hashAlgo,
	                             List<byte[]> hashed, List<byte[]> unhashed) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(new byte[]{4, (byte) type, (byte) signer.algorithm, (byte) hashAlgo});
		byte[] h = PgpSignature.subpacketArea(hashed), u = PgpSignature.subpacketArea(unhashed);
		Packets.u16(b, h.length); b.write(h);
		Packets.u16(b, u.length); b.write(u);
		b.write(new byte[]{0, 0}); // empty digest prefix
		return PgpSignature.parse(b.toByteArray());
	}

	/** An Issuer subpacket for {@code k}. */
	static byte[] issuer(PgpKey k) {
		long id = k.getKeyId();
		return PgpSignature.sp(16, (byte) (id >>> 56), (byte) (id >>> 48), (byte) (id >>> 40),
				(byte) (id >>> 32), (byte) (id >>> 24), (byte) (id >>> 16), (byte) (id >>> 8), (byte) id);
	}

	/** A subpacket copy flagged critical (type | 0x80). */
	static byte[] critical(byte[] sp) {
		byte[] c = sp.clone(); c[0] |= 0x80; return c;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** A positive user-ID certification (0x13) of {@code uid} by the primary with the given
	hashed subpackets, created now but never before the primary. */
	PgpSignature certify(PgpKey.Secret primarySecret, byte[] uid, List<byte[]> hashed,
	                     SecureRandom rnd) throws IOException {
		PgpSignature s = PgpSignature.start(0x13, primary, 8, hashed, Math.max(now(), primary.created));
		return s.sign(primary, primarySecret, s.digestForUserId(primary, uid, false), rnd);
	}

	/** A copy of this ring with its first user ID replaced by {@code newUserId}, certified
	with 0x13. Subpackets are taken from the old ID's last v4 certification carrying key
	flags; without one, only a creation time and an Issuer are written. The new ID is
	listed last. */
	public KeyRing withFirstUserIdReplaced(PgpKey.Secret primarySecret, String newUserId, int hashAlgo,
	                                       SecureRandom rnd) throws IOException {
		KeyRing r = copy();
		UserId old = null;
		for (UserId u : r.userIds) if (!u.attribute && old == null) old = u;
		List<byte[]> hashed = null, unhashed = null;
		if (old != null) {
			for (PgpSignature s : old.sigs) {
				if (s.version < 4) continue;
				List<byte[]> sps = subpackets(s.getHashedSubpackets());
				if (first(sps, 0x1b) == null) continue; // only certifications carrying key flags
				hashed = elraLinCopy(sps);
				unhashed = subpackets(unhashedArea(s));
			}
			r.userIds.remove(old);
		}
		if (hashed == null) {
			hashed = new ArrayList<>();
			hashed.add(critical(PgpSignature.sp32(2, Math.max(now(), primary.created))));
			unhashed = new ArrayList<>();
		}
		if (first(hashed, 16) == null && first(unhashed, 16) == null) unhashed.add(issuer(primary));
		byte[] uid = newUserId.getBytes(StandardCharsets.UTF_8);
		PgpSignature c = unsigned(0x13, primary, hashAlgo, hashed, unhashed);
		UserId u = new UserId(uid, false);
		u.sigs.add(c.sign(primary, primarySecret, c.digestForUserId(primary, uid, false), rnd));
		r.userIds.add(u);
		return r;
	}

	/** A parsed signature's unhashed area, verbatim. */
	static byte[] unhashedArea(PgpSignature s) throws IOException {
		byte[] b = s.encode();
		int hl = ((b[4] & 0xff) << 8) | (b[5] & 0xff);
		int ul = ((b[6 + hl] & 0xff) << 8) | (b[7 + hl] & 0xff);
		return Arrays.copyOfRange(b, 8 + hl, 8 + hl + ul);
	}

	/** The first subpacket of {@code type} (critical bit ignored), or null. */
	static byte[] first(List<byte[]> sps, int type) {
		for (byte[] sp : sps) if ((sp[0] & 0x7f) == type) return sp;
		return null;
	}

	/** The hashed subpackets rebuilt for a replacement certification: features' first
	octet, a non-zero issuer as critical, key flags, notations, compression, hash and
	symmetric preferences, creation time, a non-zero signature expiration, signer's user
	ID, primary user ID and a non-zero key expiration. */
	private static List<byte[]> elraLinCopy(List<byte[]> sps) {
		List<byte[]> out = new ArrayList<>();
		byte[] f = first(sps, 0x1e), is = first(sps, 16), kf = first(sps, 0x1b);
		if (f != null && f.length > 1) out.add(new byte[]{f[0], f[1]});
		if (is != null && is.length == 9 && !Arrays.equals(Arrays.copyOfRange(is, 1, 9), new byte[8]))
			out.add(critical(PgpSignature.sp(16, Arrays.copyOfRange(is, 1, 9))));
		int flags = 0;
		for (int i = 1; kf != null && i < kf.length && i <= 4; i++) flags |= (kf[i] & 0xff) << ((i - 1) * 8);
		if (flags > 0) {
			int n = 1;
			for (int i = 1; i < 4; i++) if (((flags >>> (i * 8)) & 0xff) != 0) n = i + 1; // trim trailing zeros
			byte[] d = new byte[n];
			for (int i = 0; i < n; i++) d[i] = (byte) (flags >>> (i * 8));
			out.add(PgpSignature.sp(0x1b, d));
		}
		for (byte[] sp : sps) { // notations: only the human-readable flag is kept
			if ((sp[0] & 0x7f) != 0x14 || sp.length < 9) continue;
			byte[] n = sp.clone(); n[1] &= (byte) 0x80; n[2] = 0; n[3] = 0; n[4] = 0;
			out.add(n);
		}
		for (int t : new int[]{0x16, 0x15, 0x0b}) { // compression, hash and symmetric preferences
			byte[] p = first(sps, t);
			if (p != null) out.add(PgpSignature.sp(t, Arrays.copyOfRange(p, 1, p.length)));
		}
		byte[] c = first(sps, 2);
		if (c != null) out.add(PgpSignature.sp(2, Arrays.copyOfRange(c, 1, c.length)));
		byte[] se = first(sps, 3);
		if (se != null && se.length == 5 && (se[1] | se[2] | se[3] | se[4]) != 0)
			out.add(PgpSignature.sp(3, Arrays.copyOfRange(se, 1, 5)));
		byte[] su = first(sps, 0x1c);
		if (su != null) out.add(PgpSignature.sp(0x1c, Arrays.copyOfRange(su, 1, su.length)));
		byte[] pu = first(sps, 0x19);
		if (pu != null && pu.length > 1 && pu[1] != 0) out.add(PgpSignature.sp(0x19, (byte) 1));
		byte[] ke = first(sps, 9);
		if (ke != null && ke.length == 5 && (ke[1] | ke[2] | ke[3] | ke[4]) != 0)
			out.add(PgpSignature.sp(9, Arrays.copyOfRange(ke, 1, 5)));
		return out;
	}

	/** Replaces the primary user ID in place: a new 0x13 for {@code newUserId} carrying the
	old certification's hashed subpackets, marked Primary User ID, inserted as the first user
	ID, with the old one removed. */
	public void changePrimaryUserId(PgpKey.Secret primarySecret, String newUserId,
	                                SecureRandom rnd) throws IOException {
		UserId old = primaryUserId();
		PgpSignature oldCert = old == null ? null : selfCert(old);
		List<byte[]> hashed = copyHashed(oldCert, 0x19);
		hashed.add(PgpSignature.sp(0x19, (byte) 1)); // Primary User ID
		byte[] uid = newUserId.getBytes(StandardCharsets.UTF_8);
		UserId u = new UserId(uid, false);
		u.sigs.add(certify(primarySecret, uid, hashed, rnd));
		if (old != null) userIds.remove(old);
		userIds.add(0, u);
	}

	/** Sets the key's lifetime, {@code newSeconds} after the primary's creation, 0 for none:
	every user ID with a valid, unrevoked certification is re-certified with it, and every
	validly bound, unrevoked subkey that is still live or reaches the primary's current
	expiration is re-bound to end with the primary. Other subpackets are kept. */
	public void setExpiration(PgpKey.Secret primarySecret, long newSeconds,
	                          SecureRandom rnd) throws IOException {
		setExpiration(primarySecret, newSeconds, null, rnd);
	}

	/** As {@link #setExpiration(PgpKey.Secret, long, SecureRandom)}, also taking valid user
	IDs and the signatures from {@code other}, a copy of the same key, into account. */
	public void setExpiration(PgpKey.Secret primarySecret, long newSeconds, KeyRing other,
	                          SecureRandom rnd) throws IOException {
		if (other != null && other.primary.getKeyId() != primary.getKeyId()) throw new PgpException("not the same key");
		if (other != null) for (UserId o : other.userIds) {
			if (o.attribute) continue;
			boolean have = false;
			for (UserId u : userIds) have |= !u.attribute && Arrays.equals(u.data, o.data);
			if (have) continue;
			PgpSignature c = selfCert(o);
			if (c != null && !userIdRevoked(o, c)) { UserId u = new UserId(o.data, false); u.sigs.addAll(o.sigs); userIds.add(u); }
		}
		long now = now();
		long oldSeconds = expirationSeconds();
		long primaryEnd = oldSeconds == 0 ? Long.MAX_VALUE : primary.created + oldSeconds; // current end of the primary
		List<Object[]> extend = new ArrayList<>(); // subkeys needing new bindings
		for (Subkey sk : subkeys) {
			Subkey both = joined(sk, other);
			PgpSignature b = binding(both);
			if (b == null || subkeyRevoked(both)) continue;
			long end = b.getKeyExpiration() == 0 ? Long.MAX_VALUE : sk.key.created + b.getKeyExpiration();
			if (end <= now && end < primaryEnd) continue; // expired before the primary: left as is
			extend.add(new Object[]{sk, b});
		}
		for (UserId u : userIds) {
			if (u.attribute) continue;
			UserId both = joined(u, other);
			PgpSignature c = selfCert(both);
			if (c == null || userIdRevoked(both, c)) continue; // a revoked identity stays as it is
			List<byte[]> hashed = copyHashed(c, 9);
			hashed.add(PgpSignature.sp32(9, Math.max(0, newSeconds)));
			PgpSignature s = PgpSignature.start(0x13, primary, 8, hashed, Math.max(now, c.getCreationTime() + 1));
			u.sigs.add(s.sign(primary, primarySecret, s.digestForUserId(primary, u.data, false), rnd));
		}
		for (Object[] e : extend) {
			Subkey sk = (Subkey) e[0]; PgpSignature b = (PgpSignature) e[1];
			List<byte[]> hashed = copyHashed(b, 9);
			long end = primary.created + newSeconds; // the primary's new end, as an absolute time
			hashed.add(PgpSignature.sp32(9, newSeconds <= 0 ? 0 : Math.max(1, end - sk.key.created)));
			PgpSignature s = PgpSignature.start(0x18, primary, 8, hashed, Math.max(now, b.getCreationTime() + 1));
			PgpSignature signed = s.sign(primary, primarySecret, s.digestForSubkey(primary, sk.key), rnd);
			PgpSignature back = b.getEmbedded(); // keep the binding's back signature
			if (back != null) signed = signed.withEmbedded(back);
			sk.sigs.add(signed);
		}
	}

	/** {@code u} with {@code other}'s signatures on the same identity added, as a new object. */
	private static UserId joined(UserId u, KeyRing other) {
		if (other == null) return u;
		UserId j = new UserId(u.data, u.attribute); j.sigs.addAll(u.sigs);
		for (UserId o : other.userIds) if (o.attribute == u.attribute && Arrays.equals(o.data, u.data)) j.sigs.addAll(o.sigs);
		return j;
	}

	/** {@code sk} with {@code other}'s signatures on the same subkey added, as a new object. */
	private static Subkey joined(Subkey sk, KeyRing other) {
		if (other == null) return sk;
		Subkey j = new Subkey(sk.key); j.sigs.addAll(sk.sigs);
		for (Subkey o : other.subkeys) if (o.key.getKeyId() == sk.key.getKeyId()) j.sigs.addAll(o.sigs);
		return j;
	}

	/** Re-locks every usable secret with a new password. */
	public void changePassword(char[] oldPassword, char[] newPassword,
	                           SecureRandom rnd) throws IOException {
		if (!secret) throw new PgpException("not a secret key");
		List<PgpKey> all = keys();
		List<PgpKey.Secret> secrets = new ArrayList<>();
		for (PgpKey k : all) secrets.add(k.isSecretUsable() ? k.unlock(oldPassword) : null);
		for (int i = 0; i < all.size(); i++)
			if (secrets.get(i) != null) all.get(i).setSecret(secrets.get(i), newPassword, rnd);
	}

	/** Generates an RSA v4 key ring for {@code userId}: a primary that signs and certifies
	(flags 0x03) and an RSA encryption subkey (0x0c). {@code
	prefSymmetric}/{@code prefHash}/{@code prefCompression} are the preference algorithm
	ids for the self-signature. */
	public static KeyRing generateRsa(int bits, String userId, char[] password,
	                                  int[] prefSymmetric, int[] prefHash, int[] prefCompression,
	                                  long expirationSeconds, SecureRandom rnd)
			throws IOException {
		try {
			long created = now();
			Object[] p = PkCrypto.generateRsa(bits, rnd), e = PkCrypto.generateRsa(bits, rnd);
			return assemble(PgpKey.create(4, created, 0x01, (byte[]) p[0]), (PgpKey.Secret) p[1],
					PgpKey.create(4, created, 0x01, (byte[]) e[0]), (PgpKey.Secret) e[1],
					userId, password, prefSymmetric, prefHash, prefCompression,
					expirationSeconds, rnd);
		} catch (GeneralSecurityException x) {
			throw new PgpException("key generation failed: " + x, x);
		}
	}

	/** Generates an ECDSA signing key with an ECDH encryption subkey on {@code curve}. */
	public static KeyRing generateEc(EcCurves.Curve curve, String userId, char[] password,
	                                 int[] prefSymmetric, int[] prefHash, int[] prefCompression,
	                                 long expirationSeconds, SecureRandom rnd)
			throws IOException {
		try {
			long created = now();
			Object[] p = PkCrypto.generateEc(curve, true, rnd), e = PkCrypto.generateEc(curve, false, rnd);
			return assemble(PgpKey.create(4, created, 19, (byte[]) p[0]), (PgpKey.Secret) p[1],
					PgpKey.create(4, created, 18, (byte[]) e[0]), (PgpKey.Secret) e[1],
					userId, password, prefSymmetric, prefHash, prefCompression,
					expirationSeconds, rnd);
		} catch (GeneralSecurityException x) {
			throw new PgpException("key generation failed: " + x, x);
		}
	}

	/** Generates a single RSA key that signs and certifies (flags 0x03), with no encryption
	subkey. */
	public static KeyRing generateRsaSignOnly(int bits, String userId, char[] password,
	                                          int[] prefSymmetric, int[] prefHash,
	                                          int[] prefCompression, long expirationSeconds,
	                                          SecureRandom rnd)
			throws IOException {
		try {
			long created = now();
			Object[] p = PkCrypto.generateRsa(bits, rnd);
			return assemble(PgpKey.create(4, created, 0x01, (byte[]) p[0]), (PgpKey.Secret) p[1], null, null,
					userId, password, prefSymmetric, prefHash, prefCompression,
					expirationSeconds, rnd);
		} catch (GeneralSecurityException x) {
			throw new PgpException("key generation failed: " + x, x);
		}
	}

	/** Curve25519 generation — EdDSA signing key (algo 22) + X25519 encryption subkey
	(algo 18). */
	public static KeyRing generate25519(String userId, char[] password, int[] prefSymmetric,
	                                    int[] prefHash, int[] prefCompression, long expirationSeconds,
	                                    SecureRandom rnd) throws IOException {
		try {
			long created = now();
			Object[] p = PkCrypto.generate25519(true, rnd), e = PkCrypto.generate25519(false, rnd);
			return assemble(PgpKey.create(4, created, 22, (byte[]) p[0]), (PgpKey.Secret) p[1],
					PgpKey.create(4, created, 18, (byte[]) e[0]), (PgpKey.Secret) e[1],
					userId, password, prefSymmetric, prefHash, prefCompression,
					expirationSeconds, rnd);
		} catch (GeneralSecurityException x) {
			throw new PgpException("key generation failed: " + x, x);
		}
	}

	/** Assembles a generated ring — primary + optional encryption subkey — signing (1) a
	0x13 self-signature on the user id with flags 0x03, the given preferences, Features
	and Primary User ID, and (2) a subkey binding with flags 0x0c and the same
	preferences; both carry the expiration when positive. Every secret is then locked
	under {@code password}. {@code sub}/{@code ss} are null for a signing-only key. */
	private static KeyRing assemble(PgpKey primary, PgpKey.Secret ps, PgpKey sub, PgpKey.Secret ss,
	                                String userId, char[] password, int[] prefSymmetric,
	                                int[] prefHash, int[] prefCompression, long expirationSeconds,
	                                SecureRandom rnd)
			throws IOException {
		KeyRing r = new KeyRing(primary, true);
		long created = primary.created;
		List<byte[]> unhashed = new ArrayList<>();
		unhashed.add(issuer(primary));
		List<byte[]> hashed = new ArrayList<>();
		hashed.add(critical(PgpSignature.sp32(2, created)));
		if (expirationSeconds > 0) hashed.add(PgpSignature.sp32(9, expirationSeconds));
		hashed.add(PgpSignature.sp(0x1b, (byte) 0x03)); // Certify | Sign
		hashed.add(PgpSignature.sp(0x0b, bytes(prefSymmetric)));
		hashed.add(PgpSignature.sp(0x15, bytes(prefHash)));
		hashed.add(PgpSignature.sp(0x16, bytes(prefCompression)));
		hashed.add(PgpSignature.sp(0x1e, (byte) 0x01)); // Features: Modification Detection
		hashed.add(PgpSignature.sp(0x19, (byte) 0x01)); // Primary User ID
		byte[] uid = userId.getBytes(StandardCharsets.UTF_8);
		UserId u = new UserId(uid, false);
		// Hash algorithm for the certifications, chosen for the key by PgpFips
		int certHash = PgpFips.hashForKey(primary, 8);
		PgpSignature c = unsigned(0x13, primary, certHash, hashed, unhashed);
		u.sigs.add(c.sign(primary, ps, c.digestForUserId(primary, uid, false), rnd));
		r.userIds.add(u);
		if (sub == null) { // signing only: certify/sign primary, no encryption subkey
			primary.setSecret(ps, password, rnd);
			return r;
		}

		List<byte[]> bh = new ArrayList<>();
		bh.add(critical(PgpSignature.sp32(2, created)));
		bh.add(PgpSignature.sp(0x1b, (byte) 0x0c)); // Encrypt Storage | Communications
		if (expirationSeconds > 0) bh.add(PgpSignature.sp32(9, expirationSeconds));
		bh.add(PgpSignature.sp(0x0b, bytes(prefSymmetric)));
		bh.add(PgpSignature.sp(0x15, bytes(prefHash)));
		bh.add(PgpSignature.sp(0x16, bytes(prefCompression)));
		PgpSignature b = unsigned(0x18, primary, certHash, bh, unhashed);
		Subkey sk = new Subkey(sub);
		sk.sigs.add(b.sign(primary, ps, b.digestForSubkey(primary, sub), rnd));
		r.subkeys.add(sk);
		primary.setSecret(ps, password, rnd);
		sub.setSecret(ss, password, rnd);
		return r;
	}

	private static byte[] bytes(int[] v) {
		byte[] b = new byte[v == null ? 0 : v.length];
		for (int i = 0; i < b.length; i++) b[i] = (byte) v[i];
		return b;
	}

	/** Merges {@code other} (the same primary key) into this ring, adding the signatures,
	user IDs, subkeys and unreadable packets this copy lacks. Existing keys are untouched. */
	public void merge(KeyRing other) throws IOException {
		if (other.primary.getKeyId() != primary.getKeyId()) throw new PgpException("not the same key");
		for (PgpSignature s : other.direct) if (!contains(direct, s)) direct.add(s);
		for (byte[] raw : other.unreadable) addUnreadable(unreadable, raw);
		for (UserId ou : other.userIds) {
			UserId mine = null;
			for (UserId u : userIds) if (u.attribute == ou.attribute && Arrays.equals(u.data, ou.data)) mine = u;
			if (mine == null) { userIds.add(ou); continue; }
			for (PgpSignature s : ou.sigs) if (!contains(mine.sigs, s)) mine.sigs.add(s);
		}
		for (Subkey os : other.subkeys) {
			Subkey mine = null;
			for (Subkey s : subkeys) if (s.key.getKeyId() == os.key.getKeyId()) mine = s;
			if (mine == null) { subkeys.add(os); continue; }
			for (PgpSignature s : os.sigs) if (!contains(mine.sigs, s)) mine.sigs.add(s);
		}
	}

	private static boolean contains(List<PgpSignature> list, PgpSignature s) throws IOException {
		byte[] e = s.encode();
		for (PgpSignature x : list) if (Arrays.equals(x.encode(), e)) return true;
		return false;
	}

	/** Adds {@code raw} to {@code to} unless already there. When an entry parses into
	sections starting with the same packet as {@code raw}'s, the two are merged section by
	section into that entry instead. */
	public static void addUnreadable(List<byte[]> to, byte[] raw) throws IOException {
		List<List<byte[]>> add = parts(raw);
		for (int i = 0; i < to.size(); i++) {
			if (Arrays.equals(to.get(i), raw)) return;
			List<List<byte[]>> have = parts(to.get(i));
			if (add == null || have == null || !Arrays.equals(have.get(0).get(0), add.get(0).get(0))) continue;
			for (List<byte[]> part : add) {
				List<byte[]> mine = null;
				for (List<byte[]> h : have) if (Arrays.equals(h.get(0), part.get(0))) mine = h;
				if (mine == null) {
					// a new subkey goes at the end, any other section before the first subkey
					int at = have.size();
					if (!isSubkey(part.get(0))) for (at = 1; at < have.size() && !isSubkey(have.get(at).get(0)); at++);
					have.add(at, part);
					continue;
				}
				for (byte[] packet : part) { // packets the section lacks, appended at its end
					boolean known = false;
					for (byte[] x : mine) known |= Arrays.equals(x, packet);
					if (!known) mine.add(packet);
				}
			}
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (List<byte[]> h : have) for (byte[] packet : h) b.write(packet);
			to.set(i, b.toByteArray());
			return;
		}
		to.add(raw);
	}

	/** {@code raw} split into one packet list per section — each key, subkey, user ID or
	user attribute packet starts one, signatures attach to the section in progress — or
	null when it doesn't parse or is empty. */
	private static List<List<byte[]>> parts(byte[] raw) {
		List<List<byte[]>> out = new ArrayList<>();
		try {
			InputStream in = new ByteArrayInputStream(raw);
			for (Packets.Packet p; (p = Packets.read(in)) != null;) {
				byte[] packet = p.raw(p.bytes(raw.length));
				boolean starts = p.tag == 6 || p.tag == 5
						|| isSubkey(packet) || p.tag == 13 || p.tag == 17;
				if (starts || out.isEmpty()) out.add(new ArrayList<>());
				out.get(out.size() - 1).add(packet);
			}
		} catch (IOException ignored) {
			return null;
		}
		return out.isEmpty() ? null : out;
	}

	private static boolean isSubkey(byte[] packet) {
		int t = rawTag(packet);
		return t == 14 || t == 7;
	}

	/** Removes the user ID {@code text} (and its certifications). Returns whether it was found. */
	public boolean removeUserId(String text) {
		return userIds.removeIf(u -> !u.attribute && u.text().equals(text));
	}

	@Override
	public String toString() {
		try {
			UserId u = primaryUserId();
			return primary + (u == null ? "" : " " + u.text());
		} catch (IOException x) {
			return primary.toString();
		}
	}
}
