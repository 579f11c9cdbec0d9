/*
 * One entry of an archive (tar, zip or 7z), as the archive output streams take it.
 */
package com.branevik.utils.compress.archivers;

import java.util.Date;

public interface ArchiveEntry {

    /** @return the entry's name within the archive */
    String getName();

    /** @return the uncompressed size, or -1 when not known */
    long getSize();

    /** @return true for a directory entry */
    boolean isDirectory();

    /** @return the last modification time */
    Date getLastModifiedDate();
}
