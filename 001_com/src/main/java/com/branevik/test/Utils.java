/*
 * Static helpers shared by the test classes: they load test configurations from a file or
 * directory, build upload and download directory paths, probe a socket, and make GET and POST
 * calls to the web interface. The HTTP calls build the request URL from config's url, send the
 * CrushAuth cookie kept in config, return the response body as a string and throw on any non-2xx
 * status. getElements and getElement turn XML replies into nested Properties, Vector and String
 * values, driven by each element's type attribute. The remaining methods build a GenericClient for
 * a URL and give default client settings per protocol.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.GenericClient;
import com.branevik.client.URLConnection;
import com.branevik.client.VRL;
import com.branevik.xml.XmlStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.jdom2.Document;
import org.jdom2.Element;

public class Utils {
	/**
	 * A path ending in "/" is read as a directory, where each *_prefs.properties or *_prefs.XML
	 * file becomes one configuration. Any other path is loaded as a single file: as XML when it
	 * ends with ".XML" (case-sensitive), as Java properties otherwise. Empty results are never
	 * added.
	 */
	public static Vector loadConfigs(String path) throws Exception {
		Vector configurations = new Vector();
		if ( path.endsWith("/") ) {
			Paths.get(new File(path).toURI());
			String[] list = new File_S(path).list();
			for(int x=0;list!=null && x<list.length;x++) {
				File_S f = new File_S(path+list[x]);
				if(f.isFile()) {
					Properties p = new Properties();
					//-- For .properties
					if (f.getName().endsWith("_prefs.properties")) {
						try (InputStream in = new FileInputStream(f)) {
							p.load(in);
						} catch(Exception e) {
							Log.msg(e);
						}
						// Regroups the flat keys by prefix and writes the result next to the
						// source file; for example test_vfs_url=x becomes url=x in the single map
						// inside test_vfs_configs. The configuration added to the result is still
						// the flat p, not this regrouped one.
						Properties config = new Properties();
						Properties admin_user = new Properties();
						new Properties();
						Properties test_vfs_config = new Properties();
						Properties test_port_item = new Properties();
						Enumeration keys = p.keys();
						while(keys.hasMoreElements()) {
							final String key = keys.nextElement().toString();
							if ( key.startsWith("test_server_admin_") ) {
								admin_user.put(key.substring("test_server_admin_".length() ), p.getProperty(key));
							} else if(key.startsWith("test_vfs_")) {
								test_vfs_config.put(key.substring("test_vfs_".length()), p.getProperty(key));
							} else if( key.startsWith("portItem_")) {
								test_port_item.put(key.substring("portItem_".length()), p.getProperty(key));
							} else {
								config.put(key, p.getProperty(key));
							}
						}
						//--set
						admin_user.put("test_admin_actions", "false");
						admin_user.put("test_admin_user", "false");
						config.put("admin_user", admin_user);
						Vector v1 = new Vector();
						v1.add(test_vfs_config);
						config.put("test_vfs_configs", v1);
						test_port_item.put("enabled", "false");
						Vector v = new Vector();
						v.add(test_port_item);
						config.put("portItems", v);
						// ".XML" is appended to the full file name, giving for example
						// a_prefs.properties.XML, which does not end in "_prefs.XML" and so is not
						// loaded by the check below.
						if(!p.isEmpty())
							Common.writeXMLObject(f.getPath()+".XML", config, "config");
					}
					if (f.getName().endsWith("_prefs.XML")) {
						p = (Properties)XmlStreamHandler.readXMLStAX(new FileInputStream(f));
					}
					if(!p.isEmpty())
						configurations.add(p);
				}
			}
		} else {
			Properties p = null;
			InputStream in = new FileInputStream(path);
			try {
				if(path.endsWith(".XML")) {
					p = (Properties)XmlStreamHandler.readXMLStAX(in);
				}else {
					p = new Properties();
					p.load(in);
				}
			}finally {
				// Closed whether or not parsing succeeds.
				in.close();
			}
			if(p != null && !p.isEmpty())
				configurations.add(p);
		}
		return configurations;
	}

	public static String getUploadDir() {
		return dir(System.getProperty("branevik.test.upload_dir", "./Upload/"));
	}

	public static String getDownloadDir() {
		return dir(System.getProperty("branevik.test.download_dir", "./Download/"));
	}

	public static String dir(String path) {
		path = path.replace('\\', '/');
		return path.endsWith("/") ? path : path + "/";
	}
	/**
	 * Connects, then waits at most 2000 ms for a single read of up to 16384 bytes and logs any
	 * data received. A timeout logs only its message, and the socket is closed before returning.
	 */
	public static void telnet(String host,int port) throws Exception{
		Log.msg("Telnet host : "+host+" and port : "+port);
		Socket tmp = new Socket();
		tmp.setSoTimeout(2000);
		tmp.connect(new InetSocketAddress(host, port));
		if( tmp.isConnected() ) {
			Log.msg("Telnet : Connected.");
		}
		try {
			byte[] b = new byte[16384];
			int bytesRead = tmp.getInputStream().read(b);
			if (bytesRead > 0) {
				Log.msg("Telnet : data : "+new String(b, 0, bytesRead));
			} else if (bytesRead < 0) {
				tmp.close();
				Log.msg("Telnet : Socket Closed.");
			}
		}catch(Exception e) {
			if ( e instanceof SocketTimeoutException ) {
				Log.msg("Telnet : "+e.getMessage());
			} else {
				Log.msg(e);
			}
		} finally {
			tmp.close();
		}
	}
	
	public static String httpGetCall(String path,String command, Properties config)
			throws Exception {
		command = Constants.replaceVariables(command, config);
		VRL u = new VRL( ( config.getProperty("url","").endsWith("/")? config.getProperty("url",""):config.getProperty("url","")+"/") 
							+ path + "?" + command ); 

		String result = "";
		URLConnection urlc = URLConnection.openConnection(u, config);
		int code = 0;
		try {
			urlc.setRequestMethod("GET");
			urlc.setUseCaches(false);
			urlc.setDoOutput(false);
			urlc.setRequestProperty("Cookie","CrushAuth=" + config.getProperty("crushAuth","")+";");
			urlc.setReadTimeout(10000);
			code = urlc.getResponseCode();
			// The body is read before the status check so that the error message can include it.
			result = consumeResponse(urlc.getInputStream());
			if (code < 200 || code > 299) {
				throw new Exception("Error : Response code : "+code + " Response message : "+urlc.getResponseMessage()+" Result : " + result);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			urlc.disconnect();
		}
		return result;
	}
	/**
	 * Sends the substituted command as the UTF-8 request body to url plus path, and disconnects on
	 * every path.
	 */
	public static String httpPostCall(String path,String command, Properties config)
			throws Exception {
		Log.msg("HTTP POST: command  : "+command);
		command = Constants.replaceVariables(command, config);
		VRL u = new VRL( (config.getProperty("url","").endsWith("/")? config.getProperty("url",""):config.getProperty("url","")+"/" ) 
				+ path  );
		String result = "";
		URLConnection urlc = URLConnection.openConnection(u, config);
		int code = 0;
		try {
			urlc.setRequestMethod("POST");
			urlc.setUseCaches(false);
			urlc.setDoOutput(true);
			if(!config.getProperty("crushAuth","").equals(""))
				urlc.setRequestProperty("Cookie","CrushAuth="+config.getProperty("crushAuth","")+";");
			urlc.getOutputStream().write(command.getBytes("UTF8"));
			urlc.setReadTimeout(10000);
			code = urlc.getResponseCode();
			result = consumeResponse(urlc.getInputStream());
			// With no crushAuth in config yet, the reply must set a CrushAuth cookie, which is
			// stored into the config passed in. This is how the first login gets its session, and
			// a missing cookie fails the call even on a 2xx status. Once crushAuth is set, it is
			// sent and never replaced here.
			if( config.getProperty("crushAuth", "").equals("")  ) {
				if( urlc.getCookie("CrushAuth")==null )
					throw new Exception("Login failed, no CrushAuth cookie");
				config.put("crushAuth", urlc.getCookie("CrushAuth"));
			}
			String token = urlc.getHeaderField("SET-COOKIE");
			if ( token !=null ) {
				token = urlc.getHeaderField("SET-COOKIE");
			}
			if (code < 200 || code > 299) {
				throw new Exception("Error : Response code : "+code + " Response message : "+urlc.getResponseMessage()+" Result : " + result);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			urlc.disconnect();
		}
		return result;
	}
	/**
	 * Parses input as XML and maps the root's children, not the root itself, into Properties.
	 */
	public static Properties getElements(String input) throws Exception {
		Element element = Common.getSaxBuilder()
				.build(new ByteArrayInputStream(input.getBytes("UTF8")))
				.getRootElement();
		return getElement(element,0);
	}
	/**
	 * An element with children and no properties or vector type becomes nested Properties by
	 * recursion; every other element is converted by getElements(Element). n grows by one for each
	 * child visited and is passed down, so it counts elements seen along the path rather than just
	 * depth. Once n exceeds 40, that subtree yields null and is left out.
	 */
	public static Properties getElement(Element el,int n)throws Exception{
		if(n>40)return null;
		List l = el.getChildren();
		Properties p = new Properties();
		for (int x = 0; x < l.size(); x++) {
			n++;
			Element el2 = (Element) l.get(x);
			boolean hasChildren=false;
			if( el2.getChildren()!=null && el2.getChildren().size()>0 
					&& !el2.getAttributeValue("type","string").equalsIgnoreCase("properties")
					&& !el2.getAttributeValue("type","string").equalsIgnoreCase("vector") ) {
				Object child = getElement(el2,n);
				if ( child != null )
					p.put(el2.getName(), child);
			} else {
				Object o = getElements(el2);
				if( o != null )
					p.put(el2.getName(), o);
			}
		}
		return p;
	}
	/**
	 * The type attribute defaults to string, which gives the element's text. properties gives a
	 * Properties keyed by each child's name attribute, or by its tag name when it has none. vector
	 * gives a Vector in document order, and any other type gives null. Empty containers and null
	 * children are dropped, so a vector element holding two items with text 1 and 2 yields ["1",
	 * "2"].
	 */
	public static Object getElements(Element element) {
		Object result = null;
		if (element.getAttributeValue("type", "string").equalsIgnoreCase(
				"properties")) {
			result = new Properties();
			List items2 = element.getChildren();
			if (items2.size() == 0) return null;
			for (int x = 0; x < items2.size(); x++) {
				Element element2 = (Element) items2.get(x);
				Object o = getElements(element2);
				String keyName = element2.getName();
				keyName = element2.getAttributeValue("name", keyName);
				if (o != null)
					((Properties)result).put(keyName, o);
			}
		} else if (element.getAttributeValue("type", "string").equalsIgnoreCase(
				"vector")) {
			result = new Vector();
			List items2 = element.getChildren();
			if (items2.size() == 0)
				return null;
			for (int x = 0; x < items2.size(); x++) {
				Element element2 = (Element) items2.get(x);
				Object o = getElements(element2);
				if( o != null )
					((Vector) result).addElement(o);
			}
		} else if (element.getAttributeValue("type", "string").equalsIgnoreCase("string")) {
			return element.getText();
		}
		return result;
	}
	/**
	 * The same mapping as getElements(String), but read from a stream, which is closed after a
	 * successful parse.
	 */
	public static Object readXMLObject(InputStream in) throws Exception {
		Object result = null;
		Document doc = Common.getSaxBuilder().build(in);
		result = getElement(doc.getRootElement(),0);
		in.close();
		return result;
	}
	/**
	 * Reads to the end of the stream one byte at a time and turns each byte into one char, so
	 * bytes above 127 become the chars with the same code instead of being decoded as UTF-8.
	 */
	public static String consumeResponse(InputStream in) throws Exception {
		StringBuilder sb = new StringBuilder();
		int ch;
		while ((ch = in.read()) != -1) {
			sb.append((char)ch);
		}
		in.close();
		return sb.toString();
	}
	/**
	 * Builds a {@link GenericClient} for the given URL using BraneVik's own
	 * factory. When there is no client for the URL, an exception giving the
	 * likely reason is thrown.
	 */
	public static GenericClient clientFor(String url, String header, Vector log) throws Exception {
		String base = Common.getBaseUrl(url);
		// A blank base URL skips the factory and goes straight to building the explanation.
		GenericClient c = base.trim().equals("") ? null : Common.getClient(base, header, log);
		if (c != null)
			return c;
		String protocol = "";
		// If the URL cannot be parsed, protocol stays empty and no reason is added.
		try {
			protocol = new VRL(url).getProtocol().toLowerCase();
		} catch (Exception ign) {
		}
		String why = "";
		if (protocol.equals("smb3"))
			why = " An smb3:// URL has to name the share - smb3://host/share/ - because the client mounts the share itself. The host on its own is not enough, which is what left the url empty here.";
		else if (protocol.equals("nfs"))
			why = " The NFS client is only built when branevik.version is 12 or branevik.v12_beta is on.";
		else if (!protocol.equals(""))
			why = " There is no client for \"" + protocol + "\" in this build.";
		throw new Exception("Could not build a client for " + new VRL(url).safe() + "." + why);
	}

	/**
	 * Only HTTP/HTTPS and SFTP, matched case-insensitively, get defaults; any other protocol gets
	 * an empty Properties. All values are strings, the thread counts included.
	 */
	public static Properties getDefaultClientConfigs(VRL vrl) {
		Properties p = new Properties();
		if(vrl.getProtocol().equalsIgnoreCase("HTTP") || vrl.getProtocol().equalsIgnoreCase("HTTPS")) {
			p.put("multi", "true");
			p.put("multi_segmented_download", "true");
			p.put("multi_segmented_download_threads", "5");
			p.put("multi_segmented_upload_threads", "5");
			p.put("receive_compressed", "false");
			p.put("expect_100", "true");
			p.put("send_compressed", "false");
			p.put("verifyHost", "true");
			p.put("haDownload", "false");
			p.put("haUpload", "false");
			p.put("secure_data", "false");
			p.put("webdav_full_url_on_rename", "false");
			p.put("dmz_stat_caching", "true");
		} else if(vrl.getProtocol().equalsIgnoreCase("SFTP")) {
			p.put("simple", "false");
			p.put("after_login_script", "");
			p.put("after_dir_script", "");
			p.put("after_download_script", "");
			p.put("after_upload_script", "");
			p.put("before_login_script", "");
			p.put("before_upload_script", "");
			p.put("before_logout_script", "");
			p.put("ssh_private_key", "");
			p.put("ssh_private_key_pass", "");
			p.put("ssh_two_factor", "false");
			p.put("no_mdtm", "false");
		}
		return p;
	}
}
