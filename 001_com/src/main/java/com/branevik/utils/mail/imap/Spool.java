/*
 * An OutputStream that buffers a literal in memory until it would pass MEMORY_LIMIT, then moves
 * what it holds to a temp file and keeps writing there. open() ends writing and returns one input
 * stream over the bytes or the file, and any later write throws. takeOver moves a file between
 * spools without copying. discard drops memory, closes streams and deletes the file, falling back
 * to delete-on-exit.
 */
package com.branevik.utils.mail.imap;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

final class Spool extends OutputStream {
    static final int MEMORY_LIMIT = 8*1024*1024;
    private java.io.ByteArrayOutputStream mem=new java.io.ByteArrayOutputStream();
    private java.io.File file;
    private java.io.OutputStream fout;
    /**
     * Holds the content frozen by open(), so toByteArray still works after mem is dropped.
     */
    private byte[] bytes;
    private InputStream master;
    private long length=0;
    private boolean discarded=false;
    private boolean onExit=false;

    public void write(int b) throws java.io.IOException { write(new byte[]{ (byte)b }, 0, 1); }

    public void write(byte[] b, int off, int len) throws java.io.IOException {
        if(len<=0) return;
        if(discarded) throw new java.io.IOException("spool discarded");
        if(master!=null) throw new java.io.IOException("spool already read");
        // Writes that bring length to exactly the limit stay in memory. The first write that would
        // exceed it copies the buffer to a new temp file.
        if(fout==null && length+len>MEMORY_LIMIT) {
            file=java.io.File.createTempFile("crushmail", ".tmp");
            fout=new java.io.BufferedOutputStream(new java.io.FileOutputStream(file), 65536);
            mem.writeTo(fout);
            mem=null;
        }
        if(fout!=null) fout.write(b, off, len);
        else mem.write(b, off, len);
        length+=len;
    }

    /**
     * Only closes the file writer, and may be called repeatedly.
     */
    public void close() throws java.io.IOException {
        if(fout!=null) { fout.close(); fout=null; }
    }

    long length() { return length; }
    File getFile() { return file; }

    byte[] toByteArray() {
        if(bytes!=null) return bytes;
        // Null once the data lives only in a file.
        return mem==null?null:mem.toByteArray();
    }

    /**
     * Every call returns the same master stream, so callers share one read position.
     */
    InputStream open() throws java.io.IOException {
        if(discarded) throw new java.io.IOException("spool discarded");
        close();
        if(master==null && file==null) {
            bytes=mem.toByteArray();
            mem=null;
            master=new com.branevik.utils.mail.util.SharedByteArrayInputStream(bytes);
        } else if(master==null) {
            master=new com.branevik.utils.mail.util.SharedFileInputStream(file, 65536);
        }
        return master;
    }

    /**
     * Take over another spool's file, rather than copy it.
     */
    boolean takeOver(Spool other) throws java.io.IOException {
        // Succeeds only when this spool is empty and unopened, and other has an unopened file.
        // Clearing other.file keeps other's discard from deleting the file now owned here.
        if(length!=0 || fout!=null || master!=null || other.file==null || other.master!=null) return false;
        other.close();
        file=other.file;
        length=other.length;
        mem=null;
        other.file=null;
        other.length=0;
        return true;
    }

    /**
     * Releasing happens once, but each call retries deleting the file; the result tells whether it
     * is gone.
     */
    boolean discard() {
        if(!discarded) {
            discarded=true;
            try { close(); } catch(java.io.IOException e) {}
            if(master!=null) try { master.close(); } catch(java.io.IOException e) {}
            mem=null;
            bytes=null;
        }
        return deleteFile();
    }

    boolean deleteFile() {
        if(file==null) return true;
        // If deletion fails while the file still exists, it is registered for deletion at exit
        // once, and the field is kept so a later call can retry.
        if(!file.delete() && file.exists()) {
            if(!onExit) file.deleteOnExit();
            onExit=true;
            return false;
        }
        file=null;
        return true;
    }
}
