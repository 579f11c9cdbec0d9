package net.garnolia.server;

import java.io.IOException;

import net.garnolia.client.smb2.NtStatus;

/**
 * A failure a handler wants reported to the client as a specific NT status.
 *
 * <p>The SMB2 error body carries only a status, not a message. Throwing this
 * lets handlers steer the client-visible status to something that matches the
 * underlying condition - e.g. {@link NtStatus#STATUS_OBJECT_NAME_NOT_FOUND}
 * for a missing path.</p>
 *
 * <p>{@link #getMessage()} prepends the human-readable name of the status so
 * a log line shows e.g. {@code "STATUS_OBJECT_PATH_NOT_FOUND: no such
 * directory: /public/Videos"}.</p>
 */
public final class SmbServerException extends IOException {

    private static final long serialVersionUID = 1L;

    private final int status;

    public SmbServerException(int ntStatus, String message) {
        this(ntStatus, message, null);
    }

    public SmbServerException(int ntStatus, String message, Throwable cause) {
        super(message, cause);
        // Defend against accidental passing of a success status - errors carry an
        // NT error or warning code; anything else becomes STATUS_UNSUCCESSFUL.
        this.status = NtStatus.isError(ntStatus) || NtStatus.isWarning(ntStatus)
            ? ntStatus : -1073741823;
    }

    public int status() { return status; }

    @Override
    public String getMessage() {
        String m = super.getMessage();
        return NtStatus.describe(status) + (m != null && !m.isEmpty() ? ": " + m : "");
    }

    // ---------------- factories for the common cases ----------------

    public static SmbServerException accessDenied(String path) {
        return new SmbServerException(NtStatus.STATUS_ACCESS_DENIED, "access denied: " + path);
    }

    public static SmbServerException notFound(String path) {
        return new SmbServerException(NtStatus.STATUS_OBJECT_NAME_NOT_FOUND,
            "no such node: " + path);
    }

    public static SmbServerException pathNotFound(String path) {
        return new SmbServerException(NtStatus.STATUS_OBJECT_PATH_NOT_FOUND,
            "no such directory: " + path);
    }

    public static SmbServerException alreadyExists(String path) {
        return new SmbServerException(NtStatus.STATUS_OBJECT_NAME_COLLISION,
            "already exists: " + path);
    }

    public static SmbServerException invalidName(String path) {
        return new SmbServerException(NtStatus.STATUS_OBJECT_NAME_INVALID,
            "invalid name: " + path);
    }

    public static SmbServerException notADirectory(String path) {
        return new SmbServerException(NtStatus.STATUS_NOT_A_DIRECTORY,
            "not a directory: " + path);
    }

    public static SmbServerException isADirectory(String path) {
        return new SmbServerException(NtStatus.STATUS_FILE_IS_A_DIRECTORY,
            "is a directory: " + path);
    }

    public static SmbServerException notEmpty(String path) {
        return new SmbServerException(NtStatus.STATUS_DIRECTORY_NOT_EMPTY,
            "directory not empty: " + path);
    }

    public static SmbServerException sharingViolation(String path) {
        return new SmbServerException(NtStatus.STATUS_SHARING_VIOLATION,
            "sharing violation: " + path);
    }

    public static SmbServerException diskFull(String path) {
        return new SmbServerException(NtStatus.STATUS_DISK_FULL,
            "no space for: " + path);
    }

    public static SmbServerException readOnly(String path) {
        return new SmbServerException(NtStatus.STATUS_MEDIA_WRITE_PROTECTED,
            "read-only: " + path);
    }

    public static SmbServerException notSupported(String what) {
        return new SmbServerException(NtStatus.STATUS_NOT_SUPPORTED, "not supported: " + what);
    }

    public static SmbServerException invalidParameter(String what) {
        return new SmbServerException(NtStatus.STATUS_INVALID_PARAMETER, "invalid parameter: " + what);
    }
}
