/*
 * Device stand-in for the Android Keystore: the "AndroidKeyStore" JCA provider a real device has
 * and Robolectric lacks. It offers the KeyStore "AndroidKeyStore" and the KeyGenerator "AES" that
 * accepts a KeyGenParameterSpec (read by reflection, so any class loader's copy works). Keys live
 * in this process's memory, as keys in secure hardware never leave it; the app code uses them
 * through Cipher exactly as on a device. Tests call install() first and keep them in memory only;
 * the start calls install(file), which keeps them in a file between starts, as a device keeps its
 * keys when it is switched off.
 */
package com.evlebex.stubs.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();
  /** The file the keys are kept in between starts; null keeps them in memory only. */
  private static Path file;

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Device stand-in for the Android Keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null));
    putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
  }

  /** Registers the provider, replacing one registered earlier (e.g. from another test sandbox). */
  public static synchronized void install() {
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  /** As install(), with the keys kept in keys: those saved there are loaded, and it is rewritten on every change. */
  public static synchronized void install(Path keys) {
    install();
    file = keys;
    if (!Files.exists(keys)) return;
    Properties saved = new Properties();
    try (Reader in = Files.newBufferedReader(keys)) {
      saved.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    for (String alias : saved.stringPropertyNames()) {
      KEYS.put(alias, new SecretKeySpec(Base64.getDecoder().decode(saved.getProperty(alias)), "AES"));
    }
  }

  /** Writes every key to the file (a new file moved over the old one), when there is one. */
  private static synchronized void save() {
    if (file == null) return;
    Properties saved = new Properties();
    KEYS.forEach((alias, key) -> saved.setProperty(alias, Base64.getEncoder().encodeToString(key.getEncoded())));
    Path next = file.resolveSibling(file.getFileName() + ".new");
    try {
      try (Writer out = Files.newBufferedWriter(next)) {
        saved.store(out, "AndroidKeyStore stand-in: the TV's keys");
      }
      Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
    @Override public Certificate engineGetCertificate(String alias) { return null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("keys are made by the AndroidKeyStore KeyGenerator");
    }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("keys are made by the AndroidKeyStore KeyGenerator");
    }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("no certificate entries");
    }
    @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); save(); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
    @Override public int engineSize() { return KEYS.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) { }
    @Override public void engineLoad(InputStream stream, char[] password) { }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias; private int bits = 256; private SecureRandom random = new SecureRandom();

    @Override protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec");
    }
    @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) throws java.security.InvalidAlgorithmParameterException {
      try {
        alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
        int size = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
        if (size > 0) bits = size;
      } catch (ReflectiveOperationException | RuntimeException notAndroidSpec) {
        throw new java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec expected");
      }
      if (bits != 128 && bits != 192 && bits != 256) throw new java.security.InvalidAlgorithmParameterException("AES key size");
      if (random != null) this.random = random;
    }
    @Override protected void engineInit(int keySize, SecureRandom random) { engineInit(random); }
    @Override protected SecretKey engineGenerateKey() {
      if (alias == null) throw new IllegalStateException("not initialised");
      byte[] bytes = new byte[bits / 8];
      random.nextBytes(bytes);
      SecretKey key = new SecretKeySpec(bytes, "AES");
      KEYS.put(alias, key);
      save();
      return key;
    }
  }
}
