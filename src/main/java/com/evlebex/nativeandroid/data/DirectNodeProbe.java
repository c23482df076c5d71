/*
 * Finds a physical network (Wi-Fi, cellular or Ethernet, never a VPN) for reaching a node
 * directly, then measures round-trip latency to the node over it. path picks the network and notes
 * whether another VPN or HTTP proxy is present. measure then resolves the node's host on that
 * network and times either a TCP connect for vless nodes or a QUIC initial exchange for others. It
 * tries each address within one shared three-second budget. DNS uses DnsResolver on API 29 and
 * later, and a small bounded thread pool on older releases.
 */
package com.evlebex.nativeandroid.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Build;
import android.os.CancellationSignal;

import com.evlebex.nativeandroid.domain.Node;
import com.evlebex.nativeandroid.engine.QuicPing;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DirectNodeProbe {
    /**
     * Legacy lookups run on at most four threads with no queue, so a fifth concurrent lookup is
     * rejected instead of waiting. Idle threads end after 10 seconds, leaving no thread while
     * unused.
     */
    private static final ExecutorService LEGACY_DNS = new ThreadPoolExecutor(0, 4, 10,
            TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> new Thread(runnable,
            "guard-dns-legacy"));

    /**
     * otherProxyDetected covers every network inspected, including ones that were not chosen.
     */
    public record Path(Network network, boolean otherProxyDetected) {}

    private final Context context;

    public DirectNodeProbe(Context context) {
        // Holding the application context means a long-lived probe does not retain an Activity.
        this.context = context.getApplicationContext();
    }

    public Path path() throws IOException {
        // Without an endpoint no routes are examined, so the choice rests on the score alone.
        return path(null);
    }

    public Path path(InetAddress endpoint) throws IOException {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The active network is passed as preferred and gets the largest score bonus.
        return choosePath(manager, manager.getActiveNetwork(), endpoint);
    }

    private Path choosePath(ConnectivityManager manager, Network preferred,
                            InetAddress endpoint) throws IOException {
        Network chosen = null;
        int score = Integer.MIN_VALUE, matchedPrefix = -2;
        boolean proxyDetected = false;
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities == null) continue;
            // A foreign VPN or a system HTTP proxy counts as another proxy on the device.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && (Build.VERSION.SDK_INT < 30
                    || capabilities.getOwnerUid() != context.getApplicationInfo().uid)) {
                proxyDetected = true;
            }
            LinkProperties linkProperties = manager.getLinkProperties(candidate);
            if (linkProperties != null && linkProperties.getHttpProxy() != null) {
                proxyDetected = true;
            }
            // Proxy detection runs before this filter, so VPN and restricted networks still set
            // proxyDetected even though they can never be chosen.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                    || !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(
                            NetworkCapabilities.TRANSPORT_ETHERNET))) continue;

            // Each weight outranks the sum of all smaller ones: active beats validated, which
            // beats not-suspended, which beats transport. For example, a validated, not-suspended
            // active Wi-Fi scores 10000+1000+100+8 = 11108, while a validated, not-suspended,
            // inactive Ethernet scores 1000+100+10 = 1110.
            int candidateScore = (candidate.equals(preferred) ? 10000 : 0)
                    + (capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? 1000 : 0)
                    + (capabilities.hasCapability(
                            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) ? 100 : 0)
                    + (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? 10
                    : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? 8 : 0);
            // -1 means no route matched the endpoint. It stays above the initial matchedPrefix of
            // -2, so a network with no match still compares properly.
            int candidatePrefix = -1;
            boolean ambiguous = false;
            if (endpoint != null && linkProperties != null) {
                // Longest matching route wins; skip the network if that route is not unicast.
                for (var route : linkProperties.getRoutes()) {
                    if (!route.matches(endpoint)) continue;
                    int prefix = route.getDestination().getPrefixLength();
                    if (prefix < candidatePrefix) continue;
                    boolean notUnicast = Build.VERSION.SDK_INT >= 33
                            && route.getType() != RouteInfo.RTN_UNICAST;
                    // At an equal prefix, any unicast route clears the ambiguity. A longer prefix
                    // resets it to that route's own type. Before API 33 notUnicast is always
                    // false, so no network is skipped.
                    if (prefix == candidatePrefix) ambiguous = ambiguous && notUnicast;
                    else ambiguous = notUnicast;
                    candidatePrefix = prefix;
                }
                if (ambiguous) continue;
            }
            // Route specificity ranks before score: a network with a /24 route to the endpoint
            // beats one with only a /0 default route, even if the latter is active. Equal prefixes
            // go to the higher score, and an equal score keeps the network seen first.
            if (chosen == null || candidatePrefix > matchedPrefix || candidatePrefix == matchedPrefix
                    && candidateScore > score) {
                chosen = candidate; score = candidateScore; matchedPrefix = candidatePrefix;
            }
        }
        if (chosen == null) throw new IOException("DIRECT_PATH_UNAVAILABLE");
        return new Path(chosen, proxyDetected);
    }

    public double measure(Node node, Path path) throws Exception {
        // Notice nodes are rejected outright and never probed.
        if (node.notice()) throw new IllegalArgumentException("DIRECT_NOTICE");
        List<InetAddress> addresses = resolve(path.network, node.host);
        // One deadline covers all addresses, so later addresses get only the time that earlier
        // attempts left.
        long deadline = System.nanoTime() + 3_000_000_000L;
        for (InetAddress endpoint : addresses) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            int timeout = (int)((deadline - System.nanoTime()) / 1_000_000);
            if (timeout <= 0) break;
            try {
                if (node.protocol.equals("vless")) {
                    try (Socket socket = new Socket(Proxy.NO_PROXY)) {
                        path.network.bindSocket(socket);
                        long started = System.nanoTime();
                        socket.connect(new InetSocketAddress(endpoint, node.port), timeout);
                        // The result is floored at 0.1 ms, so a measured latency is always
                        // positive.
                        return Math.max(.1, (System.nanoTime() - started) / 1_000_000d);
                    }
                }
                try (DatagramSocket socket = new DatagramSocket(null)) {
                    path.network.bindSocket(socket);
                    // Connecting the UDP socket limits received datagrams to that endpoint.
                    socket.connect(endpoint, node.port);
                    var quic = new QuicPing();
                    byte[] initial = quic.request();
                    long started = System.nanoTime();
                    socket.send(new DatagramPacket(initial, initial.length));
                    byte[] response = new byte[4096];
                    // Datagrams that QuicPing does not accept are ignored, and the wait continues
                    // with the shrinking remaining time.
                    while (System.nanoTime() < deadline) {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // The timeout is kept at 1 ms or more because setSoTimeout(0) would mean
                        // wait forever.
                        socket.setSoTimeout(Math.max(1, (int)((deadline - System.nanoTime()) / 1_000_000)));
                        var packet = new DatagramPacket(response, response.length);
                        socket.receive(packet);
                        // Only the bytes actually received are passed on, not the whole 4096-byte
                        // buffer.
                        if (quic.accepts(Arrays.copyOf(response, packet.getLength()))) {
                            return Math.max(.1, (System.nanoTime() - started) / 1_000_000d);
                        }
                    }
                }
            } catch (InterruptedIOException cancelled) {
                // A receive or connect timeout arrives as SocketTimeoutException, which is a
                // subclass of InterruptedIOException. Only a real thread interrupt is rethrown;
                // otherwise the next address is tried.
                if (Thread.currentThread().isInterrupted()) throw cancelled;
            } catch (IOException retryNextEndpoint) {
            }
        }
        // Reached when every address failed or the shared deadline ran out.
        throw new SocketTimeoutException("DIRECT_TIMEOUT");
    }

    public List<InetAddress> resolve(Network network, String hostname) throws Exception {
        return resolve(network, hostname, 5000);
    }

    public List<InetAddress> resolve(Network network, String hostname,
                                     int timeoutMs) throws Exception {
        // A caller whose budget is already spent fails immediately, before any lookup starts.
        if (timeoutMs < 1) throw new SocketTimeoutException("DIRECT_DNS_TIMEOUT");
        if (Build.VERSION.SDK_INT >= 29) return resolveModern(network, hostname, timeoutMs);
        Future<List<InetAddress>> answer;
        try {
            answer = LEGACY_DNS.submit(() -> Arrays.asList(network.getAllByName(hostname)));
        } catch (RejectedExecutionException busy) {
            throw new IOException("DIRECT_DNS_BUSY", busy);
        }
        try {
            return awaitAnswer(answer, timeoutMs);
        } finally {
            // cancel(true) interrupts a lookup still running after a timeout or error, which frees
            // one of the four pool threads.
            answer.cancel(true);
        }
    }

    private List<InetAddress> resolveModern(Network network, String hostname,
                                      int timeoutMs) throws Exception {
        // A literal IP address is returned as is, without a DNS query.
        if (InetAddresses.isNumericAddress(hostname)) {
            return List.of(InetAddresses.parseNumericAddress(hostname));
        }
        CompletableFuture<List<InetAddress>> answer = new CompletableFuture<>();
        CancellationSignal signal = new CancellationSignal();
        // The callback is delivered on the main executor, so a call from the main thread would
        // block in awaitAnswer until the timeout.
        DnsResolver.getInstance().query(network, hostname, DnsResolver.FLAG_EMPTY,
                context.getMainExecutor(), signal, new DnsResolver.Callback<>() {
                    @Override public void onAnswer(List<InetAddress> values, int code) {
                        // A non-zero response code or an empty answer counts as failure, so
                        // callers never receive an empty list.
                        if (code != 0 || values.isEmpty()) {
                            answer.completeExceptionally(new IOException("DIRECT_DNS"));
                            return;
                        }
                        answer.complete(values);
                    }
                    @Override public void onError(DnsResolver.DnsException thrown) {
                        answer.completeExceptionally(new IOException("DIRECT_DNS"));
                    }
                });
        try {
            return awaitAnswer(answer, timeoutMs);
        } finally {
            // Cancelling after success is harmless. After a timeout it stops the outstanding
            // query.
            signal.cancel();
        }
    }

    private static List<InetAddress> awaitAnswer(Future<List<InetAddress>> answer,
                                                 int timeoutMs)
            throws InterruptedException, ExecutionException,
            SocketTimeoutException {
        try {
            // The wait is capped at 5000 ms even if a larger timeout is requested.
            return answer.get(Math.min(5000, timeoutMs), TimeUnit.MILLISECONDS);
        } catch (TimeoutException tooSlow) {
            // The TimeoutException is rethrown as a SocketTimeoutException, so callers handling
            // IOException treat it like any other network timeout; the original is kept as the
            // cause.
            var shortTimeout = new SocketTimeoutException("DIRECT_DNS_TIMEOUT");
            shortTimeout.initCause(tooSlow);
            throw shortTimeout;
        }
    }
}
