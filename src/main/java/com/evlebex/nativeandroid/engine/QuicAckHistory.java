/*
 * Records received QUIC packet numbers as disjoint inclusive ranges and serializes the newest of
 * them as an ACK frame body. add() merges each new number with the ranges next to it, and once
 * more than 4096 numbers are held it drops the lowest one. encode() writes at most 65 ranges,
 * starting from the highest.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/** Compact received-packet ranges for a QUIC ACK frame. */
public final class QuicAckHistory {
    /**
     * Maps the low end of each range to its inclusive high end; ranges never overlap or touch.
     */
    private final NavigableMap<Long, Long> ranges = new TreeMap<Long, Long>();
    /**
     * Total packet numbers held across all ranges, not the number of ranges.
     */
    private int count;

    /** Returns false for a duplicate packet. */
    public boolean add(long packetNumber) {
        // The upper bound is 2^62-1, the largest value a QUIC variable-length integer can carry.
        if (packetNumber < 0 || packetNumber > QuicWire.MAX)
            throw new IllegalArgumentException("QUIC_PACKET_NUMBER");
        Map.Entry<Long, Long> floor = ranges.floorEntry(packetNumber);
        // A number inside the range at or below it was already recorded.
        if (floor != null && floor.getValue() >= packetNumber) return false;

        long low = packetNumber, high = packetNumber;
        // Worked case: with {3-5, 7-9}, adding 6 takes low 3 from the floor and high 9 from the
        // ceiling, leaving {3-9}.
        if (floor != null && floor.getValue() == packetNumber - 1) {
            low = floor.getKey();
            ranges.remove(low);
        }
        Map.Entry<Long, Long> ceiling = ranges.ceilingEntry(packetNumber);
        if (ceiling != null && ceiling.getKey() == packetNumber + 1) {
            high = ceiling.getValue();
            ranges.remove(ceiling.getKey());
        }
        ranges.put(low, high);
        // Bounds the history by dropping the oldest packet number once over the limit.
        if (++count > 4096) {
            // Removes only the lowest number, so range 3-9 becomes 4-9 and a single-number range
            // disappears.
            Map.Entry<Long, Long> oldest = ranges.pollFirstEntry();
            if (!oldest.getKey().equals(oldest.getValue()))
                ranges.put(oldest.getKey() + 1, oldest.getValue());
            count--;
        }
        return true;
    }

    public byte[] encode() throws IOException {
        if (ranges.isEmpty()) throw new IOException("QUIC_EMPTY_ACK");
        List<Map.Entry<Long, Long>> descending = new ArrayList<Map.Entry<Long, Long>>();
        for (Map.Entry<Long, Long> range : ranges.descendingMap().entrySet()) {
            descending.add(range);
            // The first range plus up to 64 further ranges.
            if (descending.size() == 65) break;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map.Entry<Long, Long> first = descending.get(0);
        // Writes type 0x02, the largest acknowledged number, an ACK delay of 0, the count of
        // further ranges, and the first range length as high minus low.
        out.write(QuicWire.values(0x02, first.getValue(), 0, descending.size() - 1,
                first.getValue() - first.getKey()));
        for (int i = 1; i < descending.size(); i++) {
            Map.Entry<Long, Long> previous = descending.get(i - 1);
            Map.Entry<Long, Long> current = descending.get(i);
            // Worked case: ranges 8-9 and 3-5 give gap 8-5-2 = 1 for the two missing numbers 6 and
            // 7, and length 5-3 = 2.
            long gap = previous.getKey() - current.getValue() - 2;
            long length = current.getValue() - current.getKey();
            out.write(QuicWire.values(gap, length));
        }
        return out.toByteArray();
    }
}
