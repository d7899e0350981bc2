/*
 * Checks GasDetectorPolicy.pendingGate, which sets a gate's gas-detector state to PENDING when a
 * queued tool-check POST matches the gate's scope. queued builds a one-entry queue whose body
 * holds SCOPE with a chosen mode and end time, so one field at a time can differ from the gate.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GasDetectorPolicyTest {
    /**
     * Project, team, shift, location and a 12-hour window, shared by the gate's context and the
     * queued body. org.json's parser accepts the single quotes.
     */
    private static final String SCOPE = "'projectId':'p1','teamId':'t1','shiftId':'s1','locationId':'L1',"
            + "'startsAt':'2025-01-01T06:00:00Z','endsAt':'2025-01-01T18:00:00Z'";

    private static JSONArray queued(String mode, String endsAt) throws Exception {
        return new JSONArray("[{'method':'POST','path':'/api/mobile/native/tool-check','body':{'mode':'" + mode + "',"
                + SCOPE.replace("2025-01-01T18:00:00Z", endsAt) + "}}]");
    }

    @Test
    public void queuedGasCheckForTheSameScopeAndWindowShowsPending() throws Exception {
        JSONObject gate = new JSONObject("{'kitState':'PASSED','state':'PASSED','context':{" + SCOPE + "},"
                + "'gasDetector':{'required':true,'state':'REQUIRED'}}");
        JSONObject pending = GasDetectorPolicy.pendingGate(gate, queued("GAS", "2025-01-01T18:00:00Z"));
        assertEquals("PENDING", pending.getJSONObject("gasDetector").getString("state"));
        assertEquals("PASSED", pending.getString("kitState"));
        // The original gate keeps REQUIRED, so the PENDING result is a changed copy and not an
        // edit of the input.
        assertEquals("REQUIRED", gate.getJSONObject("gasDetector").getString("state"));

        // A different end time or the QUICK mode returns the very same gate object, and a null
        // gate gives null.
        assertSame(gate, GasDetectorPolicy.pendingGate(gate, queued("GAS", "2025-01-02T06:00:00Z")));
        assertSame(gate, GasDetectorPolicy.pendingGate(gate, queued("QUICK", "2025-01-01T18:00:00Z")));
        assertNull(GasDetectorPolicy.pendingGate(null, queued("GAS", "2025-01-01T18:00:00Z")));
    }
}
