/*
 * Holds dotted-decimal identifiers as plain String constants, grouped by role: key and signature
 * algorithms, digests, password-based encryption and key derivation, HMACs, symmetric ciphers,
 * name attributes, X.509 extensions, and CMS content types and attributes. Because they are
 * strings, a decoded identifier matches only by exact text, so the compared form must be dotted
 * decimal with no leading zeros or spaces.
 */
package com.branevik.utils.pki;

/**
 * Dotted-decimal object identifiers (OIDs) for the algorithms, name attributes
 * and X.509 extensions, as string constants.
 */
public final class Oids {

    /**
     * Private, so the class, which only carries constants, is never instantiated.
     */
    private Oids() {}

    // Public key algorithms
    public static final String RSA = "1.2.840.113549.1.1.1";
    /**
     * PSS, OAEP and plain RSA share the arc 1.2.840.113549.1.1 with the RSA signature identifiers
     * below, so only a whole-string match tells them apart; a prefix test on that arc would also
     * catch SHA256_WITH_RSA.
     */
    public static final String RSASSA_PSS = "1.2.840.113549.1.1.10";
    public static final String RSAES_OAEP = "1.2.840.113549.1.1.7";
    /**
     * MGF1 is not a key type on its own; PKCS #1 uses it as the mask generation function inside
     * PSS and OAEP parameters.
     */
    public static final String MGF1 = "1.2.840.113549.1.1.8";

    /**
     * Names the EC key type only; in a key's algorithm identifier the curve is given separately,
     * as a parameter.
     */
    public static final String EC = "1.2.840.10045.2.1";
    public static final String DSA = "1.2.840.10040.4.1";
    /**
     * The four Edwards and Montgomery identifiers differ only in the last arc (112, 113, 110,
     * 111), so each must be matched whole.
     */
    public static final String ED25519 = "1.3.101.112";
    public static final String ED448 = "1.3.101.113";
    public static final String X25519 = "1.3.101.110";
    public static final String X448 = "1.3.101.111";
    public static final String DH = "1.2.840.113549.1.3.1";
    
    /**
     * ML-DSA shares the arc 2.16.840.1.101.3.4.3 with SHA224_WITH_DSA (.1) and SHA256_WITH_DSA
     * (.2); only the last number, 17 to 19, picks the parameter set.
     */
    public static final String ML_DSA_44 = "2.16.840.1.101.3.4.3.17";
    public static final String ML_DSA_65 = "2.16.840.1.101.3.4.3.18";
    public static final String ML_DSA_87 = "2.16.840.1.101.3.4.3.19";
    /**
     * ML-KEM uses the sibling arc 2.16.840.1.101.3.4.4, numbered 1 to 3 across the three sizes.
     */
    public static final String ML_KEM_512 = "2.16.840.1.101.3.4.4.1";
    public static final String ML_KEM_768 = "2.16.840.1.101.3.4.4.2";
    public static final String ML_KEM_1024 = "2.16.840.1.101.3.4.4.3";

    /** id-fieldType-prime-field, the field of a prime-field curve (ECParameters). */
    public static final String PRIME_FIELD = "1.2.840.10045.1.1";

    // Signature algorithms
    public static final String MD5_WITH_RSA = "1.2.840.113549.1.1.4";
    /**
     * The last arc of the RSA signature identifiers is not in hash order: SHA-224 is 14, while
     * SHA-256, SHA-384 and SHA-512 are 11, 12 and 13.
     */
    public static final String SHA1_WITH_RSA = "1.2.840.113549.1.1.5";
    public static final String SHA224_WITH_RSA = "1.2.840.113549.1.1.14";
    public static final String SHA256_WITH_RSA = "1.2.840.113549.1.1.11";
    public static final String SHA384_WITH_RSA = "1.2.840.113549.1.1.12";
    public static final String SHA512_WITH_RSA = "1.2.840.113549.1.1.13";
    /**
     * SHA1_WITH_ECDSA sits one level higher (4.1) than the SHA-2 ECDSA identifiers (4.3.1 to
     * 4.3.4).
     */
    public static final String SHA1_WITH_ECDSA = "1.2.840.10045.4.1";
    public static final String SHA224_WITH_ECDSA = "1.2.840.10045.4.3.1";
    public static final String SHA256_WITH_ECDSA = "1.2.840.10045.4.3.2";
    public static final String SHA384_WITH_ECDSA = "1.2.840.10045.4.3.3";
    public static final String SHA512_WITH_ECDSA = "1.2.840.10045.4.3.4";
    public static final String SHA1_WITH_DSA = "1.2.840.10040.4.3";
    /**
     * The SHA-2 DSA signatures sit in the NIST arc, unlike SHA1_WITH_DSA above.
     */
    public static final String SHA224_WITH_DSA = "2.16.840.1.101.3.4.3.1";
    public static final String SHA256_WITH_DSA = "2.16.840.1.101.3.4.3.2";

    // Digest algorithms
    public static final String MD5 = "1.2.840.113549.2.5";
    /**
     * SHA-1 uses the 1.3.14.3.2 arc, shared with DES_CBC, not the NIST hash arc that holds the
     * SHA-2 digests.
     */
    public static final String SHA1 = "1.3.14.3.2.26";
    /**
     * In the NIST hash arc SHA-224 is .4 and comes after SHA-512 at .3, so the numbers do not
     * follow digest size.
     */
    public static final String SHA224 = "2.16.840.1.101.3.4.2.4";
    public static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    public static final String SHA384 = "2.16.840.1.101.3.4.2.2";
    public static final String SHA512 = "2.16.840.1.101.3.4.2.3";

    // PBES2 / KDF
	public static final String PBES2 = "1.2.840.113549.1.5.13";
	/**
	 * PBKDF2 (.12) is the key derivation function carried inside the parameters of PBES2 (.13).
	 */
	public static final String PBKDF2 = "1.2.840.113549.1.5.12";
	public static final String SCRYPT = "1.3.6.1.4.1.11591.4.11";

	// HMAC algorithms
	public static final String HMAC_SHA1 = "1.2.840.113549.2.7";
	/**
	 * The SHA-1 and SHA-2 HMAC identifiers run from 7 to 13 under 1.2.840.113549.2, the arc that
	 * also holds MD5 (.5).
	 */
	public static final String HMAC_SHA224 = "1.2.840.113549.2.8";
	public static final String HMAC_SHA256 = "1.2.840.113549.2.9";
	public static final String HMAC_SHA384 = "1.2.840.113549.2.10";
	public static final String HMAC_SHA512 = "1.2.840.113549.2.11";
	public static final String HMAC_SHA512_224 = "1.2.840.113549.2.12";
	public static final String HMAC_SHA512_256 = "1.2.840.113549.2.13";
	/**
	 * The SHA-3 HMACs use the NIST hash arc shared with the SHA-2 digests instead, numbered 13 to
	 * 16.
	 */
	public static final String HMAC_SHA3_224 = "2.16.840.1.101.3.4.2.13";
	public static final String HMAC_SHA3_256 = "2.16.840.1.101.3.4.2.14";
	public static final String HMAC_SHA3_384 = "2.16.840.1.101.3.4.2.15";
	public static final String HMAC_SHA3_512 = "2.16.840.1.101.3.4.2.16";

	// Password-based encryption (legacy PKCS #5)
	public static final String PBE_MD2_DES = "1.2.840.113549.1.5.1";
	/**
	 * The legacy PBE identifiers are not contiguous (1, 4, 3, 6, 10, 11), so they have to be
	 * matched one by one rather than by a range on the last arc.
	 */
	public static final String PBE_MD2_RC2 = "1.2.840.113549.1.5.4";
	public static final String PBE_MD5_DES = "1.2.840.113549.1.5.3";
	public static final String PBE_MD5_RC2 = "1.2.840.113549.1.5.6";
	public static final String PBE_SHA1_DES = "1.2.840.113549.1.5.10";
	public static final String PBE_SHA1_RC2 = "1.2.840.113549.1.5.11";

	// Password-based encryption (PKCS #12)
	public static final String PKCS12_SHA1_RC4_128 = "1.2.840.113549.1.12.1.1";
	/**
	 * The PKCS #12 PBE identifiers are 1 to 6 under 1.2.840.113549.1.12.1.
	 */
	public static final String PKCS12_SHA1_RC4_40 = "1.2.840.113549.1.12.1.2";
	public static final String PKCS12_SHA1_3DES_3KEY = "1.2.840.113549.1.12.1.3";
	public static final String PKCS12_SHA1_3DES_2KEY = "1.2.840.113549.1.12.1.4";
	public static final String PKCS12_SHA1_RC2_128 = "1.2.840.113549.1.12.1.5";
	public static final String PKCS12_SHA1_RC2_40 = "1.2.840.113549.1.12.1.6";

	// Symmetric ciphers
	public static final String AES128_CBC = "2.16.840.1.101.3.4.1.2";
	/**
	 * The AES CBC identifiers step by 20 across key sizes: 2, 22 and 42.
	 */
	public static final String AES192_CBC = "2.16.840.1.101.3.4.1.22";
	public static final String AES256_CBC = "2.16.840.1.101.3.4.1.42";
	public static final String DES_EDE3_CBC = "1.2.840.113549.3.7";
	public static final String DES_CBC = "1.3.14.3.2.7";
	public static final String RC2_CBC = "1.2.840.113549.3.2";
	public static final String RC4 = "1.2.840.113549.3.4";

	// X.500 attribute types (relative distinguished name keys)
    public static final String CN = "2.5.4.3";
    /**
     * The 2.5.4 name attributes are listed by last arc; EMAIL_ADDRESS, UID and DC below come from
     * other arcs.
     */
    public static final String SURNAME = "2.5.4.4";
    public static final String SERIAL_NUMBER = "2.5.4.5";
    public static final String C = "2.5.4.6";
    public static final String L = "2.5.4.7";
    public static final String ST = "2.5.4.8";
    public static final String STREET = "2.5.4.9";
    public static final String O = "2.5.4.10";
    public static final String OU = "2.5.4.11";
    public static final String T = "2.5.4.12";
    public static final String POSTAL_CODE = "2.5.4.17";
    public static final String GIVEN_NAME = "2.5.4.42";
    public static final String INITIALS = "2.5.4.43";
    public static final String GENERATION = "2.5.4.44";
    public static final String DN_QUALIFIER = "2.5.4.46";
    public static final String PSEUDONYM = "2.5.4.65";
    /**
     * EMAIL_ADDRESS shares the PKCS #9 arc 1.2.840.113549.1.9 with EXTENSION_REQUEST and the CMS
     * attributes further down.
     */
    public static final String EMAIL_ADDRESS = "1.2.840.113549.1.9.1";
    public static final String UID = "0.9.2342.19200300.100.1.1";
    public static final String DC = "0.9.2342.19200300.100.1.25";

    // Certification-request attributes (PKCS #9)
    public static final String EXTENSION_REQUEST = "1.2.840.113549.1.9.14";

    // X.509 extensions
    public static final String SUBJECT_KEY_IDENTIFIER = "2.5.29.14";
    /**
     * The key identifier, key usage, alternative name, basic constraints and extended key usage
     * extensions are under 2.5.29, while the information access and ACME extensions are under
     * 1.3.6.1.5.5.7.1.
     */
    public static final String AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";
    public static final String AUTHORITY_INFO_ACCESS = "1.3.6.1.5.5.7.1.1";
    /** Authority Information Access access method id-ad-caIssuers. */
    public static final String AD_CA_ISSUERS = "1.3.6.1.5.5.7.48.2";
    public static final String KEY_USAGE = "2.5.29.15";
    public static final String SUBJECT_ALT_NAME = "2.5.29.17";
    public static final String BASIC_CONSTRAINTS = "2.5.29.19";
    public static final String EXTENDED_KEY_USAGE = "2.5.29.37";
    /** id-pe-acmeIdentifier, the extension of an ACME challenge certificate. */
    public static final String ACME_IDENTIFIER = "1.3.6.1.5.5.7.1.31";

    // CMS / PKCS #7 content types and attributes
    public static final String CMS_DATA = "1.2.840.113549.1.7.1";
    /**
     * Data, signed data and enveloped data are .1 to .3 under 1.2.840.113549.1.7, while compressed
     * data lives deeper, under the PKCS #9 arc.
     */
    public static final String CMS_SIGNED_DATA = "1.2.840.113549.1.7.2";
    public static final String CMS_ENVELOPED_DATA = "1.2.840.113549.1.7.3";
    /** id-ct-compressedData. */
    public static final String CMS_COMPRESSED_DATA = "1.2.840.113549.1.9.16.1.9";
    /** id-alg-zlibCompress: zlib deflate as a CMS compression algorithm. */
    public static final String ZLIB_COMPRESS = "1.2.840.113549.1.9.16.3.8";
    /**
     * The content-type, message-digest and signing-time attributes are .3 to .5 under the PKCS #9
     * arc; algorithm protection is .52.
     */
    public static final String ATTR_CONTENT_TYPE = "1.2.840.113549.1.9.3";
    public static final String ATTR_MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    public static final String ATTR_SIGNING_TIME = "1.2.840.113549.1.9.5";
    /** id-aa-CMSAlgorithmProtection: binds signed attributes to the algorithms. */
    public static final String ATTR_CMS_ALGORITHM_PROTECTION = "1.2.840.113549.1.9.52";
}
