package com.branevik.utils.aws.glacier;

import java.io.IOException;

/**
 * A Glacier call that failed: either an error reply (HTTP status, AWS error code, message and
 * request id) or an answer this client cannot use.
 */
public class GlacierException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;
    private final String code;
    private final String requestId;

    public GlacierException(String message) {
        super(message);
        this.status = 0;
        this.code = null;
        this.requestId = null;
    }

    public GlacierException(int status, String code, String message, String requestId) {
        super("Glacier error " + status + (code == null ? "" : " " + code) + (message == null ? "" : ": " + message)
                + (requestId == null ? "" : " (request " + requestId + ")"));
        this.status = status;
        this.code = code;
        this.requestId = requestId;
    }

    /** The AWS error code, such as ResourceNotFoundException, or null. */
    public String getCode() {
        return code;
    }

    /** The HTTP status, or 0 when the error did not come from a reply. */
    public int getStatus() {
        return status;
    }

    public String getRequestId() {
        return requestId;
    }
}
