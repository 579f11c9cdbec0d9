/*
 * Counts connections, refusals and logins in one-minute windows and logs one summary line for each
 * finished window. Each of connection(), refused() and login() gets the live window from window(),
 * which swaps in a fresh window once a minute has passed and hands the old one to report(). Totals
 * go into atomic counters and per-key hits into maps that add() caps in size. The rolling flag
 * lets only one thread swap and report at a time, and other threads simply return current without
 * waiting.
 */
package branevik.handlers;

import branevik.server.QuickConnect;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ConnectionRates {
    /**
     * Window length in milliseconds, so one minute.
     */
    static final long WINDOW = 60000L;
    static final int TOP = 10;
    // ceiling on distinct keys a window accumulates -- keys come from untrusted input
    static final int MAX_KEYS = 10000;
    static final String OTHERS = "(others)";

    /**
     * Counters for one window; start is the epoch-millisecond time the window opened, used by
     * report() for the printed time range and the elapsed seconds.
     */
    static final class Window {
        final long start;
        final AtomicLong connections = new AtomicLong();
        final AtomicLong logins = new AtomicLong();
        final AtomicLong failed = new AtomicLong();
        final AtomicLong refused = new AtomicLong();
        final ConcurrentHashMap<String, AtomicLong> ips = new ConcurrentHashMap();
        final ConcurrentHashMap<String, AtomicLong> ports = new ConcurrentHashMap();
        final ConcurrentHashMap<String, AtomicLong> users = new ConcurrentHashMap();
        final ConcurrentHashMap<String, AtomicLong> failed_users = new ConcurrentHashMap();
        final ConcurrentHashMap<String, AtomicLong> refused_ips = new ConcurrentHashMap();

        Window(long start) {
            this.start = start;
        }
    }

    /**
     * Volatile so that a swap made by one thread in window() is seen by every other thread.
     */
    static volatile Window current = new Window(System.currentTimeMillis());
    /**
     * True while one thread is rolling the window; compareAndSet lets only one thread in.
     */
    static final AtomicBoolean rolling = new AtomicBoolean(false);

    public static void connection(String ip, String port) {
        Window w = window();
        w.connections.incrementAndGet();
        add(w.ips, ip);
        add(w.ports, port);
    }

    public static void refused(String ip, String why) {
        Window w = window();
        w.refused.incrementAndGet();
        // The key joins address and reason, so one address refused for two reasons shows up as two
        // entries.
        add(w.refused_ips, ip + " (" + why + ")");
    }

    public static void login(String username, String ip, String protocol, boolean ok) {
        Window w = window();
        username = (username == null ? "" : username);
        // A 70-character name becomes its first 64 characters plus "...", before protocol and
        // address are added.
        if (username.length() > 64) {
            username = username.substring(0, 64) + "...";
        }
        // The key includes protocol and address, so one user logging in from two addresses counts
        // as two entries; failed_users uses the same key.
        username = username + " (" + protocol + " " + ip + ")";
        w.logins.incrementAndGet();
        add(w.users, username);
        if (!ok) {
            w.failed.incrementAndGet();
            add(w.failed_users, username);
        }
    }

    // the only rolling path: logs the completed window at its real length and installs a fresh one
    static Window window() {
        long now = System.currentTimeMillis();
        Window w = current;
        // The cheap time check comes first; a thread that loses the compareAndSet skips rolling
        // and returns current.
        if (now - w.start >= WINDOW && rolling.compareAndSet(false, true)) {
            try {
                // Re-read after winning: another thread may have rolled between the first read and
                // the compareAndSet, and then the second check fails so the window is not rolled
                // twice.
                w = current;
                if (now - w.start >= WINDOW) {
                    // the fresh window starts at this boundary's timestamp
                    current = new Window(now);
                    // The swap comes before reporting, so new hits go into the fresh window while
                    // the old one is formatted.
                    report(w, now);
                }
            } catch (Throwable t) {
                // any failure in reporting, even an Error, is logged and never reaches the caller
                Log.log("SERVER", 1, t);
            } finally {
                // Cleared in finally so that a failed report never blocks later rolls.
                rolling.set(false);
            }
        }
        return current;
    }

    // counts one hit for the key; once the map holds MAX_KEYS keys, new keys are counted under OTHERS
    static void add(ConcurrentHashMap<String, AtomicLong> map, String key) {
        if (key == null) {
            key = "";
        }
        key = plain(key);
        AtomicLong n = (AtomicLong) map.get(key);
        if (n == null) {
            // Only new keys are redirected; keys already present keep their own counters, and
            // OTHERS itself may become one more key past the ceiling.
            if (map.size() >= MAX_KEYS) {
                key = OTHERS;
            }
            n = (AtomicLong) map.get(key);
            if (n == null) {
                AtomicLong fresh = new AtomicLong();
                // If another thread inserted the same key first, putIfAbsent returns its counter
                // and that one is incremented, so the hit is not lost.
                n = (AtomicLong) map.putIfAbsent(key, fresh);
                if (n == null) {
                    n = fresh;
                }
            }
        }
        n.incrementAndGet();
    }

    static void report(Window w, long end) {
        if (w.connections.get() == 0 && w.logins.get() == 0 && w.refused.get() == 0) {
            return; // nothing to say -- silence beats a zero-filled line every minute
        }
        // Elapsed time is at least one second; e.g. a window that ran 90 s with 45 connections
        // prints 0.5/s.
        double secs = Math.max(1.0, (end - w.start) / 1000.0);
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);
        StringBuffer sb = new StringBuffer();
        sb.append("Connection rates " + sdf.format(new Date(w.start)) + " to " + sdf.format(new Date(end)) + ": ");
        sb.append(w.connections.get() + " connections (" + rate(w.connections.get(), secs) + "/s)");
        sb.append(" from " + w.ips.size() + " addresses");
        if (!w.ips.isEmpty()) {
            // Only the address list passes open_now, which adds each address's current count from
            // QuickConnect.connected_ips.
            sb.append("; by address (open now): " + top(w.ips, secs, true));
        }
        if (!w.ports.isEmpty()) {
            sb.append("; by port: " + top(w.ports, secs, false));
        }
        sb.append("; logins: " + w.logins.get() + " (" + rate(w.logins.get(), secs) + "/s), " + w.failed.get() + " failed");
        if (!w.users.isEmpty()) {
            sb.append("; by user: " + top(w.users, secs, false));
        }
        if (!w.failed_users.isEmpty()) {
            sb.append("; failed by user: " + top(w.failed_users, secs, false));
        }
        if (w.refused.get() > 0) {
            sb.append("; refused: " + w.refused.get() + " (" + rate(w.refused.get(), secs) + "/s), by address: " + top(w.refused_ips, secs, false));
        }
        Log.log("SERVER", 0, sb.toString());
    }

    // highest counters first
    static String top(ConcurrentHashMap<String, AtomicLong> map, double secs, boolean open_now) {
        List<Object[]> l = new ArrayList();
        Iterator<Map.Entry<String, AtomicLong>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AtomicLong> e = it.next();
            l.add(new Object[]{e.getKey(), e.getValue().get()});
        }
        Collections.sort(l, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b) {
                // Sorted by count, highest first.
                return ((Long) b[1]).compareTo((Long) a[1]);
            }
        });
        StringBuffer s = new StringBuffer();
        // At most TOP entries are printed; with 13 keys, ten are listed followed by ", 3 more".
        for (int x = 0; x < l.size() && x < TOP; x++) {
            if (x > 0) {
                s.append(", ");
            }
            String key = l.get(x)[0].toString();
            long n = (Long) l.get(x)[1];
            s.append(key + "=" + n + " (" + rate(n, secs) + "/s");
            // OTHERS is not an address, so it gets no open count.
            if (open_now && !key.equals(OTHERS)) {
                s.append(", " + QuickConnect.connected_ips.getProperty(key, "0") + " open");
            }
            s.append(")");
        }
        if (l.size() > TOP) {
            s.append(", " + (l.size() - TOP) + " more");
        }
        return s.toString();
    }

    // keys are printed into the server log -- control characters would forge extra log lines,
    // so they are neutralized
    static String plain(String s) {
        StringBuffer sb = null;
        for (int x = 0; x < s.length(); x++) {
            char c = s.charAt(x);
            // Characters below 32 and DEL become '?', so "a\nb" prints as "a?b"; the buffer is
            // only made at the first such character, otherwise the input string is returned
            // unchanged.
            if (c < 32 || c == 127) {
                if (sb == null) {
                    sb = new StringBuffer(s.substring(0, x));
                }
                sb.append('?');
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return (sb == null ? s : sb.toString());
    }

    static String rate(long n, double secs) {
        // One decimal place, with Locale.US fixing the dot separator; e.g. 7 hits over 60 s gives
        // "0.1".
        return String.format(Locale.US, "%.1f", n / secs);
    }
}
