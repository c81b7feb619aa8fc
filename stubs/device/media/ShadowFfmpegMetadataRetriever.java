/*
 * Stand-in for the device's media decoder behind android.media.MediaMetadataRetriever
 * (Robolectric's retriever knows no real file): a Robolectric shadow, listed in
 * robolectric.properties, that reads metadata with ffprobe and frames with ffmpeg from the real file.
 */
package device.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Answers only duration, video width and video height, and returns null for every other key,
 * unlike Android's retriever, which also reports keys such as METADATA_KEY_MIMETYPE; frames are
 * decoded from PNG bytes.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowFfmpegMetadataRetriever {

    private String path;
    private Ffprobe.Info info;

    @Implementation
    protected void setDataSource(String path) {
        if (path == null || !new File(path).isFile()) {
            throw new IllegalArgumentException("no such file: " + path);
        }
        try {
            this.info = Ffprobe.probe(path);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        this.path = path;
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        if (info == null) {
            throw new IllegalStateException("no data source");
        }
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(info.durationMs);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                return String.valueOf(info.width);
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                return String.valueOf(info.height);
            default:
                return null;
        }
    }

    @Implementation
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (path == null) {
            throw new IllegalStateException("no data source");
        }
        try {
            // past the end there is no frame, as on the device
            if (info.durationMs > 0 && timeUs / 1000 > info.durationMs) {
                return null;
            }
            byte[] png = Ffprobe.frame(path, timeUs);
            return png.length == 0 ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
        } catch (IOException e) {
            return null;
        }
    }

    @Implementation
    protected void release() {
        path = null;
        info = null;
    }
}
