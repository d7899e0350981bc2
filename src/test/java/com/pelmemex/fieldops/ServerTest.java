package com.pelmemex.fieldops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.json.JSONObject;

import stubs.DeviceKeyStore;
import stubs.StubServer;

/**
 * Points the app at the replacement server before the app starts, gives each test the seeded
 * state, an online network, WorkManager run synchronously and the app in the background (a screen
 * left started by an earlier test would otherwise start foreground sync passes).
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
        NativeAutoSync.setForeground(RuntimeEnvironment.getApplication(), false);
        online(true);
    }

    /** The device's active network with or without Internet capability. */
    protected static void online(boolean internet) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** Waits for a shown view (button, card, dialog button) whose text contains text, running the main looper; fails after 20 s. */
    protected static TextView waitFor(Activity activity, String text) {
        return await(activity, TextView.class, view -> view.getText().toString().contains(text), "\"" + text + "\" not shown");
    }

    /** Taps the shown view (button, card, dialog button) whose text contains text. */
    protected static void click(Activity activity, String text) {
        waitFor(activity, text).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the shown view whose whole text is label (where click would find a longer text first). */
    protected static void press(Activity activity, String label) {
        await(activity, TextView.class, view -> view.getText().toString().equals(label), "\"" + label + "\" not shown").performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Types into the shown field whose hint contains hint. */
    protected static void type(Activity activity, String hint, String value) {
        await(activity, EditText.class, field -> String.valueOf(field.getHint()).contains(hint), "no field \"" + hint + "\"").setText(value);
    }

    /** Every text shown, a line each: an open dialog, then the activity. */
    protected static String screen(Activity activity) {
        StringBuilder text = new StringBuilder();
        for (View view : shown(activity))
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) text.append(((TextView) view).getText()).append('\n');
        return text.toString();
    }

    /** Every shown view in screen order: an open dialog's first, then the activity's. */
    private static List<View> shown(Activity activity) {
        List<View> views = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) flatten(dialog.getWindow().getDecorView(), views);
        flatten(activity.getWindow().getDecorView(), views);
        return views;
    }

    private static void flatten(View view, List<View> out) {
        if (!view.isShown()) return;
        out.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) flatten(((ViewGroup) view).getChildAt(i), out);
    }

    /** The first shown view of the type that matches, waiting for it. */
    private static <T extends View> T await(Activity activity, Class<T> type, Predicate<T> match, String missing) {
        List<T> found = new ArrayList<>();
        waitUntil(activity, missing, () -> {
            for (View view : shown(activity)) if (type.isInstance(view) && match.test(type.cast(view))) return found.add(type.cast(view));
            return false;
        });
        return found.get(0);
    }

    /** Types the login and password into the shown sign-in page and taps its sign-in button. */
    protected static void signIn(Activity activity, String login, String password, String button) {
        type(activity, "Team or role username", login);
        type(activity, "Password", password);
        click(activity, button);
    }

    /** Selects option in the shown spinner that offers exactly it. */
    protected static void select(Activity activity, String option) { pick(activity, option, option::equals); }

    /** Chooses the entry containing item in the shown spinner that offers it. */
    protected static void choose(Activity activity, String item) { pick(activity, item, entry -> entry.contains(item)); }

    /** Waits for a spinner offering a matching entry, selects it and lets the spinner report it. */
    private static void pick(Activity activity, String item, Predicate<String> match) {
        int[] at = new int[1];
        Spinner spinner = await(activity, Spinner.class, choices -> {
            for (at[0] = 0; at[0] < choices.getCount(); at[0]++) if (match.test(String.valueOf(choices.getItemAtPosition(at[0])))) return true;
            return false;
        }, "no choice \"" + item + "\"");
        spinner.setSelection(at[0]);
        frames();
    }

    /** Runs the main looper until no shown view's text contains text. */
    protected static void waitGone(Activity activity, String text) {
        waitUntil(activity, "\"" + text + "\" still shown", () -> !screen(activity).contains(text));
    }

    /**
     * Signs out and lets the offline preparation worker, which outlives a test, end with it; left
     * running it would take (and drop, as another account's) the next test's preparation request.
     */
    @After public void endOfflinePreparation() throws Exception {
        new ApiClient(RuntimeEnvironment.getApplication()).clearSession();
        for (Thread worker : Thread.getAllStackTraces().keySet())
            if (worker.getName().equals("fieldops-offline-preparation")) { worker.interrupt(); worker.join(20_000); }
    }

    /** Signs in on the launcher (SelfServiceFlowActivity) and returns it showing its home page. */
    protected static Activity signIn(String login, String password) {
        Activity home = Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        signIn(home, login, password, "Enter FieldOps");
        waitFor(home, "Refresh project data");
        return home;
    }

    /** Creates and shows the screen that activity started last. */
    protected static <T extends Activity> T next(Activity activity, Class<T> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) throw new AssertionError(type.getSimpleName() + " not started: " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The first shown view of the type. */
    protected static <T extends View> T view(Activity activity, Class<T> type) {
        return await(activity, type, view -> true, "no " + type.getSimpleName());
    }

    /** Draws a stroke across the pad with touch events, as a finger signs. */
    protected static void draw(View pad) {
        frames();
        float[][] points = {{20, 20}, {120, 60}, {220, 30}, {320, 90}};
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(0, i * 10L, action, points[i][0], points[i][1], 0);
            pad.dispatchTouchEvent(event);
            event.recycle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper draw a few frames, so views lay out and spinners report their selection. */
    private static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Runs the main looper (and lets background threads answer) until done holds; fails after 20 s. */
    protected static void waitUntil(Activity activity, BooleanSupplier done) { waitUntil(activity, "condition not met", done); }

    private static void waitUntil(Activity activity, String failure, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError(failure + "; the screen shows:\n" + screen(activity));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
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
        TextView title = waitFor(activity, label);
        List<View> shown = shown(activity);
        int at = shown.indexOf(title);
        for (View view : shown.subList(at + 1, shown.size())) if (type.isInstance(view)) return type.cast(view);
        throw new AssertionError("no " + type.getSimpleName() + " after \"" + label + "\"; the screen shows:\n" + screen(activity));
    }

    /** Runs WorkManager's background outbox pass (NativeSyncWorker) as it runs once the network constraint is met. */
    protected static void backgroundSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        for (WorkInfo work : WorkManager.getInstance(app).getWorkInfosForUniqueWork("clearcurrent-native-outbox").get())
            if (!work.getState().isFinished()) WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.getId());
    }

    /** Starts MainActivity as the workPackageId link does; it opens that package once it is downloaded. */
    protected static MainActivity openWork(String workPackageId) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("workPackageId", workPackageId)).setup().get();
    }

    /** Downloads the signed-in account's data and opens Tower T01's walkdown through MainActivity's Tower QC / As-Left. */
    protected static MainActivity openWalkdown() throws Exception {
        downloaded();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, "Tower QC / As-Left");
        choose(main, "T01");
        click(main, "Open walkdown");
        return main;
    }

    /** FileProvider keeps the app's folders it resolved first in a static cache, but each test's app has new folders. */
    @Before public void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The next intent activity starts, waiting for it (e.g. a chooser started once a download ends). */
    protected static Intent started(Activity activity) {
        Intent[] next = new Intent[1];
        waitUntil(activity, () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }
}
