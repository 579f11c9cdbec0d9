package com.branevik.as2core;

/**
 * The resource-limit bundle for the AS2 core. Every value must be positive.
 */
public record Limits(
		/** Max bytes of a header block. */
		int maxHeaderBlockBytes,
		/** Max MIME nesting depth. */
		int maxMimeDepth,
		/** Max parts per multipart body. */
		int maxMultipartParts,
		/** Max multipart boundary length. */
		int maxBoundaryLength,
		/** Max ASN.1 nesting depth. */
		int maxAsn1Depth,
		/** Max bytes of one ASN.1 element. */
		int maxAsn1ElementBytes,
		/** Max bytes of signed attributes. */
		int maxSignedAttrsBytes,
		/** Max signerInfos. */
		int maxSignerInfos,
		/** Max recipientInfos. */
		int maxRecipientInfos,
		/** Max inflated bytes. */
		long maxInflatedBytes,
		/** Max inflated:compressed ratio. */
		int maxInflateRatio,
		/** Max bytes of one message. */
		long maxMessageBytes,
		/** Max bytes of one MDN. */
		int maxMdnBytes,
		/** Max bytes of one HTTP response body. */
		int maxHttpResponseBytes,
		/** Max bytes of the HTTP header block. */
		int maxHttpHeaderBytes) {

	private static final Limits DEFAULTS = new Limits(
			64 * 1024, 8, 64, 200,
			32, 1024 * 1024, 64 * 1024, 8, 64,
			8L * 1024 * 1024 * 1024, 1000, 20L * 1024 * 1024 * 1024,
			1024 * 1024, 1024 * 1024, 64 * 1024);

	public Limits {
		positive("maxHeaderBlockBytes", maxHeaderBlockBytes);
		positive("maxMimeDepth", maxMimeDepth);
		positive("maxMultipartParts", maxMultipartParts);
		positive("maxBoundaryLength", maxBoundaryLength);
		positive("maxAsn1Depth", maxAsn1Depth);
		positive("maxAsn1ElementBytes", maxAsn1ElementBytes);
		positive("maxSignedAttrsBytes", maxSignedAttrsBytes);
		positive("maxSignerInfos", maxSignerInfos);
		positive("maxRecipientInfos", maxRecipientInfos);
		positive("maxInflatedBytes", maxInflatedBytes);
		positive("maxInflateRatio", maxInflateRatio);
		positive("maxMessageBytes", maxMessageBytes);
		positive("maxMdnBytes", maxMdnBytes);
		positive("maxHttpResponseBytes", maxHttpResponseBytes);
		positive("maxHttpHeaderBytes", maxHttpHeaderBytes);
	}

	public static Limits defaults() {
		return DEFAULTS;
	}

	private static void positive(String name, long v) {
		if (v <= 0) throw new IllegalArgumentException(name + " must be positive: " + v);
	}

	// Copy-with helpers: overrides without rebuilding the whole record.
	public Limits withMaxHeaderBlockBytes(int v) {
		return new Limits(v, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxMimeDepth(int v) {
		return new Limits(maxHeaderBlockBytes, v, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxMultipartParts(int v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, v, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxAsn1Depth(int v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				v, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxAsn1ElementBytes(int v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, v, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxInflatedBytes(long v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				v, maxInflateRatio, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxInflateRatio(int v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, v, maxMessageBytes, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxMessageBytes(long v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, v, maxMdnBytes, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}

	public Limits withMaxMdnBytes(int v) {
		return new Limits(maxHeaderBlockBytes, maxMimeDepth, maxMultipartParts, maxBoundaryLength,
				maxAsn1Depth, maxAsn1ElementBytes, maxSignedAttrsBytes, maxSignerInfos, maxRecipientInfos,
				maxInflatedBytes, maxInflateRatio, maxMessageBytes, v, maxHttpResponseBytes,
				maxHttpHeaderBytes);
	}
}
