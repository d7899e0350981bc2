/*
 * Tests the outbox in two ways. Records queued while offline must be sent when sync is pressed
 * from the home list. A step whose server answer is lost must stay queued and be applied only once
 * on the next sync, as the server's applied keys show.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends ServerTest {
    @Test public void syncSendsEachQueuedRecordFromHome() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        toolsChecked("wp-t01-hv-term");
        MainActivity a = openWork("wp-t01-hv-term");
        waitFor(a, "Server-confirmed clock");
        online(false);
        click(a, "Start");
        click(a, "Confirm actual action");
        waitFor(a, "Actual action saved locally");
        click(a, "Open item");
        after(a, "Permit number", EditText.class).setText("PTW-4471");
        click(a, "Save draft");
        waitFor(a, "controlled steps complete");
        click(a, "← Assigned work");
        online(true);
        // The sync button label carries the queue size: the offline clock start and the draft make
        // 2, and it must fall to 0.
        click(a, "Sync 2");
        waitFor(a, "Sync 0");
        assertFalse(screen(a).contains("waiting to sync"));
        JSONObject wp = server.find("workPackages", "id", "wp-t01-hv-term");
        assertEquals("WORKING", wp.getJSONObject("clock").getString("state"));
        assertEquals("PTW-4471", wp.getJSONArray("responses").getJSONObject(0).getJSONObject("value").getJSONObject("fields").getString("permit_no"));
    }

    @Test public void stepWhoseAnswerIsLostStaysInTheOutboxAndTheNextSyncStoresItOnce() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        MainActivity a = openWalkdown();
        click(a, "Open item");
        choose(a, "Yes");
        choose(a, "Pass");
        // With the answer to this PUT dropped, the server still stores the completed step, as
        // asserted below, while the app keeps it pending.
        server.dropAnswersTo = "PUT /api/task-reports/wp-t01-qc/responses";
        click(a, "Save & complete step");
        waitFor(a, "Confirmed locally · pending sync");
        JSONObject wp = server.find("workPackages", "id", "wp-t01-qc");
        assertEquals(1, new NativeStore(a).pendingCount());
        assertEquals("COMPLETED", wp.getJSONArray("responses").getJSONObject(0).getString("status"));

        server.dropAnswersTo = null;
        backgroundSync();
        waitUntil(a, () -> new NativeStore(a).pendingCount() == 0);
        assertEquals(2, wp.getInt("serverVersion"));
        // A single applied key after the replay shows the server took the step only once.
        assertEquals(1, wp.getJSONArray("appliedKeys").length());
    }
}
