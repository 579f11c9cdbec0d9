package com.branevik.utils.openpgp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * String-to-Key (RFC 4880 3.7) - the way a symmetric key is derived from a password.
 *
 * Iterated-and-salted is the only type used on writing.  The GnuPG extension (type 101)
 * marks secret keys that are not present; Argon2 is recognised but not implemented.
 */
public final class S2k {
	public static final int SIMPLE = 0x00;
	public static final int SALTED = 0x01;
	public static final int ITERATED = 0x03;
	public static final int ARGON2 = 0x04;
	public static final int GNU_DUMMY = 101;

	public final int type;
	public final int hash;
	public final byte[] salt;      // null for simple and gnu-dummy
	public final int countByte;    // iterated-and-salted only
	public final int gnuMode;      // GnuPG extension mode, 0 when not gnu-dummy
	private final byte[] serial;   // mode 2 - card serial number

	private S2k(int type, int hash, byte[] salt, int countByte, int gnuMode) {
		this(type, hash, salt, countByte, gnuMode, null);
	}

	private S2k(int type, int hash, byte[] salt, int countByte, int gnuMode, byte[] serial) {
		this.type = type;
		this.hash = hash;
		this.salt = salt;
		this.countByte = countByte;
		this.gnuMode = gnuMode;
		this.serial = serial;
	}

	/** The type used for the protection of own secret keys. */
	public static S2k iterated(SecureRandom rnd) {
		byte[] salt = new byte[8];
		rnd.nextBytes(salt);
		return new S2k(ITERATED, 8, salt, 242, 0);
	}

	public static S2k read(InputStream in) throws IOException {
		int type = Packets.need(in);
		switch (type) {
			case SIMPLE:
				return new S2k(type, Packets.need(in), null, 0, 0);
			case SALTED:
				return new S2k(type, Packets.need(in), Packets.read(in, 8), 0, 0);
			case ITERATED:
				int h = Packets.need(in);
				byte[] salt = Packets.read(in, 8);
				return new S2k(type, h, salt, Packets.need(in), 0);
			case ARGON2:
				throw new PgpException("Argon2 string-to-key (RFC 9580) is not supported yet");
			case GNU_DUMMY:
				h = Packets.need(in);
				byte[] gnu = Packets.read(in, 3);
				if (gnu[0] != 'G' || gnu[1] != 'N' || gnu[2] != 'U')
					throw new PgpException("unknown string-to-key extension");
				int mode = Packets.need(in);
				byte[] serial = null;
				if (mode == 2) {                      // the card serial number follows its length
					serial = Packets.read(in, Packets.need(in));
				}
				return new S2k(type, h, null, 0, mode, serial);
			default:
				throw new PgpException("unknown string-to-key type " + type);
		}
	}

	public void write(OutputStream out) throws IOException {
		out.write(type);
		out.write(hash);
		if (type == SALTED || type == ITERATED)
			out.write(salt);
		if (type == ITERATED)
			out.write(countByte);
		if (type == GNU_DUMMY) {
			out.write(new byte[]{'G', 'N', 'U', (byte) gnuMode});
			if (serial != null) {
				out.write(serial.length);
				out.write(serial);
			}
		}
	}

	/** The encoded string-to-key. */
	public byte[] encoded() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		write(b);
		return b.toByteArray();
	}

	/** Number of octets hashed for the string-to-key. */
	public long count() {
		return (16L + (countByte & 15)) << ((countByte >>> 4) + 6);
	}

	/** Derives "keySize" octets of key material from the UTF-8 encoded password. */
	public byte[] key(char[] password, int keySize) throws PgpException {
		return key(new String(password).getBytes(StandardCharsets.UTF_8), keySize);
	}

	/**
	 * Derives "keySize" octets of key material from password bytes.
	 * More than one hash is concatenated (with the preloaded zero octets) when the key is longer than the hash.
	 */
	public byte[] key(byte[] pw, int keySize) throws PgpException {
		if (type == GNU_DUMMY)
			throw new PgpException("this secret key is not here (GnuPG stub, e.g. on a smartcard)");
		if (keySize <= 0)
			throw new PgpException("no key size for an unknown symmetric algorithm");
		byte[] key = new byte[keySize];
		int done = 0;
		int round = 0;
		while (done < keySize) {
			MessageDigest md = Hashes.create(hash);
			for (int z = 0; z < round; z++)
				md.update((byte) 0);                  // "pre-loaded with zeroes"
			if (type == SIMPLE) {
				md.update(pw);
			} else if (type == SALTED) {
				md.update(salt);
				md.update(pw);
			} else {
				byte[] sp = new byte[salt.length + pw.length];
				System.arraycopy(salt, 0, sp, 0, salt.length);
				System.arraycopy(pw, 0, sp, salt.length, pw.length);
				long c = Math.max(count(), sp.length);
				while (c > 0) {
					int n = (int) Math.min(c, sp.length);
					md.update(sp, 0, n);
					c -= n;
				}
			}
			byte[] d = md.digest();
			int n = Math.min(d.length, keySize - done);
			System.arraycopy(d, 0, key, done, n);
			done += n;
			round++;
		}
		return key;
	}

	public static byte[] lowBytes(char[] password) {   // low octet of each char, no UTF-8 encoding
		byte[] b = new byte[password.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) password[i];
		return b;
	}
}
