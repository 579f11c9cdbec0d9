package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.BerWriter;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.ContentCipher;
import com.branevik.as2core.crypto.ContentKeys;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.GcmCipher;
import com.branevik.as2core.crypto.KeyTransport;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Writes an EnvelopedData (or, for GCM, AuthEnvelopedData) ContentInfo, RFC 5652 §6.
 *
 * <p>The shape written:
 * <pre>
 * ContentInfo   ::= SEQUENCE { contentType OID, content [0] EXPLICIT }
 * EnvelopedData ::= SEQUENCE {
 *   version,
 *   recipientInfos SET OF RecipientInfo,       -- KeyTransRecipientInfo
 *   encryptedContentInfo EncryptedContentInfo, -- content encrypted in segments
 *   mac OCTET STRING }                         -- AuthEnvelopedData only
 * EncryptedContentInfo ::= SEQUENCE {
 *   contentType OID, contentEncryptionAlgorithm, encryptedContent [0] IMPLICIT }
 * </pre>
 *
 * <p>Streaming: the content-encryption key is generated first and wrapped to each recipient, then
 * the {@code encryptedContent} is opened as an indefinite-length, segmented OCTET STRING and every
 * byte written to the returned stream is encrypted straight to the output. The GCM authentication
 * tag is only available at the end and is written as the {@code mac} after the
 * {@code EncryptedContentInfo}.
 *
 * <p>Refused on write: RC2, RC4 and DES (receive-only), and a content cipher whose
 * {@linkplain ContentCipher#strength() strength} the {@linkplain CryptoPolicy policy} will not send.
 */
public final class EnvelopedDataWriter {
	private EnvelopedDataWriter() {
	}

	/**
	 * Opens the ContentInfo + EnvelopedData structure, targeted at the given recipients.
	 *
	 * @param out        receives the ContentInfo
	 * @param recipients one KeyTransRecipientInfo is emitted per recipient; at least one
	 * @param options    content-encryption cipher, tag length and segment size
	 * @param random     source of randomness for the CEK, IV and key wrapping; {@code null} for a
	 *                   new {@link SecureRandom}
	 * @param policy     the outbound policy
	 * @throws As2Exception
	 * <ul>
	 *   <li>{@link Failure#INSUFFICIENT_SECURITY} — RC2, RC4 or DES, or a cipher the policy does
	 *       not send</li>
	 *   <li>{@link Failure#TRANSPORT} on failure writing the structure head</li>
	 *   <li>{@link Failure#UNEXPECTED_PROCESSING_ERROR} if the cipher is unavailable in this
	 *       environment</li>
	 * </ul>
	 */
	public static OutputStream open(OutputStream out, List<Recipient> recipients, EnvelopeOptions options,
			SecureRandom random, CryptoPolicy policy) throws As2Exception {
		if (out == null || recipients == null || options == null || policy == null) {
			throw new IllegalArgumentException("out, recipients, options and policy are required");
		}
		if (recipients.isEmpty()) {
			throw new IllegalArgumentException("at least one recipient is required");
		}
		for (Recipient r : recipients) {
			if (r == null) {
				throw new IllegalArgumentException("null recipient");
			}
		}

		ContentCipher cipher = options.cipher();
		FipsProfile.contentCipher(cipher, true);
		// Receive-only ciphers are never written by this component.
		if (cipher == ContentCipher.RC2_CBC || cipher == ContentCipher.RC4 || cipher == ContentCipher.DES_CBC) {
			throw new As2Exception(Failure.INSUFFICIENT_SECURITY, cipher + " is receive-only and never written");
		}
		// Never produce a message the policy will not send.
		if (!policy.sends(cipher.strength())) {
			throw new As2Exception(Failure.INSUFFICIENT_SECURITY, cipher + " (" + cipher.strength()
					+ ") is not sent under the " + policy + " policy");
		}

		for (Recipient r : recipients) {
			EnvelopeAlgorithms.checkIdentifiable(r);
		}
		SecureRandom rnd = random == null ? new SecureRandom() : random;

		// Generate the CEK first so that it can be wrapped for every recipient before a single byte
		// is written.
		SecretKey cek = ContentKeys.generate(cipher, rnd);
		byte[] cekBytes = cek.getEncoded();
		List<byte[]> ktris = new ArrayList<>(recipients.size());
		boolean anySki = false;
		try {
			for (Recipient r : recipients) {
				// Where the FIPS profile calls for it, the recipient is switched to RSAES-OAEP with
				// SHA-256, keeping its choice of identifier.
				Recipient r0 = r;
				if (FipsProfile.oaepInstead(r.keyTransport(), r.oaepHash(),
						String.valueOf(r.certificate().getSubjectX500Principal()))) {
					r0 = Recipient.oaep(r.certificate(), DigestAlg.SHA256).withSubjectKeyId(r.bySubjectKeyId());
				}
				byte[] wrapped = KeyTransport.wrap(r0.keyTransport(), r0.certificate().getPublicKey(), cekBytes,
						r0.oaepHash(), r0.mgf1Hash(), rnd);
				ktris.add(EnvelopeAlgorithms.ktri(r0, wrapped));
				anySki |= r0.bySubjectKeyId();
			}
		} finally {
			Arrays.fill(cekBytes, (byte) 0);
		}

		byte[] iv = ContentKeys.newIv(cipher, rnd);
		Encryptor enc = cipher.isGcm()
				? new GcmEncryptor(GcmCipher.encryptor(cek, iv, options.gcmTagLength(), null)) : new CbcEncryptor(cbc(cipher, cek, iv));
		byte[] algorithm = EnvelopeAlgorithms.contentEncryptionAlgorithm(cipher, iv, options.gcmTagLength());

		// Version 2 for EnvelopedData when any recipient is identified by SubjectKeyIdentifier;
		// AuthEnvelopedData is always version 0.
		int version = (cipher.isGcm() ? 0 : (anySki ? 2 : 0));

		BerWriter w = new BerWriter(out);
		try {
			// ContentInfo
			w.beginIndefinite(48);
			w.writeRaw(Der.oid(cipher.isGcm() ? CmsOids.AUTH_ENVELOPED_DATA : CmsOids.ENVELOPED_DATA));
			w.beginIndefinite(Asn1.context(0, true));                 // [0] EXPLICIT
			w.beginIndefinite(48);                                    // EnvelopedData
			w.writeRaw(Der.integer(version));
			w.beginIndefinite(49);                                    // RecipientInfos
			for (byte[] k : ktris) {
				w.writeRaw(k);
			}
			w.end();
			w.beginIndefinite(48);                                    // EncryptedContentInfo
			w.writeRaw(Der.oid(CmsOids.DATA));
			w.writeRaw(algorithm);
			OutputStream segments = w.openChunkedString(Asn1.context(0, true), options.segmentSize());
			return new EncryptingStream(out, w, segments, enc);
		} catch (IOException e) {
			throw As2Exception.wrap(e, Failure.TRANSPORT, "writing the EnvelopedData head");
		}
	}

	private static Cipher cbc(ContentCipher cipher, SecretKey key, byte[] iv) throws As2Exception {
		try {
			Cipher c = Cipher.getInstance(cipher.jcaTransformation());
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			return c;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new As2Exception(Failure.UNEXPECTED_PROCESSING_ERROR,
					cipher + " is not usable in this JVM: " + e.getClass().getSimpleName(), e);
		}
	}

	/**
	 * Incremental content encryption. {@link #tag()} is only defined once {@link #finish(byte[])}
	 * has returned, and is {@code null} for ciphers without one.
	 */
	private interface Encryptor {
		int update(byte[] in, int inOff, int len, byte[] out) throws As2Exception;

		int finish(byte[] out) throws As2Exception;

		byte[] tag();
	}

	private static final class CbcEncryptor implements Encryptor {
		private final Cipher cipher;

		CbcEncryptor(Cipher cipher) {
			this.cipher = cipher;
		}

		@Override
		public int update(byte[] in, int inOff, int len, byte[] out) throws As2Exception {
			try {
				return cipher.update(in, inOff, len, out, 0);
			} catch (GeneralSecurityException | RuntimeException e) {
				throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR, "content encryption failed");
			}
		}

		@Override
		public int finish(byte[] out) throws As2Exception {
			try {
				return cipher.doFinal(out, 0);
			} catch (GeneralSecurityException | RuntimeException e) {
				throw As2Exception.wrap(e, Failure.UNEXPECTED_PROCESSING_ERROR, "content encryption failed");
			}
		}

		@Override
		public byte[] tag() {
			return null;
		}
	}

	private static final class GcmEncryptor implements Encryptor {
		private final GcmCipher gcm;
		private byte[] tag;

		GcmEncryptor(GcmCipher gcm) {
			this.gcm = gcm;
		}

		@Override
		public int update(byte[] in, int inOff, int len, byte[] out) throws As2Exception {
			return gcm.update(in, inOff, len, out, 0);
		}

		@Override
		public int finish(byte[] out) throws As2Exception {
			// Only the tag is kept; no further ciphertext is produced here.
			tag = gcm.finishEncrypt();
			return 0;
		}

		@Override
		public byte[] tag() {
			return tag;
		}
	}

	/**
	 * The wrapped result. Every byte handed to {@link #write(byte[], int, int)} is encrypted into
	 * the open segmented string; {@link #close()} flushes the final segment, closes the
	 * EncryptedContentInfo, emits the GCM tag as the {@code mac} when there is one, and closes every
	 * remaining indefinite-length element.
	 */
	private static final class EncryptingStream extends OutputStream {
		private static final int CHUNK = 65536;

		private final OutputStream out;
		private final BerWriter writer;
		private final OutputStream segments;
		private final Encryptor enc;
		private final byte[] buf = new byte[CHUNK + 32];
		private final byte[] one = new byte[1];
		private boolean closed;
		private boolean failed;

		EncryptingStream(OutputStream out, BerWriter writer, OutputStream segments, Encryptor enc) {
			this.out = out;
			this.writer = writer;
			this.segments = segments;
			this.enc = enc;
		}

		@Override
		public void write(int b) throws IOException {
			one[0] = (byte) b;
			write(one, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (off < 0 || len < 0 || off > b.length - len) {
				throw new IndexOutOfBoundsException("range [" + off + ", " + off + "+" + len + ") outside an array of " + b.length);
			}
			checkOpen();
			try {
				while (len > 0) {
					int n = Math.min(len, CHUNK);
					int produced = enc.update(b, off, n, buf);
					if (produced > 0) {
						segments.write(buf, 0, produced);
					}
					off += n;
					len -= n;
				}
			} catch (IOException | RuntimeException e) {
				failed = true;
				throw e;
			}
		}

		@Override
		public void flush() throws IOException {
			checkOpen();
			segments.flush();
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			if (failed) {
				throw new IOException("the EnvelopedData stream failed earlier; its output is incomplete");
			}
			try {
				int n = enc.finish(buf);
				if (n > 0) {
					segments.write(buf, 0, n);
				}
				segments.close();                           // final content segment + OCTET STRING terminator
				writer.end();                               // EncryptedContentInfo
				byte[] tag = enc.tag();
				if (tag != null) {
					writer.writeRaw(Der.octetString(tag));  // mac
				}
				writer.end();                               // EnvelopedData
				writer.end();                               // [0] EXPLICIT
				writer.end();                               // ContentInfo
				out.flush();
			} catch (IOException | RuntimeException e) {
				failed = true;
				throw e;
			}
		}

		private void checkOpen() throws IOException {
			if (closed) {
				throw new IOException("stream closed");
			}
			if (failed) {
				throw new IOException("the EnvelopedData stream failed earlier; its output is incomplete");
			}
		}
	}
}
