/*
 * Stand-in for ffmpeg-kit's LogCallback: called with each line ffmpeg prints while it runs.
 */
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
