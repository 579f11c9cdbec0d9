package branevik.handlers;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** A software authenticator (a P-256 key) registers and signs in. */
public class WebAuthNTest {

	static String b64(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static byte[] authData(String rpId, int counter) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MessageDigest.getInstance("SHA-256").digest(rpId.getBytes("UTF8")));
		out.write(0x05); // user present and verified
		out.write(new byte[] { 0, 0, 0, (byte) counter });
		return out.toByteArray();
	}

	static String clientData(String type, String challenge) {
		return "{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"https://files.localhost:9443\"}";
	}

	static String sign(KeyPair kp, String challenge, int counter) throws Exception {
		byte[] cd = clientData("webauthn.get", challenge).getBytes("UTF8");
		byte[] ad = authData("files.localhost", counter);
		Signature s = Signature.getInstance("SHA256withECDSA");
		s.initSign(kp.getPrivate());
		s.update(ad);
		s.update(MessageDigest.getInstance("SHA-256").digest(cd));
		return "cred1," + b64(cd) + "," + b64(ad) + "," + b64(s.sign());
	}

	@Test
	void registerThenAssert() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
		g.initialize(256);
		KeyPair kp = g.generateKeyPair();
		String challenge = WebAuthN.generateChallenge();
		assertTrue(WebAuthN.registerOptions("demo", "Files.Localhost", challenge).contains("\"id\":\"files.localhost\""));
		Properties reg = new Properties();
		reg.put("clientDataJSON", b64(clientData("webauthn.create", challenge).getBytes("UTF8")));
		reg.put("authenticatorData", b64(authData("files.localhost", 0)));
		reg.put("rawId", "cred1");
		reg.put("publicKey", b64(kp.getPublic().getEncoded()));
		reg.put("publicKeyAlgorithm", "-7");
		String payload = WebAuthN.registerFinish(reg, challenge, "files.localhost");
		assertTrue(WebAuthN.isWebAuthN(WebAuthN.PREFIX + payload));

		String login = WebAuthN.generateChallenge();
		payload = WebAuthN.assertFinish(sign(kp, login, 1), payload, login, "files.localhost");
		assertTrue(payload.endsWith(",1"));
		final String stored = payload;
		// a replayed counter, another challenge, another site
		assertThrows(Exception.class, () -> WebAuthN.assertFinish(sign(kp, login, 1), stored, login, "files.localhost"));
		assertThrows(Exception.class, () -> WebAuthN.assertFinish(sign(kp, login, 2), stored, WebAuthN.generateChallenge(), "files.localhost"));
		assertThrows(Exception.class, () -> WebAuthN.assertFinish(sign(kp, login, 2), stored, login, "other.localhost"));
		WebAuthN.assertFinish(sign(kp, login, 2), stored, login, "files.localhost");
	}
}
