/*
 * Turns milliseconds into a clock string for the controls bar.
 */
package com.Velsabex.djmobilelegendterbaruoffline;

import java.util.Locale;

/**
 * Formats a play position or duration for the controls bar.
 */
public class TimeFormat {

    /**
     * "m:ss" below one hour, "h:mm:ss" from one hour on; zero and negative (unknown) give "0:00".
     */
    public static String format(int ms) {
        // Whole seconds are truncated. 3725000 ms gives 3725 s, which is 1 h, 2 min and 5 s, so
        // "1:02:05". 65999 ms gives 65 s, so "1:05". Locale.US keeps the digits ASCII.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
