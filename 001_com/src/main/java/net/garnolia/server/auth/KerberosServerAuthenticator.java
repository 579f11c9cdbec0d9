package net.garnolia.server.auth;

import java.util.Arrays;
import java.util.function.Function;

import net.garnolia.client.auth.GssKeys;
import net.garnolia.client.auth.spnego.Oids;
import net.garnolia.client.util.SmbLog;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

/**
 * The acceptor side of Kerberos: drives a GSS acceptor context over the
 * client's tokens, maps the authenticated initiator to an
 * {@link SmbUserRegistry} account, and hands back the session key and the
 * acceptor's reply token.
 *
 * <p>A principal with no mapping in the registry is refused, and so is a
 * logon whose session key cannot be read from the context or is not 16 or 32
 * bytes long.
 *
 * @see GssKeys
 */
public final class KerberosServerAuthenticator implements SmbServerAuthenticator {
	private static final SmbLog LOG = SmbLog.of(KerberosServerAuthenticator.class);
	/** NTSTATUS STATUS_INVALID_PARAMETER. */
	private static final int STATUS_INVALID_PARAMETER = 0xC000000D;
	/** NTSTATUS STATUS_LOGON_FAILURE. */
	private static final int STATUS_LOGON_FAILURE = 0xC000006D;
	/** Kerberos v5, {@code 1.2.840.113554.1.2.2}. */
	private static final byte[] KRB5_OID = Oids.encoded("1.2.840.113554.1.2.2");
	/** The Microsoft {@code 1.2.840.48018.1.2.2} label for Kerberos v5. */
	private static final byte[] MS_KRB5_OID = Oids.encoded("1.2.840.48018.1.2.2");
	/** Only the first sixteen bytes of a token are searched for the OID. */
	private static final int OID_SEARCH_LIMIT = 16;
	/** The largest token accepted. */
	private static final int MAX_TOKEN = 128 * 1024;

	/** The acceptor credential, or {@code null} when a context was handed in. */
	private final GSSCredential credential;
	private final SmbUserRegistry users;
	private final Function<GSSContext, byte[]> keySource;
	private GSSContext context;
	private byte[] sessionKey;
	private String clientPrincipal;
	private boolean established;

	/**
	 * An authenticator that creates its acceptor context on first use.
	 *
	 * @param credential the acceptor credential
	 * @param users      the server's account registry
	 */
	public KerberosServerAuthenticator(GSSCredential credential, SmbUserRegistry users) {
		if (credential == null) {
			throw new IllegalArgumentException("credential == null");
		}
		if (users == null) {
			throw new IllegalArgumentException("users == null");
		}
		this.credential = credential;
		this.users = users;
		this.keySource = GssKeys::sessionKey;
	}

	/** An authenticator over a ready-made context and key source. */
	KerberosServerAuthenticator(GSSContext context, SmbUserRegistry users,
			Function<GSSContext, byte[]> keySource) {
		if (context == null) {
			throw new IllegalArgumentException("context == null");
		}
		if (users == null) {
			throw new IllegalArgumentException("users == null");
		}
		if (keySource == null) {
			throw new IllegalArgumentException("keySource == null");
		}
		this.credential = null;
		this.context = context;
		this.users = users;
		this.keySource = keySource;
	}

	@Override
	public SmbAuthResult accept(byte[] token) {
		try {
			if (token == null || token.length == 0) {
				return SmbAuthResult.failure(STATUS_INVALID_PARAMETER,
						"the Kerberos security buffer is empty");
			}
			if (token.length > MAX_TOKEN) {
				return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "the Kerberos token is "
						+ token.length + " bytes, past the " + MAX_TOKEN + "-byte ceiling");
			}
			if (established) {
				return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
						"another Kerberos token arrived after the context was established");
			}

			byte[] out = relabel(token);
			GSSContext ctx = context();
			byte[] reply = ctx.acceptSecContext(out, 0, out.length);
			if (!ctx.isEstablished()) {
				return SmbAuthResult.challenge(reply);
			}
			established = true;
			return complete(reply);
		} catch (GSSException e) {
			LOG.debug("the Kerberos acceptor refused a token: {0}", e.toString());
			return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
					"the Kerberos token was not accepted: " + e.getMessage());
		} catch (RuntimeException e) {
			// GSS may throw these for a token it cannot parse.
			LOG.debug("the Kerberos acceptor rejected a malformed token: {0}", String.valueOf(e));
			return SmbAuthResult.failure(STATUS_INVALID_PARAMETER, "malformed Kerberos token: " + e);
		}
	}

	/**
	 * Turns an established context into the authentication result, or the
	 * failure to grant it.
	 *
	 * <p>The session key is read and checked before the principal is looked up
	 * in the registry; a refused key is zeroed.
	 */
	private SmbAuthResult complete(byte[] reply) throws GSSException {
		GSSName src = context.getSrcName();
		this.clientPrincipal = src == null ? null : src.toString();
		if (clientPrincipal == null || clientPrincipal.isEmpty()) {
			return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
					"the established Kerberos context names no initiator");
		}

		byte[] key = keySource.apply(context);
		if (key == null || key.length == 0) {
			LOG.warn("refusing the Kerberos logon for {0}: no session key could be read from the GSS context,"
					+ " so nothing could sign the session. That inquiry lives in the optional"
					+ " jdk.security.jgss module; a runtime built without it cannot serve Kerberos SMB.",
					clientPrincipal);
			return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
					"no Kerberos session key is available for " + clientPrincipal);
		}
		if (key.length != 16 && key.length != 32) {
			Arrays.fill(key, (byte) 0);
			return SmbAuthResult.failure(STATUS_LOGON_FAILURE, "the Kerberos session key for "
					+ clientPrincipal + " is " + key.length + " bytes; SMB 3 can use 16 or 32");
		}

		SmbPrincipal who = users.kerberosPrincipal(clientPrincipal);
		if (who == null) {
			Arrays.fill(key, (byte) 0);
			LOG.debug("refusing the Kerberos logon: no account is mapped to {0}", clientPrincipal);
			return SmbAuthResult.failure(STATUS_LOGON_FAILURE,
					"no account is mapped to the Kerberos principal " + clientPrincipal);
		}

		this.sessionKey = key;
		return SmbAuthResult.success(who, key, reply);
	}

	/**
	 * Produces a MIC over {@code message} from the established context, or
	 * {@code null} when no MIC can be made.
	 */
	public byte[] mic(byte[] message) {
		if (message == null || !established || context == null) {
			return null;
		}
		try {
			return context.getMIC(message, 0, message.length, new MessageProp(0, true));
		} catch (GSSException | RuntimeException e) {
			LOG.debug("the Kerberos context could not produce a MIC: {0}", e.toString());
			return null;
		}
	}

	/**
	 * Verifies the client's mechListMIC over {@code message} with the
	 * established context.
	 */
	public boolean verifyMic(byte[] message, byte[] mic) {
		if (message == null || mic == null || !established || context == null) {
			return false;
		}
		try {
			context.verifyMIC(mic, 0, mic.length, message, 0, message.length, new MessageProp(0, true));
			return true;
		} catch (GSSException | RuntimeException e) {
			LOG.debug("the Kerberos mechListMIC did not verify: {0}", e.toString());
			return false;
		}
	}

	/** A copy of the session key, or {@code null} before a successful logon. */
	public byte[] sessionKey() {
		return sessionKey == null ? null : sessionKey.clone();
	}

	/** The authenticated initiator, once established. */
	public String clientPrincipal() {
		return clientPrincipal;
	}

	/** Zeroes the key and disposes the context. */
	@Override
	public void close() {
		if (sessionKey != null) {
			Arrays.fill(sessionKey, (byte) 0);
			sessionKey = null;
		}
		GSSContext ctx = this.context;
		this.context = null;
		if (ctx == null) {
			return;
		}
		try {
			ctx.dispose();
		} catch (GSSException | RuntimeException e) {
			LOG.debug("disposing the Kerberos context failed: {0}", e.toString());
		}
	}

	/** The acceptor context, created on the first token. */
	private GSSContext context() throws GSSException {
		GSSContext ctx = context;
		if (ctx == null) {
			ctx = GSSManager.getInstance().createContext(credential);
			context = ctx;
		}
		return ctx;
	}

	/**
	 * Returns a copy of the token with a {@code 1.2.840.48018.1.2.2} OID near
	 * its start rewritten to {@code 1.2.840.113554.1.2.2}, or the token itself
	 * when that OID is not found.
	 */
	private static byte[] relabel(byte[] token) {
		int at = indexOf(token, MS_KRB5_OID);
		if (at < 0) {
			return token;
		}
		byte[] fixed = token.clone();
		System.arraycopy(KRB5_OID, 0, fixed, at, KRB5_OID.length);
		LOG.debug("relabelled an MS-KRB5 token as Kerberos v5, OID at offset {0}", at);
		return fixed;
	}

	/**
	 * Finds {@code needle} within the first {@code OID_SEARCH_LIMIT} bytes of
	 * {@code haystack}, or returns -1.
	 */
	private static int indexOf(byte[] haystack, byte[] needle) {
		for (int i = 0, last = Math.min(haystack.length, OID_SEARCH_LIMIT) - needle.length; i <= last; i++) {
			int j = 0;
			while (j < needle.length && haystack[i + j] == needle[j]) {
				j++;
			}
			if (j == needle.length) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public String toString() {
		String state = established ? "established for " + clientPrincipal
				: context == null ? "not started" : "in progress";
		return "KerberosServerAuthenticator[" + state + "]";
	}
}
