/*
 * Holds a signed Android update announcement and decides whether to act on it. verify checks field
 * formats, a short validity window and an Ed25519 signature over the bytes built by canonical, so
 * no field may change between building and checking. supports and newerThan then compare the
 * update with the device, and mayPrompt applies a snooze unless the update is forced.
 */
package com.evlebex.nativeandroid.domain;

import java.net.URI;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@SuppressWarnings("unused")
public record ClientUpdate(String platform, List<String> channels, List<String> abis, String version, long versionCode,
        List<String> versionChannel, String fileName, String sha256, long expectedBytes, String url, boolean force,
        String publishedAt, String issuedAt, String expiresAt, String keyId, String signature) {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000).
     */
    public static final long SNOOZE_MILLIS = 86_400_000L;

    /**
     * List.copyOf makes the lists immutable and rejects a null list or null element with
     * NullPointerException.
     */
    public ClientUpdate {
        channels = List.copyOf(channels);
        abis = List.copyOf(abis);
        versionChannel = List.copyOf(versionChannel);
    }

    private static String array(List<String> values) {
        var out = new ArrayList<String>();
        for (var item : values) out.add(EntranceTrust.quote(item));
        return "[" + String.join(",", out) + "]";
    }

    /**
     * Builds the exact signed payload. Key order, separators and number formatting must stay
     * byte-for-byte as they are, or existing signatures stop matching. downloadOrigin is derived
     * from the URL host rather than stored.
     */
    public byte[] canonical() {
        var source = URI.create(url);
        return ("{\"contract\":\"lgring-" + platform + "-update-v1\",\"platform\":"
                + EntranceTrust.quote(platform) + ",\"channels\":" + array(channels)
                + ",\"abis\":" + array(abis)
                + ",\"version\":" + EntranceTrust.quote(version)
                + ",\"versionCode\":" + versionCode
                + ",\"versionChannel\":" + array(versionChannel)
                + ",\"fileName\":" + EntranceTrust.quote(fileName)
                + ",\"sha256\":" + EntranceTrust.quote(sha256)
                + ",\"expectedBytes\":" + expectedBytes
                + ",\"downloadUrl\":" + EntranceTrust.quote(url)
                + ",\"downloadOrigin\":" + EntranceTrust.quote("https://" + source.getHost())
                + ",\"force\":" + force
                + ",\"publishedAt\":" + EntranceTrust.quote(publishedAt)
                + ",\"issuedAt\":" + EntranceTrust.quote(issuedAt)
                + ",\"expiresAt\":" + EntranceTrust.quote(expiresAt)
                + ",\"keyId\":" + EntranceTrust.quote(keyId) + "}")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Checks against the built-in public key and key ID.
     */
    public void verify(Instant now) throws GeneralSecurityException {
        verify(
                now,
                java.util.Base64.getUrlDecoder().decode("IkiMOODehpciPf7u5OY8D_QM5KuX90_pKtwTHJNARmY"),
                "client-control-2026-08-ba2da1c8aa010038");
    }

    /**
     * Any RuntimeException, including a failed check below, a bad timestamp, bad Base64 or a null
     * field, is reported as UPDATE_FORMAT. A verifier result of false gives UPDATE_SIGNATURE
     * instead.
     */
    public void verify(Instant now, byte[] publicKey, String expectedKeyId) throws GeneralSecurityException {
        try {
            var source = URI.create(url);
            // The query must be v= plus versionCode, optionally followed by one of two ABIs. For
            // versionCode 42, v=42&abi=arm64-v8a passes, but v=42&abi=x86 or v=43 fails, and a
            // missing query counts as empty and fails.
            if (!platform.equals("android") || !keyId.equals(expectedKeyId) || !"https".equals(source.getScheme())
                    || !EntranceTrust.contractHost(source.getHost()) || source.getPort() != -1
                    || source.getRawUserInfo() != null || source.getFragment() != null
                    || !source.getRawPath().equals("/api/client/v1/android/releases/download")
                    || !Objects.toString(source.getRawQuery(), "")
                            .matches("v=" + versionCode + "(?:&abi=(?:arm64-v8a|armeabi-v7a))?")
                    || !version.matches("[0-9]+\\.[0-9]+\\.[0-9]+(?:\\.[0-9]+)?")
                    || versionCode <= 0
                    || !fileName.matches("[A-Za-z0-9._-]{1,180}\\.apk")
                    || !sha256.matches("[a-f0-9]{64}")
                    || expectedBytes < 1024 || expectedBytes > 1024L * 1024 * 1024
                    || !channels.contains("*") || abis.isEmpty() || abis.size() > 8
                    || versionChannel.size() > 8) {
                throw new IllegalArgumentException();
            }
            var started = Instant.parse(issuedAt);
            var expires = Instant.parse(expiresAt);
            // Tolerates issuedAt up to 60 s ahead of now, requires expiry in the future and after
            // issue, and caps the lifetime at 600 s. Issued 12:00:00 with expiry 12:10:00 passes;
            // expiry 12:10:01 fails.
            if (started.isAfter(now.plusSeconds(60)) || !expires.isAfter(now) || !expires.isAfter(started)
                    || java.time.Duration.between(started, expires).getSeconds() > 600) {
                throw new IllegalArgumentException();
            }
            if (!Ed25519Verifier.verify(
                    publicKey,
                    canonical(),
                    java.util.Base64.getUrlDecoder().decode(signature))) {
                throw new GeneralSecurityException("UPDATE_SIGNATURE");
            }
        } catch (RuntimeException error) {
            throw new GeneralSecurityException("UPDATE_FORMAT");
        }
    }

    public boolean supports(List<String> targetABIs) {
        return abis.contains("*") || abis.contains("universal")
                || targetABIs.stream().anyMatch(abis::contains);
    }

    /**
     * Compares the first three numeric parts, ignoring any - or + suffix on currentVersion and
     * treating its missing parts as 0; versionCode decides only on a tie. For 1.4.0 against
     * 1.3.9-beta, 4 > 3 gives true. version needs three numeric parts, as verify enforces, or this
     * throws.
     */
    public boolean newerThan(String currentVersion, long currentCode) {
        var left = version.split("\\.");
        var right = currentVersion.split("[-+]", 2)[0].split("\\.");
        for (int index = 0; index < 3; index++) {
            long leftPart = Long.parseLong(left[index]);
            long rightPart = index < right.length ? Long.parseLong(right[index]) : 0L;
            if (leftPart != rightPart) return leftPart > rightPart;
        }
        return versionCode > currentCode;
    }

    /**
     * force bypasses the snooze; otherwise prompting resumes once now reaches snoozedUntilMillis.
     */
    public static boolean mayPrompt(long nowMillis, long snoozedUntilMillis, boolean force) {
        return force || nowMillis >= snoozedUntilMillis;
    }
}
