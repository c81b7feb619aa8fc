/*
 * Shows media thumbnails for a template picker in a RecyclerView, binding each MediaItem to a
 * holder that loads the image with Glide, shows a video duration badge and a selection label,
 * sends row taps to the item listener, and sends preview-icon taps and long presses to the preview
 * listener. The adapter holds the displayed list and a separate list of already-chosen items. Any
 * displayed item that matches one of those chosen items by path and id is greyed out and ignores
 * taps. Changing the data, the chosen items or the label mode calls notifyDataSetChanged, so every
 * visible row rebinds.
 */
package com.jalbebex.gallery.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.jalbebex.gallery.R;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class TemplateMediaAdapter extends RecyclerView.Adapter<TemplateMediaAdapter.MediaViewHolder> {

    /**
     * Kept by reference from the constructor when non-null, so setData and addData change the
     * caller's list as well.
     */
    private List<MediaItem> mediaList;
    private Context context;
    private OnItemClickListener listener;
    private OnPreviewClickListener previewClickListener;
    /**
     * Items that match an entry here are drawn disabled; setSelectedItems copies into this list
     * rather than keeping the argument.
     */
    private List<MediaItem> selectedItems = new ArrayList<>();
    /**
     * Read by each holder during bind, so a change only shows once rows rebind.
     */
    private SelectionLabelMode selectionLabelMode = SelectionLabelMode.ORDER_NUMBER;

    public enum SelectionLabelMode {
        ORDER_NUMBER,      // 显示序号: 1, 2, 3...
        SELECTION_COUNT    // 显示选中数量: x1, x2, x3...
    }
    
    public interface OnItemClickListener {
        void onItemClick(MediaItem item, int position);
    }
    
    public interface OnPreviewClickListener {
        void onPreviewClick(MediaItem item, int position);
    }

    /**
     * A null list becomes a new empty list, so the count methods never see null.
     */
    public TemplateMediaAdapter(Context context, List<MediaItem> mediaList) {
        this.context = context;
        this.mediaList = mediaList != null ? mediaList : new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setOnPreviewClickListener(OnPreviewClickListener listener) {
        this.previewClickListener = listener;
    }
    
    /**
     * The mode only changes the text of rows whose item is selected with an order above zero; see
     * setupSelectionLabel.
     */
    public void setSelectionLabelMode(SelectionLabelMode mode) {
        this.selectionLabelMode = mode;
        notifyDataSetChanged(); // 刷新所有项目以更新显示
    }
    
    public SelectionLabelMode getSelectionLabelMode() {
        return selectionLabelMode;
    }
    
    /**
     * Replaces the chosen-items list; passing null empties it, which re-enables every row on the
     * next bind.
     */
    public void setSelectedItems(List<MediaItem> selectedItems) {
        this.selectedItems.clear();
        if (selectedItems != null) {
            this.selectedItems.addAll(selectedItems);
        }
        notifyDataSetChanged(); // 刷新显示选中状态
    }
    
    /**
     * A row is disabled only when both path and id equal those of some chosen item; a match on
     * path alone or id alone is not enough. Each bind scans the whole chosen list.
     */
    private boolean isItemDisabled(MediaItem item) {
        // 已在已选列表中的媒体项被禁用
        for (MediaItem selectedItem : selectedItems) {
            if (selectedItem.path.equals(item.path) && selectedItem.id == item.id) {
                return true;
            }
        }
        
        return false;
    }

    public void setData(List<MediaItem> mediaList) {
        // Clears and refills the list held here instead of swapping the reference; if the
        // constructor received the caller's list, that list is modified too. The items are copied
        // first, so handing back that same list keeps them.
        List<MediaItem> items = mediaList != null ? new ArrayList<>(mediaList) : null;
        this.mediaList.clear();
        if (items != null) {
            this.mediaList.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Appends without rebinding existing rows: with 20 items shown and 5 added, it reports 5
     * insertions starting at position 20. Null or empty input does nothing.
     */
    public void addData(List<MediaItem> newMediaList) {
        if (newMediaList != null && !newMediaList.isEmpty()) {
            int positionStart = mediaList.size();
            mediaList.addAll(newMediaList);
            notifyItemRangeInserted(positionStart, newMediaList.size());
        }
    }

    /**
     * Returns the same count as getItemCount.
     */
    public int getMediaCount() {
        return mediaList.size();
    }

    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    @Override
    public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_template_media, parent, false);
        // The holder keeps this adapter so it can read the label mode, chosen items and listeners
        // at bind and click time.
        return new MediaViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(MediaViewHolder holder, int position) {
        MediaItem item = mediaList.get(position);
        holder.bind(item, position);
    }

    /**
     * Restyles all of its views on every bind, because RecyclerView reuses it for other items and
     * state left from an earlier item would otherwise stay visible.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        private ImageView mediaImage;
        private TextView durationText;
        private ImageView previewIcon;
        private TextView selectionLabel;
        private FrameLayout selectedIndicator;
        private View overlay;
        private TemplateMediaAdapter adapter;
        
        public MediaViewHolder(View itemView, TemplateMediaAdapter adapter) {
            super(itemView);
            this.adapter = adapter;
            initViews();
        }

        private void initViews() {
            mediaImage = itemView.findViewById(R.id.media_image);
            durationText = itemView.findViewById(R.id.media_duration);
            previewIcon = itemView.findViewById(R.id.preview_icon);
            selectionLabel = itemView.findViewById(R.id.selection_label);
            selectedIndicator = itemView.findViewById(R.id.selected_indicator);
            overlay = itemView.findViewById(R.id.selected_overlay);
        }

        /**
         * The disabled check runs before the overlay and item-view styling, because both depend on
         * its result.
         */
        public void bind(MediaItem item, int position) {
            loadMediaThumbnail(item);
            setupVideoDuration(item);
            setupSelectionLabel(item, position);
            setupPreviewIcon();
            
            // 判断是否禁用（是否在已选列表中）
            boolean isDisabled = isItemDisabled(item);
            
            updateSelectionState(item, isDisabled);
            updateDisabledState(item, isDisabled);
            updatePreviewIconState(item);
            setupClickEvents(item, position);
        }

        /**
         * Glide loads item.path; a failed load shows the same placeholder drawable as the loading
         * state.
         */
        private void loadMediaThumbnail(MediaItem item) {
            Glide.with(itemView.getContext())
                .load(item.path)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.drawable.gallery_placeholder)
                .error(R.drawable.gallery_placeholder)
                .centerCrop()
                .into(mediaImage);
        }

        /**
         * The badge appears only for videos with a positive duration; every other case hides it,
         * so a reused holder does not show a stale duration.
         */
        private void setupVideoDuration(MediaItem item) {
            // 3 表示视频类型
            if (item.mediaType == Constants.MEDIA_TYPE_VIDEO && item.duration > 0) {
                durationText.setText(MediaUtils.formatDuration(item.duration));
                durationText.setVisibility(View.VISIBLE);
                
                // 创建带圆角的背景
                GradientDrawable durationBackground = new GradientDrawable();
                durationBackground.setColor(Color.parseColor("#80000000")); // 半透明黑色背景
                // Converts 4dp to pixels: on a screen with density 2.0 the radius is 8 pixels.
                durationBackground.setCornerRadius(4 * itemView.getContext().getResources().getDisplayMetrics().density); // 4dp圆角
                
                durationText.setBackground(durationBackground);
            } else {
                durationText.setVisibility(View.GONE);
            }
        }

        /**
         * In SELECTION_COUNT mode an item with selectedOrder 3 shows "x3", and in ORDER_NUMBER
         * mode it shows "3". An item that is not selected, or has an order of 0 or less, hides the
         * label. A null adapter falls back to the plain number.
         */
        private void setupSelectionLabel(MediaItem item, int position) {
            if (item.isSelected && item.selectedOrder > 0) {
                String labelText;
                
                // 根据模式选择显示文本
                if (adapter != null && adapter.selectionLabelMode == SelectionLabelMode.SELECTION_COUNT) {
                    labelText = "x" + item.selectedOrder;
                } else {
                    labelText = String.valueOf(item.selectedOrder);
                }
                
                selectionLabel.setText(labelText);
                selectionLabel.setVisibility(View.VISIBLE);
            } else {
                selectionLabel.setVisibility(View.GONE);
            }
        }

        private void setupPreviewIcon() {
            previewIcon.setVisibility(View.VISIBLE);
        }
        
        private void updatePreviewIconState(MediaItem item) {
            // 预览图标始终可见且可点击
            previewIcon.setVisibility(View.VISIBLE);
            previewIcon.setClickable(true);
        }
        
        /**
         * Returns false without an adapter, so a holder built without one shows every item
         * enabled.
         */
        private boolean isItemDisabled(MediaItem item) {
            return adapter != null && adapter.isItemDisabled(item);
        }
        
        /**
         * A disabled item takes the grey overlay even if its isSelected flag is set, because the
         * first branch requires the item not to be disabled. The pink overlay appears only for
         * selected items that are not in the chosen list.
         */
        private void updateSelectionState(MediaItem item, boolean isDisabled) {
            if (item.isSelected && !isDisabled) {
                overlay.setVisibility(View.VISIBLE);
                overlay.setBackgroundColor(Color.parseColor("#66FF4081"));
                selectedIndicator.setVisibility(View.GONE); // 使用序号标签，不显示对号图片
            } else if (isDisabled) {
                // 禁用状态显示灰色遮罩
                overlay.setVisibility(View.VISIBLE);
                overlay.setBackgroundColor(Color.parseColor("#CCE0E0E0")); // 80%不透明的灰色
                selectedIndicator.setVisibility(View.GONE);
            } else {
                overlay.setVisibility(View.GONE);
                selectedIndicator.setVisibility(View.GONE);
            }
        }
        
        /**
         * Both branches set every property, so a reused holder does not keep the disabled look of
         * another item.
         */
        private void updateDisabledState(MediaItem item, boolean isDisabled) {
            if (isDisabled) {
                itemView.setAlpha(0.5f);
                itemView.setEnabled(false);
                itemView.setClickable(false);
                itemView.setFocusable(false);
                itemView.setBackgroundColor(Color.parseColor("#E0E0E0"));
            } else {
                itemView.setAlpha(1.0f);
                itemView.setEnabled(true);
                itemView.setClickable(true);
                itemView.setFocusable(true);
                itemView.setBackgroundColor(Color.parseColor("#000000"));
            }
        }

        /**
         * The listeners capture item and position as they were at this bind; the position is not
         * read again when the row is clicked.
         */
        private void setupClickEvents(MediaItem item, int position) {
            // 检查是否禁用
            final boolean isItemDisabled = isItemDisabled(item);
            
            // 整个item点击
            itemView.setOnClickListener(v -> {
                // setOnClickListener makes the view clickable again after updateDisabledState
                // turned clicking off, so this flag is what keeps disabled rows from reaching the
                // listener.
                if (isItemDisabled) {
                    return; // 禁用状态下不响应点击
                }
                if (adapter != null && adapter.listener != null) {
                    adapter.listener.onItemClick(item, position);
                }
            });
            
            // 预览图标点击
            previewIcon.setOnClickListener(v -> {
                if (adapter != null && adapter.previewClickListener != null) {
                    adapter.previewClickListener.onPreviewClick(item, position);
                }
            });
            
            // 长按显示预览
            itemView.setOnLongClickListener(v -> {
                if (adapter != null && adapter.previewClickListener != null) {
                    adapter.previewClickListener.onPreviewClick(item, position);
                }
                return true;
            });
        }
    }
}
