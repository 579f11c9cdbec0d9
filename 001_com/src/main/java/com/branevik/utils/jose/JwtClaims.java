package com.branevik.utils.jose;

import com.branevik.utils.json.JSONArray;
import com.branevik.utils.json.JSONObject;
import com.branevik.utils.json.JSONParseException;
import com.branevik.utils.json.JSONValue;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The claim set of a JWT (RFC 7519): a JSON object, kept behind a small set of
 * typed accessors rather than raw casts everywhere. Unknown claims round-trip
 * untouched, so a private claim set survives a parse-and-reserialize.
 */
public class JwtClaims {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final JSONObject claims;

    /** A fresh, empty claim set. */
    public JwtClaims() {
        claims = new JSONObject();
    }

    private JwtClaims(JSONObject claims) {
        this.claims = claims;
    }

    /** Parse a JSON claims object. */
    public static JwtClaims parse(String json) throws JoseException {
        Object parsed;
        try {
            parsed = JSONValue.parseStrict(json);
        } catch (JSONParseException e) {
            throw new JoseException("JWT claims are not valid JSON: " + e.getMessage());
        }
        if (!(parsed instanceof JSONObject)) {
            throw new JoseException("JWT claims must be a JSON object");
        }
        return new JwtClaims((JSONObject) parsed);
    }

    /** Wrap a copy of an existing map. */
    public static JwtClaims fromMap(Map claims) {
        return new JwtClaims(new JSONObject(claims));
    }

    /** Current time as a NumericDate: whole seconds since the epoch. */
    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    /** The raw claim map behind this set. */
    public JSONObject getClaimsMap() { return claims; }

    public String toJson() { return claims.toJSONString(); }

    @Override
    public String toString() { return toJson(); }

    public boolean hasClaim(String name) { return claims.containsKey(name); }

    public Object getClaimValue(String name) { return claims.get(name); }

    /** A string claim, null if absent, {@link JoseException} if present but not a string. */
    public String getStringClaimValue(String name) throws JoseException {
        Object value = claims.get(name);
        if (value == null) return null;
        if (!(value instanceof String)) throw new JoseException("claim \"" + name + "\" is not a string");
        return (String) value;
    }

    /** A NumericDate (seconds since the epoch) claim, null when absent. */
    public Long getNumericDateClaimValue(String name) throws JoseException {
        Object value = claims.get(name);
        if (value == null) return null;
        if (!(value instanceof Number)
            || Double.isNaN(((Number) value).doubleValue())
            || Double.isInfinite(((Number) value).doubleValue())) {
            throw new JoseException("claim \"" + name + "\" is not a NumericDate");
        }
        return ((Number) value).longValue();
    }

    public String getIssuer() throws JoseException { return getStringClaimValue("iss"); }
    public String getSubject() throws JoseException { return getStringClaimValue("sub"); }
    public String getJwtId() throws JoseException { return getStringClaimValue("jti"); }

    /**
     * The audience, whether it was sent as a single string or an array. Empty,
     * never null, when absent.
     */
    public List<String> getAudience() throws JoseException {
        Object value = claims.get("aud");
        if (value == null) return Collections.emptyList();
        if (value instanceof String) return Collections.singletonList((String) value);
        if (value instanceof List) {
            List<String> out = new ArrayList<String>();
            for (Object item : (List) value) {
                if (!(item instanceof String)) {
                    throw new JoseException("\"aud\" array must hold strings");
                }
                out.add((String) item);
            }
            return out;
        }
        throw new JoseException("\"aud\" must be a string or an array of strings");
    }

    public Long getExpirationTime() throws JoseException { return getNumericDateClaimValue("exp"); }
    public Long getNotBefore() throws JoseException { return getNumericDateClaimValue("nbf"); }
    public Long getIssuedAt() throws JoseException { return getNumericDateClaimValue("iat"); }

    // --- setters ---------------------------------------------------------

    /** Set any single-valued claim. A null value clears it instead. */
    public void setClaim(String name, Object value) {
        if (value == null) claims.remove(name);
        else claims.put(name, value);
    }

    public void setStringClaim(String name, String value) { setClaim(name, value); }

    public void unsetClaim(String name) { claims.remove(name); }

    public void setIssuer(String iss) { setClaim("iss", iss); }
    public void setSubject(String sub) { setClaim("sub", sub); }

    /**
     * The audience. One value serializes as the plain string form, several as an
     * array; none clears the claim.
     */
    public void setAudience(String... audience) {
        if (audience == null || audience.length == 0) {
            claims.remove("aud");
        } else if (audience.length == 1) {
            claims.put("aud", audience[0]);
        } else {
            JSONArray arr = new JSONArray();
            for (int x = 0; x < audience.length; x++) arr.add(audience[x]);
            claims.put("aud", arr);
        }
    }

    public void setJwtId(String jti) { setClaim("jti", jti); }

    /** A fresh random JTI (16 CSPRNG bytes, Base64url). */
    public void setGeneratedJwtId() { setGeneratedJwtId(16); }

    public void setGeneratedJwtId(int bytes) {
        byte[] rand = new byte[Math.max(1, bytes)];
        RANDOM.nextBytes(rand);
        claims.put("jti", Base64Url.encode(rand));
    }

    public void setExpirationTime(long epochSeconds) { claims.put("exp", Long.valueOf(epochSeconds)); }

    /** Expiration the given number of minutes from now. */
    public void setExpirationTimeMinutesInTheFuture(float minutes) {
        setExpirationTime(now() + (long) (minutes * 60f));
    }

    public void setNotBefore(long epochSeconds) { claims.put("nbf", Long.valueOf(epochSeconds)); }

    /** Not-before the given number of minutes in the past. */
    public void setNotBeforeMinutesInThePast(float minutes) {
        setNotBefore(now() - (long) (minutes * 60f));
    }

    public void setIssuedAt(long epochSeconds) { claims.put("iat", Long.valueOf(epochSeconds)); }

    public void setIssuedAtToNow() { setIssuedAt(now()); }
}
