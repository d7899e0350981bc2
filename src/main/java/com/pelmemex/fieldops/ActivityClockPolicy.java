package com.pelmemex.fieldops;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rules of the actual activity clock: personal scope, allowed actions and queued actions. */
final class ActivityClockPolicy {
    /**
     * The personal-scope tail of NativeActivityClockPolicy.matches, which has already checked the
     * id, version, state, project, location and shift. The clock must be the signed-in person's;
     * for personally scoped work it must also be that work's person and team.
     */
    static boolean matches(JSONObject work, JSONObject snapshot, String actor) {
        JSONObject scope = snapshot == null ? null : snapshot.optJSONObject("scope");
        JSONObject safety = work == null ? null : work.optJSONObject("toolCheck");
        JSONObject context = safety == null ? null : safety.optJSONObject("context");
        if (scope == null || actor == null || actor.isEmpty() || !actor.equals(ReportingPolicy.text(scope, "actorId"))) return false;
        return !"PERSONAL".equals(ReportingPolicy.text(context, "safetyScope"))
                || actor.equals(ReportingPolicy.text(context, "actorId"))
                && !ReportingPolicy.text(context, "personnelId").isEmpty()
                && ReportingPolicy.text(context, "personnelId").equals(ReportingPolicy.text(scope, "personnelId"))
                && ReportingPolicy.text(context, "teamId").equals(ReportingPolicy.text(scope, "teamId"));
    }

    /**
     * The confirmed state with this work's queued actions replayed in order; an action the state
     * does not permit is skipped. Without a snapshot the clock is NOT_LOADED.
     */
    static String projectedState(JSONObject snapshot, JSONArray queue, String workId) {
        if (snapshot == null) return "NOT_LOADED";
        String state = snapshot.optString("state");
        String path = "/api/task-reports/" + workId + "/activity";
        for (int i = 0; queue != null && i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            JSONObject body = item == null ? null : item.optJSONObject("body");
            if (body == null || !"POST".equals(item.optString("method")) || !path.equals(item.optString("path"))) continue;
            String action = body.optString("action");
            if (permits(state, action)) state = "START".equals(action) ? "WORKING" : "PAUSE".equals(action) ? "PAUSED" : "FINISHED";
        }
        return state;
    }

    /** START from IDLE or PAUSED (resume), PAUSE from WORKING, FINISH from WORKING or PAUSED. */
    static boolean permits(String state, String action) {
        return "START".equals(action) && ("IDLE".equals(state) || "PAUSED".equals(state))
                || "PAUSE".equals(action) && "WORKING".equals(state)
                || "FINISH".equals(action) && ("WORKING".equals(state) || "PAUSED".equals(state));
    }

    /** "" when valid, else the message for the reason field. Waiting needs a reason. */
    static String validatePause(String kind, String reason) {
        if (!Arrays.asList("WAITING", "TRANSFER", "BREAK").contains(kind)) return "Choose why work is paused.";
        if ("WAITING".equals(kind) && (reason == null || reason.trim().isEmpty())) return "Enter the reason for waiting.";
        return "";
    }
}
