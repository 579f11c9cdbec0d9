package net.garnolia.client.smb2;

/** A malformed SMB2 structure. */
public class Smb2DecodeException extends RuntimeException {

    public Smb2DecodeException(String message) {
        super(message);
    }
}
