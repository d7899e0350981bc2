package com.pelmemex.fieldops;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores the bulky parts of work-package rows once: the tool-check parts and the template of each
 * row move into the shared "bootstrapCatalogs" under a ref derived from their content, and come
 * back whole on hydrate.
 */
final class BootstrapCatalogPolicy {
    private static final String[] TOOL_CHECK_PARTS = { "template", "teams", "shifts", "locations", "personnel" };
    private static final String TEMPLATE_REF = "_nativeTemplateCatalogRef";

    static JSONObject catalogs() throws Exception {
        return new JSONObject().put("toolChecks", new JSONObject()).put("templates", new JSONObject());
    }

    /**
     * A row without a template or tool-check parts (for example one already compact) comes back
     * unchanged, and its refs need not be in the catalogs yet.
     */
    static JSONObject compactRow(JSONObject row, JSONObject catalogs) throws Exception {
        JSONObject compact = copy(row);
        JSONObject toolCheck = compact.optJSONObject("toolCheck");
        JSONObject parts = new JSONObject();
        for (String key : TOOL_CHECK_PARTS) {
            if (toolCheck != null && toolCheck.has(key)) parts.put(key, toolCheck.remove(key));
        }
        if (parts.length() > 0) toolCheck.put("catalogRef", add(catalogs.getJSONObject("toolChecks"), parts));
        JSONObject template = compact.optJSONObject("template");
        if (template != null) {
            compact.remove("template");
            compact.put(TEMPLATE_REF, add(catalogs.getJSONObject("templates"), template));
        }
        return compact;
    }

    /**
     * Refs name their content, so a ref already held with other content is refused.
     */
    static void merge(JSONObject target, JSONObject source) throws Exception {
        if (source == null) return;
        for (String kind : new String[] { "toolChecks", "templates" }) {
            JSONObject entries = source.optJSONObject(kind);
            JSONObject into = target.getJSONObject(kind);
            for (Iterator<String> refs = entries == null ? null : entries.keys(); refs != null && refs.hasNext(); ) {
                String ref = refs.next();
                if (into.has(ref) && !canonical(into.get(ref)).equals(canonical(entries.get(ref)))) {
                    throw new IllegalArgumentException("The downloaded work catalogs disagree");
                }
                into.put(ref, entries.get(ref));
            }
        }
    }

    /**
     * Rebuilds every row from the catalogs, which are then dropped. Rows keep their template ref.
     * Throws when a ref is missing.
     */
    static JSONObject hydrate(JSONObject compact) throws Exception {
        JSONObject full = copy(compact);
        resolve(full, true);
        full.remove("bootstrapCatalogs");
        return full;
    }

    static JSONObject copy(JSONObject value) throws Exception {
        return new JSONObject(value.toString());
    }

    static JSONObject compact(JSONObject full) throws Exception {
        JSONObject compact = copy(full);
        JSONObject catalogs = catalogs();
        merge(catalogs, compact.optJSONObject("bootstrapCatalogs"));
        JSONArray rows = compact.optJSONArray("workPackages");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) rows.put(i, compactRow(row, catalogs));
        }
        return compact.put("bootstrapCatalogs", catalogs);
    }

    /**
     * Keeps the stored row wherever it has a higher serverVersion than the downloaded one: a write
     * the server confirmed after the download began raised it.
     */
    static void preserveNewerRows(JSONObject incoming, JSONObject current) throws Exception {
        JSONArray rows = incoming.optJSONArray("workPackages");
        JSONArray stored = current == null ? null : current.optJSONArray("workPackages");
        if (rows == null || stored == null) return;
        Map<String, JSONObject> byId = new HashMap<>();
        for (int i = 0; i < stored.length(); i++) {
            JSONObject row = stored.optJSONObject(i);
            if (row != null) byId.put(row.optString("id"), row);
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            JSONObject newer = row == null ? null : byId.get(row.optString("id"));
            if (newer != null && newer.optLong("serverVersion") > row.optLong("serverVersion")) rows.put(i, newer);
        }
    }

    static void validateReferences(JSONObject compact) throws Exception {
        resolve(compact, false);
    }

    static String canonical(Object value) throws Exception {
        return ReportingPolicy.canonical(value);
    }

    private static String add(JSONObject catalog, JSONObject value) throws Exception {
        String ref = NativePlanPdfPolicy.digest(canonical(value).getBytes(StandardCharsets.UTF_8));
        catalog.put(ref, value);
        return ref;
    }

    /**
     * Looks up every row's refs; with attach, puts a copy of each entry back into the row.
     */
    private static void resolve(JSONObject data, boolean attach) throws Exception {
        JSONObject catalogs = data.optJSONObject("bootstrapCatalogs");
        if (catalogs == null) catalogs = catalogs();
        JSONArray rows = data.optJSONArray("workPackages");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject toolCheck = row.optJSONObject("toolCheck");
            if (toolCheck != null && toolCheck.has("catalogRef")) {
                JSONObject parts = entry(catalogs, "toolChecks", toolCheck.getString("catalogRef"));
                if (attach) {
                    toolCheck.remove("catalogRef");
                    parts = copy(parts);
                    for (Iterator<String> keys = parts.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        toolCheck.put(key, parts.get(key));
                    }
                }
            }
            if (row.has(TEMPLATE_REF)) {
                JSONObject template = entry(catalogs, "templates", row.getString(TEMPLATE_REF));
                if (attach) row.put("template", copy(template));
            }
        }
    }

    private static JSONObject entry(JSONObject catalogs, String kind, String ref) throws Exception {
        JSONObject value = catalogs.getJSONObject(kind).optJSONObject(ref);
        if (value == null) throw new IllegalArgumentException("Downloaded work refers to a missing catalog");
        return value;
    }
}
