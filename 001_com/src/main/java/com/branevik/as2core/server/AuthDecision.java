package com.branevik.as2core.server;

/** The answer an authentication check gives for one request.
 *
 *  <ul>
 *    <li>{@link #allowed} — proceed with the message.
 *    <li>{@link #strong} — the evidence was strong; only an allowed decision can be strong.
 *  </ul>
 *
 *  <p>{@link #rejectStatus} is used only when {@link #allowed} is false, and is then
 *  401 or 403; an allowed decision carries 0. */
public record AuthDecision(boolean allowed, boolean strong, int rejectStatus) {

    public AuthDecision {
        if (allowed && rejectStatus != 0)
            throw new IllegalArgumentException("an allowed decision has no reject status");
        if (!allowed && strong)
            throw new IllegalArgumentException("a refused decision cannot be strong");
        if (!allowed && rejectStatus != 401
                && rejectStatus != 403)
            throw new IllegalArgumentException("reject status must be 401 or 403: " + rejectStatus);
    }

    public static AuthDecision allow(boolean strong) { return new AuthDecision(true, strong, 0); }

    /** 401 invites a retry with credentials; 403 does not. */
    public static AuthDecision reject(int status) { return new AuthDecision(false, false, status); }
}
