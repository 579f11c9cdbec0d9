/*
 * Reads one header block into a MimeHeaders in two passes. read consumes the stream one byte at a
 * time into a growing buffer, so the stream is left exactly after the block. It records each line
 * as {start, content end, end including terminator} and stops at the empty line. toFields then
 * unfolds continuation lines and splits each field into name and value. The buffer becomes the
 * block's raw bytes, and each field keeps the raw slice of its own lines.
 */
package com.branevik.as2core.mime;

import com.branevik.as2core.LimitExceededException;
import com.branevik.as2core.Limits;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Reads a MIME header block byte by byte from a stream, enforces the size
 * limit, and splits it into fields.
 *
 * <p>
 * Lines end at LF, with or without a preceding CR; a bare CR or a NUL byte is
 * an error. The bytes of the block are kept exactly as they arrived.
 */
public final class HeaderParser {
	private HeaderParser() {
	}

	/**
	 * Reads one header block from {@code in}, stopping after its empty line.
	 * The stream is left positioned at the first byte after that line.
	 *
	 * @throws MimeException for a NUL or bare CR, a field line without a colon,
	 *             or a stream that ends before the block does
	 * @throws LimitExceededException when the block outruns
	 *             {@link Limits#maxHeaderBlockBytes()}
	 */
	public static MimeHeaders read(InputStream in, Limits limits) throws IOException {
		return read(in, limits, false);
	}

	/**
	 * As {@link #read(InputStream, Limits)}; with {@code endOfStreamEndsBlock}
	 * the end of the stream also ends the block, and the fields read so far are
	 * returned.
	 */
	static MimeHeaders read(InputStream in, Limits limits, boolean endOfStreamEndsBlock) throws IOException {
		Objects.requireNonNull(in, "in");
		final int max = limits.maxHeaderBlockBytes();
		// Starts at 1024 bytes or less and doubles up to max. The long arithmetic keeps the
		// doubling from overflowing int.
		var buf = new byte[Math.min(max, 1024)];
		int len = 0;
		int lineStart = 0;
		boolean prevCr = false;
		// Each entry holds three offsets into buf: line start, end of content without CR/LF, and
		// end after the terminator.
		final var lines = new ArrayList<int[]>();
		while(true){
			final int next = in.read();
			if(next < 0){
				// A CR followed by end of stream is a bare CR even when end of stream may end the
				// block.
				if(prevCr)
					throw new MimeException("bare CR in a header block");
				if(!endOfStreamEndsBlock)
					throw new MimeException("header block ended before the empty line");
				// An unterminated last line is kept with its content end equal to its end.
				if(len > lineStart)
					lines.add(new int[] { lineStart, len, len });
				return new MimeHeaders(toFields(buf, lines), Arrays.copyOf(buf, len));
			}
			// Checked before storing, so the whole block, terminating empty line included, must
			// fit in max bytes. With max 4, "a:b\n" fills the budget and the next byte throws.
			if(len == max)
				throw new LimitExceededException("maxHeaderBlockBytes", max);
			if(len == buf.length)
				buf = Arrays.copyOf(buf, (int) Math.min(max, buf.length * 2L));
			buf[len++] = (byte) next;
			if(next == 0)
				throw new MimeException("NUL byte in a header block");
			if(next == '\n'){
				// A bare LF ends a line just as CRLF does.
				final int contentEnd = prevCr ? len - 2 : len - 1;
				prevCr = false;
				if(contentEnd == lineStart)
					return new MimeHeaders(toFields(buf, lines), Arrays.copyOf(buf, len));
				lines.add(new int[] { lineStart, contentEnd, len });
				lineStart = len;
			}else if(prevCr){
				throw new MimeException("bare CR in a header block");
			}else{
				// Only a byte other than LF reaches here, so prevCr is true exactly when the last
				// stored byte was a CR.
				prevCr = next == '\r';
			}
		}
	}

	/**
	 * Joins folded continuation lines onto their field and splits each field
	 * at its first colon. Continuation lines before the first field are
	 * ignored.
	 */
	private static List<MimeHeaders.Field> toFields(byte[] buf, List<int[]> lines) throws MimeException {
		final var fields = new ArrayList<MimeHeaders.Field>();
		String name = null;
		int rawStart = 0;
		int rawEnd = 0;
		var value = new byte[256];
		int valueLen = 0;
		for(final var line : lines){
			final int start = line[0];
			final int contentEnd = line[1];
			// A line that opens with a space or tab continues the previous field. Empty lines
			// never reach the list, so buf[start] is always part of the line.
			if(MimeChars.isWsp(buf[start])){
				if(name != null){
					// Runs cannot accumulate past the raw block's byte budget.
					value = append(value, valueLen, buf, start, contentEnd - start);
					valueLen += contentEnd - start;
					rawEnd = line[2];
				}
				continue;
			}
			// A new field line completes the field collected so far.
			if(name != null)
				fields.add(field(name, value, valueLen, buf, rawStart, rawEnd));
			int colon = -1;
			for(int i = start; i < contentEnd; i++){
				if(buf[i] == ':'){
					colon = i;
					break;
				}
			}
			if(colon < 0)
				throw new MimeException("header line without a colon");
			int nameEnd = colon;
			// Whitespace before the colon is not part of the name: "Name :" gives "Name".
			while(nameEnd > start && MimeChars.isWsp(buf[nameEnd - 1]))
				nameEnd--;
			if(nameEnd == start)
				throw new MimeException("header line with an empty field name");
			for(int i = start; i < nameEnd; i++){
				// Name bytes must be visible ASCII, 0x21 through 0x7E; any 8-bit byte is rejected.
				final int ch = buf[i] & 0xFF;
				if(ch < 0x21 || ch > 0x7E)
					throw new MimeException("invalid character in a header field name");
			}
			name = new String(buf, start, nameEnd - start, StandardCharsets.US_ASCII);
			valueLen = 0;
			// The value starts right after the colon; leading whitespace stays until field() trims
			// it.
			value = append(value, 0, buf, colon + 1, contentEnd - colon - 1);
			valueLen = contentEnd - colon - 1;
			rawStart = start;
			rawEnd = line[2];
		}
		if(name != null)
			fields.add(field(name, value, valueLen, buf, rawStart, rawEnd));
		return fields;
	}

	private static MimeHeaders.Field field(String name, byte[] value, int valueLen, byte[] buf, int rawStart,
			int rawEnd){
		// The value is decoded with MimeChars.decodeLenient and then trimmed. The raw slice runs
		// from the field's first line to the end of its last continuation line, terminators
		// included.
		final var v = MimeChars.trimWsp(MimeChars.decodeLenient(value, 0, valueLen));
		return new MimeHeaders.Field(name, v, Arrays.copyOfRange(buf, rawStart, rawEnd));
	}

	private static byte[] append(byte[] dst, int dstLen, byte[] src, int off, int len){
		if(dstLen + len > dst.length)
			dst = Arrays.copyOf(dst, Math.max(dst.length * 2, dstLen + len));
		System.arraycopy(src, off, dst, dstLen, len);
		return dst;
	}
}
