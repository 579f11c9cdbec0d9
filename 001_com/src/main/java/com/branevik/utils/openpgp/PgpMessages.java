/*
 * Builds and opens OpenPGP messages. encrypt stacks streams outward from the caller's output
 * (optional armor, session key packets, an SEIPD or legacy encrypted packet, a compressed packet,
 * one-pass signature headers, then a partial literal packet) and returns a stream whose close
 * unwinds them in reverse, appending the signatures and the MDC. decrypt goes the other way: it
 * peels any armor, gathers session key packets, recovers the key through sessionKey, decrypts
 * through MdcCheck, Aead or a legacy CFB stream, and innerFrom walks the compressed and signature
 * packets to the literal data. Signatures and the integrity tag are checked only once Result.data
 * has been read to its end, in finish. readLiterals and writeLiterals are a lighter pair for
 * literal packets that are password-protected or unprotected.
 */
package com.branevik.utils.openpgp;

import com.branevik.utils.compress.compressors.bzip2.BZip2CompressorInputStream;
import com.branevik.utils.compress.compressors.bzip2.BZip2CompressorOutputStream;
import com.branevik.utils.fips.Fips;
import com.branevik.utils.fips.FipsException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/** Writing and reading OpenPGP messages: literal data with compression, signatures and
 *  encryption layered around it. */
public final class PgpMessages {
  /** The compression algorithms. */
  public static final int COMPRESS_NONE = 0, COMPRESS_ZIP = 1, COMPRESS_ZLIB = 2, COMPRESS_BZIP2 = 3;

  /**
   * Message texts shared by several error paths; endText compares an EOF message against one fixed
   * wording and otherwise falls back to PREMATURE_END.
   */
  public static final String UNKNOWN_FORMAT = "Unknown message format: ", NOT_VALID = "The supplied data is not a valid OpenPGP message : ", PREMATURE_END = "premature end of stream in PartialInputStream", CANNOT_RECOGNISE = "cannot recognise cipher";

  private PgpMessages() {
  }

  /**
   * Supplies the secret keys for decrypt. prepare runs once at the start of sessionKey, before
   * decryptionKeys is asked about any key ID, and neither runs when no source is given.
   */
  public interface KeySource {
    /** The candidate decryption keys for a key ID, each as {key, its secret material or the
     *  failure that kept the material from being had}. */
    List<Object[]> decryptionKeys(long keyId) throws IOException;

    /** Called once before the key material is needed. */
    default void prepare() throws IOException {
    }
  }

  /** Unlocks the secret material of a signing key when it is first needed. */
  public interface Unlock {
    /**
     * Called by encrypt at most once per signer, only when the signer has no secret material yet,
     * and before the first data byte is written.
     */
    PgpKey.Secret unlock() throws IOException;
  }

  /** A signer: the key, its secret material or a way to unlock it, and the digest. */
  public static final class Signer {
    final PgpKey key;
    /**
     * Not final: encrypt fills it from unlock when it starts out null.
     */
    PgpKey.Secret secret;
    final Unlock unlock;
    final int hashAlgo;
    /** null, or the hashed data for a legacy-style signature. */
    final List<byte[]> legacy;

    /**
     * A signer whose secret material is already at hand; it produces an ordinary signature.
     */
    public Signer(PgpKey key, PgpKey.Secret secret, int hashAlgo) {
      this.key = key;
      this.secret = secret;
      this.unlock = null;
      this.hashAlgo = hashAlgo;
      this.legacy = null;
    }

    /**
     * A signer unlocked on demand; a non-null legacyHashed makes encrypt start the signature with
     * startLegacy instead of start.
     */
    public Signer(PgpKey key, Unlock unlock, int hashAlgo, List<byte[]> legacyHashed) {
      this.key = key;
      this.secret = null;
      this.unlock = unlock;
      this.hashAlgo = hashAlgo;
      this.legacy = legacyHashed;
    }
  }

  /** What to produce. */
  public static final class Options {
    public final List<PgpKey> recipients = new ArrayList<>();   // empty = no public-key recipients
    public char[] password;           // null = no password
    /**
     * Symmetric algorithm ID; 9 is the AES-256 ID that writeLiterals also uses. Consulted only
     * when encrypting.
     */
    public int symmetric = 9;
    /**
     * Written as the first body byte of the compressed packet; COMPRESS_NONE leaves the compressed
     * packet out entirely.
     */
    public int compression = COMPRESS_ZIP;
    public boolean integrity = true;  // SEIPD version 1
    public boolean armor = false;
    public String armorVersion;
    public final List<Signer> signers = new ArrayList<>();
    public String fileName = "";
    /**
     * Seconds, written as an unsigned 32-bit value in the literal header.
     */
    public long modificationTime = 0;
    /**
     * Used for session keys and S2K parameters, and handed to the cipher and signing calls.
     */
    public SecureRandom random = new SecureRandom();
  }

  /** Writes the message in one pass. The returned stream must be closed; closing it finishes
   *  the message and closes the given stream. */
  public static OutputStream encrypt(final OutputStream out, Options o) throws IOException {
    // Under FIPS, passphrases are refused, integrity protection is forced on, and the cipher,
    // every recipient key and every signer's key and hash are checked before anything is written.
    if (PgpFips.on()) {
      if (o.password != null) Fips.refuse("pgp.passphrase_only", o.recipients.isEmpty() ? "a message to a passphrase alone" : "a passphrase beside the keys");
      if (!o.integrity) {
        o.integrity = true;
        Fips.inForce("pgp.legacy_packet", "a message asked for without the integrity packet was written with it");
      }
      if (!o.recipients.isEmpty()) PgpFips.cipher(o.symmetric, null);
      for (PgpKey r : o.recipients) PgpFips.encryptTo(r);
      for (Signer s : o.signers) PgpFips.signWith(s.key, s.hashAlgo);
    }
    // A recipient or a password means encryption; with neither, the literal is written in the
    // clear, possibly compressed and signed.
    final boolean encrypting = !o.recipients.isEmpty() || o.password != null;
    OutputStream armored = o.armor ? Armor.encode(out, "PGP MESSAGE", Armor.headers(o.armorVersion)) : out;
    // Packets are written through NoClose so closing a packet stream never closes the armor
    // encoder; base is closed once, at the very end.
    OutputStream layer = new NoClose(armored);
    final OutputStream base = armored;

    OutputStream encPartial = null, cfb = null;
    // A one-element array lets the digest be set inside the branch yet read by the returned
    // stream, which can only capture effectively final locals.
    final MessageDigest[] mdc = new MessageDigest[1];
    if (encrypting) {
      if (!Ciphers.available(o.symmetric)) throw new PgpException(Ciphers.name(o.symmetric) + " is not available for encryption");
      int ks = Ciphers.keySize(o.symmetric);
      byte[] sessionKey = new byte[ks];
      o.random.nextBytes(sessionKey);

      if (o.password != null && o.recipients.isEmpty()) {
        S2k s2k = S2k.iterated(o.random);
        // The random key is discarded: with no recipients, the S2K-derived key is the session key
        // itself, so the SKESK carries no encrypted key, which is the empty remainder that
        // sessionKey accepts.
        sessionKey = s2k.key(o.password, ks);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // SKESK version 4, cipher ID, then the S2K specifier.
        b.write(4);
        b.write(o.symmetric);
        s2k.write(b);
        Packets.packet(layer, 3, b.toByteArray());
      } else {
        // One version 3 PKESK per recipient, all wrapping the same session key.
        for (PgpKey r : o.recipients) {
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          b.write(3);
          long id = r.getKeyId();
          // The eight-byte key ID, most significant byte first.
          for (int i = 7; i >= 0; i--) b.write((int) (id >>> (8 * i)));
          b.write(r.algorithm);
          b.write(PkCrypto.encryptSessionKey(r, o.symmetric, sessionKey, o.random));
          Packets.packet(layer, 1, b.toByteArray());
        }
        // With recipients as well, the password gets its own SKESK wrapping the same session key,
        // so either can open the message.
        if (o.password != null) {
          S2k s2k = S2k.iterated(o.random);
          byte[] kek = s2k.key(o.password, ks);
          // The wrapped value is the cipher ID followed by the key; for AES-256 that is 1 + 32 =
          // 33 bytes, which sessionKey accepts because the key size of ID 9 equals 33 - 1.
          byte[] esk = new byte[1 + ks];
          esk[0] = (byte) o.symmetric;
          System.arraycopy(sessionKey, 0, esk, 1, ks);
          // Encrypted in place under the password-derived key, with null passed where an IV would
          // go.
          Ciphers.cfbEncrypt(Ciphers.create(o.symmetric, kek), null, esk);
          ByteArrayOutputStream b = new ByteArrayOutputStream();
          b.write(4);
          b.write(o.symmetric);
          s2k.write(b);
          b.write(esk);
          Packets.packet(layer, 3, b.toByteArray());
        }
      }

      // Tag 18 is SEIPD and tag 9 the legacy encrypted packet; both use partial lengths because
      // the total size is not known in advance.
      encPartial = Packets.partial(layer, o.integrity ? 18 : 9);
      // The SEIPD version 1 octet is written in the clear, before the cipher stream begins.
      if (o.integrity) encPartial.write(1);
      Ciphers.BlockCipher bc = Ciphers.create(o.symmetric, sessionKey);
      OutputStream cipher;
      if (o.integrity) {
        // Hash ID 2 (SHA-1) accumulates the MDC; the same digest object goes to both the cipher
        // stream and MdcTee, which adds every plaintext byte to it.
        mdc[0] = Hashes.create(2);
        cipher = Ciphers.encrypting(encPartial, bc, false, o.random, mdc[0]);
        cfb = new MdcTee(cipher, mdc[0]);
      } else {
        cipher = Ciphers.encrypting(encPartial, bc, true, o.random, null);
        cfb = cipher;
      }
      // From here on, everything written is encrypted.
      layer = cfb;
    }

    // unlock the signing keys before any signed data is written
    for (Signer s : o.signers) if (s.secret == null && s.unlock != null) s.secret = s.unlock.unlock();

    OutputStream compPartial = null, compressor = null;
    if (o.compression != COMPRESS_NONE) {
      // The compressed packet sits inside the encryption, so the cipher sees compressed bytes.
      compPartial = Packets.partial(layer, 8);
      compPartial.write(o.compression);
      // ZIP is raw deflate (nowrap true), while ZLIB keeps the zlib header; each compressor wraps
      // NoClose so that closing it leaves compPartial open.
      if (o.compression == COMPRESS_ZIP) compressor = new DeflaterOutputStream(new NoClose(compPartial), new Deflater(Deflater.DEFAULT_COMPRESSION, true), 65536);
      else if (o.compression == COMPRESS_ZLIB) compressor = new DeflaterOutputStream(new NoClose(compPartial), new Deflater(Deflater.DEFAULT_COMPRESSION), 65536);
      else if (o.compression == COMPRESS_BZIP2) compressor = new BZip2CompressorOutputStream(new NoClose(compPartial));
      else throw new PgpException("unknown compression " + o.compression);
      layer = compressor;
    }

    // pending and digests run parallel to o.signers: index i holds signer i's started signature
    // and the digest fed with the literal bytes.
    final List<PgpSignature> pending = new ArrayList<>();
    final List<MessageDigest> digests = new ArrayList<>();
    // Signature creation time in seconds, shared by all signers.
    long now = System.currentTimeMillis() / 1000;
    for (int i = 0; i < o.signers.size(); i++) {
      Signer s = o.signers.get(i);
      PgpSignature sig = s.legacy != null ? PgpSignature.startLegacy(0, s.key, s.hashAlgo, s.legacy, now)
                                          : PgpSignature.start(0, s.key, s.hashAlgo, new ArrayList<>(), now);
      pending.add(sig);
      digests.add(Hashes.create(s.hashAlgo));
      ByteArrayOutputStream ops = new ByteArrayOutputStream();
      // One-pass header: version 3, signature type 0 (binary), hash ID, public-key algorithm.
      ops.write(new byte[] {3, 0, (byte) s.hashAlgo, (byte) s.key.algorithm});
      long id = s.key.getKeyId();
      for (int k = 7; k >= 0; k--) ops.write((int) (id >>> (8 * k)));
      // Only the last header carries 1; with two signers the first header is written with 0 and
      // the second with 1.
      ops.write(i == o.signers.size() - 1 ? 1 : 0);
      // The headers go into the layer inside any compression, ahead of the literal packet.
      Packets.packet(layer, 4, ops.toByteArray());
    }

    // the literal data packet header: binary format, file name, modification time
    OutputStream lit = Packets.partial(layer, 11);
    byte[] name = literalName(o.fileName);
    lit.write(0x62);
    // The name length is a single octet, which is why literalName caps the name at 255 bytes.
    lit.write(name.length);
    lit.write(name);
    Packets.u32(lit, o.modificationTime);

    final OutputStream fLayer = layer;
    // Captured for the returned stream; compressor, compPartial, cfb and encPartial stay null for
    // the layers that were not built.
    final OutputStream fComp = compressor, fCompPartial = compPartial, fCfb = cfb, fEnc = encPartial;
    return new OutputStream() {
      private boolean closed = false;

      @Override
      public void write(int b) throws IOException {
        write(new byte[] {(byte) b}, 0, 1);
      }

      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        // Signature type 0 hashes the raw bytes, so they are fed unchanged before going into the
        // literal packet.
        for (MessageDigest md : digests) md.update(b, off, len);
        lit.write(b, off, len);
      }

      @Override
      public void flush() throws IOException {
        // Flush goes to the outermost stream only; the compression and cipher layers are not
        // flushed.
        base.flush();
      }

      @Override
      public void close() throws IOException {
        // A second close does nothing.
        if (closed) return;
        closed = true;
        // Closing the literal ends its partial packet, so the signature packets follow it in the
        // same layer.
        lit.close();
        for (int i = pending.size() - 1; i >= 0; i--) {  // in reverse order, matching the nesting of the one-pass headers
          PgpSignature sig = pending.get(i);
          MessageDigest md = digests.get(i);
          sig.hashTrailer(md);
          Signer s = o.signers.get(i);
          // The signature packet goes to the layer the literal sat in: the compressor, else the
          // cipher stream, else the output. s.secret comes from the constructor or the earlier
          // unlock.
          Packets.packet(fLayer, 2, sig.sign(s.key, s.secret, md.digest(), o.random).encode());
        }
        // The compressor is closed first so its tail reaches compPartial; NoClose stopped that
        // close from ending the packet, which compPartial.close then does.
        if (fComp != null) {
          fComp.close();
          fCompPartial.close();
        }
        if (fCfb != null) {
          // The MDC must be the last plaintext in the encrypted stream, so it goes in after the
          // compressed packet ends and before the encrypted packet is closed.
          if (mdc[0] != null) ((MdcTee) fCfb).finish();
          fEnc.close();
        }
        // Closes the armor encoder, if any, and through it the caller's stream.
        base.close();
      }
    };
  }

  /**
   * Turns the file name into the literal header bytes, capped at 255 because the length is one
   * octet; null gives an empty name.
   */
  static byte[] literalName(String fileName) {
    byte[] name = fileName == null ? new byte[0] : fileName.getBytes(StandardCharsets.UTF_8);
    if (name.length <= 255) return name;
    // cut at the character boundary, not the byte
    int n = 255;
    while (n > 0 && (name[n] & 0xC0) == 0x80) n--;
    // The loop steps back over continuation bytes (10xxxxxx) from index 255. Example: 254 ASCII
    // bytes, then a three-byte character at 254..256; name[255] is a continuation byte, so n drops
    // to 254, the lead byte, and the copy keeps bytes 0..253, dropping the whole character.
    return Arrays.copyOf(name, n);
  }

  /** Feeds the MDC hash with the plaintext and passes a copy on to the cipher; finishing
   *  appends the MDC packet. */
  private static final class MdcTee extends OutputStream {
    private final OutputStream cipher;
    private final MessageDigest sha1;

    MdcTee(OutputStream cipher, MessageDigest sha1) {
      this.cipher = cipher;
      this.sha1 = sha1;
    }

    @Override
    public void write(int b) throws IOException {
      write(new byte[] {(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      sha1.update(b, off, len);
      // The cipher stream gets its own copy of the bytes, never the caller's array.
      byte[] copy = Arrays.copyOfRange(b, off, off + len);
      cipher.write(copy, 0, len);
    }

    /**
     * The MDC hash covers the plaintext, then the two header octets 0xD3 0x14 (new-format tag 19,
     * length 20); header and 20-byte digest are then encrypted as the final 22 bytes that MdcCheck
     * holds back.
     */
    void finish() throws IOException {
      byte[] tag = new byte[] {(byte) 0xD3, 0x14};
      sha1.update(tag);
      byte[] d = sha1.digest();
      cipher.write(tag, 0, 2);
      cipher.write(d, 0, d.length);
    }

    /**
     * Close does nothing; encrypt and writeLiterals call finish and then close the packet stream
     * themselves.
     */
    @Override
    public void close() {
    }
  }

  /** Passes writes through and ignores close. */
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

    /**
     * Ignoring close lets a wrapping stream such as DeflaterOutputStream be closed while the
     * stream beneath stays open for more packets.
     */
    @Override
    public void close() {
    }
  }

  public interface VerifySource {
    /** Maps an issuer key ID to the key that verifies the signature, or null when the key is
     *  unknown -- the signature is then reported as "nokey". */
    PgpKey verificationKey(long issuerKeyId) throws IOException;
  }

  /** What was found in and around the message. */
  public static final class Result {
    public String fileName = "";
    /** The file name bytes exactly as the literal data packet carried them. */
    public byte[] rawFileName = new byte[0];
    /**
     * Seconds, as read from the literal header.
     */
    public long modificationTime;
    public boolean encrypted = false, integrityProtected = false;
    /**
     * -1 until decrypt has a session key; then the cipher ID, which the AEAD reader's cipher
     * replaces for AEAD data.
     */
    public int symmetric = -1;
    /** One entry per checked signature: "verified", "broken" or "nokey"; filled when the data
     *  has been read to the end. */
    public final List<String> signatures = new ArrayList<>();
    /**
     * Issuer key IDs, in the same order as signatures.
     */
    public final List<Long> signerKeyIds = new ArrayList<>();
    /** The literal data, read as it is used. Must be read to the end for the integrity and
     *  signature checks to run. */
    public InputStream data;
    InputStream root;   // the decrypted stream, drained to reach the MDC or AEAD tag check
  }

  /** Opens the message; the data is read through Result.data. */
  public static Result decrypt(InputStream in, KeySource keys, char[] password, VerifySource verify) throws IOException {
    // The 64 KiB buffer lets the first 64 bytes be read and rewound; mark(64) covers exactly what
    // readNBytes takes, and n is smaller for shorter input.
    BufferedInputStream b = new BufferedInputStream(in, 65536);
    b.mark(64);
    byte[] head = new byte[64];
    int n = b.readNBytes(head, 0, 64);
    b.reset();
    InputStream src = b;

    if (Armor.isText(head, n)) {
      String type = Armor.peekType(b);
      if (type == null) throw new PgpException(1, UNKNOWN_FORMAT + "null");
      if (type.equals("PGP SIGNED MESSAGE")) throw new PgpException(1, NOT_VALID + "invalid header encountered");   // a clearsigned message
      // ArmorReads makes each read fill the caller's buffer unless the armor ends.
      src = new ArmorReads(Armor.decode(b));
    }

    Result r = new Result();
    // pkesk and skesk keep the raw packet bodies; ids gets one display entry per session key
    // packet, in arrival order, for sessionKey's failure message.
    List<byte[]> pkesk = new ArrayList<>(), skesk = new ArrayList<>();
    List<String> ids = new ArrayList<>();
    Packets.Packet p;
    try {
      // Any error on the very first packet is reported as reason 1, not a valid message.
      p = Packets.read(src);
    } catch (EOFException | Armor.InvalidArmor e) {
      throw new PgpException(1, NOT_VALID + endText(e), e);
    } catch (PgpException e) {
      throw new PgpException(1, NOT_VALID + "invalid header encountered", e);
    }
    if (p == null) throw new PgpException(1, UNKNOWN_FORMAT + "null");
    switch (p.tag) {
      case 1, 2, 3, 4, 8, 9, 10, 11, 18, 20, 21 -> {
        // the packets a message can start with
      }
      case 6 -> throw new PgpException(1,   // not a message but a block of keys
          UNKNOWN_FORMAT + "lw.bouncycastle.openpgp.PGPPublicKeyRing@" + Integer.toHexString(System.identityHashCode(p)));
      case 5 -> throw new PgpException(1,
          UNKNOWN_FORMAT + "lw.bouncycastle.openpgp.PGPSecretKeyRing@" + Integer.toHexString(System.identityHashCode(p)));
      default -> throw new PgpException(1,
          NOT_VALID + "unknown object in stream: " + p.tag);
    }

    // Collects session key packets until encrypted data (tag 9, 18 or 20) appears; p is always the
    // packet just read.
    while (true) {
      // The stream ended after the session key packets.
      if (p == null) throw new PgpException("no encrypted data after the session key packets");
      if (p.tag == 9 || p.tag == 18 || p.tag == 20) break;
      // anything but session key, marker or padding packets: the message is not encrypted
      if (p.tag != 1 && p.tag != 3 && p.tag != 10 && p.tag != 21) return innerFrom(p, src, r, verify);
      try {
        if (p.tag == 1) {
          byte[] e = p.bytes(65536);
          pkesk.add(e);
          // recipientKeyId yields 0 both for a true wildcard and for a body it cannot parse, so
          // both are shown as wildcard.
          String id = keyIdHex(recipientKeyId(e));
          ids.add(id.equals("0") ? "wildcard" : id);  // a zero key ID is the wildcard recipient
        } else if (p.tag == 3) {
          skesk.add(p.bytes(65536));
          ids.add("Password encrypted");
        } else p.skip();
        p = Packets.read(src);
      } catch (EOFException | Armor.InvalidArmor e) {
        throw new PgpException(1, NOT_VALID + endText(e), e);
      }
    }

    r.encrypted = true;
    char[] fipsPassword = password;
    // Under FIPS, legacy and LibrePGP AEAD data are refused; a password is dropped when a key
    // source and key packets are present, and every other way of decrypting by passphrase is
    // refused.
    if (PgpFips.on()) {
      if (p.tag == 9) Fips.refuse("pgp.legacy_packet", "a message without the integrity packet");
      if (p.tag == 20) Fips.refuse("pgp.aead", "a LibrePGP AEAD (OCB or EAX) message");
      // under FIPS a passphrase is never used to decrypt
      if (password != null && !skesk.isEmpty()) {
        if (keys == null || pkesk.isEmpty()) Fips.refuse("pgp.passphrase_only", "a message encrypted with a passphrase");
        fipsPassword = null;
      } else if (keys != null && pkesk.isEmpty() && !skesk.isEmpty()) {
        Fips.refuse("pgp.passphrase_only", "a message encrypted with a passphrase");
      } else if (password != null && keys == null && skesk.isEmpty()) {
        Fips.refuse("pgp.passphrase_only", "decrypting with a passphrase");
      }
    }
    // password is null from here whenever FIPS dropped it, so sessionKey then tries keys only.
    password = fipsPassword;
    // Legacy data with no session key packets at all is reported as needing a password (reason 4)
    // only when none was given.
    if (p.tag == 9 && pkesk.isEmpty() && skesk.isEmpty() && password == null) {
      throw new PgpException(4, "this message is encrypted with a password (legacy data without a session key packet)");
    }
    InputStream body = new BufferedInputStream(p.body, 8192);
    int v;
    try {
      // Tag 9 has no version octet; tags 18 and 20 start with one, and a missing octet is reported
      // as reason 1.
      v = p.tag == 9 ? 0 : Packets.need(body);
    } catch (EOFException | Armor.InvalidArmor e) {
      throw new PgpException(1, NOT_VALID + endText(e), e);
    }
    byte[][] sk = sessionKey(pkesk, skesk, ids, keys, password, /*bcFailures*/true);   // [algorithm + key], plus a marker when a password gave it
    // Byte 0 is the cipher ID; 0 means the key came from a session key packet that names no
    // cipher, which only SEIPD v2 can use.
    r.symmetric = sk[0][0] & 0xFF;
    byte[] key = Arrays.copyOfRange(sk[0], 1, sk[0].length);

    InputStream plain;
    try {
      // Tag 20 or SEIPD version 2 means AEAD; Aead.open works out the cipher, so r.symmetric is
      // taken from it.
      if (p.tag == 20 || v == 2) {
        if (PgpFips.on()) Fips.refuse("pgp.aead", "a SEIPD version 2 (AEAD) message");
        Aead.Reader a = Aead.open(p.tag, v, body, r.symmetric, key);
        r.symmetric = a.cipher;
        r.integrityProtected = true;   // the AEAD tags guard the data
        plain = a;
      } else if (p.tag == 18 && v != 1) throw new PgpException("SEIPD version " + v + " is not supported");
      else if (r.symmetric == 0) throw new PgpException("a v6 session key packet comes with " + (p.tag == 9 ? "legacy encrypted data" : "SEIPD v1 data") + ", not SEIPD v2");
      else {
        // sk.length > 1 means the FROM_PASSWORD marker is present, so a failed quick check is
        // reported as a wrong password.
        plain = cfbData(p.tag, body, key, r.symmetric, sk.length > 1);
        if (p.tag == 9) {    // read one block ahead and rewind, so the first decryption happens here
          BufferedInputStream ahead = new BufferedInputStream(plain, 8192);
          // The mark limit is one cipher block, enough to rewind after reading that block.
          ahead.mark(Ciphers.blockSize(r.symmetric));
          ahead.readNBytes(Ciphers.blockSize(r.symmetric));
          ahead.reset();
          plain = ahead;
        }
        // Only SEIPD counts as protected; legacy data has no MDC.
        r.integrityProtected = p.tag == 18;
      }
    } catch (EOFException | Armor.InvalidArmor e) {
      String t = endText(e);
      throw new PgpException("Exception starting decryption : " + t + " : " + t, e);
    }
    try {
      // Any error while reading the inner packets is passed to modified, which may swap it for an
      // integrity failure.
      return inner(plain, r, verify);
    } catch (IOException e) {
      throw modified(r, e);   // prefer an integrity failure over the error that revealed it
    }
  }

  /** The message detail for an end-of-data or armor error. */
  public static String endText(IOException e) {
    // Armor errors keep their own text, an EOF carrying the armor wording keeps it, and every
    // other case becomes PREMATURE_END.
    if (e instanceof Armor.InvalidArmor) return e.getMessage();
    return e instanceof EOFException && "unexpected end of file in armored stream.".equals(e.getMessage())
        ? "unexpected end of file in armored stream." : PREMATURE_END;
  }

  /** A key ID as shown in messages: its last eight hex digits. */
  public static String keyIdHex(long id) {
    // Example: 0x0123456789ABCDEF gives 89ABCDEF; 0x1A gives 1A, since short values are not
    // padded; 0 gives 0, which decrypt shows as wildcard.
    String h = Long.toHexString(id).toUpperCase();
    return h.length() >= 8 ? h.substring(h.length() - 8) : h;
  }

  /** A parsed public-key encrypted session key packet (version 3 or 6). */
  private static final class Pkesk {
    final int version;      // 3 or 6
    final long keyId;
    final byte[] fingerprint;   // only the version 6 packet carries one
    final int algo;
    final byte[] fields;

    private Pkesk(int version, long keyId, byte[] fingerprint, int algo, byte[] fields) {
      this.version = version;
      this.keyId = keyId;
      this.fingerprint = fingerprint;
      this.algo = algo;
      this.fields = fields;
    }

    /** Null for versions other than 3 and 6. */
    static Pkesk parse(byte[] e) throws IOException {
      // Version 3 has an 8-byte key ID. Version 6 has a length octet counting the key version plus
      // the fingerprint, then those; length 0 leaves keyId 0 and fingerprint null. Both versions
      // then carry the algorithm octet and the algorithm-specific fields.
      ByteArrayInputStream in = new ByteArrayInputStream(e);
      int v = Packets.need(in);
      long id = 0;
      byte[] fp = null;
      if (v == 3) {
        id = (Packets.u32(in) << 32) | Packets.u32(in);
      } else if (v == 6) {
        int len = Packets.need(in);
        if (len > 0) {
          int keyVersion = Packets.need(in);
          fp = Packets.read(in, len - 1);
          // A v4 key's ID is its last eight fingerprint bytes; other versions use the first eight.
          // Example: a 20-byte v4 fingerprint gives off 12, so bytes 12..19; a 32-byte v6
          // fingerprint gives bytes 0..7.
          int off = keyVersion == 4 ? fp.length - 8 : 0;
          // With fewer than eight bytes, the ID is built from those present; a negative off skips
          // the loop and leaves keyId 0.
          for (int i = 0; i < 8 && off + i < fp.length && off >= 0; i++) id = (id << 8) | (fp[off + i] & 0xFF);
        }
      } else return null;
      return new Pkesk(v, id, fp, Packets.need(in), in.readAllBytes());
    }
  }

  /**
   * The key ID of a PKESK body, for display; 0 for the wildcard, unknown versions and unparsable
   * bodies alike.
   */
  public static long recipientKeyId(byte[] pkeskBody) {
    try {
      Pkesk p = Pkesk.parse(pkeskBody);
      return p == null ? 0 : p.keyId;
    } catch (IOException e) {
      return 0;
    }
  }

  /** Recovers the session key from the key packets, then the password packets. Returns
   *  {algorithm byte + key}, with FROM_PASSWORD as a second element when a password gave it. */
  private static byte[][] sessionKey(List<byte[]> pkesk, List<byte[]> skesk, List<String> ids, KeySource keys,
      char[] password, boolean bcFailures) throws IOException {
    if (keys != null) keys.prepare();
    PgpException last = null;           // the last failure
    FipsException fipsRefused = null;   // the first FIPS refusal; the other candidates are still tried
    for (byte[] e : pkesk) {
      // Without a key source, the key packets are passed over.
      if (keys == null) break;
      Pkesk pk = Pkesk.parse(e);
      if (pk == null) continue;
      // Every candidate for the key ID is tried until one decrypts; a wildcard packet asks the
      // source for key ID 0.
      for (Object[] cand : keys.decryptionKeys(pk.keyId)) {
        PgpKey k = (PgpKey) cand[0];
        // Algorithms must match, except that a packet marked algorithm 1 may be opened by a key of
        // algorithm 2 (RSA and RSA encrypt-only).
        if (k.algorithm != pk.algo && !(pk.algo == 1 && k.algorithm == 2)) continue;
        if (pk.fingerprint != null && !Arrays.equals(pk.fingerprint, k.getFingerprint())) continue;
        try {
          PgpKey.Secret s = cand[1] instanceof PgpKey.Secret ? (PgpKey.Secret) cand[1] : null;
          // cand[1] is either the secret or the failure that withheld it; a stored PgpException is
          // thrown so it becomes last, and anything else becomes a generic failure.
          if (s == null) throw cand[1] instanceof PgpException pe ? pe : new PgpException("secret key not available");
          // A one-element result, without the FROM_PASSWORD marker: the cipher ID followed by the
          // key.
          return new byte[][] {PkCrypto.decryptSessionKey(k, s, new ByteArrayInputStream(pk.fields),
              pk.version == 6)};
        } catch (PgpException x) {
          last = x;
        } catch (FipsException x) {
          if (fipsRefused == null) fipsRefused = x;
        }
      }
    }
    for (byte[] e : skesk) {
      if (password == null) break;
      ByteArrayInputStream in = new ByteArrayInputStream(e);
      int v = Packets.need(in);
      // Versions 5 and 6 are the AEAD forms, handed whole to Aead.
      if (v == 5 || v == 6) {
        try {
          return new byte[][] {Aead.skeskSessionKey(e, password), FROM_PASSWORD};
        } catch (PgpException x) {
          last = x;
        }
        continue;
      }
      // Any other unknown version is skipped without recording a failure.
      if (v != 4) continue;
      int algo = Packets.need(in);
      if (Ciphers.keySize(algo) <= 0) {
        last = new PgpException(CANNOT_RECOGNISE);
        continue;
      }
      S2k s2k = S2k.read(in);
      byte[] esk = in.readAllBytes();
      byte[] kek = s2k.key(password, Ciphers.keySize(algo));
      // An SKESK without an encrypted key: the S2K output is the session key, as encrypt writes
      // for password-only messages.
      if (esk.length == 0) {
        byte[] k = new byte[1 + kek.length];
        k[0] = (byte) algo;
        System.arraycopy(kek, 0, k, 1, kek.length);
        return new byte[][] {k, FROM_PASSWORD};
      }
      byte[] plain = esk.clone();
      // Decrypts the algorithm byte plus key in place; a wrong password gives meaningless bytes.
      Ciphers.cfbDecrypt(Ciphers.create(algo, kek), null, plain);
      int inner = plain[0] & 0xFF;
      // Accepted only if the inner cipher's key size equals the number of bytes after the ID byte.
      // Example: inner ID 9 with a 33-byte esk passes, since 32 = 33 - 1.
      if (Ciphers.keySize(inner) == plain.length - 1) {
        return new byte[][] {plain, FROM_PASSWORD};
      }
      // an unknown inner algorithm or a wrong key length
      last = bcFailures && Ciphers.keySize(inner) <= 0 ? new PgpException(CANNOT_RECOGNISE)
          : new PgpException(2, "wrong password");
    }
    // Reporting order: a FIPS refusal beats the last decryption failure, which beats the messages
    // below that say which kind of secret is needed.
    if (fipsRefused != null) throw fipsRefused;
    if (last != null) throw last;
    // Key packets only, with no key source: reason 5, naming the recipients.
    if (keys == null && !pkesk.isEmpty() && skesk.isEmpty())
      throw new PgpException(5,
          "this message is encrypted to a key (" + keyIds(pkesk) + "), not with a password");
    if (password == null && !skesk.isEmpty() && pkesk.isEmpty())
      throw new PgpException(4, "this message is encrypted with a password");
    // Keys were given but none worked: reason 3, listing every entry of ids, passwords included.
    if (keys != null && !pkesk.isEmpty())
      throw new PgpException(3, "Decryption of data encrypted using KEY-ID(s) : "
          + String.join(",", ids) + " failed");
    if (password == null && !skesk.isEmpty())
      throw new PgpException(4, "this message is encrypted with a password");
    throw new PgpException("no key or password can decrypt this message");
  }

  /** Marker in the result of sessionKey: the session key came from a password. */
  private static final byte[] FROM_PASSWORD = new byte[0];

  /** The recipients' key IDs, for error messages. */
  private static String keyIds(List<byte[]> pkesk) throws IOException {
    // Unlike keyIdHex, this prints all 16 hex digits; zero IDs show as anonymous, and unparsable
    // packets are left out.
    StringBuilder sb = new StringBuilder();
    for (byte[] e : pkesk) {
      Pkesk p = Pkesk.parse(e);
      if (p == null) continue;
      if (sb.length() > 0) sb.append(", ");
      sb.append(p.keyId == 0 ? "anonymous" : String.format("%016X", p.keyId));
    }
    return sb.toString();
  }

  /** Decrypts SEIPD version 1 data, checking the repeated prefix octets first and holding back
   *  the last 22 bytes (the MDC packet) to check them at the end. */
  private static final class MdcCheck extends InputStream {
    private final InputStream plain;
    private final MessageDigest sha1;
    /**
     * Room for one large read plus the 22 held-back bytes; window[0..wlen) holds decrypted
     * plaintext not yet returned.
     */
    private final byte[] window = new byte[65536 + 22];
    private int wlen = 0;
    private boolean eof = false, checked = false;

    MdcCheck(InputStream body, Ciphers.BlockCipher bc) throws IOException {
      int bs = bc.blockSize();
      // The prefix is one block of random data followed by a repeat of its last two bytes.
      byte[] head = new byte[bs + 2];
      Packets.readFully(body, head);
      Ciphers.Cfb cfb = new Ciphers.Cfb(bc);
      cfb.decrypt(head, 0, head.length);
      // Quick check: with a 16-byte block, head[14] must equal head[16] and head[15] must equal
      // head[17]; a mismatch is reason 8.
      if (head[bs - 2] != head[bs] || head[bs - 1] != head[bs + 1])
        throw new PgpException(8, "wrong key or password (the session key check failed)");
      sha1 = Hashes.create(2);
      // The MDC also covers the prefix, so it is hashed first.
      sha1.update(head);
      // The CFB state carries on from the prefix, so the body is decrypted as one continuous
      // stream.
      this.plain = new InputStream() {
        @Override
        public int read() throws IOException {
          byte[] one = new byte[1];
          int n = read(one, 0, 1);
          return n < 0 ? -1 : one[0] & 0xFF;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
          int n = body.read(b, off, len);
          if (n > 0) cfb.decrypt(b, off, n);
          return n;
        }
      };
      // At least 22 bytes are loaded up front; shorter data sets eof, and the first read then
      // fails the MDC check.
      while (wlen < 22) {
        int n = plain.read(window, wlen, 22 - wlen);
        if (n < 0) {
          eof = true;
          break;
        }
        wlen += n;
      }
    }

    @Override
    public int read() throws IOException {
      byte[] one = new byte[1];
      int n = read(one, 0, 1);
      return n < 0 ? -1 : one[0] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      // More than 22 bytes must be held, because the last 22 may be the MDC and must never be
      // handed out.
      while (!eof && wlen <= 22) {
        // Reads at most 8214 bytes at a time, and never past the end of the window.
        int n = plain.read(window, wlen, Math.min(window.length - wlen, 8192 + 22));
        if (n < 0) eof = true;
        else wlen += n;
      }
      // Example: wlen 122 gives avail 100, so up to 100 bytes go out and the last 22 stay. At end
      // of data with wlen 22, avail is 0 and the check runs.
      int avail = wlen - 22;
      if (avail <= 0) {
        if (!checked) {
          checked = true;
          // Exactly 22 bytes must remain, starting with 0xD3 0x14; after those two bytes are
          // hashed, the digest must equal the remaining 20.
          if (wlen != 22 || (window[0] & 0xFF) != 0xD3 || window[1] != 0x14)
            throw new PgpException(6, "message integrity check (MDC) is missing");
          sha1.update(window, 0, 2);
          if (!MessageDigest.isEqual(sha1.digest(), Arrays.copyOfRange(window, 2, 22)))
            throw new PgpException(6, "message integrity check (MDC) failed: the data was modified");
        }
        // After the check, later reads return -1 without checking again.
        return -1;
      }
      int give = Math.min(len, avail);
      System.arraycopy(window, 0, b, off, give);
      // Bytes are hashed as they are handed out, so the digest covers exactly what precedes the
      // MDC.
      sha1.update(window, 0, give);
      // arraycopy handles the overlap, moving the remaining bytes to the front.
      System.arraycopy(window, give, window, 0, wlen - give);
      wlen -= give;
      return give;
    }
  }

  /**
   * Chooses the error a caller sees when reading protected data fails: the decrypted stream is
   * drained, and an MDC or AEAD tag failure found there replaces the original, which is kept as
   * suppressed. Unprotected data, a missing root and errors that are already integrity failures
   * pass through unchanged.
   */
  private static IOException modified(Result r, IOException e) {
    if (e instanceof Armor.InvalidArmor) return e;   // an armor error stays an armor error
    if (!r.integrityProtected || r.root == null || e instanceof Aead.BadTag
        || (e instanceof PgpException ep && ep.reason == 6)) return e;
    try {
      byte[] buf = new byte[8192];
      // Other errors met while draining are dropped, and the original is returned.
      while (r.root.read(buf) >= 0) {
      }   // drain to the end, where the MDC or AEAD tag is checked
    } catch (IOException x) {
      if (x instanceof Aead.BadTag || (x instanceof PgpException px && px.reason == 6)) {
        x.addSuppressed(e);   // keep the original error attached
        return x;
      }
    }
    return e;
  }

  private static Result inner(InputStream plain, Result r, VerifySource verify) throws IOException {
    InputStream buffered = new BufferedInputStream(plain, 8192);
    // root is the decrypted stream that modified and finish drain; it is set before any packet is
    // read.
    r.root = buffered;
    Packets.Packet p;
    try {
      p = Packets.read(buffered);
    } catch (EOFException | Armor.InvalidArmor e) {
      throw new PgpException(1, NOT_VALID + endText(e), e);
    }
    if (p == null) throw new PgpException("empty encrypted data");
    return innerFrom(p, buffered, r, verify);
  }

  /** Reads until the buffer is full or the stream ends. */
  private static final class ArmorReads extends InputStream {
    private final InputStream in;

    ArmorReads(InputStream in) {
      this.in = in;
    }

    @Override
    public int read() throws IOException {
      return in.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      // Loops until len bytes are read or the stream ends; -1 only when nothing was read, so a
      // short final chunk is returned first.
      if (len == 0) return 0;
      int n = 0;
      while (n < len) {
        int r = in.read(b, off + n, len - n);
        if (r < 0) break;
        n += r;
      }
      return n == 0 ? -1 : n;
    }
  }

  /**
   * Walks the packets in front of the literal data and returns with r.data set; it runs on
   * decrypted plaintext, and directly on the source for messages that are not encrypted.
   */
  private static Result innerFrom(Packets.Packet p, InputStream src, Result r, VerifySource verify) throws IOException {
    // the literal data is what is sought; the compressions in front of it are transparent
    List<Object[]> onePass = new ArrayList<>();    // hash algo, signer key ID, digest, signature type
    List<PgpSignature> prefixed = new ArrayList<>();  // signatures before the data without one-pass headers
    // The guard caps the walk at 1000 packets, after which the no-literal-data error is raised.
    int guard = 0;
    while (p != null && guard++ < 1000) {
      switch (p.tag) {
        case 4 -> {
          byte[] b = p.bytes(1024);
          // A one-pass body is version, type, hash, public-key algorithm, an 8-byte key ID and a
          // flag: 13 bytes.
          if (b.length < 13) throw new PgpException("bad one-pass signature");
          long id = 0;
          for (int i = 4; i < 12; i++) id = (id << 8) | (b[i] & 0xFF);
          // the digest is null where the hash is not usable
          onePass.add(new Object[] {b[2] & 0xFF, id,
              PgpFips.hashUsable(b[2] & 0xFF) ? Hashes.create(b[2] & 0xFF) : null, b[1] & 0xFF});
          p = Packets.read(src);
        }
        case 2 -> {
          prefixed.add(PgpSignature.parse(p.bytes(1 << 20)));
          p = Packets.read(src);
        }
        case 8 -> {
          // The first body byte names the compression; later packets are read from the
          // decompressed stream, so nested compressed packets unwrap in turn.
          int algo = Packets.need(p.body);
          final InputStream d;
          if (algo == 0) d = p.body;
          else if (algo == 1) d = new InflaterInputStream(p.body, new Inflater(true), 65536);
          else if (algo == 2) d = new InflaterInputStream(p.body, new Inflater(), 65536);
          else if (algo == 3) d = new BZip2CompressorInputStream(p.body, false);
          else throw new PgpException("unknown compression algorithm " + algo);
          src = d;
          p = Packets.read(src);
        }
        case 10, 21 -> {
          p.skip();
          p = Packets.read(src);
        }
        case 11 -> {
          final InputStream body = p.body;
          // Literal header: format octet, name length, name, four-byte time; the body is left at
          // the start of the data.
          int format = Packets.need(body);
          int nl = Packets.need(body);
          r.rawFileName = Packets.read(body, nl);
          r.fileName = new String(r.rawFileName, StandardCharsets.UTF_8);
          r.modificationTime = Packets.u32(body);
          // Accepts the formats b, t, u, m, l and 1, as their octets.
          if (format != 0x62 && format != 0x74 && format != 0x75
              && format != 0x6D && format != 0x6C && format != 0x31) throw new PgpException("unknown literal data format");

          // mds stays parallel to onePass, nulls included, so finish can pair signatures by
          // position; pre does the same for prefixed.
          final List<MessageDigest> mds = new ArrayList<>();
          // the literal data feeds every usable signature digest
          final List<SigHash> feeds = new ArrayList<>();
          for (Object[] op : onePass) {
            MessageDigest md = (MessageDigest) op[2];
            mds.add(md);
            // Signature type 1 is a text signature, whose digest gets line-ending
            // canonicalisation.
            if (md != null) feeds.add(new SigHash(md, ((Integer) op[3]) == 1));
          }
          final List<MessageDigest> pre = new ArrayList<>();
          for (PgpSignature s : prefixed) {
            MessageDigest md = PgpFips.hashUsable(s.hashAlgo) ? Hashes.create(s.hashAlgo) : null;
            pre.add(md);
            if (md != null) feeds.add(new SigHash(md, s.type == 1));
          }
          final InputStream fsrc = src;

          r.data = new InputStream() {
            private boolean finished = false;

            @Override
            public int read() throws IOException {
              byte[] one = new byte[1];
              int n = read(one, 0, 1);
              return n < 0 ? -1 : one[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
              if (len == 0) return 0;
              if (finished) return -1;
              try {
                int n = body.read(b, off, len);
                if (n > 0) {
                  // Each chunk feeds every usable digest before it reaches the caller.
                  for (SigHash f : feeds) f.update(b, off, n);
                  return n;
                }
                // Any non-positive count ends the data; finish then reads the trailing signatures,
                // verifies them and drains for the integrity check.
                finished = true;
                finish(fsrc, onePass, mds, prefixed, pre, r, verify);   // signatures and MDC are checked at the end
                return -1;
              } catch (IOException e) {
                // finished makes every later read return -1 instead of retrying.
                finished = true;
                throw modified(r, e);
              }
            }
          };
          return r;
        }
        default -> throw new PgpException("unexpected OpenPGP packet " + p.tag + " in the message");
      }
    }
    // Signatures with no one-pass headers and no data make a detached signature, reason 7.
    if (p == null && onePass.isEmpty() && !prefixed.isEmpty())
      throw new PgpException(7, "this is a detached signature (no signed data in it)");
    throw new PgpException("no literal data in the message");
  }

  /** Feeds a signature digest; for text signatures every line ending is hashed as CR LF. */
  private static final class SigHash {
    private static final byte[] CRLF = {13, 10};
    private final MessageDigest md;
    private final boolean text;
    private boolean lastCr = false;

    SigHash(MessageDigest md, boolean text) {
      this.md = md;
      this.text = text;
    }

    /**
     * CR becomes CR LF, a lone LF becomes CR LF, and an LF just after a CR adds nothing. lastCr
     * outlives the call, so a CR ending one chunk and an LF starting the next give a single CR LF.
     * Example: a, LF, b hashes as a, CR, LF, b.
     */
    void update(byte[] b, int off, int len) {
      if (!text) {
        md.update(b, off, len);
        return;
      }
      int start = off;
      for (int i = off; i < off + len; i++) {
        if (b[i] == 13) {
          md.update(b, start, i - start);
          md.update(CRLF);
          start = i + 1;
          lastCr = true;
        } else if (b[i] == 10) {
          md.update(b, start, i - start);
          if (!lastCr) md.update(CRLF);
          start = i + 1;
          lastCr = false;
        } else lastCr = false;
      }
      // Hashes the tail after the last line ending.
      md.update(b, start, off + len - start);
    }
  }

  /** Reads the literal data packets of a message protected by a password, or not protected at
   *  all: name, contents and modification time of each. */
  public static List<Object[]> readLiterals(java.io.InputStream in, char[] password) throws IOException {
    BufferedInputStream b = new BufferedInputStream(in, 65536);
    java.util.List<Object[]> out = new java.util.ArrayList<>();
    java.util.List<byte[]> skesk = new java.util.ArrayList<>();
    java.io.InputStream src = b;
    java.io.InputStream root = null;
    Packets.Packet p;
    // Packets are read in order from a source that is replaced as layers open: compressed or
    // encrypted data become the new source, and the literal packets inside them are collected.
    while ((p = Packets.read(src)) != null) {
      switch (p.tag) {
        case 1 -> throw new PgpException("the keystore is encrypted to a key, not a password");
        case 3 -> skesk.add(p.bytes(65536));
        case 8 -> {
          int algo = Packets.need(p.body);
          // Unknown algorithm IDs, 0 included, fall back to the raw body.
          if (algo == 1) src = new java.util.zip.InflaterInputStream(p.body, new java.util.zip.Inflater(true), 65536);
          else if (algo == 2) src = new java.util.zip.InflaterInputStream(p.body, new java.util.zip.Inflater(), 65536);
          else if (algo == 3) src = new BZip2CompressorInputStream(p.body, false);
          else src = p.body;
        }
        case 18, 9, 20 -> {
          // No key packets and no key source, so only the password is tried; with bcFailures
          // false, an unrecognised inner cipher is reported as a wrong password.
          byte[][] sk = sessionKey(new java.util.ArrayList<>(), skesk, new java.util.ArrayList<>(), null, password, /*bcFailures*/false);
          byte[] key = java.util.Arrays.copyOfRange(sk[0], 1, sk[0].length);
          int v = p.tag == 9 ? 0 : Packets.need(p.body);
          if (p.tag == 20 || v == 2) src = Aead.open(p.tag, v, p.body, sk[0][0] & 0xFF, key);
          else if (p.tag == 18 && v != 1) throw new PgpException("unsupported SEIPD version");
          else if ((sk[0][0] & 0xFF) == 0) throw new PgpException("a v6 session key packet comes without SEIPD v2 data");
          else src = cfbData(p.tag, p.body, key, sk[0][0] & 0xFF, sk.length > 1);
          root = src;
        }
        case 11 -> {
          java.io.InputStream body = p.body;
          Packets.need(body);   // the format
          String name = new String(Packets.read(body, Packets.need(body)), java.nio.charset.StandardCharsets.UTF_8);
          Long date = Packets.u32(body);
          // The contents are read whole, up to the limit given to bytes; date is the header time
          // in seconds.
          out.add(new Object[] {name, p.bytes(1 << 28), date});
        }
        default -> p.skip();
      }
    }
    byte[] buf = new byte[4096];
    while (src.read(buf) >= 0) {
    }   // drain to the end so the MDC or AEAD tag gets checked
    if (root != null) while (root.read(buf) >= 0) {
    }
    return out;
  }

  /** Writes each literal as a literal data packet; with a password, inside a single SKESK and
   *  SEIPD version 1 with AES-256, uncompressed. */
  public static void writeLiterals(java.io.OutputStream out, java.util.List<Object[]> literals,
      char[] password, java.security.SecureRandom rnd) throws IOException {
    OutputStream layer = new NoClose(out);
    OutputStream enc = null, cfb = null;
    MessageDigest mdc = null;
    if (password != null) {
      // One SKESK v4 with no encrypted key, so the S2K output for a 32-byte key is the session key
      // itself.
      S2k s2k = S2k.iterated(rnd);
      byte[] key = s2k.key(password, 32);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(4);   // skesk version
      b.write(9);   // aes-256
      s2k.write(b);
      Packets.packet(layer, 3, b.toByteArray());
      enc = Packets.partial(layer, 18);
      enc.write(1);
      mdc = Hashes.create(2);
      // The MDC digest is shared by the cipher stream and MdcTee, as in encrypt.
      cfb = new MdcTee(Ciphers.encrypting(enc, Ciphers.create(9, key), false, rnd, mdc), mdc);
      layer = cfb;
    }
    long now = System.currentTimeMillis() / 1000;
    // Each literal is {name, contents, optional time in seconds}; a missing or null time takes the
    // current time.
    for (Object[] l : literals) {
      byte[] name = literalName((String) l[0]);
      byte[] data = (byte[]) l[1];
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      b.write(0x62);   // binary
      b.write(name.length);
      b.write(name);
      Packets.u32(b, l.length > 2 && l[2] != null ? (long) l[2] : now);
      b.write(data);
      // Built whole in memory and written as one packet of fixed length.
      Packets.packet(layer, 11, b.toByteArray());
    }
    if (cfb != null) {
      ((MdcTee) cfb).finish();   // append the MDC packet
      // Ends the partial SEIPD packet; the caller's stream stays open because the layers sit on
      // NoClose.
      enc.close();
    }
    out.flush();
  }

  private static void finish(InputStream src, List<Object[]> onePass, List<MessageDigest> mds,
      List<PgpSignature> prefixed, List<MessageDigest> pre, Result r, VerifySource verify) throws IOException {
    // the signatures after the data
    List<PgpSignature> trailing = new ArrayList<>();
    Packets.Packet p;
    // src is the stream the literal was read from, so the signature packets after it are found
    // here; other packets are skipped.
    while ((p = Packets.read(src)) != null) {
      if (p.tag == 2) trailing.add(PgpSignature.parse(p.bytes(1 << 20)));
      else p.skip();
    }
    // trailing signatures pair with the one-pass headers in reverse order; unmatched ones get no digest
    for (int i = 0; i < trailing.size(); i++) {
      PgpSignature s = trailing.get(i);
      // One-pass headers nest, so trailing signature 0 pairs with the last header. With two
      // headers, i 0 takes header 1 and i 1 takes header 0; a third trailing signature gets no
      // digest and is reported as nokey.
      int op = onePass.size() - 1 - i;
      MessageDigest md = op >= 0 && op < mds.size() ? mds.get(op) : null;
      check(s, md, r, verify);
    }
    for (int i = 0; i < prefixed.size(); i++) check(prefixed.get(i), pre.get(i), r, verify);
    byte[] buf = new byte[8192];
    // The inner source is drained first, then the decrypted stream, so the MDC or AEAD check runs
    // last.
    while (src.read(buf) >= 0) {
    }
    // drain the decrypted stream so its integrity check runs
    if (r.root != null) while (r.root.read(buf) >= 0) {
    }
  }

  private static void check(PgpSignature s, MessageDigest md, Result r, VerifySource verify) throws IOException {
    long id = s.getIssuerKeyId();
    r.signerKeyIds.add(id);
    // Without a VerifySource, every signature is nokey.
    PgpKey k = verify == null ? null : verify.verificationKey(id);
    // a hash FIPS does not allow: let the FIPS check report it
    if (k != null && md == null && !PgpFips.hashUsable(s.hashAlgo)) PgpFips.verifyWith(k, s.hashAlgo);
    // An unknown key or a missing digest gives nokey, and types other than 0 and 1 are broken;
    // otherwise the trailer is hashed into the data digest and the signature is verified.
    if (k == null || md == null || md.getAlgorithm() == null) r.signatures.add("nokey");
    else if (s.type != 0 && s.type != 1) r.signatures.add("broken");
    else {
      s.hashTrailer(md);
      r.signatures.add(s.verify(k, md.digest()) ? "verified" : "broken");
    }
  }

  /** Decrypts CFB data: SEIPD version 1 through the MDC check, legacy data without it. A failed
   *  session key check is reported as a wrong password when a password gave the key. */
  private static InputStream cfbData(int tag, InputStream body, byte[] key, int symmetric, boolean fromPassword)
      throws IOException {
    // SEIPD goes through MdcCheck; legacy data goes through Ciphers.decrypting with true.
    Ciphers.BlockCipher bc = Ciphers.create(symmetric, key);
    try {
      return tag == 18 ? new MdcCheck(body, bc) : Ciphers.decrypting(body, bc, true);
    } catch (PgpException x) {
      // Reason 8 is the quick-check failure from MdcCheck; when the key came from a password it
      // becomes reason 2, wrong password.
      if (fromPassword && x.reason == 8) throw new PgpException(2, "wrong password (the session key check failed)", x);
      throw x;
    }
  }
}
