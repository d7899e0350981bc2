/* Replacement server (see StubServer): sign-in, offline data, work packages, tool checks, library and plans. */
package stubs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.StubServer.Req;
import stubs.StubServer.Resp;

final class CoreRoutes implements StubServer.Routes {
    private static final int PAGE = 2;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern TASK = Pattern.compile("/api/task-reports/([^/]+)/(responses|evidence|activity|execution-signoff|evidence/([^/]+)/upload)");
    private static final Pattern PHOTO = Pattern.compile("/api/mobile/native/work-packages/([^/]+)/reference-photo/([^/]+)");
    private static final List<String> PATHS = Arrays.asList("/api/mobile/native/bootstrap", "/api/mobile/native/activity-clocks",
            "/api/mobile/native/tool-check", "/api/mobile/native/templates", "/api/mobile/native/work/options", "/api/mobile/native/work/start",
            "/api/planning/team-updates", "/api/mobile/native/planning/pdf", "/api/field/adaptive-workflow", "/api/field/ai");
    private static final Map<String, List<String>> GROUPS = Map.of(
            "TEAM_DPR", List.of("TEAM_CONTEXT", "TEAM_SCOPE", "TEAM_TIMING", "TEAM_HANDOVER", "TEAM_REVIEW"),
            "VESSEL_DPR", List.of("VESSEL_CONTEXT", "VESSEL_EVENTS", "VESSEL_TRANSFER", "VESSEL_NOTES", "VESSEL_REVIEW"),
            "TOOL_CHECK", List.of("TOOL_STATUS", "TOOL_QUANTITY", "TOOL_NA_REASON", "TOOL_CHECKED_BY", "TOOL_DECLARATION"));

    @Override public Resp handle(StubServer s, Req r) throws Exception {
        synchronized (s) {
            if (r.path.equals("/api/auth/app-login") && r.method.equals("POST")) return login(s, r);
            if (r.path.equals("/downloads/ClearCurrent-Toolcheck-pilot-release.json")) return release(s);
            if (r.path.equals(apkPath(s))) return new Resp(200, "application/vnd.android.package-archive", apk(s));
            Matcher task = TASK.matcher(r.path), photo = PHOTO.matcher(r.path);
            if (!task.matches() && !photo.matches() && !PATHS.contains(r.path)) return null;
            JSONObject user = r.actor == null ? null : find(s, "users", r.actor);
            if (user == null) return Resp.error(401, "Authentication required");
            if (task.matches() || photo.matches()) {
                JSONObject wp = find(s, "workPackages", (task.matches() ? task : photo).group(1));
                if (wp == null) return Resp.error(404, "Work package not found");
                if (!has(wp.optJSONArray("assignedTo"), user.optString("id"))) return Resp.error(403, "This work package is not assigned to this account");
                String part = photo.matches() ? "photo" : task.group(3) != null ? "upload" : task.group(2);
                switch (r.method + " " + part) {
                    case "GET photo": return photo(s, r, wp, photo.group(2));
                    case "PUT responses": return answer(s, r, user, wp);
                    case "POST evidence": return evidence(s, r, wp);
                    case "PUT upload": return upload(s, r, user, wp, task.group(3));
                    case "GET activity": return Resp.ok(clock(s, wp));
                    case "POST activity": return act(s, r, user, wp);
                    case "GET execution-signoff": return signoff(s, user, wp);
                    case "POST execution-signoff": return sign(s, r, user, wp);
                    default: return Resp.error(405, "Method not allowed");
                }
            }
            switch (r.method + " " + r.path) {
                case "GET /api/mobile/native/bootstrap": return bootstrap(s, r, user);
                case "GET /api/mobile/native/activity-clocks": return clocks(s, r, user);
                case "GET /api/mobile/native/tool-check": return toolCheck(s, r, user);
                case "POST /api/mobile/native/tool-check": return recordCheck(s, r, user);
                case "GET /api/mobile/native/templates": return library(s, user);
                case "GET /api/mobile/native/work/options": return options(s, user);
                case "POST /api/mobile/native/work/start": return start(s, r, user);
                case "GET /api/planning/team-updates": return teamPlans(s, r, user);
                case "POST /api/planning/team-updates": return acknowledge(s, r, user);
                case "GET /api/mobile/native/planning/pdf": return planPdf(s, r, user);
                case "GET /api/field/adaptive-workflow": return adaptive(s, r, user, null);
                case "POST /api/field/adaptive-workflow": return adaptive(s, r, user, r.json());
                case "POST /api/field/ai": return AiStandIn.handle(s, user, r.json());
                default: return Resp.error(405, "Method not allowed");
            }
        }
    }

    // ---- sign-in, release, offline download ----

    private static Resp login(StubServer s, Req r) throws Exception {
        JSONObject body = r.json();
        String identifier = body.optString("identifier").trim(), password = body.optString("password");
        if (identifier.isEmpty() || password.isEmpty()) return Resp.error(400, "Team login and password are required");
        for (JSONObject user : rows(s.list("users"))) {
            if (!user.optString("identifier").equalsIgnoreCase(identifier) || !user.optString("password").equals(password)) continue;
            byte[] random = new byte[32];
            RANDOM.nextBytes(random);
            String session = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            s.sessions.put(session, user.optString("id"));
            return Resp.ok(o("user", userOut(s, user))).header("Set-Cookie", "oep_session=" + session + "; Path=/; HttpOnly; Secure; SameSite=Lax");
        }
        return Resp.error(401, "Invalid app credentials");
    }

    private static Resp release(StubServer s) throws Exception {
        JSONObject release = s.data.getJSONObject("release");
        return Resp.ok(o("releaseType", "SIGNED_PILOT", "implementation", "PURE_NATIVE_ANDROID", "appId", "com.pelmemex.fieldops.toolcheck.pilot",
                "channel", "toolcheck-pilot", "versionCode", release.getLong("versionCode"), "versionName", release.getString("versionName"), "apkSha256", sha(apk(s)),
                "serverUrl", s.origin(), "downloadPath", apkPath(s)));
    }

    private static String apkPath(StubServer s) throws Exception {
        return "/downloads/ClearCurrent-Toolcheck-pilot-" + s.data.getJSONObject("release").getLong("versionCode") + ".apk";
    }

    /** The release's APK: the bytes of the stubs/ file its seed entry names. */
    private static byte[] apk(StubServer s) throws Exception {
        return Files.readAllBytes(new File(s.dir, s.data.getJSONObject("release").getString("apk")).toPath());
    }

    private static JSONObject userOut(StubServer s, JSONObject user) throws Exception {
        return o("id", user.optString("id"), "name", user.optString("name"), "tenantId", s.data.optString("tenantId"), "accountType", user.optString("accountType"),
                "tenantRole", user.optString("tenantRole"), "roles", user.optJSONArray("roles"), "teamId", user.optString("teamId"), "personnelId", user.optString("personnelId"));
    }

    /** The bootstrap snapshot in pages of PAGE rows; a cursor names the snapshot it belongs to and the next offset. */
    private static Resp bootstrap(StubServer s, Req r, JSONObject user) throws Exception {
        JSONArray rows = new JSONArray(), projects = new JSONArray(), people = new JSONArray();
        for (JSONObject wp : assigned(s, user)) rows.put(row(s, user, wp));
        for (JSONObject project : projects(s, user)) {
            projects.put(o("id", project.optString("id"), "code", project.optString("code"), "name", project.optString("name"), "timezone", project.optString("timezone")));
            for (JSONObject person : personnel(s, project.optString("id"), null))
                people.put(o("id", person.optString("id"), "displayName", person.optString("displayName"), "teamId", person.optString("teamId"), "active", true));
        }
        JSONObject release = s.data.getJSONObject("release");
        JSONObject page = o("user", userOut(s, user), "projects", projects, "currentPersonnel", people,
                "capabilities", user.optJSONObject("capabilities") == null ? new JSONObject() : user.optJSONObject("capabilities"),
                "appRelease", o("latestVersionCode", release.getLong("versionCode"), "latestVersionName", release.getString("versionName")));
        String snapshot = sha(page.toString() + rows);
        int offset = 0;
        if (!r.q("cursor").isEmpty()) {
            Matcher cursor = Pattern.compile("([a-f0-9]{32})-([0-9]{1,5})").matcher(r.q("cursor"));
            if (!cursor.matches()) return Resp.error(400, "Invalid download cursor");
            if (!snapshot.startsWith(cursor.group(1)))
                return Resp.json(409, o("error", "Your assigned work changed during the download. Download it again.", "code", "BOOTSTRAP_SNAPSHOT_CHANGED"));
            offset = Integer.parseInt(cursor.group(2));
            if (offset > rows.length()) return Resp.error(400, "Invalid download cursor");
        }
        int end = Math.min(rows.length(), offset + PAGE);
        JSONArray slice = new JSONArray();
        for (int i = offset; i < end; i++) slice.put(rows.get(i));
        return Resp.ok(page.put("workPackages", slice).put("pageInfo", o("protocol", 2, "snapshotId", snapshot, "offset", offset, "total", rows.length(),
                "nextCursor", end < rows.length() ? snapshot.substring(0, 32) + "-" + end : null)));
    }

    /** One downloaded work package as the app reads it. */
    static JSONObject row(StubServer s, JSONObject user, JSONObject wp) throws Exception {
        JSONObject template = find(s, "templates", wp.optString("templateId")), project = find(s, "projects", wp.optString("projectId"));
        JSONObject team = find(s, "teams", wp.optString("teamId")), location = find(s, "locations", wp.optString("locationId"));
        JSONObject string = find(s, "strings", wp.optString("stringId")), cable = find(s, "cables", wp.optString("cableId"));
        JSONObject shift = shiftOf(s, project, wp);
        JSONArray people = new JSONArray();
        for (JSONObject person : personnel(s, project.optString("id"), team.optString("id")))
            people.put(o("id", person.optString("id"), "displayName", person.optString("displayName")));
        JSONObject row = o("id", wp.optString("id"), "projectId", project.optString("id"), "serverVersion", wp.optInt("serverVersion"),
                "status", wp.optString("status"), "statusLabel", locked(wp) ? "Signed and sent" : wp.optJSONArray("responses") == null ? "Not started" : "In progress", "canExecute", !locked(wp), "assignedToCurrentUser", true, "assignmentStatus", "ASSIGNED",
                "gate", o("totalSteps", steps(template).size(), "complete", locked(wp) || eligibility(wp, template) == null),
                "downloadedAllSteps", true, "functionExecution", template.optBoolean("functionExecution"), "template", published(s, template, wp.optString("id")),
                "responses", new JSONArray(wp.optJSONArray("responses") == null ? "[]" : wp.optJSONArray("responses").toString()), "personnel", people,
                "activity", o("id", template.optString("id"), "name", name(s, wp)), "string", string == null ? "" : string.optString("code"),
                "tower", location.optString("code"), "location", location.optString("name"), "locationId", location.optString("id"),
                "cable", cable == null ? "" : cable.optString("code"), "asset", o("code", location.optString("code"), "name", location.optString("name")),
                "project", o("id", project.optString("id"), "code", project.optString("code")), "team", o("id", team.optString("id"), "name", team.optString("name")),
                "shift", o("id", shift.optString("id"), "label", shift.optString("label")),
                "toolCheck", gate(s, project, team, location, shift, "QUICK", template.optBoolean("toolCheckRequired")));
        if (locked(wp)) row.put("submittedAt", wp.optString("submittedAt"));
        return row;
    }

    /** A work package's name: its template's. */
    static String name(StubServer s, JSONObject wp) { return find(s, "templates", wp.optString("templateId")).optString("name"); }

    /** A template as published: project reference, and example-photo addresses for one work package. */
    private static JSONObject published(StubServer s, JSONObject template, String workPackageId) throws Exception {
        JSONObject out = new JSONObject(template.toString());
        JSONObject project = find(s, "projects", template.optString("projectId"));
        out.put("project", o("id", project.optString("id"), "code", project.optString("code")));
        for (JSONObject step : steps(out)) for (JSONObject rule : rows(step.optJSONArray("evidence"))) {
            if (rule.remove("referencePhoto") != null && workPackageId != null)
                rule.put("referencePhotoUrl", "/api/mobile/native/work-packages/" + workPackageId + "/reference-photo/" + rule.optString("id") + "?templateVersionId=" + template.optString("versionId"));
        }
        return out;
    }

    // ---- work package writes ----

    private static Resp answer(StubServer s, Req r, JSONObject user, JSONObject wp) throws Exception {
        JSONObject body = r.json();
        String key = key(r, body);
        if (applied(wp, key)) return Resp.ok(o("workPackageId", wp.optString("id"), "serverVersion", wp.optInt("serverVersion"), "replayed", true));
        Resp refused = writable(wp, body);
        if (refused != null) return refused;
        JSONObject step = step(find(s, "templates", wp.optString("templateId")), body.optString("stepId"));
        String status = body.optString("status", "OPEN");
        if (step == null) return Resp.error(400, "This step is not part of the published work package");
        if (!status.equals("OPEN") && !status.equals("COMPLETED") || body.optJSONObject("value") == null)
            return Resp.error(400, "A step answer needs a value and the status OPEN or COMPLETED");
        JSONObject saved = response(wp, step.optString("id"), true).put("status", status).put("value", body.getJSONObject("value"))
                .put("updatedAt", now().toString()).put("updatedBy", user.optString("id"));
        wp.put("serverVersion", wp.optInt("serverVersion") + 1).put("status", "IN_PROGRESS");
        remember(wp, key);
        return Resp.ok(o("workPackageId", wp.optString("id"), "serverVersion", wp.optInt("serverVersion"), "response", new JSONObject(saved.toString())));
    }

    private static Resp evidence(StubServer s, Req r, JSONObject wp) throws Exception {
        JSONObject body = r.json();
        String clientId = body.optString("clientId"), rule = body.optString("requirementId");
        JSONObject step = step(find(s, "templates", wp.optString("templateId")), body.optString("stepId"));
        if (!clientId.matches("[A-Za-z0-9_-]{1,100}") || step == null) return Resp.error(400, "The photo needs its own id and a step of this work package");
        if (!rule.isEmpty() && byId(step.optJSONArray("evidence"), rule) == null) return Resp.error(400, "This photo requirement is not part of the step");
        if (!Arrays.asList("image/jpeg", "image/png", "image/webp").contains(body.optString("mimeType"))
                || body.optLong("size") < 1 || body.optLong("size") > 25L << 20 || !body.optString("checksum").matches("[a-f0-9]{64}"))
            return Resp.error(400, "The photo type, size or checksum is invalid");
        JSONObject known = null;
        for (JSONObject e : rows(wp.optJSONArray("evidence"))) if (clientId.equals(e.optString("clientId"))) known = e;
        if (known != null && (!known.optString("checksum").equals(body.optString("checksum")) || !known.optString("stepId").equals(step.optString("id"))))
            return Resp.error(409, "This photo id was already used for other evidence");
        if (known == null && locked(wp)) return Resp.error(409, "This report was signed and sent; it is read only.");
        if (known == null) {
            known = o("clientId", clientId, "stepId", step.optString("id"), "requirementId", rule, "mimeType", body.optString("mimeType"), "size", body.optLong("size"),
                    "checksum", body.optString("checksum"), "caption", body.optString("caption"), "capturedAt", body.optString("capturedAt"),
                    "source", body.optString("source"), "uploaded", false);
            list(wp, "evidence").put(known);
        }
        return Resp.json(201, o("attachmentId", clientId, "uploadUrl", "/api/task-reports/" + wp.optString("id") + "/evidence/" + clientId + "/upload",
                "uploaded", known.optBoolean("uploaded")));
    }

    private static Resp upload(StubServer s, Req r, JSONObject user, JSONObject wp, String clientId) throws Exception {
        JSONObject photo = null;
        for (JSONObject e : rows(wp.optJSONArray("evidence"))) if (clientId.equals(e.optString("clientId"))) photo = e;
        if (photo == null) return Resp.error(404, "Announce the photo before uploading it");
        String type = String.valueOf(r.header("Content-Type")).split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (!type.equals(photo.optString("mimeType"))) return Resp.error(415, "The photo type differs from its record");
        if (r.body.length != photo.optLong("size") || !sha(r.body).equals(photo.optString("checksum")))
            return Resp.error(422, "The uploaded bytes do not match the photo checksum");
        if (!photo.optBoolean("uploaded")) {
            photo.put("uploaded", true).put("uploadedAt", now().toString()).put("uploadedBy", user.optString("id"));
            JSONObject counted = response(wp, photo.optString("stepId"), true);
            counted.put("evidenceCount", counted.optInt("evidenceCount") + 1);
            list(counted, "confirmedEvidenceIds").put(clientId);
            if (!photo.optString("requirementId").isEmpty()) {
                JSONObject byRule = byKey(counted.optJSONArray("evidenceByRule"), "ruleId", photo.optString("requirementId"));
                if (byRule == null) list(counted, "evidenceByRule").put(byRule = o("ruleId", photo.optString("requirementId"), "count", 0));
                byRule.put("count", byRule.optInt("count") + 1);
            }
        }
        return Resp.ok(o("attachmentId", clientId, "uploaded", true, "checksum", photo.optString("checksum")));
    }

    private static Resp photo(StubServer s, Req r, JSONObject wp, String evidenceId) throws Exception {
        JSONObject template = find(s, "templates", wp.optString("templateId")), rule = null;
        for (JSONObject step : steps(template)) if (rule == null) rule = byId(step.optJSONArray("evidence"), evidenceId);
        if (rule == null || rule.optJSONObject("referencePhoto") == null) return Resp.error(404, "No example photo is published for this requirement");
        if (!template.optString("versionId").equals(r.q("templateVersionId"))) return Resp.error(409, "This example belongs to another template revision");
        JSONObject example = rule.getJSONObject("referencePhoto");
        JSONArray rgb = example.getJSONArray("rgb");
        byte[] png = Media.png(rgb.getInt(0), rgb.getInt(1), rgb.getInt(2), example.optString("caption"));
        return new Resp(200, "image/png", png).header("X-FieldOps-Template-Version", template.optString("versionId"))
                .header("X-FieldOps-Reference-Sha256", sha(png));
    }

    // ---- activity clock ----

    private static JSONObject clock(StubServer s, JSONObject wp) throws Exception {
        JSONObject clock = wp.optJSONObject("clock") == null ? o("state", "IDLE", "current", null, "lastRecordedAt", null) : wp.getJSONObject("clock");
        return o("workPackageId", wp.optString("id"), "serverVersion", wp.optInt("serverVersion"), "readOnly", locked(wp), "state", clock.optString("state"),
                "current", clock.opt("current"), "lastRecordedAt", clock.opt("lastRecordedAt"),
                "scope", o("projectId", wp.optString("projectId"), "assetId", wp.optString("locationId"), "clockScope", "TEAM", "teamId", wp.optString("teamId"),
                        "shiftId", shiftOf(s, find(s, "projects", wp.optString("projectId")), wp).optString("id")));
    }

    /** IDLE -START-> WORKING -PAUSE-> PAUSED -START-> WORKING; WORKING or PAUSED -FINISH-> FINISHED. */
    private static Resp act(StubServer s, Req r, JSONObject user, JSONObject wp) throws Exception {
        JSONObject body = r.json();
        String key = key(r, body), action = body.optString("action"), kind = body.optString("pauseKind"), reason = body.optString("reason").trim();
        if (applied(wp, key)) return Resp.ok(clock(s, wp));
        Resp refused = writable(wp, body);
        if (refused != null) return refused;
        Instant at;
        try { at = Instant.parse(body.optString("occurredAt")); } catch (Exception e) { return Resp.error(400, "occurredAt must be an ISO-8601 instant"); }
        if (at.isAfter(Instant.now().plusSeconds(300))) return Resp.error(400, "The action time lies in the future");
        if (wp.optJSONObject("clock") == null) wp.put("clock", o("state", "IDLE", "events", new JSONArray()));
        JSONObject clock = wp.getJSONObject("clock");
        String state = clock.optString("state"), next, code, timeClass = "PRODUCTIVE";
        if (action.equals("START") && (state.equals("IDLE") || state.equals("PAUSED"))) { next = "WORKING"; code = state.equals("IDLE") ? "WORK_STARTED" : "WORK_RESUMED"; }
        else if (action.equals("PAUSE") && state.equals("WORKING")) {
            if (!Arrays.asList("WAITING", "TRANSFER", "BREAK").contains(kind)) return Resp.error(400, "Choose why work is paused");
            if (kind.equals("WAITING") && reason.isEmpty()) return Resp.error(400, "Waiting time needs a reason");
            next = "PAUSED"; code = "PAUSED_" + kind; timeClass = kind.equals("WAITING") ? "DOWNTIME" : kind;
        } else if (action.equals("FINISH") && (state.equals("WORKING") || state.equals("PAUSED"))) { next = "FINISHED"; code = "WORK_FINISHED"; }
        else return Resp.error(409, "The clock cannot " + action.toLowerCase(Locale.ROOT) + " while it is " + state.toLowerCase(Locale.ROOT));
        JSONObject event = o("id", "clk-" + UUID.randomUUID(), "eventCode", code, "subject", body.optString("subject"), "timeClass", timeClass,
                "occurredAt", at.toString(), "reason", reason, "recordedBy", user.optString("id"));
        list(clock, "events").put(event);
        clock.put("state", next).put("current", next.equals("FINISHED") ? JSONObject.NULL : event).put("lastRecordedAt", at.toString());
        remember(wp, key);
        return Resp.ok(clock(s, wp));
    }

    private static Resp clocks(StubServer s, Req r, JSONObject user) throws Exception {
        String projectId = r.q("projectId");
        List<String> ids = Arrays.asList(r.q("workPackageIds").split(","));
        if (ownProject(s, user, projectId) == null) return Resp.error(403, "This project is not available to this account");
        if (ids.size() > 32 || new HashSet<>(ids).size() != ids.size() || ids.contains("")) return Resp.error(400, "Ask for 1 to 32 distinct work packages");
        JSONArray entries = new JSONArray();
        for (String id : ids) {
            JSONObject wp = find(s, "workPackages", id);
            if (wp == null || !projectId.equals(wp.optString("projectId"))) entries.put(o("workPackageId", id, "availability", "UNAVAILABLE", "status", 404));
            else if (!has(wp.optJSONArray("assignedTo"), user.optString("id"))) entries.put(o("workPackageId", id, "availability", "UNAVAILABLE", "status", 403));
            else entries.put(o("workPackageId", id, "availability", "AVAILABLE", "snapshot", clock(s, wp)));
        }
        return Resp.ok(o("scope", o("userId", user.optString("id"), "tenantId", s.data.optString("tenantId"), "projectId", projectId), "entries", entries));
    }

    // ---- execution sign-off ----

    private static Resp signoff(StubServer s, JSONObject user, JSONObject wp) throws Exception {
        String missing = locked(wp) ? null : eligibility(wp, find(s, "templates", wp.optString("templateId")));
        JSONObject out = o("workPackageId", wp.optString("id"), "serverVersion", wp.optInt("serverVersion"), "status", wp.optString("status"),
                "locked", locked(wp), "canSign", !locked(wp), "ready", missing == null, "teamAccount", "TEAM".equals(user.optString("accountType")),
                "signer", o("id", user.optString("id"), "name", user.optString("name")));
        return Resp.ok(missing == null ? out : out.put("eligibilityError", missing));
    }

    private static Resp sign(StubServer s, Req r, JSONObject user, JSONObject wp) throws Exception {
        JSONObject body = r.json(), signed = wp.optJSONObject("signoff");
        String key = key(r, body);
        if (signed != null && !key.isEmpty() && key.equals(signed.optString("idempotencyKey")))
            return Resp.ok(o("signed", true, "replayed", true, "serverVersion", wp.optInt("serverVersion"), "status", wp.optString("status"), "submittedAt", wp.optString("submittedAt")));
        if (locked(wp)) return Resp.error(409, "This report was already signed and sent.");
        if (body.optInt("baseVersion", -1) != wp.optInt("serverVersion"))
            return Resp.json(409, o("error", "The saved report changed. Refresh assigned work and check it before signing.", "code", "VERSION_CONFLICT", "serverVersion", wp.optInt("serverVersion")));
        if (!body.optBoolean("declarationAccepted") || !png(body.optString("signature"))) return Resp.error(400, "Draw a valid signature and confirm the declaration.");
        JSONObject person = o("id", user.optString("personnelId"), "displayName", user.optString("name"));
        if ("TEAM".equals(user.optString("accountType"))) {
            person = body.optJSONObject("signerPerson");
            if (person == null || byId(new JSONArray(personnel(s, wp.optString("projectId"), wp.optString("teamId"))), person.optString("id")) == null)
                return Resp.error(400, "Choose the permitted person who is signing.");
        }
        String missing = eligibility(wp, find(s, "templates", wp.optString("templateId")));
        if (missing != null) return Resp.error(422, missing);
        wp.put("signoff", o("idempotencyKey", key, "signedBy", user.optString("id"), "signerPerson", person, "signedAt", now().toString(),
                "signatureSha256", sha(Base64.getDecoder().decode(body.optString("signature").substring(22)))));
        wp.put("status", "AWAITING_SUPERVISOR_REVIEW").put("submittedAt", now().toString()).put("serverVersion", wp.optInt("serverVersion") + 1);
        return Resp.ok(o("signed", true, "replayed", false, "serverVersion", wp.optInt("serverVersion"), "status", wp.optString("status"), "submittedAt", wp.optString("submittedAt")));
    }

    /** Why the report cannot be signed yet, or null when every step is completed and passed with its photos uploaded. */
    private static String eligibility(JSONObject wp, JSONObject template) {
        for (JSONObject step : steps(template)) {
            JSONObject answer = response(wp, step.optString("id"));
            JSONObject value = answer == null ? null : answer.optJSONObject("value");
            if (answer == null || !"COMPLETED".equals(answer.optString("status")) || value == null || !"PASS".equals(value.optString("criteria")))
                return "Complete and pass \"" + step.optString("title") + "\" before signing.";
            for (JSONObject rule : rows(step.optJSONArray("evidence"))) {
                JSONObject count = byKey(answer.optJSONArray("evidenceByRule"), "ruleId", rule.optString("id"));
                if (rule.optBoolean("required") && (count == null ? 0 : count.optInt("count")) < Math.max(1, rule.optInt("minCount", 1)))
                    return "Upload the photos for \"" + rule.optString("label") + "\" and synchronize before signing.";
            }
        }
        return null;
    }

    // ---- tool checks ----

    private static Resp toolCheck(StubServer s, Req r, JSONObject user) throws Exception {
        String mode = r.q("mode").isEmpty() ? "QUICK" : r.q("mode");
        if (!mode.equals("QUICK") && !mode.equals("FULL")) return Resp.error(400, "Unknown tool check mode");
        JSONObject project, team, location, start = byKey(s.list("templates"), "versionId", r.q("startTemplateVersionId"));
        boolean required = true;
        if (!r.q("workPackageId").isEmpty()) {
            JSONObject wp = find(s, "workPackages", r.q("workPackageId"));
            if (wp == null || !has(wp.optJSONArray("assignedTo"), user.optString("id"))) return Resp.error(404, "Work package not found");
            project = find(s, "projects", wp.optString("projectId"));
            team = find(s, "teams", wp.optString("teamId"));
            location = find(s, "locations", wp.optString("locationId"));
            required = find(s, "templates", wp.optString("templateId")).optBoolean("toolCheckRequired");
        } else {
            project = ownProject(s, user, r.q("projectId"));
            team = inProject(s, "teams", r.q("teamId"), project);
            location = inProject(s, "locations", r.q("locationId"), project);
            if (project == null || team == null && !r.q("teamId").isEmpty() || location == null && !r.q("locationId").isEmpty())
                return Resp.error(404, "This project, team or location is not available to this account");
            if (start != null) required = start.optBoolean("toolCheckRequired");
        }
        JSONObject shift = r.q("shiftId").isEmpty() ? currentShift(s, project) : inProject(s, "shifts", r.q("shiftId"), project);
        if (shift == null) return Resp.error(404, "This shift is not part of the project");
        return Resp.ok(gate(s, project, team, location, shift, mode, required));
    }

    /** The tool-check gate of one team, location and shift window: the kit, the weekly inventory and the job-start check. */
    private static JSONObject gate(StubServer s, JSONObject project, JSONObject team, JSONObject location, JSONObject shift, String mode, boolean required) throws Exception {
        String projectId = project.optString("id"), teamId = team == null ? "" : team.optString("id"), locationId = location == null ? "" : location.optString("id");
        Instant[] window = window(project, shift);
        JSONArray teams = new JSONArray(), shifts = new JSONArray(), locations = new JSONArray(), people = new JSONArray();
        for (JSONObject t : rows(s.list("teams"))) if (projectId.equals(t.optString("projectId"))) teams.put(o("id", t.optString("id"), "name", t.optString("name")));
        for (JSONObject t : rows(s.list("shifts"))) if (projectId.equals(t.optString("projectId"))) shifts.put(o("id", t.optString("id"), "label", t.optString("label")));
        for (JSONObject t : rows(s.list("locations"))) if (projectId.equals(t.optString("projectId")) && Arrays.asList("TOWER", "OSS").contains(t.optString("type")))
            locations.put(o("id", t.optString("id"), "code", t.optString("code"), "name", t.optString("name")));
        for (JSONObject person : personnel(s, projectId, team == null ? null : teamId))
            people.put(o("id", person.optString("id"), "displayName", person.optString("displayName"), "teamId", person.optString("teamId"), "role", person.optString("role")));
        JSONObject gate = o("mode", mode, "required", required, "kitRequired", required, "readinessKind", "TOOLS", "teams", teams, "shifts", shifts,
                "locations", locations, "personnel", people, "context", o("projectId", projectId, "teamId", teamId, "locationId", locationId,
                        "shiftId", shift.optString("id"), "startsAt", window[0].toString(), "endsAt", window[1].toString(), "timezone", project.optString("timezone"),
                        "teamName", team == null ? "" : team.optString("name"), "locationName", location == null ? "" : location.optString("name"),
                        "readinessKind", "TOOLS", "readinessActivityCode", ""));
        if (!required) return gate.put("state", "NOT_APPLICABLE").put("kitState", "NOT_APPLICABLE").put("message", "No toolkit check is required for this work. Follow the assigned procedures.");
        JSONObject kit = null;
        for (JSONObject t : rows(s.list("templates"))) if (projectId.equals(t.optString("projectId")) && "TEAM_SHIFT_TOOL_CHECK".equals(t.optString("workPackageType"))) kit = t;
        JSONArray sections = new JSONArray();
        for (JSONObject section : rows(kit.optJSONArray("sections"))) {
            JSONArray items = new JSONArray();
            for (JSONObject step : rows(section.optJSONArray("steps"))) {
                JSONObject tool = step.getJSONObject("config").getJSONObject("toolCheck");
                if (!tool.optBoolean("excluded")) items.put(o("id", step.optString("id"), "label", step.optString("title"), "quantity", tool.optString("quantity"),
                        "expectedQuantity", tool.opt("expectedQuantity"), "allowNa", tool.optBoolean("allowNa")));
            }
            sections.put(o("title", section.optString("title"), "items", items));
        }
        String version = kit.optString("versionId");
        gate.put("template", o("id", kit.optString("id"), "versionId", version, "name", kit.optString("name"), "revision", kit.optString("revision"), "code", kit.optString("code"), "sections", sections))
                .put("toolkitProfileId", kit.optString("id")).put("toolkitProfileVersion", Integer.parseInt(kit.optString("revision"))).put("toolkitCatalogHash", sha(sections.toString()));
        JSONObject weekly = null, quick = null;
        for (JSONObject check : rows(s.list("toolChecks")))
            if ("FULL".equals(check.optString("mode")) && projectId.equals(check.optString("projectId")) && teamId.equals(check.optString("teamId"))
                    && version.equals(check.optString("templateVersionId")) && (weekly == null || !checkedAt(check).isBefore(checkedAt(weekly)))) weekly = check;
        Instant expires = weekly == null ? Instant.EPOCH : checkedAt(weekly).plus(Duration.ofDays(7));
        boolean weeklyValid = Instant.now().isBefore(expires) && ("PASSED".equals(weekly.optString("state"))
                || weekly.optBoolean("shortagesRecorded") && !weekly.optBoolean("fullRequired"));
        for (JSONObject check : rows(s.list("toolChecks")))
            if ("QUICK".equals(check.optString("mode")) && weekly != null && weekly.optString("checkId").equals(check.optString("inventoryCheckId"))
                    && projectId.equals(check.optString("projectId")) && teamId.equals(check.optString("teamId")) && locationId.equals(check.optString("locationId"))
                    && shift.optString("id").equals(check.optString("shiftId")) && window[0].toString().equals(check.optString("startsAt"))) quick = check;
        if (weekly != null) gate.put("weeklyInventory", o("state", Instant.now().isBefore(expires) ? weekly.optString("state") : "EXPIRED",
                "checkId", weekly.optString("checkId"), "checkedAt", checkedAt(weekly).toString(), "expiresAt", expires.toString(), "templateVersionId", version,
                "shortagesRecorded", weekly.optBoolean("shortagesRecorded"), "fullRequired", weekly.optBoolean("fullRequired")));
        boolean full = mode.equals("FULL");
        String state = full ? (weeklyValid ? "PASSED" : weekly != null && "FAILED".equals(weekly.optString("state")) ? "FAILED" : "REQUIRED")
                : quick != null && weeklyValid ? "PASSED" : "REQUIRED";
        JSONObject check = full ? weekly : quick;
        if (check != null) gate.put("checkId", check.optString("checkId")).put("checkedAt", checkedAt(check).toString());
        if (quick != null && !full) gate.put("inventoryCheckId", quick.optString("inventoryCheckId"));
        return gate.put("state", state).put("kitState", state).put("fullRequired", !weeklyValid).put("message",
                !weeklyValid ? "Complete the weekly full team inventory, then confirm the tools for this job."
                : full ? "Full team inventory valid until " + expires + "." : state.equals("PASSED") ? "Toolkit confirmed for this shift and location."
                : "Confirm the tools needed for this job for the current shift.");
    }

    private static Resp recordCheck(StubServer s, Req r, JSONObject user) throws Exception {
        JSONObject body = r.json();
        String key = key(r, body), mode = body.optString("mode");
        JSONObject project = ownProject(s, user, body.optString("projectId"));
        JSONObject team = inProject(s, "teams", body.optString("teamId"), project), shift = inProject(s, "shifts", body.optString("shiftId"), project);
        JSONObject location = body.isNull("locationId") ? null : inProject(s, "locations", body.optString("locationId"), project);
        if (project == null || team == null || shift == null || location == null && !body.isNull("locationId") && !body.optString("locationId").isEmpty())
            return Resp.error(404, "This project, team, shift or location is not available to this account");
        if (!mode.equals("QUICK") && !mode.equals("FULL")) return Resp.error(400, "Only QUICK and FULL tool checks are recorded on this project");
        if (byKey(s.list("toolChecks"), "idempotencyKey", key) != null) return Resp.ok(gate(s, project, team, location, shift, mode, true));
        Instant[] window = window(project, shift);
        if (!window[0].toString().equals(body.optString("startsAt")) || !window[1].toString().equals(body.optString("endsAt")) || Instant.now().isBefore(window[0]))
            return Resp.error(409, "This shift window is not the current one. Choose the current shift and check again.");
        JSONObject current = gate(s, project, team, location, shift, mode, true), template = current.getJSONObject("template");
        if (!template.optString("versionId").equals(body.optString("templateVersionId"))) return Resp.error(409, "The published inventory revision changed. Reload the check.");
        JSONObject checker = body.optJSONObject("checkedBy");
        if (!body.optBoolean("declarationAccepted") || !png(body.optString("signatureDataUrl")) || checker == null
                || byId(current.getJSONArray("personnel"), checker.optString("id")) == null)
            return Resp.error(400, "Choose the technician who checked the tools, sign and confirm the declaration.");
        boolean shortage = false, damaged = false;
        if (mode.equals("QUICK")) {
            JSONObject weekly = current.optJSONObject("weeklyInventory");
            if (current.optBoolean("fullRequired")) return Resp.json(409, o("error", "A current weekly inventory is required first.", "code", "TOOL_CHECK_FULL_REQUIRED", "toolCheck", current));
            if (location == null || !body.optBoolean("toolsPresent") || !weekly.optString("checkId").equals(body.optString("inventoryCheckId")))
                return Resp.error(409, "Confirm the tools for this location against the current weekly inventory.");
        } else for (JSONObject section : rows(template.getJSONArray("sections"))) for (JSONObject item : rows(section.getJSONArray("items"))) {
            JSONObject answer = byId(body.optJSONArray("items"), item.optString("id"));
            String status = answer == null ? "" : answer.optString("status"), quantity = answer == null ? "" : answer.optString("quantity");
            if (status.equals("NA") ? !item.optBoolean("allowNa") || answer.optString("note").trim().isEmpty()
                    : !Arrays.asList("OK", "MISSING", "DAMAGED").contains(status) || !quantity.matches("(?:0|[1-9][0-9]*)(?:[.,][0-9]+)?"))
                return Resp.error(400, "Record the condition and actual quantity of " + item.optString("label") + ".");
            damaged |= status.equals("DAMAGED");
            shortage |= !status.equals("OK") && !status.equals("NA")
                    || status.equals("OK") && Double.parseDouble(quantity.replace(',', '.')) < item.optDouble("expectedQuantity", 0);
        }
        s.list("toolChecks").put(o("checkId", "tc-" + UUID.randomUUID(), "mode", mode, "projectId", project.optString("id"), "teamId", team.optString("id"),
                "locationId", location == null ? "" : location.optString("id"), "shiftId", shift.optString("id"), "startsAt", window[0].toString(), "endsAt", window[1].toString(),
                "checkedAt", now().toString(), "state", shortage ? "FAILED" : "PASSED", "shortagesRecorded", shortage, "fullRequired", damaged,
                "templateVersionId", template.optString("versionId"), "inventoryCheckId", body.optString("inventoryCheckId"), "checkedBy", checker,
                "items", body.optJSONArray("items"), "additionalItems", body.optJSONArray("additionalItems"), "idempotencyKey", key,
                "actorId", user.optString("id"), "workPackageId", body.optString("workPackageId")));
        return Resp.ok(gate(s, project, team, location, shift, mode, true));
    }

    // ---- library and work start ----

    private static Resp library(StubServer s, JSONObject user) throws Exception {
        JSONArray ids = new JSONArray(), templates = new JSONArray(), procedures = new JSONArray();
        for (JSONObject project : projects(s, user)) ids.put(project.optString("id"));
        List<JSONObject> sorted = rows(s.list("templates"));
        sorted.sort(Comparator.comparing((JSONObject t) -> t.optString("discipline")).thenComparing(t -> t.optString("name")));
        for (JSONObject t : sorted) if (has(ids, t.optString("projectId"))) templates.put(published(s, t, null));
        for (JSONObject p : rows(s.list("procedures"))) if (has(ids, p.optString("projectId"))) procedures.put(published(s, p, null));
        return Resp.ok(o("scope", o("userId", user.optString("id"), "tenantId", s.data.optString("tenantId"), "projectIds", ids), "templates", templates, "procedures", procedures));
    }

    private static Resp options(StubServer s, JSONObject user) throws Exception {
        JSONArray ids = new JSONArray();
        JSONObject out = new JSONObject();
        for (JSONObject project : projects(s, user)) ids.put(project.optString("id"));
        for (String name : new String[] {"projects", "teams", "strings", "locations", "cables"}) {
            JSONArray list = new JSONArray();
            for (JSONObject item : rows(s.list(name))) if (has(ids, item.optString(name.equals("projects") ? "id" : "projectId"))) list.put(item);
            out.put(name, list);
        }
        return Resp.ok(out);
    }

    private static Resp start(StubServer s, Req r, JSONObject user) throws Exception {
        JSONObject body = r.json();
        JSONObject project = ownProject(s, user, body.optString("projectId")), template = byKey(s.list("templates"), "versionId", body.optString("templateVersionId"));
        if (template == null || project == null || !project.optString("id").equals(template.optString("projectId")) || "TEAM_SHIFT_TOOL_CHECK".equals(template.optString("workPackageType")))
            return Resp.error(404, "This work package revision is not published for the project");
        JSONObject team = inProject(s, "teams", body.optString("teamId"), project), string = inProject(s, "strings", body.optString("stringAssetId"), project);
        JSONObject location = inProject(s, "locations", body.optString("locationAssetId"), project), cable = inProject(s, "cables", body.optString("cableLinkAssetId"), project);
        boolean stringWork = "STRING_TT".equals(template.optString("workPackageType"));
        if (team == null || string == null || !stringWork && (location == null || !string.optString("id").equals(location.optString("stringId")))
                || !body.optString("cableLinkAssetId").isEmpty() && (cable == null || location == null
                || !location.optString("code").equals(cable.optString("primaryLocation")) && !location.optString("code").equals(cable.optString("linkedLocation"))))
            return Resp.error(400, "Choose a team, string, location and cable link of this project");
        for (JSONObject wp : rows(s.list("workPackages")))
            if (template.optString("id").equals(wp.optString("templateId")) && team.optString("id").equals(wp.optString("teamId")) && !locked(wp)
                    && (location == null ? "" : location.optString("id")).equals(wp.optString("locationId")) && body.optString("cableLinkAssetId").equals(wp.optString("cableId"))) {
                if (!has(wp.optJSONArray("assignedTo"), user.optString("id"))) list(wp, "assignedTo").put(user.optString("id"));
                return Resp.ok(o("id", wp.optString("id"), "resumed", true, "serverVersion", wp.optInt("serverVersion")));
            }
        JSONObject shift = currentShift(s, project);
        if (template.optBoolean("toolCheckRequired")) {
            JSONObject gate = gate(s, project, team, location, shift, "QUICK", true);
            boolean otherShift = !body.optString("shiftId").isEmpty() && !body.optString("shiftId").equals(shift.optString("id"));
            if (!"PASSED".equals(gate.optString("state")) || otherShift)
                return Resp.json(409, o("error", otherShift ? "That shift is over. Check the tools for the current shift." : "Complete the tool check for this shift and location before starting work.",
                        "code", gate.optBoolean("fullRequired") ? "TOOL_CHECK_FULL_REQUIRED" : "TOOL_CHECK_REQUIRED", "toolCheck", gate));
        }
        String id = "wp-" + UUID.randomUUID().toString().substring(0, 8);
        s.list("workPackages").put(o("id", id, "projectId", project.optString("id"), "templateId", template.optString("id"), "teamId", team.optString("id"),
                "stringId", string.optString("id"), "locationId", location == null ? "" : location.optString("id"), "cableId", body.optString("cableLinkAssetId"),
                "status", "ASSIGNED", "serverVersion", 1, "assignedTo", new JSONArray().put(user.optString("id")), "createdBy", user.optString("id"), "createdAt", now().toString()));
        return Resp.json(201, o("id", id, "resumed", false, "serverVersion", 1));
    }

    // ---- team plans, plan PDFs ----

    private static Resp teamPlans(StubServer s, Req r, JSONObject user) throws Exception {
        JSONObject project = ownProject(s, user, r.q("projectId"));
        if (project == null) return Resp.error(403, "This project is not available to this account");
        if (!r.q("date").matches("\\d{4}-\\d{2}-\\d{2}")) return Resp.error(400, "Give the day as YYYY-MM-DD");
        LocalDate day = LocalDate.parse(r.q("date"));
        JSONArray updates = new JSONArray(), plans = new JSONArray(), people = new JSONArray(), visits = new JSONArray();
        for (JSONObject plan : plansOn(s, project, day)) {
            LocalDate[] span = span(project, plan);
            plans.put(o("id", plan.optString("id"), "version", plan.optInt("version"), "teamId", plan.optString("teamId"), "status", plan.optString("status"),
                    "title", plan.optString("title"), "plannedStart", span[0].toString(), "plannedFinish", span[1].toString()));
            if (plan.optString("teamId").equals(user.optString("teamId"))) updates.put(update(s, user, project, plan));
        }
        for (JSONObject person : personnel(s, project.optString("id"), null))
            people.put(o("id", person.optString("id"), "displayName", person.optString("displayName"), "teamId", person.optString("teamId"), "active", true));
        for (JSONObject visit : rows(s.list("visits"))) {
            JSONObject update = visit(s, user, project, visit);
            if (update != null && update.optString("date").equals(day.toString())) visits.put(update);
        }
        JSONObject tenantUser = o("id", user.optString("id"), "tenantId", s.data.optString("tenantId"));
        JSONObject projectOut = o("id", project.optString("id"), "code", project.optString("code"), "name", project.optString("name"), "timezone", project.optString("timezone"));
        return Resp.ok(o("user", tenantUser, "project", projectOut, "date", day.toString(), "generatedAt", now().toString(),
                "canPublish", "SUPERVISOR".equals(user.optString("tenantRole")), "updates", updates, "plans", plans, "currentPersonnel", people,
                "personalVisits", o("user", tenantUser, "project", projectOut, "date", day.toString(), "generatedAt", now().toString(),
                        "currentPersonnelIds", new JSONArray().put(user.optString("personnelId")), "updates", visits)));
    }

    /** The published revision of a team plan as its team receives it. */
    private static JSONObject update(StubServer s, JSONObject user, JSONObject project, JSONObject plan) throws Exception {
        LocalDate[] span = span(project, plan);
        JSONObject team = find(s, "teams", plan.optString("teamId")), location = find(s, "locations", plan.optString("locationId"));
        JSONObject snapshot = o("title", plan.optString("title"), "teamId", team.optString("id"), "plannedStart", span[0].toString(),
                "plannedFinish", span[1].toString(), "locationCode", location.optString("code"));
        String id = plan.optString("id") + "-r" + plan.optInt("version");
        JSONArray recipients = new JSONArray(), receipts = new JSONArray();
        for (JSONObject person : personnel(s, project.optString("id"), team.optString("id"))) recipients.put(o("id", person.optString("id"), "displayName", person.optString("displayName")));
        for (JSONObject ack : rows(s.list("planAcknowledgements"))) if (id.equals(ack.optString("updateId")))
            receipts.put(o("id", ack.optString("id"), "onBehalfOfTeam", ack.optBoolean("onBehalfOfTeam"), "recordedAt", ack.optString("recordedAt"),
                    "personnelId", ack.optString("personnelId"), "actorName", ack.optString("actorName")));
        int logins = 0;
        for (JSONObject u : rows(s.list("users"))) if (team.optString("id").equals(u.optString("teamId"))) logins++;
        return o("id", id, "team", o("id", team.optString("id"), "name", team.optString("name")), "planningItemId", plan.optString("id"),
                "contentHash", sha(snapshot.toString()), "revision", plan.optInt("version"), "kind", plan.optInt("version") > 1 ? "UPDATED" : "ASSIGNED",
                "scheduledFor", span[0].toString(), "snapshot", snapshot, "canAcknowledge", team.optString("id").equals(user.optString("teamId")),
                "acknowledgementOnBehalfRequired", "TEAM".equals(user.optString("accountType")), "linkedLogins", logins,
                "recordedAt", span[0].atStartOfDay(zone(project)).minusHours(6).toInstant().toString(), "recipients", recipients, "acknowledgements", receipts);
    }

    /** A person's visit for its day, or null when the person is not in the asker's team. */
    private static JSONObject visit(StubServer s, JSONObject user, JSONObject project, JSONObject visit) throws Exception {
        JSONObject person = find(s, "personnel", visit.optString("personnelId")), location = find(s, "locations", visit.optString("locationId"));
        if (!project.optString("id").equals(visit.optString("projectId")) || !user.optString("teamId").equals(person.optString("teamId"))) return null;
        String date = today(project).plusDays(visit.optInt("startDay")).toString(), id = visit.optString("id") + "-r" + visit.optInt("revision");
        JSONObject snapshot = o("date", date, "assetId", location.optString("id"), "assetCode", location.optString("code"), "assetType", location.optString("type"));
        JSONArray receipts = new JSONArray();
        for (JSONObject ack : rows(s.list("planAcknowledgements"))) if (id.equals(ack.optString("updateId")))
            receipts.put(o("id", ack.optString("id"), "actorName", ack.optString("actorName"), "recordedAt", ack.optString("recordedAt")));
        return o("id", id, "allocationId", visit.optString("id"), "person", o("id", person.optString("id"), "displayName", person.optString("displayName")),
                "contentHash", sha(snapshot.toString()), "revision", visit.optInt("revision"), "date", date, "snapshot", snapshot,
                "kind", visit.optInt("revision") > 1 ? "UPDATED" : "ASSIGNED", "canAcknowledge", person.optString("id").equals(user.optString("personnelId")),
                "accountLinked", byKey(s.list("users"), "personnelId", person.optString("id")) != null, "acknowledgements", receipts);
    }

    private static Resp acknowledge(StubServer s, Req r, JSONObject user) throws Exception {
        JSONObject body = r.json();
        String key = key(r, body), updateId = body.optString("updateId"), personId = body.optString("personnelId");
        boolean onBehalf = body.optBoolean("onBehalfOfTeam");
        if (!"ACKNOWLEDGE".equals(body.optString("action"))) return Resp.error(400, "Unknown plan action");
        JSONObject replay = key.isEmpty() ? null : byKey(s.list("planAcknowledgements"), "idempotencyKey", key);
        if (replay != null) return Resp.ok(receipt(s, user, replay, true));
        JSONObject project = ownProject(s, user, body.optString("projectId")), update = null;
        if (project == null) return Resp.error(403, "This project is not available to this account");
        for (JSONObject plan : rows(s.list("teamPlans")))
            if (updateId.equals(plan.optString("id") + "-r" + plan.optInt("version")) && project.optString("id").equals(plan.optString("projectId"))
                    && !"CANCELLED".equals(plan.optString("status"))) update = update(s, user, project, plan);
        for (JSONObject visit : rows(s.list("visits"))) if (updateId.equals(visit.optString("id") + "-r" + visit.optInt("revision"))) update = visit(s, user, project, visit);
        if (update == null) return Resp.error(404, "This plan revision is no longer published. Refresh team plans.");
        if (!update.optString("contentHash").equals(body.optString("contentHash"))) return Resp.error(409, "The plan changed since you opened it. Refresh before confirming.");
        boolean allowed = update.has("person") ? personId.equals(user.optString("personnelId")) && !onBehalf && update.optBoolean("canAcknowledge")
                : update.optBoolean("canAcknowledge") && byId(update.getJSONArray("recipients"), personId) != null;
        if (!allowed) return Resp.error(403, "This person cannot confirm this plan from this account.");
        if (onBehalf && body.optString("reason").trim().length() < 10) return Resp.error(400, "Say why you confirm on behalf of the team (at least 10 characters).");
        for (JSONObject ack : rows(s.list("planAcknowledgements")))
            if (updateId.equals(ack.optString("updateId")) && personId.equals(ack.optString("personnelId")) && onBehalf == ack.optBoolean("onBehalfOfTeam"))
                return Resp.ok(receipt(s, user, ack, true));
        JSONObject ack = o("id", "ack-" + UUID.randomUUID(), "updateId", updateId, "projectId", project.optString("id"), "contentHash", update.optString("contentHash"),
                "personnelId", personId, "onBehalfOfTeam", onBehalf, "reason", body.optString("reason").trim(), "actorId", user.optString("id"),
                "actorName", user.optString("name"), "recordedAt", now().toString(), "idempotencyKey", key);
        s.list("planAcknowledgements").put(ack);
        return Resp.ok(receipt(s, user, ack, false));
    }

    private static JSONObject receipt(StubServer s, JSONObject user, JSONObject ack, boolean replayed) throws Exception {
        return o("eventId", ack.optString("id"), "replayed", replayed, "user", o("id", user.optString("id"), "tenantId", s.data.optString("tenantId")),
                "projectId", ack.optString("projectId"), "updateId", ack.optString("updateId"), "contentHash", ack.optString("contentHash"),
                "personnelId", ack.optString("personnelId"), "onBehalfOfTeam", ack.optBoolean("onBehalfOfTeam"), "recordedAt", ack.optString("recordedAt"));
    }

    private static Resp planPdf(StubServer s, Req r, JSONObject user) throws Exception {
        JSONObject project = ownProject(s, user, r.q("projectId"));
        if (project == null) return Resp.error(403, "This project is not available to this account");
        if (!r.q("date").matches("\\d{4}-\\d{2}-\\d{2}") || !Arrays.asList("daily", "team").contains(r.q("type"))) return Resp.error(400, "Give a day and the type daily or team");
        LocalDate day = LocalDate.parse(r.q("date"));
        List<JSONObject> plans = plansOn(s, project, day);
        List<String> lines = new ArrayList<>();
        for (JSONObject team : rows(s.list("teams"))) {
            if (!project.optString("id").equals(team.optString("projectId"))) continue;
            List<String> names = new ArrayList<>();
            for (JSONObject person : personnel(s, project.optString("id"), team.optString("id"))) names.add(person.optString("displayName") + " (" + person.optString("role") + ")");
            if (r.q("type").equals("team")) lines.add(team.optString("name") + " - " + team.optString("discipline") + " - " + String.join(", ", names));
            for (JSONObject plan : plans) if (team.optString("id").equals(plan.optString("teamId"))) {
                LocalDate[] span = span(project, plan);
                lines.add((r.q("type").equals("team") ? "    " : team.optString("name") + ": ") + plan.optString("title") + " - "
                        + find(s, "locations", plan.optString("locationId")).optString("code") + " - " + span[0] + " to " + span[1] + " - revision " + plan.optInt("version"));
            }
        }
        if (plans.isEmpty()) lines.add("No team plans are published for this day.");
        String title = (r.q("type").equals("daily") ? "Daily plan" : "Team list") + " - " + project.optString("code") + " " + project.optString("name") + " - " + day;
        return new Resp(200, "application/pdf", Media.pdf(title, lines));
    }

    private static List<JSONObject> plansOn(StubServer s, JSONObject project, LocalDate day) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject plan : rows(s.list("teamPlans"))) {
            LocalDate[] span = span(project, plan);
            if (project.optString("id").equals(plan.optString("projectId")) && !"CANCELLED".equals(plan.optString("status")) && !day.isBefore(span[0]) && !day.isAfter(span[1])) out.add(plan);
        }
        return out;
    }

    private static LocalDate[] span(JSONObject project, JSONObject plan) {
        LocalDate start = today(project).plusDays(plan.optInt("startDay"));
        return new LocalDate[] {start, start.plusDays(Math.max(1, plan.optInt("days", 1)) - 1)};
    }

    // ---- adaptive form layout ----

    /** GET: the profile; POST {action ENABLE|RESET|OBSERVE, projectId, form, baseVersion?, outcome, missingGroups}: applies the command. */
    private static Resp adaptive(StubServer s, Req r, JSONObject user, JSONObject body) throws Exception {
        String projectId = body == null ? r.q("projectId") : body.optString("projectId"), form = body == null ? r.q("form") : body.optString("form");
        List<String> groups = GROUPS.get(form);
        if (ownProject(s, user, projectId) == null || groups == null) return Resp.error(404, "No layout profile for this project and form");
        JSONObject profile = null;
        for (JSONObject p : rows(s.list("adaptiveProfiles")))
            if (user.optString("id").equals(p.optString("userId")) && projectId.equals(p.optString("projectId")) && form.equals(p.optString("form"))) profile = p;
        if (profile == null) s.list("adaptiveProfiles").put(profile = o("userId", user.optString("id"), "projectId", projectId, "form", form,
                "mode", "STANDARD", "version", 1, "observations", 0, "misses", new JSONObject()));
        String key = body == null ? "" : key(r, body), action = body == null ? "" : body.optString("action");
        if (body != null && (key.isEmpty() || !has(profile.optJSONArray("keys"), key))) {
            if (body.has("baseVersion") && body.optInt("baseVersion") != profile.optInt("version") && !action.equals("OBSERVE"))
                return Resp.json(409, o("error", "The layout preference changed on the server. Review it again.", "code", "PROFILE_CHANGED", "profile", profileOut(profile, groups)));
            if (action.equals("ENABLE") || action.equals("RESET")) {
                profile.put("mode", action.equals("ENABLE") ? "ADAPTIVE" : "STANDARD").put("version", profile.optInt("version") + 1);
                if (action.equals("RESET")) profile.put("misses", new JSONObject()).put("observations", 0);
            } else if (action.equals("OBSERVE") && Arrays.asList("INCOMPLETE", "SAVED").contains(body.optString("outcome"))) {
                profile.put("observations", profile.optInt("observations") + 1);
                JSONArray missing = body.optJSONArray("missingGroups") == null ? new JSONArray() : body.optJSONArray("missingGroups");
                for (int i = 0; i < missing.length(); i++) if (groups.contains(missing.optString(i)) && body.optString("outcome").equals("INCOMPLETE"))
                    profile.getJSONObject("misses").put(missing.optString(i), profile.getJSONObject("misses").optInt(missing.optString(i)) + 1);
            } else return Resp.error(400, "Use ENABLE, RESET or OBSERVE with an outcome of INCOMPLETE or SAVED");
            if (!key.isEmpty()) list(profile, "keys").put(key);
        }
        return Resp.ok(o("profile", profileOut(profile, groups)));
    }

    /** Groups missed in at least two drafts come first in automatic mode; the standard order otherwise. */
    private static JSONObject profileOut(JSONObject profile, List<String> groups) throws Exception {
        JSONObject misses = profile.getJSONObject("misses");
        boolean automatic = "ADAPTIVE".equals(profile.optString("mode"));
        List<String> attention = new ArrayList<>(), order = new ArrayList<>();
        for (String group : groups) if (automatic && misses.optInt(group) >= 2) attention.add(group);
        attention.sort(Comparator.comparingInt(group -> -misses.optInt(group)));
        order.addAll(attention);
        for (String group : groups) if (!order.contains(group)) order.add(group);
        return o("form", profile.optString("form"), "mode", profile.optString("mode"), "version", profile.optInt("version"), "observations", profile.optInt("observations"),
                "reason", !automatic ? "Standard order for every draft." : attention.isEmpty() ? "Automatic order: no repeated gaps yet."
                        : "Automatic order: often missed first (" + String.join(", ", attention) + ").",
                "groupOrder", new JSONArray(order), "attentionGroups", new JSONArray(attention));
    }

    // ---- shared helpers ----

    static List<JSONObject> rows(JSONArray array) {
        List<JSONObject> out = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) if (array.optJSONObject(i) != null) out.add(array.optJSONObject(i));
        return out;
    }

    static JSONObject find(StubServer s, String list, String id) { return s.find(list, "id", id); }

    private static JSONObject byKey(JSONArray array, String key, String value) {
        for (JSONObject item : rows(array)) if (!value.isEmpty() && value.equals(item.optString(key))) return item;
        return null;
    }

    private static JSONObject byId(JSONArray array, String id) { return byKey(array, "id", id); }

    private static boolean has(JSONArray array, String value) {
        if (array != null) for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /** The array under name, created empty when absent. */
    private static JSONArray list(JSONObject owner, String name) throws Exception {
        if (owner.optJSONArray(name) == null) owner.put(name, new JSONArray());
        return owner.getJSONArray(name);
    }

    /** A JSON object from name, value pairs; a null value is kept as JSON null. */
    static JSONObject o(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        return out;
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    private static String sha(String text) throws Exception { return sha(text.getBytes(StandardCharsets.UTF_8)); }

    private static Instant now() { return Instant.now().truncatedTo(ChronoUnit.MILLIS); }

    /** The Idempotency-Key header, else the body's own key. */
    private static String key(Req r, JSONObject body) {
        String header = r.header("Idempotency-Key");
        return header != null ? header : body.optString("_nativeIdempotencyKey", body.optString("idempotencyKey"));
    }

    private static boolean applied(JSONObject wp, String key) { return !key.isEmpty() && has(wp.optJSONArray("appliedKeys"), key); }

    private static void remember(JSONObject wp, String key) throws Exception { if (!key.isEmpty()) list(wp, "appliedKeys").put(key); }

    private static boolean locked(JSONObject wp) { return !wp.optString("submittedAt").isEmpty(); }

    /** Refuses a write to a signed report, or one prepared against an older serverVersion than the stored one. */
    private static Resp writable(JSONObject wp, JSONObject body) throws Exception {
        if (locked(wp)) return Resp.error(409, "This report was signed and sent; it is read only.");
        if (body.has("baseVersion") && body.optInt("baseVersion") < wp.optInt("serverVersion"))
            return Resp.json(409, o("error", "The report changed on the server since this was recorded. Refresh assigned work and check it.",
                    "code", "VERSION_CONFLICT", "serverVersion", wp.optInt("serverVersion")));
        return null;
    }

    private static boolean png(String dataUrl) {
        try {
            byte[] bytes = Base64.getDecoder().decode(dataUrl.substring("data:image/png;base64,".length()));
            return dataUrl.startsWith("data:image/png;base64,") && bytes.length >= 24 && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
        } catch (Exception invalid) {
            return false;
        }
    }

    static List<JSONObject> steps(JSONObject template) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> sections = rows(template.optJSONArray("sections"));
        sections.sort(Comparator.comparingInt(section -> section.optInt("position")));
        for (JSONObject section : sections) {
            List<JSONObject> steps = rows(section.optJSONArray("steps"));
            steps.sort(Comparator.comparingInt(step -> step.optInt("position")));
            out.addAll(steps);
        }
        return out;
    }

    private static JSONObject step(JSONObject template, String id) { return byId(new JSONArray(steps(template)), id); }

    static JSONObject response(JSONObject wp, String stepId) { return byKey(wp.optJSONArray("responses"), "stepId", stepId); }

    private static JSONObject response(JSONObject wp, String stepId, boolean create) throws Exception {
        JSONObject found = response(wp, stepId);
        if (found == null && create) list(wp, "responses").put(found = o("id", "resp-" + wp.optString("id") + "-" + stepId, "stepId", stepId, "status", "OPEN",
                "value", new JSONObject(), "evidenceCount", 0, "evidenceByRule", new JSONArray(), "confirmedEvidenceIds", new JSONArray(), "updatedAt", now().toString()));
        return found;
    }

    /** The user's work packages, ordered by id. */
    static List<JSONObject> assigned(StubServer s, JSONObject user) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject wp : rows(s.list("workPackages"))) if (has(wp.optJSONArray("assignedTo"), user.optString("id"))) out.add(wp);
        out.sort(Comparator.comparing(wp -> wp.optString("id")));
        return out;
    }

    /** The projects of the user's team. */
    private static List<JSONObject> projects(StubServer s, JSONObject user) {
        List<JSONObject> out = new ArrayList<>();
        JSONObject team = find(s, "teams", user.optString("teamId"));
        if (team != null && find(s, "projects", team.optString("projectId")) != null) out.add(find(s, "projects", team.optString("projectId")));
        return out;
    }

    static JSONObject ownProject(StubServer s, JSONObject user, String projectId) {
        for (JSONObject project : projects(s, user)) if (project.optString("id").equals(projectId)) return project;
        return null;
    }

    private static JSONObject inProject(StubServer s, String list, String id, JSONObject project) {
        JSONObject item = find(s, list, id);
        return item != null && project != null && project.optString("id").equals(item.optString("projectId")) ? item : null;
    }

    /** Active people of the project's teams, or of one team. */
    private static List<JSONObject> personnel(StubServer s, String projectId, String teamId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject person : rows(s.list("personnel"))) {
            JSONObject team = find(s, "teams", person.optString("teamId"));
            if (person.optBoolean("active") && team != null && projectId.equals(team.optString("projectId")) && (teamId == null || teamId.equals(team.optString("id")))) out.add(person);
        }
        return out;
    }

    private static ZoneId zone(JSONObject project) { return ZoneId.of(project.optString("timezone", "UTC")); }

    private static LocalDate today(JSONObject project) { return LocalDate.now(zone(project)); }

    /** The shift's window holding now (a night shift may have begun yesterday), else today's. */
    private static Instant[] window(JSONObject project, JSONObject shift) {
        LocalTime from = LocalTime.parse(shift.optString("start")), to = LocalTime.parse(shift.optString("end"));
        Instant now = Instant.now();
        Instant[] today = null;
        for (int back = 1; back >= 0; back--) {
            LocalDate day = today(project).minusDays(back);
            ZonedDateTime start = day.atTime(from).atZone(zone(project)), end = day.plusDays(to.isAfter(from) ? 0 : 1).atTime(to).atZone(zone(project));
            today = new Instant[] {start.toInstant(), end.toInstant()};
            if (!now.isBefore(today[0]) && now.isBefore(today[1])) return today;
        }
        return today;
    }

    private static JSONObject currentShift(StubServer s, JSONObject project) {
        JSONObject first = null;
        for (JSONObject shift : rows(s.list("shifts"))) {
            if (!project.optString("id").equals(shift.optString("projectId"))) continue;
            Instant[] window = window(project, shift);
            if (!Instant.now().isBefore(window[0]) && Instant.now().isBefore(window[1])) return shift;
            if (first == null) first = shift;
        }
        return first;
    }

    /** A package works in its pinned shift, else in the project's current shift. */
    private static JSONObject shiftOf(StubServer s, JSONObject project, JSONObject wp) {
        return wp.optString("shiftId").isEmpty() ? currentShift(s, project) : find(s, "shifts", wp.optString("shiftId"));
    }

    /** A seeded check given as daysAgo gets its checkedAt on first use. */
    private static Instant checkedAt(JSONObject check) throws Exception {
        if (!check.has("checkedAt")) check.put("checkedAt", now().minus(Duration.ofDays(check.optInt("daysAgo"))).toString());
        return Instant.parse(check.getString("checkedAt"));
    }
}
