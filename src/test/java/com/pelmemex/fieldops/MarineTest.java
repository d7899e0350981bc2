/*
 * Checks the acknowledgement of plan revisions in MarineActivity against the test server, and that
 * home keeps the unread count current. In the first test a crew member acknowledges one revision;
 * after sign-out, a supervisor records one on behalf, and the dialog refuses a short reason. The
 * second test posts an acknowledgement through ApiClient as if from another device, then advances
 * the main looper one minute so home shows the lower count.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MarineTest extends ServerTest {
    @Test public void crewMemberAcknowledgesARevisionAndASupervisorRecordsOneOnBehalfWithAReason() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        click(home, "Vessel overview · 3 unread plan revisions");
        MarineActivity marine = next(home, MarineActivity.class);
        waitFor(marine, "Sea Gull");
        waitFor(marine, "3 revisions awaiting acknowledgement");
        click(marine, "Acknowledge revision 2");
        click(marine, "I have read this revision");
        waitFor(marine, "Acknowledged ");
        // The awaiting count drops from 3 to 2 once the acknowledgement is stored.
        waitFor(marine, "2 revisions awaiting acknowledgement");
        JSONObject member = server.find("planAcknowledgements", "updateId", "mov-alpha-1-r2");
        assertEquals("user-team-alpha", member.getString("byId"));
        // A member's own acknowledgement is stored with the member's id and onBehalf false.
        assertEquals(false, member.getBoolean("onBehalf"));

        click(home, "Sign out");
        home = signIn("ines.berg", "ines-field-1");
        // The second user's home shows 2 unread after the first user's acknowledgement.
        click(home, "Vessel overview · 2 unread plan revisions");
        marine = next(home, MarineActivity.class);
        waitFor(marine, "Acknowledged ");
        click(marine, "Record acknowledgement on behalf · 1");
        type(marine, "Required reason", "ok");
        click(marine, "Record on behalf");
        // The reason ok is refused, so nothing is recorded for mov-bravo-1-r1.
        assertNull(server.find("planAcknowledgements", "updateId", "mov-bravo-1-r1"));
        // The dialog stays open on a too short reason.
        type(marine, "Required reason", "Told the skipper by radio");
        click(marine, "Record on behalf");
        waitFor(marine, "Recorded on behalf of vessel");
        JSONObject onBehalf = server.find("planAcknowledgements", "updateId", "mov-bravo-1-r1");
        assertEquals("user-ines", onBehalf.getString("byId"));
        assertEquals("Told the skipper by radio", onBehalf.getString("reason"));
        // Exactly two acknowledgements exist: the member's own and the one recorded on behalf.
        assertEquals(2, server.list("planAcknowledgements").length());
    }

    @Test public void homeRefreshesTheVesselInboxAgainAfterReturningFromTheVessels() throws Exception {
        ActivityController<SelfServiceFlowActivity> screen = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup();
        Activity home = screen.get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter FieldOps");
        click(home, "Vessel overview · 3 unread plan revisions");
        // Pausing and resuming home after opening the vessels must still show 3 unread.
        screen.pause().resume();
        waitFor(home, "Vessel overview · 3 unread plan revisions");
        // A revision acknowledged on another device; home's minute tick shows it.
        new ApiClient(home).sendJson("POST", "/api/marine", new JSONObject().put("action", "ACKNOWLEDGE_UPDATE").put("projectId", "proj-north")
                .put("updateId", "mov-alpha-1-r2").put("idempotencyKey", "other-device-1").put("onBehalfOfVessel", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        waitFor(home, "Vessel overview · 2 unread plan revisions");
    }
}
