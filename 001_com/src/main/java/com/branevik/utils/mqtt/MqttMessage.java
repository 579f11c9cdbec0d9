package com.branevik.utils.mqtt;

import java.nio.charset.StandardCharsets;

/** One application message: its payload, Quality of Service and retain flag,
 * and, for a message received, the duplicate flag and packet identifier. */
public class MqttMessage {
	private final byte[] payload;
	private final int qos;
	private final boolean retained;
	private boolean duplicate;
	private int id;

	public MqttMessage(byte[] payload, int qos, boolean retained) {
		if (qos < 0 || qos > 2)
			throw new IllegalArgumentException("QoS must be 0, 1 or 2: " + qos);
		this.payload = payload == null ? new byte[0] : payload;
		this.qos = qos;
		this.retained = retained;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getQos() {
		return qos;
	}

	public boolean isRetained() {
		return retained;
	}

	public boolean isDuplicate() {
		return duplicate;
	}

	public void setDuplicate(boolean duplicate) {
		this.duplicate = duplicate;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return new String(payload, StandardCharsets.UTF_8);
	}
}
