/*
 * One short paragraph about the selected node's protocol for the diagnostic report: which
 * protocol, security, flow, fingerprint and UDP setting it asks for, never its server, key or
 * link. Values outside a plain token form are reported as "other".
 */
package com.evlebex.nativeandroid.engine;

import com.evlebex.nativeandroid.domain.Node;

import java.util.Locale;

public final class ProtocolCapabilities {
    public static String report(Node node) {
        if (node == null) return "protocol none selected";
        StringBuilder text = new StringBuilder("protocol ").append(token(node.protocol))
                .append(" udp ").append(node.udp ? "on" : "off");
        if (node.protocol.equals("vless")) {
            text.append("\nvless security ").append(value(node, "security"))
                    .append(" flow ").append(value(node, "flow"))
                    .append(" fp ").append(value(node, "fp"))
                    .append(" transport ").append(value(node, "type"))
                    .append(" reality-key ").append(node.parameters.containsKey("pbk") ? "present" : "absent");
        } else {
            text.append("\nhysteria2 obfs ").append(value(node, "obfs"))
                    .append(" pinned ").append(node.parameters.containsKey("pinSHA256") ? "yes" : "no")
                    .append(" insecure ").append(value(node, "insecure"));
        }
        return text.toString();
    }

    private static String value(Node node, String key) {
        String value = node.parameters.get(key);
        return value == null || value.isEmpty() ? "-" : token(value);
    }

    /** Only short plain tokens are echoed, so nothing resembling a key or a link leaves. */
    private static String token(String value) {
        return value.matches("[A-Za-z0-9._-]{1,24}") ? value.toLowerCase(Locale.ROOT) : "other";
    }

    private ProtocolCapabilities() {}
}
