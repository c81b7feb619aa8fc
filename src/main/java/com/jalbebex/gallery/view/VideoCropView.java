/*
 * A FrameLayout that plays a video through MediaPlayer into a TextureView, shows a dark frame with
 * a red crop rectangle over it, and lets the user pinch to zoom, drag, and tap to pause or resume.
 * The crop box is held as fractions of the view. getActualCropArea maps it into fractions of the
 * video frame. Scale, drag offsets, video size and orientation are shared by the touch handlers,
 * the two placement paths and that mapping. In emergency mode, which is the default, the
 * TextureView is placed by its layout size and margins. Otherwise it fills the view and a Matrix
 * places the picture. Placement needs both the video size (setVideoSize) and the view size
 * (onSizeChanged), and whichever arrives second triggers initializeVideoSize.
 */
package com.jalbebex.gallery.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.jalbebex.gallery.R;

/**
 * Children are added in the order texture, overlay, play button, so each later one draws above the
 * earlier ones.
 */
public class VideoCropView extends FrameLayout {
    private TextureView textureView;
    private Surface surface; // the player's output on the TextureView's current SurfaceTexture
    private MediaPlayer mediaPlayer;
    private CropOverlayView overlayView;
    private ImageView playButton; // 播放按钮
    /**
     * Starts true so the play button stays hidden before the first start; isPlaying() re-syncs it
     * with the player's real state.
     */
    private boolean isVideoPlaying = true; // 视频播放状态
    // 裁剪区域百分比
    private float cropLeft = 0f;
    /**
     * The default band spans the full width and the middle 70% of the height, from 0.15 to 0.85 of
     * the view.
     */
    private float cropTop = 0.15f;
    private float cropRight = 1f;
    private float cropBottom = 0.85f;
    // 裁剪区域像素尺寸
    private float cropWidthPx;
    private float cropHeightPx;
    // 缩放相关
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * For portrait video this is instead the scale at which the video width fills the view width;
     * currentScale is kept between it and baseScale * maxScale.
     */
    private float baseScale = 1f; // 刚好填满裁剪区域时的缩放
    private float currentScale = 1f; // 当前缩放
    /**
     * Drag offsets in view pixels, added to the centred position of the video in both the layout
     * and the matrix paths.
     */
    private float transX = 0, transY = 0;
    /**
     * A multiple of baseScale, not an absolute scale: 3 allows zooming to three times the fill
     * size.
     */
    private float maxScale = 3f;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private boolean videoSizeInitialized = false; // 标记视频尺寸是否已初始化
    /**
     * A square video counts as portrait because both setters use height >= width.
     */
    private boolean isPortrait; // 是否为竖屏视频
    private boolean isScaling = false; // 标记是否正在缩放
    /**
     * Once true, drags move on both axes and are bounded by the whole view; reset() and
     * resetVideoTransform() clear it.
     */
    private boolean userHasScaled = false; // 标记用户是否进行过缩放操作
    // 拖动相关
    private float lastX = 0, lastY = 0;
    // 双指缩放相关
    private float lastSpan = 0;
    // 使用紧急模式直接控制视频显示
    private boolean isEmergencyMode = true; // 默认启用紧急模式
    private float handleSize = 20f;
    // 点击屏幕相关
    private boolean isClick = false;
    private float clickThreshold = 10f; // 点击阈值10像素
    private long clickStartTime = 0L; // 点击开始时间
    private long clickMaxDuration = 200; // 最大点击时长200毫秒

    /**
     * Every constructor runs init, so the child views and the player exist whichever constructor
     * inflation uses.
     */
    public VideoCropView(Context context) {
        super(context);
        init();
    }

    public VideoCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    // === TextureView 与 MediaPlayer 关联 ===
    private void init() {
        // Builds the child views, the player and the gesture detector; the player gets no output
        // surface here, only in onSurfaceTextureAvailable below.
        textureView = new TextureView(getContext());
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                Log.d("VideoCropView", "TextureView Surface可用: " + width + "x" + height);
                // After release() the player is null, so a texture that becomes available later
                // gets no Surface.
                if (mediaPlayer != null) {
                    VideoCropView.this.surface = new Surface(surface);
                    mediaPlayer.setSurface(VideoCropView.this.surface);
            }
        }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                Log.d("VideoCropView", "TextureView Surface尺寸变化: " + width + "x" + height);
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // The player lets go of the Surface, which is released; returning true lets
                // TextureView release the SurfaceTexture.
                if (VideoCropView.this.surface != null) {
                    // The player is detached before the Surface is released, so it is not left
                    // holding a released Surface.
                    if (mediaPlayer != null) {
                        mediaPlayer.setSurface(null);
                    }
                    VideoCropView.this.surface.release();
                    VideoCropView.this.surface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // Starts filling the frame; initializeVideoSize and updateEmergencyLayout later overwrite
        // its width, height and margins.
        LayoutParams textureLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(textureView, textureLp);

        // The player starts idle, so setVideoSource can call setDataSource once on it.
        mediaPlayer = new MediaPlayer();
        
        // 添加播放完成监听器
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 视频播放完成时显示播放按钮
                isVideoPlaying = false;
                // A finished video counts as paused, so the same play button restarts it through
                // resumeVideo.
                updatePlayButtonVisibility();
                Log.d("VideoCropView", "视频播放完成，显示播放按钮");
            }
        });
        
        // Surface 由 TextureView 的监听器设置
        Log.d("VideoCropView", "创建MediaPlayer成功");

        // Drawn over the video; its onTouchEvent returns false, so touches fall through to this
        // view's own handler.
        overlayView = new CropOverlayView(getContext());
        LayoutParams overlayLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(overlayView, overlayLp);
        
        // 初始化播放按钮
        initPlayButton();

        // Only events with two or more pointers are passed to this detector; see onTouchEvent.
        scaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scaleFactor = detector.getScaleFactor();
                // Example: currentScale 1.2, baseScale 1, maxScale 3 and a factor of 3 give 3.6,
                // which the clamp below cuts to 3.
                float newScale = currentScale * scaleFactor;
                // 限制缩放范围：最小为 baseScale，最大为 baseScale * maxScale
                newScale = Math.max(baseScale, Math.min(baseScale * maxScale, newScale));
                
                // 如果缩放比例有变化，标记用户已缩放
                if (Math.abs(newScale - currentScale) > 0.01f) {
                    userHasScaled = true;
                }
                
                currentScale = newScale;
                
                // 紧急模式下使用布局更新
                applyTransform();
                Log.d("VideoCropView","缩放: " + currentScale + " (baseScale: " + baseScale + "), 用户已缩放: " + userHasScaled + ", 原始缩放因子: " + scaleFactor + ", 限制后缩放: " + newScale + ", 紧急模式: " + isEmergencyMode);
                return true;
            }
            
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // While true, single-pointer ACTION_MOVE events are ignored, so a pinch does not
                // also drag.
                isScaling = true;
                return true;
            }
            
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                isScaling = false;
            }
        });
        
        // 设置裁剪区域变化监听器
        overlayView.setOnCropAreaChangeListener(new CropOverlayView.OnCropAreaChangeListener() {
            @Override
            public void onCropAreaChanged(float cropLeft, float cropTop, float cropRight, float cropBottom) {
                // 不再调整裁剪区域，保持裁剪框固定不变
                Log.d("VideoCropView", "裁剪区域固定不变: " + VideoCropView.this.cropLeft + ", " + VideoCropView.this.cropTop + ", " + VideoCropView.this.cropRight + ", " + VideoCropView.this.cropBottom);
            }
        });
        
        // 设置初始裁剪区域
        overlayView.setCropArea(cropLeft, cropTop, cropRight, cropBottom);
        Log.d("VideoCropView", "VideoCropView 初始化完成，初始裁剪区域: " + cropLeft + ", " + cropTop + ", " + cropRight + ", " + cropBottom);
    }
    
    /**
     * 初始化播放按钮
     */
    private void initPlayButton() {
        playButton = new ImageView(getContext());
        // The play button is a 60dp round, half-transparent disc centred over the video, hidden
        // until playback stops.
        playButton.setImageResource(R.drawable.ic_play);
        
        // 创建圆形半透明背景
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(0x80000000); // 50%透明度的黑色
        playButton.setBackground(background);
        
        // 设置内边距
        int padding = (int) (12 * getContext().getResources().getDisplayMetrics().density);
        playButton.setPadding(padding, padding, padding, padding);
        
        // 60dp square: at density 2 this is 120 px.
        LayoutParams playButtonLp = new LayoutParams(
            (int) (60 * getContext().getResources().getDisplayMetrics().density), // 设置固定宽度
            (int) (60 * getContext().getResources().getDisplayMetrics().density)  // 设置固定高度
        );
        playButtonLp.gravity = Gravity.CENTER;
        
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // resumeVideo only starts the player when it is not already playing.
                resumeVideo();
            }
        });
        
        // 初始状态隐藏播放按钮
        playButton.setVisibility(GONE);
        
        // Added last, so it sits on top and the frame hands taps in its bounds to it before this
        // view's onTouchEvent.
        addView(playButton, playButtonLp);
        Log.d("VideoCropView", "播放按钮初始化完成，大小: " + 
            (int) (60 * getContext().getResources().getDisplayMetrics().density) + "px");
    }

    /**
     * Shows the current scale and offsets: the default layout mode lays the video out, the other
     * mode keeps them in bounds and applies the matrix.
     */
    private void applyTransform() {
        if (isEmergencyMode) {
            updateEmergencyLayout();
        } else {
            // Bounds are clamped first, so the matrix is built from the corrected scale and
            // offsets.
            fixBounds();
            applyMatrix();
        }
    }

    // === Matrix 变换应用 ===
    private void applyMatrix() {
        // Without a positive video and view size there is nothing to place yet, so the current
        // transform is left as it is.
        if (textureView == null || videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) return;

        Matrix matrix = new Matrix();
        matrix.reset();
        
        // 计算缩放后的视频尺寸
        float scaledW = videoWidth * currentScale;
        float scaledH = videoHeight * currentScale;
        
        // 计算居中偏移 - 根据视频方向使用不同策略
        float centerX, centerY;
        // Portrait pins the left edge at 0 and centres on the view; landscape centres across the
        // view and vertically on the band. In the example, centerX = (1080 − 2489) / 2 ≈ −704.5
        // and centerY = 1000 − 700 = 300, which is the band's top.
        if (isPortrait) {
            // 竖屏：只控制上下居中
            centerX = 0f; // 水平居中（占满宽度）
            centerY = (getHeight() - scaledH) / 2f; // 垂直居中
        } else {
            // 横屏：只控制水平居中
            centerX = (getWidth() - scaledW) / 2f; // 水平居中
            centerY = (cropTop + cropBottom) * getHeight() / 2f - scaledH / 2f; // 垂直居中到裁剪区域
        }
        
        // 应用缩放
        matrix.setScale(currentScale, currentScale);
        
        // 应用居中偏移 + 当前平移
        matrix.postTranslate(centerX + transX, centerY + transY);
        
        // setTransform does not redraw on its own here, so the view is invalidated.
        textureView.setTransform(matrix);
        textureView.invalidate(); // 强制重绘
        
        Log.d("VideoCropView", "Matrix应用完成: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + 
              ", 方向=" + (isPortrait ? "竖屏" : "横屏") +
              ", 视频尺寸=" + videoWidth + "x" + videoHeight + 
              ", 显示尺寸=" + scaledW + "x" + scaledH +
              ", 居中偏移=" + centerX + "," + centerY +
              ", 最终位置=" + (centerX + transX) + "," + (centerY + transY));
    }

    // === 位置修正，防止图片移出裁剪区 ===
    private void fixBounds() {
        // 限制缩放范围
        float minScale = baseScale; // 最小缩放比例
        // Example: baseScale 1.296 and maxScale 3 keep currentScale within 1.296 to about 3.889.
        float maxScaleLimit = baseScale * maxScale; // 最大缩放比例
        currentScale = Math.max(minScale, Math.min(maxScaleLimit, currentScale));
        Log.d("VideoCropView","缩放限制: 方向=" + (isPortrait ? "竖屏" : "横屏") +
               ", baseScale=" + baseScale +
               ", minScale=" + minScale +
               ", maxScaleLimit=" + maxScaleLimit +
               ", currentScale=" + currentScale +
               ", userHasScaled=" + userHasScaled);
        
        //如果用户缩放过，使用标准边界逻辑
        if (userHasScaled) {
        // After a zoom, each axis may move by half of how far the video overflows the view. A
        // 2489-wide video in a 1080-wide view gives ±704.5; an axis that does not overflow is
        // locked at 0.
        float scaledW = videoWidth * currentScale;
        float scaledH = videoHeight * currentScale;
        float viewW = getWidth();
            float viewH = getHeight();
            float maxTransX = scaledW > viewW ? (scaledW - viewW) / 2f : 0;
            float maxTransY = scaledH > viewH ? (scaledH - viewH) / 2f : 0;
            transX = Math.max(-maxTransX, Math.min(maxTransX, transX));
            transY = Math.max(-maxTransY, Math.min(maxTransY, transY));
            Log.d("VideoCropView","用户缩放后边界修复: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + 
                  ", 最大拖动范围: " + maxTransX + "x" + maxTransY +
                  ", 视频显示尺寸: " + scaledW + "x" + scaledH +
                  ", 视图尺寸: " + viewW + "x" + viewH);
        } else {
            // 用户没有缩放过，根据视频方向应用不同限制
            if (isPortrait) {
                // 竖屏视频：只允许上下拖动
                float scaledH = videoHeight * currentScale;
                float viewH = getHeight();
                // Before any zoom, portrait video moves only vertically, by half its overflow past
                // the view height, and is otherwise centred.
                if (scaledH > viewH) {
                    float maxTransY = (scaledH - viewH) / 2f;
                    transY = Math.max(-maxTransY, Math.min(maxTransY, transY));
                } else {
                    transY = 0; // 如果缩放后高度不超过视图，保持居中
                }
                transX = 0; // 竖屏视频不允许水平拖动
            } else {
                // 横屏视频：只允许水平拖动
                float scaledW = videoWidth * currentScale;
                float viewW = getWidth();
        // Landscape video moves only horizontally before any zoom, by half its overflow past the
        // view width.
        if (scaledW > viewW) {
            float maxTransX = (scaledW - viewW) / 2f;
            transX = Math.max(-maxTransX, Math.min(maxTransX, transX));
        } else {
                    transX = 0; // 如果缩放后宽度不超过视图，保持居中
                }
                transY = 0; // 横屏视频不允许垂直拖动
            }
            Log.d("VideoCropView","未缩放边界修复: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + ", 方向=" + (isPortrait ? "竖屏" : "横屏"));
        }
    }

    private void initializeVideoSize() {
        // Needs both sizes. It is called from setVideoSize and from onSizeChanged, so whichever
        // comes second does the work.
        if (videoWidth <= 0 || videoHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) return;
        
        // 启用紧急模式
        isEmergencyMode = true;
        
        // 计算裁剪区域尺寸
        float currentCropHeightPx = (cropBottom - cropTop) * getHeight();
        
        float width, height, left, top;
        
        // Portrait video fills the view width, and its height follows the aspect ratio. This is
        // int arithmetic: a 1080x1920 video in a 1080x2000 view gets height 1920 and top (2000 −
        // 1920) / 2 = 40.
        if (isPortrait) {
            // 竖屏视频：让宽度充满屏幕，上下居中
            width = getWidth();
            height = getWidth() * videoHeight / videoWidth;
            left = 0; // 水平方向充满屏幕
            top = (getHeight() - height) / 2; // 上下居中
        } else {
            // 横屏视频：让高度充满裁剪区域，左右居中
            height = currentCropHeightPx;
            // Landscape video takes the band's height and its width follows the aspect ratio in
            // float: 1400 * 1920 / 1080 ≈ 2488.9, left ≈ −704.4.
            width = height * videoWidth / videoHeight;
            left = (getWidth() - width) / 2; // 水平居中
            // The band's centre minus half the height; when the height equals the band height,
            // this lands exactly on the band's top edge.
            top = (cropTop + cropBottom) * getHeight() / 2 - height / 2; // 垂直居中到裁剪区域
        }
        
        // 更新TextureView布局
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        // The int casts truncate, so 2488.9 becomes 2488 and −704.4 becomes −704.
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        layoutParams.leftMargin = (int) left;
        layoutParams.topMargin = (int) top;
        // The matrix is cleared right after this, so a matrix left from the other mode does not
        // scale the laid-out view again.
        textureView.setLayoutParams(layoutParams);
        
        // 清除变换
        textureView.setTransform(new Matrix());
        
        // 计算baseScale：让视频刚好填满裁剪区域
        if (isPortrait) {
            // 竖屏视频：宽度填满屏幕
            baseScale = (float) getWidth() / videoWidth;
        } else {
            // 横屏视频：高度填满裁剪区域
            baseScale = currentCropHeightPx / videoHeight;
        }
        
        Log.d("VideoCropView","baseScale计算: 方向=" + (isPortrait ? "竖屏" : "横屏") + 
               ", baseScale=" + baseScale + 
               ", currentCropHeightPx=" + currentCropHeightPx + 
               ", videoHeight=" + videoHeight + 
               ", getWidth()=" + getWidth());
        
        // 只在首次初始化时重置currentScale，保留用户缩放状态
        if (!videoSizeInitialized) {
            // Only on the first call does the scale snap to the fill scale and the offsets reset
            // to zero.
            currentScale = baseScale;
        transX = 0; transY = 0;
            userHasScaled = false;
            videoSizeInitialized = true;
            Log.d("VideoCropView","首次初始化，重置变换状态");
        } else {
            // baseScale was just recomputed, so a kept currentScale that differs from it by more
            // than 0.01 makes updateEmergencyLayout set userHasScaled.
            Log.d("VideoCropView","视频已初始化，保持用户缩放状态: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + ", userHasScaled=" + userHasScaled);
            // The kept zoom and offsets are laid out again on the new size.
            updateEmergencyLayout();
        }
        
        // 强制刷新显示
        textureView.invalidate();
        // The new layout params take effect at the next layout pass.
        textureView.requestLayout();
        
        Log.d("VideoCropView","视频尺寸初始化完成: " + videoWidth + "x" + videoHeight + 
              ", 方向=" + (isPortrait ? "竖屏" : "横屏") +
              ", 显示尺寸=" + width + "x" + height + 
              ", 位置=" + left + "," + top + 
              ", 视图尺寸=" + getWidth() + "x" + getHeight() +
              ", 裁剪区高度=" + cropHeightPx +
              ", 紧急模式=" + isEmergencyMode);
    }

    // === 尺寸监听 ===
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("VideoCropView","视图尺寸变化: " + w + "x" + h);
        // 每次都重新计算裁剪区域
        cropHeightPx = (cropBottom - cropTop) * getHeight();
        cropWidthPx = (cropRight - cropLeft) * getWidth();
        Log.d("VideoCropView","裁剪区计算: cropTop=" + cropTop + ", cropBottom=" + cropBottom + 
              ", getHeight()=" + getHeight() + ", cropHeightPx=" + cropHeightPx);
        // 如果视频尺寸已设置，重新初始化
        if (videoWidth > 0 && videoHeight > 0) {
            // 根据视频尺寸判断方向
            isPortrait = videoHeight >= videoWidth;
            Log.d("VideoCropView","视频方向: " + (isPortrait ? "竖屏" : "横屏") + ", 裁剪区尺寸: " + cropWidthPx + "x" + cropHeightPx);
            // Orientation is recomputed the same way as in setVideoSize before the video is placed
            // again for the new view size.
            initializeVideoSize();
        }
    }

    /**
     * Two-pointer events drive the pinch. A single pointer either drags the video or, if it stays
     * within 10 px and 200 ms, counts as a tap that toggles playback.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 缩放手势由 detector 统一处理
        if (event.getPointerCount() >= 2) {
            // Every event with two or more pointers goes only to the detector and is consumed, so
            // the drag code below never sees pinch moves.
            scaleGestureDetector.onTouchEvent(event);
            return true;
        }
        switch (event.getActionMasked()) {
            // Returning true on ACTION_DOWN is what makes Android deliver the rest of the gesture
            // to this view.
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                isScaling = false;
                
                // 开始检测点击
                isClick = true;
                clickStartTime = System.currentTimeMillis();
                return true;
            case MotionEvent.ACTION_MOVE:
                // isScaling is set by the detector's begin and end callbacks, so moves during a
                // pinch are ignored here.
                if (!isScaling) {
                    float x = event.getX(), y = event.getY();
                    float dx = x - lastX, dy = y - lastY;
                    
                    // 检测是否为点击（移动距离小于阈值）
                    if (isClick) {
                        // lastX and lastY are only updated once dragging starts, so this is the
                        // distance from the down point. Moving 6 px keeps the tap; reaching 12 px
                        // ends it, and that whole 12 px is applied as the first drag step.
                        float moveDistance = (float) Math.sqrt(dx * dx + dy * dy);
                        if (moveDistance > clickThreshold) {
                            isClick = false; // 移动距离太大，不是点击
                        }
                    }
                    
                    // 只有在不是点击时才执行移动操作
                    if (!isClick) {
                        // Before any zoom, the drag is locked to one axis by orientation, matching
                        // the bounds in fixBounds and updateEmergencyLayout.
                        if (userHasScaled) {
                            // 用户缩放后，允许全方向拖动
                            transX += dx;
                            transY += dy;
                            Log.d("VideoCropView","全方向拖动: dx=" + dx + ", dy=" + dy + ", 缩放后transX=" + transX + ", transY=" + transY + ", 视频方向=" + (isPortrait ? "竖屏" : "横屏"));
                        } else {
                            // 未缩放时，根据视频方向限制拖动
                            if (isPortrait) {
                                // 竖屏视频：只允许上下拖动
                                transY += dy;
                                Log.d("VideoCropView","竖屏垂直拖动: dy=" + dy + ", transY=" + transY);
                            } else {
                                // 横屏视频：只允许左右拖动
                                transX += dx;
                                Log.d("VideoCropView","横屏水平拖动: dx=" + dx + ", transX=" + transX);
                            }
                        }
                        // The reference point advances only after a drag step, so each step moves
                        // by the distance since the previous step.
                        lastX = x;
                        lastY = y;
                        
                        // 紧急模式下使用布局更新，否则使用Matrix
                        applyTransform();
                }
                }
                return true;
            // ACTION_CANCEL goes through the same path, so a cancelled gesture that was still a
            // tap also toggles playback.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isScaling = false;
                
                // 检测是否为点击
                if (isClick) {
                    // A tap must also be short: a press held longer than 200 ms without moving
                    // does nothing.
                    long clickDuration = System.currentTimeMillis() - clickStartTime;
                    if (clickDuration <= clickMaxDuration) {
                        // 这是一个有效的点击
                        handleScreenClick();
                    }
                }
                
                // 重置点击状态
                isClick = false;
                return true;
        }
        // Only actions not handled above reach the default handling.
        return super.onTouchEvent(event);
    }
    
    /**
     * 处理屏幕点击事件
     */
    private void handleScreenClick() {
        // Decides from the cached flag rather than by asking the player; pauseVideo and
        // resumeVideo each check the player before acting.
        if (isVideoPlaying) {
            // 当前正在播放，点击暂停
            pauseVideo();
            Log.d("VideoCropView", "点击屏幕暂停播放");
        } else {
            // 当前已暂停，点击继续播放
            resumeVideo();
            Log.d("VideoCropView", "点击屏幕继续播放");
        }
    }

    /**
     * Returns the distance in pixels between the first two pointers, or 0 when fewer than two are
     * down.
     */
    private float getSpacing(MotionEvent event) {
        if (event.getPointerCount() < 2) return 0;
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // === 外部接口 ===
    public void setCropArea(float left, float top, float right, float bottom) {
        // Stores the fractions and redraws the overlay. It does not update cropHeightPx or move
        // the video; that happens in onSizeChanged and the placement methods.
        this.cropLeft = left;
        this.cropTop = top;
        this.cropRight = right;
        this.cropBottom = bottom;
        if (overlayView != null) {
            overlayView.setCropArea(left, top, right, bottom);
        }
    }
    
    /**
     * Returns a new array each call, ordered left, top, right, bottom.
     */
    public float[] getCropArea() {
        return new float[]{cropLeft, cropTop, cropRight, cropBottom};
    }
    
    /**
     * 获取实际裁剪区域（考虑视频变换）
     * 这个方法计算的是裁剪框在视频上的实际位置，而不是显示位置
     */
    public float[] getActualCropArea() {
        // In the default layout mode the video is placed by its layout, which is read back below.
        FrameLayout.LayoutParams placed = (FrameLayout.LayoutParams) textureView.getLayoutParams();
        // MATCH_PARENT is −1, so this holds only in emergency mode after the layout has been given
        // a real pixel size.
        boolean placedByLayout = isEmergencyMode && placed.width > 0 && placed.height > 0;
        // 如果没有变换，直接返回原始裁剪区域
        if (!placedByLayout && !userHasScaled && Math.abs(transX) < 0.01f && Math.abs(transY) < 0.01f) {
            // With no layout placement, no zoom and no drag, the view fractions are returned
            // unchanged.
            return new float[]{cropLeft, cropTop, cropRight, cropBottom};
        }
        
        // 计算裁剪区域在视图中的像素位置
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        
        // These checks also keep the divisions by scaledW and scaledH below from dividing by zero.
        if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
            // 如果视图或视频尺寸未初始化，返回原始裁剪区域
            Log.w("VideoCropView", "尺寸信息不完整，返回原始裁剪区域");
            return new float[]{cropLeft, cropTop, cropRight, cropBottom};
        }
        
        // 视频在变换后的显示尺寸和位置
        float scaledW = videoWidth * currentScale;
        float scaledH = videoHeight * currentScale;
        
        // 计算缩放后的居中偏移 - 使用与预览相同的逻辑
        float centerX, centerY;
        if (isPortrait) {
            centerX = 0f; // 水平居中（占满宽度）
            centerY = (viewHeight - scaledH) / 2f;
        } else {
            centerX = (viewWidth - scaledW) / 2f;
            centerY = (cropTop + cropBottom) * viewHeight / 2f - scaledH / 2f;
        }
        
        // 应用平移变换
        float finalX = centerX + transX;
        float finalY = centerY + transY;
        // In layout mode, the TextureView's actual size and margins replace the computed
        // placement.
        if (placedByLayout) {
            scaledW = placed.width;
            scaledH = placed.height;
            finalX = placed.leftMargin;
            finalY = placed.topMargin;
        }
        
        // 计算裁剪区域在视图中的像素坐标
        float cropPixelLeft = cropLeft * viewWidth;
        float cropPixelTop = cropTop * viewHeight;
        
        float cropPixelWidth = (cropRight - cropLeft) * viewWidth;
        float cropPixelHeight = (cropBottom - cropTop) * viewHeight;
        
        // 计算裁剪区域在视频坐标系中的位置
        float videoRelativeLeft = (cropPixelLeft - finalX) / scaledW;
        float videoRelativeTop = (cropPixelTop - finalY) / scaledH;
        float videoRelativeWidth = cropPixelWidth / scaledW;
        float videoRelativeHeight = cropPixelHeight / scaledH;
        
        // 限制在视频边界内
        videoRelativeLeft = Math.max(0f, Math.min(1f, videoRelativeLeft));
        videoRelativeTop = Math.max(0f, Math.min(1f, videoRelativeTop));
        // The far edges are clamped on their own, so a box that reaches past the video's near
        // edge still ends where the box ends.
        videoRelativeWidth = Math.max(0f, Math.min(1f, (cropPixelLeft + cropPixelWidth - finalX) / scaledW) - videoRelativeLeft);
        // Example: a raw left of −0.1 and a raw right of 0.5 give left 0 and width 0.5, so the
        // result still ends at 0.5.
        videoRelativeHeight = Math.max(0f, Math.min(1f, (cropPixelTop + cropPixelHeight - finalY) / scaledH) - videoRelativeTop);
        
        Log.d("VideoCropView", "计算实际裁剪区域（修复版）:");
        Log.d("VideoCropView", "  原始裁剪区域: [" + cropLeft + ", " + cropTop + ", " + cropRight + ", " + cropBottom + "]");
        Log.d("VideoCropView", "  视频变换状态: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY);
        Log.d("VideoCropView", "  视频尺寸: " + videoWidth + "x" + videoHeight);
        Log.d("VideoCropView", "  缩放后尺寸: " + scaledW + "x" + scaledH);
        Log.d("VideoCropView", "  居中偏移: centerX=" + centerX + ", centerY=" + centerY);
        Log.d("VideoCropView", "  最终位置: finalX=" + finalX + ", finalY=" + finalY);
        Log.d("VideoCropView", "  裁剪区域像素: cropX=" + cropPixelLeft + ", cropY=" + cropPixelTop + ", cropW=" + cropPixelWidth + ", cropH=" + cropPixelHeight);
        Log.d("VideoCropView", "  视频坐标系: videoX=" + videoRelativeLeft + ", videoY=" + videoRelativeTop + ", videoW=" + videoRelativeWidth + ", videoH=" + videoRelativeHeight);
        Log.d("VideoCropView", "  实际裁剪区域: [" + videoRelativeLeft + ", " + videoRelativeTop + ", " + (videoRelativeLeft + videoRelativeWidth) + ", " + (videoRelativeTop + videoRelativeHeight) + "]");
        
        // Fractions of the video frame, left, top, right, bottom; for the example above, about
        // [0.283, 0, 0.717, 1].
        return new float[]{
            videoRelativeLeft,
            videoRelativeTop,
            videoRelativeLeft + videoRelativeWidth,
            videoRelativeTop + videoRelativeHeight
        };
    }

    public void setVideoSource(Uri videoUri) {
        // Preparation is asynchronous: start() belongs in the listener passed to
        // setOnPreparedListener. Exceptions are logged and not rethrown.
        if (mediaPlayer != null) {
            try {
                mediaPlayer.setDataSource(getContext(), videoUri);
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                Log.e("VideoCropView", "设置视频源失败: " + e.getMessage());
            }
        }
    }

    /**
     * Same flow as the Uri overload, for a file path or URL string; failures are only logged.
     */
    public void setVideoSource(String videoPath) {
        if (mediaPlayer != null) {
            try {
                Log.d("VideoCropView", "设置视频源: " + videoPath);
                mediaPlayer.setDataSource(videoPath);
                mediaPlayer.prepareAsync();
                Log.d("VideoCropView", "视频源设置成功，开始异步准备");
            } catch (Exception e) {
                Log.e("VideoCropView", "设置视频源失败: " + e.getMessage());
            }
        } else {
            Log.e("VideoCropView", "MediaPlayer为空，无法设置视频源");
        }
    }

    /**
     * The caller supplies the frame size. If the view is not yet measured, placement waits for
     * onSizeChanged.
     */
    public void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
        // 根据视频尺寸自动判断方向
        this.isPortrait = height >= width;
        // Logs the height-to-width ratio, or 0 when the width is not positive.
        Log.d("VideoCropView","设置视频尺寸: " + width + "x" + height + ", 方向: " + (isPortrait ? "竖屏" : "横屏") + ", 宽高比: " + (width > 0 ? (float)height/width : 0));
        
        // 如果视图尺寸已初始化，进行初始化
        if (getWidth() > 0 && getHeight() > 0) {
            initializeVideoSize();
        } else {
            Log.d("VideoCropView", "视图尺寸未初始化，等待onSizeChanged");
        }
    }
    
    /**
     * Places the video on the first call; after that it only re-applies the current zoom and
     * offsets through the active mode.
     */
    public void forceCorrectDisplay() {
        Log.d("VideoCropView", "强制应用正确显示效果...");
        if (videoWidth > 0 && videoHeight > 0 && getWidth() > 0 && getHeight() > 0) {
            // 如果视频尺寸还未初始化，则进行初始化
            if (!videoSizeInitialized) {
                initializeVideoSize();
                videoSizeInitialized = true;
            } else {
                Log.d("VideoCropView", "视频已初始化，保持用户缩放状态并重新应用Matrix");
                applyTransform();
            }
        }
    }

    /**
     * Seconds become whole milliseconds by truncation: 1.2345 becomes 1234.
     */
    public void setPlayTime(float seconds) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo((int) (seconds * 1000));
        }
    }
    
    /**
     * Returns 0 once release() has cleared the player.
     */
    public int getCurrentPosition() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * The player calls this once preparation finishes, so it should be set before or right after
     * setVideoSource.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(listener);
        }
    }

    /**
     * MediaPlayer keeps a single completion listener, so this replaces the one from init that
     * marks playback stopped and shows the play button.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        if (mediaPlayer != null) {
            mediaPlayer.setOnCompletionListener(listener);
        }
    }

    private OnCropAreaChangeListener cropAreaChangeListener;
    
    public interface OnCropAreaChangeListener {
        void onCropAreaChanged(float left, float top, float right, float bottom);
    }
    
    public void setOnCropAreaChangeListener(OnCropAreaChangeListener listener) {
        this.cropAreaChangeListener = listener;
    }

    /**
     * Sets the flag and hides the play button after starting; the player must already be prepared.
     */
    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
            isVideoPlaying = true;
            updatePlayButtonVisibility();
        }
    }

    /**
     * Does nothing unless the player is actually playing, so the flag and button only change on a
     * real pause.
     */
    public void pauseVideo() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            isVideoPlaying = false;
            updatePlayButtonVisibility();
        }
    }
    
    /**
     * 继续播放视频
     */
    public void resumeVideo() {
        // Restarts only a player that is not playing; after completion, MediaPlayer.start plays
        // again from the beginning.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
            isVideoPlaying = true;
            updatePlayButtonVisibility();
        }
    }
    
    /**
     * 更新播放按钮可见性
     */
    private void updatePlayButtonVisibility() {
        // GONE rather than INVISIBLE, so the hidden button takes no space and gets no taps.
        if (playButton != null) {
            if (isVideoPlaying) {
                playButton.setVisibility(GONE);
            } else {
                playButton.setVisibility(VISIBLE);
            }
            Log.d("VideoCropView", "播放按钮状态更新: " + (isVideoPlaying ? "隐藏" : "显示"));
        }
    }
    
    /**
     * Querying also corrects the cached flag and the button when they have drifted from the
     * player's state.
     */
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            boolean actuallyPlaying = mediaPlayer.isPlaying();
            // 同步实际状态和状态变量
            if (actuallyPlaying != isVideoPlaying) {
                isVideoPlaying = actuallyPlaying;
                updatePlayButtonVisibility();
            }
            return actuallyPlaying;
        }
        return false;
    }
    
    public void seekTo(int msec) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(msec);
        }
    }

    /**
     * After this, every player method here is a no-op through its null check; the Surface is
     * released separately, when the texture is destroyed.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    
    /**
     * 重置视频变换状态，将视频恢复到默认位置和缩放
     */
    public void resetVideoTransform() {
        // Returns to the fill scale, centred, with both axes locked again by orientation; the
        // active mode then redraws it.
        currentScale = baseScale;
        transX = 0;
        transY = 0;
        userHasScaled = false;
        // The default layout mode places the video by its layout, not by a matrix.
        applyTransform();
        Log.d("VideoCropView", "重置视频变换: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + ", 用户缩放状态已重置");
    }
    
    /**
     * 一键重置到原始效果状态
     */
    public void reset() {
        // 重置所有变换状态
        currentScale = baseScale;
        // Same steps as resetVideoTransform: fill scale, zero offsets, zoom flag cleared, then
        // redrawn through the active mode.
        transX = 0;
        transY = 0;
        userHasScaled = false;
        
        // 应用Matrix变换，默认布局模式下重新布局
        applyTransform();
        
        Log.d("VideoCropView", "一键重置完成: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + ", 用户缩放状态已重置");
    }
    
    /**
     * 打印当前状态信息
     */
    public void printDebugInfo() {
        // Only logs the crop, scale, offset and size state; nothing is changed.
        Log.d("VideoCropView", "=== 调试信息 ===");
        Log.d("VideoCropView", "视频尺寸: " + videoWidth + "x" + videoHeight);
        Log.d("VideoCropView", "视图尺寸: " + getWidth() + "x" + getHeight());
        Log.d("VideoCropView", "视频方向: " + (isPortrait ? "竖屏" : "横屏"));
        Log.d("VideoCropView", "裁剪区域: " + cropLeft + ", " + cropTop + ", " + cropRight + ", " + cropBottom);
        Log.d("VideoCropView", "裁剪区尺寸: " + cropWidthPx + "x" + cropHeightPx);
        Log.d("VideoCropView", "缩放比例: baseScale=" + baseScale + ", currentScale=" + currentScale);
        Log.d("VideoCropView", "偏移量: transX=" + transX + ", transY=" + transY);
        Log.d("VideoCropView", "最大缩放: " + maxScale);
        Log.d("VideoCropView", "===============");
    }
    
    /**
     * 测试方法 - 验证变换是否工作
     */
    public void testTransform() {
        // Drives the matrix directly whatever the mode: 1.5 times the fill scale now, a 100 px
        // drag two seconds later clamped by fixBounds, then reset() two seconds after that. The
        // posted Runnables run on the UI thread.
        Log.d("VideoCropView", "开始测试变换效果...");
        
        // 测试1：放大1.5倍
        currentScale = baseScale * 1.5f;
        applyMatrix();
        Log.d("VideoCropView", "测试1：放大1.5倍完成");
        
        // 延迟后测试2：平移
        postDelayed(new Runnable() {
            @Override
            public void run() {
                transX = 100;
                fixBounds();
                applyMatrix();
                Log.d("VideoCropView", "测试2：向右拖动100像素完成");
                
                // 延迟后重置
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reset();
                        Log.d("VideoCropView", "测试完成，已重置");
                    }
                }, 2000);
            }
        }, 2000);
    }
    
    /**
     * 强制测试 - 直接设置明显的变换
     */
    public void forceTest() {
        // Uses an absolute scale of 2.0, not a multiple of baseScale, and the fixed offsets are
        // applied by matrix without clamping.
        Log.d("VideoCropView", "强制测试开始...");
        
        // 直接设置明显的变换
        currentScale = 2.0f;
        transX = 200;
        transY = 100;
        userHasScaled = true;
        
        // 应用Matrix变换
        applyMatrix();
        
        // 强制刷新
        textureView.invalidate();
        textureView.requestLayout();
        
        Log.d("VideoCropView", "强制测试完成: scale=" + currentScale + ", transX=" + transX + ", transY=" + transY + ", userHasScaled=" + userHasScaled);
    }
    
    /**
     * 测试缩放状态变量
     */
    public void testScaleState() {
        // Logs the zoom-related fields only.
        Log.d("VideoCropView", "=== 缩放状态测试 ===");
        Log.d("VideoCropView", "userHasScaled: " + userHasScaled);
        Log.d("VideoCropView", "currentScale: " + currentScale);
        Log.d("VideoCropView", "baseScale: " + baseScale);
        Log.d("VideoCropView", "isPortrait: " + isPortrait);
        Log.d("VideoCropView", "transX: " + transX + ", transY: " + transY);
        Log.d("VideoCropView", "==================");
    }
    
    /**
     * 紧急修复 - 立即使用布局方案，不使用Matrix
     */
    public void emergencyFix() {
        // Lays the video out as initializeVideoSize does for the unzoomed case, but leaves scale
        // and offsets untouched and takes the landscape height from cropHeightPx.
        Log.d("VideoCropView", "紧急修复开始...");
        
        if (textureView != null && videoWidth > 0 && videoHeight > 0) {
            // 启用紧急模式
            isEmergencyMode = true;
            
            // 根据视频方向应用不同的显示策略
            float targetWidth, targetHeight, leftMargin, topMargin;
            
            if (isPortrait) {
                // 竖屏视频：让宽度充满屏幕，上下居中
                targetWidth = getWidth();
                // Int arithmetic: a 1080x1920 video in a 1080-wide view gives 1920.
                targetHeight = getWidth() * videoHeight / videoWidth;
                leftMargin = 0; // 水平方向充满屏幕
                topMargin = (getHeight() - targetHeight) / 2; // 上下居中
            } else {
                // 横屏视频：让高度充满裁剪区域，左右居中
                targetHeight = cropHeightPx;
                targetWidth = targetHeight * videoWidth / videoHeight;
                leftMargin = (getWidth() - targetWidth) / 2; // 水平居中
                topMargin = (cropTop + cropBottom) * getHeight() / 2 - targetHeight / 2; // 垂直居中到裁剪区域
            }
            
            // 设置明确的布局参数
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            layoutParams.width = (int) targetWidth;
            layoutParams.height = (int) targetHeight;
            layoutParams.leftMargin = (int) leftMargin;
            layoutParams.topMargin = (int) topMargin;
            textureView.setLayoutParams(layoutParams);
            
            // 清除所有变换
            textureView.setTransform(new Matrix());
            
            Log.d("VideoCropView", "紧急修复完成: 显示尺寸=" + targetWidth + "x" + targetHeight + 
                  ", 位置=" + leftMargin + "," + topMargin + ", 紧急模式=" + isEmergencyMode);
        }
    }
    
    /**
     * 紧急修复+拖动 - 使用Matrix方案以支持拖动
     */
    public void emergencyFixWithDrag() {
        // Switches to matrix mode. The TextureView goes back to filling the frame, baseScale is
        // recomputed, offsets are reset, and the same matrix as applyMatrix is built. Later
        // touches then go through fixBounds and applyMatrix.
        Log.d("VideoCropView", "紧急修复+拖动开始...");
        
        if (textureView != null && videoWidth > 0 && videoHeight > 0) {
            // 禁用紧急模式，使用Matrix方法支持拖动
            isEmergencyMode = false;
            
            // 清除布局参数的硬编码设置
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            // MATCH_PARENT undoes the pixel layout from emergency mode, so the matrix alone
            // positions the picture.
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            textureView.setLayoutParams(layoutParams);
            
            // 计算正确的缩放比例
            if (isPortrait) {
                // 竖屏视频：让宽度充满屏幕
                baseScale = (float) getWidth() / videoWidth;
            } else {
                // 横屏视频：让高度充满裁剪区域
                baseScale = cropHeightPx / videoHeight;
            }
            // Zoom is reset to the fill scale, but userHasScaled is left as it was.
            currentScale = baseScale;
            
            // 重置拖动状态
            transX = 0;
            transY = 0;
            
            // 构建新的Matrix
            Matrix matrix = new Matrix();
            matrix.reset();
            
            // 计算居中偏移
            float scaledW = videoWidth * currentScale;
            float scaledH = videoHeight * currentScale;
            
            float centerX, centerY;
            if (isPortrait) {
                // 竖屏视频：只控制上下居中
                centerX = 0f; // 水平居中（占满宽度）
                centerY = (getHeight() - scaledH) / 2f; // 垂直居中
            } else {
                // 横屏视频：只控制水平居中
                centerX = (getWidth() - scaledW) / 2f; // 水平居中
                centerY = (cropTop + cropBottom) * getHeight() / 2f - scaledH / 2f; // 垂直居中到裁剪区域
            }
            
            // 应用缩放
            matrix.setScale(currentScale, currentScale);
            
            // 应用居中偏移 + 当前平移
            matrix.postTranslate(centerX + transX, centerY + transY);
            
            // Same scale and centring as applyMatrix, with zero offsets.
            textureView.setTransform(matrix);
            textureView.invalidate();
            
            Log.d("VideoCropView", "紧急修复+拖动完成: baseScale=" + baseScale + 
                  ", currentScale=" + currentScale + 
                  ", 显示尺寸=" + scaledW + "x" + scaledH +
                  ", 居中偏移=" + centerX + "," + centerY +
                  ", 支持拖动, 紧急模式=" + isEmergencyMode);
        }
    }
    
    /**
     * 简单修复 - 使用View自身的缩放属性
     */
    public void simpleFix() {
        // Positions with View scale properties instead of layout or matrix, and does not change
        // the mode flag. Portrait scales only Y, by viewWidth / videoWidth: a 720-wide video in a
        // 1080 view gives scaleY 1.5 and scaleX 1.
        Log.d("VideoCropView", "简单修复开始...");
        
        if (textureView != null && videoWidth > 0 && videoHeight > 0) {
            // 重置TextureView的布局
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            textureView.setLayoutParams(layoutParams);
            
            // 重置缩放
            float scaleX, scaleY, pivotX, pivotY;
            
            if (isPortrait) {
                // 竖屏视频：只缩放垂直方向，以屏幕中心为基准
                scaleY = (float) getWidth() / videoWidth;
                scaleX = 1.0f;
                pivotX = getWidth() / 2.0f; // 水平中心为缩放基准点
                pivotY = getHeight() / 2.0f; // 垂直中心为缩放基准点
            } else {
                // 横屏视频：让高度充满裁剪区域
                scaleY = cropHeightPx / videoHeight;
                scaleX = scaleY; // 保持比例
                pivotX = getWidth() / 2.0f; // 以屏幕中心为缩放基准点
                pivotY = (cropTop + cropBottom) * getHeight() / 2; // 以裁剪框中心为缩放基准点
            }
            
            // 设置变换
            textureView.setPivotX(pivotX);
            textureView.setPivotY(pivotY);
            textureView.setScaleX(scaleX);
            textureView.setScaleY(scaleY);
            // Any earlier translation is cleared, so the result depends only on the scale and
            // pivot.
            textureView.setTranslationX(0);
            textureView.setTranslationY(0);
            
            Log.d("VideoCropView", "简单修复完成: scaleX=" + scaleX + ", scaleY=" + scaleY + ", pivotX=" + pivotX + ", pivotY=" + pivotY);
        }
    }
    
    /**
     * 更新紧急模式下的布局
     */
    private void updateEmergencyLayout() {
        // Sizes and places the TextureView for the current zoom. Example, landscape at twice the
        // fill scale: height 2800 and width ≈ 4977.8, giving ranges of ±1948.9 horizontally and
        // ±400 vertically.
        if (textureView != null && videoWidth > 0 && videoHeight > 0) {
            float currentCropHeightPx = (cropBottom - cropTop) * getHeight();
            
            // 如果当前currentScale与baseScale差异较大，说明用户进行了缩放
            if (!userHasScaled && Math.abs(currentScale - baseScale) > 0.01f) {
                userHasScaled = true;
                Log.d("VideoCropView", "紧急模式下检测到用户缩放，设置userHasScaled=true");
            }
            
            float width, height, leftMargin, topMargin;
            
            if (userHasScaled) {
                // 用户缩放后，根据视频方向应用不同策略
                if (isPortrait) {
                    // 竖屏视频：基于baseScale进行缩放，让宽度缩放
                    width = getWidth() * currentScale / baseScale;
                    height = videoHeight * width / videoWidth;
                    
                    // 应用拖动（保持居中逻辑 + 拖动偏移）
                    leftMargin = (getWidth() - width) / 2 + transX; // 水平居中 + 拖动偏移
                    topMargin = (getHeight() - height) / 2 + transY; // 垂直居中 + 拖动偏移
                } else {
                    // 横屏视频：基于baseScale进行缩放，让高度缩放
                    height = currentCropHeightPx * currentScale / baseScale;
                    width = videoWidth * height / videoHeight;
                    
                    // 应用拖动（保持居中逻辑 + 拖动偏移）
                    leftMargin = (getWidth() - width) / 2 + transX; // 水平居中 + 拖动偏移
                    topMargin = (cropTop + cropBottom) * getHeight() / 2 - height / 2 + transY; // 垂直居中 + 拖动偏移
                }
            } else {
                // 用户未缩放，根据视频方向应用不同策略
                if (isPortrait) {
                    // 竖屏视频：让宽度充满屏幕，上下居中
                    width = getWidth();
                    // Int arithmetic, as in initializeVideoSize; the drag offset is added to the
                    // centred top.
                    height = getWidth() * videoHeight / videoWidth;
                    leftMargin = 0; // 水平方向充满屏幕
                    topMargin = (getHeight() - height) / 2 + transY; // 上下居中 + 拖动偏移
                } else {
                    // 横屏视频：让高度充满裁剪区域，左右居中
                    height = cropHeightPx;
                    width = videoWidth * height / videoHeight;
                    leftMargin = (getWidth() - width) / 2 + transX; // 水平居中 + 拖动偏移
                    topMargin = (cropTop + cropBottom) * getHeight() / 2 - height / 2; // 垂直居中到裁剪区域
                }
            }
            
            // 用户缩放后允许全方向拖动，否则只允许单轴拖动
            if (userHasScaled) {
                // 用户缩放后，允许拖动，但需要限制在边界内
                float maxTransX = 0, maxTransY = 0;
                
                // 计算最大拖动范围
                if (width > getWidth()) {
                    // Each axis may move by half its overflow past the view, and is locked at 0
                    // when it does not overflow.
                    maxTransX = (width - getWidth()) / 2;
                }
                if (height > getHeight()) {
                    maxTransY = (height - getHeight()) / 2;
                }
                
                // 限制拖动范围
                transX = Math.max(-maxTransX, Math.min(maxTransX, transX));
                transY = Math.max(-maxTransY, Math.min(maxTransY, transY));
                
                // 重新计算位置
                leftMargin = (getWidth() - width) / 2 + transX;
                // Once zoomed, both margins are recomputed around the view's centre, replacing the
                // band-centred top used above for landscape.
                topMargin = (getHeight() - height) / 2 + transY;
                
                Log.d("VideoCropView", "用户缩放后紧急模式边界限制: maxTransX=" + maxTransX + ", maxTransY=" + maxTransY + 
                      ", transX=" + transX + ", transY=" + transY + ", 显示尺寸: " + width + "x" + height);
            } else {
                // 用户未缩放，根据方向锁定部分轴的拖动
                if (isPortrait) {
                    // 竖屏视频：只允许上下拖动，直到视频边缘到达裁剪带
                    float maxTransY = Math.max(0, (height - (cropBottom - cropTop) * getHeight()) / 2);
                    transY = Math.max(-maxTransY, Math.min(maxTransY, transY));
                    topMargin = (getHeight() - height) / 2 + transY;
                } else {
                    // 横屏视频：只允许左右拖动
                    float maxTransX = Math.max(0, (width - getWidth()) / 2);
                    transX = Math.max(-maxTransX, Math.min(maxTransX, transX));
                    leftMargin = (getWidth() - width) / 2 + transX;
                }
            }
            
            // 更新布局
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            // The int casts truncate fractional pixels, as in initializeVideoSize.
            layoutParams.width = (int) width;
            layoutParams.height = (int) height;
            layoutParams.leftMargin = (int) leftMargin;
            layoutParams.topMargin = (int) topMargin;
            // setLayoutParams requests a new layout, which moves the TextureView.
            textureView.setLayoutParams(layoutParams);
            
            Log.d("VideoCropView", "紧急模式布局更新: 位置=" + leftMargin + "," + topMargin + ", transX=" + transX + ", transY=" + transY);
        }
    }
    
    /**
     * 混合方案 - 使用方向特定的显示逻辑
     */
    public void hybridFix() {
        // Places the video by matrix at the fill scale with zero offsets but leaves
        // isEmergencyMode as it is, so later applyTransform calls follow that flag.
        Log.d("VideoCropView", "混合修复开始...");
        
        if (textureView != null && videoWidth > 0 && videoHeight > 0) {
            // 清除所有布局设置
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) textureView.getLayoutParams();
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = 0;
            layoutParams.topMargin = 0;
            textureView.setLayoutParams(layoutParams);
            
            // 使用Matrix方案，但设置正确的缩放
            // 计算正确的缩放比例
            if (isPortrait) {
                // 竖屏视频：让宽度充满屏幕
                baseScale = (float) getWidth() / videoWidth;
            } else {
                // 横屏视频：让高度充满裁剪区域
                baseScale = cropHeightPx / videoHeight;
            }
            // Zoom and offsets are reset, but userHasScaled is left as it was.
            currentScale = baseScale;
            transX = 0;
            transY = 0;
            
            // 使用Matrix变换
            applyMatrix();
            
            Log.d("VideoCropView", "混合修复完成: baseScale=" + baseScale + ", currentScale=" + currentScale);
        }
    }
    
    /**
     * 设置视频缩放比例
     * @param scale 缩放比例，限制在 baseScale 到 baseScale * maxScale 之间
     */
    public void setVideoScale(float scale) {
        // 限制缩放范围
        float minScale = baseScale;
        // Example: baseScale 1.296 and maxScale 3 turn a request of 5 into about 3.889.
        float maxScaleLimit = baseScale * maxScale;
        float newScale = Math.max(minScale, Math.min(maxScaleLimit, scale));
        
        // userHasScaled is not set here; in emergency mode updateEmergencyLayout sets it when the
        // new scale differs from baseScale by more than 0.01.
        currentScale = newScale;
        // The default layout mode sizes the video by its layout; the matrix is for the other mode.
        applyTransform();
    }
    
    /**
     * 获取当前视频缩放比例
     */
    public float getVideoScale() {
        // Absolute scale in view pixels per video pixel, not relative to baseScale.
        return currentScale;
    }
    
    /**
     * 视频变换状态数据类
     */
    public static class VideoTransformState {
        /**
         * A plain snapshot of the zoom state with public fields, read and written by the two
         * methods below.
         */
        public float baseScale = 1f;
        public float currentScale = 1f;
        public float transX = 0;
        public float transY = 0;
        public boolean userHasScaled = false;
        public boolean isEmergencyMode = false;
        
        @Override
        public String toString() {
            return "VideoTransformState{" +
                    "baseScale=" + baseScale +
                    ", currentScale=" + currentScale +
                    ", transX=" + transX +
                    ", transY=" + transY +
                    ", userHasScaled=" + userHasScaled +
                    ", isEmergencyMode=" + isEmergencyMode +
                    '}';
        }
    }
    
    /**
     * 获取视频当前变换状态
     */
    public VideoTransformState getVideoTransformState() {
        // Copies the fields into a new object, so later changes on either side do not affect the
        // other.
        VideoTransformState state = new VideoTransformState();
        state.baseScale = this.baseScale;
        state.currentScale = this.currentScale;
        state.transX = this.transX;
        state.transY = this.transY;
        state.userHasScaled = this.userHasScaled;
        state.isEmergencyMode = this.isEmergencyMode;
        return state;
    }
    
    /**
     * 设置视频变换状态
     */
    public void setVideoTransformState(VideoTransformState state) {
        if (state == null) return;
        
        // baseScale comes from the snapshot too; it stays at that value until initializeVideoSize
        // next recomputes it.
        this.baseScale = state.baseScale;
        this.currentScale = state.currentScale;
        this.transX = state.transX;
        this.transY = state.transY;
        this.userHasScaled = state.userHasScaled;
        this.isEmergencyMode = true; // 恢复时强制启用紧急模式
        
        // 标记视频已初始化，避免重新计算状态
        this.videoSizeInitialized = true;
        
        // 应用状态到UI
        updateEmergencyLayout();
        
        Log.d("VideoCropView", "恢复视频变换状态: scale=" + currentScale + 
              ", transX=" + transX + ", transY=" + transY + 
              ", userHasScaled=" + userHasScaled +
              ", isEmergencyMode=" + isEmergencyMode +
              ", videoSizeInitialized=" + videoSizeInitialized);
    }
    
    /**
     * 设置最大缩放倍数
     */
    public void setMaxScale(float maxScale) {
        // Changing the limit clamps the current scale right away, through the layout or the matrix.
        this.maxScale = maxScale;
        // Example: lowering maxScale to 2 while zoomed to 3 times baseScale clamps currentScale to
        // 2 times baseScale; the offsets are clamped for the new size too.
        fixBounds();
        applyTransform();
    }
    
    // === 自定义 overlayView 绘制裁剪区 ===
    private static class CropOverlayView extends View {
        /**
         * Draws a dark fill outside the crop rectangle and a red border around it; it only reads
         * the fractions it is given.
         */
        private Paint overlayPaint;
        private Paint borderPaint;
        private RectF cropRect;
        /**
         * These defaults are replaced by the outer view's band as soon as its init runs.
         */
        private float cropLeft = 0.1f, cropTop = 0.1f, cropRight = 0.9f, cropBottom = 0.9f;
        private OnCropAreaChangeListener cropAreaChangeListener;
        
        public interface OnCropAreaChangeListener {
            void onCropAreaChanged(float left, float top, float right, float bottom);
        }
        
        /**
         * Both constructors set up the paints before any draw.
         */
        public CropOverlayView(Context context) { super(context); init(); }
        public CropOverlayView(Context context, AttributeSet attrs) { super(context, attrs); init(); }
        
        private void init() {
            // 创建边框画笔
            borderPaint = new Paint();
            // A 4 px stroke is centred on the rectangle's edges, so half of it lies outside the
            // crop area.
            borderPaint.setColor(Color.RED);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(4f);
            
            // 创建遮罩画笔
            overlayPaint = new Paint();
            overlayPaint.setColor(Color.parseColor("#66000000")); // 40%透明黑色
            overlayPaint.setStyle(Paint.Style.FILL);
            
            // 初始化裁剪区域
            cropRect = new RectF();
        }
        
        @Override
        protected void onDraw(Canvas canvas) { 
            // Recomputes the pixel rectangle on each draw, so a view size change needs no extra
            // step here.
            super.onDraw(canvas); 
            
            // 确保View已经完成布局
            if (getWidth() == 0 || getHeight() == 0) {
                // Before layout the size is 0 and the fractions would give an empty rectangle.
                return;
            }
            
            // 计算裁剪区域的实际坐标
            float left = cropLeft * getWidth();
            // Fractions become pixels, for example 0.15 * 2000 = 300 for the top edge.
            float top = cropTop * getHeight();
            float right = cropRight * getWidth();
            float bottom = cropBottom * getHeight();
            
            // 更新裁剪矩形
            cropRect.set(left, top, right, bottom);
            
            // 调试日志
            Log.d("CropOverlayView", "绘制裁剪区域: " + cropRect.toString());
            
            // 绘制遮罩层（裁剪区域外部）
            canvas.save();
            // Canvas.clipOutRect needs API level 26 or higher; the fill reaches everything except
            // the crop rectangle.
            canvas.clipOutRect(cropRect);
            canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);
            // The clip is restored before the border is drawn, so its half inside the crop area is
            // not cut off.
            canvas.restore();
            
            // 绘制裁剪框边框
            canvas.drawRect(cropRect, borderPaint);
        }
        
        /**
         * invalidate schedules onDraw, which rebuilds the rectangle from the new fractions.
         */
        public void setCropArea(float left, float top, float right, float bottom) {
            this.cropLeft = left; 
            this.cropTop = top; 
            this.cropRight = right; 
            this.cropBottom = bottom; 
            invalidate();
        }
        
        /**
         * Stores the callback only; the overlay itself never moves the crop box.
         */
        public void setOnCropAreaChangeListener(OnCropAreaChangeListener listener) {
            this.cropAreaChangeListener = listener;
        }
        
        // 不处理触摸事件，防止与视频拖动冲突
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 不处理任何触摸事件，让事件穿透到VideoCropView
            return false;
        }
    }
}
