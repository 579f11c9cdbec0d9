/*
 * Updates the installed application in place and checks a server for newer versions.
 * doSilentUpdate first starts a background backup of the main jar, plugins and WebInterface into a
 * timestamped full_app.zip. It then either uses a local _new.zip or logs in to the update server,
 * where it compares remote and local MD5s, downloads differing jars beside their originals with a
 * _new suffix, and fetches a WebInterface zip. Only after the backup worker reports success does
 * it unzip that archive over the home folder and rename each _new jar onto its original. Progress
 * is exposed through updateCurrentLoc against updateMaxSize and the static updateCurrentStatus
 * text set by msg; a class-wide updating flag lets only one run proceed at a time.
 */
package branevik.handlers;

import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.HTTPClient;
import com.branevik.client.Worker;

import branevik.server.ServerStatus;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;
import java.util.zip.ZipEntry;

public class UpdateHandler11 {
	static final long serialVersionUID = 0;

	/**
	 * Denominator for progress: a 50 KB baseline plus the size of every jar whose MD5 differs,
	 * plus a fixed 20 MB for the WebInterface zip; it is reset to the baseline when a run ends.
	 */
	public long updateMaxSize = 50 * 1024L;
	/**
	 * Bytes written so far by downloadStream; forced equal to updateMaxSize once the download
	 * phase ends, then reset to 0 after installing.
	 */
	public long updateCurrentLoc = 0;
	/**
	 * Static, so every instance and any status reader sees the latest msg text; cleared ten
	 * seconds after a successful run.
	 */
	public static String updateCurrentStatus = "";
	/**
	 * Set by cancel; checked per chunk in downloadStream, per file in backupCurrentZip, and before
	 * and after the install phase of doSilentUpdate.
	 */
	boolean stopNow = false;
	static volatile boolean updating = false;

	public void cancel() {
		stopNow = true;
	}

	public boolean doSilentUpdate(boolean earlyAccess, String thisVersion, boolean webOnly) throws Exception {
		// The check and the set happen under one class lock, so of two concurrent callers only one
		// proceeds; the other logs and returns false without touching any files.
		synchronized (UpdateHandler11.class) {
			if (updating) {
				Log.log("SERVER", 0, "Update already running! Ignoring the additional request...");
				return false;
			}
			updating = true;
		}
		try {
			stopNow = false;
			updateCurrentLoc = 0;

			final String fname = System.getProperty("appname", "BraneVik") + Common.V();
			// Normalised to forward slashes with a trailing slash so plain concatenations such as
			// home + "plugins/" form valid paths, e.g. "C:\app" becomes "C:/app/".
			String home = (new File_S(System.getProperty("branevik.home"))).getCanonicalPath().replace('\\', '/');
			if (!home.endsWith("/"))
				home = home + "/";
			final String homeF = home;
			// Handoff with the backup worker: an empty status means still running, "DONE" means
			// success, and "ERROR" comes with the exception stored under "error".
			Properties backup_status = new Properties();
			String backup2 = null;
			try {
				// Folder name is the current time as MMddyyHHmmss, an underscore, thisVersion and
				// " Files"; cleanup_old_version_backups parses that leading time back, and only
				// picks up folders whose name contains "_Version ".
				backup2 = System.getProperty("branevik.backup") + "backup/" + (new java.text.SimpleDateFormat("MMddyyHHmmss", Locale.US)).format(new Date()) + "_" + thisVersion + " Files/";
				final String backup = backup2;

				// The backup runs concurrently with the download phase below; the install phase
				// later blocks until it has finished.
				Worker.startWorker(new Runnable() {
					public void run() {
						cleanup_old_version_backups();
						try {
							(new File_S(backup)).mkdirs();
							backupCurrentZip(homeF, backup);
							backup_status.put("status", "DONE");
						} catch (Exception e) {
							Log.log("SERVER", 0, e);
							backup_status.put("error", e);
							backup_status.put("status", "ERROR");
						}
					}
				}, "Backing up current version to backup zip:" + backup2);
			} catch (Exception e) {
				Log.log("SERVER", 0, e);
			}

			Vector jar_downloads = new Vector();
			boolean offline_update = false;
			// Offline mode: an existing _new.zip in home is used as is, the server is never
			// contacted, and jar_downloads stays empty, so only the zip contents get installed.
			if (new File_S(home + fname + "_new.zip").exists()) {
				offline_update = true;
				msg("Using local offline file...: " + fname + "_new.zip");
				Thread.sleep(1000);
			} else if (!new File_S(home + fname + "_new.zip").exists()) {
				HTTPClient c = null;
				try {
					msg("Connecting to update server...");
					c = getHttpClient("early" + Common.V(), "early" + Common.V());
					updateCurrentLoc = 0;
					// With webOnly set, jar listing and downloading are skipped entirely and only
					// the WebInterface zip is fetched.
					if (webOnly == false) {
						msg("Getting BraneVik.jar info...");
						c.list("/BraneVik" + Common.V() + "/BraneVik.jar", jar_downloads);
						msg("Getting plugins info...");
						c.list("/BraneVik" + Common.V() + "/plugins/", jar_downloads);
						msg("Getting lib info...");
						c.list("/BraneVik" + Common.V() + "/plugins/lib/", jar_downloads);
						msg("Getting CrushTunnel.jar info...");
						c.list("/BraneVik" + Common.V() + "/WebInterface/CrushTunnel.jar", jar_downloads);

						// check existing MD5's of each
						for (int x = jar_downloads.size() - 1; webOnly == false && x >= 0; x--) {
							Properties p = (Properties) jar_downloads.elementAt(x);
							// Drops the first path segment: for href_path "/X/plugins/a.jar",
							// indexOf("/", 2) finds the slash after "X", giving "/plugins/a.jar".
							p.put("path", p.getProperty("href_path").substring(p.getProperty("href_path").indexOf("/", 2)));
							msg("MD5:" + p.getProperty("path") + "...");
							if (p.getProperty("type", "").equalsIgnoreCase("DIR")) {
								// remove folders
								jar_downloads.remove(x);
								continue;
							}
							// The remote MD5 is kept for verifying the download later; a missing
							// local file yields "", which never equals a real MD5, so that file is
							// downloaded.
							String remote_md5 = getServerMD5(c, p.getProperty("href_path")).toUpperCase();
							p.put("remote_md5", remote_md5);
							String local_md5 = getLocalMD5(home + p.getProperty("href_path").substring(p.getProperty("href_path").indexOf("/", 2)).substring(1));
							if (local_md5.equalsIgnoreCase(remote_md5)) {
								jar_downloads.remove(x);
							} else {
								// Only files that will actually be downloaded count toward the
								// progress total.
								updateMaxSize += Long.parseLong(p.getProperty("size"));
							}
						}

						for (int x = jar_downloads.size() - 1; webOnly == false && x >= 0; x--) {
							Properties p = (Properties) jar_downloads.elementAt(x);
							msg("Downloading:" + p.getProperty("path"));
							boolean md5_ok = false;
							// Up to five rounds, each allowing two download tries; a round
							// succeeds only when the downloaded file's MD5 matches the remote one.
							for (int xx = 0; xx < 5; xx++) {
								if (new File_S(home + p.getProperty("path").substring(1) + "_new").exists())
									new File_S(home + p.getProperty("path").substring(1) + "_new").delete();

								for (int xxx = 0; xxx < 2; xxx++) {
									try {
										// Writes to the original path plus "_new", leaving the
										// live file untouched until the install phase.
										downloadStream(c.download(p.getProperty("href_path"), 0, -1, true), home + p.getProperty("path").substring(1) + "_new");
										break;
									} catch (Exception e) {
										Log.log("UPDATE", 0, "Download attempt " + (xx + 1) + "." + (xxx + 1) + " FAILED for " + p.getProperty("path") + " : " + e);
										Thread.sleep(1000);
										// An error text containing LOGGED or 302 is treated as a
										// lost session, so the same client is logged in again
										// before the next try.
										if (("" + e).toUpperCase().indexOf("LOGGED") >= 0 || ("" + e).toUpperCase().indexOf("302") >= 0) {
											fixClient(c);
										}
									}
								}
								String local_md5 = getLocalMD5(home + p.getProperty("path").substring(1) + "_new");
								if (p.getProperty("remote_md5").equalsIgnoreCase(local_md5)) {
									md5_ok = true;
									break;
								}
								// Backs off 1 s, 2 s, 3 s and so on, then refetches the remote MD5
								// in case the server file changed during the download.
								Thread.sleep(1000 + (1000 * xx));
								String remote_md5 = getServerMD5(c, p.getProperty("href_path")).toUpperCase();
								p.put("remote_md5", remote_md5);
								// Subtracts the rejected file's bytes so the retry does not count
								// them twice in the progress.
								if (new File_S(home + p.getProperty("path").substring(1) + "_new").exists())
									updateCurrentLoc = updateCurrentLoc - new File_S(home + p.getProperty("path").substring(1) + "_new").length();
							}
							if (md5_ok) {
								msg("Completed downloading:" + p.getProperty("path"));

							} else {
								Log.log("UPDATE", 0, "AUTO UPDATE: GAVE UP on " + p.getProperty("path") + " after 5 attempts - this file will NOT be updated.");
							}
							Thread.sleep(100);
						}
					}
					msg("Downloading WebInterface.zip for UI changes...");

					// The zip's size is not known in advance, so a fixed 20 MB is added as its
					// share of the progress.
					updateMaxSize = updateMaxSize + (1024 * 1024 * 20);
					for (int xxx = 0; xxx < 2; xxx++) {
						try {
							downloadStream(c.downloadAsZip("", "/BraneVik11" + "/WebInterface/", true, "*/CrushTunnel.jar*"), home + "BraneVik" + Common.V() + "_new.zip");
							break;
						} catch (Exception e) {
							Log.log("UPDATE", 0, "WebInterface.zip download attempt " + (xxx + 1) + "/2 FAILED: " + e);
							Log.log("UPDATE", 1, e);
							Thread.sleep(1000);
							if (("" + e).toUpperCase().indexOf("LOGGED") >= 0 || ("" + e).toUpperCase().indexOf("302") >= 0) {
								fixClient(c);
							}
						}
					}

				} finally {
					// Runs whether or not the downloads succeeded, showing full progress before
					// the install phase, and always logs the client out.
					updateCurrentLoc = updateMaxSize;
					try {
						if (c != null)
							c.logout();
					} catch (Exception e) {
						Log.log("SERVER", 0, e);
						e.printStackTrace();
					}
				}
			}
			try {
				try {
					// Cancelling here returns before anything is replaced; the finally below still
					// deletes the downloaded zip.
					if (stopNow)
						return false;
					msg("Waiting for completion of full_app.zip...");

					// Polls every 100 ms until the backup worker records a status, so no live file
					// is overwritten before the backup exists.
					while (backup_status.getProperty("status", "").equals("")) {
						Thread.sleep(100);
					}
					if (backup_status.containsKey("error")) {
						// A failed backup is rethrown into the catch below, which logs it and
						// returns false without installing anything.
						throw (Exception) backup_status.get("error");
					}

					if (offline_update) {
						msg("Performing offline update with " + home + fname + "_new.zip...");
					}
					msg("Performing Webinterface update with " + home + fname + "_new.zip...");

					// A prefix is stripped from entry paths only for an offline zip, where entries
					// sit under a top folder named fname.
					boolean allow_local_unzip = unzip(home, home + System.getProperty("appname", "BraneVik") + Common.V() + "_new.zip", (offline_update ? (System.getProperty("appname", "BraneVik") + Common.V()) : ""));
					// The unzip result is only logged; the run still continues to the jar step and
					// reports COMPLETE.
					if (allow_local_unzip == false)
						Log.log("UPDATE", 0, "AUTO UPDATE: unzip FAILED - this run still reports COMPLETE, but the WebInterface files were not replaced.");
					new File_S(home + fname + "_new.zip").delete();

					msg("Updating jars with pending new jar files that were downloaded...");
					// For each jar that still needs updating, the original is deleted and the _new
					// file renamed onto it only if that delete succeeded; otherwise Result=false
					// is logged and the original stays.
					for (int x = 0; x < jar_downloads.size(); x++) {
						Properties p = (Properties) jar_downloads.elementAt(x);
						Log.log("UPDATE", 0, "Updating file:" + home + p.getProperty("path") + "_new --> " + home + p.getProperty("path"));
						msg("Updating jars with pending new file that was downloaded...:" + p.getProperty("path"));
						if (new File_S(home + p.getProperty("path") + "_new").exists()) {
							new File_S(home + p.getProperty("path")).delete();

							boolean result = false;
							if (!new File_S(home + p.getProperty("path")).exists())
								result = new File_S(home + p.getProperty("path") + "_new").renameTo(new File_S(home + p.getProperty("path")));
							Log.log("UPDATE", 0, "Updating file:" + home + p.getProperty("path") + "_new --> " + home + p.getProperty("path") + ": Finished.  Result=" + result);

						}
					}
					// A cancel seen here still returns false, though the files above have already
					// been replaced.
					if (stopNow)
						return false;
				} catch (Exception e) {
					Log.log("SERVER", 0, e);
					e.printStackTrace();
					return false;
				}
			} finally {
				// Runs on every exit, including the early returns, so the next run starts with
				// fresh progress values and a cleared cancel flag.
				updateCurrentLoc = 0;
				updateMaxSize = 50 * 1024;
				stopNow = false;
				new File_S(home + fname + "_new.zip").delete();
			}

			msg("COMPLETE");

			Thread.sleep(2000);

			new File_S(home + fname + "_new.zip").delete();

			// Leaves the COMPLETE message visible for ten seconds before clearing it, without
			// holding up the caller.
			Worker.startWorker(new Runnable() {
				public void run() {
					try {
						Thread.sleep(10000);
					} catch (Exception e) {
					}
					updateCurrentStatus = "";
				}
			});
		} finally {
			// Releases the single-run flag on every path, including exceptions thrown out of the
			// method.
			updating = false;
		}
		return true;
	}

	public void msg(String s) {
		updateCurrentStatus = s;
		Log.log("UPDATE", 0, s);
	}

	/**
	 * Collects the main jar and recursive listings of plugins and WebInterface, turns each into a
	 * file URL, skips pending _new files and repeated URLs, and zips the rest relative to home
	 * into full_app.zip inside the backup folder.
	 */
	public void backupCurrentZip(String home, String backup2) throws Exception {
		Vector list = new Vector();
		list.add(new File_S(home + System.getProperty("appname", "BraneVik") + ".jar"));
		Common.appendListing(home + "plugins/", list, "", 99, true);
		Common.appendListing(home + "WebInterface/", list, "", 99, true);

		Vector list2 = new Vector();
		Properties history_hash = new Properties();
		for (int x = 0; x < list.size(); x++) {
			Properties p = new Properties();
			String url1 = "" + ((File_S) list.elementAt(x)).toURI().toURL();
			p.put("url", Common.replace_str(url1, "/./", "/"));
			if (!url1.endsWith("_new")) {
				// The repeat check is keyed on the URL before "/./" is collapsed, while the stored
				// url is the collapsed form.
				if (history_hash.containsKey(url1) == false) {
					list2.addElement(p);
				}
				history_hash.put(url1, "");
				if (stopNow)
					throw new Exception("Cancelled!");
			}
		}

		Common.zip(home, list2, backup2 + "full_app.zip", false);
	}

	/**
	 * Returns "" when the file is missing, so a comparison against a remote MD5 then fails.
	 */
	public static String getLocalMD5(String path) throws Exception {
		Log.log("UPDATE", 0, "Getting local MD5 information:" + path);
		return ((new File_S(path)).exists() ? Common.getMD5(new FileInputStream(new File_S(path))).trim().toUpperCase() : "");
	}

	/**
	 * Makes exactly one retry: after any failure it logs in again if the error looks like a lost
	 * session, then calls once more and lets a second failure propagate.
	 */
	public static String getServerMD5(HTTPClient c, String path) throws Exception {
		Log.log("UPDATE", 0, "Getting server MD5 information:" + path);
		try {
			return c.doAction("getMD5", path, "");
		} catch (Exception e) {
			if (("" + e).toUpperCase().indexOf("LOGGED") >= 0 || ("" + e).toUpperCase().indexOf("302") >= 0) {
				fixClient(c);
			}
			return c.doAction("getMD5", path, "");
		}
	}

	/**
	 * Logs the existing client back in with the same credentials and client-identification string
	 * the download phase uses.
	 */
	public static void fixClient(HTTPClient c) throws Exception {
		String s = "early" + Common.V();
		String s1 = "early" + Common.V();
		c.login((s), (s1), ("BraneVikUpdate_" + ServerStatus.version_info_str + ServerStatus.sub_version_info_str));
	}

	/**
	 * Truncates the target, copies in 1 MB chunks while adding each chunk to updateCurrentLoc, and
	 * stops between reads when cancelled; both streams are closed in every case, and "cancelled"
	 * or "" tells the outcome.
	 */
	public String downloadStream(java.io.InputStream in, String local_path) throws Exception {
		(new File_S(local_path)).delete();
		RandomAccessFile raf = null;
		try {
			raf = new RandomAccessFile(new File_S(local_path), "rw");
			raf.setLength(0);

			int bytes_read = 0;
			byte[] b = new byte[1024 * 1024];
			while (bytes_read >= 0) {
				if (stopNow == true)
					break;
				bytes_read = in.read(b);
				if (bytes_read > 0) {
					updateCurrentLoc += bytes_read;
					raf.write(b, 0, bytes_read);
				}
			}
		} finally {
			if (raf != null)
				raf.close();
			if (in != null)
				in.close();
		}
		if (stopNow)
			return "cancelled";

		return "";
	}

	/**
	 * Results go into info rather than being thrown: "version" and "html" on success, or
	 * update_check_error_message on any failure.
	 */
	public void checkForUpdate(Properties info) {

		try {
			GenericClient c = getHttpClient("anonymous", "update_" + ServerStatus.version_info_str + ServerStatus.sub_version_info_str + "@a.com");

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			try {
				// Requests the _build variant of the version page only when check_build is "true".
				java.io.InputStream in = c.download("/version" + Common.V() + (info.getProperty("check_build", "false").equals("true") ? "_build" : "") + ".html", 0, -1, true);
				com.branevik.client.Common.streamCopier(in, baos, false, true, true);
			} finally {

				c.logout();
			}
			String html = new String(baos.toByteArray(), "UTF8");
			// The body must begin with "Version ", the value of Common.V() and a dot; anything
			// else is rejected after the full response is logged.
			if (html.equals("") || !html.startsWith("Version " + Common.V() + ".")) {
				Log.log("SERVER", 1, " Check for update Error: Invalid server response! Response: " + html);
				// Only the exception message is shortened, to 199 characters.
				if (html.length() > 200)
					html = html.substring(0, 199);
				throw new Exception("Error: Invalid server response! Response: " + html);
			}

			// The version is the first line, cut at the first CR or, if there is none, the first
			// LF; html is everything from the first "<". For a body of the expected prefix plus
			// "3", then CR LF and "<b>notes</b>", these give that first line and "<b>notes</b>".
			String serverVersion = html.substring(0, (html.indexOf("\r") > 0 ? html.indexOf("\r") : html.indexOf("\n"))).trim();
			html = html.substring(html.indexOf("<")).trim();

			info.put("version", serverVersion);
			info.put("html", html);
		} catch (Exception e) {
			Log.log("SERVER", 0, "Unable to check for update. " + e.toString());
			info.put("update_check_error_message", "Unable to check for update. " + e.toString());
		}
	}

	public static HTTPClient getHttpClient(String username, String password) throws Exception {
		String url = System.getProperty("branevik.update_url", "https://www." + System.getProperty("appname", "BraneVik").toLowerCase() + ".com/");
		HTTPClient c = null;
		String use_dmz = getUseDMZ();
		for (int x = 0; x < 5; x++) {
			try {
				c = (HTTPClient) Common.getClient(url, "BraneVikUpdate_" + ServerStatus.version_info_str + ServerStatus.sub_version_info_str, null);
				c.setConfig("use_dmz", use_dmz);
				c.setConfig("acceptAnyCert", "false");
				c.login((username), (password), ("BraneVikUpdate_" + ServerStatus.version_info_str + ServerStatus.sub_version_info_str));
				break;
			} catch (Exception e) {
				Log.log("UPDATE", 1, e.toString());
				if (x > 2) {
					// after repeated failures, retry through the internal or DMZ connection
					if (com.branevik.client.Common.dmz_mode) {
						Log.log("UPDATE", 1, "DMZ mode: Retry with internal connection.");
						use_dmz = "internal://";
					} else {
						Vector dmzs = (Vector) com.branevik.client.Common.System2.get("branevik.dmz.hosts");
						if (dmzs == null || dmzs.size() == 0) {
							Log.log("UPDATE", 2, "Retry: No DMZ available.");
						} else {
							use_dmz = "true";
						}
					}
				}
				if (c != null)
					c.logout();
			}
		}

		return c;
	}

	public static String getUseDMZ() throws Exception {
		String use_dmz = "false";
		if (com.branevik.client.Common.dmz_mode && use_dmz.equals("false")) {
			use_dmz = "(current_server)";
		}
		if (!System.getProperty("https.proxyHost", "").equals("")) {
			use_dmz = "http://lookup:lookup@" + (System.getProperty("https.proxyHost", "")) + ":" + (System.getProperty("https.proxyPort", ""));
		} else if (!System.getProperty("http.proxyHost", "").equals("")) {
			use_dmz = "http://lookup:lookup@" + (System.getProperty("http.proxyHost", "")) + ":" + (System.getProperty("http.proxyPort", ""));
		}
		if (!ServerStatus.thisObj.SG("update_proxy_host").equals("")) {
			use_dmz = ServerStatus.thisObj.SG("update_proxy_type") + "://" + ServerStatus.thisObj.SG("update_proxy_user") + ":" + com.branevik.client.Common.encryptDecrypt(ServerStatus.thisObj.SG("update_proxy_pass"), false) + "@" + ServerStatus.thisObj.SG("update_proxy_host") + ":" + ServerStatus.thisObj.SG("update_proxy_port");
		}
		return use_dmz;
	}

	/**
	 * Runs in its own worker, so the caller never waits for deletions; a negative
	 * old_update_backup_count disables cleanup.
	 */
	public static void cleanup_old_version_backups() {
		try {
			Runnable o = new Runnable() {
		        public void run() {
		        	try {
			    		if(ServerStatus.IG("old_update_backup_count")<0)
			    			return;
			    		Properties backup_items = new Properties();
			    		File_S[] f = (File_S[])((new File_S(System.getProperty("branevik.backup") + "backup/")).listFiles());
			    		for(int x=0; x<f.length; x++){
			    			if(f[x].isDirectory() && f[x].getName().indexOf("_Version ")>=0){
			    				// Keyed by the folder's parsed time in milliseconds, so two
			    				// folders with the same timestamp keep only one entry.
			    				backup_items.put(""+(new java.text.SimpleDateFormat("MMddyyHHmmss", Locale.US)).parse(f[x].getName().substring(0, f[x].getName().indexOf("_"))).getTime(), f[x].getName());
			    			}
			    		}
			    		int size=backup_items.size();
			    		Log.log("SERVER", 0, "Found " + size + " old backups...cleaning up.  Max="+ServerStatus.IG("old_update_backup_count"));
			    		long[] timestamps = new long[backup_items.size()];
			    		Enumeration keys = backup_items.keys();
			    		int pos=0;
			    		while(keys.hasMoreElements())
			    			timestamps[pos++]=Long.parseLong(keys.nextElement().toString());
			    		java.util.Arrays.sort(timestamps);
			    		// keep the newest backups, delete the older ones
			    		for(int x=(timestamps.length-1)-ServerStatus.IG("old_update_backup_count"); x>=0; x--){
			    			Log.log("SERVER", 0, "Deleting old update backup:" + System.getProperty("branevik.backup") + "backup/" + backup_items.getProperty(""+timestamps[x])+"/");
			    			Common.recurseDelete(System.getProperty("branevik.backup") + "backup/" + backup_items.getProperty(""+timestamps[x])+"/", false);
			    		}
		        	}catch(Exception e){
		        		Log.log("SERVER", 0, e);
		        	}
		        }
			};
			Worker.startWorker(o, "Delete old backup Folders:" + ServerStatus.IG("old_update_backup_count"));
		}catch(Exception e){
			Log.log("SERVER", 0, e);
		}
	}

	/**
	 * Writes each entry to its path plus "_new", then deletes the original and renames the _new
	 * file onto it. Any exception inside the loop is logged and turned into a false return instead
	 * of being thrown.
	 */
	public boolean unzip(String home, String zip_path, String skip_prefix) throws Exception {
		Vector ignore_files = new Vector();
		ignore_files.addElement("*/Info.plist");
		ignore_files.addElement("*/" + System.getProperty("appname", "BraneVik") + ".command");
		ignore_files.addElement("*/" + System.getProperty("appname", "BraneVik").toLowerCase() + "_init.sh");
		ignore_files.addElement("*/.DS_Store");
		ignore_files.addElement("*/thumbs.db");
		ignore_files.addElement("*/mime_types.txt");
		ignore_files.addElement("*/expired.html");
		ignore_files.addElement("*/favicon.ico");
		ignore_files.addElement("*/users/*");

		ZipEntry entry;
		String error = "";
		java.util.zip.ZipInputStream zin = new java.util.zip.ZipInputStream(new FileInputStream(new File_S(zip_path)));
		Log.log("UPDATE", 0, "Unzipping:" + zip_path);
		RandomAccessFile out = null;
		try {
			while ((entry = zin.getNextEntry()) != null) {
				String path2 = entry.getName();
				msg("Unzipping " + path2 + "...");

				path2 = path2.replace('\\', '/');

				// Every ".." is removed from the entry name before it is joined to home.
				if (path2.indexOf("..") >= 0)
					path2 = branevik.handlers.Common.replace_str(path2, "..", "");
				{
					if (skip_prefix.equals("") == false && path2.startsWith(skip_prefix)) {
						path2 = path2.substring(skip_prefix.length());
					}
					if (entry.isDirectory()) {
						(new File_S(home + path2)).mkdirs();
						if (path2.indexOf("WebInterface") < 0)
							Common.updateOSXInfo(home + path2);
						Log.log("UPDATE", 0, "Updating directory:" + home + path2);
					} else {
						if ((new File_S(Common.all_but_last(home + path2))).mkdirs()) {
							if (path2.indexOf("WebInterface") < 0)
								Common.updateOSXInfo(Common.all_but_last(home + path2));
						}
						boolean skip_update = false;
						for (int xx = 0; xx < ignore_files.size() && skip_update == false; xx++) {
							// The first ignore pattern that do_search matches against the entry
							// path stops the loop and marks the entry as skipped.
							if (com.branevik.client.Common.do_search(ignore_files.elementAt(xx).toString().toUpperCase(), path2, false, 0))
								skip_update = true;
						}
						(new File_S(home + path2 + "_new")).delete();
						if (!skip_update)
							out = new RandomAccessFile(new File_S(home + path2 + "_new"), "rw");
						// An existing non-empty localization file is kept: the write stream is
						// dropped, so the entry is read but not installed.
						if ((home + path2).indexOf("/WebInterface/localizations/") >= 0 || (home + path2).indexOf("/WebInterface/new-ui/localizations/") >= 0) {
							if (out != null && new File_S(home + path2).length() > 0) {
								out.close();
								out = null;
							}
						}
						if (skip_update) {
							if (out != null)
								out.close();
							out = null;
							(new File_S(home + path2 + "_new")).delete();
						}

						if (out != null) {
							out.setLength(0);
							if (path2.indexOf("WebInterface") < 0)
								Common.updateOSXInfo(home + path2 + "_new");
						}
						// The entry's bytes are always consumed, even when out is null, so the
						// stream is positioned at the next entry.
						byte[] b = new byte[1024 * 1024];
						int bytes_read = 0;
						while (bytes_read >= 0) {
							bytes_read = zin.read(b);
							if (bytes_read > 0 && out != null) {
								out.write(b, 0, bytes_read);
							}
						}
						if (out != null) {
							out.close();
							(new File_S(home + path2 + "_new")).setLastModified(entry.getTime());
							Log.log("UPDATE", 0, "Updating:" + home + path2);
							if ((new File_S(home + path2 + "_new")).exists()) {
								(new File_S(home + path2)).delete();
								(new File_S(home + path2 + "_new")).renameTo(new File_S(home + path2));
								if (path2.indexOf("WebInterface") < 0)
									Common.updateOSXInfo(home + path2);
							}
						}

					}
				}
			}
			msg("Unzipping complete...");
			Common.updateOSXInfo(home + "WebInterface/", "-R");
		} catch (Exception e) {
			Log.log("SERVER", 0, "UPDATE FAILED!!!");
			Log.log("SERVER", 0, e);
			Log.log("SERVER", 0, "UPDATE FAILED!!!");
			error = e.toString();
		} finally {
			try {
				if (zin != null)
					zin.close();
			} catch (Exception ee) {
				Log.log("UPDATE", 0, ee);
			}
			try {
				if (out != null)
					out.close();
			} catch (Exception ee) {
				Log.log("UPDATE", 0, ee);
			}
		}

		return error.equals("");
	}

}
