/*
 * Decides whether a job's checklist steps are complete and whether a step may be opened, using job
 * JSON that holds template sections and saved responses. issues lists every reason a step's
 * response is not yet acceptable: confirmation status, required fields, measurement limits, a Pass
 * result, evidence photo counts and conditional rules. complete is that list being empty. visible
 * walks the steps in section, then step, position order and gates a step on the earlier ones.
 * Evidence counts add pending per-rule counts to confirmed ones, so photos not yet synced already
 * satisfy the gates.
 */
package com.pelmemex.fieldops;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stable-ID gates for a locally downloaded step sequence. */
final class NativeStepGatePolicy {
    private NativeStepGatePolicy() {}

    /**
     * Returns false for an id-less or unknown target. Earlier steps gate the target only when
     * downloadedAllSteps is true; with a partial download every found step is visible. Example:
     * with steps A, B, C all downloaded and A incomplete, A is visible while B and C are not.
     */
    static boolean visible(JSONObject job, JSONObject target) {
        if (job == null || target == null) return false;
        String targetId = target.optString("id", "");
        if (targetId.isEmpty()) return false;
        boolean priorComplete = true;
        for (JSONObject step : orderedSteps(job)) {
            if (targetId.equals(step.optString("id"))) return priorComplete;
            if (job.optBoolean("downloadedAllSteps", false) && !complete(job, step)) priorComplete = false;
        }
        return false;
    }

    /**
     * A null step gives an empty id, and issues reports it as not downloaded.
     */
    static boolean complete(JSONObject job, JSONObject step) {
        return issues(step, response(job, step == null ? "" : step.optString("id"))).isEmpty();
    }

    /**
     * Returns the first response whose stepId matches; a later duplicate is never seen.
     */
    static JSONObject response(JSONObject job, String stepId) {
        JSONArray responses = job == null ? null : job.optJSONArray("responses");
        if (responses != null) for (int i = 0; i < responses.length(); i++) {
            JSONObject item = responses.optJSONObject(i);
            if (item != null && stepId.equals(item.optString("stepId"))) return item;
        }
        return null;
    }

    /**
     * Only a COMPLETED response is labelled as saved, and a pending flag or pending evidence
     * switches it to the pending-sync label.
     */
    static String responseLabel(JSONObject response) {
        if (response == null || !"COMPLETED".equals(response.optString("status"))) return "Open";
        return pending(response) ? "Confirmed locally · pending sync" : "Saved confirmation";
    }

    /**
     * Gathers every failed check instead of stopping at the first. object() supplies empty objects
     * for a missing response, value, fields or measurements, so a null response still runs every
     * check.
     */
    static List<String> issues(JSONObject step, JSONObject response) {
        List<String> out = new ArrayList<>();
        if (step == null) {
            out.add("This step is not downloaded.");
            return out;
        }
        if (response == null || !"COMPLETED".equals(response.optString("status"))) out.add("Confirm this step before continuing.");
        JSONObject value = object(response, "value");
        JSONObject fields = object(value, "fields");
        JSONObject measurements = object(value, "measurements");
        JSONArray fieldDefinitions = step.optJSONArray("fieldDefinitions");
        if (fieldDefinitions != null) for (int i = 0; i < fieldDefinitions.length(); i++) {
            JSONObject field = fieldDefinitions.optJSONObject(i);
            if (field != null && field.optBoolean("required")) {
                String key = field.optString("key", "");
                // A required field with no key can never be answered, so it is always reported.
                if (key.isEmpty() || !present(fields.opt(key))) out.add(field.optString("label", key) + " must be answered.");
            }
        }
        JSONArray measurementDefinitions = step.optJSONArray("measurements");
        if (measurementDefinitions != null) for (int i = 0; i < measurementDefinitions.length(); i++) {
            JSONObject definition = measurementDefinitions.optJSONObject(i);
            if (definition == null) continue;
            String name = definition.optString("name", "Measurement");
            // Measurements are read by definition name; a missing, blank, boolean or non-finite
            // value is reported as invalid and skips the range checks.
            Double actual = number(measurements.opt(name));
            if (actual == null) out.add(name + " must be a valid number.");
            else {
                Double min = number(definition.opt("minimum"));
                Double max = number(definition.opt("maximum"));
                Double target = number(definition.opt("target"));
                Double tolerance = number(definition.opt("tolerance"));
                if (min != null && actual < min) out.add(name + " is below the permitted minimum.");
                if (max != null && actual > max) out.add(name + " is above the permitted maximum.");
                // Example: target 10 and tolerance 0.5 with actual 10.6 differ by 0.6 and are
                // reported, while 10.5 passes. Minimum, maximum and tolerance are checked
                // independently, so one value can add several messages.
                if (target != null && tolerance != null && Math.abs(actual - target) > tolerance) out.add(name + " is outside the permitted tolerance.");
            }
        }
        // The criteria must be exactly "PASS", including case.
        if (!"PASS".equals(value.optString("criteria"))) out.add("Confirm the result as Pass before continuing.");
        JSONArray requirements = step.optJSONArray("evidence");
        if (requirements != null) for (int i = 0; i < requirements.length(); i++) {
            JSONObject requirement = requirements.optJSONObject(i);
            if (requirement == null || !requirement.optBoolean("required")) continue;
            String id = requirement.optString("id", "");
            // A minCount of 0 or below still requires one photo. Example: minCount 3 with 1
            // confirmed and 1 pending photo fails, while 2 confirmed and 1 pending passes.
            int minimum = Math.max(1, requirement.optInt("minCount", 1));
            if (id.isEmpty() || evidenceForRule(response, id) < minimum) {
                out.add(requirement.optString("label", "Evidence") + ": " + minimum + " photo(s) required.");
            }
        }
        conditionalIssues(step, response, value, fields, measurements, out);
        return out;
    }

    /**
     * Any positive pending count across all rules counts, because a null rule id makes countByRule
     * match every row.
     */
    private static boolean pending(JSONObject response) {
        if (response == null) return false;
        return response.optBoolean("pendingSync")
            || countByRule(response.optJSONArray("pendingEvidenceByRule"), null) > 0;
    }

    private static int evidenceForRule(JSONObject response, String ruleId) {
        return countByRule(response == null ? null : response.optJSONArray("evidenceByRule"), ruleId)
            + countByRule(response == null ? null : response.optJSONArray("pendingEvidenceByRule"), ruleId);
    }

    /**
     * Negative counts add nothing, and the sum is kept in a long and capped at Integer.MAX_VALUE,
     * so large rows cannot wrap to a negative total.
     */
    private static int countByRule(JSONArray rows, String ruleId) {
        long total = 0;
        if (rows == null) return 0;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && (ruleId == null || ruleId.equals(row.optString("ruleId")))) {
                total += Math.max(0, row.optInt("count", 0));
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Uses the overall evidenceCount rather than the confirmed per-rule counts, plus every pending
     * per-rule count.
     */
    static int totalEvidence(JSONObject response) {
        if (response == null) return 0;
        long total = Math.max(0, response.optInt("evidenceCount", 0))
            + countByRule(response.optJSONArray("pendingEvidenceByRule"), null);
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * A rule is skipped when it lacks when, require, id or label, or names an operator other than
     * EXISTS, IN, EQUALS or NOT_EQUALS. The condition reads only the fields map.
     */
    private static void conditionalIssues(
        JSONObject step, JSONObject response, JSONObject value, JSONObject fields,
        JSONObject measurements, List<String> out) {
        JSONArray rules = object(step, "config").optJSONArray("conditionalRules");
        if (rules == null) return;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            JSONObject condition = rule.optJSONObject("when");
            JSONObject require = rule.optJSONObject("require");
            if (condition == null || require == null || !rule.has("id") || !rule.has("label")) continue;
            String operator = condition.optString("operator", "");
            if (!operator.equals("EXISTS") && !operator.equals("IN")
                && !operator.equals("EQUALS") && !operator.equals("NOT_EQUALS")) continue;
            Object actual = fields.opt(condition.optString("fieldKey", ""));
            if (!matches(actual, condition.opt("value"), operator)) {
                // An unmatched rule adds a message only when it is marked blocking and the field
                // has an answer, so an empty field never blocks.
                if (rule.optBoolean("blockWhenNotMatched") && present(actual)) {
                    out.add(rule.optString("mismatchMessage",
                        rule.optString("label") + ": this answer blocks progression."));
                }
                continue;
            }
            String label = rule.optString("label", "Conditional requirement");
            JSONArray requiredFields = require.optJSONArray("fieldKeys");
            if (requiredFields != null) for (int j = 0; j < requiredFields.length(); j++) {
                String key = requiredFields.optString(j, "");
                if (!key.isEmpty() && !present(fields.opt(key))) out.add(label + ": " + key + " is required.");
            }
            JSONArray requiredMeasurements = require.optJSONArray("measurementNames");
            if (requiredMeasurements != null) for (int j = 0; j < requiredMeasurements.length(); j++) {
                String name = requiredMeasurements.optString(j, "");
                // Required measurements are checked here for presence only; their numeric checks
                // come from the step's measurement definitions.
                if (!name.isEmpty() && !present(measurements.opt(name))) out.add(label + ": " + name + " is required.");
            }
            // The minimum is compared with all evidence on the step, not evidence for one rule; a
            // negative minimum acts as 0.
            if (totalEvidence(response) < Math.max(0, require.optInt("minimumPhotoCount", 0))) {
                out.add(label + ": more photos are required.");
            }
            if (require.optBoolean("comment") && !present(value.opt("comment"))) out.add(label + ": a comment is required.");
        }
    }

    /**
     * IN needs an array of options and matches when any option is the same as the answer.
     * NOT_EQUALS is the negation of EQUALS, so with no expected value any present answer matches
     * NOT_EQUALS.
     */
    private static boolean matches(Object actual, Object expected, String operator) {
        if (operator.equals("EXISTS")) return present(actual);
        if (operator.equals("IN")) {
            if (!(expected instanceof JSONArray)) return false;
            JSONArray options = (JSONArray) expected;
            for (int i = 0; i < options.length(); i++) if (same(actual, options.opt(i))) return true;
            return false;
        }
        boolean equal = same(actual, expected);
        return operator.equals("EQUALS") ? equal : !equal;
    }

    /**
     * JSON null and Java null equal only each other. Strings compare trimmed and
     * case-insensitively, so " Yes" equals "yes", and numbers compare as doubles, so 5 equals 5.0.
     * A string never equals a number, so "5" differs from 5.
     */
    private static boolean same(Object left, Object right) {
        if (left == JSONObject.NULL) left = null;
        if (right == JSONObject.NULL) right = null;
        if (left == null || right == null) return left == right;
        if (left instanceof JSONArray && right instanceof JSONArray) {
            JSONArray a = (JSONArray) left, b = (JSONArray) right;
            if (a.length() != b.length()) return false;
            for (int i = 0; i < a.length(); i++) if (!same(a.opt(i), b.opt(i))) return false;
            return true;
        }
        if (left instanceof String && right instanceof String) {
            return ((String) left).trim().toLowerCase(java.util.Locale.ROOT)
                .equals(((String) right).trim().toLowerCase(java.util.Locale.ROOT));
        }
        if (left instanceof Number && right instanceof Number) return ((Number) left).doubleValue() == ((Number) right).doubleValue();
        return left.equals(right);
    }

    /**
     * Empty arrays and objects count as present; only null, JSON null and blank strings do not.
     */
    private static boolean present(Object value) {
        return value != null && value != JSONObject.NULL
            && (!(value instanceof String) || !((String) value).trim().isEmpty());
    }

    /**
     * Parses the text form, so numeric strings such as "12.5" are accepted. Booleans are rejected,
     * and NaN or infinite results return null.
     */
    private static Double number(Object value) {
        if (!present(value) || value instanceof Boolean) return null;
        try {
            double parsed = Double.parseDouble(String.valueOf(value));
            return Double.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException error) { return null; }
    }

    /**
     * Never returns null, which lets callers chain optString and optJSONArray on absent parts.
     */
    private static JSONObject object(JSONObject parent, String name) {
        JSONObject result = parent == null ? null : parent.optJSONObject(name);
        return result == null ? new JSONObject() : result;
    }

    /**
     * Sections and steps are sorted by position, with a missing position as 0; Collections.sort is
     * stable, so ties keep their array order.
     */
    private static List<JSONObject> orderedSteps(JSONObject job) {
        List<JSONObject> all = new ArrayList<>();
        List<JSONObject> sections = records(object(job, "template").optJSONArray("sections"));
        Collections.sort(sections, Comparator.comparingInt(s -> s.optInt("position", 0)));
        for (JSONObject section : sections) {
            List<JSONObject> steps = records(section.optJSONArray("steps"));
            Collections.sort(steps, Comparator.comparingInt(s -> s.optInt("position", 0)));
            all.addAll(steps);
        }
        return all;
    }

    /**
     * Non-object entries are dropped, so callers only ever see JSONObjects.
     */
    private static List<JSONObject> records(JSONArray rows) {
        List<JSONObject> out = new ArrayList<>();
        if (rows != null) for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i) != null) out.add(rows.optJSONObject(i));
        return out;
    }
}
