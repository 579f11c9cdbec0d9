package branevik.server.smb;

import com.branevik.client.Common;
import com.branevik.client.WRunnable;

import branevik.gui.LOC;
import branevik.handlers.DesEncrypter;
import branevik.handlers.IdleMonitor;
import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.handlers.UserTools;
import branevik.server.QuickConnect;
import branevik.server.ServerStatus;

import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import net.garnolia.server.SmbServer;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.engine.ServerConnection;

/**
 * Connection handler for one SMB client socket.  The socket is handed to the SMB engine through the
 * port's {@link SmbPortBridge}; this class maps the engine's authenticated principals onto a BraneVik
 * {@link SessionCrush} login and supervises the connection until it closes.
 */
public class ServerSessionSMB extends WRunnable{

    /** Name prefix of the engine's per-connection threads; the rest of the name is the peer key. */
    public static final String CONN_THREAD_PREFIX = "smb3-conn-";

    /** Poll period for the supervision loop.  Short enough to honour {@code friendly_quit} promptly. */
    private static final long IDLE_WAIT_MS = 500L;

    /** Per-port log-once latch for the silent-drop path, keyed by {@code ip:port}. */
    private static Hashtable disabled_logged = new Hashtable();

    /** Live sessions keyed by peer address, so the engine's connection threads can find their session. */
    private static Hashtable live_sessions = new Hashtable();

    public Socket sock = null;
    public SessionCrush thisSession = null;
    java.util.Properties server_item = null;
    String peer_key = "";
    Thread this_thread = null;

    /** The bridge for the listener this connection arrived on. */
    SmbPortBridge bridge = null;

    /** The engine that owns this connection.  Released back to {@link #bridge} on close. */
    SmbServer engine = null;

    /** The single engine connection this session owns. */
    ServerConnection connection = null;

    private boolean logged_in = false;
    private boolean refused = false;
    private String logged_in_name = "";
    private Object login_lock = new Object();
    private Object attempt_lock = new Object();

    /** User name of an authentication attempt that has not been verified yet, or {@code null}. */
    private String pending_name = null;

    public ServerSessionSMB(Socket sock, int user_number, String user_ip, int listen_port, String listen_ip, String listen_ip_port, Properties server_item) {
        this.sock=sock;
        this.server_item=server_item;

        thisSession=new SessionCrush(sock, user_number, user_ip, listen_port, listen_ip, listen_ip_port, server_item);
        put("session", thisSession);

        // The SMB engine owns the transport, so the BraneVik session must not start its reader/writer threads.
        thisSession.uiPUT("dont_read", "true");
        thisSession.uiPUT("dont_write", "true");
        thisSession.uiPUT("user_protocol", "SMB");
        peer_key = peer_key(sock);
    }

    static String peer_key(Socket s) {
        try {
            InetAddress address = s.getInetAddress();
            return (address == null ? "unknown" : address.getHostAddress()) + ":" + s.getPort();
        } catch (Exception e) {
            return "unknown:0";
        }
    }

    /**
     * The session for the current engine connection thread, found through the peer key carried in the
     * thread's name.
     */
    public static ServerSessionSMB current() {
        String name = Thread.currentThread().getName();
        if (name == null) {
            return null;
        }
        int i = name.indexOf(CONN_THREAD_PREFIX);
        if (i >= 0) {
            name = name.substring(i + CONN_THREAD_PREFIX.length());
        }
        return lookup_by_peer(name);
    }

    /** The session for a peer, keyed the way {@link #live_sessions} is keyed, or {@code null}. */
    public static ServerSessionSMB lookup_by_peer(String peer) {
        if (peer == null || peer.equals("")) {
            return null;
        }
        return (ServerSessionSMB) live_sessions.get(peer);
    }

    /**
     * Logs the authenticated principal into BraneVik on the session of the current connection thread and
     * returns that session, or {@code null} when the login is refused.
     */
    public static SessionCrush authorize(SmbPrincipal p) {
        if (p == null || p.isAuthenticated() == false) {
            return null;
        }
        ServerSessionSMB s = current();
        if (s == null) {
            Log.log("SERVER", 0, "SMB: no BraneVik session could be matched to the connection thread '" + Thread.currentThread().getName() + "'; refusing " + p.qualifiedName() + ".");
            return null;
        }
        if (s.crushLogin(p.domain(), p.username()) == false) {
            return null;
        }
        if (s.isAuthorized(p) == false) {
            return null;
        }
        return s.thisSession;
    }

    /** Close every live session on a listener. */
    static void close_sessions_for(Properties port) {
        Enumeration e = live_sessions.keys();
        while (e.hasMoreElements()) {
            ServerSessionSMB s = (ServerSessionSMB) live_sessions.get(e.nextElement());
            if (s == null || s.server_item != port) {
                continue;
            }
            s.thisSession.not_done = false;
            try {
                if (s.connection != null) {
                    s.connection.close();
                }
            } catch (Exception ex) {}
        }
    }

    /** Logs once per port that connections are being dropped because the beta flag is off. */
    public static void log_disabled(Properties server_item, String ip) {
        try {
            String key = server_item.getProperty("ip", "lookup") + ":" + server_item.getProperty("port", "445");
            if (disabled_logged.get(key) != null) {
                return;
            }
            disabled_logged.put(key, "true");
            Log.log("SERVER", 0, "SMB port " + key + " dropped a connection from " + ip + ", and will keep doing so silently: the SMB server is a v12 beta feature and 'v12_beta' is not set to true in preferences.");
        } catch (Exception e) {
            Log.log("SERVER", 2, "" + e);
        }
    }

    public SessionCrush getSession(){
        return thisSession;
    }

    public boolean isLoggedIn() {
        return logged_in && thisSession.uiBG("user_logged_in");
    }

    public boolean isRefused() {
        return refused;
    }

    /** True only when this session is logged in as the principal's user and as the account NTLM verified. */
    public boolean isAuthorized(SmbPrincipal p) {
        if (p == null || p.isAuthenticated() == false) {
            return false;
        }
        if (isLoggedIn() == false) {
            return false;
        }
        if (thisSession.user == null || thisSession.uVFS == null) {
            return false;
        }
        if (thisSession.verified_account == null || thisSession.user.getProperty("username", "").equalsIgnoreCase(thisSession.verified_account) == false) {
            return false;
        }
        return logged_in_name.equalsIgnoreCase(p.username());
    }

    @Override
    public void run(){
        this_thread = Thread.currentThread();
        try {
            // Pre-login security: ip ban check.
            String error = QuickConnect.validate_ip(thisSession.uiSG("user_ip"), server_item);
            if (!error.equals("")) {
                thisSession.add_log("[SMB:" + thisSession.uiSG("user_number") + ":" + thisSession.uiSG("user_ip") + "] *" + ServerStatus.SG("banned_ip_message") + error + "*", "DENIAL");
                thisSession.logLogin(false, "Bad ip.");
                thisSession.not_done = false;
            } else {
                // Auth timeout watchdog.
                thisSession.thread_killer_item = new IdleMonitor(Thread.currentThread(), thisSession, new Date().getTime(), ServerStatus.LG("max_ftp_auth_secs") * 1000L, sock);
                ServerStatus.thisObj.hold_user_pointer(thisSession.user_info);
                sock.setTcpNoDelay(true);
                thisSession.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + server_item.getProperty("ip", "0.0.0.0") + ":" + server_item.getProperty("port", "445") + "][" + thisSession.uiSG("user_number") + "] " + LOC.G("Accepting connection from") + ": " + thisSession.uiSG("user_ip") + ":" + sock.getPort() + "\r\n", "ACCEPT");

                // Keyed by peer so current() can find this session from the engine's connection thread name.
                live_sessions.put(peer_key, this);

                bridge = SmbPortBridge.forPort(server_item);
                connection = bridge.serve(sock, this);
                if (connection == null) {
                    throw new Exception("The SMB engine refused the connection from " + thisSession.uiSG("user_ip") + ".");
                }
                supervise();
            }
        } catch (Exception e) {
            Log.log("SERVER", 1, e);
            thisSession.uiPUT("dieing", "true");
        }
        flushFailedAttempt(false);

        try {
            synchronized (live_sessions) {
                // Only remove our own registration; a reconnected peer with the same key must not be evicted.
                if (live_sessions.get(peer_key) == this) {
                    live_sessions.remove(peer_key);
                }
            }
            if (connection != null) {
                connection.close();
            }
            if (bridge != null) {
                bridge.release(engine);
            }
        } catch (Exception e) {
            Log.log("SERVER", 2, "" + e);
        }
        try {
            sock.close();
        } catch (Exception e) {}
        thisSession.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + thisSession.uiSG("user_number") + ":" + thisSession.uiSG("user_name") + ":" + thisSession.uiSG("user_ip") + "] *" + LOC.G("Disconnected") + ".*", "QUIT");
        thisSession.uiPUT("dieing", "true");
        thisSession.do_kill(thisSession.thread_killer_item);
    }

    /**
     * Waits while the engine serves the connection, mirroring its activity onto the session so the idle
     * timer only fires on a connection that has really gone quiet.
     */
    private void supervise() throws Exception {
        long last_seen = -1L;
        while (thisSession.not_done == true && thisSession.uiBG("friendly_quit") == false && connection.isOpen() == true) {
            try {
                Thread.sleep(IDLE_WAIT_MS);
            } catch (InterruptedException e) {
                return;
            }
            long seen = connection.lastActivity();
            if (seen != last_seen) {
                last_seen = seen;
                thisSession.active();
                thisSession.start_idle_timer();
            }
        }
    }

    /**
     * Logs the NTLM-verified user into BraneVik.  Only one user may log in per connection; a refusal is
     * final for the connection.
     */
    public boolean crushLogin(String domain, String user_name) {
        synchronized (login_lock) {
            try {
                if (user_name == null) {
                    user_name = "";
                }
                if (bridge != null && bridge.userRegistry() != null) {
                    user_name = bridge.userRegistry().canonicalUsername(user_name);
                }
                if (refused) {
                    return false;
                }
                if (logged_in) {
                    if (logged_in_name.equalsIgnoreCase(user_name)) {
                        return true;
                    }
                    Log.log("SERVER", 0, "SMB refused a second user '" + user_name + "' on a connection already logged in as '" + logged_in_name + "' from " + thisSession.uiSG("user_ip") + ".");
                    return false;
                }
                if (ServerStatus.BG("block_hack_username_immediately")) {
                    if (SessionCrush.isHackUsername(user_name, ServerStatus.SG("hack_usernames"))) {
                        Log.log("SERVER", 0, "User " + user_name + " kicked immediately because they are in the hack usernames list. IP: " + thisSession.uiSG("user_ip"));
                        thisSession.uiPUT("hack_username", "true");
                        ServerStatus.thisObj.ban(thisSession.user_info, ServerStatus.IG("hban_timeout"), "hack username:" + user_name);
                        ServerStatus.thisObj.kick(thisSession.user_info);
                        thisSession.logLogin(false, "hack username.");
                        return refuse();
                    }
                }
                thisSession.uiPUT("user_name", user_name);
                thisSession.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + thisSession.uiSG("user_number") + ":" + user_name + ":" + thisSession.uiSG("user_ip") + "] *SMB session setup for " + (domain != null && !domain.equals("") ? domain + "/" + user_name : user_name) + "*", "USER");
                thisSession.runPlugin("beforeLogin", null);

                // NTLM already verified the password; BraneVik's login still needs it when it is recoverable.
                String cleartext = recoverPassword(user_name);
                boolean anyPass = false;
                if (cleartext == null) {
                    if (!hasNtHash(domain, user_name)) {
                        Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + thisSession.uiSG("user_ip") + ": NTLM needs MD4(UTF-16LE(password)) and this account's password is stored one way, with no md4_hashes row to fall back on. SMB cannot authenticate this user until its password is stored with password_encryption=DES or MD4. No password was actually checked, so this is NOT a wrong-password failure.");
                        thisSession.add_log("[" + server_item.getProperty("serverType", "SMB") + ":" + thisSession.uiSG("user_number") + ":" + user_name + ":" + thisSession.uiSG("user_ip") + "] *SMB is unavailable for this account: its password is stored one way, and NTLM requires MD4 of the password.*", "PASS");
                        thisSession.logLogin(false, "SMB requires a reversible or MD4 stored password; this account's password is hashed one way.");
                        return refuse();
                    }
                    anyPass = true;
                    cleartext = "";
                }
                Properties verified_rec = bridge != null && bridge.userRegistry() != null ? bridge.userRegistry().lookupUser(user_name) : null;
                if (verified_rec == null || verified_rec.getProperty("username", "").equals("")) {
                    Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + thisSession.uiSG("user_ip") + ": the account NTLM verified could not be resolved again.");
                    thisSession.logLogin(false, "SMB account could not be resolved.");
                    return refuse();
                }
                thisSession.verified_account = verified_rec.getProperty("username", "");
                thisSession.uiPUT("current_password", cleartext);
                boolean good = thisSession.login_user_pass(anyPass, true, user_name, cleartext);

                // The login must resolve to the same account NTLM verified.
                if (good && (thisSession.user == null || !thisSession.user.getProperty("username", "").equalsIgnoreCase(thisSession.verified_account))) {
                    Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + thisSession.uiSG("user_ip") + ": NTLM verified account '" + thisSession.verified_account + "' but the login resolved to '" + (thisSession.user == null ? "" : thisSession.user.getProperty("username", "")) + "'.");
                    good = false;
                    thisSession.user = null;
                    thisSession.setVFS(null);
                    thisSession.uiPUT("user_logged_in", "false");
                    thisSession.uiPUT("lastLog", "SMB identity mismatch");
                }
                if (good && thisSession.uiBG("password_expired")) {
                    good = false;
                    Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + thisSession.uiSG("user_ip") + ": the password has expired and SMB has no way to change it. Change it over HTTP or FTP first.");
                    thisSession.logLogin(false, "Password expired.");
                } else {
                    thisSession.logLogin(good, "");
                }
                if (good) {
                    thisSession.stop_idle_timer();
                    thisSession.start_idle_timer();
                    Properties p = thisSession.do_event5("LOGIN", null);
                    if (p != null && p.getProperty("allowLogin", "true").equals("false")) {
                        good = false;
                        thisSession.logLogin(false, "Plugin rejected the login.");
                    }
                }
                if (!good) {
                    String why = thisSession.uiSG("lastLog");
                    if (why == null || why.trim().equals("")) {
                        why = "no reason was recorded by login_user_pass";
                    }
                    Log.log("SERVER", 0, "SMB login refused for '" + user_name + "' from " + thisSession.uiSG("user_ip") + " AFTER NTLM verified the password, so this is a BraneVik policy refusal and not a bad password. Reason: " + why + " -- if that mentions the protocol, add 'smb:0' to this user's allowed_protocols. Any share the client asks for next is refused with STATUS_BAD_NETWORK_NAME, because there is no authorised session to serve it.");
                    Properties info = new Properties();
                    info.put("alert_type", "bad_login");
                    info.put("alert_sub_type", "username");
                    info.put("alert_timeout", "0");
                    info.put("alert_max", "0");
                    info.put("alert_msg", user_name + " failed SMB auth, password or username not accepted.");
                    if (!Common.dmz_mode) {
                        ServerStatus.thisObj.runAlerts("security_alert", info, thisSession.user_info, thisSession);
                    }
                    thisSession.uiPUT("user_logged_in", "false");
                    return refuse();
                }
                logged_in_name = user_name;
                logged_in = true;
                return true;
            } catch (Exception e) {
                Log.log("SERVER", 1, e);
                try {
                    thisSession.logLogin(false, "SMB login failed: " + e);
                } catch (Exception ex) {}
                return refuse();
            }
        }
    }

    private boolean refuse() {
        refused = true;
        thisSession.not_done = false;
        return false;
    }

    /** Records an authentication attempt; it counts as a failure unless {@link #noteAuthVerified} follows. */
    void noteAuthAttempt(String user_name) {
        flushFailedAttempt(true);
        synchronized (attempt_lock) {
            pending_name = user_name == null ? "" : user_name;
        }
    }

    void noteAuthVerified() {
        synchronized (attempt_lock) {
            pending_name = null;
        }
    }

    /** Books a pending unverified attempt as a bad password, optionally slowing down repeated failures. */
    void flushFailedAttempt(boolean throttle) {
        String name = null;
        synchronized (attempt_lock) {
            name = pending_name;
            pending_name = null;
        }
        if (name == null) {
            return;
        }
        try {
            if (thisSession.uiSG("user_name").equals("")) {
                thisSession.uiPUT("user_name", name);
            }
            thisSession.uiVG("user_log").add("Password attempt. Username :" + name);
            thisSession.uiVG("password_attempts").addElement("" + new Date().getTime());
            ServerStatus.thisObj.note_password_failure();
            ServerStatus.siPUT2("failed_logins", "" + (ServerStatus.IG("failed_logins") + 1));
            thisSession.logLogin(false, "Bad SMB password.");
            Properties info = new Properties();
            info.put("alert_type", "bad_login");
            info.put("alert_sub_type", "password");
            info.put("alert_timeout", "0");
            info.put("alert_max", "0");
            info.put("alert_msg", name + " failed SMB authentication, the NTLM response did not verify.");
            if (!Common.dmz_mode) {
                ServerStatus.thisObj.runAlerts("security_alert", info, thisSession.user_info, thisSession);
            }
            if (throttle) {
                long over = thisSession.uiVG("failed_commands").size() + thisSession.uiVG("password_attempts").size() - 10;
                if (over > 0L) {
                    Thread.sleep(Math.min(over, 30L) * 1000L);
                }
            }
        } catch (Exception e) {
            Log.log("SERVER", 2, "" + e);
        }
    }

    private boolean hasNtHash(String domain, String user_name) {
        try {
            if (bridge == null || bridge.userRegistry() == null) {
                return false;
            }
            byte[] hash = bridge.userRegistry().ntHash(domain == null ? "" : domain, user_name);
            if (hash == null) {
                return false;
            }
            Arrays.fill(hash, (byte) 0);
            return true;
        } catch (Exception e) {
            Log.log("SERVER", 2, "" + e);
            return false;
        }
    }

    /**
     * The stored cleartext password, {@code null} when it is stored one way, or a random value when the
     * user or its password does not exist.
     */
    private String recoverPassword(String user_name) {
        Properties u = null;
        try {
            u = UserTools.ut.getUser(thisSession.uiSG("listen_ip_port"), user_name, true);
        } catch (Exception e) {
            Log.log("SERVER", 2, "" + e);
        }
        if (u == null) {
            return branevik.handlers.Common.makeBoundary(24);
        }
        String stored = u.getProperty("password", "");
        if (stored.equals("")) {
            return branevik.handlers.Common.makeBoundary(24);
        }
        String cleartext = null;
        try {
            cleartext = ServerStatus.thisObj.common_code.decode_pass(stored);
        } catch (Exception e) {
            Log.log("SERVER", 2, "" + e);
        }
        if (cleartext != null && !cleartext.equals("")) {
            if (DesEncrypter.isHashed(cleartext)) {
                return null;
            }
            return cleartext;
        }
        return null;
    }
}
