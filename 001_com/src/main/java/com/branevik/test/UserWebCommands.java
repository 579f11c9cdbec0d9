/*
 * Drives a logged-in web-interface session for one user, sending each command as a POST or GET to
 * WebInterface/function/ through Utils. The instance keeps its own copy of the connection settings
 * in config. The first login POST stores the crushAuth cookie value there, and login_call adds
 * c2f; every later request carries both. Each command calls reconnect first, which logs in again
 * once the deadline in session_timeout has passed, and builds its request from a fresh
 * getCommandConfig copy so that per-command keys never land in config. login runs the full
 * sequence, and after close the object can send no more requests.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.HTTPClient;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

public class UserWebCommands {
	protected Properties config = null;
	protected Properties user_info = null; 	//--get user info
	/**
	 * Absolute deadline in epoch milliseconds after which reconnect logs in again; 0 means no
	 * session, so isLoggedIn is false and the first reconnect always logs in.
	 */
	long session_timeout = 0;
	/**
	 * Set once by close; from then on reconnect throws instead of logging in.
	 */
	boolean isClosed=false;
	
	public UserWebCommands(Properties config) {
		// Works on the result of Common.CLONE, so the cookie, c2f and user_info this object stores
		// are put into that copy rather than into the caller's Properties.
		this.config = (Properties)Common.CLONE(config);
		if ( config.containsKey("url") ) {
			VRL u = new VRL(config.getProperty("url",""));
			// Explicitly configured credentials win; only missing ones are taken from the user
			// part of the url.
			if ( !this.config.containsKey("username") )
				this.config.put("username", u.getUsername());
			if ( !this.config.containsKey("password") )
				this.config.put("password", u.getPassword());
		}
		// A client_id from Common.makeBoundary(4) is used only when none was configured;
		// login_call sends it as clientid.
		if ( !this.config.containsKey("client_id") )
			this.config.put("client_id", Common.makeBoundary(4));
	}
	
	public HTTPClient getHttpClient() throws Exception {
		VRL u = new VRL(config.getProperty("url",""));
		if (u.getProtocol().toLowerCase().equals("http") 
				|| u.getProtocol().toLowerCase().equals("https")  ) {
			String http_url = config.getProperty("url","");
			if ( u.getUsername().equals("") && http_url.indexOf(":",6)<0  ) {
				http_url = Common.replace_str(http_url, "://", "://"+config.getProperty("username","")
						+":"+config.getProperty("password","")
						);
			}
			HTTPClient http_client = new HTTPClient( http_url  , 
					"Test : "+config.getProperty("username", ""), new Vector());
			http_client.login(config.getProperty("username", ""), config.getProperty("password", ""), "Test : "+config.getProperty("username", ""));
			return http_client;
		}
		return null;
	}

	/**
	 * Order matters: login_call must run first so config holds the cookie, c2f and a session
	 * deadline, and getUserName is then sent as a GET straight from config without reconnect. A
	 * differing user name throws inside the try, so it is only logged and the sequence goes on.
	 * Each form request calls reconnect just before posting, and "Success!" is returned whenever
	 * no call throws.
	 */
	public String login() throws Exception {
		login_call();
		String user_name_result = Utils.httpGetCall("WebInterface/function/","command=getUserName&c2f={c2f}", config); 
		try {
			Properties p = Utils.getElements(user_name_result);
			if ( p.containsKey("username") && !config.getProperty("username", "").equals(p.getProperty("username", ""))) {
				throw new Exception("Invalid user! "+user_name_result);
			}
			if ( p.containsKey("response") )
				user_name_result = p.getProperty("response", "");
		}catch(Exception e) {
			Log.msg(e);
		}
		Log.msg("Get Username"+(this instanceof AdminUser? "(Admin)":"")+" : "+ucSG("username")+" Result : " + user_name_result );
		//--get userinfo
		getUserInfo();
		//-- get CustomForm
		Properties command_config = getCommandConfig();
		// Only the form name differs between the three getCustomForm calls; each gets its own
		// copy, so command_form never reaches config.
		command_config.put("command_form", "messageForm");
		reconnect();
		String custom_message_form_result = Utils.httpPostCall("WebInterface/function/",
				"command=getCustomForm&form={command_form}&c2f={c2f}",command_config);
		Log.msg("Get CustomForm : messageForm : "+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : " + custom_message_form_result);

		//--list
		list("/");
		//-get commonUploadForm
		command_config = getCommandConfig();
		command_config.put("command_form", "commonUploadForm");
		reconnect();
		String common_upload_form_result = Utils.httpPostCall("WebInterface/function/",
				"command=getCustomForm&form={command_form}&c2f={c2f}", command_config);
		Log.msg("Get CustomForm : commonUploadForm : "+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : " + common_upload_form_result);
		//-get uploadForm
		command_config = getCommandConfig();
		command_config.put("command_form", "uploadForm");
		reconnect();
		String upload_form_result = Utils.httpPostCall("WebInterface/function/",
				"command=getCustomForm&form={command_form}&c2f={c2f}", command_config);
		Log.msg("Get CustomForm : uploadForm : "+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : " + upload_form_result);

		return "Success!";
	}
	//--getUserInfo
	public void getUserInfo() throws Exception {
		// Parses the XML reply into user_info, which uiSG and uiPUT need; if parsing fails the
		// previous user_info is kept and the raw reply is logged in place of "Success!".
		reconnect();
		Properties command_config = getCommandConfig();
		command_config.put("command_path", Common.url_encode("/"));
		String user_info_result = Utils.httpPostCall("WebInterface/function/",
				"command=getUserInfo&path={command_path}&c2f={c2f}",command_config);
		try{
			user_info = (Properties) Common.readXMLObject(new ByteArrayInputStream(user_info_result.getBytes("UTF8")));
		}catch (Exception e) {
			Log.msg(e);
		}
		if ( user_info != null ) {
			user_info_result = "Success!";
			config.put("user_info", user_info);
		}
		Log.msg("Get UserInfo"+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : "+ user_info_result);
	}
	//-- list
	public Properties list(String path)throws Exception {
		// Returns the parsed listing, or an empty Properties when the reply is not parseable XML,
		// in which case the raw reply is logged.
		reconnect();
		Properties result = new Properties();
		Properties command_config = getCommandConfig();
		command_config.put("command_path", Common.url_encode(path));
		String get_XML_Listing_result = Utils.httpPostCall("WebInterface/function/",
				"command=getXMLListing&command_format=JSONOBJ&path={command_path}&c2f={c2f}", 
				command_config);
		try{
			result = (Properties) Common.readXMLObject(new ByteArrayInputStream(get_XML_Listing_result.getBytes("UTF8")));
			get_XML_Listing_result = "Success!";
		}catch (Exception e) {
			Log.msg(e);
		}
		Log.msg("Get XML Listing : "+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : "+get_XML_Listing_result);
		return result;
	}
	
	//-- stat
	public Properties stat(String path)throws Exception {
		// The parsed reply is thrown away: parsing only decides whether the log says "Success!",
		// and the caller always gets a new empty Properties.
		reconnect();
		Properties command_config = getCommandConfig();
		command_config.put("command_path", Common.url_encode(path));
		String stat_result = Utils.httpPostCall("WebInterface/function/",
				"command=stat&path={command_path}&format=stat_dmz&c2f={c2f}", command_config);
		try{
			Common.readXMLObject(new ByteArrayInputStream(stat_result.getBytes("UTF8")));
			stat_result = "Success!";
		}catch (Exception e) {
			Log.msg(e);
		}
		Log.msg("Stat : "+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : "+stat_result);
		return new Properties();
	}
	
	/**
	 * Posts with config itself rather than a copy, so the cookie httpPostCall captures on the
	 * first login stays in config for every later request. A result containing "failure" is thrown
	 * and then caught here, so it is only logged.
	 */
	public void  login_call() throws Exception {
		String login_result = Utils.httpPostCall("WebInterface/function/",
				"command=login&username={username}&password={password}&clientid={client_id}" ,config);
		// Only an XML reply is parsed; any other body is logged as it came.
		if ( login_result.indexOf("<?xml version=") >= 0 ) {
			try {
				Properties p = Utils.getElements(login_result);
				if ( p.containsKey("response")) {
					login_result = p.getProperty("response", "");
				}
				if ( p.containsKey("message")) {
					login_result += " Message : "+p.getProperty("message", "");
				}
				if ( p.containsKey("c2f")) {
					ucPUT("c2f", p.getProperty("c2f", ""));
				}
				if ( login_result.indexOf("failure") >= 0 )
					throw new Exception(login_result);
			} catch(Exception e) {
				Log.msg(e);
			}
		}
		Log.msg("Login : "+(this instanceof AdminUser?"(Admin)":"")+" : "+ucSG("username")+" Result : " + login_result);
		//--getSessionTimeout
		String get_session_timeout_result = Utils.httpGetCall("WebInterface/function/",
				"command=getSessionTimeout&c2f={c2f}", config);
		try {
			Properties ps = Utils.getElements(get_session_timeout_result);
			if ( ps.containsKey("response"))
				get_session_timeout_result = ps.getProperty("response", "");
			if ( get_session_timeout_result.indexOf("failure") >= 0 )
				throw new Exception(get_session_timeout_result);
		}catch(Exception e ) {
			Log.msg(e);
		}
		// The timeout reply is read as seconds, and the deadline is set 30 seconds earlier than
		// that: a reply of 600 gives now plus 570000 ms.
		session_timeout = System.currentTimeMillis()+(Integer.parseInt(get_session_timeout_result)-30)*1000;
		Log.msg("Get Session timeout : " 
		+(this instanceof AdminUser?"(Admin)":"")
		+" : "+ucSG("username")+" Result : " +get_session_timeout_result);
	}

	public boolean isLoggedIn(){
		return (session_timeout>0);
	}
	
	/**
	 * Call before every command: it refuses once closed, and logs in when the deadline has passed,
	 * which includes the first call, when session_timeout is 0.
	 */
	protected void reconnect()throws Exception {
		if ( isClosed )
			throw new Exception("User is already closed.");
		if ( System.currentTimeMillis()>=session_timeout )
			login_call();
	}

	/**
	 * session_timeout is reset to 0 even when the reply reports failure, so isLoggedIn turns false
	 * and the next reconnect logs in again.
	 */
	public void logout_call() throws Exception {
		String login_result = Utils.httpPostCall("WebInterface/function/","command=logout" ,config);
		if ( login_result.indexOf("<?xml version=") >= 0 ) {
			try {
				Properties p = Utils.getElements(login_result);
				if ( p.containsKey("response")) {
					login_result = p.getProperty("response", "");
				}
				if ( p.containsKey("message")) {
					login_result += " Message : "+p.getProperty("message", "");
				}
				if ( login_result.indexOf("failure") >= 0 )
					throw new Exception(login_result);
			} catch(Exception e) {
				Log.msg(e);
			}
		}
		session_timeout=0;
	}

	public String ucSG(String data) {
		return config.getProperty(data,"");
	}
	public void ucPUT(String key, Object val) {
		config.put(key,val);
	}

	/**
	 * user_info is null until getUserInfo parses a reply, and again after close.
	 */
	public String uiSG(String data) {
		return user_info.getProperty(data, "");
	}
	public void uiPUT(String key, Object val) {
		user_info.put(key,val);
	}

	/**
	 * isClosed is set before logging out, so the object counts as closed even if logout fails.
	 * Afterwards config and user_info are null: reconnect throws, and the accessors that read them
	 * can no longer be used.
	 */
	public void close() {
		if ( !isClosed ) {
			isClosed = true;
			try{
				logout_call();
			}catch(Exception e) {
				Log.msg(e);
			}
			if ( config != null)
				config = null;
			if ( user_info!=null )
				user_info = null;
		}
	}
	
	/**
	 * Copies only the connection and session keys into a new Properties, so callers can add
	 * command_path or command_form without touching config.
	 */
	public Properties getCommandConfig() {
		Properties p = new Properties();
		if ( config.containsKey("url") )
			p.put("url", config.getProperty("url", ""));
		if ( config.containsKey("username") )
			p.put("username", config.getProperty("username", ""));
		if ( config.containsKey("password") )
			p.put("password", config.getProperty("password", ""));
		if ( config.containsKey("client_id") )
			p.put("client_id", config.getProperty("client_id", ""));
		if ( config.containsKey("crushAuth") )
			p.put("crushAuth", config.getProperty("crushAuth", ""));
		if ( config.containsKey("c2f") )
			p.put("c2f", config.getProperty("c2f", ""));
		return p;
	}
}
