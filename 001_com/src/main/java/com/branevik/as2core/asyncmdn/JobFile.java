/*
 * Converts a persisted queue job to and from a compact binary record and refuses any byte sequence
 * that is not exactly one. encode writes the fields in the documented order through a
 * DataOutputStream and appends a CRC32 of everything before it. It also checks the limits the
 * reader enforces, so nothing it writes is unreadable. decode checks the size and the CRC before
 * parsing, then reads each field from a ByteBuffer, bounding every length before allocating.
 * Truncation and invalid header fields become MALFORMED failures. Only the body's length and
 * SHA-256 are stored here, not the body.
 */
package com.branevik.as2core.asyncmdn;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;
import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.http.HttpHeaders;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The on-disk form of one queued MDN job.
 *
 * <p>Every field is length-bounded <em>before it is allocated</em>, since these bytes may be hostile:</p>
 * <pre>
 *   "AS2Q"  byte version(=1)  byte flags  utf uuid  byte hasPartner  [utf partner]  utf destination
 *   byte addrLen  byte[] addr  int scopeId  long created  int attempts  long nextDueTime
 *   long bodyLen  byte[32] bodySha256  ushort headerCount  {utf name  utf value}*  int crc32
 * </pre>
 *
 * <p>flags: {@code 0x01} failure MDN; bits 1–7 reserved and rejected when set.</p>
 */
final class JobFile {

  static final byte[] MAGIC = new byte[] {'A', 'S', '2', 'Q'};

  static final int VERSION = 1;

  /**
   * Total file limit shared by encode and decode: 262144 bytes.
   */
  static final int MAX_FILE_BYTES = 256 * 1024;

  static final int MAX_HEADERS = 256;

  /**
   * 65535, the largest length an unsigned short prefix can carry.
   */
  static final int MAX_STRING_BYTES = 64 * 1024 - 1;

  /** Limit name reported for this format. */
  static final String LIMIT_NAME = "asyncMdnJobBytes";

  private static final int SHA256_BYTES = 32;

  private JobFile() {
  }

  /** A job as persisted. */
  record Stored(String uuid, String partnerId, URI destination, InetAddress address, HttpHeaders headers,
      boolean failureMdn, long createdMillis, int attempts, long nextMillis, long bodyLength,
      byte[] bodySha256) {}

  static byte[] encode(Stored job) throws IOException {
    ByteArrayOutputStream raw = new ByteArrayOutputStream(512);
    DataOutputStream out = new DataOutputStream(raw);
    out.write(MAGIC);
    out.writeByte(VERSION);
    // Only bit 0 is ever written, matching the flags decode accepts.
    out.writeByte(job.failureMdn() ? 0x01 : 0x00);
    writeString(out, job.uuid());
    out.writeByte(job.partnerId() == null ? 0 : 1);
    if (job.partnerId() != null) {
      writeString(out, job.partnerId());
    }
    writeString(out, job.destination().toString());
    // 4 bytes for IPv4, 16 for IPv6; decode refuses any other length.
    byte[] address = job.address().getAddress();
    out.writeByte(address.length);
    out.write(address);
    // getScopeId returns 0 when no scope is set. IPv4 always writes 0, which decode requires.
    out.writeInt(job.address() instanceof Inet6Address v6 ? v6.getScopeId() : 0);
    out.writeLong(job.createdMillis());
    out.writeInt(job.attempts());
    out.writeLong(job.nextMillis());
    out.writeLong(job.bodyLength());
    out.write(job.bodySha256());
    if (job.headers().size() > MAX_HEADERS) {
      // The decoder would refuse the file, so refuse to write it.
      throw new LimitExceededException(Failure.UNEXPECTED_PROCESSING_ERROR, "asyncMdnHeaders", MAX_HEADERS);
    }
    // Written as an unsigned short; the check above keeps the count at 256 or less.
    out.writeShort(job.headers().size());
    for (Map.Entry<String, String> header : job.headers()) {
      writeString(out, header.getKey());
      writeString(out, header.getValue());
    }
    // Flushes before raw is read, so the checksum covers every field byte.
    out.flush();

    CRC32 crc = new CRC32();
    crc.update(raw.toByteArray());
    // Appended after the checksummed bytes, so the CRC is the last four bytes, which is where
    // decode looks for it.
    out.writeInt((int) crc.getValue());
    out.flush();
    // Checked after the CRC is written, so the limit counts the whole file exactly as decode
    // measures it.
    if (raw.size() > MAX_FILE_BYTES) {
      // No writer may produce a file the reader will refuse.
      throw new LimitExceededException(Failure.UNEXPECTED_PROCESSING_ERROR, "asyncMdnJobBytes", MAX_FILE_BYTES);
    }
    return raw.toByteArray();
  }

  private static void writeString(DataOutputStream out, String value) throws IOException {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    if (bytes.length > MAX_STRING_BYTES) {
      // writeShort would silently truncate the length.
      throw new LimitExceededException(Failure.UNEXPECTED_PROCESSING_ERROR, "asyncMdnJobBytes", MAX_STRING_BYTES);
    }
    // A big-endian 16-bit length, then the bytes. A 65535-byte value writes 0xFFFF, which reads
    // back as 65535 through the & 0xFFFF in readString.
    out.writeShort(bytes.length);
    out.write(bytes);
  }

  /** @throws As2Exception {@link Failure#MALFORMED} for every way these bytes are not a job file */
  static Stored decode(byte[] bytes) throws As2Exception {
    // 10 bytes is the floor: 4 magic bytes, the version, the flags and the 4-byte CRC.
    if (bytes.length < MAGIC.length + 2 + 4 || bytes.length > MAX_FILE_BYTES) {
      throw malformed("job file has an impossible size: " + bytes.length);
    }
    // Verify the checksum over the whole body before interpreting a byte of it.
    CRC32 crc = new CRC32();
    crc.update(bytes, 0, bytes.length - 4);
    // The parse buffer stops before the CRC, so hasRemaining at the end detects extra bytes inside
    // the checksummed region.
    ByteBuffer src = ByteBuffer.wrap(bytes, 0, bytes.length - 4);
    // ByteBuffer is big-endian by default, matching DataOutputStream.writeInt.
    int stored = ByteBuffer.wrap(bytes, bytes.length - 4, 4).getInt();
    if ((int) crc.getValue() != stored) {
      throw malformed("job file CRC mismatch");
    }

    try {
      for (byte magic : MAGIC) {
        if (src.get() != magic) {
          throw malformed("not a job file");
        }
      }
      int version = src.get() & 0xFF;
      if (version != VERSION) {
        throw malformed("unsupported job file version " + version);
      }
      int flags = src.get() & 0xFF;
      // Any bit other than 0x01 makes the file unreadable rather than being ignored.
      if ((flags & ~0x01) != 0) {
        throw malformed("unknown job flags");
      }
      String uuid = readString(src);
      int hasPartner = src.get() & 0xFF;
      if (hasPartner > 1) {
        // Only 0 and 1 are accepted, so two different files never decode alike.
        throw malformed("bad partner marker");
      }
      String partnerId = hasPartner == 1 ? readString(src) : null;
      URI destination = destination(readString(src));
      InetAddress address = address(src);
      long created = src.getLong();
      int attempts = src.getInt();
      long next = src.getLong();
      long bodyLength = src.getLong();
      // Body length is capped at 16 MiB (16777216 bytes); the created and next times are accepted
      // as they are.
      if (attempts < 0 || bodyLength < 0 || bodyLength > 16 * 1024 * 1024) {
        throw malformed("job counters out of range");
      }
      byte[] sha = new byte[SHA256_BYTES];
      src.get(sha);

      // Read unsigned, so a stored 0xFFFF is 65535, which is then refused as above 256.
      int headerCount = src.getShort() & 0xFFFF;
      if (headerCount > MAX_HEADERS) {
        throw malformed("too many header fields");
      }
      HttpHeaders headers = new HttpHeaders();
      for (int i = 0; i < headerCount; i++) {
        String name = readString(src);
        String value = readString(src);
        headers.add(name, value);
      }
      // Every byte up to the CRC must be consumed.
      if (src.hasRemaining()) {
        throw malformed("trailing bytes in job file");
      }
      return new Stored(uuid, partnerId, destination, address, headers, (flags & 0x01) != 0,
          created, attempts, next, bodyLength, sha);
    } catch (BufferUnderflowException e) {
      throw malformed("job file truncated");
    } catch (IllegalArgumentException e) {
      // HttpHeaders.add refuses invalid header fields.
      throw malformed("job file holds an invalid header field");
    }
  }

  private static String readString(ByteBuffer src) throws As2Exception {
    // The length is checked against the remaining bytes before slicing, so a 60000-byte claim in a
    // 100-byte file fails without allocating.
    int length = src.getShort() & 0xFFFF;
    if (length > src.remaining()) {
      throw malformed("string length beyond the end of the job file");
    }
    // The slice starts at the current position; limiting it and then advancing src leaves src just
    // past the string.
    ByteBuffer slice = src.slice();
    slice.limit(length);
    src.position(src.position() + length);
    try {
      // REPORT makes invalid sequences throw instead of becoming U+FFFD, so bytes that are not
      // UTF-8 are refused rather than altered.
      return StandardCharsets.UTF_8.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT)
          .decode(slice).toString();
    } catch (CharacterCodingException e) {
      throw malformed("invalid UTF-8 in job file");
    }
  }

  private static URI destination(String value) throws As2Exception {
    try {
      URI uri = new URI(value);
      // The same rule the producer is held to.
      if (AsyncMdnDispatcher.destinationProblem(uri) != null) {
        throw malformed("job file destination is not usable");
      }
      return uri;
    } catch (URISyntaxException e) {
      throw malformed("job file destination is not a URL");
    }
  }

  private static InetAddress address(ByteBuffer src) throws As2Exception {
    int length = src.get() & 0xFF;
    // Only the IPv4 and IPv6 lengths are accepted.
    if (length != 4 && length != 16) {
      throw malformed("job file address has length " + length);
    }
    byte[] raw = new byte[length];
    src.get(raw);
    int scope = src.getInt();
    try {
      if (length == 4) {
        if (scope != 0) {
          throw malformed("IPv4 address with a scope");
        }
        InetAddress v4 = InetAddress.getByAddress(raw);
        // Guards the 4-byte branch against getByAddress returning anything other than an
        // Inet4Address.
        if (!(v4 instanceof Inet4Address)) {
          throw malformed("job file address is not IPv4");
        }
        return v4;
      }
      // A negative scope would not round-trip through encode.
      if (scope < 0) {
        throw malformed("negative IPv6 scope");
      }
      // A stored 0 means no scope; -1 builds an address without one, so getScopeId gives 0 again
      // on the next encode.
      return scope == 0 ? Inet6Address.getByAddress(null, raw, -1) : Inet6Address.getByAddress(null, raw, scope);
    } catch (UnknownHostException e) {
      throw malformed("job file address is invalid");
    }
  }

  private static As2Exception malformed(String message) {
    return new As2Exception(Failure.MALFORMED, message);
  }
}
