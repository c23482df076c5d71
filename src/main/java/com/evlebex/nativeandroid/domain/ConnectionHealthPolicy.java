/*
 * Times the response to a degraded connection: the first review waits until 10 s after
 * degradation, later reviews come at most every 3 s, and a switch is allowed once 30 s have
 * passed.
 */
package com.evlebex.nativeandroid.domain;

import java.util.concurrent.TimeUnit;

public final class ConnectionHealthPolicy {
    public static final int PROBE_MILLIS = 10_000;
    public static final int MAX_PROBE_MILLIS = PROBE_MILLIS + 14_000;

    private static final long CONFIRM = TimeUnit.SECONDS.toNanos(10);
    private static final long SWITCH = CONFIRM + TimeUnit.SECONDS.toNanos(20);
    private static final long REVIEW_INTERVAL = TimeUnit.SECONDS.toNanos(3);

    public static long firstReviewDelayNanos(long degradedAt, long now) {
        return Math.max(0, CONFIRM - (now - degradedAt));
    }

    public static long nextReviewDelayNanos(long degradedAt, long now) {
        // If degradation was 29 s ago this gives 1 s; at 31 s ago it gives 0.
        return Math.min(REVIEW_INTERVAL, Math.max(0, SWITCH - (now - degradedAt)));
    }

    public static boolean maySwitch(long degradedAt, long now) {
        return now - degradedAt >= SWITCH;
    }

    private ConnectionHealthPolicy() {
    }
}
