/*
 * Holds a read-only list of Jwk entries, parsed from or rendered to a keys array, and filters them
 * for signature verification. parse skips entries it cannot use rather than failing,
 * findVerificationKeys combines an optional kid match with Jwk.allowsVerification, and toJson
 * writes each key through Jwk.toMap.
 */
package com.branevik.utils.jose;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONParseException;
import com.branevik.utils.json.JSONValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A JSON Web Key Set (RFC 7517 §5): {@code {"keys": [...]}}.
 *
 * <p>Entries that are not valid {@link Jwk JWKs} are skipped rather than
 * failing the whole set.</p>
 *
 * @see JwksCache
 */
public final class JwkSet {
    private final List<Jwk> keys;

    public JwkSet(List<Jwk> keys) {
        // Copied into a new list and wrapped read-only, so later changes to the caller's list do
        // not show here and getKeys cannot be used to edit the set.
        this.keys = Collections.unmodifiableList(new ArrayList<Jwk>(keys));
    }

    /**
     * Parses a JWK set document.
     */
    @SuppressWarnings("unchecked")
    public static JwkSet parse(String json) throws JoseException {
        Object value;
        try {
            value = JSONValue.parseStrict(json);
        } catch (JSONParseException e) {
            throw new JoseException("JWK set is not valid JSON: " + e.getMessage());
        }
        if (!(value instanceof Map)) {
            throw new JoseException("JWK set must be a JSON object");
        }
        Object list = ((Map) value).get("keys");
        // A document without keys, or with keys of another type, fails as a whole; an empty array
        // gives an empty set.
        if (!(list instanceof List)) {
            throw new JoseException("JWK set has no \"keys\" array");
        }
        List<Jwk> keys = new ArrayList<Jwk>();
        for (Object entry : (List<Object>) list) {
            // Entries that are not objects are dropped silently, as are objects that fromMap
            // rejects, so the result may hold fewer keys than the array.
            if (!(entry instanceof Map)) {
                continue;
            }
            try {
                keys.add(Jwk.fromMap((Map) entry));
            } catch (JoseException ignored) {
                // a key we do not understand; the other keys are still kept
            }
        }
        return new JwkSet(keys);
    }

    /**
     * The keys in the set.
     */
    public List<Jwk> getKeys() {
        return keys;
    }

    /**
     * The key with the given {@code kid}, or null.
     */
    public Jwk findByKeyId(String kid) {
        for (int x = 0; x < keys.size(); x++) {
            // A null kid never matches, not even a key without a kid; when several keys share a
            // kid, the first one wins.
            if (kid != null && kid.equals(keys.get(x).getKeyId())) {
                return keys.get(x);
            }
        }
        return null;
    }

    /**
     * The keys that may verify a signature, narrowed by algorithm and,
     * when the token names one, {@code kid}.
     *
     * <p>With no {@code kid} on the token every compatible key is returned.</p>
     *
     * @param alg the token's algorithm
     * @param kid the token's {@code kid}, or null for no constraint
     */
    public List<Jwk> findVerificationKeys(JwsAlgorithm alg, String kid) {
        List<Jwk> out = new ArrayList<Jwk>();
        for (int x = 0; x < keys.size(); x++) {
            Jwk k = keys.get(x);
            // When a kid is given, keys whose kid differs or is absent are skipped before the
            // algorithm checks; the result keeps the set's order.
            if (kid != null && !kid.equals(k.getKeyId())) {
                continue;
            }
            if (k.allowsVerification(alg)) {
                out.add(k);
            }
        }
        return out;
    }

    /**
     * Renders the set as a JSON document.
     *
     * @param includePrivate keep private members; pass false for anything
     *                       that leaves the process
     */
    public String toJson(boolean includePrivate) {
        JSONArray arr = new JSONArray();
        for (int x = 0; x < keys.size(); x++) {
            // Each entry goes through toMap, so with includePrivate false every private member, k
            // included, is removed.
            arr.add(keys.get(x).toMap(includePrivate));
        }
        JSONObject o = new JSONObject();
        o.put("keys", arr);
        return o.toJSONString();
    }
}
