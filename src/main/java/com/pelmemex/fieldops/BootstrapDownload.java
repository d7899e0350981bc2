/*
 * Runs the paged bootstrap download for one signed-in actor and publishes the result through a
 * store, checking repeatedly that the same actor, session and caller still own the work.
 * downloadOwned and resumePendingOwned serialize on DOWNLOAD_LOCK, may hand back an already
 * published snapshot, and otherwise wrap ApiClient and NativeStore as the Transport and
 * ReceiptStore that downloadAndSave drives. downloadAndSave ties each attempt to the store's
 * receipt generation, saves checkpoints and the final snapshot under it, and starts over on
 * ChangedDuringRead. downloadUntil requests pages through BootstrapPagePolicy until no cursor
 * remains, under a per-page and a total deadline.
 */
package com.pelmemex.fieldops;

import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class BootstrapDownload {
    /**
     * Process-wide monitor: at most one downloadOwned or resumePendingOwned call at a time runs
     * its checkpoint read, reuse decision and page loop.
     */
    private static final Object DOWNLOAD_LOCK = new Object();
    /**
     * checkpoint is null on the final page, when nothing is left to resume.
     */
    interface Progress { void received(JSONObject checkpoint, int downloaded, int total); }
    interface Transport { JSONObject get(String relativeUrl, int timeoutMs) throws Exception; }
    interface ReceiptStore { long generation(); void checkpoint(JSONObject checkpoint, long generation); void complete(JSONObject snapshot, long generation); }
    /**
     * Each page request gets at most 30 s, further capped by what remains of the 300 s total
     * budget.
     */
    static final int PAGE_DEADLINE_MS = 30000;
    static final int TOTAL_DEADLINE_MS = 300000;

    static JSONObject downloadOwned(
        ApiClient api,
        NativeStore store,
        String actor,
        Progress progress,
        BooleanSupplier stillOwned
    ) throws Exception {
        return downloadOwned(api, store, actor, progress, stillOwned, null, "");
    }

    static JSONObject downloadOwned(
        ApiClient api,
        NativeStore store,
        String actor,
        Progress progress,
        BooleanSupplier stillOwned,
        BootstrapRecoveryPolicy.Ticket recovery,
        String fingerprint
    ) throws Exception {
        String session = api.sessionFingerprint();
        // The session fingerprint is captured once; the supplier stays true only while it is
        // non-empty and unchanged and the caller's stillOwned answers true, so a sign-out or
        // account switch mid-download cancels.
        BooleanSupplier current = () -> !session.isEmpty() && session.equals(api.sessionFingerprint())
            && stillOwned != null && stillOwned.getAsBoolean();
        requireCurrent(api, actor, current);
        // Read before waiting for the lock: a checkpoint seen here but gone once the lock is held
        // is treated as a download that finished meanwhile, and its published snapshot is reused
        // below if it carries no downloadProgress.
        JSONObject preflight = store.readDownloadCheckpoint(actor);
        synchronized (DOWNLOAD_LOCK) {
            // Checked again after the lock is acquired, because ownership may have changed while
            // this thread was blocked.
            requireCurrent(api, actor, current);
            JSONObject active = store.readDownloadCheckpoint(actor);
            // A recovery ticket lets the caller reuse the published snapshot only when
            // BootstrapRecoveryPolicy accepts it for this actor and session fingerprint.
            if (active == null && recovery != null) {
                JSONObject published = store.readBootstrap();
                if (BootstrapRecoveryPolicy.mayConsume(recovery, actor, fingerprint, published)) {
                    // Re-checked just before returning so a snapshot is not handed to a caller
                    // that lost ownership in the meantime.
                    requireCurrent(api, actor, current);
                    return published;
                }
            }
            if (preflight != null && active == null) {
                JSONObject published = store.readBootstrap();
                if (published != null && published.optJSONObject("downloadProgress") == null) {
                    requireCurrent(api, actor, current);
                    return published;
                }
            }
            // Otherwise download, resuming from the stored checkpoint when there is one.
            return downloadAndSave(api, store, actor, active, progress, current, session);
        }
    }

    /**
     * Only continues an existing checkpoint and returns null when none is stored, rather than
     * starting a fresh download; ownership is checked only once the lock is held.
     */
    static JSONObject resumePendingOwned(ApiClient api, NativeStore store, String actor, Progress progress, BooleanSupplier stillOwned) throws Exception {
        String session = api.sessionFingerprint();
        BooleanSupplier current = () -> !session.isEmpty() && session.equals(api.sessionFingerprint())
            && stillOwned != null && stillOwned.getAsBoolean();
        synchronized (DOWNLOAD_LOCK) {
            requireCurrent(api, actor, current);
            JSONObject active = store.readDownloadCheckpoint(actor);
            return active == null ? null : downloadAndSave(api, store, actor, active, progress, current, session);
        }
    }

    /**
     * Each store write takes the store monitor, then ApiClient.SESSION_LOCK, and re-checks
     * ownership while holding both, immediately before writing. The stillOwned supplier handed
     * down throws CancellationException instead of returning false, so losing ownership aborts
     * with that exception.
     */
    private static JSONObject downloadAndSave(ApiClient api, NativeStore store, String actor, JSONObject active, Progress progress, BooleanSupplier current, String session) throws Exception {
        return downloadAndSave(new Transport() {
            @Override public JSONObject get(String path, int timeoutMs) throws Exception { return api.getOwnedJson(path, actor, timeoutMs); }
        }, actor, active, new ReceiptStore() {
            @Override public long generation() { return store.receiptGeneration(actor); }
            @Override public void checkpoint(JSONObject candidate, long generation) {
                synchronized (store) {
                    synchronized (ApiClient.SESSION_LOCK) {
                        requireCurrent(api, actor, current);
                        store.saveDownloadCheckpoint(candidate, actor, generation);
                    }
                }
            }
            @Override public void complete(JSONObject snapshot, long generation) {
                synchronized (store) {
                    synchronized (ApiClient.SESSION_LOCK) {
                        requireCurrent(api, actor, current);
                        store.saveBootstrap(snapshot, generation);
                    }
                }
            }
        }, progress, () -> { requireCurrent(api, actor, current); return true; }, session);
    }

    /**
     * Overload passing an empty account tag on to BootstrapRecoveryPolicy.completed.
     */
    static JSONObject downloadAndSave(Transport api, String actor, JSONObject active, ReceiptStore store, Progress progress, BooleanSupplier stillOwned) throws Exception {
        return downloadAndSave(api, actor, active, store, progress, stillOwned, "");
    }

    static JSONObject downloadAndSave(Transport api, String actor, JSONObject active, ReceiptStore store, Progress progress, BooleanSupplier stillOwned, String account) throws Exception {
        // One deadline spans every generation retry, not each attempt.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(TOTAL_DEADLINE_MS);
        JSONObject seed = active;
        // The loop repeats only after ChangedDuringRead; success returns and other exceptions
        // propagate. A null or false stillOwned skips the loop and ends in cancellation.
        while (stillOwned != null && stillOwned.getAsBoolean()) {
            // Read fresh on each attempt; every checkpoint and the final save of that attempt are
            // tagged with it.
            long generation = store.generation();
            // A checkpoint saved under another receipt generation cannot be resumed.
            if (seed != null && (!seed.has(BootstrapReceiptPolicy.KEY) || BootstrapReceiptPolicy.generation(seed) != generation)) {
                seed = null;
            }
            try {
                JSONObject snapshot = downloadUntil(api, actor, seed, (checkpoint, downloaded, total) -> {
                    // Checked on every page before its checkpoint is saved, so a page received
                    // after ownership is lost is not persisted.
                    if (!stillOwned.getAsBoolean()) throw new CancellationException("The assignment download owner changed");
                    if (checkpoint != null) store.checkpoint(checkpoint, generation);
                    if (progress != null) progress.received(checkpoint, downloaded, total);
                }, deadline, account);
                if (!stillOwned.getAsBoolean()) throw new CancellationException("The assignment download owner changed");
                store.complete(snapshot, generation);
                return snapshot;
            } catch (BootstrapReceiptPolicy.ChangedDuringRead changed) {
                seed = null;
                if (System.nanoTime() >= deadline) throw new SocketTimeoutException("Project download timed out while receiving uploads");
            }
        }
        throw new CancellationException("The assignment download owner changed");
    }

    /**
     * Throws instead of returning a flag so it works as a guard; it also fails when the API's
     * authenticated actor is not the requested actor.
     */
    private static void requireCurrent(ApiClient api, String actor, BooleanSupplier stillOwned) {
        if (actor == null || actor.isEmpty() || !actor.equals(api.authenticatedActor())
            || stillOwned == null || !stillOwned.getAsBoolean()) {
            throw new CancellationException("The assignment download owner changed");
        }
    }

    /**
     * The download overloads save nothing and check no ownership; they report only through the
     * progress callback.
     */
    static JSONObject download(ApiClient api, String actor) throws Exception {
        return download(api, actor, null);
    }

    static JSONObject download(ApiClient api, String actor, Progress progress) throws Exception {
        return download(api, actor, null, progress);
    }

    static JSONObject download(ApiClient api, String actor, JSONObject active, Progress progress) throws Exception {
        return download(new Transport() {
            @Override public JSONObject get(String path, int timeoutMs) throws Exception { return api.getOwnedJson(path, actor, timeoutMs); }
        }, actor, active, progress);
    }

    static JSONObject download(Transport api, String actor, JSONObject active, Progress progress) throws Exception {
        return downloadUntil(api, actor, active, progress, System.nanoTime()
            + TimeUnit.MILLISECONDS.toNanos(TOTAL_DEADLINE_MS), "");
    }

    private static JSONObject downloadUntil(Transport api, String actor, JSONObject active, Progress progress, long deadline, String account) throws Exception {
        // At most two passes: the second runs only after a 409 snapshot-changed response and
        // always starts from the first page.
        for (int snapshotAttempt = 0; snapshotAttempt < 2; snapshotAttempt++) {
            BootstrapPagePolicy pages;
            try {
                // The checkpoint is used only on the first pass; one that BootstrapPagePolicy
                // rejects is dropped and the pass starts fresh.
                pages = active != null && snapshotAttempt <= 0 ? new BootstrapPagePolicy(actor, active) : new BootstrapPagePolicy(actor);
            } catch (Exception discard) { pages = new BootstrapPagePolicy(actor); active = null; }
            String cursor = pages.cursor();
            try {
                String snapshot;
                do {
                    // Remaining budget in ms: with 12,000 ms left the page timeout is 12,000, with
                    // 200,000 ms left it is capped at 30,000.
                    int timeout = (int) TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
                    if (timeout <= 0) throw new SocketTimeoutException("Project download timed out");
                    // The cursor is appended unencoded; BootstrapPagePolicy accepts only cursors
                    // of letters, digits, '_' and '-', so none needs escaping.
                    JSONObject page = api.get("/api/mobile/native/bootstrap"
                        + (cursor == null ? "" : "?cursor=" + cursor), Math.min(PAGE_DEADLINE_MS, timeout));
                    cursor = pages.append(page);
                    JSONObject pageInfo = page.optJSONObject("pageInfo");
                    // Ends up holding the snapshot id of the last page, which is passed to
                    // BootstrapRecoveryPolicy.completed.
                    snapshot = pageInfo == null ? null : pageInfo.optString("snapshotId");
                    if (progress != null) progress.received(cursor == null ? null : pages.checkpoint(), pages.downloaded(), pages.total());
                } while (cursor != null);
                JSONObject bootstrap = pages.result();
                BootstrapRecoveryPolicy.completed(bootstrap, snapshot, account);
                return bootstrap;
            } catch (ApiClient.ApiException changed) {
                // The server snapshot changed mid-download: restart once from the first page.
                if (snapshotAttempt == 0 && changed.status == 409 && changed.payload != null
                    && "BOOTSTRAP_SNAPSHOT_CHANGED".equals(changed.payload.optString("code"))) continue;
                throw changed;
            }
        }
        throw new IllegalStateException("Project assignments changed during download. Retry the latest snapshot.");
    }
}
