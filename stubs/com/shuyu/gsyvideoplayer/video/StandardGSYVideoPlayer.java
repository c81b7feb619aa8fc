/*
 * Stand-in for GSYVideoPlayer's StandardGSYVideoPlayer (GSYVideoPlayer, a video renderer, is not
 * served). A FrameLayout that inflates getLayoutId() into itself; it keeps the URL, state and
 * position, and reports prepared and complete to the callback. It decodes no video: the duration
 * is the file's own, read through MediaMetadataRetriever.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;

public class StandardGSYVideoPlayer extends FrameLayout {

    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;

    protected boolean mChangePosition;
    protected boolean mChangeVolume;
    protected boolean mBrightness;
    protected int mCurrentState = CURRENT_STATE_NORMAL;

    private String url;
    private GSYSampleCallBack callBack;
    private long duration;
    /** position at the last pause or seek, and when playing resumed from it */
    private long position;
    private long playingSince;

    public StandardGSYVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (getLayoutId() != 0) {
            LayoutInflater.from(context).inflate(getLayoutId(), this, true);
        }
    }

    public int getLayoutId() {
        return 0;
    }

    /**
     * looping is dropped, so completion always ends in AUTO_COMPLETE, while GSYVideoPlayer
     * restarts a looping video.
     */
    public void setUp(String url, boolean looping, long position, GSYSampleCallBack callBack) {
        this.url = url;
        this.position = position;
        this.callBack = callBack;
        mCurrentState = CURRENT_STATE_NORMAL;
    }

    public String getUrl() {
        return url;
    }

    /** Prepares the URL and starts playing; the callback hears onStartPrepared, then onPrepared or onPlayError. */
    public void startPlayLogic() {
        mCurrentState = CURRENT_STATE_PREPAREING;
        if (callBack != null) {
            callBack.onStartPrepared(url);
        }
        // Unlike GSYVideoPlayer, which prepares asynchronously, this runs on the calling thread,
        // so onPrepared or onPlayError arrives before startPlayLogic returns.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url);
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = value != null ? Long.parseLong(value) : 0;
        } catch (Exception e) {
            mCurrentState = CURRENT_STATE_ERROR;
            if (callBack != null) {
                callBack.onPlayError(url);
            }
            return;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // nothing to release
            }
        }
        play();
        if (callBack != null) {
            callBack.onPrepared(url);
        }
    }

    private void play() {
        mCurrentState = CURRENT_STATE_PLAYING;
        playingSince = SystemClock.uptimeMillis();
        if (duration > 0) {
            removeCallbacks(completion);
            postDelayed(completion, duration - position);
        }
    }

    private final Runnable completion = () -> {
        position = duration;
        mCurrentState = CURRENT_STATE_AUTO_COMPLETE;
        if (callBack != null) {
            callBack.onAutoComplete(url);
        }
    };

    public long getCurrentPositionWhenPlaying() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            return Math.min(duration, position + SystemClock.uptimeMillis() - playingSince);
        }
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public void seekTo(long target) {
        position = Math.max(0, duration > 0 ? Math.min(target, duration) : target);
        if (mCurrentState == CURRENT_STATE_PLAYING || mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            play();
        }
    }

    public void onVideoPause() {
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            position = getCurrentPositionWhenPlaying();
            removeCallbacks(completion);
            mCurrentState = CURRENT_STATE_PAUSE;
        }
    }

    public void onVideoResume() {
        if (mCurrentState == CURRENT_STATE_PAUSE) {
            play();
        }
    }

    public void release() {
        removeCallbacks(completion);
        mCurrentState = CURRENT_STATE_NORMAL;
        position = 0;
    }

    /**
     * Both gesture hooks do nothing in this stub; in GSYVideoPlayer they choose seek, volume or
     * brightness for a drag and toggle play on a double tap.
     */
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
    }

    protected void touchDoubleUp(MotionEvent e) {
    }
}
