package com.branevik.as2core.outbound;

/** Which receipt a message asks for. The names are persisted. */
public enum MdnMode {
    NONE,
    SYNC,
    ASYNC
}
