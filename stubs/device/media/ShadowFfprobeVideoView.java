/*
 * Stand-in for the device's playback behind android.widget.VideoView (Robolectric's ShadowVideoView
 * never prepares): a Robolectric shadow, listed in robolectric.properties, that prepares a
 * MediaPlayer on the file set with setVideoPath (its duration from ffprobe, see
 * ShadowFfprobeMediaPlayer) and hands it to the OnPreparedListener, as VideoView does once its
 * surface exists. It decodes nothing.
 */
package device.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class ShadowFfprobeVideoView extends ShadowVideoView {

    private MediaPlayer player;

    @Override
    @Implementation
    protected void setVideoPath(String path) {
        super.setVideoPath(path);
        // Like the device, the prepared listener is told after the caller has set it up.
        new Handler(Looper.getMainLooper()).post(() -> prepare(path));
    }

    private void prepare(String path) {
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.prepare();
            setDuration(player.getDuration());
        } catch (Exception e) {
            // Without an error listener nothing is shown, unlike VideoView, which shows an error
            // dialog.
            if (getOnErrorListener() != null) {
                getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            return;
        }
        if (getOnPreparedListener() != null) {
            getOnPreparedListener().onPrepared(player);
        }
    }
}
