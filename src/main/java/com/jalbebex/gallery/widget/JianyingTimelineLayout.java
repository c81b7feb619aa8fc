/*
 * Builds a horizontally scrolling strip of video thumbnails with a fixed crop box centred over it,
 * and turns the strip's scroll position into a crop start and end time. setVideoSource computes
 * sample times spaced one quarter of the crop length apart, sets the starting range, shows
 * placeholders at once and scrolls to that range. A pool thread then extracts real frames with
 * MediaMetadataRetriever, scales them and caches them in an in-memory LruCache and as JPEG files,
 * refreshing the strip on the UI thread as it goes. Each full frame is 180 px wide, so the
 * four-frame box always spans one crop length; every scroll change maps scrollX back to a time and
 * notifies the listeners, while programmatic scrolls set a flag that suppresses this. release()
 * stops the pool and recycles the bitmaps.
 */
package com.jalbebex.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns a four-thread pool, the frame bitmaps and a shared disk cache folder. The
 * pool is created only in init(), so once release() has shut it down, generateThumbnails returns
 * at once and this view cannot load frames again.
 */
public class JianyingTimelineLayout extends FrameLayout {
    private static final String TAG = "JianyingTimelineLayout";

    // 时间轴相关
    private long cropStartTime = 0; // 裁剪开始时间（毫秒）
    /**
     * Start and end are in milliseconds and are overwritten by setupCropArea, by every scroll
     * change and by the overlay's internal listener, so the initial end value is replaced as soon
     * as setVideoSource runs.
     */
    private long cropEndTime = 3400; // 裁剪结束时间（毫秒）
    /**
     * Set to the crop start after each scroll, and to the caller's value by updatePlayProgress.
     */
    private long currentPlayTime = 0; // 当前播放时间（毫秒）
    /**
     * Both durations are in seconds; the code turns them into milliseconds with a truncating
     * (long) cast, so 10.5 s becomes 10500 ms.
     */
    private float videoDuration; // 视频总时长（秒）
    private float cropDuration; // 裁剪时长（秒）

    // 尺寸配置
    private int frameWidth = THUMBNAIL_SIZE; // 缩略图尺寸（固定为180x180px）
    /**
     * Width and height match the thumbnail bitmap, so a full-width frame view draws its 180x180
     * image without scaling; the height is also the container height and the height of the drawn
     * crop box.
     */
    private int frameHeight = THUMBNAIL_SIZE; // 缩略图尺寸（固定为180x180px）
    private int timelineHeight = 200;
    /**
     * Each frame covers cropDuration / cropFrameCount seconds, so the crop frame width and the
     * time span it covers agree.
     */
    private int cropFrameCount = CROP_FRAME_COUNT; // 裁剪区域包围4帧缩略图
    private static final int CROP_FRAME_COUNT = 4;
    private static final int THUMBNAIL_SIZE = 180; // 缩略图尺寸
    private static final int THUMBNAIL_QUALITY = 80; // 缩略图质量（0-100）

    // 缓存系统
    private LruCache<String, Bitmap> memoryCache; // 内存缓存
    private File diskCacheDir; // 磁盘缓存目录
    /**
     * The budget is in bytes because sizeOf returns byte counts. 8 MB is 8,388,608 bytes, and a
     * 180x180 RGB_565 thumbnail takes 180*180*2 = 64,800 bytes, so about 129 such thumbnails fit
     * before the least recently used ones are evicted.
     */
    private static final int MEMORY_CACHE_SIZE = 8 * 1024 * 1024; // 8MB内存缓存
    /**
     * The coordinating task of a generation run holds one pool thread while it blocks on the
     * per-frame futures, so with one run active at most three frame extractions proceed at the
     * same time.
     */
    private static final int THREAD_POOL_SIZE = 4; // 线程池大小

    // 视图组件
    private HorizontalScrollView scrollView;
    private LinearLayout frameContainer;
    private MovableCropAreaView cropAreaView;

    // 帧数据
    private List<Bitmap> frameBitmaps = new ArrayList<>();
    private String videoPath;
    /**
     * Sample times in microseconds, the unit MediaMetadataRetriever.getFrameAtTime takes; code
     * that compares them with millisecond values divides by 1000 first.
     */
    private List<Long> sampleTimestamps = new ArrayList<>();
    /**
     * Set on the calling thread when a run starts; cleared on the UI thread after the final
     * refresh, or when submitting the run or the fallback extraction fails.
     */
    private boolean isGeneratingRealFrames = false;
    /**
     * True while a programmatic scrollTo is being applied; updateVideoPlayTimeFromScroll returns
     * early while it is set, so positioning the strip does not rewrite the crop range or fire the
     * listeners.
     */
    private boolean isInitializingScroll = false; // 初始化滚动标志

    // 原始裁剪时间范围（用于滚动位置调整）
    private long originalCropStartTime = 0;
    /**
     * Written only by setupCropArea. They are the scroll target used by
     * scrollToInitialPositionImmediately and adjustScrollPositionAfterThumbnailGeneration and mark
     * placeholders in isFrameInCropArea, while cropStartTime and cropEndTime move with the user's
     * scrolling.
     */
    private long originalCropEndTime = 0;

    // 回调接口
    private OnCropAreaChangeListener cropAreaChangeListener;
    
    // 线程池管理
    private ExecutorService threadPool;
    /**
     * Futures are only ever added here, except when release() cancels and clears them. A second
     * generation run therefore also waits on the futures left from the first one.
     */
    // Copy-on-write, so release() can clear it while the pool thread waits on its tasks.
    private List<Future<?>> extractionTasks = new CopyOnWriteArrayList<>();
    
    // 线程安全锁
    private final Object cacheLock = new Object();
    
    // FFmpeg占位实现标识
    private boolean useFFmpegFallback = false;

    /**
     * Receives the crop range in milliseconds. It is called from the scroll listener on every
     * scroll change, so it can fire many times during one drag or fling.
     */
    public interface OnCropAreaChangeListener {
        void onCropAreaChanged(long startTime, long endTime);
    }

    /**
     * Receives the new crop start in milliseconds; it is called just before the crop range
     * listener on each scroll update.
     */
    public interface OnPlayTimeChangeListener {
        void onPlayTimeChanged(long currentTime);
    }

    private OnPlayTimeChangeListener playTimeChangeListener;

    /**
     * All three constructors run init(), so every creation path, including inflation from XML,
     * gets the cache, the thread pool and the child views.
     */
    public JianyingTimelineLayout(Context context) {
        super(context);
        init();
    }

    public JianyingTimelineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public JianyingTimelineLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The scroll view is added before the crop overlay, so the overlay sits on top in the
     * FrameLayout's drawing order and receives touches first.
     */
    private void init() {
        setBackgroundColor(Color.parseColor("#1A1A1A"));
        
        // 初始化缓存系统
        initCacheSystem();
        
        // 初始化线程池
        threadPool = Executors.newFixedThreadPool(THREAD_POOL_SIZE);

        // 验证剪映逻辑尺寸
        Log.d(TAG, "剪映逻辑重构: 缩略图尺寸=" + frameWidth + "x" + frameHeight + "px");

        // 创建主要组件
        createUIComponents();
    }
    
    /**
     * 初始化缓存系统
     */
    private void initCacheSystem() {
        // 初始化内存缓存 - 使用LruCache提供线程安全和自动驱逐机制
        memoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
            // LruCache calls this on put and removal to keep its byte total, and the value must
            // not be negative; returning 0 for null, recycled or zero-size bitmaps means those
            // entries do not count toward the limit. The synchronized block re-enters cacheLock,
            // which callers of get and put already hold, and Java monitors are reentrant.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                synchronized (cacheLock) {
                    try {
                        if (bitmap == null) {
                            return 0;
                        }
                        
                        // 检查bitmap是否已被回收
                        if (bitmap.isRecycled()) {
                            Log.w(TAG, "尝试计算已回收bitmap的大小: " + key);
                            return 0;
                        }
                        
                        // 计算bitmap字节数，确保返回值不为负数
                        int byteCount = bitmap.getByteCount();
                        if (byteCount <= 0) {
                            Log.w(TAG, "bitmap字节数异常: " + byteCount + ", key: " + key);
                            return 0;
                        }
                        
                        // 在计算过程中再次检查状态
                        if (bitmap.isRecycled()) {
                            Log.w(TAG, "bitmap在计算过程中被回收: " + key);
                            return 0;
                        }
                        
                        return byteCount;
                    } catch (IllegalStateException e) {
                        // 处理bitmap状态异常
                        Log.w(TAG, "bitmap状态异常: " + e.getMessage() + ", key: " + key);
                        return 0;
                    } catch (Exception e) {
                        // 处理其他异常
                        Log.w(TAG, "计算bitmap大小时出错: " + e.getMessage() + ", key: " + key);
                        return 0;
                    }
                }
            }
            
            // Only logs evictions and does not recycle the bitmap, so a thumbnail dropped from the
            // cache stays drawable for any frameBitmaps slot or frame view that still points at
            // it.
            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // 当缓存项被移除时，记录日志
                if (evicted) {
                    try {
                        Log.d(TAG, "缓存项被驱逐: " + key + ", 大小: " + 
                            (oldValue != null && !oldValue.isRecycled() ? oldValue.getByteCount() : 0));
                    } catch (Exception e) {
                        Log.d(TAG, "缓存项被驱逐: " + key + ", 大小: 0 (已回收)");
                    }
                }
            }
        };
        
        // 初始化磁盘缓存目录
        diskCacheDir = new File(getContext().getCacheDir(), "frame_cache");
        // Files sit directly in a frame_cache folder under the app cache directory, named by the
        // MD5 key plus .jpeg; the key includes the video path, so one folder serves every instance
        // and video.
        if (!diskCacheDir.exists()) {
            diskCacheDir.mkdirs();
        }
        
        Log.d(TAG, "缓存系统初始化完成: 内存缓存=" + (MEMORY_CACHE_SIZE / 1024 / 1024) + "MB, 磁盘缓存=" + diskCacheDir.getAbsolutePath());
    }
    
    /**
     * 记录缓存状态日志
     */
    private void logCacheStatus() {
        // Called from cacheBitmap while cacheLock is already held. Worked: 32 RGB_565 thumbnails
        // are 32*64,800 = 2,073,600 bytes, logged as 24.7% of 8,388,608.
        if (memoryCache != null) {
            synchronized (cacheLock) {
                int currentSize = memoryCache.size();
                int maxSize = memoryCache.maxSize();
                Log.d(TAG, "缓存状态: 当前大小=" + currentSize + "B, 最大大小=" + maxSize + "B, 使用率=" + 
                    String.format("%.1f%%", (currentSize * 100.0f / maxSize)));
            }
        }
    }
    
    /**
     * 安全地回收bitmap，避免访问已回收的bitmap
     * @param bitmap 要回收的bitmap
     */
    private void safeRecycleBitmap(Bitmap bitmap) {
        // Checking null and isRecycled first makes a second call on the same bitmap do nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            try {
                bitmap.recycle();
            } catch (Exception e) {
                Log.w(TAG, "回收bitmap时出错: " + e.getMessage());
            }
        }
    }
    
    /**
     * 生成视频处理的唯一键
     * @param videoPath 视频路径
     * @return 处理键
     */
    private String generateVideoKey(String videoPath) {
        // Returns String.hashCode() as decimal text, so "a" gives "97", and distinct paths can
        // share a hash. A null path throws NullPointerException inside the try, which is caught,
        // and the null path itself is returned.
        try {
            return String.valueOf(videoPath.hashCode());
        } catch (Exception e) {
            Log.e(TAG, "生成视频键失败", e);
            return videoPath;
        }
    }
    
    /**
     * 安全清理缓存，避免并发问题
     */
    private void safeClearCache() {
        // Empties the memory cache by swapping in a new LruCache with the same maximum size under
        // cacheLock instead of removing entries one by one. The old entries get no entryRemoved
        // call and their bitmaps are not recycled here, so frame views keep drawing them.
        try {
            if (memoryCache != null) {
                synchronized (cacheLock) {
                    int currentSize = memoryCache.size();
                    int maxSize = memoryCache.maxSize();
                    Log.d(TAG, "安全清理缓存: 当前大小=" + currentSize + "B, 最大大小=" + maxSize + "B");
                    
                    // 重新创建LruCache实例，避免并发问题
                    try {
                        // LruCache无法直接获取所有项，这里仅记录缓存大小
                        Log.d(TAG, "准备替换缓存实例，旧缓存大小: " + currentSize + "B");
                    } catch (Exception e) {
                        Log.w(TAG, "处理旧缓存时出错: " + e.getMessage());
                    }
                    
                    // 创建新的缓存实例
                    memoryCache = new LruCache<String, Bitmap>(maxSize) {
                        @Override
                        protected int sizeOf(String key, Bitmap bitmap) {
                            synchronized (cacheLock) {
                                if (bitmap == null || bitmap.isRecycled()) {
                                    return 0;
                                }
                                try {
                                    return bitmap.getByteCount();
                                } catch (Exception e) {
                                    return 0;
                                }
                            }
                        }
                        
                        @Override
                        protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                            if (evicted) {
                                try {
                                    Log.d(TAG, "新缓存项被驱逐: " + key + ", 大小: " + 
                                        (oldValue != null && !oldValue.isRecycled() ? oldValue.getByteCount() : 0));
                                } catch (Exception e) {
                                    Log.d(TAG, "新缓存项被驱逐: " + key + ", 大小: 0 (已回收)");
                                }
                            }
                        }
                    };
                    
                    Log.d(TAG, "安全缓存清理完成: 清理前大小=" + currentSize + "B");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "安全清理内存缓存时出错: " + e.getMessage());
        }
    }

    /**
     * 创建UI组件
     */
    private void createUIComponents() {
        // 创建滚动视图
        createScrollView();

        // 创建帧容器
        createFrameContainer();

        // 创建裁剪区域视图
        createCropAreaView();
    }

    /**
     * 创建滚动视图
     */
    private void createScrollView() {
        // Touches are only handled inside the crop box's horizontal band, measured in the scroll
        // view's own coordinates. On a 1080 px wide view the box is 4*180 = 720 px and spans 180
        // to 900, so a drag starting at x = 100 is refused and the strip does not move.
        scrollView = new HorizontalScrollView(getContext()) {
            private float lastTouchX = 0;
            
            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                // 只在裁剪区域内的触摸才处理滚动
                if (cropAreaView != null) {
                    float touchX = ev.getX();
                    float cropAreaWidth = cropFrameCount * frameWidth;
                    float cropAreaStartX = (getWidth() - cropAreaWidth) / 2.0f;
                    float cropAreaEndX = cropAreaStartX + cropAreaWidth;
                    
                    // 如果触摸在裁剪区域内，让ScrollView处理触摸事件
                    if (touchX >= cropAreaStartX && touchX <= cropAreaEndX) {
                        return super.onTouchEvent(ev);
                    }
                    // 裁剪区域外的触摸不处理
                    return false;
                }
                
                return super.onTouchEvent(ev);
            }
            
            // Uses the same band test as onTouchEvent; outside it the scroll view neither
            // intercepts nor scrolls, so the gesture is left to its children.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // 只在裁剪区域内的触摸才拦截
                if (cropAreaView != null) {
                    float touchX = ev.getX();
                    float cropAreaWidth = cropFrameCount * frameWidth;
                    float cropAreaStartX = (getWidth() - cropAreaWidth) / 2.0f;
                    float cropAreaEndX = cropAreaStartX + cropAreaWidth;
                    
                    // 如果触摸在裁剪区域内，按ScrollView的规则拦截
                    if (touchX >= cropAreaStartX && touchX <= cropAreaEndX) {
                        return super.onInterceptTouchEvent(ev);
                    }
                    // 裁剪区域外的触摸不拦截
                    return false;
                }
                
                return super.onInterceptTouchEvent(ev);
            }
            
            // Reports the same width that setupContainerLayout gives the frame container, left
            // margin plus content plus right margin: 180 + 1889 + 180 = 2249 px on a 1080 px view.
            // Before the first layout getWidth() is 0, so the display width is used.
            @Override
            protected int computeHorizontalScrollRange() {
                int viewWidth = getWidth();
                if (viewWidth <= 0) {
                    viewWidth = getContext().getResources().getDisplayMetrics().widthPixels;
                }
                int cropAreaWidth = cropFrameCount * frameWidth;
                int cropStartX = (viewWidth - cropAreaWidth) / 2;
                return cropStartX + calculateTotalContentWidth() + (viewWidth - (cropStartX + cropAreaWidth));
            }

            @Override
            protected int computeHorizontalScrollOffset() {
                return getScrollX();
            }
        };
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setSmoothScrollingEnabled(true);
        // The ViewTreeObserver listener runs after scroll changes both from user drags and from
        // the programmatic scrollTo calls, which is why those calls set isInitializingScroll
        // first.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateVideoPlayTimeFromScroll();
            }
        });
        addView(scrollView);
    }

    /**
     * 创建帧容器
     */
    private void createFrameContainer() {
        frameContainer = new LinearLayout(getContext());
        frameContainer.setOrientation(LinearLayout.HORIZONTAL);
        frameContainer.setPadding(0, 0, 0, 0); // 移除垂直padding，让缩略图在LinearLayout中垂直居中

        // LayoutParams here resolves to FrameLayout.LayoutParams, which HorizontalScrollView
        // accepts because it is a FrameLayout; CENTER_VERTICAL centres the 180 px strip in the
        // taller scroll view. setupContainerLayout later replaces the width, height and left
        // padding.
        LayoutParams containerParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_VERTICAL;
        frameContainer.setLayoutParams(containerParams);

        scrollView.addView(frameContainer);
    }

    /**
     * 创建裁剪区域视图
     */
    private void createCropAreaView() {
        // The overlay fills the whole layout so its masks can dim everything outside the box,
        // while its onTouchEvent returns false so touches fall through to the scroll view
        // underneath.
        cropAreaView = new MovableCropAreaView(getContext());
        LayoutParams cropParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        cropAreaView.setLayoutParams(cropParams);
        addView(cropAreaView);
        
        // 设置裁剪区域变化监听
        cropAreaView.setOnCropAreaChangeListener(new OnCropAreaChangeListenerInternal() {
            @Override
            public void onCropAreaChanged(long startTime, long endTime) {
                // 更新裁剪时间范围
                cropStartTime = startTime;
                cropEndTime = endTime;
                
                if (cropAreaChangeListener != null) {
                    cropAreaChangeListener.onCropAreaChanged(startTime, endTime);
                }
            }
        });
    }

    /**
     * 设置视频源和裁剪信息
     */
    public void setVideoSource(String videoPath, float videoDuration, float cropDuration) {
        // Passing 0 for both initial times selects the default range in setupCropArea, which ends
        // at the video's end.
        setVideoSource(videoPath, videoDuration, cropDuration, 0, 0);
    }

    /**
     * 设置视频源和裁剪信息（带初始时间范围）
     */
    public void setVideoSource(String videoPath, float videoDuration, float cropDuration, long initialStartTime, long initialEndTime) {
        // The three steps must run in this order. The timestamps come first, then the crop range,
        // because generateThumbnails needs both: placeholders are marked from
        // originalCropStartTime and originalCropEndTime, and the first scroll position is computed
        // from the timestamps.
        this.videoPath = videoPath;
        this.videoDuration = videoDuration;
        this.cropDuration = cropDuration;

        Log.d(TAG, "设置视频源: " + videoPath + ", 时长: " + videoDuration + "秒, 裁剪: " + cropDuration + "秒");

        // 计算采样时间戳（每帧间隔为裁剪时长的1/4）
        calculateSampleTimestamps();

        // 设置裁剪区域
        setupCropArea(initialStartTime, initialEndTime);

        // 生成缩略图
        generateThumbnails();
    }

    /**
     * 计算采样时间戳
     */
    private void calculateSampleTimestamps() {
        sampleTimestamps.clear();
        
        // 转换为毫秒
        long videoDurationMs = (long)(videoDuration * 1000);
        
        // 检查视频时长是否为0或无效
        if (videoDurationMs <= 0) {
            // Returning with an empty list makes generateThumbnails stop before creating any
            // placeholder.
            Log.e(TAG, "视频时长无效: " + videoDuration + "秒 (" + videoDurationMs + "ms)，无法生成采样时间戳");
            return; // 直接返回，不生成任何时间戳
        }
        
        // 检查裁剪时长是否有效
        if (cropDuration <= 0) {
            Log.e(TAG, "裁剪时长无效: " + cropDuration + "秒，无法生成采样时间戳");
            return; // 直接返回，不生成任何时间戳
        }
        
        // 每帧代表(cropDuration / 4)秒
        float timePerFrame = cropDuration / cropFrameCount;
        // The interval is truncated to whole milliseconds. Worked: a 10.5 s video with a 4 s crop
        // gives timePerFrameMs = 1000 and totalFrames = floor(10500 / 1000) = 10, so samples at 0,
        // 1000, up to 9000 ms, then one more at 10499 ms below, 11 entries stored as microseconds.
        long timePerFrameMs = (long)(timePerFrame * 1000); // 转换为毫秒
        
        // 计算需要多少帧来覆盖整个视频时长
        int totalFrames = (int) Math.floor((double) videoDurationMs / timePerFrameMs);
        
        // 生成均匀分布的时间戳
        for (int i = 0; i < totalFrames; i++) {
            long timestampMs = i * timePerFrameMs;
            if (timestampMs < videoDurationMs) {
                sampleTimestamps.add(timestampMs * 1000); // 转换为微秒
            }
        }
        
        // 如果最后一个时间戳早于视频末尾，补充视频末尾的一帧
        if (!sampleTimestamps.isEmpty() && sampleTimestamps.get(sampleTimestamps.size() - 1) < (videoDurationMs - 1) * 1000) {
            sampleTimestamps.add((videoDurationMs - 1) * 1000);
        }
        
        // 验证时间一致性：计算总时长与原视频时长的差不超过一个采样间隔
        long totalCalculatedDuration = totalFrames * timePerFrameMs;
        boolean isTimeConsistent = Math.abs(totalCalculatedDuration - videoDurationMs) <= timePerFrameMs;
        
        Log.d(TAG, "采样时间戳计算完成: 视频时长=" + videoDurationMs + "ms, " +
                "裁剪模板时长=" + cropDuration + "s, 采样间隔=" + timePerFrameMs + "ms, " +
                "总帧数=" + sampleTimestamps.size() + ", 每帧代表" + timePerFrame + "秒, " +
                "4帧=" + cropDuration + "秒裁剪区间");
        Log.d(TAG, "时间一致性验证: 计算总时长=" + totalCalculatedDuration + "ms, 一致性=" + isTimeConsistent);
        
        // 调试信息：显示前几个时间戳
        for (int i = 0; i < Math.min(5, sampleTimestamps.size()); i++) {
            Log.d(TAG, "时间戳[" + i + "]=" + (sampleTimestamps.get(i) / 1000) + "ms");
        }
    }

    /**
     * 设置裁剪区域（带初始时间范围）
     */
    private void setupCropArea(long initialStartTime, long initialEndTime) {
        long videoDurationMs = (long)(videoDuration * 1000);
        long cropDurationMs = (long)(cropDuration * 1000);
        
        Log.d(TAG, "setupCropArea输入参数: initialStartTime=" + initialStartTime + "ms, initialEndTime=" + initialEndTime + "ms, videoDurationMs=" + videoDurationMs + "ms, cropDurationMs=" + cropDurationMs + "ms");
        
        // Either initial time being positive selects the caller's range. The start is clamped to
        // 0..duration and the end to at least start + 100 ms and at most the duration: start 2000
        // and end 0 on a 10500 ms video give 2000..2100.
        if (initialStartTime > 0 || initialEndTime > 0) {
            // 使用指定的初始时间范围
            cropStartTime = Math.max(0, Math.min(initialStartTime, videoDurationMs));
            cropEndTime = Math.min(videoDurationMs, Math.max(initialEndTime, cropStartTime + 100));
            Log.d(TAG, "使用指定时间范围: cropStartTime=" + cropStartTime + "ms, cropEndTime=" + cropEndTime + "ms");
        } else {
            // 使用默认逻辑：裁剪区域右边框对齐视频结束时间
            // 确保开始时间不小于0
            long calculatedStartTime = videoDurationMs - cropDurationMs;
            cropStartTime = Math.max(0, calculatedStartTime);
            cropEndTime = videoDurationMs;
            Log.d(TAG, "使用默认时间范围: cropStartTime=" + cropStartTime + "ms, cropEndTime=" + cropEndTime + "ms, 计算过程: videoDurationMs=" + videoDurationMs + "ms - cropDurationMs=" + cropDurationMs + "ms = " + calculatedStartTime + "ms");
        }
        
        // 保存原始裁剪时间范围
        originalCropStartTime = cropStartTime;
        originalCropEndTime = cropEndTime;
        
        Log.d(TAG, "裁剪区域设置完成: cropStartTime=" + cropStartTime + "ms - " + 
                cropEndTime + "ms (" + 
                (cropStartTime / 1000.0f) + "s - " + 
                (cropEndTime / 1000.0f) + "s), 裁剪时长=" + 
                cropDuration + "s");
        
        Log.d(TAG, "原始裁剪区域保存: originalCropStartTime=" + originalCropStartTime + "ms, originalCropEndTime=" + originalCropEndTime + "ms");
    }

    /**
     * 生成缩略图
     */
    private void generateThumbnails() {
        // Runs on the caller's thread up to the execute call and builds child views in
        // createPlaceholderFrames, so it has to be called on the UI thread; only the extraction
        // runs on the pool.
        Log.d(TAG, "开始生成缩略图: " + videoPath);
        
        // 检查采样时间戳是否有效
        if (sampleTimestamps.isEmpty()) {
            Log.e(TAG, "采样时间戳为空，无法生成缩略图。视频时长: " + videoDuration + "秒");
            return;
        }

        // 检查线程池是否可用
        if (threadPool == null || threadPool.isShutdown()) {
            Log.w(TAG, "线程池不可用，无法生成缩略图");
            return;
        }

        // Set before the placeholders are built, so callers polling isGeneratingRealFrames see
        // true as soon as the strip appears.
        isGeneratingRealFrames = true;

        // 首先创建占位帧
        createPlaceholderFrames();

        // 在后台线程进行真实帧提取
        try {
            // The coordinating Runnable occupies one pool thread for the whole run. If the
            // retriever path throws, the fallback flag is set and stays set, so this and every
            // later run goes through the fallback method, which wraps the same extraction in a
            // catch that clears isGeneratingRealFrames.
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (useFFmpegFallback) {
                            generateThumbnailsWithFFmpeg();
                        } else {
                            generateThumbnailsWithMediaMetadataRetriever();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "生成缩略图失败", e);
                        // 如果主要方案失败，尝试FFmpeg回退
                        if (!useFFmpegFallback) {
                            Log.w(TAG, "回退到FFmpeg方案");
                            useFFmpegFallback = true;
                            generateThumbnailsWithFFmpeg();
                        }
                    }
                }
            });
        } catch (Exception e) {
            // Lands here when the pool rejects the task, for example after release() has shut it
            // down.
            Log.w(TAG, "提交缩略图生成任务失败: " + e.getMessage());
            isGeneratingRealFrames = false;
        }
    }

    /**
     * 使用MediaMetadataRetriever生成缩略图
     */
    private void generateThumbnailsWithMediaMetadataRetriever() throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        
        try {
            // setDataSource throws IllegalArgumentException for a path it cannot open; that
            // propagates out of this method to the coordinator's catch, which switches to the
            // fallback.
            retriever.setDataSource(videoPath);
            // frameBitmaps is cleared off the UI thread while the UI may still be reading the
            // placeholders, so this and the tasks below change it under synchronized(frameBitmaps)
            // and the UI reads a copy taken under the same lock.
            synchronized (frameBitmaps) {
                frameBitmaps.clear();
            }
            
            // 使用计数器跟踪成功生成的帧数
            final int[] successCount = {0};
            
            // 为每个时间戳提交提取任务
            for (int i = 0; i < sampleTimestamps.size(); i++) {
                // 检查线程池状态
                if (threadPool == null || threadPool.isShutdown()) {
                    Log.w(TAG, "线程池已关闭，停止提交新任务");
                    break;
                }
                
                // Each task captures its own timestamp and index; the index picks the frameBitmaps
                // slot, so results land in timeline order whatever order the tasks finish in.
                final long timestamp = sampleTimestamps.get(i);
                final int index = i; // final变量供匿名内部类使用
                
                try {
                    // 提交任务到线程池
                    Future<?> future = threadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // 生成缓存键
                                String cacheKey = generateCacheKey(timestamp);
                                
                                // 尝试从缓存获取
                                Bitmap bitmap = getCachedBitmap(cacheKey);
                                if (bitmap == null) {
                                    // 从视频提取源图
                                    Bitmap sourceBitmap = retriever.getFrameAtTime(timestamp, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                                    if (sourceBitmap != null) {
                                        // 压缩bitmap以减少内存占用
                                        Bitmap compressedBitmap = compressBitmap(sourceBitmap);
                                        // 缓存压缩后的bitmap
                                        cacheBitmap(cacheKey, compressedBitmap);
                                        // 写入帧列表
                                        synchronized (frameBitmaps) {
                                            // 确保列表有足够的空间
                                            while (frameBitmaps.size() <= index) {
                                                // Grows the list with nulls so set(index) is in
                                                // range: if index 7 finishes first on an empty list,
                                                // slots 0 to 6 stay null until their own tasks fill
                                                // them.
                                                frameBitmaps.add(null);
                                            }
                                            frameBitmaps.set(index, compressedBitmap);
                                        }
                                        successCount[0]++;
                                        
                                        // 回收源图
                                        if (sourceBitmap != compressedBitmap) {
                                            sourceBitmap.recycle();
                                        }
                                    } else {
                                        // 解码失败，使用空白位图
                                        Bitmap emptyBitmap = createEmptyBitmap();
                                        // 写入帧列表
                                        synchronized (frameBitmaps) {
                                            // 确保列表有足够的空间
                                            while (frameBitmaps.size() <= index) {
                                                frameBitmaps.add(null);
                                            }
                                            // A failed decode still fills its slot, so the strip
                                            // keeps one view per sample time.
                                            frameBitmaps.set(index, emptyBitmap);
                                        }
                                        Log.w(TAG, "第" + index + "帧解码失败，使用空白位图");
                                    }
                                } else {
                                    // 从缓存获取成功，写入帧列表
                                    synchronized (frameBitmaps) {
                                        // 确保列表有足够的空间
                                        while (frameBitmaps.size() <= index) {
                                            frameBitmaps.add(null);
                                        }
                                        frameBitmaps.set(index, bitmap);
                                    }
                                    Log.d(TAG, "从缓存获取第" + index + "帧");
                                }
                                
                                // 每处理5帧或最后一帧时，更新UI显示
                                if ((index + 1) % 5 == 0 || index == sampleTimestamps.size() - 1) {
                                    post(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateFrameContainer();
                                            updateCropAreaView();
                                        }
                                    });
                                }
                            } catch (Exception e) {
                                // Any exception inside a task is turned into a blank slot, so
                                // future.get() below sees a normal completion for it.
                                Log.e(TAG, "处理第" + index + "帧时出错", e);
                                // 使用空白位图作为回退
                                Bitmap emptyBitmap = createEmptyBitmap();
                                synchronized (frameBitmaps) {
                                    while (frameBitmaps.size() <= index) {
                                        frameBitmaps.add(null);
                                    }
                                    frameBitmaps.set(index, emptyBitmap);
                                }
                            }
                        }
                    });
                    // The future is kept so the wait loop below and release() can reach it.
                    extractionTasks.add(future);
                    
                } catch (Exception e) {
                    // Submission fails once the pool is shut down; the slot still gets a blank
                    // bitmap so the frame count stays equal to the sample count.
                    Log.w(TAG, "提交第" + index + "帧任务失败: " + e.getMessage());
                    // 使用空白位图作为回退
                    Bitmap emptyBitmap = createEmptyBitmap();
                    synchronized (frameBitmaps) {
                        while (frameBitmaps.size() <= index) {
                            frameBitmaps.add(null);
                        }
                        frameBitmaps.set(index, emptyBitmap);
                    }
                }
            }
            
            // 等待所有任务完成
            for (Future<?> future : extractionTasks) {
                // The wait keeps the retriever open while the tasks use it, since the finally
                // block releases it right after. CancellationException from futures cancelled by
                // release() is caught here and the loop carries on.
                try {
                    future.get();
                } catch (Exception e) {
                    Log.e(TAG, "等待任务完成时出错", e);
                }
            }
            
            Log.d(TAG, "缩略图生成完成: 成功" + successCount[0] + "帧, 总共" + frameBitmaps.size() + "帧");
            
            // 在主线程更新UI
            post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread after every wait has returned.
                    // updateCropAreaView(true) posts a scroll to the saved range, and
                    // adjustScrollPositionAfterThumbnailGeneration then compares that target with
                    // the current scrollX and posts a second scroll only when they differ by more
                    // than 20 px.
                    updateFrameContainer();
                    updateCropAreaView(true); // 触发滚动位置调整
                    isGeneratingRealFrames = false;
                    
                    // 缩略图生成完成后，将滚动位置调整到原始裁剪区域
                    adjustScrollPositionAfterThumbnailGeneration();
                    
                    Log.d(TAG, "缩略图生成完成，UI更新完成");
                }
            });
            
        } finally {
            // Released in finally, so a failure in setDataSource or in the loop still frees the
            // native retriever.
            retriever.release();
        }
    }

    /**
     * 使用FFmpeg生成缩略图（占位实现）
     */
    private void generateThumbnailsWithFFmpeg() {
        // Runs the same MediaMetadataRetriever extraction but catches its failure and clears
        // isGeneratingRealFrames, because in that case no final UI post runs.
        Log.d(TAG, "使用FFmpeg生成缩略图");
        
        // 目前使用MediaMetadataRetriever作为回退方案
        try {
            generateThumbnailsWithMediaMetadataRetriever();
        } catch (Exception e) {
            Log.e(TAG, "生成缩略图失败: " + e.getMessage());
            isGeneratingRealFrames = false;
        }
    }

    /**
     * 压缩bitmap以减少内存占用
     */
    private Bitmap compressBitmap(Bitmap sourceBitmap) {
        // Scales to 180x180 whatever the source's aspect ratio, so a 1920x1080 frame is squeezed
        // horizontally. The RGB_565 copy uses 2 bytes per pixel instead of ARGB_8888's 4, 64,800
        // bytes in all, and has no alpha. On failure the source is returned unchanged, so callers
        // compare before recycling.
        try {
            // 缩放到THUMBNAIL_SIZE
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE, true);
            
            // 转为RGB_565格式以减少内存占用
            Bitmap compressedBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, false);
            
            // 回收中间结果
            if (scaledBitmap != compressedBitmap) {
                scaledBitmap.recycle();
            }
            
            return compressedBitmap;
        } catch (Exception e) {
            Log.e(TAG, "压缩bitmap失败", e);
            return sourceBitmap; // 如果压缩失败，返回原bitmap
        }
    }

    /**
     * 创建空白位图
     */
    private Bitmap createEmptyBitmap() {
        // Blank of thumbnail size, used wherever a frame cannot be produced, so its cell looks
        // like the others and keeps the strip's frame count.
        Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.RGB_565);
        bitmap.eraseColor(Color.parseColor("#333333"));
        return bitmap;
    }

    /**
     * 创建带有时间标记的占位图
     */
    private Bitmap createPlaceholderBitmapWithTimeMark(int index) {
        // 使用固定的THUMBNAIL_SIZE以确保与缩略图尺寸一致
        Bitmap bitmap = Bitmap.createBitmap(THUMBNAIL_SIZE, THUMBNAIL_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // 绘制灰色矩形背景
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.parseColor("#333333"));
        canvas.drawRect(0, 0, THUMBNAIL_SIZE, THUMBNAIL_SIZE, paint);

        // 检查是否在裁剪区域内，如果是则显示时间标记
        boolean isInCropArea = isFrameInCropArea(index);
        if (isInCropArea) {
            // 绘制简单的黄色时间标记
            paint.setColor(Color.YELLOW);
            paint.setStyle(Paint.Style.FILL);
            
            // 时间标记为三个居中的小圆点
            canvas.drawCircle(THUMBNAIL_SIZE / 2 - 8, THUMBNAIL_SIZE / 2, 4, paint);
            canvas.drawCircle(THUMBNAIL_SIZE / 2, THUMBNAIL_SIZE / 2, 4, paint);
            canvas.drawCircle(THUMBNAIL_SIZE / 2 + 8, THUMBNAIL_SIZE / 2, 4, paint);
        }

        return bitmap;
    }

    /**
     * 检查指定帧是否在裁剪区域内
     */
    private boolean isFrameInCropArea(int frameIndex) {
        // A saved range starting at 0 counts as no range here, so then no placeholder gets dots.
        // Worked: range 6500..10500 with samples every 1000 ms plus 10499 marks the frames at
        // 7000, 8000, 9000 and 10499 ms. frameIndex must be a valid index into sampleTimestamps.
        if (originalCropStartTime <= 0 || originalCropEndTime <= originalCropStartTime) {
            return false; // 没有裁剪区域
        }

        long frameTime = sampleTimestamps.get(frameIndex) / 1000; // 转换为毫秒
        return frameTime >= originalCropStartTime && frameTime <= originalCropEndTime;
    }

    /**
     * 创建占位符帧
     */
    private void createPlaceholderFrames() {
        Log.d(TAG, "创建占位符帧");
        // Old bitmaps are dropped rather than recycled, since the cache may still hold them. One
        // placeholder per sample makes frameBitmaps.size() equal sampleTimestamps.size(), which
        // the width and scroll calculations rely on.
        frameBitmaps.clear();
        
        // 确保占位帧数量与采样时间戳数量一致
        for (int i = 0; i < sampleTimestamps.size(); i++) {
            Bitmap placeholder = createPlaceholderBitmapWithTimeMark(i);
            frameBitmaps.add(placeholder);
        }
        
        // 使用统一的时间计算逻辑更新帧容器
        updateFrameContainerWithConsistentCalculation();
        // Runs before any real frame exists, so the strip and box appear at the saved range at
        // once; the scroll itself is posted and happens later on the UI thread.
        updateCropAreaView();
        
        // 立即滚动到初始位置，确保裁剪区域正确显示
        scrollToInitialPositionImmediately();
        
        Log.d(TAG, "占位符帧创建完成: " + frameBitmaps.size() + "帧，已滚动到初始位置");
    }

    /**
     * 生成缓存键
     */
    private String generateCacheKey(long timestamp) {
        // MD5 of path, underscore and microsecond timestamp, written as 32 lowercase hex
        // characters; the '0' padding keeps each byte two characters, so 0x0a becomes "0a" not
        // "a". getBytes() uses the platform default charset. If MD5 is unavailable the raw string
        // becomes the key and so also the disk file name.
        try {
            String input = videoPath + "_" + timestamp;
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) sb.append('0');
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "生成缓存键失败", e);
            return videoPath + "_" + timestamp;
        }
    }

    /**
     * 从缓存获取bitmap
     */
    private Bitmap getCachedBitmap(String cacheKey) {
        // 先从内存缓存获取
        try {
            // Checks memory first, then disk; a disk hit is decoded and put into memory so the
            // next lookup is a memory hit. Returns null when neither tier has a usable bitmap,
            // which tells the caller to extract the frame. An error in one tier is logged and the
            // next tier is tried.
            if (memoryCache != null) {
                synchronized (cacheLock) {
                    Bitmap bitmap = memoryCache.get(cacheKey);
                    if (bitmap != null && !bitmap.isRecycled()) {
                        return bitmap;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "从内存缓存获取bitmap时出错: " + e.getMessage());
        }
        
        // 再从磁盘缓存获取
        try {
            if (diskCacheDir != null) {
                File cacheFile = new File(diskCacheDir, cacheKey + ".jpeg");
                if (cacheFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        // 放入内存缓存
                        if (memoryCache != null) {
                            synchronized (cacheLock) {
                                memoryCache.put(cacheKey, bitmap);
                            }
                        }
                        return bitmap;
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "从磁盘缓存读取失败: " + e.getMessage());
        }
        
        return null;
    }
    
    /**
     * 将bitmap放入缓存
     */
    private void cacheBitmap(String cacheKey, Bitmap bitmap) {
        // Writes to both tiers, and a failure in one does not stop the other. Putting a key that
        // is already present replaces the old entry, which LruCache reports through entryRemoved
        // with evicted false, so nothing is logged for it.
        if (bitmap == null || bitmap.isRecycled()) {
            Log.w(TAG, "尝试缓存无效的bitmap");
            return;
        }

        // 放入内存缓存
        try {
            if (memoryCache != null) {
                synchronized (cacheLock) {
                    memoryCache.put(cacheKey, bitmap);
                    logCacheStatus(); // 记录缓存状态
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "写入内存缓存失败: " + e.getMessage());
        }
        
        // 放入磁盘缓存
        try {
            if (diskCacheDir != null) {
                File cacheFile = new File(diskCacheDir, cacheKey + ".jpeg");
                // The file holds a lossy JPEG copy at quality 80; later disk hits return the
                // decoded JPEG, not the RGB_565 bitmap stored in memory.
                FileOutputStream fos = new FileOutputStream(cacheFile);
                bitmap.compress(Bitmap.CompressFormat.JPEG, THUMBNAIL_QUALITY, fos);
                fos.close();
            }
        } catch (Exception e) {
            Log.w(TAG, "写入磁盘缓存失败: " + e.getMessage());
        }
    }

    /**
     * 使用一致计算逻辑更新帧容器
     */
    private void updateFrameContainerWithConsistentCalculation() {
        // Copies the list under its lock so pool threads can keep filling slots while views are
        // built. Every view is rebuilt on each call, null slots get no view, and each view gets
        // its index against the total so the first and last cells draw rounded corners.
        List<Bitmap> frames;
        synchronized (frameBitmaps) {
            frames = new ArrayList<>(frameBitmaps);
        }
        Log.d(TAG, "使用一致计算逻辑更新帧容器: frameBitmaps.size()=" + frames.size());
        frameContainer.removeAllViews();

        if (frames.isEmpty()) {
            Log.w(TAG, "frameBitmaps为空，无法更新容器");
            return;
        }

        int totalFrames = frames.size();

        // 使用动态时间计算逻辑
        for (int i = 0; i < totalFrames; i++) {
            Bitmap bitmap = frames.get(i);
            if (bitmap != null) {
                FrameThumbnailView frameView = new FrameThumbnailView(getContext());
                frameView.setBitmap(bitmap);
                frameView.setFrameHeight(frameHeight);
                frameView.setFrameIndex(i, totalFrames);

                // 使用动态宽度计算逻辑
                int frameWidthForThisFrame = calculateFrameWidth(i, totalFrames);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(frameWidthForThisFrame, frameHeight);
                frameView.setLayoutParams(params);
                frameContainer.addView(frameView);
            }
        }

        // 设置容器布局
        setupContainerLayout();
        
        Log.d(TAG, "一致计算逻辑帧容器更新完成: 添加了" + frames.size() + "个视图");
    }

    /**
     * 动态计算帧宽度
     * 实现时间与距离的线性关系
     */
    private int calculateFrameWidth(int frameIndex, int totalFrames) {
        // 如果是最后一帧，使用动态宽度计算
        if (frameIndex == totalFrames - 1) {
            // Only the last frame can differ from 180 px: its width is frameWidth scaled by how
            // much of one interval it covers, with its start taken as index * interval. Worked for
            // 10.5 s and a 4 s crop: start 10 * 1000 = 10000, end 10499, span 499 ms, width
            // (int)(180 * 0.499) = 89 px. For a 10 s video the start is 10000 and end 9999, a
            // negative span, so the width stays 180.
            long timePerFrameMs = (long)((cropDuration / cropFrameCount) * 1000);
            long videoDurationMs = (long)(videoDuration * 1000);
            
            // 计算最后一帧的时间范围
            long lastFrameStartTime = frameIndex * timePerFrameMs;
            long lastFrameEndTime = videoDurationMs - 1;
            long lastFrameDuration = lastFrameEndTime - lastFrameStartTime;
            
            // 最后一帧按时长与标准时长的比例计算宽度
            if (lastFrameDuration > 0) {
                float ratio = (float) lastFrameDuration / timePerFrameMs;
                int dynamicWidth = (int) (frameWidth * ratio);
                // 确保最小宽度为1像素，避免0宽度的视图
                dynamicWidth = Math.max(1, dynamicWidth);
                Log.d(TAG, "帧[" + frameIndex + "]动态宽度计算: 总时长=" + videoDurationMs + 
                      "ms, 采样间隔=" + timePerFrameMs + "ms, 最后一帧开始=" + lastFrameStartTime + 
                      "ms, 最后一帧结束=" + lastFrameEndTime + "ms, 最后一帧时长=" + lastFrameDuration + 
                      "ms, 实际宽度=" + dynamicWidth);
                return dynamicWidth;
            } else {
                // 如果最后一帧时长不为正，使用默认宽度
                return frameWidth;
            }
        } else {
            // 其他帧使用标准宽度
            return frameWidth;
        }
    }

    /**
     * 动态计算帧宽度（以当前帧数为总帧数）
     */
    private int calculateFrameWidth(int frameIndex) {
        return calculateFrameWidth(frameIndex, frameBitmaps.size());
    }

    /**
     * 设置容器布局参数
     */
    private void setupContainerLayout() {
        // 设置容器高度为固定值
        ViewGroup.LayoutParams containerParams = frameContainer.getLayoutParams();
        if (containerParams == null) {
            containerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, frameHeight);
            frameContainer.setLayoutParams(containerParams);
        } else {
            containerParams.height = frameHeight;
            frameContainer.setLayoutParams(containerParams);
        }

        // 设置容器最小宽度以确保裁剪逻辑
        int totalFrames = frameBitmaps.size();
        int totalContentWidth = 0;
        
        // 计算所有帧的总宽度（使用动态宽度计算）
        for (int i = 0; i < totalFrames; i++) {
            totalContentWidth += calculateFrameWidth(i, totalFrames);
        }
        
        // 确保容器宽度包含裁剪逻辑所需的边距
        int visibleCropAreaWidth = cropFrameCount * frameWidth; // 裁剪区域总宽度（4*frameWidth）
        int realScreenWidth = getWidth();
        if (realScreenWidth <= 0) {
            realScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        
        // 计算左右边距
        int cropAreaStartX = (realScreenWidth - visibleCropAreaWidth) / 2; // 裁剪区域开始位置
        int cropAreaEndX = cropAreaStartX + visibleCropAreaWidth; // 裁剪区域结束位置
        
        // 左侧边距：裁剪区域开始到屏幕左边界的距离
        int leftPadding = cropAreaStartX;
        // 右侧边距：屏幕右边界到裁剪区域结束的距离
        int rightPadding = realScreenWidth - cropAreaEndX;
        
        // 容器总宽度 = 左边距 + 内容宽度 + 右边距
        int minRequiredWidth = leftPadding + totalContentWidth + rightPadding;
        
        // Worked on a 1080 px view with 1889 px of frames: the 720 px box spans 180..900, so 180 +
        // 1889 + 180 = 2249 px. Only the left margin is padding; the right margin is width past
        // the last frame. Together they let scrollX run from 0, first frame under the box's left
        // edge, to 2249 - 1080 = 1169, last frame's end under its right edge.
        containerParams.width = minRequiredWidth;
        frameContainer.setLayoutParams(containerParams);
        frameContainer.setMinimumWidth(minRequiredWidth);
        
        // 设置左边距，让第一帧从裁剪框左边界开始
        frameContainer.setPadding(leftPadding, 0, 0, 0);
        
        // 强制重新测量和布局
        frameContainer.requestLayout();
        // Layout is requested on the container, the scroll view and this layout so the new width
        // and padding take effect in the next layout pass.
        scrollView.requestLayout();
        requestLayout();
        
        Log.d(TAG, "容器布局设置: cropStartX=" + cropAreaStartX + ", cropEndX=" + cropAreaEndX + 
              ", totalContentWidth=" + totalContentWidth + ", requiredWidth=" + minRequiredWidth +
              ", leftPadding=" + leftPadding + ", rightPadding=" + rightPadding);
    }

    /**
     * 更新帧容器
     */
    private void updateFrameContainer() {
        updateFrameContainerWithConsistentCalculation();
    }

    /**
     * 更新裁剪区域视图
     */
    private void updateCropAreaView() {
        updateCropAreaView(false);
    }

    /**
     * 更新裁剪区域视图（带滚动位置调整选项）
     */
    private void updateCropAreaView(boolean adjustScrollPosition) {
        // Returns early while frameBitmaps is empty, leaving the overlay's stored area and height
        // as they were.
        if (frameBitmaps.isEmpty()) {
            Log.w(TAG, "frameBitmaps为空，无法更新裁剪区域");
            return;
        }

        // 计算裁剪区域应该位于容器的哪个位置
        int visibleCropAreaWidth = cropFrameCount * frameWidth; // 裁剪区域总宽度（4*frameWidth）
        int realScreenWidth = getWidth();
        if (realScreenWidth <= 0) {
            realScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        
        // 裁剪区域在屏幕中居中
        int cropAreaStartX = (realScreenWidth - visibleCropAreaWidth) / 2;
        int cropAreaEndX = cropAreaStartX + visibleCropAreaWidth;
        
        // 设置裁剪区域
        cropAreaView.setCropArea(cropAreaStartX, cropAreaEndX, realScreenWidth);
        cropAreaView.setFrameHeight(frameHeight);
        
        // 如果需要调整滚动位置，则执行滚动
        if (adjustScrollPosition && originalCropStartTime >= 0 && originalCropEndTime > originalCropStartTime) {
            scrollToInitialPositionImmediately();
        }
        
        cropAreaView.invalidate();
        
        Log.d(TAG, "裁剪区域视图更新: cropAreaStartX=" + cropAreaStartX + 
                ", cropAreaEndX=" + cropAreaEndX + ", cropWidth=" + visibleCropAreaWidth + 
                ", viewWidth=" + realScreenWidth);
    }

    /**
     * 根据滚动位置更新视频播放时间
     */
    private void updateVideoPlayTimeFromScroll() {
        // Runs on every scroll change. The box's left edge sits at scrollX in frame coordinates
        // because the container's left padding equals the box's screen offset: screen x 180, plus
        // scrollX, minus 180 padding, gives scrollX.
        if (frameBitmaps.isEmpty() || videoDuration <= 0 || cropDuration <= 0) {
            return;
        }
        
        // 如果正在初始化滚动位置，不更新播放时间
        if (isInitializingScroll) {
            return;
        }

        int scrollX = scrollView.getScrollX();
        Log.d(TAG, "updateVideoPlayTimeFromScroll: 获取到scrollX=" + scrollX);
        
        // 获取真实的屏幕宽度
        int realScreenWidth = getWidth();
        if (realScreenWidth <= 0) {
            realScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }

        // 裁剪区域的宽度
        int cropWidth = cropFrameCount * frameWidth;
        // 裁剪区域居中时的开始位置
        int cropAreaStartX = (realScreenWidth - cropWidth) / 2;

        // 计算左右边框在时间轴内容中的位置
        // 左边框位置 = scrollX（当前滚动位置）
        // 右边框位置 = scrollX + cropWidth（当前滚动位置 + 裁剪区域宽度）
        int leftBorderX = scrollX;
        int rightBorderX = scrollX + cropWidth;

        // 调试日志
        Log.d(TAG, "边框位置计算: scrollX=" + scrollX + ", cropAreaStartX=" + cropAreaStartX + 
                   ", cropWidth=" + cropWidth + ", leftBorderX=" + leftBorderX + 
                   ", rightBorderX=" + rightBorderX);

        // 计算左右边框所在的帧索引
        // 使用动态时间计算逻辑，支持最后一帧宽度不一致的情况
        int totalFrames = frameBitmaps.size();
        int left_frame_index = 0;
        float leftPositionInFrame = 0;
        
        // 总时间轴宽度
        int totalTimelineWidth = 0;
        for (int i = 0; i < totalFrames; i++) {
            totalTimelineWidth += calculateFrameWidth(i, totalFrames);
        }
        Log.d(TAG, "总时间轴宽度: " + totalTimelineWidth);
        
        // 查找左边框所在的帧
        int currentX = 0;
        // Walks the frame widths to find the frame under the left edge and the fraction into it.
        // Worked: scrollX 450 with 180 px frames falls in frame 2 (360..540) at (450 - 360) / 180
        // = 0.5. Fractions below 0.01, under 1.8 px into a full frame, snap to the frame's start.
        for (int i = 0; i < totalFrames; i++) {
            int thisFrameWidth = calculateFrameWidth(i, totalFrames);
            int frameEndX = currentX + thisFrameWidth;
            
            Log.d(TAG, "左边框计算: 帧[" + i + "] 宽度=" + thisFrameWidth + 
                       ", 开始位置=" + currentX + ", 结束位置=" + frameEndX + 
                       ", 目标位置=" + leftBorderX);
            
            if (leftBorderX >= currentX && leftBorderX < frameEndX) {
                // 左边框在这一帧，计算在帧内的位置比例
                leftPositionInFrame = (float)(leftBorderX - currentX) / thisFrameWidth;
                leftPositionInFrame = Math.max(0, Math.min(1, leftPositionInFrame));
                // 小于0.01的偏移视为0
                if (leftPositionInFrame < 0.01f) leftPositionInFrame = 0;
                left_frame_index = i;
                Log.d(TAG, "左边框匹配: 帧[" + i + "], 位置=" + leftPositionInFrame);
                break;
            }
            currentX = frameEndX;
        }
        
        // 如果左边框超出时间轴范围，使用边界帧
        if (leftBorderX < 0) {
            left_frame_index = 0;
            leftPositionInFrame = 0;
            Log.d(TAG, "左边框超出左边界，使用第一帧");
        } else if (leftBorderX >= totalTimelineWidth) {
            left_frame_index = totalFrames - 1;
            leftPositionInFrame = 1;
            Log.d(TAG, "左边框超出右边界，使用最后一帧");
        }
        
        // 确保帧索引在有效范围内
        left_frame_index = Math.max(0, Math.min(totalFrames - 1, left_frame_index));
        
        // 查找右边框所在的帧
        int right_frame_index = 0;
        float rightPositionInFrame = 0;
        currentX = 0;
        
        for (int i = 0; i < totalFrames; i++) {
            int thisFrameWidth = calculateFrameWidth(i, totalFrames);
            int frameEndX = currentX + thisFrameWidth;
            
            Log.d(TAG, "右边框计算: 帧[" + i + "] 宽度=" + thisFrameWidth + 
                       ", 开始位置=" + currentX + ", 结束位置=" + frameEndX + 
                       ", 目标位置=" + rightBorderX);
            
            if (rightBorderX >= currentX && rightBorderX < frameEndX) {
                // 右边框在这一帧，计算在帧内的位置比例
                rightPositionInFrame = (float)(rightBorderX - currentX) / thisFrameWidth;
                rightPositionInFrame = Math.max(0, Math.min(1, rightPositionInFrame));
                right_frame_index = i;
                Log.d(TAG, "右边框匹配: 帧[" + i + "], 位置=" + rightPositionInFrame);
                break;
            }
            currentX = frameEndX;
        }
        
        // 如果右边框超出时间轴范围，使用边界帧
        if (rightBorderX < 0) {
            right_frame_index = 0;
            rightPositionInFrame = 0;
            Log.d(TAG, "右边框超出左边界，使用第一帧");
        } else if (rightBorderX >= totalTimelineWidth) {
            right_frame_index = totalFrames - 1;
            rightPositionInFrame = 1;
            Log.d(TAG, "右边框超出右边界，使用最后一帧");
        }
        
        // 确保帧索引在有效范围内
        right_frame_index = Math.max(0, Math.min(totalFrames - 1, right_frame_index));

        // 计算裁剪开始和结束时间
        long videoDurationMs = (long)(videoDuration * 1000);
        long cropDurationMs = (long)(cropDuration * 1000);

        // 计算每帧代表的时间（毫秒）
        long timePerFrameMs = (long)((cropDuration / cropFrameCount) * 1000);

        // 左边框时间 = 左边框之前所有帧的时间 + 左边框在帧内的时间偏移
        long framesTimeBeforeLeft = 0;
        // Each frame before the left edge counts one full interval, and the fraction is taken of
        // one interval, even for the narrower last frame. Worked: frame 2 at 0.5 with 1000 ms
        // intervals gives 2000 + 500 = 2500 ms, and with a 4000 ms crop an end of 6500 ms.
        for (int i = 0; i < left_frame_index; i++) {
            framesTimeBeforeLeft += timePerFrameMs;
        }
        long leftTimeOffset = (long)(timePerFrameMs * leftPositionInFrame);
        long finalCropStartTime = framesTimeBeforeLeft + leftTimeOffset;
        long finalCropEndTime = finalCropStartTime + cropDurationMs;
        
        // 超出视频总时长时，裁剪区域对齐视频结束时间
        if (finalCropEndTime > videoDurationMs) {
            finalCropStartTime = Math.max(0, videoDurationMs - cropDurationMs);
            finalCropEndTime = videoDurationMs;
        }
        finalCropStartTime = Math.max(0, finalCropStartTime);
        
        cropStartTime = finalCropStartTime;
        cropEndTime = finalCropEndTime;

        // 更新当前播放时间为cropStartTime
        currentPlayTime = cropStartTime;

        // 通知回调
        if (playTimeChangeListener != null) {
            playTimeChangeListener.onPlayTimeChanged(currentPlayTime);
        }
        if (cropAreaChangeListener != null) {
            cropAreaChangeListener.onCropAreaChanged(cropStartTime, cropEndTime);
        }

        // 添加调试日志
        Log.d(TAG, "滚动更新播放时间: 左边框frameIndex=" + left_frame_index + 
                ", 右边框frameIndex=" + right_frame_index + 
                ", 左边框位置=" + String.format("%.2f", leftPositionInFrame) + 
                ", 右边框位置=" + String.format("%.2f", rightPositionInFrame) +
                ", cropStartTime=" + cropStartTime + "ms, cropEndTime=" + cropEndTime + "ms" +
                ", playTime=" + currentPlayTime + "ms");
        Log.d(TAG, "时间计算详情: 左边框前" + left_frame_index + "帧时间=" + (left_frame_index * timePerFrameMs) + 
                "ms, timePerFrameMs=" + timePerFrameMs + "ms, leftTimeOffset=" + leftTimeOffset + 
                "ms, cropStartTime=" + cropStartTime + "ms, cropEndTime=" + cropEndTime + "ms");
        
        // 验证裁剪区域一致性：确保cropStartTime和cropEndTime的差值等于cropDuration
        long actualCropDuration = cropEndTime - cropStartTime;
        Log.d(TAG, "裁剪区域长度: " + actualCropDuration + "ms, 预期长度: " + cropDurationMs + "ms");
        // Differs when the video is shorter than the crop, for example 0..3000 for a 4000 ms crop,
        // and then only a warning is logged.
        if (actualCropDuration != cropDurationMs) {
            Log.w(TAG, "警告：裁剪区域长度与预期不符: 实际=" + actualCropDuration + "ms, 预期=" + cropDurationMs + "ms");
        } else {
            Log.d(TAG, "裁剪区域长度验证通过: " + actualCropDuration + "ms");
        }
        
        // 如果裁剪区域长度为0或负数，添加警告日志
        if (actualCropDuration <= 0) {
            Log.w(TAG, "警告：裁剪区域长度为0或负数: " + actualCropDuration + "ms");
            Log.w(TAG, "详细调试: leftBorderX=" + leftBorderX + ", rightBorderX=" + rightBorderX + 
                    ", leftFrameIndex=" + left_frame_index + ", rightFrameIndex=" + right_frame_index + 
                    ", leftPositionInFrame=" + leftPositionInFrame + ", rightPositionInFrame=" + rightPositionInFrame);
        }
    }
    
    /**
     * 立即滚动到原始裁剪区域对应的位置
     */
    private void scrollToInitialPositionImmediately() {
        // Turns the saved range back into a scrollX, the inverse of updateVideoPlayTimeFromScroll.
        // sampleTimestamps must not be empty, because the last-frame branch reads its last entry.
        if (originalCropStartTime < 0 || originalCropEndTime <= originalCropStartTime) {
            Log.d(TAG, "没有原始裁剪时间范围，跳过立即滚动: originalCropStartTime=" + originalCropStartTime + "ms, originalCropEndTime=" + originalCropEndTime + "ms");
            return;
        }
        
        // 获取真实的屏幕宽度
        int realScreenWidth = getWidth();
        if (realScreenWidth <= 0) {
            realScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        
        int visibleCropAreaWidth = cropFrameCount * frameWidth;
        int cropAreaStartX = (realScreenWidth - visibleCropAreaWidth) / 2;
        
        // 增加对最后一帧的特殊处理
        int targetFrameIndex, targetPositionX, estimatedScrollX;
        
        // 检查原始裁剪的结束时间是否接近视频的结束时间
        long videoDurationMs = (long)(videoDuration * 1000);
        // Ranges ending within 100 ms of the video end take this branch, the default range
        // included. Worked for 10.5 s: the last frame starts at 10 * 180 = 1800 px, minus half the
        // 720 px box gives 1440, which the clamp below lowers to the maximum 1169.
        boolean isNearLastFrame = (videoDurationMs - originalCropEndTime) < 100; // 在100ms内认为接近最后一帧
        
        if (isNearLastFrame) {
            // 如果接近最后一帧，直接滚动到最后一帧
            targetFrameIndex = sampleTimestamps.size() - 1;
            targetPositionX = calculatePositionXForFrame(targetFrameIndex, sampleTimestamps.get(targetFrameIndex) / 1000);
            // 让最后一帧的起点位于裁剪区域中间
            estimatedScrollX = Math.max(0, targetPositionX + cropAreaStartX - (visibleCropAreaWidth / 2 + cropAreaStartX));
            Log.d(TAG, "检测到最后一帧，滚动到最后一帧: 帧索引=" + targetFrameIndex + ", 时间=" + (sampleTimestamps.get(targetFrameIndex) / 1000) + "ms");
        } else {
            targetFrameIndex = findFrameIndexForTime(originalCropStartTime);
            targetPositionX = calculatePositionXForFrame(targetFrameIndex, originalCropStartTime);
            // The two cropAreaStartX terms cancel, so the target is the start time's position in
            // frame coordinates. Worked: 2500 ms maps to frame 2, 360 px plus half of 180, so
            // scrollX 450, which updateVideoPlayTimeFromScroll reads back as 2500 ms.
            estimatedScrollX = targetPositionX + cropAreaStartX - cropAreaStartX;
        }
        
        // 计算实际的总内容宽度（时间轴总宽度）
        int totalContentWidth = calculateTotalContentWidth();
        
        // 最大滚动位置：内容末尾对齐到裁剪区域的右边界
        int maxScrollX = cropAreaStartX + totalContentWidth + (realScreenWidth - (cropAreaStartX + visibleCropAreaWidth)) - realScreenWidth;
        maxScrollX = Math.max(0, maxScrollX);
        
        // 限制滚动位置在有效范围内
        estimatedScrollX = Math.max(0, Math.min(estimatedScrollX, maxScrollX));
        
        Log.d(TAG, "立即滚动计算: 原始cropStartTime=" + originalCropStartTime + "ms, " +
                "原始cropEndTime=" + originalCropEndTime + "ms, targetFrameIndex=" + targetFrameIndex + 
                ", targetPositionX=" + targetPositionX + ", cropAreaStartX=" + cropAreaStartX + 
                ", leftPadding=" + cropAreaStartX + 
                ", estimatedScrollX=" + estimatedScrollX);
        
        // 额外的验证：确保目标时间戳附近的帧被正确选择
        if (targetFrameIndex < sampleTimestamps.size()) {
            long targetFrameTime = sampleTimestamps.get(targetFrameIndex) / 1000;
            Log.d(TAG, "验证: 目标帧[" + targetFrameIndex + "]时间戳=" + targetFrameTime + "ms, " +
                      "与开始时间差=" + (originalCropStartTime - targetFrameTime) + "ms");
            
            // 如果目标时间是第n帧时间，确保它确实位于第n帧的起始位置
            if (originalCropStartTime == targetFrameTime) {
                Log.d(TAG, "目标时间等于帧时间，应该位于帧开始位置");
            }
        }
        
        // 验证裁剪区域的一致性：确保开始时间和结束时间的差等于预期的裁剪时长
        long actualCropDuration = originalCropEndTime - originalCropStartTime;
        Log.d(TAG, "裁剪区域验证: 开始时间=" + originalCropStartTime + "ms, 结束时间=" + originalCropEndTime + "ms, " +
                  "裁剪时长=" + actualCropDuration + "ms");
        
        // 立即滚动到计算出的位置
        Log.d(TAG, "立即滚动到位置: scrollX=" + estimatedScrollX);
        final int targetScrollX = estimatedScrollX;
        // Posted to the scroll view's queue instead of run at once, so it executes after the
        // current call chain has finished setting up the container.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                // 设置标志，防止滚动时更新播放时间
                isInitializingScroll = true;
                Log.d(TAG, "执行立即滚动: scrollTo(" + targetScrollX + ", 0)");
                scrollView.scrollTo(targetScrollX, 0);
                Log.d(TAG, "立即滚动完成: 当前滚动位置=" + scrollView.getScrollX());
                // The scroll listener runs with the next draw, so the flag is reset after it.
                scrollView.post(() -> isInitializingScroll = false);
            }
        });
    }
    
    /**
     * 根据时间查找对应的帧索引
     */
    private int findFrameIndexForTime(long targetTimeMs) {
        // Returns the last sample at or before the time: with samples at 0, 1000 and 2000 ms, both
        // 2500 and 2000 give index 2. Times before the first sample give 0, times past the last
        // give the last index, and an empty list gives 0.
        if (sampleTimestamps.isEmpty()) {
            return 0;
        }
        
        // 如果targetTimeMs是某帧的时间戳，则返回该帧的索引
        // 如果targetTimeMs介于两个帧之间，则返回较小的帧索引
        for (int i = 0; i < sampleTimestamps.size(); i++) {
            long frameTimeMs = sampleTimestamps.get(i) / 1000;
            if (targetTimeMs < frameTimeMs) {
                // 如果当前帧时间大于目标时间，返回前一帧
                return Math.max(0, i - 1);
            } else if (targetTimeMs == frameTimeMs) {
                // 如果时间相等，直接返回当前帧
                return i;
            }
        }
        
        // 如果targetTimeMs大于所有帧的时间，返回最后一帧的索引
        return sampleTimestamps.size() - 1;
    }
    
    /**
     * 为指定帧和时间计算对应的X坐标位置
     */
    private int calculatePositionXForFrame(int frameIndex, long targetTimeMs) {
        // 使用动态时间计算逻辑
        int totalFrames = sampleTimestamps.size();
        // Sums the widths of the frames before frameIndex, then adds the part of this frame's
        // width that targetTimeMs covers between this sample and the next, using the video end for
        // the last frame; the part clamps to 0..1 of the frame's width.
        int positionX = 0;
        
        // 计算从开始到当前帧的累计宽度
        for (int i = 0; i < frameIndex; i++) {
            positionX += calculateFrameWidth(i, totalFrames);
        }
        
        // 如果帧索引有效，计算帧内位置
        if (frameIndex < sampleTimestamps.size()) {
            long frameStartTime = sampleTimestamps.get(frameIndex) / 1000; // 转换为毫秒
            long frameEndTime;
            if (frameIndex < sampleTimestamps.size() - 1) {
                frameEndTime = sampleTimestamps.get(frameIndex + 1) / 1000;
            } else {
                // 对于最后一帧，使用视频总时长作为结束时间
                frameEndTime = (long)(videoDuration * 1000);
            }
            
            if (frameEndTime > frameStartTime) {
                // 根据时间在帧内的比例计算具体的X位置
                float timeRatioInFrame = (float)(targetTimeMs - frameStartTime) / (frameEndTime - frameStartTime);
                timeRatioInFrame = Math.max(0, Math.min(1, timeRatioInFrame));
                int frameWidthForThisFrame = calculateFrameWidth(frameIndex, totalFrames);
                int positionInFrame = (int)(frameWidthForThisFrame * timeRatioInFrame);
                positionX += positionInFrame;
                Log.d(TAG, "帧内位置计算: frameIndex=" + frameIndex + ", frameStartTime=" + frameStartTime + 
                        "ms, frameEndTime=" + frameEndTime + "ms, targetTime=" + targetTimeMs + 
                        "ms, timeRatio=" + String.format("%.3f", timeRatioInFrame) + 
                        ", frameWidth=" + frameWidthForThisFrame + ", positionInFrame=" + positionInFrame + 
                        ", totalPosition=" + positionX);
            } else {
                // 帧时长不为正时，直接使用帧开始位置
                Log.d(TAG, "帧时间为0，使用帧开始位置: frameIndex=" + frameIndex + ", positionX=" + positionX);
            }
        }
        
        return positionX;
    }
    
    /**
     * 计算总内容宽度（时间轴总宽度）
     */
    private int calculateTotalContentWidth() {
        // Uses sampleTimestamps.size() as the frame count, while setupContainerLayout and
        // updateVideoPlayTimeFromScroll use frameBitmaps.size(); they agree once frameBitmaps
        // holds one entry per sample, as it does after createPlaceholderFrames.
        int totalFrames = sampleTimestamps.size();
        int totalWidth = 0;
        for (int i = 0; i < totalFrames; i++) {
            totalWidth += calculateFrameWidth(i, totalFrames);
        }
        return totalWidth;
    }
    
    /**
     * 缩略图生成完成后调整滚动位置
     */
    private void adjustScrollPositionAfterThumbnailGeneration() {
        // Repeats the target calculation of scrollToInitialPositionImmediately with the same
        // formulas, but scrolls only when the target is more than 20 px from the current scrollX;
        // a current 1169 and target 1169 does nothing.
        if (originalCropStartTime < 0 || originalCropEndTime <= originalCropStartTime) {
            Log.d(TAG, "没有原始裁剪时间范围，跳过滚动位置调整");
            return;
        }
        
        int realScreenWidth = getWidth();
        if (realScreenWidth <= 0) {
            realScreenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
        }
        
        int visibleCropAreaWidth = cropFrameCount * frameWidth;
        int cropAreaStartX = (realScreenWidth - visibleCropAreaWidth) / 2;
        
        // 重新计算目标帧索引和位置，与初始滚动逻辑一致
        int targetFrameIndex, targetPositionX, correctScrollX;
        
        // 检查原始裁剪的结束时间是否接近视频的结束时间
        long videoDurationMs = (long)(videoDuration * 1000);
        boolean isNearLastFrame = (videoDurationMs - originalCropEndTime) < 100; // 在100ms内认为接近最后一帧
        
        if (isNearLastFrame) {
            // 如果接近最后一帧，直接滚动到最后一帧
            targetFrameIndex = sampleTimestamps.size() - 1;
            targetPositionX = calculatePositionXForFrame(targetFrameIndex, sampleTimestamps.get(targetFrameIndex) / 1000);
            // 让最后一帧的起点位于裁剪区域中间
            correctScrollX = Math.max(0, targetPositionX + cropAreaStartX - (visibleCropAreaWidth / 2 + cropAreaStartX));
            Log.d(TAG, "微调检测到最后一帧，滚动到最后一帧: 帧索引=" + targetFrameIndex + ", 时间=" + (sampleTimestamps.get(targetFrameIndex) / 1000) + "ms");
        } else {
            targetFrameIndex = findFrameIndexForTime(originalCropStartTime);
            targetPositionX = calculatePositionXForFrame(targetFrameIndex, originalCropStartTime);
            // 使用与初始化滚动相同的计算公式
            correctScrollX = targetPositionX + cropAreaStartX - cropAreaStartX;
        }
        
        // 计算实际的总内容宽度（时间轴总宽度）
        int totalContentWidth = calculateTotalContentWidth();
        
        // 最大滚动位置：内容末尾对齐到裁剪区域的右边界
        int maxScrollX = cropAreaStartX + totalContentWidth + (realScreenWidth - (cropAreaStartX + visibleCropAreaWidth)) - realScreenWidth;
        maxScrollX = Math.max(0, maxScrollX);
        
        // 限制滚动位置在有效范围内
        correctScrollX = Math.max(0, Math.min(correctScrollX, maxScrollX));
        
        int currentScrollX = scrollView.getScrollX();
        
        Log.d(TAG, "滚动位置调整: 原始cropStartTime=" + originalCropStartTime + "ms, " +
                "原始cropEndTime=" + originalCropEndTime + "ms, " +
                "targetFrameIndex=" + targetFrameIndex + 
                ", targetPositionX=" + targetPositionX + 
                ", cropAreaStartX=" + cropAreaStartX + 
                ", leftPadding=" + cropAreaStartX + 
                ", correctScrollX=" + correctScrollX + 
                ", currentScrollX=" + currentScrollX);
        
        // 如果当前滚动位置与计算出的位置差异显著，则进行微调
        final int finalCorrectScrollX = correctScrollX;
        if (Math.abs(finalCorrectScrollX - currentScrollX) > 20) {
            Log.d(TAG, "需要微调滚动位置: 从" + currentScrollX + "调整到" + finalCorrectScrollX);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    isInitializingScroll = true;
                    scrollView.scrollTo(finalCorrectScrollX, 0);
                    // The scroll listener runs with the next draw, so the flag is reset after it.
                    scrollView.post(() -> isInitializingScroll = false);
                    Log.d(TAG, "滚动位置微调完成: 当前滚动位置=" + scrollView.getScrollX());
                }
            });
        } else {
            Log.d(TAG, "滚动位置无需微调，当前位置正确 (误差=" + Math.abs(finalCorrectScrollX - currentScrollX) + "px)");
        }
    }
    
    // 公开接口方法
    public void updatePlayProgress(long playTime) {
        // Moves only the play line inside the box; it neither scrolls nor changes the crop range.
        // Progress is measured against the current crop range, so it should be called after that
        // range has settled.
        this.currentPlayTime = playTime;

        // 更新裁剪区域内的播放进度指示
        cropAreaView.setPlayProgress(playTime, cropStartTime, cropEndTime);
    }

    public void setOnCropAreaChangeListener(OnCropAreaChangeListener listener) {
        this.cropAreaChangeListener = listener;
    }

    public void setOnPlayTimeChangeListener(OnPlayTimeChangeListener listener) {
        this.playTimeChangeListener = listener;
    }

    /**
     * A new two-element array on each call, start then end, in milliseconds.
     */
    public long[] getCropTimeRange() {
        return new long[]{cropStartTime, cropEndTime};
    }

    /**
     * 检查是否正在生成真实帧
     */
    public boolean isGeneratingRealFrames() {
        return isGeneratingRealFrames;
    }

    /**
     * 手动重新生成缩略图
     */
    public void regenerateThumbnails() {
        // Reuses the sample times and saved range from the last setVideoSource. Only the path is
        // checked here; generateThumbnails itself returns if the sample list is empty or the pool
        // is shut down.
        Log.d(TAG, "强制重新生成缩略图");
        
        // 检查视频路径是否有效
        if (videoPath == null || videoPath.isEmpty()) {
            Log.e(TAG, "视频路径为空，无法重新生成缩略图");
            return;
        }
        
        generateThumbnails();
    }
    
    /**
     * 清理内存和磁盘缓存
     */
    public void clearCache() {
        // 清理内存缓存
        safeClearCache();
        
        // 清理磁盘缓存
        try {
            // Deletes only the files directly in the cache folder, and with them the entries of
            // every video, not just the current one.
            if (diskCacheDir != null && diskCacheDir.exists()) {
                File[] files = diskCacheDir.listFiles();
                if (files != null) {
                    for (File file : files) {
                        try {
                            file.delete();
                        } catch (Exception e) {
                            Log.w(TAG, "删除缓存文件失败: " + file.getName() + ", " + e.getMessage());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "清理磁盘缓存时出错: " + e.getMessage());
        }
        
        Log.d(TAG, "缓存清理完成");
    }
    
    public void release() {
        // 取消所有任务
        try {
            // Cancels pending tasks with interruption, then shuts the pool down and waits up to 2
            // seconds before forcing it. Recycling comes after the shutdown; frame views still
            // holding a recycled bitmap then draw a flat fill in onDraw.
            for (Future<?> future : extractionTasks) {
                if (future != null && !future.isDone()) {
                    future.cancel(true);
                }
            }
            extractionTasks.clear();
        } catch (Exception e) {
            Log.w(TAG, "取消任务时出错: " + e.getMessage());
        }
        
        // 关闭线程池
        try {
            if (threadPool != null && !threadPool.isShutdown()) {
                threadPool.shutdown();
                if (!threadPool.awaitTermination(2, TimeUnit.SECONDS)) {
                    threadPool.shutdownNow();
                    Log.w(TAG, "线程池强制关闭");
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "关闭线程池时出错: " + e.getMessage());
        }
        
        // 回收所有bitmap
        try {
            for (Bitmap bitmap : frameBitmaps) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            // After this and clearCache the view cannot load frames again, because the pool stays
            // shut down and only init creates one.
            frameBitmaps.clear();
        } catch (Exception e) {
            Log.w(TAG, "回收bitmap时出错: " + e.getMessage());
        }
        
        // 清理缓存
        try {
            clearCache();
        } catch (Exception e) {
            Log.w(TAG, "清理缓存时出错: " + e.getMessage());
        }
        
        Log.d(TAG, "资源释放完成");
    }

    /**
     * 转换dp到px
     */
    private int dpToPx(int dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * 内部裁剪区域变化监听器接口
     */
    public interface OnCropAreaChangeListenerInternal {
        void onCropAreaChanged(long startTime, long endTime);
    }

    /**
     * 可移动的裁剪区域View
     */
    private class MovableCropAreaView extends View {
        /**
         * Draws the fixed crop box over the strip: dim masks left and right of it, a white rounded
         * border and a red play line. It never moves; the strip scrolls under it.
         */
        private Paint borderPaint;
        private Paint maskPaint;
        private Paint progressPaint;

        private int cropStartX = 0; // 裁剪区域实际开始位置
        private int cropEndX = 0;   // 裁剪区域实际结束位置
        private int totalWidth = 0; // 总宽度
        private int frameHeight = 0;
        /**
         * Fraction 0..1 of the crop range reached by the play time, set by setPlayProgress.
         */
        private float playProgress = 0;
        
        // 内部监听器
        private OnCropAreaChangeListenerInternal cropAreaChangeListener;

        public MovableCropAreaView(Context context) {
            super(context);
            setBackgroundColor(Color.TRANSPARENT);
            init();
        }

        private void init() {
            // 边框画笔
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(Color.WHITE);
            borderPaint.setStyle(Paint.Style.STROKE);
            // The 8 px stroke is centred on the box edge, so 4 px of it lies outside the box and 4
            // px inside.
            borderPaint.setStrokeWidth(8);

            // 遮罩画笔
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(Color.parseColor("#80000000"));
            maskPaint.setStyle(Paint.Style.FILL);

            // 进度指示器画笔
            progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            progressPaint.setColor(Color.RED);
            progressPaint.setStyle(Paint.Style.FILL);
            progressPaint.setStrokeWidth(4);
        }

        public void setCropArea(int startX, int endX, int totalWidth) {
            this.cropStartX = startX;
            this.cropEndX = endX;
            this.totalWidth = totalWidth;
            invalidate();
        }

        public void setFrameHeight(int height) {
            this.frameHeight = height;
            invalidate();
        }

        public void setPlayProgress(long playTime, long cropStartTime, long cropEndTime) {
            // 根据播放时间和裁剪区域计算进度
            if (cropEndTime > cropStartTime) {
                // Worked: range 2500..6500 and play time 4500 give (4500 - 2500) / 4000 = 0.5.
                // Times outside the range clamp to 0 or 1, and an empty or reversed range gives 0.
                this.playProgress = (float) (playTime - cropStartTime) / (cropEndTime - cropStartTime);
                this.playProgress = Math.max(0, Math.min(1, playProgress)); // 确保在0-1范围内
            } else {
                this.playProgress = 0;
            }
            invalidate();
        }
        
        public void setOnCropAreaChangeListener(OnCropAreaChangeListenerInternal listener) {
            this.cropAreaChangeListener = listener;
        }
        
        /**
         * Returning false from a view that is not clickable sends every touch on to the scroll
         * view below.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 裁剪区域View不拦截触摸事件，让事件传递给ScrollView
            return false;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int height = getHeight();
            int width = getWidth();

            // The box is centred in this view's own size, matching the scroll view's band test
            // when both fill the layout: 1080 px wide gives 180..900, and a 400 px tall view with
            // 180 px frames gives top 110 and bottom 290.
            int cropAreaWidth = cropFrameCount * frameWidth;
            int cropHeight = frameHeight;

            // 计算裁剪区域的绝对位置（屏幕坐标）
            float cropAreaLeft = (width - cropAreaWidth) / 2.0f;
            float cropAreaRight = cropAreaLeft + cropAreaWidth;
            float cropAreaTop = (height - cropHeight) / 2.0f;
            float cropAreaBottom = cropAreaTop + cropHeight;

            // 绘制左右遮罩区域（剪映风格）
            if (cropAreaLeft > 0) {
                canvas.drawRect(0, 0, cropAreaLeft, height, maskPaint);
            }
            if (cropAreaRight < width) {
                canvas.drawRect(cropAreaRight, 0, width, height, maskPaint);
            }

            // 绘制圆角裁剪区域边框
            RectF cropAreaRect = new RectF(cropAreaLeft, cropAreaTop, cropAreaRight, cropAreaBottom);
            float cornerRadius = dpToPx(8); // 使用固定的8dp圆角
            canvas.drawRoundRect(cropAreaRect, cornerRadius, cornerRadius, borderPaint);

            // 绘制播放进度指示器
            if (playProgress > 0 && playProgress <= 1) {
                float progressX = cropAreaLeft + cropAreaWidth * playProgress;
                canvas.drawLine(progressX, cropAreaTop, progressX, cropAreaBottom, progressPaint);
            }
        }
        
        /**
         * 转换dp到px
         */
        private int dpToPx(int dp) {
            float density = getContext().getResources().getDisplayMetrics().density;
            return (int) (dp * density);
        }
    }

    /**
     * 单帧缩略图视图
     */
    private static class FrameThumbnailView extends View {
        /**
         * One thumbnail cell. The bitmap is drawn at its own 180x180 size from the top-left
         * corner, so a narrower last cell shows only its left part.
         */
        private Bitmap bitmap;
        private Paint paint;
        private int frameHeight = 0;
        private int frameIndex = 0;
        private int totalFrames = 0;
        private boolean isFirstFrame = false;
        private boolean isLastFrame = false;

        public FrameThumbnailView(Context context) {
            super(context);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        public void setFrameHeight(int height) {
            this.frameHeight = height;
        }


        /**
         * With a single frame both flags are true; createRoundedBitmap tests first before last, so
         * only the left corners are rounded then.
         */
        public void setFrameIndex(int index, int total) {
            this.frameIndex = index;
            this.totalFrames = total;
            this.isFirstFrame = (index == 0);
            this.isLastFrame = (index == total - 1);
        }

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int width = getWidth();
            int height = getHeight();

            // 设置圆角半径
            float cornerRadius = dpToPx(8);
            
            // 创建圆角矩形区域
            RectF rect = new RectF(0, 0, width, height);

            if (bitmap != null && !bitmap.isRecycled()) {
                // 只对第一帧和最后一帧应用圆角裁剪
                if ((isFirstFrame || isLastFrame)) {
                    // Draws a rounded rect in the paint's current colour behind the image, then a
                    // rounded copy made on every draw and recycled straight after; the copy is
                    // recycled only when it is not the input bitmap, which createRoundedBitmap
                    // returns on failure.
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                    
                    // 使用Porter-Duff模式实现图片的圆角裁剪
                    Bitmap roundedBitmap = createRoundedBitmap(bitmap, cornerRadius);
                    if (roundedBitmap != null) {
                        canvas.drawBitmap(roundedBitmap, 0, 0, paint);
                        if (roundedBitmap != bitmap) {
                            roundedBitmap.recycle();
                        }
                    }
                } else {
                    // 中间帧直接绘制
                    canvas.drawBitmap(bitmap, 0, 0, paint);
                }
            } else {
                // 绘制占位符背景
                paint.setColor(Color.parseColor("#666666"));
                // A null or recycled bitmap, as after release(), draws a flat fill instead. The
                // colour is set on the view's only paint and stays set for later draws.
                if ((isFirstFrame || isLastFrame)) {
                    // 第一帧和最后一帧使用圆角矩形
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                } else {
                    // 中间帧直接绘制矩形
                    canvas.drawRect(0, 0, width, height, paint);
                }
            }
        }

        /**
         * 创建带圆角的bitmap
         */
        private Bitmap createRoundedBitmap(Bitmap bitmap, float cornerRadius) {
            // Draws the mask shape first, then the bitmap with SRC_IN, so only pixels over the
            // mask are kept and the corners outside the rounded path stay transparent. The output
            // is ARGB_8888 because those corners need alpha, which the RGB_565 thumbnails lack.
            try {
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                
                // 创建一个全新的圆角bitmap
                Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                
                // 绘制圆角矩形作为蒙版
                Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                maskPaint.setAntiAlias(true);
                
                if (isFirstFrame) {
                    // 第一帧：左边圆角
                    drawLeftRoundedRect(canvas, maskPaint, 0, 0, width, height, cornerRadius);
                } else if (isLastFrame) {
                    // 最后一帧：右边圆角
                    drawRightRoundedRect(canvas, maskPaint, 0, 0, width, height, cornerRadius);
                } else {
                    // 中间帧：直接绘制矩形
                    canvas.drawRect(0, 0, width, height, maskPaint);
                }
                
                // 应用原始bitmap
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, 0, 0, maskPaint);
                
                return output;
            } catch (Exception e) {
                Log.e("FrameThumbnailView", "创建圆角bitmap失败", e);
                return bitmap;
            }
        }
        
        /**
         * 绘制左侧圆角矩形
         */
        private void drawLeftRoundedRect(Canvas canvas, Paint paint, float left, float top, float right, float bottom, float radius) {
            // Each left corner is a quadratic curve with its control point at the square corner,
            // cutting radius px off each side of it; the right edge stays square.
            Path path = new Path();
            path.moveTo(left + radius, top);
            path.quadTo(left, top, left, top + radius);
            path.lineTo(left, bottom - radius);
            path.quadTo(left, bottom, left + radius, bottom);
            path.lineTo(right, bottom);
            path.lineTo(right, top);
            path.lineTo(left + radius, top);
            path.close();
            
            canvas.drawPath(path, paint);
        }
        
        /**
         * 绘制右侧圆角矩形
         */
        private void drawRightRoundedRect(Canvas canvas, Paint paint, float left, float top, float right, float bottom, float radius) {
            // Mirror of drawLeftRoundedRect: both right corners are quadratic curves with control
            // points at the square corners, and the left edge stays square.
            Path path = new Path();
            path.moveTo(left, top);
            path.lineTo(right - radius, top);
            path.quadTo(right, top, right, top + radius);
            path.lineTo(right, bottom - radius);
            path.quadTo(right, bottom, right - radius, bottom);
            path.lineTo(left, bottom);
            path.lineTo(left, top);
            path.close();
            
            canvas.drawPath(path, paint);
        }
        
        /**
         * 转换dp到px
         */
        private int dpToPx(int dp) {
            // The (int) cast truncates, so 8 dp at density 2.625 gives 21 px.
            float density = getContext().getResources().getDisplayMetrics().density;
            return (int) (dp * density);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // 设置帧的固定高度
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Takes whatever width the parent offers, which the LinearLayout derives from the
            // exact width in the cell's LayoutParams, and frameHeight once it is set.
            int height = frameHeight > 0 ? frameHeight : MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(width, height);
        }

    }

}
