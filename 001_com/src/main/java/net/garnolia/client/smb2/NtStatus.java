package net.garnolia.client.smb2;

import java.util.LinkedHashMap;
import java.util.Map;

/** NTSTATUS values used on the wire by SMB2, with their names. */
public final class NtStatus {

    public static final int STATUS_SUCCESS = 0x00000000;
    public static final int STATUS_PENDING = 0x00000103;
    public static final int STATUS_NOTIFY_ENUM_DIR = 0x0000010C;
    public static final int STATUS_BUFFER_OVERFLOW = 0x80000005;
    public static final int STATUS_NO_MORE_FILES = 0x80000006;
    public static final int STATUS_UNSUCCESSFUL = 0xC0000001;
    public static final int STATUS_NOT_IMPLEMENTED = 0xC0000002;
    public static final int STATUS_INVALID_INFO_CLASS = 0xC0000003;
    public static final int STATUS_INFO_LENGTH_MISMATCH = 0xC0000004;
    public static final int STATUS_INVALID_HANDLE = 0xC0000008;
    public static final int STATUS_INVALID_PARAMETER = 0xC000000D;
    public static final int STATUS_NO_SUCH_FILE = 0xC000000F;
    public static final int STATUS_INVALID_DEVICE_REQUEST = 0xC0000010;
    public static final int STATUS_END_OF_FILE = 0xC0000011;
    public static final int STATUS_MORE_PROCESSING_REQUIRED = 0xC0000016;
    public static final int STATUS_ACCESS_DENIED = 0xC0000022;
    public static final int STATUS_BUFFER_TOO_SMALL = 0xC0000023;
    public static final int STATUS_OBJECT_NAME_INVALID = 0xC0000033;
    public static final int STATUS_OBJECT_NAME_NOT_FOUND = 0xC0000034;
    public static final int STATUS_OBJECT_NAME_COLLISION = 0xC0000035;
    public static final int STATUS_OBJECT_PATH_INVALID = 0xC0000039;
    public static final int STATUS_OBJECT_PATH_NOT_FOUND = 0xC000003A;
    public static final int STATUS_SHARING_VIOLATION = 0xC0000043;
    public static final int STATUS_DELETE_PENDING = 0xC0000056;
    public static final int STATUS_LOCK_NOT_GRANTED = 0xC0000055;
    public static final int STATUS_LOGON_FAILURE = 0xC000006D;
    public static final int STATUS_RANGE_NOT_LOCKED = 0xC000007E;
    public static final int STATUS_DISK_FULL = 0xC000007F;
    public static final int STATUS_INSUFFICIENT_RESOURCES = 0xC000009A;
    public static final int STATUS_MEDIA_WRITE_PROTECTED = 0xC00000A2;
    public static final int STATUS_FILE_IS_A_DIRECTORY = 0xC00000BA;
    public static final int STATUS_NOT_SUPPORTED = 0xC00000BB;
    public static final int STATUS_NETWORK_NAME_DELETED = 0xC00000C9;
    public static final int STATUS_BAD_NETWORK_NAME = 0xC00000CC;
    public static final int STATUS_REQUEST_NOT_ACCEPTED = 0xC00000D0;
    public static final int STATUS_DIRECTORY_NOT_EMPTY = 0xC0000101;
    public static final int STATUS_NOT_A_DIRECTORY = 0xC0000103;
    public static final int STATUS_CANCELLED = 0xC0000120;
    public static final int STATUS_FILE_CLOSED = 0xC0000128;
    public static final int STATUS_USER_SESSION_DELETED = 0xC0000203;
    public static final int STATUS_INSUFF_SERVER_RESOURCES = 0xC0000205;
    public static final int STATUS_NETWORK_SESSION_EXPIRED = 0xC000035C;

    private static final Map<Integer, String> NAMES = new LinkedHashMap<>();
    static {
        for (java.lang.reflect.Field f : NtStatus.class.getFields()) {
            if (f.getType() != int.class) continue;
            try {
                NAMES.putIfAbsent(f.getInt(null), f.getName());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private NtStatus() {}

    /** Severity bits 11: error. */
    public static boolean isError(int status) { return (status >>> 30) == 3; }

    /** Severity bits 10: warning. */
    public static boolean isWarning(int status) { return (status >>> 30) == 2; }

    /** Severity 00 or 01: success or informational. */
    public static boolean isSuccess(int status) { return (status >>> 30) <= 1; }

    public static String name(int status) {
        String n = NAMES.get(status);
        return n != null ? n : String.format("0x%08X", status);
    }

    public static String describe(int status) {
        String n = NAMES.get(status);
        return n != null ? n + String.format(" (0x%08X)", status) : String.format("NTSTATUS 0x%08X", status);
    }
}
