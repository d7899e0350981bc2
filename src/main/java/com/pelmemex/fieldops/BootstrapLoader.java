/*
 * Loads a project bootstrap snapshot for the signed-in actor, shows any cached copy first, then
 * refreshes it on a background thread and reports each stage through Screen. Every attempt takes a
 * generation token from BootstrapLoadPolicy, and each main-thread callback re-checks that token,
 * the live actor and the session fingerprint through current(), so results from a superseded
 * attempt are dropped. The content view seen at each step is compared with the live one, so
 * background results only update a screen the user moved away from and never replace it. Failures,
 * offline starts and cleared renders set recoveryPending; a resume, a network callback or a
 * backoff timer then runs load(false) as an automatic repair.
 */
package com.pelmemex.fieldops;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

final class BootstrapLoader {
    /**
     * Callbacks are invoked on the main thread. By default preparing() shows the error screen,
     * progress() does nothing, and ownsCurrentView() returns false, so those views never count as
     * this screen's own.
     */
    interface Screen {
        void loading();
        default void preparing(String notice) { error(notice); }
        void ready(JSONObject data, String notice);
        void error(String notice);
        void signIn();
        default void progress(JSONObject data, String notice) {}
        default boolean ownsCurrentView() { return false; }
    }

    /**
     * Supplies the actor and session fingerprint checked before every load and inside current();
     * either method may throw, and callers treat that as a failed identity lookup.
     */
    interface Identity {
        String actor();
        String fingerprint();
    }

    private final Activity activity;
    private final ApiClient api;
    private final NativeStore store;
    private final Screen screen;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BootstrapLoadPolicy policy = new BootstrapLoadPolicy();
    private final ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback connectionCallback;
    private final Runnable retry;
    private Identity identity;
    /**
     * Volatile because current() reads it from the download thread, while load() and cancel()
     * write it on the main thread.
     */
    private volatile String loadSession = "";
    private boolean resumed;
    private boolean recoveryPending;
    /**
     * Ticket reused across automatic retries for the same actor and fingerprint; it is handed to
     * the download only when an attempt is a repair.
     */
    private BootstrapRecoveryPolicy.Ticket recoveryTicket;
    /**
     * View that was current when a retry became pending; an automatic retry compares it with the
     * live view to tell whether the user has moved on.
     */
    private View recoveryView;
    private View attemptView;
    /**
     * Token of the generation whose rendering failed; -1 means no generation has been recovered.
     * It stops render() and recover() from acting twice for one token.
     */
    private long recoveredToken = -1L;
    /**
     * Consecutive failures, used to grow the retry delay; reset to zero after a successful
     * download.
     */
    private int failures;
    private boolean presentedData;


    /**
     * Latest generation and actor; render() checks these rather than a caller's token, so
     * presentation always targets the newest attempt.
     */
    private long activeToken;
    private String activeActor = "";

    BootstrapLoader(Activity activity, ApiClient api, NativeStore store, Screen screen) {
        this.activity = activity;
        this.api = api;
        this.store = store;
        this.screen = screen;
        this.identity = new Identity() {
            @Override public String actor() { return api.authenticatedActor(); }
            @Override public String fingerprint() { return api.sessionFingerprint(); }
        };
        // Runs only while the activity is resumed, a recovery is pending and the device is online,
        // and always as an automatic load.
        retry = () -> {
            if (resumed && recoveryPending && !NativeConnectivity.isOffline(activity)) load(false);
        };
        ConnectivityManager manager = null;
        try {
            manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager != null) {
                // Network callbacks arrive off the main thread, so each one posts retry to the
                // main-looper handler instead of loading directly.
                connectionCallback = new ConnectivityManager.NetworkCallback() {
                    @Override public void onAvailable(Network network) { handler.post(retry); }
                    @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                        if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) handler.post(retry);
                    }
                };
                manager.registerDefaultNetworkCallback(connectionCallback);
            }
        } catch (SecurityException ignored) {
            connectionCallback = null;
        }
        connectivity = manager;
    }

    void resume() {
        resumed = true;
        // Posted rather than run inline so the retry happens after the resume call returns.
        if (recoveryPending) handler.post(retry);
    }

    void pause() {
        resumed = false;
        // Drops a queued automatic retry while paused; resume() queues a new one if a recovery is
        // still pending.
        handler.removeCallbacks(retry);
    }

    void load() { load(true); }

    void load(boolean userInitiated) {
        // userInitiated is false only for automatic retries; it decides whether a pending recovery
        // ticket is reused.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final String actor;
        final String fingerprint;
        try {
            actor = identity.actor();
            fingerprint = sessionFingerprint();
        } catch (RuntimeException | OutOfMemoryError exception) {
            cancel();
            try {
                screen.error("Android could not open protected project data yet. Saved work is retained. Retry to open this account's project.");
            } catch (RuntimeException | OutOfMemoryError ignored) {
                minimalRecovery("Android could not open protected project data yet. Saved work is retained. Retry to open this account's project.");
            }
            return;
        }
        if (policy.running()) {
            // Same actor and same session: the running download is kept and only a notice is
            // shown. Any other mismatch cancels it before a new generation starts.
            if (policy.runningFor(actor) && fingerprint.equals(loadSession)) {
                progress(null, "The project download is already running. Downloaded work remains available.");
                return;
            }
            cancel();
        }
        View repairView = recoveryPending ? recoveryView : null;
        // True when an automatic retry fires after the user left the view that was showing when
        // the retry was scheduled; such an attempt must not show the loading screen or take over
        // the current view.
        boolean staleAutomaticRepair = !userInitiated && repairView != null
                && !sameScreen(repairView) && !screen.ownsCurrentView();
        handler.removeCallbacks(retry);
        // An empty actor means no signed-in account, so the user is sent to sign in and no
        // generation is started.
        if (actor.isEmpty()) {
            recoveryPending = false;
            screen.signIn();
            return;
        }
        long token = policy.begin(actor);
        activeToken = token;
        activeActor = actor;
        attemptView = currentView();
        loadSession = fingerprint;
        // A repair reuses the pending ticket only if it belongs to this actor and fingerprint;
        // otherwise a fresh ticket is made, so a different account never continues another's
        // download state.
        boolean repair = !userInitiated && recoveryPending && recoveryTicket != null
                && recoveryTicket.owns(actor, fingerprint);
        BootstrapRecoveryPolicy.Ticket ticket = repair
                ? recoveryTicket
                : new BootstrapRecoveryPolicy.Ticket(actor, fingerprint);
        recoveryPending = false;
        recoveryTicket = ticket;
        if (!presentedData && !screen.ownsCurrentView() && !staleAutomaticRepair) render(() -> screen.loading());
        else {
            progress(null,
                    "Updating assigned work in the background. Your current work stays open.");
        }
        // One-element array so the lambdas can update the view they are bound to after each render
        // that replaces the screen.
        View[] attemptViews = {staleAutomaticRepair ? repairView : currentView()};
        // After 10 seconds with nothing shown and the user still on the attempt view, shows the
        // preparing notice and rebinds to the new view.
        Runnable slowPreparation = () -> {
            if (current(token, actor) && !presentedData && sameScreen(attemptViews[0])) {
                render(() -> screen.preparing("Preparing your assigned project work is taking longer than usual. Downloading continues automatically; your project records have not been removed."));
                attemptViews[0] = currentView();
            }
        };
        handler.postDelayed(slowPreparation, 10000L);
        new Thread(() -> {
            boolean[] displayed = {false};
            JSONObject presentedSnapshot = null;
            try {
                try {
                    // The cached snapshot is read and prepared for offline use before the
                    // connectivity check, so offline starts still have it.
                    JSONObject cached = store.readBootstrap();
                    presentedSnapshot = cached;
                    if (!current(token, actor)) return;
                    if (cached != null) {
                        OfflinePreparation.download(activity, cached);
                    }
                    if (NativeConnectivity.isOffline(activity)) {
                        handler.post(() -> {
                            if (!current(token, actor)) return;
                            handler.removeCallbacks(slowPreparation);
                            policy.finish(token);
                            // The user left the attempt view, so the offline result only updates
                            // progress and marks a retry as pending, leaving the current view in
                            // place.
                            if (!sameScreen(attemptViews[0]) && !screen.ownsCurrentView()) {
                                recoveryPending = true;
                                recoveryView = attemptViews[0];
                                progress(cached, coverage(cached,
                                        "Offline — downloaded work is retained. Your current work stays open."));
                            } else {
                                offline(cached);
                            }
                        });
                        return;
                    }
                    if (cached != null) {
                        // Show the cached snapshot while the refresh runs.
                        handler.post(() -> {
                            if (current(token, actor) && sameScreen(attemptViews[0])) {
                                displayed[0] = true;
                                String notice = coverage(cached, "Downloaded work — refreshing in the background.");
                                if (presentedData) {
                                    progress(cached, notice);
                                } else {
                                    presentedData = true;
                                    ready(cached, notice);
                                    attemptViews[0] = currentView();
                                }
                            }
                        });
                    }
                    // A cache without a downloadProgress object is treated as complete; partial
                    // pages then only update progress and do not replace the offline copy.
                    boolean authoritativeCache = cached != null
                            && cached.optJSONObject("downloadProgress") == null;
                    JSONObject downloaded = BootstrapDownload.downloadOwned(api, store, actor,
                            (partial, ready, total) -> {
                                // Stale generations throw CancellationException from the page
                                // callback instead of continuing; if it reaches the catch below,
                                // the posted handler ignores it because current() fails.
                                if (!current(token, actor)) throw new CancellationException();
                                if (partial != null) ticket.observed(partial);
                                if (partial != null) {
                                    try {
                                        OfflinePreparation.noteDownload(activity, partial, actor);
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (partial != null && !authoritativeCache) {
                                    OfflinePreparation.download(activity, partial);
                                    NativeAutoSync.request(activity);
                                }
                                handler.post(() -> {
                                    if (!current(token, actor)) return;
                                    // The last page is left to the success path; for example ready
                                    // 3 of total 10 posts "Downloaded 3 of 10 assigned work
                                    // packages...".
                                    if (ready >= total) return;
                                    String notice = "Downloaded " + ready + " of " + total
                                            + " assigned work packages. You can use downloaded work now; the rest continues automatically.";
                                    // Background progress must never take the screen over once
                                    // the user has moved to another view.
                                    if (authoritativeCache || displayed[0] || !sameScreen(attemptViews[0])) {
                                        progress(authoritativeCache ? null : partial, notice);
                                    } else {
                                        presentedData = true;
                                        displayed[0] = true;
                                        ready(partial, notice);
                                        attemptViews[0] = currentView();
                                    }
                                });
                            }, () -> current(token, actor)
                                    && fingerprint.equals(sessionFingerprint()),
                            repair ? ticket : null, fingerprint);
                    if (!current(token, actor)) return;
                    OfflinePreparation.download(activity, downloaded);
                    NativeAutoSync.request(activity);
                    handler.post(() -> {
                        if (!current(token, actor)) return;
                        handler.removeCallbacks(slowPreparation);
                        policy.finish(token);
                        failures = 0;
                        recoveryPending = false;
                        recoveryTicket = null;
                        progress(downloaded, null);
                        // The full result becomes the main screen only if nothing was shown yet
                        // and the user is still on the attempt view, or the current view belongs
                        // to this screen.
                        if (!displayed[0] && !presentedData && (sameScreen(attemptViews[0]) || screen.ownsCurrentView())) {
                            presentedData = true;
                            ready(downloaded, null);
                        }
                    });
                } catch (Exception | OutOfMemoryError exception) {
                    Throwable failure = exception;
                    JSONObject displayedSnapshot = presentedSnapshot;
                    handler.post(() -> {
                        if (!current(token, actor)) return;
                        handler.removeCallbacks(slowPreparation);
                        policy.finish(token);
                        // An authentication failure clears the API session and asks for sign-in;
                        // no retry is scheduled by this branch.
                        if (failure instanceof ApiClient.ApiException && ((ApiClient.ApiException) failure).authenticationRequired()) {
                            recoveryPending = false;
                            api.clearSession();
                            screen.signIn();
                            return;
                        }
                        if (sameScreen(attemptViews[0]) || screen.ownsCurrentView()) {
                            failure(displayedSnapshot, failure, true, displayed[0]);
                        } else {
                            // When the user has moved on, nothing is rendered; only I/O and
                            // out-of-memory failures leave an automatic retry pending.
                            boolean retryable = failure instanceof IOException
                                    || failure instanceof OutOfMemoryError;
                            recoveryPending = retryable;
                            if (retryable) recoveryView = attemptViews[0];
                        }
                    });
                }
            } finally {
                // Schedules a retry unless another callback already finished this generation.
                handler.post(() -> {
                    // This callback is posted after any callback posted in the try or catch, so it
                    // runs after them on the main looper. It calls finish either way and sets up a
                    // backoff retry only if current() still holds.
                    if (!current(token, actor)) {
                        policy.finish(token);
                        return;
                    }
                    policy.finish(token);
                    recoveryPending = true;
                    recoveryView = currentView();
                    progress(null,
                            "Downloaded work is retained. The remaining download will retry automatically.");
                    if (resumed) {
                        handler.postDelayed(retry, BootstrapLoadPolicy.retryDelay(++failures));
                    }
                });
            }
        }, "fieldops-bootstrap").start();
    }

    /**
     * Takes the caller's token and actor; the activity must be alive, the policy must own and
     * accept the generation for the live actor, and the stored session must equal the live
     * fingerprint. An identity lookup that throws triggers recovery without forcing the error view
     * onto another screen.
     */
    private boolean current(long token, String actor) {
        if (activity.isFinishing() || activity.isDestroyed()
                || !policy.ownsGeneration(token, actor)) return false;
        try {
            return policy.accepts(token, actor, identity.actor())
                    && loadSession.equals(sessionFingerprint());
        } catch (RuntimeException | OutOfMemoryError exception) {
            recover(token, actor, false);
            return false;
        }
    }

    private String sessionFingerprint() { return identity.fingerprint(); }

    private void ready(JSONObject data, String notice) {
        render(() -> screen.ready(data, notice));
    }

    private void progress(JSONObject data, String notice) {
        render(() -> screen.progress(data, notice));
    }

    /** Runs the presentation only while the active generation is owned and not yet recovered. */
    private void render(Runnable presentation) {
        // Reads the newest generation, so a render for an older attempt is also skipped once the
        // policy no longer owns the active one.
        long token = activeToken;
        String actor = activeActor;
        if (!policy.ownsGeneration(token, actor) || recoveredToken == token) return;
        try {
            presentation.run();
            attemptView = currentView();
        } catch (RuntimeException | OutOfMemoryError exception) {
            // A screen callback that throws moves this generation into recovery, and the error
            // view is shown even if the user left the attempt view.
            recover(token, actor, true);
        }
    }

    /**
     * Posted to the main thread and idempotent per token through recoveredToken; ends the
     * generation, clears retry state and presentedData, and shows an error only when asked to or
     * when the user is still on an owned view.
     */
    private void recover(long token, String actor, boolean captureRecoveryView) {
        handler.post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()
                    || !policy.ownsGeneration(token, actor)
                    || recoveredToken == token) return;
            recoveredToken = token;
            policy.finish(token);
            recoveryPending = false;
            recoveryTicket = null;
            presentedData = false;
            handler.removeCallbacks(retry);
            if (!captureRecoveryView && !sameScreen(attemptView) && !screen.ownsCurrentView()) return;
            try {
                screen.error("Android could not finish opening project data. Saved work is retained. Retry to open this account's project.");
                attemptView = currentView();
            } catch (RuntimeException | OutOfMemoryError ignored) {
                minimalRecovery("Android could not finish opening project data. Saved work is retained. Retry to open this account's project.");
            }
        });
    }

    /**
     * Last-resort screen built without Screen: the notice plus a Retry button that starts a
     * user-initiated load. Its own failures are swallowed.
     */
    private void minimalRecovery(String notice) {
        try {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView text = new TextView(activity);
            text.setText(notice);
            layout.addView(text);
            Button retryButton = new Button(activity);
            retryButton.setText("Retry");
            retryButton.setOnClickListener(view -> load(true));
            layout.addView(retryButton);
            activity.setContentView(layout);
            attemptView = currentView();
        } catch (RuntimeException | OutOfMemoryError ignored) {
        }
    }

    /**
     * The first child of the content frame is the view set by setContentView, so it changes
     * whenever a screen replaces the content.
     */
    private View currentView() {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private boolean sameScreen(View view) {
        // A null view never matches, so attempts with no recorded view always count as moved on.
        return view != null && currentView() == view;
    }

    /**
     * With no data, explains that nothing is downloaded yet; otherwise shows the cached data or
     * updates progress. A retry is always left pending for reconnection or resume.
     */
    private void offline(JSONObject data) {
        if (data == null) {
            screen.error("No downloaded project data yet for this account on this app. Your project records have not been removed. The first download will start automatically when connected.");
        } else {
            String notice = coverage(data, "Offline — downloaded work and local drafts remain available. Sync resumes when connected.");
            if (presentedData) progress(data, notice);
            else {
                presentedData = true;
                ready(data, notice);
            }
        }
        recoveryPending = true;
        recoveryView = currentView();
    }

    private void failure(JSONObject data, Throwable exception, boolean explicitResponse,
            boolean partialDataPresented) {
        // An offline failure is handled as an offline result, not as an error; if partial data is
        // already on screen only a notice is shown.
        if (NativeConnectivity.isOffline(activity)) {
            if (partialDataPresented) {
                progress(null,
                        "Offline — downloaded work and local drafts remain available. Remaining pages resume when connected.");
                recoveryPending = true;
                recoveryView = currentView();
            } else {
                offline(data);
            }
            return;
        }
        // I/O and out-of-memory failures are retryable here; for an ApiException the HTTP status
        // decides instead, and the message also depends on whether cached data exists.
        boolean retryable = explicitResponse && (exception instanceof IOException
                || exception instanceof OutOfMemoryError);
        String notice;
        if (exception instanceof ApiClient.ApiException) {
            int status = ((ApiClient.ApiException) exception).status;
            retryable = BootstrapLoadPolicy.retryableStatus(status);
            notice = BootstrapLoadPolicy.failureMessage(status, data != null);
        } else if (exception instanceof OutOfMemoryError) {
            notice = "The phone could not finish this download. Downloaded work is retained, and the remaining pages will retry automatically.";
        } else {
            notice = retryable
                    ? "The connection could not finish downloading project data. The app will retry automatically."
                            + (data == null ? " Your project records have not been removed."
                                    : " Downloaded work and local drafts remain available.")
                    : "This app could not preserve a complete project download. Retry to load the latest account snapshot."
                            + (data == null ? " Your project records have not been removed."
                                    : " Existing downloaded work and local drafts remain available.");
        }
        // Data already on screen keeps it and only updates the notice; cached data is shown with
        // coverage; with neither, the error screen is used.
        if (partialDataPresented) progress(null, notice);
        else if (data != null) {
            presentedData = true;
            ready(data, coverage(data, notice));
        }
        else screen.error(notice);
        recoveryPending = retryable;
        recoveryView = currentView();
        // The backoff grows with each consecutive failure, since failures is incremented before
        // the delay is computed.
        if (retryable && resumed) handler.postDelayed(retry, BootstrapLoadPolicy.retryDelay(++failures));
    }

    /**
     * Prefixes the package count when the data carries downloadProgress; for example downloaded 4
     * and total 12 give "Downloaded 4 of 12 assigned work packages. " + message. Missing counts
     * read as 0.
     */
    private String coverage(JSONObject data, String message) {
        JSONObject progress = data == null ? null : data.optJSONObject("downloadProgress");
        return progress == null ? message
                : ("Downloaded " + progress.optInt("downloaded") + " of "
                        + progress.optInt("total") + " assigned work packages. " + message);
    }

    /**
     * Resets the policy and all recovery state, and removes every pending post on this loader's
     * handler: retries, the slow-preparation notice and results that are queued but not yet run.
     */
    void cancel() {
        policy.cancel();
        recoveryPending = false;
        recoveryTicket = null;
        loadSession = "";
        presentedData = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Safe to call more than once: the callback is nulled after it is unregistered, and unregister
     * errors are ignored.
     */
    void close() {
        cancel();
        resumed = false;
        if (connectivity != null && connectionCallback != null) {
            try { connectivity.unregisterNetworkCallback(connectionCallback); }
            catch (RuntimeException ignored) {}
            connectionCallback = null;
        }
    }
}
