package net.garnolia.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Running counters for an {@link SmbServer} — connections, sessions, open trees,
 * open handles, request and error counts, bytes each way, and the failure
 * counters an operator actually watches: authentication failures, signature
 * failures, protocol violations.
 *
 * <p>Every counter is an {@link AtomicLong}: the hot path increments without a
 * lock, and a snapshot may be a hair behind a change in flight.
 */
public final class SmbServerStats {
	private final AtomicLong connectionsAccepted = new AtomicLong();
	private final AtomicLong connectionsRefused = new AtomicLong();
	private final AtomicLong connectionsClosed = new AtomicLong();
	private final AtomicLong activeConnections = new AtomicLong();
	private final AtomicLong peakConnections = new AtomicLong();
	private final AtomicLong sessionsStarted = new AtomicLong();
	private final AtomicLong sessionsEstablished = new AtomicLong();
	private final AtomicLong sessionsClosed = new AtomicLong();
	private final AtomicLong activeSessions = new AtomicLong();
	private final AtomicLong authFailures = new AtomicLong();
	private final AtomicLong guestLogons = new AtomicLong();
	private final AtomicLong anonymousLogons = new AtomicLong();
	private final AtomicLong treesConnected = new AtomicLong();
	private final AtomicLong treesDisconnected = new AtomicLong();
	private final AtomicLong handlesOpened = new AtomicLong();
	private final AtomicLong handlesClosed = new AtomicLong();
	private final AtomicLong openHandles = new AtomicLong();
	private final AtomicLong requestsHandled = new AtomicLong();
	private final AtomicLong errorsReturned = new AtomicLong();
	private final AtomicLong requestsEncrypted = new AtomicLong();
	private final AtomicLong responsesEncrypted = new AtomicLong();
	private final AtomicLong requestsSigned = new AtomicLong();
	private final AtomicLong bytesReceived = new AtomicLong();
	private final AtomicLong bytesSent = new AtomicLong();
	private final AtomicLong signatureFailures = new AtomicLong();
	private final AtomicLong protocolViolations = new AtomicLong();
	private final AtomicLong smb1Negotiates = new AtomicLong();
	private final AtomicLong compoundedRequests = new AtomicLong();

	/**
	 * Records an accepted connection and raises the peak-concurrency high-water
	 * mark if this connection is the latest peak.
	 */
	public void connectionAccepted() {
		connectionsAccepted.incrementAndGet();
		long now = activeConnections.incrementAndGet();
		peakConnections.accumulateAndGet(now, Math::max);
	}

	/** Records a refused connection. */
	public void connectionRefused() {
		connectionsRefused.incrementAndGet();
	}

	/** Records a connection that has fully closed. */
	public void connectionClosed() {
		connectionsClosed.incrementAndGet();
		activeConnections.decrementAndGet();
	}

	/** Records a session that has started. */
	public void sessionStarted() {
		sessionsStarted.incrementAndGet();
		activeSessions.incrementAndGet();
	}

	/** Records a session fully established after authentication. */
	public void sessionEstablished() {
		sessionsEstablished.incrementAndGet();
	}

	/** Records a session that has closed. */
	public void sessionClosed() {
		sessionsClosed.incrementAndGet();
		activeSessions.decrementAndGet();
	}

	/** Records a failed authentication. */
	public void authFailed() {
		authFailures.incrementAndGet();
	}

	/** Records a guest logon. */
	public void guestLogon() {
		guestLogons.incrementAndGet();
	}

	/** Records an anonymous logon. */
	public void anonymousLogon() {
		anonymousLogons.incrementAndGet();
	}

	/** Records a tree connect. */
	public void treeConnected() {
		treesConnected.incrementAndGet();
	}

	/** Records a tree disconnect. */
	public void treeDisconnected() {
		treesDisconnected.incrementAndGet();
	}

	/** Records a handle that was opened. */
	public void handleOpened() {
		handlesOpened.incrementAndGet();
		openHandles.incrementAndGet();
	}

	/** Records a handle that was closed. */
	public void handleClosed() {
		handlesClosed.incrementAndGet();
		openHandles.decrementAndGet();
	}

	/** Records a request handled. */
	public void requestHandled() {
		requestsHandled.incrementAndGet();
	}

	/** Records a non-success NTSTATUS returned. */
	public void errorReturned() {
		errorsReturned.incrementAndGet();
	}

	/** Records an inbound request that arrived encrypted. */
	public void requestEncrypted() {
		requestsEncrypted.incrementAndGet();
	}

	/** Records a response sent back encrypted. */
	public void responseEncrypted() {
		responsesEncrypted.incrementAndGet();
	}

	/** Records an inbound request that verified signed. */
	public void requestSigned() {
		requestsSigned.incrementAndGet();
	}

	/** Adds the wire bytes of an inbound frame. */
	public void bytesReceived(long bytes) {
		bytesReceived.addAndGet(bytes);
	}

	/** Adds the wire bytes of an outbound frame. */
	public void bytesSent(long bytes) {
		bytesSent.addAndGet(bytes);
	}

	/** Records a signature check that failed. */
	public void signatureFailed() {
		signatureFailures.incrementAndGet();
	}

	/** Records a dialect or framing rule the peer broke. */
	public void protocolViolation() {
		protocolViolations.incrementAndGet();
	}

	/** Records an SMB 1 negotiate. */
	public void smb1Negotiate() {
		smb1Negotiates.incrementAndGet();
	}

	/** Records a request that arrived as a compound chain. */
	public void compoundedRequest() {
		compoundedRequests.incrementAndGet();
	}

	/** The connections accepted so far. */
	public long connectionsAccepted() {
		return connectionsAccepted.get();
	}

	/** The connections refused. */
	public long connectionsRefused() {
		return connectionsRefused.get();
	}

	/** The connections that have closed. */
	public long connectionsClosed() {
		return connectionsClosed.get();
	}

	/** The connections open right now. */
	public long activeConnections() {
		return activeConnections.get();
	}

	/** The highest number of concurrent connections seen. */
	public long peakConnections() {
		return peakConnections.get();
	}

	/** The sessions that have started. */
	public long sessionsStarted() {
		return sessionsStarted.get();
	}

	/** The sessions fully established after authentication. */
	public long sessionsEstablished() {
		return sessionsEstablished.get();
	}

	/** The sessions that have closed. */
	public long sessionsClosed() {
		return sessionsClosed.get();
	}

	/** The sessions open right now. */
	public long activeSessions() {
		return activeSessions.get();
	}

	/** The failed authentications. */
	public long authFailures() {
		return authFailures.get();
	}

	/** The guest logons. */
	public long guestLogons() {
		return guestLogons.get();
	}

	/** The anonymous logons. */
	public long anonymousLogons() {
		return anonymousLogons.get();
	}

	/** The tree connects. */
	public long treesConnected() {
		return treesConnected.get();
	}

	/** The tree disconnects. */
	public long treesDisconnected() {
		return treesDisconnected.get();
	}

	/** The handles opened. */
	public long handlesOpened() {
		return handlesOpened.get();
	}

	/** The handles closed. */
	public long handlesClosed() {
		return handlesClosed.get();
	}

	/** The handles open right now. */
	public long openHandles() {
		return openHandles.get();
	}

	/** The requests handled. */
	public long requestsHandled() {
		return requestsHandled.get();
	}

	/** The non-success NTSTATUS responses returned. */
	public long errorsReturned() {
		return errorsReturned.get();
	}

	/** The inbound requests that arrived encrypted. */
	public long requestsEncrypted() {
		return requestsEncrypted.get();
	}

	/** The responses sent back encrypted. */
	public long responsesEncrypted() {
		return responsesEncrypted.get();
	}

	/** The inbound requests that verified signed. */
	public long requestsSigned() {
		return requestsSigned.get();
	}

	/** The inbound wire bytes. */
	public long bytesReceived() {
		return bytesReceived.get();
	}

	/** The outbound wire bytes. */
	public long bytesSent() {
		return bytesSent.get();
	}

	/** The signature checks that failed. */
	public long signatureFailures() {
		return signatureFailures.get();
	}

	/** The dialect and framing rules broken. */
	public long protocolViolations() {
		return protocolViolations.get();
	}

	/** The SMB 1 negotiates seen. */
	public long smb1Negotiates() {
		return smb1Negotiates.get();
	}

	/** The compound chains received. */
	public long compoundedRequests() {
		return compoundedRequests.get();
	}

	/**
	 * Zeroes every cumulative counter; the live gauges (active connections,
	 * active sessions, open handles) are kept, and the peak restarts from the
	 * connections open right now.
	 */
	public void reset() {
		for (AtomicLong a : new AtomicLong[] { connectionsAccepted, connectionsRefused, connectionsClosed,
				sessionsStarted, sessionsEstablished, sessionsClosed,
				authFailures, guestLogons, anonymousLogons, treesConnected, treesDisconnected,
				handlesOpened, handlesClosed, requestsHandled, errorsReturned, requestsEncrypted,
				responsesEncrypted, requestsSigned, bytesReceived, bytesSent, signatureFailures, protocolViolations,
				smb1Negotiates, compoundedRequests }) {
			a.set(0L);
		}
		peakConnections.set(activeConnections.get());
	}

	@Override
	public String toString() {
		return "SmbServerStats[connections=" + activeConnections.get() + "/" + connectionsAccepted.get() + " sessions="
				+ activeSessions.get() + "/" + sessionsEstablished.get() + " trees=" + treesConnected.get()
				+ " handles=" + openHandles.get() + " requests=" + requestsHandled.get() + " errors="
				+ errorsReturned.get() + " authFailures=" + authFailures.get() + " sigFailures="
				+ signatureFailures.get() + " violations=" + protocolViolations.get() + " rx="
				+ bytesReceived.get() + "B tx=" + bytesSent.get() + "B]";
	}
}
