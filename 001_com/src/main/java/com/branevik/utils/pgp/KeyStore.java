/*
 * Manages an OpenPGP key store that keeps public and secret key rings in memory, answers lookups
 * by key id or user-id text, imports and exports rings, edits keys, and loads and saves the whole
 * store. Rings live in two copy-on-write Rings collections. The keys and keyHexIds maps are
 * derived indexes: the onAdd/onRemove helpers keep them in step, and onLoadKeys rebuilds them
 * after a load. Most mutating public methods change the collections first, then refresh the
 * indexes, then call autoSave, which writes only when the store has a backing file. The saved form
 * is a list of literal packets (public block, secret block, then pass-through extras), optionally
 * protected by the store password.
 */
package com.branevik.utils.pgp;

import com.branevik.utils.openpgp.KeyRing;
import com.branevik.utils.openpgp.PgpException;
import com.branevik.utils.openpgp.PgpKey;
import com.branevik.utils.openpgp.PgpMessages;
import com.branevik.utils.pgp.exceptions.NoPrivateKeyFoundException;
import com.branevik.utils.pgp.exceptions.NoPublicKeyFoundException;
import com.branevik.utils.pgp.exceptions.NonPGPDataException;
import com.branevik.utils.pgp.exceptions.WrongPasswordException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class KeyStore {

	public static final String PUBLIC_PACKET_NAME = "pubring.gpg";
	public static final String SECRET_PACKET_NAME = "secring.gpg";
	public static final String PLAIN_PUBLIC_PACKET_NAME = "pubring.pkr";
	public static final String PLAIN_SECRET_PACKET_NAME = "secring.skr";

	/**
	 * Short ids are 6 to 8 hex digits and long ids 14 to 16, each with an optional lowercase "0x"
	 * prefix. When no user-id text matches, a user-id string that fits either pattern is tried as
	 * a key id instead.
	 */
	private static final Pattern HEX_ID = Pattern.compile("^(0x)?[A-Fa-f0-9]{6,8}$");
	private static final Pattern LONG_HEX_ID = Pattern.compile("^(0x)?[A-Fa-f0-9]{14,16}$");

	// Keyring collections. Every change builds a new Rings and replaces the field.
	private Rings pubCollection = new Rings();
	private Rings secCollection = new Rings();
	// Derived lookups (rebuilt by onLoadKeys, updated in place by the key-add/remove
	// callbacks below). keyHexIds is only ever populated with non-empty lists.
	private final java.util.HashMap<Long, KeyPairInformation> keys = new java.util.HashMap<>();
	/**
	 * Maps the hex form of every registered key and sub-key id to the full ids filed under that
	 * form; lists are appended in registration order and keyIdForHex takes the first.
	 */
	private final java.util.HashMap<String, List<Long>> keyHexIds = new java.util.HashMap<>();
	// raw bytes of parts we could not structurally parse (carried forward on write)
	private final List<byte[]> unreadablePublic = new ArrayList<>();
	private final List<byte[]> unreadableSecret = new ArrayList<>();
	private final LinkedHashMap<String, byte[]> extra = new LinkedHashMap<>(); // further literal packets of the store, passthrough
	/**
	 * Modification times in seconds since the epoch. Both start at construction time, are replaced
	 * only when an encrypted store is loaded, and are written back only by an encrypted save.
	 */
	private long publicModified = System.currentTimeMillis() / 1000L;
	private long secretModified = publicModified;
	private String keystorePassword;

	private String asciiVersionHeader = "BraneVik OpenPGP";
	/**
	 * Defaults: user-id lookups match substrings and respect case. The setters change how every
	 * later publicRingsFor and secretRingsFor call matches.
	 */
	private boolean partialMatch = true;
	private boolean caseSensitiveMatch = true;
	/**
	 * One generator shared by every signing, re-encryption and encrypted save that needs
	 * randomness.
	 */
	private final SecureRandom random = new SecureRandom();

	// file this key store is loaded from and saved to
	private String fileName;

	/**
	 * Creates an empty store with no file, so autoSave never writes and saveToFile throws.
	 */
	public KeyStore() {
	}

	/**
	 * When the file is missing or empty, the store starts empty but keeps the name and password,
	 * so the first autoSave creates the file. An existing file is read through loadFromStream with
	 * the same password.
	 */
	public KeyStore(String fileName, String password) throws IOException, PGPException {
		this.fileName = fileName;
		this.keystorePassword = password;
		File f = new File(fileName);
		if (f.exists() && f.length() > 0) {
			try (InputStream gpgin = new FileInputStream(fileName);) {
				loadFromStream(gpgin, password);
			}
		}
	}

	public String getKeystoreFileName() {
		return fileName;
	}

	/**
	 * Writes a plain store when no password is set and an encrypted one otherwise.
	 */
	public void saveToFile() throws IOException, PGPException {
		if (fileName == null) throw new PGPException("this key store has no file");
		try (OutputStream os = new FileOutputStream(fileName)) {
			if (keystorePassword == null) saveToStream(os);
			else saveToStream(os, keystorePassword);
		}
	}

	/**
	 * Called after each persisted change; a store without a file stays purely in memory.
	 * PGPException is rewrapped so that callers declaring only IOException can use this.
	 */
	private void autoSave() throws IOException {
		if (fileName == null) return;
		try {
			saveToFile();
		} catch (PGPException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Takes effect at the next save; nothing already written is re-encrypted by this call.
	 */
	public void setKeystorePassword(String password) {
		this.keystorePassword = password;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	/** Comment text written into "Version:" header of ASCII-armored output. */
	public String getAsciiVersionHeader() {
		return asciiVersionHeader;
	}

	public void setAsciiVersionHeader(String header) {
		this.asciiVersionHeader = header;
	}

	public boolean isPartialMatchUserIds() {
		return partialMatch;
	}

	public void setPartialMatchUserIds(boolean partial) {
		this.partialMatch = partial;
	}

	public boolean isCaseSensitiveMatchUserIds() {
		return caseSensitiveMatch;
	}

	public void setCaseSensitiveMatchUserIds(boolean caseSensitive) {
		this.caseSensitiveMatch = caseSensitive;
	}

	// ---- in-memory keyring collection ----

	/** Copy-on-write container of {@link KeyRing}s indexed by primary key id.
	 *
	 * <p>Lookups: {@link #map} gives an O(1) primary-ring hit; the user-id queries
	 * scan all rings because they honor the runtime partial / case-insensitive
	 * match flags.</p>
	 *
	 * <p>{@link #order} preserves keyring insertion order, enabling {@link #write}
	 * to emit rings in a deterministic order.</p> */
	private static final class Rings {
		/**
		 * map holds one ring per primary key id. order lists the same ids in insertion order, and
		 * write follows it.
		 */
		final HashMap<Long, KeyRing> map;
		final ArrayList<Long> order;

		Rings() {
			this(new HashMap<Long, KeyRing>(), new ArrayList<Long>());
		}

		private Rings(HashMap<Long, KeyRing> map, ArrayList<Long> order) {
			this.map = map;
			this.order = order;
		}

		/** Wraps an ordered keyring list. */
		static Rings of(List<KeyRing> rings) {
			// Keeps the list's order; a later ring with the same primary id overwrites the earlier
			// one in map.
			Rings r = new Rings();
			for (KeyRing k : rings) {
				Long id = k.primary.getKeyId();
				r.map.put(id, k);
				r.order.add(id);
			}
			return r;
		}

		/** Copy-on-write add: never mutates this object. */
		Rings add(KeyRing k) {
			// Always appends the id, so callers first remove any ring with the same primary id;
			// otherwise order would list that id twice.
			HashMap<Long, KeyRing> m = new HashMap<>(map);
			ArrayList<Long> o = new ArrayList<>(order);
			Long id = k.primary.getKeyId();
			m.put(id, k);
			o.add(id);
			return new Rings(m, o);
		}

		/** Copy-on-write removal: never mutates this object. */
		Rings remove(long id) {
			// An unknown id returns this unchanged and avoids a copy. Because id is a long,
			// o.remove boxes it and removes by value, not by index.
			if (!map.containsKey(id)) return this;
			HashMap<Long, KeyRing> m = new HashMap<>(map);
			ArrayList<Long> o = new ArrayList<>(order);
			m.remove(id);
			o.remove(id);
			return new Rings(m, o);
		}

		/**
		 * A primary id hits the map directly. Any other id scans every ring for a sub-key with
		 * that id, so sub-key ids also resolve to their owning ring, at the cost of a full scan.
		 */
		KeyRing get(long id) {
			KeyRing r = map.get(id);
			if (r != null) return r;
			for (KeyRing k : map.values()) {
				if (k.key(id) != null) return k;
			}
			return null;
		}

		boolean contains(long id) {
			return get(id) != null;
		}

		/** Snapshot copy of the rings. */
		List<KeyRing> rings() {
			// Follows HashMap iteration order, unlike write, which follows order.
			return new ArrayList<>(map.values());
		}

		/**
		 * A ring is added once, at its first matching user id. With partial set and ignoreCase
		 * clear, "ali" misses "Alice <a@x>" because "Alice" has a capital A; with ignoreCase set,
		 * both sides are lowered and it matches. Without partial, the whole text must be equal.
		 */
		List<KeyRing> rings(String userId, boolean partial, boolean ignoreCase) {
			List<KeyRing> l = new ArrayList<>();
			String want = ignoreCase ? lower(userId) : userId;
			for (KeyRing r : map.values()) {
				for (String u : r.userIdTexts()) {
					String have = ignoreCase ? lower(u) : u;
					if (partial ? have.indexOf(want) > -1 : have.equals(want)) { l.add(r); break; }
				}
			}
			return l;
		}

		/**
		 * Folds only ASCII A to Z, independent of the default locale; other letters compare
		 * unchanged.
		 */
		private static String lower(String s) {
			char[] c = s.toCharArray();
			for (int i = 0; i < c.length; i++) {
				if (c[i] >= 'A' && c[i] <= 'Z') c[i] = (char) (c[i] - 'A' + 'a');
			}
			return new String(c);
		}

		/**
		 * Writes every ring back to back in insertion order; secret selects the secret or public
		 * form of each ring.
		 */
		void write(OutputStream out, boolean secret) throws IOException {
			for (Long id : order) map.get(id).write(out, secret);
		}
	}
	
	// ---- key map maintenance ----

	/** Register a public key ring's sub-keys with the derived key maps. */
	private KeyPairInformation onAddPublicRing(KeyRing ring) {
		// Reuses the pair entry for the primary id, or creates one, and sets its public ring. It
		// then registers the hex id of every key in the ring. Returns the entry so import paths
		// can report it.
		Long id = ring.primary.getKeyId();
		KeyPairInformation k = keys.get(id);
		if (k == null) {
			k = new KeyPairInformation(asciiVersionHeader);
			keys.put(id, k);
		}
		k.setPublicKeyRing(ring);
		for (PgpKey key : ring.keys()) {
			String hex = KeyPairInformation.keyIdToHex(key.getKeyId());
			List<Long> l = keyHexIds.get(hex);
			if (l == null) keyHexIds.put(hex, l = new ArrayList<>());
			l.add(key.getKeyId());
		}
		return k;
	}

	/**
	 * Removes only the entries equal to this key's full id. The i-- keeps the loop on the element
	 * shifted into the removed slot, and an emptied list drops its map key, so keyHexIds never
	 * holds an empty list.
	 */
	private void onRemovePublicKey(PgpKey key) {
		String hex = KeyPairInformation.keyIdToHex(key.getKeyId());
		List<Long> l = keyHexIds.get(hex);
		if (l == null) return;
		for (int i = 0; i < l.size(); i++) {
			if (l.get(i).longValue() == key.getKeyId()) {
				l.remove(i--);
				if (l.size() == 0) keyHexIds.remove(hex);
			}
		}
	}

	/**
	 * Drops the pair entry and unregisters every key id of the ring.
	 */
	private void onRemovePublicRing(KeyRing ring) {
		keys.remove(ring.primary.getKeyId());
		for (PgpKey k : ring.keys()) onRemovePublicKey(k);
	}

	/**
	 * Runs after the secret ring has left secCollection. A key whose id no public ring still holds
	 * is unregistered. If any such key exists, the whole pair entry is dropped; otherwise the pair
	 * keeps its public side and only loses the private ring.
	 */
	private void onRemoveSecretRing(KeyRing ring) {
		boolean gone = false;
		for (PgpKey k : ring.keys()) if (!pubCollection.contains(k.getKeyId())) { gone = true; onRemovePublicKey(k); }
		Long id = ring.primary.getKeyId();
		if (gone) keys.remove(id); else if (keys.get(id) != null) keys.get(id).setPrivateKeyRing(null);
	}

	/** Rebuild ALL derived key maps from the collections (load path). */
	private void onLoadKeys() throws IOException {
		// Clears both indexes, adds every public ring, then processes each secret ring. A secret
		// ring whose primary id already has an entry only gains its private ring; one without an
		// entry gets a public ring derived from it. Every load path calls this after replacing or
		// extending the collections.
		keyHexIds.clear();
		keys.clear();
		for (KeyRing r : pubCollection.rings()) {
			KeyPairInformation k = new KeyPairInformation(asciiVersionHeader);
			k.setPublicKeyRing(r);
			keys.put(r.primary.getKeyId(), k);
			onAddPublicRing(r);
		}
		for (KeyRing s : secCollection.rings()) {
			Long id = s.primary.getKeyId();
			KeyPairInformation k;
			if (!keys.containsKey(id)) {
				k = new KeyPairInformation(asciiVersionHeader);
				KeyRing p = s.publicRing();
				k.setPublicKeyRing(p);
				onAddPublicRing(p);
			} else {
				k = keys.get(id);
			}
			k.setPrivateKeyRing(s);
			keys.put(id, k);
		}
	}

	/** Best public ring available for a key id: the public collection first,
	 *  then the public part derived from the secret collection. */
	private KeyRing publicRingOf(long keyId) throws IOException {
		// Returns null when neither collection knows the id. Sub-key ids resolve through Rings.get
		// in either collection.
		KeyRing r = pubCollection.get(keyId);
		if (r != null) return r;
		KeyRing s = secCollection.get(keyId);
		return s == null ? null : s.publicRing();
	}

	// User-id lookups scan both collections; a secret ring without a matching
	// public ring contributes the public ring derived from it.

	private List<KeyRing> publicRingsFor(String userId) throws IOException {
		// Public user-id matches come first. Secret-only matches follow, skipping any primary id
		// already found, so a pair appears once. The hex fallback runs only when no text matched,
		// so matching user-id text always wins over a hex reading of the same string.
		List<KeyRing> out = new ArrayList<>();
		Set<Long> ids = new HashSet<>();
		for (KeyRing r : pubCollection.rings(userId, partialMatch, !caseSensitiveMatch)) {
			ids.add(r.primary.getKeyId());
			out.add(r);
		}
		for (KeyRing s : secCollection.rings(userId, partialMatch, !caseSensitiveMatch)) {
			if (!ids.contains(s.primary.getKeyId())) out.add(s.publicRing());
		}
		// userId may be a hex key id string with no matching user id text
		if (out.isEmpty() && (HEX_ID.matcher(userId).matches() || LONG_HEX_ID.matcher(userId).matches())) {
			KeyRing r = publicRingOf(keyIdForHex(userId));
			if (r != null) out.add(r);
		}
		return out;
	}

	/**
	 * Returns secret rings only, never derived public ones, using the same matching rules and hex
	 * fallback.
	 */
	private List<KeyRing> secretRingsFor(String userId) {
		List<KeyRing> out = new ArrayList<>(secCollection.rings(userId, partialMatch, !caseSensitiveMatch));
		// userId may be a hex key id string with no matching user id text
		if (out.isEmpty() && (HEX_ID.matcher(userId).matches() || LONG_HEX_ID.matcher(userId).matches())) {
			KeyRing s = secCollection.get(keyIdForHex(userId));
			if (s != null) out.add(s);
		}
		return out;
	}

	/**
	 * The prefix strip and upper-casing let "0xabcd1234" and "ABCD1234" look up the same entry. A
	 * long id is parsed directly as unsigned hex, so 16 digits starting with 8 or above give a
	 * negative long. A short id needs an entry in keyHexIds; with none, -1 is returned.
	 */
	private long keyIdForHex(String hex) {
		String h = (hex.startsWith("0x") ? hex.substring(2) : hex).toUpperCase();
		if (LONG_HEX_ID.matcher(h).matches()) return Long.parseUnsignedLong(h, 16);
		List<Long> l = keyHexIds.get(h);
		return (l == null || l.isEmpty()) ? -1L : l.get(0);
	}
	
	// ---- query ----

	// same as getKeys()
	public KeyPairInformation[] listKeys() {
		return getKeys();
	}

	/**
	 * Order follows the HashMap, not insertion. The array is fresh, but its elements are the live
	 * pair entries.
	 */
	public KeyPairInformation[] getKeys() {
		return keys.values().toArray(new KeyPairInformation[keys.size()]);
	}

	/**
	 * Uses the same matching and hex fallback as publicRingsFor. The IOException from deriving a
	 * public ring becomes unchecked because this signature declares none.
	 */
	public KeyPairInformation[] getKeys(final String userId) {
		List<KeyPairInformation> l = new ArrayList<>();
		try {
			for (KeyRing r : publicRingsFor(userId)) l.add(keys.get(r.primary.getKeyId()));
		} catch (IOException e) {
			throw new IllegalStateException("unexpected exception on extraction: " + e, e);
		}
		return l.toArray(new KeyPairInformation[0]);
	}

	public KeyPairInformation getKey(final long keyId) {
		// map hit for a primary id, else the owning ring via the collection
		// (covers sub-key ids)
		KeyPairInformation k = keys.get(keyId);
		if (k != null) return k;
		// Sub-key ids resolve only through pubCollection, so a sub-key known only from a loaded
		// secret ring gives null here.
		KeyRing r = pubCollection.get(keyId);
		return r == null ? null : keys.get(r.primary.getKeyId());
	}

	/**
	 * Returns the public ring and the secret ring with the same primary id, the second being null
	 * when absent. Returns null when nothing matches or a public ring cannot be derived. Ids whose
	 * upper 32 bits are zero get a second try through the hex index.
	 */
	KeyRing[] find(long keyId) {
		try {
			KeyRing p = publicRingOf(keyId);
			if (p == null && (keyId >>> 32) == 0L) {
				// short (32-bit) key id: resolve to the full id by hex suffix
				long full = keyIdForHex(KeyPairInformation.keyIdToHex(keyId));
				if (full != -1L) p = publicRingOf(full);
			}
			if (p == null) return null;
			return new KeyRing[] { p, secCollection.get(p.primary.getKeyId()) };
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Takes the first result of publicRingsFor, so when several rings match, the choice follows
	 * the scan order of the collections.
	 */
	KeyRing[] find(String userId) {
		if (userId == null) return null;
		try {
			List<KeyRing> l = publicRingsFor(userId);
			if (l.isEmpty()) return null;
			KeyRing p = l.get(0);
			return new KeyRing[] { p, secCollection.get(p.primary.getKeyId()) };
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Same first-match rule as find, but over secret rings only.
	 */
	KeyRing findSecret(String userId) {
		if (userId == null) return null;
		List<KeyRing> l = secretRingsFor(userId);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * Both checks go through Rings.get, so sub-key ids count as contained.
	 */
	public boolean containsKey(final long keyId) {
		return pubCollection.contains(keyId) || secCollection.contains(keyId);
	}

	/**
	 * A failure to derive a public ring reads as not found rather than as an error.
	 */
	public boolean containsKey(final String userId) {
		try {
			return !publicRingsFor(userId).isEmpty() || !secretRingsFor(userId).isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean containsPublicKey(final long keyId) {
		return pubCollection.get(keyId) != null;
	}

	public boolean containsPublicKey(final String userId) {
		try {
			return !publicRingsFor(userId).isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean containsPrivateKey(final long keyId) {
		return secCollection.get(keyId) != null;
	}

	public boolean containsPrivateKey(final String userId) {
		return !secretRingsFor(userId).isEmpty();
	}

	/**
	 * Secret-only pairs contribute a derived public ring, so each pair appears once in the list.
	 */
	public List<KeyRing> publicRings() {
		List<KeyRing> l = new ArrayList<>(pubCollection.rings());
		for (KeyRing s : secCollection.rings()) {
			if (pubCollection.get(s.primary.getKeyId()) == null) {
				try {
					l.add(s.publicRing());
				} catch (IOException e) { // skipped when its public part cannot be derived
				}
			}
		}
		return l;
	}

	public List<KeyRing> secretRings() {
		return secCollection.rings();
	}

	/**
	 * A stub key (one with no usable secret material here) counts as opened, and unusable keys are
	 * skipped. The first successful unlock returns true. False means every usable key rejected the
	 * password or none was usable. password must be non-null; both callers check this first.
	 */
	private static boolean passwordOpens(KeyRing r, String password) {
		for (PgpKey k : r.keys()) {
			if (k.isSecretStub()) return true;
			if (!k.isSecretUsable()) continue;
			try {
				k.unlock(password.toCharArray());
				return true;
			} catch (PgpException e) {
				// try the next key
			}
		}
		return false;
	}
	
	// ---- import ----

	public KeyPairInformation[] importPublicKey(InputStream in) throws IOException, PGPException, NoPublicKeyFoundException {
		// keyFile rejects streams holding non-key packets, and secret rings in an accepted stream
		// are skipped. Each imported ring replaces any ring with the same primary id. The returned
		// entries are new objects with only the public ring set, not the ones held in keys.
		List<KeyRing> rings = keyFile(in);

		List<KeyPairInformation> l = new ArrayList<>();
		for (KeyRing r : rings) {
			// only public rings are imported here
			if (r.secret) continue;
			long id = r.primary.getKeyId();
			if (pubCollection.contains(id)) pubCollection = pubCollection.remove(id);
			pubCollection = pubCollection.add(r);
			onAddPublicRing(r);
			KeyPairInformation k = new KeyPairInformation(asciiVersionHeader);
			k.setPublicKeyRing(r);
			l.add(k);
		}
		if (l.isEmpty()) throw new NoPublicKeyFoundException("No public key was found in the supplied source.");
		autoSave();
		return l.toArray(new KeyPairInformation[0]);
	}

	public KeyPairInformation[] importPublicKey(final String fileName) throws IOException, PGPException, NoPublicKeyFoundException {
		try (InputStream fis = new FileInputStream(fileName);) {
			return importPublicKey(fis);
		}
	}
	
	/** Adds the public ring of a key pair, e.g. one from another store. */
	public KeyPairInformation importPublicKey(KeyPairInformation key) {
		// onAddPublicRing creates the keys entry when it is missing, which keys.get below relies
		// on. The other pair's ring object itself is added, with no copy made here.
		KeyRing r = key.publicRing;
		onAddPublicRing(r);
		long id = r.primary.getKeyId();
		if (pubCollection.contains(id)) pubCollection = pubCollection.remove(id);
		pubCollection = pubCollection.add(r);
		KeyPairInformation k = keys.get(id);
		k.setPublicKeyRing(r);
		keys.put(id, k);
		try {
			autoSave();
		}
		catch(IOException ioe) {
			// save failures are ignored here
		}
		return k;
	}

	/**
	 * A null password skips the check. Rings added before a ring that fails the check stay in
	 * memory, because autoSave runs only after the loop completes.
	 */
	public KeyPairInformation[] importPrivateKey(InputStream in, String password) throws IOException, PGPException, NoPrivateKeyFoundException {
		List<KeyRing> rings = keyFile(in);

		List<KeyPairInformation> l = new ArrayList<>();
		for (KeyRing r : rings) {
			// secret keys are added only when the supplied password can open them
			if (!r.secret) continue;
			if (password != null && !passwordOpens(r, password)) throw new WrongPasswordException("Secret key password is incorrect");
			l.add(addSecret(r));
		}
		if (l.isEmpty()) throw new NoPrivateKeyFoundException("No private key was found in the supplied source");
		autoSave();
		return l.toArray(new KeyPairInformation[0]);
	}

	/** Parses a key file enforcing that it contains nothing but transferable keys. */
	private static List<KeyRing> keyFile(InputStream in) throws IOException, PGPException {
		try {
			return KeyRing.readKeyFile(in, null, false);
		} catch (KeyRing.UnexpectedObject e) {
			throw unexpected(e);
		}
	}

	/**
	 * Builds the error text from the tag of the first unexpected packet. Known tags get a
	 * descriptive class name; any other tag reads as "packet" plus the number, so tag 19 gives
	 * "packet 19".
	 */
	private static PGPException unexpected(KeyRing.UnexpectedObject e) {
		String o;
		switch (e.tag) {
		case 1: case 3: case 18: case 20: o = "lw.bouncycastle.openpgp.PGPEncryptedDataList"; break;
		case 2: o = "lw.bouncycastle.openpgp.PGPSignatureList"; break;
		case 8: o = "lw.bouncycastle.openpgp.PGPCompressedData"; break;
		case 9: o = "com.elralin.pgp.bc.PGP2xPBEEncryptedData"; break;
		case 10: o = "lw.bouncycastle.openpgp.PGPMarker"; break;
		case 11: o = "lw.bouncycastle.openpgp.PGPLiteralData"; break;
		case 21: o = "lw.bouncycastle.openpgp.PGPPadding"; break;
		default: o = "packet " + e.tag; break;
		}
		return new PGPException("Unexpected object found in stream: " + o, e);
	}

	/** In-memory add of a secret ring (no persistence). */
	private KeyPairInformation addSecret(KeyRing r) throws IOException {
		// Replaces any secret ring with the same primary id. The derived public ring is added only
		// when no public ring exists, so an existing public ring wins. The secret ring is then
		// attached to the pair entry. Callers handle saving.
		long id = r.primary.getKeyId();
		if (secCollection.contains(id)) secCollection = secCollection.remove(id);
		secCollection = secCollection.add(r);
		KeyRing p = r.publicRing();
		if (!pubCollection.contains(id)) {
			pubCollection = pubCollection.add(p);
			onAddPublicRing(p);
		}
		KeyPairInformation k = keys.get(id);
		if (k == null) {
			k = new KeyPairInformation(asciiVersionHeader);
			k.setPublicKeyRing(p);
			keys.put(id, k);
		}
		k.setPrivateKeyRing(r);
		return k;
	}

	public KeyPairInformation[] importPrivateKey(InputStream in) throws IOException, PGPException, NoPrivateKeyFoundException {
		return importPrivateKey(in, null);
	}

	public KeyPairInformation[] importPrivateKey(final String fileName, final String password) throws IOException, PGPException, NoPrivateKeyFoundException {
		try (InputStream fis = new FileInputStream(fileName);) {
			return importPrivateKey(fis, password);
		}
	}

	public KeyPairInformation[] importPrivateKey(final String fileName) throws IOException, PGPException, NoPrivateKeyFoundException {
		return importPrivateKey(fileName, null);
	}

	public KeyPairInformation[] importKeyRing(InputStream in, String password) throws IOException, PGPException {
		KeyPairInformation[] r = importKeyRingInternal(in, password);
		autoSave();
		return r;
	}

	public KeyPairInformation[] importKeyRing(InputStream in) throws IOException, PGPException {
		return importKeyRing(in, null);
	}

	public KeyPairInformation[] importKeyRing(final String fileName) throws IOException, PGPException {
		return importKeyRing(fileName, null);
	}

	public KeyPairInformation[] importKeyRing(final String fileName, String password) throws IOException, PGPException {
		try (InputStream fis = new FileInputStream(fileName);) {
			return importKeyRing(fis, password);
		}
	}

	private KeyPairInformation[] importKeyRingInternal(InputStream in, String password) throws IOException, PGPException {
		return importKeyRingInternal(in, password, false);
	}

	/**
	 * binary selects the reader for a raw key packet stream. Results are keyed by hex id, so a
	 * pair arriving as both a public and a secret ring is reported once. A wrong password aborts
	 * midway, leaving earlier rings added in memory. Nothing is saved here.
	 */
	private KeyPairInformation[] importKeyRingInternal(InputStream in, String password, boolean binary) throws IOException, PGPException {
		java.util.HashMap<String, KeyPairInformation> touched = new java.util.HashMap<>();
		KeyRing.UnexpectedObject unexpected = null;
		List<KeyRing> rings;
		try {
			rings = binary ? KeyRing.readBinaryKeyFile(in, null) : KeyRing.readKeyFile(in, null, true);
		} catch (KeyRing.UnexpectedObject e) {
			rings = e.read; // still add the keys parsed before the unexpected packet
			unexpected = e;
		}
		for (KeyRing r : rings) {
			KeyPairInformation k;
			if (!r.secret) {
				long id = r.primary.getKeyId();
				if (pubCollection.contains(id)) pubCollection = pubCollection.remove(id);
				pubCollection = pubCollection.add(r);
				k = onAddPublicRing(r);
			} else {
				if (password != null && !passwordOpens(r, password)) throw new WrongPasswordException("secret key password is incorrect");
				k = addSecret(r);
			}
			touched.put(k.getKeyIDHex(), k);
		}
		if (unexpected != null) throw unexpected(unexpected); // parsed keys are already in memory
		return touched.values().toArray(new KeyPairInformation[touched.size()]);
	}

	/** "import a key store" - copies all the keys from another key store to this
	 * store, every key pair of the other store is copied over.
	 *
	 * <p>The other store is deep-copied through {@link KeyRing}'s binary form so
	 * the two stores share no mutable state afterwards.</p> */
	public KeyPairInformation[] importKeyStore(KeyStore other) throws IOException, PGPException {
		// copy via keyrings
		ByteArrayOutputStream pubs = new ByteArrayOutputStream();
		// Copies only the other store's rings and unreadable parts; its password, extra packets
		// and match settings are not taken over.
		ByteArrayOutputStream secs = new ByteArrayOutputStream();
		other.pubCollection.write(pubs, false);
		other.secCollection.write(secs, true);
		// Public rings go in first, so when the secret rings follow, addSecret finds the existing
		// public ring and keeps it.
		KeyPairInformation[] p = importKeyRingInternal(new ByteArrayInputStream(pubs.toByteArray()), null);
		KeyPairInformation[] s = importKeyRingInternal(new ByteArrayInputStream(secs.toByteArray()), null);
		List<KeyPairInformation> l = new ArrayList<>();
		// Each public result takes the secret ring with the same key id, and unpaired secret
		// results are appended. For pairs A and B where only A has a secret ring, the list is A
		// with its private ring, then B.
		boolean[] used = new boolean[s.length];
		for (KeyPairInformation k : p) {
			for (int j = 0; j < s.length; j++) {
				if (s[j].getKeyID() == k.getKeyID()) { used[j] = true; k.setPrivateKeyRing(s[j].secretRing); break; }
			}
			l.add(k);
		}
		for (int j = 0; j < s.length; j++) if (!used[j]) l.add(s[j]);
		// carry the other store's unreadable blobs forward too
		for (byte[] raw : other.unreadablePublic) KeyRing.addUnreadable(unreadablePublic, raw);
		for (byte[] raw : other.unreadableSecret) KeyRing.addUnreadable(unreadableSecret, raw);
		autoSave();
		return l.toArray(new KeyPairInformation[0]);
	}
	
	// ---- export ----

	private void exportPublic(OutputStream out, KeyRing r, boolean armor) throws IOException {
		// Armored text is encoded as US-ASCII; unarmored output is the ring's binary public form.
		if (armor) out.write(r.armored(false, asciiVersionHeader).getBytes(StandardCharsets.US_ASCII));
		else r.write(out, false);
	}

	private void exportSecret(OutputStream out, KeyRing r, boolean armor) throws IOException {
		if (armor) out.write(r.armored(true, asciiVersionHeader).getBytes(StandardCharsets.US_ASCII));
		else r.write(out, true);
	}

	/**
	 * publicRingOf also resolves sub-key ids and secret-only pairs, so a pair held only as a
	 * secret ring still exports its public part.
	 */
	public void exportPublicKey(OutputStream out, long keyId, boolean armor) throws NoPublicKeyFoundException, IOException {
		KeyRing r = publicRingOf(keyId);
		if (r == null) throw new NoPublicKeyFoundException("No public key found with Key Id: " + keyId);
		exportPublic(out, r, armor);
	}

	public void exportPublicKey(OutputStream out, String userId, boolean armor) throws NoPublicKeyFoundException, IOException {
		List<KeyRing> l = publicRingsFor(userId);
		if (l.isEmpty()) throw new NoPublicKeyFoundException("No key found for userID: " + userId);
		exportPublic(out, l.get(0), armor);
	}

	/**
	 * The ring is resolved before the file is opened, so an unknown id creates no file.
	 */
	public void exportPublicKey(String fileName, long keyId, boolean armor) throws NoPublicKeyFoundException, IOException {
		KeyRing r = publicRingOf(keyId);
		if (r == null) throw new NoPublicKeyFoundException("No public key found with Key Id: " + keyId);
		try (OutputStream out = new FileOutputStream(fileName);) {
			exportPublic(out, r, armor);
		}
	}

	public void exportPublicKey(String fileName, String userId, boolean armor) throws NoPublicKeyFoundException, IOException {
		List<KeyRing> l = publicRingsFor(userId);
		if (l.isEmpty()) throw new NoPublicKeyFoundException("No key found for userID: " + userId);
		try (OutputStream out = new FileOutputStream(fileName);) {
			exportPublic(out, l.get(0), armor);
		}
	}

	private KeyRing secretRingOf(long keyId) throws NoPrivateKeyFoundException {
		KeyRing s = secCollection.get(keyId);
		if (s == null) throw new NoPrivateKeyFoundException("No key found matching keyID: " + keyId);
		return s;
	}

	private KeyRing secretRingOf(String userId) throws NoPrivateKeyFoundException {
		KeyRing s = findSecret(userId);
		if (s == null) throw new NoPrivateKeyFoundException("No key found for userID: " + userId);
		return s;
	}

	public void exportPrivateKey(OutputStream out, long keyId, boolean armor) throws NoPrivateKeyFoundException, IOException {
		exportSecret(out, secretRingOf(keyId), armor);
	}

	public void exportPrivateKey(OutputStream out, String userId, boolean armor) throws NoPrivateKeyFoundException, IOException {
		exportSecret(out, secretRingOf(userId), armor);
	}

	public void exportPrivateKey(String fileName, long keyId, boolean armor) throws NoPrivateKeyFoundException, IOException {
		KeyRing s = secretRingOf(keyId);
		try (OutputStream out = new FileOutputStream(fileName);) {
			exportSecret(out, s, armor);
		}
	}

	public void exportPrivateKey(String fileName, String userId, boolean armor) throws NoPrivateKeyFoundException, IOException {
		KeyRing s = secretRingOf(userId);
		try (OutputStream out = new FileOutputStream(fileName);) {
			exportSecret(out, s, armor);
		}
	}

	public void exportKeyRing(OutputStream out, long keyId, boolean armor) throws NoPublicKeyFoundException, IOException {
		KeyRing r = publicRingOf(keyId);
		if (r == null) throw new NoPublicKeyFoundException("No public key found with Key Id: " + keyId);
		// Looked up with the caller's id, which Rings.get resolves to the owning secret ring even
		// for a sub-key id.
		KeyRing s = secCollection.get(keyId);
		if (s != null) exportSecret(out, s, armor); // secret ring is written before the public ring
		exportPublic(out, r, armor);
	}

	/**
	 * Resolves the first user-id match to its primary id and reuses the key-id path.
	 */
	public void exportKeyRing(OutputStream out, String userId, boolean armor) throws NoPublicKeyFoundException, IOException {
		List<KeyRing> l = publicRingsFor(userId);
		if (l.isEmpty()) throw new NoPublicKeyFoundException("No key found for userID: " + userId);
		exportKeyRing(out, l.get(0).primary.getKeyId(), armor);
	}

	/**
	 * The file is created before the lookup runs, so it exists even when the id is unknown.
	 */
	public void exportKeyRing(String fileName, long keyId, boolean armor) throws NoPublicKeyFoundException, IOException {
		try (OutputStream out = new FileOutputStream(fileName);) {
			exportKeyRing(out, keyId, armor);
		}
	}

	public void exportKeyRing(String fileName, String userId, boolean armor) throws NoPublicKeyFoundException, IOException {
		try (OutputStream out = new FileOutputStream(fileName);) {
			exportKeyRing(out, userId, armor);
		}
	}
	
	// ---- delete ----

	public void deleteKeyPair(long keyId) throws PGPException {
		// p may be a public ring derived from the secret ring, so it is removed from pubCollection
		// only when that collection holds it. The secret ring is removed afterwards, so
		// onRemoveSecretRing sees the updated public collection and drops the entry when no public
		// ring remains.
		try {
			KeyRing s = secCollection.get(keyId);
			KeyRing p = publicRingOf(keyId);
			if (p == null) throw new PGPException("No key found matching keyID: " + keyId);
			if (pubCollection.map.containsKey(p.primary.getKeyId())) {
				pubCollection = pubCollection.remove(p.primary.getKeyId());
				onRemovePublicRing(p);
				keys.remove(p.primary.getKeyId());
			}
			if (s != null) {
				secCollection = secCollection.remove(s.primary.getKeyId());
				onRemoveSecretRing(s);
			}
			autoSave();
		} catch (IOException e) {
			throw new PGPException(e.getMessage(), e);
		}
	}

	/**
	 * Public matches are tried before secret-only ones, and only the first match is deleted. False
	 * means nothing matched.
	 */
	public boolean deleteKeyPair(String userId) throws PGPException {
		try {
			List<KeyRing> pubs = publicRingsFor(userId);
			if (!pubs.isEmpty()) {
				deleteKeyPair(pubs.get(0).primary.getKeyId());
				return true;
			}
			List<KeyRing> secs = secretRingsFor(userId);
			if (secs.isEmpty()) return false;
			deleteKeyPair(secs.get(0).primary.getKeyId());
			return true;
		} catch (IOException e) {
			throw new PGPException(e.getMessage(), e);
		}
	}

	/**
	 * Leaves the public ring in place; onRemoveSecretRing then either clears the private side or
	 * drops the entry.
	 */
	public boolean deletePrivateKey(long keyId) throws PGPException {
		KeyRing s = secCollection.get(keyId);
		if (s == null) return false;
		secCollection = secCollection.remove(s.primary.getKeyId());
		onRemoveSecretRing(s);
		try {
			autoSave();
		} catch (IOException e) {
			throw new PGPException(e.getMessage(), e);
		}
		return true;
	}

	// ---- mutation ----

	/** Replaces the live ring(s) for one key id (copy-on-write) and refreshes the key map. */
	private void replacePublicKeyRing(KeyRing pub) throws IOException {
		// A new entry, built without the version header, replaces the keys entry. When the id also
		// has a secret ring, that ring is rebuilt with the new public part so both collections
		// agree. Throws when neither collection holds the id.
		long id = pub.primary.getKeyId();
		KeyPairInformation k = new KeyPairInformation();
		boolean found = false;
		if (pubCollection.contains(id)) {
			found = true;
			k.setPublicKeyRing(pub);
			keys.put(id, k);
			pubCollection = pubCollection.remove(id).add(pub);
		}
		if (secCollection.contains(id)) {
			found = true;
			KeyRing s = secCollection.get(id).withPublicOf(pub);
			k.setPublicKeyRing(pub);
			k.setPrivateKeyRing(s);
			keys.put(id, k);
			secCollection = secCollection.remove(id).add(s);
		}
		if (!found) throw new IllegalStateException("unknown key ring in replace");
		autoSave();
	}

	/** Replaces the secret side (collection + key map) for one key id. */
	private void replaceSecretKeyRing(KeyRing sec) throws IOException {
		// The public side comes from pubCollection when present, else from the new secret ring.
		// Only an id already in secCollection has its collection and entry updated.
		long id = sec.primary.getKeyId();
		KeyPairInformation k = new KeyPairInformation();
		boolean found = false;
		if (pubCollection.contains(id)) {
			found = true;
			k.setPublicKeyRing(pubCollection.get(id));
		}
		if (secCollection.contains(id)) {
			found = true;
			if (k.publicRing == null) k.setPublicKeyRing(sec.publicRing());
			k.setPrivateKeyRing(sec);
			keys.put(id, k);
			secCollection = secCollection.remove(id).add(sec);
		}
		if (!found) throw new IllegalStateException("unknown key ring in replace");
		autoSave();
	}

	/**
	 * Unlocks the primary secret key to sign the new user id, with null meaning an empty password.
	 * It then swaps in the rewritten public ring, which also refreshes a matching secret ring. A
	 * stub primary cannot sign, so it fails the same way a wrong password does. PGPException
	 * passes through unchanged; IOException is wrapped with the user id in the message.
	 */
	public void changePrimaryUserId(long keyId, final String password, final String newUserId) throws NoPublicKeyFoundException, NoPrivateKeyFoundException, WrongPasswordException, PGPException {
		try {
			KeyRing p = publicRingOf(keyId);
			if (p == null) throw new NoPublicKeyFoundException("No public key exists with key Id :" + keyId);
			KeyRing s = secCollection.get(p.primary.getKeyId());
			if (s == null) throw new NoPrivateKeyFoundException("No secret key found. You must have the secret key with key Id :" + keyId);
			PgpKey.Secret secret;
			try {
				if (s.primary.isSecretStub()) throw new PgpException("null");
				secret = s.primary.unlock(password == null ? new char[0] : password.toCharArray());
			} catch (PgpException e) {
				throw new PGPException("creating signature for userId : " + newUserId + " : " + e.getMessage(), e);
			}
			replacePublicKeyRing(p.withFirstUserIdReplaced(secret, newUserId, 8, random));
		} catch (PGPException e) {
			throw e;
		} catch (IOException e) {
			throw new PGPException("creating signature for userId : " + newUserId + " : " + e.getMessage(), e);
		}
	}

	/**
	 * Works on a copy, so a failed re-encryption leaves the stored ring untouched. A PgpException
	 * whose message starts with one of the two checksum-mismatch texts is reported as a wrong
	 * password; any other becomes PGPException.
	 */
	public void changePrivateKeyPassword(long keyId, final String oldPassword, final String newPassword) throws NoPrivateKeyFoundException, WrongPasswordException, PGPException {
		KeyRing s = secretRingOf(keyId);
		try {
			KeyRing c = s.copy();
			c.changePassword(oldPassword == null ? new char[0] : oldPassword.toCharArray(),
					newPassword == null ? new char[0] : newPassword.toCharArray(), random);
			replaceSecretKeyRing(c);
		} catch (PgpException e) {
			String m = String.valueOf(e.getMessage());
			if (m.startsWith("checksum mismatch at") || m.startsWith("checksum mismatch: passphrase wrong"))
				throw new WrongPasswordException(e.getMessage(), e);
			throw new PGPException(e.getMessage(), e);
		} catch (IOException e) {
			throw new PGPException(e.getMessage(), e);
		}
	}

	/**
	 * Returns false only when no secret ring matches; other failures still throw.
	 */
	public boolean changePrivateKeyPassword(String userId, final String oldPassword, final String newPassword) throws WrongPasswordException, PGPException {
		KeyRing s = findSecret(userId);
		if (s == null) return false;
		changePrivateKeyPassword(s.primary.getKeyId(), oldPassword, newPassword);
		return true;
	}

	/**
	 * validDays counts days of 86400 seconds, and the product is computed as a long, so it cannot
	 * overflow int; 30 days gives 2592000. Zero or a negative count gives 0, the same value
	 * clearKeyExpirationTime passes.
	 */
	public KeyPairInformation setKeyExpirationTime(long keyId, final String password, int validDays) throws NoPublicKeyFoundException, NoPrivateKeyFoundException, PGPException {
		return expiration(keyId, password, validDays <= 0 ? 0L : validDays * 86400L);
	}

	public KeyPairInformation setKeyExpirationTime(String userId, final String password, int validDays) throws NoPublicKeyFoundException, NoPrivateKeyFoundException, PGPException {
		return setKeyExpirationTime(publicRingFor(userId).primary.getKeyId(), password, validDays);
	}

	public KeyPairInformation clearKeyExpirationTime(long keyId, final String password) throws NoPublicKeyFoundException, NoPrivateKeyFoundException, PGPException {
		return expiration(keyId, password, 0L);
	}

	public KeyPairInformation clearKeyExpirationTime(String userId, final String password) throws NoPublicKeyFoundException, NoPrivateKeyFoundException, PGPException {
		return expiration(publicRingFor(userId).primary.getKeyId(), password, 0L);
	}

	/**
	 * Returns the first public match. An IOException from deriving a ring is reported as not
	 * found.
	 */
	private KeyRing publicRingFor(String userId) throws NoPublicKeyFoundException {
		try {
			List<KeyRing> l = publicRingsFor(userId);
			if (l.isEmpty()) throw new NoPublicKeyFoundException("No key found for userID: " + userId);
			return l.get(0);
		} catch (NoPublicKeyFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new NoPublicKeyFoundException("No key found for userID: " + userId, e);
		}
	}

	/**
	 * Needs both rings. The expiry is set on a copy of the secret ring, its public part is
	 * derived, and the old public ring is merged into it. The result replaces the live rings, and
	 * the entry returned is the one replacePublicKeyRing just put in keys.
	 */
	private KeyPairInformation expiration(long keyId, final String password, long seconds) throws NoPublicKeyFoundException, NoPrivateKeyFoundException, PGPException {
		try {
			KeyRing p = publicRingOf(keyId);
			if (p == null) throw new NoPublicKeyFoundException("No public key exists with key Id :" + keyId);
			long id = p.primary.getKeyId();
			KeyRing s = secCollection.get(id);
			if (s == null) throw new NoPrivateKeyFoundException("No secret key found. You must have the secret key with key Id :" + keyId);
			PgpKey.Secret secret;
			try {
				if (!s.primary.isSecretUsable()) throw new PgpException("the private key cannot be opened here (e.g. a GnuPG stub)");
				secret = s.primary.unlock(password == null ? new char[0] : password.toCharArray());
			} catch (PgpException e) {
				throw new PGPException("Error changing key expiration time for Key ID : " + keyId + " : " + e.getMessage(), e);
			}
			KeyRing c = s.copy();
			c.setExpiration(secret, seconds, p, random);
			KeyRing pub = c.publicRing();
			pub.merge(p.copy()); // merge in the existing public ring
			replacePublicKeyRing(pub);
			return keys.get(id);
		} catch (PGPException e) {
			throw e;
		} catch (IOException e) {
			throw new PGPException("Error changing key expiration time for Key ID : " + keyId + " : " + e.getMessage(), e);
		}
	}
	
	// ---- other ----

	public Map<String, byte[]> getExtraPackets() {
		// Returns the live map, so changes made through it are written on the next save.
		return extra;
	}

	// ---- load ----

	public void loadFromStream(InputStream in) throws IOException, PGPException {
		loadFromStream(in, null);
	}

	/**
	 * Reads the whole stream and picks a parser from the first byte. Key files add to the rings
	 * already in memory. A literal-packet store replaces the public collection, and the secret one
	 * when present. onLoadKeys then rebuilds the indexes on every path.
	 */
	public void loadFromStream(InputStream in, String password) throws IOException, PGPException {
		// accepts ascii-armored keys, binary key packet streams and literal-packet key stores
		byte[] file = in.readAllBytes();
		if (file.length == 0) throw new NonPGPDataException("The provided key storage does not contain valid key data.");

		if ((file[0] & 0x80) == 0) {
			// not a packet stream - plain ascii key(s)
			importKeyRingInternal(new ByteArrayInputStream(file), password);
			onLoadKeys();
			return;
		}
		int h = file[0] & 0xff;
		// New-format headers (bit 0x40 set) hold the tag in the low six bits; old-format ones hold
		// it in bits 2 to 5. For example, 0x99 is old format with (0x99 >>> 2) & 0xf = 6, a public
		// key packet, while 0xC5 is new format with tag 5, a secret key packet.
		int tag = (h & 0x40) != 0 ? h & 0x3f : (h >>> 2) & 0xf;
		if (tag == 6 || tag == 5) {
			// binary public / secret key packet stream
			importKeyRingInternal(new ByteArrayInputStream(file), password, true);
		} else if (tag == 11 || tag == 3 || tag == 1) {
			// Tags 11, 3 and 1 are a literal data packet or a session-key packet that starts an
			// encrypted message, so the bytes are read as a whole store.
			loadStore(file, password);
		} else {
			throw new NonPGPDataException("The provided key storage does not contain valid key data.");
		}
		onLoadKeys();
	}

	private void loadStore(byte[] file, String password) throws IOException, PGPException {
		List<Object[]> lit;
		try {
			// Each literal comes back as an Object[] of name, content bytes and modification time,
			// and the casts below rely on that layout. A null password is passed as an empty one.
			lit = PgpMessages.readLiterals(new ByteArrayInputStream(file),
					password == null ? new char[0] : password.toCharArray());
		} catch (PgpException e) {
			// The listed reason codes are reported as a wrong password; any other failure becomes
			// PGPException.
			if (e.reason == 2 || e.reason == 4 || e.reason == 8)
				throw new WrongPasswordException("The specified password is wrong.", e);
			throw new PGPException(e.getMessage(), e);
		}
		if (lit.isEmpty()) throw new NonPGPDataException("The provided key storage does not contain valid key data.");
		int h = file[0] & 0xff;
		int tag = (h & 0x40) != 0 ? h & 0x3f : (h >>> 2) & 0xf;
		// Only a store that does not start with a plain literal packet carries its times forward;
		// a plain store keeps the current values.
		if (tag != 11) {
			publicModified = (Long) lit.get(0)[2];
			if (lit.size() > 1) secretModified = (Long) lit.get(1)[2];
		}
		// parse the public ring block, then any secret ring block
		List<byte[]> pubUnread = new ArrayList<>();
		// Secret rings found in the public block are cut down to their public part.
		Rings pub = Rings.of(publicOnly(KeyRing.read(new ByteArrayInputStream((byte[]) lit.get(0)[1]), pubUnread)));
		pubCollection = pub;
		unreadablePublic.clear();
		unreadablePublic.addAll(pubUnread);
		// Without a second literal, the secret collection and its unreadable parts stay as they
		// were.
		if (lit.size() > 1) {
			List<byte[]> secUnread = new ArrayList<>();
			List<KeyRing> secs = new ArrayList<>();
			for (KeyRing r : KeyRing.read(new ByteArrayInputStream((byte[]) lit.get(1)[1]), secUnread))
				if (r.secret) secs.add(r);
			secCollection = Rings.of(secs);
			unreadableSecret.clear();
			unreadableSecret.addAll(secUnread);
		}
		extra.clear();
		// Literals after the first two are kept by name; a repeated name keeps the last content.
		for (int i = 2; i < lit.size(); i++)
			extra.put((String) lit.get(i)[0], (byte[]) lit.get(i)[1]);
	}

	private static List<KeyRing> publicOnly(List<KeyRing> rings) throws IOException {
		List<KeyRing> l = new ArrayList<>();
		for (KeyRing r : rings) l.add(r.secret ? r.publicRing() : r);
		return l;
	}

	// ---- save ----

	public void saveToStream(OutputStream out) throws IOException {
		write(out, null);
	}

	public void saveToStream(OutputStream out, String password) throws IOException, PGPException {
		write(out, password == null ? null : password.toCharArray());
	}

	/**
	 * Writes the literals in the order loadStore reads them back: public, secret, then extras. A
	 * plain store uses the .pkr and .skr names with no times; an encrypted one uses the .gpg names
	 * with the stored times. Extra entries carry no time element.
	 */
	private void write(OutputStream out, char[] password) throws IOException {
		List<Object[]> lit = new ArrayList<>();
		lit.add(new Object[] { password == null ? PLAIN_PUBLIC_PACKET_NAME : PUBLIC_PACKET_NAME,
				getEncodedPublicKeys(), password == null ? null : publicModified });
		lit.add(new Object[] { password == null ? PLAIN_SECRET_PACKET_NAME : SECRET_PACKET_NAME,
				getEncodedSecretKeys(), password == null ? null : secretModified });
		for (Map.Entry<String, byte[]> e : extra.entrySet()) lit.add(new Object[] { e.getKey(), e.getValue() });
		PgpMessages.writeLiterals(out, lit, password, random);
	}

	/**
	 * Known rings come first, in insertion order, followed by the unparsed raw parts in the order
	 * they were kept.
	 */
	public byte[] getEncodedPublicKeys() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		pubCollection.write(b, false);
		for (byte[] raw : unreadablePublic) b.write(raw);
		return b.toByteArray();
	}

	public byte[] getEncodedSecretKeys() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		secCollection.write(b, true);
		for (byte[] raw : unreadableSecret) b.write(raw);
		return b.toByteArray();
	}
	
	/**
	 * The count is of pair entries in the keys index, not of single keys or sub-keys.
	 */
	@Override
	public String toString() {
		return "KeyStore with " + keys.size() + " keys";
	}
}
