/*
 * Stand-in for ffmpeg-kit's FFprobeKit: runs Debian's ffprobe asynchronously (see AbstractSession).
 */
package com.arthenica.ffmpegkit;

public final class FFprobeKit {

    private FFprobeKit() {
    }

    public static FFprobeSession executeWithArgumentsAsync(String[] arguments, FFprobeSessionCompleteCallback callback) {
        FFprobeSession session = new FFprobeSession(arguments);
        AbstractSession.EXECUTOR.execute(() -> {
            session.execute();
            if (callback != null) {
                callback.apply(session);
            }
        });
        return session;
    }
}
