/*
 * Checks reference photo uploads and derives scope keys. digest turns bytes into a SHA-256
 * lowercase hex string. key hashes five identifiers joined with NUL characters. validate checks
 * the size, requires a checksum that equals digest of the same bytes, and accepts the data only
 * when its leading signature bytes agree with the declared MIME type.
 */
package com.pelmemex.fieldops;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class ReferencePhotoPolicy {
  /**
   * 8 × 1024 × 1024 = 8,388,608 bytes is the largest photo validate accepts.
   */
  static final int MAX_BYTES = 8 * 1024 * 1024;

  static String digest(byte[] data) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
    StringBuilder text = new StringBuilder();
    // Masking with 0xff turns the byte into an int from 0 to 255, so 32 bytes always give 64
    // lowercase hex characters, the form validate requires.
    for (byte value : hash) text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return text.toString();
  }

  static String key(
      String organizationId, String projectId, String activityId, String stringId, String locationId)
      throws Exception {
    for (String value : new String[] {organizationId, projectId, activityId, stringId, locationId}) {
      // NUL is refused because it is the separator, so ("a\0b", "c") and ("a", "b\0c") cannot hash
      // alike.
      if (value == null || value.isEmpty() || value.length() > 512 || value.indexOf(0) >= 0) {
        throw new IllegalArgumentException("An exact reference scope is required");
      }
    }
    return digest(
        (organizationId
                + '\0'
                + projectId
                + '\0'
                + activityId
                + '\0'
                + stringId
                + '\0'
                + locationId)
            .getBytes(StandardCharsets.UTF_8));
  }

  static void validate(byte[] data, String checksum, String mime) throws Exception {
    // At least 12 bytes are needed because the WebP check reads up to index 11.
    if (data == null
        || data.length < 12
        || data.length > MAX_BYTES
        || checksum == null
        || !checksum.matches("[a-f0-9]{64}")
        || !checksum.equals(digest(data))) {
      throw new IllegalArgumentException("Example photo checksum or size is invalid");
    }
    boolean png =
        (data[0] & 0xff) == 0x89
            && data[1] == 0x50
            && data[2] == 0x4e
            && data[3] == 0x47
            && data[4] == 0x0d
            && data[5] == 0x0a
            && data[6] == 0x1a
            && data[7] == 0x0a;
    boolean jpeg = (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff;
    boolean webp =
        (data[0] & 0xff) == 0x52
            && (data[1] & 0xff) == 0x49
            && (data[2] & 0xff) == 0x46
            && (data[3] & 0xff) == 0x46
            && (data[8] & 0xff) == 0x57
            && (data[9] & 0xff) == 0x45
            && (data[10] & 0xff) == 0x42
            && (data[11] & 0xff) == 0x50;
    // The MIME comparison is exact and case-sensitive, so PNG bytes declared as image/jpeg are
    // rejected.
    if (("image/png".equals(mime) && png)
        || ("image/jpeg".equals(mime) && jpeg)
        || ("image/webp".equals(mime) && webp)) return;
    throw new IllegalArgumentException("Example photo must be a supported raster image");
  }
}
