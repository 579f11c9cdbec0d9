/*
 * Tracks an FTP control connection passing through a tunnel and records the data-channel addresses
 * that the server announces in replies to PASV or EPSV. The shared Properties map is keyed by
 * prefix plus ip:port, and each value is the time the entry was added. sent() splits client bytes
 * into lines and queues one flag per command. received() splits server bytes into lines for
 * replyLine(), and each final reply uses up the oldest flag. add() writes under the map's lock,
 * and the static consume() removes an entry and accepts it only if it is younger than TARGET_LIFE.
 */
package com.branevik.tunnel2;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class FTPPassiveTargets {
    /**
     * Entries older than 300000 ms are rejected by consume() and purged by add().
     */
    static final long TARGET_LIFE = 300000L;
    /**
     * Once the shared map holds this many entries, add() empties it completely before inserting.
     */
    static final int MAX_TARGETS = 1000;
    /**
     * Bytes past this length on one line are dropped until the next newline resets the buffer.
     */
    static final int MAX_LINE = 8192;

    /**
     * Shared with other users of the same map; every access here synchronizes on it, and values
     * are millisecond timestamps stored as strings.
     */
    Properties targets = null;
    String key_prefix = "";
    String dest_ip = "";
    InetAddress peer = null;
    StringBuffer command_line = new StringBuffer();
    StringBuffer reply_line = new StringBuffer();
    /**
     * FIFO of Booleans, one per client command, TRUE for PASV or EPSV, matched in order against
     * final replies.
     */
    Vector awaiting = new Vector();
    /**
     * Three-digit code of a multi-line reply still open, or null when none is.
     */
    String multiline_code = null;

    public FTPPassiveTargets(Properties p, String tunnel_key_prefix, String tunnel_destination_ip, InetAddress tunnel_peer) {
        targets = p;
        key_prefix = tunnel_key_prefix;
        dest_ip = tunnel_destination_ip;
        peer = tunnel_peer;
    }

    /**
     * An unparsable localPort counts as 0; the result is true when localPort's digits start with
     * 444 or equal 55555, or destPort is one of the fixed values or "0".
     */
    public static boolean magicTunnel(Properties tunnel) {
        int port = 0;
        try {
            port = Integer.parseInt(tunnel.getProperty("localPort", "0"));
        } catch (NumberFormatException nfe) {}
        String dest_port = tunnel.getProperty("destPort", "");
        return ("" + port).startsWith("444") || port == 55555 || dest_port.equals("55555") || dest_port.equals("55580") || dest_port.equals("55521") || dest_port.equals("0");
    }

    public static boolean magicTarget(Properties tunnel, String dest_ip, int dest_port) {
        if (!magicTunnel(tunnel)) {
            return false;
        }
        // destIp must equal dest_ip as an exact string, so differently written forms of one
        // address do not match.
        if (tunnel.getProperty("destIp", "").equals(dest_ip) && (dest_port == 55521 || dest_port == 55580)) {
            return true;
        }
        return false;
    }

    /**
     * For other tunnels, a localPort ending in 21 (for example 21 or 2121) plus a destPort equal
     * to dest_port marks the FTP control connection.
     */
    public static boolean ftpControlTarget(Properties tunnel, int dest_port) {
        if (magicTunnel(tunnel)) {
            return dest_port == 55521;
        }
        int port = 0;
        try {
            port = Integer.parseInt(tunnel.getProperty("localPort", "0"));
        } catch (NumberFormatException nfe) {}
        return ("" + port).endsWith("21") && tunnel.getProperty("destPort", "").equals("" + dest_port);
    }

    /**
     * Removing the entry makes each target single-use, so a second call finds null and returns
     * false.
     */
    public static boolean consume(Properties targets, String target) {
        synchronized (targets) {
            String when = (String)targets.remove(target);
            return when != null && (System.currentTimeMillis() - Long.parseLong(when)) <= TARGET_LIFE;
        }
    }

    /**
     * trim() drops the trailing carriage return, blank lines queue nothing, and the verb before
     * the first space is compared case-insensitively.
     */
    public synchronized void sent(byte[] b, int off, int len) {
        for (int x = off; x < off + len; x++) {
            if (b[x] == (byte)0x0a) {
                String line = command_line.toString().trim();
                command_line.setLength(0);
                if (!line.equals("")) {
                    String cmd = line;
                    if (cmd.indexOf(" ") > 0) {
                        cmd = cmd.substring(0, cmd.indexOf(" "));
                    }
                    // Clearing the queue loses the pairing for every pending command, so later
                    // replies may line up with the wrong command until the queue drains.
                    if (awaiting.size() >= MAX_AWAITING) {
                        awaiting.removeAllElements();
                    }
                    awaiting.addElement((cmd.equalsIgnoreCase("PASV") || cmd.equalsIgnoreCase("EPSV")) ? Boolean.TRUE : Boolean.FALSE);
                }
            } else if (command_line.length() < MAX_LINE) {
                // Each byte maps to the char with the same value, so any byte sequence can be
                // buffered.
                command_line.append((char)(b[x] & 0xff));
            }
        }
    }

    /**
     * Only one trailing carriage return is stripped before the line is parsed.
     */
    public synchronized void received(byte[] b, int off, int len) {
        for (int x = off; x < off + len; x++) {
            if (b[x] == (byte)0x0a) {
                String line = reply_line.toString();
                reply_line.setLength(0);
                if (line.endsWith("\r")) line = line.substring(0,line.length() - 1);
                replyLine(line);
            } else if (reply_line.length() < MAX_LINE) {
                reply_line.append((char)(b[x] & 0xff));
            }
        }
    }

    static final int MAX_AWAITING = 1000;

    /**
     * Lines of a multi-line reply are skipped until its closing "nnn " line, and lines that lack
     * three leading digits followed by a space or the end of the line are ignored.
     */
    void replyLine(String line) {
        // Skip over multi-line replies...
        if (multiline_code != null) {
            if (line.startsWith(multiline_code + " ") || line.equals(multiline_code)) {
                multiline_code = null;
            } else {
                return;
            }
        } else {
            if (line.length() < 3 || !Character.isDigit(line.charAt(0)) || !Character.isDigit(line.charAt(1)) || !Character.isDigit(line.charAt(2))) {
                return;
            }
            if (line.length() > 3 && line.charAt(3) == '-') {
                multiline_code = line.substring(0, 3);
                return;
            } else if (line.length() > 3 && line.charAt(3) != ' ') {
                return;
            }
        }
        // Skip any preliminary replies
        if (line.charAt(0) == '1') return;

        // If nothing is awaiting a reply, then abort
        if (awaiting.size() == 0) return;

        // Replies starting with 1 return before this point without using up a flag, because their
        // command still gets a final reply later.
        boolean passive = ((Boolean)awaiting.remove(0)).booleanValue();
        if (!passive) return;

        try {
            // For "227 ... (a,b,c,d,19,137)", the port is 19*256+137 = 5001, and cutting twice at
            // the last comma leaves a.b.c.d.
            if (line.startsWith("227 ")) {
                // Search for target
                String match = line.substring(line.lastIndexOf("(") + 1, line.lastIndexOf(")"));
                int port = (Integer.parseInt(match.split(",")[4].trim()) * 256) + (Integer.parseInt(match.split(",")[5].trim()));
                match = match.substring(0, match.lastIndexOf(","));
                match = match.substring(0, match.lastIndexOf(","));
                String ip = match.replace(',', '.').trim();
                // Make sure it's valid
                String[] parts = ip.split("\\.");
                if (parts.length != 4) return;
                for (int x = 0; x < parts.length; x++) {
                    int num = Integer.parseInt(parts[x]);
                    if (num < 0 || num > 255) return;
                }
                // An announced address other than dest_ip is recorded only if it equals the tunnel
                // peer or both are loopback, so a reply cannot open some unrelated host.
                if (!ip.equals(dest_ip)) {
                    // Only accept a different IP if it is the peer, or both are loopback.
                    if (peer == null) return;
                    InetAddress auth = InetAddress.getByName(ip);
                    if (!auth.equals(peer)) {
                        if (!(auth.isLoopbackAddress() && peer.isLoopbackAddress())) {
                            return;
                        }
                    }
                }
                add(ip, port);
            } else if (line.startsWith("229 ")) {
                // Search for target
                String match = line.substring(line.lastIndexOf("(") + 1, line.lastIndexOf(")"));
                // EPSV replies carry no address, so dest_ip is used; for "(|||6446|)", splitting
                // on | gives index 3 = 6446.
                add(dest_ip, Integer.parseInt(match.split("\\|")[3]));
            }
        } catch(Exception e) {}
    }

    /**
     * An empty ip, or a port outside 1..65535, adds nothing; a malformed reply never gets here,
     * because its parse exception is caught and ignored in replyLine().
     */
    void add(String ip, int port) {
        if (ip.equals("") || port < 1 || port > 65535) return;
        synchronized (targets) {
            long now = System.currentTimeMillis();
            // Cleanup expired targets
            {
                // Expired keys are gathered first and removed afterwards, so the map is not
                // modified while its keys are being enumerated.
                Vector expired = new Vector();
                Enumeration e = targets.keys();
                while (e.hasMoreElements()) {
                    String target = e.nextElement().toString();
                    // Every value must be a numeric timestamp, or parseLong throws out of add().
                    long delta = now - Long.parseLong(targets.getProperty(target));
                    if (delta > TARGET_LIFE)
                        expired.addElement(target);
                }
                for (int x = 0; x < expired.size(); x++)
                    targets.remove(expired.elementAt(x));
            }
            // DoS Protection
            if (targets.size() >= MAX_TARGETS) targets.clear();
            // Add new target
            targets.put(key_prefix + ip + ":" + port, "" + now);
        }
    }
}
