/*
 * Stamps each request with the current page and request counters plus its actor. A response is
 * owned only while neither counter has moved, the actor still matches and the activity is alive.
 * It is accepted only if resume was called more recently than pause.
 */
package com.pelmemex.fieldops;

/** Invalidates asynchronous native responses when their page or request is left. */
final class NativeNavigationPolicy {
    static final class Ticket {
        final long page;
        final long request;
        final String actor;

        Ticket(long page, long request, String actor) {
            this.page = page;
            this.request = request;
            this.actor = actor;
        }
    }

    private volatile long page;
    private volatile long request;
    private volatile boolean active;

    void showPage() {
        // Entering and leaving both bump the counter, so any page change makes outstanding tickets
        // stale.
        page += 1;
    }

    void leavePage() {
        page += 1;
    }

    void resume() {
        active = true;
    }

    void pause() {
        active = false;
    }

    Ticket request(String actor) {
        // Each new request makes every earlier ticket stale. A null actor becomes "", which owns
        // always rejects.
        return new Ticket(page, ++request, actor == null ? "" : actor);
    }

    boolean owns(Ticket ticket, String currentActor, boolean activityAlive) {
        return activityAlive && ticket != null && ticket.page == page && ticket.request == request
                && !ticket.actor.isEmpty() && ticket.actor.equals(currentActor);
    }

    boolean accepts(Ticket ticket, String currentActor, boolean activityAlive) {
        return active && owns(ticket, currentActor, activityAlive);
    }
}
