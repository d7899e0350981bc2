/* Replacement server (see StubServer): DPR, FIRF, SOC, team locations, marine, movements, stores & equipment, insights and the records-office device API. */
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModuleRoutes implements StubServer.Routes {
    @Override public StubServer.Resp handle(StubServer s, StubServer.Req r) throws Exception {
        String p = r.path;
        if (p.startsWith("/api/toolcheck-device/")) synchronized (s) { ready(s); return ModuleDevice.handle(s, r); }
        if (p.startsWith(ModuleFirf.UPLOAD)) synchronized (s) { return ModuleFirf.upload(s, r); }
        if (!p.matches("/api/(dpr/.+|hse/soc|team-locations|marine|insights(/decisions)?|mobile/native/(quality/firf/.+|movements(/pdf)?|assets(/use-suggestions)?)"
                + "|admin/projects/[^/]+/change-control/(auto-draft|report-wording)|assets-on-deck/(custody|stock|documents)|task-reports/[^/]+/equipment-use)")) return null;
        if (r.actor == null) return StubServer.Resp.error(401, "Authentication required");
        synchronized (s) {
            ready(s);
            JSONObject user = s.find("users", "id", r.actor), body = "GET".equals(r.method) ? new JSONObject() : r.json();
            // A login repeating an Idempotency-Key on the same path gets the first answer again (FIRF evidence steps are answered from their state).
            String key = r.header("Idempotency-Key"), slot = r.actor + "|" + p + "|" + key;
            JSONObject replies = obj(s.data, "moduleReplies");
            if (key != null && !"GET".equals(r.method) && replies.has(slot)) return StubServer.Resp.ok(replies.getJSONObject(slot));
            StubServer.Resp resp = route(s, r, user, body);
            if (resp != null && key != null && resp.status / 100 == 2 && !"GET".equals(r.method) && !p.contains("/evidence/"))
                replies.put(slot, new JSONObject(new String(resp.body, StandardCharsets.UTF_8)));
            return resp;
        }
    }

    private static StubServer.Resp route(StubServer s, StubServer.Req r, JSONObject u, JSONObject b) throws Exception {
        String p = r.path, m = r.method;
        if (p.startsWith("/api/mobile/native/quality/firf/") || p.startsWith("/api/admin/")) return ModuleFirf.route(s, r, u, b);
        if (p.equals("/api/marine") || p.startsWith("/api/mobile/native/movements")) return ModulePlans.route(s, r, u, b);
        if (p.startsWith("/api/mobile/native/assets") || p.startsWith("/api/assets-on-deck/") || p.startsWith("/api/task-reports/")) return ModuleStores.route(s, r, u, b);
        switch (m + " " + p) {
            case "GET /api/dpr/options": return dprOptions(s, u, r.q("projectId"));
            case "POST /api/dpr/team": return dprSubmit(s, u, b, "TEAM");
            case "POST /api/dpr/personal": return dprSubmit(s, u, b, "PERSONAL");
            case "POST /api/dpr/vessel": return dprSubmit(s, u, b, "VESSEL");
            case "POST /api/dpr/vessels": return addVessel(s, u, b);
            case "POST /api/dpr/ai": return "FEEDBACK".equals(b.optString("action")) ? aiFeedback(s, u, b) : aiDraft(s, u, b);
            case "POST /api/hse/soc": return soc(s, u, b);
            case "GET /api/team-locations": return locations(s, u, r.q("projectId"));
            case "POST /api/team-locations": return reportLocation(s, u, b);
            case "GET /api/insights": return insights(s, u, r.q("projectId"), false);
            case "GET /api/insights/decisions": return insights(s, u, r.q("projectId"), true);
            default: return null;
        }
    }

    // ---- shared helpers ----

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return j;
    }

    static StubServer.Resp ok(JSONObject body) { return StubServer.Resp.ok(body); }

    static StubServer.Resp fail(int status, String message) { return StubServer.Resp.error(status, message); }

    static List<JSONObject> each(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) if (a.optJSONObject(i) != null) out.add(a.optJSONObject(i));
        return out;
    }

    /** The objects of list name whose key (or dotted path) equals value. */
    static List<JSONObject> where(StubServer s, String name, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject x : each(s.list(name))) if (value.equals(str(x, key))) out.add(x);
        return out;
    }

    /** Copies of the objects with only the named fields. */
    static JSONArray map(List<JSONObject> from, String... keys) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject x : from) out.put(pick(x, keys));
        return out;
    }

    static JSONObject pick(JSONObject from, String... keys) throws Exception {
        JSONObject out = new JSONObject();
        for (String k : keys) if (from != null && from.has(k)) out.put(k, from.get(k));
        return out;
    }

    /** The first non-empty text among the keys; a key may be a dotted path. JSON null reads as "". */
    static String str(JSONObject o, String... keys) {
        for (String k : keys) {
            Object v = o;
            for (String part : k.split("\\.")) v = v instanceof JSONObject ? ((JSONObject) v).opt(part) : null;
            if (v != null && v != JSONObject.NULL && !v.toString().isEmpty()) return v.toString();
        }
        return "";
    }

    static JSONObject obj(JSONObject parent, String key) throws Exception {
        if (parent.optJSONObject(key) == null) parent.put(key, new JSONObject());
        return parent.getJSONObject(key);
    }

    static String next(StubServer s, String prefix) throws Exception {
        JSONObject counters = obj(s.data, "moduleCounters");
        counters.put(prefix, counters.optInt(prefix) + 1);
        return prefix + "-" + counters.getInt(prefix);
    }

    static String now() { return Instant.now().toString(); }

    static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", x & 0xff));
        return hex.toString();
    }

    static String sha(String text) throws Exception { return sha(text.getBytes(StandardCharsets.UTF_8)); }

    static String secret() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static JSONObject project(StubServer s, String id) { return s.find("projects", "id", id); }

    static ZoneId zone(JSONObject project) {
        try { return ZoneId.of(project.optString("timezone", "UTC")); } catch (Exception e) { return ZoneOffset.UTC; }
    }

    static LocalDate today(JSONObject project) { return LocalDate.now(zone(project)); }

    static boolean date(String text) {
        try { return text.matches("\\d{4}-\\d{2}-\\d{2}") && LocalDate.parse(text) != null; } catch (Exception e) { return false; }
    }

    static boolean supervisor(JSONObject user) {
        String roles = user.optJSONArray("roles") == null ? "" : user.optJSONArray("roles").toString();
        return roles.contains("\"SUPERVISOR\"") || roles.contains("\"ADMIN\"") || "SUPERVISOR".equals(user.optString("tenantRole")) || "ADMIN".equals(user.optString("tenantRole"));
    }

    static Set<String> teamIds(JSONObject user) {
        Set<String> ids = new LinkedHashSet<>();
        if (!str(user, "teamId").isEmpty()) ids.add(user.optString("teamId"));
        JSONArray more = user.optJSONArray("teamIds");
        for (int i = 0; more != null && i < more.length(); i++) ids.add(more.optString(i));
        return ids;
    }

    /** The projects of the user's teams, plus any listed on the user. */
    static Set<String> projectIds(StubServer s, JSONObject user) {
        Set<String> ids = new LinkedHashSet<>();
        for (String team : teamIds(user)) { JSONObject t = s.find("teams", "id", team); if (t != null) ids.add(t.optString("projectId")); }
        JSONArray more = user.optJSONArray("projectIds");
        for (int i = 0; more != null && i < more.length(); i++) ids.add(more.optString(i));
        return ids;
    }

    static boolean member(StubServer s, JSONObject user, String projectId) { return projectId != null && projectIds(s, user).contains(projectId) && project(s, projectId) != null; }

    /** Teams this login may report for in the project: every team for a supervisor, else its own. */
    static List<JSONObject> reportableTeams(StubServer s, JSONObject user, String projectId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : where(s, "teams", "projectId", projectId)) if (supervisor(user) || teamIds(user).contains(t.optString("id"))) out.add(t);
        return out;
    }

    static String label(StubServer s, String list, String id, String key) {
        JSONObject x = s.find(list, "id", id);
        return x == null ? "" : x.optString(key);
    }

    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String part : text.split("(?<=[.!?])\\s+|\\n+")) {
            String t = part.trim().replaceAll("\\s+", " ").replaceAll("[.!?]+$", "");
            if (!t.isEmpty()) out.add(Character.toUpperCase(t.charAt(0)) + t.substring(1) + ".");
        }
        return out;
    }

    /** Seed values counted from the server's start become dates and instants once. */
    private static void ready(StubServer s) throws Exception {
        if (s.data.optBoolean("modulesReady")) return;
        s.data.put("modulesReady", true);
        for (JSONObject m : each(s.list("movements"))) {
            JSONObject p = project(s, m.optString("projectId"));
            LocalDate day = today(p).plusDays(m.optInt("day"));
            m.put("date", day.toString()).put("publishedAt", now());
            for (String k : new String[]{"departure", "eta", "recovery"})
                if (m.has(k)) m.put(k + "At", day.atTime(LocalTime.parse(m.getString(k))).atZone(zone(p)).toInstant().toString());
        }
        for (JSONObject x : each(s.list("vesselPositions"))) x.put("observedAt", Instant.now().minusSeconds(60L * x.optInt("minutesAgo")).toString());
        for (JSONObject item : each(s.list("assetItems"))) {
            LocalDate day = today(project(s, item.optString("projectId")));
            if (item.has("calibrationDays")) item.put("calibrationValidUntil", day.plusDays(item.getInt("calibrationDays")).toString());
            JSONObject c = item.optJSONObject("custody");
            if (c != null && c.has("returnDays")) c.put("expectedReturnAt", Instant.now().plusSeconds(86400L * c.getInt("returnDays")).toString());
        }
        for (JSONObject d : each(s.list("toolcheckDevices"))) if (!d.has("expiresAt")) d.put("expiresAt", Instant.now().plusSeconds(86400L * d.optInt("validDays", 30)).toString());
    }

    // ---- DPR ----

    private static StubServer.Resp dprOptions(StubServer s, JSONObject u, String projectId) throws Exception {
        if (projectId.isEmpty() && !projectIds(s, u).isEmpty()) projectId = projectIds(s, u).iterator().next();
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        JSONArray strings = new JSONArray(), personnel = new JSONArray(), packages = new JSONArray();
        for (JSONObject st : where(s, "strings", "projectId", projectId))
            strings.put(pick(st, "id", "code", "name").put("towers", map(where(s, "locations", "stringId", st.optString("id")), "id", "code", "name", "type"))
                    .put("links", map(where(s, "cables", "stringId", st.optString("id")), "id", "code", "name", "primaryLocation", "linkedLocation")));
        List<JSONObject> teams = reportableTeams(s, u, projectId);
        Set<String> allowed = new LinkedHashSet<>();
        for (JSONObject t : teams) allowed.add(t.optString("id"));
        for (JSONObject p : each(s.list("personnel"))) if (allowed.contains(p.optString("teamId"))) personnel.put(pick(p, "id", "displayName", "role", "active", "teamId"));
        for (JSONObject w : where(s, "workPackages", "projectId", projectId)) {
            String team = str(w, "teamId", "team.id"), location = str(w, "locationId", "assetId"), name = CoreRoutes.name(s, w);
            if (!allowed.contains(team)) continue;
            JSONObject at = s.find("locations", "id", location);
            packages.put(o("id", w.optString("id"), "teamId", team, "shiftId", str(w, "shiftId", "shift.id"), "assetId", location,
                    "stringAssetId", str(w, "stringId", "stringAssetId"), "cableLinkAssetId", str(w, "cableId", "cableLinkAssetId"),
                    "activityDefinition", o("id", str(w, "activityId", "activity.id"), "name", str(w, "activity.name")),
                    "name", name, "template", o("name", name),
                    "asset", at == null ? null : pick(at, "code", "name"), "cableLinkAsset", s.find("cables", "id", str(w, "cableId", "cableLinkAssetId")) == null ? null
                            : pick(s.find("cables", "id", str(w, "cableId", "cableLinkAssetId")), "code")));
        }
        boolean personal = "PERSONAL".equals(u.optString("accountType"));
        return ok(o("project", pick(project(s, projectId), "id", "code", "name", "timezone"), "personalDpr", personal,
                "permissions", o("canCaptureTeam", "TEAM".equals(u.optString("accountType")) || supervisor(u), "canCaptureVessel", supervisor(u)),
                "canAddVessel", supervisor(u), "teams", map(teams, "id", "name"), "shifts", map(where(s, "shifts", "projectId", projectId), "id", "label"),
                "vessels", map(where(s, "vessels", "projectId", projectId), "id", "name", "type"), "activities", map(each(s.list("dprActivities")), "id", "name"),
                "delays", s.list("dprDelays"), "strings", strings, "personnel", personnel, "timelineActivities", s.list("timelineActivities"), "workPackages", packages));
    }

    private static StubServer.Resp dprSubmit(StubServer s, JSONObject u, JSONObject b, String type) throws Exception {
        String projectId = b.optString("projectId");
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        JSONObject options = new JSONObject(new String(dprOptions(s, u, projectId).body, StandardCharsets.UTF_8));
        boolean vessel = "VESSEL".equals(type);
        if ("TEAM".equals(type) && !options.getJSONObject("permissions").optBoolean("canCaptureTeam")
                || vessel && !options.getJSONObject("permissions").optBoolean("canCaptureVessel")
                || "PERSONAL".equals(type) && !options.optBoolean("personalDpr")) return fail(403, "This login cannot submit this kind of DPR.");
        String scope = vessel ? "vesselId" : "TEAM".equals(type) ? "teamId" : "personnelId";
        if (!has(options, vessel ? "vessels" : "TEAM".equals(type) ? "teams" : "personnel", "id", b.optString(scope)))
            return fail(403, "This login cannot report for the chosen " + (vessel ? "vessel." : "TEAM".equals(type) ? "team." : "person."));
        if (!has(options, "shifts", "id", b.optString("shiftId")) || !date(b.optString("date"))) return fail(400, "Choose a shift and a reporting date.");
        if (!vessel && (!has(options, "strings", "code", b.optString("string")) || !inProject(s, "locations", projectId, "code", b.optString("tower"))))
            return fail(400, "Choose the string and tower of this project.");
        if (!vessel && (b.optString("workCompleted").trim().isEmpty() || b.optString("leftToDo").trim().isEmpty())) return fail(400, "Work completed and Left to do are required.");
        JSONObject sign = b.optJSONObject("executionSignature");
        if (sign == null || !sign.optBoolean("declarationAccepted") || !sign.optString("signatureDataUrl").startsWith("data:image/png;base64,")
                || sign.optString("signerName").trim().length() < 2) return fail(400, "Sign the DPR and confirm the declaration before sending.");
        String id = next(s, "dpr"), received = now();
        s.list("dprReports").put(new JSONObject(b.toString()).put("id", id).put("type", type).put("status", "SUBMITTED")
                .put("submittedBy", u.optString("id")).put("receivedAt", received));
        return ok(o("id", id, "type", type, "status", "SUBMITTED", "projectId", projectId, "date", b.optString("date"), "receivedAt", received));
    }

    static boolean inProject(StubServer s, String list, String projectId, String key, String value) {
        for (JSONObject x : where(s, list, "projectId", projectId)) if (!value.isEmpty() && value.equals(x.optString(key))) return true;
        return false;
    }

    static boolean has(JSONObject options, String list, String key, String value) {
        for (JSONObject x : each(options.optJSONArray(list))) if (!value.isEmpty() && value.equals(x.optString(key))) return true;
        return false;
    }

    private static StubServer.Resp addVessel(StubServer s, JSONObject u, JSONObject b) throws Exception {
        String projectId = b.optString("projectId"), name = b.optString("name").trim().replaceAll("\\s+", " "), type = b.optString("type");
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        if (!supervisor(u)) return fail(403, "Only a supervisor can add project vessels.");
        if (name.length() < 2 || !type.matches("CTV|SOV|OTHER")) return fail(400, "Enter the vessel name and type.");
        for (JSONObject v : where(s, "vessels", "projectId", projectId))
            if (v.optString("name").equalsIgnoreCase(name)) return ok(o("vessel", pick(v, "id", "name", "type"), "existing", true));
        String id = "vessel-" + name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        if (s.find("vessels", "id", id) != null) id = next(s, id);
        JSONObject vessel = o("id", id, "projectId", projectId, "name", name, "type", type, "addedBy", u.optString("id"));
        s.list("vessels").put(vessel);
        return ok(o("vessel", pick(vessel, "id", "name", "type"), "existing", false));
    }

    /** A plain stand-in for the AI shift-summary service: it assembles the review from the notes and the project's saved records; no model is involved. */
    private static StubServer.Resp aiDraft(StubServer s, JSONObject u, JSONObject b) throws Exception {
        String projectId = b.optString("projectId"), date = b.optString("reportDate"), notes = b.optString("notes");
        boolean vessel = "VESSEL".equals(b.optString("type"));
        String scopeKey = vessel ? "vesselId" : "teamId", scope = b.optString(scopeKey);
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        JSONObject subject = s.find(vessel ? "vessels" : "teams", "id", scope);
        if (subject == null || !projectId.equals(subject.optString("projectId")) || !date(date) || s.find("shifts", "id", b.optString("shiftId")) == null || notes.length() > 3000)
            return fail(400, "Confirm your team / vessel, shift and reporting date first.");
        List<String> said = sentences(notes), done = new ArrayList<>(said);
        JSONObject previous = null;
        int sameDay = 0;
        for (JSONObject d : where(s, "dprReports", "projectId", projectId)) {
            if (!scope.equals(d.optString(scopeKey))) continue;
            if (date.equals(d.optString("date"))) { sameDay++; done.addAll(sentences(str(d, "workCompleted", "comments"))); }
            else if (d.optString("date").compareTo(date) < 0 && (previous == null || d.optString("date").compareTo(previous.optString("date")) >= 0)) previous = d;
        }
        List<String> open = new ArrayList<>();
        JSONArray sources = new JSONArray().put(o("title", "Saved DPRs · " + date, "detail", sameDay + " saved DPR(s) for this " + (vessel ? "vessel" : "team") + " on this date",
                "url", "/field/reports?projectId=" + projectId + "&date=" + date));
        if (!vessel) for (JSONObject w : where(s, "workPackages", "projectId", projectId)) {
            if (!scope.equals(str(w, "teamId", "team.id")) || !str(w, "submittedAt", "approvedAt").isEmpty()) continue;
            String name = CoreRoutes.name(s, w) + " · " + label(s, "locations", str(w, "locationId", "assetId"), "code");
            open.add(name);
            sources.put(o("title", name, "detail", "Open work package for this team", "url", "/field/work/" + w.optString("id")));
        }
        JSONArray questions = new JSONArray();
        if (said.isEmpty()) questions.put("What did the " + (vessel ? "vessel" : "team") + " complete this shift?");
        if (!notes.matches("(?s).*\\b\\d{1,2}[:.]\\d{2}\\b.*")) questions.put("Confirm the actual start and finish times.");
        if (!vessel && !notes.toLowerCase(Locale.ROOT).contains("pax")) questions.put("Confirm the PAX count for the transfers.");
        String outstanding = previous != null && !previous.optString("leftToDo").isEmpty() ? "Handover from " + previous.optString("date") + ": " + previous.optString("leftToDo") : String.join("; ", open);
        String id = next(s, "ai");
        JSONObject review = o("summary", subject.optString("name") + " · " + label(s, "shifts", b.optString("shiftId"), "label") + " · " + date + ": "
                        + (said.isEmpty() ? "no shift notes entered yet." : String.join(" ", said.subList(0, Math.min(2, said.size())))),
                "workCompleted", String.join(" ", done), "outstandingWork", outstanding,
                "nextShiftFocus", open.isEmpty() ? "Confirm the next shift's priorities with the supervisor." : "Continue " + open.get(0) + ".", "questions", questions);
        s.list("dprAiInteractions").put(o("id", id, "actorId", u.optString("id"), "projectId", projectId, "request", b, "review", review));
        return ok(o("review", review, "usedModel", false, "warning", "No AI model is connected: this summary is assembled from your notes and the project's saved records.",
                "sources", sources, "interactionId", id));
    }

    private static StubServer.Resp aiFeedback(StubServer s, JSONObject u, JSONObject b) throws Exception {
        JSONObject interaction = s.find("dprAiInteractions", "id", b.optString("interactionId"));
        if (interaction == null || !u.optString("id").equals(interaction.optString("actorId")) || !interaction.optString("projectId").equals(b.optString("projectId")))
            return fail(404, "This summary is not available to this login.");
        String signal = b.optString("signal"), correction = b.optString("correction").trim();
        if (!signal.matches("NOT_USEFUL|ACCEPTED|CORRECTED") || "CORRECTED".equals(signal) && (correction.isEmpty() || correction.length() > 1200))
            return fail(400, "Correction must be 1–1200 characters.");
        interaction.put("feedback", o("signal", signal, "correction", correction.isEmpty() ? null : correction, "at", now()));
        return ok(o("interactionId", interaction.optString("id"), "signal", signal, "recorded", true));
    }

    // ---- SOC and team locations ----

    private static StubServer.Resp soc(StubServer s, JSONObject u, JSONObject b) throws Exception {
        String projectId = b.optString("projectId");
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        if (!b.optString("observationType").matches("POSITIVE|NEGATIVE") || b.optString("description").trim().isEmpty())
            return fail(400, "Choose Positive or At risk and describe the observation.");
        String id = next(s, "soc"), received = now();
        JSONObject record = pick(b, "projectId", "observationType", "anonymous", "location", "category", "description", "immediateAction", "furtherActionRequired")
                .put("id", id).put("status", "RECEIVED").put("receivedAt", received).put("reportedBy", b.optBoolean("anonymous") ? JSONObject.NULL : u.optString("name"));
        s.list("socReports").put(record);
        return ok(o("id", id, "projectId", projectId, "status", "RECEIVED", "receivedAt", received));
    }

    private static StubServer.Resp locations(StubServer s, JSONObject u, String projectId) throws Exception {
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        JSONArray reportable = new JSONArray(), reported = new JSONArray(), planned = new JSONArray();
        for (JSONObject t : reportableTeams(s, u, projectId)) reportable.put(t.optString("id"));
        Map<String, JSONObject> latest = new LinkedHashMap<>();
        for (JSONObject x : where(s, "teamLocationReports", "projectId", projectId)) latest.put(x.optString("teamId"), x);
        for (JSONObject x : latest.values()) reported.put(pick(x, "id", "teamId", "assetCode", "action", "reportedAt", "receivedAt").put("teamName", label(s, "teams", x.optString("teamId"), "name")));
        String day = today(project(s, projectId)).toString();
        for (JSONObject m : where(s, "movements", "projectId", projectId))
            if (day.equals(m.optString("date"))) planned.put(o("teamId", m.optString("teamId"), "teamName", label(s, "teams", m.optString("teamId"), "name"), "date", day, "locations", m.optJSONArray("locations")));
        return ok(o("projectId", projectId, "actorId", u.optString("id"), "timezone", project(s, projectId).optString("timezone", "UTC"),
                "teams", map(where(s, "teams", "projectId", projectId), "id", "name"), "assets", map(where(s, "locations", "projectId", projectId), "code", "name", "type"),
                "reportableTeamIds", reportable, "reported", reported, "planned", planned));
    }

    private static StubServer.Resp reportLocation(StubServer s, JSONObject u, JSONObject b) throws Exception {
        String projectId = b.optString("projectId");
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        if (!u.optString("id").equals(b.optString("expectedActorId"))) return fail(409, "This report was made under another login.");
        boolean teamAllowed = false;
        for (JSONObject t : reportableTeams(s, u, projectId)) teamAllowed |= t.optString("id").equals(b.optString("teamId"));
        if (!teamAllowed) return fail(403, "This login cannot report for that team.");
        boolean known = inProject(s, "locations", projectId, "code", b.optString("assetCode"));
        Instant at;
        try { at = Instant.parse(b.optString("reportedAt")); } catch (Exception e) { at = null; }
        if (!known || !b.optString("action").matches("ARRIVED|DEPARTED") || at == null || at.isAfter(Instant.now().plusSeconds(60)))
            return fail(400, "Choose the team, a location of this project and an actual time.");
        String id = next(s, "tl"), received = now();
        s.list("teamLocationReports").put(pick(b, "projectId", "teamId", "assetCode", "action", "reportedAt").put("id", id).put("receivedAt", received).put("reportedBy", u.optString("id")));
        return ok(o("status", "RECEIVED", "id", id, "receivedAt", received));
    }

    // ---- insights (computed from the stored reports, issues, observations, equipment and device checks) ----

    private static StubServer.Resp insights(StubServer s, JSONObject u, String projectId, boolean decisions) throws Exception {
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        JSONObject p = project(s, projectId);
        String day = today(p).toString();
        List<JSONObject> dprs = where(s, "dprReports", "projectId", projectId), socs = where(s, "socReports", "projectId", projectId), firfs = where(s, "firfRecords", "projectId", projectId);
        int todayDprs = 0, atRisk = 0, openIssues = 0, calibration = 0, failedChecks = 0;
        Map<String, Integer> delays = new LinkedHashMap<>(), categories = new LinkedHashMap<>(), issuePlaces = new LinkedHashMap<>();
        JSONArray alerts = new JSONArray(), proposals = new JSONArray();
        for (JSONObject d : dprs) {
            if (day.equals(d.optString("date"))) todayDprs++;
            if (!d.optString("delayId").isEmpty()) delays.merge(label(s, "dprDelays", d.optString("delayId"), "name"), 1, Integer::sum);
        }
        for (JSONObject x : socs) {
            categories.merge(x.optString("category"), 1, Integer::sum);
            if ("NEGATIVE".equals(x.optString("observationType")) && x.optBoolean("furtherActionRequired")) atRisk++;
        }
        for (JSONObject f : firfs) if ("DRAFT".equals(f.optString("status"))) { openIssues++; issuePlaces.merge(str(f, "record.locationCableId"), 1, Integer::sum); }
        for (JSONObject item : where(s, "assetItems", "projectId", projectId)) {
            String state = ModuleStores.calibration(s, item);
            if (!"VALID".equals(state) && !"NOT_REQUIRED".equals(state)) {
                calibration++;
                alerts.put(o("id", "cal-" + item.optString("id"), "severity", "EXPIRED".equals(state) ? "HIGH" : "MEDIUM", "title", "Calibration " + state.toLowerCase(Locale.ROOT).replace('_', ' ') + " · " + item.optString("code"),
                        "detail", item.optString("name") + " is valid until " + item.optString("calibrationValidUntil") + "."));
            }
        }
        for (JSONObject c : each(s.list("deviceChecks"))) if (projectId.equals(c.optString("projectId")) && "FAILED".equals(c.optString("physicalState"))) failedChecks++;
        if (atRisk > 0) alerts.put(o("id", "soc-follow-up", "severity", "HIGH", "title", atRisk + " at-risk safety observation(s) need further action", "detail", "Raised through SOC cards on this project."));
        if (failedChecks > 0) alerts.put(o("id", "toolkit-failed", "severity", "MEDIUM", "title", failedChecks + " toolkit check(s) recorded shortages or damage", "detail", "Office-connected device checks that did not pass."));
        for (Map.Entry<String, Integer> e : delays.entrySet()) if (e.getValue() > 1) proposals.put(proposal("Review the recurring delay: " + e.getKey(), e.getValue() + " DPRs report this delay category.", e.getValue()));
        for (Map.Entry<String, Integer> e : categories.entrySet()) if (e.getValue() > 1 && !e.getKey().isEmpty()) proposals.put(proposal("Brief the teams on " + e.getKey(), e.getValue() + " safety observations in this category.", e.getValue()));
        for (Map.Entry<String, Integer> e : issuePlaces.entrySet()) if (e.getValue() > 1 && !e.getKey().isEmpty()) proposals.put(proposal("Inspect recurring field issues at " + e.getKey(), e.getValue() + " open FIRFs name this location.", e.getValue()));
        if (decisions) {
            JSONArray list = new JSONArray();
            for (JSONObject x : each(proposals)) list.put(o("id", "decision-" + x.optString("id"), "proposalId", x.optString("id"), "title", x.optString("title"), "detail", x.optString("detail"), "status", "AWAITING_DECISION"));
            return ok(o("project", pick(p, "id", "code", "name"), "canDecide", supervisor(u), "decisions", list));
        }
        return ok(o("project", pick(p, "id", "code", "name", "timezone"), "generatedAt", now(), "alerts", alerts, "proposals", proposals,
                "summary", o("dprReports", dprs.size(), "dprReportsToday", todayDprs, "openFieldIssues", openIssues, "safetyObservations", socs.size(), "atRiskObservations", atRisk,
                        "locationReports", where(s, "teamLocationReports", "projectId", projectId).size(), "unacknowledgedPlanRevisions", ModulePlans.unacknowledged(s, projectId),
                        "equipmentAwaitingAcceptance", ModuleStores.pending(s, projectId), "calibrationAttention", calibration, "failedToolkitChecks", failedChecks)));
    }

    private static JSONObject proposal(String title, String detail, int evidence) throws Exception {
        return o("id", "proposal-" + sha(title).substring(0, 12), "title", title, "detail", detail, "evidenceCount", evidence);
    }
}
