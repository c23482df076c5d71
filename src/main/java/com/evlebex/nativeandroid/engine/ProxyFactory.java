/*
 * Opens proxied sessions for a Node. A "vless" profile gets a VlessClient over sockets from the
 * platform. Any other profile gets a stream on a Hysteria connection that is cached and shared per
 * profile identity. Every returned session is wrapped so it sits in the sessions set until it is
 * closed. Sockets and datagram sockets that are still dialing sit in the opening set, so close()
 * can abort them. Hysteria connections are created under the creation monitor, which also limits
 * concurrent dials and caps cached connections at four. After close(), every entry point fails
 * with PROXY_FACTORY_CLOSED.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.X509TrustManager;

public final class ProxyFactory implements Closeable {
    private final PacketEngine.Platform platform;
    private final X509TrustManager trust;
    /**
     * Sockets and datagram sockets that are still being dialed; close() closes them so that
     * blocked opens return.
     */
    private final Set<Closeable> opening = ConcurrentHashMap.newKeySet();
    private final Set<ProxySession> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Cached Hysteria connections keyed by identity, alongside "#alternate" and "#retained<n>"
     * variants of the same key.
     */
    private final Map<String, HysteriaClient> clients = new ConcurrentHashMap<>();
    /**
     * Handshakes in flight, mapped to the key of the connection being dialed, so hysteria() can
     * prod them before queuing another dial.
     */
    private final Map<QuicConnection, String> handshakes = new ConcurrentHashMap<>();
    /**
     * Monitor guarding pendingDials, latestDialNanos, retainedSequence and each check-then-put on
     * clients; close() notifies it so waiting threads wake and fail.
     */
    private final Object creation = new Object();
    private volatile boolean closed;
    /**
     * Hysteria dials between slot acquisition and their finally block; the slot logic in
     * hysteria() keeps this at two or fewer.
     */
    private int pendingDials;
    private long retainedSequence, latestDialNanos;

    public ProxyFactory(PacketEngine.Platform platform) { this(platform, null); }
    public ProxyFactory(PacketEngine.Platform platform, X509TrustManager trust) {
        this.platform = platform;
        this.trust = trust;
    }

    /**
     * Any protocol other than "vless" goes to the Hysteria check; the result is a reason string,
     * with null meaning supported.
     */
    public static String unsupported(Node node) {
        return node.protocol.equals("vless")
                ? VlessClient.unsupported(node) : HysteriaClient.unsupported(node);
    }
    private void check() throws IOException {
        if (closed) throw new IOException("PROXY_FACTORY_CLOSED");
    }
    /**
     * Nodes whose host, port, credential and parameters are equal get the same key and so share
     * one cached connection. The TreeMap sorts parameters so their map order does not matter. Each
     * field is prefixed with its length, so host "ab" with credential "c" cannot collide with host
     * "a" with credential "bc". The result is the Base64 of the SHA-256 of that material.
     */
    static String identity(Node n) {
        ByteArrayOutputStream material = new ByteArrayOutputStream();
        for (String value : List.of(n.host, Integer.toString(n.port), n.credential,
                new TreeMap<>(n.parameters).toString())) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // ByteArrayOutputStream.write(int) keeps only the low byte, so these four writes emit
            // the length most significant byte first; a length of 300 becomes 00 00 01 2C.
            material.write(bytes.length >>> 24);
            material.write(bytes.length >>> 16);
            material.write(bytes.length >>> 8);
            material.write(bytes.length);
            material.write(bytes, 0, bytes.length);
        }
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(material.toByteArray()));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public ProxySession open(Node node, byte[] address, int type, int port, boolean datagramTransport)
            throws Exception {
        return create(node, address, type, port, datagramTransport, false, null);
    }
    public UdpSession openUdp(Node node, UdpAddress target) throws Exception {
        return create(node, target.bytes(), target.type, target.port, true, true, null);
    }

    public ProxySession openPipelined(Node node, byte[] address, int type, int port,
            boolean datagramTransport, VlessClient.InitialUpload initialUpload) throws Exception {
        return create(node, address, type, port, datagramTransport, false, initialUpload);
    }

    /**
     * Shared path for the three public openers: it checks the profile, builds the protocol client,
     * wraps the result and registers the wrapper.
     */
    private Session create(Node node, byte[] address, int type, int port, boolean datagramTransport,
            boolean udpSessionApi, VlessClient.InitialUpload initialUpload) throws Exception {
        check();
        if (unsupported(node) != null) throw new IOException("UNSUPPORTED_PROFILE");
        if (datagramTransport && !node.udp) throw new IOException("UDP_DISABLED");
        ProxySession inner;
        if (node.protocol.equals("vless")) {
            // Sockets dialed by this attempt. They leave opening once the constructor returns or
            // throws, because from then on the client or the failure owns them.
            Set<Socket> owned = new HashSet<>();
            try {
                inner = new VlessClient(node, address, type, port, datagramTransport, udpSessionApi,
                        new VlessClient.Connector() {
                            public int openTimeoutMillis() { return platform.openTimeoutMillis(); }
                            public Socket connect(String host, int port) throws Exception {
                                check();
                                return track(platform.connect(host, port));
                            }
                            public Socket connect(String host, int port, long timeout)
                                    throws Exception {
                                check();
                                return track(platform.connect(host, port, timeout));
                            }
                            // The socket is added before closed is read. A racing close() either
                            // finds it in opening or is seen here, so the socket is closed either
                            // way.
                            private Socket track(Socket socket) throws IOException {
                                opening.add(socket);
                                owned.add(socket);
                                if (closed) {
                                    socket.close();
                                    throw new IOException("PROXY_FACTORY_CLOSED");
                                }
                                return socket;
                            }
                        }, initialUpload == null ? null : () -> {
                            check();
                            return initialUpload.take();
                        });
            } finally {
                opening.removeAll(owned);
            }
        } else {
            String key = identity(node);
            // Captured before hysteria() so the code can tell an already cached connection (the
            // same instance comes back) from one dialed just now.
            HysteriaClient previous = clients.get(key);
            HysteriaClient client = hysteria(node, key);
            // Address type 2 carries a domain name as UTF-8 bytes; other types carry raw IP bytes,
            // which are turned into a textual address.
            String host = type == 2 ? new String(address, StandardCharsets.UTF_8)
                    : InetAddress.getByAddress(address).getHostAddress();
            // IPv6 literals are bracketed so that appending the port stays unambiguous, for
            // example "[::1]:443".
            if (host.contains(":")) host = "[" + host + "]";
            // A stream that opened silently is retried once on another connection for the same
            // profile, keeping the shared connection in place.
            boolean reusable = !datagramTransport && client == previous;
            try { inner = client.open(host + ":" + port, datagramTransport, reusable); }
            catch (HysteriaClient.SilentStreamOpen silent) {
                // A different, still open primary is reused; otherwise a connection is dialed
                // under the "#alternate" key, which leaves the primary entry untouched.
                HysteriaClient primary = clients.get(key);
                HysteriaClient attempt = primary == null || primary == client || primary.isClosed()
                        ? hysteria(node, key + "#alternate") : primary;
                inner = attempt.open(host + ":" + port, false);
                // The alternate may replace the primary if the silent connection has received
                // nothing authenticated since the failed open.
                preferResponsiveClient(key, client, silent.lastReply, attempt);
            } catch (Exception first) {
                // Retry on a fresh connection only when the shared connection itself has closed.
                if (closed || !client.isClosed()) throw first;
                inner = hysteria(node, key).open(host + ":" + port, datagramTransport);
            }
        }
        // Inner sessions that implement StreamReader keep that capability through BufferedSession;
        // all others get the plain wrapper.
        Session session = !datagramTransport && inner instanceof ProxySession.StreamReader
                ? new BufferedSession(inner, (ProxySession.StreamReader) inner)
                : new Session(inner);
        sessions.add(session);
        // Registering before reading closed means a concurrent close() either closes this session
        // in its loop or this line does.
        if (closed) { session.close(); throw new IOException("PROXY_FACTORY_CLOSED"); }
        return session;
    }

    /**
     * Swaps live in as primary only if nothing has changed. The primary must still be dead, live
     * must be open and still registered as the alternate, and dead must show no authenticated
     * packet since lastReply. A replaced client that is still open stays under a unique
     * "#retained" key, so close() and the idle sweep can still close it.
     */
    private void preferResponsiveClient(String key, HysteriaClient dead, long lastReply,
            HysteriaClient live) {
        synchronized (creation) {
            if (closed || clients.get(key) != dead || live.isClosed()
                    || dead.lastAuthenticatedPacket() != lastReply
                    || !clients.remove(key + "#alternate", live))
                return;
            clients.put(key, live);
            if (!dead.isClosed())
                clients.put(key + "#retained" + ++retainedSequence, dead);
        }
    }

    /**
     * Returns a live cached client for key, or dials one; the result may come from a dial that
     * another thread finished.
     */
    private HysteriaClient hysteria(Node node, String key) throws Exception {
        // Any handshake already running for this key is asked to promptInitial before queuing; the
        // loop stops at the first one that returns true.
        for (Map.Entry<QuicConnection, String> entry : handshakes.entrySet()) {
            if (key.equals(entry.getValue()) && entry.getKey().promptInitial()) break;
        }
        synchronized (creation) {
            while (true) {
                check();
                HysteriaClient current = clients.get(key);
                if (current != null && !current.isClosed()) return current;
                // For a primary key, a live alternate is promoted instead of dialing again.
                if (!key.endsWith("#alternate")) {
                    HysteriaClient alternate = clients.remove(key + "#alternate");
                    if (alternate != null && !alternate.isClosed()) {
                        clients.put(key, alternate);
                        return alternate;
                    }
                }
                // One dial at a time; a second may start once the first has run for 500 ms.
                long now = System.nanoTime();
                // Worked case: a dial starts at t=0 and takes the slot. A request at t=200 ms
                // waits 300 ms and may then dial in parallel. A third request waits for notifyAll.
                if (pendingDials == 0 || (pendingDials == 1
                        && now - latestDialNanos >= TimeUnit.MILLISECONDS.toNanos(500))) {
                    pendingDials++;
                    latestDialNanos = now;
                    break;
                }
                // With one dial pending, wait only until the second dial may start.
                if (pendingDials == 1) {
                    // Sleeps for the rest of the 500 ms window, 300 ms in the case above, then
                    // rechecks the cache and the slots.
                    TimeUnit.NANOSECONDS.timedWait(creation, Math.max(1,
                            TimeUnit.MILLISECONDS.toNanos(500) - (now - latestDialNanos)));
                } else {
                    creation.wait();
                }
            }
        }
        DatagramSocket datagram = null;
        HysteriaClient candidate = null;
        // Records the connection that HysteriaClient creates, so its handshakes entry is removed
        // on every exit.
        AtomicReference<QuicConnection> connecting = new AtomicReference<>();
        boolean installed = false;
        try {
            datagram = platform.datagram(node.host, node.port);
            opening.add(datagram);
            check();
            candidate = new HysteriaClient(node, datagram, trust == null
                    ? QuicTls.systemTrust() : trust,
                    connection -> { connecting.set(connection); handshakes.put(connection, key); });
            synchronized (creation) {
                check();
                HysteriaClient concurrent = clients.get(key);
                // Another thread installed a live client during this dial, so that client is
                // returned and the finally block closes the unused candidate and its datagram.
                if (concurrent != null && !concurrent.isClosed()) return concurrent;
                // Drop closed or idle connections before enforcing the connection limit.
                for (Map.Entry<String, HysteriaClient> entry : clients.entrySet()) {
                    HysteriaClient old = entry.getValue();
                    if ((old.isClosed() || old.idle()) && clients.remove(entry.getKey(), old))
                        old.close();
                }
                // The limit counts every entry, including alternate and retained ones.
                if (clients.size() >= 4) throw new IOException("PROXY_CONNECTION_LIMIT");
                clients.put(key, candidate);
                installed = true;
                return candidate;
            }
        } finally {
            if (connecting.get() != null) handshakes.remove(connecting.get());
            if (candidate != null && !installed) candidate.close();
            if (datagram != null) {
                opening.remove(datagram);
                // An installed client keeps its datagram socket unless the factory closed in the
                // meantime.
                if (!installed || closed) datagram.close();
            }
            synchronized (creation) {
                // Releases the dial slot on every exit and wakes waiters so they recheck the
                // cache.
                pendingDials--;
                creation.notifyAll();
            }
        }
    }
    @Override public void close() {
        // Setting closed under the monitor and notifying it wakes threads waiting for a dial slot,
        // which then fail in check().
        synchronized (creation) { closed = true; creation.notifyAll(); }
        // In-flight sockets are closed first to abort blocked dials; anything registered later
        // sees closed and closes itself.
        for (Closeable socket : opening) { try { socket.close(); } catch (IOException ignored) {} }
        for (ProxySession s : sessions) s.close();
        for (HysteriaClient client : clients.values()) client.close();
        clients.clear();
        opening.clear();
        sessions.clear();
    }
    /**
     * Removes itself from sessions on close; the datagram methods throw PROXY_NOT_UDP when the
     * inner session is not a UdpSession.
     */
    private class Session implements ProxySession, UdpSession {
        private final ProxySession delegate;

        Session(ProxySession delegate) { this.delegate = delegate; }

        private UdpSession datagrams() throws IOException {
            if (!(delegate instanceof UdpSession)) throw new IOException("PROXY_NOT_UDP");
            return (UdpSession) delegate;
        }

        @Override public void sendTo(byte[] payload, UdpAddress target) throws Exception {
            datagrams().sendTo(payload, target);
        }
        @Override public UdpSession.Datagram receiveFrom() throws Exception {
            return datagrams().receiveFrom();
        }
        @Override public void send(byte[] payload, boolean last) throws Exception {
            delegate.send(payload, last);
        }
        @Override public byte[] receive() throws Exception { return delegate.receive(); }
        @Override public void timeout(int milliseconds) throws IOException {
            delegate.timeout(milliseconds);
        }
        @Override public void close() {
            delegate.close();
            sessions.remove(this);
        }
    }

    /**
     * Forwards receiveInto to the inner reader so callers can read into their own buffer.
     */
    private final class BufferedSession extends Session implements ProxySession.StreamReader {
        private final ProxySession.StreamReader reader;

        BufferedSession(ProxySession delegate, ProxySession.StreamReader reader) {
            super(delegate);
            this.reader = reader;
        }

        @Override public int receiveInto(byte[] destination, int offset, int length)
                throws Exception {
            return reader.receiveInto(destination, offset, length);
        }
    }
}
