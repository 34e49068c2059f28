/*
 * Turns milliseconds into a clock string, truncating partial seconds: 3725999 ms gives 1:02:05 and
 * 59999 ms gives 0:59.
 */
package com.lanrimex.lovesongbollywoodoffline;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * m:ss below an hour, h:mm:ss from an hour.
     */
    static String format(int ms) {
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        // The modulo keeps minutes under 60 once hours take the rest.
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
