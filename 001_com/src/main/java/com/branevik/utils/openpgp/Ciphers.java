/*
 * Maps OpenPGP symmetric algorithm ids to names, key sizes, block sizes and BlockCipher objects,
 * then runs OpenPGP's CFB mode over those objects. create checks the key length and builds one of
 * three things: a cipher class from this package, a JCE ECB cipher wrapped as a BlockCipher, or,
 * for AES when PgpFips.on() returns true, a ModuleAes that only carries the key. Cfb keeps the
 * feedback register and keystream position across calls, and it switches to a provider AES/CFB
 * Cipher when it is given a ModuleAes. decrypting and encrypting handle the random prefix, its two
 * repeated bytes and the optional resync, then stream the rest.
 */
package com.branevik.utils.openpgp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import com.branevik.utils.fips.Fips;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The symmetric block ciphers OpenPGP names. TripleDES, Blowfish, DES and AES
 * run on the JCE providers; IDEA, CAST5, Twofish and Camellia are implemented
 * in this package.
 */
public final class Ciphers {

    /**
     * Each call transforms exactly one block of blockSize() bytes. The methods declare no checked
     * exceptions, so implementations must wrap any failure in an unchecked exception.
     */
    public interface BlockCipher {
        int blockSize();

        void encrypt(byte[] in, int inOff, byte[] out, int outOff);

        void decrypt(byte[] in, int inOff, byte[] out, int outOff);
    }

    /**
     * Id 5 has no constant, so name(5) gives "algorithm 5" and keySize(5) gives -1.
     */
    public static final int PLAINTEXT = 0, IDEA = 1, TRIPLEDES = 2, CAST5 = 3,
            BLOWFISH = 4, DES = 6, AES128 = 7, AES192 = 8, AES256 = 9,
            TWOFISH = 10, CAMELLIA128 = 11, CAMELLIA192 = 12, CAMELLIA256 = 13;

    private Ciphers() {
    }

    public static String name(int algo) {
        switch (algo) {
            case PLAINTEXT:
                return "plaintext";
            case IDEA:
                return "IDEA";
            case TRIPLEDES:
                return "TripleDES";
            case CAST5:
                return "CAST5";
            case BLOWFISH:
                return "Blowfish";
            case DES:
                return "DES";
            case AES128:
                return "AES-128";
            case AES192:
                return "AES-192";
            case AES256:
                return "AES-256";
            case TWOFISH:
                return "Twofish";
            case CAMELLIA128:
                return "Camellia-128";
            case CAMELLIA192:
                return "Camellia-192";
            case CAMELLIA256:
                return "Camellia-256";
        }
        return "algorithm " + algo;
    }

    public static int keySize(int algo) {
        switch (algo) {
            case IDEA:
            case CAST5:
            case BLOWFISH:
            case AES128:
            case CAMELLIA128:
                return 16;
            case TRIPLEDES:
            case AES192:
            case CAMELLIA192:
                return 24;
            case AES256:
            case TWOFISH:
            case CAMELLIA256:
                return 32;
            case DES:
                return 8;
        }
        return -1;
    }

    /**
     * Any id other than the five 64-bit ciphers gets 16, including PLAINTEXT and unknown ids.
     */
    public static int blockSize(int algo) {
        return algo == IDEA || algo == TRIPLEDES || algo == CAST5 || algo == BLOWFISH
                || algo == DES ? 8 : 16;
    }

    /**
     * This only asks keySize and builds nothing, so create can still fail when no JCE provider
     * offers the algorithm.
     */
    public static boolean available(int algo) {
        return keySize(algo) > 0;
    }

    public static BlockCipher create(int algo, byte[] key) throws PgpException {
        // An id for which keySize returns -1 can never match a key length, so it is rejected here.
        if (key.length != keySize(algo))
            throw new PgpException(name(algo) + " needs a " + keySize(algo) + "-byte key");
        PgpFips.cipher(algo, null);
        switch (algo) {
            case IDEA:
                return new Idea(key);
            case CAST5:
                return new Cast5(key);
            case TWOFISH:
                return new Twofish(key);
            case CAMELLIA128:
            case CAMELLIA192:
            case CAMELLIA256:
                return new Camellia(key);
            case TRIPLEDES:
                return jce("DESede", key, 8);
            case BLOWFISH:
                return jce("Blowfish", key, 8);
            case AES128:
            case AES192:
            case AES256:
                // In FIPS mode AES runs only inside the module's CFB.
                return PgpFips.on() ? new ModuleAes(key) : jce("AES", key, 16);
            case DES:
                return jce("DES", key, 8);
        }
        throw new PgpException("symmetric " + name(algo) + " is not supported");
    }

    /** AES in FIPS mode: blocks never leave the module, only the CFB runs. */
    static final class ModuleAes implements BlockCipher {
        /**
         * Package-visible so that Cfb can read it directly. The clone keeps later changes to the
         * caller's array out of this key.
         */
        final byte[] key;

        ModuleAes(byte[] key) {
            this.key = key.clone();
        }

        @Override
        public int blockSize() {
            return 16;
        }

        @Override
        public void encrypt(byte[] in, int off, byte[] out, int outOff) {
            throw new IllegalStateException("FIPS mode: OpenPGP's AES runs as the"
                    + " module's AES/CFB/NoPadding, never block by block");
        }

        @Override
        public void decrypt(byte[] in, int off, byte[] out, int outOff) {
            throw new IllegalStateException("FIPS mode: OpenPGP's AES runs as the"
                    + " module's AES/CFB/NoPadding, never block by block");
        }
    }

    /**
     * Two Cipher objects are used, one per direction, and each is initialised once. Because the
     * mode is ECB with no padding, each update of bs bytes yields bs bytes and no state carries
     * from block to block. Failures during lookup or init become PgpException, while failures
     * during update become IllegalStateException, since BlockCipher methods declare no checked
     * exceptions.
     */
    private static BlockCipher jce(final String name, byte[] key, final int bs)
            throws PgpException {
        try {
            final Cipher e = Cipher.getInstance(name + "/ECB/NoPadding");
            final Cipher d = Cipher.getInstance(name + "/ECB/NoPadding");
            e.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, name));
            d.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, name));
            return new BlockCipher() {
                @Override
                public int blockSize() {
                    return bs;
                }

                @Override
                public void encrypt(byte[] in, int off, byte[] out, int outOff) {
                    try {
                        e.update(in, off, bs, out, outOff);
                    } catch (GeneralSecurityException x) {
                        throw new IllegalStateException(x);
                    }
                }

                @Override
                public void decrypt(byte[] in, int off, byte[] out, int outOff) {
                    try {
                        d.update(in, off, bs, out, outOff);
                    } catch (GeneralSecurityException x) {
                        throw new IllegalStateException(x);
                    }
                }
            };
        } catch (GeneralSecurityException e) {
            throw new PgpException(name + " unavailable: " + e, e);
        }
    }

    /**
     * OpenPGP CFB over a block cipher, with optional resync, used for both
     * directions. In FIPS mode the whole CFB runs inside the module's AES/CFB.
     */
    static final class Cfb {
        private final BlockCipher c;
        private final int bs;
        /**
         * Feedback register holding ciphertext bytes, filled one byte at a time up to p.
         */
        private final byte[] reg;
        /**
         * Keystream block: the encryption of reg from before its latest refill.
         */
        private final byte[] ks;
        private int p = 0; // next unused keystream byte
        /**
         * Non-null only for a ModuleAes, and every method then takes the module path.
         */
        private final byte[] moduleKey;
        /**
         * Created on the first encrypt or decrypt and dropped by resync, so the next call rebuilds
         * it with the new IV.
         */
        private Cipher module;
        private int moduleMode;
        private byte[] moduleIv;

        Cfb(BlockCipher c) {
            this.c = c;
            bs = c.blockSize();
            reg = new byte[bs];
            ks = new byte[bs];
            moduleKey = c instanceof ModuleAes ? ((ModuleAes) c).key : null;
            if (moduleKey != null) {
                moduleIv = new byte[bs];
            } else {
                // The register starts as all zeros, so the first keystream block is the encryption
                // of zeros. The module path matches this with its all-zero IV.
                c.encrypt(reg, 0, ks, 0);
            }
        }

        /**
         * The first call fixes the direction, and until resync clears module every later call must
         * use the same mode. With len 0 the Cipher is still created, so even an empty call fixes
         * the mode.
         */
        private void module(int mode, byte[] b, int off, int len) {
            try {
                if (module == null) {
                    module = Cipher.getInstance("AES/CFB/NoPadding", Fips.module().provider());
                    module.init(mode, new SecretKeySpec(moduleKey, "AES"),
                            new IvParameterSpec(moduleIv));
                    moduleMode = mode;
                } else if (moduleMode != mode) {
                    throw new IllegalStateException("one CFB register both encrypting"
                            + " and decrypting");
                }
                if (len == 0)
                    return;
                // Copy the input, since the output overwrites it in place.
                byte[] in = Arrays.copyOfRange(b, off, off + len);
                int n = module.update(in, 0, len, b, off);
                // Bytes held back by the provider count as an error, because the data is changed
                // in place and the caller expects all len bytes back at once.
                if (n != len)
                    throw new IllegalStateException("the module's AES/CFB gave " + n
                            + " of " + len + " bytes");
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("the module's AES/CFB: " + e, e);
            }
        }

        /**
         * For each byte, the plaintext is the ciphertext XOR ks[p], and the ciphertext, saved
         * before b[i] is overwritten, goes into reg[p]. When p reaches bs, a fresh keystream block
         * is made and p restarts, so calls may split the data at any byte. With bs 8, decrypting
         * 10 bytes uses ks[0..7], refreshes ks, uses ks[0..1] and leaves p at 2.
         */
        void decrypt(byte[] b, int off, int len) {
            if (moduleKey != null) {
                module(Cipher.DECRYPT_MODE, b, off, len);
                return;
            }
            for (int i = off; i < off + len; i++) {
                byte ct = b[i];
                b[i] = (byte) (ct ^ ks[p]);
                reg[p++] = ct;
                if (p == bs) {
                    c.encrypt(reg, 0, ks, 0);
                    p = 0;
                }
            }
        }

        /**
         * The feedback is the output byte, which is ciphertext here just as it is in decrypt, so
         * both directions build the same register for the same ciphertext.
         */
        void encrypt(byte[] b, int off, int len) {
            if (moduleKey != null) {
                module(Cipher.ENCRYPT_MODE, b, off, len);
                return;
            }
            for (int i = off; i < off + len; i++) {
                byte ct = (byte) (b[i] ^ ks[p]);
                b[i] = ct;
                reg[p++] = ct;
                if (p == bs) {
                    c.encrypt(reg, 0, ks, 0);
                    p = 0;
                }
            }
        }

        /** Restarts the chain with lastBlock as the feedback register. */
        void resync(byte[] lastBlock) {
            // Arrays.copyOf pads a short lastBlock with zeros or trims a long one to bs bytes.
            if (moduleKey != null) {
                moduleIv = Arrays.copyOf(lastBlock, bs);
                module = null;
                return;
            }
            // lastBlock must hold at least bs bytes here, and any unused keystream from the old
            // register is thrown away.
            System.arraycopy(lastBlock, 0, reg, 0, bs);
            c.encrypt(reg, 0, ks, 0);
            p = 0;
        }
    }

    /**
     * Decrypt a packet body: the random prefix block, its repeat check, and
     * the rest of the stream, handed back as a normal stream.
     *
     * @param resync after the check, restart the chain on ciphertext bytes
     *               2 to blockSize + 2.
     */
    static InputStream decrypting(InputStream in, BlockCipher c, boolean resync)
            throws IOException {
        int bs = c.blockSize();
        byte[] head = new byte[bs + 2];
        Packets.readFully(in, head);
        // Saved before the in-place decryption, because resync needs the ciphertext and not the
        // plaintext.
        byte[] cipherHead = head.clone();
        final Cfb cfb = new Cfb(c);
        cfb.decrypt(head, 0, head.length);
        // The quick check: the last two prefix bytes are repeated.
        if (head[bs - 2] != head[bs] || head[bs - 1] != head[bs + 1])
            throw new PgpException(8, "wrong key or password (the session key check failed)");
        if (resync)
            cfb.resync(Arrays.copyOfRange(cipherHead, 2, bs + 2));
        // close is not overridden, and InputStream.close does nothing, so closing this stream
        // leaves in open.
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                int n = read(one, 0, 1);
                return n < 0 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Only the n bytes actually read are decrypted, and 0 or -1 passes through, so the
                // CFB position stays in step with the ciphertext consumed.
                int n = in.read(b, off, len);
                if (n > 0)
                    cfb.decrypt(b, off, n);
                return n;
            }
        };
    }

    static OutputStream encrypting(OutputStream out, BlockCipher c, boolean resync,
                                   SecureRandom rnd, final MessageDigest prefixHash)
            throws IOException {
        int bs = c.blockSize();
        byte[] head = new byte[bs + 2];
        byte[] prefix = new byte[bs];
        rnd.nextBytes(prefix);
        System.arraycopy(prefix, 0, head, 0, bs);
        head[bs] = prefix[bs - 2];
        head[bs + 1] = prefix[bs - 1];
        // The head is hashed as plaintext, before the next steps encrypt it in place.
        if (prefixHash != null)
            prefixHash.update(head);
        final Cfb cfb = new Cfb(c);
        cfb.encrypt(head, 0, head.length);
        out.write(head);
        if (resync)
            cfb.resync(Arrays.copyOfRange(head, 2, bs + 2));
        return new OutputStream() {
            // Encryption works in place, so each write is copied here first, leaving the caller's
            // array unchanged.
            private final byte[] buf = new byte[8192];

            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                while (len > 0) {
                    // A 20000-byte write goes out as 8192, 8192 and 3616 bytes, and the CFB
                    // position carries across the chunks.
                    int n = Math.min(len, buf.length);
                    System.arraycopy(b, off, buf, 0, n);
                    cfb.encrypt(buf, 0, n);
                    out.write(buf, 0, n);
                    off += n;
                    len -= n;
                }
            }

            @Override
            public void flush() throws IOException {
                out.flush();
            }

            @Override
            public void close() {
                // Leaves the underlying stream open.
            }
        };
    }

    /**
     * Works on data in place. With an iv the register starts from it, and outside the module path
     * the iv needs at least bs bytes; without one it starts from zeros.
     */
    static void cfbDecrypt(BlockCipher c, byte[] iv, byte[] data) {
        Cfb cfb = new Cfb(c);
        if (iv != null)
            cfb.resync(iv); // same chaining, with ciphertext as feedback
        cfb.decrypt(data, 0, data.length);
    }

    static void cfbEncrypt(BlockCipher c, byte[] iv, byte[] data) {
        Cfb cfb = new Cfb(c);
        if (iv != null)
            cfb.resync(iv);
        cfb.encrypt(data, 0, data.length);
    }
}
