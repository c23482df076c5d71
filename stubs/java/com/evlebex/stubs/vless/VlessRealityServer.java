// Stand-in for the real VLESS + REALITY + XTLS Vision server that the catalogue's vless:// nodes point at.
/*
 * Configured from stubs/config/vless.json (X25519 key pair, server names, short ids, users, port).
 * Per connection: reads the ClientHello, opens the REALITY session id with its private key (AES-GCM
 * under HKDF(random[0..20], X25519 secret, "REALITY"), the hello with a zeroed session id as AAD)
 * and checks server name, short id and clock. An authenticated client gets a TLS 1.3 handshake
 * whose Ed25519 certificate carries, in place of a signature, HMAC-SHA512 of the certificate key
 * under that auth key, then a CertificateVerify by that key; anyone else gets the same handshake
 * with a plainly self-signed certificate and nothing more, as a camouflage site would give them.
 * After the handshake: the VLESS request (user UUID, flow, command, destination), then TCP or UDP
 * relayed to the destination, with XTLS Vision padding and direct switching when the user's flow
 * asks for it. Reuses the app's Tls13 for key schedule and records.
 *
 * Run standalone: java ... com.evlebex.stubs.vless.VlessRealityServer [stubs/config/vless.json]
 */
package com.evlebex.stubs.vless;

import com.evlebex.nativeandroid.engine.RealityStream;
import com.evlebex.nativeandroid.engine.Tls13;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class VlessRealityServer implements Closeable {
    private static final String VISION = "xtls-rprx-vision";
    private static final byte[] ED25519 = {0x30, 5, 6, 3, 0x2b, 0x65, 0x70}, CCS = {20, 3, 3, 0, 1, 1};
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ServerSocket server;
    private final PrivateKey privateKey;
    private final Set<String> serverNames = new HashSet<>(), shortIds = new HashSet<>();
    private final Map<String, String> users = new HashMap<>();
    private final long maxTimeDiff;
    private final KeyPair certificateKey;
    private final byte[] certificatePublic;
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private final AtomicInteger directSwitches = new AtomicInteger();
    private volatile boolean log;

    public static void main(String[] args) throws Exception {
        Path config = Path.of(args.length > 0 ? args[0] : "stubs/config/vless.json");
        VlessRealityServer server = start(new JSONObject(Files.readString(config)));
        server.log = true;
        System.out.println("VLESS/REALITY stand-in listening on " + server.server.getLocalSocketAddress());
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Starts listening at once; "port": 0 picks a free port (see port()). */
    public static VlessRealityServer start(JSONObject config) throws Exception { return new VlessRealityServer(config); }

    private VlessRealityServer(JSONObject config) throws Exception {
        byte[] raw = Base64.getUrlDecoder().decode(config.getString("privateKey"));
        byte[] pkcs8 = {0x30, 0x2e, 2, 1, 0, 0x30, 5, 6, 3, 0x2b, 0x65, 0x6e, 4, 0x22, 4, 0x20};
        privateKey = KeyFactory.getInstance("XDH").generatePrivate(new PKCS8EncodedKeySpec(join(pkcs8, raw)));
        JSONArray names = config.getJSONArray("serverNames"), ids = config.getJSONArray("shortIds"), list = config.getJSONArray("users");
        for (int i = 0; i < names.length(); i++) serverNames.add(names.getString(i));
        // The client puts the short id's bytes first in an 8-byte field, so shorter ids end in zeros.
        for (int i = 0; i < ids.length(); i++) shortIds.add((ids.getString(i) + "0000000000000000").substring(0, 16).toLowerCase());
        for (int i = 0; i < list.length(); i++) {
            JSONObject user = list.getJSONObject(i);
            // Ids are matched only as dash-stripped lowercase hex of a UUID, so an id that is not
            // a UUID never matches; Xray also accepts a short free-form id string, which it maps
            // to a UUID.
            users.put(user.getString("id").replace("-", "").toLowerCase(), user.optString("flow", ""));
        }
        // With no maxTimeDiffSeconds given, the clock must be within 120 seconds, and 0 demands
        // the same second; in Xray a maxTimeDiff of 0, its default, turns the clock check off.
        maxTimeDiff = config.optLong("maxTimeDiffSeconds", 120);
        certificateKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        byte[] encoded = certificateKey.getPublic().getEncoded();
        certificatePublic = Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
        server = new ServerSocket();
        server.setReuseAddress(true); // a restarted stand-in takes its port back at once
        server.bind(new InetSocketAddress(InetAddress.getByName(config.optString("listen", "127.0.0.1")), config.getInt("port")), 64);
        daemon(this::accept);
    }

    public int port() { return server.getLocalPort(); }

    /** Switches to raw TCP seen so far, one per direction and connection. */
    public int directSwitches() { return directSwitches.get(); }

    @Override public void close() {
        try { server.close(); } catch (IOException ignored) { }
        for (Closeable closeable : open) quietly(closeable);
    }

    private static void quietly(Closeable closeable) { try { closeable.close(); } catch (IOException ignored) { } }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task, "vless-standin");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                daemon(() -> {
                    try { serve(socket); }
                    catch (Exception failure) { if (log) System.err.println("vless stand-in: " + failure); }
                    finally { quietly(socket); open.remove(socket); }
                });
            } catch (IOException closed) { return; }
        }
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static byte[] der(int tag, byte[] body) {
        int n = body.length;
        byte[] length = n < 128 ? new byte[] {(byte) n} : n < 256 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >>> 8), (byte) n};
        return join(new byte[] {(byte) tag}, length, body);
    }

    private static String hex(byte[] bytes, int from, int to) {
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) text.append(String.format("%02x", bytes[i] & 0xff));
        return text.toString();
    }

    private static List<Integer> numbers(byte[] list, int prefix, int size) throws IOException {
        List<Integer> out = new java.util.ArrayList<>();
        if (list == null) return out;
        Tls13.Cursor cursor = new Tls13.Cursor(new Tls13.Cursor(list).vector(prefix));
        while (cursor.remaining() > 0) out.add(cursor.number(size));
        return out;
    }

    private static List<String> protocols(byte[] list) throws IOException {
        List<String> out = new java.util.ArrayList<>();
        if (list == null) return out;
        Tls13.Cursor cursor = new Tls13.Cursor(new Tls13.Cursor(list).vector(2));
        while (cursor.remaining() > 0) out.add(new String(cursor.vector(1), StandardCharsets.US_ASCII));
        return out;
    }

    /** Brotli (RFC 7932) made of uncompressed meta-blocks: a valid stream any decoder reads. */
    private static byte[] brotliStored(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int at = 0; at < data.length; ) {
            int n = Math.min(65536, data.length - at);
            // First block: WBITS=16 (bit 0), ISLAST=0, MNIBBLES=4, MLEN-1, ISUNCOMPRESSED; later ones lack the WBITS bit.
            int bits = at == 0 ? (n - 1) << 4 | 1 << 20 : (n - 1) << 3 | 1 << 19;
            out.write(bits);
            out.write(bits >>> 8);
            out.write(bits >>> 16);
            out.write(data, at, n);
            at += n;
        }
        out.write(3); // ISLAST, ISLASTEMPTY
        return out.toByteArray();
    }

    /** An Ed25519 certificate; its signature is the REALITY HMAC, or a real self-signature when null. */
    private byte[] certificate(byte[] hmac) throws GeneralSecurityException {
        byte[] validity = der(0x30, join(der(0x17, "250101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x17, "350101000000Z".getBytes(StandardCharsets.US_ASCII))));
        byte[] tbs = der(0x30, join(der(0xa0, der(2, new byte[] {2})), der(2, new byte[] {1}), ED25519, der(0x30, new byte[0]),
                validity, der(0x30, new byte[0]), der(0x30, join(ED25519, der(3, join(new byte[] {0}, certificatePublic))))));
        byte[] signature = hmac;
        if (signature == null) {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(certificateKey.getPrivate());
            signer.update(tbs);
            signature = signer.sign();
        }
        return der(0x30, join(tbs, ED25519, der(3, join(new byte[] {0}, signature))));
    }

    private static byte[] record(DataInputStream in) throws IOException {
        byte[] header = new byte[5];
        in.readFully(header);
        byte[] record = Arrays.copyOf(header, 5 + ((header[3] & 0xff) << 8 | header[4] & 0xff));
        in.readFully(record, 5, record.length - 5);
        return record;
    }

    private void serve(Socket socket) throws Exception {
        socket.setSoTimeout(10_000);
        socket.setTcpNoDelay(true);
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65536));
        OutputStream out = socket.getOutputStream();
        byte[] helloRecord = record(in);
        if (helloRecord[0] != 22 || helloRecord[5] != 1) throw new IOException("not a ClientHello");
        byte[] hello = Arrays.copyOfRange(helloRecord, 5, helloRecord.length);
        Tls13.Cursor cursor = new Tls13.Cursor(hello);
        cursor.take(4 + 2);
        byte[] random = cursor.take(32), sessionId = cursor.vector(1);
        List<Integer> suites = numbers(Tls13.vector(cursor.vector(2), 2), 2, 2);
        cursor.vector(1);
        Map<Integer, byte[]> extensions = RealityStream.extensions(cursor.vector(2));
        cursor.end();
        int suite = suites.stream().filter(s -> s >= 0x1301 && s <= 0x1303).findFirst().orElse(0);
        byte[] clientShare = null;
        Tls13.Cursor shares = new Tls13.Cursor(new Tls13.Cursor(extensions.getOrDefault(51, new byte[] {0, 0})).vector(2));
        while (shares.remaining() > 0) {
            int group = shares.number(2);
            byte[] key = shares.vector(2);
            if (group == 29) clientShare = key;
        }
        Tls13.Cursor names = new Tls13.Cursor(new Tls13.Cursor(extensions.getOrDefault(0, new byte[] {0, 3, 0, 0, 0})).vector(2));
        names.number(1);
        String serverName = new String(names.vector(2), StandardCharsets.US_ASCII);
        // A hello that lacks any of these is dropped here. A real REALITY server would hand such a
        // connection on to its camouflage target, and a plain TLS 1.3 server without a usable key
        // share could ask for one with a HelloRetryRequest.
        if (suite == 0 || clientShare == null || sessionId.length != 32 || !numbers(extensions.get(43), 1, 2).contains(0x0304)
                || !numbers(extensions.get(13), 2, 2).contains(0x0807)) throw new IOException("hello without what REALITY needs");

        byte[] shared = Tls13.shared(privateKey, clientShare);
        byte[] authKey = Tls13.expandRaw(Tls13.hmac(Arrays.copyOf(random, 20), shared, "HmacSHA256"), "REALITY".getBytes(StandardCharsets.US_ASCII), 32);
        boolean authenticated = false;
        try {
            byte[] aad = hello.clone();
            Arrays.fill(aad, 39, 71, (byte) 0);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(authKey, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(random, 20, 32)));
            cipher.updateAAD(aad);
            byte[] identity = cipher.doFinal(sessionId);
            long time = ((identity[4] & 0xffL) << 24) | ((identity[5] & 0xff) << 16) | ((identity[6] & 0xff) << 8) | (identity[7] & 0xff);
            // Only the clock bytes and the short id of the opened session id are checked, and its
            // first four bytes are never read; the real server can also limit client versions
            // through its minClientVer and maxClientVer settings.
            authenticated = serverNames.contains(serverName) && shortIds.contains(hex(identity, 8, 16))
                    && Math.abs(System.currentTimeMillis() / 1000 - time) <= maxTimeDiff;
        } catch (GeneralSecurityException notOurs) {
            // Not sealed with our key: a stranger, served as the camouflage site would serve it.
        }

        KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
        KeyPair ephemeral = generator.generateKeyPair();
        byte[] serverRandom = new byte[32];
        RANDOM.nextBytes(serverRandom);
        byte[] serverHello = new Tls13.Message(2, join(new byte[] {3, 3}, serverRandom, Tls13.vector(sessionId, 1),
                new byte[] {(byte) (suite >>> 8), (byte) suite, 0}, Tls13.vector(join(new byte[] {0, 43, 0, 2, 3, 4, 0, 51, 0, 36, 0, 29, 0, 32},
                Tls13.publicRaw(ephemeral.getPublic())), 2))).encoded();
        byte[] transcript = join(hello, serverHello);
        Tls13.Schedule schedule = Tls13.Schedule.make(Tls13.shared(ephemeral.getPrivate(), clientShare), transcript, suite);
        out.write(join(new byte[] {22, 3, 3, (byte) (serverHello.length >>> 8), (byte) serverHello.length}, serverHello, CCS));

        boolean h2 = protocols(extensions.get(16)).contains("h2");
        boolean alps = h2 && protocols(extensions.get(17513)).contains("h2");
        byte[] encrypted = new Tls13.Message(8, Tls13.vector(join(h2 ? join(new byte[] {0, 16}, Tls13.vector(Tls13.vector(Tls13.vector(
                "h2".getBytes(StandardCharsets.US_ASCII), 1), 2), 2)) : new byte[0], alps ? new byte[] {0x44, 0x69, 0, 0} : new byte[0]), 2)).encoded();
        byte[] certificateBody = join(new byte[] {0}, Tls13.vector(join(Tls13.vector(certificate(authenticated
                ? Tls13.hmac(authKey, certificatePublic, "HmacSHA512") : null), 3), new byte[] {0, 0}), 3));
        byte[] certificate = numbers(extensions.get(27), 1, 2).contains(2)
                ? new Tls13.Message(25, join(new byte[] {0, 2, (byte) (certificateBody.length >>> 16), (byte) (certificateBody.length >>> 8),
                        (byte) certificateBody.length}, Tls13.vector(brotliStored(certificateBody), 3))).encoded()
                : new Tls13.Message(11, certificateBody).encoded();
        transcript = join(transcript, encrypted, certificate);
        byte[] padding = new byte[64];
        Arrays.fill(padding, (byte) 32);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(certificateKey.getPrivate());
        signer.update(join(padding, "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII), new byte[] {0}, Tls13.digest(transcript, suite)));
        byte[] verify = new Tls13.Message(15, join(new byte[] {8, 7}, Tls13.vector(signer.sign(), 2))).encoded();
        transcript = join(transcript, verify);
        byte[] finished = new Tls13.Message(20, Tls13.finished(schedule.serverHandshake(), transcript, suite)).encoded();
        transcript = join(transcript, finished);
        try (Tls13.Records records = new Tls13.Records(schedule.serverHandshake(), suite)) {
            out.write(records.seal(join(encrypted, certificate, verify, finished), 22, 0));
        }
        out.flush();
        if (!authenticated) {
            // The client gives up at the certificate; wait for it to hang up so nothing is reset unread.
            while (in.read() >= 0) { }
            return;
        }

        byte[][] application = schedule.application(transcript);
        try (Tls13.Records records = new Tls13.Records(schedule.clientHandshake(), suite)) {
            Tls13.Decoder decoder = new Tls13.Decoder();
            boolean clientExtensions = !alps, done = false;
            while (!done) {
                byte[] record = record(in);
                if (Arrays.equals(record, CCS)) continue;
                Tls13.Message opened = records.open(record);
                if (opened.type() != 22) throw new IOException("client flight");
                for (Tls13.Message message : decoder.append(opened.body())) {
                    if (!clientExtensions && message.type() == 8) clientExtensions = true;
                    else if (clientExtensions && message.type() == 20 && !done
                            && MessageDigest.isEqual(message.body(), Tls13.finished(schedule.clientHandshake(), transcript, suite))) done = true;
                    else throw new IOException("client Finished");
                    if (!done) transcript = join(transcript, message.encoded());
                }
            }
        }
        socket.setSoTimeout(0);
        vless(new Conn(socket, in, out, new Tls13.Records(application[0], suite), new Tls13.Records(application[1], suite)));
    }

    /** The TLS session after the handshake; either direction may leave TLS for raw TCP (Vision). */
    private static final class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        final Tls13.Records read, write;
        boolean directRead, directWrite;
        /** 1 when the client's first content was a TLS ClientHello, -1 when not, 0 before any. */
        volatile int clientTls;

        Conn(Socket socket, DataInputStream in, OutputStream out, Tls13.Records read, Tls13.Records write) {
            this.socket = socket; this.in = in; this.out = out; this.read = read; this.write = write;
        }

        /** The next application data, or raw bytes once reads are direct; null at the end. */
        byte[] chunk() throws Exception {
            if (directRead) {
                byte[] buffer = new byte[16384];
                int n = in.read(buffer);
                return n < 0 ? null : Arrays.copyOf(buffer, n);
            }
            while (true) {
                byte[] record;
                try { record = record(in); } catch (EOFException end) { return null; }
                Tls13.Message message = read.open(record);
                if (message.type() == 23) return message.body();
                if (message.type() == 21) return null;
            }
        }

        synchronized void send(byte[] data) throws Exception {
            if (directWrite) out.write(data);
            else for (int at = 0; at < data.length; at += 16384)
                out.write(write.seal(Arrays.copyOfRange(data, at, Math.min(data.length, at + 16384)), 23, 0));
            out.flush();
        }

        synchronized void finish() throws Exception {
            if (!directWrite) out.write(write.seal(new byte[] {1, 0}, 21, 0));
            out.flush();
            socket.shutdownOutput();
        }
    }

    /** Buffered reading of the client's plaintext for the request header and UDP frames. */
    private static final class Inbound {
        final Conn conn;
        byte[] buffer = new byte[0];
        int at;

        Inbound(Conn conn) { this.conn = conn; }

        boolean more() throws Exception {
            byte[] chunk = conn.chunk();
            if (chunk == null) return false;
            buffer = join(Arrays.copyOfRange(buffer, at, buffer.length), chunk);
            at = 0;
            return true;
        }

        byte[] take(int n) throws Exception {
            while (buffer.length - at < n) if (!more()) throw new EOFException("request truncated");
            at += n;
            return Arrays.copyOfRange(buffer, at - n, at);
        }

        int u8() throws Exception { return take(1)[0] & 0xff; }
        int u16() throws Exception { return u8() << 8 | u8(); }
    }

    private void vless(Conn conn) throws Exception {
        Inbound inbound = new Inbound(conn);
        if (inbound.u8() != 0) throw new IOException("VLESS version");
        byte[] id = inbound.take(16);
        String userFlow = users.get(hex(id, 0, 16));
        // An unknown user is dropped without a word, as the real server does.
        if (userFlow == null) throw new IOException("unknown VLESS user");
        Tls13.Cursor addons = new Tls13.Cursor(inbound.take(inbound.u8()));
        String flow = "";
        while (addons.remaining() > 0) {
            int tag = addons.number(1);
            byte[] value = addons.vector(1);
            if (tag == 0x0A) flow = new String(value, StandardCharsets.US_ASCII);
        }
        int command = inbound.u8(), port = inbound.u16(), type = inbound.u8();
        InetAddress address = type == 1 ? InetAddress.getByAddress(inbound.take(4)) : type == 3 ? InetAddress.getByAddress(inbound.take(16))
                : type == 2 ? InetAddress.getByName(new String(inbound.take(inbound.u8()), StandardCharsets.UTF_8)) : null;
        // Only command 1 (TCP) and command 2 (UDP) are served. The mux command 3, which real VLESS
        // servers accept, is refused here. There are no fallbacks either, so a refused request
        // just closes the connection.
        if (address == null || command == 1 && !flow.equals(userFlow) || command == 2 && !flow.isEmpty() || command != 1 && command != 2)
            throw new IOException("VLESS request refused: command " + command + " flow '" + flow + "'");
        byte[] rest = Arrays.copyOfRange(inbound.buffer, inbound.at, inbound.buffer.length);
        if (command == 1) tcp(conn, new InetSocketAddress(address, port), rest, flow.equals(VISION) ? id : null);
        else udp(conn, inbound, new InetSocketAddress(address, port));
    }

    private void tcp(Conn conn, InetSocketAddress destination, byte[] first, byte[] vision) throws Exception {
        try (Socket target = new Socket()) {
            open.add(target);
            // Relayed IPv4 connections leave from the listen address, as a real server's egress is
            // not the client's address, so a target can tell them from the client's direct ones.
            if (destination.getAddress() instanceof java.net.Inet4Address) target.bind(new InetSocketAddress(server.getInetAddress(), 0));
            target.connect(destination, 5000);
            target.setTcpNoDelay(true);
            Thread down = daemon(() -> {
                try { downstream(conn, target.getInputStream(), vision); }
                catch (Exception failure) { quietly(conn.socket); }
            });
            Unpadding unpadding = vision == null ? null : new Unpadding(vision);
            OutputStream toTarget = target.getOutputStream();
            for (byte[] chunk = first; chunk != null; chunk = conn.chunk()) {
                byte[] data = chunk;
                if (unpadding != null && unpadding.command == 0) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    int at = unpadding.feed(chunk, content);
                    if (unpadding.command == 1) content.write(chunk, at, chunk.length - at);
                    if (unpadding.command == 2) {
                        if (at != chunk.length) throw new IOException("DIRECT block does not end its record");
                        conn.directRead = true;
                        directSwitches.incrementAndGet();
                    }
                    data = content.toByteArray();
                }
                if (conn.clientTls == 0 && data.length > 0) conn.clientTls = data.length > 5 && data[0] == 22 && data[1] == 3 && data[5] == 1 ? 1 : -1;
                toTarget.write(data);
            }
            target.shutdownOutput();
            down.join();
            open.remove(target);
        }
    }

    /** Reads Vision blocks: [UUID first] command, content length, padding length, content, padding. */
    private static final class Unpadding {
        final byte[] id;
        final byte[] head = new byte[5];
        int idAt, headAt, content, padding;
        /** 0 while padded, then the command (1 end, 2 direct) of the block that stopped it. */
        int command;

        Unpadding(byte[] id) { this.id = id; }

        int feed(byte[] data, ByteArrayOutputStream out) throws IOException {
            int at = 0;
            while (at < data.length && command == 0) {
                if (idAt < 16) {
                    if (data[at++] != id[idAt++]) throw new IOException("Vision identity");
                } else if (headAt < 5) {
                    head[headAt++] = data[at++];
                    if (headAt == 5) {
                        content = (head[1] & 0xff) << 8 | head[2] & 0xff;
                        padding = (head[3] & 0xff) << 8 | head[4] & 0xff;
                    }
                } else {
                    int n = Math.min(content, data.length - at);
                    out.write(data, at, n);
                    at += n;
                    content -= n;
                    n = Math.min(padding, data.length - at);
                    at += n;
                    padding -= n;
                }
                if (headAt == 5 && content == 0 && padding == 0) {
                    headAt = 0;
                    if (head[0] > 2 || head[0] < 0) throw new IOException("Vision command");
                    command = head[0];
                }
            }
            return at;
        }
    }

    /** 1 for a TLS 1.3 ServerHello (not CCM_8), -1 for anything else, 0 when too short to tell. */
    private static int serverHello(byte[] data) {
        if (data.length < 6) return 0;
        if (data[0] != 22 || data[1] != 3 || data[2] != 3 || data[5] != 2) return -1;
        int length = (data[3] & 0xff) << 8 | data[4] & 0xff;
        if (data.length < 5 + length) return 0;
        try {
            Tls13.Cursor cursor = new Tls13.Cursor(Arrays.copyOfRange(data, 9, 5 + length));
            cursor.take(34);
            cursor.vector(1);
            int suite = cursor.number(2);
            cursor.number(1);
            byte[] version = RealityStream.extensions(cursor.vector(2)).get(43);
            return suite != 0x1305 && Arrays.equals(version, new byte[] {3, 4}) ? 1 : -1;
        } catch (IOException bad) {
            return -1;
        }
    }

    private void downstream(Conn conn, InputStream target, byte[] vision) throws Exception {
        byte[] buffer = new byte[8192], response = {0, 0};
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        boolean padding = vision != null;
        int blocks = 0, tls = 0;
        for (int n; (n = target.read(buffer)) > 0; ) {
            byte[] data = Arrays.copyOf(buffer, n);
            if (!padding) {
                conn.send(join(response, data));
                response = new byte[0];
                continue;
            }
            if (tls == 0) {
                head.write(data, 0, n);
                tls = serverHello(head.toByteArray());
            }
            boolean applicationData = n > 2 && data[0] == 23 && data[1] == 3 && data[2] == 3;
            blocks++;
            int command = tls > 0 && applicationData ? 2 : conn.clientTls < 0 || tls < 0 || blocks > 8 ? 1 : 0;
            int pad = n < 900 ? 900 + RANDOM.nextInt(500) - n : RANDOM.nextInt(256);
            // The first block of the direction carries the user's UUID, right after the response header.
            byte[] block = join(response, response.length > 0 ? vision : new byte[0],
                    new byte[] {(byte) command, (byte) (n >>> 8), (byte) n, (byte) (pad >>> 8), (byte) pad}, data, new byte[pad]);
            response = new byte[0];
            if (command == 2) directSwitches.incrementAndGet();
            conn.send(block);
            if (command == 2) synchronized (conn) { conn.directWrite = true; }
            if (command != 0) padding = false;
        }
        if (response.length > 0) conn.send(response);
        conn.finish();
    }

    private void udp(Conn conn, Inbound inbound, InetSocketAddress destination) throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            open.add(socket);
            socket.connect(destination);
            Thread down = daemon(() -> {
                byte[] buffer = new byte[65535], response = {0, 0};
                try {
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        conn.send(join(response, Tls13.vector(Arrays.copyOf(buffer, packet.getLength()), 2)));
                        response = new byte[0];
                    }
                } catch (Exception closed) {
                    quietly(conn.socket);
                }
            });
            while (inbound.at < inbound.buffer.length || inbound.more()) {
                byte[] payload = inbound.take(inbound.u16());
                socket.send(new DatagramPacket(payload, payload.length));
            }
            socket.close();
            down.join();
            open.remove(socket);
        }
    }
}
