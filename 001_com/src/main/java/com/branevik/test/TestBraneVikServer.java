/*
 * Runs one server configuration's tests. The constructor opens an admin session when the
 * configuration has an admin_user block, and can clear the session log folder. test either runs an
 * ordered "steps" list, dispatching each step by its kind, or runs the fixed sequence: admin
 * checks, user provisioning, VFS items, then port items. Every path logs the admin out at the end.
 * A stop request is checked before each stage, step and item; in the fixed sequence the admin
 * checks are the exception. Every test that needs the admin API reuses the one admin_user session
 * created here.
 */
package com.branevik.test;

import com.branevik.client.Common;
import com.branevik.client.File_S;
import com.branevik.client.VRL;

import java.util.Properties;
import java.util.Vector;

public class TestBraneVikServer extends TestBraneVik {

    AdminUser admin_user = null;

    public TestBraneVikServer(Properties p) throws Exception {
        super(p);
        // Only here is the session created; every later path that needs it checks admin_user for
        // null first.
        if (config.get("admin_user") != null) {
            Properties admin_config = (Properties) config.get("admin_user");

            admin_user = new AdminUser(admin_config);
        }

        // Both conditions must hold: the flag must be exactly "true" and the folder must exist.
        if (config.getProperty("clear_session_logs", "false").equals("true") &&
            new File_S(Log.sessions_dir).exists()) {
            Common.recurseDelete_U(Log.sessions_dir, false);
        }
    }

    /**
     * Testing starts from here: runs the configured steps, or else the admin,
     * provisioning, VFS and port item tests, then logs the admin out.
     */
    @Override
    public String test() throws Exception {
        try {
        // When a steps list is present, the top-level admin_user flags, provision_users,
        // test_vfs_configs and portItems keys are not run at all.
        if (config.get("steps") instanceof Vector) {
            runSteps((Vector) config.get("steps"));
            if (admin_user != null && admin_user.isLoggedIn())
                admin_user.logout_call();
            return "";
        }

        // Admin checks run even after a stop request
        if (config.get("admin_user") != null)
            testAdminUser((Properties) config.get("admin_user"));

        // provision_users goes through the admin API and runs before the VFS and port item tests
        if (config.get("provision_users") != null && !Start.isStopRequested())
            provisionUsers((Properties) config.get("provision_users"));

        // test each VFS item
        if (config.get("test_vfs_configs") != null && !Start.isStopRequested()) 
            testVFSConfigs((Vector) config.get("test_vfs_configs"));

        // test server port items FTP Server/HTTP Server Port Items
        if (config.get("portItems") != null && !Start.isStopRequested()) {
            Vector portItems = (Vector) config.get("portItems");
            testPortItems(portItems);
        }
        } finally {
        // Runs even when a test throws, so the session is logged out before the exception reaches
        // testServer.
        if (admin_user != null && admin_user.isLoggedIn())
            admin_user.logout_call();
        }
        return "";
    }

    /**
     * Runs the configured steps in order, each by its kind.
     */
    protected void runSteps(Vector steps) throws Exception {
        // Stops between steps, never inside one.
        for (int x = 0; x < steps.size(); x++) {
            if (Start.isStopRequested()) {
                Log.msg("Stop requested. Skipping the remaining steps.");
                break;
            }
            Properties step = (Properties) steps.elementAt(x);
            // A step without "enabled" runs, whereas VFS and port items default to disabled.
            if (!step.getProperty("enabled", "true").equals("true"))
                continue;
            String kind = step.getProperty("kind", "");
            String name = step.getProperty("step_name", kind);
            Log.msg("=== Step " + (x + 1) + "/" + steps.size() + ": " + name + " ===");
            Vector one = new Vector();
            // The clone with enabled forced to "true" is wrapped as a one-item list for
            // testVFSConfigs and testPortItems, which skip items unless enabled is "true". For
            // example, a vfs step with no "enabled" key would otherwise be skipped there as
            // disabled.
            Properties enabled_step = (Properties) step.clone();
            enabled_step.put("enabled", "true");
            one.addElement(enabled_step);
            if (kind.equals("admin")) {
                Properties admin_config = (Properties) config.get("admin_user");
                if (admin_config == null)
                    throw new Exception("Step " + (x + 1) + " checks the admin, but the configuration has no admin user.");
                // Works on a clone, so the configuration's own admin_user block is not changed.
                // Both flags default to "false", so an admin step that sets neither does nothing.
                Properties merged = (Properties) admin_config.clone();
                merged.put("test_admin_actions", step.getProperty("test_admin_actions", "false"));
                merged.put("test_admin_user", step.getProperty("test_admin_user", "false"));
                testAdminUser(merged);
            } else if (kind.equals("limited_admin")) {
                if (admin_user == null)
                    throw new Exception("Step " + (x + 1) + " tests a limited admin, but the configuration has no admin user.");
                // The step's own keys are kept, but url is replaced with the admin config's url,
                // and the test is given the already open admin session.
                Properties merged = (Properties) step.clone();
                // the tested server is the one the session was opened on
                Properties admin_config = (Properties) config.get("admin_user");
                if (admin_config != null)
                    merged.put("url", admin_config.getProperty("url", ""));
                new TestLimitedAdmin(merged, admin_user).test();
            } else if (kind.equals("pgp")) {
                if (admin_user == null)
                    throw new Exception("Step " + (x + 1) + " tests PGP, but the configuration has no admin user.");
                Properties merged = (Properties) step.clone();
                Properties admin_config = (Properties) config.get("admin_user");
                if (admin_config != null)
                    merged.put("url", admin_config.getProperty("url", ""));
                new TestPGP(merged, admin_user).test();
            } else if (kind.equals("otp")) {
                if (admin_user == null)
                    throw new Exception("Step " + (x + 1) + " tests OTP, but the configuration has no admin user.");
                Properties merged = (Properties) step.clone();
                // the tested server is the one the session was opened on
                Properties admin_config = (Properties) config.get("admin_user");
                if (admin_config != null)
                    merged.put("url", admin_config.getProperty("url", ""));
                new TestOtp(merged, admin_user).test();
            } else if (kind.equals("vfs")) {
                // The step's own url and flags drive the VFS test, just like one item of
                // test_vfs_configs.
                testVFSConfigs(one);
            } else if (kind.equals("port")) {
                testPortItems(one);
            } else
                throw new Exception("Step " + (x + 1) + ": unknown kind \"" + kind + "\".");
        }
    }

    /**
     * Checks that the server's host and port accept a TCP connection.
     */
    protected void testServerConnection(Properties connection) throws Exception {
        // An empty url fails at once, before any parsing or connecting is tried.
        String url = connection.getProperty("url", "");
        if (url.equals(""))
            throw new Exception("Missing server's url!");
        VRL vrl = new VRL(url);
        // Only reachability of host and port is checked; no login is attempted.
        Utils.telnet(vrl.getHost(), vrl.getPort());
    }

    protected void testAdminUser(Properties admin_user_config) throws Exception {
        // This one just tests if we can connect to the server
        if (admin_user_config.getProperty("test_admin_actions", "false").equals("true")) {
            Log.setLogSection("Test Admin Actions");
            // This only checks that a connection opens, using the url in the admin config.
            testServerConnection(admin_user_config);
        }

        // Test creating and deleting user using Admin API
        if (admin_user_config.getProperty("test_admin_user", "false").equals("true")) {
            Log.setLogSection("Test Admin User");
            if (admin_user == null)
                throw new Exception("Missing Amdin user configs!");

            // The helper is built from the same config but shares this object's session instead of
            // opening its own.
            TestAdminUser admin = new TestAdminUser(admin_user_config);
            admin.setAdminUser(admin_user);
            try {
                admin.testAdmin();
            } finally {
                // cleanup the test user and folder, even if tests fail
                try {
                    // close runs whether testAdmin passed or threw. A close failure is only
                    // logged, so any testAdmin failure is what propagates.
                    admin.close();
                } catch (Exception e) {
                    Log.msg(e);
                }
            }
        }
    }

    protected void provisionUsers(Properties provision_config) throws Exception {
        // provisioning can be switched off in the configuration
        if (!provision_config.getProperty("enabled", "true").equals("true"))
            return;
        // Checked after the enabled switch, so a disabled block needs no admin user.
        if (admin_user == null)
            throw new Exception("Missing admin user configs! Creating test users goes through the admin API.");

        TestProvisionUsers users = new TestProvisionUsers(provision_config);
        users.setAdminUser(admin_user);

        // Only "delete" removes users; any other action value, or none, provisions them.
        if (provision_config.getProperty("action", "create").equals("delete"))
            users.cleanUp();
        else
            users.provision();
    }

    public void testVFSConfigs(Vector vfs_configs) throws Exception {
        // A stop request skips the items that are left but does not interrupt the current one.
        for (int x = 0; x < vfs_configs.size(); x++) {
            if (Start.isStopRequested()) {
                Log.msg("Stop requested. Skipping the remaining VFS items.");
                break;
            }
            Properties vfs_config = (Properties) vfs_configs.get(x);

            // section marks the current item's host for every test type
            VRL vfs_vrl = new VRL(vfs_config.getProperty("url", ""));
            // The section is set before the enabled check, so a disabled item's message is logged
            // under its own host too. The port is shown only when it is positive.
            Log.setLogSection("TestVFS|" + vfs_vrl.getHost() + (vfs_vrl.getPort() > 0 ? ":" + vfs_vrl.getPort() : "") + "|");

            // test each vfs item only if it's enabled
            if (vfs_config.getProperty("enabled","false").equals("true")) {
                // The two scenarios are controlled by separate flags that both default to "false",
                // so an enabled item with neither flag set only logs.
                TestVFS tvfs = new TestVFS(vfs_config);
                // log each event as it happens
                tvfs.instant_log = true;

                // run all scenarios for the vfs item
                if (vfs_config.getProperty("all_scenario", "false").equals("true"))
                    tvfs.testAllScenario();

                // try renew session for vfs item
                if (vfs_config.getProperty("test_session_renewal", "false").equals("true"))
                    tvfs.testCredentialSessionRenewal();

                // The test's accumulated log is written out once, after both scenarios.
                Log.msg(tvfs.log);
            } else
                Log.msg("VFS: " + new VRL(vfs_config.getProperty("url", "")).safe() + " Test VFS item disabled!");
        }
    }
    
    public void testPortItems(Vector vfs_configs) throws Exception {
        for (int x = 0; x < vfs_configs.size(); x++) {
            if (Start.isStopRequested()) {
                Log.msg("Stop requested. Skipping the remaining port items.");
                break;
            }
            Properties port_item = (Properties) vfs_configs.get(x);

            VRL vrl = new VRL(port_item.getProperty("url", ""));
            // Unlike the VFS section, the port is always appended, even when it is not positive.
            Log.setLogSection("TestPortItem|" + vrl.getHost() + ":" + vrl.getPort() + "|");

            if (port_item.getProperty("enabled", "false").equals("true")) {
                // The admin session is passed as it is and may be null when the configuration has
                // no admin_user.
                TestServerPortItem test_port_item = new TestServerPortItem(port_item, "portItem");
                test_port_item.setAdminUser(admin_user);
                test_port_item.testPortItem();
            } else
                Log.msg("Port item: " + new VRL(port_item.getProperty("url", "")).safe() + " Test Port Item disabled!");
        }
    }

    /**
     * This replaces any session the constructor opened.
     */
    public void setAdminUser(AdminUser auser) {
        this.admin_user = auser;
    }
}
