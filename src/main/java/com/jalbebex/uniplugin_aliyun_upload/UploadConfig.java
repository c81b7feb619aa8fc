/*
 * Keeps upload credentials and tuning values per file path in a concurrent map, plus one shared
 * global FileConfig that serves as the fallback. Entries are created by setFileConfig or its JSON
 * variant, and their auth can later be replaced with refreshFileAuth or updateFileAuth.
 * getFinalFileConfig picks the per-file entry only when it passes isValid, and otherwise the
 * global one. applyConfigToUploader then pushes that choice onto any uploader object by calling
 * its setters reflectively. Changes and failures are reported through UploadLogger, whose config
 * method masks credential-like values.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传配置管理类
 * 统一管理所有上传相关的配置和认证信息
 * 支持预配置模式和动态刷新模式
 */
public class UploadConfig {

    private static final String TAG = "Uploader_UploadConfig";

    // 默认配置常量
    private static final String DEFAULT_REGION = "cn-shanghai";
    /**
     * 1024 * 1024 = 1,048,576 bytes, which getSummary shows as 1024KB.
     */
    private static final int DEFAULT_PART_SIZE = 1024 * 1024; // 1MB
    /**
     * The value is in milliseconds, matching the "ms" label in getSummary and the timeout log in
     * applyConfigViaReflection.
     */
    private static final int DEFAULT_TIMEOUT = 30000; // 30秒
    private static final int DEFAULT_RETRY_COUNT = 3;
    private static final boolean DEFAULT_ENABLE_RESUME = true;

    // 配置存储映射
    private final ConcurrentHashMap<String, FileConfig> fileConfigs = new ConcurrentHashMap<>();

    // 全局配置
    private FileConfig globalConfig = new FileConfig();

    /**
     * 单个文件的配置信息
     */
    public static class FileConfig {
        // 认证信息
        private String accessKeyId;
        private String accessKeySecret;
        private String securityToken;
        /**
         * uploadAddress and uploadAuth are the two values refreshFileAuth and updateFileAuth
         * replace in place; securityToken is stored and kept but never checked by isValid.
         */
        private String uploadAddress;
        private String uploadAuth;

        // 上传配置
        private String region = DEFAULT_REGION;
        /**
         * Tuning fields start from the class constants. A FileConfig built by setFileConfig
         * therefore carries 1MB parts, a 30000ms timeout, 3 retries and resume enabled until JSON
         * overrides them.
         */
        private int partSize = DEFAULT_PART_SIZE;
        private int timeout = DEFAULT_TIMEOUT;
        private int retryCount = DEFAULT_RETRY_COUNT;
        private boolean enableResume = DEFAULT_ENABLE_RESUME;

        // Getters and Setters
        public String getAccessKeyId() { return accessKeyId; }
        public void setAccessKeyId(String accessKeyId) { this.accessKeyId = accessKeyId; }

        public String getAccessKeySecret() { return accessKeySecret; }
        public void setAccessKeySecret(String accessKeySecret) { this.accessKeySecret = accessKeySecret; }

        public String getSecurityToken() { return securityToken; }
        public void setSecurityToken(String securityToken) { this.securityToken = securityToken; }

        public String getUploadAddress() { return uploadAddress; }
        public void setUploadAddress(String uploadAddress) { this.uploadAddress = uploadAddress; }

        public String getUploadAuth() { return uploadAuth; }
        public void setUploadAuth(String uploadAuth) { this.uploadAuth = uploadAuth; }

        public String getRegion() { return region; }
        public void setRegion(String region) { this.region = region; }

        public int getPartSize() { return partSize; }
        public void setPartSize(int partSize) { this.partSize = partSize; }

        public int getTimeout() { return timeout; }
        public void setTimeout(int timeout) { this.timeout = timeout; }

        public int getRetryCount() { return retryCount; }
        public void setRetryCount(int retryCount) { this.retryCount = retryCount; }

        public boolean isEnableResume() { return enableResume; }
        public void setEnableResume(boolean enableResume) { this.enableResume = enableResume; }

        /**
         * 验证配置是否有效
         */
        public boolean isValid() {
            // All four strings must be non-empty; securityToken and the tuning fields are ignored.
            // The global config gets no credentials from the shown setters, so it fails this check
            // unless a caller sets them through getGlobalConfig.
            return !TextUtils.isEmpty(accessKeyId) &&
                   !TextUtils.isEmpty(accessKeySecret) &&
                   !TextUtils.isEmpty(uploadAddress) &&
                   !TextUtils.isEmpty(uploadAuth);
        }

        /**
         * 获取配置摘要（用于日志）
         */
        public String getSummary() {
            // partSize / 1024 is integer division: the default 1048576 shows as 1024KB, while 1500
            // shows as 1KB.
            return String.format("FileConfig{region='%s', partSize=%dKB, timeout=%dms, retryCount=%d, enableResume=%s}",
                    region, partSize / 1024, timeout, retryCount, enableResume);
        }
    }

    /**
     * 设置单个文件的配置
     * @param filePath 文件路径
     * @param accessKeyId 访问密钥ID
     * @param accessKeySecret 访问密钥Secret
     * @param securityToken 安全令牌
     * @param uploadAddress 上传地址
     * @param uploadAuth 上传凭证
     * @return 是否设置成功
     */
    public boolean setFileConfig(String filePath, String accessKeyId, String accessKeySecret,
                                String securityToken, String uploadAddress, String uploadAuth) {
        // Only the path is checked. Null or empty credential values are stored as given and
        // surface later through isValid.
        if (TextUtils.isEmpty(filePath)) {
            UploadLogger.warn(TAG, "设置配置", "文件路径为空");
            return false;
        }

        try {
            // A new FileConfig replaces any existing entry for the path entirely, so tuning values
            // set earlier (for example partSize from JSON) revert to the defaults.
            FileConfig config = new FileConfig();

            // 设置配置
            config.setAccessKeyId(accessKeyId);
            config.setAccessKeySecret(accessKeySecret);
            config.setSecurityToken(securityToken);
            config.setUploadAddress(uploadAddress);
            config.setUploadAuth(uploadAuth);

            // 保存配置
            fileConfigs.put(filePath, config);

            // "AccessKeyId" contains "key", so UploadLogger.config logs only its first 8
            // characters plus "...", or "***" for 8 or fewer. "UploadAddress" matches none of the
            // masked words and is logged in full.
            UploadLogger.config(TAG, "AccessKeyId", accessKeyId);
            UploadLogger.config(TAG, "UploadAddress", uploadAddress);
            UploadLogger.d(TAG, "文件 " + filePath + " 的配置已保存: " + config.getSummary());

            return true;
        } catch (Exception e) {
            UploadLogger.fail(TAG, "设置文件配置", e.getMessage());
            return false;
        }
    }

    /**
     * 从JSON字符串设置文件配置
     * @param filePath 文件路径
     * @param configJson 配置JSON字符串
     * @return 是否设置成功
     */
    public boolean setFileConfigFromJson(String filePath, String configJson) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(configJson)) {
            UploadLogger.warn(TAG, "设置JSON配置", "文件路径或配置JSON为空");
            return false;
        }

        // Records whether setFileConfig has already put an entry, so the catch block knows whether
        // there is one to remove.
        boolean stored = false;
        try {
            // Malformed JSON throws here and reaches the catch block with stored still false, so
            // nothing is removed and any earlier entry for the path is left unchanged.
            JSONObject config = JSON.parseObject(configJson);
            
            // 提取基础认证信息
            String accessKeyId = config.getString("accessKeyId");
            String accessKeySecret = config.getString("accessKeySecret");
            String securityToken = config.getString("securityToken");
            String uploadAddress = config.getString("uploadAddress");
            String uploadAuth = config.getString("uploadAuth");

            boolean success = setFileConfig(filePath, accessKeyId, accessKeySecret, 
                                          securityToken, uploadAddress, uploadAuth);
            
            if (success) {
                stored = true;
                // The entry just stored is read back from the map, and each optional field is
                // overlaid only when its key is present; absent keys keep the defaults.
                FileConfig fileConfig = fileConfigs.get(filePath);
                
                // 提取可选的上传配置
                if (config.containsKey("partSize")) {
                    // fastjson's getIntValue yields 0 for a null value. A stored 0 is later
                    // skipped by the > 0 check in applyConfigViaReflection, while a non-numeric
                    // value throws and reaches the catch.
                    int partSize = config.getIntValue("partSize");
                    fileConfig.setPartSize(partSize);
                    UploadLogger.config(TAG, "PartSize", String.valueOf(partSize));
                }
                
                if (config.containsKey("region")) {
                    String region = config.getString("region");
                    fileConfig.setRegion(region);
                    UploadLogger.config(TAG, "Region", region);
                }
                
                if (config.containsKey("timeout")) {
                    int timeout = config.getIntValue("timeout");
                    fileConfig.setTimeout(timeout);
                    UploadLogger.config(TAG, "Timeout", String.valueOf(timeout));
                }
                
                if (config.containsKey("retryCount")) {
                    int retryCount = config.getIntValue("retryCount");
                    fileConfig.setRetryCount(retryCount);
                    UploadLogger.config(TAG, "RetryCount", String.valueOf(retryCount));
                }
                
                if (config.containsKey("enableResume")) {
                    boolean enableResume = config.getBooleanValue("enableResume");
                    fileConfig.setEnableResume(enableResume);
                    UploadLogger.config(TAG, "EnableResume", String.valueOf(enableResume));
                }
                
                UploadLogger.complete(TAG, "设置JSON配置");
            }

            // False here means setFileConfig rejected the input, which only happens for an empty
            // path or an exception.
            return success;
        } catch (Exception e) {
            UploadLogger.fail(TAG, "解析JSON配置", e.getMessage());
            // An optional field that can't be read drops the entry stored above, so no partial
            // entry is left.
            if (stored) {
                fileConfigs.remove(filePath);
            }
            return false;
        }
    }

    /**
     * 获取文件配置
     * @param filePath 文件路径
     * @return 文件配置，如果不存在返回null
     */
    public FileConfig getFileConfig(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        // The entry is returned even when it fails isValid, unlike hasFileConfig and
        // getFinalFileConfig.
        return fileConfigs.get(filePath);
    }

    /**
     * 检查文件配置是否存在且有效
     * @param filePath 文件路径
     * @return 是否存在有效配置
     */
    public boolean hasFileConfig(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        FileConfig config = fileConfigs.get(filePath);
        // An entry that exists but fails isValid counts as absent here.
        return config != null && config.isValid();
    }

    /**
     * 刷新文件的上传凭证
     * 如果配置不存在，返回失败
     * @param filePath 文件路径
     * @param uploadAuth 新的上传凭证
     * @return 是否刷新成功
     */
    public boolean refreshFileAuth(String filePath, String uploadAuth) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(uploadAuth)) {
            UploadLogger.warn(TAG, "刷新凭证", "文件路径或新凭证为空");
            return false;
        }

        // Only uploadAuth is changed on the stored object itself, so a FileConfig reference
        // obtained earlier from getFileConfig sees the new value. A missing entry is not created;
        // the method returns false.
        FileConfig config = fileConfigs.get(filePath);
        if (config == null) {
            UploadLogger.warn(TAG, "刷新凭证", "未找到文件配置: " + filePath);
            return false;
        }

        config.setUploadAuth(uploadAuth);
        UploadLogger.d(TAG, "文件 " + filePath + " 的上传凭证已刷新");
        return true;
    }

    /**
     * 更新文件的认证信息（包括上传地址和凭证）
     * 如果配置不存在，会使用传入的认证信息创建新配置
     * @param filePath 文件路径
     * @param uploadAddress 新的上传地址
     * @param uploadAuth 新的上传凭证
     * @return 是否更新成功
     */
    public boolean updateFileAuth(String filePath, String uploadAddress, String uploadAuth) {
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(uploadAddress) || TextUtils.isEmpty(uploadAuth)) {
            UploadLogger.warn(TAG, "更新认证信息", "文件路径、上传地址或凭证为空");
            return false;
        }

        FileConfig config = fileConfigs.get(filePath);
        if (config == null) {
            // The entry created here has empty access key id and secret, so it fails isValid.
            // getFinalFileConfig keeps returning the global config for this path until
            // setFileConfig supplies credentials.
            UploadLogger.d(TAG, "文件 " + filePath + " 的配置不存在，创建新配置");
            // 如果配置不存在，使用空的AK/SK，只设置认证信息
            return setFileConfig(filePath, "", "", "", uploadAddress, uploadAuth);
        }

        // An existing entry keeps its credentials and tuning fields; only the address and auth
        // change.
        config.setUploadAddress(uploadAddress);
        config.setUploadAuth(uploadAuth);
        UploadLogger.d(TAG, "文件 " + filePath + " 的认证信息已更新");
        return true;
    }

    /**
     * 清理文件配置
     * @param filePath 文件路径
     */
    public void clearFileConfig(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            // Removing a path that has no entry changes nothing, but the log line is still
            // written.
            fileConfigs.remove(filePath);
            UploadLogger.d(TAG, "文件 " + filePath + " 的配置已清理");
        }
    }

    /**
     * 清理所有配置
     */
    public void clearAllConfigs() {
        // The size is read before clearing so the log can report how many entries were dropped.
        int count = fileConfigs.size();
        fileConfigs.clear();
        UploadLogger.d(TAG, "已清理 " + count + " 个文件配置");
    }

    /**
     * 获取所有配置的统计信息
     * @return 统计信息字符串
     */
    public String getConfigStatistics() {
        int totalConfigs = fileConfigs.size();
        int validConfigs = 0;

        // invalid is derived as total minus valid, with total read before the loop. For example, 5
        // entries with 3 valid report 有效=3 and 无效=2.
        for (FileConfig config : fileConfigs.values()) {
            if (config.isValid()) {
                validConfigs++;
            }
        }

        return String.format("配置统计: 总数=%d, 有效=%d, 无效=%d",
                totalConfigs, validConfigs, totalConfigs - validConfigs);
    }

    /**
     * 验证所有配置的有效性
     */
    public void validateAllConfigs() {
        // total is the size at the start. valid + invalid can come out lower when an entry is
        // removed during the loop, because such paths are skipped.
        int total = fileConfigs.size();
        int valid = 0;
        int invalid = 0;

        for (String filePath : fileConfigs.keySet()) {
            // A path removed by another thread between keySet iteration and this get returns null
            // and is skipped.
            FileConfig config = fileConfigs.get(filePath);
            if (config == null) {
                continue;
            }
            if (config.isValid()) {
                valid++;
            } else {
                invalid++;
                UploadLogger.warn(TAG, "配置验证", "文件配置无效: " + filePath);
            }
        }

        UploadLogger.d(TAG, "配置验证完成: 总数=" + total + ", 有效=" + valid + ", 无效=" + invalid);
        UploadLogger.d(TAG, "全局配置状态: " + globalConfig.getSummary());
    }

    /**
     * 设置全局默认配置
     * @param configJson 配置JSON字符串
     * @return 是否设置成功
     */
    public boolean setGlobalConfig(String configJson) {
        if (TextUtils.isEmpty(configJson)) {
            UploadLogger.warn(TAG, "设置全局配置", "配置JSON为空");
            return false;
        }

        try {
            // Fields are applied one by one to the shared global object. If a later field fails to
            // parse, the fields before it stay applied and the method returns false.
            JSONObject config = JSON.parseObject(configJson);

            // 设置全局配置
            if (config.containsKey("partSize")) {
                int partSize = config.getIntValue("partSize");
                globalConfig.setPartSize(partSize);
                UploadLogger.config(TAG, "GlobalPartSize", String.valueOf(partSize));
            }

            if (config.containsKey("region")) {
                String region = config.getString("region");
                globalConfig.setRegion(region);
                UploadLogger.config(TAG, "GlobalRegion", region);
            }

            if (config.containsKey("timeout")) {
                int timeout = config.getIntValue("timeout");
                globalConfig.setTimeout(timeout);
                UploadLogger.config(TAG, "GlobalTimeout", String.valueOf(timeout));
            }

            if (config.containsKey("retryCount")) {
                int retryCount = config.getIntValue("retryCount");
                globalConfig.setRetryCount(retryCount);
                UploadLogger.config(TAG, "GlobalRetryCount", String.valueOf(retryCount));
            }

            if (config.containsKey("enableResume")) {
                boolean enableResume = config.getBooleanValue("enableResume");
                globalConfig.setEnableResume(enableResume);
                UploadLogger.config(TAG, "GlobalEnableResume", String.valueOf(enableResume));
            }

            UploadLogger.complete(TAG, "全局配置设置完成");
            return true;
        } catch (Exception e) {
            UploadLogger.fail(TAG, "设置全局配置", e.getMessage());
            return false;
        }
    }

    /**
     * 获取全局配置
     * @return 全局配置
     */
    public FileConfig getGlobalConfig() {
        // Returns the live shared object, so setters called on it change the fallback for every
        // path that lacks a valid entry.
        return globalConfig;
    }

    /**
     * 获取最终配置（优先级：文件配置 > 全局配置）
     * @param filePath 文件路径
     * @return 最终配置
     */
    public FileConfig getFinalFileConfig(String filePath) {
        // An empty path gets the global config without consulting the map.
        if (TextUtils.isEmpty(filePath)) {
            return globalConfig;
        }

        // 优先使用文件特定配置
        FileConfig fileConfig = fileConfigs.get(filePath);
        // An entry that exists but fails isValid is bypassed entirely, including its own partSize,
        // timeout and other tuning values.
        if (fileConfig != null && fileConfig.isValid()) {
            UploadLogger.d(TAG, "使用文件配置: " + filePath);
            return fileConfig;
        }

        // 回退到全局配置
        UploadLogger.d(TAG, "使用全局配置: " + filePath);
        return globalConfig;
    }

    /**
     * 应用配置到上传器实例
     * 根据文件路径应用相应的上传参数（分片大小、区域等）
     * @param filePath 文件路径
     * @param ossUpload 上传器实例
     */
    public void applyConfigToUploader(String filePath, Object ossUpload) {
        if (ossUpload == null) {
            UploadLogger.warn(TAG, "设置配置", "上传器为空");
            return;
        }

        // Any failure is logged as a warning and never reaches the caller, so an uploader may keep
        // its own settings silently.
        try {
            // 获取最终配置（优先级：文件配置 > 全局配置）
            FileConfig finalConfig = getFinalFileConfig(filePath);
            
            // 使用反射应用配置
            applyConfigViaReflection(ossUpload, finalConfig, filePath);
        } catch (Exception e) {
            UploadLogger.warn(TAG, "应用配置到上传器", "应用配置失败: " + e.getMessage());
        }
    }

    /**
     * 通过反射应用配置到上传器
     * @param uploader 上传器实例
     * @param fileConfig 文件配置
     * @param filePath 文件路径（用于日志）
     */
    private void applyConfigViaReflection(Object uploader, FileConfig fileConfig, String filePath) {
        // Each setter call has its own try, so a missing method skips only that setting. getMethod
        // finds public methods only, with exact parameter types int or String, so a setter taking
        // long or Integer is not matched. enableResume is only logged; no setter is called for it.
        try {
            // 应用分片大小配置
            if (fileConfig.getPartSize() > 0) {
                try {
                    // With the default, this passes 1048576 and logs "1048576 bytes (1024 KB)". A
                    // partSize of 0 or below skips the call and leaves the uploader's own value.
                    java.lang.reflect.Method setPartSizeMethod = uploader.getClass().getMethod("setPartSize", int.class);
                    setPartSizeMethod.invoke(uploader, fileConfig.getPartSize());
                    UploadLogger.d(TAG, "为文件 " + filePath + " 设置分片大小: " + fileConfig.getPartSize() + " bytes (" + 
                                 (fileConfig.getPartSize() / 1024) + " KB)");
                } catch (Exception e) {
                    UploadLogger.warn(TAG, "设置分片大小", "方法调用失败: " + e.getMessage());
                }
            }

            // 应用区域配置
            if (!TextUtils.isEmpty(fileConfig.getRegion())) {
                try {
                    java.lang.reflect.Method setRegionMethod = uploader.getClass().getMethod("setRegion", String.class);
                    setRegionMethod.invoke(uploader, fileConfig.getRegion());
                    UploadLogger.d(TAG, "为文件 " + filePath + " 设置区域: " + fileConfig.getRegion());
                } catch (Exception e) {
                    UploadLogger.warn(TAG, "设置区域", "方法调用失败: " + e.getMessage());
                }
            }

            // 应用超时配置
            if (fileConfig.getTimeout() > 0) {
                // A timeout of 0 or below skips the call, leaving the uploader's own timeout.
                try {
                    java.lang.reflect.Method setTimeoutMethod = uploader.getClass().getMethod("setTimeout", int.class);
                    setTimeoutMethod.invoke(uploader, fileConfig.getTimeout());
                    UploadLogger.d(TAG, "为文件 " + filePath + " 设置超时时间: " + fileConfig.getTimeout() + "ms");
                } catch (Exception e) {
                    UploadLogger.warn(TAG, "设置超时时间", "方法调用失败: " + e.getMessage());
                }
            }

            // 应用重试次数配置
            if (fileConfig.getRetryCount() > 0) {
                // A retryCount of 0 skips the call, so asking for zero retries leaves the
                // uploader's own value in place.
                try {
                    java.lang.reflect.Method setRetryCountMethod = uploader.getClass().getMethod("setRetryCount", int.class);
                    setRetryCountMethod.invoke(uploader, fileConfig.getRetryCount());
                    UploadLogger.d(TAG, "为文件 " + filePath + " 设置重试次数: " + fileConfig.getRetryCount());
                } catch (Exception e) {
                    UploadLogger.warn(TAG, "设置重试次数", "方法调用失败: " + e.getMessage());
                }
            }

            // 输出断点续传状态
            UploadLogger.d(TAG, "断点续传功能: " + (fileConfig.isEnableResume() ? "启用" : "禁用"));

        } catch (Exception e) {
            UploadLogger.warn(TAG, "反射应用配置", "应用配置失败: " + e.getMessage());
        }
    }
}
