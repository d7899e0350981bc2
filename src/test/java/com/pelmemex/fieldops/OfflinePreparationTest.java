/*
 * Signs in on the self-service launcher, waits for the status line to report offline preparation
 * as ready, then checks that the template library stored in NativeStore is scoped to the signed-in
 * user.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OfflinePreparationTest extends ServerTest {
    @Test
    public void signingInPreparesTheAccountsReferencesUntilTheStatusLineSaysReady() throws Exception {
        Activity home = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        signIn(home, "ines.berg", "ines-field-1", "Enter FieldOps");
        waitFor(home, "Offline work and project references are ready.");
        assertEquals("user-ines", new NativeStore(home).readTemplateLibrary().getJSONObject("scope").getString("userId"));
    }
}
