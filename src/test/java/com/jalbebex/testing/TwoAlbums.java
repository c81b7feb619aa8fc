package com.jalbebex.testing;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The media of a device with two albums: Camera (two clips and a photo) and Download (a clip and a
 * photo), made once with ffmpeg and handed to the media store stand-in, one day apart, newest first.
 */
public final class TwoAlbums {

    public static File longClip;
    public static File shortClip;
    public static File photo;
    public static File downloadClip;
    public static File downloadPhoto;

    private TwoAlbums() {
    }

    /**
     * Synchronized with the null check, so the files are made once and shared by every test in the
     * run.
     */
    private static synchronized void make() throws Exception {
        if (longClip != null) {
            return;
        }
        File root = Files.createTempDirectory("two-albums").toFile();
        File camera = new File(root, "DCIM/Camera");
        File download = new File(root, "Download");
        camera.mkdirs();
        download.mkdirs();
        longClip = Media.clip(new File(camera, "long.mp4"), 4, 160, 120);
        shortClip = Media.clip(new File(camera, "short.mp4"), 2, 160, 120);
        photo = Media.image(new File(camera, "red.jpg"), "red", 64, 48);
        // This clip is portrait (120x160), unlike the two Camera clips.
        downloadClip = Media.clip(new File(download, "mid.mp4"), 3, 120, 160);
        downloadPhoto = Media.image(new File(download, "blue.png"), "blue", 48, 64);
    }

    /** Scans the files into the registered media store; their ids, in the order above. */
    public static List<Long> scan(Context context) throws Exception {
        make();
        List<Long> ids = new ArrayList<>();
        // This order fixes the order of the returned ids and the dates given to each file.
        File[] files = {longClip, shortClip, photo, downloadClip, downloadPhoto};
        for (int i = 0; i < files.length; i++) {
            // The first file is dated 1714730400000 ms and each next one a day earlier; i = 4 is
            // 345600000 ms earlier.
            ids.add(Media.scan(context, files[i], 1714730400000L - i * 24L * 3600 * 1000));
        }
        return ids;
    }
}
