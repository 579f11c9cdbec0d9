/*
 * Compresses and inflates SSH packet payloads with java.util.zip. init creates a Deflater for the
 * sending side or an Inflater for the receiving side, depending on the type it is given. Each
 * keeps its zlib stream across packets. Every inflated packet is checked against max_uncompressed,
 * so a small compressed packet can't grow past that cap.
 */
package branevik.server.ssh;

import com.maverick.ssh.SecurityLevel;
import com.maverick.ssh.compression.SshCompression;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
* zlib as SSH compression, with a cap on how much one packet may inflate to.
*/
public class BoundedZLibCompression implements SshCompression{

// Largest inflated size allowed for a single packet, shared by all connections.
public static volatile int max_uncompressed = 256 * 1024;

/**
 * Only the one that matches the type passed to init is created; the other stays null.
 */
Inflater inflater = null;
Deflater deflater = null;
/**
 * A scratch buffer reused by both compress and uncompress.
 */
byte[] buf = new byte[65536];

public String getAlgorithm(){
    return("zlib");
}

public boolean isDelayed(){
    // No openssh delayed compression.
    return(false);
}

public SecurityLevel getSecurityLevel(){
    return(SecurityLevel.NONE);
}

public int getPriority(){
    return(0);
}

public void init(int type, int level){
    // Out-of-range levels become -1, which is Deflater's default level.
    if(level < -1 || level > 9) level = -1;
    // 1 is the compressing side, 0 the uncompressing side.
    if(type==1){
        deflater = new Deflater(level);
    }else if(type==0){
        inflater = new Inflater();
    }
}

public byte[] compress(byte[] data, int start, int len) throws IOException{
    // compress what we're given into a new stream
    deflater.setInput(data, start, len);
    ByteArrayOutputStream out = new ByteArrayOutputStream(len+64);
    int n = 0;
    do{
        // SYNC_FLUSH pushes out all the input without ending the stream. A full buffer means more
        // output may be pending, so the loop runs again until a call returns fewer than 65536
        // bytes.
        n = deflater.deflate(buf, 0, buf.length, Deflater.SYNC_FLUSH);
        out.write(buf, 0, n);
    }while(n == buf.length);
    // all done
    return(out.toByteArray());
}

public byte[] uncompress(byte[] data, int start, int len) throws IOException{
    // Capture the limit once, so a packet is checked against one number even if
    // someone changes it mid stream.
    final int limit = max_uncompressed;
    inflater.setInput(data, start, len);
    // Initial size guess, never above the cap.
    ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(limit, Math.max(len * 4, 256)));
    try{
        int n = 0;
        // inflate returns 0 once it can make no more output from the input given, which ends the
        // loop.
        while((n = inflater.inflate(buf)) > 0){
            // The cap. A packet that inflates past it ends the connection.
            if(out.size() + n > limit){
                throw(new IOException("SSH zlib packet inflates past " + limit + " bytes, closing the connection."));
            }
            out.write(buf, 0, n);
        }
    }catch(DataFormatException e){
        throw(new IOException("Failed to uncompress.", e));
    }
    // All done.
    return(out.toByteArray());
}

}
