package com.branevik.utils.jose;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.interfaces.ECKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.EllipticCurve;

/**
 * The elliptic curves usable with ES256 / ES384 / ES512, resolvable by JWK name or by a key's domain parameters.
 */
public enum EcCurve {
	P256("P-256", "secp256r1", 32),
	P384("P-384", "secp384r1", 48),
	P521("P-521", "secp521r1", 66);

	/** The name used in a JWK ({@code "crv"} member). */
	public final String jwkName;

	/** The standard name handed to the platform ({@link java.security.spec.ECGenParameterSpec}). */
	public final String stdName;

	/** Octets in one coordinate ({@code ceil(fieldBits / 8)}); signatures are twice this long in the raw R||S form. */
	public final int coordinateLength;

	private volatile ECParameterSpec spec;

	EcCurve(String jwkName, String stdName, int coordinateLength) {
		this.jwkName = jwkName;
		this.stdName = stdName;
		this.coordinateLength = coordinateLength;
	}

	/**
	 * The curve's {@link ECParameterSpec}, resolved through the platform by name.
	 * @return spec
	 * @throws JoseException when the platform does not provide the curve
	 */
	public ECParameterSpec getSpec() throws JoseException {
		ECParameterSpec s = spec;
		if (s == null) {
			try {
				AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
				params.init(new ECGenParameterSpec(stdName));
				s = params.getParameterSpec(ECParameterSpec.class);
				spec = s;
			} catch (Exception e) {
				throw new JoseException("EC curve " + stdName + " is not available: " + e.getMessage(), e);
			}
		}
		return s;
	}

	/**
	 * Resolves a curve from a JWK {@code "crv"} value.
	 * @param name JWK curve name
	 * @return the curve, or null for an unknown name
	 */
	public static EcCurve forJwkName(String name) {
		for (EcCurve c : values()) {
			if (c.jwkName.equals(name))
				return c;
		}
		return null;
	}

	/**
	 * Identifies a key's curve by its parameters. Matches on the order, field, coefficients and generator rather
	 * than on a curve name, so a curve is recognized no matter how the JDK or provider spells it.
	 * @param key an EC key
	 * @return the matching curve, or null when no known curve matches
	 */
	public static EcCurve of(ECKey key) {
		return of(key.getParams());
	}

	/**
	 * Identifies a curve by its domain parameters.
	 * @param params curve parameters
	 * @return the matching curve, or null when no known curve matches
	 */
	public static EcCurve of(ECParameterSpec params) {
		if (params == null)
			return null;
		for (EcCurve c : values()) {
			try {
				ECParameterSpec known = c.getSpec();
				if (known.getOrder().equals(params.getOrder())
						&& known.getCurve().getField().equals(params.getCurve().getField())
						&& known.getCurve().getA().equals(params.getCurve().getA())
						&& known.getCurve().getB().equals(params.getCurve().getB())
						&& known.getGenerator().equals(params.getGenerator()))
					return c;
			} catch (JoseException ignore) {
				// curve not available on this platform
			}
		}
		return null;
	}

	/**
	 * True when the point is not the identity, its affine coordinates lie in {@code [0, p)} and it satisfies the
	 * curve equation.
	 * @param point candidate point
	 * @return true when on-curve
	 * @throws JoseException when the curve is unavailable
	 */
	public boolean contains(ECPoint point) throws JoseException {
		if (point == null || point.equals(ECPoint.POINT_INFINITY))
			return false;
		EllipticCurve curve = getSpec().getCurve();
		BigInteger p = ((ECFieldFp) curve.getField()).getP();
		BigInteger x = point.getAffineX();
		BigInteger y = point.getAffineY();
		if (x.signum() < 0 || y.signum() < 0 || x.compareTo(p) >= 0 || y.compareTo(p) >= 0)
			return false;
		BigInteger left = y.multiply(y).mod(p);
		BigInteger right = x.multiply(x).multiply(x).add(curve.getA().multiply(x)).add(curve.getB()).mod(p);
		return left.equals(right);
	}
}
