/*
 * Walks TemplateLibraryActivity from home. The library saved offline shows first, a search finds
 * the HV termination template, its steps are viewed, assigned work opens, and new work at the
 * substation first runs a tool check. The library's controller is paused and stopped while
 * ToolCheckActivity runs; then the check's result is delivered and the library resumed, so the
 * started work package can be read back from the server.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Native graphics: the signature is a real PNG (the legacy shadow writes raw pixels, too large to send). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest extends ServerTest {
    @Test public void libraryShowsStepsOpensAssignedWorkAndStartsNewWorkAfterTheToolCheck() throws Exception {
        Activity home = signIn("ines.berg", "ines-field-1");
        click(home, "Open work packages");
        // The library is built from the intent home started, so it gets the extras of a real
        // launch.
        ActivityController<TemplateLibraryActivity> controller = Robolectric.buildActivity(TemplateLibraryActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        Activity library = controller.get();
        waitFor(library, "HV termination procedure");
        waitFor(library, "2-draft");
        // The library saved for offline use shows first; type once the current one has replaced it.
        waitGone(library, "Checking the current library");
        type(library, "Find a work package", "HV-TERM");
        click(library, "View");
        waitFor(library, "HOLD POINT · QA REVIEW");
        waitFor(library, "Photo · Earth connection photo · REQUIRED");
        click(library, "← Work packages");
        type(library, "Find a work package", "HV-TERM");
        click(library, "Start work");
        click(library, "Open work");
        assertEquals("wp-t01-hv-term", shadowOf(library).getNextStartedActivity().getStringExtra("workPackageId"));

        click(library, "Choose another location / prepare new work");
        choose(library, "Alpha Team");
        choose(library, "S01");
        choose(library, "OSS1");
        click(library, "Start HV array cable termination");
        // No job-start tool check for the substation this shift yet: the server refuses and the check opens.
        Intent request = started(library);
        // The intent the library started carries loc-oss, the location chosen for the new work.
        assertEquals("loc-oss", request.getStringExtra("locationId"));
        // The library is paused and stopped before the check screen is built, as when the user
        // switches screens.
        controller.pause().stop();
        Activity check = Robolectric.buildActivity(ToolCheckActivity.class, request).setup().get();
        click(check, "Yes · all needed tools are present");
        choose(check, "Ines Berg");
        draw(view(check, ToolcheckSignaturePad.class));
        // The single check box on the check screen is ticked before confirming.
        view(check, CheckBox.class).performClick();
        click(check, "Confirm & continue");
        waitUntil(check, check::isFinishing);
        JSONObject recorded = server.find("toolChecks", "locationId", "loc-oss");
        // The check is stored as QUICK, with person-ines as checker, chosen on screen as Ines
        // Berg.
        assertEquals("QUICK", recorded.getString("mode"));
        assertEquals("person-ines", recorded.getJSONObject("checkedBy").getString("id"));

        // The check's own result intent is the reply to the library's original request; resuming
        // the library then starts the work.
        shadowOf(library).receiveResult(request, Activity.RESULT_OK, shadowOf(check).getResultIntent());
        controller.start().resume();
        Intent opened = started(library);
        JSONObject started = server.find("workPackages", "id", opened.getStringExtra("workPackageId"));
        assertNotNull(started);
        // The new package comes from template tpl-hv-term at loc-oss and is created by the
        // signed-in user.
        assertEquals("tpl-hv-term", started.getString("templateId"));
        assertEquals("loc-oss", started.getString("locationId"));
        assertEquals("user-ines", started.getString("createdBy"));
    }
}
