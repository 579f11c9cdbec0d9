package net.garnolia.client.util;

/** Windows FILETIME values (100-ns units since 1601-01-01 UTC). */
public final class FileTimes {

    private FileTimes() {}

    public static long now() {
        return Buf.toFileTime(System.currentTimeMillis());
    }
}
