/*
 * Exposes upload controls to JavaScript. Each annotated method runs off the UI thread, creates one
 * shared AliyunUploadPlugin from the SDK instance's context on first use, and forwards its
 * arguments to the matching plugin method. A few entry points do their own work first: uploadFile
 * and setUploadConfig parse a JSON string, and setUploadConfig sends the result to either a
 * per-file or a global configuration, depending on whether a non-empty filePath is present. Pause,
 * resume and stop take an optional path, so one entry point serves both whole-upload and
 * single-file control. The plugin field is the only mutable state, and it is shared by every call
 * on this module instance.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import android.text.TextUtils;
import android.util.Log;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class AliyunUploadModule extends UniModule {
    private static final String TAG = "Uploader_AliyunUploadModule";
    
    /**
     * Set once by initUploadPlugin and reused afterwards, so a configuration stored through one
     * call is held by the same plugin that later calls reach.
     */
    private AliyunUploadPlugin uploadPlugin;
    
    /**
     * 初始化阿里云上传插件
     */
    private void initUploadPlugin() {
        // Every entry point calls this first. The null check means only the first call builds the
        // plugin, using the context of the SDK instance that owns this module; later calls reuse
        // it.
        if (uploadPlugin == null) {
            uploadPlugin = new AliyunUploadPlugin(mUniSDKInstance.getContext());
        }
    }
    
    /**
     * 批量上传文件
     */
    @UniJSMethod(uiThread = false)
    public void uploadFiles(String filePaths, String uploadAuth, String uploadAddress, UniJSCallback callback) {
        initUploadPlugin();
        // When the plugin is absent, the call returns without invoking the callback, so JavaScript
        // receives no reply.
        if (uploadPlugin != null) {
            uploadPlugin.uploadFiles(filePaths, uploadAuth, uploadAddress, callback);
        }
    }
    
    /**
     * 单个文件上传（支持独立配置）
     */
    @UniJSMethod(uiThread = false)
    public void uploadFile(String paramsJson, UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            try {
                // Missing keys become empty strings through optString. An object without filePath
                // therefore still reaches the plugin, carrying "" instead of failing here; only
                // text that is not a JSON object reaches the catch below. Example:
                // {"filePath":"/a.mp4"} forwards "/a.mp4", "", "".
                org.json.JSONObject params = new org.json.JSONObject(paramsJson);
                String filePath = params.optString("filePath", "");
                String uploadAuth = params.optString("uploadAuth", "");
                String uploadAddress = params.optString("uploadAddress", "");
                
                uploadPlugin.uploadFile(filePath, uploadAuth, uploadAddress, callback);
            } catch (org.json.JSONException e) {
                Log.e(TAG, "解析上传参数JSON失败", e);
                
                // 发送错误回调
                java.util.Map<String, Object> errorData = new java.util.HashMap<>();
                // The parse-error reply carries only code 400 and a message, with no filePath.
                // With a null callback the error is only logged.
                errorData.put("code", 400);
                errorData.put("message", "参数格式错误");
                
                if (callback != null) {
                    callback.invoke(errorData);
                }
            }
        }
    }
    
    /**
     * 暂停上传
     */
    @UniJSMethod(uiThread = false)
    public void pauseUpload(String filePath) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            // TextUtils.isEmpty treats both null and "" as empty. Calling with no argument from
            // JavaScript therefore pauses the whole upload, while any non-empty path targets that
            // one file.
            if (TextUtils.isEmpty(filePath)) {
                // 暂停整体上传
                uploadPlugin.pauseUpload();
            } else {
                // 暂停指定文件上传
                uploadPlugin.pauseFileUpload(filePath);
            }
        }
    }
    
    /**
     * 恢复上传
     */
    @UniJSMethod(uiThread = false)
    public void resumeUpload(String filePath) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            // Same rule as pauseUpload: a null or empty path resumes the whole upload, and
            // anything else resumes only that file.
            if (TextUtils.isEmpty(filePath) || filePath.equals("")) {
                // 恢复整体上传
                uploadPlugin.resumeUpload();
            } else {
                // 恢复指定文件上传
                uploadPlugin.resumeFileUpload(filePath);
            }
        }
    }
    
    /**
     * 停止上传
     */
    @UniJSMethod(uiThread = false)
    public void stopUpload(String filePath) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            // A null or empty path stops the whole upload; a non-empty path stops just that file.
            if (TextUtils.isEmpty(filePath) || filePath.equals("")) {
                // 停止整体上传
                uploadPlugin.stopUpload();
            } else {
                // 停止指定文件上传
                uploadPlugin.stopFileUpload(filePath);
            }
        }
    }
    
    /**
     * 刷新上传凭证
     */
    @UniJSMethod(uiThread = false)
    public void refreshUploadAuth(String refreshDataStr) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.refreshUploadAuth(refreshDataStr);
        }
    }
    
    /**
     * 设置上传公共配置
     */
    @UniJSMethod(uiThread = false)
    public void setUploadConfig(String configJson) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            try {
                // 先检查configJson是否包含filePath
                org.json.JSONObject configObj = new org.json.JSONObject(configJson);
                // A non-empty filePath makes this a per-file configuration, which must then pass
                // the checks in setFileConfigFromJson. Otherwise the raw string goes to the plugin
                // as the global configuration. Example: {"filePath":"","uploadAuth":"x"} counts as
                // global because the path is empty.
                if (hasFilePath(configObj)) {
                    // 如果有filePath，设置文件级配置
                    Log.d(TAG, "检测到文件路径，设置文件级配置");
                    setFileConfigFromJson(configObj);
                } else {
                    // 如果没有filePath，设置全局配置
                    Log.d(TAG, "未检测到文件路径，设置全局上传配置");
                    uploadPlugin.setUploadConfigJson(configJson);
                }
            } catch (org.json.JSONException e) {
                Log.e(TAG, "解析上传配置JSON失败", e);
            } catch (Exception e) {
                Log.e(TAG, "设置上传配置失败", e);
            }
        }
    }
    
    /**
     * 检查JSON对象中是否包含filePath
     */
    private boolean hasFilePath(org.json.JSONObject configObj) {
        // has() alone would accept a key mapped to "". Also requiring a non-empty value sends such
        // configurations to the global branch instead.
        return configObj.has("filePath") && !TextUtils.isEmpty(configObj.optString("filePath"));
    }
    
    /**
     * 从JSON配置设置文件级配置
     */
    private void setFileConfigFromJson(org.json.JSONObject fileConfig) {
        // Checks run in a fixed order: credentials first, then upload address and auth, then path.
        // The first failure logs and returns, so nothing is stored and later missing fields go
        // unreported. securityToken is not read here, so it is not required on this route.
        try {
            // 验证必要的配置信息
            String accessKeyId = fileConfig.optString("accessKeyId", "");
            String accessKeySecret = fileConfig.optString("accessKeySecret", "");
            String uploadAddress = fileConfig.optString("uploadAddress", "");
            String uploadAuth = fileConfig.optString("uploadAuth", "");
            String filePath = fileConfig.optString("filePath", "");
            
            // 验证必要字段
            if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)) {
                Log.e(TAG, "文件配置缺少必要的认证信息");
                return;
            }
            
            if (TextUtils.isEmpty(uploadAddress) || TextUtils.isEmpty(uploadAuth)) {
                Log.e(TAG, "文件配置缺少必要的上传信息");
                return;
            }
            
            // When reached through setUploadConfig this check always passes, because hasFilePath
            // has already required a non-empty path.
            if (TextUtils.isEmpty(filePath)) {
                Log.e(TAG, "文件配置缺少文件路径");
                return;
            }
            
            // 设置为文件级配置
            Log.d(TAG, "设置文件级配置: " + filePath);
            // The whole object, including filePath and any extra keys, is serialised again and
            // stored under its own path.
            uploadPlugin.setFileUploadConfigJson(filePath, fileConfig.toString());
            
        } catch (Exception e) {
            Log.e(TAG, "设置文件配置失败", e);
        }
    }
    
    /**
     * 获取上传文件数据
     */
    @UniJSMethod(uiThread = false)
    public void getUploadFiles(UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.getUploadFiles(callback);
        }
    }
    
    /**
     * 清除所有上传文件
     */
    @UniJSMethod(uiThread = false)
    public void clearUploadFiles() {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.clearUploadFiles();
        }
    }
    
    /**
     * 检查文件格式是否支持
     */
    @UniJSMethod(uiThread = false)
    public boolean checkFileFormat(String filePath) {
        initUploadPlugin();
        // Answers JavaScript synchronously through the return value, not a callback. false is also
        // returned when no plugin exists.
        return uploadPlugin != null ? uploadPlugin.checkFileFormat(filePath) : false;
    }
    
    /**
     * 获取所有文件的上传耗时统计
     */
    @UniJSMethod(uiThread = false)
    public void getAllUploadTimeStats(UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.getAllUploadTimeStats(callback);
        }
    }
    
    /**
     * 检查上传状态
     */
    @UniJSMethod(uiThread = false)
    public void checkUploadStatus(UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.checkUploadStatus(callback);
        }
    }
    
    /**
     * 获取上传性能报告
     */
    @UniJSMethod(uiThread = false)
    public void getUploadPerformanceReport(UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.getUploadPerformanceReport(callback);
        }
    }
    
    /**
     * 测试数据格式 - 用于验证Android返回的数据字段
     */
    @UniJSMethod(uiThread = false)
    public void testDataFormat(UniJSCallback callback) {
        // Builds a fixed sample reply without touching the plugin, so it needs no earlier setup.
        // Only uploadTime changes from one call to the next. Sizes and categoryId are boxed as
        // Long, and the flags as Boolean.
        try {
            // 创建测试数据
            java.util.Map<String, Object> testData = new java.util.HashMap<>();
            testData.put("code", 200);
            testData.put("message", "测试成功");
            testData.put("filePath", "/test/path/file.mp4");
            testData.put("fileName", "file.mp4");
            testData.put("fileSize", 1024000L);
            testData.put("fileSizeMB", 1L);
            testData.put("uploadTime", System.currentTimeMillis());
            testData.put("videoId", "test_video_id_123");
            testData.put("imageUrl", "https://example.com/cover.jpg");
            testData.put("requestId", "test_request_id_456");
            testData.put("mediaId", "test_media_id_789");
            testData.put("fileType", ".mp4");
            testData.put("isVideo", true);
            testData.put("isImage", false);
            testData.put("title", "测试视频");
            testData.put("description", "测试视频描述");
            testData.put("tags", "测试,视频");
            testData.put("categoryId", 1L);
            testData.put("isProcess", true);
            
            Log.d(TAG, "测试数据格式: " + testData);
            
            // 通过回调发送测试数据
            callback.invoke(testData);
            
        } catch (Exception e) {
            Log.e(TAG, "测试数据格式失败", e);
            // The error reply uses code 500, with the exception's message appended to the text.
            java.util.Map<String, Object> errorData = new java.util.HashMap<>();
            errorData.put("code", 500);
            errorData.put("message", "测试失败: " + e.getMessage());
            callback.invoke(errorData);
        }
    }
    
    /**
     * 设置文件级上传配置（使用独立参数）
     */
    @UniJSMethod(uiThread = false)
    public void setFileUploadConfig(String filePath, String accessKeyId, String accessKeySecret, String securityToken, String uploadAddress, String uploadAuth) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            // Unlike the JSON route through setUploadConfig, no field is checked here; all six
            // strings go to the plugin as given.
            uploadPlugin.setFileUploadConfig(filePath, accessKeyId, accessKeySecret, securityToken, uploadAddress, uploadAuth);
        }
    }
    
    /**
     * 设置文件级上传配置（使用JSON字符串）
     */
    @UniJSMethod(uiThread = false)
    public void setFileUploadConfigJson(String filePath, String configJson) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            // This route also skips the credential and path checks that setFileConfigFromJson
            // applies.
            uploadPlugin.setFileUploadConfigJson(filePath, configJson);
        }
    }
    
    /**
     * 暂停指定文件上传
     */
    @UniJSMethod(uiThread = false)
    public void pauseFileUpload(String filePath) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.pauseFileUpload(filePath);
        }
    }
    
    /**
     * 恢复指定文件上传
     */
    @UniJSMethod(uiThread = false)
    public void resumeFileUpload(String filePath) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.resumeFileUpload(filePath);
        }
    }
    
    /**
     * 停止指定文件上传
     */
    @UniJSMethod(uiThread = false)
    public void stopFileUpload(String filePath) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.stopFileUpload(filePath);
        }
    }
    
    /**
     * 获取指定文件的上传状态
     */
    @UniJSMethod(uiThread = false)
    public void getFileUploadStatus(String filePath, UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.getFileUploadStatus(filePath, callback);
        }
    }
    
    /**
     * 获取所有文件的上传状态
     */
    @UniJSMethod(uiThread = false)
    public void getAllFilesUploadStatus(UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.getAllFilesUploadStatus(callback);
        }
    }
    
    /**
     * 刷新指定文件的上传凭证
     */
    @UniJSMethod(uiThread = false)
    public void refreshFileUploadAuth(String filePath, String refreshDataStr) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.refreshFileUploadAuth(filePath, refreshDataStr);
        }
    }
    
    /**
     * 获取性能报告
     */
    @UniJSMethod(uiThread = false)
    public void getPerformanceReport(UniJSCallback callback) {
        initUploadPlugin();
        if (uploadPlugin != null) {
            uploadPlugin.getPerformanceReport(callback);
        }
    }
}
