package com.branevik.utils.jose;

import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONParseException;
import com.branevik.utils.json.JSONValue;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Map;
import java.util.Set;

/**
 * A JSON Web Signature message (RFC 7515) in compact serialization: a protected
 * header, the payload, and the signature, all Base64url, joined by dots.
 *
 * Sign with {@link #sign}; parse with {@link #parseCompact}. Verifying is a
 * separate decision: {@link #verify} checks the signature against a key, and
 * nothing here trusts an "alg" header until you do.
 */
public final class Jws {

    /** The decoded protected header. Read-only. */
    private final JSONObject header;
    private final String encodedHeader;
    private final String encodedPayload;
    private final byte[] payload;
    private final byte[] signature;
    private final String encodedSignature;

    private Jws(JSONObject header, String encodedHeader, String encodedPayload,
                byte[] payload, byte[] signature, String encodedSignature) {
        this.header = header;
        this.encodedHeader = encodedHeader;
        this.encodedPayload = encodedPayload;
        this.payload = payload;
        this.signature = signature;
        this.encodedSignature = encodedSignature;
    }

    /**
     * Sign a payload. The header must carry an "alg" or one is added from the
     * key, so the signature always covers the algorithm that was used.
     */
    public static Jws sign(Map header, byte[] payload, Key key) throws JoseException {
        JSONObject head = header == null ? new JSONObject() : new JSONObject(header);
        Object algName = head.get("alg");
        JwsAlgorithm alg;
        if (algName == null) {
            alg = JwsAlgorithm.defaultFor(key);
            JSONObject withAlg = new JSONObject();
            withAlg.put("alg", alg.name());
            withAlg.putAll(head);
            head = withAlg;
        } else {
            alg = JwsAlgorithm.forName(String.valueOf(algName));
            if (alg == null) throw new JoseException("unsupported JWS algorithm \"" + algName + "\"");
        }
        String encodedHeader = Base64Url.encode(head.toJSONString().getBytes(StandardCharsets.UTF_8));
        String encodedPayload = Base64Url.encode(payload == null ? new byte[0] : payload);
        byte[] signature = alg.sign(key, (encodedHeader + "." + encodedPayload).getBytes(StandardCharsets.US_ASCII));
        return new Jws(head, encodedHeader, encodedPayload,
            payload == null ? new byte[0] : payload, signature, Base64Url.encode(signature));
    }

    /** Sign a UTF-8 string payload. */
    public static Jws sign(Map header, String payload, Key key) throws JoseException {
        return sign(header, payload == null ? null : payload.getBytes(StandardCharsets.UTF_8), key);
    }

    /** Parse a compact-serialized JWS message. The signature is not checked. */
    public static Jws parseCompact(String message) throws JoseException {
        if (message == null) throw new JoseException("no JWS");
        String trimmed = message.trim();
        int first = trimmed.indexOf('.');
        int second = first < 0 ? -1 : trimmed.indexOf('.', first + 1);
        if (first < 0 || second < 0 || trimmed.indexOf('.', second + 1) >= 0) {
            throw new JoseException("a compact JWS has exactly three parts");
        }
        String eh = trimmed.substring(0, first);
        String ep = trimmed.substring(first + 1, second);
        String es = trimmed.substring(second + 1);
        // Strict JSON: the JWS spec requires the protected header to be a JSON
        // object (RFC 7515 section 2), and it is about to be trusted.
        String headerJson = Base64Url.decodeToString(eh);
        Object parsedHeader;
        try {
            parsedHeader = JSONValue.parseStrict(headerJson);
        } catch (JSONParseException e) {
            throw new JoseException("JWS header is not valid JSON: " + e.getMessage());
        }
        if (!(parsedHeader instanceof JSONObject)) {
            throw new JoseException("JWS header must be a JSON object");
        }
        return new Jws((JSONObject) parsedHeader, eh, ep, Base64Url.decode(ep), Base64Url.decode(es), es);
    }

    // ---- accessors -----------------------------------------------------

    public JSONObject getHeader() { return header; }

    /** A string value from the protected header, or null. */
    public String getHeaderString(String name) {
        Object value = header.get(name);
        return value instanceof String ? (String) value : null;
    }

    public String getAlgorithmName() { return getHeaderString("alg"); }

    public JwsAlgorithm getAlgorithm() { return JwsAlgorithm.forName(getAlgorithmName()); }

    /** The "kid" header, the hint for picking a verification key, or null. */
    public String getKeyId() { return getHeaderString("kid"); }

    /** A copy of the raw payload bytes, whatever they are. */
    public byte[] getPayload() { return payload.clone(); }

    /** The payload read as UTF-8, for when it is JSON claims. */
    public String getPayloadText() { return new String(payload, StandardCharsets.UTF_8); }

    public String getEncodedHeader() { return encodedHeader; }
    public String getEncodedPayload() { return encodedPayload; }
    public String getEncodedSignature() { return encodedSignature; }

    /** The compact "header.payload.signature" serialization. */
    public String getCompactSerialization() {
        return encodedHeader + "." + encodedPayload + "." + encodedSignature;
    }

    /** The flattened JWS JSON serialization (RFC 7515 section 7.2.2): three fields. */
    public JSONObject getFlattenedJson() {
        JSONObject json = new JSONObject();
        json.put("protected", encodedHeader);
        json.put("payload", encodedPayload);
        json.put("signature", encodedSignature);
        return json;
    }

    // ---- verification --------------------------------------------------

    /**
     * Verify the signature with any algorithm the header names, '{@code none}'
     * aside: use this where the key settles it (a P-256 key cannot be ES512).
     * Prefer {@link #verify(Key, Set)} for a known set of algorithms.
     */
    public boolean verify(Key key) throws JoseException {
        return verify(key, null);
    }

    /**
     * Verify against the key, accepting only the allowed algorithms. An algorithm
     * outside the set, '{@code none}' included, ends the attempt before the key is
     * ever used: that ordering is the whole defense against algorithm confusion.
     */
    public boolean verify(Key key, Set<JwsAlgorithm> allowed) throws JoseException {
        JwsAlgorithm alg = checkHeader(allowed);
        return alg.verify(key, (encodedHeader + "." + encodedPayload).getBytes(StandardCharsets.US_ASCII), signature);
    }

    /**
     * The header screens every verification runs, split out so a caller with its
     * own key lookup reuses the identical checks instead of duplicating them.
     */
    JwsAlgorithm checkHeader(Set<JwsAlgorithm> allowed) throws JoseException {
        String name = getAlgorithmName();
        if (name == null) throw new JoseException("JWS header has no \"alg\"");
        // 'none' lands here too: forName does not know it.
        JwsAlgorithm alg = JwsAlgorithm.forName(name);
        if (alg == null) throw new JoseException("JWS algorithm \"" + name + "\" is not accepted");
        if (allowed != null && !allowed.contains(alg)) {
            throw new JoseException("JWS algorithm " + name + " is not allowed here");
        }
        if (header.containsKey("crit")) {
            // RFC 7515 section 4.1.11: a "crit" names header extension fields this
            // implementation does not understand. A message carrying any must be
            // rejected, so a critical statement cannot pass unread.
            throw new JoseException("JWS \"crit\" extensions are not supported");
        }
        return alg;
    }
}
