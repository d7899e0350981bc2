/*
 * Drives the home screens of SelfServiceFlowActivity and FlowActivity against the test server to
 * check four things: the project-data download after sign-in, a manual refresh after the server's
 * assignments change, start-up while offline from the stored bootstrap, and signing in again once
 * the server forgets the session. Server data is edited in place through server.find, so a refresh
 * must be clicked before a new count can appear.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

public class BootstrapTest extends ServerTest {
    @Test
    public void homeShowsThePagedDownloadRefreshesFallsBackOfflineAndAnExpiredSessionSignsInAgain() throws Exception {
        Activity home = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        click(home, "Remember this login on this device");
        signIn(home, "team.alpha", "alpha-field-1", "Enter FieldOps");
        waitFor(home, "Offline work and project references are ready.");
        click(home, "Work");
        waitFor(home, "3 active work packages available to this login.");
        // The stored bootstrap holds four work packages while the Work page reports three active
        // ones, so the stored list and the shown active count differ here.
        assertEquals(4, new NativeStore(home).readBootstrap().getJSONArray("workPackages").length());

        // Refreshed data shows once the page is next drawn.
        server.find("workPackages", "id", "wp-t02-fo-splice").getJSONArray("assignedTo").put("user-team-alpha");
        // Waiting for both progress texts to go makes sure the refresh has finished before Work is
        // opened again. The added assignment raises the count from 3 to 4.
        click(home, "Refresh project data");
        waitGone(home, "Updating assigned work");
        waitGone(home, "Downloaded ");
        click(home, "Work");
        waitFor(home, "4 active work packages available to this login.");

        online(false);
        // A new activity started while offline must show the offline banner and still read the
        // four active packages stored on the device.
        Activity offline = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        waitFor(offline, "Offline — downloaded work and local drafts remain available.");
        click(offline, "Work");
        waitFor(offline, "4 active work packages available to this login.");

        // The server no longer knows the session: the bootstrap's 401 returns to the remembered login.
        online(true);
        server.sessions.clear();
        click(offline, "Refresh project data");
        click(offline, "Enter FieldOps");
        waitFor(offline, "4 active work packages available to this login.");
        // A fresh server session for user-team-alpha shows that signing in again reached the
        // server, not just the local screen.
        assertTrue(server.sessions.containsValue("user-team-alpha"));
    }

    @Test
    public void fieldFlowHomeShowsTheFinishedPagedDownloadAndARefresh() throws Exception {
        // Field Flow shows the first assigned package and counts the rest. The count falls from 3
        // to 2 once wp-oss-qc is reassigned, and that package's Offshore substation text leaves
        // the screen.
        Activity flow = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(flow, "ines.berg", "ines-field-1", "Enter Field Flow");
        waitFor(flow, "3 more assigned work packages behind this one.");
        // The partial download progress must not stay on screen once the download has finished.
        assertFalse(screen(flow).contains("Downloaded 2 of 4"));
        server.find("workPackages", "id", "wp-oss-qc").put("assignedTo", new JSONArray().put("user-team-alpha"));
        click(flow, "Refresh");
        waitFor(flow, "2 more assigned work packages behind this one.");
        assertFalse(screen(flow).contains("Offshore substation"));
    }
}
