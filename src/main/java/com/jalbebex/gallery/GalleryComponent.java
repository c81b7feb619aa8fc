/*
 * Hosts a uni-app native component that shows a dark three-column grid of device photos and
 * videos, with a horizontal row of album tabs above it. Album tabs load on a background thread and
 * are filtered by the display mode. The restored or first tab then loads its first page of media,
 * and scrolling near the end appends more pages to a per-album cache in MediaRepository. Selection
 * lives in MediaRepository and reaches the page through on-select events. JS methods set limits,
 * used marks, disabled items and default selections. All loading paths share the load flags and
 * currentCategory, and late results for an album no longer selected are dropped.
 */
package com.jalbebex.gallery;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbebex.gallery.adapter.AlbumCategoryTabAdapter;
import com.jalbebex.gallery.adapter.MediaGridAdapter;
import com.jalbebex.gallery.component.MultiPreviewActivity;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.manager.AlbumCategoryManager;
import com.jalbebex.gallery.manager.MediaLoaderManager;
import com.jalbebex.gallery.manager.MediaRepository;
import com.jalbebex.gallery.model.AlbumCategory;
import com.jalbebex.gallery.model.DateGroupItem;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.util.DateGroupHelper;
import com.jalbebex.gallery.util.PermissionUtils;
import com.jalbebex.gallery.widget.FastScrollView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;
import io.dcloud.feature.uniapp.ui.component.UniVContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 图片/视频画廊组件
 * 支持显示所有类型的媒体（图片、视频）
 */
public class GalleryComponent extends UniVContainer<FrameLayout> {
    private String currentTab = "video";

    // 视频时长限制配置
    // 最少时长（视频不能短于此时长，单位：毫秒）
    private long minVideoDuration = 0;

    // 最大时长（视频不能超过此时长，单位：毫秒）
    private long maxVideoDuration = Constants.MAX_VIDEO_DURATION_MS;

    /**
     * Main media grid. Load callbacks post their results back to the UI thread through it, so it
     * must exist before any media callback arrives.
     */
    private RecyclerView recyclerView;
    private MediaGridAdapter adapter;
    private RecyclerView categoryRecyclerView; // 相册分类横向滚动列表
    private AlbumCategoryTabAdapter categoryAdapter; // 相册分类适配器
    private FastScrollView fastScrollView; // 快速滚动视图
    
    /**
     * Stops page loads from overlapping. It is set before a request and cleared by that request's
     * callback, or reset by switchToCategory and reloadForDisplayModeChange when the album
     * changes.
     */
    private boolean isLoading = false;
    /**
     * Turns false once a page returns fewer than PAGE_SIZE items. Scroll-driven paging then stays
     * off until the album is switched or reloaded.
     */
    private boolean hasMore = true;
    /**
     * Follows the loading overlay's visibility through showLoading. While it is true,
     * updateEmptyState never shows the empty view.
     */
    private boolean isInitialLoading = true; // 初始加载状态
    /**
     * True only after a page for the current album has been applied, or when no albums exist. The
     * empty view needs this together with a false isInitialLoading.
     */
    private boolean isDataLoaded = false; // 数据加载状态，用于判断是否显示空状态
    /**
     * Item count asked for in every media request; a page shorter than this marks the end of the
     * album.
     */
    private static final int PAGE_SIZE = 50;
    
    // 已使用标记相关字段
    private Set<Long> usedMediaIds = new HashSet<>();
    /**
     * Label shown on media whose id is in usedMediaIds. setUsedMediaIds replaces it only with
     * non-blank text, and it is kept across later calls.
     */
    private String usedMarkText = "使用过";

    /**
     * Disabled items supplied by the page. They are kept here so onPreviewClick can forward them
     * to the preview screen as well as to the grid adapter.
     */
    private List<MediaItem> disabledMediaItems = new ArrayList<>(); // 禁用的媒体项列表

    // 显示模式（1-全部，2-仅图片，3-仅视频）
    private static final int DISPLAY_MODE_ALL = 1;
    private static final int DISPLAY_MODE_IMAGE_ONLY = 2;
    private static final int DISPLAY_MODE_VIDEO_ONLY = 3;
    /**
     * The constructor and host view setup overwrite this default with the module's global mode
     * unless the displayMode prop has arrived.
     */
    private int displayMode = DISPLAY_MODE_VIDEO_ONLY; // 默认仅显示视频，可通过属性覆盖
    /**
     * Once the prop has set the mode, initComponentHostView no longer replaces displayMode with
     * the global value.
     */
    private boolean displayModeSetByProp = false; // 标记是否通过属性设置了displayMode

    // 根据displayMode计算的显示标志
    private boolean showImages = false;
    /**
     * applyDisplayModeFlags derives showImages and showVideos from displayMode, and both are
     * passed to every media query. Change displayMode only together with that call.
     */
    private boolean showVideos = true;
    /**
     * Set at the end of host view setup. Before that, a display mode change only updates the
     * flags, because there are no views to reload yet.
     */
    private boolean isHostViewInitialized = false;

    // 最大可选择数量
    private int maximumCount = Constants.MAX_SELECT_COUNT; // 默认99
    
    /**
     * The root FrameLayout stacks, in order, the tab bar and grid column, the empty state, the
     * loading overlay and the fast scroller, so later layers draw above earlier ones.
     */
    private FrameLayout rootContainer; // 根容器
    private LinearLayout emptyStateContainer; // 空状态容器
    private FrameLayout loadingOverlay; // 加载覆盖层

    // 相册分类管理器
    private MediaLoaderManager mediaLoaderManager;
    /**
     * Fetches the album list and loads media for one album per request.
     */
    private AlbumCategoryManager albumCategoryManager;
    /**
     * This same list object is handed to the tab adapter. It is therefore always cleared and
     * refilled in place and never reassigned.
     */
    private List<AlbumCategory> albumCategories;
    /**
     * The selected album. Load callbacks compare against it to drop pages of an album that is no
     * longer selected, so callers set it before calling switchToCategory.
     */
    private AlbumCategory currentCategory;

    /**
     * Reads the module-wide display mode before any view exists. The prop setter may override it
     * later, and initComponentHostView reads the global value again if no prop arrived.
     */
    public GalleryComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);

        // 初始化管理器
        mediaLoaderManager = MediaLoaderManager.getInstance();
        albumCategoryManager = new AlbumCategoryManager();
        albumCategories = new ArrayList<>();

        // 从JalbebexGalleryModule读取全局配置的displayMode
        int globalMode = JalbebexGalleryModule.getGlobalDisplayMode();
        Log.d("GalleryComponent", "从全局配置读取显示模式: " + globalMode);
        this.displayMode = normalizeDisplayMode(globalMode);
        this.displayModeSetByProp = false; // 初始化为从全局读取
        applyDisplayModeFlags();

        // 数据加载在 initComponentHostView 中执行
    }

    /**
     * Builds the view tree in a fixed order. The tab bar and grid come first, because the fast
     * scroller attaches to the grid, and the overlays are stacked on top. It then registers a
     * listener with the media repository, re-applies the global display mode if no prop set one,
     * and starts the permission check and album load.
     */
    @Override
    protected FrameLayout initComponentHostView(Context context) {


        Log.w("GalleryComponent", "initComponentHostView");

        // 创建根容器
        rootContainer = new FrameLayout(context);
        rootContainer.setBackgroundColor(Color.parseColor("#1a1a1a")); // 设置深灰色背景

        
        // 创建主容器
        LinearLayout mainContainer = new LinearLayout(context);
        mainContainer.setOrientation(LinearLayout.VERTICAL);
        mainContainer.setBackgroundColor(Color.parseColor("#1a1a1a")); // 设置深灰色背景
        
        // 创建相册分类横向滚动Tab
        initAlbumCategoryBar(context, mainContainer);
        
        // 创建RecyclerView
        initRecyclerView(context, mainContainer);
        
        // 确保适配器数据正确设置
        if (adapter != null) {
            // 适配器已初始化，数据将在checkAndLoad()中加载
            adapter.notifyDataSetChanged();
        }
        
        // 添加到根容器
        rootContainer.addView(mainContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        
        // 创建空状态视图
        initEmptyStateView(context, rootContainer);
        
        // 创建加载覆盖层
        initLoadingOverlay(context, rootContainer);

        // 创建快速滚动视图
        initFastScrollView(context, rootContainer);

        // 设置媒体变化监听器
        MediaRepository.getInstance().setOnMediaChangeListener(new MediaRepository.OnMediaChangeListener() {
            // Any repository change redraws every cell and sends the full selection to the page as
            // a select event.
            @Override
            public void onMediaChanged() {
                // 媒体状态变化时，刷新适配器
                adapter.notifyDataSetChanged();
                // 触发select事件，通知前端选中列表变化
                fireSelectEvent("select", null, null);
            }
        });
        
        // Set before the display mode is re-read, so that any later mode change triggers a full
        // reload.
        isHostViewInitialized = true;

        // Picks up a global mode changed between construction and now; a mode set by the prop
        // takes precedence.
        if (!displayModeSetByProp) {
            int globalMode = JalbebexGalleryModule.getGlobalDisplayMode();
            Log.d("GalleryComponent", "初始化时使用全局显示模式: " + globalMode);
            displayMode = normalizeDisplayMode(globalMode);
            applyDisplayModeFlags();
        }

        // 检查权限并加载数据
        checkAndLoad();

        return rootContainer;
    }

    /**
     * Forwards results carrying REQUEST_PERMISSION to PermissionUtils, the same helper
     * checkAndLoad uses to request the permission along with its callback.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // 设置当前的选择排序
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the preview screen returns OK with data, selection order numbers are rewritten
        // from 1 in the order of the repository's selected list. Three selected items get 1, 2 and
        // 3, and the grid is redrawn to show them.
        if (requestCode == REQUEST_PREVIEW && resultCode == Activity.RESULT_OK && data != null) {
            for (int i = 0; i < MediaRepository.getInstance().getSelectedList().size(); i++) {
                MediaItem item = MediaRepository.getInstance().getSelectedList().get(i);
                item.selectedOrder = i + 1;
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 属性设置，映射到 <jalbebex-gallery ref="tab" :tab="'video'"></jalbebex-gallery>
     */
    @UniComponentProp(name = "tab")
    public void setTab(String tab) {
        Log.w("GalleryComponent", "tab：" + tab);
        this.currentTab = tab;
    }

    /**
     * 属性设置，映射到 <jalbebex-gallery :displayMode="2"></jalbebex-gallery>
     * displayMode: 1-全部，2-仅图片，3-仅视频
     */
    @UniComponentProp(name = "displayMode")
    public void setDisplayModeProp(int displayMode) {
        Log.w("GalleryComponent", "setDisplayModeProp:" + displayMode);
        // The flag is set before updating, so host view setup won't later replace this mode with
        // the global one. An invalid value falls back to video only.
        displayModeSetByProp = true;
        updateDisplayMode(displayMode, true);
    }


    /**
     * 获取已选中的媒体列表（符合uni标准，返回纯JSON结构）
     */
    @UniJSMethod(uiThread = true)
    public List<Map<String, Object>> getSelectedMedia() {
        // Each selected MediaItem is turned into a plain map by convertMediaItemToMap, in the
        // repository's selection order.
        List<MediaItem> selectedList = MediaRepository.getInstance().getSelectedList();
        List<Map<String, Object>> list = new ArrayList<>();

        for (MediaItem item : selectedList) {
            list.add(convertMediaItemToMap(item));
        }

        return list;
    }

    @UniJSMethod(uiThread = true)
    public void clearSelectedMedia() {
        // Clears the selection in the repository only. This method fires no event and does not
        // redraw the grid itself; any update depends on the repository's change listener.
        Log.d("GalleryComponent", "clearSelectedMedia");
        MediaRepository.getInstance().clearSelectedList();
    }

    /**
     * 刷新媒体列表
     * 重置分页状态并重新加载
     */
    @UniJSMethod(uiThread = true)
    public void refreshMediaList() {
        // Fetches the selected album's first page again through switchToCategory, or empties the
        // grid when no album is selected.
        resetAndLoad();
    }

    /**
     * 获取当前媒体列表的总数量
     */
    @UniJSMethod(uiThread = true)
    public int getMediaCount() {
        // Counts the adapter's flat item list, which holds only the pages loaded so far, not the
        // album's full size. Returns 0 before the grid exists.
        return adapter != null ? adapter.getAllItems().size() : 0;
    }

    /**
     * 获取相册分类列表
     * @return 相册分类列表
     */
    @UniJSMethod(uiThread = true)
    public List<Map<String, Object>> getAlbumCategories() {
        // Uses the same map shape as the on-album-categories-loaded event and reflects the list
        // after display mode filtering.
        List<Map<String, Object>> categoryList = new ArrayList<>();
        for (AlbumCategory category : albumCategories) {
            Map<String, Object> categoryMap = new HashMap<>();
            categoryMap.put("id", category.getId());
            categoryMap.put("name", category.getName());
            categoryMap.put("coverPath", category.getCoverPath());
            categoryMap.put("mediaCount", category.getMediaCount());
            categoryMap.put("type", category.getType());
            categoryList.add(categoryMap);
        }
        return categoryList;
    }

    /**
     * 切换到指定相册分类
     * @param categoryId 相册分类ID
     */
    @UniJSMethod(uiThread = true)
    public void switchToAlbumCategory(long categoryId) {
        // Matches by id, and an unknown id does nothing. Unlike a tap on a tab, picking the album
        // that is already selected still reloads it from the first page.
        for (int i = 0; i < albumCategories.size(); i++) {
            AlbumCategory category = albumCategories.get(i);
            if (category.getId() == categoryId) {
                currentCategory = category;
                categoryAdapter.setSelectedPosition(i);
                scrollToSelectedCategory(i);
                switchToCategory(category);
                break;
            }
        }
    }

    /**
     * 获取当前选中的相册分类信息
     * @return 当前相册分类信息
     */
    @UniJSMethod(uiThread = true)
    public Map<String, Object> getCurrentAlbumCategory() {
        // Returns null while no album is selected, such as before categories load or during a
        // display mode reload.
        if (currentCategory == null) {
            return null;
        }
        
        Map<String, Object> categoryMap = new HashMap<>();
        categoryMap.put("id", currentCategory.getId());
        categoryMap.put("name", currentCategory.getName());
        categoryMap.put("coverPath", currentCategory.getCoverPath());
        categoryMap.put("mediaCount", currentCategory.getMediaCount());
        categoryMap.put("type", currentCategory.getType());
        return categoryMap;
    }

    /**
     * 测试相册分类功能
     * 用于调试和验证相册分类是否正常工作
     */
    @UniJSMethod(uiThread = true)
    public void testAlbumCategories() {
        // Only writes to the log and changes no state.
        Log.d("GalleryComponent", "测试相册分类功能");
        Log.d("GalleryComponent", "当前相册分类数量: " + albumCategories.size());
        
        for (int i = 0; i < albumCategories.size(); i++) {
            AlbumCategory category = albumCategories.get(i);
            Log.d("GalleryComponent", "相册 " + i + ": " + category.getName() + 
                  ", 类型: " + category.getType() + 
                  ", 数量: " + category.getMediaCount());
        }
        
        if (currentCategory != null) {
            Log.d("GalleryComponent", "当前选中分类: " + currentCategory.getName());
        } else {
            Log.d("GalleryComponent", "当前没有选中任何分类");
        }
    }

    /**
     * 设置快速滚动启用状态
     * 默认禁用，不展示
     * @param enabled 是否启用
     */
    @UniJSMethod(uiThread = true)
    public void setFastScrollEnabled(boolean enabled) {
        // Does nothing before the host view is built, because fastScrollView is created there. The
        // scroller starts disabled.
        if (fastScrollView != null) {
            fastScrollView.setEnabled(enabled);
            Log.d("GalleryComponent", "快速滚动功能" + (enabled ? "已启用" : "已禁用"));
        }
    }

    /**
     * 获取快速滚动启用状态
     * @return 是否启用
     */
    @UniJSMethod(uiThread = true)
    public boolean isFastScrollEnabled() {
        return fastScrollView != null && fastScrollView.isEnabled();
    }

    /**
     * 测试已使用标记功能
     * 用于调试和验证已使用标记是否正常工作
     */
    @UniJSMethod(uiThread = true)
    public void testUsedMediaMarking() {
        // Calls setUsedMediaIds with a fixed label and three fixed ids, so it replaces any used
        // ids the page had set.
        Log.d("GalleryComponent", "测试已使用标记功能");
        
        // 创建测试参数
        JSONObject options = new JSONObject();
        options.put("text", "使用过");
        
        JSONArray ids = new JSONArray();
        // 添加一些测试ID
        ids.add(34478L);
        ids.add(34430L);
        ids.add(12345L); // 可能不存在的ID
        
        options.put("ids", ids);
        
        Log.d("GalleryComponent", "设置测试参数: " + options.toString());
        
        // 调用setUsedMediaIds方法
        setUsedMediaIds(options);
        
        Log.d("GalleryComponent", "已使用ID集合大小: " + usedMediaIds.size());
        Log.d("GalleryComponent", "已使用ID集合内容: " + usedMediaIds);
        Log.d("GalleryComponent", "自定义文字: " + usedMarkText);
    }

    /**
     * 根据媒体ID删除选中的媒体
     * @param mediaId 媒体ID
     * @return 是否删除成功
     */
    @UniJSMethod(uiThread = true)
    public boolean deleteMediaById(Object mediaId) {
        // Searches only the selected list, so an id that is not selected returns false even if the
        // media is on screen. Any exception is logged and reported as false.
        try {
            if (mediaId == null) {
                Log.w("GalleryComponent", "deleteMediaById: mediaId is null");
                return false;
            }
            
            // 转换ID类型（支持Long、Integer、String）
            long targetId = convertToLong(mediaId);
            // convertToLong returns -1 for unusable input, so an id of -1 itself is rejected too.
            if (targetId == -1) {
                Log.w("GalleryComponent", "deleteMediaById: invalid mediaId format: " + mediaId);
                return false;
            }
            
            Log.d("GalleryComponent", "deleteMediaById: trying to delete media with id: " + targetId);
            
            // 在已选列表中查找并删除
            List<MediaItem> selectedList = MediaRepository.getInstance().getSelectedList();
            // The method returns right after the first match, so the loop never continues after
            // toggleSelect has changed the selection.
            for (MediaItem item : selectedList) {
                if (item.id == targetId) {
                    Log.d("GalleryComponent", "deleteMediaById: found in selected list, toggling selection");
                    // For a selected item, toggling deselects it. The result is returned as it is,
                    // and the delete event fires only when it is true.
                    boolean toggled = MediaRepository.getInstance().toggleSelect(item);
                    if (toggled) {
                        Log.d("GalleryComponent", "deleteMediaById: successfully removed media with id: " + targetId);
                        // 触发删除事件
                        fireSelectEvent("delete", item, null);
                    }
                    return toggled;
                }
            }
            
            Log.w("GalleryComponent", "deleteMediaById: media with id " + targetId + " not found in selected list or current media list");
            return false;
        } catch (Exception e) {
            Log.e("GalleryComponent", "deleteMediaById: error occurred", e);
            return false;
        }
    }
    
    /**
     * 转换ID类型为long
     * @param mediaId 媒体ID
     * @return 转换后的long值，失败返回-1
     */
    private long convertToLong(Object mediaId) {
        // Numbers are truncated by longValue, so 3.9 becomes 3. Strings must be plain decimal
        // longs: "42" works, while "4.2" and " 42" give -1. Anything else, including null, gives
        // -1.
        if (mediaId instanceof Number) {
            return ((Number) mediaId).longValue();
        } else if (mediaId instanceof String) {
            try {
                return Long.parseLong((String) mediaId);
            } catch (NumberFormatException e) {
                Log.e("GalleryComponent", "convertToLong: invalid string format", e);
                return -1;
            }
        }
        return -1;
    }

    /**
     * 设置已被使用的媒体id，并可修改标记文字
     * @param options 包含text和ids字段的对象
     *        text: 自定义标记文字，默认为"使用过"
     *        ids: 已使用的媒体id列表，可选
     */
    @UniJSMethod(uiThread = true)
    public void setUsedMediaIds(JSONObject options) {
        // Replaces the used id set on every call. Old ids are cleared first, so passing null or
        // leaving out ids leaves nothing marked, while the label keeps its last value. The result
        // goes to the adapter, and every later page load applies it again.
        try {
            Log.d("GalleryComponent", "setUsedMediaIds called with: " + (options != null ? options.toString() : "null"));
            
            // 清空之前的已使用ID集合
            usedMediaIds.clear();
            
            // 解析参数
            if (options != null) {
                try {
                    // 获取自定义文字（可选）
                    if (options.containsKey("text")) {
                        String customText = options.getString("text");
                        // A blank or whitespace-only text keeps the current label.
                        if (customText != null && !customText.trim().isEmpty()) {
                            usedMarkText = customText;
                            Log.d("GalleryComponent", "Set custom text: " + usedMarkText);
                        }
                    }
                    
                    // 获取已使用的媒体ID列表（可选）
                    if (options.containsKey("ids")) {
                        JSONArray ids = options.getJSONArray("ids");
                        // Unreadable ids are logged and skipped. The HashSet merges duplicates, so
                        // [5, "5", 5.0] adds a single id.
                        if (ids != null && ids.size() > 0) {
                            for (int i = 0; i < ids.size(); i++) {
                                Object idObj = ids.get(i);
                                long id = convertToLong(idObj);
                                if (id != -1) {
                                    usedMediaIds.add(id);
                                    Log.d("GalleryComponent", "Added used media ID: " + id);
                                } else {
                                    Log.w("GalleryComponent", "Invalid used media ID: " + idObj);
                                }
                            }
                        } else {
                            Log.w("GalleryComponent", "ids array is null or empty");
                        }
                    } else {
                        Log.w("GalleryComponent", "ids parameter is missing");
                    }
                    
                    Log.d("GalleryComponent", "传入参数: " + options.toString());
                } catch (Exception e) {
                    Log.e("GalleryComponent", "解析JSON参数失败", e);
                }
            } else {
                Log.w("GalleryComponent", "options parameter is null");
            }
            
            Log.d("GalleryComponent", "Total used media IDs: " + usedMediaIds.size() + ", text: " + usedMarkText);
            
            // 同步到适配器
            if (adapter != null) {
                // Skipped before the grid exists, but the stored set is applied to the adapter on
                // every later page load.
                adapter.syncUsedState(usedMediaIds, usedMarkText);
                Log.d("GalleryComponent", "Synced used state to adapter");
            }
            
        } catch (Exception e) {
            Log.e("GalleryComponent", "Error in setUsedMediaIds", e);
        }
    }

    /**
     * 设置最少视频时长（只针对视频类型）
     * @param minDuration 最少时长（毫秒，传0表示不限制）
     */
    @UniJSMethod(uiThread = true)
    public void setMinVideoDuration(long minDuration) {
        // Negative values become 0, which means no minimum. The select listener checks video
        // lengths against this, and the preview screen receives it through its intent.
        if (minDuration < 0) {
            Log.w("GalleryComponent", "setMinVideoDuration: invalid duration " + minDuration + ", using 0 (no limit)");
            this.minVideoDuration = 0;
        } else {
            this.minVideoDuration = minDuration;
            if (minDuration == 0) {
                Log.d("GalleryComponent", "setMinVideoDuration: 0ms (no limit)");
            } else {
                Log.d("GalleryComponent", "setMinVideoDuration: " + minDuration + "ms (" + (minDuration / 1000) + "s)");
            }
        }
    }

    /**
     * 获取当前最少视频时长
     * @return 最少视频时长（毫秒，0表示不限制）
     */
    @UniJSMethod(uiThread = true)
    public long getMinVideoDuration() {
        return minVideoDuration;
    }

    /**
     * 设置最大可选择数量
     * @param maximumCount 最大可选择数量
     */
    @UniJSMethod(uiThread = true)
    public void setMaximumCount(int maximumCount) {
        // Zero or negative values fall back to Constants.MAX_SELECT_COUNT. The limit is checked
        // only when selecting, never when deselecting, and it is also passed to the preview
        // screen.
        if (maximumCount <= 0) {
            Log.w("GalleryComponent", "setMaximumCount: invalid count " + maximumCount + ", using default 99");
            this.maximumCount = Constants.MAX_SELECT_COUNT;
        } else {
            this.maximumCount = maximumCount;
            Log.d("GalleryComponent", "setMaximumCount: " + maximumCount);
        }
    }

    /**
     * 获取当前最大可选择数量
     * @return 最大可选择数量
     */
    @UniJSMethod(uiThread = true)
    public int getMaximumCount() {
        return maximumCount;
    }

    /**
     * 设置禁用的媒体项列表
     * @param mediaItems 媒体项列表
     */
    @UniJSMethod(uiThread = true)
    public void setDisabledMediaItems(JSONArray mediaItems) {
        // Replaces the whole disabled list, and entries without a usable id are dropped. A null or
        // empty array clears the list.
        try {
            Log.d("GalleryComponent", "setDisabledMediaItems called with: " + (mediaItems != null ? mediaItems.size() : 0) + " items");
            
            List<MediaItem> mediaItemList = new ArrayList<>();
            
            // 解析传入的媒体项列表
            if (mediaItems != null && mediaItems.size() > 0) {
                for (int i = 0; i < mediaItems.size(); i++) {
                    JSONObject itemObj = mediaItems.getJSONObject(i);
                    MediaItem item = parseMediaItemFromJson(itemObj);
                    if (item != null) {
                        mediaItemList.add(item);
                    }
                }
            }
            
            Log.d("GalleryComponent", "Total disabled media items: " + mediaItemList.size());
            
            // 更新存储的禁用媒体项列表
            disabledMediaItems.clear();
            // Kept in this field for onPreviewClick, which forwards it to the preview screen.
            disabledMediaItems.addAll(mediaItemList);
            
            // 将禁用列表设置到适配器
            if (adapter != null) {
                adapter.setDisabledItems(mediaItemList);
                Log.d("GalleryComponent", "Disabled items set to adapter");
            }
            
        } catch (Exception e) {
            Log.e("GalleryComponent", "Error in setDisabledMediaItems", e);
        }

    }

    /**
     * 设置默认选中的媒体项列表
     * @param mediaItems 媒体项列表
     */
    @UniJSMethod(uiThread = true)
    public void setDefaultSelectedMediaItems(JSONArray mediaItems) {
        // Clears the current selection first, so a null or empty array deselects everything and
        // fires no event.
        try {
            Log.d("GalleryComponent", "setDefaultSelectedMediaItems called with: " + (mediaItems != null ? mediaItems.size() : 0) + " items");
            
            // 清空之前的选中状态
            MediaRepository.getInstance().clearSelectedList();
            
            if (mediaItems == null || mediaItems.size() == 0) {
                Log.d("GalleryComponent", "No media items to set as default selected");
                return;
            }
            
            int selectedCount = 0;
            List<Map<String, Object>> selectedMediaList = new ArrayList<>();
            
            // 遍历传入的列表并逐项选中
            for (int i = 0; i < mediaItems.size(); i++) {
                JSONObject itemObj = mediaItems.getJSONObject(i);
                MediaItem item = parseMediaItemFromJson(itemObj);
                
                if (item != null) {
                    // 选中但不触发刷新
                    MediaRepository.getInstance().toggleSelectNoRefresh(item);
                    selectedCount++;
                    selectedMediaList.add(convertMediaItemToMap(item));
                }
            }
            
            Log.d("GalleryComponent", "Total default selected media items: " + selectedCount);
            
            // 所有选择完成后，fire一次事件
            if(!selectedMediaList.isEmpty()){
                // A single defaultSelect event carries all parsed items as maps under
                // defaultSelected, next to the usual type and selected fields.
                Map<String, Object> eventData = new HashMap<>();
                eventData.put("defaultSelected", selectedMediaList);
                fireSelectEvent("defaultSelect", null, eventData);
            }

        } catch (Exception e) {
            Log.e("GalleryComponent", "Error in setDefaultSelectedMediaItems", e);
        }
    }

    /**
     * 从JSONObject解析媒体项
     */
    private MediaItem parseMediaItemFromJson(JSONObject itemObj) {
        // Needs an id key with a usable value; otherwise it returns null.
        if (itemObj == null || !itemObj.containsKey("id")) {
            return null;
        }
        
        // 转换媒体ID（支持Long、Integer、String）
        Object idObj = itemObj.get("id");
        long mediaId = convertToLong(idObj);
        if (mediaId == -1) {
            Log.w("GalleryComponent", "Invalid media ID: " + idObj);
            return null;
        }
        
        // An explicit mediaType wins. Without one, a positive duration means video and anything
        // else means image, so {id: "12", duration: 4000} becomes a video and {id: 12} an image.
        int mediaType = itemObj.containsKey("mediaType") ? 
            itemObj.getIntValue("mediaType") : 
            (itemObj.containsKey("duration") && itemObj.getLongValue("duration") > 0 ? Constants.MEDIA_TYPE_VIDEO : Constants.MEDIA_TYPE_IMAGE);
        
        // 创建MediaItem对象
        String path = itemObj.containsKey("path") ? itemObj.getString("path") : "";
        // Missing fields default to 0 or to the empty string.
        long duration = itemObj.containsKey("duration") ? itemObj.getLongValue("duration") : 0L;
        String durationStr = itemObj.containsKey("durationStr") ? itemObj.getString("durationStr") : "";
        long dateTaken = itemObj.containsKey("dateTaken") ? itemObj.getLongValue("dateTaken") : 0L;
        long dateModified = itemObj.containsKey("dateModified") ? itemObj.getLongValue("dateModified") : 0L;
        long size = itemObj.containsKey("size") ? itemObj.getLongValue("size") : 0L;
        String sizeStr = itemObj.containsKey("sizeStr") ? itemObj.getString("sizeStr") : "";
        
        MediaItem item = new MediaItem(mediaId, path, mediaType, duration, durationStr, 
                                      dateTaken, dateModified, size);
        // sizeStr is overwritten only when the JSON gives a non-empty value, so a missing one
        // leaves whatever the constructor set.
        if (!sizeStr.isEmpty()) {
            item.sizeStr = sizeStr;
        }
        
        return item;
    }

    /**
     * 转换 MediaItem 为 Map
     */
    private Map<String, Object> convertMediaItemToMap(MediaItem item) {
        // Null strings become empty strings. dateTaken, dateModified and fileName are added only
        // when positive or non-empty, so the page must treat them as optional.
        Map<String, Object> map = new HashMap<>();
        // id 返回为Long类型
        map.put("id", item.id);
        map.put("path", item.path != null ? item.path : "");
        map.put("mediaType", item.mediaType);
        map.put("duration", item.duration);
        map.put("durationStr", item.durationStr != null ? item.durationStr : "");
        map.put("selectedOrder", item.selectedOrder);
        map.put("isSelected", item.isSelected);
        map.put("size", item.size);
        map.put("sizeStr", item.sizeStr != null ? item.sizeStr : "");
        // 可选字段
        if (item.dateTaken > 0) map.put("dateTaken", item.dateTaken);
        if (item.dateModified > 0) map.put("dateModified", item.dateModified);
        if (item.fileName != null && !item.fileName.isEmpty()) map.put("fileName", item.fileName);
        return map;
    }

    /**
     * 触发选择事件
     */
    private void fireSelectEvent(String action, MediaItem currentItem, Map<String, Object> extra) {
        // 获取所有选中数据
        List<MediaItem> selectedList = MediaRepository.getInstance().getSelectedList();
        
        // 构建事件数据
        Map<String, Object> eventData = new HashMap<>();
        // The event detail always has type and selected. selected holds the MediaItem objects
        // themselves, not the maps that getSelectedMedia returns.
        eventData.put("type", action);
        eventData.put("selected", selectedList);
        
        // 添加当前操作的数据
        if (currentItem != null) {
            // current is the path of the item acted on, not its id.
            eventData.put("current", currentItem.path);
        }
        
        // 合并额外数据
        if (extra != null) {
            // extra is merged last, so a key such as selected inside extra replaces the value
            // built above.
            eventData.putAll(extra);
        }
        
        // 触发事件
        Map<String, Object> event = new HashMap<>();
        event.put("detail", eventData);
        // Every selection notification uses this one event name; the page tells them apart by
        // detail.type, which is select, delete or defaultSelect.
        fireEvent("on-select", event);
        
        Log.d("GalleryComponent", "Fire select event: " + action + 
                ", selected count: " + selectedList.size() + 
                (currentItem != null ? ", current: " + currentItem.path : ""));
    }

    /**
     * 根据显示模式过滤相册分类
     * @param allCategories 所有分类的原始列表
     * @return 过滤后的分类列表
     */
    private List<AlbumCategory> filterCategoriesByDisplayMode(List<AlbumCategory> allCategories) {
        // Runs on the loader thread and reads displayMode there. Types 2 and 3 always pass. Mode 1
        // admits types 0, 1 and 4, mode 2 only type 4, and mode 3 only type 0. Any other type is
        // dropped in every mode, so type 5 never shows.
        List<AlbumCategory> filteredCategories = new ArrayList<>();
        
        for (AlbumCategory category : allCategories) {
            boolean shouldInclude = false;
            int type = category.getType();
            
            // 系统分类（类型2、3）始终显示，不受displayMode影响
            if (type == 2 || type == 3) {
                shouldInclude = true;
                Log.d("GalleryComponent", "系统分类始终显示: " + category.getName() + 
                      " (类型: " + type + ")");
            } else {
                // 自定义分类根据displayMode过滤
                switch (displayMode) {
                    case DISPLAY_MODE_ALL: // 1-全部
                        shouldInclude = (type == 1 || type == 0 || type == 4);
                        break;
                    
                    case DISPLAY_MODE_IMAGE_ONLY: // 2-仅图片
                        shouldInclude = (type == 4);
                        break;
                    
                    case DISPLAY_MODE_VIDEO_ONLY: // 3-仅视频
                        shouldInclude = (type == 0);
                        break;
                }
                
                if (shouldInclude) {
                    Log.d("GalleryComponent", "自定义分类通过过滤: " + category.getName() + 
                          " (类型: " + type + ", 模式: " + displayMode + ")");
                } else {
                    Log.d("GalleryComponent", "自定义分类被过滤: " + category.getName() + 
                          " (类型: " + type + ", 模式: " + displayMode + ")");
                }
            }
            
            if (shouldInclude) {
                filteredCategories.add(category);
            }
        }
        
        Log.d("GalleryComponent", "分类过滤完成: 原始 " + allCategories.size() + 
              " 个 -> 过滤后 " + filteredCategories.size() + " 个 (模式: " + displayMode + ")");
        
        return filteredCategories;
    }

    /**
     * Normalizes the value and returns if it equals the current mode, so setting the same prop
     * again causes no reload. Otherwise it recomputes the show flags and, once the host view
     * exists, reloads albums and media. For example, 7 while the mode is 3 normalizes to 3 and is
     * ignored.
     */
    private void updateDisplayMode(int displayMode, boolean triggerReload) {
        int normalizedMode = normalizeDisplayMode(displayMode);

        if (this.displayMode == normalizedMode) {
            Log.d("GalleryComponent", "updateDisplayMode: mode unchanged -> " + normalizedMode);
            return;
        }

        this.displayMode = normalizedMode;
        applyDisplayModeFlags();
        Log.d("GalleryComponent", "updateDisplayMode: switched to mode " + normalizedMode + " (fromProp=" + triggerReload + ")");

        if (isHostViewInitialized) {
            reloadForDisplayModeChange();
        }
    }

    /**
     * Keeps only 1, 2 and 3; any other value, such as 0 or 4, maps to video only.
     */
    private int normalizeDisplayMode(int displayMode) {
        switch (displayMode) {
            case DISPLAY_MODE_ALL:
            case DISPLAY_MODE_IMAGE_ONLY:
            case DISPLAY_MODE_VIDEO_ONLY:
                return displayMode;
            default:
                Log.w("GalleryComponent", "normalizeDisplayMode: invalid mode " + displayMode + ", fallback to video only");
                return DISPLAY_MODE_VIDEO_ONLY;
        }
    }

    /**
     * Must follow every change to displayMode. The default case shares the video-only branch, so
     * the flags always match some valid mode.
     */
    private void applyDisplayModeFlags() {
        switch (displayMode) {
            case DISPLAY_MODE_ALL:
                showImages = true;
                showVideos = true;
                break;
            case DISPLAY_MODE_IMAGE_ONLY:
                showImages = true;
                showVideos = false;
                break;
            case DISPLAY_MODE_VIDEO_ONLY:
            default:
                showImages = false;
                showVideos = true;
                break;
        }

        Log.d("GalleryComponent", "Display mode flags updated -> mode: " + displayMode +
                ", showImages: " + showImages + ", showVideos: " + showVideos);
    }

    /**
     * Resets the paging and loading flags and drops the cached pages of every old album, which
     * were loaded with the old show flags. It then empties the tabs, grid and fast scroller and
     * loads the album list again, which selects an album and loads its first page.
     */
    private void reloadForDisplayModeChange() {
        hasMore = true;
        isLoading = false;
        isDataLoaded = false;
        isInitialLoading = true;

        if (albumCategories != null && !albumCategories.isEmpty()) {
            List<AlbumCategory> previousCategories = new ArrayList<>(albumCategories);
            for (AlbumCategory category : previousCategories) {
                if (category != null) {
                    String tabKey = "category_" + category.getId();
                    MediaRepository.getInstance().clearTabData(tabKey);
                }
            }
        }

        // With currentCategory null, any page callback still in flight drops its result, because
        // both callbacks compare against the selected album.
        currentCategory = null;
        albumCategories.clear();

        if (categoryAdapter != null) {
            categoryAdapter.setSelectedPosition(-1);
            categoryAdapter.notifyDataSetChanged();
        }

        if (adapter != null) {
            adapter.setGroupedData(new ArrayList<>());
        }

        if (fastScrollView != null) {
            fastScrollView.setGroupedData(new ArrayList<>());
        }

        showLoading(true);
        loadAlbumCategories();
    }
    
    /**
     * 初始化相册分类横向滚动Tab
     * @param context 上下文
     * @param mainContainer 主容器
     */
    private void initAlbumCategoryBar(Context context, LinearLayout mainContainer) {
        // 创建横向滚动的RecyclerView
        categoryRecyclerView = new RecyclerView(context);
        categoryRecyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        categoryRecyclerView.setBackgroundColor(Color.parseColor("#1a1a1a"));
        categoryRecyclerView.setVisibility(View.VISIBLE);

        // 创建适配器
        categoryAdapter = new AlbumCategoryTabAdapter(context, albumCategories);
        // Tapping the tab that is already selected (the same object) does nothing. Otherwise the
        // tab is highlighted, centered and its media loaded, with currentCategory set first as
        // switchToCategory requires.
        categoryAdapter.setOnCategoryClickListener((category, position) -> {
            Log.d("GalleryComponent", "相册分类被点击: " + category.getName() + ", 位置: " + position);
            
            if (currentCategory != category) {
                currentCategory = category;
                categoryAdapter.setSelectedPosition(position);
                
                // 滚动tab到中央位置
                scrollToSelectedCategory(position);
                
                // 清空当前标签
                currentTab = "";
                
                // 切换到对应分类
                switchToCategory(category);
            }
        });
        
        categoryRecyclerView.setAdapter(categoryAdapter);
        
        // 设置tab高度为54dp
        int tabHeightPx = (int) (36 *1.5f * context.getResources().getDisplayMetrics().density + 0.5f);
        // The height is 36 × 1.5 = 54dp converted to pixels with rounding. At density 2.0 that is
        // 54 × 2 + 0.5 = 108.5, truncated to 108 px.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                tabHeightPx
        );
        mainContainer.addView(categoryRecyclerView, layoutParams);
        
        // The album load that follows starts while the grid, overlay and fast scroller are still
        // null. showLoading tolerates a null overlay, and the results are applied later through a
        // main-thread post.
        Log.d("GalleryComponent", "相册分类栏初始化完成，高度: " + tabHeightPx + "px");
        
        // 加载相册分类数据
        loadAlbumCategories();
    }
    
    /**
     * 滚动tab到选中位置，并尽量让该tab居中
     * @param position 选中tab的位置
     */
    private void scrollToSelectedCategory(int position) {
        // Negative positions and a missing tab list are ignored. The work is posted so that it
        // runs after pending layout.
        if (categoryRecyclerView == null || position < 0) {
            return;
        }
        
        categoryRecyclerView.post(() -> {
            // 获取LayoutManager
            LinearLayoutManager layoutManager = (LinearLayoutManager) categoryRecyclerView.getLayoutManager();
            if (layoutManager == null) {
                return;
            }
            
            // 尝试查找选中tab的View
            View selectedView = layoutManager.findViewByPosition(position);
            // When the tab is laid out, the list scrolls by the distance between the tab's center
            // and its own center. A tab spanning 300 to 500 px has center 400; in a 720 px list
            // the center is 360, so the list scrolls 40 px right.
            if (selectedView != null) {
                // tab已经在屏幕上，可以直接计算位置
                int viewCenterX = (selectedView.getLeft() + selectedView.getRight()) / 2;
                int recyclerViewCenterX = categoryRecyclerView.getWidth() / 2;
                int scrollX = viewCenterX - recyclerViewCenterX;
                
                // 平滑滚动
                categoryRecyclerView.smoothScrollBy(scrollX, 0);
                
                Log.d("GalleryComponent", "滚动tab到中央: position=" + position + 
                      ", tabCenter=" + viewCenterX + ", screenCenter=" + recyclerViewCenterX + 
                      ", scrollDistance=" + scrollX);
            } else {
                // tab不在屏幕上，先滚动到该位置，然后再居中
                categoryRecyclerView.scrollToPosition(position);
                
                // 延迟后再次调整位置，使其居中
                categoryRecyclerView.postDelayed(() -> {
                    // When the tab is not laid out, the list first jumps to it, and the method
                    // tries again 100 ms later to center it.
                    scrollToSelectedCategory(position);
                }, 100);
            }
        });
    }
    
    /**
     * 加载相册分类数据
     */
    private void loadAlbumCategories() {
        // Without storage read permission it only hides the overlay and returns. checkAndLoad asks
        // for the permission and calls back here once it is granted.
        if (!PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.d("GalleryComponent", "No permission to read external storage, cannot load album categories");
            showLoading(false);
            return;
        }

        showLoading(true);
        // Querying and filtering run on a new thread; every field and view change is posted to the
        // main looper.
        new Thread(() -> {
            try {
                List<AlbumCategory> categories = albumCategoryManager.getAllAlbumCategories(getContext());

                // 根据displayMode过滤分类（在后台线程完成过滤，避免阻塞UI）
                List<AlbumCategory> filteredCategories = filterCategoriesByDisplayMode(categories);

                // 在后台线程记录过滤前后的数量，供UI线程日志使用
                final int originalCount = categories.size();
                final int filteredCount = filteredCategories.size();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Refilled in place because the tab adapter holds this same list.
                    albumCategories.clear();
                    albumCategories.addAll(filteredCategories);
                    
                    if (categoryAdapter != null) {
                        categoryAdapter.notifyDataSetChanged();
                        Log.d("GalleryComponent", "相册分类数据已更新，共 " + albumCategories.size() + " 个分类 (模式: " + displayMode + ", 显示图片: " + showImages + ", 显示视频: " + showVideos + ")");
                        Log.d("GalleryComponent", "过滤前分类数: " + originalCount + ", 过滤后分类数: " + filteredCount);
                    }
                    
                    // The overlay is hidden before a tab is picked; switchToCategory shows it
                    // again at once for the media load.
                    showLoading(false);

                    // 设置默认选中的相册分类
                    if (!albumCategories.isEmpty()) {
                        // 尝试从SharedPreferences获取上次选择的分类ID
                        long lastSelectedId = getLastSelectedCategoryId();
                        int targetIndex = 0; // 默认选择第一个
                        
                        // Long.MIN_VALUE means nothing was saved. A saved id missing from the
                        // filtered list, such as an album hidden by the new display mode, falls
                        // back to the first tab.
                        if (lastSelectedId != Long.MIN_VALUE) {
                            // 查找上次选择的分类
                            for (int i = 0; i < albumCategories.size(); i++) {
                                if (albumCategories.get(i).getId() == lastSelectedId) {
                                    targetIndex = i;
                                    Log.d("GalleryComponent", "恢复上次选择的分类，位置: " + i + ", ID: " + lastSelectedId);
                                    break;
                                }
                            }
                        }
                        
                        // currentCategory is set before switchToCategory, so its cache clearing
                        // and the load callback's stale check both see the new album.
                        currentCategory = albumCategories.get(targetIndex);
                        categoryAdapter.setSelectedPosition(targetIndex);
                        scrollToSelectedCategory(targetIndex);
                        
                        // 加载选中分类的媒体数据
                        switchToCategory(currentCategory);
                        Log.d("GalleryComponent", "选中相册分类: " + currentCategory.getName() + " (ID: " + currentCategory.getId() + ")");
                    } else {
                        // The categories event below fires in both branches; when no album passed
                        // the filter it carries an empty list.
                        Log.d("GalleryComponent", "No album categories found");
                        // 设置空数据并显示空状态
                        if (adapter != null) {
                            adapter.setData(new ArrayList<>());
                        }
                        // isDataLoaded is set before updateEmptyState, and showLoading(false)
                        // above has already cleared isInitialLoading, so the empty view can
                        // appear.
                        isDataLoaded = true;
                        updateEmptyState(true);
                    }
                    
                    // 将相册分类数据传递给前端
                    fireAlbumCategoriesEvent();
                });
                
            } catch (Exception e) {
                // A failure in the query or filtering only shows a toast; the tab list and grid
                // keep their previous contents.
                Log.e("GalleryComponent", "Error loading album categories", e);
                new Handler(Looper.getMainLooper()).post(() -> {
                    showLoading(false);
                    Toast.makeText(getContext(), "加载相册分类失败，请检查权限设置", Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * 显示或隐藏加载状态
     * @param show 是否显示加载状态
     */
    private void showLoading(boolean show) {
        // Also sets isInitialLoading, which updateEmptyState checks, so call showLoading(false)
        // before updateEmptyState when a load ends. A null overlay is skipped, but the flag still
        // changes.
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        isInitialLoading = show;
    }

    /**
     * 更新空状态显示
     * @param isEmpty 是否为空
     */
    private void updateEmptyState(boolean isEmpty) {
        // Does nothing before both views exist. The empty view appears only when the result is
        // empty, isDataLoaded is true and no load is in progress; in every other case the grid is
        // shown.
        if (recyclerView != null && emptyStateContainer != null) {
            if (isEmpty && isDataLoaded && !isInitialLoading) {
                // 数据为空且已加载完成，显示空状态
                recyclerView.setVisibility(View.GONE);
                emptyStateContainer.setVisibility(View.VISIBLE);
                Log.d("GalleryComponent", "显示空状态视图（暂无素材）");
            } else {
                // 有数据或正在加载，隐藏空状态
                recyclerView.setVisibility(View.VISIBLE);
                emptyStateContainer.setVisibility(View.GONE);
                
                if (isDataLoaded && !isInitialLoading) {
                    Log.d("GalleryComponent", "隐藏空状态视图，显示媒体网格");
                } else {
                    Log.d("GalleryComponent", "加载中，隐藏空状态视图");
                }
            }
        }
    }

    /**
     * 将相册分类数据传递给前端
     */
    private void fireAlbumCategoriesEvent() {
        // 转换为Map列表
        List<Map<String, Object>> categoryList = new ArrayList<>();
        // Sends the filtered list to the page in the same map shape that getAlbumCategories
        // returns.
        for (AlbumCategory category : albumCategories) {
            Map<String, Object> categoryMap = new HashMap<>();
            categoryMap.put("id", category.getId());
            categoryMap.put("name", category.getName());
            categoryMap.put("coverPath", category.getCoverPath());
            categoryMap.put("mediaCount", category.getMediaCount());
            categoryMap.put("type", category.getType());
            categoryList.add(categoryMap);
        }
        
        // 构建事件数据
        Map<String, Object> eventData = new HashMap<>();
        eventData.put("categories", categoryList);
        
        // 触发事件
        Map<String, Object> event = new HashMap<>();
        event.put("detail", eventData);
        fireEvent("on-album-categories-loaded", event);
        
        Log.d("GalleryComponent", "相册分类数据已传递给前端，共 " + categoryList.size() + " 个分类");
    }

    /**
     * 切换到指定相册分类
     * @param category 相册分类
     */
    private void switchToCategory(AlbumCategory category) {
        // Null is ignored. Callers set currentCategory to the same album first, because the cache
        // clearing below uses currentCategory and the load callback drops results unless the album
        // still matches.
        if (category == null) {
            return;
        }
        
        // The id is saved before loading, so the next album list load restores this tab.
        Log.d("GalleryComponent", "切换到相册分类: " + category.getName() + ", 类型: " + category.getType());
        
        // 保存当前选择的分类ID
        saveLastSelectedCategoryId(category.getId());
        
        // 显示加载状态
        showLoading(true);
        
        // 重置分页状态和数据完成标志
        isLoading = false;
        // Clearing isLoading just before this lets the new first page start even while a page of
        // another album is pending; that page is later dropped by the stale check.
        hasMore = true;
        isDataLoaded = false; // 重置数据加载状态
        
        // 清空当前数据，避免显示错误的结果
        adapter.setData(new ArrayList<>());
        
        // 隐藏空状态显示，等待新数据加载完成后再判断
        if (recyclerView != null && emptyStateContainer != null) {
            // The empty view is hidden while the new album loads, so an earlier empty result does
            // not stay on screen.
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateContainer.setVisibility(View.GONE);
        }

        // 清空缓存，开启载入
        if (currentCategory != null) {
            // The album's cached pages are dropped, so loadNextPageByCategory computes offsets
            // from this fresh load only.
            String tabKey = "category_" + currentCategory.getId();
            // 更新MediaRepository
            MediaRepository.getInstance().clearTabData(tabKey);
        }
        
        // 更新快速滚动视图的预估总数
        if (fastScrollView != null) {
            // The scroller gets the album's full media count up front, before any page arrives.
            fastScrollView.setEstimatedTotalCount(category.getMediaCount());
        }
        
        // 直接根据新分类加载素材
        loadMediaByCategory(category);
    }

    /**
     * 根据相册分类加载媒体
     * @param category 相册分类
     */
    private void loadMediaByCategory(AlbumCategory category) {
        // Loads page one (offset 0, PAGE_SIZE items) with the current show flags. It returns at
        // once if a load is already running, which is why switchToCategory clears isLoading first.
        if (isLoading) {
            return;
        }
        
        Log.d("GalleryComponent", "开始根据相册分类加载媒体: " + category.getName() + " (显示图片: " + showImages + ")");
        isLoading = true;
        
        // 根据类型和图片显示选项加载媒体
        albumCategoryManager.loadMediaByCategory(getContext(), category, 0, PAGE_SIZE, showImages, showVideos, new MediaLoaderManager.ExtendedCallback() {
            @Override
            public void onMediaLoaded(List<MediaItem> items, int start, int count) {
                // All state changes below are posted through the grid, so they run on the UI
                // thread whatever thread delivers this callback.
                Log.d("GalleryComponent", "相册分类媒体加载完成: " + items.size() + " 项");
                
                // 确保在UI线程中执行
                recyclerView.post(() -> {
                    // A page of an album that is no longer selected arrives late and is dropped.
                    if (category != currentCategory) {
                        return;
                    }
                    // 更新缓存
                    String tabKey = "category_" + category.getId();
                    // The first page replaces the album's cache, and that cache is the base for
                    // the next page's offset.
                    MediaRepository.getInstance().setTabData(tabKey, items);

                    // 从缓存获取数据
                    List<DateGroupItem> groupedData = DateGroupHelper.groupByDate(MediaRepository.getInstance().getTabData(tabKey));

                    // 更新为分组数据
                    adapter.setGroupedData(groupedData);
                    
                    // 同步选中状态
                    adapter.syncSelectedState(MediaRepository.getInstance().getSelectedList());

                    // 同步已使用状态
                    adapter.syncUsedState(usedMediaIds, usedMarkText);
                    
                    // 更新快速滚动视图数据
                    if (fastScrollView != null) {
                        fastScrollView.setGroupedData(groupedData);
                        Log.d("GalleryComponent", "更新快速滚动视图分组数据: " + groupedData.size() + " 组");
                    }
                    
                    // Order matters here. The flags are set first, then showLoading(false) clears
                    // isInitialLoading, and only then can updateEmptyState decide; reversed, the
                    // empty view would stay hidden for an empty album.
                    isLoading = false;
                    isDataLoaded = true; // 标记数据加载完成
                    
                    // 隐藏加载状态，让updateEmptyState决定显示哪个视图
                    showLoading(false);
                    
                    // 根据数据是否为空决定显示空状态还是媒体网格
                    updateEmptyState(items.isEmpty());
                    
                    // 更新hasMore状态
                    if (items.size() < PAGE_SIZE) {
                        // A short first page ends paging. For example, 37 items when 50 were asked
                        // for means no more requests for this album.
                        hasMore = false;
                    }
                });
            }
        });
    }

    /**
     * Request code for the storage permission; onRequestPermissionsResult checks for it.
     */
    private static final int REQUEST_PERMISSION = 1001;
    /**
     * Request code for the preview screen; onActivityResult renumbers the selection when a result
     * with it returns.
     */
    private static final int REQUEST_PREVIEW = 1001;

    /**
     * Creates the grid with its span lookup, spacing decoration, gap painting, the item adapter
     * with its click handlers, and the scroll listener that drives paging. The adapter is assigned
     * after the lookup and decoration are built, and both check it for null until then.
     */
    private void initRecyclerView(Context context,LinearLayout mainContainer) {
        recyclerView = new RecyclerView(context);
        
        // 创建网格布局管理器，支持文件夹跨列显示
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, Constants.GRID_COLUMNS);
        // Items whose view type is 2 take a full row of three spans; every other item takes one.
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // 文件夹占满一行（3列），其他项占一列
                if (adapter != null && adapter.getItemViewType(position) == 2) {
                    return 3; // 文件夹占满一行
                }
                return 1; // 其他项占一列
            }
        });
        
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setBackgroundColor(Color.parseColor("#1a1a1a")); // 设置深灰色背景
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // A 2dp gap in pixels, rounded. At density 3.0, 2 × 3 + 0.5 = 6.5, which truncates
                // to 6 px.
                int spacing = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
                int position = parent.getChildAdapterPosition(view);
                
                // 检查是否是文件夹
                if (adapter != null && adapter.getItemViewType(position) == 2) {
                    // 文件夹不需要水平间距，让高度自适应
                    outRect.left = 0;
                    outRect.right = 0;

                    
                    // 获取布局管理器以计算列跨度
                    RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                    // Full-row items get no side gaps. Their row is counted as full rows of three
                    // ordinary items before them plus one row for each earlier full-row item, and
                    // only row 0 has no top gap.
                    if (layoutManager instanceof GridLayoutManager) {
                        // 计算文件夹前的普通项数量，确定行索引
                        int normalItemsBefore = 0;
                        for (int i = 0; i < position; i++) {
                            if (adapter.getItemViewType(i) != 2) {
                                normalItemsBefore++;
                            }
                        }
                        
                        // 计算文件夹前的文件夹数量
                        int folderItemsBefore = 0;
                        for (int i = 0; i < position; i++) {
                            if (adapter.getItemViewType(i) == 2) {
                                folderItemsBefore++;
                            }
                        }
                        
                        // 计算当前文件夹所在的行索引
                        int currentRowIndex = normalItemsBefore / 3 + folderItemsBefore;
                        
                        // 如果是第一行，顶部间距为0，否则为spacing
                        if (currentRowIndex == 0) {
                            outRect.top = 0;
                        } else {
                            outRect.top = spacing;
                        }
                        
                        // 文件夹之间的底部间距
                        outRect.bottom = spacing;
                    } else {
                        // 如果不是GridLayoutManager，按位置判断是否为第一项
                        if (position == 0) {
                            outRect.top = 0;
                        } else {
                            outRect.top = spacing;
                        }
                        outRect.bottom = spacing;
                    }
                    return;
                }
                
                // 获取布局管理器以确定列索引
                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                // Side gaps depend on the span index: column 0 gets only a right gap, column 1
                // gets both, and column 2 gets only a left gap. With a 6 px gap that is 0/6, 6/6
                // and 6/0 px.
                if (layoutManager instanceof GridLayoutManager) {
                    GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
                    int spanIndex = layoutParams.getSpanIndex();
                    
                    // 为不同列设置不同的间距
                    if (spanIndex == 0) {
                        // 第一列：右侧间距
                        outRect.left = 0;
                        outRect.right = spacing;
                    } else if (spanIndex == 1) {
                        // 第二列：左右间距
                        outRect.left = spacing;
                        outRect.right = spacing;
                    } else {
                        // 第三列：左侧间距
                        outRect.left = spacing;
                        outRect.right = 0;
                    }
                } else {
                    // 如果不是GridLayoutManager，按位置取列
                    int column = position % 3;
                    // Without a GridLayoutManager, the column is the position modulo 3.
                    if (column == 0) {
                        outRect.left = 0;
                        outRect.right = spacing;
                    } else if (column == 1) {
                        outRect.left = spacing;
                        outRect.right = spacing;
                    } else {
                        outRect.left = spacing;
                        outRect.right = 0;
                    }
                }
                

                
                // 计算当前项是第几行
                int currentRowIndex;
                // The row uses the same count as for full-row items. With a full-row item at
                // position 0 and ordinary items at 1 to 6, position 7 gives 6 / 3 + 1 = 3 and gets
                // a top gap. The loop walks every earlier position on each call.
                if (adapter != null) {
                    // 统计当前位置前的文件夹数量
                    int folderItemsBefore = 0;
                    int normalItemsBefore = 0;
                    for (int i = 0; i < position; i++) {
                        if (adapter.getItemViewType(i) == 2) {
                            folderItemsBefore++;
                        } else {
                            normalItemsBefore++;
                        }
                    }
                    // 普通项按每行3个计算行数，文件夹单独占一行
                    currentRowIndex = folderItemsBefore + (normalItemsBefore / 3);
                } else {
                    // 如果适配器为空，使用简单的计算方式
                    currentRowIndex = position / 3;
                }
                
                // 只在第一行（行索引为0）设置顶部间距为0，其他行都设置顶部间距
                if (currentRowIndex == 0) {
                    outRect.top = 0;
                } else {
                    outRect.top = spacing;
                }
                

                // Every item gets a bottom gap, including those in the last row.
                outRect.bottom = spacing;

            }

            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // The whole list is first filled with the background color, and then each gap left
                // by getItemOffsets is painted in that same color.
                super.onDraw(c, parent, state);
                
                // 为所有列绘制网格线
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#1a1a1a")); // 深灰色网格线
                paint.setStyle(Paint.Style.FILL);

                int spacing = (int) (2 * context.getResources().getDisplayMetrics().density + 0.5f);
                
                // 绘制背景网格线
                c.drawRect(0, 0, parent.getWidth(), parent.getHeight(), paint);
                
                // 遍历所有可见项，为文件夹添加特殊处理，为照片/视频添加网格线
                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                // Only runs for a grid layout and checks each visible child on every draw.
                if (layoutManager instanceof GridLayoutManager) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        int position = parent.getChildAdapterPosition(child);
                        
                        // 检查是否是文件夹
                        if (adapter != null && adapter.getItemViewType(position) == 2) {
                            // 非第一行的文件夹，在其上方绘制行间网格线
                            int folderItemsBefore = 0;
                            int normalItemsBefore = 0;
                            for (int j = 0; j < position; j++) {
                                if (adapter.getItemViewType(j) == 2) {
                                    folderItemsBefore++;
                                } else {
                                    normalItemsBefore++;
                                }
                            }
                            // Full-row items past row 0 have the strip above them painted.
                            if (normalItemsBefore / 3 + folderItemsBefore > 0) {
                                int leftValue = child.getLeft();
                                int topValue = child.getTop() - spacing;
                                int rightValue = child.getRight();
                                int bottomValue = child.getTop();
                                c.drawRect(leftValue, topValue, rightValue, bottomValue, paint);
                            }
                        } else {
                            // 照片/视频项的处理
                            GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) child.getLayoutParams();
                            int spanIndex = layoutParams.getSpanIndex();
                            int spanSize = layoutParams.getSpanSize();
                            
                            // 只在非最后一列绘制列间网格线
                            if (spanSize == 1 && spanIndex < 2) { // 只在第1、2列绘制列间线
                                int leftValue = child.getRight();
                                int topValue = child.getTop();
                                int rightValue = child.getRight() + spacing;
                                int bottomValue = child.getBottom();
                                c.drawRect(leftValue, topValue, rightValue, bottomValue, paint);
                            }
                            
                            // 在所有行之间绘制行间网格线
                            int rowIndex;
                            if (adapter != null) {
                                // 统计当前位置前的文件夹数量
                                int folderItemsBefore = 0;
                                int normalItemsBefore = 0;
                                for (int j = 0; j < position; j++) {
                                    if (adapter.getItemViewType(j) == 2) {
                                        folderItemsBefore++;
                                    } else {
                                        normalItemsBefore++;
                                    }
                                }
                                // 普通项按每行3个计算行数，文件夹单独占一行
                                rowIndex = folderItemsBefore + (normalItemsBefore / 3);
                            } else {
                                // 如果适配器为空，使用简单的计算方式
                                rowIndex = position / 3;
                            }
                            
                            // Items past row 0 paint the strip above them, using the same row
                            // count as getItemOffsets.
                            if (rowIndex > 0) {
                                int leftValue = child.getLeft();
                                int topValue = child.getTop() - spacing;
                                int rightValue = child.getRight();
                                int bottomValue = child.getTop();
                                c.drawRect(leftValue, topValue, rightValue, bottomValue, paint);
                            }
                        }
                    }
                }
            }
        });
       // The adapter starts empty; pages reach it through setGroupedData.
       adapter = new MediaGridAdapter(context, new ArrayList<>());
        adapter.setPreviewListener((item, pos) -> onPreviewClick(item, pos));
        adapter.setCameraClickListener(this::onCameraClick);
        // The checks run in this order: minimum video length, maximum video length, then the count
        // limit. A failed check shows a toast and leaves the selection unchanged.
        adapter.setSelectListener((item, pos) -> {
            try {
                // 检查视频时长限制 - 最少时长
                if (item.mediaType == Constants.MEDIA_TYPE_VIDEO) { // 视频类型
                    // A video shorter than the minimum is refused, and a zero minimum turns the
                    // check off. The toast shows whole seconds by integer division, so a 3500 ms
                    // minimum reads 3 and a 3200 ms video is refused.
                    if (minVideoDuration > 0 && item.duration < minVideoDuration) {
                        int secondsRequired = (int) (minVideoDuration / 1000);
                        Toast.makeText(getContext(), "请选择大于" + secondsRequired + "秒的视频", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // 检查视频时长限制 - 最大时长
                if (item.mediaType == Constants.MEDIA_TYPE_VIDEO && maxVideoDuration > 0) { // 视频类型
                    // Videos at or above the maximum are refused, so a video exactly
                    // maxVideoDuration long is rejected too. A zero or negative maximum turns the
                    // check off.
                    if (item.duration >= maxVideoDuration) {
                        Toast.makeText(getContext(), "请选择10分钟以下的视频", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // The count limit applies only to unselected items, so deselecting always passes
                // even at the limit. With maximumCount 9 and 9 items selected, a tap on a tenth
                // item is refused.
                if(!item.isSelected){
                    // 检查最大可选择数量限制
                    if(MediaRepository.getInstance().getSelectedList().size() >= maximumCount){
                        Toast.makeText(getContext(), getContext().getString(R.string.gallery_select_max, maximumCount), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // 切换选中状态
                boolean toggled = MediaRepository.getInstance().toggleSelect(item);
                // If the repository refuses the toggle, the same limit toast is shown.
                if(!toggled){
                    Toast.makeText(getContext(), getContext().getString(R.string.gallery_select_max, maximumCount), Toast.LENGTH_SHORT).show();
                    return;
                }

                Log.d("GalleryComponent", "Media item selected: " + item.path + ", total selected: "+item.toString());
            } catch (Exception e) {
                // Any exception is caught, so a bad item cannot crash the grid; the user sees a
                // retry toast instead.
                Log.e("GalleryComponent", "Error in select listener", e);
                Toast.makeText(getContext(), "选择操作失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });

        recyclerView.setAdapter(adapter);
        
        // 添加滚动监听器实现预加载
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // Relies on the grid using the GridLayoutManager set above.
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = adapter.getItemCount();
                
                // 当滚动到倒数第6项时开始预加载
                int preloadThreshold = totalItemCount - 6;
                
                // Paging starts once the last visible position is within six of the end. With 50
                // items that happens when position 44 is visible, and isLoading and hasMore stop
                // repeated scroll events from requesting the same page twice.
                if (!isLoading && hasMore && lastVisibleItemPosition >= preloadThreshold) {
                    loadNextPage();
                }
            }
        });
        
        // Weight 1 lets the grid fill the height left below the tab bar.
        mainContainer.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
    }

    /**
     * A centered icon and label, hidden until updateEmptyState shows them. Sizes are dp converted
     * with rounding: 32dp padding, a 120dp icon and a 24dp gap below it.
     */
    private void initEmptyStateView(Context context, FrameLayout rootContainer) {
        // 创建空状态容器
        emptyStateContainer = new LinearLayout(context);
        emptyStateContainer.setOrientation(LinearLayout.VERTICAL);
        emptyStateContainer.setGravity(Gravity.CENTER);
        emptyStateContainer.setVisibility(View.GONE); // 默认隐藏
        
        // 设置内边距
        int padding = (int) (32 * context.getResources().getDisplayMetrics().density + 0.5f);
        emptyStateContainer.setPadding(padding, padding, padding, padding);
        
        // 创建空状态图标
        ImageView iconView = new ImageView(context);
        int iconSize = (int) (120 * context.getResources().getDisplayMetrics().density + 0.5f);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        int marginBottom = (int) (24 * context.getResources().getDisplayMetrics().density + 0.5f);
        iconParams.bottomMargin = marginBottom;
        iconView.setLayoutParams(iconParams);
        iconView.setAlpha(0.8f);
        iconView.setImageResource(R.drawable.ic_empty_material);
        
        // 创建文字提示
        TextView textView = new TextView(context);
        textView.setText("暂无素材");
        textView.setTextColor(Color.parseColor("#CCCCCC"));
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.getPaint().setFakeBoldText(true);

        emptyStateContainer.addView(iconView);
        emptyStateContainer.addView(textView);
        
        // 添加到根容器
        FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        containerParams.gravity = Gravity.CENTER;
        rootContainer.addView(emptyStateContainer, containerParams);
    }

    /**
     * 初始化加载覆盖层
     */
    private void initLoadingOverlay(Context context, FrameLayout rootContainer) {
        // 创建加载覆盖层
        loadingOverlay = new FrameLayout(context);
        // An alpha of 128 out of 255 dims the content beneath to about half.
        loadingOverlay.setBackgroundColor(Color.argb(128, 0, 0, 0)); // 半透明黑色背景
        loadingOverlay.setVisibility(View.GONE); // 默认隐藏
        // Clickable, so touches during loading are consumed by the overlay instead of reaching the
        // grid or tabs beneath.
        loadingOverlay.setClickable(true); // 拦截点击事件
        
        // 创建加载内容容器
        LinearLayout loadingContent = new LinearLayout(context);
        loadingContent.setOrientation(LinearLayout.VERTICAL);
        loadingContent.setGravity(Gravity.CENTER);
        
        // 创建进度条
        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        
        // 创建加载文字
        TextView loadingText = new TextView(context);
        loadingText.setText("加载中...");
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(16);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setPadding(0, 16, 0, 0);
        
        // 添加到加载内容容器
        loadingContent.addView(progressBar, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        loadingContent.addView(loadingText, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        
        // 添加到加载覆盖层
        FrameLayout.LayoutParams loadingContentParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        loadingContentParams.gravity = Gravity.CENTER;
        loadingOverlay.addView(loadingContent, loadingContentParams);
        
        // 添加到根容器
        FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        // Added after the main column and the empty view, so it draws above both.
        rootContainer.addView(loadingOverlay, loadingParams);
    }

    /**
     * 初始化快速滚动视图
     */
    private void initFastScrollView(Context context, FrameLayout rootContainer) {
        // Must run after initRecyclerView, because it attaches to the grid. It is a 70dp strip on
        // the right at full height, disabled until setFastScrollEnabled(true).
        fastScrollView = new FastScrollView(context);
        
        // 设置快速滚动视图的布局参数
        FrameLayout.LayoutParams fastScrollParams = new FrameLayout.LayoutParams(
            (int) (70 * context.getResources().getDisplayMetrics().density),
            ViewGroup.LayoutParams.MATCH_PARENT
        );
        fastScrollParams.gravity = Gravity.RIGHT | Gravity.TOP;
        rootContainer.addView(fastScrollView, fastScrollParams);
        
        // 绑定到RecyclerView
        fastScrollView.attachToRecyclerView(recyclerView, rootContainer);
        
        // 设置滚动监听
        fastScrollView.setOnScrollListener(position -> {
            if (recyclerView != null && recyclerView.getLayoutManager() != null) {
                GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                // Jumps without animation, so the chosen position sits at the top of the grid.
                layoutManager.scrollToPositionWithOffset(position, 0);
                Log.d("GalleryComponent", "月份分段滚动到位置: " + position);
            }
        });
        
        // 默认禁用快速滚动功能
        fastScrollView.setEnabled(false);
        
        Log.d("GalleryComponent", "快速滚动控件初始化完成（已禁用）");
    }

    /**
     * Loads albums at once when storage read permission is held. Otherwise it asks for permission
     * only if the context is an Activity and loads once it is granted. A denial only shows a
     * toast, and a non-Activity context without permission loads nothing.
     */
    private void checkAndLoad() {
        Log.d("GalleryComponent", "Checking permissions and loading data");
        if (PermissionUtils.hasPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.d("GalleryComponent", "Permission granted, starting to load album categories");
            loadAlbumCategories();
        } else {
            Log.d("GalleryComponent", "Permission denied, requesting permission");
            Context context = getContext();
            if (context instanceof Activity) {
                PermissionUtils.requestPermission((Activity) context, 
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 
                    REQUEST_PERMISSION, 
                    new PermissionUtils.PermissionCallback() {
                        @Override
                        public void onGranted() {
                            Log.d("GalleryComponent", "Permission granted in callback, starting to load album categories");
                            loadAlbumCategories();
                        }
                        @Override
                        public void onDenied() {
                            Log.d("GalleryComponent", "Permission denied in callback");
                            Toast.makeText(getContext(), getContext().getString(R.string.gallery_permission_denied), Toast.LENGTH_SHORT).show();
                        }
                    });
            }
        }
    }

    /**
     * Needs a selected album to refetch; without one it only empties the grid.
     */
    private void resetAndLoad() {
        Log.d("GalleryComponent", "Resetting and loading data");

        // 重置按相册分类加载
        if (currentCategory == null) {
            Log.w("GalleryComponent", "No category selected, cannot reset and load");
            adapter.setData(new ArrayList<>());
            return;
        }

        // 使用 switchToCategory 方法，它会处理 MediaRepository 数据清理
        switchToCategory(currentCategory);
    }

    /**
     * The album check stops a scroll during a display mode reload from paging without an album.
     */
    private void loadNextPage() {
        if (isLoading || !hasMore) {
            return;
        }
        
        if (currentCategory == null) {
            Log.w("GalleryComponent", "No category selected, cannot load more");
            return;
        }
        
        loadNextPageByCategory();
    }

   
    /**
     * 按相册分类加载下一页
     */
    private void loadNextPageByCategory() {
        // Checks the guards again because it sets isLoading itself.
        if (isLoading || !hasMore || currentCategory == null) {
            return;
        }
        isLoading = true;

        // The id and cache key are captured now, so the callback can tell whether the album
        // changed while the page was loading.
        long categoryId = currentCategory.getId();
        String tabKey = "category_" + categoryId;
        // 从缓存获取当前数据长度作为偏移量
        List<MediaItem> currentItems = MediaRepository.getInstance().getTabData(tabKey);
        // The offset for the next page follows from the items already cached for this category.
        // The cache must therefore hold exactly the pages loaded so far, or pages will be skipped
        // or repeated. For example, after two full pages of photos the offset is 100.
        int offset = currentItems != null ? AlbumCategoryManager.nextOffset(currentItems) : 0;


        // 使用 ExtendedCallback
        albumCategoryManager.loadMediaByCategory(getContext(), currentCategory, offset, PAGE_SIZE,showImages,showVideos, new MediaLoaderManager.ExtendedCallback() {
            @Override
            public void onMediaLoaded(List<MediaItem> items, int start, int count) {
                
                // State changes are posted through the grid so they run on the UI thread.
                recyclerView.post(() -> {
                    // A page of an album that is no longer selected arrives late and is dropped.
                    if (currentCategory == null || currentCategory.getId() != categoryId) {
                        // Returning here leaves isLoading alone, because the flag now belongs to
                        // the newer album's load started by switchToCategory, or was already reset
                        // by a display mode reload.
                        return;
                    }
                    // 获取当前数据并添加新数据
                    List<MediaItem> currentItems = MediaRepository.getInstance().getTabData(tabKey);
                    // If the cache was cleared in the meantime, this page starts a new list.
                    if (currentItems == null) {
                        currentItems = new ArrayList<>();
                    }
                    
                    Log.d("GalleryComponent", "loadNextPage -> categoryId: " + categoryId + ", append size: " + items.size());

                    // 添加新数据
                    currentItems.addAll(items);
                    
                    // 更新 MediaRepository
                    MediaRepository.getInstance().setTabData(tabKey, currentItems);
                    
                    // 从缓存获取数据
                    List<MediaItem> mergedItems = MediaRepository.getInstance().getTabData(tabKey);

                    // 更新为分组数据
                    List<DateGroupItem> groupedData = DateGroupHelper.groupByDate(mergedItems);
                    // The whole merged list is regrouped and handed to the adapter, and then the
                    // selection and used marks are applied again to the merged data.
                    adapter.setGroupedData(groupedData);

                    // 同步选中状态
                    adapter.syncSelectedState(MediaRepository.getInstance().getSelectedList());

                    // 同步已使用状态
                    adapter.syncUsedState(usedMediaIds, usedMarkText);

                    // 更新快速滚动视图数据
                    if (fastScrollView != null) {
                        fastScrollView.setGroupedData(groupedData);
                    }

                    // 检查空状态
                    updateEmptyState(mergedItems.isEmpty());

                    // 更新hasMore状态
                    if (items.size() < PAGE_SIZE) {
                        // A short page ends paging for this album, for example a page of 12 when
                        // 50 were asked for.
                        hasMore = false;
                    }
                    
                    isLoading = false;
                });
            }
        });
    }

    private void onCameraClick() {
        // Only shows a toast with the gallery_btn_crop string.
        Toast.makeText(getContext(), getContext().getString(R.string.gallery_btn_crop), Toast.LENGTH_SHORT).show();
    }

    /**
     * Opens MultiPreviewActivity over every item loaded so far for the current album.
     */
    private void onPreviewClick(MediaItem item, int position) {
        // 获取可预览的媒体列表
        List<MediaItem> mediaList = adapter.getAllItems();
        int searchPosition = 0;
        // The start index comes from matching both id and media type in the adapter's flat list;
        // with no match the preview starts at index 0.
        for(int i=0;i<mediaList.size();i++){
            MediaItem listItem = mediaList.get(i);
            if(listItem.id == item.id && listItem.mediaType == item.mediaType){
                searchPosition = i;
                break;
            }
        }

        // 使用在完整列表中的位置作为预览起始位置
        int previewPosition = searchPosition;
        // Nothing is opened when no items are loaded.
        if (mediaList.isEmpty()) {
            return;
        }
        // 确保position在有效范围内
        if (previewPosition < 0 || previewPosition >= mediaList.size()) {
            previewPosition = 0;
        }

        Intent intent = new Intent(getContext(), MultiPreviewActivity.class);
        // The list is copied into a new ArrayList for the intent extra.
        intent.putParcelableArrayListExtra("media_list", new ArrayList<>(mediaList));
        intent.putExtra("index", previewPosition);
        
        // 传递配置参数
        intent.putExtra("MIN_VIDEO_DURATION", minVideoDuration);
        // The minimum video length and the count limit travel with the intent under these keys.
        intent.putExtra("MAXIMUM_COUNT", maximumCount);
        
        // 传递禁用列表到预览组件
        if (disabledMediaItems != null && !disabledMediaItems.isEmpty()) {
            intent.putParcelableArrayListExtra("DISABLED_ITEMS", new ArrayList<>(disabledMediaItems));
            // The cast that follows needs the component's context to be an Activity; the result
            // comes back through onActivityResult.
            Log.d("GalleryComponent", "传递禁用列表到预览页，共 " + disabledMediaItems.size() + " 项");
        }
        
        // 打开预览页
        ((Activity) getContext()).startActivityForResult(intent, REQUEST_PREVIEW);
    }
    
    /**
     * 保存上次选择的相册分类ID到SharedPreferences
     * @param categoryId 相册分类ID
     */
    private void saveLastSelectedCategoryId(long categoryId) {
        // apply() writes in the background. Failures are only logged, and the tab is then simply
        // not restored next time.
        try {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong(PREFS_KEY_LAST_CATEGORY_ID, categoryId);
            editor.apply();
            Log.d("GalleryComponent", "保存上次选择的分类ID: " + categoryId);
        } catch (Exception e) {
            Log.e("GalleryComponent", "保存分类ID失败", e);
        }
    }
    
    /**
     * 从SharedPreferences获取上次选择的相册分类ID
     * @return 相册分类ID，如果不存在则返回Long.MIN_VALUE
     */
    private long getLastSelectedCategoryId() {
        try {
            SharedPreferences sharedPreferences = getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Long.MIN_VALUE stands for nothing saved and is also returned on a read failure;
            // loadAlbumCategories then selects the first tab.
            long categoryId = sharedPreferences.getLong(PREFS_KEY_LAST_CATEGORY_ID, Long.MIN_VALUE);
            Log.d("GalleryComponent", "读取上次选择的分类ID: " + categoryId);
            return categoryId;
        } catch (Exception e) {
            Log.e("GalleryComponent", "读取分类ID失败", e);
            return Long.MIN_VALUE;
        }
    }
    
    // SharedPreferences相关常量
    private static final String PREFS_NAME = "gallery_preferences";
    /**
     * Key under which switchToCategory stores the id of the selected album.
     */
    private static final String PREFS_KEY_LAST_CATEGORY_ID = "last_category_id";

}
