/*
 * Classifies assignment JSON for the work list: whether it may still be edited, whether it counts
 * as done, which text label it shows and whether local answers or photos still wait to sync. done
 * and label depend on fullCompletion, which trusts a server gate when it reports completion with
 * nothing pending and otherwise checks every template step through NativeStepGatePolicy. selected
 * splits an assignment array into completed and open lists using done, and all methods treat
 * missing fields as absent rather than failing.
 */
package com.pelmemex.fieldops;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeWorkListPolicy {
    private NativeWorkListPolicy() {}

    /**
     * A null assignment is read-only. An explicit canExecute of false locks it, but a missing
     * canExecute does not. A non-empty submittedAt locks it unless the status is REJECTED or
     * RETURNED, so returned work with a submission time stays editable when no other clause
     * applies.
     */
    static boolean readOnly(JSONObject assignment) {
        return assignment == null
                || (assignment.has("canExecute")
                && !assignment.optBoolean("canExecute"))
                || submittedState(assignment)
                || fact(assignment, "approvedAt")
                || fact(assignment, "lockedAt")
                || (fact(assignment, "submittedAt")
                && !"REJECTED".equals(assignment.optString("status"))
                && !"RETURNED".equals(assignment.optString("status")));
    }

    /**
     * True only when the field exists, is not JSON null and its text form is non-empty; numbers
     * count because optString converts them.
     */
    private static boolean fact(JSONObject assignment, String fieldName) {
        return assignment.has(fieldName)
                && !assignment.isNull(fieldName)
                && !assignment.optString(fieldName, "").isEmpty();
    }

    /**
     * Submitted or finished statuses count as done only when completion is proven and nothing
     * waits to sync; every other status, including unknown ones, is open.
     */
    static boolean done(JSONObject assignment) {
        if (assignment == null) return false;
        switch (assignment.optString("status", "")) {
            case "AWAITING_SUPERVISOR_REVIEW":
            case "AWAITING_QA_APPROVAL":
            case "AWAITING_CLIENT_ACCEPTANCE":
            case "COMPLETE":
            case "APPROVED":
                return fullCompletion(assignment)
                        && !pending(assignment);
            case "EVIDENCE_INCOMPLETE":
            case "MEASUREMENT_FAILED":
            case "RETURNED":
            case "REJECTED":
            case "BLOCKED":
            default:
                return false;
        }
    }

    /**
     * With true returns the done assignments, with false the rest; entries that are not objects
     * appear in neither list.
     */
    static JSONArray selected(JSONArray assignments, boolean requestedCompleted) {
        JSONArray result = new JSONArray();
        if (assignments == null) return result;
        for (int i = 0; i < assignments.length(); i++) {
            JSONObject assignment = assignments.optJSONObject(i);
            if (assignment != null && done(assignment) == requestedCompleted)
                result.put(assignment);
        }
        return result;
    }

    /**
     * Checks the server gate first; otherwise requires downloadedAllSteps true, at least one step
     * and, if a gate exists, a totalSteps equal to the local step count.
     */
    static boolean fullCompletion(JSONObject assignment) {
        if (assignment == null) return false;
        JSONObject gate = assignment.optJSONObject("gate");
        if (gate != null && gate.optBoolean("complete") && !pending(assignment))
            return true;
        if (!assignment.optBoolean("downloadedAllSteps")) return false;
        List<JSONObject> steps = steps(assignment);
        // For example, a gate with totalSteps 5 but 4 downloaded steps returns false, since local
        // completion cannot be proven.
        if (steps.isEmpty() || (gate != null
                && gate.optInt("totalSteps", steps.size()) != steps.size()))
            return false;
        for (JSONObject step : steps)
            if (!NativeStepGatePolicy.complete(assignment, step)) return false;
        // A gate that exists but is not complete still fails when the status is already a
        // submitted one, even if every local step passes.
        return gate == null || gate.optBoolean("complete")
                || !submittedState(assignment);
    }

    private static boolean submittedState(JSONObject assignment) {
        String state = assignment.optString("status", "");
        return state.equals("AWAITING_SUPERVISOR_REVIEW")
                || state.equals("AWAITING_QA_APPROVAL")
                || state.equals("AWAITING_CLIENT_ACCEPTANCE")
                || state.equals("APPROVED")
                || state.equals("COMPLETE");
    }

    /**
     * Explicit statuses get fixed text; only an unknown or empty status falls back to local
     * completion, and a pending-sync suffix is added to any label.
     */
    static String label(JSONObject assignment) {
        String state = assignment == null ? "" : assignment.optString("status", "");
        String label;
        switch (state) {
            case "BLOCKED":
            case "EVIDENCE_INCOMPLETE":
            case "MEASUREMENT_FAILED":
                label = "Open · checks still required";
                break;
            case "AWAITING_SUPERVISOR_REVIEW":
                label = "Submitted · waiting for supervisor review";
                break;
            case "AWAITING_QA_APPROVAL":
                label = "Submitted · waiting for QA review";
                break;
            case "AWAITING_CLIENT_ACCEPTANCE":
                label = "Submitted · waiting for client review";
                break;
            case "APPROVED":
                label = "Approved by server";
                break;
            case "COMPLETE":
                label = "Completed · server record";
                break;
            case "REJECTED":
            case "RETURNED":
                label = "Returned / rejected · action required";
                break;
            default:
                label = fullCompletion(assignment)
                        ? "Ready to send · final submission requires connection"
                        : "Open · work in progress";
        }
        if (pending(assignment)) return label + " · answers/photos waiting to sync";
        return label;
    }

    /**
     * True when any response is flagged pendingSync or any of its pendingEvidenceByRule entries
     * has a count above 0.
     */
    static boolean pending(JSONObject assignment) {
        JSONArray responses = assignment == null ? null
                : assignment.optJSONArray("responses");
        if (responses == null) return false;
        for (int i = 0; i < responses.length(); i++) {
            JSONObject response = responses.optJSONObject(i);
            if (response == null) continue;
            if (response.optBoolean("pendingSync")) return true;
            JSONArray pending = response.optJSONArray("pendingEvidenceByRule");
            if (pending == null) continue;
            for (int j = 0; j < pending.length(); j++) {
                JSONObject rule = pending.optJSONObject(j);
                if (rule != null && rule.optInt("count", 0) > 0) return true;
            }
        }
        return false;
    }

    /**
     * Flattens template.sections[].steps[] in order, skipping entries that are not objects;
     * missing template or sections give an empty list.
     */
    private static List<JSONObject> steps(JSONObject assignment) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject template = assignment.optJSONObject("template");
        JSONArray sections = template == null ? null : template.optJSONArray("sections");
        if (sections == null) return result;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray source = section == null ? null : section.optJSONArray("steps");
            if (source == null) continue;
            for (int j = 0; j < source.length(); j++)
                if (source.optJSONObject(j) != null)
                    result.add(source.optJSONObject(j));
        }
        return result;
    }
}
