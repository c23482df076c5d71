/*
 * The VPN service and the packet engine's platform. GuardStore drives it by intents only: CONNECT,
 * RESTORE, RESUME, UPDATE, STOP and STOP_LOGOUT, besides the system's always-on start and
 * onRevoke. It reads the stored vpn-plan, establishes the TUN, runs PacketEngine over it and
 * reports every phase to the shared NativeEngine. Its own sockets are protected and bound to the
 * physical network, and proxy hosts resolve there, so nothing of its own loops into the TUN.
 * Proxied failures and waiting requests start reviews on ConnectionHealthPolicy's timing that
 * probe the current node; once a switch is allowed, recovery refreshes the catalogue over the
 * physical network and races the nodes the reconnect option allows (ConnectionPolicy,
 * RecoveryBackoff, RecoveryRace) while the TUN stays up. With none left it waits for a manual
 * resume. Every state change runs on one worker thread; run tokens retire work that a later start,
 * stop or revoke has overtaken, so nothing reconnects after a stop.
 */
package com.evlebex.nativeandroid;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.evlebex.nativeandroid.data.ControlAPI;
import com.evlebex.nativeandroid.data.DirectNodeProbe;
import com.evlebex.nativeandroid.data.GeoRepository;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.data.VpnPlan;
import com.evlebex.nativeandroid.domain.ClientFailure;
import com.evlebex.nativeandroid.domain.ConnectionHealthPolicy;
import com.evlebex.nativeandroid.domain.ConnectionPolicy;
import com.evlebex.nativeandroid.domain.ConnectionPolicy.Phase;
import com.evlebex.nativeandroid.domain.GeoRules;
import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.domain.RecoveryBackoff;
import com.evlebex.nativeandroid.domain.RecoveryRace;
import com.evlebex.nativeandroid.engine.NativeEngine;
import com.evlebex.nativeandroid.engine.NativeEngine.Event;
import com.evlebex.nativeandroid.engine.PacketEngine;
import com.evlebex.nativeandroid.engine.ProxyFactory;
import com.evlebex.nativeandroid.usage.ProcessUsageStore;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class GuardVpnService extends VpnService implements PacketEngine.Platform {
    private static final String ACTIONS = "com.evlebex.nativeandroid.";
    /** The manifest's systemExempted type (API 34). */
    private static final int FOREGROUND_TYPE = ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
    private static final long CATALOGUE_BUDGET_MS = 10_000;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final ExecutorService races = Executors.newCachedThreadPool();
    private final RecoveryBackoff backoff = new RecoveryBackoff(SystemClock::elapsedRealtime);
    private final ConnectionPolicy policy = new ConnectionPolicy();
    /** Bumped by every start, stop and revoke; work begun under an older value gives up. */
    private final AtomicLong run = new AtomicLong();
    private GuardApplication app;
    private GuardStore store;
    private NativeEngine engine;
    private SecureVault vault;
    private DirectNodeProbe probe;
    private ConnectivityManager connectivity;
    private volatile long generation;
    private volatile int lastStart;
    private volatile PacketEngine packets;
    // Worker-confined.
    private VpnPlan plan;
    private Node node;
    private GeoRules rules;
    private ParcelFileDescriptor tun;
    private FileChannel input;
    private FileOutputStream output;
    private ProcessUsageStore usage;
    private ConnectivityManager.NetworkCallback networks;
    /** One degradation at a time: when it began and the proxied read count then; guarded by health. */
    private final Object health = new Object();
    private boolean degraded;
    private long degradedAt, readsAt;

    @Override public void onCreate() {
        super.onCreate();
        app = (GuardApplication) getApplication();
        store = app.store();
        engine = store.engine;
        vault = new SecureVault(this);
        probe = new DirectNodeProbe(this);
        connectivity = getSystemService(ConnectivityManager.class);
    }

    /**
     * Anything but the store's own actions (the system's always-on start, or a null intent after a
     * restart) restores from the stored plan. Started actions go foreground before anything else.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStart = startId;
        String action = intent == null || intent.getAction() == null || !intent.getAction().startsWith(ACTIONS)
                ? "RESTORE" : intent.getAction().substring(ACTIONS.length());
        if (action.equals("UPDATE")) {
            worker.execute(() -> update(startId));
            return START_NOT_STICKY;
        }
        long token = run.incrementAndGet();
        if (action.startsWith("STOP")) {
            // STOP_LOGOUT: the store deleted the plan first, so no later start can bring it back.
            worker.execute(() -> stop(token, Phase.DISCONNECTED, Event.STOPPED, null));
        } else {
            foreground();
            worker.execute(() -> {
                if (action.equals("RESUME") && packets != null) recover(token, true); else begin(token);
            });
        }
        return START_NOT_STICKY;
    }

    @Override public void onRevoke() {
        long token = run.incrementAndGet();
        worker.execute(() -> {
            store.rememberVpnRequest(false);
            stop(token, Phase.FAILED, Event.PERMISSION_REVOKED, null);
        });
    }

    @Override public void onDestroy() {
        run.incrementAndGet();
        worker.execute(() -> { if (tun != null) { close(); engine.state(Phase.DISCONNECTED, null, Event.STOPPED); } });
        worker.shutdown();
        races.shutdownNow();
        super.onDestroy();
    }

    private void foreground() {
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("vpn", "VPN 守护", NotificationManager.IMPORTANCE_LOW));
        Intent launch = getPackageManager().getLeanbackLaunchIntentForPackage(getPackageName());
        if (launch == null) launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        Notification notification = new Notification.Builder(this, "vpn").setSmallIcon(R.drawable.dog_icon)
                .setContentTitle("老狗 TV").setContentText("VPN 守护运行中").setOngoing(true)
                .setContentIntent(launch == null ? null : PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE))
                .build();
        if (Build.VERSION.SDK_INT >= 29) ServiceCompat.startForeground(this, 1, notification, FOREGROUND_TYPE);
        else startForeground(1, notification);
    }

    /** Connects the plan's node; while a tunnel runs it keeps the TUN and swaps the engine. */
    private void begin(long token) {
        try {
            String stored = vault.read("vpn-plan");
            if (stored == null) {
                // Nothing to carry (signed out): an always-on start ends quietly.
                stop(token, Phase.DISCONNECTED, Event.STOPPED, null);
                return;
            }
            plan = VpnPlan.parse(stored);
            Node target = plan.selectedNode();
            if (target == null) throw new IOException("VPN_NODE_MISSING");
            policy.reconnect = plan.reconnect;
            engine.state(Phase.CONNECTING, target.id, Event.CONNECTING);
            GeoRepository.Receipt geo = plan.mode == ConnectionPolicy.Mode.RULES ? store.geoRepository.reusable() : null;
            if (plan.mode == ConnectionPolicy.Mode.RULES && geo == null) throw new IOException("GEO_RULES_MISSING");
            rules = geo == null ? null : geo.rules;
            PacketEngine.verifyOrigin(target, this, app.transportTrust(), ConnectionHealthPolicy.PROBE_MILLIS, null);
            if (token != run.get()) return;
            if (tun == null) establish();
            carry(target);
            backoff.connected(target);
            engine.state(Phase.CONNECTED, target.id, Event.CONNECTED);
            store.rememberVpnRequest(true);
        } catch (Exception failure) {
            if (token == run.get()) stop(token, Phase.FAILED, Event.FAILED, failure);
        }
    }

    private void establish() throws IOException {
        // The DNS address lies inside the TUN routes; PacketEngine answers whatever asks port 53.
        ParcelFileDescriptor fd = new Builder().setSession("老狗 TV").setMtu(PacketEngine.TUN_MTU).setBlocking(true)
                .addAddress("172.19.0.1", 30).addAddress("fdfe:dcba:9876::1", 126)
                .addRoute("0.0.0.0", 0).addRoute("::", 0).addDnsServer("172.19.0.2").establish();
        if (fd == null) throw new IOException("VPN_PERMISSION");
        tun = fd;
        FileChannel from = input = new FileInputStream(fd.getFileDescriptor()).getChannel();
        output = new FileOutputStream(fd.getFileDescriptor());
        Thread reader = new Thread(() -> pump(from), "guard-tun");
        reader.setDaemon(true);
        reader.start();
        usage = app.processUsage();
        // A lost physical network starts a new generation, so flows of the old one stop reporting.
        networks = new ConnectivityManager.NetworkCallback() {
            @Override public void onLost(Network network) { generation++; engine.record(Event.NETWORK_CHANGED); }
        };
        connectivity.registerNetworkCallback(new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), networks);
        if (Build.VERSION.SDK_INT >= 29) {
            engine.systemVpn(ServiceCompat.alwaysOn(this), ServiceCompat.lockdownEnabled(this));
        }
    }

    /** The TUN read loop; closing the channel ends it. */
    private void pump(FileChannel from) {
        ByteBuffer buffer = ByteBuffer.allocate(PacketEngine.TUN_MTU);
        try {
            while (true) {
                buffer.clear();
                int length = from.read(buffer);
                if (length < 0) return;
                PacketEngine current = packets;
                if (length > 0 && current != null) current.accept(Arrays.copyOf(buffer.array(), length));
            }
        } catch (IOException closed) {
            // The tunnel was closed.
        }
    }

    /** Runs a new engine for target over the TUN and retires the previous one. */
    private void carry(Node target) {
        FileOutputStream out = output;
        PacketEngine previous = packets, next = new PacketEngine(target, this, rules, packet -> {
            synchronized (out) { try { out.write(packet); } catch (IOException closed) { } }
        }, app.transportTrust());
        next.observeBusiness(null, (startedAt, network) -> degraded(startedAt),
                (startedAt, network, active) -> { if (active) degraded(startedAt); });
        if (usage != null) next.observeProcessUsage(usage);
        synchronized (health) { degraded = false; }
        node = target;
        packets = next;
        if (previous != null) previous.close();
    }

    /**
     * A proxied failure, or a request that starts waiting, opens a degradation unless one is open;
     * its first review comes when ConnectionHealthPolicy says. Called from engine threads.
     */
    private void degraded(long startedAt) {
        PacketEngine current = packets;
        synchronized (health) {
            if (degraded || current == null) return;
            degraded = true;
            degradedAt = startedAt;
            readsAt = current.proxyReadSnapshot();
        }
        long token = run.get();
        try {
            worker.schedule(() -> review(token), ConnectionHealthPolicy.firstReviewDelayNanos(startedAt,
                    System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (RejectedExecutionException stopped) {
            // The service is going away.
        }
    }

    /**
     * Reads since the degradation began clear it; otherwise the current node is probed. A failure
     * that live traffic contradicts, or that is not the node's fault, clears it too; a path or
     * authentication failure means RECOVERING, and once a switch is allowed, recovery.
     */
    private void review(long token) {
        PacketEngine current = packets;
        long since, reads;
        synchronized (health) {
            if (!degraded || token != run.get() || current == null) return;
            since = degradedAt;
            reads = readsAt;
        }
        if (current.proxyReadSnapshot() == reads) try {
            current.healthOnCurrentSession(node, ConnectionHealthPolicy.PROBE_MILLIS, new AtomicBoolean());
        } catch (Exception failure) {
            if (token != run.get()) return;
            ClientFailure.Kind kind = ClientFailure.classify(failure, physicalReady(), false);
            boolean physical = kind == ClientFailure.Kind.PHYSICAL_NETWORK;
            if (physical || ClientFailure.penalize(kind) && !current.liveProxyDuringFailure(kind, System.nanoTime())) {
                if (engine.phase() == Phase.CONNECTED) engine.state(Phase.RECOVERING, node.id, Event.RECOVERING, kind.name());
                long now = System.nanoTime();
                // Waiting for a manual resume, only a later failure probes again: the node may
                // come back. Without a physical network no node is to blame: wait for one,
                // probing every 3 s.
                if (engine.manualResumeRequired()) synchronized (health) { degraded = false; }
                else if (!physical && ConnectionHealthPolicy.maySwitch(since, now)) recover(token, false);
                else worker.schedule(() -> review(token), physical ? TimeUnit.SECONDS.toNanos(3)
                        : ConnectionHealthPolicy.nextReviewDelayNanos(since, now), TimeUnit.NANOSECONDS);
                return;
            }
        }
        synchronized (health) { degraded = false; }
        backoff.stable(node);
        if (engine.phase() == Phase.RECOVERING) engine.state(Phase.CONNECTED, node.id, Event.RECOVERED);
    }

    /**
     * Races the nodes in the reconnect scope, in RecoveryBackoff's rounds of at most six (or all by
     * latency for LOWEST_LATENCY), until one answers a health probe. A manual resume ignores the
     * backoff windows and, with reconnect OFF, retries the current node. When nothing answers it
     * waits for a manual resume.
     */
    private void recover(long token, boolean manual) {
        Node previous = node;
        if (engine.phase() != Phase.RECOVERING) engine.state(Phase.RECOVERING, previous.id, Event.RECOVERING);
        if (manual) engine.manualResumeRequired(false);
        if (!refreshCatalogue(token)) return;
        List<Node> scope = policy.probeCandidates(previous, plan.nodes, true,
                candidate -> ProxyFactory.unsupported(candidate) == null && (manual || backoff.ready(candidate)));
        if (manual && scope.isEmpty()) scope = List.of(previous);
        boolean lowest = policy.reconnect == ConnectionPolicy.Reconnect.LOWEST_LATENCY;
        BooleanSupplier cancelled = () -> token != run.get();
        Set<String> tried = new HashSet<>();
        Node winner = null;
        try {
            while (winner == null && !cancelled.getAsBoolean()) {
                List<Node> batch = new ArrayList<>(backoff.batchOrder(scope, previous));
                batch.removeIf(candidate -> tried.contains(candidate.endpointKey()));
                if (batch.isEmpty()) break;
                List<Node> round = lowest ? batch : batch.subList(0, Math.min(6, batch.size()));
                winner = lowest ? RecoveryRace.lowestLatency(round, races, this::attempt, backoff::failed, cancelled)
                        : RecoveryRace.select(round, races, this::attempt, backoff::failed, cancelled);
                backoff.rememberRound(round);
                for (Node candidate : round) tried.add(candidate.endpointKey());
            }
        } catch (Exception failure) {
            winner = null;
        }
        if (cancelled.getAsBoolean()) return;
        synchronized (health) { degraded = false; }
        if (winner == null) {
            engine.manualResumeRequired(true);
            return;
        }
        if (winner.id.equals(previous.id) || previous.sameTransport(winner)) {
            packets.updateNode(winner);
            node = winner;
        } else {
            carry(winner);
        }
        backoff.connected(winner);
        engine.state(Phase.CONNECTED, winner.id, Event.RECOVERED);
    }

    private RecoveryRace.Attempt attempt(Node candidate) {
        return new RecoveryRace.Attempt() {
            @Override public void run() throws Exception {
                PacketEngine.health(candidate, GuardVpnService.this, app.transportTrust(), ConnectionHealthPolicy.PROBE_MILLIS);
            }
            @Override public void close() { }
        };
    }

    /**
     * Fetches the catalogue over the physical network, as GuardStore's sync does through the TUN,
     * and hands it to the store. Other failures keep the saved catalogue; an expired session goes
     * to the store, which stops the tunnel, and recovery ends (returns false).
     */
    private boolean refreshCatalogue(long token) {
        long epoch = store.sessionEpoch();
        try {
            Network network = probe.path().network();
            ControlAPI api = app.recoveryApi(vault, uri -> (HttpsURLConnection) network.openConnection(uri.toURL()));
            String baseline = vault.read("vpn-plan");
            ControlAPI.Catalogue catalogue = api.catalogue(CATALOGUE_BUDGET_MS);
            long savedAt = System.currentTimeMillis();
            String refreshed = vault.update("vpn-plan", existing -> {
                if (token != run.get() || epoch != store.sessionEpoch() || !api.hasSession()
                        || !Objects.equals(existing, baseline)) throw new CancellationException();
                String updated = VpnPlan.refresh(existing, catalogue.profile(), catalogue.nodes());
                vault.write("snapshot", new JSONObject().put("bootstrap", catalogue.bootstrap())
                        .put("profile", catalogue.profile()).put("savedAt", savedAt).toString());
                return updated;
            }, () -> store.cataloguePublished(catalogue, epoch));
            store.catalogueFromService(catalogue, epoch, savedAt);
            if (refreshed != null) {
                plan = VpnPlan.parse(refreshed);
                policy.reconnect = plan.reconnect;
            }
        } catch (ControlAPI.ApiFailure failure) {
            if (failure.code.equals("SESSION_EXPIRED")) {
                store.sessionExpiredFromService(epoch, failure);
                return false;
            }
        } catch (Exception unavailable) {
            // The saved catalogue stays in use.
        }
        return token == run.get();
    }

    /** The store rewrote the plan after a sync: the carried node follows it, or recovery starts. */
    private void update(int startId) {
        if (packets == null) {
            if (startId == lastStart) stopSelf(startId);
            return;
        }
        try {
            String stored = vault.read("vpn-plan");
            if (stored == null) return;
            plan = VpnPlan.parse(stored);
        } catch (Exception unreadable) {
            return;
        }
        policy.reconnect = plan.reconnect;
        for (Node candidate : plan.nodes) {
            if (candidate.id.equals(node.id)) {
                packets.updateNode(candidate);
                node = candidate;
                return;
            }
        }
        recover(run.get(), false);
    }

    /** Tears the tunnel down and reports phase; the last start's stop also ends the service. */
    private void stop(long token, Phase phase, Event event, Exception failure) {
        if (tun != null && failure == null) {
            engine.state(Phase.DISCONNECTING, node == null ? null : node.id, Event.STOPPING);
        }
        close();
        engine.state(phase, null, event, failure == null ? null : code(failure));
        if (failure != null) {
            store.rememberVpnRequest(false);
            store.runtimeError(message(failure));
        }
        if (token == run.get()) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf(lastStart);
        }
    }

    private void close() {
        PacketEngine current = packets;
        packets = null;
        if (current != null) current.close();
        if (networks != null) connectivity.unregisterNetworkCallback(networks);
        networks = null;
        if (tun != null) {
            try { input.close(); tun.close(); } catch (IOException ignored) { }
        }
        tun = null;
        if (usage != null) usage.flushAsync();
        usage = null;
        node = null;
        synchronized (health) { degraded = false; }
    }

    private static String code(Exception failure) {
        Throwable root = failure;
        for (int depth = 0; depth < 8 && root.getCause() != null; depth++) root = root.getCause();
        return root.getMessage() != null && root.getMessage().matches("[A-Z0-9_]{1,48}")
                ? root.getMessage() : root.getClass().getSimpleName();
    }

    private String message(Exception failure) {
        return switch (ClientFailure.classify(failure, physicalReady(), false)) {
            case PHYSICAL_NETWORK -> "没有可用的网络，VPN 未能连接。";
            case AUTHENTICATION -> "线路认证失败，请同步线路后重试。";
            case LOCAL_RUNTIME -> "系统未能建立 VPN，请回到 App 后重试。";
            default -> "所选线路暂时无法连接，请稍后重试或更换线路。";
        };
    }

    private boolean physicalReady() {
        try { probe.path(); return true; } catch (IOException none) { return false; }
    }

    @Override public long networkGeneration() { return generation; }

    /** Proxy servers and direct destinations, dialled on the physical network outside the TUN. */
    @Override public Socket connect(String host, int port) throws Exception {
        return connect(host, port, TimeUnit.MILLISECONDS.toNanos(openTimeoutMillis()));
    }

    @Override public Socket connect(String host, int port, long remainingNs) throws Exception {
        long deadline = System.nanoTime() + remainingNs;
        IOException last = null;
        for (InetAddress address : resolve(host, remainingNs)) {
            int left = (int) TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
            if (left <= 0) break;
            Socket socket = new Socket(Proxy.NO_PROXY);
            try {
                // Binding first also creates the socket's descriptor, which protect needs.
                probe.path(address).network().bindSocket(socket);
                if (!protect(socket)) throw new IOException("VPN_PROTECT");
                socket.connect(new InetSocketAddress(address, port), left);
                return socket;
            } catch (IOException failure) {
                socket.close();
                if ("VPN_PROTECT".equals(failure.getMessage())) throw failure;
                last = failure;
            }
        }
        throw last != null ? last : new SocketTimeoutException("VPN_CONNECT");
    }

    /** Connected, as domestic DNS sends without an address. */
    @Override public DatagramSocket datagram(String host, int port) throws Exception {
        InetAddress address = resolve(host, TimeUnit.MILLISECONDS.toNanos(openTimeoutMillis())).get(0);
        DatagramSocket socket = new DatagramSocket(null);
        try {
            probe.path(address).network().bindSocket(socket);
            if (!protect(socket)) throw new IOException("VPN_PROTECT");
            socket.connect(address, port);
            return socket;
        } catch (IOException | RuntimeException failure) {
            socket.close();
            throw failure;
        }
    }

    private List<InetAddress> resolve(String host, long remainingNs) throws Exception {
        return probe.resolve(probe.path().network(), host, (int) Math.min(5_000, TimeUnit.NANOSECONDS.toMillis(remainingNs)));
    }
}
