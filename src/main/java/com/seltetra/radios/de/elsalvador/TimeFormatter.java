package com.seltetra.radios.de.elsalvador;

import java.util.Locale;

/** Formats a time in ms as the screens show it: "m:ss", or "h:mm:ss" from an hour on. */
public class TimeFormatter {

    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int h = seconds / 3600;
        int m = seconds / 60 % 60;
        int s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s) : String.format(Locale.US, "%d:%02d", m, s);
    }
}
