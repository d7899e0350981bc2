/*
 * Reads vessel snapshot JSON for display and action decisions. value gives the trimmed text reads
 * that the other helpers rely on, and hasCoordinates gates the staleness check. timestamp renders
 * instants in a zone and falls back on bad input. unacknowledged counts distinct pending update
 * ids across vessels, and canAcknowledge decides whether an update may be acknowledged.
 */
package com.pelmemex.fieldops;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarinePolicy {
    private MarinePolicy() {}

    /**
     * A missing key, a JSON null or a blank value all give the fallback. Numbers and booleans come
     * back as their text.
     */
    static String value(JSONObject object, String key, String fallback) {
        if (object == null || object.isNull(key)) return fallback;
        String value = object.optString(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }

    static boolean hasCoordinates(JSONObject position) {
        if (position == null || position.isNull("latitude") || position.isNull("longitude")) return false;
        double latitude = position.optDouble("latitude", Double.NaN), longitude = position.optDouble("longitude", Double.NaN);
        // NaN from a missing or non-numeric field fails isFinite, so such positions count as
        // having no coordinates.
        return Double.isFinite(latitude) && Double.isFinite(longitude) && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    static boolean primaryVessel(JSONObject vessel) { return vessel != null && vessel.optBoolean("active", false); }
    static boolean positionStale(JSONObject position, Instant now) {
        if (!hasCoordinates(position) || position.optBoolean("stale", false)) return true;
        // The threshold defaults to 60 minutes and is never below 1. For example, observed at
        // 10:00 and checked at 11:00 gives 60 minutes, which is at least 60, so the position is
        // stale. A future or unparseable observedAt is also stale.
        try { Instant observedAt = Instant.parse(value(position, "observedAt", "")); return observedAt.isAfter(now) || Duration.between(observedAt, now).toMinutes() >= Math.max(1, position.optInt("staleAfterMinutes", 60)); } catch (Exception malformedTimestamp) { return true; }
    }

    static String timestamp(String value, String zone) {
        // An unknown or null zone falls back to UTC. An unparseable instant gives "Not recorded".
        try { ZoneId zoneId; try { zoneId = ZoneId.of(zone); } catch (Exception invalidZone) { zoneId = ZoneId.of("UTC"); } return DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm z", Locale.UK).withZone(zoneId).format(Instant.parse(value)); }
        catch (Exception malformedTimestamp) { return "Not recorded"; }
    }

    static int unacknowledged(JSONObject snapshot) {
        JSONArray vessels = snapshot == null ? null : snapshot.optJSONArray("vessels");
        // A set is used so that the same id listed under several vessels is counted once.
        Set<String> pending = new HashSet<>();
        if (vessels == null) return 0;
        for (int vesselIndex = 0; vesselIndex < vessels.length(); vesselIndex++) {
            JSONObject vessel = vessels.optJSONObject(vesselIndex);
            JSONArray updates = vessel == null ? null : vessel.optJSONArray("updates");
            if (updates == null) continue;
            for (int updateIndex = 0; updateIndex < updates.length(); updateIndex++) {
                JSONObject update = updates.optJSONObject(updateIndex);
                String id = value(update, "id", "");
                // Updates without an id are ignored.
                if (!id.isEmpty() && value(update, "acknowledgedAt", "").isEmpty()) pending.add(id);
            }
        }
        return pending.size();
    }

    /**
     * An offline copy never allows acknowledgement. Otherwise it needs canAcknowledge true,
     * mode MEMBER or ON_BEHALF, an update id and no acknowledgedAt.
     */
    static boolean canAcknowledge(JSONObject permissions, JSONObject update, boolean offline) {
        // The mode must match exactly after trimming, so "member" in lowercase does not allow
        // acknowledgement.
        String mode = value(permissions, "acknowledgementMode", "");
        return !offline && permissions != null && permissions.optBoolean("canAcknowledge", false) && ("MEMBER".equals(mode) || "ON_BEHALF".equals(mode)) && !value(update, "id", "").isEmpty() && value(update, "acknowledgedAt", "").isEmpty();
    }
}
