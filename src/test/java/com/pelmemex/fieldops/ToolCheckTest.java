/*
 * Covers the tool check screen in three cases: a quick check reached from the flow screen, and a
 * weekly full inventory with one N/A item and one shortage. The third case is an offline inventory
 * without a location, kept pending, shown again on reopening and sent once. The count helper
 * answers one tool card at a time, so the order and number of its calls follow the cards of the
 * seeded catalog. Each test reads the recorded check back from the server.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics: the signature is a real PNG (the legacy shadow writes raw pixels, too large to send). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolCheckTest extends ServerTest {
    @Test public void quickCheckForTheChosenTeamTowerAndShiftIsRecorded() throws Exception {
        Activity flow = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(flow, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(flow, "Check tools for this shift");
        Activity check = next(flow, ToolCheckActivity.class);
        choose(check, "Alpha Team");
        choose(check, "T02");
        click(check, "Yes · all needed tools are present");
        choose(check, "Ana Lund");
        draw(view(check, ToolcheckSignaturePad.class));
        click(check, "Confirm & continue");
        // The first confirm is refused because the declaration box is still unticked; ticking it
        // and confirming again records the check.
        waitFor(check, "Choose the technician and confirm the declaration.");
        view(check, CheckBox.class).performClick();
        click(check, "Confirm & continue");
        waitUntil(check, check::isFinishing);
        // The chosen tower T02 shows up as location loc-t02 on the recorded check.
        JSONObject recorded = server.find("toolChecks", "locationId", "loc-t02");
        assertEquals("QUICK", recorded.getString("mode"));
        assertEquals("team-alpha", recorded.getString("teamId"));
        assertEquals("tc-alpha-weekly", recorded.getString("inventoryCheckId"));
        assertEquals("person-ana", recorded.getJSONObject("checkedBy").getString("id"));
    }

    @Test public void weeklyFullInventoryRecordsEachToolsConditionAndCount() throws Exception {
        Activity home = signIn("ines.berg", "ines-field-1");
        click(home, "Open weekly inventory");
        Activity check = next(home, ToolCheckActivity.class);
        choose(check, "Bravo Team");
        waitFor(check, "Weekly toolkit inventory");
        // Card by card: the first tool is counted 2, the second is marked missing at 0, the third
        // is not needed with a note, and two more follow, making the five items asserted below.
        count(check, "Accounted for", "2");
        count(check, "Missing / low", "0");
        click(check, "Not needed here");
        type(check, "Note / reason for N/A", "No crimping on this string");
        click(check, "Next");
        count(check, "Accounted for", "1");
        count(check, "Accounted for", "1");
        // Because of this shortage the recorded check is expected as FAILED with shortagesRecorded
        // true.
        waitFor(check, "Cable cutter: shortage · counted 0 / 1");
        choose(check, "Olav Dahl");
        draw(view(check, ToolcheckSignaturePad.class));
        view(check, CheckBox.class).performClick();
        click(check, "Review & record full inventory");
        waitUntil(check, check::isFinishing);
        JSONObject recorded = server.find("toolChecks", "teamId", "team-bravo");
        assertEquals("FULL", recorded.getString("mode"));
        assertEquals("FAILED", recorded.getString("state"));
        assertTrue(recorded.getBoolean("shortagesRecorded"));
        JSONArray items = recorded.getJSONArray("items");
        assertEquals(5, items.length());
        // Index 2 is the third card, the one marked Not needed here.
        assertEquals("NA", items.getJSONObject(2).getString("status"));
        assertEquals("No crimping on this string", items.getJSONObject(2).getString("note"));
    }

    @Test public void inventoryWithoutALocationIsRecordedOfflineShownPendingAndSentOnce() throws Exception {
        Activity home = signIn("ines.berg", "ines-field-1");
        // The app's own offline preparation stores every team's catalog without a location first.
        waitFor(home, "Offline work and project references are ready.");
        online(false);
        click(home, "Open weekly inventory");
        Activity check = next(home, ToolCheckActivity.class);
        choose(check, "Bravo Team");
        waitFor(check, "Offline · your physical check is retained until the server confirms receipt.");
        // All five cards are accounted for in full, so this inventory is expected to pass.
        for (String quantity : new String[] {"2", "1", "1", "1", "1"}) count(check, "Accounted for", quantity);
        choose(check, "Olav Dahl");
        draw(view(check, ToolcheckSignaturePad.class));
        view(check, CheckBox.class).performClick();
        click(check, "Review & record full inventory");
        waitFor(check, "Check saved offline. Pending confirmation does not unlock work.");
        waitFor(check, "Saved on this device · waiting for server receipt.");
        // Finishing and reopening shows the pending copy outlives the first activity.
        check.finish();
        // Reopened, the inventory without a location shows its pending copy, not a new form.
        click(home, "Open weekly inventory");
        Activity reopened = next(home, ToolCheckActivity.class);
        choose(reopened, "Bravo Team");
        waitFor(reopened, "Saved on this device · waiting for server receipt.");
        assertNull(server.find("toolChecks", "teamId", "team-bravo"));
        online(true);
        // The connection drops during the refresh that follows the received check.
        server.dropAnswersTo = "GET /api/mobile/native/bootstrap";
        // Sync runs on its own thread and is joined, so the server state is settled before the
        // assertions.
        Thread sync = new Thread(() -> NativeAutoSync.syncNow(check));
        sync.start();
        sync.join();
        JSONObject recorded = server.find("toolChecks", "teamId", "team-bravo");
        JSONArray checks = server.list("toolChecks");
        int bravo = 0;
        for (int i = 0; i < checks.length(); i++) if ("team-bravo".equals(checks.getJSONObject(i).getString("teamId"))) bravo++;
        // Counting every team-bravo row instead of using find shows the check was stored exactly
        // once despite the dropped refresh.
        assertEquals(1, bravo);
        assertEquals(0, new NativeStore(check).pendingCount());
        // An empty locationId confirms the check was stored without a location.
        assertEquals("", recorded.getString("locationId"));
        assertEquals("PASSED", recorded.getString("state"));
        assertEquals("person-olav", recorded.getJSONObject("checkedBy").getString("id"));
    }

    /** Answers the shown tool card with a condition and a count, then moves on. */
    private static void count(Activity check, String condition, String quantity) {
        click(check, condition);
        type(check, "Actual counted quantity", quantity);
        // The last card shows Review & sign instead of Next, so the same helper also closes the
        // item list.
        click(check, screen(check).contains("Review & sign") ? "Review & sign" : "Next");
    }
}
