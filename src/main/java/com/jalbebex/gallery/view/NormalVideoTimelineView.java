/*
 * Shows a horizontal strip of video preview frames with a trimming range drawn over it: two
 * draggable handles mark a start and an end time in seconds, and a progress line is kept between
 * them. setVideoSource resets the range to the whole video, spreads the preview times evenly and,
 * once the view has a width, hands them to a FrameAdapter on the RecyclerView. A press near a
 * handle is taken from the strip in onInterceptTouchEvent, and later moves are turned into seconds
 * through the time/pixel conversion, which maps the view's full width onto the whole duration.
 * Each move that changes the range is reported to the range listener and redrawn in dispatchDraw.
 */
package com.jalbebex.gallery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.widget.FrameAdapter;

import java.util.ArrayList;
import java.util.List;

public class NormalVideoTimelineView extends FrameLayout {

    // 控件
    private RecyclerView recyclerView;
    private View leftHandle, rightHandle, progressLine;

    // 外部可设置的参数
    private float videoDuration = 10f; // 视频总时长，单位秒
    private int frameCount = 6; // 预览帧数量
    /**
     * Smallest gap in seconds that the drag code keeps between rangeStart and rangeEnd.
     */
    private float minDuration = 1f; // 最小选择时长（对用户）

    // 内部使用的原始数据
    private String videoPath;
    private FrameAdapter frameAdapter;
    // 帧选择区起止时间（单位：秒，相对于整个视频）
    private float rangeStart = 0;
    /**
     * Starts from the default 10-second duration; setVideoSource resets it to the real duration.
     */
    private float rangeEnd = videoDuration;
    private float currentProgress = 0;

    /**
     * Stroke widths and the handle width are raw pixels, not dp.
     */
    private int borderWidth = 4;
    private int thickBorderWidth = 12; // 选区左右粗边线
    private int handleWidth = 36;
    private int handleColor = Color.YELLOW;
    private int maskColor = 0xAA000000;
    private int borderColor = Color.YELLOW;
    private int progressColor = Color.WHITE;

    private boolean draggingLeft = false;
    private boolean draggingRight = false;
    /**
     * X of the last touch point that actually moved a handle; drag deltas are measured from here.
     */
    private float lastX = 0;

    // 画笔
    private Paint maskPaint, borderPaint, progressPaint, handlePaint;

    // 监听器
    private OnRangeChangeListener rangeChangeListener;
    private OnProgressChangeListener progressChangeListener;

    // 预览帧的时间点（毫秒）
    private List<Long> frameTimes = new ArrayList<>();
    // 每帧宽度，布局完成后计算
    private int itemWidthPx = 0;

    public NormalVideoTimelineView(Context context) {
        this(context, null);
    }

    public NormalVideoTimelineView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Inflating with attachToRoot true makes the layout's views children of this FrameLayout,
        // so findViewById finds the RecyclerView right after.
        LayoutInflater.from(context).inflate(R.layout.normal_video_timeline_view, this, true);
        recyclerView = findViewById(R.id.timeline_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        maskPaint = new Paint(); maskPaint.setColor(maskColor);
        borderPaint = new Paint(); borderPaint.setColor(borderColor); borderPaint.setStrokeWidth(borderWidth); borderPaint.setStyle(Paint.Style.STROKE);
        progressPaint = new Paint(); progressPaint.setColor(progressColor); progressPaint.setStrokeWidth(6f);
        handlePaint = new Paint(); handlePaint.setColor(handleColor); handlePaint.setStyle(Paint.Style.FILL);
        setWillNotDraw(false);
        setClickable(true);
    }

    /**
     * 初始化数据。只需传：videoPath，总时长（秒），预览帧数
     */
    public void setVideoSource(String path, float duration, int framesForPreview) {
        this.videoPath = path;
        this.videoDuration = duration;
        this.frameCount = framesForPreview;
        this.rangeStart = 0;
        this.rangeEnd = duration;
        frameTimes.clear();
        for (int i = 0; i < frameCount; i++) {
            // Times run evenly from 0 to the full duration in ms, both ends included: 10 s with 6
            // frames gives 0, 2000, 4000, 6000, 8000, 10000.
            frameTimes.add((long)(1000f * duration * i / (frameCount - 1)));
        }
        // 保证布局完成后才算itemWidthPx
        post(() -> {
            // Runs after the pending layout pass; if the width is still 0, the screen width is
            // used instead.
            int totalWidth = getWidth();
            if (totalWidth == 0) totalWidth = getResources().getDisplayMetrics().widthPixels;
            // Integer division: a 1080 px view with 6 frames gives 180 px per frame, and any
            // remainder pixels are dropped.
            itemWidthPx = totalWidth / frameCount;
            // A new adapter is built on every call, so the strip is rebuilt for the new path and
            // times.
            frameAdapter = new FrameAdapter(getContext(), videoPath, frameTimes, itemWidthPx);
            recyclerView.setAdapter(frameAdapter);
        });
        invalidate();
    }

    // 时长范围改变监听
    public interface OnRangeChangeListener { void onRangeChanged(float start, float end); }
    public void setOnRangeChangeListener(OnRangeChangeListener listener) { this.rangeChangeListener = listener; }

    // 进度变更监听
    public interface OnProgressChangeListener { void onProgressChanged(float progress); }
    public void setOnProgressChangeListener(OnProgressChangeListener listener) { this.progressChangeListener = listener; }

    public void setProgress(float progress) {
        // Progress is pinned inside the selected range: with a 2–5 s range, 7 becomes 5 and 1
        // becomes 2. The progress listener is not called here.
        currentProgress = Math.max(rangeStart, Math.min(progress, rangeEnd));
        invalidate();
    }

    // 获取当前选择区起止时间
    public float[] getSelectedRange() {
        // A new array on each call; index 0 is the start and index 1 the end, in seconds.
        return new float[]{rangeStart, rangeEnd};
    }

    // Drawn after the frame strip, so the handles, borders and progress line stay on top of it.
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float leftX = timeToPx(rangeStart);
        float rightX = timeToPx(rangeEnd);
        // Range edges are clamped to the view's bounds, so borders and handles are never placed
        // outside it.
        leftX = Math.max(0, Math.min(leftX, w));
        rightX = Math.max(0, Math.min(rightX, w));

        // Top/Bottom borders (同厚度)
        borderPaint.setStrokeWidth(borderWidth);
        canvas.drawLine(leftX, 0, rightX, 0, borderPaint);
        canvas.drawLine(leftX, h, rightX, h, borderPaint);

        // Left/Right borders (超粗)
        borderPaint.setStrokeWidth(thickBorderWidth);
        canvas.drawLine(leftX, 0, leftX, h, borderPaint);
        canvas.drawLine(rightX, 0, rightX, h, borderPaint);
        // 恢复（下次用）
        borderPaint.setStrokeWidth(borderWidth);

        // 拖动条（手柄）
        canvas.drawRoundRect(Math.max(0, leftX-handleWidth/2), 0, Math.min(w, leftX+handleWidth/2), h, 12, 12, handlePaint);
        canvas.drawRoundRect(Math.max(0, rightX-handleWidth/2), 0, Math.min(w, rightX+handleWidth/2), h, 12, 12, handlePaint);

        // 进度线
        float progressX = timeToPx(currentProgress);
        // Clamped to the drawn handle positions, so the line stays inside the selection even when
        // currentProgress lies outside it.
        progressX = Math.max(leftX, Math.min(progressX, rightX));
        canvas.drawLine(progressX, 0, progressX, h, progressPaint);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A press on a handle is taken from the frame strip, so the handle can be dragged.
        float handleHitWidth = handleWidth * 1.2f;
        // The hit zone is 1.2 times handleWidth, so with the default 36 a press counts within 21.6
        // px either side of a handle's centre.
        return event.getAction() == MotionEvent.ACTION_DOWN
                && (isInHandle(event.getX(), timeToPx(rangeStart), handleHitWidth)
                || isInHandle(event.getX(), timeToPx(rangeEnd), handleHitWidth));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float handleHitWidth = handleWidth * 1.2f;
                // The start handle is checked first, so where both hit zones overlap the start
                // handle is the one dragged.
                if (isInHandle(x, timeToPx(rangeStart), handleHitWidth)) {
                    draggingLeft = true;
                    lastX = x;
                } else if (isInHandle(x, timeToPx(rangeEnd), handleHitWidth)) {
                    draggingRight = true;
                    lastX = x;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // dx is the pixel distance since the last applied move; pxToTime turns it into
                // seconds.
                float dx = x - lastX;
                if (draggingLeft) {
                    // Start stays between 0 and rangeEnd - minDuration: at 1080 px and 10 s, with
                    // rangeEnd 5, a 54 px drag right from 3.8 s gives 4.3, which is cut to 4.0.
                    float newStart = Math.max(0, Math.min(rangeStart + pxToTime(dx), rangeEnd - minDuration));
                    if (newStart != rangeStart) {
                        rangeStart = newStart;
                        // lastX advances only when the value changes, so while a handle rests at a
                        // limit the finger's offset keeps counting from the last point that moved
                        // it.
                        lastX = x;
                        if (rangeChangeListener != null) rangeChangeListener.onRangeChanged(newStart, rangeEnd);
                        invalidate();
                    }
                    return true;
                }
                if (draggingRight) {
                    // End stays between rangeStart + minDuration and videoDuration, mirroring the
                    // start handle's limits.
                    float newEnd = Math.min(videoDuration, Math.max(rangeEnd + pxToTime(dx), rangeStart + minDuration));
                    if (newEnd != rangeEnd) {
                        rangeEnd = newEnd;
                        lastX = x;
                        if (rangeChangeListener != null) rangeChangeListener.onRangeChanged(rangeStart, newEnd);
                        invalidate();
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Both flags are cleared on lift or cancel, so the next press starts with no
                // handle selected.
                draggingLeft = false;
                draggingRight = false;
                break;
        }
        // Returning true for every event, including a down press away from the handles, keeps the
        // rest of that gesture coming to this view.
        return true;
    }

    // 判断是否触碰手柄（容错范围由调用方给定）
    private boolean isInHandle(float x, float center, float handleWidthHit) {
        // Strict comparison: a touch exactly half the hit width from the centre misses.
        return Math.abs(x - center) < handleWidthHit / 2f;
    }
    private boolean isInHandle(float x, float center) {
        return isInHandle(x, center, handleWidth);
    }

    // 时间与像素换算

    private float timeToPx(float time) {
        int w = getWidth();
        // Linear map of the whole duration onto the whole width: at 1080 px and 10 s, 2.5 s lands
        // at 270 px.
        return w * time / videoDuration;
    }
    private float pxToTime(float px) {
        int w = getWidth();
        // Inverse of timeToPx: at the same sizes, 54 px is 0.5 s.
        return videoDuration * px / w;
    }
}
