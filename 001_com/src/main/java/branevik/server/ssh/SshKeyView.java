package branevik.server.ssh;

/**
 * A neutral view of an SSH public key (user-authorized or host key), independent of which engine is
 * in use.
 */
public interface SshKeyView {
	String getFingerprint() throws Exception;

	String getAlgorithm();

	byte[] getEncoded() throws Exception;

	boolean matches(String encodedBase64) throws Exception;

	Object raw();
}
