/*
 * Keeps downloaded plan PDFs encrypted on device storage, one file per account and path, and
 * returns them only to the account that saved them. save validates the bytes and checks ownership
 * against the stored bootstrap. It then wraps the PDF and its metadata in an envelope encrypted
 * under an Android Keystore AES key, makes room within the cache budget, and writes the file
 * through a temporary file and a rename. read reverses those steps and returns null on any failure
 * instead of throwing. Disk work runs under the session lock and then a static file lock, so these
 * operations do not overlap, even across instances.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlanPdfCache {
  private static final String KEY_ALIAS = "clearcurrent_fieldops_plan_pdf_cache_v1";
  private static final String NAMESPACE = "clearcurrent_plan_pdf_cache_v1";
  /**
   * The whole cache may hold 128 MiB (134,217,728 bytes) of protected files; ensureCapacity evicts
   * files to stay within it.
   */
  private static final long MAX_CACHE_BYTES = 128L * 1024L * 1024L;
  /**
   * Cap on one encrypted file, checked on write and before reading. It is larger than MAX_BYTES
   * because the envelope carries the PDF as Base64 plus JSON metadata.
   */
  private static final long MAX_FILE_BYTES = 24L * 1024L * 1024L;
  /**
   * Shared by all instances; the key is obtained through it, with loadOrCreateKey as the loader.
   */
  private static final SecureKeyAccess<SecretKey> KEYS = new SecureKeyAccess<>();
  /**
   * Static, so one lock guards the cache directory for every instance.
   */
  private static final Object FILE_LOCK = new Object();
  private final ApiClient api;
  private final NativeStore store;
  private final File root;

  /**
   * Uses the application context so the cache holds no reference to a calling Activity; files live
   * in offline-plan-pdfs under the app's files directory.
   */
  NativePlanPdfCache(Context context) {
    Context app = context.getApplicationContext();
    api = new ApiClient(app);
    store = new NativeStore(app);
    root = new File(app.getFilesDir(), "offline-plan-pdfs");
  }

  /**
   * Throws unless OfflineReferencePolicy accepts the actor against the signed-in account, the
   * account that downloaded the bootstrap, and the session state. It then checks that the path's
   * project belongs to that actor in the stored bootstrap, and returns that bootstrap so save can
   * reuse it for eviction.
   */
  private JSONObject requireOwner(String path, String actor) {
    if (!OfflineReferencePolicy.sameActor(
        actor,
        api.authenticatedActor(),
        store.downloadActor(),
        api.hasSession()
    )) {
      throw new IllegalStateException("The original signed-in account is required");
    }
    JSONObject bootstrap = store.readBootstrap();
    NativePlanPdfPolicy.validateOwner(path, actor, bootstrap);
    return bootstrap;
  }

  /**
   * The checksum is computed from the bytes themselves, so validation here comes down to the size
   * and PDF-structure checks.
   */
  void save(String path, byte[] bytes, String actor) throws Exception {
    save(path, bytes, actor, NativePlanPdfPolicy.digest(bytes));
  }

  /**
   * Validation and key derivation run before the locks, so malformed input fails without waiting;
   * key also rejects unsupported paths and empty or NUL-containing actors.
   */
  void save(String path, byte[] bytes, String actor, String checksum) throws Exception {
    NativePlanPdfPolicy.validate(bytes, checksum);
    String key = NativePlanPdfPolicy.key(path, actor);
    // Every method here takes the session lock and then the file lock; taking them in another
    // order elsewhere could deadlock.
    synchronized (ApiClient.SESSION_LOCK) {
      synchronized (FILE_LOCK) {
        JSONObject bootstrap = requireOwner(path, actor);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Offline plan storage is unavailable");
        // Actor and path are stored next to the Base64 bytes so read can confirm the decrypted
        // content belongs to the requested entry.
        String envelope = SecureValueCodec.encrypt(NAMESPACE, key, new JSONObject()
            .put("actor", actor)
            .put("path", path)
            .put("checksum", checksum)
            .put("savedAt", Instant.now().toString())
            .put("bytes", Base64.getEncoder().encodeToString(bytes))
            .toString(), key());
        byte[] protectedBytes = envelope.getBytes(StandardCharsets.UTF_8);
        if (protectedBytes.length > MAX_FILE_BYTES) throw new IOException("The protected plan exceeds its cache limit");
        // Eviction runs before the write, so a failure here leaves the previous copy of this entry
        // intact, though other files may already be gone.
        ensureCapacity(key, protectedBytes.length, bootstrap, actor);
        File destination = new File(root, key + ".protected");
        // The random suffix and .partial ending keep temporary files out of the 64-hex .protected
        // pattern used for listing and eviction.
        File temporary = new File(root, key + "." + UUID.randomUUID() + ".partial");
        try {
          try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(protectedBytes);
            // Syncing puts the bytes on storage before the file takes the destination name.
            output.getFD().sync();
          }
          try {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            );
          } catch (AtomicMoveNotSupportedException unsupported) {
            // Where the filesystem cannot rename atomically, a plain replacing move is used
            // instead.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
          }
        } finally {
          // After a successful move the temporary path no longer exists and this delete does
          // nothing; after a failure it removes the partial file.
          temporary.delete();
        }
      }
    }
  }

  /**
   * Returns null when the file is missing, too large, cannot be decrypted, or is recorded for
   * another actor or path. It also returns null when the file fails the checksum or PDF checks,
   * and ownership failures are turned into null as well.
   */
  byte[] read(String path, String actor) {
    synchronized (ApiClient.SESSION_LOCK) {
      synchronized (FILE_LOCK) {
        try {
          requireOwner(path, actor);
          String key = NativePlanPdfPolicy.key(path, actor);
          File file = new File(root, key + ".protected");
          if (!file.isFile() || file.length() > MAX_FILE_BYTES) return null;
          String envelope = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
          JSONObject decoded = new JSONObject(SecureValueCodec.decrypt(
              NAMESPACE,
              key,
              envelope,
              key()
          ));
          if (!actor.equals(decoded.optString("actor")) || !path.equals(decoded.optString("path"))) return null;
          String encoded = decoded.getString("bytes");
          // Base64 length of NativePlanPdfPolicy.MAX_BYTES
          if (encoded.length() > 11184812L) return null;
          byte[] bytes = Base64.getDecoder().decode(encoded);
          NativePlanPdfPolicy.validate(bytes, decoded.getString("checksum"));
          return bytes;
        } catch (Exception ignored) {
          return null;
        }
      }
    }
  }

  /**
   * Requires the actor to match the signed-in account. A missing file is not an error, but a file
   * that exists and cannot be deleted throws.
   */
  void invalidate(String path, String actor) throws Exception {
    synchronized (ApiClient.SESSION_LOCK) {
      synchronized (FILE_LOCK) {
        if (!actor.equals(api.authenticatedActor())) {
          throw new IllegalStateException("The original account is required");
        }
        File file = new File(root, NativePlanPdfPolicy.key(path, actor) + ".protected");
        if (file.exists() && !file.delete()) throw new IOException("Unable to invalidate the unavailable cached plan");
      }
    }
  }

  /**
   * Keeps the target entry plus the daily, team and movement PDFs for each planning day of each
   * bootstrap project. It deletes other protected files, oldest first, until the projected total
   * fits MAX_CACHE_BYTES.
   */
  private void ensureCapacity(
      String targetKey,
      long targetBytes,
      JSONObject bootstrap,
      String actor
  ) throws Exception {
    Set<String> keep = new HashSet<>();
    keep.add(targetKey);
    JSONArray projects = bootstrap.optJSONArray("projects");
    if (projects != null) {
      for (int index = 0; index < projects.length(); index += 1) {
        JSONObject project = projects.optJSONObject(index);
        if (project == null) continue;
        String projectId = project.optString("id");
        for (String date : OfflinePreparationPolicy.planningDays(
            bootstrap,
            projectId,
            Instant.now()
        )) {
          // Keys hash the literal path, so these strings must match how saved paths are built; a
          // differently encoded project id gives another key.
          String scope = "?projectId=" + Uri.encode(projectId) + "&date=" + Uri.encode(date);
          keep.add(NativePlanPdfPolicy.key("/api/mobile/native/planning/pdf" + scope + "&type=daily", actor));
          keep.add(NativePlanPdfPolicy.key("/api/mobile/native/planning/pdf" + scope + "&type=team", actor));
          keep.add(NativePlanPdfPolicy.key("/api/mobile/native/movements/pdf" + scope, actor));
        }
      }
    }
    File[] files = root.listFiles(file -> file.getName().matches("[a-f0-9]{64}\\.protected"));
    if (files == null) throw new IOException("Offline plan storage is unavailable");
    long total = 0L;
    for (File file : files) total += file.length();
    // File.length is 0 for a missing file, so a new entry adds its full size while a replacement
    // adds only the difference.
    long targetSize = new File(root, targetKey + ".protected").length();
    // Example: with 120 MiB on disk, replacing a 6 MiB entry with a 14 MiB one projects 128 MiB,
    // which fits. A 15 MiB replacement projects 129 MiB and forces at least 1 MiB of eviction.
    long projected = total + targetBytes - targetSize;
    // Ascending last-modified order makes eviction remove the least recently written files first.
    Arrays.sort(files, Comparator.comparingLong(File::lastModified));
    for (File file : files) {
      if (projected <= MAX_CACHE_BYTES) break;
      String name = file.getName().substring(0, 64);
      if (keep.contains(name)) continue;
      long length = file.length();
      // A file that fails to delete leaves projected unchanged, and the loop moves on.
      if (file.delete()) projected -= length;
    }
    // Reached when only kept files are left to remove; files deleted before this throw stay
    // deleted.
    if (projected > MAX_CACHE_BYTES) {
      throw new IOException("Offline plan storage is full; current three-day plans were retained");
    }
  }

  private SecretKey key() throws Exception {
    return KEYS.get(this::loadOrCreateKey);
  }

  /**
   * Returns the existing keystore entry when there is one. Otherwise it passes whether the alias
   * exists, and the names of current protected files, to SecureKeyAccess.requireNewIdentity. It
   * then generates an AES-GCM key under the same alias, so later calls load that key.
   */
  private SecretKey loadOrCreateKey() throws Exception {
    KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
    keystore.load(null);
    KeyStore.Entry existing = keystore.getEntry(KEY_ALIAS, null);
    if (existing instanceof KeyStore.SecretKeyEntry) {
      return ((KeyStore.SecretKeyEntry) existing).getSecretKey();
    }
    Set<String> names = new HashSet<>();
    File[] files = root.listFiles(file -> file.getName().matches("[a-f0-9]{64}\\.protected"));
    if (files != null) {
      for (File file : files) names.add(file.getName());
    }
    SecureKeyAccess.requireNewIdentity(
        existing != null || keystore.containsAlias(KEY_ALIAS),
        names,
        ""
    );
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
    ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build());
    return generator.generateKey();
  }
}
