/*
 * Checks published release metadata before an update is offered and returns the download path to
 * use; newer compares version codes. validate rejects metadata with the wrong release type,
 * implementation, app, pilot channel or server, a malformed version or checksum, or a download
 * path that is not a plain normalized absolute path. Each failure throws IllegalStateException
 * with a message for the user. Only the channels blp-pilot and toolcheck-pilot count as pilots;
 * every other channel expects a production release.
 */
package com.pelmemex.fieldops;

import java.net.URI;

import org.json.JSONObject;

final class UpdatePolicy {
    static String validate(JSONObject meta, String application, String channel,
                           String configuredOrigin) throws Exception {
        boolean pilot = "blp-pilot".equals(channel) || "toolcheck-pilot".equals(channel);
        String expectedType = pilot ? "SIGNED_PILOT" : "SIGNED_PRODUCTION";
        if (meta == null || !expectedType.equals(meta.optString("releaseType"))
                || !"PURE_NATIVE_ANDROID".equals(meta.optString("implementation"))) {
            throw new IllegalStateException("A verified release for this app has not been published yet.");
        }
        if (!application.equals(meta.optString("appId"))) {
            throw new IllegalStateException("The published update belongs to a different app.");
        }
        if (pilot && !channel.equals(meta.optString("channel"))) {
            throw new IllegalStateException("The published update belongs to a different pilot channel.");
        }
        Object code = meta.opt("versionCode");
        // versionCode must be a whole number from 1 to Integer.MAX_VALUE: 12.5 fails the
        // double/long comparison, and 0 and 2147483648 fail the range. apkSha256 must be exactly
        // 64 hex digits.
        if (!(code instanceof Number) || ((Number) code).doubleValue() != ((Number) code).longValue()
                || ((Number) code).longValue() <= 0
                || ((Number) code).longValue() > Integer.MAX_VALUE
                || meta.optString("versionName").trim().isEmpty()
                || !meta.optString("apkSha256").matches("[a-fA-F0-9]{64}")) {
            throw new IllegalStateException("The published release information is incomplete.");
        }
        // The configured origin must be a bare https host, optionally with a port, and at most a
        // trailing slash.
        URI origin = new URI(configuredOrigin);
        if (!"https".equalsIgnoreCase(origin.getScheme()) || origin.getHost() == null
                || origin.getRawUserInfo() != null || origin.getRawQuery() != null
                || origin.getRawFragment() != null
                || (origin.getRawPath() != null && !origin.getRawPath().isEmpty()
                && !"/".equals(origin.getRawPath()))) {
            throw new IllegalStateException("The configured update origin is invalid.");
        }
        if (pilot && !sameOrigin(origin, new URI(meta.optString("serverUrl")))) {
            throw new IllegalStateException("The published pilot uses a different server.");
        }

        String pilotFile = "toolcheck-pilot".equals(channel)
                ? "ClearCurrent-Toolcheck-pilot-[0-9]+\\.apk"
                : "ClearCurrent-FieldOps-pilot-[0-9]+\\.apk";
        // Pilot metadata gets no usable default: an empty path fails the leading-slash check
        // below, so the metadata must publish downloadPath.
        String expectedPath = pilot
                ? ""
                : "/api/android-apk";
        String path = meta.optString("downloadPath", expectedPath);
        URI location = new URI(path);
        // Comparing the path with its normalized form rejects "." and ".." segments. A pilot path
        // must also be "/downloads/" followed by the channel's file name with a numeric build.
        if (!path.startsWith("/") || path.startsWith("//") || location.isAbsolute()
                || location.getRawAuthority() != null || location.getRawQuery() != null
                || location.getRawFragment() != null
                || !path.equals(location.normalize().toString()) || path.contains("\\")
                || path.contains("%") || (pilot && !path.matches("/downloads/" + pilotFile))) {
            throw new IllegalStateException("The published download path is invalid.");
        }
        return path;
    }

    // True when the published version code is above the installed one.
    static boolean newer(JSONObject meta, long installedVersion) {
        // A missing versionCode reads as 0, so it is never newer than an installed version of 0 or
        // more.
        return meta != null && meta.optLong("versionCode", 0) > installedVersion;
    }

    private static boolean sameOrigin(URI expected, URI actual) {
        return "https".equalsIgnoreCase(actual.getScheme()) && actual.getRawUserInfo() == null
                && actual.getRawQuery() == null && actual.getRawFragment() == null
                && (actual.getRawPath() == null || actual.getRawPath().isEmpty()
                || "/".equals(actual.getRawPath()))
                && expected.getHost().equalsIgnoreCase(actual.getHost() == null ? "" : actual.getHost())
                && port(expected) == port(actual);
    }

    private static int port(URI uri) { return uri.getPort() >= 0 ? uri.getPort() : 443; }
}
