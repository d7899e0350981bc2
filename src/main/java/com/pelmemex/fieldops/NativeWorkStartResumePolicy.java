/*
 * Decides whether a saved start or resume state still applies to what the screen now shows.
 * current compares the saved actor, counters and selection with the live ones. accepts compares a
 * saved preview with a freshly synced one, relying on ToolCheckPolicy for readiness and
 * time-window checks and on ReportingPolicy.text for field values, and applies stricter rules when
 * the saved preview needs a kit.
 */
package com.pelmemex.fieldops;

import java.time.Instant;

import org.json.JSONObject;

final class NativeWorkStartResumePolicy {
    /**
     * A saved actor or selection that is null or empty is never current, so an empty saved state
     * cannot match an empty current one.
     */
    static boolean current(
            String savedActor,
            String currentActor,
            int savedPageGeneration,
            int currentPageGeneration,
            int savedRequest,
            int currentRequest,
            String savedSelection,
            String currentSelection) {
        // The page generation and request counters must match exactly, so any later page load or
        // request makes the saved state stale.
        return savedActor != null
                && !savedActor.isEmpty()
                && savedActor.equals(currentActor)
                && savedPageGeneration == currentPageGeneration
                && savedRequest == currentRequest
                && savedSelection != null
                && !savedSelection.isEmpty()
                && savedSelection.equals(currentSelection);
    }

    /**
     * Returns false unless the current preview is allowed at syncedAt and both previews have a
     * context with the same readiness.
     */
    static boolean accepts(
            JSONObject savedPreview,
            JSONObject currentPreview,
            String requestedShiftId,
            Instant syncedAt) {
        if (savedPreview == null
                || currentPreview == null
                || !ToolCheckPolicy.allows(currentPreview, syncedAt)) return false;
        JSONObject savedContext = savedPreview.optJSONObject("context");
        JSONObject currentContext = currentPreview.optJSONObject("context");
        if (savedContext == null || currentContext == null) return false;
        if (!ToolCheckPolicy.sameReadiness(savedContext, currentContext)) return false;
        // kitRequired wins when present; only when it is absent is required used, and with neither
        // the kit is treated as required.
        if (savedPreview.optBoolean("kitRequired",
                savedPreview.optBoolean("required", true))) {
            for (String field : new String[] {"projectId", "teamId", "locationId"}) {
                String value = ReportingPolicy.text(savedContext, field);
                // These three must be non-empty as well as equal; the next three may be empty, and
                // empty matches empty.
                if (value.isEmpty()
                        || !value.equals(ReportingPolicy.text(currentContext, field)))
                    return false;
            }
            for (String field : new String[] {"actorId", "personnelId", "safetyScope"}) {
                if (!ReportingPolicy.text(savedContext, field)
                        .equals(ReportingPolicy.text(currentContext, field)))
                    return false;
            }
            String expectedShift = ReportingPolicy.text(savedContext, "shiftId");
            String startsAt = ReportingPolicy.text(savedContext, "startsAt");
            String endsAt = ReportingPolicy.text(savedContext, "endsAt");
            // A saved shift only has to match when one was saved; an empty saved shiftId skips
            // this check.
            if (!expectedShift.isEmpty()
                    && !expectedShift.equals(ReportingPolicy.text(currentContext, "shiftId")))
                return false;
            // A window with only one end saved fails; a full saved window must match the current
            // one.
            if (startsAt.isEmpty() != endsAt.isEmpty()
                    || (!startsAt.isEmpty()
                    && !ToolCheckPolicy.sameWindow(savedContext, currentContext)))
                return false;
            JSONObject savedTemplate = savedPreview.optJSONObject("template");
            JSONObject currentTemplate = currentPreview.optJSONObject("template");
            // A saved template version, when present, must still be the current template's
            // version; a missing current template fails.
            if (savedTemplate != null
                    && !ReportingPolicy.text(savedTemplate, "versionId").isEmpty()
                    && (currentTemplate == null
                    || !ReportingPolicy.text(savedTemplate, "versionId")
                    .equals(ReportingPolicy.text(currentTemplate, "versionId"))))
                return false;
            // The requested shift must be non-empty and be the shift of the current context.
            return requestedShiftId != null
                    && !requestedShiftId.isEmpty()
                    && requestedShiftId.equals(
                    currentContext.optString("shiftId", ""));
        }
        // A saved state without a kit cannot resume a preview that now needs one.
        if (currentPreview.optBoolean("kitRequired",
                currentPreview.optBoolean("required", true))) return false;
        for (String field : new String[] {
                "projectId", "teamId", "actorId", "personnelId", "locationId",
                "shiftId", "safetyScope"
        })
            if (!ReportingPolicy.text(savedContext, field)
                    .equals(ReportingPolicy.text(currentContext, field)))
                return false;
        String startsAt = ReportingPolicy.text(savedContext, "startsAt");
        String endsAt = ReportingPolicy.text(savedContext, "endsAt");
        // If no window was saved, the current context must have none either; otherwise the windows
        // must match.
        boolean sameWindow = startsAt.isEmpty() && endsAt.isEmpty()
                ? ReportingPolicy.text(currentContext, "startsAt").isEmpty()
                && ReportingPolicy.text(currentContext, "endsAt").isEmpty()
                : ToolCheckPolicy.sameWindow(savedContext, currentContext);
        // A null requested shift is treated as empty, so it only matches a current context whose
        // shiftId text is empty.
        return !ReportingPolicy.text(savedContext, "projectId").isEmpty()
                && sameWindow
                && (requestedShiftId == null ? "" : requestedShiftId)
                .equals(ReportingPolicy.text(currentContext, "shiftId"));
    }
}
