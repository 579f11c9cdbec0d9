package branevik.server.as2v2;

import branevik.handlers.Log;
import branevik.server.ServerStatus;

import java.util.Properties;

/**
 * Mirrors AS2 v2 issues into the ordinary BraneVik log, and raises them
 * through the alert system where an alert is warranted.
 *
 * Alert messages are stripped of control characters and capped in length.
 */
public class As2V2Log {

    public static final String TAG = "AS2V2";

    /**
     * general diagnostics into the AS2 v2 log, which is not the server log
     */
    public static void log(int level, String message) {
        try {
            Log.log(TAG, level, message);
        } catch (Throwable t) {
            // logging must never throw
        }
    }

    public static void log(int level, Throwable t) {
        try {
            Log.log(TAG, level, describe(t));
        } catch (Throwable e) {
        }
    }

    public static String describe(Throwable t) {
        if (t == null) return "null";
        StringBuffer sb = new StringBuffer(t.getClass().getName());
        if (t.getMessage() != null)
            sb.append(": ").append(As2V2Log.clean(As2V2Log.stripUserInfo(t.getMessage())));
        Throwable c = t.getCause();
        for (int i = 0; c != null && c != t && i < 3; i++, c = c.getCause()) {
            sb.append(" / caused by ").append(c.getClass().getName());
            if (c.getMessage() != null)
                sb.append(": ").append(As2V2Log.clean(As2V2Log.stripUserInfo(c.getMessage())));
        }
        StackTraceElement[] st = t.getStackTrace();
        for (int i = 0; st != null && i < st.length && i < 8; i++) {
            sb.append(i == 0 ? " at " : " < ").append(st[i].getClassName()).append('.').append(st[i].getMethodName()).append(':').append(st[i].getLineNumber());
        }
        return sb.toString();
    }

    private static final Properties logged_once = new Properties();

    /** a condition that persists is logged once, and again only if it changes */
    public static void server(String subject, String message) {
        synchronized (logged_once) {
            Object last = logged_once.put(subject, message);
            if (message.equals(last)) return;
        }
        try {
            Log.log("SERVER", 0, "AS2 v2: " + message);
        } catch (Throwable t) {
        }
        log(0, message);
    }

    /** the condition no longer holds, so the next occurrence is reported again */
    public static void cleared(String subject) {
        synchronized (logged_once) {
            logged_once.remove(subject);
        }
    }

    /** hard ceiling per hour, however the messages vary */
    static final int ALERTS_PER_HOUR = 30;
    static final long ALERT_REPEAT_MS = 10 * 60 * 1000;
    // an identical message is held back for ten minutes; alert_hour holds the
    // times of the alerts raised within the last hour
    private static final java.util.LinkedHashMap alert_times = new java.util.LinkedHashMap();
    private static final java.util.Vector alert_hour = new java.util.Vector();
    private static int alert_suppressed = 0;

    /**
     * an action that needs a person. Sent through ServerStatus.runAlerts on an
     * own daemon thread.
     */
    public static void alert(String message) {
        message = clean(message);
        int suppressed = 0;
        synchronized (alert_times) {
            long now = System.currentTimeMillis();
            for (java.util.Iterator it = alert_times.values().iterator(); it.hasNext();)
                if (now - ((Long) it.next()).longValue() > ALERT_REPEAT_MS) it.remove();
            while (alert_hour.size() > 0 && now - ((Long) alert_hour.elementAt(0)).longValue() > 3600000)
                alert_hour.removeElementAt(0);
            if (alert_times.containsKey(message) || alert_hour.size() >= ALERTS_PER_HOUR) {
                alert_suppressed++;
                log(1, "ALERT (held back): " + message);
                return;
            }
            alert_times.put(message, Long.valueOf(now));
            alert_hour.addElement(Long.valueOf(now));
            suppressed = alert_suppressed;
            alert_suppressed = 0;
        }
        if (suppressed > 0)
            message = message + " (" + suppressed + " more alerts were held back)";
        try {
            Log.log("SERVER", 0, "AS2 v2 alert: " + message);
        } catch (Throwable t) {
        }
        log(0, "ALERT: " + message);
        raiseLater(message);
    }

    private static final java.util.concurrent.atomic.AtomicInteger alert_threads = new java.util.concurrent.atomic.AtomicInteger();
    static final int MAX_ALERT_THREADS = 4;

    /**
     * An alert is raised on its own daemon thread rather than in place.
     */
    private static void raiseLater(final String message) {
        try {
            if (ServerStatus.thisObj == null) return;
            // bounds the alert threads; an alert beyond the limit is only logged
            if (alert_threads.incrementAndGet() > MAX_ALERT_THREADS) {
                alert_threads.decrementAndGet();
                log(0, "ALERT (not raised, too many alerts at once): " + message);
                return;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        ServerStatus so = ServerStatus.thisObj;
                        if (so != null) {
                            Properties info = new Properties();
                            info.put("message", message);
                            so.runAlerts("pluginMessage_AS2V2: " + message, info, null, null);
                        }
                    } catch (Throwable t) {
                        log(1, "the alert could not be raised: " + t.getClass().getName());
                    } finally {
                        alert_threads.decrementAndGet();
                    }
                }
            }, "AS2V2-alert");
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            alert_threads.decrementAndGet();
            log(1, "the alert could not be raised: " + t.getClass().getName());
        }
    }

    /**
     * Replaces the user info (user name and password) of every address in the
     * text with ***, keeping the host and path after it.
     *
     * A credential ends at the end of a line or at an unescaped quote that
     * closes a JSON string.
     */
    public static String stripUserInfo(String v) {
        if (v == null) return "";
        StringBuffer out = null;
        int copied = 0;
        for (int from = 0; from < v.length();) {
            int s = v.indexOf("://", from);
            if (s < 0) break;
            int a = s + 3;
            int end = userInfoRegionEnd(v, a);
            // last '@' before the end that is followed by a host character
            int at = -1;
            for (int x = end - 1; x > a && at < 0; x--)
                if (v.charAt(x) == '@' && x + 1 < v.length() && hostChar(v.charAt(x + 1))) at = x;
            if (at > a && !v.substring(a, at).equals("***")) {
                if (out == null) out = new StringBuffer(v.length());
                out.append(v, copied, a).append("***");
                copied = at;
                from = at;
            } else
                from = (end > a ? end : a);
        }
        if (out == null) return v;
        return out.append(v, copied, v.length()).toString();
    }

    /**
     * Replaces what follows each "-_-" marker with ***.
     */
    public static String maskAliases(String s) {
        if (s == null) return "";
        if (s.indexOf("-_-") < 0) return s;
        StringBuffer sb = new StringBuffer(s.length());
        boolean quoted = false;
        for (int x = 0; x < s.length();) {
            char c = s.charAt(x);
            if (c == '"') {
                quoted = !quoted;
                sb.append(c);
                x++;
            } else if (c == '-' && s.startsWith("-_-", x)) {
                // the masked part ends at a quote or control character, and
                // outside a quoted string also at a space or backslash
                sb.append("-_-***");
                for (x += 3; x < s.length() && !aliasEnd(s.charAt(x), quoted); x++);
            } else {
                sb.append(c);
                x++;
            }
        }
        return sb.toString();
    }

    private static boolean aliasEnd(char c, boolean quoted) {
        if (c == '"' || c < ' ' || c == 127) return true;
        return !quoted && (c == ' ' || c == '\\');
    }

    /**
     * End of the run where credentials may stand: the next address, the end of
     * the line, or an unescaped quote that closes a string.
     */
    private static int userInfoRegionEnd(String v, int a) {
        int next = v.indexOf("://", a);
        int end = (next < 0 ? v.length() : next);
        for (int x = a; x < end; x++) {
            char c = v.charAt(x);
            if (c == '\r' || c == '\n') return x;
            if (c == '"' && x + 1 < v.length() && ",:}]".indexOf(v.charAt(x + 1)) >= 0) {
                // counts the backslashes directly before it: an odd number
                // means the quote is escaped
                int slashes = 0;
                for (int y = x - 1; y >= a && v.charAt(y) == '\\'; y--)
                    slashes++;
                if (slashes % 2 == 0)
                    return x;
            }
        }
        return end;
    }

    private static boolean hostChar(char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '[') || (c == '{') || (c == '_');
    }

    /** control characters off, angle brackets escaped, length capped */
    public static String clean(String s) {
        if (s == null) return "";
        StringBuffer sb = new StringBuffer();
        int x = 0;
        for (; x < s.length() && sb.length() < 500; x++) {
            char c = s.charAt(x);
            if (c < 0x20 || (c >= 0x7f && c <= 0x9f) || c == 0x2028 || c == 0x2029) {
                sb.append(' ');
            } else if (c == '<') {
                sb.append("%3C");
            } else if (c == '>') {
                sb.append("%3E");
            } else {
                sb.append(c);
            }
        }
        if (x < s.length()) {
            sb.append("...");
        }
        return sb.toString();
    }
}
