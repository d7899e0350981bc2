package com.pelmemex.fieldops;

import android.content.Context;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adaptive form profiles kept per actor, project and form. Layout commands and learning signals go
 * through the sync queue to POST /api/field/adaptive-workflow; a layout command counts as pending
 * until the server received it.
 */
final class AdaptiveWorkflowStore {
    private static final String PATH = "/api/field/adaptive-workflow";
    private final SecurePrefs preferences;
    private final NativeStore store;

    AdaptiveWorkflowStore(Context context) {
        preferences = new SecurePrefs(context, "clearcurrent_native");
        store = new NativeStore(context);
    }

    private static String key(String actor, String project, String form) {
        return OfflineReferencePolicy.cacheKey("adaptive_workflow_v1", actor,
                new JSONArray().put(project).put(form).toString());
    }

    /** STANDARD gets the default order and no learned groups; other modes keep the base's. */
    private static JSONObject profile(String form, String mode, String reason, JSONObject base) {
        boolean standard = "STANDARD".equals(mode);
        try {
            return new JSONObject().put("mode", mode).put("reason", reason)
                    .put("groupOrder", standard ? new JSONArray(AdaptiveWorkflowPolicy.groups(form)) : base.optJSONArray("groupOrder"))
                    .put("attentionGroups", standard ? new JSONArray() : base.optJSONArray("attentionGroups"));
        } catch (JSONException invalid) {
            throw new IllegalStateException(invalid);
        }
    }

    /** The draft's own profile, else the cached live one, else the standard layout. */
    JSONObject frozen(String actor, String project, String form, JSONObject draftProfile) {
        if (draftProfile != null) return draftProfile;
        try {
            return new JSONObject(preferences.getString(key(actor, project, form), ""));
        } catch (Exception absentOrUnreadable) {
            return profile(form, "STANDARD", "Standard order.", null);
        }
    }

    /** A pending local choice is kept until the server has received it. */
    void cache(String actor, String project, String form, JSONObject profile) {
        if (profile != null && !hasPending(actor, project, form)) {
            preferences.putStringDurable(key(actor, project, form), profile.toString());
        }
    }

    boolean hasPending(String actor, String project, String form) {
        JSONArray queue = store.readQueue();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            JSONObject body = item == null ? null : item.optJSONObject("body");
            if (body != null && PATH.equals(item.optString("path"))
                    && !"OBSERVE".equals(body.optString("action"))
                    && project.equals(body.optString("projectId")) && form.equals(body.optString("form"))) {
                return true;
            }
        }
        return false;
    }

    JSONObject control(String actor, String project, String form, JSONObject profile, String action) throws Exception {
        if (hasPending(actor, project, form)) {
            throw new IllegalStateException("A layout preference is already waiting to sync. Review it first.");
        }
        return controlAfterRefresh(actor, project, form, profile, action, null);
    }

    /** Applies the action to the fresh server profile when there is one; a pending command stays queued. */
    JSONObject controlAfterRefresh(String actor, String project, String form, JSONObject profile,
                                   String action, JSONObject fresh) throws Exception {
        JSONObject next = "RESET".equals(action)
                ? profile(form, "STANDARD", "Standard order chosen on this device; learning reset.", null)
                : profile(form, "ADAPTIVE", "Automatic layout chosen on this device.", fresh == null ? profile : fresh);
        store.enqueueOwnedJson("POST", PATH, new JSONObject().put("action", action)
                .put("projectId", project).put("form", form), actor);
        preferences.putStringDurable(key(actor, project, form), next.toString());
        return next;
    }

    /** Queues one learning signal: the outcome and the groups still missing in that draft. */
    void observe(String actor, String project, String form, String draftId, String reportDate, String shiftId,
                 JSONObject profile, String outcome, List<String> missingGroups) throws Exception {
        store.enqueueOwnedJson("POST", PATH, new JSONObject().put("action", "OBSERVE")
                .put("projectId", project).put("form", form).put("draftId", draftId)
                .put("reportDate", reportDate).put("shiftId", shiftId)
                .put("mode", profile == null ? "STANDARD" : profile.optString("mode", "STANDARD"))
                .put("outcome", outcome).put("missingGroups", new JSONArray(missingGroups)), actor);
    }
}
