package com.branevik.utils.cms;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A streaming BER/DER reader that reads elements straight off an
 * InputStream. It handles short and long-form tags, and both definite and
 * indefinite lengths.
 */
final class BerReader {
	
	/** CMS nests a handful of levels. Bound the recursion against hostile input. */
	private static final int MAX_DEPTH = 32;
	
	private final InputStream in;
	private long position = 0;
	
	static final class Header {
		final int tagClass;
		final boolean constructed;
		final int tag;
		/** Bytes of content. -1 when the content is terminated by end-of-contents. */
		final long length;
		/** The exact bytes of this header. */
		final byte[] raw;
		
		Header(int tagClass, boolean constructed, int tag, long length, byte[] raw) {
			this.tagClass = tagClass;
			this.constructed = constructed;
			this.tag = tag;
			this.length = length;
			this.raw = raw;
		}
		
		boolean isEndOfContents() {
			return tagClass == 0 && tag == 0 && !constructed && length == 0;
		}
		
		boolean is(int tagClass, boolean constructed, int tag) {
			return this.tagClass == tagClass && this.constructed == constructed && this.tag == tag;
		}
		
		boolean indefinite() {
			return length < 0;
		}
	}
	
	BerReader(InputStream in) {
		this.in = in;
	}
	
	/** Bytes read from the source so far. */
	long position() {
		return position;
	}
	
	int readByte() throws IOException {
		int b = in.read();
		if (b < 0) throw new EOFException("CMS data ends too early");
		position++;
		return b;
	}
	
	void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = in.read(b, off, len);
			if (n < 0) throw new EOFException("CMS data ends too early");
			position += n;
			off += n;
			len -= n;
		}
	}
	
	/**
	 * Reads up to len bytes, returning what is available.
	 */
	int readSome(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		int n = in.read(b, off, len);
		if (n < 0) throw new EOFException("CMS data ends too early");
		position += n;
		return n;
	}
	
	/** Reads the identifier and length that start the next element. */
	Header readHeader() throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream(8);
		int id = readByte();
		raw.write(id);
		int tagClass = id >>> 6;
		boolean constructed = (id & 0x20) != 0;
		int tag = id & 0x1F;
		if (tag == 0x1F) {
			tag = 0;
			for (int x = 0; ; x++) {
				if (x == 4) throw new CmsException("CMS tag number too large");
				int b = readByte();
				raw.write(b);
				tag = (tag << 7) | (b & 0x7F);
				if ((b & 0x80) == 0) break;
			}
		}
		
		int lb = readByte();
		raw.write(lb);
		long length;
		if (lb == 0x80) {
			if (!constructed) throw new CmsException("indefinite length on a primitive CMS element");
			length = -1;
		} else if (lb < 0x80) {
			length = lb;
		} else {
			int n = lb & 0x7F;
			if (n > 7) throw new CmsException("CMS length too large");
			length = 0;
			for (int x = 0; x < n; x++) {
				int b = readByte();
				raw.write(b);
				length = (length << 8) | b;
			}
		}
		return new Header(tagClass, constructed, tag, length, raw.toByteArray());
	}
	
	/**
	 * Reads the element that follows h and returns its exact bytes.<br>
	 * The element may have a definite or indefinite length.
	 * Refuses anything bigger than maxElement.
	 */
	byte[] capture(Header h, int maxElement) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		captureInto(h, out, maxElement, 0);
		return out.toByteArray();
	}
	
	private void captureInto(Header h, ByteArrayOutputStream out, int maxElement, int depth) throws IOException {
		if (depth > MAX_DEPTH) throw new CmsException("CMS nested too deeply");
		out.writeBytes(h.raw);
		if (!h.indefinite()) {
			if (h.length > maxElement - out.size()) {
				throw new CmsException("CMS element larger than " + maxElement + " bytes");
			}
			byte[] b = new byte[(int) h.length];
			readFully(b, 0, b.length);
			out.writeBytes(b);
			return;
		}
		// Indefinite: elements until end-of-contents.
		while (true) {
			Header child = readHeader();
			if (child.isEndOfContents()) {
				out.writeBytes(child.raw);
				return;
			}
			captureInto(child, out, maxElement, depth + 1);
			if (out.size() > maxElement) {
				throw new CmsException("CMS element larger than " + maxElement + " bytes");
			}
		}
	}
	
	/**
	 * Discards the element that follows h, using the declared length when it
	 * has one.
	 */
	void skip(Header h, int depth) throws IOException {
		if (depth > MAX_DEPTH) throw new CmsException("CMS nested too deeply");
		if (!h.indefinite()) {
			// Definite lengths save reading elements one at a time.
			long left = h.length;
			byte[] b = new byte[8192];
			while (left > 0) {
				left -= readSome(b, 0, (int) Math.min(b.length, left));
			}
			return;
		}
		while (true) {
			Header child = readHeader();
			if (child.isEndOfContents()) return;
			skip(child, depth + 1);
		}
	}
}
