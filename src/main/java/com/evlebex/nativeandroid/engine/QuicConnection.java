/*
 * A QUIC v1 client connection (RFC 9000, 9001, 9002, 9221) over a DatagramSocket already connected
 * to the server. Two daemon threads run it: one blocks in receive() and processes each datagram,
 * the other builds and sends packets and runs the timers (ACK delay, loss detection and probes,
 * idle timeout, keep-alive, pacing). Everything else happens under one lock, which every public
 * call takes and whose notifyAll wakes both the sender and callers blocked in open, send, receive,
 * peerStream or receiveDatagram. Packets always carry 4-byte packet numbers and fit 1232 bytes, the
 * IPv6 minimum MTU less headers; Initial packets travel alone, padded to 1200 bytes.
 *
 * Streams keep their unacknowledged bytes in an Outbound (retransmitted by range when a packet is
 * lost) and reassemble received bytes in an Inbound, with flow-control credit returned as the
 * application reads. Loss recovery and NewReno follow RFC 9002; rate() caps the pacing rate.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

/** A QUIC v1 client connection with streams and datagrams. */
public final class QuicConnection implements Closeable {
    static final int PACKET = 1232;
    private static final long MS = 1_000_000L;
    /**
     * Receive windows: 4 MiB per request stream and 16 MiB per connection keep a long fat path
     * busy; peer unidirectional streams only carry HTTP/3 control traffic.
     */
    private static final int STREAM_WINDOW = 4 << 20, UNI_WINDOW = 64 << 10, CONNECTION_WINDOW = 16 << 20,
            SEND_BUFFER = 1 << 20, PEER_UNI = 100, IDLE = 30_000, HANDSHAKE = 10_000, ACK_DELAY = 20;

    /** A local or peer error; notify says whether CONNECTION_CLOSE goes out for it. */
    static final class Failure extends IOException {
        final long code;
        final boolean application, notify;

        Failure(long code, boolean application, String message, boolean notify, Throwable cause) {
            super(message, cause);
            this.code = code;
            this.application = application;
            this.notify = notify;
        }
    }

    private static Failure error(long code, String message) {
        return new Failure(code, false, message, true, null);
    }

    /** A run of stream or CRYPTO bytes put in a packet, with or without the FIN. */
    record Piece(Outbound target, long offset, int length, boolean fin) {}

    /** An ack-eliciting packet in flight: only those are kept, counted and retransmitted. */
    record Sent(long pn, long time, int size, List<Object> frames) {}

    /** Sends by offset: bytes stay until acknowledged, lost ranges are sent again first. */
    static final class Outbound {
        final Stream owner;
        private final TreeMap<Long, byte[]> chunks = new TreeMap<>();
        final TreeMap<Long, Long> lost = new TreeMap<>(), acked = new TreeMap<>();
        /** base: everything below is acknowledged; end: written; next: first offset never sent. */
        long base, end, next, fin = -1;
        boolean finSent, finAcked, reset;

        Outbound(Stream owner) { this.owner = owner; }

        void write(byte[] data, boolean finish) {
            if (data.length > 0) chunks.put(end, data.clone());
            end += data.length;
            if (finish) fin = end;
        }

        long buffered() { return end - base; }

        /** Lost bytes first, then new bytes below limit; a FIN rides on the piece that reaches it. */
        Piece take(int max, long limit) {
            if (reset) return null;
            long offset;
            int length;
            if (!lost.isEmpty() && max > 0) {
                Map.Entry<Long, Long> e = lost.pollFirstEntry();
                offset = e.getKey();
                length = (int) Math.min(max, e.getValue() - offset);
                if (offset + length < e.getValue()) lost.put(offset + length, e.getValue());
            } else {
                offset = next;
                length = (int) Math.max(0, Math.min(Math.max(max, 0), Math.min(end, limit) - next));
                next += length;
            }
            boolean withFin = fin >= 0 && !finSent && offset + length == fin;
            if (length == 0 && !withFin) return null;
            finSent |= withFin;
            return new Piece(this, offset, length, withFin);
        }

        byte[] read(long offset, int length) {
            byte[] out = new byte[length];
            for (int done = 0; done < length; ) {
                Map.Entry<Long, byte[]> e = chunks.floorEntry(offset + done);
                int from = (int) (offset + done - e.getKey()), n = Math.min(e.getValue().length - from, length - done);
                System.arraycopy(e.getValue(), from, out, done, n);
                done += n;
            }
            return out;
        }

        void ack(long offset, int length, boolean finish) {
            finAcked |= finish;
            if (length == 0) return;
            add(acked, offset, offset + length);
            remove(lost, offset, offset + length);
            Map.Entry<Long, Long> first = acked.firstEntry();
            if (first.getKey() <= base) {
                base = Math.max(base, first.getValue());
                acked.pollFirstEntry();
            }
            while (!chunks.isEmpty() && chunks.firstKey() + chunks.firstEntry().getValue().length <= base) chunks.pollFirstEntry();
        }

        void lose(long offset, long length, boolean finish) {
            if (reset) return;
            if (finish && !finAcked) finSent = false;
            long from = Math.max(offset, base), to = offset + length;
            if (from >= to) return;
            add(lost, from, to);
            for (Map.Entry<Long, Long> e : new ArrayList<>(acked.entrySet()))
                if (e.getKey() < to && e.getValue() > from) remove(lost, e.getKey(), e.getValue());
        }
    }

    /** Merges [from, to) into disjoint ranges keyed by start. */
    static void add(TreeMap<Long, Long> ranges, long from, long to) {
        Map.Entry<Long, Long> below = ranges.floorEntry(from);
        if (below != null && below.getValue() >= from) from = below.getKey();
        for (Map.Entry<Long, Long> e = ranges.ceilingEntry(from); e != null && e.getKey() <= to; e = ranges.ceilingEntry(from)) {
            to = Math.max(to, e.getValue());
            ranges.remove(e.getKey());
        }
        ranges.put(from, to);
    }

    static void remove(TreeMap<Long, Long> ranges, long from, long to) {
        Map.Entry<Long, Long> below = ranges.lowerEntry(from);
        if (below != null && below.getValue() > from) {
            ranges.put(below.getKey(), from);
            if (below.getValue() > to) ranges.put(to, below.getValue());
        }
        for (Map.Entry<Long, Long> e = ranges.ceilingEntry(from); e != null && e.getKey() < to; e = ranges.ceilingEntry(from)) {
            ranges.remove(e.getKey());
            if (e.getValue() > to) ranges.put(to, e.getValue());
        }
    }

    /**
     * Reassembles received bytes by offset up to limit, the credit given to the peer. add() returns
     * how far the highest offset grew, which connection-level flow control counts.
     */
    static final class Inbound {
        private final TreeMap<Long, byte[]> pending = new TreeMap<>();
        private final long overflow;
        long read, highest, fin = -1, limit;

        Inbound(long limit, long overflowCode) {
            this.limit = limit;
            overflow = overflowCode;
        }

        long add(long offset, byte[] data, boolean finish) throws Failure {
            long end = offset + data.length;
            if (end > limit) throw error(overflow, "QUIC_FLOW_CONTROL");
            if (fin >= 0 && (end > fin || finish && end != fin) || finish && end < highest) throw error(0x06, "QUIC_FINAL_SIZE");
            if (finish) fin = end;
            long grew = Math.max(0, end - highest);
            highest = Math.max(highest, end);
            if (end > read && data.length > 0) {
                long at = Math.max(offset, read);
                byte[] piece = at == offset ? data : Arrays.copyOfRange(data, (int) (at - offset), data.length);
                byte[] old = pending.get(at);
                if (old == null || old.length < piece.length) pending.put(at, piece);
            }
            return grew;
        }

        /** A RESET_STREAM's final size: it must agree with what is known. */
        long reset(long size) throws Failure {
            if (fin >= 0 && fin != size || size < highest) throw error(0x06, "QUIC_FINAL_SIZE");
            if (size > limit) throw error(overflow, "QUIC_FLOW_CONTROL");
            long grew = size - highest;
            fin = highest = size;
            pending.clear();
            return grew;
        }

        /** The next in-order bytes, or null when the next offset has not arrived. */
        byte[] poll() {
            for (Map.Entry<Long, byte[]> e; (e = pending.firstEntry()) != null && e.getKey() <= read; ) {
                pending.pollFirstEntry();
                long end = e.getKey() + e.getValue().length;
                if (end <= read) continue;
                byte[] piece = e.getKey() == read ? e.getValue() : Arrays.copyOfRange(e.getValue(), (int) (read - e.getKey()), e.getValue().length);
                read = end;
                return piece;
            }
            return null;
        }

        boolean finished() { return fin >= 0 && read == fin; }
    }

    /**
     * One packet-number space: its keys, received numbers for ACKs, packets in flight and their
     * loss detection (RFC 9002 §6.1), and the CRYPTO stream of its encryption level.
     */
    static final class Space {
        QuicTls.Keys tx, rx;
        long nextPn, largest = -1, largestAcked = -1, lossTime, lastEliciting, ackDeadline;
        boolean ackNeeded, received;
        int elicited, probes;
        final QuicAckHistory history = new QuicAckHistory();
        final TreeMap<Long, Sent> sent = new TreeMap<>();
        final Outbound crypto = new Outbound(null);
        final Inbound cryptoIn = new Inbound(1 << 16, 0x0d);

        /** Removes and returns, lowest first, the packets inside the acknowledged [low, high] ranges. */
        List<Sent> acked(List<long[]> ranges) {
            List<Sent> acked = new ArrayList<>();
            for (long[] r : ranges) {
                largestAcked = Math.max(largestAcked, r[1]);
                Map<Long, Sent> hit = sent.subMap(r[0], true, r[1], true);
                acked.addAll(0, hit.values());
                hit.clear();
            }
            return acked;
        }

        /**
         * Declares lost what is 3 numbers below the largest acknowledged or was sent delay ago, and
         * arms lossTime for the rest below the largest acknowledged.
         */
        List<Sent> lost(long now, long delay) {
            List<Sent> lost = new ArrayList<>();
            lossTime = 0;
            for (Iterator<Sent> it = sent.headMap(largestAcked).values().iterator(); it.hasNext(); ) {
                Sent p = it.next();
                if (p.time() <= now - delay || largestAcked >= p.pn() + 3) {
                    it.remove();
                    lost.add(p);
                } else lossTime = lossTime == 0 ? p.time() + delay : Math.min(lossTime, p.time() + delay);
            }
            return lost;
        }
    }

    private final Object lock = new Object();
    private final DatagramSocket socket;
    private final QuicTls tls;
    private final byte[] scid = new byte[8], originalDcid = new byte[16];
    private byte[] dcid, serverScid, retryScid, token = new byte[0];
    final Space[] spaces = {new Space(), new Space(), new Space()};
    private QuicTls.Phases phases;
    private final Thread receiver, sender;
    private volatile boolean closed;
    private volatile long authenticated;
    private IOException failure;
    private boolean serverSeen, handshakeKeys, handshakeComplete, confirmed, handshakeAcked, ping;
    private long lastReceived, lastEliciting, promptedAt, idleMillis = IDLE;
    /** Peer limits on what is sent: connection bytes, per-stream bytes, stream counts. */
    private long peerMaxData, sentData, peerBidiData, peerUniData, peerBidiStreams, peerUniStreams, peerAckDelay = 25,
            peerAckExponent = 3, peerDatagram;
    /** Local limits on what is received, and how much of it the application has consumed. */
    private long maxData = CONNECTION_WINDOW, receivedData, consumedData, peerUniLimit = PEER_UNI, peerUniClosed, peerUniOpened;
    private long openedBidi, openedUni, rotor = -1, dcidSequence, retirePrior, keyUpdatedAt;
    private final TreeMap<Long, Stream> streams = new TreeMap<>();
    private final ArrayDeque<Stream> incoming = new ArrayDeque<>();
    private final ArrayDeque<byte[]> datagramsIn = new ArrayDeque<>(), datagramsOut = new ArrayDeque<>(), control = new ArrayDeque<>();
    private final TreeMap<Long, byte[]> peerIds = new TreeMap<>();
    private final Map<Long, byte[]> resetTokens = new HashMap<>();
    /** RTT estimate (RFC 9002 §5), NewReno state, pacing tokens and the rate cap, in bytes and ns. */
    private long srtt = 333 * MS, rttvar = srtt / 2, minRtt, latestRtt, cwnd = 10L * PACKET, ssthresh = Long.MAX_VALUE,
            inFlight, recoveryStart, grown, rate, refilled, paceAt;
    private boolean rttSampled;
    private int ptoCount;
    private double tokens;

    /**
     * Blocks until the handshake completes (at most 10 s), closing the socket and its threads
     * when it fails. observer sees the connection before the wait, so promptInitial() can reach it.
     */
    public QuicConnection(DatagramSocket socket, String serverName, X509TrustManager trust, Consumer<QuicConnection> observer)
            throws Exception {
        this.socket = socket;
        try {
            SecureRandom random = new SecureRandom();
            random.nextBytes(scid);
            random.nextBytes(originalDcid);
            dcid = originalDcid;
            // Receive limits and datagram support; no bidirectional streams for the server.
            tls = new QuicTls(serverName, trust, QuicWire.parameters(0x01, IDLE, 0x04, CONNECTION_WINDOW,
                    0x05, STREAM_WINDOW, 0x06, 0, 0x07, UNI_WINDOW, 0x08, 0, 0x09, PEER_UNI, 0x0f, scid, 0x20, 65_535));
            QuicTls.Keys[] keys = QuicTls.initial(dcid);
            spaces[0].tx = keys[0];
            spaces[0].rx = keys[1];
            spaces[0].crypto.write(tls.clientHello, false);
        } catch (Exception e) {
            socket.close();
            throw e;
        }
        lastReceived = promptedAt = System.nanoTime();
        receiver = new Thread(this::receiving, "guard-quic-rx");
        sender = new Thread(this::sending, "guard-quic");
        receiver.setDaemon(true);
        sender.setDaemon(true);
        if (observer != null) observer.accept(this);
        receiver.start();
        sender.start();
        long deadline = lastReceived + HANDSHAKE * MS;
        try {
            synchronized (lock) {
                while (!handshakeComplete && !closed)
                    if (!await(deadline)) terminate(error(0, "QUIC_HANDSHAKE_TIMEOUT"));
            }
        } catch (InterruptedIOException interrupted) {
            close();
            throw interrupted;
        }
        if (closed) throw new IOException(failure.getMessage(), failure);
    }

    public final class Stream {
        final long id;
        final Outbound out;
        final Inbound in;
        private final long window;
        long sendLimit, resetCode = -1;
        boolean closedLocally;

        private Stream(long id, boolean sends, boolean receives, long sendLimit, long window) {
            this.id = id;
            out = sends ? new Outbound(this) : null;
            in = receives ? new Inbound(window, 0x03) : null;
            this.sendLimit = sendLimit;
            this.window = window;
        }

        /** Queues a copy of data, with FIN when finish; blocks while 1 MiB is still unacknowledged. */
        public void send(byte[] data, boolean finish) throws IOException {
            synchronized (lock) {
                while (true) {
                    if (closed) throw closedError();
                    if (out == null || closedLocally || out.fin >= 0 || out.reset) throw new IOException("QUIC_STREAM_CLOSED");
                    if (out.buffered() < SEND_BUFFER || data.length == 0) break;
                    await(Long.MAX_VALUE);
                }
                out.write(data, finish);
                lock.notifyAll();
            }
        }

        /** The next bytes; null at the end of the stream; 0 waits without limit. */
        public byte[] receive(int timeoutMillis) throws IOException {
            synchronized (lock) {
                long deadline = timeoutMillis == 0 ? Long.MAX_VALUE : System.nanoTime() + timeoutMillis * MS;
                while (true) {
                    if (in == null || closedLocally) throw new IOException("QUIC_STREAM_CLOSED");
                    if (resetCode >= 0) throw new IOException("QUIC_STREAM_RESET");
                    byte[] piece = in.poll();
                    if (piece != null) {
                        consumedData += piece.length;
                        // Credit goes back once half the window is used, for the stream and the connection.
                        if (in.fin < 0 && in.limit - in.read < window / 2) {
                            in.limit = in.read + window;
                            control.add(QuicWire.values(0x11, id, in.limit));
                            lock.notifyAll();
                        }
                        credit();
                        retire(this);
                        return piece;
                    }
                    if (in.finished()) {
                        retire(this);
                        return null;
                    }
                    if (closed) throw closedError();
                    if (!await(deadline)) throw new SocketTimeoutException("QUIC_STREAM_TIMEOUT");
                }
            }
        }

        /**
         * Stops reading (STOP_SENDING) unless the peer finished, and resets the sending side unless
         * a FIN is queued, which then still completes.
         */
        public void close() {
            synchronized (lock) {
                if (closedLocally) return;
                closedLocally = true;
                if (in != null) {
                    if (in.fin < 0 && resetCode < 0 && !closed) control.add(QuicWire.values(0x05, id, 0x10c));
                    drain(this);
                }
                if (out != null && out.fin < 0 && !out.reset) reset(this, 0x10c);
                retire(this);
                lock.notifyAll();
            }
        }
    }

    // ---- Public calls -------------------------------------------------------------------------

    public Stream open(boolean unidirectional) throws IOException {
        synchronized (lock) {
            long deadline = System.nanoTime() + HANDSHAKE * MS;
            while (true) {
                if (closed) throw closedError();
                if (unidirectional ? openedUni < peerUniStreams : openedBidi < peerBidiStreams) break;
                if (!await(deadline)) throw new IOException("QUIC_STREAM_LIMIT");
            }
            long id = unidirectional ? 4 * openedUni++ + 2 : 4 * openedBidi++;
            Stream stream = new Stream(id, true, !unidirectional, unidirectional ? peerUniData : peerBidiData, STREAM_WINDOW);
            streams.put(id, stream);
            return stream;
        }
    }

    /** The next stream the server opened (unidirectional), or null after timeoutMillis. */
    public Stream peerStream(int timeoutMillis) throws IOException {
        synchronized (lock) {
            long deadline = System.nanoTime() + timeoutMillis * MS;
            while (true) {
                if (!incoming.isEmpty()) return incoming.poll();
                if (closed) throw closedError();
                if (!await(deadline)) return null;
            }
        }
    }

    public byte[] receiveDatagram(int timeoutMillis) throws IOException {
        synchronized (lock) {
            long deadline = System.nanoTime() + timeoutMillis * MS;
            while (true) {
                if (!datagramsIn.isEmpty()) return datagramsIn.poll();
                if (closed) throw closedError();
                if (!await(deadline)) return null;
            }
        }
    }

    /** Queues one DATAGRAM frame; never retransmitted, and the oldest is dropped past 64 queued. */
    public void datagram(byte[] payload) throws IOException {
        synchronized (lock) {
            if (closed) throw closedError();
            int limit = datagramLimit();
            if (limit == 0) throw new IOException("QUIC_DATAGRAM_DISABLED");
            if (1 + QuicWire.size(payload.length) + payload.length > limit) throw new IOException("QUIC_DATAGRAM_SIZE");
            if (datagramsOut.size() >= 64) datagramsOut.poll();
            datagramsOut.add(payload.clone());
            lock.notifyAll();
        }
    }

    /**
     * The largest DATAGRAM frame (type, length and payload) the peer takes that fits one packet
     * with the longest connection ID; 0 when the peer did not offer datagrams.
     */
    public int datagramLimit() {
        synchronized (lock) {
            return (int) Math.min(peerDatagram, PACKET - 25 - 16);
        }
    }

    /** Caps the send rate at bytesPerSecond; 0 leaves congestion control alone. */
    public void rate(long bytesPerSecond) {
        synchronized (lock) {
            rate = Math.max(0, bytesPerSecond);
        }
    }

    /** Changes with every packet that decrypts; only ever compared for equality. */
    public long lastAuthenticatedPacket() { return authenticated; }

    /** Three probe timeouts, between 1 and 5 seconds. */
    public long responseGraceMillis() {
        synchronized (lock) {
            long pto = srtt + Math.max(4 * rttvar, MS) + peerAckDelay * MS;
            return Math.max(1_000, Math.min(5_000, 3 * pto / MS));
        }
    }

    /**
     * Re-sends the ClientHello at once while no server packet has come, at most every 250 ms;
     * true when it did so. Called by other dials waiting for this one.
     */
    public boolean promptInitial() {
        synchronized (lock) {
            long now = System.nanoTime();
            if (closed || serverSeen || spaces[0].tx == null || now - promptedAt < 250 * MS) return false;
            promptedAt = now;
            spaces[0].crypto.lose(0, spaces[0].crypto.end, false);
            spaces[0].probes = 1;
            lock.notifyAll();
            return true;
        }
    }

    public boolean isClosed() { return closed; }

    @Override public void close() {
        terminate(new Failure(0x100, true, "QUIC_CLOSED", true, null));
    }

    // ---- Internals (all under lock) -------------------------------------------------------------

    private IOException closedError() {
        return new IOException(failure.getMessage(), failure);
    }

    private boolean await(long deadline) throws InterruptedIOException {
        long left = deadline - System.nanoTime();
        if (left <= 0) return false;
        try {
            TimeUnit.NANOSECONDS.timedWait(lock, left);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("QUIC_INTERRUPTED");
        }
        return true;
    }

    /** Marks the connection closed, sends CONNECTION_CLOSE when due and closes the socket. */
    private void terminate(Failure reason) {
        byte[] goodbye = null;
        synchronized (lock) {
            if (closed) return;
            closed = true;
            failure = reason;
            if (reason.notify) try {
                goodbye = goodbye(reason);
            } catch (Exception ignored) {
                // Nothing more can be told to the peer; the idle timeout ends its side.
            }
            lock.notifyAll();
        }
        if (goodbye != null) try {
            socket.send(new DatagramPacket(goodbye, goodbye.length));
        } catch (IOException ignored) {
            // The socket is closed next either way.
        }
        socket.close();
    }

    /**
     * CONNECTION_CLOSE at the best level with keys: 0x1d with the application code in 1-RTT, else
     * 0x1c, where an application error becomes APPLICATION_ERROR (0x0c) to hide it.
     */
    private byte[] goodbye(Failure reason) throws GeneralSecurityException, IOException {
        int level = handshakeComplete ? 2 : spaces[1].tx != null ? 1 : spaces[0].tx != null ? 0 : -1;
        if (level < 0) return null;
        byte[] frame = level == 2 && reason.application ? QuicWire.values(0x1d, reason.code, 0)
                : QuicWire.values(0x1c, reason.application ? 0x0c : reason.code, 0, 0);
        return seal(level, level == 0 ? pad(frame) : frame);
    }

    private byte[] pad(byte[] frames) {
        return Arrays.copyOf(frames, Math.max(frames.length, 1200 - header(0) - 16));
    }

    private int header(int level) {
        return level == 2 ? 1 + dcid.length + 4
                : 6 + dcid.length + 1 + scid.length + (level == 0 ? QuicWire.size(token.length) + token.length : 0) + 2 + 4;
    }

    /** Seals one packet of level with the next packet number. */
    private byte[] seal(int level, byte[] payload) throws GeneralSecurityException, IOException {
        Space s = spaces[level];
        long pn = s.nextPn++;
        if (level < 2) return longPacket(s.tx, level == 0 ? 0 : 2, dcid, scid, token, pn, payload);
        // AES-GCM allows 2^23 packets per key (RFC 9001 §6.6): update well before, once the peer
        // has answered in the current phase and acknowledged a packet sent under it.
        if (pn - keyUpdatedAt >= 1 << 22 && phases.current.generation == s.tx.generation && s.largestAcked >= keyUpdatedAt) {
            s.tx = s.tx.next();
            keyUpdatedAt = pn;
        }
        byte[] header = IpPacket.join(new byte[]{(byte) (0x43 | (s.tx.generation & 1) << 2)}, dcid,
                new byte[]{(byte) (pn >>> 24), (byte) (pn >>> 16), (byte) (pn >>> 8), (byte) pn});
        return s.tx.seal(header, 4, pn, payload);
    }

    /** A long-header packet of type 0 (Initial) or 2 (Handshake) with a 4-byte packet number. */
    static byte[] longPacket(QuicTls.Keys keys, int type, byte[] dcid, byte[] scid, byte[] token, long pn, byte[] payload)
            throws GeneralSecurityException, IOException {
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(0xc3 | type << 4);
        h.write(new byte[]{0, 0, 0, 1});
        h.write(dcid.length);
        h.write(dcid);
        h.write(scid.length);
        h.write(scid);
        if (type == 0) QuicWire.bytes(h, token);
        int length = 4 + payload.length + 16;
        h.write(0x40 | length >>> 8);
        h.write(length);
        h.write(new byte[]{(byte) (pn >>> 24), (byte) (pn >>> 16), (byte) (pn >>> 8), (byte) pn});
        return keys.seal(h.toByteArray(), 4, pn, payload);
    }

    private void receiving() {
        byte[] buffer = new byte[65_536];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!closed) {
            try {
                packet.setLength(buffer.length);
                socket.receive(packet);
            } catch (PortUnreachableException unreachable) {
                continue; // an ICMP error on a connected socket; the handshake or idle timeout decides
            } catch (IOException e) {
                terminate(new Failure(0, false, "QUIC_SOCKET", false, e));
                return;
            }
            byte[] d = Arrays.copyOf(buffer, packet.getLength());
            synchronized (lock) {
                try {
                    datagram(d, System.nanoTime());
                } catch (Failure f) {
                    terminate(f);
                } catch (Exception e) {
                    terminate(new Failure(e instanceof IOException ? 0x07 : 0x01, false, "QUIC_PROTOCOL", true, e));
                }
                lock.notifyAll();
            }
        }
    }

    private void sending() {
        List<byte[]> out = new ArrayList<>();
        try {
            while (true) {
                synchronized (lock) {
                    if (closed) return;
                    long now = System.nanoTime();
                    paceAt = 0;
                    timers(now);
                    if (closed) return;
                    for (byte[] d; out.size() < 16 && (d = datagram(now)) != null; ) out.add(d);
                    if (out.isEmpty()) {
                        await(wake(now));
                        continue;
                    }
                }
                for (byte[] d : out) try {
                    socket.send(new DatagramPacket(d, d.length));
                } catch (PortUnreachableException ignored) {
                    // Retransmission covers it.
                }
                out.clear();
            }
        } catch (InterruptedIOException stop) {
            close();
        } catch (Exception e) {
            terminate(new Failure(0x01, false, "QUIC_SEND", !(e instanceof IOException), e));
        }
    }

    // ---- Receiving ----------------------------------------------------------------------------

    private void datagram(byte[] d, long now) throws Exception {
        for (int at = 0; at < d.length; ) {
            int first = d[at] & 0xff;
            if ((first & 0x80) == 0) {
                shortPacket(d, at, now);
                return;
            }
            QuicWire.Cursor c = new QuicWire.Cursor(d);
            c.pos = at + 1;
            long version = c.number(4);
            int dl = (int) c.number(1);
            if (dl > 20) return;
            byte[] pdcid = c.take(dl);
            int sl = (int) c.number(1);
            if (sl > 20) return;
            byte[] pscid = c.take(sl);
            if (version == 0) {
                // Version Negotiation; one listing version 1 is ignored (RFC 9000 §6.2).
                if (serverSeen || !Arrays.equals(pdcid, scid) || !Arrays.equals(pscid, dcid)) return;
                while (c.remaining() >= 4) if (c.number(4) == 1) return;
                throw new Failure(0, false, "QUIC_VERSION_NEGOTIATION", false, null);
            }
            int type = (first >> 4) & 3;
            if (version != 1 || !Arrays.equals(pdcid, scid)) return;
            if (type == 3) {
                retry(d, at, c.pos, pscid);
                return;
            }
            if (type == 0) c.take(c.length());
            int length = c.length(), pnOffset = c.pos, end = pnOffset + length, start = at;
            at = end;
            int level = type == 0 ? 0 : type == 2 ? 1 : -1;
            if (level < 0 || spaces[level].rx == null) continue;
            Space s = spaces[level];
            QuicTls.Opened opened;
            try {
                opened = s.rx.open(d, start, pnOffset, end, s.largest);
            } catch (GeneralSecurityException undecryptable) {
                continue;
            }
            if ((d[start] & 0x0c) != 0) throw error(0x0a, "QUIC_RESERVED_BITS");
            if (level == 0 && !serverSeen) {
                dcid = serverScid = pscid;
                peerIds.put(0L, pscid);
            }
            packet(s, level, opened, now);
        }
    }

    private void shortPacket(byte[] d, int at, long now) throws Exception {
        if (phases == null || d.length - at < 1 + scid.length + 20
                || !Arrays.equals(Arrays.copyOfRange(d, at + 1, at + 1 + scid.length), scid)) return;
        QuicTls.Opened opened;
        try {
            opened = phases.open(d, at, at + 1 + scid.length, d.length, spaces[2].largest);
        } catch (GeneralSecurityException undecryptable) {
            // A stateless reset ends in a token the server gave for one of its connection IDs.
            byte[] tail = Arrays.copyOfRange(d, d.length - 16, d.length);
            for (byte[] token : resetTokens.values())
                if (MessageDigest.isEqual(token, tail)) throw new Failure(0, false, "QUIC_STATELESS_RESET", false, null);
            return;
        }
        if ((d[at] & 0x18) != 0) throw error(0x0a, "QUIC_RESERVED_BITS");
        // The peer started a key update: answer in the same generation (RFC 9001 §6.2).
        if (spaces[2].tx.generation < phases.current.generation) spaces[2].tx = spaces[2].tx.next();
        packet(spaces[2], 2, opened, now);
    }

    private void packet(Space s, int level, QuicTls.Opened opened, long now) throws Exception {
        authenticated++;
        lastReceived = now;
        serverSeen = true;
        if (!s.history.add(opened.pn())) return;
        s.largest = Math.max(s.largest, opened.pn());
        s.received = true;
        if (frames(level, opened.payload(), now)) {
            if (!s.ackNeeded) s.ackDeadline = now + ACK_DELAY * MS;
            s.ackNeeded = true;
            s.elicited++;
        }
    }

    /** Processes a packet's frames; true when any of them elicits an ACK. */
    private boolean frames(int level, byte[] payload, long now) throws Exception {
        if (payload.length == 0) throw error(0x0a, "QUIC_EMPTY_PACKET");
        QuicWire.Cursor c = new QuicWire.Cursor(payload);
        boolean eliciting = false;
        while (c.remaining() > 0) {
            long type = c.integer();
            if (type > 0x31 || level < 2 && !(type <= 0x03 || type == 0x06 || type == 0x1c))
                throw error(type > 0x31 ? 0x07 : 0x0a, "QUIC_FRAME_TYPE");
            eliciting |= type != 0x00 && type != 0x02 && type != 0x03 && type != 0x1c && type != 0x1d;
            switch ((int) type) {
                case 0x00 -> { while (c.remaining() > 0 && payload[c.pos] == 0) c.pos++; }
                case 0x01 -> { }
                case 0x02, 0x03 -> ack(level, c, type == 0x03, now);
                case 0x04 -> {
                    long id = c.integer(), code = c.integer(), size = c.integer();
                    Stream st = lookup(id);
                    if (st == null) break;
                    if (st.in == null) throw error(0x05, "QUIC_STREAM_STATE");
                    if (st.resetCode >= 0) break;
                    received(st.in.reset(size));
                    st.resetCode = code;
                    drain(st);
                    retire(st);
                }
                case 0x05 -> {
                    long id = c.integer(), code = c.integer();
                    Stream st = lookup(id);
                    if (st == null) break;
                    if (st.out == null) throw error(0x05, "QUIC_STREAM_STATE");
                    if (!st.out.reset && !st.out.finAcked) reset(st, code);
                    retire(st);
                }
                case 0x06 -> {
                    long offset = c.integer();
                    byte[] data = c.take(c.length());
                    Space s = spaces[level];
                    s.cryptoIn.add(offset, data, false);
                    try {
                        for (byte[] piece; (piece = s.cryptoIn.poll()) != null; ) tls.receive(level, piece);
                    } catch (CertificateException e) {
                        throw new Failure(0x12a, false, "QUIC_TLS_CERTIFICATE", true, e);
                    } catch (Exception e) {
                        throw new Failure(0x128, false, "QUIC_TLS", true, e);
                    }
                    s.cryptoIn.limit = s.cryptoIn.read + (1 << 16);
                    progress();
                }
                case 0x07 -> c.take(c.length());
                case 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f -> {
                    long id = c.integer(), offset = (type & 4) != 0 ? c.integer() : 0;
                    byte[] data = c.take((type & 2) != 0 ? c.length() : c.remaining());
                    if (offset + data.length > QuicWire.MAX) throw error(0x03, "QUIC_FLOW_CONTROL");
                    Stream st = lookup(id);
                    if (st == null) break;
                    if (st.in == null) throw error(0x05, "QUIC_STREAM_STATE");
                    if (st.resetCode >= 0) break;
                    received(st.in.add(offset, data, (type & 1) != 0));
                    if (st.closedLocally) drain(st);
                    retire(st);
                }
                case 0x10 -> peerMaxData = Math.max(peerMaxData, c.integer());
                case 0x11 -> {
                    Stream st = streams.get(c.integer());
                    long max = c.integer();
                    if (st != null && st.out != null) st.sendLimit = Math.max(st.sendLimit, max);
                }
                case 0x12, 0x13 -> {
                    long n = c.integer();
                    if (n > 1L << 60) throw error(0x07, "QUIC_STREAM_LIMIT");
                    if (type == 0x12) peerBidiStreams = Math.max(peerBidiStreams, n);
                    else peerUniStreams = Math.max(peerUniStreams, n);
                }
                case 0x14, 0x16, 0x17 -> c.integer();
                case 0x15 -> { c.integer(); c.integer(); }
                case 0x18 -> newConnectionId(c);
                case 0x19 -> c.integer();
                case 0x1a -> control.add(IpPacket.join(new byte[]{0x1b}, c.take(8)));
                case 0x1b -> c.take(8);
                case 0x1c, 0x1d -> {
                    long code = c.integer();
                    if (type == 0x1c) c.integer();
                    c.take(c.length());
                    throw new Failure(code, type == 0x1d, "QUIC_PEER_CLOSED_" + Long.toHexString(code), false, null);
                }
                case 0x1e -> {
                    if (level != 2) throw error(0x0a, "QUIC_HANDSHAKE_DONE");
                    confirm();
                }
                case 0x30, 0x31 -> {
                    byte[] data = c.take(type == 0x31 ? c.length() : c.remaining());
                    if (datagramsIn.size() < 256) datagramsIn.add(data);
                }
                default -> throw error(0x07, "QUIC_FRAME_TYPE");
            }
        }
        return eliciting;
    }

    /** Connection-level receive accounting for growth of a stream's highest offset. */
    private void received(long grew) throws Failure {
        receivedData += grew;
        if (receivedData > maxData) throw error(0x03, "QUIC_FLOW_CONTROL");
    }

    /** Throws away what a closed or reset stream still holds, returning its connection credit. */
    private void drain(Stream st) {
        consumedData += st.in.highest - st.in.read;
        st.in.read = st.in.highest;
        st.in.poll();
        credit();
    }

    private void credit() {
        if (maxData - consumedData < CONNECTION_WINDOW / 2) {
            maxData = consumedData + CONNECTION_WINDOW;
            control.add(QuicWire.values(0x10, maxData));
            lock.notifyAll();
        }
    }

    private void reset(Stream st, long code) {
        st.out.reset = true;
        st.out.lost.clear();
        control.add(QuicWire.values(0x04, st.id, code, st.out.next));
        lock.notifyAll();
    }

    /** Forgets a stream once both directions are settled; peer streams closed earn new credit. */
    private void retire(Stream st) {
        boolean sent = st.out == null || st.out.reset || st.out.finAcked;
        boolean received = st.in == null || st.resetCode >= 0 || st.in.finished() || st.closedLocally && st.in.fin >= 0;
        if (!sent || !received || streams.remove(st.id) == null || (st.id & 3) != 3) return;
        if (++peerUniClosed + PEER_UNI - peerUniLimit >= PEER_UNI / 2) {
            peerUniLimit = peerUniClosed + PEER_UNI;
            control.add(QuicWire.values(0x13, peerUniLimit));
            lock.notifyAll();
        }
    }

    /**
     * The stream for a received frame: null when it was already closed and forgotten. A peer
     * unidirectional stream opens every lower one too (RFC 9000 §3.2).
     */
    private Stream lookup(long id) throws Failure {
        Stream st = streams.get(id);
        if (st != null) return st;
        long n = id >>> 2;
        if ((id & 1) == 0) {
            if ((id & 2) == 0 ? n >= openedBidi : n >= openedUni) throw error(0x05, "QUIC_STREAM_STATE");
            return null;
        }
        if ((id & 2) == 0 || n >= peerUniLimit) throw error(0x04, "QUIC_STREAM_LIMIT");
        if (n < peerUniOpened) return null;
        while (peerUniOpened <= n) {
            Stream fresh = new Stream(4 * peerUniOpened++ + 3, false, true, 0, UNI_WINDOW);
            streams.put(fresh.id, fresh);
            incoming.add(fresh);
        }
        return streams.get(id);
    }

    private void newConnectionId(QuicWire.Cursor c) throws IOException {
        long sequence = c.integer(), prior = c.integer();
        int length = (int) c.number(1);
        if (length < 1 || length > 20 || prior > sequence) throw error(0x07, "QUIC_NEW_CONNECTION_ID");
        byte[] id = c.take(length), reset = c.take(16);
        if (sequence < retirePrior) {
            control.add(QuicWire.values(0x19, sequence));
            return;
        }
        peerIds.put(sequence, id);
        resetTokens.put(sequence, reset);
        if (prior <= retirePrior) return;
        retirePrior = prior;
        for (Iterator<Long> it = peerIds.headMap(prior).keySet().iterator(); it.hasNext(); ) {
            long old = it.next();
            control.add(QuicWire.values(0x19, old));
            resetTokens.remove(old);
            it.remove();
        }
        if (dcidSequence < prior) {
            dcidSequence = peerIds.firstKey();
            dcid = peerIds.firstEntry().getValue();
        }
    }

    /** Retry (RFC 9000 §17.2.5): a new DCID and token, Initial keys from it, the ClientHello again. */
    private void retry(byte[] d, int at, int tokenStart, byte[] pscid) throws GeneralSecurityException {
        if (serverSeen || retryScid != null || d.length - tokenStart <= 16) return;
        byte[] packet = Arrays.copyOfRange(d, at, d.length);
        if (!QuicWire.retryValid(originalDcid, packet)) return;
        token = Arrays.copyOfRange(d, tokenStart, d.length - 16);
        retryScid = dcid = pscid;
        QuicTls.Keys[] keys = QuicTls.initial(dcid);
        Space s = spaces[0];
        s.tx = keys[0];
        s.rx = keys[1];
        for (Sent p : s.sent.values()) inFlight -= p.size();
        s.sent.clear();
        s.lossTime = 0;
        s.crypto.lose(0, s.crypto.end, false);
        ptoCount = 0;
    }

    /** Installs keys as the TLS handshake moves on; the server's transport parameters are checked once. */
    private void progress() throws GeneralSecurityException, IOException {
        if (tls.handshake != null && !handshakeKeys) {
            handshakeKeys = true;
            spaces[1].tx = new QuicTls.Keys(tls.handshake[0]);
            spaces[1].rx = new QuicTls.Keys(tls.handshake[1]);
        }
        if (tls.finished == null || handshakeComplete) return;
        Map<Long, byte[]> p = QuicWire.parameters(tls.peerParameters);
        long udp = QuicWire.parameter(p, 0x03, 65_527), exponent = QuicWire.parameter(p, 0x0a, 3), delay = QuicWire.parameter(p, 0x0b, 25);
        byte[] reset = p.get(0x02L);
        if (!Arrays.equals(p.get(0L), originalDcid) || !Arrays.equals(p.get(0x0fL), serverScid) || !Arrays.equals(p.get(0x10L), retryScid)
                || udp < 1200 || exponent > 20 || delay >= 1 << 14 || reset != null && reset.length != 16)
            throw error(0x08, "QUIC_TRANSPORT_PARAMETERS");
        if (reset != null) resetTokens.put(0L, reset);
        peerAckExponent = exponent;
        peerAckDelay = delay;
        peerMaxData = QuicWire.parameter(p, 0x04, 0);
        peerBidiData = QuicWire.parameter(p, 0x06, 0);
        peerUniData = QuicWire.parameter(p, 0x07, 0);
        peerBidiStreams = QuicWire.parameter(p, 0x08, 0);
        peerUniStreams = QuicWire.parameter(p, 0x09, 0);
        peerDatagram = QuicWire.parameter(p, 0x20, 0);
        long idle = QuicWire.parameter(p, 0x01, 0);
        if (idle > 0) idleMillis = Math.min(IDLE, idle);
        spaces[1].crypto.write(tls.finished, false);
        spaces[2].tx = new QuicTls.Keys(tls.application[0]);
        phases = new QuicTls.Phases(new QuicTls.Keys(tls.application[1]));
        handshakeComplete = true;
    }

    /** HANDSHAKE_DONE, or an ACK of a 1-RTT packet: Handshake keys go (RFC 9001 §4.9.2). */
    private void confirm() {
        if (confirmed) return;
        confirmed = true;
        discard(1);
    }

    private void discard(int level) {
        Space s = spaces[level];
        for (Sent p : s.sent.values()) inFlight -= p.size();
        s.sent.clear();
        s.tx = s.rx = null;
        s.lossTime = 0;
        s.ackNeeded = false;
        s.probes = 0;
        ptoCount = 0;
    }

    // ---- Recovery -----------------------------------------------------------------------------

    private void ack(int level, QuicWire.Cursor c, boolean ecn, long now) throws IOException {
        Space s = spaces[level];
        long largest = c.integer(), delay = c.integer(), count = c.integer(), low = largest - c.integer();
        if (low < 0) throw error(0x07, "QUIC_ACK_RANGE");
        List<long[]> ranges = new ArrayList<>();
        ranges.add(new long[]{low, largest});
        for (long i = 0; i < count; i++) {
            long high = low - c.integer() - 2;
            low = high - c.integer();
            if (low < 0) throw error(0x07, "QUIC_ACK_RANGE");
            ranges.add(new long[]{low, high});
        }
        if (ecn) { c.integer(); c.integer(); c.integer(); }
        if (largest >= s.nextPn) throw error(0x0a, "QUIC_ACK_UNSENT");
        List<Sent> acked = s.acked(ranges);
        if (acked.isEmpty()) return;
        Sent newest = acked.get(acked.size() - 1);
        if (newest.pn() == largest) sample(now - newest.time(), level == 2 ? (delay << peerAckExponent) * 1000 : 0);
        if (level == 1) handshakeAcked = true;
        if (level == 2 && handshakeComplete) confirm();
        for (Sent p : acked) {
            inFlight -= p.size();
            if (p.time() > recoveryStart) {
                // Slow start grows by what is acknowledged, congestion avoidance by a packet per window.
                if (cwnd < ssthresh) cwnd += p.size();
                else if ((grown += p.size()) >= cwnd) {
                    grown -= cwnd;
                    cwnd += PACKET;
                }
                cwnd = Math.min(cwnd, 64L << 20);
            }
            for (Object f : p.frames()) if (f instanceof Piece piece) {
                piece.target().ack(piece.offset(), piece.length(), piece.fin());
                if (piece.target().owner != null) retire(piece.target().owner);
            }
        }
        ptoCount = 0;
        lost(s.lost(now, lossDelay()), now);
    }

    private void sample(long rtt, long ackDelay) {
        latestRtt = rtt;
        if (!rttSampled) {
            rttSampled = true;
            minRtt = srtt = rtt;
            rttvar = rtt / 2;
            return;
        }
        minRtt = Math.min(minRtt, rtt);
        if (confirmed) ackDelay = Math.min(ackDelay, peerAckDelay * MS);
        long adjusted = rtt >= minRtt + ackDelay ? rtt - ackDelay : rtt;
        rttvar = (3 * rttvar + Math.abs(srtt - adjusted)) / 4;
        srtt = (7 * srtt + adjusted) / 8;
    }

    private long lossDelay() {
        return Math.max(9 * Math.max(latestRtt, srtt) / 8, MS);
    }

    /** Lost packets give their frames back for sending; a loss after recovery began halves the window. */
    private void lost(List<Sent> lost, long now) {
        long latest = 0;
        for (Sent p : lost) {
            inFlight -= p.size();
            latest = Math.max(latest, p.time());
            for (Object f : p.frames()) retransmit(f);
        }
        if (!lost.isEmpty() && latest > recoveryStart) {
            recoveryStart = now;
            cwnd = ssthresh = Math.max(cwnd / 2, 2L * PACKET);
        }
    }

    private void retransmit(Object frame) {
        if (frame instanceof Piece p) p.target().lose(p.offset(), p.length(), p.fin());
        else control.add((byte[]) frame);
    }

    /**
     * {when, space, kind}: kind 0 is a loss time, 1 a probe timeout (RFC 9002 A.8). Before the
     * handshake is confirmed a probe is armed even with nothing in flight, so a lost server
     * flight cannot stall both sides.
     */
    private long[] lossTimer() {
        for (int i = 0; i < 3; i++) if (spaces[i].lossTime != 0) {
            int best = i;
            for (int j = i + 1; j < 3; j++) if (spaces[j].lossTime != 0 && spaces[j].lossTime < spaces[best].lossTime) best = j;
            return new long[]{spaces[best].lossTime, best, 0};
        }
        long duration = (srtt + Math.max(4 * rttvar, MS)) << Math.min(ptoCount, 20);
        long when = Long.MAX_VALUE, space = -1;
        for (int i = 0; i < 3; i++) {
            Space s = spaces[i];
            if (s.sent.isEmpty() || i == 2 && !confirmed) continue;
            long t = s.lastEliciting + duration + (i == 2 ? (peerAckDelay * MS) << Math.min(ptoCount, 20) : 0);
            if (t < when) { when = t; space = i; }
        }
        if (space >= 0) return new long[]{when, space, 1};
        if (confirmed || handshakeAcked || spaces[2].sent.size() > 0) return null;
        return new long[]{Math.max(lastReceived, lastEliciting) + duration, spaces[1].tx != null ? 1 : 0, 1};
    }

    private void timers(long now) {
        long idle = Math.max(idleMillis * MS, 3 * (srtt + Math.max(4 * rttvar, MS)));
        if (now - lastReceived > idle) {
            terminate(new Failure(0, false, "QUIC_IDLE_TIMEOUT", false, null));
            return;
        }
        long[] t = lossTimer();
        if (t != null && now >= t[0]) {
            Space s = spaces[(int) t[1]];
            if (t[2] == 0) lost(s.lost(now, lossDelay()), now);
            else {
                // A probe re-sends what the two oldest packets carried, or a PING.
                ptoCount++;
                int n = 0;
                for (Sent p : s.sent.values()) {
                    if (n++ == 2) break;
                    for (Object f : p.frames()) retransmit(f);
                }
                s.probes = 2;
                lastEliciting = now;
            }
        }
        if (handshakeComplete && now - Math.max(lastReceived, lastEliciting) > keepAlive()) ping = true;
    }

    private long keepAlive() {
        return Math.min(10_000, idleMillis / 2) * MS;
    }

    private long wake(long now) {
        long wake = Math.min(now + 1_000 * MS, lastReceived + idleMillis * MS + MS);
        long[] t = lossTimer();
        if (t != null) wake = Math.min(wake, t[0]);
        if (spaces[2].ackNeeded) wake = Math.min(wake, spaces[2].ackDeadline);
        if (paceAt > 0) wake = Math.min(wake, paceAt);
        if (handshakeComplete) wake = Math.min(wake, Math.max(lastReceived, lastEliciting) + keepAlive() + MS);
        return Math.max(wake, now + 100_000);
    }

    /** Pacing at 1.25 congestion windows per RTT, or the rate cap when lower; true when a packet may go. */
    private boolean paced(long now) {
        double perSecond = rttSampled ? 1.25e9 * cwnd / Math.max(srtt, 100_000) : Double.MAX_VALUE;
        if (rate > 0) perSecond = Math.min(perSecond, rate);
        double burst = 10.0 * PACKET;
        if (perSecond == Double.MAX_VALUE) tokens = burst;
        else tokens = Math.min(burst, tokens + (now - refilled) * perSecond / 1e9);
        refilled = now;
        if (tokens >= PACKET) return true;
        paceAt = now + (long) ((PACKET - tokens) * 1e9 / perSecond) + 1;
        return false;
    }

    // ---- Sending ------------------------------------------------------------------------------

    /** The next datagram to send now, or null. */
    private byte[] datagram(long now) throws GeneralSecurityException, IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int level = 0; level < 3; level++) {
            if (spaces[level].tx == null || level == 2 && !handshakeComplete) continue;
            byte[] p = packet(level, PACKET - out.size(), now);
            if (p == null) continue;
            out.write(p);
            if (level == 0) break;
            // The client drops Initial keys when it first sends a Handshake packet (RFC 9001 §4.9.1).
            if (level == 1 && spaces[0].tx != null) discard(0);
        }
        return out.size() == 0 ? null : out.toByteArray();
    }

    /**
     * Fills one packet: an ACK when owed, then while the congestion window, pacing or a probe
     * allow: CRYPTO, control frames, PING, datagrams and stream data in turn. A lone ACK waits for
     * its delay in 1-RTT.
     */
    private byte[] packet(int level, int room, long now) throws GeneralSecurityException, IOException {
        Space s = spaces[level];
        int budget = room - header(level) - 16;
        if (budget < 64) return null;
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        List<Object> carried = new ArrayList<>();
        boolean acking = s.ackNeeded && s.received, eliciting = false;
        if (acking) frames.write(s.history.encode());
        if (s.probes > 0 || inFlight + PACKET <= cwnd && paced(now)) {
            for (Piece p; (p = s.crypto.take(budget - frames.size() - 20, Long.MAX_VALUE)) != null; ) {
                frames.write(QuicWire.values(0x06, p.offset(), p.length()));
                frames.write(s.crypto.read(p.offset(), p.length()));
                carried.add(p);
            }
            if (level == 2) {
                while (!control.isEmpty() && control.peek().length <= budget - frames.size()) {
                    byte[] f = control.poll();
                    frames.write(f);
                    // A PATH_RESPONSE answers one challenge and is never repeated.
                    if (f[0] != 0x1b) carried.add(f);
                    eliciting = true;
                }
                if (ping) {
                    frames.write(0x01);
                    ping = false;
                    eliciting = true;
                }
                while (!datagramsOut.isEmpty() && 3 + datagramsOut.peek().length <= budget - frames.size()) {
                    byte[] d = datagramsOut.poll();
                    frames.write(QuicWire.values(0x31, d.length));
                    frames.write(d);
                    eliciting = true;
                }
                streams(frames, carried, budget);
            }
            eliciting |= !carried.isEmpty();
            if (s.probes > 0 && !eliciting) {
                frames.write(0x01);
                eliciting = true;
            }
        }
        if (!eliciting && !(acking && (level < 2 || s.elicited >= 2 || now >= s.ackDeadline))) {
            // Taken data cannot be here: anything taken makes the packet eliciting.
            return null;
        }
        if (acking) {
            s.ackNeeded = false;
            s.elicited = 0;
        }
        byte[] payload = level == 0 ? pad(frames.toByteArray()) : frames.toByteArray();
        long pn = s.nextPn;
        byte[] packet = seal(level, payload);
        if (eliciting) {
            if (s.probes > 0) s.probes--;
            s.sent.put(pn, new Sent(pn, now, packet.length, carried));
            s.lastEliciting = lastEliciting = now;
            inFlight += packet.length;
            tokens -= packet.length;
        }
        return packet;
    }

    /** Stream data round-robin from the stream after the last one served, within flow credit. */
    private void streams(ByteArrayOutputStream frames, List<Object> carried, int budget) throws IOException {
        List<Stream> order = new ArrayList<>(streams.tailMap(rotor, false).values());
        order.addAll(streams.headMap(rotor, true).values());
        for (Stream st : order) {
            if (st.out == null) continue;
            while (true) {
                int left = budget - frames.size() - 1 - 8 - 8 - 2;
                if (left < 0) return;
                long before = st.out.next;
                Piece p = st.out.take(left, Math.min(st.sendLimit, before + peerMaxData - sentData));
                if (p == null) break;
                sentData += st.out.next - before;
                frames.write(QuicWire.values(0x08 | (p.offset() > 0 ? 4 : 0) | 2 | (p.fin() ? 1 : 0), st.id));
                if (p.offset() > 0) QuicWire.write(frames, p.offset());
                QuicWire.write(frames, p.length());
                frames.write(st.out.read(p.offset(), p.length()));
                carried.add(p);
                rotor = st.id;
            }
            if (budget - frames.size() < 32) return;
        }
    }
}
