/*
 * A BufferedInputStream whose buffer may grow beyond BASE, with that growth charged to a
 * per-session counter shared by the caller and to a static server-wide counter. reserve takes the
 * charge for a larger buffer ahead of time and refuses when a cap would be passed. trim shrinks
 * the buffer and settle brings the charge back in line with its real length. close releases the
 * charge. The acct lock and the closed flag keep the charge from being added back after close.
 */
package branevik.server;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Read buffer whose growth beyond {@link #BASE} is charged against two caps.
 *
 *  <b>Session</b> hold is bounded at {@link #SESSION_MAX}. <b>Server</b> hold, across all
 *  sessions, is bounded at {@link #SERVER_MAX} = max(16&nbsp;MB, maxMemory/32).
 *  The charge is the buffer length minus BASE; it is released on close().
 */
public class SftpReadStream extends BufferedInputStream {
	public static final int BASE = 8192;
	public static final long SESSION_MAX = 16L << 20;
	/**
	 * With a 1 GB maximum heap, 1024/32 gives 32 MB, so the server cap is 32 MB. Below a 512 MB
	 * heap the 16 MB floor applies.
	 */
	public static final long SERVER_MAX = Math.max(SESSION_MAX, Runtime.getRuntime().maxMemory() / 32);
	public static final int MAX_PENDING = 256;
	final java.util.concurrent.atomic.AtomicLong session_held;
	static final java.util.concurrent.atomic.AtomicLong server_held = new java.util.concurrent.atomic.AtomicLong();
	final Object acct = new Object();
	/**
	 * Bytes beyond BASE currently counted against both counters; it is read and written only under
	 * acct.
	 */
	long charged = 0;
	boolean closed = false;

	// The session counter is passed in by the caller, so every stream of a session is charged against the same cap.
	public SftpReadStream(InputStream in, java.util.concurrent.atomic.AtomicLong session_held) { super(in, BASE); this.session_held = session_held; }
	public static long serverHeld() { return server_held.get(); }

	/** Charges a buffer of max(current length, capped) beyond BASE against the session and server caps; false when either cap would be exceeded or the stream is closed. */
	public synchronized boolean reserve(long capped) {
		if (buf == null) return false;
		// For example, an 8192-byte buffer with capped 65536 wants 57344. With charged at 0, extra
		// is 57344. When the buffer is already larger than capped, its current length is what is
		// charged.
		long want = Math.max(buf.length, capped) - BASE;
		synchronized (acct) {
			if (closed) return false;
			long extra = want - charged;
			if (extra <= 0) { return true; }
			// Each counter is raised atomically and rolled back when over its cap, so a refused
			// reserve leaves both unchanged. A server-cap refusal also undoes the session add.
			if (session_held.addAndGet(extra) > SESSION_MAX) { session_held.addAndGet(-extra); return false; }
			if (server_held.addAndGet(extra) > SERVER_MAX) { server_held.addAndGet(-extra); session_held.addAndGet(-extra); return false; }
			charged += extra;
			return true;
		}
	}

	/** Drops the mark and shrinks the buffer to the unread bytes (at least BASE) when that at least halves it, then settles the charge. */
	public synchronized void trim() {
		markpos = -1; marklimit = 0; // without a mark the buffer may shrink
		if (buf == null) return;
		int unread = Math.max(0, count - pos);
		int target = Math.max(BASE, unread);
		// With a 65536-byte buffer and 1000 unread bytes, the target is 8192, which is at most
		// 32768, so the buffer is replaced. With 40000 unread bytes, 40000 exceeds 32768 and the
		// buffer is kept.
		if (buf.length > BASE && target <= buf.length / 2) {
			byte[] nb = new byte[target];
			System.arraycopy(buf, pos, nb, 0, unread);
			buf = nb; pos = 0; count = unread;
		}
		settle();
	}

	/** Brings the charge in line with the current buffer length beyond BASE. */
	void settle() {
		// Takes one read of buf so the length used for the charge cannot change mid-computation.
		byte[] b = buf;
		long now = b == null ? 0 : Math.max(0, b.length - BASE);
		synchronized (acct) {
			// After close, settle does nothing, so a released charge is never added back.
			if (closed) return;
			long diff = now - charged;
			if (diff == 0) return;
			session_held.addAndGet(diff);
			server_held.addAndGet(diff);
			charged = now;
		}
	}

	/** Releases this stream's charge once, then closes the underlying stream. */
	@Override
	public void close() throws IOException {
		synchronized (acct) {
			// Setting closed once makes a second close release nothing. The charge is dropped
			// before the underlying stream is closed, so it is released even if that close throws.
			if (!closed) { closed = true; session_held.addAndGet(-charged); server_held.addAndGet(-charged); charged = 0; }
		}
		super.close();
	}
}
