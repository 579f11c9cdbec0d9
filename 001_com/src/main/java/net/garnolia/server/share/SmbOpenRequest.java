package net.garnolia.server.share;

import net.garnolia.client.util.SmbPaths;
import net.garnolia.server.auth.SmbPrincipal;

/**
 * Everything a client asked for when opening a node, decoded from the create request: the desired access,
 * the create disposition, the create options, the requested attributes, and who is asking.
 *
 * <p>Values are the raw MS-SMB2/MS-FSCC numbers so the {@link SmbFileSystem} back-end interprets them
 * directly; helping methods decode the common combinations.
 */
public final class SmbOpenRequest {

    /** {@code CreateDisposition} values. */
    public static final int DISPOSITION_SUPERSEDE   = 0;
    public static final int DISPOSITION_OPEN        = 1;
    public static final int DISPOSITION_CREATE      = 2;
    public static final int DISPOSITION_OPEN_IF     = 3;
    public static final int DISPOSITION_OVERWRITE   = 4;
    public static final int DISPOSITION_OVERWRITE_IF = 5;

    private final String path;
    private final int desiredAccess;
    private final int fileAttributes;
    private final int shareAccess;
    private final int createDisposition;
    private final int createOptions;
    private final SmbPrincipal principal;

    public SmbOpenRequest(String path, int desiredAccess, int fileAttributes, int shareAccess,
                          int createDisposition, int createOptions, SmbPrincipal principal) {
        // Normalise the path here, once.
        String p = SmbPaths.normalize(path);
        // Reject an embedded NUL so no later layer can mis-handle a terminator-confused name.
        if (p.indexOf(0) >= 0) {
            throw new IllegalArgumentException("NUL in path");
        }
        this.path = p;
        this.desiredAccess = desiredAccess;
        this.fileAttributes = fileAttributes;
        this.shareAccess = shareAccess;
        this.createDisposition = createDisposition;
        this.createOptions = createOptions;
        this.principal = principal;
    }

    /** Normalised share-relative path. */
    public String path() { return path; }

    /** Requested access mask (generic and object-specific rights, e.g. {@code FILE_READ_DATA | DELETE}). */
    public int desiredAccess() { return desiredAccess; }

    /** Requested {@code FILE_ATTRIBUTE_*} bits for a newly created file. */
    public int fileAttributes() { return fileAttributes; }

    /** Requested share-access bits (FILE_SHARE_READ/WRITE/DELETE). */
    public int shareAccess() { return shareAccess; }

    /** One of the {@code DISPOSITION_*} constants. */
    public int createDisposition() { return createDisposition; }

    /** {@code FILE_*} create options (e.g. {@code FILE_DIRECTORY_FILE}, {@code FILE_NON_DIRECTORY_FILE}). */
    public int createOptions() { return createOptions; }

    /** The caller opening the node, or {@code null} when it is not known. */
    public SmbPrincipal principal() { return principal; }

    /** True when the client required the target to be a directory. */
    public boolean wantsDirectory() { return (createOptions & 0x00000001) != 0; }

    /** True when the client required the target to be a file. */
    public boolean wantsFile() { return (createOptions & 0x00000040) != 0; }

    /** True when the client set {@code FILE_DELETE_ON_CLOSE}. */
    public boolean deleteOnClose() { return (createOptions & 0x00001000) != 0; }

    /** True when the open must fail if the node does not already exist (OPEN / OVERWRITE). */
    public boolean mustExist() {
        return createDisposition == DISPOSITION_OPEN || createDisposition == DISPOSITION_OVERWRITE;
    }

    /** True when the open must fail if the node already exists (CREATE). */
    public boolean mustCreate() {
        return createDisposition == DISPOSITION_CREATE;
    }

    /** True when a missing node should be created (any disposition but OPEN / OVERWRITE). */
    public boolean createsIfMissing() {
        return createDisposition != DISPOSITION_OPEN && createDisposition != DISPOSITION_OVERWRITE;
    }

    /** True when an existing file's content must be truncated (OVERWRITE / OVERWRITE_IF / SUPERSEDE). */
    public boolean truncates() {
        return createDisposition == DISPOSITION_OVERWRITE
                || createDisposition == DISPOSITION_OVERWRITE_IF
                || createDisposition == DISPOSITION_SUPERSEDE;
    }

    /**
     * True when the desired access includes a file-<em>data</em> read right
     * (FILE_READ_DATA/MAXIMUM_ALLOWED/GENERIC_ALL/GENERIC_READ); READ_ATTRIBUTES is not counted.
     */
    public boolean wantsRead() {
        return (desiredAccess & (0x00000001 | 0x02000000 | 0x10000000 | 0x80000000)) != 0;
    }

    /**
     * True when the desired access includes a file-<em>data</em> write right
     * (FILE_WRITE_DATA/FILE_APPEND_DATA/MAXIMUM_ALLOWED/GENERIC_ALL/GENERIC_WRITE); WRITE_ATTRIBUTES is not
     * counted.
     */
    public boolean wantsWrite() {
        return (desiredAccess & (0x00000002 | 0x00000004 | 0x02000000 | 0x10000000 | 0x40000000)) != 0;
    }

    /** True when the desired access allows deleting (DELETE/MAXIMUM_ALLOWED/GENERIC_ALL) or delete-on-close is set. */
    public boolean wantsDelete() {
        return (desiredAccess & (0x00010000 | 0x02000000 | 0x10000000)) != 0 || deleteOnClose();
    }

    @Override
    public String toString() {
        return "SmbOpenRequest[" + (path.isEmpty() ? "(root)" : path)
                + " access=0x" + Integer.toHexString(desiredAccess)
                + " disp=" + createDisposition
                + " opts=0x" + Integer.toHexString(createOptions)
                + (principal == null ? "" : " by=" + principal.qualifiedName()) + "]";
    }
}
