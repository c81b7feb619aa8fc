/*
 * Draws a draggable thumb at the right edge of a gallery grid and turns drags into list positions.
 * setGroupedData groups date headers and media items into month sections, each with a position
 * range and a 0–1 band of the track. Once attachToRecyclerView is called, list scrolling moves the
 * thumb, fades it in and schedules an auto-hide. A drag maps touch Y to a fraction, picks the
 * section whose band holds it and reports a position through OnScrollListener rather than
 * scrolling the list. A month bubble, added to the parent container, shows the month of the
 * visible item nearest to it.
 */
package com.jalbebex.gallery.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.DateGroupItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册快速滚动条
 * 
 * 1. 按月份分段，拖动时定位到对应月份
 * 2. 拖动时在滚动按钮旁显示月份气泡
 * 3. 自动隐藏/显示机制
 */
public class FastScrollView extends View {

    // 滚动条尺寸配置
    private static final int SCROLL_BAR_WIDTH_DP = 4;        // 滚动条宽度
    private static final int SCROLL_THUMB_WIDTH_DP = 48;    // 滚动按钮宽度
    private static final int SCROLL_THUMB_HEIGHT_DP = 48;   // 滚动按钮高度
    /**
     * The same margin also offsets the touch zone and the month bubble, so changing it moves all
     * three together.
     */
    private static final int SCROLL_BAR_MARGIN_DP = 0;       // 滚动条右边距（贴右边）
    
    // 颜色配置 - 简洁半透明滚动条
    private static final int SCROLL_BAR_COLOR = 0x4DFFFFFF;  // 滚动条 - 30%白色半透明
    private static final int SCROLL_THUMB_COLOR = 0xFFFFFFFF; // 滚动按钮 - 纯白色
    
    /**
     * The thumb never goes above this strip, touch-downs inside it are passed on, and drag
     * fractions are measured from its bottom edge.
     */
    private static final int CATEGORY_TAB_HEIGHT_DP = 54; // 分类标签栏高度（dp）

    
    // 动画配置
    private static final int FADE_DURATION = 300;
    /**
     * Milliseconds after the last list scroll or drag release before the fade-out starts; each new
     * scroll restarts the count.
     */
    private static final int AUTO_HIDE_DELAY = 1500;    // 自动隐藏延迟
    
    // 动画和状态
    private float currentAlpha = 0f;

    /**
     * Set from a touch-down on the track until up or cancel; while set, list scroll events leave
     * the thumb alone and the auto-hide does nothing.
     */
    private boolean isDragging = false;
    /**
     * Stops a second fade-in from starting while the bar is already shown.
     */
    private boolean isVisible = false;
    private ValueAnimator hideAnimator; // the fade-out in progress, if any
    /**
     * setEnabled and isEnabled are overridden to use this field instead of View's own enabled
     * state; when false, showScrollBar returns without showing anything.
     */
    private boolean enabled = true;
    
    // 滚动条属性
    private RectF scrollBarRect;
    private RectF scrollThumbRect;
    private RectF scrollThumbDrawableRect; // 用于图片位置的变量
    private Paint scrollBarPaint;
    private Paint scrollThumbPaint;
    /**
     * Stays null if loading fails, and onDraw then draws a rounded rectangle instead.
     */
    private Drawable scrollThumbDrawable; // 用于快速滚动的图片
    private float scrollBarWidth;
    private float scrollThumbWidth;
    private float scrollThumbHeight;
    private float scrollBarMargin;
    private float categoryTabHeight; // 分类标签栏高度
    
    // 数据源
    private List<DateGroupItem> groupedData = new ArrayList<>();
    /**
     * Rebuilt from groupedData by calculateMonthSections; sections are in position order and
     * neighbouring bands share their boundary value.
     */
    private List<MonthSection> monthSections = new ArrayList<>();
    /**
     * When positive, replaces groupedData.size() as the divisor for the thumb fraction during list
     * scrolling; -1 means unset.
     */
    private int estimatedTotalCount = -1; // 预估总数
    
    // 相关组件
    private RecyclerView recyclerView;
    /**
     * Host the month bubble is added to; without it no bubble is ever created.
     */
    private FrameLayout parentContainer;
    private TextView monthBubble;
    private OnScrollListener onScrollListener;
    
    // 自动隐藏
    private Handler autoHideHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one instance so scheduleAutoHide can remove a pending post before adding a new one.
     */
    private Runnable autoHideRunnable = this::hideScrollBar;
    
    /**
     * Receives the position chosen by a drag, on every touch-down and move whose fraction falls in
     * a section.
     */
    public interface OnScrollListener {
        void onScrollToPosition(int position);
    }
    
    /**
     * 月份分段信息
     */
    private static class MonthSection {
        String monthText;      // 月份文本（如"2024年03月"）
        int startPosition;     // 起始位置
        /**
         * Inclusive; the next section starts at endPosition + 1.
         */
        int endPosition;       // 结束位置
        /**
         * A fraction of the total position count: with 100 positions, a section starting at
         * position 40 gets 0.4.
         */
        float startY;          // 在滚动条中的起始Y位置(0-1)
        float endY;            // 在滚动条中的结束Y位置(0-1)
        
        MonthSection(String monthText, int startPosition, int endPosition) {
            this.monthText = monthText;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }
    }
    
    public FastScrollView(Context context) {
        this(context, null);
    }
    
    public FastScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public FastScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    /**
     * Converts the dp constants to pixels once with the screen density, so every size below is in
     * pixels; at density 3 the thumb is 144 px square.
     */
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        
        // 设置尺寸
        scrollBarWidth = SCROLL_BAR_WIDTH_DP * density;
        scrollThumbWidth = SCROLL_THUMB_WIDTH_DP * density;
        scrollThumbHeight = SCROLL_THUMB_HEIGHT_DP * density;
        scrollBarMargin = SCROLL_BAR_MARGIN_DP * density;
        categoryTabHeight = CATEGORY_TAB_HEIGHT_DP * density;
        

        
        // 初始化画笔
        scrollBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollBarPaint.setColor(SCROLL_BAR_COLOR);
        scrollBarPaint.setStyle(Paint.Style.FILL);
        
        scrollThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        scrollThumbPaint.setColor(SCROLL_THUMB_COLOR);
        scrollThumbPaint.setStyle(Paint.Style.FILL);
        

        
        // 初始化矩形
        scrollBarRect = new RectF();
        scrollThumbRect = new RectF();
        scrollThumbDrawableRect = new RectF(); // 初始化图片位置变量
        
        // 加载滚动按钮图片
        try {
            // A missing resource throws, which the catch only logs, leaving scrollThumbDrawable
            // null.
            scrollThumbDrawable = getContext().getResources().getDrawable(R.drawable.scroll_bar);
            if (scrollThumbDrawable != null) {
                // 设置图片尺寸为配置的宽度和高度
                scrollThumbDrawable.setBounds(0, 0, (int)scrollThumbWidth, (int)scrollThumbHeight);
                Log.d("FastScrollView", "成功加载滚动按钮图片，尺寸: " + scrollThumbWidth + "x" + scrollThumbHeight);
            } else {
                Log.w("FastScrollView", "滚动按钮图片加载失败，将使用默认绘制");
            }
        } catch (Exception e) {
            Log.e("FastScrollView", "加载滚动按钮图片异常", e);
        }
        
        // Stays GONE until a list scroll calls showScrollBar.
        setVisibility(GONE); // 初始隐藏
    }
    
    /**
     * 关联到RecyclerView和其父容器
     */
    public void attachToRecyclerView(RecyclerView recyclerView, FrameLayout parentContainer) {
        // The bubble cannot appear before this is called, since showMonthBubble needs the
        // container stored here.
        this.recyclerView = recyclerView;
        this.parentContainer = parentContainer;
        
        // 监听RecyclerView滚动
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // During a drag the thumb follows the finger, so scroll events caused by the
                // reported position must not pull it back to the first visible item. With a
                // non-grid layout manager the bar is still shown but the thumb does not move.
                if (!isDragging) {
                    updateScrollThumbPosition();
                    showScrollBar();
                    scheduleAutoHide();
                }
            }
        });
    }
    
    /**
     * 设置分组数据并计算月份分段
     */
    public void setGroupedData(List<DateGroupItem> groupedData) {
        // Null becomes an empty list, which leaves no sections; sections are only recomputed here,
        // so later changes to the list are not reflected until this is called again.
        this.groupedData = groupedData != null ? groupedData : new ArrayList<>();
        calculateMonthSections();
    }
    
    /**
     * 设置预估总数，用于快速滚动时的精确计算
     * @param estimatedCount 预估的总数
     */
    public void setEstimatedTotalCount(int estimatedCount) {
        // Does not rebuild sections; it only changes the divisor used by
        // updateScrollThumbPosition. Zero or negative falls back to groupedData.size().
        this.estimatedTotalCount = estimatedCount;
        Log.d("FastScrollView", "设置预估总数: " + estimatedCount);
    }
    
    /**
     * 计算月份分段信息（日期头和媒体项都计入位置）
     */
    private void calculateMonthSections() {
        // Each header and each media item takes one position; items that are neither are skipped
        // and advance nothing.
        monthSections.clear();
        
        if (groupedData.isEmpty()) {
            return;
        }
        
        String currentMonth = null;
        int sectionStart = 0;
        int totalItems = 0;
        
        for (int i = 0; i < groupedData.size(); i++) {
            DateGroupItem item = groupedData.get(i);
            
            if (item.isDateHeader()) {
                String monthText = extractMonthFromDateHeader(item.getDateHeader());
                // A header whose month cannot be parsed, or that repeats the current month, only
                // counts as a position in the current section, so two day headers of one month
                // share one section.
                if (monthText != null && !monthText.equals(currentMonth)) {
                    // 结束上一个月份段
                    if (currentMonth != null) {
                        // The previous section ends just before this header, keeping ranges
                        // contiguous: a header at position 37 closes the earlier section at 36.
                        MonthSection section = new MonthSection(currentMonth, sectionStart, totalItems - 1);
                        monthSections.add(section);
                    }
                    
                    // 开始新的月份段
                    currentMonth = monthText;
                    // Positions counted before the first parsable header fall in no section,
                    // because the first section starts at that header's position.
                    sectionStart = totalItems;
                }
                totalItems++;
            } else if (item.isMediaItem()) {
                totalItems++;
            }
        }
        
        // 添加最后一个月份段
        if (currentMonth != null) {
            // Closes the final section at the last counted position; if no header parsed, there
            // are no sections and drags report nothing.
            MonthSection lastSection = new MonthSection(currentMonth, sectionStart, totalItems - 1);
            monthSections.add(lastSection);
        }
        
        // 计算每个月份段在滚动条中的位置
        if (totalItems > 0) {
            for (int i = 0; i < monthSections.size(); i++) {
                MonthSection section = monthSections.get(i);
                // With 200 positions and sections starting at 0, 50 and 120, the bands are 0–0.25,
                // 0.25–0.6 and 0.6–1.
                section.startY = (float) section.startPosition / totalItems;
                if (i < monthSections.size() - 1) {
                    MonthSection nextSection = monthSections.get(i + 1);
                    section.endY = (float) nextSection.startPosition / totalItems;
                } else {
                    section.endY = 1.0f; // 最后一个月份段延伸到底部
                }
            }
        }
        

        Log.d("FastScrollView", "计算月份分段: " + monthSections.size() + " 个月份, 总项数: " + totalItems);
        for (int i = 0; i < monthSections.size(); i++) {
            MonthSection section = monthSections.get(i);
            Log.d("FastScrollView", "  Section[" + i + "]: " + section.monthText + 
                ", 位置=[" + section.startPosition + "-" + section.endPosition + "]" +
                ", Y=[" + String.format("%.3f", section.startY) + "-" + String.format("%.3f", section.endY) + "]");
        }
    }
    
    /**
     * 从日期头部文本中提取年月信息
     */
    private String extractMonthFromDateHeader(String dateHeader) {
        // Takes everything up to the last 月 that comes before the last 日; text with no 日, or with
        // 日 or that 月 at index 0, gives null.
        if (dateHeader == null || dateHeader.isEmpty()) {
            return null;
        }
        
        // 期望格式: "2024年03月15日" -> "2024年03月"
        try {
            int yearMonthEnd = dateHeader.lastIndexOf("日");
            if (yearMonthEnd > 0) {
                int monthEnd = dateHeader.lastIndexOf("月", yearMonthEnd - 1);
                if (monthEnd > 0) {
                    return dateHeader.substring(0, monthEnd + 1);
                }
            }
        } catch (Exception e) {
            Log.e("FastScrollView", "提取月份失败: " + dateHeader, e);
        }
        
        return null;
    }
    
    /**
     * 更新滚动条按钮位置
     */
    private void updateScrollThumbPosition() {
        // getHeight() is 0 before the first layout, and without data there is nothing to place.
        if (recyclerView == null || getHeight() == 0 || groupedData.isEmpty()) {
            return;
        }
        
        // 获取当前可见位置
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        // Returns RecyclerView.NO_POSITION (-1) when nothing is shown, which the check below
        // skips.
        int firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
        if (firstVisiblePosition < 0) {
            return;
        }
        
        // 计算位置百分比
        float scrollPercent;
        // First visible position 250 of an estimated 1000 gives 0.25; the clamp below keeps a
        // stale, smaller estimate from putting the thumb past the bottom.
        if (estimatedTotalCount > 0) {
            // 使用预估总数进行精确计算
            scrollPercent = (float) firstVisiblePosition / estimatedTotalCount;
        } else {
            // 使用groupedData的大小
            scrollPercent = (float) firstVisiblePosition / groupedData.size();
        }
        scrollPercent = Math.max(0, Math.min(1, scrollPercent));
        
        updateThumbPosition(scrollPercent);
    }
    
    /**
     * 更新滚动按钮在屏幕上的位置
     */
    private void updateThumbPosition(float percent) {
        // The thumb's top runs from the strip's bottom to one thumb height above the view's
        // bottom, keeping the whole thumb inside. With height 2000 px, strip 162 px and thumb 144
        // px, percent 0.5 puts the top at 162 + 847 = 1009.
        float availableHeight = getHeight() - categoryTabHeight - scrollThumbHeight;
        float thumbY = categoryTabHeight + (availableHeight * percent);
        
        float thumbLeft = getWidth() - scrollBarMargin - scrollThumbWidth;
        float thumbRight = getWidth() - scrollBarMargin;
        
        // 更新主要的矩形（用于传统绘制）
        scrollThumbRect.set(thumbLeft, thumbY, thumbRight, thumbY + scrollThumbHeight);
        
        // 更新用于图片的矩形（直接使用相同区域）
        scrollThumbDrawableRect.set(thumbLeft, thumbY, thumbRight, thumbY + scrollThumbHeight);
        
        // onDraw reads the rectangles just set, so a redraw is requested for each move.
        invalidate();
    }
    
    /**
     * 显示滚动条
     */
    private void showScrollBar() {
        // A fade-out still running is cancelled; its end hides the bar, and the show below brings
        // it back.
        if (hideAnimator != null && hideAnimator.isRunning()) {
            hideAnimator.cancel();
        }
        // A disabled bar is never shown, and one already visible is not faded in again.
        if (!enabled || isVisible) {
            return;
        }
        
        isVisible = true;
        setVisibility(VISIBLE);
        
        // Starts from currentAlpha, so a bar whose fade-out was cancelled above rises from its
        // partial opacity instead of jumping to zero first.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(currentAlpha, 1.0f);
        alphaAnimator.setDuration(FADE_DURATION);
        alphaAnimator.addUpdateListener(animation -> {
            currentAlpha = (float) animation.getAnimatedValue();
            invalidate();
        });
        
        alphaAnimator.start();
    }
    
    /**
     * 隐藏滚动条
     */
    private void hideScrollBar() {
        // While dragging the bar stays shown; the timer posted on release hides it later.
        if (!isVisible || isDragging) {
            return;
        }
        
        // Fades from the current opacity to zero over FADE_DURATION.
        ValueAnimator alphaAnimator = ValueAnimator.ofFloat(currentAlpha, 0.0f);
        alphaAnimator.setDuration(FADE_DURATION);
        alphaAnimator.addUpdateListener(animation -> {
            currentAlpha = (float) animation.getAnimatedValue();
            invalidate();
        });
        // Visibility only flips at the end of the fade, so isVisible stays true while it fades
        // out. A show call in that window cancels the fade-out first.
        hideAnimator = alphaAnimator;
        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isVisible = false;
                setVisibility(GONE);
            }
        });
        
        alphaAnimator.start();
    }
    
    /**
     * 安排自动隐藏
     */
    private void scheduleAutoHide() {
        // Removing first means only the latest timer counts, so steady scrolling keeps pushing the
        // hide back by AUTO_HIDE_DELAY.
        autoHideHandler.removeCallbacks(autoHideRunnable);
        autoHideHandler.postDelayed(autoHideRunnable, AUTO_HIDE_DELAY);
    }
    
    /**
     * 取消自动隐藏
     */
    private void cancelAutoHide() {
        // Used on touch-down so a pending hide cannot fade the bar during a drag.
        autoHideHandler.removeCallbacks(autoHideRunnable);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Nothing is drawn at zero opacity, which covers the state before the first fade-in and
        // after a finished fade-out.
        if (currentAlpha <= 0) {
            return;
        }
        
        // 绘制滚动按钮
        if (scrollThumbDrawable != null) {
            // 使用图片绘制
            canvas.save();

            // 设置图片透明度以匹配滚动条状态
            int alpha = (int) (currentAlpha * 255);
            // Maps opacity 0–1 to Drawable alpha 0–255; 0.5 gives 127.
            scrollThumbDrawable.setAlpha(alpha);

            // 设置图片绘制区域（使用统一的方形区域，保持宽高比）
            float drawableSize = Math.min(scrollThumbDrawableRect.width(), scrollThumbDrawableRect.height());
            // The image is drawn in a square the size of the shorter side, centred in the thumb
            // rectangle; with the square thumb this is the rectangle itself.
            float centerX = scrollThumbDrawableRect.centerX();
            float centerY = scrollThumbDrawableRect.centerY();

            // Bounds are reset every frame because the rectangle moves with the thumb, replacing
            // the bounds set in init.
            scrollThumbDrawable.setBounds(
                (int)(centerX - drawableSize / 2),
                (int)(centerY - drawableSize / 2),
                (int)(centerX + drawableSize / 2),
                (int)(centerY + drawableSize / 2)
            );

            // 绘制图片
            scrollThumbDrawable.draw(canvas);
            canvas.restore();
        } else {
            // 降级到原始圆角矩形绘制
            scrollThumbPaint.setAlpha((int)(currentAlpha * 255));
            // A radius of half the width rounds the short ends fully.
            float radius = scrollThumbWidth / 2;
            canvas.drawRoundRect(scrollThumbRect, radius, radius, scrollThumbPaint);
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Secondary-pointer actions don't match these cases and go to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 分类标签区域拦截
                if (event.getY() < categoryTabHeight) {
                    // Returning false on a down means this view receives none of the rest of that
                    // gesture.
                    return false; // 让外层处理
                }
                
                // 检查是否点击在滚动按钮或滚动条区域
                boolean clickedThumb = scrollThumbRect.contains(event.getX(), event.getY());
                // The touch zone is the full-height strip one thumb width wide at the right edge,
                // so a press anywhere in it below the tabs starts a drag, not only a press on the
                // thumb.
                boolean clickedScrollArea = event.getX() > getWidth() - scrollBarMargin - scrollThumbWidth;
                
                if (clickedThumb || clickedScrollArea) {
                    // Set before handleTouch so scroll events caused by the reported position
                    // don't reposition the thumb.
                    isDragging = true;
                    cancelAutoHide();
                    showScrollBar();
                    // The first drag creates the bubble; later drags reuse it.
                    showMonthBubble(); // 显示月份气泡
                    handleTouch(event.getY());
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    handleTouch(event.getY());
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    // Clearing the flag lets list scrolls drive the thumb again; the bar fades
                    // only after AUTO_HIDE_DELAY.
                    isDragging = false;
                    scheduleAutoHide();
                    hideMonthBubble(); // 隐藏月份气泡
                    invalidate();
                    return true;
                }
                break;
        }
        
        return super.onTouchEvent(event);
    }
    
    /**
     * 处理触摸事件，实现滚动定位
     */
    private void handleTouch(float y) {
        // 排除分类标签区域
        float adjustedY = y - categoryTabHeight;
        // The fraction uses the full height below the strip, unlike updateThumbPosition, which
        // also subtracts the thumb height. A touch at 1009 px in a 2000 px view with a 162 px
        // strip gives 847 / 1838 ≈ 0.461.
        float scrollableHeight = getHeight() - categoryTabHeight;
        
        // 确保Y坐标不会小于分类标签栏高度
        if (adjustedY < 0) {
            // A drag that moves up into the strip counts as the top.
            adjustedY = 0;
        }
        
        // 直接使用调整后的Y坐标相对于可滚动高度的比例
        float scrollProgress = 0f;
        // A view no taller than the strip leaves progress at 0.
        if (scrollableHeight > 0) {
            scrollProgress = adjustedY / scrollableHeight;
        }
        
        scrollProgress = Math.max(0, Math.min(1, scrollProgress));
        

        // After this log the thumb moves, the bubble follows it, the target position is reported,
        // and the bubble text is updated in a later message, because the text is read from items
        // on screen, which only match the reported position once the list has moved.
        Log.d("FastScrollView", "👆触摸处理: touchY=" + (int)y + 
            ", 调整后=" + (int)adjustedY + 
            ", 可用高度=" + (int)scrollableHeight + 
            ", 计算进度=" + String.format("%.3f", scrollProgress));
        
        // 更新滚动按钮位置
        updateThumbPosition(scrollProgress);
        
        // 更新气泡位置到滚动按钮旁边
        updateMonthBubblePositionToThumb();
        
        // 根据进度定位到对应位置
        scrollToProgress(scrollProgress);
        
        // 在下一个消息循环中更新气泡内容
        post(() -> updateMonthBubbleByBubblePosition());
    }
    
    /**
     * 根据滚动进度滚动到对应位置，返回目标位置
     */
    private int scrollToProgress(float progress) {
        // Returns -1 without a list or when no band holds the progress, as with no sections; the
        // listener is not called then.
        if (recyclerView == null) {
            return -1;
        }
        
        // 找到对应的月份段
        MonthSection targetSection = null;
        int sectionIndex = -1;
        // The first band that holds the progress wins, so a value on a shared boundary such as
        // 0.25 goes to the earlier section.
        for (int i = 0; i < monthSections.size(); i++) {
            MonthSection section = monthSections.get(i);
            if (progress >= section.startY && progress <= section.endY) {
                targetSection = section;
                sectionIndex = i;
                break;
            }
        }
        
        if (targetSection != null) {
            // 计算在月份段内的相对位置
            float sectionProgress = 0;
            float sectionRange = targetSection.endY - targetSection.startY;
            if (sectionRange > 0) {
                // Within a band 0.25–0.6, progress 0.425 gives section progress (0.425 − 0.25) /
                // 0.35 = 0.5.
                sectionProgress = (progress - targetSection.startY) / sectionRange;
                sectionProgress = Math.max(0, Math.min(1, sectionProgress));
            }
            
            // 计算目标位置
            int sectionSize = targetSection.endPosition - targetSection.startPosition + 1;
            // With a 40-position section and section progress 0.5, the offset is 20. At progress
            // 1.0 the offset stops at the section's last position.
            int offsetInSection = Math.min(sectionSize - 1, (int) (sectionSize * sectionProgress));
            int targetPosition = targetSection.startPosition + offsetInSection;
            

            Log.d("FastScrollView", "📍滚动定位: 进度=" + String.format("%.3f", progress) +
                ", 匹配section[" + sectionIndex + "]=" + targetSection.monthText +
                ", Y范围=[" + String.format("%.3f", targetSection.startY) + "-" + String.format("%.3f", targetSection.endY) + "]" +
                ", 位置范围=[" + targetSection.startPosition + "-" + targetSection.endPosition + "]" +
                ", section内进度=" + String.format("%.2f", sectionProgress) +
                ", 目标位置=" + targetPosition);
            
            // 回调通知位置变化
            if (onScrollListener != null) {
                // Called on every down and move, even when the target position is the same as last
                // time.
                onScrollListener.onScrollToPosition(targetPosition);
            }
            
            return targetPosition;
        } else {
            Log.e("FastScrollView", "❌滚动定位失败: 进度=" + String.format("%.3f", progress) + 
                ", 未找到匹配的section, 总sections=" + monthSections.size());
            return -1;
        }
    }
    
    /**
     * 显示月份气泡提示
     */
    private void showMonthBubble() {
        // Built lazily on the first drag; without parentContainer nothing is created and every
        // later bubble step returns early.
        if (monthBubble == null && parentContainer != null) {
            // 创建月份气泡
            monthBubble = new TextView(getContext());
            monthBubble.setTextColor(0xFFFFFFFF); // 白色文字
            monthBubble.setTextSize(14);
            // Padding is in raw pixels, unlike the dp-based sizes elsewhere.
            monthBubble.setPadding(44, 16, 44, 16);
            monthBubble.setBackgroundResource(R.drawable.bg_month_bubble_clean); // 简洁版背景
            monthBubble.setVisibility(View.VISIBLE);
            
            // 设置文字样式
            monthBubble.getPaint().setFakeBoldText(true); // 粗体文字
            monthBubble.setGravity(android.view.Gravity.CENTER); // 居中对齐
            monthBubble.setShadowLayer(1, 0, 1, 0x60000000); // 文字阴影
            
            // 设置最小宽度，确保文字不会换行
            monthBubble.setMinWidth((int)(60 * getResources().getDisplayMetrics().density));
            
            // 设置布局参数
            FrameLayout.LayoutParams bubbleParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // 将气泡位置设置在滚动按钮左侧，并限制最小位置
            float bubbleTop = scrollThumbRect.centerY() - 50; // 计算气泡应该显示的位置
            // The first placement uses a fixed 50 px offset above the thumb's centre, kept below
            // the strip; updateMonthBubblePositionToThumb re-centres it once the bubble has a
            // measured height.
            bubbleTop = Math.max(categoryTabHeight, bubbleTop);
            bubbleParams.topMargin = (int)bubbleTop;
            // Puts the bubble's right edge 12 dp to the left of the thumb's left edge.
            bubbleParams.rightMargin = (int)(scrollBarMargin + scrollThumbWidth + 12 * getResources().getDisplayMetrics().density); // 滚动条右边距 + 宽度 + 间距
            bubbleParams.gravity = android.view.Gravity.TOP | android.view.Gravity.RIGHT;
            
            parentContainer.addView(monthBubble, bubbleParams);
        }
        
        if (monthBubble != null) {
            monthBubble.setVisibility(View.VISIBLE);
            // 淡入动画
            monthBubble.setAlpha(0f);
            // Alpha is reset to 0 each time, so every drag starts a fresh 150 ms fade-in.
            monthBubble.animate().alpha(1f).setDuration(150).start();
        }
    }
    
    /**
     * 隐藏月份气泡提示
     */
    private void hideMonthBubble() {
        // The bubble is only hidden, not removed, so the next drag reuses it.
        if (monthBubble != null) {
            monthBubble.animate()
                .alpha(0f)
                .setDuration(150)
                .withEndAction(() -> {
                    // Checked again because cleanup can clear the field before the fade ends.
                    if (monthBubble != null) {
                        monthBubble.setVisibility(View.GONE);
                    }
                })
                .start();
        }
    }
    
    /**
     * 更新月份气泡位置（简单调整到滚动按钮旁边）
     */
    private void updateMonthBubblePositionToThumb() {
        // Layout params exist once the bubble has been added to parentContainer; both early
        // returns leave the bubble where it is.
        if (monthBubble == null) {
            return;
        }
        
        FrameLayout.LayoutParams bubbleParams = (FrameLayout.LayoutParams) monthBubble.getLayoutParams();
        if (bubbleParams == null) {
            return;
        }
        
        // 简单地将气泡定位到滚动按钮中心，限制在有效范围内
        float bubbleTop = scrollThumbRect.centerY() - (monthBubble.getHeight() / 2f);
        bubbleTop = Math.max(categoryTabHeight, Math.min(bubbleTop, getHeight() - monthBubble.getHeight()));
        
        bubbleParams.topMargin = (int)bubbleTop;
        // Setting the params again requests a layout, which applies the changed margin.
        monthBubble.setLayoutParams(bubbleParams);
    }
    
    /**
     * 根据气泡实际位置更新显示内容
     */
    private void updateMonthBubbleByBubblePosition() {
        // The month shown comes from the list item nearest the bubble on screen, not from the drag
        // fraction, so the label matches the items beside it.
        if (monthBubble == null || recyclerView == null) {
            return;
        }
        
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof GridLayoutManager)) {
            return;
        }
        
        GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
        
        // 获取气泡的实际屏幕Y坐标
        FrameLayout.LayoutParams bubbleParams = (FrameLayout.LayoutParams) monthBubble.getLayoutParams();
        if (bubbleParams == null) {
            return;
        }
        
        // 计算气泡中心的实际Y坐标
        int[] parentLocation = new int[2];
        ((View) getParent()).getLocationOnScreen(parentLocation);
        // The top margin is relative to parentContainer while the screen offset comes from this
        // view's parent, so the two line up when that parent is the container.
        float bubbleCenterY = parentLocation[1] + bubbleParams.topMargin + (monthBubble.getHeight() / 2f);
        
        // 找到气泡中心对应的RecyclerView位置
        int firstVisiblePosition = gridLayoutManager.findFirstVisibleItemPosition();
        // Only visible items that have a view are compared, by the distance from their centre to
        // the bubble centre; the nearest wins, and on a tie the earlier position stays.
        int bottomMostPosition = gridLayoutManager.findLastVisibleItemPosition();
        
        int targetPosition = -1;
        float minDistance = Float.MAX_VALUE;
        
        for (int i = firstVisiblePosition; i <= bottomMostPosition; i++) {
            View view = gridLayoutManager.findViewByPosition(i);
            if (view != null) {
                int[] viewLocation = new int[2];
                view.getLocationOnScreen(viewLocation);
                float viewCenterY = viewLocation[1] + (view.getHeight() / 2f);
                
                float distance = Math.abs(viewCenterY - bubbleCenterY);
                if (distance < minDistance) {
                    minDistance = distance;
                    targetPosition = i;
                }
            }
        }
        
        // 更新月份文本
        if (targetPosition >= 0) {
            updateMonthBubbleByPosition(targetPosition);
        }
    }
    
    /**
     * 根据RecyclerView位置更新气泡内容
     */
    private void updateMonthBubbleByPosition(int currentPosition) {
        if (monthBubble == null || currentPosition < 0) {
            return;
        }
        
        // 找到当前位置对应的月份段
        MonthSection currentSection = null;
        int sectionIndex = -1;
        // Positions outside every section's range leave the text unchanged and only log a warning.
        for (int i = 0; i < monthSections.size(); i++) {
            MonthSection section = monthSections.get(i);
            if (currentPosition >= section.startPosition && currentPosition <= section.endPosition) {
                currentSection = section;
                sectionIndex = i;
                break;
            }
        }
        
        if (currentSection != null) {
            // 更新气泡显示月份文本
            String oldText = monthBubble.getText().toString();
            // Text is only set when the month changes, so moves within one month leave the text
            // alone.
            if (!currentSection.monthText.equals(oldText)) {
                monthBubble.setText(currentSection.monthText);

                Log.d("FastScrollView", "🎈更新气泡: 位置=" + currentPosition + 
                    ", section[" + sectionIndex + "]=" + currentSection.monthText + 
                    " (旧:" + oldText + ")");
            }
        } else if (currentPosition >= 0) {
            Log.w("FastScrollView", "⚠️未找到匹配section: 位置=" + currentPosition + 
                ", 总sections=" + monthSections.size());
        }
    }
    
    /**
     * 设置滚动监听器
     */
    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }
    
    /**
     * 设置功能是否启用
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Only this field changes; super.setEnabled is not called, so View's own enabled state
        // stays as it was.
        this.enabled = enabled;
        // Disabling starts a fade-out but sets GONE at once, so the fade is not seen; enabling
        // shows nothing until the next list scroll.
        if (!enabled) {
            if (isVisible) {
                hideScrollBar();
            }
            setVisibility(GONE);
        }
        
        Log.d("FastScrollView", "快速滚动功能" + (enabled ? "启用" : "禁用"));
    }
    
    /**
     * 检查功能是否启用
     */
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * 清理资源
     */
    public void cleanup() {
        // Cancels a pending hide and removes the bubble from its container; the list's scroll
        // listener and stored references remain, and the next drag builds a new bubble.
        autoHideHandler.removeCallbacks(autoHideRunnable);
        isDragging = false;
        
        // 清理月份气泡
        if (monthBubble != null && parentContainer != null) {
            parentContainer.removeView(monthBubble);
            monthBubble = null;
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears the delayed hide and the bubble when the view leaves the window, so neither
        // outlives it in the container.
        cleanup();
    }
}
