/*
 * Shows a crop screen for one video: a VideoView loops playback while a timeline widget picks a
 * start and end, and a button passes the chosen range to the view model, which cuts it into a new
 * file. The crop parameters arrive as a fragment argument and are read in onCreateView. After that
 * the timeline listener updates them in place, in milliseconds, so the duration label, the
 * validation and the crop all read the same object. During a crop, the isCropping flag and the
 * disabled buttons block a second crop or a close. They stay that way until a callback, run on the
 * UI thread, clears them; success finishes the host activity with RESULT_OK and the output path.
 */
package com.jalbebex.gallery.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.processor.VideoProcessor;
import com.jalbebex.gallery.viewmodel.VideoCropViewModel;
import com.jalbebex.gallery.widget.VideoTimelineLayout;

import java.io.File;

public class NormalVideoCropFragment extends Fragment {

    /**
     * Captured once in onCreateView, then reused for toasts and handed to the crop parameters in
     * doCrop.
     */
    private Context context;
    private VideoView videoView;
    private VideoTimelineLayout timelineView;
    private TextView tvSelectedDuration;
    private Button btnCrop;
    private ImageButton btnClose;
    private ProgressBar progressBar;

    private VideoCropViewModel viewModel;
    /**
     * Holds the chosen range as cropStartTime and cropEndTime in milliseconds; the timeline
     * listener overwrites both on every change.
     */
    private VideoCropParams cropParams;

    /**
     * Set just before startCrop and cleared only in the success or error callback; while it is
     * true, the crop and close clicks return at once.
     */
    private boolean isCropping = false;

    /**
     * In seconds; replaced by the real length once the player is prepared, e.g. 4200 ms becomes
     * 4.2.
     */
    private float videoDuration = 10f;
    /**
     * Until this is true, timeline changes do not move playback and onResume does not start the
     * video.
     */
    private boolean isVideoPrepared = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = requireContext();
        // 获取传入的裁剪参数
        if (getArguments() != null) {
            // initCropUI reads cropParams straight away, so the fragment relies on the
            // "crop_params" argument that newInstance puts here.
            cropParams = getArguments().getParcelable("crop_params");
        }

        View view = inflater.inflate(R.layout.activity_video_crop_normal, container, false);

        videoView = view.findViewById(R.id.player_view);
        timelineView = view.findViewById(R.id.video_timeline_layout);
        tvSelectedDuration = view.findViewById(R.id.tv_selected_duration);
        btnCrop = view.findViewById(R.id.btn_crop);
        btnClose = view.findViewById(R.id.btn_close);
        progressBar = view.findViewById(R.id.progress_bar);
        if (progressBar != null) progressBar.setVisibility(View.GONE);

        // Scoped to this fragment rather than to its activity.
        viewModel = new ViewModelProvider(this).get(VideoCropViewModel.class);

        initCropUI();

        return view;
    }

    public static NormalVideoCropFragment newInstance(MediaItem mediaItem) {
        NormalVideoCropFragment fragment = new NormalVideoCropFragment();
        Bundle args = new Bundle();
        // Stored under the same key that onCreateView reads back.
        args.putParcelable("crop_params", VideoCropParams.fromMediaItem(mediaItem));
        fragment.setArguments(args);
        return fragment;
    }

    private void initCropUI() {
        // 设置视频源
        videoView.setVideoPath(cropParams.videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isVideoPrepared = true;
                videoDuration = mp.getDuration() / 1000f;
                // Caps the timeline's range at 10 seconds, or at the whole video if it is shorter:
                // a 25.3 s clip gives 10, a 4.2 s clip gives 4.2.
                float maxRange = Math.min(10f, videoDuration);
                timelineView.setVideoSource(cropParams.videoPath, videoDuration, 6, maxRange);
                updateSelectedDuration();
                // Playback starts on its own as soon as the video is prepared.
                videoView.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(context, "视频播放失败", Toast.LENGTH_SHORT).show();
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener.
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting from the selected start on completion makes playback loop.
                videoView.seekTo((int) cropParams.cropStartTime);
                videoView.start();
            }
        });

        // 设置裁剪时间范围监听器
        timelineView.setOnTimeRangeChangeListener((start, end) -> {
            // Timeline values are in seconds; e.g. a start of 2.35 becomes 2350 ms, and any
            // fraction of a millisecond is truncated.
            cropParams.cropStartTime = (long) (start * 1000); // 转换为毫秒
            cropParams.cropEndTime = (long) (end * 1000);
            updateSelectedDuration();
            // Only once the video is prepared does a range change also move playback to the new
            // start; the range itself is stored either way.
            if (isVideoPrepared) {
                videoView.seekTo((int) (start * 1000));
            }
        });

        // 设置视频播放监听器
        timelineView.setOnVideoPlayListener((start, end) -> {
            if (isVideoPrepared) {
                videoView.seekTo((int) (start * 1000));
                videoView.start();
            }
        });

        // 裁剪按钮点击
        btnCrop.setOnClickListener(v -> {
            if (isCropping) return;
            // 验证参数（时间以毫秒计）
            if (cropParams.cropEndTime - cropParams.cropStartTime < 1000f) {
                Toast.makeText(context, "裁剪区间不能小于1秒", Toast.LENGTH_SHORT).show();
                return;
            }
            doCrop();
        });

        // 关闭按钮点击
        btnClose.setOnClickListener(v -> {
            if (isCropping) return;
            requireActivity().setResult(Activity.RESULT_CANCELED);
            requireActivity().finish();
        });
    }

    private void updateSelectedDuration() {
        // E.g. a range of 1500 to 4700 ms gives 3.2 seconds for the label.
        float selectedDuration = (cropParams.cropEndTime - cropParams.cropStartTime) / 1000f;
        tvSelectedDuration.setText(String.format("已选取%.1fs", selectedDuration));
    }

    private void doCrop() {
        // The callbacks below reach the screen through getActivity; one that arrives after the
        // fragment has been detached, on back or rotation, is dropped.
        cropParams.context = context;
        // 生成输出文件
        File outputFile = VideoProcessor.createTempFile(context, "cropped_video_", ".mp4");
        // The absolute path of a fresh temp file becomes the crop target carried in cropParams,
        // next to the context set above.
        cropParams.outputPath = outputFile.getAbsolutePath();

        // The flag and the disabled buttons keep a second click from starting a parallel crop or
        // closing the screen mid-crop.
        isCropping = true;
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        btnCrop.setEnabled(false);
        btnClose.setEnabled(false);

        // 开始裁剪
        viewModel.startCrop(cropParams, new VideoProcessor.VideoCropCallback() {
            @Override
            public void onProgress(float progress) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    if (progressBar != null) {
                        progressBar.setIndeterminate(false);
                        // Progress is scaled by 100, so 0.42 is shown as 42.
                        progressBar.setProgress((int) (progress * 100));
                    }
                });
            }

            @Override
            public void onSuccess(String outputPath) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    // Cleared on the UI thread, the same thread that reads it in the click
                    // handlers.
                    isCropping = false;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    btnCrop.setEnabled(true);
                    btnClose.setEnabled(true);
                    Toast.makeText(context, "裁剪完成", Toast.LENGTH_SHORT).show();

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("crop_output_path", outputPath);
                    // The start and end go back in milliseconds as longs, exactly as cropParams
                    // holds them.
                    resultIntent.putExtra("crop_start_time", cropParams.cropStartTime);
                    resultIntent.putExtra("crop_end_time", cropParams.cropEndTime);
                    activity.setResult(Activity.RESULT_OK, resultIntent);
                    activity.finish();
                });
            }

            @Override
            public void onError(String error) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(() -> {
                    isCropping = false;
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    btnCrop.setEnabled(true);
                    btnClose.setEnabled(true);
                    // The screen stays open with both buttons enabled again, so the user can
                    // adjust the range and retry.
                    Toast.makeText(context, "裁剪失败: " + error, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses only if the video is playing; onResume calls start again, but only once the video
        // has been prepared.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null && isVideoPrepared) {
            videoView.start();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (videoView != null) {
            // Releases the VideoView's player when the view goes away; the next onCreateView
            // builds and prepares a new one.
            videoView.stopPlayback();
        }
    }

}
