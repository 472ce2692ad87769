/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the fields set on it and the hits sent through it; sends no hit while opted out. */
public class Tracker {

    private final GoogleAnalytics analytics;

    private final Map<String, String> fields = new HashMap<String, String>();

    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public void send(Map<String, String> hit) {
        if (!analytics.getAppOptOut()) {
            Map<String, String> all = new HashMap<String, String>(fields);
            all.putAll(hit);
            hits.add(all);
        }
    }
}
