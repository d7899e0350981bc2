package com.pelmemex.fieldops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubs.DeviceKeyStore;
import stubs.StubServer;

/**
 * Points the app at the replacement server before the app starts, gives each test the seeded
 * state, an online network and WorkManager run synchronously.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;

    @BeforeClass public static void pointAppAtServer() throws Exception {
        DeviceKeyStore.install();
        System.setProperty("fieldops.origin", StubServer.shared().origin());
    }

    @Before public void resetServer() throws Exception {
        server = StubServer.shared();
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication(),
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        online(true);
    }

    /** The device's active network with or without Internet capability. */
    protected static void online(boolean internet) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Runs the main looper (and lets background threads answer) until a shown view's text contains text; fails after 20 s. */
    protected static TextView waitFor(Activity activity, String text) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            for (View root : roots(activity)) {
                TextView found = find(root, text);
                if (found != null) return found;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("\"" + text + "\" not shown; the screen shows:\n" + screen(activity));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Taps the shown view (button, card, dialog button) whose text contains text. */
    protected static void click(Activity activity, String text) {
        waitFor(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the shown field whose hint contains hint. */
    protected static void type(Activity activity, String hint, String value) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            for (View root : roots(activity)) {
                EditText field = field(root, hint);
                if (field != null) { field.setText(value); return; }
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no field \"" + hint + "\"; the screen shows:\n" + screen(activity));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Every text shown, a line each: the activity, then an open dialog. */
    protected static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View root : roots(activity)) collect(root, text);
        return text.toString();
    }

    private static List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static TextView find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static EditText field(View view, String hint) {
        if (!view.isShown()) return null;
        if (view instanceof EditText && String.valueOf(((EditText) view).getHint()).contains(hint)) return (EditText) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
    }

    /** Signs the app in as the login page does, so a screen started next finds the session. */
    protected static void signedIn(String login, String password) throws Exception {
        new ApiClient(RuntimeEnvironment.getApplication()).login(login, password);
    }

    /** Downloads all of the signed-in account's offline data as the app's download does, so a screen started next opens with it. */
    protected static void downloaded() throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        BootstrapDownload.downloadOwned(api, new NativeStore(RuntimeEnvironment.getApplication()), api.authenticatedActor(), null, () -> true);
    }

    /**
     * Records on the server the passed job-start tool check (QUICK, against the seeded weekly
     * inventory) of the signed-in team for the work package's current shift and location, as
     * ToolCheckActivity would; returns the gate the server now answers.
     */
    protected JSONObject toolsChecked(String workPackageId) throws Exception {
        ApiClient api = new ApiClient(RuntimeEnvironment.getApplication());
        String path = "/api/mobile/native/tool-check?workPackageId=" + workPackageId;
        JSONObject gate = api.getOwnedJson(path, api.authenticatedActor(), 20_000);
        server.list("toolChecks").put(new JSONObject(gate.getJSONObject("context").toString()).put("checkId", "tc-quick-" + workPackageId)
                .put("mode", "QUICK").put("state", "PASSED").put("checkedAt", Instant.now().toString())
                .put("inventoryCheckId", gate.getJSONObject("weeklyInventory").getString("checkId")));
        return api.getOwnedJson(path, api.authenticatedActor(), 20_000);
    }

    /** The first shown view of the type that follows, in screen order, the text containing label (e.g. a field under its title). */
    protected static <T extends View> T after(Activity activity, String label, Class<T> type) {
        List<View> shown = new ArrayList<>();
        for (View root : roots(activity)) flatten(root, shown);
        int at = shown.indexOf(waitFor(activity, label));
        for (View view : shown.subList(at + 1, shown.size())) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName() + " after \"" + label + "\"; the screen shows:\n" + screen(activity));
    }

    private static void flatten(View view, List<View> out) {
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) flatten(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds; fails after 20 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError(what + " did not happen");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Draws a stroke across a signature pad by touch. */
    protected static void draw(View pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 80, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 150, 20, 0));
    }

    /** Runs WorkManager's background outbox pass (NativeSyncWorker) as it runs once the network constraint is met. */
    protected static void backgroundSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("clearcurrent-native-outbox").get())
            if (!work.getState().isFinished()) WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
    }
}
