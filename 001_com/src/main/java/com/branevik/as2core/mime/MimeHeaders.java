/*
 * Keeps header fields in a list, in arrival or insertion order. Lookups by name compare
 * case-insensitively in ASCII. Parsed instances also hold the block's raw bytes, and every method
 * that changes the list clears rawBlock, so a non-null rawBlock means the list still matches those
 * bytes. toBytes rebuilds the block from names and values alone, so folding and the original
 * spacing are not reproduced. contentType and transferEncoding read the two fields that carry body
 * structure.
 */
package com.branevik.as2core.mime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of header fields with case-insensitive lookup.
 *
 * <p>
 * Parsed fields keep their unfolded value and the raw bytes they arrived as,
 * and the whole parsed block is kept in {@link #rawBlock()} until the fields
 * are changed. Serialized fields are written as one CRLF line each.
 */
public final class MimeHeaders implements Iterable<MimeHeaders.Field> {
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";

	/**
	 * One field: the name and unfolded value, plus the raw bytes, folding
	 * line breaks included, for a parsed field ({@code null} for a field
	 * added by the caller).
	 */
	public record Field(String name, String value, byte[] raw) {
		public Field {
			Objects.requireNonNull(name, "name");
			Objects.requireNonNull(value, "value");
			// Defensive copy.
			raw = raw == null ? null : raw.clone();
		}

		/** A fresh copy of the raw bytes. */
		public byte[] raw(){
			return raw == null ? null : raw.clone();
		}

		/**
		 * Needed because a record's generated equals compares array components by reference.
		 */
		@Override
		public boolean equals(Object o){
			return o instanceof Field f && name.equals(f.name) && value.equals(f.value)
					&& Arrays.equals(raw, f.raw);
		}

		@Override
		public int hashCode(){
			// Uses Arrays.hashCode so the hash agrees with the content-based equals.
			return Objects.hash(name, value, Arrays.hashCode(raw));
		}

		@Override
		public String toString(){
			return name + ": " + value;
		}
	}

	private final List<Field> fields = new ArrayList<>();
	/**
	 * null marks a set that was built by a caller or changed after parsing.
	 */
	private byte[] rawBlock;

	/** An empty set for the caller to build. */
	public MimeHeaders(){
	}

	/** For {@link HeaderParser}; see {@link #rawBlock()}. */
	MimeHeaders(List<Field> parsed, byte[] rawBlock){
		// The parsed list is copied into this object's own list, and the raw block is kept as
		// passed; HeaderParser passes a fresh array.
		fields.addAll(parsed);
		this.rawBlock = rawBlock;
	}

	/**
	 * Appends a field.
	 *
	 * @throws IllegalArgumentException for a name that is not a token, or a
	 *             value with CR, LF or NUL
	 */
	public MimeHeaders add(String name, String value){
		checkField(name, value);
		fields.add(new Field(name, value, null));
		rawBlock = null;
		return this;
	}

	/** Replaces every field of the name with one, keeping the first's position. */
	public MimeHeaders set(String name, String value){
		checkField(name, value);
		final var f = new Field(name, value, null);
		int first = -1;
		// Decrementing i after a removal keeps the index on the element that shifted down. [A, b,
		// a] with set("a", "x") replaces index 0 and removes the last entry, leaving [x, b].
		for(int i = 0; i < fields.size(); i++){
			if(MimeChars.equalsIgnoreCaseAscii(fields.get(i).name(), name)){
				if(first < 0){
					first = i;
					fields.set(i, f);
				}else{
					fields.remove(i--);
				}
			}
		}
		if(first < 0)
			fields.add(f);
		rawBlock = null;
		return this;
	}

	public MimeHeaders remove(String name){
		Objects.requireNonNull(name, "name");
		// removeIf reports whether anything matched, so removing an absent name keeps the raw
		// block.
		if(fields.removeIf(f -> MimeChars.equalsIgnoreCaseAscii(f.name(), name)))
			rawBlock = null;
		return this;
	}

	/** The first field of the name, or {@code null} — when there are several the first wins. */
	public String get(String name){
		Objects.requireNonNull(name, "name");
		for(final var f : fields)
			if(MimeChars.equalsIgnoreCaseAscii(f.name(), name))
				return f.value();
		return null;
	}

	/** Every field of the name, in order. */
	public List<String> getAll(String name){
		Objects.requireNonNull(name, "name");
		final var out = new ArrayList<String>();
		for(final var f : fields)
			if(MimeChars.equalsIgnoreCaseAscii(f.name(), name))
				out.add(f.value());
		return Collections.unmodifiableList(out);
	}

	public List<Field> fields(){
		// A snapshot: later changes to this set do not show in the returned list.
		return List.copyOf(fields);
	}

	public boolean isEmpty(){
		return fields.isEmpty();
	}

	/**
	 * A copy of the exact bytes these fields were parsed from (the ending
	 * empty line included, when there was one), or {@code null} for a set
	 * that was built or changed after parsing.
	 */
	public byte[] rawBlock(){
		return rawBlock == null ? null : rawBlock.clone();
	}

	/** Writes the fields as one CRLF line each, then the empty line that ends the block. */
	public void writeTo(OutputStream out) throws IOException{
		out.write(toBytes());
	}

	public byte[] toBytes(){
		final var bos = new ByteArrayOutputStream(64 + fields.size() * 48);
		for(final var f : fields){
			final byte[] n = f.name().getBytes(StandardCharsets.UTF_8);
			// checkField has rejected CR, LF and NUL, so each field stays on one line; non-ASCII
			// text is written as UTF-8.
			final byte[] v = f.value().getBytes(StandardCharsets.UTF_8);
			bos.write(n, 0, n.length);
			bos.write(':');
			bos.write(' ');
			bos.write(v, 0, v.length);
			bos.write('\r');
			bos.write('\n');
		}
		// An empty set serializes to just this CRLF.
		bos.write('\r');
		bos.write('\n');
		return bos.toByteArray();
	}

	/**
	 * Every Content-Type field must parse and agree; conflicting fields are an
	 * error.
	 *
	 * @return {@code null} when there is no Content-Type field
	 */
	public ContentType contentType() throws MimeException{
		final var all = getAll(CONTENT_TYPE);
		if(all.isEmpty())
			return null;
		// Every field is parsed, so a malformed later field throws even when the first one parses.
		// Agreement is decided by ContentType.equals.
		final var first = ContentType.parse(all.get(0));
		for(int i = 1; i < all.size(); i++)
			if(!ContentType.parse(all.get(i)).equals(first))
				throw new MimeException("conflicting Content-Type header fields");
		return first;
	}

	/** The Content-Transfer-Encoding, trimmed and lowercased, or {@code null} when absent. */
	public String transferEncoding(){
		final var v = get(CONTENT_TRANSFER_ENCODING);
		// Uses String.trim and then MimeChars.lower, so " Base64 " is returned as lower-cased
		// "base64".
		return v == null ? null : MimeChars.lower(v.trim());
	}

	@Override
	public Iterator<Field> iterator(){
		// Wrapped so the iterator's remove cannot bypass the rawBlock reset; it throws
		// UnsupportedOperationException.
		return Collections.unmodifiableList(fields).iterator();
	}

	@Override
	public String toString(){
		return new String(toBytes(), StandardCharsets.UTF_8);
	}

	private static void checkField(String name, String value){
		// The name is checked first, so a non-token name fails before the value is looked at, even
		// when the value is null.
		if(!MimeChars.isToken(name))
			throw new IllegalArgumentException("header name is not a token: " + name);
		Objects.requireNonNull(value, "value");
		for(int i = 0; i < value.length(); i++){
			final char c = value.charAt(i);
			if(c == '\r' || c == '\n' || c == '\0')
				throw new IllegalArgumentException(
						"header value of " + name + " contains CR, LF or NUL");
		}
	}
}
