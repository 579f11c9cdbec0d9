package branevik.server.ssh;

import java.io.IOException;
import java.nio.channels.SocketChannel;

/**
 * Engine-neutral SSH/SFTP server.
 */
public interface SshServerEngine {
	int getLocalSSHPort();

	boolean startup() throws IOException;

	void stop();

	/**
	 * Hand off an already-accepted client socket to the engine.
	 */
	void registerDirect(SocketChannel localChannel) throws IOException;

	boolean directAvailable();

	void closeDirect(SocketChannel channel);

	boolean getSocketOptionKeepAlive();

	boolean getSocketOptionTcpNoDelay();
}
