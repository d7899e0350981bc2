/*
 * Checks team arrival and departure reports sent by the background sync. An arrival is stored with
 * its team, asset and action. After the login is moved to another team on the server, a departure
 * is rejected, kept in the local queue as BLOCKED and not stored. The report helper always picks
 * the same team and asset.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TeamLocationTest extends ServerTest {
    @Test public void arrivalIsReplayedAndADepartureTheServerRejectsIsBlockedForReview() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        report(home, "Arrived here");
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        assertEquals(1, server.list("teamLocationReports").length());
        JSONObject stored = server.list("teamLocationReports").getJSONObject(0);
        assertEquals("team-alpha", stored.getString("teamId"));
        assertEquals("T01", stored.getString("assetCode"));
        assertEquals("ARRIVED", stored.getString("action"));

        server.find("users", "id", "user-team-alpha").put("teamId", "team-bravo"); // the office moves the login to another team
        TeamLocationActivity departure = report(home, "Left this location");
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        NativeStore store = new NativeStore(departure);
        // The blocked departure still counts as pending, and the server keeps only the earlier
        // arrival.
        assertEquals("BLOCKED", store.readQueue().getJSONObject(0).getString("syncStatus"));
        assertEquals(1, store.pendingCount());
        assertEquals(1, server.list("teamLocationReports").length());
    }

    /**
     * Returns the report screen so the caller can open a NativeStore on it.
     */
    private static TeamLocationActivity report(Activity home, String action) {
        click(home, "Report team arrival / departure");
        TeamLocationActivity screen = next(home, TeamLocationActivity.class);
        waitFor(screen, "Report team location");
        choose(screen, "Alpha Team");
        choose(screen, "T01");
        click(screen, action);
        waitFor(screen, "Location report saved");
        return screen;
    }
}
