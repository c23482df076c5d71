/*
 * Domestic routing rules for rules mode: where they come from and where they are kept. Rules
 * downloaded earlier (files under the app's no-backup directory) come first, being the newest;
 * then the geosite.dat/geoip.dat bundled in the APK's assets, accepted only with their pinned
 * hashes (BundledGeoRules); otherwise, and always when an update is asked for, both files are
 * fetched from the verified entrance under BundledGeoRules.DOWNLOAD_PREFIX, parsed before they
 * replace the kept ones, and kept on the device. A Receipt carries the parsed GeoRules the VPN
 * service hands to PacketEngine, plus where they came from and their SHA-256 digests. One lock
 * per process serialises the UI and the service.
 */
package com.evlebex.nativeandroid.data;

import android.content.Context;

import com.evlebex.nativeandroid.domain.BundledGeoRules;
import com.evlebex.nativeandroid.domain.GeoRules;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.IntConsumer;

public final class GeoRepository {
  private static final Object LOCK = new Object();
  private static final String[] NAMES = {"geosite.dat", "geoip.dat"};
  private static final int MAX_BYTES = 32 * 1024 * 1024;
  private final Context context;
  private final File directory;

  /** Rules ready for the engine, with their origin ("downloaded" or "bundled") and digests. */
  public static final class Receipt {
    public final String source;
    public final String geositeSha256, geoipSha256;
    public final GeoRules rules;
    Receipt(String source, byte[][] files) throws Exception {
      this.source = source;
      geositeSha256 = sha256(files[0]);
      geoipSha256 = sha256(files[1]);
      rules = new GeoRules(files[0], files[1]);
    }
  }

  public GeoRepository(Context context) {
    this.context = context.getApplicationContext();
    directory = new File(this.context.getNoBackupFilesDir(), "geo");
  }

  /**
   * Rules for a connection: kept or bundled ones unless update is set, else a download. Progress
   * goes 0..100.
   */
  public Receipt prepare(ControlAPI api, boolean update, IntConsumer progress) throws Exception {
    synchronized (LOCK) {
      if (!update) {
        Receipt kept = kept();
        if (kept != null) { progress.accept(100); return kept; }
        try {
          Receipt bundled = new Receipt("bundled", BundledGeoRules.load(context.getAssets()::open, progress));
          progress.accept(100);
          return bundled;
        } catch (IOException unusable) {
          // Missing or not the pinned files: the entrance serves the same rules.
        }
      }
      return download(api, progress);
    }
  }

  /** Rules already on the device, without any network; null when there are none. */
  public Receipt reusable() throws Exception {
    synchronized (LOCK) {
      Receipt kept = kept();
      if (kept != null) return kept;
      try {
        return new Receipt("bundled", BundledGeoRules.load(context.getAssets()::open, value -> { }));
      } catch (IOException unusable) {
        return null;
      }
    }
  }

  private Receipt kept() throws Exception {
    byte[][] files = new byte[NAMES.length][];
    for (int i = 0; i < NAMES.length; i++) {
      File file = new File(directory, NAMES[i]);
      if (!file.isFile() || file.length() > MAX_BYTES) return null;
      files[i] = Files.readAllBytes(file.toPath());
    }
    try { return new Receipt("downloaded", files); }
    catch (IOException damaged) { return null; }
  }

  private Receipt download(ControlAPI api, IntConsumer progress) throws Exception {
    URI entrance = api.entrance();
    byte[][] files = new byte[NAMES.length][];
    int[] shown = {-1};
    for (int i = 0; i < NAMES.length; i++) {
      int base = i * 50;
      IntConsumer report = percent -> { if (percent != shown[0]) progress.accept(shown[0] = percent); };
      report.accept(base);
      BoundedHttp.Reply reply = BoundedHttp.fetch(entrance.resolve(BundledGeoRules.DOWNLOAD_PREFIX + NAMES[i]),
          "GET", null, Map.of("User-Agent", ControlAPI.UA), MAX_BYTES, 15_000,
          (done, total) -> { if (total > 0) report.accept(base + (int) (done * 50 / total)); });
      if (reply.status() != 200) throw new IOException("GEO_HTTP_" + reply.status());
      files[i] = reply.bytes();
    }
    // Parsed before anything is kept, so a bad download never replaces good rules.
    Receipt receipt = new Receipt("downloaded", files);
    if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("GEO_STORAGE");
    for (int i = 0; i < NAMES.length; i++) {
      File partial = new File(directory, NAMES[i] + ".part");
      Files.write(partial.toPath(), files[i]);
      Files.move(partial.toPath(), new File(directory, NAMES[i]).toPath(),
          StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
    progress.accept(100);
    return receipt;
  }

  private static String sha256(byte[] bytes) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
    return hex.toString();
  }
}
