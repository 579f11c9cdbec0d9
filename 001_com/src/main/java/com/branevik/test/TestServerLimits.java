package com.branevik.test;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
*  Lifts whatever the server itself allows fewer sessions than the test plans,
*  so the count being tested is actually reached.
*
*  It changes the server's settings through ServerPrefs, and restore() puts
*  them back.
*/
public class TestServerLimits {
    public static final String BACKUP_FILE = "server_limits_backup.XML";

    public static final String SETTINGS_FILE = "server_settings_backup.XML";

    /** Connections allowed on top of what the sessions need. */
    public static final int HEADROOM = 20;

    /** The server limits that refuse a new session above them. */
    public static final String[] CONCURRENCY = {"max_users", "max_connection_single_ip"};
    /**
    *  Below these the IP every test session comes from gets banned for
    *  hammering partway through, and the run stops measuring the cap and
    *  starts measuring that ban.
    */
    public static final String[] HAMMERING = {"login_hammer_attempts", "hammer_attempts", "chammer_attempts", "hammer_attempts_http"};

    AdminUser admin = null;
    ServerPrefs prefs = null;
    public TestServerLimits(AdminUser admin_user) {
        admin = admin_user;
        prefs = new ServerPrefs(admin_user);
    }
    /**
    *  How many connections one session opens at once. An HTTP session with
    *  segmented transfers opens the larger of the upload and download thread
    *  counts (5 by default) on top of its own connection.
    *
    *  @param config the settings of the test running
    *  @return 1 for anything that runs single threaded, threads + 1 otherwise
    */
    public static long perSession(Properties config) {
        if (config == null) return 1;
        if (config.getProperty("do_big", "true").equals("false")) return 1;
        String protocol = config.getProperty("protocol", "").toLowerCase();
        boolean http = protocol.startsWith("http");
        if (http && config.getProperty("conn_setting_multi", "true").equals("true")) {
            long up = number(config.getProperty("conn_setting_multi_segmented_upload_threads", "5"), 5);
            long down = number(config.getProperty("conn_setting_multi_segmented_download_threads", "5"), 5);
            return 1 + Math.max(1, Math.max(up, down));
        }
        return 1;
    }
    /**
    *  Whether a session count would be turned away by the limits the server is
    *  set to, without touching the server. The concurrency ceilings, the
    *  port's own ceiling and the hammering limits all count.
    *
    *  @param settings the server's settings item, or null when it could not be read
    *  @param port_item the server_list row for the port the plan targets, or null
    *  @param sessions the concurrent sessions the plan needs
    *  @return empty string when the plan fits, otherwise the reason
    */
    public static String wouldRefuse(Properties settings, Properties port_item, long sessions) {
        return wouldRefuse(settings, port_item, sessions, 1);
    }
    /**
    *  A session that segments its transfers holds more than one connection, so
    *  the cap has to be budgeted in connections and not in sessions. Four
    *  sessions at five threads are 24 connections.
    */
    public static String wouldRefuse(Properties settings, Properties port_item, long sessions, long per_session) {
        if (settings == null) return "";
        long need = sessions * Math.max(1, per_session) + HEADROOM;
        String reasons = "";
        for (int x = 0; x < CONCURRENCY.length; x++) {
            long value = number(settings.getProperty(CONCURRENCY[x], ""), -1);
            if (value >= 0 && value < need) {
                reasons += (reasons.equals("") ? "" : " ") + CONCURRENCY[x] + " is " + value + ".";
            }
        }
        if (port_item != null) {
            long port_max = number(port_item.getProperty("max_connected_users", ""), -1);
            if (port_max >= 0 && port_max < need) {
                reasons += (reasons.equals("") ? "" : " ") + "The port allows " + port_max + " connection(s).";
            }
        }
        for (int x = 0; x < HAMMERING.length; x++) {
            long hammer = number(settings.getProperty(HAMMERING[x], ""), -1);
            if (hammer >= 0 && hammer < need) {
                reasons += (reasons.equals("") ? "" : " ") + HAMMERING[x] + " is " + hammer
                    + ", so the IP every session comes from would be banned part way through.";
            }
        }
        return reasons;
    }
    static long number(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }
    /**
    *  Raises the ceilings so /sessions/ concurrent sessions get through.
    *
    *  @param sessions   how many sessions the plan opens
    *  @param port the port number of the server, so its own connection ceiling is raised too
    *  @param never_ban_ips comma separated IPs to add to the server's never ban list
    */
    public void raise(long sessions, String port, String never_ban_ips) throws Exception {
        raise(sessions, port, never_ban_ips, 1);
    }
    public void raise(long sessions, String port, String never_ban_ips, long per_session) throws Exception {
        Object o = admin.getServerItem("server_settings");
        if (!(o instanceof Properties)) {
            throw new Exception("Could not read the server's settings, so nothing was changed.");
        }
        Properties settings = (Properties)o;
        Properties wanted = new Properties();
        long need = sessions * Math.max(1, per_session) + HEADROOM;
        if (per_session > 1) {
            Log.msg("One session opens up to " + per_session + " connection(s) at once (segmented transfers), so "
                + sessions + " session(s) need room for " + need + ".");
        }
        for (int x = 0; x < CONCURRENCY.length; x++) {
            if (number(settings.getProperty(CONCURRENCY[x], ""), -1) >= 0
                    && number(settings.getProperty(CONCURRENCY[x], ""), -1) < need) {
                wanted.put("server_settings/" + CONCURRENCY[x], "" + need);
            }
        }
        for (int x = 0; x < HAMMERING.length; x++) {
            //hammering limits are raised to twice the connections needed
            if (number(settings.getProperty(HAMMERING[x], ""), -1) >= 0
                    && number(settings.getProperty(HAMMERING[x], ""), -1) < need) {
                wanted.put("server_settings/" + HAMMERING[x], "" + (need * 2));
            }
        }
        String port_key = portKey(settings, port);
        if (!port_key.equals("") && number(portItem(settings, port).getProperty("max_connected_users", ""), -1) >= 0
                && number(portItem(settings, port).getProperty("max_connected_users", ""), -1) < need) {
            wanted.put(port_key, "" + need);
        }
        if (!never_ban_ips.trim().equals("")) {
            String now = settings.getProperty("never_ban", "");
            String add = "";
            String[] ips = never_ban_ips.split(",");
            for (int x = 0; x < ips.length; x++) {
                if (ips[x].trim().equals("")) continue;
                if (("," + now + ",").indexOf("," + ips[x].trim() + ",") < 0) add += (add.equals("") ? "" : ",") + ips[x].trim();
            }
            if (!add.equals("")) wanted.put("server_settings/never_ban", now.trim().equals("") ? add : now + "," + add);
        }
        if (wanted.size() == 0) {
            Log.msg("The server already allows " + sessions + " session(s); its settings are left alone.");
            return;
        }
        Log.msg("The server's own settings are in the way of " + sessions + " session(s).");
        Enumeration keys = wanted.keys();
        while (keys.hasMoreElements()) {
            String key = keys.nextElement().toString();
            prefs.set(key, wanted.getProperty(key));
        }
    }
    /** Puts the limits back. */
    public void restore() {
        prefs.finish();
    }
    /** Path in server_settings of the server_list row serving /port/, or empty. */
    static String portKey(Properties settings, String port) {
        Vector list = settings.get("server_list") instanceof Vector ? (Vector)settings.get("server_list") : new Vector();
        for (int x = 0; x < list.size(); x++) {
            if (((Properties)list.elementAt(x)).getProperty("port", "").trim().equals(port.trim())) {
                return "server_settings/server_list/" + x + "/max_connected_users";
            }
        }
        return "";
    }
    public static Properties portItem(Properties settings, String port) {
        Vector list = settings.get("server_list") instanceof Vector ? (Vector)settings.get("server_list") : new Vector();
        for (int x = 0; x < list.size(); x++) {
            if (((Properties)list.elementAt(x)).getProperty("port", "").trim().equals(port.trim())) {
                return (Properties)list.elementAt(x);
            }
        }
        return null;
    }
}
