/*
 * One VLESS session over REALITY to a node: dial through the Connector, run the REALITY handshake
 * (RealityStream) with the node's sni, pbk, sid and fp, send the VLESS request (command 1 for a
 * stream, 2 for UDP) together with the flow's first upload, and read the response lazily on the
 * first receive, so an open costs the handshake's round trip and no more.
 *
 * With flow=xtls-rprx-vision a stream is XTLS Vision: both directions start as padded blocks
 * (VlessWire.block). When the inner traffic turns out to be TLS 1.3 (the server's inner ServerHello
 * says so) the first inner application-data record the client sends goes out as a DIRECT block,
 * after which this side writes raw bytes on the socket; a DIRECT block from the server likewise
 * switches reads to raw bytes. Inner traffic that is not TLS 1.3 ends the padding (END) and stays
 * inside the outer TLS.
 *
 * UDP carries each datagram with a two-byte length (VlessWire.datagram). A VLESS UDP request has
 * one destination, so the sendTo/receiveFrom API opens a further session per extra destination
 * (up to eight) and merges the replies, each with the address it came from.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public final class VlessClient implements ProxySession, ProxySession.StreamReader, UdpSession {
    /** Dials the node; the platform protects and binds the socket so it bypasses the tunnel. */
    public interface Connector {
        Socket connect(String host, int port) throws Exception;
        Socket connect(String host, int port, long remainingNs) throws Exception;
        /** The budget for dialing and the REALITY handshake together. */
        default int openTimeoutMillis() { return 10_000; }
    }

    /** Hands over the flow's first queued upload, or null, so it leaves with the request. */
    public interface InitialUpload { byte[] take() throws IOException; }

    private static final int PADDED = 0, PLAIN = 1, DIRECT = 2, TARGETS = 8;
    private static final Object END = new Object();

    private final Node node;
    private final Connector connector;
    private final Socket socket;
    private RealityStream reality;
    private final byte[] uuid;
    private final boolean udp, vision;
    private final UdpAddress target;
    private final Object writing = new Object();
    /** Read side, used by the one reading thread: response bytes still due (-2 before the version byte). */
    private int responseLeft = -2, readMode, pendingAt;
    private byte[] pending = new byte[0];
    private final VlessWire.Unpadder unpadder;
    private ByteArrayOutputStream serverHead = new ByteArrayOutputStream();
    /** 1 once the server's inner ServerHello showed TLS 1.3, -1 when it cannot be, 0 while unknown. */
    private volatile int innerTls;
    /** Write side, under writing. */
    private boolean padding, firstBlock = true;
    private int blocks;
    /** Only for the sendTo/receiveFrom API: replies of every destination, and the extra destinations. */
    private final BlockingQueue<Object> arrivals;
    private final Map<String, VlessClient> legs = new HashMap<>();
    private volatile Exception readFailure;
    private volatile int timeout;
    private volatile boolean closed;

    public VlessClient(Node node, byte[] address, int addressType, int port, boolean datagramTransport,
            boolean udpSessionApi, Connector connector, InitialUpload initialUpload) throws Exception {
        if (unsupported(node) != null) throw new IOException("UNSUPPORTED_PROFILE");
        this.node = node;
        this.connector = connector;
        udp = datagramTransport;
        uuid = uuid(node.credential);
        vision = !udp && VlessWire.VISION.equals(node.parameters.get("flow"));
        padding = vision;
        readMode = vision ? PADDED : PLAIN;
        unpadder = vision ? new VlessWire.Unpadder(uuid) : null;
        target = new UdpAddress(address.clone(), addressType, port);
        arrivals = udp && udpSessionApi ? new ArrayBlockingQueue<>(64) : null;
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(connector.openTimeoutMillis());
        try {
            socket = connector.connect(node.host, node.port, deadline - System.nanoTime());
        } catch (Exception failure) { throw stage(ProxyStageException.Stage.PROXY_CONNECT, failure); }
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(DeadlineIO.remainingMillis(deadline));
            Map<String, String> options = node.parameters;
            String serverName = options.getOrDefault("sni", node.host), shortId = options.getOrDefault("sid", "");
            String fingerprint = options.getOrDefault("fp", "");
            byte[] publicKey = Base64.getUrlDecoder().decode(options.get("pbk"));
            try {
                reality = initialUpload == null
                        ? new RealityStream(socket, serverName, publicKey, shortId, fingerprint, null)
                        : RealityStream.forInitialRequest(socket, serverName, publicKey, shortId, fingerprint, null);
            } catch (Exception failure) { throw stage(ProxyStageException.Stage.PROXY_HANDSHAKE, failure); }
            byte[] request = VlessWire.request(uuid, vision, udp ? 2 : 1, port, addressType, address);
            // Taken only now, after the handshake's round trip, so the flow's first bytes (usually
            // its TLS ClientHello) have had time to arrive; they must be sent before returning.
            byte[] first = initialUpload == null ? null : initialUpload.take();
            synchronized (writing) {
                try {
                    if (first == null || first.length == 0) reality.send(request, false);
                    else if (padding) write(request, first, false);
                    else reality.send(IpPacket.join(request, udp ? VlessWire.datagram(first) : first), false);
                } catch (Exception failure) { throw stage(ProxyStageException.Stage.PROXY_REQUEST, failure); }
            }
            socket.setSoTimeout(0);
        } catch (Exception failure) {
            close();
            throw failure;
        }
        if (arrivals != null) pump(this, target, null);
    }

    private static Exception stage(ProxyStageException.Stage stage, Exception failure) {
        return failure instanceof ProxyStageException ? failure : new ProxyStageException(stage, failure);
    }

    private static byte[] uuid(String text) {
        String hex = text.replace("-", "");
        byte[] uuid = new byte[16];
        for (int index = 0; index < 16; index++) uuid[index] = (byte) Integer.parseInt(hex.substring(index * 2, index * 2 + 2), 16);
        return uuid;
    }

    /** Why the node cannot be used, in the words the user sees, or null when it can. */
    public static String unsupported(Node node) {
        if (!node.protocol.equals("vless")) return "非 VLESS 线路。";
        Map<String, String> options = node.parameters;
        if (!node.credential.matches("[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) return "VLESS 用户标识无效。";
        if (!"reality".equals(options.get("security"))) return "仅支持 REALITY 安全传输的 VLESS 线路。";
        if (!List.of("tcp", "raw").contains(options.getOrDefault("type", "tcp"))) return "该 VLESS 传输方式尚未接入。";
        if (!options.getOrDefault("encryption", "none").equals("none")) return "该 VLESS 加密方式尚未接入。";
        String flow = options.getOrDefault("flow", "");
        if (!flow.isEmpty() && !flow.equals(VlessWire.VISION)) return "该 VLESS 流控方式尚未接入。";
        if (ClientHelloProfile.name(options.getOrDefault("fp", "")) == null) return "该 TLS 指纹尚未接入。";
        try {
            if (Base64.getUrlDecoder().decode(options.getOrDefault("pbk", "")).length != 32) return "REALITY 公钥无效。";
        } catch (IllegalArgumentException invalid) { return "REALITY 公钥无效。"; }
        if (!options.getOrDefault("sid", "").matches("(?:[0-9a-fA-F]{2}){0,8}")) return "REALITY 短标识无效。";
        return null;
    }

    /**
     * Under writing. Sends data padded into Vision blocks, prefix first in the same write. A DIRECT
     * block goes out as a record of its own, so it ends where the server's record ends.
     */
    private void write(byte[] prefix, byte[] data, boolean last) throws Exception {
        blocks++;
        boolean clientHello = data.length > 5 && data[0] == 22 && data[1] == 3 && data[5] == 1;
        boolean applicationData = data.length > 2 && data[0] == 23 && data[1] == 3 && data[2] == 3;
        int command = innerTls > 0 && applicationData ? VlessWire.DIRECT
                : innerTls < 0 || blocks > 8 || blocks == 1 && !clientHello ? VlessWire.END : VlessWire.CONTINUE;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(prefix);
        for (int at = 0; at < data.length; ) {
            int length = Math.min(8192, data.length - at);
            boolean lastBlock = at + length == data.length;
            byte[] block = VlessWire.block(firstBlock ? uuid : null, lastBlock ? command : VlessWire.CONTINUE, data, at, length);
            firstBlock = false;
            at += length;
            if (lastBlock && command == VlessWire.DIRECT) {
                if (out.size() > 0) reality.send(out.toByteArray(), false);
                out.reset();
                reality.send(block, false);
                reality.directWrite();
            } else out.write(block);
        }
        if (out.size() > 0) reality.send(out.toByteArray(), false);
        if (command != VlessWire.CONTINUE) padding = false;
        if (last) reality.send(new byte[0], true);
    }

    @Override public void send(byte[] data, boolean last) throws Exception {
        synchronized (writing) {
            if (udp) reality.send(data.length == 0 ? data : VlessWire.datagram(data), last);
            else if (padding && data.length > 0) write(new byte[0], data, last);
            else reality.send(data, last);
        }
    }

    /** Consumes the VLESS response header (version 0, addons) from record[0..]. */
    private int response(byte[] record) throws IOException {
        int at = 0;
        for (; responseLeft != 0 && at < record.length; at++) {
            int value = record[at] & 0xff;
            if (responseLeft == -2) {
                if (value != 0) throw new IOException("VLESS_VERSION");
                responseLeft = -1;
            } else responseLeft = responseLeft == -1 ? value : responseLeft - 1;
        }
        return at;
    }

    /** 1 when data opens with a TLS 1.3 ServerHello (not TLS_AES_128_CCM_8), -1 when it cannot, 0 while short. */
    private static int serverHello(byte[] data) {
        if (data.length < 6) return 0;
        if (data[0] != 22 || data[1] != 3 || data[2] != 3 || data[5] != 2) return -1;
        if (data.length < 5 + IpPacket.u16(data, 3)) return 0;
        try {
            Tls13.Cursor cursor = new Tls13.Cursor(Arrays.copyOfRange(data, 9, 5 + IpPacket.u16(data, 3)));
            cursor.take(34);
            cursor.vector(1);
            int suite = cursor.number(2);
            cursor.take(1);
            byte[] version = RealityStream.extensions(cursor.vector(2)).get(43);
            return suite != 0x1305 && Arrays.equals(version, new byte[] {3, 4}) ? 1 : -1;
        } catch (IOException malformed) {
            return -1;
        }
    }

    /** Reads records until content is pending or reads have turned direct; false at a clean end. */
    private boolean fill() throws Exception {
        while (true) {
            byte[] record;
            try { record = reality.receive(); }
            catch (EOFException truncated) { if (responseLeft == 0) throw truncated; record = null; }
            // An end before the whole response header, cut or clean, is the server refusing.
            if (record == null) {
                if (responseLeft != 0) throw stage(ProxyStageException.Stage.PROXY_RESPONSE, new EOFException("VLESS_TRUNCATED"));
                return false;
            }
            int at;
            try { at = response(record); }
            catch (IOException failure) { throw stage(ProxyStageException.Stage.PROXY_RESPONSE, failure); }
            byte[] content;
            if (readMode == PADDED) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                at = unpadder.unpad(record, at, out);
                if (unpadder.ended == VlessWire.DIRECT && at != record.length) throw new IOException("VISION_READ_BOUNDARY");
                if (innerTls == 0 && out.size() > 0) {
                    serverHead.write(out.toByteArray());
                    int found = serverHello(serverHead.toByteArray());
                    innerTls = found == 0 && serverHead.size() > (1 << 14) + 5 ? -1 : found;
                    if (innerTls != 0) serverHead = null;
                }
                if (unpadder.ended == VlessWire.END) {
                    readMode = PLAIN;
                    out.write(record, at, record.length - at);
                } else if (unpadder.ended == VlessWire.DIRECT) {
                    reality.directRead();
                    readMode = DIRECT;
                }
                content = out.toByteArray();
            } else content = Arrays.copyOfRange(record, at, record.length);
            pending = content;
            pendingAt = 0;
            if (content.length > 0 || readMode == DIRECT) return true;
        }
    }

    /** Between 1 and length bytes, or -1 at the end; direct reads go straight to the socket. */
    private int read(byte[] destination, int offset, int length) throws Exception {
        while (pendingAt == pending.length) {
            if (readMode == DIRECT) return reality.receiveDirectInto(destination, offset, Math.min(length, 16_384));
            if (!fill()) return -1;
        }
        int count = Math.min(length, pending.length - pendingAt);
        System.arraycopy(pending, pendingAt, destination, offset, count);
        pendingAt += count;
        return count;
    }

    @Override public int receiveInto(byte[] destination, int offset, int length) throws Exception {
        return length == 0 ? 0 : read(destination, offset, length);
    }

    /** One length-framed datagram, or null at a clean end. */
    private byte[] frame() throws Exception {
        byte[] header = new byte[2], payload = null;
        for (int done = 0; payload == null || done < payload.length; ) {
            byte[] into = payload == null ? header : payload;
            int count = into.length == 0 ? 0 : read(into, done, into.length - done);
            if (count < 0) {
                if (payload == null && done == 0) return null;
                throw new EOFException("STREAM_TRUNCATED");
            }
            done += count;
            if (payload == null && done == 2) { payload = new byte[IpPacket.u16(header, 0)]; done = 0; }
        }
        return payload;
    }

    @Override public byte[] receive() throws Exception {
        if (udp) {
            if (arrivals == null) return frame();
            UdpSession.Datagram datagram = receiveFrom();
            return datagram == null ? null : datagram.payload();
        }
        if (pendingAt == pending.length && (readMode == DIRECT || !fill() || pendingAt == pending.length)) {
            return readMode == DIRECT ? reality.receive() : null;
        }
        byte[] data = Arrays.copyOfRange(pending, pendingAt, pending.length);
        pendingAt = pending.length;
        return data;
    }

    @Override public UdpSession.Datagram receiveFrom() throws Exception {
        if (!udp) throw new IOException("VLESS_NOT_UDP");
        if (arrivals == null) {
            byte[] payload = frame();
            return payload == null ? null : new UdpSession.Datagram(payload, target);
        }
        int wait = timeout;
        Object next = wait == 0 ? arrivals.take() : arrivals.poll(wait, TimeUnit.MILLISECONDS);
        if (next == null) throw new SocketTimeoutException("VLESS_UDP_READ");
        if (next == END) {
            arrivals.offer(END);
            if (readFailure != null) throw readFailure;
            return null;
        }
        return (UdpSession.Datagram) next;
    }

    @Override public void sendTo(byte[] payload, UdpAddress to) throws Exception {
        if (!udp) throw new IOException("VLESS_NOT_UDP");
        if (to.type == target.type && to.port == target.port && Arrays.equals(to.bytes(), target.bytes())) {
            send(payload, false);
            return;
        }
        if (arrivals == null) throw new IOException("VLESS_UDP_TARGET");
        String key = to.type + "/" + Base64.getEncoder().encodeToString(to.bytes()) + "/" + to.port;
        VlessClient leg;
        synchronized (legs) {
            if (closed) throw new IOException("VLESS_CLOSED");
            leg = legs.get(key);
            // Past the cap further destinations are dropped, as a congested path would drop them.
            if (leg == null && legs.size() >= TARGETS) return;
        }
        if (leg == null) {
            leg = new VlessClient(node, to.bytes(), to.type, to.port, true, false, connector, null);
            synchronized (legs) {
                VlessClient raced = closed ? null : legs.putIfAbsent(key, leg);
                if (closed || raced != null) leg.close();
                if (closed) throw new IOException("VLESS_CLOSED");
                if (raced != null) leg = raced;
                else pump(leg, to, key);
            }
        }
        leg.send(payload, false);
    }

    /** Moves one session's datagrams into arrivals; the own session's end ends receiveFrom. */
    private void pump(VlessClient source, UdpAddress from, String key) {
        Thread thread = new Thread(() -> {
            try {
                for (byte[] payload; (payload = source.frame()) != null; ) arrivals.offer(new UdpSession.Datagram(payload, from));
            } catch (Exception end) {
                if (source == this && !closed) readFailure = end;
            } finally {
                if (source == this) {
                    while (!arrivals.offer(END)) arrivals.poll();
                } else {
                    synchronized (legs) { legs.remove(key, source); }
                    source.close();
                }
            }
        }, "evlebex-vless-udp");
        thread.setDaemon(true);
        thread.start();
    }

    /** 0 means no limit. With the datagram API the wait is on arrivals, never on the socket. */
    @Override public void timeout(int milliseconds) throws IOException {
        if (milliseconds < 0) throw new IOException("VLESS_TIMEOUT");
        timeout = milliseconds;
        if (arrivals == null) socket.setSoTimeout(milliseconds);
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        if (reality != null) reality.close();
        else try { socket.close(); } catch (IOException ignored) { }
        List<VlessClient> open;
        synchronized (legs) { open = new ArrayList<>(legs.values()); legs.clear(); }
        for (VlessClient leg : open) leg.close();
        if (arrivals != null) { arrivals.clear(); arrivals.offer(END); }
    }
}
