/*
 * Test helper that builds IPv4 and IPv6 packets and verifies packets the engine emits. It computes
 * ones'-complement checksums with its own routines. Tests build a transport with tcp or udp and
 * wrap it with packet, which fills in the header and checksums. They pass engine output to
 * checked, which asserts header fields and checksums and returns the transport bytes.
 */
package com.evlebex.nativeandroid.engine;

import static org.junit.Assert.assertEquals;

/** Builds client packets and checks packets the engine emits, with checksums computed here independently of IpPacket. */
final class Packets {
    static final byte[] CLIENT4 = {10, 0, 0, 2}, SERVER4 = {93, (byte) 184, (byte) 216, 34};
    static final byte[] CLIENT6 = v6addr(0xfd00, 2), SERVER6 = v6addr(0x2001, 0x44);

    /**
     * Sets first as the top 16-bit group and last as the final byte, with all other bytes zero.
     */
    static byte[] v6addr(int first, int last) { byte[] a = new byte[16]; a[0] = (byte) (first >> 8); a[1] = (byte) first; a[15] = (byte) last; return a; }

    /**
     * Adds bytes as big-endian 16-bit words: even positions count as high bytes. An odd trailing
     * byte is padded, so 12 34 56 sums to 0x1234 + 0x5600.
     */
    static long sum(byte[] b, int off, int len) {
        long s = 0;
        for (int i = 0; i < len; i++) s += (b[off + i] & 0xff) << ((i & 1) == 0 ? 8 : 0);
        return s;
    }

    /**
     * Adds the carries above 16 bits back in until the sum fits; for example 0x1fffe becomes
     * 0xfffe + 1 = 0xffff.
     */
    static int fold(long s) { while (s > 0xffff) s = (s & 0xffff) + (s >>> 16); return (int) s; }

    /**
     * Source and destination addresses sit next to each other in both header layouts, so 2 * alen
     * bytes from addr cover both. The protocol and transport length are then added.
     */
    static int pseudo(byte[] packet, int addr, int alen, int proto, int len) { return fold(sum(packet, addr, 2 * alen) + proto + len); }

    /** A full IPv4 (4-byte addresses) or IPv6 packet; checksumOffset < 0 leaves the transport checksum as given. */
    static byte[] packet(byte[] src, byte[] dst, int proto, byte[] transport, int checksumOffset) {
        // The address length picks the family: 4 bytes means IPv4 with a 20-byte header, otherwise
        // IPv6 with a 40-byte header.
        boolean v4 = src.length == 4; int h = v4 ? 20 : 40;
        byte[] p = new byte[h + transport.length];
        System.arraycopy(transport, 0, p, h, transport.length);
        // 0x45 means version 4 with a five-word header. Total length, TTL 64, protocol and both
        // addresses follow at their fixed offsets.
        if (v4) { p[0] = 0x45; p[2] = (byte) (p.length >> 8); p[3] = (byte) p.length; p[8] = 64; p[9] = (byte) proto; System.arraycopy(src, 0, p, 12, 4); System.arraycopy(dst, 0, p, 16, 4); }
        else { p[0] = 0x60; p[4] = (byte) (transport.length >> 8); p[5] = (byte) transport.length; p[6] = (byte) proto; p[7] = 64; System.arraycopy(src, 0, p, 8, 16); System.arraycopy(dst, 0, p, 24, 16); }
        if (checksumOffset >= 0) {
            // ICMP over IPv4 (protocol 1) uses no pseudo header; every other protocol, ICMPv6
            // included, does.
            int c = ~fold(sum(p, h, transport.length) + (proto == 1 ? 0 : pseudo(p, v4 ? 12 : 8, src.length, proto, transport.length))) & 0xffff;
            // A UDP checksum of zero is sent as 0xffff, because zero would mean no checksum.
            if (c == 0 && proto == 17) c = 0xffff;
            p[h + checksumOffset] = (byte) (c >> 8); p[h + checksumOffset + 1] = (byte) c;
        }
        // The IPv4 header checksum is computed last, while its field is still zero, so it covers
        // the final length and protocol.
        if (v4) { int c = ~fold(sum(p, 0, 20)) & 0xffff; p[10] = (byte) (c >> 8); p[11] = (byte) c; }
        return p;
    }

    static byte[] tcp(int sport, int dport, int seq, int ack, int flags, byte[] options, byte[] data) {
        byte[] t = new byte[20 + options.length + data.length];
        IpPacket.put16(t, 0, sport); IpPacket.put16(t, 2, dport); IpPacket.put32(t, 4, seq); IpPacket.put32(t, 8, ack);
        t[12] = (byte) ((20 + options.length) / 4 << 4); t[13] = (byte) flags; IpPacket.put16(t, 14, 65_535);
        System.arraycopy(options, 0, t, 20, options.length); System.arraycopy(data, 0, t, 20 + options.length, data.length);
        return t;
    }

    static byte[] udp(int sport, int dport, byte[] data) {
        byte[] u = new byte[8 + data.length];
        IpPacket.put16(u, 0, sport); IpPacket.put16(u, 2, dport); IpPacket.put16(u, 4, u.length);
        System.arraycopy(data, 0, u, 8, data.length);
        return u;
    }

    /** Asserts the IP header and transport checksums and lengths of an emitted packet and returns its transport part. */
    static byte[] checked(byte[] p) {
        // The family is read from the version nibble.
        boolean v4 = (p[0] & 0xf0) == 0x40; int h = v4 ? 20 : 40, proto = p[v4 ? 9 : 6] & 0xff;
        // A valid IPv4 header sums, checksum included, to 0xffff after folding.
        if (v4) { assertEquals(0x45, p[0]); assertEquals(p.length, IpPacket.u16(p, 2)); assertEquals(0xffff, fold(sum(p, 0, 20))); }
        else { assertEquals(0x60, p[0]); assertEquals(p.length - 40, IpPacket.u16(p, 4)); }
        int len = p.length - h;
        // Same pseudo-header rule as packet. A correct transport checksum makes the whole sum fold
        // to 0xffff.
        long s = sum(p, h, len) + (proto == 1 ? 0 : pseudo(p, v4 ? 12 : 8, v4 ? 4 : 16, proto, len));
        assertEquals("transport checksum", 0xffff, fold(s));
        return java.util.Arrays.copyOfRange(p, h, p.length);
    }
}
