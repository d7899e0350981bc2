/*
 * Checks that a safety observation sent while offline is queued, not posted, and is delivered
 * exactly once after the connection returns. The form is filled as an anonymous at-risk
 * observation that needs further action, and the stored server report is compared field by field.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SocTest extends ServerTest {
    @Test public void safetyObservationSavedOfflineIsReplayedOnce() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        press(home, "Actions");
        press(home, "SOC");
        SocActivity soc = next(home, SocActivity.class);
        waitFor(soc, "Ready to record your observation");
        click(soc, "At risk");
        click(soc, "Anonymous");
        type(soc, "BLP / OSS", "T01 platform");
        type(soc, "PPE", "Lifting");
        type(soc, "Describe what you saw", "Tag line missing on the davit lift.");
        type(soc, "What was done immediately", "Lift stopped until a tag line was fitted.");
        click(soc, "Further action required");
        // Going offline just before sending is what makes the activity close with the
        // saved-for-later toast while the server list stays empty.
        online(false);
        click(soc, "Send to HSE");
        waitUntil(soc, soc::isFinishing);
        assertEquals("Saved to send automatically when connected", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.list("socReports").length());

        online(true);
        // Sync runs twice in a row; a single stored report and a pending count of zero show the
        // second run sends nothing again.
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        assertEquals(1, server.list("socReports").length());
        JSONObject stored = server.list("socReports").getJSONObject(0);
        // The At risk choice is stored as NEGATIVE, and Anonymous leaves reportedBy as JSON null.
        assertEquals("NEGATIVE", stored.getString("observationType"));
        assertEquals(true, stored.getBoolean("anonymous"));
        assertEquals(JSONObject.NULL, stored.get("reportedBy"));
        assertEquals("Tag line missing on the davit lift.", stored.getString("description"));
        assertEquals(true, stored.getBoolean("furtherActionRequired"));
        assertEquals(0, new NativeStore(soc).pendingCount());
    }
}
