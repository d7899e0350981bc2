/*
 * Checks server responses for the personal daily visit plan against the downloaded bootstrap, and
 * decides whether one update can be acknowledged now. validate checks a whole plan response,
 * canAcknowledge answers for one update, and validateReceipt checks the server's reply to a queued
 * acknowledgement against that command and its update. Every failed check throws the same
 * IllegalStateException, so callers handle a single error that asks for a refresh.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Validation for the personal daily visit plan and its acknowledgement receipts. */
final class NativeDayPlanVisitsPolicy {
    private NativeDayPlanVisitsPolicy() { }

    private static String text(JSONObject object, String name) {
        return NativeTeamPlansPolicy.text(object, name);
    }

    /**
     * Throws unless the bootstrap belongs to actorId and projectId, the date is valid, and the
     * response names the same user, tenant, project and date.
     */
    static void validate(JSONObject response, JSONObject bootstrap, String actorId, String projectId,
                         String date) {
        if (!NativeTeamPlansPolicy.ownsBootstrap(bootstrap, actorId, projectId)
                || !NativeTeamPlansPolicy.validDate(date) || response == null) {
            throw invalid();
        }
        JSONObject user = response.optJSONObject("user");
        JSONObject expectedUser = bootstrap.optJSONObject("user");
        JSONObject project = response.optJSONObject("project");
        if (!actorId.equals(text(user, "id"))
                || !text(expectedUser, "tenantId").equals(text(user, "tenantId"))
                || !projectId.equals(text(project, "id")) || !date.equals(text(response, "date"))) {
            throw invalid();
        }
        // Only parse success matters: generatedAt must be an ISO-8601 instant and the project
        // timezone must be a known zone id.
        try {
            Instant.parse(text(response, "generatedAt"));
            ZoneId.of(text(project, "timezone"));
        } catch (RuntimeException ignored) {
            throw invalid();
        }
        JSONArray updates = response.optJSONArray("updates");
        JSONArray personnel = response.optJSONArray("currentPersonnelIds");
        // Caps the response at 10000 updates and 200 current personnel ids.
        if (updates == null || personnel == null || updates.length() > 10000 || personnel.length() > 200) {
            throw invalid();
        }
        Set<String> personnelIds = new HashSet<>();
        Set<String> updateIds = new HashSet<>();
        Set<String> allocationIds = new HashSet<>();
        for (int i = 0; i < personnel.length(); i++) {
            String id = personnel.optString(i, "");
            // Each personnel id must be non-empty; a duplicate makes Set.add return false and
            // fails validation.
            if (id.isEmpty() || !personnelIds.add(id)) throw invalid();
        }
        for (int i = 0; i < updates.length(); i++) {
            JSONObject update = updates.optJSONObject(i);
            JSONObject person = update == null ? null : update.optJSONObject("person");
            JSONObject assignment = update == null ? null : update.optJSONObject("snapshot");
            String personId = text(person, "id");
            String allocationId = text(update, "allocationId");
            String kind = text(update, "kind");
            // The allocation key puts the allocation id's length first, so pairs cannot collide:
            // "a:b" with person "c" gives "3:a:b:c", while "a" with person "b:c" gives "1:a:b:c".
            // Both flags must be real booleans. An update that can be acknowledged must name
            // current personnel, must not be REMOVED and must be account-linked.
            if (update == null || personId.isEmpty() || allocationId.isEmpty() || text(update, "id").isEmpty()
                    || !updateIds.add(text(update, "id"))
                    || !allocationIds.add(allocationId.length() + ":" + allocationId + ":" + personId)
                    || text(person, "displayName").isEmpty()
                    || !text(update, "contentHash").matches("[a-f0-9]{64}")
                    || update.optInt("revision", 0) < 1
                    || !date.equals(text(update, "date")) || !date.equals(text(assignment, "date"))
                    || text(assignment, "assetId").isEmpty() || text(assignment, "assetCode").isEmpty()
                    || (!"TOWER".equals(text(assignment, "assetType")) && !"OSS".equals(text(assignment, "assetType")))
                    || (!"ASSIGNED".equals(kind) && !"UPDATED".equals(kind) && !"REMOVED".equals(kind))
                    || !(update.opt("canAcknowledge") instanceof Boolean)
                    || !(update.opt("accountLinked") instanceof Boolean)
                    || (update.optBoolean("canAcknowledge")
                    && (!personnelIds.contains(personId) || "REMOVED".equals(kind)
                    || !update.optBoolean("accountLinked")))) {
                throw invalid();
            }
            JSONArray acknowledgements = update.optJSONArray("acknowledgements");
            // The array is required but may be empty.
            if (acknowledgements == null) throw invalid();
            Set<String> acknowledgementIds = new HashSet<>();
            for (int j = 0; j < acknowledgements.length(); j++) {
                JSONObject item = acknowledgements.optJSONObject(j);
                // Acknowledgement ids need to be unique only within one update. Each needs an
                // actor name and a recordedAt instant.
                if (text(item, "id").isEmpty() || !acknowledgementIds.add(text(item, "id"))
                        || text(item, "actorName").isEmpty()) throw invalid();
                try {
                    Instant.parse(text(item, "recordedAt"));
                } catch (RuntimeException ignored) {
                    throw invalid();
                }
            }
        }
    }

    /** Whether the update can be acknowledged from this device right now. */
    static boolean canAcknowledge(JSONObject update, boolean offline) {
        // Unlike validate, missing flags default to false here. An update that already has any
        // acknowledgement cannot be acknowledged again, and offline always gives false.
        JSONArray acknowledgements = update == null ? null : update.optJSONArray("acknowledgements");
        return !offline && update != null && update.optBoolean("canAcknowledge", false)
                && update.optBoolean("accountLinked", false)
                && !"REMOVED".equals(text(update, "kind"))
                && acknowledgements != null && acknowledgements.length() == 0;
    }

    /**
     * The reply needs an event id, a boolean replayed flag, the same user and tenant, and the
     * update's person id as personnelId.
     */
    static void validateReceipt(JSONObject response, JSONObject queued, JSONObject update,
                                String actorId, String tenantId) {
        JSONObject user = response == null ? null : response.optJSONObject("user");
        JSONObject person = update == null ? null : update.optJSONObject("person");
        if (response == null || text(response, "eventId").isEmpty() || !(response.opt("replayed") instanceof Boolean)
                || !actorId.equals(text(user, "id")) || !tenantId.equals(text(user, "tenantId"))
                || !text(person, "id").equals(text(response, "personnelId"))) {
            throw invalid();
        }
        // Each field must be non-empty in the queued command and echoed unchanged, so an empty
        // queued value fails even when the response is empty too.
        for (String field : new String[]{"projectId", "updateId", "contentHash"}) {
            if (text(queued, field).isEmpty() || !text(queued, field).equals(text(response, field))) {
                throw invalid();
            }
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw invalid() and every
     * check shares one message.
     */
    private static IllegalStateException invalid() {
        return new IllegalStateException(
                "The personal visit plan does not match this account, project, day or revision. Refresh before confirming.");
    }
}
