/*
 * Exercises the admin API using the admin session set on it. After logging in it calls read-only
 * user and settings queries, creates a timestamped folder under the admin's home directory, then
 * creates one user in MainUsers and deletes it again. testAdmin stores the folder path and user
 * name in fields before creating either, so close can remove whatever is left whether testAdmin
 * finished or threw. Callers run close after testAdmin, in a finally.
 */
package com.branevik.test;

import com.branevik.client.Common;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

public class TestAdminUser extends TestUser {
    private String test_folder = "";
    private String test_user_group = "";
    private String test_user_name = "";

    static final String params = "url,username,password,client_id";

    public TestAdminUser(Properties p) throws Exception {
        super(p);

        Log.setLogSection("TestAdmin");
    }

    public void testAdmin() throws Exception {
        admin_user.login();

        /** Test API GET methods */
        admin_user.getUserList("MainUsers");
        String server_setting_keys = "server_groups,random_password_length,min_password_length,min_password_numbers,min_password_lowers,min_password_uppers,min_password_specials,unsafe_password_chars,blank_passwords,email_templates,plugins,miniURLs,user_default_folder_privs,miniURLHost,tunnels,CustomForms,registration_name,rid,replicate_session_host_port";
        admin_user.getServerSettingItems(server_setting_keys);
        admin_user.getServerItem("server_settings/server_list");

        /** Test create/delete user to run a simple API tests on user actions */
        /** Create new folder for test users */
        String home_dir = admin_user.getHomeDir();
        // Without the trailing slash, appending the folder name would extend the last path segment
        // instead of making a child: "/home" plus "X" gives "/homeX" rather than "/home/X".
        if (!home_dir.endsWith("/"))
            home_dir = home_dir + "/";
        // Minute-resolution stamp. Locale.US keeps the digits ASCII whatever the machine's locale
        // is.
        SimpleDateFormat yyyy_MM_dd_HH_mm = new SimpleDateFormat("yyyy_MM_dd_HH_mm", Locale.US);
        String test_folder_home = TestNames.folder("BraneVikTest", yyyy_MM_dd_HH_mm.format(new Date()));
        // Stored before the folder is created, so close still tries to delete it when creation
        // throws.
        test_folder = home_dir + test_folder_home;        
        admin_user.adminXMLCreateDirectory(test_folder);

        /** Using MainUsers group for test users */
        test_user_group = "MainUsers";
        // The field is set before createUser runs, so close still tries to delete the user if
        // creation fails. The method's parameter of the same name shadows the field and receives
        // this value.
        test_user_name = TestNames.user("admin");
        // create the test user in the test user group
        createUser(test_user_group, test_user_name);
        // delete user
        deleteTestUser();
    }

    void deleteTestUser() throws Exception {
        Properties delete_user_data = new Properties();
        delete_user_data.put("serverGroup", test_user_group);
        delete_user_data.put("user_name", test_user_name);
        admin_user.deleteUser(delete_user_data);
        // Cleared only after deleteUser returns, so a failed delete leaves the name set and close
        // tries again.
        test_user_name = "";
    }

    public void createUser(String serverGroup, String test_user_name) throws Exception, IOException{
        // create new user
        Properties p = new Properties();
        // The user, its privileges on "/" and an empty VFS list are each serialized to XML with
        // Common.getXMLString and sent together in one createUser call.
        p.put("root_dir", "/");
        p.put("username", test_user_name);
        p.put("password", "1234");
        p.put("max_logins", "0");
        p.put("userVersion", "6");
        p.put("version", "1.0");
        // One clock reading is used for both fields, so created and updated times are equal.
        long current_date = System.currentTimeMillis();
        p.put("created_time", "" + current_date);
        p.put("updated_time", "" + current_date);
        String user_xml = Common.getXMLString(p, "user");
        
        Properties permissions = new Properties();
        permissions.put("/", "(read)(view)(resume)");
        String permissions_xml = Common.getXMLString(permissions, "privs");
        
        String vfs_items_xml = Common.getXMLString(new Vector(), "VFS");
        
        Properties create_user_data = new Properties();
        create_user_data.put("serverGroup", serverGroup);
        create_user_data.put("user_name", test_user_name);
        create_user_data.put("user", user_xml);
        create_user_data.put("permissions", permissions_xml);
        create_user_data.put("vfs_items", vfs_items_xml);
        admin_user.createUser(create_user_data);
    }

    public void close() throws Exception {
        // Delete the test user and folder, even if deleting the user fails.
        Exception failed = null;
        // An empty name means no user is pending, either because none was created or because
        // testAdmin already deleted it.
        if (!test_user_name.equals("")) {
            try {
                deleteTestUser();
            } catch (Exception e) {
                failed = e;
                Log.msg(e);
            }
        }

        // delete the test user folder
        if (!test_folder.equals("")) {
            // The folder is removed even when the user delete failed. That saved failure is
            // rethrown only after this step.
            admin_user.adminXMLDeleteDirectory(test_folder);
            test_folder = "";
        }

        if (failed != null)
            throw failed;
    }
}
