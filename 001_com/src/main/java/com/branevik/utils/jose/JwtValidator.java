/*
 * Validates a compact JWS token and returns its claims, or throws JoseException at the first
 * failed check. The setters fill the fields that validate reads and return this object for
 * chaining. validate runs in a fixed order: parse the token, check the header and algorithm, check
 * typ if one is expected, look up keys through the KeyResolver, and verify the signature against
 * them. Only after that does it parse and check the payload claims. A resolver must be set through
 * setVerificationKey or setKeyResolver first, or validate throws.
 */
package com.branevik.utils.jose;

import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Builder-style validator for compact-format JWTs: parses, checks the header, verifies the
 * signature with a key from a {@link KeyResolver}, and checks (and optionally
 * requires) the registered claims. Call {@link #validate(String)} to get the
 * claims or an exception.
 */
public class JwtValidator {
	/** Resolves candidate verification keys for a JWS. */
	public interface KeyResolver {
		List<Key> resolve(Jws jws) throws JoseException;
	}

	private String expectedIssuer;
	/**
	 * Null means no audience is expected, so checkClaims rejects any token that carries one unless
	 * skipDefaultAudienceValidation is set.
	 */
	private List<String> expectedAudience = null;
	// when set, a token carrying an audience is accepted even though no audience is expected
	private boolean skipDefaultAudienceValidation = false;
	private boolean requireExpirationTime = false;
	private boolean requireSubject = false;
	private boolean requireIssuedAt = false;
	private boolean requireJwtId = false;
	private int clockSkewSeconds = 0;
	private Long evaluationTime = null;
	private String expectedType = null;
	/**
	 * Defaults to the public-key RS, PS, ES and EdDSA families; the same set goes to the header
	 * check and to every verify call.
	 */
	private Set<JwsAlgorithm> allowedAlgorithms = EnumSet.of(JwsAlgorithm.RS256, JwsAlgorithm.RS384,
			JwsAlgorithm.RS512, JwsAlgorithm.PS256, JwsAlgorithm.PS384, JwsAlgorithm.PS512, JwsAlgorithm.ES256,
			JwsAlgorithm.ES384, JwsAlgorithm.ES512, JwsAlgorithm.EdDSA);
	private KeyResolver keyResolver;

	public JwtValidator() {
	}

	public JwtValidator setExpectedIssuer(String issuer) {
		this.expectedIssuer = issuer;
		return this;
	}

	public JwtValidator setExpectedAudience(String... audience) {
		// Calling this with no arguments stores an empty list, which intersects nothing, so
		// checkClaims then rejects every token.
		this.expectedAudience = audience == null ? null : Arrays.asList(audience);
		return this;
	}

	public JwtValidator setSkipDefaultAudienceValidation() {
		this.skipDefaultAudienceValidation = true;
		return this;
	}

	public JwtValidator setRequireExpirationTime() {
		this.requireExpirationTime = true;
		return this;
	}

	public JwtValidator setRequireSubject() {
		this.requireSubject = true;
		return this;
	}

	public JwtValidator setRequireIssuedAt() {
		this.requireIssuedAt = true;
		return this;
	}

	public JwtValidator setRequireJwtId() {
		this.requireJwtId = true;
		return this;
	}

	public JwtValidator setAllowedClockSkewInSeconds(int seconds) {
		// Negative values are clamped to zero, so the skew can only widen the accepted time
		// window.
		this.clockSkewSeconds = Math.max(0, seconds);
		return this;
	}

	/** pins the "now" used for exp/nbf/iat checks; without it the current time is used */
	public JwtValidator setEvaluationTime(long seconds) {
		this.evaluationTime = seconds;
		return this;
	}

	/** rejects JWTs whose "typ" header is missing or differs from this */
	public JwtValidator setExpectedType(String typ) {
		this.expectedType = typ;
		return this;
	}

	public JwtValidator setAllowedAlgorithms(JwsAlgorithm... algorithms) {
		// The separate branch is needed because EnumSet.copyOf throws on an empty collection; null
		// or no arguments store an empty set instead.
		this.allowedAlgorithms = algorithms == null || algorithms.length == 0 ? EnumSet.noneOf(JwsAlgorithm.class)
				: EnumSet.copyOf(Arrays.asList(algorithms));
		return this;
	}

	/** Verify with this single key regardless of {@code kid}. */
	public JwtValidator setVerificationKey(final Key key) {
		// The resolver ignores the JWS and replaces any resolver set before, so whichever of
		// setVerificationKey and setKeyResolver runs last wins.
		this.keyResolver = new KeyResolver() {
			@Override
			public List<Key> resolve(Jws jws) {
				return Collections.singletonList(key);
			}
		};
		return this;
	}

	public JwtValidator setKeyResolver(KeyResolver resolver) {
		this.keyResolver = resolver;
		return this;
	}

	public JwtClaims validate(String token) throws JoseException {
		Jws jws = Jws.parseCompact(token);
		// Runs before any key is resolved; the algorithm it returns is used only in the failure
		// message below.
		JwsAlgorithm alg = jws.checkHeader(allowedAlgorithms);
		if (expectedType != null) {
			String typ = jws.getHeaderString("typ");
			// Both sides are trimmed, lowercased and stripped of an application/ prefix, so an
			// expected "JWT" matches a header of " Application/jwt".
			if (typ == null || !normalizeType(typ).equals(normalizeType(expectedType))) {
				throw new JoseException("JWT \"typ\" header is " + typ + ", expected " + expectedType);
			}
		}
		if (keyResolver == null) {
			throw new JoseException("no verification key configured");
		}
		List<Key> keys = keyResolver.resolve(jws);
		if (keys == null || keys.isEmpty()) {
			throw new JoseException(
					"no key found to verify the token" + (jws.getKeyId() == null ? "" : " (kid " + jws.getKeyId() + ")"));
		}
		boolean verified = false;
		JoseException keyProblem = null;
		// Keys are tried in order and the loop stops at the first that verifies; a key whose
		// verify throws is skipped, and its exception is kept, overwritten by any later one.
		for (int x = 0; x < keys.size() && !verified; x++) {
			try {
				verified = jws.verify(keys.get(x), allowedAlgorithms);
			} catch (JoseException e) {
				keyProblem = e;
			}
		}
		if (!verified) {
			// With exactly one key, that key's own exception is rethrown; with several, the kept
			// exception belongs to just one key, so the generic message is used.
			if (keyProblem != null && keys.size() == 1) {
				throw keyProblem;
			}
			throw new JoseException("JWT signature (" + alg + ") is not valid");
		}
		// Claims are parsed only from a payload whose signature has verified.
		JwtClaims claims = JwtClaims.parse(jws.getPayloadText());
		checkClaims(claims);
		return claims;
	}

	private static String normalizeType(String typ) {
		String t = typ.trim().toLowerCase();
		return t.startsWith("application/") ? t.substring("application/".length()) : t;
	}

	void checkClaims(JwtClaims claims) throws JoseException {
		long now = evaluationTime != null ? evaluationTime : JwtClaims.now();
		Long exp = claims.getExpirationTime();
		if (exp == null && requireExpirationTime) {
			throw new JoseException("JWT has no expiration time (exp)");
		}
		// exp is exclusive: with exp 1000 and a skew of 30, now 1029 passes and now 1030 fails.
		if (exp != null && now >= exp + clockSkewSeconds) {
			throw new JoseException("JWT expired at " + exp + " (now " + now + ", skew " + clockSkewSeconds + "s)");
		}
		Long nbf = claims.getNotBefore();
		// With nbf 1000 and a skew of 30, now 970 passes and now 969 fails.
		if (nbf != null && now + clockSkewSeconds < nbf) {
			throw new JoseException("JWT not valid before " + nbf + " (now " + now + ", skew " + clockSkewSeconds + "s)");
		}
		Long iat = claims.getIssuedAt();
		if (iat == null && requireIssuedAt) {
			throw new JoseException("JWT has no issued-at time (iat)");
		}
		if (iat != null && iat > now + clockSkewSeconds) {
			throw new JoseException("JWT issued in the future (iat " + iat + ", now " + now + ")");
		}
		String iss = claims.getIssuer();
		if (expectedIssuer != null) {
			if (iss == null) {
				throw new JoseException("JWT has no issuer (iss)");
			}
			if (!iss.equals(expectedIssuer)) {
				throw new JoseException("JWT issuer \"" + iss + "\" is not the expected \"" + expectedIssuer + "\"");
			}
		}
		String sub = claims.getSubject();
		// A subject made only of whitespace counts as missing.
		if (requireSubject && (sub == null || sub.trim().isEmpty())) {
			throw new JoseException("JWT has no subject (sub)");
		}
		if (requireJwtId && claims.getJwtId() == null) {
			throw new JoseException("JWT has no id (jti)");
		}
		List<String> aud = claims.getAudience();
		if (expectedAudience != null) {
			if (aud.isEmpty()) {
				throw new JoseException("JWT has no audience (aud)");
			}
			// Works on a copy so retainAll leaves the claims' list alone; one shared value is
			// enough, e.g. aud [a, b] against expected [b, c] keeps [b].
			List<String> match = new ArrayList<String>(aud);
			match.retainAll(expectedAudience);
			if (match.isEmpty()) {
				throw new JoseException("JWT audience " + aud + " does not include " + expectedAudience);
			}
		} else if (!aud.isEmpty() && !skipDefaultAudienceValidation) {
			throw new JoseException("JWT has an audience " + aud + " but none is expected");
		}
	}
}
