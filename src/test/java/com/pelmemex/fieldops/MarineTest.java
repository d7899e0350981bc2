package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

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
        waitFor(marine, "2 revisions awaiting acknowledgement");
        JSONObject member = server.find("planAcknowledgements", "updateId", "mov-alpha-1-r2");
        assertEquals("user-team-alpha", member.getString("byId"));
        assertEquals(false, member.getBoolean("onBehalf"));

        click(home, "Sign out");
        home = signIn("ines.berg", "ines-field-1");
        click(home, "Vessel overview · 2 unread plan revisions");
        marine = next(home, MarineActivity.class);
        waitFor(marine, "Acknowledged ");
        click(marine, "Record acknowledgement on behalf · 1");
        type(marine, "Required reason", "ok");
        click(marine, "Record on behalf");
        assertNull(server.find("planAcknowledgements", "updateId", "mov-bravo-1-r1"));
        // The dialog stays open on a too short reason.
        type(marine, "Required reason", "Told the skipper by radio");
        click(marine, "Record on behalf");
        waitFor(marine, "Recorded on behalf of vessel");
        JSONObject onBehalf = server.find("planAcknowledgements", "updateId", "mov-bravo-1-r1");
        assertEquals("user-ines", onBehalf.getString("byId"));
        assertEquals("Told the skipper by radio", onBehalf.getString("reason"));
        assertEquals(2, server.list("planAcknowledgements").length());
    }
}
