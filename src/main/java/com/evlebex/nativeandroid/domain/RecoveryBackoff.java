/*
 * Tracks reconnect health per endpoint key: failure backoff windows, last successful connection
 * times, and endpoints already tried in the current pass. priority and batchOrder rank candidates
 * and skip endpoints marked by rememberRound until every candidate has been tried, and then the
 * pass restarts. Each map is bounded near 512 entries.
 */
package com.evlebex.nativeandroid.domain;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Collectors;

public final class RecoveryBackoff {
    private final Map<String, Failure> failures = new HashMap<>();
    private final Map<String, Long> successful = new HashMap<>();
    private final Set<String> checked = new HashSet<>();
    /**
     * The delays added to this clock's value are in milliseconds, so it must return milliseconds.
     */
    private final LongSupplier clock;

    public RecoveryBackoff(LongSupplier clock) { this.clock = clock; }

    public synchronized void failed(Node node) {
        var previous = failures.get(key(node));
        // The count stops at 5: the fifth failure would shift to 480 s, which the cap cuts to 300
        // s.
        int count = Math.min(previous == null ? 1 : previous.count() + 1, 5);
        // Exponential backoff starting at 30 s, capped at 5 minutes.
        long delay = Math.min(300_000L, 30_000L << (count - 1));
        failures.put(key(node), new Failure(count, clock.getAsLong() + delay));
        // Above 512 entries, the failure whose window ends earliest is dropped.
        if (failures.size() > 512) failures.remove(failures.entrySet().stream()
            .min(Comparator.comparingLong(entry -> entry.getValue().until())).orElseThrow().getKey());
    }

    public synchronized boolean ready(Node node) {
        var state = failures.get(key(node));
        return state == null || clock.getAsLong() >= state.until();
    }

    public synchronized void connected(Node node) {
        checked.remove(key(node));
        successful.put(key(node), clock.getAsLong());
        if (successful.size() > 512) successful.remove(successful.entrySet().stream()
            .min(Map.Entry.comparingByValue()).orElseThrow().getKey());
    }

    public synchronized void stable(Node node) {
        failures.remove(key(node));
        connected(node);
    }

    public synchronized List<Node> batchOrder(
        List<Node> candidates,
        Node target
    ) {
        var prioritized = new ArrayList<>(candidates);
        prioritized.sort(priority(target));
        var unique = new LinkedHashMap<String, Node>();
        // The list is sorted first, so putIfAbsent keeps the highest-priority node for each
        // endpoint.
        for (var node : prioritized) unique.putIfAbsent(key(node), node);
        var ordered = new ArrayList<>(unique.values());
        // Once every candidate has been tried, the checked set is cleared so the pass restarts
        // instead of returning nothing. Backoff windows are not consulted here.
        if (!ordered.isEmpty() && ordered.stream().allMatch(node -> checked.contains(key(node)))) checked.clear();
        return ordered.stream()
            .filter(node -> !checked.contains(key(node)))
            .limit(128L)
            .collect(Collectors.toList());
    }

    public synchronized void rememberRound(List<Node> candidates) {
        candidates.stream().limit(6L).forEach(node -> checked.add(key(node)));
        if (checked.size() > 512) checked.clear();
    }

    public synchronized Comparator<Node> priority(
        Node target
    ) {
        // The snapshot keeps the returned comparator unaffected by later connections.
        var recency = new HashMap<>(successful);
        // Nodes on the target's line sort first, then by most recent success; endpoints that never
        // connected get Long.MIN_VALUE and sort last.
        return Comparator.comparing((Node node) -> node.lineKey().equals(target.lineKey())).reversed()
            .thenComparing(Comparator.comparingLong((Node node) -> recency.getOrDefault(key(node), Long.MIN_VALUE)).reversed());
    }

    public synchronized void clear() {
        failures.clear();
        successful.clear();
        checked.clear();
    }

    private record Failure(int count, long until) {}
    private static String key(Node node) { return node.endpointKey(); }
}
