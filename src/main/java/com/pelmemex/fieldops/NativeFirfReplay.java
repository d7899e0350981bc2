/*
 * Replays one frozen FIRF command against the server. It first checks the command and every
 * retained original locally, then creates the record, then prepares, uploads and confirms each
 * photo in order, and finally records the assembled receipt through the queue store. owner is
 * checked again before each network step, so a change of account stops the replay between calls.
 * Each server reply is compared with the frozen body: record id, project, idempotency key, photo
 * metadata and storage key must all match. The verified originals are returned only after the
 * receipt has been recorded.
 */
package com.pelmemex.fieldops;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native FIRF create and ordered photo upload replay. */
final class NativeFirfReplay {
    private NativeFirfReplay() {}

    /**
     * The acting account must be non-empty and equal both the queue's current actor and the
     * actorId frozen in the command.
     */
    private static void owner(
        String acting,
        JSONObject command,
        NativeSyncReplay.OwnedQueue store
    ) {
        if (
            acting == null ||
            acting.isEmpty() ||
            !acting.equals(store.currentActor()) ||
            !acting.equals(command.optString("actorId"))
        ) {
            throw new IllegalStateException("The retained FIRF requires its original account.");
        }
    }

    /**
     * Replay one frozen FIRF and return the originals whose remote record has
     * been confirmed.
     */
    static List<File> replay(
        File dir,
        JSONObject command,
        String acting,
        NativeSyncReplay.OwnedQueue store,
        NativeSyncReplay.Transport transport
    )
        throws Exception {
        owner(acting, command, store);
        JSONObject body = command.getJSONObject("body");
        JSONArray photos = body.getJSONArray("photos");
        JSONArray files = command.getJSONArray("files");
        String commandKey = body.getString("idempotencyKey");
        String projectId = body.getString("projectId");
        // The idempotency key must equal the draft id the command was frozen from, and files and
        // photos must pair up, with at most 20 of each.
        if (
            !commandKey.equals(command.optString("_nativeFirfDraftId")) ||
            projectId.isEmpty() ||
            files.length() != photos.length() ||
            photos.length() > 20
        ) {
            throw new IllegalStateException("The retained FIRF command is incomplete.");
        }

        // exactFiles maps each clientId to its canonical original. A clientId repeated among files
        // fails because put returns the earlier entry.
        Map<String, File> exactFiles = new HashMap<>();
        Set<String> photoIds = new HashSet<>();
        List<File> retained = new ArrayList<>();
        File evidenceRoot = dir.getCanonicalFile();
        for (int index = 0; index < files.length(); index += 1) {
            JSONObject retainedFile = files.getJSONObject(index);
            File current = new File(retainedFile.getString("localPath")).getCanonicalFile();
            // The containment test matches the draft store's: canonical paths plus a trailing
            // separator, so neither ".." nor a similarly named sibling directory passes.
            if (
                !current.getPath().startsWith(evidenceRoot.getPath() + File.separator) ||
                !current.isFile() ||
                exactFiles.put(retainedFile.getString("clientId"), current) != null
            ) {
                throw new IllegalStateException("The original FIRF photo is not retained in private storage.");
            }
        }
        // Every original is checked by length and SHA-256 before the first request, so a changed
        // or missing file means nothing is sent to the server.
        for (int index = 0; index < photos.length(); index += 1) {
            JSONObject photo = photos.getJSONObject(index);
            NativeFirfDraftPolicy.validatePhoto(photo);
            String clientId = photo.getString("clientId");
            File original = exactFiles.get(clientId);
            // photoIds refuses a clientId repeated among the photos. Since the counts are equal,
            // files and photos map one-to-one.
            if (
                !photoIds.add(clientId) ||
                original == null ||
                original.length() != photo.getLong("size") ||
                !checksum(original).equals(photo.getString("checksum"))
            ) {
                throw new IllegalStateException("An original FIRF photo changed or is missing. Nothing was removed.");
            }
            retained.add(original);
        }

        // The submit call carries a copy of the frozen body with its idempotency key.
        // validateCreated then requires the reply to be a DRAFT FIRF record for the same project
        // and key with the same set of photos.
        JSONObject created = transport.json(
            "POST",
            "/api/mobile/native/quality/firf/submit",
            new JSONObject(body.toString()),
            acting
        );
        validateCreated(body, created);
        String recordId = created.getString("id");
        JSONArray finals = new JSONArray();
        // Photos are handled one at a time in body order, and the owner check runs again for each
        // photo.
        for (int index = 0; index < photos.length(); index += 1) {
            owner(acting, command, store);
            JSONObject photo = photos.getJSONObject(index);
            String clientId = photo.getString("clientId");
            String base =
                "/api/mobile/native/quality/firf/" + recordId + "/evidence/" + clientId;
            // The same project and idempotency key are sent to both prepare and confirm for every
            // photo.
            JSONObject prepareRequest = new JSONObject()
                .put("projectId", projectId)
                .put("idempotencyKey", commandKey);
            JSONObject prepared = transport.json(
                "POST",
                base + "/prepare",
                prepareRequest,
                acting
            );
            validatePhoto(body, recordId, photo, prepared);
            // A photo the server already reports as received is taken as final without upload or
            // confirm, so an interrupted replay resumes where it stopped.
            if (prepared.optBoolean("received")) {
                finals.put(prepared);
                continue;
            }
            // When the server reports alreadyUploaded, the PUT is skipped but the photo still goes
            // through confirm.
            if (!prepared.optBoolean("alreadyUploaded")) {
                // uploadUrl refuses any target other than the signed storage path for this photo's
                // fileKey.
                String uploadUrl = uploadUrl(prepared, photo);
                owner(acting, command, store);
                try {
                    // The bytes are read again from the original that passed the size and checksum
                    // check above.
                    transport.bytes(
                        "PUT",
                        uploadUrl,
                        photo.getString("contentType"),
                        Files.readAllBytes(exactFiles.get(clientId).toPath()),
                        acting
                    );
                } catch (ApiClient.ApiException error) {
                    // 400 and 409 are left for the confirm call below to settle.
                    if (error.status != 400 && error.status != 409) throw error;
                } catch (IOException ignored) {
                    // Ambiguous transport loss is settled by the confirm call below.
                }
            }
            owner(acting, command, store);
            // Only confirm makes a photo count. A reply without received stops the replay, and a
            // later run starts that photo again from prepare.
            prepared = transport.json("POST", base + "/confirm", prepareRequest, acting);
            validatePhoto(body, recordId, photo, prepared);
            if (!prepared.optBoolean("received")) {
                throw new IllegalStateException("The server has not confirmed the original FIRF photo.");
            }
            finals.put(prepared);
        }
        owner(acting, command, store);
        // The receipt is the create reply with received set to true and the confirmed photo rows
        // in body order.
        JSONObject receipt = new JSONObject(created.toString())
            .put("received", true)
            .put("photos", finals);
        NativeFirfDraftPolicy.validateReceipt(command, receipt);
        // The receipt is recorded before the originals are returned, so the caller gets the files
        // only once the receipt is stored.
        store.recordFirfReceipt(command, receipt, acting);
        owner(acting, command, store);
        return retained;
    }

    /**
     * Streams the file in 8192-byte chunks through SHA-256 and returns 64 lowercase hex digits.
     */
    private static String checksum(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        StringBuilder output = new StringBuilder();
        // The "& 0xff" turns a negative byte such as -1 into "ff" rather than a sign-extended
        // value.
        for (byte value : digest.digest()) {
            output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return output.toString();
    }

    /**
     * The id may contain only letters, digits, "_" and "-", since it is placed into request paths
     * and into the fileKey pattern.
     */
    private static void validateCreated(JSONObject body, JSONObject created) throws Exception {
        if (
            created == null ||
            !created.optString("id").matches("[A-Za-z0-9_-]+") ||
            !body.getString("projectId").equals(created.optString("projectId")) ||
            !body.getString("idempotencyKey").equals(created.optString("idempotencyKey")) ||
            !"FIRF".equals(created.optString("recordType")) ||
            !"DRAFT".equals(created.optString("status")) ||
            created.optJSONArray("photos") == null ||
            created.getJSONArray("photos").length() != body.getJSONArray("photos").length()
        ) {
            throw new IllegalStateException("The server FIRF receipt does not match this retained draft.");
        }
        // Each returned photo must match a distinct body photo by clientId; with equal counts this
        // makes the two sets equal. Photos are checked here without the record id, project and
        // key, which only prepare and confirm replies must carry.
        Set<String> received = new HashSet<>();
        for (int index = 0; index < created.getJSONArray("photos").length(); index += 1) {
            JSONObject receipt = created.getJSONArray("photos").getJSONObject(index);
            JSONObject retained = null;
            for (int item = 0; item < body.getJSONArray("photos").length(); item += 1) {
                JSONObject candidate = body.getJSONArray("photos").getJSONObject(item);
                if (candidate.getString("clientId").equals(receipt.optString("clientId"))) {
                    retained = candidate;
                }
            }
            if (retained == null || !received.add(receipt.optString("clientId"))) {
                throw new IllegalStateException("The server changed a retained photo identity.");
            }
            validatePhoto(body, created.getString("id"), retained, receipt, false);
        }
    }

    private static void validatePhoto(
        JSONObject body,
        String recordId,
        JSONObject retained,
        JSONObject received
    ) throws Exception {
        validatePhoto(body, recordId, retained, received, true);
    }

    private static void validatePhoto(
        JSONObject body,
        String recordId,
        JSONObject retained,
        JSONObject received,
        boolean requireTransactionRecord
    ) throws Exception {
        // With requireTransactionRecord set, the reply must name this record id, project and
        // idempotency key.
        if (
            received == null ||
            requireTransactionRecord &&
                (
                    !recordId.equals(received.optString("id")) ||
                    !body.getString("projectId").equals(received.optString("projectId")) ||
                    !body.getString("idempotencyKey").equals(received.optString("idempotencyKey"))
                )
        ) {
            throw new IllegalStateException("The FIRF photo receipt belongs to another record.");
        }
        // These five fields must equal the frozen values exactly, compared as strings.
        for (String field : new String[] {
            "clientId",
            "sectionKey",
            "filename",
            "contentType",
            "checksum",
        }) {
            if (!retained.getString(field).equals(received.optString(field))) {
                throw new IllegalStateException("The server changed the retained photo metadata.");
            }
        }
        // The fileKey must be controlled-record-evidence/, then one token, the literal project id,
        // /firf/, the record id, the section key, and clientId-checksum. Example: project p1,
        // record r9, section s, client c and checksum ab give
        // controlled-record-evidence/T/p1/firf/r9/s/c-ab, where T is any token.
        if (
            retained.getLong("size") != received.optLong("size") ||
                !received.optString("fileKey").matches(
                    "controlled-record-evidence/[A-Za-z0-9_-]+/" +
                        Pattern.quote(body.getString("projectId")) +
                        "/firf/" +
                        recordId +
                        "/" +
                        retained.getString("sectionKey") +
                        "/" +
                        retained.getString("clientId") +
                        "-" +
                        retained.getString("checksum")
                )
        ) {
            throw new IllegalStateException("The FIRF photo storage identity changed.");
        }
    }

    /**
     * Both URLs must use https on the same host and port, with no user info and no fragment. The
     * origin must be a bare root. The upload path must start with the signed-upload prefix and end
     * with the fileKey. The query must be exactly one token parameter: "token=abc" passes and
     * "token=abc&x=1" fails. The prepared clientId must also be this photo's.
     */
    static String uploadUrl(JSONObject prepared, JSONObject photo) throws Exception {
        URI upload = new URI(prepared.getString("uploadUrl"));
        URI origin = new URI(prepared.getString("storageOrigin"));
        if (
            !"https".equals(upload.getScheme()) ||
            !"https".equals(origin.getScheme()) ||
            upload.getHost() == null ||
            !upload.getHost().equals(origin.getHost()) ||
            upload.getPort() != origin.getPort() ||
            upload.getUserInfo() != null ||
            origin.getUserInfo() != null ||
            upload.getFragment() != null ||
            origin.getFragment() != null ||
            origin.getRawQuery() != null ||
            (!origin.getPath().isEmpty() && !"/".equals(origin.getPath())) ||
            !upload.getPath().startsWith("/storage/v1/object/upload/sign/") ||
            !upload.getPath().endsWith("/" + prepared.getString("fileKey")) ||
            upload.getRawQuery() == null ||
            !upload.getRawQuery().matches("token=[^&]+") ||
            !photo.getString("clientId").equals(prepared.optString("clientId"))
        ) {
            throw new IllegalStateException("The server did not supply a controlled immutable photo upload URL.");
        }
        return upload.toASCIIString();
    }
}
