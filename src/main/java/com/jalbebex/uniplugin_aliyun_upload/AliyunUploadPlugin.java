/*
 * Exposes uni-app JavaScript methods, marked with UniJSMethod, that upload local files to a VOD
 * service through the upload SDK. Each file gets its own SDK client, kept in fileUploaders under
 * the processed path, and that path is also the key for the helpers' config, state and callback
 * data. uploadFile checks its input, registers the JS callback, saves auth and address, builds a
 * client, sets a part size, queues the file and starts it. SDK events come back through a per-file
 * VODUploadCallback to the handle methods, which send maps with a numeric code to the JS callback:
 * 101 start, 100 progress, 102 and 103 retry, 401 expired, 200 success, and a parsed code on
 * failure. Success, failure, stop and handler exceptions all end in clearFileData, which removes
 * the client, callback mappings and state for that path so the file can be uploaded again.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.vod.upload.VODUploadCallback;
import com.alibaba.sdk.android.vod.upload.VODUploadClient;
import com.alibaba.sdk.android.vod.upload.VODUploadClientImpl;
import com.alibaba.sdk.android.vod.upload.model.UploadFileInfo;
import com.alibaba.sdk.android.vod.upload.model.VodInfo;
import com.alibaba.sdk.android.vod.upload.model.VodUploadResult;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 阿里云视频上传插件主类 - 支持多文件上传
 * 对外暴露所有上传相关功能，内部调用各个管理器实现具体功能
 * 
 * 主要功能：
 * 1. 文件上传管理：支持多文件同时上传
 * 2. 上传控制：开始、暂停、恢复、停止上传
 * 3. 状态管理：实时监控上传状态和进度
 * 4. 配置管理：灵活的上传参数配置
 * 5. 错误处理：完善的错误处理和回调机制
 */
public class AliyunUploadPlugin {
    
    /**
     * Handed to every VODUploadClientImpl built in createFileUploader and held for the life of the
     * plugin.
     */
    private final Context mContext;
    
    // 各个管理器实例
    private final FileUtils fileUtils;
    /**
     * Holds per-file and global settings, including the upload auth and address that
     * handleFileUploadStarted reads back when the SDK reports a start.
     */
    private final UploadConfig uploadConfig;
    /**
     * Per-path uploading flag, progress, timing and client registration; read by every status,
     * statistics and report method.
     */
    private final UploadStateManager stateManager;
    /**
     * Links each file path to its JS callback through an upload ID; each SDK event handler looks
     * its callback up here by path.
     */
    private final CallbackManager callbackManager;
    /**
     * Shared by every method; each entry is tagged with TAG.
     */
    private final UploadLogger logger;
    
    // 多文件上传器管理 - 每个文件独立的上传器
    private final Map<String, VODUploadClient> fileUploaders = new ConcurrentHashMap<>();

    private static final String TAG = "Uploader_AliyunUploadPlugin";

    /**
     * 构造函数
     * 
     * @param context 应用上下文
     */
    public AliyunUploadPlugin(Context context) {
        // Each plugin instance builds its own helpers, so configs, states and callbacks are not
        // shared between instances. The static FileUtils calls, such as clearFileSizeCache, act
        // across all instances.
        this.mContext = context;
        this.logger = new UploadLogger();
        this.fileUtils = new FileUtils();
        this.uploadConfig = new UploadConfig();
        this.stateManager = new UploadStateManager();
        this.callbackManager = new CallbackManager();
        
        logger.start(TAG, "AliyunUploadPlugin 初始化");
        logger.complete(TAG, "AliyunUploadPlugin 初始化");
    }

    // ==================== 多文件上传核心接口 ====================

    /**
     * 设置单个文件配置
     * 
     * @param filePath 文件路径
     * @param accessKeyId AccessKey ID
     * @param accessKeySecret AccessKey Secret  
     * @param securityToken Security Token（STS临时安全令牌）
     * @param uploadAddress 上传地址
     * @param uploadAuth 上传授权
     */
    @UniJSMethod(uiThread = false)
    public void setFileUploadConfig(String filePath, String accessKeyId, String accessKeySecret, 
                                   String securityToken, String uploadAddress, String uploadAuth) {
        // Exceptions, including any from uploadConfig, are logged and swallowed. There is no JS
        // callback, so the page never learns whether the config was stored.
        try {
            logger.separator(TAG, "设置文件上传配置");
            logger.d(TAG, "文件路径: " + filePath);
            
            // 参数验证
            if (TextUtils.isEmpty(filePath)) {
                // Reached on a blank path; the method returns before uploadConfig is touched, so
                // any config stored earlier for this path stays as it was.
                logger.warn(TAG, "设置配置", "文件路径为空");
                return;
            }
            // Both keys must be non-blank. securityToken, uploadAddress and uploadAuth are passed
            // on unchecked, so they may be blank or null.
            if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)) {
                logger.warn(TAG, "设置配置", "AccessKey参数为空");
                return;
            }
            
            // 设置文件级别配置
            boolean success = uploadConfig.setFileConfig(
                filePath, accessKeyId, accessKeySecret, securityToken, uploadAddress, uploadAuth
            );
            
            // The boolean from setFileConfig only decides which log line is written; nothing else
            // reacts to it.
            if (success) {
            logger.complete(TAG, "设置文件上传配置");
            } else {
                logger.fail(TAG, "设置文件上传配置", "配置设置失败");
            }
            
        } catch (Exception e) {
            logger.fail(TAG, "设置文件上传配置", e.getMessage());
        }
    }
    
    /**
     * 设置文件级别的JSON配置（UniApp专用 - JSON版本）
     * 用于在UniApp中设置文件级别的阿里云上传配置，支持JSON格式参数
     * 
     * @param filePath 文件路径
     * @param configJson 配置JSON字符串，可包含：
     *   - accessKeyId: AccessKey ID
     *   - accessKeySecret: AccessKey Secret
     *   - securityToken: Security Token（STS临时安全令牌）
     *   - uploadAuth: 上传授权
     *   - uploadAddress: 上传地址
     *   - partSize: 分片大小（可选，单位：字节）
     *   - region: 区域（可选）
     *   - enableResume: 是否启用断点续传（可选）
     *   - timeout: 超时时间（可选，单位：毫秒）
     *   - retryCount: 重试次数（可选）
     */
    @UniJSMethod(uiThread = false)
    public void setFileUploadConfigJson(String filePath, String configJson) {
        // The JSON is stored first. Only when that succeeds are partSize and region pushed into a
        // client that already exists under the same key.
        try {
            logger.separator(TAG, "设置文件上传配置（JSON版本）");
            logger.d(TAG, "文件路径: " + filePath);
            logger.d(TAG, "配置参数: " + configJson);
            
            // 参数验证
            if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(configJson)) {
                // Both strings must be non-empty; a blank JSON is rejected and is not treated as a
                // reset.
                logger.warn(TAG, "设置JSON配置", "文件路径或配置JSON为空");
                return;
            }
            
            // The path is used exactly as given. Later lookups in uploadFile and the handlers use
            // the FileUtils.processFilePath form of the path.
            boolean success = uploadConfig.setFileConfigFromJson(filePath, configJson);
            if (success) {
                // 解析JSON配置，并将基础参数应用到现有上传器
                applyBasicParamsToExistingUploader(filePath, configJson);
            logger.complete(TAG, "设置文件上传配置（JSON版本）");
            } else {
                logger.fail(TAG, "设置文件上传配置（JSON版本）", "配置设置失败");
            }
            
        } catch (Exception e) {
            logger.fail(TAG, "设置文件上传配置（JSON版本）", e.getMessage());
        }
    }
    
    /**
     * 将基础参数应用到现有的上传器
     */
    private void applyBasicParamsToExistingUploader(String filePath, String configJson) {
        // Only changes a client already in fileUploaders. When there is none, the stored config is
        // applied later, when createFileUploader calls applyConfigToUploader on a new client.
        try {
            VODUploadClient uploader = fileUploaders.get(filePath);
            if (uploader != null) {
                logger.d(TAG, "为现有上传器应用基础参数: " + filePath);
                
                // A parse error, or any failure while reading keys, is caught below and logged as
                // a warning. The caller has already stored the config by then and still logs
                // success.
                JSONObject configObj = JSON.parseObject(configJson);
                
                // 应用分片大小
                if (configObj.containsKey("partSize")) {
                            // getIntValue returns 0 for a JSON null, and the value reaches
                            // setPartSize unchecked. The log shows whole KB by integer division:
                            // 1048576 bytes prints 1024 KB, and 1500 bytes prints 1 KB.
                            int partSize = configObj.getIntValue("partSize");
                            uploader.setPartSize(partSize);
                    logger.d(TAG, "为文件 " + filePath + " 设置分片大小: " + partSize + " bytes (" + 
                               (partSize / 1024) + " KB)");
                }
                
                // 应用区域
                if (configObj.containsKey("region")) {
                    // Passed to setRegion as given; a JSON null arrives as a null String.
                    String region = configObj.getString("region");
                            uploader.setRegion(region);
                    logger.d(TAG, "为文件 " + filePath + " 设置区域: " + region);
                }
                
                // 断点续传：仅记录日志
                if (configObj.containsKey("enableResume")) {
                    // enableResume, timeout and retryCount are read only to be logged. The client
                    // is not changed for any of them here.
                    boolean enableResume = configObj.getBooleanValue("enableResume");
                            logger.d(TAG, "为文件 " + filePath + " 设置断点续传: " + (enableResume ? "启用" : "禁用"));
                        }
                        
                // 超时时间：仅记录日志
                if (configObj.containsKey("timeout")) {
                    int timeout = configObj.getIntValue("timeout");
                    logger.d(TAG, "为文件 " + filePath + " 设置超时时间: " + timeout + "ms");
                }
                
                // 重试次数：仅记录日志
                if (configObj.containsKey("retryCount")) {
                    int retryCount = configObj.getIntValue("retryCount");
                    logger.d(TAG, "为文件 " + filePath + " 设置重试次数: " + retryCount);
                }
                
                logger.d(TAG, "基础参数应用完成: " + filePath);
            } else {
                // Normal when this runs before uploadFile: the stored JSON is still applied when
                // the client is created.
                logger.d(TAG, "文件 " + filePath + " 还没有上传器，基础参数将在创建上传器时应用");
            }
        } catch (Exception e) {
            // Logged as a warning only, so a bad partSize or region never turns the stored config
            // into a failure.
            logger.warn(TAG, "应用基础参数到现有上传器失败: " + filePath, e.getMessage());
        }
    }

    /**
     * 上传文件
     * 
     * @param filePath 文件路径
     * @param uploadAuth 上传认证
     * @param uploadAddress 上传地址
     * @param callback 回调对象
     */
    @UniJSMethod(uiThread = false)
    public void uploadFile(String filePath, String uploadAuth, String uploadAddress, UniJSCallback callback) {
        // Order matters here. The callback and the auth are saved before the client exists, and
        // the client is added to fileUploaders before addFile and start. The handlers fired after
        // start() look up all three by the processed path.
        try {
            logger.start(TAG, "开始上传文件");
            logger.d(TAG, "文件路径: " + filePath);
            logger.d(TAG, "回调对象是否为null: " + (callback == null));
            
            // 参数验证
            if (TextUtils.isEmpty(filePath)) {
                // A blank path, or a blank auth or address, returns a 400 before any state,
                // callback or client is created.
                logger.fail(TAG, "上传文件", "文件路径为空");
                callbackManager.sendErrorCallback(callback, 400, "文件路径不能为空");
                return;
            }
            
            if (TextUtils.isEmpty(uploadAuth) || TextUtils.isEmpty(uploadAddress)) {
                logger.fail(TAG, "上传文件", "上传凭证或地址为空");
                callbackManager.sendErrorCallback(callback, 400, "上传凭证和地址不能为空");
                return;
            }
            
            // 检查文件是否已在上传器中
            if (fileUploaders.containsKey(FileUtils.processFilePath(filePath))) {
                // Reached when the processed path already has a client, the same key
                // createFileUploader stores under. A second call for a file whose upload is still
                // open gets a 409 instead of a second client. Once clearFileData has run for that
                // path, a new upload is accepted.
                logger.warn(TAG, "上传文件", "文件已在其他上传器中: " + filePath);
                callbackManager.sendErrorCallback(callback, 409, "文件已在其他上传器中", filePath);
                return;
            }
            
            // 处理文件路径并验证文件
            String processedFilePath = FileUtils.processFilePath(filePath);
            // From here on, every map key is processedFilePath, not the raw argument.
            logger.d(TAG, "处理后的文件路径: " + processedFilePath);
            
            if (!FileUtils.isFileValid(processedFilePath)) {
                logger.fail(TAG, "上传文件", "文件无效或不存在: " + processedFilePath);
                callbackManager.sendErrorCallback(callback, 400, "文件无效或不存在", processedFilePath);
                return;
            }
            
            // 验证文件大小
            double fileSizeMB = FileUtils.getFileSizeMB(processedFilePath);
            // Zero or below is rejected, so an empty file never reaches the SDK. fileSizeMB is
            // used only for this check and the log line.
            if (fileSizeMB <= 0) {
                logger.fail(TAG, "上传文件", "无法获取有效文件大小: " + processedFilePath);
                callbackManager.sendErrorCallback(callback, 400, "无法获取有效文件大小", processedFilePath);
                return;
            }
            
            // 注册上传回调
            String uploadId = callbackManager.registerUploadCallback(processedFilePath, callback);
            // The callback was registered before any client exists, so events fired once start()
            // runs already find it. The returned upload ID is only logged here.
            logger.d(TAG, "文件验证通过: " + processedFilePath + " (" + fileSizeMB + "MB), 上传ID: " + uploadId);
            
            // 保存文件上传凭证和地址
            uploadConfig.updateFileAuth(processedFilePath, uploadAddress, uploadAuth);
            // Stored now and used later: handleFileUploadStarted reads this auth and address and
            // passes them to setUploadAuthAndAddress.
            logger.d(TAG, "保存上传认证信息: " + processedFilePath);
            
            // 设置文件上传状态
            stateManager.setFileUploadingStatus(processedFilePath, true);
            // The flag is set before the client exists; the null-client branch below sets it back
            // to false.
            logger.d(TAG, "🚀 设置文件上传状态为true: " + processedFilePath);
            
            // 为每个文件创建独立的上传器
            VODUploadClient uploader = createFileUploader(processedFilePath);
            // createFileUploader returns null on any failure, and it stores the client in
            // fileUploaders only on success. autoSetOptimalPartSize and handleFileUploadStarted
            // find the client there.
            if (uploader == null) {
                logger.fail(TAG, "上传文件", "无法为文件创建上传器: " + processedFilePath);
                stateManager.setFileUploadingStatus(processedFilePath, false);
                callbackManager.sendErrorCallback(callback, 500, "无法创建上传器", processedFilePath);
                return;
            }
            
            // 自动设置最优分片大小
            autoSetOptimalPartSize(processedFilePath);
            
            // 注意：上传凭证和上传地址会在onUploadStarted回调中通过setUploadAuthAndAddress方法设置
            
            // 添加文件到上传队列
            uploader.addFile(processedFilePath, createVodInfo(processedFilePath));
            // The VodInfo holds the fixed title and description from createVodInfo. The success
            // handler reads it back from the event's UploadFileInfo.
            logger.d(TAG, "添加文件到上传队列: " + processedFilePath);
            
            // 添加调试信息，确认回调Map中有数据
            logger.d(TAG, "回调Map大小: " + callbackManager.getActiveCallbackCount());
            
            // 启动上传
            uploader.start();
            // start() returns before the upload is done; the outcome reaches JS only through the
            // handlers wired in createFileUploadCallback.
            logger.complete(TAG, "文件上传启动");
            
        } catch (Exception e) {
            logger.fail(TAG, "上传文件", e.getMessage());
            // 确保在异常时也设置上传状态为false
            if (filePath != null) {
                // processedFilePath is declared inside the try block, so the catch can only reset
                // the flag under the raw argument.
                stateManager.setFileUploadingStatus(filePath, false);
            }
            callbackManager.sendErrorCallback(callback, 500, "上传失败: " + e.getMessage(), filePath);
        }
    }
    
    /**
     * 暂停单个文件上传
     */
    @UniJSMethod(uiThread = false)
    public void pauseFileUpload(String filePath) {
        // Looks the client up by the exact key given. The caller must pass the same processed path
        // that uploadFile stored, or the lookup misses and only a warning is logged.
        if (TextUtils.isEmpty(filePath)) {
            logger.warn(TAG, "暂停上传", "文件路径为空");
            return;
        }
        
        VODUploadClient uploader = fileUploaders.get(filePath);
        if (uploader != null) {
            try {
                // Pausing keeps the client, callback and uploading flag, so resumeFileUpload can
                // act on the same client later.
                uploader.pause();
                logger.d(TAG, "文件上传已暂停: " + filePath);
            } catch (Exception e) {
                logger.fail(TAG, "暂停文件上传", e.getMessage());
            }
        } else {
            logger.warn(TAG, "暂停上传", "未找到文件对应的上传器: " + filePath);
        }
    }
    
    /**
     * 暂停所有文件上传
     */
    @UniJSMethod(uiThread = false)
    public void pauseUpload() {
        logger.warn(TAG, "方法调用", "pauseUpload() 方法已废弃，请使用 pauseFileUpload(filePath) 方法");
        // ConcurrentHashMap iteration tolerates entries removed mid-loop. A file that finishes
        // during the loop causes no exception; it is skipped or gets the not-found warning.
        for (String filePath : fileUploaders.keySet()) {
            pauseFileUpload(filePath);
        }
    }
    
    /**
     * 恢复单个文件上传
     */
    @UniJSMethod(uiThread = false)
    public void resumeFileUpload(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            logger.warn(TAG, "恢复上传", "文件路径为空");
            return;
        }
        
        // Same key rule as pauseFileUpload. Only a client not yet cleared by success, failure or
        // stop can be resumed.
        VODUploadClient uploader = fileUploaders.get(filePath);
        if (uploader != null) {
            try {
                uploader.resume();
                logger.d(TAG, "文件上传已恢复: " + filePath);
            } catch (Exception e) {
                logger.fail(TAG, "恢复文件上传", e.getMessage());
            }
        } else {
            logger.warn(TAG, "恢复上传", "未找到文件对应的上传器: " + filePath);
        }
    }
    
    /**
     * 恢复所有文件上传
     */
    @UniJSMethod(uiThread = false)
    public void resumeUpload() {
        logger.warn(TAG, "方法调用", "resumeUpload() 方法已废弃，请使用 resumeFileUpload(filePath) 方法");
        // Each key is resumed in turn; one failing resume is logged inside resumeFileUpload and
        // does not stop the loop.
        for (String filePath : fileUploaders.keySet()) {
            resumeFileUpload(filePath);
        }
    }
    
    /**
     * 停止单个文件上传
     */
    @UniJSMethod(uiThread = false)
    public void stopFileUpload(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            logger.warn(TAG, "停止上传", "文件路径为空");
            return;
        }
        
        // Stopping sends nothing to the JS callback, and clearFileData then drops it, so the page
        // receives no final message for this file.
        VODUploadClient uploader = fileUploaders.get(filePath);
        if (uploader != null) {
            try {
                uploader.stop();
                // clearFileData resets this flag again; it finds the client already removed from
                // the map only if another cleanup got there first.
                stateManager.setFileUploadingStatus(filePath, false);
                logger.d(TAG, "文件上传已停止: " + filePath);
                
                // 清理该文件的回调和上传器
                clearFileData(filePath);
            } catch (Exception e) {
                logger.fail(TAG, "停止文件上传", e.getMessage());
            }
        } else {
            logger.warn(TAG, "停止上传", "未找到文件对应的上传器: " + filePath);
        }
    }
    
    /**
     * 停止所有文件上传
     */
    @UniJSMethod(uiThread = false)
    public void stopUpload() {
        logger.warn(TAG, "方法调用", "stopUpload() 方法已废弃，请使用 stopFileUpload(filePath) 方法");
        // stopFileUpload removes each key while the loop runs, which ConcurrentHashMap's weakly
        // consistent iterator allows.
        for (String filePath : fileUploaders.keySet()) {
            stopFileUpload(filePath);
        }
    }
    
    /**
     * 获取文件上传状态
     */
    @UniJSMethod(uiThread = false)
    public void getFileUploadStatus(String filePath, UniJSCallback callback) {
        // The result is built from whatever each helper holds for the exact key given. A path with
        // no data still gets code 200, with hasUploader false.
        try {
            if (TextUtils.isEmpty(filePath)) {
                logger.warn(TAG, "获取状态", "文件路径为空");
                callbackManager.sendErrorCallback(callback, 400, "文件路径为空", filePath);
                return;
            }
            
            Map<String, Object> statusInfo = new HashMap<>();
            statusInfo.put("code", 200);
            statusInfo.put("message", "获取状态成功");
            statusInfo.put("filePath", filePath);
            statusInfo.put("hasUploader", fileUploaders.containsKey(filePath));
            statusInfo.put("isUploading", stateManager.isFileUploading(filePath));
            statusInfo.put("hasAuth", uploadConfig.hasFileConfig(filePath));
            statusInfo.put("hasAddress", uploadConfig.hasFileConfig(filePath));
            
            // 添加进度信息
            Integer progress = stateManager.getLastProgressPercent(filePath);
            // Progress, speed and start time are added only when the state manager has a value, so
            // the JS side must treat these keys as optional.
            if (progress != null) {
                statusInfo.put("lastProgress", progress);
                statusInfo.put("lastProgressTime", stateManager.getLastProgressTime(filePath));
            }
            
            // 添加性能信息
            Double speed = stateManager.getUploadSpeed(filePath);
            if (speed != null) {
                statusInfo.put("uploadSpeedMBps", speed);
            }
            
            // 添加时间信息
            Long startTime = stateManager.getUploadStartTime(filePath);
            if (startTime != null) {
                statusInfo.put("uploadStartTime", startTime);
                // Measured up to now: a start time of 10000 ms queried at 16500 ms gives an
                // uploadDuration of 6500 ms.
                statusInfo.put("uploadDuration", System.currentTimeMillis() - startTime);
            }
            
            // invoke, not invokeAndKeepAlive, so this callback is used once.
            if (callback != null) {
                callback.invoke(statusInfo);
            }
            
        } catch (Exception e) {
            logger.fail(TAG, "获取文件上传状态", e.getMessage());
            callbackManager.sendErrorCallback(callback, 500, "获取状态失败: " + e.getMessage(), filePath);
        }
    }
    
    /**
     * 获取所有文件上传状态
     */
    @UniJSMethod(uiThread = false)
    public void getAllFilesUploadStatus(UniJSCallback callback) {
        try {
            // Only files with a live client are listed. After clearFileData, a finished, failed or
            // stopped file is gone from fileUploaders and does not appear.
            Map<String, Object> statusInfo = new HashMap<>();
            statusInfo.put("code", 200);
            statusInfo.put("message", "获取所有文件状态成功");
            
            Map<String, Object> filesStatus = new HashMap<>();
            for (String filePath : fileUploaders.keySet()) {
                Map<String, Object> fileStatus = new HashMap<>();
                fileStatus.put("isUploading", stateManager.isFileUploading(filePath));
                fileStatus.put("hasAuth", uploadConfig.hasFileConfig(filePath));
                fileStatus.put("hasAddress", uploadConfig.hasFileConfig(filePath));
                
                Integer progress = stateManager.getLastProgressPercent(filePath);
                if (progress != null) {
                    fileStatus.put("lastProgress", progress);
                }
                
                filesStatus.put(filePath, fileStatus);
            }
            
            // Read apart from the loop, so with uploads finishing at the same time the count can
            // differ from the number of entries in filesStatus.
            statusInfo.put("filesCount", fileUploaders.size());
            statusInfo.put("filesStatus", filesStatus);
            
            if (callback != null) {
                callback.invoke(statusInfo);
            }
        } catch (Exception e) {
            logger.fail(TAG, "获取所有文件上传状态", e.getMessage());
            callbackManager.sendErrorCallback(callback, 500, "获取状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 刷新文件上传凭证
     */
    @UniJSMethod(uiThread = false)
    public void refreshFileUploadAuth(String filePath, String newUploadAuth) {
        // Meant as the answer to the 401 token-expired message. The client is resumed with the new
        // auth before the stored config is updated, so if resumeWithAuth throws, the config keeps
        // the old auth.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(newUploadAuth)) {
            logger.warn(TAG, "刷新凭证", "文件路径或新凭证为空");
            return;
        }
        
        VODUploadClient uploader = fileUploaders.get(filePath);
        if (uploader != null) {
            try {
                // 使用新凭证恢复上传
                uploader.resumeWithAuth(newUploadAuth);
                // 更新文件配置
                uploadConfig.refreshFileAuth(filePath, newUploadAuth);
                logger.d(TAG, "文件上传凭证已刷新: " + filePath);
            } catch (Exception e) {
                logger.fail(TAG, "刷新文件上传凭证", e.getMessage());
            }
        } else {
            logger.warn(TAG, "刷新凭证", "未找到文件对应的上传器: " + filePath);
        }
    }
    
    /**
     * 刷新所有文件上传凭证
     * @deprecated 建议使用 refreshFileUploadAuth(filePath, newUploadAuth) 方法
     */
    @UniJSMethod(uiThread = false)
    public void refreshUploadAuth(String newUploadAuth) {
        logger.warn(TAG, "方法调用", "refreshUploadAuth() 方法已废弃，请使用 refreshFileUploadAuth(filePath, uploadAuth) 方法");
        // The same new auth is sent to every live client, one by one; a failure for one file is
        // logged and the loop goes on.
        for (String filePath : fileUploaders.keySet()) {
            refreshFileUploadAuth(filePath, newUploadAuth);
        }
    }
    
    /**
     * 获取性能报告
     */
    @UniJSMethod(uiThread = false)
    public void getPerformanceReport(UniJSCallback callback) {
        try {
            // Each value is a snapshot taken when the method is called; nothing is cached between
            // calls.
            Map<String, Object> report = new HashMap<>();
            report.put("code", 200);
            report.put("message", "获取性能报告成功");
            
            // 文件大小缓存统计
            report.put("fileSizeCacheSize", FileUtils.getCacheStatistics());
            // 1000 is a fixed number written into the report, not a value read from FileUtils.
            report.put("fileSizeCacheMaxSize", 1000);
            
            // 上传器统计
            report.put("activeUploaders", fileUploaders.size());
            report.put("uploadingFiles", stateManager.getStateStatistics());
            
            // 内存使用统计
            Runtime runtime = Runtime.getRuntime();
            // JVM heap figures from Runtime, cut to whole MB by integer division. For example, a
            // 200 MB total with 150 MB free gives 50 MB used and a memoryUsagePercent of "25.00%".
            // Only that last key is sent as a preformatted string.
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            long usedMemory = totalMemory - freeMemory;
            report.put("totalMemoryMB", totalMemory / 1024 / 1024);
            report.put("usedMemoryMB", usedMemory / 1024 / 1024);
            report.put("freeMemoryMB", freeMemory / 1024 / 1024);
            report.put("memoryUsagePercent", String.format("%.2f%%", (double) usedMemory / totalMemory * 100.0));
            
            if (callback != null) {
                callback.invoke(report);
            }
        } catch (Exception e) {
            logger.fail(TAG, "获取性能报告", e.getMessage());
            callbackManager.sendErrorCallback(callback, 500, "获取性能报告失败: " + e.getMessage());
        }
    }
    
    /**
     * 设置上传配置
     */
    @UniJSMethod(uiThread = false)
    public void setUploadConfig(String accessKeyId, String accessKeySecret, String securityToken, 
                               String uploadAuth, String uploadAddress, String filePath) {
        // Blank keys stop the method before the path is checked. When a path is given, the work is
        // handed to setFileUploadConfig; without one, nothing is stored and only log lines are
        // written.
        try {
            logger.separator(TAG, "设置上传配置");
            
            // 参数验证
            if (TextUtils.isEmpty(accessKeyId) || TextUtils.isEmpty(accessKeySecret)) {
                // This check runs before the path branch, so setFileUploadConfig is reached only
                // with non-blank keys.
                logger.warn(TAG, "设置配置", "AccessKey参数为空");
                return;
            }
            
            // 如果提供了文件路径，使用文件级别配置
            if (!TextUtils.isEmpty(filePath)) {
                setFileUploadConfig(filePath, accessKeyId, accessKeySecret, securityToken, uploadAuth, uploadAddress);
                return;
            }
            
            // 未提供文件路径时仅输出废弃提示
            logger.warn(TAG, "方法调用", "setUploadConfig() 方法已废弃，请使用 setFileUploadConfig(filePath, ...) 方法");
            // Nothing is stored on this branch; these lines only log.
            logger.d(TAG, "断点续传功能: 默认启用");
            logger.d(TAG, "上传凭证和地址将在添加文件后设置");
            
            logger.complete(TAG, "设置上传配置");
            
        } catch (Exception e) {
            logger.fail(TAG, "设置上传配置", e.getMessage());
        }
    }
    
    /**
     * 设置全局JSON上传配置（UniApp专用）
     * 用于在UniApp中设置全局默认配置，支持JSON格式参数
     * 
     * @param configJson 配置JSON字符串
     *   注意：如果configJson中包含filePath字段，将使用文件级别配置
     *   否则设置全局默认配置
     */
    @UniJSMethod(uiThread = false)
    public void setUploadConfigJson(String configJson) {
        // A JSON that fails to parse throws into the outer catch and is only logged.
        try {
            logger.separator(TAG, "设置全局上传配置");
            logger.d(TAG, "配置参数: " + configJson);
            
            // 参数验证
            if (TextUtils.isEmpty(configJson)) {
                logger.warn(TAG, "设置JSON配置", "配置JSON为空");
                return;
            }
            
            // 解析配置JSON，检查是否包含文件路径
            JSONObject configObj = JSON.parseObject(configJson);
            // A filePath field reroutes the whole JSON, filePath key included, to
            // setFileUploadConfigJson. Without that field, the JSON becomes the global config.
            String filePath = configObj.containsKey("filePath") ? configObj.getString("filePath") : null;
            
            if (!TextUtils.isEmpty(filePath)) {
                // 如果包含文件路径，使用文件级别配置
                logger.d(TAG, "检测到文件路径，使用文件级别配置方法");
                setFileUploadConfigJson(filePath, configJson);
                return;
            }
            
            // 否则使用全局默认配置
            logger.d(TAG, "设置全局默认配置");
            // The global config is stored without touching existing clients, unlike the per-file
            // route, which also updates a live client.
            boolean success = uploadConfig.setGlobalConfig(configJson);
            if (success) {
                logger.complete(TAG, "全局上传配置设置完成");
            } else {
                logger.fail(TAG, "设置全局配置", "配置设置失败");
            }
            
        } catch (Exception e) {
            logger.fail(TAG, "设置全局上传配置", e.getMessage());
        }
    }
    
    /**
     * 清理所有数据
     */
    @UniJSMethod(uiThread = false)
    public void clearAllData() {
        // Stops every client, empties fileUploaders, then clears each helper's data and the static
        // file size cache.
        try {
            logger.separator(TAG, "清理所有文件数据");
            
            // 停止并清理所有文件上传器
            for (VODUploadClient uploader : fileUploaders.values()) {
                // Each stop has its own try, so one failing client does not keep the rest from
                // being stopped; the map is cleared after the loop either way.
                try {
                uploader.stop();
                } catch (Exception e) {
                    logger.warn(TAG, "停止上传器", e.getMessage());
                }
            }
            fileUploaders.clear();
            
            // 清理各个管理器
            stateManager.clearAllStates();
            uploadConfig.clearAllConfigs();
            // Registered JS callbacks are dropped without a final message, so pages waiting on an
            // open upload get no result from here.
            callbackManager.clearAllUploadCallbacks();
            // A static cache, so this clears it for every plugin instance, not just this one.
            FileUtils.clearFileSizeCache();
            
            logger.complete(TAG, "清理所有文件数据");
            
        } catch (Exception e) {
            logger.fail(TAG, "清理所有文件数据", e.getMessage());
        }
    }
    
    /**
     * 获取上传统计信息
     */
    @UniJSMethod(uiThread = false)
    public void getUploadStatistics(UniJSCallback callback) {
        // totalFiles counts only files that still have a live client.
        try {
            Map<String, Object> stats = new HashMap<>();
            stats.put("code", 200);
            stats.put("message", "获取统计信息成功");
            
            // 文件统计
            stats.put("totalFiles", fileUploaders.size());
            stats.put("uploadingFiles", stateManager.getStateStatistics());
            stats.put("completedFiles", stateManager.getStateStatistics());
            
            // 缓存统计
            stats.put("cacheSize", FileUtils.getCacheStatistics());
            // The same fixed 1000 as in getPerformanceReport.
            stats.put("cacheMaxSize", 1000);
            
            // 内存统计
            Runtime runtime = Runtime.getRuntime();
            long totalMemory = runtime.totalMemory();
            long freeMemory = runtime.freeMemory();
            stats.put("totalMemoryMB", totalMemory / 1024 / 1024);
            stats.put("usedMemoryMB", (totalMemory - freeMemory) / 1024 / 1024);
            stats.put("freeMemoryMB", freeMemory / 1024 / 1024);
            
            if (callback != null) {
                callback.invoke(stats);
            }
            
        } catch (Exception e) {
            logger.fail(TAG, "获取上传统计信息", e.getMessage());
            callbackManager.sendErrorCallback(callback, 500, "获取统计信息失败: " + e.getMessage());
        }
    }
    
    // ==================== 核心方法实现 ====================
    
    /**
     * 为文件创建上传器
     */
    private VODUploadClient createFileUploader(String filePath) {
        // Builds one new SDK client per file in this order: apply the stored config, init with the
        // callback, then register it in fileUploaders and stateManager. A null return means
        // nothing was added to fileUploaders, because the put comes last.
        try {
            logger.start(TAG, "为文件创建上传器");
            logger.d(TAG, "文件路径: " + filePath);
            
            // 参数验证
            if (TextUtils.isEmpty(filePath)) {
                logger.warn(TAG, "创建上传器", "文件路径为空");
                return null;
            }
            
            // 创建上传器
            VODUploadClient uploader = new VODUploadClientImpl(mContext);
            
            // 从文件级别配置中获取配置并应用到上传器
            logger.d(TAG, "应用配置到上传器: " + filePath);
            // The stored per-file settings are applied before init. Settings that arrive after
            // this point go through applyBasicParamsToExistingUploader instead.
            uploadConfig.applyConfigToUploader(filePath, uploader);
            
            // 为文件设置回调
            VODUploadCallback uploadCallback = createFileUploadCallback(filePath);
            // The callback closes over this filePath, so every event from this client is handled
            // under the processed path.
            if (uploadCallback == null) {
                logger.fail(TAG, "创建上传器", "无法创建上传回调: " + filePath);
                return null;
            }
            
            // init must come before addFile and start, which uploadFile calls only after this
            // method returns the client.
            uploader.init(uploadCallback);
            
            // 保存上传器
            fileUploaders.put(filePath, uploader);
            // Registered only after init, so a client that failed to init is never visible to the
            // control or status methods.
            stateManager.registerUploader(filePath, uploader);
            
            logger.complete(TAG, "为文件创建上传器");
            return uploader;
            
        } catch (Exception e) {
            logger.fail(TAG, "创建文件上传器", e.getMessage());
            return null;
        }
    }
    
    /**
     * 创建文件上传回调
     */
    private VODUploadCallback createFileUploadCallback(String filePath) {
        // Each callback instance is bound to one path. onUploadTokenExpired, onUploadRetry and
        // onUploadRetryResume carry no file info, so the captured filePath is what identifies the
        // file for them.
        return new VODUploadCallback() {
            @Override
            public void onUploadSucceed(UploadFileInfo uploadFileInfo, VodUploadResult result) {
                handleFileUploadSuccess(filePath, uploadFileInfo, result);
            }

            @Override
            public void onUploadFailed(UploadFileInfo uploadFileInfo, String code, String message) {
                handleFileUploadFailed(filePath, uploadFileInfo, code, message);
            }

            @Override
            public void onUploadProgress(UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
                handleFileUploadProgress(filePath, uploadFileInfo, uploadedSize, totalSize);
            }

            @Override
            public void onUploadTokenExpired() {
                handleFileUploadTokenExpired(filePath);
            }

            @Override
            public void onUploadRetry(String code, String message) {
                handleFileUploadRetry(filePath, code, message);
            }

            @Override
            public void onUploadRetryResume() {
                handleFileUploadRetryResume(filePath);
            }

            @Override
            public void onUploadStarted(UploadFileInfo uploadFileInfo) {
                handleFileUploadStarted(filePath, uploadFileInfo);
            }
        };
    }
    
    // ==================== 文件上传事件处理 ====================
    
    /**
     * 处理文件上传成功事件
     */
    private void handleFileUploadSuccess(String filePath, UploadFileInfo uploadFileInfo, VodUploadResult result) {
        // The flag is reset and the end time recorded before the JS message is built. After one
        // final invoke, clearFileData releases the callback, the client and the state for this
        // path.
        try {
                    logger.start(TAG, "=== 文件上传成功回调 ===");
            logger.d(TAG, "文件路径: " + filePath);
            
            // 更新上传状态
            stateManager.setFileUploadingStatus(filePath, false);
            
            // 记录上传结束时间
            long uploadTime = System.currentTimeMillis();
            // uploadTime is taken just before recordUploadEnd and sent as the finish time in
            // milliseconds.
            stateManager.recordUploadEnd(filePath);
            
            // 获取文件专用回调
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            // With no registered callback, the result is dropped, but the cleanup after this block
            // still runs.
            if (callback != null) {
                // 构建成功回调数据
                Map<String, Object> successData = new HashMap<>();
                successData.put("code", 200);
                successData.put("message", "上传成功");
                successData.put("filePath", filePath);
                successData.put("fileName", FileUtils.getFileName(filePath));
                
                // 获取文件大小
                long fileSize = (uploadFileInfo != null && uploadFileInfo.getFileLength() > 0) ? 
                    uploadFileInfo.getFileLength() : FileUtils.getFileSizeBytes(filePath);
                // Uses the SDK's file length when it is above zero, and otherwise falls back to
                // the size read from disk.
                successData.put("fileSize", fileSize);
                // Whole MB by integer division: a 5242881-byte file gives 5, and any file under
                // 1048576 bytes gives 0.
                successData.put("fileSizeMB", fileSize > 0 ? fileSize / (1024 * 1024) : 0L);
                successData.put("uploadTime", uploadTime);
                
                // 获取视频信息
                if (result != null) {
                    // When result is present, a missing videoId or imageUrl becomes an empty
                    // string, so JS gets a string for both keys.
                    String videoId = result.getVideoid();
                    String imageUrl = result.getImageUrl();
                    
                    successData.put("videoId", videoId != null ? videoId : "");
                    successData.put("imageUrl", imageUrl != null ? imageUrl : "");
                    
                    // 添加更多上传信息
                    if (uploadFileInfo.getVodInfo() != null) {
                        // The VodInfo fields copied here are the fixed values set by createVodInfo
                        // when the file was queued.
                        successData.put("title", uploadFileInfo.getVodInfo().getTitle());
                        successData.put("description", uploadFileInfo.getVodInfo().getDesc());
                        successData.put("tags", uploadFileInfo.getVodInfo().getTags());
                        successData.put("categoryId", uploadFileInfo.getVodInfo().getCateId());
                        successData.put("isProcess", uploadFileInfo.getVodInfo().getIsProcess());
                    }
                }
                
                // 添加文件类型信息
                String fileExtension = FileUtils.getFileExtension(filePath);
                // fileType and isVideo both come from the path's extension, not from the file's
                // contents.
                successData.put("fileType", fileExtension);
                successData.put("isVideo", FileUtils.isVideoFile(fileExtension));
                
                // 发送成功回调
                callback.invoke(successData);
            }
            
            // 清理文件数据
            clearFileData(filePath);
            
            logger.d(TAG, "文件上传成功处理完成: " + filePath);
            
        } catch (Exception e) {
            // Any exception goes to handleCallbackException. If a callback is still registered, it
            // sends an error message there and clears the file's data.
            logger.e(TAG, "处理文件上传成功失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadSucceed", e);
        }
    }
    
    /**
     * 处理文件上传失败事件
     */
    private void handleFileUploadFailed(String filePath, UploadFileInfo uploadFileInfo, String code, String message) {
        // Same shape as success: the flag is reset, one final invoke is sent, then clearFileData
        // runs.
        try {
                    logger.e(TAG, "=== 文件上传失败回调 ===");
            logger.e(TAG, "文件路径: " + filePath);
            logger.e(TAG, "错误代码: " + code);
            logger.e(TAG, "错误信息: " + message);
            
            // 更新上传状态
            stateManager.setFileUploadingStatus(filePath, false);
            
            // 获取文件专用回调
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            // The callback is released after this message, so JS gets no further events for this
            // upload.
            if (callback != null) {
                // 构建失败回调数据
                Map<String, Object> errorData = new HashMap<>();
                // The SDK's string code becomes a number: "404" gives 404, and a blank or
                // non-numeric code gives 500.
                errorData.put("code", parseErrorCode(code));
                errorData.put("message", message);
                errorData.put("filePath", filePath);
                errorData.put("fileName", FileUtils.getFileName(filePath));
                
                // 发送错误回调
                callback.invoke(errorData);
            }
            
            // 清理文件数据
            clearFileData(filePath);
            
            logger.d(TAG, "文件上传失败处理完成: " + filePath);
            
        } catch (Exception e) {
            logger.e(TAG, "处理文件上传失败失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadFailed", e);
        }
    }
    
    /**
     * 处理文件上传进度事件
     */
    private void handleFileUploadProgress(String filePath, UploadFileInfo uploadFileInfo, long uploadedSize, long totalSize) {
        try {
            // 参数验证
            if (totalSize <= 0) {
                // Guards the division below: a total of zero or less only logs a warning and sends
                // nothing. Otherwise the percent is cut to a whole number: 31457280 of 125829120
                // bytes gives 25, and 1 of 3 gives 33. The multiplication is done in long.
                logger.warn(TAG, "进度处理", "总文件大小为0，跳过进度处理: " + filePath);
                return;
            }
            
            // 计算进度百分比
            int progress = (int) ((uploadedSize * 100) / totalSize);
            
            // 更新进度状态
            stateManager.updateProgress(filePath, progress, uploadedSize, totalSize);
            
            // 获取文件专用回调
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            // Kept alive so the same JS callback can still receive the final success or failure.
            // Code 100 keeps progress apart from the 200 of success.
            if (callback != null) {
                // 构建进度回调数据
                Map<String, Object> progressData = new HashMap<>();
                progressData.put("code", 100);
                progressData.put("message", "进度更新");
                progressData.put("filePath", filePath);
                progressData.put("progress", progress);
                progressData.put("uploadedSize", uploadedSize);
                progressData.put("totalSize", totalSize);
                // Sizes in MB are whole numbers by integer division. Speed, when present, is sent
                // as a string with two decimals, unlike the Double in getFileUploadStatus.
                progressData.put("uploadedSizeMB", uploadedSize / (1024 * 1024));
                progressData.put("totalSizeMB", totalSize / (1024 * 1024));
                
                // 性能信息
                Double speed = stateManager.getUploadSpeed(filePath);
                if (speed != null) {
                    progressData.put("uploadSpeedMBps", String.format("%.2f", speed));
                }
                
                // 发送进度回调（保持连接）
                callback.invokeAndKeepAlive(progressData);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "处理文件上传进度失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadProgress", e);
        }
    }
    
    /**
     * 处理文件上传凭证过期事件
     */
    private void handleFileUploadTokenExpired(String filePath) {
        // Only notifies JS with code 401 and keeps the callback alive; nothing is paused or
        // cleared here. refreshFileUploadAuth is the method that gives this client new auth
        // through resumeWithAuth.
        try {
            logger.warn(TAG, "凭证过期", "=== 文件上传凭证过期 ===");
            logger.warn(TAG, "凭证过期", "文件路径: " + filePath);
            
            // 获取文件专用回调
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            if (callback != null) {
                // 构建凭证过期回调数据
                Map<String, Object> tokenExpiredData = new HashMap<>();
                tokenExpiredData.put("code", 401);
                tokenExpiredData.put("message", "上传凭证已过期");
                tokenExpiredData.put("filePath", filePath);
                
                // 发送凭证过期回调
                callback.invokeAndKeepAlive(tokenExpiredData);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "处理文件上传凭证过期失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadTokenExpired", e);
        }
    }
    
    /**
     * 处理文件上传重试事件
     */
    private void handleFileUploadRetry(String filePath, String code, String message) {
        try {
            logger.warn(TAG, "上传重试", "=== 文件上传重试 ===");
            logger.warn(TAG, "上传重试", "文件路径: " + filePath);
            logger.warn(TAG, "上传重试", "重试代码: " + code);
            logger.warn(TAG, "上传重试", "重试信息: " + message);
            
            // 构建重试回调数据
            Map<String, Object> retryData = new HashMap<>();
            // Code 102, with the SDK's code and message copied to errorCode and errorMessage. The
            // callback is kept alive because this is not a final result.
            retryData.put("code", 102);
            retryData.put("message", "上传重试: " + message);
            retryData.put("filePath", filePath);
            retryData.put("fileName", FileUtils.getFileName(filePath));
            retryData.put("uploadStatus", "RETRYING");
            retryData.put("uploadTime", System.currentTimeMillis());
            retryData.put("errorCode", code);
            retryData.put("errorMessage", message);
            
            // 获取文件专用回调并发送
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            // With no callback registered, the retry is only logged; the upload itself is not
            // touched.
            if (callback != null) {
                callback.invokeAndKeepAlive(retryData);
                logger.warn(TAG, "重试回调", "重试回调发送成功: " + filePath);
            } else {
                logger.warn(TAG, "重试回调", "未找到文件对应的回调: " + filePath);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "处理文件上传重试失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadRetry", e);
        }
    }
    
    /**
     * 处理文件上传重试恢复事件
     */
    private void handleFileUploadRetryResume(String filePath) {
        try {
            logger.d(TAG, "=== 文件上传重试恢复 ===");
            logger.d(TAG, "文件路径: " + filePath);
            
            // 构建重试恢复回调数据
            Map<String, Object> retryResumeData = new HashMap<>();
            // Code 103 is kept alive like 102. It carries no error fields because the SDK passes
            // none for this event.
            retryResumeData.put("code", 103);
            retryResumeData.put("message", "上传重试恢复");
            retryResumeData.put("filePath", filePath);
            retryResumeData.put("fileName", FileUtils.getFileName(filePath));
            retryResumeData.put("uploadStatus", "RETRY_RESUMED");
            retryResumeData.put("uploadTime", System.currentTimeMillis());
            
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            if (callback != null) {
                // 发送重试恢复回调
                callback.invokeAndKeepAlive(retryResumeData);
                logger.d(TAG, "重试恢复回调发送成功: " + filePath);
            } else {
                logger.warn(TAG, "重试恢复回调", "未找到文件对应的回调: " + filePath);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "处理文件上传重试恢复失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadRetryResume", e);
        }
    }
    
    /**
     * 处理文件上传开始事件
     */
    private void handleFileUploadStarted(String filePath, UploadFileInfo uploadFileInfo) {
        // The start time is recorded first, and then this client gets its auth and address for
        // this UploadFileInfo. These are the values uploadFile saved through updateFileAuth.
        try {
            logger.start(TAG, "=== 文件上传开始 ===");
            logger.d(TAG, "文件路径: " + filePath);
            
            // 记录上传开始时间
            stateManager.recordUploadStart(filePath);
            
            // 获取文件专用配置
            UploadConfig.FileConfig fileConfig = uploadConfig.getFileConfig(filePath);
            // A missing FileConfig is handled like an empty auth and address.
            String uploadAuth = fileConfig != null ? fileConfig.getUploadAuth() : null;
            String uploadAddress = fileConfig != null ? fileConfig.getUploadAddress() : null;
            
            // When either value is blank, only a warning is logged and the start message below is
            // still sent.
            if (!TextUtils.isEmpty(uploadAuth) && !TextUtils.isEmpty(uploadAddress)) {
                VODUploadClient uploader = fileUploaders.get(filePath);
                if (uploader != null) {
                    // Looked up again from fileUploaders rather than captured, so a client already
                    // removed by clearFileData is skipped.
                    uploader.setUploadAuthAndAddress(uploadFileInfo, uploadAuth, uploadAddress);
                    logger.d(TAG, "文件上传凭证和地址设置成功: " + filePath);
                }
            } else {
                logger.warn(TAG, "文件上传凭证或地址为空，无法设置: " + filePath);
            }
            
            // 构建开始回调数据
            Map<String, Object> startData = new HashMap<>();
            // Code 101; like the other non-final events it uses invokeAndKeepAlive below.
            startData.put("code", 101);
            startData.put("message", "文件上传开始");
            startData.put("filePath", filePath);
            startData.put("fileName", FileUtils.getFileName(filePath));
            startData.put("uploadStatus", "STARTED");
            startData.put("uploadTime", System.currentTimeMillis());
            
            // 获取文件专用回调并发送
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            if (callback != null) {
                callback.invokeAndKeepAlive(startData);
                logger.d(TAG, "上传开始回调发送成功: " + filePath);
            } else {
                logger.warn(TAG, "未找到文件对应的回调: " + filePath);
            }
        } catch (Exception e) {
            logger.e(TAG, "处理文件上传开始失败: " + filePath, e);
            handleCallbackException(filePath, "onUploadStarted", e);
        }
    }
    
    // ==================== 辅助方法 ====================
    
    /**
     * 清理文件相关数据
     */
    private void clearFileData(String filePath) {
        // Called at the end of success, failure, stop and handleCallbackException. The callback
        // mappings go first, then the client, then the state, so later events for this path find
        // no JS callback.
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        
        // 清理回调数据
        String uploadId = callbackManager.getUploadIdByFilePath(filePath);
        // Both directions of the upload ID mapping are removed when an ID is found.
        if (uploadId != null) {
            callbackManager.removeCallback(uploadId);
            callbackManager.removeIdToFilePath(uploadId);
        }
        // Removed even when no upload ID was found, so a path-to-ID entry cannot outlive the
        // cleanup.
        callbackManager.removeFilePathToId(filePath);
        
        // 清理上传器
        VODUploadClient uploader = fileUploaders.remove(filePath);
        // remove() returns the client only to the first caller, so a second clearFileData for the
        // same path skips stop(). From stopFileUpload, this is the second stop() on the same
        // client; any exception from it is only logged.
        if (uploader != null) {
            try {
                uploader.stop();
            } catch (Exception e) {
                logger.warn(TAG, "停止上传器", "停止上传器时出现异常: " + filePath);
            }
        }
        
        // 清理状态数据
        stateManager.unregisterUploader(filePath);
        // Repeats the reset most callers have already done, so the flag ends up false after
        // cleanup.
        stateManager.setFileUploadingStatus(filePath, false);
        
        logger.d(TAG, "文件数据清理完成: " + filePath);
    }
    
    /**
     * 自动设置最优分片大小
     */
    private void autoSetOptimalPartSize(String filePath) {
        // Must run after createFileUploader has put the client in fileUploaders and before addFile
        // and start. It looks the client up by path and sets the part size used for this upload.
        try {
            logger.start(TAG, "=== 自动设置最优分片大小 ===");
            logger.d(TAG, "文件路径: " + filePath);
            
            // 获取上传器
            VODUploadClient uploader = fileUploaders.get(filePath);
            // With no client under this path, the part size stays whatever applyConfigToUploader
            // set.
            if (uploader == null) {
                logger.warn(TAG, "文件上传器未找到，跳过自动设置: " + filePath);
                return;
            }
            
            // 获取文件大小
            long fileSize = FileUtils.getFileSizeBytes(filePath);
            // The size is read again here, separately from the check in uploadFile.
            if (fileSize <= 0) {
                logger.warn(TAG, "无法获取文件大小，使用默认分片大小");
                // Fallback of 1048576 bytes when the size read here is zero or below.
                uploader.setPartSize(1024 * 1024); // 默认1MB
                return;
            }
            
            // 计算最优分片大小
            int optimalPartSize = FileUtils.calculateOptimalChunkSize(fileSize);
            
            // 设置上传器参数
            uploader.setPartSize(optimalPartSize);
            
            // 记录文件大小和分片大小
            logger.d(TAG, String.format("文件大小: %.2f MB, 分片大小: %.0f KB", 
                fileSize / (1024.0 * 1024.0), optimalPartSize / 1024.0));
            
            // 记录预期上传时间
            logger.d(TAG, String.format("预期上传时间: %.1f秒", 
                FileUtils.calculateExpectedUploadTime(fileSize, optimalPartSize) / 1000.0));
            
            // The chunk size and expected time come from FileUtils; this method only applies the
            // size and logs both.
            logger.complete(TAG, "自动设置最优分片大小");
            
        } catch (Exception e) {
            // Exceptions are only logged, so uploadFile goes on to addFile and start with whatever
            // part size the client already had.
            logger.e(TAG, "自动设置最优分片大小时发生异常", e);
        }
    }
    
    /**
     * 创建VOD信息
     */
    private VodInfo createVodInfo(String filePath) {
        // filePath is not read: every upload gets the same title, description and isProcess true.
        VodInfo vodInfo = new VodInfo();
        vodInfo.setTitle("视频标题");
        vodInfo.setDesc("视频描述");
        vodInfo.setIsProcess(true);
        return vodInfo;
    }
    
    /**
     * 解析错误代码
     */
    private int parseErrorCode(String code) {
        // 500 is used for a blank or non-numeric SDK code; numeric strings pass through, so "403"
        // gives 403.
        if (TextUtils.isEmpty(code)) {
            return 500;
        }
        try {
            return Integer.parseInt(code);
        } catch (NumberFormatException e) {
            return 500;
        }
    }
    
    /**
     * 批量上传文件
     * 
     * @param filePaths 文件路径列表，用逗号分隔
     * @param uploadAuth 上传认证
     * @param uploadAddress 上传地址
     * @param callback 回调对象
     */
    @UniJSMethod(uiThread = false)
    public void uploadFiles(String filePaths, String uploadAuth, String uploadAddress, UniJSCallback callback) {
        // Paths come from one comma-separated string. Both loops trim each entry and skip blanks,
        // such as the middle one in "a.mp4,,b.mp4", so fileCount equals the number of uploadFile
        // calls.
        try {
            logger.start(TAG, "=== 开始批量上传文件 ===");
            logger.d(TAG, "文件路径列表: " + filePaths);
            
            // 参数验证
            if (TextUtils.isEmpty(filePaths)) {
                logger.e(TAG, "文件路径列表为空");
                callbackManager.sendErrorCallback(callback, 400, "文件路径列表为空");
                return;
            }
            
            if (TextUtils.isEmpty(uploadAuth) || TextUtils.isEmpty(uploadAddress)) {
                logger.e(TAG, "上传凭证或地址为空");
                callbackManager.sendErrorCallback(callback, 400, "上传凭证和地址不能为空");
                return;
            }
            
            // 解析文件路径列表
            String[] filePathArray = filePaths.split(",");
            
            // 为每个文件设置配置
            int fileCount = 0;
            // The first pass stores per-file config; the second pass starts the uploads.
            for (String filePath : filePathArray) {
                filePath = filePath.trim();
                if (!TextUtils.isEmpty(filePath)) {
                    setFileUploadConfig(filePath, "", "", "", uploadAddress, uploadAuth);
                    fileCount++;
                }
            }
            
            // Every file in the batch shares the same JS callback. Each file ends with one final
            // result, and the callback is kept alive until the last file has sent its own.
            final AtomicInteger pendingFiles = new AtomicInteger(fileCount);
            // A null JS callback stays null and is passed on as is to uploadFile.
            UniJSCallback batchCallback = callback == null ? null : new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    // For three files, the first two final results go out as invokeAndKeepAlive
                    // (counter 2, then 1), and the third uses invoke (counter 0), which releases
                    // the JS callback. Final invokes from the handlers decrement the counter.
                    if (pendingFiles.decrementAndGet() > 0) {
                        callback.invokeAndKeepAlive(data);
                    } else {
                        callback.invoke(data);
                    }
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    // Progress, start and retry events pass straight through without touching the
                    // counter.
                    callback.invokeAndKeepAlive(data);
                }
            };

            // 开始上传所有文件
            for (String filePath : filePathArray) {
                filePath = filePath.trim();
                if (!TextUtils.isEmpty(filePath)) {
                    // Each file goes through the same validation, so a file that is rejected does
                    // not stop the others.
                    uploadFile(filePath, uploadAuth, uploadAddress, batchCallback);
                }
            }
            
        } catch (Exception e) {
            logger.e(TAG, "批量上传文件失败", e);
            // Reported on the caller's own callback, not the batch wrapper, so the counter is not
            // changed.
            callbackManager.sendErrorCallback(callback, 500, "批量上传失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取上传文件列表
     * 
     * @param callback 回调对象
     */
    @UniJSMethod(uiThread = false)
    public void getUploadFiles(UniJSCallback callback) {
        // Lists only files with a live client. isUploading, hasAuth and hasAddress come from
        // stateManager here, not from uploadConfig as in getAllFilesUploadStatus.
        try {
            Map<String, Object> result = new HashMap<>();
            result.put("code", 200);
            result.put("message", "获取上传文件列表成功");
            
            Map<String, Object> filesInfo = new HashMap<>();
            
            for (String filePath : fileUploaders.keySet()) {
                Map<String, Object> fileInfo = new HashMap<>();
                fileInfo.put("filePath", filePath);
                fileInfo.put("isUploading", stateManager.isUploading(filePath));
                fileInfo.put("hasAuth", stateManager.hasAuth(filePath));
                fileInfo.put("hasAddress", stateManager.hasUploadAddress(filePath));
                
                // 获取进度信息
                Integer lastProgress = stateManager.getLastProgressPercent(filePath);
                if (lastProgress != null) {
                    fileInfo.put("lastProgress", lastProgress);
                }
                
                filesInfo.put(filePath, fileInfo);
            }
            
            result.put("filesCount", fileUploaders.size());
            result.put("filesInfo", filesInfo);
            
            if (callback != null) {
                callback.invoke(result);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "获取上传文件列表失败", e);
            callbackManager.sendErrorCallback(callback, 500, "获取文件列表失败: " + e.getMessage());
        }
    }
    
    /**
     * 清理上传文件列表
     */
    @UniJSMethod(uiThread = false)
    public void clearUploadFiles() {
        // Same effect as clearAllData, plus one extra log line.
        try {
            logger.start(TAG, "=== 清理上传文件列表 ===");
            
            // 清理上传器
            clearAllData();
            
            logger.d(TAG, "上传文件列表清理完成");
            
        } catch (Exception e) {
            logger.e(TAG, "清理上传文件列表失败", e);
        }
    }
    
    /**
     * 检查文件格式
     * 
     * @param filePath 文件路径
     * @return 是否支持该格式
     */
    @UniJSMethod(uiThread = false)
    public boolean checkFileFormat(String filePath) {
        // Pass-through to FileUtils; the result goes straight back to the JS caller.
        return FileUtils.isFileFormatSupported(filePath);
    }
    
    /**
     * 检查文件有效性
     * 
     * @param filePath 文件路径
     * @return 文件是否有效
     */
    @UniJSMethod(uiThread = false)
    public boolean checkFileValid(String filePath) {
        // The same check uploadFile runs, but on the path as given rather than its processed form.
        return FileUtils.isFileValid(filePath);
    }
    
    /**
     * 获取文件大小
     * 
     * @param filePath 文件路径
     * @return 文件大小（字节）
     */
    @UniJSMethod(uiThread = false)
    public long getFileSize(String filePath) {
        // Size in bytes from FileUtils, returned as is; uploadFile treats zero or less as an
        // unreadable size.
        return FileUtils.getFileSizeBytes(filePath);
    }
    
    /**
     * 获取所有文件的上传时间统计
     * 
     * @param callback 回调对象
     */
    @UniJSMethod(uiThread = false)
    public void getAllUploadTimeStats(UniJSCallback callback) {
        // Keys come from stateManager's duration map, not fileUploaders. Files already cleared
        // after finishing can appear here if the state manager keeps their durations.
        try {
            Map<String, Object> result = new HashMap<>();
            result.put("code", 200);
            result.put("message", "获取上传时间统计成功");
            
            Map<String, Object> timeStats = new HashMap<>();
            
            for (String filePath : stateManager.getUploadDurations().keySet()) {
                Map<String, Object> fileTimeStat = new HashMap<>();
                fileTimeStat.put("duration", stateManager.getUploadDuration(filePath));
                fileTimeStat.put("formatted", stateManager.getUploadTimeFormatted(filePath));
                fileTimeStat.put("startTime", stateManager.getUploadStartTime(filePath));
                fileTimeStat.put("endTime", stateManager.getUploadEndTime(filePath));
                
                timeStats.put(filePath, fileTimeStat);
            }
            
            // getUploadDurations is called again here, so totalFiles is read apart from the loop
            // above.
            result.put("totalFiles", stateManager.getUploadDurations().size());
            result.put("timeStats", timeStats);
            
            if (callback != null) {
                callback.invoke(result);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "获取上传时间统计失败", e);
            callbackManager.sendErrorCallback(callback, 500, "获取时间统计失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查上传状态
     * 
     * @param callback 回调对象
     */
    @UniJSMethod(uiThread = false)
    public void checkUploadStatus(UniJSCallback callback) {
        // Visits only keys of fileUploaders, which is why hasUploader is set to true for each one.
        try {
            Map<String, Object> result = new HashMap<>();
            result.put("code", 200);
            result.put("message", "检查上传状态成功");
            
            Map<String, Object> statusInfo = new HashMap<>();
            
            for (String filePath : fileUploaders.keySet()) {
                Map<String, Object> fileStatus = new HashMap<>();
                fileStatus.put("isUploading", stateManager.isUploading(filePath));
                fileStatus.put("hasUploader", true);
                fileStatus.put("hasAuth", stateManager.hasAuth(filePath));
                fileStatus.put("hasAddress", stateManager.hasUploadAddress(filePath));
                
                // 获取进度信息
                Integer lastProgress = stateManager.getLastProgressPercent(filePath);
                if (lastProgress != null) {
                    fileStatus.put("lastProgress", lastProgress);
                }
                
                statusInfo.put(filePath, fileStatus);
            }
            
            result.put("totalFiles", fileUploaders.size());
            result.put("statusInfo", statusInfo);
            
            if (callback != null) {
                callback.invoke(result);
            }
            
        } catch (Exception e) {
            logger.e(TAG, "检查上传状态失败", e);
            callbackManager.sendErrorCallback(callback, 500, "检查状态失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取上传性能报告（别名方法）
     * 
     * @param callback 回调对象
     */
    @UniJSMethod(uiThread = false)
    public void getUploadPerformanceReport(UniJSCallback callback) {
        // Same result as getPerformanceReport; the two names give the JS side the same data.
        getPerformanceReport(callback);
    }
    
    // ==================== 异常处理 ====================
    
    /**
     * 处理回调异常
     * 
     * @param filePath 文件路径
     * @param event 事件名称
     * @param e 异常对象
     */
    private void handleCallbackException(String filePath, String event, Exception e) {
        // Last resort for any failure in a handler. The flag is reset, one final invoke is sent,
        // and clearFileData runs, all inside a try, so a failure here is logged and never reaches
        // the SDK.
        try {
            logger.e(TAG, "=== 回调异常处理 ===");
            logger.e(TAG, "文件路径: " + filePath);
            logger.e(TAG, "回调方法: " + event);
            logger.e(TAG, "异常信息: " + e.getMessage());
            
            // 更新上传状态
            stateManager.setFileUploadingStatus(filePath, false);
            
            // 获取文件专用回调
            UniJSCallback callback = callbackManager.getUploadCallback(filePath);
            if (callback != null) {
                // 构建错误回调数据
                Map<String, Object> errorData = new HashMap<>();
                // SecurityException and IllegalArgumentException are both RuntimeExceptions, so
                // they are tested first; otherwise the general RuntimeException branch would take
                // them. Checked exceptions keep the 500 and the message set here.
                errorData.put("code", 500);
                errorData.put("message", "回调处理异常: " + e.getMessage());
                errorData.put("filePath", filePath);
                errorData.put("fileName", FileUtils.getFileName(filePath));
                errorData.put("errorType", "CALLBACK_EXCEPTION");
                errorData.put("callbackName", event);
                errorData.put("errorMessage", e.getMessage());
                errorData.put("errorTime", System.currentTimeMillis());
                
                // 根据异常类型设置更具体的错误信息
                if (e instanceof SecurityException) {
                    errorData.put("code", 403);
                    errorData.put("message", "权限不足，无法访问文件");
                } else if (e instanceof IllegalArgumentException) {
                    errorData.put("code", 400);
                    errorData.put("message", "参数错误: " + e.getMessage());
                } else if (e instanceof RuntimeException) {
                    errorData.put("code", 500);
                    errorData.put("message", "运行时错误: " + e.getMessage());
                }
                
                // 发送错误回调
                callback.invoke(errorData);
                // The callback is released by this invoke, and clearFileData then drops its
                // mapping.
                logger.d(TAG, "异常错误回调发送成功: " + filePath);
            } else {
                logger.warn(TAG, "异常处理", "未找到文件对应的回调: " + filePath);
            }
            
            // 清理文件数据
            clearFileData(filePath);
            
        } catch (Exception ex) {
            // A second failure is only logged, so the SDK's callback thread never sees an
            // exception from this class.
            logger.e(TAG, "处理回调异常时发生二次异常: " + filePath, ex);
        }
    }
}
