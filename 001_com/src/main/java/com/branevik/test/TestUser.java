/*
 * Tests a user's web session through UserWebCommands built from config: testFiles lists / and
 * /branevik, and testLogin logs in, holds the session, then closes it.
 */
package com.branevik.test;

import java.util.Properties;
import java.util.Vector;

public class TestUser extends TestBraneVikServer {
	
	UserWebCommands user = null;
	
	static final String params = "url,username,password,client_id";

	public TestUser(Properties p) throws Exception {
		super(p);
		this.user = new UserWebCommands(config);
	}

	public void testFiles() throws Exception {
		Log.setLogSection("Test User: Files");
	    Properties p = this.user.list("/");
	    if(p != null){
	    	Vector list = (Vector)p.get("listing"); 
		    for(Object item: list) {
		    	Properties properties = (Properties)item;
		    }
	    }
	    
	    p = this.user.list("/branevik");
	    if(p != null){
	    	Vector list = (Vector)p.get("listing"); 
		    for(Object item: list) {
		    	Properties properties = (Properties)item;
		    }
	    }
	}

	public void testLogin(long max_session_time) throws Exception {
		this.user.login();
		
		// Values below 50 are raised to 50, so zero or a negative time still sleeps 50 ms.
		if(max_session_time < 50){
			max_session_time = 50;
		}
		Thread.sleep(max_session_time);
		this.user.close();
	}

}//end class
