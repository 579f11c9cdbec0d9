/*
 * Runs an end-to-end check of a remote file system through one GenericClient. The client is built
 * from the "url" config entry. The scenario lists the path and creates a time-stamped test folder,
 * then optionally builds a nested folder tree with small uploads that are downloaded and compared.
 * It can also push big local files, rename items and delete everything it made. Most steps are
 * switched by do_<name> config entries, and all of them share the client field c and the log
 * Vector. Steps signal failure by throwing Exception; testAllScenario catches it, logs it and
 * tries to remove the test folder.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.HTTPClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

public class TestVFS extends TestBraneVik {

	/**
	 * The client every step uses; connect logs out of the previous one before replacing it.
	 */
	GenericClient c = null;
	/**
	 * Collects timestamped lines while instant_log is false and is also handed to Utils.clientFor,
	 * so the client's own messages can end up here.
	 */
	public Vector log = new Vector();
	public boolean instant_log = false;
	/**
	 * The folder delete gets 5 attempts with 1500 ms between them, so at most 4 waits (6 s) on top
	 * of the stat and re-clear calls.
	 */
	public final static int DELETE_TRIES = 5;
	public final static long DELETE_WAIT = 1500L;

	/**
	 * Connects and logs in at construction, so a bad url or login makes the constructor throw.
	 */
	public TestVFS(Properties p) throws Exception {
		super(p);

		VRL vrl = new VRL(config.getProperty("url", ""));
		connect(vrl);
	}

	/**
	 * Missing keys mean on; any value but exactly "true" means off, so do_list=TRUE switches
	 * listing off because the match is case-sensitive.
	 */
	public boolean does(String what) {
		return (config.getProperty("do_" + what, "true").equals("true"));
	}

	/**
	 * does(...) with one nuance - the config can cover renaming folders and
	 * files separately. A do_rename_folder or do_rename_file entry in config
	 * wins; without it, do_rename decides, and an explicit
	 * ignore_folder_rename means "do not rename folders".
	 */
	public boolean doesRename(boolean folder) {
		// Example: with do_rename=true, ignore_folder_rename=true and no do_rename_folder, folders
		// give false and files give true; test_vfs_ignore_folder_rename is only read when
		// ignore_folder_rename is absent.
		String key = folder ? "do_rename_folder" : "do_rename_file";
		if (config.containsKey(key)) {
			return (config.getProperty(key, "true").equals("true"));
		}
		if (!does("rename")) {
			return false;
		}
		if (folder && config.getProperty("ignore_folder_rename",
				config.getProperty("test_vfs_ignore_folder_rename", "false")).equals("true")) {
			return false;
		}
		return true;
	}

	/**
	 * Marks one step of the test scenario in the log.
	 */
	public void task(String name) {
		log("=== Task: " + name + " ===");
	}

	/**
	 * Errors are caught and logged here, not rethrown, so a caller sees a failed run only in the
	 * log.
	 */
	public void testAllScenario() throws Exception {

		// Stays empty until the folder name is built; the catch block uses the empty value to skip
		// cleanup when no test folder was planned.
		String base_path = "";
		try {
			// Read config
			VRL vrl = new VRL(config.getProperty("url", ""));

			task("Connect");
			log("Test VFS =" + vrl.safe());
			log("URL=" + vrl);

			connect(vrl);

			if (does("list")) {

				task("List the path");

				list(vrl.getPath(), true);

			}

			SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
			Date date = new Date();
			String base_name = TestNames.folder("Test", formatter.format(date));
			// The url path is joined directly to the name, so it must end with "/" for the test
			// folder to land inside it.
			base_path = vrl.getPath() + base_name + "/";

			task("Create the test folder");

			createFolder(base_path);

			if (does("stat")) {
				task("Stat");

				checkItemWithList(vrl.getPath(), base_name);
			}

			log(" Base folder created: " + base_path);

			if (does("list")) {

				task("Check the test folder is empty");

				Vector items = list(base_path, false);
				// A brand-new folder must list no items; anything found means the name clashed or
				// the server misreports.
				if (items.size() != 0) {
					throw new Exception("ERROR: Created folder is not empty! Path" + base_path);
				}
			}

			createFolderStructure(base_path);

			if (does("big")) {
				task("Big upload/download");

				testBigUploadDownload(base_path);
			}
			if (does("list")) {

				task("List the test folder");

				list(base_path, true);
			}

			log("------------------------------------------------------------------------------------------");
			log("Deconstruction. Delete test data.");

			if (!does("delete")) {
				log("\"Delete\" is switched off, leaving " + base_path + " on the server.");
			} else {
				
				task("Delete the test folder");
				
				delete_folder(base_path);
			}

			log("------------------------------------------------------------------------------------------");

		} catch (Exception e) {
			log(e);
			try {
				// Cleanup honours do_delete as well, so with delete switched off a failed run
				// leaves its data on the server for inspection.
				if (!base_path.equals("") && does("delete")) {
					//clean up your mess :)
					log("Remove test data. Delete base folder. Path= " + base_path);
					delete_folder(base_path);
				}
			} catch (Exception ee) {
				log(ee);
			}
		}
		
	}

	/**
	 * Lists the path, waits test_session_renewal_wait seconds (default 3600), then lists again, so
	 * the second listing shows whether the login session still works. Parse and client errors are
	 * logged, not rethrown.
	 */
	public void testCredentialSessionRenewal() throws Exception {

		try {
			VRL vrl = new VRL(config.getProperty("url", ""));

			log("Test VFS =" + vrl.safe());
			log("URL=" + vrl);

			connect(vrl);

			{

				Vector items = list(vrl.getPath(), true);

			}
			
			long loop = Long.parseLong(config.getProperty("test_session_renewal_wait", "3600"));
			
			task("Wait and list again");
			
			log("Wait " + loop + " sec.");
			
			// One-second sleeps let a stop request end the wait early. The minute message fires
			// whenever the remaining count is a multiple of 60: with 120 it logs at the start and
			// again after 60 s.
			while(loop > 0L && Start.isStopRequested() == false) {
				Thread.currentThread().sleep(1000);
				if(loop % 60L == 0L) {
					log("Waited 1 min.");
				}
				loop--;
			}
			
			{
				Vector items = list(vrl.getPath(), true);

			}
			
			log("------------------------------------------------------------------------------------------");


		} catch (Exception e) {
			log(e);
		}

	}

	private void connect(String url) throws Exception {
		// Common.getBaseUrl reduces the text to a base URL before the VRL is built.
		VRL vrl = new VRL(Common.getBaseUrl(url));

		connect(vrl);
	}

	private void connect(VRL vrl) throws Exception {
		if (c != null) {
			logout();
		}
		try {
			c = Utils.clientFor(vrl.toString(), "Test client: " + vrl.getHost() + vrl.getPath() + " ", log);

			// The configuration is set before login so the login already uses the merged timeouts
			// and client id.
			c.setConfigObj(getClientConfigs(vrl));

			c.login(vrl.getUsername(), vrl.getPassword(), "Test BraneVik ");
		} catch (Exception e) {
			log(e);
			throw e;
		}
	}

	/**
	 * Each listed item must carry a "name" property; the match is exact and case-sensitive.
	 */
	public void checkItemWithList(String parent_path, String name) throws Exception {
		Vector list = list(parent_path, false);
		boolean check = false;
		for (int x = 0; x < list.size(); x++) {
			Properties item = (Properties) list.get(x);
			if (item.getProperty("name").equals(name)) {
				check = true;
			}
		}
		if (!check) {
			log("Could not find item! Name=" + name + " In path=" + parent_path);

			// Show the listing that did not contain the name.
			list(parent_path, true);

			throw new Exception("ERROR: Failed item check! Name=" + name + " In path=" + parent_path);
		}
	}

	public Properties stat(String path) throws Exception {
		log("***************************** Stat of path: " + path);
		// Callers treat a null result as "path does not exist".
		Properties stat = c.stat(path);

		return stat;
	}

	public Vector list(String path, boolean log_items) throws Exception {
		log("List path: " + path);
		Vector items = new Vector();
		// c.list fills the Vector with one Properties per item; only "url" is read here, for
		// logging.
		c.list(path, items);

		if (log_items) {
			log("*****************************List of path: " + path);
			for (int x = 0; x < items.size(); x++) {
				Properties item = (Properties) items.get(x);
				log(new VRL(item.getProperty("url")).getPath());
			}
			log("*****************************");
		}
		return items;
	}

	public void createFolder(String path) throws Exception {

		log("Create folder: " + path);

		boolean result = c.makedirs(path);
		if (!result) {
			// refusalReason adds detail for HTTP clients; the folder is not retried beyond that.
			throw new Exception("ERROR: Could not create folder! Path: " + path + refusalReason(path));
		}

		log("Check base folder: " + path);
		// A short pause before stat gives the server time to show the new folder.
		Thread.currentThread().sleep(300);
		Properties base_fp = c.stat(path);
		if (base_fp == null) {
			throw new Exception("ERROR: Could not create folder! Path: " + path);
		}
	}

	/**
	 * When a folder cannot be made, asks an HTTPClient server once more to
	 * get its reply. A second attempt that is accepted means the first
	 * refusal was transient. Returns an empty text for other clients or on
	 * error.
	 */
	private String refusalReason(String path) {
		try {
			if (!(c instanceof HTTPClient)) {
				return "";
			}
			// An empty reply counts as the server accepting the second makedir.
			String message = ((HTTPClient) c).doAction("makedir", path, "").trim();
			if (message.equals("")) {
				return " (a second attempt was accepted, so the first refusal was transient)";
			}
			return " Server said: " + message;
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Deletes everything in path item by item, each by its own listed URL,
	 * going into sub folders first (at most 20 levels deep).
	 */
	void deleteContents(String path, int depth) throws Exception {
		// The top call is depth 0, so 21 levels (0 to 20) are cleared; anything deeper stops the
		// delete with an error.
		if (depth > 20) {
			throw new Exception("ERROR: Folder nested deeper than 20 levels, giving up: " + path);
		}

		Vector items = new Vector();
		c.list(path, items);
		for (int x = 0; x < items.size(); x++) {
			Properties item = (Properties) items.get(x);
			String item_path = new VRL(item.getProperty("url", "")).getPath();
			// Skips an entry for the listed folder itself; recursing into it would repeat the same
			// listing until the depth limit.
			if (item_path.equals("") || item_path.equals(path)) {
				continue;
			}
			// Only a type of "DIR" (any case) counts as a folder; a missing type is treated as a
			// file.
			boolean is_dir = item.getProperty("type", "FILE").equalsIgnoreCase("DIR");
			if (is_dir) {
				// Children go first so each folder is empty when its own delete is sent; the
				// trailing slash keeps folder paths in the same form as the base path.
				deleteContents(item_path.endsWith("/") ? item_path : item_path + "/", depth + 1);
			}

			log("Delete " + (is_dir ? "folder" : "file") + ": " + item_path);
			if (!c.delete(item_path)) {
				throw new Exception("ERROR: Could not delete " + (is_dir ? "folder" : "file") + "! Path: " + item_path);
			}
		}
	}

	public void delete_folder(String path) throws Exception {

		log("Delete folder: " + path);
		log("Check folder: " + path);
		Properties base_fp = c.stat(path);
		Thread.currentThread().sleep(300);
		if (base_fp == null) {
			throw new Exception("ERROR: Could not found folder! Path: " + path);
		}

		deleteContents(path, 0);

		boolean result = false;
		// Example: the first try (x=0) deletes at once. If it returns false, tries 2 to 5 each
		// wait 1500 ms, stop early when stat shows the folder gone, and clear leftovers before
		// deleting again.
		for (int x = 0; x < DELETE_TRIES && result != true; x++) {
			// The pause falls on retries only, so a delete that goes
			// through first time is not delayed.
			if (x > 0) {
				log("The folder is still there, trying again (" + (x + 1) + "/" + DELETE_TRIES + "): " + path);
				Thread.currentThread().sleep(DELETE_WAIT);

				// The folder may be gone already; then the job is done.
				if (c.stat(path) == null) {
					result = true;
					break;
				}
				// Remove whatever is still inside before trying again.
				deleteContents(path, 0);
			}
			result = c.delete(path);
		}
		if (!result) {
			throw new Exception("ERROR: Could not delete folder! Path: " + path);
		}

		log("Check base folder: " + path);
		// Waits 800 ms before the confirming stat so a slow server's listing can catch up.
		Thread.currentThread().sleep(800);
		base_fp = c.stat(path);
		if (base_fp != null) {
			throw new Exception("ERROR: Could not delete folder! Stat call found it. Path: " + path);
		}
	}

	public void upload(String path, InputStream input) throws Exception {
		log("Upload file: " + path);

		long start = System.currentTimeMillis();
		OutputStream out;
		try {
			// If the upload cannot be opened, the input stream is closed here, so the caller's
			// stream is closed on every path.
			out = c.upload(path, 0, true, true);
		} catch (Exception e) {
			input.close();
			throw e;
		}
		try{
			// Copies in 65535-byte chunks until read returns -1; a read of 0 bytes just loops
			// again.
			byte[] b = new byte[65535];
			int bytesRead = 0;
			while (bytesRead >= 0) {
				bytesRead = input.read(b);
				if (bytesRead >= 0) {
					out.write(b, 0, bytesRead);
				}
			}
			out.close();
			input.close();
		}catch(Exception e){
			if(out != null) {
				out.close();
			}
			if(input != null) {
				input.close();
			}
			
			log(e);
			throw e;
		}

		long end = System.currentTimeMillis();
		// Seconds are integer-divided, so 2500 ms logs as "2s".
		log("Time of upload only=" + (end - start) / 1000 + "s milis =" + (end - start) + "");

		// The time is taken before the 600 ms pause and then set as the file's modification time
		// through mdtm.
		Date d = new Date();
		Thread.currentThread().sleep(600);
		c.mdtm(path, d.getTime());

		log("Check uploaded file: " + path);
		Thread.currentThread().sleep(600);
		Properties file_stat = c.stat(path);
		if (file_stat == null) {
			throw new Exception("ERROR: Could not upload file! Path: " + path);
		}
	}

	public String download(String path, String download_path) throws Exception {
		log("Download file: " + path + " to " + download_path);
		// Two modes: an empty download_path returns the file's content as UTF-8 text, and any
		// other value writes the bytes to that local file and returns its path.
		if (download_path.equals("")) {

			StringBuilder sb = new StringBuilder();

			InputStream in = c.download(path, 0, -1, true);
			try{
				byte[] b = new byte[65535];
				int bytesRead = 0;
				while (bytesRead >= 0) {
					bytesRead = in.read(b);
					if (bytesRead >= 0) {
						sb.append(new String(b, 0, bytesRead, StandardCharsets.UTF_8));
					}
				}
				in.close();
			}catch(Exception e){
				if(in != null) {
					in.close();
				}
				// Read errors are logged, not rethrown; the partial text is returned and the
				// caller's comparison then fails.
				log(e);
			}

			download_path = sb.toString();
		} else {

			File f = new File(download_path);

			FileOutputStream fout = new FileOutputStream(f);

			long size;
			long start;
			InputStream in;
			try {
				Properties p = c.stat(path);
				// The expected size comes from stat before the transfer; a missing "size" counts
				// as 0.
				size = Long.parseLong(p.getProperty("size", "0"));

				start = System.currentTimeMillis();

				in = c.download(path, 0, -1, true);
			} catch (Exception e) {
				fout.close();
				throw e;
			}
			try{
				byte[] b = new byte[32768];
				int bytesRead = 0;
				while (bytesRead >= 0) {
					bytesRead = in.read(b);
					if (bytesRead >= 0) {
						fout.write(b, 0, bytesRead);
					}
				}
				in.close();
				fout.close();
			}catch(Exception e){
				if(in != null) {
					in.close();
				}
				if(fout != null) {
					fout.close();
				}
				// As in text mode, copy errors are only logged; the size check below turns a
				// truncated file into an exception.
				log(e);
			}

			long end = System.currentTimeMillis();
			log("Time of download= " + (end - start) / 1000 + "s milis =" + (end - start) + "");

			f = new File(download_path);
			if (!f.exists()) {
				throw new Exception("Could not download the file! File does not exist! Path=" + path + " Download path=" + download_path + "");
			} else if (f.length() != size) {
				throw new Exception("Could not download the file! File size mismatch! Path=" + path + " Download path=" + download_path + "");
			}

		}
		return download_path;
	}

	public void createFolderStructure(String base_path) throws Exception {

		// Returns at once when none of tree, upload, download or either rename is switched on.
		if (!does("tree") && !does("upload") && !does("download")
				&& !doesRename(true) && !doesRename(false)) {
			return;
		}

		log("----------------------------------------------------------------------------------------");
		log("Create Folder structure.");

		int level = 1;

		// With tree on, five nested folders Level1 to Level5 are made; uplevelN.txt goes in the
		// folder above LevelN, e.g. base/uplevel1.txt and base/Level1/uplevel2.txt. Without tree,
		// one pass uploads base/uplevel1.txt.
		int levels = does("tree") ? 5 : 1;

		String path = base_path;

		boolean uploaded_level1 = false;
		for (int x = 0; x < levels; x++) {
			String dir_name = "Level" + level;

			if (does("tree")) {

				task("Folder tree");

				log("Create sub folder. Level=" + level);

				createFolder(path + dir_name);

				if (does("stat")) {
					checkItemWithList(path, dir_name);
				}
			}

			String file_name = "uplevel" + level + ".txt";

			String data = "This is a test upload through BraneVik Test. Level " + level;

			if (does("upload")) {

				task("Upload");

				// Remove a file already at this path before uploading.
				Properties p = c.stat(path + file_name);
				if (p != null) {
					c.delete(path + file_name);
				}

				InputStream in = new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8));

				upload(path + file_name, in);

				if (level == 1) {
					uploaded_level1 = true;
				}

				if (does("download")) {

					task("Download");

					String download_data = download(path + file_name, "").trim();

					// Both sides are trimmed before the comparison, so only leading or trailing
					// whitespace differences are tolerated.
					if (!data.trim().equals(download_data)) {
						throw new Exception("Data mismatch! Uploaded data not equals with downloaded data! Path: " + path + file_name);
					}
				}

			}

			if (!does("tree")) {
				break;
			}

			path += dir_name + "/";
			level++;
		}

		// Renames only touch base/Level1 and base/uplevel1.txt. The folder exists only when tree
		// is on, and the file only when the level-1 upload ran.
		if (doesRename(true) || doesRename(false)) {

			level = 1;
			String dir_name = "Level" + level;
			String file_name = "uplevel" + level + ".txt";

			// rename_chars wins over test_vfs_rename_chars; the default "_ +=," checks a space and
			// punctuation in names.
			String rename_chars = config.getProperty("rename_chars",
					config.getProperty("test_vfs_rename_chars", "_ +=,"));

			if (does("tree") && doesRename(true)) {

				task("Rename a folder");

				testRename(base_path + dir_name, rename_chars);
			}

			if (uploaded_level1 && doesRename(false)) {

				task("Rename a file");

				testRename(base_path + file_name, rename_chars);
			}
		}

		log("----------------------------------------------------------------------------------------");
	}

	public void logout() throws Exception {
		try {
			// Logout errors are logged and swallowed, so connect can always go on to the new
			// client.
			c.logout();
		} catch (Exception e) {
			log("ERROR: Logout failed due to an error.");
			log(e);
		}
		log("Logged out.");
	}

	public void testRename(String path, String chars) throws Exception {

		log("Rename test. Rename from=" + path + " Rename special chars: " + chars);

		// The trailing slash is stripped so Common.last returns the item's own name.
		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		// Rename with the special chars appended, then rename back.
		String name = Common.last(path);

		// Example: ".../Level1" with "_ +=," becomes sibling "Level1_ +=,rename_test". Each rename
		// is checked by stat and by listing before it is renamed back.
		name += chars + "rename_test";

		c.rename(path, Common.all_but_last(path) + name);

		Properties file_stat = c.stat(Common.all_but_last(path) + name);

		if (file_stat == null) {
			throw new Exception("ERROR: Could not rename file! Path: " + path);
		}

		checkItemWithList(Common.all_but_last(path), name);

		log("Rename test. Rename from=" + Common.all_but_last(path) + name + " Rename to: " + path);

		c.rename(Common.all_but_last(path) + name, path);

		Properties file_stat2 = c.stat(path);

		if (file_stat2 == null) {
			throw new Exception("ERROR: Could not rename file! Path: " + Common.all_but_last(path) + name);
		}

		checkItemWithList(Common.all_but_last(path), Common.last(path));

	}

	public void testBigUploadDownload(String base_path) throws Exception {
		// No session suffix, and the uploaded and downloaded files are kept.
		testBigUploadDownload(base_path, "", false);
	}

	/**
	 * Uploads each regular, non-hidden file of the local upload folder into base_path, optionally
	 * filtered by big_files. Each is then downloaded to the download folder under its name plus a
	 * suffix and, when delete is true, removed on both sides.
	 */
	public void testBigUploadDownload(String base_path, String session_index, boolean delete) throws Exception {

		log("Test big upload/download.");

		File fu = new File(Utils.getUploadDir());
		fu.mkdirs();

		File[] files = fu.listFiles();

		// listFiles also returns null when the folder cannot be read, which skips the step the
		// same way.
		if (files == null || files.length == 0) {
			log("Warning: Upload folder is empty!(" + fu.getPath() + ") Skip big upload test.");
			return;
		}

		Vector wanted = picked();
		if (wanted != null) {
			log("Only the picked file(s) of the Upload folder take part: " + wanted);
		}

		File fd = new File(Utils.getDownloadDir());
		fd.mkdirs();

		SimpleDateFormat formatter = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		Date date = new Date();

		// Example: session "2" gives "_session_2_time_<timestamp>_" followed by
		// Common.makeBoundary(5), so repeated runs do not overwrite earlier downloads.
		String download_file_name = (session_index.equals("") ? "" : "_session_" + session_index) + "_time_" + formatter.format(date) + "_" + Common.makeBoundary(5);

		int used = 0;
		for (File f : files) {
			if (!f.isFile() || f.getName().startsWith(".")
					|| (wanted != null && !wanted.contains(f.getName()))) {
				continue;
			}

			used++;

			InputStream in = new FileInputStream(f);
			upload(base_path + f.getName(), in);

			Thread.currentThread().sleep(300);

			String dpath = fd.getPath();
			if (!dpath.endsWith("/")) {
				dpath += "/";
			}

			if (does("download")) {
				download(base_path + f.getName(), dpath + f.getName() + download_file_name);
			}

			Thread.currentThread().sleep(300);

			if (delete) {
				// The remote delete's result is not checked here; a leftover is removed later with
				// the base folder.
				c.delete(base_path + f.getName());

				if (new File_S(dpath + f.getName() + download_file_name).exists()) {
					new File_S(dpath + f.getName() + download_file_name).delete();
				}
			}

			Thread.currentThread().sleep(300);

		}

		if (used == 0) {
			// None of the picked files was in the Upload folder; warn, but
			// let the step pass.
			log("Warning: none of the Upload folder's files was picked for this step.");
		}

	}

	/**
	 * The file names listed in big_files, joined with a "|", or null when
	 * none are given.
	 */
	Vector picked() {
		// Example: "a.bin| |b.bin" gives [a.bin, b.bin]; a value of only "|" gives null, which
		// lets every file take part.
		String s = config.getProperty("big_files", "").trim();
		if (s.equals("")) {
			return null;
		}
		Vector v = new Vector();
		String[] names = s.split("\\|");
		for (int x = 0; x < names.length; x++) {
			if (!names[x].trim().equals("")) {
				v.addElement(names[x].trim());
			}
		}
		return v.size() == 0 ? null : v;
	}

	public void log(Exception e) {
		if (instant_log) {
			Log.msg(e);
		} else {
			// Adds one thread-name line, then one timestamped line per stack frame with class,
			// method and line number.
			StackTraceElement[] ste = e.getStackTrace();
			log.add(Thread.currentThread().getName() + "_:_" + e.toString());
			for (int x = 0; x < ste.length; x++) {
				synchronized (Log.class) {
					log.add("|_" + Log.logDateFormat.format(new Date()) + "_|" + ste[x].getClassName() + "." + ste[x].getMethodName() + "_:_" + ste[x].getLineNumber());
				}

			}
		}
	}

	public void log(String s) {
		if (instant_log) {
			Log.msg(s);
		} else {
			// The timestamp is formatted and the line added under the Log class lock.
			synchronized (Log.class) {
				log.add("|_" + Log.logDateFormat.format(new Date()) + "_|" + s);
			}
		}
	}

	public Properties getClientConfigs(VRL vrl) {
		// Precedence: the VRL's own config if it has entries, else Utils defaults. A missing
		// clientid is then filled in, and the keys of connection_settings are merged in.
		Properties p = new Properties();
		p.put("clientid", "Test BraneVik client");

		if (vrl.getConfig() != null && vrl.getConfig().size() > 0) {
			p = vrl.getConfig();
		} else {
			p = Utils.getDefaultClientConfigs(vrl);
		}
		if (!p.containsKey("clientid")) {
			p.put("clientid", "Test BraneVik client");
		}

		if (config.containsKey("connection_settings")) {
			Properties conn_settings = (Properties) config.get("connection_settings");
			if (conn_settings.size() > 0) {
				// p has priority
				Common.putAllSafe(conn_settings, p);
				// The config's own connection_settings object becomes the result, so the defaults
				// below are also written into that shared Properties.
				p = conn_settings;
			}
		}

		// Each timeout falls back to 20000 only when no source set it.
		if (!p.containsKey("timout")) {
			p.put("timout", "20000");
		}
		if (!p.containsKey("write_timeout")) {
			p.put("write_timeout", "20000");
		}
		if (!p.containsKey("read_timeout")) {
			p.put("read_timeout", "20000");
		}
		return p;
	}

}
