package com.branevik.utils.mail.imap;

import com.branevik.utils.mail.net.MailProperties;
import com.branevik.utils.mail.net.MailSasl;
import com.branevik.utils.mail.net.MailSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single IMAP connection. One logical operation at a time: command writes a
 * tagged command, and synchronizes on this object so any concurrent callers on
 * the same connection are serialized rather than interleaved.
 */
final class Protocol {

    private static final AtomicInteger PREFIX = new AtomicInteger();

    private final MailSocket socket;
    private final String tagPrefix;
    private int tagNum = 0;
    private final Set<String> caps = new HashSet<>();
    private boolean utf8 = false;
    private boolean authenticated = false;
    private boolean dead = false;
    private Handler handler;

    private Protocol(MailSocket socket, String tagPrefix) {
        this.socket = socket;
        this.tagPrefix = tagPrefix;
    }

    private static String prefix(int n) {
        StringBuilder sb = new StringBuilder();
        n &= 0x7ffffff;
        do {
            sb.insert(0, (char) ('A' + (n % 26)));
            n = n / 26 - 1;
        } while (n >= 0);
        return sb.toString();
    }

    /** Connect, read the greeting, and bring up STARTTLS if negotiated. */
    static Protocol open(MailProperties props, String host, int port, boolean ssl)
            throws IOException, ProtocolException {
        String prefix = prefix(PREFIX.getAndIncrement());
        MailSocket s = MailSocket.connect(props, host, port, ssl);
        Protocol p = new Protocol(s, prefix);
        try {
            p.greeting();
            boolean required = props.getBoolean("starttls.required", false);
            if (!s.isTls() && (required || props.getBoolean("starttls.enable", false))) {
                if (p.hasCapability("STARTTLS") && !p.authenticated) {
                    p.simpleCommand("STARTTLS", null);
                    try {
                        s.startTls();
                    } catch (IOException e) {
                        throw new ProtocolException("STARTTLS failure", e);
                    }
                    p.capability();
                } else if (required) {
                    throw new ProtocolException("STARTTLS required but not supported by server");
                }
            }
            return p;
        } catch (IOException | ProtocolException | RuntimeException e) {
            p.dead = true;
            s.close();
            throw e;
        }
    }

    private void greeting() throws IOException, ProtocolException {
        Response r;
        try {
            r = Response.read(socket, false);
        } catch (IOException e) {
            throw new ConnectionException(Response.bye("Mail Exception: " + e));
        }
        r.release();
        if (r.isBYE()) {
            throw new ConnectionException(r);
        }
        if (r.keyword.equals("PREAUTH")) {
            authenticated = true;
        }
        if (!capabilitiesFrom(r)) {
            capability();
        }
    }

    /** Adopt a [CAPABILITY ...] response code as the capability list. */
    private boolean capabilitiesFrom(Response r) {
        String code = r.getCode();
        if (code != null && code.toUpperCase(Locale.ROOT).startsWith("CAPABILITY ")) {
            setCapabilities(code.substring(11).trim().split(" +"));
            return true;
        }
        return false;
    }

    private void setCapabilities(String[] list) {
        caps.clear();
        for (int x = 0; x < list.length; x++) {
            if (list[x].length() > 0) {
                caps.add(list[x].toUpperCase(Locale.ROOT));
            }
        }
    }

    synchronized void capability() throws ProtocolException {
        Response[] rs = command("CAPABILITY", null);
        handleResult(rs[rs.length - 1]);
        for (int x = 0; x < rs.length; x++) {
            if (rs[x].isUntagged() && rs[x].keyword.equals("CAPABILITY")) {
                List<String> list = rs[x].readAtoms();
                setCapabilities(list.toArray(new String[0]));
            }
        }
    }

    boolean hasCapability(String c) {
        return caps.contains(c.toUpperCase(Locale.ROOT));
    }

    boolean isAuthenticated() {
        return authenticated;
    }

    boolean isUtf8() {
        return utf8;
    }

    boolean isDead() {
        return dead || socket.isClosed();
    }

    void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** {@code AUTHENTICATE PLAIN}. Synchronized: one operation at a time. */
    synchronized void authenticatePlain(String user, String password) throws ProtocolException {
        String[] steps = { MailSasl.plain("", user, password) };
        authenticate("PLAIN", null, steps, "AUTHENTICATE PLAIN command");
    }

    /** {@code AUTHENTICATE LOGIN}. Synchronized: one operation at a time. */
    synchronized void authenticateLogin(String user, String password) throws ProtocolException {
        String[] steps = { MailSasl.login(user), MailSasl.login(password) };
        authenticate("LOGIN", null, steps, "AUTHENTICATE LOGIN command");
    }

    /** {@code AUTHENTICATE XOAUTH2}, sending the token inline when SASL-IR allows. */
    synchronized void authenticateXoauth2(String user, String token) throws ProtocolException {
        String ir = MailSasl.xoauth2(user, token);
        if (hasCapability("SASL-IR")) {
            authenticate("XOAUTH2", ir, new String[0], "SASL authentication command");
        } else {
            // No SASL-IR: the server sends an empty challenge, and one step is the response.
            authenticate("XOAUTH2", null, new String[] { ir }, "SASL authentication command");
        }
    }

    /**
     * Run an {@code AUTHENTICATE} exchange, answering each continuation with
     * the next step, or with an empty line when steps run out.
     */
    private void authenticate(String mech, String initial, String[] steps, String what)
            throws ProtocolException {
        String tag = nextTag();
        Response done = null;
        try {
            socket.suppressTrace(what + " trace suppressed"); // credential material
            socket.writeLine(tag + " AUTHENTICATE " + mech + (initial == null ? "" : " " + initial));
            int step = 0;
            while (done == null) {
                Response r = Response.read(socket, utf8);
                r.release();
                if (r.isContinuation()) {
                    socket.writeLine(step < steps.length ? steps[step] : "");
                    step++;
                } else if (r.isTagged() && r.tag.equals(tag)) {
                    done = r;
                } else if (r.isBYE()) {
                    throw new ConnectionException(r);
                } else {
                    dispatch(r);
                }
            }
            socket.resumeTrace();
        } catch (IOException e) {
            throw lost(e);
        } catch (ConnectionException e) {
            kill();
            throw e;
        }
        socket.debug(what + " result: " + done);
        handleResult(done);
        loggedIn(done);
    }

    /**
     * Send {@code LOGIN user password}. Synchronized: one operation at a time.
     */
    synchronized void login(String user, String password) throws ProtocolException {
        Argument args = new Argument()
                .string(user == null ? "" : user)
                .string(password == null ? "" : password);
        try {
            socket.suppressTrace("LOGIN command trace suppressed"); // credential material
        } catch (IOException e) {
            throw lost(e);
        }
        Response[] rs = command("LOGIN", args);
        try {
            socket.resumeTrace();
        } catch (IOException e) {
            throw lost(e);
        }
        Response done = rs[rs.length - 1];
        socket.debug("LOGIN command result: " + done);
        handleResult(done);
        loggedIn(done);
    }

    /** Post-login bookkeeping: adopt a capability list from the response code
     * when there is one, otherwise ask. */
    private void loggedIn(Response ok) throws ProtocolException {
        authenticated = true;
        if (!capabilitiesFrom(ok)) {
            capability();
        }
    }

    synchronized void enableUtf8() throws ProtocolException {
        if (!hasCapability("ENABLE") || !hasCapability("UTF8=ACCEPT")) {
            return;
        }
        Response[] rs = command("ENABLE", new Argument().atom("UTF8=ACCEPT"));
        try {
            handleResult(rs[rs.length - 1]);
        } catch (CommandFailedException | BadCommandException e) {
            return;
        }
        for (int x = 0; x < rs.length; x++) {
            if (rs[x].isUntagged() && rs[x].keyword.equals("ENABLED")) {
                List<String> list = rs[x].readAtoms();
                for (int y = 0; y < list.size(); y++) {
                    if (list.get(y).equalsIgnoreCase("UTF8=ACCEPT")) {
                        utf8 = true;
                    }
                }
            }
        }
    }

    private String nextTag() {
        return tagPrefix + (tagNum++);
    }

    /**
     * Send a tagged command and collect its responses up to the tagged result.
     * Literal arguments honor {@code LITERAL+} when the server offers it.
     * Synchronized: one exchange at a time on the connection.
     */
    synchronized Response[] command(String command, Argument args) throws ConnectionException {
        if (isDead()) {
            throw new ConnectionException(Response.bye("Connection closed"));
        }
        String tag = nextTag();
        List<Response> list = new ArrayList<>();
        boolean literalPlus = hasCapability("LITERAL+");
        boolean handOver = false;
        try {
            byte[] head = (tag + " " + command + (args == null || args.isEmpty() ? "" : " "))
                    .getBytes(StandardCharsets.ISO_8859_1);
            socket.write(head);
            List<Object> parts = args == null ? new ArrayList<>() : args.getParts();
            for (int x = 0; x < parts.size(); x++) {
                Object p = parts.get(x);
                if (p instanceof Argument.Literal) {
                    byte[] data = ((Argument.Literal) p).data;
                    socket.write(new byte[] { '\r', '\n' });
                    socket.flush();
                    if (!literalPlus) {
                        Response r = waitContinuation(tag, list);
                        if (r != null) { // rejected instead of continued
                            list.add(r);
                            handOver = command.equals("FETCH");
                            return list.toArray(new Response[0]);
                        }
                    }
                    socket.write(data);
                } else {
                    byte[] b = (byte[]) p;
                    for (int y = 0; y < b.length; y++) {
                        if (b[y] == '\r' || b[y] == '\n') {
                            throw new IOException("CR or LF inside a command line");
                        }
                    }
                    boolean beforeLiteral = literalPlus && x + 1 < parts.size()
                            && parts.get(x + 1) instanceof Argument.Literal
                            && b.length > 0 && b[b.length - 1] == '}';
                    if (beforeLiteral) {
                        socket.write(b, 0, b.length - 1);
                        socket.write(new byte[] { '+', '}' });
                    } else {
                        socket.write(b);
                    }
                }
            }
            socket.write(new byte[] { '\r', '\n' });
            socket.flush();
            while (true) {
                Response r = Response.read(socket, utf8);
                if (r.isContinuation()) {
                    r.release(); // unrequested continuation: skip it
                    continue;
                }
                list.add(r);
                if (r.isTagged() && r.tag.equals(tag)) {
                    handOver = command.equals("FETCH");
                    break;
                }
                if (r.isBYE() && !command.equals("LOGOUT")) {
                    kill();
                    throw new ConnectionException(r);
                }
                dispatch(r);
            }
            return list.toArray(new Response[0]);
        } catch (IOException e) {
            throw lost(e);
        } finally {
            // FETCH responses are handed over to the caller; all others are released here.
            if (!handOver) {
                for (int x = 0; x < list.size(); x++) {
                    list.get(x).release();
                }
            }
        }
    }

    /**
     * Read until the next continuation request or tagged response (the latter
     * being a rejection). Untagged data seen on the way is dispatched.
     */
    private Response waitContinuation(String tag, List<Response> list) throws IOException, ConnectionException {
        while (true) {
            Response r = Response.read(socket, utf8);
            if (r.isContinuation()) {
                r.release();
                return null;
            }
            if (r.isTagged() && r.tag.equals(tag)) {
                return r;
            }
            list.add(r);
            if (r.isBYE()) {
                kill();
                throw new ConnectionException(r);
            }
            dispatch(r);
        }
    }

    private void dispatch(Response r) {
        if (handler != null && r.isUntagged()) {
            handler.handle(r);
        }
    }

    /** Turn a tagged response into success or the matching exception. */
    void handleResult(Response r) throws ProtocolException {
        if (r.isOK()) {
            return;
        }
        if (r.isNO()) {
            throw new CommandFailedException(r);
        }
        if (r.isBAD()) {
            throw new BadCommandException(r);
        }
        if (r.isBYE()) {
            kill();
            throw new ConnectionException(r);
        }
        throw new ProtocolException(r);
    }

    Response[] simpleCommand(String command, Argument args) throws ProtocolException {
        Response[] rs = command(command, args);
        handleResult(rs[rs.length - 1]);
        return rs;
    }

    synchronized void noop() throws ProtocolException {
        simpleCommand("NOOP", null);
    }

    /**
     * Cap the socket read timeout so shutdown paths (LOGOUT, close) cannot
     * hang on a server that has stopped reading.
     */
    synchronized void limitTimeout() {
        try {
            int t = socket.getReadTimeout();
            socket.setReadTimeout(t <= 0 || t >= CLOSE_TIMEOUT ? CLOSE_TIMEOUT : t);
        } catch (IOException e) {
            // keep whatever the timeout is
        }
    }

    private static final int CLOSE_TIMEOUT = 10000;

    /** Log out gracefully and close. Synchronized so it does not interleave a
     * command's writes; bounded by {@link #CLOSE_TIMEOUT}, falling back to
     * {@link #kill()} if the server will not cooperate. */
    synchronized void logout() {
        if (isDead()) {
            kill();
            return;
        }
        limitTimeout();
        try {
            command("LOGOUT", null);
        } catch (ProtocolException e) {
            // closing anyway
        }
        kill();
    }

    /** Hard close without the LOGOUT handshake. */
    synchronized void kill() {
        dead = true;
        socket.close();
    }

    private ConnectionException lost(IOException e) {
        kill();
        return new ConnectionException(Response.bye("Mail Exception: " + e));
    }

    @Override
    public String toString() {
        return "Protocol[" + tagPrefix + " " + socket + "]";
    }

    interface Handler {
        void handle(Response r);
    }
}
