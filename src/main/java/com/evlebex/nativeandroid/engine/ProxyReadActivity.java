/*
 * Tracks bytes read from proxied sessions so the connection monitor can tell a tunnel that still
 * carries traffic from a dead one: snapshot only grows, so two snapshots show whether anything
 * arrived between them, and keepAfterProbeFailure spares a tunnel whose failed health probe was
 * contradicted by reads around the same time.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;
import com.evlebex.nativeandroid.domain.ConnectionHealthPolicy;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class ProxyReadActivity {
    /**
     * Reads this long before the failure still count: a probe spends up to PROBE_MILLIS before it
     * fails, and traffic during that time shows the path was working while the probe was not.
     */
    private static final long WINDOW = TimeUnit.MILLISECONDS.toNanos(ConnectionHealthPolicy.PROBE_MILLIS);
    private final AtomicLong bytes = new AtomicLong();
    private final AtomicLong lastRead = new AtomicLong();
    private volatile boolean any;

    void received(int count) {
        if (count <= 0) return;
        bytes.addAndGet(count);
        lastRead.accumulateAndGet(System.nanoTime(), (previous, now) -> now - previous > 0 ? now : previous);
        any = true;
    }

    long snapshot() { return bytes.get(); }

    /**
     * Only path failures (a timeout, a reset) and an unusable probe target can be contradicted by
     * live traffic; an authentication failure or a local, physical or cancelled one cannot.
     */
    boolean keepAfterProbeFailure(ClientFailure.Kind kind, long eventNs) {
        if (kind != ClientFailure.Kind.PROXY_PATH && kind != ClientFailure.Kind.HEALTH_TARGET) return false;
        return any && lastRead.get() - (eventNs - WINDOW) >= 0;
    }
}
