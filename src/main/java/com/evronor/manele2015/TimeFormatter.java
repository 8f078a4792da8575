package com.evronor.manele2015;

import java.util.Locale;

/**
 * Elapsed time as the player controls show it: m:ss, or h:mm:ss from an hour on.
 */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    } // format()
} // class TimeFormatter
