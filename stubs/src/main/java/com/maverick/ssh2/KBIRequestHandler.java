/*
 * Replacement for the SSH client library (no registry serves it), handing on to the served
 * Apache MINA SSHD client: answers the server's
 * keyboard-interactive prompts; false refuses the exchange.
 */
package com.maverick.ssh2;

public interface KBIRequestHandler {
	boolean showPrompts(String name, String instruction, KBIPrompt[] prompts);
}
