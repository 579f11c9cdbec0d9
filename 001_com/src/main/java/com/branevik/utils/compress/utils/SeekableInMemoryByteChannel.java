/*
 * Presents a growable byte array as a seekable channel, so in-memory data can be read, written and
 * repositioned like a file. read and write share one position, and size is the logical length,
 * which can be shorter than the array. array returns the backing array itself, which may be longer
 * than size and is replaced whenever a write grows it.
 */
package com.branevik.utils.compress.utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SeekableByteChannel;
import java.util.Arrays;

public class SeekableInMemoryByteChannel implements SeekableByteChannel {
	private byte[] data;
	private int size;
	private long position = 0;
	private boolean open = true;

	/**
	 * The whole array length counts as data.
	 */
	public SeekableInMemoryByteChannel(final byte[] data) {
		this.data = data;
		size = data.length;
	}

	public SeekableInMemoryByteChannel() {
		this(new byte[0]);
	}

	public SeekableInMemoryByteChannel(final int size) {
		this(new byte[size]);
	}

	public byte[] array() {
		return data;
	}

	private void check() throws ClosedChannelException {
		if (!open) {
			throw new ClosedChannelException();
		}
	}

	@Override
	public int read(final ByteBuffer dst) throws IOException {
		check();
		// A position at or past size, including one set beyond the end, reads as end of stream.
		if (position >= size) {
			return -1;
		}
		final int n = (int) Math.min(dst.remaining(), size - position);
		dst.put(data, (int) position, n);
		position += n;
		return n;
	}

	@Override
	public int write(final ByteBuffer src) throws IOException {
		check();
		final int n = src.remaining();
		// Computed as long so a sum beyond the int range is caught.
		final long end = position + n;
		if (end > Integer.MAX_VALUE) {
			throw new IOException("in-memory channel cannot grow past 2 GiB");
		}
		if (end > data.length) {
			// Grows to at least end, normally doubling; a 10-byte array taking 4 bytes at position
			// 8 becomes 20 bytes.
			data = Arrays.copyOf(data, (int) Math.max(end, Math.min(Integer.MAX_VALUE - 8L, data.length * 2L)));
		}
		src.get(data, (int) position, n);
		position = end;
		if (end > size) {
			size = (int) end;
		}
		return n;
	}

	@Override
	public long position() {
		return position;
	}

	@Override
	public SeekableByteChannel position(final long newPosition) throws IOException {
		check();
		if (newPosition < 0 || newPosition > Integer.MAX_VALUE) {
			throw new IOException("position out of range: " + newPosition);
		}
		position = newPosition;
		return this;
	}

	@Override
	public long size() {
		return size;
	}

	@Override
	public SeekableByteChannel truncate(final long newSize) throws IOException {
		if (newSize < 0 || newSize > Integer.MAX_VALUE) {
			throw new IllegalArgumentException("size out of range");
		}
		// Only shrinks the logical size and keeps the array; a larger newSize changes nothing.
		if (newSize < size) {
			size = (int) newSize;
		}
		// Position is clamped so later reads start at the new end.
		if (position > newSize) {
			position = newSize;
		}
		return this;
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		open = false;
	}
}
