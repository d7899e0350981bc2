/*
 * Drives FirfActivity from the home Actions menu. A rough story is turned into draft wording, one
 * section is refined, a picked photo is attached, and the send is queued offline and then replayed
 * by NativeAutoSync. The assertions check the single stored record, its section text and photo
 * flags, the empty pending queue, and that the local draft store marks the draft SENT.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class FirfTest extends ServerTest {
    @Test public void firfDraftedFromAStoryWithAPhotoIsQueuedAndReplayedOnce() throws Exception {
        Activity home = signIn("team.alpha", "alpha-field-1");
        press(home, "Actions");
        press(home, "FIRF");
        FirfActivity firf = next(home, FirfActivity.class);
        press(firf, "Open FIRF form");
        type(firf, "Type what happened roughly", "Cable gland cracked on T01 during torqueing. Work was stopped and the area made safe. The gland should be replaced.");
        press(firf, "Build complete FIRF from story");
        waitFor(firf, "Draft wording prepared");
        // The description is retyped as rough lines for Refine this section to rewrite; the stored
        // description later reads as the refined sentences.
        type(firf, "Detailed Description Issue", "gland cracked during torqueing\nwork stopped");
        press(firf, "Refine this section");
        waitFor(firf, "Wording applied");
        press(firf, "+ Photo / evidence");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // A one-slot array lets the lambda keep the intent it takes. Each poll removes one started
        // intent, so polling goes on until a document picker shows up.
        ShadowActivity.IntentForResult[] picker = new ShadowActivity.IntentForResult[1];
        waitUntil(firf, () -> (picker[0] = shadowOf(firf).getNextStartedActivityForResult()) != null
                && Intent.ACTION_OPEN_DOCUMENT.equals(picker[0].intent.getAction()));
        // A real 40 by 30 PNG in the cache folder is returned as a file address, so the app has an
        // image it can decode.
        File image = new File(firf.getCacheDir(), "gland.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(firf).receiveResult(picker[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        waitFor(firf, "Photo added");
        click(firf, "I confirm this is a non-HSE");
        online(false);
        press(firf, "Send FIRF");
        waitFor(firf, "Queued · sends automatically");
        assertEquals(0, server.list("firfRecords").length());

        online(true);
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        // Two sync passes still leave exactly one stored record.
        NativeAutoSync.syncNow(RuntimeEnvironment.getApplication());
        assertEquals(1, server.list("firfRecords").length());
        JSONObject stored = server.list("firfRecords").getJSONObject(0), photo = stored.getJSONArray("photos").getJSONObject(0);
        assertEquals("Cable gland cracked on T01 during torqueing", stored.getJSONObject("record").getString("title"));
        assertEquals("Gland cracked during torqueing. Work stopped.", stored.getJSONObject("record").getString("description"));
        assertEquals("The gland should be replaced.", stored.getJSONObject("sections").getString("suggestedAction"));
        assertEquals("description", photo.getString("sectionKey"));
        // The photo is tied to the description section and is marked both uploaded and received.
        assertEquals(true, photo.getBoolean("uploaded") && photo.getBoolean("received"));
        assertEquals(0, new NativeStore(firf).pendingCount());
        assertEquals("SENT", new NativeFirfDraftStore(firf).list("user-team-alpha", "proj-north").getJSONObject(0).getString("state"));
    }
}
