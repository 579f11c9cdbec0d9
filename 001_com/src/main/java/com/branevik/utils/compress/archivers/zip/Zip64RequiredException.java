package com.branevik.utils.compress.archivers.zip;

import java.util.zip.ZipException;

/**
 * Exception thrown when ZIP64 information is required.
 */
public class Zip64RequiredException extends ZipException {
    private static final long serialVersionUID = 1L;

    public Zip64RequiredException(String message) {
        super(message);
    }
}
