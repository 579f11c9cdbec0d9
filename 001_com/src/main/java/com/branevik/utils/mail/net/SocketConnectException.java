/*
 * Reports a failed connection attempt, carrying the host, port, connect timeout and optional
 * socket factory description, all of which also go into the message; the cause is kept both as the
 * standard cause and in its own field.
 */
package com.branevik.utils.mail.net;

import java.io.IOException;

/**
 * A connection to a host could not be made.
 *
 * @see MailSocket#connect(MailProperties, String, int, boolean)
 */
public class SocketConnectException extends IOException {
	private final String host;
	private final int port;
	private final int connectionTimeout;
	private final String socketFactory;
	private final Exception exception;

	public SocketConnectException(String host, int port, int connectionTimeout, String socketFactory, Exception cause) {
		// The factory part is left out of the message when socketFactory is null, as for plain
		// connection failures raised by tcp.
		super("Couldn't connect to host, port: " + host + ", " + port + "; timeout " + connectionTimeout + (socketFactory == null ? "" : "; Using " + socketFactory), cause);
		this.host = host;
		this.port = port;
		this.connectionTimeout = connectionTimeout;
		this.socketFactory = socketFactory;
		this.exception = cause;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public String getSocketFactory() {
		return socketFactory;
	}

	public Exception getException() {
		return exception;
	}
}
