/*
 * Wraps a Maverick public key for the SshKeyView interface, and checks a stored key text against
 * it by comparing fingerprints.
 */
package branevik.server.ssh;

import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFileFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class LegacySshKeyView implements SshKeyView{

SshPublicKey key = null;

public LegacySshKeyView(SshPublicKey key){
    this.key = key;
}

public String getFingerprint() throws Exception{
    return (key.getFingerprint());
}

public String getAlgorithm(){
    return (key.getAlgorithm());
}

public byte[] getEncoded() throws Exception{
    return (key.getEncoded());
}

public boolean matches(String stored_key) throws Exception{
    // The stored text is read with the platform's default charset. A parse failure is thrown to
    // the caller, and the stream is closed either way.
    InputStream in = new ByteArrayInputStream(stored_key.getBytes());
    try{
        return(SshPublicKeyFileFactory.parse(in).toPublicKey().getFingerprint().equals(key.getFingerprint()));
    }finally{
        in.close();
    }
}

public Object raw(){
    return(key);
}

}
