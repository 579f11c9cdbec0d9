package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.asn1.Oid;
import com.branevik.as2core.crypto.ContentCipher;
import com.branevik.as2core.crypto.DigestAlg;
import com.branevik.as2core.crypto.KeyTransportAlg;

import java.security.cert.X509Certificate;

/**
 * What an enveloped-data message carried: its content type, the content cipher, the key transport
 * and the recipient certificate.
 *
 * @param contentType the content type announced in the EnvelopedData
 * @param cipher the algorithm protecting the content
 * @param rc2EffectiveBits the RC2 effective key size in bits, or {@code 0} for any other suite or
 *     an unstated one
 * @param keyTransport the transport protecting the content-encryption key
 * @param oaepHash the OAEP hash when {@code keyTransport} is RSA-OAEP, otherwise {@code null}
 * @param recipient the certificate named by the recipient identifier
 * @param encryptedContentType the content type of the encrypted content
 */
public record EnvelopeInfo(
    Oid contentType,
    ContentCipher cipher,
    int rc2EffectiveBits,
    KeyTransportAlg keyTransport,
    DigestAlg oaepHash,
    X509Certificate recipient,
    Oid encryptedContentType) {

  /** {@code true} if the content was authenticated, not just encrypted. */
  public boolean isAuthenticated() {
    return cipher != null && cipher.isAead();
  }
}
