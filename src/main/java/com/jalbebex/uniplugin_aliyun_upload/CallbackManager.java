/*
 * Links each file path to a generated upload ID and to the JavaScript callback for that upload. It
 * does this with three concurrent maps meant to mirror each other: ID to callback, path to ID, and
 * ID to path. A caller first registers a path to get an ID, then reports success, error, progress
 * or status by path. Each report finds the callback through the path's current ID and sends a map
 * containing code, message, filePath and timestamp. Progress keeps the callback alive for repeated
 * events; the other reports use a plain invoke. Cleanup by path or by ID should touch all three
 * maps so their sizes stay equal, which is what checkCallbackConsistency compares.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * UniApp回调管理器
 * 负责管理UniApp回调函数的映射关系
 */
public class CallbackManager {
    private static final String TAG = "Uploader_CallbackManager";
    
    // UniApp回调管理
    private final ConcurrentHashMap<String, UniJSCallback> callbackMap = new ConcurrentHashMap<>(); // 回调函数映射
    /**
     * A path maps to at most one ID at a time. Together with idToFilePathMap it forms a two-way
     * index that registration and cleanup update as a pair.
     */
    private final ConcurrentHashMap<String, String> filePathToIdMap = new ConcurrentHashMap<>(); // 文件路径到上传ID的映射
    private final ConcurrentHashMap<String, String> idToFilePathMap = new ConcurrentHashMap<>(); // 上传ID到文件路径的映射
    
    /**
     * 注册文件上传回调
     * @param filePath 文件路径
     * @param callback 回调函数
     * @return 上传ID
     */
    public String registerUploadCallback(String filePath, UniJSCallback callback) {
        // Null input is refused with a null ID rather than an exception, so callers must check the
        // result before using it as a key.
        if (filePath == null || callback == null) {
            UploadLogger.warn(TAG, "注册回调", "文件路径或回调为空");
            return null;
        }
        
        // 生成上传ID
        String uploadId = "upload_" + System.currentTimeMillis() + "_" + filePath.hashCode();
        
        // 注册回调
        callbackMap.put(uploadId, callback);
        // Registering a path again replaces its old ID, whose callback and mapping are dropped.
        String oldId = filePathToIdMap.put(filePath, uploadId);
        // Registering the same path twice in one millisecond builds an identical ID, for example
        // upload_<ms>_<hash> both times. The equality check stops the callback just stored under
        // that ID from being removed again.
        if (oldId != null && !oldId.equals(uploadId)) {
            callbackMap.remove(oldId);
            idToFilePathMap.remove(oldId);
        }
        // Written after any stale ID has been dropped, so the reverse map ends with a single entry
        // for this registration.
        idToFilePathMap.put(uploadId, filePath);
        
        UploadLogger.d(TAG, "回调注册成功: " + filePath + " -> " + uploadId);
        return uploadId;
    }
    
    /**
     * 获取文件上传回调
     * @param filePath 文件路径
     * @return 回调函数，如果不存在则返回null
     */
    public UniJSCallback getUploadCallback(String filePath) {
        if (filePath == null) {
            return null;
        }
        
        // Lookup goes through the current ID, so after a path is registered again only the newest
        // callback is found.
        String uploadId = filePathToIdMap.get(filePath);
        if (uploadId != null) {
            return callbackMap.get(uploadId);
        }
        
        return null;
    }
    
    /**
     * 获取上传ID
     * @param filePath 文件路径
     * @return 上传ID，如果不存在则返回null
     */
    public String getUploadIdByFilePath(String filePath) {
        if (filePath == null) {
            return null;
        }
        return filePathToIdMap.get(filePath);
    }
    
    /**
     * 获取文件路径
     * @param uploadId 上传ID
     * @return 文件路径，如果不存在则返回null
     */
    public String getFilePathById(String uploadId) {
        if (uploadId == null) {
            return null;
        }
        return idToFilePathMap.get(uploadId);
    }
    
    /**
     * 调用成功回调
     * @param filePath 文件路径
     * @param resultData 结果数据
     */
    public void invokeSuccessCallback(String filePath, Map<String, Object> resultData) {
        if (filePath == null) {
            return;
        }
        
        // resultData is copied before the fixed keys are added. The caller's map stays unchanged,
        // and any code, message, filePath or timestamp it carried is overwritten in the copy. A
        // null resultData makes the copy throw; that is caught and logged, and no reply is sent.
        UniJSCallback callback = getUploadCallback(filePath);
        if (callback != null) {
            try {
                Map<String, Object> params = new HashMap<>(resultData);
                params.put("code", 200);
                params.put("message", "上传成功");
                params.put("filePath", filePath);
                params.put("timestamp", System.currentTimeMillis());
                
                // Plain invoke, unlike the invokeAndKeepAlive used for progress. The mapping
                // entries are not removed here; that needs clearFileCallback or removeCallback.
                callback.invoke(params);
                UploadLogger.d(TAG, "成功回调已调用: " + filePath);
            } catch (Exception e) {
                UploadLogger.e(TAG, "调用成功回调失败: " + filePath, e);
            }
        } else {
            UploadLogger.warn(TAG, "调用回调", "未找到文件回调: " + filePath);
        }
    }
    
    /**
     * 调用错误回调
     * @param filePath 文件路径
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    public void invokeErrorCallback(String filePath, int errorCode, String errorMessage) {
        if (filePath == null) {
            return;
        }
        
        UniJSCallback callback = getUploadCallback(filePath);
        if (callback != null) {
            try {
                // Error replies start from an empty map, so they carry only code, message,
                // filePath and timestamp.
                Map<String, Object> params = new HashMap<>();
                params.put("code", errorCode);
                params.put("message", errorMessage);
                params.put("filePath", filePath);
                params.put("timestamp", System.currentTimeMillis());
                
                callback.invoke(params);
                UploadLogger.d(TAG, "错误回调已调用: " + filePath + " - " + errorMessage);
            } catch (Exception e) {
                UploadLogger.e(TAG, "调用错误回调失败: " + filePath, e);
            }
        } else {
            UploadLogger.warn(TAG, "调用回调", "未找到文件回调: " + filePath);
        }
    }
    
    /**
     * 调用进度回调
     * @param filePath 文件路径
     * @param progress 进度百分比
     * @param uploadedSize 已上传大小
     * @param totalSize 总大小
     */
    public void invokeProgressCallback(String filePath, int progress, long uploadedSize, long totalSize) {
        if (filePath == null) {
            return;
        }
        
        UniJSCallback callback = getUploadCallback(filePath);
        if (callback != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("code", 200);
                params.put("message", "进度更新");
                params.put("filePath", filePath);
                params.put("progress", progress);
                params.put("uploadedSize", uploadedSize);
                params.put("totalSize", totalSize);
                // The megabyte figures use integer division and round down. For example, 5,767,168
                // bytes gives 5,767,168 / 1024 / 1024 = 5.5, reported as 5.
                params.put("uploadedSizeMB", uploadedSize / 1024 / 1024);
                params.put("totalSizeMB", totalSize / 1024 / 1024);
                params.put("timestamp", System.currentTimeMillis());
                
                // A missing callback is silently skipped here, unlike success and error, so
                // frequent progress events do not flood the log. The callback is kept for the
                // events that follow.
                callback.invokeAndKeepAlive(params);
            } catch (Exception e) {
                UploadLogger.e(TAG, "调用进度回调失败: " + filePath, e);
            }
        }
    }
    
    /**
     * 调用状态回调
     * @param filePath 文件路径
     * @param statusData 状态数据
     */
    public void invokeStatusCallback(String filePath, Map<String, Object> statusData) {
        if (filePath == null) {
            return;
        }
        
        UniJSCallback callback = getUploadCallback(filePath);
        if (callback != null) {
            try {
                // Like success, status data is copied before the fixed keys overwrite any matching
                // entries. A null map throws inside the try and is only logged.
                Map<String, Object> params = new HashMap<>(statusData);
                params.put("code", 200);
                params.put("message", "状态更新");
                params.put("filePath", filePath);
                params.put("timestamp", System.currentTimeMillis());
                
                callback.invoke(params);
            } catch (Exception e) {
                UploadLogger.e(TAG, "调用状态回调失败: " + filePath, e);
            }
        }
    }
    
    /**
     * 发送错误回调
     * @param callback 回调函数
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     */
    public void sendErrorCallback(UniJSCallback callback, int errorCode, String errorMessage) {
        // Replies through a callback passed in directly, not one looked up by path, so it can
        // answer a request that never registered. This overload sends no filePath.
        if (callback != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("code", errorCode);
                params.put("message", errorMessage);
                params.put("timestamp", System.currentTimeMillis());
                
                callback.invoke(params);
            } catch (Exception e) {
                UploadLogger.e(TAG, "发送错误回调失败", e);
            }
        }
    }
    
    /**
     * 发送错误回调（带文件路径）
     * @param callback 回调函数
     * @param errorCode 错误码
     * @param errorMessage 错误信息
     * @param filePath 文件路径
     */
    public void sendErrorCallback(UniJSCallback callback, int errorCode, String errorMessage, String filePath) {
        if (callback != null) {
            try {
                Map<String, Object> params = new HashMap<>();
                params.put("code", errorCode);
                params.put("message", errorMessage);
                // filePath is put as given, so a null path is sent as a null value rather than
                // being left out.
                params.put("filePath", filePath);
                params.put("timestamp", System.currentTimeMillis());
                
                callback.invoke(params);
            } catch (Exception e) {
                UploadLogger.e(TAG, "发送错误回调失败", e);
            }
        }
    }
    
    /**
     * 清理文件回调
     * @param filePath 文件路径
     */
    public void clearFileCallback(String filePath) {
        if (filePath == null) {
            return;
        }
        
        // Removal starts from the path, which yields the ID needed to clean the other two maps. A
        // path with no registration changes nothing.
        String uploadId = filePathToIdMap.remove(filePath);
        if (uploadId != null) {
            callbackMap.remove(uploadId);
            idToFilePathMap.remove(uploadId);
            UploadLogger.d(TAG, "文件回调已清理: " + filePath);
        }
    }
    
    /**
     * 获取回调统计信息
     * @return 统计信息字符串
     */
    public String getCallbackStatistics() {
        // The three sizes are read one after another from concurrent maps, so under concurrent
        // updates they may reflect slightly different moments.
        int activeCallbacks = callbackMap.size();
        int pathMappings = filePathToIdMap.size();
        int idMappings = idToFilePathMap.size();
        
        return String.format("回调统计: 回调=%d, 文件路径=%d, 上传ID=%d", 
            activeCallbacks, pathMappings, idMappings);
    }
    
    /**
     * 检查回调一致性
     * @return 是否一致
     */
    public boolean checkCallbackConsistency() {
        // Only sizes are compared. It reports a mismatch such as 3 callbacks against 2 path
        // entries, but cannot see two maps of equal size that point at different IDs.
        boolean consistent = true;
        
        // 检查映射的一致性
        if (callbackMap.size() != filePathToIdMap.size() || 
            filePathToIdMap.size() != idToFilePathMap.size()) {
            consistent = false;
        }
        
        if (!consistent) {
            UploadLogger.warn(TAG, "回调一致性检查", "回调映射不一致: " + getCallbackStatistics());
        }
        
        return consistent;
    }
    
    /**
     * 检查是否存在活跃回调
     * @return 是否存在活跃回调
     */
    public boolean hasActiveCallbacks() {
        // Counts callbacks, not paths, so an ID removed from both index maps but left in
        // callbackMap still counts as active.
        return !callbackMap.isEmpty();
    }
    
    /**
     * 获取活跃回调数量
     * @return 回调数量
     */
    public int getActiveCallbackCount() {
        return callbackMap.size();
    }
    
    /**
     * 检查文件是否有回调
     * @param filePath 文件路径
     * @return 是否有回调
     */
    public boolean hasFileCallback(String filePath) {
        if (filePath == null) {
            return false;
        }
        // Answers from the path index alone, so it can return true even after the callback itself
        // was removed through another route.
        return filePathToIdMap.containsKey(filePath);
    }
    
    /**
     * 移除回调
     * @param uploadId 上传ID
     */
    public void removeCallback(String uploadId) {
        if (uploadId != null) {
            callbackMap.remove(uploadId);
            // Cleanup starts from the ID. The path's mapping goes only while it still names this ID.
            String filePath = idToFilePathMap.remove(uploadId);
            if (filePath != null) {
                filePathToIdMap.remove(filePath, uploadId);
            }
            UploadLogger.d(TAG, "回调已移除: " + uploadId);
        }
    }
    
    /**
     * 移除上传ID到文件路径的映射
     * @param uploadId 上传ID
     */
    public void removeIdToFilePath(String uploadId) {
        if (uploadId != null) {
            // Touches only the reverse map. Using it without the matching removals leaves the
            // three map sizes unequal, which checkCallbackConsistency then reports.
            idToFilePathMap.remove(uploadId);
        }
    }
    
    /**
     * 移除文件路径到上传ID的映射
     * @param filePath 文件路径
     */
    public void removeFilePathToId(String filePath) {
        if (filePath != null) {
            // Removes the path entry whatever ID it holds; the callback and reverse entry for that
            // ID stay until removed separately.
            filePathToIdMap.remove(filePath);
        }
    }
    
    /**
     * 清理所有上传回调
     */
    public void clearAllUploadCallbacks() {
        // Drops every registration. IDs handed out earlier no longer resolve, and later reports by
        // path find no callback.
        callbackMap.clear();
        filePathToIdMap.clear();
        idToFilePathMap.clear();
        UploadLogger.d(TAG, "所有上传回调已清理");
    }
}
