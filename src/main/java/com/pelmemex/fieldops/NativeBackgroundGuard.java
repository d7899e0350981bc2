/*
 * Wraps background work so a runtime exception or out-of-memory error reaches a report callback
 * instead of escaping the thread, and maps each failure to user-facing text.
 */
package com.pelmemex.fieldops;

import java.util.function.Consumer;

/** Runs background work, reporting runtime and memory failures and always running the finisher. */
final class NativeBackgroundGuard {
    private NativeBackgroundGuard() {
    }

    static void run(Runnable work, Consumer<Throwable> report, Runnable finish) {
        try {
            work.run();
        } catch (RuntimeException | OutOfMemoryError failure) {
            try {
                // A failing reporter is swallowed too, so reporting can never throw out of the
                // worker thread.
                report.accept(failure);
            } catch (RuntimeException | OutOfMemoryError ignored) {
            }
        } finally {
            finish.run();
        }
    }

    static String message(Throwable failure) {
        return failure instanceof OutOfMemoryError
                ? "Android needs more memory to continue. Saved work is retained; synchronisation will retry."
                : "Background synchronisation paused. Saved work is retained; open Sync to retry.";
    }
}
