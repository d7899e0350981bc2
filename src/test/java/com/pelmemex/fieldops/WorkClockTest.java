/*
 * Runs a work package's clock through start, a pause for waiting, resume and finish. Each online
 * action is confirmed and must appear on the server's event list in order, with the waiting reason
 * kept. The finish made offline stays in the local queue while the server clock is still WORKING.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class WorkClockTest extends ServerTest {
    @Test public void clockStartsPausesResumesAndFinishesQueuedWhenOffline() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        toolsChecked("wp-t01-hv-term");
        MainActivity a = openWork("wp-t01-hv-term");
        waitFor(a, "Server-confirmed clock");
        click(a, "Start");
        click(a, "Confirm actual action");
        waitFor(a, "Actual activity: WORKING");
        click(a, "Pause");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // Waiting / downtime
        type(a, "Reason for waiting", "Crane not available");
        click(a, "Review");
        click(a, "Confirm actual action");
        waitFor(a, "Actual activity: PAUSED");
        click(a, "Resume");
        click(a, "Confirm actual action");
        waitFor(a, "Actual activity: WORKING");
        JSONObject clock = server.find("workPackages", "id", "wp-t01-hv-term").getJSONObject("clock");
        JSONArray events = clock.getJSONArray("events");
        // The three event codes are joined so one assertion checks both their order and their
        // values.
        assertEquals("WORK_STARTED PAUSED_WAITING WORK_RESUMED", events.getJSONObject(0).getString("eventCode") + " "
                + events.getJSONObject(1).getString("eventCode") + " " + events.getJSONObject(2).getString("eventCode"));
        assertEquals("Crane not available", events.getJSONObject(1).getString("reason"));

        online(false);
        after(a, "Pause", Button.class).performClick(); // Finish; the clock's note names it too
        click(a, "Confirm actual action");
        waitFor(a, "Actual action saved locally — not yet received by server.");
        waitFor(a, "Actual activity: FINISHED · local changes waiting to sync");
        // The clock object was read before going offline, and its WORKING state shows the finish
        // never reached the server, while the queued body carries FINISH.
        assertEquals("WORKING", clock.getString("state"));
        assertEquals("FINISH", new NativeStore(a).readQueue().getJSONObject(0).getJSONObject("body").getString("action"));
    }
}
