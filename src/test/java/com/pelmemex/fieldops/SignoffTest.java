/*
 * Drives the walkdown sign-off end to end. It copies the seeded OSS walkdown's answers onto the
 * T01 package so both steps are passed, then opens the sign-and-send dialog and checks that a send
 * without a signature is refused. It then chooses a signer, draws a signature and ticks the
 * declaration before sending again. The server record must then show supervisor review and the
 * chosen signer.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SignoffTest extends ServerTest {
    @Test public void signedReportIsSentWithTheChosenSigner() throws Exception {
        // Both walkdown steps are recorded and passed (the answers of the seeded OSS walkdown).
        JSONObject wp = server.find("workPackages", "id", "wp-t01-qc");
        // Round-tripping through a string parses a fresh JSONArray, so the T01 package gets its
        // own copy of the responses instead of sharing the OSS package's objects.
        wp.put("responses", new JSONArray(server.find("workPackages", "id", "wp-oss-qc").getJSONArray("responses").toString()));
        signedIn("team.alpha", "alpha-field-1");
        MainActivity a = openWalkdown();
        waitFor(a, "2 of 2 controlled steps complete");
        click(a, "Sign & send report");
        waitFor(a, "Confirm the recorded work");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(a, "Draw your signature before sending.");

        choose(a, "Ana Lund");
        draw(view(a, ToolcheckSignaturePad.class));
        view(a, CheckBox.class).setChecked(true);
        // The dialog fetched before the refused send is pressed again, so it must still be the one
        // on screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Completion is read from the locally stored bootstrap, not the screen: it counts once the
        // stored T01 package has a non-empty submittedAt.
        waitUntil(a, () -> !ReportingPolicy.byId(new NativeStore(a).readBootstrap().optJSONArray("workPackages"), "wp-t01-qc").optString("submittedAt").isEmpty());
        click(a, "← Assigned work");
        click(a, "Done / reports");
        waitFor(a, "NRW · T01");
        waitFor(a, "2 saved sheet(s)");
        assertEquals("AWAITING_SUPERVISOR_REVIEW", wp.getString("status"));
        assertEquals("person-ana", wp.getJSONObject("signoff").getJSONObject("signerPerson").getString("id"));
    }
}
