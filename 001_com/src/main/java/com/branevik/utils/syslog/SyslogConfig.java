/*
 * Holds the settings for sending to a syslog destination: transport, address, encoding, header
 * format, stream framing, size and queue limits, timeouts and TLS options. Setters that take an
 * enum, charset, facility or name turn null and unparsable input into the field defaults (UDP,
 * UTF-8, USER, LEGACY, NEWLINE), so the getters for those never return null. Numeric setters store
 * values as given, without range checks. The local host name is resolved lazily and cached in a
 * static field shared by every instance.
 */
package com.branevik.utils.syslog;

import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocketFactory;

/**
 * Configuration of the syslog destination.
 */
public class SyslogConfig {

    /** how messages are sent to the destination */
    public enum Protocol {
        /** one datagram per message, the classic syslog transport */
        UDP,
        /** RFC 6587 stream */
        TCP,
        /** the TCP stream protected by TLS, also known as TLS syslog */
        TLS;

        /**
         * Matching ignores case and surrounding whitespace, and ssl and ssltcp are aliases of TLS.
         * Any other text, and null, give null, which setProtocol(String) then turns into UDP, so a
         * misspelled name silently selects UDP.
         */
        public static Protocol parse(String name) {
            if (name == null) {
                return null;
            }
            name = name.trim().toLowerCase();
            return name.equals("udp") ? UDP
                    : name.equals("tcp") ? TCP : (name.equals("tls") || name.equals("ssltcp") || name.equals("ssl")) ? TLS : null;
        }
    }

    /** RFC 3164 (BSD) header or structured RFC 5424 */
    public enum Format {
        /** "<PRI>TIMESTAMP HOSTNAME TAG: message" */
        LEGACY,
        /** "<PRI>1 TIMESTAMP HOSTNAME APP-NAME PROCID MSGID [SD] message" */
        RFC5424
    }

    /** RFC 6587 stream framing, only the octet counting frame can carry a multiline message */
    public enum Framing {
        /** message, then newline, the classic stream */
        NEWLINE,
        /** "length message" */
        OCTET_COUNTING
    }

    private Protocol protocol = Protocol.UDP;
    private String host = "127.0.0.1";
    private int port = 514;
    private Charset charset = StandardCharsets.UTF_8;
    private SyslogFacility facility = SyslogFacility.USER;
    private String ident = "";
    /**
     * A null or empty localName means getLocalName looks up the host name instead.
     */
    private String localName = null;
    private boolean sendLocalName = true;
    private boolean sendLocalTimestamp = true;
    private Format format = Format.LEGACY;
    private Framing framing = Framing.NEWLINE;
    private int maxMessageLength = 1024;
    private boolean truncateMessage = false;
    private int maxQueueSize = 10000;
    private int connectTimeoutMillis = 5000;
    private int reconnectDelayMillis = 5000;
    private SSLSocketFactory sslSocketFactory = null;
    private boolean verifyHostname = true;

    public Protocol getProtocol() {
        return protocol;
    }

    public void setProtocol(Protocol protocol) {
        this.protocol = protocol == null ? Protocol.UDP : protocol;
    }

    public void setProtocol(String name) {
        setProtocol(Protocol.parse(name));
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // Null becomes the empty string and surrounding whitespace is removed; the address is not
        // checked here.
        this.host = host == null ? "" : host.trim();
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // Stored as given, with no check against the valid port range.
        this.port = port;
    }

    public Charset getCharset() {
        return charset;
    }

    public void setCharset(Charset charset) {
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public void setCharset(String name) {
        Charset cs;
        try {
            // A null name throws inside the try, and an unknown or malformed name throws from
            // Charset.forName. Every such failure is caught and ends as UTF-8 through
            // setCharset(Charset).
            cs = Charset.forName(name.trim());
        } catch (Exception ex) {
            cs = null;
        }
        setCharset(cs);
    }

    public SyslogFacility getFacility() {
        return facility;
    }

    public void setFacility(SyslogFacility facility) {
        this.facility = facility == null ? SyslogFacility.USER : facility;
    }

    public void setFacility(String name) {
        // A null from SyslogFacility.parse, for whatever reason, falls back to USER.
        setFacility(SyslogFacility.parse(name));
    }

    /** the syslog tag */
    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident == null ? "" : ident;
    }

    /** sending host name, defaults to the local host name */
    public String getLocalName() {
        // An explicit non-empty name wins. Otherwise the first call resolves the local host name,
        // falling back to "localhost" when resolution throws, and stores it in the static cache so
        // later calls on any instance skip the lookup. Threads racing on the first call may each
        // resolve and write it.
        if (localName != null && !localName.isEmpty()) {
            return localName;
        }
        String name = defaultLocalName;
        if (name == null) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception ex) {
                name = "localhost";
            }
            defaultLocalName = name;
        }
        return name;
    }

    public void setLocalName(String localName) {
        // Whitespace-only input trims to empty, which getLocalName treats the same as null.
        this.localName = localName == null ? null : localName.trim();
    }

    public boolean isSendLocalName() {
        return sendLocalName;
    }

    public void setSendLocalName(boolean sendLocalName) {
        this.sendLocalName = sendLocalName;
    }

    public boolean isSendLocalTimestamp() {
        return sendLocalTimestamp;
    }

    public void setSendLocalTimestamp(boolean sendLocalTimestamp) {
        this.sendLocalTimestamp = sendLocalTimestamp;
    }

    public Format getFormat() {
        return format;
    }

    public void setFormat(Format format) {
        this.format = format == null ? Format.LEGACY : format;
    }

    public Framing getFraming() {
        return framing;
    }

    public void setFraming(Framing framing) {
        this.framing = framing == null ? Framing.NEWLINE : framing;
    }

    public int getMaxMessageLength() {
        return maxMessageLength;
    }

    /**
     * Maximum message size.
     */
    public void setMaxMessageLength(int maxMessageLength) {
        // No bounds check; zero or negative values are stored as is.
        this.maxMessageLength = maxMessageLength;
    }

    public boolean isTruncateMessage() {
        return truncateMessage;
    }

    public void setTruncateMessage(boolean truncateMessage) {
        this.truncateMessage = truncateMessage;
    }

    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    public void setMaxQueueSize(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    public int getConnectTimeoutMillis() {
        return connectTimeoutMillis;
    }

    public void setConnectTimeoutMillis(int connectTimeoutMillis) {
        this.connectTimeoutMillis = connectTimeoutMillis;
    }

    public int getReconnectDelayMillis() {
        return reconnectDelayMillis;
    }

    public void setReconnectDelayMillis(int reconnectDelayMillis) {
        this.reconnectDelayMillis = reconnectDelayMillis;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public boolean isVerifyHostname() {
        return verifyHostname;
    }

    public void setVerifyHostname(boolean verifyHostname) {
        this.verifyHostname = verifyHostname;
    }

    /**
     * Shared across all instances and never refreshed once set; volatile makes a written name
     * visible to other threads.
     */
    private static volatile String defaultLocalName;
}
