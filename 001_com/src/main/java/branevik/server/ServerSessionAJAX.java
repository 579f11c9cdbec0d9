package branevik.server;

import branevik.handlers.Common;
import branevik.handlers.SessionCrush;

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

	/** Writes an XML answer. */
	public boolean writeResponse(String xml) throws Exception {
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
		return result("FAILURE:Unknown command: " + command);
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
