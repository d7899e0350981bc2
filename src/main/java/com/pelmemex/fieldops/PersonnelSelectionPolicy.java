/*
 * Builds the list of job functions from a personnel directory and filters people by function. A
 * function id is the person's role label lowercased, where the label has runs of whitespace
 * collapsed and a blank role becomes "Project staff". functions, peopleForFunction and
 * functionForPerson all derive ids through roleLabel and roleKey, so their ids agree. Only entries
 * that pass selectable are counted.
 */
package com.pelmemex.fieldops;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonnelSelectionPolicy {
  private PersonnelSelectionPolicy() {}

  static JSONArray functions(JSONArray personnel) {
    Map<String, String> labels = new LinkedHashMap<>();
    if (personnel != null) {
      for (int i = 0; i < personnel.length(); i++) {
        JSONObject person = personnel.optJSONObject(i);
        if (!selectable(person)) continue;
        String label = roleLabel(person);
        // putIfAbsent keeps the first spelling seen: "Site  Lead" followed by "site lead" both
        // give the key "site lead", and the label stays "Site Lead".
        labels.putIfAbsent(roleKey(label), label);
      }
    }
    JSONArray functions = new JSONArray();
    for (Map.Entry<String, String> entry : labels.entrySet()) {
      try {
        functions.put(new JSONObject()
            .put("id", entry.getKey())
            .put("label", entry.getValue()));
      } catch (Exception ignored) {
      }
    }
    return functions;
  }

  static JSONArray peopleForFunction(JSONArray personnel, String functionId) {
    JSONArray matches = new JSONArray();
    if (functionId == null || functionId.isEmpty() || personnel == null) return matches;
    for (int i = 0; i < personnel.length(); i++) {
      JSONObject person = personnel.optJSONObject(i);
      if (!selectable(person)) continue;
      if (functionId.equals(roleKey(roleLabel(person)))) {
        matches.put(person);
      }
    }
    return matches;
  }

  /**
   * A person is excluded when "active" is present and optBoolean does not read it as true.
   */
  static boolean selectable(JSONObject person) {
    return person != null
        && !ReportingPolicy.text(person, "id").isEmpty()
        && !ReportingPolicy.text(person, "displayName").isEmpty()
        && (!person.has("active") || person.optBoolean("active"));
  }

  static String functionForPerson(JSONArray directory, String personId) {
    JSONObject person = ReportingPolicy.byId(directory, personId);
    // Returns an empty string when the lookup result is not selectable, including when it is null.
    return selectable(person) ? roleKey(roleLabel(person)) : "";
  }

  private static String roleLabel(JSONObject person) {
    String role = ReportingPolicy.text(person, "role");
    return role.isEmpty() ? "Project staff" : role.replaceAll("\\s+", " ");
  }

  private static String roleKey(String label) {
    return label.toLowerCase(Locale.ROOT);
  }
}
