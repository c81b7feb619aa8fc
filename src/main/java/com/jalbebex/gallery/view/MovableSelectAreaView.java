/*
 * Draws a draggable selection window over a strip of video frame thumbnails. It dims the area
 * outside the window, outlines and edges it, marks playback progress inside it, and centres a
 * duration label near the bottom. setParams supplies the frame count, item width and video
 * duration, and setMovableSelectionArea supplies the window's start and width. Dragging only moves
 * the start, clamped so the window stays inside the view. Each real move is reported to the
 * listener as start and end times from getTimeRange, which converts pixels to frames with the item
 * width and frames to time with the per-frame duration.
 */
package com.jalbebex.gallery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * 可移动的选择区域视图
 * 显示与视频帧列表对齐的可拖动白色选择框
 */
public class MovableSelectAreaView extends View {
    
    /**
     * Divisor for the per-frame duration; with float arithmetic a zero gives an infinite or NaN
     * time rather than an exception.
     */
    private int totalFrames = 10; // 视频的总帧数
    private int selectionFrameCount = 5; // 选择的帧数
    /**
     * Until setParams supplies a width, getTimeRange divides by 0 and returns infinite or NaN
     * times.
     */
    private int itemWidthPx = 0; // 帧项宽度(像素)
    /**
     * Returned times are in the same unit as this value; the listener's parameter names call them
     * seconds.
     */
    private float videoDuration = 0f; // 视频时长
    /**
     * Only used for the label, so the text does not follow the window width or the times reported.
     */
    private float fixedDuration = 3.4f; // 固定显示的时长
    
    // 选择区域
    private int selectionStartX = 0; // 选择框的起始X位置
    /**
     * Only setMovableSelectionArea changes the width; dragging moves the start and keeps the
     * width.
     */
    private int selectionWidth = 0; // 选择框的宽度
    
    // 样式设置
    private int borderColor = Color.WHITE; // 选择框的边框颜色
    private int maskColor = Color.parseColor("#80000000"); // 蒙版颜色
    private int progressColor = Color.parseColor("#FF0043"); // 当前进度颜色
    /**
     * Passed directly to Paint.setTextSize, so this is in pixels.
     */
    private float textSize = 32; // 时长文字大小
    
    // 拖拽相关
    private boolean isDragging = false;
    /**
     * Set only on ACTION_DOWN, so each move computes total displacement since the down, not the
     * step since the previous move.
     */
    private float lastTouchX = 0;
    /**
     * Start position captured at the down; each move is applied as an offset from it.
     */
    private int initialSelectionStartX = 0;
    
    // 进度显示相关
    private float currentProgress = 0f; // 当前进度 0-1
    
    // 回调接口
    private OnSelectionChangeListener selectionChangeListener;
    
    public interface OnSelectionChangeListener {
        void onSelectionChanged(float startTimeSeconds, float endTimeSeconds);
    }
    
    private Paint borderPaint;
    private Paint maskPaint;
    private Paint textPaint;
    private Paint progressPaint; // 进度线绘制器
    /**
     * Every constructor calls init so the paints exist before the first draw.
     */
    public MovableSelectAreaView(Context context) {
        super(context);
        init();
    }
    
    public MovableSelectAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public MovableSelectAreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Colours are copied from the fields into the paints here, once, at construction.
     */
    private void init() {
        // 初始化边框绘制器
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        
        // 初始化蒙版绘制器
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(maskColor);
        
        // 初始化文字绘制器
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        // The shadow keeps the white label readable over light thumbnails.
        textPaint.setShadowLayer(4, 0, 2, Color.BLACK);  // 设置文字的阴影，使文字清晰
        textPaint.setFakeBoldText(true);
        
        // 初始化进度线绘制器
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(progressColor);
        progressPaint.setStrokeWidth(2);
    }
    
    /**
     * 设置参数
     * @param totalFrames 视频总帧数
     * @param itemWidthPx 帧项宽度
     * @param videoDuration 视频时长
     * @param selectionFrameCount 选择的帧数
     */
    public void setParams(int totalFrames, int itemWidthPx, float videoDuration, int selectionFrameCount) {
        // Only the geometry is stored; the window position is not recomputed, and no listener call
        // is made.
        this.totalFrames = totalFrames;
        this.itemWidthPx = itemWidthPx;
        this.videoDuration = videoDuration;
        this.selectionFrameCount = selectionFrameCount;
        
        invalidate();
    }
    
    /**
     * 设置移动选区的位置
     * @param startX 选择框的起始X位置
     * @param selectionWidth 选择框的宽度
     */
    public void setMovableSelectionArea(int startX, int selectionWidth) {
        // Values are stored without clamping; bounds are enforced only while dragging.
        this.selectionStartX = startX;
        this.selectionWidth = selectionWidth;
        invalidate();
    }
    
    /**
     * 设置当前进度
     * @param progress 进度值 0-1
     */
    public void setCurrentProgress(float progress) {
        // Clamped to 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0. At exactly 0 onDraw draws no
        // progress line; otherwise the line sits at start plus width times progress.
        this.currentProgress = Math.max(0, Math.min(1, progress));
        invalidate();
    }
    
    /**
     * 设置选择变化监听器
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.selectionChangeListener = listener;
    }

    /**
     * 获取选择的时间范围
     */
    public float[] getTimeRange() {
        // 计算每帧的时长
        float frameDuration = videoDuration / totalFrames;
        
        // 计算开始和结束时间
        float startTime = (float) selectionStartX / itemWidthPx * frameDuration;
        // Example: duration 10 over 10 frames gives 1 per frame; with item width 100, start 150
        // and width 340 the range is 1.5 to 4.9.
        float endTime = (float) (selectionStartX + selectionWidth) / itemWidthPx * frameDuration;
        
        return new float[]{startTime, endTime};
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Masks, border and edge lines all span the full view height.
        int h = getHeight();
        
        // 绘制左侧蒙版
        canvas.drawRect(0, 0, selectionStartX, h, maskPaint);
        
        // 绘制右侧蒙版
        int rightStart = selectionStartX + selectionWidth;
        // The right mask runs from the window end to the view's right edge.
        canvas.drawRect(rightStart, 0, getWidth(), h, maskPaint);
        
        // 绘制选择框的边框
        RectF selectionRectF = new RectF(
            selectionStartX, 
            0,
            selectionStartX + selectionWidth,
            h
        );
        // The 4 px stroke is centred on the rectangle edges, so half of it lies outside the
        // window.
        canvas.drawRoundRect(selectionRectF, 6, 6, borderPaint);
        
        // 绘制左侧竖线
        Paint leftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A fresh Paint is made on every draw for the two edge lines.
        leftPaint.setColor(Color.WHITE);
        leftPaint.setStrokeWidth(4);
        canvas.drawLine(selectionStartX, 0, selectionStartX, h, leftPaint);
        
        // 绘制右侧竖线
        canvas.drawLine(selectionStartX + selectionWidth, 0, selectionStartX + selectionWidth, h, leftPaint);
        
        // 绘制当前进度
        if (currentProgress > 0) {
            // 计算进度线位置
            float progressX = selectionStartX + selectionWidth * currentProgress;
            
            // 绘制进度指示线
            canvas.drawLine(progressX, 0, progressX, h, progressPaint);
        }
        
        // 绘制时长文字(居中显示在下方)
        // 显示固定时长，不使用计算出来的时长
        String durationText = String.format(Locale.getDefault(), "%.1fs", fixedDuration);
        // The label is centred across the whole view, not across the selection window.
        float textX = getWidth() / 2f;
        // Baseline sits 20 px above the bottom edge.
        float textY = h - 20;  // 距离底部20px
        canvas.drawText(durationText, textX, textY, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        
        switch (event.getAction()) {
            // A down inside the window, edges included, starts a drag; a down outside it falls
            // through to the superclass.
            case MotionEvent.ACTION_DOWN:
                // 判断触摸的是否是选择框
                if (touchX >= selectionStartX && touchX <= selectionStartX + selectionWidth) {
                    isDragging = true;
                    lastTouchX = touchX;
                    initialSelectionStartX = selectionStartX;
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // 移动选择框
                    float deltaX = touchX - lastTouchX;
                    // The int cast truncates the fractional offset toward zero.
                    int newStartX = initialSelectionStartX + (int)deltaX;
                    
                    // 边界检查
                    newStartX = Math.max(0, Math.min(getWidth() - selectionWidth, newStartX));
                    
                    // The clamp limits the start to 0 through view width minus window width.
                    // Example: view 1000 and window 340 give a maximum of 660, so a drag to 700
                    // stops at 660. The listener fires only when the position actually changes.
                    if (newStartX != selectionStartX) {
                        selectionStartX = newStartX;
                        invalidate();
                        
                        // 回调监听器
                        if (selectionChangeListener != null) {
                            // Times are computed after the new start is stored, so they describe
                            // the moved window.
                            float[] timeRange = getTimeRange();
                            selectionChangeListener.onSelectionChanged(timeRange[0], timeRange[1]);
                        }
                    }
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Ends the drag; the event still goes to the superclass below.
                isDragging = false;
                break;
        }
        
        // Reached for touches that did not start or continue a drag.
        return super.onTouchEvent(event);
    }
    
    /**
     * 设置固定时长
     */
    public void setFixedDuration(float seconds) {
        // Changes only the label; the selection and reported times are unaffected.
        this.fixedDuration = seconds;
        invalidate();
    }
}
