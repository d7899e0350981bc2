/*
 * Validates a shift's timeline rows and turns them into normalized event objects. Hard errors are
 * thrown as IllegalArgumentException, and softer issues are collected as warnings. prepare checks
 * each row against the activity definitions found through definition, and reads times through
 * ReportingPolicy in the given zone. It then makes a pairwise pass over the built events to find
 * time overlaps and PAX above the reported team size. The result is a Review that pairs the events
 * with deduplicated warnings, kept in the order they were first raised.
 */
package com.pelmemex.fieldops;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class OperationalTimelinePolicy {
  private OperationalTimelinePolicy() {}

  /**
   * Scans in order and returns the first definition whose "code" equals code, or null when
   * definitions is null or nothing matches; code must be non-null because code.equals is called on
   * it.
   */
  static JSONObject definition(JSONArray definitions, String code) {
    if (definitions != null) {
      for (int i = 0; i < definitions.length(); i++) {
        JSONObject item = definitions.optJSONObject(i);
        if (item != null && code.equals(item.optString("code"))) return item;
      }
    }
    return null;
  }

  /**
   * completeActivityRequired matters only when rows is null or empty, where it chooses between an
   * error and an empty Review; now is the reference point for the future-time check.
   */
  static Review prepare(JSONArray rows, JSONArray definitions, ZoneId zone, Instant shiftStart,
                        Instant shiftEnd, Integer reportedPax, Instant now,
                        boolean completeActivityRequired) throws Exception {
    JSONArray events = new JSONArray();
    // Because warnings is an insertion-ordered set, a message raised by many rows appears once, in
    // the position of its first occurrence.
    Set<String> ids = new LinkedHashSet<>();
    Set<String> warnings = new LinkedHashSet<>();
    if (rows == null || rows.length() == 0) {
      if (completeActivityRequired) {
        throw new IllegalArgumentException("Add the actual shift activities or tasks to report.");
      }
      return new Review(events, new ArrayList<>(warnings));
    }
    if (rows.length() > 200) throw new IllegalArgumentException("A DPR timeline may contain at most 200 events.");
    for (int i = 0; i < rows.length(); i++) {
      JSONObject source = rows.getJSONObject(i);
      String id = ReportingPolicy.text(source, "id");
      String code = ReportingPolicy.text(source, "eventCode");
      // One message covers three cases: an empty id, an id longer than 120 characters, or an id
      // seen earlier, which makes ids.add return false.
      if (id.isEmpty() || id.length() > 120 || !ids.add(id)) {
        throw new IllegalArgumentException("Timeline event identifiers must be unique.");
      }
      if (definition(definitions, code) == null) {
        throw new IllegalArgumentException("Activity " + (i + 1) + ": choose an activity, or Own task.");
      }
      Instant start = Instant.parse(ReportingPolicy.actualInstant(ReportingPolicy.text(source, "startTime"), zone));
      String endText = ReportingPolicy.text(source, "endTime");
      Instant end = endText.isEmpty() ? null : Instant.parse(ReportingPolicy.actualInstant(endText, zone));
      // END_SHIFT is the only code allowed a blank end; when it does carry an end, the check
      // further down requires that end to equal the start.
      if (end == null && !"END_SHIFT".equals(code)) {
        throw new IllegalArgumentException("Enter both actual start and end for every event except End shift.");
      }
      // Zero-length events are allowed only for END_SHIFT; for example, start 08:00 and end 08:00
      // with any other code is rejected.
      if (end != null && (end.isBefore(start) || (end.equals(start) && !"END_SHIFT".equals(code)))) {
        throw new IllegalArgumentException("An event end must be after its actual start.");
      }
      if ("END_SHIFT".equals(code) && end != null && !end.equals(start)) {
        throw new IllegalArgumentException("End shift is a single time point, not an elapsed activity.");
      }
      // The limit is inclusive: exactly 24 hours passes, while 24 hours plus 1 ms fails.
      if (end != null && Duration.between(start, end).toMillis() > 24L * 60 * 60 * 1000) {
        throw new IllegalArgumentException("A timeline activity cannot exceed 24 hours.");
      }
      // Up to 60 seconds past now is accepted; with now at 10:00:00, a start of 10:00:59 passes
      // and 10:01:01 is rejected.
      if (start.isAfter(now.plusSeconds(60)) || (end != null && end.isAfter(now.plusSeconds(60)))) {
        throw new IllegalArgumentException("Timeline events must be actual times, not future times.");
      }
      if (start.isBefore(shiftStart)) {
        warnings.add("An event is reported before the stated shift start. Review it; the shift window is unchanged.");
      }
      // An event without an end, which can only be END_SHIFT, is compared by its start.
      if ((end == null ? start : end).isAfter(shiftEnd)) {
        warnings.add("An event ends after the stated shift end. Confirm the actual reporting window; it is not extended automatically.");
      }
      String workstream = ReportingPolicy.text(source, "workstream");
      if (!Arrays.asList("ALL", "HV", "FO", "SUPPORT", "OTHER").contains(workstream)) {
        throw new IllegalArgumentException("Choose the workstream for each timeline event.");
      }
      Integer pax = null;
      String paxText = ReportingPolicy.text(source, "pax");
      if (!paxText.isEmpty()) {
        try { pax = Integer.valueOf(paxText); } catch (Exception failure) {
          throw new IllegalArgumentException("Event PAX must be a whole number or blank when unknown.");
        }
        if (pax.intValue() < 1 || pax.intValue() > 500) {
          throw new IllegalArgumentException("Event PAX must be between 1 and 500.");
        }
      }
      if (pax == null && !"END_SHIFT".equals(code)) {
        warnings.add("Event PAX is unknown. Review the affected events; no person-hours are inferred.");
      }
      String narrative = ReportingPolicy.text(source, "narrative");
      // CUSTOM_TASK and OTHER_EVENT get no fallback, so they need their own narrative; for other
      // codes, the definition's label, then its name, fills a blank narrative, and the definition
      // is known to exist from the earlier check.
      if (narrative.isEmpty() && !"CUSTOM_TASK".equals(code) && !"OTHER_EVENT".equals(code)) {
        JSONObject definition = definition(definitions, code);
        narrative = definition.optString("label", definition.optString("name", "")).trim();
      }
      if (narrative.isEmpty()) throw new IllegalArgumentException("Activity " + (i + 1) + ": enter an activity or N/A.");
      if (narrative.length() > 4000) {
        throw new IllegalArgumentException("Activity " + (i + 1) + ": enter an activity name or N/A, up to 4,000 characters.");
      }
      JSONArray sourceCables = source.optJSONArray("cableLinkIds");
      Set<String> cableLinks = new LinkedHashSet<>();
      if (sourceCables != null) {
        if (sourceCables.length() > 12) throw new IllegalArgumentException("Choose at most 12 cable links per event.");
        for (int cableIndex = 0; cableIndex < sourceCables.length(); cableIndex++) {
          String cableId = sourceCables.optString(cableIndex).trim();
          // Entries are trimmed, and a repeated or blank id is rejected rather than silently
          // merged.
          if (cableId.isEmpty() || cableId.length() > 100 || !cableLinks.add(cableId)) {
            throw new IllegalArgumentException("Choose each cable link once.");
          }
        }
      }
      // Times are stored in Instant.toString form so the overlap pass below can parse them back,
      // and a missing end or PAX becomes JSON null.
      JSONObject event = new JSONObject()
          .put("id", id)
          .put("eventCode", code)
          .put("startTime", start.toString())
          .put("endTime", end == null ? JSONObject.NULL : end.toString())
          .put("pax", pax == null ? JSONObject.NULL : pax.intValue())
          .put("workstream", workstream)
          .put("narrative", narrative)
          .put("cableLinkIds", new JSONArray(cableLinks));
      String workPackageId = ReportingPolicy.text(source, "workPackageId");
      if (workPackageId.length() > 100) {
        throw new IllegalArgumentException("Choose a valid work package reference.");
      }
      if (!workPackageId.isEmpty()) event.put("workPackageId", workPackageId);
      events.put(event);
    }
    boolean overlap = false;
    boolean paxOverlap = false;
    // For each event's start, counts the events with an end whose half-open range contains that
    // instant; an event with an end contains its own start, so overlapping > 1 means another event
    // was running.
    for (int i = 0; i < events.length(); i++) {
      Instant start = Instant.parse(events.getJSONObject(i).getString("startTime"));
      int overlapping = 0;
      Set<String> workstreams = new LinkedHashSet<>();
      int concurrent = 0;
      for (int j = 0; j < events.length(); j++) {
        JSONObject other = events.getJSONObject(j);
        if (other.isNull("endTime")) continue;
        Instant otherStart = Instant.parse(other.getString("startTime"));
        Instant otherEnd = Instant.parse(other.getString("endTime"));
        // Ranges are half-open, so an event ending at 09:00 does not overlap one starting at
        // 09:00.
        if (!start.isBefore(otherStart) && start.isBefore(otherEnd)) {
          overlapping++;
          workstreams.add(other.getString("workstream"));
          // For example, events of 4 and 3 PAX both running at 09:30 give a concurrent count of 7,
          // which sets paxOverlap when reportedPax is 6.
          if (!other.isNull("pax")) concurrent += other.getInt("pax");
        }
      }
      if (overlapping > 1) overlap = true;
      if (reportedPax != null && concurrent > reportedPax.intValue()) paxOverlap = true;
    }
    if (overlap) {
      warnings.add("Parallel workstreams overlap. Review their actual ranges and PAX; elapsed shift time is counted once.");
    }
    if (paxOverlap) {
      warnings.add("Parallel event PAX exceeds the reported team PAX. Clarify shared support or correct the assignments before sending.");
    }
    return new Review(events, new ArrayList<>(warnings));
  }

  /**
   * Pairs the normalized event array with the warning list; the fields hold the very objects
   * passed to the constructor.
   */
  static final class Review {
    final JSONArray rows;
    final List<String> warnings;

    Review(JSONArray rows, List<String> warnings) {
      this.rows = rows;
      this.warnings = warnings;
    }
  }
}
