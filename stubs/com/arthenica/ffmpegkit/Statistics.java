/*
 * Stand-in for ffmpeg-kit's Statistics: how far ffmpeg has got, from the time= of its progress line.
 */
package com.arthenica.ffmpegkit;

/**
 * Only time is kept here; ffmpeg-kit's Statistics also reports frame number, fps, size, bitrate
 * and speed.
 */
public class Statistics {

    private final double time;

    public Statistics(double time) {
        this.time = time;
    }

    /** Milliseconds of media processed so far. */
    public double getTime() {
        return time;
    }
}
