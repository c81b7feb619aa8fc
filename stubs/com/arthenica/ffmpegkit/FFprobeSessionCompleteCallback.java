/*
 * Stand-in for ffmpeg-kit's FFprobeSessionCompleteCallback: called once the ffprobe run has ended.
 */
package com.arthenica.ffmpegkit;

public interface FFprobeSessionCompleteCallback {
    void apply(FFprobeSession session);
}
