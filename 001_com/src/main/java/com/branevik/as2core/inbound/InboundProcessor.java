package com.branevik.as2core.inbound;

import java.io.IOException;
import java.nio.file.Path;
import java.security.SecureRandom;

/**
 * A stateless unwrapper for inbound AS2 messages.
 *
 * <p>One instance serves every exchange; all per-message state lives in a {@link Session}.
 * A {@code null} random is replaced by a fresh {@link SecureRandom}.
 */
public final class InboundProcessor {

    private final InboundPolicy policy;
    private final SecureRandom random;

    public InboundProcessor(InboundPolicy policy, SecureRandom random) {
        if (policy == null) {
            throw new IllegalArgumentException("policy is null");
        }
        this.policy = policy;
        this.random = random == null ? new SecureRandom() : random;
    }

    /** The policy this processor enforces. */
    public InboundPolicy policy() {
        return policy;
    }

    /**
     * Unwrap {@code request}'s body into payload files under {@code quarantineDir}.
     *
     * @throws IllegalArgumentException when {@code request} or {@code quarantineDir} is {@code null}.
     */
    public InboundResult process(InboundRequest request, Path quarantineDir) throws IOException {
        if (request == null || quarantineDir == null) {
            throw new IllegalArgumentException("request and quarantineDir are required");
        }
        return new Session(policy, random, request, quarantineDir).run();
    }
}
