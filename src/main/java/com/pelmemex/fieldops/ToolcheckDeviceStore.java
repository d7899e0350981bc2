/*
 * Keeps the device's Toolcheck state as one JSON document in SecurePrefs under "state": the office
 * token, bootstrap, per-team catalogs, drafts keyed by scope, the unsent queue, receipts and a
 * status line. Mutators take LOCK, and all but connect check the token with require; each reads a
 * private copy through read, edits it and saves it with write, which also refreshes a process-wide
 * parsed snapshot. Getters read that snapshot through view and return copies of objects and
 * arrays, so the cached document is never edited. The snapshot is reloaded only when the revision
 * reported for "state" differs from the cached one, and loading or saving throws on the main
 * thread.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.os.Looper;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToolcheckDeviceStore {
  // Serializes reads and writes of the protected state document in this process.
  static final Object LOCK = new Object();
  /**
   * Parsed state cached per package name and shared by every instance, so a store created for each
   * sync run reuses the last load; warmUp and write replace entries whole.
   */
  private static final ConcurrentHashMap<String, Snapshot> snapshots =
      new ConcurrentHashMap<>();
  private final String identity;
  private final SecurePrefs prefs;

  /**
   * Both the cache key and the preferences use the application context, so an activity and the
   * worker share one cache entry.
   */
  ToolcheckDeviceStore(Context context) {
    identity = context.getApplicationContext().getPackageName();
    prefs = new SecurePrefs(context.getApplicationContext(), "clearcurrent_toolcheck_device_v1");
  }

  /**
   * Compares against the main looper; a thread without a looper gets null from myLooper and
   * passes.
   */
  private static void backgroundOnly() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalStateException("Protected Toolcheck storage must run away from the screen thread.");
    }
  }

  /**
   * Skips the load when the cached revision matches. A missing value gives an empty object; a read
   * or parse failure throws NativePersistenceException and leaves any earlier snapshot in place,
   * so a bad read never shows up as empty state.
   */
  void warmUp() {
    backgroundOnly();
    synchronized (LOCK) {
      var currentRevision = prefs.protectedRevision("state");
      var cached = snapshots.get(identity);
      if (cached != null
          && Objects.equals(cached.revision, currentRevision)) {
        return;
      }

      try {
        var raw = prefs.readRequired("state");
        var state = raw == null ? new JSONObject() : new JSONObject(raw);
        snapshots.put(
            identity, new Snapshot(prefs.protectedRevision("state"), state));
      } catch (Exception error) {
        // Never replace unverified retained work with an empty snapshot.
        throw new NativePersistenceException(
            "Protected Toolcheck data is temporarily unavailable. Nothing was reset.",
            error);
      }
    }
  }

  /**
   * Returns the cached object itself, not a copy, so callers here must only read it. With no
   * snapshot it loads one first, which throws on the main thread.
   */
  private JSONObject view() {
    var current = snapshots.get(identity);
    if (current == null) {
      warmUp();
      current = snapshots.get(identity);
    }
    return current.state;
  }

  /**
   * Working copy for a mutator: refreshes the cache if the stored revision moved, then deep-copies
   * so edits touch nothing shared until write.
   */
  private JSONObject read() {
    backgroundOnly();
    warmUp();
    return copy(view());
  }

  /**
   * Persists first, then caches a fresh parse of the same string, so the cache matches what was
   * stored and is not tied to the caller's object; if putStringDurable throws, the cache keeps the
   * previous state.
   */
  private void write(JSONObject state) {
    backgroundOnly();
    var serialized = state.toString();
    prefs.putStringDurable("state", serialized);
    try {
      snapshots.put(
          identity, new Snapshot(prefs.protectedRevision("state"), new JSONObject(serialized)));
    } catch (Exception error) {
      throw new NativePersistenceException(
          "The saved Toolcheck snapshot could not be opened.", error);
    }
  }

  /**
   * Creates and attaches an empty object when the key is missing or not an object, so edits
   * through the result land in state.
   */
  private JSONObject objectAt(JSONObject state, String key) throws Exception {
    var value = state.optJSONObject(key);
    if (value == null) {
      value = new JSONObject();
      state.put(key, value);
    }
    return value;
  }

  /**
   * Same as objectAt, for arrays.
   */
  private JSONArray arrayAt(JSONObject state, String key) throws Exception {
    var value = state.optJSONArray(key);
    if (value == null) {
      value = new JSONArray();
      state.put(key, value);
    }
    return value;
  }

  /**
   * Empty string when no office is connected; connected() relies on that.
   */
  String token() { return view().optString("token"); }

  boolean connected() { return !token().isEmpty(); }

  JSONObject bootstrap() {
    var value = view().optJSONObject("bootstrap");
    return value == null ? null : copy(value);
  }

  JSONObject catalog(String teamId) {
    var catalogs = view().optJSONObject("catalogs");
    var value = catalogs == null ? null : catalogs.optJSONObject(teamId);
    return value == null ? null : copy(value);
  }

  /**
   * One draft is kept per scope that ToolcheckDevicePolicy derives from the catalog.
   */
  JSONObject draft(JSONObject catalog) {
    var drafts = view().optJSONObject("drafts");
    var value =
        drafts == null ? null : drafts.optJSONObject(ToolcheckDevicePolicy.scope(catalog));
    return value == null ? null : copy(value);
  }

  JSONArray drafts() {
    var source = view().optJSONObject("drafts");
    var result = new JSONArray();
    if (source == null) return result;
    var keys = source.keys();
    while (keys.hasNext()) {
      var draft = source.optJSONObject(keys.next());
      // Only drafts that are not yet queued and carry their catalog snapshot.
      if (draft != null
          && draft.optString("pendingKey").isEmpty()
          && draft.optJSONObject("catalogSnapshot") != null) {
        result.put(copy(draft));
      }
    }
    return result;
  }

  /**
   * Copies the queue through a text round trip; run iterates this copy, so entries changed during
   * delivery do not shift its indexes.
   */
  JSONArray pending() {
    var source = view().optJSONArray("queue");
    try {
      return source == null ? new JSONArray() : new JSONArray(source.toString());
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  JSONArray receipts() {
    var source = view().optJSONArray("receipts");
    try {
      return source == null ? new JSONArray() : new JSONArray(source.toString());
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  String status() { return view().optString("status"); }

  boolean blocked() { return view().optBoolean("connectionBlocked"); }

  /**
   * Validates the bootstrap before locking. The same token keeps catalogs, drafts and queue; a
   * different one wipes all state, but only when the old connection has no queued checks or
   * drafts. On first connect the stored token is empty, so state starts fresh.
   */
  void connect(String token, JSONObject bootstrap) throws Exception {
    ToolcheckDevicePolicy.bootstrap(bootstrap, token);
    synchronized (LOCK) {
      var state = read();
      var current = state.optString("token");
      if (!current.isEmpty()
          && !current.equals(token)
          && (arrayAt(state, "queue").length() > 0
              || objectAt(state, "drafts").length() > 0)) {
        throw new IllegalStateException(
            "Unsent checks belong to the existing office connection. Keep that connection until the office resolves them.");
      }
      if (!current.equals(token)) {
        // A different office token starts from an empty state.
        state = new JSONObject();
        state.put("token", ToolcheckDevicePolicy.token(token));
      }
      state.put("bootstrap", bootstrap)
          .put("connectionBlocked", false)
          .put("status", "Connected. Published checklists are preparing.");
      write(state);
    }
  }

  /**
   * Token-bound mutators call this inside LOCK, so work started under an old token cannot write
   * into a newer connection's state; a null or empty token always fails.
   */
  void require(String token) {
    if (token == null || token.isEmpty() || !token.equals(view().optString("token"))) {
      throw new IllegalStateException(
          "The office connection changed. The original checks remain retained.");
    }
  }

  /**
   * Drops cached catalogs for teams the new bootstrap no longer allows, then clears
   * connectionBlocked.
   */
  void saveBootstrap(String token, JSONObject bootstrap) throws Exception {
    ToolcheckDevicePolicy.bootstrap(bootstrap, token);
    synchronized (LOCK) {
      require(token);
      var state = read();
      var catalogs = objectAt(state, "catalogs");
      // names() is null for an empty object; removing keys while looping is fine because names is
      // a separate array.
      var names = catalogs.names();
      if (names != null) {
        for (var index = 0; index < names.length(); index += 1) {
          var teamId = names.getString(index);
          if (!ToolcheckDevicePolicy.team(bootstrap, teamId)) catalogs.remove(teamId);
        }
      }
      state.put("bootstrap", bootstrap).put("connectionBlocked", false);
      write(state);
    }
  }

  /**
   * The catalog is validated against the stored bootstrap for this team before it replaces any
   * earlier one.
   */
  void saveCatalog(String token, String teamId, JSONObject catalog) throws Exception {
    synchronized (LOCK) {
      require(token);
      var state = read();
      ToolcheckDevicePolicy.catalog(catalog, state.optJSONObject("bootstrap"), teamId);
      objectAt(state, "catalogs").put(teamId, catalog);
      write(state);
    }
  }

  void invalidateCatalog(String token, String teamId) throws Exception {
    synchronized (LOCK) {
      require(token);
      var state = read();
      objectAt(state, "catalogs").remove(teamId);
      write(state);
    }
  }

  /**
   * Stores a copy of the draft plus the catalog under the catalog's scope, replacing any earlier
   * draft there. It returns without writing when the draft's idempotency key already appears in
   * the queue or receipts.
   */
  void saveDraft(String token, JSONObject catalog, JSONObject draft) throws Exception {
    synchronized (LOCK) {
      require(token);
      var state = read();
      var key = draft.optString("idempotencyKey");
      for (var collection : new String[] {"queue", "receipts"}) {
        var items = state.optJSONArray(collection);
        if (items == null) continue;
        for (var index = 0; index < items.length(); index += 1) {
          var item = items.optJSONObject(index);
          var body = item == null ? null : item.optJSONObject("body");
          // A late editor retry cannot resurrect work that is already pending
          // or already acknowledged by the server under that idempotency key.
          if (body != null && key.equals(body.optString("idempotencyKey"))) return;
        }
      }
      // Validate the catalog against the current bootstrap.
      ToolcheckDevicePolicy.catalog(
          catalog, state.optJSONObject("bootstrap"), catalog.getString("teamId"));
      // Keep a copy of the catalog the draft was made against.
      var stored = copy(draft);
      stored.put("catalogSnapshot", copy(catalog));
      objectAt(state, "drafts").put(ToolcheckDevicePolicy.scope(catalog), stored);
      write(state);
    }
  }

  /**
   * Checks, in order, body against catalog, token, connection not blocked and device expiry still
   * ahead, catalog against bootstrap, duplicate key, then the cap. A repeated key returns the
   * existing entry without a write.
   */
  JSONObject enqueue(String token, JSONObject catalog, JSONObject body,
      String teamName) throws Exception {
    ToolcheckDevicePolicy.submission(body, catalog);
    synchronized (LOCK) {
      require(token);
      var state = read();
      var bootstrap = state.optJSONObject("bootstrap");
      // isBefore is false when now equals expiresAt, so the device counts as expired at that
      // instant; a malformed timestamp throws from Instant.parse.
      if (state.optBoolean("connectionBlocked")
          || bootstrap == null
          || !Instant.now().isBefore(
              Instant.parse(bootstrap.getJSONObject("device").getString("expiresAt")))) {
        throw new IllegalStateException(
            "The office connection has expired or was revoked. Saved checks remain on this device.");
      }
      ToolcheckDevicePolicy.catalog(catalog, bootstrap, catalog.getString("teamId"));
      var queue = arrayAt(state, "queue");
      // Return the existing entry when this idempotency key is already queued.
      for (var index = 0; index < queue.length(); index += 1) {
        if (body.getString("idempotencyKey").equals(
            queue.getJSONObject(index).getJSONObject("body")
                .optString("idempotencyKey"))) {
          return copy(queue.getJSONObject(index));
        }
      }
      // Cap the number of unsent checks kept on the device.
      if (queue.length() >= 500) {
        throw new IllegalStateException(
            "The device has 500 unsent checks. Connect and sync before adding more; nothing was removed.");
      }
      var entry = new JSONObject().put("localId", UUID.randomUUID().toString())
          .put("deviceId", ToolcheckDevicePolicy.deviceId(token))
          .put("scope", ToolcheckDevicePolicy.scope(catalog))
          .put("teamName", teamName).put("toolkitLabel", catalog.getString("toolkitLabel"))
          .put("body", body).put("catalog", catalog)
          .put("state", "WAITING")
          .put("message", "Waiting for the server to confirm receipt.");
      queue.put(entry);
      var draftParent = objectAt(state, "drafts");
      var draft = draftParent.optJSONObject(ToolcheckDevicePolicy.scope(catalog));
      // The mark hides the draft from drafts() and lets acknowledge delete it once this key is
      // received.
      if (draft != null) draft.put("pendingKey", body.getString("idempotencyKey"));
      state.put("status", "Check saved. It will send automatically when connected.");
      write(state);
      return copy(entry);
    }
  }

  /**
   * Moves the entry with this localId into receipts as RECEIVED. An unknown localId, such as a
   * second acknowledgement of the same entry, returns without writing.
   */
  void acknowledge(String token, String localId, JSONObject receipt) throws Exception {
    ToolcheckDevicePolicy.receipt(receipt);
    synchronized (LOCK) {
      require(token);
      var state = read();
      var queue = arrayAt(state, "queue");
      var remaining = new JSONArray();
      JSONObject sent = null;
      for (var index = 0; index < queue.length(); index += 1) {
        var item = queue.getJSONObject(index);
        if (localId.equals(item.optString("localId"))) sent = item;
        else remaining.put(item);
      }
      if (sent == null) return;
      var completed = copy(sent);
      completed.put("receipt", receipt).put("state", "RECEIVED");
      arrayAt(state, "receipts").put(completed);
      var drafts = objectAt(state, "drafts");
      var draft = drafts.optJSONObject(sent.getString("scope"));
      // The draft is removed only if it still carries this key; a draft saved again without this
      // pendingKey survives.
      if (draft != null
          && sent.getJSONObject("body").optString("idempotencyKey")
              .equals(draft.optString("pendingKey")))
        drafts.remove(sent.getString("scope"));
      state.put("queue", remaining)
          .put("status", "Received by the office. Receipt is not approval.");
      write(state);
    }
  }

  /**
   * Retryable statuses put the entry back to WAITING for the next run; others mark it
   * NEEDS_REVIEW, which run skips. A 401 or 403 also sets connectionBlocked, so enqueue refuses
   * new checks. The status line changes even when no entry matches.
   */
  void failed(String token, String localId, int status, String message) throws Exception {
    synchronized (LOCK) {
      require(token);
      var state = read();
      var queue = arrayAt(state, "queue");
      for (var index = 0; index < queue.length(); index += 1) {
        var item = queue.getJSONObject(index);
        if (localId.equals(item.optString("localId")))
          item.put("state", NativeSyncPolicy.retryableStatus(status)
                  ? "WAITING"
                  : "NEEDS_REVIEW")
              .put("message", message);
      }
      if (status == 401 || status == 403) state.put("connectionBlocked", true);
      state.put("status", message);
      write(state);
    }
  }

  /**
   * In this class only connect and saveBootstrap clear the flag set here.
   */
  void block(String token, String message) throws Exception {
    synchronized (LOCK) {
      require(token);
      var state = read();
      state.put("connectionBlocked", true).put("status", message);
      write(state);
    }
  }

  void status(String token, String message) throws Exception {
    synchronized (LOCK) {
      require(token);
      var state = read();
      state.put("status", message);
      write(state);
    }
  }

  /**
   * Deep copy by serializing and reparsing; the checked parse exception is wrapped as
   * IllegalStateException so callers need not declare it.
   */
  private static JSONObject copy(JSONObject value) {
    try {
      return new JSONObject(value.toString());
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Pairs the parsed document with the revision it was read at, which warmUp compares with the
   * stored revision.
   */
  private static final class Snapshot {
    final String revision;
    final JSONObject state;

    Snapshot(String revision, JSONObject state) {
      this.revision = revision;
      this.state = state;
    }
  }
}
