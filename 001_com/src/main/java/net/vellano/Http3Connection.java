package net.vellano;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.vellano.qpack.Qpack;
import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.conn.QuicConnection;
import net.sydavik.stream.QuicStream;
import net.sydavik.stream.StreamId;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;

/**
 * RFC 9114 framing over a {@link QuicConnection}: the control streams, request
 * streams and their frame trains.
 *
 * <p>Header blocks use static-table-only QPACK, so the QPACK encoder and
 * decoder streams are opened but carry nothing.
 *
 * <p>Either role is supported, chosen by {@code isServer}.
 */
public final class Http3Connection {

    // Unidirectional stream types (RFC 9114 s6.2, RFC 9204 s4.2).
    private static final long STREAM_TYPE_CONTROL = 0x00;
    private static final long STREAM_TYPE_PUSH = 0x01;
    private static final long STREAM_TYPE_QPACK_ENCODER = 0x02;
    private static final long STREAM_TYPE_QPACK_DECODER = 0x03;

    /** Ceiling on one frame's length, so a HEADERS frame cannot allocate without bound. */
    private static final long MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    public interface Handler {
        /** A complete request header block. */
        void onRequest(Http3Stream stream, HttpMessage request);

        /** A slice of the request body, in order; {@code last} on the final call. */
        void onRequestBody(Http3Stream stream, byte[] data, boolean last);

        /** The client abandoned its request; there is nobody left to answer. */
        void onRequestAborted(Http3Stream stream, long errorCode);
    }

    public final class Http3Stream {
        private final QuicStream stream;
        private ByteWriter inbound = new ByteWriter(4096);
        private int inboundConsumed;
        private long dataRemaining;
        private boolean headersReceived;
        private boolean responseStarted;
        private boolean finished;
        private boolean bodyComplete;
        private boolean abortAnnounced;
        private boolean readPaused;

        Http3Stream(QuicStream stream) {
            this.stream = stream;
        }

        public long id() {
            return stream.id();
        }

        public QuicStream quicStream() {
            return stream;
        }

        /** Send the response header block; the body follows as DATA frames. */
        public void sendResponse(HttpMessage response) throws QuicException {
            if (responseStarted) {
                throw new IllegalStateException("response already started");
            }
            responseStarted = true;
            byte[] fields = Qpack.encode(response.toFields());
            ByteWriter w = new ByteWriter(fields.length + 16);
            new Http3Frame.Headers(fields).writeTo(w);
            stream.write(w.toByteArray());
        }

        public void sendBody(byte[] data) throws QuicException {
            sendBody(data, 0, data.length);
        }

        public void sendBody(byte[] data, int offset, int length) throws QuicException {
            if (length == 0) {
                return;
            }
            ByteWriter header = new ByteWriter(16);
            header.varint(Http3Frame.TYPE_DATA).varint(length);
            stream.write(header.toByteArray());
            stream.write(offset == 0 && length == data.length ? data : Bytes.slice(data, offset, length));
        }

        public void finish() {
            if (finished) {
                return;
            }
            finished = true;
            stream.finish();
        }

        public void reset(long errorCode) {
            stream.reset(errorCode);
        }

        boolean isFinished() {
            return finished;
        }

        /**
         * Stop reading this stream's request body.
         *
         * <p>Data left unread stays in the QUIC stream, so its flow-control
         * credit is not released and the sender is held back instead of its
         * data queuing up here.
         */
        public void pauseReading() {
            readPaused = true;
        }

        public boolean isReadPaused() {
            return readPaused;
        }

        /** Resume reading. The caller must drain the stream immediately, or the
         *  data sits unread and stream credit is never released. */
        public void resumeReading() {
            readPaused = false;
        }

        /** Bytes on this stream's outbound queue -- the transport's share of a response's backlog. */
        public long bytesQueuedToSend() {
            return stream.bytesQueuedToSend();
        }

        int buffered() {
            return inbound.position() - inboundConsumed;
        }

        /** Reclaim consumed inbound bytes so a long request body does not grow unbounded. */
        void compact() {
            if (inboundConsumed == 0) {
                return;
            }
            int remaining = buffered();
            // Shift on the high-water mark or once everything buffered is consumed, not per chunk.
            if (inboundConsumed >= 32 * 1024 || remaining == 0) {
                ByteWriter replacement = new ByteWriter(Math.max(4096, remaining));
                if (remaining > 0) {
                    replacement.bytes(inbound.array(), inboundConsumed, remaining);
                }
                inbound = replacement;
                inboundConsumed = 0;
            }
        }
    }

    private final QuicConnection quic;
    private final Handler handler;
    private final boolean isServer;

    private QuicStream localControlStream;
    private long peerControlStreamId = -1;
    private QuicStream peerControlStream;

    private final Map<Long, Http3Stream> requestStreams = new HashMap<>();
    /** Prune finished entries every so many new streams, not on every stream. */
    private static final int PRUNE_INTERVAL = 64;
    private int requestStreamsSincePrune;

    /** Unidirectional streams' buffered bytes not yet processed. */
    private final Map<Long, ByteWriter> pendingUniStreams = new HashMap<>();
    private final Map<Long, Long> uniStreamTypes = new HashMap<>();

    private final ByteWriter controlInbound = new ByteWriter(1024);
    private int controlConsumed;
    private boolean peerSettingsReceived;
    private Http3Frame.Settings peerSettings;
    private boolean started;

    public Http3Connection(QuicConnection quic, boolean isServer, Handler handler) {
        this.quic = quic;
        this.isServer = isServer;
        this.handler = handler;
    }

    public Http3Frame.Settings peerSettings() {
        return peerSettings;
    }

    /** Open the local control stream, on which SETTINGS must be the first frame (RFC 9114 s6.2.1). */
    public void start() throws QuicException {
        if (started) {
            return;
        }
        localControlStream = quic.openStream(false);
        if (localControlStream == null) {
            throw new QuicException(TransportError.INTERNAL_ERROR,
                    "no unidirectional stream credit for the HTTP/3 control stream");
        }
        started = true;

        ByteWriter w = new ByteWriter(64);
        w.varint(STREAM_TYPE_CONTROL);
        Map<Long, Long> settings = new LinkedHashMap<>();
        // Dynamic-table capacity and blocked streams are zero: this endpoint
        // speaks static-only QPACK (RFC 9204 s3.2).
        settings.put(Http3Frame.Settings.QPACK_MAX_TABLE_CAPACITY, 0L);
        settings.put(Http3Frame.Settings.QPACK_BLOCKED_STREAMS, 0L);
        settings.put(Http3Frame.Settings.MAX_FIELD_SECTION_SIZE, 65536L);
        new Http3Frame.Settings(settings).writeTo(w);
        localControlStream.write(w.toByteArray());

        // The QPACK encoder and decoder streams carry nothing in a static-only
        // session beyond their stream type.
        openSilentUniStream(STREAM_TYPE_QPACK_ENCODER);
        openSilentUniStream(STREAM_TYPE_QPACK_DECODER);
    }

    private void openSilentUniStream(long type) throws QuicException {
        QuicStream stream = quic.openStream(false);
        if (stream == null) {
            return;
        }
        stream.write(new ByteWriter(8).varint(type).toByteArray());
    }

    /** React to data arriving on a stream of the underlying QUIC connection. */
    public void onStreamReadable(QuicStream stream) throws QuicException {
        if (StreamId.isUnidirectional(stream.id())) {
            onUnidirectionalStream(stream);
        } else {
            onRequestStream(stream);
        }
    }

    private void onUnidirectionalStream(QuicStream stream) throws QuicException {
        if (StreamId.isLocallyInitiated(stream.id(), isServer)) {
            return;
        }
        byte[] chunk = drain(stream);
        if (chunk.length == 0) {
            // A bare FIN or a reset ends a stream whose data is ignored: forget it.
            if (stream.isFullyClosed()
                    && !Long.valueOf(STREAM_TYPE_CONTROL).equals(uniStreamTypes.get(stream.id()))) {
                pendingUniStreams.remove(stream.id());
                uniStreamTypes.remove(stream.id());
            }
            return;
        }
        ByteWriter buffer = pendingUniStreams.computeIfAbsent(stream.id(), id -> new ByteWriter(256));
        buffer.bytes(chunk);

        Long type = uniStreamTypes.get(stream.id());
        if (type == null) {
            ByteReader r = new ByteReader(buffer.array(), 0, buffer.position());
            try {
                type = r.varint();
            } catch (QuicException e) {
                return;
            }
            uniStreamTypes.put(stream.id(), type);
            byte[] rest = Bytes.slice(buffer.array(), r.offset(), buffer.position() - r.offset());
            ByteWriter replacement = new ByteWriter(Math.max(256, rest.length));
            replacement.bytes(rest);
            pendingUniStreams.put(stream.id(), replacement);
            buffer = replacement;

            if (type == STREAM_TYPE_CONTROL) {
                if (peerControlStreamId >= 0) {
                    throw h3(Http3Error.STREAM_CREATION_ERROR, "the peer opened a second control stream");
                }
                peerControlStreamId = stream.id();
                peerControlStream = stream;
            } else if (type == STREAM_TYPE_PUSH && isServer) {
                throw h3(Http3Error.STREAM_CREATION_ERROR, "a client must not open a push stream");
            }
            // Unknown stream types are permitted and discarded (RFC 9114 s6.2).
        }
        if (type == STREAM_TYPE_CONTROL) {
            controlInbound.bytes(Bytes.slice(buffer.array(), 0, buffer.position()));
            pendingUniStreams.put(stream.id(), new ByteWriter(256));
            processControlStream();
        } else {
            pendingUniStreams.remove(stream.id());
            if (stream.isFullyClosed()) {
                uniStreamTypes.remove(stream.id());
            }
        }
        // Push, QPACK encoder/decoder streams and unknown types carry data this
        // implementation does not use; it is read and ignored.
    }

    private void processControlStream() throws QuicException {
        ByteReader r = new ByteReader(controlInbound.array(), controlConsumed,
                controlInbound.position() - controlConsumed);
        while (true) {
            Http3Frame frame;
            try {
                frame = Http3Frame.read(r, MAX_FRAME_LENGTH);
            } catch (Http3Error.Http3Exception e) {
                throw toQuic(e);
            }
            if (frame == null) {
                return;
            }
            controlConsumed = r.offset();
            if (!peerSettingsReceived) {
                if (frame instanceof Http3Frame.Settings settings) {
                    peerSettings = settings;
                    peerSettingsReceived = true;
                } else if (Http3Frame.isReservedType(frame.type())) {
                    // Grease (RFC 9114 s7.2.8): reserved frame types on the control
                    // stream are ignored, but SETTINGS must still be the first
                    // non-reserved frame.
                } else {
                    throw h3(Http3Error.MISSING_SETTINGS,
                            "the control stream began with " + Http3Frame.name(frame.type()) + " rather than SETTINGS");
                }
                continue;
            }
            if (frame instanceof Http3Frame.Settings) {
                throw h3(Http3Error.FRAME_UNEXPECTED, "a second SETTINGS frame");
            }
            if (frame instanceof Http3Frame.Data || frame instanceof Http3Frame.Headers) {
                throw h3(Http3Error.FRAME_UNEXPECTED, Http3Frame.name(frame.type())
                        + " is not allowed on the control stream");
            }
            // Other control frames are accepted and ignored.
        }
    }

    private void onRequestStream(QuicStream stream) throws QuicException {
        if (isServer && StreamId.isServerInitiated(stream.id())) {
            return; // a stream this side opened
        }
        Http3Stream h3Stream = requestStreams.get(stream.id());
        if (h3Stream == null) {
            // A stream can be reported readable after it has fully closed;
            // tracking it then would only leave a dead entry in the map.
            if (isServer && stream.isFullyClosed()) {
                return;
            }
            h3Stream = new Http3Stream(stream);
            requestStreams.put(stream.id(), h3Stream);
            // Finished streams are pruned periodically, so the sweep costs
            // nothing per stream.
            if (++requestStreamsSincePrune >= PRUNE_INTERVAL) {
                pruneFinishedRequestStreams();
            }
        }
        if (h3Stream.stream.isAbandonedByPeer()) {
            // The client has given up; push nothing more at it.
            if (!h3Stream.abortAnnounced) {
                h3Stream.abortAnnounced = true;
                handler.onRequestAborted(h3Stream, h3Stream.stream.abandonedErrorCode());
            }
            return;
        }
        // Holding back here, rather than draining and setting the bytes aside,
        // lets QUIC's own credit push back on a sender.
        if (h3Stream.readPaused) {
            return;
        }
        byte[] chunk = drain(stream);
        if (chunk.length > 0) {
            h3Stream.inbound.bytes(chunk);
        }

        while (true) {
            if (h3Stream.dataRemaining > 0) {
                if (h3Stream.buffered() == 0) {
                    break;
                }
                int take = (int) Math.min(h3Stream.buffered(), h3Stream.dataRemaining);
                byte[] body = Bytes.slice(h3Stream.inbound.array(), h3Stream.inboundConsumed, take);
                h3Stream.inboundConsumed += take;
                h3Stream.dataRemaining -= take;
                h3Stream.compact();
                handler.onRequestBody(h3Stream, body, false);
                if (h3Stream.readPaused) {
                    return;
                }
                continue;
            }
            ByteReader header = new ByteReader(h3Stream.inbound.array(), h3Stream.inboundConsumed,
                    h3Stream.buffered());
            Http3Frame.Header head = Http3Frame.readHeader(header);
            if (head == null) {
                break;
            }
            if (head.type() == Http3Frame.TYPE_DATA) {
                if (!h3Stream.headersReceived) {
                    throw h3(Http3Error.FRAME_UNEXPECTED, "DATA before HEADERS");
                }
                h3Stream.inboundConsumed = header.offset();
                h3Stream.dataRemaining = head.length();
                h3Stream.compact();
                continue;
            }
            if (head.length() > MAX_FRAME_LENGTH) {
                throw h3(263L, Http3Frame.name(head.type()) + " frame of "
                        + head.length() + " bytes exceeds the " + MAX_FRAME_LENGTH + "-byte limit");
            }
            ByteReader r = new ByteReader(h3Stream.inbound.array(), h3Stream.inboundConsumed,
                    h3Stream.buffered());
            Http3Frame frame;
            try {
                frame = Http3Frame.read(r, MAX_FRAME_LENGTH);
            } catch (Http3Error.Http3Exception e) {
                throw toQuic(e);
            }
            if (frame == null) {
                break;
            }
            h3Stream.inboundConsumed = r.offset();
            h3Stream.compact();
            if (frame instanceof Http3Frame.Headers headers) {
                if (h3Stream.headersReceived) {
                    // A second HEADERS is the request trailer block, which is dropped.
                    continue;
                }
                h3Stream.headersReceived = true;
                HttpMessage request;
                try {
                    request = HttpMessage.fromFields(Qpack.decode(headers.encodedFieldSection()), isServer);
                } catch (Qpack.QpackException e) {
                    throw h3(Http3Error.QPACK_DECOMPRESSION_FAILED, e.getMessage());
                } catch (Http3Error.Http3Exception e) {
                    throw toQuic(e);
                }
                handler.onRequest(h3Stream, request);
            } else if (frame instanceof Http3Frame.Settings || frame instanceof Http3Frame.GoAway
                    || frame instanceof Http3Frame.MaxPushId || frame instanceof Http3Frame.CancelPush) {
                throw h3(Http3Error.FRAME_UNEXPECTED,
                        Http3Frame.name(frame.type()) + " is not allowed on a request stream");
            }
            // Unknown frame types are skipped (RFC 9114 s7.2.8).
        }

        if (!h3Stream.bodyComplete && h3Stream.headersReceived && stream.isFinReceived()
                && stream.available() == 0 && h3Stream.buffered() == 0 && h3Stream.dataRemaining == 0) {
            h3Stream.bodyComplete = true;
            handler.onRequestBody(h3Stream, Bytes.EMPTY, true);
        }
    }

    private void pruneFinishedRequestStreams() {
        requestStreamsSincePrune = 0;
        requestStreams.values().removeIf(h3Stream -> h3Stream.stream.isFullyClosed());
    }

    private static byte[] drain(QuicStream stream) throws QuicException {
        int available = stream.available();
        if (available == 0) {
            return Bytes.EMPTY;
        }
        byte[] buffer = new byte[available];
        int read = stream.read(buffer, 0, available);
        return read == available ? buffer : Bytes.slice(buffer, 0, read);
    }

    /** Announce the highest request stream id that will still be answered (RFC 9114 s5.2). */
    public void sendGoAway(long lastStreamId) throws QuicException {
        if (localControlStream == null) {
            return;
        }
        ByteWriter w = new ByteWriter(16);
        new Http3Frame.GoAway(lastStreamId).writeTo(w);
        localControlStream.write(w.toByteArray());
    }

    public List<Http3Stream> activeStreams() {
        return new ArrayList<>(requestStreams.values());
    }

    private static QuicException h3(long errorCode, String message) {
        return new QuicException(errorCode, 0, Http3Error.name(errorCode) + ": " + message, null)
                .asApplicationError();
    }

    private static QuicException toQuic(Http3Error.Http3Exception e) {
        return new QuicException(e.errorCode(), 0, e.getMessage(), e).asApplicationError();
    }
}
