package com.meldetec.teloletpoharyanto;

import java.util.Locale;

/*
    Formats a playback position or duration in milliseconds as minutes and seconds (m:ss).
*/

public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(int millis) {
        // Negative input shows as 0:00 and part seconds are dropped: 125999 ms gives 125 s, shown
        // as 2:05.
        int seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
