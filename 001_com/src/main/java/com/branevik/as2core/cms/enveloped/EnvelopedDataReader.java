package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;
import com.branevik.as2core.asn1.Asn1;
import com.branevik.as2core.asn1.Asn1Exception;
import com.branevik.as2core.asn1.Asn1Node;
import com.branevik.as2core.asn1.BerReader;
import com.branevik.as2core.asn1.Der;
import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.cms.AlgorithmId;
import com.branevik.as2core.cms.CmsOids;
import com.branevik.as2core.crypto.ContentCipher;
import com.branevik.as2core.crypto.ContentKeys;
import com.branevik.as2core.crypto.CryptoPolicy;
import com.branevik.as2core.crypto.FipsProfile;
import com.branevik.as2core.crypto.GcmCipher;
import com.branevik.as2core.crypto.KeyTransport;
import com.branevik.as2core.crypto.KeyTransportAlg;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;

/**
 * Streaming CMS EnvelopedData / AuthEnvelopedData decryptor — the receive
 * direction.
 *
 * <p>{@link #open()} parses the envelope header and selects a recipient; the
 * encrypted content is decrypted as {@link #plaintext()} is read, one bounded
 * chunk at a time, so nothing is buffered whole. CBC padding failures, GCM tag
 * failures and malformed trailers all surface as one {@code DECRYPTION_FAILED}
 * condition.</p>
 *
 * <p><b>Unauthenticated plaintext.</b> For authenticated ciphers the tag is
 * checked only at end of stream. The caller may process the stream as it
 * arrives but must treat the content as usable only after open() and the whole
 * read complete without exception; a failure means the bytes already read must
 * not be used.</p>
 *
 * <p><b>Recipient selection.</b> The supplied keys are matched against the key
 * transport recipients; RecipientInfos of other kinds are counted and ignored.
 * A matching recipient whose key-transport algorithm is not supported is a
 * clean {@code DECRYPTION_FAILED}.</p>
 */
public final class EnvelopedDataReader implements Closeable {

    private enum State { NEW, OPEN, FAILED, CLOSED }

    private static final int SMALL = 128;

    /** AES-GCM authentication tags are 12-16 octets; 256 admits every real one. */
    private static final int MAC_CAP = 256;

    /** Bound rendered rid lists so a large recipient block cannot balloon a message. */
    private static final int MAX_LISTED_RIDS = 8;
    private static final int MAX_RID_TEXT = 160;

    private final InputStream source;
    private final List<DecryptionKey> keys;
    private final CryptoPolicy policy;
    private final Limits limits;
    private final SecureRandom random;
    private boolean lenientRecipientMatch;
    /**
     * When {@code true} (the default) the ContentInfo must be the end of the
     * supplied stream; trailing bytes are rejected.
     */
    private boolean strictTrailer = true;
    private State state = State.NEW;

    private BerReader ber;
    private boolean authenticated;
    private PlaintextStream plaintext;

    public EnvelopedDataReader(InputStream in, List<DecryptionKey> keys, CryptoPolicy policy,
            Limits limits, SecureRandom random) {
        if (in == null || keys == null || policy == null || limits == null) {
            throw new IllegalArgumentException("in, keys, policy and limits are required");
        }
        for (DecryptionKey k : keys) {
            if (k == null) {
                throw new IllegalArgumentException("null decryption key");
            }
        }
        this.source = in;
        this.keys = List.copyOf(keys);
        this.policy = policy;
        this.limits = limits;
        this.random = random == null ? new SecureRandom() : random;
    }

    /**
     * With exactly one key and one key transport recipient, use that recipient
     * even when its identifier does not match the key's certificate. The
     * default (exact match) is kept unless the caller explicitly opts in.
     */
    public void setLenientRecipientMatch(boolean lenient) {
        requireNew();
        this.lenientRecipientMatch = lenient;
    }

    /**
     * Whether open() requires the supplied stream to end after the one
     * ContentInfo (default {@code true}). Disable only if a caller legitimately
     * concatenates CMS messages in one stream.
     */
    public void setStrictTrailer(boolean strict) {
        requireNew();
        this.strictTrailer = strict;
    }

    /**
     * Parse the envelope header and select a recipient, returning without
     * reading the encrypted content. The content is decrypted as
     * {@link #plaintext()} is read. This does not return any plaintext.
     */
    public EnvelopeInfo open() throws As2Exception {
        requireNew();
        state = State.FAILED;
        try {
            EnvelopeInfo info = doOpen();
            state = State.OPEN;
            return info;
        } catch (SourceFailure e) {
            throw e.asAs2Exception();
        } catch (As2Exception e) {
            throw e;
        } catch (IOException e) {
            throw As2Exception.wrap(e, Failure.TRANSPORT, "reading the EnvelopedData");
        } catch (RuntimeException e) {
            throw As2Exception.wrap(e, Failure.MALFORMED, "reading the EnvelopedData");
        }
    }

    /**
     * The decrypted content, available after {@link #open()} has succeeded.
     * After close() the stream's reads fail.
     */
    public InputStream plaintext() {
        if (plaintext == null) {
            throw new IllegalStateException(
                    state == State.NEW ? "call open() first" : "open() did not succeed");
        }
        return plaintext;
    }

    /**
     * Closes the reader. Closing before the plaintext has been fully read is
     * allowed; the plaintext buffer is scrubbed and further reads fail.
     */
    @Override
    public void close() {
        state = State.CLOSED;
        if (plaintext != null) {
            plaintext.release();
        }
        ber = null;
    }

    // --- open ----------------------------------------------------------------------

    private EnvelopeInfo doOpen() throws IOException {
        // Guard the source so no source failure can be mistaken for a CMS
        // malformation.
        InputStream in = new SourceGuard(strictTrailer ? new BufferedInputStream(source, 8192) : source);
        ber = new BerReader(in, limits);

        // ContentInfo SEQUENCE { OID, [0] EXPLICIT <content> }
        BerReader.Header h = ber.next();
        if (h == null) {
            throw new Asn1Exception("empty input: no ContentInfo");
        }
        expect(h, 48, "ContentInfo");
        ber.enter();

        Oid contentType = readOid("ContentInfo.contentType");
        if (contentType.equals(CmsOids.ENVELOPED_DATA)) {
            this.authenticated = false;
        } else if (contentType.equals(CmsOids.AUTH_ENVELOPED_DATA)) {
            this.authenticated = true;
        } else {
            // EnvelopedData (RFC 5652) and AuthEnvelopedData (RFC 5083) are the
            // only types accepted.
            throw new Asn1Exception("content type " + contentType
                    + " is neither envelopedData nor authEnvelopedData");
        }

        expect(required("ContentInfo.content"), Asn1.context(0, true),
               "ContentInfo [0] EXPLICIT content");
        ber.enter();

        // EnvelopedData ::= SEQUENCE {
        //    version CMSVersion, originatorInfo [0] IMPLICIT OPTIONAL,
        //    recipientInfos RecipientInfos, encryptedContentInfo, unprotectedAttrs [1] OPTIONAL }
        //
        // EnvelopedData accepts version 0, 2, 3 or 4; AuthEnvelopedData only 0.
        String what = authenticated ? "AuthEnvelopedData" : "EnvelopedData";
        h = required(what);
        expect(h, 48, what);
        ber.enter();

        int version = readInt(what + ".version");
        if (authenticated ? version != 0 : (version != 0 && version != 2 && version != 3 && version != 4)) {
            throw new Asn1Exception(what + " version " + version + " is not valid");
        }

        h = required("RecipientInfos");
        // Tolerated but not validated: RFC 5652 §6.1 lets a sender carry
        // originatorInfo the receiver "MAY ignore", so its content is never read.
        if (h.is(Asn1.context(0, true))) {
            ber.skip();
            h = required("RecipientInfos");
        }
        expect(h, 49, "RecipientInfos");
        ber.enter();

        // Only key transport recipients are used; other RecipientInfo kinds are
        // counted and ignored.
        RecipientScan scan = new RecipientScan();
        int count = 0;
        while (ber.next() != null) {
            if (++count > limits.maxRecipientInfos()) {
                throw new LimitExceededException("maxRecipientInfos", limits.maxRecipientInfos());
            }
            // One whole RecipientInfo element in memory at a time.
            scan.add(ber.readNode(limits.maxAsn1ElementBytes()));
        }
        if (count == 0) {
            throw new Asn1Exception("RecipientInfos is empty (RFC 5652 §6.1 requires at least one)");
        }

        // EncryptedContentInfo ::= SEQUENCE {
        //    contentType OID, contentEncryptionAlgorithm AlgorithmIdentifier, encryptedContent [0] IMPLICIT OPTIONAL }
        // The cipher and the policy are checked before any key is unwrapped.
        expect(required("EncryptedContentInfo"), 48, "EncryptedContentInfo");
        ber.enter();
        Oid encryptedContentType = readOid("EncryptedContentInfo.contentType");

        expect(required("contentEncryptionAlgorithm"), 48,
               "contentEncryptionAlgorithm");
        AlgorithmId algorithm = AlgorithmId.parse(ber.readNode(limits.maxAsn1ElementBytes()));

        ContentCipher cipher = ContentCipher.fromOid(algorithm.oid());
        if (cipher == null) {
            throw new As2Exception(Failure.DECRYPTION_FAILED,
                    "content-encryption algorithm " + algorithm.oid() + " is not supported");
        }
        FipsProfile.contentCipher(cipher, false);
        // Authenticated ciphers belong only in AuthEnvelopedData, the others
        // only in EnvelopedData.
        if (cipher.isAead() != authenticated) {
            throw new Asn1Exception(cipher + (authenticated
                    ? " inside AuthEnvelopedData (only authenticated ciphers belong there, RFC 5083 §2.1)"
                    : " inside EnvelopedData (RFC 5084 §3 puts AES-GCM in AuthEnvelopedData)"));
        }

        if (!this.policy.receives(cipher.strength())) {
            throw new As2Exception(Failure.INSUFFICIENT_SECURITY,
                    cipher + " (" + cipher.strength() + ") is not accepted under the " + this.policy + " policy");
        }
        EnvelopeAlgorithms.ContentParams params = EnvelopeAlgorithms.parseContentParams(cipher, algorithm, limits);

        Selected chosen = scan.choose();

        // [0] IMPLICIT OCTET STRING encryptedContent; a malformed header here is
        // reported as the uniform decryption failure.
        try {
            h = ber.next();
        } catch (SourceFailure e) {
            throw e;
        } catch (IOException e) {
            throw uniformFailure(e);
        }
        if (h == null || h.tagClass() != 128 || h.tagNumber() != 0) {
            // Detached encrypted content is not supported.
            throw uniformFailure(new Asn1Exception(
                    "encryptedContent is absent or not [0]; detached encrypted content is not supported"));
        }

        // Unwrap the content-encryption key for the chosen recipient; it is
        // scrubbed once the content cipher is initialised.
        EnvelopeAlgorithms.Ktri k = chosen.ktri;
        KeyTransportAlg kt = k.transport().alg();
        byte[] cek;
        FipsProfile.keyTransportIn(kt);
        cek = KeyTransport.unwrap(kt, chosen.key.privateKey(), k.encryptedKey(),
                        k.transport().oaepHash(), k.transport().mgf1Hash(), cipher.keyBytes(), this.random);
        Decryptor dec;
        try {
            // Without an RC2 parameter the effective key bits default to the key
            // length, capped at 1024.
            int rc2Bits = 0;
            if (cipher == ContentCipher.RC2_CBC) {
                rc2Bits = params.rc2EffectiveBits() > 0 ? params.rc2EffectiveBits()
                        : Math.min(cek.length * 8, 1024);
            }
            dec = decryptor(cipher, ContentKeys.fromBytes(cipher, cek), params, rc2Bits);
        } finally {
            Arrays.fill(cek, (byte) 0);
        }

        InputStream ciphertext = ber.openString();
        this.plaintext = new PlaintextStream(ciphertext, dec);

        return new EnvelopeInfo(contentType, cipher, params.rc2EffectiveBits(), kt,
                kt == KeyTransportAlg.RSA_OAEP ? k.transport().oaepHash() : null,
                chosen.key.certificate(), encryptedContentType);
    }

    /** A recipient addressed to a supplied key. */
    private record Selected(EnvelopeAlgorithms.Ktri ktri, DecryptionKey key) {}

    /**
     * Match the envelope's key transport recipients against the supplied keys.
     *
     * <p>The first recipient whose identifier matches a key and whose key
     * transport is supported is chosen. A matching recipient with an unsupported
     * key transport is remembered and reported only if no usable match exists.
     * RecipientInfos of other kinds are counted and ignored.</p>
     */
    private final class RecipientScan {
        private Selected match;
        private String unsupportedMatch;
        private EnvelopeAlgorithms.Ktri first;
        private int ktris;
        private int others;
        private final List<String> seen = new ArrayList<>();

        void add(Asn1Node ri) throws As2Exception {
            // Only ktri is a SEQUENCE; the other RecipientInfo choices are tagged
            // and ignored.
            if (!ri.is(48)) {
                others++;
                return;
            }
            EnvelopeAlgorithms.Ktri k = EnvelopeAlgorithms.Ktri.parse(ri, limits);
            ktris++;
            if (first == null) {
                first = k;
            }
            for (DecryptionKey key : keys) {
                if (k.rid().matches(key.certificate())) {
                    // Keep scanning so the reported outcome does not depend on the
                    // recipient order, but take the first that can be used.
                    if (k.transport().supported()) {
                        if (match == null) {
                            match = new Selected(k, key);
                        }
                    } else if (unsupportedMatch == null) {
                        unsupportedMatch = k.transport().unsupported()
                                + " (recipient " + describe(k) + ")";
                    }
                    return;
                }
            }
            if (seen.size() < MAX_LISTED_RIDS) {
                seen.add(describe(k));
            }
        }

        Selected choose() throws As2Exception {
            if (match != null) {
                return match;
            }
            // An addressed recipient we cannot serve is the precise cause, and
            // "no recipient matched" would send the operator hunting for a key
            // they already have.
            if (unsupportedMatch != null) {
                throw new As2Exception(Failure.DECRYPTION_FAILED, unsupportedMatch);
            }
            // Opt-in: with one key and one key transport recipient, use that
            // recipient even though its identifier did not match.
            if (lenientRecipientMatch && ktris == 1 && keys.size() == 1) {
                if (!first.transport().supported()) {
                    throw new As2Exception(Failure.DECRYPTION_FAILED, first.transport().unsupported());
                }
                return new Selected(first, keys.get(0));
            }
            StringBuilder sb = new StringBuilder(
                    "no RecipientInfo is addressed to our ").append(keys.size())
                    .append(" decryption key(s); key transport recipients seen: ")
                    .append(seen.isEmpty() ? "none" : String.join("; ", seen));
            if (ktris > seen.size()) {
                sb.append("; and ").append(ktris - seen.size()).append(" more");
            }
            if (others > 0) {
                sb.append("; ").append(others).append(" RecipientInfo(s) of other kinds ignored");
            }
            throw new As2Exception(Failure.DECRYPTION_FAILED, sb.toString());
        }

        private String describe(EnvelopeAlgorithms.Ktri k) {
            String s = k.rid().toString();
            return s.length() <= MAX_RID_TEXT ? s : s.substring(0, MAX_RID_TEXT) + "...";
        }
    }

    // --- content decryption --------------------------------------------------------

    /**
     * Per-cipher decryption state: {@link JceDecryptor} for the JCE ciphers,
     * {@link GcmDecryptor} for AES-GCM through {@link GcmCipher}.
     */
    private interface Decryptor {
        int update(byte[] in, int len, byte[] out) throws As2Exception;

        int finish(byte[] out) throws As2Exception;

        /** Authenticated content only: check the mac. */
        void verify(byte[] lateAad, byte[] tag) throws As2Exception;
    }

    private Decryptor decryptor(ContentCipher cipher, SecretKey key, EnvelopeAlgorithms.ContentParams params,
            int rc2Bits) throws As2Exception {
        if (cipher.isGcm()) {
            return new GcmDecryptor(
                    GcmCipher.decryptor(key, params.iv(), params.gcmTagLength(), null));
        }
        try {
            Cipher c = Cipher.getInstance(cipher.jcaTransformation());
            if (cipher == ContentCipher.RC4) {
                c.init(Cipher.DECRYPT_MODE, key);
            } else {
                AlgorithmParameterSpec spec = (cipher == ContentCipher.RC2_CBC)
                        ? new RC2ParameterSpec(rc2Bits, params.iv())
                        : new IvParameterSpec(params.iv());
                c.init(Cipher.DECRYPT_MODE, key, spec);
            }
            return new JceDecryptor(c);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new As2Exception(Failure.DECRYPTION_FAILED,
                    cipher + " cannot be initialised in this JVM: " + e.getClass().getSimpleName(), e);
        }
    }

    /** JCE block and stream ciphers: plaintext streams out, CBC padding is checked at finish(). */
    private static final class JceDecryptor implements Decryptor {
        private final Cipher cipher;
        private final int blockSize;
        private long ciphertextBytes;

        JceDecryptor(Cipher cipher) {
            this.cipher = cipher;
            this.blockSize = cipher.getBlockSize();
        }

        @Override
        public int update(byte[] in, int len, byte[] out) throws As2Exception {
            try {
                int n = cipher.update(in, 0, len, out, 0);
                ciphertextBytes += len;
                return n;
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new As2Exception(Failure.DECRYPTION_FAILED, "content decryption failed", e);
            }
        }

        @Override
        public int finish(byte[] out) throws As2Exception {
            // Checked here rather than left to the provider: a block cipher's
            // ciphertext must be a positive whole number of blocks.
            if (blockSize > 0 && (ciphertextBytes == 0 || ciphertextBytes % blockSize != 0)) {
                throw new As2Exception(Failure.DECRYPTION_FAILED,
                        "CBC ciphertext of " + ciphertextBytes + " bytes is not a positive "
                        + "multiple of the " + blockSize + "-byte block");
            }
            try {
                return cipher.doFinal(out, 0);
            } catch (GeneralSecurityException | RuntimeException e) {
                // Padding failures surface as the same DECRYPTION_FAILED.
                throw new As2Exception(Failure.DECRYPTION_FAILED, "content decryption failed", e);
            }
        }

        @Override public void verify(byte[] lateAad, byte[] tag) {
            throw new IllegalStateException("no tag for a JCE cipher");
        }
    }

    /** AES-GCM through {@link GcmCipher}; the tag is checked in verify(). */
    private static final class GcmDecryptor implements Decryptor {
        private final GcmCipher gcm;

        GcmDecryptor(GcmCipher gcm) {
            this.gcm = gcm;
        }

        @Override
        public int update(byte[] in, int len, byte[] out) throws As2Exception {
            return gcm.update(in, 0, len, out, 0);
        }

        @Override public int finish(byte[] out) { return 0; } // no output at the end; the tag is checked in verify()

        @Override public void verify(byte[] lateAad, byte[] tag) throws As2Exception {
            gcm.finishDecrypt(lateAad, tag);
        }
    }

    // --- plaintext stream ----------------------------------------------------------

    /**
     * Streams plaintext as it is decrypted, one bounded chunk at a time. At the
     * end of the ciphertext it finishes the cipher and settles the rest of the
     * envelope and, for authenticated ciphers, verifies the tag before reporting
     * end of stream. Any failure is sticky and scrubs the output buffer.
     */
    private final class PlaintextStream extends InputStream {
        private static final int CHUNK = 16 * 1024;

        private InputStream ciphertext;
        private Decryptor dec;
        private final byte[] in = new byte[CHUNK];
        /** CHUNK plus 32 bytes of headroom for cipher output. */
        private final byte[] out = new byte[CHUNK + 32];
        private final byte[] one = new byte[1];
        private int outPos;
        private int outLen;
        private boolean settled;
        private IOException failure;
        /** A close() before end of stream scrubs plaintext-bearing memory. */
        private boolean released;

        PlaintextStream(InputStream ciphertext, Decryptor dec) {
            this.ciphertext = ciphertext;
            this.dec = dec;
        }

        @Override
        public int read() throws IOException {
            int r = read(one, 0, 1);
            return r < 0 ? -1 : (one[0] & 0xFF);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (off < 0 || len < 0 || off > b.length - len) {
                throw new IndexOutOfBoundsException(
                        "range [" + off + ", " + off + "+" + len + ") outside an array of " + b.length);
            }
            if (failure != null) {
                throw failure;
            }
            if (released) {
                // A closed reader must not keep delivering what it just scrubbed.
                throw new IOException("the plaintext stream or its EnvelopedDataReader was closed");
            }
            if (len == 0) {
                return 0;
            }
            while (outPos == outLen) {
                if (settled) {
                    return -1;
                }
                fill();
            }
            int n = Math.min(len, outLen - outPos);
            System.arraycopy(out, outPos, b, off, n);
            outPos += n;
            return n;
        }

        @Override public int available() { return outLen - outPos; }

        private void fill() throws IOException {
            try {
                int n = ciphertext.read(in, 0, in.length);
                if (n > 0) {
                    outLen = dec.update(in, n, out);
                    outPos = 0;
                    return;
                }
                if (n == 0) {
                    // Nothing read: the caller's loop reads again.
                    return;
                }
                // End of the ciphertext: finish the cipher and settle the rest of
                // the envelope.
                outLen = dec.finish(out);
                outPos = 0;
                settleTrailer();
                settled = true;
                ciphertext = null;
                dec = null;
            } catch (SourceFailure e) {
                throw fail(e.cause);
            } catch (IOException | RuntimeException e) {
                throw fail(uniformFailure(e));
            }
        }

        private IOException fail(IOException e) {
            failure = e;
            outPos = 0;
            outLen = 0;
            ciphertext = null;
            dec = null;
            Arrays.fill(out, (byte) 0);
            return e;
        }

        /**
         * Settle and enforce the rest of the envelope. Only after it succeeds
         * does end of stream reach the caller.
         */
        private void settleTrailer() throws IOException {
            if (ber.next() != null) {
                throw new Asn1Exception("unexpected element after encryptedContent");
            }

            BerReader.Header h = ber.next();
            if (authenticated) {
                // An optional [1] attribute set (authenticated as late AAD), then
                // the mac OCTET STRING, then an optional [2] that is skipped.
                byte[] lateAad = null;
                if (h != null && h.is(Asn1.context(1, true))) {
                    lateAad = DerCanonical.attributeSet(
                            ber.readNode(limits.maxSignedAttrsBytes(), "maxSignedAttrsBytes"));
                    h = ber.next();
                }
                if (h == null || (!h.is(4) && !h.is(36))) {
                    throw new Asn1Exception("AuthEnvelopedData mac is missing");
                }
                byte[] mac = ber.readNode(MAC_CAP).octets();
                dec.verify(lateAad, mac); // GCM tag
                h = ber.next();
                if (h != null && h.is(Asn1.context(2, true))) {
                    ber.skip();
                    h = ber.next();
                }
            } else if (h != null && h.is(Asn1.context(1, true))) {
                // EnvelopedData unprotectedAttrs: skipped, never interpreted.
                ber.skip();
                h = ber.next();
            }
            if (h != null) {
                throw new Asn1Exception("unexpected " + Asn1.describe(h.identifier())
                        + " at the end of the " + (authenticated ? "AuthEnvelopedData" : "EnvelopedData"));
            }
            if (ber.next() != null) {
                throw new Asn1Exception("unexpected element after the content of ContentInfo [0]");
            }
            if (ber.next() != null) {
                throw new Asn1Exception("unexpected element at the end of the ContentInfo");
            }
            if (strictTrailer && !ber.atEndOfStream()) {
                // Trailing bytes after the one ContentInfo.
                throw new Asn1Exception("bytes follow the ContentInfo");
            }
        }

        /** Release plaintext-bearing resources without requiring an end-of-stream read. */
        void release() {
            released = true;
            ciphertext = null;
            dec = null;
            outPos = 0;
            outLen = 0;
            Arrays.fill(out, (byte) 0);
        }

        @Override
        public void close() {
            if (!settled && failure == null) {
                release();
            }
        }
    }

    // --- helpers -------------------------------------------------------------------

    private BerReader.Header required(String what) throws IOException {
        BerReader.Header h = ber.next();
        if (h == null) {
            throw new Asn1Exception(what + " is missing");
        }
        return h;
    }

    private static void expect(BerReader.Header h, int identifier, String what) throws Asn1Exception {
        if (!h.is(identifier)) {
            throw new Asn1Exception(what + ": expected " + Asn1.describe(identifier)
                    + " but found " + Asn1.describe(h.identifier()));
        }
    }

    private Oid readOid(String what) throws IOException {
        BerReader.Header h = required(what);
        expect(h, 6, what);
        return Oid.fromContent(ber.readContent(SMALL));
    }

    private int readInt(String what) throws IOException {
        expect(required(what), 2, what);
        return Asn1Node.parse(Der.element(2, ber.readContent(SMALL)), limits).intValue();
    }

    /** One message for every decryption or trailer failure, so they cannot be told apart. */
    private static As2Exception uniformFailure(Throwable cause) {
        return new As2Exception(Failure.DECRYPTION_FAILED,
                "the encrypted content could not be decrypted and verified", cause);
    }

    private void requireNew() {
        if (state != State.NEW) {
            throw new IllegalStateException(
                    state == State.CLOSED ? "reader closed" : "open() was already called");
        }
    }

    /** Marks failures of the caller's stream as {@link SourceFailure}. */
    private static final class SourceGuard extends InputStream {
        private final InputStream in;

        SourceGuard(InputStream in) {
            this.in = in;
        }

        @Override public int read() throws IOException {
            try {
                return in.read();
            } catch (IOException e) {
                throw new SourceFailure(e);
            }
        }

        @Override public int read(byte[] b, int off, int len) throws IOException {
            try {
                return in.read(b, off, len);
            } catch (IOException e) {
                throw new SourceFailure(e);
            }
        }

        @Override public void close() {
            // Does not close the caller's stream: this class does not own it.
        }
    }

    /** An input failure, kept distinguishable from a CMS malformation. */
    private static final class SourceFailure extends IOException {
        private static final long serialVersionUID = 1L;

        final IOException cause;

        SourceFailure(IOException cause) {
            super(cause.getMessage(), cause);
            this.cause = cause;
        }

        As2Exception asAs2Exception() {
            return As2Exception.wrap(cause, Failure.TRANSPORT, "reading the EnvelopedData");
        }
    }
}
