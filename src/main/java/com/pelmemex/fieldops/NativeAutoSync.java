/*
 * Keeps the retained record queue moving toward the server along two paths: a unique WorkManager
 * job for NativeSyncWorker that waits for a connected network, and an in-process pass on one
 * background thread while the app is in the foreground. Network callbacks, foreground changes, and
 * queue or checkpoint changes all lead into request or schedule. Replay happens in sync, which
 * holds REPLAY_LOCK so only one pass drains the queue at a time. Before each record, sync checks
 * that the queue owner is still the signed-in account. It stores a summary message that is
 * broadcast only to receivers in this app's package.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAutoSync {
    /**
     * Broadcast after each state change; the intent is limited with setPackage, so only receivers
     * in this app's package get it.
     */
    public static final String ACTION_STATE_CHANGED = "com.pelmemex.fieldops.SYNC_STATE_CHANGED";
    /**
     * Name of the single unique WorkManager chain. Every schedule call targets it, so KEEP leaves
     * a queued job alone and APPEND_OR_REPLACE chains another run after it.
     */
    private static final String UNIQUE_WORK = "clearcurrent-native-outbox";
    /**
     * Serialises whole sync passes, so a foreground pass and a syncNow call cannot replay the same
     * queue items at the same time.
     */
    private static final Object REPLAY_LOCK = new Object();
    /**
     * True while a foreground pass is queued or running. The compareAndSet in request drops extra
     * requests until the guard's finisher clears it.
     */
    private static final AtomicBoolean foregroundSync = new AtomicBoolean(false);
    /**
     * One thread, so foreground passes run one after another and never on the caller's thread.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by setForeground and read by request from network callback threads, hence volatile.
     */
    private static volatile boolean foreground;
    /**
     * Registered at most once per process; a non-null value makes later initialize calls skip
     * registration.
     */
    private static ConnectivityManager.NetworkCallback callback;
    /**
     * Failure text shown in place of the stored sync message; a foreground pass that returns
     * normally resets it to empty.
     */
    private static volatile String recoveryMessage = "";

    private NativeAutoSync() {}

    /**
     * Schedules the worker before registering the callback, so background sync is queued even when
     * registration throws SecurityException and only the WorkManager path remains.
     */
    public static void initialize(Context context) {
        Context app = context.getApplicationContext();
        schedule(app);
        try {
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null || callback != null) return;
            callback = new ConnectivityManager.NetworkCallback() {
                // A newly available default network, or one that gains Internet capability,
                // triggers a request; a pass starts only if the app is in the foreground.
                @Override public void onAvailable(Network network) { request(app); }
                @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities nc) {
                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) request(app);
                }
            };
            cm.registerDefaultNetworkCallback(callback);
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Entering the foreground requests a pass at once; leaving it only clears the flag, so later
     * requests just schedule the worker.
     */
    public static void setForeground(Context context, boolean value) {
        foreground = value;
        if (value) request(context);
    }

    public static void schedule(Context context) { schedule(context, ExistingWorkPolicy.KEEP); }

    /**
     * The job waits for a connected network and, when the worker asks to retry, backs off
     * exponentially from 30 seconds. Scheduling failures, including running out of memory, are
     * swallowed so callers on callback or UI paths never fail because of scheduling.
     */
    private static void schedule(Context context, ExistingWorkPolicy policy) {
        try {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(NativeSyncWorker.class)
                    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build();
            WorkManager.getInstance(context.getApplicationContext()).enqueueUniqueWork(UNIQUE_WORK, policy, request);
        } catch (RuntimeException | OutOfMemoryError ignored) { }
    }

    /**
     * Always resumes offline preparation and schedules the worker. It then starts a foreground
     * pass only when the app is in the foreground, the device is not known to be offline, and no
     * other pass holds foregroundSync.
     */
    public static void request(Context context) {
        final Context app;
        boolean claimed = false;
        try {
            app = context.getApplicationContext();
            OfflinePreparation.resume(app);
            schedule(app);
            if (!foreground || NativeConnectivity.isOffline(app)) return;
            // Only the caller that flips false to true submits work; claimed lets the catch block
            // release the flag if submission itself throws.
            if (!foregroundSync.compareAndSet(false, true)) return;
            claimed = true;
            // The guard runs an automatic, never-cancelled pass and turns a runtime or memory
            // failure into a recovery message. Its finisher always clears foregroundSync, so the
            // next request can start a new pass.
            executor.execute(() -> NativeBackgroundGuard.run(() -> {
                sync(app, false, () -> false);
                // Reached only when sync returns normally, so a successful pass hides any earlier
                // recovery notice.
                recoveryMessage = "";
            }, error -> reportRecovery(app, error),
                    () -> foregroundSync.set(false)));
        } catch (RuntimeException | OutOfMemoryError failure) {
            if (claimed) foregroundSync.set(false);
            // Uses the original context because app may not have been assigned when the failure
            // happened.
            reportRecovery(context, failure);
        }
    }

    private static void reportRecovery(Context context, Throwable failure) {
        // The message is set before the broadcast, so receivers that call visibleSyncMessage see
        // the new text; broadcast failures are ignored.
        recoveryMessage = NativeBackgroundGuard.message(failure);
        try { notifyState(context); } catch (RuntimeException | OutOfMemoryError ignored) { }
    }

    /** Prefers a pending recovery notice over the given message. */
    static String visibleSyncMessage(String current) {
        return recoveryMessage.isEmpty() ? current : recoveryMessage;
    }

    static void queueChanged(Context context, int queueLength, boolean immediate) {
        // Every queue change is broadcast. Only a non-empty queue marked immediate also appends a
        // worker run and asks for a foreground pass.
        notifyState(context);
        if (queueLength > 0 && immediate) {
            schedule(context, ExistingWorkPolicy.APPEND_OR_REPLACE);
            request(context);
        }
    }

    static void checkpointChanged(Context context, boolean active) {
        // An active checkpoint appends a fresh worker run after any enqueued one; an inactive one
        // only makes sure a job exists.
        schedule(context, active ? ExistingWorkPolicy.APPEND_OR_REPLACE : ExistingWorkPolicy.KEEP);
    }

    private static void notifyState(Context context) {
        context.sendBroadcast(new Intent(ACTION_STATE_CHANGED).setPackage(context.getPackageName()));
    }

    /**
     * A manual pass that is not cancellable. It runs on the calling thread and waits for
     * REPLAY_LOCK if another pass holds it.
     */
    public static Result syncNow(Context context) { return sync(context, true, () -> false); }

    static boolean resumePendingBootstrap(Context context, BooleanSupplier shouldStop) {
        // Uses whichever account is signed in now as the owner.
        return resumePendingBootstrap(context, new ApiClient(context).authenticatedActor(), shouldStop);
    }

    /**
     * Returns whether a later retry is needed. An empty owner, or one that is no longer signed in,
     * gives false. A completed download gives false. A retryable ApiException, or any other
     * exception, gives true only while the same owner is still signed in.
     */
    static boolean resumePendingBootstrap(Context context, String owner, BooleanSupplier shouldStop) {
        ApiClient api = new ApiClient(context);
        NativeStore store = new NativeStore(context);
        if (owner.isEmpty() || !owner.equals(api.authenticatedActor())) {
            return false;
        }
        if (!shouldStop.getAsBoolean() && !NativeConnectivity.isOffline(context)) {
            try {
                // Each saved checkpoint is applied offline as it arrives. The download continues
                // only while the caller has not asked to stop and the owner stays signed in.
                JSONObject bootstrap = BootstrapDownload.resumePendingOwned(api, store, owner,
                        (checkpoint, downloaded, total) -> {
                            if (checkpoint != null) OfflinePreparation.download(context, checkpoint);
                        }, () -> !shouldStop.getAsBoolean() && owner.equals(api.authenticatedActor()));
                if (bootstrap != null) {
                    OfflinePreparation.download(context, bootstrap);
                    notifyState(context);
                }
                return false;
            } catch (ApiClient.ApiException reachable) {
                return owner.equals(api.authenticatedActor()) && BootstrapLoadPolicy.retryableStatus(reachable.status);
            } catch (Exception terminal) {
                // Retry only while the same account is still signed in.
                return owner.equals(api.authenticatedActor());
            }
        }
        // When stopped or offline, a retry is needed only if a partial download checkpoint is
        // saved for this owner.
        return store.readDownloadCheckpoint(owner) != null;
    }

    /**
     * Runs one bounded replay pass and reports remaining, completed, message and retryable. A
     * missing queue owner, an empty queue or an offline device returns before any replay. Of these
     * three, only the offline result is marked retryable.
     */
    static Result sync(Context context, boolean manual, BooleanSupplier cancelled) {
        // Finish any interrupted offline preparation before replaying the queue.
        OfflinePreparation.resume(context);
        // The lock covers the whole pass, including the bootstrap refresh after replay.
        synchronized (REPLAY_LOCK) {
        NativeStore store = new NativeStore(context);
        String owner = store.queueActorForCurrentSession();
        // An empty owner means the current session cannot replay the retained queue, so nothing is
        // sent.
        if (owner.isEmpty()) {
            return new Result(store.pendingCount(), 0,
                    "Retained records require their original signed-in account.", false);
        }
        JSONArray queue = store.readQueue();
        if (queue.length() == 0) {
            // The message is compared before writing, so repeated empty passes neither rewrite the
            // store nor rebroadcast.
            if (!"All retained records received by server.".equals(store.syncMessage())) {
                store.setSyncMessage("All retained records received by server.", owner);
                notifyState(context);
            }
            return new Result(0, 0, "All retained records received by server.", false);
        }
        if (NativeConnectivity.isOffline(context)) {
            return new Result(queue.length(), 0,
                    "Offline — records remain on this device until the connection returns.", true);
        }

        ApiClient api = new ApiClient(context);
        // Each callback rereads the queue actor when it is called, so an account change during
        // replay is seen.
        NativeSyncReplay.OwnedQueue ownership = new NativeSyncReplay.OwnedQueue() {
            @Override public String currentActor() { return store.queueActorForCurrentSession(); }
            @Override public void recordEvidenceReceipt(String workPackageId,
                    JSONObject receipt, String owner) {
                store.recordEvidenceUploadReceipt(workPackageId, receipt, owner);
            }
            @Override public void recordFirfReceipt(JSONObject command,
                    JSONObject receipt, String owner) throws Exception {
                // Record the FIRF receipt under the session lock so the owner cannot change meanwhile.
                synchronized (ApiClient.SESSION_LOCK) {
                    // Throws instead of recording, so a receipt is never stored under a different
                    // account.
                    if (!owner.equals(store.queueActorForCurrentSession())) {
                        throw new IllegalStateException(
                                "The signed-in account changed before its FIRF receipt.");
                    }
                    NativeFirfDraftStore.recordReceipt(context, command, receipt, owner);
                }
            }
            @Override public void acknowledge(String itemId, String owner) {
                store.acknowledgeQueuedItem(itemId, owner);
            }
        };
        NativeSyncReplay.Transport transport = new NativeSyncReplay.Transport() {
            @Override public String applicationOrigin() {
                return "https://app.example";
            }
            @Override public JSONObject json(String method, String path, JSONObject body, String owner)
                    throws Exception {
                JSONObject response = api.sendOwnedJson(method, path, body, owner);
                // A tool-check post also refreshes the bootstrap. The post itself has been
                // received, so a failed refresh does not fail this record's replay.
                if ("/api/mobile/native/tool-check".equals(path)) {
                    try {
                        refreshBootstrap(context, api, store, owner);
                    } catch (Exception ignored) {
                        // The next download refreshes the bootstrap.
                    }
                }
                return response;
            }
            @Override public void bytes(String method, String path, String mime, byte[] body, String owner)
                    throws Exception {
                api.sendOwnedBytes(method, path, mime, body, owner);
            }
        };

        int completed = 0;
        boolean stoppedEarly = false;
        String pauseMessage = "Synchronising retained records…";
        Set<String> blockedGroups = new HashSet<>();
        if (!manual) {
            // Automatic passes skip groups already blocked for review.
            for (int i = 0; i < queue.length(); i++) {
                JSONObject blocked = queue.optJSONObject(i);
                // The last blocked item's syncMessage becomes the starting pause message. For
                // example, if blocked items sit in groups A then B, both groups are skipped and
                // B's message is shown.
                if (blocked != null && "BLOCKED".equals(blocked.optString("syncStatus"))) {
                    blockedGroups.add(NativeStore.queueGroup(blocked));
                    pauseMessage = blocked.optString("syncMessage",
                            "Some retained records need review before syncing.");
                }
            }
        }
        long started = System.nanoTime();
        // Written and broadcast before replay, so listeners show progress while the pass runs.
        store.setSyncMessage(pauseMessage, owner);
        notifyState(context);
        for (int i = 0; i < queue.length(); i++) {
            // Each pass is bounded to 32 records and four minutes.
            if (cancelled.getAsBoolean() || completed >= 32
                    || System.nanoTime() - started > TimeUnit.MINUTES.toNanos(4)) {
                // Stopping at a limit counts as stopping early, which makes the result report more
                // work ready.
                stoppedEarly = true;
                break;
            }
            JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            String group = NativeStore.queueGroup(item);
            // Once an item in a group is blocked or has failed, later items of that group are
            // skipped for the rest of this pass.
            if (blockedGroups.contains(group)) continue;
            // A refusal by the policy blocks the rest of the group and switches the message to the
            // review notice.
            if (!NativeSyncPolicy.shouldAttempt(item, manual)) {
                blockedGroups.add(group);
                pauseMessage = "Some retained records need review before syncing.";
                continue;
            }
            try {
                // Checked before every record. An account change throws into the generic handler
                // below, which skips recording the failure and ends the pass.
                if (!owner.equals(store.queueActorForCurrentSession())) {
                    throw new IllegalStateException("The signed-in account changed.");
                }
                // Evidence files for replay live under the app's files directory in sync-evidence.
                NativeSyncReplay.replay(new File(context.getFilesDir(), "sync-evidence"), item,
                        owner, ownership, transport);
                completed++;
            } catch (ApiClient.ApiException e) {
                // A retryable status stops the whole pass. A non-retryable one blocks only this
                // group, and the loop goes on with other groups.
                boolean retryable = NativeSyncPolicy.retryableStatus(e.status);
                pauseMessage = NativeSyncPolicy.failureMessage(e.status);
                retainFailure(store, item, owner, retryable, pauseMessage);
                blockedGroups.add(group);
                stoppedEarly = retryable;
                if (retryable) break;
            } catch (IOException e) {
                // An I/O failure is treated as a lost connection: the item is marked retryable and
                // the pass stops.
                stoppedEarly = true;
                pauseMessage = "Connection unavailable. Retained records will retry automatically.";
                retainFailure(store, item, owner, true, pauseMessage);
                break;
            } catch (Exception e) {
                // A persistence failure is retryable and stops the pass. Any other failure blocks
                // the group, and the pass also stops if the account changed.
                boolean retryable = NativeSyncPolicy.persistenceFailure(e);
                pauseMessage = retryable
                        ? "Protected local storage is unavailable. Retained records will retry automatically."
                        : "A retained record needs review or its original login. Nothing was removed.";
                // The failure is recorded only while the same owner is signed in, so nothing is
                // written under another account.
                if (owner.equals(store.queueActorForCurrentSession())) {
                    retainFailure(store, item, owner, retryable, pauseMessage);
                }
                stoppedEarly = retryable;
                if (retryable) break;
                blockedGroups.add(group);
                if (!owner.equals(store.queueActorForCurrentSession())) break;
            }
        }

        // Read from the store after replay, so it reflects items acknowledged during the pass.
        int remaining = store.pendingCount();
        // More work is ready when this pass stopped early or the queue still has runnable groups.
        boolean moreWorkReady = stoppedEarly || NativeSyncPolicy.hasRunnable(
                store.readQueue(), NativeStore::queueGroup);
        // Example: 5 records pending, 3 replayed, and the pass hits a limit gives "3 record(s)
        // received; …". If nothing is runnable and the pause text never changed from the progress
        // text, the review notice is used. Otherwise the last pauseMessage stands.
        String message = remaining == 0 ? "All retained records received by server."
                : (moreWorkReady && completed > 0
                ? completed + " record(s) received; remaining records will retry automatically."
                : (!moreWorkReady && remaining > 0 && "Synchronising retained records…".equals(pauseMessage)
                        ? "Some retained records need review before syncing. Nothing was removed."
                        : pauseMessage));
        // The bootstrap is refreshed only after at least one record was received, the pass was not
        // cancelled and the owner is unchanged.
        if (completed > 0 && !cancelled.getAsBoolean()
                && owner.equals(store.queueActorForCurrentSession())) {
            try {
                refreshBootstrap(context, api, store, owner);
            } catch (Exception e) {
                // The previously downloaded work view stays in use.
                message = message + " Latest work view is still using downloaded data; refresh when connected.";
            }
        }
        // Skipped after an account change, so the summary does not land under the new account.
        if (owner.equals(store.queueActorForCurrentSession())) {
            store.setSyncMessage(message, owner);
        }
        notifyState(context);
        // Retryable only when more work is ready and records remain. A pass that stopped early but
        // left 0 records gives false.
        return new Result(remaining, completed, message, moreWorkReady && remaining > 0);
        }
    }

    /**
     * Only IllegalStateException from the store is swallowed; any other exception propagates out
     * of sync.
     */
    private static void retainFailure(
            NativeStore store, JSONObject item, String owner,
            boolean retryable, String message) {
        try {
            store.markQueuedFailure(item.optString("id"), owner, retryable, message);
        } catch (IllegalStateException ignored) {
            // Recording the failure is best effort; the item stays queued.
        }
    }

    /**
     * Downloads a fresh bootstrap only while the owner stays signed in. It is applied offline only
     * if its user id and the queue actor both still match the owner.
     */
    private static void refreshBootstrap(
            Context context, ApiClient api,
            NativeStore store, String owner) throws Exception {
        JSONObject bootstrap = BootstrapDownload.downloadOwned(api, store, owner, null,
                () -> owner.equals(api.authenticatedActor()));
        if (!owner.equals(ReportingPolicy.text(bootstrap.optJSONObject("user"), "id"))
                || !owner.equals(store.queueActorForCurrentSession())) {
            throw new IllegalStateException("The signed-in account changed.");
        }
        OfflinePreparation.download(context, bootstrap);
    }

    /**
     * Result of one pass; remaining is the pending count afterwards, or the queue length when the
     * device was offline.
     */
    public static final class Result {
        public final int remaining;
        public final int completed;
        public final String message;
        /** True when records remain and runnable work is ready for another pass. */
        public final boolean retryable;

        Result(int remaining, int completed, String message, boolean retryable) {
            this.remaining = remaining;
            this.completed = completed;
            this.message = message;
            this.retryable = retryable;
        }
    }
}
