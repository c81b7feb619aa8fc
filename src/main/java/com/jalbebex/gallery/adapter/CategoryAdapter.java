/*
 * Lists album categories with a rounded cover, a name, a count line worded by category type and a
 * selection mark. Unlike the index-based adapters, selection lives on each AlbumCategory through
 * setSelected. setSelectedPosition and setSelectedByCategoryId set that flag on matching items,
 * clear it on the rest, and then rebind every row. The type code drives both the count wording and
 * the fallback icon: 0 and 3 use the video wording and play icon, 2 uses the photo wording and
 * camera icon, and other values fall back to the generic wording and gallery icon.
 */
package com.jalbebex.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.jalbebex.gallery.R;
import com.jalbebex.gallery.model.AlbumCategory;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
    
    private Context context;
    /**
     * The items here are changed in place by the selection methods, so any other holder of these
     * objects sees the new flags.
     */
    private List<AlbumCategory> categoryList;
    private OnCategoryClickListener onCategoryClickListener;
    
    public interface OnCategoryClickListener {
        void onCategoryClick(AlbumCategory category, int position);
    }
    
    public CategoryAdapter(Context context, List<AlbumCategory> categoryList) {
        this.context = context;
        this.categoryList = categoryList;
    }
    
    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.onCategoryClickListener = listener;
    }
    
    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false);
        return new CategoryViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        AlbumCategory category = categoryList.get(position);
        
        holder.tvCategoryName.setText(category.getName());
        
        // 显示媒体文件数量
        String countText = formatMediaCount(category.getMediaCount(), category.getType());
        // For example, 12 items of type 2 show the photo wording and type 1 shows the generic one.
        holder.tvCategoryCount.setText(countText);
        
        // 加载分类封面
        loadCategoryCover(holder.ivCategoryCover, category);
        
        // 显示选中状态
        holder.ivSelectedIndicator.setVisibility(category.isSelected() ? View.VISIBLE : View.GONE);
        
        // 点击事件
        holder.itemView.setOnClickListener(v -> {
            if (onCategoryClickListener != null) {
                onCategoryClickListener.onCategoryClick(category, position);
            }
        });
    }
    
    @Override
    public int getItemCount() {
        return categoryList != null ? categoryList.size() : 0;
    }
    
    /**
     * Types 0 and 3 share the video unit. Type 1 and any unknown type produce the same generic
     * text, because the explicit case 1 returns what default returns.
     */
    private String formatMediaCount(int count, int type) {
        switch (type) {
            case 0:
            case 3:
                return count + " 个视频";
            case 2:
                return count + " 张照片";
            case 1:
                return count + " 个文件";
            default:
                return count + " 个文件";
        }
    }
    
    private void loadCategoryCover(ImageView imageView, AlbumCategory category) {
        if (category.getCoverPath() != null && !category.getCoverPath().isEmpty()) {
            // RoundedCorners(8) rounds the image with a radius in pixels. The type's icon is shown
            // while loading and stays if loading fails.
            Glide.with(context)
                .load(category.getCoverPath())
                .apply(new RequestOptions()
                    .transform(new RoundedCorners(8))
                    .placeholder(getDefaultIcon(category.getType()))
                    .error(getDefaultIcon(category.getType())))
                .into(imageView);
        } else {
            // An empty or null path skips Glide and shows the type icon directly.
            imageView.setImageResource(getDefaultIcon(category.getType()));
        }
    }
    
    /**
     * Groups types like formatMediaCount, except that type 1 has no case of its own and gets the
     * same gallery icon as unknown types.
     */
    private int getDefaultIcon(int type) {
        switch (type) {
            case 0:
            case 3:
                return android.R.drawable.ic_media_play;
            case 2:
                return android.R.drawable.ic_menu_camera;
            default:
                return android.R.drawable.ic_menu_gallery;
        }
    }
    
    public void updateCategoryList(List<AlbumCategory> newCategoryList) {
        // Each row shows the isSelected flags already stored on the new list's items.
        this.categoryList = newCategoryList;
        notifyDataSetChanged();
    }
    
    public void setSelectedPosition(int position) {
        // Expects a non-null list. For example, position 1 in a list of three sets the flags to
        // false, true, false. Any out-of-range position clears all flags.
        for (int i = 0; i < categoryList.size(); i++) {
            categoryList.get(i).setSelected(i == position);
        }
        notifyDataSetChanged();
    }
    
    public void setSelectedByCategoryId(long categoryId) {
        for (int i = 0; i < categoryList.size(); i++) {
            AlbumCategory category = categoryList.get(i);
            // Every item whose id equals categoryId is flagged, so duplicate ids mark several
            // rows, and no match leaves none selected.
            category.setSelected(category.getId() == categoryId);
        }
        notifyDataSetChanged();
    }
    
    /**
     * Finds the row's four views once per inflated row for reuse when binding.
     */
    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        ImageView ivCategoryCover;
        TextView tvCategoryName;
        TextView tvCategoryCount;
        ImageView ivSelectedIndicator;
        
        public CategoryViewHolder(View itemView) {
            super(itemView);
            ivCategoryCover = itemView.findViewById(R.id.iv_category_cover);
            tvCategoryName = itemView.findViewById(R.id.tv_category_name);
            tvCategoryCount = itemView.findViewById(R.id.tv_category_count);
            ivSelectedIndicator = itemView.findViewById(R.id.iv_selected_indicator);
        }
    }
}
