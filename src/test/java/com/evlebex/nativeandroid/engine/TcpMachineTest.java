/*
 * Exercises TcpMachine's handshake, data in both directions, teardown from either side and reset
 * handling, over both IP families. Each call to begin, receive, remoteData, remoteEnd or abort
 * returns a list of actions. run sorts these into emitted segments, upstream strings and the ended
 * and closed flags kept on the test instance. JUnit creates a new instance for each test, so those
 * fields start empty, apart from the explicit reset inside resetsOverIpv6.
 */
package com.evlebex.nativeandroid.engine;

import static com.evlebex.nativeandroid.engine.TcpMachine.ACK;
import static com.evlebex.nativeandroid.engine.TcpMachine.FIN;
import static com.evlebex.nativeandroid.engine.TcpMachine.PSH;
import static com.evlebex.nativeandroid.engine.TcpMachine.RST;
import static com.evlebex.nativeandroid.engine.TcpMachine.SYN;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** Drives TcpMachine with client segments built as raw packets; every packet it emits is checksum-checked. */
public class TcpMachineTest {
    /**
     * ISN is the client's initial sequence number; OUR is the one passed to TcpMachine for its own
     * side.
     */
    private static final int ISN = 1000, OUR = 5000;
    /**
     * Not final, so resetsOverIpv6 can switch to IPv6 before it opens a connection.
     */
    private byte[] client = Packets.CLIENT4, server = Packets.SERVER4;
    private final List<String> upstream = new ArrayList<>();
    private boolean ended, closed;

    private IpPacket segment(int seq, int ack, int flags, String data) throws IOException {
        return segment(seq, ack, flags, new byte[0], data);
    }

    private IpPacket segment(int seq, int ack, int flags, byte[] options, String data) throws IOException {
        // The client always writes from port 40000 to 443, with the TCP checksum at offset 16.
        return new IpPacket(Packets.packet(client, server, 6, Packets.tcp(40_000, 443, seq, ack, flags, options, data.getBytes(US_ASCII)), 16));
    }

    /** Carries out the actions; returns the emitted segments after checking checksums, addresses and ports. */
    private List<TcpMachine.Segment> run(List<TcpMachine.Action> actions) throws IOException {
        List<TcpMachine.Segment> sent = new ArrayList<>();
        for (TcpMachine.Action action : actions) {
            // Every emitted segment must travel from server to client with the ports swapped.
            if (action instanceof TcpMachine.Packet packet) {
                byte[] transport = Packets.checked(packet.data());
                IpPacket ip = new IpPacket(packet.data());
                assertArrayEquals(server, ip.source); assertArrayEquals(client, ip.destination); assertTrue(ip.transportValid());
                TcpMachine.Segment segment = new TcpMachine.Segment(transport);
                assertEquals(443, segment.sourcePort); assertEquals(40_000, segment.destinationPort);
                sent.add(segment);
            } else if (action instanceof TcpMachine.Upstream data) upstream.add(new String(data.data(), US_ASCII));
            else if (action instanceof TcpMachine.End) ended = true;
            else if (action instanceof TcpMachine.Closed) closed = true;
        }
        return sent;
    }

    private TcpMachine open() throws IOException {
        // 1200 is the MSS the machine advertises in its SYN-ACK, as the handshake test asserts.
        TcpMachine machine = new TcpMachine(segment(ISN, 0, SYN, ""), OUR, 1200);
        run(machine.begin(0));
        // The handshake's final ACK acknowledges OUR + 1 and draws no reply.
        assertTrue(run(machine.receive(segment(ISN + 1, OUR + 1, ACK, ""), 1)).isEmpty());
        assertEquals(TcpMachine.Phase.ESTABLISHED, machine.phase());
        return machine;
    }

    @Test public void handshakeDataBothWaysAndClientClosesFirst() throws IOException {
        // MSS 1460, NOP, window scale 7
        TcpMachine machine = new TcpMachine(segment(ISN, 0, SYN, new byte[]{2, 4, 5, (byte) 0xb4, 1, 3, 3, 7}, ""), OUR, 1200);
        TcpMachine.Segment synAck = run(machine.begin(0)).get(0);
        assertEquals(SYN | ACK, synAck.flags); assertEquals(OUR, synAck.sequence); assertEquals(ISN + 1, synAck.acknowledgement);
        // The machine advertises 1200 regardless of the client's 1460 and sends window scale 0.
        assertEquals(1200, synAck.mss); assertEquals(0, synAck.windowScale);
        assertTrue(run(machine.receive(segment(ISN + 1, OUR + 1, ACK, ""), 1)).isEmpty());

        List<TcpMachine.Segment> ack = run(machine.receive(segment(ISN + 1, OUR + 1, ACK | PSH, "hello"), 2));
        // ISN + 1 + 5 bytes of "hello" gives ISN + 6.
        assertEquals(List.of("hello"), upstream); assertEquals(ISN + 6, ack.get(0).acknowledgement); assertEquals(0, ack.get(0).data.length);
        TcpMachine.Segment data = run(machine.remoteData("world".getBytes(US_ASCII), 3)).get(0);
        // Data starts at OUR + 1, because the SYN used OUR.
        assertEquals("world", new String(data.data, US_ASCII)); assertEquals(OUR + 1, data.sequence); assertEquals(ACK | PSH, data.flags);
        assertTrue(run(machine.receive(segment(ISN + 6, OUR + 6, ACK, ""), 4)).isEmpty());

        // The FIN takes one sequence number, so the acknowledgement becomes ISN + 7. ended is set,
        // but the machine stays open until its own FIN is acknowledged.
        List<TcpMachine.Segment> finAck = run(machine.receive(segment(ISN + 6, OUR + 6, ACK | FIN, ""), 5));
        assertTrue(ended); assertEquals(ISN + 7, finAck.get(finAck.size() - 1).acknowledgement); assertFalse(closed);
        TcpMachine.Segment fin = run(machine.remoteEnd(6)).get(0);
        // The FIN follows the five bytes of "world" at OUR + 6.
        assertEquals(ACK | FIN, fin.flags); assertEquals(OUR + 6, fin.sequence);
        // Acknowledging OUR + 7 covers the machine's FIN and closes the connection.
        run(machine.receive(segment(ISN + 7, OUR + 7, ACK, ""), 7));
        assertTrue(closed); assertEquals(TcpMachine.Phase.CLOSED, machine.phase());
    }

    @Test public void outOfOrderDataIsReassembledAndDuplicatesAreAcked() throws IOException {
        TcpMachine machine = open();
        // "def" starts at ISN + 4, ahead of the expected ISN + 1. It is held back, and the
        // acknowledgement stays at ISN + 1.
        List<TcpMachine.Segment> early = run(machine.receive(segment(ISN + 4, OUR + 1, ACK, "def"), 2));
        assertTrue(upstream.isEmpty()); assertEquals(ISN + 1, early.get(0).acknowledgement);
        List<TcpMachine.Segment> filled = run(machine.receive(segment(ISN + 1, OUR + 1, ACK, "abc"), 3));
        // "abc" fills the gap, both pieces go upstream in order, and the acknowledgement jumps to
        // ISN + 7.
        assertEquals(List.of("abc", "def"), upstream); assertEquals(ISN + 7, filled.get(0).acknowledgement);
        List<TcpMachine.Segment> repeat = run(machine.receive(segment(ISN + 1, OUR + 1, ACK, "abc"), 4));
        // A retransmitted "abc" is not delivered again, but it is still acknowledged.
        assertEquals(2, upstream.size()); assertEquals(ISN + 7, repeat.get(0).acknowledgement);
    }

    @Test public void serverClosesFirstAfterItsData() throws IOException {
        TcpMachine machine = open();
        run(machine.remoteData("bye".getBytes(US_ASCII), 2));
        TcpMachine.Segment fin = run(machine.remoteEnd(3)).get(0);
        // "bye" occupies OUR + 1 to OUR + 3, so the FIN sits at OUR + 4.
        assertEquals(ACK | FIN, fin.flags); assertEquals(OUR + 4, fin.sequence);
        assertEquals(TcpMachine.Phase.CLOSING, machine.phase());
        // The client acknowledges the FIN, but it has not closed its own side yet, so the machine
        // stays open.
        run(machine.receive(segment(ISN + 1, OUR + 5, ACK, ""), 4));
        assertFalse(closed);
        List<TcpMachine.Segment> last = run(machine.receive(segment(ISN + 1, OUR + 5, ACK | FIN, ""), 5));
        // The client's FIN at ISN + 1 is acknowledged at ISN + 2 and ends the connection.
        assertTrue(ended); assertTrue(closed); assertEquals(ISN + 2, last.get(0).acknowledgement);
    }

    @Test public void resetsOverIpv6() throws IOException {
        client = Packets.CLIENT6; server = Packets.SERVER6;
        TcpMachine machine = open();
        // A reset off receiveNext only draws an acknowledgement.
        List<TcpMachine.Segment> challenge = run(machine.receive(segment(ISN + 100, 0, RST, ""), 2));
        // A reset at ISN + 100 does not match the expected ISN + 1, so the machine answers with an
        // ACK at ISN + 1 and stays open.
        assertEquals(ACK, challenge.get(0).flags); assertEquals(ISN + 1, challenge.get(0).acknowledgement); assertFalse(closed);
        run(machine.remoteData("x".getBytes(US_ASCII), 3));
        TcpMachine.Segment reset = run(machine.abort()).get(0);
        // After one byte at OUR + 1, the abort reset carries sequence OUR + 2.
        assertEquals(RST | ACK, reset.flags); assertEquals(OUR + 2, reset.sequence); assertTrue(closed);

        // The second machine reports through the same flags, so closed is cleared by hand.
        closed = false;
        TcpMachine other = open();
        // A reset exactly at the expected ISN + 1 closes the connection.
        run(other.receive(segment(ISN + 1, 0, RST, ""), 2));
        assertTrue(closed); assertEquals(TcpMachine.Phase.CLOSED, other.phase());
    }
}
