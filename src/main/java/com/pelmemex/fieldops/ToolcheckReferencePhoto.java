/*
 * Finds a reference photo for a tool label in a bundled JSON asset and decodes it to a Bitmap. The
 * asset is read once into a static map from normalised labels and aliases to image data URLs.
 * Decoded bitmaps are kept in a small LRU cache under the same normalised key, and any failure
 * returns null.
 */
package com.pelmemex.fieldops;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ToolcheckReferencePhoto {
    /**
     * Entries are sized in kilobytes, so the limit of 6,144 holds roughly 6 MB of bitmaps; each
     * entry counts as at least 1.
     */
    private static final LruCache<String,Bitmap> images = new LruCache<String,Bitmap>(6_144) {
        protected int sizeOf(String key, Bitmap value) { return Math.max(1, value.getByteCount() / 1024); }
    };
    private static JSONObject references;
    /**
     * Decomposes with NFKD, lowercases, maps the multiplication sign to x and drops everything
     * outside a-z and 0-9, so accents vanish and "Torque Wrench 1/2" becomes torquewrench12.
     */
    private static String key(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKD)
            .toLowerCase(Locale.ROOT).replace("\u00d7","x").replaceAll("[^a-z0-9]", "");
    }
    static synchronized Bitmap forLabel(Context context, String label) {
        try {
            // If reading or parsing the asset throws, references stays null and the next call
            // tries the load again.
            if (references == null) {
                JSONObject next = new JSONObject();
                try (InputStream input = context.getAssets().open("toolcheck/reference-photos.json")) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int count;
                    while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
                    JSONArray items = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8)).getJSONArray("items");
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.getJSONObject(index); next.put(key(item.getString("label")), item.getString("photo"));
                        // Aliases point at the same photo as their label; a later label or alias
                        // with the same key overwrites an earlier one.
                        JSONArray aliases = item.optJSONArray("aliases"); if (aliases != null) for (int alias=0; alias<aliases.length(); alias++) next.put(key(aliases.getString(alias)), item.getString("photo"));
                    }
                }
                references = next;
            }
            String safe = key(label);
            Bitmap cached = images.get(safe); if (cached != null) return cached;
            String encoded = references.optString(safe);
            // Only WebP data URLs up to 500,000 characters are decoded; an unknown key gives an
            // empty string and returns null.
            if (!encoded.startsWith("data:image/webp;base64,") || encoded.length() > 500_000) return null;
            byte[] bytes = Base64.getDecoder().decode(encoded.substring(encoded.indexOf(',') + 1));
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // Only successful decodes are cached, so a missing or undecodable photo is looked up
            // again on each call.
            if (bitmap != null) images.put(safe, bitmap); return bitmap;
        } catch (Exception ignored) { return null; }
    }
}
