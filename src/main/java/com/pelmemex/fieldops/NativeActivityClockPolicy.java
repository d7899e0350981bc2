/*
 * Fingerprints downloaded work packages and checks server clock snapshots for the native clock
 * cache. binding and physicalBinding turn work into comparable strings. matches and
 * observationMatches decide whether a snapshot fits a work package and actor. validate rejects
 * fetched batches that are foreign, repeated, incomplete or malformed. retainLaterObservation is
 * the rule the cache applies before replacing an entry.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeActivityClockPolicy {
  /**
   * Sets the largest id batch size; validate enforces it and preparation splits its fetches by it.
   */
  static final int MAX_BATCH = 32;
  /**
   * Only an explicit false canExecute excludes an item; a missing flag counts as executable.
   */
  static boolean executable(JSONObject item) {
    return item != null && !Boolean.FALSE.equals(item.opt("canExecute"));
  }

  /**
   * Leaves out version and assignment fields, so this binding changes only with identity, project,
   * location, team, shift, template or safety context. serverVersion is reset to 1 so the copy
   * passes the version check in binding.
   */
  static String physicalBinding(JSONObject workPackage) throws Exception {
    var physical = new JSONObject(workPackage.toString());
    physical.remove("serverVersion");
    physical.remove("canExecute");
    physical.remove("assignedToCurrentUser");
    physical.remove("assignmentStatus");
    physical.put("serverVersion", 1);
    return binding(physical);
  }
  /**
   * Requires an id, a projectId and a whole-number serverVersion of at least 1. For example, 2.5
   * fails because optInt gives 2 while optDouble gives 2.5. Equal results mean every listed field
   * is equal.
   */
  static String binding(JSONObject workPackage) throws Exception {
    if (workPackage == null || workPackage.optString("id").isEmpty()
      || workPackage.optString("projectId").isEmpty()
      || !(workPackage.opt("serverVersion") instanceof Number)
      || workPackage.optInt("serverVersion") < 1
      || workPackage.optDouble("serverVersion") != workPackage.optInt("serverVersion")) {
      throw new IllegalArgumentException("The downloaded clock context is missing");
    }
    var safety = workPackage.optJSONObject("toolCheck");
    var context = safety == null ? null : safety.optJSONObject("context");
    return new JSONArray()
      .put(workPackage.getString("id")).put(workPackage.getString("projectId"))
      .put(workPackage.getInt("serverVersion")).put(workPackage.optString("locationId"))
      .put(ReportingPolicy.text(workPackage.optJSONObject("team"), "id"))
      .put(ReportingPolicy.text(workPackage.optJSONObject("shift"), "id"))
      .put(ReportingPolicy.text(workPackage.optJSONObject("template"), "versionId"))
      .put(ReportingPolicy.text(context, "safetyScope"))
      .put(ReportingPolicy.text(context, "actorId"))
      .put(ReportingPolicy.text(context, "personnelId"))
      .put(workPackage.opt("canExecute"))
      .put(workPackage.opt("assignedToCurrentUser"))
      .put(workPackage.optString("assignmentStatus"))
      .toString();
  }

  /**
   * Requires the snapshot's id and whole-number version to match the work, readOnly to be a
   * boolean, and state to be one of the four listed states. The scope must also agree on project,
   * asset and shift. Personal clock scopes defer to ActivityClockPolicy. Otherwise a personal
   * safety scope is refused, and team clocks must carry the work's team id.
   */
  static boolean matches(JSONObject workPackage, JSONObject snapshot, String actor) {
    if (workPackage == null || snapshot == null || actor == null || actor.isEmpty()
      || !workPackage.optString("id").equals(snapshot.optString("workPackageId"))
      || !(snapshot.opt("serverVersion") instanceof Number)
      || snapshot.optInt("serverVersion") != workPackage.optInt("serverVersion")
      || snapshot.optDouble("serverVersion") != snapshot.optInt("serverVersion")
      || !(snapshot.opt("readOnly") instanceof Boolean)
      || !Arrays.asList("IDLE", "WORKING", "PAUSED", "FINISHED")
        .contains(snapshot.optString("state"))) return false;
    var scope = snapshot.optJSONObject("scope");
    if (scope == null || !workPackage.optString("projectId").equals(scope.optString("projectId"))
      || !workPackage.optString("locationId").equals(ReportingPolicy.text(scope, "assetId"))
      || !ReportingPolicy.text(workPackage.optJSONObject("shift"), "id").equals(
        ReportingPolicy.text(scope, "shiftId"))) return false;
    var safety = workPackage.optJSONObject("toolCheck");
    var context = safety == null ? null : safety.optJSONObject("context");
    if ("PERSONAL".equals(ReportingPolicy.text(scope, "clockScope"))) {
      return ActivityClockPolicy.matches(workPackage, snapshot, actor);
    }
    if ("PERSONAL".equals(ReportingPolicy.text(context, "safetyScope"))) return false;
    if (!ReportingPolicy.text(scope, "clockScope").isEmpty()
      && !"TEAM".equals(ReportingPolicy.text(scope, "clockScope"))) return false;
    return ReportingPolicy.text(workPackage.optJSONObject("team"), "id").equals(
      ReportingPolicy.text(scope, "teamId"));
  }
  /**
   * Accepts snapshots at or above the work's version by matching them against a work copy that
   * carries the snapshot's version.
   */
  static boolean observationMatches(JSONObject workPackage, JSONObject snapshot, String actor) {
    try {
      return snapshot != null && snapshot.optInt("serverVersion") >= workPackage.optInt("serverVersion")
        && matches(new JSONObject(workPackage.toString())
          .put("serverVersion", snapshot.getInt("serverVersion")), snapshot, actor);
    } catch (Exception error) {
      return false;
    }
  }
  /**
   * Requires both the current and lastRecordedAt keys, even when null, and any timestamps must
   * parse with Instant.parse. A null current is allowed only outside WORKING and PAUSED. A
   * non-null current needs one of those states, its id, event code, string subject and time class,
   * and a non-null lastRecordedAt.
   */
  private static boolean completeSnapshot(JSONObject snapshot) {
    try {
      if (!snapshot.has("current") || !snapshot.has("lastRecordedAt")) return false;
      if (!snapshot.isNull("lastRecordedAt")) {
        Instant.parse(snapshot.getString("lastRecordedAt"));
      }
      var current = snapshot.optJSONObject("current");
      var state = snapshot.optString("state");
      if (snapshot.isNull("current")) {
        return !"WORKING".equals(state) && !"PAUSED".equals(state);
      }
      if (current == null || !"WORKING".equals(state) && !"PAUSED".equals(state)
        || current.optString("id").isEmpty() || current.optString("eventCode").isEmpty()
        || !(current.opt("subject") instanceof String)
        || current.optString("timeClass").isEmpty()
        || snapshot.isNull("lastRecordedAt")) return false;
      Instant.parse(current.getString("occurredAt"));
      return true;
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * The batch scope and the bootstrap user must both name this actor, tenant and project. The ids
   * must be 1 to MAX_BATCH unique values. Each entry is either AVAILABLE with a matching complete
   * snapshot, or UNAVAILABLE with a whole-number status of 403 or 404 and no snapshot.
   */
  static JSONArray validate(JSONObject batch, JSONObject bootstrap, String actor,
      String project, List<String> ids) throws Exception {
    var user = bootstrap == null ? null : bootstrap.optJSONObject("user");
    var scope = batch == null ? null : batch.optJSONObject("scope");
    if (user == null || scope == null || !actor.equals(user.optString("id"))
      || !actor.equals(scope.optString("userId"))
      || user.optString("tenantId").isEmpty()
      || !user.optString("tenantId").equals(scope.optString("tenantId"))
      || !project.equals(scope.optString("projectId"))
      || ReportingPolicy.byId(bootstrap.optJSONArray("projects"), project) == null
      || ids.isEmpty() || ids.size() > MAX_BATCH
      || new HashSet<>(ids).size() != ids.size()) {
      throw new IllegalArgumentException("The physical clock batch belongs to another account or project");
    }
    var entries = batch.getJSONArray("entries");
    // Equal counts together with the per-entry seen check mean each requested id appears exactly
    // once.
    if (entries.length() != ids.size()) {
      throw new IllegalArgumentException("The clock batch is incomplete");
    }
    var seen = new HashSet<String>();
    for (var i = 0; i < entries.length(); i += 1) {
      var entry = entries.getJSONObject(i);
      var id = entry.getString("workPackageId");
      var work = ReportingPolicy.byId(bootstrap.optJSONArray("workPackages"), id);
      if (!ids.contains(id) || !seen.add(id) || work == null
        || !project.equals(work.optString("projectId"))) {
        throw new IllegalArgumentException("The physical clock batch has foreign or repeated work");
      }
      if ("AVAILABLE".equals(entry.optString("availability"))) {
        if (!matches(work, entry.getJSONObject("snapshot"), actor)
          || !completeSnapshot(entry.getJSONObject("snapshot"))) {
          throw new IllegalArgumentException("The physical clock version, location or person changed");
        }
      } else if (!"UNAVAILABLE".equals(entry.optString("availability"))
        || !(entry.opt("status") instanceof Number)
        || entry.getInt("status") != 403 && entry.getInt("status") != 404
        || entry.optDouble("status") != entry.getInt("status")
        || entry.has("snapshot")) {
        throw new IllegalArgumentException("The clock batch did not confirm this work");
      }
    }
    return entries;
  }

  // A cached observation recorded after the read began wins unless the incoming one is for a newer version.
  static boolean retainLaterObservation(
      long existingGeneration, long incomingGeneration, int existingVersion,
      int incomingVersion) {
    // Example: existing generation 5 against incoming 4, both at version 3, gives true. Equal
    // generations give false, so the incoming entry is stored.
    return existingGeneration > incomingGeneration && existingVersion >= incomingVersion;
  }
  private NativeActivityClockPolicy() {}
}
