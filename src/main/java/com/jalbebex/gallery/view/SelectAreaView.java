/*
 * Draws a fixed selection box over a frame strip and takes no touches: a dark mask outside the
 * box, a white border around it and its length in seconds as a label. setFixedSelectionArea places
 * the box in pixels. setParams supplies the frame width, frame count and duration that
 * getTimeRange and onDraw use to turn those pixels into seconds, so both calls are needed before
 * the times mean anything.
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

public class SelectAreaView extends View {
    private Paint borderPaint, maskPaint, textPaint;
    private int totalFrames = 10;
    private int selectionFrameCount = 5;
    private int itemWidthPx = 0;

    // 可根据你的喜好调整
    private int borderColor = Color.WHITE;
    /**
     * Black at about half opacity (alpha 0x80).
     */
    private int maskColor = Color.parseColor("#80000000");
    private float textSize = 32f;
    private float videoDuration = 0f;

    // 固定选框的左边起点与宽度（像素）
    private int selectionStartX = 0;
    private int selectionWidth = 0;

    public SelectAreaView(Context context) { super(context); init(); }
    public SelectAreaView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public SelectAreaView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

    private void init() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(maskColor);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(4f, 0, 2, Color.BLACK);
    }

    // 外部调用，设置布局等参数
    public void setParams(int totalFrames, int itemWidthPx, float videoDuration, int selectionFrameCount) {
        this.totalFrames = totalFrames;
        this.itemWidthPx = itemWidthPx;
        this.videoDuration = videoDuration;
        this.selectionFrameCount = selectionFrameCount;
        // 以selectionStartX/Width已外部赋值为准，不做自动居中移动
        invalidate();
    }

    // 由外部调用，手动设置选择区的左界起点/宽度（比如总在左侧）
    public void setFixedSelectionArea(int startX, int width) {
        // Pixels from the view's left edge; neither value is clamped to the view.
        this.selectionStartX = startX;
        this.selectionWidth = width;
        invalidate();
    }

    // 开放接口：返回当前选框的时间区间
    public float[] getTimeRange() {
        // Pixels become frames by dividing by itemWidthPx, then seconds by multiplying by seconds
        // per frame: with 180 px frames, 6 frames and 12 s, startX 360 is 2 frames, so 4 s.
        float startTime = selectionStartX / (float) itemWidthPx * (videoDuration / totalFrames);
        // The end adds the width first: 360 + 540 = 900 px is 5 frames, so 10 s.
        float endTime = (selectionStartX + selectionWidth) / (float) itemWidthPx * (videoDuration / totalFrames);
        return new float[]{startTime, endTime};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        float selLeft = selectionStartX;
        float selRight = selectionStartX + selectionWidth;
        // 遮罩
        canvas.drawRect(0, 0, selLeft, height, maskPaint);
        canvas.drawRect(selRight, 0, getWidth(), height, maskPaint);
        // 边框
        canvas.drawRect(new RectF(selLeft, 0, selRight, height), borderPaint);
        // 文字
        float duration = selectionWidth / (float)itemWidthPx * (videoDuration / totalFrames);
        // The label is centred on the whole view, not on the box, with its baseline 10 px above
        // the bottom.
        canvas.drawText(String.format(Locale.getDefault(), "%.1f秒", duration), getWidth() / 2, height - 10, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Since no event is consumed, presses pass on to the views beneath this overlay.
        return false; // 不响应任何触摸
    }
}
