/*
 * Stand-in for ffmpeg-kit's FFmpegSession: one run of Debian's ffmpeg (see AbstractSession).
 */
package com.arthenica.ffmpegkit;

public class FFmpegSession extends AbstractSession {

    FFmpegSession(String[] arguments) {
        super("ffmpeg", arguments);
    }
}
