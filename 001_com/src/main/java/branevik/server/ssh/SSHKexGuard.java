/*
 * Wraps the server's key exchange algorithms so that each exchange accepts its client init message
 * only once and, for group exchange, only one group request followed by one init. install()
 * re-registers every supported algorithm name with a subclass whose processMessage first asks its
 * own SSHKexGuard; if the guard says no, super.processMessage is skipped and the transport is
 * disconnected. Each guard keeps three flags for one key exchange object, and refused is sticky:
 * after one refusal every later message to that object is dropped. The three NIST ECDH wrappers
 * also route key pair generation, key agreement and secret computation through an SSHJdkEcdh
 * whenever its jdk() returns true.
 */
package branevik.server.ssh;

import com.maverick.ssh.SshException;
import com.maverick.sshd.AbstractServerTransport;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.TransportProtocol;
import com.maverick.sshd.components.jce.server.Curve25519SHA256;
import com.maverick.sshd.components.jce.server.Curve25519SHA256_at_libssh_dot_org;
import com.maverick.sshd.components.jce.server.DiffieHellmanEcdhNistp256;
import com.maverick.sshd.components.jce.server.DiffieHellmanEcdhNistp384;
import com.maverick.sshd.components.jce.server.DiffieHellmanEcdhNistp521;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup14Sha1JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup14Sha256JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup15Sha512JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup16Sha512JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup17Sha512JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup18Sha512JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroup1Sha1JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroupExchangeSha1JCE;
import com.maverick.sshd.components.jce.server.DiffieHellmanGroupExchangeSha256JCE;
import com.maverick.sshd.components.jce.server.Mlkem768X25519SHA256;
import com.maverick.sshd.components.jce.server.Rsa1024SHA1KeyExchange;
import com.maverick.sshd.components.jce.server.Rsa2048SHA2KeyExchange;
import com.maverick.sshd.components.jce.server.Sntrup761X25519SHA512DH;
import com.maverick.sshd.components.jce.server.Sntrup761X25519SHA512DHatOpenSSHdotCOM;

import branevik.handlers.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;

public class SSHKexGuard {
	/**
	 * SSH message numbers as read from the first payload byte; 30 is shared by KEXDH_INIT,
	 * KEX_ECDH_INIT and the old group request, so which meaning applies depends only on which
	 * guard method a wrapper calls.
	 */
	static final int SSH_MSG_KEXDH_INIT = 30;
	static final int SSH_MSG_KEX_ECDH_INIT = 30;
	static final int SSH_MSG_KEXRSA_SECRET = 31;
	static final int SSH_MSG_KEY_DH_GEX_REQUEST_OLD = 30;
	static final int SSH_MSG_KEY_DH_GEX_INIT = 32;
	static final int SSH_MSG_KEY_DH_GEX_REQUEST = 34;
	/**
	 * Algorithm names as offered in negotiation; the last three are wrapped only when the context
	 * already lists them.
	 */
	static final String CURVE25519_SHA256 = "curve25519-sha256";
	static final String CURVE25519_SHA256_LIBSSH = "curve25519-sha256@libssh.org";
	static final String ECDH_SHA2_NISTP256 = "ecdh-sha2-nistp256";
	static final String ECDH_SHA2_NISTP384 = "ecdh-sha2-nistp384";
	static final String ECDH_SHA2_NISTP521 = "ecdh-sha2-nistp521";
	static final String MLKEM768X25519_SHA256 = "mlkem768x25519-sha256";
	static final String SNTRUP761X25519_SHA512 = "sntrup761x25519-sha512";
	static final String SNTRUP761X25519_SHA512_OPENSSH = "sntrup761x25519-sha512@openssh.com";
	
	/**
	 * Per-exchange state: requested marks a counted group request, init_received a counted init
	 * (used by both allowGex and allowOnce), and refused that this exchange has already
	 * disconnected the client.
	 */
	boolean requested = false;
	boolean init_received = false;
	boolean refused = false;
	
	/**
	 * Each name is handled on its own, so the order does not matter, and a name the context does
	 * not support is left out rather than added.
	 */
	public static void install(SshContext ctx) {
		replace(ctx, "diffie-hellman-group-exchange-sha256", GexSha256.class);
		replace(ctx, "diffie-hellman-group-exchange-sha1", GexSha1.class);
		replace(ctx, "diffie-hellman-group1-sha1", Group1Sha1.class);
		replace(ctx, "diffie-hellman-group14-sha1", Group14Sha1.class);
		replace(ctx, "diffie-hellman-group14-sha256", Group14Sha256.class);
		replace(ctx, "diffie-hellman-group15-sha512", Group15Sha512.class);
		replace(ctx, "diffie-hellman-group16-sha512", Group16Sha512.class);
		replace(ctx, "diffie-hellman-group17-sha512", Group17Sha512.class);
		replace(ctx, "diffie-hellman-group18-sha512", Group18Sha512.class);
		replace(ctx, CURVE25519_SHA256, Curve25519Sha256.class);
		replace(ctx, CURVE25519_SHA256_LIBSSH, Curve25519Sha256LibSsh.class);
		replace(ctx, ECDH_SHA2_NISTP256, EcdhNistp256.class);
		replace(ctx, ECDH_SHA2_NISTP384, EcdhNistp384.class);
		replace(ctx, ECDH_SHA2_NISTP521, EcdhNistp521.class);
		replace(ctx, "rsa2048-sha256", Rsa2048Sha256.class);
		replace(ctx, "rsa1024-sha1", Rsa1024Sha1.class);
		if(ctx.supportedKeyExchanges().contains(MLKEM768X25519_SHA256)) replace(ctx, MLKEM768X25519_SHA256, Mlkem768X25519Sha256.class);
		if(ctx.supportedKeyExchanges().contains(SNTRUP761X25519_SHA512)) replace(ctx, SNTRUP761X25519_SHA512, Sntrup761X25519Sha512.class);
		if(ctx.supportedKeyExchanges().contains(SNTRUP761X25519_SHA512_OPENSSH)) replace(ctx, SNTRUP761X25519_SHA512_OPENSSH, Sntrup761X25519Sha512OpenSsh.class);
	}
	/**
	 * Adds the guarded class under the same algorithm name, but only when that name is already in
	 * the supported list; an unsupported name is skipped without notice.
	 */
	static void replace(SshContext ctx, String name, Class guarded) {
		if(ctx.supportedKeyExchanges().contains(name)) ctx.supportedKeyExchanges().add(name, guarded);
	}
	
	/**
	 * Returns true to let the message through to the library, false when it must be dropped.
	 * Example: request 34 sets requested, init 32 sets init_received, and a second 32 is refused;
	 * a 32 arriving first is refused because no request was seen. Types other than 30, 32 and 34
	 * pass unless the exchange was already refused.
	 */
	boolean allowGex(byte[] msg, boolean guess_pending, AbstractServerTransport transport) {
		// Once refused, every later message to this exchange is swallowed, so nothing more is
		// processed after the disconnect.
		if(refused) return false;
		// Without a type byte there is nothing to classify, so the library gets to handle it.
		if(msg==null || msg.length == 0) return true;
		int type = msg[0] & 0xff;//0 to 255 only
		// Type 30 counts as the old-style request here, so in a group exchange a type-30 message
		// is never counted as an init.
		if(type == SSH_MSG_KEY_DH_GEX_REQUEST || type == SSH_MSG_KEY_DH_GEX_REQUEST_OLD) {
			if(guess_pending) return true; // a pending guessed packet is not counted
			if(requested) return refuse("a second SSH_MSG_KEY_DH_GEX_REQUEST", type, transport);
			requested = true;
		} else if(type == SSH_MSG_KEY_DH_GEX_INIT) {
			// Unlike a request, an init is counted even while a guessed packet is pending.
			if(!requested) return refuse("SSH_MSG_KEY_DH_GEX_INIT before any group request", type, transport);
			if(init_received) return refuse("a second SSH_MSG_KEY_DH_GEX_INIT", type, transport);
			init_received = true;
		}
		return true;
	}
	
	/**
	 * For fixed-group Diffie-Hellman exchanges, only the first counted type-30 message is
	 * accepted.
	 */
	boolean allowInit(byte[] msg, boolean guess_pending, AbstractServerTransport transport) {
		return allowOnce(msg, SSH_MSG_KEXDH_INIT, "SSH_MSG_KEXDH_INIT", guess_pending, transport);
	}
	
	/**
	 * counted_type may pass once, and later copies are refused and logged under counted_name.
	 * Other types, and counted ones arriving while a guessed first packet will not be used, pass
	 * without touching init_received. Example: with counted_type 31, two messages of type 31 give
	 * true, then a disconnect and false.
	 */
	boolean allowOnce(byte[] msg, int counted_type, String counted_name, boolean guess_pending, AbstractServerTransport transport) {
		if(refused) return false;
		if(msg==null || msg.length == 0) return true;
		int type = msg[0] & 0xff;
		if(type != counted_type || guess_pending) return true;
		if(init_received) return refuse("a second "+ counted_name, type, transport);
		init_received = true;
		return true;
	}
	
	/**
	 * Sets refused first, logs the client's identification string when the transport exposes one,
	 * and disconnects with reason code 2, the SSH protocol-error code. It always returns false, so
	 * callers can return its result directly.
	 */
	boolean refuse(String problem, int type, AbstractServerTransport transport) {
		refused = true;
		String client = "";
		// Other transport types leave client empty, and the log line then has no identification in
		// parentheses.
		if(transport instanceof TransportProtocol) client = " (" + ((TransportProtocol)transport).getRemoteIdentification() + ")";
		Log.log("SERVER", 0, "SFTP: the client"+client+" sent "+ problem +" in one key exchange, disconnecting.");
		transport.disconnect(2, "Unexpected key exchange message " + type);
		return false;
	}
	// wrappers installed by install() above:
  public static class GexSha256 extends DiffieHellmanGroupExchangeSha256JCE {
    /**
     * Each key exchange object gets a new guard, so counts never carry over between two such
     * objects.
     */
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowGex(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  /**
   * Same check as GexSha256, applied to the SHA-1 group exchange.
   */
  public static class GexSha1 extends DiffieHellmanGroupExchangeSha1JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowGex(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  /**
   * The fixed-group wrappers, from here through Group18Sha512, accept a single type-30 init
   * through allowInit, and a guessed one the library will not use is not counted.
   */
  public static class Group1Sha1 extends DiffieHellmanGroup1Sha1JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Group14Sha1 extends DiffieHellmanGroup14Sha1JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Group14Sha256 extends DiffieHellmanGroup14Sha256JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Group15Sha512 extends DiffieHellmanGroup15Sha512JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Group16Sha512 extends DiffieHellmanGroup16Sha512JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Group17Sha512 extends DiffieHellmanGroup17Sha512JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Group18Sha512 extends DiffieHellmanGroup18Sha512JCE {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowInit(msg, firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  /**
   * The Curve25519 wrappers count the type-30 ECDH init once.
   */
  public static class Curve25519Sha256 extends Curve25519SHA256 {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Curve25519Sha256LibSsh extends Curve25519SHA256_at_libssh_dot_org {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  /**
   * Besides the guard, each of the three overridden hooks calls ec.jdk() and either uses the
   * SSHJdkEcdh built for secp256r1 or falls back to the superclass; the choice is made again on
   * every call.
   */
  public static class EcdhNistp256 extends DiffieHellmanEcdhNistp256 {
    final SSHKexGuard guard = new SSHKexGuard();
    final SSHJdkEcdh ec = new SSHJdkEcdh("secp256r1");
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
    protected KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
      return ec.jdk() ? ec.keyPairGenerator() : super.getKeyPairGenerator();
    }
    protected KeyAgreement getKeyAgreement() throws NoSuchAlgorithmException {
      return ec.jdk() ? ec.keyAgreement() : super.getKeyAgreement();
    }
    /**
     * On the JDK path the secret is computed by the SSHJdkEcdh from the superclass field Q_C.
     */
    protected byte[] generateSecret() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
      return ec.jdk() ? ec.secret(Q_C) : super.generateSecret();
    }
  }
  /**
   * Same as EcdhNistp256, but with the SSHJdkEcdh built for secp384r1.
   */
  public static class EcdhNistp384 extends DiffieHellmanEcdhNistp384 {
    final SSHKexGuard guard = new SSHKexGuard();
    final SSHJdkEcdh ec = new SSHJdkEcdh("secp384r1");
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
    protected KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
      return ec.jdk() ? ec.keyPairGenerator() : super.getKeyPairGenerator();
    }
    protected KeyAgreement getKeyAgreement() throws NoSuchAlgorithmException {
      return ec.jdk() ? ec.keyAgreement() : super.getKeyAgreement();
    }
    protected byte[] generateSecret() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
      return ec.jdk() ? ec.secret(Q_C) : super.generateSecret();
    }
  }
  /**
   * Same as EcdhNistp256, but with the SSHJdkEcdh built for secp521r1.
   */
  public static class EcdhNistp521 extends DiffieHellmanEcdhNistp521 {
    final SSHKexGuard guard = new SSHKexGuard();
    final SSHJdkEcdh ec = new SSHJdkEcdh("secp521r1");
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
    protected KeyPairGenerator getKeyPairGenerator() throws NoSuchAlgorithmException {
      return ec.jdk() ? ec.keyPairGenerator() : super.getKeyPairGenerator();
    }
    protected KeyAgreement getKeyAgreement() throws NoSuchAlgorithmException {
      return ec.jdk() ? ec.keyAgreement() : super.getKeyAgreement();
    }
    protected byte[] generateSecret() throws InvalidKeyException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, IOException {
      return ec.jdk() ? ec.secret(Q_C) : super.generateSecret();
    }
  }
  /**
   * The hybrid exchanges reuse init number 30 and exist only if install found their names
   * supported.
   */
  public static class Mlkem768X25519Sha256 extends Mlkem768X25519SHA256 {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Sntrup761X25519Sha512 extends Sntrup761X25519SHA512DH {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  public static class Sntrup761X25519Sha512OpenSsh extends Sntrup761X25519SHA512DHatOpenSSHdotCOM {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEX_ECDH_INIT, "SSH_MSG_KEX_ECDH_INIT", firstPacketFollows && !useFirstPacket, transport)) return true;
      return super.processMessage(msg);
    }
  }
  /**
   * The RSA key exchanges count the client secret message 31; false is passed for the guess flag,
   * so every type-31 message is counted.
   */
  public static class Rsa2048Sha256 extends Rsa2048SHA2KeyExchange {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEXRSA_SECRET, "SSH_MSG_KEXRSA_SECRET", false, transport)) return true;
      return super.processMessage(msg);
    }
  }
  /**
   * Same single-secret check as Rsa2048Sha256.
   */
  public static class Rsa1024Sha1 extends Rsa1024SHA1KeyExchange {
    final SSHKexGuard guard = new SSHKexGuard();
    public boolean processMessage(byte[] msg) throws SshException, IOException {
      if(!guard.allowOnce(msg, SSH_MSG_KEXRSA_SECRET, "SSH_MSG_KEXRSA_SECRET", false, transport)) return true;
      return super.processMessage(msg);
    }
  }
}
