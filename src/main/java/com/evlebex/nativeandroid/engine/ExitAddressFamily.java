/*
 * Decides whether a selected node's exit should be treated as IPv4-only by running probes through
 * sessions that the caller's Opener opens over that node. ipv4Only shares one cached future among
 * callers for the same node: two IPv6 probes (HTTP on port 80, DNS on port 53) run on a small
 * pool, and only if both report closed does an IPv4 HTTP probe confirm that the exit itself works.
 * A finished result is kept for 120, 30 or 5 seconds depending on the outcome. invalidate and
 * close raise epoch so that a superseded run cannot set the expiry.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/// Samples whether a selected node's exit reaches IPv6, through connections
/// opened over that node.
final class ExitAddressFamily implements AutoCloseable {
  /**
   * family is 3 for 16-byte hosts and 1 for 4-byte hosts as sample calls it.
   */
  interface Opener {
    ProxySession open(Node node, byte[] host, int family, int port, boolean udp) throws Exception;
  }

  /**
   * True for 16-byte addresses whose first three bits are 001, the 2000::/3 range.
   */
  static boolean internetIPv6(byte[] host) {
    return host.length == 16 && (host[0] & 0xe0) == 0x20;
  }

  /**
   * REACHABLE means a valid reply arrived, CLOSED a refusal or a stream that ended before any
   * data, and UNKNOWN everything else.
   */
  private enum Reply {
    REACHABLE,
    CLOSED,
    UNKNOWN
  }

  /**
   * Three daemon threads with six queue slots; further tasks are rejected, and sample maps that to
   * UNKNOWN.
   */
  private final ExecutorService pool =
      new ThreadPoolExecutor(3, 3, 0, TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(6), runnable -> {
            var thread = new Thread(runnable, "evlebex-exit-family");
            thread.setDaemon(true);
            return thread;
          }, new ThreadPoolExecutor.AbortPolicy());
  /**
   * selected, epoch, pending and expires are read and written only while holding this object's
   * monitor.
   */
  private Node selected;
  private long epoch;
  private CompletableFuture<Boolean> pending;
  private long expires;

  /**
   * True only when IPv6 was closed on both probes while IPv4 was reachable. A new run starts when
   * the node changed, nothing is pending, or a finished run has expired; an unfinished run is
   * reused at any age. Waiting is capped at 5 seconds, and a timeout or failure returns false but
   * leaves the run for later callers.
   */
  boolean ipv4Only(Node node, Opener opener) throws InterruptedException {
    CompletableFuture<Boolean> result;
    synchronized (this) {
      if (selected != node || pending == null
          || (pending.isDone() && System.nanoTime() >= expires)) {
        selected = node;
        long generation = ++epoch;
        CompletableFuture<Reply> primaryV6 = sample(node, opener, "2606:4700:4700::1111", 80);
        CompletableFuture<Reply> secondaryV6 = sample(node, opener, "2001:4860:4860::8888", 53);
        // The first probe to finish decides alone only when it is REACHABLE; otherwise both are
        // awaited, and CLOSED needs both to be CLOSED.
        pending = primaryV6.applyToEither(secondaryV6, reply -> reply)
            .thenCompose(reply -> reply == Reply.REACHABLE
                ? CompletableFuture.completedFuture(reply)
                : primaryV6.thenCombine(secondaryV6, (first, second) ->
                first == Reply.REACHABLE || second == Reply.REACHABLE
                    ? Reply.REACHABLE
                    : first == Reply.CLOSED && second == Reply.CLOSED
                    ? Reply.CLOSED
                    : Reply.UNKNOWN))
            // IPv6 only counts as closed when IPv4 is reachable over the same exit.
            .thenCompose(reply -> reply != Reply.CLOSED
                ? CompletableFuture.completedFuture(reply)
                : sample(node, opener, "1.1.1.1", 80)
                .thenApply(v4 -> v4 == Reply.REACHABLE ? Reply.CLOSED : Reply.UNKNOWN))
            .thenApply(reply -> {
              synchronized (this) {
                // A run replaced by a node change or invalidate leaves expires untouched.
                if (epoch == generation) {
                  expires = System.nanoTime() + TimeUnit.SECONDS.toNanos(
                      reply == Reply.REACHABLE ? 120L
                          : reply == Reply.CLOSED ? 30L
                          : 5L);
                }
              }
              return reply == Reply.CLOSED;
            });
      }
      result = pending;
    }
    try {
      return result.get(5, TimeUnit.SECONDS);
    } catch (TimeoutException | ExecutionException e) {
      return false;
    }
  }

  /**
   * Sends one probe with a 2-second session timeout and read deadline. Port 80 sends an HTTP HEAD
   * and checks the status line; port 53 sends a length-prefixed root NS query (empty name, type 2)
   * and lets HealthDns.healthy judge the reply.
   */
  private CompletableFuture<Reply> sample(Node node, Opener opener, String literal, int port) {
    try {
      return CompletableFuture.supplyAsync(() -> {
        try {
          byte[] host = InetAddress.getByName(literal).getAddress();
          try (ProxySession session = opener.open(node, host,
              host.length == 16 ? 3 : 1, port, false)) {
            session.timeout(2_000);
            byte[] query = DnsMessage.query(new SecureRandom().nextInt(65536), "", 2);
            // IPv6 literals are bracketed in the Host header.
            String authority = host.length == 16 ? "[" + literal + "]" : literal;
            session.send(port == 53 ? VlessWire.datagram(query)
                    : ("HEAD / HTTP/1.0\r\nHost: " + authority + "\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII),
                false);
            var collected = new ByteArrayOutputStream();
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(2);
            // Writes are clipped so collected never exceeds 4099 bytes, and the loop stops once it
            // passes 4098.
            while (System.nanoTime() < deadline && collected.size() <= 4098) {
              byte[] chunk = session.receive();
              if (chunk == null || chunk.length == 0) {
                // End of stream before any byte counts as CLOSED; after partial data it counts as
                // UNKNOWN.
                return collected.size() == 0 ? Reply.CLOSED : Reply.UNKNOWN;
              }
              collected.write(chunk, 0, Math.min(chunk.length, 4099 - collected.size()));
              byte[] data = collected.toByteArray();
              // "HTTP/1.1 200" fills exactly the 12 bytes checked; any other text there is
              // UNKNOWN.
              if (port == 80 && data.length >= 12) {
                return new String(data, 0, 12, StandardCharsets.US_ASCII)
                    .matches("HTTP/1\\.[01] [1-5][0-9]{2}")
                    ? Reply.REACHABLE : Reply.UNKNOWN;
              }
              if (port == 53 && data.length >= 2) {
                int length = IpPacket.u16(data, 0);
                if (length < 17 || length > 4096) {
                  return Reply.UNKNOWN;
                }
                // Keep reading until the whole length-prefixed DNS reply is in.
                if (data.length >= length + 2) {
                  return HealthDns.healthy(query, Arrays.copyOfRange(data, 2, length + 2))
                      ? Reply.REACHABLE : Reply.UNKNOWN;
                }
              }
            }
            return Reply.UNKNOWN;
          }
        } catch (Exception failure) {
          // The whole cause chain is searched, so a wrapped refusal, EOF, missing route or
          // connection reset still counts as CLOSED.
          for (var cause = (Throwable) failure; cause != null; cause = cause.getCause()) {
            if ("HY2_TCP_REJECTED".equals(cause.getMessage())
                || "TEMPORARY_GATEWAY_REJECTED".equals(cause.getMessage())
                || cause instanceof EOFException
                || cause instanceof NoRouteToHostException
                || (cause instanceof SocketException
                && "Connection reset".equalsIgnoreCase(cause.getMessage()))) {
              return Reply.CLOSED;
            }
          }
          return Reply.UNKNOWN;
        }
      }, pool);
    } catch (RejectedExecutionException ignored) {
      // When the pool is full or shut down, the probe returns UNKNOWN at once instead of blocking.
      return CompletableFuture.completedFuture(Reply.UNKNOWN);
    }
  }

  /**
   * The next ipv4Only call starts a new run, and a run still in progress cannot set expires; its
   * probes are not cancelled.
   */
  synchronized void invalidate() {
    epoch++;
    selected = null;
    pending = null;
    expires = 0;
  }

  @Override
  public void close() {
    invalidate();
    // shutdownNow interrupts running probes, and later sample calls are rejected and return
    // UNKNOWN.
    pool.shutdownNow();
  }
}
