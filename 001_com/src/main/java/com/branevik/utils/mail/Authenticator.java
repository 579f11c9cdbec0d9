package com.branevik.utils.mail;

import java.net.InetAddress;

/**
 * asked for a user name and password when a service is
 * connected without them. Subclasses override
 * {@link #getPasswordAuthentication()} and may read the request's fields.
 */
public abstract class Authenticator {
    private InetAddress requestingSite;
    private int requestingPort;
    private String requestingProtocol;
    private String requestingPrompt;
    private String requestingUserName;

    final synchronized PasswordAuthentication requestPasswordAuthentication(InetAddress addr, int port,
            String protocol, String prompt, String defaultUserName) {
        requestingSite = addr;
        requestingPort = port;
        requestingProtocol = protocol;
        requestingPrompt = prompt;
        requestingUserName = defaultUserName;
        return getPasswordAuthentication();
    }

    protected final InetAddress getRequestingSite() {
        return requestingSite;
    }

    protected final int getRequestingPort() {
        return requestingPort;
    }

    protected final String getRequestingProtocol() {
        return requestingProtocol;
    }

    protected final String getRequestingPrompt() {
        return requestingPrompt;
    }

    protected final String getDefaultUserName() {
        return requestingUserName;
    }

    /** Override to answer; the default answers nothing. */
    protected PasswordAuthentication getPasswordAuthentication() {
        return null;
    }
}
