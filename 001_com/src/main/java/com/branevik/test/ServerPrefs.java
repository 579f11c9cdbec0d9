package com.branevik.test;

import com.branevik.client.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * Changes server settings for one configuration's run and puts the original
 * values back when the configuration is done.
 * <p>
 * Before the first edit, the admin API's copy of the settings
 * (<code>server_settings</code>) is written to the run folder, and the
 * server's own <code>prefs.XML</code> is copied there too when it can be read
 * from this machine. Each moved setting's original value is written as well.
 * The backups are deleted at the end only when every setting was put back and
 * read back with its original value; otherwise they stay in the run folder.
 */
public class ServerPrefs {
    /** Backup of the original values of the settings that were moved. */
    public static final String BACKUP_FILE = "server_limits_backup.XML";

    /** The settings as the admin API sees them - backup and recovery aid. */
    public static final String SETTINGS_FILE = "server_settings_backup.XML";

    /** The server's own prefs.XML, copied beside the run when it is reachable. */
    public static final String PREFS_BACKUP = "prefs.XML.backup";

    AdminUser admin = null;

    Properties original = new Properties();

    Properties current = new Properties();

    /** True once arming has started, so the backup is attempted only once. */
    boolean armed = false;

    boolean changed = false;

    /** True once every setting was put back and read back with its original value. */
    boolean clean = false;

    public ServerPrefs(AdminUser admin_user) {
        this.admin = admin_user;
    }

    public boolean changed() {
        return changed;
    }

    /**
     * Writes the run-folder backup of the server's settings before the first
     * edit of this run. If the settings cannot be read, this throws and nothing
     * is changed.
     */
    public void arm() throws Exception {
        if (armed)
            return;
        armed = true;
        Object o = admin.getServerItem("server_settings");
        if (!(o instanceof Properties))
            throw new Exception("Could not read the server's settings, so nothing was changed.");
        write(SETTINGS_FILE, (Properties) o, "server_settings");
        // the server's own file too, when this machine can read it
        String copied = copyPrefs();
        Log.msg("The server's settings are about to be changed. " + (copied.equals("") ? "The admin API's copy of them is in " + SETTINGS_FILE + "." : "The server's own prefs.XML was copied from " + copied + " into " + PREFS_BACKUP + ", and the admin API's copy of the settings is in " + SETTINGS_FILE + ".") + " Both go again at the end if everything is put back.");
    }

    /**
     * Copies the server's own prefs.XML into the run folder when this machine
     * can read that file. Best effort, never throws; returns the copied file's
     * path, or "" when nothing was copied.
     */
    String copyPrefs() {
        try {
            String home = admin.getHomeDir();
            if (home == null || home.trim().equals(""))
                return "";
            File src = new File(home.trim(), "prefs.XML");
            if (!src.exists() || !src.canRead()) {
                Log.msg("The server's own prefs.XML is not reachable from here (" + src.getAbsolutePath() + "), so " + SETTINGS_FILE + " is the backup. That is normal for a server on another machine.");
                return "";
            }
            File dst = new File(Log.log_dir + PREFS_BACKUP);
            if (dst.getParentFile() != null)
                dst.getParentFile().mkdirs();
            InputStream in = new FileInputStream(src);
            try {
                OutputStream out = new FileOutputStream(dst);
                try {
                    byte[] buf = new byte[65536];
                    int read = 0;
                    while ((read = in.read(buf)) > 0)
                        out.write(buf, 0, read);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return src.getAbsolutePath();
        } catch (Throwable t) {
            Log.msg("The server's own prefs.XML could not be copied (" + t + "), so " + SETTINGS_FILE + " is the backup.");
            return "";
        }
    }

    /**
     * Reads one server setting. The key is a path in the server's settings
     * Properties - "server_settings/" plus the key name.
     */
    public String read(String key) throws Exception {
        Object o = admin.getServerItem("server_settings");
        if (!(o instanceof Properties))
            throw new Exception("Could not read the server's settings.");
        return value((Properties) o, key.startsWith("server_settings") ? key : "server_settings/" + key);
    }

    /**
     * Sets one server setting, remembering the value first - and writing the
     * backup before that, so the edit is never the only record of the value.
     * The key is a path in the server's settings Properties.
     */
    public void set(String key, String value) throws Exception {
        String full = key.startsWith("server_settings") ? key : "server_settings/" + key;
        arm();
        if (!original.containsKey(full)) {
            original.put(full, read(full));
            write(BACKUP_FILE, original, "limits");
        }
        String now = current.containsKey(full) ? current.getProperty(full, "") : original.getProperty(full, "");
        if (now.equals(value) && read(full).equals(value)) {
            Log.msg("Server setting for this test: " + full + " is already " + show(full, value) + ".");
            return;
        }
        setServerItem(admin, full, value);
        current.put(full, value);
        changed = true;
        clean = false;
        Log.msg("Server setting for this test: " + full + " " + show(full, now) + " -> " + show(full, value));
    }

    /**
     * Puts back one setting the test moved, to what the server had before.
     */
    public void revert(String key) throws Exception {
        String full = key.startsWith("server_settings") ? key : "server_settings/" + key;
        if (!original.containsKey(full))
            return;
        setServerItem(admin, full, original.getProperty(full, ""));
        Log.msg("Server setting back to what it was: " + full + " = " + show(full, original.getProperty(full, "")));
    }

    /**
     * Puts the settings back where they were, reads them back, and says what
     * happened. Returns the count that could not be put back.
     */
    public int restore() {
        if (!changed)
            return 0;
        int done = 0, failed = 0;
        Enumeration keys = original.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            try {
                setServerItem(admin, key, original.getProperty(key, ""));
                done++;
                Log.msg("Server setting back to what it was: " + key + " = " + show(key, original.getProperty(key, "")));
            } catch (Exception e) {
                failed++;
                Log.msg("Could not put " + key + " back to " + show(key, original.getProperty(key, "")) + ": " + e.getMessage());
            }
        }
        // reading back is what distinguishes "the call said yes" from "the server has the value"
        String wrong = "";
        try {
            Object o = admin.getServerItem("server_settings");
            if (o instanceof Properties) {
                Enumeration e = original.keys();
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    String now = value((Properties) o, key);
                    if (!now.equals(original.getProperty(key, "")))
                        wrong += (wrong.equals("") ? "" : ", ") + key + " is " + show(key, now) + " and should be " + show(key, original.getProperty(key, ""));
                }
            } else {
                wrong = "the settings could not be read back";
            }
        } catch (Exception e) {
            wrong = "the settings could not be read back: " + e.getMessage();
        }
        if (!wrong.equals(""))
            Log.msg("The server does not have the original values back: " + wrong);
        clean = (failed == 0 && wrong.equals(""));
        Log.msg(done + " server setting(s) put back" + (failed > 0 ? ", " + failed + " could not be" : "") + (clean ? " and the server has them again." : "."));
        return failed;
    }

    /**
     * End of the configuration, whatever its outcome: restore, and say plainly
     * where the backups are when they are kept.
     */
    public void finish() {
        if (!changed) {
            // an arming that moved nothing (the setting was already there) still
            // leaves a backup file that nothing needs
            if (armed)
                drop();
            return;
        }
        restore();
        if (!clean) {
            Log.msg("The backups stay in the run folder: " + BACKUP_FILE + " to replay (BraneVikTestUI can do it from the Runs list), " + SETTINGS_FILE + " and " + PREFS_BACKUP + " to read.");
            return;
        }
        drop();
        Log.msg("Nothing of the server's settings is left changed, so the backups were deleted.");
    }

    void drop() {
        String[] names = {BACKUP_FILE, SETTINGS_FILE, PREFS_BACKUP};
        for (int x = 0; x < names.length; x++) {
            try {
                File f = new File(Log.log_dir + names[x]);
                if (f.exists())
                    f.delete();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * Sets one setting through the admin API. Throws when the response status
     * reports an error or failure.
     */
    public static void setServerItem(AdminUser admin, String key, String value) throws Exception {
        Properties command_config = admin.getCommandConfig();
        command_config.put("key", key);
        command_config.put("data", Common.url_encode(value).replace("%2B", "%252B"));
        String result = Utils.httpPostCall("WebInterface/function/", "command=setServerItem&key={key}&data_type=text&data={data}&c2f={c2f}", command_config);
        byte[] temp = result.getBytes("UTF8");
        Object o = Utils.readXMLObject(new ByteArrayInputStream(temp, 0, temp.length));
        String status = (o instanceof Properties) ? ((Properties) o).getProperty("response_status", "") : "";
        if (status.toLowerCase().indexOf("error") >= 0 || status.toLowerCase().indexOf("fail") >= 0)
            throw new Exception("setServerItem " + key + ": " + status);
    }

    static String show(String key, String value) {
        String k = key.toLowerCase();
        boolean secret = k.indexOf("pass") >= 0 || k.indexOf("secret") >= 0 || k.indexOf("token") >= 0 || k.indexOf("_key") >= 0 || k.endsWith("key");
        if (secret && value != null && !value.equals(""))
            return "(" + value.length() + " characters, not written here)";
        return (value == null || value.equals("")) ? "(empty)" : value;
    }

    /**
     * Reads a key out of the server's settings Properties by path: the key up to
     * the last "/" walks the nested objects (the first token is skipped), and
     * the last token is the leaf. A missing key is "".
     */
    static String value(Properties settings, String key) {
        String[] parts = key.split("/");
        Object o = settings;
        for (int x = 1; x < parts.length - 1; x++) {
            if (o instanceof Properties)
                o = ((Properties) o).get(parts[x]);
            else if (o instanceof Vector)
                o = ((Vector) o).elementAt(Integer.parseInt(parts[x]));
        }
        return (o instanceof Properties) ? ((Properties) o).getProperty(parts[parts.length - 1], "") : "";
    }

    void write(String name, Properties p, String root) throws Exception {
        File f = new File(Log.log_dir + name);
        if (f.getParentFile() != null)
            f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(Common.getXMLString(p, root).getBytes("UTF8"));
        } finally {
            out.close();
        }
    }
}
