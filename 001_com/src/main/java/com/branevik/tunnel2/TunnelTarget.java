/*
 * Resolves a host name and accepts it only if none of its addresses is loopback, link-local,
 * site-local, wildcard, carrier-grade NAT or IPv6 unique-local, returning null otherwise.
 */
package com.branevik.tunnel2;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public class TunnelTarget {
    // Tries to resolve "host" as a public, non-internal address.
    public static InetAddress publicAddress(String host) {
        try {
            // A lookup failure throws, which is caught below and also yields null.
            InetAddress[] resolved = InetAddress.getAllByName(host);
            if (resolved == null || resolved.length == 0) return null;
            // If any addresses are internal non-public, deny the target.
            for (int x = 0; x < resolved.length; x++) {
                if (isInternal(resolved[x])) return null;
            }
            // Return the first resolved address.
            return resolved[0];
        } catch (Exception e) {}
        return null;
    }

    public static boolean isInternal(InetAddress i) {
        if (i.isLoopbackAddress() || i.isLinkLocalAddress() || i.isSiteLocalAddress() || i.isAnyLocalAddress()) {
            return true;
        }
        byte[] addr = i.getAddress();
        if (i instanceof Inet4Address) {
            // 100.64.0.0/10, Carrier Grade NAT shared address space
            if ((addr[0] & 0xff) == 100 && (addr[1] & 0xc0) == 64) {
                return true;
            }
        } else if (i instanceof Inet6Address) {
            // fc00::/7, Unique local address (ULA)
            if ((addr[0] & 0xfe) == 0xfc) {
                return true;
            }
        }
        return false;
    }
}
