/*
 * Stand-in for ffmpeg-kit's Level: ffmpeg's log levels.
 */
package com.arthenica.ffmpegkit;

/**
 * Only AV_LOG_INFO exists in this stub; ffmpeg-kit's Level also has ffmpeg's other log levels.
 */
public enum Level {
    AV_LOG_INFO
}
