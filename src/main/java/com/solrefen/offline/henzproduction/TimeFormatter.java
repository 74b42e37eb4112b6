/*
 * Formats millisecond positions as minutes and seconds for the player's time labels. Minutes are
 * never wrapped into hours, and Locale.US keeps the digits ASCII.
 */
package com.solrefen.offline.henzproduction;

import java.util.Locale;

/**
 * Formats player times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as minutes and two-digit seconds ("m:ss"), rounded down to the second:
     * 0 gives "0:00", 61500 gives "1:01" and an hour gives "60:00".
     */
    public static String format(final int millis) {
        final int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
