package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.VRL;

import java.io.ByteArrayInputStream;
import java.util.Properties;
import java.util.Vector;

/**
	Checks what a limited user administrator can and cannot do.
	
	The node's admin builds the group, a user outside it and the limited admin:
	a user whose site contains (USER_ADMIN), whose admin_group_name is the
	group under test and whose allowed_config lists the permissions switched
	on in the config. The limited admin then works on the users of its group
	and is tried on what it must be refused. Everything the test makes is
	removed again unless keep is on.
**/
public class TestLimitedAdmin{
	/** the allowed_config permission names */
	public static final String PERMISSIONS[]={"create_user", "delete_user", "batch_update", "modify_inheritance", "password"};
	Properties config;
	AdminUser admin;																		// the node admin
	AdminUser limited=null;																	// the user admin, the checks
	String server_group, group, folder, password;
	Vector made=new Vector();																// every user this test creates
	boolean members_by_limited=false;
	Vector vfs_set=new Vector();
	boolean folder_made=false;
	int ok=0, failed=0, skipped=0;
	/**
		@param config
			url, login_url, server_group, count, folder, password, keep,
			and one do_<name> per phase and one perm_<name> per
			allowed_config entry, true/false.
		@param admin
			the node's admin.
	**/
	public TestLimitedAdmin(Properties config, AdminUser admin){
		this.config=config;
		this.admin=admin;
		this.server_group=config.getProperty("server_group", "MainUsers");
		this.group=TestNames.group();
		this.folder=Utils.dir(config.getProperty("folder", "/"));
		this.password=config.getProperty("password", "1234");
	}
	public void test() throws Exception{
		Log.setLogSection("TestLimitedAdmin|"+group+"|");
		if(admin==null) throw new Exception("Missing admin user! A limited admin test needs the server node's admin login.");
		Exception broke=null;
		try{
			setUp();
			run();
			refusals();
		}catch(Exception e){
			broke=e;
			Log.msg(e);
		}finally{
			tearDown();
			Log.msg("===========================================================Limited Admin Result=================================================");
			Log.msg("|Result=| Passed: "+ok+" | Skipped: "+skipped+" | Failed: "+failed+" |");
			Log.msg("=================================================================================================================================");
		}
		if(broke!=null) throw broke;
		if(failed>0) throw new Exception("ERROR: "+failed+" limited admin check(s) failed.");
	}
	// ---------------------------------------------------------------- the run
	void setUp() throws Exception{
		task("Build the group");
		Log.msg("Group "+group+" in "+server_group+", its users work in "+folder);
		admin.adminXMLCreateDirectory(folder);
		folder_made=!folder.equals("/");
		createUser(group, folder, null);																// the template user
		createUser(TestNames.outsider(), folder+TestNames.outsider()+"/", null);				// a user of the site and not of the group
		admin.adminXMLCreateDirectory(folder+TestNames.outsider()+"/");
		task("Create the limited admin");
		createLimitedAdmin();
		setGroup(group, group+";"+TestNames.limitedAdmin());										// the group to administer, by name only
		limited=new AdminUser(login(TestNames.limitedAdmin(), password));
		limited.login("(USER_ADMIN)");
		Log.msg("Logged in as the limited admin "+TestNames.limitedAdmin()+", allowed_config = "+allowedConfig());
	}
	Properties login(String user, String pass){
		Properties p=new Properties();
		p.put("url", config.getProperty("url", ""));
		p.put("username", user);
		p.put("password", pass);
		return p;
	}
	/** the permissions this test was told to check, comma separated */
	String allowedConfig(){
		String s="";
		for(int x=0;x<PERMISSIONS.length;x++)
			if(allowed(PERMISSIONS[x]))
				s+=(s.equals("")?"":",")+PERMISSIONS[x];
		return s.equals("")?"none":s;
	}
	boolean allowed(String permission){
		return config.getProperty("perm_"+permission, "false").equals("true");
	}
	/** the server group of a call - the limited admin administers its own group, the node's admin the whole node */
	String scope(AdminUser as){
		return as!=null && as==limited?group:server_group;
	}
	boolean does(String what){
		return config.getProperty("do_"+what, "true").equals("true");
	}
	/** make the limited admin. Its allowed_config holds the permissions to check, its admin_group_name the group it administers. */
	void createLimitedAdmin() throws Exception{
		Properties u=new Properties();
		u.put("username", TestNames.limitedAdmin());
		u.put("password", password);
		u.put("root_dir", "/");
		u.put("max_logins", "0");
		u.put("userVersion", "6");
		u.put("version", "1.0");
		u.put("site", "(USER_ADMIN)");
		u.put("admin_group_name", group);
		u.put("allowed_config", (allowedConfig().equals("none")?"none":allowedConfig()));
		long now=System.currentTimeMillis();
		u.put("created_time", ""+now);
		u.put("updated_time", ""+now);
		Properties privs=new Properties();
		privs.put("/", "(read)(view)");
		Properties data=new Properties();
		data.put("serverGroup", server_group);
		data.put("user_name", TestNames.limitedAdmin());
		data.put("user", Common.getXMLString(u, "user"));
		data.put("permissions", Common.getXMLString(privs, "privs"));
		data.put("vfs_items", Common.getXMLString(new Vector(), "VFS"));
		String result=admin.createUser(data);
		if(!AdminUser.isOk(result)) throw new Exception("Could not create the limited admin: "+result);
		made.addElement(TestNames.limitedAdmin());
	}
	/** one user with full permissions on / and, if a path is given, a map of it. Made by the node's admin when as is null, else by as. */
	void createUser(String name, String path, AdminUser as) throws Exception{
		Properties u=new Properties();
		u.put("username", name);
		u.put("password", password);
		u.put("root_dir", "/");
		u.put("max_logins", "0");
		u.put("userVersion", "6");
		u.put("version", "1.0");
		long now=System.currentTimeMillis();
		u.put("created_time", ""+now);
		u.put("updated_time", ""+now);
		Properties privs=new Properties();
		privs.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		Properties data=new Properties();
		data.put("serverGroup", scope(as));
		data.put("user_name", name);
		data.put("user", Common.getXMLString(u, "user"));
		data.put("permissions", Common.getXMLString(privs, "privs"));
		data.put("vfs_items", Common.getXMLString(path==null?new Vector():vfs(name, new String[]{path}), "VFS"));
		String result=(as==null?admin:as).createUser(data);
		if(!AdminUser.isOk(result)) throw new Exception("Could not create "+name+": "+result);
		if(as==null) made.addElement(name);
	}
	/** the VFS items of a user_items hashtable, shaped to be written back: Properties
	    carrying a vfs_item entry pass through, a Vector whose first element is a
	    Properties is wrapped in a mount built from that first element. */
	static Vector submissionVfs(Object stored){
		Vector out=new Vector();
		if(!(stored instanceof Vector)) return out;
		Vector v=(Vector)stored;
		for(int x=0;x<v.size();x++){
			Object e=v.elementAt(x);
			if(e instanceof Properties && ((Properties)e).get("vfs_item")!=null)
				out.addElement(e);
			else if(e instanceof Vector && ((Vector)e).size()!=0 && ((Vector)e).elementAt(0) instanceof Properties){
				Vector inner=(Vector)e;
				Properties first=(Properties)inner.elementAt(0);
				Properties mount=new Properties();
				mount.put("name", first.getProperty("name", ""));
				mount.put("path", first.getProperty("path", "/"));
				mount.put("type", first.getProperty("type", "DIR"));
				mount.put("vfs_item", inner);
				out.addElement(mount);
			}
		}
		return out;
	}
	/**
		Maps to give a user, one mount at / per path. A single map is named
		after the user, several are named folder1, folder2 and so on.
	**/
	static Vector vfs(String name, String[] paths){
		Vector vfs_items=new Vector();
		for(int x=0;x<paths.length;x++){
			Properties item=new Properties();
			item.put("url", "FILE:"+paths[x]);
			item.put("type", "DIR");
			Vector one=new Vector();
			one.addElement(item);
			Properties mount=new Properties();
			mount.put("name", paths.length==1?name:"folder"+(x+1));
			mount.put("path", "/");
			mount.put("vfs_item", one);
			vfs_items.addElement(mount);
		}
		return vfs_items;
	}
	/** create "count" users THE SAME WAY - through one admin - and add them to the group */
	int makeUsers(Vector members, AdminUser as) throws Exception{
		int count=count();
		for(int x=0;x<count && !Start.isStopRequested();x++){
			String name=TestNames.user(x);
			String own=folder+name+"/";
			if(does("subfolder")) admin.adminXMLCreateDirectory(own, false);						// the node's admin makes the folder, whoever makes the user
			try{
				createUser(name, does("subfolder")?own:null, as);
				if(as!=null) made.addElement(name);
				members.addElement(name);
				setGroup(group, groupMembers(members));												// the group by name
				if(does("inherit")) setInheritance(name, group);										// inherit from the group by name
			}catch(Exception e){
				if(as==null) throw e;
				Log.msg("The limited admin could not create "+name+": "+e.getMessage());
				break;
			}
		}
		return members.size();
	}
	/** whether the set-up needs a user to exist - true only when one of the phases below acts on a user */
	boolean needsUsers(){
		return does("vfs_one") || does("vfs_many") || does("rename") || does("login") || does("delete");
	}
	void run() throws Exception{
		Vector members=new Vector();
		if(does("create") && allowed("create_user")){
			task("Create users as the limited admin");
			members_by_limited=makeUsers(members, limited)>0;
			int really=countExisting(members);
			check(really==count() && really>0, "create "+count()+" user(s) as the limited admin", really+" of "+count()+" really exist on the server");
		}else if(does("create"))
			skip("create users as the limited admin", "create_user is off - that it is refused is checked below");
		if(members.size()==0 && needsUsers()){
			task("Create the users with the node's admin");
			makeUsers(members, null);
			Log.msg(members.size()+" user(s) created by the node's admin, so the checks below have a user of the group to work on.");
		}
		if(does("vfs_one") && members.size()<1)
			skip("one VFS item", "there is no user of the group to set it on");
		if(does("vfs_one") && members.size()>0){
			task("Give a user one VFS item");
			String name=""+members.elementAt(0);
			try{
				String path=folder+name+"/";
				admin.adminXMLCreateDirectory(path, false);
				setVfs(name, new String[]{path});
				vfs_set.addElement(name);
				check(vfsCount(name)==1 && shadow(name).equals(""), "one VFS item on "+name, vfsCount(name)+" item(s) in effect"+shadow(name));
			}catch(Exception e){check(false, "one VFS item on "+name, e.getMessage());}
		}
		if(does("vfs_many") && members.size()<2)
			skip("two VFS items", members.size()+" user(s) of the group: the check needs two");
		if(does("vfs_many") && members.size()>1){
			task("Give a user two VFS items");
			String name=""+members.elementAt(1);
			try{
				String a=folder+name+"_a/", b=folder+name+"_b/";
				admin.adminXMLCreateDirectory(a, false);
				admin.adminXMLCreateDirectory(b, false);
				setVfs(name, new String[]{a, b});
				vfs_set.addElement(name);
				check(vfsCount(name)==2 && shadow(name).equals(""), "two VFS items on "+name, vfsCount(name)+" item(s) in effect"+shadow(name));
			}catch(Exception e){check(false, "two VFS items on "+name, e.getMessage());}
		}
		if(does("rename") && !allowed("create_user"))
			skip("rename a user", "a rename writes the user under a new name, which the server only allows with create_user");
		else if(does("rename") && members.size()<1)
			skip("rename a user", "there is no user of the group to rename");
		else if(does("rename") && members.size()>0){
			task("Rename a user");
			String from=""+members.elementAt(members.size()-1);
			String to=from+"_renamed";
			try{
				rename(from, to);
				boolean old_gone=!exists(from), new_there=exists(to);
				check(old_gone && new_there, "rename "+from+" to "+to, old_gone && new_there?"":"the call answered OK, but "+from+" is "+(old_gone?"gone":"still there")+" and "+to+" is "+(new_there?"there":"not there"));
				if(old_gone && new_there){
					made.addElement(to);
					members.setElementAt(to, members.size()-1);
				}
			}catch(Exception e){check(false, "rename "+from, e.getMessage());}
		}
		if(does("login") && members.size()<1)
			skip("the login check", "there is no user of the group to log in as");
		if(does("login") && members.size()>0)
			try{loginCheck(""+members.elementAt(0));}catch(Exception e){check(false, "the login check", e.getMessage());}
		if(does("delete") && members.size()<1)
			skip("delete a user", "there is no user of the group to delete");
		if(does("delete") && members.size()>0){
			task("Delete a user as the limited admin");
			String name=""+members.elementAt(members.size()-1);
			String message="";
			boolean gone=false;
			try{
				Properties data=new Properties();
				data.put("serverGroup", scope(limited));
				data.put("user_name", name);
				limited.deleteUser(data);
				gone=!exists(name);
			}catch(Exception e){message=e.getMessage();}
			check(allowed("delete_user")==gone, "delete "+name+" with delete_user "+(allowed("delete_user")?"on":"off"), gone?"it is gone":"it is still there. "+message);
			if(gone) members.removeElementAt(members.size()-1);
		}
	}
	/** logs the user in over VRL and reads back what the server gives it */
	void loginCheck(String name) throws Exception{
		if(members_by_limited && !allowed("password")){
			// users made by a limited admin without the password permission
			// have no password to log in with, so the check is skipped
			skip("the login check", "the limited admin has no \"password\" permission, so the users it creates have no password to log in with");
			return;
		}
		task("The user logs in and lists its VFS");
		Vector stored=storedVfsNames(name);
		Log.msg("The limited admin gave "+name+" "+stored.size()+" VFS item(s): "+stored);
		if(vfs_set.contains(name) && !shadow(name).equals("")){
			// the mounts written on the user are not in effect (see shadow),
			// so a login is not tried
			check(false, name+" sees what the limited admin gave it", "it gets "+stored+" instead"+shadow(name));
			return;
		}
		String url=config.getProperty("login_url", "");
		if(url.equals("")){
			// no login url: only the stored mapping can be inspected
			check(stored.size()>0, "read back the VFS of "+name+" (no port given, so nobody logged in)", ""+stored);
			return;
		}
		VRL vrl=new VRL(url);
		String as=vrl.getProtocol()+"://"+VRL.vrlEncode(name)+":"+VRL.vrlEncode(password)+"@"+vrl.getHost()+":"+vrl.getPort()+"/";
		Properties p=new Properties();
		p.put("url", as);
		TestVFS tvfs=null;
		try{
			tvfs=new TestVFS(p);
			tvfs.instant_log=true;
			Vector seen=new Vector();
			Vector items=tvfs.list("/", true);
			for(int x=0;x<items.size();x++)
				seen.addElement(((Properties)items.elementAt(x)).getProperty("name", ""));
			boolean all=stored.size()>0;
			String detail="";
			for(int x=0;x<stored.size();x++){
				String mount=""+stored.elementAt(x);
				try{
					tvfs.list("/"+mount+"/", false);
					detail+=(detail.equals("")?"":", ")+mount+" can be listed";
				}catch(Exception e){
					all=false;
					detail+=(detail.equals("")?"":", ")+mount+" cannot be listed: "+e.getMessage();
				}
			}
			check(all, name+" sees what the limited admin gave it", "stored "+stored+", the root holds "+seen+". "+detail);
		}catch(Exception e){
			check(false, name+" logs in", e.getMessage());
		}finally{
			if(tvfs!=null) try{tvfs.logout();}catch(Exception e){}
		}
	}
	// ---------------------------------------------------------------- refusals
	void refusals(){
		if(!does("refusals")) return;
		try{refusals2();}catch(Exception e){
			check(false, "the refusal checks", e.getMessage());
		}
	}
	void refusals2() throws Exception{
		if(!allowed("create_user")){
			task("Refused: create without create_user");
			String name=TestNames.user(900);
			String message="";
			try{createUser(name, null, limited);}catch(Exception e){message=e.getMessage();}
			boolean there=exists(name);
			if(there) made.addElement(name);
			check(!there, "create is refused without create_user", there?"the user was created anyway":"refused: "+message);
		}
		if(!allowed("delete_user") && made.contains(TestNames.outsider())){
			task("Refused: delete without delete_user");
			String message="";
			try{
				Properties data=new Properties();
				data.put("serverGroup", scope(limited));
				data.put("user_name", TestNames.outsider());
				limited.deleteUser(data);
			}catch(Exception e){message=e.getMessage();}
			check(exists(TestNames.outsider()), "delete is refused without delete_user", exists(TestNames.outsider())?"refused: "+message:"the user was deleted anyway");
		}
		task("Refused: a user outside the group");
		String before=userXml(TestNames.outsider());
		String message="";
		try{setVfs(TestNames.outsider(), new String[]{folder});}catch(Exception e){message=e.getMessage();}
		String after=userXml(TestNames.outsider());
		check(before.equals(after), "the limited admin cannot change a user outside its group", before.equals(after)?"unchanged"+(message.equals("")?" (but the call answered OK - a silent refusal)":", refused: "+message):"IT CHANGED THE USER");
	}
	// ---------------------------------------------------------------- cleanup
	/** runs from test()'s finally. Removes everything, or leaves it for inspection. */
	void tearDown(){
		task("Remove everything this test made");
		if(config.getProperty("keep", "false").equals("true")){
			Log.msg("\"Keep what it made\" is on: "+made.size()+" user(s), the group "+group+" and "+folder+" are left on the server.");
			return;
		}
		if(limited!=null) try{limited.close();}catch(Throwable e){}
		Vector all=new Vector();
		// the test users found on the server are swept too, so a user that
		// failed part-way and is not in made still goes
		try{
			Vector on_server=admin.getUserList(server_group);
			for(int x=0;x<on_server.size();x++){
				String name=""+on_server.elementAt(x);
				if(TestNames.isOwnTestUser(name) && all.indexOf(name)<0) all.addElement(name);
			}
		}catch(Exception e){Log.msg(e);}
		for(int x=0;x<made.size();x++)
			if(all.indexOf(made.elementAt(x))<0) all.addElement(made.elementAt(x));
		int deleted=0;
		for(int x=0;x<all.size();x++){
			try{
				Properties data=new Properties();
				data.put("serverGroup", server_group);
				data.put("user_name", all.elementAt(x));
				admin.deleteUser(data);
				deleted++;
			}catch(Exception e){
				Log.msg("Could not delete "+all.elementAt(x)+": "+e.getMessage());
			}
		}
		try{setGroup(group, "");}catch(Exception e){Log.msg("Could not remove the group "+group+": "+e.getMessage());}
		boolean folder_gone=false;
		if(folder_made) try{deleteTree(folder, 0);folder_gone=true;}catch(Exception e){Log.msg("Could not remove "+folder+": "+e.getMessage());}
		Log.msg(deleted+" of "+all.size()+" user(s) deleted, the group removed, "+folder+(folder_gone?" removed. The server is as it was.":" is still there."));
	}
	/** deletes a folder and everything under it, at most 10 levels deep */
	void deleteTree(String path, int depth) throws Exception{
		if(depth>10) throw new Exception("Folder nested deeper than 10 levels: "+path);
		Vector items=admin.getAdminXMLListing(Utils.dir(path), server_group);
		for(int x=0;x<items.size();x++){
			String item=Common.url_decode(""+items.elementAt(x));
			if(item.equals("") || Utils.dir(item).equals(Utils.dir(path))) continue;
			if(item.endsWith("/")) deleteTree(item, depth+1);
			else admin.adminXMLDeleteDirectory(item);
		}
		admin.adminXMLDeleteDirectory(path.endsWith("/")?path.substring(0, path.length()-1):path);
	}
	// ---------------------------------------------------------------- helpers
	int count() throws Exception{
		try{
			int n=Integer.parseInt(config.getProperty("count", "3").trim());
			if(n<1) throw new NumberFormatException();
			return n;
		}catch(NumberFormatException e){
			throw new Exception("How many users should the limited admin create? \""+config.getProperty("count", "")+"\" is not a number.");
		}
	}
	/** the group's username value: the template, the administrator, and every user of it (semicolon separated) */
	String groupMembers(Vector members){
		String s=group+";"+TestNames.limitedAdmin();
		for(int x=0;x<members.size();x++) s+=";"+members.elementAt(x);
		return s;
	}
	/** sets a group by name - the usernames value empty removes it */
	void setGroup(String name, String usernames) throws Exception{
		Properties c=admin.getCommandConfig();
		c.put("group_name", name);
		c.put("usernames", Common.url_encode(usernames));
		c.put("serverGroup", server_group);
		post(admin, "command=setUserItem&xmlItem=groups&data_action="+(usernames.equals("")?"delete":"add")+"&serverGroup={serverGroup}&group_name={group_name}&usernames={usernames}&c2f={c2f}", c, "set group "+name);
	}
	/** a user inherits from a parent user, by name */
	void setInheritance(String user, String parent) throws Exception{
		Properties c=admin.getCommandConfig();
		c.put("inheritance_name", parent);
		c.put("usernames", Common.url_encode(user));
		c.put("serverGroup", server_group);
		post(admin, "command=setUserItem&xmlItem=inheritance&data_action=add&serverGroup={serverGroup}&inheritance_name={inheritance_name}&usernames={usernames}&c2f={c2f}", c, "inherit "+user+" from "+parent);
	}
	/** the limited admin replaces the user's whole VFS with maps of the given paths */
	void setVfs(String name, String[] paths) throws Exception{
		Properties got=userItems(name);
		Properties user=got==null?new Properties():(Properties)got.get("user");
		if(user==null) user=new Properties();
		Properties privs=got==null?null:(Properties)got.get("permissions");
		if(privs==null){
			privs=new Properties();
			privs.put("/", "(read)(write)(view)(delete)(deletedir)(makedir)(rename)(resume)");
		}
		Properties c=limited.getCommandConfig();
		c.put("data_action", "replace");
		c.put("serverGroup", scope(limited));
		c.put("command_user_name", name);
		c.put("user", AdminUser.postXml(Common.getXMLString(user, "user")));
		c.put("permissions", AdminUser.postXml(Common.getXMLString(privs, "privs")));
		c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs(name, paths), "VFS")));
		post(limited, "command=setUserItem&xmlItem=user&data_action={data_action}&serverGroup={serverGroup}&username={command_user_name}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}".replace("data_action={data_action}", "data_action=replace"), c, "set "+paths.length+" VFS item(s) on "+name);
	}
	/** a rename writes the user under the new name, taking its old VFS with it */
	void rename(String from, String to) throws Exception{
		Properties got=userItems(from);
		Properties user=got==null?new Properties():(Properties)got.get("user");
		if(user==null) user=new Properties();
		user.put("username", to);
		user.put("user_name", to);
		Properties privs=got==null?new Properties():(Properties)got.get("permissions");
		Vector vfs_items=got==null?new Vector():submissionVfs(got.get("vfs_items"));
		Properties c=limited.getCommandConfig();
		c.put("serverGroup", scope(limited));
		c.put("command_user_name", to);
		c.put("old_username", Common.url_encode(from));
		c.put("user", AdminUser.postXml(Common.getXMLString(user, "user")));
		c.put("permissions", AdminUser.postXml(Common.getXMLString(privs==null?new Properties():privs, "privs")));
		c.put("vfs_items", AdminUser.postXml(Common.getXMLString(vfs_items, "VFS")));
		post(limited, "command=setUserItem&xmlItem=user&data_action=new&serverGroup={serverGroup}&username={command_user_name}&old_username={old_username}&user={user}&permissions={permissions}&vfs_items={vfs_items}&c2f={c2f}", c, "rename "+from+" to "+to);
	}
	/** the user_items of a user as the node's admin reads them, or null */
	Properties userItems(String name){
		try{
			Properties data=new Properties();
			data.put("serverGroup", server_group);
			data.put("user_name", name);
			Properties response=admin.getUser(data);
			Properties response_data=(Properties)response.get("response_data");
			return response_data==null?null:(Properties)response_data.get("user_items");
		}catch(Exception e){
			return null;
		}
	}
	/** looks the user up in the user list, and once more after a short wait */
	boolean exists(String name){
		if(inList(name)) return true;
		try{Thread.sleep(1500);}catch(InterruptedException e){}
		return inList(name);
	}
	boolean inList(String name){
		try{
			return admin.getUserList(server_group).indexOf(name)>=0;
		}catch(Exception e){
			Log.msg(e);
			return false;
		}
	}
	int countExisting(Vector names){
		int n=0;
		for(int x=0;x<names.size();x++)
			if(exists(""+names.elementAt(x))) n++;
		return n;
	}
	/**
		Why a user's own VFS map may not be in effect: a user with no root_dir
		of its own has its VFS resolved through inheritance to the group
		template. Empty when the user carries its own root_dir.
	**/
	String shadow(String name){
		Properties items=userItems(name);
		Properties user=items==null?null:(Properties)items.get("user");
		if(user!=null && !user.containsKey("root_dir"))
			return ". "+name+" has no root_dir of its own, so its VFS is resolved through inheritance to the group template and the mounts written on the user are not used";
		return "";
	}
	/** how many mounts are stored on a user */
	int vfsCount(String name){
		return storedVfsNames(name).size();
	}
	Vector storedVfsNames(String name){
		Vector out=new Vector();
		Properties items=userItems(name);
		Object o=items==null?null:items.get("vfs_items");
		if(!(o instanceof Vector)) return out;
		Vector v=(Vector)o;
		for(int x=0;x<v.size();x++){
			Object e=v.elementAt(x);
			if(e instanceof Properties && ((Properties)e).getProperty("name")!=null) out.addElement(((Properties)e).getProperty("name"));
			else if(e instanceof Vector && ((Vector)e).size()>0 && ((Vector)e).elementAt(0) instanceof Properties){
				String n=((Properties)((Vector)e).elementAt(0)).getProperty("name", "");
				if(!n.equals("")) out.addElement(n);
			}
		}
		return out;
	}
	/** a user_items hashtable serialized, for the before/after comparison */
	String userXml(String name){
		Properties items=userItems(name);
		if(items==null) return "";
		try{return Common.getXMLString(items, "user_items");}catch(Exception e){return "";}
	}
	void post(AdminUser as, String command, Properties c, String what) throws Exception{
		String result=Utils.httpPostCall("WebInterface/function/", command, c);
		byte[] temp=result.getBytes("UTF8");
		Object o=Utils.readXMLObject(new ByteArrayInputStream(temp, 0, temp.length));
		String status=o instanceof Properties?((Properties)o).getProperty("response_status", ""):result;
		Log.msg(what+" : "+status);
		if(status.toLowerCase().indexOf("error")>=0 || status.toLowerCase().indexOf("fail")>=0 || status.toLowerCase().indexOf("denied")>=0)
			throw new Exception(status);
	}
	void task(String name){Log.msg("=== Task: "+name+" ===");}
	void check(boolean passed, String what, String detail){
		if(passed) ok++; else failed++;
		Log.msg((passed?"PASS: ":"FAIL: ")+what+(detail==null||detail.equals("")?"":" - "+detail));
	}
	void skip(String what, String why){
		skipped++;
		task(what);
		Log.msg("SKIP: "+what+(why==null||why.equals("")?"":" - "+why));
	}
}
