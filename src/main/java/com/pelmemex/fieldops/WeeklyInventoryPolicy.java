/*
 * Merges a team's retained weekly inventory evidence into an inspection's tool check. key builds
 * the offline cache key for a submission's project, team and template code, and record extracts a
 * storable evidence record from an inspection that carries a usable weekly inventory. newer
 * decides whether a candidate record should replace the retained one. overlay applies a retained
 * record to a later inspection of the same project, team and template code, and may downgrade its
 * state to REQUIRED or FAILED.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Native projection of retained weekly team inventory evidence onto the
 * current tool check of an inspection.
 */
final class WeeklyInventoryPolicy {
  /**
   * Returns null unless the owner key, project id and team id are all non-empty, so no entry is
   * keyed without full scope. A missing or null template code falls back to
   * "BLP-TEAM-SHIFT-TOOL-CHECK", so evidence saved without a code shares that default's key.
   */
  static String key(String ownerKey, JSONObject submission) {
    JSONObject context = submission == null ? null : submission.optJSONObject("context");
    if (ownerKey == null || ownerKey.isEmpty() || context == null
        || context.isNull("projectId") || context.isNull("teamId")
        || context.optString("projectId", "").isEmpty() || context.optString("teamId", "").isEmpty()) {
      return null;
    }
    JSONObject template = submission.optJSONObject("template");
    String code = template != null && !template.isNull("code")
        ? template.optString("code", "BLP-TEAM-SHIFT-TOOL-CHECK")
        : "BLP-TEAM-SHIFT-TOOL-CHECK";
    return OfflineReferencePolicy.cacheKey("weekly_inventory", ownerKey,
        context.optString("projectId") + "|" + context.optString("teamId") + "|" + code);
  }

  /**
   * Returns null unless the inventory has a check id and a PASSED, FAILED or EXPIRED state, and
   * was checked against the template version the inspection currently carries.
   */
  static JSONObject record(JSONObject inspection) throws Exception {
    JSONObject inventory = inspection == null ? null : inspection.optJSONObject("weeklyInventory");
    JSONObject context = inspection == null ? null : inspection.optJSONObject("context");
    JSONObject template = inspection == null ? null : inspection.optJSONObject("template");
    if (inventory == null || context == null || template == null
        || context.isNull("projectId") || context.isNull("teamId")
        || inventory.isNull("checkId") || inventory.isNull("checkedAt") || inventory.isNull("templateVersionId")
        || template.isNull("versionId") || inventory.optString("checkId", "").isEmpty()
        || !("PASSED".equals(inventory.optString("state"))
            || "FAILED".equals(inventory.optString("state"))
            || "EXPIRED".equals(inventory.optString("state")))
        || !template.optString("versionId", "").equals(
            inventory.optString("templateVersionId", ""))) {
      return null;
    }
    // Parses only to validate the format: a malformed checkedAt throws out of record instead of
    // storing evidence that newer and overlay could not compare.
    Instant.parse(inventory.getString("checkedAt"));
    return new JSONObject()
        .put("context", new JSONObject()
            .put("projectId", context.optString("projectId"))
            .put("teamId", context.optString("teamId")))
        .put("templateCode", !template.isNull("code")
            ? template.optString("code", "BLP-TEAM-SHIFT-TOOL-CHECK")
            : "BLP-TEAM-SHIFT-TOOL-CHECK")
        .put("templateVersionId", template.optString("versionId"))
        .put("weeklyInventory", inventory);
  }

  /**
   * Equal timestamps count as newer, so re-saving evidence from the same check replaces the
   * retained copy. If either timestamp cannot be read, the candidate also wins.
   */
  static boolean newer(JSONObject candidate, JSONObject current) {
    if (candidate == null) return false;
    if (current == null) return true;
    try {
      Instant incoming = Instant.parse(candidate.getJSONObject("weeklyInventory").getString("checkedAt"));
      Instant retained = Instant.parse(current.getJSONObject("weeklyInventory").getString("checkedAt"));
      return !incoming.isBefore(retained);
    } catch (Exception e) {
      return true;
    }
  }

  /**
   * The inspection is returned unchanged when project, team or template code differ. It is also
   * returned unchanged when the evidence is dated in the future or is older than the inventory
   * already on the inspection, or when any step throws.
   */
  static JSONObject overlay(JSONObject inspection, JSONObject evidence) {
    JSONObject currentContext = inspection == null ? null : inspection.optJSONObject("context");
    JSONObject evidenceContext = evidence == null ? null : evidence.optJSONObject("context");
    JSONObject template = inspection == null ? null : inspection.optJSONObject("template");
    if (currentContext == null || evidenceContext == null || template == null
        || !currentContext.optString("projectId").equals(evidenceContext.optString("projectId"))
        || !currentContext.optString("teamId").equals(evidenceContext.optString("teamId"))) {
      return inspection;
    }
    String currentCode = template.isNull("code") ? "BLP-TEAM-SHIFT-TOOL-CHECK" : template.optString("code", "BLP-TEAM-SHIFT-TOOL-CHECK");
    if (!currentCode.equals(evidence.optString("templateCode", "BLP-TEAM-SHIFT-TOOL-CHECK"))) {
      return inspection;
    }
    try {
      JSONObject incoming = evidence.getJSONObject("weeklyInventory");
      JSONObject existing = inspection.optJSONObject("weeklyInventory");
      Instant checkedAt = Instant.parse(incoming.getString("checkedAt"));
      Instant existingAt = existing == null || existing.optString("checkedAt", "").isEmpty()
          ? null : Instant.parse(existing.getString("checkedAt"));
      if (checkedAt.isAfter(Instant.now()) || existingAt != null && checkedAt.isBefore(existingAt)) {
        return inspection;
      }
      // Copies the top-level entries into a new object so the puts below do not add keys to the
      // caller's inspection object.
      JSONObject updated = new JSONObject();
      Iterator<String> keys = inspection.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        updated.put(key, inspection.get(key));
      }
      updated = ToolCheckPolicy.currentKitGate(updated);
      updated.put("weeklyInventory", incoming);
      // A template version change outranks the evidence state: even PASSED evidence then forces a
      // full REQUIRED check.
      if (!template.optString("versionId").equals(evidence.optString("templateVersionId"))) {
        return updated.put("state", "REQUIRED").put("kitState", "REQUIRED").put("fullRequired", true)
            .put("message", "The current inventory revision changed. Refresh the kit template before confirming this work.");
      }
      if ("FAILED".equals(incoming.optString("state"))) {
        return updated.put("state", "FAILED").put("kitState", "FAILED").put("fullRequired", true)
            .put("message", "The latest full team inventory has unresolved items. Complete the quantity check before work.");
      }
      // Only QUICK mode is reconsidered below. In any other mode, apart from the version and
      // FAILED cases above, the gated copy keeps its own state with the incoming inventory
      // attached.
      boolean quick = "QUICK".equals(updated.optString("mode"));
      boolean continuation = quick && ToolCheckPolicy.weeklyInventoryContinuationAllows(updated, Instant.now());
      if (quick) {
        updated.put("fullRequired", !ToolCheckPolicy.weeklyInventoryAllows(updated, Instant.now()) && !continuation);
      }
      // A quick check that already PASSED against a different inventory check id must be
      // reconfirmed against this one. For example, inventoryCheckId "a" with incoming checkId "b"
      // gives REQUIRED.
      if (quick && !incoming.optString("checkId").equals(updated.optString("inventoryCheckId", ""))
          && "PASSED".equals(updated.optString("state"))) {
        updated.put("state", "REQUIRED").put("kitState", "REQUIRED")
            .put("message", "Confirm the tools needed for this job against the current weekly inventory.");
      } else if (quick && "EXPIRED".equals(incoming.optString("state"))) {
        // Expired evidence still lets a continuation run until the context's endsAt; without a
        // continuation, the full kit is required.
        if (continuation) {
          updated.put("continuationUntil", currentContext.getString("endsAt"))
              .put("message", "Continue this confirmed tower job until shift end; inspect the full kit before a new shift or tower.");
        } else {
          updated.put("state", "REQUIRED").put("kitState", "REQUIRED")
              .put("message", "Inspect the full kit before confirming a new shift or tower.");
        }
      }
      return updated;
    } catch (Exception e) {
      return inspection;
    }
  }
}
