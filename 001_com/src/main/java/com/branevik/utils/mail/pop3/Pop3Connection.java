/*
 * Runs one POP3 session over a MailSocket. open() connects, reads the greeting, queries CAPA,
 * optionally upgrades with STLS and logs in; callers then issue STAT, LIST, TOP, RETR, DELE, RSET
 * and NOOP, and end with QUIT or close. Every command goes out through command(), and every status
 * line comes back through readLine() and parse(). Multi-line bodies are drained by multiLine()
 * straight into a caller's stream. The capabilities map is the only state shared between steps:
 * capa() fills it and startTls() and login() read it, so capa() must run before both. A failed
 * setup step closes the socket before throwing.
 */
package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.AuthenticationFailedException;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.net.MailConnectException;
import com.branevik.utils.mail.net.MailProperties;
import com.branevik.utils.mail.net.MailSasl;
import com.branevik.utils.mail.net.MailSocket;
import com.branevik.utils.mail.net.SocketConnectException;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One POP3 conversation over the transport package.
 *
 * <p>Line-oriented POP3: {@code +OK}/{@code -ERR} status lines and dot-terminated
 * multi-line bodies. The single socket is held by the {@code MailSocket} handed in.
 * An unrecognized server response is thrown as a plain {@code IOException} starting
 * with "Unexpected response: "; socket write failures and end of stream surface as
 * {@code EOFException}.
 */
final class Pop3Connection {
	/** Longest command line, CRLF included, sent with an inline initial response. */
	static final int MAX_COMMAND = 255;

	/**
	 * isUnexpectedResponse() recognizes parse failures by this prefix, so both must keep using the
	 * same text.
	 */
	private static final String UNEXPECTED = "Unexpected response: ";

	/** One single-line response, parsed into its status and trailing text. */
	static final class Response {
		/**
		 * True for +OK and false for -ERR; parse() throws for anything else, so there is no third
		 * state.
		 */
		final boolean ok;
		/**
		 * This is everything after the first space, left unsplit, so a bare "+OK" leaves it null.
		 */
		final String data; // text after "+OK"/"-ERR", possibly null

		Response(boolean ok, String data) {
			this.ok = ok;
			this.data = data;
		}
	}

	/**
	 * Supplies both the boolean switches (disablecapa, starttls.*, sasl.*) and the debug sink.
	 */
	private final MailProperties props;
	/**
	 * Owned by this connection: quit(), close() and every failure path in open() close it.
	 */
	private final MailSocket socket;

	// Capabilities from the CAPA command, or null when CAPA was disabled or
	// refused. Drives STLS and SASL-mechanism selection.
	private Map<String, String> capabilities;

	private Pop3Connection(MailProperties props, MailSocket socket) {
		this.props = props;
		this.socket = socket;
	}

	// True for an unrecognized server response as thrown by parse(): exactly an
	// IOException (no subclass) whose message starts with UNEXPECTED.
	static boolean isUnexpectedResponse(IOException e) {
		// Comparing the exact class excludes EOFException and other subclasses, so a closed
		// connection is not taken for an unrecognized status line.
		return e.getClass() == IOException.class
				&& e.getMessage() != null
				&& e.getMessage().startsWith(UNEXPECTED);
	}

	// One POP3 conversation: connect, greeting, CAPA, STLS and USER/PASS or
	// XOAUTH2. The socket is closed on any failure before the exception is rethrown.
	static Pop3Connection open(MailProperties props, String host, int port, boolean tls, String user, String password) throws MessagingException {
		MailSocket socket;
		try {
			// SocketConnectException gets its own wrapper so callers can tell a failed connect
			// from other I/O errors.
			socket = MailSocket.connect(props, host, port, tls);
		}
		catch (SocketConnectException e) {
			throw new MailConnectException(e);
		}
		catch (IOException e) {
			throw new MessagingException("Connect failed", e);
		}

		Pop3Connection connection = new Pop3Connection(props, socket);
		try {
			// The greeting must be consumed before any command, so that the next response() reads
			// the answer to CAPA rather than the banner.
			Response greeting = connection.response();
			if (!greeting.ok)
				throw new IOException("Connect failed");
		}
		catch (IOException e) {
			socket.close();
			throw new MessagingException("Connect failed", e);
		}

		// capa() handles IOException itself, so only runtime exceptions can escape here.
		try { connection.capa(); }

		catch (RuntimeException e) {
			socket.close();
			throw e;
		}

		try {
			// STLS runs before login so that, when the upgrade happens, the USER/PASS or AUTH
			// lines go over the TLS link.
			connection.startTls();
			connection.login(user, password);
			return connection;
		}

		// No other exceptions are expected, but to do things right, disconnect
		// before rethrowing.
		catch (RuntimeException e) {
			socket.close();
			throw e;
		}
	}

	// RFC 2449 capability query: a multi-line response naming the optional
	// capabilities (TOP, UIDL, SASL, STLS, ...) the server offers. A server
	// without CAPA answers -ERR and the session simply proceeds without one.
	private void capa() {
		// Cleared first so that a rerun after STLS never keeps the pre-TLS list when the new query
		// is disabled, refused or fails.
		capabilities = null;
		if (props.getBoolean("disablecapa", false))
			return;
		try {
			command("CAPA");
			if (!response().ok)
				return;
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The body must be drained even though only names are kept; otherwise its lines would
			// be read as the next status line.
			multiLine(body);
			Map<String, String> caps = new LinkedHashMap<String, String>();
			for (String line : new String(body.toByteArray(), StandardCharsets.ISO_8859_1).split("\r?\n")) {
				line = line.trim();
				if (line.length() == 0)
					continue;
				int space = line.indexOf(' ');
				// Example: "SASL PLAIN XOAUTH2" yields key "SASL" with value "PLAIN XOAUTH2", and
				// "top" yields "TOP" with an empty value; a repeated name keeps its last value.
				String name = (space < 0 ? line : line.substring(0, space)).toUpperCase(Locale.ROOT);
				caps.put(name, space < 0 ? "" : line.substring(space + 1).trim());
			}
			capabilities = caps;
		}
		catch (IOException e) {
			// A failure only leaves capabilities null, and the later STLS and XOAUTH2 checks then
			// treat the server as offering neither.
			props.debug("CAPA failed: " + e);
		}
	}

	// Upgrade to TLS with STLS (RFC 2595).
	private void startTls() throws MessagingException {
		boolean required = props.getBoolean("starttls.required", false);
		// Nothing is done on a socket that is already TLS, or when STLS is neither required nor
		// enabled; starttls.required alone is enough to attempt it.
		if (socket.isTls() || (!required && !props.getBoolean("starttls.enable", false)))
			return;
		// Without a CAPA list, STLS counts as unsupported: an optional upgrade is skipped, and a
		// required one ends the session with QUIT.
		if (capabilities == null || !capabilities.containsKey("STLS")) {
			if (!required)
				return;
			quitQuietly();
			throw new AuthenticationFailedException("STLS required but not supported");
		}

		Response r;
		try {
			command("STLS");
			r = response();
		}
		catch (IOException e) {
			// After an I/O failure the stream state is unknown, so the socket is closed without
			// QUIT.
			socket.close();
			throw new MessagingException("Connect failed", e);
		}

		// A refused STLS leaves the plain session usable, so it continues unless the upgrade was
		// required.
		if (!r.ok) {
			if (!required)
				return;
			quitQuietly();
			throw new AuthenticationFailedException("STLS required but failed");
		}

		try {
			socket.startTls();
		}
		catch (IOException e) {
			socket.close();
			throw new MessagingException("Connect failed", new IOException("Could not convert socket to TLS", e));
		}
		capa(); // the capability list must be re-requested over the TLS link
	}

	// Legacy USER/PASS or SASL XOAUTH2 login. XOAUTH2 is used only when it is
	// configured and the server's CAPA SASL list offers it; otherwise USER/PASS.
	// For XOAUTH2 the password is turned into the bearer token.
	private void login(String user, String password) throws MessagingException {
		// XOAUTH2 needs both switches: sasl.enable, and a sasl.mechanisms list naming it.
		boolean xoauth2 = props.getBoolean("sasl.enable", false)
				&& MailSasl.listed(props.getString("sasl.mechanisms"), "XOAUTH2");
		String saslCapabilities = capabilities == null ? null : capabilities.get("SASL");
		if (xoauth2 && !MailSasl.listed(saslCapabilities, "XOAUTH2")) {
			props.debug("XOAUTH2 is not offered by the server, using USER/PASS");
			xoauth2 = false;
		}

		props.debug("Attempt to authenticate using mechanisms: " + (xoauth2 ? "XOAUTH2" : "LOGIN"));
		props.debug("Using mechanism " + (xoauth2 ? "XOAUTH2" : "LOGIN"));

		Response r;
		try {
			// Tracing is suppressed while the lines carrying the credentials are exchanged; the
			// finally restores it even when the exchange throws.
			socket.suppressTrace("authentication command trace suppressed");
			try {
				r = xoauth2 ? xoauth2(user, password) : userPass(user, password);
			} finally {
				socket.resumeTrace();
			}
		}
		catch (IOException e) {
			props.debug("authentication command failed");
			// After an I/O error the connection cannot be relied on to carry a QUIT, so it is only
			// closed.
			socket.close(); // send no QUIT
			throw new AuthenticationFailedException(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		if (!r.ok) {
			props.debug("authentication command failed");
			quitQuietly();
			// The server's -ERR text becomes the exception message when there is any.
			throw new AuthenticationFailedException(r.data == null ? "login failed" : r.data);
		}
		props.debug("authentication command succeeded");
	}

	// The legacy RFC 1939 login: USER then PASS. A refused USER is returned
	// without sending PASS.
	private Response userPass(String user, String password) throws IOException {
		command("USER " + user);
		Response r = response();
		if (!r.ok)
			return r.data == null ? new Response(false, "USER command failed") : r;

		command("PASS " + password);
		return response();
	}

	// SASL XOAUTH2: an AUTH line carrying the initial response when it fits the
	// command limit, otherwise a bare AUTH followed by the response after the
	// server's "+". A "+" continuation afterwards (an error challenge) is answered
	// with an empty line, and once more with "*" to cancel. A "+" still pending
	// after that is returned as a failure.
	private Response xoauth2(String user, String password) throws IOException {
		// The password argument goes through MailSasl.oauthToken with props, and the result is
		// encoded with the user as the SASL initial response.
		String initialResponse = MailSasl.xoauth2(user, MailSasl.oauthToken(props, password));
		String line;
		// Example: "AUTH XOAUTH2 " is 13 characters, so with the CRLF an initial response of up to
		// 240 characters goes inline; 241 or more takes the two-step path.
		if (("AUTH XOAUTH2 " + initialResponse).length() + 2 <= MAX_COMMAND) {
			command("AUTH XOAUTH2 " + initialResponse);
			line = readLine();
		} else {
			command("AUTH XOAUTH2");
			line = readLine();
			// A server that answers the bare AUTH with +OK or -ERR has that status returned as is.
			if (!continuation(line))
				return parse(line);
			command(initialResponse);
			line = readLine();
		}
		// At most two challenges are answered, the first with an empty line and the second with
		// "*"; a third pending "+" leaves the loop unanswered.
		for (int i = 0; i < 2 && continuation(line); i++) {
			props.debug("XOAUTH2 error challenge: " + MailSasl.decode(line.substring(1).trim()));
			command(i == 0 ? "" : "*");
			line = readLine();
		}
		if (continuation(line))
			return new Response(false, null);
		return parse(line);
	}

	// A SASL challenge is a line starting with "+" but not "+OK".
	private static boolean continuation(String line) {
		// "+OK" must be excluded because it also starts with "+".
		return line.startsWith("+") && !line.startsWith("+OK");
	}

	/** STAT. Returns {messages, maildrop octets}. */
	int[] stat() throws IOException {
		command("STAT");
		Response r = response();
		if (!r.ok)
			throw new IOException("STAT command failed: " + r.data);
		int[] result = new int[2];
		if (r.data != null) {
			// Example: "+OK 2 320" gives data "2 320" and the result {2, 320}; missing or
			// non-numeric fields stay 0.
			String[] parts = r.data.trim().split("\\s+");
			for (int i = 0; i < 2 && i < parts.length; i++)
				result[i] = toInt(parts[i], 0);
		}
		return result;
	}

	/** LIST for one message. Returns its size in octets, or -1 if there is no such message. */
	int list(int msgnum) throws IOException {
		command("LIST " + msgnum);
		Response r = response();
		if (!r.ok || r.data == null)
			return -1;
		String[] parts = r.data.trim().split("\\s+");
		// The data is "msgnum size", so the size is the second field; "1 120" returns 120, and a
		// non-numeric size gives -1, the same as no message.
		return parts.length < 2 ? -1 : toInt(parts[1], -1);
	}

	/** TOP. Returns the header plus the first {@code lines} body lines, or null if the server refuses. */
	byte[] top(int msgnum, int lines) throws IOException {
		command("TOP " + msgnum + " " + lines);
		// No body follows -ERR, so nothing more is read.
		if (!response().ok)
			return null;
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		multiLine(body);
		return body.toByteArray();
	}

	/** RETR, streamed into {@code sink}. Returns false if the server refuses the message. */
	boolean retr(int msgnum, OutputStream sink) throws IOException {
		command("RETR " + msgnum);
		if (!response().ok)
			return false;
		// Body bytes are written straight to the sink, a Spool for example, with no buffering
		// here.
		multiLine(sink);
		return true;
	}

	/** DELE. */
	boolean dele(int msgnum) throws IOException {
		command("DELE " + msgnum);
		return response().ok;
	}

	/** RSET. */
	boolean rset() throws IOException {
		command("RSET");
		return response().ok;
	}

	/** NOOP. */
	boolean noop() throws IOException {
		command("NOOP");
		return response().ok;
	}

	/** QUIT, then close the socket whatever the outcome. */
	void quit() throws IOException {
		try {
			// The QUIT reply is read but its status is ignored; the finally closes the socket even
			// if the write or the read throws.
			command("QUIT");
			response();
		}
		finally {
			socket.close();
		}
	}

	/** QUIT for cleanup where failure can only be suppressed. */
	void quitQuietly() {
		// Used on the failed STLS and login paths, where the error being thrown matters more than
		// how QUIT went.
		try { quit(); }
		catch (IOException ignore) {}
	}

	/** Close the connection without any goodbye exchange. */
	void close() {
		socket.close();
	}

	/** True when the socket is already closed. */
	boolean isClosed() {
		return socket.isClosed();
	}

	/** Debug entry point for the owner of this connection. */
	void debug(String line) {
		socket.debug(line);
	}

	// Transmit one command. The CRLF is added by MailSocket.writeLine(); a
	// socket failure is reported as end of stream.
	private void command(String line) throws IOException {
		try {
			// ISO-8859-1 gives one byte per character, and String.getBytes replaces characters
			// above 255 with '?'.
			socket.writeLine(line.getBytes(StandardCharsets.ISO_8859_1));
		}
		catch (SocketException e) {
			// Keeps the SocketException as the cause, while callers see the same EOFException type
			// as when the server closes the connection on a read.
			EOFException eof = new EOFException("EOF on socket");
			eof.initCause(e);
			throw eof;
		}
	}

	// One response line. End of the stream before a line means the server
	// closed the connection: "EOF on socket".
	private String readLine() throws IOException {
		String line = socket.readLine();
		if (line == null)
			throw new EOFException("EOF on socket");
		return line;
	}

	private Response response() throws IOException {
		return parse(readLine());
	}

	private static Response parse(String line) throws IOException {
		boolean ok;
		if (line.startsWith("+OK"))
			ok = true;
		else if (line.startsWith("-ERR"))
			ok = false;
		else
			throw new IOException(UNEXPECTED + line); // unrecognized status

		// Example: "+OK 2 320" gives "2 320", while "+OK" alone gives null.
		int space = line.indexOf(' ');
		return new Response(ok, space < 0 ? null : line.substring(space + 1));
	}

	// A multi-line body is a dot-terminated block of lines, read by
	// MailSocket.readDotTerminated into the sink.
	private void multiLine(OutputStream sink) throws IOException {
		try {
			socket.readDotTerminated(sink);
		}
		catch (EOFException e) {
			// The socket's own EOF message is replaced, so any premature close reaches callers as
			// "EOF on socket".
			throw new EOFException("EOF on socket"); // see readLine()
		}
	}

	private static int toInt(String s, int def) {
		// Used by stat() and list(), so a malformed number becomes the given default instead of an
		// exception.
		try { return Integer.parseInt(s); }
		catch (NumberFormatException e) { return def; }
	}

	@Override
	public String toString() {
		return "Pop3Connection[" + socket + "]";
	}

}
