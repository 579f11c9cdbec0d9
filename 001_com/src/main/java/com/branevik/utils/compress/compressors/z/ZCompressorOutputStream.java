/*
 * Compresses bytes into .Z LZW data, always with clear codes enabled. write extends the current
 * string ent byte by byte through a hash of (byte, prefix code) keys, and when the extension is
 * unknown it emits ent's code and records the extension as a new code while codes remain. output
 * packs codes least significant bit first and pads to a group of eight codes whenever the width
 * grows or resets. finish must run to emit the last string and partial byte; close calls it.
 */
package com.branevik.utils.compress.compressors.z;

import com.branevik.utils.compress.compressors.CompressorOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class ZCompressorOutputStream extends CompressorOutputStream {
	private static final int CLEAR = 256;
	private static final int FIRST = CLEAR + 1;
	private static final int CHECK_GAP = 10000;
	private static final int HSIZE = 1 << 17;
	private final OutputStream out;
	private final int maxBits;
	private final int maxMaxCode;
	private final int[] hashKey = new int[HSIZE];
	private final int[] hashCode = new int[HSIZE];
	private int ent = -1;
	private int freeEnt = FIRST;
	private int nBits = 9;
	private int maxCode = (1 << nBits) - 1;
	private boolean clearFlag = false;
	private long inCount = 0;
	/**
	 * Counts the three header bytes.
	 */
	private long bytesOut = 3;
	private long checkpoint = CHECK_GAP;
	private long ratio = 0;
	private long bitBuffer = 0;
	private int bitCount = 0;
	private int codesInGroup = 0;
	private boolean headerWritten = false;
	private boolean finished = false;
	private boolean closed = false;

	public ZCompressorOutputStream(final OutputStream out) {
		this(out, 16);
	}

	public ZCompressorOutputStream(final OutputStream out, final int maxBits) {
		if (maxBits < 10 || maxBits > 16) {
			throw new IllegalArgumentException("maxBits must be 10..16");
		}
		this.out = out;
		this.maxBits = maxBits;
		maxMaxCode = 1 << maxBits;
		Arrays.fill(hashKey, -1);
	}

	private void header() throws IOException {
		if (headerWritten) {
			return;
		}
		headerWritten = true;
		// Flags byte: clear codes enabled plus the maximum code width.
		out.write(new byte[]{(byte) 0x1f, (byte) 0x9d, (byte) (0x80 | maxBits)});
	}

	@Override
	public void write(final int b) throws IOException {
		write(new byte[]{(byte) b}, 0, 1);
	}

	@Override
	public void write(final byte[] buf, final int off, final int len) throws IOException {
		if (finished) {
			throw new IOException(".Z stream already finished");
		}
		header();
		for (int x = 0; x < len; x++) {
			final int c = buf[off + x] & 0xff;
			inCount++;
			if (ent < 0) {
				ent = c;
				continue;
			}
			// Packs the byte above the prefix code; ent 97 and c 98 give (98 << 16) | 97. Codes
			// stay under 65536, so keys are never -1, the empty-slot mark.
			final int key = (c << 16) | ent;
			final int h = slot(key);
			if (hashKey[h] == key) {
				ent = hashCode[h];
				continue;
			}
			output(ent);
			ent = c;
			if (freeEnt < maxMaxCode) {
				hashKey[h] = key;
				hashCode[h] = freeEnt++;
			} else if (inCount >= checkpoint) {
				clearBlock();
			}
		}
	}

	// open addressing with linear probing; returns the key's slot or the first free one
	private int slot(final int key) {
		// The product's top 17 bits index the 1 << 17 slots; at most 65536 keys are stored, so
		// probing always reaches a free slot.
		int h = key * -1640531535 >>> 15;
		while (hashKey[h] != -1 && hashKey[h] != key) {
			h = (h + 1) & (HSIZE - 1);
		}
		return h;
	}

	// once the table is full, reset it when the compression ratio stops improving
	private void clearBlock() throws IOException {
		checkpoint = inCount + CHECK_GAP;
		long rat;
		if (inCount > 0x7FFFFF) {
			rat = bytesOut >> 8;
			// Both branches compute about 256 times input per output byte; 20000 in and 10000 out
			// gives 512.
			rat = rat == 0 ? Integer.MAX_VALUE : inCount / rat;
		} else {
			rat = (inCount << 8) / bytesOut;
		}
		if (rat > ratio) {
			ratio = rat;
		} else {
			// Resetting ratio makes the next check record a fresh baseline after the clear.
			ratio = 0;
			Arrays.fill(hashKey, -1);
			freeEnt = FIRST;
			clearFlag = true;
			output(CLEAR);
		}
	}

	private void output(final int code) throws IOException {
		bitBuffer |= (long) code << bitCount;
		bitCount += nBits;
		while (bitCount >= 8) {
			out.write((int) (bitBuffer & 0xFF));
			bytesOut++;
			bitBuffer >>>= 8;
			bitCount -= 8;
		}
		codesInGroup = (codesInGroup + 1) % 8;
		if (freeEnt <= maxCode && !clearFlag) {
			return;
		}
		if (codesInGroup != 0) {
			// Pads over the codes left in the group plus pending bits, matching the decoder's
			// skip; 3 codes into a 9-bit group with 4 pending bits gives 5*9+4 = 49 bits, so 7
			// bytes.
			int padBits = (8 - codesInGroup) * nBits + bitCount;
			while (padBits > 0) {
				out.write((int) (bitBuffer & 0xFF));
				bytesOut++;
				bitBuffer = 0;
				padBits -= 8;
			}
			bitCount = 0;
			codesInGroup = 0;
		}
		if (clearFlag) {
			nBits = 9;
			maxCode = (1 << nBits) - 1;
			clearFlag = false;
		} else {
			nBits++;
			maxCode = nBits == maxBits ? maxMaxCode : (1 << nBits) - 1;
		}
	}

	@Override
	public void finish() throws IOException {
		if (finished) {
			return;
		}
		header();
		finished = true;
		// Emits the unfinished string; empty input produces only the header.
		if (ent >= 0) {
			output(ent);
		}
		if (bitCount > 0) {
			out.write((int) (bitBuffer & 0xFF));
			bytesOut++;
		}
		bitBuffer = 0;
		bitCount = 0;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		if (closed) {
			return;
		}
		try {
			finish();
		} finally {
			closed = true;
			out.close();
		}
	}
}
