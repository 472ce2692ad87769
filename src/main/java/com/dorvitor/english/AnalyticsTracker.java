/*
 * Wraps one Google Analytics Tracker in a lazily created singleton. initialize builds the tracker
 * from the application context, with IP anonymization and the app version set on it. On its first
 * success it also saves the opt-out state, sets the dispatch period and installs crash reporting.
 * Hits are sent only once a tracker exists and the static mEnabled flag is set; screen views and
 * heartbeats also need mSuppressEvents to be false, so earlier calls do nothing.
 */
package com.dorvitor.english;

import android.content.Context;

import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public final class AnalyticsTracker {
    /**
     * Holder idiom: DEFAULT is built when getInstance first loads this class, and class
     * initialization guarantees that happens once, even across threads.
     */
    private static final class Defaults {
        static final AnalyticsTracker DEFAULT = new AnalyticsTracker();
    }

    public static AnalyticsTracker getInstance() {
        return Defaults.DEFAULT;
    }

    private static final String PROPERTY_ID = "UA-00000000-0";
    private static final String APP_NAME = "com.dorvitor.english";
    private static final String APP_VERSION = "4.5.1";
    private static final String SCREEN_NAME_KEY = "&cd";
    private static final String IP_ANONYMIZE_KEY = "&aip";
    private static final String APP_VERSION_KEY = "&av";
    /**
     * setLocalDispatchPeriod takes seconds, so queued hits are dispatched every 300 seconds.
     */
    private static final int DISPATCH_PERIOD = 300;

    private static boolean mSuppressEvents = true;
    private static boolean mEnabled = false;

    public static boolean isSuppressed() { return mSuppressEvents; }

    /**
     * These stay null until initialize gets a non-null context while mEnabled is set.
     */
    private Tracker mTracker;
    private Context mApplicationContext;
    private GoogleAnalytics mGa;


    private AnalyticsTracker() {
        // default constructor, required for singleton
    }

    public void initialize(Context context) {
        boolean configureUncaughtExceptionLogging = false;
        // mApplicationContext is only assigned together with the tracker, so the block below runs
        // after the first call that builds a tracker and not on later ones, keeping a single
        // ExceptionReporter in the handler chain.
        if (mApplicationContext == null) {
            configureUncaughtExceptionLogging = true;
        }
        if (context != null && mEnabled) {
            mApplicationContext = context.getApplicationContext();
            mGa = GoogleAnalytics.getInstance(context);
            mTracker = mGa.getTracker(PROPERTY_ID);
            mTracker.set(IP_ANONYMIZE_KEY, "1");
            mTracker.set(APP_VERSION_KEY, APP_VERSION);
        }
        if (configureUncaughtExceptionLogging && mTracker != null) {
            boolean optedOut = GoogleAnalytics.getInstance(mApplicationContext).getAppOptOut();
            Analytics.saveOptIn(mApplicationContext, !optedOut);
            GAServiceManager.getInstance().setLocalDispatchPeriod(DISPATCH_PERIOD);
            // The reporter keeps the previous default handler, so a crash is reported and then
            // passed on to it.
            Thread.UncaughtExceptionHandler handler = new ExceptionReporter(
                mTracker, GAServiceManager.getInstance(),
                Thread.getDefaultUncaughtExceptionHandler(), mApplicationContext);
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    public void setScreenName(String name) {
        if (!(mSuppressEvents)) {
            if (mTracker != null && mEnabled) {
                if (!(mSuppressEvents)) {
                    mTracker.set(SCREEN_NAME_KEY, name);
                    mTracker.send(MapBuilder.createAppView().build());
                }
            }
        }
    }

    public void sendEvent(String category, String action, String label, Long value) {
        if (mTracker != null && mEnabled) {
            if (label == null) {
                // Only a null label is replaced by the package name; an empty label is sent as is.
                label = APP_NAME;
            }

            mTracker.send(MapBuilder.createEvent(category, action, label, value).build());
        }
    }

    public void setOptOut(boolean optOut) {
        if (mGa != null) {
            mGa.setAppOptOut(optOut);
        }
    }

    // Sends an empty event unless events are suppressed.
    public void sendHeartbeat() {
        if (!(mSuppressEvents)) {
            sendEvent("", "", "", 0L);
        }
    }
}
