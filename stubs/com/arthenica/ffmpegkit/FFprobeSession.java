/*
 * Stand-in for ffmpeg-kit's FFprobeSession: one run of Debian's ffprobe (see AbstractSession).
 */
package com.arthenica.ffmpegkit;

public class FFprobeSession extends AbstractSession {

    FFprobeSession(String[] arguments) {
        super("ffprobe", arguments);
    }
}
