package com.branevik.as2core.server;

import com.branevik.as2core.asyncmdn.AsyncMdnJob;
import com.branevik.as2core.http.DestinationGuard;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;

/** How an inbound message's asynchronous receipt URL is vetted.
 *
 *  <p>A server either trusts a fixed set of receipt endpoints, delivers to one
 *  receipt URL configured up front, or refuses async MDNs outright. Open
 *  delivery to any {@code AS2-URL} is not offered. */
public record AsyncMdnPolicy(Mode mode, DestinationGuard guard, String configuredUrl) {

    public enum Mode {
        /** Deliver only when the URL falls under one of the configured prefixes. */
        ALLOWLIST,
        /** Ignore the URL entirely and deliver to one receipt URL given at startup. */
        CONFIGURED,
        /** Never accept an HTTP receipt. */
        REJECT
    }

    public AsyncMdnPolicy {
        if (mode == null) throw new IllegalArgumentException("mode is null");
        if (mode != Mode.REJECT && guard == null)
            throw new IllegalArgumentException(mode + " needs a DestinationGuard");
        if (mode == Mode.CONFIGURED) configuredUrl = requireHttpUrl(configuredUrl);
    }

    private static String requireHttpUrl(String url) {
        if (url == null || url.isBlank())
            throw new IllegalArgumentException("CONFIGURED needs a receipt URL");
        URI u;
        try { u = new URI(url.trim()); }
        catch (URISyntaxException e) {
            throw new IllegalArgumentException("the configured receipt URL does not parse", e);
        }
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https"))
            throw new IllegalArgumentException("the configured receipt URL must be http or https");
        if (u.getHost() == null || u.getRawUserInfo() != null)
            throw new IllegalArgumentException("the configured receipt URL needs a host and no user-info");
        String problem = AsyncMdnJob.destinationProblem(u);
        if (problem != null)
            throw new IllegalArgumentException("the configured receipt URL cannot be used: " + problem);
        return url.trim();
    }

    /** Deliver only to URLs under one of {@code prefixes}; at least one non-blank
     *  prefix is required. */
    public static AsyncMdnPolicy allowlist(List<String> prefixes) {
        boolean any = false;
        if (prefixes != null)
            for (String p : prefixes) any |= p != null && !p.isBlank();
        if (!any) throw new IllegalArgumentException("an allowlist needs at least one destination prefix");
        return new AsyncMdnPolicy(Mode.ALLOWLIST, new DestinationGuard(prefixes, false), null);
    }

    /** {@code AS2-URL} is ignored; every async MDN is delivered to {@code url}. The
     *  private-destination opt-out still applies. */
    public static AsyncMdnPolicy configured(String url, boolean allowPrivateTarget) {
        return new AsyncMdnPolicy(Mode.CONFIGURED, new DestinationGuard(List.of(), allowPrivateTarget), url);
    }

    /** Refuse every async MDN. */
    public static AsyncMdnPolicy reject() {
        return new AsyncMdnPolicy(Mode.REJECT, null, null);
    }
}
