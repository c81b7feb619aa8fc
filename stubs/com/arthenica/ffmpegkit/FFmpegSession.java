/*
 * Stand-in for ffmpeg-kit's FFmpegSession: one run of Debian's ffmpeg (see AbstractSession).
 */
package com.arthenica.ffmpegkit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FFmpegSession extends AbstractSession {

    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;

    FFmpegSession(String[] arguments) {
        this(arguments, null, null);
    }

    FFmpegSession(String[] arguments, LogCallback logCallback, StatisticsCallback statisticsCallback) {
        super("ffmpeg", arguments);
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    @Override
    void onLine(String line) {
        if (line.isEmpty()) {
            return;
        }
        if (logCallback != null) {
            logCallback.apply(new Log(line));
        }
        // Only the printed time= is parsed into Statistics; ffmpeg-kit's Statistics also carry
        // frame number, fps, size, bitrate and speed.
        Matcher time = TIME.matcher(line);
        if (statisticsCallback != null && time.find()) {
            double ms = (Integer.parseInt(time.group(1)) * 3600 + Integer.parseInt(time.group(2)) * 60
                    + Double.parseDouble(time.group(3))) * 1000;
            statisticsCallback.apply(new Statistics(ms));
        }
    }
}
