/*
 * Exercises plan receipts and plan PDFs against the stub server. A team account records receipt on
 * behalf of a member with a reason, a person confirms their team plan and their own visit, and
 * daily and team-list PDFs are opened for a chosen day. Each test signs in through ServerTest,
 * follows the started screen with next() and checks both what the screen shows and the
 * acknowledgement records the server stored. opened() reads the PDF handed to a viewer straight
 * from the app's cache directory, so two opens of the same plan can be compared.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PlansTest extends ServerTest {
    @Test public void teamAccountRecordsPlanReceiptOnBehalfOfTheTeamWithAReason() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        click(home, "Team plans · 1 awaiting receipt");
        Activity plans = next(home, NativeTeamPlansActivity.class);
        waitFor(plans, "Terminate array cable C-T01-T02 at T01 · Alpha Team");
        click(plans, "Record on behalf of team · Ana Lund");
        type(plans, "Required reason", "Told");
        click(plans, "Record on behalf");
        // The reason "Told" is refused with a request to explain how the member was informed; the
        // longer reason typed below gets past this check.
        waitFor(plans, "explain how it was informed");
        // The plan is revised on the server meanwhile: the stale confirmation is refused until refreshed.
        synchronized (server) { server.find("teamPlans", "id", "plan-t01-term").put("locationId", "loc-t02"); }
        type(plans, "Required reason", "Briefed at the morning toolbox talk");
        click(plans, "Record on behalf");
        waitFor(plans, "Receipt was not confirmed: The plan changed since you opened it");
        // The refused attempt must leave no acknowledgement for Ana on the server.
        assertNull(server.find("planAcknowledgements", "personnelId", "person-ana"));
        click(plans, "Refresh team plans");
        waitGone(plans, "Receipt was not confirmed");
        click(plans, "Record on behalf of team · Ana Lund");
        type(plans, "Required reason", "Briefed at the morning toolbox talk");
        click(plans, "Record on behalf");
        waitFor(plans, "0 awaiting receipt");
        waitFor(plans, "· on behalf of team");
        JSONObject receipt = server.find("planAcknowledgements", "personnelId", "person-ana");
        // The receipt names the revision id of the plan the screen showed after refreshing.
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
        waitGone(plans, "Confirm visit receipt");
        // The team plan and the personal visit each get their own acknowledgement, keyed by update
        // id, and the count below shows that no third record was written.
        JSONObject plan = server.find("planAcknowledgements", "updateId", "plan-t01-term-r2"), visit = server.find("planAcknowledgements", "updateId", "visit-ines-t02-r1");
        assertEquals("person-ines", plan.getString("personnelId"));
        assertFalse(plan.getBoolean("onBehalfOfTeam"));
        assertEquals("person-ines", visit.getString("personnelId"));
        assertEquals(2, server.list("planAcknowledgements").length());
    }

    @Test public void dailyAndTeamPlanPdfsOpenForTheChosenDayAndStayOffline() throws Exception {
        Activity home = signIn("ines.berg", "ines-field-1");
        click(home, "Daily plan & team list PDFs");
        Activity plans = next(home, DailyPlanActivity.class);
        // The plan day follows the Oslo calendar, so the expected titles use today's date in that
        // zone and not the JVM's default zone.
        LocalDate today = LocalDate.now(ZoneId.of("Europe/Oslo"));
        click(plans, "Open daily plan PDF");
        String daily = opened(plans);
        assertTrue(daily.contains("Daily plan - NRW North Ridge Offshore Wind - " + today));
        assertTrue(daily.contains("Alpha Team: Terminate array cable C-T01-T02 at T01 - T01"));
        // With Internet capability removed, opening the plan again must give the identical PDF, so
        // the first copy is served without the network.
        online(false);
        click(plans, "Open daily plan PDF");
        assertEquals(daily, opened(plans));
        online(true);
        // The date button is labelled with the chosen day, and tapping it opens the
        // DatePickerDialog used below.
        click(plans, today.toString());
        LocalDate tomorrow = today.plusDays(1);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(tomorrow.getYear(), tomorrow.getMonthValue() - 1, tomorrow.getDayOfMonth());
        click(plans, "OK");
        click(plans, "Open team plan PDF");
        String team = opened(plans);
        assertTrue(team.contains("Team list - NRW North Ridge Offshore Wind - " + tomorrow));
        assertTrue(team.contains("(Bravo Team - FO - Olav Dahl"));
        // Each expected fragment starts with "(", where a PDF string literal begins, so the match
        // is tied to the start of a text run.
        assertTrue(team.contains("(    As-left walkdown at T02 - T02 - " + tomorrow));
    }

    /** The PDF the screen handed to a viewer: an ACTION_VIEW of a FileProvider uri, read from the file it names. */
    private static String opened(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        // The viewer intent may be started only after the click returns, once the PDF is written,
        // so the started-activity queue is polled; the one-element array lets the lambda keep the
        // intent it found.
        waitUntil(activity, () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // The started intent wraps the ACTION_VIEW intent in its EXTRA_INTENT extra.
        Intent view = started[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The authority is a fixed literal here, so this check only passes for the application id
        // this test suite runs under.
        assertEquals("com.pelmemex.fieldops.toolcheck.pilot.files", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider's "plans" root is the cache directory (res/xml/file_paths.xml).
        assertTrue(view.getData().getPath().startsWith("/plans/"));
        // substring(7) drops the seven characters of "/plans/" to leave a path under the cache
        // directory: for example, "/plans/daily.pdf" becomes "daily.pdf".
        String pdf = new String(Files.readAllBytes(new File(activity.getCacheDir(), view.getData().getPath().substring(7)).toPath()), StandardCharsets.US_ASCII);
        assertTrue(pdf.startsWith("%PDF-"));
        return pdf;
    }
}
