/*
 * HTTP/3 pieces the Hysteria2 client needs (RFC 9114, RFC 9204): frames and a Decoder that cuts a
 * stream into them, the control-stream preamble with SETTINGS, and QPACK field sections that use
 * only the static table, so no encoder or decoder stream traffic is ever needed. Peers may
 * Huffman-code any literal (RFC 7541 Appendix B), so decoding handles it; encoding never uses it.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** HTTP/3 frames, SETTINGS and static-table QPACK. */
public final class Http3Wire {
    public record Field(String name, String value) {}
    public record Frame(long type, byte[] payload) {}

    /** RFC 9204 Appendix A, entries 0 to 98 separated by '|', name and value by the first space. */
    private static final String[] STATIC = (":authority|:path /|age 0|content-disposition|content-length 0|cookie|date|etag|if-modified-since|if-none-match|last-modified|link|location|referer|set-cookie|:method CONNECT|:method DELETE|:method GET|:method HEAD|:method OPTIONS|:method POST|:method PUT|:scheme http|:scheme https|:status 103|:status 200|:status 304|:status 404|:status 503|accept */*|accept application/dns-message|accept-encoding gzip, deflate, br|accept-ranges bytes|access-control-allow-headers cache-control|access-control-allow-headers content-type|access-control-allow-origin *|cache-control max-age=0|cache-control max-age=2592000|cache-control max-age=604800|cache-control no-cache|cache-control no-store|cache-control public, max-age=31536000|content-encoding br|content-encoding gzip|content-type application/dns-message|content-type application/javascript|content-type application/json|content-type application/x-www-form-urlencoded|content-type image/gif|content-type image/jpeg|content-type image/png|content-type text/css|content-type text/html;charset=utf-8|content-type text/plain|content-type text/plain;charset=utf-8|range bytes=0-|strict-transport-security max-age=31536000|strict-transport-security max-age=31536000;includesubdomains|strict-transport-security max-age=31536000;includesubdomains;preload|vary accept-encoding|vary origin|x-content-type-options nosniff|x-xss-protection 1; mode=block|:status 100|:status 204|:status 206|:status 302|:status 400|:status 403|:status 421|:status 425|:status 500|accept-language|access-control-allow-credentials FALSE|access-control-allow-credentials TRUE|access-control-allow-headers *|access-control-allow-methods get|access-control-allow-methods get, post, options|access-control-allow-methods options|access-control-expose-headers content-length|access-control-request-headers content-type|access-control-request-method get|access-control-request-method post|alt-svc clear|authorization|content-security-policy script-src 'none';object-src 'none';base-uri 'none'|early-data 1|expect-ct|forwarded|if-range|origin|purpose prefetch|server|timing-allow-origin *|upgrade-insecure-requests 1|user-agent|x-forwarded-for|x-frame-options deny|x-frame-options sameorigin").split("\\|");

    /**
     * RFC 7541 Appendix B code lengths, symbol 0 to 256 (EOS), each as '0' + length - 5. The code is
     * canonical (codes of one length are consecutive in symbol order, shorter codes first), so the
     * lengths alone rebuild it.
     */
    private static final String HUFFMAN = "8BGGGGGGGCIGGIGGGGGGGGIGGGGGGGGG1557813655363111000111111123:1758122222222222222222222223238>891:01010111022111012100122222:698G?A??AAABABBBBBCBCCABCBBBB@ABABBCA@?AABB@BAAC@ABB@@A@BABB?AAABAABEE?>ABADEEEFFECD>@EFFEFC@@EEGFFF?C?@A@@BAADDCCEBEFEEFFFFFGFFFFFEI";
    private static final int[] FIRST = new int[31], COUNT = new int[31], OFFSET = new int[31];
    private static final int[] SYMBOLS = new int[257];

    static {
        for (int s = 0; s < 257; s++) COUNT[HUFFMAN.charAt(s) - '0' + 5]++;
        for (int length = 1, code = 0, index = 0; length <= 30; length++) {
            code = (code + COUNT[length - 1]) << 1;
            FIRST[length] = code;
            OFFSET[length] = index;
            index += COUNT[length];
        }
        int[] fill = OFFSET.clone();
        for (int s = 0; s < 257; s++) SYMBOLS[fill[HUFFMAN.charAt(s) - '0' + 5]++] = s;
    }

    /** Control stream type 0x00, then SETTINGS with dynamic table capacity 0 and no blocked streams. */
    public static byte[] settings() {
        return IpPacket.join(new byte[]{0}, frame(4, QuicWire.values(0x01, 0, 0x07, 0)));
    }

    public static byte[] frame(long type, byte[] payload) {
        return IpPacket.join(QuicWire.values(type, payload.length), payload);
    }

    /**
     * Identifiers and values of a SETTINGS payload; unknown ones are kept, a repeat or an HTTP/2
     * identifier (0x02 to 0x05) is an error (RFC 9114 §7.2.4.1).
     */
    public static Map<Long, Long> parseSettings(byte[] payload) throws IOException {
        Map<Long, Long> settings = new HashMap<>();
        QuicWire.Cursor c = new QuicWire.Cursor(payload);
        while (c.remaining() > 0) {
            long id = c.integer(), value = c.integer();
            if (id >= 2 && id <= 5 || settings.put(id, value) != null) throw new IOException("H3_SETTINGS_ERROR");
        }
        return settings;
    }

    /**
     * A field section with Required Insert Count 0 and Base 0: an exact static match becomes an
     * indexed line, a static name a name reference, anything else a literal name; no Huffman.
     */
    public static byte[] headers(List<Field> fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(0);
        for (Field field : fields) {
            int exact = -1, name = -1;
            for (int i = 0; i < STATIC.length && exact < 0; i++) {
                if (!STATIC[i].split(" ", 2)[0].equals(field.name())) continue;
                if (name < 0) name = i;
                if (STATIC[i].equals(field.value().isEmpty() ? field.name() : field.name() + " " + field.value())) exact = i;
            }
            if (exact >= 0) integer(out, 0xc0, 6, exact);
            else {
                if (name >= 0) integer(out, 0x50, 4, name);
                else string(out, 0x20, 3, field.name());
                string(out, 0x00, 7, field.value());
            }
        }
        return out.toByteArray();
    }

    /** Decodes a field section; duplicates are kept so the caller can refuse them. */
    public static List<Field> headers(byte[] section) throws IOException {
        int[] at = {0};
        if (integer(section, at, 8) != 0) throw new IOException("QPACK_DECOMPRESSION_FAILED");
        integer(section, at, 7);
        List<Field> fields = new ArrayList<>();
        while (at[0] < section.length) {
            int first = section[at[0]] & 0xff;
            if ((first & 0x80) != 0) {
                // Indexed field line; T (0x40) clear would mean the dynamic table.
                if ((first & 0x40) == 0) throw new IOException("QPACK_DECOMPRESSION_FAILED");
                String[] entry = entry(integer(section, at, 6));
                fields.add(new Field(entry[0], entry[1]));
            } else if ((first & 0x40) != 0) {
                // Literal with name reference; T is 0x10.
                if ((first & 0x10) == 0) throw new IOException("QPACK_DECOMPRESSION_FAILED");
                String name = entry(integer(section, at, 4))[0];
                fields.add(new Field(name, string(section, at, 7)));
            } else if ((first & 0x20) != 0) {
                String name = string(section, at, 3);
                fields.add(new Field(name, string(section, at, 7)));
            } else throw new IOException("QPACK_DECOMPRESSION_FAILED"); // post-base forms need the dynamic table
        }
        return fields;
    }

    private static String[] entry(long index) throws IOException {
        if (index >= STATIC.length) throw new IOException("QPACK_DECOMPRESSION_FAILED");
        String[] entry = STATIC[(int) index].split(" ", 2);
        return entry.length == 2 ? entry : new String[]{entry[0], ""};
    }

    /** RFC 7541 §5.1 prefixed integer: flags above the prefix bits, continuation bytes of 7 bits. */
    private static void integer(ByteArrayOutputStream out, int flags, int bits, long value) {
        int max = (1 << bits) - 1;
        if (value < max) { out.write(flags | (int) value); return; }
        out.write(flags | max);
        for (value -= max; value >= 128; value >>>= 7) out.write((int) (value & 127) | 128);
        out.write((int) value);
    }

    private static long integer(byte[] in, int[] at, int bits) throws IOException {
        if (at[0] >= in.length) throw new IOException("QPACK_DECOMPRESSION_FAILED");
        int max = (1 << bits) - 1;
        long value = in[at[0]++] & max;
        if (value < max) return value;
        for (int shift = 0; ; shift += 7) {
            if (at[0] >= in.length || shift > 56) throw new IOException("QPACK_DECOMPRESSION_FAILED");
            int b = in[at[0]++] & 0xff;
            value += (long) (b & 127) << shift;
            if ((b & 128) == 0) return value;
        }
    }

    /** A raw string with the Huffman flag just above the length prefix left clear. */
    private static void string(ByteArrayOutputStream out, int flags, int bits, String value) {
        byte[] raw = value.getBytes(StandardCharsets.UTF_8);
        integer(out, flags, bits, raw.length);
        out.write(raw, 0, raw.length);
    }

    private static String string(byte[] in, int[] at, int bits) throws IOException {
        if (at[0] >= in.length) throw new IOException("QPACK_DECOMPRESSION_FAILED");
        boolean huffman = (in[at[0]] & (1 << bits)) != 0;
        long length = integer(in, at, bits);
        if (length > in.length - at[0]) throw new IOException("QPACK_DECOMPRESSION_FAILED");
        byte[] raw = Arrays.copyOfRange(in, at[0], at[0] + (int) length);
        at[0] += (int) length;
        return new String(huffman ? huffman(raw) : raw, StandardCharsets.UTF_8);
    }

    /**
     * Canonical decoding bit by bit. EOS inside the string, or padding longer than 7 bits or not
     * all ones, is an error (RFC 7541 §5.2).
     */
    static byte[] huffman(byte[] coded) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = 0, length = 0;
        boolean ones = true;
        for (byte b : coded) {
            for (int bit = 7; bit >= 0; bit--) {
                int value = (b >>> bit) & 1;
                code = code << 1 | value;
                ones &= value == 1;
                if (++length > 30) throw new IOException("QPACK_HUFFMAN");
                if (code - FIRST[length] < COUNT[length] && code >= FIRST[length]) {
                    int symbol = SYMBOLS[OFFSET[length] + code - FIRST[length]];
                    if (symbol == 256) throw new IOException("QPACK_HUFFMAN");
                    out.write(symbol);
                    code = length = 0;
                    ones = true;
                }
            }
        }
        if (length > 7 || !ones) throw new IOException("QPACK_HUFFMAN");
        return out.toByteArray();
    }

    /**
     * Cuts a stream into frames across chunks. A frame header cut short waits for more bytes; a
     * frame longer than 64 KiB is refused before it is buffered.
     */
    public static final class Decoder {
        private byte[] buffer = new byte[0];

        public List<Frame> append(byte[] chunk) throws IOException {
            buffer = IpPacket.join(buffer, chunk);
            List<Frame> frames = new ArrayList<>();
            QuicWire.Cursor c = new QuicWire.Cursor(buffer);
            while (true) {
                int start = c.pos;
                long type, length;
                try {
                    type = c.integer();
                    length = c.integer();
                } catch (java.io.EOFException partial) {
                    c.pos = start;
                    break;
                }
                if (length > 65_536) throw new IOException("H3_FRAME_TOO_LARGE");
                if (length > c.remaining()) { c.pos = start; break; }
                frames.add(new Frame(type, c.take((int) length)));
            }
            buffer = Arrays.copyOfRange(buffer, c.pos, buffer.length);
            return frames;
        }
    }

    private Http3Wire() {}
}
