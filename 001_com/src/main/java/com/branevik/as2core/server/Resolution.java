package com.branevik.as2core.server;

/**
 * The pairing a message resolved to: a {@link StationConfig station} and the
 * {@link PartnerConfig trading partner} it faces.
 */
public record Resolution(StationConfig station, PartnerConfig partner) {

    public Resolution {
        if (station == null || partner == null) {
            throw new IllegalArgumentException("station and partner are required");
        }
    }
}
