/*
 * Waits for the first of several submitted health probes to succeed. A failed probe leaves the
 * race to the others; the caller cancels whatever is still running afterwards.
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.ClientFailure;

import java.net.SocketTimeoutException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

final class HealthProbeRace {
    private HealthProbeRace() {}

    /**
     * Returns once one of count tasks completes normally. When none does before deadlineNanos (a
     * System.nanoTime value) or all fail, it throws: a failure that does not count against the node
     * (such as TargetUnavailable, which proves the path itself works) wins, then a timeout as
     * HEALTH_TIMEOUT, then the first failure. InterruptedException propagates.
     */
    static void await(CompletionService<?> completion, int count, long deadlineNanos) throws Exception {
        Exception first = null, spared = null;
        boolean late = false;
        for (int done = 0; done < count; done++) {
            long left = deadlineNanos - System.nanoTime();
            Future<?> future = left <= 0 ? completion.poll() : completion.poll(left, TimeUnit.NANOSECONDS);
            if (future == null) { late = true; break; }
            try {
                future.get();
                return;
            } catch (ExecutionException wrapped) {
                Throwable cause = wrapped.getCause() == null ? wrapped : wrapped.getCause();
                if (cause instanceof Error error) throw error;
                Exception failure = (Exception) cause;
                if (first == null) first = failure;
                if (spared == null && !ClientFailure.penalize(ClientFailure.classify(failure, true, false))) spared = failure;
            } catch (java.util.concurrent.CancellationException cancelled) {
                if (first == null) first = cancelled;
            }
        }
        if (spared != null) throw spared;
        if (late || first == null) throw new SocketTimeoutException("HEALTH_TIMEOUT");
        throw first;
    }
}
