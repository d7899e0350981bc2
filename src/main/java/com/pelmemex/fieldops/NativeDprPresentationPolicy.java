/*
 * Turns stored DPR draft JSON into display text and validates a report's time range. coverage
 * takes the report's start and end from the given texts, or from the operational timeline events
 * when either text is blank. It rejects malformed events with user-facing IllegalArgumentException
 * messages. human blanks values shaped like generated identifiers, and asset, location, workLabel
 * and draftLabel build labels from codes and names with fallbacks such as "Location not selected".
 * meaningfulDraft and canResume decide whether an editable draft holds entered content and whether
 * the capabilities allow resuming its kind.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDprPresentationPolicy {
  /**
   * Result of coverage. fromTimeline is true when at least one of first and last was taken from
   * timeline events rather than from the given start and end texts.
   */
  static final class Bounds {
    final Instant first;
    final Instant last;
    final boolean fromTimeline;

    Bounds(Instant first, Instant last, boolean fromTimeline) {
      this.first = first;
      this.last = last;
      this.fromTimeline = fromTimeline;
    }
  }

  static Bounds coverage(
      JSONArray timeline,
      String startText,
      String endText,
      ZoneId zone) {
    Instant start = instant(startText, zone);
    Instant end = instant(endText, zone);
    Instant timelineStart = null;
    Instant timelineLast = null;
    // Every timeline event is validated even when both texts are given, so one bad event fails the
    // whole call regardless of the explicit range.
    if (timeline != null) {
      for (int i = 0; i < timeline.length(); i++) {
        JSONObject event = timeline.optJSONObject(i);
        if (event == null) throw new IllegalArgumentException("Review each timeline event.");
        Instant eventStart = instant(ReportingPolicy.text(event, "startTime"), zone);
        Instant eventEnd = instant(ReportingPolicy.text(event, "endTime"), zone);
        if (eventStart == null) throw new IllegalArgumentException("Enter the actual start for each timeline event.");
        if (eventEnd == null && !"END_SHIFT".equals(event.optString("eventCode"))) {
          throw new IllegalArgumentException("Enter the actual end for each activity.");
        }
        if (eventEnd != null && eventEnd.isBefore(eventStart)) {
          throw new IllegalArgumentException("An actual event end must not precede its start.");
        }
        // An END_SHIFT event may have no end, and it then counts as an instant at its start.
        // Example: events from 08:00 to 10:00 and an END_SHIFT at 17:00 with no end give
        // timelineStart 08:00 and timelineLast 17:00.
        Instant effectiveEnd = eventEnd == null ? eventStart : eventEnd;
        if (timelineStart == null || eventStart.isBefore(timelineStart)) timelineStart = eventStart;
        if (timelineLast == null || effectiveEnd.isAfter(timelineLast)) timelineLast = effectiveEnd;
      }
    }
    // fromTimeline is computed before the fallback, and each bound falls back on its own. A given
    // start with a blank end keeps that start and takes the latest timeline end.
    boolean fromTimeline = start == null || end == null;
    if (start == null) start = timelineStart;
    if (end == null) end = timelineLast;
    // A range with end equal to or before start fails too. With a null or empty timeline, any
    // blank text leaves its bound null and ends up here.
    if (start == null || end == null || !end.isAfter(start)) {
      throw new IllegalArgumentException("Add an actual timed activity to establish the report range.");
    }
    return new Bounds(start, end, fromTimeline);
  }

  /**
   * Blank or null text gives null. Otherwise ReportingPolicy.actualInstant converts the text using
   * zone, and Instant.parse throws DateTimeParseException if the result is not an ISO instant.
   */
  private static Instant instant(String value, ZoneId zone) {
    return value == null || value.trim().isEmpty() ? null :
        Instant.parse(ReportingPolicy.actualInstant(value, zone));
  }

  // Hides values that look like internal identifiers (hex ids, UUIDs, generated keys).
  private static String human(String value) {
    String text = value == null ? "" : value.trim();
    if (text.isEmpty()) return "";
    // This match works anywhere in the text. A run of 24 or more hex characters, or a hyphenated
    // UUID shape, blanks the whole value, even when it is surrounded by readable words.
    if (text.matches("(?i).*(?:[a-f0-9]{24,}|[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}).*")) return "";
    // This one checks prefixes only: values starting with one of these blp- keys, or with cmv
    // followed by at least 20 letters or digits, are blanked.
    if (text.matches("(?i)^(?:blp-(?:shared|cable-end|location|qc-walkdown)-|cmv[0-9a-z]{20,}).*")) return "";
    return text;
  }

  /**
   * Prefers the code over the name, each passed through human. In a BLP project, or when the asset
   * text already starts with BLP, a bare tower number is normalised: "Tower 12" or "BLP-12"
   * becomes "BLP12". Four or more digits, or any extra text, leaves the value unchanged.
   */
  static String asset(String code, String name, JSONObject project) {
    String asset = human(code);
    if (asset.isEmpty()) asset = human(name);
    if (asset.isEmpty()) return "Location not selected";
    String projectCode = ReportingPolicy.text(project, "code");
    String projectId = ReportingPolicy.text(project, "id");
    if ((projectCode.equalsIgnoreCase("BLP") || projectCode.equalsIgnoreCase("BLP-Project") || projectId.equals("BLP-Project") || asset.matches("(?i)BLP.*")) &&
        asset.matches("(?i)(?:Tower\\s*|BLP\\s*[- ]?)[0-9]{1,3}")) {
      return "BLP" + asset.replaceAll("(?i)^(?:Tower\\s*|BLP\\s*[- ]?)", "");
    }
    return asset;
  }

  /**
   * With an asset object, its code and name are used. Without one, the code is empty and the name
   * falls back through towerOrLocation, then tower, then location.
   */
  static String location(JSONObject workPackage) {
    if (workPackage == null) return "Location not selected";
    JSONObject asset = workPackage.optJSONObject("asset");
    JSONObject project = workPackage.optJSONObject("project");
    return asset(asset == null ? "" : asset.optString("code"),
        asset == null ? workPackage.optString(
            "towerOrLocation",
            workPackage.optString("tower", workPackage.optString("location"))) :
            asset.optString("name"), project);
  }

  /**
   * Builds "activity · placement · cable". The activity name comes from activityDefinition (or,
   * when that is absent, from activity), then from template, then from the item's own name, with
   * each candidate filtered by human. Placement uses the passed project, or the item's project
   * when none is passed. A readable cable code gives "Cable X". A cableLinkAssetId with no
   * readable code gives "Cable reference unavailable", and otherwise the label is "All cable
   * links".
   */
  static String workLabel(JSONObject item, JSONObject project) {
    if (item == null) return "Work package";
    JSONObject definition = item.optJSONObject("activityDefinition");
    JSONObject activity = definition == null ? item.optJSONObject("activity") : definition;
    JSONObject template = item.optJSONObject("template");
    String activityName = human(ReportingPolicy.text(activity, "name"));
    if (activityName.isEmpty()) activityName = human(ReportingPolicy.text(template, "name"));
    if (activityName.isEmpty()) activityName = human(item.optString("name"));
    if (activityName.isEmpty()) activityName = "Work package";
    JSONObject asset = item.optJSONObject("asset");
    JSONObject cableLinkAsset = item.optJSONObject("cableLinkAsset");
    String placement = asset(ReportingPolicy.text(asset, "code"),
        asset == null ? item.optString("towerOrLocation", item.optString("location")) : asset.optString("name"),
        project == null ? item.optJSONObject("project") : project);
    String cable = human(cableLinkAsset == null ? item.optString("cable") : cableLinkAsset.optString("code"));
    String cableLabel = !cable.isEmpty() ? "Cable " + cable :
        !ReportingPolicy.text(item, "cableLinkAssetId").isEmpty()
            ? "Cable reference unavailable" : "All cable links";
    return activityName + " · " + placement + " · " + cableLabel;
  }

  /**
   * Returns false for null or for drafts that ReportingPolicy.canEditDraft rejects. Only a
   * non-empty timeline, the listed field and selection keys, and body workCompleted or comments
   * count as content, so text in any other key leaves the result false.
   */
  static boolean meaningfulDraft(JSONObject local) {
    if (local == null || !ReportingPolicy.canEditDraft(local)) return false;
    JSONObject fields = local.optJSONObject("fields");
    JSONObject selections = local.optJSONObject("selections");
    JSONObject body = local.optJSONObject("body");
    if (fields != null) {
      JSONArray timeline = fields.optJSONArray("operationalTimeline");
      if (timeline != null && timeline.length() > 0) return true;
      for (String key : new String[]{"work", "left", "comments", "arrived", "workStart", "start", "departurePort"}) {
        if (!ReportingPolicy.text(fields, key).isEmpty()) return true;
      }
    }
    if (selections != null) {
      for (String key : new String[]{"tower", "personnel", "team", "vessel", "workPackage"}) {
        if (!ReportingPolicy.text(selections, key).isEmpty()) return true;
      }
    }
    return body != null && (!ReportingPolicy.text(body, "workCompleted").isEmpty() || !ReportingPolicy.text(body, "comments").isEmpty());
  }

  /**
   * An unrecognised type looks up the key "unknown". That is false unless the capabilities happen
   * to hold that key set to true.
   */
  static boolean canResume(JSONObject local, JSONObject capabilities) {
    String type = ReportingPolicy.text(local, "type");
    // The capabilities must enable the DPR kind that matches the draft's type.
    return meaningfulDraft(local) && capabilities != null &&
        capabilities.optBoolean(type.equals("PERSONAL") ? "personalDpr" :
            type.equals("VESSEL") ? "vesselDpr" : type.equals("TEAM") ? "teamDpr" : "unknown");
  }

  /**
   * local must be non-null. The location starts from the body's tower text and is replaced by a
   * matching selected tower in any entry of strings, with the last match winning. For VESSEL
   * drafts, the selected vessel's name replaces it, and any type other than PERSONAL or VESSEL is
   * labelled Team.
   */
  static String draftLabel(JSONObject local, JSONObject options) {
    JSONObject fields = local.optJSONObject("fields");
    JSONObject body = local.optJSONObject("body");
    JSONObject selections = local.optJSONObject("selections");
    String date = ReportingPolicy.text(fields, "date");
    if (date.isEmpty()) date = ReportingPolicy.text(body, "date");
    // Only the yyyy-mm-dd shape is checked, not whether the digits form a real calendar date.
    if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) date = "Date not entered";
    String location = human(ReportingPolicy.text(body, "tower"));
    JSONObject project = options == null ? null : options.optJSONObject("project");
    JSONArray strings = options == null ? null : options.optJSONArray("strings");
    if (strings != null) for (int i = 0; i < strings.length(); i++) {
      JSONObject item = strings.optJSONObject(i);
      JSONObject tower = ReportingPolicy.byId(item == null ? null : item.optJSONArray("towers"),
          ReportingPolicy.text(selections, "tower"));
      if (tower != null) location = asset(tower.optString("code"), tower.optString("name"), project);
    }
    String type = local.optString("type");
    if (type.equals("VESSEL")) {
      JSONObject vessel = ReportingPolicy.byId(options == null ? null :
          options.optJSONArray("vessels"), ReportingPolicy.text(selections, "vessel"));
      location = vessel == null ? "Vessel not selected" : human(vessel.optString("name"));
    }
    if (location.isEmpty()) location = "Location not selected";
    String kind = type.equals("PERSONAL") ? "Individual" :
        type.equals("VESSEL") ? "Vessel" : "Team";
    return location + " · " + kind + " DPR · " + date;
  }

}
