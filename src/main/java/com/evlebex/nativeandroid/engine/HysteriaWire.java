/*
 * Hysteria2 messages carried over QUIC: the TCPRequest that opens a relayed stream (varint 0x401,
 * address, padding) and UDPMessage datagrams (session id, packet id, fragment id and count,
 * address, payload). A UDP packet larger than one datagram is split into up to 255 fragments that
 * share a packet id; the Assembler joins them again and drops a packet when any fragment is lost.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Hysteria2 TCP request and UDP message formats. */
public final class HysteriaWire {
    /** Partial packets older than this are dropped, as their lost fragments will not come. */
    static final long FRAGMENT_MILLIS = 4_000;

    public record Datagram(int session, int packet, int fragment, int count, String address, byte[] payload) {}

    /** TCPRequest: 0x401, then the "host:port" address and the padding, each varint-length-prefixed. */
    public static byte[] tcp(String address, byte[] padding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        QuicWire.write(out, 0x401);
        QuicWire.bytes(out, address.getBytes(StandardCharsets.UTF_8));
        QuicWire.bytes(out, padding);
        return out.toByteArray();
    }

    public static Datagram datagram(byte[] message) throws IOException {
        QuicWire.Cursor c = new QuicWire.Cursor(message);
        int session = (int) c.number(4), packet = (int) c.number(2), fragment = (int) c.number(1), count = (int) c.number(1);
        if (count == 0 || fragment >= count) throw new IOException("HY2_UDP_FRAGMENT");
        long length = c.integer();
        if (length == 0 || length > 2048 || length > c.remaining()) throw new IOException("HY2_UDP_ADDRESS");
        String address = new String(c.take((int) length), StandardCharsets.UTF_8);
        return new Datagram(session, packet, fragment, count, address, c.take(c.remaining()));
    }

    /**
     * One message when header and payload fit in maxMessage; otherwise fragments of at most
     * maxMessage bytes each, header included.
     */
    public static List<byte[]> fragment(int session, int packet, String address, byte[] payload, int maxMessage)
            throws IOException {
        byte[] target = address.getBytes(StandardCharsets.UTF_8);
        int header = 8 + QuicWire.size(target.length) + target.length, room = maxMessage - header;
        int count = payload.length <= room ? 1 : room <= 0 ? 256 : (payload.length + room - 1) / room;
        if (room <= 0 && payload.length > 0 || count > 255) throw new IOException("HY2_UDP_TOO_LARGE");
        List<byte[]> messages = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int from = i * room, to = count == 1 ? payload.length : Math.min(payload.length, from + room);
            ByteArrayOutputStream out = new ByteArrayOutputStream(header + to - from);
            out.write(session >>> 24); out.write(session >>> 16); out.write(session >>> 8); out.write(session);
            out.write(packet >>> 8); out.write(packet); out.write(i); out.write(count);
            QuicWire.bytes(out, target);
            out.write(payload, from, to - from);
            messages.add(out.toByteArray());
        }
        return messages;
    }

    /**
     * Joins fragments. Only the newest packet id per session is kept, partial packets expire after
     * FRAGMENT_MILLIS, and at most 64 sessions hold partial packets at once, so a flood of
     * fragments cannot grow memory.
     */
    public static final class Assembler {
        private static final class Partial {
            final int packet; final long started; final byte[][] parts; int have, bytes;
            Partial(int packet, int count, long started) { this.packet = packet; this.started = started; parts = new byte[count][]; }
        }

        private final Map<Integer, Partial> partial = new LinkedHashMap<>(16, .75f, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<Integer, Partial> eldest) { return size() > 64; }
        };

        public byte[] accept(Datagram d, long nowMillis) {
            if (d.count() == 1) return d.payload();
            Partial p = partial.get(d.session());
            if (p == null || p.packet != d.packet() || p.parts.length != d.count() || nowMillis - p.started > FRAGMENT_MILLIS) {
                // A fragment of an older packet than the one being joined is late; drop it.
                if (p != null && p.packet != d.packet() && (short) (d.packet() - p.packet) < 0
                        && nowMillis - p.started <= FRAGMENT_MILLIS) return null;
                partial.put(d.session(), p = new Partial(d.packet(), d.count(), nowMillis));
            }
            if (p.parts[d.fragment()] != null) return null;
            // A UDP packet carries at most 65535 bytes; a packet growing past that is discarded.
            if ((p.bytes += d.payload().length) > 65_535) { partial.remove(d.session()); return null; }
            p.parts[d.fragment()] = d.payload();
            if (++p.have < p.parts.length) return null;
            partial.remove(d.session());
            ByteArrayOutputStream out = new ByteArrayOutputStream(p.bytes);
            for (byte[] part : p.parts) out.write(part, 0, part.length);
            return out.toByteArray();
        }
    }

    private HysteriaWire() {}
}
