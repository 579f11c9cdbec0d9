package net.garnolia.client.smb2;

import java.util.ArrayList;
import java.util.List;
import net.garnolia.client.util.Buf;

/** LOCK request. */
public class Smb2LockRequest extends Smb2Request {

    /** One SMB2_LOCK_ELEMENT. */
    public static class Lock {
        public long offset, length;
        public int flags;

        /** SMB2_LOCKFLAG_UNLOCK. */
        public boolean isUnlock() { return (flags & 0x4) != 0; }
    }

    public int lockSequence;
    public byte[] fileId;
    public List<Lock> locks = new ArrayList<>();

    public Smb2LockRequest() { super(10); }

    @Override
    public void decodeBody(Buf b) {
        structureSize(b, 48);
        int count = b.readUShort();
        lockSequence = b.readInt();
        fileId = b.readBytes(16);
        for (int i = 0; i < count; i++) {
            Lock l = new Lock();
            l.offset = b.readLong();
            l.length = b.readLong();
            l.flags = b.readInt();
            b.readInt();
            locks.add(l);
        }
    }
}
