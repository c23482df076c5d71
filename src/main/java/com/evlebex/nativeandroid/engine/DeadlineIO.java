/*
 * Deadline helpers for blocking I/O: remainingMillis turns a System.nanoTime deadline into a
 * socket timeout, and closeAfter closes a socket whose blocking call outlives its budget, which
 * makes that call end with an exception.
 */
package com.evlebex.nativeandroid.engine;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DeadlineIO {
    private static final ScheduledThreadPoolExecutor TIMER = new ScheduledThreadPoolExecutor(1, task -> {
        Thread thread = new Thread(task, "guard-deadline");
        thread.setDaemon(true);
        return thread;
    });
    static {
        // Writes that finish in time cancel their close; removing cancelled tasks keeps the queue
        // from holding one entry per write for the full delay.
        TIMER.setRemoveOnCancelPolicy(true);
    }

    private DeadlineIO() {}

    /**
     * Milliseconds left, rounded up and at least 1, because the result becomes a socket or session
     * timeout where 0 would mean no limit; a deadline already passed throws instead.
     */
    static int remainingMillis(long deadlineNanos) throws SocketTimeoutException {
        long left = deadlineNanos - System.nanoTime();
        if (left <= 0) throw new SocketTimeoutException("DEADLINE");
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1, (left + 999_999L) / 1_000_000L));
    }

    /** Schedules close after millis; the caller cancels the returned future when the call returns. */
    static ScheduledFuture<?> closeAfter(Closeable target, long millis) {
        return TIMER.schedule(() -> {
            try { target.close(); } catch (IOException ignored) {}
        }, millis, TimeUnit.MILLISECONDS);
    }
}
