/*
 * Hooks both ways a connection can close, so that SSHSocket is told on a separate teardown which
 * session to end. The library's own close behaviour still runs afterwards.
 */
package branevik.server.ssh;

import com.maverick.nio.SocketConnection;

import branevik.handlers.Log;

/**
* Exists to find out when a connection ends, so SSHSocket can end the session that
* belongs to it.
*/
public class CrushSocketConnection extends SocketConnection{

public void closeConnection(){
    // For one connection this may be reached from both closeConnection and processCloseEvent, and
    // each call schedules its own teardown.
    ended();
    super.closeConnection();
}

public void processCloseEvent(){
    ended();
    super.processCloseEvent();
}

private void ended(){
    // Any failure here is only logged, so the super close call that follows still runs.
    try{
        String key = SSHSocket.directKey(getLocalPort(), getRemoteAddress(), getPort());
        Object channel = getSocketChannel();
        // Key and channel are read now, before the super call closes the connection;
        // the session itself is ended on a separate teardown.
        SSHSocket.startTeardown(new Runnable(){
            public void run(){
                SSHSocket.endSession(key, channel);
            }
        }, "SSH endSession:" + key);
    }catch(Throwable t){
        Log.log("SSH_SERVER", 1, t);
    }
}

}
