package com.pelmemex.fieldops;

/** Colour helpers that keep green text and fills readable against their backgrounds. */
final class NativeUiPolicy {
    static final int DARK_GREEN = 0xFF376403;
    static final int GREEN = 0xFF5A9F05;
    /** A fill tone with useful contrast for white action labels. */
    static final int READABLE_GREEN_FILL = 0xFF487600;
    static final int WHITE = 0xFFFFFFFF;

    /**
     * Only GREEN is adjusted. On a green fill it becomes white. On light backgrounds (relative
     * luminance above 0.65) it becomes DARK_GREEN.
     */
    static int ink(int requestedInk, int background) {
        if (requestedInk != GREEN) return requestedInk;
        if (background == GREEN || background == READABLE_GREEN_FILL) return WHITE;
        if (luminance(background) > 0.65) return DARK_GREEN;
        return requestedInk;
    }

    /**
     * The result ranges from 1 to 21. White on black gives (1.0 + .05) / (0 + .05) = 21.
     */
    static double contrast(int foreground, int background) {
        double foregroundLuminance = luminance(foreground);
        double backgroundLuminance = luminance(background);
        double lighter = Math.max(foregroundLuminance, backgroundLuminance);
        double darker = Math.min(foregroundLuminance, backgroundLuminance);
        return (lighter + .05) / (darker + .05);
    }

    /**
     * The alpha byte is ignored. Pure white gives 1.0 and pure black gives 0.
     */
    private static double luminance(int color) {
        return linear((color >>> 16) & 0xFF) * .2126
                + linear((color >>> 8) & 0xFF) * .7152
                + linear(color & 0xFF) * .0722;
    }

    private static double linear(int channel) {
        double normalised = channel / 255.0;
        return normalised <= .04045 ? normalised / 12.92
                : Math.pow((normalised + .055) / 1.055, 2.4);
    }

    /** On a white background a GREEN fill is replaced by READABLE_GREEN_FILL. */
    static int fill(int requestedFill, int background) {
        return requestedFill == GREEN && background == WHITE
                ? READABLE_GREEN_FILL : requestedFill;
    }
}
