/*
 * Keeps version bookkeeping and immutable upload-receipt records for evidence uploads stored in
 * JSON. version accepts only positive whole numbers. mayProject compares a server receipt's
 * serverVersion with the work version stamped on the local receipt, and localReceipt creates that
 * stamp by copying the server object and adding the queue's evidenceWorkVersion. recordPhysical
 * keeps one receipt per clientId under PHYSICAL and rejects a later record whose scope differs.
 * retainPhysical carries that array from an old item to its replacement.
 */
package com.pelmemex.fieldops;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeEvidenceReceiptPolicy {
  static final String PHYSICAL = "_nativeEvidenceUploadReceipts";
  static final String QUEUE_VERSION = "evidenceWorkVersion";
  static final String VERSION = "_nativeReceiptWorkVersion";

  /**
   * Non-numbers, zero, negatives and fractions give 0: both 3 and 3.0 give 3, but 3.5 gives 0
   * because 3.5 != 3. A value whose int narrowing differs from it also gives 0.
   */
  static int version(Object value) {
    if (!(value instanceof Number)) return 0;
    Number number = (Number) value;
    int exact = number.intValue();
    return exact > 0 && number.doubleValue() == exact ? exact : 0;
  }

  // A server copy may be projected only when its version does not exceed the local receipt's work version.
  static boolean mayProject(JSONObject server, JSONObject local) {
    // A missing or unversioned side makes this false. With local version 4, server versions 3 and
    // 4 may be projected, but 5 may not.
    int localVersion = local == null
        ? 0 : version(local.opt(VERSION));
    int serverVersion = server == null
        ? 0 : version(server.opt("serverVersion"));
    return localVersion > 0 && serverVersion > 0 && serverVersion <= localVersion;
  }

  /**
   * Copies server through its JSON text, so later edits to the result leave server untouched. A
   * missing work version is stored as JSONObject.NULL, which version reads as 0, so mayProject
   * refuses that receipt.
   */
  static JSONObject localReceipt(JSONObject work, JSONObject server) throws Exception {
    JSONObject projected = new JSONObject(server.toString());
    projected.put(VERSION,
        work.opt(QUEUE_VERSION) == null
            ? JSONObject.NULL : work.opt(QUEUE_VERSION));
    return projected;
  }

  static void recordPhysical(JSONObject item, String workPackageId, JSONObject upload) throws Exception {
    String clientId = upload.optString("clientId");
    String stepId = upload.optString("stepId");
    String idempotencyKey = upload.optString("idempotencyKey");
    if (clientId.isEmpty() || stepId.isEmpty() || idempotencyKey.isEmpty()) {
      throw new IllegalStateException("The immutable upload receipt identity is missing");
    }
    JSONArray receipts = item.optJSONArray(PHYSICAL);
    if (receipts == null) {
      receipts = new JSONArray();
      item.put(PHYSICAL, receipts);
    }
    // Receipts are matched by clientId alone. A match with the same workPackageId, stepId and
    // idempotencyKey returns without change, so repeated records are harmless, while any
    // difference throws. requirementId is not compared.
    for (int i = 0; i < receipts.length(); i++) {
      JSONObject existing = receipts.getJSONObject(i);
      if (!clientId.equals(existing.optString("clientId"))) continue;
      if (!workPackageId.equals(existing.optString("workPackageId")) ||
          !stepId.equals(existing.optString("stepId")) ||
          !idempotencyKey.equals(existing.optString("idempotencyKey"))) {
        throw new IllegalStateException("The immutable upload receipt scope changed");
      }
      return;
    }
    receipts.put(new JSONObject()
        .put("workPackageId", workPackageId)
        .put("clientId", clientId)
        .put("stepId", stepId)
        .put("idempotencyKey", idempotencyKey)
        .put("requirementId", upload.optString("requirementId")));
  }

  /**
   * The old array is copied through its text, so the two items never share it. When old has no
   * receipts, any receipts already on updated are removed.
   */
  static void retainPhysical(JSONObject updated, JSONObject old) throws Exception {
    if (old != null && old.has(PHYSICAL)) {
      updated.put(PHYSICAL,
          new JSONArray(old.getJSONArray(PHYSICAL).toString()));
    } else {
      updated.remove(PHYSICAL);
    }
  }
}
