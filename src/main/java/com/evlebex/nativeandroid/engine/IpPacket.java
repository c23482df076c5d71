/*
 * One IPv4 or IPv6 packet read from the TUN, and the packets written back toward the client. The
 * parser keeps version, protocol, both raw addresses and payload, the whole transport segment
 * (header included) cut at the IP-declared end; transportValid checks that segment. The builders
 * answer the packet they are called on, so source and destination swap: reply wraps a finished
 * transport segment, udpReply a UDP payload, resetTcp answers a stray segment as a closed port
 * does, and unreachableUdp refuses a datagram with ICMP port unreachable. Every built packet has a
 * 20-byte IPv4 or 40-byte IPv6 header, so a segment sized TUN_MTU - 40/60 fills exactly one MTU,
 * and carries correct IP and transport checksums. The static helpers read and write big-endian
 * fields and join arrays for the rest of the engine.
 */
package com.evlebex.nativeandroid.engine;

import java.io.IOException;
import java.util.Arrays;

public final class IpPacket {
    private static final int ICMP = 1, TCP = 6, UDP = 17, ICMPV6 = 58;
    public final int version;
    public final int protocol;
    public final byte[] source;
    public final byte[] destination;
    public final byte[] payload;
    /** An IPv4 fragment: its first bytes are no transport header (or not all of one). */
    private final boolean fragment;
    /** The packet's first bytes, as much as an ICMP error may quote. */
    private final byte[] quote;

    public IpPacket(byte[] raw) throws IOException {
        if (raw.length < 20) throw invalid();
        version = (raw[0] & 0xff) >>> 4;
        int header, end;
        if (version == 4) {
            header = (raw[0] & 15) * 4; end = u16(raw, 2);
            // RFC 791: the header checksum covers the header alone and sums to 0xFFFF when intact.
            if (header < 20 || end < header || end > raw.length || fold(sum(raw, 0, header, 0)) != 0xffff) throw invalid();
            protocol = raw[9] & 0xff;
            fragment = (u16(raw, 6) & 0x3fff) != 0;
            source = Arrays.copyOfRange(raw, 12, 16); destination = Arrays.copyOfRange(raw, 16, 20);
        } else if (version == 6) {
            // Extension headers are not walked: such a packet keeps their number as protocol and is
            // refused by the engine, which handles only TCP and UDP.
            header = 40; end = 40 + (raw.length < 40 ? 0 : u16(raw, 4));
            if (raw.length < 40 || end > raw.length) throw invalid();
            protocol = raw[6] & 0xff; fragment = false;
            source = Arrays.copyOfRange(raw, 8, 24); destination = Arrays.copyOfRange(raw, 24, 40);
        } else throw invalid();
        payload = Arrays.copyOfRange(raw, header, end);
        quote = Arrays.copyOf(raw, Math.min(end, version == 4 ? 548 : 1232));
    }

    private static IOException invalid() { return new IOException("IP_PACKET"); }

    /**
     * A whole TCP header (data offset inside the segment) or UDP header (length field equal to the
     * segment), with a correct checksum. IPv4 UDP may omit its checksum (0); IPv6 may not (RFC
     * 8200 §8.1).
     */
    public boolean transportValid() {
        if (fragment) return false;
        if (protocol == TCP) {
            int offset = payload.length < 20 ? 0 : ((payload[12] & 0xff) >>> 4) * 4;
            if (offset < 20 || offset > payload.length) return false;
        } else if (protocol == UDP) {
            if (payload.length < 8 || u16(payload, 4) != payload.length) return false;
            if (u16(payload, 6) == 0) return version == 4;
        } else return false;
        return fold(pseudo(source, destination, protocol, payload.length) + sum(payload, 0, payload.length, 0)) == 0xffff;
    }

    /**
     * Wraps a finished transport segment from the client's peer: source and destination swapped,
     * same protocol, and the transport checksum (over the pseudo-header) written big-endian at
     * checksumOffset, 16 for TCP and 6 for UDP. The segment itself is not changed.
     */
    public byte[] reply(byte[] transport, int checksumOffset) throws IOException {
        return build(destination, source, protocol, transport, checksumOffset);
    }

    /** A reply from the address and port this datagram was sent to, to the port it came from. */
    public byte[] udpReply(byte[] data) throws IOException {
        return udpReply(data, destination, u16(payload, 2));
    }

    /** A datagram to the client from another peer; from must be of this packet's family. */
    public byte[] udpReply(byte[] data, byte[] fromAddress, int fromPort) throws IOException {
        if (fromAddress.length != source.length || data.length > 65_535 - 8) throw invalid();
        byte[] udp = new byte[8 + data.length];
        put16(udp, 0, fromPort); put16(udp, 2, u16(payload, 0)); put16(udp, 4, udp.length);
        System.arraycopy(data, 0, udp, 8, data.length);
        return build(fromAddress, source, UDP, udp, 6);
    }

    /**
     * The reset a closed port sends for this segment (RFC 9293 §3.10.7.1): with ACK set it is
     * <SEQ=SEG.ACK><CTL=RST>, otherwise <SEQ=0><ACK=SEG.SEQ+SEG.LEN><CTL=RST,ACK>, SYN and FIN
     * each counting one. A reset is never answered, so a RST gives null, which emit drops.
     */
    public byte[] resetTcp() throws IOException {
        int offset = payload.length < 20 ? 0 : ((payload[12] & 0xff) >>> 4) * 4;
        if (protocol != TCP || offset < 20 || offset > payload.length) throw invalid();
        int flags = payload[13] & 0xff;
        if ((flags & TcpMachine.RST) != 0) return null;
        byte[] tcp = new byte[20];
        put16(tcp, 0, u16(payload, 2)); put16(tcp, 2, u16(payload, 0));
        if ((flags & TcpMachine.ACK) != 0) { put32(tcp, 4, u32(payload, 8)); tcp[13] = TcpMachine.RST; }
        else {
            put32(tcp, 8, u32(payload, 4) + payload.length - offset + (flags & TcpMachine.SYN) / TcpMachine.SYN + (flags & TcpMachine.FIN));
            tcp[13] = TcpMachine.RST | TcpMachine.ACK;
        }
        tcp[12] = 5 << 4;
        return build(destination, source, TCP, tcp, 16);
    }

    /**
     * ICMP destination unreachable, port unreachable (type 3 code 3, RFC 792) or ICMPv6 type 1
     * code 4 (RFC 4443 §3.1), from the refused destination and quoting the start of this packet,
     * so the client's socket gets ECONNREFUSED at once and, for QUIC, falls back to TCP. Datagrams
     * to multicast or broadcast addresses get no error (RFC 1122 §3.2.2), so those give null.
     */
    public byte[] unreachableUdp() throws IOException {
        if (version == 4 ? (destination[0] & 0xff) >= 224 : destination[0] == (byte) 0xff) return null;
        byte[] icmp = new byte[8 + quote.length];
        icmp[0] = (byte) (version == 4 ? 3 : 1); icmp[1] = (byte) (version == 4 ? 3 : 4);
        System.arraycopy(quote, 0, icmp, 8, quote.length);
        return build(destination, source, version == 4 ? ICMP : ICMPV6, icmp, 2);
    }

    private byte[] build(byte[] from, byte[] to, int protocol, byte[] transport, int checksumOffset) throws IOException {
        int header = version == 4 ? 20 : 40;
        if (transport.length > 65_535 - (version == 4 ? header : 0) || checksumOffset + 2 > transport.length) throw invalid();
        byte[] packet = new byte[header + transport.length];
        System.arraycopy(transport, 0, packet, header, transport.length);
        packet[header + checksumOffset] = 0; packet[header + checksumOffset + 1] = 0;
        // ICMPv4 is the only one checksummed without the pseudo-header (RFC 792); a UDP checksum
        // that computes to 0 is sent as 0xFFFF, since 0 means none (RFC 768).
        long sum = sum(packet, header, transport.length, protocol == ICMP ? 0 : pseudo(from, to, protocol, transport.length));
        int checksum = ~fold(sum) & 0xffff;
        put16(packet, header + checksumOffset, checksum == 0 && protocol == UDP ? 0xffff : checksum);
        if (version == 4) {
            // Don't Fragment set and identification 0: an atomic datagram (RFC 6864); TTL 64.
            packet[0] = 0x45; put16(packet, 2, packet.length); packet[6] = 0x40; packet[8] = 64; packet[9] = (byte) protocol;
            System.arraycopy(from, 0, packet, 12, 4); System.arraycopy(to, 0, packet, 16, 4);
            put16(packet, 10, ~fold(sum(packet, 0, 20, 0)) & 0xffff);
        } else {
            packet[0] = 0x60; put16(packet, 4, transport.length); packet[6] = (byte) protocol; packet[7] = 64;
            System.arraycopy(from, 0, packet, 8, 16); System.arraycopy(to, 0, packet, 24, 16);
        }
        return packet;
    }

    /**
     * The pseudo-header sum; summed as 16-bit words, the IPv4 (RFC 9293 §3.1) and IPv6 (RFC 8200
     * §8.1) layouts give the same total for lengths below 65536.
     */
    private static long pseudo(byte[] from, byte[] to, int protocol, int length) {
        return sum(to, 0, to.length, sum(from, 0, from.length, protocol + length));
    }

    /** RFC 1071: big-endian 16-bit words added up, an odd last byte padded with zero. */
    private static long sum(byte[] bytes, int offset, int length, long total) {
        int end = offset + length;
        for (; offset + 1 < end; offset += 2) total += u16(bytes, offset);
        if (offset < end) total += (bytes[offset] & 0xff) << 8;
        return total;
    }

    private static int fold(long sum) {
        while ((sum >>> 16) != 0) sum = (sum & 0xffff) + (sum >>> 16);
        return (int) sum;
    }

    public static int u16(byte[] bytes, int offset) { return (bytes[offset] & 0xff) << 8 | bytes[offset + 1] & 0xff; }

    /** The raw 32 bits, signed; callers wanting the unsigned value use Integer.toUnsignedLong. */
    public static int u32(byte[] bytes, int offset) { return u16(bytes, offset) << 16 | u16(bytes, offset + 2); }

    public static void put16(byte[] bytes, int offset, int value) { bytes[offset] = (byte) (value >>> 8); bytes[offset + 1] = (byte) value; }

    public static void put32(byte[] bytes, int offset, int value) { put16(bytes, offset, value >>> 16); put16(bytes, offset + 2, value); }

    public static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) length += part.length;
        byte[] joined = new byte[length];
        int offset = 0;
        for (byte[] part : parts) { System.arraycopy(part, 0, joined, offset, part.length); offset += part.length; }
        return joined;
    }
}
