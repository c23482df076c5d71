/*
 * Builds the TLS 1.3 ClientHello that RealityStream sends, in the shape a node's fingerprint (the
 * share link's fp) names: a plain native hello, or the cipher-suite, extension and group layout of
 * a browser family, so the handshake does not stand out from ordinary browser traffic. Whatever
 * the profile, the hello carries what REALITY needs: server_name, supported_versions with 0x0304,
 * an x25519 key share, ed25519 among the signature schemes, and a 32-byte session id at message
 * offset 39 (zeros here; RealityStream seals its identity into it). The same profile then judges
 * the server's EncryptedExtensions, since only extensions it offered may come back.
 */
package com.evlebex.nativeandroid.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ClientHelloProfile {
    /** GREASE (RFC 8701) stands in the lists as this marker; each hello draws fresh values. */
    private static final int G = -1;
    private static final int ALPS = 17513, PADDING = 21;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Extension order is the wire order; shuffle permutes everything between the leading GREASE
     * and the trailing GREASE/padding, as Chromium does since version 106.
     */
    private record Profile(int[] suites, int[] extensions, int[] groups, int[] signatures, int[] versions,
            boolean shuffle) {
        boolean offers(int extension) {
            for (int value : extensions) if (value == extension) return true;
            return false;
        }
    }

    private static final int[] SIGNATURES = {0x0807, 0x0403, 0x0804, 0x0401, 0x0503, 0x0805, 0x0501, 0x0806, 0x0601};
    private static final Profile NATIVE = new Profile(new int[] {0x1301, 0x1302, 0x1303},
            new int[] {0, 10, 13, 51, 43}, new int[] {29}, new int[] {0x0807, 0x0403, 0x0804}, new int[] {0x0304}, false);
    private static final Profile CHROMIUM = new Profile(
            new int[] {G, 0x1301, 0x1302, 0x1303, 0xc02b, 0xc02f, 0xc02c, 0xc030, 0xcca9, 0xcca8, 0xc013, 0xc014, 0x9c, 0x9d, 0x2f, 0x35},
            new int[] {G, 0, 23, 0xff01, 10, 11, 35, 16, 5, 13, 18, 51, 45, 43, 27, ALPS, G, PADDING},
            new int[] {G, 29, 23, 24}, SIGNATURES, new int[] {G, 0x0304, 0x0303}, true);
    private static final Profile FIREFOX = new Profile(
            new int[] {0x1301, 0x1303, 0x1302, 0xc02b, 0xc02f, 0xcca9, 0xcca8, 0xc02c, 0xc030, 0xc00a, 0xc009, 0xc013, 0xc014, 0x9c, 0x9d, 0x2f, 0x35},
            new int[] {0, 23, 0xff01, 10, 11, 35, 16, 5, 34, 51, 43, 13, 45, 28, 27, PADDING},
            new int[] {29, 23, 24, 25, 256, 257},
            new int[] {0x0807, 0x0403, 0x0503, 0x0603, 0x0804, 0x0805, 0x0806, 0x0401, 0x0501, 0x0601, 0x0203, 0x0201},
            new int[] {0x0304, 0x0303}, false);
    private static final Profile SAFARI = new Profile(
            new int[] {G, 0x1301, 0x1302, 0x1303, 0xc02c, 0xc02b, 0xcca9, 0xc030, 0xc02f, 0xcca8, 0xc00a, 0xc009, 0xc014, 0xc013, 0x9d, 0x9c, 0x35, 0x2f, 0xc008, 0xc012, 0x0a},
            new int[] {G, 0, 23, 0xff01, 10, 11, 16, 5, 13, 18, 51, 45, 43, 27, G, PADDING},
            new int[] {G, 29, 23, 24, 25}, SIGNATURES, new int[] {G, 0x0304, 0x0303, 0x0302, 0x0301}, false);
    /** The fp names a share link may carry; "" is the native hello RealityStream defaults to. */
    private static final Map<String, Profile> PROFILES = Map.of("", NATIVE, "chrome", CHROMIUM, "edge", CHROMIUM,
            "firefox", FIREFOX, "safari", SAFARI, "ios", SAFARI);
    /** Extensions a server may put in EncryptedExtensions, provided the hello offered them (RFC 8446 §4.2). */
    private static final Set<Integer> ENCRYPTED = Set.of(0, 10, 16, 28, ALPS);

    private ClientHelloProfile() {}

    private static Profile profile(String fingerprint) throws IOException {
        Profile profile = PROFILES.get(fingerprint.toLowerCase(Locale.ROOT));
        if (profile == null) throw new IOException("REALITY_FINGERPRINT");
        return profile;
    }

    /** The diagnostic label of a fingerprint, or null when no profile has that name. */
    static String name(String fingerprint) {
        String key = fingerprint.toLowerCase(Locale.ROOT);
        return PROFILES.containsKey(key) ? key.isEmpty() ? "native" : key : null;
    }

    /** True when the profile offered certificate compression, so a CompressedCertificate may come. */
    static boolean browser(String fingerprint) throws IOException { return profile(fingerprint).offers(27); }

    private static byte[] u16s(int[] values, int grease) {
        byte[] out = new byte[values.length * 2];
        for (int index = 0; index < values.length; index++) IpPacket.put16(out, index * 2, values[index] == G ? grease : values[index]);
        return out;
    }

    private static byte[] text(String value) { return value.getBytes(StandardCharsets.US_ASCII); }

    private static int grease() { return (RANDOM.nextInt(16) << 4 | 0x0a) * 0x101; }

    static byte[] hello(String serverName, byte[] random, byte[] keyShare, String fingerprint, Integer expectedCipherSuite)
            throws IOException {
        Profile profile = profile(fingerprint);
        if (random.length != 32 || keyShare.length != 32) throw new IOException("TLS_HELLO_INPUT");
        int suiteGrease = grease(), groupGrease = grease(), versionGrease = grease(), firstGrease = grease();
        int lastGrease = firstGrease;
        while (lastGrease == firstGrease) lastGrease = grease();
        // An expected suite replaces the TLS 1.3 suites, so the server has no other to pick.
        List<Integer> suites = new ArrayList<>();
        for (int suite : profile.suites) {
            if (suite < 0x1301 || suite > 0x1303) suites.add(suite == G ? suiteGrease : suite);
            else if (expectedCipherSuite == null) suites.add(suite);
            else if (!suites.contains(expectedCipherSuite)) suites.add(expectedCipherSuite);
        }
        int[] suiteArray = suites.stream().mapToInt(Integer::intValue).toArray();

        List<Integer> order = new ArrayList<>();
        for (int type : profile.extensions) order.add(type);
        if (profile.shuffle) Collections.shuffle(order.subList(1, order.lastIndexOf(G)), RANDOM);
        ByteArrayOutputStream extensions = new ByteArrayOutputStream();
        boolean seenGrease = false;
        for (int type : order) {
            if (type == PADDING) continue;
            byte[] body = switch (type) {
                case G -> seenGrease ? new byte[] {0} : new byte[0];
                case 0 -> Tls13.vector(IpPacket.join(new byte[] {0}, Tls13.vector(text(serverName), 2)), 2);
                case 10 -> Tls13.vector(u16s(profile.groups, groupGrease), 2);
                case 11 -> new byte[] {1, 0};
                case 16 -> Tls13.vector(IpPacket.join(Tls13.vector(text("h2"), 1), Tls13.vector(text("http/1.1"), 1)), 2);
                case 5 -> new byte[] {1, 0, 0, 0, 0};
                case 13 -> Tls13.vector(u16s(profile.signatures, 0), 2);
                case 34 -> Tls13.vector(new byte[] {4, 3, 5, 3, 6, 3, 2, 3}, 2);
                case 51 -> Tls13.vector(IpPacket.join(profile.groups[0] == G
                        ? new byte[] {(byte) (groupGrease >>> 8), (byte) groupGrease, 0, 1, 0} : new byte[0],
                        new byte[] {0, 29}, Tls13.vector(keyShare, 2)), 2);
                case 45 -> new byte[] {1, 1};
                case 43 -> Tls13.vector(u16s(profile.versions, versionGrease), 1);
                case 27 -> new byte[] {2, 0, 2};
                case 28 -> new byte[] {0x40, 1};
                case ALPS -> Tls13.vector(Tls13.vector(text("h2"), 1), 2);
                case 0xff01 -> new byte[] {0};
                default -> new byte[0];
            };
            int wire = type != G ? type : seenGrease ? lastGrease : firstGrease;
            if (type == G) seenGrease = true;
            extensions.write(IpPacket.join(new byte[] {(byte) (wire >>> 8), (byte) wire}, Tls13.vector(body, 2)));
        }
        byte[] head = IpPacket.join(new byte[] {3, 3}, random, new byte[] {32}, new byte[32],
                Tls13.vector(u16s(suiteArray, suiteGrease), 2));
        // Hellos of 256..511 bytes get padded to 512 (the fix for middleboxes that choke on that size).
        int length = 4 + head.length + 2 + 2 + extensions.size();
        if (profile.offers(PADDING) && length > 0xff && length < 0x200) {
            int padding = 0x200 - length >= 5 ? 0x200 - length - 4 : 1;
            extensions.write(IpPacket.join(new byte[] {0, PADDING}, Tls13.vector(new byte[padding], 2)));
        }
        return new Tls13.Message(1, IpPacket.join(head, new byte[] {1, 0}, Tls13.vector(extensions.toByteArray(), 2))).encoded();
    }

    /**
     * Checks the server's EncryptedExtensions against what the profile offered and returns true
     * when the server negotiated application settings (ALPS), which obliges the client to answer
     * with its own EncryptedExtensions before Finished.
     */
    static boolean serverExtensions(byte[] body, String fingerprint) throws IOException {
        Profile profile = profile(fingerprint);
        Tls13.Cursor cursor = new Tls13.Cursor(body);
        Map<Integer, byte[]> extensions = RealityStream.extensions(cursor.vector(2));
        cursor.end();
        String protocol = null;
        for (Map.Entry<Integer, byte[]> entry : extensions.entrySet()) {
            int type = entry.getKey();
            if (!ENCRYPTED.contains(type) || !profile.offers(type)) throw new IOException("TLS_UNOFFERED_EXTENSION");
            Tls13.Cursor value = new Tls13.Cursor(entry.getValue());
            if (type == 16) {
                Tls13.Cursor list = new Tls13.Cursor(value.vector(2));
                protocol = new String(list.vector(1), StandardCharsets.US_ASCII);
                list.end();
                if (!protocol.equals("h2") && !protocol.equals("http/1.1")) throw new IOException("TLS_ALPN");
            } else if (type == 28 && value.number(2) < 0x4001) {
                // RealityStream writes full 16 KiB records and cannot honour a smaller limit (RFC 8449).
                throw new IOException("TLS_RECORD_LIMIT");
            } else if (type == 10) value.vector(2);
            else if (type == ALPS) value.take(value.remaining());
            value.end();
        }
        // ALPS was offered for h2 alone and only makes sense for the protocol ALPN chose.
        if (extensions.containsKey(ALPS) && !"h2".equals(protocol)) throw new IOException("TLS_ALPS");
        return extensions.containsKey(ALPS);
    }

    /**
     * The client's EncryptedExtensions for a negotiated ALPS: empty h2 settings (the defaults).
     * Without ALPS there is no such message, so nothing joins the transcript.
     */
    static byte[] clientExtensions(boolean applicationSettings) throws IOException {
        if (!applicationSettings) return new byte[0];
        return new Tls13.Message(8, Tls13.vector(new byte[] {(byte) (ALPS >>> 8), (byte) ALPS, 0, 0}, 2)).encoded();
    }
}
