package net.garnolia.client.smb2;

/** SMB2 command codes and their names. */
public final class Smb2Command {

    private static final String[] NAMES = { "NEGOTIATE", "SESSION_SETUP", "LOGOFF", "TREE_CONNECT",
            "TREE_DISCONNECT", "CREATE", "CLOSE", "FLUSH", "READ", "WRITE", "LOCK", "IOCTL", "CANCEL", "ECHO",
            "QUERY_DIRECTORY", "CHANGE_NOTIFY", "QUERY_INFO", "SET_INFO", "OPLOCK_BREAK" };

    private Smb2Command() {}

    public static String name(int command) {
        return command >= 0 && command < NAMES.length ? NAMES[command] : "COMMAND_0x" + Integer.toHexString(command);
    }
}
