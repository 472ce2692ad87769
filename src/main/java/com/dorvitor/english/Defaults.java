/*
 * Holds one shared AnalyticsTracker instance, created when the class loads.
 */
package com.dorvitor.english;

final class Defaults {
    public static final AnalyticsTracker DEFAULT = new AnalyticsTracker();
}
