package net.garnolia.server.share;

/**
 * One NTFS alternate data stream of a file: its name within the file and its size.
 */
public final class SmbStreamInfo {

    private final String name;
    private final long size;

    public SmbStreamInfo(String name, long size) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("a stream needs a name");
        }
        if (size < 0) {
            throw new IllegalArgumentException("negative stream size " + size);
        }
        this.name = name;
        this.size = size;
    }

    /** The stream's name within the file. */
    public String name() {
        return name;
    }

    /** The stream's size in bytes. */
    public long size() {
        return size;
    }

    @Override
    public String toString() {
        return "SmbStreamInfo[" + name + ", " + size + "]";
    }
}
