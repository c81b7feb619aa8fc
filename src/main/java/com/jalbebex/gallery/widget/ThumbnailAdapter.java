package com.jalbebex.gallery.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.gallery.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩略图适配器类
 * 用于显示视频帧缩略图
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {
    
    private final Context context;
    private final List<Bitmap> thumbnails;  // 缩略图列表
    /**
     * Fixed item count: getItemCount reports it even before any bitmap has arrived, so missing
     * ones show the placeholder.
     */
    private final int thumbnailCount;      // 缩略图总数
    private final float videoDuration;     // 视频总时长
    
    /**
     * 构造函数
     * 
     * @param context 上下文
     * @param thumbnailCount 缩略图数量
     * @param videoDuration 视频总时长（秒）
     */
    public ThumbnailAdapter(Context context, int thumbnailCount, float videoDuration) {
        this.context = context;
        this.thumbnailCount = thumbnailCount;
        this.videoDuration = videoDuration;
        this.thumbnails = new ArrayList<>();
    }
    
    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.item_thumbnail, parent, false);
        return new ThumbnailViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {
        // 设置缩略图
        if (position < thumbnails.size() && thumbnails.get(position) != null) {
            holder.thumbnailImage.setImageBitmap(thumbnails.get(position));
        } else {
            // 默认占位图
            holder.thumbnailImage.setImageResource(R.drawable.gallery_placeholder);
        }
    }
    
    @Override
    public int getItemCount() {
        return thumbnailCount;
    }
    
    /**
     * 添加缩略图
     * 
     * @param thumbnail 缩略图位图
     */
    public void addThumbnail(Bitmap thumbnail) {
        // Bitmaps beyond thumbnailCount are dropped without notice.
        if (thumbnails.size() < thumbnailCount) {
            thumbnails.add(thumbnail);
            // The item count stays thumbnailCount, so the filled position is reported changed.
            notifyItemChanged(thumbnails.size() - 1);
        }
    }
    
    /**
     * 更新指定位置的缩略图
     * 
     * @param position 位置索引
     * @param thumbnail 缩略图位图
     */
    public void updateThumbnail(int position, Bitmap thumbnail) {
        // Writing ahead of the list end pads the gap with nulls so the index matches the position;
        // e.g. size 2, position 5 adds nulls at 2, 3, 4 and the bitmap at 5.
        if (position < thumbnails.size()) {
            thumbnails.set(position, thumbnail);
            notifyItemChanged(position);
        } else if (position < thumbnailCount) {
            // 扩展列表
            while (thumbnails.size() < position) {
                thumbnails.add(null);
            }
            thumbnails.add(thumbnail);
            notifyItemChanged(position);
        }
    }
    
    /**
     * 清空所有缩略图
     */
    public void clearThumbnails() {
        int size = thumbnails.size();
        thumbnails.clear();
        // size is read before clear() because the emptied range needs the old count; the item
        // count stays thumbnailCount, so those positions are reported changed.
        notifyItemRangeChanged(0, size);
    }
    
    /**
     * 获取所有缩略图列表副本
     * 
     * @return 缩略图列表的副本
     */
    public List<Bitmap> getThumbnails() {
        // A copy is returned, so callers cannot change the adapter's list; the bitmaps themselves
        // are shared.
        return new ArrayList<>(thumbnails);
    }
    
    /**
     * 缩略图视图持有者
     */
    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {
        
        ImageView thumbnailImage;  // 缩略图视图
        
        ThumbnailViewHolder(View itemView) {
            super(itemView);
            thumbnailImage = itemView.findViewById(R.id.thumbnail_image);
        }
    }
}
