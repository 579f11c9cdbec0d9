package net.garnolia.client.smb2;

/** SMB2 dialect revisions. */
public enum Smb2Dialect {
    SMB_2_0_2(0x0202),
    SMB_2_1(0x0210),
    SMB_3_0(0x0300),
    SMB_3_0_2(0x0302),
    SMB_3_1_1(0x0311),
    SMB_2_WILDCARD(0x02FF);

    private final int value;

    Smb2Dialect(int value) { this.value = value; }

    public int value() { return value; }

    /** The dialect with this revision number, or null if unknown. */
    public static Smb2Dialect of(int value) {
        for (Smb2Dialect d : values()) if (d.value == value) return d;
        return null;
    }

    public boolean isSmb3() { return this != SMB_2_WILDCARD && value >= 0x0300; }

    public boolean supportsNegotiateContexts() { return this == SMB_3_1_1; }

    public boolean supportsMultiCredit() { return this != SMB_2_0_2 && this != SMB_2_WILDCARD; }
}
