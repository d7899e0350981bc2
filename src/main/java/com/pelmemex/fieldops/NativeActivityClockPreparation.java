/*
 * Fills the clock cache for every executable work package in a downloaded bootstrap and returns
 * how many are unavailable. Work is grouped by project in bootstrap order. Still-valid cached
 * entries are counted without a fetch. The rest are fetched in batches of at most MAX_BATCH, each
 * saved with the generation read just before its request.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

final class NativeActivityClockPreparation {
  static int prepare(Context context, JSONObject bootstrap, String actor) throws Exception {
    // A bootstrap that is still downloading is skipped and reports no unavailable work.
    if (bootstrap.optJSONObject("downloadProgress") != null) return 0;
    var api = new ApiClient(context);
    var cache = new NativeActivityClockCache(context);
    var work = bootstrap.getJSONArray("workPackages");
    var byProject = new LinkedHashMap<String, List<String>>();
    for (var i = 0; i < work.length(); i += 1) {
      var item = work.getJSONObject(i);
      if (NativeActivityClockPolicy.executable(item)) {
        byProject.computeIfAbsent(item.getString("projectId"), key -> new ArrayList<>())
          .add(item.getString("id"));
      }
    }
    var unavailable = 0;
    for (var project : byProject.entrySet()) {
      var missing = new ArrayList<String>();
      var cached = cache.preparedEntries(bootstrap, actor, project.getKey(), project.getValue());
      for (var id : project.getValue()) {
        var item = cached.optJSONObject(id);
        if (item == null) missing.add(id);
        else if ("UNAVAILABLE".equals(item.optString("availability"))) unavailable += 1;
      }
      // Example: 70 missing ids are fetched as batches of 32, 32 and 6.
      for (var offset = 0; offset < missing.size();
          offset += NativeActivityClockPolicy.MAX_BATCH) {
        // The account is checked again before each request, since it can change between batches.
        if (!actor.equals(api.authenticatedActor())) {
          throw new IllegalStateException("The clock preparation account changed");
        }
        var batch = new ArrayList<>(missing.subList(offset,
          Math.min(missing.size(), offset + NativeActivityClockPolicy.MAX_BATCH)));
        var read = "/api/mobile/native/activity-clocks?projectId="
          + Uri.encode(project.getKey()) + "&workPackageIds="
          + Uri.encode(String.join(",", batch));
        var generation = cache.generation(actor, project.getKey());
        unavailable += cache.save(api.getOwnedJson(read, actor, 20000),
          bootstrap, actor, project.getKey(), batch, generation);
      }
    }
    return unavailable;
  }

  private NativeActivityClockPreparation() {}
}
