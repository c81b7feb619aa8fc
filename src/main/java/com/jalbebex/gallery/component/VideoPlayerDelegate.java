/*
 * Keeps one CustomGSYVideoPlayer view and moves it between VideoPreviewFragment containers, so
 * only one video source is loaded at a time. switchToFragment debounces calls and hands off to
 * switchToFragmentInternal, which detaches the view, adds it to the new fragment's
 * player_container, and rebinds the overlay controls after layout. It then calls switchVideo and
 * initializePlayer to build and start the new source. The shared flags isInitializing,
 * isVideoPrepared and isPlaying gate each step: the onPrepared callback sets prepared, and play
 * and pause flip playing and start or stop a 33 ms progress loop on the main-thread handler.
 */
package com.jalbebex.gallery.component;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.view.CustomGSYVideoPlayer;
import com.shuyu.gsyvideoplayer.builder.GSYVideoOptionBuilder;
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack;

import java.io.File;

/**
 * 视频播放器代理器 - 单例播放器模式
 * 
 * 功能职责：
 * - 统一管理单个视频播放器实例
 * - 管理播放状态和进度
 * - 作为代理为各个Fragment提供播放服务
 * 
 * 设计模式：单例播放器 + 代理模式
 */
public class VideoPlayerDelegate {
    
    private static final String TAG = "VideoPlayerDelegate";
    
    // 单个播放器实例
    private CustomGSYVideoPlayer playerView;
    private String currentVideoUrl = null;
    
    // 当前状态
    private VideoPreviewFragment currentFragment = null;
    /**
     * The item last switched to; when its duration is positive, it takes priority over the
     * player's own duration for the seek bar maximum and the time text.
     */
    private MediaItem currentMediaItem = null;
    /**
     * Set only in handlePrepared; play, pause, surface taps, the button and seeking all do nothing
     * until it is true.
     */
    private boolean isVideoPrepared = false;
    /**
     * The delegate's own record of whether play() last resumed the player; the toggles and the
     * progress loop read this flag rather than asking the player.
     */
    private boolean isPlaying = false;
    private boolean isInitializing = false; // 标记是否正在初始化新视频
    
    // 切换防抖
    private Runnable pendingSwitchVideoRunnable = null;
    /**
     * Calls that arrive closer together than this are deferred; for example, calls at t=0 and t=40
     * run the first at once and the second at t=140.
     */
    private static final long SWITCH_DEBOUNCE_TIME = 100; // 100ms
    /**
     * Set only by switches that run immediately, so the debounce window is measured from the last
     * immediate switch rather than the last call; with calls at 0, 40 and 120 ms, the call at 120
     * runs at once.
     */
    private long lastSwitchTime = 0;
    
    // 主线程Handler
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    
    // 播放控制组件
    private ImageButton btnPlayPause;
    /**
     * These four controls are looked up inside the player's own view tree after each attach, and
     * stay null until the first rebind or after release.
     */
    private SeekBar videoProgress;
    private TextView videoTimeDisplay;
    private ProgressBar loadingProgress;
    
    // 上下文
    private Context context;
    
    // 时间更新定时器
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop stops itself by not reposting; pause also removes any queued run through
            // stopProgressUpdate.
            if (!isVideoPrepared || !isPlaying) {
                // 视频未准备好或不在播放中，停止更新
                return;
            }
            
            try {
                if (playerView != null && videoProgress != null) {
                    long currentPosition = playerView.getCurrentPositionWhenPlaying();
                    
                    // 获取视频时长：优先使用MediaItem的duration，否则从播放器获取
                    long duration = 0;
                    if (currentMediaItem != null && currentMediaItem.duration > 0) {
                        duration = currentMediaItem.duration;
                    } else {
                        duration = playerView.getDuration();
                    }
                    
                    if (duration > 0) {
                        // 更新进度条
                        int progress = (int) Math.min(currentPosition, videoProgress.getMax());
                        videoProgress.setProgress(progress);
                        
                        // 更新时间显示
                        int currentTime = (int) Math.min(currentPosition, duration);
                        int totalTime = (int) duration;
                        updateTimeDisplay(currentTime, totalTime);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "进度更新失败", e);
                // 不再继续更新定时器
                return;
            }
            
            // 只有在视频准备好且播放中时才继续更新（再次检查状态，防止在执行期间状态改变）
            if (isVideoPrepared && isPlaying) {
                uiHandler.postDelayed(this, 33); // 每33ms更新一次（约30fps）
            }
            // 如果条件不满足，自然停止，不需要额外处理
        }
    };
    
    /**
     * Builds the player view at construction, but attaches it to no parent until switchToFragment
     * runs.
     */
    public VideoPlayerDelegate(Context context) {
        this.context = context;
        // 创建单个播放器实例
        createPlayer();
    }
    
    /**
     * 创建播放器实例（单例，只创建一次）
     */
    private void createPlayer() {
        // 如果已经创建，直接返回
        if (playerView != null) {
            return;
        }
        
        // Reached only once per delegate, because release keeps playerView non-null, so the same
        // view is reused after a release.
        playerView = new CustomGSYVideoPlayer(context);
        playerView.setId(R.id.player_view);
        playerView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // 设置背景色为黑色（视频预览窗口）
        playerView.setBackgroundColor(Color.BLACK);
        
        // 设置统一的表面点击监听
        playerView.setOnSurfaceClickListener(() -> {
            // Taps before preparation are ignored; after preparation a tap toggles between play
            // and pause based on isPlaying.
            if (isVideoPrepared) {
                if (isPlaying) {
                    pause();
                } else {
                    play();
                }
            }
        });
    }
    
    /**
     * 切换到目标Fragment
     * 将同一个播放器实例移动到目标Fragment的容器中
     * 
     * @param fragment 目标Fragment
     * @param mediaItem 视频媒体项
     */
    public void switchToFragment(VideoPreviewFragment fragment, MediaItem mediaItem) {
        if (mediaItem == null || fragment == null) {
            return;
        }
        
        // 如果已经是当前Fragment和视频，跳过
        if (currentFragment == fragment && 
            currentMediaItem != null && 
            currentMediaItem.path != null &&
            currentMediaItem.path.equals(mediaItem.path)) {
            return;
        }
        
        // 检查是否在防抖时间内
        long currentTime = System.currentTimeMillis();
        // Within 100 ms of the last immediate switch, the request is queued instead of run, and it
        // replaces any request already queued.
        if (currentTime - lastSwitchTime < SWITCH_DEBOUNCE_TIME) {
            // 在防抖时间内，延迟执行最后一次调用
            Log.d(TAG, "switchToFragment: 防抖，延迟执行");
            if (pendingSwitchVideoRunnable != null) {
                uiHandler.removeCallbacks(pendingSwitchVideoRunnable);
            }
            // Only the newest deferred request survives; it clears the field before running so
            // that later calls do not try to cancel a runnable that has already fired.
            pendingSwitchVideoRunnable = () -> {
                pendingSwitchVideoRunnable = null;
                switchToFragmentInternal(fragment, mediaItem);
            };
            uiHandler.postDelayed(pendingSwitchVideoRunnable, SWITCH_DEBOUNCE_TIME);
            return;
        }
        
        // 立即执行
        lastSwitchTime = currentTime;
        // An older switch still waiting would otherwise move the player back later.
        if (pendingSwitchVideoRunnable != null) {
            uiHandler.removeCallbacks(pendingSwitchVideoRunnable);
            pendingSwitchVideoRunnable = null;
        }
        switchToFragmentInternal(fragment, mediaItem);
    }
    
    /**
     * 切换到目标Fragment的内部实现
     */
    private void switchToFragmentInternal(VideoPreviewFragment fragment, MediaItem mediaItem) {
        if (fragment == null || mediaItem == null || playerView == null) {
            return;
        }
        
        // 如果正在播放，先暂停
        if (isPlaying) {
            // Pausing before the move stops the progress loop, which writes to controls that are
            // about to be rebound.
            pause();
        }
        
        // 从旧Fragment的View中移除播放器
        if (playerView.getParent() != null) {
            // A view can have only one parent, so it must be removed here, or the addView below
            // throws IllegalStateException.
            ViewGroup oldParent = (ViewGroup) playerView.getParent();
            oldParent.removeView(playerView);
        }
        
        // 更新当前状态
        currentFragment = fragment;
        currentMediaItem = mediaItem;
        
        // 获取新Fragment的View
        View fragmentView = fragment.getView();
        if (fragmentView == null) {
            // Fragment的视图还没创建，延迟重试
            uiHandler.postDelayed(() -> {
                // The retry repeats every 100 ms until the fragment has a view, and stops once
                // another switch changes the target; the item is compared by reference, so a
                // different MediaItem object for the same path also stops it.
                if (currentFragment == fragment && currentMediaItem == mediaItem) {
                    switchToFragmentInternal(fragment, mediaItem);
                }
            }, 100);
            return;
        }
        
        // 找到播放器容器
        ViewGroup container = fragmentView.findViewById(R.id.player_container);
        // Falls back to the fragment's root view when the layout has no player_container.
        if (container == null) {
            // 如果找不到容器，尝试直接使用Fragment的View
            container = (ViewGroup) fragmentView;
        }
        
        if (container != null) {
            // 将播放器添加到新容器
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            );
            playerView.setLayoutParams(layoutParams);
            // Index 0 puts the player behind the container's other children in drawing order.
            container.addView(playerView, 0); // 添加到最底层
            
            // 播放器挂载后重新绑定控制组件
            playerView.post(() -> {
                if (playerView != null && playerView.getParent() != null) {
                    // 重新获取播放控制组件
                    btnPlayPause = playerView.findViewById(R.id.btn_play_pause);
                    videoProgress = playerView.findViewById(R.id.video_progress);
                    videoTimeDisplay = playerView.findViewById(R.id.video_time_display);
                    loadingProgress = playerView.findViewById(R.id.loading_progress);
                    
                    // 初始化UI状态
                    hidePlayButton();
                    resetTimeDisplay();
                    // 根据初始化状态显示或隐藏加载进度
                    if (isInitializing) {
                        showLoadingProgress();
                    } else {
                        hideLoadingProgress();
                    }
                    
                    // 设置UI组件监听器
                    setupUIListeners();
                }
            });
        }
        
        // 获取视频URL并切换视频
        String videoUrl = getVideoUrl(mediaItem);
        // getVideoUrl returns null for a missing or unreadable file; in that case the player is
        // attached but no source is switched and the earlier URL state stays.
        if (videoUrl != null) {
            switchVideo(videoUrl);
        }
    }
    
    /**
     * 切换视频
     */
    private void switchVideo(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        
        // 如果URL相同且已准备好，直接播放
        if (url.equals(currentVideoUrl) && isVideoPrepared) {
            // For example, returning to the page just left finds the same URL already prepared, so
            // the video resumes without being rebuilt.
            play();
            return;
        }
        
        // 如果正在初始化，取消并释放当前的初始化
        if (isInitializing) {
            // 取消之前的延迟切换
            if (pendingSwitchVideoRunnable != null) {
                // Any queued debounced switch is dropped here as well, so it cannot move the
                // player again after this source has started loading.
                uiHandler.removeCallbacks(pendingSwitchVideoRunnable);
                pendingSwitchVideoRunnable = null;
            }
            if (playerView != null) {
                try {
                    playerView.release();
                } catch (Exception e) {
                    Log.e(TAG, "switchVideo: 释放当前初始化失败", e);
                }
            }
            // 重置状态
            isInitializing = false;
            isVideoPrepared = false;
        }
        
        // 如果之前有其他视频在播放，释放它
        if (currentVideoUrl != null && isVideoPrepared && !currentVideoUrl.equals(url)) {
            try {
                playerView.release();
            } catch (Exception e) {
                Log.e(TAG, "switchVideo: 释放旧视频失败", e);
            }
        }
        
        // 更新视频URL
        currentVideoUrl = url;
        // Resetting the flags makes play and pause do nothing until the new source reports
        // onPrepared.
        isVideoPrepared = false;
        isPlaying = false;
        isInitializing = true;  // 关键：设置为true，显示进度条
        
        // 更新UI状态：显示进度条，隐藏播放按钮
        playerView.post(() -> {
            showLoadingProgress();
            hidePlayButton();
            resetTimeDisplay();
        });
        
        // 初始化播放器
        initializePlayer(url);
    }
    
    /**
     * 初始化播放器
     */
    private void initializePlayer(String url) {
        if (playerView == null) {
            return;
        }
        
        // 显示加载状态
        playerView.post(() -> {
            showLoadingProgress();
            hidePlayButton();
        });
        
        try {
            // The options are applied to playerView only by build() at the end of the chain;
            // looping is enabled and playback starts at position 0.
            new GSYVideoOptionBuilder()
                    .setUrl(url)
                    .setVideoTitle("")
                    .setCacheWithPlay(false)  // 不启用缓存播放
                    .setRotateViewAuto(false)
                    .setLockLand(false)
                    .setShowFullAnimation(false)
                    .setNeedLockFull(true)
                    .setSeekRatio(1f)
                    .setIsTouchWiget(true)
                    .setIsTouchWigetFull(false)
                    .setPlayTag("VideoPlayerDelegate")
                    .setPlayPosition(0)
                    .setLooping(true)
                    .setDismissControlTime(0)
                    .setHideKey(true)
                    .setOverrideExtension("")
                    .setVideoAllCallBack(new GSYSampleCallBack() {
                        @Override
                        public void onPrepared(String url, Object... objects) {
                            super.onPrepared(url, objects);
                            handlePrepared();
                        }
                        
                        @Override
                        public void onAutoComplete(String url, Object... objects) {
                            // Rewinds to 0 and calls play(), which resumes only when isPlaying is
                            // false.
                            super.onAutoComplete(url, objects);
                            if (isVideoPrepared && playerView != null) {
                                try {
                                    // 重置播放位置到开头并恢复播放
                                    playerView.seekTo(0);
                                    play();
                                } catch (Exception e) {
                                    Log.e(TAG, "循环播放失败", e);
                                }
                            }
                        }
                        
                        @Override
                        public void onPlayError(String url, Object... objects) {
                            super.onPlayError(url, objects);
                            Log.e(TAG, "播放错误: " + url);
                            // The flags are reset first; showPlayButton requires a prepared video,
                            // so with isVideoPrepared now false it leaves the button as it was.
                            isVideoPrepared = false;
                            isInitializing = false;
                            hideLoadingProgress();
                            showPlayButton();
                            resetTimeDisplay();
                        }
                        
                        @Override
                        public void onStartPrepared(String url, Object... objects) {
                            super.onStartPrepared(url, objects);
                            Log.d(TAG, "onStartPrepared: 开始准备视频");
                            showLoadingProgress();
                        }
                    })
                    .build(playerView);
            
            // 确保视频画面能够显示（设置可见性）
            if (playerView != null) {
                // bringToFront moves the player to the end of its parent's child order, after
                // addView had placed it at index 0.
                playerView.setVisibility(View.VISIBLE);
                // 确保视频画面在最前面
                playerView.bringToFront();
            }
            
            // 启动播放逻辑
            if (playerView != null) {
                // After 200 ms, starts loading only if the source is still marked as initializing;
                // if onPrepared or onPlayError has run in the meantime, this is skipped.
                playerView.postDelayed(() -> {
                    if (playerView != null && isInitializing) {
                        try {
                            playerView.startPlayLogic();
                        } catch (Exception e) {
                            Log.e(TAG, "initializePlayer: 启动加载失败", e);
                            isInitializing = false;
                        }
                    }
                }, 200);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "initializePlayer: 配置失败", e);
            isInitializing = false;
        }
    }
    
    /**
     * 处理视频准备完成（由GSYVideoPlayer的onPrepared回调触发）
     */
    private void handlePrepared() {
        // Runs from the onPrepared callback, which ends the initializing phase that showed the
        // loading spinner.
        isVideoPrepared = true;
        isInitializing = false;
        
        // 隐藏加载状态
        hideLoadingProgress();
        
        // 初始化进度条的最大值
        if (videoProgress != null && playerView != null) {
            try {
                // 优先使用MediaItem的duration（毫秒），如果没有则从播放器获取
                long duration = 0;
                if (currentMediaItem != null && currentMediaItem.duration > 0) {
                    duration = currentMediaItem.duration;
                    Log.d(TAG, "使用MediaItem的duration: " + duration + "ms");
                } else {
                    // 从播放器获取（毫秒）
                    duration = playerView.getDuration();
                    if (duration > 0) {
                        Log.d(TAG, "使用播放器的duration: " + duration + "ms");
                    }
                }
                
                // The seek bar counts milliseconds; for example, a duration of 65000 gives a
                // maximum of 65000 and the text "00:00 / 01:05".
                if (duration > 0) {
                    // 直接以毫秒为单位设置进度条最大值
                    videoProgress.setMax((int) duration);
                    // 初始化时间显示
                    updateTimeDisplay(0, (int) duration);
                } else {
                    // 如果无法获取时长，设置一个默认值
                    videoProgress.setMax(1000);
                    // With no known duration, the maximum and text fall back to 1000 ms, so
                    // progress is clamped to that value.
                    updateTimeDisplay(0, 1000);
                    Log.w(TAG, "无法获取视频时长，使用默认值1000ms");
                }
            } catch (Exception e) {
                Log.w(TAG, "设置进度条最大值失败", e);
            }
        }
        
        // 延迟300ms再播放
        playerView.postDelayed(() -> {
            if (isVideoPrepared && currentFragment != null) {
                // 通过检查Fragment的View可见性来判断是否可见
                boolean isFragmentVisible = false;
                if (currentFragment.getUserVisibleHint() && 
                    currentFragment.getView() != null &&
                    currentFragment.getView().getVisibility() == View.VISIBLE) {
                    isFragmentVisible = true;
                }
                
                if (isFragmentVisible) {
                    play();
                } else {
                    // The player may have started itself on preparing; it is held paused.
                    playerView.onVideoPause();
                    showPlayButton();
                }
            }
        }, 300);
    }
    
    /**
     * 播放视频
     */
    public void play() {
        if (!isVideoPrepared || playerView == null) {
            return;
        }
        
        if (!isPlaying) {
            try {
                // isPlaying is set only after onVideoResume returns, so an exception leaves the
                // flag false and the progress loop stopped.
                playerView.onVideoResume();
                isPlaying = true;
                hidePlayButton();
                startProgressUpdate();
            } catch (Exception e) {
                Log.e(TAG, "play: 播放失败", e);
            }
        }
    }
    
    /**
     * 暂停视频
     */
    public void pause() {
        if (!isVideoPrepared || playerView == null) {
            return;
        }
        
        if (isPlaying) {
            try {
                // The flag is cleared only when onVideoPause succeeds; on an exception, the state
                // and button stay as they were.
                playerView.onVideoPause();
                isPlaying = false;
                stopProgressUpdate();
                showPlayButton();
            } catch (Exception e) {
                Log.e(TAG, "pause: 暂停失败", e);
            }
        }
    }
    
    /**
     * 设置UI组件监听器
     */
    private void setupUIListeners() {
        // 播放/暂停按钮
        if (btnPlayPause != null) {
            // 移除之前的监听器，避免重复设置
            btnPlayPause.setOnClickListener(null);
            btnPlayPause.setOnClickListener(v -> {
                if (isVideoPrepared) {
                    if (isPlaying) {
                        pause();
                    } else {
                        play();
                    }
                }
            });
        }
        
        // 进度条拖动
        if (videoProgress != null) {
            // 移除之前的监听器，避免重复设置
            videoProgress.setOnSeekBarChangeListener(null);
            videoProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // onProgressChanged also fires when progressUpdater calls setProgress; the
                    // fromUser check keeps those updates from seeking the player.
                    if (fromUser && isVideoPrepared && playerView != null) {
                        try {
                            // seekBar的progress以毫秒为单位
                            long seekPosition = progress;
                            playerView.seekTo(seekPosition);
                            
                            // 更新时间显示
                            long duration = 0;
                            if (currentMediaItem != null && currentMediaItem.duration > 0) {
                                duration = currentMediaItem.duration;
                            } else {
                                duration = playerView.getDuration();
                            }
                            
                            if (duration > 0) {
                                // 确保seekPosition不超过duration
                                int currentTime = (int) Math.min(seekPosition, duration);
                                updateTimeDisplay(currentTime, (int) duration);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "进度条拖动失败", e);
                        }
                    }
                }
                
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }
    
    /**
     * 显示播放按钮
     */
    private void showPlayButton() {
        if (btnPlayPause != null) {
            // The button appears only for a prepared, paused video; in every other state this call
            // leaves its visibility unchanged.
            if (isVideoPrepared && !isPlaying) {
                btnPlayPause.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * 隐藏播放按钮
     */
    private void hidePlayButton() {
        if (btnPlayPause != null) {
            btnPlayPause.setVisibility(View.GONE);
        }
    }
    
    /**
     * 显示加载进度
     */
    private void showLoadingProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.VISIBLE);
            Log.d(TAG, "显示加载进度");
        } else {
            Log.w(TAG, "loadingProgress为null，无法显示加载进度");
        }
    }
    
    /**
     * 隐藏加载进度
     */
    private void hideLoadingProgress() {
        if (loadingProgress != null) {
            loadingProgress.setVisibility(View.GONE);
            Log.d(TAG, "隐藏加载进度");
        }
    }
    
    /**
     * 重置时间显示
     */
    private void resetTimeDisplay() {
        if (videoTimeDisplay != null) {
            videoTimeDisplay.setText("00:00 / 00:00");
        }
        if (videoProgress != null) {
            videoProgress.setProgress(0);
        }
    }
    
    /**
     * 更新时间显示
     * @param currentTime 当前播放时间（毫秒）
     * @param totalTime 总时长（毫秒）
     */
    private void updateTimeDisplay(int currentTime, int totalTime) {
        if (videoTimeDisplay != null) {
            String currentTimeStr = formatTime(currentTime);
            String totalTimeStr = formatTime(totalTime);
            videoTimeDisplay.setText(currentTimeStr + " / " + totalTimeStr);
        }
    }
    
    /**
     * 格式化时间显示（mm:ss）
     * @param milliseconds 毫秒数
     * @return 格式化后的时间字符串
     */
    private String formatTime(int milliseconds) {
        // Integer division drops the fraction of a second, and minutes are not wrapped into hours;
        // for example, 125500 gives "02:05" and 3661000 gives "61:01".
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%02d:%02d", minutes, seconds);
    }
    
    /**
     * 开始进度更新
     */
    private void startProgressUpdate() {
        // Removing first ensures that at most one progressUpdater is queued on the handler.
        stopProgressUpdate();  // 先停止之前的更新
        if (isVideoPrepared && isPlaying && playerView != null) {
            uiHandler.post(progressUpdater);
        }
    }
    
    /**
     * 停止进度更新
     */
    private void stopProgressUpdate() {
        uiHandler.removeCallbacks(progressUpdater);
    }
    
    /**
     * 获取视频URL
     */
    private String getVideoUrl(MediaItem mediaItem) {
        if (mediaItem == null || mediaItem.path == null || mediaItem.path.isEmpty()) {
            return null;
        }
        
        File file = new File(mediaItem.path);
        if (!file.exists() || !file.canRead()) {
            return null;
        }
        
        return "file://" + mediaItem.path;
    }
    
    /**
     * 获取播放器视图
     */
    public CustomGSYVideoPlayer getPlayerView() {
        return playerView;
    }
    
    /**
     * 释放资源
     */
    public void release() {
        // The loop and any queued switch are cancelled first, so neither runs against the released
        // player.
        stopProgressUpdate();
        
        if (pendingSwitchVideoRunnable != null) {
            uiHandler.removeCallbacks(pendingSwitchVideoRunnable);
            pendingSwitchVideoRunnable = null;
        }
        
        if (playerView != null) {
            try {
                if (isPlaying) {
                    playerView.onVideoPause();
                }
                playerView.release();
            } catch (Exception e) {
                Log.e(TAG, "release: 释放失败", e);
            }
            
            // 从父容器中移除
            if (playerView.getParent() != null) {
                ViewGroup parent = (ViewGroup) playerView.getParent();
                parent.removeView(playerView);
            }
        }
        
        // The player view itself is kept, so later switchToFragment calls reuse it; the controls
        // are found again on the next attach.
        currentVideoUrl = null;
        currentFragment = null;
        currentMediaItem = null;
        isVideoPrepared = false;
        isPlaying = false;
        isInitializing = false;
        lastSwitchTime = 0;
        btnPlayPause = null;
        videoProgress = null;
        videoTimeDisplay = null;
        loadingProgress = null;
    }
    
    /**
     * 当Fragment可见状态改变时调用
     * @param isVisible 是否可见
     */
    public void onFragmentVisible(boolean isVisible) {
        // Takes no fragment argument, so a visibility change reported by any fragment acts on the
        // one shared player.
        if (!isVisible) {
            // Fragment不可见，暂停播放
            if (isPlaying) {
                pause();
            }
        } else {
            // Fragment可见，如果视频已准备好，可以播放
            if (isVideoPrepared && !isPlaying) {
                play();
            }
        }
    }
}
