/*
 * Shows a swipeable full-screen preview of the media list passed in the launching Intent and lets
 * the user select or deselect the item on screen. onCreate reads the list, start index, duration
 * and count limits and the disabled items, then wires a ViewPager2 whose page changes run updateUI
 * for the file name and selection badge and handlePageSwitch for video playback through
 * VideoPlayerDelegate. Selection state lives either in the static SelectionManager handed over
 * through setTemplateSelectionManager (template mode) or in the MediaRepository singleton, and
 * updateUI copies it into the shown MediaItem on every refresh. The isDestroyed flag makes posted
 * callbacks, page changes and clicks do nothing once onDestroy has started clearing fields.
 */
package com.jalbebex.gallery.component;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.jalbebex.gallery.R;
import com.jalbebex.gallery.adapter.PreviewPagerAdapter;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.manager.MediaRepository;
import com.jalbebex.gallery.manager.SelectionManager;
import com.jalbebex.gallery.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class MultiPreviewActivity extends AppCompatActivity {
    
    private static final String TAG = "MultiPreviewActivity_VideoPreviewFragment";
    private ViewPager2 viewPager;
    private TextView selectDot;
    private TextView videoName;

    /**
     * Items backing the pager pages, so a ViewPager position is also an index into this list; set
     * to null in onDestroy, which is why readers check isDestroyed first.
     */
    private List<MediaItem> mediaList;
    /**
     * Page the select button acts on; forced into range in onCreate and then set only from
     * onPageSelected.
     */
    private int currentIndex;
    /**
     * Matched in isItemDisabled by path and id together; a match hides the select button and
     * rejects clicks.
     */
    private List<MediaItem> disabledItems = new ArrayList<>(); // 禁用项目列表
    /**
     * Compared against MediaItem.duration; a value of 0 or below turns the minimum check off
     * because every check also requires the limit to be greater than 0.
     */
    private long minVideoDuration = 0; // 最小视频时长限制
    private long maxVideoDuration = 600000; // 最大视频时长限制
    
    // 是否已销毁的标志
    private boolean isDestroyed = false;
    
    // 视频播放代理
    private VideoPlayerDelegate videoPlayerDelegate;
    
    // 仅预览模式标志
    private boolean isPreviewModeOnly = false;
    
    // 是否从模板页面进入
    private boolean isFromTemplateGallery = false;
    
    // 是否允许多选
    private boolean allowMultipleSelection = false;
    
    // 最大选择数量限制
    private int maximumCount = 1;
    
    // 模板页面的SelectionManager引用
    private static SelectionManager templateSelectionManager;
    
    // 设置模板页面的SelectionManager
    public static void setTemplateSelectionManager(SelectionManager selectionManager) {
        // Static so the launching screen can set it before the activity exists; it outlives single
        // instances and is cleared only when a finishing template-mode instance is destroyed.
        templateSelectionManager = selectionManager;
    }
    
    // 模板页面选择管理器
    private SelectionManager selectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_preview);

        // 从Intent获取传递的数据
        mediaList = getIntent().getParcelableArrayListExtra("media_list");
        // A missing extra becomes an empty list so the size checks and the adapter below still
        // work.
        if (mediaList == null) {
            mediaList = new ArrayList<>();
        }
        // 获取当前索引，添加边界检查
        currentIndex = getIntent().getIntExtra("index", 0);
        // A negative index falls back to the first page.
        if (currentIndex < 0) {
            currentIndex = 0;
        }
        // An index past the end also falls back to 0, e.g. index 5 with 3 items opens page 0.
        if (currentIndex >= mediaList.size()) {
            currentIndex = 0;
        }
        
        // 获取仅预览模式标志
        isPreviewModeOnly = getIntent().getBooleanExtra("PREVIEW_MODE_ONLY", false);
        
        // 获取是否从模板页面进入的标志
        isFromTemplateGallery = getIntent().getBooleanExtra("FROM_TEMPLATE_GALLERY", false);
        
        // 获取时长限制
        minVideoDuration = getIntent().getLongExtra("MIN_VIDEO_DURATION", 0);
        // Defaults repeat the field initializers, so an absent extra leaves the limits as
        // declared.
        maxVideoDuration = getIntent().getLongExtra("MAX_VIDEO_DURATION", 600000);
        
        // 获取最大选择数量限制
        maximumCount = getIntent().getIntExtra("MAXIMUM_COUNT", Constants.MAX_SELECT_COUNT);
        // Falls back to Constants.MAX_SELECT_COUNT when the caller passes no limit.
        Log.d(TAG, "接收到最大选择数量: " + maximumCount);

        
        // 获取禁用项目列表
        ArrayList<MediaItem> disabledItemsList = getIntent().getParcelableArrayListExtra("DISABLED_ITEMS");
        if (disabledItemsList != null) {
            disabledItems.addAll(disabledItemsList);
            Log.d(TAG, "接收到禁用项目列表，共 " + disabledItems.size() + " 项");
        }
        
        // 如果是从模板页面进入，获取多选标志
        if (isFromTemplateGallery) {
            allowMultipleSelection = getIntent().getBooleanExtra("allowMultipleSelection", false);
        }

        // 初始化UI组件
        viewPager = findViewById(R.id.view_pager);
        selectDot = findViewById(R.id.select_dot);
        videoName = findViewById(R.id.video_name);

        // 设置ViewPager适配器
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(this, mediaList);
        // handlePageSwitch later looks the page fragments up by the tag "f" plus the position, so
        // it depends on how this adapter's fragments are tagged.
        viewPager.setAdapter(adapter);
        
        // 设置预加载页面数量
        viewPager.setOffscreenPageLimit(1);
        
        // 恢复ViewPager到上次激活的索引
        viewPager.setCurrentItem(currentIndex, false);
        
        // 初始化视频播放代理
        videoPlayerDelegate = new VideoPlayerDelegate(this);
        
        // 更新UI，显示当前媒体项的文件名和选中状态
        updateUI(currentIndex);
        
        // 主动处理初始页面，确保视频能正常加载和播放
        viewPager.post(() -> {
            // Posted so the first page gets a chance to be laid out before its fragment is looked
            // up; if the fragment is still absent, handlePageSwitch keeps retrying on its own.
            if (!isDestroyed) {
                handlePageSwitch(currentIndex);
            }
        });

        // 注册页面变化回调
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if (!isDestroyed) {
                    // Stored before updateUI so later clicks on the select button act on the page
                    // now shown.
                    currentIndex = position;
                    Log.d(TAG, "========== onPageSelected: 页面切换到索引 " + position + " ==========");
                    updateUI(position);
                    handlePageSwitch(position);
                }
            }
        });

        // 设置选中按钮的点击事件
        selectDot.setOnClickListener(v -> {
            if (isDestroyed) return;
            
            MediaItem currentItem = mediaList.get(currentIndex);
            
            // 检查当前项目是否被禁用
            if (isItemDisabled(currentItem)) {
                // updateUI already hides the button for disabled items; this check still stops a
                // click that reaches the listener.
                Log.d(TAG, "项目已被禁用，无法选择: " + currentItem.path);
                Toast.makeText(this, "该项目已被禁用，无法选择", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // 检查视频时长
            if (currentItem.mediaType == Constants.MEDIA_TYPE_VIDEO) { // 视频
                // Duration limits apply to videos only; the minimum rejects strictly shorter clips
                // while the maximum also rejects a clip of exactly the limit, e.g. duration equal
                // to maxVideoDuration is refused.
                long videoDuration = currentItem.duration;
                
                // 检查最小时长限制
                if (minVideoDuration > 0 && videoDuration < minVideoDuration) {
                    // The minimum is shown in whole seconds, so 3500 becomes 3.
                    Toast.makeText(this, "请选择大于" + (int) (minVideoDuration / 1000) + "秒的视频", Toast.LENGTH_SHORT)
                        .show();
                    return;
                }
                
                // 检查最大时长限制
                if (maxVideoDuration > 0 && videoDuration >= maxVideoDuration) {
                    Toast.makeText(this, "请选择10分钟以下的视频", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            
            if (isFromTemplateGallery) {
                // 从模板页面进入，使用模板的SelectionManager管理选择状态
                if (templateSelectionManager != null) {
                    // 检查是否可以添加更多项目
                    // 但如果项目已经选中，允许从选中变为不选中
                    if (!currentItem.isSelected) {
                        // The limit is checked only when adding, so deselecting is always allowed
                        // even at the limit; a maximumCount of 0 or less disables the limit here,
                        // unlike the repository branch where size() >= 0 rejects every addition.
                        int currentCount = templateSelectionManager.getSelectionCount();
                        if (maximumCount > 0 && currentCount >= maximumCount) {
                            Log.d(TAG, "已达到最大选择数量: " + currentCount + "/" + maximumCount);
                            Toast.makeText(this, "最多只能选择" + maximumCount + "个项目", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    
                    // 使用模板页面的SelectionManager来切换选中状态
                    Log.d(TAG, "SelectionManager引用有效，开始切换选择状态");
                    // toggleSelection returns the new state, which is copied onto the list item
                    // below so the badge matches the manager.
                    boolean isSelected = templateSelectionManager.toggleSelection(currentItem);
                    Log.d(TAG, "TemplateGallery模式选择: " + currentItem.path + ", 结果: " + (isSelected ? "已选中" : "已取消"));
                    Log.d(TAG, "当前选中项目数: " + templateSelectionManager.getSelectionCount());
                    
                    // 更新UI - 确保选择状态正确
                    currentItem.isSelected = isSelected;
                    
                    // 从SelectionManager中获取正确的序号
                    if (isSelected) {
                        // The list item may be a different object than the one held by the
                        // manager, so its order is found with isSameItem (path first, then id)
                        // rather than by reference.
                        List<MediaItem> selectedItems = templateSelectionManager.getSelectedItems();
                        Log.d(TAG, "SelectionManager中有 " + selectedItems.size() + " 个选中项目");
                        boolean found = false;
                        for (MediaItem item : selectedItems) {
                            Log.d(TAG, "检查项目: " + item.path + " vs " + currentItem.path + ", selectedOrder=" + item.selectedOrder);
                            if (isSameItem(currentItem, item)) {
                                currentItem.selectedOrder = item.selectedOrder;
                                Log.d(TAG, "预览页设置序号: " + currentItem.path + " -> selectedOrder=" + item.selectedOrder);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            Log.w(TAG, "在SelectionManager中未找到匹配的项目: " + currentItem.path);
                        }
                    } else {
                        // A deselected item shows no number, so its order is reset to 0.
                        currentItem.selectedOrder = 0;
                        Log.d(TAG, "预览页取消选择: " + currentItem.path + " -> selectedOrder=0");
                    }
                    // updateUI re-reads the state from the manager and, if the order is still 0,
                    // derives it from the item's place in the selected list.
                    updateUI(currentIndex);
                } else {
                    // TemplateSelectionManager为空，记录日志并提示
                    Log.w(TAG, "TemplateSelectionManager为空，无法选择");
                    Toast.makeText(this, "选择功能暂时不可用", Toast.LENGTH_SHORT).show();
                    // With no manager nothing changes; the refresh just redraws the current state.
                    updateUI(currentIndex);
                }
            } else {
                // 使用MediaRepository管理选择状态
                if (currentItem.mediaType == Constants.MEDIA_TYPE_VIDEO) {
                    long videoDuration = currentItem.duration;
                    if (minVideoDuration > 0 && videoDuration < minVideoDuration) {
                        Toast.makeText(this, "请选择大于" + (int) (minVideoDuration / 1000) + "秒的视频", Toast.LENGTH_SHORT)
                            .show();
                        return;
                    }
                }
                
                // 检查是否可以添加更多项目
                // 但如果项目已经选中，允许从选中变为不选中
                if (!currentItem.isSelected) {
                    // In repository mode the count comes from the repository's shared selected
                    // list, so items selected on other screens count too.
                    if (MediaRepository.getInstance().getSelectedList().size() >= maximumCount) {
                        Log.d(TAG, "已达到最大选择数量: " + MediaRepository.getInstance().getSelectedList().size() + "/" + maximumCount);
                        Toast.makeText(this, "最多只能选择" + maximumCount + "个项目", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                
                // After toggling, updateUI copies isSelected and selectedOrder back from the
                // repository pool, which keeps the badge number in step with the main screen.
                MediaRepository.getInstance().toggleSelect(currentItem);
                updateUI(currentIndex);
            }
        });

        // 设置返回按钮
        ImageButton btnBack = findViewById(R.id.btn_back);
        // Selection changes were already written to the shared store on each click, so leaving
        // needs only finish().
        btnBack.setOnClickListener(v -> {
            if (isDestroyed) return;
            // 直接返回，不进行任何数据同步
            finish();
        });
        
        // 设置无障碍标签
        btnBack.setContentDescription(getString(R.string.gallery_btn_back));
    }

    /**
     * 更新UI，显示当前媒体项的文件名和选中状态
     */
    private void updateUI(int position) {
        // Returns without change after destroy, for an empty list or an out-of-range position, so
        // posted callbacks can call it without their own checks.
        if (isDestroyed || mediaList == null || mediaList.isEmpty() || position < 0 || position >= mediaList.size()) {
            return;
        }
        
        MediaItem currentItem = mediaList.get(position);
        
        // 加载文件名
        if (currentItem.fileName != null && !currentItem.fileName.isEmpty()) {
            videoName.setText(currentItem.fileName);
            videoName.setVisibility(View.VISIBLE);
        } else {
            videoName.setVisibility(View.GONE);
        }

        // 更新选中状态
        selectDot.setVisibility(View.VISIBLE);
        
        // 如果是从模板页面进入，根据模板页面的SelectionManager来更新选择状态
        if (isFromTemplateGallery) {
            if (templateSelectionManager != null) {
                // 从模板页面的SelectionManager来同步选择状态
                int wasOrder = currentItem.selectedOrder;
                // wasOrder is kept only for the warning log below.
                currentItem.isSelected = templateSelectionManager.isSelected(currentItem);
                
                // 首先重置序号，避免使用旧值
                currentItem.selectedOrder = 0;
                
                // 从模板页面的SelectionManager中获取选中项目列表
                List<MediaItem> selectedItems = templateSelectionManager.getSelectedItems();
                
                // Copies the order number from the manager's matching entry; a stale order was
                // cleared just above, so an unmatched item ends with 0.
                for (MediaItem item : selectedItems) {
                    if (isSameItem(currentItem, item)) {
                        currentItem.selectedOrder = item.selectedOrder;
                        Log.d(TAG, "预览页获取序号: " + currentItem.path + " -> selectedOrder=" + item.selectedOrder);
                        break;
                    }
                }
                
                // 如果项目被选中但没有找到序号，说明有问题
                if (currentItem.isSelected && currentItem.selectedOrder == 0) {
                    // Fallback when the item is selected but the manager's entry carries no order:
                    // the 1-based position in getSelectedItems is used, e.g. the third entry gets
                    // 3.
                    Log.w(TAG, "预览页序号异常: " + currentItem.path + " isSelected=true 但 selectedOrder=0, 原有序号=" + wasOrder);
                    // 强制按在选中列表中的位置计算序号
                    int order = 0;
                    for (MediaItem item : selectedItems) {
                        order++;
                        if (isSameItem(currentItem, item)) {
                            currentItem.selectedOrder = order;
                            Log.d(TAG, "预览页强制计算序号: " + currentItem.path + " -> selectedOrder=" + order);
                            break;
                        }
                    }
                }
                
                Log.d(TAG, "预览页UI更新: " + currentItem.path + ", isSelected=" + currentItem.isSelected + ", selectedOrder=" + currentItem.selectedOrder);
            }
        } else {
            // 从MediaRepository同步选中状态，确保与主页面一致
            String key = currentItem.id + "_" + currentItem.mediaType;
            // Pool entries are keyed by id, an underscore and the media type; when no entry exists
            // the item keeps its own flags.
            MediaItem item = MediaRepository.getInstance().getMediaPool().get(key);
            if (item != null) {
                currentItem.isSelected = item.isSelected;
                currentItem.selectedOrder = item.selectedOrder;
            }
        }
        // Checked after the sync so a disabled item hides the button whatever its selection state.
        boolean isDisabled = isItemDisabled(currentItem);
        
        Log.d(TAG, "updateUI: isFromTemplateGallery=" + isFromTemplateGallery + ", itemDisabled=" + isDisabled);
        
        // 根据禁用状态显示不同的UI
        if (isDisabled) {
            // 禁用项目 - 完全隐藏选择按钮
            selectDot.setVisibility(View.GONE);
            // Disabled and not clickable as well as hidden, so the click listener cannot fire for
            // this item.
            selectDot.setEnabled(false);
            selectDot.setClickable(false);
            Log.d(TAG, "预览页隐藏禁用项目的选择按钮: " + currentItem.path);
        } else {
            // 启用项目 - 显示选择按钮
            selectDot.setVisibility(View.VISIBLE);
            selectDot.setEnabled(true);
            selectDot.setClickable(true);
            Log.d(TAG, "预览页显示启用项目的选择按钮: " + currentItem.path);
            
            if (currentItem.isSelected) {
                // 选中样式，显示序号
                selectDot.setBackgroundResource(R.drawable.bg_selected_image);
                // The badge shows the order number, which is 0 if none could be found.
                selectDot.setText(String.valueOf(currentItem.selectedOrder));
            } else {
                // 未选中样式
                selectDot.setBackgroundResource(R.drawable.bg_unselected_circle);
                // Clearing the text removes a number left over from the previously shown item.
                selectDot.setText("");
            }
        }
    }

    /**
     * 获取项目在已选中列表中的顺序
     */
    private int getSelectedOrder(MediaItem item) {
        // Counts selected items in mediaList order, 1-based, comparing by reference; e.g. with
        // items 0 and 2 selected, item 2 returns 2, and an unselected or unknown item returns 0.
        int index = 1;
        for (MediaItem mediaItem : mediaList) {
            if (mediaItem.isSelected) {
                if (mediaItem == item) {
                    return index;
                }
                index++;
            }
        }
        return 0;
    }

    /**
     * 检查两个MediaItem是否是同一个项目
     * 比较路径和ID，避免使用对象引用比较
     */
    private boolean isSameItem(MediaItem item1, MediaItem item2) {
        // Path decides when both items have one, so equal paths match even with different ids;
        // otherwise both ids must be non-zero and equal, so two id-0 items never match.
        if (item1 == null || item2 == null) {
            return false;
        }
        // 优先比较路径
        if (item1.path != null && item2.path != null) {
            return item1.path.equals(item2.path);
        }
        // 如果没有路径，比较ID
        return (item1.id != 0 && item2.id != 0) && (item1.id == item2.id);
    }

    /**
     * 处理页面切换，根据媒体类型进行不同处理
     * 对于视频，交给VideoPlayerDelegate切换播放
     * 对于图片，暂停正在播放的视频
     */
    private void handlePageSwitch(int position) {
        // Also returns once the delegate is gone, which covers a retry that runs after onDestroy.
        if (isDestroyed || mediaList == null || position < 0 || position >= mediaList.size() || videoPlayerDelegate == null) {
            return;
        }
        
        MediaItem currentItem = mediaList.get(position);
        
        // 如果是视频，交给VideoPlayerDelegate切换播放
        if (currentItem.mediaType == Constants.MEDIA_TYPE_VIDEO) {
            // 获取当前页面的VideoPreviewFragment
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("f" + position);
            // When the fragment is missing or not a video fragment yet, the check is retried every
            // 100 ms while that page stays current; swiping away ends the retries.
            if (fragment instanceof VideoPreviewFragment) {
                VideoPreviewFragment videoFragment = (VideoPreviewFragment) fragment;
                // 使用VideoPlayerDelegate来处理Fragment切换
                videoPlayerDelegate.switchToFragment(videoFragment, currentItem);
            } else {
                // 如果Fragment还没有创建，延迟处理
                viewPager.postDelayed(() -> {
                    // Only a page that is still the one shown is switched to.
                    if (!isDestroyed && viewPager != null && viewPager.getCurrentItem() == position) {
                        handlePageSwitch(position);
                    }
                }, 100);
            }
        } else {
            // 如果是图片，暂停正在播放的视频
            videoPlayerDelegate.pause();
        }
    }
    
    /**
     * 获取VideoPlayerDelegate实例
     * @return VideoPlayerDelegate实例
     */
    public VideoPlayerDelegate getVideoPlayerDelegate() {
        // Exposes the single delegate created in onCreate; it returns null after onDestroy.
        return videoPlayerDelegate;
    }

    /**
     * 检查项目是否被禁用
     */
    private boolean isItemDisabled(MediaItem item) {
        // Stricter than isSameItem: both path and id must match, so an entry with the same path
        // but another id does not disable the item.
        Log.d(TAG, "检查项目是否禁用: " + item.path + ", disabledItems.size()=" + disabledItems.size());
        for (MediaItem disabledItem : disabledItems) {
            Log.d(TAG, "比较项目: " + disabledItem.path + " vs " + item.path);
            if (disabledItem.path.equals(item.path) && disabledItem.id == item.id) {
                Log.d(TAG, "项目被禁用: " + item.path);
                return true;
            }
        }
        Log.d(TAG, "项目未被禁用: " + item.path);
        return false;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // 暂停视频播放
        if (videoPlayerDelegate != null) {
            // Pausing here stops playback whenever the screen leaves the foreground, not only on
            // destroy.
            videoPlayerDelegate.pause();
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 标记为已销毁
        isDestroyed = true;
        
        // A screen recreated on rotation keeps the gallery's manager; only one that is closing drops it.
        if (isFromTemplateGallery && templateSelectionManager != null && isFinishing()) {
            // 通知主页面状态可能已改变
            Log.d(TAG, "预览页即将销毁，通知主页面状态可能已改变");
            // 重置SelectionManager引用
            templateSelectionManager = null;
        }
        
        // 清理ViewPager资源
        if (viewPager != null) {
            viewPager.unregisterOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {});
            // Detaching the adapter lets the pager drop its page fragments before the pager
            // reference is cleared.
            viewPager.setAdapter(null);
            viewPager = null;
        }
        
        // 清理视频播放代理
        if (videoPlayerDelegate != null) {
            // Releases the player held by the delegate; later calls go nowhere because the field
            // is then null and handlePageSwitch and onPause check it.
            videoPlayerDelegate.release();
            videoPlayerDelegate = null;
        }
        
        // 清理UI组件引用
        selectDot = null;
        // Views are dropped together with the list; updateUI never reaches them afterwards because
        // it returns early on isDestroyed.
        videoName = null;
        
        // 清理列表引用
        mediaList = null;
    }
}
