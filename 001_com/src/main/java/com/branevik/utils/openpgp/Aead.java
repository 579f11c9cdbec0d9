/*
 * Decrypts OpenPGP AEAD encrypted messages and AEAD password packets. mode picks a Mode (EAX, OCB
 * or GCM) for a cipher and key, and open, hkdf and skeskSessionKey build keys, nonces and
 * associated data around it. The Reader then pulls ciphertext from the packet body, splits it into
 * chunks, and runs start, update and finish once per chunk. Each chunk gets its own nonce and
 * associated data from the chunk index. After the last chunk, an empty final chunk authenticates
 * the total plaintext length. Any failure ends the stream for good.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.fips.Fips;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AEAD encrypted data: the AEAD Encrypted Data packet (20) and version 2
 * SEIPD (18), and the version 5 and 6 password packets, with EAX, OCB and
 * GCM over 128-bit block ciphers.
 *
 * <p>The {@link Reader} holds back the plaintext of a chunk until its tag
 * is verified when the chunk is at most 4 MiB; larger chunks are handed
 * out as they are decrypted, and larger GCM chunks are refused.</p>
 */
public final class Aead {

    /** Algorithm ids, in every AEAD header of the format. */
    public static final int EAX = 1, OCB = 2, GCM = 3;

    private Aead() {}

    /** The message cannot be decrypted or authenticated. */
    public static final class BadTag extends PgpException {
        private static final long serialVersionUID = 1L;

        BadTag(String mode) {
            super("AEAD authentication failed (" + mode + " tag mismatch): "
                    + "the data was modified or the key is wrong");
        }
    }

    /**
     * One AEAD mode over one key.  {@link #start} binds the nonce and the
     * associated data, {@link #update} decrypts, {@link #finish} decrypts
     * the rest and checks the tag.
     */
    public interface Mode {
        int nonceSize();
        int tagSize();
        /**
         * Must come before update and finish for every chunk, since each chunk has its own nonce
         * and associated data.
         */
        void start(byte[] nonce, byte[] ad) throws PgpException;
        /** @return plaintext bytes written to {@code out} */
        int update(byte[] in, int off, int len, byte[] out, int outOff)
                throws PgpException;
        /** @return plaintext bytes written to {@code out}; the tag is read from {@code tag} at {@code tagOff} */
        int finish(byte[] in, int off, int len, byte[] tag, int tagOff,
                byte[] out, int outOff) throws PgpException;
    }

    /**
     * Used only to build messages; unknown ids still get a readable name instead of an exception.
     */
    public static String name(int aead) {
        switch (aead) {
            case EAX: return "EAX";
            case OCB: return "OCB";
            case GCM: return "GCM";
            default: return "AEAD algorithm " + aead;
        }
    }

    /** @throws PgpException when {@code aead} is not a known algorithm */
    public static int nonceSize(int aead) throws PgpException {
        // Nonce lengths in octets; every id that passes this switch counts as a known AEAD
        // algorithm.
        switch (aead) {
            case EAX: return 16;
            case OCB: return 15;
            case GCM: return 12;
            default: throw new PgpException("unknown AEAD algorithm " + aead);
        }
    }

    /**
     * Refused when {@link PgpFips#on()}.
     *
     * @throws PgpException for an unknown algorithm or a cipher the mode
     * does not support
     */
    public static Mode mode(int aead, int cipher, byte[] key) throws PgpException {
        // The FIPS refusal comes first, so it applies even when the arguments would fail the
        // checks below.
        if (PgpFips.on()) Fips.refuse("pgp.aead", name(aead));
        // Called only for its exception, which rejects an unknown AEAD id before any cipher is
        // built.
        nonceSize(aead);
        if (Ciphers.blockSize(cipher) != 16 || Ciphers.keySize(cipher) < 0) {
            throw new PgpException("AEAD needs a 128-bit block cipher, not "
                    + Ciphers.name(cipher));
        }
        // GCM goes to the platform cipher with the raw key, while EAX and OCB run over the block
        // cipher built below.
        if (aead == GCM) return new Gcm(cipher, key);
        Ciphers.BlockCipher bc = Ciphers.create(cipher, key);
        return aead == EAX ? new Eax(bc) : new Ocb(bc);
    }

    /** GCM over {@code AES/GCM/NoPadding}. */
    static final class Gcm implements Mode {
        private final Cipher cipher;
        private final SecretKeySpec key;

        /**
         * The key is checked against the AES variant's size here because the platform cipher is
         * built from the raw key.
         */
        Gcm(int algo, byte[] key) throws PgpException {
            // AES-128, AES-192, AES-256
            if (algo != 7 && algo != 8 && algo != 9) {
                throw new PgpException("GCM is only available with AES here, not "
                        + Ciphers.name(algo));
            }
            if (key.length != Ciphers.keySize(algo)) {
                throw new PgpException(Ciphers.name(algo) + " needs a "
                        + Ciphers.keySize(algo) + "-byte key");
            }
            try {
                this.cipher = Cipher.getInstance("AES/GCM/NoPadding");
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM unavailable: " + e, e);
            }
            this.key = new SecretKeySpec(key, "AES");
        }

        @Override public int nonceSize() { return 12; }
        @Override public int tagSize() { return 16; }

        @Override
        public void start(byte[] nonce, byte[] ad) throws PgpException {
            try {
                // Reinitialising for each chunk resets the cipher, so no state carries over from
                // the previous chunk's nonce.
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce));
                if (ad != null) cipher.updateAAD(ad);
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }

        @Override
        public int update(byte[] in, int off, int len, byte[] out, int outOff) throws PgpException {
            try {
                return cipher.update(in, off, len, out, outOff);
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }

        @Override
        public int finish(byte[] in, int off, int len, byte[] tag, int tagOff,
                byte[] out, int outOff) throws PgpException {
            try {
                int n = cipher.update(in, off, len, out, outOff);
                // The tag is the final input, for the platform to check
                return n + cipher.doFinal(tag, tagOff, 16, out, outOff + n);
            } catch (AEADBadTagException e) {
                throw new BadTag("GCM");
            } catch (GeneralSecurityException e) {
                throw new PgpException("AES/GCM: " + e, e);
            }
        }
    }

    /** Non-streaming open: the tag is the last octets of {@code sealed}. */
    static byte[] open(Mode m, byte[] nonce, byte[] ad, byte[] sealed) throws PgpException {
        // The sealed form is ciphertext followed by the tag. A 16-octet input with a 16-octet tag
        // opens to an empty array.
        int t = m.tagSize();
        if (sealed.length < t) throw new PgpException("AEAD data shorter than its tag");
        m.start(nonce, ad);
        byte[] out = new byte[sealed.length - t];
        int n = m.finish(sealed, 0, sealed.length - t, sealed, sealed.length - t, out, 0);
        // Trimmed when finish reports fewer octets than the ciphertext length.
        return n == out.length ? out : Arrays.copyOf(out, n);
    }

    /**
     * HKDF over SHA-256, for the v6 AEAD derivations; {@code info} is the
     * packet's associated data.
     */
    public static byte[] hkdf(byte[] ikm, byte[] salt, byte[] info, int len) throws PgpException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The salt keys the extract step; a null or empty salt is swapped for a 32-octet
            // array.
            mac.init(new SecretKeySpec(salt == null || salt.length == 0
                    ? new byte[32] : salt, "HmacSHA256"));
            byte[] prk = mac.doFinal(ikm);
            // From here on the pseudorandom key keys every expand block.
            mac.init(new SecretKeySpec(prk, "HmacSHA256"));
            byte[] out = new byte[len];
            byte[] t = new byte[0];
            // Each block is HMAC(previous block, info, counter). For 39 octets, block 1 gives 32
            // octets and block 2 gives the last 7.
            for (int done = 0, i = 1; done < len; i++) {
                mac.update(t);
                mac.update(info);
                mac.update((byte) i);
                t = mac.doFinal();
                int n = Math.min(t.length, len - done);
                System.arraycopy(t, 0, out, done, n);
                done += n;
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new PgpException("HMAC-SHA256 unavailable: " + e, e);
        }
    }

    /**
     * The session key inside a version 5 or version 6 password packet
     * (SKESK).
     *
     * @return the cipher octet (0 for version 6) followed by the session key
     * @throws PgpException naming it when the password is wrong (it fails at
     * the tag: the authentication is the check)
     */
    public static byte[] skeskSessionKey(byte[] body, char[] password) throws IOException {
        try {
            return skesk(body, password);
        } catch (EOFException e) {
            throw new PgpException("the password packet is truncated", e);
        }
    }

    private static byte[] skesk(byte[] body, char[] password) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        // The fields below are read in order from the packet body. A short body surfaces as
        // EOFException, which the caller reports as truncation.
        int v = Packets.need(in);
        if (v != 5 && v != 6) {
            throw new PgpException("SKESK version " + v + " is not an AEAD one");
        }
        if (v == 6) Packets.need(in); // the octet count of the following fields
        int cipher = Packets.need(in), aead = Packets.need(in);
        S2k s2k;
        if (v == 6) {
            int sl = Packets.need(in);
            // Version 6 prefixes the S2K specifier with its length, so it is parsed from exactly
            // those octets.
            s2k = S2k.read(new ByteArrayInputStream(Packets.read(in, sl)));
        } else {
            s2k = S2k.read(in);
        }
        // The nonce length depends on the AEAD id, so an unknown id fails here.
        byte[] iv = Packets.read(in, nonceSize(aead));
        // Whatever follows the nonce is the encrypted session key and its tag.
        byte[] sealed = in.readAllBytes();

        int ks = Ciphers.keySize(cipher);
        if (ks < 0) {
            throw new PgpException("unknown symmetric algorithm " + cipher
                    + " in the password packet");
        }
        // Packet tag 3 in new format, version, cipher, AEAD algorithm
        byte[] ad = {(byte) (0xc0 | 3), (byte) v, (byte) cipher, (byte) aead};
        // Both versions take the key size from the packet's cipher octet.
        byte[] kek = s2k.key(password, ks);
        // Version 6 runs the S2K output through HKDF with no salt, using the associated data as
        // info.
        if (v == 6) kek = hkdf(kek, null, ad, ks);
        byte[] key;
        try {
            // The tag check is the only password check: a wrong key derived from a wrong password
            // fails here.
            key = open(mode(aead, cipher, kek), iv, ad, sealed);
        } catch (BadTag e) {
            throw new PgpException(2, "wrong password");
        }
        // A version 5 session key must have the cipher's key size
        if (v == 5 && key.length != ks) {
            throw new PgpException(2,
                    "wrong password (session key size)");
        }
        byte[] out = new byte[key.length + 1];
        // The caller learns the cipher from this octet for version 5; version 6 puts 0, since its
        // packet does not tie the session key to a cipher here.
        out[0] = (byte) (v == 5 ? cipher : 0);
        System.arraycopy(key, 0, out, 1, key.length);
        return out;
    }

    // --- opening the message -------------------------------------------------

    /** Hard cap on the plaintext an unauthenticated verify-first chunk may hold. */
    static final int VERIFY_FIRST = 1 << 22;

    /**
     * Opens an AEAD encrypted message from the inside of its packet.
     *
     * <p>A {@code keyAlgo} of 0 skips the check of the session key's cipher
     * against the one the body names.</p>
     */
    public static Reader open(int tag, int version, InputStream body,
            int keyAlgo, byte[] sessionKey) throws IOException {
        // Packet 20 takes only version 1, and packet 18 only version 2; any other tag is refused
        // below.
        if (tag == 20 && version != 1) {
            throw new PgpException("AEAD encrypted data version " + version
                    + " is not supported");
        }
        if (tag == 18 && version != 2) {
            throw new PgpException("SEIPD version " + version + " is not an AEAD one");
        }
        if (tag != 20 && tag != 18) {
            throw new PgpException("packet " + tag + " is not AEAD encrypted data");
        }
        try {
            // Java evaluates arguments left to right, so the three octets are taken in header
            // order: cipher, AEAD algorithm, chunk size octet.
            return open(tag, version, body, keyAlgo, sessionKey,
                    Packets.need(body), Packets.need(body), Packets.need(body));
        } catch (EOFException e) {
            throw new PgpException("AEAD encrypted data is truncated", e);
        }
    }

    private static Reader open(int tag, int version, InputStream body, int keyAlgo,
            byte[] sessionKey, int cipher, int aead, int c) throws IOException {
        // With a keyAlgo of 0 the cipher named in the body is taken as is.
        if (keyAlgo != 0 && keyAlgo != cipher) {
            throw new PgpException("the session key is for " + Ciphers.name(keyAlgo)
                    + " but the data is encrypted with " + Ciphers.name(cipher));
        }
        if (c > 56) {
            // The plaintext chunk is 2^(c+6) octets and would not fit its
            // long: an unauthenticated length, no reason to honour it.
            throw new PgpException("AEAD chunk size octet " + c + " is out of range");
        }
        int ns = nonceSize(aead);
        int ks = Ciphers.keySize(cipher);
        if (ks < 0) throw new PgpException("unknown symmetric algorithm " + cipher);
        if (sessionKey.length != ks) {
            throw new PgpException(Ciphers.name(cipher) + " needs a " + ks
                    + "-byte key, the session key has " + sessionKey.length);
        }
        // The chunk size octet c gives 2^(c+6) plaintext octets. For example, c = 10 gives 65536,
        // and c = 16 gives 4 MiB, the largest verify-first chunk.
        long chunk = 1L << (c + 6);
        if (aead == GCM && chunk > VERIFY_FIRST) {
            throw new PgpException("GCM chunks larger than 4 MiB are not supported");
        }

        // Associated data for every chunk starts with these five octets: the new-format packet
        // tag, then version, cipher, AEAD id and chunk size octet.
        byte[] header = {(byte) (0xc0 | tag), (byte) version, (byte) cipher,
                (byte) aead, (byte) c};
        byte[] iv = new byte[ns];
        byte[] key;
        if (tag == 20) {
            key = sessionKey;
            // Packet 20 keeps the session key as the message key.
            Packets.readFully(body, iv); // the whole nonce
        } else {
            // Version 2 SEIPD carries a 32-octet salt that feeds the derivation.
            byte[] salt = Packets.read(body, 32);
            // For AES-128 with GCM, ks = 16 and ns = 12, so 20 octets are derived: 16 of key and 4
            // of nonce. The last 8 nonce octets stay zero until the chunk index is XORed in.
            byte[] okm = hkdf(sessionKey, salt, header, ks + ns - 8);
            key = Arrays.copyOf(okm, ks);
            // The HKDF gives all but the last 8 nonce octets; those carry the chunk index
            System.arraycopy(okm, ks, iv, 0, ns - 8);
        }
        return new Reader(body, mode(aead, cipher, key), header,
                tag == 20, iv, chunk, cipher, aead);
    }

    /** Cipher and AEAD mode of the message being read. */
    public static final class Reader extends InputStream {
        public final int cipher, aead;

        private final InputStream in;
        private final Mode m;
        private final byte[] header;
        /**
         * True only for packet 20, whose associated data also carries the chunk index.
         */
        private final boolean librePgp;
        private final byte[] iv;
        private final long chunk;
        /**
         * Fixed at construction: chunks of at most 4 MiB are held until their tag verifies.
         */
        private final boolean verifyFirst;

        // Ciphertext not yet decrypted (cbuf[cstart, cend)) and released
        // plaintext nobody asked for yet (pbuf[pstart, pend)).
        private final byte[] cbuf = new byte[1 << 16 | 48];
        /**
         * eof means the body has returned end of stream, so everything left is already in cbuf.
         */
        private int cstart = 0, cend = 0;
        private boolean eof = false;
        private byte[] pbuf = new byte[0];
        private int pstart = 0, pend = 0;
        // End of the plaintext the mode has produced; in verify-first mode
        // what lies past pend is not authenticated yet.
        private int pfill = 0;

        /**
         * index counts finished chunks, total sums their plaintext lengths, and pos counts
         * ciphertext octets of the current chunk fed to the mode.
         */
        private long index = 0, total = 0, pos = 0;
        private boolean inChunk = false, done = false;
        private IOException failed;

        Reader(InputStream in, Mode m, byte[] header, boolean librePgp, byte[] iv,
                long chunk, int cipher, int aead) {
            this.in = in;
            this.m = m;
            this.header = header;
            this.librePgp = librePgp;
            this.iv = iv;
            this.chunk = chunk;
            this.cipher = cipher;
            this.aead = aead;
            this.verifyFirst = chunk <= VERIFY_FIRST;
        }

        // The chunk index is XORed into the last 8 octets of the IV.
        private byte[] nonce(long i) {
            // For index 258 (0x0102), the last octet is XORed with 0x02 and the one before it with
            // 0x01.
            byte[] n = iv.clone();
            for (int k = 0; k < 8; k++)
                n[n.length - 1 - k] ^= (byte) (i >>> (8 * k));
            return n;
        }

        private static void u64(byte[] b, int off, long v) {
            // Big-endian, most significant octet first.
            for (int k = 0; k < 8; k++) b[off + k] = (byte) (v >>> (56 - 8 * k));
        }

        private byte[] ad(long i, boolean last) {
            // For packet 20 a normal chunk's data is 13 octets and the final one 21. For packet 18
            // they are 5 and 13.
            int n = header.length + (librePgp ? 8 : 0) + (last ? 8 : 0);
            byte[] a = Arrays.copyOf(header, n);
            if (librePgp) u64(a, header.length, i);
            if (last) u64(a, n - 8, total);
            return a;
        }

        // Reads until the buffer is full or the stream ends; an
        // EOFException from below reports truncated data.
        private void fill() throws IOException {
            // Unread ciphertext moves to the front so the rest of the buffer can be filled.
            if (cstart > 0) {
                System.arraycopy(cbuf, cstart, cbuf, 0, cend - cstart);
                cend -= cstart;
                cstart = 0;
            }
            try {
                // Keeps reading until the buffer is full, so at end of stream everything left,
                // including both tags, sits in cbuf at once.
                while (!eof && cend < cbuf.length) {
                    int n = in.read(cbuf, cend, cbuf.length - cend);
                    if (n < 0) eof = true;
                    else cend += n;
                }
            } catch (EOFException e) {
                throw new PgpException("AEAD encrypted data is truncated", e);
            }
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            // A failure is latched, so every later read repeats the same exception and never
            // returns data.
            if (failed != null) throw failed;
            try {
                // One step may produce no releasable plaintext, for example while a verify-first
                // chunk is still being gathered, so steps repeat until some appears or the message
                // ends.
                while (pstart == pend) {
                    if (done) return -1;
                    step(); // more plaintext, or an exception
                }
                int n = Math.min(len, pend - pstart);
                System.arraycopy(pbuf, pstart, b, off, n);
                pstart += n;
                return n;
            } catch (PgpException e) {
                // Every failure is the end of the reading: the stream is
                // position-dependent, past one of them nothing is readable.
                failed = e;
                throw e;
            }
        }

        /** Moves the decryption on, one step of a chunk at a time. */
        private void step() throws IOException {
            // Once the caller has consumed all produced plaintext, the buffer is reused from the
            // start. In verify-first mode, pend equals pfill at that moment.
            if (pstart == pfill) pstart = pend = pfill = 0;
            fill();
            int avail = cend - cstart;

            if (!inChunk) {
                // An empty message is 32 octets: an empty first chunk with its tag, then this
                // final tag.
                if (eof && avail == 16) {
                    // Only the final tag is left: it authenticates the
                    // total length.
                    m.start(nonce(index), ad(index, true));
                    m.finish(cbuf, cstart, 0, cbuf, cstart, pbuf, pfill);
                    cstart += 16;
                    done = true;
                    return;
                }
                // Outside a chunk at end of stream, anything other than the final tag needs at
                // least a chunk tag plus the final tag.
                if (eof && avail < 32) {
                    throw new PgpException("AEAD encrypted data is truncated");
                }
                // Starting a chunk consumes no input; the next step decrypts it.
                m.start(nonce(index), ad(index, false));
                inChunk = true;
                pos = 0;
                return;
            }
            long rest = chunk - pos;
            // At end of stream, the last 32 octets are the chunk tag and the final tag. If what
            // precedes them fits in the chunk, this is the last chunk.
            if (eof && avail - 32 <= rest) {
                // The rest is this chunk, its tag and the final tag
                int n = avail - 32;
                if (n < 0) throw new PgpException("AEAD encrypted data is truncated");
                // In verify-first mode, room grows pbuf to hold the whole rest of the chunk, so
                // the next branch is taken only in streaming mode.
                int room = room(pos + n);
                if (n > room) {
                    // More than fits: decrypt what fits, in whole blocks,
                    // and finish later.
                    int k = room & ~15;
                    if (k == 0) throw new PgpException("AEAD reader made no progress");
                    pfill += m.update(cbuf, cstart, k, pbuf, pfill);
                    cstart += k;
                    pos += k;
                    if (!verifyFirst) pend = pfill;
                    return;
                }
                // The chunk's tag sits right after its n ciphertext octets in cbuf.
                pfill += m.finish(cbuf, cstart, n, cbuf, cstart + n, pbuf, pfill);
                cstart += n + 16;
                endChunk(pos + n);
                return;
            }

            // Not the last chunk: only input that cannot be the tag is
            // decrypted; in verify-first mode pbuf grows to hold the whole
            // chunk.
            long sure = Math.min(rest, (long) avail - 32);
            if (eof) sure = rest;
            int k = room(pos + sure);
            // The amount taken is limited by the rest of the chunk, the buffer room and int range,
            // then rounded down to whole blocks.
            int take = (int) Math.min(sure, Math.min(k, Integer.MAX_VALUE)) & ~15;
            if (take > 0) {
                int w = m.update(cbuf, cstart, take, pbuf, pfill);
                cstart += take;
                pos += take;
                pfill += w;
                if (!verifyFirst) pend = pfill;
            }
            if (pos == chunk) {
                // The chunk is complete: its tag is the next input
                if (cend - cstart < 16) {
                    fill();
                    if (cend - cstart < 16)
                        throw new PgpException("AEAD encrypted data is truncated");
                }
                // Decrypts no more input; it only passes the 16-octet tag to be checked.
                pfill += m.finish(cbuf, cstart, 0, cbuf, cstart, pbuf, pfill);
                cstart += 16;
                endChunk(chunk);
            } else if (take == 0) {
                // No whole block could be decrypted
                throw new PgpException("AEAD reader made no progress");
            }
        }

        /** Room for a plaintext of at least {@code need} octets, grown as needed. */
        private int room(long need) {
            // Grows by doubling, capped at the chunk size. For need 65536 from an empty buffer the
            // size becomes 65536; for need 131072 it becomes 131072.
            if (verifyFirst && pbuf.length < need) {
                pbuf = Arrays.copyOf(pbuf, (int) Math.min(
                        chunk, Math.max(need, Math.min(2L * pbuf.length, chunk))));
            } else if (!verifyFirst && pbuf.length == 0) {
                pbuf = new byte[1 << 16];
            }
            return pbuf.length - pfill;
        }

        /**
         * The plaintext of the finished chunk is released only now, after its tag verified.
         */
        private void endChunk(long len) {
            index++;
            total += len;
            inChunk = false;
            pend = pfill;
        }

        @Override
        public void close() throws IOException {
            // Closes the underlying body too.
            in.close();
        }
    }
}
