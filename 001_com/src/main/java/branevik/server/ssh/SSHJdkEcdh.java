/*
 * Performs the ECDH half of the key exchange on a named curve with the JDK's EC providers. The
 * agreement returned by keyAgreement must be initialised by the caller before secret is called,
 * because secret only runs doPhase and generateSecret. secret decodes the client's public value
 * into a point on the same curve, feeds it in as the final phase and returns the shared secret.
 */
package branevik.server.ssh;

import branevik.server.ServerStatus;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

/*
* ECDH key agreement with the JDK's own java.security classes, used unless the server is set to BouncyCastle or FIPS for ssh.
*/
public class SSHJdkEcdh {
	final String curve;
	Boolean jdk = null;
	KeyAgreement agreement = null;


	public SSHJdkEcdh(String curve) {
		this.curve = curve;
	}


	/*
	* first call runs the server setting checks, the result is then kept for this instance
	*/
	public boolean jdk() {
		// Boolean instead of boolean so that null can mean not yet decided; later calls reuse the
		// first answer even if the settings change.
		if(jdk == null) {
			jdk = jdkWanted();
		}
		return jdk;
	}


	static boolean jdkWanted() {
		try {
			// JDK EC is the default, either ssh_bouncycastle or fips140_sftp_server turns it off
			return !(ServerStatus.BG("ssh_bouncycastle") || ServerStatus.BG("fips140_sftp_server"));
		} catch(Throwable t) {
			return true; // settings not available: the default is JDK EC
		}
	}


	public KeyPairGenerator keyPairGenerator() throws NoSuchAlgorithmException {
		return KeyPairGenerator.getInstance("EC");
	}


	public KeyAgreement keyAgreement() throws NoSuchAlgorithmException {
		// Each call replaces the stored agreement, so secret uses whichever one was created last.
		agreement = KeyAgreement.getInstance("ECDH");
		return agreement;
	}


	/*
	* RFC 5656 client public value q_c: the point is decoded by hand, uncompressed points (0x04 first) only.
	*/
	public byte[] secret(byte[] q_c) throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
		if(agreement == null) {
			throw new IllegalStateException("no ECDH key agreement for " + curve);
		}
		ECParameterSpec spec = parameters(curve);
		// The client point gets the named curve's own parameters, so the on-curve check in point
		// is made against that curve.
		PublicKey client = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point(q_c, spec.getCurve(), curve), spec));
		agreement.doPhase(client, true);
		return agreement.generateSecret();
	}


	static ECParameterSpec parameters(String curve) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		try {
			AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
			p.init(new ECGenParameterSpec(curve));
			return p.getParameterSpec(ECParameterSpec.class);
		} catch(InvalidParameterSpecException e) {
			// rethrown as the declared InvalidAlgorithmParameterException
			throw new InvalidAlgorithmParameterException(curve + ": " + e.getMessage(), e);
		}
	}


	static ECPoint point(byte[] q_c, EllipticCurve ec, String curve) throws InvalidKeySpecException {
		// Each coordinate takes the field size rounded up to whole bytes. For a 256-bit field len
		// is 32 and a valid value is 1 + 64 = 65 bytes; for 521 bits len is (521+7)/8 = 66 and the
		// value is 133 bytes.
		int len = (ec.getField().getFieldSize() + 7) / 8;
		if(q_c == null || q_c.length != 1 + 2 * len || q_c[0] != 4) {
			throw new InvalidKeySpecException("the client's ECDH public value is not an uncompressed " + curve + " point (" + (q_c == null ? 0 : q_c.length) + " bytes)");
		}
		// Coordinates are read as unsigned big-endian integers, so a leading high bit does not
		// make them negative.
		BigInteger x = new BigInteger(1, Arrays.copyOfRange(q_c, 1, 1 + len));
		BigInteger y = new BigInteger(1, Arrays.copyOfRange(q_c, 1 + len, q_c.length));
		if(ec.getField() instanceof ECFieldFp) {
			// check the point lies on the curve: y^2 = x^3 + ax + b mod p
			BigInteger p = ((ECFieldFp)ec.getField()).getP();
			// Both coordinates must be below p, and then y² is compared with x³+ax+b mod p, where
			// the right side is built as (x²+a)·x+b. Curves over non-prime fields skip this check.
			if(x.compareTo(p) >= 0 || y.compareTo(p) >= 0 || !y.multiply(y).mod(p).equals(x.multiply(x).add(ec.getA()).multiply(x).add(ec.getB()).mod(p))) {
				throw new InvalidKeySpecException("the client's ECDH public value is not a point on " + curve);
			}
		}
		return new ECPoint(x, y);
	}
}
