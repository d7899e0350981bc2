/*
 * Keeps per-account, per-project safety observation drafts as a JSON array in SecurePrefs and
 * links each draft to the offline request queue by one stable identifier. open returns an unqueued
 * draft or a fresh unsaved one, and save merges an edit into the stored array. enqueue saves,
 * queues a POST of the draft body and marks the draft PENDING, and recordReceipt marks it SENT
 * when the server answer arrives. Every read-modify-write of the array runs under
 * ApiClient.SESSION_LOCK and first requires the actor to be both the signed-in account and the
 * owner of the downloaded data.
 */
package com.pelmemex.fieldops;

import android.content.Context;

import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Account-scoped durable safety observation draft authority with SOC enqueue. */
final class NativeSafetyDraftStore {
    /**
     * The application context is stored, so the instance does not keep a shorter-lived context
     * alive; it is later passed to NativeAutoSync.
     */
    private final Context context;
    private final ApiClient api;
    private final NativeStore store;
    private final SecurePrefs preferences;

    NativeSafetyDraftStore(Context context) {
        this.context = context.getApplicationContext();
        api = new ApiClient(context);
        store = new NativeStore(context);
        preferences = new SecurePrefs(context, "clearcurrent_native");
    }
    /**
     * The "soc_drafts_v1" prefix keeps this array apart from other cached data; read treats a null
     * key as no project chosen.
     */
    private String key(String actor, String project) {
        return OfflineReferencePolicy.cacheKey("soc_drafts_v1", actor, project);
    }
    /**
     * All three conditions must hold: a non-empty actor, equal to the session's authenticated
     * actor and to the actor who downloaded the local store. Any mismatch throws instead of
     * returning empty data.
     */
    private void owner(String actor) {
        if (actor == null || actor.isEmpty() || !actor.equals(api.authenticatedActor()) || !actor.equals(store.downloadActor())) {
            throw new IllegalStateException("Reopen safety observations with the original signed-in account.");
        }
    }
    /**
     * A missing stored value yields an empty array, so the first open or save in a project starts
     * from nothing instead of failing.
     */
    private JSONArray read(String actor, String project) throws Exception {
        String key = key(actor, project);
        if (key == null) throw new IllegalArgumentException("Choose the project for this observation.");
        String raw = preferences.readRequired(key);
        return raw == null ? new JSONArray() : new JSONArray(raw);
    }
    /**
     * Returns the body of the queued POST that carries this project and draft id, or null. It
     * looks only when the actor owns the local store. open and save use it to tell whether a draft
     * was already handed to sync.
     */
    private JSONObject queued(String actor, String project, String draftId) {
        if (!actor.equals(store.downloadActor())) return null;
        JSONArray queue = store.readQueue();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject request = queue.optJSONObject(i), body = request == null ? null : request.optJSONObject("body");
            if (request != null && "/api/hse/soc".equals(request.optString("path")) && body != null
                && project.equals(body.optString("projectId")) && draftId.equals(body.optString("_nativeSocDraftId"))) return body;
        }
        return null;
    }
    /**
     * Returns a copy of the first stored DRAFT that is not already queued; otherwise builds a new
     * draft that is not stored until save is called.
     */
    JSONObject open(String actor, String project) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actor);
            JSONArray saved = read(actor, project);
            for (int i = 0; i < saved.length(); i++) {
                JSONObject draft = saved.optJSONObject(i);
                if (draft != null && "DRAFT".equals(draft.optString("state")) && queued(actor, project, draft.optString("id")) == null)
                    return new JSONObject(draft.toString());
            }
            // One UUID serves as draft id, idempotency key and queue-match id, and save later
            // requires all three to stay equal.
            String id = UUID.randomUUID().toString();
            return new JSONObject().put("id", id).put("actorId", actor).put("projectId", project).put("state", "DRAFT")
                .put("body", new JSONObject().put("projectId", project).put("idempotencyKey", id).put("_nativeSocDraftId", id))
                .put("updatedAt", Instant.now().toString());
        }
    }
    /**
     * Accepts only drafts whose actor, project and three identifiers agree, then writes the edit
     * as the first array element and keeps the others in their order.
     */
    JSONObject save(String actor, String project, JSONObject draft) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actor);
            if (draft == null || !project.equals(draft.optString("projectId")) || !actor.equals(draft.optString("actorId")))
                throw new IllegalArgumentException("This safety draft belongs to another scope.");
            String id = draft.optString("id");
            JSONObject body = draft.optJSONObject("body");
            if (id.isEmpty() || body == null || !id.equals(body.optString("idempotencyKey"))
                || !id.equals(body.optString("_nativeSocDraftId")) || !project.equals(body.optString("projectId")))
                throw new IllegalArgumentException("This safety draft does not match its stable send identifier.");
            JSONArray saved = read(actor, project), next = new JSONArray();
            JSONObject current = ReportingPolicy.byId(saved, id), queuedBody = queued(actor, project, id);
            // A stored copy wins when it has left DRAFT or has a higher uiRevision; a missing
            // revision counts as 0. Example: stored revision 5 and incoming 4 return the stored
            // copy unchanged, while equal revisions are written.
            if (current != null && (!"DRAFT".equals(current.optString("state")) || current.optLong("uiRevision") > draft.optLong("uiRevision")))
                return new JSONObject(current.toString());
            JSONObject replacement = new JSONObject(draft.toString());
            // If the body is already queued, the queued body replaces the edited one and the state
            // becomes PENDING, so the saved draft matches what will be sent.
            if (queuedBody != null) replacement.put("body", new JSONObject(queuedBody.toString())).put("state", "PENDING");
            replacement.put("updatedAt", Instant.now().toString());
            next.put(replacement);
            for (int i = 0; i < saved.length(); i++) {
                JSONObject old = saved.optJSONObject(i);
                if (old != null && !id.equals(old.optString("id"))) next.put(old);
            }
            preferences.putStringDurable(key(actor, project), next.toString());
            return replacement;
        }
    }
    JSONObject enqueue(String actor, String project, JSONObject draft) throws Exception {
        JSONObject saved = save(actor, project, draft);
        // A PENDING or SENT result means the body is already queued or delivered, so it is not
        // queued a second time.
        if (!"DRAFT".equals(saved.optString("state"))) return saved;
        store.enqueueOwnedJson("POST", "/api/hse/soc", saved.getJSONObject("body"), actor);
        // The queue write happens outside the lock, so the array is read again here. If a receipt
        // marked the draft SENT in between, that state is returned instead of being overwritten
        // with PENDING.
        synchronized (ApiClient.SESSION_LOCK) {
            owner(actor);
            JSONArray stored = read(actor, project), next = new JSONArray();
            JSONObject current = ReportingPolicy.byId(stored, saved.optString("id"));
            if (current != null && "SENT".equals(current.optString("state"))) return current;
            saved.put("state", "PENDING").put("updatedAt", Instant.now().toString());
            next.put(saved);
            for (int i = 0; i < stored.length(); i++) {
                JSONObject old = stored.optJSONObject(i);
                if (old != null && !saved.optString("id").equals(old.optString("id"))) next.put(old);
            }
            preferences.putStringDurable(key(actor, project), next.toString());
        }
        // Requested after the lock is released, once the PENDING state has been written.
        NativeAutoSync.request(context);
        return saved;
    }
    /**
     * Takes a delivered request body; bodies without a draft id are ignored. The draft is updated
     * in place, keeping array order. Read or write failures are rethrown as IllegalStateException
     * with the cause attached.
     */
    static void recordReceipt(Context context, JSONObject receivedBody, JSONObject receipt, String actor) {
        if (receivedBody == null || receivedBody.optString("_nativeSocDraftId").isEmpty()) return;
        NativeSafetyDraftStore store = new NativeSafetyDraftStore(context);
        synchronized (ApiClient.SESSION_LOCK) {
            store.owner(actor);
            String project = receivedBody.optString("projectId"), id = receivedBody.optString("_nativeSocDraftId");
            // The receipt must have an id and name the same project as the sent body before
            // anything is written.
            if (receipt == null || receipt.optString("id").isEmpty() || !project.equals(receipt.optString("projectId")))
                throw new IllegalStateException("The received safety observation does not match its project.");
            try {
                JSONArray saved = store.read(actor, project), next = new JSONArray();
                JSONObject sent = ReportingPolicy.byId(saved, id);
                if (sent == null) throw new IllegalStateException("The original safety observation draft is not retained.");
                sent.put("state", "SENT").put("receipt", receipt).put("receivedAt", Instant.now().toString());
                for (int i = 0; i < saved.length(); i++) {
                    JSONObject old = saved.optJSONObject(i);
                    if (old != null) next.put(!id.equals(old.optString("id")) ? old : sent);
                }
                store.preferences.putStringDurable(store.key(actor, project), next.toString());
            }
            catch (Exception error) { throw new IllegalStateException("Unable to retain the safety observation receipt", error); }
        }
    }
}
