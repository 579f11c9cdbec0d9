package com.branevik.utils.kerberos;

/**
 * The service a login goes to: "service@host" (a GSS host-based service name) or a Kerberos
 * principal name such as "HTTP/host.example.com@EXAMPLE.COM".
 */
public final class ServicePrincipal {

    private final String name;
    private final boolean hostBased;

    private ServicePrincipal(String name, boolean hostBased) {
        this.name = name;
        this.hostBased = hostBased;
    }

    /** A name with a '/' is a Kerberos principal name; any other is a host-based service name. */
    public static ServicePrincipal parse(String name) {
        if (name == null || name.trim().isEmpty())
            throw new IllegalArgumentException("no service principal");
        String n = name.trim();
        return new ServicePrincipal(n, n.indexOf('/') < 0);
    }

    public static ServicePrincipal hostBased(String service, String host) {
        return new ServicePrincipal(service + "@" + host, true);
    }

    public String gssName() {
        return name;
    }

    public boolean hostBased() {
        return hostBased;
    }

    @Override
    public String toString() {
        return name;
    }
}
