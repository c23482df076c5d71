/*
 * The app's encrypted local store (account session, catalogue snapshot, VPN plan, entrance floors,
 * diagnostic receipts). Every value is sealed with AES-256-GCM under one Android Keystore key that
 * never leaves the keystore; the entry name is the associated data, so a sealed value cannot be
 * moved to another entry. The sealed text lives in a private SharedPreferences file written with
 * commit(), so a returned write is on disk. Many instances exist at once (store, VPN service,
 * update checks) and the UI and the service both rewrite "vpn-plan", so one process-wide
 * reentrant lock orders every operation; a transform may read and write other entries while it
 * holds it. A value that cannot be opened (key lost, data damaged) throws instead of reading as
 * absent, so the caller can ask the user to sign in again.
 */
package com.evlebex.nativeandroid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public final class SecureVault {
  private static final ReentrantLock LOCK = new ReentrantLock();
  private static final String ALIAS = "evlebex-vault-v1";
  private static final String SESSION = "session";
  /** Account-bound entries that go with the session; floors and diagnostic receipts stay. */
  private static final String[] ACCOUNT_ENTRIES = {SESSION, "snapshot", "vpn-plan"};
  /** Loaded once per process under LOCK. */
  private static Key key;

  private final SharedPreferences store;

  /** Transforms the current value (null when absent) into the next one (null deletes). */
  @FunctionalInterface public interface Transform { String apply(String current) throws Exception; }

  public SecureVault(Context context) {
    store = context.getSharedPreferences("secure-vault", Context.MODE_PRIVATE);
  }

  public String read(String name) throws Exception {
    LOCK.lock();
    try {
      String sealed = store.getString(name, null);
      if (sealed == null) return null;
      byte[] bytes = Base64.getDecoder().decode(sealed);
      if (bytes.length < 12 + 16) throw new GeneralSecurityException("VAULT_DAMAGED");
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, bytes, 0, 12));
      cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
      return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
    } finally { LOCK.unlock(); }
  }

  /** Stores value under name; null deletes the entry. */
  public void write(String name, String value) throws Exception {
    LOCK.lock();
    try {
      SharedPreferences.Editor editor = store.edit();
      if (value == null) editor.remove(name);
      else {
        // The keystore picks the IV (a key made for randomized encryption refuses one from us).
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        cipher.updateAAD(name.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] iv = cipher.getIV();
        if (iv.length != 12) throw new GeneralSecurityException("VAULT_IV");
        editor.putString(name, Base64.getEncoder().encodeToString(
            ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array()));
      }
      if (!editor.commit()) throw new IOException("VAULT_WRITE");
    } finally { LOCK.unlock(); }
  }

  public String update(String name, Transform transform) throws Exception {
    return update(name, transform, null);
  }

  /**
   * Reads, transforms and writes one entry under the process-wide lock. Any exception from the
   * transform (CancellationException included) leaves the entry untouched and propagates;
   * committed runs only after the write, still under the lock, so its effects follow the order of
   * the commits. Returns the value written.
   */
  public String update(String name, Transform transform, Runnable committed) throws Exception {
    LOCK.lock();
    try {
      String next = transform.apply(read(name));
      write(name, next);
      if (committed != null) committed.run();
      return next;
    } finally { LOCK.unlock(); }
  }

  /** Signs out locally: the session and the account's snapshot and VPN plan go. */
  public void clearSession() throws Exception {
    LOCK.lock();
    try {
      SharedPreferences.Editor editor = store.edit();
      for (String entry : ACCOUNT_ENTRIES) editor.remove(entry);
      if (!editor.commit()) throw new IOException("VAULT_WRITE");
    } finally { LOCK.unlock(); }
  }

  /** Clears only while the stored session still equals expected (null: no session stored). */
  public void clearSession(String expected) throws Exception {
    LOCK.lock();
    try {
      if (Objects.equals(read(SESSION), expected)) clearSession();
    } finally { LOCK.unlock(); }
  }

  /**
   * Compare-and-set of the session cookie: it changes only while the stored session still equals
   * expected. A plain refresh (authentication false) never creates a session where none is stored,
   * so a late reply cannot sign a signed-out app back in. A new sign-in drops the previous
   * account's snapshot and plan with the old session.
   */
  public void replaceSession(String expected, String next, boolean authentication) throws Exception {
    LOCK.lock();
    try {
      String current = read(SESSION);
      if (!Objects.equals(current, expected) || Objects.equals(current, next)) return;
      if (!authentication && current == null) return;
      if (authentication) clearSession();
      write(SESSION, next);
    } finally { LOCK.unlock(); }
  }

  /** Raises the stored entrance floors [generation, eternal]; they never fall and survive logout. */
  public void advanceEntranceFloors(int generation, int eternalGeneration) throws Exception {
    update("entrance-floors", stored -> {
      JSONArray floors = stored == null ? new JSONArray().put(0).put(0) : new JSONArray(stored);
      return new JSONArray().put(Math.max(generation, floors.getInt(0)))
          .put(Math.max(eternalGeneration, floors.getInt(1))).toString();
    });
  }

  private Key key() throws Exception {
    if (key != null) return key;
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    Key stored = keys.getKey(ALIAS, null);
    if (stored == null) {
      KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      generator.init(new KeyGenParameterSpec.Builder(ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .setKeySize(256).build());
      stored = generator.generateKey();
      // Values sealed under a key the keystore no longer has (app data restored or the key
      // wiped) can never be opened again; they go, which leaves the app signed out.
      if (!store.edit().clear().commit()) throw new IOException("VAULT_WRITE");
    }
    return key = stored;
  }
}
