/*
 * Formats durations and byte counts as short display text; MediaItem's constructor uses
 * formatFileSize for its size label.
 */
package com.jalbebex.gallery.util;

import java.util.Locale;

/**
 * 媒体格式化工具
 */
public class MediaUtils {

    /**
     * 时长（毫秒）格式化为 "mm:ss"，满一小时为 "h:mm:ss"
     */
    public static String formatDuration(long durationMs) {
        // Negative input clamps to 0 and sub-second remainders are dropped. For example, 61999 ms
        // is 61 s and gives "01:01", and 3725000 ms gives "1:02:05".
        long totalSeconds = Math.max(0, durationMs) / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * 文件大小格式化，如 "512 B"、"1.5 KB"、"2.3 MB"、"1.1 GB"
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // Division stops at TB, so larger sizes show as a large TB count. For example, 1536 bytes
        // is 1.5 after the first division and prints "1.5 KB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
