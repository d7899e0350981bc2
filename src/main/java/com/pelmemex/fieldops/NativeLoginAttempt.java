package com.pelmemex.fieldops;

/** Cancels an interrupted login before its late callback can count as current. */
final class NativeLoginAttempt {
    /**
     * Starts at 0. If begin returns 3, cancel moves the value to 4, so current(3, true) is false.
     */
    private long generation;

    /** Starts and returns one exact login operation identity. */
    synchronized long begin() {
        generation += 1;
        return generation;
    }

    /** Invalidates every operation started so far. */
    synchronized void cancel() {
        generation += 1;
    }

    /** Only the latest operation, while still visible, is current. */
    synchronized boolean current(long operation, boolean visible) {
        return visible && operation == generation;
    }
}
