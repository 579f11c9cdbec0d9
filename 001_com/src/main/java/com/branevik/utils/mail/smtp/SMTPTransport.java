/*
 * Delivers MIME messages to an SMTP server over one socket per transport, exchanging the protocol
 * line by line. Connecting opens the socket and checks for a 220 greeting. It then introduces the
 * client with EHLO, or HELO as a fallback, can upgrade to TLS with STARTTLS, and authenticates
 * with LOGIN, PLAIN or XOAUTH2. Sending runs MAIL FROM, one RCPT TO per expanded recipient and
 * then DATA, passing an Envelope through them so that failures can report which addresses were
 * sent, unsent or invalid. Every command goes through sendCommand and every reply through
 * readServerResponse, which stores the last reply text and code for later steps and exceptions;
 * any I/O failure drops the socket and marks the transport disconnected.
 */
package com.branevik.utils.mail.smtp;

import com.branevik.utils.fips.Fips;
import com.branevik.utils.mail.Address;
import com.branevik.utils.mail.AuthenticationFailedException;
import com.branevik.utils.mail.Message;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.SendFailedException;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Transport;
import com.branevik.utils.mail.internet.AddressException;
import com.branevik.utils.mail.internet.InternetAddress;
import com.branevik.utils.mail.internet.MimeMessage;
import com.branevik.utils.mail.net.DotOutputStream;
import com.branevik.utils.mail.net.MailConnectException;
import com.branevik.utils.mail.net.MailProperties;
import com.branevik.utils.mail.net.MailSasl;
import com.branevik.utils.mail.net.MailSocket;
import com.branevik.utils.mail.net.SocketConnectException;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * This class implements the Transport abstract class using SMTP and its extensions.
 */
public class SMTPTransport extends Transport {
	// headers that are not written out with the message
	private static final String[] IGNORE_HEADERS = { "Bcc", "Content-Length" };

	/** Mechanisms tried when the auth.mechanisms property is not set. */
	private static final String DEFAULT_MECHANISMS = "LOGIN PLAIN XOAUTH2";

	// properties of protocol "smtp" or "smtps"
	private final MailProperties props;
	/**
	 * True when the protocol is "smtps", compared case-insensitively; it makes 465 the default
	 * port and is passed to MailSocket.connect.
	 */
	private final boolean smtps;
	/**
	 * Null whenever disconnected; closeConnection clears it, and sendCommand and
	 * readServerResponse throw "not connected" while it is null.
	 */
	private MailSocket socket;
	/**
	 * Keys are upper-cased EHLO keywords and values their argument text, "" when none; stays null
	 * until an EHLO succeeds, so a HELO-only session reports no extensions and no AUTH.
	 */
	private Map<String, String> extensions; // SMTP extensions
	/**
	 * Full text of the latest reply, each reply line ending in "\n"; restored by rset so that
	 * error reports show the failing reply.
	 */
	private String lastServerResponse = "";
	/**
	 * Code parsed from the first three characters of the latest reply: -1 at EOF or when
	 * unparsable, 0 before any reply or after a read error.
	 */
	private int lastReturnCode = 0;
	/**
	 * Cached canonical name of this machine; it stays null after a failed lookup, so the lookup is
	 * retried on the next call.
	 */
	private String dnsLocalHost;

	/**
	 * Constructor
	 *
	 * @param session Session
	 * @param protocol String
	 */
	public SMTPTransport(final Session session, final String protocol) {
		super(session, protocol);
		this.props = new MailProperties(session, protocol);
		this.smtps = "smtps".equalsIgnoreCase(protocol);
	}

	/**
	 * Try to connect to the named host (and port, if provided) and
	 * authenticate with the given username and password.
	 * If STARTTLS is required but not supported by the host, connection fails.
	 *
	 * @param host The host to connect to.
	 * @param port The port to connect to. -1 uses the default port.
	 * @param user The username for authentication.
	 * @param password The password for authentication.
	 *
	 * @exception MessagingException if connect fails.
	 */
	 @Override
	 protected synchronized boolean protocolConnect(String host, int port, String user, String password)
		     throws MessagingException
	 {
		 boolean useEhlo = props.getBoolean("ehlo", true);
		 boolean useAuth = props.getBoolean("auth", false);
		 props.debug("useEhlo " + useEhlo + ", useAuth " + useAuth);

		 // If authentication is required but a credential is missing, return false before any
		 // socket is opened, so the transport stays unconnected.
		 if (useAuth && (user == null || password == null)) {
			 props.debug("need username and password for authentication");
			 return false;
		 }

		 // An explicit port wins, then the "port" property, then 465 for smtps or ssl.enable,
		 // otherwise 25; e.g. protocol "smtp" with neither property set resolves to 25.
		 if (port == -1) {
			 port = props.getInt("port", -1);
		 }
		 if (port == -1) {
			 port = !smtps && !props.getBoolean("ssl.enable", false) ? 25 : 465;
		 }
		 if (host == null || host.length() == 0) {
			 host = "localhost";
		 }

		 // Drops any socket left from an earlier connection so openServer always starts on a fresh
		 // one.
		 closeConnection();
		 boolean ok = false;
		 try {
			 openServer(host, port);
			 // HELO is used both when EHLO is turned off and when the server answers EHLO with
			 // anything but 250; HELO itself must get 250 or issueCommand throws.
			 if (!useEhlo || !ehlo(getLocalHost())) {
				 helo(getLocalHost());
			 }

			 boolean required = props.getBoolean("starttls.required", false);
			 if (props.getBoolean("starttls.enable", false) || required) {
				 // A socket that is already TLS skips STARTTLS, even when starttls.required is
				 // set.
				 if (socket.isTls()) {
					 props.debug("STARTTLS requested but already using SSL");
				 }
				 else if (supportsExtension("STARTTLS")) {
					 startTls();
					 // must re-issue the EHLO command to refresh the extensions
					 ehlo(getLocalHost());
				 }
				 else if (required) {
					 props.debug("STARTTLS required but not supported");
					 // the connection is closed in the finally block below
					 throw new MessagingException("STARTTLS is required but "
							 + "host does not support STARTTLS");
				 }
			 }
			 // Runs when auth is required or when both credentials are given; if the server
			 // advertises neither AUTH nor AUTH=LOGIN, this step is skipped and the connect still
			 // returns true.
			 if (useAuth || (user != null && password != null)) {
				 // if authentication is required or the user and password are provided,
				 // and the server supports AUTH or AUTH=LOGIN
				 if (supportsExtension("AUTH") || supportsExtension("AUTH=LOGIN")) {
					 props.debug("protocolConnect login" + ", host=" + host
							 + ", user=" + user + ", password=<non-null>");
					 authenticate(user, password);
				 }
			 }
			 ok = true;
			 return true;
		 } finally {
			 // ok is set only after every step above has passed, so any exception, including an
			 // authentication failure, closes the socket before it propagates.
			 if (!ok) {
				 closeConnection();
			 }
		 }
	 }

	/**
	 * Opens the socket and requires a 220 greeting; the per-connection state is reset first so
	 * replies and extensions from an earlier server are not reused.
	 */
	private void openServer(final String host, final int port) throws MessagingException {
		// start connection in a clean state
		extensions = null;
		lastServerResponse = "";
		lastReturnCode = 0;

		try {
			socket = MailSocket.connect(props, host, port, smtps);
		} catch (final SocketConnectException e) {
			// A connect failure is rethrown as MailConnectException, separate from the plain
			// MessagingException used for other I/O errors.
			throw new MailConnectException(e);
		} catch (final IOException e) {
			throw new MessagingException("Could not connect to SMTP host: " + host + ", port: " + port, e);
		}
		// The port actually connected, used in the messages below.
		final int serverPort = socket.getPort();

		final int r = readServerResponse();
		if (r != 220) {
			// The greeting text is saved before QUIT overwrites lastServerResponse.
			final String msg = lastServerResponse;
			// With quitonsessionreject set, QUIT is sent and, unless quitwait is false, its reply
			// is read; errors here are ignored because the greeting failure is what gets reported.
			if (props.getBoolean("quitonsessionreject", false) && socket != null) {
				try {
					sendCommand("QUIT");
					if (props.getBoolean("quitwait", true)) {
						readServerResponse();
					}
				} catch (final MessagingException mex) {
					// ignore
				}
			}
			closeConnection();
			throw new MessagingException("Got bad greeting from SMTP host: " +
					host + ", port: " + serverPort + ", response: " + msg);
		}
		props.debug("connected to host \"" + host + "\", port: " + serverPort);
	}

	/**
	 * Send the EHLO command to identify ourself to the server as ESMTP
	 * and record the extensions it announces.
	 *
	 * @param domain client domain to introduce as.
	 * @return true if we say hello and the server says greetings.
	 */
	private boolean ehlo(final String domain) throws MessagingException {
		// A null domain sends a bare EHLO; getLocalHost can return null when no name resolves.
		sendCommand(domain == null ? "EHLO" : "EHLO " + domain);
		// On a reply other than 250, extensions keep their previous value, which is null right
		// after openServer.
		if (readServerResponse() != 250) {
			return false;
		}

		final Map<String, String> found = new HashMap<>();
		final String[] lines = lastServerResponse.split("\n");
		// The first reply line is the greeting, so parsing starts at the second. Each line drops
		// its four-character "250-" or "250 " prefix and is split at the first space: "250-AUTH
		// LOGIN PLAIN" gives keyword AUTH with argument "LOGIN PLAIN", while "250-AUTH=LOGIN"
		// gives keyword AUTH=LOGIN with "". Lines under five characters are skipped.
		for (int x = 1; x < lines.length; x++) {
			if (lines[x].length() >= 5) {
				String keyword = lines[x].substring(4);
				String arg = "";
				final int sp = keyword.indexOf(' ');
				if (sp > 0) {
					arg = keyword.substring(sp + 1);
					keyword = keyword.substring(0, sp);
				}
				props.debug("Found extension \"" + keyword + "\", arg \"" + arg + "\"");
				// Upper-casing with Locale.ROOT makes later lookups case-insensitive and
				// independent of the default locale; a repeated keyword keeps its last argument.
				found.put(keyword.toUpperCase(Locale.ROOT), arg);
			}
		}

		extensions = found;
		return true;
	}

	/**
	 * Identify ourselves to the server as SMTP.
	 *
	 * @param domain client domain to introduce as.
	 * @exception MessagingException If we don't identify successfully
	 */
	private void helo(final String domain) throws MessagingException {
		issueCommand(domain == null ? "HELO" : "HELO " + domain, 250);
	}

	/**
	 * Send the optional STARTTLS command and, if successful, start TLS
	 * negotiation.
	 *
	 * @exception MessagingException if TLS fails either in the protocol
	 * or in the socket connection.
	 */
	private void startTls() throws MessagingException {
		// The server must answer 220 before the socket handshake starts; any other reply throws
		// without touching the socket.
		issueCommand("STARTTLS", 220);
		try {
			socket.startTls();
		} catch (final IOException e) {
			// After a failed handshake the stream is in an unknown state, so the connection is
			// dropped.
			closeConnection();
			throw new MessagingException("Could not convert socket to TLS", e);
		}
	}

	/**
	 * Determine the name we should give for ourselves when introducing.
	 *
	 * @return Name to be used.
	 */
	public synchronized String getLocalHost() {
		// Order of preference: the localhost property, then localaddress, then the cached
		// canonical name of this machine, then the socket's local address. Empty strings count as
		// unset.
		String name = props.getString("localhost");
		if (name == null || name.length() == 0) {
			name = props.getString("localaddress");
		}
		if (name != null && name.length() > 0) {
			return name;
		}
		if (dnsLocalHost == null) {
			try {
				final InetAddress me = InetAddress.getLocalHost();
				dnsLocalHost = me.getCanonicalHostName();
				if (dnsLocalHost == null) {
					// Bracketed numeric form is used when no host name is available.
					dnsLocalHost = "[" + me.getHostAddress() + "]";
				}
			} catch (final UnknownHostException | SecurityException e) {
				// ignore
			}
		}
		if (dnsLocalHost != null) {
			return dnsLocalHost;
		}
		// With no socket and no DNS name there is nothing left to ask, so null is returned and
		// EHLO or HELO go out without a domain.
		if (socket == null) {
			return null;
		}
		final InetAddress local = socket.getSocket().getLocalAddress();
		final String n = local.getCanonicalHostName();
		return n != null ? n : "[" + local.getHostAddress() + "]";
	}

	/**
	 * Try to authenticate to the server. If auth.mechanisms is set, only mechanisms
	 * defined there are used.
	 * @param user name of the user to login as.
	 * @param password plaintext password.
	 * @exception MessagingException error communicating with the server.
	 */
	private void authenticate(String user, String password) throws MessagingException {
		// With sasl.enable set, XOAUTH2 is tried first only when it is both listed in
		// sasl.mechanisms and offered by the server; otherwise control falls through to the
		// password mechanisms below.
		if (props.getBoolean("sasl.enable", false)) {
			props.debug("Authenticate with SASL");
			if (MailSasl.listed(props.getString("sasl.mechanisms"), "XOAUTH2")
					&& supportsAuthentication("XOAUTH2")) {
				xoauth2(user, password);
				return;
			}
			props.debug("SASL: no XOAUTH2 asked for or offered, using the password mechanisms");
		}

		// defaults records that the list came from DEFAULT_MECHANISMS; only in that case are the
		// per-mechanism disable properties consulted.
		String mechs = props.getString("auth.mechanisms");
		final boolean defaults = mechs == null;
		if (defaults) {
			mechs = DEFAULT_MECHANISMS;
		}

		// authorization identity, defaults to the user
		String authzid = props.getString("sasl.authorizationid");
		// authzid is used only by PLAIN, through login.
		if (authzid == null) {
			authzid = user;
		}

		props.debug("Attempt to authenticate using mechanisms: " + mechs);
		final StringTokenizer st = new StringTokenizer(mechs);
		// Mechanisms are tried in list order, and the first one that is known, offered and not
		// disabled is used. A failed login throws out of here rather than moving on to the next
		// mechanism.
		while (st.hasMoreTokens()) {
			final String m = st.nextToken().toUpperCase(Locale.ROOT);
			if (!m.equals("LOGIN") && !m.equals("PLAIN") && !m.equals("XOAUTH2")) {
				props.debug("no authenticator for mechanism " + m);
			}
			else if (!supportsAuthentication(m)) {
				props.debug("mechanism " + m + " not supported by server");
			}
			else {
				// default config disables XOAUTH2, but it can be enabled explicitly
				final String disable = "auth." + m.toLowerCase(Locale.ROOT) + ".disable";
				// In the default list, auth.<mech>.disable defaults to true for XOAUTH2 and false
				// for the others. So with no properties, LOGIN then PLAIN are tried, and a server
				// offering only XOAUTH2 ends in the exception below unless auth.xoauth2.disable is
				// set false. An explicit auth.mechanisms list ignores every disable flag.
				if (!defaults || !props.getBoolean(disable, m.equals("XOAUTH2"))) {
					props.debug("Using mechanism " + m);
					login(m, authzid, user, password);
					return;
				}
				props.debug("mechanism " + m + " disabled by property: " + props.key(disable));
			}
		}
		// When FIPS mode is on and the server offers a mechanism this code does not use,
		// Fips.inForce is told and a more specific message is thrown; otherwise the generic one
		// below is thrown.
		if (Fips.on()
				&& (supportsAuthentication("CRAM-MD5") || supportsAuthentication("DIGEST-MD5")
						|| supportsAuthentication("NTLM"))) {
			Fips.inForce("mail.auth",
					"an SMTP server that offers only CRAM-MD5, DIGEST-MD5 or NTLM");
			throw new AuthenticationFailedException("No authentication mechanisms supported by " +
					"both server and client: the server offers CRAM-MD5, DIGEST-MD5 or NTLM, " +
					"which BraneVik does not use (MD5 and MD4); it needs LOGIN, PLAIN or " +
					"XOAUTH2, over TLS");
		}
		throw new AuthenticationFailedException("No authentication mechanisms supported by " +
				"both server and client");
	}

	/**
	 * Does the server claim support for the named authentication mechanism?
	 * @param mech the mechanism name.
	 * @return true if AUTH ehlo extension includes it plus legacy.
	 */
	private boolean supportsAuthentication(String mech) {
		// The AUTH argument is a space-separated mechanism list, matched case-insensitively. LOGIN
		// also counts when the legacy "AUTH=LOGIN" keyword was announced, whether or not an AUTH
		// list exists.
		final String list = extensions == null ? null : extensions.get("AUTH");
		if (list == null) {
			return mech.equals("LOGIN") && supportsExtension("AUTH=LOGIN");
		}
		final StringTokenizer st = new StringTokenizer(list);
		while (st.hasMoreTokens()) {
			if (st.nextToken().equalsIgnoreCase(mech)) {
				return true;
			}
		}
		return mech.equals("LOGIN") && supportsExtension("AUTH=LOGIN");
	}

	/**
	 * Authenticate with the LOGIN, PLAIN or XOAUTH2 mechanism.
	 * @param mech the name of the mechanism to use.
	 * @param authzid the authorization identity.
	 * @param user authentication id.
	 * @param password plaintext password.
	 * @exception MessagingException authentication failure.
	 */
	private void login(String mech, String authzid, String user, String password)
			throws MessagingException {
		String cmd = "AUTH " + mech;
		// PLAIN and XOAUTH2 send their encoded initial response on the AUTH line; LOGIN sends a
		// bare "AUTH LOGIN" and answers the challenges below.
		if (mech.equals("PLAIN")) {
			cmd += " " + MailSasl.plain(authzid, user, password);
		}
		else if (mech.equals("XOAUTH2")) {
			cmd += " " + MailSasl.xoauth2(user, password);
		}

		final boolean hidden = hideTrace(mech); // keep credentials out of the trace

		int r = -1;
		MessagingException failure = null;
		try {
			r = simpleCommand(cmd);
			// A 530 reply before TLS triggers STARTTLS, and the same AUTH line is resent once over
			// the encrypted socket.
			if (r == 530 && !socket.isTls()) {
				startTls();
				r = simpleCommand(cmd);
			}
			if (r == 334) {
				// LOGIN expects two 334 challenges, answered with the encoded user and then the
				// encoded password. A 334 after PLAIN or XOAUTH2 is recorded as a failure, since
				// no further data is sent.
				if (mech.equals("LOGIN")) {
					r = simpleCommand(MailSasl.login(user));
					if (r == 334) {
						r = simpleCommand(MailSasl.login(password));
					}
				}
				else {
					failure = new AuthenticationFailedException(
							(mech.equals("XOAUTH2") ? "OAUTH2" : mech) + " asked for more");
				}
			}
		}
		catch (final MessagingException e) {
			failure = e;
		}
		finally {
			// The trace is resumed in finally, so a thrown exception cannot leave it suppressed.
			showTrace(hidden, mech, r == 235);
		}
		// Only 235 means success. The reply text is captured before the connection is closed and
		// becomes the exception message, with any caught failure as its cause.
		if (r != 235) {
			final String text = lastServerResponse;
			closeConnection();
			throw failure == null ? new AuthenticationFailedException(text)
					: new AuthenticationFailedException(text, failure);
		}
	}

	/**
	 * The XOAUTH2 mechanism.
	 * @param user is to log in as.
	 * @param password is turned into the OAuth token.
	 * @exception MessagingException authentication failure.
	 */
	private void xoauth2(String user, String password) throws MessagingException {
		props.debug("SASL Mechanisms: XOAUTH2");
		final String token = MailSasl.oauthToken(props, password);

		final boolean hidden = hideTrace("XOAUTH2");

		int r = -1;
		MessagingException failure = null;
		try {
			r = simpleCommand("AUTH XOAUTH2 " + MailSasl.xoauth2(user, token));
			int x = 0;
			// Each 334 challenge, up to three, is decoded for the debug log and answered with an
			// empty line. For example, 334, 334, 235 succeeds after two empty replies, while a
			// fourth 334 leaves r at 334 and fails.
			while (r == 334 && x < 3) {
				if (lastServerResponse.length() > 4) {
					props.debug("XOAUTH2 challenge: " + MailSasl.decode(lastServerResponse.substring(4).trim()));
				}
				r = simpleCommand("");
				x++;
			}
		}
		catch (final MessagingException e) {
			failure = e;
		}
		finally {
			showTrace(hidden, "XOAUTH2", r == 235);
		}
		// As in login, anything but 235 closes the connection and throws, here with a fixed
		// message.
		if (r != 235) {
			closeConnection();
			throw failure == null ? new AuthenticationFailedException("failed to connect")
					: new AuthenticationFailedException("failed to connect", failure);
		}
	}

	// suppress the AUTH trace unless auth debugging is on
	private boolean hideTrace(String mech) throws MessagingException {
		// The trace is hidden only when socket tracing is on but auth debugging is off; the
		// returned flag tells showTrace to log a one-line outcome in its place.
		final boolean hidden = socket.isDebug() && !props.isDebugAuth();
		try {
			socket.suppressTrace(hidden
					? "AUTH " + mech + " command trace suppressed" : null);
		} catch (final IOException e) {
			// A failure here leaves the socket unusable, so it is handled like a failed write in
			// sendCommand.
			closeConnection();
			throw new MessagingException("Can't send command to SMTP host", e);
		}
		return hidden;
	}

	// unsuppress the trace
	private void showTrace(boolean hidden, String mech, boolean ok) {
		// The socket may already be null if the AUTH step closed it; resume errors are ignored
		// because the outcome is already decided.
		if (socket != null) {
			try {
				socket.resumeTrace();
			} catch (final IOException ex) {
				//  ignore
			}
		}
		if (hidden) {
			props.debug("AUTH " + mech + (ok ? " succeeded" : " failed"));
		}
	}

	/**
	 * Send the message to the server.
	 *
	 * @param message the Message to send.
	 * @param addresses a non-empty array of InternetAddress recipients.
	 * @exception MessagingException if the message or the addresses fail.
	 */
	@Override
	public synchronized void sendMessage(Message message, Address[] addresses) throws MessagingException {
		// Uses the base class flag rather than the overriding isConnected, which would cost a NOOP
		// round trip.
		if (!super.isConnected()) {
			throw new IllegalStateException("Not connected");
		}

		if (!(message instanceof MimeMessage)) {
			props.debug("Can only send RFC822 msgs");
			throw new MessagingException("SMTP can only send RFC822 msgs");
		}

		// Every entry must be an InternetAddress so that the casts in expandGroups hold.
		if (addresses == null || addresses.length == 0) {
			throw new SendFailedException("No recipient addresses");
		}
		for (int x = 0; x < addresses.length; x++) {
			if (!(addresses[x] instanceof InternetAddress)) {
				throw new MessagingException(addresses[x] + " is not an InternetAddress");
			}
		}

		final MimeMessage msg = (MimeMessage) message;
		// Group addresses are replaced by their members, so RCPT TO is sent once per member.
		final Envelope env = new Envelope(expandGroups(addresses));

		final boolean use8bit = false;
		props.debug("use8bit " + use8bit);

		// Each step throws on a fatal reply after the transaction has been reset with RSET.
		mailFrom(msg, env);
		rcptTo(env);
		data(msg, env);

		// The server accepted the message for the valid recipients, but the caller still gets an
		// exception listing refused, sent, unsent and invalid addresses, naming "." and the final
		// DATA reply.
		if (env.partial) {
			props.debug("Sending partially failed because of invalid destination addresses");
			throw new SMTPSendFailedException(".", lastReturnCode,
					lastServerResponse, env.refused, env.validSent, env.validUnsent, env.invalid);
		}

		props.debug("message successfully delivered to mail server");
	}

	private void mailFrom(final MimeMessage msg, final Envelope env) throws MessagingException {
		// The from property overrides the message's own From header.
		String from = props.getString("from");

		// fall back to the message's From address rather
		// than sending a null reverse-path
		if (from == null || from.length() == 0) {
			final Address[] fa = msg.getFrom();
			// Falls back to the first From address, then the session's local address; a
			// non-InternetAddress yields no address and throws below.
			final Address me = fa != null && fa.length > 0 ? fa[0] : InternetAddress.getLocalAddress(session);
			from = me instanceof InternetAddress ? ((InternetAddress) me).getAddress() : null;
			if (from == null) {
				throw new MessagingException("can't determine local email address");
			}
		}

		// angle turns "user@host" into "<user@host>".
		final String cmd = "MAIL FROM:" + angle(from);

		try {
			sendChecked(cmd, 250, env);
		} catch (final SMTPSendFailedException e) {
			final int rc = e.getReturnCode();
			// These codes blame the sender, so an SMTPSenderFailedException for the from address
			// is chained onto the exception; checkReply has already sent RSET.
			if (rc == 550 || rc == 553 || rc == 503 || rc == 551 || rc == 501) {
				// for these errors, the sender is invalid
				try {
					e.setNextException(new SMTPSenderFailedException(
							new InternetAddress(from), cmd, rc, e.getMessage()));
				} catch (final AddressException ex) {
					// shouldn't happen
				}
			}
			throw e;
		}
	}

	private void rcptTo(final Envelope env) throws MessagingException {
		final List<Address> valid = new ArrayList<>();
		final List<Address> unsent = new ArrayList<>();
		final List<Address> bad = new ArrayList<>();

		// sendpartial lets the message go to the accepted recipients even when others are refused.
		final boolean sendPartial = props.getBoolean("sendpartial", false);

		boolean failed = false;
		MessagingException refused = null;
		for (int x = 0; x < env.all.length; x++) {
			final InternetAddress ia = env.all[x];
			// A null address is sent as "RCPT TO:<>".
			final String cmd = "RCPT TO:" + angle(ia.getAddress() == null ? "" : ia.getAddress());

			sendCommand(cmd);
			final int r = readServerResponse();
			// 250 or 251 is valid; 552 or any 4xx is temporary, so the address is unsent; other
			// 5xx replies mark it bad. Anything else, such as -1 at EOF or an unexpected 354,
			// aborts at once after RSET. For example, 450 goes to unsent and 550 to bad.
			if (r == 250 || r == 251) {
				valid.add(ia);
			} else if (r != 552 && (r < 400 || r > 499)) {
				// 500-599, invalid address
				if (r >= 500 && r <= 599) {
					bad.add(ia);
				}
				else { // some other failure
					props.debug("got response code " + r + ", with response: " + lastServerResponse);
					final String text = lastServerResponse;
					rset();
					throw new SMTPAddressFailedException(ia, cmd, r, text);
				}
			} else {
				// 552: mailbox is over quota
				// 4xx: mailbox temporary a problem
				unsent.add(ia);
			}

			// Every reply other than 250 or 251 becomes an SMTPAddressFailedException chained
			// after the first one, so the caller sees every refusal. Without sendpartial, any
			// refusal fails the whole send, but the loop still probes the remaining recipients.
			if (r < 250 || r > 251) { // a problem
				if (!sendPartial) { // not doing partial
					failed = true;
				}
				final SMTPAddressFailedException e = new SMTPAddressFailedException(ia, cmd, r, lastServerResponse);
				if (refused == null) {
					refused = e;
				} else {
					refused.setNextException(e);
				}
			}
		}

		// With sendpartial but no accepted recipient, there is nothing to deliver.
		if (sendPartial && valid.isEmpty()) { // tried but didn't send
			failed = true;
		}

		if (failed) {
			// Nothing was sent, so accepted and temporarily refused addresses are reported
			// together as valid but unsent, and the transaction is reset before throwing.
			valid.addAll(unsent);
			props.debug("Sending failed because of invalid destination addresses");
			rset();
			throw new SendFailedException("Invalid Addresses", refused, null,
					array(valid), array(bad));
		}

		// Partial reporting is set up only when something was refused. Otherwise every recipient
		// counts as sent, and checkReply moves them back to unsent if DATA then fails.
		if (sendPartial && (bad.size() > 0 || unsent.size() > 0)) {
			// set up to report partial errors
			env.partial = true;
			env.refused = refused;
			env.validSent = array(valid);
			env.validUnsent = array(unsent);
			env.invalid = array(bad);
		}
		else {
			env.validSent = env.all;
			env.validUnsent = null;
		}

		if (props.isDebug()) {
			props.debug("Verified Addresses");
			for (int x = 0; x < valid.size(); x++) {
				props.debug("  " + valid.get(x));
			}
		}
	}

	private void data(final MimeMessage msg, final Envelope env) throws MessagingException {
		// DATA must get 354 before any payload byte is written.
		sendChecked("DATA", 354, env);

		final DotOutputStream out = new DotOutputStream(socket.getOutputStream());
		boolean written = false;
		try {
			// HeldFlush keeps writeTo from flushing or closing the socket stream
			msg.writeTo(new HeldFlush(out), IGNORE_HEADERS);
			written = true;
		} catch (final IOException e) {
			throw new MessagingException("IOException while sending message", e);
		} finally {
			// a message cut off mid payload leaves the connection unusable
			if (!written) {
				closeConnection();
			}
		}
		try {
			// A failure while ending the payload leaves the server mid-message, so the connection
			// is dropped.
			out.finish();
		} catch (final IOException e) {
			closeConnection();
			throw new MessagingException("Can't send command to SMTP host", e);
		}
		// The reply after the payload must be 250; "." names this step in any failure exception.
		checkReply(".", 250, env);
	}

	/**
	 * @param cmd the command, repeated in the exception on incorrect reply.
	 * @param expect correct return code.
	 * @param env the mail being delivered.
	 * @exception SMTPSendFailedException on incorrect reply.
	 */
	private void sendChecked(String cmd, int expect, Envelope env) throws MessagingException {
		sendCommand(cmd);
		checkReply(cmd, expect, env);
	}

	private void checkReply(String cmd, int expect, Envelope env) throws MessagingException {
		final int r = readServerResponse();
		if (r == expect) {
			return;
		}
		// After a bad reply, nothing counts as delivered: sent and unsent are joined into unsent.
		// For example, sent [a,b] and unsent [c] become unsent [a,b,c] with sent null, and the
		// envelope is updated to match.
		final Address[] valid = join(env.validSent, env.validUnsent);
		env.validSent = null;
		env.validUnsent = valid;
		props.debug("got response code " + r + ", with response: " + lastServerResponse);
		final String text = lastServerResponse;
		rset();
		throw new SMTPSendFailedException(cmd, r, text, env.refused, null, valid, env.invalid);
	}

	private void rset() { // avoid keeping previous transaction
		// The code and text are restored in finally, so getters and exceptions still show the
		// reply that caused the reset, not RSET's reply.
		final String text = lastServerResponse;
		final int code = lastReturnCode;
		try {
			if (socket != null) {
				simpleCommand("RSET");
			}
		} catch (final MessagingException e) {
			// If RSET itself fails, the session state is unknown, so the connection is dropped
			// instead of throwing, and the caller's original error still propagates.
			closeConnection();
		} finally {
			lastServerResponse = text;
			lastReturnCode = code;
		}
	}

	/**
	 * Mutable per-send record shared by mailFrom, rcptTo, data and checkReply. validUnsent starts
	 * as all, so a failure before RCPT reports every recipient as unsent and none as sent.
	 */
	private static final class Envelope {
		final InternetAddress[] all;
		Address[] validSent;
		Address[] validUnsent; // for reporting partial errors
		Address[] invalid;
		MessagingException refused;
		boolean partial = false;

		Envelope(final InternetAddress[] all) {
			this.all = all;
			this.validUnsent = all;
		}
	}

	/**
	 * Passed to writeTo so writes reach the DotOutputStream while flush and close do nothing; data
	 * decides when the payload ends by calling finish.
	 */
	private static final class HeldFlush extends FilterOutputStream {
		HeldFlush(final OutputStream out) {
			super(out);
		}

		/**
		 * Overridden because FilterOutputStream's inherited array write sends one byte at a time.
		 */
		@Override
		public void write(final byte[] b, final int off, final int len) throws IOException {
			out.write(b, off, len);
		}

		@Override
		public void flush() {
			// nothing
		}

		@Override
		public void close() {
			// nothing
		}
	}

	/**
	 * Checks liveness with a round trip: NOOP, or RSET when userset is true.
	 */
	@Override
	public synchronized boolean isConnected() {
		if (!super.isConnected()) {
			return false;
		}
		// issue a reasonable noop command and verify that the
		// connection is still alive
		try {
			sendCommand(props.getBoolean("userset", false) ? "RSET" : "NOOP");
			final int r = readServerResponse();
			// With noop.strict (the default), only 250 counts as alive; otherwise any reply but
			// 421 does, and -1 at EOF never does. For example, a non-strict 500 stays connected.
			if (r >= 0 && (props.getBoolean("noop.strict", true) ? r == 250 : r != 421)) {
				return true;
			}
		} catch (final MessagingException e) {
			// false is returned below
		}
		// Any failed check drops the connection, so callers see false from now on.
		closeConnection();
		return false;
	}

	@Override
	public synchronized void close() throws MessagingException {
		// When already disconnected, only the socket is released; no QUIT is sent.
		if (!super.isConnected()) {
			closeConnection();
			return;
		}
		try {
			if (socket != null) {
				sendCommand("QUIT");
				if (props.getBoolean("quitwait", true)) {
					final int r = readServerResponse();
					// 221 is expected; -1 means the server closed first and is not logged.
					if (r != 221 && r != -1) {
						props.debug("QUIT failed with " + r);
					}
				}
			}
		} finally {
			// In finally, so the socket and base state are released even when QUIT throws.
			closeConnection();
			super.close();
		}
	}

	/**
	 * Safe to call repeatedly; every failure path uses it, and clearing the connected flag makes
	 * later sendMessage calls fail with "Not connected".
	 */
	private void closeConnection() {
		if (socket != null) {
			socket.close();
		}
		socket = null;
		setConnected(false);
	}

	/**
	 * Return a flag telling whether this connection is using SSL.
	 *
	 * @return true if using SSL
	 */
	public synchronized boolean isSSL() {
		// Reports the current socket's TLS state, so it turns true after a successful STARTTLS.
		return socket != null && socket.isTls();
	}

	/**
	 * Check whether the email server supports the specified ESMTP extension.
	 *
	 * @param ext extension name.
	 * @return true if the server supports it.
	 */
	public synchronized boolean supportsExtension(String ext) {
		// This is a presence test: an extension with no argument is stored as "", which is
		// non-null, so for example "STARTTLS" returns true.
		return extensions != null && extensions.get(ext.toUpperCase(Locale.ROOT)) != null;
	}

	/**
	 * Extract optional parameters from ESMTP extension response
	 *
	 * @return parameters (null if absent or no extension).
	 */
	public synchronized String getExtensionParameter(String ext) {
		// Returns "" for an extension announced without an argument, and null when it is absent or
		// before any EHLO.
		return extensions == null ? null : extensions.get(ext.toUpperCase(Locale.ROOT));
	}

	/**
	 * Return the most recent server response string.
	 *
	 * @return server response.
	 */
	public synchronized String getLastServerResponse() {
		return lastServerResponse;
	}

	/**
	 * Return the most recent server response code.
	 *
	 * @return numeric response code.
	 */
	public synchronized int getLastReturnCode() {
		return lastReturnCode;
	}

	/**
	 * Issue a command to the server, and wait for a command
	 * completion reply. Use this method for the common case.
	 * Don't use this method for commands which require
	 * continuation responses (e.g. AUTH). Throw an exception
	 * if the command fails.
	 *
	 * @param cmd The command string to send to the server.
	 * @param expect response code expected on reply.
	 * @exception MessagingException if the command failed.
	 */
	private void issueCommand(String cmd, int expect) throws MessagingException {
		sendCommand(cmd);
		if (readServerResponse() != expect) {
			throw new MessagingException(lastServerResponse);
		}
	}

	/**
	 * Issue a simple SMTP command and return the response code.
	 * @param cmd the command to send to the server.
	 * @return the response code.
	 * @exception MessagingException if sending or reading fails.
	 */
	private int simpleCommand(String cmd) throws MessagingException {
		sendCommand(cmd);
		return readServerResponse();
	}

	/**
	 * Send a command to the SMTP server.  Do not wait for a reply.
	 * Check for carriage return or line feed.  If found,
	 * throw a MessagingException to prevent injection attacks.
	 *
	 * @param cmd The command to send to the server.
	 * @exception MessagingException if write fails.
	 */
	private void sendCommand(final String cmd) throws MessagingException {
		// A CR or LF anywhere would end the command early and start another, so the command is
		// rejected before the socket is touched. The hex text is padded, so CR shows as "0x0d".
		for (int x = 0; x < cmd.length(); x++) {
			final int b = cmd.charAt(x) & 0xff;
			if (b == 13 || b == 10) {
				throw new MessagingException("Can't send command to SMTP host",
						new IllegalArgumentException("Command contains illegal "
								+ "character: 0x" + (b < 16 ? "0" : "") + Integer.toHexString(b)
								));
				}
		}
		// Checked after the character scan, so a bad command is reported as such even when
		// disconnected.
		if (socket == null) {
			throw new MessagingException("Can't send command to SMTP host", new IOException("not connected"));
		}
		try {
			socket.writeLine(cmd);
		} catch (final IOException e) {
			// A failed write leaves the protocol out of step, so the connection is dropped.
			closeConnection();
			throw new MessagingException("Can't send command to SMTP host", e);
		}
	}

	/**
	 * Read a response from the server, including all lines of a
	 * multi-line response.  Store the response in
	 * lastServerResponse.  Store the first three characters
	 * of the response as a return code in lastReturnCode.
	 * @return the response code (also in lastReturnCode).
	 * @exception MessagingException of trouble
	 */
	private int readServerResponse() throws MessagingException {
		if (socket == null) {
			throw new MessagingException("Exception reading response", new IOException("not connected"));
		}
		final StringBuilder sb = new StringBuilder(100);
		try {
			String line;
			// A '-' as the fourth character marks a continuation line, e.g. "250-SIZE" followed by
			// "250 HELP". All lines are joined with "\n", and reading stops at the first line
			// without the dash or shorter than four characters.
			do {
				line = socket.readLine();
				// EOF mid-reply keeps the partial text, or "[EOF]" if nothing was read, and
				// returns -1 without closing the socket.
				if (line == null) { // eof
					final String text = sb.toString();
					lastServerResponse = text.length() == 0 ? "[EOF]" : text;
					lastReturnCode = -1;
					props.debug("EOF: " + lastServerResponse);
					return -1;
				}
				sb.append(line).append('\n');
			} while (line.length() >= 4 && line.charAt(3) == '-');
		} catch (final IOException e) {
			// A read error clears the reply state and drops the connection.
			lastServerResponse = "";
			lastReturnCode = 0;
			closeConnection();
			throw new MessagingException("Exception reading response", e);
		}

		final String text = sb.toString();
		int code = -1;
		// The code comes from the first three characters: "250-..." gives 250, while "ab" or "xyz"
		// give -1.
		if (text.length() >= 3) {
			try {
				code = Integer.parseInt(text.substring(0, 3));
			} catch (final NumberFormatException nfe) {
				code = -1;
			}
		}

		if (code == -1) {
			props.debug("bad server response: " + text);
		}

		lastServerResponse = text;
		lastReturnCode = code;
		return code;
	}

	/**
	 * Expand any group addresses.
	 * @param addresses the initial set of addresses.
	 * @return a new set, with the groups replaced by their member addresses.
	 */
	private static InternetAddress[] expandGroups(Address[] addresses) {
		final List<InternetAddress> list = new ArrayList<>();
		for (int x = 0; x < addresses.length; x++) {
			final InternetAddress a = (InternetAddress) addresses[x];
			// A group is replaced by its members in order; if no members can be obtained, through
			// a null result or a parse error, the group address itself is kept.
			if (!a.isGroup()) {
				list.add(a);
			}
			else {
				try {
					final InternetAddress[] members = a.getGroup(true);
					if (members == null) {
						list.add(a);
					}
					else {
						for (int y = 0; y < members.length; y++) {
							list.add(members[y]);
						}
					}
				} catch (final AddressException e) {
					list.add(a);
				}
			}
		}
		return list.toArray(new InternetAddress[list.size()]);
	}

	private static String angle(String addr) {
		// Brackets are added only when neither end has one: "user@host" becomes "<user@host>" and
		// "" becomes "<>", while "<user@host>" is returned unchanged.
		if (!addr.startsWith("<") && !addr.endsWith(">")) {
			return '<' + addr + '>';
		}
		return addr;
	}

	private static Address[] array(List<Address> list) {
		return list.toArray(new Address[list.size()]);
	}

	// either array may be null
	private static Address[] join(Address[] a, Address[] b) {
		// A null array counts as empty; the result holds a's entries then b's and is never null,
		// e.g. lengths 2 and 0 give a copy of a.
		final int la = a == null ? 0 : a.length;
		final int lb = b == null ? 0 : b.length;
		final Address[] r = new Address[la + lb];
		if (la > 0) {
			System.arraycopy(a, 0, r, 0, la);
		}
		if (lb > 0) {
			System.arraycopy(b, 0, r, la, lb);
		}
		return r;
	}

}
