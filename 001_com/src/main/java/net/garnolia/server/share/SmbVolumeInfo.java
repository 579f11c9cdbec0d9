package net.garnolia.server.share;

/**
 * Size and identity of the volume behind a share: the total and free space in bytes, and
 * {@link #blockSize()}, the size of one allocation unit in bytes, from which the unit counts are derived.
 *
 * <p>A back-end that has no real capacity notion may report zero for the sizes.
 */
public final class SmbVolumeInfo {

    /** Default allocation-unit size in bytes. */
    public static final int DEFAULT_BLOCK_SIZE = 4096;

    private final String label;
    private final long serialNumber;
    private final String fileSystemName;
    private final long totalBytes;
    private final long freeBytes;
    private final int blockSize;
    private final boolean readOnly;

    public SmbVolumeInfo(String label, long serialNumber, String fileSystemName,
                         long totalBytes, long freeBytes, int blockSize, boolean readOnly) {
        this.label = label == null ? "" : label;
        // Volume serial numbers are 32-bit on the wire; keep it positive so the hex form is an unsigned int.
        this.serialNumber = serialNumber & 0xFFFFFFFFL;
        this.fileSystemName = (fileSystemName == null || fileSystemName.isEmpty()) ? "NTFS" : fileSystemName;
        this.totalBytes = totalBytes < 0 ? 0 : totalBytes;
        long free = freeBytes < 0 ? 0 : freeBytes;
        this.freeBytes = Math.min(free, this.totalBytes);
        this.blockSize = blockSize > 0 ? blockSize : DEFAULT_BLOCK_SIZE;
        this.readOnly = readOnly;
    }

    /** The volume label. */
    public String label() { return label; }

    /** The 32-bit volume serial number. */
    public long serialNumber() { return serialNumber; }

    /** The reported file-system name — {@code NTFS} unless the back-end names another. */
    public String fileSystemName() { return fileSystemName; }

    /** Total volume capacity in bytes. */
    public long totalBytes() { return totalBytes; }

    /** Free space in bytes (≤ {@link #totalBytes()}). */
    public long freeBytes() { return freeBytes; }

    /** Size of one allocation unit in bytes. */
    public int blockSize() { return blockSize; }

    /** True when the volume reports as read-only. */
    public boolean readOnly() { return readOnly; }

    /** Bytes in use ({@code total − free}). */
    public long usedBytes() { return totalBytes - freeBytes; }

    /** Total capacity expressed in allocation units. */
    public long totalUnits() { return totalBytes / blockSize; }

    /** Free space expressed in allocation units. */
    public long freeUnits() { return freeBytes / blockSize; }

    @Override
    public String toString() {
        return "SmbVolumeInfo[" + (label.isEmpty() ? "(no label)" : label)
                + " " + fileSystemName
                + " serial=" + Long.toHexString(serialNumber)
                + " " + usedBytes() + "/" + totalBytes + " used"
                + " block=" + blockSize
                + (readOnly ? " read-only" : "") + "]";
    }
}
