/*
 * Sends the app's HTTP traffic to one configured server origin over HttpURLConnection and keeps
 * the signed-in session (cookie, actor id and a random epoch) in preferences, with reads and
 * writes of that state made under the shared SESSION_LOCK. login stores a new session only if its
 * attempt is still current when the response arrives. The JSON calls, login and sendOwnedBytes go
 * through the private request chain, which reads the cookie, optionally checks the expected actor,
 * fails fast when offline, sends the request and buffers the reply into a Response. The owned
 * variants check the signed-in actor again after the reply so that data fetched for one account is
 * rejected once another account has signed in. The plan PDF, reference photo and update downloads
 * open their own connections with origin checks, size caps and, for the first two, a shared timer
 * that disconnects at a hard deadline.
 */
package com.pelmemex.fieldops;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * Static, so every ApiClient instance shares it. The cookie, actor and epoch are read and
     * written under it so that callers see them change together.
     */
    static final Object SESSION_LOCK = new Object();
    private static final String PREFS = "clearcurrent_native";
    private static final String COOKIE = "session_cookie";
    private static final String SESSION_EPOCH = "native_login_epoch";
    /**
     * Evaluated once when the class loads, so a later change to the fieldops.origin property has
     * no effect on this value.
     */
    static final String SERVER_URL = origin("https://fieldops-pilot.example");

    /**
     * The setting "fieldops.origin" points every server origin (this API, updates and the
     * records-office device API) at one server; without it each keeps its published origin.
     */
    static String origin(String published) { return System.getProperty("fieldops.origin", published); }

    /**
     * The validated photo bytes, together with the checksum header and the normalised media type
     * that the server announced for them.
     */
    static final class ReferencePhoto {
        final byte[] bytes;
        final String checksum;
        final String contentType;
        ReferencePhoto(byte[] bytes, String checksum, String contentType) {
            this.bytes = bytes;
            this.checksum = checksum;
            this.contentType = contentType;
        }
    }

    /**
     * Carries the HTTP status and, when the caller could parse one, the JSON error body. payload
     * is null for every exception built with the two-argument constructor.
     */
    public static final class ApiException extends Exception {
        public final int status;
        public final JSONObject payload;

        public ApiException(int status, String message) {
            this(status, message, null);
        }

        public ApiException(int status, String message, JSONObject payload) {
            super(message); this.status = status; this.payload = payload;
        }

        /**
         * This is true only for a 401 whose parsed payload has an error field equal to exactly
         * "Authentication required". A 401 with no payload, such as an upload failure, returns
         * false.
         */
        public boolean authenticationRequired() {
            return status == 401 && payload != null
                && "Authentication required".equals(payload.optString("error"));
        }
    }

    private final Context context;
    private final SecurePrefs preferences;
    private final NativeStore store;
    /**
     * Static, so a sign-in begun through one instance and a clearSession or later sign-in through
     * another act on the same attempt tracker.
     */
    private static final NativeLoginAttempt LOGIN_ATTEMPTS = new NativeLoginAttempt();
    /**
     * A single daemon thread runs every deadline disconnect for all instances, so it never keeps
     * the process alive on its own.
     */
    private static final ScheduledExecutorService DEADLINES =
        Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "fieldops-http-deadline");
            thread.setDaemon(true);
            return thread;
        });

    public ApiClient(Context context) {
        // Keeps the application context, which lives as long as the process, rather than the
        // caller's context.
        this.context = context.getApplicationContext();
        preferences = new SecurePrefs(context, PREFS);
        store = new NativeStore(context);
    }

    /**
     * Checks only that the stored cookie is non-empty. It does not check the actor and takes no
     * lock.
     */
    public boolean hasSession() { return !preferences.getString(COOKIE, "").isEmpty(); }

    // Empty when no session cookie is stored.
    public String authenticatedActor() {
        // The lock keeps the cookie check and the actor read consistent with a concurrent login or
        // clearSession.
        synchronized (SESSION_LOCK) {
            return hasSession() ? preferences.getString("authenticated_actor", "") : "";
        }
    }

    // Binds local state to the signed-in actor and a random epoch that is
    // created at native sign-in (or on first use) and erased with the session.
    String sessionFingerprint() {
        synchronized (SESSION_LOCK) {
            // Java monitors are reentrant, so the nested SESSION_LOCK inside authenticatedActor
            // does not deadlock here.
            String actor = authenticatedActor();
            if (actor.isEmpty()) return "";
            String epoch = preferences.getString(SESSION_EPOCH, "");
            // The epoch is created lazily and written durably, so later calls in the same session
            // return the same fingerprint.
            if (epoch.isEmpty()) {
                epoch = UUID.randomUUID().toString();
                preferences.putStringDurable(SESSION_EPOCH, epoch);
            }
            try {
                // Hashes "actor\nepoch". Rotating the epoch at login or erasing it in clearSession
                // changes the fingerprint, so local state bound to the old value no longer
                // matches.
                return NativePlanPdfPolicy.digest(
                    (actor + "\n" + epoch).getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new IllegalStateException("The local sign-in identity is unavailable", error);
            }
        }
    }

    public void clearSession() {
        synchronized (SESSION_LOCK) {
            // Runs under the same lock that login holds while it checks whether its attempt is
            // still current, so the two cannot interleave.
            LOGIN_ATTEMPTS.cancel();
            preferences.remove(COOKIE);
            preferences.remove("authenticated_actor");
            preferences.remove(SESSION_EPOCH);
        }
    }

    public JSONObject login(String identifier, String password) throws Exception {
        // The public overload treats the sign-in screen as always open.
        return login(identifier, password, () -> true);
    }

    JSONObject login(String identifier, String password, BooleanSupplier activityOpen) throws Exception {
        final long attemptId;
        synchronized (SESSION_LOCK) {
            // The attempt id is taken before the network call. The lock is released during the
            // request so other session operations are not blocked by a slow sign-in.
            attemptId = LOGIN_ATTEMPTS.begin();
        }
        JSONObject payload = new JSONObject();
        payload.put("identifier", identifier);
        payload.put("password", password);
        // No expected actor is passed, so no identity check is made. Set-Cookie headers are
        // collected only because this exact path is the login path.
        Response response = request("POST", "/api/auth/app-login", payload.toString(), "application/json", null, null);
        LoginPolicy.Result result = LoginPolicy.evaluateCookies(
            response.status, response.contentType, response.body, response.setCookies);
        // LoginPolicy decides from the status, content type, body and cookies. A rejection carries
        // its message with the real HTTP status.
        if (!result.accepted()) throw new ApiException(response.status, result.message);
        synchronized (SESSION_LOCK) {
            // Nothing is stored if a newer attempt has begun, if clearSession ran, or if
            // activityOpen now returns false. The server may still have issued a cookie, but it is
            // discarded.
            if (!LOGIN_ATTEMPTS.current(attemptId, activityOpen.getAsBoolean())) {
                throw new IllegalStateException(
                    "This sign-in was superseded or its screen closed. Use the current sign-in screen.");
            }
            // Rotate the local session epoch before storing the new cookie.
            preferences.putStringDurable(SESSION_EPOCH, UUID.randomUUID().toString());
            // The cookie and actor are written in the same locked block as the epoch rotation, so
            // readers under the lock never see a new cookie with the old actor.
            preferences.putString(COOKIE, result.sessionCookie);
            preferences.putString("authenticated_actor", result.actorId);
        }
        // Returns the login body as parsed by LoginPolicy, not the raw response text.
        return result.body;
    }

    public JSONObject getJson(String path) throws Exception {
        Response response = request("GET", path, null, null, null, null);
        // Any status outside 2xx becomes an ApiException with the parsed error payload. This
        // includes 3xx, because request never follows redirects.
        if (response.status < 200 || response.status >= 300) throw apiError(response, "Request failed");
        // The body must be a JSON object. An empty or non-object body makes the JSONObject
        // constructor throw.
        return new JSONObject(response.body);
    }

    // Variant with a caller-supplied timeout that also acts as a hard deadline.
    public JSONObject getJson(String path, int timeoutMs) throws Exception {
        // The caller's timeout sets both the connect and read timeouts and also schedules the hard
        // disconnect. No actor check is made.
        Response response = request("GET", path, null, null, null, null, null, timeoutMs);
        if (response.status < 200 || response.status >= 300) throw apiError(response, "Request failed");
        return new JSONObject(response.body);
    }

    // Rejects the response if the signed-in account changed while it was loading.
    public JSONObject getOwnedJson(String path, String expectedActor, int timeoutMs) throws Exception {
        // A missing actor is rejected before any network work.
        if (expectedActor == null || expectedActor.isEmpty()) {
            throw new IllegalStateException("Sign in before loading this account's form preferences.");
        }
        // request checks the actor before sending. The block below checks again after the reply,
        // for example when A starts the load, B signs in, and B's session is now stored.
        Response response = request("GET", path, null, null, null, null, expectedActor, timeoutMs);
        if (response.status < 200 || response.status >= 300) throw apiError(response, "Request failed");
        JSONObject body = new JSONObject(response.body);
        synchronized (SESSION_LOCK) {
            if (!expectedActor.equals(authenticatedActor())) {
                throw new IllegalStateException("The account changed before its form preferences arrived.");
            }
            return body;
        }
    }

    // Serves the actor's cached reference projection, otherwise loads and caches it.
    public JSONObject getReferenceJson(String path, String expectedActor) throws Exception {
        // The return value is unused. The call runs first, so a path it rejects by throwing never
        // reaches the cache or the network.
        NativeModuleReferencePolicy.project(path);
        NativeModuleReferenceCache cache = new NativeModuleReferenceCache(context);
        // The cache is read per path and actor, so one account's entry is not served to another.
        JSONObject cached = cache.read(path, expectedActor);
        if (cached != null) {
            // Only a cache hit calls OfflinePreparation.resume before returning. A network load
            // returns without it.
            OfflinePreparation.resume(context);
            return cached;
        }
        // A 12-second timeout, which is also the hard deadline. The cache is saved only after
        // getOwnedJson's actor recheck has passed.
        JSONObject current = getOwnedJson(path, expectedActor, 12_000);
        cache.save(path, current, expectedActor);
        return current;
    }

    /**
     * Uses its own connection instead of request because the reply is binary and size-limited, not
     * JSON text.
     */
    byte[] getOwnedPlanPdf(String path, String expectedActor) throws Exception {
        NativePlanPdfPolicy.scope(path);
        final String cookie;
        synchronized (SESSION_LOCK) {
            cookie = preferences.getString(COOKIE, "");
            // The cookie, actor and bootstrap owner are checked in one locked block, so all of
            // them reflect the same session.
            if (!ReportingPolicy.identityMatches(
                    expectedActor, preferences.getString("authenticated_actor", ""), !cookie.isEmpty())) {
                throw new IllegalStateException("The original signed-in account is required");
            }
            NativePlanPdfPolicy.validateOwner(path, expectedActor, store.readBootstrap());
        }
        // The offline check comes after the identity checks, so a wrong account is reported even
        // when the device is offline.
        if (NativeConnectivity.isOffline(context)) throw new IOException(
            "The plan PDF is not downloaded yet");
        URL url = resolveUrl(path);
        // An absolute path that points at another origin is rejected before the cookie is
        // attached.
        if (!isClearCurrentUrl(url)) throw new IllegalArgumentException(
            "A plan PDF must use the app origin");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        ScheduledFuture<?> deadline = null;
        try {
            connection.setRequestMethod("GET");
            // A 12-second connect timeout and a 20-second per-read timeout, plus the 30-second
            // overall deadline scheduled below.
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(20_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/pdf");
            connection.setRequestProperty("User-Agent", "ExampleCoFieldOpsNative/0.9.30-pilot");
            // After 30 seconds the timer disconnects, whatever the progress, which makes a blocked
            // read throw. The finally block cancels the timer on success.
            deadline = DEADLINES.schedule(connection::disconnect, 30_000, TimeUnit.MILLISECONDS);
            int status = connection.getResponseCode();
            // Only 200 is accepted, so 204, 206 and every redirect fail here.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ApiException(status, "The dated plan PDF is unavailable");
            }
            String type = connection.getContentType();
            // Only the media type before any ';' parameters is compared, ignoring case. For
            // example, "Application/PDF; x=1" passes and "text/html" fails.
            if (type == null || !"application/pdf".equalsIgnoreCase(type.split(";", 2)[0].trim())) {
                throw new IllegalArgumentException("The plan service returned another file type");
            }
            // MAX_BYTES is 8 MiB (8 * 1024 * 1024). An absent length reads as -1 and passes here, so
            // the read loop enforces the limit again.
            if (connection.getContentLengthLong() > NativePlanPdfPolicy.MAX_BYTES) {
                throw new IllegalArgumentException("The plan PDF exceeds the permitted size");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (java.io.InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    // A body of exactly MAX_BYTES bytes is allowed; one more byte fails.
                    if (output.size() + count > NativePlanPdfPolicy.MAX_BYTES) {
                        throw new IllegalArgumentException("The plan PDF exceeds the permitted size");
                    }
                    output.write(buffer, 0, count);
                }
            }
            byte[] bytes = output.toByteArray();
            // The SHA digest of the received bytes is computed here and given to validate together
            // with the bytes.
            NativePlanPdfPolicy.validate(bytes, NativePlanPdfPolicy.digest(bytes));
            synchronized (SESSION_LOCK) {
                // Rechecked after the download, so a PDF fetched while another account signed in
                // is not returned.
                if (!expectedActor.equals(authenticatedActor())) {
                    throw new IllegalStateException("The account changed before its plan PDF arrived");
                }
            }
            return bytes;
        } finally {
            // cancel(false) does not interrupt a timer that is already running. The disconnect in
            // finally releases the connection on every exit path.
            if (deadline != null) deadline.cancel(false);
            connection.disconnect();
        }
    }

    public JSONObject sendJson(String method, String path, JSONObject payload) throws Exception {
        // Passing null makes sendOwnedJson check against the actor captured at call time instead.
        return sendOwnedJson(method, path, payload, null);
    }

    // A local queue passes the expected actor so a request made under one
    // account is not saved as a receipt under an account that signed in
    // during the request.
    public JSONObject sendOwnedJson(String method, String path, JSONObject payload, String expectedActor)
        throws Exception {
        // Captured before any work. The same value drives the post-response check below, and it is
        // the pre-send check whenever no expected actor is given.
        String requestActor = authenticatedActor();
        // Runs before the key lookup and before serialisation, so anything it puts into payload is
        // sent and can supply the idempotency key.
        if (payload != null) store.prepareJsonMutation(method, path, payload);
        // Lookup order is _nativeIdempotencyKey, then idempotencyKey, then a fresh UUID only for
        // /api/dpr/ paths. Any other path with neither key is sent without the header.
        String idempotencyKey = payload == null ? null : payload.optString(
            "_nativeIdempotencyKey", "");
        if (idempotencyKey == null || idempotencyKey.isEmpty()) {
            idempotencyKey = payload == null ? null : payload.optString("idempotencyKey", "");
        }
        if ((idempotencyKey == null || idempotencyKey.isEmpty())
            && payload != null && path.startsWith("/api/dpr/")) {
            // The generated key is written back into payload, so resending the same payload object
            // reuses it and the recorded mutation carries it.
            idempotencyKey = UUID.randomUUID().toString();
            payload.put("_nativeIdempotencyKey", idempotencyKey);
        }
        Response response = request(method, path, payload == null ? null : payload.toString(),
            "application/json", null, idempotencyKey, expectedActor != null ? expectedActor : requestActor);
        if (response.status < 200 || response.status >= 300) throw apiError(response, "Request failed");
        // An empty body, for example from a 204, yields an empty object instead of a parse
        // failure.
        JSONObject result = response.body == null || response.body.isEmpty()
            ? new JSONObject() : new JSONObject(response.body);
        // Nothing is recorded if the signed-in account changed while the
        // request was in flight.
        synchronized (SESSION_LOCK) {
            // Compares with the actor captured at call time, not expectedActor. An account switch
            // during the request therefore leaves the mutation unrecorded, even though the server
            // accepted it.
            if (!requestActor.equals(authenticatedActor())) {
                throw new IllegalStateException(
                    "The account changed before its server receipt could be saved. Return to the original account to reconcile this action.");
            }
            // Recording stays inside the lock, so no sign-in or clearSession can fall between the
            // check and the write.
            store.recordServerJsonMutation(method, path, payload, result);
        }
        return result;
    }

    public void sendBytes(String method, String path, String contentType, byte[] bytes) throws Exception {
        sendOwnedBytes(method, path, contentType, bytes, null);
    }

    // A non-null expected actor must still be signed in; null skips that check.
    public void sendOwnedBytes(
        String method,
        String path,
        String contentType,
        byte[] bytes,
        String expectedActor
    ) throws Exception {
        // The bytes are the raw body. No idempotency key is sent.
        Response response = request(method, path, null, contentType, bytes, null, expectedActor);
        if (response.status < 200 || response.status >= 300) {
            // No payload is attached, so authenticationRequired() is false for upload errors even
            // on a 401.
            throw new ApiException(response.status, errorMessage(response.body, "Upload failed"));
        }
    }

    /**
     * Bypasses request: the cookie is read without SESSION_LOCK, and there is no offline check,
     * actor check or hard deadline.
     */
    public byte[] getBytes(String path, String accept) throws Exception {
        URL url = resolveUrl(path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(45_000);
        connection.setRequestMethod("GET");
        // A redirect is answered as an error rather than followed, so the cookie below never
        // reaches another host.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", accept == null ? "application/octet-stream" : accept);
        connection.setRequestProperty("User-Agent", "ExampleCoFieldOpsNative/0.9.30-pilot");
        // Absolute URLs pass through resolveUrl, so the cookie is attached only when the URL has
        // the app's protocol, host and port.
        if (isClearCurrentUrl(url)) {
            String cookie = preferences.getString(COOKIE, "");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
        }
        int status = connection.getResponseCode();
        // For 4xx and 5xx statuses the error stream is read, and it may be null; read turns null
        // into an empty string.
        InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // Any non-2xx status fails, including 3xx, whose body comes from the input stream.
        if (status < 200 || status >= 300) {
            String body = read(source); connection.disconnect();
            throw new ApiException(status, errorMessage(body, "Download failed"));
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A null stream yields an empty byte array rather than an error.
        if (source != null) try (InputStream input = source) {
            byte[] buffer = new byte[8192]; int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
        }
        connection.disconnect();
        return output.toByteArray();
    }

    // Only a work package's reference-photo endpoint for one template version
    // is accepted, and the response must carry that same template version.
    ReferencePhoto getOwnedReferencePhoto(String path, String expectedActor, String expectedTemplateVersionId)
        throws Exception {
        // matches() needs the whole string to fit. For example,
        // "/api/mobile/native/work-packages/w1/reference-photo/p2?templateVersionId=v3" passes,
        // but appending "&x=1" fails, and so does any absolute URL.
        if (path == null || !path.matches(
            "/api/mobile/native/work-packages/[^/?]+/reference-photo/[^/?]+\\?templateVersionId=[^&]+")) {
            throw new IllegalArgumentException("A controlled example photo endpoint is required");
        }
        final String cookie;
        synchronized (SESSION_LOCK) {
            cookie = preferences.getString(COOKIE, "");
            if (!ReportingPolicy.identityMatches(
                    expectedActor, preferences.getString("authenticated_actor", ""), !cookie.isEmpty())) {
                throw new IllegalStateException("The original signed-in account is required");
            }
        }
        if (NativeConnectivity.isOffline(context)) {
            throw new IOException("Example photo has not been downloaded on this device");
        }
        // Whole-path matching means only relative paths arrive here, so resolveUrl prefixes
        // SERVER_URL before the origin check runs.
        URL url = resolveUrl(path);
        if (!isClearCurrentUrl(url)) throw new IllegalArgumentException(
            "Example photo must use the app origin");
        final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        ScheduledFuture<?> deadline = null;
        try {
            // A 10-second connect timeout and a 10-second per-read timeout, with a 12-second hard
            // deadline scheduled below.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "image/jpeg, image/png, image/webp");
            deadline = DEADLINES.schedule(connection::disconnect, 12_000, TimeUnit.MILLISECONDS);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new ApiException(
                status, "Published example photo is unavailable");
            // An absent length reads as -1 and passes. The read loop enforces the limit again.
            if (connection.getContentLengthLong() > ReferencePhotoPolicy.MAX_BYTES) {
                throw new IllegalArgumentException("Example photo exceeds the permitted size");
            }
            // The header must equal the expected version exactly. A missing header is null, never
            // equals it, and is rejected.
            if (!expectedTemplateVersionId.equals(
                connection.getHeaderField("X-FieldOps-Template-Version"))) {
                throw new IllegalArgumentException("Example photo does not match the downloaded revision");
            }
            String checksum = connection.getHeaderField("X-FieldOps-Reference-Sha256");
            String contentType = connection.getHeaderField("Content-Type");
            // Normalised so that, for example, "Image/PNG; q=1" becomes "image/png". A missing
            // header stays null and the checksum header may be null too; both go to validate as
            // they are.
            if (contentType != null) contentType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (output.size() + count > ReferencePhotoPolicy.MAX_BYTES) {
                        throw new IllegalArgumentException("Example photo exceeds the permitted size");
                    }
                    output.write(buffer, 0, count);
                }
            }
            byte[] bytes = output.toByteArray();
            // Checks the bytes against the announced checksum and content type.
            ReferencePhotoPolicy.validate(bytes, checksum, contentType);
            synchronized (SESSION_LOCK) {
                // Rechecked after the download, so a photo fetched while another account signed in
                // is not returned.
                if (!expectedActor.equals(authenticatedActor())) {
                    throw new IllegalStateException("The account changed before its example photo arrived");
                }
            }
            return new ReferencePhoto(bytes, checksum, contentType);
        } finally {
            if (deadline != null) deadline.cancel(false);
            connection.disconnect();
        }
    }

    // Downloads an update package from the app's HTTPS origin, bounded by
    // maximumBytes; the target file is deleted on failure.
    public void downloadFile(String path, File target, long maximumBytes) throws Exception {
        URL url = resolveUrl(path);
        // Both conditions are required: an http URL fails here even if its host matches the app
        // origin.
        if (!"https".equals(url.getProtocol()) || !isClearCurrentUrl(url)) {
            throw new IllegalArgumentException("Update download must use the ExampleCo HTTPS origin");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(45_000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/vnd.android.package-archive");
            // Read without SESSION_LOCK and attached only when non-empty.
            String cookie = preferences.getString(COOKIE, "");
            if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new ApiException(status, "Signed update download is unavailable");
            }
            // An absent length (-1) passes. The byte count below enforces the limit as the data
            // arrives.
            if (connection.getContentLengthLong() > maximumBytes) {
                throw new IllegalStateException("Update exceeds the permitted download size");
            }
            // Counts bytes across all reads. The limit is inclusive, so with maximumBytes 100, 100
            // bytes pass and 101 fail.
            long total = 0;
            try (InputStream input = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    total += count;
                    if (total > maximumBytes) throw new IllegalStateException(
                        "Update exceeds the permitted download size");
                    output.write(buffer, 0, count);
                }
            }
            // A successful but empty body fails, and the catch below deletes the empty file.
            if (total == 0) throw new IllegalStateException("Update download was empty");
        } catch (Throwable failure) {
            target.delete();
            throw failure;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * setCookies is the empty list for every path except the login path.
     */
    private static final class Response {
        final int status;
        final String body;
        final List<String> setCookies;
        final String contentType;
        Response(int status, String body, List<String> setCookies, String contentType) {
            this.status = status; this.body = body; this.setCookies = setCookies;
            this.contentType = contentType;
        }
    }

    /**
     * Defaults the expected actor to null, which skips the identity check.
     */
    private Response request(String method, String path, String body, String contentType, byte[] bytes, String idempotencyKey)
        throws Exception {
        return request(method, path, body, contentType, bytes, idempotencyKey, null);
    }

    private Response request(
        String method,
        String path,
        String body,
        String contentType,
        byte[] bytes,
        String idempotencyKey,
        String expectedActor
    ) throws Exception {
        // A timeout of 0 selects the default 20-second connect and 45-second read timeouts, with
        // no hard deadline.
        return request(method, path, body, contentType, bytes, idempotencyKey, expectedActor, 0);
    }

    private Response request(
        String method,
        String path,
        String body,
        String contentType,
        byte[] bytes,
        String idempotencyKey,
        String expectedActor,
        int timeoutMs
    ) throws Exception {
        final HttpURLConnection connection;
        final String cookie;
        // The cookie and actor are read together under the lock so the check and the header below
        // use one session.
        synchronized (SESSION_LOCK) {
            cookie = preferences.getString(COOKIE, "");
            // The identity is checked only when the caller supplies an expected actor.
            if (expectedActor != null && !ReportingPolicy.identityMatches(
                    expectedActor, preferences.getString("authenticated_actor", ""), !cookie.isEmpty())) {
                throw new IllegalStateException("Sign in as the original account before syncing its retained records.");
            }
        }
        boolean hadCookie = !cookie.isEmpty();
        // Fail before opening a connection when the device is offline.
        if (NativeConnectivity.isOffline(context)) {
            throw new IOException("Offline \u2014 retained on this device until a connection is available.");
        }
        URL url = resolveUrl(path);
        // With a caller timeout, a timer also disconnects the connection as a
        // hard deadline.
        connection = (HttpURLConnection) url.openConnection();
        // Any positive timeoutMs replaces both defaults. Zero or a negative value keeps 20 and 45
        // seconds and schedules no deadline.
        connection.setConnectTimeout(timeoutMs > 0 ? timeoutMs : 20_000);
        connection.setReadTimeout(timeoutMs > 0 ? timeoutMs : 45_000);
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        ScheduledFuture<?> deadline = timeoutMs > 0
            ? DEADLINES.schedule(connection::disconnect, timeoutMs, TimeUnit.MILLISECONDS)
            : null;
        try {
        connection.setRequestProperty("Accept", "application/json");
        // Matches by prefix, so a bootstrap path with a query string also gets these headers. The
        // protocol and catalog headers are added only for owned requests.
        if (path.startsWith("/api/mobile/native/bootstrap")) {
            // Request the paired server behavior explicitly.
            connection.setRequestProperty("X-FieldOps-Offline-Gates", "1");
            if (expectedActor != null) {
                connection.setRequestProperty("X-FieldOps-Bootstrap-Protocol", "2");
                connection.setRequestProperty("X-FieldOps-Shared-Catalogs", "1");
            }
        }
        connection.setRequestProperty("User-Agent", "ExampleCoFieldOpsNative/0.9.30-pilot");
        // The cookie goes only to the app origin, because absolute URLs to other hosts can reach
        // this point.
        if (isClearCurrentUrl(url) && hadCookie) connection.setRequestProperty("Cookie", cookie);
        if (contentType != null) connection.setRequestProperty("Content-Type", contentType);
        if (idempotencyKey != null && !idempotencyKey.isEmpty()) {
            connection.setRequestProperty("Idempotency-Key", idempotencyKey);
        }
        // When both are given, bytes take precedence over body.
        if (body != null || bytes != null) {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                if (bytes != null) output.write(bytes);
                else output.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // This call sends the request, including the body written above, and blocks until the
        // status arrives or a timeout or deadline disconnect fires.
        int status = connection.getResponseCode();
        // Session cookies are only collected from the login response.
        List<String> setCookies = "/api/auth/app-login".equals(path)
            ? LoginPolicy.cookieHeaders(connection.getHeaderFields())
            : Collections.emptyList();
        String responseContentType = connection.getHeaderField("Content-Type");
        // For 4xx and 5xx the error stream is read so the server's JSON error reaches apiError.
        InputStream source = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = read(source);
        connection.disconnect();
        return new Response(status, text, setCookies, responseContentType);
        } finally {
            // Cancels the timer on every exit, including failures while writing or reading.
            if (deadline != null) deadline.cancel(false);
            connection.disconnect();
        }
    }

    /**
     * For example, "api/x" becomes SERVER_URL + "/api/x", a trailing slash on the origin is
     * dropped to avoid "//", and a null path resolves to the origin root "/".
     */
    private URL resolveUrl(String path) throws Exception {
        // Absolute URLs pass through; relative paths resolve against the app origin.
        if (path != null && (path.startsWith("https://") || path.startsWith("http://"))) {
            return new URL(path);
        }
        String origin = SERVER_URL;
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        if (path == null || !path.startsWith("/")) path = "/" + (path == null ? "" : path);
        return new URL(origin + path);
    }

    private boolean isClearCurrentUrl(URL url) {
        try {
            URL appUrl = new URL(SERVER_URL);
            int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
            int appPort = appUrl.getPort() == -1
                ? appUrl.getDefaultPort() : appUrl.getPort();
            return appUrl.getProtocol().equalsIgnoreCase(url.getProtocol())
                && appUrl.getHost().equalsIgnoreCase(url.getHost()) && appPort == port;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * readLine drops line terminators, so "a\nb" reads as "ab". JSON still parses, because raw
     * newlines can only sit between tokens.
     */
    private String read(InputStream source) throws Exception {
        if (source == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) builder.append(line);
            return builder.toString();
        }
    }

    /**
     * Returns the error field only when it is a non-empty string. For example, {"error":"Locked"}
     * gives "Locked", while a non-JSON body or an object-valued error gives the fallback.
     */
    private String errorMessage(String body, String fallback) {
        try {
            Object error = new JSONObject(body == null ? "" : body).opt("error");
            if (error instanceof String && !((String) error).isEmpty()) return (String) error;
        } catch (Exception ignored) { }
        return fallback;
    }

    /**
     * The payload stays null when the body is not a JSON object, and the message then falls back
     * too.
     */
    private ApiException apiError(Response response, String fallback) {
        JSONObject payload = null;
        try { payload = new JSONObject(response.body); } catch (Exception ignored) { }
        return new ApiException(response.status, errorMessage(response.body, fallback), payload);
    }
}
