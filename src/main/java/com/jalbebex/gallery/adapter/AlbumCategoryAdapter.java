/*
 * Shows album categories as rows with a cover image, name and media count, and highlights one
 * selected row. The selection is held only as an index, selectedPosition, which starts at 0.
 * setSelectedPosition records the index and asks the list to redraw just the old and new rows.
 * onBindViewHolder then compares each row's position with that index to choose the selected state
 * and text colour. A row click only reports the category and its bound position to the listener,
 * so the caller must call setSelectedPosition to move the highlight.
 */
package com.jalbebex.gallery.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.AlbumCategory;

import java.util.List;

/**
 * 相册分类适配器
 */
public class AlbumCategoryAdapter extends RecyclerView.Adapter<AlbumCategoryAdapter.ViewHolder> {
    private Context context;
    private List<AlbumCategory> categories;
    /**
     * Index into categories of the highlighted row. updateData does not reset it, so after a
     * shorter list is set it can match no row, and then nothing is highlighted.
     */
    private int selectedPosition = 0;
    private OnCategoryClickListener listener;
    
    public interface OnCategoryClickListener {
        void onCategoryClick(AlbumCategory category, int position);
    }
    
    public AlbumCategoryAdapter(Context context, List<AlbumCategory> categories) {
        this.context = context;
        this.categories = categories;
    }
    
    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }
    
    /**
     * 设置选中的位置
     */
    public void setSelectedPosition(int position) {
        // The old index is kept so that row can be redrawn without its highlight. For example,
        // moving from 2 to 5 rebinds rows 2 and 5 only. An index outside 0..getItemCount()-1, such
        // as -1, is stored but not notified, which leaves no row matching.
        int oldPosition = selectedPosition;
        selectedPosition = position;
        
        // 通知旧选中项刷新
        if (oldPosition >= 0 && oldPosition < getItemCount()) {
            notifyItemChanged(oldPosition);
        }
        // 通知新选中项刷新
        if (position >= 0 && position < getItemCount()) {
            notifyItemChanged(position);
        }
        
        Log.d("AlbumCategoryAdapter", "设置选中位置: " + oldPosition + " -> " + position);
    }
    
    /**
     * 获取当前选中的位置
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_album_category, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position comes from RecyclerView and is expected to be within the current list.
        AlbumCategory category = categories.get(position);
        
        holder.tvName.setText(category.getName());
        holder.tvCount.setText(String.valueOf(category.getMediaCount()));
        
        // 加载封面
        if (category.getCoverPath() != null && !category.getCoverPath().isEmpty()) {
            // While the file loads the default album drawable is shown, and the same drawable
            // stays if the load fails; centerCrop fills the view and crops any overflow.
            Glide.with(context)
                .load(category.getCoverPath())
                .placeholder(R.drawable.bg_default_album)
                .error(R.drawable.bg_default_album)
                .centerCrop()
                .into(holder.ivCover);
        } else {
            // A cover load still running for the row's earlier album is cancelled first.
            Glide.with(context).clear(holder.ivCover);
            holder.ivCover.setImageResource(R.drawable.bg_default_album);
        }
        
        // 设置选中状态
        holder.itemView.setSelected(position == selectedPosition);
        // Both colours are set on every bind because holders are reused, so a row that was once
        // selected would otherwise keep the selected colour.
        holder.tvName.setTextColor(context.getResources().getColor(
            position == selectedPosition ? R.color.category_selected_text : R.color.category_normal_text));
        
        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            // The listener is read when the click happens, so one registered after binding still
            // receives it. The position is the one captured at bind time.
            if (listener != null) {
                listener.onCategoryClick(category, position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are created.
        return categories != null ? categories.size() : 0;
    }
    
    /**
     * 更新数据
     */
    public void updateData(List<AlbumCategory> categories) {
        this.categories = categories;
        // Replaces the list reference and rebinds every row, while selectedPosition keeps its old
        // index.
        notifyDataSetChanged();
    }
    
    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCover;
        TextView tvName;
        TextView tvCount;
        
        ViewHolder(View itemView) {
            super(itemView);
            ivCover = itemView.findViewById(R.id.iv_album_cover);
            tvName = itemView.findViewById(R.id.tv_album_name);
            tvCount = itemView.findViewById(R.id.tv_media_count);
        }
    }
}
