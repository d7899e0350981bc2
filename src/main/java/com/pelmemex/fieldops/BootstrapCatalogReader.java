/*
 * Parses a downloaded bootstrap JSON body into org.json objects with a streaming JsonReader, so
 * size and depth limits apply while reading. read walks the top-level object: each workPackages
 * row is passed to compactRow with a shared catalogs object, bootstrapCatalogs is merged into that
 * same object, and any other key is copied as read; the merged catalogs are then attached and the
 * response is hydrated. owner extracts only the user id. Both reject content after the top-level
 * object, and every failure is the same IllegalArgumentException.
 */
package com.pelmemex.fieldops;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class BootstrapCatalogReader {
    static JSONObject read(String body) throws Exception {
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            JSONObject response = new JSONObject();
            // Keys are handled in document order, so rows that come before the bootstrapCatalogs
            // key are compacted with the catalogs as merged so far.
            JSONObject catalogs = BootstrapCatalogPolicy.catalogs();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if ("workPackages".equals(key)) {
                    JSONArray rows = new JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The count is checked before each row is read, so the row after the
                        // 10,000th (MAX_PACKAGES) fails before it is built.
                        if (rows.length() >= BootstrapPagePolicy.MAX_PACKAGES) throw invalid();
                        Object row = value(reader, 0);
                        if (!(row instanceof JSONObject)) throw invalid();
                        rows.put(BootstrapCatalogPolicy.compactRow((JSONObject) row, catalogs));
                    }
                    reader.endArray();
                    response.put(key, rows);
                } else if ("bootstrapCatalogs".equals(key)) {
                    Object raw = value(reader, 0);
                    if (!(raw instanceof JSONObject)) throw invalid();
                    BootstrapCatalogPolicy.merge(catalogs, (JSONObject) raw);
                } else {
                    // Other keys are kept as read; a repeated key replaces the earlier value
                    // because JSONObject.put overwrites.
                    response.put(key, value(reader, 0));
                }
            }
            reader.endObject();
            // Content after the top-level object is rejected rather than ignored.
            if (reader.peek() != JsonToken.END_DOCUMENT) throw invalid();
            // Always set after the loop, so the response carries the merged catalogs even when the
            // body had no bootstrapCatalogs key.
            response.put("bootstrapCatalogs", catalogs);
            return BootstrapCatalogPolicy.hydrate(response);
        }
    }

    /**
     * Returns user.id, or an empty id when user is absent or not an object; other keys are skipped
     * without being built, and a repeated user key lets the last one win.
     */
    static String owner(String body) throws Exception {
        try (JsonReader reader = new JsonReader(new StringReader(body))) {
            String id = "";
            reader.beginObject();
            while (reader.hasNext()) {
                if ("user".equals(reader.nextName())) {
                    Object user = value(reader, 0);
                    id = user instanceof JSONObject ? ((JSONObject) user).optString("id") : "";
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) throw invalid();
            return id;
        }
    }

    /**
     * Recursively turns the next value into a JSONObject, JSONArray, String, Number, Boolean or
     * JSONObject.NULL. depth counts nesting below the first value, and any value more than 64
     * levels down throws, which bounds the recursion.
     */
    private static Object value(JsonReader reader, int depth) throws Exception {
        if (depth > 64) throw invalid();
        JsonToken type = reader.peek();
        if (type == JsonToken.BEGIN_OBJECT) {
            JSONObject object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                object.put(reader.nextName(), value(reader, depth + 1));
            }
            reader.endObject();
            return object;
        }
        if (type == JsonToken.BEGIN_ARRAY) {
            JSONArray array = new JSONArray();
            reader.beginArray();
            while (reader.hasNext()) array.put(value(reader, depth + 1));
            reader.endArray();
            return array;
        }
        if (type == JsonToken.STRING) return reader.nextString();
        // Numbers are read as text and given to JSONTokener so that, for example, "3" becomes an
        // Integer and "2.5" a Double.
        if (type == JsonToken.NUMBER) return new JSONTokener(reader.nextString()).nextValue();
        if (type == JsonToken.BOOLEAN) return reader.nextBoolean();
        if (type == JsonToken.NULL) {
            reader.nextNull();
            return JSONObject.NULL;
        }
        // Reached for tokens that cannot start a value, such as a name or an end token.
        throw invalid();
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException("Invalid downloaded work cache");
    }
}
