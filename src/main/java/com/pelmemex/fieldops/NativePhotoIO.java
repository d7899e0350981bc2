/*
 * Builds a single-image picker intent and reads the chosen stream into memory under a size cap. It
 * identifies JPEG, PNG or WebP from the leading bytes, builds upload metadata with a SHA-256
 * checksum, and writes camera JPEGs into the MediaStore images collection. read, metadata and
 * copyCameraToGallery all call mime, so bytes that are empty, oversized or of another type are
 * rejected before they are used.
 */
package com.pelmemex.fieldops;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Bounds and type checks for selected photos. */
final class NativePhotoIO {
    /**
     * 20 MiB is 20,971,520 bytes; both read and mime enforce it.
     */
    static final int MAX_BYTES = 20 * 1024 * 1024;

    static Intent selectionIntent() {
        // EXTRA_ALLOW_MULTIPLE set to false asks the picker for exactly one openable image.
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    }

    static byte[] read(InputStream input) throws Exception {
        if (input == null) {
            throw new IllegalArgumentException("The selected photo could not be opened.");
        }
        // try-with-resources closes the caller's stream as well as the buffer.
        try (InputStream stream = input;
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // The check runs before writing, so the buffer never exceeds the cap. For example,
                // 20,971,000 buffered bytes plus a read of 8192 gives 20,979,192, which throws.
                if (output.size() + read > MAX_BYTES) {
                    throw new IllegalArgumentException("Choose a photo smaller than 20 MB.");
                }
                output.write(buffer, 0, read);
            }
            final byte[] bytes = output.toByteArray();
            // mime is called only for its check, which also rejects an empty stream.
            mime(bytes);
            return bytes;
        }
    }

    static String mime(byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Choose a JPEG, PNG or WebP photo smaller than 20 MB.");
        }
        // Each signature test checks the length first, so short arrays fall through to the next
        // test instead of indexing out of range.
        if (bytes.length >= 3
                && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8 && (bytes[2] & 0xff) == 0xff) {
            return "image/jpeg";
        }
        if (bytes.length >= 8
                && (bytes[0] & 0xff) == 0x89 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G'
                && bytes[4] == 0x0d && bytes[5] == 0x0a && bytes[6] == 0x1a && bytes[7] == 0x0a) {
            return "image/png";
        }
        // Bytes 4 through 7 are not compared; only the tags at offsets 0 and 8 are checked.
        if (bytes.length >= 12 && bytes[0] == 'R' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == 'F'
                && bytes[8] == 'W' && bytes[9] == 'E' && bytes[10] == 'B' && bytes[11] == 'P') {
            return "image/webp";
        }
        throw new IllegalArgumentException("This photo format is not supported. Choose a JPEG, PNG or WebP photo.");
    }

    static JSONObject metadata(byte[] bytes, String source, String stepClientId, String requirementClientId,
            String caption, Instant capturedAt) throws Exception {
        if (!"CAMERA".equals(source) && !"PHOTO_LIBRARY".equals(source)) {
            throw new IllegalArgumentException("Choose a photo source.");
        }
        if (stepClientId == null || stepClientId.isEmpty()) {
            throw new IllegalArgumentException("Choose the work step before adding a photo.");
        }
        // clientId and idempotencyKey are independent random UUIDs, so each call yields new ones.
        // The caption keeps its first 500 chars, and capturedAt must be non-null.
        final JSONObject metadata = new JSONObject()
                .put("clientId", UUID.randomUUID().toString())
                .put("stepId", stepClientId)
                .put("caption", caption == null ? "" : caption.substring(0, Math.min(500, caption.length())))
                .put("capturedAt", capturedAt.toString())
                .put("mimeType", mime(bytes))
                .put("size", bytes.length)
                .put("checksum", checksum(bytes))
                .put("idempotencyKey", UUID.randomUUID().toString())
                .put("source", source);
        if (requirementClientId != null && !requirementClientId.isEmpty()) {
            metadata.put("requirementId", requirementClientId);
        }
        if ("PHOTO_LIBRARY".equals(source)) {
            // Library imports record importedAt with the same instant as capturedAt.
            metadata.put("importedAt", capturedAt.toString());
        }
        return metadata;
    }

    static boolean shouldCopyToGallery(String source) {
        return "CAMERA".equals(source);
    }

    static String checksum(byte[] bytes) throws Exception {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        final StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        // Locale.ROOT keeps the digits ASCII.
        for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    /** Saves camera JPEG bytes to the Gallery, removing the new row if writing fails. */
    static Uri copyCameraToGallery(Context context, byte[] bytes) throws Exception {
        // mime also accepts PNG and WebP, but camera copies must be JPEG.
        if (!"image/jpeg".equals(mime(bytes))) {
            throw new IllegalArgumentException("The captured camera photo is not a JPEG.");
        }
        // A random UUID in the display name keeps repeated saves from sharing a name.
        final String name = "ClearCurrent-" + UUID.randomUUID() + ".jpg";
        // On Android Q and later, the row is created with IS_PENDING set, so it stays hidden until
        // it is published below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH,
                    Environment.DIRECTORY_PICTURES + "/ClearCurrent");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            final Uri uri = context.getContentResolver()
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("The Gallery could not create the photo.");
            try {
                try (OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                    if (output == null) throw new IllegalStateException("The Gallery photo could not be written.");
                    output.write(bytes);
                }
                final ContentValues complete = new ContentValues();
                complete.put(MediaStore.Images.Media.IS_PENDING, 0);
                // Publishing must update exactly one row; any other count is treated as failure.
                if (context.getContentResolver().update(uri, complete, null, null) != 1) {
                    throw new IllegalStateException("The Gallery photo could not be published.");
                }
                return uri;
            } catch (Exception error) {
                // A failure during cleanup is swallowed so that the original error is the one
                // rethrown.
                try {
                    context.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) {
                    // The original failure is the error reported.
                }
                throw error;
            }
        }
        // Before Android Q there is no pending flag or relative path, so the row is visible as
        // soon as it is inserted and is written in place.
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        final Uri uri = context.getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) throw new IllegalStateException("The Gallery could not create the photo.");
        try {
            try (OutputStream output = context.getContentResolver().openOutputStream(uri)) {
                if (output == null) throw new IllegalStateException("The Gallery photo could not be written.");
                output.write(bytes);
            }
            return uri;
        } catch (Exception error) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (Exception ignored) {
                // Keep the write failure as the actionable result.
            }
            throw error;
        }
    }
}
