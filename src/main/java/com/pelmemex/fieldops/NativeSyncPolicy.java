/*
 * Holds the rules the offline sync loop applies to its queue. They cover which HTTP statuses are
 * retried and what message a failure shows, whether an error came from local persistence, and
 * which queued records to try. They also cover how to drop an acknowledged record, which upload
 * URL to accept, and how to count a confirmed evidence upload once. Each method is static and
 * works only on its arguments, apart from retryableStatus deferring to
 * OfflineReferencePolicy.mayUseCache.
 */
package com.pelmemex.fieldops;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable-sync decisions. */
final class NativeSyncPolicy {
    private NativeSyncPolicy() {}

    static boolean retryableStatus(int status) {
        return OfflineReferencePolicy.mayUseCache(status);
    }

    /**
     * An ApiException anywhere in the chain makes the result false, even when a
     * NativePersistenceException also appears. The walk stops after 16 links.
     */
    static boolean persistenceFailure(Throwable error) {
        boolean found = false;
        Throwable cursor = error;
        for (int depth = 0; cursor != null && depth < 16; depth++, cursor = cursor.getCause()) {
            if (cursor instanceof ApiClient.ApiException) return false;
            if (cursor instanceof NativePersistenceException) found = true;
            if (cursor.getCause() == cursor) break;
        }
        // Only a fully walked cause chain counts; cut-off or self-referencing chains do not.
        return cursor == null && found;
    }

    /**
     * Manual runs also attempt BLOCKED records; automatic runs skip them. A record with no id is
     * never attempted.
     */
    static boolean shouldAttempt(JSONObject record, boolean manual) {
        return record != null && !record.optString("id").isEmpty()
            && (manual || !"BLOCKED".equals(record.optString("syncStatus")));
    }

    /**
     * 401 and 403, then 409, are tested before the retryable check, so their specific messages win
     * even if mayUseCache accepts those codes.
     */
    static String failureMessage(int status) {
        if (status == 401 || status == 403) {
            return "Sign in with the original account and confirm access. Retained records were not removed.";
        }
        if (status == 409) {
            return "A server conflict needs review. Retained records were not overwritten or removed.";
        }
        if (retryableStatus(status)) {
            return "Connection or server unavailable. Retained records will retry automatically.";
        }
        return "A retained record needs review before it can sync. Nothing was removed.";
    }

    /** True when some record can be attempted in a scope that has no blocked record. */
    static boolean hasRunnable(JSONArray queue, Function<JSONObject, String> scopeKey) {
        // Scope keys of BLOCKED records are gathered first, so one blocked record holds back every
        // record in its scope whatever their queue order.
        Set<String> blocked = new HashSet<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject request = queue.optJSONObject(i);
            if (request != null && "BLOCKED".equals(request.optString("syncStatus"))) {
                blocked.add(scopeKey.apply(request));
            }
        }
        for (int i = 0; i < queue.length(); i++) {
            JSONObject request = queue.optJSONObject(i);
            if (shouldAttempt(request, false) && !blocked.contains(scopeKey.apply(request))) return true;
        }
        return false;
    }

    /**
     * Builds a new array instead of editing the queue. Every entry with the given id is dropped
     * and null entries are kept, while a null or empty id keeps the whole queue.
     */
    static JSONArray withoutAcknowledged(JSONArray queue, String requestId) {
        JSONArray remaining = new JSONArray();
        if (queue == null) return remaining;
        for (int i = 0; i < queue.length(); i++) {
            JSONObject request = queue.optJSONObject(i);
            if (request == null || requestId == null || requestId.isEmpty()
                || !requestId.equals(request.optString("id"))) {
                remaining.put(queue.opt(i));
            }
        }
        return remaining;
    }

    /** Accept a queued absolute URL only when it targets the retained HTTPS origin. */
    static String controlledUploadPath(
        String queued, String taskReportId, String evidenceId, String trustedApiBaseUrl) {
        // Both ids must be non-null and use only letters, digits, underscore and hyphen, and the
        // queued value may not have surrounding whitespace. Otherwise the empty string is returned
        // as rejection.
        if (queued == null || !queued.equals(queued.trim()) || taskReportId == null || evidenceId == null
            || !taskReportId.matches("[A-Za-z0-9_-]+") || !evidenceId.matches("[A-Za-z0-9_-]+")) return "";
        String expected = "/api/task-reports/" + taskReportId + "/evidence/" + evidenceId + "/upload";
        // An exact relative path is returned as is; anything else must be an absolute https URL.
        if (queued.equals(expected)) return expected;
        try {
            URI target = new URI(queued);
            URI base = new URI(trustedApiBaseUrl == null ? "" : trustedApiBaseUrl);
            // Hosts compare case-insensitively. User info, query and fragment must be absent, and
            // the raw path must equal the expected path exactly.
            if (!"https".equalsIgnoreCase(target.getScheme()) || !"https".equalsIgnoreCase(base.getScheme())
                || target.getHost() == null || base.getHost() == null
                || !target.getHost().equalsIgnoreCase(base.getHost()) || target.getRawUserInfo() != null
                || target.getRawQuery() != null
                || target.getRawFragment() != null || !expected.equals(target.getRawPath())) return "";
            int targetPort = target.getPort() == -1 ? 443 : target.getPort();
            int basePort = base.getPort() == -1 ? 443 : base.getPort();
            return targetPort == basePort ? expected : "";
        } catch (Exception invalid) { return ""; }
    }

    /**
     * Changes the confirmation in place and returns false when clientId is already confirmed, so a
     * repeated receipt does not count twice. Otherwise it records the client id and adds one to
     * evidenceCount. If the receipt names a requirement, it also adds one to that rule's row,
     * creating the row with count 0 first.
     */
    static boolean applyEvidenceReceipt(JSONObject confirmation, JSONObject receipt) throws Exception {
        String clientId = receipt == null ? "" : receipt.optString("clientId");
        String stepId = receipt == null ? "" : receipt.optString("stepId");
        // The receipt must carry a client id and a stepId that matches the confirmation's, or the
        // method throws before changing anything.
        if (confirmation == null || clientId.isEmpty() || stepId.isEmpty()
            || !stepId.equals(confirmation.optString("stepId"))) throw new IllegalStateException("Uploaded evidence scope is missing.");
        JSONArray confirmed = confirmation.optJSONArray("confirmedEvidenceIds");
        if (confirmed == null) confirmed = new JSONArray();
        for (int i = 0; i < confirmed.length(); i++) if (clientId.equals(confirmed.optString(i))) return false;
        confirmed.put(clientId);
        confirmation.put("confirmedEvidenceIds", confirmed);
        confirmation.put("evidenceCount", confirmation.optInt("evidenceCount", 0) + 1);
        String ruleId = receipt.optString("requirementId");
        if (!ruleId.isEmpty()) {
            JSONArray byRule = confirmation.optJSONArray("evidenceByRule");
            if (byRule == null) byRule = new JSONArray();
            JSONObject row = null;
            for (int i = 0; i < byRule.length(); i++) {
                JSONObject candidate = byRule.optJSONObject(i);
                if (candidate != null && ruleId.equals(candidate.optString("ruleId"))) { row = candidate; break; }
            }
            if (row == null) { row = new JSONObject().put("ruleId", ruleId).put("count", 0); byRule.put(row); }
            row.put("count", row.optInt("count", 0) + 1);
            confirmation.put("evidenceByRule", byRule);
        }
        return true;
    }
}
