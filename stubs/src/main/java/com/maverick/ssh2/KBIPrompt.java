/*
 * Stand-in for the SSH library's keyboard-interactive prompt (no registry serves it), used by
 * the server stand-in and by the SSH client replacement: the prompt text, whether the answer is
 * echoed, and the answer once given.
 */
package com.maverick.ssh2;

public class KBIPrompt {
	String prompt;
	boolean echo;
	String response;

	public KBIPrompt(String prompt, boolean echo) {
		this.prompt = prompt;
		this.echo = echo;
	}

	public String getPrompt() {
		return prompt;
	}

	public boolean echo() {
		return echo;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
