/*
 * Holds one node's name, sizes, FILE_ATTRIBUTE_* bits, four timestamps and file id as an immutable
 * value. The constructor normalises its inputs once, so the accessors never return a null name, a
 * negative size or a zero attribute set. The two factories and withName all go through that
 * constructor, and the is* tests read single bits of the stored attributes.
 */
package net.garnolia.server.share;

import net.garnolia.client.smb2.NtCreate;

/**
 * Immutable metadata of one file-system node, in the units SMB reports: attributes are the
 * {@code FILE_ATTRIBUTE_*} bits.
 */
public final class SmbNodeInfo {

    public static final int ATTR_READONLY  = 0x0001;
    public static final int ATTR_HIDDEN    = 0x0002;
    public static final int ATTR_SYSTEM    = 0x0004;
    public static final int ATTR_DIRECTORY = 0x0010;
    public static final int ATTR_ARCHIVE   = 0x0020;
    public static final int ATTR_NORMAL    = 0x0080;

    private final String name;
    private final long size;
    private final long allocationSize;
    private final int attributes;
    private final long createTime;
    private final long lastAccessTime;
    private final long lastWriteTime;
    private final long changeTime;
    private final long fileId;

    public SmbNodeInfo(String name, long size, long allocationSize, int attributes,
                       long createTime, long lastAccessTime, long lastWriteTime,
                       long changeTime, long fileId) {
        // A null name is stored as empty, which toString reports as "(root)".
        this.name = name == null ? "" : name;
        this.size = size < 0 ? 0 : size;
        // Negative sizes clamp to zero, and a zero allocation falls back to the size: size 1000
        // with allocation 0 or -5 reports an allocation of 1000.
        long alloc = allocationSize < 0 ? 0 : allocationSize;
        this.allocationSize = alloc == 0 ? this.size : alloc;
        // An empty attribute set is stored as ATTR_NORMAL, so such a node reads as neither
        // directory, read-only nor hidden.
        this.attributes = attributes == 0 ? ATTR_NORMAL : attributes;
        this.createTime = createTime;
        this.lastAccessTime = lastAccessTime;
        this.lastWriteTime = lastWriteTime;
        this.changeTime = changeTime;
        this.fileId = fileId;
    }

    /** Convenience factory for a plain file whose times are all {@code time}. */
    public static SmbNodeInfo file(String name, long size, long time) {
        return new SmbNodeInfo(name, size, size, ATTR_ARCHIVE, time, time, time, time, 0);
    }

    /** Convenience factory for a directory whose times are all {@code time}. */
    public static SmbNodeInfo directory(String name, long time) {
        // Size and allocation both stay 0 here, because the allocation fallback copies the zero
        // size.
        return new SmbNodeInfo(name, 0, 0, ATTR_DIRECTORY, time, time, time, time, 0);
    }

    public String name() { return name; }

    public long size() { return size; }

    public long allocationSize() { return allocationSize; }

    public int attributes() { return attributes; }

    public long createTime() { return createTime; }

    public long lastAccessTime() { return lastAccessTime; }

    public long lastWriteTime() { return lastWriteTime; }

    public long changeTime() { return changeTime; }

    public long fileId() { return fileId; }

    public boolean isDirectory() { return (attributes & ATTR_DIRECTORY) != 0; }

    public boolean isReadOnly() { return (attributes & ATTR_READONLY) != 0; }

    public boolean isHidden() { return (attributes & ATTR_HIDDEN) != 0; }

    /** A copy with {@code name} replaced. */
    public SmbNodeInfo withName(String newName) {
        // The fields passed back in are already normalised, so the constructor leaves them
        // unchanged and only the name differs.
        return new SmbNodeInfo(newName, size, allocationSize, attributes, createTime, lastAccessTime,
                lastWriteTime, changeTime, fileId);
    }

    @Override
    public String toString() {
        return "SmbNodeInfo[" + (name.isEmpty() ? "(root)" : name)
                + " " + NtCreate.describeAttributes(attributes)
                + " size=" + size + " mtime=" + lastWriteTime
                + (fileId != 0 ? " id=" + fileId : "") + "]";
    }
}
