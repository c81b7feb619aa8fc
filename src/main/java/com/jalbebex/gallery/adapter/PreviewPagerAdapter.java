/*
 * Supplies ViewPager2 pages: one preview fragment per MediaItem, a video preview for video items
 * and an image preview for all others; the page count follows the list size.
 */
package com.jalbebex.gallery.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.jalbebex.gallery.component.ImagePreviewFragment;
import com.jalbebex.gallery.component.VideoPreviewFragment;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.MediaItem;

import java.util.List;

/**
 * 预览页面适配器（Fragment 容器）
 */
public class PreviewPagerAdapter extends FragmentStateAdapter {

    /**
     * Held by reference; when the caller changes this list, the adapter must be notified.
     */
    private List<MediaItem> mediaList;

    public PreviewPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<MediaItem> mediaList) {
        super(fragmentActivity);
        this.mediaList = mediaList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // A null or empty list, or a position past its end, gets a blank Fragment instead of an
        // exception.
        if (mediaList == null || mediaList.isEmpty() || position >= mediaList.size()) {
            // 返回一个默认的 Fragment，避免空列表时崩溃
            return new Fragment();
        }
        
        MediaItem item = mediaList.get(position);
        if (item.mediaType == Constants.MEDIA_TYPE_VIDEO) {
            return VideoPreviewFragment.newInstance(item);
        } else {
            return ImagePreviewFragment.newInstance(item);
        }
    }

    @Override
    public int getItemCount() {
        return mediaList != null ? mediaList.size() : 0;
    }
}
