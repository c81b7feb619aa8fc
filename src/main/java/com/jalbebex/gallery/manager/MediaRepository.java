/*
 * Keeps one shared MediaItem per id and media type, the list last stored for each tab, and an
 * ordered selection over those shared items. setTabData merges incoming items into mediaPool and
 * builds each tab's list from the pooled instances. As a result, an item selected under one tab
 * shows the same isSelected and selectedOrder under another tab and after reloading. Toggling
 * changes the pooled object and renumbers orders 1..n by selection order. toggleSelect and
 * clearSelectedList then call notifyChange, which informs the single registered listener on the
 * calling thread.
 */
package com.jalbebex.gallery.manager;

import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 媒体数据仓库（单例）
 * 核心职责：
 * 1. 缓存按Tab分类的媒体数据，避免重复加载
 * 2. 独立全局唯一选择池，通过id+mediaType唯一标识，维护真实链表顺序
 * 3. 支持跨Tab数据共享（TabA数据在TabB可用），选择数据不丢失
 * 4. 支持多选顺序重置与实时更新
 * 5. 对外提供统一的数据操作接口，隔离内部数据结构
 */
public class MediaRepository {
    // ========== 单例实现 ==========
    private static final MediaRepository INSTANCE = new MediaRepository();

    private MediaRepository() {
    }

    public static MediaRepository getInstance() { return INSTANCE; }

    // ========== 核心数据容器 ==========
    // 1. 全局媒体池：id+mediaType 唯一标识 → MediaItem
    private final Map<String, MediaItem> mediaPool = new HashMap<>();
    // 2. 分类Tab数据：tabKey → 媒体列表
    private final Map<String, List<MediaItem>> tabDataMap = new HashMap<>();
    // 3. 全局唯一选择池：核心多选集合，使用id+mediaType作为唯一标识，有序存储
    private final LinkedHashSet<String> selectedKeySet = new LinkedHashSet<>();

    // ========== 核心数据操作方法 ==========
    /**
     * 设置Tab数据
     * @param tab Tab类型
     * @param items 媒体列表
     */
    public void setTabData(String tab, List<MediaItem> items) {
        // 使用新的List对象，避免持有外部列表的引用
        List<MediaItem> result = new ArrayList<>();
        for (MediaItem item : items) {
            // Keys join id and mediaType with an underscore, for example "42_3" for a video with
            // id 42, so an image with id 42 is a separate entry.
            String key = item.id + "_" + item.mediaType;
            if (!mediaPool.containsKey(key)) {
                // 新数据：添加到pool和result
                mediaPool.put(key, item);
                result.add(item);
            } else {
                // 已存在：更新pool中的数据（duration、size、path等可能更新的字段）
                MediaItem existingItem = mediaPool.get(key);
                // For a known key the pooled object is kept rather than replaced, so its
                // isSelected and selectedOrder survive reloads. Only fields the new row offers are
                // copied: duration and size when positive, path when non-null and different, and
                // dateTaken only while the pooled value is 0. dateModified keeps its first stored
                // value.
                if (existingItem != null) {
                    // 更新duration（如果新数据有值）
                    if (item.duration > 0) {
                        existingItem.duration = item.duration;
                        existingItem.durationStr = item.durationStr;
                    }
                    // 更新size（如果新数据有值）
                    if (item.size > 0) {
                        existingItem.size = item.size;
                        existingItem.sizeStr = item.sizeStr;
                    }
                    // 更新其他可能更新的字段
                    if (item.path != null && !item.path.equals(existingItem.path)) {
                        existingItem.path = item.path;
                    }
                    if (item.dateTaken > 0 && existingItem.dateTaken == 0) {
                        existingItem.dateTaken = item.dateTaken;
                    }
                }
                // The result holds the pooled instance, so the cached tab list and the pool share
                // objects. A key that appears twice in items adds the same object twice.
                result.add(existingItem);
            }
        }
        // Replaces any earlier list for the tab. Pool entries are never removed in this class, so
        // the pool grows across pages and tabs.
        tabDataMap.put(tab, result);
    }

    public List<MediaItem> getTabData(String tab) {
        List<MediaItem> list = tabDataMap.get(tab);
        // Returns the stored list itself, so changes a caller makes show up in the cache. For an
        // unknown tab it returns a fresh empty list that is not stored.
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * 清除指定 Tab 的数据，便于重进页面时重新加载
     * @param tab Tab 类型：all / photo / video
     */
    public void clearTabData(String tab) {
        // Drops only the tab's list. mediaPool and the selection stay, so reloaded items rejoin
        // their pooled, still-selected objects.
        tabDataMap.remove(tab);
    }

    // ================= 核心：多选操作 =================

    /**
     * 内部核心方法：处理多选切换，并更新顺序序号 (底层)
     * 取消选择后重新处理顺序，确保后面的图片补位。
     * @param clickedItem 点击的媒体Item
     * @return 是否操作成功（true:选中或取消选中成功 false:不在媒体池中或已达上限）
     */
    private boolean toggleSelectInternal(MediaItem clickedItem) {
        String uniqueKey = clickedItem.id + "_" + clickedItem.mediaType;
        // 优先从全局媒体池获取对象
        MediaItem item = mediaPool.get(uniqueKey);
        // Works on the pooled instance, not on clickedItem. An item that never passed through
        // setTabData cannot be selected, and the flags change only on the pooled copy.
        if (item == null) return false;

        if (selectedKeySet.contains(uniqueKey)) {
            // 当前已选中，执行取消选中
            selectedKeySet.remove(uniqueKey);
            item.isSelected = false;
            item.selectedOrder = 0; // 取消选择时立即清空序号
        } else {
            // 当前未选中，执行选中
            if (selectedKeySet.size() >= Constants.MAX_SELECT_COUNT) {
                // With 99 items selected, selecting one more fails with nothing changed and no
                // notification; deselecting still works at the cap.
                return false; // 达到上限时直接返回失败
            }
            selectedKeySet.add(uniqueKey);
            item.isSelected = true;
        }

        // === 关键逻辑：重置所有选中项的顺序序号 ===
        // 从1开始，按照selectedKeySet中的顺序重新分配序号
        int order = 1;
        // Orders are renumbered from insertion order. After selecting A, B and C (1, 2, 3) and
        // deselecting B, A keeps 1 and C becomes 2; selecting B again appends it as 3.
        for (String key : selectedKeySet) {
            MediaItem selectedItem = mediaPool.get(key);
            if (selectedItem != null) {
                selectedItem.selectedOrder = order++;
            }
        }
        return true; // 操作成功（选中或取消）
    }

    /**
     * 切换选择状态（带刷新，供外部调用）
     * @param item 媒体Item
     * @return 是否操作成功 (true:选中或取消选中成功 false:失败)
     */
    public boolean toggleSelect(MediaItem item) {
        // 操作成功时通知 UI 刷新
        boolean success = toggleSelectInternal(item);
        // Notifies only when the toggle actually changed the selection.
        if (success) {
            notifyChange();
        }
        return success;
    }

    /**
     * 切换选择状态（不触发UI更新，用于批量操作）
     * @param item 媒体Item
     * @return 是否操作成功
     */
    public boolean toggleSelectNoRefresh(MediaItem item) {
        // Nothing is notified, so after a batch the caller has to call notifyChange once for the
        // UI to refresh.
        return toggleSelectInternal(item);
    }

    /**
     * 获取当前选择列表（按选择顺序返回）
     * @return 选择的媒体列表
     */
    public List<MediaItem> getSelectedList() {
        // Builds a new list in selection order on each call, skipping keys that have no pooled
        // item.
        List<MediaItem> list = new ArrayList<>();
        for (String key : selectedKeySet) {
            MediaItem item = mediaPool.get(key);
            if (item != null) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 清空选择列表
     */
    public void clearSelectedList() {
        // Flags are reset before the key set is cleared. notifyChange runs even when nothing was
        // selected.
        for (String key : selectedKeySet) {
            MediaItem item = mediaPool.get(key);
            if (item != null) {
                item.isSelected = false;
                item.selectedOrder = 0;
            }
        }
        selectedKeySet.clear();
        notifyChange();
    }

    /**
     * 获取全局媒体池
     * @return 全局媒体池
     */
    public Map<String, MediaItem> getMediaPool() {
        // Returns the live map, not a copy.
        return mediaPool;
    }

    // ========== Listener State ==========
    /**
     * Data Push Observer
     * Used to notify UI layer when media data changes
     */
    public interface OnMediaChangeListener {
        void onMediaChanged();
    }

    private OnMediaChangeListener listener;

    /**
     * There is a single slot: setting a listener replaces the previous one, and null removes it.
     */
    public void setOnMediaChangeListener(OnMediaChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Calls the listener synchronously on whichever thread calls this method.
     */
    public void notifyChange() {
        if (listener != null) {
            listener.onMediaChanged();
        }
    }
}
