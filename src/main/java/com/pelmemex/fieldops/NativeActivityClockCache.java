/*
 * Keeps a durable ledger of confirmed activity clock entries in SecurePrefs, one per account and
 * project, keyed by work package id. Every non-private method takes ApiClient.SESSION_LOCK and
 * first uses ownedBootstrap to confirm that the actor is still the authenticated and downloading
 * account. The ledger's generation counter orders writes. A caller reads generation before a
 * network fetch and passes it to save, so an entry written in between by observe survives an older
 * read unless that read brings a newer version. read, prepared and preparedEntries return copies
 * of stored entries only while the stored permission fingerprint and bindings still agree with the
 * current bootstrap.
 */
package com.pelmemex.fieldops;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeActivityClockCache {
  private final ApiClient api;
  private final NativeStore store;
  private final SecurePrefs preferences;
  /**
   * Builds a permission fingerprint from account type, tenant role, roles and canonicalised
   * capabilities, with missing capabilities treated as empty. Records store this string, so any
   * change in role or capability makes older entries unusable.
   */
  private String permissions(JSONObject bootstrap) throws Exception {
    var user = bootstrap.getJSONObject("user");
    var capabilities = bootstrap.optJSONObject("capabilities");
    return new JSONArray().put(user.opt("accountType")).put(user.opt("tenantRole"))
      .put(user.opt("roles")).put(BootstrapCatalogPolicy.canonical(
        capabilities == null ? new JSONObject() : capabilities)).toString();
  }
  private String key(String actor, String project) {
    return OfflineReferencePolicy.cacheKey("activity_clocks", actor, project);
  }
  /**
   * Throws unless actor is non-empty and equals both the authenticated actor and the actor that
   * downloaded the stored bootstrap. The stored user must also have that id and a non-empty
   * tenant.
   */
  private JSONObject ownedBootstrap(String actor) throws Exception {
    if (actor.isEmpty() || !actor.equals(api.authenticatedActor())
      || !actor.equals(store.downloadActor())) {
      throw new IllegalStateException("The clock preparation account changed");
    }
    var bootstrap = store.readBootstrap();
    var user = bootstrap == null ? null : bootstrap.optJSONObject("user");
    if (user == null || !actor.equals(user.optString("id"))
      || user.optString("tenantId").isEmpty()) {
      throw new IllegalStateException("The clock preparation owner is unavailable");
    }
    return bootstrap;
  }
  /**
   * Starts an empty ledger at generation 0 when none is stored; it is not written until a caller
   * persists it. A stored ledger is rejected when its actor, tenant or project differ, or its
   * generation is missing or negative. It is also rejected when any entry's generation exceeds the
   * ledger's, since save and observe rely on that ordering.
   */
  private JSONObject ledger(String actor, String tenant, String project) throws Exception {
    var existing = preferences.readRequired(key(actor, project));
    if (existing == null) {
      return new JSONObject().put("actor", actor).put("tenant", tenant)
        .put("project", project).put("generation", 0L).put("entries", new JSONObject());
    }
    var value = new JSONObject(existing);
    if (!actor.equals(value.getString("actor")) || !tenant.equals(value.getString("tenant"))
      || !project.equals(value.getString("project"))
      || !(value.opt("generation") instanceof Number)
      || value.getLong("generation") < 0) {
      throw new IllegalStateException("The protected clock ledger is unavailable for this account");
    }
    var entries = value.getJSONObject("entries");
    for (var iterator = entries.keys(); iterator.hasNext();) {
      var record = entries.getJSONObject(iterator.next());
      if (!(record.opt("generation") instanceof Number) || record.getLong("generation") < 0
        || record.getLong("generation") > value.getLong("generation")) {
        throw new IllegalStateException("The protected clock observation order is unavailable");
      }
    }
    return value;
  }
  /**
   * Raises the generation in memory only, so the caller must persist the ledger. Stopping at
   * Long.MAX_VALUE keeps the counter from wrapping negative, which ledger would then reject.
   */
  private long advance(JSONObject ledger) throws Exception {
    var current = ledger.getLong("generation");
    if (current == Long.MAX_VALUE) throw new IllegalStateException("The clock observation order is exhausted");
    ledger.put("generation", current + 1);
    return current + 1;
  }
  /**
   * Reads the generation without changing it; preparation passes this value to save as the
   * observation order.
   */
  long generation(String actor, String project) throws Exception {
    synchronized (ApiClient.SESSION_LOCK) {
      var bootstrap = ownedBootstrap(actor);
      if (ReportingPolicy.byId(bootstrap.optJSONArray("projects"), project) == null) {
        throw new IllegalStateException("Clock project is not downloaded");
      }
      return ledger(actor, bootstrap.getJSONObject("user").getString("tenantId"), project)
        .getLong("generation");
    }
  }

  private JSONObject record(JSONObject work, JSONObject entry, long generation,
      String permissions) throws Exception {
    return new JSONObject()
      .put("binding", NativeActivityClockPolicy.binding(work))
      .put("physicalBinding", NativeActivityClockPolicy.physicalBinding(work))
      .put("workVersion", work.getInt("serverVersion"))
      .put("permission", permissions)
      .put("generation", generation)
      .put("entry", new JSONObject(entry.toString()));
  }
  /**
   * Reports the version a record stands for: the snapshot's serverVersion when the entry has a
   * snapshot, otherwise workVersion. A missing record gives 0, so it never outranks incoming data.
   */
  private int version(JSONObject cached) {
    var snapshot = cached == null ? null : cached.optJSONObject("entry");
    snapshot = snapshot == null ? null : snapshot.optJSONObject("snapshot");
    return snapshot == null ? cached == null ? 0 : cached.optInt("workVersion")
      : snapshot.optInt("serverVersion");
  }

  /**
   * Merges a validated batch into the ledger and returns how many of its work packages are
   * unavailable. The bootstrap argument is the one the batch was requested for. Its tenant,
   * permissions and each work binding must still match the stored bootstrap, or the call throws
   * before writing.
   */
  int save(JSONObject batch, JSONObject bootstrap, String actor, String project,
      List<String> ids, long observationOrder) throws Exception {
    synchronized (ApiClient.SESSION_LOCK) {
      var current = ownedBootstrap(actor);
      var entries = NativeActivityClockPolicy.validate(
        batch, bootstrap, actor, project, ids);
      var tenant = current.getJSONObject("user").getString("tenantId");
      if (!tenant.equals(bootstrap.getJSONObject("user").getString("tenantId"))
        || !permissions(current).equals(permissions(bootstrap))) {
        throw new IllegalStateException("The clock preparation tenant or permissions changed");
      }
      var permissions = permissions(current);
      var value = ledger(actor, tenant, project);
      // An order above the ledger generation cannot have come from generation on this ledger.
      if (observationOrder < 0 || observationOrder > value.getLong("generation")) {
        throw new IllegalStateException("The clock read order changed");
      }
      var existing = value.getJSONObject("entries");
      var generation = advance(value);
      var refreshNeeded = false;
      var unavailable = 0;
      for (var i = 0; i < entries.length(); i += 1) {
        var entry = entries.getJSONObject(i);
        var id = entry.getString("workPackageId");
        var work = ReportingPolicy.byId(current.optJSONArray("workPackages"), id);
        var source = NativeActivityClockPolicy.binding(ReportingPolicy.byId(
          bootstrap.optJSONArray("workPackages"), id));
        if (!source.equals(NativeActivityClockPolicy.binding(work))) {
          throw new IllegalStateException("The downloaded work changed during clock preparation");
        }
        var cached = existing.optJSONObject(id);
        var serverVersion = entry.optJSONObject("snapshot") == null
          ? work.optInt("serverVersion") : entry.getJSONObject("snapshot").getInt("serverVersion");
        // Example: a cached entry at generation 5 is kept against observation order 4 when both
        // are version 3, because it was written after the read began. If the fetched snapshot were
        // version 4, it would replace the cached entry.
        if (cached != null && permissions.equals(cached.optString("permission"))
          && NativeActivityClockPolicy.physicalBinding(work).equals(
            cached.optString("physicalBinding")) && NativeActivityClockPolicy
          .retainLaterObservation(cached.getLong("generation"), observationOrder,
            version(cached), serverVersion)) {
          // A retained entry still counts toward unavailable. If it was stored under a different
          // binding than the current work, such as a newer version adopted by observe, a refresh
          // is flagged instead.
          if ("UNAVAILABLE".equals(cached.getJSONObject("entry").optString("availability"))) {
            unavailable += 1;
          } else if (!NativeActivityClockPolicy.binding(work).equals(
            cached.optString("binding"))) {
            refreshNeeded = true;
          }
          continue;
        }
        if ("UNAVAILABLE".equals(entry.optString("availability"))) unavailable += 1;
        existing.put(id, record(work, entry, generation, permissions));
      }
      // Drops entries whose work package has left the stored bootstrap or moved to another
      // project.
      var stale = new ArrayList<String>();
      for (var iterator = existing.keys(); iterator.hasNext();) {
        var id = iterator.next();
        var work = ReportingPolicy.byId(current.optJSONArray("workPackages"), id);
        if (work == null || !project.equals(work.optString("projectId"))) stale.add(id);
      }
      for (var id : stale) existing.remove(id);
      // The ledger is saved before the refresh exception, so new and retained entries persist even
      // when the caller is told to refresh.
      preferences.putStringDurable(key(actor, project), value.toString());
      if (refreshNeeded) {
        throw new IllegalStateException("A newer confirmed clock needs refreshed assigned work");
      }
      return unavailable;
    }
  }
  /**
   * Returns true only when the snapshot was written. A null observationOrder skips both the range
   * check and the retention rule, so a matching snapshot always replaces the cached entry.
   */
  boolean observe(JSONObject work, JSONObject snapshot, String actor, Long observationOrder) throws Exception {
    synchronized (ApiClient.SESSION_LOCK) {
      var stored = store.readBootstrap();
      // If the same account is signed in and downloading but the stored bootstrap has no tenant
      // yet, the call returns false instead of letting ownedBootstrap throw.
      if (actor.equals(api.authenticatedActor()) && actor.equals(store.downloadActor())
        && ReportingPolicy.text(stored == null ? null : stored.optJSONObject("user"),
          "tenantId").isEmpty()) {
        return false;
      }
      var current = ownedBootstrap(actor);
      var currentWork = ReportingPolicy.byId(
        current.optJSONArray("workPackages"), work.optString("id"));
      if (!NativeActivityClockPolicy.binding(work).equals(
          NativeActivityClockPolicy.binding(currentWork))
        || !NativeActivityClockPolicy.observationMatches(work, snapshot, actor)) return false;
      var project = work.getString("projectId");
      var value = ledger(actor, current.getJSONObject("user").getString("tenantId"), project);
      var existing = value.getJSONObject("entries");
      var cached = existing.optJSONObject(work.optString("id"));
      if (observationOrder != null && (observationOrder < 0
        || observationOrder > value.getLong("generation"))) {
        throw new IllegalStateException("The clock read order changed");
      }
      if (observationOrder != null && cached != null
        && permissions(current).equals(cached.optString("permission"))
        && NativeActivityClockPolicy.physicalBinding(work).equals(
          cached.optString("physicalBinding"))
        && NativeActivityClockPolicy.retainLaterObservation(
          cached.getLong("generation"), observationOrder, version(cached),
          snapshot.getInt("serverVersion"))) return false;
      // The stored copy takes the snapshot's version. If that version is newer than the downloaded
      // work, read reports the 409 marker for the older work until the work is refreshed.
      var adopted = new JSONObject(work.toString())
        .put("serverVersion", snapshot.getInt("serverVersion"));
      var generation = advance(value);
      existing.put(work.getString("id"), record(adopted, new JSONObject()
        .put("workPackageId", work.getString("id")).put("availability", "AVAILABLE")
        .put("snapshot", new JSONObject(snapshot.toString())), generation, permissions(current)));
      preferences.putStringDurable(key(actor, project), value.toString());
      return true;
    }
  }
  /**
   * Returns copies of entries that can replace a fetch. Permission and bindings must match, and
   * the entry must be either AVAILABLE with a still-matching snapshot or UNAVAILABLE with status
   * 403 or 404. Ids absent from the result are the ones preparation fetches.
   */
  JSONObject preparedEntries(JSONObject bootstrap, String actor, String project,
      List<String> ids) throws Exception {
    synchronized (ApiClient.SESSION_LOCK) {
      var current = ownedBootstrap(actor);
      var tenant = current.getJSONObject("user").getString("tenantId");
      if (!tenant.equals(bootstrap.getJSONObject("user").getString("tenantId"))
        || !permissions(current).equals(permissions(bootstrap))) {
        throw new IllegalStateException("The clock reference tenant or permissions changed");
      }
      var existing = ledger(actor, tenant, project).getJSONObject("entries");
      var result = new JSONObject();
      for (var id : ids) {
        var work = ReportingPolicy.byId(bootstrap.optJSONArray("workPackages"), id);
        var currentWork = ReportingPolicy.byId(current.optJSONArray("workPackages"), id);
        var cached = existing.optJSONObject(id);
        if (cached == null || !permissions(current).equals(cached.optString("permission"))
          || !NativeActivityClockPolicy.binding(work).equals(
            NativeActivityClockPolicy.binding(currentWork))
          || !NativeActivityClockPolicy.binding(work).equals(cached.optString("binding"))) continue;
        var entry = cached.getJSONObject("entry");
        if ("AVAILABLE".equals(entry.optString("availability"))
          && NativeActivityClockPolicy.matches(work, entry.optJSONObject("snapshot"), actor)
          || "UNAVAILABLE".equals(entry.optString("availability"))
          && (entry.optInt("status") == 403 || entry.optInt("status") == 404)) {
          result.put(id, new JSONObject(entry.toString()));
        }
      }
      return result;
    }
  }
  /**
   * Narrows read to entries that are directly usable. The 409 marker becomes null, and the
   * record's permission and binding are checked again. Any exception also gives null.
   */
  JSONObject prepared(JSONObject work, String actor) {
    var cached = read(work, actor);
    if (cached == null || cached.optInt("status") == 409) return null;
    synchronized (ApiClient.SESSION_LOCK) {
      try {
        var current = ownedBootstrap(actor);
        var record = ledger(actor, current.getJSONObject("user").getString("tenantId"),
          work.getString("projectId")).getJSONObject("entries").optJSONObject(work.getString("id"));
        return record == null || !permissions(current).equals(record.optString("permission"))
          || !NativeActivityClockPolicy.binding(work).equals(record.optString("binding"))
          ? null : cached;
      } catch (Exception error) {
        return null;
      }
    }
  }
  /**
   * Returns null when nothing is usable, including a physical binding change or any exception.
   * When a record exists but its permission, binding or snapshot no longer agree, it returns a
   * synthetic UNAVAILABLE entry with status 409. Otherwise it returns a copy of the stored entry.
   */
  JSONObject read(JSONObject work, String actor) {
    synchronized (ApiClient.SESSION_LOCK) {
      try {
        var current = ownedBootstrap(actor);
        var currentWork = ReportingPolicy.byId(
          current.optJSONArray("workPackages"), work.optString("id"));
        if (!NativeActivityClockPolicy.binding(work).equals(
          NativeActivityClockPolicy.binding(currentWork))) return null;
        var existing = ledger(actor, current.getJSONObject("user").getString("tenantId"),
          work.optString("projectId")).getJSONObject("entries");
        var cached = existing.optJSONObject(work.optString("id"));
        if (cached == null) return null;
        var entry = cached.getJSONObject("entry");
        if (!NativeActivityClockPolicy.physicalBinding(work).equals(
          cached.optString("physicalBinding"))) return null;
        if (!permissions(current).equals(cached.optString("permission"))
          || !NativeActivityClockPolicy.binding(work).equals(cached.optString("binding"))) {
          return new JSONObject().put("availability", "UNAVAILABLE").put("status", 409);
        }
        if ("AVAILABLE".equals(entry.optString("availability"))) {
          if (!NativeActivityClockPolicy.matches(work, entry.optJSONObject("snapshot"), actor)) {
            return new JSONObject().put("availability", "UNAVAILABLE").put("status", 409);
          }
        } else if (!"UNAVAILABLE".equals(entry.optString("availability"))
          || entry.optInt("status") != 403 && entry.optInt("status") != 404) {
          return null;
        }
        return new JSONObject(entry.toString());
      } catch (Exception error) {
        return null;
      }
    }
  }

  /**
   * All accounts share this one preferences store and are kept apart by the per-actor, per-project
   * keys.
   */
  NativeActivityClockCache(Context context) {
    api = new ApiClient(context);
    store = new NativeStore(context);
    preferences = new SecurePrefs(
      context, "clearcurrent_native_clocks");
  }
}
