/*
 * Collects a RETR body as an OutputStream. Bytes stay in memory until a write would cross
 * MEMORY_LIMIT, then everything moves to a temp file, which takes all later writes. finish() ends
 * writing and returns a shared input stream over whichever store holds the bytes. discard() closes
 * whatever is open and deletes the file. A spool is written, finished once, then discarded, and
 * size counts every accepted byte wherever it went.
 */
package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.internet.SharedInputStream;
import com.branevik.utils.mail.util.SharedByteArrayInputStream;
import com.branevik.utils.mail.util.SharedFileInputStream;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The growing buffer behind one RETR response: a memory buffer to start with,
 * a temp File beyond a limit.
 *
 * <p>A message that went to a file is served by a SharedFileInputStream, anything
 * smaller by a SharedByteArrayInputStream; finish() picks by where the bytes landed.
 */
final class Spool extends OutputStream {

	/** Bytes of RETR body kept in memory before going to a temp file (8 MB). */
	static final int MEMORY_LIMIT = 8 * 1 << 20;

	/**
	 * Becomes null after toFile(), so the write methods read it only while fileOut is null.
	 */
	private ByteArrayOutputStream memory = new ByteArrayOutputStream(8 * 1024); // null once spooled to file or finished
	private File file;
	private OutputStream fileOut;
	private long size = 0;
	/**
	 * Kept from finish() so that discard() can close it before deleting the file.
	 */
	private SharedInputStream master;
	private boolean onExit = false; // deleteOnExit() already registered

	@Override
	public void write(int b) throws IOException {
		// The limit is checked before the byte is stored, so memory never holds more than
		// MEMORY_LIMIT bytes.
		if (fileOut == null && memory.size() + 1 > MEMORY_LIMIT)
			toFile();
		if (fileOut != null)
			fileOut.write(b);
		else
			memory.write(b);
		size++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Example: with MEMORY_LIMIT minus 10 bytes held, a 20-byte write first moves all held
		// bytes to the file and then writes all 20 there; a write that exactly reaches the limit
		// stays in memory.
		if (fileOut == null && memory.size() + len > MEMORY_LIMIT)
			toFile();
		if (fileOut != null)
			fileOut.write(b, off, len);
		else
			memory.write(b, off, len);
		size += len;
	}

	private void toFile() throws IOException {
		file = File.createTempFile("crushutils_pop3_", ".eml");
		try {
			fileOut = new BufferedOutputStream(new FileOutputStream(file), 65536);
			// The held bytes are copied first, so the file keeps the original byte order.
			memory.writeTo(fileOut);
		}
		catch (IOException e) {
			// discard() closes the partial stream and removes the file just created before the
			// error is rethrown.
			discard();
			throw e;
		}
		memory = null;
	}

	/** Bytes received so far. */
	long size() {
		return size;
	}

	/** The temp file backing this spool, or null while still in memory. */
	File getFile() {
		return file;
	}

	/** Stop writing and open the finished spool. Call discard() on failure. */
	SharedInputStream finish() throws IOException {
		if (fileOut == null) {
			master = new SharedByteArrayInputStream(memory.toByteArray());
			memory = null;
		}
		else {
			// Closing flushes the 64 KB buffer, which must happen before the file is reopened for
			// reading.
			fileOut.close();
			fileOut = null;
			master = new SharedFileInputStream(file);
		}
		return master;
	}

	/**
	 * Close both streams and delete any temp file, scheduling deletion at JVM
	 * exit if the immediate delete fails.
	 */
	boolean discard() {
		memory = null;
		if (fileOut != null) {
			try { fileOut.close(); }
			catch (IOException ignored) {}
			fileOut = null;
		}
		if (master != null) {
			try { ((InputStream) master).close(); }
			catch (IOException ignored) {}
			master = null;
		}
		return deleteFile();
	}

	/** Delete the temp file and report the result. */
	boolean deleteFile() {
		if (file == null)
			return true;
		// A failed delete still counts as success when the file no longer exists.
		if (!file.delete() && file.exists()) {
			if (!onExit) {
				// The onExit flag keeps repeated failed deletes from registering the same file
				// more than once.
				file.deleteOnExit();
				onExit = true;
			}
			return false;
		}
		// file stays set when the delete fails, so a later call can try again.
		file = null;
		return true;
	}

}
