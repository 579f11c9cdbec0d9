package branevik.server.as2v2;

import com.branevik.client.Common;
import com.branevik.client.File_S;

import branevik.server.As2V2Hook;
import branevik.server.ServerStatus;

import java.util.Properties;
import java.util.Vector;

/**
 * The AS2 v2 partners, stations and settings written to a file of their own,
 * so they can be restored when prefs.XML has lost them.
 */
public class As2V2Mirror {

    private static final Object lock = new Object();

    /**
     * brings the v2 part of the server settings back from the mirror, when the
     * server settings hold only defaults for it
     */
    public static void restoreIfNeeded() {
        try {
            if (ServerStatus.thisObj == null) return;
            Properties settings = ServerStatus.server_settings;
            if (settings == null) return;
            // settings that hold anything but defaults are left as they are
            if (!isDefault(settings)) return;
            synchronized (lock) {
                File_S f = new File_S(path());
                if (! f.exists()) {
                    As2V2Log.log(2, "AS2 v2 mirror " + path() + " does not exist: nothing to restore");
                    return;
                }
                Properties m = read(f);
                if (m == null) {
                    As2V2Log.server("mirror_read", "the AS2 v2 mirror " + path() + " could not be read; nothing was restored from it");
                    return;
                }
                if (isDefault(m)) return;
                Properties defaults = defaults();
                int restored = 0;
                for (java.util.Enumeration e = m.keys(); e.hasMoreElements();) {
                    String k = e.nextElement().toString();
                    if (! k.startsWith("as2v2_")) continue;
                    Object v = m.get(k);
                    // a value whose type does not match its default, or that is
                    // neither a string nor a vector, is skipped
                    Object d = defaults.get(k);
                    if ((d instanceof Vector && !(v instanceof Vector)) || (d instanceof String && !(v instanceof String)))
                        continue;
                    if (v instanceof String || v instanceof Vector) {
                        settings.put(k, v);
                        restored++;
                    }
                }
                if (restored == 0) return;
                ServerStatus.thisObj.save_server_settings(false);
                As2V2Log.alert("AS2 v2 settings were restored from " + path() + " (" + size(settings.get("as2v2_stations")) + " stations, " + size(settings.get("as2v2_partners")) + " partners): prefs.XML had lost them, probably because an older BraneVik build ran in between");
            }
        } catch (Throwable t) {
            As2V2Log.server("mirror_restore", "the AS2 v2 mirror could not be restored: " + t.getClass().getName() + " " + As2V2Log.clean(t.getMessage()));
            As2V2Log.log(1, t);
        }
    }

    /**
     * writes the v2 part of a settings set into the mirror
     */
    public static boolean write(Properties settings, boolean explicit) {
        try {
            // nothing is written until the mirror has been checked
            if (settings == null || !As2V2Hook.mirrorChecked()) return false;
            Properties out = new Properties();
            for (java.util.Enumeration e = settings.keys(); e.hasMoreElements();) {
                Object k = e.nextElement();
                if (! (k instanceof String) || ! ((String)k).startsWith("as2v2_")) continue;
                Object v = settings.get(k);
                if (v == null) continue;
                if (! (v instanceof String)) {
                    // non-string values are copied before they are written
                    v = Common.CLONE(v);
                    if (v == null) throw new Exception("the value of " + k + " could not be copied");
                }
                out.put(k, v);
            }
            synchronized (lock) {
                File_S f = new File_S(path());
                // an all-default set does not replace a mirror with content,
                // unless the write was asked for explicitly
                if (! explicit && isDefault(out) && f.exists()) {
                    Properties old = read(f);
                    if (old == null || ! isDefault(old)) {
                        As2V2Log.log(1, "AS2 v2 mirror kept: the settings read all default but " + path() + " holds stations, partners or settings");
                        return false;
                    }
                }
                String xml = branevik.handlers.Common.getXMLString(out, "as2v2_registry", null);
                // the old copy goes only once the new one is on disk, and a
                // crash midway leaves a file that reads, rather than none
                File_S tmp = new File_S(f.getPath() + ".tmp");
                java.io.FileOutputStream fout = new java.io.FileOutputStream(tmp);
                try {
                    fout.write(xml.getBytes("UTF8"));
                    fout.getFD().sync();
                } finally {
                    fout.close();
                }
                try {
                    java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
                } catch (java.nio.file.AtomicMoveNotSupportedException ex) {
                    java.nio.file.Files.move(tmp.toPath(), f.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            As2V2Log.cleared("mirror_write");
            return true;
        } catch (Throwable t) {
            As2V2Log.server("mirror_write", "the AS2 v2 mirror " + path() + " could not be written: " + t.getClass().getName() + " " + As2V2Log.clean(t.getMessage()));
            return false;
        }
    }

    /**
     * whether every v2 entry of this set holds only its default or nothing
     */
    public static boolean isDefault(Properties settings) {
        if (settings == null) return true;
        Properties defaults = defaults();
        for (java.util.Enumeration e = settings.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (! (k instanceof String) || ! ((String)k).startsWith("as2v2_")) continue;
            if (! isDefaultValue(settings.get(k), defaults.get(k))) return false;
        }
        return true;
    }

    public static String path() {
        return System.getProperty("branevik.prefs", "./") + "as2v2_registry.XML";
    }

    private static Properties defaults() {
        Properties d = new Properties();
        As2V2Hook.setDefaults(d);
        return d;
    }

    private static boolean isDefaultValue(Object v, Object d) {
        if (v == null) return true;
        if (v instanceof Vector) return ((Vector)v).size() == 0;
        if (v instanceof Properties) return ((Properties)v).size() == 0;
        if (v instanceof String) {
            if (d instanceof String) return v.equals(d);
            return ((String)v).trim().equals("");
        }
        return false;
    }

    private static Properties read(File_S f) {
        try {
            byte[] b = java.nio.file.Files.readAllBytes(f.toPath());
            Object o = branevik.handlers.Common.readXMLObject(new java.io.ByteArrayInputStream(b));
            return (o instanceof Properties ? (Properties)o : null);
        } catch (Throwable t) {
            As2V2Log.log(2, t);
            return null;
        }
    }

    private static int size(Object o) {
        return (o instanceof Vector ? ((Vector)o).size() : 0);
    }
}
