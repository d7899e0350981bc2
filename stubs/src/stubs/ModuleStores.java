/* Replacement server (see StubServer): stores & equipment (custody, stock orders, calibration records) and equipment use on execution steps. */
package stubs;

import static stubs.ModuleRoutes.each;
import static stubs.ModuleRoutes.fail;
import static stubs.ModuleRoutes.label;
import static stubs.ModuleRoutes.member;
import static stubs.ModuleRoutes.o;
import static stubs.ModuleRoutes.ok;
import static stubs.ModuleRoutes.pick;
import static stubs.ModuleRoutes.str;
import static stubs.ModuleRoutes.where;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ModuleStores {
    static StubServer.Resp route(StubServer s, StubServer.Req r, JSONObject u, JSONObject b) throws Exception {
        switch (r.method + " " + r.path) {
            case "GET /api/mobile/native/assets": return ok(manifest(s, u));
            case "GET /api/mobile/native/assets/use-suggestions": return suggestions(s, u, r.q("resourceId"));
            case "POST /api/assets-on-deck/custody": return custody(s, u, b);
            case "POST /api/assets-on-deck/stock": return stock(s, u, b);
            case "POST /api/assets-on-deck/documents": return document(s, u, b);
            default: return "POST".equals(r.method) && r.path.endsWith("/equipment-use") ? use(s, u, b, r.path.split("/")[3]) : null;
        }
    }

    /** Storekeeping (stock and calibration records) is for supervisors and storekeepers. */
    private static boolean storekeeper(JSONObject u) {
        return ModuleRoutes.supervisor(u) || u.optJSONArray("roles") != null && u.optJSONArray("roles").toString().contains("\"STOREKEEPER\"");
    }

    static String calibration(StubServer s, JSONObject item) {
        String until = item.optString("calibrationValidUntil");
        if (until.isEmpty()) return "NOT_REQUIRED";
        LocalDate today = ModuleRoutes.today(ModuleRoutes.project(s, item.optString("projectId")));
        return LocalDate.parse(until).isBefore(today) ? "EXPIRED" : LocalDate.parse(until).isBefore(today.plusDays(30)) ? "DUE_SOON" : "VALID";
    }

    static int pending(StubServer s, String projectId) {
        int count = 0;
        for (JSONObject item : where(s, "assetItems", "projectId", projectId)) if ("ISSUED_PENDING_ACCEPTANCE".equals(str(item, "custody.status"))) count++;
        return count;
    }

    /** Items of the login's projects held by its teams or by nobody, with custody, calibration and the storekeeper's work. */
    private static JSONObject manifest(StubServer s, JSONObject u) throws Exception {
        Set<String> projects = ModuleRoutes.projectIds(s, u), teams = ModuleRoutes.teamIds(u);
        JSONArray items = new JSONArray(), locations = new JSONArray(), work = new JSONArray(), orders = new JSONArray();
        int waiting = 0, accepted = 0;
        for (JSONObject item : each(s.list("assetItems"))) {
            String team = str(item, "custody.teamId"), status = str(item, "custody.status");
            if (!projects.contains(item.optString("projectId")) || !team.isEmpty() && !teams.contains(team)) continue;
            if ("ISSUED_PENDING_ACCEPTANCE".equals(status)) waiting++;
            if ("ACCEPTED_BY_TEAM".equals(status)) accepted++;
            JSONObject custody = new JSONObject(item.optJSONObject("custody") == null ? "{}" : item.getJSONObject("custody").toString()), at = s.find("locations", "id", str(item, "custody.locationAssetId"));
            custody.remove("returnDays");
            if (at != null) custody.put("location", pick(at, "code", "name"));
            String health = calibration(s, item);
            items.put(pick(item, "id", "code", "name", "projectId", "metadata").put("custody", custody).put("health", o("calibration", health, "calibrationValidUntil", item.optString("calibrationValidUntil"))));
            if (storekeeper(u) && !"VALID".equals(health) && !"NOT_REQUIRED".equals(health))
                work.put(o("type", "CONTROL_CALIBRATION", "priority", "EXPIRED".equals(health) ? "HOLD" : "HIGH", "title", "Calibration · " + item.optString("code"),
                        "description", item.optString("name") + " calibration valid until " + item.optString("calibrationValidUntil") + ".", "projectId", item.optString("projectId"), "resourceId", item.optString("id")));
        }
        for (String projectId : projects) {
            for (JSONObject l : where(s, "locations", "projectId", projectId)) locations.put(pick(l, "id", "projectId", "code").put("label", l.optString("code") + " · " + l.optString("name")));
            for (JSONObject order : where(s, "assetOrders", "projectId", projectId)) {
                if (!"OPEN".equals(order.optString("status"))) continue;
                orders.put(new JSONObject(order.toString()));
                JSONObject stock = s.find("assetStock", "id", order.optString("resourceId"));
                int outstanding = order.optInt("quantity") - order.optInt("received");
                if (storekeeper(u)) work.put(o("type", "RECEIVE_ORDER", "priority", "NOW", "title", "Receive " + order.optString("reference"), "description", stock.optString("name") + ": "
                                + outstanding + " of " + order.optInt("quantity") + " " + stock.optString("unit") + " outstanding.", "projectId", projectId, "resourceId", stock.optString("id"),
                        "orderId", order.optString("id"), "outstandingQuantity", outstanding, "orderReference", order.optString("reference"), "unit", stock.optString("unit")));
            }
            if (storekeeper(u)) for (JSONObject stock : where(s, "assetStock", "projectId", projectId))
                if (stock.optInt("quantity") <= stock.optInt("reorderLevel") && openOrder(s, stock.optString("id")) == null)
                    work.put(o("type", "REORDER_STOCK", "priority", "HIGH", "title", "Reorder " + stock.optString("name"), "description", stock.optInt("quantity") + " " + stock.optString("unit")
                                    + " left; reorder level " + stock.optInt("reorderLevel") + ".", "projectId", projectId, "resourceId", stock.optString("id"),
                            "recommendedQuantity", stock.optInt("reorderQuantity"), "unit", stock.optString("unit")));
        }
        return o("teamIds", new JSONArray(teams), "items", items, "locations", locations, "assetWorkpacks", work, "orders", orders, "pendingAcceptance", waiting, "accepted", accepted,
                "capabilities", o("custody", true, "stock", storekeeper(u), "calibration", storekeeper(u)));
    }

    private static JSONObject openOrder(StubServer s, String resourceId) {
        for (JSONObject order : where(s, "assetOrders", "resourceId", resourceId)) if ("OPEN".equals(order.optString("status"))) return order;
        return null;
    }

    /** Custody moves: accept or reject what was issued to the team, then locate it or ask for its return. An item of another team is refused. */
    private static StubServer.Resp custody(StubServer s, JSONObject u, JSONObject b) throws Exception {
        JSONObject item = s.find("assetItems", "id", b.optString("resourceId"));
        if (item == null || !member(s, u, item.optString("projectId")) || !item.optString("projectId").equals(b.optString("projectId"))) return fail(404, "Equipment not found in this project.");
        JSONObject c = item.getJSONObject("custody");
        String team = str(c, "teamId"), status = c.optString("status"), action = b.optString("action");
        if (team.isEmpty() || !ModuleRoutes.teamIds(u).contains(team) || b.has("teamId") && !team.equals(str(b, "teamId")))
            return fail(403, "This equipment is in the custody of another team.");
        boolean issued = "ISSUED_PENDING_ACCEPTANCE".equals(status), held = "ACCEPTED_BY_TEAM".equals(status);
        if (action.startsWith("ACCEPT") && issued) c.put("status", "ACCEPTED_BY_TEAM").put("acceptedWithIssue", "ACCEPT_WITH_ISSUE".equals(action));
        else if ("REJECT".equals(action) && issued) c.put("status", "REJECTED_MISSING").put("teamId", JSONObject.NULL);
        else if ("LOCATE".equals(action) && held) {
            if (!ModuleRoutes.inProject(s, "locations", item.optString("projectId"), "id", b.optString("locationAssetId"))) return fail(400, "Choose a location of this project.");
            c.put("locationAssetId", b.optString("locationAssetId"));
        } else if ("RETURN_REQUEST".equals(action) && held) c.put("status", "RETURN_REQUESTED");
        else return fail(409, "This equipment is " + status.toLowerCase(Locale.ROOT).replace('_', ' ') + "; " + action + " is not possible.");
        c.put("updatedAt", ModuleRoutes.now()).put("updatedBy", u.optString("id"));
        s.list("custodyEvents").put(o("resourceId", item.optString("id"), "projectId", item.optString("projectId"), "action", action, "teamId", team, "by", u.optString("id"), "at", c.optString("updatedAt")));
        return ok(o("resourceId", item.optString("id"), "custody", c));
    }

    private static StubServer.Resp stock(StubServer s, JSONObject u, JSONObject b) throws Exception {
        JSONObject stock = s.find("assetStock", "id", b.optString("resourceId"));
        if (stock == null || !member(s, u, stock.optString("projectId")) || !stock.optString("projectId").equals(b.optString("projectId"))) return fail(404, "Stock item not found in this project.");
        if (!storekeeper(u)) return fail(403, "Only the storekeeper can order or receive stock.");
        int quantity = b.optInt("quantity");
        if (quantity < 1) return fail(400, "Enter a quantity of at least 1.");
        if ("ORDER".equals(b.optString("action"))) {
            String id = ModuleRoutes.next(s, "order");
            JSONObject order = o("id", id, "projectId", stock.optString("projectId"), "resourceId", stock.optString("id"), "reference", "PO-" + id.replace("order-", "9"),
                    "quantity", quantity, "received", 0, "status", "OPEN", "orderedBy", u.optString("id"), "orderedAt", ModuleRoutes.now());
            s.list("assetOrders").put(order);
            return ok(o("order", order, "stock", stock));
        }
        JSONObject order = s.find("assetOrders", "id", b.optString("orderId"));
        if (!"RECEIVE".equals(b.optString("action")) || order == null || !stock.optString("id").equals(order.optString("resourceId")) || !"OPEN".equals(order.optString("status")))
            return fail(409, "This order is not open for this stock item.");
        if (quantity > order.optInt("quantity") - order.optInt("received")) return fail(400, "More than the outstanding quantity.");
        order.put("received", order.optInt("received") + quantity);
        if (order.optInt("received") == order.optInt("quantity")) order.put("status", "RECEIVED");
        stock.put("quantity", stock.optInt("quantity") + quantity);
        return ok(o("order", order, "stock", stock));
    }

    private static StubServer.Resp document(StubServer s, JSONObject u, JSONObject b) throws Exception {
        JSONObject item = s.find("assetItems", "id", b.optString("resourceId"));
        if (item == null || !member(s, u, item.optString("projectId")) || !item.optString("projectId").equals(b.optString("projectId"))) return fail(404, "Equipment not found in this project.");
        if (!storekeeper(u)) return fail(403, "Only the storekeeper can control calibration records.");
        if (!"CALIBRATION_CERTIFICATE".equals(b.optString("documentType")) || b.optString("documentReference").trim().isEmpty() || !ModuleRoutes.date(b.optString("validUntil")))
            return fail(400, "Enter the document reference and valid-until as YYYY-MM-DD.");
        JSONArray documents = item.optJSONArray("documents") == null ? new JSONArray() : item.getJSONArray("documents");
        for (JSONObject d : each(documents)) d.put("status", "SUPERSEDED");
        JSONObject document = pick(b, "documentType", "documentReference", "certificateNumber", "provider", "validUntil").put("status", "CURRENT").put("recordedBy", u.optString("id")).put("recordedAt", ModuleRoutes.now());
        item.put("documents", documents.put(document)).put("calibrationValidUntil", b.optString("validUntil"));
        return ok(o("resourceId", item.optString("id"), "calibration", calibration(s, item), "document", document));
    }

    /** Steps of the team's work packages where the item fits: named by the step's equipment config, or by the step's own wording. */
    private static StubServer.Resp suggestions(StubServer s, JSONObject u, String resourceId) throws Exception {
        JSONObject item = s.find("assetItems", "id", resourceId);
        if (item == null || !member(s, u, item.optString("projectId"))) return fail(404, "Equipment not found.");
        String assetClass = str(item, "metadata.assetClass"), words = assetClass.toLowerCase(Locale.ROOT).replace('_', ' ');
        JSONArray out = new JSONArray();
        for (JSONObject w : where(s, "workPackages", "projectId", item.optString("projectId"))) {
            if (!str(w, "teamId", "team.id").equals(str(item, "custody.teamId"))) continue;
            JSONObject template = template(s, w);
            for (JSONObject step : CoreRoutes.steps(template)) {
                JSONArray configured = step.optJSONObject("config") == null ? null : step.getJSONObject("config").optJSONArray("equipment");
                boolean controlled = configured != null && configured.toString().contains("\"" + assetClass + "\"");
                if (!controlled && !(step.optString("title") + " " + step.optString("instruction")).toLowerCase(Locale.ROOT).contains(words)) continue;
                String location = str(w, "locationId", "assetId");
                out.put(o("source", controlled ? "CONTROLLED_CONFIG" : "STEP_WORDING", "workPackageId", w.optString("id"), "workPackageLocation", label(s, "locations", location, "code"),
                        "stepId", step.optString("id"), "stepTitle", step.optString("title"), "templateName", template.optString("name"), "templateRevision", template.optString("revision"),
                        "sameLocation", location.equals(str(item, "custody.locationAssetId")), "purpose", step.optString("title"), "serverVersion", w.optInt("serverVersion")));
            }
        }
        return ok(o("resourceId", resourceId, "suggestions", out));
    }

    /** The published template a work package follows (empty when it names none). */
    private static JSONObject template(StubServer s, JSONObject workPackage) {
        JSONObject template = s.find("templates", "id", workPackage.optString("templateId"));
        return template == null ? new JSONObject() : template;
    }

    private static StubServer.Resp use(StubServer s, JSONObject u, JSONObject b, String workPackageId) throws Exception {
        JSONObject w = s.find("workPackages", "id", workPackageId), item = s.find("assetItems", "id", b.optString("resourceId")), step = null;
        if (w == null || item == null || !member(s, u, w.optString("projectId"))) return fail(404, "Work package or equipment not found.");
        for (JSONObject x : CoreRoutes.steps(template(s, w))) if (x.optString("id").equals(b.optString("stepId"))) step = x;
        if (step == null) return fail(400, "This step is not part of the work package.");
        if (!"ACCEPTED_BY_TEAM".equals(str(item, "custody.status")) || !ModuleRoutes.teamIds(u).contains(str(item, "custody.teamId")))
            return fail(409, "Accept the equipment for your team before using it on a step.");
        JSONObject snapshot = o("resourceId", item.optString("id"), "code", item.optString("code"), "serialNumber", str(item, "metadata.serialNumber"),
                "calibration", calibration(s, item), "calibrationValidUntil", item.optString("calibrationValidUntil"));
        String id = ModuleRoutes.next(s, "use");
        s.list("equipmentUse").put(o("id", id, "workPackageId", workPackageId, "stepId", step.optString("id"), "purpose", b.optString("purpose"), "baseVersion", b.optInt("baseVersion"),
                "recordedBy", u.optString("id"), "recordedAt", ModuleRoutes.now(), "snapshot", snapshot));
        return ok(o("id", id, "workPackageId", workPackageId, "stepId", step.optString("id"), "snapshot", snapshot));
    }
}
