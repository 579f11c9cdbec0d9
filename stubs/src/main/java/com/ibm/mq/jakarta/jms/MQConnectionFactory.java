/*
 * Stand-in for IBM MQ's Jakarta JMS connection factory and the queue manager behind it (neither can
 * be had here). It keeps the settings that the JMS task's MqClient gives it and hands each connection
 * on to the Qpid JMS client at amqp://<hostName>:<port>, or at the first host(port) of the
 * connection name list that answers, so a broker with an AMQP port plays the queue manager. The queue
 * manager and channel are kept only. It serves no bindings transport, no CCDT and no TLS: those are
 * refused at createConnection.
 */
package com.ibm.mq.jakarta.jms;

import jakarta.jms.Connection;
import jakarta.jms.ConnectionFactory;
import jakarta.jms.JMSContext;
import jakarta.jms.JMSException;
import jakarta.jms.JMSRuntimeException;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.qpid.jms.JmsConnectionFactory;

public class MQConnectionFactory implements ConnectionFactory {

	private static final String CIPHER_SPEC = "XMSC_WMQ_SSL_CIPHER_SPEC";
	private static final String LIMIT = "the IBM MQ stand-in (stubs/) ";

	private final Map<String, Object> properties = new HashMap<>();
	private int transportType = 1;
	private String queueManager = "";
	private String hostName = "localhost";
	private int port = 1414;
	private String connectionNameList = "";
	private URL ccdtUrl;
	private String channel = "";
	private String sslPeerName;
	private SSLSocketFactory sslSocketFactory;
	private String clientId;
	private boolean userAuthenticationMQCSP = true;

	public void setTransportType(int transportType) {
		this.transportType = transportType;
	}

	public void setQueueManager(String queueManager) {
		this.queueManager = queueManager;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setConnectionNameList(String connectionNameList) {
		this.connectionNameList = connectionNameList;
	}

	public void setCCDTURL(URL ccdtUrl) {
		this.ccdtUrl = ccdtUrl;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setSSLCipherSuite(String cipherSuite) {
		properties.put(CIPHER_SPEC, cipherSuite);
	}

	public String getSSLCipherSuite() {
		return getStringProperty(CIPHER_SPEC);
	}

	public void setSSLPeerName(String sslPeerName) {
		this.sslPeerName = sslPeerName;
	}

	public String getSSLPeerName() {
		return sslPeerName;
	}

	public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
	}

	public void setClientID(String clientId) {
		this.clientId = clientId;
	}

	public void setUserAuthenticationMQCSP(boolean userAuthenticationMQCSP) {
		this.userAuthenticationMQCSP = userAuthenticationMQCSP;
	}

	public String getStringProperty(String name) {
		Object value = properties.get(name);
		return value == null ? null : value.toString();
	}

	public void setStringProperty(String name, String value) {
		properties.put(name, value);
	}

	public void setIntProperty(String name, int value) {
		properties.put(name, value);
	}

	public void setBooleanProperty(String name, boolean value) {
		properties.put(name, value);
	}

	@Override
	public Connection createConnection() throws JMSException {
		return target(null, null).createConnection();
	}

	@Override
	public Connection createConnection(String userName, String password) throws JMSException {
		return target(userName, password).createConnection();
	}

	@Override
	public JMSContext createContext() {
		return context(null, null).createContext();
	}

	@Override
	public JMSContext createContext(String userName, String password) {
		return context(userName, password).createContext();
	}

	@Override
	public JMSContext createContext(String userName, String password, int sessionMode) {
		return context(userName, password).createContext(sessionMode);
	}

	@Override
	public JMSContext createContext(int sessionMode) {
		return context(null, null).createContext(sessionMode);
	}

	private JmsConnectionFactory context(String userName, String password) {
		try {
			return target(userName, password);
		} catch (JMSException e) {
			throw new JMSRuntimeException(e.getMessage(), e.getErrorCode(), e);
		}
	}

	// The Qpid factory for the queue manager's stand-in broker, refusing what the stand-in can't serve
	private JmsConnectionFactory target(String userName, String password) throws JMSException {
		if (transportType == 0)
			throw new JMSException(LIMIT + "serves no bindings transport (no local queue manager), use transport=client");
		if (ccdtUrl != null)
			throw new JMSException(LIMIT + "reads no CCDT (" + ccdtUrl + "), set hostname and port");
		String cipher = getSSLCipherSuite();
		if (sslSocketFactory != null || (cipher != null && !cipher.trim().equals("")))
			throw new JMSException(LIMIT + "serves no TLS, leave sslCipherSuite, sslKeyStore and sslTrustStore empty");
		String address = hostName + ":" + port;
		if (!connectionNameList.trim().equals(""))
			address = answering(connectionNameList);
		JmsConnectionFactory factory = new JmsConnectionFactory(userName, password, "amqp://" + address);
		if (clientId != null)
			factory.setClientID(clientId);
		return factory;
	}

	// The first host(port) of a connection name list that takes a TCP connection
	private static String answering(String list) throws JMSException {
		for (String entry : list.split(",")) {
			entry = entry.trim();
			int open = entry.indexOf('(');
			String host = open < 0 ? entry : entry.substring(0, open).trim();
			int port = open < 0 ? 1414 : Integer.parseInt(entry.substring(open + 1, entry.indexOf(')', open)).trim());
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress(host, port), 5000);
				return host + ":" + port;
			} catch (Exception e) {
			}
		}
		throw new JMSException("no host of connectionNameList " + list + " answers");
	}
}
