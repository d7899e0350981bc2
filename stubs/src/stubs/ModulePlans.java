/* Replacement server (see StubServer): vessels with plan revisions and acknowledgements, the day's movement plan and its PDF. */
package stubs;

import static stubs.ModuleRoutes.each;
import static stubs.ModuleRoutes.fail;
import static stubs.ModuleRoutes.label;
import static stubs.ModuleRoutes.map;
import static stubs.ModuleRoutes.member;
import static stubs.ModuleRoutes.o;
import static stubs.ModuleRoutes.ok;
import static stubs.ModuleRoutes.pick;
import static stubs.ModuleRoutes.str;
import static stubs.ModuleRoutes.where;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModulePlans {
    private static final String[][] EVENTS = {{"departurePort", "Departed port"}, {"arrivalField", "Arrived in field"}, {"w2wConnected", "Walk-to-work connected"},
            {"transferStart", "Transfer started"}, {"transferComplete", "Transfer complete"}, {"recoveryStart", "Recovery started"},
            {"recoveryComplete", "Recovery complete"}, {"departureField", "Departed field"}, {"arrivalPort", "Arrived in port"}};

    static StubServer.Resp route(StubServer s, StubServer.Req r, JSONObject u, JSONObject b) throws Exception {
        String projectId = "GET".equals(r.method) ? r.q("projectId") : b.optString("projectId");
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        if (r.path.equals("/api/marine")) return "GET".equals(r.method) ? ok(marine(s, u, projectId)) : acknowledge(s, u, b, projectId);
        if (!"GET".equals(r.method) || !ModuleRoutes.date(r.q("date"))) return fail(400, "Choose a valid plan date.");
        JSONObject plan = movements(s, projectId, r.q("date"));
        if (r.path.endsWith("/movements")) return ok(plan);
        JSONObject p = plan.getJSONObject("project");
        List<String> lines = new ArrayList<>();
        lines.add(p.optString("code") + " - " + p.optString("name"));
        lines.add("Date " + r.q("date") + " - revision " + plan.optInt("revision") + " - brief " + plan.optString("contentFingerprint").substring(0, 12));
        lines.add("");
        int n = 0;
        ZoneId zone = ModuleRoutes.zone(p);
        for (JSONObject m : each(plan.getJSONArray("movements"))) {
            lines.add(++n + ". " + m.optString("team") + " - " + m.optString("shift") + " - " + m.optString("vessel", "no vessel"));
            lines.add("   Locations: " + join(m.getJSONArray("locations"), " -> ") + "   Work: " + join(m.getJSONArray("work"), " | "));
            for (JSONObject i : each(m.getJSONArray("items")))
                lines.add("   " + i.optString("title") + " (rev " + i.optInt("version") + ")  departure " + time(i, "departureAt", zone) + "  ETA " + time(i, "etaAt", zone) + "  recovery " + time(i, "recoveryAt", zone));
        }
        if (n == 0) lines.add("No planned team movements for this date.");
        return new StubServer.Resp(200, "application/pdf", ModulePdf.pdf("Movement Plan", lines));
    }

    private static String join(JSONArray values, String separator) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) out.add(values.optString(i));
        return String.join(separator, out);
    }

    private static String time(JSONObject item, String key, ZoneId zone) {
        return item.optString(key).isEmpty() ? "-" : Instant.parse(item.optString(key)).atZone(zone).toLocalTime().toString();
    }

    /** The plan item as the snapshot fields the screens read. */
    private static JSONObject plan(StubServer s, JSONObject m) throws Exception {
        JSONArray codes = m.optJSONArray("locations") == null ? new JSONArray() : m.optJSONArray("locations");
        String tower = "", substation = "", string = "", cable = "";
        for (int i = 0; i < codes.length(); i++) {
            JSONObject at = s.find("locations", "code", codes.optString(i));
            if (at == null) continue;
            if ("OSS".equals(at.optString("type")) && substation.isEmpty()) substation = at.optString("code");
            else if (tower.isEmpty()) tower = at.optString("code");
            if (string.isEmpty()) string = label(s, "strings", at.optString("stringId"), "code");
        }
        for (JSONObject c : where(s, "cables", "projectId", m.optString("projectId")))
            if (codes.toString().contains("\"" + c.optString("primaryLocation") + "\"") && codes.toString().contains("\"" + c.optString("linkedLocation") + "\"")) cable = c.optString("code");
        return o("title", m.optString("title"), "version", m.optInt("version"), "status", "PUBLISHED", "teamLabel", label(s, "teams", m.optString("teamId"), "name"),
                "shiftLabel", label(s, "shifts", m.optString("shiftId"), "label"), "vesselLabel", label(s, "vessels", m.optString("vesselId"), "name"), "substation", substation,
                "stringCode", string, "towerCode", tower, "cableCode", cable, "activityLabel", join(m.optJSONArray("work") == null ? new JSONArray() : m.getJSONArray("work"), "; "),
                "phaseCode", "", "plannedStart", m.optString("date"), "plannedFinish", m.optString("date"), "departureAt", m.optString("departureAt"), "etaAt", m.optString("etaAt"),
                "recoveryAt", m.optString("recoveryAt"), "completedAt", "");
    }

    /** Published plan items from the project's today on. */
    private static List<JSONObject> current(StubServer s, String projectId) {
        String day = ModuleRoutes.today(ModuleRoutes.project(s, projectId)).toString();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject m : where(s, "movements", "projectId", projectId)) if (m.optString("date").compareTo(day) >= 0) out.add(m);
        return out;
    }

    static int unacknowledged(StubServer s, String projectId) {
        int count = 0;
        for (JSONObject m : current(s, projectId))
            if (!str(m, "vesselId").isEmpty() && s.find("planAcknowledgements", "updateId", m.optString("id") + "-r" + m.optInt("version")) == null) count++;
        return count;
    }

    private static JSONObject marine(StubServer s, JSONObject u, String projectId) throws Exception {
        JSONArray vessels = new JSONArray();
        int unassigned = 0;
        for (JSONObject m : current(s, projectId)) if (str(m, "vesselId").isEmpty()) unassigned++;
        for (JSONObject v : where(s, "vessels", "projectId", projectId)) {
            String id = v.optString("id"), mode = ModuleRoutes.supervisor(u) ? "ON_BEHALF" : "";
            JSONArray teams = new JSONArray(), personnel = new JSONArray(), plans = new JSONArray(), updates = new JSONArray(), history = new JSONArray();
            Set<String> seen = new LinkedHashSet<>();
            for (JSONObject m : current(s, projectId)) {
                if (!id.equals(m.optString("vesselId"))) continue;
                JSONObject plan = plan(s, m), ack = s.find("planAcknowledgements", "updateId", m.optString("id") + "-r" + m.optInt("version"));
                plans.put(plan);
                if (seen.add(plan.optString("teamLabel") + "|" + plan.optString("shiftLabel"))) teams.put(o("name", plan.optString("teamLabel"), "shift", plan.optString("shiftLabel")));
                updates.put(o("id", m.optString("id") + "-r" + m.optInt("version"), "revision", m.optInt("version"), "kind", m.optInt("version") > 1 ? "UPDATED" : "PUBLISHED",
                        "snapshot", plan, "previousSnapshot", null, "recordedAt", m.optString("publishedAt"), "acknowledgedAt", ack == null ? "" : ack.optString("at"),
                        "acknowledgedByName", ack == null ? "" : ack.optString("byName"), "acknowledgedOnBehalf", ack != null && ack.optBoolean("onBehalf")));
            }
            for (JSONObject c : where(s, "vesselCrew", "vesselId", id)) {
                JSONObject person = s.find("personnel", "id", c.optString("personnelId"));
                if (person != null) personnel.put(pick(person, "id", "displayName", "role"));
                if (c.optString("personnelId").equals(u.optString("personnelId"))) mode = "MEMBER";
            }
            List<JSONObject> events = new ArrayList<>();
            for (JSONObject d : where(s, "dprReports", "projectId", projectId)) {
                JSONObject op = d.optJSONObject("operational") == null ? new JSONObject() : d.optJSONObject("operational");
                if ("VESSEL".equals(d.optString("type")) && id.equals(d.optString("vesselId"))) for (String[] e : EVENTS) {
                    if (d.optString(e[0]).isEmpty()) continue;
                    boolean transfer = e[0].startsWith("transfer") || e[0].startsWith("recovery");
                    events.add(o("direction", e[1], "eventType", e[0], "location", transfer ? label(s, "locations", op.optString("locationId"), "code") : e[0].endsWith("Port") ? "Port" : "Field",
                            "cancelled", false, "occurredAt", d.optString(e[0]), "teamName", label(s, "teams", op.optString("teamId"), "name"), "paxCount", transfer && op.has("paxCount") ? op.opt("paxCount") : null,
                            "dprStatus", d.optString("status"), "sourceRef", d.optString("id")));
                }
                else if (id.equals(op.optString("vesselId")))
                    events.add(o("direction", "Team transfer", "eventType", d.optString("type") + "_DPR", "location", d.optString("tower"), "cancelled", false, "occurredAt", d.optString("startTime"),
                            "teamName", label(s, "teams", d.optString("teamId"), "name"), "paxCount", op.opt("paxCount"), "dprStatus", d.optString("status"), "sourceRef", d.optString("id")));
            }
            events.sort(Comparator.comparing((JSONObject e) -> e.optString("occurredAt")).reversed());
            for (JSONObject e : events) history.put(e);
            JSONObject position = null;
            for (JSONObject x : where(s, "vesselPositions", "vesselId", id))
                if (position == null || x.optString("observedAt").compareTo(position.optString("observedAt")) > 0) position = x;
            vessels.put(pick(v, "id", "name", "type").put("active", plans.length() > 0).put("canAcknowledge", !mode.isEmpty()).put("acknowledgementMode", mode.isEmpty() ? "NONE" : mode)
                    .put("teams", teams).put("personnel", personnel).put("plans", plans).put("updates", updates).put("history", history)
                    .put("position", position == null ? JSONObject.NULL : pick(position, "latitude", "longitude", "observedAt", "source", "recordedByName", "note")
                            .put("stale", false).put("staleAfterMinutes", 60).put("sourceRef", "position-" + id)));
        }
        return o("project", pick(ModuleRoutes.project(s, projectId), "id", "code", "name", "timezone"), "generatedAt", ModuleRoutes.now(), "aisConnected", false,
                "unassignedPlanCount", unassigned, "vessels", vessels, "locations", map(where(s, "locations", "projectId", projectId), "id", "code", "name", "type"));
    }

    /** A crew member acknowledges a revision; a supervisor records it on behalf of the vessel with a reason. */
    private static StubServer.Resp acknowledge(StubServer s, JSONObject u, JSONObject b, String projectId) throws Exception {
        if (!"ACKNOWLEDGE_UPDATE".equals(b.optString("action"))) return fail(400, "Unknown vessel action.");
        for (JSONObject v : each(marine(s, u, projectId).getJSONArray("vessels"))) for (JSONObject update : each(v.getJSONArray("updates"))) {
            if (!update.optString("id").equals(b.optString("updateId"))) continue;
            boolean onBehalf = b.optBoolean("onBehalfOfVessel");
            String reason = b.optString("reason").trim();
            if (!v.optBoolean("canAcknowledge") || onBehalf != "ON_BEHALF".equals(v.optString("acknowledgementMode")))
                return fail(403, "This login cannot acknowledge revisions for " + v.optString("name") + " this way.");
            if (onBehalf && (reason.length() < 3 || reason.length() > 500)) return fail(400, "Enter a reason between 3 and 500 characters.");
            if (update.optString("acknowledgedAt").isEmpty())
                s.list("planAcknowledgements").put(o("updateId", update.optString("id"), "projectId", projectId, "vesselId", v.optString("id"), "at", ModuleRoutes.now(),
                        "byId", u.optString("id"), "byName", u.optString("name"), "onBehalf", onBehalf, "reason", onBehalf ? reason : null, "idempotencyKey", b.optString("idempotencyKey")));
            return ok(marine(s, u, projectId));
        }
        return fail(404, "This plan revision is no longer current.");
    }

    private static JSONObject movements(StubServer s, String projectId, String date) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : where(s, "movements", "projectId", projectId)) if (date.equals(m.optString("date"))) items.add(m);
        items.sort(Comparator.comparing((JSONObject m) -> m.optString("departureAt")));
        Map<String, JSONObject> groups = new LinkedHashMap<>();
        JSONArray revisions = new JSONArray(), movements = new JSONArray();
        int revision = 0;
        for (JSONObject m : items) {
            JSONObject g = groups.get(m.optString("teamId") + "|" + m.optString("shiftId") + "|" + str(m, "vesselId"));
            if (g == null) {
                g = o("team", label(s, "teams", m.optString("teamId"), "name"), "shift", label(s, "shifts", m.optString("shiftId"), "label"),
                        "locations", new JSONArray(), "work", new JSONArray(), "items", new JSONArray());
                if (!str(m, "vesselId").isEmpty()) g.put("vessel", label(s, "vessels", m.optString("vesselId"), "name"));
                groups.put(m.optString("teamId") + "|" + m.optString("shiftId") + "|" + str(m, "vesselId"), g);
                movements.put(g);
            }
            for (String k : new String[]{"locations", "work"}) {
                JSONArray from = m.optJSONArray(k);
                for (int i = 0; from != null && i < from.length(); i++) if (!g.getJSONArray(k).toString().contains("\"" + from.optString(i) + "\"")) g.getJSONArray(k).put(from.optString(i));
            }
            g.getJSONArray("items").put(pick(m, "id", "title", "version", "departureAt", "etaAt", "recoveryAt"));
            revisions.put(pick(m, "id", "version"));
            revision = Math.max(revision, m.optInt("version"));
        }
        String encoded = URLEncoder.encode(projectId, StandardCharsets.UTF_8).replace("+", "%20").replace("%21", "!").replace("%27", "'")
                .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
        return o("project", pick(ModuleRoutes.project(s, projectId), "id", "code", "name", "timezone"), "date", date, "revision", revision,
                "contentFingerprint", ModuleRoutes.sha(projectId + "|" + date + "|" + movements), "pdfUrl", "/api/mobile/native/movements/pdf?projectId=" + encoded + "&date=" + date,
                "itemRevisions", revisions, "movements", movements, "generatedAt", ModuleRoutes.now());
    }
}
