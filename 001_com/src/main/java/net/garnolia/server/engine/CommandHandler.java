package net.garnolia.server.engine;

import java.io.IOException;

import net.garnolia.client.smb2.Smb2Request;
import net.garnolia.client.smb2.Smb2Response;

/**
 * Handles one SMB2 command. A handler returns the fully-initialized response, or throws
 * {@link net.garnolia.server.SmbServerException} to fail with an explicit status.
 */
public interface CommandHandler {
	Smb2Response handle(ServerContext ctx, Smb2Request req) throws IOException;
}
