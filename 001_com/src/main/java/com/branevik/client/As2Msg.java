package com.branevik.client;

import java.io.IOException;
import java.net.InetAddress;

import com.branevik.as2core.http.DestinationGuard;
import com.branevik.tunnel2.TunnelTarget;

/* AS2 message helpers of the client side. */
public class As2Msg {

	/**
	 * The address an asynchronous receipt (MDN) for url may be sent to: the host's address when
	 * none of its addresses is internal (loopback, private, link-local...), else IOException.
	 */
	public static InetAddress asyncMdnTarget(String url) throws IOException {
		return asyncMdnTarget(url, null);
	}

	/**
	 * As above, but with the partner's guard (null for none) the guard decides: the address it allows, else IOException.
	 */
	public static InetAddress asyncMdnTarget(String url, DestinationGuard guard) throws IOException {
		if (guard != null) {
			DestinationGuard.Decision d = guard.check(url);
			if (!d.allowed())
				throw new IOException("Async MDN target refused: " + d.reason());
			return d.address();
		}
		VRL u = new VRL(url);
		InetAddress addr = TunnelTarget.publicAddress(u.getHost());
		if (addr == null)
			throw new IOException("Async MDN target " + u.getHost() + " is not a public address.");
		return addr;
	}
}
