package branevik.server;

import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.handlers.Common;
import branevik.handlers.Log;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A user's virtual file system: the VFS items (a name and a URL each, file://
 * by default) appear as the folders of the root "/", and a path below one of
 * them is that URL plus the rest of the path. Permissions are kept per VFS
 * path; a path takes those of the longest permission path it starts with.
 */
public class VFS {

	/** The VFS items: Properties with name and url. */
	Vector homes = new Vector();

	/** VFS path ("/", "/HOME/"...) to its privileges ("(read)(write)(view)..."). */
	Properties permissions = new Properties();

	/** Clients handed out by getClient and not released yet. */
	Vector clients = new Vector();

	public VFS(Vector homes, Properties permissions) {
		this.homes = homes;
		this.permissions = permissions;
	}

	/** A copy of the permissions: VFS path to privileges. */
	public Properties getCombinedPermissions() {
		return (Properties) permissions.clone();
	}

	/** The privileges of a VFS path. */
	public String getPrivs(String path) {
		String key = getPrivPath(path, false, false);
		return key == null ? "" : permissions.getProperty(key, "");
	}

	/**
	 * The permission path that governs path (the longest one it starts with,
	 * ignoring case), or with index the number of the VFS item path is in.
	 * With exact only a permission path equal to path counts.
	 */
	public String getPrivPath(String path, boolean index, boolean exact) {
		if (index)
			return "" + homeIndex(path);
		String p = path.endsWith("/") ? path : path + "/";
		String best = null;
		Enumeration keys = permissions.keys();
		while (keys.hasMoreElements()) {
			String key = keys.nextElement().toString();
			String k = key.endsWith("/") ? key : key + "/";
			if (exact ? p.equalsIgnoreCase(k) : p.toUpperCase().startsWith(k.toUpperCase())) {
				if (best == null || k.length() > best.length())
					best = key;
			}
		}
		return best;
	}

	/** The first name of a VFS path ("/home/a/b" gives "home"). */
	static String homeName(String path) {
		String p = path.startsWith("/") ? path.substring(1) : path;
		return p.indexOf('/') >= 0 ? p.substring(0, p.indexOf('/')) : p;
	}

	int homeIndex(String path) {
		String name = homeName(path);
		for (int x = 0; x < homes.size(); x++) {
			if (((Properties) homes.elementAt(x)).getProperty("name", "").equalsIgnoreCase(name))
				return x;
		}
		return -1;
	}

	/** The URL of a VFS path, or null when its first name is no VFS item. */
	String urlOf(String path, int index) {
		if (index < 0)
			index = homeIndex(path);
		if (index < 0 || index >= homes.size())
			return null;
		String url = ((Properties) homes.elementAt(index)).getProperty("url", "");
		if (!url.endsWith("/"))
			url += "/";
		String p = path.startsWith("/") ? path.substring(1) : path;
		String rest = p.indexOf('/') >= 0 ? p.substring(p.indexOf('/') + 1) : "";
		return url + rest;
	}

	/** The root: a virtual folder that holds the VFS items. */
	Properties rootItem() {
		Properties item = new Properties();
		item.put("name", "/");
		item.put("type", "DIR");
		item.put("url", "virtual:///");
		item.put("size", "0");
		item.put("modified", "0");
		item.put("root_dir", "");
		item.put("privs", getPrivs("/"));
		return item;
	}

	public Properties get_item(String path) throws Exception {
		return get_item(path, -1, false);
	}

	/** The item of an existing VFS path (name, type, size, modified, url, privs, root_dir), or null. */
	public Properties get_item(String path, int index, boolean flag) throws Exception {
		if (path.equals("") || path.equals("/"))
			return rootItem();
		String url = urlOf(path, index);
		if (url == null)
			return null;
		GenericClient c = getClient(url);
		try {
			Properties stat = c.stat(new VRL(url).getPath());
			if (stat == null)
				return null;
			return fix(stat, path);
		} finally {
			releaseClient(c);
		}
	}

	/**
	 * The item a path would have, taken from its parent folder: its url is that
	 * of the path. Null when the parent does not exist.
	 */
	public Properties get_item_parent(String path) throws Exception {
		return get_item_parent(path, -1, false);
	}

	public Properties get_item_parent(String path, int index, boolean flag) throws Exception {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		Properties parent = get_item(Common.all_but_last(p), index, flag);
		if (parent == null || homeName(p).equals(""))
			return null;
		String url = urlOf(p, index);
		if (url == null)
			return null;
		Properties item = (Properties) parent.clone();
		item.put("url", url);
		item.put("name", Common.last(p));
		item.put("root_dir", Common.all_but_last(p));
		item.put("privs", getPrivs(p));
		return item;
	}

	/** Fills list with the items of the folder path; the root lists the VFS items. */
	public void getListing(Vector list, String path) throws Exception {
		String dir = path.endsWith("/") ? path : path + "/";
		if (dir.equals("/")) {
			for (int x = 0; x < homes.size(); x++) {
				Properties item = get_item("/" + ((Properties) homes.elementAt(x)).getProperty("name", "") + "/");
				if (item != null)
					list.addElement(item);
			}
			return;
		}
		String url = urlOf(dir, -1);
		if (url == null)
			return;
		GenericClient c = getClient(url);
		try {
			Vector v = new Vector();
			c.list(new VRL(url).getPath(), v);
			for (int x = 0; x < v.size(); x++) {
				Properties item = (Properties) v.elementAt(x);
				list.addElement(fix(item, dir + item.getProperty("name", "")));
			}
		} finally {
			releaseClient(c);
		}
	}

	/** Gives a client item its VFS name, folder and privileges. */
	Properties fix(Properties item, String path) {
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		item.put("name", Common.last(p));
		item.put("root_dir", Common.all_but_last(p));
		item.put("privs", getPrivs(p));
		return item;
	}

	/** A logged in client for an item's URL; give it back with releaseClient. */
	public GenericClient getClient(Properties item) throws Exception {
		return getClient(item.getProperty("url", ""));
	}

	GenericClient getClient(String url) throws Exception {
		GenericClient c = Common.getClient(Common.getBaseUrl(url), "VFS:", new Vector());
		if (c == null)
			throw new Exception("No client for " + new VRL(url).safe());
		VRL vrl = new VRL(url);
		c.login(vrl.getUsername(), vrl.getPassword(), null);
		clients.addElement(c);
		return c;
	}

	/** Logs a client out and returns null, for the caller's variable. */
	public GenericClient releaseClient(GenericClient c) {
		if (c == null)
			return null;
		clients.remove(c);
		try {
			c.logout();
		} catch (Exception e) {
			Log.log("SERVER", 2, e);
		}
		return null;
	}

	/** Forgets what was looked up; items are read anew on each call, so nothing is kept. */
	public void reset() {
	}

	/** Closes the clients still out. */
	public void disconnect() {
		while (clients.size() > 0)
			releaseClient((GenericClient) clients.elementAt(0));
	}

	/** Lets go of the items and permissions. */
	public void free() {
		disconnect();
		homes = new Vector();
		permissions = new Properties();
	}
}
