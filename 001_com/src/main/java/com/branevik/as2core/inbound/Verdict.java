package com.branevik.as2core.inbound;

import com.branevik.as2core.As2Exception;
import com.branevik.as2core.Failure;

/**
 * A decided {@link Failure} together with whether it survives encryption.
 */
final class Verdict extends As2Exception {

    private static final long serialVersionUID = 1L;

    private final boolean survivesEncryption;

    Verdict(Failure failure, String message, Throwable cause, boolean survivesEncryption) {
        super(failure, message, cause);
        this.survivesEncryption = survivesEncryption;
    }

    /** The flag given at construction. */
    boolean survivesEncryption() {
        return survivesEncryption;
    }
}
