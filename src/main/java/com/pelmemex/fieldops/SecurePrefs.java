/*
 * Stores string preferences encrypted with one AES-GCM key held in the Android Keystore under a
 * fixed alias. Each value lives under PREFIX plus its key. Writes go through SecureValueCodec,
 * which binds the ciphertext to the preferences file name and key, and they delete any plaintext
 * entry of the same name. Reads accept the codec's v2 format, an older single-block
 * "iv.ciphertext" format, or plaintext, which is re-encrypted on first read. A new key is
 * generated only when neither a key entry nor encrypted values exist.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Small Android Keystore AES-GCM wrapper for preference values. */
public final class SecurePrefs {
  private static final String KEY_ALIAS = "clearcurrent_fieldops_local_v1";
  private static final String PREFIX = "enc_";
  /**
   * Static, so every instance shares one key lookup; the first instance to need the key supplies
   * the loader, and its preferences are the ones checked before a new key is generated.
   */
  private static final SecureKeyAccess<SecretKey> KEY = new SecureKeyAccess<>();
  private final SharedPreferences preferences;
  /**
   * Mixed into the codec's authenticated data, so a v2 value copied to another file or key name
   * fails to decrypt.
   */
  private final String preferencesName;

  public SecurePrefs(Context context, String name) {
    preferencesName = name;
    preferences = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  /**
   * Any failure, including an unavailable key or an altered value, returns fallback; readRequired
   * keeps absent and unreadable apart.
   */
  public synchronized String getString(String key, String fallback) {
    try {
      String value = readRequired(key);
      return value != null ? value : fallback;
    } catch (Exception ignored) {
      return fallback;
    }
  }

  /** Returns null for an absent value and throws when a present value cannot be trusted. */
  synchronized String readRequired(String key) throws Exception {
    try {
      // An encrypted entry takes precedence over a plaintext entry with the same key.
      String encrypted = preferences.getString(PREFIX + key, "");
      if (!encrypted.isEmpty()) {
        return encrypted.startsWith(SecureValueCodec.PREFIX)
            ? SecureValueCodec.decrypt(preferencesName, key, encrypted, key())
            : decryptLegacy(encrypted);
      }
      String compatibility = preferences.getString(key, "");
      if (!compatibility.isEmpty()) {
        // Migrates a value stored without encryption.
        putString(key, compatibility);
        return compatibility;
      }
      return null;
    } catch (NativePersistenceException e) {
      throw e;
    } catch (Exception e) {
      throw new NativePersistenceException("Protected local data is temporarily unavailable", e);
    }
  }

  /**
   * Returns the stored string without decrypting: the encrypted entry, else the plaintext entry,
   * else empty. Each encryption uses a fresh salt and IV, so rewriting an identical value still
   * changes this string.
   */
  synchronized String protectedRevision(String key) {
    return preferences.getString(PREFIX + key, preferences.getString(key, ""));
  }

  public synchronized void putString(String key, String value) {
    try {
      String encrypted = SecureValueCodec.encrypt(
          preferencesName, key, value == null ? "" : value, key());
      // A null value is stored as an empty string; apply writes asynchronously, so disk write
      // failures are not reported here.
      preferences.edit().putString(PREFIX + key, encrypted).remove(key).apply();
    } catch (Exception e) {
      throw new NativePersistenceException("Unable to protect local ClearCurrent data", e);
    }
  }

  /** Writes synchronously and fails when the commit does not succeed. */
  public synchronized void putStringDurable(String key, String value) {
    try {
      String encrypted = SecureValueCodec.encrypt(
          preferencesName, key, value == null ? "" : value, key());
      // commit blocks until written and returns false on failure; the resulting
      // IllegalStateException is wrapped by the catch below.
      if (!preferences.edit().putString(PREFIX + key, encrypted).remove(key).commit())
        throw new IllegalStateException("Unable to persist retained ClearCurrent records");
    } catch (Exception e) {
      throw new NativePersistenceException("Unable to protect retained ClearCurrent records", e);
    }
  }

  public synchronized void remove(String key) {
    // Clears both the encrypted and the plaintext name so neither read path can find an old value.
    preferences.edit().remove(PREFIX + key).remove(key).apply();
  }

  public synchronized void removeDurable(String key) {
    if (!preferences.edit().remove(PREFIX + key).remove(key).commit())
      throw new NativePersistenceException("Unable to forget protected local data.", null);
  }

  private String encryptLegacy(String value) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
        + "." + Base64.encodeToString(encrypted, Base64.NO_WRAP);
  }

  /**
   * Older format: base64 IV, a dot, base64 ciphertext with a 128-bit tag and no authenticated
   * data, so it is not tied to a file or key name.
   */
  private String decryptLegacy(String value) throws Exception {
    String[] parts = value.split("\\.", 2);
    if (parts.length != 2) throw new IllegalArgumentException("Invalid protected preference");
    byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
    byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
  }

  private SecretKey key() throws Exception {
    return KEY.get(this::loadOrCreateKey);
  }

  /**
   * Reuses the keystore entry when it holds a secret key; otherwise generates one after the
   * identity check.
   */
  private SecretKey loadOrCreateKey() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    KeyStore.Entry entry = keyStore.getEntry(KEY_ALIAS, null);
    if (entry instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
    }
    // Throws when the alias exists in another form, or when this file holds any encrypted value,
    // since a new key could not decrypt values sealed under the old one.
    SecureKeyAccess.requireNewIdentity(
        entry != null || keyStore.containsAlias(KEY_ALIAS), preferences.getAll().keySet(), PREFIX);
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true).build());
    return generator.generateKey();
  }
}
