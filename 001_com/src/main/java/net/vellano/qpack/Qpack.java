package net.vellano.qpack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sydavik.QuicException;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;

/**
 * QPACK field section codec (RFC 9204) restricted to the <b>static table</b>.
 *
 * <p>The dynamic table has capacity zero, so this codec never emits instructions on the encoder and
 * decoder streams. Every field line referencing the dynamic table is therefore a protocol violation.
 */
public final class Qpack {

	/**
	 * A single header field: a case-<b>insensitive</b> name and a value.
	 *
	 * <p>The codec interoperates with names exactly as a peer spells them, but as HTTP/3 forbids
	 * upper-case field names (RFC 9114 section 4.2) its own <em>encoder</em> always emits lower case,
	 * and callers should hand it lower-case names to match.
	 */
	public record Field(String name, String value) {

		@Override public String toString() {
			return this.name + ": " + this.value;
		}
	}

	/** Thrown for a malformed field section: a peer error, never a local one. */
	public static final class QpackException extends Exception {

		private static final long serialVersionUID = 1L;

		public QpackException(String message) {
			super(message);
		}
	}

	/** Upper bound on the length of a decoded string literal. */
	private static final int MAX_STRING_LENGTH = 65_536;
	/** A bound against an inflated count in a hostile field section. */
	private static final int MAX_FIELDS = 1_000;

	private Qpack() {}

	// -- Prefixed integer, RFC 7541 section 5.1 -------------------------------------------------

	/**
	 * Writes {@code value} as a prefix integer, packing {@code flags} into the bits above the prefix.
	 *
	 * <p>{@code flags} must not set any bit of the prefix itself: those carry {@code value}.
	 */
	static void writeInteger(ByteWriter w, long value, int prefixBits, int flags) {

		final int max = (1 << prefixBits) - 1;

		if (value < max) {
			w.u8(flags | (int) value);
			return;
		}

		w.u8(flags | max);

		long rest = value - max;
		while (rest >= 0x80) {
			w.u8((int) ((rest & 0x7F) | 0x80));
			rest >>>= 7;
		}
		w.u8((int) rest);
	}

	/**
	 * Reads a prefix integer, the first byte of which is still to come and whose low
	 * {@code prefixBits} bits are the start of the value.
	 */
	static long readInteger(ByteReader r, int prefixBits) throws QpackException {

		final int max = (1 << prefixBits) - 1;

		try {
			final long first = r.u8();
			if ((first & max) < max)
				return first & max;

			long value = max;
			int shift = 0;

			/* At most 10 continuation octets are accepted. */
			for (int octets = 0; octets < 10; octets++) {
				final int octet = r.u8();
				value += (long) (octet & 0x7F) << shift;
				if (value < 0)
					throw new QpackException("prefix integer overflowed");
				if ((octet & 0x80) == 0)
					return value;
				shift += 7;
			}
		} catch (QuicException e) {
			throw new QpackException("truncated prefix integer: " + e.getMessage());
		}

		throw new QpackException("prefix integer continuation longer than 10 octets");
	}

	// -- String literal, RFC 9204 section 4.1.2 -------------------------------------------------

	/** Writes a string literal, using {@code prefixBits} for its length and the flags above the bit
	 * marking the value Huffman-coded. */
	static void writeString(ByteWriter w, String text, int prefixBits, int flags) {

		final byte[] raw = text.getBytes(StandardCharsets.ISO_8859_1);
		final byte[] huffman = Huffman.encode(raw);

		final int huffmanFlag = 1 << prefixBits;

		if (huffman.length < raw.length) {
			writeInteger(w, huffman.length, prefixBits, flags | huffmanFlag);
			w.bytes(huffman);
		} else {
			writeInteger(w, raw.length, prefixBits, flags);
			w.bytes(raw);
		}
	}

	/** Reads a string literal of the same shape. */
	static String readString(ByteReader r, int prefixBits, int maxLength) throws QpackException {

		try {
			final boolean huffman = (r.peek() & (1 << prefixBits)) != 0;
			final long length = readInteger(r, prefixBits);

			if (length > maxLength)
				throw new QpackException("string literal of " + length + " bytes exceeds the "
						+ maxLength + "-byte limit");
			if (length > r.remaining())
				throw new QpackException("string literal of " + length + " bytes with only "
						+ r.remaining() + " remaining");

			final byte[] raw = r.bytes((int) length);
			final byte[] decoded = huffman ? Huffman.decode(raw) : raw;

			return new String(decoded, StandardCharsets.ISO_8859_1);
		} catch (QuicException e) {
			throw new QpackException("truncated string literal: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new QpackException("invalid Huffman string: " + e.getMessage());
		}
	}

	// -- Field section, RFC 9204 section 4.5 ----------------------------------------------------

	/** Encodes a field section, preferring indexed static-table lines and literals otherwise. */
	public static byte[] encode(List<Field> fields) {

		final ByteWriter w = new ByteWriter(256);

		/* Required Insert Count and Base: both 0, since the dynamic table is empty (RFC 9204
		 * section 4.5.1). */
		writeInteger(w, 0, 8, 0);
		writeInteger(w, 0, 7, 0);

		for (Field field : fields) {

			final String name = field.name().toLowerCase(Locale.ROOT);
			final String value = field.value();

			final int exact = StaticTable.findExact(name, value);
			if (exact >= 0) {
				writeInteger(w, exact, 6, 0b11_000000);	// indexed, static
				continue;
			}

			final int byName = StaticTable.findName(name);
			if (byName >= 0) {
				writeInteger(w, byName, 4, 0b0101_0000);	// literal with name reference, static
				writeString(w, value, 7, 0);
				continue;
			}

			writeString(w, name, 3, 0b0010_0000);	// literal with literal name
			writeString(w, value, 7, 0);
		}

		return w.toByteArray();
	}

	/** Decodes a field section, refusing every reference into the dynamic table because this
	 * implementation advertised its capacity as zero. */
	public static List<Field> decode(byte[] encoded) throws QpackException {

		final ByteReader r = new ByteReader(encoded);

		final long requiredInsertCount = readInteger(r, 8);
		if (requiredInsertCount != 0)
			throw new QpackException("Required Insert Count is " + requiredInsertCount
					+ " but a zero dynamic table capacity was advertised");

		/* The Base's sign and delta are meaningless without a dynamic table. */
		readInteger(r, 7);

		final List<Field> fields = new ArrayList<>();

		while (r.hasRemaining()) {

			if (fields.size() >= MAX_FIELDS)
				throw new QpackException("field section has more than " + MAX_FIELDS + " fields");

			fields.add(readField(r));
		}

		return fields;
	}

	private static Field readField(ByteReader r) throws QpackException {

		final int first;
		try {
			first = r.peek();
		} catch (QuicException e) {
			throw new QpackException("truncated field line");
		}

		/* 1 T index... : indexed field line. */
		if ((first & 0x80) != 0) {
			final boolean staticTable = (first & 0x40) != 0;
			final long index = readInteger(r, 6);

			if (!staticTable)
				throw dynamicNotSupported("indexed field line");

			return staticEntry(index);
		}

		/* 0 1 N T nameIndex... : literal with name reference. */
		if ((first & 0xC0) == 0x40) {
			final boolean staticTable = (first & 0x10) != 0;
			final long index = readInteger(r, 4);

			if (!staticTable)
				throw dynamicNotSupported("literal field line name reference");

			final String name = staticEntry(index).name();
			final String value = readString(r, 7, MAX_STRING_LENGTH);

			return new Field(name, value);
		}

		/* 0 0 1 N H nameLen... : literal with literal name. */
		if ((first & 0xE0) == 0x20) {
			final String name = readString(r, 3, MAX_STRING_LENGTH);
			final String value = readString(r, 7, MAX_STRING_LENGTH);
			return new Field(name, value);
		}

		/* 0 0 0 1 index... : indexed field line with post-base index - dynamic only. */
		if ((first & 0xF0) == 0x10)
			throw dynamicNotSupported("indexed field line with post-base index");

		/* 0 0 0 0 N index... : literal with post-base name reference - dynamic only. */
		throw dynamicNotSupported("literal field line with post-base name reference");
	}

	private static Field staticEntry(long index) throws QpackException {

		if (index > Integer.MAX_VALUE || !StaticTable.isValidIndex((int) index))
			throw new QpackException("static table index " + index + " is out of range");

		final StaticTable.Entry entry = StaticTable.get((int) index);
		return new Field(entry.name(), entry.value());
	}

	private static QpackException dynamicNotSupported(String what) {
		return new QpackException(what + " references the dynamic table, but this endpoint advertised"
				+ " a capacity of zero, which forbids it (RFC 9204 section 3.2.2)");
	}
}
