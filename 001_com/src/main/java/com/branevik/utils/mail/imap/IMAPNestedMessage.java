/*
 * A message parsed locally from a stream taken from a server message's content. It reports that it
 * is not on the server, so the inherited accessors use its parsed headers. Its expunge state
 * follows the outermost server message, and flags cannot be set on it.
 */
package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.Flags;
import com.branevik.utils.mail.MessagingException;
import com.branevik.utils.mail.MethodNotSupportedException;

import java.io.InputStream;

public class IMAPNestedMessage extends IMAPMessage {
	private final IMAPMessage msg;

	IMAPNestedMessage(IMAPMessage msg, InputStream is) throws MessagingException {
		super((IMAPFolder) msg.getFolder(), msg.getMessageNumber());
		// Chains of nested messages collapse to the outermost server message.
		this.msg = msg instanceof IMAPNestedMessage ? ((IMAPNestedMessage) msg).msg : msg;
		this.utf8 = msg.utf8;
		parse(is);
	}

	boolean onServer() {
		return false;
	}

	public boolean isExpunged() {
		return msg.isExpunged();
	}

	public int getSize() throws MessagingException {
		// A multipart size is reported as -1, meaning unknown.
		if (isMimeType("multipart/*"))
			return -1;
		return super.getSize();
	}

	public synchronized void setFlags(Flags flag, boolean set)
			throws MessagingException {
		throw new MethodNotSupportedException("Cannot set flags on this nested message");
	}
}
