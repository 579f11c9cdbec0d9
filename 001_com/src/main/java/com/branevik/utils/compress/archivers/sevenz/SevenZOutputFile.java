/*
 * Writes a 7z archive to a seekable channel: each entry with data is compressed into its own
 * folder, and the headers are written by finish. The first 32 bytes are skipped at construction
 * and filled in last, once the header's offset, size and CRC are known. Per entry, data passes
 * through write into an in-memory buffer or a started coder, and closeArchiveEntry records the
 * folder's packed size, unpacked size, coder properties and method in three parallel lists. Calls
 * run putArchiveEntry, then write, then optionally closeArchiveEntry, and finally finish or close.
 */
package com.branevik.utils.compress.archivers.sevenz;

import com.branevik.utils.compress.archivers.ArchiveEntry;
import com.branevik.utils.compress.compressors.lzma.LzmaPreset;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

public class SevenZOutputFile   implements Closeable {
	
	/**
	 * Entry data up to 1,048,576 bytes is held in memory, so a coder started at entry close can be
	 * given the exact uncompressed size.
	 */
	private static final int HOLD = 1 << 20;
	private final SeekableByteChannel channel;
	private final boolean ownChannel;
	private SevenZMethod method = SevenZMethod.LZMA2;
	private int preset = 6;

	private final List<SevenZArchiveEntry> entries = new ArrayList<SevenZArchiveEntry>();
	/**
	 * One element per entry that has data, holding {packed size, unpacked size}; folderProps and
	 * folderMethods are kept at the same index.
	 */
	private final List<long[]> folders = new ArrayList<long[]>(); 
	private final List<byte[]> folderProps = new ArrayList<byte[]>(); 
	private final List<SevenZMethod> folderMethods = new ArrayList<SevenZMethod>(); 

	/**
	 * State of the open entry, reset by putArchiveEntry and cleared by closeArchiveEntry; held
	 * stays non-null only until a coder starts.
	 */
	private SevenZArchiveEntry current;
	private CRC32 crc;
	private long written;
	private ByteArrayOutputStream held;
	private OutputStream coder;
	private ByteArrayOutputStream coderProps;
	private long folderStart;
	private boolean finished = false;

	public SevenZOutputFile(File file)
			throws IOException {
		this(FileChannel.open(file.toPath(), StandardOpenOption.CREATE,
	                StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE, StandardOpenOption.READ), true);
	}

	public SevenZOutputFile(SeekableByteChannel channel)
			throws IOException {
		this(channel, false);
	}

	private SevenZOutputFile(SeekableByteChannel channel, boolean own)
			throws IOException {
		this.channel = channel;
		this.ownChannel = own;
		// The start header is 32 bytes: a signature and two version bytes, a CRC, the next-header
		// offset and size, and the next-header CRC.
		channel.position(32L); // leave room for the start header
	}
 
	public void setContentCompression(final SevenZMethod method) {
		// Any method other than these five is rejected, and the previous method is kept.
		if (method != SevenZMethod.LZMA2 && method != SevenZMethod.LZMA
				&& method != SevenZMethod.DEFLATE && method != SevenZMethod.BZIP2
				&& method != SevenZMethod.COPY) {
			throw new IllegalArgumentException("cannot write 7z with " + method);
		}
		this.method = method;
	}
 
	public void setPreset(final int preset) {
		// The returned size is discarded; if this call throws, the stored preset stays unchanged.
		LzmaPreset.dictSize(preset); 
		this.preset = preset;
	}

	public SevenZArchiveEntry createArchiveEntry(final File inputFile, final String entryName) {
		// Only the directory flag, name and modification time are set; nothing is written to the
		// archive.
		final SevenZArchiveEntry e = new SevenZArchiveEntry();
		e.setDirectory(inputFile.isDirectory());
		e.setName(entryName);
		e.setLastModifiedDate(new Date(inputFile.lastModified()));
		return e;
	}

	 
	public void putArchiveEntry(final ArchiveEntry archiveEntry) throws IOException {
		if (finished) {
			throw new IOException("7z archive already finished");
		}
		if (current != null) {
			// An entry still open is finished first, so callers may skip closeArchiveEntry between
			// entries.
			closeArchiveEntry();
		}
		// Any entry type other than SevenZArchiveEntry fails this cast with a ClassCastException.
		current = (SevenZArchiveEntry) archiveEntry;
		crc = new CRC32();
		written = 0;
		held = new ByteArrayOutputStream();
		coder = null;
	}

	 
	public void write(final int b) throws IOException {
		write(new byte[] { (byte) b }, 0, 1);
	}

	 
	public void write(final byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	 
	public void write(final byte[] b, final int off, final int len)
			throws IOException {
		if (current == null) {
			throw new IOException("no current 7z entry");
		}
		// Returning here leaves the CRC and byte count unchanged, so empty writes never force a
		// coder to start.
		if (len == 0) {
			return;
		}
		// The CRC and the count cover uncompressed bytes, whether they are held or sent to the
		// coder.
		crc.update(b, off, len);
		written += len;
		// Example: a 600 KiB write is held, and a second 600 KiB write would make 1200 KiB, over
		// the limit, so a coder starts with unknown size and takes both chunks in order.
		if (coder == null && held.size() + len <= HOLD) {
			held.write(b, off, len);
			return;
		}
		if (coder == null) {
			startCoder(-1); // stream (unknown size)
		}
		coder.write(b, off, len);
	}

	private void startCoder(final long knownSize) throws IOException {
		// Packed data starts at the current channel position; closeArchiveEntry subtracts this to
		// get the packed size.
		folderStart = channel.position();
		coderProps = new ByteArrayOutputStream();
		coder = Coders.encode(method, new ChannelOut(channel), knownSize,
				preset, coderProps);
		if (held.size() > 0) {
			// Held bytes must go in before any new write so the coder sees the entry's data in
			// order.
			held.writeTo(coder); // write the held data
		}
		// Clearing the buffer is safe because write checks coder first once a coder exists.
		held = null;
	}

	 
	public void closeArchiveEntry() throws IOException {
		if (current == null) {
			return;
		}
		if (written > 0) {
			if (coder == null) {
				// Data that never passed the limit is compressed here with its exact size.
				startCoder(written); // fits in buffer: write through
			}
			coder.close();
			// The coder must have flushed everything to the channel on close for this difference
			// to be the packed size, e.g. a folder started at 32 and ending at 532 gives 500.
			final long packed = channel.position() - folderStart;
			folders.add(new long[] { packed, written });
			folderProps.add(coderProps.toByteArray());
			folderMethods.add(method);
			current.setHasStream(true);
			current.setCrcValue(crc.getValue());
			current.setCompressedSize(packed);
		} else {
			current.setHasStream(false);
			current.clearCrc();
		}
		current.setSize(written);
		entries.add(current);
		current = null;
		coder = null;
		held = null;
	}

	 
	public void finish() throws IOException {
		if (finished) {
			return;
		}
		if (current != null) {
			closeArchiveEntry();
		}
		finished = true;
		// The header goes straight after the last packed folder.
		final long headerPos = channel.position();
		final byte[] header = header();
		channel.write(ByteBuffer.wrap(header));
		final CRC32 hc = new CRC32();
		hc.update(header);
		// start header
		final ByteBuffer start = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
		start.put(SevenZFile.SIGNATURE).put((byte) 0).put((byte) 4); // version
		start.putInt(0); // placeholder start crc
		// The offset is counted from the end of the start header, e.g. a header at byte 1032 is
		// stored as 1000.
		start.putLong(headerPos - 32) // next header offset (relative to 32)
				.putLong(header.length) // next header size
				.putInt((int) hc.getValue()); // next header crc
		final CRC32 sc = new CRC32();
		// The start-header CRC covers bytes 12 to 31: the offset, size and header CRC.
		sc.update(start.array(), 12, 20);
		// This overwrites the placeholder only when the signature plus the two version bytes fill
		// bytes 0 to 7.
		start.putInt(8, (int) sc.getValue());
		start.position(0);
		channel.position(0);
		channel.write(start);
		// The channel is left at the end of the archive rather than at byte 32.
		channel.position(headerPos + header.length);
	}

	private byte[] header() throws IOException {
		final ByteArrayOutputStream h = new ByteArrayOutputStream();
		h.write(0x01); // kHeader
		if (!folders.isEmpty()) {
			h.write(0x04); // kMainStreamsInfo
			h.write(0x06); // kPackInfo
			// Packed streams begin right after the start header and follow one another, so the
			// first sits at offset 0.
			number(h, 0); // pack position
			number(h, folders.size()); // number of folders
			h.write(0x09); // kSize
			for (final long[] f : folders) { 
				number(h, f[0]);
			}
			h.write(0x00); // kEnd
 
			h.write(0x07); // kUnpackInfo
			h.write(0x0B); // kFolder
			number(h, folders.size()); // number of folders
			h.write(0x00); // not external
			for (int x = 0; x < folders.size(); x++) {
				number(h, 1); // one coder per folder
				final byte[] id = folderMethods.get(x).getId();
				final byte[] props = folderProps.get(x); 
				// The low bits carry the method id length, and 0x20 marks that a property block
				// follows.
				h.write(id.length | (props.length > 0 ? 0x20 : 0x00));
				h.write(id);
				if (props.length > 0) {
					number(h, props.length);
					h.write(props);
				}
			}
			h.write(0x0C); // kCodersUnpackSize
			for (final long[] f : folders) { 
				number(h, f[1]);
			}
			h.write(0x00); // kEnd
 
			h.write(0x08); // kSubStreamsInfo
			h.write(0x0A); // kCRC
			// One CRC per folder, in entry order, skipping entries without data; this order
			// matches the folders because both are added in closeArchiveEntry.
			h.write(0x01); // all crc defined
			for (final SevenZArchiveEntry e : entries) { 
				if (e.hasStream()) {
					le32(h, e.getCrcValue());
				}
			}
			h.write(0x00); // kEnd
			// The second end byte closes the main streams block opened by 0x04.
			h.write(0x00); // kEnd
		}
		h.write(0x05); // kFileInfo
		number(h, entries.size());
		if (!entries.isEmpty()) {
			boolean anyEmpty = false;
			for (final SevenZArchiveEntry e : entries) {
				if (!e.hasStream()) {
					anyEmpty = true;
				}
			}
			if (anyEmpty) {
				// One bit per entry for entries without data; the empty-file mask that follows has
				// one bit only per such entry, set when it is not a directory.
				final boolean[] empty = new boolean[entries.size()];
				final List<Boolean> emptyFile = new ArrayList<Boolean>();
				for (int x = 0; x < entries.size(); x++) {
					empty[x] = !entries.get(x).hasStream();
					if (empty[x]) {
						emptyFile.add(!entries.get(x).isDirectory()); // is it a file?
					}
				}
				property(h, 0x0E, bits(empty)); // kEmptyStream
				final boolean[] ef = new boolean[emptyFile.size()];
				boolean anyFile = false;
				for (int x = 0; x < ef.length; x++) {
					ef[x] = emptyFile.get(x);
					anyFile |= ef[x];
				}
				if (anyFile) {
					property(h, 0x0F, bits(ef)); // kEmptyFile
				}
			}

			// names
			final ByteArrayOutputStream names = new ByteArrayOutputStream();
			// Leading zero byte: names are stored inline, not external. Each name is UTF-16LE
			// ending in two zero bytes.
			names.write(0x00);
			for (final SevenZArchiveEntry e : entries) { 
				names.write(e.getName().getBytes(StandardCharsets.UTF_16LE));
				names.write(0x00);
				names.write(0x00);
			}
			property(h, 0x11, names.toByteArray()); // kName

			// times - modified only (defined+value)
			boolean anyTime = false;
			for (final SevenZArchiveEntry e : entries) {
				anyTime |= e.getHasLastModifiedDate();
			}
			if (anyTime) {
				final ByteArrayOutputStream t = new ByteArrayOutputStream();
				final boolean[] def = new boolean[entries.size()];
				boolean all = true;
				for (int x = 0; x < def.length; x++) {
					def[x] = entries.get(x).getHasLastModifiedDate();
					all &= def[x];
				}
				if (all) {
					t.write(0x01); // all defined
				} else {
					t.write(0x00); // bitmask follows
					t.write(bits(def));
				}
				t.write(0x00); // not external
				for (final SevenZArchiveEntry e : entries) {
					if (e.getHasLastModifiedDate()) {
						le64(t, e.getLastModifiedFileTime());
					}
				}
				property(h, 0x14, t.toByteArray()); // kMTime
			}

			// attributes (defined+value)
			final ByteArrayOutputStream at = new ByteArrayOutputStream();
			at.write(0x01); // all defined
			at.write(0x00); // not external
			for (final SevenZArchiveEntry e : entries) {
				le32(at, e.getHasWindowsAttributes() ? e.getWindowsAttributes()
						: (e.isDirectory() ? 0x10 : 0x20)); // FILE_ATTRIBUTE_DIRECTORY or FILE_ATTRIBUTE_ARCHIVE
			}
			property(h, 0x15, at.toByteArray()); // kWinAttributes
		}
		h.write(0x00); // kEnd (files)
		h.write(0x00); // kEnd (header)
		return h.toByteArray();
	}

	private static void property(final ByteArrayOutputStream h, final int id,
			final byte[] data) throws IOException {
		h.write(id);
		number(h, data.length);
		h.write(data);
	}

	private static byte[] bits(final boolean[] b) {
		// Bits are packed high bit first, e.g. {true, false, true} gives one byte 0xA0, and nine
		// flags take two bytes.
		final byte[] out = new byte[(b.length + 7) / 8];
		for (int x = 0; x < b.length; x++) {
			if (b[x]) {
				out[x / 8] |= 0x80 >>> (x % 8);
			}
		}
		return out;
	}

	// Write 7z "number": length-prefixed little-endian encoding.
	static void number(final ByteArrayOutputStream o, final long v) {
		// Each extra byte sets one more high bit in the first byte, and the rest of the first byte
		// holds the top bits of the value. Example: 300 sets 0x80, then fits at i=1, adding 300
		// >>> 8 = 1, so it writes 0x81 then 0x2C; values under 128 are one byte, and values of
		// 2^56 or more write 0xFF plus eight bytes.
		int first = 0;
		int mask = 0x80;
		int i;
		for (i = 0; i < 8; i++) {
			if (v < 1L << (7 * (i + 1))) {
				first |= (int) (v >>> (8 * i));
				break;
			}
			first |= mask;
			mask >>>= 1;
		}
		o.write(first);
		for (int x = 0; x < i; x++) {
			o.write((int) (v >>> (8 * x)) & 0xff);
		}
	}

	private static void le32(final ByteArrayOutputStream o, final long v) {
		for (int x = 0; x < 4; x++) {
			// The lowest byte is written first.
			o.write((int) (v >>> (8 * x)) & 0xff);
		}
	}

	private static void le64(final ByteArrayOutputStream o, final long v) {
		for (int x = 0; x < 8; x++) {
			o.write((int) (v >>> (8 * x)) & 0xff);
		}
	}

	@Override
	public void close() throws IOException {
		try {
			// Runs finish first; because finish returns early once done, close after finish adds
			// no second header.
			finish();
		} finally {
			// A channel passed in by the caller is left open; only one opened from a File is
			// closed here.
			if (ownChannel) {
				channel.close();
			}
		}
	}

	// Adapt a SeekableByteChannel to OutputStream for coder sinks.
	private static final class ChannelOut extends OutputStream {
		private final SeekableByteChannel ch;

		ChannelOut(final SeekableByteChannel ch) {
			this.ch = ch;
		}

		@Override
		public void write(final int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			final ByteBuffer bb = ByteBuffer.wrap(b, off, len);
			// A channel write may take only part of the buffer, so it is repeated until every byte
			// is written.
			while (bb.hasRemaining()) {
				ch.write(bb);
			}
		}
	}
}
