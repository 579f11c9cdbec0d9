package com.branevik.utils.compress.archivers.zip;

import java.util.zip.ZipException;

/**
 * Thrown if a ZIP archive uses a feature that isn't supported.
 */
public class UnsupportedZipFeatureException extends ZipException {
    private static final long serialVersionUID = 1L;

    public UnsupportedZipFeatureException(String message) {
        super(message);
    }
}
