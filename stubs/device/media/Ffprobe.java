/*
 * Part of the device stand-ins (Robolectric's device has no media): what Debian's ffprobe and
 * ffmpeg read from a real media file, for the media store and MediaMetadataRetriever stand-ins.
 */
package device.media;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public final class Ffprobe {

    /** The facts of one file: duration in ms (0 for a still image) and picture size. */
    public static final class Info {
        public final long durationMs;
        public final int width;
        public final int height;

        Info(long durationMs, int width, int height) {
            this.durationMs = durationMs;
            this.width = width;
            this.height = height;
        }
    }

    private Ffprobe() {
    }

    public static Info probe(String path) throws IOException {
        JSONObject json;
        try {
            json = new JSONObject(new String(run("ffprobe", "-v", "quiet", "-print_format", "json",
                    "-show_format", "-show_streams", path), "UTF-8"));
        } catch (org.json.JSONException e) {
            throw new IOException("ffprobe gave no JSON for " + path, e);
        }
        JSONObject format = json.optJSONObject("format");
        JSONArray streams = json.optJSONArray("streams");
        if (format == null || streams == null) {
            throw new IOException("not a media file: " + path);
        }
        int width = 0;
        int height = 0;
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.optJSONObject(i);
            if ("video".equals(stream.optString("codec_type"))) {
                width = stream.optInt("width");
                height = stream.optInt("height");
                break;
            }
        }
        boolean still = format.optString("format_name").contains("_pipe") || "image2".equals(format.optString("format_name"));
        long durationMs = still ? 0 : Math.round(format.optDouble("duration", 0) * 1000);
        return new Info(durationMs, width, height);
    }

    /** The frame at timeUs as PNG bytes. */
    public static byte[] frame(String path, long timeUs) throws IOException {
        String seconds = String.format(Locale.US, "%.3f", Math.max(0, timeUs) / 1_000_000.0);
        return run("ffmpeg", "-v", "error", "-ss", seconds, "-i", path, "-frames:v", "1",
                "-f", "image2pipe", "-c:v", "png", "-");
    }

    private static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
        }
        try {
            if (process.waitFor() != 0) {
                throw new IOException(command[0] + " failed for " + command[command.length - 2]);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return out.toByteArray();
    }
}
