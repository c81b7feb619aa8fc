/*
 * Lets the user pick a fixed-length time segment and a frame area from one video, then crops it
 * and returns the result to the calling activity. onCreate binds the views, reads a
 * VideoCropParams from the intent and wires a VideoCropView (preview and crop box) and a
 * JianyingTimelineLayout (time range); both write into the one shared cropParams object. A
 * background polling loop keeps playback inside the chosen range until processing starts. Confirm
 * checks the segment length against templateDuration, stores the view's transform and crop area in
 * cropParams and passes it to viewModel.startCrop; success returns an Intent with the output path
 * and every parameter, and failure restores the UI. The isProcessing flag gates the buttons, the
 * crop-box listener and the loop.
 */
package com.jalbebex.gallery.component;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.processor.VideoProcessor;
import com.jalbebex.gallery.util.MediaUtils;
import com.jalbebex.gallery.view.VideoCropView;
import com.jalbebex.gallery.widget.JianyingTimelineLayout;

import java.io.File;
import java.util.Arrays;

/**
 * 剪同款视频裁剪Activity
 * 支持固定时长片段选择
 */
public class TemplateVideoCropActivity extends BaseVideoCropActivity {

    // UI组件
    private VideoCropView videoCropView;
    /**
     * Reports the chosen start and end in milliseconds; setupTimeline's listener copies them into
     * cropParams.cropStartTime and cropEndTime.
     */
    private JianyingTimelineLayout timelineLayout;
    private TextView instructionText;
    private TextView durationText;
    private ImageButton btnBack;
    private ImageButton btnConfirm;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Parent of progressBar and progressText; showProgress and hideProgress toggle its visibility,
     * and updateProgress changes only the children's values.
     */
    private View progressContainer;

    // 剪同款参数（来自VideoCropParams）
    private float templateDuration = 1.0f; // 模板时长，默认1秒

    // 媒体项
    private MediaItem mediaItem;

    // 处理状态
    private boolean isProcessing = false;

    // 默认裁剪区域
    private static final float[] DEFAULT_CROP_AREA = {0, 0, 1, 1};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters. initViews must run before initData because
        // initDataFromVideoCropParams writes durationText and setupVideoPlayer uses videoCropView.
        // setupListeners still runs even when initData has already called finish().
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_template_video_crop);

        initViews();
        initData();
        setupListeners();
    }

    private void initViews() {
        videoCropView = findViewById(R.id.video_crop_view);
        timelineLayout = findViewById(R.id.video_timeline_layout);
        instructionText = findViewById(R.id.instruction_text);
        durationText = findViewById(R.id.duration_text);
        btnBack = findViewById(R.id.btn_back);
        btnConfirm = findViewById(R.id.btn_confirm);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_text);
        progressContainer = findViewById(R.id.progress_container);

        // 设置剪同款特有的显示
        durationText.setText(String.format("%.1fs", templateDuration));
        
        // 隐藏进度条
        hideProgress();

        Log.d("TemplateVideoCropActivity", "使用剪映逻辑重构的时间轴");
    }

    private void initData() {
        // 使用VideoCropParams参数模式
        VideoCropParams cropParams = getIntent().getParcelableExtra("videoCropParams");
        // Without params nothing is set up; the activity shows a toast and finishes. With params,
        // the player is set up before the timeline. setupTimeline then reads mediaItem.duration,
        // which holds cropParams.originalDuration unless the prepared callback has already
        // replaced it. onCropModeInit comes last because it pushes the crop area into the already
        // configured videoCropView.
        if (cropParams != null) {
            initDataFromVideoCropParams(cropParams);
            setupVideoPlayer();
            setupTimeline();
            // 调用开始裁剪工作的钩子方法
            onCropModeInit();
        } else {
            Toast.makeText(this, "视频裁剪参数获取失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void initDataFromVideoCropParams(VideoCropParams cropParams) {
        // Assigns the inherited cropParams field. Every later listener and the crop call change
        // this same object, and the result Intent sends it back under the same "videoCropParams"
        // key it was read from.
        this.cropParams = cropParams;

        // 确保裁剪区域有效
        if (this.cropParams.cropArea == null) {
            // Cloned so that cropParams never holds a reference to the static default array
            // itself.
            this.cropParams.cropArea = DEFAULT_CROP_AREA.clone();
            Log.d("TemplateVideoCropActivity", "修复裁剪区域为默认值: " +
                  this.cropParams.cropArea[0] + ", " + this.cropParams.cropArea[1] +
                  ", " + this.cropParams.cropArea[2] + ", " + this.cropParams.cropArea[3]);
        }

        // 构建MediaItem对象
        this.mediaItem = new MediaItem(
                0, // id暂时设为0
                cropParams.videoPath,
                Constants.MEDIA_TYPE_VIDEO,
                cropParams.originalDuration,
                "",
                0, // createTime暂时设为0
                cropParams.originalFileSize // 使用传入的文件大小
        );

        // 设置剪同款时长（从cropParams获取）
        if (cropParams.cropEndTime > cropParams.cropStartTime) {
            // The incoming range sets the required segment length, which performTemplateCrop
            // enforces. For example, start 2000 ms and end 5000 ms give 3.0 s. An empty or
            // reversed range falls back to 1 s.
            this.templateDuration = (cropParams.cropEndTime - cropParams.cropStartTime) / 1000f;
        } else {
            this.templateDuration = 1.0f; // 默认1秒
        }

        // 更新UI显示
        durationText.setText(String.format("%.1fs", templateDuration));

        Log.d("TemplateVideoCropActivity", "从VideoCropParams初始化: " + cropParams.toString());
        Log.d("TemplateVideoCropActivity", "视频变换状态: " + cropParams.getVideoTransformStateString());
    }

    private void setupVideoPlayer() {
        String videoPath = cropParams.videoPath;
        // A missing path finishes the activity, and no player listeners are registered. initData
        // still calls setupTimeline afterwards, and that method makes its own path check.
        if (videoPath == null || videoPath.isEmpty()) {
            Toast.makeText(this, "视频路径获取失败", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        videoCropView.setVideoSource(videoPath);
        videoCropView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Replaces the duration passed in with the player's own value in milliseconds, and
                // durationStr is formatted from it.
                mediaItem.duration = mediaPlayer.getDuration();
                mediaItem.durationStr = MediaUtils.formatDuration(mediaItem.duration);

                // 设置实际视频尺寸，让TextureView完全控制显示
                int videoWidth = mediaPlayer.getVideoWidth();
                int videoHeight = mediaPlayer.getVideoHeight();

                // The size is set, and the saved transform restored, only when the player reports
                // positive dimensions. With a 0x0 report, both steps are skipped and playback
                // still starts.
                if (videoWidth > 0 && videoHeight > 0) {
                    Log.d("TemplateVideoCropActivity", "使用TextureView完全控制视频显示");
                    videoCropView.setVideoSize(videoWidth, videoHeight);
                    Log.d("TemplateVideoCropActivity", "设置视频尺寸: " + videoWidth + "x" + videoHeight);

                    // 恢复视频变换状态
                    restoreVideoTransformState();
                }

                // 开始播放，从所选区间的起点
                videoCropView.seekTo((int) cropParams.cropStartTime);
                // Playback always begins at the start of the selected range, not at the start of
                // the file.
                videoCropView.start();

                // 延迟强制应用正确显示效果
                videoCropView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posted with a 100 ms delay through the view's message queue, so it runs
                        // after start() has returned and playback has begun.
                        videoCropView.forceCorrectDisplay();
                        Log.d("TemplateVideoCropActivity", "延迟强制应用正确显示效果");
                    }
                }, 100);

                // 设置循环播放
                setupLoopPlayback();
            }
        });

        // 设置播放完成回调
        videoCropView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // When the file itself ends, for example when the range reaches the last frame,
                // playback jumps back to the range start instead of stopping.
                videoCropView.seekTo((int) cropParams.cropStartTime);
                videoCropView.start();
            }
        });

        // 设置裁剪区域监听器
        videoCropView.setOnCropAreaChangeListener(new VideoCropView.OnCropAreaChangeListener() {
            @Override
            public void onCropAreaChanged(float left, float top, float right, float bottom) {
                // While a crop is being made, the area it was started with stays in the params.
                if (isProcessing) {
                    return;
                }
                // 实时计算视频的实际裁剪区域
                float[] actualCropArea = videoCropView.getActualCropArea();
                // Stores the area computed by getActualCropArea, not the raw left/top/right/bottom
                // values from the callback; those are only logged.
                cropParams.cropArea = actualCropArea;

                Log.d("TemplateVideoCropActivity", "裁剪区域变化: 原始=[" + left + ", " + top + ", " + right + ", " + bottom + "], " +
                      "实际=" + Arrays.toString(actualCropArea));
            }
        });

        Log.d("TemplateVideoCropActivity", "设置视频播放器: " + videoPath);
    }

    /**
     * 恢复视频变换状态
     */
    private void restoreVideoTransformState() {
        // Does nothing if the view or params are absent.
        if (videoCropView != null && cropParams != null) {
            // 检查是否有有效的变换状态需要恢复
            boolean hasValidTransformState = cropParams.userHasScaled ||
                                           cropParams.isEmergencyMode ||
                                           cropParams.currentScale > 0 && cropParams.currentScale != 1.0f ||
                                           cropParams.transX != 0 || cropParams.transY != 0;

            // A state counts as worth restoring if any of these holds: the scaled flag is set,
            // emergency mode is on, the scale is positive and not 1, or there is any translation.
            // Because && binds tighter than ||, a currentScale of 0 with no flags and no
            // translation is skipped. In that case the view keeps its default setup.
            if (!hasValidTransformState) {
                Log.d("TemplateVideoCropActivity", "没有有效的变换状态，跳过状态恢复，使用VideoCropView的默认初始化");
                return;
            }

            Log.d("TemplateVideoCropActivity", "恢复视频变换状态: " + cropParams.getVideoTransformStateString());

            // 创建VideoTransformState对象
            VideoCropView.VideoTransformState transformState = new VideoCropView.VideoTransformState();
            // 只有当baseScale是有效值时才设置，否则使用默认值
            if (cropParams.baseScale > 1.0f) {
                // baseScale is copied only when it is greater than 1. Values such as 1.0 or 0
                // leave the VideoTransformState default in place.
                transformState.baseScale = cropParams.baseScale;
            }
            // The other five fields are copied unconditionally, including a currentScale of 0 when
            // a translation or flag triggered the restore.
            transformState.currentScale = cropParams.currentScale;
            transformState.transX = cropParams.transX;
            transformState.transY = cropParams.transY;
            transformState.userHasScaled = cropParams.userHasScaled;
            transformState.isEmergencyMode = cropParams.isEmergencyMode;

            // 恢复状态到VideoCropView
            videoCropView.setVideoTransformState(transformState);

            Log.d("TemplateVideoCropActivity", "视频变换状态恢复完成");
        }
    }

    /**
     * 保存当前视频变换状态到cropParams
     */
    private void saveCurrentVideoTransformState() {
        if (videoCropView != null && cropParams != null) {
            // Reads the transform currently on screen and writes all six values into cropParams.
            // performTemplateCrop calls this before startCrop, so both the processor and the
            // result Intent see what the user saw.
            VideoCropView.VideoTransformState transformState = videoCropView.getVideoTransformState();
            cropParams.setVideoTransformState(
                transformState.baseScale,
                transformState.currentScale,
                transformState.transX,
                transformState.transY,
                transformState.userHasScaled,
                transformState.isEmergencyMode
            );

            Log.d("TemplateVideoCropActivity", "保存视频变换状态: " + cropParams.getVideoTransformStateString());
        }
    }

    private void setupTimeline() {
        String videoPath = cropParams.videoPath;
        // Same path check as setupVideoPlayer, but here it only logs and returns.
        if (videoPath == null || videoPath.isEmpty()) {
            Log.e("TemplateVideoCropActivity", "视频路径为空，无法设置时间轴");
            return;
        }

        // 获取视频时长
        float videoDuration = 0;
        // Converts milliseconds to seconds, for example 12500 ms to 12.5 s. It stays 0 when the
        // duration is unknown or non-positive.
        if (mediaItem.duration > 0) {
            videoDuration = mediaItem.duration / 1000f; // 转换为秒
        }

        if (timelineLayout == null) {
            Log.e("TemplateVideoCropActivity", "时间轴组件为空");
            return;
        }

        Log.d("TemplateVideoCropActivity", "设置剪映逻辑重构的时间轴");

        // 传递目标时长和指定的开始/结束时间
        timelineLayout.setVideoSource(videoPath, videoDuration, templateDuration, cropParams.cropStartTime, cropParams.cropEndTime);

        Log.d("TemplateVideoCropActivity", "使用指定的裁剪时间范围: " + cropParams.cropStartTime + "ms - " + cropParams.cropEndTime + "ms (" +
              (cropParams.cropStartTime/1000f) + "s - " + (cropParams.cropEndTime/1000f) + "s)");

        // 设置裁剪区域变化监听
        timelineLayout.setOnCropAreaChangeListener(new JianyingTimelineLayout.OnCropAreaChangeListener() {
            // Writes both ends of the new range and seeks the preview to its start; the polling
            // loop then wraps at the new end. The range length is not checked here, only when the
            // user confirms.
            @Override
            public void onCropAreaChanged(long startTime, long endTime) {
                // 更新裁剪参数
                cropParams.cropStartTime = startTime;
                cropParams.cropEndTime = endTime;

                // 跳转到新的开始位置
                videoCropView.seekTo((int) startTime);
            }
        });

        Log.d("TemplateVideoCropActivity", "剪映时间轴设置完成: videoPath=" + videoPath +
              ", videoDuration=" + videoDuration + ", templateDuration=" + templateDuration);
    }


    private void setupLoopPlayback() {
        // 创建定时器，每100ms更新一次
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Re-checked before each 100 ms sleep. Once isProcessing turns true or the
                // activity is finishing, the thread ends, and at most one more tick is posted to
                // the UI thread. This method is called from onPrepared and again from
                // resetProcessingState.
                while (!isFinishing() && !isProcessing) {
                    try {
                        Thread.sleep(100);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (videoCropView.isPlaying()) {
                                    // The position is in milliseconds and is compared in
                                    // milliseconds. For example, with the range ending at 5000 ms,
                                    // a position of 5040 ms seeks back to cropStartTime. Because
                                    // the check runs every 100 ms, playback can run past the end
                                    // by up to about one tick.
                                    float currentTimeSec = videoCropView.getCurrentPosition() / 1000f;

                                    // 更新时间轴播放位置（转换为毫秒）
                                    if (timelineLayout != null) {
                                        timelineLayout.updatePlayProgress((long) (currentTimeSec * 1000f));
                                    }

                                    // 检查是否超出裁剪范围
                                    if (currentTimeSec * 1000f >= cropParams.cropEndTime) {
                                        // 回到开始位置
                                        videoCropView.seekTo((int) cropParams.cropStartTime);
                                    }
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        // An interrupt ends the loop as well.
                        break;
                    }
                }
            }
        }).start();
    }

    private void setupListeners() {
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored while a crop is running, even though the button is also disabled then.
                if (isProcessing) {
                    return;
                }
                // Cancels with no result data.
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isProcessing) {
                    return;
                }
                // Clicks are ignored while a crop is already running, so only one crop can start
                // at a time.
                performTemplateCrop();
            }
        });

        // 调试按钮功能：长按确认按钮查看裁剪区域信息
        btnConfirm.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Shows, per edge, the absolute difference between getActualCropArea and
                // getCropArea. For example, 0.100 against 0.125 shows L=0.025. It indexes four
                // elements of each array. Returning true consumes the long press, so no click
                // follows it.
                if (videoCropView != null) {
                    float[] actualCropArea = videoCropView.getActualCropArea();
                    float[] originalCropArea = videoCropView.getCropArea();

                    Log.d("TemplateVideoCropActivity", "=== 裁剪区域测试 ===");
                    Log.d("TemplateVideoCropActivity", "原始裁剪区域: " + Arrays.toString(originalCropArea));
                    Log.d("TemplateVideoCropActivity", "实际裁剪区域: " + Arrays.toString(actualCropArea));

                    // 计算差异
                    float leftDiff = Math.abs(actualCropArea[0] - originalCropArea[0]);
                    float topDiff = Math.abs(actualCropArea[1] - originalCropArea[1]);
                    float rightDiff = Math.abs(actualCropArea[2] - originalCropArea[2]);
                    float bottomDiff = Math.abs(actualCropArea[3] - originalCropArea[3]);

                    String diffInfo = String.format("裁剪区域差异: L=%.3f, T=%.3f, R=%.3f, B=%.3f",
                                                    leftDiff, topDiff, rightDiff, bottomDiff);

                    Toast.makeText(TemplateVideoCropActivity.this, diffInfo, Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        // 调试按钮功能：长按返回按钮强制应用正确显示
        btnBack.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (videoCropView != null) {
                    // The same forceCorrectDisplay call that setupVideoPlayer schedules once after
                    // start, here triggered by hand.
                    videoCropView.forceCorrectDisplay();
                    Toast.makeText(TemplateVideoCropActivity.this, "强制正确显示已应用", Toast.LENGTH_SHORT).show();
                }
                return true;
            }
        });

        // 调试按钮：双击返回输出当前缩放状态，三击执行强制测试缩放
        btnBack.setOnTouchListener(new View.OnTouchListener() {
            // These counters belong to this listener instance and persist between touches.
            private long lastClickTime = 0;
            private int clickCount = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    long currentTime = System.currentTimeMillis();
                    // A press within 500 ms of the previous one adds to the count; otherwise
                    // counting restarts at 1. For example, presses at 0 ms and 300 ms give counts
                    // 1 and 2, which prints the debug info and resets the count to 0.
                    if (currentTime - lastClickTime < 500) { // 500ms内的连续点击
                        clickCount++;
                    } else {
                        clickCount = 1;
                    }
                    lastClickTime = currentTime;

                    if (clickCount == 2) {
                        // 双击：输出缩放状态
                        if (videoCropView != null) {
                            videoCropView.printDebugInfo();
                            Toast.makeText(TemplateVideoCropActivity.this, "缩放状态已输出到日志", Toast.LENGTH_SHORT).show();
                        }
                        clickCount = 0;
                    } else if (clickCount == 3) {
                        // 三击：强制测试缩放
                        if (videoCropView != null) {
                            videoCropView.forceTest();
                            Toast.makeText(TemplateVideoCropActivity.this, "强制测试缩放已应用", Toast.LENGTH_SHORT).show();
                        }
                        clickCount = 0;
                    }
                }
                // Returning false lets the click and long-click listeners on btnBack still receive
                // the event.
                return false; // 不消费事件，让单击事件继续处理
            }
        });
    }

    private void performTemplateCrop() {
        // 验证时长
        float currentDuration = (cropParams.cropEndTime - cropParams.cropStartTime) / 1000f;
        // Allows 0.1 s of slack. With a 3.0 s template, the range 2000–5050 ms (3.05 s) is
        // accepted, while 2000–5200 ms (3.2 s) shows the toast and returns before any state
        // changes.
        if (Math.abs(currentDuration - templateDuration) > 0.1f) {
            Toast.makeText(this, "请选择" + templateDuration + "秒的视频片段", Toast.LENGTH_SHORT).show();
            return;
        }

        // 保存当前视频变换状态到cropParams
        saveCurrentVideoTransformState();

        // 更新cropParams的裁剪区域为实际的视频裁剪区域
        float[] actualCropArea = videoCropView.getActualCropArea();
        float[] originalCropArea = videoCropView.getCropArea();
        // Takes the box at confirm time, so cropParams holds the current area even if the change
        // listener never fired.
        cropParams.cropArea = actualCropArea;
        Log.d("TemplateVideoCropActivity", "=== 执行裁剪前的区域计算 ===");
        Log.d("TemplateVideoCropActivity", "原始裁剪区域: " + Arrays.toString(originalCropArea));
        Log.d("TemplateVideoCropActivity", "实际裁剪区域: " + Arrays.toString(actualCropArea));
        Log.d("TemplateVideoCropActivity", "视频变换状态: " + cropParams.getVideoTransformStateString());
        Log.d("TemplateVideoCropActivity", "区域差异: L=" + Math.abs(actualCropArea[0] - originalCropArea[0]) +
              ", T=" + Math.abs(actualCropArea[1] - originalCropArea[1]) +
              ", R=" + Math.abs(actualCropArea[2] - originalCropArea[2]) +
              ", B=" + Math.abs(actualCropArea[3] - originalCropArea[3]));

        // 显示进度条
        isProcessing = true;
        // isProcessing was set just above. Besides blocking the buttons, it ends the polling loop
        // and makes the crop-box listener return early, so cropArea stays fixed for the running
        // crop.
        btnConfirm.setEnabled(false);
        btnBack.setEnabled(false);

        showProgress();
        updateProgress(5, "准备裁剪...");

        // 创建输出文件
        File outputFile = VideoProcessor.createTempFile(this, "template_crop_", ".mp4");
        // If no output file can be created, resetProcessingState re-enables the UI and restarts
        // the loop.
        if (outputFile == null) {
            Toast.makeText(TemplateVideoCropActivity.this,
                "创建输出文件失败", Toast.LENGTH_SHORT).show();
            resetProcessingState();
            return;
        }

        // 更新cropParams
        cropParams.outputPath = outputFile.getAbsolutePath();
        // The processor receives the output path and this activity as context through cropParams.
        cropParams.context = this;

        updateProgress(10, "开始处理视频...");

        // 使用公共方法开始裁剪
        viewModel.startCrop(cropParams, new VideoProcessor.VideoCropCallback() {
            @Override
            public void onProgress(float progress) {
                // 更新progressBar
                int progressValue = (int)(progress * 100);
                String progressMessage = "正在处理视频... " + progressValue + "%";
                updateProgress(progressValue, progressMessage);
            }

            @Override
            public void onSuccess(String outputPath) {
                // The completion work touches views and finishes the activity, so it runs on the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(100, "处理完成！");

                        // 计算并记录裁剪后视频文件大小
                        long croppedVideoSize = 0;
                        // The size stays 0 if the file is missing or reading its length throws;
                        // the result is returned either way.
                        try {
                            File croppedFile = new File(outputPath);
                            if (croppedFile.exists()) {
                                croppedVideoSize = croppedFile.length();
                                Log.d("TemplateVideoCropActivity", "裁剪后视频文件大小: " +
                                      croppedVideoSize + " bytes (" +
                                      (croppedVideoSize / 1024.0 / 1024.0) + " MB)");
                            } else {
                                Log.w("TemplateVideoCropActivity",
                                      "裁剪后视频文件不存在: " + outputPath);
                            }
                        } catch (Exception e) {
                            Log.e("TemplateVideoCropActivity", "获取裁剪后视频文件大小失败", e);
                        }

                        // 返回裁剪后的视频路径给调用Activity
                        Intent resultIntent = new Intent();
                        // Returns the range, the templateDuration, the float[] crop area, the file
                        // size and the transform values as separate extras, and also the whole
                        // params object.
                        resultIntent.putExtra("crop_output_path", outputPath);
                        resultIntent.putExtra("crop_duration", templateDuration);
                        resultIntent.putExtra("crop_start_time", cropParams.cropStartTime);
                        resultIntent.putExtra("crop_end_time", cropParams.cropEndTime);
                        resultIntent.putExtra("crop_area", cropParams.cropArea);
                        resultIntent.putExtra("cropped_video_size", croppedVideoSize); // 传递裁剪后视频文件大小

                        // 传递视频变换状态参数
                        resultIntent.putExtra("video_base_scale", cropParams.baseScale);
                        resultIntent.putExtra("video_current_scale", cropParams.currentScale);
                        resultIntent.putExtra("video_trans_x", cropParams.transX);
                        resultIntent.putExtra("video_trans_y", cropParams.transY);
                        resultIntent.putExtra("video_user_has_scaled", cropParams.userHasScaled);
                        resultIntent.putExtra("video_emergency_mode", cropParams.isEmergencyMode);

                        // 传递完整的VideoCropParams对象
                        resultIntent.putExtra("videoCropParams", cropParams);

                        // RESULT_OK is set only on this path, after every extra has been added.
                        setResult(RESULT_OK, resultIntent);
                        finish();
                    }
                });

            }

            @Override
            public void onError(String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("TemplateVideoCropActivity", "视频裁剪失败: " + error);
                        Log.e("TemplateVideoCropActivity", "裁剪参数: " + cropParams.toString());
                        Log.e("TemplateVideoCropActivity", "输出路径: " + cropParams.outputPath);

                        updateProgress(0, "处理失败");

                        // 显示详细的错误信息
                        String userMessage = "视频裁剪失败";
                        // Maps known substrings of the error text to user-facing messages, and the
                        // first match wins. Any other text gets the generic message, and the full
                        // error only goes to the log.
                        if (error.contains("Output file does not exist")) {
                            userMessage = "输出文件创建失败，请检查存储空间";
                        } else if (error.contains("FFmpeg execution failed")) {
                            userMessage = "视频处理失败，请重试";
                        } else if (error.contains("Invalid crop")) {
                            userMessage = "裁剪参数无效，请重新选择";
                        }

                        Toast.makeText(TemplateVideoCropActivity.this, userMessage, Toast.LENGTH_LONG).show();
                        // Re-enables the buttons and hides the progress UI, so the user can adjust
                        // the selection and confirm again.
                        resetProcessingState();
                    }
                });

            }
        });
    }

    private void resetProcessingState() {
        isProcessing = false;
        // The range loop ended when processing began, so it is started again.
        setupLoopPlayback();
        // The buttons become usable again only after the loop has restarted.
        btnConfirm.setEnabled(true);
        btnBack.setEnabled(true);
        hideProgress();
    }
    
    /**
     * 显示进度条
     */
    private void showProgress() {
        // Each view is null-checked separately, and the progress resets to 0 every time it is
        // shown.
        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        if (progressText != null) {
            progressText.setText("准备中...");
        }
    }
    
    /**
     * 隐藏进度条
     */
    private void hideProgress() {
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
    }
    
    /**
     * 更新进度
     * @param progress 进度值 (0-100)
     * @param message 进度消息
     */
    private void updateProgress(int progress, String message) {
        // Wrapped so it can be called from background callbacks; Activity.runOnUiThread runs the
        // task immediately when already on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressBar != null) {
                    progressBar.setProgress(progress);
                }
                if (progressText != null) {
                    progressText.setText(message);
                }
                Log.d("TemplateVideoCropActivity", "更新进度: " + progress + "% - " + message);
            }
        });
    }

    /**
     * 重写开始裁剪工作方法，添加剪同款特定的初始化逻辑
     */
    @Override
    protected void onCropModeInit() {
        // 确保剪同款模式和裁剪区域有效
        cropParams.mode = "template";
        // Ensures a four-element array exists before the setCropArea call below reads indices 0–3.
        if (cropParams.cropArea == null) {
            cropParams.cropArea = DEFAULT_CROP_AREA.clone();
        }

        // 使用cropParams中的裁剪参数
        Log.d("TemplateVideoCropActivity", "使用传入的裁剪参数: " + cropParams.toString());

        // 设置裁剪区域到videoCropView以显示蒙版
        if (videoCropView != null && cropParams.cropArea != null) {
            // Puts the incoming area into the view, so the mask starts where the caller's params
            // left it rather than at the view's default.
            videoCropView.setCropArea(cropParams.cropArea[0],
                                    cropParams.cropArea[1],
                                    cropParams.cropArea[2],
                                    cropParams.cropArea[3]);
        }

        Log.d("TemplateVideoCropActivity", "剪同款模式初始化完成，变换状态: " +
              cropParams.getVideoTransformStateString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoCropView != null) {
            // Playback is paused when the activity leaves the foreground.
            videoCropView.pauseVideo();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag ends the polling loop at its next check and makes crop-box callbacks
        // return early, before the view and timeline are released below.
        isProcessing = true;
        
        if (videoCropView != null) {
            videoCropView.release();
        }

        if (timelineLayout != null) {
            timelineLayout.release();
        }
    }

}
