/*
 * Stacks a horizontal frame strip under a MovableSelectAreaView of the same 64dp height and turns
 * positions on them into a time range in seconds. setVideoSource must run first. It sets the
 * duration, the frame count, the item width and the number of frames the selection spans. It also
 * builds the FrameAdapter and, once the queued work has run, places the selection at frame 0. The
 * two listeners hear of range changes by two paths: the selection view's own callback, and
 * scrolling of the strip, which works out the range from the first visible frame. The layout
 * intercepts every touch and hands it to the RecyclerView, and release() frees the adapter's
 * decoding resources.
 */
package com.jalbebex.gallery.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.gallery.view.MovableSelectAreaView;

import java.util.ArrayList;
import java.util.List;

public class VideoTimelineLayout extends FrameLayout {
    private RecyclerView recyclerView;

    private MovableSelectAreaView selectAreaView;

    private float videoDuration = 0; // 视频总时长(秒)
    private float selectionDuration = 0; // 选取时长(秒)
    /**
     * Divisor in every frame-to-time conversion. setVideoSource replaces it.
     */
    private int totalFrames = 10; // 总帧数默认
    /**
     * Zero until setVideoSource sets it to 64dp in pixels.
     */
    private int itemWidthPx = 0; // 每帧宽度(像素)

    /**
     * Truncated to a whole number. For example, 15 s of a 60 s video over 20 frames gives 5.
     */
    private int selectionFrameCount = 0; // 每段选取对应的帧数

    // 时间区域改变监听器
    public interface OnTimeRangeChangeListener {
        /**
         * Both times are in seconds from the start of the video.
         */
        void onTimeRangeChanged(float startTime, float endTime);
    }
    
    // 视频播放监听器
    public interface OnVideoPlayListener {
        void onVideoPlay(float startTime, float duration);
    }
    
    /**
     * May be null. Each call site checks it before use.
     */
    private OnTimeRangeChangeListener timeRangeChangeListener;
    private OnVideoPlayListener videoPlayListener;
    private FrameAdapter frameAdapter;

    private float currentPlayTime = 0; // 当前播放时间

    public VideoTimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        // 初始化RecyclerView
        recyclerView = new RecyclerView(context);
        recyclerView.setId(View.generateViewId());
        FrameLayout.LayoutParams rvParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp2px(64));
        recyclerView.setLayoutParams(rvParams);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Removes the overscroll effect at both ends of the strip.
        recyclerView.setOverScrollMode(OVER_SCROLL_NEVER);
        addView(recyclerView);
        
        // 初始化可移动的选取区域
        selectAreaView = new MovableSelectAreaView(context);
        FrameLayout.LayoutParams selParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dp2px(64));
        selectAreaView.setLayoutParams(selParams);
        selectAreaView.setClickable(true);
        selectAreaView.setFocusable(true);
        // Added after the RecyclerView, so the FrameLayout draws the selection on top of the
        // frames.
        addView(selectAreaView);
        
        // 设置选择区域变化监听器
        selectAreaView.setOnSelectionChangeListener(new MovableSelectAreaView.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(float startTime, float endTime) {
                // 通知外部时间区域变化
                if (timeRangeChangeListener != null) {
                    timeRangeChangeListener.onTimeRangeChanged(startTime, endTime);
                }
                
                // 同时触发视频播放事件
                if (videoPlayListener != null) {
                    // The play duration is the length of the selection. For example, 12–17 s asks
                    // for 5 s of play from 12 s.
                    videoPlayListener.onVideoPlay(startTime, endTime - startTime);
                }
            }
        });
        
        // 添加RecyclerView滚动监听器
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // 当RecyclerView滚动时更新选中区域
                updateTimeRangeFromScroll();
            }
        });
    }

    /**
     * 设置视频源参数，并初始化帧和背景区域
    * @param videoPath    视频路径
     * @param videoDurationSec 视频总时长（秒）
     * @param framesCount  总帧数
     * @param selectionDurationSec 选中时长（秒）
     */
    public void setVideoSource(String videoPath, float videoDurationSec, int framesCount, float selectionDurationSec) {
        this.videoDuration = videoDurationSec;
        this.selectionDuration = selectionDurationSec;
        this.totalFrames = framesCount;
        this.itemWidthPx = dp2px(64); // 每帧宽度
        // Float division, then truncation. With 10 s of 60 s over 20 frames this gives 3.33, which
        // becomes 3. A zero videoDurationSec gives Infinity or NaN, which the int cast turns into
        // Integer.MAX_VALUE or 0.
        this.selectionFrameCount = (int) (selectionDurationSec / videoDurationSec * framesCount);

        // 初始化帧图片
        List<Long> frameTimes = new ArrayList<>();
        for (int i = 0; i < framesCount; i++) {
            // Evenly spaced times in milliseconds. 60 s over 20 frames gives 0, 3000, 6000 …
            // 57000, so the last frame is one step before the end.
            frameTimes.add((long)(i * (videoDurationSec * 1000 / framesCount)));
        }


        // A new adapter, with its own retriever and thread pool, is made on each call.
        frameAdapter = new FrameAdapter(getContext(), videoPath, frameTimes, itemWidthPx);
        recyclerView.setAdapter(frameAdapter);

        // 设置可移动的选中区域
        selectAreaView.setParams(framesCount, itemWidthPx, videoDurationSec, selectionFrameCount);
    
        
        // 确保选中区域应用正确位置
        post(() -> {
            int centerStart = 0; // 从第0帧开始
            int endFrame = centerStart + selectionFrameCount;
            int startPx = centerStart * itemWidthPx;
            // For example, 5 frames at 128 px each (64dp at density 2) give a selection from 0 to
            // 640 px.
            int endPx = endFrame * itemWidthPx;

            
            // 设置选中区域的位置，确保startPx和endPx匹配帧数和宽度
            selectAreaView.setMovableSelectionArea(startPx, endPx);
            
            // 滚动到初始位置
            recyclerView.scrollToPosition(0);
            
            // 通知初始时间区域
            if (timeRangeChangeListener != null) {
                // Reports selectionDurationSec as passed in, not the truncated frame span behind
                // selectionFrameCount.
                timeRangeChangeListener.onTimeRangeChanged(0f, selectionDurationSec);
            }
        });
    }
    
    /**
     * 根据RecyclerView滚动更新选中区域
     */
    private void updateTimeRangeFromScroll() {
        // 获取当前屏幕可见的第一个项的位置
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return;
        
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        // Nothing is reported while no item is laid out.
        if (firstVisiblePosition == RecyclerView.NO_POSITION) return;
        
        // 计算中心点对应的帧位置（第一个可见项 + 选中区域半宽度）
        int centerFrame = firstVisiblePosition + selectionFrameCount / 2;
        
        // 确保中心点在有效范围内
        centerFrame = Math.max(selectionFrameCount / 2, Math.min(totalFrames - selectionFrameCount / 2 - 1, centerFrame));
        
        // 计算对应的开始/结束帧
        int startFrame = centerFrame - selectionFrameCount / 2;
        
        // 转换为时间（使用秒）
        float startTime = startFrame * (videoDuration / totalFrames);
        // videoDuration / totalFrames is the number of seconds per frame. With 60 s over 20 frames
        // that is 3 s, so a start frame of 15 gives 45–60 s.
        float endTime = (startFrame + selectionFrameCount) * (videoDuration / totalFrames);
        
        // 通知外部时间区域变化
        if (timeRangeChangeListener != null) {
            timeRangeChangeListener.onTimeRangeChanged(startTime, endTime);
        }
        // Scrolling also asks for playback of the new range.
        if (videoPlayListener != null) {
                videoPlayListener.onVideoPlay(startTime, endTime - startTime);

        }
    }

    /**
     * 设置时间区域改变监听器
     */
    public void setOnTimeRangeChangeListener(OnTimeRangeChangeListener listener) {
        this.timeRangeChangeListener = listener;
    }
    
    /**
     * 设置视频播放监听器
     */
    public void setOnVideoPlayListener(OnVideoPlayListener listener) {
        this.videoPlayListener = listener;
    }
    
    /**
     * 获取当前选中的时间区域
     * @return 秒为单位的开始和结束时间数组
     */
    public float[] getSelectedTimeRange() {
        // Uses the same frame-to-time math as updateTimeRangeFromScroll but returns the result
        // without notifying anyone. It returns {0, 0} when there is no layout manager or no
        // visible item.
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager == null) return new float[]{0, 0};
        
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePosition == RecyclerView.NO_POSITION) return new float[]{0, 0};
        
        // 计算中心点对应的帧位置
        int centerFrame = firstVisiblePosition + selectionFrameCount / 2;
        
        // 确保中心点在有效范围内
        centerFrame = Math.max(selectionFrameCount / 2, Math.min(totalFrames - selectionFrameCount / 2 - 1, centerFrame));
        
        // 计算对应的开始/结束帧
        int startFrame = centerFrame - selectionFrameCount / 2;
        
        // 转换为时间（使用秒）
        float startTime = startFrame * (videoDuration / totalFrames);
        float endTime = (startFrame + selectionFrameCount) * (videoDuration / totalFrames);
        
        return new float[]{startTime, endTime};
    }
    
    /**
     * 滚动到指定时间位置
     * @param timeInSeconds 秒为单位的时间
     */
    public void scrollToTime(float timeInSeconds) {
        // 计算对应的帧位置
        float scrollProgress = timeInSeconds / videoDuration;
        // 31.5 s of a 60 s video over 20 frames gives 0.525 * 20 = 10.5, truncated to frame 10.
        // The next line clamps the result to 0..totalFrames-1.
        int framePosition = (int)(scrollProgress * totalFrames);
        
        // 确保滚动位置在有效范围内
        framePosition = Math.max(0, Math.min(totalFrames - 1, framePosition));
        
        // 滚动到目标位置
        recyclerView.scrollToPosition(framePosition);
    }

    private int dp2px(float dp) {
        float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel. 64dp at density 1.5 gives 96
        // px.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * 更新播放进度到选取区域的播放指示器
     * @param currentPositionSec 当前播放位置（秒）
     */
    public void updatePlayProgress(float currentPositionSec) {
        this.currentPlayTime = currentPositionSec;
        
        // 通知选区视图更新播放进度
        if (selectAreaView != null) {
            // 获取当前选取区域的开始和结束时间
            float[] range = selectAreaView.getTimeRange();
            float rangeStartTime = range[0];
            float rangeEndTime = range[1];
            
            // 确保当前时间在选取区域内
            if (currentPositionSec >= rangeStartTime && currentPositionSec <= rangeEndTime) {
                // 计算当前播放进度占选取区域的比例
                float rangeDuration = rangeEndTime - rangeStartTime;
                // Position as a fraction of the range. For 12–17 s at 14 s this is 2 / 5 = 0.4. A
                // zero-length range with the position on its start gives 0f / 0f, which is NaN.
                float currentProgress = (currentPositionSec - rangeStartTime) / rangeDuration;
                selectAreaView.setCurrentProgress(currentProgress);
            } else {
                // 不在当前选取区域内时重置进度
                selectAreaView.setCurrentProgress(0);
            }
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        if (frameAdapter != null) {
            // Only the adapter holds resources to free. Before setVideoSource this call does
            // nothing.
            frameAdapter.release();
        }
    }

    /**
     * 父布局接管所有触摸事件，直接转发给 RecyclerView
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 拦截所有触摸事件，让我们自己处理
        return true;
    }

    /**
     * Interception returns true for every event, so children never get touches directly. Each
     * event arrives here and goes to the RecyclerView, so drags scroll the strip and, through the
     * scroll listener, change the reported range.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 将所有触摸事件转发给RecyclerView处理
        return recyclerView.onTouchEvent(event);
    }
}
