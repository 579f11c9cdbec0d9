package net.garnolia.client.smb2.info;

/** The QUERY_DIRECTORY information classes and the fixed sizes of their entries before the name. */
public final class FileDirectoryEntry {

    public static final int FILE_DIRECTORY_INFORMATION = 1;
    public static final int FILE_FULL_DIRECTORY_INFORMATION = 2;
    public static final int FILE_BOTH_DIRECTORY_INFORMATION = 3;
    public static final int FILE_NAMES_INFORMATION = 12;
    public static final int FILE_ID_BOTH_DIRECTORY_INFORMATION = 37;
    public static final int FILE_ID_FULL_DIRECTORY_INFORMATION = 38;

    private FileDirectoryEntry() {}

    public static boolean isSupportedClass(int infoClass) {
        return fixedLength(infoClass) > 0;
    }

    public static int fixedLength(int infoClass) {
        switch (infoClass) {
            case FILE_DIRECTORY_INFORMATION: return 64;
            case FILE_FULL_DIRECTORY_INFORMATION: return 68;
            case FILE_BOTH_DIRECTORY_INFORMATION: return 94;
            case FILE_NAMES_INFORMATION: return 12;
            case FILE_ID_BOTH_DIRECTORY_INFORMATION: return 104;
            case FILE_ID_FULL_DIRECTORY_INFORMATION: return 80;
            default: return 0;
        }
    }
}
