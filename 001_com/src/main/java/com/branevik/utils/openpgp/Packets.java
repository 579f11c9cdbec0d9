/*
 * Reads and writes OpenPGP packet framing. read decodes one header, new or old format, and wraps
 * the body in a stream that stops at its end: Bounded for a stated length, Partial for a chain of
 * partial-length chunks, or the raw input when the old format leaves the length open. Every body
 * is a view over the one shared input, so it must be read or skipped before the next read call.
 * Writing always uses the new format, as a whole packet or through a buffering partial stream, and
 * the MPI and integer helpers work in big-endian order.
 */
package com.branevik.utils.openpgp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;

/** OpenPGP packet framing: the new format with old-format reading,
 *  partial body lengths (lazily), and the MPI / big-endian integer codecs. */
public final class Packets {
	private Packets() {
	}

	/* Packet tags. */
	public static final int PKESK = 1, SIGNATURE = 2, SKESK = 3, ONE_PASS_SIGNATURE = 4, SECRET_KEY = 5,
			PUBLIC_KEY = 6, SECRET_SUBKEY = 7, COMPRESSED = 8, SED = 9, MARKER = 10, LITERAL = 11, TRUST = 12,
			USER_ID = 13, PUBLIC_SUBKEY = 14, USER_ATTRIBUTE = 17, SEIPD = 18, MDC = 19, AEAD = 20, PADDING = 21;

	/** One packet. {@link #body} is a view over the underlying stream,
	 *  so packets can be skipped or materialized lazily. */
	public static final class Packet {
		public final int tag;
		public final InputStream body;
		/** Advertised body length, or -1 when it is not known in advance. */
		public final long length;
		/** The header bytes as they appeared on the wire, or null if not kept. */
		final byte[] header;

		Packet(int tag, InputStream body, long length) {
			this(tag, body, length, null);
		}

		Packet(int tag, InputStream body, long length, byte[] header) {
			this.tag = tag;
			this.body = body;
			this.length = length;
			this.header = header;
		}

		/** Reconstructs the whole packet (header + body). */
		public byte[] raw(byte[] body) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// A kept header re-emits the wire bytes; otherwise a new-format header with
			// body.length is built, so partial and open-ended packets come back with one definite
			// length.
			if (header != null) bos.write(header);
			else header(bos, tag, body.length);
			bos.write(body);
			return bos.toByteArray();
		}

		/** Reads the body into memory, refusing anything beyond {@code max} bytes. */
		public byte[] bytes(int max) throws IOException {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = body.read(buf)) >= 0;) {
				if (bos.size() + n > max) throw new PgpException("OpenPGP packet larger than " + max + " bytes");
				bos.write(buf, 0, n);
			}
			return bos.toByteArray();
		}

		public void skip() throws IOException {
			byte[] buf = new byte[8192];
			// Draining the body leaves the shared stream at the next packet header.
			while (body.read(buf) >= 0) {
			}
		}
	}

	/** Reads one packet header from the stream, or returns null at end of input. */
	public static Packet read(InputStream in) throws IOException {
		int hdr = in.read();
		if (hdr < 0) return null;
		if ((hdr & 0x80) == 0) throw new PgpException("not OpenPGP data (bad packet header 0x" + Integer.toHexString(hdr) + ")");
		if ((hdr & 0x40) != 0) {
			/* New format. */
			int tag = hdr & 0x3F;
			int first = need(in);
			if (first < 192) return new Packet(tag, new Bounded(in, first), first, new byte[] { (byte) hdr, (byte) first });
			if (first < 224) {
				int second = need(in);
				// Two-octet length: first 0xC5 and second 0x10 give (5 << 8) + 16 + 192 = 1488;
				// the range is 192 to 8383.
				int len = ((first - 192) << 8) + second + 192;
				return new Packet(tag, new Bounded(in, len), len, new byte[] { (byte) hdr, (byte) first, (byte) second });
			}
			if (first == 255) {
				byte[] lenBytes = read(in, 4);
				long len = ((long) (lenBytes[0] & 0xFF) << 24) | ((lenBytes[1] & 0xFF) << 16) | ((lenBytes[2] & 0xFF) << 8) | (lenBytes[3] & 0xFF);
				return new Packet(tag, new Bounded(in, len), len, new byte[] { (byte) hdr, (byte) 0xFF, lenBytes[0], lenBytes[1], lenBytes[2], lenBytes[3] });
			}
			// Values 224 to 254 start a partial chunk of 2 to the power of the low five bits, so
			// 0xF0 means 65536; no header is kept and the length is reported as -1.
			return new Packet(tag, new Partial(in, 1 << (first & 0x1F)), -1);
		}
		/* Old format. */
		int tag = (hdr >>> 2) & 0xF, lt = hdr & 3;
		// Old format keeps the tag in bits 5 to 2 and the length type in bits 1 to 0; type 3 means
		// the body runs to the end of input, so the raw stream is returned unbounded, and types 0,
		// 1, 2 read 1, 2 or 4 length bytes.
		if (lt == 3) return new Packet(tag, in, -1);
		byte[] lenBytes = read(in, lt == 0 ? 1 : lt == 1 ? 2 : 4);
		long len = 0;
		for (byte x : lenBytes) len = (len << 8) | (x & 0xFF);
		byte[] header = new byte[lenBytes.length + 1];
		header[0] = (byte) hdr;
		System.arraycopy(lenBytes, 0, header, 1, lenBytes.length);
		return new Packet(tag, new Bounded(in, len), len, header);
	}

	static int need(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException("truncated OpenPGP data");
		return b;
	}

	/** A bounded view over a packet body of known length. */
	static final class Bounded extends InputStream {
		private final InputStream in;
		private long left;

		Bounded(InputStream in, long len) {
			this.in = in;
			this.left = len;
		}

		@Override
		public int read() throws IOException {
			if (left <= 0) return -1;
			int b = in.read();
			if (b < 0) throw new EOFException("truncated OpenPGP packet");
			left--;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) return -1;
			// Caps each request at the bytes left in this body, so reads never run into the next
			// packet.
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) throw new EOFException("truncated OpenPGP packet");
			left -= n;
			return n;
		}
	}

	/** Joins a new-format partial-body sequence into one logical body. */
	static final class Partial extends InputStream {
		private final InputStream in;
		private long left;
		private boolean last = false;

		Partial(InputStream in, long first) {
			this.in = in;
			this.left = first;
		}

		/**
		 * Reads chunk headers while the current chunk is used up; partial chunks keep the chain
		 * going and any definite length ends it. A final length of zero makes the loop run again
		 * and return false.
		 */
		private boolean next() throws IOException {
			while (left == 0) {
				if (last) return false;
				int first = need(in);
				if (first < 192) {
					left = first;
					last = true;
				} else if (first < 224) {
					left = ((first - 192) << 8) + need(in) + 192;
					last = true;
				} else if (first == 255) {
					// Java evaluates the four need calls left to right, so the bytes come in
					// big-endian order; widening the first to long keeps values from 2^31
					// positive.
					left = ((long) need(in) << 24) | (need(in) << 16) | (need(in) << 8) | need(in);
					last = true;
				} else {
					left = 1L << (first & 0x1F);
				}
			}
			return true;
		}

		@Override
		public int read() throws IOException {
			if (!next()) return -1;
			int b = in.read();
			if (b < 0) throw new EOFException("truncated OpenPGP packet");
			left--;
			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Returning before next means an empty read never consumes a chunk header.
			if (len == 0) return 0;
			if (!next()) return -1;
			int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) throw new EOFException("truncated OpenPGP packet");
			left -= n;
			return n;
		}
	}

	/* ---- writing (new format) ---- */

	public static void header(OutputStream out, int tag, long len) throws IOException {
		out.write(0xC0 | tag);
		length(out, len);
	}

	static void length(OutputStream out, long len) throws IOException {
		if (len < 192) out.write((int) len);
		else if (len < 8384) {
			// Two-octet form: 1000 becomes 808, written as 0xC3 and 0x28, which read decodes back
			// to 1000. From 8384 up, 0xFF and four bytes are used.
			len -= 192;
			out.write((int) ((len >>> 8) + 192));
			out.write((int) (len & 0xFF));
		} else {
			out.write(0xFF);
			out.write((int) (len >>> 24));
			out.write((int) (len >>> 16));
			out.write((int) (len >>> 8));
			out.write((int) len);
		}
	}

	public static void packet(OutputStream out, int tag, byte[] body) throws IOException {
		header(out, tag, body.length);
		out.write(body);
	}

	/**
	 * Starts a partial-length packet; the returned stream must be closed to write
	 * the final chunk.
	 */
	public static OutputStream partial(OutputStream out, int tag) throws IOException {
		out.write(0xC0 | tag);
		return new OutputStream() {
			private final byte[] buf = new byte[65536];
			private int n = 0;
			private boolean closed = false;

			@Override
			public void write(int b) throws IOException {
				// The buffer goes out only when full and more data arrives, so the last bytes are
				// always left for close.
				if (n == buf.length) chunk();
				buf[n++] = (byte) b;
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					if (n == buf.length) chunk();
					int k = Math.min(len, buf.length - n);
					System.arraycopy(b, off, buf, n, k);
					n += k;
					off += k;
					len -= k;
				}
			}

			/* A full buffer goes out as one 64 KiB partial chunk (0xF0). */
			private void chunk() throws IOException {
				out.write(0xF0);
				out.write(buf, 0, n);
				n = 0;
			}

			@Override
			public void flush() throws IOException {
				// Flushes the underlying stream only; buffered bytes stay until the buffer fills
				// or close runs.
				out.flush();
			}

			@Override
			public void close() throws IOException {
				if (closed) return;
				closed = true;
				// The last chunk always carries a definite length, even 0 or a full 65536, which
				// ends the partial chain; the underlying stream is left open.
				length(out, n);
				out.write(buf, 0, n);
			}
		};
	}

	/* ---- MPIs (bit-length prefixed big-endian unsigned integers) ---- */

	public static BigInteger mpi(InputStream in) throws IOException {
		// The two-byte prefix counts bits, so 9 bits need (9 + 7) / 8 = 2 bytes; the BigInteger is
		// built as non-negative.
		int bits = (need(in) << 8) | need(in);
		byte[] b = new byte[(bits + 7) / 8];
		readFully(in, b);
		return new BigInteger(1, b);
	}

	/** An MPI read as raw big-endian bytes. */
	public static byte[] mpiBytes(InputStream in) throws IOException {
		int bits = (need(in) << 8) | need(in);
		byte[] b = new byte[(bits + 7) / 8];
		readFully(in, b);
		return b;
	}

	public static void mpi(OutputStream out, BigInteger v) throws IOException {
		byte[] b = v.toByteArray();
		int off = 0;
		// toByteArray adds a leading zero byte when the top bit is set: 255 gives {0x00, 0xFF} and
		// is written as 00 08 FF. Zero is written as a bit length of 0 with no value bytes.
		if (b.length > 1 && b[0] == 0) off = 1;
		if (v.signum() == 0) {
			out.write(0);
			out.write(0);
			return;
		}
		int bits = v.bitLength();
		out.write(bits >>> 8);
		out.write(bits);
		out.write(b, off, b.length - off);
	}

	/** Writes raw big-endian bytes as an MPI (bit length = highest set bit). */
	public static void mpiBytes(OutputStream out, byte[] b) throws IOException {
		int i = 0;
		while (i < b.length && b[i] == 0) i++;
		// Leading zero bytes are dropped: {0x00, 0x01, 0x00} gives i = 1 and bits 8 + 1 = 9.
		// All-zero input writes a zero length and no bytes.
		int bits = i == b.length ? 0 : (b.length - i - 1) * 8 + (32 - Integer.numberOfLeadingZeros(b[i] & 0xFF));
		out.write(bits >>> 8);
		out.write(bits);
		out.write(b, i, b.length - i);
	}

	/* ---- small helpers ---- */

	public static void readFully(InputStream in, byte[] b) throws IOException {
		// readNBytes keeps reading until b is full or the stream ends, so a short count means
		// truncated input.
		int n = in.readNBytes(b, 0, b.length);
		if (n < b.length) throw new EOFException("truncated OpenPGP data");
	}

	public static byte[] read(InputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		readFully(in, b);
		return b;
	}

	public static long u32(InputStream in) throws IOException {
		return ((long) need(in) << 24) | (need(in) << 16) | (need(in) << 8) | need(in);
	}

	public static void u32(OutputStream out, long v) throws IOException {
		out.write((int) (v >>> 24));
		out.write((int) (v >>> 16));
		out.write((int) (v >>> 8));
		out.write((int) v);
	}

	public static void u16(OutputStream out, int v) throws IOException {
		out.write(v >>> 8);
		out.write(v);
	}

	public static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02X", x & 0xFF));
		return sb.toString();
	}
}
