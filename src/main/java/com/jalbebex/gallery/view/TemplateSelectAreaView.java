/*
 * Draws the same masked selection box over a frame strip, here with a rounded border, extra
 * straight side lines and a bold label. The label shows a duration set from outside rather than
 * one worked out from the box width. setParams and setFixedSelectionArea supply the frame geometry
 * and the pixel box that getTimeRange turns into seconds. setFixedDuration changes only the text,
 * so the label and the returned range can show different lengths.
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

public class TemplateSelectAreaView extends View {
    private Paint borderPaint, maskPaint, textPaint;
    private int totalFrames = 10;
    private int selectionFrameCount = 5;
    private int itemWidthPx = 0;

    // 可根据你的喜好调整
    private int borderColor = Color.WHITE;
    private int maskColor = Color.parseColor("#80000000");
    private float textSize = 32f;
    private float videoDuration = 0f;
    /**
     * The default 3.4 is drawn as 3.4s; only setFixedDuration changes it.
     */
    private float fixedDuration = 3.4f;   // 模板指定的显示时长

    // 固定选框的左边起点与宽度（像素）
    private int selectionStartX = 0;
    private int selectionWidth = 0;

    public TemplateSelectAreaView(Context context) { super(context); init(); }
    public TemplateSelectAreaView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
    public TemplateSelectAreaView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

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
        textPaint.setFakeBoldText(true);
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
        this.selectionStartX = startX;
        this.selectionWidth = width;
        invalidate();
    }

    // 开放接口：返回当前选框的时间区间，基于 videoDuration 计算
    public float[] getTimeRange() {
        // Seconds per frame times frames covered: 180 px frames with 5 frames over 10 s give 2 s
        // each, so startX 90 is half a frame, 1 s.
        float startTime = selectionStartX / (float) itemWidthPx * (videoDuration / totalFrames);
        // With width 360 the end is at 450 px, 2.5 frames, so 5 s; fixedDuration plays no part
        // here.
        float endTime = (selectionStartX + selectionWidth) / (float) itemWidthPx * (videoDuration / totalFrames);
        return new float[]{startTime, endTime};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        float selLeft = selectionStartX;
        float selRight = selectionStartX + selectionWidth;
        // 灰色遮罩
        canvas.drawRect(0, 0, selLeft, height, maskPaint);
        canvas.drawRect(selRight, 0, getWidth(), height, maskPaint);
        // 圆角边框
        canvas.drawRoundRect(new RectF(selLeft, 0, selRight, height), 6, 6, borderPaint);
        // 左右边线
        Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG);
        cut.setColor(Color.WHITE);
        cut.setStrokeWidth(4f);
        canvas.drawLine(selLeft, 0, selLeft, height, cut);
        canvas.drawLine(selRight, 0, selRight, height, cut);
        // 时长提示
        String durText = String.format(Locale.getDefault(), "%.1fs", fixedDuration);
        // Centred on the whole view, with the baseline 20 px above the bottom.
        canvas.drawText(durText, getWidth() / 2f, height - 20, textPaint);
    }
    // 设置提示文本的显示时长
    public void setFixedDuration(float duration) {
        // Only the label changes; the box and getTimeRange are unaffected.
        this.fixedDuration = duration;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Since no event is consumed, touches go on to the views beneath this overlay.
        return false;
    }

}
