package com.branevik.xml;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes bytes on and counts them, so that a writer can check the file it
 * wrote against the bytes it sent.
 */
public class CountingOutputStream extends FilterOutputStream {

	long count = 0;

	public CountingOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		out.write(b);
		count++;
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		count += len;
	}

	public long getCount() {
		return count;
	}
}
