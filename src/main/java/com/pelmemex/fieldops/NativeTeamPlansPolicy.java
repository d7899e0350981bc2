/*
 * Checks team plan data for one account, project and day before it is shown or confirmed, and ties
 * confirmation retries to one client id. project and ownsBootstrap resolve the cached bootstrap;
 * day and cacheKey turn an instant into the project's local day and a storage key; validate
 * compares a server plan response with that bootstrap field by field and throws on the first
 * mismatch. peopleForTeam, canAcknowledge and awaitingReceipt read checked data for display, while
 * ReceiptAttempt and validateReceipt bracket one acknowledgement request.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Offline and server-boundary rules for plan confirmation. Unverified or
 * conflicting input fails closed.
 */
final class NativeTeamPlansPolicy {
    private NativeTeamPlansPolicy() {}

    static String text(JSONObject value, String name) {
        return ReportingPolicy.text(value, name);
    }

    /**
     * Linear search of the bootstrap's projects by id; returns null when the bootstrap, the array
     * or a matching entry is absent.
     */
    static JSONObject project(JSONObject bootstrap, String projectId) {
        JSONArray projects = bootstrap == null ? null : bootstrap.optJSONArray("projects");
        if (projects != null) {
            for (int index = 0; index < projects.length(); index += 1) {
                JSONObject project = projects.optJSONObject(index);
                if (project != null && projectId.equals(text(project, "id"))) return project;
            }
        }
        return null;
    }

    /**
     * True only when the actor is the bootstrap user, that user has a tenant, and the project is
     * listed in the same bootstrap.
     */
    static boolean ownsBootstrap(JSONObject bootstrap, String actor, String projectId) {
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        return actor != null && !actor.isEmpty()
                && projectId != null && !projectId.isEmpty()
                && actor.equals(text(user, "id"))
                && !text(user, "tenantId").isEmpty()
                && project(bootstrap, projectId) != null;
    }

    /**
     * Example: an instant at 23:30 UTC falls on the next calendar day for a project whose zone is
     * two hours ahead. An unparseable timezone falls back to UTC instead of failing.
     */
    static String day(JSONObject bootstrap, String projectId, Instant moment) {
        JSONObject project = project(bootstrap, projectId);
        try {
            return moment.atZone(ZoneId.of(MarinePolicy.value(project, "timezone", "UTC")))
                    .toLocalDate().toString();
        } catch (Exception malformedZone) {
            return moment.atZone(ZoneId.of("UTC")).toLocalDate().toString();
        }
    }

    /**
     * Prefixing the project id with its length keeps keys unambiguous: project "a:b" gives
     * "3:a:b:" followed by the day, which no other project and day pair produces. Returns null for
     * an invalid day or an empty project.
     */
    static String cacheKey(String actor, String projectId, String day) {
        if (!validDate(day) || projectId == null || projectId.isEmpty()) return null;
        return OfflineReferencePolicy.cacheKey("team_plans_v1", actor,
                projectId.length() + ":" + projectId + ":" + day);
    }

    /**
     * The regex fixes the shape, and the round trip through LocalDate rejects impossible days such
     * as month 13 as well as values that would not print back identically.
     */
    static boolean validDate(String value) {
        if (value == null || !value.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try { return LocalDate.parse(value).toString().equals(value); }
        catch (Exception invalidDate) { return false; }
    }

    /**
     * Compares dates as strings, which works because valid yyyy-MM-dd values sort lexically. A
     * plan without plannedFinish covers only its start day; otherwise it covers start through
     * finish inclusive, and a finish before the start covers no day.
     */
    private static boolean includesDay(JSONObject plan, String day) {
        String start = text(plan, "plannedStart");
        String finish = text(plan, "plannedFinish");
        return validDate(start) && (finish.isEmpty()
                || (validDate(finish) && finish.compareTo(start) >= 0))
                && start.compareTo(day) <= 0
                && (finish.isEmpty() ? start.equals(day) : finish.compareTo(day) >= 0);
    }

    /**
     * Every failure throws the same invalid() error, so any mismatch means refresh rather than
     * partial display. The bootstrap and day are checked first, then the response header, then
     * each update, plan and person.
     */
    static void validate(JSONObject response, JSONObject bootstrap, String actor,
                         String projectId, String day) {
        if (!ownsBootstrap(bootstrap, actor, projectId) || !validDate(day) || response == null) {
            throw invalid();
        }
        JSONObject user = response.optJSONObject("user");
        JSONObject bootstrapUser = bootstrap.optJSONObject("user");
        JSONObject project = response.optJSONObject("project");
        if (!actor.equals(text(user, "id"))
                || !text(bootstrapUser, "tenantId").equals(text(user, "tenantId"))
                || !projectId.equals(text(project, "id"))
                || !day.equals(text(response, "date"))
                || !(response.opt("canPublish") instanceof Boolean)) throw invalid();
        try {
            // generatedAt must be an instant and the project timezone must resolve.
            Instant.parse(text(response, "generatedAt"));
            ZoneId.of(text(project, "timezone"));
        } catch (Exception malformedInstantOrZone) {
            throw invalid();
        }
        JSONArray updates = response.optJSONArray("updates");
        JSONArray plans = response.optJSONArray("plans");
        JSONArray personnel = response.optJSONArray("currentPersonnel");
        // The size caps bound the work of the loops that follow.
        if (updates == null || plans == null || personnel == null
                || updates.length() > 10_000 || plans.length() > 10_000
                || personnel.length() > 10_000) throw invalid();
        HashSet<String> updateIds = new HashSet<>();
        HashSet<String> plannedKeys = new HashSet<>();
        for (int index = 0; index < updates.length(); index += 1) {
            JSONObject update = updates.optJSONObject(index);
            JSONObject team = update == null ? null : update.optJSONObject("team");
            JSONObject snapshot = update == null ? null : update.optJSONObject("snapshot");
            String id = text(update, "id");
            String teamId = text(team, "id");
            String item = text(update, "planningItemId");
            String kind = text(update, "kind");
            // Rejects a repeated update id or item and team pair, a hash that is not 64 lowercase
            // hex digits, a revision below 1, an unknown kind, or a snapshot that does not cover
            // both its scheduled day and the requested day. Only REMOVED updates may name a team
            // other than their snapshot's.
            if (id.isEmpty() || teamId.isEmpty() || item.isEmpty()
                    || !updateIds.add(id)
                    || !plannedKeys.add(item.length() + ":" + item + ":" + teamId)
                    || !text(update, "contentHash").matches("[a-f0-9]{64}")
                    || update.optInt("revision", 0) < 1
                    || (!"ASSIGNED".equals(kind) && !"UPDATED".equals(kind)
                    && !"REMOVED".equals(kind))
                    || !validDate(text(update, "scheduledFor"))
                    || !includesDay(snapshot, text(update, "scheduledFor"))
                    || !includesDay(snapshot, day)
                    || !(update.opt("canAcknowledge") instanceof Boolean)
                    || !(update.opt("acknowledgementOnBehalfRequired") instanceof Boolean)
                    || update.optInt("linkedLogins", -1) < 0
                    || (!"REMOVED".equals(kind) && !teamId.equals(text(snapshot, "teamId")))) {
                throw invalid();
            }
            try { Instant.parse(text(update, "recordedAt")); }
            catch (Exception malformedTime) { throw invalid(); }
            validatePeople(update.optJSONArray("recipients"), false);
            JSONArray acknowledgements = update.optJSONArray("acknowledgements");
            if (acknowledgements == null) throw invalid();
            // Receipt ids need only be unique within one update; the same id may appear under
            // different updates.
            HashSet<String> receiptIds = new HashSet<>();
            for (int receiptIndex = 0; receiptIndex < acknowledgements.length();
                 receiptIndex += 1) {
                JSONObject receipt = acknowledgements.optJSONObject(receiptIndex);
                if (text(receipt, "id").isEmpty() || !receiptIds.add(text(receipt, "id"))
                        || !(receipt.opt("onBehalfOfTeam") instanceof Boolean)) throw invalid();
                try { Instant.parse(text(receipt, "recordedAt")); }
                catch (Exception malformedReceipt) { throw invalid(); }
            }
        }
        HashSet<String> planIds = new HashSet<>();
        for (int index = 0; index < plans.length(); index += 1) {
            JSONObject plan = plans.optJSONObject(index);
            // Cancelled plans and plans not covering the day fail the whole response rather than
            // being filtered out.
            if (text(plan, "id").isEmpty() || !planIds.add(text(plan, "id"))
                    || plan.optInt("version", 0) < 1 || text(plan, "teamId").isEmpty()
                    || "CANCELLED".equals(text(plan, "status")) || !includesDay(plan, day)) {
                throw invalid();
            }
        }
        validatePeople(personnel, true);
        // The personal visits block is optional, but when present it must pass its own checks
        // against the same account, project and day.
        if (response.has("personalVisits")) NativeDayPlanVisitsPolicy.validate(
                response.optJSONObject("personalVisits"), bootstrap, actor, projectId, day);
    }

    /**
     * Everyone needs an id and a display name. Recipients are unique by id; current personnel are
     * unique by team and id, so one person may appear once per team, and each must also have a
     * team and be active.
     */
    private static void validatePeople(JSONArray people, boolean activeRequired) {
        if (people == null) throw invalid();
        HashSet<String> identities = new HashSet<>();
        for (int index = 0; index < people.length(); index += 1) {
            JSONObject person = people.optJSONObject(index);
            String id = text(person, "id");
            String team = activeRequired ? text(person, "teamId") : "";
            if (id.isEmpty() || text(person, "displayName").isEmpty()
                    || !identities.add(team.length() + ":" + team + ":" + id)
                    || (activeRequired && (team.isEmpty() || !person.optBoolean("active", false)))) {
                throw invalid();
            }
        }
    }

    /**
     * Returns only active members of the team; an absent bootstrap or list gives an empty array.
     */
    static JSONArray peopleForTeam(JSONObject bootstrap, String teamId) {
        JSONArray source = bootstrap == null ? null : bootstrap.optJSONArray("currentPersonnel");
        JSONArray selected = new JSONArray();
        if (source == null) return selected;
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject person = source.optJSONObject(index);
            if (person != null && teamId.equals(text(person, "teamId"))
                    && person.optBoolean("active", false)) selected.put(person);
        }
        return selected;
    }

    static boolean canAcknowledge(JSONObject update, boolean offline) {
        // An offline copy always returns false here, as do removed updates.
        return !offline && update != null && update.optBoolean("canAcknowledge", false)
                && !"REMOVED".equals(text(update, "kind"))
                && !text(update, "id").isEmpty()
                && text(update, "contentHash").matches("[a-f0-9]{64}");
    }

    /**
     * Counts distinct ids of non-removed updates whose acknowledgements array is present and
     * empty; an update without the array is not counted, and a repeated id counts once.
     */
    static int awaitingReceipt(JSONObject response) {
        JSONArray updates = response == null ? null : response.optJSONArray("updates");
        HashSet<String> awaiting = new HashSet<>();
        if (updates == null) return 0;
        for (int updateIndex = 0; updateIndex < updates.length(); updateIndex += 1) {
            JSONObject update = updates.optJSONObject(updateIndex);
            JSONArray receipts = update == null ? null : update.optJSONArray("acknowledgements");
            if (update != null && !"REMOVED".equals(text(update, "kind")) && receipts != null
                    && receipts.length() == 0) {
                awaiting.add(text(update, "id"));
            }
        }
        return awaiting.size();
    }

    /**
     * Reuses the client id while the confirmation is unchanged, so a retry does
     * not create another identity; any change to the bound values produces a new one.
     */
    static final class ReceiptAttempt {
        /**
         * The length-prefixed values of the last request; compared on each call to decide whether
         * the client id can be reused.
         */
        private String binding = "";
        private String clientId = "";

        /**
         * A confirmation on behalf of the team needs a reason of at least 10 characters. Example:
         * two calls with the same request return the same id; changing only the reason yields a
         * fresh random UUID.
         */
        String clientId(JSONObject request, String actor, String tenantId, String day) {
            if (actor == null || actor.isEmpty() || tenantId == null || tenantId.isEmpty()
                    || !validDate(day)
                    || !"ACKNOWLEDGE".equals(text(request, "action"))
                    || !text(request, "contentHash").matches("[a-f0-9]{64}")
                    || text(request, "projectId").isEmpty()
                    || text(request, "updateId").isEmpty()
                    || text(request, "personnelId").isEmpty()
                    || !(request.opt("onBehalfOfTeam") instanceof Boolean)
                    || (request.optBoolean("onBehalfOfTeam")
                    && text(request, "reason").length() < 10)) {
                throw NativeTeamPlansPolicy.invalid();
            }
            // Each part is written as its length, a colon and the value, so values containing
            // colons cannot make two different requests look alike.
            StringBuilder components = new StringBuilder();
            for (String part : new String[] {
                    actor, tenantId, day, text(request, "projectId"), text(request, "updateId"),
                    text(request, "contentHash"), text(request, "personnelId"),
                    Boolean.toString(request.optBoolean("onBehalfOfTeam")),
                    text(request, "reason")
            }) {
                components.append(part.length()).append(':').append(part);
            }
            if (!components.toString().equals(binding)) {
                binding = components.toString();
                clientId = UUID.randomUUID().toString();
            }
            return clientId;
        }
    }

    /**
     * Accepts a receipt only if it names this actor and tenant, echoes the four identifying fields
     * of the request and repeats its onBehalfOfTeam choice. An expected field that is empty fails
     * too, so such a receipt is always rejected.
     */
    static void validateReceipt(JSONObject receipt, JSONObject expected,
                                String actor, String tenantId) {
        JSONObject user = receipt == null ? null : receipt.optJSONObject("user");
        if (receipt == null || text(receipt, "eventId").isEmpty()
                || !(receipt.opt("replayed") instanceof Boolean)
                || !actor.equals(text(user, "id"))
                || !tenantId.equals(text(user, "tenantId"))) {
            throw new IllegalStateException("The server receipt does not match this account.");
        }
        for (String field : new String[] {
                "projectId", "updateId", "contentHash", "personnelId"
        }) {
            if (text(expected, field).isEmpty()
                    || !text(expected, field).equals(text(receipt, field))) {
                throw new IllegalStateException(
                        "The server receipt does not match the selected plan and person.");
            }
        }
        if (!(receipt.opt("onBehalfOfTeam") instanceof Boolean)
                || receipt.optBoolean("onBehalfOfTeam")
                != expected.optBoolean("onBehalfOfTeam")) {
            throw new IllegalStateException(
                    "The server receipt does not match this confirmation.");
        }
    }

    /**
     * Returns rather than throws so callers write "throw invalid()", letting the compiler see that
     * the branch ends.
     */
    private static IllegalStateException invalid() {
        return new IllegalStateException("The plan response does not match this account, project, day or revision. Refresh before confirming.");
    }
}
