/*
 * Exposes to JavaScript a uni-app module that opens a native media gallery and a video crop
 * screen, extracts video frames as thumbnails, and sets or reads a display mode. Each open call
 * turns the JSON options into Intent extras, normally starts the activity for a result, and parks
 * the JS callback in one static slot. onActivityResult routes by request code to a handler that
 * converts the returned extras, invokes the parked callback and then clears it. Non-empty gallery
 * results also replace a static list of saved selections that JS can read back or clear.
 */
package com.jalbebex.gallery;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbebex.gallery.component.TemplateGalleryActivity;
import com.jalbebex.gallery.component.TemplateVideoCropActivity;
import com.jalbebex.gallery.constant.Constants;
import com.jalbebex.gallery.manager.MediaRepository;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.util.MediaUtils;
import com.jalbebex.gallery.util.VideoFrameExtractor;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All state is static, so every instance of the module shares it. Instance methods are needed only
 * where mUniSDKInstance supplies the context.
 */
public class JalbebexGalleryModule extends UniModule {
    private static final String TAG = "JalbebexGalleryModule";
    /**
     * Holds the one pending JS callback for the screen last opened with a callback. Both open
     * methods write it, and both result handlers read it and then clear it. Opening a second
     * screen before the first returns replaces the earlier callback, which can then no longer be
     * reached.
     */
    private static UniJSCallback currentCallback;
    
    // 保存已选择的媒体项（用于下次相册页面回显）
    private static List<MediaItem> savedSelectedItems = new ArrayList<>();
    
    // 全局显示模式变量，默认为视频模式 (1=全部, 2=图片, 3=视频)
    private static int globalDisplayMode = 3;

    private void setCallback(UniJSCallback callback) {
        // A null argument never reaches this, because both callers check first. A null callback
        // therefore leaves any earlier pending callback in place.
        currentCallback = callback;
    }

    private static UniJSCallback getCallback() {
        return currentCallback;
    }

    private static void clearCallback() {
        // Called by the result handlers, so a result that arrives later with no new open call
        // finds no callback and is dropped.
        currentCallback = null;
    }
    
    /**
     * 保存已选择的媒体项到静态变量（覆盖模式）
     */
    private static void saveSelectedItems(List<MediaItem> items) {
        // Clearing before copying makes this a replace, not a merge. A null or empty list leaves
        // nothing saved. A list of three items leaves exactly those three, whatever was saved
        // before.
        savedSelectedItems.clear();
        if (items != null && !items.isEmpty()) {
            savedSelectedItems.addAll(items);
            Log.d(TAG, "保存已选择项: " + savedSelectedItems.size() + " 个媒体项");
        }
    }
    
    /**
     * 获取上次保存的已选择媒体项（用于相册页面初始化回显）
     */
    private static List<MediaItem> getSavedSelectedItems() {
        // Returns a fresh list so callers can iterate or modify it without touching the saved one.
        // The MediaItem objects inside are the same instances, not copies.
        return new ArrayList<>(savedSelectedItems);
    }
    
    /**
     * 清除保存的已选择媒体项
     */
    private static void clearSavedSelectedItems() {
        // Only empties the saved list. It does not affect the MediaRepository selection that
        // clearSelectedMedia clears.
        savedSelectedItems.clear();
        Log.d(TAG, "清除保存的已选择项");
    }

    /**
     * 打开模板相册页面
     * 1. 如果没有传入selectedItems参数，不进行默认回显
     * 2. 每次都用TemplateGalleryActivity返回的结果替换全局变量
     * 3. 回调数据就是TemplateGalleryActivity返回的已选择媒体文件
     */
    @UniJSMethod(uiThread = true)
    public void openTemplateGallery(JSONObject options, UniJSCallback callback) {
        // Builds the gallery Intent from optional options, launches it under
        // REQUEST_TEMPLATE_GALLERY and parks the callback. The callback gets nothing now, only
        // later from handleActivityResult as a JSON array of picked items. When options is null,
        // no extras are added at all, so the gallery sees none of the maximumCount or
        // single-selection values set below.
        try {
            Log.d(TAG, "打开模板相册页面");
            
            // 创建 Intent
            Intent intent = new Intent(mUniSDKInstance.getContext(), TemplateGalleryActivity.class);
            
            // 设置默认标签页
            if (options != null) {
                try {
                    // defaultTab is forwarded only when it is present and non-empty. An empty
                    // string is treated like a missing key.
                    if (options.containsKey("defaultTab")) {
                        String defaultTab = options.getString("defaultTab");
                        if (defaultTab != null && !defaultTab.isEmpty()) {
                            intent.putExtra("defaultTab", defaultTab);
                        }
                    }
                    
                    // 设置多选参数
                    if (options.containsKey("allowMultipleSelection")) {
                        // fastjson's getBooleanValue gives false for a null value. Whatever is put
                        // here is overwritten a few lines below, because the maximumCount block
                        // always writes allowMultipleSelection again under the same extra key.
                        boolean allowMultiple = options.getBooleanValue("allowMultipleSelection");
                        intent.putExtra("allowMultipleSelection", allowMultiple);
                    }
                    
                    // 设置多项相同条目组合选择参数
                    if (options.containsKey("allowMultipleSelectionOfSameItem")) {
                        boolean allowSameItem = options.getBooleanValue("allowMultipleSelectionOfSameItem");
                        intent.putExtra("allowMultipleSelectionOfSameItem", allowSameItem);
                    }
                    
                    // 设置最小视频时长参数
                    if (options.containsKey("minVideoDuration")) {
                        // Only positive values are forwarded, so 0 or a negative number behaves as
                        // if the key were missing. The same rule holds for maxVideoDuration below.
                        long minVideoDuration = options.getLongValue("minVideoDuration");
                        if (minVideoDuration > 0) {
                            intent.putExtra("minVideoDuration", minVideoDuration);
                        }
                    }
                    
                    // 设置最大视频时长参数
                    if (options.containsKey("maxVideoDuration")) {
                        long maxVideoDuration = options.getLongValue("maxVideoDuration");
                        if (maxVideoDuration > 0) {
                            intent.putExtra("maxVideoDuration", maxVideoDuration);
                        }
                    }
                    
                    // 设置最大可选择数量
                    if (options.containsKey("maximumCount")) {
                        // maximumCount sets both the limit and multi-selection. 5 gives
                        // maximumCount 5 with allowMultipleSelection true. 1 gives 1 with false.
                        // 0, -3 or 120 fall outside 1..99 and are reset to 1 with single
                        // selection. This overrides any allowMultipleSelection passed explicitly.
                        int maximumCount = options.getIntValue("maximumCount");
                        if (maximumCount > 0 && maximumCount <= 99) {
                            intent.putExtra("maximumCount", maximumCount);
                            intent.putExtra("allowMultipleSelection", maximumCount > 1);
                        } else {
                            intent.putExtra("maximumCount", 1);
                            intent.putExtra("allowMultipleSelection", false);
                        }
                    } else {
                        // Without maximumCount the gallery is forced to single selection, even
                        // when allowMultipleSelection was true.
                        intent.putExtra("maximumCount", 1);
                        intent.putExtra("allowMultipleSelection", false);
                    }
                    
                    // 处理selectedItems参数：传入了则交给相册组件回显，否则不回显
                    List<MediaItem> paramSelectedItems = parseSelectedItemsFromOptions(options);
                    // Items are passed only when parsing produced at least one usable entry. A
                    // null result and an empty list both leave the gallery with no preselection.
                    // The list saved from a previous gallery run is not consulted here.
                    if (paramSelectedItems != null && !paramSelectedItems.isEmpty()) {
                        ArrayList<MediaItem> itemsToPass = new ArrayList<>(paramSelectedItems);
                        intent.putParcelableArrayListExtra("selectedItems", itemsToPass);
                    }
                    
                } catch (Exception e) {
                    // A failure part way through parsing is only logged. Extras already added stay
                    // on the Intent, and the gallery still opens.
                    Log.e(TAG, "解析JSON参数失败", e);
                }
            }
            
            // 在Activity Context中启动
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, Constants.REQUEST_TEMPLATE_GALLERY);
            } else {
                // A non-Activity context has no startActivityForResult, so the screen opens
                // without a result and onActivityResult is not called for this launch. The
                // callback is still stored below.
                mUniSDKInstance.getContext().startActivity(intent);
            }
            
            // This method runs on the UI thread, so the activity result cannot be delivered before
            // it returns. Storing the callback after the launch is therefore still in time.
            if (callback != null) {
                setCallback(callback);
            }
            
        } catch (Exception e) {
            // A launch failure reports a plain error string rather than a map, and no callback is
            // stored.
            Log.e(TAG, "打开模板相册页面失败", e);
            if (callback != null) {
                callback.invoke("error: 打开模板相册页面失败: " + e.getMessage());
            }
        }
    }

    /**
     * 打开模板视频裁剪页面
     */
    @UniJSMethod(uiThread = true)
    public void openTemplateVideoCrop(JSONObject options, UniJSCallback callback) {
        // Converts options into a VideoCropParams, launches the crop screen under
        // REQUEST_TEMPLATE_VIDEO_CROP and parks the callback for handleVideoCropResult. videoPath
        // is the only required key. A missing or blank value stops here with an error string, and
        // nothing is launched.
        try {
            Log.d(TAG, "打开模板视频裁剪页面");
            
            // 创建 Intent
            Intent intent = new Intent(mUniSDKInstance.getContext(), TemplateVideoCropActivity.class);
            
            // 判断是否满足构造VideoCropParams的前提条件
            // options参数是一个json，至少要有videoPath一个键值对
            if (options != null && options.size() > 0) {
                // 传入了参数，尝试创建VideoCropParams
                VideoCropParams videoCropParams = createVideoCropParams(options);
                // createVideoCropParams returns null when videoPath is absent or blank, and also
                // when reading any unguarded option throws. All of these are reported as a missing
                // path.
                if (videoCropParams != null) {
                    // 发送VideoCropParams给TemplateVideoCropActivity
                    intent.putExtra("videoCropParams", videoCropParams);
                    
                    Log.d(TAG, "传递裁剪参数: " + videoCropParams.toString());
                    Log.d(TAG, "传入参数: " + options.toString());
                } else {
                    // 创建VideoCropParams失败，可能是videoPath参数缺失
                    Log.e(TAG, "创建VideoCropParams失败，参数不完整");
                    if (callback != null) {
                        callback.invoke("error: 视频路径参数缺失");
                    }
                    // Returning here skips both the launch and setCallback. The callback is
                    // invoked once with the error and never parked.
                    return;
                }
            } else {
                // 没有参数或参数不完整，返回错误
                Log.e(TAG, "参数不完整，无法创建VideoCropParams");
                if (callback != null) {
                    callback.invoke("error: 参数不完整，videoPath参数缺失");
                }
                // Reached for null options and for an empty object {}, neither of which can
                // contain videoPath.
                return;
            }
            
            // 启动 TemplateVideoCropActivity 并等待返回结果
            if (mUniSDKInstance.getContext() instanceof Activity) {
                ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, Constants.REQUEST_TEMPLATE_VIDEO_CROP);
            } else {
                // As with the gallery, plain startActivity delivers no result, so
                // handleVideoCropResult is not reached from this launch.
                mUniSDKInstance.getContext().startActivity(intent);
            }
            
            // 保存回调函数，等待裁剪完成后调用
            if (callback != null) {
                setCallback(callback);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "打开模板视频裁剪页面失败", e);
            if (callback != null) {
                callback.invoke("error: 打开模板视频裁剪页面失败: " + e.getMessage());
            }
        }
    }

    /**
     * 从JSON参数中解析selectedItems
     */
    private List<MediaItem> parseSelectedItemsFromOptions(JSONObject options) {
        // Accepts selectedItems either as an array of item objects or as an object whose values
        // are item objects, converting each with createMediaItemFromJson. Returns null when the
        // key is missing, holds an empty array or object, has another type, or parsing throws.
        // Entries that are null or lack a path are skipped, so non-empty input can still yield an
        // empty list.
        if (options != null && options.containsKey("selectedItems")) {
            // 打印整个options参数
            Log.d(TAG, "接收到参数: " + options.toJSONString());
            
            try {
                Object selectedItemsObj = options.get("selectedItems");
                
                // 处理数组格式
                if (selectedItemsObj instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) selectedItemsObj;
                    if (jsonArray.size() > 0) {
                        List<MediaItem> paramSelectedItems = new ArrayList<>();
                        
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JSONObject mediaItemJson = jsonArray.getJSONObject(i);
                            // Null elements in the array are skipped rather than failing the
                            // parse.
                            if (mediaItemJson != null) {
                                MediaItem mediaItem = createMediaItemFromJson(mediaItemJson);
                                if (mediaItem != null) {
                                    paramSelectedItems.add(mediaItem);
                                }
                            }
                        }
                        
                        Log.d(TAG, "使用前端传入的已选择项(数组格式): " + paramSelectedItems.size() + " 个媒体项");
                        return paramSelectedItems;
                    }
                }
                // 处理对象格式 (key-value形式)
                else if (selectedItemsObj instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) selectedItemsObj;
                    if (!jsonObject.isEmpty()) {
                        List<MediaItem> paramSelectedItems = new ArrayList<>();
                        
                        // Keys are ignored and only the values are used, in the order keySet
                        // yields them. Example: {"a":{"path":"/x.jpg"},"b":{}} gives one item,
                        // because the second value has no path.
                        for (String key : jsonObject.keySet()) {
                            JSONObject mediaItemJson = jsonObject.getJSONObject(key);
                            if (mediaItemJson != null) {
                                MediaItem mediaItem = createMediaItemFromJson(mediaItemJson);
                                if (mediaItem != null) {
                                    paramSelectedItems.add(mediaItem);
                                }
                            }
                        }
                        
                        Log.d(TAG, "使用前端传入的已选择项(对象格式): " + paramSelectedItems.size() + " 个媒体项");
                        return paramSelectedItems;
                    }
                } else {
                    // Strings, numbers and null values end up here and produce no preselection.
                    Log.w(TAG, "selectedItems参数类型不支持: " + 
                        (selectedItemsObj != null ? selectedItemsObj.getClass().getName() : "null"));
                }
            } catch (Exception e) {
                Log.w(TAG, "解析selectedItems参数失败", e);
            }
        } else {
            Log.d(TAG, "没有selectedItems参数");
        }
        return null;
    }

    /**
     * 从JSON对象创建MediaItem
     */
    private MediaItem createMediaItemFromJson(JSONObject mediaItemJson) {
        // Builds a MediaItem from one JSON entry and requires a non-blank path. Each numeric field
        // missing from the entry becomes 0 through fastjson's getLongValue.
        if (mediaItemJson == null) {
            return null;
        }
        
        try {
            // 重要：首先获取path字段，如果path为空则不创建MediaItem
            String path = mediaItemJson.getString("path");
            // A path of only spaces is rejected as well, so the caller skips the entry instead of
            // adding an item without a location.
            if (path == null || path.trim().isEmpty()) {
                Log.w(TAG, "path字段为空，跳过此媒体项");
                return null;
            }
            
            String type = mediaItemJson.getString("type");
            long duration = mediaItemJson.getLongValue("duration");
            long size = mediaItemJson.getLongValue("size");
            // The key date_token matches what getSavedSelectedItems and handleActivityResult
            // write, so items round-trip between the outgoing JSON and this parser.
            long dateTaken = mediaItemJson.getLongValue("date_token");
            // The outgoing JSON writes the id as "id", so an item handed back reads it there;
            // "itemId" is still accepted.
            long id = mediaItemJson.containsKey("id") ? mediaItemJson.getLongValue("id") : mediaItemJson.getLongValue("itemId");
            
            // 3=视频, 1=图片
            int mediaType = "video".equals(type) || "1".equals(type) ? Constants.MEDIA_TYPE_VIDEO : Constants.MEDIA_TYPE_IMAGE;
            
            // Only the type string "video" or "1" selects video. "photo", any other text or a
            // missing type gives an image. The display string is derived from the raw duration
            // number, so a missing duration is formatted from 0.
            String formattedDuration = MediaUtils.formatDuration(duration);
            
            MediaItem mediaItem = new MediaItem(id, path, mediaType, duration, formattedDuration, dateTaken);
            // size is not a constructor argument, so it is assigned to the field afterwards.
            mediaItem.size = size;
            
            Log.d(TAG, "创建MediaItem成功: path=" + path + ", type=" + type + ", duration=" + duration);
            return mediaItem;
            
        } catch (Exception e) {
            Log.e(TAG, "创建MediaItem失败", e);
        }
        
        return null;
    }

    /**
     * 根据JSON参数创建VideoCropParams
     * videoPath 是必传参数
     * 其他参数有默认值
     */
    private VideoCropParams createVideoCropParams(JSONObject options) {
        // Maps the crop options onto a VideoCropParams and fills a default for every optional key
        // except cropEndTime. An exception outside the guarded cropArea and transformState blocks
        // makes the whole method return null. The caller reports that as a missing video path.
        try {
            // 检查必传参数videoPath
            if (!options.containsKey("videoPath")) {
                Log.e(TAG, "videoPath参数缺失");
                return null;
            }
            
            String videoPath = options.getString("videoPath");
            // A blank string fails the same way as a missing key.
            if (videoPath == null || videoPath.trim().isEmpty()) {
                Log.e(TAG, "videoPath参数为空");
                return null;
            }
            
            // 创建VideoCropParams对象
            VideoCropParams params = new VideoCropParams();
            
            // 设置必传参数
            params.videoPath = videoPath;
            
            // 其他JSON参数，有值就使用否则就用默认值
            
            // originalFileSize - 默认为0
            if (options.containsKey("originalFileSize")) {
                // The four original* values default to 0 when absent. getLongValue and getIntValue
                // also give 0 for a key that is present but null.
                params.originalFileSize = options.getLongValue("originalFileSize");
            } else {
                params.originalFileSize = 0;
            }
            
            // originalWidth - 默认为0
            if (options.containsKey("originalWidth")) {
                params.originalWidth = options.getIntValue("originalWidth");
            } else {
                params.originalWidth = 0;
            }
            
            // originalHeight - 默认为0
            if (options.containsKey("originalHeight")) {
                params.originalHeight = options.getIntValue("originalHeight");
            } else {
                params.originalHeight = 0;
            }
            
            // originalDuration - 默认为0
            if (options.containsKey("originalDuration")) {
                params.originalDuration = options.getLongValue("originalDuration");
            } else {
                params.originalDuration = 0;
            }
            
            // 记录视频原始信息（便于调试）
            Log.d(TAG, "设置视频原始信息: size=" + params.originalFileSize + 
                  ", width=" + params.originalWidth + 
                  ", height=" + params.originalHeight + 
                  ", duration=" + params.originalDuration);
            
            // cropStartTime - 默认为0
            if (options.containsKey("cropStartTime")) {
                // cropStartTime defaults to 0, the start of the video. The summary log below
                // treats it as milliseconds.
                params.cropStartTime = options.getLongValue("cropStartTime");
            } else {
                params.cropStartTime = 0;
            }
            
            // cropEndTime - 可选，没有传入时不设置
            if (options.containsKey("cropEndTime")) {
                // Without cropEndTime the field keeps whatever VideoCropParams assigns on its own.
                // It is the only crop option with no default chosen here.
                params.cropEndTime = options.getLongValue("cropEndTime");
            }
            
            // outputPath - 传入非空值时使用，否则为null
            if (options.containsKey("outputPath")) {
                // A blank outputPath counts as none and leaves params.outputPath null.
                String inputOutputPath = options.getString("outputPath");
                if (inputOutputPath != null && !inputOutputPath.trim().isEmpty()) {
                    params.outputPath = inputOutputPath;
                } else {
                    params.outputPath = null;
                }
            } else {
                params.outputPath = null;
            }
            
            // mode - 默认为"template"
            if (options.containsKey("mode")) {
                // A blank mode falls back to "template", just like a missing one.
                String mode = options.getString("mode");
                if (mode != null && !mode.trim().isEmpty()) {
                    params.mode = mode;
                } else {
                    params.mode = "template";
                }
            } else {
                params.mode = "template";
            }
            
            // cropArea - 默认为[0,0,1,1] (整个视频)
            if (options.containsKey("cropArea")) {
                // cropArea is read as an array, and only its first four numbers are used: [0.1,
                // 0.2, 0.9, 0.8, 5] becomes {0.1, 0.2, 0.9, 0.8}. Fewer than four entries, or any
                // exception while reading it, selects Constants.DEFAULT_CROP_AREA instead.
                try {
                    // 支持数组格式的cropArea
                    JSONArray cropAreaArray = options.getJSONArray("cropArea");
                    if (cropAreaArray.size() >= 4) {
                        float[] cropArea = new float[4];
                        for (int i = 0; i < 4; i++) {
                            cropArea[i] = cropAreaArray.getFloatValue(i);
                        }
                        params.cropArea = cropArea;
                    } else {
                        params.cropArea = Constants.DEFAULT_CROP_AREA;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "cropArea参数格式错误", e);
                    params.cropArea = Constants.DEFAULT_CROP_AREA;
                }
            } else {
                // An absent cropArea gets a new array spanning (0,0) to (1,1), the full frame.
                params.cropArea = new float[]{0f, 0f, 1f, 1f}; // 整个视频区域
            }
            
            // transformState - 可选的视频变换状态
            if (options.containsKey("transformState")) {
                // transformState is optional. When it is absent, setVideoTransformState is never
                // called. A malformed value is only logged, and the params are still returned.
                try {
                    JSONObject transformStateObj = options.getJSONObject("transformState");
                    if (transformStateObj != null) {
                        // 从JSON对象中解析变换状态，缺失的字段使用默认值
                        float baseScale = transformStateObj.containsKey("baseScale") ? 
                            transformStateObj.getFloatValue("baseScale") : 1.0f;
                        // Each missing field gets a neutral value. For example, {"currentScale":2}
                        // gives baseScale 1.0, currentScale 2.0, transX and transY 0.0, and both
                        // flags false.
                        float currentScale = transformStateObj.containsKey("currentScale") ? 
                            transformStateObj.getFloatValue("currentScale") : 1.0f;
                        float transX = transformStateObj.containsKey("transX") ? 
                            transformStateObj.getFloatValue("transX") : 0.0f;
                        float transY = transformStateObj.containsKey("transY") ? 
                            transformStateObj.getFloatValue("transY") : 0.0f;
                        boolean userHasScaled = transformStateObj.containsKey("userHasScaled") ? 
                            transformStateObj.getBooleanValue("userHasScaled") : false;
                        boolean isEmergencyMode = transformStateObj.containsKey("isEmergencyMode") ? 
                            transformStateObj.getBooleanValue("isEmergencyMode") : false;
                        
                        // 设置视频变换状态
                        params.setVideoTransformState(baseScale, currentScale, transX, transY, userHasScaled, isEmergencyMode);
                        
                        Log.d(TAG, "设置视频变换状态: " + params.getVideoTransformStateString());
                    }
                } catch (Exception e) {
                    Log.w(TAG, "transformState参数格式错误", e);
                }
            }
            
            // Times are printed both raw and divided by 1000f, so a cropStartTime of 2500 logs as
            // 2500ms (2.5s).
            Log.d(TAG, "创建VideoCropParams成功: videoPath=" + params.videoPath + 
                ", startTime=" + params.cropStartTime + "ms (" + (params.cropStartTime / 1000f) + "s)" +
                ", endTime=" + params.cropEndTime + "ms (" + (params.cropEndTime / 1000f) + "s)" +
                ", mode=" + params.mode +
                ", originalSize=" + params.originalFileSize +
                ", originalWidth=" + params.originalWidth +
                ", originalHeight=" + params.originalHeight +
                ", originalDuration=" + params.originalDuration + "ms" +
                ", transformState=" + params.getVideoTransformStateString());
            
            return params;
            
        } catch (Exception e) {
            Log.e(TAG, "创建VideoCropParams失败", e);
            return null;
        }
    }

    /**
     * 获取指定视频文件在特定时间点的帧缩略图
     * 专门用于获取视频封面图
     */
    @UniJSMethod(uiThread = false)
    public void getVideoThumbnail(JSONObject options, UniJSCallback callback) {
        // Runs off the UI thread, and frame extraction happens synchronously inside this call. It
        // checks videoPath and that the file exists, applies defaults, and hands everything to
        // VideoFrameExtractor.extractVideoFrame. A non-null returned path means success and is
        // sent back in a map; null becomes an error string.
        try {
            Log.d(TAG, "开始获取视频帧封面");
            
            if (options == null || !options.containsKey("videoPath")) {
                Log.e(TAG, "videoPath参数缺失");
                if (callback != null) {
                    callback.invoke("error: videoPath参数缺失");
                }
                return;
            }
            
            String videoPath = options.getString("videoPath");
            if (videoPath == null || videoPath.trim().isEmpty()) {
                Log.e(TAG, "videoPath参数为空");
                if (callback != null) {
                    callback.invoke("error: videoPath参数为空");
                }
                return;
            }
            
            // 检查文件是否存在
            File videoFile = new File(videoPath);
            // The path is treated as a local file path. A content URI or remote URL string does
            // not exist as a File and is rejected here.
            if (!videoFile.exists()) {
                Log.e(TAG, "视频文件不存在: " + videoPath);
                if (callback != null) {
                    callback.invoke("error: 视频文件不存在");
                }
                return;
            }
            
            // 获取可选参数
            long timeMs = options.containsKey("timeMs") ? options.getLongValue("timeMs") : 0;
            // Supplied width and height are passed through without range checks; only quality is
            // validated.
            int width = options.containsKey("width") ? options.getIntValue("width") : Constants.DEFAULT_THUMBNAIL_WIDTH;
            int height = options.containsKey("height") ? options.getIntValue("height") : Constants.DEFAULT_THUMBNAIL_HEIGHT;
            int quality = options.containsKey("quality") ? options.getIntValue("quality") : Constants.DEFAULT_THUMBNAIL_QUALITY;
            // 质量超出0-100范围时使用默认值
            if (quality < 0 || quality > 100) {
                // An out-of-range quality is replaced by the default, not clipped. So 150 becomes
                // DEFAULT_THUMBNAIL_QUALITY, not 100.
                quality = Constants.DEFAULT_THUMBNAIL_QUALITY;
            }
            // thumbnailPath is passed as given, including null when the key is absent.
            String thumbnailPath = options.containsKey("thumbnailPath") ? options.getString("thumbnailPath") : null;
            
            Log.d(TAG, "提取参数: videoPath=" + videoPath + ", timeMs=" + timeMs + 
                  ", width=" + width + ", height=" + height + ", quality=" + quality);
            
            // 提取视频帧
            String resultPath = VideoFrameExtractor.extractVideoFrame(
                mUniSDKInstance.getContext(), videoPath, timeMs, width, height, quality, thumbnailPath);
            
            // The timeMs in the result echoes the requested time; it does not come from the
            // extractor.
            if (resultPath != null) {
                Log.d(TAG, "视频帧提取成功: " + resultPath);
                if (callback != null) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", true);
                    result.put("thumbnailPath", resultPath);
                    result.put("videoPath", videoPath);
                    result.put("timeMs", timeMs);
                    callback.invoke(result);
                }
            } else {
                Log.e(TAG, "视频帧提取失败");
                if (callback != null) {
                    callback.invoke("error: 视频帧提取失败");
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "获取视频帧封面失败", e);
            if (callback != null) {
                callback.invoke("error: 获取视频帧封面失败: " + e.getMessage());
            }
        }
    }

    /**
     * 设置相册的全局显示模式
     * @param modeObj 显示模式 (1=全部, 2=图片, 3=视频)
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void setGlobalDisplayMode(Object modeObj, UniJSCallback callback) {
        // Accepts the mode as a number, a numeric string or anything else, and always stores 1, 2
        // or 3, with 3 as the fallback. Examples: 2 and "2" give 2; 2.9 gives 2 through intValue;
        // "abc", null, a JSON object, 0 or 4 all give 3. The result map echoes the stored value,
        // so JS can see when its input was replaced.
        try {
            Log.d(TAG, "setGlobalDisplayMode 被调用，参数类型: " + 
                (modeObj != null ? modeObj.getClass().getName() : "null") + 
                ", 值: " + modeObj);
            
            int mode;
            
            // 灵活处理不同类型的输入
            if (modeObj instanceof Number) {
                // 处理数字类型 (Integer, Long, Double等)
                mode = ((Number) modeObj).intValue();
            } else if (modeObj instanceof String) {
                // 处理字符串类型
                try {
                    // Integer.parseInt does not trim, so " 2" fails and falls back to 3.
                    mode = Integer.parseInt((String) modeObj);
                } catch (NumberFormatException e) {
                    Log.w(TAG, "无法解析显示模式字符串: " + modeObj);
                    mode = 3; // 使用默认值
                }
            } else if (modeObj == null) {
                Log.w(TAG, "显示模式参数为null，使用默认值 3（视频模式）");
                mode = 3;
            } else {
                Log.w(TAG, "不支持的参数类型: " + modeObj.getClass().getName() + "，使用默认值 3（视频模式）");
                mode = 3;
            }
            
            // 验证模式值是否有效
            if (mode < 1 || mode > 3) {
                Log.w(TAG, "无效的显示模式: " + mode + "，使用默认值 3（视频模式）");
                mode = 3;
            }
            
            // 设置全局变量
            globalDisplayMode = mode;
            
            Log.d(TAG, "设置全局显示模式: " + globalDisplayMode + " (1=全部, 2=图片, 3=视频)");
            
            // 返回成功结果
            if (callback != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("displayMode", globalDisplayMode);
                result.put("message", "全局显示模式设置成功");
                Log.d(TAG, "返回结果: " + result.toString());
                callback.invoke(result);
            } else {
                Log.w(TAG, "回调函数为null，无法返回结果");
            }
            
        } catch (Exception e) {
            Log.e(TAG, "设置全局显示模式失败", e);
            if (callback != null) {
                // The map reports the current mode. That is still the old value if the failure
                // happened before the assignment above.
                Map<String, Object> result = new HashMap<>();
                result.put("success", false);
                result.put("error", "设置全局显示模式失败: " + e.getMessage());
                result.put("displayMode", globalDisplayMode); // 返回当前值
                Log.e(TAG, "返回错误结果: " + result.toString());
                callback.invoke(result);
            }
        }
    }

    /**
     * 获取当前的全局显示模式
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = true)
    public void getGlobalDisplayMode(UniJSCallback callback) {
        // Without a callback the method does nothing. The description treats any value other than
        // 1 or 2 as video mode, and the setter only ever stores 1, 2 or 3.
        if (callback != null) {
            try {
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("displayMode", globalDisplayMode);
                result.put("description", 
                    globalDisplayMode == 1 ? "全部模式" :
                    globalDisplayMode == 2 ? "图片模式" : "视频模式");
                callback.invoke(result);
            } catch (Exception e) {
                Log.e(TAG, "获取全局显示模式失败", e);
                if (callback != null) {
                    callback.invoke("error: 获取全局显示模式失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * 获取当前的全局显示模式
     */
    public static int getGlobalDisplayMode() {
        // Static, so code outside a module instance can read the current mode directly.
        return globalDisplayMode;
    }

    /**
     * 清除保存的已选择媒体项（公开方法）
     */
    @UniJSMethod(uiThread = true)
    public void clearSavedSelectedItems(UniJSCallback callback) {
        // This public overload takes a callback and delegates to the private no-argument version.
        // Java chooses between them by parameter count.
        try {
            Log.d(TAG, "清除保存的已选择项");
            clearSavedSelectedItems();
            
            if (callback != null) {
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("message", "已清除保存的媒体选择数据");
                callback.invoke(result);
            }
        } catch (Exception e) {
            Log.e(TAG, "清除保存的已选择项失败", e);
            if (callback != null) {
                callback.invoke("error: 清除保存的已选择项失败: " + e.getMessage());
            }
        }
    }

    /**
     * 清空选中的媒体（公开方法）
     */
    @UniJSMethod(uiThread = true)
    public void clearSelectedMedia() {
        try {
            Log.d(TAG, "清空所有选中的媒体");
            // Clears the selection held by the MediaRepository singleton, which is separate from
            // savedSelectedItems. What getSavedSelectedItems returns is left unchanged. Errors are
            // only logged because there is no callback.
            MediaRepository.getInstance().clearSelectedList();
            Log.d(TAG, "已清空所有选中的媒体");
        } catch (Exception e) {
            Log.e(TAG, "清空选中的媒体失败", e);
        }
    }

    /**
     * 获取上次保存的已选择媒体项（公开方法）
     */
    @UniJSMethod(uiThread = true)
    public void getSavedSelectedItems(UniJSCallback callback) {
        try {
            // Works on a copy of the saved list, built by the private no-argument overload with
            // the same name.
            List<MediaItem> savedItems = getSavedSelectedItems();
            
            if (callback != null) {
                // An empty saved list yields an empty JSON array rather than an error. A null
                // callback skips building any JSON.
                if (!savedItems.isEmpty()) {
                    JSONArray array = new JSONArray();
                    for (MediaItem item : savedItems) {
                        JSONObject itemJson = new JSONObject();
                        itemJson.put("path", item.path);
                        // Same field layout as handleActivityResult, so JS receives what the last
                        // gallery result produced and can pass it back as selectedItems. Any media
                        // type other than video is labelled photo.
                        itemJson.put("type", item.mediaType == Constants.MEDIA_TYPE_VIDEO ? "video" : "photo");
                        itemJson.put("duration", item.duration);
                        itemJson.put("size", item.size);
                        itemJson.put("date_token", item.dateTaken);
                        itemJson.put("id", item.id);
                        array.add(itemJson);
                    }
                    
                    Log.d(TAG, "返回保存的已选择项: " + array.size() + " 个媒体项");
                    callback.invoke(array);
                } else {
                    Log.d(TAG, "没有保存的已选择项");
                    callback.invoke(new JSONArray());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取保存的已选择项失败", e);
            if (callback != null) {
                callback.invoke("error: 获取保存的已选择项失败: " + e.getMessage());
            }
        }
    }

    /**
     * 获取高质量的视频帧封面图
     * 专门用于获取高质量视频封面图
     */
    @UniJSMethod(uiThread = false)
    public void getHighQualityVideoThumbnail(JSONObject options, UniJSCallback callback) {
        // Same flow as getVideoThumbnail, but width, height and quality default to the
        // HIGH_QUALITY_* constants, and the result map also carries quality "high".
        try {
            Log.d(TAG, "开始获取高质量视频帧封面");
            
            if (options == null || !options.containsKey("videoPath")) {
                Log.e(TAG, "videoPath参数缺失");
                if (callback != null) {
                    callback.invoke("error: videoPath参数缺失");
                }
                return;
            }
            
            String videoPath = options.getString("videoPath");
            if (videoPath == null || videoPath.trim().isEmpty()) {
                Log.e(TAG, "videoPath参数为空");
                if (callback != null) {
                    callback.invoke("error: videoPath参数为空");
                }
                return;
            }
            
            // 检查文件是否存在
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                Log.e(TAG, "视频文件不存在: " + videoPath);
                if (callback != null) {
                    callback.invoke("error: 视频文件不存在");
                }
                return;
            }
            
            // 获取可选参数
            long timeMs = options.containsKey("timeMs") ? options.getLongValue("timeMs") : 0;
            int width = options.containsKey("width") ? options.getIntValue("width") : Constants.HIGH_QUALITY_THUMBNAIL_WIDTH;
            int height = options.containsKey("height") ? options.getIntValue("height") : Constants.HIGH_QUALITY_THUMBNAIL_HEIGHT;
            int quality = options.containsKey("quality") ? options.getIntValue("quality") : Constants.HIGH_QUALITY_THUMBNAIL_QUALITY; // 更高质量
            // 质量超出0-100范围时使用默认值
            if (quality < 0 || quality > 100) {
                quality = Constants.HIGH_QUALITY_THUMBNAIL_QUALITY;
            }
            String thumbnailPath = options.containsKey("thumbnailPath") ? options.getString("thumbnailPath") : null;
            
            Log.d(TAG, "高质量提取参数: videoPath=" + videoPath + ", timeMs=" + timeMs + 
                  ", width=" + width + ", height=" + height + ", quality=" + quality);
            
            // 提取高质量视频帧
            String resultPath = VideoFrameExtractor.extractVideoFrame(
                mUniSDKInstance.getContext(), videoPath, timeMs, width, height, quality, thumbnailPath);
            
            if (resultPath != null) {
                Log.d(TAG, "高质量视频帧提取成功: " + resultPath);
                if (callback != null) {
                    Map<String, Object> result = new HashMap<>();
                    result.put("success", true);
                    result.put("thumbnailPath", resultPath);
                    result.put("videoPath", videoPath);
                    result.put("timeMs", timeMs);
                    // "high" is a fixed label, even when the caller supplied a low quality number.
                    result.put("quality", "high");
                    callback.invoke(result);
                }
            } else {
                Log.e(TAG, "高质量视频帧提取失败");
                if (callback != null) {
                    callback.invoke("error: 高质量视频帧提取失败");
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "获取高质量视频帧封面失败", e);
            if (callback != null) {
                callback.invoke("error: 获取高质量视频帧封面失败: " + e.getMessage());
            }
        }
    }

    /**
     * 处理Activity返回结果
     * 替换已保存的选择数据为相册组件返回的数据
     */
    public static void handleActivityResult(int resultCode, Intent data) {
        // Converts the gallery's returned media_items into a JSON array for the parked callback.
        // With no parked callback it returns at once, before the saved list is touched. A result
        // arriving without a pending call therefore changes nothing.
        UniJSCallback callback = getCallback();
        if (callback == null) {
            Log.w(TAG, "没有回调函数，无法处理结果");
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            // 获取所有选择的媒体项
            List<MediaItem> selectedItems = data.getParcelableArrayListExtra("media_items");
            // Only a non-empty result replaces savedSelectedItems. The same list is then
            // serialized with the fields path, type, duration, size, date_token and id.
            if (selectedItems != null && !selectedItems.isEmpty()) {
                
                // 每次都用TemplateGalleryActivity返回的结果替换全局变量
                saveSelectedItems(selectedItems); // 直接替换，不合并
                
                // 回调数据就是TemplateGalleryActivity返回的已选择媒体文件
                JSONArray array = new JSONArray();
                for (MediaItem item : selectedItems) {
                    JSONObject itemJson = new JSONObject();
                    itemJson.put("path", item.path);
                    itemJson.put("type", item.mediaType == Constants.MEDIA_TYPE_VIDEO ? "video" : "photo");
                    itemJson.put("duration", item.duration);
                    itemJson.put("size", item.size);
                    itemJson.put("date_token", item.dateTaken);
                    itemJson.put("id", item.id);
                    array.add(itemJson);
                }
                
                Log.d(TAG, "返回媒体选择结果: " + array.size() + " 个媒体项");
                Log.d(TAG, "返回JSON数据: " + array.toJSONString());
                
                callback.invoke(array);
            } else {
                Log.w(TAG, "未获取到媒体信息，返回空数组");
                // 不清除已有数据，直接返回空数组
                callback.invoke(new JSONArray());
            }
        } else {
            // RESULT_OK with null data also lands here. JS cannot tell a cancel from a missing
            // intent, since both get [].
            Log.d(TAG, "用户取消了媒体选择，返回空数组");
            // 不清除已有数据，直接返回空数组
            callback.invoke(new JSONArray());
        }

        // 清除回调函数
        clearCallback();
    }

    /**
     * 处理视频裁剪结果
     */
    public static void handleVideoCropResult(int resultCode, Intent data) {
        // Turns the crop screen's result extras into a map for the parked callback. It reports the
        // string "cancelled" when the result is not OK or carries no data. Like the gallery
        // handler, it returns immediately when no callback is parked, and it clears the callback
        // on every other path.
        UniJSCallback callback = getCallback();
        if (callback == null) {
            Log.w(TAG, "没有回调函数，无法处理视频裁剪结果");
            return;
        }

        if (resultCode == Activity.RESULT_OK && data != null) {
            try {
                // 获取裁剪结果
                String outputPath = data.getStringExtra("crop_output_path");
                // Missing extras fall back to neutral defaults: times, duration and size to 0,
                // scales to 1.0, translations to 0.0 and flags to false. A missing crop_area is
                // null and goes into the result as null.
                float cropDuration = data.getFloatExtra("crop_duration", 0);
                long cropStartTime = data.getLongExtra("crop_start_time", 0);
                long cropEndTime = data.getLongExtra("crop_end_time", 0);
                float[] cropArea = data.getFloatArrayExtra("crop_area");
                long croppedVideoSize = data.getLongExtra("cropped_video_size", 0);
                
                // 获取视频变换状态
                float videoBaseScale = data.getFloatExtra("video_base_scale", 1.0f);
                float videoCurrentScale = data.getFloatExtra("video_current_scale", 1.0f);
                float videoTransX = data.getFloatExtra("video_trans_x", 0.0f);
                float videoTransY = data.getFloatExtra("video_trans_y", 0.0f);
                boolean videoUserHasScaled = data.getBooleanExtra("video_user_has_scaled", false);
                boolean videoEmergencyMode = data.getBooleanExtra("video_emergency_mode", false);
                
                // 获取原始视频参数信息
                VideoCropParams originalVideoCropParams = data.getParcelableExtra("videoCropParams");
                
                // A missing or empty crop_output_path counts as a failure even with RESULT_OK.
                // This branch clears the callback itself because it returns before the shared
                // clearCallback at the end.
                if (outputPath == null || outputPath.isEmpty()) {
                    Log.w(TAG, "未获取到输出视频路径");
                    callback.invoke("error: 未获取到输出视频路径");
                    clearCallback();
                    return;
                }

                // 构建返回结果
                Map<String, Object> result = new HashMap<>();
                result.put("success", true);
                result.put("outputPath", outputPath);
                result.put("duration", cropDuration);
                result.put("cropStartTime", cropStartTime);
                result.put("cropEndTime", cropEndTime);
                result.put("cropArea", cropArea);
                result.put("croppedVideoSize", croppedVideoSize);
                // isCut is always true on this path. The duration comes from the float
                // crop_duration extra, which the logs below label in seconds, while start and end
                // are labelled in milliseconds.
                result.put("isCut", true);
                
                // 添加视频变换状态信息
                Map<String, Object> videoTransformState = new HashMap<>();
                videoTransformState.put("baseScale", videoBaseScale);
                videoTransformState.put("currentScale", videoCurrentScale);
                videoTransformState.put("transX", videoTransX);
                videoTransformState.put("transY", videoTransY);
                videoTransformState.put("userHasScaled", videoUserHasScaled);
                videoTransformState.put("isEmergencyMode", videoEmergencyMode);
                result.put("transformState", videoTransformState);
                
                // 如果有原始VideoCropParams，添加更多信息
                if (originalVideoCropParams != null) {
                    // These keys appear only when the crop screen returns the VideoCropParams it
                    // was started with.
                    result.put("originalVideoPath", originalVideoCropParams.videoPath);
                    result.put("originalDuration", originalVideoCropParams.originalDuration);
                    result.put("originalFileSize", originalVideoCropParams.originalFileSize);
                }

                Log.d(TAG, "返回视频裁剪结果: " + outputPath);
                Log.d(TAG, "裁剪时长: " + cropDuration + "s");
                Log.d(TAG, "裁剪时间范围: " + cropStartTime + "ms - " + cropEndTime + "ms");
                // Divides by 1024 twice, so 5242880 bytes logs as 5.0 MB.
                Log.d(TAG, "裁剪后视频文件大小: " + croppedVideoSize + " bytes (" + (croppedVideoSize / 1024.0 / 1024.0) + " MB)");
                Log.d(TAG, "视频变换状态: " + videoTransformState.toString());
                
                callback.invoke(result);

            } catch (Exception e) {
                Log.e(TAG, "处理视频裁剪结果失败", e);
                // After the error is reported, control falls through to the clearCallback below,
                // so the callback is invoked only once.
                callback.invoke("error: 处理视频裁剪结果失败: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "用户取消了视频裁剪");
            // Cancel is reported as the bare string "cancelled". The gallery, by contrast, reports
            // cancel as an empty array.
            callback.invoke("cancelled");
        }

        // 清除回调函数
        clearCallback();
    }

    /**
     * Receives results for activities started from this module's context. After the super call,
     * the request code decides which handler parses the result. Both handlers consume the same
     * static callback slot.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        Log.d(TAG, "收到Activity结果回调: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // 根据请求码区分不同的Activity结果
        if (requestCode == Constants.REQUEST_TEMPLATE_VIDEO_CROP) {
            // TemplateVideoCropActivity 返回结果
            Log.d(TAG, "处理TemplateVideoCropActivity返回结果");
            handleVideoCropResult(resultCode, data);
        } else if (requestCode == Constants.REQUEST_TEMPLATE_GALLERY) {
            // TemplateGalleryActivity 返回结果
            Log.d(TAG, "处理TemplateGalleryActivity返回结果");
            handleActivityResult(resultCode, data);
        } else {
            // An unknown request code leaves the parked callback untouched, so it stays for a
            // later gallery or crop result.
            Log.w(TAG, "未知的请求码: " + requestCode);
        }
    }
}
