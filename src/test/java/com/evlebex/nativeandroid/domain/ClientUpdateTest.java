/*
 * Checks ClientUpdate.verify against an Ed25519 key pair that the static block derives from a
 * fixed seed. signed builds an unsigned copy, signs its canonical() bytes and rebuilds the update
 * with that signature, so any field changed afterwards breaks it. refusal verifies at the fixed
 * NOW with the test key and key id, and returns the error message, or null if the update is
 * accepted.
 */
package com.evlebex.nativeandroid.domain;

import static org.junit.Assert.*;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import org.bouncycastle.math.ec.rfc8032.Ed25519;
import org.junit.Test;

public class ClientUpdateTest {
    /**
     * KEY is filled in the static block as SEED's public key; refusal passes it to verify as the
     * trusted key.
     */
    static final byte[] SEED = new byte[32], KEY = new byte[32];
    static final Instant NOW = Instant.parse("2026-03-01T10:00:00Z");
    static { SEED[0] = 7; Ed25519.generatePublicKey(SEED, 0, KEY, 0); }

    /**
     * issuedAt is NOW and publishedAt an hour earlier, so lifetime tests vary only expiresAt.
     */
    static ClientUpdate update(String url, long versionCode, String expiresAt, String signature) {
        return new ClientUpdate("android", List.of("*"), List.of("arm64-v8a"), "1.0.22", versionCode, List.of(),
                "LaoGou-TV-1.0.22.apk", "ab".repeat(32), 4096, url, false, "2026-03-01T09:00:00Z",
                NOW.toString(), expiresAt, "test-key", signature);
    }

    static ClientUpdate signed(String url, long versionCode, String expiresAt) {
        // The signature is made over the canonical text of the update with an empty signature
        // field, 64 bytes long.
        byte[] message = update(url, versionCode, expiresAt, "").canonical(), signature = new byte[64];
        Ed25519.sign(SEED, 0, message, 0, message.length, signature, 0);
        return update(url, versionCode, expiresAt, Base64.getUrlEncoder().withoutPadding().encodeToString(signature));
    }

    static String refusal(ClientUpdate update) {
        try {
            update.verify(NOW, KEY, "test-key");
            return null;
        } catch (GeneralSecurityException error) {
            return error.getMessage();
        }
    }

    /**
     * The host and the v=23 query must agree with the update: another host or version code 24 is
     * refused.
     */
    static final String URL = "https://seed-a.example/api/client/v1/android/releases/download?v=23&abi=arm64-v8a";

    @Test public void verifiesSignedAnnouncementsAndRefusesTamperedOnes() {
        ClientUpdate good = signed(URL, 23, "2026-03-01T10:10:00Z");
        assertNull(refusal(good));
        // The signed text carries the download URL unescaped and its origin.
        assertTrue(new String(good.canonical()).contains("\"downloadUrl\":\"" + URL
                + "\",\"downloadOrigin\":\"https://seed-a.example\""));
        ClientUpdate tampered = new ClientUpdate("android", List.of("*"), List.of("arm64-v8a"), "1.0.22", 23,
                List.of(), "LaoGou-TV-1.0.22.apk", "cd".repeat(32), 4096, URL, false, good.publishedAt(),
                good.issuedAt(), good.expiresAt(), "test-key", good.signature());
        // Only the hash changed, and the copied signature no longer covers it.
        assertEquals("UPDATE_SIGNATURE", refusal(tampered));
        try {
            // Without a key id argument only the built-in id is accepted, and "test-key" is
            // refused as a format error, not a signature error.
            good.verify(NOW);
            fail("only the built-in key id is trusted");
        } catch (GeneralSecurityException expected) {
            assertEquals("UPDATE_FORMAT", expected.getMessage());
        }
    }

    @Test public void refusesForeignHostsMismatchedVersionsAndLongLifetimes() {
        assertEquals("UPDATE_FORMAT", refusal(signed(URL.replace("seed-a", "evil"), 23, "2026-03-01T10:10:00Z")));
        assertEquals("UPDATE_FORMAT", refusal(signed(URL, 24, "2026-03-01T10:10:00Z")));
        // Expiry 600 s after issuedAt passes, 601 s fails, and a zero lifetime on the next line
        // fails too.
        assertEquals("UPDATE_FORMAT", refusal(signed(URL, 23, "2026-03-01T10:10:01Z")));
        assertEquals("UPDATE_FORMAT", refusal(signed(URL, 23, "2026-03-01T10:00:00Z")));
        // A signature that is not base64url is a format error.
        assertEquals("UPDATE_FORMAT", refusal(update(URL, 23, "2026-03-01T10:10:00Z", "!!")));
    }

    @Test public void comparesVersionsAndSnooze() {
        ClientUpdate update = signed(URL, 23, "2026-03-01T10:10:00Z");
        assertTrue(update.newerThan("1.0.21", 22));
        assertTrue(update.newerThan("1.0.22-beta", 22));
        // The same name and code is not newer, and neither is the higher name "1.1" when it comes
        // with code 1.
        assertFalse(update.newerThan("1.0.22", 23));
        assertFalse(update.newerThan("1.1", 1));
        // One matching ABI in the device list is enough.
        assertTrue(update.supports(List.of("x86", "arm64-v8a")));
        assertFalse(update.supports(List.of("x86")));
        assertFalse(ClientUpdate.mayPrompt(10, 11, false));
        // Only the third argument differs between these two calls, and it turns the answer.
        assertTrue(ClientUpdate.mayPrompt(10, 11, true));
    }
}
