/*
 * Builds the status records the preparation metadata stores, and judges them. scope hashes the
 * identity, projects, work packages and capabilities of a bootstrap; coverage wraps that digest
 * with download counts and an expiry. readyAt needs download and references records for the same
 * actor, with the same scope and both unexpired. message turns the records into user text, and the
 * validate methods throw when a fetched template or DPR catalog does not match the bootstrap's
 * user, tenant and projects.
 */
package com.pelmemex.fieldops;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure coverage, digest, and readiness rules for offline preparation. */
final class OfflinePreparationState {
    /**
     * Each project and work package becomes a text row, and the rows are sorted so array order
     * does not change the digest. A change to any listed field, such as serverVersion or
     * assignment status, gives a new scope, so stored references no longer match the download.
     */
    static String scope(JSONObject bootstrap) throws Exception {
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        if (user == null || user.optString("id").isEmpty()) {
            throw new IllegalArgumentException("Owned offline data is required");
        }
        List<String> rows = new ArrayList<>();
        JSONArray projects = bootstrap.optJSONArray("projects");
        JSONArray work = bootstrap.optJSONArray("workPackages");
        if (projects == null || work == null) {
            throw new IllegalArgumentException("Project work is missing");
        }
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.getJSONObject(i);
            // The JSONArray is concatenated as its JSON text, giving rows such as P: followed by
            // the id and timezone array.
            rows.add("P:" + new JSONArray().put(project.optString("id")).put(project.optString("timezone")));
        }
        for (int i = 0; i < work.length(); i++) {
            JSONObject item = work.getJSONObject(i);
            JSONObject document = item.optJSONObject("template");
            rows.add("W:" + new JSONArray()
                    .put(item.optString("id")).put(item.optString("projectId"))
                    .put(item.optString("locationId")).put(item.optInt("serverVersion"))
                    .put(ReportingPolicy.text(document, "versionId"))
                    .put(item.optString("_nativeTemplateCatalogRef"))
                    .put(ReportingPolicy.text(item.optJSONObject("team"), "id"))
                    .put(ReportingPolicy.text(item.optJSONObject("shift"), "id"))
                    .put(item.opt("canExecute")).put(item.opt("assignedToCurrentUser"))
                    .put(item.opt("assignmentStatus"))
                    .toString());
        }
        // Plain string order puts every "P:" row before every "W:" row.
        Collections.sort(rows);
        JSONObject capabilities = bootstrap.optJSONObject("capabilities");
        // A missing capabilities object is hashed as an empty one rather than failing.
        return NativePlanPdfPolicy.digest(new JSONArray()
                .put(user.optString("id")).put(user.optString("tenantId"))
                .put(new JSONArray(rows))
                .put(BootstrapCatalogPolicy.canonical(
                        capabilities == null ? new JSONObject() : capabilities))
                .toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws if the actor is not the bootstrap user, or if scope rejects the payload. downloaded
     * counts the work packages present, and total defaults to it. For example, 40 packages with
     * progress total 50 give complete false, and the message shows "Project work 40 / 50.".
     */
    static JSONObject coverage(JSONObject bootstrap, String actor) throws Exception {
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        if (user == null || !actor.equals(user.optString("id"))) {
            throw new IllegalArgumentException("The download belongs to another account");
        }
        JSONArray work = bootstrap.optJSONArray("workPackages");
        JSONObject progress = bootstrap.optJSONObject("downloadProgress");
        int downloaded = work == null ? 0 : work.length();
        int total = progress == null ? downloaded : progress.optInt("total", downloaded);
        return new JSONObject().put("actor", actor).put("scope", scope(bootstrap))
                .put("downloaded", downloaded).put("total", total)
                .put("complete", (progress == null || progress.optBoolean("complete", true))
                        && total == downloaded)
                .put("validUntil", validUntil(bootstrap).toString())
                .put("updatedAt", Instant.now().toString());
    }

    private static Instant validUntil(JSONObject bootstrap) {
        // At most 24 hours, and no later than the earliest next project-local midnight.
        Instant now = Instant.now();
        // The 24-hour limit is also the result when there are no projects.
        Instant limit = now.plusSeconds(24L * 60L * 60L);
        JSONArray projects = bootstrap.optJSONArray("projects");
        if (projects == null) {
            return limit;
        }
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (project == null) continue;
            try {
                // A project without a timezone uses UTC. An id ZoneId rejects falls into the
                // catch, which also uses the next UTC midnight.
                ZoneId zone = ZoneId.of(project.optString("timezone", "UTC"));
                // For example, at 22:00 local time in a project's zone, its next midnight is two
                // hours away and becomes the limit.
                Instant midnight = now.atZone(zone).toLocalDate().plusDays(1).atStartOfDay(zone).toInstant();
                if (midnight.isBefore(limit)) limit = midnight;
            } catch (Exception ignored) {
                Instant midnight = now.atZone(ZoneId.of("UTC")).toLocalDate().plusDays(1)
                        .atStartOfDay(ZoneId.of("UTC")).toInstant();
                if (midnight.isBefore(limit)) limit = midnight;
            }
        }
        return limit;
    }

    /** Missing or malformed expiry counts as expired. */
    private static boolean currentWindow(JSONObject value, Instant now) {
        // An expiry exactly equal to now counts as expired because isAfter is strict.
        try { return Instant.parse(value.optString("validUntil")).isAfter(now); }
        catch (Exception ignored) { return false; }
    }

    static boolean ready(JSONObject download, JSONObject references, String actor) {
        return readyAt(download, references, actor, Instant.now());
    }

    /**
     * The -1 and -2 defaults keep a record lacking both counts from passing the equality check.
     * Equal non-empty scopes tie the references to the same bootstrap content as the download.
     */
    static boolean readyAt(JSONObject download, JSONObject references,
                           String actor, Instant now) {
        return download != null && references != null && actor != null && !actor.isEmpty()
                && actor.equals(download.optString("actor"))
                && actor.equals(references.optString("actor"))
                && currentWindow(download, now)
                && currentWindow(references, now)
                && download.optBoolean("complete")
                && download.optInt("downloaded", -1) == download.optInt("total", -2)
                && references.optBoolean("complete")
                && references.optBoolean("mandatoryReady")
                && "READY".equals(references.optString("state"))
                && !download.optString("scope").isEmpty()
                && download.optString("scope").equals(references.optString("scope"));
    }

    /**
     * Records for another actor are dropped first. When not ready, incomplete download progress
     * becomes a prefix. The references state then picks the text; PREPARING, a missing record or
     * any other state gets the generic line.
     */
    static String message(JSONObject download, JSONObject references, String actor) {
        if (actor == null || actor.isEmpty()) return "Sign in once to prepare offline project work.";
        if (download != null && !actor.equals(download.optString("actor"))) download = null;
        if (references != null && !actor.equals(references.optString("actor"))) references = null;
        if (ready(download, references, actor)) {
            // A positive excluded count only changes the wording of the ready message.
            int excluded = references.optInt("excluded", 0);
            return excluded > 0
                    ? "Offline work and available project references are ready. Some modules are not enabled for this account."
                    : "Offline work and project references are ready.";
        }
        String prefix = download != null && actor.equals(download.optString("actor"))
                && !download.optBoolean("complete")
                ? "Project work " + download.optInt("downloaded") + " / " + download.optInt("total") + ". " : "";
        String state = references == null ? "" : references.optString("state");
        if ("AUTH_REQUIRED".equals(state)) {
            return prefix + "Sign in again to finish preparing offline references. Saved work is retained.";
        }
        if ("ERROR".equals(state)) {
            return prefix + "Some offline references could not be saved. The app will retry; saved work stays available.";
        }
        return prefix + "Remaining offline data prepares automatically. Saved work stays available.";
    }

    /** Confirm a fetched template package has records for this exact identity. */
    static void validateTemplates(JSONObject catalog, JSONObject bootstrap, String actor) throws Exception {
        // The catalog owner must match on both user id and tenant; an empty bootstrap tenant fails
        // even if the catalog's is empty too.
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        JSONObject scope = catalog == null ? null : catalog.optJSONObject("scope");
        if (user == null || scope == null || !actor.equals(user.optString("id"))
                || !actor.equals(scope.optString("userId"))
                || user.optString("tenantId").isEmpty()
                || !user.optString("tenantId").equals(scope.optString("tenantId"))) {
            throw new IllegalArgumentException("The published library owner was not confirmed");
        }
        JSONArray bootstrapProjects = bootstrap.optJSONArray("projects");
        JSONArray projectIds = scope.optJSONArray("projectIds");
        if (bootstrapProjects == null || projectIds == null) {
            throw new IllegalArgumentException("Published library projects are missing");
        }
        // Every project the catalog scope lists must be in the bootstrap; bootstrap projects
        // absent from the catalog are allowed.
        for (int i = 0; i < projectIds.length(); i++) {
            if (ReportingPolicy.byId(bootstrapProjects, projectIds.getString(i)) == null) {
                throw new IllegalArgumentException("The library contains another project");
            }
        }
        String[] collections = {"templates", "procedures"};
        for (String name : collections) {
            // getJSONArray and getJSONObject throw a JSON exception when a collection, a record or
            // its project object is missing.
            JSONArray records = catalog.getJSONArray(name);
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                JSONObject project = record.getJSONObject("project");
                if (record.optString("id").isEmpty() || record.optString("name").isEmpty()
                        || record.optString("versionId").isEmpty()
                        || ReportingPolicy.byId(bootstrapProjects, project.optString("id")) == null) {
                    throw new IllegalArgumentException("Published procedure version or project is missing");
                }
                JSONArray sections = record.getJSONArray("sections");
                for (int s = 0; s < sections.length(); s++) {
                    // The result is discarded; the call only makes a section without a steps array
                    // throw.
                    sections.getJSONObject(s).getJSONArray("steps");
                }
            }
        }
    }

    /** Confirm a DPR catalog belongs to this actor and project and has every list. */
    static void validateDprOptions(JSONObject catalog, JSONObject bootstrap, String actor, String projectId)
            throws Exception {
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        JSONObject project = catalog == null ? null : catalog.optJSONObject("project");
        // The catalog must name the requested project, and that project must also be in the
        // bootstrap's projects.
        if (user == null || !actor.equals(user.optString("id")) || project == null
                || !projectId.equals(project.optString("id"))
                || ReportingPolicy.byId(bootstrap.optJSONArray("projects"), projectId) == null) {
            throw new IllegalArgumentException("The DPR catalog belongs to another project");
        }
        String[] arrays = {
                "timelineActivities", "personnel", "vessels", "teams", "shifts",
                "activities", "delays", "strings", "workPackages"
        };
        // Only the presence and array type of each list are checked, not their contents.
        for (String field : arrays) {
            catalog.getJSONArray(field);
        }
    }

    static boolean allowedUnavailable(int status) {
        // HTTP 403 Forbidden and 404 Not Found are the only statuses that count.
        return status == 403 || status == 404;
    }
}
