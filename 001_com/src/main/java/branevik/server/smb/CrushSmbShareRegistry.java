/*
 * Exposes one SMB share, named from server settings, to any principal that resolves to a logged-in
 * session that has a user and a VFS. The constructor fixes the share name and the read-only and
 * encryption flags once. Both lookup and list resolve the principal through session() and then
 * have def() build a new share definition whose file system is created on demand for that session.
 */
package branevik.server.smb;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import net.garnolia.server.auth.SmbPrincipal;
import net.garnolia.server.share.SmbFileSystem;
import net.garnolia.server.share.SmbShareDef;
import net.garnolia.server.share.SmbShareRegistry;

public class CrushSmbShareRegistry implements SmbShareRegistry {

	public static final String DEFAULT_SHARE_NAME = "BraneVik";

	public SessionCrush thisSession = null;
	public Properties server_item = null;
	public String shareName = DEFAULT_SHARE_NAME;

	private boolean read_only = false;
	private boolean require_encryption = false;

	public CrushSmbShareRegistry(Properties server_item) {
		this(null, server_item);
	}

	public CrushSmbShareRegistry(SessionCrush thisSession, Properties server_item) {
		this.thisSession = thisSession;
		this.server_item = (server_item == null ? new Properties() : server_item);
		// Name precedence: a non-blank smb_share_name wins, otherwise the first entry of the comma
		// list smb_shares is used, so "a,b" gives "a"; cleanShareName then maps blank to the
		// default.
		String name = this.server_item.getProperty("smb_share_name", "");
		if (name.trim().equals("")) {
			name = this.server_item.getProperty("smb_shares", "");
			if (name.indexOf(",") >= 0)
				name = name.substring(0, name.indexOf(","));
		}
		shareName = cleanShareName(name);

		// Only the text "true", in any case, turns a flag on; a missing or other value leaves it
		// off.
		read_only = this.server_item.getProperty("smb_read_only", "false").equalsIgnoreCase("true");
		require_encryption = this.server_item.getProperty("smb_require_encryption", "false").equalsIgnoreCase("true");
	}

	public SmbShareDef lookup(String name, SmbPrincipal principal) {
		// The match ignores case; a null or different name gets null, just as an unauthorized
		// principal does.
		if (name != null && name.equalsIgnoreCase(shareName)) {
			SessionCrush session = session(principal);
			if (session == null)
				return null;
			return def(session);
		}
		return null;
	}

	/**
	 * Returns an empty list or a list with the one share, never more.
	 */
	public List<SmbShareDef> list(SmbPrincipal principal) {
		ArrayList<SmbShareDef> out = new ArrayList<SmbShareDef>();
		SessionCrush session = session(principal);
		if (session != null)
			out.add(def(session));
		return out;
	}

	/**
	 * Returns null for an unauthenticated principal, a session without a user or VFS, a session
	 * not logged in, or any exception, which is logged.
	 */
	private SessionCrush session(SmbPrincipal principal) {
		try {
			if (principal == null || !principal.isAuthenticated())
				return null;
			// A session given to the constructor serves every principal; only without one is the
			// principal authorized on its own.
			SessionCrush s = thisSession;
			if (s == null)
				s = ServerSessionSMB.authorize(principal);
			if (s == null || s.user == null || s.uVFS == null)
				return null;
			if (s.uiBG("user_logged_in"))
				return s;
			return null;
		} catch (Exception e) {
			Log.log("SMB_SERVER", 1, e);
			return null;
		}
	}

	private SmbShareDef def(final SessionCrush session) {
		final String name = shareName;
		// Each get() builds a new CrushSmbFileSystem bound to this session, so no file system
		// exists until the SMB layer asks for it.
		SmbShareDef d = new SmbShareDef(name, new Supplier<SmbFileSystem>() {
			public SmbFileSystem get() {
				return new CrushSmbFileSystem(session, name);
			}
		});
		String user = "";
		try {
			user = session.uiSG("user_name");
		} catch (Exception e) {
			user = "";
		}
		// User "bob" gives the comment "BraneVik - bob"; a blank name or a failed lookup gives
		// just "BraneVik".
		d.comment(DEFAULT_SHARE_NAME + (user.equals("") ? "" : " - " + user));
		d.readOnly(read_only);
		d.encryptionRequired(require_encryption);
		return d;
	}

	public static String cleanShareName(String name) {
		if (name == null)
			return DEFAULT_SHARE_NAME;
		String n = name.trim();
		if (n.equals(""))
			return DEFAULT_SHARE_NAME;
		StringBuffer sb = new StringBuffer();
		// replace control characters and characters not allowed in share names, max 80 chars
		for (int x = 0; x < n.length() && sb.length() < 80; x++) {
			char c = n.charAt(x);
			if (c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0)
				c = '_';
			sb.append(c);
		}
		if (sb.length() == 0)
			return DEFAULT_SHARE_NAME;
		return sb.toString();
	}

}
