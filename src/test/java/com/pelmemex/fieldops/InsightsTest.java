package com.pelmemex.fieldops;

import org.json.JSONObject;
import org.junit.Test;

public class InsightsTest extends ServerTest {
    @Test public void flowIntelligenceShowsTheProjectsSignalsProposalsAndDecisions() throws Exception {
        // Two safety observations in one category were received before this login.
        server.list("socReports").put(new JSONObject().put("projectId", "proj-north").put("category", "Working at height")
                .put("observationType", "NEGATIVE").put("furtherActionRequired", true));
        server.list("socReports").put(new JSONObject().put("projectId", "proj-north").put("category", "Working at height").put("observationType", "POSITIVE"));
        FlowActivity home = signedIn(FlowActivity.class, "team.alpha", "alpha-field-1");
        click(home, "Open Learning & Improvements");
        InsightsActivity insights = opened(home);
        waitFor(insights, "North Ridge Offshore Wind");
        waitFor(insights, "safetyObservations: 2");
        waitFor(insights, "equipmentAwaitingAcceptance: 1");
        waitFor(insights, "Calibration expired · AOD-FS-04");
        waitFor(insights, "1 at-risk safety observation(s) need further action");
        waitFor(insights, "Brief the teams on Working at height");
        waitFor(insights, "AWAITING_DECISION");
    }
}
