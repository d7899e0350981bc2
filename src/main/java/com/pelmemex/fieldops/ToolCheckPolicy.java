/*
 * Decides from cached readiness JSON whether a toolkit check lets work go ahead now, and compares
 * or merges cached gates. allows rejects FULL and GAS modes and accepts a kit that is not required
 * only when its state is NOT_APPLICABLE. Otherwise it needs a passed check with ids, a template
 * version, a complete context and times inside the shift window, and it consults the two
 * weekly-inventory tests when an inventory is present. The scope, readiness and window comparisons
 * feed latestCachedGate, which picks between two cached gates for the same context and carries
 * over the newer gas-detector record. Methods that parse instants return false, or the first gate,
 * when a field is missing or cannot be parsed, instead of throwing.
 */
package com.pelmemex.fieldops;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;

import org.json.JSONObject;

final class ToolCheckPolicy {
    static boolean allows(JSONObject readiness, Instant nowUtc) {
        if (readiness == null) return false;
        if ("FULL".equals(readiness.optString("mode")) || "GAS".equals(readiness.optString("mode"))) return false;
        // kitRequired takes precedence over required; when both are absent the kit counts as
        // required.
        boolean required = readiness.optBoolean("kitRequired", readiness.optBoolean("required", true));
        String kitState = kitState(readiness);
        JSONObject context = readiness.optJSONObject("context");
        // When the kit is not required, only an explicit NOT_APPLICABLE state passes; PASSED with
        // kitRequired false still fails.
        if (!required) return "NOT_APPLICABLE".equals(kitState);
        JSONObject template = readiness.optJSONObject("template");
        if (!"PASSED".equals(kitState) || readiness.isNull("checkId")
                || readiness.optString("checkId", "").isEmpty() || context == null || template == null
                || template.optString("versionId", "").isEmpty()) return false;
        // With an inventory present, either the inventory itself must be valid or this check must
        // be a valid continuation of it.
        if (readiness.has("weeklyInventory") && !weeklyInventoryAllows(readiness, nowUtc)
                && !weeklyInventoryContinuationAllows(readiness, nowUtc)) return false;
        JSONObject weeklyInventory = readiness.optJSONObject("weeklyInventory");
        // A QUICK check must name the inventory's checkId in inventoryCheckId; a QUICK check
        // without an inventory fails.
        if ("QUICK".equals(readiness.optString("mode")) && (weeklyInventory == null
                || readiness.optString("inventoryCheckId", "").isEmpty()
                || !readiness.optString("inventoryCheckId").equals(weeklyInventory.optString("checkId", "")))) return false;
        for (String key : new String[]{"projectId", "teamId", "shiftId", "locationId"}) {
            if (context.isNull(key) || context.optString(key, "").isEmpty()) return false;
        }
        try {
            Instant starts = Instant.parse(context.getString("startsAt"));
            Instant ends = Instant.parse(context.getString("endsAt"));
            Instant checked = Instant.parse(readiness.getString("checkedAt"));
            // The check time must lie in [starts, ends) and not in the future, and now must also
            // lie in [starts, ends); e.g. for a 06:00–18:00 shift, a check at 05:59 fails even at
            // 07:00.
            return !checked.isAfter(nowUtc) && !checked.isBefore(starts) && checked.isBefore(ends)
                    && !nowUtc.isBefore(starts) && nowUtc.isBefore(ends);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * kitState takes precedence over state; a gate with neither gives an empty string.
     */
    private static String kitState(JSONObject readiness) {
        return readiness == null ? "" : readiness.optString("kitState", readiness.optString("state"));
    }

    /**
     * Returns a shallow copy in which state holds the kit state and required holds the kit
     * requirement; if copying fails, the cached object is returned as is.
     */
    static JSONObject currentKitGate(JSONObject cached) {
        if (cached == null) return null;
        try {
            JSONObject copy = new JSONObject();
            Iterator<String> keys = cached.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                copy.put(key, cached.get(key));
            }
            String kitState = kitState(cached);
            // The message is replaced only when state and kitState differ and a gasDetector object
            // is present; otherwise the cached message is kept.
            if (!kitState.equals(cached.optString("state")) && cached.optJSONObject("gasDetector") != null) {
                copy.put("message", "NOT_APPLICABLE".equals(kitState)
                        ? "No toolkit check is required for this work. Follow the assigned procedures."
                        : ("PASSED".equals(kitState) ? "Toolkit confirmed for this shift and location."
                        : "Current toolkit status · " + kitState));
            }
            return copy.put("state", kitState)
                    .put("required", cached.optBoolean("kitRequired", cached.optBoolean("required", true)));
        } catch (Exception ignored) {
            return cached;
        }
    }

    /**
     * The weekly inventory must have passed (or failed with recorded shortages while no full check is
     * required), match the template version and still be inside its seven-day window.
     */
    static boolean weeklyInventoryAllows(JSONObject readiness, Instant nowUtc) {
        JSONObject inventory = readiness == null ? null : readiness.optJSONObject("weeklyInventory");
        JSONObject template = readiness == null ? null : readiness.optJSONObject("template");
        if (inventory == null || template == null) return false;
        String state = inventory.optString("state");
        // A FAILED inventory qualifies only with shortagesRecorded true and fullRequired false;
        // the inventory's own fullRequired is read first, then the readiness value, and it
        // defaults to true.
        if (!("PASSED".equals(state) || ("FAILED".equals(state) && inventory.optBoolean("shortagesRecorded")
                && !inventory.optBoolean("fullRequired", readiness.optBoolean("fullRequired", true))))
                || inventory.optString("checkId", "").isEmpty()
                || !template.optString("versionId", "").equals(inventory.optString("templateVersionId", ""))) return false;
        try {
            Instant checked = Instant.parse(inventory.getString("checkedAt"));
            Instant expires = Instant.parse(inventory.getString("expiresAt"));
            // expiresAt must equal checkedAt plus exactly seven days; e.g. an expiry six days
            // after the check is refused even before it passes.
            return !checked.isAfter(nowUtc) && expires.equals(checked.plus(Duration.ofDays(7))) && nowUtc.isBefore(expires);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A passed QUICK check continuing a weekly inventory: the kit check must fall inside both the
     * inventory's seven-day window and the current shift window.
     */
    static boolean weeklyInventoryContinuationAllows(JSONObject readiness, Instant nowUtc) {
        JSONObject inventory = readiness == null ? null : readiness.optJSONObject("weeklyInventory");
        JSONObject context = readiness == null ? null : readiness.optJSONObject("context");
        JSONObject template = readiness == null ? null : readiness.optJSONObject("template");
        // Unlike weeklyInventoryAllows, an EXPIRED inventory is accepted here; what counts is that
        // the kit check fell before the inventory expired.
        if (inventory == null || context == null || template == null
                || !"PASSED".equals(kitState(readiness)) || !"QUICK".equals(readiness.optString("mode"))
                || (!"PASSED".equals(inventory.optString("state"))
                && !"EXPIRED".equals(inventory.optString("state")))
                || readiness.isNull("checkId") || readiness.optString("checkId", "").isEmpty()
                || readiness.isNull("inventoryCheckId") || inventory.isNull("checkId")
                || readiness.optString("inventoryCheckId", "").isEmpty()
                || !readiness.optString("inventoryCheckId").equals(inventory.optString("checkId", "")) || template.isNull("versionId")
                || template.optString("versionId", "").isEmpty()
                || !template.optString("versionId").equals(inventory.optString("templateVersionId", ""))) return false;
        for (String key : new String[]{"projectId", "teamId", "shiftId", "locationId"}) {
            if (context.isNull(key) || context.optString(key, "").isEmpty()) return false;
        }
        try {
            Instant inventoryChecked = Instant.parse(inventory.getString("checkedAt"));
            Instant inventoryExpires = Instant.parse(inventory.getString("expiresAt"));
            Instant kitChecked = Instant.parse(readiness.getString("checkedAt"));
            Instant starts = Instant.parse(context.getString("startsAt"));
            Instant ends = Instant.parse(context.getString("endsAt"));
            // E.g. an inventory checked on day 0 expires on day 7; a kit check on day 6 inside the
            // shift still allows work on day 7 while that shift lasts.
            return inventoryExpires.equals(inventoryChecked.plus(Duration.ofDays(7))) && !kitChecked.isBefore(inventoryChecked)
                    && kitChecked.isBefore(inventoryExpires) && !kitChecked.isBefore(starts) && kitChecked.isBefore(ends)
                    && !kitChecked.isAfter(nowUtc) && !nowUtc.isBefore(starts) && nowUtc.isBefore(ends);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Team gates, where neither side is PERSONAL, compare project, team, shift and location; a
     * PERSONAL gate matches only another PERSONAL one.
     */
    static boolean sameScope(JSONObject first, JSONObject second) {
        if (first == null || second == null || !sameReadiness(first, second)) return false;
        if (!"PERSONAL".equals(first.optString("safetyScope"))
                && !"PERSONAL".equals(second.optString("safetyScope"))) {
            return sameKeys(first, second, "projectId", "teamId", "shiftId", "locationId");
        }
        if (!"PERSONAL".equals(first.optString("safetyScope"))
                || !"PERSONAL".equals(second.optString("safetyScope"))) return false;
        /* Personal scope additionally requires the same team. */
        return sameKeys(first, second, "projectId", "actorId", "personnelId", "shiftId", "locationId")
                && ReportingPolicy.text(first, "teamId").equals(ReportingPolicy.text(second, "teamId"));
    }

    /** Each key is set, non-empty and equal on both sides. */
    private static boolean sameKeys(JSONObject first, JSONObject second, String... keys) {
        // Only the first side is tested for emptiness; equality then rules out an empty second
        // side.
        for (String key : keys) {
            if (first.isNull(key) || second.isNull(key) || first.optString(key, "").isEmpty()
                    || !first.optString(key).equals(second.optString(key))) return false;
        }
        return true;
    }

    /**
     * A FULL team inventory may leave out the location: it matches a context without one on
     * project, team and shift.
     */
    static boolean sameFullInventoryScope(JSONObject context, JSONObject body) {
        // Both locationIds must be empty, so a context that names a location never matches here.
        return context != null && body != null && "FULL".equals(body.optString("mode")) && sameReadiness(context, body)
                && ReportingPolicy.text(context, "locationId").isEmpty() && ReportingPolicy.text(body, "locationId").isEmpty()
                && sameKeys(context, body, "projectId", "teamId", "shiftId");
    }

    /** Same readiness kind; equipment readiness also needs the same activity code. */
    static boolean sameReadiness(JSONObject first, JSONObject second) {
        if (first == null || second == null) return false;
        String firstKind = first.optString("readinessKind", "TOOLS");
        String secondKind = second.optString("readinessKind", "TOOLS");
        // A missing readinessKind counts as TOOLS; for EQUIPMENT, the first activity code must be
        // non-empty and equal to the second.
        return firstKind.equals(secondKind) && (!"EQUIPMENT".equals(firstKind)
                || !first.optString("readinessActivityCode", "").isEmpty()
                && first.optString("readinessActivityCode").equals(
                second.optString("readinessActivityCode", "")));
    }

    /**
     * Reads startsAt and endsAt from the given object itself; the window is half-open, so now
     * equal to endsAt is outside.
     */
    static boolean currentWindow(JSONObject readiness, Instant nowUtc) {
        if (readiness == null) return false;
        try {
            return !nowUtc.isBefore(Instant.parse(readiness.getString("startsAt")))
                    && nowUtc.isBefore(Instant.parse(readiness.getString("endsAt")));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Compares the raw strings, so equal instants written differently do not match.
     */
    static boolean sameWindow(JSONObject first, JSONObject second) {
        if (first == null || second == null) return false;
        for (String key : new String[]{"startsAt", "endsAt"}) {
            if (first.isNull(key) || second.isNull(key) || first.optString(key, "").isEmpty()
                    || !first.optString(key).equals(second.optString(key))) return false;
        }
        return true;
    }

    /**
     * Merges two cached gates of the same scope and window: the later kit check wins when the template
     * versions match, and the later (on a tie, the more severe) gas record is carried over.
     */
    static JSONObject latestCachedGate(JSONObject firstValue, JSONObject secondValue) {
        if (firstValue == null || secondValue == null) return firstValue;
        JSONObject first = firstValue.optJSONObject("context");
        JSONObject second = secondValue.optJSONObject("context");
        // Gates from different scopes or windows are never merged; firstValue is returned
        // unchanged.
        if (!sameScope(first, second) || !sameWindow(first, second)) return firstValue;

        // The later kit check is chosen only when both template versions match; otherwise the
        // first gate's kit state stays.
        JSONObject base = GasDetectorPolicy.templateVersion(firstValue).equals(
                GasDetectorPolicy.templateVersion(secondValue)) ? latestKitGate(firstValue, secondValue) : firstValue;
        Instant firstGasTime = GasDetectorPolicy.recordedAt(firstValue);
        Instant secondGasTime = GasDetectorPolicy.recordedAt(secondValue);
        JSONObject winningGas = secondValue;
        // The second gas record wins only if it has a time and either the first has none, it is
        // strictly later, or the times tie and it is more severe; e.g. equal times with second
        // FAILED and first PENDING keeps second.
        if (secondGasTime == null || firstGasTime != null && !secondGasTime.isAfter(firstGasTime)
                && !(secondGasTime.equals(firstGasTime) && gasSeverity(secondValue) > gasSeverity(firstValue))) {
            winningGas = firstValue;
        }
        // With no gas time on either side, or when base already holds the winning record, base is
        // returned without copying.
        if ((firstGasTime == null && secondGasTime == null)
                || sameGasRecord(base.optJSONObject("gasDetector"), winningGas.optJSONObject("gasDetector"))) return base;
        try {
            JSONObject merged = new JSONObject();
            Iterator<String> keys = base.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, base.get(key));
            }
            // If winningGas has no gasDetector object this throws, and the catch returns
            // firstValue.
            merged.put("gasDetector", winningGas.getJSONObject("gasDetector"));
            String state = base.optString("kitState", base.optString("state"));
            // Both kitState and state are set to the base gate's kit state.
            return merged.put("kitState", state).put("state", state);
        } catch (Exception ignored) {
            return firstValue;
        }
    }

    private static JSONObject latestKitGate(JSONObject firstValue, JSONObject secondValue) {
        // A REQUIRED placeholder with no check id and no check time gives way to a second gate
        // that has a check id and a parsable checkedAt.
        if ("REQUIRED".equals(kitState(firstValue)) && firstValue.optString("checkId", "").isEmpty()
                && firstValue.optString("checkedAt", "").isEmpty()
                && !secondValue.optString("checkId", "").isEmpty()) {
            try {
                Instant.parse(secondValue.getString("checkedAt"));
                return secondValue;
            } catch (Exception ignored) { return firstValue; }
        }
        try {
            Instant first = Instant.parse(firstValue.getString("checkedAt"));
            Instant second = Instant.parse(secondValue.getString("checkedAt"));
            /* On a tie, prefer a failed check, then a quick check over a full one. */
            if (first.equals(second)) {
                if ("FAILED".equals(firstValue.optString("kitState", firstValue.optString("state")))) return firstValue;
                if ("FAILED".equals(secondValue.optString("kitState", secondValue.optString("state")))) return secondValue;
                if ("QUICK".equals(firstValue.optString("mode")) && "FULL".equals(secondValue.optString("mode"))) return firstValue;
                if ("QUICK".equals(secondValue.optString("mode")) && "FULL".equals(firstValue.optString("mode"))) return secondValue;
            }
            // Otherwise the later checkedAt wins, and on a tie not settled above the second gate
            // wins.
            return second.isBefore(first) ? firstValue : secondValue;
        } catch (Exception ignored) {
            return firstValue;
        }
    }

    /**
     * Ranks the gas-detector state: FAILED is 2, PENDING 1, anything else 0.
     */
    private static int gasSeverity(JSONObject gate) {
        JSONObject gas = gate == null ? null : gate.optJSONObject("gasDetector");
        String state = gas == null ? "" : gas.optString("state");
        return "FAILED".equals(state) ? 2 : "PENDING".equals(state) ? 1 : 0;
    }

    /**
     * The same object, including null on both sides, counts as the same record; otherwise five
     * fields are compared as strings, with a missing field read as empty.
     */
    private static boolean sameGasRecord(JSONObject first, JSONObject second) {
        if (first == second) return true;
        if (first == null || second == null) return false;
        for (String key : new String[]{"required", "state", "checkId", "checkedAt", "policyRevision"}) {
            if (!first.optString(key, "").equals(second.optString(key, ""))) return false;
        }
        return true;
    }
}
