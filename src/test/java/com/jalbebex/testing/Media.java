package com.jalbebex.testing;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

/** Real media files for the tests, made and measured with Debian's ffmpeg and ffprobe. */
public final class Media {

    private Media() {
    }

    /** Runs a program to its end and returns its output; fails the test when it fails. */
    public static String run(String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout means one read drains both. Reading to the end before waitFor
        // keeps the child from stalling on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed:\n" + output);
        }
        return output;
    }

    /** A clip of the test pattern with a sine tone: seconds long, width x height, a keyframe each second. */
    public static File clip(File file, double seconds, int width, int height) throws Exception {
        // At 10 frames a second, -g 10 puts a keyframe every second. -shortest stops at the end of
        // the shorter of the two inputs.
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=10",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds,
                "-c:v", "libx264", "-g", "10", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest",
                file.getAbsolutePath());
        return file;
    }

    /** A still image (JPEG or PNG by the file's extension) of a plain colour. */
    public static File image(File file, String colour, int width, int height) throws Exception {
        run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=" + colour + ":s=" + width + "x" + height,
                "-frames:v", "1", file.getAbsolutePath());
        return file;
    }

    /**
     * Hands a file to the media store stand-in as the device's scanner would; taken is its date in ms.
     * The store must be registered first: Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
     */
    public static long scan(Context context, File file, long taken) {
        // Only the .mp4 extension counts as video; every other name is stored as an image.
        boolean video = file.getName().endsWith(".mp4");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.DATE_TAKEN, taken);
        // DATE_TAKEN is in milliseconds and DATE_MODIFIED in seconds, so 1700000000000 becomes
        // 1700000000.
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, taken / 1000);
        Uri uri = context.getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return ContentUris.parseId(uri);
    }

    /**
     * Fills a folder (one album) with copies of a small photo and a short clip, scanned into the
     * registered media store a minute apart, photos first; returns the folder.
     */
    public static File crowdedAlbum(Context context, File folder, int photos, int clips) throws Exception {
        File photo = image(new File(folder, "p0.png"), "blue", 48, 64);
        File clip = clip(new File(folder, "c0.mp4"), 1, 160, 120);
        for (int i = 0; i < photos + clips; i++) {
            // Indexes below photos name photos p0, p1 and so on; the rest name clips c0, c1 and so
            // on, counted from zero again.
            File file = i < photos ? new File(folder, "p" + i + ".png") : new File(folder, "c" + (i - photos) + ".mp4");
            // p0 and c0 already exist as the sources, so they are scanned but never copied onto
            // themselves.
            if (!file.exists()) {
                Files.copy((i < photos ? photo : clip).toPath(), file.toPath());
            }
            // Each file is taken a minute before the one before it; for example i = 2 gives
            // 1700000000000 - 120000.
            scan(context, file, 1700000000000L - i * 60_000L);
        }
        return folder;
    }

    /** The luma of the frame at the given second, one byte a pixel, row after row. */
    public static byte[] grayFrame(File file, double seconds) throws Exception {
        // Stderr is dropped so it cannot mix into the raw bytes. A 160x120 frame is 19200 bytes.
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-ss", String.valueOf(seconds), "-i",
                file.getAbsolutePath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        byte[] frame = process.getInputStream().readAllBytes();
        // The exit status is not checked, so a failed extraction shows up only as a short or empty
        // array.
        process.waitFor();
        return frame;
    }

    /** ffprobe's format and streams of a file. */
    public static JSONObject probe(File file) throws Exception {
        return JSON.parseObject(run("ffprobe", "-v", "quiet", "-print_format", "json",
                "-show_format", "-show_streams", file.getAbsolutePath()));
    }

    /**
     * Seconds, as ffprobe reports them in the format section.
     */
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
        // Null when the file has no stream of that type.
        return null;
    }
}
