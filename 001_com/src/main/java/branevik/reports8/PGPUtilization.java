/*
 * Lists every place PGP encryption, decryption, signing or verification is configured: job tasks,
 * server-wide settings, and each user's key settings, events and VFS permissions. generate runs
 * scanJobs first, because it fills jobs_pgp, which scanUserEvents later reads to find events that
 * run PGP jobs. scanServer runs only when no usernames are given, and scanUsers runs after it.
 * Every row is built by newRow, usually through addUsage, where describeKey classifies the key
 * reference and checks local files or keystore entries. Rows are sorted on a temporary sort_key,
 * counted per source and rendered as XML. The keystore is read lazily, at most once per instance.
 */
package branevik.reports8;

import com.branevik.client.File_S;
import com.branevik.client.VRL;
import com.branevik.job.JobFilesHandler;
import com.branevik.utils.pgp.KeyPairInformation;
import com.branevik.utils.pgp.KeyStore;
import com.branevik.utils.pgp.PGPKeyPair;

import branevik.handlers.Common;
import branevik.handlers.JobScheduler;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.server.AdminControls;
import branevik.server.ServerStatus;
import branevik.server.VFS;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

/**
 * init must run before generate, because scanUsers reads server_settings to find the server
 * groups.
 */
public class PGPUtilization {

	Properties server_info = null;
	Properties server_settings = null;
	
	/**
	 * keystore_loaded becomes true even when loading fails, so a failed keystore is not retried.
	 * keystore_error then holds the exception text for the summary.
	 */
	boolean keystore_loaded = false;
	KeyPairInformation[] keystore_keys = null;
	String keystore_error = "";
	/**
	 * Set by generate. fillKeyInfo shows any expiry later than this as "No Expiration".
	 */
	long fifty_years_from_now = 0;
	/**
	 * Formats key expiry dates in fillKeyInfo, with the month first.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss",Locale.US);
	
	public void init(Properties server_settings, Properties server_info) {
		this.server_settings = server_settings;
		this.server_info = server_info;
	}

	/**
	 * Orders rows by their sort_key, ignoring case. Any row without a sort_key compares as an
	 * empty string and sorts first.
	 */
	class sorter implements Comparator {
		public int compare(Object obj1, Object obj2) {
			String val1 = ((Properties)obj1).getProperty("sort_key","").toUpperCase();
			String val2 = ((Properties)obj2).getProperty("sort_key","").toUpperCase();
			return val1.compareTo(val2);
		}
	}
	
	public void generate(Properties stats, Properties params, StringBuffer sb, Properties status) {
		try {
			Common.setupReportDates(params, params.getProperty("show", ""), params.getProperty("startDate"), params.getProperty("endDate"));

			// A missing usernames list is treated as an empty one, which means all users.
			Vector usernames = (Vector) params.get("usernames");
			if (usernames == null)
				usernames = new Vector();
			ReportTools.fixListUsernames(usernames);
			try {
				// A failure while setting progress is ignored so that it cannot stop the report.
				status.put("status", "100%");
			} catch (Exception e) {
			}

			// Measured from the time this report runs, so the cutoff moves forward with each run.
			Calendar cal = new GregorianCalendar();
			cal.add(cal.YEAR, 50);
			fifty_years_from_now = cal.getTimeInMillis();

			// an empty usernames list means every user; job and server wide rows are only included in that full view
			boolean user_filter = usernames.size() > 0;

			Vector usages = new Vector();
			// normalized job path -> Properties(name, keys, count), so user event rows can point at the jobs they run
			Properties jobs_pgp = new Properties();

			// Jobs are scanned even under a user filter, because scanUserEvents needs jobs_pgp.
			// Only the job rows themselves are left out.
			Vector job_rows = scanJobs(jobs_pgp);
			if (!user_filter) {
				usages.addAll(job_rows);
				scanServer(usages);
			}
			scanUsers(usernames, jobs_pgp, usages);
			
			// sort: job, event, vfs, user, server wide
			Object[] objs = usages.toArray();
			// The rows are sorted and then stripped of sort_key, so that internal field never
			// reaches the XML.
			Arrays.sort(objs, new sorter());
			usages.removeAllElements();
			for (int x = 0; x < objs.length; x++) {
				((Properties) objs[x]).remove("sort_key");
				usages.addElement(objs[x]);
			}

			// The per-source counts are stored under lowercase names. For example, 3 Job rows and
			// 2 User rows give total=5, job=3, user=2, and 0 for event, vfs and server.
			Properties summary = new Properties();
			summary.put("total", "" + usages.size());
			String[] sources = new String[] { "Job", "Event", "VFS", "User", "Server" };
			for (int x = 0; x < sources.length; x++) {
				int count = 0;
				for (int xx = 0; xx < usages.size(); xx++) {
					if (((Properties) usages.elementAt(xx)).getProperty("source", "").equals(sources[x])) {
						count++;
					}
				}
				summary.put(sources[x].toLowerCase(), "" + count);
			}
			// Tells the view whether Job and Server rows were left out because of a username
			// filter.
			summary.put("job_and_server_rows_included", "" + (!user_filter));
			summary.put("keystore_error", keystore_error);

			Properties results = new Properties();
			results.put("usages", usages);
			results.put("summary", summary);
			results.put("export", params.getProperty("export", ""));
			// Non-string values such as the usernames Vector are removed before the params are
			// echoed back.
			results.put("params", Common.removeNonStrings(params).toString());
			results.put("paramsObj", Common.removeNonStrings(params));
			status.put("report_empty", "false");
			Common common_code = ServerStatus.thisObj.common_code;
			sb.append(common_code.getXMLString(results, "results", "WebInterface/Reports/PGPUtilization.xsl"));
		} catch (Exception e) {
			// If anything above throws, nothing is appended to sb.
			Log.log("REPORT", 1, e);
		}
	}

	// ------------------------------------------------------------------
	// each scan* walks one part of the system and adds one row per place PGP is used
	// ------------------------------------------------------------------

	Vector scanJobs(Properties jobs_pgp) {
		Vector rows = new Vector();
		try {
			// Canonical path with forward slashes, so that the prefix test below matches on
			// Windows too.
			String jobs_base = new File_S(System.getProperty("branevik.jobs_location") + "jobs/").getCanonicalPath().replace('\\', '/');
			Vector jobs = JobScheduler.getJobList(false);
			for (int x = 0; x < jobs.size(); x++) {
				try {
					File_S job = (File_S) jobs.elementAt(x);
					// A job folder without a readable job.XML, or without a tasks Vector, is
					// skipped.
					Properties p = (Properties) JobFilesHandler.readXMLObject(job.getPath() + "/job.XML");
					if (p == null)
						continue;
					Vector tasks = (Vector) p.get("tasks");
					if (tasks == null)
						continue;

					// job path relative to the jobs folder, falls back to the folder name
					String job_path = job.getCanonicalPath().replace('\\', '/');
					// Example: with a base of /srv/jobs, the folder /srv/jobs/team/nightly becomes
					// team/nightly. A folder outside the base keeps only its own name.
					if (job_path.startsWith(jobs_base + "/"))
						job_path = job_path.substring(jobs_base.length() + 1);
					else
						job_path = job.getName();

					// A scheduleType of "false" is shown as "manually".
					String scheduleType = p.getProperty("scheduleType", "");
					if (scheduleType.equals("false"))
						scheduleType = "manually";

					Properties base = new Properties();
					base.put("source", "Job");
					base.put("job_name", p.getProperty("scheduleName", job.getName()));
					base.put("job_path", job_path);
					base.put("job_enabled", p.getProperty("enabled", "false"));
					base.put("schedule_type", scheduleType);

					Vector job_rows = new Vector();
					// Rows are collected per job first, so that a job with no PGP use adds no rows
					// and is not registered in jobs_pgp.
					scanTasks(tasks, base, job_rows);
					if (job_rows.size() == 0)
						continue; // not a pgp job, nothing to report

					rows.addAll(job_rows);
					// The key is built with the same normalizeJobKey call that scanUserEvents
					// uses, so event lookups match this entry.
					jobs_pgp.put(UserTools.normalizeJobKey(job_path), summarizeRows(job_rows, p.getProperty("scheduleName", job.getName())));
				} catch (Exception e) {
					// A failure in one job is logged, and the remaining jobs are still scanned.
					Log.log("REPORT", 1, e);
				}
			}
		} catch (Exception e) {
			Log.log("REPORT", 1, e);
		}
		return rows;
	}

	/**
	 * Returns the row count and the distinct key_ref values, joined by "; ". Example: refs a, b,
	 * a, plus one row without a ref, give count=4 and keys "a; b".
	 */
	Properties summarizeRows(Vector rows, String name) {
		Properties s = new Properties();
		s.put("name", name);
		s.put("count", "" + rows.size());
		String keys = "";
		for (int x = 0; x < rows.size(); x++) {
			String ref = ((Properties) rows.elementAt(x)).getProperty("key_ref", "");
			// Wrapping in "; " and ";" matches whole entries only, so ref "a" is not taken as
			// already present inside "ab".
			if (!ref.equals("") && ("; " + keys + ";").indexOf("; " + ref + ";") < 0)
				keys += (keys.equals("") ? "" : "; ") + ref;
		}
		s.put("keys", keys);
		return s;
	}

	// walks a job or event task list
	void scanTasks(Vector tasks, Properties base, Vector out) {
		for (int x = 0; x < tasks.size(); x++) {
			try {
				// Entries that are not Properties are ignored.
				if (!(tasks.elementAt(x) instanceof Properties))
					continue;
				// The cloned copy is what the JobFilesHandler call and the reads below work on, so
				// the stored task Properties are left unchanged.
				Properties t = (Properties) ((Properties) tasks.elementAt(x)).clone();
				JobFilesHandler.encryptDecryptRemoteLocations(t, false);
				Properties row_base = new Properties();
				row_base.putAll(base);
				row_base.put("task_type", t.getProperty("type", ""));
				row_base.put("task_name", t.getProperty("name", ""));
				String location = "";
				// The first non-empty field in this order wins. For example, a task with both
				// filePath and url reports filePath.
				String[] location_keys = new String[] { "destUrl", "destPath", "findUrl", "filePath", "url" };
				for (int xx = 0; xx < location_keys.length && location.equals(""); xx++)
					location = t.getProperty(location_keys[xx], "");
				if (!location.equals(""))
					row_base.put("location", maskRef(location));

				// A Pgp task is checked here and is still passed to scanInline, so one task can
				// give rows from both.
				if (t.getProperty("type", "").equalsIgnoreCase("Pgp")) {
					scanPgpTask(t, row_base, out);
				}
				// any task can also carry the inline PGP upload/download fields
				scanInline(t, row_base, out);
			} catch (Exception e) {
				Log.log("REPORT", 1, e);
			}
		}
	}

	void scanPgpTask(Properties t, Properties base, Vector out) {
		String method = t.getProperty("encryption_method", "").toLowerCase();
		String key_path = t.getProperty("key_path", "");
		// In password mode key_path holds a password and no key. Signing and verifying are then
		// skipped, and the password flag is shown on the Encrypt row.
		boolean password_mode = key_path.toLowerCase().startsWith("password:");
		// Either "true" or "false", depending on whether a key password is stored.
		String pass_set = "" + (!t.getProperty("key_password", "").equals(""));

		if (method.equals("info")) {
			Properties row = newRow(base, "Task", "Inspect keys", "");
			row.put("key_kind", "none");
			row.put("key_status", "N/A");
			row.put("details", "Reads the key information of the files it is given");
			out.addElement(row);
			return;
		}
		if (method.equals("encrypt")) {
			// The Encrypt row carries a password flag only in password mode. The empty string
			// makes addUsage leave key_password_set out.
			addUsage(out, base, "Task", "Encrypt", "public key", key_path, false, t.getProperty("ascii_armor", "false"), password_mode ? pass_set : "", "");
			if (t.getProperty("sign", "false").equals("true") && !password_mode) {
				addUsage(out, base, "Task", "Sign", "private key", t.getProperty("private_key_path", ""), true, "", pass_set, "");
			}
		} else {
			addUsage(out, base, "Task", "Decrypt", "private key", key_path, true, "", pass_set, "");
			if (t.getProperty("verify", "false").equals("true") && !password_mode) {
				addUsage(out, base, "Task", "Verify", "public key", t.getProperty("public_key_path", ""), false, "", "", "");
			}
		}
	}

	// the PGP upload/download fields that can exist on a task or a vfs item
	void scanInline(Properties c, Properties base, Vector out) {
		// Each flag must equal "true" exactly. Any other value, or a missing field, adds no row.
		if (c.getProperty("pgpEncryptUpload", "").equals("true")) {
			addUsage(out, base, "Upload", "Encrypt", "public key", c.getProperty("pgpPublicKeyUploadPath", ""), false, c.getProperty("pgpAsciiUpload", "false"), "", "");
			if (c.getProperty("pgpSignUpload", "").equals("true")) {
				// A dedicated signing key path wins over the general private key path. Only the
				// fallback reports whether that key has a password.
				if (!c.getProperty("upload_pgp_sign_private_key_path", "").equals("")) {
					addUsage(out, base, "Upload", "Sign", "private key", c.getProperty("upload_pgp_sign_private_key_path", ""), true, "", "", "");
				} else {
					addUsage(out, base, "Upload", "Sign", "private key", c.getProperty("pgpPrivateKeyUploadPath", ""), true, "", "" + (!c.getProperty("pgpPrivateKeyUploadPassword", "").equals("")), "");
				}
			}
		}
		if (c.getProperty("pgpDecryptUpload", "").equals("true")) {
			addUsage(out, base, "Upload", "Decrypt", "private key", c.getProperty("pgpPrivateKeyUploadPath", ""), true, "", "" + (!c.getProperty("pgpPrivateKeyUploadPassword", "").equals("")), "");
			// Verify is skipped when the decrypt key is password based. The verify flag and the
			// public key path are shared by the upload and download cases.
			if (c.getProperty("pgpDecryptVerify", "").equals("true") && !c.getProperty("pgpPrivateKeyUploadPath", "").toLowerCase().startsWith("password:")) {
				addUsage(out, base, "Upload", "Verify", "public key", c.getProperty("pgp_verify_public_key_path", ""), false, "", "", "");
			}
		}
		if (c.getProperty("pgpEncryptDownload", "").equals("true")) {
			addUsage(out, base, "Download", "Encrypt", "public key", c.getProperty("pgpPublicKeyDownloadPath", ""), false, c.getProperty("pgpAsciiDownload", "false"), "", "");
			if (c.getProperty("pgpSignDownload", "").equals("true")) {
				if (!c.getProperty("download_pgp_sign_private_key_path", "").equals("")) {
					addUsage(out, base, "Download", "Sign", "private key", c.getProperty("download_pgp_sign_private_key_path", ""), true, "", "", "");
				} else {
					addUsage(out, base, "Download", "Sign", "private key", c.getProperty("pgpPrivateKeyDownloadPath", ""), true, "", "" + (!c.getProperty("pgpPrivateKeyDownloadPassword", "").equals("")), "");
				}
			}
		}
		if (c.getProperty("pgpDecryptDownload", "").equals("true")) {
			addUsage(out, base, "Download", "Decrypt", "private key", c.getProperty("pgpPrivateKeyDownloadPath", ""), true, "", "" + (!c.getProperty("pgpPrivateKeyDownloadPassword", "").equals("")), "");
			if (c.getProperty("pgpDecryptVerify", "").equals("true") && !c.getProperty("pgpPrivateKeyDownloadPath", "").toLowerCase().startsWith("password:")) {
				addUsage(out, base, "Download", "Verify", "public key", c.getProperty("pgp_verify_public_key_path", ""), false, "", "", "");
			}
		}
	}

	/**
	 * Called only when no usernames are given. Each row needs both the enabling flag and a
	 * non-empty key setting.
	 */
	void scanServer(Vector out) {
		try {
			Properties base = new Properties();
			base.put("source", "Server");
			if (ServerStatus.BG("fileEncryption") && !ServerStatus.SG("filePublicEncryptionKey").equals("")) {
				addUsage(out, base, "Upload", "Encrypt", "public key", ServerStatus.SG("filePublicEncryptionKey"), false, "" + ServerStatus.BG("file_encrypt_ascii"), "", "Server wide setting, used when the user has no key of their own");
				if (ServerStatus.BG("encryption_sign")) {
					// Server-side signing uses the decryption key setting as its private key.
					addUsage(out, base, "Upload", "Sign", "private key", ServerStatus.SG("fileDecryptionKey"), true, "", "" + (!ServerStatus.SG("fileDecryptionKeyPass").equals("")), "Server wide setting");
				}
			}
			if (ServerStatus.BG("fileDecryption") && !ServerStatus.SG("fileDecryptionKey").equals("")) {
				addUsage(out, base, "Download", "Decrypt", "private key", ServerStatus.SG("fileDecryptionKey"), true, "", "" + (!ServerStatus.SG("fileDecryptionKeyPass").equals("")), "Server wide setting, used when the user has no key of their own");
			}
		} catch (Exception e) {
			Log.log("REPORT", 1, e);
		}
	}

	void scanUsers(Vector usernames, Properties jobs_pgp, Vector out) {
		Vector sgs = ReportTools.getServerGroups(server_settings);
		for (int i = 0; i < sgs.size(); i++) {
			String server = sgs.elementAt(i).toString();
			// The ConnectionProfiles group is not a user group and is skipped.
			if (server.equals("ConnectionProfiles"))
				continue;
			Vector current_user_group_listing = new Vector();

			UserTools.refreshUserList(server, current_user_group_listing);

			for (int x = 0; x < current_user_group_listing.size(); x++) {
				String username = current_user_group_listing.elementAt(x).toString();

				// An empty filter accepts every user. Otherwise any matching pattern accepts the
				// user, and both sides are uppercased so the match ignores case.
				boolean user_ok = (usernames.size() == 0);
				for (int xx = 0; xx < usernames.size(); xx++) {
					if (com.branevik.client.Common.do_search(usernames.elementAt(xx).toString().toUpperCase(), username.toUpperCase(), false, 0)) {
						user_ok = true;
					}
				}
				if (!user_ok)
					continue;

				// The name is prefixed with its group only when more than one group exists, to
				// tell same-named users apart.
				String display_name = (sgs.size() > 1 ? server + " : " + username : username);
				try {
					Properties tempUser = UserTools.ut.getUser(server, username, true);
					if (tempUser == null) {
						// A user that cannot be loaded is given empty settings, so its keys and
						// events add nothing, but its VFS is still scanned.
						tempUser = new Properties();
					}

					Properties base = new Properties();
					base.put("username", display_name);

					scanUserKeys(tempUser, base, out);
					scanUserEvents(tempUser, base, jobs_pgp, out);
					scanUserVFS(server, username, base, out);
				} catch (Exception e) {
					// Only the exception text is logged, and the remaining users are still
					// scanned.
					Log.log("REPORT", 1, "User Connection Group: " + server + " Username: " + username + " Error: " + e);
				}
			}
		}
	}

	void scanUserKeys(Properties user, Properties base, Vector out) {
		Properties b = new Properties();
		b.putAll(base);
		b.put("source", "User");
		String ascii = user.getProperty("file_encrypt_ascii", "false");
		// This one password flag is used on both the Sign and Decrypt rows.
		String sign_pass = "" + (!user.getProperty("fileDecryptionKeyPass", "").equals(""));
		// fileEncryptionKey is only used when it is not a folder, unless it is a pgp: keystore ref
		String encrypt_key = user.getProperty("filePublicEncryptionKey", "");
		String encrypt_field = "filePublicEncryptionKey";
		// fileEncryptionKey is used only when filePublicEncryptionKey is empty. Example: /keys/ is
		// skipped as a folder, while pgp:/keys/ and /keys/a.asc are used.
		if (encrypt_key.equals("") && !user.getProperty("fileEncryptionKey", "").equals("")) {
			String k = user.getProperty("fileEncryptionKey", "");
			if (!(k.replace('\\', '/').endsWith("/") && !k.toUpperCase().startsWith("PGP:/"))) {
				encrypt_key = k;
				encrypt_field = "fileEncryptionKey";
			}
		}
		if (!encrypt_key.equals("")) {
			addUsage(out, b, "Upload", "Encrypt", "public key", encrypt_key, false, ascii, "", "User setting " + encrypt_field);
			if (user.getProperty("encryption_sign", "false").equals("true")) {
				addUsage(out, b, "Upload", "Sign", "private key", user.getProperty("pgp_sign_private_key_path", ""), true, "", sign_pass, "User setting pgp_sign_private_key_path");
			}
		}
		String decrypt_key = user.getProperty("fileDecryptionKey", "");
		// The same folder rule is applied to the decrypt key.
		if (!decrypt_key.equals("") && !(decrypt_key.replace('\\', '/').endsWith("/") && !decrypt_key.toUpperCase().startsWith("PGP:/"))) {
			addUsage(out, b, "Download", "Decrypt", "private key", decrypt_key, true, "", sign_pass, "User setting fileDecryptionKey");
		}
	}

	void scanUserEvents(Properties user, Properties base, Properties jobs_pgp, Vector out) {
		Vector events = null; // stays null when "events" is not a vector
		if (user.get("events") instanceof Vector)
			events = (Vector) user.get("events");

		for (int x = 0; events != null && x < events.size(); x++) {
			try {
				if (!(events.elementAt(x) instanceof Properties))
					continue;
				Properties event = (Properties) events.elementAt(x);
				// an event holding only an id is skipped
				if (event.size() == 1 && event.containsKey("id"))
					continue;
				// Only events whose action list contains run_plugin can run a job or tasks.
				if (event.getProperty("event_action_list", "").indexOf("run_plugin") < 0)
					continue;
				String plugin = event.getProperty("event_plugin_list", "");
				Properties b = new Properties();
				b.putAll(base);
				b.put("source", "Event");
				b.put("event_name", event.getProperty("name", ""));
				b.put("event_enabled", event.getProperty("enabled", "true"));

				// Example: "Job:team/nightly" looks up team/nightly. A plain "Job:" is too short
				// and is skipped.
				if (plugin.startsWith("Job:") && plugin.length() > 4) {
					String job_path = plugin.substring(4);
					Properties job_info = (Properties) jobs_pgp.get(UserTools.normalizeJobKey(job_path));
					if (job_info == null)
						continue; // that job does not use pgp
					// Direction and key role stay empty. key_ref is the job's combined key list,
					// and describeKey is not called for it.
					Properties row = newRow(b, "", "Runs job that uses PGP", "");
					row.put("job_name", job_info.getProperty("name", job_path));
					row.put("job_path", job_path);
					row.put("key_kind", "job");
					row.put("key_ref", job_info.getProperty("keys", ""));
					row.put("key_status", "N/A");
					row.put("details", job_info.getProperty("count", "0") + " use(s) of PGP in that job, see the Job rows");
					out.addElement(row);
				} else if (plugin.equals("CrushTask (User Defined)") && event.get("tasks") instanceof Vector) {
					scanTasks((Vector) event.get("tasks"), b, out);
				}
			} catch (Exception e) {
				Log.log("REPORT", 1, e);
			}
		}
	}

	void scanUserVFS(String server, String username, Properties base, Vector out) {
		VFS uVFS = null;
		try {
			uVFS = UserTools.ut.getVFS(server, username);
			// Maps each VFS path to its privilege string, which parsePrivs turns into settings.
			Properties perms = uVFS.getCombinedPermissions();
			Enumeration keys = perms.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				if (key.equals("/"))
					continue; // the root permission entry is skipped
				String privs = perms.getProperty(key, "");
				// This cheap test skips paths whose privileges never mention PGP, before they are
				// parsed.
				if (privs.toLowerCase().indexOf("pgp") < 0)
					continue;
				Properties cfg = parsePrivs(privs);
				Properties b = new Properties();
				b.putAll(base);
				b.put("source", "VFS");
				b.put("vfs_path", key);
				Properties item = null;
				try {
					item = VRL.safe(uVFS.get_item(key, -1, true));
				} catch (Exception e) {
					Log.log("REPORT", 1, "User Connection Group: " + server + " Username: " + username + " Permission path : " + key + " " + e);
				}
				// When the item cannot be found directly, its parent is looked up, using the index
				// that getPrivPath returns.
				if (item == null) {
					try {
						int homeIndex = Integer.parseInt(uVFS.getPrivPath(key, true, false));
						item = VRL.safe(uVFS.get_item_parent(key, homeIndex, true));
					} catch (Exception e) {
						Log.log("REPORT", 1, "User Connection Group: " + server + " Username: " + username + " Permission path : " + key + " " + e);
					}
				}
				// If no item is found, the row is still added, just without a name and location.
				if (item != null) {
					b.put("vfs_name", item.getProperty("name", ""));
					b.put("location", item.getProperty("url", ""));
				}
				scanInline(cfg, b, out);
			}
		} catch (Exception e) {
			Log.log("REPORT", 1, "User Connection Group: " + server + " Username: " + username + " Error: " + e);
		} finally {
			// The VFS is disconnected and freed even when the scan above failed.
			if (uVFS != null) {
				try {
					uVFS.disconnect();
					uVFS.free();
				} catch (Exception ee) {
					Log.log("REPORT", 1, ee);
				}
			}
		}
	}

	/**
	 * Example: "(read)(pgpEncryptUpload=true)" splits on "(" into "", "read)" and
	 * "pgpEncryptUpload=true)". Only the part with "=" is kept, giving pgpEncryptUpload=true.
	 */
	Properties parsePrivs(String privs) {
		Properties cfg = new Properties();
		String[] parts = privs.split("\\(");
		for (int x = 0; x < parts.length; x++) {
			String priv = parts[x];
			if (priv.equals(""))
				continue;
			// Each part is expected to end in ")", because its last character is dropped.
			priv = priv.substring(0, priv.length() - 1).trim();
			if (priv.indexOf("=") >= 0) {
				// The value is everything after the first "=", so later "=" signs stay in the
				// value. The escaped parentheses are then restored.
				String value = priv.substring(priv.indexOf("=") + 1);
				value = Common.replace_str(value, "{parenthesis_left}", "(");
				value = Common.replace_str(value, "{parenthesis_right}", ")");
				cfg.put(priv.substring(0, priv.indexOf("=")), value);
			}
		}
		return cfg;
	}

	Properties newRow(Properties base, String direction, String operation, String key_role) {
		Properties row = new Properties();
		row.putAll(base);
		row.put("direction", direction);
		row.put("operation", operation);
		row.put("key_role", key_role);
		// sort order: job, event, vfs, user, server wide
		String source = base.getProperty("source", "");
		// Rows from an unknown source get 9, which sorts them after Server rows.
		String order = "9";
		if (source.equals("Job"))
			order = "1";
		else if (source.equals("Event"))
			order = "2";
		else if (source.equals("VFS"))
			order = "3";
		else if (source.equals("User"))
			order = "4";
		else if (source.equals("Server"))
			order = "5";
		// Compared as one string, so rows within a source are ordered by job name, then username,
		// event, task, VFS path, direction and operation.
		row.put("sort_key", order + "|" + base.getProperty("job_name", "") + "|" + base.getProperty("username", "") + "|" + base.getProperty("event_name", "") + "|" + base.getProperty("task_name", "") + "|" + base.getProperty("vfs_path", "") + "|" + direction + "|" + operation);
		return row;
	}

	/**
	 * An empty ascii, password_set or details value means that field is left off the row.
	 */
	void addUsage(Vector out, Properties base, String direction, String operation, String key_role, String key_ref, boolean needs_private, String ascii, String password_set, String details) {
		Properties row = newRow(base, direction, operation, key_role);
		if (!ascii.equals(""))
			row.put("ascii_armor", ascii);
		if (!password_set.equals(""))
			row.put("key_password_set", password_set);
		if (!details.equals(""))
			row.put("details", details);
		describeKey(row, key_ref, needs_private);
		out.addElement(row);
	}

	// ------------------------------------------------------------------
	// key_status only reports what can be checked locally, keys on remote locations are not read
	// ------------------------------------------------------------------
	void describeKey(Properties row, String key_ref, boolean needs_private) {
		// Checks run in this order: empty, encrypt:, password:, {variable}, pgp:/ keystore, then a
		// local path versus a remote one.
		String ref = (key_ref == null ? "" : key_ref.trim());
		if (ref.equals("")) {
			row.put("key_kind", "none");
			row.put("key_status", "NO KEY SET");
			return;
		}
		String lower = ref.toLowerCase();
		if (lower.startsWith("encrypt:")) {
			row.put("key_kind", "unknown");
			row.put("key_ref", "[encrypted]");
			row.put("key_status", "N/A");
			return;
		}
		if (lower.startsWith("password:")) {
			row.put("key_kind", "password");
			row.put("key_ref", "password:********");
			row.put("key_status", "N/A (password based, no key)");
			return;
		}

		String decoded = VRL.vrlDecode(ref);
		// Keystore refs show the decoded name. Every other ref goes through maskRef.
		row.put("key_ref", (lower.startsWith("pgp:/") ? decoded : maskRef(ref)));

		if (decoded.indexOf("{") >= 0 && decoded.indexOf("}") > decoded.indexOf("{")) {
			// a {variable} is decided when it runs
			row.put("key_kind", "variable");
			row.put("key_status", "Decided at run time");
			return;
		}
		if (lower.startsWith("pgp:/")) {
			row.put("key_kind", "keystore");
			describeKeystoreKey(row, ref, needs_private);
			return;
		}

		String path = null;
		if (ref.indexOf(":") < 0 || (ref.indexOf(":") < 3 && !lower.startsWith("s3:") && !lower.startsWith("b2:"))) {
			path = ref;
		} else if (lower.startsWith("file:")) {
			// For file: URLs only the path part is checked on disk.
			path = new VRL(ref).getPath();
		}
		if (path == null) {
			row.put("key_kind", "remote");
			row.put("key_status", "Not checked (key is on a remote location)");
			return;
		}
		row.put("key_kind", "file");
		try {
			if (!new File_S(path).exists()) {
				row.put("key_status", "KEY FILE NOT FOUND");
				return;
			}
			fillKeyInfo(row, new PGPKeyPair(path), needs_private);
		} catch (Exception e) {
			row.put("key_status", "COULD NOT READ KEY FILE");
			// A key file that cannot be read is logged at level 2, not level 1.
			Log.log("REPORT", 2, e);
		}
	}

	void describeKeystoreKey(Properties row, String ref, boolean needs_private) {
		String name = ref.substring(ref.indexOf(":") + 1).trim();
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		name = VRL.vrlDecode(name.trim());
		if (name.endsWith("/"))
			name = name.substring(0, name.length() - 1);
		// KEYSTORE, AUTO or an empty name refer to the whole keystore, so no single key is
		// checked.
		if (name.equalsIgnoreCase("KEYSTORE") || name.equalsIgnoreCase("AUTO") || name.equals("")) {
			row.put("key_status", "Whole keystore");
			return;
		}
		loadKeystore();
		// Stays null after a failed load, so every lookup then reports that the keystore is
		// unavailable.
		if (keystore_keys == null) {
			row.put("key_status", "KEYSTORE NOT AVAILABLE");
			return;
		}
		for (int x = 0; x < keystore_keys.length; x++) {
			KeyPairInformation pki = keystore_keys[x];
			// matches the user id, or "<userid>$$$<keyid>"
			if (pki.getUserID().equalsIgnoreCase(name) || (pki.getUserID() + "$$$" + pki.getKeyIDHex()).equals(name)) {
				fillKeyInfo(row, pki, needs_private);
				return;
			}
		}
		row.put("key_status", "NOT FOUND IN KEYSTORE");
	}

	void fillKeyInfo(Properties row, KeyPairInformation k, boolean needs_private) {
		// A null key id is reported as not being a PGP key file.
		if (k.getKeyIDHex() == null) {
			row.put("key_status", "NOT A PGP KEY FILE");
			return;
		}
		row.put("key_id", "" + k.getKeyIDHex());
		row.put("key_name", VRL.vrlDecode("" + k.getUserID()));
		// Keys valid forever, with no expiry time, or expiring after fifty_years_from_now are all
		// shown as "No Expiration".
		if (k.isValidForever() || k.getExpirationTime() == null || k.getExpirationTime().getTime() > fifty_years_from_now)
			row.put("key_expires", "No Expiration");
		else
			row.put("key_expires", sdf.format(k.getExpirationTime()));
		// Checks in order: revoked, then expired, then a missing private key (checked only when
		// one is needed). The first that applies sets the status.
		String key_status = "OK";
		if (k.isRevoked())
			key_status = "REVOKED";
		else if (k.isExpired())
			key_status = "EXPIRED";
		else if (needs_private && !k.hasPrivateKey())
			key_status = "NO PRIVATE KEY";
		row.put("key_status", key_status);
	}

	/**
	 * Synchronized, so concurrent lookups trigger only one load. A failure leaves keystore_keys
	 * null.
	 */
	synchronized void loadKeystore() {
		if (keystore_loaded)
			return;
		keystore_loaded = true;
		try {
			KeyStore ks = AdminControls.getPGPKeystore();
			keystore_keys = ks.listKeys();
		} catch (Exception e) {
			keystore_error = "" + e;
			Log.log("REPORT", 1, e);
		}
	}

	String maskRef(String ref) {
		try {
			// Windows drive paths and refs without a colon are returned unchanged. Anything else
			// is rebuilt through VRL.safe().
			if (ref.matches("^[A-Za-z]:[\\\\/].*"))
				return ref;
			if (ref.indexOf(":") < 0)
				return ref; // a plain path
			return new VRL(ref).safe();
		} catch (Exception e) {
			// If the ref cannot be parsed, it is returned as is, unless it contains "@". In that
			// case the whole value is masked.
			if (ref.indexOf("@") < 0)
				return ref;
			return "********";
		}
	}
}
