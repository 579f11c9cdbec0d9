/*
 * Tests one-time-password logins against a live BraneVik server end to end, driven by a Properties
 * step config and an admin login. setUp starts a DummySmtp, points the server's mail settings at
 * it through ServerPrefs, and creates one test user with otp_auth on. It then builds a list of
 * ports to test. run() tries each case on each port: a login with the password alone should make
 * the server mail a code, which is read back from the DummySmtp and sent either appended to the
 * password or as a keyboard-interactive answer. check() and skip() count the outcomes, and
 * tearDown() always runs last to restore settings and delete what setUp made.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;
import com.maverick.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshKeyPairGenerator;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.File;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * One time passwords: the server mails the code to a dummy SMTP server, the
 * test reads it out of the mail and logs in with it. OTP is an Enterprise
 * feature, so without it the password alone logs in.
 *
 * The server's smtp_* settings point at the DummySmtp while this runs and are
 * put back afterwards, and everything the test made is removed.
 */
public class TestOtp {

	/**
	 * The step settings that switch cases on and off (do_*), give the ports, folder, SMTP host and
	 * port, and say whether to keep what the test made.
	 */
	Properties config;
	AdminUser admin;
	String folder, parent_folder, server_group;
	String password, email;

	/**
	 * Names of users actually created; tearDown deletes only these, so a failed createUser leaves
	 * nothing to delete.
	 */
	Vector made = new Vector();
	/**
	 * Set only once both directories exist, so tearDown never tries to delete a folder that setUp
	 * did not reach.
	 */
	boolean folder_made = false;

	/**
	 * Every server setting this test changes goes through this one object, and tearDown calls its
	 * finish() once at the end.
	 */
	ServerPrefs prefs = null;
	DummySmtp smtp = null;
	/**
	 * One Properties per tested port, holding port, lowercased protocol, host and kbi_offered,
	 * filled by pickPorts.
	 */
	Vector ports = new Vector();
	/**
	 * Whether the server's codes are digits only; DummySmtp.code and wrongCode both read it, and
	 * serverPasses switches it along with the server setting.
	 */
	boolean numeric = false;
	int code_length = 4;
	/**
	 * Empty when no key pair exists; the public key cases, createUser and tearDown all test for
	 * that.
	 */
	String key_file = "";
	/**
	 * Fetched from the server at most once, by the first portItem call, then reused for every
	 * port.
	 */
	Vector server_list = null;
	String public_key = "";

	/**
	 * Tallied by check() and skip() and reported in test(); any failure makes test() throw once
	 * teardown is done.
	 */
	int ok = 0, failed = 0, skipped = 0;

	public TestOtp(Properties step, AdminUser admin_user) {
		config = step;
		admin = admin_user;
		prefs = new ServerPrefs(admin_user);

		// A blank or missing server_group falls back to MainUsers, so every admin call below
		// always gets a group.
		server_group = config.getProperty("server_group", "MainUsers").trim();
		if (server_group.equals("")) {
			server_group = "MainUsers";
		}
		parent_folder = config.getProperty("folder", "").trim();
		// Forces a trailing slash so folder joins cleanly: a blank folder setting gives "/" and
		// then "/" + user + "/".
		if (!parent_folder.endsWith("/")) {
			parent_folder = parent_folder + "/";
		}
		folder = parent_folder + TestNames.user(0) + "/";

		// With no password configured, a fresh one is generated for each run. A configured one is
		// tested trimmed but used untrimmed.
		password = config.getProperty("password", "").trim().equals("") ? "Tt1" + Common.makeBoundary(12) : config.getProperty("password", "");
		email = TestNames.user(0) + "@crushftptest.invalid";
	}

	/**
	 * Runs setup and the cases, always tears down and logs the summary, then rethrows the first
	 * exception, or throws if any check failed.
	 */
	public void test() throws Exception {
		Log.setLogSection("TestOtp|" + TestNames.user(0) + "|");
		if (admin == null) {
			throw new Exception("Missing admin user! An OTP test needs the server node's admin login.");
		}

		Exception broke = null;
		try {
			setUp();
			run();
		} catch (Exception e) {
			broke = e;
			Log.msg(e);
		} finally {
			tearDown();
			Log.msg("===============================================================OTP Result=========================================================");
			Log.msg("|Result=| Passed: " + ok + " | Skipped: " + skipped + " | Failed: " + failed + " |");
			Log.msg("=================================================================================================================================");
		}
		if (broke != null) {
			throw broke;
		}
		if (failed > 0) {
			throw new Exception("ERROR: " + failed + " OTP check(s) failed.");
		}
	}

	String user() {
		return TestNames.user(0);
	}

	// ===================================================================
	// Set up: start the mail server, point the server at it, make the user
	// ===================================================================
	void setUp() throws Exception {
		task("Read what the server does with OTP");
		readServer();

		task("Start the dummy SMTP server and point the BraneVik server at it");
		startSmtp();

		// Public key logins are expected to need a code from the start; pubKey switches this and
		// always sets it back to true.
		prefs.set("otp_validated_logins", "true");

		task("Build the folder and the two factor user");
		admin.adminXMLCreateDirectory(parent_folder);
		// The user's own folder is made inside parent_folder, and only this inner folder is
		// removed in tearDown.
		admin.adminXMLCreateDirectory(folder, false);
		folder_made = true;

		if (config.getProperty("do_pubkey", "true").equals("true")) {
			makeKey();
		}

		createUser();
		pickPorts();
		Log.msg("The test user logs in with " + password + " and the code the server mails to " + email + " (made up for this run, and gone with it).");
	}

	// Read the kind and length of the code the server makes, and log its
	// OTP settings.
	void readServer() throws Exception {
		Object o = admin.getServerItem("server_settings");
		// A missing or unexpected server_settings reply gives empty Properties, so the defaults
		// below apply: alphanumeric codes of length 4.
		Properties s = (o instanceof Properties) ? (Properties) o : new Properties();
		numeric = s.getProperty("otp_numeric", "false").equals("true");
		try {
			// A non-numeric temp_accounts_length falls back to 4 rather than stopping the test.
			code_length = Integer.parseInt(s.getProperty("temp_accounts_length", "4").trim());
		} catch (Exception e) {
			code_length = 4;
		}

		Log.msg("The server's OTP settings: otp_numeric=" + s.getProperty("otp_numeric", "false") + " temp_accounts_length=" + s.getProperty("temp_accounts_length", "") + " otp_url=" + s.getProperty("otp_url", "") + " otp_token_timeout=" + s.getProperty("otp_token_timeout", "") + " otp_validated_logins=" + s.getProperty("otp_validated_logins", "false") + " smtp_server=" + s.getProperty("smtp_server", ""));
		Log.msg("OTP is an Enterprise feature: SessionCrush.is_otp_required() asks for nothing when enterprise_level is 0, and then every login here simply succeeds with the password. The first case of each port is what shows which of the two is happening.");
	}

	// Start the mail server and point the BraneVik server's own smtp_*
	// global settings at it. They are put back in tearDown().
	void startSmtp() throws Exception {
		smtp = new DummySmtp();
		// A blank or unparsable smtp_port becomes 0, which is passed to start() unchanged.
		int wanted = 0;
		try {
			wanted = Integer.parseInt(config.getProperty("smtp_port", "0").trim());
		} catch (Exception e) {
			wanted = 0;
		}
		smtp.start(wanted);

		String host = config.getProperty("smtp_host", "").trim();
		if (host.equals("")) {
			// With no smtp_host given, the address is worked out from the host of login_url, or of
			// url, or of the local default URL.
			host = DummySmtp.reachableAddress(new VRL(config.getProperty("login_url", config.getProperty("url", "http://127.0.0.1/"))).getHost());
		}
		String server = host + ":" + smtp.port();
		prefs.set("smtp_server", server);
		// Empty credentials and SSL off, so the server sends plain, unauthenticated mail to the
		// dummy server.
		prefs.set("smtp_user", "");
		prefs.set("smtp_pass", "");
		prefs.set("smtp_ssl", "false");
		// smtp_from is changed only when the config gives one; otherwise the server's own sender
		// setting stays.
		if (!config.getProperty("smtp_from", "").trim().equals("")) {
			prefs.set("smtp_from", config.getProperty("smtp_from", "").trim());
		}
		Log.msg("The server will mail to " + server + " while this test runs. If nothing arrives, that address is what the server could not reach.");

		// Called after the mail settings because the failing logins in every case begin only after
		// setUp.
		holdTheBan();
	}

	// Failing logins on purpose is how this test works, so the test user is
	// put on the never-ban list of the login frequency block.
	void holdTheBan() throws Exception {
		String now = prefs.read("successful_login_hammering_neverban");
		// Commas are added at both ends so only a whole list entry matches. With the list "u1,u12"
		// and user "u1", ",u1,u12," contains ",u1," and nothing is added; user "u2" is not found
		// and the list becomes "u1,u12,u2".
		if ((("," + now + ",").indexOf("," + user() + ",")) >= 0) {
			return;
		}
		// An empty list gets the bare user name, so no leading comma is written.
		prefs.set("successful_login_hammering_neverban", now.trim().equals("") ? user() : now + "," + user());
		Log.msg("The test user is exempt from the login frequency block while this runs, because failing logins on purpose is what it does.");
	}

	/**
	 * Makes an RSA key pair for the public key cases. Any failure is only logged and leaves
	 * key_file and public_key empty, which turns those cases into skips and leaves the key off the
	 * user.
	 */
	void makeKey() {
		try {
			SshKeyPair pair = SshKeyPairGenerator.generateKeyPair("ssh-rsa", 2048);
			File f = new File(Log.log_dir + "otp_test_key");
			if (f.getParentFile() != null) {
				f.getParentFile().mkdirs();
			}
			// Written without a passphrase.
			SshPrivateKeyFileFactory.createFile(pair, "",
					"BraneVikTestUI OTP test", 0, f);
			// The public half is kept in its formatted text form, trimmed, for the user's
			// ssh_public_keys field.
			public_key = new String(SshPublicKeyFileFactory.create(pair.getPublicKey(),
					"BraneVikTestUI OTP test", 0).getFormattedKey(), "UTF8").trim();
			key_file = f.getAbsolutePath();
			Log.msg("Generate a 2048 bit RSA key pair at " + key_file + " : OK");
		} catch (Throwable t) {
			public_key = "";
			key_file = "";
			Log.msg("Generate a key pair : " + t);
		}
	}

	/**
	 * Creates the test user with otp_auth on and the generated email, where the codes are sent.
	 * Throws if the server does not answer OK, so setUp and the whole run stop there.
	 */
	void createUser() throws Exception {
		Properties u = new Properties();
		u.put("username", user());
		u.put("password", password);
		u.put("root_dir", "/");
		u.put("max_logins", "0");
		u.put("userVersion", "6");
		u.put("version", "1.0");
		u.put("email", email);
		u.put("phone", "");
		u.put("twofactor_secret", "");
		u.put("otp_auth", "true");
		if (!public_key.equals("")) {
			u.put("ssh_public_keys", public_key);
		}
		long now = System.currentTimeMillis();
		u.put("created_time", "" + now);
		u.put("updated_time", "" + now);

		Properties data = new Properties();
		data.put("serverGroup", server_group);
		data.put("user_name", user());
		data.put("user", Common.getXMLString(u, "user"));
		data.put("permissions", Common.getXMLString(privs(), "privs"));
		data.put("vfs_items", Common.getXMLString(vfs(), "VFS"));
		String result = admin.createUser(data);
		if (!AdminUser.isOk(result)) {
			throw new Exception("Could not create " + user() + ": " + result);
		}
		// Recorded only after a confirmed create, so tearDown deletes only a user that exists.
		made.addElement(user());
	}

	// Saves the test user again, replacing it, with the extra settings on
	// top of the ones it was made with.
	void saveUser(Properties extra) throws Exception {
		Properties u = new Properties();
		u.put("username", user());
		u.put("password", password);
		u.put("root_dir", "/");
		u.put("max_logins", "0");
		u.put("userVersion", "6");
		u.put("version", "1.0");
		u.put("email", email);
		u.put("phone", "");
		u.put("twofactor_secret", "");
		u.put("otp_auth", "true");
		if (!public_key.equals("")) {
			u.put("ssh_public_keys", public_key);
		}
		// The extra settings go in after the base fields, so an extra key with the same name
		// replaces the base value.
		Common.putAllSafe(u, extra);

		Properties c = admin.getCommandConfig();
		c.put("serverGroup", server_group);
		c.put("command_user_name", user());
		c.put("user", AdminUser.postXml(Common.getXMLString(u, "user")));
		c.put("permissions", AdminUser.postXml(Common.getXMLString(privs(), "privs")));
		c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(), "VFS")));
		String result = Utils.httpPostCall("WebInterface/function/",
				"command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"),
				c);
		Log.msg("set " + extra.size() + " otp setting(s) on " + user() + " : " + (AdminUser.isOk(result) ? "OK" : result));
	}

	/**
	 * Full rights on the root and on /FILES/, so a successful login can always list "/".
	 */
	Properties privs() {
		Properties p = new Properties();
		p.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		p.put("/FILES/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		return p;
	}

	/**
	 * One mount named "files" at "/", backed by the user's own folder, wrapped the way the create
	 * and replace calls expect.
	 */
	Vector vfs() {
		Properties item = new Properties();
		item.put("url", "FILE:" + folder);
		item.put("type", "DIR");
		Vector one = new Vector();
		one.addElement(item);

		Properties mount = new Properties();
		mount.put("name", "files");
		mount.put("path", "/");
		mount.put("type", "DIR");
		mount.put("vfs_item", one);

		Vector vfs_items = new Vector();
		vfs_items.addElement(mount);
		return vfs_items;
	}

	// ===================================================================
	// Pick the ports from the config, each as port|protocol (ftp when no
	// protocol is given). SMB ports are skipped, and keyboard interactive
	// is only expected on a port without ssh_require_password.
	// ===================================================================
	void pickPorts() throws Exception {
		// Each comma-separated entry is port or port|protocol. For example "21, 2222|SFTP,
		// 445|smb" gives 21 as ftp, 2222 as sftp (lowercased), and skips 445. Blank entries are
		// ignored.
		String picked = config.getProperty("ports", "").trim();
		String host = new VRL(config.getProperty("login_url", config.getProperty("url", "http://127.0.0.1/"))).getHost();
		String[] parts = picked.split(",");
		for (int x = 0; x < parts.length; x++) {
			String one = parts[x].trim();
			if (one.equals("")) {
				continue;
			}
			String port = (one.indexOf("|") >= 0) ? one.substring(0, one.indexOf("|")) : one;
			String protocol = (one.indexOf("|") >= 0) ? one.substring(one.indexOf("|") + 1).toLowerCase() : "ftp";

			// Any protocol starting with smb counts as SMB and adds one skip instead of a port.
			if (protocol.startsWith("smb")) {
				skip("Port " + port + " (" + protocol + ")", "SMB authenticates with NTLM and carries no password a code could be appended to");
				continue;
			}

			Properties p = new Properties();
			p.put("port", port);
			p.put("protocol", protocol);
			p.put("host", host);

			Properties item = portItem(port);
			// kbi_offered is "false" only when the server has this port and it sets
			// ssh_require_password to true. A port missing from server_list counts as offering
			// keyboard interactive.
			p.put("kbi_offered", item != null && item.getProperty("ssh_require_password", "false").equals("true") ? "false" : "true");

			ports.addElement(p);
		}
		// Throws when nothing usable was given, including when every entry was SMB.
		if (ports.size() == 0) {
			throw new Exception("No port was picked for the OTP test.");
		}
	}

	/**
	 * Finds the server's listener with the same port text, both sides trimmed, or returns null.
	 * Non-Properties entries in the list are ignored.
	 */
	Properties portItem(String port) throws Exception {
		if (server_list == null) {
			Object o = admin.getServerItem("server_settings/server_list");
			server_list = (o instanceof Vector) ? (Vector) o : new Vector();
		}
		for (int x = 0; x < server_list.size(); x++) {
			Object o = server_list.elementAt(x);
			if (o instanceof Properties && ((Properties) o).getProperty("port", "").trim().equals(port.trim())) {
				return (Properties) o;
			}
		}
		return null;
	}

	// ===================================================================
	// Run the cases on every port
	// ===================================================================
	void run() throws Exception {
		// A stop request is checked between ports, so the case in progress finishes before the
		// loop ends.
		for (int x = 0; x < ports.size() && !Start.isStopRequested(); x++) {
			Properties port = (Properties) ports.elementAt(x);
			onePort(port, "");
		}
		serverPasses();
	}

	/**
	 * Runs each enabled case on one port. Each case catches its own exceptions and records them as
	 * a failure, so one broken case does not stop the rest. label is appended to the port's name
	 * in the log.
	 */
	void onePort(Properties port, String label) throws Exception {
		String what = port.getProperty("protocol") + ":" + port.getProperty("port") + label;
		boolean sftp = port.getProperty("protocol").equals("sftp");

		// The challenge happening at all, for this user on this port.
		if (does("challenge")) {
			task("The password alone is refused - " + what);
			try {
				// The mail count is taken before the login, so waitFor ignores mails from earlier
				// cases and looks only at the one this login causes.
				int mark = smtp.count();
				Properties r = attempt(port, password, new Properties());
				Properties mail = smtp.waitFor(email, mark, 15000);

				check(!bool(r, "ok"), "the password on its own does not log in on " + what, r.getProperty("error", "it logged in"));
				check(mail != null, "the server mailed a code for " + what, (mail == null) ? "nothing arrived at the dummy SMTP in 15s" : "from " + mail.getProperty("from", "") + ", " + mail.getProperty("data", "").length() + " bytes");
				if (mail != null) {
					Log.msg("The code in that mail: " + DummySmtp.code(mail.getProperty("data", ""), numeric, code_length));
				}
			} catch (Exception e) {
				check(false, "the password on its own does not log in on " + what, e.toString());
			}
		}

		// The code read out of the mail logs in.
		if (does("code")) {
			task("The mailed code logs in - " + what);
			withCode(port, what, false);
		}

		// The same code, answered at keyboard interactive on sftp.
		if (sftp && does("kbi")) {
			// Keyboard interactive is tried only on sftp, and only where pickPorts found the port
			// offers it; otherwise it is counted as a skip.
			if (!port.getProperty("kbi_offered", "true").equals("true")) {
				skip("Keyboard interactive - " + what, "the port has ssh_require_password on, so it offers no keyboard interactive at all");
			} else {
				task("Keyboard interactive answers the challenge - " + what);
				withCode(port, what + " (keyboard interactive)", true);
			}
		}

		// A wrong code is refused.
		if (does("wrong")) {
			task("A wrong code is refused - " + what);
			try {
				int mark = smtp.count();
				// This first login is only there to make the server send a fresh code; its result
				// is not checked.
				attempt(port, password, new Properties());
				Properties mail = smtp.waitFor(email, mark, 15000);
				// If no mail came, real is empty and a wrong code is still made and sent, so the
				// refusal is still checked.
				String real = (mail == null) ? "" : DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
				String wrong = wrongCode(real);

				Properties r = attempt(port, password + "|||OTP|||" + wrong, new Properties());
				check(!bool(r, "ok"), "the wrong code \"" + wrong + "\" is refused on " + what, r.getProperty("error", "it logged in"));
			} catch (Exception e) {
				check(false, "the wrong code is refused on " + what, e.toString());
			}
		}

		// An expired code is refused too: the timeout is set to one minute
		// and the minute is waited out.
		if (does("expired")) {
			task("A code older than the timeout is refused - " + what);
			try {
				// The server timeout becomes 60000 ms, so the 65 second sleep below leaves the
				// code five seconds past it.
				prefs.set("otp_token_timeout", "60000");
				int mark = smtp.count();
				attempt(port, password, new Properties());
				Properties mail = smtp.waitFor(email, mark, 15000);
				String real = (mail == null) ? "" : DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
				if (real.equals("")) {
					check(false, "a code arrived to let expire on " + what, "no mail");
				} else {
					Log.msg("Waiting 65 seconds for the token to expire.");
					Thread.sleep(65000);
					Properties r = attempt(port, password + "|||OTP|||" + real, new Properties());
					check(!bool(r, "ok"), "the expired code is refused on " + what, r.getProperty("error", "it logged in"));
				}
			} catch (Exception e) {
				check(false, "the expired code is refused on " + what, e.toString());
			}
		}

		// With otp_auth switched off for this protocol the password alone
		// logs in and no code is mailed.
		if (does("proto_off")) {
			task("With otp_auth_" + port.getProperty("protocol") + "=false the port stops asking - " + what);
			try {
				Properties off = new Properties();
				off.put("otp_auth_" + port.getProperty("protocol"), "false");
				saveUser(off);

				int mark = smtp.count();
				Properties r = attempt(port, password, new Properties());
				// Only 5 s is waited here because no mail is expected; the 15 s waits are kept for
				// cases where a code should arrive.
				Properties mail = smtp.waitFor(email, mark, 5000);

				check(bool(r, "ok"), "the password alone logs in once the protocol is switched off on " + what, r.getProperty("error", ""));
				check(mail == null, "and no code is mailed for it", (mail == null) ? "" : "a mail arrived anyway");
			} catch (Exception e) {
				check(false, "the per protocol switch works on " + what, e.toString());
			} finally {
				// Two factor back on, whatever happened above: this
				// user is what every later case logs in as.
				saveUser(new Properties());
			}
		}

		// Public key, with otp_validated_logins on and then off.
		if (sftp && does("pubkey") && !key_file.equals("")) {
			task("Public key with otp_validated_logins on - " + what);
			pubKey(port, what, true);
			task("Public key with otp_validated_logins off - " + what);
			pubKey(port, what, false);
		} else if (sftp && does("pubkey")) {
			skip("Public key - " + what, "no key pair could be generated for this run");
		}
	}

	// Log in with the password alone, read the code out of the mail that
	// arrives for it, log back in with it.
	void withCode(Properties port, String what, boolean kbi) throws Exception {
		try {
			int mark = smtp.count();
			Properties first = attempt(port, password, new Properties());
			if (bool(first, "ok")) {
				check(false, "a code is asked for on " + what, "the password alone logged in, so nothing was challenged");
				return;
			}
			Properties mail = smtp.waitFor(email, mark, 15000);
			if (mail == null) {
				check(false, "the server mailed a code for " + what, "nothing arrived at the dummy SMTP in 15s; the first attempt said: " + first.getProperty("error", ""));
				return;
			}
			String code = DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
			if (code.equals("")) {
				check(false, "the mail carries a code for " + what, "could not find a " + code_length + " character " + (numeric ? "numeric" : "alphanumeric") + " code in: " + oneLine(mail.getProperty("data", "")));
				return;
			}

			Properties second;
			if (kbi) {
				// The mark is taken after the first mail, so the answerer waits for the new code
				// this keyboard-interactive login causes, not the one just read.
				MailedCode answerer = new MailedCode(smtp.count());
				second = withAnswerer(port, "", answerer);
				// The report names the code that was actually answered, and falls back to the
				// first mail's code if the answerer found none.
				code = answerer.code.equals("") ? code : answerer.code;
				if (!answerer.trouble.equals("")) {
					second.put("error", answerer.trouble);
				}
			} else {
				// Without kbi, the code is sent inside the password field, after the password and
				// the |||OTP||| separator.
				second = attempt(port, password + "|||OTP|||" + code, new Properties());
			}
			check(bool(second, "ok"), "the code \"" + code + "\" logs in on " + what, second.getProperty("error", ""));
		} catch (Exception e) {
			check(false, "the mailed code logs in on " + what, e.toString());
		}
	}

	// Public key case - log in with the key, plus the mailed code when
	// otp_validated_logins asks for one.
	void pubKey(Properties port, String what, boolean validated) throws Exception {
		try {
			prefs.set("otp_validated_logins", (validated ? "true" : "false"));
			int mark = smtp.count();
			Properties c = new Properties();
			c.put("ssh_private_key", key_file);
			c.put("ssh_two_factor", validated ? "true" : "false");
			Properties r = attempt(port, password, c);
			// 15 s is waited when a code is expected and only 5 s when none should come.
			Properties mail = smtp.waitFor(email, mark, validated ? 15000 : 5000);

			if (validated) {
				check(!bool(r, "ok"), "the key alone is not enough while otp_validated_logins is on, on " + what, bool(r, "ok") ? "it logged in with the key and no code" : r.getProperty("error", ""));
				if (!bool(r, "ok")) {
					if (mail == null) {
						check(false, "a code is mailed for the key login on " + what, "nothing arrived at the dummy SMTP");
					} else {
						// A new mark, so the answer comes from the mail the second key login
						// causes, not the one already counted.
						MailedCode answerer = new MailedCode(smtp.count());
						Properties again = withAnswerer(port, key_file, answerer);
						check(bool(again, "ok"), "the key plus the mailed code logs in on " + what, answerer.trouble.equals("") ? again.getProperty("error", "") : answerer.trouble);
					}
				}
			} else {
				Properties plain = attempt(port, password, new Properties());
				check(!bool(r, "ok") && !bool(plain, "ok"), "with otp_validated_logins off the account is refused on " + what, (!bool(r, "ok") && !bool(plain, "ok")) ? "the key said: " + r.getProperty("error", "") + " and the password said: " + plain.getProperty("error", "") : "it logged in anyway, with " + (bool(r, "ok") ? "the key" : "the password") + ", which is not what the switch has meant until now");
				check(mail == null, "and no code is asked for with the feature switched off", (mail == null) ? "" : "a mail arrived anyway");
			}
		} catch (Exception e) {
			check(false, "the public key case on " + what, e.toString());
		} finally {
			// Always put back to true, the value setUp gave it, so later ports start from the same
			// state.
			prefs.set("otp_validated_logins", "true");
		}
	}

	/**
	 * Answers each prompt with the code out of the first mail for the test
	 * user that arrives after mark.
	 */
	class MailedCode implements OtpSftpLogin.Code {

		/**
		 * Mail count taken when the answerer is made; only mails after it are used.
		 */
		final int mark;
		String code = "";
		/**
		 * Left empty unless something went wrong. Callers put it over the error text, so a problem
		 * seen while answering is reported even when the login fails for another reason.
		 */
		String trouble = "";

		MailedCode(int mark) {
			this.mark = mark;
		}

		@Override
		public String forPrompt(String prompt) {
			try {
				Properties mail = smtp.waitFor(email, mark, 15000);
				if (mail == null) {
					trouble = "nothing arrived at the dummy SMTP in the 15s that \"" + prompt + "\" was waiting";
					return "";
				}
				code = DummySmtp.code(mail.getProperty("data", ""), numeric, code_length);
				if (code.equals("")) {
					trouble = "the mail that arrived for \"" + prompt + "\" carries no " + code_length + " character code";
				} else {
					Log.msg("Answering \"" + prompt + "\" with " + code + ", out of the mail this login just caused.");
				}
				return code;
			} catch (Exception e) {
				trouble = e.toString();
				return "";
			}
		}
	}

	/**
	 * Runs an sftp login through OtpSftpLogin with the answerer, where an empty key_file means a
	 * password login, and reports it in the same ok/error form as attempt. Unlike attempt, it logs
	 * every client line.
	 */
	Properties withAnswerer(Properties port, String key_file, MailedCode answerer) {
		Properties out = new Properties();
		out.put("ok", "false");
		Vector log = new Vector();
		try {
			// host and port come from pickPorts, and the 20000 is a timeout in the same
			// milliseconds that attempt uses.
			int items = OtpSftpLogin.login(port.getProperty("host"),
					Integer.parseInt(port.getProperty("port").trim()), user(), password,
					key_file, "", answerer, 20000, log);
			out.put("ok", "true");
			out.put("error", "listed " + items + " item(s)");
		} catch (Throwable t) {
			out.put("error", t.toString());
		}
		if (!answerer.trouble.equals("")) {
			out.put("error", answerer.trouble);
		}
		for (int x = 0; x < log.size(); x++) {
			Log.msg("   client: " + log.elementAt(x));
		}
		return out;
	}

	// ===================================================================
	// One login of the test user and a listing of /. Returns ok, and what
	// the client said.
	// ===================================================================
	Properties attempt(Properties port, String pass, Properties extra) {
		Properties out = new Properties();
		out.put("ok", "false");

		// User and password are vrlEncoded because the password may carry the |||OTP||| separator
		// and the code, which would otherwise break the URL.
		String url = port.getProperty("protocol") + "://" + VRL.vrlEncode(user()) + ":" + VRL.vrlEncode(pass) + "@" + port.getProperty("host") + ":" + port.getProperty("port") + "/";
		GenericClient c = null;
		Vector log = new Vector();
		try {
			c = Utils.clientFor(url, "TestOtp: ", log);
			Properties client_config = Utils.getDefaultClientConfigs(new VRL(url));
			client_config.put("timeout", "20000");
			client_config.put("read_timeout", "20000");
			client_config.put("write_timeout", "20000");
			// The loop that follows copies each key of extra into the client config, which is how
			// the public key case passes ssh_private_key and ssh_two_factor to the client.
			Common.putAllSafe(extra, client_config);
			Enumeration e = extra.keys();
			while (e.hasMoreElements()) {
				String k = (String) e.nextElement();
				client_config.put(k, extra.getProperty(k, ""));
			}
			c.setConfigObj(client_config);

			c.login(user(), pass, "BraneVikTestUI OTP");
			Vector items = new Vector();
			c.list("/", items);
			out.put("ok", "true");
			out.put("error", "listed " + items.size() + " item(s)");
		} catch (Throwable t) {
			out.put("error", t.toString());
		} finally {
			// Logout runs whatever happened, and its own errors are dropped so they cannot replace
			// the login result.
			try {
				if (c != null) {
					c.logout();
				}
			} catch (Throwable t) {
			}
		}

		// The client's last few log lines show how far it got.
		for (int x = Math.max(0, log.size() - 4); x < log.size(); x++) {
			Log.msg("   client: " + log.elementAt(x));
		}
		return out;
	}

	// ===================================================================
	// The mailed code case again on every port, with otp_numeric true and
	// then false.
	// ===================================================================
	void serverPasses() throws Exception {
		// Runs unless server_otp_numeric is set to something other than "true". Each pass sets
		// both the server setting and the local numeric flag, so code parsing matches what the
		// server sends.
		if (!config.getProperty("server_otp_numeric", "true").equals("true")) {
			return;
		}
		String[] values = {"true", "false"};
		for (int v = 0; v < values.length && !Start.isStopRequested(); v++) {
			prefs.set("otp_numeric", values[v]);
			numeric = values[v].equals("true");
			Log.msg("Server setting under test: otp_numeric=" + values[v] + " - the code is " + (numeric ? "digits only" : "letters and digits") + ".");
			for (int x = 0; x < ports.size() && !Start.isStopRequested(); x++) {
				Properties port = (Properties) ports.elementAt(x);
				String what = port.getProperty("protocol") + ":" + port.getProperty("port") + " [otp_numeric=" + values[v] + "]";
				task("The mailed code logs in - " + what);
				withCode(port, what, false);
			}
		}
		// The revert runs only when both passes finish without an exception.
		prefs.revert("otp_numeric");
	}

	// ===================================================================
	// Tear down
	// ===================================================================
	void tearDown() {
		task("Put the server's settings back");
		prefs.finish();
		try {
			if (smtp != null) {
				smtp.stop();
			}
		} catch (Exception e) {
		}

		task("Remove everything this test made");
		// keep returns before any user, folder or key file is deleted.
		if (config.getProperty("keep", "false").equals("true")) {
			Log.msg("\"Keep what it made\" is on: " + made + " and " + folder + " stay as they are.");
			return;
		}
		for (int x = 0; x < made.size(); x++) {
			String name = "" + made.elementAt(x);
			try {
				Properties data = new Properties();
				data.put("serverGroup", server_group);
				data.put("user_name", name);
				admin.deleteUser(data);
			} catch (Exception e) {
				Log.msg("Could not delete " + name + ": " + e.getMessage());
			}
		}
		// Only the user's own folder is removed; parent_folder, also made in setUp, stays.
		if (folder_made) {
			try {
				deleteTree(folder);
			} catch (Exception e) {
				Log.msg("Could not delete " + folder + ": " + e.getMessage());
			}
		}
		if (!key_file.equals("")) {
			try {
				new File(key_file).delete();
			} catch (Exception e) {
			}
		}
	}

	// Deletes a folder and everything in it, at most 10 levels deep.
	void deleteTree(String path) throws Exception {
		deleteTree(path, 0);
	}

	/**
	 * Goes depth first through the listing. A DIR recurses one level deeper, anything else is
	 * deleted directly, and the folder itself is deleted last, once it is empty. More than 10
	 * levels throws, and tearDown logs that.
	 */
	void deleteTree(String path, int depth) throws Exception {
		if (depth > 10) {
			throw new Exception("Folder nested deeper than 10 levels: " + path);
		}
		Vector items = admin.adminXMLItems(Utils.dir(path), server_group);
		for (int x = 0; items != null && x < items.size(); x++) {
			Properties item = (Properties) items.elementAt(x);
			String child = item.getProperty("path", "");
			String name = item.getProperty("name", "");
			// Entries with no path, and the "." and ".." entries, are skipped so the walk never
			// climbs back up.
			if (child.equals("") || name.equals(".") || name.equals("..")) {
				continue;
			}
			// An entry that points at the folder being listed is skipped, or the recursion would
			// never end.
			if (Utils.dir(child).equals(Utils.dir(path))) {
				continue;
			}
			if (item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				deleteTree(child, depth + 1);
			} else {
				admin.adminXMLDeleteDirectory(child, false);
			}
		}
		admin.adminXMLDeleteDirectory(path, false);
	}

	// A code of the server's kind and length that is not the real one.
	String wrongCode(String real) {
		String alphabet = numeric ? "0123456789" : "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
		StringBuffer sb = new StringBuffer();
		for (int x = 0; x < Math.max(1, code_length); x++) {
			sb.append(alphabet.charAt((x * 7 + 3) % alphabet.length()));
		}
		String wrong = sb.toString();
		if (wrong.equals(real)) {
			// Change the first character so it differs from the real code.
			wrong = alphabet.charAt(alphabet.length() - 1) + wrong.substring(1);
		}
		return wrong;
	}

	/**
	 * Keeps a mail body readable in one log line: line breaks become spaces, and anything past 300
	 * characters is cut and ends with an ellipsis.
	 */
	static String oneLine(String s) {
		String s2 = (s == null) ? "" : s.replace('\r', ' ').replace('\n', ' ').trim();
		return s2.length() > 300 ? s2.substring(0, 300) + "\u2026" : s2;
	}

	/**
	 * Anything other than exactly "true", a missing key included, counts as false.
	 */
	static boolean bool(Properties p, String key) {
		return p.getProperty(key, "false").equals("true");
	}

	/**
	 * Reads the case switch do_<what> from the step config.
	 */
	boolean does(String what) {
		// Every case is on unless switched off, except the slow expired one.
		return config.getProperty("do_" + what, what.equals("expired") ? "false" : "true").equals("true");
	}

	void task(String name) {
		Log.msg("=== Task: " + name + " ===");
	}

	/**
	 * Every pass or fail goes through here, so the counters always match the PASS and FAIL lines
	 * in the log.
	 */
	void check(boolean passed, String what, String detail) {
		if (passed) {
			ok++;
		} else {
			failed++;
		}
		Log.msg((passed ? "PASS: " : "FAIL: ") + what + ((detail != null && !detail.equals("")) ? " - " + detail : ""));
	}

	void skip(String what, String why) {
		skipped++;
		Log.msg("SKIP: " + what + ((why != null && !why.equals("")) ? " - " + why : ""));
	}
}
