package net.garnolia.client.auth.spnego;

import java.util.List;

/** A SPNEGO NegTokenInit listing mechanisms, wrapped as a GSS-API InitialContextToken. */
public final class SpnegoNegTokenInit {

    private final List<String> mechanisms;

    public SpnegoNegTokenInit(List<String> mechanisms) {
        this.mechanisms = mechanisms;
    }

    public byte[] toGssToken() {
        byte[][] oids = new byte[mechanisms.size()][];
        for (int i = 0; i < oids.length; i++) oids[i] = Oids.encoded(mechanisms.get(i));
        byte[] mechTypes = Der.element(0xA0, Der.element(0x30, oids));
        byte[] negTokenInit = Der.element(0xA0, Der.element(0x30, mechTypes));
        return Der.element(0x60, Oids.encoded(Oids.SPNEGO), negTokenInit);
    }
}
