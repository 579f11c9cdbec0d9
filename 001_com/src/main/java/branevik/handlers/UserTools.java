package branevik.handlers;

import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.xml.XmlStreamHandler;

import branevik.server.VFS;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

/**
 * The user store: under the users folder (the branevik.users property, else
 * ./users/) one folder per server group, in it one folder per user with
 * user.XML (the user's settings) and VFS.XML (items: a Vector of name and url;
 * permissions: a Vector of path and privs). A user named "default" in a group
 * gives the settings its other users do not set themselves. A VFS item whose
 * url is a relative path (no scheme such as FILE:, no leading /) is a home folder the server keeps under its
 * branevik.home folder, and makes when it is missing.
 */
public class UserTools {

	public static UserTools ut = new UserTools();

	/** Tokens that stand for any password between linked servers (the DMZ). */
	public static Vector anyPassTokens = new Vector();
	static {
		anyPassTokens.addElement(Common.makeBoundary(32));
	}

	public static String users_path() {
		String path = System.getProperty("branevik.users", "./users/").replace('\\', '/');
		return path.endsWith("/") ? path : path + "/";
	}

	/** The folder of a user in a group, found without regard to case; null when there is none. */
	static File_S userFolder(String serverGroup, String username) {
		if (Common.isUnsafeUsername(serverGroup) || Common.isUnsafeUsername(username))
			return null;
		File_S group = new File_S(users_path() + serverGroup);
		String[] names = group.list();
		if (names == null)
			return null;
		for (int x = 0; x < names.length; x++) {
			if (Common.usernameMatches(names[x], username) && new File(group, names[x] + "/user.XML").exists())
				return new File_S(group, names[x]);
		}
		return null;
	}

	static Object read(File f) {
		if (!f.exists())
			return null;
		try {
			return XmlStreamHandler.readXMLObject(f.toURI().toURL());
		} catch (Exception e) {
			Log.log("USER", 1, e);
			return null;
		}
	}

	public Properties getUser(String serverGroup, String username, boolean flatten) {
		return getUser(serverGroup, username, flatten, true);
	}

	/**
	 * A user's settings with "username" set to its stored name, or null when
	 * the group has no such user. With flatten the group's default user fills in
	 * what the user does not set. With log a missing user is logged.
	 */
	public Properties getUser(String serverGroup, String username, boolean flatten, boolean log) {
		File_S folder = userFolder(serverGroup, username);
		Object o = folder == null ? null : read(new File(folder, "user.XML"));
		if (!(o instanceof Properties)) {
			if (log)
				Log.log("USER", 2, "No user " + username + " in group " + serverGroup + ".");
			return null;
		}
		Properties user = new Properties();
		if (flatten && !folder.getName().equalsIgnoreCase("default")) {
			Properties default_user = getUser(serverGroup, "default", false, false);
			if (default_user != null)
				user.putAll(default_user);
		}
		user.putAll((Properties) o);
		user.put("username", folder.getName());
		return user;
	}

	/** Writes a user's settings back to its user.XML. */
	public void writeUser(String serverGroup, String username, Properties user) throws Exception {
		File_S folder = userFolder(serverGroup, username);
		if (folder == null)
			throw new Exception("No user " + username + " in group " + serverGroup + ".");
		String error = XmlStreamHandler.writeXMLObject(new File_B(new File(folder, "user.XML").getPath()), user, "user");
		if (!error.equals(""))
			throw new Exception(error);
	}

	/** The user's VFS; its relative home folders are made when missing. Null when the group has no such user. */
	public VFS getVFS(String serverGroup, String username) {
		File_S folder = userFolder(serverGroup, username);
		if (folder == null)
			return null;
		Object o = read(new File(folder, "VFS.XML"));
		Properties vfs = o instanceof Properties ? (Properties) o : new Properties();
		Vector homes = new Vector();
		if (vfs.get("items") instanceof Vector) {
			Vector items = (Vector) vfs.get("items");
			for (int x = 0; x < items.size(); x++) {
				Properties item = (Properties) ((Properties) items.elementAt(x)).clone();
				String url = item.getProperty("url", "");
				if (!url.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*:.*") && !url.startsWith("/")) {
					File_S home = new File_S(System.getProperty("branevik.home", "./") + url);
					home.mkdirs();
					String path = home.getAbsoluteFile().toPath().normalize().toString().replace('\\', '/');
					item.put("url", "file://" + (path.startsWith("/") ? "" : "/") + path + "/");
				} else if (url.matches("(?is)file:/[^/].*")) {
					// FILE:/abs/ is the folder /abs/
					item.put("url", "file://" + url.substring(5));
				}
				homes.addElement(item);
			}
		}
		Properties permissions = new Properties();
		if (vfs.get("permissions") instanceof Vector) {
			Vector v = (Vector) vfs.get("permissions");
			for (int x = 0; x < v.size(); x++) {
				Properties p = (Properties) v.elementAt(x);
				permissions.put(p.getProperty("path", "/"), p.getProperty("privs", ""));
			}
		}
		return new VFS(homes, permissions);
	}

	/** The key a job is known by in reports: its path below the jobs folder, with / separators and no outer slashes, in upper case. */
	public static String normalizeJobKey(String job_path) {
		String s = job_path.replace('\\', '/');
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s.toUpperCase();
	}

	/** Fills list with the names of a group's users, sorted. */
	public static void refreshUserList(String serverGroup, Vector list) {
		if (Common.isUnsafeUsername(serverGroup))
			return;
		String[] names = new File_S(users_path() + serverGroup).list();
		if (names == null)
			return;
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
		for (int x = 0; x < names.length; x++) {
			if (new File(users_path() + serverGroup + "/" + names[x] + "/user.XML").exists())
				list.addElement(names[x]);
		}
	}
}
