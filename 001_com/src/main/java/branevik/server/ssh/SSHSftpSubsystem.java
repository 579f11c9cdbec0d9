/*
 * Filters incoming SFTP messages before the base SftpSubsystem handles them, and install() sets a
 * channel factory that builds this subclass for SFTP sessions. In onMessageReceived, an
 * SSH_FXP_READ asking for more than 1 MiB is rewritten in place to ask for exactly 1 MiB. An
 * SSH_FXP_WRITE whose declared data length exceeds the bytes actually present gets a bad-message
 * status reply and is freed without reaching the base class. The first such write per subsystem
 * instance is logged to the server log and to the session's transfer log.
 */
package branevik.server.ssh;

import com.maverick.sshd.Connection;
import com.maverick.sshd.DefaultChannelFactory;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpSubsystem;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.UnsupportedChannelException;

import branevik.handlers.Log;
import branevik.handlers.SessionCrush;
import branevik.server.ServerSessionSSH;

import java.io.IOException;

public class SSHSftpSubsystem extends SftpSubsystem {
	static final int SSH_FXP_READ = 5;
	static final int max_read_length = 1024 * 1024;//1M
	static final int SSH_FXP_WRITE = 6;
	/**
	 * Status code sent back for a refused write.
	 */
	static final int SSH_FX_BAD_MESSAGE = 5;
  /**
   * An IOException from init is logged and turned into UnsupportedChannelException, so the channel
   * is not opened.
   */
  public static void install(SshContext ctx) {
    ctx.setChannelFactory(new DefaultChannelFactory() {
      protected SftpSubsystem createSftpSubsystem(SessionChannel session) throws UnsupportedChannelException {
        try{
          SftpSubsystem sftp = new SSHSftpSubsystem();
          sftp.init(session, session.getContext());
          return sftp;
        }catch(IOException e){Log.log("SSH_SERVER", 1, e);throw new UnsupportedChannelException();}
      }
    });
  }
  /**
   * Kept per subsystem instance, so each one logs at most one malformed write.
   */
  boolean bad_write_logged = false;
  /**
   * Messages too short for the expected layout pass unchanged, because both helpers return early
   * when the fields do not fit.
   */
  protected void onMessageReceived(byte[] msg) {
    if(msg != null && msg.length > 0) {
      int type = msg[0] & 0xff;// Java bytes are signed
      if(type == SSH_FXP_READ) capReadLength(msg, max_read_length);
      else if(type == SSH_FXP_WRITE && !writeLengthFits(msg)) { refuseWrite(msg); return; }
    }
    super.onMessageReceived(msg);
  }
  /**
   * Reaching here means writeLengthPos found the length field, so msg has at least 9 bytes and the
   * request id at offsets 1 to 4 is readable for the status reply. Any failure is logged, not
   * thrown, and finally frees the buffer.
   */
  void refuseWrite(byte[] msg) {
    try{
      if(!bad_write_logged) {
        bad_write_logged = true;
        Connection con = getConnection();
        String user = con==null ? "" : con.getUsername();
        String ip = con==null ? "" : con.getRemoteAddress();
        // If the connection's session id is found in the lookup, the session's user_ip value
        // replaces the connection's remote address in the log lines.
        SessionCrush thisSession = con==null ? null : (SessionCrush)ServerSessionSSH.sessionLookup.get(LegacySshConn.of(con).getSessionId());
        if(thisSession != null) ip = thisSession.uiSG("user_ip");
        String why = "SSH_FXP_WRITE data length "+ u32(msg, (int)writeLengthPos(msg)) +" is larger than the "+ msg.length +" byte message";
        if(thisSession != null) thisSession.add_log_formatted("550 STOR error:Malformed write refused: "+ why, "STOR");
        Log.log("SERVER", 0, "SFTP: "+ user +" from "+ ip +" sent a malformed write, refused ("+ why +"). Further ones on this session are refused without logging.");
      }
      sendStatusMessage((int)u32(msg, 1), SSH_FX_BAD_MESSAGE, "Malformed SSH_FXP_WRITE: the data length is larger than the message.");
    }catch(Throwable t){Log.log("SSH_SERVER", 1, t);}
    finally{ onFreeMessage(msg); }// the message is not passed on, so free it here
  }
  /**
   * Example: a handle length of 4 gives p = 9 + 4 + 8 = 21, so data starts at 25; a 30-byte
   * message holds 5 data bytes, and a declared length of 10 fails. When the field cannot be
   * located (p < 0), the message is passed on.
   */
  static boolean writeLengthFits(byte[] msg) {
    long p = writeLengthPos(msg);//offset of the uint32 length field
    return p < 0 ? true : u32(msg, (int)p) <= msg.length - (p + 4);
  }
  /**
   * Layout: type at byte 0, request id at 1 to 4, handle length at 5 to 8, then the handle, an
   * 8-byte offset and the uint32 data length. Using long keeps 9 plus a handle length near 2^32
   * from overflowing int, and -1 means the length field lies outside msg.
   */
  static long writeLengthPos(byte[] msg) {
    if(msg.length < 9) return -1;
    long p = 9 + u32(msg, 5) + 8;//after type, id, the handle string and the uint64 file offset
    return p+4 > msg.length ? -1 : p;
  }
  /**
   * Uses the same layout as writeLengthPos, and a larger read length is overwritten big-endian
   * with cap; for example 0x00400000 (4 MiB) becomes 0x00100000.
   */
  static void capReadLength(byte[] msg, int cap) {
    if(msg.length < 9) return;
    long len_pos = 9 + u32(msg, 5) + 8;//after type, id, the handle string and the uint64 file offset
    if(len_pos+4 > msg.length) return;
    int p = (int)len_pos;
    if(u32(msg, p) <= cap) return;
    msg[p] = (byte)(cap >>> 24); msg[p+1] = (byte)(cap >>> 16); msg[p+2] = (byte)(cap >>> 8); msg[p+3] = (byte)cap;
  }
  /**
   * Reads an unsigned big-endian 32-bit value; masking with 0xffL stops negative bytes from
   * sign-extending. Callers must ensure p+3 is inside b.
   */
  static long u32(byte[] b, int p) { return ((b[p] & 0xffL) << 24) | ((b[p+1] & 0xffL) << 16) | ((b[p+2] & 0xffL) << 8) | (b[p+3] & 0xffL); }
}
