/*
 * Domestic ("CN") routing rules read from v2ray-format geosite.dat and geoip.dat, the two files
 * BundledGeoRules.load returns. Only the CN lists are kept, in shapes that answer on the packet
 * path without scanning: full names and domain suffixes in hash sets (a lookup walks the name's
 * label suffixes), keywords and regular expressions in short lists, and address blocks as merged,
 * sorted ranges searched by bisection. Instances are immutable after construction, so PacketEngine
 * may query them from any thread.
 *
 * Wire format (protobuf): GeoSiteList{repeated GeoSite entry = 1}; GeoSite{string country_code = 1;
 * repeated Domain domain = 2}; Domain{Type type = 1 (0 keyword, 1 regex, 2 domain suffix, 3 full);
 * string value = 2}; GeoIPList{repeated GeoIP entry = 1}; GeoIP{string country_code = 1;
 * repeated CIDR cidr = 2}; CIDR{bytes ip = 1; uint32 prefix = 2}.
 */
package com.evlebex.nativeandroid.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class GeoRules {
    private static final String COUNTRY = "CN";
    private final Set<String> full = new HashSet<>();
    private final Set<String> suffixes = new HashSet<>();
    private final List<String> keywords = new ArrayList<>();
    private final List<Pattern> patterns = new ArrayList<>();
    private final Ranges v4, v6;

    /** Parses both files; a malformed file or one without a CN list throws GEO_FORMAT. */
    public GeoRules(byte[] geosite, byte[] geoip) throws IOException {
        try {
            List<byte[]> cidrs = new ArrayList<>();
            for (Reader site : entries(geosite)) {
                while (site.more()) {
                    int tag = site.tag();
                    if (tag == (2 << 3 | 2)) domainRule(site.message());
                    else site.skip(tag);
                }
            }
            for (Reader ip : entries(geoip)) {
                while (ip.more()) {
                    int tag = ip.tag();
                    if (tag == (2 << 3 | 2)) cidrs.add(cidr(ip.message()));
                    else ip.skip(tag);
                }
            }
            v4 = ranges(cidrs, 4);
            v6 = ranges(cidrs, 16);
        } catch (RuntimeException error) {
            throw new IOException("GEO_FORMAT", error);
        }
        if (full.isEmpty() && suffixes.isEmpty() && keywords.isEmpty() && patterns.isEmpty()
                || v4.size() + v6.size() == 0) {
            throw new IOException("GEO_FORMAT");
        }
    }

    /**
     * Normalised DNS name, or null when it is not one: lower case without a trailing dot, labels
     * of 1..63 letters, digits, '-' or '_' (SRV/DKIM labels, punycode "xn--" labels and reverse
     * names under in-addr.arpa all pass), at most 253 characters.
     */
    public static String domain(String name) {
        if (name == null) return null;
        String value = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        if (value.isEmpty() || value.length() > 253) return null;
        value = value.toLowerCase(Locale.ROOT);
        int label = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '.') {
                if (label == 0) return null;
                label = 0;
            } else if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                if (++label > 63) return null;
            } else {
                return null;
            }
        }
        return label == 0 ? null : value;
    }

    /** Whether a (lower-case, dotted) name is domestic; the root name never is. */
    public boolean containsDomain(String name) {
        String value = domain(name);
        if (value == null) return false;
        if (full.contains(value)) return true;
        // "www.example.cn" tries "www.example.cn", "example.cn" and "cn" as suffix rules.
        for (int start = 0; ; ) {
            if (suffixes.contains(value.substring(start))) return true;
            int dot = value.indexOf('.', start);
            if (dot < 0) break;
            start = dot + 1;
        }
        for (String keyword : keywords) if (value.contains(keyword)) return true;
        for (Pattern pattern : patterns) if (pattern.matcher(value).find()) return true;
        return false;
    }

    /** Whether a 4- or 16-byte address lies in a domestic block; ::ffff:a.b.c.d counts as IPv4. */
    public boolean containsAddress(byte[] address) {
        if (address.length == 4) return v4.contains(0L, bits(address, 0, 4));
        if (address.length != 16) return false;
        boolean mapped = address[10] == -1 && address[11] == -1;
        for (int i = 0; mapped && i < 10; i++) mapped = address[i] == 0;
        return mapped ? v4.contains(0L, bits(address, 12, 4))
                : v6.contains(bits(address, 0, 8), bits(address, 8, 8));
    }

    /** Readers over each whole CN entry of a GeoSiteList or GeoIPList. */
    private static List<Reader> entries(byte[] file) {
        List<Reader> found = new ArrayList<>();
        Reader list = new Reader(file, 0, file.length);
        while (list.more()) {
            int tag = list.tag();
            if (tag != (1 << 3 | 2)) { list.skip(tag); continue; }
            Reader entry = list.message();
            // The country code may sit anywhere in the entry, so a second reader looks for it.
            Reader probe = new Reader(file, entry.position, entry.end);
            String country = null;
            while (probe.more() && country == null) {
                int inner = probe.tag();
                if (inner == (1 << 3 | 2)) country = probe.string();
                else probe.skip(inner);
            }
            if (COUNTRY.equalsIgnoreCase(country)) found.add(entry);
        }
        return found;
    }

    private void domainRule(Reader rule) {
        long type = 0;
        String value = null;
        while (rule.more()) {
            int tag = rule.tag();
            if (tag == (1 << 3)) type = rule.varint();
            else if (tag == (2 << 3 | 2)) value = rule.string();
            else rule.skip(tag);
        }
        if (value == null || value.isEmpty()) return;
        // Rules that cannot match a valid name (or regexes Java cannot compile) are skipped.
        if (type == 0) keywords.add(value.toLowerCase(Locale.ROOT));
        else if (type == 1) {
            try { patterns.add(Pattern.compile(value)); } catch (PatternSyntaxException ignored) { }
        } else {
            String normal = domain(value);
            if (normal != null && type == 2) suffixes.add(normal);
            else if (normal != null && type == 3) full.add(normal);
        }
    }

    private static byte[] cidr(Reader block) {
        byte[] ip = null;
        long prefix = -1;
        while (block.more()) {
            int tag = block.tag();
            if (tag == (1 << 3 | 2)) ip = block.bytes();
            else if (tag == (2 << 3)) prefix = block.varint();
            else block.skip(tag);
        }
        if (ip == null || (ip.length != 4 && ip.length != 16) || prefix < 0 || prefix > ip.length * 8) {
            throw new IllegalArgumentException("GEO_CIDR");
        }
        byte[] entry = Arrays.copyOf(ip, ip.length + 1);
        entry[ip.length] = (byte) prefix;
        return entry;
    }

    /** Big-endian unsigned value of length bytes at offset, in a long (length at most 8). */
    private static long bits(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) value = value << 8 | (bytes[offset + i] & 0xff);
        return value;
    }

    /** Blocks of one family as 128-bit (hi, lo) start/end pairs; IPv4 uses lo only. */
    private static Ranges ranges(List<byte[]> cidrs, int length) {
        List<long[]> blocks = new ArrayList<>();
        for (byte[] entry : cidrs) {
            if (entry.length != length + 1) continue;
            int prefix = entry[length] & 0xff;
            long hi, lo, hiMask, loMask;
            if (length == 4) {
                hi = 0; hiMask = 0;
                lo = bits(entry, 0, 4);
                loMask = 0xffffffffL >>> prefix;
            } else {
                hi = bits(entry, 0, 8); lo = bits(entry, 8, 8);
                hiMask = prefix >= 64 ? 0 : -1L >>> prefix;
                loMask = prefix <= 64 ? -1L : prefix == 128 ? 0 : -1L >>> (prefix - 64);
            }
            blocks.add(new long[] {hi & ~hiMask, lo & ~loMask, hi | hiMask, lo | loMask});
        }
        blocks.sort((a, b) -> compare(a[0], a[1], b[0], b[1]));
        // Overlapping blocks are merged, so the kept ranges are disjoint and ordered by start.
        List<long[]> merged = new ArrayList<>();
        for (long[] block : blocks) {
            long[] last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
            if (last == null || compare(block[0], block[1], last[2], last[3]) > 0) merged.add(block);
            else if (compare(block[2], block[3], last[2], last[3]) > 0) { last[2] = block[2]; last[3] = block[3]; }
        }
        return new Ranges(merged);
    }

    private static int compare(long hiA, long loA, long hiB, long loB) {
        int c = Long.compareUnsigned(hiA, hiB);
        return c != 0 ? c : Long.compareUnsigned(loA, loB);
    }

    private static final class Ranges {
        private final long[] startHi, startLo, endHi, endLo;

        Ranges(List<long[]> blocks) {
            int n = blocks.size();
            startHi = new long[n]; startLo = new long[n]; endHi = new long[n]; endLo = new long[n];
            for (int i = 0; i < n; i++) {
                long[] b = blocks.get(i);
                startHi[i] = b[0]; startLo[i] = b[1]; endHi[i] = b[2]; endLo[i] = b[3];
            }
        }

        int size() { return startHi.length; }

        /** Finds the last block starting at or before the address and checks its end. */
        boolean contains(long hi, long lo) {
            int low = 0, high = startHi.length - 1, found = -1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (compare(startHi[mid], startLo[mid], hi, lo) <= 0) { found = mid; low = mid + 1; }
                else high = mid - 1;
            }
            return found >= 0 && compare(hi, lo, endHi[found], endLo[found]) <= 0;
        }
    }

    /** Minimal protobuf reader over one message's bytes. */
    private static final class Reader {
        private final byte[] data;
        private int position;
        private final int end;

        Reader(byte[] data, int position, int end) {
            this.data = data; this.position = position; this.end = end;
        }

        boolean more() { return position < end; }

        int tag() {
            long tag = varint();
            if (tag <= 0 || tag > Integer.MAX_VALUE) throw new IllegalArgumentException("GEO_TAG");
            return (int) tag;
        }

        long varint() {
            long value = 0;
            for (int shift = 0; shift < 64; shift += 7) {
                if (position >= end) throw new IllegalArgumentException("GEO_TRUNCATED");
                byte b = data[position++];
                value |= (long) (b & 0x7f) << shift;
                if (b >= 0) return value;
            }
            throw new IllegalArgumentException("GEO_VARINT");
        }

        Reader message() {
            long length = varint();
            if (length < 0 || length > end - position) throw new IllegalArgumentException("GEO_TRUNCATED");
            Reader inner = new Reader(data, position, position + (int) length);
            position += (int) length;
            return inner;
        }

        byte[] bytes() {
            Reader inner = message();
            return Arrays.copyOfRange(data, inner.position, inner.end);
        }

        String string() { return new String(bytes(), StandardCharsets.UTF_8); }

        void skip(int tag) {
            switch (tag & 7) {
                case 0: varint(); break;
                case 1: advance(8); break;
                case 2: message(); break;
                case 5: advance(4); break;
                default: throw new IllegalArgumentException("GEO_WIRE_TYPE");
            }
        }

        private void advance(int count) {
            if (count > end - position) throw new IllegalArgumentException("GEO_TRUNCATED");
            position += count;
        }
    }
}
