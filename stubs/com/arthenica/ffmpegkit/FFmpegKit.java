/*
 * Stand-in for ffmpeg-kit's FFmpegKit: runs Debian's ffmpeg asynchronously (see AbstractSession).
 */
package com.arthenica.ffmpegkit;

public final class FFmpegKit {

    private FFmpegKit() {
    }

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback) {
        return executeWithArgumentsAsync(arguments, callback, null, null);
    }

    /** The same, with each printed line handed to logCallback and each progress line to statisticsCallback. */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, FFmpegSessionCompleteCallback callback,
                                                          LogCallback logCallback, StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(arguments, logCallback, statisticsCallback);
        AbstractSession.EXECUTOR.execute(() -> {
            session.execute();
            if (callback != null) {
                callback.apply(session);
            }
        });
        return session;
    }

    public static FFmpegSession executeAsync(String command, FFmpegSessionCompleteCallback callback) {
        return executeWithArgumentsAsync(parseArguments(command), callback);
    }

    public static String[] parseArguments(String command) {
        return FFmpegKitConfig.parseArguments(command);
    }
}
