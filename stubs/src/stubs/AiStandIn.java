/*
 * Replacement server (see StubServer): a plain stand-in for the AI assistant service, which can't be
 * had here. It is no model: it answers a question from the project's published template that shares
 * the most words with it and the asker's assigned work package it names (by id or location), adds the
 * preferences people taught on the project, and keeps every question and feedback.
 */
package stubs;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AiStandIn {
    private AiStandIn() {}

    /** POST /api/field/ai: {action ASK, projectId, question} or {action FEEDBACK, interactionId, signal, correction}. */
    static StubServer.Resp handle(StubServer s, JSONObject user, JSONObject body) throws Exception {
        if ("FEEDBACK".equals(body.optString("action"))) return feedback(s, user, body);
        if (!"ASK".equals(body.optString("action"))) return StubServer.Resp.error(400, "Unknown assistant action");
        String projectId = body.optString("projectId"), question = body.optString("question").trim();
        JSONObject project = CoreRoutes.ownProject(s, user, projectId);
        if (project == null) return StubServer.Resp.error(403, "This project is not available to this account");
        if (question.isEmpty() || question.length() > 4000) return StubServer.Resp.error(400, "Ask a question of up to 4000 characters");
        Set<String> words = words(question);
        JSONObject template = null, work = null;
        int best = 0;
        for (JSONObject candidate : CoreRoutes.rows(s.list("templates")))
            if (projectId.equals(candidate.optString("projectId")) && score(words, text(candidate)) > best) { best = score(words, text(candidate)); template = candidate; }
        best = 0;
        for (JSONObject candidate : CoreRoutes.assigned(s, user)) {
            JSONObject shown = CoreRoutes.row(s, user, candidate);
            int points = (question.contains(candidate.optString("id")) ? 2 : 0)
                    + (question.toLowerCase(Locale.ROOT).contains(shown.optString("location").toLowerCase(Locale.ROOT)) ? 1 : 0);
            if (projectId.equals(candidate.optString("projectId")) && points > best) { best = points; work = shown; }
        }
        StringBuilder answer = new StringBuilder();
        JSONArray sources = new JSONArray();
        if (template == null && work == null) answer.append("Nothing published for ").append(project.optString("name"))
                .append(" matches this question, so no answer is given. Ask your supervisor.");
        if (work != null) {
            template = CoreRoutes.find(s, "templates", work.optJSONObject("template").optString("id"));
            int done = 0, total = 0;
            for (JSONObject step : CoreRoutes.steps(work.optJSONObject("template"))) { total++; JSONObject r = CoreRoutes.response(work, step.optString("id"));
                if (r != null && "COMPLETED".equals(r.optString("status"))) done++; }
            answer.append("Work package ").append(work.optString("id")).append(" at ").append(work.optString("location")).append(": ")
                    .append(done).append(" of ").append(total).append(" steps completed on the server.\n");
            sources.put(new JSONObject().put("title", "Work package " + work.optString("id")).put("detail", work.optString("location") + " · " + work.optString("status")));
        }
        if (template != null) {
            answer.append(template.optString("name")).append(" (revision ").append(template.optString("revision")).append(") has these steps:");
            for (JSONObject step : CoreRoutes.steps(template)) {
                answer.append("\n- ").append(step.optString("title")).append(step.optBoolean("holdPoint") ? " [hold point]" : "").append(step.optBoolean("witnessPoint") ? " [witness point]" : "");
                if (!step.optString("instruction").isEmpty()) answer.append(": ").append(step.optString("instruction"));
                for (JSONObject m : CoreRoutes.rows(step.optJSONArray("measurements")))
                    answer.append(" ").append(m.optString("name")).append(m.has("minimum") ? " min " + m.opt("minimum") : "").append(m.has("maximum") ? " max " + m.opt("maximum") : "").append(" ").append(m.optString("unit")).append(".");
                for (JSONObject e : CoreRoutes.rows(step.optJSONArray("evidence"))) if (e.optBoolean("required")) answer.append(" Photo required: ").append(e.optString("label")).append(".");
            }
            answer.append("\nAcceptance criteria and approvals stay as published; anything not listed here is unknown.");
            sources.put(new JSONObject().put("title", template.optString("name") + " rev " + template.optString("revision"))
                    .put("detail", template.optJSONObject("controlledProcedure") == null ? template.optString("code") : template.optJSONObject("controlledProcedure").optString("label")));
        }
        List<String> taught = new ArrayList<>();
        for (JSONObject f : CoreRoutes.rows(s.list("aiFeedback")))
            if (projectId.equals(f.optString("projectId")) && "CORRECTED".equals(f.optString("signal"))) taught.add(f.optString("correction"));
        if (!taught.isEmpty()) answer.append("\nPreferences taught on this project: ").append(String.join(" / ", taught.subList(Math.max(0, taught.size() - 3), taught.size())));
        String id = "ai-" + UUID.randomUUID();
        s.list("aiInteractions").put(new JSONObject().put("id", id).put("userId", user.optString("id")).put("projectId", projectId)
                .put("question", question).put("answer", answer.toString()).put("askedAt", Instant.now().toString()));
        return StubServer.Resp.ok(new JSONObject().put("answer", answer.toString()).put("sources", sources).put("interactionId", id));
    }

    private static StubServer.Resp feedback(StubServer s, JSONObject user, JSONObject body) throws Exception {
        JSONObject asked = CoreRoutes.find(s, "aiInteractions", body.optString("interactionId"));
        String signal = body.optString("signal"), correction = body.optString("correction").trim();
        if (asked == null || !user.optString("id").equals(asked.optString("userId"))) return StubServer.Resp.error(404, "This answer is not yours or no longer kept");
        if (!signal.equals("NOT_USEFUL") && !signal.equals("ACCEPTED") && !signal.equals("CORRECTED")) return StubServer.Resp.error(400, "Unknown feedback signal");
        if (signal.equals("CORRECTED") && (correction.isEmpty() || correction.length() > 1200)) return StubServer.Resp.error(400, "A correction of 1 to 1200 characters is required");
        s.list("aiFeedback").put(new JSONObject().put("interactionId", asked.optString("id")).put("projectId", asked.optString("projectId"))
                .put("userId", user.optString("id")).put("signal", signal).put("correction", correction).put("recordedAt", Instant.now().toString()));
        return StubServer.Resp.ok(new JSONObject().put("recorded", true).put("interactionId", asked.optString("id")).put("signal", signal));
    }

    private static String text(JSONObject template) {
        StringBuilder text = new StringBuilder(template.optString("name") + " " + template.optString("code"));
        for (JSONObject step : CoreRoutes.steps(template)) text.append(' ').append(step.optString("title")).append(' ').append(step.optString("instruction"));
        return text.toString();
    }

    private static Set<String> words(String text) {
        Set<String> out = new HashSet<>();
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z0-9-]+")) if (word.length() >= 4) out.add(word);
        return out;
    }

    private static int score(Set<String> words, String text) {
        int points = 0;
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : words) if (lower.contains(word)) points++;
        return points;
    }
}
