/*
 * Keeps reference photos in a folder under the app's files directory. Each photo is addressed by a
 * key that ReferencePhotoPolicy.key builds from actor, project, work package, template version and
 * evidence. Every key has a small JSON metadata file holding the checksum and content type. save
 * writes images under their checksum, marked sharedBytes, so keys with identical bytes share one
 * file; imageFile still resolves a per-key "key-checksum.image" file when sharedBytes is absent or
 * false. download tries read first and fetches through ApiClient only on a miss. save validates
 * the bytes, frees room through ensureCapacity and writes the image and then the metadata. Cache
 * reads and writes run under ApiClient.SESSION_LOCK and require the signed-in actor.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReferencePhotoCache {
  /**
   * 128 MiB (134,217,728 bytes), measured over every file in root, metadata included.
   */
  private static final long MAX_CACHE_BYTES = 128L * 1024L * 1024L;

  private final Context context;
  private final ApiClient api;
  private final File root;

  ReferencePhotoCache(Context context) {
    this.context = context.getApplicationContext();
    this.api = new ApiClient(this.context);
    root = new File(this.context.getFilesDir(), "offline-reference-photos");
  }

  /**
   * An empty expected actor is rejected even if authenticatedActor also returns an empty value.
   */
  private void requireActor(String expectedActor) {
    if (expectedActor.isEmpty() || !expectedActor.equals(api.authenticatedActor())) {
      throw new IllegalStateException("The original signed-in account is required");
    }
  }

  /**
   * Lighter than read: checks the metadata, the checksum format and the image size bounds without
   * reading or verifying the image bytes; any exception, including an actor mismatch, yields
   * false.
   */
  boolean hasStored(String actor, String projectId, String workPackageId, String templateVersionId,
                    String evidenceId) {
    try {
      synchronized (ApiClient.SESSION_LOCK) {
        requireActor(actor);
        String key = ReferencePhotoPolicy.key(actor, projectId, workPackageId, templateVersionId, evidenceId);
        File metadata = new File(root, key + ".json");
        // Metadata larger than 4096 bytes is treated as absent.
        if (!metadata.isFile() || metadata.length() > 4096) return false;
        JSONObject record = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
        String checksum = record.optString("checksum");
        File image = imageFile(key, checksum, record);
        return checksum.matches("[a-f0-9]{64}") && image.isFile()
            && image.length() >= 12 && image.length() <= ReferencePhotoPolicy.MAX_BYTES;
      }
    } catch (Exception failure) {
      return false;
    }
  }

  /**
   * Returns null when nothing usable is cached, and throws on an actor mismatch or when the stored
   * bytes fail ReferencePhotoPolicy.validate.
   */
  byte[] read(String actor, String projectId, String workPackageId, String templateVersionId,
              String evidenceId) throws Exception {
    synchronized (ApiClient.SESSION_LOCK) {
      requireActor(actor);
      String key = ReferencePhotoPolicy.key(actor, projectId, workPackageId, templateVersionId, evidenceId);
      File metadata = new File(root, key + ".json");
      if (!metadata.isFile() || metadata.length() > 4096) return null;
      JSONObject record = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
      String checksum = record.optString("checksum");
      if (!checksum.matches("[a-f0-9]{64}")) return null;
      File image = imageFile(key, checksum, record);
      if (!image.isFile() || image.length() > ReferencePhotoPolicy.MAX_BYTES) return null;
      byte[] bytes = Files.readAllBytes(image.toPath());
      ReferencePhotoPolicy.validate(bytes, checksum, record.optString("contentType"));
      return bytes;
    }
  }

  void download(String actor, String projectId, String workPackageId, String templateVersionId,
                String evidenceId) throws Exception {
    // Checked before the lookup so that a mismatch throws here and is not absorbed by the catch
    // below.
    requireActor(actor);
    try {
      if (read(actor, projectId, workPackageId, templateVersionId, evidenceId) != null) return;
    } catch (Exception retryAfterInconsistentCache) {
      requireActor(actor);
    }
    String path = "/api/mobile/native/work-packages/" + Uri.encode(workPackageId)
        + "/reference-photo/" + Uri.encode(evidenceId)
        + "?templateVersionId=" + Uri.encode(templateVersionId);
    ApiClient.ReferencePhoto photo = api.getOwnedReferencePhoto(path, actor, templateVersionId);
    save(actor, projectId, workPackageId, templateVersionId, evidenceId,
        photo.bytes, photo.checksum, photo.contentType);
  }

  void save(String actor, String projectId, String workPackageId, String templateVersionId,
            String evidenceId, byte[] bytes, String checksum, String contentType) throws Exception {
    // Validation runs before the lock so that invalid bytes never reach disk.
    ReferencePhotoPolicy.validate(bytes, checksum, contentType);
    String key = ReferencePhotoPolicy.key(actor, projectId, workPackageId, templateVersionId, evidenceId);
    synchronized (ApiClient.SESSION_LOCK) {
      requireActor(actor);
      if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Example photo storage is unavailable");
      File image = new File(root, checksum + ".image");
      File metadata = new File(root, key + ".json");
      byte[] metadataBytes = new JSONObject().put("checksum", checksum).put("contentType", contentType)
          .put("sharedBytes", true).toString().getBytes(StandardCharsets.UTF_8);
      // replacementBytes covers both the image and the metadata about to be written.
      ensureCapacity(key, checksum, bytes.length + metadataBytes.length);
      // The image is written before the metadata so that the metadata never names a shared image
      // that was not yet stored.
      atomicWrite(image, bytes);
      atomicWrite(metadata, metadataBytes);
      // The new metadata marks the bytes as shared, so imageFile no longer resolves to this key's
      // per-key file, and the file is removed.
      new File(root, key + "-" + checksum + ".image").delete();
    }
  }

  /**
   * Runs in two phases. First it sweeps root, deleting .partial files, shared images that no
   * metadata references, and per-key images whose key's metadata names another checksum or cannot
   * be read. It then evicts metadata for unprotected keys, oldest lastModified first, until the
   * projected size fits, and throws if it still does not.
   */
  private void ensureCapacity(String replacingKey, String replacementChecksum, long replacementBytes) throws Exception {
    File[] files = root.listFiles();
    if (files == null) throw new IOException("Example photo storage is unavailable");
    for (File file : files) {
      String name = file.getName();
      if (name.endsWith(".partial")) file.delete();
      else if (name.matches("[a-f0-9]{64}\\.image")) {
        // sharedInUse reports true when the folder cannot be listed, so images are kept in that
        // case.
        if (!sharedInUse(name.substring(0, 64))) file.delete();
      }
      else if (name.matches("[a-f0-9]{64}-[a-f0-9]{64}\\.image")) {
        String candidateKey = name.substring(0, 64);
        File candidateMetadata = new File(root, candidateKey + ".json");
        boolean active = false;
        try {
          if (candidateMetadata.length() <= 4096) {
            JSONObject metadata = new JSONObject(new String(Files.readAllBytes(candidateMetadata.toPath()),
                StandardCharsets.UTF_8));
            active = name.equals(candidateKey + "-" + metadata.optString("checksum") + ".image");
          }
        } catch (Exception ignored) { active = false; }
        if (!active) file.delete();
      }
    }
    // The key being written is always protected; when the bootstrap cannot be read, every existing
    // key is protected too, and only the sweep above can free space.
    Set<String> protectedKeys = assignedKeys(replacingKey);
    File[] metadataFiles = root.listFiles((dir, name) ->
        name.matches("[a-f0-9]{64}\\.json") && !protectedKeys.contains(name.substring(0, 64)));
    if (metadataFiles == null) throw new IOException("Example photo storage is unavailable");
    Arrays.sort(metadataFiles, Comparator.comparingLong(File::lastModified));
    for (File metadata : metadataFiles) {
      // Recomputed from a fresh listing on each pass, so each eviction's effect is counted.
      if (projectedBytes(replacingKey, replacementChecksum, replacementBytes) <= MAX_CACHE_BYTES) break;
      String candidateKey = metadata.getName().substring(0, 64);
      try {
        if (metadata.length() <= 4096) {
          JSONObject record = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8));
          String checksum = record.optString("checksum");
          if (checksum.matches("[a-f0-9]{64}")) {
            new File(root, candidateKey + "-" + checksum + ".image").delete();
          }
        }
      } catch (Exception ignored) {}
      String checksum = "";
      try {
        if (metadata.length() <= 4096) {
          checksum = new JSONObject(new String(Files.readAllBytes(metadata.toPath()), StandardCharsets.UTF_8))
              .optString("checksum");
        }
      } catch (Exception ignored) {}
      // The shared image goes only when the metadata was actually deleted and no remaining
      // sharedBytes record names the same checksum.
      if (metadata.delete() && checksum.matches("[a-f0-9]{64}") && !sharedInUse(checksum)) {
        new File(root, checksum + ".image").delete();
      }
    }
    if (projectedBytes(replacingKey, replacementChecksum, replacementBytes) > MAX_CACHE_BYTES) {
      throw new IOException("Downloaded example photos have reached the device cache limit");
    }
  }

  private File imageFile(String key, String checksum, JSONObject metadata) {
    // sharedBytes true resolves to "checksum.image", while absent or false resolves to
    // "key-checksum.image".
    String suffix = metadata.optBoolean("sharedBytes", false) ? "" : key + "-";
    return new File(root, suffix + checksum + ".image");
  }

  private boolean sharedInUse(String checksum) {
    File[] metadata = root.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.json"));
    if (metadata == null) return true;
    for (File file : metadata) {
      try {
        if (file.length() > 4096) continue;
        JSONObject record = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        if (record.optBoolean("sharedBytes", false) && checksum.equals(record.optString("checksum"))) return true;
      } catch (Exception ignored) {}
    }
    return false;
  }

  /**
   * Size after the write: the current total plus the new bytes, minus the same-checksum image and
   * this key's metadata that get overwritten; for example 100 MiB + (5 MiB + 100) − 5 MiB − 90 =
   * 100 MiB + 10 bytes.
   */
  private long projectedBytes(String replacingKey, String replacementChecksum, long replacementBytes) {
    File existingImage = new File(root, replacementChecksum + ".image");
    File existingMetadata = new File(root, replacingKey + ".json");
    return cacheBytes() + replacementBytes - existingImage.length() - existingMetadata.length();
  }

  private long cacheBytes() {
    File[] files = root.listFiles();
    long total = 0;
    if (files != null) {
      for (File file : files) if (file.isFile()) total += file.length();
    }
    return total;
  }

  private Set<String> assignedKeys(String replacingKey) {
    Set<String> keys = new HashSet<>();
    keys.add(replacingKey);
    try {
      // getJSONObject throws when a work package lacks a template, which sends the whole lookup to
      // the catch fallback.
      JSONObject bootstrap = new NativeStore(context).readBootstrap();
      JSONArray workPackages = bootstrap == null ? null : bootstrap.optJSONArray("workPackages");
      if (workPackages == null) {
        throw new IllegalStateException("The downloaded assignment index is unavailable");
      }
      for (int i = 0; i < workPackages.length(); i++) {
        JSONObject workPackage = workPackages.getJSONObject(i);
        JSONObject template = workPackage.getJSONObject("template");
        JSONArray sections = template.optJSONArray("sections");
        if (sections == null) continue;
        for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
          JSONArray steps = sections.getJSONObject(sectionIndex).optJSONArray("steps");
          if (steps == null) continue;
          for (int stepIndex = 0; stepIndex < steps.length(); stepIndex++) {
            JSONArray evidence = steps.getJSONObject(stepIndex).optJSONArray("evidence");
            if (evidence == null) continue;
            for (int evidenceIndex = 0; evidenceIndex < evidence.length(); evidenceIndex++) {
              keys.add(ReferencePhotoPolicy.key(api.authenticatedActor(), workPackage.optString("projectId"),
                  workPackage.optString("id"), template.optString("versionId"),
                  evidence.getJSONObject(evidenceIndex).optString("id")));
            }
          }
        }
      }
    } catch (Exception unavailable) {
      // The fallback protects every key that currently has metadata.
      File[] metadata = root.listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.json"));
      if (metadata != null) {
        for (File file : metadata) keys.add(file.getName().substring(0, 64));
      }
    }
    return keys;
  }

  /**
   * Writes to a uniquely named .partial file, syncs it to storage and moves it over the target;
   * the move is atomic where the filesystem supports it, and the finally block removes the
   * temporary file if the move did not happen.
   */
  private void atomicWrite(File target, byte[] bytes) throws Exception {
    File temporary = new File(root, target.getName() + "." + UUID.randomUUID() + ".partial");
    try {
      try (FileOutputStream stream = new FileOutputStream(temporary)) {
        stream.write(bytes);
        stream.getFD().sync();
      }
      try {
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING);
      } catch (AtomicMoveNotSupportedException ignored) {
        Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    } finally {
      temporary.delete();
    }
  }

  /**
   * Prefetches photos for evidence items that carry a non-empty string referencePhotoUrl, although
   * download builds its own path. Returns false as soon as the device is offline or the actor
   * changes, checked per work package and per item. Otherwise it returns true only when every
   * attempted download succeeded.
   */
  boolean downloadAssigned(JSONObject bootstrap, String actor) {
    JSONArray workPackages = bootstrap.optJSONArray("workPackages");
    // A bootstrap without workPackages counts as complete.
    if (workPackages == null) return true;
    boolean complete = true;
    for (int workPackageIndex = 0; workPackageIndex < workPackages.length(); workPackageIndex++) {
      if (NativeConnectivity.isOffline(context) || !actor.equals(api.authenticatedActor())) return false;
      JSONObject workPackage = workPackages.optJSONObject(workPackageIndex);
      JSONObject template = workPackage == null ? null : workPackage.optJSONObject("template");
      String templateVersionId = template == null ? "" : template.optString("versionId");
      if (template == null || templateVersionId.isEmpty()) continue;
      JSONArray sections = template.optJSONArray("sections");
      if (sections == null) continue;
      for (int sectionIndex = 0; sectionIndex < sections.length(); sectionIndex++) {
        JSONObject section = sections.optJSONObject(sectionIndex);
        JSONArray steps = section == null ? null : section.optJSONArray("steps");
        if (steps == null) continue;
        for (int stepIndex = 0; stepIndex < steps.length(); stepIndex++) {
          JSONObject step = steps.optJSONObject(stepIndex);
          JSONArray evidence = step == null ? null : step.optJSONArray("evidence");
          if (evidence == null) continue;
          for (int evidenceIndex = 0; evidenceIndex < evidence.length(); evidenceIndex++) {
            if (NativeConnectivity.isOffline(context) || !actor.equals(api.authenticatedActor())) return false;
            JSONObject item = evidence.optJSONObject(evidenceIndex);
            Object reference = item == null ? null : item.opt("referencePhotoUrl");
            if (!(reference instanceof String) || ((String) reference).isEmpty()) continue;
            try {
              download(actor, workPackage.optString("projectId"), workPackage.optString("id"),
                  templateVersionId, item.optString("id"));
            } catch (Exception ignored) {
              complete = false;
            }
          }
        }
      }
    }
    return complete;
  }
}
