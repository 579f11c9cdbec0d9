/*
 * Implicit-TLS POP3 store that passes ssl as true and defaults the protocol name to pop3s.
 */
package com.branevik.utils.mail.pop3;

import com.branevik.utils.mail.Session;

public class POP3SSLStore extends POP3Store {

    public POP3SSLStore(Session session, String protocol) {
        super(session, protocol == null ? "pop3s" : protocol, true);
    }

}
