/*
 * An IMAP store over SSL, defaulting to protocol "imaps" and port 993.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.Session;

public class IMAPSSLStore extends IMAPStore {
	public IMAPSSLStore(Session session, String protocol) {
		super(session, protocol == null ? "imaps" : protocol, 993, true);
	}
}
