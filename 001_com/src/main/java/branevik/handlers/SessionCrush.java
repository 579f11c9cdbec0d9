package branevik.handlers;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.server.QuickConnect;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.net.Socket;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

/**
 * One login: the account (user), the session's own values (user_info:
 * user_name, user_ip, user_number, listen_ip_port, current_dir,
 * user_logged_in...), and the account's VFS. The do_* commands work on VFS
 * paths the FTP way and return "" or the error text.
 */
public class SessionCrush {

	public static final String INVALID_NAME = "550 Invalid name: ";

	public Properties user = null;
	public Properties user_info = new Properties();
	public VFS uVFS = null;
	public volatile boolean not_done = true;
	public String resolved_account = "";
	public String verified_account = null;
	public Vector retr_files_pool_free = new Vector();
	public Vector retr_files_pool_used = new Vector();
	public Vector stor_files_pool_free = new Vector();
	public Vector stor_files_pool_used = new Vector();
	public IdleMonitor thread_killer_item = null;
	public long killer_closed_for = 0;

	public Socket sock = null;
	public Properties server_item = null;
	String rnfr_path = null;

	/** Failed logins per address since its last login or ban (login_hammer_attempts). */
	static final java.util.concurrent.ConcurrentHashMap<String, Integer> failed_logins = new java.util.concurrent.ConcurrentHashMap<String, Integer>();

	/** The session of a connection on sock (null for one with no connection). Its server group is the port's linkedServer, else listen_ip_port. */
	public SessionCrush(Socket sock, int user_number, String user_ip, int listen_port, String listen_ip, String listen_ip_port, Properties server_item) {
		this.sock = sock;
		this.server_item = server_item == null ? new Properties() : server_item;
		user_info.put("id", Common.makeBoundary(20));
		user_info.put("user_number", "" + user_number);
		user_info.put("user_ip", user_ip == null ? "" : user_ip);
		user_info.put("listen_port", "" + listen_port);
		user_info.put("listen_ip", listen_ip == null ? "" : listen_ip);
		user_info.put("listen_ip_port", this.server_item.getProperty("linkedServer", listen_ip_port));
		user_info.put("user_protocol", this.server_item.getProperty("serverType", ""));
		user_info.put("user_name", "");
		user_info.put("current_dir", "/");
		user_info.put("user_logged_in", "false");
		user_info.put("login_date", "" + new Date().getTime());
		user_info.put("last_activity", "" + new Date().getTime());
	}

	public String getId() {
		return user_info.getProperty("id");
	}

	public Object get(String key) {
		return user_info.get(key);
	}

	/** A user setting; the server setting of that name when the user has none. */
	public String SG(String key) {
		if (user != null && user.get(key) != null)
			return user.get(key).toString();
		return ServerStatus.SG(key);
	}

	public int IG(String key) {
		try {
			return Integer.parseInt(SG(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public String uiSG(String key) {
		Object o = user_info.get(key);
		return o == null ? "" : o.toString();
	}

	public boolean uiBG(String key) {
		return uiSG(key).equalsIgnoreCase("true");
	}

	public long uiLG(String key) {
		try {
			return Long.parseLong(uiSG(key).trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public Vector uiVG(String key) {
		Object o = user_info.get(key);
		if (o instanceof Vector)
			return (Vector) o;
		Vector v = new Vector();
		user_info.put(key, v);
		return v;
	}

	public void uiPUT(String key, Object val) {
		user_info.put(key, val);
	}

	/** Marks the session active now (the idle timer counts from here). */
	public void active() {
		user_info.put("last_activity", "" + new Date().getTime());
	}

	public void add_log(String s, String tag) {
		Log.log("SERVER", 0, s);
		Vector user_log = uiVG("user_log");
		synchronized (user_log) {
			user_log.addElement(s);
			while (user_log.size() > 100)
				user_log.removeElementAt(0);
		}
	}

	public void add_log_formatted(String s, String tag) {
		add_log("[" + uiSG("user_protocol") + ":" + uiSG("user_number") + ":" + uiSG("user_name") + ":" + uiSG("user_ip") + "] " + tag + ": " + s, tag);
	}

	public void count_command(String protocol) {
		synchronized (user_info) {
			user_info.put("session_commands", "" + (uiLG("session_commands") + 1));
		}
		active();
	}

	public void doErrorEvent(Exception e, String command, String path) {
		add_log_formatted(command + " " + path + " failed: " + e.getMessage(), "ERROR");
	}

	// ---------------- login ----------------

	public boolean login_user_pass() throws Exception {
		return login_user_pass(false, true, uiSG("user_name"), uiSG("current_password"));
	}

	/**
	 * The whole login: the client's IP, hack user names, the account and its
	 * password (anyPass skips the password: another check already proved it),
	 * the protocol the user may use. lastLog tells why a login failed. The
	 * login_hammer_attempts-th failed login from an address bans it (hban_timeout).
	 */
	public boolean login_user_pass(boolean anyPass, boolean doAfterLogin, String user_name, String user_pass) throws Exception {
		String reason = QuickConnect.validate_ip(uiSG("user_ip"), server_item);
		if (!reason.equals("")) {
			uiPUT("lastLog", ServerStatus.SG("banned_ip_message") + reason);
			add_log_formatted(uiSG("lastLog"), "DENIAL");
			return false;
		}
		if (isHackUsername(user_name, ServerStatus.SG("hack_usernames"))) {
			uiPUT("hack_username", "true");
			uiPUT("lastLog", "Hack username.");
			if (ServerStatus.thisObj != null) {
				ServerStatus.thisObj.ban(user_info, ServerStatus.IG("hban_timeout"), "hack username:" + user_name);
				ServerStatus.thisObj.kick(user_info);
			}
			return false;
		}
		if (!verify_user(user_name, user_pass, anyPass, doAfterLogin)) {
			uiVG("password_attempts").addElement("" + new Date().getTime());
			if (ServerStatus.IG("login_hammer_attempts") > 0 && failed_logins.merge(uiSG("user_ip"), 1, Integer::sum) >= ServerStatus.IG("login_hammer_attempts") && ServerStatus.thisObj != null) {
				failed_logins.remove(uiSG("user_ip"));
				ServerStatus.thisObj.ban(user_info, ServerStatus.IG("hban_timeout"), "login hammering: " + ServerStatus.IG("login_hammer_attempts") + " failed logins");
			}
			return false;
		}
		failed_logins.remove(uiSG("user_ip"));
		String protocol = uiSG("user_protocol");
		if (!protocol.equals("") && Common.check_protocol(protocol, SG("allowed_protocols")) < 0) {
			uiPUT("lastLog", "The protocol " + protocol + " is not in this user's allowed_protocols.");
			uiPUT("user_logged_in", "false");
			return false;
		}
		uiPUT("user_logged_in", "true");
		SessionTimeKeeper.watch(this);
		if (ServerStatus.thisObj != null)
			ServerStatus.thisObj.hold_user_pointer(user_info);
		return true;
	}

	/**
	 * Loads the account of the session's server group and checks its
	 * password (plain, DES-reversible, PBKDF2SHA256: or MD4:) unless anyPass.
	 * On success user, uVFS and the root folder are set up.
	 */
	public boolean verify_user(String user_name, String user_pass, boolean anyPass, boolean doAfterLogin) throws Exception {
		if (Common.isUnsafeUsername(user_name)) {
			uiPUT("lastLog", "Invalid user name.");
			return false;
		}
		// the tried name, for the log and the stats of a failed login
		if (user == null)
			uiPUT("user_name", user_name);
		Properties u = UserTools.ut.getUser(uiSG("listen_ip_port"), user_name, true);
		if (u == null) {
			uiPUT("lastLog", "User not found.");
			return false;
		}
		if (u.getProperty("account_expire", "").length() > 0 && ServerStatus.thisObj != null && ServerStatus.thisObj.common_code.check_date_expired_roll(u.getProperty("account_expire"))) {
			uiPUT("lastLog", "Account expired.");
			return false;
		}
		if (!anyPass && !checkPassword(u.getProperty("password", ""), user_pass)) {
			uiPUT("lastLog", "Password incorrect.");
			return false;
		}
		user = u;
		resolved_account = u.getProperty("username");
		uiPUT("user_name", resolved_account);
		setVFS(UserTools.ut.getVFS(uiSG("listen_ip_port"), resolved_account));
		setupRootDir(null, false);
		String expire = u.getProperty("expire_password_when", "");
		uiPUT("password_expired", "" + (!expire.equals("") && new Common().check_date_expired_roll(expire)));
		uiPUT("lastLog", "");
		return true;
	}

	/** Whether pass matches a stored password in one of its forms. */
	static boolean checkPassword(String stored, String pass) {
		if (stored == null || stored.equals("") || pass == null)
			return false;
		Common common_code = ServerStatus.thisObj != null ? ServerStatus.thisObj.common_code : new Common();
		String upper = stored.toUpperCase();
		if (upper.startsWith("PBKDF2SHA256:"))
			return stored.equalsIgnoreCase(common_code.pbkdf2sha256(pass, stored));
		if (upper.startsWith("MD4:"))
			return stored.substring(4).equals(common_code.encode_pass(pass, "MD4").substring(4));
		if (DesEncrypter.isHashed(stored))
			return false;
		String plain = common_code.decode_pass(stored);
		return plain.equals(pass);
	}

	/** Sets the user's root folder (root is null for the user's root_dir setting, else "/") and goes there. */
	public void setupRootDir(String root, boolean reset) {
		if (root == null)
			root = user == null ? "/" : user.getProperty("root_dir", "/");
		if (!root.startsWith("/"))
			root = "/" + root;
		if (!root.endsWith("/"))
			root += "/";
		if (user != null)
			user.put("root_dir", root);
		uiPUT("current_dir", root);
		if (reset && uVFS != null)
			uVFS.reset();
	}

	public void setVFS(VFS v) {
		if (uVFS != null && uVFS != v) {
			uVFS.disconnect();
			uVFS.free();
		}
		uVFS = v;
	}

	/** Notes a login or a failed one (reason), in the log and the stats. */
	public void logLogin(boolean success, String reason) {
		if (!reason.equals(""))
			uiPUT("lastLog", reason);
		add_log_formatted((success ? "Logged in." : "Login failed: " + uiSG("lastLog")), success ? "LOGIN" : "DENIAL");
		if (ServerStatus.thisObj != null && ServerStatus.thisObj.statTools != null)
			ServerStatus.thisObj.statTools.add_login_stat(uiSG("listen_ip_port"), uiSG("user_name"), uiSG("user_ip"), success, user_info);
		if (uiSG("SESSION_RID").equals(""))
			uiPUT("SESSION_RID", "" + (new Date().getTime() * 1000 + uiLG("user_number") % 1000));
		ConnectionRates.login(uiSG("user_name"), uiSG("user_ip"), uiSG("user_protocol"), success);
		branevik.db.statslog.StatsLog.login(uiSG("listen_ip_port"), uiSG("user_name"), uiSG("user_ip"), success, uiSG("user_protocol") + ":" + uiSG("listen_port"), uiSG("SESSION_RID"), user_info);
	}

	/** Runs the plugins for an event; none are loaded in this build. */
	public void runPlugin(String action, Properties info) {
		Log.log("SERVER", 2, "Plugin action " + action + ": no plugins loaded.");
	}

	/** Runs an event (LOGIN...) through the plugins; the answer may hold allowLogin=false. */
	public Properties do_event5(String type, Properties info) {
		Properties p = info == null ? new Properties() : info;
		p.put("event_type", type);
		p.put("user_info", user_info);
		runPlugin("event", p);
		return p;
	}

	// ---------------- one-time passwords (behind the licence gate) ----------------

	public boolean is_otp_required() {
		if (ServerStatus.siIG("enterprise_level") <= 0)
			return false;
		return user != null && SG("otp_auth").equalsIgnoreCase("true");
	}

	public void send_otp_challenge_token(String user_name) {
		if (!is_otp_required())
			return;
		String secret = SG("twofactor_secret");
		if (WebAuthN.isWebAuthN(secret)) {
			// a WebAuthn key signs a new challenge: the assertion options are in otp_options
			uiPUT("otp_token", WebAuthN.generateChallenge());
			uiPUT("otp_options", WebAuthN.assertOptions(secret.substring(WebAuthN.PREFIX.length()), uiSG("rp_id"), uiSG("otp_token")));
			return;
		}
		if (!secret.equals(""))
			return;
		String token = ("" + (100000 + Common.rn.nextInt(900000)));
		uiPUT("otp_token", token);
		add_log_formatted("One-time password made for " + user_name + ".", "OTP");
	}

	public boolean check_otp_token(String token) {
		if (!is_otp_required())
			return true;
		String secret = SG("twofactor_secret");
		try {
			if (WebAuthN.isWebAuthN(secret)) {
				// the key's sign counter is kept for the next login
				saveUserItem("twofactor_secret", WebAuthN.PREFIX + WebAuthN.assertFinish(token, secret.substring(WebAuthN.PREFIX.length()), uiSG("otp_token"), uiSG("rp_id")));
				return true;
			}
			if (!secret.equals(""))
				return TimeBasedOneTimePassword.checkCode(secret, token);
		} catch (Exception e) {
			add_log_formatted("Second factor refused: " + e.getMessage(), "OTP");
			return false;
		}
		return !uiSG("otp_token").equals("") && uiSG("otp_token").equals(token);
	}

	/** Keeps a setting of the account in its user.XML and in the session's account. */
	public void saveUserItem(String key, String val) throws Exception {
		Properties u = UserTools.ut.getUser(uiSG("listen_ip_port"), uiSG("user_name"), false);
		u.put(key, val);
		u.remove("username");
		UserTools.ut.writeUser(uiSG("listen_ip_port"), uiSG("user_name"), u);
		user.put(key, val);
	}

	/** Changes the account's password: stored in the form password_encryption names (DES by default). */
	public String do_ChangePass(String user_name, String new_pass) {
		try {
			if (user == null)
				return "530 Not logged in.";
			Properties u = UserTools.ut.getUser(uiSG("listen_ip_port"), user_name, false);
			if (u == null)
				return "550 User not found.";
			String method = ServerStatus.SG("password_encryption").equals("") ? "DES" : ServerStatus.SG("password_encryption");
			Common common_code = ServerStatus.thisObj != null ? ServerStatus.thisObj.common_code : new Common();
			String stored = method.equalsIgnoreCase("PBKDF2SHA256") ? PBKDF2WithHmacSHA256.buildhash(new_pass) : common_code.encode_pass(new_pass, method);
			u.put("password", stored);
			u.remove("username");
			UserTools.ut.writeUser(uiSG("listen_ip_port"), user_name, u);
			user.put("password", stored);
			uiPUT("password_expired", "false");
			uiPUT("current_password", new_pass);
			return "";
		} catch (Exception e) {
			return "550 " + e.getMessage();
		}
	}

	// ---------------- permissions, filters, names ----------------

	public boolean check_access_privs(String path, String command) throws Exception {
		return check_access_privs(path, command, null);
	}

	/** Whether the privileges of path (of item, when given) allow command; a resumed transfer also needs (resume). */
	public boolean check_access_privs(String path, String command, Properties item) throws Exception {
		if (uVFS == null)
			return false;
		String privs = item != null && item.getProperty("privs") != null ? item.getProperty("privs") : uVFS.getPrivs(path);
		String need = null;
		String c = command.toUpperCase();
		if (c.equals("RETR") || c.equals("SIZE") || c.equals("MDTM"))
			need = "(read)";
		else if (c.equals("STOR") || c.equals("APPE") || c.equals("STOU"))
			need = "(write)";
		else if (c.equals("DELE"))
			need = "(delete)";
		else if (c.equals("RMD") || c.equals("XRMD"))
			need = "(deletedir)";
		else if (c.equals("MKD") || c.equals("XMKD"))
			need = "(makedir)";
		else if (c.equals("RNFR") || c.equals("RNTO"))
			need = "(rename)";
		else
			need = "(view)";
		if (privs.indexOf(need) < 0)
			return false;
		if ((c.equals("RETR") || c.equals("STOR")) && uiLG("start_resume_loc") > 0 && privs.indexOf("(resume)") < 0)
			return false;
		return true;
	}

	/**
	 * Whether a name passes the user's filters of a kind (D download, U upload,
	 * F any file, X delete): the user's "filters" Vector of type and pattern
	 * (* and ? wildcards); a name a pattern matches is refused.
	 */
	public boolean filter_check(String type, String name) throws Exception {
		if (user == null || !(user.get("filters") instanceof Vector))
			return true;
		Vector filters = (Vector) user.get("filters");
		for (int x = 0; x < filters.size(); x++) {
			Properties f = (Properties) filters.elementAt(x);
			if (f.getProperty("type", "").equalsIgnoreCase(type) && com.branevik.client.Common.do_search(f.getProperty("pattern", "").toUpperCase(), name.toUpperCase(), false, 0))
				return false;
		}
		return true;
	}

	/** Whether invalid names are refused (block_invalid_names, on unless set false). */
	public static boolean blockInvalidNames() {
		return !ServerStatus.SG("block_invalid_names").equalsIgnoreCase("false");
	}

	/** The name a new item is stored under: NFC, without trailing spaces and dots. */
	public static String newItemName(String name, boolean isDir) {
		String s = Common.normalize2(name);
		while (s.endsWith(" ") || s.endsWith("."))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** The refusal for a path whose last name is invalid (control characters, the characters of invalid_name_chars, or for a new item a name newItemName would change), else null. */
	public String invalidNameRefusal(String path, boolean isNew) {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		String name = Common.last(p);
		if (name.equals(""))
			return null;
		String chars = ServerStatus.SG("invalid_name_chars").equals("") ? "\\:*?\"<>|" : ServerStatus.SG("invalid_name_chars");
		for (int x = 0; x < name.length(); x++) {
			if (Character.isISOControl(name.charAt(x)) || chars.indexOf(name.charAt(x)) >= 0)
				return INVALID_NAME + name;
		}
		if (isNew && (name.equals(".") || name.equals("..") || !newItemName(name, false).equals(Common.normalize2(name))))
			return INVALID_NAME + name;
		return null;
	}

	/** The invalid name an error text tells of, or null when it tells of something else. */
	public static String invalidNameText(String err) {
		if (err == null || !err.startsWith(INVALID_NAME))
			return null;
		return err.substring(INVALID_NAME.length());
	}

	/** Whether user_name is one of the hack user names (comma separated, * and ? wildcards). */
	public static boolean isHackUsername(String user_name, String hack_usernames) {
		if (user_name == null || hack_usernames == null)
			return false;
		String[] names = hack_usernames.split(",");
		for (int x = 0; x < names.length; x++) {
			String n = names[x].trim();
			if (!n.equals("") && com.branevik.client.Common.do_search(n.toUpperCase(), user_name.toUpperCase(), false, 0))
				return true;
		}
		return false;
	}

	/** The name a listing shows for an item. */
	public static String listName(Properties item) {
		return item.getProperty("name", "");
	}

	// ---------------- file commands ----------------

	static String noSlash(String path) {
		return path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
	}

	public String do_MKD(boolean mkdirs, String path) throws Exception {
		String refusal = invalidNameRefusal(path, true);
		if (refusal != null && blockInvalidNames())
			return refusal;
		if (!check_access_privs(path, "MKD"))
			return "550 " + path + ": bad privileges, no makedir.";
		if (uVFS.get_item(path) != null)
			return "550 " + path + ": exists.";
		Properties item = uVFS.get_item_parent(noSlash(path));
		if (item == null && mkdirs && !noSlash(path).equals(Common.all_but_last(noSlash(path)))) {
			String made = do_MKD(true, Common.all_but_last(noSlash(path)));
			if (!made.equals(""))
				return made;
			item = uVFS.get_item_parent(noSlash(path));
		}
		if (item == null)
			return "550 " + path + ": parent not found.";
		GenericClient c = uVFS.getClient(item);
		try {
			if (!c.makedir(new VRL(item.getProperty("url")).getPath()))
				return "550 " + path + ": could not be made.";
		} finally {
			c = uVFS.releaseClient(c);
		}
		add_log_formatted(path, "MKD");
		return "";
	}

	public String do_DELE(boolean recurse, String path) throws Exception {
		Properties item = uVFS.get_item(path);
		if (item == null)
			return "550 " + path + ": not found.";
		if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR") && !recurse)
			return "550 " + path + ": is a folder.";
		if (!check_access_privs(path, "DELE", item) || !filter_check("X", Common.last(noSlash(path))))
			return "550 " + path + ": bad privileges, no delete.";
		return delete(item, path, "DELE");
	}

	public String do_RMD(String path) throws Exception {
		Properties item = uVFS.get_item(path);
		if (item == null)
			return "550 " + path + ": not found.";
		if (!check_access_privs(path, "RMD", item))
			return "550 " + path + ": bad privileges, no deletedir.";
		Vector v = new Vector();
		uVFS.getListing(v, path);
		if (v.size() > 0)
			return "550 " + path + ": not_empty.";
		return delete(item, path, "RMD");
	}

	String delete(Properties item, String path, String command) throws Exception {
		GenericClient c = uVFS.getClient(item);
		try {
			if (!c.delete(new VRL(item.getProperty("url")).getPath()))
				return "550 " + path + ": could not be deleted.";
		} finally {
			c = uVFS.releaseClient(c);
		}
		add_log_formatted(path, command);
		return "";
	}

	public String do_RNFR(String path) throws Exception {
		Properties item = uVFS.get_item(path);
		if (item == null)
			return "550 " + path + ": not found.";
		if (!check_access_privs(path, "RNFR", item))
			return "550 " + path + ": bad privileges, no rename.";
		rnfr_path = path;
		return "";
	}

	/** Renames from (after do_RNFR) to to; overwrite replaces an item at to. */
	public String do_RNTO(boolean overwrite, String from, String to) throws Exception {
		if (from == null || rnfr_path == null || !noSlash(rnfr_path).equals(noSlash(from)))
			return "503 Bad sequence of commands: RNFR first.";
		rnfr_path = null;
		String refusal = invalidNameRefusal(to, true);
		if (refusal != null && blockInvalidNames())
			return refusal;
		Properties item = uVFS.get_item(from);
		if (item == null)
			return "550 " + from + ": not found.";
		Properties target = uVFS.get_item_parent(noSlash(to));
		if (target == null)
			return "550 " + to + ": parent not found.";
		if (!check_access_privs(to, "RNTO", target))
			return "550 " + to + ": bad privileges, no rename.";
		if (!overwrite && uVFS.get_item(to) != null && !noSlash(from).equalsIgnoreCase(noSlash(to)))
			return "550 " + to + ": exists.";
		VRL from_vrl = new VRL(item.getProperty("url"));
		VRL to_vrl = new VRL(target.getProperty("url"));
		if (!Common.getBaseUrl(from_vrl.toString()).equalsIgnoreCase(Common.getBaseUrl(to_vrl.toString())))
			return "550 " + to + ": cannot rename to another location.";
		GenericClient c = uVFS.getClient(item);
		try {
			if (!c.rename(from_vrl.getPath(), to_vrl.getPath(), overwrite))
				return "550 " + to + ": rename failed.";
		} finally {
			c = uVFS.releaseClient(c);
		}
		add_log_formatted(from + " -> " + to, "RNTO");
		return "";
	}

	// ---------------- quotas (KB) ----------------

	/** The KB left to the user: quota_kb less what its VFS item holds; -12345 when no quota is set. */
	public long get_quota(String path) throws Exception {
		long total = get_total_quota(path);
		if (total <= 0)
			return -12345;
		return total - get_quota_used(path);
	}

	public long get_total_quota(String path) throws Exception {
		try {
			return Long.parseLong(SG("quota_kb").trim());
		} catch (Exception e) {
			return 0;
		}
	}

	/** The KB the files below the VFS item of path hold. */
	public long get_quota_used(String path) throws Exception {
		if (uVFS == null)
			return 0;
		String p = path.startsWith("/") ? path.substring(1) : path;
		String home = p.indexOf('/') >= 0 ? p.substring(0, p.indexOf('/')) : p;
		return home.equals("") ? 0 : size("/" + home + "/", 0) / 1024;
	}

	long size(String dir, int depth) throws Exception {
		if (depth > 50)
			return 0;
		Vector v = new Vector();
		uVFS.getListing(v, dir);
		long total = 0;
		for (int x = 0; x < v.size(); x++) {
			Properties item = (Properties) v.elementAt(x);
			if (item.getProperty("type", "FILE").equalsIgnoreCase("DIR"))
				total += size(dir + item.getProperty("name") + "/", depth + 1);
			else
				total += Long.parseLong(item.getProperty("size", "0"));
		}
		return total;
	}

	// ---------------- idle timer, max time, end ----------------

	/** Starts ending the session after max_idle_time minutes of nothing. */
	public void start_idle_timer() {
		if (thread_killer_item == null && IG("max_idle_time") > 0)
			thread_killer_item = new IdleMonitor(Thread.currentThread(), this, new Date().getTime(), IG("max_idle_time") * 60000L, sock);
	}

	public void stop_idle_timer() {
		if (thread_killer_item != null)
			thread_killer_item.die_now = true;
		thread_killer_item = null;
	}

	/** Whether the session is watched for max_login_time (minutes); past it, the session is ended. */
	public boolean maxTimeTick(long now) {
		int max = IG("max_login_time");
		if (max <= 0 || user == null)
			return false;
		if (killer_closed_for == 0 && now - uiLG("login_date") > max * 60000L) {
			killer_closed_for = now;
			add_log_formatted("max_login_time of " + max + " minutes reached.", "QUIT");
			do_kill(thread_killer_item);
		}
		return true;
	}

	public void maxTimeWatchEnded() {
		SessionTimeKeeper.unwatch(this);
	}

	public void recordActivityEnd() {
		uiPUT("logout_date", "" + new Date().getTime());
	}

	/** Ends the session: its idle monitor, its connection, its VFS clients, its web login, its place on the user list (a logout in the stats log). */
	public void do_kill(IdleMonitor monitor) {
		if (monitor != null)
			monitor.die_now = true;
		stop_idle_timer();
		not_done = false;
		maxTimeWatchEnded();
		try {
			if (sock != null)
				sock.close();
		} catch (Exception e) {
		}
		if (uVFS != null)
			uVFS.disconnect();
		recordActivityEnd();
		branevik.server.ServerSessionHTTP.sessions.remove(uiSG("CrushAuth"));
		if (user != null)
			branevik.db.statslog.StatsLog.logout(uiSG("SESSION_RID"));
		if (ServerStatus.thisObj != null)
			ServerStatus.thisObj.remove_user_pointer(user_info);
	}
}
