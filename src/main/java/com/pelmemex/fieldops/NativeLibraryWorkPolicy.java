/*
 * Picks the library work packages that apply to one work line. A package must have an id and a
 * template, belong to the line's project and not be read-only; it is then matched to the line by
 * template id, or by code when either side lacks an id. A missing line, library, project id or
 * package list yields an empty array.
 */
package com.pelmemex.fieldops;

import org.json.JSONArray;
import org.json.JSONObject;

/** Select every server-issued library package for one exact work template. */
final class NativeLibraryWorkPolicy {
    /** Project identity and a package template are mandatory before matching. */
    static JSONArray matching(JSONObject line, JSONObject library) {
        // Malformed entries and packages from other projects are skipped instead of failing the
        // whole selection.
        JSONArray matches = new JSONArray();
        if (line == null || library == null) return matches;
        String projectId = ReportingPolicy.text(line.optJSONObject("project"), "id");
        JSONArray packages = library.optJSONArray("workPackages");
        if (projectId.isEmpty() || packages == null) return matches;
        for (int index = 0; index < packages.length(); index += 1) {
            JSONObject packageRow = packages.optJSONObject(index);
            JSONObject template =
                packageRow == null
                    ? null
                    : packageRow.optJSONObject("template");
            if (
                packageRow == null ||
                    template == null ||
                    packageRow.optString("id").isEmpty() ||
                    !projectId.equals(packageRow.optString("projectId")) ||
                    NativeWorkListPolicy.readOnly(packageRow)
            ) {
                continue;
            }
            /*
             * The template id decides when both sides carry one; otherwise the
             * template code is the fallback key.
             */
            boolean packageMatch = !line.optString("id").isEmpty() &&
                line.optString("id").equals(template.optString("id"));
            boolean templateMatch = false;
            // Example: line id t1 against template id t2 is no match, and the code is not
            // consulted. An empty line id with the code C7 on both sides matches.
            if (
                !packageMatch &&
                    (
                        line.optString("id").isEmpty() ||
                            template.optString("id").isEmpty()
                    )
            ) {
                String code = line.optString("code");
                templateMatch = !code.isEmpty() && code.equals(template.optString("code"));
            }
            if (packageMatch || templateMatch) matches.put(packageRow);
        }
        return matches;
    }
}
