/*
 * Checks how Node turns share links into a protocol, host, port, credential, display name and
 * query parameters, and which links it refuses with IllegalArgumentException. It also checks that
 * a node's id stays stable across reparsing, how Node.groups orders groups, and what recoveryKey
 * compares. The last test checks how CatalogueContinuity.selection finds a former node's successor
 * in a refreshed list. The node helper fills the ten-argument constructor from a link, a group, an
 * endpoint and a route, and derives the group title from the group.
 */
package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.util.List;
import java.util.Map;
import org.junit.Test;

public class NodeTest {
    /**
     * A UUID-shaped credential, since a vless link with any other user part is refused below.
     */
    static final String UUID = "6f1c2e0a-1b2c-4d5e-8f90-a1b2c3d4e5f6";

    static Node node(String link, String group, String endpoint, String route) {
        // The group title is built as the group plus " 组"; the endpoint and route go in the last
        // two positions, which continuity selection compares.
        return new Node(link, group, group == null ? null : group + " 组", null, false, false, null,
                null, endpoint, route);
    }

    @Test public void parsesVlessRealityLink() {
        Node node = new Node("vless://" + UUID + "@Edge.Example:8443?security=reality&sni=www.example.com"
                + "&pbk=AbC-_d&sid=0f&fp=chrome&flow=xtls-rprx-vision&type=tcp#%E9%A6%99%E6%B8%AF%201",
                "hk", "香港", null, false, false, false, "hk", null, null);
        assertEquals("vless", node.protocol);
        // The host is lowercased and the port read from the link; the percent-encoded fragment
        // becomes the display name "香港 1".
        assertEquals("edge.example", node.host);
        assertEquals(8443, node.port);
        assertEquals(UUID, node.credential);
        assertEquals("香港 1", node.name);
        // Every query parameter is kept with its value.
        assertEquals(Map.of("security", "reality", "sni", "www.example.com", "pbk", "AbC-_d", "sid", "0f",
                "fp", "chrome", "flow", "xtls-rprx-vision", "type", "tcp"), node.parameters);
        assertFalse(node.udp);
        assertTrue(node.automatic);
        // The lowercase "hk" argument comes back uppercased as the region code.
        assertEquals("HK", node.regionCode);
        assertEquals("香港", node.groupTitle());
        // The id is a stable digest: the same entry parsed again (parameters reordered) keeps it,
        // and it never carries the link or its credential.
        Node again = new Node("vless://" + UUID + "@edge.example:8443?type=tcp&flow=xtls-rprx-vision&fp=chrome"
                + "&sid=0f&pbk=AbC-_d&sni=www.example.com&security=reality#%E9%A6%99%E6%B8%AF%201",
                "hk", "香港", null, false, false, false, "hk", null, null);
        // The second link differs in host case and parameter order, yet the id is equal, so the
        // digest is taken over normalised fields.
        assertEquals(node.id, again.id);
        assertTrue(node.sameTransport(again));
        assertFalse(node.id.contains(UUID) || node.id.contains("vless"));
    }

    @Test public void parsesHysteria2LinksOfBothSchemes() {
        // A bracketed IPv6 host is lowercased without its brackets, and the user part is
        // percent-decoded with its colon kept. A parameter with no value stays as an empty string,
        // and a bare "/" path is accepted, unlike "/path" below.
        Node full = node("hysteria2://p%40ss:word@[2001:DB8::1]:8443/?sni=hy2.example&obfs=#hy", null, null, null);
        assertEquals("hysteria2", full.protocol);
        assertEquals("2001:db8::1", full.host);
        assertEquals(8443, full.port);
        assertEquals("p@ss:word", full.credential);
        assertEquals("", full.parameters.get("obfs"));
        assertTrue(full.udp);
        // The scheme is matched without regard to case and "hy2" maps to hysteria2; the port
        // defaults to 443, and with no fragment the name falls back to the host.
        Node shortForm = node("HY2://secret@hy2.example", null, null, null);
        assertEquals("hysteria2", shortForm.protocol);
        assertEquals(443, shortForm.port);
        assertEquals("hy2.example", shortForm.name);
    }

    @Test public void refusesMalformedLinks() {
        // Refused links: an unsupported scheme, a vless user that is not a UUID, a vless link with
        // no port, port 70000 (above 65535), a non-root path, a space in the host, an unclosed
        // bracket, a bad percent escape, an empty host and a missing scheme.
        for (String link : List.of("ss://abc@h:1", "vless://not-a-uuid@h:443", "vless://" + UUID + "@h",
                "vless://" + UUID + "@h:70000", "vless://" + UUID + "@h:443/path", "hy2://a@h o:443",
                "hy2://a@[::1:443", "hy2://%zz@h:443", "hy2://a@:443", "no-scheme")) {
            try {
                node(link, null, null, null);
                fail(link);
            } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void groupsKeepCatalogueOrderAndNoticesStayOutOfRecovery() {
        Node a = node("hy2://a@a.example#A", "g1", null, null);
        Node b = node("hy2://b@b.example#B", "g2", null, null);
        Node c = node("hy2://c@c.example#C", "g1", null, null);
        // The fourth argument "notice" marks the node as a notice, which the asserts below show is
        // never automatic.
        Node notice = new Node("hy2://x@127.0.0.1:1#到期提醒", "g2", null, "notice", false, false, null, null, null, null);
        Map<String, List<Node>> groups = Node.groups(List.of(a, b, c, notice));
        // Groups are keyed in order of first appearance, so g1 stays first and keeps a and c in
        // list order, though c comes after b.
        assertEquals(List.of(a.groupKey(), b.groupKey()), List.copyOf(groups.keySet()));
        assertEquals(List.of(a, c), groups.get(a.groupKey()));
        assertTrue(notice.notice());
        assertFalse(notice.automatic);
        // The recovery key follows the group: equal for a and c in g1, and different for b in g2.
        assertEquals(a.recoveryKey(), c.recoveryKey());
        assertNotEquals(a.recoveryKey(), b.recoveryKey());
    }

    @Test public void continuityFindsTheNewInstanceByIdThenEndpointThenLine() {
        // rotated shares endpoint and route with old but not its credential; sibling shares only
        // the route; notice matches old in every field but is a notice.
        Node old = node("hy2://old@a.example#A", "g", "ep-1", "r-1");
        Node same = node("hy2://old@a.example#A", "g", "ep-1", "r-1");
        Node rotated = node("hy2://new@a.example#A2", "g", "ep-1", "r-1");
        Node sibling = node("hy2://s@b.example#B", "g", "ep-2", "r-1");
        Node notice = new Node("hy2://old@a.example#A", "g", null, "notice", false, true, null, null, "ep-1", "r-1");
        // The order of preference is the same id (found even when listed last), then the same
        // endpoint, then the same route; the notice is never chosen.
        assertSame(same, CatalogueContinuity.selection(old, List.of(notice, sibling, rotated, same)));
        assertSame(rotated, CatalogueContinuity.selection(old, List.of(notice, sibling, rotated)));
        assertSame(sibling, CatalogueContinuity.selection(old, List.of(notice, sibling)));
        // With nothing shared the result is null, as it also is when there is no former node.
        assertNull(CatalogueContinuity.selection(old, List.of(notice, node("hy2://z@z.example", "g", "ep-9", "r-9"))));
        assertNull(CatalogueContinuity.selection(null, List.of(same)));
    }
}
