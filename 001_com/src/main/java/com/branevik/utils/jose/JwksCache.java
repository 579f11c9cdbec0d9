/*
 * Keeps one entry per URL string, each holding the last parsed JwkSet, when it was fetched and
 * when a fetch was last tried. get returns a fresh set without locking and otherwise calls load,
 * which locks the entry, applies the freshness and rate-limit checks, calls the fetcher and parses
 * the result; refresh goes straight to load with the freshness check skipped. findKeys ties this
 * to verification by looking up candidate keys and refreshing once when none match, and resolver
 * wraps findKeys for one URL. A failed fetch never discards a set already held.
 */
package com.branevik.utils.jose;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches and caches JSON Web Key Sets, refreshing them when a token matches
 * no key in the cached set.
 *
 * <p>A cache is bound to no URL, so one instance can serve several issuers.
 * Fetches are rate limited per URL.</p>
 *
 * <p>The fetcher is pluggable so that a caller can substitute its own HTTP
 * code.</p>
 *
 * @see JwkSet
 */
public class JwksCache {
    /** Largest JWK set response read, in bytes. */
    private static final int MAX_BODY = 1024 * 1024;

    /** Time to keep a fetched set before fetching it again; 1 hour by default. */
    private volatile long ttlMillis = 3600000L;

    /** Minimum time between fetches of one URL; 1 minute by default. */
    private volatile long minRefreshMillis = 60000L;

    /**
     * Never null, because the constructor substitutes httpGet for a null argument.
     */
    private final Fetcher fetcher;
    /**
     * Keyed by the exact URL string, so two spellings of one address get separate entries and
     * separate rate limits.
     */
    private final ConcurrentHashMap<String, Entry> entries =
            new ConcurrentHashMap<>();

    /**
     * Supplies the JSON document at a URL. A fetcher signals failure by
     * throwing; the caller is responsible for its own timeouts and size
     * limits.
     */
    public interface Fetcher {
        /**
         * Returns the JWK set document at {@code url}.
         *
         * @throws Exception when the document cannot be obtained
         */
        String fetch(String url) throws Exception;
    }

    /**
     * fetchedAt is the time of the last successful fetch and drives the TTL; lastAttempt is set
     * before every fetch, successful or not, and drives the rate limit. The fields are volatile
     * because get reads set and fetchedAt without taking the entry's lock.
     */
    private static final class Entry {
        volatile JwkSet set;
        volatile long fetchedAt;
        volatile long lastAttempt;
    }

    /**
     * Creates a cache that fetches over HTTP with {@link #httpGet(String)}.
     */
    public JwksCache() {
        this(null);
    }

    /**
     * Creates a cache with a custom fetcher, used as-is; this class adds no
     * transport behavior of its own. A null fetcher selects
     * {@link #httpGet(String)}.
     */
    public JwksCache(Fetcher fetcher) {
        this.fetcher = (fetcher != null) ? fetcher : JwksCache::httpGet;
    }

    /**
     * Time to keep a fetched set, in seconds; default is 3600 (1 hour).
     */
    public void setTtlSeconds(long seconds) {
        // Negative values are clamped to zero; with a TTL of zero every get goes to load, where
        // the rate limit alone decides whether a fetch happens.
        ttlMillis = Math.max(0, seconds) * 1000L;
    }

    /**
     * Minimum seconds between fetches of one URL. Default is 60 (1 minute).
     */
    public void setMinRefreshIntervalSeconds(long seconds) {
        // Zero turns off the rate limit, because now - lastAttempt is then never below it, so
        // every load fetches.
        minRefreshMillis = Math.max(0, seconds) * 1000L;
    }

    /**
     * Returns the set at {@code url}, fetching it when nothing is cached or
     * the cache is stale.
     *
     * <p>A stale set is still returned when the fetch fails.</p>
     *
     * @param url the JWK set URL
     * @throws JoseException when nothing could be obtained
     */
    public JwkSet get(String url) throws JoseException {
        // Lock-free path: with the default TTL, a set fetched at time T is returned directly until
        // T + 3600000 ms, and from then on load is asked to fetch.
        Entry e = entries.computeIfAbsent(url, k -> new Entry());
        JwkSet set = e.set;
        if (set != null && System.currentTimeMillis() - e.fetchedAt < ttlMillis) {
            return set;
        }
        return load(url, e, false);
    }

    /**
     * Re-fetches the set, subject to the per-URL rate limit.
     *
     * @throws JoseException when nothing could be obtained
     */
    public JwkSet refresh(String url) throws JoseException {
        // Passes rateLimited true, which skips the freshness check in load so that a fresh set can
        // still be replaced, while the minimum interval still applies.
        return load(url, entries.computeIfAbsent(url, k -> new Entry()), true);
    }

    /**
     * Drops the cached set for {@code url}.
     */
    public void invalidate(String url) {
        // Removing the entry also forgets lastAttempt, so the next get fetches at once even if the
        // last attempt failed seconds ago.
        entries.remove(url);
    }

    /**
     * Drops all cached sets.
     */
    public void clear() {
        entries.clear();
    }

    private JwkSet load(String url, Entry e, boolean rateLimited) throws JoseException {
        // Locking the entry rather than the cache lets different URLs fetch in parallel, while
        // callers for one URL wait for a single fetch.
        synchronized (e) {
            long now = System.currentTimeMillis();
            // another thread may have refreshed while we waited for the lock
            if (!rateLimited && e.set != null && now - e.fetchedAt < ttlMillis) {
                return e.set;
            }
            // Applies to get and refresh alike: with the default 60 s, an attempt at T blocks new
            // fetches until T + 60000 ms, returning the held set or, if there is none, failing
            // without contacting the URL.
            if (e.lastAttempt > 0 && now - e.lastAttempt < minRefreshMillis) {
                if (e.set != null) {
                    return e.set;
                }
                throw new JoseException("JWK set " + url + " failed recently; not retrying yet");
            }
            // Recorded before the fetch, so a failure also starts the interval and a failing URL
            // is not retried on every call.
            e.lastAttempt = now;
            try {
                // The response is parsed before anything is assigned, so a body that is not a
                // valid set leaves the previous set and fetchedAt untouched.
                JwkSet set = JwkSet.parse(fetcher.fetch(url));
                e.set = set;
                e.fetchedAt = now;
                return set;
            } catch (Exception ex) {
                if (e.set != null) {
                    return e.set; // keep serving what we had
                }
                // With no set held, a JoseException from parsing or httpGet passes through as it
                // is, and any other failure is wrapped with the URL.
                if (ex instanceof JoseException) {
                    throw (JoseException) ex;
                }
                throw new JoseException("could not fetch JWK set " + url + ": " + ex.getMessage(), ex);
            }
        }
    }

    /**
     * The keys published at {@code url} that may verify this token, with one
     * refresh when none match.
     *
     * @param url the JWK set URL
     * @param jws the token
     * @return candidate keys, possibly empty
     * @throws JoseException when the token's algorithm is not acceptable or
     *                       the set cannot be obtained
     */
    public List<Key> findKeys(String url, Jws jws) throws JoseException {
        // A null algorithm means the token names one this package does not accept, so no key
        // lookup is attempted.
        JwsAlgorithm alg = jws.getAlgorithm();
        if (alg == null) {
            throw new JoseException("JWS algorithm \"" + jws.getAlgorithmName() + "\" is not accepted");
        }
        String kid = jws.getKeyId();
        List<Jwk> found = get(url).findVerificationKeys(alg, kid);
        if (found.isEmpty()) {
            // no matching key: fetch the set once more, subject to the rate limit
            found = refresh(url).findVerificationKeys(alg, kid);
        }
        List<Key> keys = new ArrayList<Key>();
        for (int x = 0; x < found.size(); x++) {
            try {
                keys.add(found.get(x).toVerificationKey());
            } catch (JoseException ignored) {
                // a key we cannot read; the next may verify the token
            }
        }
        // May be empty, either when no key matches even after the refresh or when every matching
        // key failed to convert.
        return keys;
    }

    /**
     * A {@link JwtValidator.KeyResolver} backed by this cache for one URL.
     */
    public JwtValidator.KeyResolver resolver(String url) {
        // The url is captured once, so each resolver serves one key set while sharing this cache's
        // entries and rate limits.
        return jws -> findKeys(url, jws);
    }

    /**
     * The default transport: a blocking HTTP {@code GET}, 10 second timeouts,
     * redirects followed, bodies capped at {@value #MAX_BODY} bytes, only
     * {@code http} and {@code https} URLs.
     *
     * @param url the JWK set URL
     */
    public static String httpGet(String url) throws Exception {
        // The scheme is checked before any connection, so file, ftp or scheme-less URLs fail here;
        // URI.create throws IllegalArgumentException for malformed text.
        URI uri = URI.create(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                && !"http".equalsIgnoreCase(uri.getScheme())) {
            throw new JoseException("JWK set URL must be http or https: " + url);
        }
        // A new client is built for every call.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        HttpRequest req = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .GET()
                .build();
        HttpResponse<InputStream> resp =
                client.send(req, HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = resp.body()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            // The size check runs after each chunk, so reading stops once more than MAX_BODY bytes
            // have arrived, while a body of exactly MAX_BODY bytes is accepted.
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                if (out.size() > MAX_BODY) {
                    throw new JoseException("JWK set response is larger than " + MAX_BODY + " bytes");
                }
            }
            // The status is checked only after the body has been read, so an oversized error page
            // fails on size first; any status outside 2xx, including a redirect that was not
            // followed, is an error.
            if (resp.statusCode() < 200 || resp.statusCode() > 299) {
                throw new JoseException("JWK set " + url + " answered HTTP " + resp.statusCode());
            }
            // The body is decoded as UTF-8 whatever charset the response declares.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
