/*
 * Feeds a RecyclerView grid of square media thumbnails, either from a flat list filtered by the
 * current tab or from a grouped list in which date header rows sit between media entries. setData,
 * setGroupedData and appendData fill mediaList and groupedList. getItemCount, getItemViewType and
 * onBindViewHolder use groupedList whenever it is non-empty and otherwise filter mediaList by
 * currentTabType. Binding reads the selection order from MediaRepository and checks the disabled
 * list and each item's isUsed flag, then writes isSelected and selectedOrder back onto the
 * MediaItem objects. A tap on a cell goes to the preview listener; a tap on its order badge or the
 * larger box around the badge goes to the select listener.
 */
package com.jalbebex.gallery.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalbebex.gallery.R;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.manager.MediaRepository;
import com.jalbebex.gallery.model.DateGroupItem;
import com.jalbebex.gallery.model.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 媒体网格适配器
 */
public class MediaGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes switched on in onCreateViewHolder. getItemViewType yields TYPE_DATE_HEADER
     * for header rows of grouped data and TYPE_MEDIA for every other position.
     */
    private static final int TYPE_CAMERA = 0;
    private static final int TYPE_MEDIA = 1;
    private static final int TYPE_DATE_HEADER = 2;
    
    /**
     * The constructor and setData store the caller's list object itself, so appendData and
     * clearData change that same list.
     */
    private List<MediaItem> mediaList;
    /**
     * When non-empty, this list decides item count and view types and takes priority over
     * mediaList and tab filtering; adapter positions index it directly.
     */
    private List<DateGroupItem> groupedList;
    private Context context;
    private OnCameraClickListener cameraClickListener;
    /**
     * Any value other than these three makes getFilteredList return an empty list.
     */
    private String currentTabType = "all"; // 当前标签类型：all-全部，photo-图片，video-视频
    /**
     * Set on each media view when it is created and again on each bind of a used item;
     * syncUsedState replaces it only with a non-empty text.
     */
    private String usedMarkText = "使用过"; // 默认使用过标记文字

    public void setCameraClickListener(OnCameraClickListener listener) {
        this.cameraClickListener = listener;
    }

    /**
     * Emptying groupedList switches the adapter to flat, filtered mode. The clear() empties the
     * list object last passed to setGroupedData, because that list is held by reference.
     */
    public void setData(List<MediaItem> items) {
        this.mediaList = items;
        this.groupedList.clear();
        notifyDataSetChanged();
    }
    
    /**
     * Rebuilds mediaList from the media entries alone, in grouped order, so syncSelectedState,
     * syncUsedState and getAllItems work on the same MediaItem objects that are shown. Example:
     * [header, A, B, header, C] gives mediaList [A, B, C].
     */
    public void setGroupedData(List<DateGroupItem> groupedItems) {
        this.groupedList = groupedItems;
        // 同时更新mediaList，方便其他操作
        this.mediaList = new ArrayList<>();
        for (DateGroupItem item : groupedItems) {
            if (item.isMediaItem()) {
                this.mediaList.add(item.getMediaItem());
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Null or empty input is ignored and sends no notification.
     */
    public void appendData(List<MediaItem> items) {
        if (items != null && !items.isEmpty()) {
            // Ranges are reported in mediaList indexes, which match adapter positions only on the
            // "all" tab with no grouping; otherwise the whole list is reported changed.
            int startPos = mediaList.size();
            mediaList.addAll(items);
            // Example: with 30 items on the "all" tab and no groups, appending 10 reports
            // insertions at positions 30 to 39.
            if (groupedList.isEmpty() && "all".equals(currentTabType)) {
                notifyItemRangeInserted(startPos, items.size());
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Empties the held mediaList object in place; groupedList is not touched.
     */
    public void clearData() {
        mediaList.clear();
        notifyDataSetChanged();
    }

    /**
     * The tab affects the display only in flat mode, because grouped mode ignores the filter;
     * positions may all shift, so the whole list is refreshed.
     */
    public void setTabType(String tabType) {
        this.currentTabType = tabType;
        notifyDataSetChanged();
    }
    
    /**
     * 获取当前标签类型
     */
    public String getCurrentTabType() {
        return currentTabType;
    }

    /**
     * 根据标签类型获取过滤后的列表
     */
    private List<MediaItem> getFilteredList() {
        if ("all".equals(currentTabType)) {
            return mediaList;
        }

        List<MediaItem> filtered = new ArrayList<>();
        for (MediaItem item : mediaList) {
            if ("photo".equals(currentTabType) && item.mediaType == Constants.MEDIA_TYPE_IMAGE) {
                filtered.add(item);
            } else if ("video".equals(currentTabType) && item.mediaType == Constants.MEDIA_TYPE_VIDEO) {
                filtered.add(item);
            }
        }
        return filtered;
    }

    public interface OnCameraClickListener {
        void onCameraClick();
    }

    public interface OnItemClickListener {
        void onItemClick(MediaItem item, int position); // position为0-based的媒体项索引（不包括相机头）
    }

    /**
     * Called when a whole cell is tapped. The index counts only media entries: header rows are
     * skipped in grouped mode, and it is the filtered index in flat mode.
     */
    public interface OnPreviewListener {
        void onPreview(MediaItem item, int position);
    }

    /**
     * Called from the order badge or its tap box, with the same index as preview; it is never
     * called for a disabled item.
     */
    public interface OnSelectListener {
        void onSelect(MediaItem item, int position);
    }

    private OnItemClickListener listener;
    private OnPreviewListener previewListener;
    private OnSelectListener selectListener;

    public void setPreviewListener(OnPreviewListener listener) {
        this.previewListener = listener;
    }

    public void setSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    /**
     * groupedList starts empty, so the adapter starts in flat mode. mediaList is used elsewhere
     * without null checks, so it must not be null.
     */
    public MediaGridAdapter(Context context, List<MediaItem> mediaList) {
        this.context = context;
        this.mediaList = mediaList;
        this.groupedList = new ArrayList<>();
    }

    /**
     * Flat mode and grouped media entries both fall through to TYPE_MEDIA; a position outside
     * groupedList also does.
     */
    @Override
    public int getItemViewType(int position) {
        // 检查是否是日期标题项
        if (!groupedList.isEmpty() && position >= 0 && position < groupedList.size()) {
            DateGroupItem item = groupedList.get(position);
            if (item.isDateHeader()) {
                return TYPE_DATE_HEADER;
            }
        }
        // 始终返回TYPE_MEDIA
        return TYPE_MEDIA;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_DATE_HEADER) {
            // 日期标题布局
            TextView headerView = new TextView(context);
            headerView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            headerView.setTextSize(14);
            headerView.setTextColor(Color.parseColor("#FFFFFF"));
            headerView.setTypeface(null, android.graphics.Typeface.BOLD);
            headerView.setBackgroundColor(Color.parseColor("#1a1a1a"));
            // Padding of 16/12/16/8 dp; at density 3 this becomes 48, 36, 48 and 24 px.
            headerView.setPadding(
                    (int) (16 * context.getResources().getDisplayMetrics().density),
                    (int) (12 * context.getResources().getDisplayMetrics().density),
                    (int) (16 * context.getResources().getDisplayMetrics().density),
                    (int) (8 * context.getResources().getDisplayMetrics().density)
            );
            headerView.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            return new DateHeaderViewHolder(headerView);
        } else if (viewType == TYPE_CAMERA) {
            // 相机头布局
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setBackgroundColor(Color.parseColor("#1a1a1a"));
            
            ImageView iconView = new ImageView(context);
            // 三列网格，每项宽度扣除间距
            int itemSize = (context.getResources().getDisplayMetrics().widthPixels -
                    (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f) * 2) / 3;
            iconView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(android.R.drawable.ic_menu_camera);
            frameLayout.addView(iconView);
            
            return new CameraViewHolder(frameLayout, iconView);
        } else {
            // 图片项布局 - 使用FrameLayout作为容器
            FrameLayout frameLayout = new FrameLayout(context);
            frameLayout.setBackgroundColor(Color.parseColor("#1a1a1a"));
            
            ImageView imageView = new ImageView(context);
            // 三列网格，每项宽度扣除间距
            int itemSize = (context.getResources().getDisplayMetrics().widthPixels -
                    (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f) * 2) / 3;
            // itemSize is the screen width minus two gaps of 2 dp each (the cast rounds before the
            // doubling), divided by three. Example: 1080 px at density 3 gives (1080 - 6*2) / 3 =
            // 356 px, used for both width and height.
            imageView.setLayoutParams(new FrameLayout.LayoutParams(itemSize, itemSize));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frameLayout.addView(imageView);
            
            // 添加时间标签 (用于视频)
            TextView durationView = new TextView(context);
            FrameLayout.LayoutParams durationParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            // These margins and the padding are raw pixels, while the corner radius below scales
            // with density.
            durationParams.rightMargin = 12;
            durationParams.bottomMargin = 12;
            durationParams.gravity = android.view.Gravity.END | android.view.Gravity.BOTTOM;
            durationView.setLayoutParams(durationParams);
            durationView.setTextColor(Color.WHITE);
            durationView.setPadding(8, 2, 8, 2);
            durationView.setTextSize(12);
            durationView.setGravity(android.view.Gravity.CENTER); // 设置文字居中
            
            // 创建圆角背景
            GradientDrawable durationBackground = new GradientDrawable();
            durationBackground.setColor(Color.parseColor("#80000000")); // 半透明黑色
            durationBackground.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
            durationView.setBackground(durationBackground);
            
            frameLayout.addView(durationView);
            
            // 添加选择顺序标签 (右上角圆形数字标签)
            TextView orderView = new TextView(context);
            // A 20 dp badge, rounded: density 3 gives 60 px.
            int markSize = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
            FrameLayout.LayoutParams orderParams = new FrameLayout.LayoutParams(
                    markSize, markSize
            );
            orderParams.rightMargin = 12;
            orderParams.topMargin = 12;
            orderParams.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
            orderView.setLayoutParams(orderParams);
            orderView.setTextSize(12); // 数字字体大小
            orderView.setGravity(android.view.Gravity.CENTER); // 文字居中
            orderView.setIncludeFontPadding(false); // 去除字体内边距，确保垂直居中
            orderView.setPadding(0, 0, 0, 0);
            
            // 创建一个可点击的容器，增加点击区域
            FrameLayout orderContainer = new FrameLayout(context);
            // A 60 dp tap box (180 px at density 3). Inside it the badge keeps its END|TOP gravity
            // and 12 px margins, so it stays in the cell's top-right corner while the whole box
            // takes taps. onBindViewHolder finds this box through orderView.getParent(), so the
            // nesting must stay.
            int containerSize = (int) (60 * context.getResources().getDisplayMetrics().density + 0.5f);
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
                    containerSize, containerSize
            );
            containerParams.rightMargin = 0;
            containerParams.topMargin = 0;
            containerParams.gravity = android.view.Gravity.END | android.view.Gravity.TOP;
            orderContainer.setLayoutParams(containerParams);
            orderContainer.setBackgroundColor(Color.TRANSPARENT); // 透明背景
            
            // 将orderView添加到容器中
            orderContainer.addView(orderView);
            // 将容器添加到frameLayout
            frameLayout.addView(orderContainer);
            
            // 添加"使用过"标记 (左下角)
            TextView usedMarkView = new TextView(context);
            FrameLayout.LayoutParams usedParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            );
            usedParams.leftMargin = 12;
            usedParams.bottomMargin = 12;
            usedParams.gravity = android.view.Gravity.START | android.view.Gravity.BOTTOM;
            usedMarkView.setLayoutParams(usedParams);
            usedMarkView.setText(usedMarkText);
            usedMarkView.setTextColor(Color.WHITE);
            usedMarkView.setPadding(8, 2, 8, 2);
            usedMarkView.setTextSize(12);
            usedMarkView.setGravity(android.view.Gravity.CENTER);
            
            // 创建圆角背景 - 使用半透明黑色
            GradientDrawable usedBackground = new GradientDrawable();
            usedBackground.setColor(Color.parseColor("#80000000")); // 半透明黑色
            usedBackground.setCornerRadius(4 * context.getResources().getDisplayMetrics().density);
            usedMarkView.setBackground(usedBackground);
            
            // 默认隐藏使用过标记
            usedMarkView.setVisibility(View.GONE);
            frameLayout.addView(usedMarkView);

            // 添加置灰遮罩层
            View disabledOverlay = new View(context);
            disabledOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));
            disabledOverlay.setBackgroundColor(Color.parseColor("#CCE0E0E0")); // 浅灰色遮罩
            disabledOverlay.setVisibility(View.GONE); // 默认隐藏
            // Added last, so the overlay draws above every earlier child, the badge included; bind
            // shows it only for disabled items.
            frameLayout.addView(disabledOverlay);

            // 将FrameLayout包装在MediaViewHolder中，同时保存所有内部视图的引用
            return new MediaViewHolder(frameLayout, imageView, durationView, orderView, usedMarkView, disabledOverlay);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // The type is worked out again from the position rather than from the holder, so a grouped
        // entry and its holder must agree.
        int viewType = getItemViewType(position);
        
        if (viewType == TYPE_DATE_HEADER) {
            // 绑定日期标题
            if (!groupedList.isEmpty() && position < groupedList.size()) {
                DateGroupItem item = groupedList.get(position);
                if (item.isDateHeader()) {
                    ((DateHeaderViewHolder) viewHolder).textView.setText(item.getDateHeader());
                }
            }
        } else if (viewType == TYPE_CAMERA) {
            viewHolder.itemView.setOnClickListener(v -> {
                if (cameraClickListener != null) {
                    cameraClickListener.onCameraClick();
                }
            });
        } else {
            MediaItem item = null;
            int actualPosition = -1;
            
            // 检查是否有分组数据
            if (!groupedList.isEmpty()) {
                if (position >= 0 && position < groupedList.size()) {
                    DateGroupItem groupItem = groupedList.get(position);
                    if (groupItem.isMediaItem()) {
                        item = groupItem.getMediaItem();
                        // 为分组数据计算实际索引
                        actualPosition = 0;
                        for (int i = 0; i < position; i++) {
                            if (groupedList.get(i).isMediaItem()) {
                                actualPosition++;
                            }
                        }
                    }
                }
            } else {
                // 非分组数据
                List<MediaItem> filteredList = getFilteredList();
                if (position >= 0 && position < filteredList.size()) {
                    item = filteredList.get(position);
                    actualPosition = position;
                }
            }
            
            // item stays null when the position is out of range or the grouped entry is not a
            // media item; the holder then keeps whatever it showed before.
            if (item == null) return;
            MediaViewHolder mediaViewHolder = (MediaViewHolder) viewHolder;

            // 通过Glide显示缩略图
            if (item.mediaType == Constants.MEDIA_TYPE_IMAGE) {
                // 使用 URI 加载图片缩略图
                Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);
                Glide.with(context)
                        .load(uri)
                        .centerCrop()
                        .placeholder(android.R.color.darker_gray)
                        .into(mediaViewHolder.imageView);
                mediaViewHolder.durationView.setVisibility(View.GONE);
            } else if (item.mediaType == Constants.MEDIA_TYPE_VIDEO) {
                // 使用 URI 加载视频缩略图
                Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, item.id);
                Glide.with(context)
                        .load(uri)
                        .centerCrop()
                        .frame(1000000L) // 获取第1秒的帧
                        .placeholder(android.R.color.darker_gray)
                        .into(mediaViewHolder.imageView);
                mediaViewHolder.durationView.setVisibility(View.VISIBLE);
                mediaViewHolder.durationView.setText(item.durationStr);
            }

            // 检查是否被禁用
            boolean isDisabled = isItemDisabled(item);
            // 最终版本的位置变量，用于lambda表达式
            final int finalPosition = actualPosition;
            final MediaItem finalItem = item;

            // 设置预览点击事件
            viewHolder.itemView.setOnClickListener(v -> {
                if (previewListener != null) {
                    previewListener.onPreview(finalItem, finalPosition);
                }
            });

            // 设置选择点击事件
            mediaViewHolder.orderView.setOnClickListener(v -> {
                // 禁用状态的项目不可选择
                if (isDisabled) {
                    return;
                }

                if (selectListener != null) {
                    selectListener.onSelect(finalItem, finalPosition);
                }
            });
            
            // 给orderContainer也添加点击事件
            if (mediaViewHolder.orderView.getParent() instanceof FrameLayout) {
                FrameLayout orderContainer = (FrameLayout) mediaViewHolder.orderView.getParent();
                orderContainer.setOnClickListener(v -> {
                    // 禁用状态的项目不可选择
                    if (isDisabled) {
                        return;
                    }

                    if (selectListener != null) {
                        selectListener.onSelect(finalItem, finalPosition);
                    }
                });
            }

            // 处理禁用状态显示
            if (isDisabled) {
                mediaViewHolder.disabledOverlay.setVisibility(View.VISIBLE);
                mediaViewHolder.itemView.setAlpha(0.5f); // 置灰效果
                mediaViewHolder.itemView.setEnabled(true); // 保持可点击以支持预览
                mediaViewHolder.itemView.setClickable(true);
                // 显示选择标记容器（禁用状态也显示灰色标记）
                mediaViewHolder.orderView.setVisibility(View.VISIBLE);
            } else {
                mediaViewHolder.disabledOverlay.setVisibility(View.GONE);
                mediaViewHolder.itemView.setAlpha(1.0f); // 正常透明度
                mediaViewHolder.itemView.setEnabled(true);
                mediaViewHolder.itemView.setClickable(true);
                // 总是显示选择标记容器（未选中也显示空圆圈）
                mediaViewHolder.orderView.setVisibility(View.VISIBLE);
            }

            // 检查是否被选中并设置选择顺序标记
            List<MediaItem> selectedList = MediaRepository.getInstance().getSelectedList();
            boolean isSelected = false;
            int selectedOrder = 0;

            for (int i = 0; i < selectedList.size(); i++) {
                MediaItem selectedItem = selectedList.get(i);
                if (item.id == selectedItem.id && item.mediaType == selectedItem.mediaType) {
                    isSelected = true;
                    selectedOrder = i + 1;  // +1 because order starts from 1
                    break;
                }
            }

            // 更新item的选中状态
            item.isSelected = isSelected;
            item.selectedOrder = selectedOrder;

            // 设置选择顺序标签的显示 (始终显示，未选中时显示空圆圈)
            if (item.isSelected && item.selectedOrder > 0) {
                mediaViewHolder.orderView.setBackgroundResource(R.drawable.bg_selected_image);
                mediaViewHolder.orderView.setText(String.valueOf(item.selectedOrder));
                mediaViewHolder.orderView.setTextColor(Color.WHITE);
            } else {
                mediaViewHolder.orderView.setBackgroundResource(R.drawable.bg_unselected_circle);
                mediaViewHolder.orderView.setText(""); // 空文字，显示空圆圈
            }
            
            // 设置"使用过"标记的显示
            if (item.isUsed) {
                // 使用设置的文字
                mediaViewHolder.usedMarkView.setText(usedMarkText);
                mediaViewHolder.usedMarkView.setVisibility(View.VISIBLE);
            } else {
                mediaViewHolder.usedMarkView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Must agree with getItemViewType and onBindViewHolder: grouped size when groups exist,
     * otherwise the size of the filtered list.
     */
    @Override
    public int getItemCount() {
        // 优先使用分组数据
        if (!groupedList.isEmpty()) {
            return groupedList.size();
        }
        // 返回过滤后的列表大小
        return getFilteredList().size();
    }

    /**
     * 获取所有数据项
     */
    public List<MediaItem> getAllItems() {
        // Returns the live list. In grouped mode it holds only the media entries that
        // setGroupedData extracted.
        return mediaList;
    }

    /**
     * 同步已选择状态，统一管理选择顺序
     * @param selectedItems 已选择的项目列表
     */
    public void syncSelectedState(List<MediaItem> selectedItems) {
        // 更新所有项目的选择状态
        for (MediaItem item : mediaList) {
            item.isSelected = false;
            item.selectedOrder = 0;
            
            // 在已选列表中查找
            for (int i = 0; i < selectedItems.size(); i++) {
                MediaItem selected = selectedItems.get(i);
                if (item.id == selected.id && item.mediaType == selected.mediaType) {
                    item.isSelected = true;
                    item.selectedOrder = i + 1;
                    break;
                }
            }
        }
    }

    /**
     * 同步使用状态
     * @param usedIds 已使用的资源ID集合
     * @param markText 使用标记文字
     */
    public void syncUsedState(Set<Long> usedIds, String markText) {
        // 如果提供了自定义标记文字，则更新
        if (markText != null && !markText.isEmpty()) {
            this.usedMarkText = markText;
        }

        for (MediaItem item : mediaList) {
            item.isUsed = usedIds.contains(item.id);
        }
        notifyDataSetChanged();
    }

    // 禁用的项目列表
    private List<MediaItem> disabledItems = new ArrayList<>();

    // 默认选中的项目列表
    private List<MediaItem> defaultSelectedItems = new ArrayList<>();

    /**
     * 设置禁用的项目
     * @param items 需要禁用的项目列表
     */
    public void setDisabledItems(List<MediaItem> items) {
        disabledItems.clear();
        if (items != null) {
            disabledItems.addAll(items);
        }
        // 刷新显示以应用禁用效果
        notifyDataSetChanged();
    }

    /**
     * 清除默认选中项目标识（不清除选中状态）
     */
    public void clearDefaultSelectedItems() {
        defaultSelectedItems.clear();
    }

    /**
     * A linear scan that matches on id alone, ignoring mediaType.
     */
    private boolean isItemDisabled(MediaItem item) {
        for (MediaItem disabledItem : disabledItems) {
            if (disabledItem.id == item.id) {
                return true;
            }
        }
        return false;
    }

    public static class CameraViewHolder extends RecyclerView.ViewHolder {
        ImageView cameraIcon;

        public CameraViewHolder(@NonNull View itemView, ImageView icon) {
            super(itemView);
            this.cameraIcon = icon;
        }
    }

    /**
     * Holds the child views built in onCreateViewHolder so bind can skip lookups; orderView's
     * parent is the tap box that bind also wires.
     */
    public static class MediaViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView durationView;
        TextView orderView;  // 显示圆形背景和数字
        TextView usedMarkView; // 显示"使用过"标记
        View disabledOverlay; // 置灰遮罩层

        public MediaViewHolder(@NonNull View itemView, ImageView imageView, TextView durationView,
                             TextView orderView, TextView usedMarkView, View disabledOverlay) {
            super(itemView);
            this.imageView = imageView;
            this.durationView = durationView;
            this.orderView = orderView;
            this.usedMarkView = usedMarkView;
            this.disabledOverlay = disabledOverlay;
        }
    }
    
    /**
     * The item view must itself be a TextView, as onCreateViewHolder creates it, because the
     * constructor casts it.
     */
    public static class DateHeaderViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        
        public DateHeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            this.textView = (TextView) itemView;
        }
    }
}
