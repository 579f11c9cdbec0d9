package com.branevik.as2core.http;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether an outbound request may go to a URL: http or https with a host, under one of the
 * allowed prefixes when any are configured, and, unless private targets are allowed, to no
 * loopback, private, link-local, unique-local, wildcard or multicast address. The host is resolved
 * once, every address it has is checked, and the decision carries the address to connect to, so a
 * second lookup cannot steer the connection elsewhere.
 */
public final class DestinationGuard {

    /** The verdict; {@code address} is set when the URL is allowed. */
    public record Decision(boolean allowed, InetAddress address, String reason) {
        static Decision refuse(String reason) {
            return new Decision(false, null, reason);
        }
    }

    private final List<URI> prefixes;
    private final boolean allowPrivate;

    /**
     * @param prefixes     URL prefixes a destination must fall under; empty for any destination
     * @param allowPrivate whether loopback and private addresses are acceptable
     * @throws IllegalArgumentException when a prefix is not an http(s) URL with a host
     */
    public DestinationGuard(List<String> prefixes, boolean allowPrivate) {
        List<URI> list = new ArrayList<>();
        if (prefixes != null) {
            for (String p : prefixes) {
                if (p == null || p.isBlank()) {
                    continue;
                }
                try {
                    URI u = new URI(p.trim());
                    if (!isHttp(u) || u.getHost() == null) {
                        throw new IllegalArgumentException("destination prefix is not an http(s) URL with a host: " + p);
                    }
                    list.add(u);
                } catch (URISyntaxException e) {
                    throw new IllegalArgumentException("destination prefix does not parse: " + p);
                }
            }
        }
        this.prefixes = List.copyOf(list);
        this.allowPrivate = allowPrivate;
    }

    public Decision check(String url) {
        if (url == null) {
            return Decision.refuse("no URL");
        }
        try {
            return check(new URI(url));
        } catch (URISyntaxException e) {
            return Decision.refuse("the URL does not parse");
        }
    }

    public Decision check(URI url) {
        if (url == null || !isHttp(url) || url.getHost() == null) {
            return Decision.refuse("not an http(s) URL with a host");
        }
        if (url.getRawUserInfo() != null) {
            return Decision.refuse("the URL carries user-info");
        }
        if (!prefixes.isEmpty() && prefixes.stream().noneMatch(p -> under(url, p))) {
            return Decision.refuse("the URL is under none of the allowed prefixes");
        }
        String host = url.getHost();
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        InetAddress[] all;
        try {
            all = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            return Decision.refuse("the host does not resolve");
        }
        if (!allowPrivate) {
            for (InetAddress a : all) {
                if (isPrivate(a)) {
                    return Decision.refuse("the host resolves to a private or local address");
                }
            }
        }
        return new Decision(true, all[0], null);
    }

    private static boolean isHttp(URI u) {
        String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        return s.equals("http") || s.equals("https");
    }

    private static int port(URI u) {
        return u.getPort() >= 0 ? u.getPort() : (u.getScheme().equalsIgnoreCase("https") ? 443 : 80);
    }

    /** Same scheme, host and port, and a path that is the prefix's or lies below it. */
    private static boolean under(URI url, URI prefix) {
        if (!url.getScheme().equalsIgnoreCase(prefix.getScheme()) || !url.getHost().equalsIgnoreCase(prefix.getHost())
                || port(url) != port(prefix)) {
            return false;
        }
        String base = prefix.getRawPath() == null ? "" : prefix.getRawPath();
        String path = url.getRawPath() == null ? "" : url.getRawPath();
        if (base.isEmpty() || base.equals("/")) {
            return true;
        }
        return path.equals(base) || (path.startsWith(base) && (base.endsWith("/") || path.charAt(base.length()) == '/'));
    }

    private static boolean isPrivate(InetAddress a) {
        if (a.isLoopbackAddress() || a.isAnyLocalAddress() || a.isLinkLocalAddress() || a.isSiteLocalAddress()
                || a.isMulticastAddress()) {
            return true;
        }
        byte[] b = a.getAddress();
        if (a instanceof Inet6Address) {
            return (b[0] & 0xFE) == 0xFC; // fc00::/7 unique local
        }
        int first = b[0] & 0xFF;
        int second = b[1] & 0xFF;
        // 100.64.0.0/10 shared address space, 0.0.0.0/8, 255.255.255.255
        return (first == 100 && second >= 64 && second <= 127) || first == 0 || first == 255;
    }
}
