package com.branevik.utils.mail;

/** thrown when a method is called on a folder that is closed or whose connection was lost. */
public class FolderClosedException extends MessagingException {
    private static final long serialVersionUID = 1L;

    private final transient Folder folder;

    public FolderClosedException(Folder folder) {
        this(folder, null);
    }

    public FolderClosedException(Folder folder, String message) {
        super(message);
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }
}
