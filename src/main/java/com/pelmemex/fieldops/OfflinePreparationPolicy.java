/*
 * Holds at most one pending reference-preparation request, tied to the actor whose bootstrap it
 * carries. It also provides static helpers to wait on reference attempts, pick planning days and
 * space retries. All instance methods synchronize on the policy object, so offer, take and retry
 * are atomic with respect to each other.
 */
package com.pelmemex.fieldops;

import java.time.Instant;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Holds the single pending reference-preparation request. */
final class OfflinePreparationPolicy {
    /**
     * Pairs an actor with the bootstrap payload accepted for that actor.
     */
    static final class Request {
        final String actor;
        final JSONObject bootstrap;

        Request(String actor, JSONObject bootstrap) {
            this.actor = actor;
            this.bootstrap = bootstrap;
        }
    }

    private Request pending;

    synchronized boolean offer(JSONObject bootstrap, String actor) {
        JSONObject user = bootstrap == null ? null : bootstrap.optJSONObject("user");
        // Reject a payload for another account before the pending request is replaced.
        if (actor == null || actor.isEmpty() || user == null
                || !actor.equals(user.optString("id"))) {
            return false;
        }
        // Replaces any earlier pending request, including one for a different actor.
        pending = new Request(actor, bootstrap);
        return true;
    }

    synchronized void offerIfEmpty(JSONObject bootstrap, String actor) {
        if (pending == null) {
            // A payload offer() rejects leaves the slot empty.
            offer(bootstrap, actor);
        }
    }

    /**
     * Clears the slot unconditionally, so a request belonging to another actor is discarded rather
     * than kept, and null is returned.
     */
    synchronized Request take(String actor) {
        Request current = pending;
        pending = null;
        return current == null || !current.actor.equals(actor) ? null : current;
    }

    synchronized void retry(Request request, String actor) {
        // Puts a failed request back only if no newer request arrived meanwhile and it still
        // belongs to the actor, so a fresh offer is never overwritten.
        if (pending == null && request != null && request.actor.equals(actor)) {
            pending = request;
        }
    }

    synchronized boolean isEmpty() {
        return pending == null;
    }

    synchronized boolean hasPendingFor(String actor) {
        Request current = pending;
        return current != null && current.actor.equals(actor);
    }

    /**
     * Waits for the reference attempt unless this is a bootstrap retry.
     */
    static boolean awaitReferencesUnlessBootstrapRetry(boolean bootstrapRetry,
                                                       BooleanSupplier references) {
        // The supplier is not called at all for a bootstrap retry.
        return !bootstrapRetry && references.getAsBoolean();
    }

    /**
     * When the reference attempt fails but a checkpoint appeared late and resuming it needs no
     * retry, the references are checked once more.
     */
    static boolean awaitReferencesWithLateCheckpoint(boolean bootstrapRetry,
                                                     BooleanSupplier references,
                                                     BooleanSupplier lateCheckpoint,
                                                     BooleanSupplier resumeNeedsRetry) {
        if (bootstrapRetry) {
            return false;
        }
        if (references.getAsBoolean()) {
            return true;
        }
        // The references supplier runs a second time only when a checkpoint appeared late and
        // resuming it needs no retry; otherwise the first failure stands.
        return lateCheckpoint.getAsBoolean() && !resumeNeedsRetry.getAsBoolean()
                && references.getAsBoolean();
    }

    /** Three consecutive days starting from the planning day. */
    static String[] planningDays(JSONObject bootstrap, String projectId, Instant now) {
        // The planning day must parse as an ISO date; LocalDate handles month and year ends, so a
        // start on the last day of a month yields the first and second days of the next.
        LocalDate start = LocalDate.parse(NativeTeamPlansPolicy.day(bootstrap, projectId, now));
        return new String[]{start.toString(), start.plusDays(1).toString(),
                start.plusDays(2).toString()};
    }

    /**
     * Attempts 0 or 1 wait 5 s, 2 waits 15 s, 3 and 4 wait 30 s, and 5 or more wait 120 s.
     */
    static long retryDelay(int attempts) {
        if (attempts <= 1) {
            return 5_000L;
        }
        if (attempts == 2) {
            return 15_000L;
        }
        return attempts < 5 ? 30_000L : 120_000L;
    }
}
