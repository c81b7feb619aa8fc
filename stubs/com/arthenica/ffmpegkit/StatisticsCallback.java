/*
 * Stand-in for ffmpeg-kit's StatisticsCallback: called with each progress report of a run.
 */
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
