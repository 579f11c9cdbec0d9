package branevik.server.as2v2;

import branevik.server.As2V2Exchange;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// Per-peer brute-force protection for the AS2 server: after `limit` failed
// exchanges from one peer within `window` seconds that peer is blocked for
// `block` minutes.  Peers matching the trusted forwarder list are never
// throttled.  All of the state lives in memory behind one lock.
public class As2V2Throttle {

    // hard cap on tracked peers so a flood of spoofed source addresses cannot
    // exhaust memory; once reached the oldest entries are dropped.
    static int max_tracked = 100000;

    private final Object lock = new Object();
    private int limit = 20;
    private long window_ms = 600000L;
    private long block_ms = 1800000L;
    private String trusted_forwarders = "";
    // peer -> long[]{ window start, failure count }; insertion ordered so the
    // oldest counters are the first trimmed.
    private final LinkedHashMap<String, long[]> counters = new LinkedHashMap<String, long[]>();
    // peer -> block expiry (epoch millis)
    private final LinkedHashMap<String, Long> blocks = new LinkedHashMap<String, Long>();

    // limit = failed exchanges allowed inside window_secs before blocking.
    // block_mins is how long the peer stays blocked.  A limit of 0, or a block
    // length of 0, turns the throttle off.
    public void configure(int limit, int window_secs, int block_mins, String trusted_forwarders) {
        try {
            synchronized (lock) {
                this.limit = limit;
                this.window_ms = Math.max(1, window_secs) * 1000L;
                this.block_ms = Math.max(0, block_mins) * 60000L;
                this.trusted_forwarders = (trusted_forwarders == null ? "" : trusted_forwarders.trim());
            }
        } catch (Throwable t) {}
    }

    public boolean blocked(String ip) {
        try {
            String key = key(ip);
            if (key == null) {
                return false;
            }
            String trusted;
            synchronized (lock) {
                if (blocks.isEmpty()) {
                    return false;
                }
                trusted = trusted_forwarders;
            }
            // never block a peer the operator has said is trusted
            if (trusted(ip, trusted)) {
                return false;
            }
            synchronized (lock) {
                Long until = blocks.get(key);
                if (until == null) {
                    return false;
                }
                if (until.longValue() > now()) {
                    return true;
                }
                blocks.remove(key);
                return false;
            }
        } catch (Throwable t) {
            return false;
        }
    }

    // record a failed exchange; blocks the peer once the limit is reached
    public void failure(String ip) {
        try {
            String key = key(ip);
            if (key == null) {
                return;
            }
            String trusted;
            synchronized (lock) {
                if (limit <= 0 || block_ms <= 0L) {
                    return;
                }
                trusted = trusted_forwarders;
            }
            if (trusted(ip, trusted)) {
                return;
            }
            int blocked_limit = 0;
            long blocked_mins = 0L;
            synchronized (lock) {
                if (limit <= 0 || block_ms <= 0L) {
                    return;
                }
                long now = now();
                Long until = blocks.get(key);
                if (until != null && until.longValue() > now) {
                    return; // already blocked
                }
                if (until != null) {
                    blocks.remove(key);
                }
                long[] c = counters.get(key);
                if (c == null || (now - c[0]) >= window_ms) {
                    counters.remove(key);
                    c = new long[]{ now, 0 };
                    counters.put(key, c);
                }
                c[1] = c[1] + 1;
                if (c[1] >= limit) {
                    counters.remove(key);
                    blocks.put(key, Long.valueOf(now + block_ms));
                    blocked_limit = limit;
                    blocked_mins = block_ms / 60000L;
                }
                trim();
            }
            if (blocked_limit > 0) {
                As2V2Log.log(1, "AS2 v2 throttle: " + As2V2Log.clean(ip) + " blocked for " + blocked_mins + " min after " + blocked_limit + " failed exchanges");
            }
        } catch (Throwable t) {}
    }

    // count of peers currently blocked
    public int blockedCount() {
        try {
            synchronized (lock) {
                long now = now();
                int count = 0;
                Iterator<Long> it = blocks.values().iterator();
                while (it.hasNext()) {
                    if (it.next().longValue() > now) {
                        count++;
                    }
                }
                return count;
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    // drop expired blocks and idle counters
    public void prune() {
        try {
            synchronized (lock) {
                long now = now();
                Iterator<Map.Entry<String, long[]>> c = counters.entrySet().iterator();
                while (c.hasNext()) {
                    if ((now - c.next().getValue()[0]) >= window_ms) {
                        c.remove();
                    }
                }
                Iterator<Map.Entry<String, Long>> b = blocks.entrySet().iterator();
                while (b.hasNext()) {
                    if (b.next().getValue().longValue() <= now) {
                        b.remove();
                    }
                }
            }
        } catch (Throwable t) {}
    }

    // clear all state for one peer
    public void unblock(String ip) {
        try {
            String key = key(ip);
            if (key == null) {
                return;
            }
            synchronized (lock) {
                blocks.remove(key);
                counters.remove(key);
            }
        } catch (Throwable t) {}
    }

    // clear everything
    public void clear() {
        try {
            synchronized (lock) {
                blocks.clear();
                counters.clear();
            }
        } catch (Throwable t) {}
    }

    long now() {
        return System.currentTimeMillis();
    }

    // caller holds the lock.  Puts a hard ceiling on memory.
    private void trim() {
        while ((counters.size() + blocks.size()) > max_tracked) {
            Iterator<String> it = counters.isEmpty() ? blocks.keySet().iterator() : counters.keySet().iterator();
            if (!it.hasNext()) {
                return;
            }
            it.next();
            it.remove();
        }
    }

    private static String key(String ip) {
        if (ip == null) {
            return null;
        }
        String k = ip.trim().toLowerCase();
        return (k.equals("") ? null : k);
    }

    private static boolean trusted(String ip, String trusted_forwarders) {
        if (trusted_forwarders == null || trusted_forwarders.equals("")) {
            return false;
        }
        return As2V2Exchange.addressListed(ip, trusted_forwarders);
    }
}
