/*
 * VLESS wire formats: the request header, the two-byte length framing that VLESS puts around each
 * UDP datagram (byte for byte the DNS-over-TCP framing of RFC 1035 §4.2.2, which is why the engine
 * frames its TCP DNS with it too), and XTLS Vision's padding blocks with their reader.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

final class VlessWire {
    static final String VISION = "xtls-rprx-vision";
    /** Vision block commands: more padded blocks follow, padding ends, or the outer TLS is left. */
    static final int CONTINUE = 0, END = 1, DIRECT = 2;
    private static final SecureRandom RANDOM = new SecureRandom();

    private VlessWire() {}

    /** A 40-byte payload becomes 42 bytes: its length as u16, then the payload. */
    static byte[] datagram(byte[] payload) throws IOException {
        if (payload.length > 65535) throw new IOException("DATAGRAM_SIZE");
        return Tls13.vector(payload, 2);
    }

    /**
     * version 0 | UUID | addons length | addons | command | port | address type | address. The
     * only addon is the flow, protobuf field 1 as a length-delimited string (tag 0x0A).
     */
    static byte[] request(byte[] uuid, boolean vision, int command, int port, int type, byte[] address) throws IOException {
        if (type == 1 && address.length != 4 || type == 3 && address.length != 16 || type == 2 && address.length == 0
                || type < 1 || type > 3 || port < 0 || port > 65535) throw new IOException("VLESS_ADDRESS");
        byte[] addons = vision ? IpPacket.join(new byte[] {0x0A, (byte) VISION.length()}, VISION.getBytes(StandardCharsets.US_ASCII)) : new byte[0];
        return IpPacket.join(IpPacket.join(new byte[] {0}, uuid, new byte[] {(byte) addons.length}, addons),
                new byte[] {(byte) command, (byte) (port >>> 8), (byte) port, (byte) type}, type == 2 ? Tls13.vector(address, 1) : address);
    }

    /**
     * [UUID, on a direction's first block only] | command | content length u16 | padding length
     * u16 | content | padding. Short content (a handshake message) gets long padding so sizes
     * tell nothing; bulk content gets up to 255 bytes.
     */
    static byte[] block(byte[] uuid, int command, byte[] data, int offset, int length) {
        int padding = length < 900 ? 900 + RANDOM.nextInt(500) - length : RANDOM.nextInt(256);
        byte[] block = new byte[(uuid == null ? 0 : 16) + 5 + length + padding];
        int at = 0;
        if (uuid != null) { System.arraycopy(uuid, 0, block, 0, 16); at = 16; }
        block[at] = (byte) command;
        IpPacket.put16(block, at + 1, length);
        IpPacket.put16(block, at + 3, padding);
        System.arraycopy(data, offset, block, at + 5, length);
        return block;
    }

    /** Reads Vision blocks out of a byte stream whose chunks may split a block anywhere. */
    static final class Unpadder {
        private final byte[] uuid, header = new byte[5];
        private int identityLeft = 16, headerLeft = 5, contentLeft, paddingLeft;
        /** The command of the block that ended the padding (END or DIRECT), or CONTINUE while padded. */
        int ended = CONTINUE;

        Unpadder(byte[] uuid) { this.uuid = uuid; }

        /**
         * Writes the content found in data[from..] to out and returns the position reached: the
         * end of data, or the end of the block whose command stopped the padding.
         */
        int unpad(byte[] data, int from, ByteArrayOutputStream out) throws IOException {
            int position = from;
            while (position < data.length && ended == CONTINUE) {
                if (identityLeft > 0) {
                    if (data[position++] != uuid[16 - identityLeft--]) throw new IOException("VISION_IDENTITY");
                    continue;
                }
                if (headerLeft > 0) {
                    header[5 - headerLeft--] = data[position++];
                    if (headerLeft > 0) continue;
                    if (header[0] < CONTINUE || header[0] > DIRECT) throw new IOException("VISION_COMMAND");
                    contentLeft = IpPacket.u16(header, 1);
                    paddingLeft = IpPacket.u16(header, 3);
                }
                int count = Math.min(contentLeft, data.length - position);
                out.write(data, position, count);
                position += count;
                contentLeft -= count;
                count = Math.min(paddingLeft, data.length - position);
                position += count;
                paddingLeft -= count;
                if (contentLeft == 0 && paddingLeft == 0) {
                    headerLeft = 5;
                    ended = header[0];
                }
            }
            return position;
        }
    }
}
