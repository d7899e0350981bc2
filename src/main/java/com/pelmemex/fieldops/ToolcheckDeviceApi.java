/*
 * Sends the three Toolcheck device requests (bootstrap, a team's catalog, and submit) with a
 * bearer token and returns the parsed JSON reply. Each public method only picks the HTTP method
 * and path. request first passes the token to ToolcheckDevicePolicy.token and accepts only those
 * paths. It requires the server origin to be https with a host and with no user info, query,
 * fragment or path, then makes the exchange with redirects off, fixed timeouts and size caps in
 * both directions. Any status outside 200–299, and any body that is not a JSON object, becomes a
 * Failure carrying the HTTP status.
 */
package com.pelmemex.fieldops;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ToolcheckDeviceApi {
    static final String BOOTSTRAP = "/api/toolcheck-device/bootstrap";
    static final String CATALOG = "/api/toolcheck-device/catalog";
    static final String SUBMIT = "/api/toolcheck-device/submit";

    JSONObject bootstrap(String token) throws Exception {
        return request("GET", BOOTSTRAP, token, null);
    }

    JSONObject catalog(String token, String teamId) throws Exception {
        // teamId is URI-encoded, so the path still starts with CATALOG plus "?teamId=" and passes
        // the allowlist in request.
        return request("GET", CATALOG + "?teamId=" + Uri.encode(teamId), token, null);
    }

    JSONObject submit(String token, JSONObject body) throws Exception {
        return request("POST", SUBMIT, token, body);
    }

    private JSONObject request(String method, String path, String token, JSONObject body) throws Exception {
        ToolcheckDevicePolicy.token(token);
        // Only the three known endpoints get through; any other path throws before a connection is
        // opened.
        if (!BOOTSTRAP.equals(path) && !path.startsWith(CATALOG + "?teamId=") && !SUBMIT.equals(path)) {
            throw new IllegalArgumentException("Invalid Toolcheck endpoint.");
        }
        // The origin must be a bare https host. For example, an origin ending in "/api" is
        // rejected.
        URI server = new URI(ApiClient.origin("https://records-office.example"));
        if (!"https".equals(server.getScheme()) || server.getHost() == null || server.getRawUserInfo() != null
                || server.getRawQuery() != null || server.getRawFragment() != null
                || (server.getPath() != null && !server.getPath().isEmpty() && !"/".equals(server.getPath()))) {
            throw new IllegalStateException("The Toolcheck server address is invalid.");
        }
        URL url = new URL(server + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // A 3xx reply is not followed; since it falls outside 200–299 it ends as a Failure.
        connection.setInstanceFollowRedirects(false);
        // Timeouts are in milliseconds: 12 s to connect and 15 s per read.
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Cache-Control", "no-store");
        try {
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                // The cap is 524,288 bytes and is checked before anything is written.
                if (bytes.length > 512 * 1024) throw new IllegalArgumentException("The signed check is too large.");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // The exact length is declared before writing, so the body is streamed rather than
                // buffered by the connection.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            // For 4xx/5xx the error stream is read instead. It can be null, which leaves the body
            // empty, so parsing fails and a Failure results.
            InputStream responseStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            if (responseStream != null) {
                try (InputStream input = responseStream) {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = input.read(buffer)) != -1) {
                        // The cap (4,194,304 bytes) is checked before each chunk is appended, so
                        // the buffer never exceeds it.
                        if (received.size() + length > 4 * 1024 * 1024) {
                            throw new IllegalStateException("The published Toolcheck response is too large.");
                        }
                        received.write(buffer, 0, length);
                    }
                }
            }
            JSONObject result;
            try {
                // An empty or non-JSON body throws here, whatever the status, even on a 2xx.
                result = new JSONObject(received.toString(StandardCharsets.UTF_8.name()));
            } catch (Exception invalidResponse) {
                throw new Failure(status, "The Toolcheck server did not return a valid response. Nothing was removed.");
            }
            if (status < 200 || status >= 300) {
                // Uses the server's "error" field when present, and otherwise a default message.
                throw new Failure(status, result.optString("error", "The office could not receive this check. It remains on the device."));
            }
            return result;
        } finally {
            // The connection is disconnected on every path, including the size-limit and parse
            // failures above.
            connection.disconnect();
        }
    }

    /**
     * Keeps the HTTP status, for example 403, alongside the message shown to the user.
     */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }
}
