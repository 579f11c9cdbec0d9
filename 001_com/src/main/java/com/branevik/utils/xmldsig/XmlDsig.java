package com.branevik.utils.xmldsig;

import com.branevik.utils.fips.Fips;

import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.SecretKey;
import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XmlDsig - signs and validates enveloped XML-DSig signatures with the JDK
 * XML Signature stack.
 *
 * Validation is hardened:
 *  - The caller supplies the validation key; private keys, weak RSA/DSA keys
 *    and unsupported key types are refused.
 *  - The "org.jcp.xml.dsig.secureValidation" property is set unless SHA-1 is
 *    allowed by the {@link Policy}.
 *  - A wrapping URI dereferencer only resolves "" and "#id" references; any
 *    other URI is refused.
 *  - Signature methods and digest methods using MD5 are refused, SHA-1 ones
 *    unless the policy allows them; canonicalization and transform algorithms
 *    are allow-listed, and the number of references and transforms is bounded.
 *  - HMAC signatures are refused unless a secret key is supplied.
 *
 * @see Policy
 */
public final class XmlDsig {

	// ----- Algorithm URIs (identifiers, not crypto) -----
	public static final String EXCLUSIVE = "http://www.w3.org/2001/10/xml-exc-c14n#";
	public static final String EXCLUSIVE_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
	public static final String INCLUSIVE = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
	public static final String INCLUSIVE_WITH_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
	public static final String INCLUSIVE_11 = "http://www.w3.org/2006/12/xml-c14n11";
	public static final String INCLUSIVE_11_WITH_COMMENTS = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

	/** Digest: friendly name -> XML-DSIG URI. */
	private static final Map<String, String> DIGESTS = new HashMap<>();
	/** Signature method: friendly name -> XML-DSIG URI. */
	private static final Map<String, String> SIGNATURES = new HashMap<>();
	/** Canonicalization method: friendly name -> XML-DSIG URI. */
	private static final Map<String, String> C14N = new HashMap<>();

	/** SHA-1-based URIs we can refuse with Policy.allowSha1=false. */
	private static final Set<String> SHA1_URIS = new HashSet<>(Arrays.asList(
			"http://www.w3.org/2000/09/xmldsig#sha1",
			"http://www.w3.org/2000/09/xmldsig#rsa-sha1",
			"http://www.w3.org/2000/09/xmldsig#dsa-sha1",
			"http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1",
			"http://www.w3.org/2000/09/xmldsig#hmac-sha1",
			"http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1"
			));

	/** Transform URIs considered safe. Anything else is refused. */
	private static final Set<String> SAFE_TRANSFORMS = new HashSet<>(Arrays.asList(
			"http://www.w3.org/2000/09/xmldsig#enveloped-signature",
			EXCLUSIVE, EXCLUSIVE_WITH_COMMENTS,
			INCLUSIVE, INCLUSIVE_WITH_COMMENTS,
			INCLUSIVE_11, INCLUSIVE_11_WITH_COMMENTS
			));

	static {
		DIGESTS.put("SHA1", "http://www.w3.org/2000/09/xmldsig#sha1");
		DIGESTS.put("SHA224", "http://www.w3.org/2001/04/xmldsig-more#sha224");
		DIGESTS.put("SHA256", "http://www.w3.org/2001/04/xmlenc#sha256");
		DIGESTS.put("SHA384", "http://www.w3.org/2001/04/xmldsig-more#sha384");
		DIGESTS.put("SHA512", "http://www.w3.org/2001/04/xmlenc#sha512");
		DIGESTS.put("SHA3_224", "http://www.w3.org/2007/05/xmldsig-more#sha3-224");
		DIGESTS.put("SHA3_256", "http://www.w3.org/2007/05/xmldsig-more#sha3-256");
		DIGESTS.put("SHA3_384", "http://www.w3.org/2007/05/xmldsig-more#sha3-384");
		DIGESTS.put("SHA3_512", "http://www.w3.org/2007/05/xmldsig-more#sha3-512");
		DIGESTS.put("RIPEMD160", "http://www.w3.org/2001/04/xmlenc#ripemd160");

		SIGNATURES.put("DSA_SHA1", "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		SIGNATURES.put("DSA_SHA256", "http://www.w3.org/2009/xmldsig11#dsa-sha256");
		SIGNATURES.put("ECDSA_SHA1", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1");
		SIGNATURES.put("ECDSA_SHA224", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha224");
		SIGNATURES.put("ECDSA_SHA256", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256");
		SIGNATURES.put("ECDSA_SHA384", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384");
		SIGNATURES.put("ECDSA_SHA512", "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512");
		SIGNATURES.put("HMAC_SHA1", "http://www.w3.org/2000/09/xmldsig#hmac-sha1");
		SIGNATURES.put("HMAC_SHA224", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha224");
		SIGNATURES.put("HMAC_SHA256", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha256");
		SIGNATURES.put("HMAC_SHA384", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha384");
		SIGNATURES.put("HMAC_SHA512", "http://www.w3.org/2001/04/xmldsig-more#hmac-sha512");
		SIGNATURES.put("RSA_SHA1", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
		SIGNATURES.put("RSA_SHA224", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha224");
		SIGNATURES.put("RSA_SHA256", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		SIGNATURES.put("RSA_SHA384", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384");
		SIGNATURES.put("RSA_SHA512", "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512");
		SIGNATURES.put("SHA1_RSA_MGF1", "http://www.w3.org/2007/05/xmldsig-more#sha1-rsa-MGF1");
		SIGNATURES.put("SHA224_RSA_MGF1", "http://www.w3.org/2007/05/xmldsig-more#sha224-rsa-MGF1");
		SIGNATURES.put("SHA256_RSA_MGF1", "http://www.w3.org/2007/05/xmldsig-more#sha256-rsa-MGF1");
		SIGNATURES.put("SHA384_RSA_MGF1", "http://www.w3.org/2007/05/xmldsig-more#sha384-rsa-MGF1");
		SIGNATURES.put("SHA512_RSA_MGF1", "http://www.w3.org/2007/05/xmldsig-more#sha512-rsa-MGF1");

		C14N.put("EXCLUSIVE", EXCLUSIVE);
		C14N.put("EXCLUSIVE_WITH_COMMENTS", EXCLUSIVE_WITH_COMMENTS);
		C14N.put("INCLUSIVE", INCLUSIVE);
		C14N.put("INCLUSIVE_WITH_COMMENTS", INCLUSIVE_WITH_COMMENTS);
	}

	private XmlDsig() {}

	// ---------------------------------------------------------------
	//  Factory / algorithm resolution
	// ---------------------------------------------------------------

	/** The JDK DOM XmlDsig factory. */
	public static XMLSignatureFactory factory() {
		return XMLSignatureFactory.getInstance("DOM");
	}

	/** Digest URI for a friendly name like "SHA256"; unknown/empty defaults to SHA-1. */
	public static String digestUri(String name) {
		if (name == null) return DIGESTS.get("SHA1");
		name = name.trim();
		if (name.contains("://")) return name;             // already a URI
		String v = DIGESTS.get(name.toUpperCase());
		return v == null ? DIGESTS.get("SHA1") : v;
	}

	/** Signature URI for a friendly name; empty or "SHA1" gives RSA_SHA1 (DSA_SHA1 if the key is DSA), unknown gives RSA_SHA1. */
	public static String signatureUri(String name, Key key) {
		if (name == null) name = "";
		name = name.trim();
		if (name.contains("://")) return name;
		if (name.isEmpty() || name.equalsIgnoreCase("SHA1")) {
			return key instanceof DSAKey ?
					"http://www.w3.org/2000/09/xmldsig#dsa-sha1" :
					"http://www.w3.org/2000/09/xmldsig#rsa-sha1";
		}
		String v = SIGNATURES.get(name.toUpperCase());
		return v == null ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : v;
	}

	/** Canonicalization URI; unknown/empty defaults to inclusive "WithComments". */
	public static String canonicalizationUri(String name) {
		if (name == null) return INCLUSIVE_WITH_COMMENTS;
		name = name.trim();
		if (name.contains("://")) return name;
		String v = C14N.get(name.toUpperCase());
		return v == null ? INCLUSIVE_WITH_COMMENTS : v;
	}

	// ---------------------------------------------------------------
	//  Signing
	// ---------------------------------------------------------------

	/**
	 * Sign an element with an enveloped XML signature using the
	 * enveloped-signature + Exclusive-C14N transforms.
	 *
	 * @param root          the element to sign.
	 * @param signingKey    the PRIVATE key used to sign.
	 * @param certificate   embedded as X509Data (may be null).
	 * @param keyValuePublic embedded as &lt;KeyValue&gt; when no certificate (may be null).
	 * @param canonUri      canonicalization friendly name (e.g. "INCLUSIVE_WITH_COMMENTS") or URI.
	 * @param sigAlgoUri    signature method friendly name (e.g. "RSA_SHA256", or legacy "SHA1") or URI.
	 * @param digestAlgoUri digest method friendly name (e.g. "SHA256") or URI.
	 * @param insertBefore  sibling to insert the signature before (null = append).
	 * @param idAttribute   name of the ID attribute on root (e.g. "ID" / "AssertionID") that the
	 *                      reference points at; null/empty references the whole document ("").
	 * @return the inserted &lt;Signature&gt; element, or null if it cannot be found among root's children.
	 */
	public static Element signEnveloped(Element root, Key signingKey,
			X509Certificate certificate, PublicKey keyValuePublic,
			String canonUri, String sigAlgoUri, String digestAlgoUri,
			Node insertBefore, String idAttribute) throws Exception {

		XMLSignatureFactory fac = factory();

		// --- find (or validate) the ID attribute ---
		String uri = "";
		if (idAttribute != null && !idAttribute.isEmpty()) {
			String id = root.getAttribute(idAttribute);
			if (id == null || id.isEmpty()) {
				throw new IllegalArgumentException("element has no " + idAttribute + " attribute to reference");
			}
			root.setIdAttribute(idAttribute, true);
			uri = "#" + id;
		}

		// --- transforms: enveloped-signature, then exclusive C14N ---
		List<Transform> transforms = new ArrayList<>();
		transforms.add(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature",
				(TransformParameterSpec) null));
		transforms.add(fac.newTransform(EXCLUSIVE, (TransformParameterSpec) null));

		// FIPS: refuse to sign with a SHA-1 family digest or signature method when FIPS is on.
		PublicKey chk = keyValuePublic != null ? keyValuePublic :
			(certificate != null ? certificate.getPublicKey() : null);
		if (Fips.on() && (SHA1_URIS.contains(digestUri(digestAlgoUri)) ||
				SHA1_URIS.contains(signatureUri(sigAlgoUri,
						chk != null ? chk : signingKey)))) {
			Fips.refuse("plugin.saml");
		}

		Reference ref = fac.newReference(uri,
				fac.newDigestMethod(digestUri(digestAlgoUri), null),
				transforms, null, null);

		SignedInfo si = fac.newSignedInfo(
				fac.newCanonicalizationMethod(canonicalizationUri(canonUri), (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(signatureUri(sigAlgoUri, chk != null ? chk : signingKey), null),
				Collections.singletonList(ref));

		// --- KeyInfo: cert if we have it, else the public key ---
		KeyInfo ki = null;
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		if (certificate != null) {
			ki = kif.newKeyInfo(Collections.singletonList(
					kif.newX509Data(Collections.singletonList(certificate))));
		} else if (keyValuePublic != null) {
			ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(keyValuePublic)));
		}

		DOMSignContext dsc = new DOMSignContext(signingKey, root);
		if (insertBefore != null) {
			dsc.setNextSibling(insertBefore);
		}

		XMLSignature sig = fac.newXMLSignature(si, ki);
		sig.sign(dsc);

		// return the freshly-inserted signature element
		NodeList list = root.getChildNodes();
		for (int x = list.getLength() - 1; x >= 0; x--) {
			Node n = list.item(x);
			if (n instanceof Element &&
					"http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI()) &&
					"Signature".equals(n.getLocalName())) {
				unwrapBase64((Element) n);
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Removes the line breaks the JDK inserts into the base64 text of the
	 * &lt;SignatureValue&gt; and &lt;KeyInfo&gt; children of a signature.
	 */
	private static void unwrapBase64(Element signature) {
		// Strip line breaks only (never indentation) so the SignatureValue text node
		// stays in its canonical base64 form, fully decodable by the receiver.
		for (Node n = signature.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ("SignatureValue".equals(n.getLocalName())
					|| "KeyInfo".equals(n.getLocalName()))) {
				stripLineBreaks(n);
			}
		}
	}

	private static void stripLineBreaks(Node n) {
		if (n.getNodeType() == Node.TEXT_NODE) {
			String v = n.getNodeValue();
			if (v.indexOf('\r') >= 0 || v.indexOf('\n') >= 0) {
				n.setNodeValue(v.replace("\r", "").replace("\n", ""));
			}
			return;
		}
		for (Node c = n.getFirstChild(); c != null;) {
			Node next = c.getNextSibling();
			stripLineBreaks(c);
			c = next;
		}
	}

	// ---------------------------------------------------------------
	//  Validation
	// ---------------------------------------------------------------

	/** What a validation is allowed to accept. */
	public static class Policy {
		/** Accept SHA-1 based digest and signature methods. */
		public boolean allowSha1 = false;
		/** Maximum references a signature may contain. */
		public int maxReferences = 5;
		/** Maximum transforms per reference. */
		public int maxTransforms = 5;
		/** Minimum RSA modulus size accepted. */
		public int minRsaKeyBits = 1024;
		/** Minimum DSA modulus size accepted. */
		public int minDsaKeyBits = 1024;

		public Policy allowSha1(boolean v) { allowSha1 = v; return this; }
	}

	/** Result of a validation, including details useful for logging/diagnostics. */
	public static class Result {
		public boolean valid;
		public String signatureMethod;
		public String canonicalizationMethod;
		public final List<String> referenceUris = new ArrayList<>();
		public final List<String> digestMethods = new ArrayList<>();
		public final List<String> referencedIds = new ArrayList<>();
		public boolean signatureValueValid;
		public final List<Boolean> referencesValid = new ArrayList<>();
	}

	/**
	 * Validate an XML signature whose &lt;Signature&gt; element is <em>sig</em>;
	 * its references must point into the same document.
	 *
	 * @param sig    the &lt;Signature&gt; element (already namespace-aware parsed).
	 * @param key    the public (or HMAC secret) key to verify with.
	 * @param policy allowed algorithms / bounds / key sizes; null uses the defaults.
	 * @return a {@link Result}; {@code valid} is true only when the reference digests
	 *         and the signature value verify.
	 * @throws SecurityException when the signature uses a disallowed algorithm, an
	 *         external/out-of-document reference, weak key, or too many references/transforms.
	 */
	public static Result validate(Element sig, Key key, Policy policy) throws Exception {
		if (policy == null) policy = new Policy();

		// --- key checks ---
		checkKey(key, policy);

		// --- build context with secureValidation + hardened dereferencer ---
		DOMValidateContext ctx = new DOMValidateContext(key, sig);
		// secureValidation refuses weak digests/algs, XSLT transforms and external refs.
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", !policy.allowSha1);
		// resolve same-document references ONLY (never http:, file:, etc).
		ctx.setURIDereferencer(new SameDocumentDereferencer(factory().getURIDereferencer()));

		XMLSignature xsig = factory().unmarshalXMLSignature(ctx);

		Result r = new Result();
		SignedInfo si = xsig.getSignedInfo();
		r.signatureMethod = si.getSignatureMethod().getAlgorithm();
		r.canonicalizationMethod = si.getCanonicalizationMethod().getAlgorithm();

		checkAlgorithm(r.signatureMethod, policy, "signature method");
		// Only the allow-listed canonicalization algorithms are accepted.
		if (!SAFE_TRANSFORMS.contains(r.canonicalizationMethod) ||
				"http://www.w3.org/2000/09/xmldsig#enveloped-signature".equals(r.canonicalizationMethod)) {
			throw new SecurityException("canonicalization method not allowed: " + r.canonicalizationMethod);
		}
		// HMAC checked with a public key is the classic confusion attack.
		if (r.signatureMethod.contains("hmac") && !(key instanceof SecretKey)) {
			throw new SecurityException("HMAC signature cannot be checked with a public key");
		}

		@SuppressWarnings("unchecked")
		List<Reference> refs = si.getReferences();
		if (refs.isEmpty()) throw new SecurityException("signature has no references");
		if (refs.size() > policy.maxReferences) {
			throw new SecurityException("signature has " + refs.size() +
					" references, at most " + policy.maxReferences + " allowed");
		}

		for (int x = 0; x < refs.size(); x++) {
			Reference ref = refs.get(x);
			String uri = ref.getURI();
			// same-document only: empty (enveloped) or "#id"
			if (uri == null || (!uri.isEmpty() && !isSameDocumentId(uri))) {
				throw new SecurityException("reference URI not allowed: " + uri);
			}
			String dm = ref.getDigestMethod().getAlgorithm();
			checkAlgorithm(dm, policy, "digest method");

			@SuppressWarnings("unchecked")
			List<Transform> transforms = ref.getTransforms();
			if (transforms.size() > policy.maxTransforms) {
				throw new SecurityException("reference has " + transforms.size() +
						" transforms, at most " + policy.maxTransforms + " allowed");
			}
			for (int t = 0; t < transforms.size(); t++) {
				String alg = transforms.get(t).getAlgorithm();
				if (!SAFE_TRANSFORMS.contains(alg)) {
					throw new SecurityException("transform not allowed: " + alg);
				}
			}
			r.referenceUris.add(uri);
			r.digestMethods.add(dm);
			r.referencedIds.add(uri.isEmpty() ? "" : uri.substring(1));
		}

		// --- do the math ---
		r.valid = xsig.validate(ctx);
		r.signatureValueValid = xsig.getSignatureValue().validate(ctx);
		for (int x = 0; x < refs.size(); x++) {
			r.referencesValid.add(Boolean.valueOf(refs.get(x).validate(ctx)));
		}
		return r;
	}

	/** True for "#name" where name is letters, digits, '_', '-' or '.' (no scheme, no path). */
	private static boolean isSameDocumentId(String uri) {
		if (uri.length() < 2 || uri.charAt(0) != '#') return false;
		// id is the rest; reject spaces/slashes/schemes
		for (int x = 1; x < uri.length(); x++) {
			char c = uri.charAt(x);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.')) return false;
		}
		return true;
	}

	private static void checkAlgorithm(String uri, Policy policy, String what) {
		String lower = uri.toLowerCase();
		if (lower.contains("md5")) {
			throw new SecurityException(what + " not allowed: " + uri);
		}
		if (SHA1_URIS.contains(uri) && !policy.allowSha1) {
			throw new SecurityException(what + " uses SHA-1, which is not allowed: " + uri);
		}
	}

	private static void checkKey(Key key, Policy policy) {
		if (key == null) throw new SecurityException("no validation key");
		if (key instanceof PrivateKey) {
			throw new SecurityException("validation needs the public key, not a private key");
		}
		if (key instanceof RSAKey) {
			int bits = ((RSAKey) key).getModulus().bitLength();
			if (bits < policy.minRsaKeyBits) {
				throw new SecurityException("RSA key smaller than " + policy.minRsaKeyBits + " bits");
			}
		} else if (key instanceof DSAPublicKey) {
			int bits = ((DSAPublicKey) key).getParams().getP().bitLength();
			if (bits < policy.minDsaKeyBits) {
				throw new SecurityException("DSA key smaller than " + policy.minDsaKeyBits + " bits");
			}
		}
		// Only RSA, DSA, EC and secret (HMAC) keys are accepted.
		if (!(key instanceof RSAKey) && !(key instanceof DSAKey) && !(key instanceof ECKey)
				&& !(key instanceof SecretKey)) {
			throw new SecurityException("unsupported validation key " + key.getAlgorithm());
		}
	}

	// ---------------------------------------------------------------
	//  Document helpers
	// ---------------------------------------------------------------

	/**
	 * Register every non-namespaced attribute whose local name is {@code idAttr}
	 * as a real XML ID so same-document "#id" references resolve. Call this on the
	 * parsed document before validating. Safe no-op for documents without such
	 * attributes. Rejects duplicate IDs in a single document (defends signature wrapping).
	 *
	 * @param idAttr the attribute's local name, e.g. "ID" or "AssertionID".
	 */
	public static void registerIds(Document doc, String idAttr) {
		Map<String, Element> seen = new HashMap<>();
		registerIds(doc.getDocumentElement(), idAttr, seen);
	}

	private static void registerIds(Element e, String idAttr, Map<String, Element> seen) {
		NamedNodeMap attrs = e.getAttributes();
		for (int x = 0; x < attrs.getLength(); x++) {
			Attr a = (Attr) attrs.item(x);
			// local name match, non-namespaced attribute name
			String name = (a.getLocalName() != null ? a.getLocalName() : a.getName());
			if (name.equals(idAttr) && a.getNamespaceURI() == null) {
				if (seen.containsKey(a.getValue())) {
					throw new SecurityException("duplicate " + idAttr + " \"" + a.getValue() + "\" in document");
				}
				seen.put(a.getValue(), e);
				e.setIdAttributeNode(a, true);
			}
		}
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) registerIds((Element) n, idAttr, seen);
		}
	}

	/** Collect the &lt;Signature&gt; elements that are direct children of {@code parent}. */
	public static List<Element> childSignatures(Element parent) {
		List<Element> out = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && "http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())
					&& "Signature".equals(n.getLocalName())) {
				out.add((Element) n);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------
	//  Hardened URI dereferencer (refuses anything outside the one document)
	// ---------------------------------------------------------------

	private static final class SameDocumentDereferencer implements URIDereferencer {
		private final URIDereferencer inner;

		SameDocumentDereferencer(URIDereferencer inner) { this.inner = inner; }

		@Override
		public Data dereference(URIReference ref, XMLCryptoContext ctx)
				throws URIReferenceException {
			String uri = ref.getURI();
			// only empty (whole doc) or "#..." (same doc). Anything else is an external fetch.
			if (uri != null && !uri.isEmpty() && !uri.startsWith("#")) {
				throw new URIReferenceException("external reference refused: " + uri);
			}
			return inner.dereference(ref, ctx);
		}
	}

} // end class
