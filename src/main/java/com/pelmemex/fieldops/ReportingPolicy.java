package com.pelmemex.fieldops;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pure, stateless reporting rules.
 */
final class ReportingPolicy {
  private ReportingPolicy() {}

  /**
    * Reads a server/local text value without surfacing JSON "null" text.
    */
  static String text(JSONObject source, String key) {
    // isNull is true for both an absent key and JSON null, so each yields "", as does a null
    // source.
    return source == null || source.isNull(key) ? "" : source.optString(key, "").trim();
  }

  /**
    * Matches only with a session, when the non-empty actor equals
    * the current actor.
    */
  static boolean identityMatches(
      String actor, String currentActor, boolean hasSession) {
    return hasSession && actor != null && !actor.isEmpty()
        && actor.equals(currentActor);
  }

  /**
    * Prefers the snapshot owner, then the queue owner. Missing owner remains
    * explicitly unresolved.
    */
  static String retainedQueueOwner(String snapshotOwnerId, String queueOwnerId) {
    if (snapshotOwnerId != null && !snapshotOwnerId.isEmpty()) return snapshotOwnerId;
    return queueOwnerId == null || queueOwnerId.isEmpty() ? "UNKNOWN_LEGACY_OWNER" : queueOwnerId;
  }

  /**
    * Normalises every known server or queue response shape to a receipt state.
    * Unknown text is never displayed as a confirmed review.
    */
  static String receiptState(JSONObject response) {
    // A top-level status wins over the nested one, and "record" is preferred over "dpr". Matching
    // is case-sensitive, so "approved" falls through to RECEIVED.
    String statusText = text(response, "status");
    JSONObject record = response == null ? null : response.optJSONObject("record");
    if (record == null && response != null) record = response.optJSONObject("dpr");
    if (statusText.isEmpty()) statusText = text(record, "status");
    if ("APPROVED".equals(statusText)) return "APPROVED";
    if ("SUBMITTED".equals(statusText)) return "SUBMITTED";
    return "RECEIVED";
  }

  static JSONObject byId(JSONArray source, String id) {
    if (source == null || id == null || id.isEmpty()) return null;
    for (int index = 0; index < source.length(); index++) {
      JSONObject item = source.optJSONObject(index);
      if (item != null && id.equals(text(item, "id"))) return item;
    }
    return null;
  }

  /**
    * Minimal draft context for the next DPR entry, taken from a work package.
    */
  static JSONObject workContext(JSONObject work) throws Exception {
    JSONObject context = new JSONObject();
    if (work == null) return context;
    for (String key :
        new String[] {"projectId", "locationId", "string", "cable", "location"}) {
      // Absent keys are stored as "", so the context always carries every key.
      context.put(key, text(work, key));
    }
    context.put("workPackageId", text(work, "id"));
    for (String prefix : new String[] {"team", "shift", "activity"}) {
      JSONObject object = work.optJSONObject(prefix);
      context.put(prefix + "Id", text(object, "id"));
      context.put(prefix + "Label", text(object, "name").isEmpty() ? text(object, "label") : text(object, "name"));
    }
    JSONObject vessel = work.optJSONObject("vessel");
    context.put("vesselId", text(vessel, "id")).put("vesselLabel", text(vessel, "name"));
    JSONObject toolContext =
        work.optJSONObject("toolCheck") == null
            ? null
            : work.optJSONObject("toolCheck").optJSONObject("context");
    // Without toolCheck.context, startsAt and endsAt are absent and currentWindow returns false.
    if (toolContext != null) {
      context.put("startsAt", text(toolContext, "startsAt"));
      context.put("endsAt", text(toolContext, "endsAt"));
    }
    return context;
  }

  /**
    * Missing or unparsable bounds are closed rather than treated as valid.
    */
  static boolean currentWindow(JSONObject work, Instant now) {
    try {
      // The window is half-open. With startsAt 08:00Z and endsAt 16:00Z, 08:00Z is inside and
      // 16:00Z is not.
      return !now.isBefore(Instant.parse(text(work, "startsAt")))
          && now.isBefore(Instant.parse(text(work, "endsAt")));
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean canEditDraft(JSONObject draft) {
    String state = text(draft, "state");
    // A null draft or a draft with no state counts as editable.
    return draft == null || state.isEmpty() || "LOCAL_DRAFT".equals(state);
  }

  static boolean isDeletedLocalDraft(JSONObject draft) {
    return "DELETED_LOCAL".equals(text(draft, "state"));
  }

  /**
    * Deletion is limited to a never-submitted local draft without any receipt
    * or server record.
    */
  static boolean canDeleteLocalDraft(JSONObject draft) {
    return draft != null
        && ("LOCAL_DRAFT".equals(text(draft, "state")))
        && !text(draft, "id").isEmpty()
        && !draft.has("receipt")
        && text(draft, "receivedAt").isEmpty()
        && text(draft, "serverRecordId").isEmpty();
  }

  /**
    * Checks whether the retained queue holds a DPR POST for this project and draft.
    */
  static boolean hasQueuedDraft(JSONArray queue, String projectId, String draftId) {
    if (queue == null || projectId == null || draftId == null || draftId.isEmpty()) return false;
    for (int index = 0; index < queue.length(); index++) {
      JSONObject item = queue.optJSONObject(index);
      JSONObject body = item == null ? null : item.optJSONObject("body");
      // Only POSTs with an object body count. The method is case-insensitive, but the path must
      // match exactly, with no query string.
      if (item == null || body == null || !"POST".equalsIgnoreCase(item.optString("method")))
        continue;
      String path = item.optString("path");
      if (!Arrays.asList("/api/dpr/team", "/api/dpr/personal", "/api/dpr/vessel")
              .contains(path)
          || !projectId.equals(text(body, "projectId"))) continue;
      // The draft ID may appear under any of these three body keys.
      if (draftId.equals(text(body, "_nativeDraftId"))
          || draftId.equals(text(body, "idempotencyKey"))
          || draftId.equals(text(body, "_nativeIdempotencyKey"))) return true;
    }
    return false;
  }

  /**
    * Marks a local draft as deleted without inventing submission or approval.
    * History is restricted to the current project and never stores narrative text.
    */
  static JSONObject deletedLocalDraft(
      JSONObject draft, String actorId, String projectId, Instant when) throws Exception {
    if (!canDeleteLocalDraft(draft)) throw new IllegalStateException("Only an unsent local DPR draft can be deleted.");
    return changedLocalDraft(draft, actorId, projectId, when, "DELETED_LOCAL", "LOCAL_DRAFT_DELETED");
  }

  /**
    * Restores a tombstoned draft as a current local draft with a fresh identity.
    * The original draft ID is retained as restoredFromDraftId.
    */
  static JSONObject restoredLocalDraft(
      JSONObject draft, String actorId, String projectId, Instant when) throws Exception {
    if (!isDeletedLocalDraft(draft)) throw new IllegalStateException("This is not a deleted local DPR draft.");
    JSONObject restored =
        changedLocalDraft(draft, actorId, projectId, when, "LOCAL_DRAFT", "LOCAL_DRAFT_RESTORED");
    // The fresh ID keeps the restored draft distinct from the tombstoned ID and any queued command
    // under it. History is carried over from the copy.
    return restored.put("id", UUID.randomUUID().toString()).put("restoredFromDraftId", text(draft, "id"));
  }

  private static JSONObject changedLocalDraft(
      JSONObject draft,
      String actorId,
      String projectId,
      Instant when,
      String nextState,
      String action)
      throws Exception {
    // A draft with no projectId is accepted for any project. A differing projectId is rejected.
    if (actorId == null
        || actorId.isEmpty()
        || projectId == null
        || projectId.isEmpty()
        || when == null
        || (!text(draft, "projectId").isEmpty() && !projectId.equals(text(draft, "projectId")))) {
      throw new IllegalArgumentException("The draft action does not match this account and project.");
    }
    // The round-trip through text copies the draft, so the caller's object and history array are
    // left unchanged.
    JSONObject changed = new JSONObject(draft.toString());
    JSONArray history = changed.optJSONArray("localDraftHistory");
    if (history == null) history = new JSONArray();
    history.put(
        new JSONObject()
            .put("kind", action)
            .put("actorId", actorId)
            .put("projectId", projectId)
            .put("occurredAt", when.toString()));
    changed.put("state", nextState).put("localDraftHistory", history);
    return changed;
  }

  /**
    * An incoming snapshot must never roll an acknowledged draft back to an
    * earlier editable state. A local tombstone is always kept.
    */
  static JSONObject retainReportingDraft(JSONObject current, JSONObject incoming) {
    if (current == null) return incoming;
    if (incoming == null) return current;
    if (!text(current, "id").equals(text(incoming, "id"))) {
      throw new IllegalArgumentException("Reporting draft IDs do not match.");
    }
    String currentProject = text(current, "projectId");
    String incomingProject = text(incoming, "projectId");
    if (!currentProject.isEmpty() && !incomingProject.isEmpty() && !currentProject.equals(incomingProject)) {
      throw new IllegalArgumentException("Reporting draft projects do not match.");
    }
    // A current tombstone is kept even if the incoming copy is at a later stage.
    if (isDeletedLocalDraft(current)) return current;
    int currentRank = reportingStage(current);
    int incomingRank = reportingStage(incoming);
    // A rank-0 current is always replaced by incoming. Otherwise incoming wins only with a
    // strictly higher rank: current RECEIVED (2) survives incoming PENDING (1) but yields to
    // SUBMITTED (3).
    return currentRank > 0 && incomingRank <= currentRank ? current : incoming;
  }

  private static int reportingStage(JSONObject draft) {
    return switch (text(draft, "state")) {
      case "SUBMITTED" -> 3;
      case "RECEIVED" -> 2;
      case "PENDING" -> 1;
      case "", "LOCAL_DRAFT" -> 0;
      // Any unlisted state, including APPROVED and DELETED_LOCAL, ranks 4. Such an incoming draft
      // therefore replaces any current draft that is not a tombstone.
      default -> 4;
    };
  }

  /** User-facing truth labels for the retained local reporting document. */
  static String stateLabel(JSONObject draft) {
    return switch (text(draft, "state")) {
      case "APPROVED" -> "Approved by server";
      case "SUBMITTED" -> "Submitted — awaiting controlled review";
      case "RECEIVED" -> "Received by server — review status unknown";
      case "DELETED_LOCAL" -> "Deleted local draft — restore from Reports";
      case "PENDING" -> "Waiting to sync — retained on this device";
      default -> "Local draft — not submitted";
    };
  }

  /** Accepts an explicit offset or a timezone wall-clock time, never device local. */
  static String actualInstant(String value, ZoneId projectZone) {
    String text = value == null ? "" : value.trim();
    try {
      return OffsetDateTime.parse(text).toInstant().toString();
    } catch (Exception ignored) {
      // Text with neither an offset nor a valid wall-clock form throws the parse exception to the
      // caller.
      LocalDateTime wall = LocalDateTime.parse(text);
      List<ZoneOffset> offsets = projectZone.getRules().getValidOffsets(wall);
      // A gap at a clock change yields zero valid offsets, and an overlap yields two. Both are
      // refused, not guessed.
      if (offsets.size() != 1) {
        throw new IllegalArgumentException(
            "This time is ambiguous or skipped in the project timezone. Add an explicit UTC offset, for example +02:00.");
      }
      return wall.atOffset(offsets.get(0)).toInstant().toString();
    }
  }

  /** Keeps only the known non-empty narrative fields, capped at 10000 characters. */
  static JSONObject acceptedNarrative(JSONObject source) throws Exception {
    JSONObject result = new JSONObject();
    for (String key : new String[] {"workCompleted", "leftToDo", "whatIsNeeded", "nextShiftFocus", "comments"}) {
      String value = text(source, key);
      // Over-long text is truncated to 10000 chars, not rejected.
      if (!value.isEmpty()) result.put(key, value.substring(0, Math.min(10000, value.length())));
    }
    return result;
  }

  /**
    * Queue key order must not make two representations of the same command look
    * conflicting. baseVersion is ignored in the comparison.
    */
  static boolean sameQueuedCommand(JSONObject first, JSONObject second) {
    try {
      // Copies keep the caller's objects intact when baseVersion is removed. A null argument lands
      // in the catch and returns false.
      JSONObject one = new JSONObject(first.toString());
      JSONObject two = new JSONObject(second.toString());
      one.remove("baseVersion");
      two.remove("baseVersion");
      return canonical(one).equals(canonical(two));
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Object keys are sorted and array order is kept. Trailing commas appear on both sides alike, so
   * they do not affect equality.
   */
  static String canonical(Object value) throws Exception {
    if (value instanceof JSONObject object) {
      java.util.TreeMap<String, String> sorted = new java.util.TreeMap<>();
      for (java.util.Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        sorted.put(key, canonical(object.get(key)));
      }
      StringBuilder builder = new StringBuilder("{");
      for (java.util.Map.Entry<String, String> entry : sorted.entrySet()) {
        builder.append(JSONObject.quote(entry.getKey())).append(':').append(entry.getValue()).append(',');
      }
      return builder.append('}').toString();
    }
    if (value instanceof JSONArray array) {
      StringBuilder builder = new StringBuilder("[");
      for (int index = 0; index < array.length(); index++) builder.append(canonical(array.get(index))).append(',');
      return builder.append(']').toString();
    }
    return value == null || value == JSONObject.NULL ? "null" : value instanceof String text ? JSONObject.quote(text) : String.valueOf(value);
  }

  /**
    * Only Worker Home and exact Daily Reports deep links may be recorded.
    */
  static String safeSourcePath(String candidate) {
    if (candidate == null) return "";
    // String.matches must cover the whole string, so extra query parameters or a different
    // parameter order are rejected.
    if (candidate.matches("/field/work/[A-Za-z0-9_-]{1,120}")) return candidate;
    if (candidate.matches(
        "/field/reports\\?projectId=[A-Za-z0-9_-]{1,120}&date=\\d{4}-\\d{2}-\\d{2}")) return candidate;
    return "";
  }
}
