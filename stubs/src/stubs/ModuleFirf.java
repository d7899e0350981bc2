/* Replacement server (see StubServer): FIRF options, plain drafting stand-ins, submit, evidence prepare/confirm and the signed storage upload URL. */
package stubs;

import static stubs.ModuleRoutes.each;
import static stubs.ModuleRoutes.fail;
import static stubs.ModuleRoutes.map;
import static stubs.ModuleRoutes.member;
import static stubs.ModuleRoutes.o;
import static stubs.ModuleRoutes.ok;
import static stubs.ModuleRoutes.pick;
import static stubs.ModuleRoutes.str;
import static stubs.ModuleRoutes.where;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModuleFirf {
    static final String UPLOAD = "/storage/v1/object/upload/sign/", BUCKET = "field-evidence";
    private static final Pattern EVIDENCE = Pattern.compile("/api/mobile/native/quality/firf/([^/]+)/evidence/([^/]+)/(prepare|confirm)");
    private static final Pattern ADMIN = Pattern.compile("/api/admin/projects/([^/]+)/change-control/(auto-draft|report-wording)");
    private static final String SECTIONS = "description|immediateAction|consequences|suggestedAction";

    static StubServer.Resp route(StubServer s, StubServer.Req r, JSONObject u, JSONObject b) throws Exception {
        Matcher admin = ADMIN.matcher(r.path), evidence = EVIDENCE.matcher(r.path);
        if (r.path.equals("/api/mobile/native/quality/firf/options") && "GET".equals(r.method)) return options(s, u, r.q("projectId"));
        if (!"POST".equals(r.method)) return null;
        if (r.path.equals("/api/mobile/native/quality/firf/submit")) return submit(s, u, b);
        if (evidence.matches()) return evidence(s, u, b, evidence.group(1), evidence.group(2), "confirm".equals(evidence.group(3)));
        if (!admin.matches()) return null;
        String projectId = URLDecoder.decode(admin.group(1), StandardCharsets.UTF_8);
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        return "auto-draft".equals(admin.group(2)) ? autoDraft(s, projectId, b) : wording(b);
    }

    private static StubServer.Resp options(StubServer s, JSONObject u, String projectId) throws Exception {
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        JSONArray assets = map(where(s, "locations", "projectId", projectId), "id", "type", "code", "name"), templates = new JSONArray(), activities = new JSONArray();
        for (JSONObject c : where(s, "cables", "projectId", projectId)) assets.put(pick(c, "id", "code", "name").put("type", "CABLE"));
        for (JSONObject t : each(s.list("templates")))
            if (projectId.equals(str(t, "projectId", "project.id")))
                templates.put(pick(t, "id", "code", "name").put("version", o("id", str(t, "versionId", "version.id"), "revision", str(t, "revision", "version.revision"))));
        for (JSONObject a : each(s.list("dprActivities"))) activities.put(pick(a, "name", "code", "discipline", "module"));
        return ok(o("project", pick(ModuleRoutes.project(s, projectId), "id", "code", "name"), "ownerOrganisations", map(where(s, "firfOwners", "projectId", projectId), "id", "name", "roleLabel"),
                "assets", assets, "templates", templates, "activities", activities));
    }

    /** Plain stand-in for the drafting service: title, number and sections are taken from the story's own sentences. */
    private static StubServer.Resp autoDraft(StubServer s, String projectId, JSONObject b) throws Exception {
        List<String> said = ModuleRoutes.sentences(b.optString("text"));
        if (!"FIRF".equals(b.optString("recordType")) || said.isEmpty()) return fail(400, "Describe the field issue first.");
        String title = said.get(0).replaceAll("\\.$", "");
        return ok(o("title", title.length() > 80 ? title.substring(0, 80).trim() : title,
                "proposedNumber", String.format(Locale.ROOT, "FIRF-%s-%03d", ModuleRoutes.project(s, projectId).optString("code"), where(s, "firfRecords", "projectId", projectId).size() + 1),
                "sections", o("description", String.join(" ", said), "immediateAction", matching(said, "stopp|isolat|secur|made safe|barrier|inform|paus"),
                        "consequences", matching(said, "risk|could|may |delay|damag|fail|leak"), "suggestedAction", matching(said, "should|need|replac|recommend|inspect|repair|check"))));
    }

    private static String matching(List<String> said, String words) {
        List<String> out = new ArrayList<>();
        for (String x : said) if (Pattern.compile(words, Pattern.CASE_INSENSITIVE).matcher(x).find()) out.add(x);
        return String.join(" ", out);
    }

    /** Plain stand-in for the wording service: the section text as clean sentences. */
    private static StubServer.Resp wording(JSONObject b) throws Exception {
        if (!b.optString("sectionKey").matches(SECTIONS) || b.optString("text").trim().length() < 3) return fail(400, "Enter some text first.");
        return ok(o("sectionKey", b.optString("sectionKey"), "wording", String.join(" ", ModuleRoutes.sentences(b.optString("text")))));
    }

    private static StubServer.Resp submit(StubServer s, JSONObject u, JSONObject b) throws Exception {
        String projectId = b.optString("projectId"), key = b.optString("idempotencyKey");
        JSONObject record = b.optJSONObject("record");
        JSONArray photos = b.optJSONArray("photos");
        if (!member(s, u, projectId)) return fail(403, "This project is not available to this login.");
        for (JSONObject done : where(s, "firfRecords", "projectId", projectId)) if (key.equals(done.optString("idempotencyKey"))) return ok(receipt(done));
        if (!uuid(key) || record == null || photos == null || photos.length() > 20 || !"FIRF".equals(record.optString("recordType"))
                || record.optString("title").trim().length() < 3 || record.optString("description").trim().length() < 3 || !record.optBoolean("nonHseConfirmation")
                || !ModuleRoutes.inProject(s, "firfOwners", projectId, "id", record.optString("ownerOrganisationId")) || !record.optString("urgency").matches("LOW|MEDIUM|HIGH"))
            return fail(400, "Complete the title, issue, owner, urgency and non-HSE confirmation.");
        String id = ModuleRoutes.next(s, "firf");
        JSONArray stored = new JSONArray();
        for (JSONObject p : each(photos)) {
            if (!uuid(p.optString("clientId")) || !p.optString("sectionKey").matches(SECTIONS) || p.optString("filename").isEmpty() || !p.optString("contentType").matches("image/(jpeg|png|webp)")
                    || p.optLong("size") <= 0 || p.optLong("size") > 20 * 1024 * 1024 || !p.optString("checksum").matches("[a-f0-9]{64}")) return fail(400, "The photo metadata is incomplete.");
            stored.put(pick(p, "clientId", "sectionKey", "filename", "contentType", "checksum", "size").put("fileKey", "controlled-record-evidence/" + s.data.optString("tenantId")
                    + "/" + projectId + "/firf/" + id + "/" + p.optString("sectionKey") + "/" + p.optString("clientId") + "-" + p.optString("checksum")).put("uploaded", false));
        }
        JSONObject created = o("id", id, "projectId", projectId, "idempotencyKey", key, "recordType", "FIRF", "status", "DRAFT",
                "number", String.format(Locale.ROOT, "FIRF-%s-%03d", ModuleRoutes.project(s, projectId).optString("code"), where(s, "firfRecords", "projectId", projectId).size() + 1),
                "record", record, "sections", b.optJSONObject("sections"), "photos", stored, "submittedBy", u.optString("id"), "receivedAt", ModuleRoutes.now());
        s.list("firfRecords").put(created);
        return ok(receipt(created));
    }

    private static boolean uuid(String value) {
        try { return UUID.fromString(value).toString().equals(value); } catch (Exception e) { return false; }
    }

    private static JSONObject receipt(JSONObject record) throws Exception {
        JSONObject out = pick(record, "id", "projectId", "idempotencyKey", "recordType", "status", "number");
        JSONArray photos = new JSONArray();
        for (JSONObject p : each(record.optJSONArray("photos"))) photos.put(pick(p, "clientId", "sectionKey", "filename", "contentType", "checksum", "size", "fileKey"));
        return out.put("photos", photos);
    }

    private static StubServer.Resp evidence(StubServer s, JSONObject u, JSONObject b, String id, String clientId, boolean confirm) throws Exception {
        JSONObject record = s.find("firfRecords", "id", id), photo = null;
        if (record == null || !member(s, u, record.optString("projectId"))) return fail(404, "FIRF not found.");
        if (!record.optString("projectId").equals(b.optString("projectId")) || !record.optString("idempotencyKey").equals(b.optString("idempotencyKey")))
            return fail(409, "This evidence belongs to another FIRF submission.");
        for (JSONObject p : each(record.optJSONArray("photos"))) if (clientId.equals(p.optString("clientId"))) photo = p;
        if (photo == null) return fail(404, "This photo is not part of the FIRF.");
        boolean uploaded = photo.optBoolean("uploaded");
        if (confirm && uploaded) photo.put("received", true);
        JSONObject out = pick(record, "id", "projectId", "idempotencyKey").put("received", photo.optBoolean("received")).put("alreadyUploaded", uploaded);
        for (String k : new String[]{"clientId", "sectionKey", "filename", "contentType", "checksum", "size", "fileKey"}) out.put(k, photo.get(k));
        if (!uploaded && !confirm) {
            if (!photo.has("token")) photo.put("token", ModuleRoutes.secret());
            out.put("storageOrigin", s.origin()).put("uploadUrl", s.origin() + UPLOAD + BUCKET + "/" + photo.optString("fileKey") + "?token=" + photo.optString("token"));
        }
        return ok(out);
    }

    /** PUT of the photo bytes to the signed URL: the token must be the one issued and the bytes must match the announced checksum. */
    static StubServer.Resp upload(StubServer s, StubServer.Req r) throws Exception {
        if (!"PUT".equals(r.method) && !"POST".equals(r.method)) return null;
        String prefix = UPLOAD + BUCKET + "/", fileKey = r.path.startsWith(prefix) ? r.path.substring(prefix.length()) : "";
        for (JSONObject record : each(s.list("firfRecords"))) for (JSONObject photo : each(record.optJSONArray("photos"))) {
            if (fileKey.isEmpty() || !fileKey.equals(photo.optString("fileKey"))) continue;
            if (!photo.has("token") || !("token=" + photo.optString("token")).equals(r.rawQuery)) return fail(403, "The upload signature is invalid.");
            if (photo.optBoolean("uploaded")) return fail(409, "The object already exists.");
            if (r.body.length != photo.optLong("size") || !photo.optString("checksum").equals(ModuleRoutes.sha(r.body))
                    || !photo.optString("contentType").equals(String.valueOf(r.header("Content-Type")).split(";")[0].trim()))
                return fail(400, "The uploaded bytes do not match the announced photo.");
            photo.put("uploaded", true).put("uploadedAt", ModuleRoutes.now());
            return ok(o("Key", BUCKET + "/" + fileKey));
        }
        return fail(404, "No signed upload for this object.");
    }
}
