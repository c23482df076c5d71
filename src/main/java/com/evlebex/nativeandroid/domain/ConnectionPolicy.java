/*
 * Decides which nodes a dropped session may fall back to, and in what order, from the selected
 * reconnect option. parseStored turns saved values into an option. inScope tests one candidate
 * against the previous node, and alternatives, recoveryCandidates and probeCandidates build
 * ordered lists on top of it. fastest separately picks a key from measured latencies. The
 * reconnect field is the only mutable state and every instance method reads it, so changing it
 * changes all later results.
 */
package com.evlebex.nativeandroid.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Connection intent and endpoint-candidate rules for the Android client.
 *
 * <p>This policy decides where a session may recover if an enabled option is chosen. Stored
 * values are normalised with {@link Locale#ROOT} before comparison.</p>
 */
public final class ConnectionPolicy {
    public enum Reconnect { OFF, LOWEST_LATENCY, SAME_GROUP, ORIGINAL_LINE, SAME_REGION }
    public enum Mode { RULES, GLOBAL }

    /** High-level tunnel lifecycle independent of Android view state. */
    public enum Phase { DISCONNECTED, PREPARING, CONNECTING, CONNECTED, RECOVERING, DISCONNECTING, FAILED }

    /**
     * Options offered for selection leave out ORIGINAL_LINE and SAME_REGION, and parseStored never
     * returns them, though inScope still handles both if the field is set directly.
     */
    public static final Reconnect[] OPTIONS = {
            Reconnect.OFF,
            Reconnect.LOWEST_LATENCY,
            Reconnect.SAME_GROUP };
    public Reconnect reconnect = Reconnect.SAME_GROUP;

    /** Accept legacy values while ignoring hidden or removed recovery modes. */
    public static Reconnect parseStored(Object value) {
        // A missing value falls back to the default SAME_GROUP, while an unrecognised one reaches
        // OFF at the end; for example " same_region " becomes SAME_REGION after trimming and
        // upper-casing and maps to SAME_GROUP.
        if (value == null) return Reconnect.SAME_GROUP;
        String name = String.valueOf(value).trim().toUpperCase(Locale.ROOT);
        if ("OFF".equals(name) || "ORIGINAL_LINE".equals(name)) return Reconnect.OFF;
        if ("LOWEST_LATENCY".equals(name)) return Reconnect.LOWEST_LATENCY;
        if ("SAME_GROUP".equals(name) || "SAME_REGION".equals(name)) return Reconnect.SAME_GROUP;
        return Reconnect.OFF;
    }

    public static String title(Reconnect r) {
        // ORIGINAL_LINE shares the OFF text, and SAME_GROUP and SAME_REGION both reach the default
        // branch; detail groups the options the same way.
        switch (r) {
            case OFF:
            case ORIGINAL_LINE: return "固定当前节点";
            case LOWEST_LATENCY: return "全局最低延迟";
            default: return "自动选择同一分组（默认）";
        }
    }

    public static String detail(Reconnect r) {
        switch (r) {
            case OFF:
            case ORIGINAL_LINE: return "保留当前节点，恢复后继续转发";
            case LOWEST_LATENCY: return "在订阅中选择延迟最低的可用节点";
            default: return "仅在当前节点分组内寻找可用节点";
        }
    }

    /** Whether a recovery target falls within the already-selected restoration scope. */
    public boolean inScope(Node previous, Node candidate) {
        switch (reconnect) {
            case OFF: return false;
            case ORIGINAL_LINE: return previous.lineKey().equals(candidate.lineKey());
            case LOWEST_LATENCY: return true;
            case SAME_GROUP: return previous.recoveryKey().equals(candidate.recoveryKey());
            case SAME_REGION:
                // With no region code on the previous node, this falls back to matching line keys
                // as ORIGINAL_LINE does; a candidate with a null region never matches a previous
                // node that has one.
                return previous.regionCode != null ? previous.regionCode.equals(candidate.regionCode)
                        : previous.lineKey().equals(candidate.lineKey());
            default: throw new IncompatibleClassChangeError();
        }
    }

    /** Alternative automatic nodes allowed for recovery, in the given order. */
    public List<Node> alternatives(Node previous, List<Node> ordered) {
        if (reconnect == Reconnect.OFF) return Collections.emptyList();
        List<Node> result = new ArrayList<>();
        for (Node candidate : ordered) {
            // The previous node's own id is excluded here because recoveryCandidates adds it
            // separately at the front; only automatic nodes in scope are kept, in the order given.
            if (!candidate.id.equals(previous.id)
                    && candidate.automatic && inScope(previous, candidate)) result.add(candidate);
        }
        return result;
    }

    /** Previous node first if it is still in scope, followed by allowed alternatives. */
    public List<Node> recoveryCandidates(Node previous, List<Node> ordered) {
        if (reconnect == Reconnect.OFF) return Collections.emptyList();
        List<Node> result = new ArrayList<>();
        // The previous node is added at most once, and only if it still appears in the list as
        // automatic and in scope, so a removed or manual node yields just the alternatives.
        ordered.stream().filter(n -> n.id.equals(previous.id)
                && n.automatic && inScope(previous, n)).findFirst().ifPresent(result::add);
        result.addAll(alternatives(previous, ordered));
        return result;
    }

    /**
     * Probes follow the same recovery scope; outside recovery the previous endpoint is skipped.
     * Candidates sharing an endpoint key are probed only once.
     */
    public List<Node> probeCandidates(Node previous, List<Node> ordered,
                                      boolean recovering, Predicate<Node> mayUse) {
        // During recovery the previous node may be probed again; otherwise only alternatives are
        // used, and its endpoint key is pre-seeded into seen so another node on the same endpoint
        // is skipped too.
        List<Node> scoped = recovering ? recoveryCandidates(previous, ordered)
                : alternatives(previous, ordered);
        Set<String> seen = new HashSet<>();
        if (!recovering) seen.add(previous.endpointKey());
        List<Node> result = new ArrayList<>();
        for (Node candidate : scoped) {
            // mayUse runs before the duplicate check, so a rejected node does not claim its
            // endpoint key; for nodes A and B sharing an endpoint, if A is rejected B is still
            // probed.
            if (!mayUse.test(candidate) || !seen.add(candidate.endpointKey())) continue;
            result.add(candidate);
        }
        return result;
    }

    /** Select the fastest finite latency, breaking ties by key. */
    public static String fastest(Map<String, Double> latency) {
        // Null, NaN, infinite and negative latencies are dropped and ties go to the smaller key,
        // so {b: 12.0, a: 12.0, c: NaN} returns a, and an empty or all-invalid map returns null.
        return latency.entrySet().stream()
                .filter(e -> e.getValue() != null && Double.isFinite(e.getValue()) && e.getValue() >= 0)
                .sorted((a, b) -> {
                    int c = Double.compare(a.getValue(), b.getValue());
                    return c != 0 ? c : a.getKey().compareTo(b.getKey());
                })
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }
}
