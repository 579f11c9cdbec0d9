package com.branevik.as2core.client;

import com.branevik.as2core.http.Http11Client;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Options for the outbound client: transport, plus the optional HTTP Basic
 * credential some partners require.
 *
 * <p>
 * {@code null} Basic values mean "not configured". An immutable record with
 * {@code with*} copies.
 *
 * @param connectTimeoutMillis    connect timeout, ms; must not be negative
 * @param http                    HTTP/1.1 client options
 * @param expectContinueThreshold the body size from which the Expect handshake
 *                                is used; default
 *                                {@link #DEFAULT_EXPECT_CONTINUE_THRESHOLD}
 * @param basicUser               the HTTP Basic user-id, or {@code null} for none
 * @param basicPassword           the HTTP Basic password, or {@code null} for none
 */
public record ClientOptions(
	int connectTimeoutMillis,
	Http11Client.Options http,
	long expectContinueThreshold,
	String basicUser,
	String basicPassword) {

	/**
	 * The default for {@link #expectContinueThreshold}, one mebibyte.
	 */
	public static final long DEFAULT_EXPECT_CONTINUE_THRESHOLD = 1024 * 1024;

	public ClientOptions {
		if (connectTimeoutMillis < 0) throw new IllegalArgumentException(
			"connectTimeoutMillis must not be negative: " + connectTimeoutMillis);
		if (http == null) throw new IllegalArgumentException("http options are null");
		if (expectContinueThreshold < 0) throw new IllegalArgumentException(
			"expectContinueThreshold must not be negative: " + expectContinueThreshold);
		if (basicUser != null) {
			// RFC 7617 section 2: the user-id is ended by the first colon, a colon in it
			// could never reach the partner intact
			if (basicUser.indexOf(':') >= 0) throw new IllegalArgumentException(
				"a Basic user-id must not contain ':' (RFC 7617 section 2)");
			if (hasCtl(basicUser)) throw new IllegalArgumentException(
				"the Basic user-id contains a control character");
		}
		// an empty password is a valid credential
		if (basicPassword != null && hasCtl(basicPassword)) throw new IllegalArgumentException(
			"the Basic password contains a control character");
	}

	public static ClientOptions defaults() {
		return new ClientOptions(30000, Http11Client.Options.defaults(),
			DEFAULT_EXPECT_CONTINUE_THRESHOLD, null, null);
	}

	public ClientOptions withConnectTimeoutMillis(int v) {
		return new ClientOptions(v, http, expectContinueThreshold, basicUser, basicPassword);
	}

	public ClientOptions withHttp(Http11Client.Options v) {
		return new ClientOptions(connectTimeoutMillis, v, expectContinueThreshold, basicUser, basicPassword);
	}

	public ClientOptions withExpectContinueThreshold(long v) {
		return new ClientOptions(connectTimeoutMillis, http, v, basicUser, basicPassword);
	}

	public ClientOptions withBasicUser(String v) {
		return new ClientOptions(connectTimeoutMillis, http, expectContinueThreshold, v, basicPassword);
	}

	public ClientOptions withBasicPassword(String v) {
		return new ClientOptions(connectTimeoutMillis, http, expectContinueThreshold, basicUser, v);
	}

	/** Sets both Basic halves at once; {@code null} clears both. */
	public ClientOptions withBasicAuth(String user, String password) {
		return new ClientOptions(connectTimeoutMillis, http, expectContinueThreshold, user, password);
	}

	/** The {@code Authorization} header value, or {@code null} without credentials. */
	String authorization() {
		if (basicUser == null) return null;
		String pair = basicUser + ":" + (basicPassword == null ? "" : basicPassword);
		return "Basic " + Base64.getEncoder().encodeToString(
			pair.getBytes(StandardCharsets.UTF_8));
	}

	private static boolean hasCtl(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == 0x7f) return true;
		}
		return false;
	}

	/** Redacts the password so a stray log line never carries it. */
	@Override
	public String toString() {
		return "ClientOptions[connectTimeoutMillis=" + connectTimeoutMillis
			+ ", http=" + http
			+ ", expectContinueThreshold=" + expectContinueThreshold
			+ ", basicUser=" + basicUser
			+ ", basicPassword=" + (basicPassword == null ? "null" : "<redacted>") + "]";
	}
}
