/*
 * Static helpers for offline reference caching: matching an actor against two identities, building
 * per-actor cache keys, matching projects, and listing HTTP statuses after which cached data may
 * be used.
 */
package com.pelmemex.fieldops;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

final class OfflineReferencePolicy {
    private OfflineReferencePolicy() {}

    static boolean sameActor(String actor, String first, String second, boolean tokenScoped) {
        // True only when both identities match the actor under the same tokenScoped mode.
        return ReportingPolicy.identityMatches(actor, first, tokenScoped)
                && ReportingPolicy.identityMatches(actor, second, tokenScoped);
    }

    static String cacheKey(String root, String actor, String part) {
        // Returns null for an empty actor or part.
        if (actor == null || actor.isEmpty() || part == null || part.isEmpty()) return null;
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Actor and part are Base64url-encoded without padding. For example, root "r", actor "a"
        // and part "b" give "r_YQ.Yg".
        return root + "_" + encoder.encodeToString(actor.getBytes(StandardCharsets.UTF_8))
                + "." + encoder.encodeToString(part.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The reference's project id must be non-empty; a null or empty request matches any project.
     */
    static boolean projectMatches(JSONObject reference, String requested) {
        String current = ReportingPolicy.text(reference == null ? null : reference.optJSONObject("project"), "id");
        return !current.isEmpty() && (requested == null || requested.isEmpty() || current.equals(requested));
    }

    /** Statuses for which cached data may be used instead. */
    static boolean mayUseCache(int status) {
        // 408 Request Timeout, 429 Too Many Requests and every 5xx server error.
        return status == 408 || status == 429 || (status >= 500 && status < 600);
    }
}
