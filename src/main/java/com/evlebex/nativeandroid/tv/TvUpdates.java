/*
 * Checks the TV download endpoint for a newer APK using the stored customer session. latest sends
 * a HEAD request and validates the status, content type, file name, length and checksum headers.
 * It returns an offer only when the advertised version is newer than 1.0.21. The offer's action
 * opens a fresh GET through the same builder and passes the expected length, checksum and version
 * to UpdateRepository.saveVerified.
 */
package com.evlebex.nativeandroid.tv;

import android.content.Context;

import com.evlebex.nativeandroid.BuildConfig;
import com.evlebex.nativeandroid.data.SecureVault;
import com.evlebex.nativeandroid.data.UpdateRepository;
import com.evlebex.nativeandroid.update.UpdateCoordinator;

import java.io.IOException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

final class TvUpdates {
    static final String URL_STRING = "https://downloads.example/api/user/client-downloads/android-tv";
    private static final Pattern FILE = Pattern.compile(
            "attachment;\\s*filename\\*=UTF-8''LaoGou-TV-([0-9]{1,9}\\.[0-9]{1,9}\\.[0-9]{1,9})\\.apk",
            Pattern.CASE_INSENSITIVE);

    private final Context context;

    TvUpdates(Context context) { this.context = context.getApplicationContext(); }

    private HttpsURLConnection request(String method)
            throws Exception {
        String session = new SecureVault(context).read("session");
        // A missing session, or one with characters outside letters, digits, dot, underscore and
        // hyphen, fails before any connection opens, so only that character set reaches the Cookie
        // header.
        if (session == null || !session.matches("[A-Za-z0-9._-]+"))
            throw new IOException("TV_UPDATE_SESSION");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(URL_STRING).openConnection();
        connection.setRequestMethod(method);
        // Redirects are not followed, so a redirect reaches latest as a non-200 status and is
        // rejected there.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(15_000);
        // Identity encoding means the server is not asked for a compressed body whose length would
        // differ from the APK size that latest checks.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setRequestProperty("Cookie", "evlebex_customer_session=" + session);
        return connection;
    }

    UpdateCoordinator.Offer latest() throws Exception {
        HttpsURLConnection connection = request("HEAD");
        try {
            int status = connection.getResponseCode();
            if (status != 200 || !"application/vnd.android.package-archive".equals(connection.getContentType()))
                throw new IOException("TV_UPDATE_RESPONSE");
            // A missing header becomes the string "null", which never matches. A header such as
            // attachment; filename*=UTF-8''EvleBex-TV-1.2.3.apk yields group 1 "1.2.3".
            Matcher matcher = FILE.matcher(String.valueOf(connection.getHeaderField("Content-Disposition")));
            long length = connection.getContentLengthLong();
            String checksum = connection.getHeaderField("X-Checksum-SHA256");
            // Length must be between 1 KiB and 1 GiB; an unknown length comes back as -1 and
            // fails. The checksum must be 64 lowercase hex digits.
            boolean valid = matcher.matches() && length >= 1024L
                    && length <= 1073741824L && checksum != null && checksum.matches("[0-9a-f]{64}");
            if (!valid) throw new IOException("TV_UPDATE_METADATA");
            String version = matcher.group(1);
            if (!newer(version, BuildConfig.VERSION_NAME)) return null;
            // The GET connection is built only when the offer's action runs, after this HEAD
            // connection has been disconnected.
            return new UpdateCoordinator.Offer(version, () -> UpdateRepository.saveVerified(
                    context, request("GET"), length, checksum, version, null, null));
        } finally { connection.disconnect(); }
    }

    /**
     * Compares the first three dot-separated numbers from left to right; fewer than three numeric
     * parts makes parsing throw. For example, 1.0.22 vs 1.0.21 is true at the third part, and
     * 1.10.0 vs 1.9.9 is true because parts compare as numbers.
     */
    static boolean newer(String candidate, String current) {
        String[] a = candidate.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < 3; i++) {
            int order = Integer.compare(Integer.parseInt(a[i]), Integer.parseInt(b[i]));
            if (order != 0) return order > 0;
        }
        return false;
    }
}
