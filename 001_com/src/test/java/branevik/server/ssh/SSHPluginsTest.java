package branevik.server.ssh;

import static org.junit.jupiter.api.Assertions.*;

import com.branevik.utils.zlib.maverick.ZLibCompression;
import com.maverick.ssh.compression.SshCompression;
import com.maverick.nio.SocketConnection;
import com.maverick.sshd.Channel;
import com.maverick.sshd.Connection;
import com.maverick.sshd.SessionChannel;
import com.maverick.sshd.SftpSubsystem;
import com.maverick.sshd.SshContext;
import com.maverick.sshd.platform.PermissionDeniedException;
import com.maverick.sshd.TransportProtocol;
import com.maverick.sshd.components.SshKeyExchangeServer;
import com.maverick.sshd.components.jce.server.DiffieHellmanEcdh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Properties;
import java.util.Arrays;

import javax.crypto.KeyAgreement;

import org.junit.jupiter.api.Test;

/**
 * The SSH plug-ins installed on the SSH host stand-in's context, which hands them messages as the
 * host would.
 */
public class SSHPluginsTest {

	static SshKeyExchangeServer kex(SshContext ctx, String name, TransportProtocol t, boolean guessFollows, boolean guessUsed) throws Exception {
		SshKeyExchangeServer k = (SshKeyExchangeServer)ctx.supportedKeyExchanges().getInstance(name);
		k.init(t, guessFollows, guessUsed);
		return k;
	}

	@Test
	public void kexGuardRefusesRepeatedOrOutOfOrderMessages() throws Exception {
		SshContext ctx = new SshContext();
		SSHKexGuard.install(ctx);
		// group exchange: request then init is allowed, a second init disconnects
		TransportProtocol t = new TransportProtocol(null, "SSH-2.0-test");
		SshKeyExchangeServer gex = kex(ctx, "diffie-hellman-group-exchange-sha256", t, false, true);
		assertTrue(gex instanceof SSHKexGuard.GexSha256);
		assertTrue(gex.processMessage(new byte[] { 34 }));
		assertTrue(gex.processMessage(new byte[] { 32 }));
		assertTrue(t.isConnected());
		assertTrue(gex.processMessage(new byte[] { 32 }));
		assertEquals(2, gex.taken.size());
		assertFalse(t.isConnected());
		assertTrue(t.getDisconnectMessage().contains("32"));
		// an init before any group request is refused at once
		t = new TransportProtocol(null, "SSH-2.0-test");
		gex = kex(ctx, "diffie-hellman-group-exchange-sha1", t, false, true);
		gex.processMessage(new byte[] { 32 });
		assertEquals(0, gex.taken.size());
		assertFalse(t.isConnected());
		// a wrongly guessed first packet is not counted, the real init that follows is taken
		t = new TransportProtocol(null, "SSH-2.0-test");
		SshKeyExchangeServer g14 = kex(ctx, "diffie-hellman-group14-sha256", t, true, false);
		g14.processMessage(new byte[] { 30 });
		g14.processMessage(new byte[] { 30 });
		assertTrue(t.isConnected());
		assertEquals(2, g14.taken.size());
		// without a pending guess the second init is refused
		t = new TransportProtocol(null, "SSH-2.0-test");
		SshKeyExchangeServer rsa = kex(ctx, "rsa2048-sha256", t, false, true);
		rsa.processMessage(new byte[] { 31 });
		rsa.processMessage(new byte[] { 31 });
		assertEquals(1, rsa.taken.size());
		assertFalse(t.isConnected());
	}

	@Test
	public void guardedEcdhAgreesWithTheClientAndChecksThePoint() throws Exception {
		SshContext ctx = new SshContext();
		SSHKexGuard.install(ctx);
		TransportProtocol t = new TransportProtocol(null, "SSH-2.0-test");
		DiffieHellmanEcdh ecdh = (DiffieHellmanEcdh)kex(ctx, "ecdh-sha2-nistp256", t, false, true);
		assertTrue(ecdh instanceof SSHKexGuard.EcdhNistp256);
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair client = kpg.generateKeyPair();
		ECPoint w = ((ECPublicKey)client.getPublic()).getW();
		byte[] q_c = new byte[65];
		q_c[0] = 4;
		put(w.getAffineX(), q_c, 1);
		put(w.getAffineY(), q_c, 33);
		assertTrue(ecdh.processMessage(init(q_c)));
		// the client's side of the agreement, from the server's point
		byte[] q_s = ecdh.getQ_S();
		ECPoint sw = new ECPoint(new BigInteger(1, Arrays.copyOfRange(q_s, 1, 33)), new BigInteger(1, Arrays.copyOfRange(q_s, 33, 65)));
		KeyAgreement ka = KeyAgreement.getInstance("ECDH");
		ka.init(client.getPrivate());
		ka.doPhase(KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(sw, ((ECPublicKey)client.getPublic()).getParams())), true);
		assertArrayEquals(ka.generateSecret(), ecdh.secret);
		// a second init in the same exchange disconnects
		ecdh.processMessage(init(q_c));
		assertFalse(t.isConnected());
		// a point off the curve is refused
		DiffieHellmanEcdh other = (DiffieHellmanEcdh)kex(ctx, "ecdh-sha2-nistp256", new TransportProtocol(null, "SSH-2.0-test"), false, true);
		q_c[64] ^= 1;
		assertThrows(Exception.class, () -> other.processMessage(init(q_c)));
	}

	static void put(BigInteger v, byte[] to, int at) {
		byte[] b = v.toByteArray();
		int skip = b.length > 32 ? b.length - 32 : 0;
		System.arraycopy(b, skip, to, at + 32 - (b.length - skip), b.length - skip);
	}

	static byte[] init(byte[] q_c) {
		return ByteBuffer.allocate(5 + q_c.length).put((byte)30).putInt(q_c.length).put(q_c).array();
	}

	@Test
	public void x509KeyGuardDropsOnlyX509KeyTypes() throws Exception {
		SshContext ctx = new SshContext();
		SSHX509KeyGuard.install(ctx);
		String[] left = ctx.supportedPublicKeys().list();
		for(int x = 0; x < left.length; x++) assertFalse(left[x].startsWith("x509v3-"), left[x]);
		assertTrue(ctx.supportedPublicKeys().contains("ssh-rsa"));
		assertTrue(ctx.supportedPublicKeys().contains("ssh-ed25519"));
	}

	@Test
	public void zlibCompressionKeepsItsStreamAndCapsInflation() throws Exception {
		SshCompression[][] pairs = { { new ZLibCompression(), new ZLibCompression() }, { new BoundedZLibCompression(), new BoundedZLibCompression() } };
		byte[] packet = "SSH_FXP_WRITE some file data, repeated ".repeat(50).getBytes("UTF-8");
		for(int p = 0; p < pairs.length; p++) {
			pairs[p][0].init(SshCompression.DEFLATER, 6);
			pairs[p][1].init(SshCompression.INFLATER, 6);
			for(int x = 0; x < 3; x++) {
				byte[] z = pairs[p][0].compress(packet, 0, packet.length);
				assertTrue(z.length < packet.length);
				assertArrayEquals(packet, pairs[p][1].uncompress(z, 0, z.length));
			}
		}
		// one small packet that inflates past the cap ends the connection
		BoundedZLibCompression out = new BoundedZLibCompression(), in = new BoundedZLibCompression();
		out.init(SshCompression.DEFLATER, 9);
		in.init(SshCompression.INFLATER, 9);
		byte[] bomb = new byte[BoundedZLibCompression.max_uncompressed + 1];
		byte[] z = out.compress(bomb, 0, bomb.length);
		assertTrue(z.length < 2048);
		assertThrows(IOException.class, () -> in.uncompress(z, 0, z.length));
	}

	@Test
	public void channelLimitsAndSftpSubsystemRefuseAndAllow() throws Exception {
		SshContext ctx = new SshContext();
		SSHSftpSubsystem.install(ctx);
		Properties server_item = new Properties();
		server_item.put("port", "2222");
		server_item.put("max_channels", "2");
		server_item.put("max_tunnel_channels", "0");
		SSHChannelLimits.install(ctx, server_item);
		try(ServerSocketChannel listener = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0)); SocketChannel client = SocketChannel.open(listener.getLocalAddress())) {
			SocketConnection socket = new SocketConnection();
			socket.init(listener.accept());
			Connection con = new Connection(ctx, new TransportProtocol(socket, "SSH-2.0-test"), "demo");
			// two session channels, not a third until one closes; no tunnels at all
			SessionChannel session = (SessionChannel)ctx.openChannel("session", con);
			Channel second = ctx.openChannel("session", con);
			assertThrows(PermissionDeniedException.class, () -> ctx.openChannel("session", con));
			assertThrows(PermissionDeniedException.class, () -> ctx.openChannel("direct-tcpip", con));
			second.close();
			ctx.openChannel("session", con);
			// the sftp subsystem comes through the limits' factory
			SftpSubsystem sftp = (SftpSubsystem)session.startSubsystem("sftp");
			assertTrue(sftp instanceof SSHSftpSubsystem);
			// a read of more than 1M is cut to 1M
			sftp.receive(ByteBuffer.allocate(25).put((byte)5).putInt(7).putInt(4).putInt(1).putLong(0).putInt(8 * 1024 * 1024).array());
			assertEquals(1024 * 1024, ByteBuffer.wrap((byte[])sftp.taken.lastElement()).getInt(21));
			// a write whose length runs past the message is refused with a bad-message status
			sftp.receive(ByteBuffer.allocate(28).put((byte)6).putInt(8).putInt(4).putInt(1).putLong(0).putInt(100).put(new byte[3]).array());
			assertEquals(1, sftp.taken.size());
			ByteBuffer status = ByteBuffer.wrap((byte[])session.sent.lastElement());
			assertEquals(101, status.get());
			assertEquals(8, status.getInt());
			assertEquals(5, status.getInt());
			// a whole write is taken
			sftp.receive(ByteBuffer.allocate(28).put((byte)6).putInt(9).putInt(4).putInt(1).putLong(0).putInt(3).put(new byte[3]).array());
			assertEquals(2, sftp.taken.size());
		}
	}
}
