/*
 * Stand-in for the SSH server library (no registry serves it): an open channel of a connection.
 */
package com.maverick.sshd;

public abstract class Channel {
	final String type;
	final Connection connection;
	boolean closed = false;

	protected Channel(String type, Connection connection) {
		this.type = type;
		this.connection = connection;
	}

	public String getChannelType() {
		return type;
	}

	public Connection getConnection() {
		return connection;
	}

	public boolean isClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		connection.closed(this);
	}
}
