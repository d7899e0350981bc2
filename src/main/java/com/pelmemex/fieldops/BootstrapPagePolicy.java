/*
 * Accumulates the pages of one bootstrap download and checks that they form a single consistent
 * snapshot for one actor. Each append checks a page against the first one (same user, tenant and
 * project set) and against the snapshot id, total, offset and cursors of earlier pages, adds its
 * work packages, and returns the next cursor, or null once the snapshot is complete. checkpoint
 * writes partial progress into a downloadProgress block that the second constructor can resume
 * from, and result yields the finished snapshot. Every inconsistency throws the same
 * IllegalArgumentException.
 */
package com.pelmemex.fieldops;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class BootstrapPagePolicy {
    /**
     * Caps on page count and work packages, bounding what one download can accumulate.
     */
    static final int MAX_PAGES = 128;
    static final int MAX_PACKAGES = 10_000;

    private final String actor;
    private final JSONObject shared;
    private final JSONArray packages = new JSONArray();
    private final Set<String> ids = new HashSet<>();
    private final Set<String> projectIds = new HashSet<>();
    /**
     * Every cursor seen so far; a repeated cursor would loop the download, so append rejects it.
     */
    private final Set<String> cursors = new HashSet<>();
    private JSONObject baseline;
    private String snapshot;
    private String tenant;
    private String nextCursor;
    /**
     * -1 until the first page sets it.
     */
    private int total = -1;
    private int pages;
    private boolean complete;

    BootstrapPagePolicy(String actor) {
        this.actor = actor;
        try {
            shared = BootstrapCatalogPolicy.catalogs();
        } catch (Exception unreachable) {
            throw new IllegalStateException(unreachable);
        }
    }

    /**
     * Rebuilds state by replaying a saved checkpoint as a first page: a pageInfo with offset 0 and
     * the saved nextCursor is built so append checks it like a server page, then pages is restored
     * from the saved count, since append counted the replay as one.
     */
    BootstrapPagePolicy(String actor, JSONObject active) throws Exception {
        this(actor);
        JSONObject progress = active == null ? null : active.optJSONObject("downloadProgress");
        // optBoolean defaults complete to true, so a block lacking that flag is treated as
        // finished and refused.
        if (progress == null || progress.optBoolean("complete", true) || progress.optInt("protocol") != 2) {
            throw invalid();
        }
        JSONObject compact = BootstrapCatalogPolicy.copy(active);
        compact.put("pageInfo", new JSONObject()
            .put("protocol", 2)
            .put("snapshotId", progress.getString("snapshotId"))
            .put("offset", 0)
            .put("total", progress.getInt("total"))
            .put("nextCursor", progress.getString("nextCursor")));
        // The stored rows must match the saved downloaded count, e.g. 250 rows for downloaded 250.
        if (active.getJSONArray("workPackages").length() != progress.getInt("downloaded")) throw invalid();
        append(compact);
        pages = Math.max(1, progress.optInt("pages", 1));
        if (pages > MAX_PAGES) throw invalid();
    }

    String append(JSONObject source) throws Exception {
        // The page is counted before any check, so the 129th append throws.
        if (complete || source == null || ++pages > MAX_PAGES) throw invalid();
        JSONObject page = BootstrapCatalogPolicy.compact(source);
        BootstrapCatalogPolicy.merge(shared, page.optJSONObject("bootstrapCatalogs"));
        JSONObject user = page.optJSONObject("user");
        JSONArray rows = page.optJSONArray("workPackages");
        JSONArray pageProjects = page.optJSONArray("projects");
        if (actor == null || actor.isEmpty() || user == null || !actor.equals(user.optString("id"))
            || rows == null || pageProjects == null
            || page.optJSONObject("capabilities") == null) {
            throw invalid();
        }
        Set<String> pageIds = new HashSet<>();
        for (int i = 0; i < pageProjects.length(); i++) {
            JSONObject project = pageProjects.optJSONObject(i);
            if (project == null || project.optString("id").isEmpty() || !pageIds.add(project.optString("id"))) throw invalid();
        }
        // The first page becomes the baseline; later pages must repeat its tenant and exact set of
        // project ids.
        if (baseline == null) {
            baseline = page;
            tenant = user.optString("tenantId");
            projectIds.addAll(pageIds);
        } else if (!tenant.equals(user.optString("tenantId")) || !projectIds.equals(pageIds)) {
            throw invalid();
        }
        JSONObject pageInfo = page.optJSONObject("pageInfo");
        String cursor = null;
        if (pageInfo == null) {
            // A page without pageInfo is accepted only as the first page and then completes alone,
            // since cursor stays null; a pageInfo key holding a non-object is rejected.
            if (pages != 1 || page.has("pageInfo")) throw invalid();
            total = rows.length();
        } else {
            String serverSnapshot = pageInfo.optString("snapshotId");
            int serverTotal = integer(pageInfo, "total");
            int serverOffset = integer(pageInfo, "offset");
            // offset must equal the rows already held, e.g. after pages of 100 and 100 rows the
            // next must start at 200; snapshotId must be 64 lowercase hex characters.
            if (integer(pageInfo, "protocol") != 2 || tenant.isEmpty() || !serverSnapshot.matches("[a-f0-9]{64}")
                || serverOffset != packages.length() || serverTotal < 0 || serverTotal > MAX_PACKAGES) {
                throw invalid();
            }
            if (snapshot == null) {
                snapshot = serverSnapshot;
                total = serverTotal;
            } else if (!snapshot.equals(serverSnapshot) || total != serverTotal) {
                throw invalid();
            }
            // The key must be present; JSON null marks the last page.
            if (!pageInfo.has("nextCursor")) throw invalid();
            Object value = pageInfo.isNull("nextCursor") ? null : pageInfo.opt("nextCursor");
            if (value != null) {
                if (!(value instanceof String) || !((String) value).matches("[A-Za-z0-9_-]{1,4096}")
                    || !cursors.add((String) value)) throw invalid();
                cursor = (String) value;
            }
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject packageRow = rows.optJSONObject(i);
            // Each row needs a non-empty id unseen in earlier pages and a projectId from the
            // baseline project set.
            if (packageRow == null || packageRow.optString("id").isEmpty() || !ids.add(packageRow.optString("id"))
                || !projectIds.contains(packageRow.optString("projectId"))
                || packages.length() >= MAX_PACKAGES) throw invalid();
            packages.put(packageRow);
        }
        // A cursor is required exactly while rows remain: with total 300, holding 300 must end
        // with a null cursor and holding 200 must carry one; a cursor on an empty page would make
        // no progress and is rejected.
        if (packages.length() > total || (cursor == null) != (packages.length() == total)
            || (cursor != null && rows.length() == 0)) throw invalid();
        complete = cursor == null;
        return nextCursor = cursor;
    }

    JSONObject result() throws Exception {
        if (!complete || baseline == null || packages.length() != total) throw invalid();
        JSONObject result = snapshot();
        result.remove("downloadProgress");
        return BootstrapCatalogPolicy.hydrate(result);
    }

    /**
     * Only a paged snapshot that is mid-download with at least one row can be saved for resuming.
     */
    JSONObject checkpoint() throws Exception {
        if (baseline == null || complete || snapshot == null || nextCursor == null || packages.length() == 0) {
            throw invalid();
        }
        JSONObject result = snapshot();
        result.put("downloadProgress", new JSONObject()
            .put("protocol", 2)
            .put("snapshotId", snapshot)
            .put("downloaded", packages.length())
            .put("total", total)
            .put("pages", pages)
            .put("nextCursor", nextCursor)
            .put("complete", false));
        return BootstrapCatalogPolicy.hydrate(result);
    }

    /**
     * Copies the baseline, compacts every row against the shared catalogs, and copies only
     * toolChecks and templates from them into a fresh catalogs object; pageInfo is removed.
     */
    private JSONObject snapshot() throws Exception {
        JSONObject result = BootstrapCatalogPolicy.copy(baseline);
        JSONArray compactRows = new JSONArray();
        for (int i = 0; i < packages.length(); i++) {
            compactRows.put(BootstrapCatalogPolicy.compactRow(packages.getJSONObject(i), shared));
        }
        JSONObject catalogs = BootstrapCatalogPolicy.catalogs();
        for (String key : new String[] { "toolChecks", "templates" }) {
            catalogs.put(key, BootstrapCatalogPolicy.copy(shared.getJSONObject(key)));
        }
        result.put("workPackages", compactRows).put("bootstrapCatalogs", catalogs);
        result.remove("pageInfo");
        return result;
    }

    String cursor() { return nextCursor; }
    int downloaded() { return packages.length(); }
    int total() { return total; }

    private static int integer(JSONObject source, String key) throws Exception {
        Object value = source.opt(key);
        // Accepts only whole numbers in int range: 3.0 passes, 3.5 fails, and 2147483648 fails
        // because intValue changes it.
        if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) throw invalid();
        return ((Number) value).intValue();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("The project download is incomplete or changed. Retry to download one complete account snapshot.");
    }
}
