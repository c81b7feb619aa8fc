/*
 * Video player view built on GSY's StandardGSYVideoPlayer that uses its own layout, turns off
 * swipe gestures for seeking, volume and brightness, ignores double taps, and reports short taps
 * on the video surface through OnSurfaceClickListener. A touch is left alone when it falls inside
 * the visible play/pause button or inside the bottom control container. In that case it is neither
 * intercepted nor handled here, so those controls receive it. Anywhere else the view intercepts
 * the event, records the down position and time, and on up treats a short, nearly still touch as a
 * tap. The callback is then posted to the view's message queue.
 */
package com.jalbebex.gallery.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.jalbebex.gallery.R;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class CustomGSYVideoPlayer extends StandardGSYVideoPlayer {

    private static final String TAG = "CustomGSYVideoPlayer";
    
    // 表面点击监听器接口
    public interface OnSurfaceClickListener {
        void onSurfaceClick();
    }
    
    /**
     * May be null; it is read only when the posted tap runnable runs, and null is logged instead
     * of called.
     */
    private OnSurfaceClickListener onSurfaceClickListener;

    // 点击检测相关变量
    private float touchDownX = 0;
    /**
     * Set on ACTION_DOWN and read on ACTION_UP to measure how far and how long the touch lasted.
     */
    private float touchDownY = 0;
    private long touchDownTime = 0;
    /**
     * Pixels, compared against the straight-line distance between down and up.
     */
    private static final float CLICK_THRESHOLD = 10; // 移动阈值，小于此值认为是点击
    /**
     * Milliseconds, measured with System.currentTimeMillis between down and up.
     */
    private static final long CLICK_DURATION = 300; // 点击持续时间阈值(ms)

    public CustomGSYVideoPlayer(Context context) {
        super(context);
    }

    public CustomGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 设置表面点击监听器
     */
    public void setOnSurfaceClickListener(OnSurfaceClickListener listener) {
        this.onSurfaceClickListener = listener;
    }

    @Override
    public int getLayoutId() {
        // The hit tests below look up btn_play_pause and video_control_bottom in this layout; if
        // either is absent, findViewById returns null and that check is skipped.
        return R.layout.empty_control_video;
    }

    @Override
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        // The parent runs first and may turn a gesture on; clearing all three flags afterwards
        // means a drag never changes position, volume or brightness.
        super.touchSurfaceMoveFullLogic(absDeltaX, absDeltaY);
        //不给触摸调整进度
        mChangePosition = false;
        //不给触摸音量
        mChangeVolume = false;
        //不给触摸亮度
        mBrightness = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Left empty so a double tap has no effect.
     */
    @Override
    protected void touchDoubleUp(MotionEvent e) {
        // 屏蔽双击
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.d(TAG, "onInterceptTouchEvent: action=" + ev.getAction());
        
        // 检查触摸位置
        View playPauseButton = findViewById(R.id.btn_play_pause);
        View progressContainer = findViewById(R.id.video_control_bottom);
        
        // The bounds tests compare these view-relative coordinates with each control's getX/getY.
        // That matches only for controls that are direct children of this view.
        float x = ev.getX();
        float y = ev.getY();
        
        // 检查是否在播放按钮上
        if (playPauseButton != null && playPauseButton.getVisibility() == View.VISIBLE) {
            float buttonX = playPauseButton.getX();
            float buttonY = playPauseButton.getY();
            float buttonWidth = playPauseButton.getWidth();
            float buttonHeight = playPauseButton.getHeight();
            
            if (x >= buttonX && x <= buttonX + buttonWidth && 
                y >= buttonY && y <= buttonY + buttonHeight) {
                Log.d(TAG, "触摸在播放按钮上，不拦截");
                // Returning false leaves the event to the children. Touches outside both controls
                // fall to the final return true, which intercepts them.
                return false;
            }
        }
        
        // 检查是否在进度条上
        if (progressContainer != null) {
            // The bottom container is tested without a visibility check, so its area is passed
            // through even when it is hidden.
            float containerX = progressContainer.getX();
            float containerY = progressContainer.getY();
            float containerWidth = progressContainer.getWidth();
            float containerHeight = progressContainer.getHeight();
            
            if (x >= containerX && x <= containerX + containerWidth && 
                y >= containerY && y <= containerY + containerHeight) {
                Log.d(TAG, "触摸在进度条上，不拦截");
                return false;
            }
        }
        
        // 其他区域拦截事件
        return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Runs the same hit tests because this method also receives events directly when no child
        // consumed the down.
        Log.d(TAG, "onTouchEvent: action=" + event.getAction() + ", listener=" + (onSurfaceClickListener != null));
        
        // 检查触摸位置
        View playPauseButton = findViewById(R.id.btn_play_pause);
        View progressContainer = findViewById(R.id.video_control_bottom);
        
        float x = event.getX();
        float y = event.getY();
        
        // 检查是否在播放按钮上
        if (playPauseButton != null && playPauseButton.getVisibility() == View.VISIBLE) {
            float buttonX = playPauseButton.getX();
            float buttonY = playPauseButton.getY();
            float buttonWidth = playPauseButton.getWidth();
            float buttonHeight = playPauseButton.getHeight();
            
            if (x >= buttonX && x <= buttonX + buttonWidth && 
                y >= buttonY && y <= buttonY + buttonHeight) {
                Log.d(TAG, "触摸在播放按钮上，不处理点击回调");
                // Declining the down means no further events of that gesture reach this method.
                return false;
            }
        }
        
        // 检查是否在进度条上
        if (progressContainer != null) {
            float containerX = progressContainer.getX();
            float containerY = progressContainer.getY();
            float containerWidth = progressContainer.getWidth();
            float containerHeight = progressContainer.getHeight();
            
            if (x >= containerX && x <= containerX + containerWidth && 
                y >= containerY && y <= containerY + containerHeight) {
                Log.d(TAG, "触摸在进度条上，不处理点击回调");
                return false;
            }
        }

        // getAction is compared without masking, so multi-pointer actions carrying pointer bits
        // fall through to the final return true.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = event.getX();
            touchDownY = event.getY();
            touchDownTime = System.currentTimeMillis();
            Log.d(TAG, "触摸按下: x=" + touchDownX + ", y=" + touchDownY);
            // Consuming the down is what makes the matching ACTION_UP arrive here.
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float upX = event.getX();
            float upY = event.getY();
            float deltaX = Math.abs(upX - touchDownX);
            float deltaY = Math.abs(upY - touchDownY);
            // Example: down at (100, 200) and up at (106, 208) gives distance 10, which is not
            // below 10, so no tap fires.
            long duration = System.currentTimeMillis() - touchDownTime;
            
            float distance = (float) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
            Log.d(TAG, "触摸抬起: distance=" + distance + ", duration=" + duration);
            
            // 判断是否为点击事件
            if (distance < CLICK_THRESHOLD && duration < CLICK_DURATION) {
                // Posting defers the callback until the current dispatch finishes, so the listener
                // runs outside touch handling.
                Log.d(TAG, "检测到点击事件，准备触发回调");
                // 是点击事件，触发回调
                post(() -> {
                    if (onSurfaceClickListener != null) {
                        Log.d(TAG, "触发表面点击回调");
                        onSurfaceClickListener.onSurfaceClick();
                    } else {
                        Log.w(TAG, "onSurfaceClickListener为null，无法触发回调");
                    }
                });
            } else {
                Log.d(TAG, "不是点击事件（拖动或长按），不触发回调");
            }
            // The up is consumed whether or not it counted as a tap.
            return true;
        }
        
        // 其他事件直接消费
        return true;
    }
}
