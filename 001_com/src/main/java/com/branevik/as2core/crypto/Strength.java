package com.branevik.as2core.crypto;

/** How strong a primitive is — ordered strongest to weakest. */
public enum Strength {
    /** Fine for new exchanges. */
    MODERN,
    /** Compatibility only: weak, but sometimes the only strength in common with a partner. */
    COMPAT,
    /** Broken. */
    LEGACY
}
