/*
 * Creates and removes load-test accounts on the server through an AdminUser, which setAdminUser
 * must supply before provision or cleanUp, since both throw without it. The Properties given to
 * the constructor hold every setting, such as count, source, template_user and server_group.
 * provision copies a template user or builds a new one for each index, named by TestNames.user,
 * and its finally block passes the names it made to deleteUsers unless delete_after is turned off.
 * cleanUp instead lists the group and deletes every name that starts with the marker prefix.
 */
package com.branevik.test;

import com.branevik.client.Common;

import java.util.Properties;
import java.util.Vector;

/**
*  Creates and removes the server side accounts the load tests run against.
*  Every name starts with MARKER + test id, so cleanUp can find the
*  accounts again.
*/
public class TestProvisionUsers {
    /**
     * Null until setAdminUser is called.
     */
    AdminUser admin_user = null;
    Properties config = null;

    public TestProvisionUsers(Properties p) {
        config = p;
    }
    public void setAdminUser(AdminUser auser) {
        admin_user = auser;
    }
    public void provision() throws Exception {
        Log.setLogSection("ProvisionUsers");
        if (admin_user == null) {
            throw new Exception("Missing admin user! Creating test users needs the server node's admin login.");
        }
        int count = count();
        String group = config.getProperty("server_group", "MainUsers");
        // Any source other than exactly "new" copies, so the default path needs template_user to
        // be set.
        boolean copy = !config.getProperty("source", "copy").equals("new");
        String template = config.getProperty("template_user", "").trim();
        if (copy && template.equals("")) {
            throw new Exception("No template user to copy the test users from.");
        }
        // Only the exact string "true", the default, deletes the accounts afterwards; any other
        // value keeps them.
        boolean delete_after = config.getProperty("delete_after", "true").equals("true");
        //check the first name before creating any of them
        TestNames.validate(TestNames.user(0));
        Log.msg((copy ? "Copy " : "Create ") + count + " test user(s) in " + group
                + (copy ? " from " + template : "") + ". Name: " + TestNames.userPrefix() + "<user id>");
        long start = System.currentTimeMillis();
        // Holds only the names the server accepted, so the finally block deletes exactly those,
        // even when a copy or create throws partway or a stop ends the loop early.
        Vector made = new Vector();
        try {
            for (int x = 0; x < count; x++) {
                if (Start.isStopRequested()) {
                    Log.msg("Stop requested. " + made.size() + " of " + count + " test user(s) created.");
                    break;
                }
                String name = TestNames.user(x);
                if (copy) copyUser(group, template, name);
                else createUser(group, name);
                made.addElement(name);
            }
            Log.msg(made.size() + " test user(s) ready in " + ((System.currentTimeMillis() - start) / 1000) + "s.");
        } finally {
            if (delete_after) {
                // With the default setting the accounts are removed as soon as the loop ends or
                // fails.
                deleteUsers(group, made);
            } else {
                Log.msg("Keeping the test users. A port load test can use them, and \"Delete the test users\" removes them again.");
            }
        }
    }
    int count() throws Exception {
        int count = 1;
        try {
            // Example: " 3 " parses to 3, while "abc" throws here and "0" throws below.
            count = Integer.parseInt(config.getProperty("count", "1").trim());
        } catch (NumberFormatException e) {
            throw new Exception("How many test users? \"" + config.getProperty("count", "") + "\" is not a number.");
        }
        if (count < 1) {
            throw new Exception("How many test users? " + count + " is not enough.");
        }
        return count;
    }
    void copyUser(String group, String template, String name) throws Exception {
        Properties data = new Properties();
        data.put("serverGroup", group);
        data.put("user_name", template);
        data.put("new_user", name);
        data.put("add_username_to_vfs", config.getProperty("add_username_to_vfs", "true"));
        data.put("password", config.getProperty("password", "1234"));
        String result = admin_user.duplicateUser(data);
        // A reply holding "error" in any letter case counts as a failure and ends provision, which
        // still deletes the users made so far.
        if (result.toLowerCase().indexOf("error") >= 0) {
            throw new Exception("Could not copy " + template + " to " + name + ": " + result);
        }
    }
    void createUser(String group, String name) throws Exception {
        Properties p = new Properties();
        p.put("root_dir", config.getProperty("root_dir", "/"));
        p.put("username", name);
        p.put("password", config.getProperty("password", "1234"));
        p.put("max_logins", "0");
        p.put("userVersion", "6");
        p.put("version", "1.0");
        long now = System.currentTimeMillis();
        p.put("created_time", "" + now);
        p.put("updated_time", "" + now);
        Properties privs = new Properties();
        // The root path gets one privilege string, and the account gets an empty VFS list.
        privs.put("/", config.getProperty("permissions", "(read)(view)(resume)"));
        Properties data = new Properties();
        data.put("serverGroup", group);
        data.put("user_name", name);
        data.put("user", Common.getXMLString(p, "user"));
        data.put("permissions", Common.getXMLString(privs, "privs"));
        data.put("vfs_items", Common.getXMLString(new Vector(), "VFS"));
        String result = admin_user.createUser(data);
        if (result.toLowerCase().indexOf("error") >= 0) {
            throw new Exception("Could not create " + name + ": " + result);
        }
    }
    void deleteUsers(String group, Vector names) throws Exception {
        int deleted = 0;
        for (int x = 0; x < names.size(); x++) {
            Properties data = new Properties();
            data.put("serverGroup", group);
            data.put("user_name", names.elementAt(x));
            // A failed delete is logged and the loop goes on, so the final count reports only the
            // deletes that succeeded.
            try {
                admin_user.deleteUser(data);
                deleted++;
            } catch (Exception e) {
                Log.msg(e);
            }
        }
        Log.msg(deleted + " of " + names.size() + " test user(s) deleted.");
    }
    /**
    *  Deletes every user named like a test user. Without an id in
    *  cleanup_id the whole marker goes, i.e. the accounts of every run.
    */
    public void cleanUp() throws Exception {
        Log.setLogSection("ProvisionUsers");
        if (admin_user == null) {
            throw new Exception("Missing admin user! Deleting test users needs the server node's admin login.");
        }
        String group = config.getProperty("server_group", "MainUsers");
        String only = config.getProperty("cleanup_id", "").trim();
        // Example: cleanup_id "7" pads to "7____", so only names that start with MARKER + "7____"
        // + "_" match; an empty id matches every name that begins with MARKER.
        String prefix = only.equals("") ? TestNames.MARKER : TestNames.MARKER + TestNames.pad(only) + TestNames.SEP;
        Vector all = admin_user.getUserList(group);
        Vector mine = new Vector();
        for (int x = 0; x < all.size(); x++) {
            if (((String)all.get(x)).startsWith(prefix)) mine.addElement(all.get(x));
        }
        Log.msg("Found " + mine.size() + " user(s) named " + prefix + "* in " + group
                + (only.equals("") ? " (every test run's)" : " (run " + only + " only)") + ".");
        deleteUsers(group, mine);
    }
}
