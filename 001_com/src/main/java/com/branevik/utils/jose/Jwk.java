/*
 * Holds a JWK as its JSON member map and converts between that map and JCA key objects in both
 * directions. Keys enter through parse, fromMap, fromKey or fromKeyPair, all of which reach the
 * private constructor only once kty is known; fromKeyPair builds the public members first and then
 * adds the private ones to the same map. The getters and setters read and edit that one map in
 * place, while toMap and toJson can strip the members listed in PRIVATE_MEMBERS from their output.
 * toPublicKey, toPrivateKey and toSecretKey decode base64url members through the private helpers,
 * which check presence and exact lengths before any key factory runs. thumbprint and
 * allowsVerification read the same members to identify and select keys.
 */
package com.branevik.utils.jose;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONParseException;
import com.branevik.utils.json.JSONValue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.EdECPrivateKey;
import java.security.interfaces.EdECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EdECPoint;
import java.security.spec.EdECPrivateKeySpec;
import java.security.spec.EdECPublicKeySpec;
import java.security.spec.NamedParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A JSON Web Key (RFC 7517) for the key types this package understands:
 *
 * <ul>
 *   <li>{@code RSA}: modulus and public exponent, optionally the private
 *       exponent and CRT parts;</li>
 *   <li>{@code EC}: P-256, P-384 and P-521 coordinates, optionally the
 *       private scalar;</li>
 *   <li>{@code OKP}: Ed25519 and Ed448 public bytes, optionally the private
 *       seed;</li>
 *   <li>{@code oct}: the symmetric {@code k}.</li>
 * </ul>
 *
 * <p>The object is a thin wrapper over the JSON parameter map, so unknown
 * members survive a round trip. {@link #toPublicKey()} and
 * {@link #toPrivateKey()} build the JCA key objects.</p>
 *
 * <p>{@link #thumbprint()} computes the RFC 7638 thumbprint.</p>
 */
public final class Jwk {
    /**
     * Member names treated as private material by isPrivate and removed by toMap(false); because k
     * is listed, an oct key always counts as private, and its secret is left out of toString and
     * of any public rendering.
     */
    private static final String[] PRIVATE_MEMBERS = {"d", "p", "q", "dp", "dq", "qi", "oth", "k"};

    /**
     * The key's whole member map; every getter and setter works on it directly, and members this
     * class does not know are left in place so they are written back out by toMap.
     */
    private final JSONObject params;

    /**
     * Private, so every instance comes from fromMap, which checks kty, or from fromKey, which sets
     * kty in every branch that returns; each key therefore has one of the four supported kty
     * values.
     */
    private Jwk(JSONObject params) {
        this.params = params;
    }

    /**
     * Parses one JWK from JSON.
     *
     * @param json a JSON object
     * @return the key
     * @throws JoseException if the text is not valid JSON, has no {@code kty}
     *                       member, or names an unsupported key type
     */
    public static Jwk parse(String json) throws JoseException {
        Object value;
        try {
            // Strict parsing; a syntax error is rethrown as a JoseException carrying only the
            // parser's message.
            value = JSONValue.parseStrict(json);
        } catch (JSONParseException e) {
            throw new JoseException("JWK is not valid JSON: " + e.getMessage());
        }
        // Arrays, strings and numbers are valid JSON but not a key, so anything other than an
        // object is rejected here, before fromMap casts it.
        if (!(value instanceof Map)) {
            throw new JoseException("JWK must be a JSON object");
        }
        return fromMap((Map) value);
    }

    /**
     * Builds a JWK from an already parsed JSON object. The map is copied.
     */
    @SuppressWarnings("unchecked")
    public static Jwk fromMap(Map map) throws JoseException {
        JSONObject params = new JSONObject(map);
        Object kty = params.get("kty");
        // A kty that is absent, or present as a number or another non-string type, fails here; the
        // comparison below is case-sensitive, so "rsa" is rejected as unsupported.
        if (!(kty instanceof String)) {
            throw new JoseException("JWK has no \"kty\"");
        }
        if (!"RSA".equals(kty) && !"EC".equals(kty) && !"OKP".equals(kty) && !"oct".equals(kty)) {
            throw new JoseException("unsupported JWK kty \"" + kty + "\"");
        }
        return new Jwk(params);
    }

    /**
     * Builds the public JWK for a key.
     *
     * @param key an {@link RSAPublicKey}, an {@link ECPublicKey} on a supported
     *            curve, an {@link EdECPublicKey} or a {@link SecretKey}
     * @throws JoseException if the key type is not supported
     */
    public static Jwk fromKey(Key key) throws JoseException {
        JSONObject p = new JSONObject();
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsaKey = (RSAPublicKey) key;
            p.put("kty", "RSA");
            // RSA integers are written as minimal unsigned big-endian bytes; for example, a
            // modulus whose top byte is 0xFF comes back from toByteArray with a leading 0x00,
            // which unsigned drops.
            p.put("n", Base64Url.encode(unsigned(rsaKey.getModulus())));
            p.put("e", Base64Url.encode(unsigned(rsaKey.getPublicExponent())));
        } else if (key instanceof ECPublicKey) {
            ECPublicKey ecKey = (ECPublicKey) key;
            // EcCurve.of picks the curve; a key on any other curve gets null and is refused rather
            // than exported under a wrong name.
            EcCurve curve = EcCurve.of(ecKey);
            if (curve == null) {
                throw new JoseException("EC key is not on P-256, P-384 or P-521");
            }
            p.put("kty", "EC");
            p.put("crv", curve.jwkName);
            // EC coordinates use the curve's fixed length, so a coordinate with leading zero bytes
            // is padded back to full width instead of being shortened the way RSA values are.
            p.put("x", Base64Url.encode(fixed(ecKey.getW().getAffineX(), curve.coordinateLength)));
            p.put("y", Base64Url.encode(fixed(ecKey.getW().getAffineY(), curve.coordinateLength)));
        } else if (key instanceof EdECPublicKey) {
            EdECPublicKey edKey = (EdECPublicKey) key;
            // The curve name comes from the key's own parameters, and edLength both picks the
            // encoded length and throws for any name other than Ed25519 or Ed448.
            String crv = edKey.getParams().getName();
            int len = edLength(crv);
            p.put("kty", "OKP");
            p.put("crv", crv);
            p.put("x", Base64Url.encode(encodeEdPoint(edKey.getPoint(), len)));
        } else if (key instanceof SecretKey) {
            // Key.getEncoded returns null for a key that does not support encoding, which is
            // reported here instead of writing an empty k.
            byte[] raw = key.getEncoded();
            if (raw == null) {
                throw new JoseException("secret key cannot be exported");
            }
            p.put("kty", "oct");
            p.put("k", Base64Url.encode(raw));
        } else {
            // A null key also lands here; the message says null instead of calling getAlgorithm on
            // it.
            throw new JoseException("unsupported key for a JWK: "
                    + (key == null ? "null" : key.getAlgorithm()));
        }
        return new Jwk(p);
    }

    /**
     * Builds the public and private JWK for an asymmetric key pair.
     */
    public static Jwk fromKeyPair(KeyPair pair) throws JoseException {
        // The public half decides kty, crv and the public members, so a pair whose public key is
        // unsupported or null fails before the private key is looked at.
        Jwk jwk = fromKey(pair.getPublic());
        PrivateKey priv = pair.getPrivate();
        // RSAPrivateCrtKey is tested before RSAPrivateKey because it is a subtype; with the order
        // reversed only d would be exported and the CRT members would be lost.
        if (priv instanceof RSAPrivateCrtKey) {
            RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) priv;
            jwk.params.put("d", Base64Url.encode(unsigned(rsaKey.getPrivateExponent())));
            jwk.params.put("p", Base64Url.encode(unsigned(rsaKey.getPrimeP())));
            jwk.params.put("q", Base64Url.encode(unsigned(rsaKey.getPrimeQ())));
            jwk.params.put("dp", Base64Url.encode(unsigned(rsaKey.getPrimeExponentP())));
            jwk.params.put("dq", Base64Url.encode(unsigned(rsaKey.getPrimeExponentQ())));
            jwk.params.put("qi", Base64Url.encode(unsigned(rsaKey.getCrtCoefficient())));
        } else if (priv instanceof RSAPrivateKey) {
            // Without CRT parts only d is stored, and toPrivateKey then rebuilds the key from n
            // and d alone.
            jwk.params.put("d", Base64Url.encode(unsigned(((RSAPrivateKey) priv).getPrivateExponent())));
        } else if (priv instanceof ECPrivateKey) {
            EcCurve curve = EcCurve.of((ECPrivateKey) priv);
            if (curve == null) {
                throw new JoseException("EC key is not on P-256, P-384 or P-521");
            }
            // The private scalar is padded to the coordinate width, which is the exact length
            // toPrivateKey later requires of d.
            jwk.params.put("d", Base64Url.encode(fixed(((ECPrivateKey) priv).getS(), curve.coordinateLength)));
        } else if (priv instanceof EdECPrivateKey) {
            // getBytes is empty when the provider does not expose the private bytes, so such a key
            // cannot be exported.
            Optional<byte[]> d = ((EdECPrivateKey) priv).getBytes();
            if (!d.isPresent()) {
                throw new JoseException("EdDSA private key cannot be exported");
            }
            jwk.params.put("d", Base64Url.encode(d.get()));
        } else {
            throw new JoseException("unsupported private key for a JWK: "
                    + (priv == null ? "null" : priv.getAlgorithm()));
        }
        return jwk;
    }

    // ---- reading members ----

    /**
     * The {@code kty} member.
     */
    public String getKeyType() {
        return string("kty");
    }

    /**
     * The {@code kid} member, or null.
     */
    public String getKeyId() {
        return string("kid");
    }

    /**
     * Sets or clears the {@code kid} member, editing the key in place.
     */
    public Jwk setKeyId(String kid) {
        // Null removes the member rather than storing a JSON null, so getKeyId and toJson see it
        // as absent; returning this lets setter calls be chained.
        if (kid == null) {
            params.remove("kid");
        } else {
            params.put("kid", kid);
        }
        return this;
    }

    /**
     * The {@code alg} member, or null.
     */
    public String getAlgorithm() {
        return string("alg");
    }

    /**
     * Sets or clears the {@code alg} member.
     */
    public Jwk setAlgorithm(String alg) {
        // Same rule as setKeyId: null removes alg, so allowsVerification then accepts any
        // algorithm of the matching family.
        if (alg == null) {
            params.remove("alg");
        } else {
            params.put("alg", alg);
        }
        return this;
    }

    /**
     * The {@code use} member, or null.
     */
    public String getUse() {
        return string("use");
    }

    /**
     * Sets or clears the {@code use} member.
     */
    public Jwk setUse(String use) {
        // Null removes use; without it allowsVerification no longer demands "sig".
        if (use == null) {
            params.remove("use");
        } else {
            params.put("use", use);
        }
        return this;
    }

    /**
     * The {@code crv} member for EC and OKP keys, or null.
     */
    public String getCurve() {
        return string("crv");
    }

    /**
     * A member of any type, exactly as parsed, or null.
     */
    public Object get(String name) {
        // Unlike the typed getters this does no type filtering, so a key_ops list or a numeric
        // member is returned as the parsed object.
        return params.get(name);
    }

    /**
     * True if the key carries private material.
     */
    public boolean isPrivate() {
        // Any single listed member is enough, and values are not checked, so an RSA key carrying
        // only d counts as private.
        for (int x = 0; x < PRIVATE_MEMBERS.length; x++) {
            if (params.containsKey(PRIVATE_MEMBERS[x])) {
                return true;
            }
        }
        return false;
    }

    /**
     * A copy of the key as JSON members, optionally with private material
     * removed.
     */
    public JSONObject toMap(boolean includePrivate) {
        JSONObject out = new JSONObject(params);
        // With includePrivate false every name in PRIVATE_MEMBERS is removed, including k, so an
        // oct key renders with no secret at all.
        if (!includePrivate) {
            for (int x = 0; x < PRIVATE_MEMBERS.length; x++) {
                out.remove(PRIVATE_MEMBERS[x]);
            }
        }
        return out;
    }

    /**
     * Renders the key as a JSON object.
     *
     * @param includePrivate keep the private members; pass false for anything
     *                       published
     */
    public String toJson(boolean includePrivate) {
        return toMap(includePrivate).toJSONString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Uses the public rendering, so printing a key leaves out d and k.
        return toJson(false);
    }

    // ---- keys ----

    /**
     * Builds the JCA public key for an {@code RSA}, {@code EC} or {@code OKP}
     * JWK.
     *
     * @throws JoseException if the members are missing or the key type is
     *                       {@code oct}
     */
    public PublicKey toPublicKey() throws JoseException {
        // Each branch decodes members through number, coordinate or bytes, which throw
        // JoseException for missing or mis-sized values; the first catch rethrows those unchanged,
        // while provider errors such as an invalid key spec are wrapped by the second.
        String kty = getKeyType();
        try {
            if ("RSA".equals(kty)) {
                // Both n and e are required, and number rejects an empty value, so a zero-length
                // modulus never reaches the key factory.
                BigInteger n = number("n");
                BigInteger e = number("e");
                return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(n, e));
            }
            if ("EC".equals(kty)) {
                EcCurve curve = curve();
                ECPoint w = new ECPoint(coordinate("x", curve), coordinate("y", curve));
                // The point is checked against the curve before the key factory sees it, so
                // off-curve coordinates are refused with a message naming the curve.
                if (!curve.contains(w)) {
                    throw new JoseException("EC JWK point is not on " + curve.jwkName);
                }
                return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(w, curve.getSpec()));
            }
            if ("OKP".equals(kty)) {
                String crv = string("crv");
                byte[] x = bytes("x");
                // An Ed25519 x must be exactly 32 bytes and an Ed448 x 57; an unknown crv makes
                // edLength throw first. The check also guarantees decodeEdPoint receives a
                // non-empty array.
                if (x.length != edLength(crv)) {
                    throw new JoseException("OKP JWK \"x\" has the wrong length for " + crv);
                }
                return KeyFactory.getInstance("EdDSA").generatePublic(
                        new EdECPublicKeySpec(new NamedParameterSpec(crv), decodeEdPoint(x)));
            }
        } catch (JoseException e) {
            throw e;
        } catch (Exception e) {
            throw new JoseException("JWK cannot be turned into a public key: " + e.getMessage(), e);
        }
        // Reached only for oct, since kty is limited to four values and each of the other three
        // branches returns or throws.
        throw new JoseException("a " + kty + " JWK has no public key");
    }

    /**
     * Builds the JCA private key, or null when the JWK has no private
     * material.
     *
     * @throws JoseException if the members are incomplete
     */
    public PrivateKey toPrivateKey() throws JoseException {
        // Every supported private key type keeps its secret in d, so without d the JWK is treated
        // as public-only; an oct key holds k rather than d and therefore also yields null.
        if (!params.containsKey("d")) {
            return null;
        }
        String kty = getKeyType();
        try {
            if ("RSA".equals(kty)) {
                BigInteger n = number("n");
                BigInteger d = number("d");
                KeyFactory factory = KeyFactory.getInstance("RSA");
                // The CRT form is used only when all five CRT members are present, and it also
                // needs e; if any one is missing the key falls back to a spec built from n and d.
                if (params.containsKey("p") && params.containsKey("q")
                        && params.containsKey("dp") && params.containsKey("dq")
                        && params.containsKey("qi")) {
                    return factory.generatePrivate(new RSAPrivateCrtKeySpec(
                            n, number("e"), d, number("p"), number("q"),
                            number("dp"), number("dq"), number("qi")));
                }
                return factory.generatePrivate(new RSAPrivateKeySpec(n, d));
            }
            if ("EC".equals(kty)) {
                EcCurve curve = curve();
                byte[] d = bytes("d");
                // d must be exactly the coordinate length, matching the padding fromKeyPair
                // applies; new BigInteger(1, d) then reads it as unsigned.
                if (d.length != curve.coordinateLength) {
                    throw new JoseException("EC JWK \"d\" has the wrong length for " + curve.jwkName);
                }
                return KeyFactory.getInstance("EC").generatePrivate(
                        new ECPrivateKeySpec(new BigInteger(1, d), curve.getSpec()));
            }
            if ("OKP".equals(kty)) {
                String crv = string("crv");
                byte[] d = bytes("d");
                // The seed goes into the key spec as raw bytes, after the same 32 or 57 byte check
                // that is applied to x.
                if (d.length != edLength(crv)) {
                    throw new JoseException("OKP JWK \"d\" has the wrong length for " + crv);
                }
                return KeyFactory.getInstance("EdDSA").generatePrivate(
                        new EdECPrivateKeySpec(new NamedParameterSpec(crv), d));
            }
        } catch (JoseException e) {
            throw e;
        } catch (Exception e) {
            throw new JoseException("JWK cannot be turned into a private key: " + e.getMessage(), e);
        }
        // Reached when an oct key carries a d member.
        throw new JoseException("a " + kty + " JWK has no private key");
    }

    /**
     * Builds the HMAC key of an {@code oct} JWK.
     *
     * @throws JoseException if the JWK is not {@code oct}
     */
    public SecretKey toSecretKey() throws JoseException {
        if (!"oct".equals(getKeyType())) {
            throw new JoseException("only an oct JWK holds a secret key");
        }
        // A missing or non-string k fails in bytes before any key object is built.
        return new SecretKeySpec(bytes("k"), "HMAC");
    }

    /**
     * The key a signature is verified with: the HMAC key for {@code oct}, the
     * public key otherwise.
     */
    public Key toVerificationKey() throws JoseException {
        // Chooses by kty alone; for RSA, EC and OKP only the public key is returned, even when the
        // JWK also holds private members.
        return "oct".equals(getKeyType()) ? toSecretKey() : toPublicKey();
    }

    // ---- thumbprint ----

    /**
     * The SHA-256 thumbprint of the required members, base64url encoded.
     */
    public String thumbprint() throws JoseException {
        return thumbprint("SHA-256");
    }

    /**
     * The thumbprint of the required members (RFC 7638), base64url encoded.
     *
     * @param digestAlgorithm any MessageDigest name
     */
    public String thumbprint(String digestAlgorithm) throws JoseException {
        String kty = getKeyType();
        String[] members;
        // Names are listed in lexicographic order because RFC 7638 hashes the required members
        // sorted that way; oct falls to the last branch since kty is limited to four values.
        if ("RSA".equals(kty)) {
            members = new String[]{"e", "kty", "n"};
        } else if ("EC".equals(kty)) {
            members = new String[]{"crv", "kty", "x", "y"};
        } else if ("OKP".equals(kty)) {
            members = new String[]{"crv", "kty", "x"};
        } else {
            members = new String[]{"k", "kty"};
        }
        // Builds the JSON by hand with no whitespace, such as {"e":"...","kty":"RSA","n":"..."},
        // so one key hashes the same whatever member order or spacing it was parsed with.
        StringBuilder sb = new StringBuilder("{");
        for (int x = 0; x < members.length; x++) {
            Object v = params.get(members[x]);
            // Every required member must be a string; an EC key without y, for example, stops the
            // thumbprint instead of hashing a partial object.
            if (!(v instanceof String)) {
                throw new JoseException("JWK thumbprint needs \"" + members[x] + "\"");
            }
            if (x > 0) {
                sb.append(',');
            }
            // Values are escaped for JSON, and any \/ sequence in the escaped text is turned back
            // into a single slash, so slashes are hashed unescaped.
            sb.append('"').append(members[x]).append("\":\"")
              .append(JSONValue.escape((String) v).replace("\\/", "/")).append('"');
        }
        sb.append('}');
        try {
            // The digest runs over UTF-8 bytes and is base64url encoded; an unknown digest name
            // surfaces as a wrapped JoseException.
            return Base64Url.encode(MessageDigest.getInstance(digestAlgorithm)
                    .digest(sb.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new JoseException("thumbprint failed: " + e.getMessage(), e);
        }
    }

    // ---- selection ----

    /**
     * Whether this key may be used to verify a signature with the given
     * algorithm. Checks the key type, curve, {@code alg}, {@code use} and any
     * {@code key_ops} the key carries.
     */
    public boolean allowsVerification(JwsAlgorithm alg) {
        // Each test below can only reject, and a key without use, alg or key_ops passes those
        // tests, so an unlabelled key is limited only by kty and curve.
        if (alg == null || !alg.family.keyType().equals(getKeyType())) {
            return false;
        }
        String use = getUse();
        if (use != null && !use.equals("sig")) {
            return false;
        }
        String a = getAlgorithm();
        if (a != null && !a.equals(alg.name())) {
            return false;
        }
        Object ops = params.get("key_ops");
        // key_ops counts only when it was parsed as a JSON array; a value of any other type is
        // ignored rather than rejecting the key.
        if (ops instanceof List && !((List) ops).contains("verify")) {
            return false;
        }
        // An algorithm tied to one curve requires crv to equal that curve's JWK name, so a key on
        // any other curve is rejected for it.
        if (alg.curve != null && !alg.curve.jwkName.equals(getCurve())) {
            return false;
        }
        // EdDSA has no single curve of its own, so it accepts either Edwards curve but nothing
        // else in crv.
        if (alg == JwsAlgorithm.EdDSA && !"Ed25519".equals(getCurve()) && !"Ed448".equals(getCurve())) {
            return false;
        }
        return true;
    }

    // ---- internals ----

    private String string(String name) {
        // Returns null both for an absent member and for a member of another JSON type, so callers
        // cannot tell the two apart.
        Object v = params.get(name);
        return (v instanceof String) ? (String) v : null;
    }

    /**
     * Missing and non-string members get the same "missing" message; decoding itself is left to
     * Base64Url.decode.
     */
    private byte[] bytes(String name) throws JoseException {
        Object v = params.get(name);
        if (!(v instanceof String)) {
            throw new JoseException("JWK member \"" + name + "\" is missing");
        }
        return Base64Url.decode((String) v);
    }

    /**
     * After rejecting an empty value, the bytes are read as an unsigned big-endian integer, so a
     * leading 0x80 byte does not make the value negative.
     */
    private BigInteger number(String name) throws JoseException {
        byte[] b = bytes(name);
        if (b.length == 0) {
            throw new JoseException("JWK member \"" + name + "\" is empty");
        }
        return new BigInteger(1, b);
    }

    private EcCurve curve() throws JoseException {
        // A missing crv gives null here, and the message then prints it as null.
        EcCurve curve = EcCurve.forJwkName(string("crv"));
        if (curve == null) {
            throw new JoseException("unsupported EC curve \"" + string("crv") + "\"");
        }
        return curve;
    }

    /**
     * Requires the exact coordinate length rather than at most that length, so a coordinate whose
     * leading zero bytes were stripped is rejected.
     */
    private BigInteger coordinate(String name, EcCurve curve) throws JoseException {
        byte[] b = bytes(name);
        if (b.length != curve.coordinateLength) {
            throw new JoseException("EC JWK \"" + name + "\" must be "
                    + curve.coordinateLength + " bytes for " + curve.jwkName);
        }
        return new BigInteger(1, b);
    }

    /**
     * Returns 32 for Ed25519 and 57 for Ed448; any other name, null included, throws.
     */
    private static int edLength(String crv) throws JoseException {
        if ("Ed25519".equals(crv)) {
            return 32;
        }
        if ("Ed448".equals(crv)) {
            return 57;
        }
        throw new JoseException("unsupported OKP curve \"" + crv + "\"");
    }

    // Edwards points are the y coordinate little-endian, with the top bit of
    // the last byte holding the parity of x
    private static byte[] encodeEdPoint(EdECPoint point, int len) {
        // For len 32 and y = 5, be is 31 zeros then 0x05; after reversal le[0] is 0x05 and le[31]
        // is 0x00, which becomes 0x80 when x is odd.
        byte[] be = fixed(point.getY(), len);
        byte[] le = new byte[len];
        for (int x = 0; x < len; x++) {
            le[x] = be[len - 1 - x];
        }
        if (point.isXOdd()) {
            le[len - 1] |= (byte) 0x80;
        }
        return le;
    }

    private static EdECPoint decodeEdPoint(byte[] le) {
        // Works on a copy because the parity bit is cleared in place, and the caller's decoded x
        // must stay unchanged.
        byte[] copy = Arrays.copyOf(le, le.length);
        boolean xOdd = (copy[copy.length - 1] & 0x80) != 0;
        // The parity bit is not part of y, so it is cleared before the bytes are reversed into
        // big-endian order.
        copy[copy.length - 1] &= 0x7f;
        byte[] be = new byte[copy.length];
        for (int x = 0; x < copy.length; x++) {
            be[x] = copy[copy.length - 1 - x];
        }
        return new EdECPoint(xOdd, new BigInteger(1, be));
    }

    // drops the sign byte that BigInteger.toByteArray may prepend
    static byte[] unsigned(BigInteger v) {
        // For 255, toByteArray gives {0x00, 0xFF} and the result is {0xFF}; for zero the single
        // {0x00} is kept, because an array of length 1 is never trimmed.
        byte[] b = v.toByteArray();
        if (b.length > 1 && b[0] == 0) {
            return Arrays.copyOfRange(b, 1, b.length);
        }
        return b;
    }

    // left-pads with zeros, or keeps the low bytes, to the exact length
    static byte[] fixed(BigInteger v, int len) {
        // For v = 1 and len 32 the result is 31 zero bytes followed by 0x01; the EC and Edwards
        // encoders rely on this to produce fields of exact width.
        byte[] b = unsigned(v);
        if (b.length == len) {
            return b;
        }
        byte[] out = new byte[len];
        if (b.length > len) {
            System.arraycopy(b, b.length - len, out, 0, len);
        } else {
            System.arraycopy(b, 0, out, len - b.length, b.length);
        }
        return out;
    }
}
