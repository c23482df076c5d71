/*
 * Tests QUIC building blocks one at a time. QuicWire's varints, packet-number expansion and Retry
 * check are covered first. Then come QuicTls packet protection against fixed vectors and the
 * key-phase rollover in Phases. Last are QuicConnection's stream buffers and its loss detection
 * over sent packets. Each test builds its object directly and drives it with fixed inputs, so
 * every expected value can be traced by hand.
 */
package com.evlebex.nativeandroid.engine;

import static com.evlebex.nativeandroid.engine.QuicWire.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.EOFException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** QUIC rules: varints, packet numbers, RFC 9001 Appendix A protection, key update, streams, loss. */
public class QuicTest {
    /**
     * The client's original destination connection ID, from which initial derives both Initial key
     * sets.
     */
    private static final byte[] DCID = hex("8394c8f03e515708");
    private static final String SERVER_PAYLOAD = "02000000000600405a020000560303eefce7f7b37ba1d1632e96677825ddf73988cfc79825df566dc5430b9a045a1200130100002e00330024001d00209d3c940d89690b84d08a60993c144eca684d1081287c834d5311bcf32bb9da1a002b00020304";
    private static final String SERVER_PACKET = "cf000000010008f067a5502a4262b5004075c0d95a482cd0991cd25b0aac406a5816b6394100f37a1c69797554780bb38cc5a99f5ede4cf73c3ec2493a1839b3dbcba3f6ea46c5b7684df3548e7ddeb9c3bf9c73cc3f3bded74b562bfb19fb84022f8ef4cdd93795d77d06edbb7aaf2f58891850abbdca3d20398c276456cbc42158407dd074ee";

    @Test public void varintsUseTheShortestFormWithinBounds() throws Exception {
        // 63 fits in one byte, 64 needs two (0x4040), 16383 is the largest two-byte value, 16384
        // takes four bytes, and 0 takes one.
        assertArrayEquals(hex("3f40407fff8000400000"), QuicWire.values(63, 64, 16_383, 16_384, 0));
        // MAX encodes as eight bytes with every bit set; one above it, or any negative value, is
        // rejected.
        assertArrayEquals(hex("ffffffffffffffff"), QuicWire.values(QuicWire.MAX));
        assertThrows(IllegalArgumentException.class, () -> QuicWire.values(QuicWire.MAX + 1));
        assertThrows(IllegalArgumentException.class, () -> QuicWire.values(-1));
        // RFC 9000 Appendix A.1 samples, including a non-minimal two-byte 37.
        QuicWire.Cursor c = new QuicWire.Cursor(hex("c2197c5eff14e88c9d7f3e7d7bbd254025"));
        // Each integer call consumes one varint. The final two 37s show that the one-byte 0x25 and
        // the two-byte 0x4025 decode to the same value.
        for (long v : new long[]{151_288_809_941_952_652L, 494_878_333, 15_293, 37, 37}) assertEquals(v, c.integer());
        // The first byte announces a four-byte varint, but only three bytes follow.
        assertThrows(EOFException.class, () -> new QuicWire.Cursor(hex("9d7f3e")).integer());
    }

    @Test public void packetNumbersExpandNearTheLargestReceived() {
        // The arguments are the largest packet number received, the truncated value and its width
        // in bits.
        assertEquals(0xa82f9b32L, QuicWire.packetNumber(0xa82f30eaL, 0x9b32, 16)); // RFC 9000 A.3
        // After 0xff, the truncated 0x01 expands to 0x101, the candidate nearest the expected
        // 0x100.
        assertEquals(0x101, QuicWire.packetNumber(0xff, 0x01, 8));
        // Near 0x101, 0xff stays 0xff, because 0x1ff would be farther away.
        assertEquals(0xff, QuicWire.packetNumber(0x101, 0xff, 8));
        // With nothing received yet (-1), a truncated 0 means packet 0.
        assertEquals(0, QuicWire.packetNumber(-1, 0, 32));
    }

    @Test public void initialProtectionMatchesRfc9001AppendixA() throws Exception {
        // A.3: the server Initial seals to the published bytes and opens again with its header
        // protection removed; the client derives the same server keys from its DCID.
        QuicTls.Keys server = QuicTls.initial(DCID)[1];
        // 2 is the packet number length in bytes, matching the low bits of the first header byte;
        // 1 is the packet number.
        byte[] sealed = server.seal(hex("c1000000010008f067a5502a4262b50040750001"), 2, 1, hex(SERVER_PAYLOAD));
        assertArrayEquals(hex(SERVER_PACKET), sealed);
        // 18 is where the packet number starts in this long header. The last argument is the
        // largest packet number received so far.
        QuicTls.Opened opened = QuicTls.initial(DCID)[1].open(hex(SERVER_PACKET), 0, 18, sealed.length, 0);
        assertEquals(1, opened.pn());
        assertArrayEquals(hex(SERVER_PAYLOAD), opened.payload());
        byte[] tampered = hex(SERVER_PACKET);
        // A single flipped bit in the protected bytes must fail authentication.
        tampered[40] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> server.open(tampered, 0, 18, tampered.length, 0));
        // A.4: the Retry integrity tag names the original DCID.
        byte[] retry = hex("ff000000010008f067a5502a4262b5746f6b656e04a265ba2eff4d829058fb3f0f2496ba");
        assertTrue(QuicWire.retryValid(DCID, retry));
        // A DCID differing in one byte makes the same Retry invalid.
        assertFalse(QuicWire.retryValid(hex("8394c8f03e515709"), retry));
    }

    @Test public void keyUpdateRollsReceiveKeysAndKeepsThePreviousForLatePackets() throws Exception {
        // A.5: "quic ku" from the published secret.
        assertArrayEquals(hex("1223504755036d556342ee9361d253421a826c9ecdf3c7148684b36b714881f9"),
                new QuicTls.Keys(hex("9ac4f4f22615332042d6502614826c1a4790c5e18f2d44d01703159bc6ce7ff1")).next().secret);
        // Three successive generations derived by next from one starting secret.
        QuicTls.Keys zero = new QuicTls.Keys(new byte[32]), one = zero.next(), two = one.next();
        // The receiver starts from the same secret as zero, so its derived generations match the
        // sender's.
        QuicTls.Phases phases = new QuicTls.Phases(new QuicTls.Keys(new byte[32]));
        // Packet 2 is held back past the update at 3 and still opens with the old keys; 6 opens
        // with the generation after that, phase bit 0 again.
        long largest = -1;
        // Each step lists the sender's keys, the packet number and the receiver generation
        // expected after opening. Packet 2 arrives after the update and opens with the previous
        // keys, while the receiver's current generation stays 1.
        Object[][] steps = {{zero, 0L, 0}, {zero, 1L, 0}, {one, 3L, 1}, {zero, 2L, 1}, {one, 4L, 1}, {two, 6L, 2}};
        for (Object[] step : steps) {
            long pn = (Long) step[1];
            byte[] packet = shortPacket((QuicTls.Keys) step[0], pn, new byte[]{1, (byte) pn});
            QuicTls.Opened opened = phases.open(packet, 0, 5, packet.length, largest);
            assertEquals(pn, opened.pn());
            assertArrayEquals(Arrays.copyOf(new byte[]{1, (byte) pn}, 20), opened.payload());
            assertEquals(step[2], phases.current.generation);
            largest = Math.max(largest, pn);
        }
        // A packet sealed under a key the receiver never derived fails and changes nothing.
        byte[] forged = shortPacket(two.next().next(), 7, new byte[]{1});
        assertThrows(GeneralSecurityException.class, () -> phases.open(forged, 0, 5, forged.length, 6));
        assertEquals(2, phases.current.generation);
    }

    private static byte[] shortPacket(QuicTls.Keys keys, long pn, byte[] payload) throws Exception {
        // 0x43 with the key-phase bit taken from the generation's parity is followed by four DCID
        // bytes and a four-byte packet number. The packet number's low byte holds pn.
        byte[] header = {(byte) (0x43 | (keys.generation & 1) << 2), 9, 9, 9, 9, 0, 0, 0, (byte) pn};
        return keys.seal(header, 4, pn, Arrays.copyOf(payload, 20));
    }

    @Test public void streamsReassembleWithinCreditAndResendLostRanges() throws Exception {
        // Accepts up to offset 100; data past that limit throws Failure with code 0x03, as the
        // small inbound below shows.
        QuicConnection.Inbound in = new QuicConnection.Inbound(100, 0x03);
        // add returns how far the highest received offset advanced: from 0 to 15 here, then 0 for
        // the overlap and 5 for the bytes that reach 20.
        assertEquals(15, in.add(10, "bbbbb".getBytes(), false));
        assertNull(in.poll());
        assertEquals(0, in.add(0, "aaaaaaaaaabb".getBytes(), false)); // overlaps what is held
        assertEquals("aaaaaaaaaabb", new String(in.poll()));
        // Only the held bytes 12 to 15 remain after the overlap, because bytes 10 and 11 were
        // already delivered.
        assertEquals("bbb", new String(in.poll()));
        assertEquals(5, in.add(15, "ccccc".getBytes(), true));
        // Once FIN fixes the final size at 20, bytes at 20 and 21 break that size, which is code
        // 0x06.
        assertEquals(0x06, assertThrows(QuicConnection.Failure.class, () -> in.add(20, "XY".getBytes(), false)).code);
        assertEquals("ccccc", new String(in.poll()));
        assertTrue(in.finished());
        QuicConnection.Inbound small = new QuicConnection.Inbound(8, 0x03);
        // 4 + 5 = 9 exceeds the limit of 8.
        assertEquals(0x03, assertThrows(QuicConnection.Failure.class, () -> small.add(4, new byte[5], false)).code);

        // Sending: new bytes stop at the peer's limit; a lost range goes out again before new
        // bytes, and an acknowledged one never does.
        QuicConnection.Outbound out = new QuicConnection.Outbound(null);
        out.write("0123456789".getBytes(), true);
        // Pieces are at most 4 bytes and stop at the peer limit 6, so the second piece is cut to 2
        // and a third take returns null.
        QuicConnection.Piece first = out.take(4, 6), second = out.take(4, 6);
        assertEquals(List.of(0L, 4L, 4, 2), List.of(first.offset(), second.offset(), first.length(), second.length()));
        assertNull(out.take(4, 6));
        out.lose(0, 4, false);
        // Bytes 2 to 4 are acknowledged after being marked lost, so only 0 to 2 are sent again,
        // ahead of any new bytes.
        out.ack(2, 2, false);
        QuicConnection.Piece again = out.take(100, 6);
        assertEquals(List.of(0L, 2), List.of(again.offset(), again.length()));
        // The remaining new bytes 6 to 10 carry FIN, because write was given true.
        QuicConnection.Piece last = out.take(100, 100);
        assertEquals(List.of(6L, 4, true), List.of(last.offset(), last.length(), last.fin()));
        assertEquals("6789", new String(out.read(6, 4)));
        out.ack(0, 6, false);
        // With 2 to 4 already acknowledged, acking 0 to 6 moves the base, the first unacknowledged
        // offset, to 6.
        assertEquals(6, out.base);
    }

    @Test public void acknowledgementsDeclareEarlierPacketsLost() {
        QuicConnection.Space space = new QuicConnection.Space();
        // Six packets of 100 bytes, with packet n sent at n * 1,000,000 ns.
        for (long pn = 0; pn < 6; pn++) space.sent.put(pn, new QuicConnection.Sent(pn, pn * 1_000_000, 100, List.of()));
        // Ranges [5,5] and [1,1] acknowledge packets 5 and 1, returned in packet-number order.
        List<QuicConnection.Sent> acked = space.acked(List.of(new long[]{5, 5}, new long[]{1, 1}));
        assertEquals(List.of(1L, 5L), acked.stream().map(QuicConnection.Sent::pn).toList());
        // Three or more below the largest acknowledged are lost at once; 3 and 4 only after the
        // time threshold, which arms the loss timer meanwhile.
        assertEquals(List.of(0L, 2L), space.lost(6_000_000, 20_000_000).stream().map(QuicConnection.Sent::pn).toList());
        assertEquals(23_000_000, space.lossTime);
        // At 24,000,000, packet 3 (limit 23,000,000) and packet 4 (limit exactly 24,000,000) are
        // both lost, so the bound is inclusive.
        assertEquals(List.of(3L, 4L), space.lost(24_000_000, 20_000_000).stream().map(QuicConnection.Sent::pn).toList());
        assertEquals(0, space.lossTime);
        assertTrue(space.sent.isEmpty());
    }
}
