/*
 * Replays one retained offline record for the signed-in account, choosing the path by the record's
 * "kind": a JSON command, a FIRF command handed to NativeFirfReplay, a raw byte upload from a
 * stored file, or a two-step evidence upload. The caller supplies the OwnedQueue holding the
 * record and the Transport that sends requests. The expected actor is rechecked against the queue
 * around network steps, and any mismatch or incomplete answer checked here throws, so the record
 * stays queued. Only after a branch succeeds is the record acknowledged and its local files
 * deleted.
 */
package com.pelmemex.fieldops;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;

import org.json.JSONObject;

final class NativeSyncReplay {
    private NativeSyncReplay() {}

    /**
     * Network side of a replay; every call carries the expected actor alongside the request.
     */
    interface Transport {
        JSONObject json(String method, String path, JSONObject body, String expectedActor) throws Exception;
        void bytes(String method, String path, String type, byte[] body, String expectedActor) throws Exception;
        String applicationOrigin();
    }

    /**
     * Local store of retained records; acknowledge takes a record out of retry once its request is
     * confirmed.
     */
    interface OwnedQueue {
        String currentActor();
        void acknowledge(String recordId, String expectedActor) throws Exception;
        void recordEvidenceReceipt(String workPackageId, JSONObject receipt,
                                   String expectedActor) throws Exception;
        /**
         * A queue that does not override this fails any FIRF replay reaching the call, instead of
         * dropping the receipt.
         */
        default void recordFirfReceipt(JSONObject command, JSONObject receipt,
                                       String expectedActor) throws Exception {
            throw new IllegalStateException("FIRF receipt storage is unavailable.");
        }
    }

    static void replay(File root, JSONObject item, String expectedActor, OwnedQueue queue,
                       Transport transport) throws Exception {
        // A null, empty or switched account stops the replay before any request is sent.
        if (expectedActor == null || expectedActor.isEmpty()
                || !expectedActor.equals(queue.currentActor()))
            throw new IllegalStateException("The signed-in account changed.");
        String identity = item.optString("id");
        if (identity.isEmpty()) throw new IllegalStateException("Retained record identity is missing.");

        File delayed = null;
        List<File> retained = null;
        switch (item.optString("kind")) {
            case "json": {
                JSONObject body = item.optJSONObject("body");
                if (body == null) throw new IllegalStateException("Retained command is missing.");
                // Copies the body through its text form so the key added below does not change the
                // retained item.
                JSONObject payload = new JSONObject(body.toString());
                // When neither key is present, the record id becomes the idempotency key, so each
                // retry of the same record sends the same key.
                if (payload.optString("idempotencyKey", payload.optString("_nativeIdempotencyKey", "")).isEmpty())
                    payload.put("_nativeIdempotencyKey", identity);
                JSONObject response = transport.json(item.optString("method"), item.optString("path"),
                        payload, expectedActor);
                // A location report must come back with status RECEIVED, a server id and a
                // parseable receivedAt instant; anything else throws before acknowledgement, so
                // the report is replayed later.
                if ("/api/team-locations".equals(item.optString("path"))) {
                    if (response == null || !"RECEIVED".equals(response.optString("status"))
                            || response.optString("id").isEmpty())
                        throw new IllegalStateException(
                                "The software has not confirmed this location report. It remains saved for retry.");
                    try {
                        Instant.parse(response.optString("receivedAt"));
                    } catch (Exception invalidTime) {
                        throw new IllegalStateException(
                                "The location receipt is incomplete. The report remains saved for retry.");
                    }
                }
                break;
            }
            case "firf": {
                retained = NativeFirfReplay.replay(root, item, expectedActor,
                        queue, transport);
                break;
            }
            case "bytes": {
                // The file is only read here; it is deleted after acknowledgement, so a failed
                // upload keeps it for the next attempt.
                delayed = evidenceFile(root, item);
                transport.bytes(item.optString("method"), item.optString("path"),
                        item.optString("contentType", "application/octet-stream"),
                        Files.readAllBytes(delayed.toPath()), expectedActor);
                break;
            }
            case "evidence": {
                delayed = evidenceFile(root, item);
                JSONObject metadata = item.optJSONObject("metadata");
                if (metadata == null || metadata.optString("idempotencyKey").isEmpty())
                    throw new IllegalStateException("Evidence retry identity is missing.");
                JSONObject created = transport.json("POST", "/api/task-reports/"
                        + item.optString("workPackageId") + "/evidence",
                        new JSONObject(metadata.toString()), expectedActor);
                // A response without attachmentId falls back to the client id and passes; a null
                // response yields an empty id, which matches only an empty clientId.
                String attachmentId = created == null ? "" : created.optString("attachmentId",
                        metadata.optString("clientId"));
                if (!attachmentId.equals(metadata.optString("clientId")))
                    throw new IllegalStateException("Evidence upload identity changed.");
                // The server's upload URL is checked together with the work package, attachment id
                // and application origin; an empty result means no acceptable target and stops
                // before any bytes are sent.
                String target = NativeSyncPolicy.controlledUploadPath(
                        created == null ? "" : created.optString("uploadUrl"),
                        item.optString("workPackageId"), attachmentId,
                        transport.applicationOrigin());
                if (target.isEmpty())
                    throw new IllegalStateException("Controlled evidence upload URL is missing.");
                // Checked both before and after the PUT, since the account can change while the
                // bytes are in flight.
                if (!expectedActor.equals(queue.currentActor()))
                    throw new IllegalStateException("The signed-in account changed.");
                transport.bytes("PUT", target, item.optString("contentType", "image/jpeg"),
                        Files.readAllBytes(delayed.toPath()), expectedActor);
                if (!expectedActor.equals(queue.currentActor()))
                    throw new IllegalStateException("The signed-in account changed.");
                queue.recordEvidenceReceipt(item.optString("workPackageId"),
                        NativeEvidenceReceiptPolicy.localReceipt(item, metadata), expectedActor);
                break;
            }
            default:
                throw new IllegalStateException("Unrecognised retained record.");
        }

        // Acknowledgement comes before file deletion: if it throws, the files survive for the next
        // replay.
        if (!expectedActor.equals(queue.currentActor()))
            throw new IllegalStateException("The signed-in account changed.");
        queue.acknowledge(identity, expectedActor);
        if (delayed != null) delayed.delete();
        if (retained != null) {
            for (File retainedFile : retained) retainedFile.delete();
        }
    }

    /**
     * Accepts the path only if it is a regular file strictly inside root, compared in canonical
     * form so ".." segments are resolved first. The separator appended to the base rejects a
     * sibling: with root "files", the path "files2/x" fails the prefix test.
     */
    private static File evidenceFile(File root, JSONObject item) throws Exception {
        File base = root.getCanonicalFile();
        File evidence = new File(item.optString("filePath")).getCanonicalFile();
        if (!evidence.getPath().startsWith(base.getPath() + File.separator) || !evidence.isFile())
            throw new IllegalStateException("Retained evidence file is missing.");
        return evidence;
    }
}
