/*
 * Validates an FIRF draft and packages it into a queued command, then checks the server's receipt
 * against it. freeze produces a body holding record, sections and photo metadata without local
 * paths, plus a separate file list that pairs each clientId with its localPath. descriptor creates
 * photo metadata in the form validatePhoto accepts. sameCommand compares two commands by actor,
 * draft id and canonical body and files. validateReceipt confirms that the receipt matches the
 * sent body photo by photo. The draft id doubles as the request's idempotency key.
 */
package com.pelmemex.fieldops;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeFirfDraftPolicy {
  static boolean section(String key) {
    return "description".equals(key)
        || "immediateAction".equals(key)
        || "consequences".equals(key)
        || "suggestedAction".equals(key);
  }

  /**
   * Only canonical lowercase UUID text passes, because the parsed value must print back
   * identically; uppercase input fails the comparison.
   */
  static boolean uuid(String value) {
    try {
      return value != null && UUID.fromString(value).toString().equals(value);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * The clientId is random on each call, while the MIME type, size and checksum are derived from
   * the bytes themselves.
   */
  static JSONObject descriptor(String sectionKey, String filename, byte[] bytes) throws Exception {
    if (!section(sectionKey)) throw new IllegalArgumentException("Choose the FIRF narrative section for this photo.");
    return new JSONObject()
        .put("clientId", UUID.randomUUID().toString())
        .put("sectionKey", sectionKey)
        .put("filename", filename)
        .put("contentType", NativePhotoIO.mime(bytes))
        .put("size", bytes.length)
        .put("checksum", NativePhotoIO.checksum(bytes));
  }

  static void validatePhoto(JSONObject photo) throws Exception {
    String mime = photo.optString("contentType");
    // A photo is accepted only with a canonical clientId, a known section, a filename, one of
    // three image types, a size from 1 to MAX_BYTES, and a 64-character lowercase hex checksum.
    if (!uuid(photo.optString("clientId"))
        || !section(photo.optString("sectionKey"))
        || photo.optString("filename").isEmpty()
        || (!"image/jpeg".equals(mime) && !"image/png".equals(mime) && !"image/webp".equals(mime))
        || photo.optLong("size") <= 0
        || photo.optLong("size") > NativePhotoIO.MAX_BYTES
        || !photo.optString("checksum").matches("[a-f0-9]{64}")) {
      throw new IllegalArgumentException("The original photo metadata is incomplete.");
    }
  }

  static JSONObject freeze(JSONObject identity, JSONObject draft, JSONObject sections) throws Exception {
    String draftId = identity.optString("id");
    String actor = identity.optString("actorId");
    String projectId = identity.optString("projectId");
    // Only an identity in DRAFT state with a canonical UUID id, an actor and a project can be
    // frozen.
    if (!uuid(draftId) || actor.isEmpty() || projectId.isEmpty()
        || !"DRAFT".equals(identity.optString("state"))) {
      throw new IllegalArgumentException("Choose the editable FIRF draft.");
    }
    // Title and description need at least three characters after trimming, and the record's
    // description must equal the description section exactly.
    if (draft == null || sections == null
        || draft.optString("title").trim().length() < 3
        || draft.optString("description").trim().length() < 3
        || !draft.optBoolean("nonHseConfirmation")
        || !"FIRF".equals(draft.optString("recordType"))
        || !draft.optString("description").equals(sections.optString("description"))) {
      throw new IllegalArgumentException("Complete the title, issue and non-HSE confirmation first.");
    }
    // Copying through the string form means the key removals below leave the caller's draft
    // untouched.
    JSONObject bodyDraft = new JSONObject(draft.toString());
    for (String key : new String[] {"number", "idempotencyKey", "sourceInspection", "sourceReviewed"}) {
      bodyDraft.remove(key);
    }
    JSONArray fileList = new JSONArray();
    JSONArray metadataList = new JSONArray();
    JSONArray sourcePhotos = identity.getJSONArray("photos");
    Set<String> seen = new HashSet<>();
    // The limit is checked before any photo validation, so 21 valid photos are still rejected.
    if (sourcePhotos.length() > 20) throw new IllegalArgumentException("A FIRF can include at most 20 photos.");
    for (int index = 0; index < sourcePhotos.length(); index += 1) {
      JSONObject photo = sourcePhotos.getJSONObject(index);
      validatePhoto(photo);
      // Duplicate clientIds are rejected here, which later lets validateReceipt pair receipt
      // photos with sent photos one to one.
      if (!seen.add(photo.getString("clientId")) || photo.optString("localPath").isEmpty()) {
        throw new IllegalArgumentException("Each photo needs one stable original file.");
      }
      // Local paths stay on the device: they go only into the file list, keyed by clientId, and
      // never into the sent metadata.
      JSONObject metadata = new JSONObject(photo.toString());
      metadata.remove("localPath");
      metadataList.put(metadata);
      fileList.put(new JSONObject()
          .put("clientId", photo.getString("clientId"))
          .put("localPath", photo.getString("localPath")));
    }
    // Using the draft id as the idempotency key means every resend of the same draft presents the
    // same key.
    JSONObject body = new JSONObject()
        .put("projectId", projectId)
        .put("idempotencyKey", draftId)
        .put("record", bodyDraft)
        .put("sections", new JSONObject(sections.toString()))
        .put("photos", metadataList);
    return new JSONObject()
        .put("kind", "firf")
        .put("actorId", actor)
        .put("_nativeFirfDraftId", draftId)
        .put("body", body)
        .put("files", fileList);
  }

  /**
   * A missing body or files entry throws rather than returning false.
   */
  static boolean sameCommand(JSONObject left, JSONObject right) throws Exception {
    return left != null && right != null
        && left.optString("actorId").equals(right.optString("actorId"))
        && left.optString("_nativeFirfDraftId").equals(right.optString("_nativeFirfDraftId"))
        && BootstrapCatalogPolicy.canonical(left.getJSONObject("body"))
            .equals(BootstrapCatalogPolicy.canonical(right.getJSONObject("body")))
        && BootstrapCatalogPolicy.canonical(left.getJSONArray("files"))
            .equals(BootstrapCatalogPolicy.canonical(right.getJSONArray("files")));
  }

  static void validateReceipt(JSONObject command, JSONObject receipt) throws Exception {
    JSONObject body = command.getJSONObject("body");
    String projectId = body.getString("projectId");
    String draftId = body.getString("idempotencyKey");
    // The receipt must echo the project and draft key, still be an FIRF in DRAFT status, and be
    // marked received.
    if (receipt == null
        || receipt.optString("id").isEmpty()
        || !projectId.equals(receipt.optString("projectId"))
        || !draftId.equals(receipt.optString("idempotencyKey"))
        || !"FIRF".equals(receipt.optString("recordType"))
        || !"DRAFT".equals(receipt.optString("status"))
        || !receipt.optBoolean("received")) {
      throw new IllegalStateException("The FIRF receipt does not match this sent draft.");
    }
    JSONArray sent = body.getJSONArray("photos");
    JSONArray stored = receipt.getJSONArray("photos");
    Set<String> seen = new HashSet<>();
    // Equal counts, together with unique stored clientIds that each appear in the sent list, mean
    // every sent photo is confirmed exactly once.
    if (sent.length() != stored.length()) {
      throw new IllegalStateException("Every original FIRF photo needs a confirmed receipt.");
    }
    for (int storedIndex = 0; storedIndex < stored.length(); storedIndex += 1) {
      JSONObject receiptPhoto = stored.getJSONObject(storedIndex);
      String clientId = receiptPhoto.optString("clientId");
      if (!seen.add(clientId)) throw new IllegalStateException("The FIRF receipt contains a duplicate photo.");
      JSONObject original = null;
      // A linear search suffices because freeze caps the sent photos at 20.
      for (int sentIndex = 0; sentIndex < sent.length(); sentIndex += 1) {
        JSONObject candidate = sent.getJSONObject(sentIndex);
        if (clientId.equals(candidate.optString("clientId"))) {
          original = candidate;
          break;
        }
      }
      if (original == null
          || !receiptPhoto.optBoolean("received")
          || receiptPhoto.optString("fileKey").isEmpty()) {
        throw new IllegalStateException("A FIRF original photo is still awaiting receipt.");
      }
      // Each metadata field must match exactly, and size is compared as a number.
      for (String field : new String[] {"sectionKey", "filename", "contentType", "checksum"}) {
        if (!original.getString(field).equals(receiptPhoto.optString(field))) {
          throw new IllegalStateException("The confirmed FIRF photo differs from its original.");
        }
      }
      if (original.getLong("size") != receiptPhoto.optLong("size")) {
        throw new IllegalStateException("The confirmed FIRF photo size differs from its original.");
      }
    }
  }
}
