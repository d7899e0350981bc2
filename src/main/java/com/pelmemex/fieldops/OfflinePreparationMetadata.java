/*
 * Persists per-actor offline preparation status as two JSON records in SecurePrefs: a "download"
 * coverage record and a "references" record, keyed by kind and actor. It also reports readiness
 * and a status message from those records. Every write and read holds ApiClient.SESSION_LOCK and
 * compares the actor with api.authenticatedActor(), so records are only written for the account
 * currently signed in. A process-wide in-memory failure map overrides the stored references: once
 * an actor is marked "ERROR", status shows an error and readiness is false until a later
 * successful references() call removes the mark.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Small per-actor offline preparation status records.
 */
final class OfflinePreparationMetadata {
    /**
     * A stored references record whose "referenceProtocol" differs from this value is read back as
     * not ready, in PREPARING state.
     */
    private static final int REFERENCE_PROTOCOL = 3;
    /**
     * Static, so a failure mark is shared by every instance and lasts until the process ends or a
     * successful references() call clears it.
     */
    private static final Map<String, String> memoryFailure = new ConcurrentHashMap<>();
    private final Context context;
    private final ApiClient api;
    private final SecurePrefs preferences;
    /**
     * Raw view of the same preferences file, used only by hasTarget to test whether a key exists,
     * either as written or with an "enc_" prefix.
     */
    private final SharedPreferences stored;

    OfflinePreparationMetadata(Context context) {
        this.context = context.getApplicationContext();
        api = new ApiClient(context);
        preferences = new SecurePrefs(context, "clearcurrent_native");
        stored = this.context.getSharedPreferences("clearcurrent_native", Context.MODE_PRIVATE);
    }

    /**
     * Encodes the actor into the key, so two actors never share a record and each kind gets its
     * own key.
     */
    private String key(String kind, String actor) {
        return OfflineReferencePolicy.cacheKey("offline_preparation_" + kind, actor, "status");
    }

    /**
     * Re-checks the signed-in actor inside the lock, so an account switch between building the
     * value and storing it throws instead of writing under a stale identity. Only "references"
     * writes broadcast the state-change action, limited to this app's package.
     */
    private void save(String kind, JSONObject value, String actor) throws Exception {
        synchronized (ApiClient.SESSION_LOCK) {
            if (actor.isEmpty() || !actor.equals(api.authenticatedActor())) {
                throw new IllegalStateException("The preparation account changed");
            }
            preferences.putStringDurable(key(kind, actor), value.toString());
            if ("references".equals(kind)) {
                context.sendBroadcast(new Intent(NativeAutoSync.ACTION_STATE_CHANGED)
                        .setPackage(context.getPackageName()));
            }
        }
    }

    void download(JSONObject bootstrap, String actor) throws Exception {
        // Throws through coverage when the bootstrap user is not the actor, and through save when
        // the actor is no longer signed in.
        save("download", OfflinePreparationState.coverage(bootstrap, actor), actor);
    }

    void references(OfflinePreparationPolicy.Request request, String assetState,
                    boolean mandatoryReady, int excluded) throws Exception {
        try {
            JSONObject value = OfflinePreparationState.coverage(request.bootstrap, request.actor)
                    .put("referenceProtocol", REFERENCE_PROTOCOL)
                    .put("state", assetState)
                    .put("mandatoryReady", mandatoryReady)
                    .put("excluded", excluded);
            save("references", value, request.actor);
            // A successful save clears any earlier failure mark, so status and readiness go back
            // to the stored record.
            memoryFailure.remove(request.actor);
        } catch (Exception error) {
            // Keep the failure visible in memory even when it cannot be persisted.
            memoryFailure.put(request.actor, "ERROR");
            // Any exception marks the failure, including an account change, an invalid bootstrap
            // or a storage error; so status shows ERROR even though nothing was stored.
            throw error;
        }
    }

    /**
     * Returns silently for an actor who is not signed in. Otherwise it sets the memory mark first,
     * then tries to persist ERROR. It starts from the stored references record, falls back to the
     * download record so scope and expiry are kept, or else uses a bare record with only the
     * actor.
     */
    void failure(String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            if (actor == null || actor.isEmpty() || !actor.equals(api.authenticatedActor())) {
                return;
            }
            memoryFailure.put(actor, "ERROR");
            try {
                JSONObject current = read("references", actor);
                if (current == null) {
                    current = read("download", actor);
                }
                if (current == null) {
                    current = new JSONObject().put("actor", actor);
                }
                // Storage errors are swallowed because the memory mark already makes status show
                // ERROR.
                save("references", current.put("state", "ERROR").put("mandatoryReady", false), actor);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns null for a missing or unparseable record, and for one whose "actor" field differs
     * from the requested actor, so a mismatched record is treated as absent.
     */
    private JSONObject read(String kind, String actor) {
        try {
            String raw = preferences.getString(key(kind, actor), "");
            if (raw.isEmpty()) {
                return null;
            }
            JSONObject value = new JSONObject(raw);
            if (!actor.equals(value.optString("actor"))) {
                return null;
            }
            // For example, a references record saved with protocol 2 reads back with state
            // PREPARING and mandatoryReady false, so it is never ready and the message falls to
            // the generic "prepares automatically" text.
            if ("references".equals(kind) && value.optInt("referenceProtocol") != REFERENCE_PROTOCOL) {
                value.put("mandatoryReady", false).put("state", "PREPARING");
            }
            return value;
        } catch (Exception ignored) {
            return null;
        }
    }

    String status() {
        synchronized (ApiClient.SESSION_LOCK) {
            String actor = api.authenticatedActor();
            // When nobody is signed in, message returns the sign-in prompt without touching stored
            // records.
            if (actor.isEmpty()) {
                return OfflinePreparationState.message(null, null, actor);
            }
            JSONObject references = read("references", actor);
            // The memory mark replaces the stored references with a bare ERROR record that has no
            // scope or expiry, so the message is the ERROR text.
            if (memoryFailure.containsKey(actor)) {
                try {
                    references = new JSONObject().put("actor", actor).put("state", "ERROR");
                } catch (Exception ignored) {
                }
            }
            return OfflinePreparationState.message(read("download", actor), references, actor);
        }
    }

    boolean readyForCurrentActor() {
        synchronized (ApiClient.SESSION_LOCK) {
            String actor = api.authenticatedActor();
            // A failure mark makes the actor not ready without reading storage.
            if (memoryFailure.containsKey(actor)) {
                return false;
            }
            return OfflinePreparationState.ready(
                    read("download", actor), read("references", actor), actor);
        }
    }

    /** True when preparation status exists for this exact signed-in user. */
    boolean hasTarget(String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            // True whenever a failure mark or either stored record exists, even if that record is
            // expired or not ready.
            if (actor == null || actor.isEmpty() || !actor.equals(api.authenticatedActor())) {
                return false;
            }
            if (memoryFailure.containsKey(actor)) {
                return true;
            }
            for (String kind : new String[]{"download", "references"}) {
                String key = key(kind, actor);
                // The key is checked both as written and with an "enc_" prefix, since the raw file
                // can hold the entry under either name.
                if (stored.contains("enc_" + key) || stored.contains(key)) {
                    return true;
                }
            }
            return false;
        }
    }
}
