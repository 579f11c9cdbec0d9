/*
 * Runs a load test against one server port: it builds a list of per-session user settings, hands
 * each session to Worker.startWorker, waits until every started session is idle or has failed,
 * then sets close_sessions and reports the success and failure counts. The constructor reads
 * connection settings prefixed conn_setting_, concurrent_users, session_log and url from config.
 * testPortItem may raise server limits through admin_user and restores them after testPortItem2.
 * The driver and the sessions share closable_count, finished_count and the volatile close_sessions
 * flag, and results are counted under sync_status. When unic_test_users is true, test accounts are
 * created before the run and deleted after it.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;
import com.branevik.client.Worker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class TestServerPortItem extends TestBraneVikServer{
	/**
	 * Config keys starting with conn_setting_ with that prefix removed, so conn_setting_timeout=30
	 * is stored as timeout=30.
	 */
	Properties connection = new Properties();
	/**
	 * Number of sessions to simulate; stays 1 when the key is absent or does not parse as a long.
	 */
	long concurrent_users = 1;		
	boolean session_log = false;
	/**
	 * Written by the driver thread and polled by every session's keep-alive loop, which is why it
	 * is volatile.
	 */
	volatile boolean close_sessions = false;
	VRL vrl = null;
	
	/**
	 * Counts sessions that reached the idle phase or failed before it; the driver's first wait
	 * loop compares it with the started count.
	 */
	volatile long closable_count = 0;
	Object sync_closable_count = new Object();
	
	/**
	 * Incremented by each worker after simulateUserActivity returns or throws.
	 */
	volatile long finished_count = 0;
	Object sync_finished_count = new Object();
	
	/**
	 * Changed only inside setStatus while holding sync_status.
	 */
	long success = 0;
	long failed = 0;	
	Object sync_status = new Object();
	
	public TestServerPortItem(Properties p, String params) throws Exception {
		super(p);
		
		Enumeration keys = config.keys();
		while(keys.hasMoreElements()){
			String key = keys.nextElement().toString();
			if(key.startsWith("conn_setting_")){
				connection.put(key.substring("conn_setting_".length()), config.getProperty(key));
			}
		}	
		
		if(config.containsKey("concurrent_users")){
			try{
				concurrent_users = Long.parseLong(config.getProperty("concurrent_users", "1"));
			}catch(Exception e){
				Log.msg(e);
			}
		}					
		
		session_log = config.getProperty("session_log", "false").equals("true");		
		vrl = new VRL(config.getProperty("url", ""));
	}
	
	public void testPortItem() throws Exception {
		TestServerLimits limits = null;
		
		// Limits are raised only when raise_server_limits is true and an admin user is available.
		if (config.getProperty("raise_server_limits", "false").equals("true") && admin_user != null) {
			Log.setLogSection("TestPortItemServerLimits|"+vrl.getHost()+":"+vrl.getPort()+"|");
			
			limits = new TestServerLimits(admin_user);
			
			// Raise the limits if they are set and the user has admin privileges
			limits.raise(
				concurrent_users,
				""+vrl.getPort(),
				config.getProperty("never_ban_ips",""),
				TestServerLimits.perSession(config)
			);
		}
		
		// The finally block restores the limits even when the run throws; the log section is set
		// again first because testPortItem2 changes it.
		try {
			testPortItem2();
		}
		finally {	
			if (limits != null) {
				Log.setLogSection("TestPortItemServerLimits|"+vrl.getHost()+":"+vrl.getPort()+"|");
				limits.restore();
			}
		}
	}

	void testPortItem2() throws Exception {
		Vector users = create_users();
		
		Log.setLogSection("TestPortItem|"+vrl.getHost()+":"+vrl.getPort());
		Log.msg("Simulate users activity. Count: "+users.size());		
		Log.msg("================================================================================================================================");
		Log.msg("Start sessions.");
		Log.msg("=================================================================================================================================");		
		long started = 0;
		for(int x = 0;x<users.size();x++){
			if(Start.isStopRequested()){
				Log.msg("Stop requested. No more new sessions. Started: "+started+" of "+users.size());
				break;
			}
			// Every 50th session (x = 49, 99, ...) waits 3 seconds before it starts, so load is
			// added in batches of 50.
			if((x+1)%50==0){
				try{Thread.sleep(3000);}catch(Exception e){}				
				Log.msg("================================================================================================================================");
				Log.msg("Add new sessions.");
				Log.msg("=================================================================================================================================");		
			}
			final Properties p = (Properties)users.get(x);
			
			// Final copy of the loop index so the anonymous Runnable can capture it.
			final long index = x;
			// simulateUserActivity uses this index in the folder name unless the user is a
			// recognised test user.
			p.put("session_index", ""+x);
				
			try{
				Worker.startWorker(new Runnable() {
					public void run() {
						Thread.currentThread().setName("Test PortItem: "+index);
						try {
							simulateUserActivity(p);
						}
						catch (Exception e){
							Log.msg(e);
						}
						// Runs whether the simulation returned or threw, so finished_count can
						// reach started.
						increase_finished();
					}
				}, "Test PortItem: "+index);
				
				// Counted only when startWorker did not throw; both wait loops compare against
				// this instead of users.size().
				started++;
			}catch(Exception e){
				Log.msg(e);								
			}				
		}
		// Wait that all sessions are ready to close or no more close sessions
		for(int loop = 0;(closable_count < started && loop<500); loop++){
			if(Start.isStopRequested()){
				break;
			}
			try{Thread.sleep(1000);}catch(Exception e){}
		}			
		
		Log.msg("================================================================================================================================");
		Log.msg("Close all sessions.");
		Log.msg("=================================================================================================================================");				
		// Go to close all sessions
		close_sessions = true;
		// Waits up to 500 seconds for the workers to finish; unlike the loop above, this one does
		// not check for a stop request.
		for(int loop = 0;(finished_count < started && loop<500); loop++){
			try{Thread.sleep(1000);}catch(Exception e){}
		}
		
		Log.msg("===========================================================Test Port Item Result=================================================");
		Log.msg("|Result=| Success! Session count: "+success+" | ---- | Failed! Session count: "+failed+" |");
		Log.msg("=================================================================================================================================");

		// Delete unique user list
		if(config.getProperty("unic_test_users", "").equals("true")){
			deleteUniqueUsers(users);
		}
	}
	
	/**
	 * Guarded by its own lock object, separate from the finished and status locks.
	 */
	public void increase_cloasable(){
		synchronized(sync_closable_count){
			closable_count++;
		}
	}
	
	public void increase_finished(){
		synchronized(sync_finished_count){
			finished_count++;
		}
	}

	/**
	 * true adds to success and false adds to failed, under one shared lock.
	 */
	public void setStatus(boolean status){
		synchronized(sync_status){
			if(status){
				success ++;
			}else{
				failed ++;
			}
		}
	}
	
	/**
	 * Runs one session: it creates a timestamped session folder, may list and stat it and run the
	 * big upload/download test, then counts itself closable and calls stat every 300 ms until
	 * close_sessions is set or 5000 polls (about 25 minutes) pass, and finally deletes the folder.
	 * On failure it still counts itself closable and removes the folder if it was created. In
	 * every case it logs out, may store the session log and records its status.
	 */
	public void simulateUserActivity(Properties test_config) throws Exception{
		TestVFS tvfs = null;
		
		// Generate local paths
		File_S download = new File_S(Utils.getDownloadDir());
		if(!download.exists()){
			download.mkdirs();
		}
		File_S upload = new File_S(Utils.getUploadDir());
		if(!upload.exists()){
			upload.mkdirs();
		}
		
		// Setup TestVFS connection config
		Properties p = new Properties();
		p.put("url", test_config.getProperty("url", ""));
		p.put("download_path", download.getPath());
		p.put("upload_path", upload.getPath());
		p.put("ignore_folder_rename", "false");		
		// The connection settings are passed on only when the user entry carries them.
		if(test_config.get("connection_settings") != null){
			p.put("connection_settings", test_config.get("connection_settings"));
		}
		// Setup TestVFS test config
		Enumeration switches = config.keys();
		while(switches.hasMoreElements()){
			String key = switches.nextElement().toString();
			if(key.startsWith("do_") || key.equals("big_files"))
			p.put(key, config.getProperty(key, ""));
		}
		
		
		// Test folder
    	VRL vrl = new VRL(test_config.getProperty("url", ""));
    	String username = vrl.getUsername();
    	String index = test_config.getProperty("session_index", "0");
    	
    	// Make standard test folder name			
    	if(TestNames.isTestUser(username))
    	  index = TestNames.userIdOf(username);
    	  
    	SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
    	Date d = new Date();    	
    	// The name combines session_<index> with a dd_MM_yyyy_HH_mm_ss timestamp and a value from
    	// Common.makeBoundary(10).
    	String base_name = TestNames.folder("session_" + index, sdf.format(d) + "_" + Common.makeBoundary(10));
    	String base_path = vrl.getPath() + base_name + "/";
    	// wait_for_finish records that this session has already been counted as closable;
    	// base_created allows the catch block to remove the folder.
    	boolean success = false;
    	boolean wait_for_finish = false;    	
    	boolean base_created = false;
    	// Filled only when TestVFS could not be built, so that a session log can still be stored.
    	Vector log = null;
    	try{  	 
    		tvfs = new TestVFS(p); 
    		tvfs.log("Simulate User Activity! URL=" + vrl);

    		Thread.sleep(300);
    		tvfs.task("Create the session folder");
    		tvfs.createFolder(base_path);
    		base_created = true;    		
    		
    		Thread.sleep(300);
    		if(tvfs.does("list")) {
    			tvfs.task("List the session folder");
    			tvfs.log("Stat folder: " + base_path);
    			tvfs.list(base_path, false);
    			Thread.sleep(300);
    		}
    			    		    		
    		tvfs.log("Base folder created: " + base_path);
    		
    		if(tvfs.does("stat")){
    			tvfs.task("Stat the session folder");
    			Properties stat = tvfs.stat(base_path);
    			// A null stat after creation is treated as a failed folder creation and goes to
    			// the catch block.
    			if(stat != null){
    				Thread.sleep(300);
    			}else{
        			throw new Exception("ERROR: Folder creation failed! Path" + base_path);    				
    			}
    		}
    		    		
    		// Get big files
    		if(tvfs.does("big")) {
    			tvfs.task("Upload/download");
    			tvfs.testBigUploadDownload(base_path, ""+index, true);
    		}

    		// Set before increase_cloasable so that a later failure in the catch block does not
    		// count this session a second time.
    		wait_for_finish = true; 
    		increase_cloasable(); 
    		
    		// Wait session close (keep session open and send command to avoid session timeout)
    		tvfs.task("Stay connected");
    		// Keeps the session busy so the server does not time it out; with stat turned off it
    		// only sleeps.
    		for(int loop = 0; loop<5000 && !close_sessions; loop++){
    			if(tvfs.does("stat"))
    		      tvfs.stat(base_path);
    			Thread.sleep(300);
    		}
    	    		
    		// Delete base folder
			tvfs.log("------------------------------------------------------------------------------------------");
			tvfs.log("Deconstruction: Delete test data.");
			Thread.sleep(300);
			
    		if(!tvfs.does("delete")){
				tvfs.log("\"Delete\" is switched off, leaving " + base_path + " on the server.");
			} else {
				tvfs.task("Delete the session folder");
    		    tvfs.delete_folder(base_path);
			}	
    		
			tvfs.log("------------------------------------------------------------------------------------------");
			success = true;
    	}catch (Exception e) {
    		// A session that fails before the idle phase must still count as closable, or the
    		// driver would wait the full 500 seconds.
    		if(!wait_for_finish)
    			increase_cloasable();    		
				
			Log.msg("Failed: " + " Sessions : + "+index+" Error: " +e);
			Log.msg(e);
	
    		try{    			
				if(tvfs  != null){					
					tvfs.log(e);
					// The folder is removed only if it was created and delete is turned on.
					if(base_created && tvfs.does("delete")){
						tvfs.log("Remove test data. Delete base folder. Path= "+base_path);
						tvfs.delete_folder(base_path);
					}
				}else{					
					// Without a TestVFS there is no session log, so the stack trace is formatted
					// here for store_session_log.
					log  = log(e);					
				}
    		}catch(Exception ee){
    			Log.msg(ee);
    		}
    	} finally {
    		if(tvfs != null)
    			tvfs.logout();
    		
    		String log_path = "Session log disabled!";
    		if(session_log){
    			// This local Properties hides the session_log boolean field inside this block.
    			Properties session_log = new Properties();
    			session_log.put("index", ""+index);
    			session_log.put("success", ""+success);

				if(tvfs!=null) {
					log_path = Log.store_session_log(tvfs.log, session_log);
				} else {
					log_path = Log.store_session_log(log, session_log);
				}
    		}
				
    		// Runs in finally, so every session is counted as either success or failed.
    		setStatus(success);

    		Log.msg("Finished Session index = "+index+" status = "+ (success ? " SUCCESS!" : " FAILED")+ " session_log_path = "+log_path);						
    	}//end finally			
    	
	}//end simulate session activity
	
	/**
	 * Builds one Properties entry per session, holding at least a url and, when set,
	 * connection_settings. In unique mode with an admin user it finds the server group linked to
	 * the URL port and then either takes existing own test users or creates users named by
	 * TestNames.user(x). New users are made by duplicating the URL's user or through createUserAt.
	 * The temporary TestVFS is logged out in finally.
	 */
	public Vector create_users() throws Exception {
		Vector unique_users = new Vector();
		
		// Setup config data
		Log.setLogSection("TestPortItemUniqueUsersCreation|"+vrl.getHost()+":"+vrl.getPort()+"|");  
		Properties temp_user = new Properties();		
		temp_user.put("url", config.getProperty("url", ""));
		TestVFS tvfs = new TestVFS(temp_user);
		try {

		boolean unique = config.getProperty("unic_test_users", "").equals("true");
		if (unique && admin_user!=null) {
			TestNames.validate(TestNames.user(0));
			Log.msg("Create unique test users. Count=" + concurrent_users);
		}
		
		// Create unique user list
		for(int x = 0; x < concurrent_users; x++){
			// Test user creation items. 
			// {url, server_group, user_name} -- these only if the test user is created and added to the database, when create_users == true
			
			
			// Return if stopped by user
			if(Start.isStopRequested()){
				Log.msg("Stop requested. Test users created: "+unique_users.size());
				break;
			}
			
			Properties user = new Properties();
								
			if(unique && admin_user!=null){
				// Get correct server group of selected connection port item
				String serverGroup = "MainUsers";
				vrl = new VRL(config.getProperty("url", ""));
				int port = vrl.getPort();				
				// Finds the port item whose port matches the URL port and uses its linkedServer as
				// the group, defaulting to MainUsers; if several match, the last one wins.
				Object server_port_items = admin_user.getServerItem("server_settings/server_list");
				if(server_port_items instanceof Vector) {
					Vector port_items = (Vector)server_port_items;
					for(int xx = 0;xx<port_items.size();xx++){
						Properties p = (Properties)port_items.get(xx);
						if(p.getProperty("port", "").equals(""+port)){
							serverGroup = p.getProperty("linkedServer", "MainUsers");
						}
					}
				}
				
				// Setup config data
				if(!config.getProperty("create_test_users", "true").equals("true")) {
					// Pick from existing users
					Vector all_users = admin_user.getUserList(serverGroup);
					
					String user_name;
					for(int xx = 0; xx < all_users.size(); xx++){
						user_name = (String)all_users.get(xx);
						if(TestNames.isOwnTestUser(user_name)){
							Properties existing_user = new Properties();							
							existing_user.put("user_name", user_name);							
							existing_user.put("serverGroup", serverGroup);							
							
							String tmp_url = vrl.toString();
							String url = vrl.getProtocol()+"://"+user_name+":"+vrl.getPassword()+tmp_url.substring(tmp_url.indexOf('@'));
							existing_user.put("url", url);
							existing_user.put("close", "false");	
							
							unique_users.add(existing_user);
							
							if(unique_users.size() == concurrent_users)
								break;
						}						
					}
					// Leaves the outer for loop after a single pass, so the list holds fewer than
					// concurrent_users entries when too few own test users exist.
					break; // All users are allocated now
				}
				
				// Set temp username
				String test_username = "";
				test_username = TestNames.user(x);
				
				// Setup url
				user.put("url", config.getProperty("url", ""));
				if(connection.size()>0){
					user.put("connection_settings", connection);
				}
				
				// Create folder and user
				String result;
				// An empty vfs_mode clones the URL's user after creating its folder; any other
				// value creates the user from scratch.
				if(config.getProperty("vfs_mode", "").equals("")) {
					// clone an existing user (it must identify a valid user)
					tvfs.createFolder(vrl.getPath()+test_username+"/");
					Properties command_data = new Properties();
					command_data.put("serverGroup", serverGroup);
					command_data.put("user_name", vrl.getUsername());
					command_data.put("new_user", test_username);
					command_data.put("add_username_to_vfs", "true");
					command_data.put("password", vrl.getPassword());

					result = admin_user.duplicateUser(command_data);					
				} else {
					// Create a user from scratch
					result = createUserAt(serverGroup, test_username, vrl.getPassword());
				}
				
				// A result containing "error" in any letter case aborts the loop, and the
				// exception propagates out of create_users.
				if(result.toLowerCase().contains("error")){
					throw new Exception("Error on user creation! Error message: "+result);
				}
				
				String tmp_url = vrl.toString();
				String url = vrl.getProtocol()+"://"+test_username+":"+vrl.getPassword()+tmp_url.substring(tmp_url.indexOf('@'));
				user.put("url", url);
				user.put("user_name", test_username);				

				user.put("serverGroup", serverGroup);
								
				Thread.sleep(300);   	
			}			
			else{
				// Set url
				user.put("url", config.getProperty("url", ""));
			}
			
			// Each entry gets its own clone of connection, which replaces the shared reference put
			// in above.
			if(connection.size()>0){
				user.put("connection_settings", connection.clone());
			}			
			
			unique_users.add(user);
		}
		return unique_users;
		} finally {
			tvfs.logout();
		}
	}

	// Create a new user on the server
	String createUserAt(String serverGroup, String test_username, String password) throws Exception {
		String url;

		// If the vfs_mode is set to connection profile, then don't create a new folder for the user: store the profile
		if(config.getProperty("vfs_mode", "server").equals("profile")) {
			url = config.getProperty("vfs_profile", "");
			if(url.equals("")) throw new Exception("No connection profile for the test users to work in.");
		} else {
			// Test if vfs_path is valid and normalize it
			String base = config.getProperty("vfs_path", "/").trim();
			// Normalises the path, for example vfs_path "tests" becomes "/tests/", so the folder
			// for user t1 is /tests/t1/.
			if(!base.startsWith("/")) base = "/" + base;
			if(!base.endsWith("/")) base = base + "/";
			
			// Create folder for the test user
			String dir = base + test_username + "/";
			Log.msg("Create the folder of " + test_username + " on the server: " + dir);
			admin_user.adminXMLCreateDirectory(dir, false);

			// Generate an URL for it
			url = "FILE:" + dir;
		}
				
		Properties u = new Properties();
		u.put("root_dir", "/");
		u.put("username", test_username);
		u.put("password", password);
		u.put("max_logins", "0");
		u.put("userVersion", "6");
		u.put("version", "1.0");
		long now = System.currentTimeMillis();
		u.put("created_time", "" + now);
		u.put("updated_time", "" + now);

		Properties privs = new Properties();
		// Grants the full set of permissions on the user's root.
		privs.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");

		Properties item = new Properties();
		item.put("url", url);
		item.put("type", "DIR");
		
		// Builds one mount named after the user at "/", whose vfs_item list holds a single DIR
		// item pointing at url.
		Vector one = new Vector(); 
		one.addElement(item);
		
		Properties mount = new Properties();
		mount.put("name", test_username);
		mount.put("path", "/");
		mount.put("vfs_item", one);
		
		Vector vfs_items = new Vector();
		vfs_items.addElement(mount);

		Properties data = new Properties();
		data.put("serverGroup", serverGroup);
		data.put("user_name", test_username);
		// The user record, permissions and VFS are each sent as XML built by Common.getXMLString.
		data.put("user", Common.getXMLString(u, "user"));
		data.put("permissions", Common.getXMLString(privs, "privs"));
		data.put("vfs_items", Common.getXMLString(vfs_items, "VFS"));

		// Create the user
		return admin_user.createUser(data);
	}

	public void deleteUniqueUsers(Vector unique_users) throws Exception {
		// Delete test user and their folders
		if(config.getProperty("delete_test_users", "true").equals("true")){		
			Properties temp_user = new Properties();
			temp_user.put("url", config.getProperty("url", ""));
					
			Log.setLogSection("TestPortItemUniqueUsersDelete|"+vrl.getHost()+":"+vrl.getPort()+"|");
			TestVFS tvfs = new TestVFS(temp_user);
			Log.msg("Delete unique test users. Count=" + concurrent_users);
			
			for(int x = 0; x < unique_users.size(); x++){							
				Properties command_data;
				command_data = (Properties)unique_users.get(x);	
				
				// Folder deletion and user deletion each have their own try block, so one failure
				// neither skips the other step nor stops the loop.
				try{
					String user_name = command_data.getProperty("user_name", "");
					// In server mode with a vfs_path the folder is deleted through the admin user;
					// otherwise it is deleted through TestVFS, and only if stat finds it.
					if (config.getProperty("vfs_mode", "server").equals("server") && !config.getProperty("vfs_path", "").trim().equals("")) {
						String base = config.getProperty("vfs_path", "").trim(); 
						if(!base.endsWith("/")) base = base + "/";
						admin_user.adminXMLDeleteDirectory(base + user_name, false);
					} else {
						// Only delete the folder if it exists
						if(tvfs.stat(vrl.getPath() +user_name + "/") != null){		
							// Delete folder
							tvfs.delete_folder(vrl.getPath() + user_name + "/");
						}
					}
				}catch(Exception e){
					Log.msg(e);
				}
				
				try{
					// Delete user
					admin_user.deleteUser(command_data);
				}catch(Exception e){
					Log.msg(e);
				}				
	
				Thread.sleep(300);	    				
			}
			tvfs.logout();
		}		
	}

	/**
	 * Turns an exception into log lines: first the thread name and the exception, then one line
	 * per stack frame with a prefix built from the config name and the date. Holding the Log.class
	 * lock keeps the shared date format from being used by two threads at once.
	 */
	public Vector log(Exception e) { 
    	Vector log = new Vector(); 
		String log_date;
		synchronized (Log.class) {
			log_date = "|_" + (Log.current_config.equals("") ? "BraneVik_Test" : Log.current_config) + "_|_" + Log.logDateFormat.format(new Date()) + "_|_"; 
		}
		
		StackTraceElement[] ste = e.getStackTrace(); 
		log.add(Thread.currentThread().getName()+"_:_"+e.toString());		
		for(int x = 0; x < ste.length; x++){ 
			log.add(log_date+ste[x].getClassName()+"."+ste[x].getMethodName()+"_:_"+ste[x].getLineNumber());            	
		} 
		
		return log;
	}
}//end class
