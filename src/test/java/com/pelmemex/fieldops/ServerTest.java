package com.pelmemex.fieldops;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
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

import java.util.ArrayList;
import java.util.List;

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

    /** Signs in on the launcher's login page and returns it showing the home. */
    protected static Activity signIn(String login, String password) {
        Activity home = org.robolectric.Robolectric.buildActivity(SelfServiceFlowActivity.class).setup().get();
        type(home, "Team or role username", login);
        type(home, "Password", password);
        click(home, "Enter FieldOps");
        waitFor(home, "Open sync");
        return home;
    }

    /** Starts the screen the given one asked for, with its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> screen) {
        return org.robolectric.Robolectric.buildActivity(screen, shadowOf(from).getNextStartedActivity()).setup().get();
    }

    /** Runs the main looper (and lets background threads answer) until done holds; fails after 20 s. */
    protected static void waitUntil(String what, java.util.function.BooleanSupplier done) { until(null, what, done); }

    /** Taps the shown button whose text contains text, passing over labels (a card title may repeat it). */
    protected static void tap(Activity activity, String text) {
        java.util.function.Predicate<View> button = v -> v instanceof android.widget.Button && ((TextView) v).getText().toString().contains(text);
        until(activity, "a button shows \"" + text + "\"", () -> !shown(activity, button).isEmpty());
        shown(activity, button).get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Selects, in the first shown spinner offering it, the entry whose text contains item. */
    protected static void choose(Activity activity, String item) {
        until(activity, "a spinner offers \"" + item + "\"", () -> shown(activity, v -> v instanceof android.widget.Spinner).stream().anyMatch(v -> {
            android.widget.SpinnerAdapter adapter = ((android.widget.Spinner) v).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++)
                if (String.valueOf(adapter.getItem(i)).contains(item)) { ((android.widget.Spinner) v).setSelection(i); return true; }
            return false;
        }));
        ShadowLooper.idleMainLooper();
    }

    /** Types into the n-th (from 0) shown field whose hint contains hint. */
    protected static void type(Activity activity, String hint, int n, String value) {
        ((EditText) shown(activity, v -> v instanceof EditText && String.valueOf(((EditText) v).getHint()).contains(hint)).get(n)).setText(value);
    }

    /** Taps the positive button of the open dialog (its title may repeat the button's text). */
    protected static void confirmDialog() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Draws a stroke across the shown signature pad. */
    protected static void drawSignature(Activity activity) {
        View pad = shown(activity, v -> "Draw your signature".equals(String.valueOf(v.getContentDescription()))).get(0);
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 120, 60, 0));
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 200, 90, 0));
    }

    private static void until(Activity activity, String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting until " + what + (activity == null ? "" : "; the screen shows:\n" + screen(activity)));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** The shown views that match, in screen order: an open dialog's first. */
    private static List<View> shown(Activity activity, java.util.function.Predicate<View> match) {
        List<View> found = new ArrayList<>();
        for (View root : roots(activity)) shown(root, match, found);
        return found;
    }

    private static void shown(View view, java.util.function.Predicate<View> match, List<View> found) {
        if (!view.isShown()) return;
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shown(((ViewGroup) view).getChildAt(i), match, found);
    }
}
