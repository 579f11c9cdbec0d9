/*
 * Adapts a Maverick sshd Connection to the SshConn interface, mostly by passing each call straight
 * through. of caches one adapter per connection in the connection's own property map, so repeated
 * lookups return the same wrapper. A few calls reach deeper: getChannel walks down to the socket
 * channel, and the required-authentications and SFTP charset calls go through the connection's
 * context.
 */
package branevik.server.ssh;

import com.maverick.sshd.Connection;

public class LegacySshConn implements SshConn{

Connection conn = null;

LegacySshConn(Connection conn){
    this.conn = conn;
}

public static SshConn of(Connection conn){
    // A null connection gives null, not an adapter.
    if(conn==null) return(null);
    // One adapter per connection, kept as a property on the connection itself.
    Object o = conn.getProperty("crush_sshconn");
    // A second call for the same connection finds the stored adapter and returns it.
    if(o instanceof LegacySshConn) return((LegacySshConn)o);
    LegacySshConn w = new LegacySshConn(conn);
    conn.setProperty("crush_sshconn", w);
    return(w);
}

public String getSessionId(){
    return(conn.getSessionId());
}

public String getUsername(){
    return(conn.getUsername());
}

public int getLocalPort(){
    return(conn.getLocalPort());
}

public int getRemotePort(){
    return(conn.getRemotePort());
}

public String getRemoteIP(){
    // SSHSocket.ip turns the socket address into the IP string.
    return(SSHSocket.ip(conn.getRemoteSocketAddress()));
}

public Object getChannel(){
    try{
        return(conn.getTransport().getSocketConnection().getSocketChannel());
    }catch(Exception e){
        // No transport or socket to read it from.
        return(null);
    }
}

public String getRemoteIdentification(){
    return(conn.getRemoteIdentification());
}

public String getCipherCS(){
    return(conn.getCipherCS());
}

public String getCipherSC(){
    return(conn.getCipherSC());
}

public String getMacCS(){
    return(conn.getMacCS());
}

public String getMacSC(){
    return(conn.getMacSC());
}

public String getKeyExchangeInUse(){
    // The library's own spelling.
    return(conn.getKeyEchangeInUse());
}

public String getHostKeyInUse(){
    return(conn.getHostKeyInUse());
}

public Object getProperty(String key){
    return(conn.getProperty(key));
}

public void setProperty(String key, Object value){
    conn.setProperty(key, value);
}

public boolean containsProperty(String key){
    return(conn.containsProperty(key));
}

public boolean isDisconnected(){
    return(conn.isDisconnected());
}

public void disconnect(String reason){
    conn.disconnect(reason);
}

public String[] getDefaultRequiredAuthentications(){
    return(conn.getContext().getRequiredAuthentications());
}

public void setSftpCharset(String encoding){
    conn.getContext().setSFTPCharsetEncoding(encoding);
}

/**
 * Returns the wrapped Connection itself, for code that works with the library type directly.
 */
public Object raw(){
    return(conn);
}

}
