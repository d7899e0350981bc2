package com.pelmemex.fieldops;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

/** The gas-detector record carried on a tool-check gate. */
final class GasDetectorPolicy {
    static String templateVersion(JSONObject gate) {
        JSONObject template = gate == null ? null : gate.optJSONObject("template");
        return template == null ? "" : template.optString("versionId", "");
    }

    /** gasDetector.checkedAt, or null when there is no record or its time does not parse. */
    static Instant recordedAt(JSONObject gate) {
        try {
            return Instant.parse(gate.getJSONObject("gasDetector").getString("checkedAt"));
        } catch (Exception unavailable) {
            return null;
        }
    }

    /**
     * A GAS check still queued for the gate's scope and shift window shows as a PENDING gas record
     * on a copy of the gate; the kit state is left as it is, so nothing is unlocked by it.
     */
    static JSONObject pendingGate(JSONObject authorityRead, JSONArray queue) {
        JSONObject context = authorityRead == null ? null : authorityRead.optJSONObject("context");
        for (int i = 0; context != null && queue != null && i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            JSONObject body = item == null ? null : item.optJSONObject("body");
            if (body == null || !"/api/mobile/native/tool-check".equals(item.optString("path"))
                    || !"GAS".equals(body.optString("mode")) || !ToolCheckPolicy.sameScope(context, body)
                    || !ToolCheckPolicy.sameWindow(context, body)) continue;
            try {
                return new JSONObject(authorityRead.toString())
                        .put("gasDetector", new JSONObject().put("required", true).put("state", "PENDING"));
            } catch (Exception unchanged) {
                return authorityRead;
            }
        }
        return authorityRead;
    }
}
