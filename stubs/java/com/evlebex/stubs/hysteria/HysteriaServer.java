// Stand-in for the real Hysteria2 server (QUIC + HTTP/3 proxy) that hysteria2:// nodes point at.
/*
 * Runs on Netty's HTTP/3 codec over its native QUIC library. A client authenticates with
 * POST /auth carrying hysteria-auth = the configured password and gets 233 with hysteria-udp and
 * hysteria-cc-rx (anything else gets 404, as a plain web server would answer). After that:
 * a bidirectional stream that starts with varint 0x401 is a TCP request, relayed to its
 * "host:port" after a 00 00 00 (ok) response; a QUIC datagram is a UDP message, relayed from one
 * UDP socket per session, with fragments joined and replies fragmented. The QPACK dynamic table is
 * off. With retry on, every new connection must first answer a Retry. Config:
 * stubs/config/hysteria.json; certificate: the stand-in CA's server.pem/server.key.
 */
package com.evlebex.stubs.hysteria;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.ChannelInputShutdownEvent;
import io.netty.channel.socket.nio.NioDatagramChannel;
import io.netty.handler.codec.http3.DefaultHttp3HeadersFrame;
import io.netty.handler.codec.http3.Http3;
import io.netty.handler.codec.http3.Http3DataFrame;
import io.netty.handler.codec.http3.Http3HeadersFrame;
import io.netty.handler.codec.http3.Http3RequestStreamInboundHandler;
import io.netty.handler.codec.http3.Http3ServerConnectionHandler;
import io.netty.handler.codec.quic.InsecureQuicTokenHandler;
import io.netty.handler.codec.quic.QuicChannel;
import io.netty.handler.codec.quic.QuicSslContext;
import io.netty.handler.codec.quic.QuicSslContextBuilder;
import io.netty.handler.codec.quic.QuicStreamChannel;
import io.netty.handler.codec.quic.QuicTokenHandler;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class HysteriaServer implements Closeable {
    private static final AttributeKey<Boolean> AUTHENTICATED = AttributeKey.valueOf("hy2-authenticated");
    /** Writes no token, so no Retry is sent; any token presented is ignored. */
    private static final QuicTokenHandler NO_RETRY = new QuicTokenHandler() {
        public boolean writeToken(ByteBuf out, ByteBuf dcid, InetSocketAddress address) { return false; }
        public int validateToken(ByteBuf token, InetSocketAddress address) { return 0; }
        public int maxTokenLength() { return 0; }
    };
    private final EventLoopGroup group = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
    private final Channel channel;
    private final String password, ccRx;
    private final boolean udp;

    public static void main(String[] args) throws Exception {
        JSONObject c = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/config/hysteria.json")));
        HysteriaServer server = new HysteriaServer(c.optString("listen", "127.0.0.1"), c.optInt("port", 8443),
                c.getString("password"), c.optBoolean("retry", true), c.optBoolean("udp", true), c.optString("ccRx", "0"),
                Path.of(c.optString("certificate", "stubs/ca/server.pem")), Path.of(c.optString("key", "stubs/ca/server.key")));
        System.out.println("hysteria2 stand-in on udp " + server.port());
        server.channel.closeFuture().sync();
    }

    /** A server on host:port (0 picks a free port) with the stand-in CA's certificate. */
    public static HysteriaServer start(String host, int port, String password, boolean retry) throws Exception {
        return new HysteriaServer(host, port, password, retry, true, "0", Path.of("stubs/ca/server.pem"), Path.of("stubs/ca/server.key"));
    }

    public HysteriaServer(String host, int port, String password, boolean retry, boolean udp, String ccRx, Path certificate, Path key)
            throws Exception {
        this.password = password;
        this.udp = udp;
        this.ccRx = ccRx;
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(certificate)));
        String pem = Files.readString(key).replaceAll("-----[A-Z ]+-----|\\s", "");
        PrivateKey privateKey = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
        QuicSslContext tls = QuicSslContextBuilder.forServer(privateKey, null, cert)
                .applicationProtocols(Http3.supportedApplicationProtocols()).build();
        ChannelHandler codec = Http3.newQuicServerCodecBuilder()
                .sslContext(tls)
                .maxIdleTimeout(30, TimeUnit.SECONDS)
                .initialMaxData(16 << 20)
                .initialMaxStreamDataBidirectionalLocal(4 << 20)
                .initialMaxStreamDataBidirectionalRemote(4 << 20)
                .initialMaxStreamsBidirectional(1024)
                .datagram(2048, 2048)
                .tokenHandler(retry ? InsecureQuicTokenHandler.INSTANCE : NO_RETRY)
                .handler(new ChannelInitializer<QuicChannel>() {
                    @Override protected void initChannel(QuicChannel quic) {
                        Map<Integer, UdpSession> sessions = new ConcurrentHashMap<>();
                        quic.closeFuture().addListener(f -> sessions.values().forEach(s -> s.socket.close()));
                        quic.pipeline().addLast(new ChannelInboundHandlerAdapter() {
                            // QUIC datagrams reach the connection pipeline as plain buffers.
                            @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
                                if (!(msg instanceof ByteBuf buf)) { ctx.fireChannelRead(msg); return; }
                                try {
                                    if (HysteriaServer.this.udp && Boolean.TRUE.equals(quic.attr(AUTHENTICATED).get()))
                                        udpMessage(quic, sessions, ByteBufUtil.getBytes(buf));
                                } catch (Exception malformed) {
                                    // Dropped, as the real server does with unparsable messages.
                                } finally {
                                    buf.release();
                                }
                            }
                        });
                        quic.pipeline().addLast(new Http3ServerConnectionHandler(new ChannelInitializer<QuicStreamChannel>() {
                            @Override protected void initChannel(QuicStreamChannel stream) {
                                stream.pipeline().addFirst(new Sniffer(quic));
                                stream.pipeline().addLast(new Auth(quic));
                            }
                        }, null, null, null, true));
                    }
                }).build();
        channel = new Bootstrap().group(group).channel(NioDatagramChannel.class).handler(codec)
                .bind(new InetSocketAddress(host, port)).sync().channel();
    }

    public int port() { return ((InetSocketAddress) channel.localAddress()).getPort(); }

    @Override public void close() {
        channel.close().awaitUninterruptibly();
        group.shutdownGracefully(0, 1, TimeUnit.SECONDS);
    }

    /** The auth request on HTTP/3; the connection counts as authenticated only after a match. */
    private final class Auth extends Http3RequestStreamInboundHandler {
        private final QuicChannel quic;
        Auth(QuicChannel quic) { this.quic = quic; }

        @Override protected void channelRead(ChannelHandlerContext ctx, Http3HeadersFrame frame) {
            var h = frame.headers();
            boolean ok = "POST".contentEquals(String.valueOf(h.method())) && "/auth".contentEquals(String.valueOf(h.path()))
                    && password.contentEquals(String.valueOf(h.get("hysteria-auth")));
            Http3HeadersFrame reply = new DefaultHttp3HeadersFrame();
            if (ok) {
                quic.attr(AUTHENTICATED).set(true);
                // The real Hysteria2 server also sends a Hysteria-Padding header of random length
                // with this response; this stub sends only hysteria-udp and hysteria-cc-rx.
                reply.headers().status("233").add("hysteria-udp", String.valueOf(udp)).add("hysteria-cc-rx", ccRx);
            } else reply.headers().status("404");
            ReferenceCountUtil.release(frame);
            ctx.writeAndFlush(reply).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);
        }

        @Override protected void channelRead(ChannelHandlerContext ctx, Http3DataFrame frame) { frame.release(); }
        @Override protected void channelInputClosed(ChannelHandlerContext ctx) { }
    }

    /**
     * First on every request stream: a stream that starts with 0x44 0x01 (varint 0x401) is not
     * HTTP/3, so the HTTP/3 handlers leave its pipeline and a TCP relay takes over.
     */
    private static final class Sniffer extends ChannelInboundHandlerAdapter {
        private final QuicChannel quic;
        private final ByteBuf head = Unpooled.buffer();
        Sniffer(QuicChannel quic) { this.quic = quic; }

        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (!(msg instanceof ByteBuf buf)) { ctx.fireChannelRead(msg); return; }
            head.writeBytes(buf);
            buf.release();
            if (head.readableBytes() < 2) return;
            if (head.getUnsignedShort(0) != 0x4401) {
                ctx.pipeline().remove(this);
                ctx.fireChannelRead(head);
                return;
            }
            for (String name : ctx.pipeline().toMap().keySet()) if (!name.equals(ctx.name())) ctx.pipeline().remove(name);
            ((QuicStreamChannel) ctx.channel()).config().setAllowHalfClosure(true);
            Relay relay = new Relay(quic, (QuicStreamChannel) ctx.channel());
            ctx.pipeline().replace(this, "hy2-tcp", relay);
            relay.bytes(head);
        }
    }

    /** One TCP relay; socket work runs in order on its own thread, reading on another. */
    private static final class Relay extends ChannelInboundHandlerAdapter {
        private final QuicChannel quic;
        private final QuicStreamChannel stream;
        private final ExecutorService io = Executors.newSingleThreadExecutor(r -> daemon(r, "hy2-tcp"));
        private ByteBuf request = Unpooled.buffer();
        private Socket socket;

        Relay(QuicChannel quic, QuicStreamChannel stream) { this.quic = quic; this.stream = stream; }

        @Override public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof ByteBuf buf) bytes(buf); else ReferenceCountUtil.release(msg);
        }

        void bytes(ByteBuf buf) {
            byte[] data = ByteBufUtil.getBytes(buf);
            buf.release();
            if (request == null) { io.execute(() -> write(data)); return; }
            request.writeBytes(data);
            byte[] all = ByteBufUtil.getBytes(request);
            int[] at = {0};
            String address;
            try {
                varint(all, at);
                address = new String(field(all, at), StandardCharsets.UTF_8);
                field(all, at);
            } catch (IndexOutOfBoundsException partial) {
                return;
            }
            request.release();
            request = null;
            byte[] rest = Arrays.copyOfRange(all, at[0], all.length);
            if (!Boolean.TRUE.equals(quic.attr(AUTHENTICATED).get())) { stream.close(); return; }
            io.execute(() -> connect(address, rest));
        }

        private void connect(String address, byte[] rest) {
            int colon = address.lastIndexOf(':');
            try {
                socket = new Socket();
                socket.connect(new InetSocketAddress(address.substring(0, colon).replaceAll("^\\[|]$", ""),
                        Integer.parseInt(address.substring(colon + 1))), 5_000);
            } catch (Exception refused) {
                byte[] message = "connect failed".getBytes(StandardCharsets.UTF_8);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(1); out.write(message.length); out.writeBytes(message); out.write(0);
                stream.writeAndFlush(Unpooled.wrappedBuffer(out.toByteArray())).addListener(QuicStreamChannel.SHUTDOWN_OUTPUT);
                return;
            }
            // This is status 0, a zero-length message and a zero-length padding field. The real
            // server fills that padding field with random bytes, while this stub never pads this
            // reply. The failure reply in the catch above has no padding either.
            stream.writeAndFlush(Unpooled.wrappedBuffer(new byte[]{0, 0, 0}));
            write(rest);
            daemon(() -> {
                byte[] buffer = new byte[16_384];
                try (InputStream in = socket.getInputStream()) {
                    for (int n; (n = in.read(buffer)) > 0; )
                        stream.writeAndFlush(Unpooled.copiedBuffer(buffer, 0, n)).awaitUninterruptibly();
                    stream.shutdownOutput();
                } catch (Exception closed) {
                    stream.close();
                }
            }, "hy2-tcp-read").start();
        }

        private void write(byte[] data) {
            try {
                if (socket != null && socket.isConnected() && data.length > 0) socket.getOutputStream().write(data);
            } catch (Exception broken) {
                stream.close();
            }
        }

        @Override public void userEventTriggered(ChannelHandlerContext ctx, Object evt) {
            // The client's FIN: half-close towards the destination.
            if (evt instanceof ChannelInputShutdownEvent) io.execute(() -> {
                try { if (socket != null && socket.isConnected()) socket.shutdownOutput(); } catch (Exception ignored) { }
            });
            ReferenceCountUtil.release(evt);
        }

        @Override public void channelInactive(ChannelHandlerContext ctx) {
            io.execute(() -> { try { if (socket != null) socket.close(); } catch (Exception ignored) { } });
            io.shutdown();
        }
    }

    /** One UDP socket per session id; replies go back as messages fragmented to 1000 bytes. */
    private static final class UdpSession {
        final DatagramSocket socket;
        final Map<Integer, byte[][]> partial = new ConcurrentHashMap<>();
        int packet;

        UdpSession(QuicChannel quic, int id) throws Exception {
            socket = new DatagramSocket();
            daemon(() -> {
                byte[] buffer = new byte[65_536];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buffer, buffer.length);
                        socket.receive(p);
                        String from = (p.getAddress() instanceof Inet6Address ? "[" + p.getAddress().getHostAddress() + "]"
                                : p.getAddress().getHostAddress()) + ":" + p.getPort();
                        for (byte[] m : messages(id, packet++ & 0xffff, from, Arrays.copyOf(buffer, p.getLength())))
                            quic.writeAndFlush(Unpooled.wrappedBuffer(m));
                    }
                } catch (Exception closed) {
                    socket.close();
                }
            }, "hy2-udp").start();
        }
    }

    private static void udpMessage(QuicChannel quic, Map<Integer, UdpSession> sessions, byte[] m) throws Exception {
        int id = (m[0] & 0xff) << 24 | (m[1] & 0xff) << 16 | (m[2] & 0xff) << 8 | m[3] & 0xff;
        int packet = (m[4] & 0xff) << 8 | m[5] & 0xff, fragment = m[6] & 0xff, count = m[7] & 0xff;
        int[] at = {8};
        String address = new String(field(m, at), StandardCharsets.UTF_8);
        byte[] payload = Arrays.copyOfRange(m, at[0], m.length);
        if (count == 0 || fragment >= count) return;
        UdpSession session = sessions.get(id);
        if (session == null) sessions.put(id, session = new UdpSession(quic, id));
        if (count > 1) {
            // Incomplete packets stay in this per-session map until their last fragment arrives,
            // with no limit or timeout. The real server's defragmenter holds only the one packet
            // it is joining, and drops it as soon as a fragment with another packet id or fragment
            // count arrives.
            byte[][] parts = session.partial.computeIfAbsent(packet, k -> new byte[count][]);
            if (parts.length != count) return;
            parts[fragment] = payload;
            for (byte[] part : parts) if (part == null) return;
            session.partial.remove(packet);
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (byte[] part : parts) joined.writeBytes(part);
            payload = joined.toByteArray();
        }
        int colon = address.lastIndexOf(':');
        session.socket.send(new DatagramPacket(payload, payload.length, new InetSocketAddress(
                address.substring(0, colon).replaceAll("^\\[|]$", ""), Integer.parseInt(address.substring(colon + 1)))));
    }

    static java.util.List<byte[]> messages(int id, int packet, String address, byte[] payload) {
        byte[] a = address.getBytes(StandardCharsets.UTF_8);
        int room = 1000 - 8 - 2 - a.length, count = Math.max(1, (payload.length + room - 1) / room);
        java.util.List<byte[]> out = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            ByteArrayOutputStream m = new ByteArrayOutputStream();
            m.write(id >>> 24); m.write(id >>> 16); m.write(id >>> 8); m.write(id);
            m.write(packet >>> 8); m.write(packet); m.write(i); m.write(count);
            m.write(0x40 | a.length >>> 8); m.write(a.length); m.writeBytes(a);
            m.write(payload, i * room, Math.min(room, payload.length - i * room));
            out.add(m.toByteArray());
        }
        return out;
    }

    /** QUIC varint; running out of bytes throws IndexOutOfBoundsException. */
    private static long varint(byte[] b, int[] at) {
        int first = b[at[0]] & 0xff, length = 1 << (first >>> 6);
        if (at[0] + length > b.length) throw new IndexOutOfBoundsException();
        long value = first & 0x3f;
        for (int i = 1; i < length; i++) value = value << 8 | (b[at[0] + i] & 0xff);
        at[0] += length;
        return value;
    }

    private static byte[] field(byte[] b, int[] at) {
        int length = (int) varint(b, at);
        if (at[0] + length > b.length) throw new IndexOutOfBoundsException();
        at[0] += length;
        return Arrays.copyOfRange(b, at[0] - length, at[0]);
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
