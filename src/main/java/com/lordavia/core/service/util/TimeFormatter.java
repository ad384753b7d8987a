/*
 * Formats times and byte counts into fixed strings. Locale.US keeps the decimal point and digits
 * the same on every device.
 */
package com.lordavia.core.service.util;

import java.util.Locale;

/**
 * Durations (milliseconds) and sizes (bytes) as the lists show them.
 */
public class TimeFormatter {
    /**
     * Whole seconds with the unit: 12500 ms and "s" give "12s".
     */
    public static String formatWithUnit(long millis, String unit) {
        // Integer division truncates: 999 ms gives "0s".
        return millis / 1000 + unit;
    }

    /**
     * A byte count in B, KB or MB: 1572864 gives "1.50MB".
     */
    public static String formatValue(long bytes) {
        if (bytes < 1024) {
            return bytes + "B";
        }
        // 1024 gives "1.00KB". 1048575 rounds up to "1024.00KB" because it is still below the MB
        // limit.
        if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.2fKB", bytes / 1024f);
        }
        return String.format(Locale.US, "%.2fMB", bytes / (1024f * 1024f));
    }

    /**
     * Minutes and seconds: 83000 ms gives "01:23".
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        // Minutes are not wrapped into hours: 3723000 ms gives "62:03".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
