/*
 * Loads two bundled rule files through a caller-supplied Source and returns their bytes in NAMES
 * order. A file is refused if it grows past 32 MiB or if its SHA-256 digest differs from the
 * pinned value at the same index, and both cases raise the same BUNDLED_GEO_INTEGRITY error.
 */
package com.evlebex.nativeandroid.domain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public final class BundledGeoRules {
    public static final String DOWNLOAD_PREFIX = "/sub/geo/";
    /**
     * NAMES and HASHES are parallel arrays: entry i of one pairs with entry i of the other, so
     * reordering one without the other fails every load.
     */
    private static final String[] NAMES = {"geosite.dat", "geoip.dat"};
    private static final String[] HASHES = {
            "79e7a395c57da61aeb3f68db01121c1a0730ab2bd1c8bbe4c0c327786e225134",
            "391b522361c52804e486a98b53d97f3d9c1d3e4e4217bb34954774a0b456b9fd"
    };
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    @FunctionalInterface
    public interface Source {
        java.io.InputStream open(String fileName) throws IOException;
    }

    private BundledGeoRules() {
    }

    /**
     * Produces lowercase hex, two characters per byte, so the result can be compared directly with
     * HASHES. The 255 mask stops sign extension: byte 0xAB gives 'a' then 'b' rather than an
     * out-of-range digit.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(Character.forDigit((b & 255) >>> 4, 16));
            out.append(Character.forDigit(b & 15, 16));
        }
        return out.toString();
    }

    public static byte[][] load(Source source, java.util.function.IntConsumer progress) throws Exception {
        byte[][] rules = new byte[NAMES.length][];
        for (int index = 0; index < NAMES.length; index++) {
            // Reports 0 before the first file and 50 before the second.
            progress.accept(index * 50);
            try (var input = source.open("geo/" + NAMES[index])) {
                var output = new ByteArrayOutputStream();
                var buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Comparing against the remaining room avoids int overflow, and a file of
                    // exactly MAX_BYTES is still accepted.
                    if (read > MAX_BYTES - output.size()) {
                        throw new IOException("BUNDLED_GEO_INTEGRITY");
                    }
                    output.write(buffer, 0, read);
                }
                rules[index] = output.toByteArray();
            }
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(rules[index]);
            if (!hex(digest).equals(HASHES[index])) throw new IOException("BUNDLED_GEO_INTEGRITY");
        }
        return rules;
    }
}
