/*
 * Stand-in for the SSH server library (no registry serves it): the SFTP subsystem. It does not
 * serve files: it takes the messages the client sends, in order, and sends status replies.
 */
package com.maverick.sshd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SftpSubsystem extends Subsystem {
	static final int SSH_FXP_STATUS = 101;
	/** The messages taken, in order. */
	public final Vector taken = new Vector();

	protected void onMessageReceived(byte[] msg) {
		taken.addElement(msg);
		onFreeMessage(msg);
	}

	protected void sendStatusMessage(int id, int status, String msg) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		byte[] text = msg.getBytes("UTF-8");
		out.writeByte(SSH_FXP_STATUS);
		out.writeInt(id);
		out.writeInt(status);
		out.writeInt(text.length);
		out.write(text);
		out.writeInt(0);
		sendMessage(b.toByteArray());
	}
}
