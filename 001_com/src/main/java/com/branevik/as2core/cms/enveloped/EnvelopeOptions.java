package com.branevik.as2core.cms.enveloped;

import com.branevik.as2core.crypto.ContentCipher;

/**
 * How to build enveloped-data: which content-encryption algorithm to use and how to chunk the plaintext.
 *
 * @param cipher the content-encryption algorithm
 * @param gcmTagLength the intended AES-GCM ICV length in bytes (12..16)
 * @param segmentSize the plaintext bytes per encryption segment (16..16 MiB)
 */
public record EnvelopeOptions(ContentCipher cipher, int gcmTagLength, int segmentSize) {

  /** The smallest and largest accepted segment size. */
  public static final int MIN_SEGMENT = 16;
  public static final int MAX_SEGMENT = 16 * 1024 * 1024; // 16 MiB

  public EnvelopeOptions {
    if (cipher == null) {
      throw new IllegalArgumentException("cipher is required");
    }
    if (gcmTagLength < 12 || gcmTagLength > 16) {
      throw new IllegalArgumentException("gcmTagLength must be 12..16 bytes, got " + gcmTagLength);
    }
    if (segmentSize < MIN_SEGMENT || segmentSize > MAX_SEGMENT) {
      throw new IllegalArgumentException(
          "segmentSize must be " + MIN_SEGMENT + ".." + MAX_SEGMENT + ", got " + segmentSize);
    }
  }

  /** The given cipher with a 16-byte GCM tag and 1000-byte segments. */
  public static EnvelopeOptions of(ContentCipher cipher) {
    return new EnvelopeOptions(cipher, 16, 1000);
  }

  public EnvelopeOptions withGcmTagLength(int tagLength) {
    return new EnvelopeOptions(cipher, tagLength, segmentSize);
  }

  public EnvelopeOptions withSegmentSize(int size) {
    return new EnvelopeOptions(cipher, gcmTagLength, size);
  }
}
