/*
 * Shows a video as a horizontal strip of frames in a RecyclerView. Each item is an ImageView of
 * fixed width, filled with the frame at one timestamp from the given list. The constructor opens
 * one MediaMetadataRetriever on the video and a pool of four threads. Each bind queues a decode on
 * that pool and posts the bitmap back to the item's view. release() frees the retriever and stops
 * the pool from taking new work.
 */
package com.jalbebex.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {
    
    private final Context context;
    private final String videoPath;
    private final List<Long> frameTimes;
    private final int itemWidthPx; // px
    private final ExecutorService executorService;
    private final MediaMetadataRetriever retriever;
    
    public FrameAdapter(Context context, String videoPath, List<Long> frameTimes, int itemWidthPx) {
        this.context = context;
        this.videoPath = videoPath;
        this.frameTimes = frameTimes;
        this.itemWidthPx = itemWidthPx;
        // A fixed pool decodes at most four frames at a time, and later binds wait in its queue.
        this.executorService = Executors.newFixedThreadPool(4); // 固定线程池，处理帧提取
        this.retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
        } catch (Exception e) {
            // A failed setDataSource is only printed, and the adapter is still built.
            e.printStackTrace();
        }
    }
    
    @NonNull
    @Override
    public FrameViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        // Every item has the same width and takes the parent's height, so item i starts at i *
        // itemWidthPx along the strip.
        imageView.setLayoutParams(new ViewGroup.LayoutParams(itemWidthPx, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new FrameViewHolder(imageView);
    }
    
    @Override
    public void onBindViewHolder(@NonNull FrameViewHolder holder, int position) {
        final long frameTime = frameTimes.get(position);
        // Binds do not cancel earlier tasks; a frame is shown only while the holder still stands
        // at the position it was decoded for, and the old image is cleared meanwhile.
        holder.imageView.setImageDrawable(null);
        executorService.execute(() -> {
            try {
                // 帧时间为毫秒，取帧接口需要微秒
                final Bitmap frame = retriever.getFrameAtTime(frameTime * 1000L);
                if (frame != null) {
                    // post() sends the bitmap to the view's UI thread, because views may only be
                    // changed there.
                    holder.imageView.post(() -> {
                        if (holder.getAdapterPosition() == position) {
                            holder.imageView.setImageBitmap(frame);
                        }
                    });
                }
            } catch (Exception e) {
                // When a decode fails, the cell that was cleared before the task stays empty.
                e.printStackTrace();
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return frameTimes.size();
    }
    
    static class FrameViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        FrameViewHolder(View itemView) {
            super(itemView);
            // The cast holds because onCreateViewHolder passes the ImageView itself as the item
            // view.
            imageView = (ImageView) itemView;
        }
    }
    
    // 释放资源
    public void release() {
        if (retriever != null) {
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        if (executorService != null) {
            // shutdown() refuses new tasks but lets decodes already in the queue run.
            executorService.shutdown();
        }
    }
}
