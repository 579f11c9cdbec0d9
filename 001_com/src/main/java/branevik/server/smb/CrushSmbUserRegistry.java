/*
 * Maps SMB logon names to user records and supplies the 16-byte NT hash that NTLM checks against.
 * Names are trimmed and case-folded by global settings, then looked up in the linked server group.
 * ntHash takes the hash directly from an "MD4:" password, computes it from a password that decodes
 * to plain text, or reads it from the md4_hashes map when the stored form is one-way. Every
 * failure returns null, and account problems produce per-user warnings that are limited by warn.
 */
package branevik.server.smb;

import com.branevik.client.Base64;

import branevik.handlers.DesEncrypter;
import branevik.handlers.Log;
import branevik.handlers.UserTools;
import branevik.server.ServerStatus;

import java.util.Arrays;
import java.util.Properties;

import net.garnolia.client.crypto.Md4;
import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.auth.SmbUserRegistry;

public class CrushSmbUserRegistry implements SmbUserRegistry {

	public Properties server_item = null;
	public String serverGroup = "";

	private boolean allow_guest = false;
	private boolean allow_anonymous = false;

	private Properties warned = new Properties();

	public CrushSmbUserRegistry(Properties server_item) {
		this.server_item = (server_item == null ? new Properties() : server_item);
		serverGroup = this.server_item.getProperty("linkedServer", "");

		allow_guest = this.server_item.getProperty("smb_allow_guest", "false").equalsIgnoreCase("true");
		allow_anonymous = this.server_item.getProperty("smb_allow_anonymous", "false").equalsIgnoreCase("true");
	}

	public String canonicalUsername(String username) {
		if (username == null)
			return "";
		String u = username.trim();
		// When both settings are on, lowercasing runs last and wins.
		if (ServerStatus.BG("username_uppercase"))
			u = u.toUpperCase();
		if (ServerStatus.BG("lowercase_usernames"))
			u = u.toLowerCase();
		return u;
	}

	public Properties lookupUser(String username) {
		if (username == null || username.equals(""))
			return null;
		try {
			return UserTools.ut.getUser(serverGroup, username, true);
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return null;
		}
	}

	/**
	 * Returns null whenever no 16-byte hash can be produced, so the logon cannot succeed.
	 */
	public byte[] ntHash(String domain, String username) {
		String user = canonicalUsername(username);
		if (user.equals(""))
			return null;
		Properties u = lookupUser(user);
		if (u == null)
			return null;

		String stored = u.getProperty("password", "");
		if (stored.equals(""))
		 {
			warn(user, "SMB: user '" + user + "' has no stored password, so no NT hash can be derived.  SMB logon is not possible for this account.");
			return null;
		}

		byte[] cleartext = null;
		try {
			// The prefix check ignores case; the rest is the Base64 hash itself, and its length is
			// still checked.
			if (stored.toUpperCase().startsWith("MD4:"))
				return sixteenBytes(user, Base64.decode(stored.substring("MD4:".length())));

			String plain = ServerStatus.thisObj.common_code.decode_pass(stored);
			// An empty result or one that is still hashed means the plain password cannot be
			// recovered, so the sidecar map is the only source left.
			if (plain == null || plain.equals("") || DesEncrypter.isHashed(plain)) {
				byte[] sidecar = fromSidecar(user);
				if (sidecar != null)
					return sidecar;
				warn(user, "SMB: user '" + user + "' stores its password in a one-way format (" + hashKind(stored) +
						") and no md4_hashes entry exists.  NTLM needs MD4(UTF-16LE(password)), which a one-way hash cannot provide, so SMB logon is IMPOSSIBLE for this account until its password is stored with password_encryption=DES or MD4.  This is NOT a wrong-password failure.");
				return null;
			}

			// NT hash is MD4 over the UTF-16LE password bytes
			cleartext = plain.getBytes("UnicodeLittleUnmarked");
			return sixteenBytes(user, Md4.hash(cleartext));
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return null;
		} finally {
			// The UTF-16 bytes are zeroed on both the success path and the exception path.
			if (cleartext != null)
				Arrays.fill(cleartext, (byte) 0);
		}
	}

	public SmbPrincipal principal(String domain, String username) {
		String user = canonicalUsername(username);
		if (user.equals(""))
			return null;
		Properties u = lookupUser(user);
		if (u == null)
			return null;
		// Only confirms the user exists; no password is checked here. A null domain becomes "".
		return SmbPrincipal.authenticated(domain == null ? "" : domain, user);
	}

	public boolean allowAnonymous() {
		return allow_anonymous;
	}

	public boolean allowGuest() {
		return allow_guest;
	}

	private byte[] fromSidecar(String user) {
		try {
			Properties md4_hashes = (Properties) ServerStatus.server_info.get("md4_hashes");
			if (md4_hashes == null)
				return null;
			// The map key is the username passed through encode_pass with MD4, minus the "MD4:"
			// prefix, not the plain name.
			String key = ServerStatus.thisObj.common_code.encode_pass(user, "MD4", "").substring("MD4:".length());
			String val = md4_hashes.getProperty(key, "");
			if (val.equals(""))
				return null;
			return sixteenBytes(user, Base64.decode(val));
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return null;
		}
	}

	/**
	 * Anything other than exactly 16 bytes, null included, is rejected with a warning.
	 */
	private byte[] sixteenBytes(String user, byte[] b) {
		if (b != null && b.length == 16)
			return b;
		warn(user, "SMB: the stored NT hash for user '" + user + "' is " +
				(b == null ? "missing" : b.length + " bytes") +
				" rather than 16 bytes.  SMB logon is not possible for this account.");
		return null;
	}

	/**
	 * "SHA512:xyz" gives "SHA512"; the colon must fall at index 1 to 19, otherwise a generic label
	 * is used.
	 */
	private String hashKind(String stored) {
		int i = stored.indexOf(":");
		if (i > 0 && i < 20)
			return stored.substring(0, i);
		return "non-reversible";
	}

	// logs a message at most once every 10 minutes per user
	private void warn(String user, String message) {
		try {
			long now = System.currentTimeMillis();
			synchronized (warned) {
				long last = 0;
				try {
					last = Long.parseLong(warned.getProperty(user, "0"));
				} catch (Exception e) {
					last = 0;
				}
				// A repeat warning for the same user within 600000 ms is dropped.
				if (now - last < 10L * 60L * 1000L)
					return;
				// Past 5000 tracked users the whole map is cleared, which restarts the limit for
				// everyone.
				if (warned.size() > 5000)
					warned.clear();
				warned.put(user, "" + now);
			}
			Log.log("SERVER", 0, message);
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
		}
	}

}
