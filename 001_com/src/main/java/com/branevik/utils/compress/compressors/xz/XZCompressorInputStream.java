/*
 * Decodes .xz data into a stream of uncompressed bytes, verifying headers, sizes, padding and
 * checks as it goes. The constructor reads the first stream header. read() then pulls each block
 * through nextBlock, which parses the block header and builds a filter chain ending in LZMA2, and
 * through finishBlock, which checks the block's sizes, padding and check. All of these read
 * through the shared Counter wrapper, which tracks the byte offset and the optional CRC that the
 * header and index checks depend on. Each finished block adds a record to a SHA-256 digest, and
 * index() rehashes the records listed in the index and compares the two digests before checking
 * the footer and, for concatenated input, moving on to the next stream.
 */
package com.branevik.utils.compress.compressors.xz;

import com.branevik.utils.compress.compressors.CompressorInputStream;
import com.branevik.utils.compress.compressors.lzma.LZMA2InputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.CRC32;

public class XZCompressorInputStream extends CompressorInputStream {
	/**
	 * Defaults: concatenated streams are decoded and -1 is passed as the memory limit to
	 * LZMA2InputStream.
	 */
	public XZCompressorInputStream(InputStream in) throws IOException { this(in, true, -1); }
	
	public XZCompressorInputStream(InputStream in, boolean decompressConcatenated) throws IOException { this(in, decompressConcatenated, -1); }
	
	/**
	 * Reads and validates the first stream header here, so input that is empty or lacks the
	 * leading signature fails at construction rather than on the first read.
	 */
	public XZCompressorInputStream(InputStream in, boolean decompressConcatenated, int memoryLimitInKb) throws IOException {
		this.in = new XZCompressorInputStream.Counter(in);
		this.concatenated = decompressConcatenated;
		this.memoryLimitKb = memoryLimitInKb;
		// Uses two separate digests, one fed a record per decoded block and the other fed the
		// records the index lists, so index() can compare them in order without storing every
		// record.
		this.blockRecords = sha256();
		this.indexRecords = sha256();
		if (!streamHeader(true))
			throw new IOException("input is not in .xz format (empty)");
	}
	
	private static MessageDigest sha256() throws IOException {
		try { return MessageDigest.getInstance("SHA-256"); } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
	}
	
	/**
	 * Returns the number of bytes consumed from the underlying stream so far, including headers,
	 * index and footer.
	 */
	public long getCompressedCount() { return in.count; }
	
	/**
	 * Returns true only when at least as many bytes as the signature are given and each of them
	 * matches; sig must hold at least that many entries.
	 */
	public static boolean matches(byte[] sig, int length) {
		if (length < MAGIC.length)
			return false;
		for (int x = 0; x < MAGIC.length; x++)
			if (sig[x] != XZCompressorInputStream.MAGIC[x])
				return false;
		return true;
	}
	
	private static final byte[] MAGIC = { -3, 55, 122, 88, 90, 0 };
	
	/**
	 * Gives the length in bytes of the block check field, indexed by the low four bits of the
	 * stream flags; finishBlock reads this many bytes whether or not it can verify them.
	 */
	private static final int[] CHECK_SIZE = { 0, 4, 4, 4, 8, 8, 8, 16, 16, 16, 32, 32, 32, 64, 64, 64 };
	
	/**
	 * Once end is set, read returns -1 without touching the input again.
	 */
	private boolean end= false, closed= false;
	
	private final boolean concatenated;
	
	private final int memoryLimitKb;
	
	private final XZCompressorInputStream.Counter in;
	
	private final byte[] record= new byte[16];
	
	private final MessageDigest blockRecords, indexRecords;
	
	private int checkType, streamFlags;
	
	private InputStream block;
	
	/**
	 * blockStart is the input offset just after the block header; finishBlock measures compressed
	 * size and padding from it.
	 */
	private long blockStart, blockHeaderSize;
	
	/**
	 * The declared sizes are -1 when the block header omits them, while blockUncompressed counts
	 * the bytes actually returned for the current block.
	 */
	private long declaredCompressed, declaredUncompressed, blockUncompressed;
	
	private CRC32 crc32;
	
	private Crc64 crc64;
	
	private MessageDigest sha256;
	
	private LZMA2InputStream lzma2;
	
	/**
	 * These are running totals for the current stream; streamHeader resets them and index()
	 * compares them with the index.
	 */
	private long blocks, unpaddedSum, uncompressedSum;
	
	/** Counts the bytes read and, while a CRC is set, feeds them into it. */
	private static final class Counter extends InputStream {
		
		final InputStream in;
		
		long count= 0;
		
		/**
		 * The CRC is non-null only while a block header or index is read, and is set to null
		 * before the stored CRC is read, so those four bytes and the compressed data are never
		 * hashed.
		 */
		CRC32 crc;
		
		Counter(InputStream in) { this.in= in; }
		
		public int read() throws IOException {
			int b= in.read();
			if (b >= 0) {
				count++;
				if (crc != null)
					crc.update(b);
			}
			return b;
		}
		
		public int read(byte[] b, int off, int len) throws IOException {
			int n= in.read(b, off, len);
			if (n > 0) {
				count+= n;
				if (crc != null)
					crc.update(b, off, n);
			}
			return n;
		}
		
		int need() throws IOException {
			int b= read();
			if (b < 0)
				throw new EOFException("truncated .xz data");
			return b;
		}
		
		/**
		 * Java evaluates the operands left to right, so the first byte read lands in the lowest
		 * bits; the last one is widened to long so a top byte of 0x80 or more cannot make the
		 * value negative.
		 */
		long le32() throws IOException { return need() | need() << 8 | need() << 16 | (long)need() << 24; }
		
		/** Reads an .xz variable-length integer: 7 bits per byte, least significant first. */
		long vli() throws IOException {
			long v= 0;
			for (int i= 0; i < 9; i++) {
				int b= need();
				// A zero byte after the first adds no bits but lengthens the encoding, so it is
				// rejected, and nine bytes allow at most 63 bits. Example: bytes 0xAC 0x02 decode
				// to 0x2C + (2 << 7) = 300.
				if (i > 0 && b == 0)
					throw new IOException("corrupt .xz data: overlong variable-length integer");
				v|= (long)(b & 0x7F) << 7 * i;
				if ((b & 0x80) == 0)
					return v;
			}
			throw new IOException("corrupt .xz data: variable-length integer too long");
		}
	}
	
	/**
	 * Returns false at a clean end of input. For later streams first is false, so zero padding
	 * between streams is consumed and must come in whole groups of four: 8 zeros pass, 6 throw.
	 */
	private boolean streamHeader(boolean first) throws IOException {
		int b= in.read();
		if (!first) {
			int zeros= 0;
			while (b == 0) {
				zeros++;
				b= in.read();
			}
			if (zeros % 4 != 0)
				throw new IOException("corrupt .xz data: stream padding is not a multiple of four bytes");
		}
		if (b < 0)
			return false;
		if (b != (MAGIC[0] & 0xFF))
			throw new IOException(first ? "input is not in .xz format" : "corrupt .xz data after a stream");
		for (int x= 1; x < MAGIC.length; x++)
			if (in.need() != (MAGIC[x] & 0xFF))
				throw new IOException("input is not in .xz format");
		// The header CRC covers only the two flag bytes and is computed locally, because in.crc is
		// not active here.
		CRC32 headerCrc= new CRC32();
		int reserved= in.need(), flags= in.need();
		headerCrc.update(reserved);
		headerCrc.update(flags);
		if (in.le32() != headerCrc.getValue())
			throw new IOException("corrupt .xz data: stream header CRC mismatch");
		// The first flag byte and the top four bits of the second must be zero; the low four bits
		// set the check type for every block of this stream.
		if (reserved != 0 || (flags & 0xF0) != 0)
			throw new IOException(".xz stream flags not supported (newer format?)");
		streamFlags= flags;
		checkType= flags & 0x0F;
		blocks= 0;
		unpaddedSum= 0;
		uncompressedSum= 0;
		blockRecords.reset();
		indexRecords.reset();
		return true;
	}
	
	private boolean nextBlock() throws IOException {
		long headerStart;
		int sizeByte;
		while (true) {
			headerStart= in.count;
			// The CRC starts before the size byte so that it covers that byte. If the byte is the
			// index indicator, the same CRC goes on to cover the whole index that index() checks.
			in.crc= new CRC32();
			sizeByte= in.need();
			if (sizeByte != 0)
				break;
			// a zero size byte is the index indicator that ends the stream
			index(headerStart);
			// After an index, decoding either stops or streamHeader reads the next stream and the
			// loop looks for its first block; streamHeader returns false when the input ended
			// cleanly.
			if (!concatenated || !streamHeader(false))
				return false;
		}
		// The size byte counts four-byte units minus one, so a value of 2 gives a 12-byte header
		// including its CRC.
		int headerSize= (sizeByte + 1) * 4;
		int flags= in.need();
		// Bits 0x3C are reserved. The low two bits give the filter count minus one, and bits 0x40
		// and 0x80 say that the compressed and uncompressed sizes follow.
		if ((flags & 0x3C) != 0)
			throw new IOException(".xz block flags not supported");
		int filters= (flags & 3) + 1;
		declaredCompressed= (flags & 0x40) != 0 ? in.vli() : -1;
		declaredUncompressed= (flags & 0x80) != 0 ? in.vli() : -1;
		long[] ids= new long[filters];
		byte[][] props= new byte[filters][];
		for (int x= 0; x < filters; x++) {
			ids[x]= in.vli();
			long propSize= in.vli();
			// Caps each property array at the header size before allocating it.
			if (propSize > headerSize)
				throw new IOException("corrupt .xz block header");
			props[x]= new byte[(int)propSize];
			for (int y= 0; y < propSize; y++)
				props[x][y]= (byte)in.need();
		}
		// Whatever remains before the CRC must be zero padding; if the filter fields already ran
		// past that point, the following check throws.
		while (in.count - headerStart < headerSize - 4)
			if (in.need() != 0)
				throw new IOException("corrupt .xz data: block header padding is not zero");
		if (in.count - headerStart != headerSize - 4)
			throw new IOException("corrupt .xz block header size");
		long want= in.crc.getValue();
		in.crc= null;
		if (in.le32() != want)
			throw new IOException("corrupt .xz data: block header CRC mismatch");
		blockHeaderSize= headerSize;
		blockStart= in.count;
		// The chain reads from in, so the compressed bytes keep being counted for finishBlock.
		block= chain(ids, props);
		blockUncompressed= 0;
		// Only check types 1, 4 and 10 get a running check; for any other type finishBlock reads
		// the check bytes but does not compare them.
		crc32= checkType == 1 ? new CRC32() : null;
		crc64= checkType == 4 ? new Crc64() : null;
		sha256= checkType == 10 ? sha256() : null;
		return true;
	}
	
	private InputStream chain(long[] ids, byte[][] props) throws IOException {
		int n= ids.length;
		// The last filter must have ID 0x21 and a single property byte, from which the dictionary
		// size is derived; the previous lzma2 instance is passed to the constructor.
		if (ids[n - 1] != 0x21)
			throw new IOException(".xz filter chain must end with LZMA2 (filter 0x" + Long.toHexString(ids[n - 1]) + " is not supported here)");
		if (props[n - 1].length != 1)
			throw new IOException("corrupt .xz LZMA2 properties");
		lzma2= new LZMA2InputStream(in, LZMA2InputStream.dictSizeFromProps(props[n - 1][0] & 0xFF), memoryLimitKb, lzma2);
		InputStream s= lzma2;
		// Wraps outward from the filter nearest LZMA2 to the first one listed, so the stream
		// returned belongs to the first filter.
		for (int x= n - 2; x >= 0; x--)
			if (ids[x] == 3) {
				if (props[x].length != 1)
					throw new IOException("corrupt .xz delta properties");
				// Filter ID 3 gets a distance equal to its property byte plus one, so a byte of 0
				// gives 1.
				s= FilterInputStream2.delta(s, (props[x][0] & 0xFF) + 1);
			} else {
				int start= 0;
				// Other filters take either no properties, giving start offset 0, or a four-byte
				// little-endian start offset.
				if (props[x].length == 4)
					start= props[x][0] & 0xFF | (props[x][1] & 0xFF) << 8 | (props[x][2] & 0xFF) << 16 | (props[x][3] & 0xFF) << 24;
				else if (props[x].length != 0)
					throw new IOException("corrupt .xz filter properties");
				BranchFilter filter= BranchFilter.forXzId(ids[x], start);
				if (filter == null)
					throw new IOException(".xz filter 0x" + Long.toHexString(ids[x]) + " is not supported");
				s= FilterInputStream2.branch(s, filter);
			}
		return s;
	}
	
	private void finishBlock() throws IOException {
		// Counts the bytes consumed since the header and before padding, which is what the
		// declared compressed size and the index record describe.
		long compressed= in.count - blockStart;
		if (declaredCompressed >= 0 && declaredCompressed != compressed)
			throw new IOException("corrupt .xz data: block compressed size does not match its header");
		if (declaredUncompressed >= 0 && declaredUncompressed != blockUncompressed)
			throw new IOException("corrupt .xz data: block uncompressed size does not match its header");
		while ((in.count - blockStart) % 4 != 0)
			if (in.need() != 0)
				throw new IOException("corrupt .xz data: block padding is not zero");
		int cs= CHECK_SIZE[checkType];
		byte[] check= new byte[cs];
		for (int x= 0; x < cs; x++)
			check[x]= (byte)in.need();
		byte[] mine= null;
		// Check values are stored little-endian, so the CRC32 and CRC64 values are converted with
		// le before comparing, while the SHA-256 digest bytes are compared as they are.
		if (crc32 != null)
			mine= le(crc32.getValue(), 4);
		else if (crc64 != null)
			mine= le(crc64.getValue(), 8);
		else if (sha256 != null)
			mine= sha256.digest();
		if (mine != null && !Arrays.equals(mine, check)) {
			String[] names= { "none", "CRC32", "", "", "CRC64", "", "", "", "", "", "SHA-256" };
			throw new IOException("corrupt .xz data: block check (" + names[checkType] + ") mismatch");
		}
		// The unpadded size is header plus compressed data plus check, without padding: for
		// example 12 + 100 + 8 = 120. It forms a record with the uncompressed size, and the index
		// must repeat that record.
		long unpadded= blockHeaderSize + compressed + cs;
		blocks++;
		unpaddedSum+= unpadded;
		uncompressedSum+= blockUncompressed;
		hashRecord(blockRecords, unpadded, blockUncompressed);
		// Clearing block makes the next read call nextBlock.
		block= null;
	}
	
	/**
	 * Packs both values as 8-byte little-endian into the shared 16-byte buffer, so the block and
	 * index digests receive identical bytes for equal records.
	 */
	private void hashRecord(MessageDigest md, long unpadded, long uncompressed) {
		for (int x= 0; x < 8; x++) {
			record[x]= (byte)(unpadded >>> 8 * x);
			record[8 + x]= (byte)(uncompressed >>> 8 * x);
		}
		md.update(record);
	}
	
	private static byte[] le(long v, int n) {
		byte[] b= new byte[n];
		for (int x= 0; x < n; x++)
			b[x]= (byte)(v >>> 8 * x);
		return b;
	}
	
	/** Checks the stream index against the blocks that were read, then the stream footer. */
	private void index(long start) throws IOException {
		// start is the offset of the indicator byte, which nextBlock has already read and fed into
		// in.crc.
		long count= in.vli();
		if (count != blocks)
			throw new IOException("corrupt .xz data: index lists " + count + " blocks, " + blocks + " were read");
		long unpadded= 0, uncompressed= 0;
		for (long x= 0; x < count; x++) {
			long u= in.vli(), v= in.vli();
			unpadded+= u;
			uncompressed+= v;
			hashRecord(indexRecords, u, v);
		}
		// Matching sums alone would accept swapped or redistributed records, so the two digests
		// are also compared to check each record and its order; digest() resets both digests for
		// the next stream.
		if (unpadded != unpaddedSum || uncompressed != uncompressedSum || !MessageDigest.isEqual(indexRecords.digest(), blockRecords.digest()))
			throw new IOException("corrupt .xz data: index does not match the blocks");
		while ((in.count - start) % 4 != 0)
			if (in.need() != 0)
				throw new IOException("corrupt .xz data: index padding is not zero");
		long want= in.crc.getValue();
		in.crc= null;
		if (in.le32() != want)
			throw new IOException("corrupt .xz data: index CRC mismatch");
		// The index size includes the indicator, records, padding and CRC; the footer stores it as
		// four-byte units minus one, so 12 bytes are stored as 2.
		long indexSize= in.count - start;
		CRC32 footerCrcCalc= new CRC32();
		byte[] footer= new byte[6];
		// The footer stores its CRC first, followed by four bytes of backward size and two flag
		// bytes that must equal the header's.
		long footerCrc= in.le32();
		for (int x= 0; x < 6; x++)
			footer[x]= (byte)in.need();
		footerCrcCalc.update(footer);
		if (footerCrcCalc.getValue() != footerCrc)
			throw new IOException("corrupt .xz data: stream footer CRC mismatch");
		long backward= (footer[0] & 0xFFL) | (footer[1] & 0xFFL) << 8 | (footer[2] & 0xFFL) << 16 | (footer[3] & 0xFFL) << 24;
		if ((backward + 1) * 4 != indexSize)
			throw new IOException("corrupt .xz data: footer index size mismatch");
		if (footer[4] != 0 || (footer[5] & 0xFF) != streamFlags)
			throw new IOException("corrupt .xz data: footer flags differ from the header");
		if (in.need() != 'Y' || in.need() != 'Z')
			throw new IOException("corrupt .xz data: bad footer magic");
	}
	
	/**
	 * Reads one byte through the array method so that check, count and block handling stay in one
	 * place, returning 0 to 255 or -1.
	 */
	public int read() throws IOException {
		byte[] one= new byte[1];
		int n= read(one, 0, 1);
		return n < 0 ? -1 : one[0] & 0xFF;
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("stream closed");
		if (len == 0)
			return 0;
		// Loops past blocks that end without giving data, finishing each one before opening the
		// next; it returns as soon as a block gives any bytes, so fewer than len may come back.
		while (!end) {
			if (block == null && !nextBlock()) {
				end= true;
				lzma2= null;
				break;
			}
			int n= block.read(b, off, len);
			if (n < 0) {
				finishBlock();
				continue;
			}
			// The block check covers the decompressed output, so it is updated with exactly the n
			// bytes handed to the caller.
			if (crc32 != null)
				crc32.update(b, off, n);
			else if (crc64 != null)
				crc64.update(b, off, n);
			else if (sha256 != null)
				sha256.update(b, off, n);
			blockUncompressed+= n;
			count(n);
			return n;
		}
		return -1;
	}
	
	/**
	 * Closes the stream passed to the constructor directly, bypassing the Counter wrapper.
	 */
	public void close() throws IOException {
		closed= true;
		block= null;
		lzma2= null;
		in.in.close();
	}
}
