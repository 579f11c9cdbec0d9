package net.garnolia.client.smb2;

/** FSCTL/IOCTL codes seen in SMB2 IOCTL requests. */
public final class Smb2Ioctl {

    public static final int FSCTL_DFS_GET_REFERRALS = 0x00060194;
    public static final int FSCTL_PIPE_TRANSCEIVE = 0x0011C017;
    public static final int FSCTL_SRV_ENUMERATE_SNAPSHOTS = 0x00144064;
    public static final int FSCTL_SRV_REQUEST_RESUME_KEY = 0x00140078;
    public static final int FSCTL_SRV_COPYCHUNK = 0x001440F2;
    public static final int FSCTL_SRV_COPYCHUNK_WRITE = 0x001480F2;
    public static final int FSCTL_QUERY_NETWORK_INTERFACE_INFO = 0x001401FC;
    public static final int FSCTL_VALIDATE_NEGOTIATE_INFO = 0x00140204;
    public static final int FSCTL_CREATE_OR_GET_OBJECT_ID = 0x000900C0;
    public static final int FSCTL_GET_REPARSE_POINT = 0x000900A8;
    public static final int FSCTL_SET_SPARSE = 0x000900C4;

    private Smb2Ioctl() {}

    public static String name(int ctlCode) {
        for (java.lang.reflect.Field f : Smb2Ioctl.class.getFields()) {
            try {
                if (f.getInt(null) == ctlCode) return f.getName();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return String.format("FSCTL_0x%08X", ctlCode);
    }
}
