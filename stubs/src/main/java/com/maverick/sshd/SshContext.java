/*
 * Stand-in for the SSH server library (no registry serves it): the server's settings that the
 * plug-ins install themselves into: the channel factory, the channel limit, the key exchanges and
 * public key types on offer, the required authentications and the SFTP charset.
 */
package com.maverick.sshd;

import com.maverick.ssh.components.ComponentFactory;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.components.jce.server.*;

public class SshContext {
	ChannelFactory channelFactory = new DefaultChannelFactory();
	int channelLimit = 100;
	String[] requiredAuthentications = new String[0];
	String sftpCharsetEncoding = "UTF-8";
	final ComponentFactory keyExchanges = new ComponentFactory();
	final ComponentFactory publicKeys = new ComponentFactory();

	public SshContext() {
		keyExchanges.add("diffie-hellman-group-exchange-sha256", DiffieHellmanGroupExchangeSha256JCE.class);
		keyExchanges.add("diffie-hellman-group-exchange-sha1", DiffieHellmanGroupExchangeSha1JCE.class);
		keyExchanges.add("diffie-hellman-group1-sha1", DiffieHellmanGroup1Sha1JCE.class);
		keyExchanges.add("diffie-hellman-group14-sha1", DiffieHellmanGroup14Sha1JCE.class);
		keyExchanges.add("diffie-hellman-group14-sha256", DiffieHellmanGroup14Sha256JCE.class);
		keyExchanges.add("diffie-hellman-group15-sha512", DiffieHellmanGroup15Sha512JCE.class);
		keyExchanges.add("diffie-hellman-group16-sha512", DiffieHellmanGroup16Sha512JCE.class);
		keyExchanges.add("diffie-hellman-group17-sha512", DiffieHellmanGroup17Sha512JCE.class);
		keyExchanges.add("diffie-hellman-group18-sha512", DiffieHellmanGroup18Sha512JCE.class);
		keyExchanges.add("curve25519-sha256", Curve25519SHA256.class);
		keyExchanges.add("curve25519-sha256@libssh.org", Curve25519SHA256_at_libssh_dot_org.class);
		keyExchanges.add("ecdh-sha2-nistp256", DiffieHellmanEcdhNistp256.class);
		keyExchanges.add("ecdh-sha2-nistp384", DiffieHellmanEcdhNistp384.class);
		keyExchanges.add("ecdh-sha2-nistp521", DiffieHellmanEcdhNistp521.class);
		keyExchanges.add("rsa2048-sha256", Rsa2048SHA2KeyExchange.class);
		keyExchanges.add("rsa1024-sha1", Rsa1024SHA1KeyExchange.class);
		keyExchanges.add("mlkem768x25519-sha256", Mlkem768X25519SHA256.class);
		keyExchanges.add("sntrup761x25519-sha512", Sntrup761X25519SHA512DH.class);
		keyExchanges.add("sntrup761x25519-sha512@openssh.com", Sntrup761X25519SHA512DHatOpenSSHdotCOM.class);
		String[] keys = { "ssh-rsa", "rsa-sha2-256", "rsa-sha2-512", "ssh-ed25519", "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384", "ecdsa-sha2-nistp521", "x509v3-ssh-rsa", "x509v3-rsa2048-sha256", "x509v3-ecdsa-sha2-nistp256", "x509v3-ecdsa-sha2-nistp384", "x509v3-ecdsa-sha2-nistp521" };
		for(int x = 0; x < keys.length; x++) {
			publicKeys.add(keys[x], SshPublicKey.class);
		}
	}

	public ChannelFactory getChannelFactory() {
		return channelFactory;
	}

	public void setChannelFactory(ChannelFactory channelFactory) {
		this.channelFactory = channelFactory;
	}

	public int getChannelLimit() {
		return channelLimit;
	}

	public void setChannelLimit(int channelLimit) {
		this.channelLimit = channelLimit;
	}

	public String[] getRequiredAuthentications() {
		return requiredAuthentications;
	}

	public void setRequiredAuthentications(String[] requiredAuthentications) {
		this.requiredAuthentications = requiredAuthentications;
	}

	public String getSFTPCharsetEncoding() {
		return sftpCharsetEncoding;
	}

	public void setSFTPCharsetEncoding(String sftpCharsetEncoding) {
		this.sftpCharsetEncoding = sftpCharsetEncoding;
	}

	public ComponentFactory supportedKeyExchanges() {
		return keyExchanges;
	}

	public ComponentFactory supportedPublicKeys() {
		return publicKeys;
	}

	/**
	 * The host's side of opening a channel: the installed factory makes it, and the connection's
	 * channel limit is kept.
	 */
	public Channel openChannel(String type, Connection con) throws UnsupportedChannelException, com.maverick.sshd.platform.PermissionDeniedException {
		if(con.getActiveChannels().size() >= channelLimit) throw new com.maverick.sshd.platform.PermissionDeniedException("channel limit " + channelLimit + " reached");
		Channel channel = channelFactory.createChannel(type, con);
		con.opened(channel);
		return channel;
	}
}
