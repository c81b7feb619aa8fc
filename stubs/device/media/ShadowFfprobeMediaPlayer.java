/*
 * Stand-in for the device's media player behind android.media.MediaPlayer (Robolectric's
 * ShadowMediaPlayer knows nothing about a data source until told): a Robolectric shadow, listed in
 * robolectric.properties, that tells Robolectric's ShadowMediaPlayer the real file's duration, read
 * with ffprobe, when a file is set as data source, and answers its picture size. It decodes nothing.
 */
package device.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@Implements(MediaPlayer.class)
public class ShadowFfprobeMediaPlayer extends ShadowMediaPlayer {

    private Ffprobe.Info info;

    @Override
    @Implementation
    protected void setDataSource(String path) throws IOException {
        describe(path, DataSource.toDataSource(path));
        super.setDataSource(path);
    }

    @Override
    @Implementation
    protected void setDataSource(Context context, Uri uri) throws IOException {
        // Only a URI whose path is a local file is probed; Android also plays content URIs.
        describe(uri.getPath(), DataSource.toDataSource(context, uri));
        super.setDataSource(context, uri);
    }

    /** Registers the file's real duration for the data source, as the device would find it. */
    private void describe(String path, DataSource source) throws IOException {
        if (path == null || !new File(path).isFile()) {
            return;
        }
        info = Ffprobe.probe(path);
        addMediaInfo(source, new MediaInfo((int) info.durationMs, 0));
    }

    @Override
    @Implementation
    protected int getVideoWidth() {
        return info != null ? info.width : 0;
    }

    @Override
    @Implementation
    protected int getVideoHeight() {
        return info != null ? info.height : 0;
    }
}
