/*
 * Wraps an OpenPGP engine in a configurable API that encrypts, signs and encrypts, decrypts and
 * verifies streams. To encrypt, recipient() picks one key from each key source, the configured
 * cipher, compression and hash lists are matched against a single recipient's preferences, and the
 * data is streamed through PgpMessages.encrypt using the Options built here. To decrypt, the
 * engine gets key and verification sources that load lazily; its failure reasons are mapped to the
 * library's exception types and the plaintext is copied out. Clear-signed input is detected by
 * peeking ahead and verified on its own path. The setting fields are read on each call, so a
 * change affects later calls only.
 */
package com.branevik.utils.pgp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.openpgp.Aead;
import com.branevik.utils.openpgp.Armor;
import com.branevik.utils.openpgp.Ciphers;
import com.branevik.utils.openpgp.Hashes;
import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.Packets;
import com.branevik.utils.openpgp.PgpException;
import com.branevik.utils.openpgp.PgpFips;
import com.branevik.utils.openpgp.PgpKey;
import com.branevik.utils.openpgp.PgpMessages;
import com.branevik.utils.openpgp.PgpSignature;
import com.branevik.utils.pgp.exceptions.DetachedSignatureException;
import com.branevik.utils.pgp.exceptions.FileIsEncryptedException;
import com.branevik.utils.pgp.exceptions.FileIsPBEEncryptedException;
import com.branevik.utils.pgp.exceptions.IntegrityCheckException;
import com.branevik.utils.pgp.exceptions.KeyIsExpiredException;
import com.branevik.utils.pgp.exceptions.KeyIsRevokedException;
import com.branevik.utils.pgp.exceptions.NoPrivateKeyFoundException;
import com.branevik.utils.pgp.exceptions.NoPublicKeyFoundException;
import com.branevik.utils.pgp.exceptions.NonPGPDataException;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;
import com.branevik.utils.pgp.exceptions.WrongPrivateKeyException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The public PGPLib API, implemented on top of the in-repo OpenPGP engine. */
public class PGPLib {
	/**
	 * Configured algorithm ids in order of preference; each starts as a one-element default list
	 * and a setter replaces the whole list. encryptMany and encryptStreamPBE read the first
	 * element of cypher and compression, so these lists are expected to be non-empty.
	 */
	private List<Integer> cypher = ids(9);
	private List<Integer> compression = ids(1);
	private List<Integer> hash = ids(8);
	/**
	 * The first two relax key selection in recipient() and signer();
	 * overrideKeyAlgorithmPreferences makes the configured order win over the recipient's
	 * preferences in select().
	 */
	private boolean useExpiredKeys = false, useRevokedKeys = false, overrideKeyAlgorithmPreferences = false;
	/**
	 * Passed to the engine as the armor version text by options(); getAsciiVersionHeader adds the
	 * "Version: " prefix only when reporting it.
	 */
	private String asciiVersionHeader = "BraneVik OpenPGP";
	/**
	 * Fallback wrong-password text, used by keyPasswordText when the engine's message does not
	 * itself start with "checksum mismatch".
	 */
	private static final String WRONG_KEY_PASSWORD = "checksum mismatch in checksum of 20 bytes";

	/**
	 * Returns a new mutable list per call, so each instance starts with its own default list.
	 */
	private static List<Integer> ids(int id) {
		List<Integer> l = new ArrayList<Integer>();
		l.add(id);
		return l;
	};

	/**
	 * The parsed list replaces the old one entirely; nothing is merged.
	 */
	public void setCypher(String cypher) {
		this.cypher = CypherAlgorithm.list(cypher);
	}

	/**
	 * Joins the names with commas and no spaces, in configured order.
	 */
	public String getCypher() {
		StringBuilder sb = new StringBuilder();
		for (Integer id : cypher) {
			sb.append(sb.length() == 0 ? "" : ",").append(CypherAlgorithm.name(id));
		}
		return sb.toString();
	}

	public void setCompression(String compression) {
		this.compression = CompressionAlgorithm.list(compression);
	}

	public String getCompression() {
		StringBuilder sb = new StringBuilder();
		for (Integer id : compression) {
			sb.append(sb.length() == 0 ? "" : ",").append(CompressionAlgorithm.name(id));
		}
		return sb.toString();
	}

	public void setHash(String hash) {
		this.hash = HashAlgorithm.list(hash);
	}

	/**
	 * Reports only the first, most preferred hash; an empty list gives "".
	 */
	public String getHash() {
		return hash.isEmpty() ? "" : HashAlgorithm.name(hash.get(0));
	}

	public void setUseExpiredKeys(boolean b) {
		useExpiredKeys = b;
	}

	public boolean isUseExpiredKeys() {
		return useExpiredKeys;
	}

	public void setUseRevokedKeys(boolean b) {
		useRevokedKeys = b;
	}

	public boolean isUseRevokedKeys() {
		return useRevokedKeys;
	}

	public void setOverrideKeyAlgorithmPreferences(boolean b) {
		overrideKeyAlgorithmPreferences = b;
	}

	public boolean isOverrideKeyAlgorithmPreferences() {
		return overrideKeyAlgorithmPreferences;
	}

	public void setAsciiVersionHeader(String header) {
		asciiVersionHeader = header;
	}

	public String getAsciiVersionHeader() {
		return "Version: " + asciiVersionHeader;
	}

	/**
	 * Seconds since the epoch; options() stores it as the literal data modification time.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	// =================================================================== selection by key ring

	private static final class Recipient {
		/**
		 * The ring that supplies algorithm preferences, and the encryption key chosen from it,
		 * which may be a subkey.
		 */
		final KeyRing ring;
		final PgpKey key;

		Recipient(KeyRing ring, PgpKey key) {
			this.ring = ring;
			this.key = key;
		}
	}

	/**
	 * Only the primary key is labelled, with the ring's first user ID; subkeys, and rings without
	 * user IDs, give "" in error messages.
	 */
	private static String userId(KeyRing r, PgpKey k) {
		if (k != r.primary) {
			return "";
		}
		List<String> l = r.userIdTexts();
		return l.isEmpty() ? "" : l.get(0);
	}

	/**
	 * Expiry comes from the key's creation time and the ring's legacy expiration seconds for that
	 * key, compared against now.
	 */
	private static boolean expired(KeyRing r, PgpKey k, long now) throws IOException {
		return KeyPairInformation.expired(k.created, r.legacyExpirationSeconds(k), now);
	}

	/**
	 * Used only to compare key sizes in recipient(); a strength of 255 counts as 256, so such a
	 * key ties with a 256-bit key.
	 */
	private static int bits(PgpKey k) {
		int b = k.getBitStrength();
		return b == 255 ? 256 : b;
	}

	/** Rings keyed by primary key id, so a ring supplied more than once counts once. */
	private static List<KeyRing> collection(List<KeyRing> rings) {
		// A later ring with the same primary id overwrites an earlier one. The result follows
		// HashMap order, not input order, and recipient() and signer() take the first ring that
		// qualifies.
		HashMap<Long, KeyRing> m = new HashMap<Long, KeyRing>();
		for (KeyRing r : rings) {
			m.put(r.primary.getKeyId(), r);
		}
		return new ArrayList<KeyRing>(m.values());
	}

	/** Public keys from a source; no keys (and no error) when the source is not key material at
	 * all. */
	private static List<KeyRing> publicKeys(InputStream in) throws IOException {
		// The buffer lets binary() peek at the first byte without consuming it before readFirst
		// parses the stream.
		BufferedInputStream b = new BufferedInputStream(in);
		boolean binary = binary(b);
		try {
			return KeyRing.readFirst(b, false);
		} catch (EOFException | PgpException e) {
			return new ArrayList<KeyRing>();
		} finally {
			// Only sources that start like binary packets, or are empty, are closed here; armored
			// sources are left open.
			if (binary) {
				close(in);
			}
		}
	}

	/** Secret keys from a source; unreadable key material raises NoPrivateKeyFoundException. */
	private static List<KeyRing> secretKeys(InputStream in) throws IOException, NoPrivateKeyFoundException {
		BufferedInputStream b = new BufferedInputStream(in);
		boolean binary = binary(b);
		try {
			// The true argument asks readFirst for secret key rings; the same peek and close rule
			// applies as in publicKeys.
			return KeyRing.readFirst(b, true);
		} catch (EOFException e) {
			throw new NoPrivateKeyFoundException("The supplied data is not a valid OpenPGP message : premature end of stream in PartialInputStream", e);
		} catch (PgpException e) {
			// For engine reason 9 the engine's own message is kept; every other reason gets the
			// generic invalid-header text.
			throw new NoPrivateKeyFoundException("The supplied data is not a valid OpenPGP message : " + (e.reason == 9 ? e.getMessage() : "invalid header encountered"), e);
		} finally {
			if (binary) {
				close(in);
			}
		}
	}

	private static boolean binary(BufferedInputStream b) throws IOException {
		// Peeks one byte with mark and reset. An OpenPGP packet tag byte always has its high bit
		// set, while ASCII armor text does not.
		b.mark(1);
		int c = b.read();
		b.reset();
		return c < 0 || (c & 0x80) != 0; // end of stream, or a packet tag byte
	}

	/** Selects one recipient key, applying the revocation, expiry and key-flag rules. */
	private Recipient recipient(List<KeyRing> rings) throws IOException, PGPException {
		// Rings are tried in order, and the first ring that yields a key wins. Keys that cannot
		// encrypt are skipped without a record, while revoked or expired keys leave their reason
		// in refused.
		long now = System.currentTimeMillis();
		PGPException refused = null; // the last selection-rule failure, reported if nothing else
		// qualifies
		for (KeyRing r : rings) {
			PgpKey chosen = null;
			// Order matters, because a later key can replace the current choice. Example: primary
			// of 2048 bits chosen, then an unflagged 2048-bit subkey; the sizes are equal and the
			// choice is the primary, so the subkey replaces it. An unflagged 1024-bit subkey after
			// that is skipped. A flagged key always replaces the choice, so the last flagged key
			// wins.
			for (PgpKey k : r.boundKeys()) {
				if (!k.canEncrypt()) {
					continue;
				}
				try {
					if (!useRevokedKeys && r.isRevoked(k)) {
						refused = new KeyIsRevokedException("The key with Key Id:" + PgpMessages.keyIdHex(k.getKeyId()) + " [" + userId(r, k) + "] is revoked. See PGPLib.setUseRevokedKeys for more information.");
						continue;
					}
					if (!useExpiredKeys && expired(r, k, now)) {
						refused = new KeyIsExpiredException("The key with Key Id:" + PgpMessages.keyIdHex(k.getKeyId()) + " [" + userId(r, k) + "] has expired. See PGPLib.setUseExpiredKeys for more information.");
						continue;
					}
					// A negative result means the key has no key-flags data, so it is treated as
					// unflagged.
					int f = r.keyFlags(k);
					boolean flagged = f >= 0 && (f & 0x0c) != 0; // a key flagged for encryption always takes over; otherwise a larger key,
					// or one as large as a chosen primary, replaces the current choice
					if (!flagged && chosen != null && (bits(k) <= bits(chosen) && !(chosen == r.primary && bits(k) == bits(chosen)))) {
						continue;
					}
					chosen = k;
				} catch (PgpException e) {/* not usable */ }
			}
			// The FIPS check runs once per ring, after the normal choice, and only when the chosen
			// key is one FIPS forbids encrypting to.
			if (chosen != null && PgpFips.on() && !PgpFips.canEncrypt(chosen)) {
				// under FIPS, fall back to the last usable key that FIPS allows to encrypt to
				PgpKey fips = null;
				// Unlike the main loop, this one ignores key flags and size; the last key in ring
				// order that passes the FIPS, revocation and expiry checks is kept.
				for (PgpKey k : r.boundKeys()) {
					if (!PgpFips.canEncrypt(k)) {
						continue;
					}
					try {
						if ((!useRevokedKeys && r.isRevoked(k)) || (!useExpiredKeys && expired(r, k, now))) {
							continue;
						}
						fips = k;
					} catch (PgpException e) {/* not usable */ }
				}
				if (fips == null) {
					// If refuseEncryptTo returns, chosen becomes null below and the next ring is
					// tried.
					PgpFips.refuseEncryptTo(chosen, userId(r, r.primary));
				}
				chosen = fips;
			}
			if (chosen != null) {
				return new Recipient(r, chosen);
			}
		}
		// A selection-rule error is reported only when no ring produced a key; otherwise the
		// generic not-found error is thrown.
		if (refused != null) {
			throw refused;
		}
		throw new NoPublicKeyFoundException("Can't find encryption key in key ring.");
	}

	// ============================================================ algorithm selection

	/** (cipher, compression, hash) preferences for a key ring. */
	private static int[][] preferences(KeyRing r) throws IOException {
		// Preference types 11, 22 and 21 fill the cipher, compression and hash lists. Compression
		// and hash lists from all signatures are concatenated, so duplicates can appear; select()
		// tests only membership and order, so they do no harm.
		List<PgpSignature> sigs = PgpSignature.primarySignatures(r);
		int[] ciphers = sigs.isEmpty() ? new int[0] : sigs.get(0).getPreferred(11);
		List<Integer> comps = new ArrayList<Integer>(), hashes = new ArrayList<Integer>();
		for (PgpSignature s : sigs) { // ciphers come from the first signature only, the rest from all
			for (int c : s.getPreferred(22)) {
				comps.add(c);
			}
			for (int h : s.getPreferred(21)) {
				hashes.add(h);
			}
		}
		// Callers index the result as 0 for ciphers, 1 for compression and 2 for hashes.
		return new int[][] { ciphers, ints(comps), ints(hashes) };
	}

	private static int[] ints(List<Integer> l) {
		int[] a = new int[l.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = l.get(i);
		}
		return a;
	}

	private static boolean contains(int[] a, int v) {
		for (int x : a) {
			if (x == v) {
				return true;
			}
		}
		return false;
	}

	/** Picks an algorithm; the second element is 0 when, without overriding, no configured
	 * algorithm matched and the key's first preference or the fallback was taken. */
	private int[] select(List<Integer> configured, int[] prefs, int none) {
		// With override, configured order decides. Example: configured [7,9] and key preferences
		// [9,7] give 7 here, but 9 without override, where the key's order is searched. If the key
		// lists none of them, the first configured id is still used and flagged 1.
		if (overrideKeyAlgorithmPreferences) {
			for (Integer c : configured) {
				if (contains(prefs, c)) {
					return new int[] { c, 1 };
				}
			}
			return configured.isEmpty() ? new int[] { none, 1 } : new int[] { configured.get(0), 1 };
		}
		for (int p : prefs) {
			if (configured.contains(p)) {
				return new int[] { p, 1 };
			}
		}
		// No configured id matched: fall back to the key's top preference, or the caller's none
		// value when the key lists nothing, flagged 0 for hashFor.
		return prefs.length > 0 ? new int[] { prefs[0], 0 } : new int[] { none, 0 };
	}

	private int cipherFor(Recipient to, int[][] prefs) {
		// 0 is the none value given to select. It is returned when the key lists no ciphers and
		// nothing is overridden, and then the first configured cipher is used, or 9 if the list is
		// empty.
		int c = select(cypher, prefs[0], 0)[0];
		if (c == 0) { // nothing selected: first of the cipher list, or its default
			c = cypher.isEmpty() ? 9 : cypher.get(0);
		}
		/* recipients of key algorithm 18 are restricted to ciphers 8 and 9. */
		if (to.key.algorithm == 18 && c != 8 && c != 9) {
			c = 9;
		}
		// FIPS substitution runs last, so it can also replace a cipher forced by the rule above.
		return fipsCipher(c, prefs[0]);
	}

	/** Under FIPS, substitutes an AES cipher for a non-AES one. */
	private static int fipsCipher(int c, int[] keyPrefs) {
		// Only non-AES ciphers are replaced. The replacement is the recipient's first AES
		// preference, or 9 when it lists none, and Fips.inForce is given both cipher names.
		if (Fips.on() && !PgpFips.isAes(c)) {
			int a = 9;
			for (int p : keyPrefs) {
				if (PgpFips.isAes(p)) {
					a = p; // the recipient's own AES preference, when it has one
					break;
				}
			}
			Fips.inForce("pgp.cipher", Ciphers.name(c) + " was asked for, " + Ciphers.name(a) + " used");
			return a;
		}
		return c;
	}

	private int compressionFor(int[][] prefs) {
		// -1 keeps no selection apart from a real id 0. It happens when the key lists no
		// compression and nothing is overridden, and the result is then 0, uncompressed, even if a
		// list is configured.
		int c = select(compression, prefs[1], -1)[0];
		return c == -1 ? 0 : c; // nothing selected: uncompressed
	}

	private int hashFor(int[][] prefs) {
		// h[1] == 0 means the key's first preference, or nothing, was taken rather than a
		// configured match. Example: configured [8] and key hashes [1,2] give {1,0}, and 8 is
		// returned. Key hashes [2] give {2,0}, and 2 goes on to the signing check.
		int[] h = select(hash, prefs[2], -1);
		// Without override and with a key that lists no hashes, the configured list plays no part
		// and 8 is used.
		if (h[0] == -1) {
			return 8;
		}
		if (h[1] == 0 && (h[0] == 1 || h[0] == 5)) {
			return 8; // hashes 1 and 5 are not used when only the key's fallback preference named them
		}
		/* hashes not allowed for signing fall back to SHA-256. */
		if (!PgpFips.signingHash(h[0])) {
			Fips.inForce("pgp.hash", Hashes.name(h[0]) + " was asked for to sign, SHA-256 used");
			return 8;
		}
		return h[0];
	}

	/**
	 * A null file name becomes "". The modification time is taken in seconds when the options are
	 * built, not when writing ends.
	 */
	private PgpMessages.Options options(String fileName, boolean armor, boolean integrity) {
		PgpMessages.Options o = new PgpMessages.Options();
		o.fileName = fileName == null ? "" : fileName;
		o.modificationTime = now();
		o.armor = armor;
		o.armorVersion = asciiVersionHeader;
		o.integrity = integrity;
		return o;
	}

	// ============================================================================ public streams

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// A 64 KiB buffer; the loop ends only on -1, so a zero-length read just writes nothing.
		byte[] b = new byte[65536];
		for (int n; (n = in.read(b)) >= 0;) {
			out.write(b, 0, n);
		}
	}

	/**
	 * Close errors are swallowed so that closing in a finally never hides the exception already on
	 * its way out.
	 */
	private static void close(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * data is always closed, even on failure. Whether the key stream is closed depends on
	 * publicKeys, and out is never closed because write wraps it in NoClose.
	 */
	public void encryptStream(InputStream data, String fileName, InputStream publicKey, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		try {
			encryptMany(data, fileName, Collections.singletonList(recipient(collection(publicKeys(publicKey)))), out, asciiArmor, withIntegrityCheck, null);
		} finally {
			close(data);
		}
	}

	/**
	 * Each key stream gives its own recipient, chosen independently. With more than one,
	 * encryptMany ignores key preferences; an empty array ends in IllegalStateException from
	 * encryptMany.
	 */
	public void encryptStream(InputStream data, String fileName, InputStream[] publicKeys, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		try {
			List<Recipient> to = new ArrayList<Recipient>();
			for (InputStream in : publicKeys) {
				to.add(recipient(collection(publicKeys(in))));
			}
			encryptMany(data, fileName, to, out, asciiArmor, withIntegrityCheck, null);
		} finally {
			close(data);
		}
	}

	public void encryptStream(InputStream data, String fileName, KeyStore keyStore, String userId, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		// find returns null when nothing matches; when it does match, only the first ring is used.
		KeyRing[] r = keyStore.find(userId);
		if (r == null) {
			throw new NoPublicKeyFoundException("No key found for userID: " + userId);
		}
		try {
			encryptMany(data, fileName, Collections.singletonList(recipient(Collections.singletonList(r[0]))), out, asciiArmor, withIntegrityCheck, null);
		} finally {
			close(data);
		}
	}

	public void encryptStream(InputStream data, String fileName, KeyStore keyStore, long keyId, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		try {
			KeyRing[] r = keyStore.find(keyId);
			if (r == null) {
				throw new NoPublicKeyFoundException("No key found with Key Id: " + PgpMessages.keyIdHex(keyId));
			}
			encryptMany(data, fileName, Collections.singletonList(recipient(Collections.singletonList(r[0]))), out, asciiArmor, withIntegrityCheck, null);
		} finally {
			close(data);
		}
	}

	/** Key preferences are honoured only when there is a single recipient. */
	private void encryptMany(InputStream data, String fileName, List<Recipient> to, OutputStream out, boolean armor, boolean integrity, SignerSpec signer) throws PGPException, IOException {
		// Reached when a caller passes an empty recipient list, as with an empty key-stream array.
		if (to.isEmpty()) {
			throw new IllegalStateException("no encryption methods specified");
		}
		// Defaults for several recipients are the first configured compression and cipher. The
		// cipher goes through fipsCipher with no key preferences, so under FIPS a non-AES choice
		// becomes 9.
		int comp = compression.get(0), sym = fipsCipher(cypher.get(0), new int[0]);
		int[][] prefs = null;
		// Only a single recipient's preferences are consulted; prefs stays null otherwise.
		if (to.size() == 1) {
			prefs = preferences(to.get(0).ring);
			comp = compressionFor(prefs);
			sym = cipherFor(to.get(0), prefs);
		}
		// The check runs after FIPS substitution and the algorithm-18 rule, so it tests the cipher
		// actually used.
		if (!Ciphers.available(sym)) {
			throw new PGPException("cannot recognise cipher");
		}
		PgpMessages.Options o = options(fileName, armor, integrity);
		for (Recipient r : to) {
			o.recipients.add(r.key);
		}
		o.symmetric = sym;
		o.compression = comp;
		if (signer != null) {
			// Without preferences, hashFor gets three empty arrays. Unless override is set, select
			// then returns -1 and the hash becomes 8.
			o.signers.add(signer.signer(hashFor(prefs != null ? prefs : new int[3][0])));
		}
		try {
			write(data, o, out);
		} catch (PgpException e) {
			throw new PGPException(e.getMessage(), e);
		}
	}

	private static void write(InputStream data, PgpMessages.Options o, OutputStream out) throws IOException {
		// NoClose lets the try-with-resources close the engine's stream, which finishes the
		// message, while the caller's out stays open.
		BufferedOutputStream buf = new BufferedOutputStream(new NoClose(out), 65536);
		boolean done = false;
		try {
			try (OutputStream enc = PgpMessages.encrypt(buf, o)) {
				copy(data, enc);
			}
			done = true;
		} finally {
			// After success a flush error propagates; after a failure it is swallowed so the
			// original exception is the one seen.
			if (done) {
				buf.flush();
			} else {
				try {
					buf.flush(); // after a failure, flush errors are ignored
				} catch (IOException e) {
				}
			}
		}
	}

	public void encryptStreamPBE(InputStream data, String fileName, String password, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws PGPException, IOException {
		if (Fips.on()) {
			// data is closed before Fips.refuse because the finally below is not reached from this
			// branch.
			close(data);
			Fips.refuse("pgp.passphrase_only", "encrypting with a passphrase");
		}
		try {
			PgpMessages.Options o = options(fileName, asciiArmor, withIntegrityCheck);
			// password must not be null, as toCharArray is called on it directly.
			o.password = password.toCharArray();
			o.compression = compression.get(0);
			// No recipient preferences exist here, and fipsCipher is not applied; the first
			// configured cipher and compression are used as they stand.
			o.symmetric = cypher.get(0);
			if (!Ciphers.available(o.symmetric)) {
				throw new PGPException("cannot recognise cipher");
			}
			write(data, o, out);
		} catch (IOException e) {
			throw new PGPException(e.getMessage(), e);
		} finally {
			close(data);
		}
	}

	public void signAndEncryptStream(InputStream data, String fileName, InputStream privateKey, String privateKeyPassword, InputStream publicKey, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws IOException, PGPException, WrongPasswordException, NoPublicKeyFoundException, NoPrivateKeyFoundException {
		// Both key sources are read, and a recipient chosen, before the try, so those failures
		// propagate directly. Unlike encryptStream, this method never closes data.
		List<Recipient> to = Collections.singletonList(recipient(collection(publicKeys(publicKey))));
		List<KeyRing> secret = collection(secretKeys(privateKey));
		try {
			encryptMany(data, fileName, to, out, asciiArmor, withIntegrityCheck, signer(secret, privateKeyPassword));
		} catch (Carried c) {
			// A wrong-password or unlock error raised inside the engine while writing surfaces
			// here as its original PGPException type.
			throw c.e;
		}
	}

	public void signAndEncryptStream(InputStream data, String fileName, KeyStore keyStore, String privateKeyUserId, String privateKeyPassword, String publicKeyUserId, OutputStream out, boolean asciiArmor, boolean withIntegrityCheck) throws IOException, PGPException {
		KeyRing[] p = keyStore.find(publicKeyUserId);
		if (p == null) {
			throw new NoPublicKeyFoundException("No key found for userID: " + publicKeyUserId);
		}
		// findSecret yields a single ring; a null result means no secret key for that user ID.
		KeyRing s = keyStore.findSecret(privateKeyUserId);
		if (s == null) {
			throw new NoPrivateKeyFoundException("No key found for userID: " + privateKeyUserId);
		}
		List<Recipient> to = Collections.singletonList(recipient(Collections.singletonList(p[0])));
		try {
			encryptMany(data, fileName, to, out, asciiArmor, withIntegrityCheck, signer(Collections.singletonList(s), privateKeyPassword));
		} catch (Carried c) {
			throw c.e;
		}
	}

	/** Carries a PGPException through code that may only throw IOException. */
	private static final class Carried extends IOException {
		private static final long serialVersionUID = 1L;
		final PGPException e;

		Carried(PGPException e) {
			super(e.getMessage(), e);
			this.e = e;
		}
	}

	// ================================================================== signer selection

	private static final class SignerSpec {
		final KeyRing ring;
		final PgpKey key;
		final String password;

		SignerSpec(KeyRing ring, PgpKey key, String password) {
			this.ring = ring;
			this.key = key;
			this.password = password;
		}

		PgpMessages.Signer signer(int hashAlgo) {
			List<byte[]> hashed = new ArrayList<byte[]>();
			byte[] uid = key == ring.primary ? PgpSignature.lastUserId(ring) : null; // signer's user ID subpacket (28), for the primary key only
			if (uid != null) {
				hashed.add(PgpSignature.sp(28, uid));
			}
			// Under FIPS, hashForKey may replace the chosen hash to suit the signing key.
			if (Fips.on()) {
				hashAlgo = PgpFips.hashForKey(key, hashAlgo);
			}
			// Unlocking is deferred until the engine needs the private key, so a wrong password
			// shows up during writing. A null password becomes an empty char array, and engine
			// reason 2 maps to WrongPasswordException.
			return new PgpMessages.Signer(key, () -> {
				try {
					return key.unlock(password == null ? new char[0] : password.toCharArray(), true);
				} catch (PgpException e) {
					if (e.reason == 2) {
						throw new Carried(new WrongPasswordException(keyPasswordText(e), e));
					}
					throw new Carried(new PGPException(e.getMessage(), e));
				}
			}, hashAlgo, hashed);
		}
	}

	/** Public rings for signature verification. */
	private interface PublicRings {
		/**
		 * Supplies public rings on demand, so a caller can defer reading key material until a
		 * signature needs checking.
		 */
		List<KeyRing> get() throws IOException;
	}

	/** The first secret signing key, subject to the expiry and revocation rules; a primary key
	 * may be replaced by a signing subkey. */
	private SignerSpec signer(List<KeyRing> secretRings, String password) throws IOException, PGPException {
		// The first key, in ring order, that is secret here and can sign decides. If it is expired
		// or revoked and that is not allowed, an exception is thrown at once instead of trying
		// later keys.
		long now = System.currentTimeMillis();
		for (KeyRing r : secretRings) {
			for (PgpKey k : r.boundKeys()) {
				if (!k.isSecretHere() || !k.canSign()) {
					continue;
				}
				if (!useExpiredKeys && expired(r, k, now)) {
					throw new KeyIsExpiredException("The key with Id:" + PgpMessages.keyIdHex(k.getKeyId()) + " [" + userId(r, k) + "] has expired. See PGPLib.setUseExpiredKeys for more information.");
				}
				if (!useRevokedKeys && r.isRevoked(k)) {
					throw new KeyIsRevokedException("The key with Id:" + k.getKeyId() + " [" + userId(r, k) + "] is revoked. See PGPLib.setUseRevokedKeys for more information.");
				}
				// A primary key is swapped for a signing subkey only when signingSubkey finds one;
				// a subkey chosen directly is kept.
				PgpKey sub = k == r.primary ? signingSubkey(r, now) : null; // a flagged signing subkey in its place
				return new SignerSpec(r, sub != null ? sub : k, password);
			}
		}
		throw new NoPrivateKeyFoundException("Can't find signing key in key ring.");
	}

	/** The newest valid signing subkey, else the newest one the settings still allow. */
	private PgpKey signingSubkey(KeyRing r, long now) throws IOException {
		// A negative result means the primary has no key-flags data; like a primary flagged to
		// sign, it then signs itself.
		int pf = r.keyFlags(r.primary);
		if (pf < 0 || (pf & 0x02) != 0) {
			return null; // no key flags, or the primary itself may sign
		}
		PgpKey valid = null, allowed = null;
		for (PgpKey k : r.boundKeys()) {
			if (k == r.primary || !k.isSecretHere() || !k.canSign()) {
				continue;
			}
			int f = r.keyFlags(k);
			// A subkey is eligible only when its flags allow signing; subkeys without flags are
			// never chosen.
			if (f < 0 || (f & 0x02) == 0) {
				continue;
			}
			// Both candidates keep the newest key by creation time, with later keys winning ties.
			// Example: valid subkeys created at 100 and 200 give 200. If the only subkey is
			// expired and useExpiredKeys is false, null is returned and the primary signs.
			boolean expired = expired(r, k, now), revoked = r.isRevoked(k);
			if (!expired && !revoked) {
				if (valid == null || k.created >= valid.created) {
					valid = k;
				}
			} else if ((useExpiredKeys || !expired) && (useRevokedKeys || !revoked) && (allowed == null || k.created >= allowed.created)) {
				allowed = k;
			}
		}
		return valid != null ? valid : allowed;
	}

	private static String keyPasswordText(PgpException e) {
		// A "checksum mismatch" message from the engine is kept as it is; any other message,
		// including null, becomes the fixed wrong-password text.
		String m = e.getMessage();
		return m != null && m.startsWith("checksum mismatch") ? m : WRONG_KEY_PASSWORD;
	}

	// ============================================================================ key sources

	private static PgpMessages.KeySource keySource(Keys keys) {
		// A null source is what PBE decryption passes, so the engine has no secret keys to try.
		if (keys == null) {
			return null;
		}
		return new PgpMessages.KeySource() {
			@Override
			public void prepare() throws IOException {
				// Reads the key material at once, so a NoPrivateKeyFoundException, carried in
				// Carried, surfaces before decryption starts.
				keys.rings(); // reads the key material up front
			}

			@Override
			public List<Object[]> decryptionKeys(long id) throws IOException {
				List<Object[]> l = new ArrayList<Object[]>();
				for (KeyRing r : keys.rings()) {
					for (PgpKey k : r.keys()) {
						if (!k.isSecretHere() || (id != 0 && k.getKeyId() != id)) {
							continue;
						}
						// an unlock failure is passed on together with its key
						try {
							l.add(new Object[] { k, k.unlock(keys.password == null ? new char[0] : keys.password.toCharArray(), true) });
						} catch (PgpException e) {
							l.add(new Object[] { k, e });
						}
					}
				}
				return l;
			}
		};
	}

	private static PgpMessages.VerifySource verifySource(PublicRings publicRings) {
		// Returns the first key in ring order that has the id and that the ring allows for
		// verification, else null.
		return id -> {
			for (KeyRing r : publicRings.get()) {
				for (PgpKey k : r.keys()) {
					if (k.getKeyId() == id && r.isForVerification(k)) {
						return k;
					}
				}
			}
			return null;
		};
	}

	/** Public rings loaded at most once, at the first verification need. */
	private static PublicRings lazily(InputStream publicKey) {
		// A one-element list serves as a memo cell the lambda can fill. An empty list means not
		// yet loaded; an empty result from publicKeys is cached as well, so the stream is read at
		// most once.
		List<List<KeyRing>> l = new ArrayList<List<KeyRing>>(1);
		return () -> {
			if (l.isEmpty()) {
				l.add(publicKeys(publicKey));
			}
			return l.get(0);
		};
	}

	// ==========================================================================- decryption

	public String decryptStream(InputStream in, InputStream privateKey, String password, OutputStream out) throws PGPException, IOException {
		// This overload closes in; the KeyStore overload below leaves it open.
		try {
			return decrypt(in, new Keys(privateKey, password), null, out, null);
		} finally {
			close(in);
		}
	}

	public String decryptStream(InputStream in, KeyStore keyStore, String password, OutputStream out) throws PGPException, IOException {
		return decrypt(in, new Keys(keyStore.secretRings(), password), null, out, null);
	}

	public String decryptStreamPBE(InputStream in, String password, OutputStream out) throws PGPException, IOException {
		if (Fips.on()) {
			close(in);
			Fips.refuse("pgp.passphrase_only", "decrypting with a passphrase");
		}
		try {
			return decrypt(in, null, password, out, null);
		} finally {
			close(in);
		}
	}

	/** Secret key material, read from a stream on first use or taken from a key store. */
	private static final class Keys {
		private final InputStream stream;
		/**
		 * Null until rings() reads the stream; key-store rings are set in the constructor, so no
		 * read ever happens for them.
		 */
		private List<KeyRing> rings;
		final boolean fromStore;
		final String password;

		Keys(InputStream stream, String password) {
			this.stream = stream;
			fromStore = false;
			this.password = password;
		}

		Keys(List<KeyRing> rings, String password) {
			this.stream = null;
			this.rings = rings;
			fromStore = true;
			this.password = password;
		}

		List<KeyRing> rings() throws IOException {
			// A failed read leaves rings null, so a later call would try the stream again.
			if (rings == null) {
				try {
					rings = PGPLib.secretKeys(stream);
				} catch (NoPrivateKeyFoundException e) {
					// Decrypt catches Carried and rethrows the wrapped exception, so callers see
					// NoPrivateKeyFoundException.
					throw new Carried(e); // surfaces as NoPrivateKeyFoundException
				}
			}
			return rings;
		}

		/** The rings read so far, without forcing a read. */
		List<KeyRing> read() {
			// Used by wrap to word error messages without starting a read from the stream.
			return rings == null ? new ArrayList<KeyRing>() : rings;
		}
	}

	/** Decrypts to out and returns the file name; when verification is given, its first element
	 * holds the public rings and the result is stored in its second. */
	private String decrypt(InputStream in, Keys keys, String pbePassword, OutputStream out, Object[] verification) throws PGPException, IOException {
		PgpMessages.Result r;
		try {
			// Failures can come from setting up decryption or later while r.data is read, so the
			// same mapping is repeated around the copy below.
			r = PgpMessages.decrypt(in, keySource(keys), pbePassword == null ? null : pbePassword.toCharArray(), verification == null ? null : verifySource((PublicRings) verification[0]));
		} catch (Carried c) {
			throw c.e;
		} catch (PgpException e) {
			throw wrap(e, keys);
		} catch (EOFException e) {
			throw new EOFException(PgpMessages.endText(e));
		}
		// The name is decoded before any plaintext is written, so invalid UTF-8 in it throws
		// IllegalArgumentException with no output written.
		String name = utf8(r.rawFileName);
		try {
			copy(r.data, out);
		} catch (PgpException e) {
			throw wrap(e, keys);
		} catch (EOFException e) {
			throw new EOFException(PgpMessages.endText(e));
		}
		if (verification != null) {
			// Stored only after the data has been fully copied; callers read it after decrypt
			// returns.
			verification[1] = r;
		}
		return name;
	}

	/** Strict UTF-8 decoding that rejects invalid sequences. */
	private static String utf8(byte[] b) {
		try {
			// An empty name decodes to "". Malformed bytes are rejected, not replaced.
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			throw new IllegalArgumentException("Invalid UTF-8 input");
		}
	}

	/** Maps engine failures to the library's exception types. */
	private static PGPException wrap(PgpException e, Keys keys) {
		String m = e.getMessage();
		// Reason 3 means no usable secret key. The message depends on the key source: a store or
		// no keys, stream keys never read or empty, or the first ring's primary key id in hex.
		switch (e.reason) {
		case 1:
			return new NonPGPDataException(m, e);
		case 2:
			return new WrongPasswordException(keys == null ? "The supplied password is incorrect." : keyPasswordText(e), e);
		case 3: {
			String why;
			if (keys == null || keys.fromStore) {
				why = "no matching key was found in the KeyStore.";
			} else if (keys.read().isEmpty()) {
				why = "The provided key is not a valid OpenPGP private key.";
			} else {
				why = "using incorrect private KEY-ID :" + PgpMessages.keyIdHex(keys.read().get(0).primary.getKeyId());
			}
			return new WrongPrivateKeyException(m + ", " + why, e);
		}
		case 4:
			return new FileIsPBEEncryptedException("This file is encrypted with a password.", e);
		case 5:
			return new FileIsEncryptedException("The file is encrypted with an OpenPGP key.", e);
		case 6:
			return integrity(e);
		case 7:
			return new DetachedSignatureException("This is a detached signature file", e);
		default:
			// Errors with unlisted reasons but of type Aead.BadTag are reported as integrity
			// failures, like reason 6.
			if (e instanceof Aead.BadTag) {
				return integrity(e);
			}
			return new PGPException(m, e);
		}
	}

	private static PGPException integrity(IOException e) {
		// IntegrityCheckException is built from a message alone, so the cause is attached
		// afterwards with initCause.
		IntegrityCheckException x = new IntegrityCheckException("The encrypted data is corrupted!");
		x.initCause(e);
		return x;
	}

	// ======== verification

	public SignatureCheckResult decryptAndVerify(InputStream in, KeyStore keyStore, String password, OutputStream out) throws PGPException, IOException {
		try {
			// The 64 KiB buffer leaves room for clearSigned to mark and reset over the stream's
			// start.
			BufferedInputStream b = new BufferedInputStream(in, 65536);
			if (clearSigned(b)) {
				return verifyClearSigned(b, keyStore.publicRings(), out);
			}
			// Public rings are fetched from the store only when the engine asks for a verification
			// key.
			PublicRings pub = keyStore::publicRings;
			Object[] v = { pub, null };
			decrypt(b, new Keys(keyStore.secretRings(), password), null, out, v);
			return result((PgpMessages.Result) v[1]);
		} finally {
			close(in);
		}
	}

	public SignatureCheckResult decryptAndVerify(InputStream in, InputStream privateKey, String password, InputStream publicKey, OutputStream out) throws PGPException, IOException {
		try {
			BufferedInputStream b = new BufferedInputStream(in, 65536);
			if (clearSigned(b)) {
				return verifyClearSigned(b, publicKeys(publicKey), out);
			}
			// The public key stream is read only if a signature needs a key, and at most once.
			Object[] v = { lazily(publicKey), null };
			decrypt(b, new Keys(privateKey, password), null, out, v);
			return result((PgpMessages.Result) v[1]);
		} finally {
			close(in);
		}
	}

	public boolean decryptAndVerifyStream(InputStream in, KeyStore keyStore, String password, OutputStream out) throws PGPException, IOException {
		return decryptAndVerify(in, keyStore, password, out) == SignatureCheckResult.SignatureVerified;
	}

	public boolean decryptAndVerifyStream(InputStream in, InputStream privateKey, String password, InputStream publicKey, OutputStream out) throws PGPException, IOException {
		return decryptAndVerify(in, privateKey, password, publicKey, out) == SignatureCheckResult.SignatureVerified;
	}

	private static SignatureCheckResult result(PgpMessages.Result r) {
		// Any verified signature wins over a broken one. Example: ["broken","verified"] gives
		// SignatureVerified; an empty list gives NoSignatureFound; anything else means no key
		// matched.
		if (r.signatures.isEmpty()) {
			return SignatureCheckResult.NoSignatureFound;
		}
		if (r.signatures.contains("verified")) {
			return SignatureCheckResult.SignatureVerified;
		}
		if (r.signatures.contains("broken")) {
			return SignatureCheckResult.SignatureBroken;
		}
		return SignatureCheckResult.PublicKeyNotMatching;
	}

	/** Whether the input starts with a clear-signed armor header. */
	private static boolean clearSigned(BufferedInputStream b) throws IOException {
		b.mark(64);
		byte[] head = new byte[64];
		// readNBytes keeps reading until 64 bytes or end of stream, so n is below 64 only for
		// short input; reset then rewinds before peekType looks at the stream.
		int n = b.readNBytes(head, 0, head.length);
		b.reset();
		return Armor.isText(head, n) && "PGP SIGNED MESSAGE".equals(Armor.peekType(b));
	}

	/** Verifies a clear-signed message against the given rings and writes its text with the
	 * platform line separator. Trailing spaces and tabs are left out of the signed digest. */
	private static SignatureCheckResult verifyClearSigned(InputStream in, List<KeyRing> publicRings, OutputStream out) throws IOException, PGPException {
		Armor.ClearSigned cs = Armor.readClearSigned(in);
		List<PgpSignature> sigs = new ArrayList<PgpSignature>();
		// Only tag 2 packets are parsed, with bodies read up to 1 MiB; other packets in the
		// signature block are skipped.
		for (Packets.Packet p; (p = Packets.read(cs.signatures)) != null;) {
			if (p.tag == 2) {
				sigs.add(PgpSignature.parse(p.bytes(1 << 20)));
			} else {
				p.skip();
			}
		}
		PgpMessages.VerifySource keys = verifySource(() -> publicRings);
		PgpSignature sig = null;
		PgpKey key = null;
		// The first signature whose issuer has a verification key is checked; any other signatures
		// are ignored.
		for (PgpSignature s : sigs) {
			key = keys.verificationKey(s.getIssuerKeyId());
			if (key != null) {
				sig = s;
				break;
			}
		}
		// Stays PublicKeyNotMatching when no signature has a known key, including when there are
		// no signatures at all.
		SignatureCheckResult result = SignatureCheckResult.PublicKeyNotMatching;
		if (sig != null) {
			MessageDigest md = Hashes.create(sig.hashAlgo);
			// Lines are joined with CRLF, with none after the last line, and trailing spaces and
			// tabs are stripped. Example: lines "a \t" and "b" hash as "a\r\nb".
			for (int i = 0; i < cs.lines.size(); i++) {
				if (i > 0) {
					md.update(new byte[] { '\r', '\n' });
				}
				byte[] l = cs.lines.get(i);
				int n = l.length;
				while (n > 0 && (l[n - 1] == ' ' || l[n - 1] == '\t')) {
					n--;
				}
				md.update(l, 0, n);
			}
			// The signature's own trailer is hashed after the text, before the digest is compared.
			sig.hashTrailer(md);
			result = sig.verify(key, md.digest()) ? SignatureCheckResult.SignatureVerified : SignatureCheckResult.SignatureBroken;
		}
		// The output keeps each line unstripped and ends every line, the last included, with the
		// platform separator. It is gathered in memory, then written and flushed, never closed.
		byte[] nl = String.valueOf(System.getProperty("line.separator")).getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (byte[] l : cs.lines) {
			text.write(l);
			text.write(nl);
		}
		text.writeTo(out);
		out.flush();
		return result;
	}

	/** Passes writes and flushes through to the target stream but never closes it. */
	private static final class NoClose extends OutputStream {
		private final OutputStream out;

		NoClose(OutputStream out) {
			this.out = out;
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void close() {
		}
	}

}
