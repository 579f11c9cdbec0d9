package branevik.server;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;

import com.branevik.utils.pgp.PGPLib;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * One download: reads a VFS item through its client from a start position
 * and writes the bytes to data_sock. active2 holds streamOpenStatus
 * (PENDING, OPEN, CLOSED) and active (true while it runs).
 */
public class RETR_handler implements Runnable {

	public Properties active2 = new Properties();
	public GenericClient c = null;
	public volatile boolean inError = false;
	public String stop_message = "";
	public Thread thisThread = null;
	public Socket data_sock = null;

	SessionCrush thisSession = null;
	Properties item = null;
	long start_pos = 0;
	String thread_name = "RETR";

	public RETR_handler() {
		active2.put("active", "false");
		active2.put("streamOpenStatus", "STOPPED");
	}

	public void setThreadName(String name) {
		thread_name = name;
	}

	/** Sets up the next run: the item of path in the session's VFS, from start_pos, to data_sock. */
	public void init(SessionCrush thisSession, Properties item, long start_pos, Socket data_sock) {
		this.thisSession = thisSession;
		this.item = item;
		this.start_pos = start_pos;
		this.data_sock = data_sock;
		active2.put("active", "true");
		active2.put("streamOpenStatus", "PENDING");
	}

	/** Whether a download of item goes through PGP (the user's fileDecryptionKey or the item's PGP download settings), and so is not of the stored size. */
	public static boolean decrypts(SessionCrush thisSession, Properties item) {
		Properties v = STOR_handler.privSettings(item.getProperty("privs", ""));
		return !thisSession.SG("fileDecryptionKey").equals("") || v.getProperty("pgpEncryptDownload", "").equals("true") || v.getProperty("pgpDecryptDownload", "").equals("true");
	}

	/** Records the download (failed when inError) in the stats log. */
	void stat() {
		Properties p = new Properties();
		p.put("url", item.getProperty("url", ""));
		p.put("the_file_path", item.getProperty("root_dir", "") + item.getProperty("name", ""));
		p.put("the_file_name", item.getProperty("name", ""));
		p.put("the_file_size", item.getProperty("size", ""));
		p.put("the_file_resume_loc", "" + start_pos);
		p.put("the_file_status", inError ? "FAILED" : "SUCCESS");
		p.put("the_file_error", stop_message);
		p.put("the_command", "RETR");
		branevik.db.statslog.StatsLog.item(thisSession, p, "DOWNLOAD");
	}

	public void run() {
		thisThread = Thread.currentThread();
		thisThread.setName(thread_name);
		InputStream in = null;
		OutputStream out = null;
		try {
			c = thisSession.uVFS.getClient(item);
			boolean decrypt = decrypts(thisSession, item);
			in = c.download(new VRL(item.getProperty("url")).getPath(), decrypt ? 0 : start_pos, -1, true);
			out = data_sock.getOutputStream();
			active2.put("streamOpenStatus", "OPEN");
			Properties v = STOR_handler.privSettings(item.getProperty("privs", ""));
			if (v.getProperty("pgpEncryptDownload", "").equals("true"))
				new PGPLib().encryptStream(in, Common.last(item.getProperty("url")), new FileInputStream(STOR_handler.keyPath(v.getProperty("pgpPublicKeyDownloadPath", ""))), out, v.getProperty("pgpAsciiDownload", "").equals("true"), !ServerStatus.SG("pgp_integrity_protect").equals("false"));
			else if (v.getProperty("pgpDecryptDownload", "").equals("true"))
				new PGPLib().decryptStream(in, new FileInputStream(STOR_handler.keyPath(v.getProperty("pgpPrivateKeyDownloadPath", ""))), ServerStatus.thisObj.common_code.decode_pass(v.getProperty("pgpPrivateKeyDownloadPassword", "")), out);
			else if (decrypt) {
				InputStream key = new FileInputStream(STOR_handler.keyPath(thisSession.SG("fileDecryptionKey")));
				try {
					new PGPLib().decryptStream(in, key, STOR_handler.keyPass(thisSession), out);
				} finally {
					key.close();
				}
			}
			byte[] b = new byte[65536];
			int bytes_read = 0;
			while (!decrypt && (bytes_read = in.read(b)) >= 0 && !inError) {
				out.write(b, 0, bytes_read);
				thisSession.active();
			}
			out.flush();
		} catch (Exception e) {
			if (!inError) {
				inError = true;
				stop_message = "" + e.getMessage();
				thisSession.doErrorEvent(e, "RETR", item.getProperty("url", ""));
			}
		} finally {
			stat();
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
			try {
				data_sock.close();
			} catch (Exception e) {
			}
			c = thisSession.uVFS.releaseClient(c);
			active2.put("streamOpenStatus", "CLOSED");
			active2.put("active", "false");
			thisSession.retr_files_pool_used.remove(this);
			synchronized (thisSession.retr_files_pool_free) {
				if (thisSession.retr_files_pool_free.indexOf(this) < 0)
					thisSession.retr_files_pool_free.addElement(this);
			}
		}
	}
}
