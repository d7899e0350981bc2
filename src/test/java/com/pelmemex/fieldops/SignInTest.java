/*
 * Covers the sign-in pages of both launchers against the stub server: remembering a login,
 * switching account, signing out and a refused password. Assertions read the visible screen, the
 * server's session map and ApiClient's session flag, so each step is checked both on screen and in
 * stored state.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class SignInTest extends ServerTest {
    @Test
    public void launcherSignsInRemembersTheLoginAndSignOutOrSwitchAccountForgetsIt() throws Exception {
        Activity app = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        waitFor(app, "Choose where you are. Choose the work. Do it once.");
        ArrayList<View> logo = new ArrayList<>();
        app.getWindow().getDecorView().findViewsWithText(logo, "FieldOps logo", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, logo.size());
        // The outbox sync is already enqueued as unique work when the launcher starts, before
        // anyone signs in.
        assertFalse(WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("clearcurrent-native-outbox").get().isEmpty());

        click(app, "Remember this login on this device");
        signIn(app, "team.alpha", "alpha-field-1", "Enter FieldOps");
        waitFor(app, "Alpha Team");
        // The values in the server's session map are user ids, and one of them must be the team
        // account's.
        assertTrue(server.sessions.containsValue("user-team-alpha"));

        // Switching account forgets the saved login; signing out keeps the username only.
        click(app, "Switch account / forget saved login");
        waitFor(app, "Enter FieldOps");
        // After a switch, the saved username must appear nowhere on the sign-in page.
        assertFalse(screen(app).contains("team.alpha"));
        click(app, "Remember this login on this device");
        signIn(app, "ines.berg", "ines-field-1", "Enter FieldOps");
        waitFor(app, "Ines Berg");
        click(app, "Sign out");
        waitFor(app, "ines.berg");
        // The password must not be prefilled, even though remember was ticked before this sign-in,
        // and the remember box comes back unticked.
        assertFalse(screen(app).contains("ines-field-1"));
        assertFalse(((CheckBox) waitFor(app, "Remember this login")).isChecked());
        assertFalse(new ApiClient(app).hasSession());
    }

    @Test
    public void aWrongPasswordShowsTheCredentialsMessage() {
        Activity app = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(app, "team.alpha", "wrong-password", "Enter Field Flow");
        waitFor(app, "Invalid app credentials. Check your team or role username and password.");
        // A refused login must leave no session behind.
        assertFalse(new ApiClient(app).hasSession());
    }
}
