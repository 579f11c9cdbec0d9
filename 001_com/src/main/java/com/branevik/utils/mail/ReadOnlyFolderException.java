package com.branevik.utils.mail;

/** thrown when a folder cannot be opened read-write. */
public class ReadOnlyFolderException extends MessagingException {
    private static final long serialVersionUID = 1L;

    private final transient Folder folder;

    public ReadOnlyFolderException(Folder folder, String message) {
        super(message);
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }
}
