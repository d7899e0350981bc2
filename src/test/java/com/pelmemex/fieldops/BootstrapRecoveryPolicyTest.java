/*
 * Checks BootstrapRecoveryPolicy.mayConsume, which decides whether a recovery ticket may take a
 * published bootstrap. Each case builds a fresh bootstrap through published and then changes one
 * input, so a false result points at that input.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootstrapRecoveryPolicyTest {
    private static final String SNAPSHOT = "a".repeat(64);

    /**
     * Returns a bootstrap for user u-1 that completed stamps with the given snapshot id and
     * account; passing null builds one with no snapshot id.
     */
    private static JSONObject published(String snapshotId, String account) throws Exception {
        JSONObject bootstrap = new JSONObject().put("user", new JSONObject().put("id", "u-1"));
        BootstrapRecoveryPolicy.completed(bootstrap, snapshotId, account);
        return bootstrap;
    }

    @Test
    public void onlyTheOwningTicketMayTakeTheSnapshotItObserved() throws Exception {
        BootstrapRecoveryPolicy.Ticket ticket = new BootstrapRecoveryPolicy.Ticket("u-1", "session-1");
        // Nothing observed yet.
        assertFalse(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-1", published(SNAPSHOT, "session-1")));
        // The ticket records the snapshot id it finds under downloadProgress, and from then on a
        // matching user, session, account and snapshot is accepted.
        ticket.observed(new JSONObject().put("downloadProgress", new JSONObject().put("snapshotId", SNAPSHOT)));
        assertTrue(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-1", published(SNAPSHOT, "session-1")));

        // Each case below breaks one match: the caller's session, the published account, the
        // snapshot id, a missing snapshot id, a published bootstrap that still carries
        // downloadProgress, and no ticket at all.
        assertFalse(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-2", published(SNAPSHOT, "session-1")));
        assertFalse(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-1", published(SNAPSHOT, "session-2")));
        assertFalse(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-1", published("b".repeat(64), "session-1")));
        assertFalse(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-1", published(null, "session-1")));
        assertFalse(BootstrapRecoveryPolicy.mayConsume(ticket, "u-1", "session-1",
            published(SNAPSHOT, "session-1").put("downloadProgress", new JSONObject())));
        assertFalse(BootstrapRecoveryPolicy.mayConsume(null, "u-1", "session-1", published(SNAPSHOT, "session-1")));
    }
}
