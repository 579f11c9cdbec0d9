package net.garnolia.client.auth;

import com.sun.security.jgss.ExtendedGSSContext;
import com.sun.security.jgss.InquireType;
import java.security.Key;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;

/** Reads the session key of an established Kerberos GSS context. */
public final class GssKeys {

    private GssKeys() {}

    /** The context's session key (the acceptor subkey when there is one), or null if it cannot be read. */
    public static byte[] sessionKey(GSSContext context) {
        if (!(context instanceof ExtendedGSSContext)) return null;
        try {
            Object key = ((ExtendedGSSContext) context).inquireSecContext(InquireType.KRB5_GET_SESSION_KEY_EX);
            return key instanceof Key ? ((Key) key).getEncoded() : null;
        } catch (GSSException | RuntimeException e) {
            return null;
        }
    }
}
