/*
 * Shows each album category's name as a switchable tab and marks one tab as selected. It uses the
 * same index-based selection as a list adapter. setSelectedPosition stores the index and redraws
 * only the old and new tabs, and binding compares each position with the index. Selected and
 * unselected tabs share white text at size 14 and differ only in background: a selected drawable
 * versus a transparent colour. Clicks go only to the listener, which must call setSelectedPosition
 * itself for the highlight to move.
 */
package com.jalbebex.gallery.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.AlbumCategory;

import java.util.List;

/**
 * 相册分类Tab适配器
 * 用于显示分组切换Tab
 */
public class AlbumCategoryTabAdapter extends RecyclerView.Adapter<AlbumCategoryTabAdapter.ViewHolder> {
    private Context context;
    private List<AlbumCategory> categories;
    /**
     * Starts at 0, so the first tab is shown selected before any call. It is not reset when the
     * data changes.
     */
    private int selectedPosition = 0;
    private OnCategoryClickListener listener;
    
    public interface OnCategoryClickListener {
        void onCategoryClick(AlbumCategory category, int position);
    }
    
    public AlbumCategoryTabAdapter(Context context, List<AlbumCategory> categories) {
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
        // For example, switching from 0 to 3 redraws tabs 0 and 3. An index outside the list, such
        // as -1, is stored without notification and then matches no tab.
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
        
        Log.d("AlbumCategoryTabAdapter", "设置选中位置: " + oldPosition + " -> " + position);
    }
    
    /**
     * 获取当前选中的位置
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }
    
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the tab view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_album_category_tab, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AlbumCategory category = categories.get(position);
        
        holder.tvName.setText(category.getName());
        
        // 设置选中状态
        if (position == selectedPosition) {
            holder.tvName.setTextColor(0xFFFFFFFF);  // 白色
            // Only the selected tab gets the drawable background.
            holder.tvName.setBackgroundResource(R.drawable.bg_tab_selected);
            holder.tvName.setTextSize(14);  // 选中时字体大小为14sp
        } else {
            holder.tvName.setTextColor(0xFFFFFFFF);  // 白色（未选中也是白色）
            // A transparent colour replaces any selected drawable left on a reused holder.
            holder.tvName.setBackgroundColor(0x00000000);  // 透明背景
            holder.tvName.setTextSize(14);  // 未选中时字体大小也是14sp
        }
        
        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The reported position is the one captured when this tab was bound.
                listener.onCategoryClick(category, position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        // A null list counts as no tabs.
        return categories != null ? categories.size() : 0;
    }
    
    /**
     * 更新数据
     */
    public void updateData(List<AlbumCategory> categories) {
        this.categories = categories;
        // Rebinds every tab, while the selected index carries over unchanged.
        notifyDataSetChanged();
    }
    
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        
        ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_category_name);
        }
    }
}
