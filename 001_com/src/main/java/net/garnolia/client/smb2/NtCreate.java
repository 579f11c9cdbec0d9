package net.garnolia.client.smb2;

/** Names of the MS-FSCC file attribute bits used in CREATE. */
public final class NtCreate {

    private static final String[] ATTRIBUTE_NAMES = {
            "READONLY", "HIDDEN", "SYSTEM", null, "DIRECTORY", "ARCHIVE", null, "NORMAL",
            "TEMPORARY", "SPARSE", "REPARSE_POINT", "COMPRESSED", "OFFLINE", "NOT_CONTENT_INDEXED", "ENCRYPTED",
            "INTEGRITY_STREAM", null, "NO_SCRUB_DATA" };

    private NtCreate() {}

    public static String describeAttributes(int attributes) {
        StringBuilder sb = new StringBuilder("[");
        for (int bit = 0; bit < 32; bit++) {
            if ((attributes & (1 << bit)) == 0) continue;
            if (sb.length() > 1) sb.append('|');
            String n = bit < ATTRIBUTE_NAMES.length ? ATTRIBUTE_NAMES[bit] : null;
            sb.append(n != null ? n : String.format("0x%X", 1 << bit));
        }
        return sb.append(']').toString();
    }
}
