/* Replacement server (see StubServer): the records-office device API (connection codes it issued, published team toolkits, signed checks). */
package stubs;

import static stubs.ModuleRoutes.each;
import static stubs.ModuleRoutes.fail;
import static stubs.ModuleRoutes.o;
import static stubs.ModuleRoutes.ok;
import static stubs.ModuleRoutes.pick;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Each request is authenticated by looking up the bearer token in toolcheckDevices; an unknown or
 * expired token gets a 401. Otherwise the device's project and teams are loaded before the request
 * is dispatched on method and path. Bootstrap hashes the catalog hashes of the teams' toolkits,
 * joined together, into a 16-character catalog revision, and toolkit adds a catalogHash to the kit
 * that find returns whenever the kit lacks one. Submit returns the earlier result for the same
 * device and idempotency key, answers 409 when the published toolkit has changed, and checks the
 * signature and every published item. It then stores the check as RECEIVED, marked PASSED or
 * FAILED.
 */
final class ModuleDevice {
    static StubServer.Resp handle(StubServer s, StubServer.Req r) throws Exception {
        String auth = String.valueOf(r.header("Authorization"));
        JSONObject device = auth.startsWith("Bearer ") ? s.find("toolcheckDevices", "token", auth.substring(7).trim()) : null;
        if (device == null) return fail(401, "This connection code is not recognised. Ask the office for a new one.");
        if (Instant.parse(device.getString("expiresAt")).isBefore(Instant.now())) return fail(401, "This connection code has expired. Ask the office for a new one.");
        JSONObject project = ModuleRoutes.project(s, device.optString("projectId"));
        List<JSONObject> teams = new ArrayList<>();
        for (int i = 0; i < device.getJSONArray("teamIds").length(); i++) teams.add(s.find("teams", "id", device.getJSONArray("teamIds").getString(i)));
        switch (r.method + " " + r.path) {
            case "GET /api/toolcheck-device/bootstrap": {
                StringBuilder kits = new StringBuilder();
                for (JSONObject t : teams) { JSONObject kit = toolkit(s, t.optString("id")); if (kit != null) kits.append(kit.optString("catalogHash")); }
                return ok(o("device", o("id", device.optString("id"), "expiresAt", device.optString("expiresAt")), "project", pick(project, "id", "name", "code", "timezone"),
                        "catalogRevision", ModuleRoutes.sha(kits.toString()).substring(0, 16), "teams", ModuleRoutes.map(teams, "id", "name")));
            }
            case "GET /api/toolcheck-device/catalog": {
                JSONObject kit = toolkit(s, r.q("teamId"));
                if (!device.getJSONArray("teamIds").toString().contains("\"" + r.q("teamId") + "\"")) return fail(403, "This device is not connected for that team.");
                if (kit == null) return fail(404, "The office has not published a toolkit for this team.");
                return ok(new JSONObject(kit.toString()).put("projectId", project.optString("id")));
            }
            case "POST /api/toolcheck-device/submit": return submit(s, device, r.json());
            default: return fail(404, "Not found");
        }
    }

    /** The team's published toolkit with its catalog hash. */
    private static JSONObject toolkit(StubServer s, String teamId) throws Exception {
        JSONObject kit = s.find("deviceToolkits", "teamId", teamId);
        if (kit != null && !kit.has("catalogHash"))
            kit.put("catalogHash", ModuleRoutes.sha(kit.optString("toolkitId") + "|" + kit.optInt("profileVersion") + "|" + kit.optString("templateVersionId") + "|" + kit.getJSONArray("sections")));
        return kit;
    }

    private static StubServer.Resp submit(StubServer s, JSONObject device, JSONObject b) throws Exception {
        for (JSONObject done : each(s.list("deviceChecks")))
            if (device.optString("id").equals(done.optString("deviceId")) && b.optString("idempotencyKey").equals(done.optString("idempotencyKey"))) return ok(pick(done, "id", "status", "physicalState", "receivedAt"));
        JSONObject kit = toolkit(s, b.optString("teamId"));
        if (!device.getJSONArray("teamIds").toString().contains("\"" + b.optString("teamId") + "\"")) return fail(403, "This device is not connected for that team.");
        if (kit == null || !kit.optString("toolkitId").equals(b.optString("toolkitId")) || !kit.optString("templateVersionId").equals(b.optString("templateVersionId"))
                || !kit.optString("catalogHash").equals(b.optString("catalogHash")) || kit.optInt("profileVersion") != b.optInt("profileVersion", -1))
            return fail(409, "The published toolkit changed. Refresh and check it again.");
        String name = b.optString("checkedByName").trim();
        Instant checked;
        try { checked = Instant.parse(b.optString("checkedAt")); } catch (Exception e) { checked = null; }
        if (b.optString("idempotencyKey").length() < 8 || !b.optBoolean("declarationAccepted") || checked == null || name.length() < 2 || name.length() > 150
                || !b.optString("signatureDataUrl").startsWith("data:image/png;base64,")) return fail(400, "Sign the check, name the checker and confirm the declaration.");
        JSONObject answers = new JSONObject();
        for (JSONObject a : each(b.optJSONArray("items"))) answers.put(a.optString("id"), a);
        boolean passed = true;
        Set<String> expected = new HashSet<>();
        for (JSONObject section : each(kit.getJSONArray("sections"))) for (JSONObject item : each(section.getJSONArray("items"))) {
            JSONObject a = answers.optJSONObject(item.optString("id"));
            expected.add(item.optString("id"));
            if (a == null || !a.optString("status").matches("OK|MISSING|DAMAGED|NA") || "NA".equals(a.optString("status")) && !item.optBoolean("allowNa"))
                return fail(400, "Answer every published tool: " + item.optString("label") + ".");
            double count;
            try { count = Double.parseDouble(a.optString("quantity").replace(',', '.')); } catch (Exception e) { count = 0; }
            if (!"NA".equals(a.optString("status")) && (!"OK".equals(a.optString("status")) || !item.isNull("expectedQuantity") && count < item.optDouble("expectedQuantity"))) passed = false;
        }
        if (expected.size() != answers.length()) return fail(400, "The answers do not match the published toolkit.");
        for (JSONObject extra : each(b.optJSONArray("additionalItems"))) if (!"OK".equals(extra.optString("status")) && !"NA".equals(extra.optString("status"))) passed = false;
        JSONObject check = new JSONObject(b.toString()).put("id", ModuleRoutes.next(s, "tcd")).put("deviceId", device.optString("id")).put("projectId", device.optString("projectId"))
                .put("status", "RECEIVED").put("physicalState", passed ? "PASSED" : "FAILED").put("receivedAt", ModuleRoutes.now());
        s.list("deviceChecks").put(check);
        return ok(pick(check, "id", "status", "physicalState", "receivedAt"));
    }
}
