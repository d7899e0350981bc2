/*
 * Keeps an offline copy of published tool-check inventory catalogs, one per actor and per project,
 * team and shift scope, in a SecurePrefs store. Each record is stored under a key built from the
 * full request path, and a per-project index lists those keys so that a whole project or a single
 * team can be dropped. save and read both require that the actor passes the session check and that
 * the stored bootstrap grants work access to the project, and both re-check the catalog with
 * validate. prepare walks every project in the bootstrap: it fetches the project scope, then each
 * team, then each of that team's shifts. fetch clears cached scopes when the server refuses a
 * request. Reads, writes and invalidations all hold ApiClient.SESSION_LOCK.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToolkitInventoryCatalog {
    private final Context context;
    private final SecurePrefs prefs;
    ToolkitInventoryCatalog(Context context) {
        this.context = context.getApplicationContext();
        prefs = new SecurePrefs(this.context, "clearcurrent_weekly_toolkit_catalog");
    }

    /**
     * Team and shift parameters are added only when non-empty, so project "p1" alone yields
     * "...?projectId=p1&mode=FULL". The mode is always FULL, which validate requires of the gate.
     */
    private String path(String projectId, String teamId, String shiftId) {
        return "/api/mobile/native/tool-check?projectId=" + Uri.encode(projectId)
                + (teamId.isEmpty() ? "" : "&teamId=" + Uri.encode(teamId))
                + (shiftId.isEmpty() ? "" : "&shiftId=" + Uri.encode(shiftId)) + "&mode=FULL";
    }
    private String key(String actor, String projectId, String teamId, String shiftId) {
        // Keep the complete scoped path in the namespace.
        return OfflineReferencePolicy.cacheKey("weekly_inventory_catalog_v1", actor,
                path(projectId, teamId, shiftId));
    }
    /**
     * There is one index per actor and project, holding a JSON array with the storage key of every
     * scope saved for that project.
     */
    private String indexKey(String actor, String projectId) {
        return OfflineReferencePolicy.cacheKey("weekly_inventory_catalog_index_v1", actor, projectId);
    }

    // Removes every cached scope indexed under the project, then the index itself.
    void invalidateProject(String actor, String projectId) {
        synchronized (ApiClient.SESSION_LOCK) {
            if (!owned(actor)) return;
            try {
                // A missing index reads as an empty array, so invalidating an unknown project
                // removes only the index key.
                JSONArray keys = new JSONArray(prefs.getString(indexKey(actor, projectId), "[]"));
                for (int i = 0; i < keys.length(); i++) prefs.removeDurable(keys.getString(i));
                prefs.removeDurable(indexKey(actor, projectId));
            } catch (Exception exc) {
                throw new IllegalStateException("Unable to invalidate the previous toolkit catalog", exc);
            }
        }
    }

    void invalidateTeam(String actor, String projectId, String teamId) {
        synchronized (ApiClient.SESSION_LOCK) {
            if (!owned(actor)) return;
            try {
                JSONArray keys = new JSONArray(prefs.getString(indexKey(actor, projectId), "[]"));
                // A key whose record is absent or has no gate context stays in the index.
                JSONArray surviving = new JSONArray();
                for (int i = 0; i < keys.length(); i++) {
                    String key = keys.getString(i);
                    JSONObject record = new JSONObject(prefs.getString(key, "{}"));
                    JSONObject gate = record.optJSONObject("gate");
                    JSONObject ctx = gate == null ? null : gate.optJSONObject("context");
                    // Only records whose gate context names this team are removed. The rewritten
                    // index keeps the keys of all other records.
                    if (ctx != null && teamId.equals(ctx.optString("teamId"))) {
                        prefs.removeDurable(key);
                    } else {
                        surviving.put(key);
                    }
                }
                prefs.putStringDurable(indexKey(actor, projectId), surviving.toString());
            } catch (Exception exc) {
                throw new IllegalStateException("Unable to invalidate the previous team inventory", exc);
            }
        }
    }

    /**
     * Throws unless the gate belongs to the requested scope: mode FULL, the same projectId, and
     * the same teamId and shiftId when these were asked for. An empty teamId or shiftId accepts
     * any value in the gate's context.
     */
    private void validate(String projectId, String teamId, String shiftId, JSONObject gate) throws Exception {
        JSONObject ctx = gate == null ? null : gate.optJSONObject("context");
        if (ctx == null || !"FULL".equals(gate.optString("mode"))
                || !projectId.equals(ctx.optString("projectId"))
                || (!teamId.isEmpty() && !teamId.equals(ctx.optString("teamId")))
                || (!shiftId.isEmpty() && !shiftId.equals(ctx.optString("shiftId")))) {
            throw new IllegalArgumentException("The inventory catalog belongs to another scope.");
        }
        // All four option arrays must be present, even when they are empty.
        for (String required : new String[] {"teams", "shifts", "locations", "personnel"}) {
            if (gate.optJSONArray(required) == null) {
                throw new IllegalArgumentException("The published inventory options are incomplete.");
            }
        }
        // When required is false the template is not checked. A missing flag counts as required.
        if (!gate.optBoolean("required", true)) return;
        JSONObject template = gate.optJSONObject("template");
        JSONArray sections = template == null ? null : template.optJSONArray("sections");
        if (template == null || template.optString("versionId").isEmpty() || sections == null) {
            throw new IllegalArgumentException("The controlled inventory revision is unavailable.");
        }
        // Single sections may be empty, but the total must be at least one: sections holding 0 and
        // 2 items pass, while two empty sections fail.
        int items = 0;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            JSONArray sectionItems = section == null ? null : section.optJSONArray("items");
            if (sectionItems == null) {
                throw new IllegalArgumentException("The published inventory items are incomplete.");
            }
            items += sectionItems.length();
        }
        if (items == 0) throw new IllegalArgumentException("The published inventory has no items.");
    }

    /**
     * Passes the given actor, the session's authenticated actor, the store's download actor and
     * the session flag to OfflineReferencePolicy.sameActor. Each public method checks this before
     * touching storage.
     */
    private boolean owned(String actor) {
        ApiClient api = new ApiClient(context);
        NativeStore store = new NativeStore(context);
        return OfflineReferencePolicy.sameActor(actor, api.authenticatedActor(),
                store.downloadActor(), api.hasSession());
    }

    /**
     * True only when a bootstrap is stored, grants the work capability, gives this actor as its
     * user id and lists the project.
     */
    private boolean projectOwned(String projectId, String actor) {
        NativeStore store = new NativeStore(context);
        JSONObject bootstrap = store.readBootstrap();
        JSONArray projects = bootstrap == null ? null : bootstrap.optJSONArray("projects");
        return bootstrap != null && bootstrap.optJSONObject("capabilities") != null
                && bootstrap.optJSONObject("capabilities").optBoolean("work")
                && actor.equals(ReportingPolicy.text(bootstrap.optJSONObject("user"), "id"))
                && (ReportingPolicy.byId(projects, projectId) != null);
    }

    void save(String actor, String projectId, String teamId, String shiftId, JSONObject gate) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            if (!owned(actor) || !projectOwned(projectId, actor)) {
                throw new IllegalStateException("Return to the original project account before preparing its inventory.");
            }
            validate(projectId, teamId, shiftId, gate);
            String storageKey = key(actor, projectId, teamId, shiftId);
            // The index is written before the record, and a scope that is already indexed is not
            // added a second time.
            JSONArray keys = new JSONArray(prefs.getString(indexKey(actor, projectId), "[]"));
            boolean exists = false;
            for (int i = 0; i < keys.length(); i++) exists |= storageKey.equals(keys.getString(i));
            if (!exists) {
                keys.put(storageKey);
                prefs.putStringDurable(indexKey(actor, projectId), keys.toString());
            }
            // The record wraps the gate together with its actor and project, so read can reject a
            // record saved for a different actor or project.
            prefs.putStringDurable(storageKey, new JSONObject().put("actor", actor)
                    .put("projectId", projectId).put("gate", gate).toString());
        }
    }

    JSONObject read(String actor, String projectId, String teamId, String shiftId) {
        synchronized (ApiClient.SESSION_LOCK) {
            // A failed ownership check returns null, just like a missing or invalid record.
            if (!owned(actor) || !projectOwned(projectId, actor)) return null;
            try {
                String raw = prefs.getString(key(actor, projectId, teamId, shiftId), "");
                if (raw.isEmpty()) return null;
                JSONObject record = new JSONObject(raw);
                if (!actor.equals(record.optString("actor"))
                        || !projectId.equals(record.optString("projectId"))) return null;
                JSONObject gate = record.getJSONObject("gate");
                // The gate is validated again on every read, so a stored gate that no longer
                // passes counts as absent.
                validate(projectId, teamId, shiftId, gate);
                return gate;
            } catch (Exception exc) {
                return null; // corrupt or foreign cache is unusable
            }
        }
    }

    // Downloads and stores one scope; a rejected credential drops the cached project
    // or team scopes before the error is passed on.
    private JSONObject fetch(ApiClient api, String actor, String projectId, String teamId,
                             String shiftId) throws Exception {
        try {
            JSONObject catalog = api.getOwnedJson(path(projectId, teamId, shiftId), actor, 12000);
            // A catalog that fails validation or the ownership check is not cached, and that
            // exception passes through unchanged.
            save(actor, projectId, teamId, shiftId, catalog);
            return catalog;
        } catch (ApiClient.ApiException exc) {
            // A 401 clears cached scopes as well, but unlike 403 and 404 it is not skipped by
            // prepare. An empty teamId means the project scope was refused, so the whole project
            // is dropped; otherwise only that team's records go.
            if (exc.status == 401 || exc.status == 403 || exc.status == 404) {
                synchronized (ApiClient.SESSION_LOCK) {
                    if (owned(actor)) {
                        if (teamId.isEmpty()) invalidateProject(actor, projectId);
                        else invalidateTeam(actor, projectId, teamId);
                    }
                }
            }
            throw exc;
        }
    }

    // Downloads and stores the project, team and shift scopes of every project in the
    // bootstrap. Scopes answered with 403 or 404 are skipped.
    static int prepare(Context context, JSONObject bootstrap, String actor) throws Exception {
        // Returns 0 without any network call when the bootstrap lacks the work capability.
        if (bootstrap == null || bootstrap.optJSONObject("capabilities") == null
                || !bootstrap.optJSONObject("capabilities").optBoolean("work")) return 0;
        ToolkitInventoryCatalog catalog = new ToolkitInventoryCatalog(context);
        ApiClient api = new ApiClient(context);
        JSONArray projects = bootstrap.optJSONArray("projects");
        if (projects == null) throw new IllegalArgumentException("Owned project catalog is unavailable.");
        // Grows by one for each project whose scope is not required and for each project or team
        // scope skipped on 403 or 404. Scopes that download fully are not counted. For example,
        // one optional project plus one team answering 404 returns 2.
        int count = 0;
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (project == null || project.optString("id").isEmpty()) {
                throw new IllegalArgumentException("Owned project catalog is incomplete.");
            }
            String projectId = project.optString("id");
            try {
                JSONObject projectScope = catalog.fetch(api, actor, projectId, "", "");
                // For such a project the project scope is saved, but its teams are not fetched.
                if (!projectScope.optBoolean("required", true)) {
                    count++;
                    continue;
                }
                // getJSONArray, getJSONObject and getString throw when a field is missing, and
                // that ends the whole preparation.
                JSONArray teams = projectScope.getJSONArray("teams");
                for (int team = 0; team < teams.length(); team++) {
                    String teamId = teams.getJSONObject(team).getString("id");
                    if (teamId.isEmpty()) {
                        throw new IllegalArgumentException("The published team catalog is incomplete.");
                    }
                    try {
                        JSONObject teamScope = catalog.fetch(api, actor, projectId, teamId, "");
                        JSONArray shifts = teamScope.getJSONArray("shifts");
                        for (int shift = 0; shift < shifts.length(); shift++) {
                            String shiftId = shifts.getJSONObject(shift).getString("id");
                            if (shiftId.isEmpty()) {
                                throw new IllegalArgumentException("The published shift catalog is incomplete.");
                            }
                            catalog.fetch(api, actor, projectId, teamId, shiftId);
                        }
                    } catch (ApiClient.ApiException exc) {
                        // A refusal on a team, or on any of its shifts, skips the rest of that
                        // team and moves on to the next team.
                        if (exc.status != 403 && exc.status != 404) throw exc;
                        count++;
                    }
                }
            } catch (ApiClient.ApiException exc) {
                if (exc.status != 403 && exc.status != 404) throw exc;
                count++;
            }
        }
        return count;
    }
}
