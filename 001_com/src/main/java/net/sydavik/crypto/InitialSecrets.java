package net.sydavik.crypto;

import net.sydavik.util.Bytes;

/**
 * The Initial-level keys, derived from the connection ID on the first packet (RFC 9001 5.2).
 *
 * <p>Initial packets are protected with keys that every party can derive, because the first
 * destination connection ID is visible to the network (RFC 9000 17.2.2). The keys are
 * therefore obfuscation, not confidentiality.</p>
 */
public final class InitialSecrets {

	/** The Version 1 Initial salt from which Initial keys are derived (RFC 9001 5.2). */
	public static final byte[] V1_SALT = Bytes.fromHex("38762cf7f55934b34d179ae6a4c80cadccbb7f0a");

	// Initial keys always use AEAD_AES_128_GCM for packet protection and header protection (RFC 9001 5.2).
	public static final AeadAlgorithm INITIAL_AEAD = AeadAlgorithm.AES_128_GCM;

	private final PacketKeys client;
	private final PacketKeys server;

	private InitialSecrets(PacketKeys client, PacketKeys server) {
		this.client = client;
		this.server = server;
	}

	/**
	 * Derive the initial keys for a Version 1 connection from the destination connection ID in the client's first Initial packet (RFC 9001 5.2).
	 */
	public static InitialSecrets forV1(byte[] destinationConnectionId) {
		return derive(V1_SALT, destinationConnectionId);
	}

	/**
	 * The derivation parameterised by the salt.
	 */
	public static InitialSecrets derive(byte[] salt, byte[] destinationConnectionId) {
		Hkdf hkdf = Hkdf.sha256();
		byte[] initialSecret = hkdf.extract(salt, destinationConnectionId);
		byte[] clientSecret = hkdf.expandLabel(initialSecret, "client in", hkdf.hashLength());
		byte[] serverSecret = hkdf.expandLabel(initialSecret, "server in", hkdf.hashLength());
		InitialSecrets secrets = new InitialSecrets(PacketKeys.derive(hkdf, INITIAL_AEAD, clientSecret), PacketKeys.derive(hkdf, INITIAL_AEAD, serverSecret));
		Bytes.wipe(initialSecret);
		Bytes.wipe(clientSecret);
		Bytes.wipe(serverSecret);
		return secrets;
	}

	/**
	 * Keys protecting packets sent by the client.
	 */
	public PacketKeys client() { return client; }

	/**
	 * Keys protecting packets sent by the server.
	 */
	public PacketKeys server() { return server; }

	/**
	 * The keys this endpoint sends with.
	 */
	public PacketKeys writeKeys(boolean isServer) {
		return isServer ? server : client;
	}

	/**
	 * The keys this endpoint receives with.
	 */
	public PacketKeys readKeys(boolean isServer) {
		return isServer ? client : server;
	}

	/**
	 * Erase the packet protection material of both directions.
	 */
	public void destroy() {
		client.destroy();
		server.destroy();
	}
}
