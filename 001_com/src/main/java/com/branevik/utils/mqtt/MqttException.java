package com.branevik.utils.mqtt;

/** A failure of the MQTT client: a reason code from the broker (0x80 and up),
 * or one of the client's own codes (32000 and up, 50000 for a packet too large). */
public class MqttException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int reasonCode;

	public MqttException(int reasonCode, String message) {
		super(message);
		this.reasonCode = reasonCode;
	}

	public MqttException(int reasonCode, String message, Throwable cause) {
		super(message, cause);
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
