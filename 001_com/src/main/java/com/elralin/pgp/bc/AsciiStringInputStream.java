/*
 * Serves a string's characters as bytes, one byte per character, copying up to READ_COUNT
 * characters at a time into a buffer. The constructor fills the first chunk, both read methods
 * drain it, and fillBuffer replaces it once it is used up and characters remain; strPos marks how
 * far the string has been copied.
 */
package com.elralin.pgp.bc;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream over the characters of a string, taken one byte per
 * character and buffered in chunks.
 */
public class AsciiStringInputStream extends InputStream {
	private String str = null;
	/**
	 * Each refill copies at most this many characters, so only the first READ_COUNT bytes of
	 * buffer are ever used.
	 */
	private static final int READ_COUNT = 1024;

	private byte[] buffer = new byte[4096];

	private int strPos = 0;
	private int bufferPos = 0;
	private int bufferLen = 0;

	public AsciiStringInputStream(String str) {
		this.str = str;
		try {
			fillBuffer();
		} catch (Exception e) {
		}
	}

	private void fillBuffer() throws IOException {

		// For a 2500-character string, successive refills copy 1024, 1024 and 452 characters.
		int endPos = this.strPos + READ_COUNT >= str.length() ? str.length()
				: this.strPos + READ_COUNT;

		byte[] localBuffer = new byte[endPos - this.strPos];

		// This String.getBytes overload keeps only the low eight bits of each char.
		str.getBytes(this.strPos, endPos, localBuffer, 0);

		System.arraycopy(localBuffer, 0, buffer, 0, localBuffer.length);

		this.strPos = endPos;
		this.bufferPos = 0;
		this.bufferLen = localBuffer.length;

		localBuffer = null;
	}

	private boolean stringEnded() {
		if (strPos >= str.length())
			return true;
		return false;

	}

	public int read() throws java.io.IOException {
		if (bufferPos < bufferLen) {
			byte val = buffer[bufferPos];
			bufferPos++;
			return val & 0xFF;
		} else {
			if (strPos >= str.length())
				return -1;
			fillBuffer();
			byte val = buffer[bufferPos];
			bufferPos++;
			return val & 0xFF;
		}
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if ((off < 0) || (len < 0) || (len > b.length - off)) {
			throw new IndexOutOfBoundsException();
		}

		// buffer bytes
		int bufferRemaining = bufferLen - bufferPos;
		if (bufferRemaining > len) {
			System.arraycopy(buffer, bufferPos, b, off, len);
			bufferPos += len;
			return len;
		} else {
			int total = 0;
			// Draining the buffer needs no bufferPos update, because fillBuffer resets it to 0;
			// the loop stops once the string is fully copied.
			while ((bufferRemaining < len) && (!stringEnded())) {
				System.arraycopy(buffer, bufferPos, b, off, bufferRemaining);
				len -= bufferRemaining;
				off += bufferRemaining;
				total += bufferRemaining;
				fillBuffer();
				bufferRemaining = bufferLen - bufferPos;
			}
			// Copies what the last chunk can supply; if nothing was copied and bytes were asked
			// for, -1 signals the end.
			if ((bufferRemaining > 0) && (len > 0)) {
				int count = Math.min(bufferRemaining, len);
				System.arraycopy(buffer, bufferPos, b, off, count);
				bufferPos += count;
				total += count;
			}
			// nothing left to read
			if (total == 0 && len > 0)
				return -1;
			return total;
		}

	}

}
