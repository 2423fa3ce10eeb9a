/*
 * Stand-in for Firebase JobDispatcher's Trigger: an execution window, in seconds from scheduling.
 * The stand-in runs a job at the window's end, so only the end is kept.
 */
package com.firebase.jobdispatcher;

public final class Trigger {
    final int windowEnd;

    private Trigger(int windowEnd) {
        this.windowEnd = windowEnd;
    }

    public static Trigger executionWindow(int windowStart, int windowEnd) {
        return new Trigger(windowEnd);
    }
}
