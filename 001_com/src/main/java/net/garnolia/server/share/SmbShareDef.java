package net.garnolia.server.share;

import java.util.function.Supplier;

/**
 * Definition of one SMB share: its tree name, metadata, and a supplier for the {@link SmbFileSystem} that
 * backs it. The name is what a client puts in {@code \\server\<name>}.
 *
 * <p>The file-system factory is invoked on each {@link #newFileSystem()} call.
 */
public final class SmbShareDef {

    /** Longest a share name may be. */
    public static final int MAX_NAME_LENGTH = 80;

    /** Characters a share name may never contain: path separators and the Windows-reserved set. */
    private static final String ILLEGAL_NAME_CHARS = "\\/:*?\"<>|\t\n\r";

    private final String name;
    private final Supplier<SmbFileSystem> factory;

    private final int shareType;
    private volatile String comment = "";
    private volatile boolean readOnly;
    private volatile boolean encryptionRequired;

    public SmbShareDef(String name, Supplier<SmbFileSystem> factory) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("share name is empty");
        }
        if (name.length() > MAX_NAME_LENGTH) {
            throw new IllegalArgumentException("share name longer than " + MAX_NAME_LENGTH
                    + " characters: " + name);
        }
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c < 0x20 || ILLEGAL_NAME_CHARS.indexOf(c) >= 0) {
                throw new IllegalArgumentException("illegal character in share name: " + name);
            }
        }
        if (factory == null) {
            throw new NullPointerException("share factory is null");
        }
        this.name = name;
        this.factory = factory;
        // SMB2_SHARE_TYPE_DISK
        this.shareType = 1;
    }

    /** The tree name as the client sees it. */
    public String name() {
        return name;
    }

    /** Share comment. */
    public String comment() {
        return comment;
    }

    /** True when the share accepts no writes. */
    public boolean readOnly() {
        return readOnly;
    }

    /** True when encryption of the share's data is required. */
    public boolean encryptionRequired() {
        return encryptionRequired;
    }

    /** The SMB2_SHARE_TYPE_* value. */
    public int shareType() {
        return shareType;
    }

    /** Creates a fresh file system instance. */
    public SmbFileSystem newFileSystem() {
        SmbFileSystem fs = factory.get();
        if (fs == null) {
            throw new IllegalStateException("share factory returned null for share " + name);
        }
        return fs;
    }

    // --- fluent setters (return this) ------------------------------------------------------

    public SmbShareDef comment(String c) {
        this.comment = c == null ? "" : c;
        return this;
    }

    public SmbShareDef readOnly(boolean b) {
        this.readOnly = b;
        return this;
    }

    public SmbShareDef encryptionRequired(boolean b) {
        this.encryptionRequired = b;
        return this;
    }

    @Override
    public String toString() {
        return "SmbShareDef[" + name
                + (readOnly ? " read-only" : " read-write")
                + (encryptionRequired ? " encrypted" : "")
                + (comment.isEmpty() ? "" : " \"" + comment + '"') + "]";
    }
}
