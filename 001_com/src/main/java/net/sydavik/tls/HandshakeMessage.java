package net.sydavik.tls;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * The TLS handshake messages as they appear in QUIC CRYPTO frames (RFC 9000, 7; RFC 8446, 4): a one-byte message
 * type, a three-byte length and the body.
 *
 * <p>Messages carry the bytes they were read from (or the encoding they produce), because the key schedule
 * hash needs the exact encoding of every message.</p>
 *
 * @formatter:off
 */
public sealed interface HandshakeMessage
{
	int type();

	/**
	 * The complete encoding of the message, including the type and length fields.
	 */
	byte[] encoded();

	/**
	 * Frames a message body with the message header (RFC 8446, 4).
	 */
	static byte[] frame (int type, byte[] body)
	{
		return new ByteWriter(body.length + 4).u8(type).u24(body.length).bytes(body).toByteArray();
	}

	record ClientHello (byte[] random, byte[] legacySessionId, List<CipherSuite> cipherSuites,
	                    List<Extension> extensions, byte[] encoded) implements HandshakeMessage
	{
		@Override
		public int type()
		{
			return 1;
		}

		public static ClientHello create (SecureRandom rng, List<CipherSuite> suites, List<Extension> extensions)
		{
			final byte[] random = new byte[32];
			rng.nextBytes(random);

			final ByteWriter w = new ByteWriter(512);
			w.u16(771);
			w.bytes(random);
			w.u8(0); // empty legacy session id
			w.u16(2 * suites.size());
			for (final var suite : suites)
				w.u16(suite.code());
			w.u8(1).u8(0); // compression methods: null only
			Extension.writeList(w, extensions);

			final byte[] encoded = frame(1, w.toByteArray());
			return new ClientHello(random, Bytes.EMPTY, suites, extensions, encoded);
		}

		static ClientHello read (ByteReader r, byte[] encoded) throws QuicException
		{
			r.u16(); // legacy version
			final byte[] random = r.bytes(32);
			final byte[] sessionId = r.bytes(r.u8());
			final int suitesLength = r.u16();
			if ((suitesLength & 1) != 0)
				throw decodeError("cipher suite list has an odd length");
			final var suiteReader = r.slice(suitesLength);
			final List<CipherSuite> suites = new ArrayList<>();
			while (suiteReader.hasRemaining()) {
				final var suite = CipherSuite.fromCode(suiteReader.u16());
				if (suite != null)
					suites.add(suite);
			}
			r.skip(r.u8()); // compression methods
			final var extensions = Extension.readList(r);
			return new ClientHello(random, sessionId, suites, extensions, encoded);
		}
	}

	record ServerHello (byte[] random, byte[] legacySessionIdEcho, CipherSuite cipherSuite, List<Extension> extensions,
	                    byte[] encoded) implements HandshakeMessage
	{
		/** The RFC 8446, 4.1.3 value identifying a HelloRetryRequest. */
		public static final byte[] HELLO_RETRY_REQUEST_RANDOM = Bytes.fromHex(
			"cf21ad74e59a6111be1d8c021e65b891c2a211167abb8c5e079e09e2c8a8339c");

		@Override
		public int type()
		{
			return 2;
		}

		public boolean isHelloRetryRequest()
		{
			return Bytes.constantTimeEquals(random, HELLO_RETRY_REQUEST_RANDOM);
		}

		public static ServerHello create (SecureRandom rng, CipherSuite suite, byte[] legacySessionIdEcho,
		                                  List<Extension> extensions)
		{
			final byte[] random = new byte[32];
			rng.nextBytes(random);

			final ByteWriter w = new ByteWriter(256);
			w.u16(771);
			w.bytes(random);
			w.u8(legacySessionIdEcho.length).bytes(legacySessionIdEcho);
			w.u16(suite.code());
			w.u8(0); // compression method: null
			Extension.writeList(w, extensions);

			final byte[] encoded = frame(2, w.toByteArray());
			return new ServerHello(random, legacySessionIdEcho, suite, extensions, encoded);
		}

		static ServerHello read (ByteReader r, byte[] encoded) throws QuicException
		{
			r.u16(); // legacy version
			final byte[] random = r.bytes(32);
			final byte[] sessionIdEcho = r.bytes(r.u8());
			final int suiteCode = r.u16();
			final var suite = CipherSuite.fromCode(suiteCode);
			if (suite == null)
				throw new QuicException(TransportError.cryptoError(47), 0L,
					String.format("server selected unsupported cipher suite 0x%04x", suiteCode), null);
			r.u8(); // compression method
			final var extensions = Extension.readList(r);
			return new ServerHello(random, sessionIdEcho, suite, extensions, encoded);
		}
	}

	record EncryptedExtensions (List<Extension> extensions, byte[] encoded) implements HandshakeMessage
	{
		@Override
		public int type()
		{
			return 8;
		}

		public static EncryptedExtensions create (List<Extension> extensions)
		{
			final ByteWriter w = new ByteWriter(256);
			Extension.writeList(w, extensions);
			return new EncryptedExtensions(extensions,
				frame(8, w.toByteArray()));
		}

		static EncryptedExtensions read (ByteReader r, byte[] encoded) throws QuicException
		{
			return new EncryptedExtensions(Extension.readList(r), encoded);
		}
	}

	record Certificate (byte[] requestContext, List<byte[]> certificates, byte[] encoded) implements HandshakeMessage
	{
		@Override
		public int type()
		{
			return 11;
		}

		/**
		 * Encodes a Certificate message carrying the given DER encoded certificates, each with an empty
		 * extension list (RFC 8446, 4.4.2).
		 */
		public static Certificate create (List<byte[]> derCertificates)
		{
			final ByteWriter list = new ByteWriter(2048);
			for (final var der : derCertificates) {
				list.u24(der.length).bytes(der);
				list.u16(0); // empty certificate extensions
			}
			final byte[] listBytes = list.toByteArray();

			final ByteWriter w = new ByteWriter(listBytes.length + 8);
			w.u8(0); // empty certificate_request_context
			w.u24(listBytes.length).bytes(listBytes);
			return new Certificate(Bytes.EMPTY, derCertificates,
				frame(11, w.toByteArray()));
		}

		static Certificate read (ByteReader r, byte[] encoded) throws QuicException
		{
			final byte[] context = r.bytes(r.u8());
			final var list = r.slice(r.u24());
			final List<byte[]> certificates = new ArrayList<>();
			while (list.hasRemaining()) {
				certificates.add(list.bytes(list.u24()));
				list.skip(list.u16()); // certificate extensions are ignored
			}
			return new Certificate(context, certificates, encoded);
		}
	}

	record CertificateVerify (int signatureScheme, byte[] signature, byte[] encoded) implements HandshakeMessage
	{
		@Override
		public int type()
		{
			return 15;
		}

		public static CertificateVerify create (int scheme, byte[] signature)
		{
			final ByteWriter w = new ByteWriter(signature.length + 4);
			w.u16(scheme).u16(signature.length).bytes(signature);
			return new CertificateVerify(scheme, signature,
				frame(15, w.toByteArray()));
		}

		static CertificateVerify read (ByteReader r, byte[] encoded) throws QuicException
		{
			final int scheme = r.u16();
			return new CertificateVerify(scheme, r.bytes(r.u16()), encoded);
		}

		/**
		 * The content that is signed by CertificateVerify (RFC 8446, 4.4.3).
		 *
		 * @param context        The context string.
		 * @param transcriptHash The hash of the handshake messages up to and including the Certificate message.
		 */
		public static byte[] signatureInput (String context, byte[] transcriptHash)
		{
			final byte[] contextBytes = context.getBytes(StandardCharsets.US_ASCII);
			return new ByteWriter(64 + contextBytes.length + 1 + transcriptHash.length)
				.bytes(TlsConstants.SIGNATURE_PREFIX)
				.bytes(contextBytes)
				.u8(0)
				.bytes(transcriptHash)
				.toByteArray();
		}
	}

	record Finished (byte[] verifyData, byte[] encoded) implements HandshakeMessage
	{
		@Override
		public int type()
		{
			return 20;
		}

		public static Finished create (byte[] verifyData)
		{
			return new Finished(verifyData, frame(20, verifyData));
		}

		static Finished read (ByteReader r, byte[] encoded) throws QuicException
		{
			return new Finished(r.rest(), encoded);
		}
	}

	/**
	 * The TLS 1.3 NewSessionTicket message (RFC 8446, 4.6.1) as sent in the QUIC CRYPTO stream (RFC 9001, 4.1).
	 *
	 * @param lifetimeSeconds The validity period of the ticket.
	 * @param ageAdd The obfuscated value added to the ticket age (RFC 8446, 4.2.11).
	 * @param nonce The per-ticket nonce, used to derive the PSK from the resumption master secret.
	 * @param ticket The opaque ticket.
	 * @param extensions The ticket extensions (e.g. early data limits).
	 */
	record NewSessionTicket (long lifetimeSeconds, long ageAdd, byte[] nonce, byte[] ticket,
	                         List<Extension> extensions, byte[] encoded) implements HandshakeMessage
	{
		@Override
		public int type()
		{
			return 4;
		}

		public static NewSessionTicket create (long lifetimeSeconds, long ageAdd, byte[] nonce, byte[] ticket,
		                                       List<Extension> extensions)
		{
			final ByteWriter w = new ByteWriter(ticket.length + 64);
			w.u32(lifetimeSeconds).u32(ageAdd);
			w.u8(nonce.length).bytes(nonce);
			w.u16(ticket.length).bytes(ticket);
			Extension.writeList(w, extensions);
			return new NewSessionTicket(lifetimeSeconds, ageAdd, nonce, ticket, extensions,
				frame(4, w.toByteArray()));
		}

		static NewSessionTicket read (ByteReader r, byte[] encoded) throws QuicException
		{
			final long lifetime = r.u32();
			final long ageAdd = r.u32();
			final byte[] nonce = r.bytes(r.u8());
			final byte[] ticket = r.bytes(r.u16());
			final var extensions = Extension.readList(r);
			return new NewSessionTicket(lifetime, ageAdd, nonce, ticket, extensions, encoded);
		}
	}

	/**
	 * A message of an unknown type, which is kept so that the transcript can be maintained.
	 */
	record Unknown (int type, byte[] body, byte[] encoded) implements HandshakeMessage
	{}

	/**
	 * Reads one handshake message from the reader, or returns null if the reader does not contain a complete
	 * message (CRYPTO data may arrive in pieces).
	 */
	static HandshakeMessage read (ByteReader r) throws QuicException
	{
		if (r.remaining() < 4)
			return null;
		final int start = r.offset();
		final int type = r.u8();
		final int length = r.u24();
		if (r.remaining() < length) {
			r.seek(start); // not yet complete
			return null;
		}
		final byte[] encoded = Bytes.slice(r.array(), start, 4 + length);
		final var body = r.slice(length);
		return switch (type) {
			case 1 -> ClientHello.read(body, encoded);
			case 2 -> ServerHello.read(body, encoded);
			case 8 -> EncryptedExtensions.read(body, encoded);
			case 11 -> Certificate.read(body, encoded);
			case 15 -> CertificateVerify.read(body, encoded);
			case 20 -> Finished.read(body, encoded);
			case 4 -> NewSessionTicket.read(body, encoded);
			default -> new Unknown(type, body.rest(), encoded);
		};
	}

	private static QuicException decodeError (String message)
	{
		return new QuicException(TransportError.cryptoError(50), 0L, message, null);
	}
}
