/*
 * Races connection attempts for candidate nodes on a shared executor. firstVerified keeps up to
 * three attempts in flight, returns the first node whose attempt completes without error, and then
 * cancels and closes the rest; select restricts that race to the first six candidates.
 * lowestLatency runs candidates in groups of three, waits for each group, and keeps the fastest
 * success. A failed attempt reports its node through penalize only while the race is live and only
 * when ClientFailure's classification calls for it.
 */
package com.evlebex.nativeandroid.domain;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public final class RecoveryRace {
    private RecoveryRace() {}

    /**
     * close is reached both from the task's finally and from the race cleanup, so it can run more
     * than once per attempt.
     */
    public interface Attempt extends AutoCloseable {
        void run() throws Exception;
        @Override void close();
    }
    public interface Factory { Attempt open(Node node) throws Exception; }

    private record Slot(Attempt attempt, Future<Node> future) {}

    public static Node select(
        List<Node> candidates,
        ExecutorService executor,
        Factory factory,
        Consumer<Node> penalize,
        BooleanSupplier cancelled
    ) throws Exception {
        // This counts rounds of three, rounded up: 5 candidates give (5+2)/3 = 2 rounds and a
        // budget of 1 000 + 2 × 10 000 = 21 000 ms.
        int requestedRounds = (Math.min(6, candidates.size()) + 2) / 3;
        long budget = 1_000 + requestedRounds * 10_000L;
        return select(candidates, executor, factory, penalize, cancelled, budget);
    }

    public static Node select(
        List<Node> candidates,
        ExecutorService executor,
        Factory factory,
        Consumer<Node> penalize,
        BooleanSupplier cancelled,
        long budgetMillis
    ) throws Exception {
        return firstVerified(candidates.subList(0, Math.min(6, candidates.size())), executor, factory, penalize, cancelled, budgetMillis);
    }

    public static Node firstVerified(
        List<Node> candidates,
        ExecutorService executor,
        Factory factory,
        Consumer<Node> penalize,
        BooleanSupplier cancelled
    ) throws Exception {
        // The same rule covers the whole list with no cap: 7 candidates give 3 rounds and 31 000
        // ms.
        long budgetMillis = 1_000 + ((candidates.size() + 2L) / 3L) * 10_000L;
        return firstVerified(candidates, executor, factory, penalize, cancelled, budgetMillis);
    }

    private static Node firstVerified(
        List<Node> candidates,
        ExecutorService executor,
        Factory factory,
        Consumer<Node> penalize,
        BooleanSupplier cancelled,
        long budgetMillis
    ) throws Exception {
        if (budgetMillis <= 0) throw new IllegalArgumentException("RECOVERY_BUDGET");
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(budgetMillis);
        // This is set during cleanup, so a task that finishes late neither wins nor penalizes its
        // node.
        var internalCancelled = new AtomicBoolean();
        var completion = new ExecutorCompletionService<Node>(executor);
        var slots = new ArrayList<Slot>();
        int next = 0;
        int active = 0;
        try {
            while (!cancelled.getAsBoolean() && System.nanoTime() < deadline) {
                // Keep up to three attempts running at once.
                while (next < candidates.size() && active < 3) {
                    var node = candidates.get(next++);
                    // If open throws, the exception leaves the method, and the finally block still
                    // cancels and closes the attempts already started.
                    var attempt = factory.open(node);
                    Future<Node> future;
                    try {
                        future = completion.submit(() -> {
                            try {
                                attempt.run();
                                if (internalCancelled.get() || cancelled.getAsBoolean()) return null;
                                return node;
                            } catch (Exception error) {
                                // Only errors raised while the race is live count; errors caused
                                // by the deadline, cancellation or interruption are not held
                                // against the node.
                                if (!internalCancelled.get() && System.nanoTime() < deadline
                                    && !cancelled.getAsBoolean()
                                    && !Thread.currentThread().isInterrupted()
                                    && ClientFailure.penalize(ClientFailure.classify(error, true, false))) {
                                    penalize.accept(node);
                                }
                                return null;
                            } finally {
                                attempt.close();
                            }
                        });
                    } catch (RuntimeException error) {
                        // The attempt is not in slots yet, so it is closed here before the
                        // exception propagates.
                        attempt.close();
                        throw error;
                    }
                    slots.add(new Slot(attempt, future));
                    active++;
                }
                // Every candidate has started and finished without a winner.
                if (active == 0) return null;
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) return null;
                // Polling in slices of at most 50 ms lets the loop recheck the cancel flag and the
                // deadline.
                long slice = Math.min(remaining, TimeUnit.MILLISECONDS.toNanos(50));
                var finished = completion.poll(slice, TimeUnit.NANOSECONDS);
                if (finished == null) continue;
                // A finished task frees a slot, so the inner loop can start the next candidate.
                active--;
                var selected = finished.get();
                if (selected != null && !cancelled.getAsBoolean()) return selected;
            }
            return null;
        } finally {
            internalCancelled.set(true);
            // Futures are cancelled with interruption first, and then every attempt is closed,
            // including ones that already closed themselves.
            for (var slot : slots) slot.future().cancel(true);
            for (var slot : slots) slot.attempt().close();
        }
    }

    public static Node lowestLatency(
        List<Node> candidates,
        ExecutorService executor,
        Factory factory,
        Consumer<Node> penalize,
        BooleanSupplier cancelled
    ) throws Exception {
        record Measurement(Node node, long nanos) {}
        long best = Long.MAX_VALUE;
        Node selected = null;
        // Groups run one after another with no deadline, so each group waits for all of its tasks
        // unless cancelled.
        for (int offset = 0; offset < candidates.size() && !cancelled.getAsBoolean(); offset += 3) {
            var completion = new ExecutorCompletionService<Measurement>(executor);
            var closeables = new ArrayList<AutoCloseable>();
            int round = Math.min(3, candidates.size() - offset);
            try {
                for (var candidate : candidates.subList(offset, offset + round)) {
                    var attempt = factory.open(candidate);
                    Future<Measurement> future;
                    closeables.add(attempt);
                    future = completion.submit(() -> {
                        // Timing starts when the task runs, not when it is queued, so the
                        // executor's queueing delay is excluded.
                        long started = System.nanoTime();
                        try {
                            attempt.run();
                            return new Measurement(candidate, System.nanoTime() - started);
                        } catch (Exception error) {
                            if (!cancelled.getAsBoolean() && !Thread.currentThread().isInterrupted()
                                && ClientFailure.penalize(ClientFailure.classify(error, true, false))) {
                                penalize.accept(candidate);
                            }
                            return null;
                        } finally {
                            attempt.close();
                        }
                    });
                    // This is added after its attempt, so the reverse-order cleanup cancels the
                    // future before closing the attempt.
                    closeables.add(() -> future.cancel(true));
                }
                int remaining = round;
                while (remaining > 0 && !cancelled.getAsBoolean()) {
                    var finished = completion.poll(50L, TimeUnit.MILLISECONDS);
                    if (finished == null) continue;
                    remaining--;
                    var measurement = finished.get();
                    // The strict comparison keeps the earlier node on a tie.
                    if (measurement != null && measurement.nanos < best) {
                        best = measurement.nanos;
                        selected = measurement.node;
                    }
                }
            } finally {
                // Close in reverse order: cancel each future before closing its attempt.
                for (int index = closeables.size() - 1; index >= 0; index--) closeables.get(index).close();
            }
        }
        // Cancellation discards any node found so far.
        return cancelled.getAsBoolean() ? null : selected;
    }
}
