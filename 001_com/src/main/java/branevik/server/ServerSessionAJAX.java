package branevik.server;

import com.branevik.client.File_B;
import com.branevik.client.File_S;
import com.branevik.client.File_U;
import com.branevik.xml.XmlStreamHandler;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;
import branevik.handlers.TimeBasedOneTimePassword;
import branevik.handlers.UserTools;
import branevik.handlers.WebAuthN;
import branevik.handlers.WebTransfer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Properties;
import java.util.Vector;

/**
 * The commands of /WebInterface/function/ for one request of a
 * ServerSessionHTTP. Answers are XML: commandResult with a response, or the
 * XML form of the asked object. Once logged in, every command but login and
 * logout must carry the session's c2f token.
 */
public class ServerSessionAJAX {

	public ServerSessionHTTP thisSessionHTTP = null;

	public ServerSessionAJAX(ServerSessionHTTP thisSessionHTTP) {
		this.thisSessionHTTP = thisSessionHTTP;
	}

	/** The stale build warning an admin answer carries (StaleBuild.warn), or null. */
	String stale_build = null;

	/** Writes an XML answer; the stale build warning goes in as its last element. */
	public boolean writeResponse(String xml) throws Exception {
		if (stale_build != null && xml.lastIndexOf("</") > 0)
			xml = xml.substring(0, xml.lastIndexOf("</")) + "<stale_build_warning>" + xml(stale_build) + "</stale_build_warning>" + xml.substring(xml.lastIndexOf("</"));
		if (!xml.startsWith("<?xml"))
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + xml;
		thisSessionHTTP.writeResponse("200 OK", "text/xml;charset=utf-8", xml.getBytes("UTF8"), "Cache-Control: no-store\r\n");
		return true;
	}

	boolean result(String response) throws Exception {
		return writeResponse("<commandResult><response>" + xml(response) + "</response></commandResult>");
	}

	static String xml(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public boolean processItems(Properties request) throws Exception {
		SessionCrush thisSession = thisSessionHTTP.thisSession;
		String command = request.getProperty("command", "");
		if (command.equalsIgnoreCase("login"))
			return login(request);
		if (command.equalsIgnoreCase("logout")) {
			ServerSessionHTTP.sessions.remove(thisSession.uiSG("CrushAuth"));
			if (thisSession.uiBG("user_logged_in")) {
				thisSession.add_log_formatted("Logged out.", "QUIT");
				thisSession.uiPUT("user_logged_in", "false");
				thisSession.do_kill(null);
			}
			return writeResponse("<commandResult><response>success</response></commandResult>");
		}
		if (!thisSession.uiBG("user_logged_in"))
			return result("FAILURE:Access Denied. (Not logged in.)");
		if (!request.getProperty("c2f", "").equals(thisSession.uiSG("c2f")))
			return result("FAILURE:Access Denied. (c2f)");
		thisSession.count_command("HTTP");
		String path = fixPath(request.getProperty("path", "/"));
		// the host the browser sees: the WebAuthn relying party and the TOTP issuer
		thisSession.uiPUT("rp_id", thisSessionHTTP.headerLookup.getProperty("HOST", "").replaceAll(":[0-9]+$", ""));
		if (command.equalsIgnoreCase("generateSecret")) {
			// a new TOTP secret: it becomes the account's twofactor_secret once checkCode gets a code of it
			thisSession.uiPUT("twofactor_pending", TimeBasedOneTimePassword.generateSecret());
			return result(thisSession.uiSG("twofactor_pending"));
		}
		if (command.equalsIgnoreCase("generateQrCode")) {
			if (thisSession.uiSG("twofactor_pending").equals(""))
				return result("FAILURE:generateSecret first.");
			thisSessionHTTP.writeResponse("200 OK", "image/png", TimeBasedOneTimePassword.generateQrCode(thisSession.uiSG("rp_id"), thisSession.uiSG("user_name"), thisSession.uiSG("twofactor_pending")).toByteArray(), "Cache-Control: no-store\r\n");
			return true;
		}
		if (command.equalsIgnoreCase("checkCode")) {
			if (thisSession.uiSG("twofactor_pending").equals("") || !TimeBasedOneTimePassword.checkCode(thisSession.uiSG("twofactor_pending"), request.getProperty("code", "")))
				return result("FAILURE:Wrong code.");
			thisSession.saveUserItem("twofactor_secret", thisSession.uiSG("twofactor_pending"));
			thisSession.user_info.remove("twofactor_pending");
			return result("success");
		}
		if (command.equalsIgnoreCase("registerOptions")) {
			thisSession.uiPUT("webauthn_challenge", WebAuthN.generateChallenge());
			return result(WebAuthN.registerOptions(thisSession.uiSG("user_name"), thisSession.uiSG("rp_id"), thisSession.uiSG("webauthn_challenge")));
		}
		if (command.equalsIgnoreCase("registerFinish")) {
			String challenge = thisSession.uiSG("webauthn_challenge");
			thisSession.user_info.remove("webauthn_challenge");
			if (challenge.equals(""))
				return result("FAILURE:registerOptions first.");
			try {
				thisSession.saveUserItem("twofactor_secret", WebAuthN.PREFIX + WebAuthN.registerFinish(request, challenge, thisSession.uiSG("rp_id")));
			} catch (Exception e) {
				return result("FAILURE:" + e.getMessage());
			}
			return result("success");
		}
		if (command.equalsIgnoreCase("getUserName"))
			return result(thisSession.uiSG("user_name"));
		if (command.equalsIgnoreCase("getSessionTimeout"))
			return result("" + (thisSession.IG("max_idle_time") > 0 ? thisSession.IG("max_idle_time") * 60 : 3600));
		if (command.equalsIgnoreCase("getUserInfo")) {
			Properties info = new Properties();
			String[] keys = { "user_name", "user_ip", "user_protocol", "current_dir", "login_date", "password_expired" };
			for (int x = 0; x < keys.length; x++)
				info.put(keys[x], thisSession.uiSG(keys[x]));
			info.put("root_dir", thisSession.SG("root_dir"));
			info.put("max_idle_time", thisSession.SG("max_idle_time"));
			info.put("site", thisSession.SG("site"));
			info.put("quota", "" + thisSession.get_quota(path));
			info.put("privs", thisSession.uVFS.getPrivs(path));
			return writeResponse(Common.getXMLString(info, "userInfo", null));
		}
		if (command.equalsIgnoreCase("getCustomForm")) {
			Vector forms = ServerStatus.VG("CustomForms");
			for (int x = 0; x < forms.size(); x++) {
				Properties form = (Properties) forms.elementAt(x);
				if (form.getProperty("name", "").equals(request.getProperty("form", "")))
					return writeResponse(Common.getXMLString(form, "customForm", null));
			}
			return result("");
		}
		if (command.equalsIgnoreCase("getXMLListing")) {
			if (!thisSession.check_access_privs(path, "LIST"))
				return result("FAILURE:Access Denied.");
			Vector list = new Vector();
			thisSession.uVFS.getListing(list, path);
			for (int x = 0; x < list.size(); x++)
				((Properties) list.elementAt(x)).remove("url");
			Properties listing = new Properties();
			listing.put("path", path);
			listing.put("privs", thisSession.uVFS.getPrivs(path));
			listing.put("listing", list);
			return writeResponse(Common.getXMLString(listing, "listingInfo", null));
		}
		if (command.equalsIgnoreCase("stat")) {
			Properties item = thisSession.uVFS.get_item(path);
			if (item == null || !thisSession.check_access_privs(path, "LIST", item))
				return result("FAILURE:Not found.");
			Properties stat = (Properties) item.clone();
			stat.remove("url");
			return writeResponse(Common.getXMLString(stat, "stat", null));
		}
		if (command.equalsIgnoreCase("makedir"))
			return done(thisSession.do_MKD(request.getProperty("mkdirs", "false").equals("true"), path.endsWith("/") ? path : path + "/"));
		if (command.equalsIgnoreCase("rename")) {
			String from = path + request.getProperty("name1", "");
			String to = path + request.getProperty("name2", "");
			String r = thisSession.do_RNFR(from);
			if (r.equals(""))
				r = thisSession.do_RNTO(request.getProperty("overwrite", "false").equals("true"), from, to);
			return done(r);
		}
		if (command.equalsIgnoreCase("delete")) {
			String[] names = request.getProperty("names", "").split("\r?\n");
			String r = "";
			for (int x = 0; x < names.length && r.equals(""); x++) {
				if (names[x].equals(""))
					continue;
				String p = fixPath(names[x].startsWith("/") ? names[x] : path + names[x]);
				Properties item = thisSession.uVFS.get_item(p);
				if (item != null && item.getProperty("type", "FILE").equalsIgnoreCase("DIR"))
					r = thisSession.do_DELE(true, p.endsWith("/") ? p : p + "/");
				else
					r = thisSession.do_DELE(false, p);
			}
			return done(r);
		}
		if (command.equalsIgnoreCase("mdtm")) {
			Properties item = thisSession.uVFS.get_item(path);
			if (item == null)
				return result("FAILURE:Not found.");
			if (!thisSession.check_access_privs(path, "STOR", item))
				return result("FAILURE:Access Denied.");
			com.branevik.client.GenericClient c = thisSession.uVFS.getClient(item);
			try {
				return done(c.mdtm(new com.branevik.client.VRL(item.getProperty("url")).getPath(), Long.parseLong(request.getProperty("modified", "0"))) ? "" : "could not set the date");
			} finally {
				c = thisSession.uVFS.releaseClient(c);
			}
		}
		if (command.equalsIgnoreCase("openFile")) {
			// an HTML5 transfer: its WebSockets are /U/<transfer_id> (upload_size bytes in chunks from 1) or /DOWNLOAD/<transfer_id>
			String id = request.getProperty("transfer_id", "");
			boolean upload = request.getProperty("transfer_type", "").equalsIgnoreCase("upload");
			Properties item = thisSession.uVFS.get_item(path);
			if (id.equals("") || id.indexOf('~') >= 0)
				return result("FAILURE:No transfer_id.");
			if (upload ? path.endsWith("/") || !thisSession.check_access_privs(path, "STOR") || !thisSession.filter_check("U", Common.last(path)) || !thisSession.filter_check("F", Common.last(path)) : item == null || item.getProperty("type", "FILE").equalsIgnoreCase("DIR") || !thisSession.check_access_privs(path, "RETR", item) || !thisSession.filter_check("D", Common.last(path)))
				return result("FAILURE:Access Denied.");
			WebTransfer transfer = new WebTransfer();
			transfer.putObj("path", path);
			if (upload) {
				thisSession.uiPUT("current_dir", path);
				Properties r = ServerSessionHTTP.getStorOutputStream(thisSession, path, 0, false, new Properties(), -1);
				for (Object k : r.keySet())
					transfer.putObj(k.toString(), r.get(k));
				transfer.putObj("upload_size", "" + Long.parseLong(request.getProperty("upload_size", "0")));
			} else {
				transfer.putObj("reader", ServerSessionHTTP.downloadReader(thisSession, path, transfer, Integer.parseInt(request.getProperty("chunk_size", "1048576"))));
			}
			ServerStatus.siPG("html5_transfers").put(thisSession.getId() + "_" + id, transfer);
			return result("success");
		}
		if (command.startsWith("as2v2_"))
			return As2V2Hook.admin(this, request, thisSession.SG("site"));
		if (admin_commands.indexOf("," + command + ",") >= 0)
			return admin(command, request);
		return result("FAILURE:Unknown command: " + command);
	}

	/** The commands of an admin: the account's site must hold (CONNECT) or the command as a role. */
	static final String admin_commands = ",getUserList,getUser,setUserItem,getServerItem,getServerSettingItems,setServerItem,newFolder,deleteFolder,getAdminXMLListing,pgpGenerateKeyPair,oidcServer,getUserDashboard,PGPUtilization,checkForUpdate,doSilentUpdate,";

	boolean status(String status) throws Exception {
		return writeResponse("<result><response_status>" + xml(status) + "</response_status></result>");
	}

	boolean admin(String command, Properties request) throws Exception {
		SessionCrush thisSession = thisSessionHTTP.thisSession;
		String site = thisSession.SG("site");
		// the update runs behind the (UPDATE_RUN) marker
		if (!AdminControls.checkRole(command.equals("checkForUpdate") || command.equals("doSilentUpdate") ? "UPDATE_RUN" : command, site, thisSession.user_info))
			return status("FAILURE:Access Denied.");
		if (branevik.handlers.StaleBuild.warn(site))
			stale_build = branevik.handlers.StaleBuild.text("\r\n");
		if (command.equals("oidcServer")) {
			String a = request.getProperty("oidc_action", "");
			String r = a.equals("test") ? OIDCServer.testServerConfig(request) : a.equals("create") ? OIDCServer.createSigningKey(request) : a.equals("add") ? OIDCServer.addSigningKey(request) : a.equals("list") ? OIDCServer.listSigningKeys(request) : a.equals("retire") ? OIDCServer.retireSigningKey(request) : OIDCServer.listIssuers();
			thisSessionHTTP.writeResponse("200 OK", "application/json", r.getBytes("UTF8"), "Cache-Control: no-store\r\n");
			return true;
		}
		if (command.equals("getUserDashboard"))
			return writeResponse(Common.getXMLString(UserDashboard.getUserDashboard(request, site), "result", null));
		if (command.equals("PGPUtilization")) {
			branevik.reports8.PGPUtilization report = new branevik.reports8.PGPUtilization();
			report.init(ServerStatus.server_settings, ServerStatus.server_info);
			StringBuffer sb = new StringBuffer();
			report.generate(new Properties(), request, sb, new Properties());
			return writeResponse(sb.toString());
		}
		if (command.equals("checkForUpdate")) {
			Properties info = new Properties();
			info.put("check_build", request.getProperty("check_build", "false"));
			new branevik.handlers.UpdateHandler11().checkForUpdate(info);
			return writeResponse(Common.getXMLString(info, "result", null));
		}
		if (command.equals("doSilentUpdate")) {
			thisSession.add_log_formatted("Update started.", "ADMIN");
			return result(new branevik.handlers.UpdateHandler11().doSilentUpdate(false, ServerStatus.version_info_str + ServerStatus.sub_version_info_str, request.getProperty("webOnly", "false").equals("true")) ? "success" : "FAILURE:" + branevik.handlers.UpdateHandler11.updateCurrentStatus);
		}
		String group = request.getProperty("serverGroup", "");
		// a limited admin works in its own user store, on the users of its admin_group_name group
		boolean limited = site.indexOf("(CONNECT)") < 0 && site.toUpperCase().indexOf("(USER_ADMIN)") >= 0;
		if (group.equals("") || limited)
			group = thisSession.uiSG("listen_ip_port");
		String user_name = request.getProperty("username", "");
		if (Common.isUnsafeUsername(group) || (!user_name.equals("") && Common.isUnsafeUsername(user_name)) || (!request.getProperty("old_username", "").equals("") && Common.isUnsafeUsername(request.getProperty("old_username"))))
			return status("FAILURE:Invalid name.");
		File_S user_folder = new File_S(UserTools.users_path() + group + "/" + user_name + "/");
		if (limited) {
			String refused = limitedAdmin(command, group, user_name, "," + thisSession.SG("allowed_config") + ",", groupMembers(group, thisSession.SG("admin_group_name")), request);
			if (!refused.equals(""))
				return status("FAILURE:Access Denied. " + refused);
		}
		if (command.equals("getUserList")) {
			Vector list = new Vector();
			UserTools.refreshUserList(group, list);
			if (limited)
				list.retainAll(groupMembers(group, thisSession.SG("admin_group_name")));
			Properties p = new Properties();
			p.put("user_list", list);
			return writeResponse(Common.getXMLString(p, "result", null));
		}
		if (command.equals("getUser")) {
			Properties u = UserTools.ut.getUser(group, user_name, false);
			if (u == null)
				return status("FAILURE:No such user.");
			Object vfs = XmlStreamHandler.readXMLObject(new File(UserTools.users_path() + group + "/" + u.getProperty("username") + "/VFS.XML").toURI().toURL());
			Properties user_items = new Properties();
			user_items.put("user", u);
			Properties privs = new Properties();
			Vector vfs_items = new Vector();
			if (vfs instanceof Properties) {
				Vector v = ((Properties) vfs).get("permissions") instanceof Vector ? (Vector) ((Properties) vfs).get("permissions") : new Vector();
				for (int x = 0; x < v.size(); x++)
					privs.put(((Properties) v.elementAt(x)).getProperty("path", "/"), ((Properties) v.elementAt(x)).getProperty("privs", ""));
				v = ((Properties) vfs).get("items") instanceof Vector ? (Vector) ((Properties) vfs).get("items") : new Vector();
				for (int x = 0; x < v.size(); x++) {
					Properties item = (Properties) v.elementAt(x);
					Properties one = new Properties();
					one.put("url", item.getProperty("url", ""));
					one.put("type", "DIR");
					Vector vfs_item = new Vector();
					vfs_item.addElement(one);
					Properties mount = new Properties();
					mount.put("name", item.getProperty("name", ""));
					mount.put("path", "/");
					mount.put("vfs_item", vfs_item);
					vfs_items.addElement(mount);
				}
			}
			user_items.put("permissions", privs);
			user_items.put("vfs_items", vfs_items);
			Properties response_data = new Properties();
			response_data.put("user_items", user_items);
			Properties p = new Properties();
			p.put("response_status", "OK");
			p.put("response_data", response_data);
			return writeResponse(Common.getXMLString(p, "result", null));
		}
		if (command.equals("setUserItem")) {
			String action = request.getProperty("data_action", "");
			String xml_item = request.getProperty("xmlItem", "");
			if (xml_item.equals("groups") || xml_item.equals("inheritance"))
				return status(setUserList(group, xml_item, action, request));
			if (!xml_item.equals("user") || user_name.equals(""))
				return status("FAILURE:Unknown item.");
			if (action.equals("delete")) {
				if (UserTools.ut.getUser(group, user_name, false, false) == null)
					return status("FAILURE:No such user.");
				Common.recurseDelete(user_folder.getPath() + "/", false);
				thisSession.add_log_formatted("Deleted user " + group + "/" + user_name, "ADMIN");
				return status("OK");
			}
			if (action.equals("new") && UserTools.ut.getUser(group, user_name, false, false) != null)
				return status("FAILURE:User exists.");
			// a rename: the user is written under username, then old_username goes
			String old_username = request.getProperty("old_username", "");
			Properties u = (Properties) Common.readXMLObject(new ByteArrayInputStream(request.getProperty("user", "").getBytes("UTF8")));
			if (limited && thisSession.SG("allowed_config").indexOf("password") < 0) {
				// without the password permission a limited admin keeps the stored password
				Properties stored = UserTools.ut.getUser(group, old_username.equals("") ? user_name : old_username, false, false);
				u.remove("password");
				if (stored != null && stored.get("password") != null)
					u.put("password", stored.getProperty("password"));
			}
			Object privs = request.getProperty("permissions", "").equals("") ? null : Common.readXMLObject(new ByteArrayInputStream(request.getProperty("permissions").getBytes("UTF8")));
			Object vfs_items = request.getProperty("vfs_items", "").equals("") ? null : Common.readXMLObject(new ByteArrayInputStream(request.getProperty("vfs_items").getBytes("UTF8")));
			u.remove("username");
			Vector permissions = new Vector();
			if (privs instanceof Properties) {
				java.util.Enumeration keys = ((Properties) privs).keys();
				while (keys.hasMoreElements()) {
					String path = keys.nextElement().toString();
					Properties one = new Properties();
					one.put("path", path);
					one.put("privs", ((Properties) privs).getProperty(path));
					permissions.addElement(one);
				}
			}
			Vector items = new Vector();
			for (int x = 0; vfs_items instanceof Vector && x < ((Vector) vfs_items).size(); x++) {
				Properties mount = (Properties) ((Vector) vfs_items).elementAt(x);
				Vector vfs_item = mount.get("vfs_item") instanceof Vector ? (Vector) mount.get("vfs_item") : new Vector();
				Properties item = new Properties();
				item.put("name", mount.getProperty("name", ""));
				item.put("url", vfs_item.size() > 0 ? ((Properties) vfs_item.elementAt(0)).getProperty("url", "") : "");
				items.addElement(item);
			}
			Properties vfs = new Properties();
			vfs.put("permissions", permissions);
			vfs.put("items", items);
			user_folder.mkdirs();
			String error = XmlStreamHandler.writeXMLObject(new File_B(user_folder.getPath() + "/user.XML"), u, "user");
			if (error.equals(""))
				error = XmlStreamHandler.writeXMLObject(new File_B(user_folder.getPath() + "/VFS.XML"), vfs, "VFS");
			Properties old_user = error.equals("") && !old_username.equals("") && !old_username.equalsIgnoreCase(user_name) ? UserTools.ut.getUser(group, old_username, false, false) : null;
			if (old_user != null) {
				Common.recurseDelete(UserTools.users_path() + group + "/" + old_user.getProperty("username") + "/", false);
				thisSession.add_log_formatted("Renamed user " + group + "/" + old_username + " to " + user_name, "ADMIN");
			}
			thisSession.add_log_formatted((action.equals("new") ? "Made" : "Saved") + " user " + group + "/" + user_name + (error.equals("") ? "" : ": " + error), "ADMIN");
			return status(error.equals("") ? "OK" : "FAILURE:" + error);
		}
		if (command.equals("getServerItem") || command.equals("setServerItem")) {
			String key = request.getProperty("key", "");
			if (key.equals("home_dir"))
				return result(new File(System.getProperty("branevik.home", "./")).getCanonicalPath());
			String[] parts = key.split("/");
			Object o = parts[0].equals("server_info") ? ServerStatus.server_info : parts[0].equals("server_settings") ? ServerStatus.server_settings : null;
			int last = command.equals("setServerItem") ? parts.length - 1 : parts.length;
			for (int x = 1; x < last && o != null; x++)
				o = o instanceof Properties ? ((Properties) o).get(parts[x]) : o instanceof Vector ? ((Vector) o).elementAt(Integer.parseInt(parts[x])) : null;
			if (command.equals("getServerItem"))
				return o == null ? status("FAILURE:Not found.") : o instanceof String ? result(o.toString()) : writeResponse(Common.getXMLString(o, "result", null));
			if (!parts[0].equals("server_settings") || !(o instanceof Properties) || parts.length < 2)
				return status("FAILURE:Not found.");
			String data = Common.url_decode(request.getProperty("data", ""));
			((Properties) o).put(parts[parts.length - 1], request.getProperty("data_type", "text").equals("text") ? data : Common.readXMLObject(new ByteArrayInputStream(data.getBytes("UTF8"))));
			ServerStatus.thisObj.save_server_settings(true);
			thisSession.add_log_formatted("Set server item " + key, "ADMIN");
			return status("OK");
		}
		if (command.equals("getServerSettingItems")) {
			String[] keys = request.getProperty("keys", "").split(",");
			Properties p = new Properties();
			for (int x = 0; x < keys.length; x++) {
				if (ServerStatus.server_settings.get(keys[x].trim()) != null)
					p.put(keys[x].trim(), ServerStatus.server_settings.get(keys[x].trim()));
			}
			return writeResponse(Common.getXMLString(p, "result", null));
		}
		String path = request.getProperty("path", "");
		if (command.equals("newFolder")) {
			File_U f = new File_U((path.endsWith("/") || path.equals("") ? path : path + "/") + request.getProperty("name", ""));
			if (!request.getProperty("mkdirs", "true").equals("true") && !f.getAbsoluteFile().getParentFile().isDirectory())
				return status("FAILURE:No parent folder.");
			AdminControls.newFolder(request, site, true);
			return status(f.isDirectory() ? "OK" : "FAILURE:Could not make " + f.getPath());
		}
		if (command.equals("deleteFolder")) {
			File_U f = new File_U(path);
			if (request.getProperty("recurse", "false").equals("true"))
				Common.recurseDelete(f.getPath() + (f.isDirectory() ? "/" : ""), false);
			else
				f.delete();
			return status(f.exists() ? "FAILURE:Could not delete " + path : "OK");
		}
		if (command.equals("pgpGenerateKeyPair")) {
			String key_path = request.getProperty("pgpPivateKeyPathGenerate", "");
			com.branevik.utils.pgp.PGPKeyPair pair = com.branevik.utils.pgp.PGPKeyPair.generateKeyPair(Integer.parseInt(request.getProperty("pgpKeySizeGenerate", "2048")), request.getProperty("pgpCommonNameGenerate", ""), "RSA", request.getProperty("pgpPrivateKeyPasswordGenerate", ""), new String[] { "ZIP", "UNCOMPRESSED" }, new String[] { "SHA256", "SHA512" }, new String[] { "AES_256", "AES_128" }, Long.parseLong(request.getProperty("pgpKeyDaysGenerate", "0")));
			pair.exportKeys(key_path.replaceAll("\\.asc$", "") + ".pub", key_path);
			thisSession.add_log_formatted("Generated a PGP key pair at " + key_path, "ADMIN");
			return result("success");
		}
		if (command.equals("getAdminXMLListing")) {
			File_U dir = new File_U(path);
			String[] names = dir.list();
			Vector list = new Vector();
			for (int x = 0; names != null && x < names.length; x++) {
				File f = new File(dir, names[x]);
				Properties item = new Properties();
				item.put("name", names[x]);
				item.put("type", f.isDirectory() ? "DIR" : "FILE");
				item.put("path", (path.endsWith("/") ? path : path + "/") + names[x] + (f.isDirectory() ? "/" : ""));
				item.put("size", "" + f.length());
				item.put("modified", "" + f.lastModified());
				list.addElement(item);
			}
			Properties p = new Properties();
			p.put("path", path);
			p.put("listing", list);
			return writeResponse(Common.getXMLString(p, "result", null));
		}
		return result("FAILURE:Unknown command: " + command);
	}

	/**
	 * Why a limited admin may not run command on user_name ("" when it may): it
	 * works on the members of its group, makes users with create_user, deletes
	 * them with delete_user, sets their inheritance with modify_inheritance, and
	 * changes no group.
	 */
	static String limitedAdmin(String command, String group, String user_name, String allowed, Vector members, Properties request) {
		String item = request.getProperty("xmlItem", "");
		if (command.equals("setUserItem") && item.equals("inheritance")) {
			if (allowed.indexOf(",modify_inheritance,") < 0)
				return "No modify_inheritance permission.";
			String[] names = request.getProperty("usernames", "").split(";");
			for (int x = 0; x < names.length; x++)
				if (!members.contains(names[x]))
					return names[x] + " is not in the admin's group.";
			return "";
		}
		if (command.equals("setUserItem") && !item.equals("user"))
			return "The admin's group is not its to change.";
		if (command.equals("getUserList"))
			return "";
		String action = request.getProperty("data_action", "");
		// a rename (old_username) takes a user of the group
		if (command.equals("setUserItem") && !request.getProperty("old_username", "").equals("") && !members.contains(request.getProperty("old_username")))
			return request.getProperty("old_username") + " is not in the admin's group.";
		if (command.equals("setUserItem") && action.equals("delete") && allowed.indexOf(",delete_user,") < 0)
			return "No delete_user permission.";
		if (command.equals("setUserItem") && action.equals("new") && UserTools.ut.getUser(group, user_name, false, false) == null)
			return allowed.indexOf(",create_user,") < 0 ? "No create_user permission." : "";
		return members.contains(user_name) ? "" : user_name + " is not in the admin's group.";
	}

	/** The usernames of a group of a user store's groups.XML. */
	static Vector groupMembers(String group, String group_name) throws Exception {
		File_B f = new File_B(UserTools.users_path() + group + "/groups.XML");
		Object o = f.exists() ? XmlStreamHandler.readXMLObject(f.toURI().toURL()) : null;
		Object members = o instanceof Properties ? ((Properties) o).get(group_name) : null;
		return members instanceof Vector ? (Vector) members : new Vector();
	}

	/**
	 * The groups (group_name: its usernames) or inheritance (each of usernames: the
	 * inheritance_name users it inherits from) of a user store, in groups.XML or
	 * inheritance.XML of the group's folder; usernames are semicolon separated. add
	 * and delete change the named entries, new and replace set them anew, and a
	 * delete without usernames removes the group.
	 */
	static String setUserList(String group, String item, String action, Properties request) throws Exception {
		File_B f = new File_B(UserTools.users_path() + group + "/" + item + ".XML");
		Object o = f.exists() ? XmlStreamHandler.readXMLObject(f.toURI().toURL()) : null;
		Properties all = o instanceof Properties ? (Properties) o : new Properties();
		String name = request.getProperty(item.equals("groups") ? "group_name" : "inheritance_name", "");
		String[] names = request.getProperty("usernames", "").split(";");
		if (Common.isUnsafeUsername(name))
			return "FAILURE:Invalid name.";
		for (int x = 0; x < names.length; x++) {
			String key = item.equals("groups") ? name : names[x];
			String value = item.equals("groups") ? names[x] : name;
			if (key.equals(""))
				continue;
			Vector v = all.get(key) instanceof Vector && !action.equals("new") && !action.equals("replace") ? (Vector) all.get(key) : new Vector();
			v.remove(value);
			if (!action.equals("delete") && !value.equals(""))
				v.addElement(value);
			if (action.equals("delete") && (v.size() == 0 || value.equals("")))
				all.remove(key);
			else
				all.put(key, v);
		}
		return XmlStreamHandler.writeXMLObject(f, all, item).equals("") ? "OK" : "FAILURE:Could not write " + f.getPath();
	}

	/** The answer to a command that threw: its FAILURE in the form of the command's other failures. */
	boolean failed(String command, Exception e) throws Exception {
		return admin_commands.indexOf("," + command + ",") >= 0 ? status("FAILURE:" + e) : result("FAILURE:" + e);
	}

	/** "success", or FAILURE with the error text. */
	boolean done(String r) throws Exception {
		return result(r.equals("") ? "success" : "FAILURE:" + r);
	}

	static String fixPath(String path) {
		if (!path.startsWith("/"))
			path = "/" + path;
		return com.branevik.client.Common.dots(path);
	}

	boolean login(Properties request) throws Exception {
		SessionCrush thisSession = thisSessionHTTP.thisSession;
		String user_name = request.getProperty("username", "");
		if (thisSession.login_user_pass(false, true, user_name, request.getProperty("password", ""))) {
			String auth = Common.makeBoundary(30);
			thisSession.uiPUT("CrushAuth", auth);
			thisSession.uiPUT("c2f", auth.substring(auth.length() - 4));
			thisSession.uiPUT("clientid", request.getProperty("clientid", ""));
			ServerSessionHTTP.sessions.put(auth, thisSession);
			thisSessionHTTP.new_cookie = auth;
			thisSession.logLogin(true, "");
			return writeResponse("<loginResult><response>success</response><username>" + xml(thisSession.uiSG("user_name")) + "</username><c2f>" + thisSession.uiSG("c2f") + "</c2f></loginResult>");
		}
		thisSession.logLogin(false, "");
		if (ServerStatus.thisObj != null)
			ServerStatus.thisObj.note_password_failure();
		return writeResponse("<loginResult><response>failure</response><message>" + xml(thisSession.uiSG("lastLog")) + "</message></loginResult>");
	}
}
