package com.branevik.client;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * RFC 7230 section 4.1 "chunked" transfer-coding (dechunking) decoder
 * for the client.
 *
 * Behavior summary:
 *   - Bare LF rejected (only CRLF accepted per section 4.1).
 *   - chunk-size line capped at MAX_SIZE_LINE bytes; chunk-size value
 *     capped so `size` cannot overflow long.
 *   - Total MAX_SIZE_LINE_OVERHEAD bytes of chunk-size line overhead
 *     (bytes beyond 16 per line) per message before the stream is aborted.
 *   - Each chunk-data must be followed by exactly CRLF; otherwise
 *     IOException.
 *   - Trailer section is consumed and validated. Trailer fields are
 *     not surfaced to the caller.
 *   - Per-trailer-line cap (MAX_TRAILER_LINE), total trailer-section
 *     cap (MAX_TRAILER_SECTION), per-trailer-line field-name
 *     validation (token characters per RFC 7230 section 3.2.6).
 *     obs-fold lines are rejected only when no field precedes them.
 *   - On any exception during framing parsing, the underlying stream is
 *     closed and the original exception is rethrown.
 */
public class UnChunkInputStream extends BufferedInputStream {

	static final int SIZE = 0;
	static final int DATA = 1;
	static final int DATA_CRLF = 2;
	static final int ENDED = 3;
	static final int MAX_SIZE_LINE = 4096;
	static final int MAX_TRAILER_LINE = 8192;
	static final int MAX_TRAILER_SECTION = 32768;
	static final int MAX_SIZE_LINE_OVERHEAD = 16384;

	boolean closed;
	InputStream in = null;
	int state = SIZE;
	long remaining = 0;

	int markState = SIZE;
	long markRemaining = 0;
	int overhead = 0;
	int markOverhead = 0;
	boolean chunked = true;

	public UnChunkInputStream(InputStream in) {
		super(in);
		this.in = in;
	}

	public int read() throws IOException {
		byte[] b = new byte[1];
		int bytesRead = read(b, 0, 1);
		if (bytesRead < 0) return -1;
		return b[0] & 0xFF;
	}

	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public void setChunked(boolean b) {
		chunked = b;
	}

	public boolean isChunked() {
		return chunked;
	}

	public boolean isEnded() {
		return (chunked == true && state == ENDED);
	}

	public void reInitialize() {
		state = SIZE;
		remaining = 0;

		markState = SIZE;
		markRemaining = 0;
		overhead = 0;
		markOverhead = 0;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (chunked == false) {
			return in.read(b, off, len);
		}
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		if (len == 0) {
			return 0;
		}
		if (state == ENDED) {
			return -1;
		}
		if (state != DATA) {
			try {
				if (state == DATA_CRLF) {
					expectCRLF(in);
				}
				state = SIZE;
				byte[] line = readLine(in, MAX_SIZE_LINE);
				long size = parseChunkSizeLine(line);
				if (line.length > 16) {
					overhead += (line.length - 16);
				}
				if (overhead > MAX_SIZE_LINE_OVERHEAD) {
					throw new IOException("chunk: too much chunk-ext in one message");
				}
				if (size == 0) {
					consumeTrailerSection(in);
					state = ENDED;
					return -1;
				}
				remaining = size;
				state = DATA;
			} catch (Exception e) {
				// Close the underlying stream on any framing error.
				close();
				throw e;
			}
		}
		int bytes_read = in.read(b, off, (int) Math.min(len, remaining));
		if (bytes_read < 0) {
			close();
			throw new EOFException("chunk: connection closed inside chunk-data");
		}
		remaining -= bytes_read;
		if (remaining == 0) {
			state = DATA_CRLF;
		}
		return bytes_read;
	}

	public long skip(long n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		byte[] b = new byte[(int) Math.min(n, 1024 * 32)];
		long skipped = 0;
		while (skipped < n) {
			int bytes_read = read(b, 0, (int) Math.min(b.length, n - skipped));
			if (bytes_read <= 0) {
				break;
			}
			skipped += bytes_read;
		}
		return skipped;
	}

	public int available() throws IOException {
		if (chunked == false) {
			return in.available();
		}
		if (state != DATA) {
			return 0;
		}
		return (int) Math.min(remaining, in.available());
	}

	public synchronized void mark(int readlimit) {
		in.mark(readlimit);
		markState = state;
		markRemaining = remaining;
		markOverhead = overhead;
	}

	public synchronized void reset() throws IOException {
		in.reset();
		state = markState;
		remaining = markRemaining;
		overhead = markOverhead;
	}

	public boolean markSupported() {
		return in.markSupported();
	}

	public void close() throws IOException {
		if (closed) {
			return;
		}
		closed = true;
		in.close();
	}

	/** Reads a CRLF-terminated line. @return the bytes before the CRLF. */
	static byte[] readLine(InputStream in, int max) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		while (true) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException("chunk: connection closed inside a framing line");
			}
			if (c == '\n') {
				throw new IOException("chunk: bare LF");
			}
			if (c == '\r') {
				c = in.read();
				if (c < 0) {
					throw new EOFException("chunk: connection closed inside a framing line");
				}
				if (c != '\n') {
					throw new IOException("chunk: bare CR");
				}
				break;
			}
			if (line.size() >= max) {
				throw new IOException("chunk: framing line too long");
			}
			line.write(c);
		}
		return line.toByteArray();
	}

	/**
	 * Reads the CRLF that follows chunk-data. Throws EOFException if the
	 * stream ends first, and IOException for anything other than CRLF.
	 */
	static void expectCRLF(InputStream in) throws IOException {
		int cr = in.read();
		int lf = (cr == '\r') ? in.read() : cr;
		if (cr < 0 || lf < 0) {
			throw new java.io.EOFException("chunk: connection closed after chunk-data");
		}
		if (cr != '\r' || lf != '\n') {
			throw new IOException("chunk: chunk-data not followed by CRLF");
		}
	}

	/**
	 * Parses a chunk-size line (RFC 7230 section 4.1):
	 *   1*HEXDIG *(chunk-ext)  ; chunk-size BWS chunk-ext
	 * Returns the chunk-size as a non-negative long; throws IOException
	 * when the value would overflow a signed long or for malformed
	 * chunk-ext.
	 */
	static long parseChunkSizeLine(byte[] line) throws IOException {
		int x = 0;
		long size = 0;
		while (x < line.length && hex(line[x]) >= 0) {
			if (size > Long.MAX_VALUE >>> 4) {
				throw new IOException("chunk: chunk-size too large");
			}
			size = (size << 4) | hex(line[x]);
			x++;
		}
		if (x == 0) {
			throw new IOException("chunk: malformed chunk-size");
		}
		skipChunkExt(line, x);
		return size;
	}

	/**
	 * Validates *(chunk-ext) per RFC 7230 section 4.1. Throws on any
	 * malformation. Does not retain or surface ext values.
	 */
	static void skipChunkExt(byte[] line, int x) throws IOException {
		while (x < line.length) {
			x = bws(line, x);
			if (x == line.length || line[x] != ';') {
				throw new IOException("chunk: malformed chunk-ext");
			}
			x = bws(line, x + 1);
			int start = x;
			while (x < line.length && tchar(line[x])) {
				x++;
			}
			if (x == start) {
				throw new IOException("chunk: malformed chunk-ext name");
			}
			int y = bws(line, x);
			if (y < line.length && line[y] == '=') {
				x = bws(line, y + 1);
				if (x < line.length && line[x] == '\"') {
					x = quotedString(line, x);
				} else {
					start = x;
					while (x < line.length && tchar(line[x])) {
						x++;
					}
					if (x == start) {
						throw new IOException("chunk: malformed chunk-ext value");
					}
				}
			}
		}
	}

	/** quoted-string = DQUOTE *( qdtext / quoted-pair ) DQUOTE */
	static int quotedString(byte[] line, int x) throws IOException {
		x++; // opening DQUOTE
		while (x < line.length) {
			int c = line[x] & 0xFF;
			if (c == '\"') {
				return x + 1;
			}
			if (c == '\\') {
				if (x + 1 >= line.length) {
					break;
				}
				int q = line[x + 1] & 0xFF;
				if (!(q == '\t' || (q >= 0x20 && q != 0x7F))) {
					throw new IOException("chunk: malformed quoted-pair");
				}
				x += 2;
				continue;
			}
			if (!(c == '\t' || (c >= 0x20 && c != 0x7F))) {
				throw new IOException("chunk: malformed quoted-string");
			}
			x++;
		}
		throw new IOException("chunk: unterminated quoted-string");
	}

	/**
	 * Consumes and validates the trailer section per RFC 7230 sections
	 * 4.1 and 3.2. Each trailer line must be a non-empty token field
	 * name (with no whitespace before the colon) followed by ':' and the
	 * field value. Field values are tab / SP / VCHAR / obs-text only.
	 * A continuation line (leading SP / HTAB) is rejected if no field
	 * precedes it, otherwise it is skipped.
	 *
	 * Trailer fields are not surfaced to the caller.
	 *
	 * Caps: per-line MAX_TRAILER_LINE, total MAX_TRAILER_SECTION.
	 */
	static void consumeTrailerSection(InputStream in) throws IOException {
		int total = 0;
		boolean field_seen = false;
		while (true) {
			byte[] line = readLine(in, MAX_TRAILER_LINE);
			total += line.length + 2;
			if (total > MAX_TRAILER_SECTION) {
				throw new IOException("chunk: trailer section too large");
			}
			if (line.length == 0) {
				return;
			}
			if (line[0] == ' ' || line[0] == '\t') {
				// obs-fold: line continuation, only allowed after a field.
				if (!field_seen) {
					throw new IOException("chunk: malformed trailer field");
				}
				continue;
			}
			int x = 0;
			while (x < line.length && tchar(line[x])) {
				x++;
			}
			if (x == 0 || x == line.length || line[x] != ':') {
				throw new IOException("chunk: malformed trailer field");
			}
			x++;
			// Validate field-value bytes: tab / SP / VCHAR / obs-text.
			while (x < line.length) {
				int c = line[x] & 0xFF;
				if (!(c == '\t' || (c >= 0x20 && c != 0x7F))) {
					throw new IOException("chunk: malformed trailer field value");
				}
				x++;
			}
			field_seen = true;
		}
	}

	/** OWS = *( SP / HTAB ). Returns the new index. */
	static int bws(byte[] line, int x) {
		while (x < line.length && (line[x] == ' ' || line[x] == '\t')) {
			x++;
		}
		return x;
	}

	static int hex(int c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}

	// RFC 7230 section 3.2.6 token characters.
	static boolean tchar(int c) {
		if ((c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return true;
		}
		if (c <= 0) return false;
		return "!#$%&'*+-.^_`|~".indexOf(c) >= 0;
	}
}
