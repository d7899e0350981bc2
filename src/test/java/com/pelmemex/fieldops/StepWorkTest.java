/*
 * Exercises a work package's controlled steps on the main screen. The first test checks four
 * things: completing a step with unanswered fields is refused and nothing is sent; a draft stores
 * only the answered field; completing the step moves the counter from 0 to 1 of 2; and a step
 * completed offline stays in the local queue. The second test shows that a save on a package
 * needing a tool check is held until ToolCheckActivity returns the gate, after which the held
 * draft reaches the server.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;

public class StepWorkTest extends ServerTest {
    @Test public void stepSavesDraftCompletesUnderTheStepGateAndStaysInTheOutboxOffline() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        MainActivity a = openWalkdown();
        click(a, "Open item");
        click(a, "Save & complete step");
        waitFor(a, "Area left clean must be answered.");
        waitFor(a, "Confirm the result as Pass before continuing.");
        JSONObject wp = server.find("workPackages", "id", "wp-t01-qc");
        // optJSONArray gives null because the refused save sent nothing to the server.
        assertNull(wp.optJSONArray("responses"));

        choose(a, "Yes");
        click(a, "Save draft");
        waitFor(a, "0 of 2 controlled steps complete");
        // Only the answered field is in the draft, so the fields object has exactly one key.
        assertEquals("{\"clean\":true}", wp.getJSONArray("responses").getJSONObject(0).getJSONObject("value").getJSONObject("fields").toString());
        click(a, "Open item");
        assertEquals("Yes", after(a, "Area left clean", Spinner.class).getSelectedItem());
        choose(a, "Pass");
        click(a, "Save & complete step");
        waitFor(a, "1 of 2 controlled steps complete");
        assertEquals("COMPLETED", wp.getJSONArray("responses").getJSONObject(0).getString("status"));

        online(false);
        after(a, "Cable labels fitted", Button.class).performClick();
        choose(a, "Fitted");
        choose(a, "Pass");
        click(a, "Save & complete step");
        waitFor(a, "2 of 2 controlled steps complete");
        waitFor(a, "Confirmed locally · pending sync");
        // The offline step never reached the server, which still holds one response, while the
        // local queue holds one record.
        assertEquals(1, wp.getJSONArray("responses").length());
        assertEquals(1, new NativeStore(a).pendingCount());
    }

    @Test public void recordingWorkWaitsForTheRequiredToolCheck() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        MainActivity a = openWork("wp-t01-hv-term");
        click(a, "Open item");
        after(a, "Permit number", EditText.class).setText("PTW-4471");
        click(a, "Save draft");
        waitFor(a, "Tool check required before recording work");
        click(a, "Complete tool check");
        Intent check = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ToolCheckActivity.class.getName(), check.getComponent().getClassName());
        assertEquals("wp-t01-hv-term", check.getStringExtra("workPackageId"));
        assertEquals("REQUIRED", new JSONObject(check.getStringExtra("toolCheck")).getString("state"));
        JSONObject wp = server.find("workPackages", "id", "wp-t01-hv-term");
        assertNull(wp.optJSONArray("responses"));

        // The check passes in ToolCheckActivity, which hands back the server's gate: the held save goes on.
        shadowOf(a).receiveResult(check, Activity.RESULT_OK, new Intent().putExtra("toolCheck", toolsChecked("wp-t01-hv-term").toString()));
        waitFor(a, "0 of 4 controlled steps complete");
        assertEquals("PTW-4471", wp.getJSONArray("responses").getJSONObject(0).getJSONObject("value").getJSONObject("fields").getString("permit_no"));
    }
}
