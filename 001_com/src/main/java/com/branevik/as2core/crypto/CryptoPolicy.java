package com.branevik.as2core.crypto;

import java.util.Locale;

/**
 * A crypto usage profile: which {@link Strength} tiers the engine accepts to
 * receive and which it will use to send.
 *
 * <p><b>MODERN</b> -- receives and sends only {@link Strength#MODERN}.</p>
 *
 * <p><b>COMPAT</b> (default) -- receives everything but {@link Strength#LEGACY},
 * sends only {@link Strength#MODERN}.</p>
 *
 * <p><b>LEGACY</b> -- receives every tier, sends everything but
 * {@link Strength#LEGACY}.</p>
 */
public enum CryptoPolicy {

    MODERN, COMPAT, LEGACY;

    /** May this profile receive (decode / verify / decrypt) material of this tier? */
    public boolean receives(Strength s) {
        return switch (this) {
            case MODERN -> s == Strength.MODERN;
            case COMPAT -> s != Strength.LEGACY;
            case LEGACY -> true;
        };
    }

    /** May this profile send (sign / encrypt) material of this tier? */
    public boolean sends(Strength s) {
        return switch (this) {
            case MODERN, COMPAT -> s == Strength.MODERN;
            case LEGACY -> s != Strength.LEGACY;           // LEGACY tier is never sent
        };
    }

    /** Parses a profile name (case-insensitive), default {@link #COMPAT} for null or blank. */
    public static CryptoPolicy parse(String s) {
        if (s == null || s.isBlank()) {
            return COMPAT;
        }
        return CryptoPolicy.valueOf(s.trim().toUpperCase(Locale.ROOT));
    }
}
