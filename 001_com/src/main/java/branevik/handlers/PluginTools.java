/*
 * Static helpers for login plugins: deciding whether a plugin applies to a login by action,
 * listening port and user group; turning identity-provider attributes and role lines into
 * template-user names; building a user's home folder entry in the VFS; substituting variables;
 * producing PKCE code challenges; and replicating OIDC state changes. Home handling runs through
 * load_user_home, which calls home_exists and makeFolder in turn. Those two share a caller-owned
 * clientCache of GenericClient objects keyed by base URL, so a remote server is logged into once
 * per call chain. All of those clients are logged out by logoutClients at the end of
 * load_user_home.
 */
package branevik.handlers;

import com.branevik.client.File_U;
import com.branevik.client.GenericClient;
import com.branevik.client.VRL;

import branevik.server.AdminControls;
import branevik.server.ServerStatus;

import java.io.BufferedReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class PluginTools {
    /**
     * Logins whose ServerGroup or linkedServer equals this name (case-insensitive) never pass
     * checkPortAndUserGroup, and a user_connection_groups entry with this name never counts as a
     * match.
     */
    public static final String CONNECTION_PROFILES_GROUP = "ConnectionProfiles";

	/**
	 * Returns true only when info's action is exactly "login" and checkPortAndUserGroup also
	 * passes; an exception is logged and gives false.
	 */
	public static boolean checkPortAndUserGroupOnLoginAction(Properties settings, Properties info){
		try{
			if (!info.getProperty("action", "").equals("login"))
				return false;
			return checkPortAndUserGroup(settings, info);
		}catch (Exception e){
			Log.log("SERVER", 1, e);
		}
		return false;
	}
	
	public static boolean checkPortAndUserGroup(Properties settings, Properties info){
		try{
			// With no user_info, the bind key built below is just "_", so only a server_item entry
			// of "_", "All" or blank can match.
			Properties user_info = (Properties)info.get("user_info");
			if (user_info == null)
				user_info = new Properties();
			
            if (info.getProperty("ServerGroup", "").trim().equalsIgnoreCase(CONNECTION_PROFILES_GROUP) ||
                    info.getProperty("linkedServer", "").trim().equalsIgnoreCase(CONNECTION_PROFILES_GROUP)) {
                return false;
            }
			
			boolean found = false;
			String server_items[] = settings.getProperty("server_item", "All").trim().split(",");
			for(int x=0; x < server_items.length; x++){
				String s = server_items[x];
				if (s.trim().equalsIgnoreCase("All") || s.trim().length() == 0 || (user_info.getProperty("bind_ip_config", "")+"_"+user_info.getProperty("bind_port", "")).equals(s.trim())){
					found = true;
				}
			}
			// The group test is case-insensitive only for "All". A named group must equal
			// ServerGroup or linkedServer exactly, including case.
			server_items = settings.getProperty("user_connection_groups", "All").trim().split(",");
			boolean found2 = false;
        	for(int x=0; x < server_items.length; x++){
        		String s = server_items[x];
        		if (!s.trim().equalsIgnoreCase(CONNECTION_PROFILES_GROUP) && 
        		        (s.trim().equalsIgnoreCase("All") ||  
        		         s.trim().length() == 0 || info.getProperty("ServerGroup","").equals(s.trim()) || 
        		         info.getProperty("linkedServer","").equals(s.trim()))) {
            		found2 = true;
            	}
        	}
			// Both the port list and the group list must have at least one matching entry.
			if(!found || !found2)
				return false;
			return true;
		}catch (Exception e){
			Log.log("SERVER", 1, e);
		}
		return false;
	}
	
	/**
	 * "FILE" URLs are created through AdminControls.newFolder, with name set to the last path
	 * component and path set to everything before it. Other protocols go through a client from
	 * clientCache. Failures are only logged, so callers re-check with home_exists afterward.
	 */
	public static void makeFolder(String path, Properties con_settings, Properties clientCache){
		if (new VRL(path).getProtocol().toUpperCase().equals("FILE")) {
			Log.log("SERVER", 2, "Making folder at local URL:" + new VRL(path).safe());
			Properties request = new Properties();
			request.put("name", new File_U(new VRL(path).getPath()).getName());
			request.put("path", com.branevik.client.Common.all_but_last(new VRL(path).getPath()));
			AdminControls.newFolder(request, "(CONNECT)", true);
		} else {
			VRL folder_vrl = new VRL(path);
			Log.log("SERVER", 2, "Making folder at URL:" + folder_vrl.safe());
			GenericClient c_folder = null;
			// A client is built and logged in once per base URL, then reused by later calls with
			// the same cache. Its config comes from the URL's own config when that has entries,
			// otherwise from con_settings passed through Common.CLONE.
			if (!clientCache.containsKey(com.branevik.client.Common.getBaseUrl(path))) {
				c_folder = com.branevik.client.Common.getClient(com.branevik.client.Common.getBaseUrl(folder_vrl.toString()), "BraneVik", new Vector<String>());
				if (folder_vrl.getConfig().size() > 0) {
					c_folder.setConfigObj(folder_vrl.getConfig());
				} else {
					c_folder.setConfigObj((Properties) com.branevik.client.Common.CLONE(con_settings));
				}
				try {
					// A failed login here is logged, and the client is still cached and used for
					// makedirs.
					c_folder.login(folder_vrl.getUsername(), folder_vrl.getPassword(), "");
				} catch (Exception e) {
					Log.log("SERVER", 1, e);
				}
				clientCache.put(com.branevik.client.Common.getBaseUrl(path), c_folder);
			} else {
				c_folder = (GenericClient) clientCache.get(com.branevik.client.Common.getBaseUrl(path));
			}
			try {
				c_folder.makedirs(folder_vrl.getPath());
			} catch (Exception e) {
				Log.log("SERVER", 1, e);
			}
		}
	}
	
	/**
	 * Uses the same caching scheme as makeFolder, but a failed login returns false and leaves
	 * nothing in the cache.
	 */
	public static boolean home_exists(String path, Properties con_settings, Properties clientCache){
		if (new VRL(path).getProtocol().toUpperCase().equals("FILE")) {
			return new File_U(new VRL(path).getPath()).exists();
		} else {
			VRL folder_vrl = new VRL(path);
			Log.log("SERVER", 2, "Check folder at URL:" + folder_vrl.safe());
			GenericClient c_folder = null;
			if (!clientCache.containsKey(com.branevik.client.Common.getBaseUrl(path))) {
				c_folder = com.branevik.client.Common.getClient(com.branevik.client.Common.getBaseUrl(folder_vrl.toString()), "BraneVik", new Vector<String>());
				if (folder_vrl.getConfig().size() > 0) {
					c_folder.setConfigObj(folder_vrl.getConfig());
				} else {
					c_folder.setConfigObj((Properties) com.branevik.client.Common.CLONE(con_settings));
				}
				try {
					c_folder.login(folder_vrl.getUsername(), folder_vrl.getPassword(), "");
				} catch (Exception e) {
					Log.log("SERVER", 1, e);
					return false;
				}
				clientCache.put(com.branevik.client.Common.getBaseUrl(path), c_folder);
			} else {
				c_folder = (GenericClient) clientCache.get(com.branevik.client.Common.getBaseUrl(path));
			}
			try {
				// For any path other than "/", existence means stat returned non-null. For "/", a
				// listing that completes without an exception counts as existing.
				if (!folder_vrl.getPath().equals("/")) {
					Properties p = c_folder.stat(folder_vrl.getPath());
					if (p != null) {
						return true;
					} else {
						return false;
					}
				} else {
					c_folder.list(folder_vrl.getPath(), new Vector<Properties>());
					return true;
				}
			} catch (Exception e) {
				Log.log("SERVER", 1, e);
				return false;
			}
		}
	}
	/**
	 * Registers with the stored name, email and code, then reads the "E" access level. A
	 * non-numeric level, a level of zero or below, or any other exception is logged and gives
	 * false.
	 */
	public static boolean isEnterprise(){
		try{
			Common common_code = new Common();
			String name = ServerStatus.SG("registration_name");
			String email = ServerStatus.SG("registration_email");
			String code = ServerStatus.SG("registration_code");
			common_code.register(name,email,code);
			int enterpriseLevel = Integer.parseInt(common_code.getRegistrationAccess("E", ServerStatus.SG("registration_code")));
			if(enterpriseLevel <= 0){
				throw new Exception("Not enterprise:"+enterpriseLevel);
			}else{
				return true;
			}
		}catch (Exception e){
			Log.log("SERVER", 1, e);
		}
		return false;
	}
	
	/**
	 * Returns true at the first non-empty filter that do_search matches against the username.
	 * Empty filters are skipped, and an empty array gives false.
	 */
	public static boolean check_username(String filters[], String username) throws Exception{
		boolean show = false;
		for (int x=0;x<filters.length;x++){
			String filter = filters[x];
			if (filter.equals(""))
				continue;
			if (com.branevik.client.Common.do_search(filter, username, false, 0)){
				show = true;
				break;
			}
		}
		return show;
	}
	
	@SuppressWarnings("rawtypes")
	public static boolean roleCheck(String roles, Properties idp_user_info, Vector linked_vfs, Vector log) throws Exception{
		if (!roles.equals("")){
			BufferedReader br = new BufferedReader(new StringReader(roles));
			String role = "";
			boolean role_match = false;
			while((role = br.readLine())!= null){
				if(role.equals(""))
					continue;
				log.add("Search role: " + role);
				boolean found = false;
				String temp_username = "default";
				try{
					// A template name is taken only when the line splits into exactly two parts.
					// In "a=b : t1 : t2" the condition is still "a=b", but no template is added.
					if(role.contains(" : ") && role.split(" : ").length == 2){
						temp_username = role.split(" : ")[1];
					}
				}catch(Exception e){
					log.add(" Search role: " + "Role: " + role + " Error on parsing template user. " + e);
				}
				role = role.split(" : ")[0];
				// Dropping one trailing comma lets "a=b," be handled as a single element rather
				// than a list.
				if(role.endsWith(","))
					role = role.substring(0, role.length()-1);
				if(role.contains(",")){
					String[] elements = role.split(",");
					// Stops at the first failing element, so found reports whether every element
					// up to that point passed.
					for(int x=0; x<elements.length; x++){
						found = checkElement(elements[x], idp_user_info, log);
						if(!found)
							break;
					}
				}else{
					log.add("Role value (" + role.split("=")[0].trim() + "):" + idp_user_info.get(role.split("=")[0].trim()));
					found = checkElement(role, idp_user_info, log);
				}
				if(found){
					// "default" means the line named no template, so a match adds nothing to
					// linked_vfs.
					if(!temp_username.equals("default"))
						linked_vfs.add(temp_username);
					role_match =  true;
				}
			}
			br.close();
			return role_match;
		}
		return false;
	}

    @SuppressWarnings("unchecked")
    public static boolean checkElement(String element, Properties idp_user_info, Vector log) {
		if(element.contains("=") && element.split("=").length == 2){
			String key = element.split("=")[0].trim();
			String value = element.split("=")[1].trim();
			if(idp_user_info.containsKey(key)){
				String idp_value = idp_user_info.getProperty(key, "");
				log.add("Check element. IDP Key: " + key + " IDP Value: " + idp_value + " Plugin filter: " + value);
				idp_value = com.branevik.client.Common.replace_str(idp_value, "{", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "}", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "(", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, ")", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "[", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "]", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "\"", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "\n", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "\t", "");
				idp_value = com.branevik.client.Common.replace_str(idp_value, "\r", "");
				// There are three modes. A "*" filter on a comma list runs do_search on each item,
				// so "adm*" matches the item admins. A plain filter with no "*", "?" or REGEX:
				// prefix is compared exactly, item by item when the value is a list. Anything else
				// runs do_search on the whole value. If the first mode finds no item, the others
				// are not tried and the result is false.
				if(!value.startsWith("REGEX:") && idp_value.contains(",") && value.indexOf("*") >= 0){
					String[] s = idp_value.split(",");
					for (int x=0; x < s.length; x++) {
						if (com.branevik.client.Common.do_search(value, s[x], false, 0)){
							log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
							return true;
						}
					}
				}else if(!value.startsWith("REGEX:") && value.indexOf("*") < 0 && value.indexOf("?") < 0){
					if(idp_value.contains(",")){
						String[] s = idp_value.split(",");
						for (int x=0; x < s.length; x++) {
							if(s[x].equals(value)){
								log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
								return true;
							}
						}
					}else{
						if(idp_value.equals(value)){
							log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
							return true;
						}
					}	
				}else if(com.branevik.client.Common.do_search(value, idp_value, false, 0)){
					log.add("Element matched. Key: " + key + " Value: " + idp_value + " Filter: " + value);
					return true;
				}
			}else
				log.add("Element does not match. The IDP info does not contain the given key. Key: " + key + "  Filter: " + value);
		}else
			log.add("Invalid role format! Role: " + element);
		return false;
	}

	/**
	 * Looks up the template user in the group named by server_item's linkedServer and copies every
	 * setting except username, user_name and password into user. Lookup errors are only logged.
	 * user is marked virtualUser, and a non-empty linked_vfs is stored in info even when no
	 * template was found.
	 */
	public static void loadTemplateUser(String username, Properties user, Properties info, Vector linked_vfs, Vector log){
		//default template user
		try{
			Properties server_item = (Properties)info.get("server_item");
			String listen_ip_port = server_item.getProperty("linkedServer");
			log.add("Searching for template user in user group: " + listen_ip_port);
			log.add("Load template user : " + username);
			Properties p = null;
			try{
				p = UserTools.ut.getUser(listen_ip_port, username, false, false);
			}catch(Exception e){
				log.add(e.toString());
			}
			if(p != null){
				Enumeration keys = p.keys();
				log.add("Template user's settings:" + p.size());
				while(keys.hasMoreElements()){
					String key = keys.nextElement().toString();
					if (!key.equalsIgnoreCase("username") && !key.equalsIgnoreCase("user_name") && !key.equalsIgnoreCase("password")) {
						try {
							user.put(key, p.get(key));
						} catch (Exception e) {
						}
					}
				}
				// A template max_logins of "-1" is stored in the copied user as "0".
				if (user.getProperty("max_logins", "0").equals("-1")) {
					user.put("max_logins", "0");
				}
			}else{
				log.add("Template user not found.");
			}
		}catch(Exception e){
			log.add(e.toString());
		}
		user.put("virtualUser", "true");
		if(linked_vfs != null && linked_vfs.size() > 0)
			info.put("linked_vfs", linked_vfs);
	}
	
	/**
	 * Does nothing when useLocalDirectory is "false" or UserHome is empty; settings must otherwise
	 * hold a Properties under user_home_config. The base folder is checked and, with createFolder,
	 * created first; then the username subfolder gets the same treatment. Only if the final folder
	 * exists are privs and a VFS item at "/" added; otherwise it throws.
	 */
	public static void load_user_home(Properties settings, Vector vfsItems, Properties privs, String username, Properties user, Vector log) throws Exception{
		//User home directory creation
		String homeDirField = settings.getProperty("UserHome", "");
		if(!settings.getProperty("useLocalDirectory", "true").equalsIgnoreCase("false") && !homeDirField.equals("")){
			homeDirField = PluginTools.replace_vars(homeDirField, username, user, log);
			// Working on a clone keeps the variable substitution below from changing the stored
			// settings.
			Properties user_home_config = (Properties)((Properties)settings.get("user_home_config")).clone();
			Enumeration keys = user_home_config.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement().toString();
				String value = user_home_config.getProperty(key, "");
				if(!value.equals("") && value.contains("{") && value.contains("}")){
					user_home_config.put(key, replace_vars(value, username, user, log));
				}
			}
			// One cache serves every check and folder creation in this call. It is logged out on
			// both the success path and the throwing path at the end.
			Properties clientCache = new Properties();
			if(settings.getProperty("createFolder", "true").equals("true") && !home_exists(homeDirField, user_home_config, clientCache)){
				makeFolder(homeDirField, user_home_config, clientCache);
			}
			if(settings.getProperty("appendUsername", "true").equals("true")){
				// The username is appended directly, so UserHome is expected to end with "/":
				// "/home/" plus bob gives "/home/bob/".
				homeDirField += username + "/";
				if(settings.getProperty("createFolder", "true").equals("true") && !home_exists(homeDirField, user_home_config, clientCache)){
					makeFolder(homeDirField, user_home_config, clientCache);
				}
			}
			if((home_exists(homeDirField, user_home_config, clientCache))){
				// The privs key is the upper-cased folder name, e.g. bob becomes "/BOB/". An empty
				// name falls back to "root".
				String unique_name = new VRL(homeDirField).getName();
				if(unique_name.equals(""))
					unique_name = "root";

				String buildPrivs = replace_vars(settings.getProperty("privs", ""), username, user, log);			
				privs.put("/" + unique_name.toUpperCase() + "/", buildPrivs);
				Properties dir_item = new Properties();
				String url = new VRL(homeDirField).toString();
				if(!url.endsWith("/"))
					url += "/";
				// Non-file homes keep the original URL text, which drops the slash appended above.
				// File homes use VRL.fileFix on the slash-terminated form.
				if(!new VRL(homeDirField).getProtocol().toUpperCase().equals("FILE")){
					url = new VRL(homeDirField).getOriginalUrl();
				}else{
					url = VRL.fileFix(url);
				}
				dir_item.put("url", url);
				dir_item.put("type", "dir");

				Properties con_settings = user_home_config;
				// logged_out is removed so it is not copied into the VFS item's connection
				// settings.
				if(con_settings.containsKey("logged_out"))
					con_settings.remove("logged_out");
				dir_item.putAll(con_settings);

				Vector v = new Vector();
				v.addElement(dir_item);
				
				Properties p = new Properties();
				p.put("dir", "/");
				p.put("name", unique_name);
				p.put("data", v);
				
				vfsItems.addElement(p);
				log.add("Added home folder : " + new VRL(homeDirField).safe());
				logoutClients(clientCache);
			}else{
				logoutClients(clientCache);
				throw new Exception("Error : The specified user home location is invalid.");
			}
		}
	}
	
	/**
	 * A logout failure is logged and does not stop the remaining clients from being logged out.
	 */
	private static void logoutClients(Properties clientCache){
		Enumeration e = clientCache.elements();
		while(e.hasMoreElements()){
			try{
				((GenericClient)e.nextElement()).logout();
			}catch(Exception ex){
				Log.log("SERVER", 2, ex);
			}
		}
	}
	
	public static void save_prefs_settings(){
		if(ServerStatus.thisObj != null)
			ServerStatus.thisObj.save_server_settings(true);
	}
	
	/**
	 * The username tokens are replaced first, so an info key named "user" cannot override {user}.
	 * Each info key then fills {user_key} and {key}. Vector values are joined with commas after
	 * trimming each item, and other non-String values, for which getProperty returns null, are
	 * skipped. For example, "{home}/{user}" with home=/data and username bob gives "/data/bob". A
	 * textFunctions failure is logged, and the text substituted so far is returned.
	 */
	public static String replace_vars(String s, String username, Properties info, Vector log) throws Exception{
		s = com.branevik.client.Common.replace_str(s, "{user_name}", username);
		s = com.branevik.client.Common.replace_str(s, "{user}", username);
		s = com.branevik.client.Common.replace_str(s, "{username}", username);
		s = com.branevik.client.Common.replace_str(s, "{username_encoded}", com.branevik.client.Common.url_encode(username));
		if(info != null){
			Enumeration keys = info.keys();
			while(keys.hasMoreElements()){
				String key = keys.nextElement().toString();
				String val = "";
				if (info.get(key) instanceof Vector){
					Vector v = (Vector)info.get(key);
					for (int x = 0; x < v.size(); x++){
						if (x > 0)
							val += ",";
						val += v.elementAt(x).toString().trim();
					}
				}else{
					val = info.getProperty(key);
				}
				if (val != null){
					s = com.branevik.client.Common.replace_str(s, "{user_"+key+"}", val);
					s = com.branevik.client.Common.replace_str(s, "{"+key+"}", val);
				}
			}
		}
		try{
			s = com.branevik.client.Common.textFunctions(s, "{", "}", false);
		}catch(Exception e){
			log.add(e.toString());
		}
		return s;
	}
	
	/**
	 * The verifier is 32 random bytes in unpadded base64url, which is 43 characters. The challenge
	 * is the digest of the verifier's UTF-8 bytes, encoded the same way. challenge_method is a
	 * MessageDigest algorithm name such as "SHA-256"; an unknown name throws.
	 */
	public static Properties generateOIDCCodeChallenge(String challenge_method) throws Exception {
		SecureRandom sr = new SecureRandom();

		byte[] code = new byte[32];
		sr.nextBytes(code);
		String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(code);
		
		byte[] bytes = verifier.getBytes(StandardCharsets.UTF_8);
		MessageDigest md = MessageDigest.getInstance(challenge_method);
		md.update(bytes, 0, bytes.length);
		byte[] digest = md.digest();
		String code_challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
		
		Properties p = new Properties();
		p.put("code_challenge", code_challenge);
		p.put("code_verifier", verifier);
		
		return p;
	}
	
	/**
	 * True when the http_redirect_base server setting is empty.
	 */
	public static boolean isHttpRederictBaseEmpty() {
		ServerStatus thisObj = ServerStatus.thisObj;
		return ServerStatus.SG("http_redirect_base").equals("");
	}
	
	public static boolean replicateOIDCState(String oidc_command, Properties state_entry) {
	    if (oidc_command.equals("add") &&  state_entry.containsKey("id_token")) {// entries that already carry an id_token are not replicated
	        return false;
	    }
		try {
            Properties request = new Properties();
            // A "remove" sends only the state key and subItem. Any other command sends the whole
            // entry, and oidc_replicated marks it as already replicated.
            if (oidc_command.equals("remove")) {
                request.put("oidc_state", state_entry.getProperty("oidc_state", ""));
                request.put("subItem", state_entry.getProperty("subItem", ""));
            } else {
                request.putAll(state_entry);
            }
            request.put("oidc_command", oidc_command);
            request.put("oidc_replicated", "true");
            Properties pp = new Properties();
            pp.put("request", request);
            pp.put("need_response", "false");
            // Returns whatever send reports; since need_response is "false", no reply is awaited
            // in the request itself. An exception is logged and gives false.
            return SharedSessionReplicated.send(com.branevik.client.Common.makeBoundary(11), "branevik.AdminControls.oidc_state_change", "info", pp);
        } catch (Exception e) {
            Log.log("SERVER",1,e);
		}
		return false;
	}
}
