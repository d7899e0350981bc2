package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DprTest extends ServerTest {
    @Test public void teamDprSentOfflineIsQueuedAndReplayedOnce() throws Exception {
        DprActivity dpr = openDpr(signIn("team.alpha", "alpha-field-1"));
        choose(dpr, "Alpha Team");
        choose(dpr, "Day shift");
        choose(dpr, "String S01");
        choose(dpr, "T01");
        type(dpr, "YYYY-MM-DD", LocalDate.now(ZoneId.of("Europe/Oslo")).minusDays(1).toString());
        click(dpr, "Add operational event");
        type(dpr, "HH:mm", 0, "08:00");
        type(dpr, "HH:mm", 1, "09:30");
        type(dpr, "Activity name or N/A", "Cable pull-in at T01");
        type(dpr, "Work completed", "Pulled in the array cable at T01.");
        type(dpr, "Left to do", "Terminate the cable.");
        online(false);
        signAndSend(dpr);
        assertEquals("Waiting to send — saved on this device. Sending resumes automatically when connected.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.list("dprReports").length());

        online(true);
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

    private static DprActivity openDpr(Activity home) {
        click(home, "Open DPR");
        DprActivity dpr = next(home, DprActivity.class);
        waitFor(dpr, "Send DPR");
        return dpr;
    }

    private static void signAndSend(DprActivity dpr) {
        click(dpr, "Send DPR");
        if (screen(dpr).contains("Send with these details")) confirmDialog();
        type(dpr, "Signing person's full name", "Ana Lund");
        click(dpr, "I confirm this DPR");
        drawSignature(dpr);
        confirmDialog();
        waitUntil("the DPR screen closes", dpr::isFinishing);
    }
}
