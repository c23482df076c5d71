/*
 * Checks how IpPacket parses packets and which replies it builds for them. The cases cover UDP
 * answers, ICMP port-unreachable messages that quote the original, TCP resets for stray segments,
 * and the refusal of truncated or inconsistent input. Every emitted packet passes through
 * Packets.checked, which recomputes lengths and checksums on its own. The packet is then parsed
 * again with IpPacket, so a wrong address, port or checksum fails here.
 */
package com.evlebex.nativeandroid.engine;

import static com.evlebex.nativeandroid.engine.Packets.CLIENT4;
import static com.evlebex.nativeandroid.engine.Packets.CLIENT6;
import static com.evlebex.nativeandroid.engine.Packets.SERVER4;
import static com.evlebex.nativeandroid.engine.Packets.SERVER6;
import static com.evlebex.nativeandroid.engine.Packets.checked;
import static com.evlebex.nativeandroid.engine.Packets.packet;
import static com.evlebex.nativeandroid.engine.Packets.tcp;
import static com.evlebex.nativeandroid.engine.Packets.udp;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

public class IpPacketTest {
    @Test public void udpRepliesInBothFamilies() throws IOException {
        // The final 6 is the UDP checksum offset inside the transport header, so packet fills in a
        // valid checksum.
        IpPacket query = new IpPacket(packet(CLIENT4, SERVER4, 17, udp(40_000, 53, "query".getBytes(US_ASCII)), 6));
        assertTrue(query.transportValid()); assertEquals(4, query.version); assertEquals(17, query.protocol);
        byte[] reply = query.udpReply("answer".getBytes(US_ASCII));
        byte[] udp = checked(reply);
        IpPacket back = new IpPacket(reply);
        assertArrayEquals(SERVER4, back.source); assertArrayEquals(CLIENT4, back.destination); assertTrue(back.transportValid());
        // The plain reply swaps the ports: the source is 53 and the destination is the client's
        // 40000.
        assertEquals(53, IpPacket.u16(udp, 0)); assertEquals(40_000, IpPacket.u16(udp, 2));
        assertEquals("answer", new String(udp, 8, udp.length - 8, US_ASCII));

        // IPv6, answered by a peer other than the one the client wrote to.
        IpPacket first = new IpPacket(packet(CLIENT6, SERVER6, 17, udp(5_000, 3_478, new byte[]{1}), 6));
        byte[] peer = Packets.v6addr(0x2001, 0x99);
        // Passing a peer and a port overrides the reply's source, while the destination stays the
        // original client.
        byte[] other = first.udpReply(new byte[]{7, 8, 9}, peer, 9_999);
        byte[] udp6 = checked(other);
        IpPacket parsed = new IpPacket(other);
        assertEquals(6, parsed.version); assertArrayEquals(peer, parsed.source); assertArrayEquals(CLIENT6, parsed.destination);
        // The UDP length is 11: an 8-byte header plus 3 payload bytes.
        assertEquals(9_999, IpPacket.u16(udp6, 0)); assertEquals(5_000, IpPacket.u16(udp6, 2)); assertEquals(11, IpPacket.u16(udp6, 4));
        // An IPv4 source for a packet that arrived over IPv6 is refused with IOException.
        assertThrows(IOException.class, () -> first.udpReply(new byte[1], SERVER4, 1));
    }

    @Test public void unreachableIsIcmpPortUnreachableQuotingTheDatagram() throws IOException {
        byte[] raw = packet(CLIENT4, SERVER4, 17, udp(40_000, 443, new byte[30]), 6);
        byte[] reply = new IpPacket(raw).unreachableUdp();
        byte[] icmp = checked(reply);
        // reply[9] is the IPv4 protocol field, 1 for ICMP. The message appears to come from the
        // server the client wrote to.
        assertEquals(1, reply[9]); assertArrayEquals(SERVER4, Arrays.copyOfRange(reply, 12, 16));
        // Type 3 and code 3, followed by the whole original packet after the 8-byte ICMP header.
        assertEquals(3, icmp[0]); assertEquals(3, icmp[1]); assertArrayEquals(raw, Arrays.copyOfRange(icmp, 8, icmp.length));

        // ICMPv6 quotes as much as fits in 1280 bytes.
        byte[] big = packet(CLIENT6, SERVER6, 17, udp(40_000, 443, new byte[2_000]), 6);
        byte[] reply6 = new IpPacket(big).unreachableUdp();
        byte[] icmp6 = checked(reply6);
        // The reply is capped at 1280 bytes. Byte 6 is the IPv6 next header, 58 for ICMPv6.
        assertEquals(1280, reply6.length); assertEquals(58, reply6[6]); assertArrayEquals(SERVER6, Arrays.copyOfRange(reply6, 8, 24));
        // The quote is 1280 - 40 IPv6 header - 8 ICMPv6 header = 1232 bytes, which is the head of
        // the 2048-byte original. Type 1 and code 4 are the ICMPv6 port-unreachable values.
        assertEquals(1, icmp6[0]); assertEquals(4, icmp6[1]); assertArrayEquals(Arrays.copyOf(big, 1232), Arrays.copyOfRange(icmp6, 8, icmp6.length));

        // A datagram sent to a multicast destination draws no unreachable message, so the result
        // is null.
        assertNull(new IpPacket(packet(CLIENT4, new byte[]{(byte) 224, 0, 0, (byte) 251}, 17, udp(5353, 5353, new byte[4]), 6)).unreachableUdp());
    }

    @Test public void resetAnswersAStraySegmentAsAClosedPort() throws IOException {
        // No ACK: <SEQ=0><ACK=SEG.SEQ+SEG.LEN><CTL=RST,ACK>, the FIN counting one.
        byte[] noAck = checked(new IpPacket(packet(CLIENT4, SERVER4, 6, tcp(40_000, 80, 100, 0, TcpMachine.FIN, new byte[0], "abc".getBytes(US_ASCII)), 16)).resetTcp());
        TcpMachine.Segment reset = new TcpMachine.Segment(noAck);
        assertEquals(TcpMachine.RST | TcpMachine.ACK, reset.flags); assertEquals(0, reset.sequence); assertEquals(104, reset.acknowledgement);
        assertEquals(80, reset.sourcePort); assertEquals(40_000, reset.destinationPort); assertEquals(0, reset.window);
        // With ACK: <SEQ=SEG.ACK><CTL=RST>.
        TcpMachine.Segment acked = new TcpMachine.Segment(checked(new IpPacket(packet(CLIENT6, SERVER6, 6, tcp(40_000, 80, 100, 555, TcpMachine.ACK, new byte[0], new byte[0]), 16)).resetTcp()));
        assertEquals(TcpMachine.RST, acked.flags); assertEquals(555, acked.sequence);
        // A reset is never answered with a reset.
        assertNull(new IpPacket(packet(CLIENT4, SERVER4, 6, tcp(40_000, 80, 1, 0, TcpMachine.RST, new byte[0], new byte[0]), 16)).resetTcp());
    }

    @Test public void truncatedOrCorruptPacketsAreRefused() throws IOException {
        byte[] good = packet(CLIENT4, SERVER4, 17, udp(1_000, 2_000, "data".getBytes(US_ASCII)), 6);
        // One byte shorter than the total length the header declares.
        assertThrows(IOException.class, () -> new IpPacket(Arrays.copyOf(good, good.length - 1)));
        // Changing TTL without redoing the header checksum leaves the header invalid, so the
        // constructor throws.
        byte[] header = good.clone(); header[8]--;
        assertThrows(IOException.class, () -> new IpPacket(header));
        // Forty zero bytes carry no valid version, so they are refused.
        assertThrows(IOException.class, () -> new IpPacket(new byte[40]));
        // A flipped payload bit still parses, because the IP header is intact, but the UDP
        // checksum no longer matches.
        byte[] body = good.clone(); body[body.length - 1] ^= 1;
        assertFalse(new IpPacket(body).transportValid());
        // More-fragments set (header checksum redone): the "ports" are not trustworthy.
        byte[] fragment = good.clone(); fragment[6] = 0x20; fragment[10] = fragment[11] = 0;
        int sum = ~Packets.fold(Packets.sum(fragment, 0, 20)) & 0xffff; fragment[10] = (byte) (sum >> 8); fragment[11] = (byte) sum;
        assertFalse(new IpPacket(fragment).transportValid());
        // A data offset of 15 words claims a 60-byte header inside a 20-byte segment.
        byte[] offset = tcp(1, 2, 0, 0, TcpMachine.SYN, new byte[0], new byte[0]); offset[12] = (byte) 0xf0;
        assertFalse(new IpPacket(packet(CLIENT4, SERVER4, 6, offset, 16)).transportValid());
        // IPv6 UDP must carry a checksum.
        assertFalse(new IpPacket(packet(CLIENT6, SERVER6, 17, udp(1, 2, new byte[3]), -1)).transportValid());
    }
}
