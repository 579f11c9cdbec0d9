/*
 * Exercises server-side PGP handling from an admin session. test() always runs tearDown after
 * setUp and run, and the ok, failed and skipped counters gather the PASS, FAIL and SKIP lines that
 * decide the outcome. Each case in one() rewrites the user under test through saveUser or saveVfs,
 * moves bytes with put and get (each a separate login on its own thread), and judges them with
 * isPgp, same and tail. runCases puts back a plain user after every case, and serverPasses reruns
 * the affected cases with server preferences flipped through prefs. Encrypted bytes an encrypt
 * case captures are kept in cipher and fed to the decrypt cases.
 */
package com.branevik.test;

import com.branevik.client.Base64;
import com.branevik.client.Common;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/** Checks the PGP settings at user level and on a VFS mount: a test user logs in through the step's login URL, files are sent up and down, and the bytes that come back are looked at. The cases are then run again with the server's own PGP settings switched, one at a time or in every combination. The users, the key pair and the folder this test made are removed at the end. */
public class TestPGP {

	/*===============================================================================================
	  The server's own PGP settings: the key, what it changes, and the cases it can affect.
	  ===============================================================================================*/
	public static final String[][] SERVER_SETTINGS = {
		
				{"pgp_http_downloads_variable_size", "the HTTP download of a PGP mount is sent with no reliable length", "user_decrypt,user_hint,vfs_encrypt_download,vfs_decrypt_download"},
				{"pgp_integrity_protect", "the MDC integrity packet on everything the server encrypts", "user_encrypt,user_decrypt,user_ascii,vfs_encrypt_upload,vfs_encrypt_download"},
				{"pgp_check_downloads", "a download is sniffed for PGP data before it is decrypted", "user_decrypt,user_hint,vfs_encrypt_download,vfs_decrypt_download"},
				{"cache_pgp_decrypted_size_cloud_storage", "the decrypted size of a file on a cloud mount is cached", "vfs_encrypt_upload,vfs_decrypt_upload,vfs_encrypt_download,vfs_decrypt_download"},
	
	};
	/**
	 * Each row is a case key and its log name. runCases walks them in this order and matches the
	 * keys against the comma lists in the third column of SERVER_SETTINGS. Each key is also read
	 * as a do_<key> switch by does(), and its user_ or vfs_ prefix picks which reset follows the
	 * case.
	 */
	public static final String[][] CASES = {
			
				{"user_encrypt",          "User level: encrypt every upload"},
				{"user_decrypt",          "User level: decrypt every download"},
				{"user_ascii",            "User level: ASCII armor"},
				{"user_hint",             "User level: hinted decrypted size"},
				{"user_sign",             "User level: sign"},
				{"vfs_encrypt_upload",    "VFS item: PGP Encrypt on upload"},
				{"vfs_decrypt_upload",    "VFS item: PGP Decrypt on upload"},
				{"vfs_encrypt_download",  "VFS item: PGP Encrypt on download"},
				{"vfs_decrypt_download",  "VFS item: PGP Decrypt on download"},

		
	};
	/**
	 * Every user gets these privileges at the root. privs(Properties) also starts the /FILES/
	 * entry with them before appending any PGP settings.
	 */
	public static final String BASE_PRIVS = "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)";
	/**
	 * Name of the one VFS entry each test user has: every test path starts with /files/, and the
	 * privilege key uses the upper-case form /FILES/.
	 */
	public static final String MOUNT = "files";

	
	/**
	 * The step's properties; every option is read from here with a default, so a missing key never
	 * fails the run.
	 */
	Properties config;
	AdminUser admin;
	/**
	 * Server preferences are changed through set and revert during the server passes, and finish
	 * is called first in tearDown.
	 */
	ServerPrefs prefs = null;
	String server_group;
	/**
	 * Built from parent_folder plus the name of test user 0, so the folder is specific to the user
	 * under test.
	 */
	String folder;           //the folder the mount points at
	String parent_folder;
	String key_folder;       //where the key pair is made when it is made
	/**
	 * Names of users whose creation the server confirmed; tearDown deletes only these.
	 */
	Vector made = new Vector();
	
	/**
	 * Set right after the folder is created and before keys or users can fail, so tearDown still
	 * removes it when setUp breaks later.
	 */
	boolean folder_made = false;
	/**
	 * Only true when keys() generated the pair, so keystore keys and keys named by path are never
	 * deleted.
	 */
	boolean keys_made = false;
	boolean keystore_key = false;
	
	String password;         //both test users use it
	String cypher;           //encryption_cypher and encryption_cypher_upload
	String public_key = "";  //PGP://alias or server path of the public key
	String private_key = ""; //PGP://alias or server path of the private key
	String key_pass = "";    //password of the private key, plain text
	/**
	 * ok, failed and skipped only grow, through check() and skip(), and are printed in the result
	 * line; a nonzero failed makes test() throw.
	 */
	int ok = 0;
	int failed = 0;
	int skipped = 0;
	byte[] plain = null;     //what is sent up
	String plain_name = "";
	/**
	 * Replaced whenever a later encrypt case succeeds. The VFS cases do not store their output
	 * when ASCII armor was asked for.
	 */
	byte[] cipher = null;    //an encrypted copy of the test file, captured once so the decrypt cases have what the server makes
	
	/**
	 * key_folder falls back to a keys/ subfolder of folder when the step leaves it empty. A blank
	 * password becomes Tt1 followed by Common.makeBoundary(12), so each run gets a new one.
	 */
	public TestPGP(Properties step, AdminUser admin_user) {
		prefs = new ServerPrefs(admin_user);
		config = step;
		admin = admin_user;
		server_group = config.getProperty("server_group", "MainUsers");
		parent_folder = Utils.dir(config.getProperty("folder", "/"));
		folder = Utils.dir(parent_folder + TestNames.user(0));
		key_folder = Utils.dir(config.getProperty("key_folder", "").equals("")?(folder + "keys/"):config.getProperty("key_folder", ""));
		// trim() only decides whether the password is blank; a non-blank password is used exactly
		// as the step gives it.
		password = config.getProperty("password", "").trim().equals("")?("Tt1" + Common.makeBoundary(12)):config.getProperty("password", "");
		// The same cypher name goes into encryption_cypher for user level cases and
		// encryption_cypher_upload for the mount case.
		cypher = config.getProperty("cypher", "CAST5");
	}
	
	/**
	 * setUp and run share one try so that tearDown runs even when setUp stops halfway;
	 * folder_made, keys_made and made tell it what exists. An exception from setUp or run is
	 * rethrown only after the summary is logged, and it is thrown instead of the failed-count
	 * exception.
	 */
	public void test() throws Exception {
		Log.setLogSection("TestPGP|" + TestNames.user(0) + "|");
		// Checked before anything else, because every step of setUp, the cases and tearDown goes
		// through the admin session.
		if(admin == null) {
			throw new Exception("Missing admin user! A PGP test needs the server node's admin login.");
		}
		Exception broke = null;
		try {
			setUp();
			run();
		}
		catch(Exception e) {
			broke = e;
			Log.msg(e);
		}
		finally {
			tearDown();
			Log.msg("===============================================================PGP Result=========================================================");
			Log.msg("|Result=| Passed: " + ok + " | Skipped: " + skipped + " | Failed: " + failed + " |");
			Log.msg("=================================================================================================================================");
		}
		if(broke != null) {
			throw broke;
		}
		// Failed checks do not throw inside run(); this turns a nonzero failed count into one
		// exception at the end. A run with only passes and skips returns normally.
		if(failed > 0) {
			throw new Exception("ERROR: " + failed + " PGP check(s) failed.");
		}
	}
	
	/**
	 * The user under test: the only one whose user level or mount settings are ever changed.
	 */
	String pgpUser() {
		return TestNames.user(0);
	}
	
	/**
	 * Never given PGP settings, and its mount points at the same folder, so what it reads is what
	 * the server stored and what it writes is known to be plain.
	 */
	String rawUser() {
		return TestNames.user(1);
	}
	
	/*===============================================================================================
	                              The folder, the keys, the two users
	  ===============================================================================================*/
	void setUp() throws Exception {
		// serverKeys only logs and never throws on unreadable settings, so it cannot stop the
		// setup.
		task("Read what the server encrypts by itself");
		serverKeys();
		task("Build the folder, the keys and the two users");
		admin.adminXMLCreateDirectory(parent_folder);
		admin.adminXMLCreateDirectory(folder, false);
		folder_made = true;
		// keys() runs before the users, so a missing keystore key or failed generation stops the
		// run before any user exists.
		keys();
		createUser(pgpUser(), new Properties());
		createUser(rawUser(), new Properties());
		// content() also sets plain_name, which file() and cipher() use to build every test path.
		plain = content();
		// A nonempty answer is only a warning; the cases still run with this file.
		String inspected = inspected(plain);
		if(!inspected.equals("")) {
			Log.msg("Careful: " + inspected);
		}
		Log.msg("Both test users log in with " + password + " (made up for this run, and gone with them at the end).");
		Log.msg("The test file is " + plain_name + ", " + plain.length + " byte(s). " + pgpUser() + " is the user under test, " + rawUser() + " reads and writes the same folder untouched.");
	}
	
	/*===============================================================================================
	  Logs what the server itself encrypts or decrypts for every user: that sits above anything the
	  user level cases set, and they cannot tell the two apart.
	  ===============================================================================================*/
	void serverKeys() throws Exception {
		// Anything other than a Properties object is treated as unreadable: the method logs and
		// returns instead of failing the test.
		Object o = admin.getServerItem("server_settings");
		if(!(o instanceof Properties)) {
			Log.msg("Could not read the server's settings.");
			return;
		}
		Properties s = (Properties)o;
		// Each counts as on only when its flag is "true" and its key setting is nonempty, so a
		// flag without a key is not warned about.
		boolean enc = s.getProperty("fileEncryption", "false").equals("true") && !s.getProperty("filePublicEncryptionKey", "").equals("");
		boolean dec = s.getProperty("fileDecryption", "false").equals("true") && !s.getProperty("fileDecryptionKey", "").equals("");
		Log.msg("The server's own file encryption: fileEncryption=" + s.getProperty("fileEncryption", "false") + " filePublicEncryptionKey=" + new VRL(s.getProperty("filePublicEncryptionKey", "")).safe() + " fileDecryption=" + s.getProperty("fileDecryption", "false") + " fileDecryptionKey=" + new VRL(s.getProperty("fileDecryptionKey", "")).safe() + " encryption_cypher=" + s.getProperty("encryption_cypher", "") + " hint_decrypted_size=" + s.getProperty("hint_decrypted_size", "") + " pgp_keystore_url=" + s.getProperty("pgp_keystore_url", ""));
		if(enc || dec) {
			Log.msg("Careful: the server encrypts or decrypts for every user already, which is above everything this test sets. The user level checks below cannot tell the two apart.");
		}
	}

	/*===============================================================================================
	  The key pair the cases use: a key of the server's keystore, two paths already on the server,
	  or a pair generated into key_folder.
	  ===============================================================================================*/
	void keys() throws Exception {
		// Three modes come from the keys property: keystore, the default; paths; and any other
		// value, which generates a new pair into key_folder.
		if(config.getProperty("keys", "keystore").equals("keystore")) {
			String key = config.getProperty("keystore_key", "").trim();
			if(key.equals("")) {
				throw new Exception("The step uses a key of the server's keystore, but none is picked.");
			}
			public_key = "PGP://" + key;
			private_key = public_key;
			key_pass = "";
			keystore_key = true;
			// True unless keystore_key_private is exactly "false"; runCases uses it to skip the
			// cases needsPrivate names.
			has_private = !config.getProperty("keystore_key_private", "true").equals("false");
			Log.msg("Using the server's own keystore key " + key + (has_private?" (it has a private half)":" (public only: nothing can be decrypted or signed with it)") + ".");
			return;
		}
		if(config.getProperty("keys", "keystore").equals("paths")) {
			public_key = config.getProperty("public_key", "");
			private_key = config.getProperty("private_key", "");
			key_pass = config.getProperty("private_key_pass", "");
			if(public_key.equals("") || private_key.equals("")) {
				throw new Exception("The step uses keys that are already on the server, but their paths are empty.");
			}
			Log.msg("Using the keys the step names: " + public_key + " and " + private_key + ".");
			return;
		}
		// Generation mode: the pair is written as .asc and .pub files named after the user under
		// test.
		admin.adminXMLCreateDirectory(key_folder, false);
		private_key = key_folder + pgpUser() + ".asc";
		public_key = key_folder + pgpUser() + ".pub";
		// When key_pass is not set, the key shares the test users' password.
		key_pass = config.getProperty("key_pass", password);
		Properties c = admin.getCommandConfig();
		// Each value is URL-encoded into the command config, and the command string below names
		// each entry in braces; key size and days go in unencoded.
		c.put("pgpPivateKeyPathGenerate", Common.url_encode(private_key));
		c.put("pgpPrivateKeyPasswordGenerate", Common.url_encode(key_pass));
		c.put("pgpCommonNameGenerate", Common.url_encode(pgpUser() + "@crushftptest"));
		c.put("pgpKeySizeGenerate", config.getProperty("key_size", "2048"));
		c.put("pgpKeyDaysGenerate", config.getProperty("key_days", "365"));
		String result = Utils.httpPostCall("WebInterface/function/", "command=pgpGenerateKeyPair&pgpPivateKeyPathGenerate={pgpPivateKeyPathGenerate}&pgpPrivateKeyPasswordGenerate={pgpPrivateKeyPasswordGenerate}&pgpCommonNameGenerate={pgpCommonNameGenerate}&pgpKeySizeGenerate={pgpKeySizeGenerate}&pgpKeyDaysGenerate={pgpKeyDaysGenerate}&c2f={c2f}", c);
		byte[] temp = result.getBytes("UTF8");
		Object parsed = Utils.readXMLObject(new ByteArrayInputStream(temp, 0, temp.length));
		// The status is the response entry of the parsed XML reply, or the raw reply when it does
		// not parse to Properties.
		String status = (parsed instanceof Properties)?((Properties)parsed).getProperty("response", ""):result;
		Log.msg("Generate a " + config.getProperty("key_size", "2048") + " bit key pair at " + private_key + " : " + status);
		if(!AdminUser.isOk(status)) {
			throw new Exception("Could not generate the key pair: " + status);
		}
		// Reached only after the server reports success, so a failed generation leaves keys_made
		// false.
		keys_made = true;
	}
	
	/*===============================================================================================
	  The file that is sent up: picked from the server's Upload folder, made up here otherwise.
	  ===============================================================================================*/
	boolean has_private = true;
	
	/**
	 * The first name in the pipe-separated files list that is a readable file in the Upload folder
	 * wins; names that are missing are logged and the next is tried.
	 */
	byte[] content() throws Exception {
		String picked = config.getProperty("files", "").trim();
		if(!picked.equals("")) {
			// The pipe is escaped because String.split takes a regular expression, where a bare |
			// would split between every character.
			String[] names = picked.split("\\|");
			for(int x = 0;x < names.length;x++) {
				if(names[x].trim().equals("")) {continue;}
				File f = new File(Utils.getUploadDir() + names[x].trim());
				if(f.isFile()) {
					plain_name = f.getName();
					return read(new FileInputStream(f));
				}
				Log.msg("The Upload folder has no file called " + names[x].trim() + ".");
			}
			Log.msg("None of the picked files could be read, so the test makes its own.");
		}
		//A plain text file, not one that begins with PGP.
		int size = (int)number(config.getProperty("file_size", "4096"), 4096);
		if(size < 1) {size = 1;}
		StringBuilder sb = new StringBuilder();
		// Lines are appended until the builder reaches the size, and the overshoot is cut off.
		// Each line carries the length at which it was added, so lines differ. The text is ASCII,
		// so for file_size 4096 the result is exactly 4096 bytes.
		while(sb.length() < size) {
			sb.append("BraneVik test line " + sb.length() + " abcdefghijklmnopqrstuvwxyz 0123456789\r\n");
		}
		plain_name = "test_file.txt";
		return sb.toString().substring(0, size).getBytes("UTF8");
	}
	
	/*===============================================================================================
	  A test file with "PGP" in its first HEADER bytes is taken for already encrypted data by the
	  "Check downloads" boxes, so it is pointed out before the cases run.
	  ===============================================================================================*/
	public static final String HINT = ":::BRANEVIK#";
	
	/**
	 * Only this many leading characters of the decoded text are searched by inspected().
	 */
	public static final int HEADER = 37;
	
	/**
	 * Decodes the start with text(), cuts it to HEADER characters and searches for "PGP". No match
	 * gives an empty string, which setUp treats as nothing to warn about. A file starting with
	 * -----BEGIN PGP MESSAGE----- would get the warning.
	 */
	static String inspected(byte[] b) {
		String head = (b == null)?"":text(b);
		if(head.length() > HEADER) {
			head = head.substring(0, HEADER);
		}
		if(head.indexOf("PGP") < 0) {
			return "";
		}
		return "the first " + HEADER + " bytes of the test file contain \"PGP\", and the \"Check \u2026 downloads\" boxes take any such file for an already encrypted one (PGPInspectLib.isPGPData), so an encrypting mount will hand it out as it is";
	}
	
	/**
	 * The opening line armoured output must start with. It is compared against the start of
	 * text(), which decodes at most the first 4096 bytes.
	 */
	public static final String ARMOR = "-----BEGIN PGP MESSAGE-----";
	
	/**
	 * The first pass runs every case with no filter and no label; the server passes then rerun
	 * subsets under each preference value.
	 */
	void run() throws Exception {
		runCases("", "");
		serverPasses();
	}
	
	/**
	 * only is a comma list of case keys, and empty means all. A nonempty label marks a rerun under
	 * server settings, where switched-off and private-key skips are not counted again. The stop
	 * request is checked before each case, so a stop ends the loop between cases.
	 */
	void runCases(String only, String label) throws Exception {
		for(int x = 0;x < CASES.length && !Start.isStopRequested();x++) {
			String key = CASES[x][0];
			String name = CASES[x][1] + label;
			// Both sides are wrapped in commas so only whole keys match. With only
			// "user_decrypt,user_hint", the text ",user_decrypt,user_hint," contains
			// ",user_hint,", but a key like user_hin would not match.
			if(!only.equals("") && ("," + only + ",").indexOf("," + key + ",") < 0) {
				continue;
			}
			if(!does(key)) {
				if(label.equals("")) {
					skip(name, "switched off");
				}
				continue;
			}
			if(!has_private && needsPrivate(key)) {
				if(label.equals("")) {
					skip(name, "the keystore key that was picked has no private half, so nothing can be decrypted or signed with it");
				}
				continue;
			}
			task(name);
			try {
				// A broken case becomes one failed line and does not end the loop.
				one(key, name);
			} catch(Exception e) {
				//one broken case is one failed line and the rest still run
				check(false, name, e.toString());
				Log.msg(e);
			}
			//The settings go back whether the case passed, failed or broke: the next case always starts from the plain user. A failure to put them back is noted, not allowed to mask what the case reported.
			try {
				// An empty saveUser or saveVfs replaces the whole user with a plain one, with no
				// user level settings and bare mount privileges, so either reset clears both
				// kinds.
				if(key.startsWith("user_")) {
					saveUser(pgpUser(), new Properties());
				} else {
					saveVfs(pgpUser(), new Properties());
				}
			} catch(Exception e) {
				Log.msg("Could not put the settings back after " + name + ": " + e.getMessage());
			}
		}
	}
	
	/*===============================================================================================
	                      The server's own PGP settings, switched on and off
	  ===============================================================================================*/
	void serverPasses() throws Exception {
		// A setting is picked unless server_<key> is set to something other than "true".
		Vector picked = new Vector();
		for(int x = 0;x < SERVER_SETTINGS.length;x++) {
			String key = SERVER_SETTINGS[x][0];
			if(!config.getProperty("server_" + key, "true").equals("true")) {
				continue;
			}
			// Skipped with a counted SKIP unless vfs_mode is profile, since it affects only mounts
			// that are connection profiles.
			if(key.equals("cache_pgp_decrypted_size_cloud_storage") && !config.getProperty("vfs_mode", "server").equals("profile")) {
				skip("Server: " + key, "it only reaches a mount that is a connection profile, and this test works in a folder of the server");
				continue;
			}
			picked.addElement(SERVER_SETTINGS[x]);
		}
		if(picked.size() == 0) {
			return;
		}
		if(config.getProperty("server_full_cross", "false").equals("true")) {
			crossPasses(picked);
		} else {
			for(int x = 0;x < picked.size() && !Start.isStopRequested();x++) {
				String[] row = (String[])picked.elementAt(x);
				// One at a time: each picked setting is set to true, then false, and only the
				// cases in its third column rerun. It is reverted after both values, before the
				// next setting is tried.
				String[] values = {"true", "false"};
				for(int v = 0;v < values.length && !Start.isStopRequested();v++) {
					Log.msg("Server setting under test: " + row[0] + "=" + values[v] + " - " + row[1] + ".");
					prefs.set(row[0], values[v]);
					runCases(row[2], " [" + row[0] + "=" + values[v] + "]");
				}
				prefs.revert(row[0]);
			}
		}
	}
	
	/*===============================================================================================
	  Every combination of the picked settings, 2 to the number of settings, against the cases any
	  of them can change.
	  ===============================================================================================*/
	void crossPasses(Vector picked) throws Exception {
		// Builds the union of the picked settings' case lists, comma-wrapping to drop duplicates.
		// Picking pgp_integrity_protect then pgp_check_downloads gives its five cases plus
		// user_hint and vfs_decrypt_download: seven, since user_decrypt and vfs_encrypt_download
		// are already there.
		String cases = "";
		for(int x = 0;x < picked.size();x++) {
			String[] row = (String[])picked.elementAt(x);
			String[] parts = row[2].split(",");
			for(int y = 0;y < parts.length;y++) {
				if(("," + cases + ",").indexOf("," + parts[y] + ",") < 0) {
					cases += ((cases.equals(""))?"":",") + parts[y];
				}
			}
		}
		// One combination per bit pattern: 1 << n, so 2 settings give 4 combinations and 3 give 8.
		int combinations = (1 << picked.size());
		Log.msg("Every combination: " + combinations + " of them over " + cases.split(",").length + " case(s).");
		for(int c = 0;c < combinations && !Start.isStopRequested();c++) {
			String label = "";
			for(int x = 0;x < picked.size();x++) {
				String[] row = (String[])picked.elementAt(x);
				// Bit x of c sets the x-th picked setting. With two settings, c = 2 sets the first
				// to false and the second to true. Nothing here reverts them: the last combination
				// stays set until tearDown calls prefs.finish().
				String value = ((c & (1 << x)) == 0)?"false":"true";
				prefs.set(row[0], value);
				label += ((label.equals(""))?"":" ") + row[0] + "=" + value;
			}
			runCases(cases, " [" + label + "]");
		}
	}
	
	/**
	 * These cases decrypt on the server or sign, so they need the private half. user_ascii counts
	 * because it reads the file back decrypted.
	 */
	static boolean needsPrivate(String key) {
		return key.equals("user_decrypt") || key.equals("user_ascii") || key.equals("user_sign") || key.equals("vfs_decrypt_upload") || key.equals("vfs_decrypt_download");
	}
	
	void one(String key, String name) throws Exception {
		// The hint is off, so the stored bytes are the message alone. The upload goes through the
		// user under test and is read back through rawUser, whose view is the stored file.
		if(key.equals("user_encrypt")) {
			Properties u = new Properties();
			u.put("filePublicEncryptionKey", public_key);
			u.put("encryption_cypher", cypher);
			u.put("hint_decrypted_size", "false");
			saveUser(pgpUser(), u);
			String path = file("u_encrypt");
			put(pgpUser(), path, plain);
			byte[] stored = get(rawUser(), path);
			// Both tests are needed: isPgp alone only checks the first byte's high bit, so the
			// bytes must also differ from what was sent.
			check(isPgp(stored) && !same(stored, plain), "the upload is stored encrypted", describe(stored) + ", the file sent was " + plain.length + " byte(s) of plain text");
			if(isPgp(stored) && !same(stored, plain)) {cipher = stored;}
		} else if(key.equals("user_decrypt")) {
			Properties u = new Properties();
			u.put("filePublicEncryptionKey", public_key);
			u.put("fileDecryptionKey", private_key);
			u.put("fileDecryptionKeyPass", encodePass(key_pass));
			u.put("encryption_cypher", cypher);
			saveUser(pgpUser(), u);
			String path = file("u_roundtrip");
			put(pgpUser(), path, plain);
			byte[] back = get(pgpUser(), path);
			byte[] stored = get(rawUser(), path);
			check(same(back, plain) && isPgp(stored) && !same(stored, plain), "the file comes back as it went up, and is encrypted in between", "the user read " + back.length + " byte(s) back" + ((same(back, plain))?" and they are the same":" and they are NOT the same") + "; " + describe(stored));
		} else if(key.equals("user_ascii")) {
			Properties u = new Properties();
			u.put("filePublicEncryptionKey", public_key);
			u.put("fileDecryptionKey", private_key);
			u.put("fileDecryptionKeyPass", encodePass(key_pass));
			u.put("encryption_cypher", cypher);
			u.put("file_encrypt_ascii", "true");
			saveUser(pgpUser(), u);
			String path = file("u_ascii");
			put(pgpUser(), path, plain);
			byte[] stored = get(rawUser(), path);
			byte[] back = get(pgpUser(), path);
			check(text(stored).startsWith(ARMOR) && same(back, plain), "the stored file is armoured text and still comes back", describe(stored) + ((same(back, plain))?", and the download matches":", but the download does NOT match"));
		} else if(key.equals("user_hint")) {
			Properties u = new Properties();
			u.put("filePublicEncryptionKey", public_key);
			u.put("encryption_cypher", cypher);
			u.put("hint_decrypted_size", "true");
			saveUser(pgpUser(), u);
			String path = file("u_hint");
			put(pgpUser(), path, plain);
			byte[] stored = get(rawUser(), path);
			String tail = tail(stored, 64);
			boolean hinted = tail.indexOf(HINT + plain.length) >= 0;
			// Characters outside printable ASCII are shown as dots, so binary tail bytes do not
			// garble the log.
			check(hinted, "the encrypted file ends with the decrypted size", (hinted)?("it ends with " + HINT + plain.length):("the last bytes are \"" + tail.replaceAll("[^\\x20-\\x7e]", ".") + "\", and " + HINT + plain.length + " is not among them"));
		} else if(key.equals("user_sign")) {
			Properties u = new Properties();
			u.put("filePublicEncryptionKey", public_key);
			u.put("fileDecryptionKey", private_key);
			u.put("fileDecryptionKeyPass", encodePass(key_pass));
			u.put("encryption_cypher", cypher);
			u.put("encryption_sign", "true");
			u.put("pgp_sign_private_key_path", private_key);
			saveUser(pgpUser(), u);
			String path = file("u_sign");
			put(pgpUser(), path, plain);
			byte[] stored = get(rawUser(), path);
			byte[] back = get(pgpUser(), path);
			check(isPgp(stored) && !same(stored, plain) && same(back, plain), "a signed file is written and read back", describe(stored) + ((same(back, plain))?", and the download matches":", but the download does NOT match"));
		} else if(key.equals("vfs_encrypt_upload")) {
			Properties v = new Properties();
			v.put("pgpEncryptUpload", "true");
			v.put("pgpPublicKeyUploadPath", public_key);
			v.put("encryption_cypher_upload", cypher);
			if(does("vfs_ascii")) {
				v.put("pgpAsciiUpload", "true");
			}
			saveVfs(pgpUser(), v);
			String path = file("v_encrypt_up");
			put(pgpUser(), path, plain);
			byte[] stored = get(rawUser(), path);
			boolean armour_ok = !does("vfs_ascii") || text(stored).startsWith(ARMOR);
			check(isPgp(stored) && !same(stored, plain) && armour_ok, "the mount encrypts what is uploaded through it", describe(stored) + ((does("vfs_ascii"))?", ASCII armor was asked for":""));
			if(isPgp(stored) && !same(stored, plain) && !does("vfs_ascii")) {cipher = stored;}
		} else if(key.equals("vfs_decrypt_upload")) {
			// cipher() may first run its own user level encryption; with no encrypted input the
			// case counts a skip and returns, and the reset in runCases still follows.
			byte[] c = cipher();
			if(c == null) {skip(name, "there is no encrypted file to send: switch an encrypt case on as well");return;}
			Properties v = new Properties();
			v.put("pgpDecryptUpload", "true");
			v.put("pgpPrivateKeyUploadPath", private_key);
			v.put("pgpPrivateKeyUploadPassword", encodePass(key_pass));
			saveVfs(pgpUser(), v);
			String path = file("v_decrypt_up");
			//The file is sent up as encrypted data: the mount should store it decrypted.
			put(pgpUser(), path, c);
			byte[] stored = get(rawUser(), path);
			check(same(stored, plain), "an encrypted upload is stored decrypted", "sent " + c.length + " encrypted byte(s), " + describe(stored));
		} else if(key.equals("vfs_encrypt_download")) {
			Properties v = new Properties();
			v.put("pgpEncryptDownload", "true");
			v.put("pgpPublicKeyDownloadPath", public_key);
			if(does("vfs_check_downloads")) {
				v.put("encrypt_pgp_check_downloads", "true");
			}
			if(does("vfs_ascii")) {
				v.put("pgpAsciiDownload", "true");
			}
			saveVfs(pgpUser(), v);
			String path = file("v_encrypt_down");
			//Uploaded as plain data through the other user, so the file on the server is known to be unencrypted and the download can only be encrypted because the mount did it.
			put(rawUser(), path, plain);
			byte[] got = get(pgpUser(), path);
			boolean armour_ok = !does("vfs_ascii") || text(got).startsWith(ARMOR);
			check(isPgp(got) && !same(got, plain) && armour_ok, "the mount encrypts what is downloaded through it", "the download is " + describe(got) + ", the file on the server is " + plain.length + " byte(s) of plain text");
			if(isPgp(got) && !same(got, plain) && !does("vfs_ascii")) {cipher = got;}
		} else if(key.equals("vfs_decrypt_download")) {
			// The same encrypted input as vfs_decrypt_upload, but written directly through rawUser
			// so the mount only acts on the way down.
			byte[] c = cipher();
			if(c == null) {skip(name, "there is no encrypted file to put there: switch an encrypt case on as well");return;}
			Properties v = new Properties();
			v.put("pgpDecryptDownload", "true");
			v.put("pgpPrivateKeyDownloadPath", private_key);
			v.put("pgpPrivateKeyDownloadPassword", encodePass(key_pass));
			if(does("vfs_check_downloads")) {
				v.put("decrypt_pgp_check_downloads", "true");
			}
			saveVfs(pgpUser(), v);
			String path = file("v_decrypt_down");
			//Written as encrypted data through the other user: the mount should hand it out decrypted.
			put(rawUser(), path, c);
			byte[] got = get(pgpUser(), path);
			check(same(got, plain), "an encrypted file is decrypted on the way down", "the file on the server is " + c.length + " encrypted byte(s), the download is " + describe(got));
		}
	}
	
	/**
	 * Example: "u_encrypt" with test_file.txt gives /files/u_encrypt_test_file.txt. Each case has
	 * its own path, and reruns under server settings reuse it.
	 */
	String file(String what) {
		return "/" + MOUNT + "/" + what + "_" + plain_name;
	}
	
	/*===============================================================================================
	  An encrypted copy of the test file for the decrypt cases: the one a case already captured, or
	  one made here through the user level. Null when none could be made.
	  ===============================================================================================*/
	byte[] cipher() throws Exception {
		// A cached copy is returned at once. Otherwise the file is encrypted through the user
		// level into pgp_source_<name> and read back through rawUser. Any failure is logged and
		// returns null. A reset skipped by an exception is still covered by the reset runCases
		// does after the case.
		if(cipher != null) {return cipher;}
		try {
			Properties u = new Properties();
			u.put("filePublicEncryptionKey", public_key);
			u.put("encryption_cypher", cypher);
			u.put("hint_decrypted_size", "false");
			saveUser(pgpUser(), u);
			String path = "/" + MOUNT + "/pgp_source_" + plain_name;
			put(pgpUser(), path, plain);
			byte[] stored = get(rawUser(), path);
			saveUser(pgpUser(), new Properties());
			if(isPgp(stored) && !same(stored, plain)) {
				Log.msg("Made an encrypted copy of the test file through the user level, to send back through the mount.");
				cipher = stored;
			}
		} catch(Exception e) {
			Log.msg("Could not make an encrypted copy of the test file: " + e.getMessage());
		}
		return cipher;
	}
	
	/*===============================================================================================
	                                    The users, their privileges, their mounts
	  ===============================================================================================*/
	void createUser(String name, Properties extra) throws Exception {
		// The new user gets plain user properties, the bare privileges and one mount, all sent as
		// XML strings.
		Properties u = user(name, extra);
		Properties data = new Properties();
		data.put("serverGroup", server_group);
		data.put("user_name", name);
		data.put("user", Common.getXMLString(u, "user"));
		data.put("permissions", Common.getXMLString(privs(), "privs"));
		data.put("vfs_items", Common.getXMLString(vfs(name, new Properties()), "VFS"));
		String result = admin.createUser(data);
		if(!AdminUser.isOk(result)) {
			throw new Exception("Could not create " + name + ": " + result);
		}
		// Added only after the server confirms, so tearDown never tries to delete a user that was
		// not made.
		made.addElement(name);
	}
	
	/**
	 * Base properties with the shared password and root "/"; extra is merged in last, which is
	 * where saveUser's PGP settings enter.
	 */
	Properties user(String name, Properties extra) {
		Properties u = new Properties();
		u.put("username", name);
		u.put("password", password);
		u.put("root_dir", "/");
		u.put("max_logins", "0");
		u.put("userVersion", "6");
		u.put("version", "1.0");
		// Creation and update times share one timestamp.
		long now = System.currentTimeMillis();
		u.put("created_time", now + "");
		u.put("updated_time", now + "");
		Common.putAllSafe(u, extra);
		return u;
	}
	
	Properties privs() {
		return privs(new Properties());
	}
	
	/*===============================================================================================
	  The mount's privileges: the base privileges followed by one (key=value) per setting, with the
	  parentheses in a value escaped.
	  ===============================================================================================*/
	Properties privs(Properties pgp) {
		Properties p = new Properties();
		p.put("/", BASE_PRIVS);
		String line = BASE_PRIVS;
		for(Enumeration keys = pgp.keys();keys.hasMoreElements();) {
			String key = keys.nextElement().toString();
			String value = pgp.getProperty(key, "").replace("(", "{parenthesis_left}").replace(")", "{parenthesis_right}");
			line += "(" + key + "=" + value + ")";
		}
		p.put("/" + MOUNT.toUpperCase() + "/", line);
		return p;
	}
	
	/**
	 * One DIR entry named MOUNT at "/", holding a single item whose url comes from url().
	 */
	Vector vfs(String name, Properties extra) {
		Properties item = new Properties();
		item.put("url", url());
		item.put("type", "DIR");
		Common.putAllSafe(item, extra);
		Vector one = new Vector();
		one.addElement(item);
		Properties mount = new Properties();
		mount.put("name", MOUNT);
		mount.put("path", "/");
		mount.put("type", "DIR");
		mount.put("vfs_item", one);
		Vector vfs_items = new Vector();
		vfs_items.addElement(mount);
		return vfs_items;
	}
	
	/**
	 * A profile is used only when vfs_mode is profile and vfs_profile is not blank. Otherwise both
	 * users mount the same FILE: folder, which is what lets rawUser see the bytes pgpUser stored.
	 */
	String url() {
		String profile = config.getProperty("vfs_profile", "").trim();
		if(config.getProperty("vfs_mode", "server").equals("profile") && !profile.equals("")) {
			return profile;
		}
		return "FILE:" + folder;
	}
	
	
	/*===============================================================================================
	  Replaces the user with one that carries the given user level settings and a plain mount.
	  ===============================================================================================*/
	void saveUser(String name, Properties extra) throws Exception {
		// The whole user is replaced (data_action=replace): extra goes into the user record, while
		// privileges and mount stay plain, so an empty extra restores the plain user.
		Properties c = admin.getCommandConfig();
		c.put("serverGroup", server_group);
		c.put("command_user_name", name);
		c.put("user", AdminUser.postXml(Common.getXMLString(user(name, extra), "user")));
		c.put("permissions", AdminUser.postXml(Common.getXMLString(privs(), "privs")));
		c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(name, new Properties()), "VFS")));
		// The replace call swaps the data_action placeholder for the literal value before posting.
		// The log text says "no" for an empty extra, or else the number of settings.
		post("command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"), c, "set " + ((extra.size() == 0)?"no":"" + extra.size()) + " encryption setting(s) on " + name);
	}
	
	/*===============================================================================================
	  Replaces the user with a plain one whose mount privileges carry the given settings.
	  ===============================================================================================*/
	void saveVfs(String name, Properties extra) throws Exception {
		// The counterpart of saveUser: the user record stays plain and extra goes into the mount
		// privileges, so any earlier user level settings are dropped too.
		Properties c = admin.getCommandConfig();
		c.put("serverGroup", server_group);
		c.put("command_user_name", name);
		c.put("user", AdminUser.postXml(Common.getXMLString(user(name, new Properties()), "user")));
		c.put("permissions", AdminUser.postXml(Common.getXMLString(privs(extra), "privs")));
		c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(name, new Properties()), "VFS")));
		post("command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"), c, "the mount of " + name + " gets " + privs(extra).getProperty("/" + MOUNT.toUpperCase() + "/", ""));
	}
	
	/*===============================================================================================
	  Logs a test user in on the protocol, host and port of the step's login URL.
	  ===============================================================================================*/
	GenericClient client(String username) throws Exception {
		// Only the protocol, host and port of login_url are used; its path and any credentials are
		// replaced by the test user's.
		String url = config.getProperty("login_url", "");
		if(url.equals("")) {
			throw new Exception("The step has no port to log in on.");
		}
		VRL vrl = new VRL(url);
		String as = vrl.getProtocol() + "://" + VRL.vrlEncode(username) + ":" + VRL.vrlEncode(password) + "@" + vrl.getHost() + ":" + vrl.getPort() + "/";
		Vector log = new Vector();
		GenericClient c = Utils.clientFor(as, "TestPGP: " + username + " ", log);
		Properties client_config = Utils.getDefaultClientConfigs(new VRL(as));
		// One timeout value, 30000 ms by default, is used for connect, read and write.
		String timeout = config.getProperty("timeout", "30000");
		client_config.put("timeout", timeout);
		client_config.put("read_timeout", timeout);
		client_config.put("write_timeout", timeout);
		c.setConfigObj(client_config);
		c.login(username, password, "BraneVik PGP test");
		return c;
	}
	
	void put(String username, final String path, final byte[] data) throws Exception {
		transfer(username, path, data);
	}
	
	byte[] get(String username, final String path) throws Exception {
		return transfer(username, path, null);
	}
	
	/*===============================================================================================
	  One upload (out given) or one download (out null) in its own session, on its own thread, and
	  given up when it has not come back within the step's timeout.
	  ===============================================================================================*/
	byte[] transfer(String username, final String path, final byte[] out) throws Exception {
		// result is written by the worker thread and read here only after join, which orders the
		// writes before the reads. A finished upload stores an empty array, so only downloads
		// return content.
		final Properties result = new Properties();
		final String user = username;
		long limit = number(config.getProperty("timeout", "30000"), 30000);
		Thread t = new Thread(new Runnable() {
			public void run() {
				GenericClient c = null;
				try {
					// Every transfer is a fresh login and ends with a logout in finally, so no
					// session state carries over between cases.
					c = client(user);
					if(out != null) {
						OutputStream stream = c.upload(path, 0, true, true);
						stream.write(out);
						stream.close();
						result.put("bytes", new byte[0]);
						Log.msg(user + " uploaded " + out.length + " byte(s) to " + path);
					} else {
						byte[] b = read(c.download(path, 0, -1, true));
						result.put("bytes", b);
						Log.msg(user + " read " + b.length + " byte(s) of " + path);
					}
				} catch(Throwable e) {
					// Any Throwable is stored as text and rethrown below as a plain Exception, so
					// the case reports it as a failure.
					result.put("error", e.toString());
				} finally {
					logout(c);
				}
			}
		}, "TestPGP " + ((out != null)?"upload":"download") + " " + path);
		// A daemon thread does not keep the JVM running if a transfer never returns.
		t.setDaemon(true);
		t.start();
		t.join(limit);
		// Example: with the default limit of 30000 the message reads 30 seconds. The thread is
		// left running; only the wait ends.
		if(t.isAlive()) {
			throw new Exception(((out != null)?"The upload of ":"The download of ") + path + " as " + user + " did not come back within " + (limit / 1000) + " seconds.");
		}
		if(result.containsKey("error")) {
			throw new Exception(result.getProperty("error"));
		}
		return (byte[])result.get("bytes");
	}
	
	void logout(GenericClient c) {
		try {
			if(c != null) {c.logout();}
		} catch(Exception e) {
			//already gone is as good as logged out here
		}
	}
	
	/**
	 * Copies in 64 KiB chunks until read returns -1, and closes the stream even when reading
	 * throws.
	 */
	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] b = new byte[65536];
			for(int n = in.read(b);n >= 0;n = in.read(b)) {
				out.write(b, 0, n);
			}
		} finally {
			try {
				in.close();
			} catch(Exception e) {
				//closing a stream that is already closed after an error changes nothing about what was read
			}
		}
		return out.toByteArray();
	}
	
	/*===============================================================================================
	                                        What the bytes look like
	  ===============================================================================================*/
	static boolean isPgp(byte[] b) {
		// Null or fewer than two bytes is never PGP. Otherwise armor text or a set high bit in the
		// first byte counts: 0x85 passes, while plain ASCII such as 0x42 does not.
		if(b == null || b.length < 2) {return false;}
		if(text(b).startsWith(ARMOR)) {return true;}
		//bit 7 of the first byte is set on every binary packet
		return ((b[0] & 0x80) != 0);
	}
	
	static boolean same(byte[] a, byte[] b) {
		// A null on either side, two nulls included, or differing lengths count as different.
		if(a == null || b == null || a.length != b.length) {return false;}
		for(int x = 0;x < a.length;x++) {
			if(a[x] != b[x]) {return false;}
		}
		return true;
	}
	
	//latin-1 maps every byte to a character, so the tail of binary data always reads
	static String tail(byte[] b, int n) {
		if(b == null || b.length == 0) {return "";}
		// Example: 100 bytes with n = 64 decode from index 36; shorter arrays decode whole.
		int from = Math.max(0, b.length - n);
		try {
			return new String(b, from, b.length - from, "ISO-8859-1");
		} catch(Exception e) {
			return "";
		}
	}
	
	static String text(byte[] b) {
		try {
			// Decodes at most the first 4096 bytes as UTF-8. Every prefix check and inspected()
			// see only that much, and split multi-byte characters decode to replacement
			// characters.
			return (b == null)?"":new String(b, 0, Math.min(b.length, 4096), "UTF8");
		} catch(Exception e) {
			return "";
		}
	}
	
	static String describe(byte[] b) {
		if(b == null) {return "nothing came back";}
		String start = text(b);
		start = (start.length() < 32)?start:start.substring(0, 32);
		// Example: "4096 byte(s), not PGP, starting ..." followed by the first 32 characters, with
		// non-printable ones as dots.
		return b.length + " byte(s), " + ((isPgp(b))?((text(b).startsWith(ARMOR))?"an armoured PGP message":"a binary PGP message"):"not PGP") + ", starting \"" + start.replaceAll("[^\\x20-\\x7e]", ".") + "\"";
	}
	
	/*===============================================================================================
	  Puts the server's settings back and removes the users, the key pair and the folder this test
	  made, unless the step keeps them.
	  ===============================================================================================*/
	void tearDown() {
		// prefs.finish runs before the keep check, so the server's settings go back even when the
		// users and folders are kept.
		task("Put the server's settings back");
		prefs.finish();
		task("Remove everything this test made");
		if(config.getProperty("keep", "false").equals("true")) {
			Log.msg("\"Keep what it made\" is on: " + made + " and " + folder + " stay as they are.");
			return;
		}
		int gone = 0;
		// Each user is deleted separately, so one failure does not stop the others; gone counts
		// only deletions that did not throw.
		for(int x = 0;x < made.size();x++) {
			try {
				Properties data = new Properties();
				data.put("serverGroup", server_group);
				data.put("user_name", "" + made.elementAt(x));
				admin.deleteUser(data);
				gone++;
			} catch(Exception e) {
				Log.msg("Could not delete " + made.elementAt(x) + ": " + e.getMessage());
			}
		}
		String left = "";
		// key_folder goes first; with the default it lies inside folder, so the later
		// deleteTree(folder) no longer meets it.
		if(keys_made) {
			//A failure here is noted instead of stopping the folder from going too: both are the test's own, and neither blocks the other.
			try {
				deleteTree(key_folder);
			} catch(Exception e) {
				left = key_folder;
				Log.msg("Could not remove " + key_folder + ": " + e.getMessage());
			}
		}
		if(folder_made) {
			try {
				deleteTree(folder);
			}
			catch(Exception e) {
				left = folder;
				Log.msg("Could not remove " + folder + ": " + e.getMessage());
			}
		}
		// left holds the last folder that could not be removed, and an empty left gives the final
		// log message.
		Log.msg(gone + " of " + made.size() + " user(s) deleted" + ((!folder_made)?"":(left.equals("")?(", " + folder + " removed"):(", but " + left + " is still there"))) + "." + ((left.equals(""))?" The server is as it was.":" A transfer that never finished holds a file open there; it can be removed once the server lets go of it."));
	}
	
	void deleteTree(String path) throws Exception {
		deleteTree(path, 0);
	}
	
	/*===============================================================================================
	  The children are removed before the folder, at most 10 levels deep.
	  ===============================================================================================*/
	void deleteTree(String path, int depth) throws Exception {
		// Recursion stops with an exception past 10 levels, which tearDown logs as a folder left
		// behind.
		if(depth > 10) {
			throw new Exception("Folder nested deeper than 10 levels: " + path);
		}
		// A null listing is treated as empty, so the folder itself is still deleted below.
		Vector items = admin.adminXMLItems(Utils.dir(path), server_group);
		for(int x = 0;items != null && x < items.size();x++) {
			Properties item = (Properties)items.elementAt(x);
			String child = item.getProperty("path", "");
			String name = item.getProperty("name", "");
			//the folder itself and . / .. are not children
			if(child.equals("") || name.equals(".") || name.equals("..") || Utils.dir(child).equals(Utils.dir(path))) {
				continue;
			}
			// Folders recurse one level deeper; files go through the same delete call as folders.
			// Example: folder/keys/a.asc is removed as a.asc, then keys at depth 1, then folder.
			if(item.getProperty("type", "").equalsIgnoreCase("DIR")) {
				deleteTree(child, depth + 1);
			} else {
				admin.adminXMLDeleteDirectory(child, false);
			}
		}
		admin.adminXMLDeleteDirectory(path, false);
	}
	
	/*===============================================================================================
	                                              Values and helpers
	  ===============================================================================================*/
	boolean does(String what) {
		//vfs_ascii is off unless the step switches it on, every other case is on
		return config.getProperty("do_" + what, what.equals("vfs_ascii")?"false":"true").equals("true");
	}
	
	/*===============================================================================================
	  The password of a decryption key is handed to the server DES-encrypted, with a key hashed from
	  Common.encryption_password and padded to a multiple of 8 characters.
	  ===============================================================================================*/
	public static String encodePass(String plain) throws Exception {
		if(plain == null || plain.equals("")) {
			return "";
		}
		String key = Common.getHash(new String(Common.encryption_password), true, "SHA", "", "", false);
		while(key.length() % 8 != 0) {
			key += "Z";
		}
		SecretKey secret = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes()));
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE, secret);
		return Base64.encodeBytes(cipher.doFinal(plain.getBytes("UTF8")));
	}

	
	/*===============================================================================================
	                                              Plumbing
	  ===============================================================================================*/
	static long number(String s, long def) {
		// A null, blank or non-numeric string gives def: "abc" with 4096 returns 4096.
		try {
			return Long.parseLong(s.trim());
		} catch(Exception e) {
			return def;
		}
	}
	
	/**
	 * Reads response_status from the XML reply, where keys() reads response. A status
	 * AdminUser.isOk rejects is thrown, and one() turns it into a failed check.
	 */
	void post(String command, Properties c, String what) throws Exception {
		String result = Utils.httpPostCall("WebInterface/function/", command, c);
		byte[] temp = result.getBytes("UTF8");
		Object o = Utils.readXMLObject(new ByteArrayInputStream(temp, 0, temp.length));
		String status = (o instanceof Properties)?((Properties)o).getProperty("response_status", ""):result;
		Log.msg(what + " : " + status);
		if(!AdminUser.isOk(status)) {
			throw new Exception(status);
		}
	}
	
	void task(String name) {
		Log.msg("=== Task: " + name + " ===");
	}
	
	/**
	 * Each call counts exactly once, so the result line adds up to the PASS and FAIL lines logged.
	 */
	void check(boolean passed, String what, String detail) {
		if(passed) {ok++;} else {failed++;}
		Log.msg(((passed)?"PASS: ":"FAIL: ") + what + ((detail == null || detail.equals(""))?"":(" - " + detail)));
	}
	
	/**
	 * Skips are counted apart from passes and never make test() throw.
	 */
	void skip(String what, String why) {
		skipped++;
		Log.msg("SKIP: " + what + ((why == null || why.equals(""))?"":(" - " + why)));
	}
}
