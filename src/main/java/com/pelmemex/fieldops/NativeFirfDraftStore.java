/*
 * Keeps each actor's FIRF drafts for one project as a single JSON array string in SecurePrefs, and
 * keeps the photo originals as files under the app's private sync-evidence directory. The draft
 * methods take ApiClient.SESSION_LOCK and call owner first, which checks that the actor is still
 * the signed-in and downloading account and that the project is in the bootstrap. A draft row
 * moves from DRAFT to PENDING when enqueue freezes its command, and to SENT when recordReceipt
 * binds a server receipt; delete turns it into a DELETED tombstone. Each write goes through
 * persist, which rewrites the whole array, and rows handed to callers are copies.
 */
package com.pelmemex.fieldops;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable private ownership for FIRF camera originals and editable drafts. */
final class NativeFirfDraftStore {
    /**
     * Application context rather than the caller's; it supplies the files directory and the
     * auto-sync request.
     */
    private final Context context;
    private final ApiClient api;
    private final NativeStore store;
    private final SecurePrefs preferences;

    NativeFirfDraftStore(Context context) {
        this.context = context.getApplicationContext();
        this.api = new ApiClient(context);
        this.store = new NativeStore(context);
        // Each actor and project has one JSON array string in this preferences store, under the
        // key built by key().
        this.preferences = new SecurePrefs(context, "clearcurrent_native");
    }

    /**
     * The fixed "firf_drafts_v1" prefix scopes the key to drafts, and actor and project make it
     * per account and project; rows treats a null key as no project chosen.
     */
    private String key(String actorId, String projectId) {
        return OfflineReferencePolicy.cacheKey(
            "firf_drafts_v1",
            actorId,
            projectId
        );
    }

    /**
     * Throws unless the actor is non-empty and equals both the API's authenticated actor and the
     * store's download actor, and the project is among the cached bootstrap's projects; it runs
     * before any draft is read or written.
     */
    private void owner(String actorId, String projectId) {
        JSONObject bootstrap = store.readBootstrap();
        if (
            actorId == null ||
            actorId.isEmpty() ||
            !actorId.equals(api.authenticatedActor()) ||
            !actorId.equals(store.downloadActor()) ||
            bootstrap == null ||
            ReportingPolicy.byId(bootstrap.optJSONArray("projects"), projectId) == null
        ) {
            throw new IllegalStateException(
                "Reopen this FIRF with its original signed-in project account."
            );
        }
    }

    /**
     * A key with nothing stored yields an empty array, so a project starts with no drafts.
     */
    private JSONArray rows(String actorId, String projectId) throws Exception {
        String storageKey = key(actorId, projectId);
        if (storageKey == null) throw new IllegalArgumentException("Choose the FIRF project.");
        String source = preferences.readRequired(storageKey);
        return source == null ? new JSONArray() : new JSONArray(source);
    }

    /**
     * Writes the given row first, followed by every stored row with a different id, so saving
     * moves a row to the front and replaces its older copy. Example: stored [A, B, C] plus a new
     * B' gives [B', A, C]. The caller gets a copy of the row.
     */
    private JSONObject persist(String actorId, String projectId, JSONObject row)
        throws Exception {
        JSONArray source = rows(actorId, projectId);
        JSONArray replacement = new JSONArray();
        replacement.put(row);
        for (int index = 0; index < source.length(); index += 1) {
            JSONObject existing = source.getJSONObject(index);
            if (!row.getString("id").equals(existing.optString("id"))) {
                replacement.put(existing);
            }
        }
        preferences.putStringDurable(key(actorId, projectId), replacement.toString());
        return new JSONObject(row.toString());
    }

    /**
     * The string round trip hands back a copy, so edits by the caller never reach storage.
     */
    JSONArray list(String actorId, String projectId) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            return new JSONArray(rows(actorId, projectId).toString());
        }
    }

    /**
     * Returns null when no stored row has this id; a found row is returned as a copy.
     */
    JSONObject read(String actorId, String projectId, String id) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            JSONObject row = ReportingPolicy.byId(rows(actorId, projectId), id);
            return row == null ? null : new JSONObject(row.toString());
        }
    }

    /**
     * Returns the first DRAFT row in stored order, which is the most recently persisted draft
     * because persist puts rows at the front. If there is none, it returns a new draft from create
     * that has not been stored yet.
     */
    JSONObject open(String actorId, String projectId) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            JSONArray source = rows(actorId, projectId);
            for (int index = 0; index < source.length(); index += 1) {
                JSONObject row = source.getJSONObject(index);
                if ("DRAFT".equals(row.optString("state"))) {
                    return new JSONObject(row.toString());
                }
            }
            return create(actorId, projectId);
        }
    }

    /**
     * The new draft exists only in memory until save or another persist call stores it. uiRevision
     * starts at 0, so its first save is accepted.
     */
    JSONObject create(String actorId, String projectId) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            return new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("actorId", actorId)
                .put("projectId", projectId)
                .put("state", "DRAFT")
                .put("ui", new JSONObject())
                .put("uiRevision", 0)
                .put("photos", new JSONArray())
                .put("updatedAt", Instant.now().toString());
        }
    }

    JSONObject save(String actorId, String projectId, JSONObject candidate)
        throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            // The candidate must name the same actor and project, carry a UUID id and hold a ui
            // object; otherwise it is refused before storage is read.
            if (
                candidate == null ||
                !actorId.equals(candidate.optString("actorId")) ||
                !projectId.equals(candidate.optString("projectId")) ||
                !NativeFirfDraftPolicy.uuid(candidate.optString("id")) ||
                candidate.optJSONObject("ui") == null
            ) {
                throw new IllegalArgumentException("This FIRF draft belongs to another scope.");
            }
            JSONArray source = rows(actorId, projectId);
            JSONObject existing = ReportingPolicy.byId(source, candidate.getString("id"));
            // A stored row that is no longer DRAFT, or whose uiRevision is higher, wins and is
            // returned unchanged. Example: stored revision 5 against candidate 4 keeps 5, while a
            // candidate of 5 or 6 replaces it. This is how enqueue learns of PENDING and SENT
            // rows.
            if (
                existing != null &&
                (
                    !"DRAFT".equals(existing.optString("state")) ||
                    existing.optLong("uiRevision") > candidate.optLong("uiRevision")
                )
            ) {
                return new JSONObject(existing.toString());
            }
            // The state is forced back to DRAFT, so save cannot move a draft to another state.
            JSONObject persisted = new JSONObject(candidate.toString())
                .put("state", "DRAFT")
                .put("updatedAt", Instant.now().toString());
            // The photo list is always taken from storage and never from the candidate, so photos
            // change only through addPhoto and removePhoto.
            if (existing != null) persisted.put("photos", existing.getJSONArray("photos"));
            else persisted.put("photos", new JSONArray());
            return persist(actorId, projectId, persisted);
        }
    }

    /**
     * Both paths are canonicalized, so symlinks and ".." segments cannot point outside the
     * directory. The trailing separator keeps a sibling such as sync-evidence2 from passing the
     * prefix test. The target must also exist as a regular file.
     */
    private File privateOriginal(String localPath) throws Exception {
        File requestedRoot = new File(context.getFilesDir(), "sync-evidence");
        File root = requestedRoot.getCanonicalFile();
        File current = new File(localPath).getCanonicalFile();
        if (
            !current.getPath().startsWith(root.getPath() + File.separator) ||
            !current.isFile()
        ) {
            throw new IllegalArgumentException("The original FIRF photo is not retained in private storage.");
        }
        return current;
    }

    /**
     * Returns a new empty .jpg file in private storage; addPhoto records it in a draft later.
     */
    File cameraFile() throws Exception {
        return originalFile(".jpg");
    }

    /**
     * Creates the directory when it is missing. createTempFile gives each original a unique name
     * starting with firf-, and the file already exists, empty, on return.
     */
    private File originalFile(String suffix) throws Exception {
        File requestedRoot = new File(context.getFilesDir(), "sync-evidence");
        if (!requestedRoot.isDirectory() && !requestedRoot.mkdirs()) {
            throw new IllegalStateException("Private photo storage is unavailable.");
        }
        return File.createTempFile("firf-", suffix, requestedRoot);
    }

    JSONObject importPhoto(
        String actorId,
        String projectId,
        String draftId,
        String sectionKey,
        byte[] image
    ) throws Exception {
        // This first pass refuses an unreadable image or a missing or non-editable draft before
        // any file is written.
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            // Check the image before any private original file is created.
            NativePhotoIO.mime(image);
            JSONObject draft = read(actorId, projectId, draftId);
            if (draft == null || !"DRAFT".equals(draft.optString("state"))) {
                throw new IllegalStateException("Open the editable FIRF before adding photos.");
            }
        }
        // The MIME type picks the extension: PNG and WebP get their own, and any other accepted
        // type gets .jpg.
        String mime = NativePhotoIO.mime(image);
        File file = originalFile(
            "image/png".equals(mime)
                ? ".png"
                : "image/webp".equals(mime) ? ".webp" : ".jpg"
        );
        // The bytes are synced to disk before a draft records the path, so a stored photo entry
        // refers to a complete file.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(image);
            stream.getFD().sync();
        }
        // addPhoto repeats the owner and draft checks under the lock against the draft as it
        // stands at that point.
        try {
            return addPhoto(actorId, projectId, draftId, sectionKey, file);
        } catch (Exception refused) {
            // An original that the draft does not record is removed again.
            file.delete();
            throw refused;
        }
    }

    /**
     * Records a file that already lies in private storage as a photo of an editable draft. The
     * descriptor is built from the file's bytes, and enqueue later checks its size and checksum
     * against the file.
     */
    JSONObject addPhoto(
        String actorId,
        String projectId,
        String draftId,
        String sectionKey,
        File source
    ) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            JSONObject draft = read(actorId, projectId, draftId);
            if (draft == null || !"DRAFT".equals(draft.optString("state"))) {
                throw new IllegalStateException("This sent FIRF cannot be changed by a camera result.");
            }
            File current = privateOriginal(source.getAbsolutePath());
            byte[] bytes = NativePhotoIO.read(new FileInputStream(current));
            // The private absolute path is kept in the stored draft.
            JSONObject photo = NativeFirfDraftPolicy
                .descriptor(sectionKey, current.getName(), bytes)
                .put("localPath", current.getAbsolutePath());
            // The limit is checked against the stored list, so with 20 photos already present a
            // 21st is refused and nothing is stored. The file is left in place; importPhoto
            // deletes it.
            if (draft.getJSONArray("photos").length() >= 20) {
                throw new IllegalArgumentException("A FIRF can include at most 20 photos.");
            }
            draft.getJSONArray("photos").put(photo);
            draft.put("updatedAt", Instant.now().toString());
            // The updated draft is stored at the front of the list, but only the new photo
            // descriptor is returned.
            persist(actorId, projectId, draft);
            return photo;
        }
    }

    JSONObject removePhoto(
        String actorId,
        String projectId,
        String draftId,
        String clientId
    ) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            JSONObject draft = read(actorId, projectId, draftId);
            if (draft == null || !"DRAFT".equals(draft.optString("state"))) {
                throw new IllegalStateException("Only photos in an editable draft can be removed.");
            }
            JSONArray kept = new JSONArray();
            JSONArray photos = draft.getJSONArray("photos");
            File removed = null;
            // Each photo with a matching clientId is dropped, and its path must pass
            // privateOriginal, so an entry whose file is gone makes the whole call fail before
            // anything is stored. An unknown clientId leaves the list unchanged but still stores a
            // new updatedAt.
            for (int index = 0; index < photos.length(); index += 1) {
                JSONObject photo = photos.getJSONObject(index);
                if (clientId.equals(photo.getString("clientId"))) {
                    removed = privateOriginal(photo.getString("localPath"));
                } else {
                    kept.put(photo);
                }
            }
            draft.put("photos", kept).put("updatedAt", Instant.now().toString());
            // The file is deleted only after the draft without it has been stored; the result of
            // delete is not checked.
            JSONObject persisted = persist(actorId, projectId, draft);
            if (removed != null) removed.delete();
            return persisted;
        }
    }

    void delete(String actorId, String projectId, String draftId) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            JSONObject draft = read(actorId, projectId, draftId);
            if (draft == null || !"DRAFT".equals(draft.optString("state"))) {
                throw new IllegalStateException("Only an unsent FIRF draft can be deleted here.");
            }
            /*
             * Persist the tombstone first, so a visible draft never refers to
             * an original that has already been removed.
             */
            draft.put("state", "DELETED").put("updatedAt", Instant.now().toString());
            // The DELETED row stays in the list, so read still finds it, while save returns it
            // unchanged and the photo methods and delete refuse it.
            persist(actorId, projectId, draft);
            JSONArray photos = draft.getJSONArray("photos");
            // Removing originals is best effort: a path outside private storage or a missing file
            // is skipped without failing the call.
            for (int index = 0; index < photos.length(); index += 1) {
                try {
                    privateOriginal(photos.getJSONObject(index).getString("localPath"))
                        .delete();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Freeze the retained draft into a transportable command, persist it as
     * pending, then enqueue it.
     */
    JSONObject enqueue(
        String actorId,
        String projectId,
        JSONObject candidate,
        JSONObject record,
        JSONObject sections
    ) throws Exception {
        // The draft is settled under the lock, while the queueing and the sync request below run
        // after the lock is released.
        JSONObject draft;
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actorId, projectId);
            // Saving first stores the latest UI. If the stored row is already PENDING or SENT,
            // save returns it unchanged and the branches below act on that state.
            draft = save(actorId, projectId, candidate);
            // A FIRF that has already been sent is returned as is and is not queued again.
            if ("SENT".equals(draft.optString("state"))) return draft;
            if (!"DRAFT".equals(draft.optString("state"))) {
                if ("PENDING".equals(draft.optString("state"))) {
                    // The command has already been frozen and needs only retry.
                } else {
                    throw new IllegalStateException("This FIRF draft cannot be sent.");
                }
            } else {
                // Prove the exact original photographs before freezing the command.
                for (int index = 0; index < draft.getJSONArray("photos").length(); index += 1) {
                    JSONObject photo = draft.getJSONArray("photos").getJSONObject(index);
                    File original = privateOriginal(photo.getString("localPath"));
                    byte[] bytes = NativePhotoIO.read(new FileInputStream(original));
                    // An original whose length or checksum differs from what addPhoto recorded
                    // stops the send before any state is changed.
                    if (
                        bytes.length != photo.getLong("size") ||
                        !NativePhotoIO.checksum(bytes).equals(photo.getString("checksum"))
                    ) {
                        throw new IllegalStateException("An original FIRF photo changed before sending.");
                    }
                }
                // The command is frozen from the saved draft and the given record and sections.
                // Storing it as PENDING before queueing lets a retry reuse this exact command
                // instead of freezing a new one.
                JSONObject command = NativeFirfDraftPolicy.freeze(
                    draft,
                    record,
                    sections
                );
                draft.put("command", command)
                    .put("state", "PENDING")
                    .put("updatedAt", Instant.now().toString());
                draft = persist(actorId, projectId, draft);
            }
        }
        // Queue before requesting automatic sync.
        store.enqueueOwnedFirf(draft.getJSONObject("command"), actorId);
        NativeAutoSync.request(context);
        return draft;
    }

    /** Bind a command-specific receipt back to its editable draft. */
    static void recordReceipt(
        Context context,
        JSONObject command,
        JSONObject receipt,
        String actorId
    ) throws Exception {
        // The project and draft id are taken from the frozen command itself, so the caller needs
        // only a context, the command, the receipt and the actor.
        NativeFirfDraftStore drafts = new NativeFirfDraftStore(context);
        String projectId = command.getJSONObject("body").getString("projectId");
        String draftId = command.getString("_nativeFirfDraftId");
        // Nothing is written unless the stored draft still holds a command that sameCommand
        // accepts and the receipt passes validateReceipt.
        synchronized (ApiClient.SESSION_LOCK) {
            drafts.owner(actorId, projectId);
            JSONObject draft = drafts.read(actorId, projectId, draftId);
            if (
                draft == null ||
                !NativeFirfDraftPolicy.sameCommand(draft.optJSONObject("command"), command)
            ) {
                throw new IllegalStateException("The original frozen FIRF command is not retained.");
            }
            NativeFirfDraftPolicy.validateReceipt(command, receipt);
            // Recording the same receipt id again is accepted and rewrites receivedAt, but a SENT
            // draft refuses a receipt with a different id.
            if (
                "SENT".equals(draft.optString("state")) &&
                !draft.getJSONObject("receipt").getString("id").equals(receipt.getString("id"))
            ) {
                throw new IllegalStateException("This FIRF was already received under another record.");
            }
            draft.put("state", "SENT")
                .put("receipt", new JSONObject(receipt.toString()))
                .put("receivedAt", Instant.now().toString());
            drafts.persist(actorId, projectId, draft);
        }
    }
}
