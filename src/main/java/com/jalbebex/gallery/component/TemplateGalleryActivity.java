/*
 * Shows device media in a grid, filtered by an album category and by a tab (all, video, photo,
 * live), lets the user pick one or several items, and sends the picks back through an activity
 * result and JalbebexGalleryModule. onCreate reads the Intent options first, then builds the
 * SelectionManager from them, then the views, listeners and preselected items, and starts loading
 * only once storage permission is held. Pages of pageSize items come from AlbumCategoryManager
 * when a category is chosen, or from MediaLoaderManager when none is. Results land on the UI
 * thread in the single mediaList, while paging state is kept per tab and category in
 * paginationMap. The SelectionManager holds the picks across tabs, categories and the preview
 * screen, and its changes are copied onto the visible items as isSelected and a global order
 * number. In single mode a tap returns at once, except that a video longer than maxVideoDuration
 * goes to the crop screen first.
 */
package com.jalbebex.gallery.component;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbebex.gallery.JalbebexGalleryModule;
import com.jalbebex.gallery.R;
import com.jalbebex.gallery.adapter.CategoryAdapter;
import com.jalbebex.gallery.adapter.TemplateMediaAdapter;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.manager.AlbumCategoryManager;
import com.jalbebex.gallery.manager.MediaLoaderManager;
import com.jalbebex.gallery.manager.SelectionManager;
import com.jalbebex.gallery.model.AlbumCategory;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.util.PermissionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 模板选择器相册页面
 * 支持单选/多选、视频裁剪、数量控制
 * 包含Tab切换、分类选择、用户选择行为
 */
public class TemplateGalleryActivity extends AppCompatActivity {

    private static final String TAG = "TemplateGalleryActivity";
    /**
     * Preferences file for the remembered category; the id and the name are stored together, so a
     * restore needs both to match a loaded category.
     */
    private static final String PREFS_NAME = "template_gallery_prefs";
    private static final String KEY_DEFAULT_CATEGORY_ID = "default_category_id";
    private static final String KEY_DEFAULT_CATEGORY_NAME = "default_category_name";

    // 视图组件
    private ImageButton btnBack;
    private ImageButton btnCamera;
    private TextView btnConfirm; // 确认按钮（多选模式）

    // Tab组件
    private TextView tabAll, tabVideo, tabPhoto, tabLive;
    private View indicatorAll, indicatorVideo, indicatorPhoto, indicatorLive;

    // 分类组件
    private LinearLayout categoryContainer;
    private TextView tvCategoryTitle;
    private ImageView ivCategoryArrow;
    private RecyclerView categoryList;

    // 网格视图和空状态
    private RecyclerView recyclerView;
    private LinearLayout emptyStateContainer;
    private ImageView emptyStateIcon;
    private TextView emptyStateText;

    // 适配器
    private TemplateMediaAdapter adapter;
    private CategoryAdapter categoryAdapter;

    // 数据管理
    private SelectionManager selectionManager;
    private MediaLoaderManager mediaLoaderManager;
    private AlbumCategoryManager albumCategoryManager;

    /**
     * The one list behind the grid for every tab and category; a tab or category switch empties
     * it, so nothing is cached per tab.
     */
    private List<MediaItem> mediaList = new ArrayList<>();
    /**
     * Also the first half of the paging key from getCurrentPageKey; handleIntentParameters may
     * replace it, but only with one of the four values isValidTab accepts.
     */
    private String currentTab = "all"; // 当前选中的Tab
    private List<AlbumCategory> categoryListData = new ArrayList<>();
    /**
     * Stays null until initDefaultCategories finds a category; while null, loads go through
     * MediaLoaderManager and the paging key ends in -1.
     */
    private AlbumCategory currentCategory; // 当前选中的分类
    /**
     * Tracks whether the category drop-down is open, so that toggleCategoryList and onBackPressed
     * can flip or collapse it.
     */
    private boolean isCategoryListVisible = false;

    // 无限滚动相关变量 - 按分类+tab组合记录页码
    private Map<String, PaginationInfo> paginationMap = new HashMap<>(); // 存储每个分类+tab组合的分页信息

    // 分页信息类
    private static class PaginationInfo {
        /**
         * Paging state for one tab and category key, created lazily by getCurrentPaginationInfo;
         * isLoading blocks duplicate requests and hasMoreData stops the scroll listener once a
         * short page arrives.
         */
        int currentPage = 0;
        boolean isLoading = false;
        boolean hasMoreData = true;

        PaginationInfo() {
        }

        void reset() {
            currentPage = 0;
            isLoading = false;
            hasMoreData = true;
        }
    }

    /**
     * Besides the request size, this is the threshold in updatePaginationState: a page shorter
     * than this ends paging for that key.
     */
    private int pageSize = 50; // 每页加载数量
    /**
     * These two flags are activity-wide, unlike the per-key isLoading; updateEmptyState shows the
     * empty view only when the first is true and the second false.
     */
    private boolean isDataLoaded = false; // 数据是否已加载完成
    private boolean isLoadingData = false; // 是否正在加载数据

    // 配置参数
    private long minVideoDuration = 0; // 最小视频时长
    /**
     * Both limits are in milliseconds; zero means no limit, because handleIntentParameters copies
     * only values above zero.
     */
    private long maxVideoDuration = 0; // 最大视频时长

    /**
     * 获取当前分类的分页信息
     */
    private PaginationInfo getCurrentPaginationInfo() {
        // Looks up state by tab and category, for example "photo_12", and creates and stores a
        // fresh first-page entry on the first request for a key, so callers never get null.
        String key = getCurrentPageKey();
        PaginationInfo info = paginationMap.get(key);
        if (info == null) {
            info = new PaginationInfo();
            paginationMap.put(key, info);
        }
        return info;
    }

    /**
     * Defaults give single selection of one item; handleIntentParameters sets both from the
     * maximumCount extra.
     */
    private int maximumCount = 1; // 最大选择数量
    private boolean allowMultipleSelection = false; // 是否允许多选

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any step below, because initViews looks up every view in
        // it with findViewById.
        setContentView(R.layout.activity_template_gallery);

        try {
            Log.d(TAG, "开始初始化TemplateGalleryActivity");

            // 按逻辑分组初始化
            initializeParameters();
            // Order matters: the SelectionManager built here takes maximumCount and the mode from
            // handleIntentParameters, and the listeners set up later need the views and adapter
            // that initializeUserInterface creates.
            initializeDataStructures();
            initializeUserInterface();
            initializeInteractions();
            // Runs last, because its callbacks write into the adapter and the views set up above.
            startDataLoading();

            Log.d(TAG, "TemplateGalleryActivity初始化完成");

        } catch (Exception e) {
            // Any exception in the steps above ends the screen with a toast instead of leaving a
            // half-built page.
            Log.e(TAG, "初始化过程中发生错误", e);
            Toast.makeText(this, "初始化失败，请重试", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 初始化参数（按逻辑分组）
     */
    private void initializeParameters() {
        Log.d(TAG, "开始解析Intent参数");
        // Fills currentTab, the duration limits, maximumCount and the selection mode before
        // anything is built from them.
        handleIntentParameters();
        Log.d(TAG, "参数解析完成: maximumCount=" + maximumCount + ", allowMultipleSelection=" + allowMultipleSelection);
    }

    /**
     * 初始化数据结构（按逻辑分组）
     */
    private void initializeDataStructures() {
        // 初始化选择管理器（不允许同一项多选）
        selectionManager = new SelectionManager(maximumCount, allowMultipleSelection, false);
        Log.d(TAG, "SelectionManager创建: maximumCount=" + maximumCount + ", allowMultipleSelection=" + allowMultipleSelection + ", allowMultipleSelectionOfSameItem=false");

        // 初始化媒体加载管理器和分类管理器
        mediaLoaderManager = MediaLoaderManager.getInstance();
        // The loader is reached through getInstance, while a new category manager is made for each
        // activity.
        albumCategoryManager = new AlbumCategoryManager();
    }

    /**
     * 初始化用户界面（按逻辑分组）
     */
    private void initializeUserInterface() {
        // Creates the views and the adapter; the selection listener, the button state and the
        // scroll listener below all use them.
        initViews();

        // 设置选择管理器监听器
        setupSelectionManagerListener();

        // 初始化按钮状态和UI状态
        setupUIStates();

        // 初始化无限滚动
        initInfiniteScroll();
    }

    /**
     * 初始化交互（按逻辑分组）
     */
    private void initializeInteractions() {
        setupListeners();
        // Depends on the adapter created in initViews, which is why it runs after the user
        // interface is set up.
        finishAdapterSetup();
    }

    /**
     * 启动数据加载
     */
    private void startDataLoading() {
        // 请求权限并加载数据
        if (PermissionUtils.hasStoragePermission(this)) {
            // Without permission the request is made and the load resumes in
            // onRequestPermissionsResult once it is granted.
            initCategoryList();
        } else {
            PermissionUtils.requestStoragePermission(this);
        }
    }

    /**
     * 设置选择管理器监听器
     */
    private void setupSelectionManagerListener() {
        // Every selection change, whether from a tap here or from the preview screen sharing this
        // manager, redraws the counter and the order badges.
        selectionManager.setOnSelectionChangeListener(new SelectionManager.OnSelectionChangeListener() {
            @Override
            public void onSelectionChanged(List<MediaItem> selectedItems) {
                Log.d(TAG, "SelectionManager选择状态变化，选中项数: " + selectedItems.size());

                // 通知确认按钮更新状态（多选模式）
                if (allowMultipleSelection) {
                    // In single mode the confirm button stays hidden, so there is no counter to
                    // refresh.
                    updateConfirmButtonText();
                }

                // 刷新UI显示所有选中状态
                if (adapter != null) {
                    // The adapter is null only before initViews runs.
                    syncSelectionOrderToUI();
                    Log.d(TAG, "选择状态变化，已同步到UI");
                } else {
                    Log.w(TAG, "Adapter为空，无法刷新UI");
                }
            }

            @Override
            public void onSelectionLimitReached() {
                // The manager calls this when a pick would go past maximumCount; the toast names
                // that limit, for example 9.
                String message = String.format("最多只能选择%d个媒体项", maximumCount);
                Toast.makeText(TemplateGalleryActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 设置UI状态
     */
    private void setupUIStates() {
        // Shows or hides the confirm button for the mode and highlights the start tab, which may
        // have come from the defaultTab extra.
        updateConfirmButtonState();
        updateTabUI(); // 确保Tab UI初始状态正确
    }

    /**
     * 处理Intent参数
     */
    private void handleIntentParameters() {
        Intent intent = getIntent();
        // With no Intent every field keeps its declared default.
        if (intent != null) {
            // 处理默认Tab参数
            String defaultTab = intent.getStringExtra("defaultTab");
            // An unknown tab name is ignored and "all" stays selected.
            if (defaultTab != null && isValidTab(defaultTab)) {
                currentTab = defaultTab;
                Log.d(TAG, "设置默认Tab: " + defaultTab);
            }

            // 处理多选模式参数
            boolean allowMultipleSelectionParam = intent.getBooleanExtra("allowMultipleSelection", allowMultipleSelection);
            // This value is not final: the maximumCount step below always sets
            // allowMultipleSelection again, so allowMultipleSelection=true with no maximumCount
            // extra (default 1) still ends in single mode.
            if (allowMultipleSelectionParam != allowMultipleSelection) {
                allowMultipleSelection = allowMultipleSelectionParam;
                Log.d(TAG, "动态设置多选模式: " + allowMultipleSelectionParam);
            }

            // 处理同一项多选模式参数
            boolean allowMultipleSelectionOfSameItem = intent.getBooleanExtra("allowMultipleSelectionOfSameItem", false);
            if (allowMultipleSelectionOfSameItem) {
                Log.d(TAG, "动态设置同一项多选: " + allowMultipleSelectionOfSameItem);
            }

            // 处理视频时长过滤参数
            long minDuration = intent.getLongExtra("minVideoDuration", 0L);
            // Zero or negative values leave the limit at zero, which means no minimum.
            if (minDuration > 0) {
                minVideoDuration = minDuration;
                Log.d(TAG, "设置最小视频长度过滤: " + minVideoDuration + "ms");
            }

            long maxDuration = intent.getLongExtra("maxVideoDuration", 0L);
            if (maxDuration > 0) {
                maxVideoDuration = maxDuration;
                Log.d(TAG, "设置最大视频长度过滤: " + maxVideoDuration + "ms");
            }

            // 处理maximumCount参数（有效范围 1..99）
            int maxCount = intent.getIntExtra("maximumCount", 1);
            Log.d(TAG, "接收到的maximumCount参数: " + maxCount);
            // The selection mode follows from the count: 5 gives multi-select with a limit of 5, 1
            // gives single mode, and 0 or an over-limit count falls back to 1 and single mode.
            if (maxCount > 0 && maxCount <= Constants.MAX_SELECT_COUNT) {
                maximumCount = maxCount;
                allowMultipleSelection = maxCount > 1;
                Log.d(TAG, "设置最大选择数量: " + maximumCount + ", 多选模式: " + allowMultipleSelection);
                Log.d(TAG, "Constants.MAX_SELECT_COUNT: 99");
            } else {
                Log.w(TAG, "maximumCount参数无效: " + maxCount + ", 最大允许: 99, 使用默认值: 1");
                maximumCount = 1;
                allowMultipleSelection = false;
            }
        }
    }

    /**
     * 验证Tab是否有效
     */
    private boolean isValidTab(String tab) {
        // Accepts exactly the four tab names that switchTab, getSelectedTab and filterMediaByTab
        // handle.
        return "all".equals(tab) ||
                "video".equals(tab) ||
                "photo".equals(tab) ||
                "live".equals(tab);
    }


    /**
     * 完成适配器设置
     */
    private void finishAdapterSetup() {
        // 获取传递的已选择项目列表
        Intent intent = getIntent();
        // Items preselected by the caller go to the adapter here; the same extra is sent to the
        // preview screen as DISABLED_ITEMS.
        if (intent.hasExtra("selectedItems")) {
            try {
                // A parse failure is only logged, and the page opens without preselected items.
                List<MediaItem> selectedItems = intent.getParcelableArrayListExtra("selectedItems");
                if (selectedItems != null && !selectedItems.isEmpty()) {
                    Log.d(TAG, "设置已选择项到adapter: " + selectedItems.size() + " 个媒体项");
                    adapter.setSelectedItems(selectedItems);
                }
            } catch (Exception e) {
                Log.w(TAG, "处理selectedItems参数失败", e);
            }
        }
    }

    /**
     * Looks up every view and sets up the grid; all later methods expect these fields to be set.
     */
    private void initViews() {
        // 初始化基本视图组件
        btnBack = findViewById(R.id.btn_back);
        btnCamera = findViewById(R.id.btn_camera);
        btnConfirm = findViewById(R.id.btn_confirm);

        // 初始化Tab组件
        tabAll = findViewById(R.id.tab_all);
        tabVideo = findViewById(R.id.tab_video);
        tabPhoto = findViewById(R.id.tab_photo);
        tabLive = findViewById(R.id.tab_live);


        indicatorAll = findViewById(R.id.indicator_all);
        indicatorVideo = findViewById(R.id.indicator_video);
        indicatorPhoto = findViewById(R.id.indicator_photo);
        indicatorLive = findViewById(R.id.indicator_live);

        // 初始化分类组件
        categoryContainer = findViewById(R.id.category_container);
        tvCategoryTitle = findViewById(R.id.tv_category_title);
        ivCategoryArrow = findViewById(R.id.iv_category_arrow);
        categoryList = findViewById(R.id.category_list);

        // 初始化空状态组件
        emptyStateContainer = findViewById(R.id.empty_state_container);
        emptyStateIcon = findViewById(R.id.empty_state_icon);
        emptyStateText = findViewById(R.id.empty_state_text);

        // 初始化网格视图
        recyclerView = findViewById(R.id.recycler_view);

        // 设置网格布局，3列
        GridLayoutManager layoutManager = new GridLayoutManager(this, Constants.GRID_COLUMNS);
        recyclerView.setLayoutManager(layoutManager);

        // 添加分隔线
        DividerItemDecoration horizontalDivider = new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL);
        // Dividers are added for both orientations, so the grid draws lines along both axes.
        horizontalDivider.setDrawable(getResources().getDrawable(R.drawable.grid_divider));
        recyclerView.addItemDecoration(horizontalDivider);

        DividerItemDecoration verticalDivider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        verticalDivider.setDrawable(getResources().getDrawable(R.drawable.grid_divider));
        recyclerView.addItemDecoration(verticalDivider);

        // 设置适配器
        adapter = new TemplateMediaAdapter(this, new ArrayList<MediaItem>());
        // The adapter starts empty; loads replace its data with setData.
        recyclerView.setAdapter(adapter);

        // 设置选择标签模式：模板选择器模式使用序号标签（1, 2, 3...）
        adapter.setSelectionLabelMode(TemplateMediaAdapter.SelectionLabelMode.ORDER_NUMBER);

    }

    /**
     * Runs only once storage permission is held; it sets up the category drop-down and then starts
     * the first media load through initDefaultCategories.
     */
    private void initCategoryList() {
        // 初始化分类列表
        LinearLayoutManager categoryLayoutManager = new LinearLayoutManager(this);
        categoryList.setLayoutManager(categoryLayoutManager);

        // The adapter is given categoryListData, which initDefaultCategories fills before calling
        // notifyDataSetChanged.
        categoryAdapter = new CategoryAdapter(this, categoryListData);
        categoryList.setAdapter(categoryAdapter);

        // 设置分类点击监听器
        categoryAdapter.setOnCategoryClickListener((category, position) -> {
            // The tap selects the category and then collapses the drop-down; the list collapses
            // even when the same category is tapped and selectCategory returns early.
            selectCategory(category);
            toggleCategoryList(); // 点击后收起分类列表
        });

        // 初始化默认分类
        initDefaultCategories();
    }

    /**
     * 初始化默认分类（直接加载系统相册分类）
     */
    private void initDefaultCategories() {
        // The list is rebuilt from scratch, so repeated calls do not add duplicate categories.
        categoryListData.clear();

        // 加载系统相册分类（文件夹相册）
        List<AlbumCategory> categories = albumCategoryManager.getAllAlbumCategories(this);
        // The system albums are read from the albumCategoryManager.
        categoryListData.addAll(categories);

        Log.d(TAG, "获取到 " + categoryListData.size() + " 个系统相册分类");

        // 优先使用记忆的默认分类，如果不存在则选择视频相关分类，如果都没有则选择第一个
        AlbumCategory defaultCategory = getDefaultCategory();
        // With no categories at all, currentCategory stays null and the load below goes through
        // the MediaLoaderManager path.
        if (defaultCategory != null) {
            currentCategory = defaultCategory;
            // The selected flag lets the category adapter mark the default when it redraws below.
            defaultCategory.setSelected(true);

            // 更新UI显示
            tvCategoryTitle.setText(currentCategory.getName());
            Log.d(TAG, "恢复记忆分类: " + currentCategory.getName() + " (ID: " + currentCategory.getId() + ")");
        } else {
            Log.w(TAG, "无法找到默认分类，将使用第一个可用分类");
        }

        // 加载Tab内容
        loadMediaDataByCategoryAndTab();

        // Runs after the load has started, so the drop-down reflects the filled list and the
        // selected flag.
        categoryAdapter.notifyDataSetChanged();
    }

    /**
     * 获取默认分类
     * 优先级：1. 记忆的分类 → 2. 视频相关分类 → 3. 第一个分类
     */
    private AlbumCategory getDefaultCategory() {
        // Returns null only when there are no categories; otherwise it always returns a category.
        if (categoryListData.isEmpty()) {
            return null;
        }

        // 1. 优先尝试使用记忆的分类
        AlbumCategory rememberedCategory = getRememberedCategory();
        if (rememberedCategory != null) {
            Log.d(TAG, "找到记忆的分类: " + rememberedCategory.getName());
            return rememberedCategory;
        }

        // 2. 查找视频相关的相册
        AlbumCategory videoCategory = findVideoCategory();
        // findVideoCategory is reached only when no remembered category matches.
        if (videoCategory != null) {
            Log.d(TAG, "选择视频分类作为默认: " + videoCategory.getName());
            // 保存为记忆的默认分类
            saveDefaultCategory(videoCategory);
            return videoCategory;
        }

        // 3. 如果都没有，选择第一个分类
        Log.d(TAG, "选择第一个分类作为默认: " + categoryListData.get(0).getName());
        // Last resort: the first album in list order is saved and returned.
        saveDefaultCategory(categoryListData.get(0));
        return categoryListData.get(0);
    }

    /**
     * 获取记忆的分类
     */
    private AlbumCategory getRememberedCategory() {
        // The id and the name are read together.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        long rememberedId = prefs.getLong(KEY_DEFAULT_CATEGORY_ID, 0);
        String rememberedName = prefs.getString(KEY_DEFAULT_CATEGORY_NAME, "");

        // A category matches only when both the id and the name are equal, so a renamed album with
        // the same id is not restored.
        for (AlbumCategory category : categoryListData) {
            if (category.getId() == rememberedId && category.getName().equals(rememberedName)) {
                Log.d(TAG, "找到匹配的记忆分类: " + category.getName() + " (ID: " + category.getId() + ")");
                return category;
            }
        }

        Log.d(TAG, "记忆的分类已不存在，将重新选择默认分类");
        return null;
    }

    /**
     * 查找视频相关的相册
     */
    private AlbumCategory findVideoCategory() {
        for (AlbumCategory category : categoryListData) {
            // Matching is on the lowercased name and by substring, so the first category in list
            // order whose name contains any of the four words wins.
            String name = category.getName().toLowerCase();
            if (name.contains("视频") || name.contains("video") || name.contains("相册") || name.contains("album")) {
                return category;
            }
        }
        return null;
    }

    /**
     * 保存默认分类
     */
    private void saveDefaultCategory(AlbumCategory category) {
        // A null category writes nothing.
        if (category != null) {
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(KEY_DEFAULT_CATEGORY_ID, category.getId());
            editor.putString(KEY_DEFAULT_CATEGORY_NAME, category.getName());
            editor.apply();
            Log.d(TAG, "保存默认分类: " + category.getName() + " (ID: " + category.getId() + ")");
        }
    }


    /**
     * Loads the next page when the user scrolls down near the end of the grid.
     */
    private void initInfiniteScroll() {
        // 监听RecyclerView滚动事件
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Read on each scroll event, so the state always belongs to the current tab and
                // category.
                PaginationInfo info = getCurrentPaginationInfo();

                // 检查是否滚动到底部且还有更多数据
                if (dy > 0 && !info.isLoading && info.hasMoreData) {
                    // dy > 0 limits this to downward scrolls; the isLoading guard stops a burst of
                    // scroll events from sending the same page twice.
                    if (isScrolledToBottom()) {
                        Log.d(TAG, "滚动到底部，开始加载更多数据");
                        loadMoreData();
                    }
                }
            }
        });

        Log.d(TAG, "无限滚动初始化完成");
    }

    /**
     * 更新确认按钮状态
     */
    private void updateConfirmButtonState() {
        // The null check covers a layout without the confirm button.
        if (btnConfirm == null) return;

        if (allowMultipleSelection) {
            // 多选模式：显示确认按钮
            btnConfirm.setVisibility(View.VISIBLE);
            updateConfirmButtonText();
        } else {
            // 单选模式：隐藏确认按钮
            btnConfirm.setVisibility(View.GONE);
        }

        Log.d(TAG, "确认按钮状态更新: 多选模式=" + allowMultipleSelection + ", 可见性=" + btnConfirm.getVisibility());
    }

    /**
     * 更新确认按钮文本
     */
    private void updateConfirmButtonText() {
        if (btnConfirm == null) return;

        // The label shows the count and the limit, for example "确定(2/9)" when two of nine are
        // chosen; with none chosen the button is disabled, so an empty result cannot be confirmed.
        int currentCount = selectionManager.getTotalSelectionCount();
        if (currentCount > 0) {
            String text = "确定(" + currentCount + "/" + maximumCount + ")";
            btnConfirm.setText(text);
            btnConfirm.setEnabled(true);
        } else {
            String text = "确定(0/" + maximumCount + ")";
            btnConfirm.setText(text);
            btnConfirm.setEnabled(false);
        }
    }

    /**
     * 检查是否滚动到底部
     */
    private boolean isScrolledToBottom() {
        // No layout manager or adapter means there is nothing to measure, so no load is started.
        if (recyclerView.getLayoutManager() == null || adapter == null) {
            return false;
        }

        // The cast holds because initViews installs a GridLayoutManager.
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();

        // 如果最后可见项接近总项数的末尾（最后3项内），认为滚动到底部
        boolean isAtBottom = totalItemCount > 0 && lastVisibleItemPosition >= 0
                && lastVisibleItemPosition >= totalItemCount - 3;

        // With 50 items the bottom is reached once position 47 is visible (47 >= 50 - 3); position
        // -1 means nothing is laid out yet.
        if (isAtBottom) {
            Log.d(TAG, "滚动到底部检测: 总项数=" + totalItemCount + ", 最后可见项=" + lastVisibleItemPosition);
        }

        return isAtBottom;
    }

    /**
     * Wires every click; this runs after initViews, because it uses the adapter and the views.
     */
    private void setupListeners() {
        // 返回按钮
        btnBack.setOnClickListener(v -> {
            finish();
        });

        // 相机按钮（暂不可用）
        btnCamera.setOnClickListener(v -> {
            Toast.makeText(this, "相机功能暂时不可用", Toast.LENGTH_SHORT).show();
        });

        // 确认按钮（多选模式）
        if (btnConfirm != null) {
            // The confirm button returns the whole selection, in the manager's selection order,
            // through returnSelectedMediaListResult.
            btnConfirm.setOnClickListener(v -> {
                // 获取选中的媒体列表并返回
                List<MediaItem> selectedItems = selectionManager.getSelectedList();
                // The disabled state from updateConfirmButtonText should stop empty taps; this
                // check also covers them.
                if (!selectedItems.isEmpty()) {
                    returnSelectedMediaListResult(selectedItems);
                } else {
                    Toast.makeText(this, "请选择至少一个媒体项", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 分类容器点击
        categoryContainer.setOnClickListener(v -> {
            // The whole category header opens and closes the drop-down.
            toggleCategoryList();
        });

        // Tab切换
        tabAll.setOnClickListener(v -> switchTab("all"));
        // switchTab returns at once for the tab already shown, so a second tap on it does not
        // reload.
        tabVideo.setOnClickListener(v -> switchTab("video"));
        tabPhoto.setOnClickListener(v -> switchTab("photo"));
        tabLive.setOnClickListener(v -> switchTab("live"));

        // 媒体项点击
        adapter.setOnItemClickListener((mediaItem, position) -> {
            // Videos go first through the duration checks in handleVideoItemClick; every other
            // type is toggled straight away.
            if (mediaItem.mediaType == Constants.MEDIA_TYPE_VIDEO) {
                // 视频类型单独处理
                handleVideoItemClick(mediaItem, position);
            } else {
                // 图片、Live等非视频类型统一处理
                handleNonVideoItemClick(mediaItem, position);
            }
        });

        // 设置预览点击
        adapter.setOnPreviewClickListener((mediaItem, position) -> {
            // The preview gets its own listener, so opening it does not change the selection.
            openPreviewActivity(mediaItem, position);
        });
    }

    /**
     * Decides between the grid and the empty view; the empty view appears only after a load has
     * finished and brought nothing.
     */
    private void updateEmptyState(boolean isEmpty) {
        if (recyclerView == null || emptyStateContainer == null) {
            return;
        }

        // 只有在数据加载完成且确实为空时才显示空状态视图
        if (isEmpty && isDataLoaded && !isLoadingData) {
            // 显示空状态视图，隐藏媒体网格
            recyclerView.setVisibility(View.GONE);
            emptyStateContainer.setVisibility(View.VISIBLE);
            Log.d(TAG, "显示空状态视图（数据加载完成且为空）");
        } else {
            // 隐藏空状态视图，显示媒体网格
            recyclerView.setVisibility(View.VISIBLE);
            emptyStateContainer.setVisibility(View.GONE);
            if (isDataLoaded && !isLoadingData) {
                Log.d(TAG, "隐藏空状态视图，显示媒体网格（有数据）");
            } else {
                Log.d(TAG, "加载中，隐藏空状态视图（isDataLoaded=" + isDataLoaded + ", isLoadingData=" + isLoadingData + "）");
            }
        }
    }

    /**
     * Flips the drop-down and turns the arrow 180 degrees while it is open and back to 0 when it
     * closes, over 200 ms.
     */
    private void toggleCategoryList() {
        isCategoryListVisible = !isCategoryListVisible;

        if (isCategoryListVisible) {
            categoryList.setVisibility(View.VISIBLE);
            ivCategoryArrow.animate().rotation(180f).setDuration(200).start();
            Log.d(TAG, "显示分类列表，共 " + categoryListData.size() + " 个分类，覆盖整个屏幕");
        } else {
            categoryList.setVisibility(View.GONE);
            ivCategoryArrow.animate().rotation(0f).setDuration(200).start();
            Log.d(TAG, "隐藏分类列表");
        }
    }

    /**
     * Switches the category and reloads the first page of the current tab.
     */
    private void selectCategory(AlbumCategory category) {
        // A null pick, or the category already shown (by equals), changes nothing and starts no
        // reload.
        if (category == null || category.equals(currentCategory)) {
            return;
        }

        Log.d(TAG, "切换分类: " + (currentCategory != null ? currentCategory.getName() : "null") + " -> " + category.getName() + " (ID: " + category.getId() + ")");
        // The field changes before the reload, so getCurrentPageKey and the stale-page check in
        // the load callbacks use the new category.
        currentCategory = category;

        // 更新标题显示
        tvCategoryTitle.setText(category.getName());

        // 更新选中状态
        categoryAdapter.setSelectedByCategoryId(category.getId());

        // 保存为记忆的默认分类
        saveDefaultCategory(category);

        // 清理当前adapter的数据，显示加载状态
        clearCurrentAdapterData();

        // 重置所有分页状态，为新分类的所有tab准备第一页
        resetAllPaginationStates();

        // 重新加载数据
        Log.d(TAG, "分类切换完成，开始加载新分类数据");
        // The steps above run in this order: clearing first puts the grid into its loading state,
        // and clearing paginationMap gives a key seen before a fresh entry, so an old isLoading or
        // hasMoreData=false cannot block this first-page load.
        loadMediaDataByCategoryAndTab(false);
    }

    /**
     * 获取当前选中的分类ID
     */
    private long getCurrentCategoryId() {
        // -1 stands for no category in the paging key, for example "all_-1".
        return currentCategory != null ? currentCategory.getId() : -1;
    }

    /**
     * 清理当前adapter的数据，显示加载状态
     */
    private void clearCurrentAdapterData() {
        // 重置数据加载状态
        isDataLoaded = false;
        // isLoadingData=true keeps updateEmptyState from showing the empty view while the grid is
        // briefly empty.
        isLoadingData = true;

        // 清空当前列表数据
        getCurrentMediaList().clear();

        // 清空adapter数据
        if (adapter != null) {
            adapter.setData(new ArrayList<MediaItem>());
            adapter.notifyDataSetChanged();
        }

        Log.d(TAG, "已清理Adapter数据，准备加载新数据（设置加载状态）");
    }

    /**
     * Changes the tab filter and reloads from the first page, using the same clear, reset and load
     * order as selectCategory.
     */
    private void switchTab(String tabType) {
        if (currentTab.equals(tabType)) {
            return;
        }

        Log.d(TAG, "切换Tab: " + currentTab + " -> " + tabType);
        // Set before the clear and the reload, so the paging key and filterMediaByTab use the new
        // tab.
        currentTab = tabType;

        // 更新UI状态
        updateTabUI();

        // 清空当前适配器数据，准备加载新数据
        clearCurrentAdapterData();

        // 重置分页状态，准备加载新tab的第一页数据
        resetAllPaginationStates();

        Log.d(TAG, "Tab切换: 切换到" + currentTab + "，开始加载新数据");

        // 重新加载数据
        loadMediaDataByCategoryAndTab(false);
    }


    /**
     * 更新Tab UI状态
     */
    private void updateTabUI() {
        // 更新Tab文本颜色和背景
        int defaultColor = getResources().getColor(android.R.color.darker_gray);
        // Every tab is first set to grey and then only the current tab is set to white, so exactly
        // one tab is highlighted.
        int selectedColor = getResources().getColor(android.R.color.white);

        // 重置所有Tab文本状态
        resetTabState(defaultColor);

        // 设置选中Tab状态
        setSelectedTabState(selectedColor);

        // 更新指示器
        updateTabIndicators();
    }

    /**
     * 重置Tab状态
     */
    private void resetTabState(int color) {
        // Clears the colour and background on all four tabs before the current one is marked.
        tabAll.setTextColor(color);
        tabVideo.setTextColor(color);
        tabPhoto.setTextColor(color);
        tabLive.setTextColor(color);

        tabAll.setBackground(null);
        tabVideo.setBackground(null);
        tabPhoto.setBackground(null);
        tabLive.setBackground(null);
    }

    /**
     * 设置选中Tab状态
     */
    private void setSelectedTabState(int color) {
        // Styles the tab that matches currentTab.
        TextView selectedTab = getSelectedTab();
        if (selectedTab != null) {
            selectedTab.setTextColor(color);
            selectedTab.setBackground(null);
        }
    }

    /**
     * 获取选中的Tab
     */
    private TextView getSelectedTab() {
        // Maps currentTab to its tab view; any unlisted value shows the "all" tab.
        switch (currentTab) {
            case "all":
                return tabAll;
            case "video":
                return tabVideo;
            case "photo":
                return tabPhoto;
            case "live":
                return tabLive;
            default:
                return tabAll;
        }
    }

    private void updateTabIndicators() {
        // 隐藏所有指示器
        indicatorAll.setVisibility(View.GONE);
        // All indicators are hidden first, so only the current tab's indicator is visible
        // afterwards.
        indicatorVideo.setVisibility(View.GONE);
        indicatorPhoto.setVisibility(View.GONE);
        indicatorLive.setVisibility(View.GONE);

        // 显示当前选中的指示器
        View selectedIndicator = getSelectedIndicatorView();
        if (selectedIndicator != null) {
            selectedIndicator.setVisibility(View.VISIBLE);
        }
    }


    /**
     * 获取选中的指示器视图
     */
    private View getSelectedIndicatorView() {
        // Mirrors getSelectedTab for the underline views.
        switch (currentTab) {
            case "all":
                return indicatorAll;
            case "video":
                return indicatorVideo;
            case "photo":
                return indicatorPhoto;
            case "live":
                return indicatorLive;
            default:
                return indicatorAll;
        }
    }

    /**
     * 处理视频类型点击
     */
    private void handleVideoItemClick(MediaItem mediaItem, int position) {
        // 检查视频时长限制
        if (minVideoDuration > 0 && mediaItem.duration < minVideoDuration) {
            // With minVideoDuration 3000 and a 2500 ms clip, the toast reads "视频需要大于3.0秒" and
            // nothing is selected; this check runs in both modes.
            Toast.makeText(this, String.format("视频需要大于%.1f秒", minVideoDuration / 1000.0f), Toast.LENGTH_SHORT).show();
            Log.d(TAG, "视频时长不足: " + mediaItem.duration + "ms < " + minVideoDuration + "ms");
            return;
        }

        Log.d(TAG, "处理视频点击: allowMultipleSelection=" + allowMultipleSelection + ", maximumCount=" + maximumCount);

        // The crop check happens only in single mode; in multi mode a long video is toggled like
        // any other item.
        if (!allowMultipleSelection) {
            // 单选模式：检查是否需要跳转到裁剪页面
            if (shouldOpenCropActivity(mediaItem)) {
                openCropActivity(mediaItem);
                Log.d(TAG, "单选模式：跳转到裁剪页面 - " + mediaItem.path);
            } else {
                returnSelectedMediaResult(mediaItem);
                Log.d(TAG, "单选模式：直接返回视频数据 - " + mediaItem.path);
            }
        } else {
            // 多选模式：调用非视频类型处理逻辑
            handleNonVideoItemClick(mediaItem, position);
        }
    }


    /**
     * 处理非视频类型点击（图片、Live等）
     */
    private void handleNonVideoItemClick(MediaItem mediaItem, int position) {
        // Every non-video tap, and every video tap in multi mode, ends here.
        Log.d(TAG, "处理非视频点击: " + mediaItem.path + ", 当前选中状态: " + mediaItem.isSelected);

        // 添加详细的项目信息调试
        Log.d(TAG, "项目详情: path=" + mediaItem.path + ", id=" + mediaItem.id + ", itemKey=" + getItemKey(mediaItem));

        // 使用SelectionManager管理选择状态
        boolean wasSelected = selectionManager.isSelected(mediaItem);

        Log.d(TAG, "SelectionManager.isSelected() 结果: " + wasSelected);

        // toggleSelection returns the new state; when it returns false the item was deselected or
        // refused, for example at the limit.
        boolean isSelected = selectionManager.toggleSelection(mediaItem);
        Log.d(TAG, "SelectionManager变化: " + wasSelected + " -> " + isSelected + ", 总选中数: " + selectionManager.getSelectionCount());

        // 调试：显示当前所有选中的项目
        List<MediaItem> allSelected = selectionManager.getSelectedItems();
        // Lists every current pick with its key, in the manager's order.
        Log.d(TAG, "调试-选中项目列表:");
        for (int i = 0; i < allSelected.size(); i++) {
            MediaItem item = allSelected.get(i);
            Log.d(TAG, "  [" + i + "] " + item.path + ", id=" + item.id + ", key=" + getItemKey(item));
        }

        // 立即同步SelectionManager状态到UI
        syncSelectionOrderToUI();

        // 更新UI状态
        updateTabUI();

        Log.d(TAG, "处理非视频点击完成: allowMultipleSelection=" + allowMultipleSelection + ", isSelected=" + isSelected);

        // 单选模式下新选中项目后立即返回结果并关闭页面
        if (!allowMultipleSelection && isSelected) {
            // In single mode a new pick returns and closes at once, while tapping the picked item
            // again only deselects it and the page stays open.
            returnSelectedMediaResult(mediaItem);
        }
    }

    /**
     * 检查是否需要跳转到裁剪页面
     */
    private boolean shouldOpenCropActivity(MediaItem mediaItem) {
        // 如果没有设置最大视频时长限制或者视频时长小于等于最大时长限制，直接返回数据
        if (maxVideoDuration <= 0 || mediaItem.duration <= maxVideoDuration) {
            // With maxVideoDuration 15000, a 15000 ms clip is returned directly and only a 15001
            // ms or longer clip opens the crop screen.
            Log.d(TAG, maxVideoDuration <= 0 ? "未设置最大视频时长限制，直接返回数据" : "视频时长在允许范围内，直接返回数据: " + mediaItem.duration + "ms <= " + maxVideoDuration + "ms");
            return false;
        }

        Log.d(TAG, "视频时长超过限制，需要裁剪: " + mediaItem.duration + "ms > " + maxVideoDuration + "ms");
        return true;
    }

    /**
     * 恢复Tab选择状态
     */
    private void restoreTabSelectionState() {
        // Reapplies the manager's selection to a freshly loaded list, since loaded items arrive
        // with no selection flags.
        List<MediaItem> currentList = getCurrentMediaList();
        if (currentList == null || currentList.isEmpty()) {
            Log.w(TAG, "无法恢复选择状态，当前列表为空: " + currentTab);
            return;
        }

        Log.d(TAG, "开始恢复Tab选择状态: " + currentTab + ", 列表项数: " + currentList.size());

        // 1. 先清空当前页的所有选中状态
        for (MediaItem item : currentList) {
            // Every flag is cleared first, so items dropped from the selection lose their badge.
            item.isSelected = false;
            item.selectedOrder = 0; // 清空序号，随后重新分配
        }

        // 2. 获取SelectionManager中的所有已选中项（按选择顺序）
        List<MediaItem> allSelectedItems = selectionManager.getSelectedItems();

        Log.d(TAG, "恢复选择状态-跨Tab选中项数: " + allSelectedItems.size());

        // 3. 按key建立选中项映射
        Map<String, MediaItem> globalSelectionMap = new HashMap<>();
        for (MediaItem selectedItem : allSelectedItems) {
            String itemKey = getItemKey(selectedItem);
            globalSelectionMap.put(itemKey, selectedItem);
        }

        // 4. 为当前页的选中项分配全局序号
        int orderBasedOnSelectionManager = 1;
        // The order is the item's position in the whole selection, not on this page: if A was
        // picked on another tab and then B here, B shows 2.
        for (MediaItem selectedItem : allSelectedItems) {
            // 在当前页面查找对应项
            for (MediaItem currentItem : currentList) {
                if (getItemKey(currentItem).equals(getItemKey(selectedItem))) {
                    currentItem.isSelected = true;
                    currentItem.selectedOrder = orderBasedOnSelectionManager;
                    Log.d(TAG, "🔧恢复序号[全局]: " + currentItem.path + " -> selectedOrder=" + orderBasedOnSelectionManager);
                    break;
                }
            }
            // The counter advances even when the selected item is not on this page, which keeps
            // the numbers global.
            orderBasedOnSelectionManager++;
        }

        Log.d(TAG, "恢复Tab选择状态完成: " + currentTab + " - 总选中项数: " + allSelectedItems.size());
    }

    /**
     * 加载媒体数据（根据当前选中的分类和Tab）
     */
    private void loadMediaDataByCategoryAndTab() {
        loadMediaDataByCategoryAndTab(false);
    }

    /**
     * 根据当前选中的分类，直接加载系统相册的特定tab数据（异步，不阻塞UI）
     *
     * @param isLoadMore 是否为加载更多
     */
    private void loadMediaDataByCategoryAndTab(boolean isLoadMore) {
        // 检查当前tab的分页状态
        PaginationInfo info = getCurrentPaginationInfo();
        // A second request for the same tab and category is dropped while one is running; the
        // scroll listener and loadMoreData also check this.
        if (info.isLoading) {
            Log.d(TAG, "正在加载中，跳过重复请求: " + getCurrentPageKey());
            return;
        }

        // The category id is read before the async call, for the logs.
        long categoryId = getCurrentCategoryId();

        Log.d(TAG, "开始加载媒体数据: Tab=" + currentTab + ", Category=" + categoryId + ", 分页=" + isLoadMore + ", 页码=" + info.currentPage);

        // 设置当前tab为加载状态
        info.isLoading = true;
        // Both flags are set here; the callback clears them only for a page that is still current.
        isLoadingData = true;

        // A page that arrives after the category or tab has changed is dropped.
        String pageKey = getCurrentPageKey();

        // Category loads also pass minVideoDuration, so the category loader can filter short
        // videos in the same request.
        if (currentCategory != null) {
            // 使用分页方式加载，传入分页参数
            List<MediaItem> currentList = getCurrentMediaList();
            // The offset follows from the items already held, not currentPage times pageSize. The
            // list holds items after tab filtering, so with a photo tab and 50 raw items of which
            // 30 are photos, the next request starts at 30.
            int offset = isLoadMore ? AlbumCategoryManager.nextOffset(currentList) : 0;

            Log.d(TAG, "分页请求: Tab=" + currentTab + ", Category=" + categoryId + ", isLoadMore=" + isLoadMore + ", currentDataSize=" + currentList.size() + ", offset=" + offset + ", pageSize=" + pageSize);

            // Results come back through a callback; everything that touches views is posted with
            // runOnUiThread.
            albumCategoryManager.loadMediaByCategory(this, currentCategory, offset, pageSize, minVideoDuration, true, true, new MediaLoaderManager.ExtendedCallback() {
                @Override
                public void onMediaLoaded(List<MediaItem> mediaItems, int imageCount, int videoCount) {
                    runOnUiThread(() -> {
                        // If the tab or category changed while loading, the page is discarded and
                        // only the old key's isLoading flag is cleared.
                        if (!pageKey.equals(getCurrentPageKey())) {
                            info.isLoading = false;
                            return;
                        }
                        // 标记数据加载完成
                        isDataLoaded = true;
                        // Set before the adapter updates, so the updateEmptyState call below sees
                        // the finished state.
                        isLoadingData = false;

                        // 根据选中的tab过滤数据
                        List<MediaItem> filteredItems = filterMediaByTab(mediaItems, currentTab);

                        Log.d(TAG, "数据加载完成: Tab=" + currentTab + ", 过滤后=" + filteredItems.size() + " 项");

                        // After this branch the empty view, the paging state (from the filtered
                        // count) and the selection badges are refreshed, in that order.
                        if (isLoadMore) {
                            // 加载更多：追加数据
                            appendDataToAdapter(filteredItems);
                        } else {
                            // 首次加载：更新本地数据列表和适配器
                            updateLocalDataList(filteredItems);
                            // The adapter gets filteredItems while mediaList holds a copy of its
                            // references; both hold the same MediaItem objects, so the flags set
                            // later on mediaList show in the grid.
                            adapter.setData(filteredItems);
                        }

                        // 更新空状态
                        updateEmptyState(filteredItems.isEmpty());

                        // 更新分页状态
                        updatePaginationState(filteredItems.size());

                        // 恢复选择状态
                        restoreTabSelectionState();

                        // 简化的数据信息日志
                        Log.d(TAG, "分类+Tab加载完成: " + filteredItems.size() + " 项 (原始:" + mediaItems.size() + ", 图片:" + imageCount + ", 视频:" + videoCount + ")");

                        if (filteredItems.isEmpty()) {
                            Log.w(TAG, "警告: 过滤后没有数据 - Tab: " + currentTab + ", Category: " + categoryId + ", 原始数据: " + mediaItems.size() + " 项");
                        } else {
                            Log.d(TAG, "数据详情: Tab: " + currentTab + ", Category: " + categoryId + ", 过滤后: " + filteredItems.size() + " 项, 第一项路径: " + filteredItems.get(0).path);
                        }
                    });
                }
            });
        } else {
            // 回退到默认加载方式
            List<MediaItem> currentList = getCurrentMediaList();
            // Without a category the offset is simply the number of items already held, for
            // example 50 after one full page.
            int offset = isLoadMore ? currentList.size() : 0;

            Log.d(TAG, "默认分页请求: Tab=" + currentTab + ", isLoadMore=" + isLoadMore + ", currentDataSize=" + currentList.size() + ", offset=" + offset + ", pageSize=" + pageSize);

            // The tab name is passed straight to the loader, so this path does not use
            // filterMediaByTab.
            mediaLoaderManager.loadMediaPage(this, currentTab, offset, offset, pageSize, new MediaLoaderManager.ExtendedCallback() {
                @Override
                public void onMediaLoaded(List<MediaItem> mediaItems, int imageCount, int videoCount) {
                    runOnUiThread(() -> {
                        // The same stale-page check as the category path above.
                        if (!pageKey.equals(getCurrentPageKey())) {
                            info.isLoading = false;
                            return;
                        }
                        // 标记数据加载完成
                        isDataLoaded = true;
                        isLoadingData = false;

                        Log.d(TAG, "默认数据加载完成: Tab=" + currentTab + ", 数据=" + mediaItems.size() + " 项");

                        // As in the category path, a later page is appended and a first page
                        // replaces the list.
                        if (isLoadMore) {
                            appendDataToAdapter(mediaItems);
                        } else {
                            // 首次加载：更新本地数据列表和适配器
                            updateLocalDataList(mediaItems);
                            adapter.setData(mediaItems);
                        }
                        // hasMoreData is decided from the raw page size here, since this path does
                        // no local filtering.
                        updateEmptyState(mediaItems.isEmpty());

                        // 更新分页状态
                        updatePaginationState(mediaItems.size());

                        // 恢复选择状态
                        restoreTabSelectionState();

                        Log.d(TAG, "默认加载完成: " + mediaItems.size() + " 项 (图片:" + imageCount + ", 视频:" + videoCount + ")");
                    });
                }
            });
        }
    }

    /**
     * 根据tab过滤媒体数据
     *
     * @param mediaItems 原始数据
     * @param tabType    tab类型 ("all", "video", "photo", "live")
     * @return 过滤后的数据
     */
    private List<MediaItem> filterMediaByTab(List<MediaItem> mediaItems, String tabType) {
        // Null or empty input returns a new empty list, never the input itself.
        if (mediaItems == null || mediaItems.isEmpty()) {
            return new ArrayList<>();
        }

        List<MediaItem> filteredItems = new ArrayList<>();

        for (MediaItem item : mediaItems) {
            boolean shouldInclude = false;

            // Only "video" and "photo" filter; "live" falls through to the default, so a live tab
            // shows every item, the same as "all".
            switch (tabType) {
                case "video":
                    shouldInclude = item.mediaType == Constants.MEDIA_TYPE_VIDEO;
                    break;
                case "photo":
                    shouldInclude = item.mediaType == Constants.MEDIA_TYPE_IMAGE;
                    break;
                case "all":
                default:
                    shouldInclude = true; // 全部及其他类型（含Live），包含所有项目
                    break;
            }

            if (shouldInclude) {
                filteredItems.add(item);
            }
        }

        // The counts in the log show how many items the tab removed from the raw page.
        Log.d(TAG, "Tab过滤: " + tabType + " - 原始:" + mediaItems.size() + " 项, 过滤后:" + filteredItems.size() + " 项");
        return filteredItems;
    }

    /**
     * 加载更多数据（分页）- 按分类+tab组合独立分页
     */
    private void loadMoreData() {
        // Called from the scroll listener; it moves to the next page of the current tab and
        // category only.
        PaginationInfo info = getCurrentPaginationInfo();

        // Checked again here as well as in the listener; hasMoreData=false means the last page was
        // short.
        if (info.isLoading || !info.hasMoreData) {
            Log.d(TAG, "无法加载更多: isLoading=" + info.isLoading + ", hasMoreData=" + info.hasMoreData);
            return; // 正在加载中或没有更多数据
        }

        // currentPage is a counter only. The request offset comes from the items already held.
        info.currentPage++;

        // currentPage is raised before the request, so the log shows the page being fetched, for
        // example 1 for the second page.
        Log.d(TAG, "开始加载第 " + info.currentPage + " 页数据: " + getCurrentPageKey());

        // 使用分页加载方式
        loadMediaDataByCategoryAndTab(true);
    }

    /**
     * 追加数据到当前列表和adapter（分页加载）
     */
    private void appendDataToAdapter(List<MediaItem> newItems) {
        // An empty page leaves the list and the adapter untouched and skips the empty-state
        // update.
        if (newItems == null || newItems.isEmpty()) {
            Log.d(TAG, "appendDataToAdapter: 新数据为空，跳过追加");
            return;
        }

        // 获取当前tab的列表引用
        List<MediaItem> currentList = getCurrentMediaList();
        // The old size is only logged; the new items are added to the end of the list.
        int oldSize = currentList.size();

        Log.d(TAG, "appendDataToAdapter: Tab=" + currentTab + ", 追加前列表大小=" + oldSize + ", 新数据=" + newItems.size() + " 项");
        Log.d(TAG, "appendDataToAdapter: 当前列表引用=" + System.identityHashCode(currentList) + ", mediaList引用=" + System.identityHashCode(mediaList));

        // 追加数据而不清空
        currentList.addAll(newItems);

        Log.d(TAG, "appendDataToAdapter: 追加操作后列表大小=" + currentList.size() + ", mediaList大小=" + mediaList.size());

        // 用完整的当前列表刷新适配器
        if (adapter != null) {
            // The adapter is given the full accumulated list rather than just the new page, and
            // then redrawn.
            adapter.setData(getCurrentMediaList());
            adapter.notifyDataSetChanged();
            Log.d(TAG, "Adapter数据更新: 本地列表大小=" + getCurrentMediaList().size() + ", Adapter数据大小=" + adapter.getItemCount());
        }

        Log.d(TAG, "追加数据完成: 新增 " + newItems.size() + " 项，总计 " + currentList.size() + " 项");

        // 更新空状态
        updateEmptyState(currentList.isEmpty());
    }

    /**
     * 更新分页状态 - 按分类+tab组合独立管理
     */
    private void updatePaginationState(int loadedCount) {
        // Clears isLoading for the current key; the stale-page check in the callbacks ensures that
        // key is the one the request was for.
        PaginationInfo info = getCurrentPaginationInfo();
        info.isLoading = false;

        // 加载数量不足一页时认为没有更多数据
        if (loadedCount < pageSize) {
            // With pageSize 50, a count of 49 ends paging for this key and a count of 50 keeps it
            // open; the count passed in is the size after filtering.
            info.hasMoreData = false;
            Log.d(TAG, getCurrentPageKey() + " - 没有更多数据了，已加载 " + loadedCount + " 项，页面大小 " + pageSize);
        } else {
            info.hasMoreData = true;
            Log.d(TAG, getCurrentPageKey() + " - 还有更多数据，已加载 " + loadedCount + " 项，页面大小 " + pageSize);
        }
    }

    /**
     * 重置所有tab的分页状态（用于数据刷新）
     */
    private void resetAllPaginationStates() {
        // Every key is dropped, not just the current one, so each tab and category starts again at
        // page 0 when next loaded.
        paginationMap.clear();
        Log.d(TAG, "重置所有分页状态，开始全新加载");
    }

    /**
     * 加载媒体数据
     */
    private void loadMediaData() {
        // 重新加载当前分类和Tab的数据
        loadMediaDataByCategoryAndTab();
    }

    /**
     * 更新本地数据列表
     */
    private void updateLocalDataList(List<MediaItem> newItems) {
        Log.d(TAG, "updateLocalDataList: Tab=" + currentTab + ", 数据大小=" + (newItems != null ? newItems.size() : "null"));
        Log.d(TAG, "updateLocalDataList: 更新前mediaList大小=" + mediaList.size());

        // mediaList is filled in place so that getCurrentMediaList keeps returning the same list
        // object.
        mediaList.clear();
        if (newItems != null) {
            mediaList.addAll(newItems);
        }

        Log.d(TAG, "updateLocalDataList: 更新后mediaList大小=" + mediaList.size());
    }

    /**
     * 更新适配器数据
     */
    private void updateAdapterWithData(List<MediaItem> items) {
        // Fills mediaList and hands the same items to the adapter, as a first-page load does.
        updateLocalDataList(items);
        adapter.setData(items);
    }

    /**
     * Single picks are wrapped in a one-item list, so both modes share one result format.
     */
    private void returnSelectedMediaResult(MediaItem mediaItem) {
        // 将单个MediaItem转换为列表并调用统一处理
        List<MediaItem> mediaItems = new ArrayList<>();
        mediaItems.add(mediaItem);
        returnSelectedMediaListResult(mediaItems);
    }

    /**
     * 返回选择的媒体项列表（支持多选）
     */
    private void returnSelectedMediaListResult(List<MediaItem> mediaItems) {
        // On success the result is set, JalbebexGalleryModule is notified and the screen closes;
        // on failure the module gets RESULT_CANCELED and the page stays open.
        try {
            Intent resultIntent = new Intent();

            // 对于多选模式，返回完整列表
            resultIntent.putParcelableArrayListExtra("media_items", new ArrayList<>(mediaItems));

            // 同时设置单个项兼容性（取第一个）
            if (!mediaItems.isEmpty()) {
                // The first item is also sent under single keys: media_item, path, type, duration,
                // size and date.
                MediaItem firstItem = mediaItems.get(0);
                resultIntent.putExtra("media_item", firstItem);
                resultIntent.putExtra("media_path", firstItem.path);
                resultIntent.putExtra("media_type", firstItem.mediaType);
                resultIntent.putExtra("media_duration", firstItem.duration);
                resultIntent.putExtra("media_size", firstItem.size);
                resultIntent.putExtra("media_date_token", firstItem.dateTaken);
            }

            // setResult runs before finish so the caller receives RESULT_OK with this Intent.
            setResult(RESULT_OK, resultIntent);
            Log.d(TAG, "返回选择的媒体结果: " + mediaItems.size() + " 个媒体项");

            // 通知插件处理结果
            JalbebexGalleryModule.handleActivityResult(RESULT_OK, resultIntent);

            finish();
        } catch (Exception e) {
            // Any failure is reported as a cancel to the module, and the user can try again.
            Log.e(TAG, "返回媒体结果失败", e);
            Toast.makeText(this, "返回结果失败", Toast.LENGTH_SHORT).show();

            // 通知插件处理失败结果
            JalbebexGalleryModule.handleActivityResult(RESULT_CANCELED, null);
        }
    }

    /**
     * Opens MultiPreviewActivity on the current grid list, starting at the tapped position, in
     * preview mode with the same limits.
     */
    private void openPreviewActivity(MediaItem mediaItem, int position) {
        // 打开预览页面
        try {
            // 获取当前媒体列表（过滤后的数据）
            List<MediaItem> currentList = getCurrentMediaList();

            // The list is copied into a new ArrayList for the extra, so the preview gets the
            // current page contents at launch.
            Intent intent = new Intent(this, MultiPreviewActivity.class);
            intent.putParcelableArrayListExtra("media_list", new ArrayList<>(currentList));
            intent.putExtra("index", position);
            intent.putExtra("media_item", mediaItem);

            // 添加模板选择器模式标识，让预览页面知道是预览模式
            intent.putExtra("PREVIEW_MODE_ONLY", true);

            // 添加从模板选择器来的标识
            intent.putExtra("FROM_TEMPLATE_GALLERY", true);

            // 传递多选参数
            intent.putExtra("allowMultipleSelection", allowMultipleSelection);
            intent.putExtra("MAXIMUM_COUNT", maximumCount);

            // 传递视频时长过滤参数
            intent.putExtra("MIN_VIDEO_DURATION", minVideoDuration);

            // 传递已选择项目列表（外部禁用的项目）
            Intent currentIntent = getIntent();
            List<MediaItem> externalSelectedItems = null;
            // Items the caller sent as selectedItems are passed on as DISABLED_ITEMS.
            if (currentIntent.hasExtra("selectedItems")) {
                externalSelectedItems = currentIntent.getParcelableArrayListExtra("selectedItems");
            }

            if (externalSelectedItems != null && !externalSelectedItems.isEmpty()) {
                Log.d(TAG, "传递外部禁用项目列表，共 " + externalSelectedItems.size() + " 项");
                for (int i = 0; i < externalSelectedItems.size(); i++) {
                    Log.d(TAG, "禁用项目[" + i + "]: " + externalSelectedItems.get(i).path + " (ID: " + externalSelectedItems.get(i).id + ")");
                }
                intent.putParcelableArrayListExtra("DISABLED_ITEMS", new ArrayList<>(externalSelectedItems));
            } else {
                Log.d(TAG, "没有外部禁用项目，不需要禁用任何项目");
            }

            // 传递SelectionManager引用（通过静态变量）
            MultiPreviewActivity.setTemplateSelectionManager(selectionManager);
            // The SelectionManager is handed over through a static setter before startActivity, so
            // picks made in the preview land in the same manager and onResume redraws them.
            startActivity(intent);

            Log.d(TAG, "打开预览页面: " + mediaItem.path + " (位置:" + position + ")");
        } catch (Exception e) {
            Log.e(TAG, "打开预览页面失败", e);
            Toast.makeText(this, "预览功能暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts TemplateVideoCropActivity for result; the outcome is handled in onActivityResult.
     */
    private void openCropActivity(MediaItem mediaItem) {
        // 打开视频裁剪页面 - 使用专门的模板裁剪Activity
        try {
            Intent intent = new Intent(this, TemplateVideoCropActivity.class);

            // 创建裁剪参数
            VideoCropParams cropParams = new VideoCropParams();
            // Cropping always starts at 0 ms of the source video.
            cropParams.videoPath = mediaItem.path;

            // 设置裁剪时间范围
            cropParams.cropStartTime = 0; // 从视频开始

            // 从maxVideoDuration和minVideoDuration中获取时长
            long totalDuration = maxVideoDuration > 0 ? maxVideoDuration : 3000; // 最大时长或3秒
            // An unset limit defaults to 3000 ms; for example, with no minVideoDuration,
            // cropEndTime ends at 3000.
            long minDuration = minVideoDuration > 0 ? minVideoDuration : 3000;   // 最小时长或3秒

            // 结束时间最终取最小时长
            cropParams.cropEndTime = totalDuration;
            cropParams.cropEndTime = minDuration;

            // 设置原始视频信息
            cropParams.originalFileSize = mediaItem.size;
            cropParams.originalDuration = mediaItem.duration;
            cropParams.mode = "template"; // 设置为模板模式

            // 传递裁剪参数
            intent.putExtra("videoCropParams", cropParams);

            // The request code lets onActivityResult tell the crop result apart from other
            // results.
            startActivityForResult(intent, Constants.REQUEST_VIDEO_CROP); // 使用不同的请求码

            Log.d(TAG, "打开裁剪页面: " + mediaItem.path);
            Log.d(TAG, "裁剪参数: 开始时间=" + cropParams.cropStartTime + "ms (0s), 结束时间=" + cropParams.cropEndTime + "ms (" + (cropParams.cropEndTime / 1000.0f) + "s)");
            Log.d(TAG, "视频信息: 文件大小=" + cropParams.originalFileSize + ", 时长=" + cropParams.originalDuration + "ms (" + (cropParams.originalDuration / 1000.0f) + "s)");
            Log.d(TAG, "最小视频时长设置: " + minVideoDuration + "ms (" + (minVideoDuration / 1000.0f) + "s)");
        } catch (Exception e) {
            Log.e(TAG, "打开裁剪页面失败", e);
            Toast.makeText(this, "裁剪功能暂不可用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取当前tab对应的媒体列表
     */
    private List<MediaItem> getCurrentMediaList() {
        // Returns the same mediaList for every tab, so the tab only changes what a load puts into
        // it.
        return mediaList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request is handled; a refusal leaves the grid empty with a long toast,
        // and no category list is built.
        if (requestCode == PermissionUtils.REQUEST_STORAGE_PERMISSION) {
            if (PermissionUtils.hasStoragePermission(this)) {
                Log.d(TAG, "存储权限获得，开始初始化分类列表");
                // Grants resume the load that startDataLoading could not start.
                initCategoryList();
            } else {
                Log.w(TAG, "存储权限被拒绝");
                Toast.makeText(this, "需要存储权限才能访问媒体文件", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A crop result under Constants.REQUEST_VIDEO_CROP with RESULT_OK is handed to
        // JalbebexGalleryModule and the picker closes; any other crop result leaves the picker
        // open so another item can be chosen.
        if (requestCode == 1001 && resultCode == RESULT_OK) {
            // 权限授予成功，重新加载数据
            loadMediaData();
        } else if (requestCode == Constants.REQUEST_VIDEO_CROP) {
            // 裁剪页面返回结果
            if (resultCode == RESULT_OK) {
                // 裁剪成功，设置结果并返回给前端
                Log.d(TAG, "视频裁剪完成，准备返回结果给前端");

                // 通知前端裁剪结果
                JalbebexGalleryModule.handleVideoCropResult(resultCode, data);

                // 关闭当前Activity
                finish();
            } else {
                // 裁剪失败或取消，返回到相册页面
                Log.d(TAG, "裁剪操作被取消或失败，继续停留在相册页面");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // 如果分类列表展开，优先收起
        if (isCategoryListVisible) {
            // An open drop-down is closed first, so Back takes two presses to leave the page when
            // the list is open.
            toggleCategoryList();
        } else {
            // 通知插件处理取消结果
            JalbebexGalleryModule.handleActivityResult(RESULT_CANCELED, null);
            // The module is told of the cancel before the activity finishes through the default
            // Back handling.
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        // Returning from the preview, the shared SelectionManager may have changed, so the badges
        // and the counter are redrawn from it.
        super.onResume();
        // 当从预览页面返回时，刷新当前页面的选择状态
        if (adapter != null && selectionManager != null) {
            // The null checks cover an onCreate that failed before these fields were set.
            Log.d(TAG, "onResume: 刷新UI状态，当前选中数: " + selectionManager.getSelectionCount());
            // 同步 SelectionManager 状态到当前页面的数据
            syncSelectionOrderToUI();

            // 在多选模式下更新确认按钮状态
            if (allowMultipleSelection) {
                // The counter is refreshed only in multi mode, where the button is visible.
                updateConfirmButtonText();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the manager at the end drops every pick held by this picker.
        super.onDestroy();

        // 清理选择管理器
        if (selectionManager != null) {
            // The static reference given to MultiPreviewActivity points at this same manager, so
            // it is cleared there too.
            selectionManager.clearSelection();
        }
    }

    /**
     * 获取当前分类+tab组合的页面状态key
     */
    private String getCurrentPageKey() {
        // Joins the tab and the category id, for example "video_7"; this key picks the paging
        // state and detects stale pages.
        long categoryId = getCurrentCategoryId();
        return currentTab + "_" + categoryId;
    }

    /**
     * 判断两个媒体项是否为同一个项
     */
    private boolean isSameItem(MediaItem item1, MediaItem item2) {
        // Two items match only when both are non-null and have the same id and the same path.
        return item1 != null && item2 != null && item1.id == item2.id && item1.path.equals(item2.path);
    }

    /**
     * 确保所有选中项的序号都是连续的
     */
    private void ensureContinuousOrderNumbers() {
        // 检查是否允许多选同一项
        if (selectionManager.isAllowMultipleSelectionOfSameItem()) {
            // When the same item may be picked more than once, the order numbers are left as they
            // are.
            return;
        }

        // 获取当前页面所有选中的项
        List<MediaItem> currentList = getCurrentMediaList();
        List<MediaItem> selectedItems = new ArrayList<>();

        // Only selected items on the current page take part.
        for (MediaItem item : currentList) {
            if (item.isSelected) {
                selectedItems.add(item);
            }
        }

        // 按选择顺序排序（基于当前的selectedOrder）
        selectedItems.sort((a, b) -> Integer.compare(a.selectedOrder, b.selectedOrder));

        // 重新分配连续的序号
        for (int i = 0; i < selectedItems.size(); i++) {
            // Existing orders are sorted and renumbered from 1, so orders 2, 5 and 7 become 1, 2
            // and 3.
            MediaItem item = selectedItems.get(i);
            item.selectedOrder = i + 1; // 从1开始的连续序号
            Log.d(TAG, "确保连续序号: " + item.path + " -> " + (i + 1));
        }

        Log.d(TAG, "连续序号确保完成，共 " + selectedItems.size() + " 个选中项");
    }

    /**
     * 计算指定项在选择列表中的序号
     */
    private int calculateSelectionOrder(MediaItem targetItem, List<MediaItem> allSelectedItems) {
        // Returns the 1-based position of the item in the given list, matched by getItemKey.
        String targetKey = getItemKey(targetItem);

        int order = 1;
        for (MediaItem item : allSelectedItems) {
            if (getItemKey(item).equals(targetKey)) {
                return order;
            }
            // If nothing matches, the loop ends at size + 1, so a three-item list returns 4.
            order++;
        }

        // 如果没找到，返回列表大小+1
        return order;
    }

    /**
     * 获取媒体项的唯一标识键（使用path和id组合）
     */
    private String getItemKey(MediaItem item) {
        // Path and id are joined with an underscore, for example "/sdcard/a.jpg_42"; this key is
        // used to match items across pages and tabs.
        return item.path + "_" + item.id;
    }


    /**
     * 将SelectionManager中的选择顺序同步到当前页面
     */
    private void syncSelectionOrderToUI() {
        // Same numbering as restoreTabSelectionState, followed by an adapter redraw; it needs a
        // non-null adapter.
        List<MediaItem> currentList = getCurrentMediaList();
        Log.d(TAG, "同步SelectionManager状态到UI，当前列表项数: " + currentList.size());

        // 先重置当前页的选中状态
        for (MediaItem item : currentList) {
            // Every item on the page is reset first, so deselected items lose their badge.
            item.isSelected = false;
            item.selectedOrder = 0;
        }

        List<MediaItem> allSelectedItems = selectionManager.getSelectedItems();

        // 按SelectionManager中的顺序为当前列表中的对应项分配序号
        int order = 1;
        // Each selected item keeps its position in the whole selection, so an item picked third
        // shows 3 even if the first two are on other tabs.
        for (MediaItem selectedItem : allSelectedItems) {
            for (MediaItem currentItem : currentList) {
                if (getItemKey(currentItem).equals(getItemKey(selectedItem))) {
                    currentItem.isSelected = true;
                    currentItem.selectedOrder = order;
                    Log.d(TAG, "🔧强制分配序号[全局]: " + currentItem.path + " -> selectedOrder=" + order);
                    break;
                }
            }
            // The counter advances even without a match on this page, which keeps the numbering
            // global.
            order++;
        }

        Log.d(TAG, "UI状态同步完成，SelectionManager总选中项数: " + allSelectedItems.size());

        // 刷新当前页面UI
        adapter.notifyDataSetChanged();
    }
}
