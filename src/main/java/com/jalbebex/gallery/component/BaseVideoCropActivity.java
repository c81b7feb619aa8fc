/*
 * Base for video crop screens. onCreate creates a VideoCropViewModel and reads VideoCropParams
 * from the launching Intent's "crop_params" extra. doCrop passes those params to the view model
 * along with a callback for success, progress and errors, while subclasses supply their own setup
 * through onCropModeInit.
 */
package com.jalbebex.gallery.component;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.processor.VideoProcessor;
import com.jalbebex.gallery.view.VideoCropView;
import com.jalbebex.gallery.viewmodel.VideoCropViewModel;
import com.jalbebex.gallery.widget.VideoTimelineLayout;

public abstract class BaseVideoCropActivity extends AppCompatActivity {
    
    protected VideoCropView cropView;
    protected VideoTimelineLayout timelineView;
    protected VideoCropParams cropParams;
    protected VideoCropViewModel viewModel;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 初始化 ViewModel
        viewModel = new VideoCropViewModel();
        
        // 获取参数
        cropParams = getIntent().getParcelableExtra("crop_params");
    }
    
    // 初始化通用UI
    protected void initCommonUI() {
    }
    
    // 子类必须实现的特定初始化
    protected abstract void onCropModeInit();
    
    // 执行裁剪
    protected void doCrop() {
        // Call this only after onCreate, since viewModel and cropParams are set there; cropParams
        // is null if the launching Intent carried no "crop_params" extra.
        viewModel.startCrop(cropParams, new VideoProcessor.VideoCropCallback() {
            @Override
            public void onSuccess(String outputPath) {
            }
            
            @Override
            public void onProgress(float progress) {
            }
            
            @Override
            public void onError(String error) {
            }
        });
    }
}
