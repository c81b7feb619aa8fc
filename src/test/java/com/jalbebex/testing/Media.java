package com.jalbebex.testing;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Real media files for the tests, made and measured with Debian's ffmpeg and ffprobe. */
public final class Media {

    private Media() {
    }

    /** Runs a program to its end and returns its output; fails the test when it fails. */
    public static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed:\n" + output);
        }
        return output;
    }

    /** A clip of the test pattern with a sine tone: seconds long, width x height, a keyframe each second. */
    public static File clip(File file, int seconds, int width, int height) throws Exception {
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                file.getAbsolutePath());
        return file;
    }

    /** ffprobe's format and streams of a file. */
    public static JSONObject probe(File file) throws Exception {
        return JSON.parseObject(run("ffprobe", "-v", "quiet", "-print_format", "json",
                "-show_format", "-show_streams", file.getAbsolutePath()));
    }

    public static double duration(File file) throws Exception {
        return probe(file).getJSONObject("format").getDoubleValue("duration");
    }

    /** The first stream of the given type ("video" or "audio"). */
    public static JSONObject stream(File file, String type) throws Exception {
        for (Object stream : probe(file).getJSONArray("streams")) {
            if (type.equals(((JSONObject) stream).getString("codec_type"))) {
                return (JSONObject) stream;
            }
        }
        return null;
    }
}
