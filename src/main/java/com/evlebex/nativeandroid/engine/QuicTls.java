/*
 * The TLS 1.3 client handshake as QUIC carries it (RFC 9001), and QUIC packet protection. TLS
 * messages arrive as in-order CRYPTO bytes per encryption level and are cut into messages by
 * Tls13.Decoder; the key schedule, Finished and X25519 come from Tls13. There is no record layer:
 * each secret becomes Keys (AES-128-GCM payload protection with "quic key"/"quic iv", AES-ECB
 * header protection with "quic hp"), and 1-RTT keys roll forward with "quic ku". The server's
 * certificate chain goes to the given X509TrustManager and its names are matched here, because a
 * trust manager alone does not check the host.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/** TLS 1.3 over QUIC CRYPTO frames, and the packet keys it yields. */
public final class QuicTls {
    private static volatile X509TrustManager system;

    /** The platform's default trust manager, looked up once. */
    public static X509TrustManager systemTrust() throws GeneralSecurityException {
        X509TrustManager cached = system;
        if (cached != null) return cached;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers())
            if (manager instanceof X509TrustManager x509) return system = x509;
        throw new GeneralSecurityException("NO_X509_TRUST_MANAGER");
    }

    /** Client and server Initial keys for the client's first Destination Connection ID (RFC 9001 §5.2). */
    static Keys[] initial(byte[] dcid) throws GeneralSecurityException {
        byte[] secret = Tls13.hmac(QuicWire.hex("38762cf7f55934b34d179ae6a4c80cadccbb7f0a"), dcid, "HmacSHA256");
        return new Keys[]{new Keys(Tls13.expand(secret, "client in", new byte[0], 32)),
                new Keys(Tls13.expand(secret, "server in", new byte[0], 32))};
    }

    record Opened(long pn, byte[] payload) {}

    /**
     * One direction's packet protection under one secret. generation counts key updates; its low
     * bit is the key phase. The header-protection key never changes across updates (RFC 9001 §6).
     */
    static final class Keys {
        final byte[] secret;
        final int generation;
        private final byte[] hpKey;
        private final SecretKeySpec key;
        private final byte[] iv;
        private final Cipher hp, aead;

        Keys(byte[] secret) throws GeneralSecurityException {
            this(secret, 0, Tls13.expand(secret, "quic hp", new byte[0], 16));
        }

        private Keys(byte[] secret, int generation, byte[] hpKey) throws GeneralSecurityException {
            this.secret = secret;
            this.generation = generation;
            key = new SecretKeySpec(Tls13.expand(secret, "quic key", new byte[0], 16), "AES");
            iv = Tls13.expand(secret, "quic iv", new byte[0], 12);
            hp = Cipher.getInstance("AES/ECB/NoPadding");
            hp.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hpKey, "AES"));
            aead = Cipher.getInstance("AES/GCM/NoPadding");
            this.hpKey = hpKey;
        }

        /** The next generation: secret expanded with "quic ku", same header-protection key. */
        Keys next() throws GeneralSecurityException {
            return new Keys(Tls13.expand(secret, "quic ku", new byte[0], 32), generation + 1, hpKey);
        }

        private Cipher aead(int mode, long pn) throws GeneralSecurityException {
            byte[] nonce = iv.clone();
            for (int i = 0; i < 8; i++) nonce[11 - i] ^= (byte) (pn >>> (8 * i));
            aead.init(mode, key, new GCMParameterSpec(128, nonce));
            return aead;
        }

        /**
         * header ends with the packet number in pnLength bytes; returns header and sealed payload
         * with header protection applied over the sample 4 bytes past the packet number's start.
         */
        byte[] seal(byte[] header, int pnLength, long pn, byte[] payload) throws GeneralSecurityException {
            Cipher cipher = aead(Cipher.ENCRYPT_MODE, pn);
            cipher.updateAAD(header);
            byte[] packet = Arrays.copyOf(header, header.length + payload.length + 16);
            cipher.doFinal(payload, 0, payload.length, packet, header.length);
            int pnOffset = header.length - pnLength;
            byte[] mask = hp.doFinal(packet, pnOffset + 4, 16);
            packet[0] ^= mask[0] & ((packet[0] & 0x80) != 0 ? 0x0f : 0x1f);
            for (int i = 0; i < pnLength; i++) packet[pnOffset + i] ^= mask[1 + i];
            return packet;
        }

        /** Removes header protection in place from b[start..end) and returns the packet-number length. */
        int unmask(byte[] b, int start, int pnOffset, int end) throws GeneralSecurityException {
            if (end - pnOffset < 20) throw new GeneralSecurityException("QUIC_SHORT_PACKET");
            byte[] mask = hp.doFinal(b, pnOffset + 4, 16);
            b[start] ^= mask[0] & ((b[start] & 0x80) != 0 ? 0x0f : 0x1f);
            int length = (b[start] & 3) + 1;
            for (int i = 0; i < length; i++) b[pnOffset + i] ^= mask[1 + i];
            return length;
        }

        byte[] decrypt(byte[] b, int start, int payloadOffset, int end, long pn) throws GeneralSecurityException {
            Cipher cipher = aead(Cipher.DECRYPT_MODE, pn);
            cipher.updateAAD(b, start, payloadOffset - start);
            return cipher.doFinal(b, payloadOffset, end - payloadOffset);
        }

        /** Header protection off, packet number expanded against largest, payload opened. */
        Opened open(byte[] b, int start, int pnOffset, int end, long largest) throws GeneralSecurityException {
            long pn = number(b, start, pnOffset, end, largest);
            return new Opened(pn, decrypt(b, start, pnOffset + (b[start] & 3) + 1, end, pn));
        }

        long number(byte[] b, int start, int pnOffset, int end, long largest) throws GeneralSecurityException {
            int length = unmask(b, start, pnOffset, end);
            long truncated = 0;
            for (int i = 0; i < length; i++) truncated = truncated << 8 | (b[pnOffset + i] & 0xff);
            return QuicWire.packetNumber(largest, truncated, length * 8);
        }
    }

    /**
     * 1-RTT receive keys across key updates (RFC 9001 §6): a packet whose phase bit differs from
     * the current keys opens with the next generation, which then becomes current; a packet
     * numbered below the first one of the current generation still opens with the previous keys.
     */
    static final class Phases {
        Keys previous, current, next;
        private long firstOfCurrent;

        Phases(Keys keys) throws GeneralSecurityException {
            current = keys;
            next = keys.next();
        }

        Opened open(byte[] b, int start, int pnOffset, int end, long largest) throws GeneralSecurityException {
            long pn = current.number(b, start, pnOffset, end, largest);
            int payload = pnOffset + (b[start] & 3) + 1, bit = (b[start] >>> 2) & 1;
            if (bit == (current.generation & 1)) return new Opened(pn, current.decrypt(b, start, payload, end, pn));
            if (previous != null && pn < firstOfCurrent) return new Opened(pn, previous.decrypt(b, start, payload, end, pn));
            byte[] plain = next.decrypt(b, start, payload, end, pn);
            previous = current;
            current = next;
            next = current.next();
            firstOfCurrent = pn;
            return new Opened(pn, plain);
        }
    }

    private final String serverName;
    private final X509TrustManager trust;
    private final KeyPair share;
    private final ByteArrayOutputStream transcript = new ByteArrayOutputStream();
    private final Tls13.Decoder[] decoders = {new Tls13.Decoder(), new Tls13.Decoder(), new Tls13.Decoder()};
    private Tls13.Schedule schedule;
    private X509Certificate[] chain;
    private int state;
    /** The ClientHello message, to be sent as Initial CRYPTO data. */
    final byte[] clientHello;
    /** {client, server} handshake traffic secrets once the ServerHello is in. */
    byte[][] handshake;
    /** {client, server} application traffic secrets once the server Finished checks out. */
    byte[][] application;
    /** The client Finished message for Handshake CRYPTO data, with application. */
    byte[] finished;
    /** The server's quic_transport_parameters, from EncryptedExtensions. */
    byte[] peerParameters;

    /**
     * serverName is sent as SNI unless it is an IP literal, and the certificate must name it; a
     * null serverName (QuicPing) sends no SNI and never gets that far.
     */
    QuicTls(String serverName, X509TrustManager trust, byte[] transportParameters) throws GeneralSecurityException, IOException {
        this.serverName = serverName;
        this.trust = trust;
        share = Tls13.generateXdhKeyPair();
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        ByteArrayOutputStream ext = new ByteArrayOutputStream();
        if (serverName != null && !literal(serverName))
            extension(ext, 0, Tls13.vector(IpPacket.join(new byte[]{0}, Tls13.vector(serverName.getBytes(StandardCharsets.US_ASCII), 2)), 2));
        extension(ext, 10, Tls13.vector(new byte[]{0, 0x1d}, 2));
        // ECDSA P-256/P-384/P-521, RSA-PSS, Ed25519, then PKCS#1 for signatures inside certificates.
        extension(ext, 13, Tls13.vector(QuicWire.hex("040305030603080408050806080704010501060102010203"), 2));
        extension(ext, 16, Tls13.vector(Tls13.vector("h3".getBytes(StandardCharsets.US_ASCII), 1), 2));
        extension(ext, 43, Tls13.vector(new byte[]{3, 4}, 1));
        extension(ext, 51, Tls13.vector(IpPacket.join(new byte[]{0, 0x1d}, Tls13.vector(Tls13.publicRaw(share.getPublic()), 2)), 2));
        extension(ext, 0x39, transportParameters);
        // legacy_version 0x0303, random, an empty session id (no middlebox mode in QUIC), one suite,
        // null compression, extensions.
        byte[] body = IpPacket.join(new byte[]{3, 3}, random, new byte[]{0, 0, 2, 0x13, 0x01, 1, 0},
                Tls13.vector(ext.toByteArray(), 2));
        clientHello = new Tls13.Message(1, body).encoded();
        transcript.write(clientHello);
    }

    private static void extension(ByteArrayOutputStream out, int type, byte[] body) throws IOException {
        out.write(type >>> 8);
        out.write(type);
        out.write(Tls13.vector(body, 2));
    }

    static boolean literal(String host) {
        return host.contains(":") || host.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}");
    }

    /** Feeds in-order CRYPTO bytes of level 0 (Initial), 1 (Handshake) or 2 (1-RTT). */
    void receive(int level, byte[] data) throws IOException, GeneralSecurityException {
        for (Tls13.Message m : decoders[level].append(data)) {
            if (level == 2) {
                // NewSessionTicket is ignored, as there is no resumption; nothing else may come.
                if (m.type() != 4) throw new IOException("QUIC_TLS_UNEXPECTED_MESSAGE");
                continue;
            }
            // ServerHello at Initial, then EncryptedExtensions, Certificate, CertificateVerify and
            // Finished at Handshake, in that order.
            int[] expect = {2, 8, 11, 15, 20};
            if (state > 4 || m.type() != expect[state] || (state == 0) != (level == 0)) throw new IOException("QUIC_TLS_UNEXPECTED_MESSAGE");
            byte[] before = transcript.toByteArray();
            transcript.write(m.encoded());
            Tls13.Cursor c = new Tls13.Cursor(m.body());
            switch (state++) {
                case 0 -> serverHello(c);
                case 1 -> {
                    Map<Integer, byte[]> ext = extensions(c.vector(2));
                    c.end();
                    byte[] alpn = ext.get(16);
                    if (alpn == null || !Arrays.equals(alpn, QuicWire.hex("0003026833"))) throw new IOException("QUIC_TLS_ALPN");
                    if ((peerParameters = ext.get(0x39)) == null) throw new IOException("QUIC_TLS_TRANSPORT_PARAMETERS");
                }
                case 2 -> certificate(c);
                case 3 -> {
                    verify(c.number(2), c.vector(2), before);
                    c.end();
                }
                default -> {
                    if (!MessageDigest.isEqual(m.body(), Tls13.finished(handshake[1], before))) throw new IOException("QUIC_TLS_FINISHED");
                    byte[] through = transcript.toByteArray();
                    application = schedule.application(through);
                    finished = new Tls13.Message(20, Tls13.finished(handshake[0], through)).encoded();
                }
            }
        }
    }

    private void serverHello(Tls13.Cursor c) throws IOException, GeneralSecurityException {
        c.take(2);
        byte[] random = c.take(32);
        // A HelloRetryRequest carries this fixed random; x25519 is all this client offers.
        if (Arrays.equals(random, Tls13.digest("HelloRetryRequest".getBytes(StandardCharsets.US_ASCII))))
            throw new IOException("QUIC_TLS_HELLO_RETRY");
        if (c.vector(1).length != 0 || c.number(2) != 0x1301 || c.number(1) != 0) throw new IOException("QUIC_TLS_SERVER_HELLO");
        Map<Integer, byte[]> ext = extensions(c.vector(2));
        c.end();
        byte[] share = ext.get(51);
        if (!Arrays.equals(ext.get(43), new byte[]{3, 4}) || share == null || share.length != 36
                || share[0] != 0 || share[1] != 0x1d || share[2] != 0 || share[3] != 32) throw new IOException("QUIC_TLS_SERVER_HELLO");
        byte[] secret = Tls13.shared(this.share.getPrivate(), Arrays.copyOfRange(share, 4, 36));
        schedule = Tls13.Schedule.make(secret, transcript.toByteArray());
        handshake = new byte[][]{schedule.clientHandshake(), schedule.serverHandshake()};
    }

    private static Map<Integer, byte[]> extensions(byte[] block) throws IOException {
        Map<Integer, byte[]> map = new HashMap<>();
        Tls13.Cursor c = new Tls13.Cursor(block);
        while (c.remaining() > 0)
            if (map.put(c.number(2), c.vector(2)) != null) throw new IOException("QUIC_TLS_DUPLICATE_EXTENSION");
        return map;
    }

    /** Builds the chain, asks the trust manager, then matches the leaf against serverName. */
    private void certificate(Tls13.Cursor c) throws IOException, GeneralSecurityException {
        if (c.vector(1).length != 0) throw new IOException("QUIC_TLS_CERTIFICATE");
        Tls13.Cursor list = new Tls13.Cursor(c.vector(3));
        c.end();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        java.util.List<X509Certificate> certificates = new java.util.ArrayList<>();
        while (list.remaining() > 0) {
            certificates.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(list.vector(3))));
            list.vector(2);
        }
        if (certificates.isEmpty()) throw new CertificateException("QUIC_TLS_NO_CERTIFICATE");
        chain = certificates.toArray(new X509Certificate[0]);
        // "UNKNOWN" passes the JDK's PKIX checks for any key type; TLS 1.3 has no key exchange
        // tied to the certificate.
        trust.checkServerTrusted(chain, "UNKNOWN");
        if (!names(chain[0], serverName)) throw new CertificateException("QUIC_TLS_HOSTNAME");
    }

    /** SAN dNSName (a left-most "*." matches one label) or iPAddress for an IP literal. */
    static boolean names(X509Certificate leaf, String host) throws CertificateException {
        Collection<List<?>> names = leaf.getSubjectAlternativeNames();
        if (names == null) return false;
        String wanted = host.toLowerCase(Locale.ROOT).replaceAll("^\\[|]$|\\.$", "");
        boolean ip = literal(wanted);
        for (List<?> name : names) {
            int type = (Integer) name.get(0);
            String value = String.valueOf(name.get(1)).toLowerCase(Locale.ROOT);
            try {
                if (ip && type == 7 && InetAddress.getByName(value).equals(InetAddress.getByName(wanted))) return true;
            } catch (IOException ignored) {
                continue;
            }
            if (!ip && type == 2 && (value.equals(wanted) || value.startsWith("*.") && wanted.indexOf('.') > 0
                    && wanted.substring(wanted.indexOf('.')).equals(value.substring(1)))) return true;
        }
        return false;
    }

    private void verify(int scheme, byte[] signature, byte[] transcriptBefore) throws IOException, GeneralSecurityException {
        byte[] content = IpPacket.join(new byte[64], "TLS 1.3, server CertificateVerify".getBytes(StandardCharsets.US_ASCII),
                new byte[1], Tls13.digest(transcriptBefore));
        Arrays.fill(content, 0, 64, (byte) 0x20);
        Signature verifier;
        switch (scheme) {
            case 0x0403 -> verifier = Signature.getInstance("SHA256withECDSA");
            case 0x0503 -> verifier = Signature.getInstance("SHA384withECDSA");
            case 0x0603 -> verifier = Signature.getInstance("SHA512withECDSA");
            case 0x0807 -> verifier = Signature.getInstance("Ed25519");
            case 0x0804, 0x0805, 0x0806 -> {
                String hash = scheme == 0x0804 ? "SHA-256" : scheme == 0x0805 ? "SHA-384" : "SHA-512";
                try {
                    verifier = Signature.getInstance("RSASSA-PSS");
                    verifier.setParameter(new PSSParameterSpec(hash, "MGF1", new MGF1ParameterSpec(hash),
                            scheme == 0x0804 ? 32 : scheme == 0x0805 ? 48 : 64, 1));
                } catch (java.security.NoSuchAlgorithmException android) {
                    // Android's provider names PSS by hash, with MGF1 and salt of the hash's size.
                    verifier = Signature.getInstance(hash.replace("-", "") + "withRSA/PSS");
                }
            }
            default -> throw new IOException("QUIC_TLS_SIGNATURE_SCHEME");
        }
        verifier.initVerify(chain[0].getPublicKey());
        verifier.update(content);
        if (!verifier.verify(signature)) throw new IOException("QUIC_TLS_SIGNATURE");
    }
}
