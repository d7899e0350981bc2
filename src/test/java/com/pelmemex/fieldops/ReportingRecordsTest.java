/*
 * Checks that the reports screen lists both a local DPR draft written straight into NativeStore
 * and the execution records downloaded from the stub server. It then runs the delete-and-restore
 * cycle on that draft and follows the screen's three links, to the DPR editor, the assigned work
 * package and project insights.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

public class ReportingRecordsTest extends ServerTest {
    @Test public void reportsListLocalDraftsAndDownloadedRecordsAndDeleteRestoreAndOpenThem() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        // A team DPR started earlier on this device and kept as a local draft.
        new NativeStore(home).saveReportingDraft("proj-north", new JSONObject().put("id", "draft-1").put("projectId", "proj-north").put("type", "TEAM")
                .put("state", "LOCAL_DRAFT").put("updatedAt", Instant.now().toString()).put("fields", new JSONObject().put("date", "2026-01-12")));
        press(home, "Reports");
        click(home, "Open reports & local drafts");
        ReportingRecordsActivity reports = next(home, ReportingRecordsActivity.class);
        waitFor(reports, "Local draft — not submitted");
        // The downloaded execution records carry the server's status and version.
        JSONObject submitted = server.find("workPackages", "id", "wp-oss-qc");
        // The expected version is read from the server's record and not fixed, so it matches
        // whatever version the seeded package carries.
        waitFor(reports, "Last downloaded status: Signed and sent · version " + submitted.getInt("serverVersion"));
        waitFor(reports, "Last downloaded status: Not started · version 1");

        click(reports, "Delete draft");
        // press matches the whole label, because click on "Delete" would find "Delete draft"
        // first; the same holds for "Restore" below.
        press(reports, "Delete");
        click(reports, "Deleted local drafts · 1");
        click(reports, "Restore draft");
        press(reports, "Restore");
        waitFor(reports, "Local draft — not submitted");
        // The restored draft leaves the deleted list.
        assertFalse(screen(reports).contains("Deleted local drafts"));

        click(reports, "Resume draft");
        Intent dpr = started(reports);
        assertEquals(DprActivity.class.getName(), dpr.getComponent().getClassName());
        // The restored draft takes a fresh id and names the one it came from.
        assertEquals("draft-1", new NativeStore(reports).reportingDraft("proj-north", dpr.getStringExtra("draftId")).getString("restoredFromDraftId"));
        click(reports, "Open assigned evidence record");
        Intent work = started(reports);
        assertEquals(MainActivity.class.getName(), work.getComponent().getClassName());
        // Only the project of the opened work package is checked, so any package of proj-north
        // assigned to the team passes.
        assertEquals("proj-north", server.find("workPackages", "id", work.getStringExtra("workPackageId")).getString("projectId"));
        click(reports, "Project insights & reviewed learning");
        assertEquals(InsightsActivity.class.getName(), started(reports).getComponent().getClassName());
    }
}
