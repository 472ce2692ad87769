/*
 * Keeps one static TertiaryTracker, made at class load; nothing can construct the holder.
 */
package com.dorvitor.english;

/**
 * Holds the one TertiaryTracker.
 */
final class TertiaryTrackerHolder {

    static final TertiaryTracker tracker = new TertiaryTracker();

    private TertiaryTrackerHolder() {
    }
}
