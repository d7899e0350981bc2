/*
 * Exercises the storekeeper screen against the test server, checking each UI action by polling the
 * server's live JSON records. The first test waits for offline preparation, then moves an item,
 * accepts custody, orders and receives stock, and controls a calibration record. It then links
 * equipment scanned through a stubbed scanner to a work step and requests its return. The second
 * test checks that a custody action on an item the server now assigns to another team is refused.
 * In that case the status stays unchanged and no custody event is stored.
 */
package com.pelmemex.fieldops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubs.ModuleScanner;

public class AssetsTest extends ServerTest {
    /**
     * The `ModuleScanner` shadow replaces the scanner, and its static `code` field supplies the
     * result of the next scan.
     */
    @Test @Config(shadows = ModuleScanner.class)
    public void storekeeperHandlesCustodyStockCalibrationAndLinksScannedEquipmentToAStep() throws Exception {
        FlowActivity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "ines.berg", "ines-field-1", "Enter Field Flow");
        waitFor(home, "Open Storekeeper");
        // The list is kept once per login: it is the one offline preparation saves after sign-in.
        assertTrue(OfflinePreparation.awaitIdle(home, () -> false, 60_000));
        click(home, "Open Storekeeper · Equipment & Materials");
        AssetsActivity assets = next(home, AssetsActivity.class);
        waitFor(assets, "AOD-IR-01");
        waitFor(assets, "Calibration: DUE_SOON");
        // These are references into the server's own data, so the `waitUntil` checks below see
        // changes as the app's requests land.
        JSONObject tester = server.find("assetItems", "id", "aod-ir-01"), wrench = server.find("assetItems", "id", "aod-tw-02");

        // Choosing T02 and then moving acts on the wrench, whose custody location must become
        // loc-t02.
        choose(assets, "T02 · Tower T02");
        click(assets, "Move / confirm location");
        waitUntil(assets, () -> "loc-t02".equals(wrench.optJSONObject("custody").optString("locationAssetId")));
        click(assets, "Accept complete");
        waitUntil(assets, () -> "ACCEPTED_BY_TEAM".equals(tester.optJSONObject("custody").optString("status")));

        // The quantity in the button label, 50, must match the quantity of the order created for
        // stk-lug-240.
        click(assets, "Order recommended 50 ea");
        waitUntil(assets, () -> server.find("assetOrders", "resourceId", "stk-lug-240") != null);
        assertEquals(50, server.find("assetOrders", "resourceId", "stk-lug-240").getInt("quantity"));
        // Receiving completes ord-4471, after which the PVC tape stock row must read 28.
        click(assets, "Receive delivery");
        press(assets, "Receive");
        waitUntil(assets, () -> "RECEIVED".equals(server.find("assetOrders", "id", "ord-4471").optString("status")));
        assertEquals(28, server.find("assetStock", "id", "stk-tape-pvc").getInt("quantity"));

        // The valid-until value is one year from today, and the same string is later expected on
        // the wrench record and in the toast.
        String until = LocalDate.now().plusYears(1).toString();
        click(assets, "Control calibration record");
        type(assets, "Document reference", "CAL-TW-0871");
        type(assets, "Valid until", until);
        click(assets, "Save");
        waitUntil(assets, () -> until.equals(wrench.optString("calibrationValidUntil")));
        assertEquals("CAL-TW-0871", wrench.getJSONArray("documents").getJSONObject(0).getString("documentReference"));
        waitUntil(assets, () -> "Calibration record controlled.".equals(ShadowToast.getTextOfLatestToast()));

        // The code is set just before the click and cleared right after, so only this scan returns
        // it. The scan must produce a controlled match and offer the T01 gland step.
        ModuleScanner.code = "CLEARCURRENT:AOD:AOD-TW-02";
        click(assets, "Scan equipment / set");
        ModuleScanner.code = null;
        waitFor(assets, "CONTROLLED MATCH");
        waitFor(assets, "T01 · Fit cable gland");
        click(assets, "Use scanned equipment for this step");
        // The wrench now stands at T02, so linking it to the T01 step asks first.
        press(assets, "Continue");
        waitFor(assets, "Equipment linked ✓");
        // The toast joins the serial number with the calibration date entered above.
        assertEquals("Traceability saved · SN TW-0871 · cal valid " + until, ShadowToast.getTextOfLatestToast());
        // The first equipment-use record must tie the wrench to the T01 work package and its gland
        // step.
        JSONObject use = server.list("equipmentUse").getJSONObject(0);
        assertEquals("wp-t01-hv-term", use.getString("workPackageId"));
        assertEquals("st-hv-gland", use.getString("stepId"));

        click(assets, "Request return");
        waitUntil(assets, () -> "RETURN_REQUESTED".equals(wrench.optJSONObject("custody").optString("status")));
    }

    @Test public void aCustodyActionOnAnotherTeamsItemIsRefusedAndNothingIsStored() throws Exception {
        FlowActivity home = Robolectric.buildActivity(FlowActivity.class).setup().get();
        signIn(home, "team.alpha", "alpha-field-1", "Enter Field Flow");
        waitFor(home, "Open Storekeeper");
        assertTrue(OfflinePreparation.awaitIdle(home, () -> false, 60_000));
        click(home, "Open Storekeeper · Equipment & Materials");
        AssetsActivity assets = next(home, AssetsActivity.class);
        waitFor(assets, "AOD-IR-01");
        // Meanwhile the store re-issues the tester to Bravo Team; this device still lists it for Alpha.
        JSONObject custody = server.find("assetItems", "id", "aod-ir-01").getJSONObject("custody");
        // The server's JSON is changed while holding the server's monitor, so the edit does not
        // interleave with the running server's access to the same object.
        synchronized (server) { custody.put("teamId", "team-bravo"); }
        click(assets, "Accept complete");
        // The refusal message appears, the status keeps its issued value and the custody event
        // list stays empty.
        waitFor(assets, "This equipment is in the custody of another team.");
        assertEquals("ISSUED_PENDING_ACCEPTANCE", custody.getString("status"));
        assertEquals(0, server.list("custodyEvents").length());
    }
}
