/*
 * Stand-in for Google Analytics v3 (not served by any registry reached here): it keeps what it is
 * given in memory and sends nothing.
 */
package com.google.analytics.tracking.android;

import java.util.Map;

/** The library's short-named hit builder. */
public final class av {

    private final MapBuilder builder;

    private av(MapBuilder builder) {
        this.builder = builder;
    }

    /** An event hit. */
    public static av a(String category, String action, String label, Long value) {
        return new av(MapBuilder.createEvent(category, action, label, value));
    }

    /** An app view hit. */
    public static av b() {
        return new av(MapBuilder.createAppView());
    }

    /** Builds the hit. */
    public Map<String, String> a() {
        return builder.build();
    }
}
