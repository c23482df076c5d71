/*
 * Turns raw IP packets from a TUN device into per-connection flows and writes reply packets back
 * through the output consumer. accept parses each packet and sends UDP port 53 queries to the
 * in-process resolver. It keys other UDP datagrams into UdpFlow objects and TCP segments into
 * TcpFlow objects. Each flow decides once whether it goes direct (by GeoRules or a Binding learned
 * from DNS answers) or through a ProxySession from ProxyFactory, then runs one reader task on
 * readers and drain tasks on writers. A 250 ms clock drives TCP timers and idle expiry; pause
 * tears every session down and close also stops the pools, while the static health methods probe a
 * node through fresh proxy factories.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;
import com.evlebex.nativeandroid.domain.GeoRules;
import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.LongConsumer;

import javax.net.ssl.X509TrustManager;

/** Bridges TUN packets to direct sockets or proxy sessions, resolving DNS queries in-process. */
public final class PacketEngine implements Closeable {
    /**
     * Also sizes TCP segments: the constructor of TcpFlow subtracts 40 header bytes for IPv4 or 60
     * for IPv6, so the machine is given 8960 or 8940.
     */
    public static final int TUN_MTU = 9000;
    /**
     * Receive timeout on a reused UDP resolver session; a timeout there falls back to tcpDns only
     * when ClientFailure classifies it as PROXY_PATH.
     */
    private static final int DNS_UDP_REPLY_MS = 1500;
    /**
     * One deadline shared by every read of a single tcpDns exchange, not a per-read limit.
     */
    private static final int DNS_TCP_REPLY_MS = 3000;
    /**
     * A per-thread resolver session left unused for this long is closed and reopened before the
     * next query, measured in now() milliseconds.
     */
    private static final int DNS_CHANNEL_IDLE_MS = 15000;
    /**
     * Static pools shared by all engines; each queue holds as many tasks as the pool has threads,
     * so at most 12 probe tasks wait or run here and further submissions throw
     * RejectedExecutionException.
     */
    private static final ThreadPoolExecutor HEALTH = healthPool(6);
    private static final ThreadPoolExecutor ORIGIN_HEALTH = healthPool(2);

    private final ProxyFactory proxies;
    private final Platform platform;
    private final GeoRules rules;
    private final Consumer<byte[]> output;
    /**
     * Replaced only by updateNode; flows capture it when they start and later compare by reference
     * to notice a replacement.
     */
    private volatile Node node;
    /**
     * Caches whether the node's exit can reach IPv6; consulted before proxied IPv6 flows and plain
     * AAAA answers, invalidated by pause.
     */
    private final ExitAddressFamily exitFamily = new ExitAddressFamily();
    /**
     * Keyed by key(): Base64 addresses with ports, one entry per TCP connection; accept refuses
     * new entries beyond 96.
     */
    private final Map<String, TcpFlow> tcp = new ConcurrentHashMap<>();
    /** Limits how many flows may have an expanded download buffer at the same time. */
    private final Semaphore downloadExpansionSlots = new Semaphore(4);
    /**
     * Keyed by source address and port plus either the direct network id or the proxy identity, so
     * one local socket gets a separate flow per route; accept caps it at 32.
     */
    private final Map<String, UdpFlow> udp = new ConcurrentHashMap<>();
    /**
     * Addresses learned from DNS answers; insertion order lets the oldest entry be evicted first
     * once 4096 is exceeded, and every access holds this map's monitor.
     */
    private final Map<String, Binding> bindings = new LinkedHashMap<>();
    /**
     * One long-lived reader per flow; with a SynchronousQueue and a 128-thread ceiling, a flow
     * that arrives while all threads are busy is rejected and failed instead of queued.
     */
    private final ThreadPoolExecutor readers = new ThreadPoolExecutor(
            0, 128, 30, TimeUnit.SECONDS, new SynchronousQueue<>(), task -> {
                Thread thread = new Thread(task, "guard-flow");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Runs drain tasks; each flow keeps at most one drain queued or running through its draining
     * flag.
     */
    private final ExecutorService writers = Executors.newFixedThreadPool(8);
    /**
     * Three resolver threads with 64 waiting queries; a rejected UDP query is counted as dropped
     * and a rejected TCP query fails its flow through the drain error path.
     */
    private final ThreadPoolExecutor dns = new ThreadPoolExecutor(
            3, 3, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<>(64), task -> {
                Thread thread = new Thread(task, "guard-dns");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());
    /**
     * Single thread that runs tick every 250 ms from construction until close.
     */
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final SecureRandom random = new SecureRandom();
    private volatile LongConsumer businessRead;
    private volatile FailureObserver businessFailure;
    private volatile DemandObserver demandObserver;
    private volatile ProcessTrafficMeter processUsage;
    private volatile Consumer<TcpMachine.Metrics> transferObserver;
    private volatile Consumer<TransferSample> flowObserver;
    private final ProxyReadActivity proxyActivity = new ProxyReadActivity();
    private volatile boolean transferTimingEnabled;
    /**
     * Incremented on each failure of a proxied non-DNS TCP flow, whatever the stage.
     */
    private final AtomicLong proxyOpenFailures = new AtomicLong();

    /**
     * Flow ids start at 1; transferFailed uses 0 for failures not tied to a flow.
     */
    private final AtomicLong flowSequence = new AtomicLong();
    /**
     * One reusable UDP resolver session per dns worker thread, guarded by this map's monitor; a
     * thread's entry is removed whenever a query on it fails.
     */
    private final Map<Thread, ResolverChannel> resolverSessions = new HashMap<>();
    private volatile Consumer<TransferFailure> transferFailureObserver;
    /**
     * Identity from ProxyFactory.identity; part of every proxied UDP flow key and changed only
     * under the udp monitor.
     */
    private String udpIdentity;
    /**
     * Set by pause and checked by accept, emit and the resolver paths so nothing new is created or
     * written afterwards.
     */
    private volatile boolean paused;
    /**
     * Counters of packets handed to flows or the resolver and of packets refused; read through
     * accepted() and dropped().
     */
    private volatile long accepted;
    private final AtomicLong dropped = new AtomicLong();

    public void observeProcessUsage(ProcessTrafficMeter processUsage) {
        this.processUsage = processUsage;
    }

    /**
     * Derived from the four-permit semaphore: with two flows holding expanded buffers two permits
     * remain, so this returns 2.
     */
    public int expandedDownloadFlows() {
        return 4 - downloadExpansionSlots.availablePermits();
    }

    /**
     * The 250 ms tick is scheduled here, so the scheduler thread runs from construction until
     * close.
     */
    public PacketEngine(Node node, Platform platform, GeoRules rules,
                        Consumer<byte[]> output, X509TrustManager proxyTrust) {
        this.node = node;
        this.udpIdentity = ProxyFactory.identity(node);
        this.platform = platform;
        this.proxies = new ProxyFactory(platform, proxyTrust);
        this.rules = rules;
        this.output = output;
        clock.scheduleWithFixedDelay(this::tick, 250, 250, TimeUnit.MILLISECONDS);
    }

    public PacketEngine(Node node, Platform platform, GeoRules rules, Consumer<byte[]> output) {
        this(node, platform, rules, output, null);
    }

    /**
     * Monotonic milliseconds from nanoTime; all touched, expires and fallbackUntil values use this
     * clock, so wall-clock changes never expire flows or bindings.
     */
    private static long now() { return System.nanoTime() / 1_000_000L; }

    /**
     * Base64 text of the raw 4- or 16-byte address, used as a map key so equal addresses compare
     * equal.
     */
    private static String address(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    /**
     * Reads the source and destination ports from the first four transport bytes, which accept has
     * checked exist.
     */
    private String key(IpPacket packet) {
        return address(packet.source) + ':' + IpPacket.u16(packet.payload, 0) + '>'
                + address(packet.destination) + ':' + IpPacket.u16(packet.payload, 2);
    }

    /**
     * Returns false whenever no rules are set. A fallback recorded against the current node and
     * still before fallbackUntil forces proxying even for a domestic address; otherwise the
     * address goes direct when the rules contain it or an unexpired binding marks it direct.
     */
    private boolean direct(byte[] destination) {
        if (rules == null) return false;
        synchronized (bindings) {
            Binding binding = bindings.get(address(destination));
            long now = now();
            if (binding != null && binding.fallbackPeer == node && binding.fallbackUntil > now) {
                return false;
            }
            return rules.containsAddress(destination) || (binding != null
                    && binding.expires > now && binding.direct);
        }
    }

    /**
     * Drops null packets and everything after close or pause, so late replies from torn-down flows
     * never reach the output.
     */
    private void emit(byte[] packet) { if (!closed.get() && !paused && packet != null) output.accept(packet); }

    /** Installs the observers for proxied reads, failures and request demand. */
    public void observeBusiness(
            LongConsumer businessRead, FailureObserver businessFailure,
            DemandObserver demandObserver) {
        this.demandObserver = demandObserver;
        this.businessFailure = businessFailure;
        this.businessRead = businessRead;
    }

    /**
     * Reports only events whose generation equals the platform's current one; flows created under
     * an earlier network generation stay silent.
     */
    private void demand(long startedAt, long generation, boolean active) {
        DemandObserver observer = demandObserver;
        if (observer == null || closed.get() || paused
                || generation != platform.networkGeneration()) return;
        observer.update(startedAt, generation, active);
    }

    /**
     * Counts proxied bytes for the activity tracker and then signals the read observer with the
     * generation, not the size.
     */
    private void businessReceived(int size, long generation) {
        if (generation != platform.networkGeneration()) return;
        if (size <= 0 || closed.get() || paused) return;
        proxyActivity.received(size);
        LongConsumer observer = businessRead;
        if (observer != null) observer.accept(generation);
    }

    /** Reports only failures of the current network generation that count against the node. */
    private void businessFailed(Throwable cause, long generation, long startedAt) {
        if (generation != platform.networkGeneration() || closed.get() || paused
                || Thread.currentThread().isInterrupted()) return;
        if (!ClientFailure.penalize(ClientFailure.classify(cause, true, false))) return;
        FailureObserver observer = businessFailure;
        if (observer != null) observer.failed(startedAt, generation);
    }

    /** Receives the TCP machine metrics of each closed flow. */
    public void observeTransfers(Consumer<TcpMachine.Metrics> observer) {
        transferObserver = observer;
    }

    /** True while any flow still waits for the reply to its TLS ClientHello. */
    public boolean awaitingProxyHandshakeReply() {
        for (TcpFlow flow : tcp.values()) {
            if (flow.awaitingHandshake) return true;
        }
        return false;
    }

    public long proxyReadSnapshot() { return proxyActivity.snapshot(); }

    public boolean liveProxyDuringFailure(ClientFailure.Kind kind, long eventNs) {
        return proxyActivity.keepAfterProbeFailure(kind, eventNs);
    }

    public long proxyOpenFailures() { return proxyOpenFailures.get(); }

    /** Enables per-flow read timing counters for flows opened afterwards. */
    public void enableTransferTimingDiagnostics() { transferTimingEnabled = true; }

    /** Receives a timing sample of each closed TCP flow. */
    public void observeFlows(Consumer<TransferSample> observer) { flowObserver = observer; }

    public void observeTransferFailures(Consumer<TransferFailure> observer) {
        transferFailureObserver = observer;
    }

    /**
     * Flowless failures are reported with flow id 0.
     */
    private void transferFailed(String stage, Throwable cause) {
        transferFailed(0, stage, cause);
    }

    /**
     * Builds a report without free-form text: the stage becomes the first ProxyStageException
     * stage found within eight causes, the code is the root message only if it is a listed token
     * and otherwise REDACTED, then timeouts, resets, broken pipes and Android errno values
     * override it, and a record authentication code anywhere in the chain overrides everything.
     */
    private void transferFailed(long flowId, String stage, Throwable cause) {
        Consumer<TransferFailure> observer = transferFailureObserver;
        if (observer == null || closed.get()) return;
        Throwable current = cause;
        for (int depth = 0; depth < 8 && current != null; depth++, current = current.getCause()) {
            if (current instanceof ProxyStageException stageError) {
                stage = stageError.stage.name();
                break;
            }
        }
        Throwable root = cause;
        // Follows at most eight causes, so a very deep chain stops at the eighth rather than at
        // the true root.
        for (int depth = 0; depth < 8 && root.getCause() != null; depth++) root = root.getCause();
        String code = root.getMessage();
        code = code != null && Set.of("REALITY_SERVER_AUTH", "TLS_CERTIFICATE_VERIFY", "TLS_FINISHED",
                "VLESS_VERSION", "TLS_RECORD", "TLS_INNER", "TLS_SEQUENCE", "TLS_SECRET",
                "TLS_RECORD_SIZE", "TLS_RECORDS_CLOSED", "VISION_READ_BOUNDARY", "VISION_IDENTITY",
                "STREAM_TRUNCATED", "VLESS_TRUNCATED", "TCP_BUFFER", "VPN_CONNECT").contains(code)
                ? code : "REDACTED";
        // These overrides apply after the token check, so a timeout whose message is a listed
        // token still reports SOCKET_TIMEOUT.
        if (root instanceof SocketTimeoutException) code = "SOCKET_TIMEOUT";
        else if ("Connection reset".equals(root.getMessage())
                || "Connection reset by peer".equals(root.getMessage()))
            code = "CONNECTION_RESET";
        else if ("Broken pipe".equals(root.getMessage())) code = "BROKEN_PIPE";
        else if ("android.system.ErrnoException".equals(root.getClass().getName())) {
            // The errno field is read by reflection against the class name; for errno 111 the code
            // becomes ERRNO_111, and a failed read keeps the earlier code.
            try {
                java.lang.reflect.Field field = root.getClass().getField("errno");
                code = "ERRNO_" + field.getInt(root);
            } catch (ReflectiveOperationException ignored) {
            }
        }
        // Walks the whole chain without a depth limit and stops at the first authentication
        // exception.
        for (Throwable link = cause; link != null; link = link.getCause()) {
            if (link instanceof Tls13.RecordAuthenticationException authentication) {
                code = authentication.diagnosticCode();
                break;
            }
        }
        // A simple name that fails the pattern, such as the empty name of an anonymous class, is
        // reported as Exception.
        String type = root.getClass().getSimpleName();
        observer.accept(new TransferFailure(flowId, stage,
                ClientFailure.classify(cause, true, false).name(),
                type.matches("[A-Za-z][A-Za-z0-9_$]{0,63}") ? type : "Exception", code));
    }

    public long accepted() { return accepted; }

    public long dropped() { return dropped.get(); }

    /**
     * Fixed pool of daemon threads whose bounded queue equals the thread count; AbortPolicy
     * rejects submissions beyond threads plus queue.
     */
    private static ThreadPoolExecutor healthPool(int threads) {
        return new ThreadPoolExecutor(threads, threads, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(threads), task -> {
                    Thread thread = new Thread(task, "guard-health");
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Ignored unless the replacement has the same id or the same transport. Held under the udp
     * monitor so accept never builds a flow key from a half-updated identity; when the identity
     * changes, proxied UDP flows are closed because their keys and sessions belong to the old one,
     * while TCP flows are left running.
     */
    public void updateNode(Node replacement) {
        synchronized (udp) {
            if (!node.id.equals(replacement.id) && !node.sameTransport(replacement)) return;
            String replacementIdentity = ProxyFactory.identity(replacement);
            node = replacement;
            if (!udpIdentity.equals(replacementIdentity)) {
                udpIdentity = replacementIdentity;
                for (UdpFlow flow : udp.values()) if (!flow.directRoute) flow.close();
            }
        }
    }

    /**
     * Entry point for every TUN packet; anything that throws while parsing or routing is counted
     * as dropped instead of propagating.
     */
    public void accept(byte[] rawPacket) {
        if (closed.get() || paused) {
            dropped.incrementAndGet();
            return;
        }
        try {
        IpPacket packet = new IpPacket(rawPacket);
        // Only TCP (6) and UDP (17) with a valid transport header and at least four payload bytes,
        // the two ports, are handled.
        if ((packet.protocol != 6 && packet.protocol != 17) || !packet.transportValid()
                || packet.payload.length < 4) {
            dropped.incrementAndGet();
            return;
        }
        accepted++;
        if (packet.protocol == 17) {
            // Queries to port 53 skip flow creation; the 8-byte UDP header is stripped and the
            // reply is built from the original packet.
            if (IpPacket.u16(packet.payload, 2) == 53) {
                submitDns(packet, Arrays.copyOfRange(packet.payload, 8, packet.payload.length));
                return;
            }
            // The route and the direct network id are decided before taking the udp monitor, and
            // the network id becomes part of the flow key.
            boolean directNetwork = direct(packet.destination);
            long network = directNetwork ? platform.directUdpNetwork(packet.destination) : 0;
            boolean created = false;
            UdpFlow flow;
            synchronized (udp) {
                if (paused || closed.get()) return;
                // When the node has no UDP support, proxied UDP is refused with the unreachable
                // reply IpPacket builds.
                if (!node.udp && !directNetwork) {
                    emit(packet.unreachableUdp());
                    dropped.incrementAndGet();
                    return;
                }
                String id = address(packet.source) + ':' + IpPacket.u16(packet.payload, 0)
                        + (directNetwork ? ":direct:" + network
                        : ":proxy:" + udpIdentity);
                flow = udp.get(id);
                // A stopped flow is removed with its value so a newer one is not discarded, then
                // replaced; at 32 live flows the datagram is refused.
                if (flow == null || flow.stopped) {
                    if (flow != null) udp.remove(id, flow);
                    if (udp.size() >= 32) {
                        emit(packet.unreachableUdp());
                        dropped.incrementAndGet();
                        return;
                    }
                    flow = new UdpFlow(id, packet, directNetwork, node, network);
                    udp.put(id, flow);
                    created = true;
                }
            }
            // The datagram is queued before start, so it is waiting when the reader's first drain
            // runs after the socket opens; until then drain returns early.
            flow.send(new UdpSession.Datagram(Arrays.copyOfRange(packet.payload, 8, packet.payload.length),
                    new UdpAddress(packet.destination,
                            packet.version == 4 ? 1 : 3,
                            IpPacket.u16(packet.payload, 2))));
            if (created) flow.start();
            return;
        }
        String id = key(packet);
        TcpFlow flow = tcp.get(id);
        if (flow == null) {
            // Only a SYN may open a new flow.
            if ((new TcpMachine.Segment(packet.payload).flags & TcpMachine.SYN) == 0) {
                emit(packet.resetTcp());
                return;
            }
            // At 96 TCP flows a new SYN is answered with a reset instead of a flow.
            if (tcp.size() >= 96) {
                emit(packet.resetTcp());
                return;
            }
            flow = new TcpFlow(id, packet);
            // If another call registered a flow for the same key first, that flow receives this
            // packet and the newly built one is abandoned unstarted.
            TcpFlow previous = tcp.putIfAbsent(id, flow);
            flow = previous == null ? flow : previous;
            if (previous == null) {
                flow.start();
                return;
            }
        }
        flow.receive(packet);
        } catch (Exception ignored) {
            dropped.incrementAndGet();
        }
    }

    /**
     * Runs the query on the dns pool; any failure sends the reply DnsMessage.failure builds when
     * one can be built, and a full pool counts the packet as dropped with no reply.
     */
    private void submitDns(IpPacket packet, byte[] query) {
        try {
            dns.execute(() -> {
                try {
                    // UDP queries have no flow that can stop, so the liveness check always allows
                    // failure reports.
                    emit(packet.udpReply(resolve(query, processUsage == null ? null
                            : processUsage.open(packet), () -> true)));
                } catch (Exception ignored) {
                    try {
                        byte[] failure = DnsMessage.failure(query);
                        if (failure != null) emit(packet.udpReply(failure));
                    } catch (IOException ignoredToo) {
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            dropped.incrementAndGet();
        }
    }

    private byte[] resolve(byte[] query) throws Exception {
        return resolve(query, null, () -> true);
    }

    /**
     * The upstream sees a random id and the caller gets originalId restored before return.
     * Domestic names go to domesticDns with no demand or failure reports; the others go through
     * proxyDns bracketed by demand true and false. Every answer then refreshes bindings, and a
     * plain AAAA lookup may be replaced by an empty answer after an IPv4 fallback.
     */
    private byte[] resolve(byte[] query, ProcessTrafficMeter.Counter usage,
                           BooleanSupplier live) throws Exception {
        long demandStartedAt = System.nanoTime();
        long demandGeneration = platform.networkGeneration();
        // The unsanitized bytes are kept for plainFamilyQuestion, since sanitize may return
        // another array.
        byte[] original = query;
        query = DnsMessage.sanitize(query);
        DnsMessage.Question question = DnsMessage.question(query, false);
        boolean domestic = rules != null && rules.containsDomain(question.name());
        int originalId = question.id();
        // Captured so the IPv6 fallback below runs only if the node is still the same object after
        // the lookups.
        Node target = node;
        IpPacket.put16(query, 0, random.nextInt(65536));
        byte[] response;
        if (domestic) {
            response = domesticDns(query);
        } else {
            demand(demandStartedAt, demandGeneration, true);
            try {
                response = proxyDns(query);
            } catch (Exception cause) {
                // The liveness check lets a stopped TCP DNS flow suppress the failure report while
                // demand is still closed.
                if (live.getAsBoolean()) businessFailed(cause, demandGeneration, demandStartedAt);
                demand(demandStartedAt, demandGeneration, false);
                throw cause;
            }
        }
        List<DnsMessage.Address> answers;
        try {
            // A missing or mismatched reply is raised as an IOException so it takes the same
            // cleanup path as a parse failure.
            if (response == null || !DnsMessage.matches(query, response)) {
                throw new IOException("DNS_MISMATCH");
            }
            answers = DnsMessage.addresses(query, response);
        } catch (IOException failure) {
            // A bad reply also retires this thread's resolver session.
            synchronized (resolverSessions) {
                ResolverChannel broken = resolverSessions.remove(Thread.currentThread());
                if (broken != null) broken.session().close();
            }
            if (!domestic && live.getAsBoolean()) businessFailed(failure,
                    demandGeneration, demandStartedAt);
            if (!domestic) demand(demandStartedAt, demandGeneration, false);
            throw failure;
        }
        if (!domestic) {
            if (live.getAsBoolean()) businessReceived(response.length, demandGeneration);
            demand(demandStartedAt, demandGeneration, false);
            // Without node UDP the query and reply travel through tcpDns with a two-byte length
            // prefix each, so a 40-byte query is counted as 42.
            if (usage != null) usage.add(query.length + (node.udp ? 0 : 2),
                    response.length + (node.udp ? 0 : 2));
        }
        // Expired entries are purged first. The direct flag survives only while every answer for
        // the address came from domestic lookups, one proxied answer clears it until expiry, and
        // the expiry takes the later of old and new: a 60 s TTL at now 1000 gives 61000 unless the
        // old entry lasts longer.
        synchronized (bindings) {
            long now = now();
            bindings.entrySet().removeIf(entry -> entry.getValue().expires <= now);
            for (DnsMessage.Address answer : answers) {
                String key = address(answer.value());
                Binding previous = bindings.get(key);
                bindings.put(key, new Binding(domestic
                                && (previous == null || previous.direct),
                        Math.max(previous == null ? 0 : previous.expires,
                                now + answer.ttl() * 1000L),
                        previous == null ? null : previous.fallbackPeer,
                        previous == null ? 0 : previous.fallbackUntil));
            }
            while (bindings.size() > 4096) bindings.remove(bindings.keySet().iterator().next());
        }
        // An IPv6-only answer is useless when the exit has no IPv6; fall back to the IPv4 addresses.
        if (!domestic && question.type() == 28 && !answers.isEmpty()
                && answers.stream().allMatch(answer -> ExitAddressFamily.internetIPv6(answer.value()))
                && target == node && DnsMessage.plainFamilyQuestion(original)
                && exitFamily.ipv4Only(target, proxies::open)) {
            // Fresh type 1 query for the same name with its own random id, sent through the proxy.
            byte[] fallbackQuery = DnsMessage.query(random.nextInt(65536), question.name(), 1);
            try {
                byte[] fallbackReply = proxyDns(fallbackQuery);
                List<DnsMessage.Address> ipv4 =
                        DnsMessage.addresses(fallbackQuery, fallbackReply);
                // The fallback is used only if the node is still the captured one, the reply
                // matches, and it holds at least one address.
                if (node == target && DnsMessage.matches(fallbackQuery, fallbackReply)
                        && !ipv4.isEmpty()) {
                    synchronized (bindings) {
                        long now = now();
                        for (DnsMessage.Address answer : ipv4) {
                            // Fallback expiry is capped at 30 s: a TTL of 300 at now 1000 gives
                            // 31000; recording target as fallbackPeer makes direct() proxy this
                            // address on that node until then.
                            long expiry = now + Math.min(30, answer.ttl()) * 1000L;
                            String key = address(answer.value());
                            Binding previous = bindings.get(key);
                            bindings.put(key, new Binding(
                                    previous != null && previous.direct,
                                    previous == null ? expiry : previous.expires,
                                    target, expiry));
                        }
                        while (bindings.size() > 4096) bindings.remove(bindings.keySet().iterator().next());
                    }
                    // The answer becomes a fresh query message for the same name with byte 2
                    // carrying the response bit 0x80 plus the client's recursion-desired bit, and
                    // byte 3 set to 0x80 (recursion available, no error), so it holds no AAAA
                    // records.
                    response = DnsMessage.query(originalId, question.name(), 28);
                    response[2] = (byte) ((original[2] & 1) | 0x80);
                    response[3] = (byte) 0x80;
                }
            } catch (IOException ignored) {
                // The IPv6 answer is kept when the IPv4 lookup fails.
            }
        }
        // Restores the client's id on whichever reply is returned, including the replaced one.
        IpPacket.put16(response, 0, originalId);
        return response;
    }

    /**
     * Tries the two fixed servers in order within one 8 s deadline, each attempt getting the
     * remaining time divided by the servers left: with 8000 ms left the first gets 4000 ms and the
     * second whatever then remains. A failure moves to the next server unless it is the last one
     * or classifies as LOCAL_RUNTIME.
     */
    private byte[] domesticDns(byte[] query) throws Exception {
        String[] servers = {"223.5.5.5", "2400:3200::1"};
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        for (int index = 0; index < servers.length; index++) {
            if (closed.get() || paused || Thread.currentThread().isInterrupted()) {
                throw new IOException("ENGINE_CLOSED");
            }
            // The socket from platform.datagram must already be connected, since the packet below
            // carries no address; the reply buffer holds up to 4096 bytes.
            try (DatagramSocket socket = platform.datagram(servers[index], 53)) {
                socket.setSoTimeout(Math.max(1,
                        DeadlineIO.remainingMillis(deadline) / (servers.length - index)));
                socket.send(new DatagramPacket(query, query.length));
                byte[] buffer = new byte[4096];
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                socket.receive(reply);
                byte[] result = Arrays.copyOf(buffer, reply.getLength());
                if (!DnsMessage.matches(query, result)) throw new IOException("DNS_MISMATCH");
                return result;
            } catch (IOException failure) {
                if (index + 1 == servers.length
                        || ClientFailure.classify(failure, true, false)
                        == ClientFailure.Kind.LOCAL_RUNTIME) throw failure;
            }
        }
        throw new IOException("DIRECT_DNS_UNAVAILABLE");
    }

    /**
     * Without node UDP every query uses a fresh TCP session. Otherwise each dns worker thread
     * keeps its own UDP session, reused while it was last used within DNS_CHANNEL_IDLE_MS. On any
     * failure the thread's session is removed and closed, and only a PROXY_PATH failure while
     * running retries once over tcpDns.
     */
    private byte[] proxyDns(byte[] query) throws Exception {
        if (!node.udp) return tcpDns(query);
        Thread owner = Thread.currentThread();
        ProxySession session = null;
        try {
            synchronized (resolverSessions) {
                ResolverChannel existing = resolverSessions.get(owner);
                if (existing != null && now() - existing.lastUse() >= DNS_CHANNEL_IDLE_MS) {
                    resolverSessions.remove(owner);
                    existing.session().close();
                    existing = null;
                }
                session = existing == null ? null : existing.session();
            }
            if (session == null) {
                // Opened outside the map's monitor so a slow open does not block other threads'
                // lookups.
                session = proxies.open(node, new byte[]{1, 1, 1, 1}, 1, 53, true);
                synchronized (resolverSessions) {
                    // Checked after opening because pause may have cleared the map meanwhile;
                    // storing the session then would leave it open after pause.
                    if (closed.get() || paused) {
                        session.close();
                        throw new IOException("ENGINE_CLOSED");
                    }
                    resolverSessions.put(owner, new ResolverChannel(session, now()));
                }
            }
            session.timeout(DNS_UDP_REPLY_MS);
            session.send(query, false);
            byte[] response = session.receive();
            if (response == null || !DnsMessage.matches(query, response)) {
                throw new IOException("DNS_MISMATCH");
            }
            // Storing a new channel refreshes lastUse after each successful reply.
            synchronized (resolverSessions) {
                if (closed.get() || paused) throw new IOException("ENGINE_CLOSED");
                resolverSessions.put(owner, new ResolverChannel(session, now()));
            }
            return response;
        } catch (Exception failure) {
            synchronized (resolverSessions) {
                resolverSessions.remove(owner);
            }
            if (session != null) session.close();
            if (closed.get() || paused || Thread.currentThread().isInterrupted()
                    || ClientFailure.classify(failure, true, false)
                    != ClientFailure.Kind.PROXY_PATH) throw failure;
            return tcpDns(query);
        }
    }

    /**
     * Reads until one whole length-prefixed reply is buffered: a prefix of 0x00 0x40 (64) needs 66
     * bytes. Every read gets only the time left of a 3 s deadline, a length over 4096 or more than
     * 4098 buffered bytes aborts, and bytes past the reply are discarded.
     */
    private byte[] tcpDns(byte[] query) throws Exception {
        try (ProxySession session = proxies.open(node, new byte[]{1, 1, 1, 1}, 1, 53, false)) {
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(DNS_TCP_REPLY_MS);
            session.timeout(DNS_TCP_REPLY_MS);
            session.send(VlessWire.datagram(query), false);
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            int length = -1;
            while (length < 0 || pending.size() < length + 2) {
                session.timeout(DeadlineIO.remainingMillis(deadline));
                byte[] chunk = session.receive();
                if (chunk == null) throw new EOFException();
                pending.write(chunk);
                byte[] buffered = pending.toByteArray();
                if (buffered.length >= 2) length = IpPacket.u16(buffered, 0);
                if (length > 4096 || pending.size() > 4098) {
                    throw new IOException("DNS_TCP_SIZE");
                }
            }
            return Arrays.copyOfRange(pending.toByteArray(), 2, length + 2);
        }
    }

    /** Probes the node by resolving a DNS query through it within the default budget. */
    public static void health(Node node, VlessClient.Connector connector) throws Exception {
        health(node, connector, null);
    }

    public static void health(Node node, VlessClient.Connector connector,
                              X509TrustManager proxyTrust) throws Exception {
        health(node, connector, proxyTrust, 10_000);
    }

    /** Races two DNS probes through this engine's own proxy factory. */
    public void healthOnCurrentSession(Node target, int totalMillis, AtomicBoolean established)
            throws Exception {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalMillis);
        CompletionService<Boolean> completion = new ExecutorCompletionService<>(HEALTH);
        List<Future<Boolean>> futures = new ArrayList<>();
        try {
            for (byte[] target4 : new byte[][]{{1, 1, 1, 1}, {8, 8, 8, 8}}) {
                futures.add(completion.submit(() -> {
                    healthBlocking(target, proxies, target4, deadline, established);
                    return true;
                }));
            }
            HealthProbeRace.await(completion, futures.size(), deadline);
        } finally {
            for (Future<Boolean> future : futures) future.cancel(true);
            HEALTH.purge();
        }
    }

    public static void health(Node node, VlessClient.Connector connector,
                              X509TrustManager proxyTrust, int totalMillis) throws Exception {
        health(node, connector, proxyTrust, totalMillis, null);
    }

    public static void health(Node node, VlessClient.Connector connector,
                              X509TrustManager proxyTrust, int totalMillis,
                              AtomicBoolean established) throws Exception {
        health(node, connector, proxyTrust, totalMillis, established, HEALTH);
    }

    /** Same probe as health, but on its own pool so it does not queue behind other probes. */
    public static void verifyOrigin(Node node, VlessClient.Connector connector,
                                    X509TrustManager proxyTrust, int totalMillis,
                                    AtomicBoolean established) throws Exception {
        health(node, connector, proxyTrust, totalMillis, established, ORIGIN_HEALTH);
    }

    /**
     * The budget must be 1 to 24000 ms. The second Platform reports totalMillis as
     * openTimeoutMillis so proxy opens are bounded by the probe budget. Each probe target gets its
     * own ProxyFactory, and every factory is closed after the futures are cancelled.
     */
    private static void health(Node node, VlessClient.Connector connector,
                              X509TrustManager proxyTrust, int totalMillis,
                              AtomicBoolean established, ThreadPoolExecutor executor)
            throws Exception {
        if (totalMillis < 1 || totalMillis > 24_000) {
            throw new IllegalArgumentException("HEALTH_BUDGET");
        }
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(totalMillis);
        // Use the connector as a platform when it is one; otherwise wrap it without datagram support.
        Platform delegate = connector instanceof Platform platform ? platform : new Platform() {
            @Override public Socket connect(String host, int port) throws Exception {
                return connector.connect(host, port);
            }

            @Override public Socket connect(String host, int port, long remainingNs)
                    throws Exception {
                return connector.connect(host, port, remainingNs);
            }

            @Override
            public DatagramSocket datagram(String host, int port) throws Exception {
                throw new IOException("QUIC_PLATFORM_REQUIRED");
            }
        };
        // Forwards datagramAssociation to the delegate explicitly so a connector that is a
        // Platform keeps its own association behaviour instead of the interface default.
        Platform remaining = new Platform() {
            @Override public Socket connect(String host, int port) throws Exception {
                return delegate.connect(host, port);
            }

            @Override public Socket connect(String host, int port, long remainingNs)
                    throws Exception {
                return delegate.connect(host, port, remainingNs);
            }

            @Override
            public int openTimeoutMillis() {
                return totalMillis;
            }

            @Override
            public DatagramSocket datagram(String host, int port) throws Exception {
                return delegate.datagram(host, port);
            }

            @Override public DatagramSocket datagramAssociation(String host, int port)
                    throws Exception {
                return delegate.datagramAssociation(host, port);
            }
        };
        List<ProxyFactory> probeFactories = new ArrayList<>();
        List<Future<Boolean>> futures = new ArrayList<>();
        CompletionService<Boolean> completion = new ExecutorCompletionService<>(executor);
        try {
            for (byte[] target : new byte[][]{{1, 1, 1, 1}, {8, 8, 8, 8}}) {
                ProxyFactory factory = new ProxyFactory(remaining, proxyTrust);
                probeFactories.add(factory);
                futures.add(completion.submit(() -> {
                    healthBlocking(node, factory, target, deadline, established);
                    return true;
                }));
            }
            HealthProbeRace.await(completion, futures.size(), deadline);
        } finally {
            for (Future<Boolean> future : futures) future.cancel(true);
            for (ProxyFactory factory : probeFactories) factory.close();
            executor.purge();
        }
    }

    /**
     * Sends one type 2 query built by DnsMessage.query to the target on port 53 and checks the
     * reply with HealthDns.healthy; an unhealthy reply throws TargetUnavailable.
     */
    private static void healthBlocking(Node node, ProxyFactory proxies, byte[] target,
                                       long deadline, AtomicBoolean established)
            throws Exception {
        byte[] query = DnsMessage.query(new SecureRandom().nextInt(65536), "", 2);
        boolean udp = node.udp;
        ProxySession session;
        try {
            session = proxies.open(node, target, 1, 53, udp);
        } catch (IOException failure) {
            if (!node.protocol.equals("hysteria2")
                    || !"UDP_DISABLED".equals(failure.getMessage())) throw failure;
            session = proxies.open(node, target, 1, 53, false);
            udp = false;
        }
        // Set once the session is open and before any reply, so a caller can tell a failed open
        // from a failed reply.
        if (established != null) established.set(true);
        byte[] response;
        try (ProxySession probe = session) {
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) throw new SocketTimeoutException("HEALTH_TIMEOUT");
            // The remaining nanoseconds are rounded up to whole milliseconds with a minimum of 1:
            // 1,500,001 ns becomes 2 ms.
            probe.timeout((int) Math.max(1, (remaining + 999_999L) / 1_000_000L));
            probe.send(udp ? query : VlessWire.datagram(query), false);
            if (udp) {
                response = probe.receive();
            } else {
                ByteArrayOutputStream pending = new ByteArrayOutputStream();
                int length = -1;
                // Same length-prefixed framing and size limits as tcpDns, but under the single
                // timeout set above.
                while (length < 0 || pending.size() < length + 2) {
                    byte[] chunk = probe.receive();
                    if (chunk == null) throw new EOFException();
                    pending.write(chunk);
                    byte[] buffered = pending.toByteArray();
                    if (buffered.length >= 2) length = IpPacket.u16(buffered, 0);
                    if (length > 4096 || pending.size() > 4098) {
                        throw new IOException("HEALTH_SIZE");
                    }
                }
                response = Arrays.copyOfRange(pending.toByteArray(), 2, length + 2);
            }
        }
        if (response == null) throw new IOException("HEALTH_NO_REPLY");
        if (!HealthDns.healthy(query, response)) throw new ClientFailure.TargetUnavailable();
    }

    /**
     * Runs every 250 ms: advances TCP timers and closes UDP flows idle for over 30 s.
     */
    private void tick() {
        if (closed.get()) return;
        for (TcpFlow flow : tcp.values()) flow.tick();
        for (UdpFlow flow : udp.values()) flow.expire();
    }

    /** Closes all flows and resolver sessions; packets arriving afterwards are dropped. */
    public void pause() {
        exitFamily.invalidate();
        paused = true;
        proxies.close();
        for (TcpFlow flow : tcp.values()) flow.close();
        for (UdpFlow flow : udp.values()) flow.close();
        synchronized (resolverSessions) {
            for (ResolverChannel channel : resolverSessions.values()) channel.session().close();
            resolverSessions.clear();
        }
    }

    /**
     * compareAndSet makes close run once; pause runs while the pools still exist, then shutdownNow
     * interrupts readers and writers still blocked in tasks.
     */
    @Override public void close() {
        if (!closed.compareAndSet(false, true)) return;
        pause();
        clock.shutdownNow();
        dns.shutdownNow();
        exitFamily.close();
        readers.shutdownNow();
        writers.shutdownNow();
    }

    /**
     * The defaults describe one fixed network generation (0) and no separate direct network (0).
     */
    public interface Platform extends VlessClient.Connector {
        default long networkGeneration() { return 0; }
        default long directUdpNetwork(byte[] destination) throws Exception { return 0; }
        /**
         * The default ignores networkId and uses the two-argument association.
         */
        default DatagramSocket datagramAssociation(String host, int port, long networkId)
                throws Exception {
            return datagramAssociation(host, port);
        }

        /** Opens a datagram socket that is not connected to the given endpoint. */
        default DatagramSocket datagramAssociation(String host, int port) throws Exception {
            DatagramSocket socket = datagram(host, port);
            try {
                // Disconnected, so replies from any peer are accepted.
                socket.disconnect();
                return socket;
            } catch (RuntimeException failure) {
                socket.close();
                throw failure;
            }
        }
        /**
         * domesticDns sends without an address, so the socket returned here must already be
         * connected to host and port.
         */
        DatagramSocket datagram(String host, int port) throws Exception;
    }

    /**
     * startedAt is a nanoTime stamp of the request start and generation the platform network
     * generation at that time.
     */
    public interface FailureObserver {
        void failed(long startedAt, long generation);
    }

    /**
     * Called with active true when a proxied request starts waiting and false when data arrives,
     * the flow closes or the lookup ends.
     */
    public interface DemandObserver {
        void update(long startedAt, long generation, boolean active);
    }

    /** Read timing and chunk-size counters of one TCP flow. */
    public record TransferTiming(long proxyReadNs, long capacityWaitNs, int chunks8192,
                                 int chunks16384, int otherChunks, int initialUploadBytes) {}

    /**
     * clientLocalPort is the TUN-side source port of the flow.
     */
    public record TransferSample(long flowId, int clientLocalPort,
                                 TcpMachine.Metrics metrics, TransferTiming timing) {}

    /**
     * Built by transferFailed: stage and code are limited tokens, kind is a ClientFailure kind
     * name and type a checked simple class name.
     */
    public record TransferFailure(long flowId, String stage, String kind, String type, String code) {}

    /**
     * lastUse is in now() milliseconds and is compared against DNS_CHANNEL_IDLE_MS.
     */
    private record ResolverChannel(ProxySession session, long lastUse) {}

    /**
     * direct marks addresses learned only from domestic answers; fallbackPeer and fallbackUntil
     * force proxying after an IPv4 fallback on that node.
     */
    private record Binding(boolean direct, long expires, Node fallbackPeer, long fallbackUntil) {}

    /**
     * One TCP connection from the TUN. TcpMachine turns client segments into actions, apply emits
     * packets and queues uploads and end markers, drain writes the queue to the proxy, the direct
     * socket or consumeDns, and the reader task in start feeds remote data back through the
     * machine. The flow's monitor guards the machine, queue and counters, and stopped makes close
     * run once.
     */
    private final class TcpFlow implements Closeable {
        private final String id;
        private final IpPacket first;
        private final TcpMachine machine;
        private final long flowId = flowSequence.incrementAndGet();
        private final ArrayDeque<TcpMachine.Action> queue = new ArrayDeque<>();
        private final AtomicBoolean draining = new AtomicBoolean();
        private final boolean directRoute;
        /**
         * Captured at construction, so enabling diagnostics affects only flows opened later.
         */
        private final boolean collectTiming = transferTimingEnabled;
        private long proxyReadNs;
        private long capacityWaitNs;
        private int chunks8192;
        private int chunks16384;
        private int otherChunks;
        private int initialUploadBytes;
        private int initialTakenBytes;
        /**
         * Bytes of uploads queued and not yet consumed; apply fails the flow once this exceeds
         * 65535.
         */
        private int queued;
        /**
         * Last client segment or remote read in now() milliseconds; tick fails the flow after 120
         * s without either.
         */
        private long touched = now();
        private volatile ProxySession proxy;
        private volatile Socket direct;
        private volatile boolean stopped;
        /**
         * Once set, apply stops queuing actions and drain stops writing, while the machine winds
         * the connection down.
         */
        private volatile boolean readFailurePending;
        /**
         * Set by each upload and cleared by the first reply bytes; it decides whether an idle or
         * failed flow counts against the node.
         */
        private volatile boolean requestOutstanding;
        private volatile boolean receivedReply;
        private volatile boolean awaitingHandshake;
        private ProcessTrafficMeter.Counter processTraffic;
        /**
         * Only flows to port 53 use this buffer, which holds a partial length-prefixed query
         * between uploads.
         */
        private final ByteArrayOutputStream dnsInput = new ByteArrayOutputStream();
        /**
         * While this or familyPending is set the handshake has not begun and client segments other
         * than a reset are ignored.
         */
        private boolean waitingForDirectConnect;
        private boolean familyPending;
        /**
         * True while this flow holds one downloadExpansionSlots permit, returned in close.
         */
        private boolean downloadExpanded;
        private long requestStarted = System.nanoTime();
        private final long networkGeneration = platform.networkGeneration();

        /**
         * The route is decided once here; later binding changes do not move an existing flow.
         */
        TcpFlow(String id, IpPacket first) throws IOException {
            this.id = id;
            this.first = first;
            directRoute = direct(first.destination);
            machine = new TcpMachine(first, random.nextInt(),
                    TUN_MTU - (first.version == 4 ? 40 : 60));
        }

        /**
         * Port 53 flows start the handshake at once and never open a socket, because consumeDns
         * answers their uploads. Direct flows wait for the socket to connect, and proxied flows to
         * internet IPv6 addresses wait until exitFamily confirms IPv6 egress, so the handshake
         * begins only once the connection can be made. Other proxied flows start the handshake at
         * once and open the session in the background.
         */
        synchronized void start() throws IOException {
            boolean dns = IpPacket.u16(first.payload, 2) == 53;
            waitingForDirectConnect = directRoute && !dns;
            familyPending = !directRoute && ExitAddressFamily.internetIPv6(first.destination)
                    && IpPacket.u16(first.payload, 2) != 53;
            if (!familyPending && !waitingForDirectConnect) {
                apply(machine.begin(now()));
            }
            if (dns) return;
            // Demand is raised before the session opens and lowered in the opener once no upload
            // is waiting.
            if (!directRoute) demand(requestStarted, networkGeneration, true);
            try {
                readers.execute(() -> {
                    try {
                        if (familyPending) {
                            Node previous = node;
                            boolean ipv4Only = exitFamily.ipv4Only(previous, proxies::open);
                            synchronized (this) {
                                if (stopped || closed.get()) return;
                                // Reset the IPv6 flow when the exit has no IPv6 egress or the node changed.
                                if (previous != node || ipv4Only) {
                                    emit(first.resetTcp());
                                    close();
                                    return;
                                }
                                familyPending = false;
                                apply(machine.begin(now()));
                            }
                        }
                        if (directRoute) {
                            // The destination bytes are turned into a textual address because
                            // Platform.connect takes a host string.
                            Socket opening = platform.connect(InetAddress.getByAddress(first.destination)
                                    .getHostAddress(), IpPacket.u16(first.payload, 2));
                            synchronized (this) {
                                if (stopped || closed.get()) {
                                    opening.close();
                                    return;
                                }
                                direct = opening;
                                // Reads block without a timeout; idleness is handled by tick after
                                // 120 s.
                                direct.setSoTimeout(0);
                                waitingForDirectConnect = false;
                                apply(machine.begin(now()));
                            }
                        } else {
                            // takeInitialUpload lets the opener send the first queued upload
                            // together with the proxy request.
                            ProxySession opened = proxies.openPipelined(node, first.destination,
                                    first.version == 4 ? 1 : 3,
                                    IpPacket.u16(first.payload, 2), false, this::takeInitialUpload);
                            ProcessTrafficMeter.Counter localTraffic = processUsage == null
                                    ? null : processUsage.open(first);
                            synchronized (this) {
                                processTraffic = localTraffic;
                                initialUploadBytes = initialTakenBytes;
                                if (localTraffic != null && initialUploadBytes > 0) {
                                    localTraffic.add(initialUploadBytes, 0);
                                }
                                if (stopped || closed.get()) {
                                    opened.close();
                                    return;
                                }
                                opened.timeout(0);
                                proxy = opened;
                                // Demand stays raised when an upload arrived while opening, since
                                // that request now waits for a reply.
                                if (!requestOutstanding) demand(requestStarted, networkGeneration, false);
                                // The first upload already went out with the proxy request.
                                if (initialUploadBytes > 0) {
                                    queued -= initialUploadBytes;
                                    apply(machine.upstreamConsumed(initialUploadBytes));
                                }
                            }
                        }
                        if (stopped) {
                            close();
                            return;
                        }
                        // Earlier scheduleDrain calls returned because no socket existed; now
                        // queued uploads can be written.
                        scheduleDrain();
                        // Only stream readers and direct sockets fill a reusable buffer;
                        // message-style sessions return their own arrays.
                        byte[] buffer = proxy instanceof ProxySession.StreamReader || direct != null
                                ? new byte[65536] : null;
                        while (!stopped && !closed.get()) {
                            int size;
                            byte[] data;
                            synchronized (this) {
                                // A full window makes the reader wait; receive's notifyAll or the
                                // 1 s timeout wakes it to check again.
                                size = readCapacity();
                                if (size == 0) {
                                    waitForCapacity();
                                    continue;
                                }
                            }
                            long readStarted = collectTiming ? System.nanoTime() : 0;
                            if (proxy != null) {
                                if (proxy instanceof ProxySession.StreamReader reader) {
                                    data = buffer;
                                    // At most the free window is read, and direct reads are
                                    // further capped at 16384 bytes.
                                    size = reader.receiveInto(buffer, 0,
                                            Math.min(buffer.length, size));
                                } else {
                                    data = proxy.receive();
                                    size = data == null ? -1 : data.length;
                                }
                                if (size > 0) {
                                    ProcessTrafficMeter.Counter localTraffic;
                                    synchronized (this) {
                                        // The first reply bytes end the outstanding request and
                                        // the wait for a handshake reply.
                                        requestOutstanding = false;
                                        receivedReply = true;
                                        awaitingHandshake = false;
                                        if (!stopped) businessReceived(size, networkGeneration);
                                    }
                                    localTraffic = processTraffic;
                                    if (localTraffic != null) localTraffic.add(0, size);
                                }
                            } else {
                                data = buffer;
                                size = direct.getInputStream().read(
                                        buffer, 0, Math.min(16_384, size));
                            }
                            synchronized (this) {
                                if (collectTiming) {
                                    proxyReadNs += System.nanoTime() - readStarted;
                                    if (size > 0) {
                                        if (size == 8_192) chunks8192++;
                                        else if (size == 16_384) chunks16384++;
                                        else otherChunks++;
                                    }
                                }
                                if (stopped) return;
                                touched = now();
                                // A negative size is end of stream from the remote side, handed to
                                // the machine as remoteEnd.
                                if (size < 0) {
                                    apply(machine.remoteEnd(now()));
                                    return;
                                }
                                appendRemote(data, size);
                            }
                        }
                    } catch (Exception failure) {
                        // The stage is TCP_OPEN while neither socket exists yet, TCP_READ
                        // afterwards.
                        failed(proxy == null && direct == null ? "TCP_OPEN" : "TCP_READ", failure);
                    }
                });
            } catch (RejectedExecutionException ignored) {
                // With all reader threads busy the flow is failed at once.
                fail();
            }
        }

        /** Hands the first queued upload to the proxy opener so it is sent with the request. */
        private synchronized byte[] takeInitialUpload() {
            // Hands over at most one upload: after initialTakenBytes is set, or when the head
            // action is not an upload, it returns null.
            if (stopped || closed.get() || initialTakenBytes != 0) return null;
            if (queue.peekFirst() instanceof TcpMachine.Upstream upstream) {
                queue.removeFirst();
                initialTakenBytes = upstream.data().length;
                return upstream.data();
            }
            return null;
        }

        /**
         * Called holding the monitor; waitForCapacity releases it during wait so receive can run.
         * With 8192 bytes of window, 20000 bytes are fed as 8192 and then in further pieces as the
         * client acknowledges.
         */
        private void appendRemote(byte[] data, int size) throws IOException, InterruptedException {
            // Feed the data in pieces that fit the client's receive window, waiting for room.
            int offset = 0;
            while (offset < size && !stopped) {
                int capacity = readCapacity();
                if (capacity == 0) {
                    waitForCapacity();
                    continue;
                }
                int part = Math.min(capacity, size - offset);
                apply(machine.remoteData(data, offset, part, now()));
                offset += part;
            }
        }

        /**
         * Must hold the monitor; the one-second bound means a stopped flow is noticed even without
         * a notify.
         */
        private void waitForCapacity() throws InterruptedException {
            long started = collectTiming ? System.nanoTime() : 0;
            try {
                wait(1_000);
            } finally {
                if (collectTiming) capacityWaitNs += System.nanoTime() - started;
            }
        }

        /**
         * When the window is full, a flow tries once to take one of four expansion slots; if the
         * machine cannot expand, the permit is released at once, otherwise it is kept until close.
         */
        private int readCapacity() {
            int capacity = machine.remoteCapacity();
            if (!stopped && capacity == 0 && !downloadExpanded
                    && downloadExpansionSlots.tryAcquire()) {
                if (machine.expandDownloadBuffer()) downloadExpanded = true;
                else downloadExpansionSlots.release();
                capacity = machine.remoteCapacity();
            }
            return capacity;
        }

        synchronized void receive(IpPacket packet) throws IOException {
            if (stopped) return;
            touched = now();
            // Before the handshake begins, client segments are ignored except one with the reset
            // flag, which closes the flow.
            if (familyPending || waitingForDirectConnect) {
                if ((packet.payload[13] & TcpMachine.RST) != 0) close();
                return;
            }
            apply(machine.receive(packet, now()));
            // Wake a reader waiting for receive-window capacity.
            notifyAll();
        }

        /**
         * Packets are emitted immediately and Closed closes the flow; other actions are queued
         * unless a read failure is pending. Uploads update demand and may set awaitingHandshake,
         * and after the loop the queued byte total is checked before a drain is scheduled.
         */
        private void apply(List<TcpMachine.Action> actions) {
            for (TcpMachine.Action action : actions) {
                if (action instanceof TcpMachine.Packet packet) {
                    emit(packet.data());
                } else if (action instanceof TcpMachine.Closed) {
                    close();
                } else if (!readFailurePending) {
                    queue.addLast(action);
                    if (action instanceof TcpMachine.Upstream upstream) {
                        byte[] data = upstream.data();
                        // A new request starts only when none is outstanding; requestStarted is
                        // reset only after a reply or an open session, so the first request keeps
                        // the flow's creation time.
                        if (!requestOutstanding && !directRoute
                                && IpPacket.u16(first.payload, 2) != 53) {
                            if (receivedReply || proxy != null) requestStarted = System.nanoTime();
                            demand(requestStarted, networkGeneration, true);
                        }
                        requestOutstanding = true;
                        queued += data.length;
                        // TLS handshake record carrying a ClientHello
                        if (!receivedReply && data.length >= 6 && data[0] == 0x16
                                && data[1] == 0x03 && data[5] == 1 && !directRoute) {
                            awaitingHandshake = true;
                        }
                    }
                }
            }
            // Uploads of 40000 and 30000 bytes waiting together give 70000, over the limit, and
            // fail the flow.
            if (queued > 65_535) {
                fail();
                return;
            }
            scheduleDrain();
        }

        /**
         * Returns while a non-DNS flow has neither proxy nor direct socket, leaving the queue for
         * start to drain after opening; the draining flag keeps one drain task per flow.
         */
        private void scheduleDrain() {
            if (stopped || readFailurePending || queue.isEmpty()
                    || IpPacket.u16(first.payload, 2) != 53 && proxy == null && direct == null) return;
            if (draining.compareAndSet(false, true)) {
                try {
                    writers.execute(this::drain);
                } catch (RejectedExecutionException ignored) {
                    draining.set(false);
                    fail();
                }
            }
        }

        /**
         * Writes happen outside the monitor, which is taken only to poll and to account. Each
         * write is reported to the machine as consumed only after it completes, and finally clears
         * draining and reschedules under the monitor so actions queued during the last poll are
         * not stranded.
         */
        private void drain() {
            try {
                while (true) {
                    if (stopped || readFailurePending) break;
                    TcpMachine.Action action;
                    synchronized (this) {
                        action = queue.pollFirst();
                        // Coalesce consecutive uploads into one write of at most 64 KiB.
                        if (action instanceof TcpMachine.Upstream head
                                && IpPacket.u16(first.payload, 2) != 53
                                && queue.peekFirst() instanceof TcpMachine.Upstream) {
                            ByteArrayOutputStream coalesced = new ByteArrayOutputStream();
                            coalesced.write(head.data(), 0, head.data().length);
                            while (queue.peekFirst() instanceof TcpMachine.Upstream next
                                    && coalesced.size() + next.data().length <= 65_536) {
                                queue.removeFirst();
                                coalesced.write(next.data(), 0, next.data().length);
                            }
                            action = new TcpMachine.Upstream(coalesced.toByteArray());
                        }
                    }
                    if (action == null) break;
                    if (action instanceof TcpMachine.Upstream uploaded) {
                        if (IpPacket.u16(first.payload, 2) == 53) {
                            consumeDns(uploaded.data());
                        } else if (proxy != null) {
                            proxy.send(uploaded.data(), false);
                            ProcessTrafficMeter.Counter localTraffic = processTraffic;
                            if (localTraffic != null) {
                                localTraffic.add(uploaded.data().length, 0);
                            }
                        } else {
                            // A direct write blocked for 15 s gets its socket closed by
                            // DeadlineIO, which ends the write with an exception.
                            ScheduledFuture<?> timeout = DeadlineIO.closeAfter(direct, 15_000);
                            try {
                                direct.getOutputStream().write(uploaded.data());
                            } finally {
                                timeout.cancel(false);
                            }
                        }
                        synchronized (this) {
                            queued -= uploaded.data().length;
                            apply(machine.upstreamConsumed(uploaded.data().length));
                        }
                    } else if (action instanceof TcpMachine.End) {
                        // The end goes to the proxy as an empty final send or to the direct socket
                        // as a half-close; port 53 flows have no remote, so the machine is told
                        // the remote side ended too.
                        if (proxy != null) {
                            proxy.send(new byte[0], true);
                        } else if (direct != null) {
                            direct.shutdownOutput();
                        } else {
                            synchronized (this) {
                                apply(machine.remoteEnd(now()));
                            }
                        }
                    }
                }
            } catch (Exception failure) {
                failed("TCP_WRITE", failure);
            } finally {
                draining.set(false);
                synchronized (this) {
                    scheduleDrain();
                }
            }
        }

        /**
         * Splits the client stream into length-prefixed DNS messages and resolves each complete
         * one on the dns pool, feeding the answer framed by VlessWire.datagram back as remote
         * data. Buffered bytes 00 1d, 29 bytes, 00 20 and 10 bytes yield one query and keep 12
         * bytes for the next call; lengths under 12 or over 4096 abort.
         */
        private void consumeDns(byte[] input) throws Exception {
            dnsInput.write(input);
            if (dnsInput.size() > 4098) throw new IOException("DNS_TCP_SIZE");
            byte[] bytes = dnsInput.toByteArray();
            int offset = 0;
            while (bytes.length - offset >= 2) {
                int length = IpPacket.u16(bytes, offset);
                if (length > 4096 || length < 12) throw new IOException("DNS_TCP_SIZE");
                if (bytes.length - offset < length + 2) break;
                byte[] message = Arrays.copyOfRange(bytes, offset + 2, offset + 2 + length);
                offset += 2 + length;
                // A full dns pool throws RejectedExecutionException here, which reaches drain's
                // handler and fails the flow with stage TCP_WRITE.
                dns.execute(() -> {
                    byte[] result;
                    try {
                        // The liveness check stops failure reports once this flow has stopped.
                        result = resolve(message, processUsage == null ? null
                                : processUsage.open(first), () -> !stopped);
                    } catch (Exception ignored) {
                        result = DnsMessage.failure(message);
                    }
                    // When not even a failure reply can be built, the flow is failed instead of
                    // left waiting.
                    if (result == null) {
                        fail();
                        return;
                    }
                    try {
                        synchronized (this) {
                            if (!stopped) {
                                apply(machine.remoteData(VlessWire.datagram(result), now()));
                            }
                        }
                    } catch (IOException ignored) {
                        fail();
                    }
                });
            }
            // Keeps only the bytes after the last complete message.
            dnsInput.reset();
            dnsInput.write(bytes, offset, bytes.length - offset);
        }

        /**
         * After 120 s without a segment or read the flow is failed, counting against the node only
         * if a proxied request was still waiting; otherwise the machine's timers advance.
         */
        synchronized void tick() {
            if (stopped) return;
            try {
                if (now() - touched > 120_000) {
                    if (requestOutstanding && !readFailurePending
                            && IpPacket.u16(first.payload, 2) != 53 && !directRoute) {
                        businessFailed(new SocketTimeoutException("PROXY_IDLE_WITH_REQUEST"),
                                networkGeneration, requestStarted);
                    }
                    fail();
                    return;
                }
                apply(machine.tick(now()));
            } catch (IOException ignored) {
                fail();
            }
        }

        /**
         * Before a direct connect the machine has sent nothing, so the client gets a plain reset
         * built from the first packet instead of machine.abort.
         */
        synchronized void fail() {
            if (stopped) return;
            try {
                if (waitingForDirectConnect) emit(first.resetTcp());
                else apply(machine.abort());
            } catch (IOException ignored) {
            }
            close();
        }

        /**
         * Proxied non-DNS failures are counted and reported. A TCP_READ failure, except while
         * waiting for a direct connect, clears the queue, wakes waiters, tells the machine the
         * remote failed and closes the sockets, leaving the rest to the machine; every other stage
         * fails the flow at once.
         */
        private synchronized void failed(String stage, Exception failure) {
            if (stopped || closed.get() || readFailurePending) return;
            if (IpPacket.u16(first.payload, 2) != 53 && !directRoute) {
                proxyOpenFailures.incrementAndGet();
                // A read failure with no request outstanding does not count against the node.
                boolean streamedReadEnd = stage.equals("TCP_READ") && !requestOutstanding;
                if (!streamedReadEnd) {
                    businessFailed(failure, networkGeneration, requestStarted);
                }
            }
            transferFailed(flowId, stage, failure);
            if (stage.equals("TCP_READ") && !waitingForDirectConnect) {
                readFailurePending = true;
                queue.clear();
                queued = 0;
                notifyAll();
                try {
                    apply(machine.remoteFailure(now()));
                } catch (IOException remoteCloseFailure) {
                    fail();
                }
                if (proxy != null) proxy.close();
                if (direct != null) {
                    try {
                        direct.close();
                    } catch (IOException ignored) {
                        // The active reader is being torn down.
                    }
                }
                return;
            }
            fail();
        }

        /**
         * Runs once under the monitor: lowers demand, releases the expansion slot, reports metrics
         * to both observers, unregisters only this flow, wakes waiters and closes the sockets; the
         * reader loop then sees stopped and exits.
         */
        @Override public synchronized void close() {
            if (stopped) return;
            stopped = true;
            if (!directRoute && IpPacket.u16(first.payload, 2) != 53) {
                demand(requestStarted, networkGeneration, false);
            }
            machine.discard();
            // Return the download expansion slot.
            if (downloadExpanded) {
                downloadExpanded = false;
                downloadExpansionSlots.release();
            }
            Consumer<TcpMachine.Metrics> observer = transferObserver;
            if (observer != null) observer.accept(machine.metrics());
            Consumer<TransferSample> timingObserver = flowObserver;
            if (timingObserver != null) timingObserver.accept(new TransferSample(flowId,
                    IpPacket.u16(first.payload, 0), machine.metrics(), new TransferTiming(
                    proxyReadNs, capacityWaitNs, chunks8192, chunks16384, otherChunks,
                    initialUploadBytes)));
            // Removing with the value keeps a newer flow under the same key registered.
            tcp.remove(id, this);
            queue.clear();
            notifyAll();
            if (proxy != null) proxy.close();
            if (direct != null) {
                try {
                    direct.close();
                } catch (IOException ignored) {
                    // Cleanup failure cannot be reported back to the packet sender.
                }
            }
        }
    }

    /**
     * One local UDP socket's traffic on one route: send queues up to 16 datagrams, drain writes
     * them to the proxied UdpSession or direct socket, and the reader loop in start relays replies
     * as UDP packets from the replying address. The flow closes after 30 s without traffic or on
     * any failure.
     */
    private final class UdpFlow implements Closeable {
        private final String id;
        private final IpPacket first;
        private final boolean directRoute;
        /**
         * Node captured at creation; the IPv6 check compares it with the current node before
         * sending an unreachable reply.
         */
        private final Node routeNode;
        /**
         * Holds at most 16 datagrams; send drops the rest and counts them.
         */
        private final BlockingQueue<UdpSession.Datagram> queue = new ArrayBlockingQueue<>(16);
        private final AtomicBoolean draining = new AtomicBoolean();
        private volatile UdpSession proxy;
        private volatile DatagramSocket direct;
        private volatile long touched = now();
        private volatile boolean stopped;
        private boolean requestOutstanding;
        private long requestStarted = System.nanoTime();
        /**
         * Direct network id from Platform.directUdpNetwork, passed to datagramAssociation; 0 for
         * proxied flows.
         */
        private final long network;
        private ProcessTrafficMeter.Counter processTraffic;
        private final long networkGeneration = platform.networkGeneration();

        UdpFlow(String id, IpPacket first, boolean directRoute, Node routeNode, long network) {
            this.id = id;
            this.first = first;
            this.directRoute = directRoute;
            this.routeNode = routeNode;
            this.network = network;
        }

        void start() {
            try {
                readers.execute(() -> {
                    try {
                        if (stopped) return;
                        // A proxied IPv6 destination on an IPv4-only exit is refused, and the
                        // unreachable reply is sent only if this flow still belongs to the current
                        // node.
                        if (!directRoute && ExitAddressFamily.internetIPv6(first.destination)
                                && IpPacket.u16(first.payload, 2) != 53
                                && exitFamily.ipv4Only(routeNode, proxies::open)) {
                            if (!stopped && !closed.get() && routeNode == node) {
                                emit(first.unreachableUdp());
                            }
                            close();
                            return;
                        }
                        if (directRoute) {
                            DatagramSocket opened = platform.datagramAssociation(
                                    InetAddress.getByAddress(first.destination).getHostAddress(),
                                    IpPacket.u16(first.payload, 2), network);
                            synchronized (this) {
                                if (stopped) {
                                    opened.close();
                                    return;
                                }
                                direct = opened;
                            }
                            // The one-second timeout lets the loop check expire regularly between
                            // direct replies.
                            opened.setSoTimeout(1_000);
                        } else {
                            UdpSession opened = proxies.openUdp(routeNode,
                                    new UdpAddress(first.destination, first.version == 4 ? 1 : 3,
                                            IpPacket.u16(first.payload, 2)));
                            synchronized (this) {
                                if (stopped) {
                                    opened.close();
                                    return;
                                }
                                proxy = opened;
                            }
                            // Proxied reads block without a timeout, so an idle proxied flow is
                            // closed only by tick's expire.
                            opened.timeout(0);
                            if (processUsage != null) processTraffic = processUsage.open(first);
                        }
                        // Sends datagrams queued before the socket existed.
                        drain();
                        // 65507 bytes is the largest IPv4 UDP payload, so one receive always holds
                        // a whole datagram.
                        byte[] buffer = directRoute ? new byte[65_507] : null;
                        while (!stopped) {
                            UdpSession.Datagram datagram;
                            try {
                                if (proxy != null) {
                                    datagram = proxy.receiveFrom();
                                } else {
                                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                                    direct.receive(packet);
                                    datagram = new UdpSession.Datagram(Arrays.copyOf(buffer, packet.getLength()),
                                            UdpAddress.from(packet.getAddress(), packet.getPort()));
                                }
                            } catch (SocketTimeoutException ignored) {
                                // A read timeout closes the flow only after 30 s idle and
                                // otherwise keeps reading.
                                if (expire()) return;
                                continue;
                            }
                            // A null datagram ends the loop and the finally block closes the flow.
                            if (datagram == null) break;
                            // Drop replies from domain-name addresses or from another IP family.
                            if (datagram.address().type == 2
                                    || datagram.address().bytes().length != first.source.length) {
                                dropped.incrementAndGet();
                                continue;
                            }
                            synchronized (this) {
                                if (stopped) return;
                                touched = now();
                                if (proxy != null) {
                                    requestOutstanding = false;
                                    businessReceived(datagram.payload().length, networkGeneration);
                                    ProcessTrafficMeter.Counter localTraffic = processTraffic;
                                    if (localTraffic != null) {
                                        localTraffic.add(0, datagram.payload().length);
                                    }
                                }
                                // The reply's source is the address that sent it, so replies from
                                // other peers reach the client with their own address and port.
                                emit(first.udpReply(datagram.payload(), datagram.address().bytes(),
                                        datagram.address().port));
                            }
                        }
                    } catch (Exception failure) {
                        failed(failure);
                    } finally {
                        close();
                    }
                });
            } catch (RejectedExecutionException ignored) {
                close();
            }
        }

        /**
         * A full queue or a stopped flow drops the datagram. Demand and requestStarted are set
         * only when no request is outstanding, so a burst counts as one request from its first
         * datagram.
         */
        synchronized void send(UdpSession.Datagram datagram) {
            if (stopped || !queue.offer(datagram)) {
                dropped.incrementAndGet();
                return;
            }
            if (!requestOutstanding) {
                requestStarted = System.nanoTime();
                if (!directRoute) demand(requestStarted, networkGeneration, true);
            }
            requestOutstanding = true;
            touched = now();
            drain();
        }

        /**
         * Returns while no socket exists, leaving the queue for start; the finally block runs
         * drain again if datagrams arrived after the last poll.
         */
        void drain() {
            if (stopped || proxy == null && direct == null
                    || !draining.compareAndSet(false, true)) return;
            try {
                writers.execute(() -> {
                    try {
                        while (!stopped) {
                            UdpSession.Datagram datagram = queue.poll();
                            if (datagram == null) break;
                            if (proxy != null) {
                                proxy.sendTo(datagram.payload(), datagram.address());
                                ProcessTrafficMeter.Counter localTraffic = processTraffic;
                                if (localTraffic != null) {
                                    localTraffic.add(datagram.payload().length, 0);
                                }
                            } else {
                                direct.send(new DatagramPacket(datagram.payload(),
                                        datagram.payload().length,
                                        datagram.address().socketAddress()));
                            }
                        }
                    } catch (Exception failure) {
                        failed(failure);
                    } finally {
                        draining.set(false);
                        if (!queue.isEmpty()) drain();
                    }
                });
            } catch (RejectedExecutionException ignored) {
                draining.set(false);
                close();
            }
        }

        /**
         * Counts against the node only for proxied flows with a request waiting, then closes.
         */
        private synchronized void failed(Exception failure) {
            if (!stopped && !directRoute && requestOutstanding) {
                businessFailed(failure, networkGeneration, requestStarted);
            }
            close();
        }

        /**
         * Called from the reader's finally as well as from failures and expiry; removing with the
         * value keeps a newer flow under the same key.
         */
        @Override public synchronized void close() {
            stopped = true;
            if (!directRoute) demand(requestStarted, networkGeneration, false);
            udp.remove(id, this);
            if (proxy != null) proxy.close();
            if (direct != null) direct.close();
            queue.clear();
        }

        /**
         * With touched 1000, now 31000 keeps the flow and 31001 closes it, since only more than
         * 30000 ms idle expires.
         */
        synchronized boolean expire() {
            if (now() - touched <= 30_000) return false;
            close();
            return true;
        }
    }
}
