/*
 * Shows one MediaItem page whose layout provides the container for the shared video player. The
 * item comes from the argument bundle that newInstance builds, and the player delegate is taken
 * from the hosting MultiPreviewActivity when the view is created. Visibility hints are forwarded
 * to that delegate, which pauses or resumes its single player.
 */
package com.jalbebex.gallery.component;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.MediaItem;

/**
 * 视频预览Fragment - 用于MultiPreviewActivity
 */
public class VideoPreviewFragment extends Fragment {
    
    private static final String TAG = "VideoPreviewFragment";
    private static final String ARG_ITEM = "media_item";
    /**
     * Null until onCreateView reads it back from the arguments.
     */
    public MediaItem mediaItem;
    
    private VideoPlayerDelegate videoPlayerDelegate;
    
    public static VideoPreviewFragment newInstance(MediaItem mediaItem) {
        Bundle args = new Bundle();
        // Stored as a Parcelable, so the item survives the fragment being recreated from its
        // arguments.
        args.putParcelable(ARG_ITEM, mediaItem);
        VideoPreviewFragment fragment = new VideoPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_preview, container, false);
        
        // 获取媒体项
        mediaItem = getArguments().getParcelable(ARG_ITEM);
        
        // 获取播放器代理器（从Activity获取）
        if (getActivity() instanceof MultiPreviewActivity) {
            // The delegate stays null under any other activity, and then visibility hints are not
            // forwarded.
            videoPlayerDelegate = ((MultiPreviewActivity) getActivity()).getVideoPlayerDelegate();
        }
        
        return view;
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // This can run before onCreateView, while the delegate is still null; in that case the
        // hint is not forwarded.
        super.setUserVisibleHint(isVisibleToUser);
        // 当Fragment的可见状态改变时，通知播放器代理器
        if (videoPlayerDelegate != null) {
            videoPlayerDelegate.onFragmentVisible(isVisibleToUser);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
