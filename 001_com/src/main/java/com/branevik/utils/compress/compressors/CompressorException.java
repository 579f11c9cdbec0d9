/*
 * Raised by CompressorStreamFactory when no codec matches or a codec cannot start.
 */
package com.branevik.utils.compress.compressors;

import java.io.IOException;

public class CompressorException extends IOException {

    private static final long serialVersionUID = 1L;

    public CompressorException(final String message) {
        super(message);
    }

    public CompressorException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
