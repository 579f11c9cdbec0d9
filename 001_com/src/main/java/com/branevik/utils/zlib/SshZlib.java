package com.branevik.utils.zlib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/** zlib processor for SSH packet compression */
public final class SshZlib {

	/** 4 MB - limit on the inflated size of one packet */
	public static final int DEFAULT_MAX_INFLATED = 4 << 20;

	private final Deflater deflater; // null for decompressor
	private final Inflater inflater; // null for compressor
	private final byte[] buf = new byte[64 * 1024];
	private final ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
	private int maxInflated = DEFAULT_MAX_INFLATED;

	private SshZlib(Deflater deflater, Inflater inflater) {
		this.deflater = deflater;
		this.inflater = inflater;
	}

	/**
	 * @param level 1–9; if out of range we pass -1 and java.util.zip.Deflater's
	 *        DEFAULT_COMPRESSION.
	 */
	public static SshZlib compressor(int level) {
		if (level < Deflater.BEST_SPEED || level > Deflater.BEST_COMPRESSION) {
			level = Deflater.DEFAULT_COMPRESSION;
		}
		return new SshZlib(new Deflater(level, false), null);
	}
	public static SshZlib decompressor() {
		return new SshZlib(null, new Inflater(false));
	}
	public boolean isCompressor() {
		return deflater != null;
	}
	public void setMaxInflated(int maxInflated) {
		this.maxInflated = maxInflated;
	}

	/**
	 * Appends a chunk of input to the current compression stream, returns sync-flushed
	 * output. A sync flush ends at a byte boundary, so the receiver can decode all
	 * data sent so far and the packet can be transmitted at once.
	 *
	 * @param data the plaintext chunk to compress
	 * @param offset offset of the data in the chunk
	 * @param length length of the data in the chunk
	 * @return compressed output for this chunk
	 * @throws IOException if compression fails or this is not a compressor
	 */
	public byte[] compress(byte[] data, int offset, int length) throws IOException {
		if (deflater == null) {
			throw new IOException("zlib: this stream decompresses");
		}
		if (deflater.finished()) {
			throw new IOException("zlib: stream already ended");
		}
		out.reset();

		deflater.setInput(data, offset, length);
		int n;
		
		do {
		do {
			n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
			out.write(buf, 0, n);
		} while (n >= buf.length); // loop while an entire buffer was filled
		} while (!deflater.needsInput()); // maybe there is more
		return out.toByteArray();
	}

	/**
	 * Feeds one compressed packet to the current inflater stream.
	 *
	 * @param data the compressed data to decompress
	 * @param offset offset of the data in the chunk
	 * @param length length of the data in the chunk
	 * @return the uncompressed data
	 * @throws IOException if the data is corrupt, exceeds the limit, is truncated
	 *         or this is not a decompressor
	 */
	public byte[] uncompress(byte[] data, int offset, int length) throws IOException {
		if (inflater == null) {
			throw new IOException("zlib: this stream compresses");
		}
		out.reset();
		inflater.setInput(data, offset, length);
		try {
			for (;;) {
				int n = inflater.inflate(buf);
				if (n <= 0) {
					break;
				}
				if (out.size() + n > maxInflated) {
					throw new IOException("zlib: packet inflates beyond " + maxInflated + " bytes");
				}
				out.write(buf, 0, n);
			}
			if (!inflater.needsInput() && !inflater.finished()) {
				throw inflater.needsDictionary() ? new IOException("zlib: preset dictionaries are not used by SSH")
						: new IOException("zlib: inflate made no progress");
			}
		} catch (DataFormatException e) {
			throw new IOException("zlib: corrupt data: " + e.getMessage(), e);
		}
		return out.toByteArray();
	}

	/** Releases the underlying zlib resources. */
	public void end() {
		if (deflater != null) {
			deflater.end();
		}
		if (inflater != null) {
			inflater.end();
		}
	}
}
