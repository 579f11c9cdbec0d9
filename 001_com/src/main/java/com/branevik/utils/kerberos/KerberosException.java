package com.branevik.utils.kerberos;

import java.io.IOException;

/**
 * A Kerberos failure; carries the GSS major code of its cause when there was one.
 */
public class KerberosException extends IOException {
    private static final long serialVersionUID = 1L;

    public KerberosException(String message, Throwable cause) {
        super(message, cause);
    }

    public KerberosException(String message) {
        super(message);
    }

    public int getMajor() {
        for (Throwable t = getCause(); t != null; t = t.getCause())
            if (t instanceof org.ietf.jgss.GSSException)
                return ((org.ietf.jgss.GSSException) t).getMajor();
        return 0;
    }

    /** The Kerberos error code in this exception's messages or its causes, 0 where there is none. */
    public int getKrbCode() {
        return KerberosErrors.krbCode(this);
    }
}
