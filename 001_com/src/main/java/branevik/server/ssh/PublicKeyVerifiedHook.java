/*
 * Wraps another signature verifier and passes its verdict through SSHAuthCore.afterSignature,
 * whose return value becomes the final answer.
 */
package branevik.server.ssh;

import com.maverick.ssh.SshException;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.sshd.PublicKeyAuthenticationVerifier;

/*
* forces a call to SSHAuthCore's afterSignature() after publickey verification.
*/
public class PublicKeyVerifiedHook implements PublicKeyAuthenticationVerifier {
	PublicKeyAuthenticationVerifier delegate = null;

	public PublicKeyVerifiedHook(PublicKeyAuthenticationVerifier delegate) {
		this.delegate = delegate;
	}


	public boolean verifySignature(SshPublicKey pk, byte[] sig, byte[] msg) throws SshException {
		boolean ok = false;
		try {
			ok = delegate.verifySignature(pk, sig, msg);
		} finally {
			ok = SSHAuthCore.afterSignature(ok);
		}
		return ok;
	}
}
