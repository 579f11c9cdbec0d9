/*
 * Holds the metadata of one 7z entry: name, flags, three timestamps, attributes, CRC and sizes.
 * Each optional value is paired with a has-flag. The Date getters return null when the flag is
 * off, while the package-private raw getters return the stored field regardless of the flag.
 * Timestamps are kept as Windows FILETIME values and converted to and from java.util.Date by
 * toJavaTime and toFileTime.
 */
package com.branevik.utils.compress.archivers.sevenz;

import com.branevik.utils.compress.archivers.ArchiveEntry;

/** File entry in a 7z archive. */
public class SevenZArchiveEntry implements ArchiveEntry {
  private String name;
  private boolean hasStream;
  private boolean isDirectory;
  private boolean isAntiItem;
  private boolean hasCreationDate;
  private boolean hasLastModifiedDate;
  private boolean hasAccessDate;
  // FILETIME values: 100-nanosecond intervals since 1601-01-01.
  private long creationDate;
  private long lastModifiedDate;
  private long accessDate;
  private boolean hasWindowsAttributes;
  private int windowsAttributes;
  private boolean hasCrc;
  private long crc;
  private long size;
  private long compressedSize;

  @Override
  public String getName() {
    return name;
  }

  public void setName(final String name) {
    this.name = name;
  }

  /** Whether the entry has a data stream. */
  public boolean hasStream() {
    return hasStream;
  }

  public void setHasStream(final boolean hasStream) {
    this.hasStream = hasStream;
  }

  @Override
  public boolean isDirectory() {
    return isDirectory;
  }

  public void setDirectory(final boolean isDirectory) {
    this.isDirectory = isDirectory;
  }

  /** Whether this entry is an anti-item. */
  public boolean isAntiItem() {
    return isAntiItem;
  }

  public void setAntiItem(final boolean isAntiItem) {
    this.isAntiItem = isAntiItem;
  }

  public boolean getHasLastModifiedDate() {
    return hasLastModifiedDate;
  }

  public void setHasLastModifiedDate(final boolean has) {
    this.hasLastModifiedDate = has;
  }

  @Override
  public java.util.Date getLastModifiedDate() {
    return hasLastModifiedDate ? toJavaTime(lastModifiedDate) : null;
  }

  public void setLastModifiedDate(final java.util.Date date) {
    // A null date only clears the flag; the old FILETIME stays in the field.
    this.hasLastModifiedDate = date != null;
    if (date != null) {
      this.lastModifiedDate = toFileTime(date.getTime());
    }
  }

  /**
   * Takes a raw FILETIME, whereas setLastModifiedTime takes epoch milliseconds.
   */
  public void setLastModifiedDate(final long fileTime) {
    this.hasLastModifiedDate = true;
    this.lastModifiedDate = fileTime;
  }

  public void setLastModifiedTime(final long millis) {
    this.hasLastModifiedDate = true;
    this.lastModifiedDate = toFileTime(millis);
  }

  /**
   * Returns the stored value even when the flag is off, which is 0 if it was never set.
   */
  long getLastModifiedFileTime() {
    return lastModifiedDate;
  }

  public boolean getHasCreationDate() {
    return hasCreationDate;
  }

  public java.util.Date getCreationDate() {
    return hasCreationDate ? toJavaTime(creationDate) : null;
  }

  public void setCreationDate(final java.util.Date date) {
    this.hasCreationDate = date != null;
    if (date != null) {
      this.creationDate = toFileTime(date.getTime());
    }
  }

  void setCreationFileTime(final long ft) {
    this.hasCreationDate = true;
    this.creationDate = ft;
  }

  long getCreationFileTime() {
    return creationDate;
  }

  public boolean getHasAccessDate() {
    return hasAccessDate;
  }

  public java.util.Date getAccessDate() {
    return hasAccessDate ? toJavaTime(accessDate) : null;
  }

  public void setAccessDate(final java.util.Date date) {
    this.hasAccessDate = date != null;
    if (date != null) {
      this.accessDate = toFileTime(date.getTime());
    }
  }

  void setAccessFileTime(final long ft) {
    this.hasAccessDate = true;
    this.accessDate = ft;
  }

  long getAccessFileTime() {
    return accessDate;
  }

  public boolean getHasWindowsAttributes() {
    return hasWindowsAttributes;
  }

  public int getWindowsAttributes() {
    return windowsAttributes;
  }

  public void setWindowsAttributes(final int attributes) {
    this.hasWindowsAttributes = true;
    this.windowsAttributes = attributes;
  }

  public boolean getHasCrc() {
    return hasCrc;
  }

  public long getCrcValue() {
    return crc;
  }

  public void setCrcValue(final long crc) {
    // Setting a value marks it present. clearCrc only drops the flag and keeps the value.
    this.hasCrc = true;
    this.crc = crc;
  }

  void clearCrc() {
    this.hasCrc = false;
  }

  @Override
  public long getSize() {
    return size;
  }

  public void setSize(final long size) {
    this.size = size;
  }

  public long getCompressedSize() {
    return compressedSize;
  }

  void setCompressedSize(final long size) {
    this.compressedSize = size;
  }

  /**
   * The offset between 1601-01-01 and 1970-01-01 in 100-nanosecond units, so toFileTime(0) returns
   * exactly this value.
   */
  private static final long EPOCH_DIFF = 116444736000000000L;

  /** Converts a FILETIME (100 ns units since 1601-01-01) to a Date. */
  public static java.util.Date toJavaTime(final long fileTime) {
    // One millisecond is 10000 FILETIME units. floorDiv rounds toward negative infinity, so
    // EPOCH_DIFF - 1 becomes -1 ms rather than 0.
    return new java.util.Date(Math.floorDiv(fileTime - EPOCH_DIFF, 10000L));
  }

  /** Converts a Date (epoch millis) to a FILETIME. */
  public static long toFileTime(final long millis) {
    // Example: 1000 ms gives 10000000 + EPOCH_DIFF.
    return millis * 10000 + EPOCH_DIFF;
  }

  @Override
  public String toString() {
    // Returns the name alone, which is null if none was set.
    return name;
  }
}
