package branevik.server;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;

import com.branevik.utils.pgp.PGPLib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * One upload: reads the bytes from data_sock until it ends and writes them
 * through the client of the target's VFS item from a start position. The
 * user's quota is kept: an upload that passes it stops in error. active2
 * holds streamOpenStatus (PENDING, OPEN, CLOSED) and active.
 */
public class STOR_handler implements Runnable {

	public Properties active2 = new Properties();
	public GenericClient c = null;
	public volatile boolean inError = false;
	public String stop_message = "";
	public Thread thisThread = null;
	public Socket data_sock = null;
	/** Whether names with a temporary extension (.filepart) may be uploaded as they are. */
	public boolean allowTempExtensions = true;

	SessionCrush thisSession = null;
	Properties item = null;
	String the_dir = "";
	long start_pos = 0;
	String thread_name = "STOR";

	public STOR_handler() {
		active2.put("active", "false");
		active2.put("streamOpenStatus", "STOPPED");
	}

	public void setThreadName(String name) {
		thread_name = name;
	}

	/** An upload path in one form: / separators, no empty or dot parts, NFC names. */
	public static String canonical_upload_path(String path) {
		String s = path.replace('\\', '/');
		while (s.indexOf("//") >= 0)
			s = s.replace("//", "/");
		return Common.normalize2(com.branevik.client.Common.dots(s));
	}

	/** Sets up the next run: item (with the target's url) for VFS path the_dir, from start_pos, from data_sock. */
	public void init(SessionCrush thisSession, Properties item, String the_dir, long start_pos, Socket data_sock) {
		this.thisSession = thisSession;
		this.item = item;
		this.the_dir = the_dir;
		this.start_pos = start_pos;
		this.data_sock = data_sock;
		inError = false;
		stop_message = "";
		active2.put("active", "true");
		active2.put("streamOpenStatus", "PENDING");
	}

	public void run() {
		thisThread = Thread.currentThread();
		thisThread.setName(thread_name);
		InputStream in = null;
		OutputStream out = null;
		final Exception[] pgp_error = new Exception[1];
		try {
			if (!allowTempExtensions && the_dir.endsWith(".filepart"))
				throw new Exception("Temporary file names (.filepart) are not accepted.");
			long quota = thisSession.get_quota(the_dir);
			c = thisSession.uVFS.getClient(item);
			out = c.upload(new VRL(item.getProperty("url")).getPath(), start_pos, true, true);
			// with the user's filePublicEncryptionKey or the VFS item's PGP upload settings the bytes go through an encrypting (or decrypting) thread to the file
			OutputStream to = out;
			Thread pgp = null;
			Properties vfs_pgp = privSettings(item.getProperty("privs", ""));
			if (!thisSession.SG("filePublicEncryptionKey").equals("") || vfs_pgp.getProperty("pgpEncryptUpload", "").equals("true") || vfs_pgp.getProperty("pgpDecryptUpload", "").equals("true")) {
				final PipedInputStream plain = new PipedInputStream(65536);
				final OutputStream stored = out;
				to = new PipedOutputStream(plain);
				pgp = new Thread(new Runnable() {
					public void run() {
						try {
							encrypt(plain, stored);
						} catch (Exception e) {
							pgp_error[0] = e;
						}
						try {
							plain.close();
						} catch (IOException e) {
						}
					}
				}, thread_name + " PGP");
				pgp.start();
			}
			in = data_sock.getInputStream();
			active2.put("streamOpenStatus", "OPEN");
			byte[] b = new byte[65536];
			int bytes_read = 0;
			long total = 0;
			while (!inError && (bytes_read = in.read(b)) >= 0) {
				total += bytes_read;
				if (quota != -12345 && total > quota * 1024)
					throw new Exception("Quota exceeded: " + quota + " KB left.");
				to.write(b, 0, bytes_read);
				thisSession.active();
			}
			if (pgp != null) {
				to.close();
				pgp.join();
				if (pgp_error[0] != null)
					throw pgp_error[0];
				if (thisSession.SG("hint_decrypted_size").equals("true"))
					out.write((":::BRANEVIK#" + total).getBytes("UTF8"));
			}
			out.close();
			out = null;
			thisSession.add_log_formatted(the_dir + " (" + total + " bytes)", "STOR");
			stat(total);
		} catch (Exception e) {
			// a failed PGP thread closes the pipe: its error is the cause, not "Pipe closed"
			if (pgp_error[0] != null)
				e = pgp_error[0];
			if (!inError || stop_message.equals("")) {
				inError = true;
				stop_message = "" + e.getMessage();
				thisSession.doErrorEvent(e, "STOR", the_dir);
				stat(0);
			}
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (Exception e) {
			}
			try {
				if (pgp_error[0] != null)
					c.delete(new VRL(item.getProperty("url")).getPath());
			} catch (Exception e) {
			}
			try {
				data_sock.close();
			} catch (Exception e) {
			}
			c = thisSession.uVFS.releaseClient(c);
			active2.put("streamOpenStatus", "CLOSED");
			active2.put("active", "false");
		}
	}

	/** Records the upload (failed when inError) in the stats log. */
	void stat(long size) {
		Properties p = new Properties();
		p.put("url", item.getProperty("url", ""));
		p.put("the_file_path", the_dir);
		p.put("the_file_name", Common.last(the_dir));
		p.put("the_file_size", "" + size);
		p.put("the_file_resume_loc", "" + start_pos);
		p.put("the_file_status", inError ? "FAILED" : "SUCCESS");
		p.put("the_file_error", stop_message);
		p.put("the_command", "STOR");
		branevik.db.statslog.StatsLog.item(thisSession, p, "UPLOAD");
	}

	/**
	 * Writes plain to stored as the VFS item's PGP upload settings say (decrypted
	 * with its private key or encrypted with its public key), else encrypted with
	 * the user's public key (and signed with encryption_sign).
	 */
	void encrypt(InputStream plain, OutputStream stored) throws Exception {
		PGPLib pgp = new PGPLib();
		boolean integrity = !ServerStatus.SG("pgp_integrity_protect").equals("false");
		Properties v = privSettings(item.getProperty("privs", ""));
		if (v.getProperty("pgpDecryptUpload", "").equals("true")) {
			pgp.decryptStream(plain, new FileInputStream(keyPath(v.getProperty("pgpPrivateKeyUploadPath", ""))), ServerStatus.thisObj.common_code.decode_pass(v.getProperty("pgpPrivateKeyUploadPassword", "")), stored);
			return;
		}
		if (v.getProperty("pgpEncryptUpload", "").equals("true")) {
			if (!v.getProperty("encryption_cypher_upload", "").equals(""))
				pgp.setCypher(v.getProperty("encryption_cypher_upload"));
			pgp.encryptStream(plain, Common.last(the_dir), new FileInputStream(keyPath(v.getProperty("pgpPublicKeyUploadPath", ""))), stored, v.getProperty("pgpAsciiUpload", "").equals("true"), integrity);
			return;
		}
		if (!thisSession.SG("encryption_cypher").equals(""))
			pgp.setCypher(thisSession.SG("encryption_cypher"));
		boolean ascii = thisSession.SG("file_encrypt_ascii").equals("true");
		InputStream key = new FileInputStream(keyPath(thisSession.SG("filePublicEncryptionKey")));
		try {
			if (thisSession.SG("encryption_sign").equals("true"))
				pgp.signAndEncryptStream(plain, Common.last(the_dir), new FileInputStream(keyPath(thisSession.SG("pgp_sign_private_key_path"))), keyPass(thisSession), key, stored, ascii, integrity);
			else
				pgp.encryptStream(plain, Common.last(the_dir), key, stored, ascii, integrity);
		} finally {
			key.close();
		}
	}

	/** The (key=value) settings among a VFS item's privileges, their parentheses unescaped. */
	public static Properties privSettings(String privs) {
		Properties p = new Properties();
		String[] parts = privs.split("\\)");
		for (int x = 0; x < parts.length; x++) {
			String priv = parts[x].startsWith("(") ? parts[x].substring(1) : parts[x];
			if (priv.indexOf("=") > 0)
				p.put(priv.substring(0, priv.indexOf("=")), priv.substring(priv.indexOf("=") + 1).replace("{parenthesis_left}", "(").replace("{parenthesis_right}", ")"));
		}
		return p;
	}

	/** A key file's local path, from a path or a file: URL. */
	static String keyPath(String key) {
		return key.toUpperCase().startsWith("FILE:") ? new VRL(key).getPath() : key;
	}

	/** The plain password of the user's private key (fileDecryptionKeyPass). */
	static String keyPass(SessionCrush thisSession) {
		return ServerStatus.thisObj.common_code.decode_pass(thisSession.SG("fileDecryptionKeyPass"));
	}

	/** Stops the upload in error. */
	public void kill() {
		inError = true;
		if (stop_message.equals(""))
			stop_message = "Upload stopped.";
		try {
			if (data_sock != null)
				data_sock.close();
		} catch (Exception e) {
		}
		if (thisThread != null)
			thisThread.interrupt();
	}

	/** Gives the handler back to its session's pool for the next upload. */
	public void freeStor() {
		if (thisSession == null)
			return;
		thisSession.stor_files_pool_used.remove(this);
		synchronized (thisSession.stor_files_pool_free) {
			if (thisSession.stor_files_pool_free.indexOf(this) < 0)
				thisSession.stor_files_pool_free.addElement(this);
		}
	}
}
