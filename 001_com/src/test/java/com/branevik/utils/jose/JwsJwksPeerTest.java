package com.branevik.utils.jose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** JWS and JWK sets through the tree's jose classes, against tokens and keys made by Debian's python3-jwt. */
class JwsJwksPeerTest {

    static final String PEER = String.join("\n",
            "import jwt, json, sys",
            "from cryptography.hazmat.primitives.asymmetric import rsa",
            "k = rsa.generate_private_key(public_exponent=65537, key_size=2048)",
            "jwk = json.loads(jwt.algorithms.RSAAlgorithm.to_jwk(k.public_key()))",
            "jwk['kid'] = 'peer-1'",
            "tok = jwt.encode({'iss': 'peer', 'aud': 'us', 'sub': 'alice', 'exp': 4102444800}, k, algorithm='RS256', headers={'kid': 'peer-1'})",
            "print(json.dumps({'keys': [jwk]}))",
            "print(tok)");

    static String[] peer() throws Exception {
        Process p = new ProcessBuilder("/usr/bin/python3", "-c", PEER).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), "python3-jwt");
        return out.trim().split("\n");
    }

    @Test
    void peerTokenVerifiesWithPeerKeySetAndTamperingFails() throws Exception {
        String[] peer = peer();
        JwkSet set = JwkSet.parse(peer[0]);
        JwtValidator v = new JwtValidator().setExpectedIssuer("peer").setExpectedAudience("us")
                .setKeyResolver(jws -> Collections.singletonList(set.findByKeyId(jws.getKeyId()).toVerificationKey()));
        assertEquals("alice", v.validate(peer[1]).getSubject());

        String[] parts = peer[1].split("\\.");
        String forged = parts[0] + "." + Base64Url.encode("{\"iss\":\"peer\",\"aud\":\"us\",\"sub\":\"mallory\",\"exp\":4102444800}".getBytes(StandardCharsets.UTF_8)) + "." + parts[2];
        assertThrows(JoseException.class, () -> v.validate(forged));
        // an unsigned token names no algorithm this package knows
        String none = Base64Url.encode("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "." + parts[1] + ".";
        assertThrows(JoseException.class, () -> v.validate(none));
    }

    @Test
    void ownEcKeyPairRoundTripsThroughJwkAndSignsEs256() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(new ECGenParameterSpec("secp256r1"));
        Jwk full = Jwk.fromKeyPair(kpg.generateKeyPair()).setKeyId("k1");
        Jwk restored = Jwk.parse(full.toJson(true));
        Jws jws = Jws.sign(Collections.singletonMap("kid", "k1"), "{\"sub\":\"bob\"}", restored.toPrivateKey());
        assertEquals("ES256", jws.getAlgorithmName());

        String published = new JwkSet(Collections.singletonList(full)).toJson(false);
        assertFalse(published.contains("\"d\""), published);
        JwkSet set = JwkSet.parse(published);
        assertEquals(full.thumbprint(), set.findByKeyId("k1").thumbprint());
        Jws parsed = Jws.parseCompact(jws.getCompactSerialization());
        assertTrue(parsed.verify(set.findVerificationKeys(JwsAlgorithm.ES256, "k1").get(0).toPublicKey()));
        assertTrue(set.findVerificationKeys(JwsAlgorithm.RS256, "k1").isEmpty());
    }
}
