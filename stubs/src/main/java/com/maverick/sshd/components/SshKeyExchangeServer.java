/*
 * Stand-in for the SSH server library (no registry serves it): the server side of one key
 * exchange. The host hands it each key exchange message; processMessage says whether the message
 * was this exchange's. Beyond taking its own message types in order, this stand-in computes no
 * exchange hash or keys (see DiffieHellmanEcdh for the one that computes its shared secret).
 */
package com.maverick.sshd.components;

import com.maverick.ssh.SshException;
import com.maverick.sshd.AbstractServerTransport;

import java.io.IOException;
import java.util.Vector;

public abstract class SshKeyExchangeServer {
	protected AbstractServerTransport transport;
	/** The client said its guessed first packet follows the KEXINIT. */
	protected boolean firstPacketFollows = false;
	/** The guess was right, so that packet is used. */
	protected boolean useFirstPacket = true;
	final String algorithm;
	final int[] types;
	/** The message types taken, in order. */
	public final Vector taken = new Vector();

	protected SshKeyExchangeServer(String algorithm, int... types) {
		this.algorithm = algorithm;
		this.types = types;
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void init(AbstractServerTransport transport, boolean firstPacketFollows, boolean useFirstPacket) {
		this.transport = transport;
		this.firstPacketFollows = firstPacketFollows;
		this.useFirstPacket = useFirstPacket;
	}

	public boolean processMessage(byte[] msg) throws SshException, IOException {
		int type = msg[0] & 0xff;
		for(int x = 0; x < types.length; x++) {
			if(types[x] == type) {
				taken.addElement(Integer.valueOf(type));
				return true;
			}
		}
		return false;
	}
}
