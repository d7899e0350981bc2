package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class OfflinePreparationTest extends ServerTest {
    @Test
    public void preparationMovesFromPreparingToReadyForTheSignedInAccountOnly() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ApiClient api = new ApiClient(app);
        assertEquals("Sign in once to prepare offline project work.", OfflinePreparation.status(app));
        api.login("team.alpha", "alpha-field-1");
        String actor = api.authenticatedActor();
        JSONObject bootstrap = BootstrapDownload.downloadOwned(api, new NativeStore(app), actor, null, () -> true);

        OfflinePreparation.noteDownload(app, bootstrap, actor);
        assertEquals("Remaining offline data prepares automatically. Saved work stays available.",
                OfflinePreparation.status(app));
        OfflinePreparation.download(app, bootstrap);
        assertTrue(OfflinePreparation.awaitIdle(app, () -> false, 60_000));
        assertTrue(OfflinePreparation.status(app).startsWith("Offline work and"));

        // Another account on the same device starts from nothing prepared.
        api.clearSession();
        api.login("ines.berg", "ines-field-1");
        assertFalse(new OfflinePreparationMetadata(app).readyForCurrentActor());
        assertEquals("Remaining offline data prepares automatically. Saved work stays available.",
                OfflinePreparation.status(app));
    }
}
