/*
 * Decides which control hosts the app may talk to. The seeds are built in; every other entrance
 * comes from a signed domain-health reply that names its own host, a generation that may not fall
 * below the floors already seen, a short validity window, and an Ed25519 signature by a built-in
 * key over a canonical JSON text (v4 also signs the caller's nonce, which proves freshness and
 * lets the reply set the service clock). The seed hosts and the key belong to this build's control
 * server.
 */
package com.evlebex.nativeandroid.domain;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class EntranceTrust {
    /** A domain-health reply as received; times are ISO-8601, the signature base64url. */
    public record Health(String host, String status, int generation, List<String> domains,
                         int eternalGeneration, List<String> eternalDomains, String issuedAt,
                         String expiresAt, String keyId, String signature) {}

    /** Built-in entrances, tried in this order; only they get the plain-HTTP clock challenge. */
    public static final Set<String> SEEDS = Collections.unmodifiableSet(
            new LinkedHashSet<>(List.of("seed-a.example", "seed-b.example")));

    /** Trusted health-signing keys by key id (Ed25519 public keys). */
    private static final Map<String, byte[]> KEYS = Map.of("standin-health-1",
            Base64.getUrlDecoder().decode("akQ58wyLJ7dh9xl7VZM3xSlWlR-DZLgYcKRnH0S6Rb8"));

    /** Replies may claim an issue time this far ahead of ours, and live at most MAX_LIFETIME. */
    private static final long SKEW_SECONDS = 60, MAX_LIFETIME_SECONDS = 600;

    /**
     * Hosts to probe when no discovered domain answers. Every generation is served by the same
     * seeds, so floor and time do not narrow them.
     */
    public static Collection<String> candidates(int floor, Instant now) {
        return new ArrayList<>(SEEDS);
    }

    /** Checks an unchallenged (v3) reply from candidate at time now. */
    public static void verify(Health health, String candidate, int floor, int eternalFloor,
                              Instant now) throws GeneralSecurityException {
        check(health, candidate, floor, eternalFloor, null, now);
    }

    /** Checks a v4 reply: the echoed nonce must be the one sent, and it is part of the signed text. */
    public static void verifyChallenge(Health health, String candidate, int floor, int eternalFloor,
                                       String sentNonce, String echoedNonce, Instant now)
            throws GeneralSecurityException {
        try {
            if (sentNonce.isEmpty() || !MessageDigest.isEqual(sentNonce.getBytes(StandardCharsets.UTF_8),
                    echoedNonce.getBytes(StandardCharsets.UTF_8))) {
                throw new GeneralSecurityException("HEALTH_NONCE");
            }
        } catch (RuntimeException error) {
            throw new GeneralSecurityException("HEALTH_FORMAT");
        }
        check(health, candidate, floor, eternalFloor, sentNonce, now);
    }

    private static void check(Health h, String candidate, int floor, int eternalFloor, String nonce,
                              Instant now) throws GeneralSecurityException {
        try {
            if (!h.host().equals(candidate)) throw new GeneralSecurityException("HEALTH_HOST");
            if (!"ok".equals(h.status())) throw new GeneralSecurityException("HEALTH_STATUS");
            if (h.generation() < floor || h.eternalGeneration() < eternalFloor) {
                throw new GeneralSecurityException("HEALTH_GENERATION");
            }
            byte[] key = KEYS.get(h.keyId());
            if (key == null) throw new GeneralSecurityException("HEALTH_KEY");
            Instant issued = Instant.parse(h.issuedAt()), expires = Instant.parse(h.expiresAt());
            if (issued.isAfter(now.plusSeconds(SKEW_SECONDS)) || !expires.isAfter(now)
                    || !expires.isAfter(issued)
                    || Duration.between(issued, expires).getSeconds() > MAX_LIFETIME_SECONDS) {
                throw new GeneralSecurityException("HEALTH_TIME");
            }
            // Java's URL decoder refuses padding, which some encoders add.
            String signature = h.signature();
            while (signature.endsWith("=")) signature = signature.substring(0, signature.length() - 1);
            if (!Ed25519Verifier.verify(key, canonical(h, nonce), Base64.getUrlDecoder().decode(signature))) {
                throw new GeneralSecurityException("HEALTH_SIGNATURE");
            }
        } catch (RuntimeException error) {
            throw new GeneralSecurityException("HEALTH_FORMAT");
        }
    }

    /** The signed bytes; key order and separators are fixed, numbers are plain decimals. */
    private static byte[] canonical(Health h, String nonce) {
        return ("{\"contract\":\"domain-health-" + (nonce == null ? "v3" : "v4") + "\""
                + ",\"host\":" + quote(h.host()) + ",\"status\":" + quote(h.status())
                + ",\"generation\":" + h.generation() + ",\"domains\":" + array(h.domains())
                + ",\"eternalGeneration\":" + h.eternalGeneration()
                + ",\"eternalDomains\":" + array(h.eternalDomains())
                + ",\"issuedAt\":" + quote(h.issuedAt()) + ",\"expiresAt\":" + quote(h.expiresAt())
                + ",\"keyId\":" + quote(h.keyId())
                + (nonce == null ? "" : ",\"nonce\":" + quote(nonce)) + "}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static String array(List<String> values) {
        List<String> out = new ArrayList<>();
        for (String value : values) out.add(quote(value));
        return "[" + String.join(",", out) + "]";
    }

    /**
     * A JSON string literal exactly as JavaScript's JSON.stringify writes it, so the server's
     * signed text can be rebuilt: '"', '\' and control characters are escaped (short forms where
     * JSON has them, else lower-case \\u00xx), lone surrogates become \\uXXXX, '/' and other
     * characters stay as they are. Android's JSONObject.quote would escape '/' and break URLs.
     */
    public static String quote(String value) {
        StringBuilder out = new StringBuilder(value.length() + 2).append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    boolean lone = Character.isHighSurrogate(c)
                            ? i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))
                            : Character.isLowSurrogate(c)
                                    && (i == 0 || !Character.isHighSurrogate(value.charAt(i - 1)));
                    if (c < 0x20 || lone) out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    else out.append(c);
            }
        }
        return out.append('"').toString();
    }

    /** Hosts run by the service itself (the seeds), which may serve profiles and update files. */
    public static boolean contractHost(String host) {
        return host != null && SEEDS.contains(host.toLowerCase(Locale.ROOT));
    }

    /**
     * Resolves the bootstrap's profile URL against the verified entrance and accepts it only over
     * https on the entrance's own host and port or a contract host, without user info or fragment,
     * so a tampered bootstrap cannot send the catalogue fetch elsewhere.
     */
    public static URI profile(String profileUrl, URI entrance) throws GeneralSecurityException {
        URI resolved;
        try {
            resolved = entrance.resolve(new URI(profileUrl)).normalize();
        } catch (java.net.URISyntaxException | RuntimeException error) {
            throw new GeneralSecurityException("PROFILE_ORIGIN");
        }
        String host = resolved.getHost();
        boolean sameOrigin = host != null && host.equalsIgnoreCase(entrance.getHost())
                && resolved.getPort() == entrance.getPort();
        if (!"https".equals(resolved.getScheme()) || resolved.getRawUserInfo() != null
                || resolved.getRawFragment() != null
                || !(sameOrigin || contractHost(host) && resolved.getPort() == -1)) {
            throw new GeneralSecurityException("PROFILE_ORIGIN");
        }
        return resolved;
    }

    private EntranceTrust() {}
}
