/*
 * Finds the newest installable client update in the control API's release list and downloads it
 * into the app cache, accepting the file only after it passes size, SHA-256, package, version and
 * signer checks. latest() builds and verifies a ClientUpdate for each entry, drops entries whose
 * ABIs the device lacks, and keeps the highest version code. download() checks that record again,
 * opens an HTTPS connection carrying the stored session cookie, and hands it to saveVerified().
 * saveVerified() streams into candidate.part and renames it to candidate.apk only after every
 * check passes.
 */
package com.evlebex.nativeandroid.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import com.evlebex.nativeandroid.domain.ClientUpdate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateRepository {
  private final Context context;
  private final ControlAPI api;

  public UpdateRepository(Context context) {
    this.context = context.getApplicationContext();
    api = new ControlAPI(new SecureVault(context));
  }

  /**
   * Returns null when no entry is usable, for example an empty list or one where every entry fails
   * the ABI check. verify() runs before the ABI filter, so if it throws for any entry the whole
   * lookup fails rather than skipping that entry.
   */
  public ClientUpdate latest() throws Exception {
    JSONArray releases = api.updates();
    if (releases.length() > 16) throw new IOException("UPDATE_LIST");
    ClientUpdate selected = null;
    for (int i = 0; i < releases.length(); i++) {
      JSONObject item = releases.getJSONObject(i);
      ClientUpdate update = new ClientUpdate(item.getString("platform"),
          strings(item.getJSONArray("channels")), strings(item.getJSONArray("abis")),
          item.getString("version"), item.getLong("version_code"),
          strings(item.getJSONArray("version_channel")), item.getString("file_name"),
          item.getString("sha256"), item.getLong("expected_bytes"),
          item.getString("url"), item.getBoolean("force"),
          item.getString("published_at"), item.getString("issued_at"),
          item.getString("expires_at"), item.getString("key_id"),
          item.getString("signature"));
      update.verify(Instant.now());
      if (!update.supports(Arrays.asList(Build.SUPPORTED_ABIS))) continue;
      // The comparison is strict, so ties keep the earlier entry; version codes 5, 7, 7 select the
      // first 7.
      if (selected == null || update.versionCode() > selected.versionCode()) selected = update;
    }
    return selected;
  }

  public File download(ClientUpdate update, BoundedHttp.Progress progress)
      throws Exception {
    // The record is checked against the current time again because it may have been chosen a while
    // before the download starts.
    update.verify(Instant.now());
    HttpsURLConnection connection = (HttpsURLConnection)
        URI.create(update.url()).toURL().openConnection();
    // With redirects off, a 3xx response fails the HTTP_OK check in saveVerified() instead of
    // fetching from another location.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(15_000);
    // Identity encoding keeps the body byte-for-byte equal to the file, so Content-Length and the
    // byte count can be compared with the expected size.
    connection.setRequestProperty("Accept-Encoding", "identity");
    String token = new SecureVault(context).read("session");
    // Without a stored session the request is sent with no cookie.
    if (token != null) {
      connection.setRequestProperty("Cookie", "evlebex_customer_session=" + token);
    }
    return saveVerified(context, connection, update.expectedBytes(), update.sha256(),
        update.version(), update.versionCode(), progress);
  }

  /**
   * Always disconnects the connection and deletes the partial file, whether it returns or throws.
   * When expectedCode is null, the archive's version name is compared with expectedVersion instead
   * of its version code.
   */
  public static File saveVerified(Context context, HttpsURLConnection connection, long expected,
      String expectedSha, String expectedVersion, Long expectedCode, BoundedHttp.Progress progress)
      throws Exception {
    File directory = new File(context.getCacheDir(), "updates");
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("UPDATE_STORAGE");
    File partial = new File(directory, "candidate.part");
    File output = new File(directory, "candidate.apk");
    // Both names are cleared first, so the returned file is always the one checked in this call.
    Files.deleteIfExists(partial.toPath());
    Files.deleteIfExists(output.toPath());
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    long read = 0;
    // Ten-minute overall deadline for the download.
    long deadline = System.nanoTime() + 10L * 60L * 1_000_000_000L;
    try {
      // A missing Content-Length (-1) is allowed because the byte count is enforced while reading;
      // a declared length must equal expected exactly.
      if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK
          || (connection.getContentLengthLong() != -1
              && connection.getContentLengthLong() != expected)) {
        throw new IOException("UPDATE_RESPONSE");
      }
      try (InputStream input = connection.getInputStream();
          FileOutputStream file = new FileOutputStream(partial)) {
        byte[] buffer = new byte[64 * 1024];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // These checks run only after a read returns, so when called from download() a stalled
          // read is bounded by the 15-second read timeout instead.
          if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) {
            throw new IOException("UPDATE_CANCELLED");
          }
          read += count;
          // Stops as soon as the body overruns: with expected 1000, reads of 600 and then 500 fail
          // at 1100 before the second chunk is written.
          if (read > expected) throw new IOException("UPDATE_SIZE");
          digest.update(buffer, 0, count);
          file.write(buffer, 0, count);
          if (progress != null) progress.update(read, expected);
        }
        // Forces the bytes to storage before the archive is parsed and renamed.
        file.getFD().sync();
      }
      StringBuilder actual = new StringBuilder();
      // Produces lowercase hex with two digits per byte, so expectedSha must be 64 lowercase hex
      // characters to match.
      for (byte part : digest.digest()) actual.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      // A short body ends the loop normally, so this exact length comparison is what catches
      // truncation.
      if (read != expected || !actual.toString().equals(expectedSha)) throw new IOException("UPDATE_HASH");
      PackageManager packages = context.getPackageManager();
      PackageInfo downloaded = packages.getPackageArchiveInfo(partial.getAbsolutePath(),
          PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES);
      PackageInfo installed = packages.getPackageInfo(context.getPackageName(),
          PackageManager.GET_SIGNING_CERTIFICATES);
      // The archive must have the same package name and the advertised version code (or the
      // version name when no code is given), be strictly newer than the installed build, and carry
      // signing info.
      boolean versionMatches = downloaded != null
          && installed.packageName.equals(downloaded.packageName)
          && (expectedCode != null && downloaded.getLongVersionCode() == expectedCode
          || expectedCode == null && expectedVersion.equals(downloaded.versionName))
          && downloaded.getLongVersionCode() > installed.getLongVersionCode()
          && downloaded.signingInfo != null;
      if (!versionMatches) throw new IOException("UPDATE_PACKAGE");
      // With several signers the two sets must be identical; the rotation history is not
      // consulted.
      if (installed.signingInfo.hasMultipleSigners()) {
        Set<Signature> current = new HashSet<>(Arrays.asList(installed.signingInfo.getApkContentsSigners()));
        Set<Signature> incoming = new HashSet<>(Arrays.asList(downloaded.signingInfo.getApkContentsSigners()));
        if (!current.equals(incoming)) throw new IOException("UPDATE_SIGNER");
      } else {
        // A single installed signer may appear anywhere in the update's rotation history.
        Signature current = installed.signingInfo.getApkContentsSigners()[0];
        if (!Arrays.asList(downloaded.signingInfo.getSigningCertificateHistory()).contains(current)) {
          throw new IOException("UPDATE_SIGNER");
        }
      }
      // Both files share one directory, so the atomic rename stays on one file system.
      Files.move(partial.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE);
      return output;
    } finally {
      connection.disconnect();
      Files.deleteIfExists(partial.toPath());
    }
  }

  /**
   * Rejects arrays of more than 8 entries before copying the elements in order.
   */
  private static List<String> strings(JSONArray input) throws JSONException {
    if (input.length() > 8) throw new JSONException("UPDATE_LIST");
    List<String> output = new ArrayList<>();
    for (int i = 0; i < input.length(); i++) output.add(input.getString(i));
    return output;
  }
}
