/*
 * Models each QUIC frame kind as an immutable record of the sealed Frame interface. Each record
 * can write itself as variable-length integers and raw bytes, and can report how many bytes that
 * write will produce. Decoding goes through the static read, which takes a type code from a
 * ByteReader and then parses the body inline or hands off to a per-type helper, while readAll and
 * writeAll apply read and writeTo across a whole payload. The decoder checks field limits itself
 * and throws QuicException with a frame-encoding error, whereas several record constructors
 * enforce the same rules with IllegalArgumentException for frames built locally. Frames written
 * without a length field read to the end of the payload, so they only round-trip as the final
 * frame.
 */
package net.sydavik.frame;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sydavik.QuicException;
import net.sydavik.TransportError;
import net.sydavik.packet.ConnectionId;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;
import net.sydavik.util.Bytes;
import net.sydavik.util.VarInt;

/**
 * A single frame inside a packet payload.
 *
 * <p>Frames are immutable records; they read themselves from a {@link ByteReader} and write
 * themselves to a {@link ByteWriter}. Unknown frame types are treated as a connection error.
 */
public sealed interface Frame {

    /** The frame type code this frame is encoded under. */
    long type();

    /** Writes this frame to the given writer. */
    void writeTo(ByteWriter w);

    /** The encoded size of this frame in bytes. */
    int encodedSize();

    /** Whether this frame is ack-eliciting. */
    default boolean isAckEliciting() {
        // Ack-eliciting status depends only on the type code, so kinds with several codes (ACK
        // with or without ECN, STREAM with its flag bits) are classified by the code they actually
        // encode under.
        return FrameType.isAckEliciting(type());
    }

    // --- basic & connection ------------------------------------------------

    /** One or more zero bytes of padding ({@code 0x00}). */
    record Padding(int count) implements Frame {
        /**
         * A zero count would encode no bytes at all; read never produces one because its count
         * already includes the type byte it consumed.
         */
        public Padding {
            if (count < 1) {
                throw new IllegalArgumentException("padding run must be positive");
            }
        }

        @Override public long type() {
            return 0x00L;
        }

        @Override public void writeTo(ByteWriter w) {
            // Advances the writer by count bytes with no separate type varint, because the 0x00
            // type byte is itself one of the padding bytes; that is why encodedSize is simply
            // count.
            w.padTo(w.position() + count);
        }

        @Override public int encodedSize() {
            return count;
        }
    }

    /** {@code PING} — elicits an acknowledgement. */
    record Ping() implements Frame {
        @Override public long type() {
            return 0x01L;
        }

        @Override public void writeTo(ByteWriter w) {
            // 0x01 fits in a one-byte varint, which is why encodedSize can return a fixed 1.
            w.varint(0x01L);
        }

        @Override public int encodedSize() {
            return 1;
        }
    }

    /** {@code HANDSHAKE_DONE}. */
    record HandshakeDone() implements Frame {
        @Override public long type() {
            return 0x1eL;
        }

        @Override public void writeTo(ByteWriter w) {
            // 0x1e is small enough to encode as a single varint byte, matching the fixed size of
            // 1.
            w.varint(0x1eL);
        }

        @Override public int encodedSize() {
            return 1;
        }
    }

    // --- ACK ----------------------------------------------------------------

    /**
     * {@code ACK}.
     * <p>When decoding, the raw ACK delay is kept as encoded; the ECN counts are present only for
     * frame type {@code 0x03}.
     */
    record Ack(AckRanges ranges, long ackDelay, EcnCounts ecn) implements Frame {

        /** ECN counts carried by frame type {@code 0x03}. */
        public record EcnCounts(long ect0, long ect1, long ce) {}

        /**
         * Rejecting empty ranges here lets writeTo and encodedSize call get(0) without a check.
         */
        public Ack {
            if (ranges.isEmpty()) {
                throw new IllegalArgumentException("an ACK frame must acknowledge something");
            }
        }

        /** An ACK frame without ECN counts (type {@code 0x02}). */
        public static Ack of(AckRanges ranges, long ackDelay) {
            // A null ecn selects type 0x02 and suppresses the three trailing counts.
            return new Ack(ranges, ackDelay, null);
        }

        @Override public long type() {
            // The type follows from whether ECN counts are present, and Ack.read only builds
            // counts for 0x03, so a decoded frame re-encodes under its original code.
            return ecn == null ? 0x02L : 0x03L;
        }

        @Override public void writeTo(ByteWriter w) {
            // Expects ranges() ordered from highest down, with the first range holding the largest
            // acknowledged packet; every later range is written relative to the low end of the
            // range before it.
            List<AckRanges.Range> list = ranges.ranges();
            AckRanges.Range first = list.get(0);
            w.varint(type());
            w.varint(first.hi());
            w.varint(ackDelay);
            // The range count excludes the first range, whose length is written in its own field
            // as first.hi() - first.lo().
            w.varint(list.size() - 1);
            w.varint(first.hi() - first.lo());
            long previousLo = first.lo();
            for (int i = 1; i < list.size(); i++) {
                AckRanges.Range r = list.get(i);
                // The gap counts missing packets beyond the one always implied between two ranges.
                // Example: ranges 10..12 then 5..7 encode as largest 12, first length 2, then gap
                // 10 - 7 - 2 = 1 and length 7 - 5 = 2.
                w.varint(previousLo - r.hi() - 2); // gap
                w.varint(r.hi() - r.lo());
                previousLo = r.lo();
            }
            // ECN counts go last, in the order ect0, ect1, ce that Ack.read expects.
            if (ecn != null) {
                w.varint(ecn.ect0());
                w.varint(ecn.ect1());
                w.varint(ecn.ce());
            }
        }

        /**
         * Walks the ranges with the same arithmetic as writeTo but sums varint sizes instead of
         * writing, so the two methods must change together or the reported size drifts from the
         * bytes written.
         */
        @Override public int encodedSize() {
            List<AckRanges.Range> list = ranges.ranges();
            AckRanges.Range first = list.get(0);
            int size = VarInt.sizeOf(type())
                    + VarInt.sizeOf(first.hi())
                    + VarInt.sizeOf(ackDelay)
                    + VarInt.sizeOf(list.size() - 1)
                    + VarInt.sizeOf(first.hi() - first.lo());
            long previousLo = first.lo();
            for (int i = 1; i < list.size(); i++) {
                AckRanges.Range r = list.get(i);
                size += VarInt.sizeOf(previousLo - r.hi() - 2) + VarInt.sizeOf(r.hi() - r.lo());
                previousLo = r.lo();
            }
            if (ecn != null) {
                size += VarInt.sizeOf(ecn.ect0()) + VarInt.sizeOf(ecn.ect1()) + VarInt.sizeOf(ecn.ce());
            }
            return size;
        }

        /**
         * Parses the body after the type code; the type is passed in to decide whether ECN counts
         * follow and to tag errors. Ranges are rebuilt top-down from the largest packet, with each
         * step subtracting from the previous low end.
         */
        static Ack read(long type, ByteReader r) throws QuicException {
            long largest = r.varint();
            long ackDelay = r.varint();
            long rangeCount = r.varint();
            long firstRange = r.varint();
            // With largest 12, a first range of 2 covers 10..12, while a first range of 13 would
            // need packet -1.
            if (firstRange > largest) {
                throw QuicException.frameEncoding(type,
                        "first ACK range of " + firstRange + " reaches below packet number 0");
            }
            // Each remaining range needs at least two bytes; reject absurd counts before looping.
            if (rangeCount > r.remaining()) {
                throw QuicException.frameEncoding(type,
                        "ACK range count " + rangeCount + " exceeds the bytes remaining");
            }
            AckRanges ranges = new AckRanges();
            // lo tracks the low end of the latest range. For example, largest 12 with first range
            // 2 gives lo 10, the base the next gap is measured from.
            long lo = largest - firstRange;
            ranges.addRange(lo, largest);
            for (long i = 0; i < rangeCount; i++) {
                long gap = r.varint();
                long length = r.varint();
                // checked subtraction: a crafted gap/additional pair must not wrap a range below 0
                long nextHi = lo - gap - 2;
                // nextHi below 0 means the gap alone overshoots packet 0, and length above nextHi
                // would push nextLo below 0. Continuing the example, lo 10 with gap 1 gives nextHi
                // 7, and length 2 then gives nextLo 5.
                if (nextHi < 0 || length > nextHi) {
                    throw QuicException.frameEncoding(type,
                            "ACK range " + i + " descends below packet number 0");
                }
                long nextLo = nextHi - length;
                ranges.addRange(nextLo, nextHi);
                // The new low end becomes the base for the next gap, mirroring previousLo in
                // writeTo.
                lo = nextLo;
            }
            EcnCounts ecn = null;
            if (type == 0x03L) {
                // Java evaluates constructor arguments left to right, so the three varints are
                // consumed in the wire order ect0, ect1, ce.
                ecn = new EcnCounts(r.varint(), r.varint(), r.varint());
            }
            // ackDelay is kept exactly as read, with no scaling applied.
            return new Ack(ranges, ackDelay, ecn);
        }
    }

    // --- stream control -----------------------------------------------------

    /** {@code RESET_STREAM}. */
    record ResetStream(long streamId, long applicationErrorCode, long finalSize) implements Frame {
        @Override public long type() {
            return 0x04L;
        }

        @Override public void writeTo(ByteWriter w) {
            // Fields are written as stream id, error code, final size, the same order in which
            // read passes the three varints to the constructor.
            w.varint(type()).varint(streamId).varint(applicationErrorCode).varint(finalSize);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type())
                    + VarInt.sizeOf(streamId)
                    + VarInt.sizeOf(applicationErrorCode)
                    + VarInt.sizeOf(finalSize);
        }
    }

    /** {@code STOP_SENDING}. */
    record StopSending(long streamId, long applicationErrorCode) implements Frame {
        @Override public long type() {
            return 0x05L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(streamId).varint(applicationErrorCode);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(streamId) + VarInt.sizeOf(applicationErrorCode);
        }
    }

    /**
     * {@code STREAM}.
     * <p>{@code hasExplicitLength} decides whether a length field is written, and records how a
     * decoded frame was read so that it can be re-encoded byte-for-byte.
     */
    record Stream(long streamId, long offset, byte[] data, boolean fin, boolean hasExplicitLength)
            implements Frame {

        public Stream {
            // The upper bound 4611686018427387903 equals 2^62-1.
            if (streamId < 0 || streamId > 4611686018427387903L) {
                throw new IllegalArgumentException("bad stream id: " + streamId);
            }
            // offset is checked as non-negative first, then the end of the data is bounded by
            // VarInt.MAX.
            if (offset < 0 || offset + data.length > VarInt.MAX) {
                throw new IllegalArgumentException("stream data ends beyond 2^62-1");
            }
        }

        /** A {@code STREAM} frame that always writes an explicit length. */
        public static Stream of(long streamId, long offset, byte[] data, boolean fin) {
            // An explicit length lets further frames follow this one in the same payload.
            return new Stream(streamId, offset, data, fin, true);
        }

        /** The offset just past the last data byte of this frame. */
        public long endOffset() {
            return offset + data.length;
        }

        @Override public long type() {
            // The type is 0x08 plus flag bits: 0x04 when an offset field is present, 0x02 for a
            // length field and 0x01 for FIN. For example, offset 100 with a length and no FIN
            // gives 0x0e, and offset 0 without a length but with FIN gives 0x09.
            long t = 0x08L;
            if (offset != 0) {
                t |= 0x04L;
            }
            if (hasExplicitLength) {
                t |= 0x02L;
            }
            if (fin) {
                t |= 0x01L;
            }
            return t;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(streamId);
            // A zero offset is omitted, which matches type() leaving 0x04 clear; readStream
            // restores a missing offset as 0.
            if (offset != 0) {
                w.varint(offset);
            }
            if (hasExplicitLength) {
                w.varint((long) data.length);
            }
            // Without a length field, a reader takes every remaining byte as data, so such a frame
            // must be the last one written to a payload.
            w.bytes(data);
        }

        @Override public int encodedSize() {
            // Adds the optional fields under the same conditions as writeTo, so the size always
            // matches the bytes written.
            int size = VarInt.sizeOf(type()) + VarInt.sizeOf(streamId) + data.length;
            if (offset != 0) {
                size += VarInt.sizeOf(offset);
            }
            if (hasExplicitLength) {
                size += VarInt.sizeOf(data.length);
            }
            return size;
        }

        /**
         * Record equality would compare the array by reference; comparing content makes a decoded
         * frame equal to a locally built one with the same bytes and flags.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Stream s
                    && streamId == s.streamId
                    && offset == s.offset
                    && fin == s.fin
                    && hasExplicitLength == s.hasExplicitLength
                    && Arrays.equals(data, s.data);
        }

        @Override public int hashCode() {
            // The hash covers id, offset and data content, all of which equals also checks, so
            // equal frames always hash alike.
            return (int) (streamId * 31 + offset) * 31 + Arrays.hashCode(data);
        }

        @Override public String toString() {
            // Prints the data length rather than the bytes, which keeps log lines short for large
            // payloads.
            return "Stream[id=" + streamId + " offset=" + offset
                    + " len=" + data.length + (fin ? " FIN" : "") + "]";
        }
    }

    /** {@code CRYPTO}. */
    record Crypto(long offset, byte[] data) implements Frame {
        @Override public long type() {
            return 0x06L;
        }

        @Override public void writeTo(ByteWriter w) {
            // CRYPTO always carries both offset and length, even at offset 0, unlike STREAM.
            w.varint(type()).varint(offset).varint((long) data.length).bytes(data);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(offset)
                    + VarInt.sizeOf(data.length) + data.length;
        }

        /** The offset just past the last data byte of this frame. */
        public long endOffset() {
            return offset + data.length;
        }

        @Override public boolean equals(Object o) {
            // Compares data by content for the same reason as Stream.equals.
            return o instanceof Crypto c && offset == c.offset && Arrays.equals(data, c.data);
        }

        @Override public int hashCode() {
            return (int) offset * 31 + Arrays.hashCode(data);
        }

        @Override public String toString() {
            return "Crypto[offset=" + offset + " len=" + data.length + "]";
        }
    }

    /** {@code NEW_TOKEN}. */
    record NewToken(byte[] token) implements Frame {
        /**
         * Mirrors the decode-time check in read, which raises a frame-encoding error before this
         * constructor is reached.
         */
        public NewToken {
            if (token.length == 0) {
                throw new IllegalArgumentException("NEW_TOKEN must carry a non-empty token");
            }
        }

        @Override public long type() {
            return 0x07L;
        }

        @Override public void writeTo(ByteWriter w) {
            // Written as a varint length followed by the token bytes, which is what encodedSize
            // counts.
            w.varint(type()).lengthPrefixed(token);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(token.length) + token.length;
        }

        @Override public boolean equals(Object o) {
            return o instanceof NewToken t && Arrays.equals(token, t.token);
        }

        @Override public int hashCode() {
            return Arrays.hashCode(token);
        }
    }

    // --- flow control -------------------------------------------------------

    /** {@code MAX_DATA}. */
    record MaxData(long maximumData) implements Frame {
        @Override public long type() {
            return 0x10L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(maximumData);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(maximumData);
        }
    }

    /** {@code MAX_STREAM_DATA}. */
    record MaxStreamData(long streamId, long maximumStreamData) implements Frame {
        @Override public long type() {
            return 0x11L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(streamId).varint(maximumStreamData);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(streamId) + VarInt.sizeOf(maximumStreamData);
        }
    }

    /** {@code MAX_STREAMS}. */
    record MaxStreams(boolean bidirectional, long maximumStreams) implements Frame {
        /** The largest permitted stream count, {@code 2^60}. */
        public static final long MAX_COUNT = 1L << 60;

        /**
         * MAX_COUNT is 2^60, which is 1152921504606846976; negative limits are rejected as well.
         */
        public MaxStreams {
            if (maximumStreams < 0 || maximumStreams > MAX_COUNT) {
                throw new IllegalArgumentException("stream limit out of range: " + maximumStreams);
            }
        }

        @Override public long type() {
            // One record serves both directions: bidirectional selects 0x12 and unidirectional
            // selects 0x13, and read maps the code back the same way.
            return bidirectional ? 0x12L : 0x13L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(maximumStreams);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(maximumStreams);
        }
    }

    /** {@code DATA_BLOCKED}. */
    record DataBlocked(long maximumData) implements Frame {
        @Override public long type() {
            return 0x14L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(maximumData);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(maximumData);
        }
    }

    /** {@code STREAM_DATA_BLOCKED}. */
    record StreamDataBlocked(long streamId, long maximumStreamData) implements Frame {
        @Override public long type() {
            return 0x15L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(streamId).varint(maximumStreamData);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(streamId) + VarInt.sizeOf(maximumStreamData);
        }
    }

    /** {@code STREAMS_BLOCKED}. */
    record StreamsBlocked(boolean bidirectional, long maximumStreams) implements Frame {
        /**
         * Shares the MaxStreams bound, so both limit frames accept the same range.
         */
        public StreamsBlocked {
            if (maximumStreams < 0 || maximumStreams > MaxStreams.MAX_COUNT) {
                throw new IllegalArgumentException("stream limit out of range: " + maximumStreams);
            }
        }

        @Override public long type() {
            // 0x16 is the bidirectional form and 0x17 the unidirectional one.
            return bidirectional ? 0x16L : 0x17L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(maximumStreams);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(maximumStreams);
        }
    }

    // --- connection id & path ----------------------------------------------

    /** {@code NEW_CONNECTION_ID}. */
    record NewConnectionId(long sequenceNumber, long retirePriorTo, ConnectionId connectionId,
                           byte[] statelessResetToken) implements Frame {

        /** Fixed length of the stateless reset token. */
        public static final int TOKEN_LENGTH = 16;

        /**
         * Three rules apply here: a non-empty id, a 16-byte token, and retirePriorTo not ahead of
         * sequenceNumber. For example, sequence 5 with retirePriorTo 3 is accepted, while
         * retirePriorTo 6 is rejected.
         */
        public NewConnectionId {
            if (connectionId.isEmpty()) {
                throw new IllegalArgumentException("NEW_CONNECTION_ID cannot carry a zero-length id");
            }
            if (statelessResetToken.length != TOKEN_LENGTH) {
                throw new IllegalArgumentException("stateless reset token must be 16 bytes");
            }
            if (retirePriorTo > sequenceNumber) {
                throw new IllegalArgumentException("retirePriorTo " + retirePriorTo
                        + " is ahead of sequence number " + sequenceNumber);
            }
        }

        @Override public long type() {
            return 0x18L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(sequenceNumber).varint(retirePriorTo);
            // The id carries its own length prefix; the token that follows has none because its
            // length is fixed.
            connectionId.writeWithLengthTo(w);
            w.bytes(statelessResetToken);
        }

        @Override public int encodedSize() {
            // The 1 counts the id's length byte, matching the single u8 that readNewConnectionId
            // reads before the id.
            return VarInt.sizeOf(type()) + VarInt.sizeOf(sequenceNumber)
                    + VarInt.sizeOf(retirePriorTo)
                    + 1 + connectionId.length()
                    + TOKEN_LENGTH;
        }

        @Override public boolean equals(Object o) {
            // The token is compared by content, and the id through its own equals.
            return o instanceof NewConnectionId n
                    && sequenceNumber == n.sequenceNumber
                    && retirePriorTo == n.retirePriorTo
                    && connectionId.equals(n.connectionId)
                    && Arrays.equals(statelessResetToken, n.statelessResetToken);
        }

        @Override public int hashCode() {
            // The hash leaves out retirePriorTo and the token; this stays consistent because
            // equals still checks them.
            return (int) sequenceNumber * 31 + connectionId.hashCode();
        }
    }

    /** {@code RETIRE_CONNECTION_ID}. */
    record RetireConnectionId(long sequenceNumber) implements Frame {
        @Override public long type() {
            return 0x19L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).varint(sequenceNumber);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + VarInt.sizeOf(sequenceNumber);
        }
    }

    /** {@code PATH_CHALLENGE}. */
    record PathChallenge(byte[] data) implements Frame {
        /** The fixed length of the challenge data. */
        public static final int LENGTH = 8;

        public PathChallenge {
            // The data has a fixed size and no length field, so the constructor holds it to
            // exactly 8 bytes.
            if (data.length != LENGTH) {
                throw new IllegalArgumentException("PATH_CHALLENGE data must be 8 bytes");
            }
        }

        @Override public long type() {
            return 0x1aL;
        }

        @Override public void writeTo(ByteWriter w) {
            // No length prefix is written; read takes exactly LENGTH bytes back.
            w.varint(type()).bytes(data);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + LENGTH;
        }

        @Override public boolean equals(Object o) {
            return o instanceof PathChallenge p && Arrays.equals(data, p.data);
        }

        @Override public int hashCode() {
            return Arrays.hashCode(data);
        }
    }

    /** {@code PATH_RESPONSE}. */
    record PathResponse(byte[] data) implements Frame {
        public PathResponse {
            // Applies the same 8-byte rule as PATH_CHALLENGE; read fills this frame using
            // PathChallenge.LENGTH.
            if (data.length != 8) {
                throw new IllegalArgumentException("PATH_RESPONSE data must be 8 bytes");
            }
        }

        @Override public long type() {
            return 0x1bL;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type()).bytes(data);
        }

        @Override public int encodedSize() {
            return VarInt.sizeOf(type()) + 8;
        }

        @Override public boolean equals(Object o) {
            return o instanceof PathResponse p && Arrays.equals(data, p.data);
        }

        @Override public int hashCode() {
            return Arrays.hashCode(data);
        }
    }

    // --- connection close ---------------------------------------------------

    /**
     * {@code CONNECTION_CLOSE}, both the transport error ({@code 0x1c}) and application error
     * ({@code 0x1d}) forms.
     *
     * @param applicationError true for the application form, false for the transport form
     * @param errorCode        the error code
     * @param frameType        the offending frame type; only present on the transport form
     * @param reasonPhrase     the human-readable reason, possibly null
     */
    record ConnectionClose(boolean applicationError, long errorCode, long frameType, String reasonPhrase)
            implements Frame {

        /** Builds a transport {@code CONNECTION_CLOSE}. */
        public static ConnectionClose transport(TransportError error, String reason) {
            // Both factories set frameType to 0. The application form never writes the field, and
            // a transport close built here reports frame type 0.
            return new ConnectionClose(false, error.code(), 0, reason);
        }

        /** Builds an application {@code CONNECTION_CLOSE}. */
        public static ConnectionClose application(long errorCode, String reason) {
            return new ConnectionClose(true, errorCode, 0, reason);
        }

        @Override public long type() {
            return applicationError ? 0x1dL : 0x1cL;
        }

        @Override public void writeTo(ByteWriter w) {
            // The transport form writes error code, frame type and reason, while the application
            // form omits the frame type, matching readConnectionClose.
            w.varint(type()).varint(errorCode);
            if (!applicationError) {
                w.varint(frameType);
            }
            // A null reason encodes as a zero-length field.
            w.lengthPrefixed(reasonBytes());
        }

        @Override public int encodedSize() {
            // The reason is converted once and used for both the length varint and the byte count,
            // so the size reflects UTF-8 bytes rather than characters; "é" is one character but
            // two bytes.
            byte[] reason = reasonBytes();
            int size = VarInt.sizeOf(type()) + VarInt.sizeOf(errorCode)
                    + VarInt.sizeOf(reason.length) + reason.length;
            if (!applicationError) {
                size += VarInt.sizeOf(frameType);
            }
            return size;
        }

        private byte[] reasonBytes() {
            // Null maps to Bytes.EMPTY, so writeTo and encodedSize never need their own null
            // checks.
            return reasonPhrase == null ? Bytes.EMPTY : reasonPhrase.getBytes(StandardCharsets.UTF_8);
        }
    }

    // --- datagrams ----------------------------------------------------------

    /**
     * {@code DATAGRAM}. A length field is written only when {@code hasExplicitLength} is set.
     */
    record Datagram(byte[] data, boolean hasExplicitLength) implements Frame {
        @Override public long type() {
            // 0x31 carries a length field, while 0x30 runs to the end of the payload.
            return hasExplicitLength ? 0x31L : 0x30L;
        }

        @Override public void writeTo(ByteWriter w) {
            w.varint(type());
            if (hasExplicitLength) {
                w.varint((long) data.length);
            }
            w.bytes(data);
        }

        @Override public int encodedSize() {
            // The length varint is counted only when it is written.
            return VarInt.sizeOf(type()) + (hasExplicitLength ? VarInt.sizeOf(data.length) : 0)
                    + data.length;
        }

        @Override public boolean equals(Object o) {
            // The flag is part of equality because it changes the encoded bytes.
            return o instanceof Datagram d
                    && hasExplicitLength == d.hasExplicitLength
                    && Arrays.equals(data, d.data);
        }

        @Override public int hashCode() {
            return Arrays.hashCode(data);
        }
    }

    // --- decoding -----------------------------------------------------------

    /** Reads one frame from the reader, which must be positioned at a frame type. */
    static Frame read(ByteReader r) throws QuicException {
        // typeCode consumes the type, so every branch below reads only the frame body.
        long type = r.typeCode();

        if (type == 0x00L) {
            // consecutive padding bytes coalesce into one frame
            int count = 1;
            // count starts at 1 for the type byte already consumed. For example, bytes 00 00 00 01
            // yield Padding(3), and the next read returns Ping.
            while (r.hasRemaining() && r.peek() == 0) {
                r.skip(1);
                count++;
            }
            return new Padding(count);
        }
        if (type == 0x01L) {
            return new Ping();
        }
        if (type == 0x1eL) {
            return new HandshakeDone();
        }
        if (FrameType.isAck(type)) {
            // Ack.read receives the type so it can decide whether ECN counts follow.
            return Ack.read(type, r);
        }
        if (type == 0x04L) {
            // Java evaluates constructor arguments left to right, so these varints are consumed in
            // wire order; the other multi-field branches rely on the same rule.
            return new ResetStream(r.varint(), r.varint(), r.varint());
        }
        if (type == 0x05L) {
            return new StopSending(r.varint(), r.varint());
        }
        if (type == 0x06L) {
            long offset = r.varint();
            byte[] data = r.lengthPrefixed();
            // the frame must not extend a crypto stream past 2^62-1
            if (offset + data.length > 4611686018427387903L) {
                throw QuicException.frameEncoding(type, "CRYPTO data ends beyond 2^62-1");
            }
            // Crypto's constructor has no checks of its own, so the bound above is the only limit
            // applied to decoded CRYPTO frames.
            return new Crypto(offset, data);
        }
        if (type == 0x07L) {
            byte[] token = r.lengthPrefixed();
            // Checked here so that an empty token from the wire fails as a QuicException rather
            // than as IllegalArgumentException from the constructor.
            if (token.length == 0) {
                throw QuicException.frameEncoding(type, "NEW_TOKEN with an empty token");
            }
            return new NewToken(token);
        }
        if (FrameType.isStream(type)) {
            // The offset, length and FIN flags carried in the type bits are decoded in readStream.
            return readStream(type, r);
        }
        if (type == 0x10L) {
            return new MaxData(r.varint());
        }
        if (type == 0x11L) {
            return new MaxStreamData(r.varint(), r.varint());
        }
        if (type == 0x12L || type == 0x13L) {
            long limit = r.varint();
            // Checked before the constructor so that the failure is a frame-encoding error naming
            // the type, not the constructor's IllegalArgumentException.
            if (limit > MaxStreams.MAX_COUNT) {
                throw QuicException.frameEncoding(type, "stream limit " + limit + " exceeds 2^60");
            }
            return new MaxStreams(type == 0x12L, limit);
        }
        if (type == 0x14L) {
            return new DataBlocked(r.varint());
        }
        if (type == 0x15L) {
            return new StreamDataBlocked(r.varint(), r.varint());
        }
        if (type == 0x16L || type == 0x17L) {
            long limit = r.varint();
            if (limit > MaxStreams.MAX_COUNT) {
                throw QuicException.frameEncoding(type, "stream limit " + limit + " exceeds 2^60");
            }
            // The type code alone chooses the direction, the same way as for MAX_STREAMS.
            return new StreamsBlocked(type == 0x16L, limit);
        }
        if (type == 0x18L) {
            return readNewConnectionId(type, r);
        }
        if (type == 0x19L) {
            return new RetireConnectionId(r.varint());
        }
        if (type == 0x1aL) {
            // Exactly LENGTH bytes are read, so the constructor's length check always passes on
            // this path.
            return new PathChallenge(r.bytes(PathChallenge.LENGTH));
        }
        if (type == 0x1bL) {
            return new PathResponse(r.bytes(PathChallenge.LENGTH));
        }
        if (FrameType.isConnectionClose(type)) {
            // The type is passed on so the helper can tell the transport form from the application
            // form.
            return readConnectionClose(type, r);
        }
        if (FrameType.isDatagram(type)) {
            boolean explicit = (type == 0x31L);
            // 0x30 takes every remaining byte, so a DATAGRAM of that type ends payload parsing.
            byte[] data = explicit ? r.lengthPrefixed() : r.rest();
            return new Datagram(data, explicit);
        }
        // Any unhandled code fails the frame, and readAll propagates the exception, so the whole
        // payload is rejected.
        throw new QuicException(TransportError.FRAME_ENCODING_ERROR,
                "unknown frame type " + FrameType.name(type));
    }

    /**
     * The type bits select the optional fields. Example: 0x0b has no offset bit but has length and
     * FIN bits, so offset is 0, the data is length-prefixed and fin is true.
     */
    private static Stream readStream(long type, ByteReader r) throws QuicException {
        long streamId = r.varint();
        long offset = (type & 0x04L) != 0 ? r.varint() : 0;
        boolean explicitLength = (type & 0x02L) != 0;
        byte[] data = explicitLength ? r.lengthPrefixed() : r.rest();
        boolean fin = (type & 0x01L) != 0;
        // Checked before the constructor so that the error surfaces as a frame-encoding
        // QuicException carrying the type.
        if (offset + data.length > VarInt.MAX) {
            throw QuicException.frameEncoding(type, "stream data ends beyond 2^62-1");
        }
        return new Stream(streamId, offset, data, fin, explicitLength);
    }

    private static NewConnectionId readNewConnectionId(long type, ByteReader r) throws QuicException {
        long sequenceNumber = r.varint();
        long retirePriorTo = r.varint();
        // The length is a single byte (0..255), of which only 1..20 is accepted.
        int length = r.u8();
        if (length < 1 || length > 20) {
            throw QuicException.frameEncoding(type,
                    "NEW_CONNECTION_ID length " + length + " is outside 1..20");
        }
        // Enforces the same rule as the constructor, but before the id is read, so the error names
        // the frame type.
        if (retirePriorTo > sequenceNumber) {
            throw QuicException.frameEncoding(type,
                    "retire prior to " + retirePriorTo + " is ahead of sequence number " + sequenceNumber);
        }
        ConnectionId cid = ConnectionId.read(r, length);
        // The token is read at its fixed TOKEN_LENGTH, so the constructor's token check always
        // passes here.
        return new NewConnectionId(sequenceNumber, retirePriorTo, cid, r.bytes(NewConnectionId.TOKEN_LENGTH));
    }

    private static ConnectionClose readConnectionClose(long type, ByteReader r) throws QuicException {
        boolean application = (type == 0x1dL);
        long errorCode = r.varint();
        // The application form has no frame-type field, so it is recorded as 0.
        long frameType = application ? 0 : r.varint();
        byte[] reason = r.lengthPrefixed();
        // The reason decoded here is never null; an empty field yields "" and encodes the same way
        // a null reason does.
        return new ConnectionClose(application, errorCode, frameType,
                new String(reason, StandardCharsets.UTF_8));
    }

    /** Reads every frame in a packet payload. */
    static List<Frame> readAll(byte[] payload) throws QuicException {
        // Each read consumes one whole frame, and the loop stops once the reader is exhausted. An
        // empty payload yields an empty list, and any QuicException discards the frames parsed so
        // far.
        ByteReader r = new ByteReader(payload);
        List<Frame> frames = new ArrayList<>();
        while (r.hasRemaining()) {
            frames.add(read(r));
        }
        return frames;
    }

    /** Writes a list of frames to a packet payload. */
    static byte[] writeAll(List<Frame> frames) {
        // Frames are written in list order with nothing between them, so a STREAM or DATAGRAM
        // frame without a length field must come last; otherwise a reader would absorb the frames
        // after it into its data.
        ByteWriter w = new ByteWriter();
        for (Frame f : frames) {
            f.writeTo(w);
        }
        return w.toByteArray();
    }
}
