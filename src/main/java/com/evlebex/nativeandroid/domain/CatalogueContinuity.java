/*
 * Keeps the user's selection across a catalogue refresh. The new list holds new Node instances,
 * and engine code compares nodes by reference, so the answer is always the instance from the new
 * list: the same entry by id, else one on the same endpoint, else one on the same line. Notice
 * rows are never chosen.
 */
package com.evlebex.nativeandroid.domain;

import java.util.List;
import java.util.function.Function;

public final class CatalogueContinuity {
    /** The counterpart of previous in nodes, or null when previous is null or has none. */
    public static Node selection(Node previous, List<Node> nodes) {
        if (previous == null || nodes == null) return null;
        for (Function<Node, String> key : List.<Function<Node, String>>of(
                node -> node.id, Node::endpointKey, Node::lineKey)) {
            String wanted = key.apply(previous);
            for (Node node : nodes) if (!node.notice() && wanted.equals(key.apply(node))) return node;
        }
        return null;
    }

    private CatalogueContinuity() {}
}
