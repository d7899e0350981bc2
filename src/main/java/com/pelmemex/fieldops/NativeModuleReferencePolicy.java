/*
 * Decides which request paths may be cached offline and checks that a payload belongs to the given
 * actor and to that actor's projects. project maps a path to its project id, or to an empty string
 * for the two user-wide catalogs, and throws for any other path. validate calls project, checks
 * the actor against bootstrap.user.id and collects the account's project ids from
 * bootstrap.projects. It then runs a per-path shape check and walks the whole payload so that
 * every nested projectId is allowed. Every failure throws IllegalArgumentException, and malformed
 * names the missing or bad key.
 */
package com.pelmemex.fieldops;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeModuleReferencePolicy {
    /** Returns the immutable project scope to store, or an empty string for the user-wide catalog. */
    static String project(String path) {
        // The two user-wide catalogs return before any pattern check, so they need no projectId.
        if ("/api/mobile/native/work/options".equals(path)
                || "/api/mobile/native/assets".equals(path)) return "";
        // The regex only fixes the shape of the date, so NativeTeamPlansPolicy.validDate must also
        // accept the text after the last '='.
        if (path != null && path.matches("/api/mobile/native/movements\\?projectId=[^&#?]+&date=[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
            if (!NativeTeamPlansPolicy.validDate(path.substring(path.lastIndexOf('=') + 1))) {
                throw new IllegalArgumentException("Choose a valid plan date");
            }
            // Movement plans are scoped by project like the marine catalog.
            path = "/api/marine?projectId=" + path.substring(path.indexOf('=') + 1, path.indexOf('&'));
        }
        // Excluding &, # and ? from the id means exactly one query parameter is accepted.
        if (path == null || !path.matches(
                "/api/(team-locations|marine|insights|insights/decisions|mobile/native/quality/firf/options)\\?projectId=[^&#?]+")) {
            throw new IllegalArgumentException("Only project reference catalogs can be saved offline");
        }
        final String projectId;
        try {
            // URLDecoder turns "a%20b" into "a b", and it also turns '+' into a space.
            projectId = URLDecoder.decode(
                    path.substring(path.indexOf('=') + 1),
                    StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException error) {
            // UTF-8 support is required of every Java platform, so this is wrapped as unchecked.
            throw new IllegalStateException(error);
        }
        if (projectId.isEmpty()) throw new IllegalArgumentException("Choose a project");
        return projectId;
    }

    /**
     * The checks run in a fixed order: path and actor, account membership, shape, actor and
     * project echoes, the offered project list, and finally a deep scan of nested projectId
     * values.
     */
    static void validate(String path, JSONObject payload, JSONObject bootstrap, String actor) {
        final String projectId = project(path);
        // The actor must equal the id that ReportingPolicy.text reads from bootstrap.user, so null
        // or empty actors are rejected here.
        if (payload == null || bootstrap == null || actor == null || actor.isEmpty()
                || !actor.equals(ReportingPolicy.text(bootstrap.optJSONObject("user"), "id"))) {
            throw new IllegalArgumentException("Owned project data is required");
        }
        final Set<String> accountProjects = new HashSet<>();
        final JSONArray accountArray = bootstrap.optJSONArray("projects");
        // Entries that are not objects, or that have an empty id, are skipped rather than
        // rejected.
        if (accountArray != null) for (int i = 0; i < accountArray.length(); i++) {
            final JSONObject project = accountArray.optJSONObject(i);
            if (project != null && !project.optString("id").isEmpty()) accountProjects.add(project.optString("id"));
        }
        // User-wide catalogs have an empty id and skip this membership test.
        if (!projectId.isEmpty() && !accountProjects.contains(projectId)) {
            throw new IllegalArgumentException("This project is not downloaded for this account");
        }

        validateShape(path, payload, projectId);
        // Team-location payloads must also echo the requesting actor in actorId.
        if (path.startsWith("/api/team-locations?")
                && !actor.equals(payload.optString("actorId"))) {
            throw new IllegalArgumentException("The team location choices belong to another account");
        }

        final JSONObject payloadProject = payload.optJSONObject("project");
        // This check applies only when a project object is present. scopedProject has already
        // required one for the marine, insights, firf and movements paths.
        if (payloadProject != null && !projectId.isEmpty() && !projectId.equals(payloadProject.optString("id"))) {
            throw new IllegalArgumentException("The reference belongs to another project");
        }
        // Because project's rewrite stayed local, path here is still the movements path. Its date
        // text must equal the payload's date string exactly.
        if (path.startsWith("/api/mobile/native/movements?")
                && !path.substring(path.lastIndexOf('=') + 1).equals(payload.optString("date"))) {
            throw new IllegalArgumentException("The movement plan belongs to another date");
        }

        final JSONArray offeredProjects = payload.optJSONArray("projects");
        // Every object in a projects array must be an account project; non-object entries are
        // ignored.
        if (offeredProjects != null) for (int i = 0; i < offeredProjects.length(); i++) {
            final JSONObject offered = offeredProjects.optJSONObject(i);
            if (offered != null && !accountProjects.contains(offered.optString("id"))) {
                throw new IllegalArgumentException("The catalog includes another project");
            }
        }
        // A scoped catalog may mention only its own project, while a user-wide catalog may mention
        // any project of the account.
        validateProjectFields(payload, projectId.isEmpty() ? accountProjects : Collections.singleton(projectId), 0);
    }

    /**
     * Each branch first calls requiredArrays and then requiredObjects, because requiredObjects
     * dereferences the array and would fail on null.
     */
    private static void validateShape(String path, JSONObject payload, String projectId) {
        if ("/api/mobile/native/work/options".equals(path)) {
            requiredArrays(payload, "projects", "teams", "strings", "locations", "cables");
            for (String key : new String[]{"projects", "teams", "strings", "locations", "cables"}) {
                requiredObjects(payload.optJSONArray(key), key);
            }
        } else if ("/api/mobile/native/assets".equals(path)) {
            requiredArrays(payload, "teamIds", "items", "locations", "assetWorkpacks", "orders");
            requiredObject(payload, "capabilities");
            for (String key : new String[]{"items", "locations", "assetWorkpacks", "orders"}) {
                requiredObjects(payload.optJSONArray(key), key);
            }
            final JSONArray teams = payload.optJSONArray("teamIds");
            // teamIds entries must be non-empty strings, not objects or numbers.
            for (int i = 0; i < teams.length(); i++) if (!(teams.opt(i) instanceof String) || teams.optString(i).isEmpty()) throw malformed("teamIds");
        } else if (path.startsWith("/api/mobile/native/quality/firf/options?")) {
            scopedProject(payload, projectId);
            requiredArrays(payload, "ownerOrganisations", "assets", "templates", "activities");
            for (String key : new String[]{"ownerOrganisations", "assets", "templates", "activities"}) {
                requiredObjects(payload.optJSONArray(key), key);
            }
        } else if (path.startsWith("/api/team-locations?")) {
            // Team locations carry a top-level projectId string instead of a project object.
            if (!projectId.equals(payload.optString("projectId"))) throw malformed("project");
            requiredArrays(payload, "teams", "assets", "reportableTeamIds", "reported", "planned");
            for (String key : new String[]{"teams", "assets", "reported", "planned"}) requiredObjects(payload.optJSONArray(key), key);
            final Set<String> teamIds = new HashSet<>();
            final JSONArray teams = payload.optJSONArray("teams");
            // optJSONObject cannot return null here, because requiredObjects has already checked
            // every team entry.
            for (int i = 0; i < teams.length(); i++) teamIds.add(teams.optJSONObject(i).optString("id"));
            final JSONArray reportable = payload.optJSONArray("reportableTeamIds");
            // Each reportable id must be one of the team ids. For example, teams [{id:"t1"}] with
            // reportableTeamIds ["t2"] throws.
            for (int i = 0; i < reportable.length(); i++) if (!teamIds.contains(reportable.optString(i))) {
                throw malformed("authorized team");
            }
        } else if (path.startsWith("/api/marine?")) {
            scopedProject(payload, projectId);
            requiredArrays(payload, "vessels", "locations");
            requiredObjects(payload.optJSONArray("locations"), "locations");
            requiredObjects(payload.optJSONArray("vessels"), "vessels");
            final JSONArray vessels = payload.optJSONArray("vessels");
            for (int i = 0; i < vessels.length(); i++) {
                // Each vessel was checked as an object just above, so its nested arrays can be
                // required directly.
                requiredArrays(vessels.optJSONObject(i), "teams", "personnel", "history", "plans", "updates");
            }
        } else if (path.startsWith("/api/insights/decisions?")) {
            requiredArrays(payload, "decisions");
            requiredObjects(payload.optJSONArray("decisions"), "decisions");
            if (!(payload.opt("canDecide") instanceof Boolean)) throw malformed("canDecide");
        } else if (path.startsWith("/api/insights?")) {
            scopedProject(payload, projectId);
            requiredObject(payload, "summary");
            requiredArrays(payload, "alerts", "proposals");
            requiredObjects(payload.optJSONArray("alerts"), "alerts");
            requiredObjects(payload.optJSONArray("proposals"), "proposals");
        } else if (path.startsWith("/api/mobile/native/movements?")) {
            scopedProject(payload, projectId);
            requiredArrays(payload, "itemRevisions", "movements");
            requiredObjects(payload.optJSONArray("itemRevisions"), "itemRevisions");
            requiredObjects(payload.optJSONArray("movements"), "movements");
            // revision must be a JSON number that is zero or more, and contentFingerprint must be
            // exactly 64 lowercase hex characters.
            if (!(payload.opt("revision") instanceof Number) || payload.optLong("revision", -1) < 0
                    || !payload.optString("contentFingerprint", "").matches("[a-f0-9]{64}")) {
                throw malformed("movement revision");
            }
            // The expected URL re-encodes the decoded id. For example, id "a b" gives
            // projectId=a%20b, and the date is copied from the request path.
            final String expectedPdf = "/api/mobile/native/movements/pdf?projectId=" + encodedProject(projectId)
                    + "&date=" + path.substring(path.lastIndexOf('=') + 1);
            if (!expectedPdf.equals(payload.optString("pdfUrl"))) throw malformed("movement PDF scope");
            final JSONArray movements = payload.optJSONArray("movements");
            for (int i = 0; i < movements.length(); i++) {
                final JSONObject movement = movements.optJSONObject(i);
                requiredArrays(movement, "locations", "work", "items");
                requiredObjects(movement.optJSONArray("items"), "movement items");
            }
        }
    }

    private static String encodedProject(String projectId) {
        try {
            // URLEncoder uses form encoding, so a space becomes '+' and ! ' ( ) ~ are escaped. The
            // replacements give the same output as JavaScript encodeURIComponent, for example "a
            // b(1)" becomes "a+b%281%29" and then "a%20b(1)".
            return URLEncoder.encode(projectId, StandardCharsets.UTF_8.name())
                    .replace("+", "%20").replace("%21", "!").replace("%27", "'")
                    .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        } catch (UnsupportedEncodingException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void scopedProject(JSONObject payload, String projectId) {
        final JSONObject project = requiredObject(payload, "project");
        // An empty id, as for the user-wide catalogs, always fails here.
        if (projectId.isEmpty() || !projectId.equals(project.optString("id"))) throw malformed("project");
    }

    private static JSONObject requiredObject(JSONObject payload, String key) {
        final JSONObject value = payload == null ? null : payload.optJSONObject(key);
        if (value == null) throw malformed(key);
        return value;
    }

    private static void requiredArrays(JSONObject payload, String... keys) {
        for (String key : keys) if (payload == null || payload.optJSONArray(key) == null) {
            throw malformed(key);
        }
    }

    private static void requiredObjects(JSONArray values, String key) {
        // values must be non-null; callers ensure this by calling requiredArrays first.
        for (int i = 0; i < values.length(); i++) if (values.optJSONObject(i) == null) throw malformed(key);
    }

    private static IllegalArgumentException malformed(String key) {
        return new IllegalArgumentException("The project reference is incomplete: " + key);
    }

    private static void validateProjectFields(
            Object value, Set<String> allowedProjects, int depth) {
        // Each object or array level adds one to depth, so payloads nested more than 48 levels
        // deep are rejected instead of recursing further.
        if (depth > 48) throw new IllegalArgumentException("Invalid project reference");
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final String projectId = object.optString("projectId", "");
            // Only a non-empty projectId is checked; objects without one still have their children
            // scanned.
            if (!projectId.isEmpty() && !allowedProjects.contains(projectId)) {
                throw new IllegalArgumentException("The catalog includes another project");
            }
            // Scalar values are ignored; only objects and arrays are descended into.
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                validateProjectFields(object.opt(keys.next()), allowedProjects, depth + 1);
            }
        } else if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                validateProjectFields(array.opt(i), allowedProjects, depth + 1);
            }
        }
    }
}
