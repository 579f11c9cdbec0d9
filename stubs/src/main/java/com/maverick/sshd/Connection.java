/*
 * Stand-in for the SSH server library (no registry serves it): one logged-in (or logging-in)
 * connection: its user, context, transport, the algorithms the key exchange settled on, the
 * properties plug-ins keep on it and its open channels.
 */
package com.maverick.sshd;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.UUID;

public class Connection {
	final String sessionId = UUID.randomUUID().toString();
	SshContext context;
	TransportProtocol transport;
	String username;
	final Hashtable properties = new Hashtable();
	final Collection activeChannels = new ArrayList();
	/** kex, host key, cipher c-s, cipher s-c, mac c-s, mac s-c, as negotiated. */
	String[] algorithms = new String[6];

	public Connection(SshContext context, TransportProtocol transport, String username) {
		this.context = context;
		this.transport = transport;
		this.username = username;
	}

	public void setAlgorithms(String kex, String hostKey, String cipherCS, String cipherSC, String macCS, String macSC) {
		algorithms = new String[] { kex, hostKey, cipherCS, cipherSC, macCS, macSC };
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUsername() {
		return username;
	}

	public SshContext getContext() {
		return context;
	}

	public TransportProtocol getTransport() {
		return transport;
	}

	public SocketAddress getRemoteSocketAddress() {
		return transport.getSocketConnection().getSocketChannel().socket().getRemoteSocketAddress();
	}

	public String getRemoteAddress() {
		return ((InetSocketAddress)getRemoteSocketAddress()).getAddress().getHostAddress();
	}

	public int getLocalPort() {
		return transport.getSocketConnection().getLocalPort();
	}

	public int getRemotePort() {
		return transport.getSocketConnection().getPort();
	}

	public String getRemoteIdentification() {
		return transport.getRemoteIdentification();
	}

	public String getKeyEchangeInUse() {
		return algorithms[0];
	}

	public String getHostKeyInUse() {
		return algorithms[1];
	}

	public String getCipherCS() {
		return algorithms[2];
	}

	public String getCipherSC() {
		return algorithms[3];
	}

	public String getMacCS() {
		return algorithms[4];
	}

	public String getMacSC() {
		return algorithms[5];
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/** A null value removes the property. */
	public void setProperty(String key, Object value) {
		if(value == null) properties.remove(key);
		else properties.put(key, value);
	}

	public boolean containsProperty(String key) {
		return properties.containsKey(key);
	}

	public Collection getActiveChannels() {
		synchronized(activeChannels) {
			return new ArrayList(activeChannels);
		}
	}

	void opened(Channel channel) {
		synchronized(activeChannels) {
			activeChannels.add(channel);
		}
	}

	void closed(Channel channel) {
		synchronized(activeChannels) {
			activeChannels.remove(channel);
		}
	}

	public boolean isDisconnected() {
		return !transport.isConnected();
	}

	public void disconnect(String reason) {
		transport.disconnect(11, reason);
	}
}
