/*
 * Decides which request paths may be cached as plan PDFs, turns a path and account into a cache
 * key, and checks PDF contents. scope accepts only two exact path shapes and yields project, date
 * and kind. key and validateOwner call scope first, so an unsupported path fails before any
 * hashing or bootstrap lookup. digest produces both content checksums and cache keys as 64
 * lowercase hex characters.
 */
package com.pelmemex.fieldops;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Path scope, per-account cache keys and content checks for protected plan PDFs. */
final class NativePlanPdfPolicy {
  /**
   * 8 MiB, or 8,388,608 bytes; the Base64 length bound in read is derived from it.
   */
  static final int MAX_BYTES = 8 * 1024 * 1024;

  static final class Scope {
    final String project;
    final String date;
    final String kind;

    Scope(String project, String date, String kind) {
      this.project = project; this.date = date; this.kind = kind;
    }
  }

  /**
   * Both patterns are anchored, so extra or reordered query parameters are rejected. The project
   * id may not contain &, # or ?, and the plan type must be daily or team. The id is then
   * URL-decoded, so %20 or + becomes a space and malformed escapes throw.
   */
  static Scope scope(String path) {
    if (path == null) throw new IllegalArgumentException("A dated project plan PDF is required");
    Matcher plan = Pattern
        .compile("^/api/mobile/native/planning/pdf\\?projectId=([^&#?]+)&date=(\\d{4}-\\d{2}-\\d{2})&type=(daily|team)$")
        .matcher(path);
    Matcher movement = Pattern
        .compile("^/api/mobile/native/movements/pdf\\?projectId=([^&#?]+)&date=(\\d{4}-\\d{2}-\\d{2})$")
        .matcher(path);
    if (!plan.matches() && !movement.matches()) {
      throw new IllegalArgumentException("Only project plan PDFs can be downloaded");
    }
    Matcher selected = plan.matches() ? plan : movement;
    final String projectId;
    try {
      projectId = URLDecoder.decode(selected.group(1), StandardCharsets.UTF_8.name());
    } catch (Exception error) {
      throw new IllegalArgumentException("Invalid project plan path", error);
    }
    String date = selected.group(2);
    // These limits apply to the decoded id: it must be non-empty, at most 240 characters, and free
    // of NUL.
    if (projectId.isEmpty() || projectId.length() > 240 || projectId.indexOf('\0') >= 0
        || !NativeTeamPlansPolicy.validDate(date)) {
      throw new IllegalArgumentException("Invalid project plan date or project");
    }
    return new Scope(projectId, date, plan.matches() ? selected.group(3) : "movements");
  }

  /**
   * scope is called only to reject unsupported paths. Prefixing the actor with its length fixes
   * where the actor ends, so different actor and path pairs cannot produce the same joined string.
   */
  static String key(String path, String actor) throws Exception {
    scope(path);
    if (actor == null || actor.isEmpty() || actor.indexOf('\0') >= 0) {
      throw new IllegalArgumentException("The original signed-in account is required");
    }
    return digest((actor.length() + ":" + actor + ":" + path).getBytes(StandardCharsets.UTF_8));
  }

  static void validateOwner(String path, String actor, JSONObject bootstrap) {
    if (!NativeTeamPlansPolicy.ownsBootstrap(bootstrap, actor, scope(path).project)) {
      throw new IllegalArgumentException("The plan does not belong to this downloaded account and project");
    }
  }

  /**
   * Masking with 0xff keeps negative bytes from formatting as longer hex strings; 32 digest bytes
   * give 64 characters.
   */
  static String digest(byte[] bytes) throws Exception {
    if (bytes == null) throw new IllegalArgumentException("A complete plan PDF is required");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    StringBuilder value = new StringBuilder();
    for (byte next : digest.digest(bytes)) value.append(String.format(Locale.ROOT, "%02x", next & 0xff));
    return value.toString();
  }

  static void validate(byte[] bytes, String checksum) throws Exception {
    if (bytes == null || bytes.length < 15 || bytes.length > MAX_BYTES
        || checksum == null || !checksum.matches("[a-f0-9]{64}") || !checksum.equals(digest(bytes))) {
      throw new IllegalArgumentException("The saved plan PDF is incomplete or changed");
    }
    // Since at least 15 bytes are guaranteed, the header is the first nine bytes. The tail is the
    // last 1,024 bytes, or the whole file when it is shorter; a 500-byte file, for example, is
    // read from offset 0 with length 500.
    String header = new String(bytes, 0, Math.min(9, bytes.length), StandardCharsets.US_ASCII);
    String tail = new String(
        bytes,
        Math.max(0, bytes.length - 1024),
        Math.min(1024, bytes.length),
        StandardCharsets.US_ASCII
    );
    if (!header.startsWith("%PDF-") || !tail.contains("%%EOF")) {
      throw new IllegalArgumentException("The downloaded plan is not a complete PDF");
    }
  }
}
