/*
 * Stand-in for ffmpeg-kit's SessionState: where a session's run stands.
 */
package com.arthenica.ffmpegkit;

public enum SessionState {
    CREATED,
    RUNNING,
    FAILED,
    COMPLETED
}
