/*
 * A one-datagram QUIC liveness probe for latency tests: request() is a real v1 Initial carrying a
 * ClientHello (ALPN h3) to fresh random connection IDs, padded to 1200 bytes, which any QUIC
 * server must answer. accepts() takes only an answer to that very Initial: a server Initial that
 * opens under the Initial keys of our DCID, a Retry whose integrity tag names our DCID, or a
 * Version Negotiation that echoes both IDs.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

/** Builds a QUIC Initial and recognises the server's reply to it. */
public final class QuicPing {
    private final byte[] dcid = new byte[8], scid = new byte[8];

    public QuicPing() {
        SecureRandom random = new SecureRandom();
        random.nextBytes(dcid);
        random.nextBytes(scid);
    }

    public byte[] request() throws GeneralSecurityException, IOException {
        QuicTls tls = new QuicTls(null, null, QuicWire.parameters(0x01, 3_000, 0x0f, scid));
        ByteArrayOutputStream crypto = new ByteArrayOutputStream();
        QuicWire.write(crypto, 0x06);
        QuicWire.write(crypto, 0);
        QuicWire.bytes(crypto, tls.clientHello);
        // 1 + 4 + 1 + 8 + 1 + 8 + 1 (empty token) + 2 (length) + 4 (packet number) = 30 header
        // bytes and a 16-byte tag around the payload make 1200.
        byte[] payload = Arrays.copyOf(crypto.toByteArray(), Math.max(crypto.size(), 1200 - 30 - 16));
        return QuicConnection.longPacket(QuicTls.initial(dcid)[0], 0, dcid, scid, new byte[0], 0, payload);
    }

    public boolean accepts(byte[] datagram) {
        try {
            if (datagram.length < 7 || (datagram[0] & 0x80) == 0) return false;
            QuicWire.Cursor c = new QuicWire.Cursor(datagram);
            c.pos = 1;
            long version = c.number(4);
            byte[] to = c.take((int) c.number(1)), from = c.take((int) c.number(1));
            if (!Arrays.equals(to, scid)) return false;
            if (version == 0) return Arrays.equals(from, dcid);
            int type = (datagram[0] >> 4) & 3;
            if (version != 1 || type == 1 || type == 2) return false;
            if (type == 3) return QuicWire.retryValid(dcid, datagram);
            c.take(c.length());
            int length = c.length();
            QuicTls.initial(dcid)[1].open(datagram.clone(), 0, c.pos, c.pos + length, -1);
            return true;
        } catch (IOException | GeneralSecurityException | RuntimeException notAnAnswer) {
            return false;
        }
    }
}
