/*
 * Builds the decoding and encoding streams for each 7z coder method. decode looks up the coder id
 * and wraps the packed stream in the matching decompressor, filter or AES decryptor. It caps most
 * results at the declared unpacked size. For AES, aes first derives the key from the password and
 * the coder properties. encode returns a stream for the four writable methods and writes their
 * property bytes into the caller's buffer as the stream is created. The returned Finishing
 * wrapper's close completes the codec but leaves the archive sink open.
 */
package com.branevik.utils.compress.archivers.sevenz;

import com.branevik.utils.compress.utils.BoundedInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Coder factory for 7z entries. AES decryption uses the JDK's javax.crypto
 * implementation.
 */
final class Coders {

  private Coders() {
  }

  /** Highest AES key-derivation power the decoder will accept (2^24 rounds). */
  static final int MAX_AES_CYCLES_POWER = 24;

  /** Decodes one coder's packed stream with its unpacked size. */
  static InputStream decode(final byte[] id, final byte[] props, final InputStream in, final long unpackSize, final char[] password, final int memoryLimitKb) throws IOException {
    final SevenZMethod m = SevenZMethod.byId(id);
    if (m == null) {
      // Two known ids get a named hint in the message. hex turns the BCJ2 id into "0303011B".
      throw new IOException("7z coder " + hex(id) + " is not supported" + (Arrays.equals(id, new byte[] { 3, 3, 1, 27 }) ? " (BCJ2)" : Arrays.equals(id, new byte[] { 3, 4, 1 }) ? " (PPMd)" : ""));
    }
    InputStream s;
    switch (m) {
      // COPY is already bounded, and raw LZMA receives unpackSize itself, so both return before
      // the final cap.
      case COPY:
        return new BoundedInputStream(in, unpackSize);
      case LZMA:
        return com.branevik.utils.compress.compressors.lzma.LZMACompressorInputStream.raw(in, props, unpackSize, memoryLimitKb);
      case LZMA2:
        if (props == null || props.length < 1) {
          throw new IOException("7z LZMA2 coder without properties");
        }
        s = new com.branevik.utils.compress.compressors.lzma.LZMA2InputStream(in, com.branevik.utils.compress.compressors.lzma.LZMA2InputStream.dictSizeFromProps(props[0] & 0xff), memoryLimitKb);
        break;
      case DEFLATE:
        // Raw deflate with no zlib header. The stream gets its own Inflater, so close must call
        // end to release its native memory.
        s = new java.util.zip.InflaterInputStream(in, new java.util.zip.Inflater(true), 65536) {
          @Override
          public void close() throws IOException {
            try {
              super.close();
            } finally {
              inf.end();
            }
          }
        };
        break;
      case DEFLATE64:
        s = new com.branevik.utils.compress.compressors.deflate64.Deflate64CompressorInputStream(in);
        break;
      case BZIP2:
        s = new com.branevik.utils.compress.compressors.bzip2.BZip2CompressorInputStream(in, false);
        break;
      case DELTA_FILTER:
        // The property byte holds the distance minus one, so props[0] = 3 means distance 4. With
        // no properties the distance is 1.
        s = com.branevik.utils.compress.compressors.xz.FilterInputStream2.delta(in, props == null || props.length == 0 ? 1 : (props[0] & 0xFF) + 1);
        break;
      case AES256SHA256:
        s = aes(in, props, password);
        break;
      default:
        // The optional start offset is four little-endian property bytes. Any other property
        // length falls back to 0.
        final int start = props != null && props.length == 4 ? (props[0] & 0xFF) | ((props[1] & 0xFF) << 8) | ((props[2] & 0xFF) << 16) | ((props[3] & 0xFF) << 24) : 0;
        s = com.branevik.utils.compress.compressors.xz.FilterInputStream2.branch(in, branch(m, start));
        break;
    }
    // The cap stops a decoder from yielding more than the entry's declared unpacked size.
    return new BoundedInputStream(s, unpackSize);
  }

  private static com.branevik.utils.compress.compressors.xz.BranchFilter branch(final SevenZMethod m, final int start) {
    switch (m) {
      case BCJ_X86_FILTER:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.X86(start);
      case BCJ_PPC_FILTER:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.PowerPC(start);
      case BCJ_IA64_FILTER:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.IA64(start);
      case BCJ_ARM_FILTER:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.Arm(start);
      case BCJ_ARM_THUMB_FILTER:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.ArmThumb(start);
      case BCJ_SPARC_FILTER:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.Sparc(start);
      // Any method not matched above that reaches this point from decode's default case gets the
      // ARM64 filter.
      default:
        return new com.branevik.utils.compress.compressors.xz.BranchFilter.Arm64(start);
    }
  }

  private static InputStream aes(final InputStream in, final byte[] props, final char[] password) throws IOException {
    if (password == null) {
      throw new PasswordRequiredException();
    }
    if (props == null || props.length < 1) {
      throw new IOException("7z AES coder without properties");
    }
    final int b0 = props[0] & 0xff;
    // The low six bits are the log2 of the number of hashing rounds.
    final int cycles = b0 & 0x3f;
    byte[] salt = new byte[0];
    // An IV shorter than 16 bytes keeps zero fill at its end.
    byte[] iv = new byte[16];
    // Bits 7 and 6 each add one byte to the salt and IV sizes, and the second byte's nibbles add
    // the rest. Example: b0 = 0xD3 and b1 = 0x0F give 19 cycles, a 1-byte salt and a 16-byte IV,
    // so 19 property bytes are needed.
    if ((b0 & 0xc0) != 0) {
      if (props.length < 2) {
        throw new IOException("corrupt 7z AES properties");
      }
      final int b1 = props[1] & 0xff;
      final int saltSize = (b0 >>> 7 & 1) + (b1 >>> 4);
      final int ivSize = (b0 >>> 6 & 1) + (b1 & 0xf);
      if (2 + saltSize + ivSize > props.length || ivSize > 16) {
        throw new IOException("corrupt 7z AES properties");
      }
      salt = java.util.Arrays.copyOfRange(props, 2, 2 + saltSize);
      System.arraycopy(props, 2 + saltSize, iv, 0, ivSize);
    }
    // The password is encoded as UTF-16LE, two bytes per char.
    final byte[] pw = new String(password).getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
    byte[] key = new byte[32];
    // The value 0x3f skips hashing. Salt followed by password, cut or zero-filled to 32 bytes,
    // forms the key directly.
    if (cycles == 0x3f) {
      final byte[] k = new byte[salt.length + pw.length];
      System.arraycopy(salt, 0, k, 0, salt.length);
      System.arraycopy(pw, 0, k, salt.length, pw.length);
      System.arraycopy(k, 0, key, 0, Math.min(32, k.length));
    } else {
      // Caps the work at 2^24 rounds, because each round hashes the full salt and password again.
      if (cycles > MAX_AES_CYCLES_POWER) {
        throw new IOException("7z AES key derivation asks for 2^" + cycles + " rounds; at most 2^" + MAX_AES_CYCLES_POWER + " are allowed");
      }
      try {
        final java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        final byte[] counter = new byte[8];
        // Each round feeds the salt, the password and an 8-byte little-endian counter into one
        // running SHA-256. The 32-byte result is used as an AES-256 key.
        for (long round = 0; round < 1L << cycles; round++) {
          sha.update(salt);
          sha.update(pw);
          sha.update(counter);
          // Increments byte 0 and carries into the next byte only when a byte wraps to zero.
          for (int x = 0; x < 8 && ++counter[x] == 0; x++) {
          }
        }
        key = sha.digest();
      } catch (final java.security.NoSuchAlgorithmException e) {
        throw new IOException(e);
      }
    }
    try {
      // No padding is removed here. Bytes past the unpacked size are cut off by the
      // BoundedInputStream that decode wraps around this stream.
      final javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/NoPadding");
      c.init(javax.crypto.Cipher.DECRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
      return new javax.crypto.CipherInputStream(in, c);
    } catch (final java.security.GeneralSecurityException e) {
      throw new IOException("AES unavailable: " + e, e);
    }
  }

  /**
   * Encoder stream for one coder. The matching coder properties are
   * appended to {@code props} when the stream is created.
   */
  static OutputStream encode(final SevenZMethod m, final OutputStream out, final long knownSize, final int preset, final ByteArrayOutputStream props) throws IOException {
    switch (m) {
      case COPY:
        // Plain pass-through. The inherited close does nothing, so the sink stays open.
        return new OutputStream() {
          @Override
          public void write(final int b) throws IOException {
            out.write(b);
          }

          @Override
          public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
          }
        };
      case LZMA: {
        final com.branevik.utils.compress.compressors.lzma.LZMACompressorOutputStream z = com.branevik.utils.compress.compressors.lzma.LZMACompressorOutputStream.raw(out, preset, knownSize);
        // The raw LZMA properties go into the caller's buffer before any data is written.
        props.write(z.getRawProperties());
        return new Finishing(z, z::finish);
      }
      case LZMA2: {
        final com.branevik.utils.compress.compressors.lzma.LZMA2OutputStream z = new com.branevik.utils.compress.compressors.lzma.LZMA2OutputStream(out, preset, knownSize);
        props.write(z.getPropsByte());
        return new Finishing(z, z::finish);
      }
      case DEFLATE: {
        // Raw deflate at best compression. Calling end in the finally block releases the Deflater
        // even when finish throws.
        final java.util.zip.Deflater d = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION, true);
        final java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(out, d, 65536);
        return new Finishing(z, () -> {
          try {
            z.finish();
          } finally {
            d.end();
          }
        });
      }
      case BZIP2: {
        final com.branevik.utils.compress.compressors.bzip2.BZip2CompressorOutputStream z = new com.branevik.utils.compress.compressors.bzip2.BZip2CompressorOutputStream(out);
        // BZIP2 appends no coder properties.
        return new Finishing(z, z::finish);
      }
      default:
        throw new IOException("writing 7z with " + m + " is not supported");
    }
  }

  /** Action that may throw an IOException. */
  interface IORunnable {
    void run() throws IOException;
  }

  /** Output stream whose close runs the codec's finish step without closing the sink. */
  static final class Finishing extends OutputStream {
    private final OutputStream z;
    private final IORunnable finish;

    Finishing(final OutputStream z, final IORunnable finish) {
      this.z = z;
      this.finish = finish;
    }

    @Override
    public void write(final int b) throws IOException {
      z.write(b);
    }

    @Override
    public void write(final byte[] b, final int off, final int len) throws IOException {
      z.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
      finish.run();
    }
  }

  static String hex(final byte[] b) {
    final StringBuilder sb = new StringBuilder();
    for (final byte x : b) {
      sb.append(String.format("%02X", x & 0xff));
    }
    return sb.toString();
  }
}
