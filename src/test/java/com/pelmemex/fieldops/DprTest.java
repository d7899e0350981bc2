/*
 * Runs DprActivity end to end against the test server. The tests cover a team DPR queued offline
 * and replayed by NativeAutoSync, a vessel DPR with a newly added vessel and an accepted AI
 * summary, draft settings with adaptive layout sync, and resuming a draft from the home card.
 * openDpr opens the form from a signed-in home screen and waits for its Send DPR button.
 * signAndSend fills the signature step and waits for the activity to finish, so every sending test
 * relies on that finish to know the send step is done.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class DprTest extends ServerTest {
    @Test public void teamDprSentOfflineIsQueuedAndReplayedOnce() throws Exception {
        DprActivity dpr = openDpr(signIn("team.alpha", "alpha-field-1"));
        choose(dpr, "Alpha Team");
        choose(dpr, "Day shift");
        choose(dpr, "String S01");
        choose(dpr, "T01");
        // Yesterday in Europe/Oslo is the reporting date; the fixed zone gives the same date
        // whatever the default zone of the test machine.
        type(dpr, "YYYY-MM-DD", LocalDate.now(ZoneId.of("Europe/Oslo")).minusDays(1).toString());
        click(dpr, "Add operational event");
        // The From and Until fields of the event just added are found by their labels and set
        // directly.
        after(dpr, "From *", EditText.class).setText("08:00");
        after(dpr, "Until", EditText.class).setText("09:30");
        type(dpr, "Activity name or N/A", "Cable pull-in at T01");
        type(dpr, "Work completed", "Pulled in the array cable at T01.");
        type(dpr, "Left to do", "Terminate the cable.");
        // Going offline just before sending makes the send queue on the device; the toast and the
        // empty server list confirm nothing reached the server.
        online(false);
        signAndSend(dpr);
        assertEquals("Waiting to send — saved on this device. Sending resumes automatically when connected.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.list("dprReports").length());

        online(true);
        // syncNow runs twice so the test can check that the queued report is stored once and not
        // once per pass.
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        assertEquals(1, server.list("dprReports").length());
        JSONObject stored = server.list("dprReports").getJSONObject(0);
        assertEquals("team-alpha", stored.getString("teamId"));
        assertEquals("T01", stored.getString("tower"));
        assertEquals("Cable pull-in at T01", stored.getJSONArray("operationalTimeline").getJSONObject(0).getString("narrative"));
        assertEquals("Ana Lund", stored.getJSONObject("executionSignature").getString("signerName"));
        assertEquals(0, new NativeStore(dpr).pendingCount());
    }

    @Test public void vesselDprWithAnAddedVesselAndAcceptedAiSummaryIsSent() throws Exception {
        DprActivity dpr = openDpr(signIn("ines.berg", "ines-field-1"));
        click(dpr, "Vessel DPR");
        // The vessel is created in the form's add dialog and selected; the server later holds it
        // with type SOV, and its id becomes the report's vesselId.
        click(dpr, "+ Add vessel");
        type(dpr, "Vessel name", "Storm Petrel");
        choose(dpr, "SOV");
        press(dpr, "Save & use");
        waitFor(dpr, "Storm Petrel");
        choose(dpr, "Day shift");
        type(dpr, "Field stay", "Standby at T01 for weather.");
        click(dpr, "Prepare AI shift summary");
        waitFor(dpr, "Saved-record summary");
        // Accepting the summary appends it to the comments under a Reviewed shift summary heading
        // and records ACCEPTED feedback on the server's AI interaction.
        click(dpr, "Use in draft comments");
        waitFor(dpr, "Feedback saved");
        signAndSend(dpr);

        assertEquals("DPR sent to the software. Review status is available in Reports.", ShadowToast.getTextOfLatestToast());
        JSONObject vessel = server.find("vessels", "name", "Storm Petrel"), stored = server.list("dprReports").getJSONObject(0);
        assertEquals("SOV", vessel.getString("type"));
        assertEquals(vessel.getString("id"), stored.getString("vesselId"));
        assertEquals("VESSEL", stored.getString("type"));
        assertEquals("Standby at T01 for weather.\n\nReviewed shift summary:\nStorm Petrel · Day shift · " + stored.getString("date")
                + ": Standby at T01 for weather.", stored.getString("comments"));
        assertEquals("ACCEPTED", server.list("dprAiInteractions").getJSONObject(0).getJSONObject("feedback").getString("signal"));
    }

    @Test public void draftIsResumedAndDeletedAndLayoutEnabledThenReset() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        DprActivity dpr = openDpr(home);
        click(dpr, "DPR settings / saved drafts");
        click(dpr, "Enable automatic layout");
        type(dpr, "Work completed", "Glands fitted at T02.");
        // Idling the main looper for a second lets delayed work run before the screen is left; the
        // later resume finds the typed text, so the draft was saved by then.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(dpr, "← FieldOps");
        // The layout mode reaches the server only through a sync, so syncNow runs before
        // adaptiveProfiles is read.
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        assertEquals("ADAPTIVE", server.find("adaptiveProfiles", "form", "TEAM_DPR").getString("mode"));

        dpr = openDpr(home);
        click(dpr, "DPR settings / saved drafts");
        click(dpr, "Use standard layout / reset learning");
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        assertEquals("STANDARD", server.find("adaptiveProfiles", "form", "TEAM_DPR").getString("mode"));
        // The button reports one local draft, and picking the first dialog item restores its text.
        click(dpr, "Resume a local DPR draft · 1");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        waitFor(dpr, "Glands fitted at T02.");
        click(dpr, "DPR settings / saved drafts");
        click(dpr, "Delete draft");
        press(dpr, "Delete");
        // Deleting finishes the activity and moves the draft's text into the project's
        // deleted-drafts list.
        waitUntil(dpr, dpr::isFinishing);
        assertTrue(new NativeStore(dpr).deletedReportingDrafts("proj-north").toString().contains("Glands fitted at T02."));
    }

    @Test public void resumeCardOpensTheDraftWithTheCurrentCapabilitiesAndRestoresItsEvent() throws Exception {
        // The event catalog holds an empty entry.
        server.list("timelineActivities").put(JSONObject.NULL);
        // The form must still open and add an event even with the null catalog entry.
        DprActivity dpr = openDpr(signIn("team.alpha", "alpha-field-1"));
        click(dpr, "Add operational event");
        type(dpr, "Activity name or N/A", "Cable pull-in at T01");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        click(dpr, "← FieldOps");
        Activity home = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        waitFor(home, "Resume DPR");
        // Meanwhile the office enables vessel DPRs and a background download stores that.
        server.find("users", "id", "user-team-alpha").getJSONObject("capabilities").put("vesselDpr", true);
        // The new capability is stored before Resume DPR is pressed. The resumed intent then
        // carries vesselDpr true, taken from the current capabilities and not from those in place
        // when the draft was made.
        downloaded();
        click(home, "Resume DPR");
        DprActivity resumed = next(home, DprActivity.class);
        assertTrue(resumed.getIntent().getBooleanExtra("vesselDpr", false));
        waitFor(resumed, "Cable pull-in at T01");
    }

    /**
     * Clicks Open DPR, takes the next started DprActivity and waits for its Send DPR button, so
     * callers start from a drawn form.
     */
    private static DprActivity openDpr(Activity home) {
        click(home, "Open DPR");
        DprActivity dpr = next(home, DprActivity.class);
        waitFor(dpr, "Send DPR");
        return dpr;
    }

    private static void signAndSend(DprActivity dpr) {
        click(dpr, "Send DPR");
        // The Send with these details confirm step is clicked only when it is shown.
        if (screen(dpr).contains("Send with these details")) click(dpr, "Send with these details");
        type(dpr, "Signing person's full name", "Ana Lund");
        click(dpr, "I confirm this DPR");
        // A stroke is drawn on the signature pad before Sign & send is pressed.
        draw(view(dpr, ToolcheckSignaturePad.class));
        press(dpr, "Sign & send");
        waitUntil(dpr, dpr::isFinishing);
    }
}
