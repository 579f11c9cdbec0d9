/*
 * A logged-in web-interface session of an administrator: the admin commands of
 * WebInterface/function/ on users, server settings and the server's own folders,
 * sent like the user commands of UserWebCommands (cookie and c2f from config).
 */
package com.branevik.test;

import com.branevik.client.Common;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

public class AdminUser extends UserWebCommands {

	public AdminUser(Properties config) throws Exception {
		super(config);
	}

	/** Logs in, then checks the account is an admin of site (a role such as "(CONNECT)" or "(USER_ADMIN)"). */
	public String login(String site) throws Exception {
		String result = login();
		String user_site = user_info == null ? "" : user_info.getProperty("site", "");
		if (user_site.indexOf("(CONNECT)") < 0 && user_site.indexOf(site) < 0)
			throw new Exception("Not an admin of " + site + ": " + user_site);
		return result;
	}

	/** "success" answers are OK, and so is any answer without an error, failure or denial in it. */
	public static boolean isOk(String result) {
		if (result == null)
			return false;
		String r = result.toLowerCase();
		return r.indexOf("success") >= 0 || (r.indexOf("error") < 0 && r.indexOf("fail") < 0 && r.indexOf("denied") < 0);
	}

	/** An XML text ready to go in a form body: url-encoded. */
	public static String postXml(String xml) {
		return Common.url_encode(xml);
	}

	/** Sends a command whose command_config was taken from getCommandConfig after reconnect. */
	String post(String what, String command, Properties command_config) throws Exception {
		String result = Utils.httpPostCall("WebInterface/function/", command + "&c2f={c2f}", command_config);
		Log.msg(what + "(Admin) : " + ucSG("username") + " Result : " + (isOk(result) ? "Success!" : result));
		return result;
	}

	Object postObject(String what, String command, Properties command_config) throws Exception {
		String result = post(what, command, command_config);
		return Common.readXMLObject(new ByteArrayInputStream(result.getBytes("UTF8")));
	}

	/** The user names of a server group. */
	public Vector getUserList(String serverGroup) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("serverGroup", Common.url_encode(serverGroup));
		Object o = postObject("Get User List", "command=getUserList&serverGroup={serverGroup}", c);
		Object list = o instanceof Properties ? ((Properties) o).get("user_list") : null;
		return list instanceof Vector ? (Vector) list : new Vector();
	}

	/** Server settings by their names, comma separated. */
	public Object getServerSettingItems(String keys) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("keys", Common.url_encode(keys));
		return postObject("Get Server Setting Items", "command=getServerSettingItems&keys={keys}", c);
	}

	/** A server object by its path: server_settings, server_settings/server_list... */
	public Object getServerItem(String path) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("key", Common.url_encode(path));
		return postObject("Get Server Item", "command=getServerItem&key={key}", c);
	}

	/** The server's home folder (where its prefs.XML is). */
	public String getHomeDir() throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		return Utils.getElements(post("Get Home Dir", "command=getServerItem&key=home_dir", c)).getProperty("response", "");
	}

	public String adminXMLCreateDirectory(String path) throws Exception {
		return adminXMLCreateDirectory(path, true);
	}

	/** Makes a folder of the server's file system (and its parents with mkdirs). */
	public String adminXMLCreateDirectory(String path, boolean mkdirs) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		String p = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
		c.put("command_path", Common.url_encode(Common.all_but_last(p)));
		c.put("command_name", Common.url_encode(Common.last(p)));
		c.put("mkdirs", "" + mkdirs);
		return post("Create Directory " + path, "command=newFolder&path={command_path}&name={command_name}&mkdirs={mkdirs}", c);
	}

	public String adminXMLDeleteDirectory(String path) throws Exception {
		return adminXMLDeleteDirectory(path, false);
	}

	/** Deletes a file or an empty folder of the server's file system (with recurse, a whole folder). */
	public String adminXMLDeleteDirectory(String path, boolean recurse) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("command_path", Common.url_encode(path));
		c.put("recurse", "" + recurse);
		return post("Delete Directory " + path, "command=deleteFolder&path={command_path}&recurse={recurse}", c);
	}

	/** The items of a folder of the server's file system: Properties with name, path and type. */
	public Vector adminXMLItems(String path, String serverGroup) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("command_path", Common.url_encode(path));
		c.put("serverGroup", Common.url_encode(serverGroup));
		Object o = postObject("Admin XML Listing " + path, "command=getAdminXMLListing&path={command_path}&serverGroup={serverGroup}", c);
		Object list = o instanceof Properties ? ((Properties) o).get("listing") : null;
		return list instanceof Vector ? (Vector) list : new Vector();
	}

	/** The paths (url-encoded, folders ending in "/") of a folder of the server's file system. */
	public Vector getAdminXMLListing(String path, String serverGroup) throws Exception {
		Vector items = adminXMLItems(path, serverGroup);
		Vector v = new Vector();
		for (int x = 0; x < items.size(); x++) {
			Properties item = (Properties) items.elementAt(x);
			v.addElement(Common.url_encode(item.getProperty("path", "")));
		}
		return v;
	}

	String userCommand(String what, String action, Properties data) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("serverGroup", Common.url_encode(data.getProperty("serverGroup", "")));
		c.put("command_user_name", Common.url_encode(data.getProperty("user_name", "")));
		c.put("user", postXml(data.getProperty("user", "")));
		c.put("permissions", postXml(data.getProperty("permissions", "")));
		c.put("vfs_items", postXml(data.getProperty("vfs_items", "")));
		c.put("data_action", action);
		return post(what + " " + data.getProperty("user_name", ""), "command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}", c);
	}

	/** data: serverGroup, user_name, and the XML texts user, permissions and vfs_items. */
	public String createUser(Properties data) throws Exception {
		return userCommand("Create User", "new", data);
	}

	/** Saves the user under user_name again, over the one there. */
	public String duplicateUser(Properties data) throws Exception {
		return userCommand("Duplicate User", "replace", data);
	}

	public String deleteUser(Properties data) throws Exception {
		return userCommand("Delete User", "delete", data);
	}

	/** response_data/user_items holds user, permissions and vfs_items. */
	public Properties getUser(Properties data) throws Exception {
		reconnect();
		Properties c = getCommandConfig();
		c.put("serverGroup", Common.url_encode(data.getProperty("serverGroup", "")));
		c.put("command_user_name", Common.url_encode(data.getProperty("user_name", "")));
		Object o = postObject("Get User " + data.getProperty("user_name", ""), "command=getUser&serverGroup={serverGroup}&username={command_user_name}", c);
		return o instanceof Properties ? (Properties) o : new Properties();
	}
}
