package com.branevik.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;

/* A drive (OneDrive, SharePoint) through Microsoft Graph. The access token comes from an
   OAuthClient made with this client's oauth_* settings (grant, client id and secret, refresh
   token, token endpoint), renewed when it nears expiry. Paths are drive paths ("/" is the drive's
   root) of the drive graph_drive names (default me/drive). The Graph address is the system
   property branevik.ms_graph_url (default https://graph.microsoft.com/v1.0/). */
public class MicrosoftGraphClient extends GenericClient {

	OAuthClient oauth = null;

	public MicrosoftGraphClient(String url, String header, Vector log) {
		super(header, log);
		if (!url.endsWith("/"))
			url += "/";
		this.url = url;
	}

	public String login2(String username, String password, String clientid) throws Exception {
		oauth = new OAuthClient("oauth://" + new VRL(url).getHost() + "/", logHeader, logQueue);
		oauth.setConfigObj(config);
		if (!oauth.login(username, password, clientid).equals("Success"))
			throw new Exception("login failed: no access token from " + oauth.getConfig("oauth_token_endpoint_url", ""));
		return "";
	}

	/** The Graph address of the item at a drive path, e.g. .../me/drive/root:/a/b.txt: */
	String item(String path) {
		String s = path;
		while (s.startsWith("/"))
			s = s.substring(1);
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		String graph = System.getProperty("branevik.ms_graph_url", "https://graph.microsoft.com/v1.0/");
		return graph + (graph.endsWith("/") ? "" : "/") + config.getProperty("graph_drive", "me/drive") + "/root" + (s.equals("") ? "" : ":/" + Common.url_encode(s, "/") + ":");
	}

	/** A request to a Graph address with the current access token. */
	URLConnection request(String method, String address) throws Exception {
		URLConnection urlc = URLConnection.openConnection(new VRL(address), new Properties());
		urlc.setRequestMethod(method);
		urlc.setRequestProperty("Authorization", "Bearer " + oauth.stat("/").getProperty("access_token"));
		urlc.setRequestProperty("Accept", "application/json");
		return urlc;
	}

	/** Sends a JSON body (or none) and returns the JSON answer; null for 404. */
	JSONObject call(String method, String address, JSONObject body) throws Exception {
		URLConnection urlc = request(method, address);
		if (body != null) {
			urlc.setDoOutput(true);
			urlc.setRequestProperty("Content-Type", "application/json");
			urlc.getOutputStream().write(body.toJSONString().getBytes("UTF8"));
		}
		int code = urlc.getResponseCode();
		String result = Common.consumeResponse(urlc.getInputStream());
		urlc.disconnect();
		if (code == 404)
			return null;
		if (code < 200 || code > 299)
			throw new IOException("Microsoft Graph " + method + " " + code + ": " + result);
		return result.trim().equals("") ? new JSONObject() : (JSONObject) JSONValue.parse(result);
	}

	/** A list item from a Graph driveItem. */
	Properties stat(JSONObject item, String itemUrl) throws Exception {
		boolean dir = item.get("folder") != null;
		Date d = item.get("lastModifiedDateTime") == null ? new Date() : Date.from(java.time.Instant.parse("" + item.get("lastModifiedDateTime")));
		String line = (dir ? "drwxrwxrwx" : "-rwxrwxrwx") + " 1 owner group " + (item.get("size") == null ? "0" : "" + item.get("size")) + " " + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(d) + " " + dd.format(d) + " " + yyyy.format(d) + " /" + item.get("name");
		Properties stat = parseStat(line);
		stat.put("url", itemUrl + (dir && !itemUrl.endsWith("/") ? "/" : ""));
		return stat;
	}

	public Properties stat(String path) throws Exception {
		JSONObject item = call("GET", item(path), null);
		if (item == null)
			return null;
		return stat(item, url + path.substring(1));
	}

	public Vector list(String path, Vector list) throws Exception {
		if (!path.endsWith("/"))
			path += "/";
		String next = item(path) + "/children";
		while (next != null) {
			JSONObject page = call("GET", next, null);
			if (page == null)
				throw new IOException("No such folder: " + path);
			JSONArray items = (JSONArray) page.get("value");
			for (int x = 0; items != null && x < items.size(); x++) {
				JSONObject item = (JSONObject) items.get(x);
				list.addElement(stat(item, url + path.substring(1) + item.get("name")));
			}
			next = (String) page.get("@odata.nextLink");
		}
		return list;
	}

	protected InputStream download3(String path, long startPos, long endPos, boolean binary) throws Exception {
		URLConnection urlc = request("GET", item(path) + "/content");
		if (startPos > 0 || endPos >= 0)
			urlc.setRequestProperty("Range", "bytes=" + (startPos > 0 ? startPos : 0) + "-" + (endPos >= 0 ? "" + (endPos - 1) : ""));
		int code = urlc.getResponseCode();
		if (code == 302) {
			// the content is at a pre-authenticated address
			String location = urlc.getHeaderField("Location");
			String range = urlc.getRequestProps().getProperty("Range");
			urlc.disconnect();
			urlc = URLConnection.openConnection(new VRL(location), new Properties());
			urlc.setRequestProperty("Range", range);
			code = urlc.getResponseCode();
		}
		if (code < 200 || code > 299)
			throw new IOException("Microsoft Graph download " + code + ": " + Common.consumeResponse(urlc.getInputStream()));
		in = urlc.getInputStream();
		return in;
	}

	/** A simple upload (PUT .../content); the item is written when the stream is closed. */
	protected OutputStream upload3(String path, long startPos, boolean truncate, boolean binary) throws Exception {
		final URLConnection urlc = request("PUT", item(path) + "/content");
		urlc.setDoOutput(true);
		urlc.setRequestProperty("Content-Type", "application/octet-stream");
		return new FilterOutputStream(urlc.getOutputStream()) {
			boolean closed = false;

			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			public void close() throws IOException {
				if (closed)
					return;
				closed = true;
				int code = urlc.getResponseCode();
				String result = URLConnection.consumeResponse(urlc.getInputStream());
				urlc.disconnect();
				if (code < 200 || code > 299)
					throw new IOException("Microsoft Graph upload " + code + ": " + result);
			}
		};
	}

	public boolean delete(String path) throws Exception {
		URLConnection urlc = request("DELETE", item(path));
		int code = urlc.getResponseCode();
		Common.consumeResponse(urlc.getInputStream());
		urlc.disconnect();
		return code >= 200 && code <= 299;
	}

	public boolean makedir(String path) throws Exception {
		String parent = Common.all_but_last(path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
		JSONObject body = new JSONObject();
		body.put("name", Common.last(path.endsWith("/") ? path.substring(0, path.length() - 1) : path));
		body.put("folder", new JSONObject());
		body.put("@microsoft.graph.conflictBehavior", "fail");
		return call("POST", item(parent) + "/children", body) != null;
	}

	public boolean rename(String rnfr, String rnto, boolean overwrite) throws Exception {
		String to = rnto.endsWith("/") ? rnto.substring(0, rnto.length() - 1) : rnto;
		JSONObject body = new JSONObject();
		body.put("name", Common.last(to));
		JSONObject parent = new JSONObject();
		String toParent = Common.all_but_last(to);
		parent.put("path", "/drive/root:" + toParent.substring(0, toParent.length() - 1));
		body.put("parentReference", parent);
		return call("PATCH", item(rnfr) + (overwrite ? "?%40microsoft.graph.conflictBehavior=replace" : ""), body) != null;
	}
}
