/*
 * Tracks the one current bootstrap load through a generation counter, a running flag and the actor
 * it was started for, all changed under the same monitor. begin starts a new generation, and a
 * result applies only when accepts confirms it belongs to the newest running generation and the
 * expected actor; cancel or a newer begin makes older generations stale. The static helpers turn
 * an HTTP status into user-facing text, a retry delay and a retry decision.
 */
package com.pelmemex.fieldops;

final class BootstrapLoadPolicy {
    private long generation;
    private boolean running;
    private String actor = "";

    /**
     * The actor is stored before the generation is bumped, so ownsGeneration and runningFor see
     * the new actor together with the new number.
     */
    synchronized long begin(String nextActor) {
        actor = nextActor;
        return begin();
    }

    synchronized boolean runningFor(String nextActor) {
        return running && actor.equals(nextActor);
    }

    /**
     * Keeps the previously stored actor.
     */
    synchronized long begin() {
        running = true;
        generation += 1;
        return generation;
    }

    synchronized boolean running() { return running; }

    /**
     * Unlike accepts, does not require running: a finished load keeps its generation until the
     * next begin or cancel.
     */
    synchronized boolean ownsGeneration(long loadGeneration, String loadActor) {
        return loadGeneration == generation && loadActor != null && !loadActor.isEmpty() && actor.equals(loadActor);
    }

    /**
     * Compares the load's actor with the result's actor, not with the stored actor field.
     */
    synchronized boolean accepts(long loadGeneration, String loadActor, String resultActor) {
        return running && loadGeneration == generation
            && loadActor != null && !loadActor.isEmpty() && loadActor.equals(resultActor);
    }

    /**
     * A stale generation finishing late leaves a newer load's running flag untouched.
     */
    synchronized void finish(long loadGeneration) {
        if (loadGeneration == generation) running = false;
    }

    /**
     * Bumping the generation makes every outstanding load stale, so their later accepts and finish
     * calls have no effect.
     */
    synchronized void cancel() {
        generation += 1;
        running = false;
    }

    /**
     * The 3xx range is tested first; statuses not listed, such as 400 or 418, get the generic
     * message.
     */
    static String failureMessage(int status, boolean hasRetainedRecords) {
        String retained = hasRetainedRecords
            ? " Downloaded work and local drafts remain available."
            : " Your project records have not been removed; this app has not finished downloading them.";
        if (status >= 300 && status < 400) {
            return "The project download was redirected by the service. Retry or check app access." + retained;
        }
        if (status == 401 || status == 403) {
            return "The project download service refused access. Sign in again or check app access." + retained;
        }
        if (status == 404) {
            return "The project download service was not found. Check for an app update." + retained;
        }
        if (status == 429) {
            return "Project downloads are temporarily rate limited. The app will retry automatically." + retained;
        }
        if (status == 409) {
            return "Project assignments changed while downloading. The app will retry the latest complete snapshot." + retained;
        }
        if (status >= 500) {
            return "The project download service is temporarily unavailable (HTTP " + status
                + "). The app will retry automatically." + retained;
        }
        return "The project download could not be completed (HTTP " + status
            + "). Retry when the service is available." + retained;
    }

    /**
     * Attempts 0 and 1 wait 5 s, attempt 2 waits 15 s, any later attempt 30 s.
     */
    static long retryDelay(int attempt) {
        if (attempt <= 1) return 5000L;
        return attempt == 2 ? 15000L : 30000L;
    }

    static boolean retryableStatus(int status) {
        // && binds tighter than ||, so the last clause is the whole 500 to 599 range; 409 is
        // included, matching the snapshot-changed message.
        return status == 408 || status == 425 || status == 429 || status == 409 || status >= 500 && status <= 599;
    }
}
