/*
 * Validates the data a field device exchanges with an office service for toolkit checks:
 * connection codes, the project bootstrap, published checklists, outgoing submissions and server
 * receipts. Every check either returns normally or throws an exception whose message is meant for
 * the user. The exceptions are IllegalArgumentException for user input and IllegalStateException
 * for server data. submission relies on a catalog already accepted by catalog, because it reads
 * required fields with getString and getJSONArray and assumes item ids are unique.
 * inventorySummary and teamIdForName build display text and lookups from the same JSON shapes and
 * throw nothing of their own.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validation of connection codes, project data, published catalogs, submissions and receipts.
 */
final class ToolcheckDevicePolicy {
  /**
   * Upper bound on the whole signature data URL, including its prefix, so the base64 payload is
   * checked for length before it is decoded.
   */
  static final int MAX_SIGNATURE = 262_144;

  /**
   * Accepts a null or padded code by trimming it, then requires the exact shape "tc1." + a
   * hyphenated 8-4-4-4-12 hex group + "." + 43 characters from the URL-safe base64 alphabet.
   */
  static String token(String value) {
    String token = value == null ? "" : value.trim();
    if (!token.matches(
        "tc1\\.[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\.[A-Za-z0-9_-]{43}")) {
      throw new IllegalArgumentException(
          "Paste the Toolcheck connection code supplied by the office.");
    }
    return token;
  }

  /**
   * Because token has already forced exactly two dots, index 1 of the split is always the
   * hyphenated hex group.
   */
  static String deviceId(String value) {
    return token(value).split("\\.")[1];
  }

  /**
   * Throws unless the bootstrap names the device the code was issued for and carries a non-empty
   * project id, name, timezone and catalogRevision.
   */
  static void bootstrap(JSONObject data, String code) throws Exception {
    JSONObject device = data == null ? null : data.optJSONObject("device");
    JSONObject project = data == null ? null : data.optJSONObject("project");
    if (device == null
        || project == null
        || !deviceId(code).equals(device.optString("id"))
        || project.optString("id").isEmpty()
        || project.optString("name").isEmpty()
        || project.optString("timezone").isEmpty()
        || data.optString("catalogRevision").isEmpty()) {
      throw new IllegalStateException("The office connection returned an incomplete project.");
    }
    // Called only for its exception: a missing expiresAt fails in getString, and a value that is
    // not an ISO-8601 instant fails in Instant.parse.
    Instant.parse(device.getString("expiresAt"));
    JSONArray teams = data.optJSONArray("teams");
    // An empty team list passes; only a missing array or more than 200 teams is rejected.
    if (teams == null || teams.length() > 200) throw new IllegalStateException("The project team list is incomplete.");
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < teams.length(); i++) {
      JSONObject team = teams.getJSONObject(i);
      // ids.add returns false for a repeated id, so two teams sharing an id make the list invalid.
      if (team.optString("id").isEmpty() || team.optString("name").isEmpty() || !ids.add(team.getString("id"))) {
        throw new IllegalStateException("The project team list is invalid.");
      }
    }
  }

  /**
   * Exact, case-sensitive id match against the bootstrap team list; with no data or no teams the
   * answer is false.
   */
  static boolean team(JSONObject data, String teamId) {
    JSONArray teams = data == null ? null : data.optJSONArray("teams");
    if (teams == null) return false;
    for (int i = 0; i < teams.length(); i++) if (teamId.equals(teams.optJSONObject(i).optString("id"))) return true;
    return false;
  }

  /**
   * The catalog is accepted only if its team is in the bootstrap and its project id matches the
   * bootstrap project. An absent profileVersion falls to the default -1 and fails, and catalogHash
   * must be exactly 64 hex digits.
   */
  static void catalog(JSONObject catalog, JSONObject data, String teamId) throws Exception {
    if (data == null || !team(data, teamId) || !teamId.equals(catalog.optString("teamId"))
        || !data.getJSONObject("project").getString("id").equals(catalog.optString("projectId"))
        || catalog.optString("toolkitId").isEmpty() || catalog.optString("toolkitLabel").isEmpty()
        || catalog.optInt("profileVersion", -1) < 0 || catalog.optString("templateVersionId").isEmpty()
        || !catalog.optString("catalogHash").matches("[a-fA-F0-9]{64}")) {
      throw new IllegalStateException("This checklist belongs to another team or project.");
    }
    JSONArray sections = catalog.optJSONArray("sections");
    Set<String> ids = new HashSet<>();
    // A catalog with at least one section passes this check, even if its sections hold no items;
    // the item count check below catches that case.
    if (sections == null || sections.length() == 0) throw new IllegalStateException("The office has not published this toolkit checklist.");
    for (int s = 0; s < sections.length(); s++) {
      JSONArray items = sections.getJSONObject(s).optJSONArray("items");
      if (items == null) throw new IllegalStateException("The published toolkit is incomplete.");
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        // opt yields Java null for an absent key, and null is not a Number, so an absent
        // expectedQuantity fails. Only an explicit JSON null or a finite number of zero or more
        // passes.
        Object expected = item.opt("expectedQuantity");
        if (item.optString("id").isEmpty()
            || item.optString("label").isEmpty()
            || !ids.add(item.getString("id"))
            || (expected != JSONObject.NULL
                && (!(expected instanceof Number)
                    || !Double.isFinite(((Number) expected).doubleValue())
                    || ((Number) expected).doubleValue() < 0))) {
          throw new IllegalStateException("A published tool or expected quantity is invalid.");
        }
      }
    }
    // Between 1 and 250 items in total across every section.
    if (ids.isEmpty() || ids.size() > 250) throw new IllegalStateException("The published toolkit item count is invalid.");
  }

  /**
   * Joins five identifying fields with pipes, for example "p1|t2|k3|4|<hash>", so the result
   * changes when any one of them changes. An absent profileVersion becomes 0 here.
   */
  static String scope(JSONObject catalog) {
    return catalog.optString("projectId") + "|" + catalog.optString("teamId") + "|" + catalog.optString("toolkitId")
        + "|" + catalog.optInt("profileVersion") + "|" + catalog.optString("catalogHash");
  }

  /**
   * Checks run in a fixed order: catalog identity, revision, declaration, time, inspector name,
   * signature, per-tool answers, then extra tools. The first failure is the message the user sees.
   */
  static void submission(JSONObject body, JSONObject catalog) throws Exception {
    for (String field : new String[] {"teamId", "toolkitId", "templateVersionId", "catalogHash"}) {
      if (!catalog.getString(field).equals(body.optString(field))) {
        throw new IllegalArgumentException("Refresh and review the correct toolkit before sending.");
      }
    }
    if (body.optInt("profileVersion") != catalog.getInt("profileVersion")) {
      throw new IllegalArgumentException("The toolkit revision changed.");
    }
    // The idempotency key only needs to be at least 8 characters long; its content is not checked.
    if (body.optString("idempotencyKey").length() < 8 || !body.optBoolean("declarationAccepted")) {
      throw new IllegalArgumentException("Confirm that you physically checked this toolkit.");
    }
    Instant.parse(body.getString("checkedAt"));
    String inspector = body.optString("checkedByName").trim();
    if (inspector.length() < 2 || inspector.length() > 150) {
      throw new IllegalArgumentException("Enter the name of the person who checked the toolkit.");
    }
    signature(body.optString("signatureDataUrl"));
    JSONArray items = body.getJSONArray("items");
    // Indexes answers by id. Because a repeated id fails the line below, each catalog item maps to
    // exactly one answer.
    JSONObject answers = new JSONObject();
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      String id = item.optString("id");
      if (id.isEmpty() || !ids.add(id)) throw new IllegalArgumentException("Every tool needs one answer.");
      answers.put(id, item);
    }
    JSONArray sections = catalog.getJSONArray("sections");
    int total = 0;
    for (int s = 0; s < sections.length(); s++) {
      JSONArray sectionItems = sections.getJSONObject(s).getJSONArray("items");
      for (int i = 0; i < sectionItems.length(); i++) {
        JSONObject catalogItem = sectionItems.getJSONObject(i);
        JSONObject answer = answers.optJSONObject(catalogItem.getString("id"));
        total++;
        if (answer == null) throw new IllegalArgumentException("Check every tool before sending.");
        inventoryAnswer(catalogItem, answer);
      }
    }
    // Each catalog item has already found its answer. With unique ids on both sides, an equal
    // count proves there are no answers for tools outside the catalog.
    if (total != items.length()) throw new IllegalArgumentException("The answers do not match the published toolkit.");
    additionalItems(body.optJSONArray("additionalItems"));
    // Runs after additionalItems, so the extra list is checked on its own before it is compared
    // with the catalog rows.
    additionalAgainst(body.optJSONArray("additionalItems"), catalog);
  }

  static void inventoryAnswer(JSONObject catalogItem, JSONObject answer) throws Exception {
    // The equipment detail check runs before the status checks, so its outcome comes first for
    // each answer.
    ToolcheckEquipmentDetails.validate(answer.optJSONArray("equipment"));
    String status = answer.optString("status");
    if (!Arrays.asList("OK", "MISSING", "DAMAGED", "NA").contains(status)) {
      throw new IllegalArgumentException("Choose a condition for every tool.");
    }
    if ("NA".equals(status)) {
      if (!catalogItem.optBoolean("allowNa") || answer.optString("note").trim().isEmpty()) {
        throw new IllegalArgumentException("Not applicable needs permission and a reason.");
      }
    } else if (answer.optString("quantity").length() > 30
        || !answer.optString("quantity").matches("(?:0|[1-9][0-9]*)(?:[.,][0-9]+)?")) {
      throw new IllegalArgumentException("Enter the actual quantity for every checked tool.");
    }
    if (answer.optString("note").length() > 1000) {
      throw new IllegalArgumentException("Keep each tool note within 1000 characters.");
    }
  }

  /**
   * Builds a two-part text: a count line, then one line per tool that is missing, damaged or
   * counted below its expected quantity.
   */
  static String inventorySummary(JSONObject catalog, JSONArray answers) throws Exception {
    StringBuilder shortages = new StringBuilder();
    JSONArray sections = catalog.getJSONArray("sections");
    int total = 0;
    int notApplicable = 0;
    for (int s = 0; s < sections.length(); s++) {
      JSONArray items = sections.getJSONObject(s).getJSONArray("items");
      for (int i = 0; i < items.length(); i++) {
        JSONObject catalogItem = items.getJSONObject(i);
        JSONObject answer = null;
        // Linear search per catalog item. The first answer with a matching id wins.
        for (int a = 0; a < answers.length(); a++) {
          if (catalogItem.optString("id").equals(answers.getJSONObject(a).optString("id"))) {
            answer = answers.getJSONObject(a);
            break;
          }
        }
        // Catalog items with no answer, or an answer with no status, are left out of the total
        // entirely.
        if (answer == null || answer.optString("status").isEmpty()) continue;
        total++;
        String status = answer.optString("status");
        if ("NA".equals(status)) {
          notApplicable++;
          continue;
        }
        String expected = catalogItem.isNull("expectedQuantity")
            ? "" : catalogItem.optString("expectedQuantity");
        // With no expectedQuantity, the leading number of the catalog quantity text is used, so
        // "12 pcs" gives "12". Text with no leading number is kept unchanged, makes parsing fail
        // and leaves below false.
        if (expected.isEmpty()) expected = catalogItem.optString("quantity").replaceFirst("^([0-9]+(?:[.,][0-9]+)?).*$", "$1");
        boolean below;
        // Commas become dots so "3,5" compares as 3.5. For example, counted "3" against expected
        // "4" gives below = true and the line "Drill: shortage · counted 3 / 4".
        try {
          below = Double.parseDouble(answer.optString("quantity").replace(',', '.'))
              < Double.parseDouble(expected.replace(',', '.'));
        } catch (Exception ignored) {
          below = false;
        }
        // Any status other than DAMAGED that gets here is labelled a shortage, including an OK
        // answer with a low count.
        if ("MISSING".equals(status) || "DAMAGED".equals(status) || below) {
          if (shortages.length() > 0) shortages.append("\n");
          shortages
              .append(catalogItem.optString("label", "Tool"))
              .append(": ")
              .append("DAMAGED".equals(status) ? "damaged" : "shortage")
              .append(" · counted ")
              .append(answer.optString("quantity"));
          if (!expected.isEmpty()) shortages.append(" / ").append(expected);
        }
      }
    }
    return total + " tools recorded" + (notApplicable > 0 ? " · " + notApplicable + " not needed" : "") + "\n"
        + (shortages.length() == 0 ? "No shortages or damage recorded." : shortages + "\nThese items will be sent to the office for follow-up.");
  }

  /**
   * Case-insensitive, trimmed name match. It returns "" when nothing matches and also when two
   * teams share the name, so an ambiguous name never picks a team.
   */
  static String teamIdForName(JSONObject catalog, String name) {
    if (catalog == null || name == null) return "";
    String expected = name.trim().toLowerCase(Locale.ROOT);
    JSONArray teams = catalog.optJSONArray("teams");
    if (teams == null) return "";
    String matchId = "";
    for (int i = 0; i < teams.length(); i++) {
      JSONObject team = teams.optJSONObject(i);
      if (team != null && expected.equals(team.optString("name").trim().toLowerCase(Locale.ROOT))) {
        if (!matchId.isEmpty()) return "";
        matchId = team.optString("id");
      }
    }
    return matchId;
  }

  /**
   * Uses the same quantity rule as inventoryAnswer, as a boolean instead of an exception.
   */
  static boolean actualQuantity(String value) {
    return value != null
        && value.length() <= 30
        && value.matches("(?:0|[1-9][0-9]*)(?:[.,][0-9]+)?");
  }

  static void additionalItems(JSONArray items) throws Exception {
    if (items == null) return;
    if (items.length() > 50) {
      throw new IllegalArgumentException("Up to 50 additional tools can be recorded per check.");
    }
    Set<String> ids = new HashSet<>();
    Set<String> names = new HashSet<>();
    for (int i = 0; i < items.length(); i++) {
      JSONObject item = items.getJSONObject(i);
      ToolcheckEquipmentDetails.validate(item.optJSONArray("equipment"));
      String id = item.optString("id");
      String label = item.optString("label").trim();
      String status = item.optString("status");
      String quantity = item.optString("quantity").trim();
      String note = item.optString("note").trim();
      // Extra ids must be "extra:" followed by 36 hex digits or hyphens and must be unique, and
      // trimmed labels must be 2 to 160 characters long.
      if (!id.matches("extra:[0-9a-fA-F-]{36}") || !ids.add(id) || label.length() < 2 || label.length() > 160) {
        throw new IllegalArgumentException("Give each additional tool its own name.");
      }
      // The name is compared after whitespace is collapsed and case is lowered, so "Torque
      // Wrench" and "torque wrench" count as duplicates.
      if (!names.add(normalizedToolName(label))) {
        throw new IllegalArgumentException("Combine duplicate extra tools into one quantity.");
      }
      // Whole-word, case-insensitive match. A label containing the bare word "grease" or "mastic"
      // is rejected.
      if (Pattern.compile("\\b(?:grease|mastic)\\b", Pattern.CASE_INSENSITIVE)
          .matcher(label)
          .find()) {
        throw new IllegalArgumentException("Grease and mastic are excluded from tool inventories.");
      }
      if (!Arrays.asList("OK", "MISSING", "DAMAGED", "NA").contains(status)) {
        throw new IllegalArgumentException("Choose a condition for every additional tool.");
      }
      if (quantity.length() > 30) {
        throw new IllegalArgumentException("Record an actual whole-number quantity for each extra tool.");
      }
      if ("NA".equals(status)) {
        if (note.isEmpty()) throw new IllegalArgumentException("Explain why an additional tool is not applicable.");
      } else if (quantity.length() > 30
          || !quantity.matches("(?:0|[1-9][0-9]*)(?:[.,][0-9]+)?")) {
        throw new IllegalArgumentException("Enter the actual quantity for each additional tool.");
      }
      // Unlike catalog answers, extra tools need whole numbers, so "2,0" passes but "2,5" fails.
      // An OK status also needs more than zero, while MISSING or DAMAGED may record 0.
      if (!"NA".equals(status)) {
        double parsed = Double.parseDouble(quantity.replace(',', '.'));
        if (!Double.isFinite(parsed)
            || parsed > 9_007_199_254_740_991d
            || Math.floor(parsed) != parsed
            || ("OK".equals(status) && parsed <= 0)) {
          throw new IllegalArgumentException("Use a whole-number count; choose Missing for zero.");
        }
      }
      if (note.length() > 1000) {
        throw new IllegalArgumentException("Keep each additional tool note within 1000 characters.");
      }
    }
  }

  /**
   * Trims the label, collapses whitespace to single spaces and lowercases it in the root locale,
   * so matching does not depend on the device language.
   */
  private static String normalizedToolName(String label) {
    return label.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
  }

  /**
   * Rejects an extra tool that reuses a catalog item's id or its normalized label, so a kit tool
   * cannot be recorded twice. With no catalog or no sections, nothing is rejected.
   */
  static void additionalAgainst(JSONArray additional, JSONObject catalog) throws Exception {
    if (additional == null) return;
    Set<String> catalogIds = new HashSet<>();
    Set<String> catalogNames = new HashSet<>();
    JSONArray sections = catalog == null ? null : catalog.optJSONArray("sections");
    if (sections != null) {
      for (int s = 0; s < sections.length(); s++) {
        JSONArray items = sections.getJSONObject(s).optJSONArray("items");
        if (items == null) continue;
        for (int i = 0; i < items.length(); i++) {
          JSONObject catalogItem = items.getJSONObject(i);
          catalogIds.add(catalogItem.optString("id"));
          catalogNames.add(normalizedToolName(catalogItem.optString("label")));
        }
      }
    }
    for (int i = 0; i < additional.length(); i++) {
      JSONObject extra = additional.getJSONObject(i);
      if (catalogIds.contains(extra.optString("id"))
          || catalogNames.contains(normalizedToolName(extra.optString("label")))) {
        throw new IllegalArgumentException("Use the listed inventory row for a tool already in this kit.");
      }
    }
  }

  /**
   * The value must start with the data URL prefix and stay within MAX_SIGNATURE. substring(22)
   * drops that prefix, which is 22 characters long.
   */
  static void signature(String value) {
    if (value == null || !value.startsWith("data:image/png;base64,") || value.length() > MAX_SIGNATURE) {
      throw new IllegalArgumentException("Draw your signature before sending.");
    }
    try {
      // A decode error, fewer than 24 bytes, or leading bytes that differ from the eight in png
      // are all turned into the same user message by the catch below.
      byte[] bytes = Base64.getDecoder().decode(value.substring(22));
      byte[] png = {(byte) 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a};
      if (bytes.length < 24) throw new IllegalArgumentException();
      for (int i = 0; i < png.length; i++) if (bytes[i] != png[i]) throw new IllegalArgumentException();
    } catch (Exception error) {
      throw new IllegalArgumentException("Draw a valid signature before sending.");
    }
  }

  /**
   * A receipt counts as confirmed only with a 1 to 200 character id from letters, digits,
   * underscore and hyphen, status RECEIVED, and physicalState PASSED or FAILED.
   */
  static void receipt(JSONObject receipt) throws Exception {
    if (receipt == null
        || !receipt.optString("id").matches("[A-Za-z0-9_-]{1,200}")
        || !"RECEIVED".equals(receipt.optString("status"))
        || !Arrays.asList("PASSED", "FAILED").contains(receipt.optString("physicalState"))) {
      throw new IllegalStateException("The server has not confirmed receipt. This check remains on the device.");
    }
    // A missing or non-ISO receivedAt throws here, so a receipt without a valid timestamp is not
    // accepted.
    Instant.parse(receipt.getString("receivedAt"));
  }
}
