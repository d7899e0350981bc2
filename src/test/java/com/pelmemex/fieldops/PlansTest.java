package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Test;

public class PlansTest extends ServerTest {
    @Test public void teamAccountRecordsPlanReceiptOnBehalfOfTheTeamWithAReason() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        click(home, "Team plans · 1 awaiting receipt");
        Activity plans = next(home, NativeTeamPlansActivity.class);
        waitFor(plans, "Terminate array cable C-T01-T02 at T01 · Alpha Team");
        click(plans, "Record on behalf of team · Ana Lund");
        type(plans, "Required reason", "Told");
        click(plans, "Record on behalf");
        waitFor(plans, "explain how it was informed");
        // The plan is revised on the server meanwhile: the stale confirmation is refused until refreshed.
        synchronized (server) { server.find("teamPlans", "id", "plan-t01-term").put("locationId", "loc-t02"); }
        type(plans, "Required reason", "Briefed at the morning toolbox talk");
        click(plans, "Record on behalf");
        waitFor(plans, "Receipt was not confirmed: The plan changed since you opened it");
        assertNull(server.find("planAcknowledgements", "personnelId", "person-ana"));
        click(plans, "Refresh team plans");
        waitUntil(plans, () -> !screen(plans).contains("Receipt was not confirmed"));
        click(plans, "Record on behalf of team · Ana Lund");
        type(plans, "Required reason", "Briefed at the morning toolbox talk");
        click(plans, "Record on behalf");
        waitFor(plans, "0 awaiting receipt");
        waitFor(plans, "· on behalf of team");
        JSONObject receipt = server.find("planAcknowledgements", "personnelId", "person-ana");
        assertEquals("plan-t01-term-r2", receipt.getString("updateId"));
        assertTrue(receipt.getBoolean("onBehalfOfTeam"));
        assertEquals("Briefed at the morning toolbox talk", receipt.getString("reason"));
    }

    @Test public void personConfirmsReceiptOfTheTeamPlanAndOfTheirOwnVisit() throws Exception {
        Activity home = signIn("ines.berg", "ines-field-1");
        click(home, "Team plans · 1 awaiting receipt");
        Activity plans = next(home, NativeTeamPlansActivity.class);
        click(plans, "Confirm receipt · Ines Berg");
        click(plans, "I have received this plan");
        waitFor(plans, "0 awaiting receipt");
        click(plans, "Confirm visit receipt · Ines Berg");
        click(plans, "I have received this plan");
        waitUntil(plans, () -> !screen(plans).contains("Confirm visit receipt"));
        JSONObject plan = server.find("planAcknowledgements", "updateId", "plan-t01-term-r2"), visit = server.find("planAcknowledgements", "updateId", "visit-ines-t02-r1");
        assertEquals("person-ines", plan.getString("personnelId"));
        assertFalse(plan.getBoolean("onBehalfOfTeam"));
        assertEquals("person-ines", visit.getString("personnelId"));
        assertEquals(2, server.list("planAcknowledgements").length());
    }
}
