/*
 * Parses and builds project connection links whose scheme, host, path and fragment layout are
 * fixed, pulling the device-binding token out of the fragment. fromInput accepts either a bare
 * token or a full link and uses fromUrl for the link checks, while url() builds a link from a
 * token; every rejection raises the same IllegalArgumentException from invalid().
 */
package com.pelmemex.fieldops;

import java.net.URI;

// Project-link boundary. The host and path are constants; callers supply
// only an optional fragment carrying a device-binding token.
final class ToolcheckProjectLink {
    static final String INVALID_EXTRA = "toolcheck.invalidProjectLink";
    static final String ORIGIN =
        "https://project-portal.example";
    static final String PATH = "/toolcheck/app.html";

    static String fromUrl(String value) {
        // Inputs over 512 characters are refused before any URI parsing.
        if (value == null || value.length() > 512) throw invalid();
        try {
            URI uri = new URI(value);
            // Any query, user info, explicit port, other authority or other path is rejected, even
            // a port equal to the https default.
            if (!"https".equals(uri.getScheme())
                || !"project-portal.example".equals(uri.getRawAuthority())
                || !PATH.equals(uri.getRawPath())
                || uri.getRawQuery() != null || uri.getUserInfo() != null
                || uri.getPort() != -1) throw invalid();
            String fragment = uri.getRawFragment();
            // A valid link without a fragment yields null rather than an error; fromInput turns
            // that null into a rejection.
            if (fragment == null) return null;
            if (!fragment.startsWith("connect=")) throw invalid();
            String token = fragment.substring("connect=".length());
            String strict = ToolcheckDevicePolicy.token(token);
            // The token must come back unchanged from ToolcheckDevicePolicy.token, so no altered
            // or normalised form is accepted.
            if (!token.equals(strict)) throw invalid();
            return strict;
        } catch (IllegalArgumentException ex) {
            throw invalid();
        } catch (Exception ex) {
            throw invalid();
        }
    }

    static String fromInput(String input) {
        if (input == null || input.length() > 512) throw invalid();
        String value = input.trim();
        // Input with the tc1. prefix is treated as a bare token and handed straight to
        // ToolcheckDevicePolicy.token, skipping the URL checks.
        if (value.startsWith("tc1.")) return ToolcheckDevicePolicy.token(value);
        String token = fromUrl(value);
        if (token == null) throw invalid();
        return token;
    }

    static String url(String token) {
        return ORIGIN + PATH + "#connect=" + ToolcheckDevicePolicy.token(token);
    }

    private static IllegalArgumentException invalid() {
        return new IllegalArgumentException(
            "Use the project QR or connection link from Tools & toolkits.");
    }
}
