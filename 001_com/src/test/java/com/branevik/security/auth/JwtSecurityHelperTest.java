package com.branevik.security.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An OIDC issuer's keys, JWK set and assertions, checked by Debian's python3-jwt and by validateTokenSignature. */
class JwtSecurityHelperTest {

    @TempDir
    static Path prefs;
    static Path jwksFile;

    @BeforeAll
    static void issuer() throws Exception {
        System.setProperty("branevik.prefs", prefs.toString() + "/");
        JwtSecurityHelper.generateOidcKey("acme", "EC", 256);
        jwksFile = prefs.resolve("jwks.json");
        Files.writeString(jwksFile, JwtSecurityHelper.buildOidcJwks("acme"));
    }

    // the assertion OAuthClient.getOidcAssertion builds from the issuer's signing key
    static String assertion(String id, String audience) throws Exception {
        PrivateKey key = JwtSecurityHelper.oidcSigningKey(id);
        PublicKey pub = JwtSecurityHelper.oidcPublicKey(key.getEncoded());
        Properties p = new Properties();
        p.put("issuer", "https://127.0.0.1/" + id);
        p.put("subject", "job-runner");
        p.put("audience", audience);
        p.put("typ", "JWT");
        p.put("exp", "10");
        p.put("current_time", "true");
        p.put("jwt_id", "64");
        p.put("algorithm", JwtSecurityHelper.getJwsAlgorithm(pub));
        p.put("kid", JwtSecurityHelper.oidcJwkThumbprint(pub));
        p.put("key", key);
        return JwtSecurityHelper.buildJwtAssertion(p);
    }

    @Test
    void pythonJwtVerifiesAssertionWithPublishedKeySet() throws Exception {
        String script = String.join("\n",
                "import jwt, sys",
                "tok = sys.argv[2]",
                "key = jwt.PyJWKClient('file://' + sys.argv[1]).get_signing_key_from_jwt(tok).key",
                "c = jwt.decode(tok, key, algorithms=['ES256'], audience='api://AzureADTokenExchange', issuer='https://127.0.0.1/acme')",
                "print(c['sub'], jwt.get_unverified_header(tok)['typ'], 'iat' in c, len(c['jti']))");
        Process p = new ProcessBuilder("/usr/bin/python3", "-c", script, jwksFile.toString(), assertion("acme", "api://AzureADTokenExchange"))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, p.waitFor(), "python3-jwt refused the assertion");
        assertEquals("job-runner JWT True 86", out);
    }

    // SecurityTokenService.validate_id_token: the audience, then the signature against the configuration's jwks_uri
    static Properties validateIdToken(String token, String client_id) {
        Properties openid = new Properties();
        openid.put("jwks_uri", jwksFile.toString());
        openid.put("issuer", "https://127.0.0.1/acme");
        Properties config = new Properties();
        config.put("id_token", token);
        config.put("client_id", client_id);
        config.put("openid_config", openid);
        return SecurityTokenService.validate_id_token(config);
    }

    @Test
    void idTokenWithChangedPayloadIsRefused() throws Exception {
        String token = assertion("acme", "client-1");
        Properties ok = validateIdToken(token, "client-1");
        assertEquals("job-runner", ((Properties) ok.get("info")).getProperty("sub"), "" + ok.get("error"));

        String[] parts = token.split("\\.");
        String claims = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8).replace("job-runner", "admin");
        String changed = parts[0] + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        String error = validateIdToken(changed, "client-1").getProperty("error", "");
        assertTrue(error.contains("signature"), error);
        assertTrue(validateIdToken(token, "client-2").getProperty("error", "").contains("client-2"));
    }

    @Test
    void retiringHandsSigningToTheNewerKeyAndKeepsOne() throws Exception {
        JwtSecurityHelper.generateOidcKey("rot", "RSA", 2048);
        assertThrows(Exception.class, () -> JwtSecurityHelper.retireOidcSigningKey("rot"));
        String first = JwtSecurityHelper.oidcJwkThumbprint(JwtSecurityHelper.oidcPublicKey(JwtSecurityHelper.oidcSigningKey("rot").getEncoded()));
        String added = JwtSecurityHelper.generateOidcKey("rot", "EC", 384);
        assertEquals(2, JwtSecurityHelper.loadOidcKeys("rot").size());
        String doc = JwtSecurityHelper.buildOidcDiscoveryDocument("https://127.0.0.1/rot/", "rot", JwtSecurityHelper.loadOidcKeys("rot"));
        assertTrue(doc.contains("\"jwks_uri\":\"https:\\/\\/127.0.0.1\\/rot\\/discovery\\/keys\"") && doc.contains("RS256") && doc.contains("ES384"), doc);

        String retired = JwtSecurityHelper.retireOidcSigningKey("rot");
        assertNotEquals(added, retired);
        assertEquals("ES384", JwtSecurityHelper.getJwsAlgorithm(JwtSecurityHelper.oidcPublicKey(JwtSecurityHelper.oidcSigningKey("rot").getEncoded())));
        assertTrue(!JwtSecurityHelper.buildOidcJwks("rot").contains(first));
        JwtSecurityHelper.deleteOidcKeys("rot");
        assertEquals(0, JwtSecurityHelper.loadOidcKeys("rot").size());
    }
}
