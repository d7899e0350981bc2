/*
 * Tests the device tool check, which works through a device token and WorkManager instead of a
 * signed-in user. queueCheck connects with the first seeded device token, runs the refresh work,
 * then saves and queues a full check built from the cached catalog. Each test then runs the queued
 * work and reads the server and the store. Store calls go through background, which runs each on a
 * new thread, joins it and rethrows its failure. runQueuedWork releases enqueued unique work by
 * marking its constraints met.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ToolcheckDeviceTest extends ServerTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ToolcheckDeviceStore store = new ToolcheckDeviceStore(app);

    @Test public void aQueuedDeviceCheckIsDeliveredInTheBackgroundAndReceived() throws Exception {
        String key = queueCheck();
        // Enqueuing delivery sends nothing until runQueuedWork marks the work's constraints met.
        ToolcheckDeviceSync.queued(app);
        background(this::runQueuedWork);
        JSONObject stored = server.find("deviceChecks", "idempotencyKey", key);
        assertEquals("PASSED", stored.getString("physicalState"));
        assertEquals("Ana Lund", stored.getString("checkedByName"));
        background(() -> {
            // Once received, the check leaves the pending list and the drafts, and its receipt
            // carries the server row's id.
            assertEquals(0, store.pending().length());
            JSONObject receipt = store.receipts().getJSONObject(0);
            assertEquals("RECEIVED", receipt.getString("state"));
            assertEquals(stored.getString("id"), receipt.getJSONObject("receipt").getString("id"));
            assertEquals(0, store.drafts().length());
        });
    }

    @Test public void aCheckOfAToolkitTheOfficeRevisedMeanwhileIsKeptForReview() throws Exception {
        queueCheck();
        // Raising the server's profileVersion to 4 after the catalog was cached makes the queued
        // check out of date; the change is made while holding the server object's monitor.
        synchronized (server) { server.find("deviceToolkits", "teamId", "team-alpha").put("profileVersion", 4); }
        ToolcheckDeviceSync.queued(app);
        background(this::runQueuedWork);
        assertEquals(0, server.list("deviceChecks").length());
        background(() -> {
            JSONObject kept = store.pending().getJSONObject(0);
            assertEquals("NEEDS_REVIEW", kept.getString("state"));
            assertEquals("The published toolkit changed. Refresh and check it again.", kept.getString("message"));
            // The local catalog is refreshed to version 4, while the check is kept as NEEDS_REVIEW
            // instead of being sent.
            assertEquals(4, store.catalog("team-alpha").getInt("profileVersion"));
        });
    }

    /** Connects with the office's code, lets the app prepare the published checklists, then signs and queues a check; returns its key. */
    private String queueCheck() throws Exception {
        String token = server.data.getJSONArray("toolcheckDevices").getJSONObject(0).getString("token"), key = UUID.randomUUID().toString();
        // The token's bootstrap is fetched and stored together on the background thread.
        background(() -> store.connect(token, new ToolcheckDeviceApi().bootstrap(token)));
        ToolcheckDeviceSync.request(app);
        background(this::runQueuedWork);
        background(() -> {
            JSONObject catalog = store.catalog("team-alpha"), body = check(catalog, key);
            // The draft is saved before the check is queued; the first test expects no draft left
            // once the check is received.
            store.saveDraft(token, catalog, body);
            store.enqueue(token, catalog, body, "Alpha Team");
        });
        return key;
    }

    /** A signed check of every published tool, each present in its expected count. */
    private static JSONObject check(JSONObject catalog, String key) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray sections = catalog.getJSONArray("sections");
        for (int s = 0; s < sections.length(); s++) for (int i = 0; i < sections.getJSONObject(s).getJSONArray("items").length(); i++) {
            JSONObject item = sections.getJSONObject(s).getJSONArray("items").getJSONObject(i);
            // Quantity is sent as a string, and an item without expectedQuantity counts as 1.
            items.put(new JSONObject().put("id", item.getString("id")).put("status", "OK").put("quantity", String.valueOf(item.optInt("expectedQuantity", 1))).put("note", ""));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 60 by 20 RGB image encoded as PNG serves as the signature data URL.
        ImageIO.write(new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        return new JSONObject().put("teamId", catalog.getString("teamId")).put("toolkitId", catalog.getString("toolkitId"))
                .put("templateVersionId", catalog.getString("templateVersionId")).put("catalogHash", catalog.getString("catalogHash"))
                .put("profileVersion", catalog.getInt("profileVersion")).put("idempotencyKey", key).put("declarationAccepted", true)
                .put("checkedAt", Instant.now().toString()).put("checkedByName", "Ana Lund")
                .put("signatureDataUrl", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()))
                .put("items", items).put("additionalItems", new JSONArray());
    }

    /** Runs the device work the app enqueued, its network constraint met (on the calling thread: the test executor is synchronous). */
    private void runQueuedWork() throws Exception {
        // Only ENQUEUED work under that unique name is released; work in any other state is left
        // alone.
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("clearcurrent-toolcheck-device").get())
            if (work.getState() == WorkInfo.State.ENQUEUED) WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
    }

    private interface Step { void run() throws Exception; }

    /** The device store refuses the main thread, so its calls run on another. */
    private static void background(Step step) throws Exception {
        // Single-element arrays let the lambda hand its exception or error back to the calling
        // thread, where it is rethrown after join so failed assertions inside still fail the test.
        Exception[] failure = new Exception[1];
        Error[] error = new Error[1];
        Thread thread = new Thread(() -> { try { step.run(); } catch (Exception e) { failure[0] = e; } catch (Error e) { error[0] = e; } });
        thread.start();
        thread.join();
        if (failure[0] != null) throw failure[0];
        if (error[0] != null) throw error[0];
    }
}
