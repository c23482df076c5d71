/*
 * Judges the reply to a health probe's root NS query (DnsMessage.query(id, "", 2)) sent through
 * the proxy. Any reply proves the path; this decides whether the resolver behind it is usable, and
 * false makes the probe fail as HEALTH_TARGET, which does not count against the node.
 */
package com.evlebex.nativeandroid.engine;

final class HealthDns {
    private HealthDns() {}

    /**
     * The reply must match the query (id, QR, name, type), carry RCODE 0 and at least one answer:
     * every working recursive resolver knows the root servers, so an empty or refused answer marks
     * a broken or intercepting resolver. TC is allowed, since the query offers no EDNS. Malformed
     * input gives false, never an exception.
     */
    static boolean healthy(byte[] query, byte[] response) {
        return query != null && response != null && DnsMessage.matches(query, response)
                && (response[3] & 15) == 0 && IpPacket.u16(response, 6) > 0;
    }
}
