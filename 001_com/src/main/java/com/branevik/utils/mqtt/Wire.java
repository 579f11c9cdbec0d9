package com.branevik.utils.mqtt;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The MQTT v5.0 wire format: fixed header, variable byte integers, strings,
 * binary data and properties. */
final class Wire {
	private Wire() {
	}

	/** One control packet as read: its type, the flags of the fixed header, and
	 * everything after the remaining length. */
	static final class Packet {
		final int type;
		final int flags;
		final byte[] body;

		Packet(int type, int flags, byte[] body) {
			this.type = type;
			this.flags = flags;
			this.body = body;
		}
	}

	static byte[] packet(int type, int flags, byte[] body) {
		ByteArrayOutputStream b = new ByteArrayOutputStream(body.length + 5);
		b.write(type << 4 | flags & 15);
		varInt(b, body.length);
		b.writeBytes(body);
		return b.toByteArray();
	}

	/** Reads one packet, or returns {@code null} at the end of the stream
	 * before one began. A read timeout is passed on only while no packet has
	 * begun. {@code max} is the largest packet accepted, 0 for no limit. */
	static Packet read(InputStream in, long max) throws IOException {
		int first = in.read();
		if (first < 0)
			return null;
		long len = 0;
		int size = 1;
		for (int shift = 0;; shift += 7) {
			if (shift > 21)
				throw new IOException("malformed remaining length");
			int c = next(in);
			size++;
			len |= (long) (c & 127) << shift;
			if ((c & 128) == 0)
				break;
		}
		if (max > 0 && len + size > max)
			throw new IOException("a packet of " + (len + size) + " bytes is larger than the maximum packet size " + max);
		byte[] body = new byte[(int) len];
		int off = 0;
		while (off < body.length) {
			int n;
			try {
				n = in.read(body, off, body.length - off);
			}
			catch (SocketTimeoutException e) {
				continue;
			}
			if (n < 0)
				throw new EOFException("the connection ended inside a packet");
			off += n;
		}
		return new Packet(first >>> 4, first & 15, body);
	}

	private static int next(InputStream in) throws IOException {
		while (true) {
			try {
				int c = in.read();
				if (c < 0)
					throw new EOFException("the connection ended inside a packet");
				return c;
			}
			catch (SocketTimeoutException e) {
				// a packet has begun: wait for the rest of it
			}
		}
	}

	static void varInt(ByteArrayOutputStream b, long v) {
		do {
			int c = (int) (v & 127);
			v >>>= 7;
			b.write(v > 0 ? c | 128 : c);
		} while (v > 0);
	}

	static void two(ByteArrayOutputStream b, int v) {
		b.write(v >>> 8 & 255);
		b.write(v & 255);
	}

	static void four(ByteArrayOutputStream b, long v) {
		two(b, (int) (v >>> 16 & 0xffff));
		two(b, (int) (v & 0xffff));
	}

	static void string(ByteArrayOutputStream b, String s) {
		binary(b, utf8(s));
	}

	static void binary(ByteArrayOutputStream b, byte[] data) {
		if (data.length > 65535)
			throw new IllegalArgumentException("an MQTT string or binary field is at most 65535 bytes");
		two(b, data.length);
		b.writeBytes(data);
	}

	/** Writes the property length and then each {id, value} in the form its
	 * identifier has. */
	static void properties(ByteArrayOutputStream b, List<Object[]> props) {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		for (Object[] e : props) {
			int id = ((Number) e[0]).intValue();
			Object v = e[1];
			varInt(p, id);
			switch (kind(id)) {
			case 1:
				p.write(((Number) v).intValue());
				break;
			case 2:
				two(p, ((Number) v).intValue());
				break;
			case 4:
				four(p, ((Number) v).longValue());
				break;
			case 'v':
				varInt(p, ((Number) v).longValue());
				break;
			case 's':
				string(p, (String) v);
				break;
			case 'b':
				binary(p, (byte[]) v);
				break;
			case 'p':
				string(p, ((String[]) v)[0]);
				string(p, ((String[]) v)[1]);
				break;
			default:
				throw new IllegalArgumentException("unknown MQTT property " + id);
			}
		}
		varInt(b, p.size());
		b.writeBytes(p.toByteArray());
	}

	/** The form of a property: 1, 2, 4 bytes, variable integer, string,
	 * binary, string pair; 0 when unknown. */
	private static int kind(int id) {
		switch (id) {
		case 1: case 23: case 25: case 36: case 37: case 40: case 41: case 42:
			return 1;
		case 19: case 33: case 34: case 35:
			return 2;
		case 2: case 17: case 24: case 39:
			return 4;
		case 11:
			return 'v';
		case 3: case 8: case 18: case 21: case 26: case 28: case 31:
			return 's';
		case 9: case 22:
			return 'b';
		case 38:
			return 'p';
		default:
			return 0;
		}
	}

	/** UTF-8 bytes of a string; fails on one that cannot be encoded (a lone
	 * surrogate). */
	static byte[] utf8(String s) {
		try {
			java.nio.ByteBuffer bb = StandardCharsets.UTF_8.newEncoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).encode(java.nio.CharBuffer.wrap(s));
			byte[] out = new byte[bb.remaining()];
			bb.get(out);
			return out;
		}
		catch (CharacterCodingException e) {
			throw new IllegalArgumentException("not encodable as UTF-8: " + e.getMessage());
		}
	}

	/** Reads the fields of a packet body in order. */
	static final class Reader {
		private final byte[] b;
		private int pos;

		Reader(byte[] b) {
			this.b = b;
		}

		boolean more() {
			return pos < b.length;
		}

		int one() throws IOException {
			need(1);
			return b[pos++] & 255;
		}

		int two() throws IOException {
			return one() << 8 | one();
		}

		long four() throws IOException {
			return (long) two() << 16 | two();
		}

		long varInt() throws IOException {
			long v = 0;
			for (int shift = 0;; shift += 7) {
				if (shift > 21)
					throw new IOException("malformed variable byte integer");
				int c = one();
				v |= (long) (c & 127) << shift;
				if ((c & 128) == 0)
					return v;
			}
		}

		byte[] binary() throws IOException {
			int n = two();
			need(n);
			byte[] out = new byte[n];
			System.arraycopy(b, pos, out, 0, n);
			pos += n;
			return out;
		}

		String string() throws IOException {
			try {
				return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.decode(java.nio.ByteBuffer.wrap(binary())).toString();
			}
			catch (CharacterCodingException e) {
				throw new IOException("malformed UTF-8 string");
			}
		}

		byte[] rest() {
			byte[] out = new byte[b.length - pos];
			System.arraycopy(b, pos, out, 0, out.length);
			pos = b.length;
			return out;
		}

		/** The properties, integers as Long, strings as String, binary as
		 * byte[], a user property as String[2] (the last one wins). */
		Map<Integer, Object> properties() throws IOException {
			long len = varInt();
			need(len);
			long end = pos + len;
			Map<Integer, Object> m = new LinkedHashMap<>();
			while (pos < end) {
				int id = (int) varInt();
				Object v;
				switch (kind(id)) {
				case 1:
					v = (long) one();
					break;
				case 2:
					v = (long) two();
					break;
				case 4:
					v = four();
					break;
				case 'v':
					v = varInt();
					break;
				case 's':
					v = string();
					break;
				case 'b':
					v = binary();
					break;
				case 'p':
					v = new String[] { string(), string() };
					break;
				default:
					throw new IOException("unknown MQTT property " + id);
				}
				m.put(id, v);
			}
			if (pos != end)
				throw new IOException("malformed properties");
			return m;
		}

		private void need(long n) throws IOException {
			if (pos + n > b.length)
				throw new IOException("truncated packet");
		}
	}
}
