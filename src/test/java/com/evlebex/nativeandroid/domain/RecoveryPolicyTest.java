/*
 * Exercises how ConnectionPolicy picks recovery and probe candidates in each Reconnect mode,
 * parses a stored mode string and picks the fastest entry from a latency map. It also drives
 * RecoveryBackoff through an injected millisecond clock to check per-endpoint delays and the order
 * of recovery batches. In the fixture, twin shares previous's group, endpoint and route; peer
 * shares only the group; manual is in the group but excluded from automatic use; other is in
 * another group.
 */
package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;

public class RecoveryPolicyTest {
    /**
     * The fifth argument is passed in the constructor's fifth position, which excludes a node from
     * automatic use; manual is the only node built with it true.
     */
    static Node node(String name, String group, String endpoint, String route, boolean excludeAuto) {
        return new Node("hy2://k@" + name + ".example#" + name, group, null, null, excludeAuto, false, null,
                null, endpoint, route);
    }

    final Node previous = node("prev", "g1", "e1", "r1", false);
    final Node twin = node("twin", "g1", "e1", "r1", false);
    final Node peer = node("peer", "g1", "e2", "r2", false);
    final Node manual = node("manual", "g1", "e3", "r3", true);
    final Node other = node("other", "g2", "e4", "r4", false);
    /**
     * previous is placed last and other first, so the results show where the policy reorders
     * rather than keeping list order.
     */
    final List<Node> ordered = List.of(other, manual, peer, twin, previous);

    @Test public void candidatesFollowTheReconnectChoice() {
        ConnectionPolicy policy = new ConnectionPolicy();
        // In the default mode only group g1 qualifies and manual is dropped; previous is moved to
        // the front and the rest keep their input order.
        assertEquals(List.of(previous, peer, twin), policy.recoveryCandidates(previous, List.of(other, manual, peer, previous, twin)));
        // alternatives leaves out previous itself.
        assertEquals(List.of(peer, twin), policy.alternatives(previous, ordered));
        policy.reconnect = ConnectionPolicy.Reconnect.LOWEST_LATENCY;
        // LOWEST_LATENCY crosses groups, so other is allowed, but manual is still excluded.
        assertEquals(List.of(other, peer, twin), policy.alternatives(previous, ordered));
        policy.reconnect = ConnectionPolicy.Reconnect.OFF;
        assertEquals(List.of(), policy.recoveryCandidates(previous, ordered));
        // Stored text is trimmed and case-folded, and "same_region" is read as SAME_GROUP; an
        // unknown name gives OFF and null gives the default SAME_GROUP.
        assertEquals(ConnectionPolicy.Reconnect.SAME_GROUP, ConnectionPolicy.parseStored(" same_region "));
        assertEquals(ConnectionPolicy.Reconnect.OFF, ConnectionPolicy.parseStored("ORIGINAL_LINE"));
        assertEquals(ConnectionPolicy.Reconnect.SAME_GROUP, ConnectionPolicy.parseStored(null));
    }

    @Test public void probesSkipTheDroppedEndpointOutsideRecoveryAndProbeEachEndpointOnce() {
        ConnectionPolicy policy = new ConnectionPolicy();
        policy.reconnect = ConnectionPolicy.Reconnect.LOWEST_LATENCY;
        // Outside recovery, previous and twin are both skipped because they use the dropped
        // endpoint e1.
        assertEquals(List.of(other, peer), policy.probeCandidates(previous, ordered, false, n -> true));
        // During recovery previous is probed first and claims e1, so twin is not probed a second
        // time.
        assertEquals(List.of(previous, other, peer), policy.probeCandidates(previous, ordered, true, n -> true));
        // A refused node does not claim its endpoint, so its twin is still probed.
        assertEquals(List.of(other, peer, twin), policy.probeCandidates(previous, ordered, true, n -> n != previous));
        // Equal latencies fall to the smaller key, so "a" beats "b"; NaN and negative values are
        // ignored.
        assertEquals("a", ConnectionPolicy.fastest(Map.of("b", 12.0, "a", 12.0, "c", Double.NaN, "d", -1.0)));
        // An infinite latency alone gives no result.
        assertNull(ConnectionPolicy.fastest(Map.of("c", Double.POSITIVE_INFINITY)));
    }

    @Test public void backoffGrowsPerEndpointAndClearsWhenStable() {
        AtomicLong clock = new AtomicLong(1_000_000);
        RecoveryBackoff backoff = new RecoveryBackoff(clock::get);
        // Backoff is per endpoint: twin shares e1 and is held back, while peer on e2 is not.
        backoff.failed(previous);
        assertFalse(backoff.ready(twin));
        assertTrue(backoff.ready(peer));
        clock.addAndGet(30_000);
        // The first failure waits 30,000 ms.
        assertTrue(backoff.ready(previous));
        backoff.failed(previous);
        // After the second failure, 59,999 ms is still too early, so the wait has grown.
        clock.addAndGet(59_999);
        assertFalse(backoff.ready(previous));
        for (int i = 0; i < 6; i++) backoff.failed(previous);
        // After eight failures in all, a wait of 300,000 ms is enough, so the delay stops growing
        // by that point.
        clock.addAndGet(300_000);
        assertTrue(backoff.ready(previous));
        backoff.failed(previous);
        // stable clears the endpoint's record at once.
        backoff.stable(previous);
        assertTrue(backoff.ready(previous));
    }

    @Test public void batchesPreferTheLineThenRecentSuccessAndRestartAfterAFullPass() {
        AtomicLong clock = new AtomicLong(0);
        RecoveryBackoff backoff = new RecoveryBackoff(clock::get);
        Node line = node("line", "g1", "e5", "r1", false);
        clock.set(10);
        backoff.connected(other);
        clock.set(20);
        backoff.connected(peer);
        // line shares route r1 with previous, as twin does, so both lead in input order. The
        // others follow by latest connected time: peer at 20 before other at 10.
        List<Node> batch = backoff.batchOrder(List.of(other, line, peer, twin), previous);
        assertEquals(List.of(line, twin, peer, other), batch);
        backoff.rememberRound(batch.subList(0, 2));
        // rememberRound removes nodes already tried from the next batch.
        assertEquals(List.of(peer, other), backoff.batchOrder(batch, previous));
        backoff.rememberRound(List.of(peer, other));
        // Once every node has been tried, the full order starts again.
        assertEquals(batch, backoff.batchOrder(batch, previous));
    }
}
