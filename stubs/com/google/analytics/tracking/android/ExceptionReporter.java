/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Records an uncaught exception on the tracker, then hands it to the previous handler. */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {

    private final Tracker tracker;

    private final GAServiceManager serviceManager;

    private final Thread.UncaughtExceptionHandler previous;

    public ExceptionReporter(Tracker tracker, GAServiceManager serviceManager,
            Thread.UncaughtExceptionHandler previous, Context context) {
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("&t", "exception");
        hit.put("&exd", String.valueOf(throwable));
        hit.put("&exf", "1");
        tracker.send(hit);
        serviceManager.dispatchLocalHits();
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
