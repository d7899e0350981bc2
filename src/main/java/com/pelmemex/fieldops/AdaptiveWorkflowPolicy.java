package com.pelmemex.fieldops;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The field groups of each adaptive form and the order a profile may give them. */
final class AdaptiveWorkflowPolicy {
    /** The default order: the DPR screens' beginGroup keys and the tool check's missing targets. */
    static List<String> groups(String form) {
        if ("TEAM_DPR".equals(form)) return Arrays.asList("TEAM_CONTEXT", "TEAM_SCOPE", "TEAM_TIMING", "TEAM_HANDOVER", "TEAM_REVIEW");
        if ("VESSEL_DPR".equals(form)) return Arrays.asList("VESSEL_CONTEXT", "VESSEL_EVENTS", "VESSEL_TRANSFER", "VESSEL_NOTES", "VESSEL_REVIEW");
        if ("TOOL_CHECK".equals(form)) return Arrays.asList("TOOL_STATUS", "TOOL_QUANTITY", "TOOL_NA_REASON", "TOOL_CHECKED_BY", "TOOL_DECLARATION");
        return Collections.emptyList();
    }

    /** Every group of the form exactly once, and nothing else. */
    static boolean groupOrderValid(String form, JSONArray order) {
        List<String> groups = groups(form), keys = strings(order);
        return order != null && !groups.isEmpty() && keys.size() == order.length()
                && keys.size() == groups.size() && keys.containsAll(groups);
    }

    static List<LinearLayout> orderedGroups(String form, JSONObject profile, Map<String, LinearLayout> groups) {
        JSONArray order = profile == null ? null : profile.optJSONArray("groupOrder");
        List<LinearLayout> views = new ArrayList<>();
        for (String key : groupOrderValid(form, order) ? strings(order) : groups(form)) {
            if (groups.containsKey(key)) views.add(groups.get(key));
        }
        return views;
    }

    /** The string entries of the array; null gives an empty list. */
    static List<String> strings(JSONArray values) {
        List<String> strings = new ArrayList<>();
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.opt(i) instanceof String) strings.add((String) values.opt(i));
        }
        return strings;
    }
}
