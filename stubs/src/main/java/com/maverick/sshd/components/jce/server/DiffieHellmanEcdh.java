/*
 * Stand-in for the SSH server library (no registry serves it): the server side of an RFC 5656
 * ECDH key exchange. On SSH_MSG_KEX_ECDH_INIT it reads the client's point Q_C, makes its own key
 * pair and computes the shared secret through getKeyPairGenerator, getKeyAgreement and
 * generateSecret, which a subclass may replace.
 */
package com.maverick.sshd.components.jce.server;

import com.maverick.ssh.SshException;
import com.maverick.sshd.components.SshKeyExchangeServer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

public class DiffieHellmanEcdh extends SshKeyExchangeServer {
	final String curve;
	protected byte[] Q_C;
	KeyPair server;
	KeyAgreement agreement;
	/** The shared secret once the exchange has run. */
	public byte[] secret;

	protected DiffieHellmanEcdh(String algorithm, String curve) {
		super(algorithm, 30);
		this.curve = curve;
	}

	public boolean processMessage(byte[] msg) throws SshException, IOException {
		if(!super.processMessage(msg)) return false;
		int len = ((msg[1] & 0xff) << 24) | ((msg[2] & 0xff) << 16) | ((msg[3] & 0xff) << 8) | (msg[4] & 0xff);
		Q_C = Arrays.copyOfRange(msg, 5, 5 + len);
		try {
			KeyPairGenerator kpg = getKeyPairGenerator();
			kpg.initialize(new ECGenParameterSpec(curve));
			server = kpg.generateKeyPair();
			agreement = getKeyAgreement();
			agreement.init(server.getPrivate());
			secret = generateSecret();
		} catch(Exception e) {
			throw new SshException(e);
		}
		return true;
	}

	/** The server's public point, uncompressed. */
	public byte[] getQ_S() {
		ECPublicKey pub = (ECPublicKey)server.getPublic();
		int n = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
		byte[] q = new byte[1 + 2 * n];
		q[0] = 4;
		copy(pub.getW().getAffineX(), q, 1, n);
		copy(pub.getW().getAffineY(), q, 1 + n, n);
		return q;
	}

	static void copy(BigInteger v, byte[] to, int at, int n) {
		byte[] b = v.toByteArray();
		int skip = b.length > n ? b.length - n : 0;
		System.arraycopy(b, skip, to, at + n - (b.length - skip), b.length - skip);
	}

	protected KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance("EC");
	}

	protected KeyAgreement getKeyAgreement() throws NoSuchAlgorithmException {
		return KeyAgreement.getInstance("ECDH");
	}

	protected byte[] generateSecret() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
		ECPublicKey pub = (ECPublicKey)server.getPublic();
		int n = (pub.getParams().getCurve().getField().getFieldSize() + 7) / 8;
		if(Q_C.length != 1 + 2 * n || Q_C[0] != 4) throw new InvalidKeySpecException("not an uncompressed " + curve + " point");
		ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(Q_C, 1, 1 + n)), new BigInteger(1, Arrays.copyOfRange(Q_C, 1 + n, Q_C.length)));
		agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, pub.getParams())), true);
		return agreement.generateSecret();
	}
}
