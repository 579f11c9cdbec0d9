package com.branevik.security.auth;

import com.branevik.client.Common;
import com.branevik.utils.jose.Jwk;
import com.branevik.utils.jose.JwkSet;
import com.branevik.utils.jose.JwksCache;
import com.branevik.utils.jose.Jws;
import com.branevik.utils.jose.JwsAlgorithm;
import com.branevik.utils.jose.JwtClaims;
import com.branevik.utils.jose.JwtValidator;
import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONValue;
import com.branevik.utils.pki.Keys;
import com.branevik.utils.pki.Pem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The JWT work of the OIDC issuer and of the OAuth clients, on the tree's jose and pki classes.
 *
 * Server side: each issuer keeps its signing keys as PKCS#8 files "<alias>.key" in
 * oidcKeyFolder(id). Aliases carry their creation time (UTC), so they sort oldest first; the
 * oldest key signs, the newer ones are only published until the old one is retired.
 *
 * Client side: signed JWT assertions from a Properties description, private keys from PEM or JWK
 * text, x5t thumbprints, and the signature check of an id token against a JWK set.
 */
public final class JwtSecurityHelper {

	// JWK sets fetched for id token checks, by URL or file path
	private static final JwksCache jwks_cache = new JwksCache(JwtSecurityHelper::readKeySet);

	private JwtSecurityHelper() {
	}

	// ---- OIDC issuer keys ----

	public static String oidcKeyFolder(String oidc_server_id) {
		return System.getProperty("branevik.prefs", "") + "oidc_server/" + oidc_server_id + "/";
	}

	/** alias -> PKCS#8 bytes of every key of the issuer; empty when it has none. */
	public static Properties loadOidcKeys(String oidc_server_id) throws Exception {
		Properties keys = new Properties();
		File[] files = new File(oidcKeyFolder(oidc_server_id)).listFiles();
		for (int x = 0; files != null && x < files.length; x++) {
			String name = files[x].getName();
			if (files[x].isFile() && name.endsWith(".key")) {
				keys.put(name.substring(0, name.length() - ".key".length()), Files.readAllBytes(files[x].toPath()));
			}
		}
		return keys;
	}

	public static String generateOidcKey(String oidc_server_id) throws Exception {
		return generateOidcKey(oidc_server_id, "RSA", 3072);
	}

	/** Generates a key pair (RSA of key_size bits, or EC on P-256/P-384/P-521) and stores it; returns its alias. */
	public static String generateOidcKey(String oidc_server_id, String key_type, int key_size) throws Exception {
		String type = key_type == null ? "RSA" : key_type.trim().toUpperCase();
		KeyPairGenerator kpg;
		if (type.equals("RSA")) {
			if (key_size < JwsAlgorithm.MIN_RSA_KEY_BITS) {
				throw new Exception("An RSA signing key needs at least " + JwsAlgorithm.MIN_RSA_KEY_BITS + " bits, not " + key_size + ".");
			}
			kpg = KeyPairGenerator.getInstance("RSA");
			kpg.initialize(key_size);
		} else if (type.equals("EC")) {
			String curve = key_size == 256 ? "secp256r1" : key_size == 384 ? "secp384r1" : key_size == 521 ? "secp521r1" : null;
			if (curve == null) {
				throw new Exception("An EC signing key is 256, 384 or 521 bits, not " + key_size + ".");
			}
			kpg = KeyPairGenerator.getInstance("EC");
			kpg.initialize(new ECGenParameterSpec(curve));
		} else {
			throw new Exception("Unsupported signing key type: " + key_type + " (RSA or EC).");
		}
		KeyPair pair = kpg.generateKeyPair();
		// an EC key keeps its public point with it, so the public key is read back rather than derived
		byte[] pkcs8 = Keys.ecPkcs8WithPublic(pair.getPrivate().getEncoded(), pair.getPublic());
		File folder = new File(oidcKeyFolder(oidc_server_id));
		folder.mkdirs();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long time = System.currentTimeMillis();
		String alias = "key_" + sdf.format(new Date(time));
		while (new File(folder, alias + ".key").exists()) {
			alias = "key_" + sdf.format(new Date(++time));
		}
		Files.write(new File(folder, alias + ".key").toPath(), pkcs8);
		return alias;
	}

	public static void deleteOidcKeys(String oidc_server_id) {
		File folder = new File(oidcKeyFolder(oidc_server_id));
		File[] files = folder.listFiles();
		for (int x = 0; files != null && x < files.length; x++) {
			files[x].delete();
		}
		folder.delete();
	}

	/** Deletes the oldest key, the one that signs now, so the next one takes over; returns its alias. */
	public static String retireOidcSigningKey(String oidc_server_id) throws Exception {
		Vector<String> aliases = sortedAliases(loadOidcKeys(oidc_server_id));
		if (aliases.size() == 0) {
			throw new Exception("This issuer has no signing key.");
		}
		if (aliases.size() == 1) {
			throw new Exception("This issuer has only one signing key. Add a new key first, and remove the old one once the cloud has refreshed its cached key list.");
		}
		String alias = aliases.elementAt(0);
		if (!new File(oidcKeyFolder(oidc_server_id) + alias + ".key").delete()) {
			throw new Exception("Could not delete key " + alias + ".");
		}
		return alias;
	}

	public static PrivateKey oidcSigningKey(String oidc_server_id) throws Exception {
		Properties keys = loadOidcKeys(oidc_server_id);
		Vector<String> aliases = sortedAliases(keys);
		if (aliases.size() == 0) {
			throw new Exception("OIDC issuer '" + oidc_server_id + "' has no signing key.");
		}
		return Keys.fromPkcs8((byte[]) keys.get(aliases.elementAt(0)));
	}

	/** The public key of a PKCS#8 private key: stored with it when it is, else derived. */
	public static PublicKey oidcPublicKey(byte[] pkcs8) throws Exception {
		PublicKey pub = Keys.publicFromPkcs8(pkcs8);
		if (pub == null) {
			pub = Keys.ecPublicFromPkcs8(pkcs8);
		}
		if (pub == null) {
			pub = Keys.publicKeyOf(Keys.fromPkcs8(pkcs8));
		}
		return pub;
	}

	/** The kid the issuer publishes a key under: its RFC 7638 thumbprint. */
	public static String oidcJwkThumbprint(PublicKey key) throws Exception {
		return Jwk.fromKey(key).thumbprint();
	}

	public static String getJwsAlgorithm(PublicKey key) throws Exception {
		return JwsAlgorithm.defaultFor(key).name();
	}

	public static String buildOidcJwks(String oidc_server_id) throws Exception {
		return buildOidcJwks(oidc_server_id, loadOidcKeys(oidc_server_id));
	}

	/** The public JWK set of the keys, oldest first, each with kid, use and alg. */
	public static String buildOidcJwks(String oidc_server_id, Properties oidc_keys) throws Exception {
		List<Jwk> jwks = new ArrayList<Jwk>();
		Vector<String> aliases = sortedAliases(oidc_keys);
		for (int x = 0; x < aliases.size(); x++) {
			PublicKey pub = oidcPublicKey((byte[]) oidc_keys.get(aliases.elementAt(x)));
			jwks.add(Jwk.fromKey(pub).setKeyId(oidcJwkThumbprint(pub)).setUse("sig").setAlgorithm(getJwsAlgorithm(pub)));
		}
		return new JwkSet(jwks).toJson(false);
	}

	/** The discovery document of an issuer whose keys are served under issuer_url + "/discovery/keys". */
	@SuppressWarnings("unchecked")
	public static String buildOidcDiscoveryDocument(String issuer_url, String oidc_server_id, Properties oidc_keys) {
		JSONObject doc = new JSONObject();
		doc.put("issuer", issuer_url);
		doc.put("jwks_uri", baseUrl(issuer_url) + "/discovery/keys");
		doc.put("response_types_supported", array("id_token"));
		doc.put("subject_types_supported", array("public"));
		JSONArray algs = new JSONArray();
		Vector<String> aliases = sortedAliases(oidc_keys);
		for (int x = 0; x < aliases.size(); x++) {
			try {
				String alg = getJwsAlgorithm(oidcPublicKey((byte[]) oidc_keys.get(aliases.elementAt(x))));
				if (!algs.contains(alg)) {
					algs.add(alg);
				}
			} catch (Exception e) {
				// a key that cannot be read is left out of the JWK set's list too
			}
		}
		if (algs.size() == 0) {
			algs.add("RS256");
		}
		doc.put("id_token_signing_alg_values_supported", algs);
		return doc.toJSONString();
	}

	/** The panel's "Test server config" answer: the warnings, the endpoint urls and the document that would be served. */
	@SuppressWarnings("unchecked")
	public static String buildOidcServerConfigPreview(String issuer_url, String oidc_server_id, String warnings) {
		Properties keys = new Properties();
		try {
			keys = loadOidcKeys(oidc_server_id);
		} catch (Exception e) {
		}
		JSONObject result = new JSONObject();
		result.put("status", warnings.equals("") ? "ok" : "warning");
		result.put("message", warnings.equals("") ? "The configuration looks good." : warnings);
		result.put("discovery_url", baseUrl(issuer_url) + "/.well-known/openid-configuration");
		result.put("jwks_uri", baseUrl(issuer_url) + "/discovery/keys");
		result.put("signing_keys", Integer.valueOf(keys.size()));
		result.put("discovery_document", JSONValue.parse(buildOidcDiscoveryDocument(issuer_url, oidc_server_id, keys)));
		return result.toJSONString();
	}

	/** The issuer's keys, oldest (signing) first: alias, kid, kty, alg, created and status. */
	@SuppressWarnings("unchecked")
	public static String buildOidcKeyList(String oidc_server_id) throws Exception {
		Properties keys = loadOidcKeys(oidc_server_id);
		Vector<String> aliases = sortedAliases(keys);
		JSONArray list = new JSONArray();
		for (int x = 0; x < aliases.size(); x++) {
			String alias = aliases.elementAt(x);
			PublicKey pub = oidcPublicKey((byte[]) keys.get(alias));
			JSONObject item = new JSONObject();
			item.put("alias", alias);
			item.put("kid", oidcJwkThumbprint(pub));
			item.put("kty", Jwk.fromKey(pub).getKeyType());
			item.put("alg", getJwsAlgorithm(pub));
			item.put("created", Long.valueOf(new File(oidcKeyFolder(oidc_server_id) + alias + ".key").lastModified()));
			item.put("status", x == 0 ? "signing" : "published");
			list.add(item);
		}
		return list.toJSONString();
	}

	@SuppressWarnings("unchecked")
	public static String buildOidcPanelResult(String status, String message) {
		JSONObject result = new JSONObject();
		result.put("status", status);
		result.put("message", message);
		return result.toJSONString();
	}

	private static Vector<String> sortedAliases(Properties keys) {
		Vector<String> aliases = new Vector<String>();
		Enumeration<Object> e = keys.keys();
		while (e.hasMoreElements()) {
			aliases.add(e.nextElement().toString());
		}
		Collections.sort(aliases);
		return aliases;
	}

	private static String baseUrl(String issuer_url) {
		return issuer_url == null ? "" : issuer_url.trim().replaceAll("/+$", "");
	}

	@SuppressWarnings("unchecked")
	private static JSONArray array(String value) {
		JSONArray a = new JSONArray();
		a.add(value);
		return a;
	}

	// ---- client side ----

	/**
	 * Signs a JWT described by p: issuer, subject, audience, claims (Properties of extra claims),
	 * exp (lifetime in minutes), jwt_id (random bytes of the jti), current_time ("true" adds iat),
	 * and the header's algorithm (else the key's own), typ, kid, x5t and x5c (Vector of base64
	 * DER certificates); key is the PrivateKey.
	 */
	@SuppressWarnings("unchecked")
	public static String buildJwtAssertion(Properties p) throws Exception {
		Key key = (Key) p.get("key");
		if (key == null) {
			throw new Exception("The JWT signing key is missing.");
		}
		JwtClaims claims = new JwtClaims();
		if (!p.getProperty("issuer", "").equals("")) {
			claims.setIssuer(p.getProperty("issuer"));
		}
		if (!p.getProperty("subject", "").equals("")) {
			claims.setSubject(p.getProperty("subject"));
		}
		if (!p.getProperty("audience", "").equals("")) {
			claims.setAudience(p.getProperty("audience"));
		}
		if (p.get("claims") instanceof Properties) {
			Properties extra = (Properties) p.get("claims");
			Enumeration<Object> e = extra.keys();
			while (e.hasMoreElements()) {
				String name = e.nextElement().toString();
				claims.setClaim(name, extra.get(name));
			}
		}
		claims.setExpirationTimeMinutesInTheFuture(Float.parseFloat(p.getProperty("exp", "60").trim()));
		if (!p.getProperty("jwt_id", "").trim().equals("")) {
			claims.setGeneratedJwtId(Integer.parseInt(p.getProperty("jwt_id").trim()));
		}
		if (p.getProperty("current_time", "").equals("true")) {
			claims.setIssuedAtToNow();
		}
		JSONObject header = new JSONObject();
		String alg = p.getProperty("algorithm", "").trim();
		header.put("alg", alg.equals("") ? JwsAlgorithm.defaultFor(key).name() : alg);
		if (!p.getProperty("typ", "").equals("")) {
			header.put("typ", p.getProperty("typ"));
		}
		if (!p.getProperty("kid", "").trim().equals("")) {
			header.put("kid", p.getProperty("kid"));
		}
		if (!p.getProperty("x5t", "").equals("")) {
			header.put("x5t", p.getProperty("x5t"));
		}
		if (p.get("x5c") instanceof Vector) {
			header.put("x5c", new JSONArray((Vector<String>) p.get("x5c")));
		}
		return Jws.sign(header, claims.toJson(), key).getCompactSerialization();
	}

	/** A private key from PEM text (PKCS#8 or traditional, plain or encrypted) or from a JWK. */
	public static PrivateKey loadPrivateKey(String key_text, String pass) throws Exception {
		if (isJwk(key_text)) {
			PrivateKey key = Jwk.parse(key_text.trim()).toPrivateKey();
			if (key == null) {
				throw new Exception("The JWK holds no private key.");
			}
			return key;
		}
		return Pem.readPrivateKey(key_text, pass == null || pass.equals("") ? null : pass.toCharArray());
	}

	public static boolean isJwk(String text) {
		if (text == null || !text.trim().startsWith("{")) {
			return false;
		}
		try {
			Jwk.parse(text.trim());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** A string member of JWK text, or "" when it has none. */
	public static String jwkString(String jwk, String member) {
		Object o = JSONValue.parse(jwk == null ? "" : jwk.trim());
		Object value = o instanceof Map ? ((Map<?, ?>) o).get(member) : null;
		return value instanceof String ? (String) value : "";
	}

	/** The certificate under alias (or the first one) in a JKS or PKCS12 key store file. */
	public static X509Certificate load_cert(String path, String pass, String alias) throws Exception {
		KeyStore ks = KeyStore.getInstance(new File(path), pass == null ? new char[0] : pass.toCharArray());
		if (alias == null || alias.equals("")) {
			Enumeration<String> aliases = ks.aliases();
			while ((alias == null || alias.equals("")) && aliases.hasMoreElements()) {
				String a = aliases.nextElement();
				if (ks.getCertificate(a) != null) {
					alias = a;
				}
			}
		}
		if (alias == null || !(ks.getCertificate(alias) instanceof X509Certificate)) {
			throw new Exception("No certificate " + (alias == null ? "" : "'" + alias + "' ") + "in the key store " + path);
		}
		return (X509Certificate) ks.getCertificate(alias);
	}

	/** The x5t header value of a certificate: the base64url SHA-1 of its DER. */
	public static String x5tThumbprint(X509Certificate cert) throws Exception {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert.getEncoded()));
	}

	/** The x5t header value of a hex thumbprint as the portals show it; a value that is not hex is taken as x5t already. */
	public static String x5tFromThumbprint(String thumbprint) {
		String hex = thumbprint == null ? "" : thumbprint.replaceAll("[\\s:]", "");
		if (hex.equals("") || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]+")) {
			return hex;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int x = 0; x < b.length; x++) {
			b[x] = (byte) Integer.parseInt(hex.substring(x * 2, x * 2 + 2), 16);
		}
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	/** True when the aud claim (a string or an array) names client_id. */
	public static boolean audienceContains(Object aud, String client_id) {
		if (aud instanceof Collection) {
			return ((Collection<?>) aud).contains(client_id);
		}
		return aud != null && aud.toString().equals(client_id);
	}

	/**
	 * Verifies the id token's signature with the JWK set at key_location (a URL or a file; empty
	 * takes the openid configuration's jwks_uri), and its exp, nbf, aud and, when the configuration
	 * names one, iss ("{tenantid}" filled from the token's tid). Throws when any fails.
	 */
	public static void validateTokenSignature(String id_token, String key_location, String client_id, Properties claims, boolean debug, Properties openid_config) throws Exception {
		String location = key_location == null ? "" : key_location.trim();
		if (location.equals("") && openid_config != null) {
			location = openid_config.getProperty("jwks_uri", "").trim();
		}
		if (location.equals("")) {
			throw new Exception("Error: Invalid id token! No key location (jwks_uri) to verify its signature with.");
		}
		JwtValidator validator = new JwtValidator().setExpectedAudience(client_id.trim()).setAllowedClockSkewInSeconds(60).setKeyResolver(jwks_cache.resolver(location));
		String issuer = openid_config == null ? "" : openid_config.getProperty("issuer", "").trim();
		if (!issuer.equals("")) {
			validator.setExpectedIssuer(issuer.replace("{tenantid}", claims == null ? "" : claims.getProperty("tid", "")));
		}
		try {
			validator.validate(id_token);
		} catch (Exception e) {
			throw new Exception("Error: Invalid id token! " + e.getMessage(), e);
		}
		if (debug) {
			Common.log("SERVER", 0, "Id token signature verified with the keys of " + location);
		}
	}

	private static String readKeySet(String location) throws Exception {
		if (location.toLowerCase().startsWith("http://") || location.toLowerCase().startsWith("https://")) {
			return JwksCache.httpGet(location);
		}
		return new String(Files.readAllBytes(new File(location).toPath()), StandardCharsets.UTF_8);
	}
}
