/*
 * Runs a full-screen video crop: a VideoCropView plays the clip and reports a spatial crop area,
 * while a VideoTimelineLayout selects the time range. The confirm button passes both to
 * VideoProcessor.cropVideo. The time range is kept in two places: the fields cropStartTime and
 * cropEndTime follow the timeline listener and drive looping playback, while performCrop reads the
 * range again from the timeline itself. A background thread checks every 100 ms whether playback
 * has passed the selected end and, if so, sends it back to the start; the thread stops once
 * onDestroy sets isFinishing. A successful crop finishes the activity with RESULT_OK plus the
 * area, the times and the output path.
 */
package com.jalbebex.gallery.component;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.processor.VideoProcessor;
import com.jalbebex.gallery.view.VideoCropView;
import com.jalbebex.gallery.widget.VideoTimelineLayout;

import java.io.File;

/**
 * 视频裁剪Activity
 * 包含VideoCropView和VideoTimelineLayout，提供完整的视频裁剪界面
 */
public class VideoCropActivity extends AppCompatActivity {
    
    private VideoCropView cropView;
    private VideoTimelineLayout timelineView;
    private ImageButton btnCancel;
    private ImageButton btnConfirm;
    private TextView instructionText;

    
    private MediaItem mediaItem;
    /**
     * Written on the main thread in onDestroy and read by the polling thread, so it is volatile to
     * make the loop see the change.
     */
    private volatile boolean isFinishing = false;
    
    // 裁剪参数
    private float cropStartTime = 0f;
    /**
     * In seconds, like cropStartTime; initData replaces this default with the video length when
     * the video is shorter than 10 seconds.
     */
    private float cropEndTime = 10f; // 默认裁剪10秒
    private float videoDuration = 0f;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_crop);
        
        initViews();
        // The order matters: initData uses the views bound by initViews, and setupListeners
        // attaches a listener to cropView.
        initData();
        setupListeners();
    }
    
    private void initViews() {
        cropView = findViewById(R.id.video_crop_view);
        timelineView = findViewById(R.id.video_timeline_layout);
        instructionText = findViewById(R.id.instruction_text);
        btnCancel = findViewById(R.id.btn_cancel);
        btnConfirm = findViewById(R.id.btn_confirm);
        
        // 设置说明文本
        instructionText.setText(getString(R.string.video_crop_instruction));
    }
    
    private void initData() {
        // 从Intent获取数据
        mediaItem = getIntent().getParcelableExtra("media_item");
        
        // Without a media item there is nothing to play, so the screen shows an error and closes.
        if (mediaItem == null) {
            Toast.makeText(this, getString(R.string.video_crop_error_no_video), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        // The code treats MediaItem duration as milliseconds, so 8400 becomes 8.4 seconds.
        videoDuration = mediaItem.duration / 1000f;
        
        // 初始化播放时间参数
        cropEndTime = Math.min(videoDuration, 10f); // 默认最多10秒
        cropStartTime = 0f;
        
        // 设置视频源到VideoCropView
        cropView.setVideoSource(Uri.parse(mediaItem.path));
        cropView.setOnPreparedListener(player -> {
            // 视频准备完成后自动播放
            cropView.start();
        });
        
        // 设置播放完成监听器，实现循环播放指定区间
        cropView.setOnCompletionListener(player -> {
            // Reads the field when playback completes, so the loop follows the latest start
            // reported by the timeline.
            int startMs = (int)(cropStartTime * 1000);
            cropView.seekTo(startMs);
            cropView.start();
        });
        
        // 初始化裁剪区域（整个视频）
        cropView.setCropArea(0f, 0f, 1f, 1f);
        
        // 设置视频源和时间范围
        timelineView.setVideoSource(mediaItem.path, videoDuration, 30, Math.min(5f, videoDuration));
        
        // 设置时间范围变化监听器
        timelineView.setOnTimeRangeChangeListener((startTime, endTime) -> {
            // 更新裁剪参数
            cropStartTime = startTime;
            // Only the fields change here; the poller and the completion listener pick up the new
            // values on their next run.
            cropEndTime = endTime;
            
        });
        
        // 设置视频播放监听器
        timelineView.setOnVideoPlayListener((startTime, endTime) -> {
                // 跳转到指定起点，播放结束后从该点循环
            if (cropView != null) {
                // startMs is fixed at this moment, and the listener set below replaces the one
                // from earlier in initData. So from now on completion returns to this start, even
                // if the range moves later.
                int startMs = (int)(startTime * 1000);
                cropView.seekTo(startMs);
                cropView.setOnCompletionListener(player -> {
                    cropView.seekTo(startMs);
                    cropView.start();
                });
            }
        });
        
        // Polls every 100 ms on a background thread; the position is checked on the main thread.
        startProgressUpdate();
    }
    
    private void startProgressUpdate() {
        // 简单的进度轮询
        new Thread(() -> {
            // Ends when onDestroy sets isFinishing or when the thread is interrupted during its
            // sleep.
            while (!isFinishing) {
                try {
                    Thread.sleep(100);
                    // The position check runs on the main thread, where cropView is used
                    // everywhere else.
                    runOnUiThread(() -> {
                        // Past the selected end, playback goes back to the selected start.
                        if (cropView != null && cropView.isPlaying()
                                && cropView.getCurrentPosition() >= cropEndTime * 1000) {
                            // E.g. with a range of 2.0 to 7.5 s, a position of 7520 ms is past
                            // 7500, so playback seeks to 2000.
                            cropView.seekTo((int) (cropStartTime * 1000));
                        }
                    });
                } catch (InterruptedException e) {
                    break;
                }
            }
        }).start();
    }
    
    private void setupListeners() {
        // 取消按钮点击
        btnCancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        
        // 确定按钮点击
        btnConfirm.setOnClickListener(v -> {
            performCrop();
        });
        
        // 裁剪区域变化监听器
        cropView.setOnCropAreaChangeListener((left, top, right, bottom) -> {
            // 校验裁剪区间
            updateCropParameters();
        });
    }
    
    /**
     * Only warns: it changes no values and does not stop performCrop. E.g. a range of 3.2 to 3.9 s
     * (0.7) shows the message.
     */
    private void updateCropParameters() {
        // 区间过短时提示
        if (cropEndTime - cropStartTime < 1f) {
            Toast.makeText(this, getString(R.string.video_crop_error_too_short), Toast.LENGTH_SHORT).show();
        }
    }
    
    private void performCrop() {
        // 显示处理提示
        Toast.makeText(this, getString(R.string.video_crop_processing), Toast.LENGTH_SHORT).show();
        
        // 获取裁剪区域
        float[] cropArea = cropView.getCropArea();
        
        // 获取时间裁剪参数
        float[] timeRange = timelineView.getSelectedTimeRange();
        // These locals hide the fields of the same name and come straight from the timeline, so
        // the crop uses the timeline's current selection.
        float cropStartTime = timeRange[0];
        float cropEndTime = timeRange[1];
        // cropVideo takes a start and a length, e.g. a range of 2.0 to 7.5 gives 5.5 seconds.
        float cropDuration = cropEndTime - cropStartTime;
        
        // 创建输出文件
        File outputFile = VideoProcessor.createTempFile(this, "cropped_video_", ".mp4");
        // If no temp file could be created, the crop returns here before VideoProcessor is called.
        if (outputFile == null) {
            Toast.makeText(this, "Failed to create output file", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // 调用VideoProcessor.cropVideo方法进行裁剪
        VideoProcessor.cropVideo(this, mediaItem.path, outputFile.getAbsolutePath(),
                cropStartTime, cropDuration, cropArea, new VideoProcessor.VideoCropCallback() {
                    @Override
                    public void onProgress(float progress) {
                        // 记录进度
                        runOnUiThread(() -> {
                            Log.d("VideoCrop", "Progress: " + progress);
                        });
                    }

                    @Override
                    public void onSuccess(String outputPath) {
                        runOnUiThread(() -> {
                            Toast.makeText(VideoCropActivity.this, "视频裁剪完成", Toast.LENGTH_SHORT).show();
                            
                            // 传递结果
                            Intent resultIntent = new Intent();
                            // The extras carry the values captured above: the area array, plus the
                            // start, end and duration as floats in seconds.
                            resultIntent.putExtra("crop_area", cropArea);
                            resultIntent.putExtra("crop_start_time", cropStartTime);
                            resultIntent.putExtra("crop_end_time", cropEndTime);
                            resultIntent.putExtra("crop_duration", cropDuration);
                            resultIntent.putExtra("crop_output_path", outputPath);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        });
                    }

                    @Override
                    public void onError(String error) {
                        runOnUiThread(() -> {
                            Toast.makeText(VideoCropActivity.this, "裁剪失败: " + error, Toast.LENGTH_SHORT).show();
                            // After a failure the activity stays open, so the user can confirm
                            // again.
                            Log.e("VideoCrop", "Crop error: " + error);
                        });
                    }
                });
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // 暂停视频播放
        if (cropView != null) {
            cropView.pauseVideo();
        }
    }
    

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cropView != null) {
            // Both widgets are released first; the polling thread is told to stop only afterwards.
            cropView.release();
        }
        if (timelineView != null) {
            timelineView.release();
        }
        // The poller sees this at its next loop check, after its current 100 ms sleep.
        isFinishing = true;
    }
}
