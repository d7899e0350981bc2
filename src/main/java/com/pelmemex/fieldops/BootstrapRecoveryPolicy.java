package com.pelmemex.fieldops;

import org.json.JSONObject;

/**
 * Lets an automatic retry take the snapshot that another download finished, when it is the same
 * snapshot the retry had been receiving, for the same account and session.
 */
final class BootstrapRecoveryPolicy {
    private static final String KEY = "_nativeCompletedSnapshot";

    static final class Ticket {
        private final String actor;
        private final String fingerprint;
        private volatile String snapshotId = "";

        Ticket(String actor, String fingerprint) {
            this.actor = actor;
            this.fingerprint = fingerprint;
        }

        boolean owns(String actor, String fingerprint) {
            return this.actor.equals(actor) && this.fingerprint.equals(fingerprint);
        }

        void observed(JSONObject partialCheckpoint) {
            JSONObject progress = partialCheckpoint.optJSONObject("downloadProgress");
            if (progress != null) snapshotId = progress.optString("snapshotId");
        }
    }

    static boolean mayConsume(Ticket ticket, String actor, String fingerprint, JSONObject published) {
        JSONObject marker = published == null ? null : published.optJSONObject(KEY);
        return ticket != null && ticket.owns(actor, fingerprint) && marker != null
            && published.optJSONObject("downloadProgress") == null
            && actor.equals(ReportingPolicy.text(published.optJSONObject("user"), "id"))
            && !ticket.snapshotId.isEmpty() && ticket.snapshotId.equals(marker.optString("snapshotId"))
            && fingerprint.equals(marker.optString("account"));
    }

    /**
     * Marks a finished download with its snapshot and the session that downloaded it. The marker
     * is stored with the bootstrap. A download without a snapshot id gets none.
     */
    static void completed(JSONObject bootstrap, String snapshotId, String account) throws Exception {
        if (snapshotId != null) bootstrap.put(KEY, new JSONObject().put("snapshotId", snapshotId).put("account", account));
    }
}
