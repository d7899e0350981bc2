/*
 * Keeps the app's offline state on the device for one signed-in account: the downloaded work
 * bootstrap or a partial download checkpoint, DPR and template reference caches, reporting drafts,
 * activity snapshots, tool-check gates and drafts, and the outbox of queued server writes. Most
 * reads and writes first check, under ApiClient.SESSION_LOCK, that the stored session, the stored
 * actor and the owner recorded in the bootstrap agree; a mismatch makes reads return null or empty
 * and makes writes throw. Queued writes are overlaid on the bootstrap each time it is read, so the
 * screens show pending edits before they sync. Server receipts are folded back into the cached
 * bootstrap and snapshots. Methods that take both locks take QUEUE_LOCK before SESSION_LOCK,
 * inside the instance monitor.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeStore {
    /**
     * Static, so every NativeStore instance in the process shares it; queue read-modify-write
     * sequences hold it so two enqueues cannot both read the old queue and lose one item.
     */
    private static final Object QUEUE_LOCK = new Object();

    /**
     * Storage name used both for SecurePrefs and for the raw SharedPreferences that
     * preparationStoredValue opens directly.
     */
    private static final String PREFS = "clearcurrent_native";
    private static final String BOOTSTRAP = "bootstrap_cache";
    private static final String DPR_OPTIONS = "dpr_options_cache";
    private static final String TEMPLATE_LIBRARY = "published_template_library_cache";
    /**
     * Application context, so the store can outlive the Activity or Service that built it.
     */
    private final Context context;
    private final SecurePrefs preferences;
    /**
     * A small per-instance cache of record owners, keyed by storage key and valid only while the
     * key's protected revision is unchanged; ownerForKey is the only code that reads or fills it.
     */
    private final Map<String, String> ownerRevisions = new HashMap<>();
    private final Map<String, String> owners = new HashMap<>();

    public NativeStore(Context context) {
        this.context = context.getApplicationContext();
        preferences = new SecurePrefs(this.context, PREFS);
    }

    /**
     * Saves a full download with no authoritative revision; see the three-argument overload for
     * the checks and merge steps.
     */
    public synchronized void saveBootstrap(JSONObject data) {
        saveBootstrap(data, null);
    }

    /**
     * Saves a complete download as the current bootstrap. It checks the account, merges the new
     * data with what is already retained, writes it durably and clears the partial checkpoint. It
     * then stores the tool-check gates embedded in the packages and finally overlays queued writes
     * on the caller's data object. That overlay runs after the body is serialised, so pending
     * edits are never written into the stored bootstrap.
     */
    synchronized void saveBootstrap(JSONObject data, Long authoritativeRevision) {
        JSONObject progress = data.optJSONObject("downloadProgress");
        // A missing downloadProgress or one whose complete flag defaults to true counts as
        // complete; only an explicitly incomplete download is refused here and must go through
        // saveDownloadCheckpoint.
        if (progress != null && !progress.optBoolean("complete", true)) {
            throw new IllegalArgumentException("Partial downloads must retain their separate checkpoint");
        }
        String userId = ReportingPolicy.text(data.optJSONObject("user"), "id");
        String body;
        synchronized (ApiClient.SESSION_LOCK) {
            String authenticated = preferences.getString("authenticated_actor", "");
            // The save is refused without a session cookie, without a user id, or when a different
            // actor is already recorded. An empty recorded actor is accepted and is set to this
            // user at the end of the block.
            if (preferences.getString("session_cookie", "").isEmpty()
                    || userId.isEmpty() || !authenticated.isEmpty() && !authenticated.equals(userId)) {
                throw new IllegalStateException(
                        "The signed-in account changed while downloading work. Refresh this login.");
            }
            try {
                // Receipts and rows newer than the incoming download are carried over from the
                // currently owned bootstrap or checkpoint before compaction, so a download that
                // started before a local receipt cannot erase it.
                JSONObject current = readOwnedBootstrap();
                BootstrapReceiptPolicy.retain(data, current, authoritativeRevision);
                BootstrapCatalogPolicy.preserveNewerRows(data, current);
                JSONObject compact = BootstrapCatalogPolicy.compact(data);
                BootstrapCatalogPolicy.validateReferences(compact);
                body = compact.toString();
            } catch (BootstrapReceiptPolicy.ChangedDuringRead downloadConflict) {
                throw downloadConflict;
            } catch (Exception error) {
                throw new IllegalStateException("Unable to preserve downloaded catalogs", error);
            }
            // queueOwner falls back to the user recorded in the stored bootstrap when no queue
            // actor is saved. Stamping the current owner before the bootstrap is overwritten keeps
            // a non-empty queue tied to the account that created it.
            if (readStoredQueue().length() > 0 && preferences.getString(QUEUE_ACTOR, "").isEmpty()) {
                preferences.putString(QUEUE_ACTOR, queueOwner());
            }
            preferences.putStringDurable(BOOTSTRAP, body);
            // A finished download replaces the partial one, so this user's checkpoint pointer is
            // dropped; the checkpoint body itself is left under its own key.
            preferences.remove(checkpointPointer(userId));
            if (authenticated.isEmpty()) preferences.putString("authenticated_actor", userId);
        }
        // Gathers one gate per tool key across all packages. When several packages map to the same
        // key, latestCachedGate picks between the new check and the one already collected, so only
        // one gate per key reaches storage.
        JSONArray activePackages = data.optJSONArray("workPackages");
        Map<String, JSONObject> deviceChecks = new LinkedHashMap<>();
        for (int index = 0; activePackages != null && index < activePackages.length(); index++) {
            JSONObject work = activePackages.optJSONObject(index);
            JSONObject toolCheck = work == null ? null : work.optJSONObject("toolCheck");
            JSONObject checkContext = toolCheck == null ? null : toolCheck.optJSONObject("context");
            String key = bootstrapToolKey(userId, work, checkContext);
            if (key != null) {
                deviceChecks.put(key, ToolCheckPolicy.latestCachedGate(toolCheck, deviceChecks.get(key)));
            }
        }
        for (Map.Entry<String, JSONObject> entry : deviceChecks.entrySet()) {
            // The lock is taken again for each entry and the identity is checked again, because
            // the account can change between entries while the lock is released.
            synchronized (ApiClient.SESSION_LOCK) {
                if (!ReportingPolicy.identityMatches(userId,
                        preferences.getString("authenticated_actor", ""), !preferences.getString(
                                "session_cookie", "").isEmpty())) {
                    throw new IllegalStateException("The signed-in account changed while preserving downloaded checks.");
                }
                JSONObject current = readObject(entry.getKey());
                JSONObject next = ToolCheckPolicy.latestCachedGate(entry.getValue(), current);
                // latestCachedGate returns the stored object itself when it wins, so reference
                // inequality means a newer gate came in and must be written.
                if (next != current) preserveToolGate(entry.getKey(), next, userId);
            }
        }
        applyPendingToBootstrap(data, readQueueRaw());
    }

    /**
     * Derives the confirmed-gate key for a check embedded in a package only when the check's
     * context matches that package's project, shift and location, and its team unless the scope is
     * PERSONAL. Any mismatch or missing object gives null and the check is not retained.
     */
    static String bootstrapToolKey(String userId, JSONObject activePackage, JSONObject checkContext) {
        if (activePackage == null || checkContext == null
                || !activePackage.optString("projectId").equals(checkContext.optString("projectId"))
                || !("PERSONAL".equals(checkContext.optString("safetyScope"))
                || ReportingPolicy.text(activePackage.optJSONObject("team"), "id")
                        .equals(checkContext.optString("teamId")))
                || !ReportingPolicy.text(activePackage.optJSONObject("shift"), "id")
                        .equals(checkContext.optString("shiftId"))
                || !activePackage.optString("locationId").equals(checkContext.optString("locationId"))) {
            return null;
        }
        return toolKeyForActor("confirmed", checkContext, userId);
    }

    /**
     * Returns the owned bootstrap (full download or active checkpoint) with queued response and
     * evidence writes overlaid in memory; null when the session does not own any retained
     * download.
     */
    public synchronized JSONObject readBootstrap() {
        JSONObject data = readOwnedBootstrap();
        if (data != null) applyPendingToBootstrap(data, readQueueRaw());
        return data;
    }

    /**
     * Tells whether offline preparation data exists for this actor. It reads raw stored values
     * that must decrypt, and it scopes OfflinePreparationState to the retained catalog. An active
     * checkpoint takes precedence over the full bootstrap. A mismatched session gives false, but
     * an unreadable or ownerless record throws, so corruption is never reported as simply having
     * nothing prepared.
     */
    synchronized boolean hasPreparationTarget(String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            try {
                if (actor == null || actor.isEmpty()
                        || !actor.equals(preparationStoredValue("authenticated_actor"))) {
                    return false;
                }
                String cookie = preparationStoredValue("session_cookie");
                if (cookie == null || cookie.isEmpty()) return false;
                String bootstrap = preparationStoredValue(BOOTSTRAP);
                String bootstrapOwner = bootstrap == null ? "" : BootstrapCatalogReader.owner(bootstrap);
                // Once a bootstrap exists it must name an owner; an empty owner means the record
                // could not be read as owned data.
                if (bootstrap != null && bootstrapOwner.isEmpty()) {
                    throw new IllegalStateException("The retained work owner is unavailable");
                }
                if (actor.equals(bootstrapOwner)) {
                    OfflinePreparationState.scope(BootstrapCatalogReader.read(bootstrap));
                }
                String snapshotId = preparationStoredValue(checkpointPointer(actor));
                // With no checkpoint pointer, the answer depends only on whether the full
                // bootstrap belongs to this actor.
                if (snapshotId == null) return actor.equals(bootstrapOwner);
                // Snapshot ids are exactly 64 lowercase hex characters; anything else is treated
                // as a damaged pointer rather than ignored.
                if (!snapshotId.matches("[a-f0-9]{64}")) {
                    throw new IllegalStateException("The retained download pointer is unavailable");
                }
                String checkpoint = preparationStoredValue(checkpointKey(actor, snapshotId));
                if (checkpoint == null || !actor.equals(BootstrapCatalogReader.owner(checkpoint))) {
                    throw new IllegalStateException("The retained download owner is unavailable");
                }
                OfflinePreparationState.scope(BootstrapCatalogReader.read(checkpoint));
                return true;
            } catch (Exception | OutOfMemoryError error) {
                throw new IllegalStateException("Unable to inspect retained offline preparation", error);
            }
        }
    }

    // Reads a value directly from storage; a protected entry must decrypt or the read fails.
    private String preparationStoredValue(String key) throws Exception {
        // Opens the raw preference file so it can tell whether a protected "enc_" entry exists.
        // When it does, an empty ciphertext or a null decrypted value throws instead of returning
        // null, so a failed decryption is not mistaken for an absent key. Plain entries are
        // returned as stored, and missing keys give null.
        SharedPreferences stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (stored.contains("enc_" + key)) {
            String encrypted = stored.getString("enc_" + key, null);
            if (encrypted == null || encrypted.isEmpty()) {
                throw new IllegalStateException("The protected preparation value is unavailable");
            }
            String value = preferences.readRequired(key);
            if (value == null) {
                throw new IllegalStateException("The protected preparation record is unavailable");
            }
            return value;
        }
        return stored.contains(key) ? stored.getString(key, null) : null;
    }

    /**
     * The checkpoint body is keyed by actor and snapshot id; the pointer key holds the snapshot id
     * that is currently active for the actor.
     */
    private static final String DOWNLOAD_CHECKPOINT = "bootstrap_download_checkpoint";
    private static final String DOWNLOAD_CHECKPOINT_POINTER = "bootstrap_download_active";
    /**
     * Static map from a [actor, projectId, draftId] key to the lease id of the send in progress.
     * Every access shown is made while holding ApiClient.SESSION_LOCK.
     */
    private static final Map<String, String> DPR_SUBMISSION_LEASES = new HashMap<>();

    private String checkpointPointer(String actor) {
        return OfflineReferencePolicy.cacheKey(DOWNLOAD_CHECKPOINT_POINTER, actor, "snapshot");
    }

    private String checkpointKey(String actor, String snapshotId) {
        return OfflineReferencePolicy.cacheKey(DOWNLOAD_CHECKPOINT, actor, snapshotId);
    }

    /**
     * Gives null when the stored pointer is missing or not 64 lowercase hex characters, so a
     * damaged pointer never builds a key.
     */
    private String activeCheckpointKey(String actor) {
        String snapshotId = preferences.getString(checkpointPointer(actor), "");
        return snapshotId.matches("[a-f0-9]{64}") ? checkpointKey(actor, snapshotId) : null;
    }

    /**
     * Returns the active partial download only when the session identity matches the actor and the
     * stored checkpoint's recorded owner is that same actor; otherwise null.
     */
    public synchronized JSONObject readDownloadCheckpoint(String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
        if (!ReportingPolicy.identityMatches(actor, preferences.getString(
                "authenticated_actor", ""), !preferences.getString("session_cookie", "").isEmpty())) {
            return null;
        }
        String key = activeCheckpointKey(actor);
        return key != null && actor.equals(ownerForKey(key)) ? readObject(key) : null;
        }
    }

    public synchronized void saveDownloadCheckpoint(JSONObject data, String actor) {
        saveDownloadCheckpoint(data, actor, null);
    }

    /**
     * Reports the receipt generation of the currently owned bootstrap, which callers can later
     * pass as authoritativeRevision; throws if the account changed.
     */
    synchronized long receiptGeneration(String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            if (!ReportingPolicy.identityMatches(actor, preferences.getString(
                    "authenticated_actor", ""), !preferences.getString(
                            "session_cookie", "").isEmpty())) {
                throw new IllegalStateException("The download account changed");
            }
            return BootstrapReceiptPolicy.generation(readOwnedBootstrap());
        }
    }

    /**
     * Saves an incomplete download for its owner. The data must be explicitly incomplete, carry a
     * 64-hex snapshotId, and name this actor as its user. It is merged with the owned retained
     * data in the same way as saveBootstrap before it is written.
     */
    synchronized void saveDownloadCheckpoint(JSONObject data,
                                             String actor,
                                             Long authoritativeRevision) {
        JSONObject progress = data == null ? null : data.optJSONObject("downloadProgress");
        if (progress == null || progress.optBoolean("complete", true)
                || !progress.optString("snapshotId").matches("[a-f0-9]{64}")
                || !actor.equals(ReportingPolicy.text(data.optJSONObject("user"), "id"))) {
            throw new IllegalArgumentException("An owned partial download is required");
        }
        boolean pointerChanged;
        synchronized (ApiClient.SESSION_LOCK) {
            if (!ReportingPolicy.identityMatches(actor, preferences.getString(
                    "authenticated_actor", ""), !preferences.getString("session_cookie", "").isEmpty())) {
                throw new IllegalStateException("The download account changed");
            }
            // The comparison is made before the pointer is rewritten, so NativeAutoSync learns
            // whether a new snapshot began or an existing one advanced.
            pointerChanged = !progress.optString("snapshotId").equals(
                    preferences.getString(checkpointPointer(actor), ""));
            String body;
            try {
                JSONObject current = readOwnedBootstrap();
                BootstrapReceiptPolicy.retain(data, current, authoritativeRevision);
                BootstrapCatalogPolicy.preserveNewerRows(data, current);
                data = BootstrapCatalogPolicy.compact(data);
                BootstrapCatalogPolicy.validateReferences(data);
                body = data.toString();
            } catch (BootstrapReceiptPolicy.ChangedDuringRead downloadConflict) {
                throw downloadConflict;
            } catch (Exception error) {
                throw new IllegalStateException("Unable to preserve download progress", error);
            }
            // The body is written before the pointer, so the pointer only moves to a snapshot id
            // once that snapshot's body has been stored.
            preferences.putStringDurable(checkpointKey(actor, progress.optString("snapshotId")), body);
            preferences.putStringDurable(checkpointPointer(actor), progress.optString("snapshotId"));
        }
        // The notification runs after SESSION_LOCK is released.
        NativeAutoSync.checkpointChanged(context, pointerChanged);
    }

    /**
     * Returns the user id recorded inside the stored download at this key, or an empty string. A
     * cached answer is reused while the key's protected revision matches the revision it was read
     * under.
     */
    private String ownerForKey(String key) {
        if (key == null) return "";
        String revision = preferences.protectedRevision(key);
        // A record that was never cached leaves the map lookup null, which cannot equal the
        // revision string, so it is read from storage.
        if (revision.equals(ownerRevisions.get(key))) {
            return owners.getOrDefault(key, "");
        }
        String owner = "";
        try {
            String body = preferences.readRequired(key);
            owner = body == null ? "" : BootstrapCatalogReader.owner(body);
        } catch (Exception ignored) {
            // An unreadable record has no owner.
        }
        // The owner is cached only if the revision did not change during the read; otherwise a
        // concurrent write could leave a stale owner cached under the new revision.
        if (revision.equals(preferences.protectedRevision(key))) {
            // Bounds the cache: when a ninth entry already exists, both maps are emptied, so after
            // this put they hold one entry.
            if (ownerRevisions.size() > 8) {
                ownerRevisions.clear();
                owners.clear();
            }
            ownerRevisions.put(key, revision);
            owners.put(key, owner);
        }
        return owner;
    }

    /**
     * Prefers the complete bootstrap when this actor owns it, and falls back to the active
     * checkpoint; null when neither belongs to the signed-in actor or the session cookie is
     * missing.
     */
    private String ownedBootstrapKey() {
        String actor = preferences.getString("authenticated_actor", "");
        if (actor.isEmpty() || preferences.getString("session_cookie", "").isEmpty()) return null;
        if (actor.equals(ownerForKey(BOOTSTRAP))) return BOOTSTRAP;
        String checkpoint = activeCheckpointKey(actor);
        return actor.equals(ownerForKey(checkpoint)) ? checkpoint : null;
    }

    private JSONObject readOwnedBootstrap() {
        String key = ownedBootstrapKey();
        return key == null ? null : readObject(key);
    }

    /**
     * Rewrites an already owned bootstrap after a local mutation. The caller holds the session
     * lock. Urgent receipts are written durably; version updates use a plain write.
     */
    private void preserveBootstrapMutation(JSONObject data, boolean urgent) {
        String userId = ReportingPolicy.text(data.optJSONObject("user"), "id");
        if (!ReportingPolicy.identityMatches(userId,
                preferences.getString("authenticated_actor", ""),
                !preferences.getString("session_cookie", "").isEmpty())) {
            throw new IllegalStateException("The downloaded work account changed");
        }
        JSONObject progress = data.optJSONObject("downloadProgress");
        // The target key follows the data's own progress, so a mutation made while the download is
        // partial updates the checkpoint rather than creating a full bootstrap.
        String key = progress == null || progress.optBoolean("complete", true)
                ? BOOTSTRAP : checkpointKey(userId, progress.optString("snapshotId"));
        try {
            String body = BootstrapCatalogPolicy.compact(data).toString();
            if (urgent) preferences.putStringDurable(key, body);
            else preferences.putString(key, body);
        } catch (Exception error) {
            throw new IllegalStateException("Unable to preserve downloaded work", error);
        }
    }

    /**
     * Returns the signed-in actor only while that actor owns a retained download, otherwise an
     * empty string; the one-argument convenience methods use it as their actor.
     */
    public synchronized String downloadActor() {
        synchronized (ApiClient.SESSION_LOCK) {
            return toolCheckSessionMatches() ? preferences.getString("authenticated_actor", "") : "";
        }
    }
    /**
     * Used by owned writes so a screen opened under one login cannot write after the account
     * changed. Both the ownership of the retained download and the identity match are required.
     */
    private void requireDownloadActor(String actor) {
        if (!toolCheckSessionMatches() || !ReportingPolicy.identityMatches(
                actor, preferences.getString("authenticated_actor", ""),
                !preferences.getString("session_cookie", "").isEmpty())) {
            throw new IllegalStateException(
                    "The signed-in account changed. Reopen this screen with the original login.");
        }
    }
    public void saveDprOptions(JSONObject options) {
        saveDprOptions(options, downloadActor());
    }

    /**
     * Stores the options per actor and project, then records that project as the actor's last one,
     * so readDprOptions without a project id can find it.
     */
    public synchronized void saveDprOptions(JSONObject options, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
        requireDownloadActor(actor);
        if (!OfflineReferencePolicy.projectMatches(options, null)) {
            throw new IllegalStateException("The downloaded DPR project is missing.");
        }
        String projectId = ReportingPolicy.text(options.optJSONObject("project"), "id");
        preferences.putStringDurable(
                OfflineReferencePolicy.cacheKey(DPR_OPTIONS, actor, projectId), options.toString());
        preferences.putStringDurable(OfflineReferencePolicy.cacheKey(
                DPR_OPTIONS + "_last", actor, "pointer"), projectId);
        }
    }
    public JSONObject readDprOptions() {
        return readDprOptions(null);
    }

    /**
     * Looks up the per-actor cache for the given project, or for the last saved project when none
     * is given. It then falls back to the unscoped legacy entry, but only if it was recorded for
     * this actor. Each candidate is returned only when projectMatches accepts it for the requested
     * project.
     */
    public synchronized JSONObject readDprOptions(String projectId) {
        synchronized (ApiClient.SESSION_LOCK) {
        String actor = downloadActor();
        if (actor.isEmpty()) return null;
        String key = OfflineReferencePolicy.cacheKey(
                DPR_OPTIONS, actor, projectId == null || projectId.isEmpty()
                        ? preferences.getString(OfflineReferencePolicy.cacheKey(
                                DPR_OPTIONS + "_last", actor, "pointer"), "") : projectId);
        JSONObject scoped = key == null ? null : readObject(key);
        if (OfflineReferencePolicy.projectMatches(scoped, projectId)) return scoped;
        JSONObject legacy = actor.equals(preferences.getString("dpr_options_actor", ""))
                ? readObject(DPR_OPTIONS) : null;
        return OfflineReferencePolicy.projectMatches(legacy, projectId) ? legacy : null;
        }
    }

    /**
     * Reporting keys embed the actor and project, for example "reporting_u1_p9_drafts", so data
     * for one login or project is never read under another. The key is null without a matching
     * session or project.
     */
    private String reportingKey(String projectId, String kind) {
        if (!toolCheckSessionMatches() || projectId == null || projectId.isEmpty()) return null;
        return "reporting_" + preferences.getString("authenticated_actor", "") + "_"
                + projectId + "_" + kind;
    }

    /**
     * The context is first reduced by ReportingPolicy.workContext. Any failure leaves storage
     * untouched. The project is also remembered, so that lastWorkContext can find it.
     */
    public synchronized void saveWorkContext(JSONObject context) {
        try {
            JSONObject safe = ReportingPolicy.workContext(context);
            String key = reportingKey(safe.optString("projectId"), "work_context");
            if (key != null) {
                preferences.putString(key, safe.toString());
                preferences.putString("reporting_context_project", safe.optString("projectId"));
            }
        } catch (Exception ignored) {
            // Unsafe or malformed context is never persisted.
        }
    }

    /**
     * Checks the actor first, then delegates; the session lock is reentrant, so the inner checks
     * see the same state.
     */
    public synchronized void saveWorkContext(JSONObject context, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            saveWorkContext(context);
        }
    }

    public synchronized JSONObject readWorkContext(String projectId) {
        String key = reportingKey(projectId, "work_context");
        return key == null ? null : readObject(key);
    }

    public synchronized JSONObject lastWorkContext() {
        return readWorkContext(preferences.getString("reporting_context_project", ""));
    }

    /**
     * Falls back to an empty array when there is no key or the stored JSON cannot be parsed, so
     * readers never fail; callers that write back use readRequired instead.
     */
    private JSONArray reportingDraftsRaw(String projectId) {
        String key = reportingKey(projectId, "drafts");
        try {
            return key == null ? new JSONArray()
                    : new JSONArray(preferences.getString(key, "[]"));
        } catch (Exception ignored) {
            return new JSONArray();
        }
    }
    public synchronized JSONArray reportingDrafts(String projectId) {
        synchronized (ApiClient.SESSION_LOCK) {
        return reportingDraftProjection(projectId, false);
        }
    }
    public synchronized JSONArray deletedReportingDrafts(String projectId) {
        synchronized (ApiClient.SESSION_LOCK) {
        return reportingDraftProjection(projectId, true);
        }
    }

    /**
     * Splits the stored drafts by the deleted flag, so each draft appears in exactly one of the
     * two views.
     */
    private JSONArray reportingDraftProjection(String projectId, boolean deletedOnly) {
        JSONArray projection = new JSONArray();
        JSONArray raw = reportingDraftsRaw(projectId);
        for (int i = 0; i < raw.length(); i++) {
            JSONObject draft = raw.optJSONObject(i);
            if (draft != null && deletedOnly == ReportingPolicy.isDeletedLocalDraft(draft)) {
                projection.put(draft);
            }
        }
        return projection;
    }

    public synchronized JSONObject reportingDraft(String projectId, String draftId) {
        synchronized (ApiClient.SESSION_LOCK) {
        return ReportingPolicy.byId(reportingDraftsRaw(projectId), draftId);
        }
    }
    /**
     * A stored queue that cannot be read throws here, unlike readStoredQueue, so send and delete
     * decisions are never made against a queue wrongly treated as empty.
     */
    private JSONArray reportingOutboxForAction() throws Exception {
        String outbox = preferences.readRequired(QUEUE);
        return new JSONArray(outbox == null ? "[]" : outbox);
    }
    /**
     * Encoding the three parts as a JSON array keeps keys unambiguous even if an id contains
     * separators.
     */
    private String dprSubmissionKey(String actor, String projectId, String draftId) {
        return new org.json.JSONArray().put(actor).put(projectId).put(draftId).toString();
    }
    /**
     * Besides the actor check, the project must appear in the owned bootstrap's projects list.
     */
    private void requireReportingProject(String projectId, String actor) {
        requireDownloadActor(actor);
        JSONObject bootstrap = readOwnedBootstrap();
        if (ReportingPolicy.byId(
                bootstrap == null ? null : bootstrap.optJSONArray("projects"), projectId) == null) {
            throw new IllegalStateException("This project is not downloaded for the current login.");
        }
    }
    /**
     * Reserves a draft for sending and returns a new lease id. The draft must be deletable as a
     * local draft, not already leased and not already queued. Holding both locks makes the checks
     * and the lease insert one step relative to enqueue and delete.
     */
    public synchronized String beginDprSubmission(String projectId, String draftId, String actor)
            throws Exception {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireReportingProject(projectId, actor);
                JSONObject draft = reportingDraft(projectId, draftId);
                String key = dprSubmissionKey(actor, projectId, draftId);
                if (!ReportingPolicy.canDeleteLocalDraft(draft)
                        || DPR_SUBMISSION_LEASES.containsKey(key)
                        || ReportingPolicy.hasQueuedDraft(reportingOutboxForAction(), projectId, draftId)) {
                    throw new IllegalStateException(
                            "This DPR draft is deleted, already queued or being sent.");
                }
                String leaseId = UUID.randomUUID().toString();
                DPR_SUBMISSION_LEASES.put(key, leaseId);
                return leaseId;
            }
        }
    }
    /**
     * Releases the lease only when the caller presents the id that currently holds it, so a late
     * call from an earlier send cannot free a newer lease.
     */
    public void endDprSubmission(String projectId, String draftId, String actor, String leaseId) {
        synchronized (ApiClient.SESSION_LOCK) {
            String key = dprSubmissionKey(actor, projectId, draftId);
            if (leaseId != null && leaseId.equals(DPR_SUBMISSION_LEASES.get(key))) {
                DPR_SUBMISSION_LEASES.remove(key);
            }
        }
    }
    /**
     * Runs the same checks as changeReportingDraftVisibility but reports false rather than
     * throwing, including when the project or account check fails.
     */
    public synchronized boolean canDeleteReportingDraft(
            String projectId, String draftId, String actor) {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                try {
                    requireReportingProject(projectId, actor);
                    return ReportingPolicy.canDeleteLocalDraft(reportingDraft(projectId, draftId))
                            && !DPR_SUBMISSION_LEASES.containsKey(
                                    dprSubmissionKey(actor, projectId, draftId))
                            && !ReportingPolicy.hasQueuedDraft(
                                    reportingOutboxForAction(), projectId, draftId);
                } catch (Exception ignored) {
                    return false;
                }
            }
        }
    }

    public synchronized JSONObject deleteReportingDraft(
            String projectId, String draftId, String actor) throws Exception {
        return changeReportingDraftVisibility(projectId, draftId, actor, false);
    }
    public synchronized JSONObject restoreReportingDraft(
            String projectId, String draftId, String actor) throws Exception {
        return changeReportingDraftVisibility(projectId, draftId, actor, true);
    }

    /**
     * Deletes or restores a local draft by marking it. Refuses drafts that are missing, leased or
     * already in the outbox. Deleting an already deleted draft returns it unchanged without a
     * write, while restoring always rewrites the draft.
     */
    private JSONObject changeReportingDraftVisibility(
            String projectId, String draftId, String actor, boolean restore) throws Exception {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireReportingProject(projectId, actor);
                String key = reportingKey(projectId, "drafts");
                // readRequired makes an unreadable draft store throw instead of being replaced by
                // a list built from nothing.
                String stored = preferences.readRequired(key);
                JSONArray currentRaw = new JSONArray(stored == null ? "[]" : stored);
                JSONObject current = ReportingPolicy.byId(currentRaw, draftId);
                if (current == null
                        || DPR_SUBMISSION_LEASES.containsKey(
                                dprSubmissionKey(actor, projectId, draftId))
                        || ReportingPolicy.hasQueuedDraft(
                                reportingOutboxForAction(), projectId, draftId)) {
                    throw new IllegalStateException(
                            "This DPR is being sent or is not an unsent local draft.");
                }
                boolean changed = restore || !ReportingPolicy.isDeletedLocalDraft(current);
                if (!changed) return current;
                JSONObject updated = restore
                        ? ReportingPolicy.restoredLocalDraft(
                                current, actor, projectId, Instant.now())
                        : ReportingPolicy.deletedLocalDraft(
                                current, actor, projectId, Instant.now());
                JSONArray next = new JSONArray();
                // On restore the updated draft goes first and takes the deleted entry's place,
                // followed by the other stored entries unchanged. On delete the matching entry is
                // replaced in place.
                if (restore) next.put(updated);
                for (int index = 0; index < currentRaw.length(); index++) {
                    JSONObject item = currentRaw.optJSONObject(index);
                    boolean matches = item != null && draftId.equals(item.optString("id"));
                    if (restore && matches) continue;
                    next.put(matches ? updated : currentRaw.get(index));
                }
                preferences.putStringDurable(key, next.toString());
                return updated;
            }
        }
    }

    public synchronized JSONObject saveReportingDraft(String projectId, JSONObject draft) {
        return saveReportingDraft(projectId, draft, downloadActor());
    }

    /**
     * Upserts a draft into the project's list. The saved draft goes first, and editable drafts are
     * capped at 100 in total. Non-editable drafts are always kept. For example, with 100 editable
     * drafts stored, saving a new editable one keeps the new draft plus the first 99 others, and
     * the last one is dropped.
     */
    public synchronized JSONObject saveReportingDraft(String projectId, JSONObject draft, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            String key = reportingKey(projectId, "drafts");
            if (key == null || draft == null) return null;
            String draftId = ReportingPolicy.text(draft, "id");
            String draftProjectId = ReportingPolicy.text(draft, "projectId");
            // A draft without a project id is accepted; one naming another project is refused.
            if (draftId.isEmpty() || !draftProjectId.isEmpty() && !projectId.equals(draftProjectId)) {
                throw new IllegalArgumentException("The reporting draft does not match this project.");
            }
            JSONArray current = reportingDraftsRaw(projectId);
            JSONArray next = new JSONArray();
            JSONObject existing = ReportingPolicy.byId(current, draftId);
            // While a send lease is held, an incoming LOCAL_DRAFT copy does not replace the stored
            // draft, so edits cannot change a draft that is being sent. All other saves are merged
            // through retainReportingDraft.
            if (existing == null || !"LOCAL_DRAFT".equals(draft.optString("state"))
                    || !DPR_SUBMISSION_LEASES.containsKey(
                            dprSubmissionKey(actor, projectId, draftId))) {
                existing = ReportingPolicy.retainReportingDraft(existing, draft);
            }
            next.put(existing);
            int editableCount = ReportingPolicy.canEditDraft(existing) ? 1 : 0;
            for (int i = 0; i < current.length(); i++) {
                JSONObject value = current.optJSONObject(i);
                if (value == null || draftId.equals(value.optString("id"))) continue;
                if (!ReportingPolicy.canEditDraft(value)) {
                    next.put(value);
                } else if (editableCount < 100) {
                    next.put(value);
                    editableCount++;
                }
            }
            // Unlike other draft writes, this uses the non-durable put.
            preferences.putString(key, next.toString());
            return existing;
        }
    }

    /**
     * Marks the local draft named by the sent command's _nativeDraftId with the receipt state and
     * receipt body. It saves through the two-argument overload, so the current download actor must
     * still match.
     */
    public synchronized void recordDprReceipt(JSONObject committedCommand, JSONObject response) {
        if (committedCommand == null) return;
        synchronized (ApiClient.SESSION_LOCK) {
        String projectId = committedCommand.optString("projectId");
        JSONObject draft = reportingDraft(projectId, committedCommand.optString("_nativeDraftId"));
        if (draft == null) return;
        try {
            draft.put("state", ReportingPolicy.receiptState(response));
            draft.put("receipt", response == null ? new JSONObject() : response);
            draft.put("receivedAt", Instant.now().toString());
            saveReportingDraft(projectId, draft);
        } catch (Exception ignored) {
            // The receipt is recorded on a best-effort basis.
        }
        }
    }

    // Retains the snapshot returned by an activity write.
    public synchronized void saveActivitySnapshot(String packageId, JSONObject snapshot) {
        saveActivitySnapshotRead(packageId, snapshot, downloadActor(), null);
    }

    /**
     * Stores an activity snapshot only for a package in the owned bootstrap and only when the
     * snapshot names that package. The physical clock cache observes it first. The result tells
     * whether the clock was applied.
     */
    private boolean saveActivitySnapshotRead(String packageId, JSONObject snapshot,
                                             String requestedActor,
                                             Long expectedClockGeneration) {
        JSONObject bootstrap = readOwnedBootstrap();
        JSONObject work = findPackage(bootstrap, packageId);
        if (work == null || snapshot == null
                || !packageId.equals(snapshot.optString("workPackageId"))) {
            return false;
        }
        String key = reportingKey(work.optString("projectId"), "activity_" + packageId);
        if (key == null) return false;
        try {
            boolean clockApplied = new NativeActivityClockCache(context).observe(
                    work, snapshot, requestedActor, expectedClockGeneration);
            // When a clock generation was expected and the clock was not applied, a tenant-scoped
            // account keeps its old snapshot. Accounts without a tenant id still store it.
            if (expectedClockGeneration != null && !clockApplied
                    && !ReportingPolicy.text(bootstrap == null ? null
                            : bootstrap.optJSONObject("user"), "tenantId").isEmpty()) {
                return false;
            }
            preferences.putStringDurable(key, snapshot.toString());
            return clockApplied;
        } catch (Exception error) {
            throw new IllegalStateException("Unable to retain the confirmed physical clock", error);
        }
    }

    public synchronized void saveActivitySnapshot(
            String packageId, JSONObject snapshot, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            saveActivitySnapshot(packageId, snapshot);
        }
    }

    /**
     * Returns 0 for accounts without a tenant id, which saveReadActivitySnapshot then passes back
     * as the expected generation.
     */
    synchronized long activityClockGeneration(String projectId, String actor) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            JSONObject bootstrap = readOwnedBootstrap();
            if (ReportingPolicy.text(bootstrap == null ? null
                    : bootstrap.optJSONObject("user"), "tenantId").isEmpty()) return 0;
            return new NativeActivityClockCache(context).generation(actor, projectId);
        }
    }

    synchronized void saveReadActivitySnapshot(String packageId, JSONObject snapshot,
                                               String actor, long clockGeneration) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            saveActivitySnapshotRead(packageId, snapshot, actor, clockGeneration);
        }
    }

    /**
     * Folds an uploaded evidence receipt into the owned bootstrap: it records it, projects it into
     * the step's response when policy allows, advances the receipt generation and writes durably.
     * Any failure is thrown, never ignored.
     */
    public synchronized void recordEvidenceUploadReceipt(
            String packageId, JSONObject evidence, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            JSONObject bootstrap = readOwnedBootstrap();
            JSONObject work = findPackage(bootstrap, packageId);
            if (work == null || evidence == null
                    || evidence.optString("stepId").isEmpty()) {
                throw new IllegalStateException("Uploaded evidence work is not downloaded.");
            }
            try {
                NativeEvidenceReceiptPolicy.recordPhysical(bootstrap, packageId, evidence);
                if (NativeEvidenceReceiptPolicy.mayProject(work, evidence)) {
                    JSONArray responses = work.optJSONArray("responses");
                    if (responses == null) {
                        responses = new JSONArray();
                        work.put("responses", responses);
                    }
                    JSONObject response = findResponse(responses, evidence.optString("stepId"));
                    if (response == null) {
                        // A step with no response yet gets a placeholder response whose id is
                        // "uploaded-evidence-" followed by the evidence's client id.
                        response = new JSONObject().put("id", "uploaded-evidence-"
                                + evidence.optString("clientId"))
                                .put("stepId", evidence.optString("stepId"))
                                .put("status", "OPEN").put("evidenceCount", 0);
                        responses.put(response);
                    }
                    NativeSyncPolicy.applyEvidenceReceipt(response, evidence);
                }
                // Advancing the generation lets a download that started before this receipt be
                // detected when BootstrapReceiptPolicy.retain compares revisions.
                BootstrapReceiptPolicy.advance(bootstrap);
                preserveBootstrapMutation(bootstrap, true);
            } catch (Exception error) {
                throw new IllegalStateException("Unable to preserve actual evidence receipt", error);
            }
        }
    }

    /**
     * Prefers the gated clock cache: a gated UNAVAILABLE result hides any snapshot, and another
     * gated result gives its snapshot. The optimistic reporting copy is used only when no gated
     * entry exists and the clock policy accepts it for this actor.
     */
    public synchronized JSONObject readActivitySnapshot(JSONObject activity) {
        if (activity == null) return null;
        String key = reportingKey(activity.optString("projectId"), "activity_" + activity.optString("id"));
        if (key == null) return null;
        String actor = downloadActor();
        JSONObject optimistic = readObject(key);
        if (!NativeActivityClockPolicy.matches(activity, optimistic, actor)) optimistic = null;
        JSONObject gated = new NativeActivityClockCache(context).read(activity, actor);
        if (gated == null) return optimistic;
        return "UNAVAILABLE".equals(gated.optString("availability"))
                ? null : gated.optJSONObject("snapshot");
    }

    /**
     * Uses the same grouping as queue ordering, so evidence, tool checks and path-based writes for
     * a package all count.
     */
    public synchronized boolean hasPendingWork(String packageId) {
        JSONArray queue = readQueueRaw();
        String expected = "package-" + packageId;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && expected.equals(queueGroup(item))) return true;
        }
        return false;
    }

    public void saveTemplateLibrary(JSONObject root) {
        saveTemplateLibrary(root, downloadActor());
    }

    /**
     * The library is cached once per actor under the fixed "all-projects" key, not per project.
     */
    public synchronized void saveTemplateLibrary(JSONObject root, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
        requireDownloadActor(actor);
        String key = OfflineReferencePolicy.cacheKey(
                TEMPLATE_LIBRARY, actor, "all-projects");
        preferences.putStringDurable(key, root.toString());
        }
    }

    public synchronized JSONObject readTemplateLibrary() {
        synchronized (ApiClient.SESSION_LOCK) {
        String actor = downloadActor();
        return actor.isEmpty() ? null
                : readObject(OfflineReferencePolicy.cacheKey(
                        TEMPLATE_LIBRARY, actor, "all-projects"));
        }
    }

    public synchronized void invalidateTemplateLibrary(String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
        requireDownloadActor(actor);
        preferences.removeDurable(OfflineReferencePolicy.cacheKey(
                TEMPLATE_LIBRARY, actor, "all-projects"));
        }
    }

    /**
     * Removes every cached copy of one project's DPR options: the per-actor entry, the legacy
     * unscoped entry with its actor marker when it holds that project, and the last-project
     * pointer when it points there.
     */
    public synchronized void invalidateDprOptions(String projectId, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
        requireDownloadActor(actor);
        String key = OfflineReferencePolicy.cacheKey(DPR_OPTIONS, actor, projectId);
        // A null key is refused rather than passed to the removal.
        if (key == null) throw new IllegalArgumentException("Choose the project whose references were refused");
        preferences.removeDurable(key);
        JSONObject legacy = actor.equals(preferences.getString("dpr_options_actor", ""))
                ? readObject(DPR_OPTIONS)
                : null;
        JSONObject project = legacy == null ? null : legacy.optJSONObject("project");
        if (projectId.equals(ReportingPolicy.text(project, "id"))) {
            preferences.removeDurable(DPR_OPTIONS);
            preferences.removeDurable("dpr_options_actor");
        }
        String last = OfflineReferencePolicy.cacheKey(
                DPR_OPTIONS + "_last", actor, "pointer");
        if (projectId.equals(preferences.getString(last, ""))) preferences.removeDurable(last);
        }
    }

    /**
     * Plans are validated against the owned bootstrap before they are stored, and again on each
     * read.
     */
    public synchronized void saveTeamPlans(
            JSONObject plans, String actor, String scopeId, String periodId) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            NativeTeamPlansPolicy.validate(
                    plans, readOwnedBootstrap(), actor, scopeId, periodId);
            preferences.putStringDurable(
                    NativeTeamPlansPolicy.cacheKey(actor, scopeId, periodId),
                    plans.toString());
        }
    }

    /**
     * Returns null on an identity mismatch or when stored plans no longer validate against the
     * current bootstrap; other exceptions propagate.
     */
    public synchronized JSONObject readTeamPlans(
            String scopeId, String periodId, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            if (!ReportingPolicy.identityMatches(actor, downloadActor(),
                    !preferences.getString("session_cookie", "").isEmpty())) return null;
            String key = NativeTeamPlansPolicy.cacheKey(actor, scopeId, periodId);
            JSONObject plans = key == null ? null : readObject(key);
            try {
                if (plans != null) {
                    NativeTeamPlansPolicy.validate(
                            plans, readOwnedBootstrap(), actor, scopeId, periodId);
                }
                return plans;
            } catch (IllegalStateException malformed) {
                return null;
            }
        }
    }

    public synchronized void clearTeamPlans(String scopeId, String periodId, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(actor);
            String key = NativeTeamPlansPolicy.cacheKey(actor, scopeId, periodId);
            if (key != null) preferences.removeDurable(key);
        }
    }

    /**
     * Queues a write for the actor. For DPR commands it checks again, under the queue lock, that
     * the local draft was not deleted, because changeReportingDraftVisibility holds the same lock.
     */
    public synchronized void enqueueOwnedJson(
            String method, String path, JSONObject body, String actor) throws Exception {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireDownloadActor(actor);
                if (body != null && body.has("_nativeDraftId")) {
                    // Recheck under the queue lock that the draft was not deleted.
                    JSONObject current = reportingDraft(
                            body.optString("projectId"), body.optString("_nativeDraftId"));
                    if (ReportingPolicy.isDeletedLocalDraft(current)) {
                        throw new IllegalStateException(
                                "This local DPR draft was deleted. Restore it before sending.");
                    }
                }
                enqueueJson(method, path, body);
            }
        }
    }

    // Adds the expected base version only when a server version is cached.
    public synchronized void prepareJsonMutation(String method, String path, JSONObject body) {
        // Requests that already carry baseVersion, or are not versioned work writes, are left
        // alone.
        if (body == null || !isVersionedWorkMutation(method, path) || body.has("baseVersion")) return;
        String packageId = workPackageIdFromPath(path);
        int current = cachedServerVersion(packageId);
        if (current > 0) {
            try {
                // The expected version counts writes already queued for the package; for example,
                // cached version 7 with two queued response writes gives baseVersion 9.
                body.put("baseVersion", current + queuedResponseWrites(readQueueRaw(), packageId));
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Applies a write the server accepted to local state. The method and path decide which cache
     * is updated: safety observations, DPR receipts, activity snapshots, tool checks or step
     * responses.
     */
    public synchronized void recordServerJsonMutation(
            String method, String path, JSONObject body, JSONObject response) {
        if ("POST".equalsIgnoreCase(method) && "/api/hse/soc".equals(path)) {
            NativeSafetyDraftStore.recordReceipt(context, body, response,
                    preferences.getString("authenticated_actor", ""));
        }
        if ("POST".equalsIgnoreCase(method)
                && ("/api/dpr/team".equals(path) || "/api/dpr/vessel".equals(path)
                || "/api/dpr/personal".equals(path))) {
            recordDprReceipt(body, response);
        }
        // The activity snapshot is stored first; the package's serverVersion is then updated with
        // a non-durable write, and a failure there does not undo the snapshot.
        if ("POST".equalsIgnoreCase(method) && isActivityPath(path)) {
            String packageId = workPackageIdFromPath(path);
            saveActivitySnapshot(packageId, response);
            JSONObject bootstrap = readOwnedBootstrap();
            JSONObject activePackage = findPackage(bootstrap, packageId);
            if (activePackage != null && response != null
                    && response.optInt("serverVersion", 0) > 0) {
                try {
                    activePackage.put("serverVersion", response.optInt("serverVersion"));
                    preserveBootstrapMutation(bootstrap, false);
                } catch (Exception ignored) {
                    // The accepted snapshot is retained even if its embedded
                    // copy of this authoritative version cannot be updated.
                }
            }
            return;
        }
        if ("POST".equalsIgnoreCase(method) && "/api/mobile/native/tool-check".equals(path)) {
            saveToolCheck(response);
            // The draft is cleared only once the server returned a check id.
            if (response != null && body != null) {
                try {
                    // In GAS mode the accepted check id sits under gasDetector; other modes carry
                    // it at the top level of the response.
                    JSONObject accepted = "GAS".equals(body.optString("mode"))
                            ? response.optJSONObject("gasDetector") : response;
                    if (accepted != null && !accepted.isNull("checkId")
                            && !accepted.optString("checkId", "").isEmpty()) {
                        JSONObject draftContext = new JSONObject(
                                response.getJSONObject("context").toString());
                        // The draft key depends on the inspection mode, so the mode from the
                        // request is added to the response's context before the draft is cleared.
                        draftContext.put("inspectionMode", body.optString("mode", "FULL"));
                        clearToolCheckDraft(draftContext);
                    }
                } catch (Exception malformed) {
                    throw new IllegalStateException(
                            "Unable to preserve the acknowledged physical check", malformed);
                }
            }
            return;
        }
        // Only PUT responses writes are projected here; the "server-confirmed" receipt id makes
        // applyResponseMutation mark the step as not pending.
        if (body == null || !"PUT".equalsIgnoreCase(method) || !isResponsePath(path)) return;
        String packageId = workPackageIdFromPath(path);
        if (packageId == null) return;
        JSONObject bootstrap = readOwnedBootstrap();
        if (bootstrap == null) return;
        JSONObject receipt = new JSONObject();
        try {
            receipt.put("id", "server-confirmed");
            receipt.put("queuedAt", Instant.now().toString());
            applyResponseMutation(bootstrap, packageId, body, receipt);
            JSONObject activePackage = findPackage(bootstrap, packageId);
            if (activePackage != null && response != null
                    && response.optInt("serverVersion", 0) > 0) {
                activePackage.put("serverVersion", response.optInt("serverVersion"));
            }
            preserveBootstrapMutation(bootstrap, false);
        } catch (Exception ignored) {
            // The authoritative server response remains the caller's result.
        }
    }

    /**
     * Appends a JSON write to the outbox durably. A command whose retry key is already queued on
     * the same path is a no-op when it matches the queued command, and throws when it differs.
     */
    public synchronized void enqueueJson(String method, String path, JSONObject body) throws Exception {
        synchronized (QUEUE_LOCK) {
        JSONArray queue = readQueueRaw();
        JSONObject storedBody = new JSONObject(body == null ? "{}" : body.toString());
        // idempotencyKey takes precedence; _nativeIdempotencyKey is used only when it is absent.
        String key = storedBody.optString("idempotencyKey",
                storedBody.optString("_nativeIdempotencyKey", ""));
        if (!key.isEmpty()) {
            for (int i = 0; i < queue.length(); i++) {
                JSONObject existing = queue.optJSONObject(i);
                JSONObject existingBody = existing == null ? null : existing.optJSONObject("body");
                if (existing == null || !path.equals(existing.optString("path"))
                        || existingBody == null
                        || !key.equals(existingBody.optString("idempotencyKey",
                        existingBody.optString("_nativeIdempotencyKey", "")))) continue;
                if (!ReportingPolicy.sameQueuedCommand(existingBody, storedBody)) {
                    throw new IllegalStateException(
                            "A different command already uses this retry key");
                }
                return;
            }
        }
        // The pending count is taken before this item is added, so the first queued write against
        // version 7 carries 7, the second 8, and so on.
        if (isVersionedWorkMutation(method, path) && !storedBody.has("baseVersion")) {
            String packageId = workPackageIdFromPath(path);
            int base = cachedServerVersion(packageId);
            int pending = queuedResponseWrites(queue, packageId);
            if (base > 0) storedBody.put("baseVersion", base + pending);
        }
        JSONObject item = new JSONObject();
        item.put("id", UUID.randomUUID().toString());
        item.put("kind", "json");
        item.put("method", method);
        item.put("path", path);
        item.put("body", storedBody);
        item.put("queuedAt", Instant.now().toString());
        item.put("attempts", 0);
        queue.put(item);
        writeQueue(queue, true);
        }
    }

    /**
     * Queues raw bytes for a relative path. The bytes are written to a file first, and the queue
     * item records only the file's path.
     */
    public synchronized void enqueuePhoto(String method, String path, String contentType, byte[] bytes) throws Exception {
        synchronized (QUEUE_LOCK) {
        // Absolute URLs are dropped without queuing or storing anything.
        if (path != null && (path.startsWith("https://") || path.startsWith("http://"))) return;
        File stored = storeBytes(bytes);
        JSONArray queue = readQueueRaw();
        JSONObject item = new JSONObject();
        item.put("id", UUID.randomUUID().toString());
        item.put("kind", "bytes");
        item.put("method", method);
        item.put("path", path);
        item.put("contentType", contentType);
        item.put("filePath", stored.getAbsolutePath());
        item.put("queuedAt", Instant.now().toString());
        item.put("attempts", 0);
        queue.put(item);
        writeQueue(queue, true);
        }
    }

    /**
     * Checks the actor and then queues evidence under both locks.
     */
    public synchronized void enqueueOwnedEvidence(
            String packageId, JSONObject metadata, String contentType,
            byte[] bytes, String actor) throws Exception {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireDownloadActor(actor);
                enqueueEvidence(packageId, metadata, contentType, bytes);
            }
        }
    }

    /**
     * Queues a frozen FIRF command only when the retained draft for this actor, project and draft
     * id holds the same command in PENDING state. Its idempotencyKey must equal the draft id. A
     * SENT record, or an identical command already queued, returns without adding anything.
     */
    public synchronized void enqueueOwnedFirf(JSONObject command, String actor) throws Exception {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireDownloadActor(actor);
                if (command == null || !"firf".equals(command.optString("kind"))
                        || !actor.equals(command.optString("actorId"))) {
                    throw new IllegalStateException(
                            "The retained FIRF belongs to another account.");
                }
                JSONObject body = command.getJSONObject("body");
                String projectId = body.getString("projectId");
                String draftId = command.getString("_nativeFirfDraftId");
                JSONObject record = new NativeFirfDraftStore(context)
                        .read(actor, projectId, draftId);
                if (record == null || !NativeFirfDraftPolicy.sameCommand(
                        record.optJSONObject("command"), command)) {
                    throw new IllegalStateException(
                            "The original frozen FIRF is not retained.");
                }
                if ("SENT".equals(record.optString("state"))) return;
                if (!"PENDING".equals(record.optString("state"))
                        || !draftId.equals(body.optString("idempotencyKey"))) {
                    throw new IllegalStateException("The FIRF command is not ready to send.");
                }
                JSONArray queue = readQueueRaw();
                for (int i = 0; i < queue.length(); i++) {
                    JSONObject queuedItem = queue.optJSONObject(i);
                    JSONObject queuedBody = queuedItem == null
                            ? null : queuedItem.optJSONObject("body");
                    if (queuedItem != null && "firf".equals(queuedItem.optString("kind"))
                            && queuedBody != null && body.optString("idempotencyKey")
                                    .equals(queuedBody.optString("idempotencyKey"))) {
                        if (!NativeFirfDraftPolicy.sameCommand(queuedItem, command)) {
                            throw new IllegalStateException(
                                    "Another FIRF already uses this retry identity.");
                        }
                        return;
                    }
                }
                // The queue stores its own copy of the command.
                queue.put(new JSONObject(command.toString())
                        .put("id", UUID.randomUUID().toString())
                        .put("queuedAt", Instant.now().toString())
                        .put("attempts", 0));
                writeQueue(queue, true);
            }
        }
    }

    /**
     * Stores the evidence bytes and queues a record naming the file, with a copy of the metadata
     * and the package version known at queue time.
     */
    public synchronized void enqueueEvidence(
            String packageId, JSONObject metadata, String contentType, byte[] bytes) throws Exception {
        synchronized (QUEUE_LOCK) {
        File stored = storeBytes(bytes);
        try {
        JSONArray queue = readQueueRaw();
        JSONObject item = new JSONObject();
        item.put("id", UUID.randomUUID().toString());
        item.put("kind", "evidence");
        item.put("workPackageId", packageId);
        item.put("metadata", new JSONObject(metadata.toString()));
        int currentVersion = cachedServerVersion(packageId);
        // Without a cached server version the field is stored as JSON null rather than 0.
        item.put("evidenceWorkVersion", currentVersion > 0 ? currentVersion : JSONObject.NULL);
        item.put("contentType", contentType);
        item.put("filePath", stored.getAbsolutePath());
        item.put("queuedAt", Instant.now().toString());
        item.put("attempts", 0);
        queue.put(item);
        writeQueue(queue, true);
        } catch (Exception unqueued) {
            // Bytes that no queued item names are removed again.
            stored.delete();
            throw unqueued;
        }
        }
    }

    public synchronized JSONArray readQueue() {
        return orderQueue(readQueueRaw());
    }

    // Groups queue items by package, orders groups by their highest attempt count
    // and puts tool checks first.
    static JSONArray orderQueue(JSONArray source) {
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        Map<String, Integer> attempts = new HashMap<>();
        for (int i = 0; i < source.length(); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String group = queueGroup(item);
            groups.computeIfAbsent(group, ignored -> new ArrayList<>()).add(item);
            attempts.put(group, Math.max(attempts.getOrDefault(group, 0),
                    item.optInt("attempts", 0)));
        }
        List<String> groupKeys = new ArrayList<>(groups.keySet());
        for (List<JSONObject> groupItems : groups.values()) {
            // Stable sort: tool checks move first, the rest keep their order.
            groupItems.sort(Comparator.comparingInt(item -> isToolCheck(item) ? 0 : 1));
        }
        // The secondary key looks at each group's first item, which after the inner sort is a tool
        // check whenever the group contains one.
        Collections.sort(groupKeys, Comparator
                .comparingInt((String group) -> attempts.getOrDefault(group, 0))
                .thenComparingInt(group -> isToolCheck(groups.get(group).get(0)) ? 0 : 1));
        JSONArray ordered = new JSONArray();
        for (String group : groupKeys) {
            for (JSONObject item : groups.get(group)) ordered.put(item);
        }
        return ordered;
    }

    /**
     * Replaces the whole queue and adds one attempt to its first item before writing; a null queue
     * is written as empty.
     */
    public synchronized void replaceQueue(JSONArray queue) {
        synchronized (QUEUE_LOCK) {
            if (queue != null && queue.length() > 0) {
                JSONObject failed = queue.optJSONObject(0);
                if (failed != null) {
                    try { failed.put("attempts", failed.optInt("attempts", 0) + 1); }
                    catch (Exception ignored) { }
                }
            }
            writeQueue(queue == null ? new JSONArray() : queue);
        }
    }

    public synchronized int pendingCount() {
        return readQueueRaw().length();
    }

    /**
     * Removes an item only while the owner is both the download actor and the queue's actor, so a
     * queue from another account is never acknowledged.
     */
    public synchronized void acknowledgeQueuedItem(String itemId, String owner) {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireDownloadActor(owner);
                if (!owner.equals(queueActorForCurrentSession())) {
                    throw new IllegalStateException("The queue account changed.");
                }
                writeQueue(NativeSyncPolicy.withoutAcknowledged(readQueueRaw(), itemId));
            }
        }
    }

    /**
     * Counts the attempt and records RETRY or BLOCKED with the message on the item; an id that is
     * no longer queued is ignored.
     */
    public synchronized void markQueuedFailure(
            String itemId, String owner, boolean retryable, String sanitizedMessage) {
        synchronized (QUEUE_LOCK) {
            synchronized (ApiClient.SESSION_LOCK) {
                requireDownloadActor(owner);
                if (!owner.equals(queueActorForCurrentSession())) {
                    throw new IllegalStateException("The queue account changed.");
                }
                JSONArray queue = readQueueRaw();
                JSONObject item = ReportingPolicy.byId(queue, itemId);
                if (item == null) return;
                try {
                    item.put("attempts", item.optInt("attempts", 0) + 1);
                    item.put("syncStatus", retryable ? "RETRY" : "BLOCKED");
                    item.put("syncMessage", sanitizedMessage);
                    writeQueue(queue);
                } catch (Exception error) {
                    throw new IllegalStateException("Unable to preserve sync state", error);
                }
            }
        }
    }

    /**
     * The message is kept per owner, so syncMessage returns an empty string for any other login.
     */
    public synchronized void setSyncMessage(String message, String owner) {
        synchronized (ApiClient.SESSION_LOCK) {
            requireDownloadActor(owner);
            preferences.putString(OfflineReferencePolicy.cacheKey(SYNC_MESSAGE, owner, "outbox"), message);
        }
    }
    public synchronized String syncMessage() {
        String owner = downloadActor();
        return owner.isEmpty() ? ""
                : preferences.getString(OfflineReferencePolicy.cacheKey(
                        SYNC_MESSAGE, owner, "outbox"), "");
    }

    /**
     * Stores a confirmed check. Its weekly inventory, when present, is kept separately and only
     * overwrites a stored one that WeeklyInventoryPolicy.newer says is older. The gate is then
     * written unless the stored gate wins.
     */
    public synchronized void saveToolCheck(JSONObject toolCheck) {
        JSONObject checkContext = toolCheck == null ? null : toolCheck.optJSONObject("context");
        if (checkContext == null) return;
        String inventoryOwner = downloadActor();
        // The inventory is keyed by downloadActor, while the gate below uses the raw authenticated
        // actor and goes through toolKey's own session check.
        String inventoryStorageKey = WeeklyInventoryPolicy.key(inventoryOwner, toolCheck);
        if (inventoryStorageKey != null) {
            try {
                JSONObject candidate = WeeklyInventoryPolicy.record(toolCheck);
                if (candidate != null) {
                    String stored = preferences.readRequired(inventoryStorageKey);
                    if (WeeklyInventoryPolicy.newer(candidate,
                            stored == null ? null : new JSONObject(stored))) {
                        preferences.putStringDurable(inventoryStorageKey, candidate.toString());
                    }
                }
            } catch (Exception error) {
                throw new IllegalStateException(
                        "Unable to preserve the confirmed weekly inventory", error);
            }
        }
        String key = toolKey("confirmed", checkContext);
        if (key == null) return;
        JSONObject current = readObject(key);
        JSONObject next = ToolCheckPolicy.latestCachedGate(toolCheck, current);
        // Keep the stored gate when it is not replaced by a newer one.
        if (next == current) return;
        preserveToolGate(key, next, preferences.getString("authenticated_actor", ""));
    }

    /**
     * Returns the confirmed gate with the retained weekly inventory and any queued gas check
     * overlaid; null when the context gives no key.
     */
    public synchronized JSONObject readToolCheck(JSONObject context) {
        String key = toolKey("confirmed", context);
        return key == null ? null : withPendingGasCheck(latestInventoryToolCheck(readObject(key)));
    }

    /**
     * Null whenever the session does not own a retained download; otherwise
     * GasDetectorPolicy.pendingGate combines the read with the visible queue.
     */
    public synchronized JSONObject withPendingGasCheck(JSONObject authorityRead) {
        if (!toolCheckSessionMatches()) return null;
        return GasDetectorPolicy.pendingGate(authorityRead, readQueueRaw());
    }

    // Overlays the separately retained weekly inventory on the confirmed check.
    public synchronized JSONObject latestInventoryToolCheck(JSONObject authorityRead) {
        // When the stored inventory exists but cannot be read, a copy of the gate marked as
        // needing a full check is returned, so an unreadable inventory never lets work proceed
        // unchecked.
        String inventoryKey = WeeklyInventoryPolicy.key(downloadActor(), authorityRead);
        if (inventoryKey == null) return authorityRead;
        try {
            String stored = preferences.readRequired(inventoryKey);
            return stored == null ? authorityRead
                    : WeeklyInventoryPolicy.overlay(authorityRead, new JSONObject(stored));
        } catch (Exception unavailable) {
            try {
                JSONObject blocked = new JSONObject();
                // Copy the read and mark it as requiring a full check.
                for (Iterator<String> keys = authorityRead.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    blocked.put(key, authorityRead.get(key));
                }
                return blocked.put("state", "REQUIRED").put("fullRequired", true)
                        .put("weeklyInventory", new JSONObject().put("state", "REQUIRED"))
                        .put("message", "The confirmed weekly inventory could not "
                                + "be read. Reconnect to check it before work.");
            } catch (Exception malformed) {
                return null;
            }
        }
    }

    /**
     * Drafts use a non-durable put, unlike confirmed catalogs.
     */
    public synchronized void saveToolCheckDraft(JSONObject context, JSONObject draft) {
        String key = toolKey("draft", context);
        if (key != null && draft != null) preferences.putString(key, draft.toString());
    }

    public synchronized JSONObject readToolCheckDraft(JSONObject context) {
        String key = toolKey("draft", context);
        JSONObject draft = key == null ? null : readObject(key);
        // The fallback applies only to FULL contexts that found no draft under their per-mode key.
        if (draft != null || context == null || !"FULL".equals(context.optString("inspectionMode"))) {
            return draft;
        }
        try {
            // A full draft may be stored under the key without an inspection mode.
            JSONObject fullContext = new JSONObject(context.toString());
            fullContext.remove("inspectionMode");
            String fullKey = toolKey("draft", fullContext);
            JSONObject preserved = fullKey == null ? null : readObject(fullKey);
            JSONObject preservedBody = preserved == null ? null : preserved.optJSONObject("body");
            return preserved != null && "FULL".equals(preserved.optString(
                    "mode", preservedBody == null ? "FULL" : preservedBody.optString("mode", "FULL")))
                    ? preserved : null;
        } catch (Exception malformed) {
            throw new IllegalStateException(
                    "Unable to reopen the original full inventory draft", malformed);
        }
    }

    public synchronized void clearToolCheckDraft(JSONObject context) {
        String key = toolKey("draft", context);
        if (key != null) preferences.remove(key);
    }

    /**
     * Drops queued tool checks whose idempotencyKey matches, writes the shorter queue, then clears
     * the draft. Null queue entries are dropped as well.
     */
    public synchronized void discardQueuedToolCheck(String idempotencyKey, JSONObject context) {
        synchronized (QUEUE_LOCK) {
            JSONArray queue = readQueueRaw();
            JSONArray retained = new JSONArray();
            for (int index = 0; index < queue.length(); index++) {
                JSONObject item = queue.optJSONObject(index);
                JSONObject body = item == null ? null : item.optJSONObject("body");
                if (item != null && "/api/mobile/native/tool-check".equals(item.optString("path"))
                        && body != null && idempotencyKey.equals(body.optString("idempotencyKey"))) {
                    continue;
                }
                if (item != null) retained.put(item);
            }
            writeQueue(retained);
            clearToolCheckDraft(context);
        }
    }

    /**
     * The context is first checked with the placeholder actor "scope-validation", which skips the
     * personal actor match. The real actor is used only when the session owns a retained download.
     */
    private String toolKey(String kind, JSONObject context) {
        if (toolKeyForActor(kind, context, "scope-validation") == null) return null;
        String actor = preferences.getString("authenticated_actor", "");
        if (actor.isEmpty() || !toolCheckSessionMatches()) return null;
        return toolKeyForActor(kind, context, actor);
    }

    /**
     * Builds one of three key shapes. Personal checks use a cacheKey over project, actor,
     * personnel, shift, location and, for confirmed gates, team. Team drafts with a mode use a
     * per-mode cacheKey. All others use the "tool_check_<kind>_<actor>_" form. Any missing
     * required field gives null.
     */
    private static String toolKeyForActor(String kind, JSONObject context, String actor) {
        if (actor == null || actor.isEmpty() || context == null) return null;
        if ("PERSONAL".equals(context.optString("safetyScope"))) {
            if (!"scope-validation".equals(actor) && !actor.equals(context.optString("actorId"))) {
                return null;
            }
            for (String required : new String[]{"projectId", "actorId", "personnelId", "shiftId", "locationId"}) {
                if (context.isNull(required) || context.optString(required, "").isEmpty()) return null;
            }
            // A personal draft without a mode counts as GAS; FULL personal drafts are refused.
            String mode = "draft".equals(kind) ? context.optString("inspectionMode", "GAS") : "confirmed";
            if (!"confirmed".equals(mode) && !"GAS".equals(mode) && !"QUICK".equals(mode)) return null;
            return OfflineReferencePolicy.cacheKey(
                    "personal_gas_check_" + kind + "_" + mode, actor,
                    new org.json.JSONArray().put(context.optString("projectId")).put(context.optString("actorId"))
                            .put(context.optString("personnelId")).put(context.optString("shiftId"))
                            .put(context.optString("locationId")).put("draft".equals(kind) ? "" : ReportingPolicy.text(context, "teamId"))
                            .toString());
        }
        // Drafts with an inspection mode are keyed per mode.
        if ("draft".equals(kind) && context.has("inspectionMode")) {
            String mode = context.optString("inspectionMode");
            if (!"FULL".equals(mode) && !"QUICK".equals(mode) && !"GAS".equals(mode)) return null;
            for (String required : new String[]{"projectId", "teamId", "shiftId"}) {
                if (context.isNull(required) || context.optString(required, "").isEmpty()) return null;
            }
            // FULL team drafts may omit the location; QUICK and GAS drafts require it.
            if (!"FULL".equals(mode) && (context.isNull("locationId")
                    || context.optString("locationId", "").isEmpty())) return null;
            return OfflineReferencePolicy.cacheKey("tool_check_draft_" + mode, actor, new org.json.JSONArray()
                    .put(context.optString("projectId")).put(context.optString("teamId"))
                    .put(context.optString("shiftId")).put(context.isNull("locationId") ? "" : context.optString("locationId"))
                    .toString());
        }
        // For example, kind "confirmed", actor u1 and context p1, t1, s1, l1 give
        // "tool_check_confirmed_u1_p1_t1_s1_l1".
        StringBuilder builder = new StringBuilder("tool_check_").append(kind).append("_").append(actor);
        for (String required : new String[] {"projectId", "teamId", "shiftId", "locationId"}) {
            if (context.isNull(required) || context.optString(required, "").isEmpty()) return null;
            builder.append('_').append(context.optString(required));
        }
        return builder.toString();
    }

    /**
     * True only when a signed-in actor exists and owns the full bootstrap or the active
     * checkpoint.
     */
    public synchronized boolean toolCheckSessionMatches() {
        synchronized (ApiClient.SESSION_LOCK) {
            return !preferences.getString(
                    "authenticated_actor", "").isEmpty() && ownedBootstrapKey() != null;
        }
    }

    /**
     * The queue is hidden, as an empty array, when the session owns no download or the stored
     * queue belongs to another account, so overlays, counts and version math ignore it.
     */
    private JSONArray readQueueRaw() {
        return toolCheckSessionMatches() && !hasForeignQueue()
                ? readStoredQueue() : new JSONArray();
    }

    /**
     * Returns the recorded queue actor; when none is recorded, ReportingPolicy.retainedQueueOwner
     * derives the owner from the user in the stored full bootstrap.
     */
    private String queueOwner() {
        String recorded = preferences.getString(NativeStore.QUEUE_ACTOR, "");
        if (!recorded.isEmpty()) return recorded;
        JSONObject bootstrap = readObject(BOOTSTRAP);
        return ReportingPolicy.retainedQueueOwner(recorded, ReportingPolicy.text(
                bootstrap == null ? null : bootstrap.optJSONObject("user"), "id"));
    }
    /**
     * An empty queue is never foreign, whoever is signed in.
     */
    public synchronized boolean hasForeignQueue() {
        return readStoredQueue().length() > 0
                && !queueOwner().equals(preferences.getString("authenticated_actor", ""));
    }
    public synchronized String queueActorForCurrentSession() {
        synchronized (ApiClient.SESSION_LOCK) {
            return toolCheckSessionMatches() && !hasForeignQueue()
                    ? preferences.getString("authenticated_actor", "") : "";
        }
    }
    /**
     * A missing or unparsable queue reads as empty.
     */
    private JSONArray readStoredQueue() {
        try { return new JSONArray(preferences.getString(QUEUE, "[]")); }
        catch (Exception ignored) { return new JSONArray(); }
    }
    /**
     * Returns the stored object or null; a missing key, a parse failure or an unreadable catalog
     * all give null.
     */
    private JSONObject readObject(String key) {
        try {
            String raw = preferences.getString(key, "");
            if (raw.isEmpty()) return null;
            // Full bootstrap and checkpoint bodies are stored compacted and are expanded by
            // BootstrapCatalogReader.
            if (BOOTSTRAP.equals(key) || key.startsWith(DOWNLOAD_CHECKPOINT + '_')) {
                return BootstrapCatalogReader.read(raw);
            }
            JSONObject object = new JSONObject(raw);
            // Gates keyed with the "tool_check_confirmed_" prefix that hold a catalogRef get their
            // template, team, shift, location and personnel catalogs copied back in from the
            // separately stored catalog.
            if (key.startsWith("tool_check_confirmed_") && object.has("catalogRef")) {
                String actor = preferences.getString("authenticated_actor", "");
                String catalogKey = toolCatalogKey(actor, object.getString("catalogRef"));
                JSONObject catalogs = new JSONObject(preferences.readRequired(catalogKey));
                for (String catalog : new String[] {
                        "template", "teams", "shifts", "locations", "personnel"}) {
                    if (catalogs.has(catalog)) object.put(catalog, catalogs.get(catalog));
                }
            }
            return object;
        } catch (Exception ignored) { return null; }
    }
    private String toolCatalogKey(String actor, String catalogRef) {
        return OfflineReferencePolicy.cacheKey("tool_check_catalog", actor, catalogRef);
    }
    // The compacted gate is stored under its key; its catalog is stored separately.
    private void preserveToolGate(String key, JSONObject toolCheck, String actor) {
        try {
            // Compacts the gate against a fresh catalog root. When compaction moved catalogs
            // behind a reference, that catalog is written durably under the actor's key, but only
            // if no revision is recorded for that key yet.
            JSONObject root = BootstrapCatalogPolicy.catalogs();
            JSONObject compactRoot = BootstrapCatalogPolicy.compactRow(
                    new JSONObject().put("toolCheck", toolCheck), root);
            JSONObject compact = compactRoot.getJSONObject("toolCheck");
            if (compact.has("catalogRef")) {
                String catalogRef = compact.getString("catalogRef");
                JSONObject catalog = root.getJSONObject("toolChecks").getJSONObject(catalogRef);
                String catalogKey = toolCatalogKey(actor, catalogRef);
                // A catalog is written only once per reference.
                if (preferences.protectedRevision(catalogKey).isEmpty()) {
                    preferences.putStringDurable(catalogKey, catalog.toString());
                }
            }
            preferences.putString(key, compact.toString());
        } catch (Exception error) {
            throw new IllegalStateException("Unable to preserve downloaded tool check", error);
        }
    }

    /**
     * Overlays queued step responses and evidence on the given data in queue order. Each item is
     * applied in its own try, so one malformed item does not stop the rest.
     */
    private void applyPendingToBootstrap(JSONObject data, JSONArray queue) {
        if (data == null || queue == null) return;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            try {
                if ("json".equals(item.optString("kind")) && isResponsePath(item.optString("path"))) {
                    applyResponseMutation(data, workPackageIdFromPath(item.optString("path")), item.optJSONObject("body"), item);
                } else if ("evidence".equals(item.optString("kind"))) {
                    applyPendingEvidence(data, item);
                }
            } catch (Exception ignored) { /* An invalid item is skipped. */ }
        }
    }

    /**
     * Sets the step's value (only when the body has one), status (OPEN by default), pending flag
     * and update time, creating the response if the step has none yet.
     */
    private void applyResponseMutation(JSONObject data, String packageId, JSONObject body, JSONObject item) throws Exception {
        if (packageId == null || body == null) return;
        JSONObject work = findPackage(data, packageId);
        if (work == null) return;
        String stepId = body.optString("stepId", "");
        if (stepId.isEmpty()) return;
        JSONArray responses = work.optJSONArray("responses");
        if (responses == null) {
            responses = new JSONArray();
            work.put("responses", responses);
        }
        JSONObject response = findResponse(responses, stepId);
        if (response == null) {
            response = new JSONObject();
            // A new response takes its id from the queue item, for example "offline-" plus the
            // item's id.
            response.put("id", "offline-" + item.optString("id", UUID.randomUUID().toString()));
            response.put("stepId", stepId);
            response.put("evidenceCount", 0);
            responses.put(response);
        }
        if (body.has("value")) response.put("value", body.opt("value"));
        response.put("status", body.optString("status", "OPEN"));
        // A server-confirmed receipt is not pending.
        response.put("pendingSync", !"server-confirmed".equals(item.optString("id")));
        response.put("updatedAt", item.optString("queuedAt", Instant.now().toString()));
    }

    /**
     * Counts queued evidence as pending on its step when the stored file exists and is not empty,
     * and when policy allows projecting it into the package.
     */
    private void applyPendingEvidence(JSONObject data, JSONObject item) throws Exception {
        File stored = new File(item.optString("filePath", ""));
        if (!stored.isFile() || stored.length() == 0L) return;
        String packageId = item.optString("workPackageId", "");
        JSONObject evidence = item.optJSONObject("metadata");
        if (packageId.isEmpty() || evidence == null) return;
        String stepId = evidence.optString("stepId", "");
        if (stepId.isEmpty()) return;
        JSONObject work = findPackage(data, packageId);
        if (work == null || !NativeEvidenceReceiptPolicy.mayProject(work,
                NativeEvidenceReceiptPolicy.localReceipt(item, evidence))) return;
        JSONArray responses = work.optJSONArray("responses");
        if (responses == null) {
            responses = new JSONArray();
            work.put("responses", responses);
        }
        JSONObject response = findResponse(responses, stepId);
        if (response == null) {
            response = new JSONObject();
            response.put("id", "offline-evidence-" + item.optString("id", UUID.randomUUID().toString()));
            response.put("stepId", stepId);
            response.put("status", "OPEN");
            response.put("evidenceCount", 0);
            response.put("updatedAt", item.optString("queuedAt", Instant.now().toString()));
            responses.put(response);
        }
        // Evidence already confirmed by the server is not counted again.
        JSONArray confirmedIds = response.optJSONArray("confirmedEvidenceIds");
        if (confirmedIds != null) {
            for (int i = 0; i < confirmedIds.length(); i++) {
                if (evidence.optString("clientId").equals(confirmedIds.optString(i))) {
                    return;
                }
            }
        }
        response.put("pendingSync", true);
        // Evidence without a requirement id marks the step pending but adds no per-rule count.
        String ruleId = evidence.optString("requirementId", "");
        if (ruleId.isEmpty()) return;
        JSONArray posture = response.optJSONArray("pendingEvidenceByRule");
        if (posture == null) {
            posture = new JSONArray();
            response.put("pendingEvidenceByRule", posture);
        }
        JSONObject rule = null;
        for (int i = 0; i < posture.length(); i++) {
            if (ruleId.equals(posture.optJSONObject(i).optString("ruleId"))) rule = posture.optJSONObject(i);
        }
        if (rule == null) {
            rule = new JSONObject().put("ruleId", ruleId).put("count", 0);
            posture.put(rule);
        }
        // Each queued item adds one; two queued photos for rule r1 give count 2.
        rule.put("count", rule.optInt("count", 0) + 1);
    }
    /**
     * Returns the first package with a matching id, or null.
     */
    private JSONObject findPackage(JSONObject data, String packageId) {
        if (data == null || packageId == null) return null;
        JSONArray packages = data.optJSONArray("workPackages");
        if (packages == null) return null;
        for (int i = 0; i < packages.length(); i++) {
            JSONObject work = packages.optJSONObject(i);
            if (work != null && packageId.equals(work.optString("id"))) return work;
        }
        return null;
    }

    private JSONObject findResponse(JSONArray responses, String stepId) {
        if (responses == null || stepId == null) return null;
        for (int i = 0; i < responses.length(); i++) {
            JSONObject response = responses.optJSONObject(i);
            if (response != null && stepId.equals(response.optString("stepId"))) return response;
        }
        return null;
    }

    /**
     * Zero means no cached version; callers then leave baseVersion unset.
     */
    private int cachedServerVersion(String packageId) {
        JSONObject work = findPackage(readOwnedBootstrap(), packageId);
        return work == null ? 0 : work.optInt("serverVersion", 0);
    }

    /**
     * Counts only JSON items that are versioned writes for the package; evidence and tool checks
     * are not counted.
     */
    private int queuedResponseWrites(JSONArray queue, String packageId) {
        if (packageId == null || queue == null) return 0;
        int count = 0;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && "json".equals(item.optString("kind"))
                    && isVersionedWorkMutation(item.optString("method"), item.optString("path"))
                    && packageId.equals(workPackageIdFromPath(item.optString("path")))) count++;
        }
        return count;
    }

    /**
     * Tool checks group by the workPackageId in their body, evidence by its own workPackageId, and
     * everything else by the id parsed from its path.
     */
    static String queueGroup(JSONObject queueItem) {
        if (queueItem == null) return "unknown-" + UUID.randomUUID();
        String packageId = isToolCheck(queueItem)
                && queueItem.optJSONObject("body") != null
                ? queueItem.optJSONObject("body").optString("workPackageId", null)
                : "evidence".equals(queueItem.optString("kind"))
                ? queueItem.optString("workPackageId", null)
                : workPackageIdFromPath(queueItem.optString("path", ""));
        // Items with no package form a group of their own, keyed by id or, without one, by a
        // random id.
        return (packageId == null || packageId.isEmpty()
                ? "item-" + queueItem.optString("id", UUID.randomUUID().toString())
                : "package-" + packageId);
    }

    private boolean isResponsePath(String path) {
        return path != null && path.startsWith("/api/task-reports/") && path.endsWith("/responses");
    }

    private boolean isActivityPath(String path) {
        return path != null && path.startsWith("/api/task-reports/") && path.endsWith("/activity");
    }

    /**
     * Only PUT step responses and POST activity writes carry baseVersion.
     */
    private boolean isVersionedWorkMutation(String method, String path) {
        return "PUT".equalsIgnoreCase(method) && isResponsePath(path)
                || "POST".equalsIgnoreCase(method) && isActivityPath(path);
    }

    private static boolean isToolCheck(JSONObject queueItem) {
        return queueItem != null && "/api/mobile/native/tool-check".equals(queueItem.optString("path"));
    }

    /**
     * "/api/task-reports/abc/responses" gives "abc". A path with no slash after the id, or an
     * empty id, gives null.
     */
    private static String workPackageIdFromPath(String path) {
        if (path == null || !path.startsWith("/api/task-reports/")) return null;
        String tail = path.substring("/api/task-reports/".length());
        int slash = tail.indexOf('/');
        return slash > 0 ? tail.substring(0, slash) : null;
    }
    /**
     * Each call writes a new randomly named .bin file under the app's files directory, creating
     * the folder when needed.
     */
    private File storeBytes(byte[] bytes) throws Exception {
        File directory = new File(context.getFilesDir(), "sync-evidence");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create offline evidence storage");
        }
        File stored = new File(directory, UUID.randomUUID() + ".bin");
        try (FileOutputStream output = new FileOutputStream(stored)) { output.write(bytes); }
        return stored;
    }

    /**
     * Non-durable queue write; it still refuses a foreign queue and still notifies sync.
     */
    private void writeQueue(JSONArray value) {
        writeQueue(value, false);
    }
    private void writeQueue(JSONArray value, boolean durable) {
        synchronized (ApiClient.SESSION_LOCK) {
        if (!toolCheckSessionMatches() || hasForeignQueue()) {
            throw new IllegalStateException("Unsent records from another account are retained. Sign in to the original account to sync them before creating a new offline queue.");
        }
        // The queue actor is stamped before the queue itself, so a stored queue always names the
        // account that wrote it.
        preferences.putStringDurable(QUEUE_ACTOR, preferences.getString(
                "authenticated_actor", ""));
        preferences.putStringDurable(QUEUE, (value == null ? new JSONArray() : value).toString());
        }
        // Sync is notified after the session lock is released, with the new queue length, which is
        // 0 for a null queue.
        NativeAutoSync.queueChanged(context, value == null ? 0 : value.length(), durable);
    }
    /**
     * Storage key names; sync_message keys are further scoped per owner.
     */
    private static final String SYNC_MESSAGE = "sync_message";
    private static final String QUEUE = "sync_queue";
    private static final String QUEUE_ACTOR = "sync_queue_actor";
}
