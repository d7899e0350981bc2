/*
 * Checks the activity-clock rules as plain functions fed literal JSON, with no server or store. It
 * covers which state and action pairs `permits` accepts, how `projectedState` replays a request
 * queue onto a loaded state for one work id, how `validatePause` judges a reason for each pause
 * kind, and how `NativeActivityClockPolicy.matches` ties a personal clock to the signed-in actor.
 * `validatePause` returns an empty string for a valid pause and a non-empty message otherwise.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityClockPolicyTest {
    /**
     * Wrapped in single quotes so it can be spliced into the single-quoted JSON literals below,
     * which org.json accepts.
     */
    private static final String W1 = "'/api/task-reports/w1/activity'";

    @Test
    public void clockFollowsAllowedTransitionsQueuedActionsAndOwnPersonalScope() throws Exception {
        // Only these pairs are pinned. PAUSED may START or FINISH, while WORKING may not START
        // again, IDLE may not PAUSE and FINISHED may not START.
        assertTrue(ActivityClockPolicy.permits("PAUSED", "START"));
        assertTrue(ActivityClockPolicy.permits("PAUSED", "FINISH"));
        assertFalse(ActivityClockPolicy.permits("WORKING", "START"));
        assertFalse(ActivityClockPolicy.permits("IDLE", "PAUSE"));
        assertFalse(ActivityClockPolicy.permits("FINISHED", "START"));

        // Another work's queued FINISH is not replayed; an action the state does not allow is skipped.
        JSONArray queue = new JSONArray("[{'method':'POST','path':" + W1 + ",'body':{'action':'START'}},"
                + "{'method':'POST','path':'/api/task-reports/w2/activity','body':{'action':'FINISH'}},"
                + "{'method':'POST','path':" + W1 + ",'body':{'action':'PAUSE'}}]");
        // Trace from IDLE: the w1 START is applied, the w2 FINISH is ignored because its path
        // names another work, and the w1 PAUSE ends the replay at PAUSED.
        assertEquals("PAUSED", ActivityClockPolicy.projectedState(new JSONObject("{'state':'IDLE'}"), queue, "w1"));
        // From FINISHED the queued START and PAUSE are both refused, so the state stays FINISHED.
        assertEquals("FINISHED", ActivityClockPolicy.projectedState(new JSONObject("{'state':'FINISHED'}"), queue, "w1"));
        // A null loaded state gives NOT_LOADED whatever the queue holds.
        assertEquals("NOT_LOADED", ActivityClockPolicy.projectedState(null, queue, "w1"));

        // WAITING needs a reason, and whitespace alone counts as none. BREAK accepts an empty
        // reason, and LUNCH is rejected even though text is given.
        assertFalse(ActivityClockPolicy.validatePause("WAITING", " ").isEmpty());
        assertEquals("", ActivityClockPolicy.validatePause("WAITING", "Crane unavailable"));
        assertEquals("", ActivityClockPolicy.validatePause("BREAK", ""));
        assertFalse(ActivityClockPolicy.validatePause("LUNCH", "x").isEmpty());

        // Work and clock agree on project, serverVersion, location against assetId, and shift. The
        // result then turns on the actor: u1 owns the PERSONAL scope and u2 does not.
        JSONObject work = new JSONObject("{'id':'w1','projectId':'p1','serverVersion':3,'locationId':'L1','shift':{'id':'s1'},'team':{'id':'t1'}}");
        JSONObject personal = new JSONObject("{'workPackageId':'w1','serverVersion':3,'readOnly':false,'state':'IDLE',"
                + "'scope':{'projectId':'p1','assetId':'L1','shiftId':'s1','clockScope':'PERSONAL','actorId':'u1'}}");
        assertTrue(NativeActivityClockPolicy.matches(work, personal, "u1"));
        assertFalse(NativeActivityClockPolicy.matches(work, personal, "u2"));
    }
}
