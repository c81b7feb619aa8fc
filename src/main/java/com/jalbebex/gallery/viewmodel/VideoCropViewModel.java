/*
 * Turns a crop request given in milliseconds into the start time and duration in seconds that
 * VideoProcessor.cropVideo takes. The source path, output path, crop area and callback are passed
 * through unchanged.
 */
package com.jalbebex.gallery.viewmodel;

import android.util.Log;

import androidx.lifecycle.ViewModel;

import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.processor.VideoProcessor;

import java.util.Arrays;

public class VideoCropViewModel extends ViewModel {

    public void startCrop(VideoCropParams params, VideoProcessor.VideoCropCallback callback) {
        float startTimeSeconds = params.cropStartTime / 1000.0f;
        // Duration is end minus start, so a crop from 1500 ms to 4000 ms gives start 1.5 s and
        // duration 2.5 s.
        float durationSeconds = (params.cropEndTime - params.cropStartTime) / 1000.0f;

        Log.d("VideoCropViewModel", "开始裁剪: startTime=" + startTimeSeconds + "s, duration=" + durationSeconds + "s");
        Log.d("VideoCropViewModel", "裁剪区域: " + Arrays.toString(params.cropArea) );

        VideoProcessor.cropVideo(
                params.context,               // 传递Context
                params.videoPath,
                params.outputPath,
                startTimeSeconds,
                durationSeconds,
                params.cropArea,
                callback
        );
    }
}
