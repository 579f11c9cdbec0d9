/*
 * Encodes data as a single .xz stream with at most one LZMA2 block and an 8-byte CRC64 check. The
 * constructor writes the stream header at once. The first non-empty write opens the block, and
 * every write then updates the check, the uncompressed count and the LZMA2 encoder. finish, which
 * close also calls, ends the block, writes its padding and check, then builds the index in memory
 * and writes it with the footer. Compressed bytes pass through a Counting wrapper so that their
 * length is known for padding and for the index.
 */
package com.branevik.utils.compress.compressors.xz;

import com.branevik.utils.compress.compressors.CompressorOutputStream;
import com.branevik.utils.compress.compressors.lzma.LZMA2OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

public class XZCompressorOutputStream extends CompressorOutputStream {
	public XZCompressorOutputStream(OutputStream out) throws IOException { this(out, 6); }
	
	public XZCompressorOutputStream(OutputStream out, int preset) throws IOException {
		this.out= out;
		this.preset= preset;
		this.counted= new XZCompressorOutputStream.Counting(out);
		// The last two bytes are the stream flags; 4 is the check type the reader pairs with
		// CRC64, matching the 8-byte check finish writes, and the footer repeats these flags.
		out.write(new byte[] { -3, 55, 122, 88, 90, 0, 0, 4 });
		writeLe32(out, crc(new byte[] { 0, 4 }));
	}
	
	private static long crc(byte[] b) {
		CRC32 c= new CRC32();
		c.update(b);
		return c.getValue();
	}
	
	private static void writeLe32(OutputStream o, long v) throws IOException {
		o.write(new byte[] { (byte)v, (byte)(v >>> 8), (byte)(v >>> 16), (byte)(v >>> 24) });
	}
	
	/** Counts the bytes written through it. */
	private static final class Counting extends OutputStream {
		
		final OutputStream out;
		
		long count= 0;
		
		Counting(OutputStream out) { this.out= out; }
		
		public void write(int b) throws IOException {
			out.write(b);
			count++;
		}
		
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count+= len;
		}
	}
	
	private final OutputStream out;
	
	private final XZCompressorOutputStream.Counting counted;
	
	private final int preset;
	
	private final Crc64 check= new Crc64();
	
	private long uncompressed= 0;
	
	private int headerSize;
	
	private LZMA2OutputStream lzma2;
	
	private boolean finished= false, closed= false;
	
	private void startBlock() throws IOException {
		// Only one block is ever written, so later calls return at once.
		if (lzma2 != null)
			return;
		lzma2= new LZMA2OutputStream(counted, preset);
		// 12-byte block header: size byte, flags (one filter, no sizes), LZMA2 filter id, one property byte, padding, CRC32
		byte[] header= new byte[12];
		// Size byte 2 means (2+1)*4 = 12 bytes; bytes 5 to 7 stay zero as padding, and the CRC
		// covers the first eight bytes.
		header[0]= 0x02;
		header[1]= 0;
		header[2]= 0x21;
		header[3]= 1;
		header[4]= (byte)lzma2.getPropsByte();
		CRC32 headerCrc= new CRC32();
		headerCrc.update(header, 0, 8);
		long crcValue= headerCrc.getValue();
		header[8]= (byte)crcValue;
		header[9]= (byte)(crcValue >>> 8);
		header[10]= (byte)(crcValue >>> 16);
		header[11]= (byte)(crcValue >>> 24);
		out.write(header);
		headerSize= header.length;
	}
	
	public void write(int b) throws IOException { write(new byte[] { (byte)b }, 0, 1); }
	
	public void write(byte[] b, int off, int len) throws IOException {
		if (finished)
			throw new IOException(".xz stream already finished");
		if (len == 0)
			return;
		startBlock();
		// The check covers the uncompressed input, which is what the reader compares against its
		// decompressed output.
		check.update(b, off, len);
		uncompressed+= len;
		lzma2.write(b, off, len);
	}
	
	public void finish() throws IOException {
		if (finished)
			return;
		finished= true;
		ByteArrayOutputStream index= new ByteArrayOutputStream();
		// Writes the zero indicator byte that starts the index; an empty stream records a count of
		// 0 blocks.
		index.write(0);
		if (lzma2 == null)
			vli(index, 0);
		else {
			lzma2.finish();
			// Taken before padding because the index records the unpadded size; the header went
			// straight to out, so counted holds only LZMA2 output.
			long compressed= counted.count;
			while (counted.count % 4 != 0)
				counted.write(0);
			long checkValue= check.getValue();
			for (int x= 0; x < 8; x++)
				out.write((int)(checkValue >>> 8 * x));
			vli(index, 1);
			// Records the unpadded size, which is header plus compressed data plus the 8-byte
			// check.
			vli(index, headerSize + compressed + 8);
			vli(index, uncompressed);
		}
		while (index.size() % 4 != 0)
			index.write(0);
		byte[] idx= index.toByteArray();
		out.write(idx);
		writeLe32(out, crc(idx));
		// The backward size counts the index plus its CRC in four-byte units, minus one; an empty
		// stream has a 4-byte index and a 4-byte CRC, 8 bytes in all, so it stores 1.
		long backward= (idx.length + 4) / 4 - 1;
		byte[] footer= { (byte)backward, (byte)(backward >>> 8), (byte)(backward >>> 16), (byte)(backward >>> 24), 0, 4 };
		writeLe32(out, crc(footer));
		out.write(footer);
		out.write(new byte[] { 'Y', 'Z' });
	}
	
	/** Writes an .xz variable-length integer: 7 bits per byte, least significant first. */
	private static void vli(ByteArrayOutputStream o, long v) {
		// Example: 300 is written as 0xAC followed by 0x02.
		while (v >= 0x80) {
			o.write((int)(v & 0x7F) | 0x80);
			v>>>= 7;
		}
		o.write((int)v);
	}
	
	public void flush() throws IOException {
		// Once finish has run the encoder is already complete, so only out is flushed.
		if (lzma2 != null && !finished)
			lzma2.flush();
		out.flush();
	}
	
	public void close() throws IOException {
		if (closed)
			return;
		// finish runs first so that the index and footer get written, and out is closed even if
		// finishing throws.
		try {
			finish();
		} finally {
			closed= true;
			out.close();
		}
	}
}
