/*
 * Keeps the selection state of a media picker in single-select, multi-select or repeated-pick
 * mode, and writes each item's isSelected flag and selectedOrder number back onto the MediaItem
 * objects. A count map keyed by path and id decides whether an item is selected. A list of
 * distinct selected items is what listeners receive, and a separate list remembers the order of
 * picks so renumbering can walk it. toggleSelection is the main entry; it sends single mode to
 * handleSingleSelection and otherwise adds, repeats or removes a pick. Most changes then update
 * selectedOrder, either as a 1-based position or as the item's pick count depending on the
 * same-item flag, and notify the listener.
 */
package com.jalbebex.gallery.manager;

import android.util.Log;

import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.model.MediaItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选中管理器，管理多选状态
 * 支持多选模式下同一个item的多次选择
 * 支持多选模式下同一个item不能多次选择
 * 支持单选模式（只能选中一项）
 * 默认最多可选中99个item
 */
public class SelectionManager {
    
    /**
     * Compared against the sum of all pick counts, not the number of distinct items; it is not
     * validated, so zero or a negative value makes every new pick in multi mode hit the limit, and
     * single mode never consults it.
     */
    private int maximumCount; // 最大选择数量，默认99
    /**
     * When false, toggleSelection hands off to handleSingleSelection, which keeps at most one item
     * selected.
     */
    private boolean allowMultipleSelection; // 是否允许多选模式，默认false
    /**
     * When true, each further tap on a picked item raises its count and selectedOrder shows that
     * count; when false, every count is 1 and selectedOrder is a 1-based position.
     */
    private boolean allowMultipleSelectionOfSameItem; // 是否允许多选同一项
    /**
     * Distinct selected items, one entry per item however often it was picked; this live list is
     * what listeners receive, while the getters hand out copies.
     */
    private List<MediaItem> selectedItems = new ArrayList<>();
    /**
     * Keyed by getItemKey, so instances sharing path and id count as one item; a key is present
     * only while its count is above zero, which isSelected relies on.
     */
    private Map<String, Integer> itemSelectionCounts = new HashMap<>(); // 记录每个item的选择次数
    /**
     * Items in the order they were first picked; deselected items stay here with isSelected false,
     * clearSelection keeps the list, and a multi-mode re-pick moves an item to the end, so
     * renumbering walks this list.
     */
    private List<MediaItem> selectionOrderList = new ArrayList<>(); // 记录选择顺序
    /**
     * Optional; each notification checks it for null first.
     */
    private OnSelectionChangeListener listener;
    
    /**
     * 选中状态变化监听器
     */
    public interface OnSelectionChangeListener {
        /**
         * Receives the manager's live selectedItems list, not a copy, so a listener that keeps the
         * reference sees later changes.
         */
        void onSelectionChanged(List<MediaItem> selectedItems);
        /**
         * Raised only when a not-yet-picked item is refused in multi mode; at the cap, same-item
         * mode takes a pick back instead of raising this.
         */
        void onSelectionLimitReached(); // 达到选择上限时调用
    }

    /**
     * 默认构造函数
     * maximumCount: 99
     * 单选模式
     * 不允许多选同一项
     */
    public SelectionManager() {
        // Single-select with the shared cap; the cap is not consulted while single mode is on.
        this.maximumCount = Constants.MAX_SELECT_COUNT;
        this.allowMultipleSelection = false;
        this.allowMultipleSelectionOfSameItem = false;
    }

    /**
     * 自定义构造函数
     * maximumCount: 最大选择数量
     * 是否允许多选模式
     */
    public SelectionManager(int maximumCount, boolean allowMultipleSelection) {
        this.maximumCount = maximumCount;
        this.allowMultipleSelection = allowMultipleSelection;
        this.allowMultipleSelectionOfSameItem = false; // 默认不允许多选同一项
    }

    /**
     * 完整构造函数
     * maximumCount: 最大选择数量
     * 是否允许多选模式
     * 是否允许多选同一项
     */
    public SelectionManager(int maximumCount, boolean allowMultipleSelection, boolean allowMultipleSelectionOfSameItem) {
        // With allowMultipleSelection false the same-item flag only picks the numbering scheme,
        // since single mode keeps every count at 1.
        this.maximumCount = maximumCount;
        this.allowMultipleSelection = allowMultipleSelection;
        this.allowMultipleSelectionOfSameItem = allowMultipleSelectionOfSameItem;
    }

    /**
     * 设置选中状态变化监听器
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
        this.listener = listener;
        Log.d("SelectionManager", "设置选择状态变化监听器: " + (listener != null ? "成功" : "为空"));
    }
    
    /**
     * 切换item的选中状态
     * maximumCount限制，达到上限时调用onSelectionLimitReached
     * 根据allowMultipleSelection和allowMultipleSelectionOfSameItem决定选择逻辑
     * @param item 要切换选择状态的媒体项
     * @return 是否成功切换（选中返回true，取消选中返回false）
     */
    public boolean toggleSelection(MediaItem item) {
        // A null item is ignored and reported as not selected, with no listener call.
        if (item == null) {
            return false;
        }

        // 如果是单选模式，使用特殊逻辑
        if (!allowMultipleSelection) {
            return handleSingleSelection(item);
        }

        String itemKey = getItemKey(item);
        int currentCount = itemSelectionCounts.getOrDefault(itemKey, 0);

        if (currentCount > 0) {
            // 已经选中过，需要根据多选同一项设置决定行为
            if (allowMultipleSelectionOfSameItem) {
                // 可以多选同一项：达到上限时减少选择次数，否则增加选择次数
                if(getTotalSelectionCount() >= maximumCount) {
                    // At the cap a tap on an already picked item takes one pick back instead of
                    // adding: cap 3, A picked twice and B once, tapping A leaves A at 1 and the
                    // method returns true.
                    currentCount--;
                    if (currentCount > 0) {
                        itemSelectionCounts.put(itemKey, currentCount);
                        item.selectedOrder = currentCount;
                    } else {
                        itemSelectionCounts.remove(itemKey);
                        item.isSelected = false;
                        item.selectedOrder = 0;
                        // Matched by key so an entry held as a different instance of the same
                        // media item is dropped as well.
                        selectedItems.removeIf(selected -> getItemKey(selected).equals(itemKey));
                    }
                    // 更新选择顺序
                    updateSelectionOrder();
                }else{
                    // Below the cap another pick is added; the item is already in selectedItems,
                    // so only the count changes and count mode then sets selectedOrder to it.
                    currentCount++;
                    itemSelectionCounts.put(itemKey, currentCount);
                    item.isSelected = true;
                    item.selectedOrder = currentCount;
                    // 更新选择顺序
                    updateSelectionOrder();
                }
                // 通知监听器
                if (listener != null) {
                    Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                    listener.onSelectionChanged(selectedItems);
                } else {
                    Log.w("SelectionManager", "监听器为空，无法通知选择状态变化");
                }
                // False once the last pick of the item has been taken back.
                return itemSelectionCounts.containsKey(itemKey);
            } else {
                // 不允许多选同一项，直接取消选择
                int oldOrder = item.selectedOrder;
                // Without repeats a second tap deselects; oldOrder is kept so items numbered after
                // it can close the gap.
                itemSelectionCounts.remove(itemKey);
                item.isSelected = false;
                item.selectedOrder = 0;
                Log.d("SelectionManager", "尝试移除项目: " + item.path + ", selectedItems.size()=" + selectedItems.size());
                // List.remove matches through MediaItem.equals; when that finds nothing, the loop
                // below searches by key from the end.
                boolean removed = selectedItems.remove(item);
                Log.d("SelectionManager", "移除结果: " + removed + ", selectedItems.size()=" + selectedItems.size());
                if (!removed) {
                    // 如果remove返回false，说明对象引用不同，手动查找并移除
                    Log.d("SelectionManager", "对象引用不同，手动查找并移除");
                    for (int i = selectedItems.size() - 1; i >= 0; i--) {
                        MediaItem selected = selectedItems.get(i);
                        if (getItemKey(selected).equals(itemKey)) {
                            // The held instance carries the order that the others close up on.
                            oldOrder = selected.selectedOrder;
                            selected.isSelected = false;
                            selected.selectedOrder = 0;
                            selectedItems.remove(i);
                            Log.d("SelectionManager", "手动移除成功: " + selected.path + ", index=" + i);
                            break;
                        }
                    }
                }
                // 调整其他项目的序号
                adjustOrderAfterRemoval(oldOrder);
                // adjustOrderAfterRemoval has shifted down each selected item numbered above
                // oldOrder, so orders 1, 2, 3 with 2 removed become 1, 2; no full renumber runs on
                // this path.
                if (listener != null) {
                    Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                    listener.onSelectionChanged(selectedItems);
                }
                // Deselection returns false, the same value as a pick refused at the cap.
                return false;
            }
        } else {
            // 未选中状态，检查是否达到上限
            if (getTotalSelectionCount() >= maximumCount) {
                // The cap counts total picks, so in same-item mode an item picked three times uses
                // three slots.
                if (listener != null) {
                    listener.onSelectionLimitReached();
                }
                return false;
            }

            // 添加到选中列表
            if (!selectedItems.contains(item)) {
                // contains keeps a second entry for an equal item out of the list.
                selectedItems.add(item);
            }
            // 记录选择顺序（重新选中的项目移到末尾）
            selectionOrderList.remove(item);
            // Removing then appending moves a previously deselected item to the end, so it takes
            // the next number: A and B selected as 1 and 2, C deselected earlier, re-picking C
            // gives it 3.
            selectionOrderList.add(item);
            // currentCount is 0 on this branch, so the stored count becomes 1.
            currentCount++;
            itemSelectionCounts.put(itemKey, currentCount);
            item.isSelected = true;

            Log.d("SelectionManager", "✅✅✅ toggleSelection: 新增项选中，当前selectedItems.size=" + selectedItems.size());

            // 更新选择顺序
            Log.d("SelectionManager", "🔧🔧🔧 调用updateSelectionOrder开始");
            updateSelectionOrder();
            Log.d("SelectionManager", "🎯🎯🎯 调用updateSelectionOrder结束");

            // 通知监听器
            if (listener != null) {
                Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                listener.onSelectionChanged(selectedItems);
            }
            return true;
        }
    }
    
    /**
     * 处理单选模式
     */
    private boolean handleSingleSelection(MediaItem item) {
        // Tapping the selected item deselects it; tapping any other item clears everything first
        // and selects it alone as order 1.
        String itemKey = getItemKey(item);
        int currentCount = itemSelectionCounts.getOrDefault(itemKey, 0);

        if (currentCount > 0) {
            // 在单选模式下，已经选中的项目点击时直接取消选择
            int oldOrder = item.selectedOrder;
            itemSelectionCounts.remove(itemKey);
            item.isSelected = false;
            item.selectedOrder = 0;
            Log.d("SelectionManager", "[单选]尝试移除项目: " + item.path + ", selectedItems.size()=" + selectedItems.size());
            boolean removed = selectedItems.remove(item);
            Log.d("SelectionManager", "[单选]移除结果: " + removed + ", selectedItems.size()=" + selectedItems.size());
            if (!removed) {
                Log.d("SelectionManager", "[单选]对象引用不同，手动查找并移除");
                // Fallback search by key when equals does not match the stored instance.
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    MediaItem selected = selectedItems.get(i);
                    if (getItemKey(selected).equals(itemKey)) {
                        selectedItems.remove(i);
                        Log.d("SelectionManager", "[单选]手动移除成功: " + selected.path + ", index=" + i);
                        break;
                    }
                }
            }
            // Shifts any selected item numbered above oldOrder down by one, as the multi-mode
            // removal does.
            adjustOrderAfterRemoval(oldOrder);
            if (listener != null) {
                Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                listener.onSelectionChanged(selectedItems);
            }
            return false;
        } else {
            // 清空之前的选择
            clearSelection();

            // 选中新项目
            itemSelectionCounts.put(itemKey, 1);
            // clearSelection above has already notified the listener with an empty list, so
            // switching items produces two onSelectionChanged calls: one empty, then one holding
            // the new item.
            item.isSelected = true;
            item.selectedOrder = 1;
            selectedItems.add(item);
            // An item already in the order list keeps its place rather than moving to the end; its
            // selectedOrder was already set to 1 above.
            if (!selectionOrderList.contains(item)) {
                selectionOrderList.add(item);
            }
            updateSelectionOrder();

            // 通知监听器
            if (listener != null) {
                Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                listener.onSelectionChanged(selectedItems);
            }
            return true;
        }
    }
    
    /**
     * 获取item的唯一键
     */
    private String getItemKey(MediaItem item) {
        // Identity behind every lookup: path and id joined by an underscore, so instances agreeing
        // on both are treated as the same item.
        return item.path + "_" + item.id;
    }
    
    /**
     * 更新选择顺序
     * 根据不同的模式重新计算和分配selectedOrder
     */
    private void updateSelectionOrder() {
        Log.d("SelectionManager", "updateSelectionOrder: allowMultipleSelectionOfSameItem=" + allowMultipleSelectionOfSameItem);

        // The branch depends only on the same-item flag, so it applies in single mode as well.
        if (allowMultipleSelectionOfSameItem) {
            // 场景1：允许多选同一项 - 按item的选择次数设置选择顺序
            Log.d("SelectionManager", "执行updateSelectionCountMode() - 允许多选同一项");
            updateSelectionCountMode();
        } else {
            // 场景2：不允许多选同一项 - 按选择顺序设置选择顺序
            Log.d("SelectionManager", "执行updateSelectionOrderMode() - 不允许多选同一项");
            updateSelectionOrderMode();
        }

        // 调试信息：打印顺序列表中所有项目的selectedOrder
        if (Log.isLoggable("SelectionManager", Log.DEBUG)) {
            // The per-item dump runs only when debug logging is enabled for this tag.
            Log.d("SelectionManager", "updateSelectionOrder: 选中项目数=" + selectedItems.size() + ", 顺序列表数=" + selectionOrderList.size());
            for (MediaItem item : selectionOrderList) {
                Log.d("SelectionManager", "项目: " + item.path + ", selectedOrder=" + item.selectedOrder + ", isSelected=" + item.isSelected);
            }
        }
    }

    /**
     * 场景1：允许多选同一项 - 按选择次数设置selectedOrder
     */
    private void updateSelectionCountMode() {
        Log.d("SelectionManager", "updateSelectionCountMode: 开始分配选择次数，selectionOrderList.size=" + selectionOrderList.size());

        // 首先将所有项目的selectedOrder重置为0
        for (MediaItem item : selectionOrderList) {
            // Resetting first leaves items whose key has been removed at 0 after the second pass.
            item.selectedOrder = 0;
            Log.d("SelectionManager", "重置序号: " + item.path + " -> selectedOrder=0");
        }

        // 按选择顺序列表遍历，根据itemSelectionCounts分配selectedOrder
        for (MediaItem item : selectionOrderList) {
            String itemKey = getItemKey(item);
            int count = itemSelectionCounts.getOrDefault(itemKey, 0);
            Log.d("SelectionManager", "检查计数: " + item.path + ", itemKey=" + itemKey + ", count=" + count);
            // e.g. A picked three times and B once end up with selectedOrder 3 and 1, regardless
            // of which was picked first.
            if (count > 0) {
                item.selectedOrder = count;
                Log.d("SelectionManager", "分配计数: " + item.path + " -> selectedOrder=" + count);
            }
        }
    }

    /**
     * 场景2：不允许多选同一项 - 按选择顺序设置selectedOrder
     */
    private void updateSelectionOrderMode() {
        Log.d("SelectionManager", "updateSelectionOrderMode: 重新生成map，当前选中项数=" + selectedItems.size());

        // 首先将所有取消选择的项目的selectedOrder重置为0
        for (MediaItem item : selectionOrderList) {
            // Deselected entries are zeroed so no stale number lingers on them.
            if (!item.isSelected) {
                item.selectedOrder = 0;
            }
        }

        // 按选择顺序列表重新分配selectedOrder
        int order = 1;
        // Numbers selected entries 1, 2, 3 in list order, skipping the rest: list A, B
        // (deselected), C gives A 1 and C 2.
        for (MediaItem item : selectionOrderList) {
            if (item.isSelected) {
                item.selectedOrder = order;
                Log.d("SelectionManager", "重新分配序号: " + item.path + " -> selectedOrder=" + order);
                order++;
            }
        }

        Log.d("SelectionManager", "updateSelectionOrderMode: map重新生成完成，共分配 " + (order-1) + " 个序号");
    }

    /**
     * 在删除项目后调整剩余项目的序号
     */
    private void adjustOrderAfterRemoval(int removedOrder) {
        // Only decrements, never renumbers, so it keeps orders contiguous only if they were
        // contiguous before the removal.
        for (MediaItem item : selectionOrderList) {
            if (item.isSelected && item.selectedOrder > removedOrder) {
                item.selectedOrder--;
            }
        }
    }

    /**
     * 刷新选择顺序（用于外部调用）
     */
    public void refreshSelectionOrder() {
        // Public entry to the same renumbering the mutators run; it does not notify the listener.
        updateSelectionOrder();
    }
    
    /**
     * 获取选中的item列表
     */
    public List<MediaItem> getSelectedItems() {
        // Callers can change the returned list without affecting the manager's own, though the
        // MediaItem objects inside are shared.
        return new ArrayList<>(selectedItems);
    }
    
    /**
     * 获取选中的item列表
     */
    public List<MediaItem> getSelectedList() {
        // Same result as getSelectedItems.
        return getSelectedItems();
    }
    
    /**
     * 清空所有选中状态
     */
    public void clearSelection() {
        // 重置所有item的选中状态
        for (MediaItem item : selectionOrderList) {
            // Only items in selectionOrderList are reset; the list itself is kept, so later picks
            // append to it.
            item.isSelected = false;
            item.selectedOrder = 0;
        }
        
        selectedItems.clear();
        itemSelectionCounts.clear();
        
        // Notifies even when nothing was selected.
        if (listener != null) {
            listener.onSelectionChanged(selectedItems);
        }
    }
    
    /**
     * 获取选中item的数量
     */
    public int getSelectionCount() {
        // Counts distinct items; in same-item mode getTotalSelectionCount can be larger, e.g. one
        // item picked three times gives 1 here and 3 there.
        return selectedItems.size();
    }
    
    /**
     * 检查item是否被选中
     */
    public boolean isSelected(MediaItem item) {
        String itemKey = getItemKey(item);
        // Goes by key, so another instance with the same path and id also reports selected.
        return itemSelectionCounts.containsKey(itemKey) && itemSelectionCounts.get(itemKey) > 0;
    }
    
    /**
     * 获取指定item的选择次数
     */
    public int getSelectionCount(MediaItem item) {
        String itemKey = getItemKey(item);
        return itemSelectionCounts.getOrDefault(itemKey, 0);
    }
    
    /**
     * 获取总选择次数（所有item的选择次数之和）
     */
    public int getTotalSelectionCount() {
        // This sum, not the number of distinct items, is what toggleSelection compares with
        // maximumCount.
        int total = 0;
        for (Integer count : itemSelectionCounts.values()) {
            total += count;
        }
        return total;
    }
    
    /**
     * 将指定item的选择次数减一
     */
    public boolean decreaseSelection(MediaItem item) {
        if (item == null) {
            return false;
        }
        
        String itemKey = getItemKey(item);
        int currentCount = itemSelectionCounts.getOrDefault(itemKey, 0);
        
        if (currentCount > 0) {
            currentCount--;
            
            if (currentCount == 0) {
                // 完全取消选择
                itemSelectionCounts.remove(itemKey);
                // Last pick gone: the item leaves the map and selectedItems, and a full renumber
                // closes any gap in order mode.
                item.isSelected = false;
                item.selectedOrder = 0;
                selectedItems.removeIf(selected -> getItemKey(selected).equals(itemKey));
                // 更新选择顺序
                updateSelectionOrder();
            } else {
                // 减少选择次数，但仍然保持选中状态
                itemSelectionCounts.put(itemKey, currentCount);
                // Still selected: selectedOrder is set straight to the new count without
                // renumbering, matching count mode; outside same-item mode counts never exceed 1,
                // so this branch is not reached there.
                item.selectedOrder = currentCount;
            }
            
            // 通知监听器
            if (listener != null) {
                Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                listener.onSelectionChanged(selectedItems);
            }
            
            // True whenever a pick was taken back, including the last one; false when the item had
            // none.
            return true;
        }
        
        return false;
    }
    
    /**
     * 移除指定item的所有选择
     */
    public boolean removeSelection(MediaItem item) {
        if (item == null) {
            return false;
        }
        
        String itemKey = getItemKey(item);
        int currentCount = itemSelectionCounts.getOrDefault(itemKey, 0);
        
        if (currentCount > 0) {
            // 完全取消选择
            itemSelectionCounts.remove(itemKey);
            // Drops all picks at once, unlike decreaseSelection, and then renumbers fully instead
            // of shifting orders.
            item.isSelected = false;
            item.selectedOrder = 0;
            Log.d("SelectionManager", "[removeSelection]尝试移除项目: " + item.path + ", selectedItems.size()=" + selectedItems.size());
            boolean removed = selectedItems.remove(item);
            Log.d("SelectionManager", "[removeSelection]移除结果: " + removed + ", selectedItems.size()=" + selectedItems.size());
            if (!removed) {
                Log.d("SelectionManager", "[removeSelection]对象引用不同，手动查找并移除");
                for (int i = selectedItems.size() - 1; i >= 0; i--) {
                    MediaItem selected = selectedItems.get(i);
                    if (getItemKey(selected).equals(itemKey)) {
                        selectedItems.remove(i);
                        Log.d("SelectionManager", "[removeSelection]手动移除成功: " + selected.path + ", index=" + i);
                        break;
                    }
                }
            }
            // 更新选择顺序
            updateSelectionOrder();
            // 通知监听器
            if (listener != null) {
                Log.d("SelectionManager", "触发监听器 onSelectionChanged，选中项数: " + selectedItems.size());
                listener.onSelectionChanged(selectedItems);
            }
            return true;
        }
        return false;
    }

    /**
     * 检查是否为单选模式
     */
    public boolean isSingleSelectionMode() {
        return !allowMultipleSelection;
    }

    /**
     * 检查是否允许多选同一项
     */
    public boolean isMultipleSelectionOfSameItemAllowed() {
        return allowMultipleSelectionOfSameItem;
    }

    /**
     * 获取当前选择模式的描述
     */
    public String getSelectionModeDescription() {
        // Checked in this order, so single mode is reported even when the same-item flag is set.
        if (isSingleSelectionMode()) {
            return "单选模式";
        } else if (isMultipleSelectionOfSameItemAllowed()) {
            return "多选模式（允许同一项多选）";
        } else {
            return "多选模式（不允许同一项多选）";
        }
    }
    
    /**
     * 获取所有item的选择次数映射
     */
    public Map<String, Integer> getSelectionCounts() {
        // A copy of the map, keyed by getItemKey's path-and-id strings.
        return new HashMap<>(itemSelectionCounts);
    }

    /**
     * 获取最大选择数量
     */
    public int getMaximumCount() {
        return maximumCount;
    }

    /**
     * 获取是否允许多选模式
     */
    public boolean isAllowMultipleSelection() {
        return allowMultipleSelection;
    }

    /**
     * 获取是否允许多选同一项
     */
    public boolean isAllowMultipleSelectionOfSameItem() {
        return allowMultipleSelectionOfSameItem;
    }
}
