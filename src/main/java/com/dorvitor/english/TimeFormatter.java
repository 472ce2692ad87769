package com.dorvitor.english;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
