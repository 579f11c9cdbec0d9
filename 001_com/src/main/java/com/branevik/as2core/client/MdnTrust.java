package com.branevik.as2core.client;

import com.branevik.as2core.Limits;
import com.branevik.as2core.crypto.CryptoPolicy;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Everything needed to trust a partner's MDN.
 *
 * @param partnerCertificates the certificates allowed to sign the MDN, or
 *                            {@code null} for none configured; kept as an
 *                            immutable copy
 * @param pinByKey            pin the partner certificates by key
 * @param policy              the crypto policy the receipt is checked against
 * @param acceptUnsignedMdn   accept an unsigned MDN where a signed one was
 *                            requested
 * @param requireMicOnSuccess a successful receipt must carry a MIC
 * @param lenientOriginalMessageId accept a receipt whose Original-Message-ID
 *                            matches ours only leniently
 * @param limits              work bounds for the receipt parse
 */
public record MdnTrust(
	List<X509Certificate> partnerCertificates,
	boolean pinByKey,
	CryptoPolicy policy,
	boolean acceptUnsignedMdn,
	boolean requireMicOnSuccess,
	boolean lenientOriginalMessageId,
	Limits limits) {

	public MdnTrust {
		if (partnerCertificates != null) {
			for (X509Certificate c : partnerCertificates) {
				if (c == null) throw new IllegalArgumentException("null partner certificate");
			}
			partnerCertificates = List.copyOf(partnerCertificates);
		}
		if (policy == null) throw new IllegalArgumentException("policy is null");
		if (limits == null) throw new IllegalArgumentException("limits is null");
	}

	/**
	 * Trusts the given partner certificates with the defaults: the
	 * {@code COMPAT} policy, no unsigned MDN accepted where a signed one was
	 * requested, a MIC required on success and a strict Original-Message-ID.
	 */
	public static MdnTrust of(List<X509Certificate> partnerCertificates) {
		return new MdnTrust(partnerCertificates, false, CryptoPolicy.COMPAT, false, true, false, Limits.defaults());
	}

	public MdnTrust withPartnerCertificates(List<X509Certificate> v) { return new MdnTrust(v, pinByKey, policy, acceptUnsignedMdn, requireMicOnSuccess, lenientOriginalMessageId, limits); }
	public MdnTrust withPinByKey(boolean v) { return new MdnTrust(partnerCertificates, v, policy, acceptUnsignedMdn, requireMicOnSuccess, lenientOriginalMessageId, limits); }
	public MdnTrust withPolicy(CryptoPolicy v) { return new MdnTrust(partnerCertificates, pinByKey, v, acceptUnsignedMdn, requireMicOnSuccess, lenientOriginalMessageId, limits); }
	public MdnTrust withAcceptUnsignedMdn(boolean v) { return new MdnTrust(partnerCertificates, pinByKey, policy, v, requireMicOnSuccess, lenientOriginalMessageId, limits); }
	public MdnTrust withRequireMicOnSuccess(boolean v) { return new MdnTrust(partnerCertificates, pinByKey, policy, acceptUnsignedMdn, v, lenientOriginalMessageId, limits); }
	public MdnTrust withLenientOriginalMessageId(boolean v) { return new MdnTrust(partnerCertificates, pinByKey, policy, acceptUnsignedMdn, requireMicOnSuccess, v, limits); }
	public MdnTrust withLimits(Limits v) { return new MdnTrust(partnerCertificates, pinByKey, policy, acceptUnsignedMdn, requireMicOnSuccess, lenientOriginalMessageId, v); }

	/** Names the certificates by subject rather than printing them in full. */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("MdnTrust[certificates=");
		if (partnerCertificates == null) {
			sb.append("none configured");
		} else {
			sb.append('[');
			for (int i = 0; i < partnerCertificates.size(); i++) {
				if (i > 0) sb.append("; ");
				sb.append(partnerCertificates.get(i).getSubjectX500Principal().getName());
			}
			sb.append(']');
		}
		return sb.append(", pinByKey=").append(pinByKey)
			.append(", policy=").append(policy)
			.append(", acceptUnsignedMdn=").append(acceptUnsignedMdn)
			.append(", requireMicOnSuccess=").append(requireMicOnSuccess)
			.append(", lenientOriginalMessageId=").append(lenientOriginalMessageId)
			.append(']')
			.toString();
	}
}
