/*
 * Builds WebAuthn registration and login options as hand-written JSON strings and checks what the
 * browser sends back. The same challenge from generateChallenge must be passed to the options call
 * and then to the matching finish call. registerFinish returns a comma-separated record
 * "credId,publicKey,alg,signCount". assertFinish checks a login against that record and returns it
 * with the new counter for the next login. Secrets carrying that record are recognized by the
 * WEBAUTHN: prefix.
 */
package branevik.handlers;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;

public class WebAuthN {
	/**
	 * Marks a two-factor secret as a WebAuthn record; isWebAuthN tests for it and returns false on
	 * null.
	 */
	public static final String PREFIX = "WEBAUTHN:";

	public static boolean isWebAuthN(String twofactor_secret) {
		return (twofactor_secret != null && twofactor_secret.startsWith(PREFIX));
	}

	/**
	 * 32 random bytes from Common.rn encode to 43 base64url characters, since padding is dropped.
	 */
	public static String generateChallenge() {
		byte[] b = new byte[32];
		Common.rn.nextBytes(b);
		return b64urlEncode(b);
	}

	/**
	 * The user id is the username's UTF-8 bytes in base64url, while rpId and names are escaped
	 * with jsonSafe. Algorithms -7 and -257 are the COSE ids for ES256 and RS256, the same two
	 * that assertFinish and loadKey handle.
	 */
	public static String registerOptions(String username, String rpId, String challenge) throws Exception {
		rpId = rpId.toLowerCase();
		String name = jsonSafe(username);
		String options = "{\"rp\":{\"id\":\"" + jsonSafe(rpId) + "\",\"name\":\"" + jsonSafe(System.getProperty("appname", "BraneVik")) + "\"}";
		options += ",\"user\":{\"id\":\"" + b64urlEncode(username.getBytes("UTF8")) + "\",\"name\":\"" + name + "\",\"displayName\":\"" + name + "\"}";
		options += ",\"challenge\":\"" + challenge + "\"";
		options += ",\"pubKeyCredParams\":[{\"type\":\"public-key\",\"alg\":-7},{\"type\":\"public-key\",\"alg\":-257}]";
		options += ",\"timeout\":60000,\"excludeCredentials\":[]";
		options += ",\"authenticatorSelection\":{\"residentKey\":\"preferred\",\"userVerification\":\"preferred\"}";
		options += ",\"attestation\":\"none\"}";
		return options;
	}

	/**
	 * Expects type webauthn.create in clientData. A missing publicKeyAlgorithm defaults to -7, so
	 * the key is read as EC. The starting counter is taken from bytes 33 to 36 of
	 * authenticatorData.
	 */
	public static String registerFinish(Properties request, String challenge, String rpId) throws Exception {
		rpId = rpId.toLowerCase();
		verifyClientData(b64urlDecode(request.getProperty("clientDataJSON", "")), "webauthn.create", challenge, rpId);
		byte[] authData = b64urlDecode(request.getProperty("authenticatorData", ""));
		verifyAuthData(authData, rpId);
		String credId = request.getProperty("rawId", "");
		String publicKey = request.getProperty("publicKey", "");
		int alg = Integer.parseInt(request.getProperty("publicKeyAlgorithm", "-7"));
		if(credId.equals("") || publicKey.equals(""))
			throw new Exception("WebAuthN registration is missing the credential id or public key.");
		// make sure the submitted key can actually be parsed before storing it
		loadKey(publicKey, alg);
		return credId + "," + publicKey + "," + alg + "," + getSignCount(authData);
	}

	public static String assertOptions(String payload, String rpId, String challenge) {
		rpId = rpId.toLowerCase();
		// The credential id is the first field of the stored record and is offered as the only
		// allowed credential.
		String credId = payload.split(",")[0];
		String options = "{\"challenge\":\"" + challenge + "\",\"timeout\":60000,\"rpId\":\"" + jsonSafe(rpId) + "\"";
		options += ",\"allowCredentials\":[{\"type\":\"public-key\",\"id\":\"" + credId + "\"}]";
		options += ",\"userVerification\":\"preferred\"}";
		return options;
	}

	/**
	 * The assertion must hold exactly four fields,
	 * "credId,clientDataJSON,authenticatorData,signature". The last three are base64url, and the
	 * first must equal the stored id.
	 */
	public static String assertFinish(String assertion, String payload, String challenge, String rpId) throws Exception {
		rpId = rpId.toLowerCase();
		String[] parts = assertion.split(",");
		if(parts.length != 4)
			throw new Exception("WebAuthN assertion format is invalid.");
		String[] stored = payload.split(",");
		if(!parts[0].equals(stored[0]))
			throw new Exception("WebAuthN unknown credential id.");
		verifyClientData(b64urlDecode(parts[1]), "webauthn.get", challenge, rpId);
		byte[] authData = b64urlDecode(parts[2]);
		verifyAuthData(authData, rpId);
		int alg = Integer.parseInt(stored[2]);
		// the signature covers authenticatorData followed by the SHA-256 of clientDataJSON
		byte[] clientDataHash = sha256(b64urlDecode(parts[1]));
		byte[] signedData = new byte[authData.length + clientDataHash.length];
		System.arraycopy(authData, 0, signedData, 0, authData.length);
		System.arraycopy(clientDataHash, 0, signedData, authData.length, clientDataHash.length);
		// -257 selects RSA and any other stored value selects ECDSA, matching loadKey's choice of
		// key type.
		Signature verifier = Signature.getInstance(alg == -257 ? "SHA256withRSA" : "SHA256withECDSA");
		verifier.initVerify(loadKey(stored[1], alg));
		verifier.update(signedData);
		if(!verifier.verify(b64urlDecode(parts[3])))
			throw new Exception("WebAuthN signature verification failed.");
		long signCount = getSignCount(authData);
		long lastSignCount = Long.parseLong(stored[3]);
		// authenticators without a counter always report zero
		if((signCount != 0 || lastSignCount != 0) && signCount <= lastSignCount)
			throw new Exception("WebAuthN sign counter did not increase. (possible cloned authenticator)");
		return stored[0] + "," + stored[1] + "," + stored[2] + "," + signCount;
	}

	static void verifyClientData(byte[] clientDataJSON, String expectedType, String expectedChallenge, String rpId) throws Exception {
		String clientData = new String(clientDataJSON, "UTF8");
		if(!expectedType.equals(jsonString(clientData, "type")))
			throw new Exception("WebAuthN clientData type mismatch.");
		if(!expectedChallenge.equals(jsonString(clientData, "challenge")))
			throw new Exception("WebAuthN challenge mismatch.");
		String origin = jsonString(clientData, "origin");
		if(origin == null)
			throw new Exception("WebAuthN origin missing.");
		String host = origin.indexOf("://") >= 0 ? origin.substring(origin.indexOf("://") + 3) : origin;
		if(host.indexOf("/") >= 0)
			host = host.substring(0, host.indexOf("/"));
		if(host.indexOf(":") >= 0)
			host = host.substring(0, host.indexOf(":"));
		host = host.toLowerCase();
		// Plain http is accepted only for localhost, any *.localhost host, and 127.0.0.1.
		boolean secure = origin.toLowerCase().startsWith("https://") || host.equals("localhost") || host.endsWith(".localhost") || host.equals("127.0.0.1");
		if(!secure)
			throw new Exception("WebAuthN origin not allowed:" + origin);
		if(!host.equals(rpId) && !host.endsWith("." + rpId))
			throw new Exception("WebAuthN origin mismatch:" + origin);
	}

	static void verifyAuthData(byte[] authData, String rpId) throws Exception {
		// 32 bytes rpIdHash, 1 byte flags, 4 bytes sign counter
		if(authData.length < 37)
			throw new Exception("WebAuthN authenticatorData too short.");
		// The first 32 bytes must be the SHA-256 of the lowercased rpId, so an rpId that differs
		// in any way fails here.
		if(!Arrays.equals(Arrays.copyOfRange(authData, 0, 32), sha256(rpId.getBytes("UTF8"))))
			throw new Exception("WebAuthN rpIdHash mismatch.");
		// Bit 0 of the flags byte is user presence.
		if((authData[32] & 0x01) == 0)
			throw new Exception("WebAuthN user-present flag not set.");
	}

	static long getSignCount(byte[] authData) {
		// big-endian 32 bit counter following the flags byte
		return (((long) (authData[33] & 0xff)) << 24) | (((long) (authData[34] & 0xff)) << 16) | (((long) (authData[35] & 0xff)) << 8) | ((authData[36] & 0xff));
	}

	static PublicKey loadKey(String spkiB64url, int alg) throws Exception {
		// The key is an X.509 SubjectPublicKeyInfo in base64url, read as RSA for -257 and as EC
		// otherwise.
		return KeyFactory.getInstance(alg == -257 ? "RSA" : "EC").generatePublic(new X509EncodedKeySpec(b64urlDecode(spkiB64url)));
	}

	static byte[] sha256(byte[] b) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(b);
	}

	static String b64urlEncode(byte[] b) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static byte[] b64urlDecode(String s) {
		return Base64.getUrlDecoder().decode(s);
	}

	/**
	 * Takes the first quoted occurrence of the key, then the first quote after the colon that
	 * follows it. It scans to the next quote not preceded by a backslash and returns the raw text
	 * with escapes left in. It returns null if the key, colon or quote is missing, and runs to the
	 * end if the string never closes.
	 */
	static String jsonString(String json, String key) {
		int loc = json.indexOf("\"" + key + "\"");
		if(loc < 0)
			return null;
		loc = json.indexOf(":", loc + key.length() + 2);
		if(loc < 0)
			return null;
		loc = json.indexOf("\"", loc);
		if(loc < 0)
			return null;
		int end = loc + 1;
		while(end < json.length() && (json.charAt(end) != '"' || json.charAt(end - 1) == '\\'))
			end++ ;
		return json.substring(loc + 1, end);
	}

	static String jsonSafe(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again; a"b becomes a\"b.
		return Common.replace_str(Common.replace_str(s, "\\", "\\\\"), "\"", "\\\"");
	}
}
