package com.branevik.utils.mail;

/** thrown when a folder does not exist. */
public class FolderNotFoundException extends MessagingException {
    private static final long serialVersionUID = 1L;

    private final transient Folder folder;

    public FolderNotFoundException(Folder folder, String s) {
        super(s);
        this.folder = folder;
    }

    public Folder getFolder() {
        return folder;
    }
}
