/*
 * Two checks gate signing: whether the offline queue still holds a command tied to a report, and
 * whether the displayed and freshly fetched report copies share the same positive server version.
 */
package com.pelmemex.fieldops;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeExecutionSignoffPolicy {
  static boolean pending(JSONArray queue, String reportId) {
    if (queue == null) return false;
    for (int index = 0; index < queue.length(); index += 1) {
      JSONObject command = queue.optJSONObject(index);
      if (command == null) continue;
      JSONObject body = command.optJSONObject("body");
      String path = command.optString("path");
      // A command matches on workPackageId at the top level or in its body, or on a path under the
      // report's task-report or work-package prefix. The trailing slash keeps report 12 from
      // matching paths for report 123.
      if (reportId.equals(command.optString("workPackageId"))
          || (body != null && reportId.equals(body.optString("workPackageId")))
          || path.startsWith("/api/task-reports/" + reportId + "/")
          || path.startsWith("/api/work-packages/" + reportId + "/")) {
        return true;
      }
    }
    return false;
  }

  static int sourceVersion(JSONObject displayed, JSONObject fresh) {
    int saved = displayed == null ? 0 : displayed.optInt("serverVersion");
    int current = fresh == null ? 0 : fresh.optInt("serverVersion");
    // Example: saved 4 and current 4 returns 4. A missing version reads as 0 and throws, as does
    // saved 4 with current 5.
    if (saved < 1 || current != saved) {
      throw new IllegalStateException("The saved report changed. Refresh assigned work and check it before signing.");
    }
    return saved;
  }
}
