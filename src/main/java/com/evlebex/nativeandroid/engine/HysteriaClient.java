/*
 * Runs a Hysteria2 client over one QUIC connection. The constructor opens the HTTP/3 control and
 * QPACK streams, starts a daemon thread, then sends a POST to /auth and waits for status 233 and
 * the server's UDP and receive-rate headers. After that, open() makes Channels: a TCP relay on its
 * own bidirectional stream, or a UDP session that only exists as a session id. The control thread
 * checks the peer's unidirectional streams and routes incoming datagrams to UDP channels through
 * the shared udp map and assembler. Any protocol error on that thread closes the whole client, and
 * every channel with it.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.net.ssl.X509TrustManager;

/** Hysteria2 authentication, one reliable stream per destination and optional UDP sessions. */
public final class HysteriaClient implements Closeable {
    /**
     * Every stream, datagram and rate setting goes through this connection; closing it is what
     * marks the client as closed.
     */
    private final QuicConnection connection;
    private final Thread control;
    /**
     * Maps a UDP session id to its channel, so the control thread can route reassembled datagrams;
     * TCP channels are never put here.
     */
    private final Map<Integer, Channel> udp = new ConcurrentHashMap<>();
    /**
     * Holds every open channel of either kind; its size enforces the 128-channel limit, and idle()
     * reads it.
     */
    private final Set<Channel> channels = ConcurrentHashMap.newKeySet();
    /**
     * Counter for UDP session ids. It starts at a random value and is incremented for each new
     * session, wrapping as an int.
     */
    private final AtomicInteger session = new AtomicInteger(new SecureRandom().nextInt());
    private final HysteriaWire.Assembler assembler = new HysteriaWire.Assembler();
    /**
     * Time in milliseconds when a channel was last opened or closed, used by idle().
     */
    private volatile long lastUsed = System.nanoTime() / 1_000_000L;
    /**
     * The three client unidirectional streams (control, QPACK encoder, QPACK decoder), held so
     * they stay open for the connection's life.
     */
    private final List<QuicConnection.Stream> critical = new ArrayList<>();
    private volatile boolean closed;
    /**
     * Set once from the server's hysteria-udp header; UDP channels are refused unless it is true.
     */
    private boolean udpAllowed;

    HysteriaClient(Node node, DatagramSocket socket, X509TrustManager trust, Consumer<QuicConnection> observer)
            throws Exception {
        // Nodes with options that are not implemented or would weaken server verification are refused.
        if (unsupported(node) != null) {
            socket.close();
            throw new IOException("HY2_OPTIONS");
        }
        // The sni parameter overrides the node host for certificate checking.
        connection = new QuicConnection(socket, node.parameters.getOrDefault("sni", node.host), trust, observer);
        control = new Thread(this::control, "guard-h3-control");
        control.setDaemon(true);
        QuicConnection.Stream auth = null;
        try {
            // The control stream is opened first and carries the SETTINGS frame.
            critical.add(connection.open(true));
            critical.get(0).send(Http3Wire.settings(), false);
            critical.add(connection.open(true));
            critical.add(connection.open(true));
            // Writes stream type 2 and 3, the HTTP/3 QPACK encoder and decoder stream types; no
            // further bytes follow, so no dynamic table is used.
            critical.get(1).send(new byte[]{2}, false);
            critical.get(2).send(new byte[]{3}, false);
            // Starts the thread only after the critical streams exist, so peer control traffic can
            // be checked during authentication.
            control.start();
            // Random 24 bytes, base64url-encoded without '=', vary the size of the auth request.
            byte[] padding = new byte[24];
            new SecureRandom().nextBytes(padding);
            List<Http3Wire.Field> headers = List.of(
                    new Http3Wire.Field(":method", "POST"), new Http3Wire.Field(":scheme", "https"),
                    new Http3Wire.Field(":authority", "hysteria"), new Http3Wire.Field(":path", "/auth"),
                    new Http3Wire.Field("hysteria-auth", node.credential),
                    new Http3Wire.Field("hysteria-cc-rx", "0"),
                    new Http3Wire.Field("hysteria-padding",
                            Base64.getUrlEncoder().withoutPadding().encodeToString(padding)));
            // Auth uses a bidirectional request stream; the request is finished in one send.
            auth = connection.open(false);
            auth.send(Http3Wire.frame(1, Http3Wire.headers(headers)), true);
            Http3Wire.Decoder h3 = new Http3Wire.Decoder();
            Map<String, String> authResponse = null;
            // Reads at most 64 chunks, each waiting up to 8 seconds. A final response ends the
            // loop early. If the stream stays open without a final response, the check after the
            // loop rejects it.
            for (int i = 0; i < 64 && authResponse == null; i++) {
                byte[] chunk = auth.receive(8_000);
                if (chunk == null) throw new IOException("HY2_AUTH_EOF");
                for (Http3Wire.Frame frame : h3.append(chunk)) {
                    // Frame type 1 is HEADERS. For example, a 100 response is checked and skipped,
                    // and the next HEADERS frame with 233 becomes the response.
                    if (frame.type() == 0x01) {
                        // Duplicate header names are rejected; informational (1xx) responses are skipped.
                        Map<String, String> seen = new HashMap<>();
                        for (Http3Wire.Field field : Http3Wire.headers(frame.payload()))
                            if (seen.put(field.name(), field.value()) != null) throw new IOException("HY2_AUTH_HEADERS");
                        String status = seen.get(":status");
                        if (status == null || !status.matches("[1-5][0-9]{2}")) throw new IOException("HY2_AUTH_STATUS");
                        if (!status.startsWith("1")) authResponse = seen;
                    } else if (frame.type() == 0) {
                        // A DATA frame (type 0) before a final response breaks HTTP/3 ordering.
                        if (authResponse == null) throw new IOException("HY2_AUTH_ORDER");
                    }
                }
            }
            // Only 233 counts as success. Any other final status, including 200, is a rejection.
            if (authResponse == null || !"233".equals(authResponse.get(":status"))) throw new IOException("HY2_AUTH_REJECTED");
            String udp = authResponse.get("hysteria-udp"), rx = authResponse.get("hysteria-cc-rx");
            // hysteria-udp must be exactly true or false. The rate must be auto or 1 to 18 digits,
            // which always fits in a long when parsed.
            if (!("true".equals(udp) || "false".equals(udp)) || rx == null || !(rx.equals("auto") || rx.matches("[0-9]{1,18}")))
                throw new IOException("HY2_AUTH_HEADERS");
            udpAllowed = udp.equals("true");
            // A numeric rate is passed on to the connection; auto leaves the connection's own
            // setting in place.
            if (!rx.equals("auto")) connection.rate(Long.parseLong(rx));
            if (auth != null) auth.close();
        } catch (Exception error) {
            // A failure while closing the auth stream is attached to the original error rather
            // than replacing it.
            if (auth != null) {
                try {
                    auth.close();
                } catch (Exception suppressed) {
                    error.addSuppressed(suppressed);
                }
            }
            // close() also interrupts the control thread, which may already have started.
            close();
            throw error;
        }
    }

    public HysteriaClient(Node node, DatagramSocket socket, X509TrustManager trust) throws Exception {
        this(node, socket, trust, null);
    }

    /** True when no channel is open and none was used for 30 seconds. */
    public boolean idle() {
        // lastUsed is refreshed on channel close too, so the 30 seconds run from the last channel
        // closing, not only from the last open.
        return channels.isEmpty() && System.nanoTime() / 1_000_000L - lastUsed > 30_000;
    }

    /** Returns why the node cannot be used, or null when it is supported. */
    public static String unsupported(Node node) {
        // Checks run in order and the first reason found is returned; credentials over 4096 UTF-8
        // bytes are refused before the protocol is checked.
        if (node.credential.getBytes(StandardCharsets.UTF_8).length > 4096)
            return "Hysteria2 认证资料过长。";
        if (!node.protocol.equals("hysteria2")) return "非 Hysteria2 线路。";
        // Either key with any value other than 0 or false, ignoring case, is refused; an absent
        // key is accepted.
        for (String key : List.of("insecure", "allowInsecure")) {
            if (node.parameters.containsKey(key)
                    && !List.of("0", "false").contains(node.parameters.get(key).toLowerCase(Locale.ROOT)))
                return "不允许跳过证书校验。";
        }
        // Any non-empty pin or obfs value is refused, because neither is applied by this client.
        if (!node.parameters.getOrDefault("pinSHA256", "").isEmpty()) return "该线路的证书指纹约束尚未接入。";
        if (!node.parameters.getOrDefault("obfs", "").isEmpty()) return "该 Hysteria2 混淆方式尚未接入。";
        return null;
    }

    public boolean isClosed() { return closed || connection.isClosed(); }

    long lastAuthenticatedPacket() {
        return connection.lastAuthenticatedPacket();
    }

    /**
     * Polls without blocking for long: it takes at most one new peer stream, reads each known peer
     * stream with a 1-unit wait, then takes every datagram already queued. Any exception from the
     * loop closes the whole client.
     */
    private void control() {
        List<Peer> peers = new ArrayList<>(); Set<Long> unique = new HashSet<>();
        try { while (!closed && !connection.isClosed()) {
            QuicConnection.Stream next = connection.peerStream(5);
            if (next != null) peers.add(new Peer(next));
            Iterator<Peer> it = peers.iterator();
            while (it.hasNext()) {
                // A read timeout just moves on to the next peer stream.
                Peer p = it.next(); byte[] chunk; try { chunk = p.stream.receive(1); } catch (SocketTimeoutException ignored) { continue; }
                // A null read is end of stream. That is fatal for the peer's control or QPACK
                // streams, while other streams are simply dropped.
                if (chunk == null) {
                    if (p.kind == 0 || p.kind == 2 || p.kind == 3) throw new IOException("H3_CLOSED_CRITICAL_STREAM");
                    it.remove(); continue;
                }
                // The stream type is a QUIC variable-length integer that may span several chunks,
                // so bytes collect in prefix until it parses. Such an integer is at most 8 bytes,
                // so a longer prefix that still fails to parse is an error.
                if (p.kind < 0) { p.prefix = IpPacket.join(p.prefix, chunk); QuicWire.Cursor c = new QuicWire.Cursor(p.prefix); try { p.kind = c.integer(); }
                    catch (EOFException e) { if (p.prefix.length > 8) throw e; continue; }
                    // Each critical kind may be opened only once by the peer.
                    if ((p.kind == 0 || p.kind == 2 || p.kind == 3) && !unique.add(p.kind)) throw new IOException("H3_DUPLICATE_STREAM");
                    // Bytes after the type in the same chunk are handled below as stream content.
                    chunk = c.take(c.remaining()); p.prefix = new byte[0]; }
                // Control stream: the first frame must be SETTINGS (type 4), and a second SETTINGS
                // is an error. Request-only frames and GOAWAY (7) end the client. Unknown frame
                // types are ignored, as are all bytes on stream kinds not listed here.
                if (p.kind == 0) { for (var f : p.frames.append(chunk)) {
                    if (!p.settings && f.type() != 4 || p.settings && f.type() == 4) throw new IOException("H3_SETTINGS_ORDER");
                    if (f.type() == 4) { Http3Wire.parseSettings(f.payload()); p.settings = true; }
                    else if (f.type() == 0 || f.type() == 1 || f.type() == 5 || f.type() == 13) throw new IOException("H3_CONTROL_FRAME"); // DATA/HEADERS/PUSH_PROMISE/MAX_PUSH_ID
                    else if (f.type() == 7) throw new IOException("H3_GOAWAY"); } }
                // Dynamic QPACK is disabled: the encoder stream may only set capacity zero (0x20)
                // and the decoder stream must stay empty.
                else if (p.kind == 2) { for (byte b : chunk) if (b != 0x20) throw new IOException("QPACK_DYNAMIC_DISABLED"); }
                else if (p.kind == 3 && chunk.length > 0) throw new IOException("QPACK_UNEXPECTED_ACK");
            }
            // Datagrams that fail to parse, name an unknown session or are still incomplete
            // fragments are dropped. offer() drops a packet when the channel's 16-slot queue is
            // full.
            for (byte[] d = connection.receiveDatagram(1); d != null; d = connection.receiveDatagram(0)) try { HysteriaWire.Datagram dg = HysteriaWire.datagram(d); Channel c = udp.get(dg.session());
                if (c != null) { var a = UdpAddress.parse(dg.address()); byte[] packet = assembler.accept(dg, System.nanoTime() / 1_000_000L);
                if (packet != null) c.messages.offer(new UdpSession.Datagram(packet, a)); } } catch (IOException ignored) { }
        } } catch (Exception ignored) { close(); }
    }

    public Channel open(String address, boolean udpSession) throws Exception { return open(address, udpSession, false); }

    /**
     * With requireOpenConfirmation the first reply on a new stream is awaited within the connection's
     * response grace period, so a peer that has gone silent can be told apart.
     */
    Channel open(String address, boolean udpSession, boolean requireOpenConfirmation) throws Exception {
        // Refreshed even when the open then fails.
        lastUsed = System.nanoTime() / 1_000_000L;
        if (isClosed()) throw new IOException("HY2_CLOSED");
        // The limit counts both UDP and TCP channels.
        if (channels.size() >= 128) throw new IOException("HY2_CHANNEL_LIMIT");
        if (udpSession) {
            // A datagram limit of zero means the connection cannot carry datagrams.
            if (!udpAllowed || connection.datagramLimit() == 0) throw new IOException("UDP_DISABLED");
            // A UDP channel sends nothing to the server when created; it is only registered so
            // incoming datagrams can find it.
            Channel channel = new Channel(address, session.incrementAndGet());
            udp.put(channel.sessionId, channel);
            channels.add(channel);
            return channel;
        }
        QuicConnection.Stream stream = connection.open(false);
        Channel channel = new Channel(address, stream);
        try {
            byte[] padding = new byte[16];
            new SecureRandom().nextBytes(padding);
            // Taken before the request is sent, so any later authenticated packet shows the peer
            // was alive after the request.
            long lastPeerPacket = connection.lastAuthenticatedPacket();
            stream.send(HysteriaWire.tcp(address, padding), false);
            if (requireOpenConfirmation) {
                try {
                    // A reply here is kept in buffered, and the response parsing below reads it
                    // first.
                    byte[] first = stream.receive((int) connection.responseGraceMillis());
                    if (first == null) throw new EOFException("HY2_TCP_EOF");
                    channel.buffered = first;
                } catch (SocketTimeoutException timeout) {
                    // Without any authenticated packet since the request the peer counts as silent;
                    // otherwise it is alive and reading the response goes on.
                    if (connection.lastAuthenticatedPacket() == lastPeerPacket)
                        throw new SilentStreamOpen(lastPeerPacket);
                }
            }
            // Response: a status byte, then a length-prefixed message and a length-prefixed
            // padding, each capped at 4096 bytes. Both are read and discarded, and only status 0
            // is accepted.
            int status = channel.octet(); long length = channel.integer();
            if (length > 4096) throw new IOException("HY2_TCP_RESPONSE"); channel.exact((int) length);
            length = channel.integer(); if (length > 4096) throw new IOException("HY2_TCP_RESPONSE"); channel.exact((int) length);
            if (status != 0) throw new IOException("HY2_TCP_REJECTED");
            // The channel counts as open only after a successful response; on any failure the
            // stream is closed and the exception is rethrown.
            channels.add(channel);
            return channel;
        } catch (Exception e) {
            stream.close();
            throw e;
        }
    }

    @Override public void close() {
        // Marks the client closed before closing the connection, so channel calls made meanwhile
        // fail with HY2_CHANNEL_CLOSED.
        if (closed) return; closed = true; connection.close();
        for (Channel c : channels) c.close(); channels.clear(); udp.clear(); control.interrupt(); }

    /** Thrown when a new stream got no reply and no authenticated packet arrived in the meantime. */
    static final class SilentStreamOpen extends SocketTimeoutException {
        final long lastReply;
        SilentStreamOpen(long lastReply) { super("HY2_PEER_UNRESPONSIVE"); this.lastReply = lastReply; }
    }

    /** A unidirectional stream opened by the peer; kind stays -1 until its type is read. */
    private static final class Peer {
        /**
         * True once the peer's control stream has delivered its SETTINGS frame.
         */
        boolean settings;
        /**
         * Type bytes collected until the stream type can be parsed.
         */
        byte[] prefix = new byte[0];
        long kind = -1L;
        final Http3Wire.Decoder frames = new Http3Wire.Decoder();
        final QuicConnection.Stream stream;

        Peer(QuicConnection.Stream stream) {
            this.stream = stream;
        }
    }

    public final class Channel implements ProxySession, UdpSession {
        private final String address; private final int sessionId; private final QuicConnection.Stream stream;
        /**
         * buffered and pos hold stream bytes not yet consumed; packet is the next UDP packet id.
         */
        private byte[] buffered = new byte[0]; private int pos; private int packet; private volatile boolean stopped;
        /**
         * Read timeout in milliseconds; 0 means wait with no limit.
         */
        private int timeout = 8_000;
        private final BlockingQueue<UdpSession.Datagram> messages = new ArrayBlockingQueue<>(16);
        private Channel(String address, int sessionId) { this.address = address; this.sessionId = sessionId; stream = null; }
        private Channel(String address, QuicConnection.Stream stream) { this.address = address; sessionId = 0; this.stream = stream; }
        /**
         * Reads one byte, refilling buffered from the stream with the channel timeout; end of
         * stream raises HY2_TCP_EOF.
         */
        private int octet() throws Exception { if (pos == buffered.length) { buffered = stream.receive(timeout); pos = 0; if (buffered == null) throw new EOFException("HY2_TCP_EOF"); } return buffered[pos++] & 0xff; }
        /**
         * QUIC variable-length integer: the top two bits of the first byte give a length of 1, 2,
         * 4 or 8 bytes. For example, 0x40 0x25 gives length 2 and value 37.
         */
        private long integer() throws Exception { int first = octet(), len = 1 << (first >>> 6); long value = first & 63; for (int i = 1; i < len; i++) value = value << 8 | octet(); return value; }
        private byte[] exact(int length) throws Exception { byte[] b = new byte[length]; for (int i = 0; i < b.length; i++) b[i] = (byte) octet(); return b; }
        public synchronized void send(byte[] data, boolean finish) throws Exception {
            if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
            // On a UDP channel, finish sends nothing; otherwise data goes to the channel's own
            // address.
            if (stream != null) stream.send(data, finish); else if (!finish) sendTo(data, UdpAddress.parse(address)); }
        public synchronized void sendTo(byte[] data, UdpAddress target) throws Exception {
            if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
            if (stream != null) throw new IOException("HY2_NOT_UDP");
            // The packet id is masked to 16 bits, so it repeats after 65536 packets. Fragments are
            // sized from the connection's current datagram limit.
            for (byte[] fragment : HysteriaWire.fragment(sessionId, packet++ & 0xffff, target.wire(), data, connection.datagramLimit()-3)) connection.datagram(fragment);
        }
        public byte[] receive() throws Exception {
            if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED");
            // Bytes read past the open response are returned first, as one chunk.
            if (stream != null) { if (pos < buffered.length) { byte[] result = Arrays.copyOfRange(buffered, pos, buffered.length); buffered = new byte[0]; pos = 0; return result; }
                // With timeout 0, the read waits in one-second slices and checks for closing
                // between them; a non-zero timeout lets the timeout through.
                while (true) try { return stream.receive(timeout == 0 ? 1_000 : timeout); }
                    catch (SocketTimeoutException e) { if (timeout != 0) throw e; if (stopped || HysteriaClient.this.isClosed()) throw new IOException("HY2_CHANNEL_CLOSED"); }
            }
            return receiveFrom().payload();
        }
        public UdpSession.Datagram receiveFrom() throws Exception {
            // Timeout 0 gives no deadline; otherwise the deadline is now plus the timeout, in
            // milliseconds.
            if (stream != null) throw new IOException("HY2_NOT_UDP"); long deadline = timeout == 0 ? Long.MAX_VALUE : System.nanoTime()/1_000_000 + timeout;
            // Polls in slices of at most 100 ms, so close() is noticed within about that time.
            while (!stopped && !HysteriaClient.this.isClosed()) { UdpSession.Datagram value = messages.poll(timeout == 0 ? 100 : Math.min(100, timeout), TimeUnit.MILLISECONDS); if (value != null) return value; if (System.nanoTime() / 1_000_000 >= deadline) throw new SocketTimeoutException("HY2_UDP_READ"); }
            throw new IOException("HY2_CHANNEL_CLOSED"); }
        /**
         * Accepts 0 to 120000 ms; the value is read by later receive calls.
         */
        public void timeout(int milliseconds) throws IOException { if (milliseconds < 0 || milliseconds > 120_000) throw new IOException("HY2_TIMEOUT"); timeout = milliseconds; }
        public void close() {
            // The two-argument remove only unmaps the session if it still points to this channel.
            // Queued datagrams are discarded.
            if (stopped) return; stopped = true; if (stream != null) stream.close(); else udp.remove(sessionId, this); channels.remove(this); lastUsed = System.nanoTime() / 1_000_000L; messages.clear(); }
    }
}
