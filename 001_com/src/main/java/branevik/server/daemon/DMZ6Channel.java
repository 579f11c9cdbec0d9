package branevik.server.daemon;

import com.branevik.client.MemorySocket;
import com.branevik.client.Worker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;

/**
 * One flow-controlled, resumable byte stream of a multiplexed DMZ6 link.
 *
 * <p>A channel belongs to a {@link DMZ6Session}, not to a link: the link that
 * carries it can die and be replaced, because every byte that went out stays
 * in {@link #ring} until the peer ACKs it.</p>
 *
 * <p>Local handlers are handed the {@link Socket} returned by
 * {@link #socket()} and read and write it like a connected socket. The bytes
 * are moved between the other end of that in-memory pair and the link by a
 * pump thread, which is held back before the peer's receive window would be
 * filled.</p>
 */
public class DMZ6Channel {

    DMZ6Session session = null;
    public final int id;
    public final String spec;

    // The local end of a MemorySocket pair is the Socket handed to the local
    // handler. The peer end is what this class reads from and writes to.
    MemorySocket local = null;
    MemorySocket peer = null;
    InputStream peerIn = null;
    OutputStream peerOut = null;
    InputStream localIn = null; // local.getInputStream(), only asked how much is unread
    final int window; // receive window, == send ring size
    byte[] ring = null;
    volatile long sent = 0; // total bytes written to the peer
    volatile long acked = 0; // total bytes whose delivery is confirmed
    final Object sendLock = new Object(); // guards sent, the ring and link on the send side
    final Object ackLock = new Object(); // guards acked and waitingForResume
    volatile long received = 0; // total bytes received from the peer
    volatile long ackSent = 0; // total received bytes covered by the last ACK or RESUME we sent
    final Object ackOutLock = new Object(); // serialises ACK and RESUME on the wire
    volatile DMZ6Link link = null; // null while between links
    final Object linkLock = new Object(); // serialises attaching to a link with a link dying
    volatile boolean waitingForResume = false; // channel alive but no usable link
    volatile long resumeWaitSince = 0; // when waitingForResume was last set
    DMZ6Link resumedOn = null; // the link we have already answered a RESUME on
    long resumeGen = 0; // bumped every time waitingForResume is set, so a replay can tell it was superseded
    long epoch = 0; // resume attempt number last accepted or offered, sent as epoch=
    volatile boolean sendClosed = false; // we have sent CLOSE
    volatile boolean recvClosed = false; // nothing more is taken from the peer
    volatile boolean stopSent = false; // we have sent STOP (our consumer has gone)
    volatile boolean stopped = false; // the peer's consumer has gone, nothing more is sent
    volatile boolean lingering = false; // both sides have closed but the peer has not yet confirmed every byte
    volatile long lingerSince = 0; // when lingering last started
    volatile long closingSince = 0; // when the local handler let go, refreshed as ACKs arrive
    volatile boolean inboundComplete = false; // the peer closed its send side, the inbound bytes are in the pipe
    volatile boolean peerGone = false; // the peer has already finished with this channel
    DMZ6Link inquiredOn = null; // the link we last asked the peer about this channel on
    volatile boolean finishedClean = false;
    volatile boolean dead = false;
    final long opened = System.currentTimeMillis();
    volatile long lastActivity = System.currentTimeMillis();
    static final String FINISHED = "channel already finished, sent=";

    public DMZ6Channel(DMZ6Session session, int id, String spec, int window) throws IOException {
        this.session = session;
        this.id = id;
        this.spec = spec;
        this.window = window;
        this.ring = new byte[window];
        // Both directions of this channel are buffered in memory, see bufferLimit().
        MemorySocket[] pair = MemorySocket.newPair(window + (32 * 1024), bufferLimit());
        local = pair[0];
        peer = pair[1];
        localIn = local.getInputStream();
        peerIn = peer.getInputStream();
        peerOut = peer.getOutputStream();
        local.setReadListener(new Runnable() {
            public void run() {
                onConsumerRead();
            }
        });
    }

    /** The socket a local handler reads and writes. */
    public Socket socket() {
        return local;
    }

    /**
     * How much may wait in the pipe between the two ends: twice the window
     * plus one full read.
     */
    int bufferLimit() {
        return (window * 2) + (32 * 1024);
    }

    public String where() {
        DMZ6Link l = link;
        return DMZ6.tag(session.sessionId, l == null ? -1 : l.num, id);
    }

    boolean weOwn() {
        return (id % 2 == 0) == session.client;
    }

    /** Start moving bytes out of the peer end to the peer. */
    public void startPump() {
        try {
            Worker.startWorker(new Runnable() {
                public void run() {
                    pump();
                }
            }, "DMZ6 pump ch=" + id + " " + spec);
        } catch (IOException e) {
            DMZ6.log(0, where(), "could not start pump thread: " + e);
            dispose("no pump thread");
        }
    }

    /**
     * Move bytes from the handler's end of the connection to the peer.
     */
    void pump() {
        byte[] b = new byte[32768];
        long total = 0;
        boolean eof = false;
        String why = "";
        try {
            // Bounded so the loop re-checks dead and the process stop flag.
            peer.setSoTimeout(1000);
            while (!dead && !DMZ6.stopping()) {
                int n = 0;
                try {
                    n = peerIn.read(b);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                if (n < 0) {
                    eof = true;
                    break;
                }
                if (n == 0)
                    continue;
                sendData(b, 0, n);
                total = total + n;
                lastActivity = System.currentTimeMillis();
                // The thread name shows how much has gone out so far.
                Thread.currentThread().setName("DMZ6 pump ch=" + id + " " + spec + " out=" + DMZ6.bytes(total));
            }
            if (eof)
                DMZ6.log(2, where(), "consumer finished writing after " + DMZ6.bytes(total) + " bytes");
        } catch (Throwable t) {
            why = "" + t;
            if (!dead)
                DMZ6.log(!stopped && !DMZ6.stopping() ? 2 : 3, where(), "send side ended: " + t);
        }
        if (!eof && !stopped) {
            if (!DMZ6.stopping())
                abort("the send side ended early: " + why);
        } else {
            sendClose("local EOF");
        }
    }

    /**
     * Send one chunk of bytes from the handler.
     *
     * Waits while there is no usable link or the peer's window is full. Once
     * taken, the bytes are kept in the ring, so a failed link write is made up
     * for by the replay after the next resume.
     */
    void sendData(byte[] b, int off, int len) throws IOException {
        while (true) {
            if (dead || DMZ6.stopping())
                throw new IOException("DMZ6: channel " + id + " closed");
            synchronized (ackLock) {
                long waited = 0;
                while (!dead && !stopped && !DMZ6.stopping() && (waitingForResume || link == null || (sent - acked + len) > sendLimit())) {
                    try {
                        ackLock.wait(500);
                    } catch (InterruptedException e) {
                        throw new IOException("DMZ6: interrupted waiting to send on channel " + id);
                    }
                    waited = waited + 500;
                    if (waited % 10000 == 0) {
                        DMZ6.log(1, where(), "still waiting to send: " + (waitingForResume ? "link down, awaiting resume" : link == null ? "no link" : "window full, unacked=" + DMZ6.bytes(sent - acked) + "/" + DMZ6.bytes(sendLimit())));
                    }
                }
            }
            if (stopped)
                throw new IOException("DMZ6: channel " + id + ": the peer's consumer has gone, nothing more can be sent");
            if (dead || DMZ6.stopping())
                throw new IOException("DMZ6: channel " + id + " closed");
            // Check under sendLock that a link is still attached, so the bytes
            // are stored and written in the same order replay sees them.
            synchronized (sendLock) {
                DMZ6Link l = link;
                if (waitingForResume || l == null) {
                    // the link went away in between, wait again
                    continue;
                }
                store(b, off, len);
                sent = sent + len;
                try {
                    l.write(68, id, b, off, len);
                } catch (IOException e) {
                    // The data is in the ring, so it goes out again on the
                    // next resume.
                    DMZ6.log(2, where(), "link write failed, bytes held for replay: " + e);
                }
                return;
            }
        }
    }

    /** Copy len bytes into the ring at the stream offset they start at, for replay. */
    void store(byte[] b, int off, int len) {
        int at = (int) (sent % window);
        int first = window - at;
        if (first > len)
            first = len;
        System.arraycopy(b, off, ring, at, first);
        if (len > first)
            System.arraycopy(b, off + first, ring, 0, len - first);
    }

    /**
     * Send everything from stream offset from up to sent, in frame sized
     * pieces. Called under sendLock, so nothing new is stored while the ring
     * is read.
     */
    void replay(DMZ6Link l, long from) throws IOException {
        long count = sent - from;
        long pos = from;
        while (pos < sent) {
            int at = (int) (pos % window);
            long n = sent - pos;
            if (n > (window - at))
                n = window - at;
            if (n > 32768)
                n = 32768;
            l.write(68, id, ring, at, (int) n);
            pos = pos + n;
        }
        if (count > 0)
            DMZ6.log(1, where(), "replayed " + DMZ6.bytes(count) + " bytes from offset " + DMZ6.bytes(from));
    }

    /**
     * The most we keep unACKed: the smaller of our own window and the peer's
     * advertised one.
     */
    int sendLimit() {
        int peer = session.peerWindow;
        if (peer > 0 && peer < window)
            return peer;
        return window;
    }

    /**
     * Bytes that arrived from the peer, onto the pipe the local handler reads.
     * A peer that sends past the buffer limit is aborted.
     */
    void onData(DMZ6Link from, byte[] b) {
        String abortWhy = null;
        String stopWhy = null;
        synchronized (linkLock) {
            if (recvClosed || dead)
                return;
            if (from != link) {
                if (DMZ6.logging(3))
                    DMZ6.log(3, where(), "dropping " + b.length + " bytes that came in on link " + from.num + " after we left it, the resume replays them");
                return;
            }
            int buffered = 0;
            try {
                buffered = localIn.available();
            } catch (Exception e) {}
            if ((buffered + b.length) > bufferLimit()) {
                abortWhy = "the peer sent past our window (" + DMZ6.bytes(buffered) + " buffered, " + DMZ6.bytes(b.length) + " more)";
            } else {
                try {
                    peerOut.write(b);
                    received = received + b.length;
                    lastActivity = System.currentTimeMillis();
                } catch (IOException e) {
                    // Our consumer has gone away, stop taking and tell the peer.
                    stopSent = true;
                    recvClosed = true;
                    stopWhy = "our consumer has gone (" + e.getMessage() + ")";
                }
            }
        }
        if (abortWhy != null) {
            abort(abortWhy);
        } else if (stopWhy != null) {
            stopReceiving(stopWhy);
        } else
            maybeAck(false);
    }

    /** Our consumer has gone, tell the peer so it stops sending for good. */
    void stopReceiving(String why) {
        stopSent = true;
        DMZ6Link l = link;
        if (l != null)
            l.post(83, id, why);
        DMZ6.log(2, where(), "stopped receiving: " + why);
        // With our send side already closed there is nothing left to do.
        if (sendClosed)
            finishClean("our consumer has gone and we have nothing more to send");
    }

    /**
     * The peer has taken delivery of everything up to n.
     * @param n total byte count the peer has delivered
     */
    void onAck(long n) {
        boolean done = false;
        synchronized (ackLock) {
            if (n > acked) {
                acked = n;
                // Progress after the handler let go restarts the closing clock.
                if (closingSince > 0)
                    closingSince = System.currentTimeMillis();
            }
            ackLock.notifyAll();
            done = (lingering && acked >= sent);
        }
        if (done)
            teardown("both sides closed and the peer has every byte", true);
    }

    /**
     * The peer has closed its send side.
     * @param from the link the CLOSE arrived on
     */
    void onClose(DMZ6Link from, String reason) {
        if (from != link && !answersOurInquiry(from, reason)) {
            DMZ6.log(2, where(), "ignoring a CLOSE that came in on link " + from.num + " after we left it, it is re-sent after the resume");
            return;
        }
        // A CLOSE saying the channel is already finished also means the peer
        // takes nothing more from us.
        if (reason.startsWith(FINISHED)) {
            peerGone = true;
            if (!sendClosed)
                onStop("the peer has already finished with this channel");
        }
        if (recvClosed) {
            if (sendClosed)
                finishClean("both sides closed");
            return;
        }
        recvClosed = true;
        inboundComplete = true;
        DMZ6.log(2, where(), "peer closed its send side" + (reason.equals("") ? "" : ": " + reason));
        try {
            peer.shutdownOutput();
        } catch (Exception e) {}
        if (sendClosed)
            finishClean("both sides closed");
    }

    /**
     * Checks whether a CLOSE received on a link the channel is not pinned to
     * answers our inquiry: the peer has finished with the channel and we
     * have received every byte it sent. If so the channel is pinned to that link.
     */
    boolean answersOurInquiry(DMZ6Link from, String reason) {
        if (!reason.startsWith(FINISHED))
            return false;
        synchronized (linkLock) {
            if (link != null || from != inquiredOn)
                return false;
            long total;
            try {
                total = Long.parseLong(reason.substring(FINISHED.length()).trim());
            } catch (NumberFormatException e) {
                return false;
            }
            if (total != received)
                return false;
            link = from;
        }
        DMZ6.log(1, where(), "the peer has finished with this channel and we have every byte of it");
        return true;
    }

    /**
     * The peer has sent ABORT.
     */
    void onAbort(String reason) {
        if (dead)
            return;
        teardown("aborted by the peer: " + reason, false);
    }

    /**
     * The peer's consumer has gone, nothing more is sent from here.
     */
    void onStop(String reason) {
        if (dead || stopped)
            return;
        boolean done = false;
        synchronized (ackLock) {
            stopped = true;
            // Wake anyone waiting for window space.
            ackLock.notifyAll();
            done = lingering;
        }
        DMZ6.log(2, where(), "sending stopped: " + reason);
        // Kick the pump out of its read.
        try {
            peer.shutdownInput();
        } catch (Exception e) {}
        if (done)
            teardown("both sides closed and the peer's consumer has gone", true);
    }

    /**
     * The peer has sent a RESUME on a link. If we own the channel we answer it
     * on the link we are pinned to, otherwise we follow the peer to it; either
     * way the gap is then replayed.
     * @param l the link the RESUME arrived on
     * @param peerReceived the peer's received count
     * @param peerDelivered how many of our bytes the peer has delivered
     * @param peerEpoch the peer's resume attempt number, or -1
     */
    void onPeerResume(DMZ6Link l, long peerReceived, long peerDelivered, long peerEpoch) {
        long gen = -1;
        if (weOwn()) {
            if (link == null && l.alive)
                repin(l);
            synchronized (linkLock) {
                if (link != l || resumedOn == l) {
                    DMZ6.log(1, where(), "ignoring a RESUME on link " + l.num + ", it is " + (resumedOn == l ? "a repeat" : "out of date"));
                    return;
                }
                resumedOn = l;
                gen = currentGen();
            }
        } else {
            gen = follow(l, peerEpoch);
            if (gen < 0) {
                DMZ6.log(1, where(), "ignoring a RESUME on link " + l.num + " (epoch " + peerEpoch + "), we have already followed a newer one");
                return;
            }
        }
        startReplay(l, gen, peerReceived, peerDelivered);
    }

    /** The generation number of the last resume, under {@link #ackLock}. */
    long currentGen() {
        synchronized (ackLock) {
            return resumeGen;
        }
    }

    /**
     * Replay the gap on a dedicated thread, so the thread that received the
     * RESUME does not block on link writes.
     */
    void startReplay(final DMZ6Link l, final long gen, final long peerReceived, final long peerDelivered) {
        try {
            Worker.startWorker(new Runnable() {

                public void run() {
                    replayOn(l, gen, peerReceived, peerDelivered);
                }
            }, "DMZ6 replay ch=" + id);
        } catch (IOException e) {
            DMZ6.log(0, where(), "could not start the replay thread: " + e);
        }
    }

    /**
     * Apply the peer's resume claim and re-send the gap.
     * @param gen resume generation that triggered this, so a superseded
     *            replay does nothing
     */
    void replayOn(DMZ6Link l, long gen, long peerReceived, long peerDelivered) {
        String unresumable = null;
        boolean confirmed = false;
        synchronized (sendLock) {
            if (dead) {
                // The channel ended meanwhile: if it is still pinned to this
                // link, tell the peer how it ended.
                if (link == l && l.alive) {
                    if (finishedClean && (peerReceived >= sent || stopped))
                        l.post(67, id, "re-sent after resume");
                    else
                        l.post(88, id, "the channel ended before its resume completed");
                }
                return;
            } else {
                if (link != l || gen != currentGen()) {
                    DMZ6.log(1, where(), "not replaying on link " + l.num + ", a newer resume has taken over");
                    return;
                }
                if (peerReceived < acked)
                    unresumable = "the peer wants byte " + peerReceived + " but we already released through " + acked;
                else if (peerReceived > sent)
                    // The peer asks for bytes we never sent.
                    unresumable = "the peer claims " + peerReceived + " bytes but we only sent " + sent;
                else if (peerDelivered > peerReceived)
                    // The peer cannot have delivered more than it received.
                    unresumable = "the peer claims to have delivered " + peerDelivered + " of only " + peerReceived + " bytes";
                if (unresumable == null) {
                    // What the peer has delivered counts as acknowledged.
                    synchronized (ackLock) {
                        if (peerDelivered > acked) {
                            acked = peerDelivered;
                            if (closingSince > 0)
                                closingSince = System.currentTimeMillis();
                        }
                    }
                    try {
                        // Nothing is replayed once the peer's consumer has gone.
                        if (!stopped)
                            replay(l, peerReceived);
                        // Repeat our CLOSE in case the first one was lost.
                        if (sendClosed && !stopped && link == l)
                            l.post(67, id, "re-sent after resume");
                    } catch (IOException e) {
                        DMZ6.log(1, where(), "replay failed, it is retried after the next resume: " + e);
                        return;
                    }
                    // Only now may new sends go out, unless a newer resume
                    // has started since.
                    synchronized (ackLock) {
                        if (gen == resumeGen) {
                            waitingForResume = false;
                            ackLock.notifyAll();
                            confirmed = (lingering && acked >= sent);
                        } else
                            return;
                    }
                }
            }
        }
        if (unresumable != null) {
            abort("cannot resume: " + unresumable);
        } else {
            DMZ6.log(1, where(), "resumed on link " + l.num + ", replayed from " + DMZ6.bytes(peerReceived) + ", peer has delivered " + DMZ6.bytes(peerDelivered));
            if (confirmed)
                teardown("both sides closed and the peer has every byte", true);
        }
    }

    /**
     * Send an ACK for bytes delivered but not yet acknowledged, when due.
     * @param force ACK even when only a little has been delivered
     */
    void maybeAck(boolean force) {
        if (dead)
            return;
        synchronized (ackOutLock) {
            DMZ6Link l = link;
            if (l == null)
                return;
            long got = received;
            // ACK what was delivered to the consumer, not what was received:
            // whatever sits unread here is subtracted, so a slow reader holds
            // the peer back.
            long buffered = 0;
            try {
                buffered = localIn.available();
            } catch (Exception e) {}
            long delivered = got - buffered;
            if (delivered <= ackSent)
                return;
            if (!force && ((delivered - ackSent) < ackStep()))
                return;
            l.post(65, id, Long.toString(delivered));
            ackSent = delivered;
        }
    }

    /**
     * Called after the consumer read from the pipe, sends an ACK when enough
     * has arrived since the last one.
     */
    void onConsumerRead() {
        try {
            if ((received - ackSent) < ackStep())
                return;
            maybeAck(false);
        } catch (Throwable t) {
            DMZ6.log(1, where(), "could not ACK after a read: " + t);
        }
    }

    /**
     * Bytes due between ACKs, a quarter of the send limit.
     */
    int ackStep() {
        return sendLimit() / 4;
    }

    /**
     * Attach this channel to its first link.
     * @param l the link to attach to
     */
    void pinFirst(DMZ6Link l) {
        link = l;
    }

    /**
     * Mark the channel as waiting for a resume and wake everyone blocked on it.
     */
    void holdForResume() {
        synchronized (ackLock) {
            resumeGen = resumeGen + 1;
            // Keep the time the wait started, not the time of the latest attempt.
            if (!waitingForResume)
                resumeWaitSince = System.currentTimeMillis();
            waitingForResume = true;
            ackLock.notifyAll();
        }
    }

    /**
     * Detach the channel from a dead link, holding bytes for replay.
     * @param from the dead link
     * @return true if the channel was parked, false if it was not on that link
     */
    boolean park(DMZ6Link from) {
        synchronized (linkLock) {
            if (link != from)
                return false;
            holdForResume();
            link = null;
        }
        DMZ6.log(1, DMZ6.tag(session.sessionId, -1, id), "parked, holding " + DMZ6.bytes(sent - acked) + " unacked bytes for replay" + (weOwn() ? "" : ", waiting for the peer to resume it"));
        return true;
    }

    /**
     * Re-pin a waiting channel to a link and announce ourselves to the peer on it.
     * @param l the link to attach to
     * @return true if the channel took the link, false if it had one or the link is dead
     */
    boolean repin(DMZ6Link l) {
        long got = 0;
        long ep = 0;
        synchronized (linkLock) {
            if (link != null)
                return false;
            holdForResume();
            link = l;
            if (!l.alive) {
                link = null;
                return false;
            }
            resumedOn = null;
            ep = ++epoch;
            got = received;
        }
        sendResume(l, got, ep, "re-pinned");
        return true;
    }

    /**
     * Follow the peer to the link it has just sent us a RESUME on, unless we
     * have already followed a newer one.
     * @param l the link the RESUME arrived on
     * @param peerEpoch the peer's resume attempt number, or -1 if it sent none
     * @return the generation to replay under, -1 if the RESUME is out of
     *         date or the link has already died
     */
    long follow(DMZ6Link l, long peerEpoch) {
        if (!l.alive)
            return -1;
        long got = 0;
        long gen = 0;
        synchronized (linkLock) {
            if (peerEpoch >= 0) {
                if (peerEpoch <= epoch)
                    return -1;
            } else if (resumedOn == l)
                return -1;
            holdForResume();
            link = l;
            resumedOn = l;
            inquiredOn = null;
            if (peerEpoch >= 0)
                epoch = peerEpoch;
            got = received;
            gen = currentGen();
        }
        sendResume(l, got, -1, "followed the peer to a new link");
        return gen;
    }

    /**
     * Ask on a link whether the peer has finished with a parked channel it
     * has not resumed. Not asked again while the last link asked on is alive.
     * @param l a live link
     */
    void inquire(DMZ6Link l) {
        long got = 0;
        synchronized (linkLock) {
            if (link != null || !l.alive)
                return;
            DMZ6Link q = inquiredOn;
            if (q != null && q.alive)
                return;
            inquiredOn = l;
            got = received;
        }
        DMZ6.log(1, where(), "the peer has not resumed this channel, asking it on link " + l.num + " whether it has finished with it");
        l.post(82, id, got + " " + spec + " inquire=1");
    }

    /**
     * Tell the peer where we are on a freshly attached link.
     * @param l the link the resume goes out on
     * @param got bytes received so far
     * @param ep resume attempt number to send, or -1 to send none
     * @param why why this resume is being sent, for the log
     */
    void sendResume(DMZ6Link l, long got, long ep, String why) {
        long delivered = 0;
        synchronized (ackOutLock) {
            long buffered = 0;
            try {
                buffered = localIn.available();
            } catch (Exception e) {}
            delivered = got - buffered;
            // Once receiving is closed, everything received counts as delivered.
            if (recvClosed)
                delivered = got;
            // Never retract an offset already sent to the peer.
            if (delivered < ackSent)
                delivered = ackSent;
            if (delivered > got)
                delivered = got;
            l.post(82, id, got + " " + spec + " delivered=" + delivered + (ep > 0 ? " epoch=" + ep : ""));
            ackSent = delivered;
        }
        if (stopSent)
            l.post(83, id, "re-sent after resume");
        DMZ6.log(1, where(), why + ", sent RESUME: have " + DMZ6.bytes(got) + ", delivered " + DMZ6.bytes(delivered) + (ep > 0 ? ", attempt " + ep : ""));
    }

    void sendClose(String reason) {
        // sendLock so the close cannot overtake a send in progress
        synchronized (sendLock) {
            if (sendClosed || dead)
                return;
            sendClosed = true;
            DMZ6Link l = link;
            // Without a usable link the CLOSE goes out after the resume.
            if (l != null && !waitingForResume && !stopped)
                l.post(67, id, reason);
        }
        if (recvClosed)
            finishClean("both sides closed");
    }

    /**
     * Abort the channel.
     * @param why reason for the abort, sent to the peer
     */
    public void abort(String why) {
        if (dead)
            return;
        // The channel's link if it is alive, otherwise any link of the session.
        DMZ6Link l = link;
        if (l == null || !l.alive)
            l = session.pickLink();
        if (l != null)
            l.post(88, id, why);
        teardown("aborted: " + why, false);
    }

    /**
     * The local handler let go of the channel. Whatever it had already
     * written is still delivered to the peer.
     * @param why why it let go, logged
     */
    public void dispose(String why) {
        if (dead)
            return;
        if (closingSince == 0)
            closingSince = System.currentTimeMillis();
        boolean tellStop = false;
        synchronized (linkLock) {
            if (!recvClosed && !stopSent) {
                tellStop = true;
                stopSent = true;
            }
            recvClosed = true;
        }
        DMZ6.log(2, where(), "its handler let go (" + why + "), delivering what it wrote");
        try {
            local.shutdownInput();
        } catch (Exception e) {}
        if (tellStop) {
            DMZ6Link l = link;
            if (l != null)
                l.post(83, id, why);
        }
        // The pump sees EOF once it has read what was written.
        try {
            local.shutdownOutput();
        } catch (Exception e) {}
        if (sendClosed || stopped)
            finishClean(why);
    }

    /**
     * Tear the channel down without draining.
     * @param why reason the channel is being dropped
     */
    void drop(String why) {
        teardown(why, false);
    }

    /**
     * Both directions are finished. The channel is kept lingering while the
     * peer has not yet confirmed every byte we sent, otherwise torn down.
     * @param why why it finished
     */
    void finishClean(String why) {
        if (dead)
            return;
        // ACK everything received, so the peer can release its ring.
        synchronized (ackOutLock) {
            DMZ6Link l = link;
            if (l != null && received > ackSent) {
                l.post(65, id, Long.toString(received));
                ackSent = received;
            }
        }
        boolean waitForPeer = false;
        synchronized (ackLock) {
            if (!stopped && !peerGone && acked < sent && session.peerCurrent && DMZ6.resume()) {
                waitForPeer = true;
                if (!lingering)
                    lingerSince = System.currentTimeMillis();
                lingering = true;
            }
        }
        if (waitForPeer) {
            if (DMZ6.logging(3))
                DMZ6.log(3, where(), "both sides closed, keeping the channel until the peer confirms the last " + DMZ6.bytes(sent - acked));
            return;
        }
        teardown(why, true);
    }

    void teardown(String why, boolean drain) {
        synchronized (ackLock) {
            if (dead)
                return;
            finishedClean = drain;
            dead = true;
            ackLock.notifyAll();
        }
        long alive = System.currentTimeMillis() - opened;
        DMZ6.log(1, where(), "CLOSE " + spec + " in=" + DMZ6.bytes(received) + " out=" + DMZ6.bytes(sent) + " after " + alive + "ms (" + why + ")");
        // The local end stays open for the handler to read what is left,
        // unless this is an abort with inbound bytes still incomplete.
        if (!drain && !inboundComplete) {
            try {
                local.close();
            } catch (Exception e) {}
        }
        try {
            peer.close();
        } catch (Exception e) {}
        local.setReadListener(null);
        session.forget(this);
    }

    public String describe() {
        DMZ6Link l = link;
        return "ch=" + id + " " + spec + (weOwn() ? " (ours)" : " (theirs)") + (lingering ? " LINGERING" : "") + (peerGone ? " peer-gone" : "") + (inboundComplete ? " inbound-complete" : "") + (closingSince > 0 ? " handler-done" : "") + (stopped ? " stopped" : "") + (stopSent ? " stop-sent" : "") + " link=" + (l == null ? "-" : "" + l.num) + " in=" + DMZ6.bytes(received) + " out=" + DMZ6.bytes(sent) + " unacked=" + DMZ6.bytes(sent - acked) + " acked-to-peer=" + DMZ6.bytes(ackSent) + " age=" + ((System.currentTimeMillis() - opened) / 1000) + "s idle=" + ((System.currentTimeMillis() - lastActivity) / 1000) + "s" + (waitingForResume ? " AWAITING-RESUME" : "") + (sendClosed ? " sent-closed" : "") + (recvClosed ? " recv-closed" : "") + " opened=" + new Date(opened);
    }
}
