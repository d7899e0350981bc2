/*
 * Reads, copies and increments a non-negative receipt generation kept in a JSON object under KEY,
 * where a missing key counts as 0. retain copies the source's generation to the target and throws
 * ChangedDuringRead when it is not the expected one, which BootstrapDownload catches to restart
 * the download.
 */
package com.pelmemex.fieldops;

import org.json.JSONObject;

final class BootstrapReceiptPolicy {
    static final String KEY = "_nativeReceiptGeneration";

    static long generation(JSONObject source) {
        if (source == null || !source.has(KEY)) return 0L;
        Object value = source.opt(KEY);
        if (!(value instanceof Number)) throw new IllegalStateException("The retained receipt serial is invalid");
        double raw = ((Number) value).doubleValue();
        long result = ((Number) value).longValue();
        // Rejects negatives and values the long conversion changes, e.g. 2.5 or 1e20.
        if (result < 0 || raw != result) throw new IllegalStateException("The retained receipt serial is invalid");
        return result;
    }

    static void retain(JSONObject target, JSONObject source, Long expected) throws Exception {
        long actual = generation(source);
        // A null expected skips the comparison.
        if (expected != null && expected.longValue() != actual) throw new ChangedDuringRead();
        target.put(KEY, actual);
        NativeEvidenceReceiptPolicy.retainPhysical(target, source);
    }

    static void advance(JSONObject target) throws Exception {
        long current = generation(target);
        // Refuses to go past Long.MAX_VALUE, where adding one would wrap to a negative value.
        if (current == Long.MAX_VALUE) throw new IllegalStateException("The retained receipt serial is exhausted");
        target.put(KEY, current + 1L);
    }

    static final class ChangedDuringRead extends IllegalStateException {
        ChangedDuringRead() { super("A server receipt arrived during the assignment read"); }
    }
}
