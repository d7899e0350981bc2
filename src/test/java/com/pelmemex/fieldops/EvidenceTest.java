/*
 * Checks photo evidence on a work package step in MainActivity. A camera shot and a picked photo
 * taken offline are kept on the device, queued, and uploaded by a background sync, and a
 * requirement's example photo opens both online and offline. The camera and the picker are
 * answered by hand through Robolectric's shadow activity; the bytes are written, or a stream
 * registered, before each result is delivered, so the app finds content when the result arrives.
 * kinds and summary flatten the queue and the uploaded evidence into strings, and sha256 gives the
 * hex checksum expected on the server.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class EvidenceTest extends ServerTest {
    @Test public void photosTakenOrChosenAreKeptOnTheDeviceAndUploadedOnSync() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        toolsChecked("wp-t01-hv-term");
        MainActivity a = openWork("wp-t01-hv-term");
        click(a, "Open item");
        online(false);
        // The two payloads differ so that their checksums tell the two uploads apart; ISO-8859-1
        // turns each char into exactly one byte.
        byte[] shot = "\u00ff\u00d8\u00ff\u00e0 camera shot of the earth clamps".getBytes(StandardCharsets.ISO_8859_1);
        byte[] chosen = "\u0089PNG\r\n\u001a\n chosen photo of the earth clamps".getBytes(StandardCharsets.ISO_8859_1);

        click(a, "Take photo");
        waitUntil(a, () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes the shot to the file behind the app's FileProvider address.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // The shot is written under the pictures folder's evidence directory, named by the output
        // address's last segment, before RESULT_OK is delivered, so the app reads these bytes when
        // it handles the result.
        Files.write(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "evidence/" + output.getLastPathSegment()).toPath(), shot);
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(a, "Saved for upload and saved in Gallery");
        click(a, "OK");
        // The shot's Gallery row: a published JPEG holding the camera's bytes.
        try (Cursor row = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.IS_PENDING}, null, null, null)) {
            // moveToLast takes the most recently added row, which here is the copy made for this
            // shot.
            assertTrue(row.moveToLast());
            assertEquals("image/jpeg 0", row.getString(1) + " " + row.getInt(2));
            try (InputStream copy = a.getContentResolver().openInputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)))) {
                assertArrayEquals(shot, copy.readAllBytes());
            }
        }

        click(a, "Add existing photo");
        waitUntil(a, () -> shadowOf(a).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A1");
        // The stream is registered for the document address before the result is sent, so reading
        // the picked photo returns chosen.
        shadowOf(a.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(chosen));
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(a, "Selected photo saved for this step");
        JSONObject wp = server.find("workPackages", "id", "wp-t01-hv-term");
        // Nothing is uploaded while offline; the evidence list is either absent or empty.
        assertEquals(0, wp.optJSONArray("evidence") == null ? 0 : wp.getJSONArray("evidence").length());
        JSONArray queue = new NativeStore(a).readQueue();
        // The queue holds two json entries and two evidence entries, alternating, for the two
        // photos.
        assertEquals("[json, evidence, json, evidence]", kinds(queue));

        // Connected again: WorkManager's background pass uploads the photos.
        online(true);
        backgroundSync();
        assertEquals(0, new NativeStore(a).pendingCount());
        JSONArray evidence = wp.getJSONArray("evidence");
        assertEquals(sha256(shot) + " CAMERA true", summary(evidence.getJSONObject(0)));
        assertEquals(sha256(chosen) + " PHOTO_LIBRARY true", summary(evidence.getJSONObject(1)));
        // Both uploads count toward the step's first evidence rule, giving 2.
        assertEquals(2, wp.getJSONArray("responses").getJSONObject(0).getJSONArray("evidenceByRule").getJSONObject(0).getInt("count"));
    }

    @Test public void examplePhotoIsShownAndKeptForOfflineUse() throws Exception {
        signedIn("team.alpha", "alpha-field-1");
        MainActivity a = openWork("wp-t01-hv-term");
        click(a, "Open item");
        // The same steps run connected and then disconnected; the second pass must still show the
        // picture from the copy saved offline.
        for (boolean connected : new boolean[] {true, false}) {
            online(connected);
            click(a, "View example photo");
            waitFor(a, "View example photo · saved offline");
            // The server's example for this requirement is a 160 x 120 picture.
            assertEquals(160, after(a, "Earth connection photo", ImageView.class).getDrawable().getIntrinsicWidth());
            click(a, "Close");
            click(a, "← Work");
            click(a, "Open item");
        }
    }

    /**
     * Joins each queue entry's kind with commas inside brackets, for example [json, evidence].
     */
    private static String kinds(JSONArray queue) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < queue.length(); i++) out.append(i == 0 ? "" : ", ").append(queue.optJSONObject(i).optString("kind"));
        return "[" + out + "]";
    }

    /**
     * Joins the checksum, the source and the uploaded flag with spaces, for example a hex checksum
     * followed by CAMERA true; a missing field gives empty text or false.
     */
    private static String summary(JSONObject photo) {
        return photo.optString("checksum") + " " + photo.optString("source") + " " + photo.optBoolean("uploaded");
    }

    /**
     * Gives the SHA-256 digest as 64 lowercase hex characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
