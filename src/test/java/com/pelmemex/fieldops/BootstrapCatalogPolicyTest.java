/*
 * Tests `BootstrapCatalogPolicy` on literal JSON. `compact` moves each work package's template and
 * tool-check lists into shared catalogs that rows point to by reference, and running it on its own
 * output changes nothing. `validateReferences` and `hydrate` refuse a dangling reference.
 * `hydrate` restores the original rows apart from the added reference key. `preserveNewerRows`
 * keeps a stored row only when its serverVersion is higher than the incoming one.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootstrapCatalogPolicyTest {
    /**
     * Rows differ only in id and serverVersion, so every row built here has identical template and
     * tool-check content and compacts to one catalog entry.
     */
    private static JSONObject row(String id, int serverVersion) throws Exception {
        return new JSONObject().put("id", id).put("serverVersion", serverVersion)
            .put("template", new JSONObject().put("versionId", "tv-1").put("steps", new JSONArray().put("Splice")))
            .put("toolCheck", new JSONObject().put("context", new JSONObject().put("teamId", "t-1"))
                .put("template", new JSONObject().put("name", "Kit")).put("teams", new JSONArray().put("t-1"))
                .put("personnel", new JSONArray().put("p-1")));
    }

    @Test
    public void compactedBootstrapHydratesBackAndMissingRefsAreRefused() throws Exception {
        JSONObject full = new JSONObject().put("user", new JSONObject().put("id", "u-1"))
            .put("workPackages", new JSONArray().put(row("w-1", 1)).put(row("w-2", 1)));
        JSONObject compact = BootstrapCatalogPolicy.compact(full);
        JSONObject stored = compact.getJSONArray("workPackages").getJSONObject(0);
        // The stored row loses its template and the teams list of its tool check. Those live in
        // the catalogs instead.
        assertFalse(stored.has("template") || stored.getJSONObject("toolCheck").has("teams"));
        // Both rows share one template and one tool-check catalog entry.
        assertEquals(1, compact.getJSONObject("bootstrapCatalogs").getJSONObject("templates").length());
        assertEquals(1, compact.getJSONObject("bootstrapCatalogs").getJSONObject("toolChecks").length());
        BootstrapCatalogPolicy.validateReferences(compact);
        // Compacting the stored form again changes nothing.
        assertEquals(BootstrapCatalogPolicy.canonical(compact),
            BootstrapCatalogPolicy.canonical(BootstrapCatalogPolicy.compact(compact)));

        // Hydrated rows keep the `_nativeTemplateCatalogRef` key. It is removed from each row, the
        // first checked against the stored reference, before comparing with the original rows.
        JSONObject hydrated = BootstrapCatalogPolicy.hydrate(compact);
        JSONArray rows = hydrated.getJSONArray("workPackages");
        assertEquals(stored.getString("_nativeTemplateCatalogRef"), rows.getJSONObject(0).remove("_nativeTemplateCatalogRef"));
        rows.getJSONObject(1).remove("_nativeTemplateCatalogRef");
        assertEquals(BootstrapCatalogPolicy.canonical(full.getJSONArray("workPackages")), BootstrapCatalogPolicy.canonical(rows));

        // Deleting the template catalog entry leaves the rows pointing at nothing, and both calls
        // must throw IllegalArgumentException.
        compact.getJSONObject("bootstrapCatalogs").getJSONObject("templates").remove(stored.getString("_nativeTemplateCatalogRef"));
        try {
            BootstrapCatalogPolicy.validateReferences(compact);
            fail("validateReferences accepted a missing template");
        } catch (IllegalArgumentException expected) {
        }
        try {
            BootstrapCatalogPolicy.hydrate(compact);
            fail("hydrate accepted a missing template");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void storedRowWithHigherServerVersionSurvivesADownload() throws Exception {
        JSONObject incoming = new JSONObject().put("workPackages", new JSONArray().put(row("w-1", 3)).put(row("w-2", 3)));
        JSONObject current = new JSONObject().put("workPackages", new JSONArray()
            .put(row("w-1", 4).put("status", "COMPLETED")).put(row("w-2", 2).put("status", "OLD")));
        // For w-1 the stored version 4 beats the incoming 3, so the stored COMPLETED row wins. For
        // w-2 the stored version 2 loses, so the incoming row stays, with version 3 and no status.
        BootstrapCatalogPolicy.preserveNewerRows(incoming, current);
        JSONArray rows = incoming.getJSONArray("workPackages");
        assertEquals("COMPLETED", rows.getJSONObject(0).getString("status"));
        assertTrue(!rows.getJSONObject(1).has("status") && rows.getJSONObject(1).getInt("serverVersion") == 3);
    }
}
