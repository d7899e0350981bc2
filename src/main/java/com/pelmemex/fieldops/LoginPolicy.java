/*
 * Turns a raw HTTP sign-in response into a single Result that carries either a user-facing failure
 * message or the parsed body, actor id and session cookie. Callers first gather Set-Cookie values
 * with cookieHeaders, then pass them to evaluateCookies, which picks the session cookie and
 * delegates to evaluate. Status-only outcomes are decided before the body is parsed, so redirects,
 * 404, 5xx and 429 never depend on the body. Success also needs a JSON body, a usable user id and
 * a well-formed oep_session cookie.
 */
package com.pelmemex.fieldops;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class LoginPolicy {
    enum Kind { SUCCESS, CREDENTIALS, SERVICE_ACCESS, NOT_FOUND, SERVICE_UNAVAILABLE, RATE_LIMITED, INVALID_RESPONSE, REJECTED }

    /**
     * On failure, body, actorId and sessionCookie are null. On success, message is empty.
     */
    static final class Result {
        final Kind kind;
        final String message; final JSONObject body; final String actorId; final String sessionCookie;
        private Result(Kind kind, String message, JSONObject body, String actorId, String sessionCookie) {
            this.kind = kind; this.message = message; this.body = body; this.actorId = actorId; this.sessionCookie = sessionCookie;
        }
        boolean accepted() { return kind == Kind.SUCCESS; }
    }

    private LoginPolicy() {}

    static Result evaluate(int status, String contentType, String body, String setCookie) {
        if (status >= 300 && status < 400) return failure(Kind.SERVICE_ACCESS, status, "The FieldOps sign-in service redirected this request. Update the app or contact your administrator.");
        if (status == 404) return failure(Kind.NOT_FOUND, status, "The FieldOps sign-in service was not found. Update the app or contact your administrator.");
        if (status >= 500) return failure(Kind.SERVICE_UNAVAILABLE, status, "FieldOps is temporarily unavailable. Please try again later.");
        if (status == 429) return failure(Kind.RATE_LIMITED, status, "Too many sign-in attempts. Wait and try again.");
        // The error text is used only when it is a JSON string. A 401 whose body is not JSON, such
        // as text/html, gets an empty error and falls through to SERVICE_ACCESS instead of
        // CREDENTIALS.
        JSONObject json = jsonBody(contentType, body);
        String error = json != null && json.opt("error") instanceof String ? json.optString("error", "") : "";
        if (status == 401 && "Invalid app credentials".equals(error)) return failure(Kind.CREDENTIALS, status, "Invalid app credentials. Check your team or role username and password.");
        if (status == 400 && "Team login and password are required".equals(error)) return failure(Kind.CREDENTIALS, status, "Team login and password are required.");
        if (status == 401 || status == 403) return failure(Kind.SERVICE_ACCESS, status, "This app cannot access the FieldOps sign-in service. Update the app or contact your administrator.");
        // Anything outside 2xx that reaches this check, such as 400 with another error or 418, is
        // treated as REJECTED.
        if (status < 200 || status >= 300) return failure(Kind.REJECTED, status, "FieldOps rejected this sign-in request. Please try again or contact your administrator.");
        JSONObject user = json == null ? null : json.optJSONObject("user");
        String actorId = user != null && user.opt("id") instanceof String ? (String) user.opt("id") : "";
        String cookie = sessionCookie(setCookie);
        // Even a 2xx response fails when the body carries a non-null error key.
        boolean invalidBody = json == null || (json.has("error") && !json.isNull("error"));
        // The actor id must be non-blank, at most 256 characters and free of ISO control
        // characters.
        if (invalidBody || actorId.trim().isEmpty() || actorId.length() > 256 || containsControl(actorId) || cookie == null) return failure(Kind.INVALID_RESPONSE, status, "FieldOps returned an incomplete sign-in response. Update the app or contact your administrator.");
        return new Result(Kind.SUCCESS, "", json, actorId, cookie);
    }

    static Result evaluateCookies(int status, String contentType, String body, List<String> cookieHeaders) {
        String match = null; int count = 0;
        // Only the cookie name before the first '=' is compared. If two headers both set
        // oep_session, count becomes 2 and null is passed on, so the response ends as
        // INVALID_RESPONSE.
        if (cookieHeaders != null) for (String header : cookieHeaders) if (header != null && "oep_session".equals(header.split(";", 2)[0].trim().split("=", 2)[0].trim())) { count++; match = header; }
        return evaluate(status, contentType, body, count == 1 ? match : null);
    }

    static List<String> cookieHeaders(Map<String, List<String>> headers) {
        if (headers == null) return Collections.emptyList();
        List<String> values = new ArrayList<>();
        // Header names are matched case-insensitively and null keys are skipped, so "set-cookie"
        // lists are merged as well.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) if (entry.getKey() != null && "Set-Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null) values.addAll(entry.getValue());
        return values;
    }

    private static JSONObject jsonBody(String contentType, String body) {
        // Parameters after ';' are dropped and the type is lowercased. For example,
        // "Application/Problem+JSON; charset=utf-8" becomes "application/problem+json", which
        // passes the +json test below.
        String mediaType = contentType == null ? "" : contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        if (!"application/json".equals(mediaType) && !(mediaType.startsWith("application/") && mediaType.endsWith("+json"))) return null;
        // A null body is parsed as "", which throws and so yields null, as does any malformed
        // JSON.
        try { return new JSONObject(body == null ? "" : body); } catch (Exception ignored) { return null; }
    }

    private static String sessionCookie(String header) {
        // Only the name=value part is kept. For example, "oep_session=abc; Path=/; HttpOnly" gives
        // "oep_session=abc".
        if (header == null) return null; String cookie = header.split(";", 2)[0].trim();
        // The value must be 1 to 4096 characters of letters, digits, '_' or '-'. Quoted or empty
        // values are refused.
        return cookie.matches("oep_session=[A-Za-z0-9_-]{1,4096}") ? cookie : null;
    }
    private static boolean containsControl(String value) { for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return true; return false; }
    /**
     * The status is appended to every failure message, so a 429 reads "... Wait and try again.
     * (HTTP 429)".
     */
    private static Result failure(Kind kind, int status, String message) { return new Result(kind, message + " (HTTP " + status + ")", null, null, null); }
}
