package com.branevik.as2core.mime;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * The character classes and small text operations of MIME headers (RFC 2045 tokens, RFC 2231
 * attributes and extended values, RFC 5322 whitespace), all in ASCII and independent of the locale.
 */
final class MimeChars {
	private static final String TSPECIALS = "()<>@,;:\\\"/[]?=";
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private MimeChars(){
	}

	/**
	 * Decodes bytes in the named charset, replacing malformed input. A missing, unknown or
	 * unsupported charset falls back to {@link #decodeLenient}.
	 */
	static String decodeCharset(String charset, byte[] bytes){
		if(charset == null)
			return decodeLenient(bytes, 0, bytes.length);
		Charset cs;
		try{
			cs = Charset.forName(charset.trim());
		}catch(IllegalArgumentException e){
			return decodeLenient(bytes, 0, bytes.length);
		}
		return new String(bytes, cs);
	}

	/** UTF-8 when the bytes are valid UTF-8, ISO-8859-1 otherwise, so no byte is lost. */
	static String decodeLenient(byte[] b, int off, int len){
		try{
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b, off, len)).toString();
		}catch(CharacterCodingException e){
			return new String(b, off, len, StandardCharsets.ISO_8859_1);
		}
	}

	static boolean equalsIgnoreCaseAscii(String a, String b){
		if(a == null || b == null || a.length() != b.length())
			return false;
		for(int i = 0; i < a.length(); i++)
			if(lower(a.charAt(i)) != lower(b.charAt(i)))
				return false;
		return true;
	}

	/** The value of a hex digit, or -1; a byte passed as a negative int is not a digit. */
	static int hexValue(int c){
		if(c >= '0' && c <= '9')
			return c - '0';
		if(c >= 'a' && c <= 'f')
			return c - 'a' + 10;
		if(c >= 'A' && c <= 'F')
			return c - 'A' + 10;
		return -1;
	}

	/** An RFC 2231 attribute: a token without '*', '\'' or '%'. */
	static boolean isAttribute(String s){
		if(!isToken(s))
			return false;
		for(int i = 0; i < s.length(); i++){
			final char c = s.charAt(i);
			if(c == '*' || c == '\'' || c == '%')
				return false;
		}
		return true;
	}

	/** Printable US-ASCII, space included; tab and controls are not. */
	static boolean isPrintableAscii(String s){
		if(s == null)
			return false;
		for(int i = 0; i < s.length(); i++){
			final char c = s.charAt(i);
			if(c < 0x20 || c > 0x7E)
				return false;
		}
		return true;
	}

	/** A non-empty RFC 2045 token. */
	static boolean isToken(String s){
		if(s == null || s.isEmpty())
			return false;
		for(int i = 0; i < s.length(); i++)
			if(!isTokenChar(s.charAt(i)))
				return false;
		return true;
	}

	/** Any printable ASCII character except space and the tspecials. */
	static boolean isTokenChar(char c){
		return c > 0x20 && c < 0x7F && TSPECIALS.indexOf(c) < 0;
	}

	static boolean isWsp(int c){
		return c == ' ' || c == '\t';
	}

	static String lower(String s){
		final char[] a = s.toCharArray();
		for(int i = 0; i < a.length; i++)
			a[i] = lower(a[i]);
		return new String(a);
	}

	static String upper(String s){
		final char[] a = s.toCharArray();
		for(int i = 0; i < a.length; i++)
			if(a[i] >= 'a' && a[i] <= 'z')
				a[i] = (char)(a[i] - 32);
		return new String(a);
	}

	/** An RFC 2231 extended value: attribute characters as they are, every other UTF-8 byte as %XX. */
	static String percentEncodeUtf8(String s){
		final byte[] b = s.getBytes(StandardCharsets.UTF_8);
		final StringBuilder sb = new StringBuilder(b.length * 3);
		for(final byte x : b){
			final char c = (char)(x & 0xFF);
			if(c < 0x80 && isTokenChar(c) && c != '*' && c != '\'' && c != '%')
				sb.append(c);
			else
				sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xF]);
		}
		return sb.toString();
	}

	/** A quoted-string, with backslash and double quote escaped. */
	static String quote(String s){
		final StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for(int i = 0; i < s.length(); i++){
			final char c = s.charAt(i);
			if(c == '"' || c == '\\')
				sb.append('\\');
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	/** The text without leading and trailing spaces and tabs. */
	static String trimWsp(String s){
		int b = 0;
		int e = s.length();
		while(b < e && isWsp(s.charAt(b)))
			b++;
		while(e > b && isWsp(s.charAt(e - 1)))
			e--;
		return s.substring(b, e);
	}

	private static char lower(char c){
		return c >= 'A' && c <= 'Z' ? (char)(c + 32) : c;
	}
}
