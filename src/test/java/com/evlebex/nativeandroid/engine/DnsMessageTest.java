/*
 * Builds DNS messages byte by byte and checks DnsMessage.sanitize, query, matches and addresses
 * against them. name writes uncompressed labels, header the fixed 12 bytes, and record one
 * IN-class resource record. QUESTION_POINTER lets answers refer back to the question name.
 */
package com.evlebex.nativeandroid.engine;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import org.junit.Test;

public class DnsMessageTest {
    static byte[] name(String dotted) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each label is written as its length and then its ASCII bytes, with a zero byte at the
        // end; labels are not checked against the 63-byte limit.
        for (String label : dotted.split("\\.")) { out.write(label.length()); out.writeBytes(label.getBytes(US_ASCII)); }
        out.write(0);
        return out.toByteArray();
    }

    static byte[] header(int id, int flags, int qd, int an, int ns, int ar) {
        byte[] h = new byte[12];
        // The ID, flags and the question, answer, authority and additional counts are written as
        // 16-bit fields at offsets 0 to 10.
        IpPacket.put16(h, 0, id); IpPacket.put16(h, 2, flags); IpPacket.put16(h, 4, qd); IpPacket.put16(h, 6, an); IpPacket.put16(h, 8, ns); IpPacket.put16(h, 10, ar);
        return h;
    }

    static byte[] record(byte[] owner, int type, int ttl, byte[] data) {
        byte[] fixed = new byte[10];
        // Type, class 1 (IN), a 32-bit TTL and the data length make up the 10 fixed bytes after
        // the owner name.
        IpPacket.put16(fixed, 0, type); IpPacket.put16(fixed, 2, 1); IpPacket.put32(fixed, 4, ttl); IpPacket.put16(fixed, 8, data.length);
        return IpPacket.join(owner, fixed, data);
    }

    /**
     * A compression pointer to offset 12, where the question name starts right after the header.
     */
    static final byte[] QUESTION_POINTER = {(byte) 0xc0, 12};

    @Test public void sanitizeRebuildsTheQuestionAndTheDoBit() throws IOException {
        // AD (0x20) is dropped, RD kept; mixed case is lowered; the client's OPT keeps only DO.
        byte[] opt = {0, 0, 41, 0x10, 0, 0, 0, (byte) 0x80, 0, 0, 0};
        byte[] query = IpPacket.join(header(0xbeef, 0x0120, 1, 0, 0, 1), name("WWW.Example.COM"), new byte[]{0, 28, 0, 1}, opt);
        // The OPT record is rebuilt with its UDP payload size changed from 0x1000 (4096) to 0x04d0
        // (1232), and with only the DO bit (0x80) left set.
        byte[] expected = IpPacket.join(header(0xbeef, 0x0100, 1, 0, 0, 1), name("www.example.com"), new byte[]{0, 28, 0, 1},
                new byte[]{0, 0, 41, 4, -48, 0, 0, -128, 0, 0, 0});
        assertArrayEquals(expected, DnsMessage.sanitize(query));
        // A query that carries an answer record is refused rather than cleaned.
        byte[] withAnswer = IpPacket.join(header(1, 0x0100, 1, 1, 0, 0), name("a.example"), new byte[]{0, 1, 0, 1},
                record(QUESTION_POINTER, 1, 60, new byte[4]));
        assertThrows(IOException.class, () -> DnsMessage.sanitize(withAnswer));
    }

    @Test public void addressesFollowTheCnameChain() throws IOException {
        byte[] query = DnsMessage.query(0x1234, "www.example.com", 1);
        byte[] edge = name("edge.cdn.example.net");
        byte[] question = IpPacket.join(name("www.example.com"), new byte[]{0, 1, 0, 1});
        // Flags 0x8180 mark a reply. A CNAME leads from the question to edge; edge has an A record
        // with TTL 7,200 and an AAAA record with TTL 60; an A record for an unrelated owner is
        // also present.
        byte[] response = IpPacket.join(header(0x1234, 0x8180, 1, 4, 0, 0), question,
                record(QUESTION_POINTER, 5, 300, edge),
                record(edge, 1, 7_200, new byte[]{1, 2, 3, 4}),
                record(edge, 28, 60, Packets.v6addr(0x2001, 1)),
                record(name("other.example.org"), 1, 100, new byte[]{9, 9, 9, 9}));
        assertTrue(DnsMessage.matches(query, response));
        List<DnsMessage.Address> found = DnsMessage.addresses(query, response);
        // The unrelated owner's record is dropped, and the AAAA record is returned even though the
        // query asked for type 1.
        assertEquals(2, found.size());
        // Each TTL is capped by the CNAME's 300: the A record gives min(300, 7,200) = 300 and the
        // AAAA record min(300, 60) = 60.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, found.get(0).value()); assertEquals(300, found.get(0).ttl());
        assertArrayEquals(Packets.v6addr(0x2001, 1), found.get(1).value()); assertEquals(60, found.get(1).ttl());

        // Incrementing byte 1 turns the ID 0x1234 into 0x1235.
        byte[] otherId = response.clone(); otherId[1]++;
        assertFalse(DnsMessage.matches(query, otherId));
        assertThrows(IOException.class, () -> DnsMessage.addresses(query, otherId));
        // The ID matches, but the question type 28 differs from the query's type 1, so the reply
        // is rejected.
        assertFalse(DnsMessage.matches(query, IpPacket.join(header(0x1234, 0x8180, 1, 0, 0, 0), name("www.example.com"), new byte[]{0, 28, 0, 1})));
    }
}
