package com.branevik.utils.mqtt;

import javax.net.SocketFactory;

/** What {@link MqttClient#connect(MqttConnectionOptions)} sends in CONNECT and
 * how it opens the socket. A {@code null} number is left out of CONNECT. */
public class MqttConnectionOptions {
	private int connectionTimeout = 30; // seconds
	private int keepAliveInterval = 60; // seconds, 0 = off
	private boolean cleanStart = true;
	private Long sessionExpiryInterval;
	private Integer receiveMaximum;
	private Long maximumPacketSize;
	private String userName;
	private byte[] password;
	private String willTopic;
	private MqttMessage willMessage;
	private SocketFactory socketFactory;
	private boolean httpsHostnameVerificationEnabled = true;

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int seconds) {
		this.connectionTimeout = seconds;
	}

	public int getKeepAliveInterval() {
		return keepAliveInterval;
	}

	public void setKeepAliveInterval(int seconds) {
		this.keepAliveInterval = seconds;
	}

	public boolean isCleanStart() {
		return cleanStart;
	}

	public void setCleanStart(boolean cleanStart) {
		this.cleanStart = cleanStart;
	}

	public Long getSessionExpiryInterval() {
		return sessionExpiryInterval;
	}

	public void setSessionExpiryInterval(Long seconds) {
		this.sessionExpiryInterval = seconds;
	}

	public Integer getReceiveMaximum() {
		return receiveMaximum;
	}

	public void setReceiveMaximum(Integer receiveMaximum) {
		this.receiveMaximum = receiveMaximum;
	}

	public Long getMaximumPacketSize() {
		return maximumPacketSize;
	}

	public void setMaximumPacketSize(Long maximumPacketSize) {
		this.maximumPacketSize = maximumPacketSize;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public byte[] getPassword() {
		return password;
	}

	public void setPassword(byte[] password) {
		this.password = password;
	}

	public String getWillTopic() {
		return willTopic;
	}

	public MqttMessage getWillMessage() {
		return willMessage;
	}

	public void setWill(String topic, MqttMessage message) {
		MqttClient.validateTopicName(topic);
		this.willTopic = topic;
		this.willMessage = message;
	}

	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	public void setSocketFactory(SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	public boolean isHttpsHostnameVerificationEnabled() {
		return httpsHostnameVerificationEnabled;
	}

	public void setHttpsHostnameVerificationEnabled(boolean enabled) {
		this.httpsHostnameVerificationEnabled = enabled;
	}
}
