/*
 * Reads an EnvelopedData message header by header through one shared BerReader, so only the small
 * fields and the recipient SET are ever held in memory. The constructor walks the outer structure
 * and stops with the reader positioned just after the encrypted-content header. The three
 * getContentStream overloads only choose a recipient; open then unwraps the content key and builds
 * the Cipher. It chains a ContentReader, which strips the chunk framing, into a DecryptingStream.
 * Because that chain consumes the shared reader, the content can be handed out only once, and
 * close ends any stream already returned.
 */
package com.branevik.utils.cms;

import com.branevik.utils.asn1.Asn1;
import com.branevik.utils.pki.Pbe;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Reads a CMS EnvelopedData message (RFC 5652): hands back the {@link CmsRecipient}s it is for,
 * and decrypts the content with whichever private key opens one of them.
 *
 * <p>The constructor reads only as far as the start of the encrypted content, so the content is
 * never loaded into memory. The content is then decrypted as one stream:
 * {@link #getContentStream(PrivateKey)} yields the plaintext as it is read.
 *
 * <p>The content cipher is whatever {@link #getContentEncryptionAlgorithm()} names. The key is
 * wrapped for each recipient by RSA (read via {@link CmsRecipient#getKeyEncryptionAlgorithm()}) —
 * PKCS#1 v1.5 ({@code rsaEncryption}) or RSA-OAEP, with SHA-1 or SHA-224/256/384/512. Recipients
 * other than key transport cannot be opened.
 *
 * <p>The content stream can be taken only once.
 */
public final class EnvelopedDataParser implements Closeable {

	/** Cap in bytes on the RecipientInfo set captured at construction, against a corrupt or hostile length field. */
	private static final int MAX_RECIPIENT_INFOS = 1 << 20;
	/** The small envelope fields (version, content type, algorithm identifiers) captured whole. */
	private static final int MAX_SMALL = 1 << 16;

	private final InputStream in;
	/**
	 * The single cursor over the input; the constructor leaves it at the first content byte, and
	 * ContentReader continues from there.
	 */
	private final BerReader ber;
	private final List<CmsRecipient> recipients;
	private final String contentType;
	private final String cipherOid;
	private final Asn1 cipherParams;        // the content cipher's parameters, or null when absent
	/**
	 * Its constructed and indefinite flags tell ContentReader whether the content is one primitive
	 * string or a chunked one.
	 */
	private final BerReader.Header contentHeader;
	/**
	 * Guarded by the monitor in open; it becomes true only once a content stream has actually been
	 * built.
	 */
	private boolean contentTaken = false;

	/** Reads the message up to (not through) the encrypted content, whose header is kept. */
	public EnvelopedDataParser(InputStream in) throws IOException {
		this.in = in;
		this.ber = new BerReader(in);

		// ContentInfo { contentType contentType, content [0] EXPLICIT ANY }.
		BerReader.Header ci = ber.readHeader();
		// Tag class 0 with tag 16 is the universal SEQUENCE; it must be constructed.
		if (!ci.is(0, true, 16)) {
			throw new CmsException("not CMS data (no ContentInfo SEQUENCE)");
		}
		// The content type is an OID: a short capture, bounded against oversized input.
		String type = Asn1.parse(ber.capture(expect(ber.readHeader(), 0, false, 6, "content type"),
				MAX_SMALL)).oid();
		// Any other content type is refused before the rest of the structure is read.
		if (!type.equals("1.2.840.113549.1.7.3")) {
			throw new CmsException("not CMS EnvelopedData (content type " + type + ")");
		}
		expect(ber.readHeader(), 2, true, 0, "[0] content");

		// EnvelopedData ::= SEQUENCE { version INTEGER, recipientInfos SET, encryptedContentInfo ... }.
		expect(ber.readHeader(), 0, true, 16, "EnvelopedData");
		// The version INTEGER is captured with a 16-byte cap, so an oversized length field fails
		// fast.
		Asn1 version = Asn1.parse(ber.capture(expect(ber.readHeader(), 0, false,
				2, "version"), 16));
		int v = version.intValue();
		// Versions 0 to 4 are accepted; EnvelopedDataGenerator always writes 0.
		if (v < 0 || v > 4) throw new CmsException("unknown EnvelopedData version " + v);

		// Recipients, after skipping an optional originatorInfo.
		BerReader.Header h = ber.readHeader();
		// A context [0] constructed element at this position is originatorInfo; it is skipped
		// without being parsed.
		if (h.is(2, true, 0)) {   // optional [0] originatorInfo
			ber.skip(h, 0);
			h = ber.readHeader();
		}
		// The whole SET (tag 17) must be captured here, because the recipients have to be known
		// before any content is read.
		Asn1 set = Asn1.parse(ber.capture(expect(h, 0, true, 17, "recipient infos"),
				MAX_RECIPIENT_INFOS));
		List<CmsRecipient> list = new ArrayList<>();
		// Message order is kept, so the key-only getContentStream finds the first key-transport
		// recipient as it appears in the message.
		for (int x = 0; x < set.count(); x++) list.add(CmsRecipient.parse(set.child(x)));
		// An empty SET is rejected, so later code may rely on recipients.get(0) existing.
		if (list.isEmpty()) throw new CmsException("EnvelopedData without recipients");
		this.recipients = Collections.unmodifiableList(list);

		// EncryptedContentInfo ::= SEQUENCE { contentType, algorithm, encryptedContent [0] IMPLICIT }.
		expect(ber.readHeader(), 0, true, 16, "EncryptedContentInfo");
		this.contentType = Asn1.parse(ber.capture(expect(ber.readHeader(), 0, false,
				6, "encrypted content type"), MAX_SMALL)).oid();
		// The content encryption algorithm is a SEQUENCE { oid [, parameters] }: a short capture.
		Asn1 alg = Asn1.parse(ber.capture(expect(ber.readHeader(), 0, true,
				16, "content encryption algorithm"), MAX_SMALL));
		this.cipherOid = alg.child(0).oid();
		// Explicit parameters are kept even when they are a NULL, as for RC4; null means the
		// element had only its OID.
		this.cipherParams = alg.count() > 1 ? alg.child(1) : null;

		BerReader.Header c = ber.readHeader();
		// The constructed flag is not checked, so both primitive and chunked forms of the
		// encrypted content pass to ContentReader.
		if (c.tagClass != 2 || c.tag != 0) {
			throw new CmsException("EnvelopedData without encrypted content (detached content is not supported)");
		}
		this.contentHeader = c;
	}

	/**
	 * Returns the header it checked, so the call can be nested directly inside capture.
	 */
	private static BerReader.Header expect(BerReader.Header h, int tagClass, boolean constructed, int tag, String what)
			throws CmsException {
		if (!h.is(tagClass, constructed, tag)) {
			throw new CmsException("malformed CMS EnvelopedData: expected " + what);
		}
		return h;
	}

	/** The recipients this message is addressed to (KeyTransRecipientInfo typically). */
	public List<CmsRecipient> getRecipients() {
		return this.recipients;
	}

	/** The content-encryption algorithm OID. */
	public String getContentEncryptionAlgorithm() {
		return this.cipherOid;
	}

	/** The encapsulated content type OID, typically id-data. */
	public String getContentType() {
		return this.contentType;
	}

	/**
	 * Unwraps the content-encryption key with the given private key and opens the content as one
	 * plaintext stream. The first key-transport (KeyTransRecipientInfo) recipient is used, so this
	 * works even when the recipient certificate itself isn't supplied here. Equivalent
	 * to {@link #getContentStream(CmsRecipient, PrivateKey)} with that recipient.
	 */
	public InputStream getContentStream(PrivateKey key) throws IOException {
		for (int x = 0; x < this.recipients.size(); x++) {
			// Only the first key-transport recipient is tried; for a key that belongs to a later
			// one, use the certificate or recipient overload.
			if (this.recipients.get(x).getType().equals("ktri")) return this.open(this.recipients.get(x), key);
		}
		// The constructor guarantees the list is non-empty, so get(0) is always present.
		throw new CmsException("no key transport (RSA) recipient in this message; it is for "
				+ this.recipients.get(0).getType());
	}

	/**
	 * Unwraps the content key using only the recipient addressed to this certificate.
	 */
	public InputStream getContentStream(PrivateKey key, X509Certificate certificate) throws IOException {
		for (int x = 0; x < this.recipients.size(); x++) {
			// The first recipient that matches the certificate wins; its type is checked later in
			// unwrap.
			if (this.recipients.get(x).matches(certificate)) return this.open(this.recipients.get(x), key);
		}
		throw new CmsException("this message is not encrypted for certificate "
				+ certificate.getSubjectX500Principal().getName() + " (serial " + certificate.getSerialNumber().toString(16) + ")");
	}

	/**
	 * Opens the content using a specific recipient and the matching private key. The content
	 * is reconstructed from its chunks and decrypted as one stream.
	 */
	public InputStream getContentStream(CmsRecipient recipient, PrivateKey key) throws IOException {
		return this.open(recipient, key);
	}

	/**
	 * Synchronized so that two threads cannot both pass the contentTaken check and read the shared
	 * BerReader.
	 */
	private synchronized InputStream open(CmsRecipient r, PrivateKey key) throws IOException {
		if (this.contentTaken) {
			throw new CmsException("the content stream can only be read once");
		}
		CmsFips.contentCipher(this.cipherOid, null);
		byte[] cek = unwrap(r, key);
		Cipher cipher;
		try {
			cipher = Pbe.contentCipher(this.cipherOid, this.cipherParams, cek);
		} catch (GeneralSecurityException e) {
			throw new CmsException("cannot decrypt the content: " + e.getMessage(), e);
		} finally {
			// Runs even when building the Cipher fails, so the raw key bytes never outlive this
			// call.
			Arrays.fill(cek, (byte) 0);   // the unwrapped content-encryption key, scrubbed on every path
		}
		// Set only after unwrap and cipher setup succeed. A failed attempt reads nothing from ber,
		// so another key or recipient can still be tried.
		this.contentTaken = true;
		return new DecryptingStream(new ContentReader(this.ber, this.contentHeader), cipher);
	}

	/**
	 * Unwraps the content-encryption key for a recipient, dispatching on the key-encryption
	 * algorithm: {@code rsaEncryption} (PKCS#1 v1.5) or {@code rsaesOaep}. Other recipient types
	 * and key-encryption algorithms throw.
	 */
	private static byte[] unwrap(CmsRecipient r, PrivateKey key) throws IOException {
		if (!r.getType().equals("ktri")) {
			throw new CmsException("only key transport (RSA) recipients can be opened, not " + r.getType());
		}
		try {
			String alg = r.getKeyEncryptionAlgorithm();
			Cipher c;
			if (alg.equals("1.2.840.113549.1.1.1")) {
				// PKCS#1 v1.5 unwrapping passes through CmsFips.rsa15In before the Cipher is
				// created.
				CmsFips.rsa15In(null);
				c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
				c.init(Cipher.DECRYPT_MODE, key);
			} else if (alg.equals("1.2.840.113549.1.1.7")) {
				c = Cipher.getInstance("RSA/ECB/OAEPPadding");
				// The recipient's key-encryption parameters become the OAEP hash, MGF1 hash and
				// label through oaep.
				c.init(Cipher.DECRYPT_MODE, key, oaep(r.keyEncryptionParameters()));
			} else {
				throw new CmsException("unsupported key encryption algorithm " + alg);
			}
			// Returns the raw content-encryption key; open zeroes it after building the content
			// Cipher.
			return c.doFinal(r.encryptedKey());
		} catch (GeneralSecurityException e) {
			// A wrong key, a key that is not an RSA private key, or an envelope that is not for this
			// key all surface here.
			throw new CmsException("the private key does not open this message (a wrong key, or the "
					+ "message is for someone else)", e);
		}
	}

	/**
	 * Maps an RSAES-OAEP-params SEQUENCE {@code { hashAlgorithm [0], maskGenAlgorithm [1], pSourceAlgorithm [2] }}
	 * to a JCE {@code OAEPParameterSpec} using the real hash and label. Absent fields default to
	 * SHA-1 / MGF1-SHA-1 / empty label.
	 */
	static OAEPParameterSpec oaep(Asn1 params) throws IOException {
		String hash = "SHA-1";
		String mgfHash = "SHA-1";
		byte[] label = new byte[0];
		// Example: the empty SEQUENCE that EnvelopedDataGenerator writes for SHA-1 keeps every
		// default. Its SHA-256 form sets both hashes to SHA-256 and, with no [2], keeps the empty
		// label. A null or non-SEQUENCE value, such as a NULL, keeps all defaults as well.
		if (params != null && params.isSequence()) {
			Asn1 h = params.tagged(0);                       // hashFunc
			if (h != null) hash = hashName(h.explicitInner().child(0).oid());
			Asn1 m = params.tagged(1);                       // maskGenFunc
			if (m != null) {
				Asn1 mgf = m.explicitInner();
				// Only MGF1 is accepted as the mask generation function.
				if (!mgf.child(0).oid().equals("1.2.840.113549.1.1.8")) {
					throw new CmsException("unsupported OAEP mask generation " + mgf.child(0).oid());
				}
				// child(1) is MGF1's hash AlgorithmIdentifier, and its child(0) is the digest OID.
				mgfHash = hashName(mgf.child(1).child(0).oid()); // MGF1 hash parameter
			}
			Asn1 p = params.tagged(2);                       // pSourceFunc
			// The label is taken from the second child of the pSource AlgorithmIdentifier, its
			// OCTET STRING parameter.
			if (p != null) label = p.explicitInner().child(1).octets();
		}
		return new OAEPParameterSpec(hash, "MGF1", new MGF1ParameterSpec(mgfHash), new PSource.PSpecified(label));
	}

	/** The SunJCE SHA hash algorithm name for a CMS digest algorithm OID; CmsException if unsupported. */
	static String hashName(String oid) throws CmsException {
		// The inverse of EnvelopedDataGenerator.hashOid over the same five hashes, so every hash
		// the generator writes can be read back.
		switch (oid) {
		case "1.3.14.3.2.26": return "SHA-1";
		case "2.16.840.1.101.3.4.2.4": return "SHA-224";
		case "2.16.840.1.101.3.4.2.1": return "SHA-256";
		case "2.16.840.1.101.3.4.2.2": return "SHA-384";
		case "2.16.840.1.101.3.4.2.3": return "SHA-512";
		default: throw new CmsException("unsupported hash " + oid);
		}
	}

	@Override
	public void close() throws IOException {
		// This also ends any content stream already returned, since that stream reads the same
		// input.
		this.in.close();
	}


	/**
	 * Reads the encrypted content bytes out of the BER: definite or indefinite form, the
	 * constructed (segmented) OCTET STRING form, and nesting of constructed strings.
	 */
	private static final class ContentReader {

		private final BerReader ber;
		/** Open constructed string contents: -1 for indefinite form, else the end offset. */
		private final Deque<Long> frames = new ArrayDeque<>();
		/**
		 * Bytes still unread in the current primitive chunk.
		 */
		private long chunkLeft = 0;
		private boolean done = false;

		ContentReader(BerReader ber, BerReader.Header content) throws CmsException {
			this.ber = ber;
			// For a definite-length string, the end offset is the position just after its header
			// plus its length.
			if (content.constructed) this.frames.push(content.indefinite() ? -1L : ber.position() + content.length);
			else this.chunkLeft = content.length;   // the primitive form holds the bytes directly
			// Empty primitive content is at end of data from the start.
			if (!content.constructed && content.length == 0) this.done = true;
		}

		int read(byte[] b, int off, int len) throws IOException {
			// nextChunk returns true only with chunkLeft above zero, so the loop ends either with
			// data to read or at end of data.
			while (this.chunkLeft == 0) {
				if (this.done || !nextChunk()) return -1;
			}
			// The read is capped at the chunk's remainder so it never runs into the next chunk's
			// header; readSome may return fewer bytes.
			int n = this.ber.readSome(b, off, (int) Math.min(len, this.chunkLeft));
			this.chunkLeft -= n;
			// Only the primitive form reaches an empty stack here; chunked content ends through
			// nextChunk.
			if (this.chunkLeft == 0 && this.frames.isEmpty()) this.done = true;
			return n;
		}

		/** Advances to the next non-empty content chunk; false once the content is exhausted. */
		private boolean nextChunk() throws IOException {
			for (;;) {
				if (this.frames.isEmpty()) {
					this.done = true;
					return false;
				}
				long end = this.frames.peek();
				// A definite frame whose end has been reached is popped, and the loop goes on to
				// check the enclosing frame.
				if (end >= 0 && this.ber.position() == end) {
					this.frames.pop();
					continue;
				}
				if (end >= 0 && this.ber.position() > end) {
					throw new CmsException("malformed encrypted content (chunk runs past its container)");
				}
				BerReader.Header h = this.ber.readHeader();
				// End-of-contents closes the innermost indefinite frame. Example: for generator
				// output the single -1 frame pops at the first 00 00, the stack empties, and the
				// next pass ends the content.
				if (h.isEndOfContents()) {
					if (end >= 0) throw new CmsException("malformed encrypted content (end-of-contents in a definite length string)");
					this.frames.pop();
					continue;
				}
				if (h.tagClass != 0 || h.tag != 4) {
					throw new CmsException("malformed encrypted content (not an OCTET STRING chunk)");
				}
				// A definite-length chunk must fit inside its definite-length container.
				if (!h.indefinite() && end >= 0 && this.ber.position() + h.length > end) {
					throw new CmsException("malformed encrypted content (chunk runs past its container)");
				}
				if (h.constructed) {
					// A stack already deeper than 16 frames refuses further nesting, which bounds
					// memory on hostile input.
					if (this.frames.size() > 16) throw new CmsException("encrypted content nested too deeply");
					this.frames.push(h.indefinite() ? -1L : this.ber.position() + h.length);
					continue;
				}
				// Zero-length chunks carry no data and are skipped.
				if (h.length == 0) continue;
				this.chunkLeft = h.length;
				return true;
			}
		}

	}

	/**
	 * Decrypts the content as it is read; at the end of the ciphertext the cipher is finished,
	 * which checks and strips the padding.
	 */
	private static final class DecryptingStream extends InputStream {

		private final ContentReader src;
		private final Cipher cipher;
		/**
		 * Ciphertext is pulled from ContentReader in pieces of up to 16 KiB.
		 */
		private final byte[] encrypted = new byte[16 * 1024];
		/**
		 * Plaintext from the last fill; bytes before outPos have already been returned.
		 */
		private byte[] out = new byte[0];
		private int outPos = 0;
		private boolean finished = false;

		DecryptingStream(ContentReader src, Cipher cipher) {
			this.src = src;
			this.cipher = cipher;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			int n = this.read(one, 0, 1);
			return n < 0 ? -1 : one[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0) return 0;
			// A fill may produce no plaintext, for example when fewer bytes than a block arrive,
			// so the loop refills until it has output or has finished.
			while (this.outPos >= this.out.length) {
				if (this.finished) return -1;
				this.fill();
			}
			int n = Math.min(len, this.out.length - this.outPos);
			System.arraycopy(this.out, this.outPos, b, off, n);
			this.outPos += n;
			return n;
		}

		/** Decrypts another piece of ciphertext, or finishes the cipher at its end. */
		private void fill() throws IOException {
			int n = this.src.read(this.encrypted, 0, this.encrypted.length);
			byte[] next;
			if (n < 0) {
				// Set before doFinal, so read returns -1 once the final plaintext has been
				// consumed.
				this.finished = true;
				try {
					// doFinal emits the last block and checks and strips the padding; a padding
					// failure usually means a wrong key or damaged data.
					next = this.cipher.doFinal();
				} catch (GeneralSecurityException e) {
					throw new CmsException("decryption failed: a wrong key or damaged data", e);
				}
			} else {
				next = this.cipher.update(this.encrypted, 0, n);
			}
			// Cipher.update may return null; an empty array keeps the read loop going.
			this.out = next == null ? new byte[0] : next;
			this.outPos = 0;
		}

		@Override
		public int available() {
			// Counts only plaintext already decrypted; 0 does not mean the end has been reached.
			return this.out.length - this.outPos;
		}

	}

}
