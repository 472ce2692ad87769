/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

/** The library's short-named dispatcher. */
public final class w {

    private final GAServiceManager manager;

    private w(GAServiceManager manager) {
        this.manager = manager;
    }

    public static w a() {
        return new w(GAServiceManager.getInstance());
    }

    /** Dispatches the queued hits. */
    public void c() {
        manager.dispatchLocalHits();
    }
}
