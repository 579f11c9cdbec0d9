/*
 * Encodes and decodes HTTP/3 frames, each made of a varint type, a varint body length and the
 * body. read parses one frame from a ByteReader. It rewinds and returns null when the bytes are
 * incomplete, and throws Http3Exception when a frame is too long, forbidden or malformed; readAll
 * repeats it until the first null. Each record's writeTo emits the same type, length and body
 * layout, and writeAll concatenates them. Known types become typed records, and any other type is
 * kept as Unknown with its raw body.
 */
package net.vellano;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sydavik.QuicException;
import net.sydavik.util.ByteReader;
import net.sydavik.util.ByteWriter;

/**
 * HTTP/3 frames. Reserved frame types follow the {@code 0x1f*N + 0x21}
 * pattern.
 */
public sealed interface Http3Frame
        permits Http3Frame.Data, Http3Frame.Headers, Http3Frame.Settings,
                Http3Frame.GoAway, Http3Frame.MaxPushId, Http3Frame.CancelPush,
                Http3Frame.Unknown {

    /**
     * Types with no record here, such as 0x02, fall through to Unknown in read.
     */
    long TYPE_DATA         = 0x00;
    long TYPE_HEADERS      = 0x01;
    long TYPE_CANCEL_PUSH  = 0x03;
    long TYPE_SETTINGS     = 0x04;
    long TYPE_PUSH_PROMISE = 0x05;
    long TYPE_GOAWAY       = 0x07;
    long TYPE_MAX_PUSH_ID  = 0x0d;

    long type();
    void writeTo(ByteWriter w);

    /** Reads one whole frame, or returns {@code null} and consumes nothing if it is not all there yet. */
    static Http3Frame read(ByteReader r, long maxFrameLength) throws Http3Error.Http3Exception {
        // Saved so every incomplete case can rewind the reader, letting the caller retry once more
        // bytes arrive.
        int start = r.offset();
        try {
            if (r.remaining() < 2) {            // a type and a length are at least two bytes
                return null;
            }
            long type   = r.varint();
            long length = r.varint();
            // Checked before the body is known to be present, so an oversized frame is refused as
            // soon as its length is read rather than after buffering it.
            if (length > maxFrameLength) {
                throw new Http3Error.Http3Exception(Http3Error.EXCESSIVE_LOAD,
                        "frame of " + length + " bytes exceeds the " + maxFrameLength + "-byte limit");
            }
            // Past this check the length is no larger than remaining(), so the int cast in the
            // slice below loses nothing.
            if (length > r.remaining()) {
                r.seek(start);
                return null;
            }
            // Each body parser works on this slice of exactly length bytes, so it cannot read into
            // the next frame.
            ByteReader body = r.slice((int) length);
            if      (type == TYPE_DATA)         return new Data(body.rest());
            else if (type == TYPE_HEADERS)      return new Headers(body.rest());
            else if (type == TYPE_SETTINGS)     return Settings.read(body);
            else if (type == TYPE_GOAWAY)       return new GoAway(bodyVarint(body));
            else if (type == TYPE_MAX_PUSH_ID)  return new MaxPushId(bodyVarint(body));
            else if (type == TYPE_CANCEL_PUSH)  return new CancelPush(bodyVarint(body));
            else if (type == TYPE_PUSH_PROMISE) {
                // A client that never raised MAX_PUSH_ID gave no permission to receive a PUSH_PROMISE.
                throw new Http3Error.Http3Exception(Http3Error.ID_ERROR,
                        "PUSH_PROMISE received but MAX_PUSH_ID was never raised");
            }
            else                                return new Unknown(type, body.rest());
        } catch (QuicException e) {
            // A QuicException from reading the type or length means the header is cut short, so
            // the reader rewinds and reports no frame. Http3Exception extends Exception directly
            // and is not caught here, so it still propagates.
            r.seek(start);
            return null;
        }
    }

    /** Reads the varint that makes up a complete frame body; a body too short for it is malformed. */
    private static long bodyVarint(ByteReader body) throws Http3Error.Http3Exception {
        try {
            // The whole body is already present here, so a failing read means a bad body rather
            // than missing bytes, hence FRAME_ERROR instead of null.
            return body.varint();
        } catch (QuicException e) {
            throw new Http3Error.Http3Exception(Http3Error.FRAME_ERROR, "malformed frame: " + e.getMessage());
        }
    }

    /** Whether {@code type} is one of the reserved frame type values. */
    static boolean isReservedType(long type) {
        // Types below 0x21 are excluded first, which keeps the modulo off negative values. For
        // example, 0x21 and 0x40 (0x21 + 0x1f) are reserved, while 0x22 is not.
        return type >= 0x21 && (type - 0x21) % 0x1f == 0;
    }

    /** {@code RESERVED} for a reserved type, a generic fallback for an unknown one, and its own name otherwise. */
    static String name(long type) {
        // Checked before the switch so that reserved values print as RESERVED rather than UNKNOWN.
        if (isReservedType(type)) {
            return String.format("RESERVED(0x%x)", type);
        }
        return switch ((int) type) {
            case 0x00 -> "DATA";
            case 0x01 -> "HEADERS";
            case 0x03 -> "CANCEL_PUSH";
            case 0x04 -> "SETTINGS";
            case 0x05 -> "PUSH_PROMISE";
            case 0x07 -> "GOAWAY";
            case 0x0d -> "MAX_PUSH_ID";
            default   -> String.format("UNKNOWN(0x%x)", type);
        };
    }

    // --- frame bodies ---------------------------------------------------------

    record Data(byte[] payload) implements Http3Frame {
        public long type() { return TYPE_DATA; }
        public void writeTo(ByteWriter w) { w.varint(TYPE_DATA).varint(payload.length).bytes(payload); }
        /**
         * A record compares array components by reference, so equality and hashing are redefined
         * over the array contents.
         */
        public boolean equals(Object o) { return o instanceof Data d && Arrays.equals(payload, d.payload); }
        public int hashCode() { return Arrays.hashCode(payload); }
        public String toString() { return "DATA[" + payload.length + " bytes]"; }
    }

    record Headers(byte[] encodedFieldSection) implements Http3Frame {
        public long type() { return TYPE_HEADERS; }
        public void writeTo(ByteWriter w) {
            w.varint(TYPE_HEADERS).varint(encodedFieldSection.length).bytes(encodedFieldSection);
        }
        /**
         * Content-based equality, the same as in Data.
         */
        public boolean equals(Object o) { return o instanceof Headers h && Arrays.equals(encodedFieldSection, h.encodedFieldSection); }
        public int hashCode() { return Arrays.hashCode(encodedFieldSection); }
        public String toString() { return "HEADERS[" + encodedFieldSection.length + " bytes]"; }
    }

    /**
     * SETTINGS. Identifiers and values are QUIC varints.
     */
    record Settings(Map<Long, Long> values) implements Http3Frame {

        public static final long QPACK_MAX_TABLE_CAPACITY   = 0x01;
        public static final long MAX_FIELD_SECTION_SIZE     = 0x06;
        public static final long QPACK_BLOCKED_STREAMS      = 0x07;

        /** The value of setting {@code identifier}, or {@code defaultValue} if it was not sent. */
        public long get(long identifier, long defaultValue) {
            // Identifiers the peer did not send fall back to defaultValue, because the map holds
            // only what was read or given.
            return values.getOrDefault(identifier, defaultValue);
        }

        public long type() { return TYPE_SETTINGS; }

        public void writeTo(ByteWriter w) {
            // The body is built first because the length prefix written ahead of it is its byte
            // count, which depends on each varint's encoded size.
            var body = new ByteWriter(64);
            for (var e : values.entrySet()) {
                body.varint(e.getKey()).varint(e.getValue());
            }
            byte[] b = body.toByteArray();
            w.varint(TYPE_SETTINGS).varint(b.length).bytes(b);
        }

        // HTTP/2 setting identifiers, forbidden in HTTP/3.
        private static final long[] FORBIDDEN_HTTP2_SETTINGS = {0x02, 0x03, 0x04, 0x05};

        static Settings read(ByteReader r) throws Http3Error.Http3Exception {
            // Insertion order keeps identifiers in arrival order, and an empty body yields an
            // empty map.
            var values = new LinkedHashMap<Long, Long>();
            try {
                while (r.hasRemaining()) {
                    long id = r.varint();
                    long v  = r.varint();
                    // The forbidden check runs before storing, so an identifier such as 0x02 fails
                    // on its first occurrence and never reaches the duplicate check.
                    for (long forbidden : FORBIDDEN_HTTP2_SETTINGS) {
                        if (id == forbidden) {
                            throw new Http3Error.Http3Exception(Http3Error.SETTINGS_ERROR,
                                    "setting 0x" + Long.toHexString(id) + " is an HTTP/2 setting and is forbidden");
                        }
                    }
                    // A setting may appear only once.
                    if (values.put(id, v) != null) {
                        // put returns the earlier value for a repeated identifier, so the second
                        // occurrence fails even when both carry the same value.
                        throw new Http3Error.Http3Exception(Http3Error.SETTINGS_ERROR,
                                "setting 0x" + Long.toHexString(id) + " appears twice");
                    }
                }
            } catch (QuicException e) {
                // An identifier without its value, or a varint that is cut off, ends up here
                // because the body was already sliced to its declared length.
                throw new Http3Error.Http3Exception(Http3Error.FRAME_ERROR, "malformed SETTINGS: " + e.getMessage());
            }
            return new Settings(values);
        }

        public String toString() { return "SETTINGS" + values; }
    }

    record GoAway(long streamOrPushId) implements Http3Frame {
        public long type() { return TYPE_GOAWAY; }
        public void writeTo(ByteWriter w) {
            // The varint is written into its own buffer to learn its encoded size for the length
            // prefix; MaxPushId and CancelPush do the same.
            var body = new ByteWriter(8);
            body.varint(streamOrPushId);
            byte[] b = body.toByteArray();
            w.varint(TYPE_GOAWAY).varint(b.length).bytes(b);
        }
    }

    record MaxPushId(long pushId) implements Http3Frame {
        public long type() { return TYPE_MAX_PUSH_ID; }
        public void writeTo(ByteWriter w) {
            var body = new ByteWriter(8);
            body.varint(pushId);
            byte[] b = body.toByteArray();
            w.varint(TYPE_MAX_PUSH_ID).varint(b.length).bytes(b);
        }
    }

    record CancelPush(long pushId) implements Http3Frame {
        public long type() { return TYPE_CANCEL_PUSH; }
        public void writeTo(ByteWriter w) {
            var body = new ByteWriter(8);
            body.varint(pushId);
            byte[] b = body.toByteArray();
            w.varint(TYPE_CANCEL_PUSH).varint(b.length).bytes(b);
        }
    }

    /** A frame this implementation does not know. */
    record Unknown(long type, byte[] payload) implements Http3Frame {
        /**
         * type() is the record's own accessor, so whatever type value was read is written back
         * unchanged.
         */
        public void writeTo(ByteWriter w) { w.varint(type).varint(payload.length).bytes(payload); }
        public boolean equals(Object o) { return o instanceof Unknown u && type == u.type && Arrays.equals(payload, u.payload); }
        public int hashCode() { return (int) type * 31 + Arrays.hashCode(payload); }
    }

    /** The type and length that begin a frame. */
    record Header(long type, long length) {}

    /** Reads the type and length of the next frame, or {@code null} if that much is not here yet. */
    static Header readHeader(ByteReader r) {
        // Unlike read, this has no two-byte precheck and no length limit. It only parses, and
        // rewinds on a short buffer.
        int start = r.offset();
        try {
            long type   = r.varint();
            long length = r.varint();
            return new Header(type, length);
        } catch (QuicException e) {
            r.seek(start);
            return null;
        }
    }

    static byte[] writeAll(List<Http3Frame> frames) {
        var w = new ByteWriter(256);
        for (var f : frames) f.writeTo(w);
        return w.toByteArray();
    }

    /**
     * Stops at the first incomplete frame and leaves those bytes unread. Any Http3Exception
     * escapes, and the frames collected so far are discarded with it.
     */
    static List<Http3Frame> readAll(ByteReader r, long maxFrameLength) throws Http3Error.Http3Exception {
        var out = new ArrayList<Http3Frame>();
        while (true) {
            Http3Frame f = read(r, maxFrameLength);
            if (f == null) return out;
            out.add(f);
        }
    }
}
