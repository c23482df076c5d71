package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.json.JSONObject;
import org.junit.Test;

public class EntranceTrustTest {
    static final Instant NOW = Instant.parse("2026-03-01T10:00:00Z");
    static final String NONCE = "ab".repeat(32);

    /** Signs as the control stand-in does, with its seed from stubs/config. */
    static EntranceTrust.Health signed(String host, int generation, Instant issued, long lifetime,
                                       String keyId, String nonce) throws Exception {
        byte[] seed = Base64.getUrlDecoder().decode(new JSONObject(Files.readString(
                Path.of("stubs/config/health-key.json"))).getString("seed"));
        List<String> domains = List.of("a.example@edge"), eternal = List.of("e/\"x\".example");
        String text = "{\"contract\":\"domain-health-" + (nonce == null ? "v3" : "v4") + "\",\"host\":\"" + host
                + "\",\"status\":\"ok\",\"generation\":" + generation + ",\"domains\":[\"a.example@edge\"]"
                + ",\"eternalGeneration\":3,\"eternalDomains\":[\"e/\\\"x\\\".example\"],\"issuedAt\":\"" + issued
                + "\",\"expiresAt\":\"" + issued.plusSeconds(lifetime) + "\",\"keyId\":\"" + keyId + "\""
                + (nonce == null ? "" : ",\"nonce\":\"" + nonce + "\"") + "}";
        byte[] message = text.getBytes(StandardCharsets.UTF_8), signature = new byte[64];
        Ed25519.sign(seed, 0, message, 0, message.length, signature, 0);
        return new EntranceTrust.Health(host, "ok", generation, domains, 3, eternal, issued.toString(),
                issued.plusSeconds(lifetime).toString(), keyId,
                Base64.getUrlEncoder().withoutPadding().encodeToString(signature));
    }

    static String refusal(ThrowingRunnable check) {
        try {
            check.run();
            return null;
        } catch (GeneralSecurityException error) {
            return error.getMessage();
        } catch (Exception other) {
            throw new AssertionError(other);
        }
    }

    interface ThrowingRunnable { void run() throws Exception; }

    @Test public void acceptsSignedRepliesFromTheStandInKey() throws Exception {
        EntranceTrust.verifyChallenge(signed("seed-a.example", 7, NOW, 300, "standin-health-1", NONCE),
                "seed-a.example", 7, 3, NONCE, NONCE, NOW);
        EntranceTrust.verify(signed("seed-b.example", 8, NOW.minusSeconds(100), 600, "standin-health-1", null),
                "seed-b.example", 7, 2, NOW);
        assertEquals(List.of("seed-a.example", "seed-b.example"), new ArrayList<>(EntranceTrust.candidates(0, NOW)));
    }

    @Test public void refusesForgedStaleOrMisdirectedReplies() throws Exception {
        EntranceTrust.Health good = signed("seed-a.example", 7, NOW, 300, "standin-health-1", NONCE);
        EntranceTrust.Health forged = new EntranceTrust.Health(good.host(), good.status(), 8, good.domains(),
                good.eternalGeneration(), good.eternalDomains(), good.issuedAt(), good.expiresAt(), good.keyId(),
                good.signature());
        assertEquals("HEALTH_SIGNATURE", refusal(() ->
                EntranceTrust.verifyChallenge(forged, "seed-a.example", 7, 3, NONCE, NONCE, NOW)));
        // A v4 signature does not pass as v3: the nonce is part of the signed text.
        assertEquals("HEALTH_SIGNATURE", refusal(() -> EntranceTrust.verify(good, "seed-a.example", 7, 3, NOW)));
        assertEquals("HEALTH_NONCE", refusal(() ->
                EntranceTrust.verifyChallenge(good, "seed-a.example", 7, 3, NONCE, "cd".repeat(32), NOW)));
        assertEquals("HEALTH_GENERATION", refusal(() ->
                EntranceTrust.verifyChallenge(good, "seed-a.example", 8, 3, NONCE, NONCE, NOW)));
        assertEquals("HEALTH_GENERATION", refusal(() ->
                EntranceTrust.verifyChallenge(good, "seed-a.example", 7, 4, NONCE, NONCE, NOW)));
        assertEquals("HEALTH_HOST", refusal(() ->
                EntranceTrust.verifyChallenge(good, "seed-b.example", 7, 3, NONCE, NONCE, NOW)));
        assertEquals("HEALTH_TIME", refusal(() ->
                EntranceTrust.verifyChallenge(good, "seed-a.example", 7, 3, NONCE, NONCE, NOW.plusSeconds(300))));
        assertEquals("HEALTH_TIME", refusal(() -> EntranceTrust.verifyChallenge(
                good, "seed-a.example", 7, 3, NONCE, NONCE, NOW.minusSeconds(61))));
        assertEquals("HEALTH_TIME", refusal(() -> EntranceTrust.verifyChallenge(signed("seed-a.example", 7, NOW,
                601, "standin-health-1", NONCE), "seed-a.example", 7, 3, NONCE, NONCE, NOW)));
        assertEquals("HEALTH_KEY", refusal(() -> EntranceTrust.verifyChallenge(signed("seed-a.example", 7, NOW,
                300, "other-key", NONCE), "seed-a.example", 7, 3, NONCE, NONCE, NOW)));
        assertEquals("HEALTH_FORMAT", refusal(() -> EntranceTrust.verifyChallenge(new EntranceTrust.Health(
                good.host(), "ok", 7, good.domains(), 3, good.eternalDomains(), "yesterday", good.expiresAt(),
                good.keyId(), good.signature()), "seed-a.example", 7, 3, NONCE, NONCE, NOW)));
    }

    @Test public void quoteMatchesJsonStringify() {
        assertEquals("\"a/b \\\"q\\\" \\\\ \\n\\t\\b\\f\\r \\u0001\\u001f 線 \\ud800\"",
                EntranceTrust.quote("a/b \"q\" \\ \n\t\b\f\r \u0001\u001f 線 \ud800"));
        assertEquals("\"\ud83d\ude00\"", EntranceTrust.quote("\ud83d\ude00"));
    }

    @Test public void profileStaysOnTheEntranceOverHttps() throws Exception {
        URI entrance = URI.create("https://edge.example");
        assertEquals(URI.create("https://edge.example/sub/p?token=x"), EntranceTrust.profile("/sub/p?token=x", entrance));
        assertEquals(URI.create("https://seed-b.example/sub/p"),
                EntranceTrust.profile("https://seed-b.example/sub/p", entrance));
        for (String url : List.of("http://edge.example/sub", "https://evil.example/sub", "https://edge.example:8443/s",
                "https://u@edge.example/s", "//evil.example/s", "https://edge.example/s#f", "https://edge.example/ s")) {
            assertEquals(url, "PROFILE_ORIGIN", refusal(() -> EntranceTrust.profile(url, entrance)));
        }
        assertTrue(EntranceTrust.contractHost("seed-a.example"));
        assertFalse(EntranceTrust.contractHost("edge.example"));
    }
}
