/*
 * Manages one account's connections to an IMAP server. protocolConnect logs in once and stores the
 * host, port and credentials. Later operations borrow a Protocol from a pool of idle connections,
 * or open a new authenticated one from the stored credentials when none is idle, then release it
 * back or log it out. Every shared field is guarded by lock. storeCommand turns a lost connection
 * into a forced teardown of the whole store, and cleanup closes tracked folders before logging out
 * or killing pooled connections.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.AuthenticationFailedException;
import com.branevik.utils.mail.Folder;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.Session;
import com.branevik.utils.mail.Store;
import com.branevik.utils.mail.StoreClosedException;
import com.branevik.utils.mail.net.MailConnectException;
import com.branevik.utils.mail.net.MailProperties;
import com.branevik.utils.mail.net.MailSasl;
import com.branevik.utils.mail.net.SocketConnectException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IMAPStore extends Store {

	final MailProperties props;
	private final boolean ssl;
	private final int defaultPort;

	/**
	 * Guards pool, openFolders, open, the credentials and separator; socket work such as login,
	 * NOOP and LOGOUT is done outside it.
	 */
	private final Object lock = new Object();
	/**
	 * Idle connections only; a borrowed connection is not counted here until it is released.
	 */
	private final List<Protocol> pool = new ArrayList<>();
	private final List<IMAPFolder> openFolders = new ArrayList<>();
	private boolean open = false;
	private String host;
	private int port;
	private String user;
	private String password;
	/**
	 * Zero means not fetched yet.
	 */
	private char separator = 0;

	public IMAPStore(Session session, String protocol) {
		this(session, protocol == null ? "imap" : protocol, 143, false);
	}

	protected IMAPStore(Session session, String protocol, int defaultPort, boolean ssl) {
		super(session, protocol);
		props = new MailProperties(session, protocol);
		this.defaultPort = defaultPort;
		this.ssl = ssl;
	}

	public boolean isSSL() {
		return ssl;
	}

	@Override
	protected boolean protocolConnect(String host, int port, String user, String password) throws MessagingException {
		// Missing input returns false before any socket is opened; the log shows only whether the
		// password was null.
		if (host == null || user == null || password == null) {
			props.debug("protocolConnect returning false, host=" + host + ", user=" + user + ", password=" + (password == null ? "<null>" : "<non-null>"));
			return false;
		}
		// The explicit port wins, then the "port" property, then defaultPort; e.g. -1 with no
		// property on the public constructor gives 143.
		if (port == -1) {
			port = props.getInt("port", -1);
		}
		if (port == -1) {
			port = defaultPort;
		}
		Protocol p;
		props.debug("protocolConnect login, host=" + host + ", user=" + user + ", password=<non-null>");
		// Login runs before any field is set, so a failure leaves the store closed.
		p = newProtocol(host, port, user, password);
		synchronized (lock) {
			this.host = host;
			this.port = port;
			this.user = user;
			this.password = password;
			open = true;
			pool.add(p);
		}
		return true;
	}

	private Protocol newProtocol(String host, int port, String user, String password) throws MessagingException {
		Protocol p = null;
		try {
			// Login is skipped only when the greeting was PREAUTH. A NO becomes
			// AuthenticationFailedException with the server's text. Protocol and runtime failures
			// kill the half-open connection before rethrowing.
			p = Protocol.open(props, host, port, ssl);
			if (!p.isAuthenticated()) {
				login(p, user, password);
			}
			p.enableUtf8();
			return p;
		} catch (SocketConnectException e) {
			throw new MailConnectException(e);
		} catch (CommandFailedException e) {
			kill(p);
			throw new AuthenticationFailedException(e.getRest());
		} catch (ProtocolException e) {
			kill(p);
			throw new MessagingException(e.getMessage(), e);
		} catch (IOException e) {
			throw new MessagingException(e.getMessage(), e);
		} catch (RuntimeException e) {
			kill(p);
			throw e;
		}
	}

	private static void kill(Protocol p) {
		if (p != null) {
			p.kill();
		}
	}

	/**
	 * XOAUTH2 is tried first only when sasl.enable is set, it is listed in sasl.mechanisms and the
	 * server offers it. Then the first mechanism in auth.mechanisms order that the server
	 * advertises is used. Plain LOGIN is the last resort.
	 */
	private void login(Protocol p, String user, String password) throws ProtocolException {
		// Try XOAuth2 first if enabled
		if (props.getBoolean("sasl.enable", false)
				&& MailSasl.listed(props.getString("sasl.mechanisms"), "XOAUTH2")
				&& p.hasCapability("AUTH=XOAUTH2")) {
			p.authenticateXoauth2(user, MailSasl.oauthToken(props, password));
			return;
		}
		String mechs = props.getString("auth.mechanisms", "PLAIN LOGIN NTLM XOAUTH2");
		// Splits on spaces or commas; e.g. "plain, login" becomes PLAIN then LOGIN.
		String[] m = mechs.trim().split("[\\s,]+");
		for (int x = 0; x < m.length; x++) {
			String mech = m[x].toUpperCase(Locale.ROOT);
			// XOAUTH2 is off unless auth.xoauth2.disable is set false; other mechanisms are on
			// unless disabled.
			if (props.getBoolean("auth." + mech.toLowerCase(Locale.ROOT) + ".disable", mech.equals("XOAUTH2"))) {
				props.debug("mechanism " + mech + " disabled by property: " + props.key("auth." + mech.toLowerCase(Locale.ROOT) + ".disable"));
				continue;
			}
			if (p.hasCapability("AUTH=" + mech) || (mech.equals("LOGIN") && p.hasCapability("AUTH-LOGIN"))) {
				if (mech.equals("PLAIN")) {
					p.authenticatePlain(user, password);
					return;
				} else if (mech.equals("LOGIN")) {
					p.authenticateLogin(user, password);
					return;
				} else if (mech.equals("XOAUTH2")) {
					p.authenticateXoauth2(user, MailSasl.oauthToken(props, password));
					return;
				}
				// Reached for an advertised mechanism with no branch above, such as NTLM; the loop
				// moves on to the next one.
				props.debug("mechanism " + mech + " not supported");
			}
		}
		if (p.hasCapability("LOGINDISABLED")) {
			throw new ProtocolException("No login methods supported!");
		}
		p.login(user, password);
	}

	/**
	 * Takes from the end of the pool and drops dead entries. With none left, it copies the
	 * credentials under the lock and opens a new connection outside it. Throws
	 * IllegalStateException when the store is not open.
	 */
	Protocol borrow() throws MessagingException {
		String h, u, pw;
		int pt;
		synchronized (lock) {
			if (!open) {
				throw new IllegalStateException("Not connected");
			}
			while (!pool.isEmpty()) {
				Protocol p = pool.remove(pool.size() - 1);
				if (p.isDead()) {
					continue;
				}
				return p;
			}
			h = host;
			pt = port;
			u = user;
			pw = password;
		}
		props.debug("no connections in the pool, creating a new one");
		return newProtocol(h, pt, u, pw);
	}

	boolean poolFull() {
		synchronized (lock) {
			// A closed store counts as full; the size limit is connectionpoolsize, default 1.
			return !open || pool.size() >= props.getInt("connectionpoolsize", 1);
		}
	}

	/**
	 * Dead connections are dropped. The handler is cleared so untagged data no longer reaches the
	 * previous user. A closed store or a full pool means a LOGOUT, done outside the lock.
	 */
	void release(Protocol p) {
		if (p == null || p.isDead()) {
			return;
		}
		synchronized (lock) {
			if (open && pool.size() < props.getInt("connectionpoolsize", 1)) {
				p.setHandler(null);
				pool.add(p);
				return;
			}
		}
		p.logout();
	}

	void folderOpened(IMAPFolder f) {
		synchronized (lock) {
			openFolders.add(f);
		}
	}

	void folderClosed(IMAPFolder f) {
		synchronized (lock) {
			openFolders.remove(f);
		}
	}

	interface StoreOp {
		Response[] run(Protocol p) throws ProtocolException;
	}

	/**
	 * A ConnectionException kills the connection and force-closes the whole store. The finally
	 * release then sees it dead and drops it. Other ProtocolExceptions propagate with the
	 * connection returned to the pool.
	 */
	Response[] storeCommand(StoreOp op) throws MessagingException, ProtocolException {
		Protocol p = borrow();
		try {
			return op.run(p);
		} catch (ConnectionException e) {
			p.kill();
			cleanup(true);
			throw new StoreClosedException(this, e.getMessage());
		} finally {
			release(p);
		}
	}

	/**
	 * Sends LIST "" "" and caches the delimiter from the first untagged LIST line; a NIL or empty
	 * delimiter caches '/'.
	 */
	char getSeparator() throws MessagingException {
		synchronized (lock) {
			if (separator != 0) {
				return separator;
			}
		}
		try {
			Response[] rs = storeCommand(new StoreOp() {
				@Override
				public Response[] run(Protocol p) throws ProtocolException {
					return p.simpleCommand("LIST", new Argument().string("").string(""));
				}
			});
			for (int x = 0; x < rs.length; x++) {
				if (rs[x].isUntagged() && rs[x].keyword.equals("LIST")) {
					// Skips the name attributes so the next string is the hierarchy delimiter.
					rs[x].readValue();
					String d = rs[x].readString();
					char c = d == null || d.length() == 0 ? 0 : d.charAt(0);
					synchronized (lock) {
						separator = c == 0 ? '/' : c;
						return separator;
					}
				}
			}
		} catch (ProtocolException | IOException e) {
			throw new MessagingException(e.getMessage(), e);
		}
		// No LIST line came back: '/' is returned but not cached, so the next call asks again.
		return '/';
	}

	@Override
	public Folder getDefaultFolder() throws MessagingException {
		checkConnected();
		return new IMAPFolder(this, "", true);
	}

	@Override
	public Folder getFolder(String name) throws MessagingException {
		checkConnected();
		if (name == null) {
			throw new MessagingException("Folder name is null");
		}
		return new IMAPFolder(this, name, false);
	}

	private void checkConnected() {
		synchronized (lock) {
			if (!open) {
				throw new IllegalStateException("Not connected");
			}
		}
	}

	public boolean hasCapability(String capability) throws MessagingException {
		Protocol p = borrow();
		try {
			return p.hasCapability(capability);
		} finally {
			release(p);
		}
	}

	@Override
	public boolean isConnected() {
		if (!super.isConnected()) {
			return false;
		}
		Protocol p = null;
		synchronized (lock) {
			if (!pool.isEmpty()) {
				p = pool.remove(pool.size() - 1);
			}
		}
		if (p == null) {
			return true;
		}
		try {
			p.noop();
		} catch (ProtocolException e) {
			// fall through to the dead test
		}
		if (p.isDead()) {
			cleanup(true);
			return false;
		}
		release(p);
		return true;
	}

	@Override
	public synchronized void close() throws MessagingException {
		cleanup(false);
	}

	/**
	 * force chooses forceClose and kill over closeForStore and LOGOUT. Folders are closed from a
	 * copy without the lock, and one failing folder does not stop the rest. Clearing open
	 * afterwards means a connection still borrowed at this point is logged out when it is
	 * released.
	 */
	private void cleanup(boolean force) {
		List<IMAPFolder> folders;
		synchronized (lock) {
			folders = new ArrayList<>(openFolders);
		}
		for (int x = 0; x < folders.size(); x++) {
			try {
				if (force) {
					folders.get(x).forceClose();
				} else {
					folders.get(x).closeForStore();
				}
			} catch (Exception e) {
				// keep going
			}
		}
		List<Protocol> ps;
		synchronized (lock) {
			open = false;
			ps = new ArrayList<>(pool);
			pool.clear();
			openFolders.clear();
		}
		for (int x = 0; x < ps.size(); x++) {
			if (force) {
				ps.get(x).kill();
			} else {
				ps.get(x).logout();
			}
		}
		setConnected(false);
	}
}
