package branevik.server.ssh;

/**
 * Engine-neutral view of one inbound SSH connection.
 */
public interface SshConn {
	String getSessionId();

	String getUsername();

	int getLocalPort();

	int getRemotePort();

	String getRemoteIP();

	/**
	 * The SSH channel of this connection, as the engine provides it.
	 */
	Object getChannel();

	String getRemoteIdentification();

	String getCipherCS();

	String getCipherSC();

	String getMacCS();

	String getMacSC();

	String getKeyExchangeInUse();

	String getHostKeyInUse();

	Object getProperty(String key);

	void setProperty(String key, Object value);

	boolean containsProperty(String key);

	boolean isDisconnected();

	void disconnect(String reason);

	/**
	 * This connection's enabled auth methods.
	 */
	String[] getDefaultRequiredAuthentications();

	void setSftpCharset(String charset);

	Object raw();
}
