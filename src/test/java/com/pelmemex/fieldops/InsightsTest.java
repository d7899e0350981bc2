/*
 * Signs in on FlowActivity and opens InsightsActivity to check that the project's learning screen
 * shows its name, counted signals, an equipment alert, a proposal built from safety observations,
 * and a decision state.
 */
package com.pelmemex.fieldops;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class InsightsTest extends ServerTest {
    @Test public void flowIntelligenceShowsTheProjectsSignalsProposalsAndDecisions() throws Exception {
        // Two safety observations in one category were received before this login.
        server.list("socReports").put(new JSONObject().put("projectId", "proj-north").put("category", "Working at height")
                .put("observationType", "NEGATIVE").put("furtherActionRequired", true));
        server.list("socReports").put(new JSONObject().put("projectId", "proj-north").put("category", "Working at height").put("observationType", "POSITIVE"));
        FlowActivity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        click(home, "Open Learning & Improvements");
        InsightsActivity insights = next(home, InsightsActivity.class);
        waitFor(insights, "North Ridge Offshore Wind");
        // Both seeded reports are counted, but only the NEGATIVE one with furtherActionRequired
        // counts as an at-risk observation that needs action.
        waitFor(insights, "safetyObservations: 2");
        waitFor(insights, "equipmentAwaitingAcceptance: 1");
        waitFor(insights, "Calibration expired · AOD-FS-04");
        waitFor(insights, "1 at-risk safety observation(s) need further action");
        // The category shared by the two reports appears in the briefing proposal.
        waitFor(insights, "Brief the teams on Working at height");
        waitFor(insights, "AWAITING_DECISION");
    }
}
