package branevik.handlers;

/**
 * The server's side of the job tasks' bridge. SecurityTokenService loads it by name through the
 * common class loader and calls updateRefreshToken when an identity provider hands back a new
 * refresh token: the new one is recorded under the configured one, so the next renewal sends it.
 */
public class TaskBridge {

	public TaskBridge() {
	}

	/** Records new_refresh_token as the latest of refresh_token (kept for this run of the server). */
	public void updateRefreshToken(String refresh_token, String new_refresh_token, String save) {
		com.branevik.client.Common.refresh_tokens.put(refresh_token, new_refresh_token);
	}
}
