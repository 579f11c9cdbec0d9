/*
 * Decodes .Z (Unix compress) LZW data into bytes, pulling codes from the wrapped stream only as
 * the caller reads. The constructor checks the three-byte header and sizes the string table from
 * its maximum code width. read copies bytes from the decoded-string stack and calls decodeNext
 * whenever the stack is empty; decodeNext gets codes through readCode, which widens the code or
 * resets it to 9 bits, and rawCode supplies the bits. Table, bit buffer and stack are shared
 * mutable fields, so an instance serves one reader at a time.
 */
package com.branevik.utils.compress.compressors.z;

import com.branevik.utils.compress.compressors.CompressorInputStream;

import java.io.IOException;
import java.io.InputStream;

public class ZCompressorInputStream extends CompressorInputStream {
	private static final int CLEAR = 256;
	private final InputStream in;
	private final int maxBits;
	private final boolean blockMode;
	/**
	 * Table size 1 << maxBits, e.g. 65536 for 16 bits; the stack is one byte longer so the longest
	 * string plus the repeated byte fits.
	 */
	private final int maxMaxCode;
	private final int[] prefix;
	private final byte[] suffix;
	private final byte[] stack;
	private int stackTop = 0;
	private int codeBits = 9;
	private int maxCode = (1 << codeBits) - 1;
	private int freeEnt;
	private int oldCode = -1;
	private int finChar;
	private boolean clearPending = false;
	private boolean started = false;
	private boolean eof = false;
	private long bitBuffer = 0;
	private int bitCount = 0;
	private long codesInGroup = 0;
	/**
	 * Starts at 3 because the constructor has already read the header bytes.
	 */
	private long compressedCount = 3;

	public ZCompressorInputStream(final InputStream in) throws IOException {
		this(in, -1);
	}

	public ZCompressorInputStream(final InputStream in, final int memoryLimitInKb) throws IOException {
		this.in = in;
		final int m1 = in.read();
		final int m2 = in.read();
		final int flags = in.read();
		if (m1 != 0x1f || m2 != 0x9d || flags < 0) {
			throw new IOException("input is not in .Z (compress) format");
		}
		// The low five bits give the maximum code width, and bit 0x80 enables clear codes.
		maxBits = flags & 0x1f;
		blockMode = (flags & 0x80) != 0;
		if ((flags & 0x60) != 0) {
			throw new IOException(".Z header has unknown flags 0x" + Integer.toHexString(flags & 0x60));
		}
		if (maxBits < 9 || maxBits > 16) {
			throw new IOException(".Z data uses " + maxBits + " bit codes; only 9 to 16 are defined");
		}
		maxMaxCode = 1 << maxBits;
		prefix = new int[maxMaxCode];
		suffix = new byte[maxMaxCode];
		stack = new byte[maxMaxCode + 1];
		for (int x = 0; x < 256; x++) {
			suffix[x] = (byte) x;
		}
		freeEnt = blockMode ? 257 : 256;
	}

	public long getCompressedCount() {
		return compressedCount;
	}

	private int readCode() throws IOException {
		// The width changes after a clear code or once the table outgrows the current width; at 9
		// bits maxCode is 511, so when freeEnt reaches 512 the next code is read with 10 bits.
		if (clearPending || freeEnt > maxCode) {
			skipToGroupEnd();
			if (clearPending) {
				codeBits = 9;
				clearPending = false;
			} else {
				codeBits++;
			}
			// At the top width maxCode equals maxMaxCode, which freeEnt never exceeds, so the
			// width stops growing.
			maxCode = codeBits == maxBits ? maxMaxCode : (1 << codeBits) - 1;
		}
		final int code = rawCode(codeBits);
		if (code >= 0) {
			codesInGroup++;
		}
		return code;
	}

	private int rawCode(final int bits) throws IOException {
		while (bitCount < bits) {
			final int b = in.read();
			if (b < 0) {
				return -1;
			}
			compressedCount++;
			// New bytes go above the buffered bits, so codes come out least significant bit first;
			// the first 9-bit code is byte 0 plus bit 0 of byte 1.
			bitBuffer |= (long) b << bitCount;
			bitCount += 8;
		}
		final int code = (int) (bitBuffer & ((1L << bits) - 1));
		bitBuffer >>>= bits;
		bitCount -= bits;
		return code;
	}

	// codes come in groups of eight; a code width change skips the rest of the current group
	private void skipToGroupEnd() throws IOException {
		// With 13 codes read, 13 % 8 = 5, so 3 codes of the old width are discarded; a multiple of
		// 8 skips none.
		final long rest = (8 - (codesInGroup % 8)) % 8;
		for (long x = 0; x < rest && rawCode(codeBits) >= 0; x++) {
		}
		codesInGroup = 0;
	}

	private boolean decodeNext() throws IOException {
		if (!started) {
			started = true;
			final int code = readCode();
			if (code < 0) {
				return false;
			}
			// The first code has no previous string to build on, so it must be a single byte.
			if (code >= 256) {
				throw new IOException("corrupt .Z data: first code is not a literal");
			}
			oldCode = code;
			finChar = code;
			stack[stackTop++] = (byte) code;
			return true;
		}
		int code = readCode();
		if (code < 0) {
			return false;
		}
		// A clear code makes the next readCode reset the width to 9 bits and restarts table
		// filling; decoding continues with the code after it.
		if (code == 256 && blockMode) {
			clearPending = true;
			freeEnt = 256;
			code = readCode();
			if (code < 0) {
				return false;
			}
		}
		final int inCode = code;
		int sp = 0;
		// A code equal to freeEnt names the entry being built: the previous string plus its own
		// first byte, so "ab" decodes as "aba".
		if (code >= freeEnt) {
			if (code > freeEnt || oldCode < 0) {
				throw new IOException("corrupt .Z data: code " + code + " is beyond the table (" + freeEnt + ")");
			}
			stack[sp++] = (byte) finChar;
			code = oldCode;
		}
		// Walks the prefix chain from the string's end, so the stack holds it reversed until the
		// swap below.
		while (code >= 256) {
			if (sp >= stack.length) {
				throw new IOException("corrupt .Z data: string longer than the table");
			}
			stack[sp++] = suffix[code];
			code = prefix[code];
		}
		finChar = suffix[code] & 0xff;
		stack[sp++] = (byte) finChar;
		for (int i = 0, j = sp - 1; i < j; i++, j--) {
			final byte tmp = stack[i];
			stack[i] = stack[j];
			stack[j] = tmp;
		}
		stackTop = sp;
		// Each new entry is the previous string plus this string's first byte; when the table is
		// full no entries are added.
		if (freeEnt < maxMaxCode) {
			prefix[freeEnt] = oldCode;
			suffix[freeEnt] = (byte) finChar;
			freeEnt++;
		}
		oldCode = inCode;
		return true;
	}

	@Override
	public int read() throws IOException {
		final byte[] one = new byte[1];
		final int n = read(one, 0, 1);
		return n < 0 ? -1 : one[0] & 0xff;
	}

	@Override
	public int read(final byte[] buf, final int off, final int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		int done = 0;
		while (done < len) {
			if (stackPos < stackTop) {
				final int n = Math.min(len - done, stackTop - stackPos);
				System.arraycopy(stack, stackPos, buf, off + done, n);
				stackPos += n;
				done += n;
				continue;
			}
			stackPos = 0;
			stackTop = 0;
			// eof stays set, so later calls return -1 without touching the input.
			if (eof || !decodeNext()) {
				eof = true;
				break;
			}
		}
		count(done);
		return done == 0 ? -1 : done;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	private int stackPos = 0;

	public static boolean matches(final byte[] signature, final int length) {
		return length >= 3 && (signature[0] & 0xff) == 0x1f && (signature[1] & 0xff) == 0x9d;
	}
}
