/*
 * Turns plaintext written to a stream into an RSA-addressed EnvelopedData message. The setters
 * only record settings; open reads them, draws a fresh content key and IV, and wraps that key for
 * every stored recipient. It then writes the outer headers and returns an EnvelopingStream that
 * owns the Cipher. Each open call therefore yields an independent message with its own key. In
 * FIPS mode open also replaces the generator's random source, and that change outlasts the call.
 */
package com.branevik.utils.cms;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.asn1.Der;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.pki.Pbe;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds a CMS / PKCS#7 EnvelopedData message: content encrypted under a fresh content-encryption
 * key, that key wrapped for one or more RSA recipients (each chosen by their certificate, version 0).
 * The content cipher defaults to AES-256-CBC; RC2/RC4 (needs a key size) and DES/3DES are writable
 * compatibility choices. Key transport uses RSA PKCS#1 v1.5 or RSA-OAEP
 * (interoperating with {@link EnvelopedDataParser}).
 *
 * <p>The encrypted content is written as a constructed OCTET STRING of fixed-size chunks:
 * {@link #open(OutputStream)} writes the {@code EnvelopedData} envelope immediately and returns
 * a stream that encrypts and frames bytes as they are written, then writes the last chunk and
 * the closing end-of-contents markers when the returned stream is closed. The whole encryption
 * therefore runs in bounded memory (one chunk).
 */
public final class EnvelopedDataGenerator {

	/**
	 * Pairs a certificate with its key-transport choice; open may build a substitute Recipient
	 * locally in FIPS mode, leaving the stored one unchanged.
	 */
	private static final class Recipient {
		final X509Certificate cert;
		final String oaepHash;              // null = RSA PKCS#1 v1.5, else the RSA-OAEP hash
		Recipient(X509Certificate cert, String oaepHash) {this.cert = cert; this.oaepHash = oaepHash;}
	}

	/**
	 * Kept in insertion order; open writes one RecipientInfo per entry in this order and does not
	 * drop duplicates, so adding a certificate twice yields two entries.
	 */
	private final List<Recipient> recipients = new ArrayList<>();
	/**
	 * The default OID is the one setContentCipher maps to 256 bits, so it agrees with the
	 * contentKeyBits default below; change both together.
	 */
	private String contentCipher = "2.16.840.1.101.3.4.1.42";
	private int contentKeyBits = 256;       // key size for AES, RC2 and RC4
	/**
	 * Overwritten with Fips.random() by every open call in FIPS mode, which overrides anything
	 * passed to setRandom.
	 */
	private SecureRandom random = new SecureRandom();
	/**
	 * Upper bound on ciphertext bytes per OCTET STRING chunk; each returned stream allocates a
	 * buffer of exactly this size.
	 */
	private int chunkSize = 32768;
	private boolean closeTarget = false;

	/** Adds an RSA recipient (key transport with PKCS#1 v1.5). */
	public EnvelopedDataGenerator addRecipient(X509Certificate cert) {
		this.recipients.add(new Recipient(cert, null));
		return this;
	}

	/** Adds an RSA recipient using RSA-OAEP with the given SHA hash (null uses PKCS#1 v1.5). */
	public EnvelopedDataGenerator addRecipientOaep(X509Certificate cert, String hash) {
		this.recipients.add(new Recipient(cert, hash));
		return this;
	}

	/**
	 * The content cipher (an OID string): AES-128/192/256-CBC, Triple-DES-CBC or DES-CBC.
	 * RC2 and RC4 carry a key size and need {@link #setContentCipher(String, int)}.
	 */
	public EnvelopedDataGenerator setContentCipher(String algorithmOid) {
		// Example: the 3DES OID records 192 and DES records 64, but open generates those keys at
		// fixed sizes of 168 and 56, so the recorded size only drives AES. A null OID throws
		// NullPointerException here.
		int keyBits = algorithmOid.equals("2.16.840.1.101.3.4.1.2") ? 128 :
			algorithmOid.equals("2.16.840.1.101.3.4.1.22") ? 192 :
			algorithmOid.equals("2.16.840.1.101.3.4.1.42") ? 256 :
			algorithmOid.equals("1.2.840.113549.3.7") ? 192 :
			algorithmOid.equals("1.3.14.3.2.7") ? 64 : -1;
		// RC2 and RC4 also land here because they have no fixed size; the suffix points the caller
		// to the two-argument overload.
		if (keyBits < 0) {
			throw new IllegalArgumentException("unsupported content cipher for writing: " + algorithmOid
					+ (algorithmOid.equals("1.2.840.113549.3.2") || algorithmOid.equals("1.2.840.113549.3.4") ? " (needs a key size)" : ""));
		}
		// Both fields are assigned only after validation, so a rejected OID leaves the previous
		// cipher and size in place.
		this.contentCipher = algorithmOid;
		this.contentKeyBits = keyBits;
		return this;
	}

	/** {@link #setContentCipher(String)} with an explicit key size, for the variable-key ciphers RC2 and RC4. */
	public EnvelopedDataGenerator setContentCipher(String algorithmOid, int keyBits) {
		if (algorithmOid.equals("1.2.840.113549.3.2") || algorithmOid.equals("1.2.840.113549.3.4")) {
			// Example: 40 and 128 pass, 100 fails because it is not whole bytes, and 1032 exceeds
			// the cap.
			if (keyBits < 40 || keyBits > 1024 || keyBits % 8 != 0) {
				throw new IllegalArgumentException("RC2/RC4 key size must be 40 to 1024 bits, whole bytes: " + keyBits);
			}
			this.contentCipher = algorithmOid;
			this.contentKeyBits = keyBits;
			return this;
		}
		// For any other OID the keyBits argument is ignored: the AES-128 OID with 256 still yields
		// a 128-bit key.
		return setContentCipher(algorithmOid);
	}

	/** Supplies the SecureRandom used for the content key, the IV, and OAEP padding. */
	public EnvelopedDataGenerator setRandom(SecureRandom random) {this.random = random; return this;}

	/** Sets the size of each content chunk written (default 32768). */
	public EnvelopedDataGenerator setChunkSize(int size) {
		// Only a lower bound is enforced; there is no maximum, and each stream allocates the whole
		// chunk up front.
		if (size < 16) throw new IllegalArgumentException("chunk size too small");
		this.chunkSize = size;
		return this;
	}

	/** Whether closing the returned stream also closes the target stream (default false). */
	public EnvelopedDataGenerator setCloseTarget(boolean close) {this.closeTarget = close; return this;}

	/**
	 * Writes the {@code EnvelopedData} envelope to {@code out} and returns a stream for the
	 * plaintext. The message is finished — the trailing end-of-contents markers are written
	 * and the target flushed — when the returned stream is closed.
	 */
	public OutputStream open(OutputStream out) throws IOException, GeneralSecurityException {
		// Checked before any output, so a generator without recipients writes nothing to out.
		if (this.recipients.isEmpty()) throw new IllegalStateException("no recipients");
		boolean fips = Fips.on();
		if (fips) {
			// Runs before any key is generated, so a cipher that CmsFips does not accept stops
			// open before output begins.
			CmsFips.contentCipher(this.contentCipher, null);
			this.random = Fips.random();
		}
		// Content-encryption key + algorithm parameters (the IV for block ciphers, or RC2 params).
		SecretKey cek;
		byte[] paramsValue;                // the IV OCTET STRING, the RC2 parameters, or NULL for RC4
		// RC4 is a stream cipher, so no IV is drawn.
		if (this.contentCipher.equals("1.2.840.113549.3.4")) {
			KeyGenerator gen = KeyGenerator.getInstance("ARCFOUR");
			gen.init(this.contentKeyBits, this.random);
			cek = gen.generateKey();
			paramsValue = Der.nullValue();             // RC4 algorithm parameters: NULL
		} else {
			KeyGenerator gen;
			// contentKeyBits is not consulted for 3DES and DES; their KeyGenerator sizes are fixed
			// here.
			if (this.contentCipher.equals("1.2.840.113549.3.7")) {gen = KeyGenerator.getInstance("DESede"); gen.init(168, this.random);}
			else if (this.contentCipher.equals("1.3.14.3.2.7")) {gen = KeyGenerator.getInstance("DES"); gen.init(56, this.random);}
			else if (this.contentCipher.equals("1.2.840.113549.3.2")) {gen = KeyGenerator.getInstance("RC2"); gen.init(this.contentKeyBits, this.random);}
			else {gen = KeyGenerator.getInstance("AES"); gen.init(this.contentKeyBits, this.random);}
			cek = gen.generateKey();
			// Every AES OID shares this prefix and uses 16-byte blocks; RC2, DES and 3DES use
			// 8-byte blocks, so the 3DES OID gets an 8-byte IV.
			byte[] iv = new byte[this.contentCipher.startsWith("2.16.840.1.101.3.4.1.") ? 16 : 8];
			this.random.nextBytes(iv);
			// RC2 parameters carry the effective key size together with the IV; the other block
			// ciphers carry only the IV.
			paramsValue = this.contentCipher.equals("1.2.840.113549.3.2") ? Pbe.rc2Parameters(this.contentKeyBits, iv) : Der.octetString(iv);
		}
		// The same paramsValue bytes configure this Cipher and are later written unchanged as the
		// algorithm parameters, so the IV in the message always matches the one used to encrypt.
		Cipher content = Pbe.contentCipher(Cipher.ENCRYPT_MODE, this.contentCipher,
				Asn1.parse(paramsValue), cek.getEncoded());

		// Wrap the content-encryption key for each recipient.
		byte[][] recipientInfos = new byte[this.recipients.size()][];
		// recipientInfos[x] corresponds to recipients.get(x), keeping the SET in insertion order.
		for (int x = 0; x < this.recipients.size(); x++) {
			Recipient r = this.recipients.get(x);
			if (fips && (r.oaepHash == null || r.oaepHash.equals("SHA-1"))) {
				// In FIPS mode key transport is RSA-OAEP with SHA-256 in place of RSA PKCS#1
				// v1.5 and RSA-OAEP with SHA-1.
				Fips.inForce("cms.keytransport", "the key for " + r.cert.getSubjectX500Principal().getName()
						+ " was wrapped with RSA-OAEP and SHA-256 in place of "
						+ (r.oaepHash == null ? "RSA PKCS#1 v1.5" : "RSA-OAEP with SHA-1"));
				// Only the local variable changes; the stored Recipient keeps its original choice
				// for later non-FIPS calls.
				r = new Recipient(r.cert, "SHA-256");
			}
			PublicKey pub = r.cert.getPublicKey();
			// Both conditions must hold: the key must implement RSAPublicKey and report the
			// algorithm name "RSA".
			if (!(pub instanceof RSAPublicKey) || !pub.getAlgorithm().equals("RSA")) {
				throw new GeneralSecurityException("CMS key transport needs an RSA certificate, not " + pub.getAlgorithm());
			}
			Cipher wrap;
			byte[] keyEncryptionAlgorithm;
			if (r.oaepHash == null) {
				wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				wrap.init(Cipher.ENCRYPT_MODE, pub, this.random);
				// The certificate's own rsaEncryption AlgorithmIdentifier.
				keyEncryptionAlgorithm = Asn1.parse(pub.getEncoded()).child(0).encoded();
			} else {
				// hashOid is called before the Cipher is set up, so an unsupported name such as
				// "MD5" throws IllegalArgumentException before anything is written.
				String hash = hashOid(r.oaepHash);
				wrap = Cipher.getInstance("RSA/ECB/OAEPPadding");
				// WRAP_MODE is needed in FIPS mode because the key is handed to wrap() as a key
				// object; otherwise the raw key bytes go through doFinal.
				wrap.init(fips ? Cipher.WRAP_MODE : Cipher.ENCRYPT_MODE, pub,
						new OAEPParameterSpec(r.oaepHash, "MGF1", new MGF1ParameterSpec(r.oaepHash),
						PSource.PSpecified.DEFAULT), this.random);
				// hashAlg fills both the [0] hash field and the MGF1 parameter, so both name the
				// same hash. The label field is left out, which stands for the empty label that
				// PSpecified.DEFAULT uses and that EnvelopedDataParser.oaep assumes when the field
				// is absent.
				byte[] hashAlg = Der.algorithm(hash, Der.nullValue());
				// SHA-1 is the default hash and MGF hash: its parameters are an empty SEQUENCE.
				byte[] oaepParams = r.oaepHash.equals("SHA-1") ? Der.sequence() :
						Der.sequence(
								Der.explicit(0, hashAlg),
								Der.explicit(1, Der.algorithm("1.2.840.113549.1.1.8", hashAlg)));
				keyEncryptionAlgorithm = Der.algorithm("1.2.840.113549.1.1.7", oaepParams);
			}
			// Wrapping happens for every recipient before any output, so one bad certificate
			// aborts open with the target still untouched.
			recipientInfos[x] = CmsRecipient.keyTransport(r.cert, keyEncryptionAlgorithm,
					fips ? wrap.wrap(new SecretKeySpec(cek.getEncoded(), "AES")) : wrap.doFinal(cek.getEncoded()));
		}

		// The ContentInfo envelope. The encrypted content is a constructed OCTET STRING of chunks.
		byte[] indefinite = new byte[] {0x30, (byte) 0x80};
		out.write(indefinite);                                                             // ContentInfo
		out.write(Der.oid("1.2.840.113549.1.7.3"));                                        // contentType
		out.write(new byte[] {(byte) 0xA0, (byte) 0x80});                                  // [0] explicit
		out.write(indefinite);                                                             //   EnvelopedData
		out.write(Der.integer(0L));                                                        //     version 0
		// The recipient SET is the one fully encoded part here, because its size is already known.
		out.write(Der.setOf(recipientInfos));                                              //     recipientInfos
		out.write(indefinite);                                                             //     EncryptedContentInfo
		out.write(Der.oid("1.2.840.113549.1.7.1"));                                        //       contentType
		out.write(Der.algorithm(this.contentCipher, paramsValue));                         //       contentEncryptionAlgorithm
		// Five indefinite-length headers are now open: ContentInfo, [0], EnvelopedData,
		// EncryptedContentInfo and encryptedContent. The returned stream's close must balance
		// them.
		out.write(new byte[] {(byte) 0xA0, (byte) 0x80});                                  //       [0] IMPLICIT encryptedContent

		// The Cipher moves into the stream, so ownership of the key material ends with this call.
		return new EnvelopingStream(out, content, this.chunkSize, this.closeTarget);
	}

	/** The digest algorithm OID for a SunJCE OAEP hash algorithm name; IllegalArgumentException if unsupported. */
	private static String hashOid(String sunName) {
		switch (sunName) {
		case "SHA-1": return "1.3.14.3.2.26";
		case "SHA-224": return "2.16.840.1.101.3.4.2.4";
		case "SHA-256": return "2.16.840.1.101.3.4.2.1";
		case "SHA-384": return "2.16.840.1.101.3.4.2.2";
		case "SHA-512": return "2.16.840.1.101.3.4.2.3";
		default: throw new IllegalArgumentException("unsupported OAEP hash " + sunName);
		}
	}

	/**
	 * The stream returned by {@link #open(OutputStream)}: plaintext in, framed and encrypted
	 * content chunks written through to the target as they are produced. Closing it finishes
	 * the message.
	 */
	private static final class EnvelopingStream extends OutputStream {

		private final OutputStream target;
		private final Cipher cipher;
		/**
		 * Valid bytes run from 0 to used; after a full frame is written, used returns to 0.
		 */
		private final byte[] chunk;            // a partially filled frame of ciphertext
		private int used = 0;
		private final boolean closeTarget;
		/**
		 * Blocks writes after close and makes a second close a no-op.
		 */
		private boolean closed = false;

		EnvelopingStream(OutputStream target, Cipher cipher, int chunkSize, boolean closeTarget) {
			this.target = target;
			this.cipher = cipher;
			this.chunk = new byte[chunkSize];
			this.closeTarget = closeTarget;
		}

		@Override
		public void write(int b) throws IOException {
			// A single byte goes through the array path, so it is encrypted and framed the same
			// way as a bulk write.
			this.write(new byte[] {(byte) b}, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (this.closed) throw new IOException("stream closed");
			// Feed the cipher in slices of at most 8192 bytes.
			int step = 8192;
			while (len > 0) {
				int n = Math.min(step, len);
				this.append(this.cipher.update(b, off, n));
				off += n;
				len -= n;
			}
		}

		/** Frames encrypted bytes into fixed chunks, writing each filled frame through. */
		private void append(byte[] enc) throws IOException {
			// Cipher.update returns null when the input does not complete a block, so there is
			// nothing to frame.
			if (enc == null) return;
			int pos = 0;
			while (pos < enc.length) {
				// Example: with a 32768-byte chunk, used at 30000 and 8192 new bytes, 2768 bytes
				// fill the frame, it is written, and the other 5424 start the next frame.
				int n = Math.min(this.chunk.length - this.used, enc.length - pos);
				System.arraycopy(enc, pos, this.chunk, this.used, n);
				this.used += n;
				pos += n;
				if (this.used == this.chunk.length) this.writeChunk();
			}
		}

		private void writeChunk() throws IOException {
			// Skipped when empty so close never emits a zero-length chunk.
			if (this.used == 0) return;
			// Tag 0x04 is a primitive OCTET STRING; each chunk carries a definite length inside
			// the indefinite outer string.
			this.target.write(0x04);
			this.target.write(Der.length(this.used));
			this.target.write(this.chunk, 0, this.used);
			this.used = 0;
		}

		@Override
		public void flush() throws IOException {
			// Only the target is flushed. Plaintext still held in the Cipher or in a partial frame
			// is not forced out, so flushed output is never a complete message.
			this.target.flush();
		}

		/** Finishes the message: final cipher block, last chunk, and the end-of-contents markers. */
		@Override
		public void close() throws IOException {
			if (this.closed) return;
			// Set before finishing so that an exception in doFinal or a second close cannot write
			// the trailer twice.
			this.closed = true;
			try {
				this.append(this.cipher.doFinal());                        // emits only the final block
			} catch (GeneralSecurityException e) {
				throw new CmsException("encryption failed", e);
			}
			// Must follow doFinal so the padded final block ends up in the last chunk rather than
			// being lost.
			this.writeChunk();                                            // trailing partial chunk
			// Ten zero bytes form five end-of-contents pairs, closing the five headers open wrote,
			// innermost first.
			this.target.write(new byte[10]);                         // five end-of-contents markers
			this.target.flush();
			// Without closeTarget the target stays open, so the caller can keep writing to it
			// after the message.
			if (this.closeTarget) this.target.close();
		}

	}

}
