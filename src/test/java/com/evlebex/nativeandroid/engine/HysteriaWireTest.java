/*
 * Checks HysteriaWire from both ends. Bytes built by tcp and fragment are either compared with
 * fixed hex or parsed back with datagram. An Assembler is then fed the parsed Datagrams, each with
 * a clock value in milliseconds, and it returns the joined payload only once every fragment of a
 * live packet id has arrived.
 */
package com.evlebex.nativeandroid.engine;

import static com.evlebex.nativeandroid.engine.QuicWire.hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** Hysteria2 messages: the TCP request, UDP fragments and their reassembly limits. */
public class HysteriaWireTest {
    @Test public void tcpRequestIsTypeAddressAndPadding() {
        assertArrayEquals(hex("44010a312e322e332e343a3830" + "02abcd"), HysteriaWire.tcp("1.2.3.4:80", hex("abcd")));
    }

    @Test public void fragmentsJoinInAnyOrderOnceAndExpire() throws Exception {
        byte[] payload = new byte[2500];
        new Random(3).nextBytes(payload);
        // 2500 payload bytes cannot fit in fewer than three parts of at most 1000 bytes each, so
        // the split gives three.
        List<byte[]> parts = HysteriaWire.fragment(7, 9, "1.2.3.4:53", payload, 1000);
        assertEquals(3, parts.size());
        for (byte[] p : parts) assertTrue(p.length <= 1000);
        HysteriaWire.Datagram d0 = HysteriaWire.datagram(parts.get(0)), d1 = HysteriaWire.datagram(parts.get(1)),
                d2 = HysteriaWire.datagram(parts.get(2));
        // Every part carries the session, the packet id, the fragment count and the address, so
        // any one part can start a reassembly.
        assertEquals(List.of(7, 9, 3, "1.2.3.4:53"), List.of(d0.session(), d0.packet(), d0.count(), d0.address()));
        HysteriaWire.Assembler assembler = new HysteriaWire.Assembler();
        // The fragments arrive out of order: last, first, first again, then the middle one. Only
        // the third distinct fragment returns the joined bytes.
        assertNull(assembler.accept(d2, 0));
        assertNull(assembler.accept(d0, 0));
        assertNull(assembler.accept(d0, 0)); // a duplicate does not complete the packet
        assertArrayEquals(payload, assembler.accept(d1, 0));
        // A partial packet older than the limit is dropped, so late fragments never complete it.
        assertNull(assembler.accept(d0, 0));
        // FRAGMENT_MILLIS + 1 is one millisecond past the limit, counted from d0's arrival at time
        // 0, so this fragment and the next find nothing to join.
        assertNull(assembler.accept(d1, HysteriaWire.FRAGMENT_MILLIS + 1));
        assertNull(assembler.accept(d2, HysteriaWire.FRAGMENT_MILLIS + 1));
        // A newer packet id replaces the partial one; the older id's fragments are then ignored.
        HysteriaWire.Datagram newer = HysteriaWire.datagram(HysteriaWire.fragment(7, 10, "1.2.3.4:53", payload, 1000).get(0));
        // Id 10 needs three fragments, so its first one alone returns null but takes the slot.
        assertNull(assembler.accept(newer, 5_000));
        assertNull(assembler.accept(d0, 5_000));
        // A 10-byte payload fits in a single part.
        assertEquals(1, HysteriaWire.fragment(7, 9, "1.2.3.4:53", new byte[10], 1000).size());
    }

    @Test public void refusesWhatCannotBeSplitOrParsed() {
        // fragment throws for a one-byte payload with a 19-byte limit, and for 255 * 10 + 1 bytes
        // with a 29-byte limit.
        assertThrows(IOException.class, () -> HysteriaWire.fragment(1, 1, "1.2.3.4:53", new byte[1], 19));
        assertThrows(IOException.class, () -> HysteriaWire.fragment(1, 1, "1.2.3.4:53", new byte[255 * 10 + 1], 29));
        // Each of these four malformed encodings must make datagram throw rather than return a
        // Datagram.
        for (String bad : new String[]{"00000001000100000131", "000000010001010101" + "0131", "00000001000100010031", "0000000100010001"})
            assertThrows(IOException.class, () -> HysteriaWire.datagram(hex(bad)));
    }
}
