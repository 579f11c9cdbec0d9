package net.sydavik.stream;

import java.util.ArrayDeque;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.frame.Frame;
import net.sydavik.util.Bytes;

/**
 * The state and logic of a single QUIC stream (RFC 9000 §3): an independent, flow-controlled,
 * ordered byte channel multiplexed onto the connection. This class owns one stream's send side,
 * receive side, and the state machines governing each — see {@link SendState} and
 * {@link ReceiveState}, which follow RFC 9000 §3.1 and §3.2.
 *
 * <p>The connection drives the stream by feeding it inbound frames ({@code STREAM},
 * {@code RESET_STREAM}, {@code STOP_SENDING}, {@code MAX_STREAM_DATA}) and asking it for outbound
 * data ({@link #nextStreamFrame}), flow-control updates ({@link #maxStreamDataUpdate}), or a reset
 * ({@link #reset} in answer to {@code STOP_SENDING}).
 *
 * <p>Not synchronized.
 */
public final class QuicStream {

    /**
     * Send-side state (RFC 9000 §3.1). Streams without a send side stay in {@link #READY}.
     */
    public enum SendState {
        /** Nothing written yet. */
        READY,
        /** Data is being sent; FIN not yet sent. */
        SEND,
        /** All data plus FIN have been sent; waiting for the peer to acknowledge. */
        DATA_SENT,
        /** Terminal: all data plus FIN have been acknowledged by the peer. */
        DATA_RECEIVED,
        /** A {@code RESET_STREAM} has been sent; waiting for it to be acknowledged. */
        RESET_SENT,
        /** Terminal: a {@code RESET_STREAM} has been acknowledged by the peer. */
        RESET_RECEIVED
    }

    /**
     * Receive-side state (RFC 9000 §3.2). Streams without a receive side stay in {@link #RECEIVE}.
     */
    public enum ReceiveState {
        /** Receiving; the stream's final size is not yet known. */
        RECEIVE,
        /** The final size is known (a FIN arrived) but data is incomplete. */
        SIZE_KNOWN,
        /** All data received; the application has not yet read it all. */
        DATA_RECEIVED,
        /** Terminal: all data received and read by the application. */
        DATA_READ,
        /** A {@code RESET_STREAM} arrived; waiting to deliver it to the application. */
        RESET_RECEIVED,
        /** Terminal: the reset has been read by the application. */
        RESET_READ
    }

    private final long streamId;
    private final boolean isServer;      // local role, used to validate directionality
    private final boolean canSend;       // false for read-only (peer-initiated uni) streams
    private final boolean canReceive;    // false for write-only (locally-initiated uni) streams

    // === send side ===
    private SendState sendState = SendState.READY;
    private final ArrayDeque<byte[]> sendQueue = new ArrayDeque<>(); // queued application data
    private int sendQueueHeadOffset;     // bytes of the head chunk already framed and sent
    private long sendQueuedBytes;        // total bytes queued, not yet framed
    private long sendOffset;             // next byte offset to assign to an outgoing STREAM frame
    private long sendAckedOffset;        // highest byte offset acknowledged by the peer
    private boolean finQueued;           // the application asked to finish after the queued data
    private long resetErrorCode = -1;    // application error code if we sent RESET_STREAM
    private final FlowController sendFlow;    // peer's limit on what we may send

    // === receive side ===
    private ReceiveState receiveState = ReceiveState.RECEIVE;
    private final ReceiveBuffer receiveBuffer = new ReceiveBuffer();
    private final FlowController receiveFlow; // our limit on what the peer may send
    private long peerResetErrorCode = -1;     // application error code if the peer reset its send side
    private long stopSendingErrorCode = -1;   // application error code if the peer stopped our send side
    private long highestReceivedOffset;       // largest end-offset credited to connection flow control

    /**
     * @param streamId the stream id
     * @param isServer this endpoint's role
     * @param initialSendLimit the peer's initial limit for this stream on its receive side
     *     ({@code initial_max_stream_data_*}), governing what we may send
     * @param initialReceiveLimit our initial limit for this stream on its receive side,
     *     advertised to the peer, governing what it may send
     */
    public QuicStream(final long streamId, final boolean isServer,
            final long initialSendLimit, final long initialReceiveLimit) {
        this.streamId = streamId;
        this.isServer = isServer;
        this.canSend = StreamId.canSend(streamId, isServer);
        this.canReceive = StreamId.canReceive(streamId, isServer);
        this.sendFlow = new FlowController("stream " + streamId + " send", initialSendLimit);
        this.receiveFlow = new FlowController("stream " + streamId + " receive", initialReceiveLimit);
    }

    /** The stream id (RFC 9000 §2.1). */
    public long id() {
        return streamId;
    }

    /** True for a bidirectional stream, false for a unidirectional one (RFC 9000 §2.1). */
    public boolean isBidirectional() {
        return StreamId.isBidirectional(streamId);
    }

    /** The current send-side state (RFC 9000 §3.1). */
    public SendState sendState() {
        return sendState;
    }

    /** The current receive-side state (RFC 9000 §3.2). */
    public ReceiveState receiveState() {
        return receiveState;
    }

    /** Flow-control state governing how much this stream may send. */
    public FlowController sendFlowController() {
        return sendFlow;
    }

    /** Flow-control state governing how much the peer may send on this stream. */
    public FlowController receiveFlowController() {
        return receiveFlow;
    }

    // ===================================================================================
    // Send side (RFC 9000 §3.1, §13.3)
    // ===================================================================================

    /**
     * Queue application data for sending. The data is buffered and framed into STREAM frames,
     * bounded by flow control. The byte arrays are stored without defensive copying.
     *
     * @param data bytes to send (taken as-is; not copied)
     * @throws QuicException if this is a peer-initiated unidirectional stream (we have no send side)
     * @throws IllegalStateException if the send side is already finished or reset
     */
    public void write(final byte[] data) throws QuicException {
        if (!canSend) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                "cannot send on peer-initiated unidirectional stream " + streamId);
        }
        if (finQueued) {
            throw new IllegalStateException("stream " + streamId + " is already finished");
        }
        if (sendState == SendState.RESET_SENT || sendState == SendState.RESET_RECEIVED) {
            throw new IllegalStateException("stream " + streamId + " has been reset");
        }
        if (data.length == 0) {
            return;
        }
        sendQueue.addLast(data);
        sendQueuedBytes += data.length;
        if (sendState == SendState.READY) {
            sendState = SendState.SEND;
        }
    }

    /**
     * Finish this stream's send side: flag that the FIN bit is to be sent after the queued data
     * (RFC 9000 §2.1, §3.1). The FIN is delivered in the frame carrying the stream's last byte.
     */
    public void finish() {
        if (finQueued) {
            return;
        }
        finQueued = true;
        if (sendState == SendState.READY) {
            sendState = SendState.SEND;
        }
    }

    /**
     * Abruptly terminate the send side with {@code RESET_STREAM} (RFC 9000 §3.1, §4.4). Discards
     * any queued data and enters {@link SendState#RESET_SENT}; the caller must send the returned
     * frame. A no-op (returning {@code null}) if already reset.
     *
     * @param applicationErrorCode the application error code conveyed to the peer
     * @return the {@code RESET_STREAM} frame to send, or {@code null}
     */
    public Frame.ResetStream reset(final long applicationErrorCode) {
        if (sendState == SendState.RESET_SENT || sendState == SendState.RESET_RECEIVED) {
            return null;
        }
        sendQueue.clear();
        sendQueueHeadOffset = 0;
        sendQueuedBytes = 0;
        resetErrorCode = applicationErrorCode;
        sendState = SendState.RESET_SENT;
        return new Frame.ResetStream(streamId, applicationErrorCode, sendOffset);
    }

    /** Bytes of queued application data (not yet framed) waiting to be sent. */
    public long bytesQueuedToSend() {
        return sendQueuedBytes;
    }

    /** True if the stream has anything to put on the wire — data or the FIN. */
    public boolean hasDataToSend() {
        return sendQueuedBytes > 0 || (finQueued && sendState == SendState.SEND);
    }

    /**
     * Pop up to {@code maxFrameBytes} of queued data into a {@code STREAM} frame (RFC 9000 §19.8).
     * Bounded by this stream's send flow control and the connection-level one ({@code connectionFlow}).
     * Returns {@code null} if nothing can or should be sent right now (no data fits, or there is
     * nothing to send — an empty FIN-only frame is still produced to carry a pending FIN).
     *
     * <p>The FIN bit is set on this frame iff all queued data fits in it; the stream then moves
     * to {@link SendState#DATA_SENT}.
     *
     * @param maxFrameBytes the largest size (id + offset + length + data) the frame may take
     * @param connectionFlow the connection-level send flow controller (charged with the data sent)
     */
    public Frame.Stream nextStreamFrame(final int maxFrameBytes, final FlowController connectionFlow) {
        if (!canSend || sendState == SendState.RESET_SENT || sendState == SendState.RESET_RECEIVED
                || sendState == SendState.DATA_SENT || sendState == SendState.DATA_RECEIVED) {
            return null;
        }

        // space left for data once the frame's own header fields are accounted for
        final int headerOverhead = 1 + 8 + 8 + 8; // flags + stream id + offset + length varints, worst case
        final int dataBudget = maxFrameBytes - headerOverhead;
        if (dataBudget <= 0) {
            return null;
        }

        // bound by stream FC, connection FC, and how much data we actually have
        final long fcAvailable = Math.min(sendFlow.available(), connectionFlow.available());
        final int canSend = (int) Math.max(0, Math.min(Math.min(dataBudget, sendQueuedBytes), fcAvailable));

        final boolean fitsAll = finQueued && canSend == sendQueuedBytes;
        if (canSend == 0 && !fitsAll) {
            // neither data nor a (sendable) FIN to carry
            return null;
        }

        final byte[] data = take(canSend);
        final boolean fin = fitsAll;
        final long offset = sendOffset;

        sendOffset += canSend;
        sendQueuedBytes -= canSend;
        sendFlow.consume(canSend);
        connectionFlow.consume(canSend);
        if (fin) {
            sendState = SendState.DATA_SENT;
        }
        return Frame.Stream.of(streamId, offset, data, fin);
    }

    /** Remove {@code length} bytes from the front of the send queue, returned as a fresh array. */
    private byte[] take(final int length) {
        if (length == 0) {
            return Bytes.EMPTY;
        }
        final byte[] out = new byte[length];
        int written = 0;
        while (written < length) {
            final byte[] head = sendQueue.peekFirst();
            final int headAvail = head.length - sendQueueHeadOffset;
            final int toCopy = Math.min(headAvail, length - written);
            System.arraycopy(head, sendQueueHeadOffset, out, written, toCopy);
            written += toCopy;
            sendQueueHeadOffset += toCopy;
            if (sendQueueHeadOffset == head.length) {
                sendQueue.pollFirst();
                sendQueueHeadOffset = 0;
            }
        }
        return out;
    }

    /**
     * Record that the peer has acknowledged delivery of this stream's data up to, but not including,
     * {@code offset}. When everything (data and FIN) is acknowledged the send side reaches
     * {@link SendState#DATA_RECEIVED} (RFC 9000 §3.1).
     */
    public void onDataAcknowledged(final long offset) {
        if (offset > sendAckedOffset) {
            sendAckedOffset = offset;
        }
        if (sendState == SendState.DATA_SENT && sendAckedOffset >= sendOffset) {
            sendState = SendState.DATA_RECEIVED;
        }
    }

    /**
     * Record that the peer has acknowledged our {@code RESET_STREAM}; the send side is fully closed
     * (RFC 9000 §3.1).
     */
    public void onResetAcknowledged() {
        if (sendState == SendState.RESET_SENT) {
            sendState = SendState.RESET_RECEIVED;
        }
    }

    // ===================================================================================
    // Receive side (RFC 9000 §3.2, §4.5)
    // ===================================================================================

    /** Bytes available now to {@link #read} on this stream. */
    public int available() {
        return receiveBuffer.available();
    }

    /** Total bytes the application has consumed from this stream so far. */
    public long bytesRead() {
        return receiveBuffer.readOffset();
    }

    /**
     * Application read: copy contiguous received bytes into {@code dst} (RFC 9000 §2.2).
     *
     * @param dst destination buffer
     * @param off offset into {@code dst}
     * @param len maximum bytes to read
     * @return the number of bytes copied (possibly 0)
     * @throws QuicException if the stream was reset by the peer (the application sees the error)
     */
    public int read(final byte[] dst, final int off, final int len) throws QuicException {
        if (receiveState == ReceiveState.RESET_RECEIVED || receiveState == ReceiveState.RESET_READ) {
            receiveState = ReceiveState.RESET_READ;
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                "stream " + streamId + " was reset by the peer with error " + peerResetErrorCode);
        }
        final int n = receiveBuffer.read(dst, off, len);
        if (receiveBuffer.isFullyRead()) {
            receiveState = ReceiveState.DATA_READ;
        }
        return n;
    }

    /** True once all stream data (to its final size) has been received and read. */
    public boolean isReceiveComplete() {
        return receiveState == ReceiveState.DATA_READ
            || (receiveBuffer.isComplete() && receiveBuffer.available() == 0);
    }

    /** True once the peer's FIN (or a reset) has been received, i.e. the final size is known. */
    public boolean isFinReceived() {
        return receiveBuffer.isFinalSizeKnown();
    }

    // ===================================================================================
    // Inbound frames (RFC 9000 §19.8–§19.10, §19.4–§19.5)
    // ===================================================================================

    /**
     * Process an inbound {@code STREAM} frame (RFC 9000 §19.8). Validates directionality, enforces
     * flow control, updates the receive buffer and state, and credits any new-highest offset to the
     * connection-level flow controller. No-op once the receive side has been reset.
     *
     * @param f the STREAM frame
     * @param connectionFlow the connection-level receive flow controller
     * @throws QuicException on a directionality violation or a flow-control / final-size error
     */
    public void onStreamFrame(final Frame.Stream f, final FlowController connectionFlow)
            throws QuicException {
        if (!canReceive) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                "received data on locally-initiated unidirectional stream " + streamId);
        }
        if (receiveState == ReceiveState.RESET_RECEIVED || receiveState == ReceiveState.RESET_READ) {
            // data after a reset is discarded
            return;
        }

        final long end = f.endOffset();
        final long previousContiguous = receiveBuffer.contiguousEnd();

        // stream-level flow control: the peer must not send beyond our advertised limit
        receiveFlow.recordReceived(end);

        // credit any newly-received-high bytes to the connection-level limit
        final long newBytes = Math.max(0, end - Math.max(previousContiguous, highestReceivedOffset));
        if (newBytes > 0) {
            highestReceivedOffset = end;
            connectionFlow.recordReceived(connectionFlow.used() + newBytes);
        }

        receiveBuffer.receive(f.offset(), f.data(), f.fin());

        if (receiveBuffer.isFinalSizeKnown() && receiveState == ReceiveState.RECEIVE) {
            receiveState = ReceiveState.SIZE_KNOWN;
        }
        if (receiveBuffer.isComplete() && receiveState == ReceiveState.SIZE_KNOWN) {
            receiveState = ReceiveState.DATA_RECEIVED;
        }
    }

    /**
     * Process an inbound {@code RESET_STREAM} (RFC 9000 §19.4, §3.2): the peer has abandoned sending
     * on this stream at {@code finalSize}. The receive side discards buffered data and the stream is
     * closed for reception. Bytes up to the final size never received are credited to the
     * connection-level flow controller too (RFC 9000 §4.5).
     *
     * @param connectionFlow the connection-level receive flow controller
     * @throws QuicException on a directionality violation or a flow-control / final-size error
     */
    public void onResetStream(final Frame.ResetStream f, final FlowController connectionFlow) throws QuicException {
        if (!canReceive) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                "RESET_STREAM on locally-initiated unidirectional stream " + streamId);
        }
        receiveBuffer.declareFinalSize(f.finalSize());
        receiveFlow.recordReceived(f.finalSize());
        if (f.finalSize() > highestReceivedOffset) {
            connectionFlow.recordReceived(connectionFlow.used() + f.finalSize() - highestReceivedOffset);
            highestReceivedOffset = f.finalSize();
        }
        peerResetErrorCode = f.applicationErrorCode();
        receiveBuffer.discard();
        receiveState = ReceiveState.RESET_RECEIVED;
    }

    /**
     * Process an inbound {@code STOP_SENDING} (RFC 9000 §19.5): the peer no longer wants our data.
     * The send side responds with a {@code RESET_STREAM} carrying the same error code; this method
     * performs that reset and returns the frame the caller must send. Returns {@code null} if the
     * send side was already reset.
     *
     * @throws QuicException if this stream has no send side (a peer-initiated unidirectional stream)
     */
    public Frame.ResetStream onStopSending(final Frame.StopSending f) throws QuicException {
        if (!canSend) {
            throw new QuicException(TransportError.STREAM_STATE_ERROR,
                "STOP_SENDING on peer-initiated unidirectional stream " + streamId);
        }
        stopSendingErrorCode = f.applicationErrorCode();
        return reset(f.applicationErrorCode());
    }

    /**
     * Whether the peer has sent {@code RESET_STREAM} (RFC 9000 §3.2) or {@code STOP_SENDING}
     * (RFC 9000 §3.1) on this stream.
     */
    public boolean isAbandonedByPeer() {
        return peerResetErrorCode >= 0 || stopSendingErrorCode >= 0;
    }

    /** The application error code from the peer's {@code RESET_STREAM} or {@code STOP_SENDING}. */
    public long abandonedErrorCode() {
        return peerResetErrorCode >= 0 ? peerResetErrorCode : stopSendingErrorCode;
    }

    /**
     * Application error code conveyed by the peer's {@code RESET_STREAM} (RFC 9000 §3.2), or
     * {@code -1} if the peer has not reset its send side.
     */
    public long peerResetErrorCode() {
        return peerResetErrorCode;
    }

    /**
     * Application error code conveyed by the peer's {@code STOP_SENDING} (RFC 9000 §19.5), or
     * {@code -1} if none was received.
     */
    public long stopSendingErrorCode() {
        return stopSendingErrorCode;
    }

    /**
     * Produce a {@code MAX_STREAM_DATA} frame if the peer should be told a larger limit for this
     * stream, based on how much the application has consumed (RFC 9000 §4.2). Returns {@code null}
     * if no update is due. The new limit is recorded via {@link FlowController#advertised}.
     */
    public Frame.MaxStreamData maxStreamDataUpdate() {
        final long newLimit = receiveFlow.limitToAdvertise(receiveBuffer.readOffset());
        if (newLimit < 0) {
            return null;
        }
        receiveFlow.advertised(newLimit);
        return new Frame.MaxStreamData(streamId, newLimit);
    }

    /**
     * Raise the peer-granted send limit from a {@code MAX_STREAM_DATA} frame (RFC 9000 §4.2).
     * Ignored if it does not advance the current limit.
     */
    public void onMaxStreamData(final long limit) {
        sendFlow.raiseLimit(limit);
    }

    /**
     * True once both directions of this stream are done and the stream can be removed from the
     * connection (RFC 9000 §3.1, §3.2): the send side (if any) is data received or reset received,
     * and the receive side (if any) is fully read or has been reset.
     */
    public boolean isFullyClosed() {
        final boolean sendDone = !canSend
            || sendState == SendState.DATA_RECEIVED || sendState == SendState.RESET_RECEIVED;
        final boolean receiveDone = !canReceive
            || isReceiveComplete() || receiveState == ReceiveState.RESET_READ
            || receiveState == ReceiveState.RESET_RECEIVED;
        return sendDone && receiveDone;
    }

    @Override
    public String toString() {
        return "Stream[" + StreamId.describe(streamId)
            + " send=" + (canSend ? sendState.toString() : "n/a")
            + " recv=" + (canReceive ? receiveState.toString() : "n/a") + "]";
    }
}
