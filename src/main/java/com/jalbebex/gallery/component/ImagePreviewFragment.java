/*
 * Image preview page. newInstance stores a MediaItem in the fragment arguments, and onCreateView
 * reads it back and uses Glide to load the image into a zoomable PhotoView.
 */
package com.jalbebex.gallery.component;

import android.content.ContentUris;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;
import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.MediaItem;

public class ImagePreviewFragment extends Fragment {

    private static final String ARG_ITEM = "media_item";

    /**
     * Create the fragment through this method, since onCreateView expects the item under ARG_ITEM
     * in its arguments and reads it without a null check.
     */
    public static ImagePreviewFragment newInstance(MediaItem item) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ITEM, item);
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_preview, container, false);
        
        MediaItem item = getArguments().getParcelable(ARG_ITEM);
        // The image is located by its MediaStore id, not its path: an id of 42 gives the content
        // URI ending in images/media/42 within the external images collection.
        PhotoView photoView = view.findViewById(R.id.photo_view);
        
        // 构建图片的 URI
        Uri imageUri = ContentUris.withAppendedId(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
            
        // 使用 Glide 加载图片
        Glide.with(this)
            .load(imageUri)
            .into(photoView);
        
        return view;
    }
}
