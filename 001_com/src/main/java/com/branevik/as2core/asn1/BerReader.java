package com.branevik.as2core.asn1;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Streaming BER reader. One element is current at a time; the message moves only forward, {@code
 * InputStream}-style, so memory tracks the document depth instead of its size.
 *
 * <p>The cursor is two-phase. {@link #next()} reads and validates an element's header and then waits:
 * the caller chooses what to do with it. {@link #enter()} descends into it, {@link #skip()} discards
 * it, {@link #readContent(int)} returns its content bytes, {@link #readNode(int)} converts it into an
 * {@link Asn1Node} and {@link #openString()} hands its content back as an {@code InputStream} for
 * payload-sized values that must never be materialised. Calling {@link #next()} again before the
 * element was handled is a programming error and throws. At the end of an entered construction,
 * {@link #next()} returns {@code null} and leaves that level.
 *
 * <p>Bytes arrive one at a time from the source; the caller is expected to hand in a buffered stream.
 * The declared length of an element is validated against its cap {@link #readContent(int) before any
 * content byte is read}, every length prefix is held to the bytes its enclosing element actually
 * contains, and nothing is pre-sized from the wire. An input that declares an element larger than
 * the caller is willing to hold is rejected before it costs memory instead of after.
 *
 * <p>Indefinite-length construction (X.690 §8.1.3.6) is accepted on input wherever
 * {@link Ber#checkIndefiniteAllowed(int)} permits it; grammar-specific restrictions are left to the
 * callers that parse that grammar.
 */
public final class BerReader {
	private final InputStream in;
	private final int maxDepth;
	private long pos;
	/** A pushed-back byte, or {@link #NONE}. */
	private int peeked = NONE;

	/** Content end and enclosing definite bound per level, or -1 for an indefinite element. Grows
        up to {@link #maxDepth} instead of preallocating the worst case. */
	private long[] ends = new long[8];
	private long[] bounds = new long[8];
	private int depth;

	private Header pending;
	/** Bound of the element enclosing the pending one — the pending element must fit it. */
	private long pendingBound;

	private final byte[] hdrRaw = new byte[10]; // identifier + at most 9 length octets
	private StringStream string;
	private Capture capture; // receives the bytes an indefinite-length walk passes over
	private boolean broken;  // the stream may have desynchronised on a wire error
	private byte[] scratch;

	/**
	 * @param in
	 *            the BER source. Pass a buffered stream: this class reads byte-by-byte.
	 * @param limits
	 *            the caller's caps; the depth cap is taken now, the element cap per call.
	 */
	public BerReader(InputStream in, Limits limits) {
		if (in == null || limits == null) {
			throw new IllegalArgumentException("null argument");
		}
		this.in = in;
		this.maxDepth = limits.maxAsn1Depth();
	}

	/**
	 * Reads the next sibling element's header, once the previous element has been handled.
	 *
	 * @return the next sibling's header, or {@code null} where the enclosing construction ends.
	 */
	public Header next() throws IOException {
		requireIdle();
		if (pending != null) {
			throw new IllegalStateException(
					"the pending element was not consumed: call enter, skip, readContent, readNode or openString first");
		}
		try {
			long bound;
			int id;
			if (depth > 0) {
				int top = depth - 1;
				bound = bounds[top];
				if (ends[top] >= 0) {
					if (pos == ends[top]) {
						depth--;
						return null;
					}
					id = readBounded(bound);
				} else {
					id = readBounded(bound);
					if (id == 0) {
						endOfContents(bound);
						depth--;
						return null;
					}
				}
			} else {
				// There is no enclosing element, so there is no bound to exceed.
				bound = Long.MAX_VALUE;
				id = readByte();
				if (id < 0) {
					return null;
				}
			}
			Header h = readHeader(id, bound);
			pending = h;
			pendingBound = bound;
			return h;
		} catch (IOException e) {
			broken = true;
			throw e;
		}
	}

	/** Descends into the pending constructed element; its children become the cursor. */
	public void enter() throws IOException {
		Header h = requirePending();
		if (!h.isConstructed()) {
			throw new Asn1Exception("cannot enter primitive " + Asn1.describe(h.identifier()));
		}
		if (depth >= maxDepth) {
			throw new LimitExceededException(DEPTH, maxDepth);
		}
		if (h.isIndefinite()) {
			push(-1, pendingBound); // bounded only by its closing end-of-contents octets
		} else {
			// The declared length was validated against pendingBound, so the children cannot
			// declare their way past it.
			push(pos + h.length(), pos + h.length());
		}
		pending = null;
	}

	/**
	 * Discards the rest of the pending element: a definite length is stepped over without keeping
	 * a content byte, an indefinite-length value is walked to its closing end-of-contents octets.
	 */
	public void skip() throws IOException {
		Header h = requirePending();
		if (h.isIndefinite() && depth >= maxDepth) {
			// Walking to the closing end-of-contents octets descends below the current cursor,
			// so an indefinite value at the depth cap is rejected here.
			throw new LimitExceededException(DEPTH, maxDepth);
		}
		pending = null;
		try {
			if (h.isIndefinite()) {
				walkIndefinite(pendingBound);
			} else {
				discard(h.length());
			}
		} catch (IOException e) {
			broken = true;
			throw e;
		}
	}

	/**
	 * Returns the pending element's content octets.
	 *
	 * @param cap
	 *            the caller's ceiling on the element's content length.
	 * @throws LimitExceededException
	 *             before reading a content byte if the declared length exceeds {@code cap}
	 */
	public byte[] readContent(int cap) throws IOException {
		return readContent(cap, CAP);
	}

	/** As {@link #readContent(int)}, naming the caller's specific configuration property on the cap. */
	public byte[] readContent(int cap, String limitName) throws IOException {
		if (cap < 0) {
			throw new IllegalArgumentException("negative cap: " + cap);
		}
		Header h = requirePending();
		if (h.isConstructed()) {
			// Silently walking a constructed value would discard its children and then hand
			// the caller their reassembly into one blob; ask for skip() when that is meant.
			throw new Asn1Exception(
					"expected a primitive element but found constructed " + Asn1.describe(h.identifier()));
		}
		if (h.length() > cap) {
			throw new LimitExceededException(limitName, cap);
		}
		pending = null;
		try {
			Capture c = new Capture(cap, limitName);
			c.readFrom(h.length());
			return c.toArray();
		} catch (IOException e) {
			broken = true;
			throw e;
		}
	}

	/**
	 * Converts the pending element into an {@link Asn1Node}, parsed within the depth that remains
	 * below the current cursor.
	 *
	 * <p>The cap covers the element's full encoding. For a definite-length element that is known
	 * up front and a larger element is refused before its content is read; for an indefinite-length
	 * element the true size only reveals itself at the closing end-of-contents, so the bytes are
	 * captured as they stream past and the trip wire fires at the cap instead of at the end.
	 *
	 * @param cap
	 *            the caller's ceiling on the element's whole encoding.
	 * @throws LimitExceededException
	 *             if the element exceeds {@code cap} or could not be re-parsed within the depth cap
	 */
	public Asn1Node readNode(int cap) throws IOException {
		return readNode(cap, CAP);
	}

	/** As {@link #readNode(int)}, naming the caller's specific configuration property on the cap. */
	public Asn1Node readNode(int cap, String limitName) throws IOException {
		if (cap < 0) {
			throw new IllegalArgumentException("negative cap: " + cap);
		}
		Header h = requirePending();
		int budget = maxDepth - depth; // levels the captured bytes may occupy
		if (h.isConstructed() && budget <= 0) {
			throw new LimitExceededException(DEPTH, maxDepth);
		}
		// encodedLength is -1 for an indefinite element, whose size is unknown up front.
		if (h.isIndefinite() ? h.headerLength() > cap : h.encodedLength() > cap) {
			throw new LimitExceededException(limitName, cap);
		}
		pending = null;
		try {
			Capture c = new Capture(cap, limitName);
			c.add(hdrRaw, 0, h.headerLength());
			if (h.isIndefinite()) {
				capture = c;
				try {
					walkIndefinite(pendingBound); // captures into c, refusing past the cap
				} finally {
					capture = null;
				}
			} else {
				c.readFrom(h.length());
			}
			return Asn1Node.parseOwned(c.toArray(), budget);
		} catch (IOException e) {
			// A limit half-consumes the element like any wire error, so the reader is not
			// resumable from any caller's point of view.
			broken = true;
			throw e;
		}
	}

	/**
	 * Returns the pending element's content as a stream that frames and de-segments for the caller:
	 * a primitive element is handed through byte-for-byte, a constructed string — definite or
	 * indefinite length, arbitrarily nested — is reassembled into its inline content incrementally,
	 * with a segment-flood guard that allows {@link #SEGMENT_ALLOWANCE} segments plus one per
	 * sixteen content bytes delivered.
	 *
	 * <p>Framing problems — a premature end, a segment that is not an OCTET STRING — surface as
	 * {@link IOException}s from {@link InputStream#read}. The stream releases the reader at the end
	 * of the value and on {@link InputStream#close() close}; consuming it in full before the next
	 * {@link #next()} keeps the reader exactly in lockstep with what the source delivers.
	 *
	 * @throws Asn1Exception
	 *             immediately, if the element is a constructed universal SEQUENCE, SET, BIT STRING,
	 *             EXTERNAL or EMBEDDED PDV, or if constructing it one more level deep would exceed
	 *             the depth cap
	 */
	public InputStream openString() throws IOException {
		Header h = requirePending();
		if (h.isConstructed()) {
			int n = h.tagNumber();
			boolean notAString = h.tagClass() == 0
					&& (n == 16 || n == 17 || n == 3 || n == 8 || n == 11);
			if (notAString) {
				throw new Asn1Exception("cannot stream " + Asn1.describe(h.identifier()) + " as a string");
			}
			if (depth >= maxDepth) {
				throw new LimitExceededException(DEPTH, maxDepth);
			}
		}
		pending = null;
		StringStream s = new StringStream(h, pendingBound);
		string = s;
		return s;
	}

	/** Running count of the bytes consumed from the source. */
	public long position() {
		return pos;
	}

	/** The number of currently-entered constructed elements. */
	public int depth() {
		return depth;
	}

	/**
	 * Whether the source is exhausted at top level. The only legal call here is between top-level
	 * elements. Peeks one byte, which is kept and pushed back, so it never consumes input.
	 */
	public boolean atEndOfStream() throws IOException {
		requireIdle();
		if (depth != 0 || pending != null) {
			throw new IllegalStateException("atEndOfStream() is only valid at top level between elements");
		}
		if (peeked == NONE) {
			try {
				peeked = in.read();
			} catch (IOException e) {
				broken = true;
				throw e;
			}
		}
		return peeked < 0;
	}

	// -- header decoding -------------------------------------------------------------------------

	/** Reads and validates an identifier and length for a child of {@code bound}. */
	private Header readHeader(int id, long bound) throws IOException {
		Ber.checkIdentifier(id);
		hdrRaw[0] = (byte) id;
		int n = 1;
		int b = readBounded(bound);
		hdrRaw[n++] = (byte) b;
		long len;
		if (b < 0x80) {
			len = b; // short form (X.690 §8.1.3.4)
		} else if (b == 0x80) {
			Ber.checkIndefiniteAllowed(id); // X.690 §8.1.3.6
			len = -1;
		} else {
			int count = Ber.lengthOctets(b);
			len = 0;
			for (int i = 0; i < count; i++) {
				b = readBounded(bound);
				hdrRaw[n++] = (byte) b;
				len = Ber.appendLengthOctet(len, b);
			}
		}
		long room = bound - pos;
		if (len > room) {
			// A child cannot declare more content than its enclosing element has left.
			throw new Asn1Exception(Asn1.describe(id) + " declares " + len + " content bytes but only "
					+ room + " remain in its enclosing element");
		}
		return new Header(id, len, n);
	}

	/** Reads the length octet of an end-of-contents pair whose identifier octet is already consumed. */
	private void endOfContents(long bound) throws IOException {
		if (readBounded(bound) != 0) {
			throw new Asn1Exception(
					"end-of-contents octets with a non-zero length at offset " + (pos - 2));
		}
	}

	/**
	 * Consumes bytes until the element whose content is open is fully passed over, counting
	 * nested indefinite-length elements. Every declared length inside is validated against the
	 * same enclosing bound, so the walk cannot be steered beyond it. When {@link #capture} is set
	 * the consumed bytes are kept for {@link #readNode(int)}, and the capture's cap bounds the
	 * walk's actual cost: one byte past it throws a {@link LimitExceededException}.
	 */
	private void walkIndefinite(long bound) throws IOException {
		int open = 1;
		while (open > 0) {
			int id = readBounded(bound);
			if (id == 0) { // the closing end-of-contents octets, not a child
				endOfContents(bound);
				open--;
				continue;
			}
			Header c = readHeader(id, bound);
			if (c.isIndefinite()) {
				if (depth + open + 1 > maxDepth) {
					// The nested indefinite elements would reach past the depth cap.
					throw new LimitExceededException(DEPTH, maxDepth);
				}
				open++;
			} else if (capture != null) {
				capture.readFrom(c.length());
			} else {
				discard(c.length());
			}
		}
	}

	private static final int NONE = -2;
	/** No enclosing element: the bound of a top-level element. */
	private static final long NO_BOUND = Long.MAX_VALUE;
	private static final String CAP = "maxAsn1ElementBytes";
	private static final String DEPTH = "maxAsn1Depth";
	/** Segments a constructed string may carry beyond the byte-proportional allowance. */
	private static final int SEGMENT_ALLOWANCE = 1024;

	private final class StringStream extends InputStream {
		private long[] segEnds = new long[4];
		private long[] segBounds = new long[4];
		private int segDepth;
		private long segmentLeft;
		private long segments;
		private long delivered;
		private boolean done;
		private boolean closed;
		private final byte[] one = new byte[1];

		StringStream(Header h, long bound) {
			if (h.isConstructed()) {
				// openString() checked the depth headroom for this level.
				if (h.isIndefinite()) {
					pushSegment(-1, bound);
				} else {
					pushSegment(pos + h.length(), pos + h.length());
				}
			} else {
				segmentLeft = h.length();
			}
		}

		@Override
		public int read() throws IOException {
			int r = read(one, 0, 1);
			return r < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (off < 0 || len < 0 || off > b.length - len) {
				throw new IndexOutOfBoundsException("range [" + off + ", " + off + "+" + len
						+ ") outside an array of " + b.length);
			}
			if (closed) {
				throw new IOException("stream closed");
			}
			if (broken) {
				throw new IllegalStateException("the BerReader failed earlier and cannot continue");
			}
			if (len == 0) {
				return 0;
			}
			if (done) {
				return -1;
			}
			try {
				for (;;) {
					if (segmentLeft != 0) {
						int r = readRaw(b, off, (int) Math.min(len, segmentLeft));
						if (r < 0) {
							throw truncated();
						}
						segmentLeft -= r;
						delivered += r;
						return r;
					}
					if (!advance()) {
						done = true;
						if (string == this) {
							string = null;
						}
						return -1;
					}
				}
			} catch (IOException e) {
				broken = true;
				throw e;
			}
		}

		/**
		 * Walks to the next content-bearing segment, skipping past consumed construction.
		 *
		 * @return {@code false} at the end of the whole value
		 */
		private boolean advance() throws IOException {
			while (segDepth != 0) {
				int top = segDepth - 1;
				long bound = segBounds[top];
				int id;
				if (segEnds[top] >= 0) {
					if (pos == segEnds[top]) {
						segDepth--;
						continue;
					}
					id = readBounded(bound);
				} else {
					id = readBounded(bound);
					if (id == 0) {
						endOfContents(bound);
						segDepth--;
						continue;
					}
				}
				Header c = readHeader(id, bound);
				// A primitive OCTET STRING — or a constructed one — is a segment. Anything else
				// nested inside a constructed string is rejected rather than silently dropped.
				if (id != 0x04 && id != 0x24) {
					throw new Asn1Exception("a segment of a constructed string must be an OCTET STRING (X.690 \u00a78.7.3.2), found "
							+ Asn1.describe(id));
				}
				// Fan-out guard: empty nested segments cost work without delivering a byte, so
				// the segment count is held to the allowance plus one per sixteen bytes delivered.
				segments++;
				if (segments > SEGMENT_ALLOWANCE + delivered / 16) {
					throw new Asn1Exception("constructed string has " + segments + " segments for " + delivered
							+ " content bytes (segment flood)");
				}
				if (!c.isConstructed()) {
					segmentLeft = c.length();
					return true;
				}
				if (depth + segDepth + 1 > maxDepth) {
					throw new LimitExceededException(DEPTH, maxDepth);
				}
				if (c.isIndefinite()) {
					pushSegment(-1, bound);
				} else {
					pushSegment(pos + c.length(), pos + c.length());
				}
			}
			return false;
		}

		private void pushSegment(long end, long bound) {
			if (segDepth == segEnds.length) {
				// Bounded by the depth headroom: advance() refuses entry past maxDepth.
				segEnds = Arrays.copyOf(segEnds, segEnds.length * 2);
				segBounds = Arrays.copyOf(segBounds, segBounds.length * 2);
			}
			segEnds[segDepth] = end;
			segBounds[segDepth] = bound;
			segDepth++;
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			try {
				if (!done && !broken) {
					byte[] buf = scratch();
					while (read(buf, 0, buf.length) >= 0) {
						// drain to the end so the reader stays in lockstep with the source
					}
				}
			} finally {
				closed = true;
				if (string == this) {
					string = null;
				}
			}
		}
	}

	/**
	 * The byte accumulator behind the cap-bounded capture paths ({@link #readContent(int)} and
	 * {@link #readNode(int)}). The buffer grows with the bytes actually arriving, never to the
	 * declared length; the cap is enforced before a byte is read.
	 */
	private final class Capture {
		private final int cap;
		private final String limitName;
		private byte[] buf = new byte[64];
		private int size;

		Capture(int cap, String limitName) {
			this.cap = cap;
			this.limitName = limitName;
		}

		void add(int b) throws LimitExceededException {
			ensure(1);
			buf[size++] = (byte) b;
		}

		void add(byte[] b, int off, int len) throws LimitExceededException {
			ensure(len);
			System.arraycopy(b, off, buf, size, len);
			size += len;
		}

		/** Consumes exactly {@code n} bytes from the source, refusing the whole of them if they
		 * would take the capture past the cap. */
		void readFrom(long n) throws IOException {
			if (n > cap - size) {
				throw new LimitExceededException(limitName, cap);
			}
			int left = (int) n;
			while (left > 0) {
				int step = Math.min(left, 64 * 1024);
				ensure(step);
				int r = readRaw(buf, size, step);
				if (r < 0) {
					throw truncated();
				}
				size += r;
				left -= r;
			}
		}

		private void ensure(int more) throws LimitExceededException {
			if (more > cap - size) {
				throw new LimitExceededException(limitName, cap);
			}
			int need = size + more;
			if (need > buf.length) {
				buf = Arrays.copyOf(buf, (int) Math.min(cap, Math.max(need, buf.length * 2L)));
			}
		}

		byte[] toArray() {
			return size == buf.length ? buf : Arrays.copyOf(buf, size);
		}
	}

	// -- raw byte access: the only gateway to the source -----------------------------------------

	/** Reads one byte inside {@code bound}, or fails. */
	private int readBounded(long bound) throws IOException {
		if (pos >= bound) {
			// Not a truncation: the enclosing element's content simply ended.
			throw new Asn1Exception("element overruns its enclosing definite-length element at offset " + pos);
		}
		int b = readByte();
		if (b < 0) {
			throw truncated();
		}
		if (capture != null) {
			capture.add(b);
		}
		return b;
	}

	private int readByte() throws IOException {
		int b;
		if (peeked != NONE) {
			b = peeked;
			peeked = NONE;
		} else {
			b = in.read();
		}
		if (b >= 0) {
			pos++;
		}
		return b;
	}

	/** Reads up to {@code len} bytes; never past the current bound because callers cap {@code len}. */
	private int readRaw(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (peeked != NONE) {
			if (peeked < 0) {
				return -1;
			}
			b[off] = (byte) peeked;
			peeked = NONE;
			pos++;
			return 1;
		}
		int r = in.read(b, off, len);
		if (r > 0) {
			pos += r;
		}
		return r;
	}

	/** Discards exactly {@code n} bytes from the source. */
	private void discard(long n) throws IOException {
		byte[] buf = scratch();
		while (n > 0) {
			int r = readRaw(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				throw truncated();
			}
			n -= r;
		}
	}

	private byte[] scratch() {
		if (scratch == null) {
			scratch = new byte[8192];
		}
		return scratch;
	}

	private Asn1Exception truncated() {
		return new Asn1Exception("BER input ends inside an element at offset " + pos);
	}

	private void requireIdle() {
		if (broken) {
			throw new IllegalStateException("the BerReader failed earlier and cannot continue");
		}
		if (string != null) {
			throw new IllegalStateException("the stream returned by openString() is still open");
		}
	}

	private Header requirePending() {
		requireIdle();
		if (pending == null) {
			throw new IllegalStateException("no pending element: call next() first");
		}
		return pending;
	}

	private void push(long end, long bound) {
		if (depth == ends.length) {
			// Bounded by the depth cap, which enter() checks before pushing, so the arrays
			// track maxDepth instead of being fixed at the worst case ahead of any content.
			int n = (int) Math.min(maxDepth, ends.length * 2L);
			ends = Arrays.copyOf(ends, n);
			bounds = Arrays.copyOf(bounds, n);
		}
		ends[depth] = end;
		bounds[depth] = bound;
		depth++;
	}

	/** BER header of one element: identifier, its declared content length, header length. */
	public record Header(int identifier, long length, int headerLength) {

		public Header {
			if (identifier < 0 || identifier > 0xFF) {
				throw new IllegalArgumentException("identifier octet out of range: " + identifier);
			}
			if (length < -1) {
				throw new IllegalArgumentException("length out of range: " + length);
			}
		}

		public int tagClass() {
			return identifier & 0xC0;
		}

		public int tagNumber() {
			return identifier & 0x1F;
		}

		public boolean isConstructed() {
			return (identifier & 0x20) != 0;
		}

		public boolean isIndefinite() {
			return length < 0;
		}

		public boolean is(int identifier) {
			return this.identifier == identifier;
		}

		public boolean isUniversal(int tagNumber) {
			return tagClass() == 0 && tagNumber() == tagNumber;
		}

		public boolean isContext(int tagNumber) {
			return tagClass() == 0x80 && tagNumber() == tagNumber;
		}

		/**
		 * Header plus content in bytes, or -1 for an indefinite-length element whose size is not
		 * knowable without scanning.
		 */
		public long encodedLength() {
			return length < 0 ? -1 : headerLength + length;
		}
	}
}
