/*
 * Helps apply a server's vessel receipt. receiptMatches checks that a response belongs to the
 * current actor, project and draft. withReceipt merges the returned vessel into a vessel list and
 * rejects a vessel that lacks an id or a name.
 */
package com.pelmemex.fieldops;

import org.json.JSONArray;
import org.json.JSONObject;

final class DprVesselChoices {
    private DprVesselChoices() {}

    /**
     * Every condition must hold. A null or empty request project or draft id never matches, even
     * against an equal current value.
     */
    static boolean receiptMatches(String requestActor, String authenticatedActor, String requestProject,
            String currentProject, String requestDraftId, String currentDraftId, boolean hasSession) {
        // The actor check is handed to ReportingPolicy.identityMatches, together with whether a
        // session exists.
        return ReportingPolicy.identityMatches(requestActor, authenticatedActor, hasSession)
                && requestProject != null && !requestProject.isEmpty() && requestProject.equals(currentProject)
                && requestDraftId != null && !requestDraftId.isEmpty()
                && requestDraftId.equals(currentDraftId);
    }

    /**
     * Returns a new array that holds copies, made by parsing each object's text again, so changing
     * the result leaves current and vessel untouched. Entries that are not objects are dropped.
     * For example, [A, V, B, V] with V's id gives [A, V', B], and an id that is not present is
     * appended at the end.
     */
    static JSONArray withReceipt(JSONArray current, JSONObject vessel) throws Exception {
        String vesselId = ReportingPolicy.text(vessel, "id");
        String vesselName = ReportingPolicy.text(vessel, "name");
        if (vesselId.isEmpty() || vesselName.isEmpty()) {
            throw new IllegalArgumentException("The server did not return a valid project vessel.");
        }
        JSONArray merged = new JSONArray();
        boolean replaced = false;
        for (int index = 0; current != null && index < current.length(); index++) {
            JSONObject item = current.optJSONObject(index);
            if (item == null) continue;
            if (vesselId.equals(ReportingPolicy.text(item, "id"))) {
                // The first entry with the same id is replaced in place, and later entries with
                // that id are dropped.
                if (!replaced) merged.put(new JSONObject(vessel.toString()));
                replaced = true;
            } else {
                merged.put(new JSONObject(item.toString()));
            }
        }
        if (!replaced) merged.put(new JSONObject(vessel.toString()));
        return merged;
    }
}
