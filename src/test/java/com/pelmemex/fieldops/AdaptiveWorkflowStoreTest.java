/*
 * Runs the adaptive workflow store against the test server after signing in and downloading the
 * owned data into a `NativeStore`. A layout control must change the mode at once and leave exactly
 * one request queued in that store. That request blocks any further control for the same project
 * and form until `NativeAutoSync` sends it. A cached older profile must not override the retained
 * choice. An observation is queued as well but never counts as a pending control.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AdaptiveWorkflowStoreTest extends ServerTest {
    @Test
    public void aLayoutCommandStaysQueuedAndBlocksAnotherUntilSynced() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiClient api = new ApiClient(app);
        api.login("team.alpha", "alpha-field-1");
        String actor = api.authenticatedActor();
        NativeStore store = new NativeStore(app);
        BootstrapDownload.downloadOwned(api, store, actor, null, () -> true);
        AdaptiveWorkflowStore adaptive = new AdaptiveWorkflowStore(app);

        // With no earlier choice, `frozen` gives STANDARD mode, and its group order equals the
        // policy's default groups for TEAM_DPR.
        JSONObject standard = adaptive.frozen(actor, "proj-north", "TEAM_DPR", null);
        assertEquals("STANDARD", standard.optString("mode"));
        assertEquals(AdaptiveWorkflowPolicy.groups("TEAM_DPR"),
                AdaptiveWorkflowPolicy.strings(standard.optJSONArray("groupOrder")));

        // `control` returns the ADAPTIVE profile immediately, before any sync, and appends a
        // single request whose body action is ENABLE.
        JSONObject enabled = adaptive.control(actor, "proj-north", "TEAM_DPR", standard, "ENABLE");
        assertEquals("ADAPTIVE", enabled.optString("mode"));
        JSONArray queue = store.readQueue();
        assertEquals(1, queue.length());
        assertEquals("ENABLE", queue.getJSONObject(0).getJSONObject("body").getString("action"));
        // Pending state is kept per form type: the VESSEL_DPR form of the same project reports
        // nothing pending.
        assertTrue(adaptive.hasPending(actor, "proj-north", "TEAM_DPR"));
        assertFalse(adaptive.hasPending(actor, "proj-north", "VESSEL_DPR"));
        // A RESET while the ENABLE is unsent must throw IllegalStateException rather than queue a
        // second command.
        try {
            adaptive.control(actor, "proj-north", "TEAM_DPR", enabled, "RESET");
            fail("A second command while one is pending");
        } catch (IllegalStateException expected) {
        }
        // New forms use the retained choice, not an older server profile.
        adaptive.cache(actor, "proj-north", "TEAM_DPR", standard);
        assertEquals("ADAPTIVE", adaptive.frozen(actor, "proj-north", "TEAM_DPR", null).optString("mode"));

        // Sending the queue clears the pending flag for this project and form.
        NativeAutoSync.syncNow(app);
        assertFalse(adaptive.hasPending(actor, "proj-north", "TEAM_DPR"));
        // A learning signal is queued too, but never blocks the layout control.
        adaptive.observe(actor, "proj-north", "TEAM_DPR", "draft-1", "2026-01-05", "shift-day", enabled,
                "INCOMPLETE", Arrays.asList("TEAM_SCOPE"));
        // After sync the only queued entry is the learning signal, yet `hasPending` stays false,
        // so only layout controls count as pending.
        assertEquals(1, store.pendingCount());
        assertFalse(adaptive.hasPending(actor, "proj-north", "TEAM_DPR"));
    }
}
