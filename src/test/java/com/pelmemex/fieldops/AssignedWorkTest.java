/*
 * Walks `MainActivity` through the ways of opening assigned work. A `workPackageId` extra opens
 * T02 right after sign-in, and the chooser then selects T01 by template, string and tower. The
 * tour continues through a read-only saved report and a QC walkdown item saved offline, so the
 * server receives no responses. Finally the launcher's resume card reopens that sheet with its
 * unsynced status. A second test shows that a package without a `stringId` can still be opened
 * through the chooser.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AssignedWorkTest extends ServerTest {
    @Test
    public void deepLinkChooserHistoryWalkdownAndResumeCardOpenAssignedWork() throws Exception {
        // The extra names a package, so the screen opens T02 directly once sign-in completes.
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MainActivity.class).putExtra("workPackageId", "wp-t02-hv-term")).setup().get();
        signIn(main, "team.alpha", "alpha-field-1", "Sign in");
        waitFor(main, "Tower T02 · Cable C-T01-T02");

        click(main, "← Assigned work");
        click(main, "Choose work package");
        // The chooser narrows by template, then string S01, then tower T01.
        select(main, "HV array cable termination");
        select(main, "S01");
        select(main, "T01");
        click(main, "Open selected work");
        waitFor(main, "Tower T01 · Cable C-T01-T02");

        click(main, "← Assigned work");
        click(main, "Done / reports");
        waitFor(main, "1 saved sheet(s)");
        click(main, "View saved sheet");
        waitFor(main, "Saved report · read only");

        click(main, "← Assigned work");
        click(main, "Tower QC / As-Left");
        select(main, "T01");
        click(main, "Open walkdown");
        waitFor(main, "Housekeeping and access");
        // With the network off, the draft save stays local. The null `responses` on wp-t01-qc
        // confirms nothing reached the server.
        online(false);
        click(main, "Open item");
        click(main, "Save draft");
        waitFor(main, "Sign & send report");
        assertNull(server.find("workPackages", "id", "wp-t01-qc").optJSONArray("responses"));

        // The launcher offers the sheet with unsent answers and opens it by its workPackageId.
        Activity home = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        click(home, "Resume work sheet");
        // The intent the launcher started is fed to a new `MainActivity`, and the sheet must open
        // with its waiting-to-sync status.
        Activity sheet = Robolectric.buildActivity(MainActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(sheet, "Tower T01");
        waitFor(sheet, "Revision 2 · Open · work in progress · answers/photos waiting to sync");
    }

    @Test
    public void chooserOpensAPackageThatHasNoString() throws Exception {
        // Without a `stringId`, the chooser goes straight from template to tower, with no string
        // selection between them.
        server.find("workPackages", "id", "wp-t02-hv-term").remove("stringId");
        // Session and download are prepared without the UI, so the test starts at the chooser.
        signedIn("team.alpha", "alpha-field-1");
        downloaded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Choose work package");
        select(main, "HV array cable termination");
        select(main, "T02");
        click(main, "Open selected work");
        waitFor(main, "Tower T02 · Cable C-T01-T02");
    }
}
