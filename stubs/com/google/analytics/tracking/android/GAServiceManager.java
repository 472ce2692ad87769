/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

/** The hit dispatcher: its period, and how often it was asked to dispatch. */
public class GAServiceManager {

    private static GAServiceManager instance;

    private int dispatchPeriod;

    private int dispatchCount;

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public void setLocalDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    public void dispatchLocalHits() {
        dispatchCount++;
    }
}
