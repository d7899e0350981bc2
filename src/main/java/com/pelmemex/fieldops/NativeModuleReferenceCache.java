/*
 * Keeps a validated project reference payload in preferences, keyed by actor and path, wrapped in
 * an envelope that records the actor, the path and the save time. save, read and invalidate each
 * hold ApiClient.SESSION_LOCK and first require OfflineReferencePolicy.sameActor to accept the
 * caller's actor. When it does not, save throws, read returns null and invalidate does nothing.
 * save and read both run NativeModuleReferencePolicy.validate against the stored bootstrap. read
 * tags what it returns with an _offlineReference object, and addNotice looks for that tag before
 * showing a notice.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;

import org.json.JSONObject;

/** Stores the exact project catalog a signed-in user downloaded for later offline work. */
final class NativeModuleReferenceCache {
    private final SecurePrefs preferences;
    private final NativeStore store;
    private final ApiClient api;

    NativeModuleReferenceCache(Context context) {
        preferences = new SecurePrefs(context, "clearcurrent_native");
        store = new NativeStore(context);
        api = new ApiClient(context);
    }

    /**
     * project is called only for its checks, and its result is discarded: it throws
     * IllegalArgumentException for any path outside the allowed catalogs, so no key is built for
     * them.
     */
    private String key(String path, String actor) {
        NativeModuleReferencePolicy.project(path);
        return OfflineReferencePolicy.cacheKey("module_reference_v1", actor, path);
    }

    void save(String path, JSONObject payload, String actor) {
        // Holding the same lock as read and invalidate serialises these three methods with each
        // other and with any other code that locks SESSION_LOCK.
        synchronized (ApiClient.SESSION_LOCK) {
            if (!OfflineReferencePolicy.sameActor(actor, api.authenticatedActor(), store.downloadActor(), api.hasSession())) {
                throw new IllegalStateException("The account changed before its reference data arrived");
            }
            // A validation failure propagates as IllegalArgumentException before anything is
            // written. Only JSON or storage failures below are wrapped in IllegalStateException.
            NativeModuleReferencePolicy.validate(path, payload, store.readBootstrap(), actor);
            try {
                JSONObject envelope = new JSONObject().put("actor", actor).put("path", path)
                        .put("savedAt", Instant.now().toString()).put("payload", payload);
                // The envelope repeats the actor and path so that read can reject stored content
                // that does not match the request, even when the key matched.
                preferences.putStringDurable(key(path, actor), envelope.toString());
            } catch (Exception error) {
                throw new IllegalStateException("Unable to retain offline project references", error);
            }
        }
    }

    JSONObject read(String path, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            if (!OfflineReferencePolicy.sameActor(actor, api.authenticatedActor(), store.downloadActor(), api.hasSession())) return null;
            try {
                String value = preferences.getString(key(path, actor), "");
                if (value.isEmpty()) return null;
                JSONObject envelope = new JSONObject(value);
                // Any mismatch between the envelope and the request is treated as a miss and
                // returns null.
                if (!actor.equals(envelope.optString("actor")) || !path.equals(envelope.optString("path"))) return null;
                JSONObject payload = envelope.getJSONObject("payload");
                // Validation runs again against the current bootstrap, so a project dropped from
                // the account since saving makes read return null through the catch.
                NativeModuleReferencePolicy.validate(path, payload, store.readBootstrap(), actor);
                // The marker goes only on the object parsed here; the stored string keeps the bare
                // payload.
                payload.put("_offlineReference", new JSONObject().put("savedAt", envelope.getString("savedAt")));
                return payload;
            } catch (Exception invalid) {
                return null;
            }
        }
    }

    void invalidate(String path, String actor) {
        synchronized (ApiClient.SESSION_LOCK) {
            // When the actor check fails, the stored entry is left in place.
            if (!OfflineReferencePolicy.sameActor(actor, api.authenticatedActor(), store.downloadActor(), api.hasSession())) return;
            preferences.remove(key(path, actor));
        }
    }

    static void addNotice(LinearLayout content, JSONObject payload) {
        // Only payloads carrying the _offlineReference object, as added by read, get the notice.
        if (payload == null || payload.optJSONObject("_offlineReference") == null) return;
        TextView notice = new TextView(content.getContext());
        notice.setText("Saved project data \u00b7 updates automatically when connected.");
        notice.setTextSize(14);
        notice.setTextColor(Color.rgb(49, 61, 67));
        notice.setPadding(0, 12, 0, 12);
        content.addView(notice);
    }
}
