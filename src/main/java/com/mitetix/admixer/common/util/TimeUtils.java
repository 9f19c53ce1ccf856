package com.mitetix.admixer.common.util;

public class TimeUtils {
    /** "HH:MM:SS" (or "HH:MM:SS.mmm", "MM:SS", "SS") in whole seconds; 0 when unreadable. */
    public static int toSeconds(String time) {
        int seconds = 0;
        try {
            for (String part : time.trim().split(":")) {
                seconds = seconds * 60 + (int) Double.parseDouble(part);
            }
        } catch (RuntimeException e) {
            return 0;
        }
        return seconds;
    }
}
