/*
 * Keeps per-file upload state in concurrent maps keyed by file path: the uploading flag, last
 * progress percent and time, average speed, start and end times, recovery bookkeeping and the
 * registered VODUploadClient. Callers register a client, call recordUploadStart, then report
 * progress through updateProgress, and finish with recordUploadEnd. Each progress report first
 * goes through checkProgressStuck, which can run performAutoRecovery synchronously. Recovery picks
 * a strategy and pauses and resumes, or stops and restarts, the registered client. clearFileState
 * and clearAllStates drop every map entry and stop the clients they remove.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import com.alibaba.sdk.android.vod.upload.VODUploadClient;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 上传状态管理器
 * 统一管理所有上传相关的状态
 */
public class UploadStateManager {
    
    private static final String TAG = "Uploader_UploadStateManager";
    
    // ==================== 配置常量 ====================
    
    /** 进度卡死阈值：30秒无进度更新视为卡死 */
    private static final long PROGRESS_STUCK_THRESHOLD = 30000;
    
    /** 恢复等待时间：500ms */
    private static final long RECOVERY_WAIT_TIME = 500;
    
    /** 最大恢复尝试次数：3次 */
    private static final int MAX_RECOVERY_ATTEMPTS = 3;
    
    // ==================== 状态缓存 ====================
    
    // 文件上传状态缓存
    private final ConcurrentHashMap<String, Boolean> fileUploadingStatus = new ConcurrentHashMap<>();
    
    // 文件上传进度时间记录
    private final ConcurrentHashMap<String, Long> lastProgressTime = new ConcurrentHashMap<>();
    /**
     * Percent from the previous updateProgress call; checkProgressStuck compares the new value
     * against it before updateProgress overwrites it.
     */
    private final ConcurrentHashMap<String, Integer> lastProgressPercent = new ConcurrentHashMap<>();
    
    // 文件上传速度记录（MB/s）
    private final ConcurrentHashMap<String, Double> uploadSpeedMBps = new ConcurrentHashMap<>();
    
    // 自动检测进度卡死相关
    private final ConcurrentHashMap<String, Long> progressStuckTime = new ConcurrentHashMap<>();
    
    // 上传时间统计缓存
    private final ConcurrentHashMap<String, Long> uploadStartTimes = new ConcurrentHashMap<>();
    /**
     * Filled only by recordUploadEnd, and its size is what getStateStatistics reports as
     * completed.
     */
    private final ConcurrentHashMap<String, Long> uploadEndTimes = new ConcurrentHashMap<>();
    /**
     * End-minus-start in milliseconds, written only when a start time exists; getUploadDurations
     * hands this map out directly.
     */
    private final ConcurrentHashMap<String, Long> uploadDurations = new ConcurrentHashMap<>();
    /**
     * Cached formatDuration text read by getFormattedUploadDuration, while getUploadTimeFormatted
     * recomputes the text from the duration instead.
     */
    private final ConcurrentHashMap<String, String> uploadTimeFormatted = new ConcurrentHashMap<>();
    
    // 自动恢复相关状态
    private final ConcurrentHashMap<String, Boolean> recoveryInProgress = new ConcurrentHashMap<>();
    /**
     * Counts every call that passes the in-progress guard, including calls refused after the
     * limit; only clearFileState or clearAllStates resets it.
     */
    private final ConcurrentHashMap<String, Integer> recoveryAttempts = new ConcurrentHashMap<>();
    /**
     * Latest outcome text of a recovery call, returned by getRecoveryResult.
     */
    private final ConcurrentHashMap<String, String> recoveryResults = new ConcurrentHashMap<>();
    
    // 文件上传器缓存
    private final ConcurrentHashMap<String, VODUploadClient> fileUploaders = new ConcurrentHashMap<>();
    
    // ==================== 上传状态管理 ====================
    
    /**
     * 设置文件上传状态
     * @param filePath 文件路径
     * @param isUploading 是否正在上传
     */
    public void setFileUploadingStatus(String filePath, boolean isUploading) {
        // A null path is ignored because ConcurrentHashMap rejects null keys; the public methods
        // below guard the same way and return a neutral value instead.
        if (filePath == null) return;
        
        fileUploadingStatus.put(filePath, isUploading);
        UploadLogger.d(TAG, "文件 " + filePath + " 上传状态: " + (isUploading ? "开始" : "停止"));
    }
    
    /**
     * 检查文件是否正在上传
     * @param filePath 文件路径
     * @return 是否正在上传
     */
    public boolean isFileUploading(String filePath) {
        if (filePath == null) return false;
        // A path that was never marked defaults to false, so an unknown file reads as not
        // uploading.
        return fileUploadingStatus.getOrDefault(filePath, false);
    }
    
    /**
     * 检查文件是否正在上传（别名方法）
     * @param filePath 文件路径
     * @return 是否正在上传
     */
    public boolean isFileCurrentlyUploading(String filePath) {
        return isFileUploading(filePath);
    }
    
    // ==================== 上传器管理 ====================
    
    /**
     * 注册文件上传器
     * @param filePath 文件路径
     * @param uploader 上传器实例
     */
    public void registerUploader(String filePath, VODUploadClient uploader) {
        if (filePath == null || uploader == null) return;
        
        // A second registration for the same path replaces the earlier entry, and the replaced
        // client is not stopped here.
        fileUploaders.put(filePath, uploader);
        UploadLogger.d(TAG, "注册上传器: " + filePath);
    }
    
    /**
     * 获取文件上传器
     * @param filePath 文件路径
     * @return 上传器实例
     */
    public VODUploadClient getUploader(String filePath) {
        if (filePath == null) return null;
        // Null when nothing is registered; each recovery strategy treats that as a failed attempt.
        return fileUploaders.get(filePath);
    }
    
    /**
     * 注销文件上传器
     * @param filePath 文件路径
     */
    public void unregisterUploader(String filePath) {
        if (filePath == null) return;
        
        // Only the map entry is dropped; unlike clearFileState, the removed client is not stopped.
        VODUploadClient removed = fileUploaders.remove(filePath);
        if (removed != null) {
            UploadLogger.d(TAG, "注销上传器: " + filePath);
        }
    }
    
    // ==================== 进度管理 ====================
    
    /**
     * 更新上传进度
     * @param filePath 文件路径
     * @param progressPercent 进度百分比
     * @param currentBytes 当前字节数
     * @param totalBytes 总字节数
     */
    public void updateProgress(String filePath, int progressPercent, long currentBytes, long totalBytes) {
        if (filePath == null) return;
        
        // One timestamp serves the stall check, the progress record and the speed calculation, so
        // all three see the same instant.
        long currentTime = System.currentTimeMillis();
        
        // 更新进度卡死检测（需在覆盖上次进度之前进行比较）
        checkProgressStuck(filePath, progressPercent, currentTime);
        
        // 更新进度记录
        lastProgressPercent.put(filePath, progressPercent);
        lastProgressTime.put(filePath, currentTime);
        
        // 计算上传速度
        Long startTime = uploadStartTimes.get(filePath);
        // Speed needs recordUploadStart to have run first; without a start time any earlier speed
        // value stays unchanged.
        if (startTime != null) {
            long elapsedTime = currentTime - startTime;
            if (elapsedTime > 0) {
                // Average speed since the start, not the speed of the last interval: 10,485,760
                // bytes after 5,000 ms gives 10 MB / 5 s = 2.0 MB/s.
                double speedMBPS = currentBytes / 1048576.0 / (elapsedTime / 1000.0);
                uploadSpeedMBps.put(filePath, speedMBPS);
            }
        }
        
        // 记录进度日志
        UploadLogger.progress(TAG, filePath, progressPercent, currentBytes, totalBytes);
    }
    
    /**
     * 获取最后进度百分比
     * @param filePath 文件路径
     * @return 进度百分比
     */
    public Integer getLastProgressPercent(String filePath) {
        if (filePath == null) return null;
        return lastProgressPercent.get(filePath);
    }
    
    /**
     * 获取最后进度时间
     * @param filePath 文件路径
     * @return 进度时间戳
     */
    public Long getLastProgressTime(String filePath) {
        if (filePath == null) return null;
        return lastProgressTime.get(filePath);
    }
    
    /**
     * 获取上传速度
     * @param filePath 文件路径
     * @return 上传速度(MB/s)
     */
    public Double getUploadSpeed(String filePath) {
        if (filePath == null) return null;
        return uploadSpeedMBps.get(filePath);
    }
    
    // ==================== 时间统计管理 ====================
    
    /**
     * 记录上传开始时间
     * @param filePath 文件路径
     */
    public void recordUploadStart(String filePath) {
        if (filePath == null) return;
        
        long startTime = System.currentTimeMillis();
        uploadStartTimes.put(filePath, startTime);
        UploadLogger.d(TAG, "文件 " + filePath + " 上传开始时间: " + startTime);
    }
    
    /**
     * 记录上传结束时间
     * @param filePath 文件路径
     */
    public void recordUploadEnd(String filePath) {
        if (filePath == null) return;
        
        long endTime = System.currentTimeMillis();
        uploadEndTimes.put(filePath, endTime);
        
        // Without a recorded start only the end time is stored, and the duration, the formatted
        // text and the performance log are skipped.
        Long startTime = uploadStartTimes.get(filePath);
        if (startTime != null) {
            long duration = endTime - startTime;
            uploadDurations.put(filePath, duration);
            uploadTimeFormatted.put(filePath, formatDuration(duration));
            
            UploadLogger.performance(TAG, "文件上传", startTime);
            UploadLogger.d(TAG, "文件 " + filePath + " 上传完成，耗时: " + formatDuration(duration));
        }
    }
    
    /**
     * 获取上传开始时间
     * @param filePath 文件路径
     * @return 开始时间戳
     */
    public Long getUploadStartTime(String filePath) {
        if (filePath == null) return null;
        return uploadStartTimes.get(filePath);
    }
    
    /**
     * 获取上传结束时间
     * @param filePath 文件路径
     * @return 结束时间戳
     */
    public Long getUploadEndTime(String filePath) {
        if (filePath == null) return null;
        return uploadEndTimes.get(filePath);
    }
    
    /**
     * 获取上传耗时
     * @param filePath 文件路径
     * @return 耗时(毫秒)
     */
    public Long getUploadDuration(String filePath) {
        if (filePath == null) return null;
        return uploadDurations.get(filePath);
    }
    
    /**
     * 获取格式化的上传耗时
     * @param filePath 文件路径
     * @return 格式化的时间字符串
     */
    public String getFormattedUploadDuration(String filePath) {
        if (filePath == null) return "";
        // Empty string until recordUploadEnd has computed a duration for this path.
        return uploadTimeFormatted.getOrDefault(filePath, "");
    }
    
    // ==================== 进度卡死检测 ====================
    
    /**
     * 检查进度是否卡死
     * @param filePath 文件路径
     * @param currentPercent 当前进度百分比
     * @param currentTime 当前时间戳
     */
    private void checkProgressStuck(String filePath, int currentPercent, long currentTime) {
        try {
            // A stall is only noticed while updateProgress keeps being called with the same
            // percent; if progress calls stop arriving, nothing here runs.
            Integer lastPercent = lastProgressPercent.get(filePath);
            
            // The Integer is unboxed here, so this compares values, not references.
            if (lastPercent != null && lastPercent == currentPercent) {
                // 进度没有变化，检查是否卡死
                Long stuckStartTime = progressStuckTime.get(filePath);
                // The first repeated percent only starts the stall clock; recovery needs a later
                // repeat after the threshold has passed.
                if (stuckStartTime == null) {
                    progressStuckTime.put(filePath, currentTime);
                    UploadLogger.d(TAG, "开始检测进度卡死 - 文件: " + filePath + ", 当前进度: " + currentPercent + "%");
                } else {
                    long stuckDuration = currentTime - stuckStartTime;
                    // The comparison is strict: if the clock starts at t=0, a repeat at 30,000 ms
                    // does nothing and one at 30,001 ms triggers recovery.
                    if (stuckDuration > PROGRESS_STUCK_THRESHOLD) {
                        UploadLogger.warn(TAG, "进度卡死检测", "文件: " + filePath + ", 进度: " + currentPercent + "%, 卡死时长: " + stuckDuration + "ms");
                        
                        // 触发自动恢复
                        performAutoRecovery(filePath, currentPercent);
                    }
                }
            } else {
                // 进度有变化，清除卡死检测
                if (progressStuckTime.containsKey(filePath)) {
                    // Any change of percent, up or down, resets the stall clock.
                    progressStuckTime.remove(filePath);
                    UploadLogger.d(TAG, "进度恢复，清除卡死检测 - 文件: " + filePath + ", 新进度: " + currentPercent + "%");
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed so that updateProgress still records the new
            // percent and speed.
            UploadLogger.e(TAG, "检查进度卡死失败: " + filePath, e);
        }
    }
    
    /**
     * 执行自动恢复
     * @param filePath 文件路径
     * @param currentPercent 当前进度百分比
     */
    private void performAutoRecovery(String filePath, int currentPercent) {
        try {
            UploadLogger.start(TAG, "自动恢复");
            UploadLogger.d(TAG, "文件路径: " + filePath + ", 当前进度: " + currentPercent + "%");
            
            // 检查是否已经在恢复中
            if (recoveryInProgress.getOrDefault(filePath, false)) {
                UploadLogger.warn(TAG, "自动恢复", "文件已在恢复中，跳过: " + filePath);
                return;
            }
            
            // 标记恢复中
            recoveryInProgress.put(filePath, true);
            
            // 获取恢复尝试次数
            int attempts = recoveryAttempts.getOrDefault(filePath, 0) + 1;
            recoveryAttempts.put(filePath, attempts);
            
            if (attempts <= MAX_RECOVERY_ATTEMPTS) {
                UploadLogger.d(TAG, "尝试自动恢复，第 " + attempts + " 次: " + filePath);
                
                // 选择恢复策略
                String strategy = chooseRecoveryStrategy(filePath, currentPercent, attempts);
                UploadLogger.d(TAG, "选择恢复策略: " + strategy + " - 文件: " + filePath);
                
                // 执行恢复策略
                boolean success = executeRecoveryStrategy(filePath, currentPercent, attempts, strategy);
                
                // Success only means the client calls returned without throwing; whether bytes
                // move again is seen only through later progress reports.
                if (success) {
                    recoveryResults.put(filePath, "自动恢复成功 - " + strategy);
                    UploadLogger.complete(TAG, "自动恢复");
                    
                    // 重置进度检测时间
                    lastProgressTime.put(filePath, System.currentTimeMillis());
                    progressStuckTime.remove(filePath);
                    UploadLogger.d(TAG, "恢复成功，清除卡死检测时间: " + filePath);
                } else {
                    recoveryResults.put(filePath, "自动恢复失败，等待下次检测");
                    UploadLogger.warn(TAG, "自动恢复", "恢复策略执行失败: " + filePath);
                }
                
            } else {
                // Past the limit each further stall only logs, raises the counter and overwrites
                // the result text; the client is not touched.
                UploadLogger.warn(TAG, "自动恢复", "恢复次数已达上限，停止尝试: " + filePath);
                recoveryResults.put(filePath, "自动恢复次数已达上限");
            }
            
            // 清除恢复中标记
            recoveryInProgress.put(filePath, false);
            // A failed or refused attempt also waits a fresh stall window before the next one.
            progressStuckTime.remove(filePath);
            
        } catch (Exception e) {
            UploadLogger.fail(TAG, "自动恢复", e.getMessage());
            // Unlike the normal path, the stall start time is kept here, so the next unchanged
            // progress report can start another attempt at once.
            recoveryInProgress.put(filePath, false);
            recoveryResults.put(filePath, "自动恢复失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取恢复次数
     * @param filePath 文件路径
     * @return 恢复次数
     */
    public int getRecoveryAttempts(String filePath) {
        if (filePath == null) return 0;
        // Zero for a path with no recovery history.
        return recoveryAttempts.getOrDefault(filePath, 0);
    }
    
    /**
     * 获取恢复结果
     * @param filePath 文件路径
     * @return 恢复结果
     */
    public String getRecoveryResult(String filePath) {
        if (filePath == null) return "";
        return recoveryResults.getOrDefault(filePath, "");
    }
    
    // ==================== 状态清理 ====================
    
    /**
     * 清理指定文件的状态
     * @param filePath 文件路径
     */
    public void clearFileState(String filePath) {
        if (filePath == null) return;
        
        // 清理状态缓存
        fileUploadingStatus.remove(filePath);
        lastProgressTime.remove(filePath);
        lastProgressPercent.remove(filePath);
        uploadSpeedMBps.remove(filePath);
        progressStuckTime.remove(filePath);
        uploadStartTimes.remove(filePath);
        uploadEndTimes.remove(filePath);
        uploadDurations.remove(filePath);
        uploadTimeFormatted.remove(filePath);
        recoveryInProgress.remove(filePath);
        recoveryAttempts.remove(filePath);
        recoveryResults.remove(filePath);
        
        // 清理上传器
        VODUploadClient uploader = fileUploaders.remove(filePath);
        // The client is removed from the map before stop, so the map no longer refers to it even
        // if stop throws; stop failures are logged and not rethrown.
        if (uploader != null) {
            try {
                uploader.stop();
                UploadLogger.d(TAG, "停止并清理上传器: " + filePath);
            } catch (Exception e) {
                UploadLogger.warn(TAG, "停止上传器时出现异常: " + filePath, e.getMessage());
            }
        }
        
        UploadLogger.d(TAG, "文件 " + filePath + " 的状态已清理");
    }
    
    /**
     * 清理所有状态
     */
    public void clearAllStates() {
        // Counted from the uploading-status map only, so paths that had other state but no status
        // are not in the logged number.
        int fileCount = fileUploadingStatus.size();
        
        fileUploadingStatus.clear();
        lastProgressTime.clear();
        lastProgressPercent.clear();
        uploadSpeedMBps.clear();
        progressStuckTime.clear();
        uploadStartTimes.clear();
        uploadEndTimes.clear();
        uploadDurations.clear();
        uploadTimeFormatted.clear();
        recoveryInProgress.clear();
        recoveryAttempts.clear();
        recoveryResults.clear();
        
        // 清理所有上传器
        for (VODUploadClient uploader : fileUploaders.values()) {
            try {
                uploader.stop();
            } catch (Exception e) {
                UploadLogger.warn(TAG, "停止上传器时出现异常", e.getMessage());
            }
        }
        // The map is cleared only after the loop, so every client is stopped first.
        fileUploaders.clear();
        
        UploadLogger.d(TAG, "已清理 " + fileCount + " 个文件的状态");
    }
    
    // ==================== 工具方法 ====================
    
    /**
     * 格式化持续时间
     */
    private String formatDuration(long durationMs) {
        // Integer division truncates at each step: 3,725,000 ms gives 3725 s, 62 min and 1 h,
        // which formats as "1小时2分钟5秒"; 999 ms gives "0秒".
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;
        
        if (hours > 0) {
            return String.format("%d小时%d分钟%d秒", hours, minutes % 60, seconds % 60);
        } else if (minutes > 0) {
            return String.format("%d分钟%d秒", minutes, seconds % 60);
        } else {
            return String.format("%d秒", seconds);
        }
    }
    
    /**
     * 获取状态统计信息
     * @return 统计信息字符串
     */
    public String getStateStatistics() {
        int totalFiles = fileUploadingStatus.size();
        // Any path with an end time counts as completed, even if its uploading flag was never set
        // to false.
        int completedFiles = uploadEndTimes.size();
        int uploadingFiles = 0;
        
        for (Boolean uploading : fileUploadingStatus.values()) {
            // The map holds no null values, so unboxing is safe and only true flags are counted.
            if (uploading) uploadingFiles++;
        }
        
        return String.format("状态统计: 总数=%d, 上传中=%d, 已完成=%d", totalFiles, uploadingFiles, completedFiles);
    }
    
    /**
     * 选择恢复策略
     * @param filePath 文件路径
     * @param currentPercent 当前进度百分比
     * @param attempts 恢复尝试次数
     * @return 恢复策略
     */
    private String chooseRecoveryStrategy(String filePath, int currentPercent, int attempts) {
        // 根据进度和尝试次数选择策略
        if (attempts == 1) {
            // Attempt 1 is always LIGHT; after that the percent decides: attempt 2 at 90% gives
            // LIGHT, at 55% gives MODERATE, and attempt 3 at 20% gives AGGRESSIVE.
            return "LIGHT"; // 第一次使用轻度恢复
        } else if (currentPercent > 80) {
            return "LIGHT"; // 进度较高时使用轻度恢复
        } else if (currentPercent > 40) {
            return "MODERATE"; // 中等进度使用中度恢复
        } else if (attempts >= 2) {
            return "AGGRESSIVE"; // 多次尝试后使用激进恢复
        } else {
            return "MODERATE"; // 默认使用中度恢复
        }
    }
    
    /**
     * 执行恢复策略
     * @param filePath 文件路径
     * @param currentPercent 当前进度百分比
     * @param attempts 恢复尝试次数
     * @param strategy 恢复策略
     * @return 是否成功
     */
    private boolean executeRecoveryStrategy(String filePath, int currentPercent, int attempts, String strategy) {
        try {
            UploadLogger.d(TAG, "执行恢复策略: " + strategy + " - 文件: " + filePath + ", 进度: " + currentPercent + "%, 第" + attempts + "次尝试");
            
            // This is a switch on the strategy name, and any name not listed falls back to light
            // recovery.
            switch (strategy) {
                case "LIGHT":
                    return performLightRecovery(filePath, currentPercent);
                case "MODERATE":
                    return performModerateRecovery(filePath, currentPercent);
                case "AGGRESSIVE":
                    return performAggressiveRecovery(filePath, currentPercent);
                default:
                    return performLightRecovery(filePath, currentPercent);
            }
        } catch (Exception e) {
            // This catch covers exceptions that escape a strategy; each strategy also catches its
            // own and returns false.
            UploadLogger.e(TAG, "执行恢复策略失败: " + filePath + ", 策略: " + strategy, e);
            return false;
        }
    }
    
    /**
     * 轻度恢复：暂停 -> 等待 -> 恢复
     */
    private boolean performLightRecovery(String filePath, int currentPercent) {
        try {
            UploadLogger.d(TAG, "执行轻度恢复 - 文件: " + filePath);
            
            // 1. 获取上传器
            VODUploadClient uploader = getUploader(filePath);
            if (uploader == null) {
                UploadLogger.warn(TAG, "轻度恢复", "未找到文件对应的上传器: " + filePath);
                return false;
            }
            
            // 2. 暂停上传
            UploadLogger.d(TAG, "暂停上传...");
            // The pause, the sleep and the resume all run on the thread that called
            // updateProgress, so that caller is blocked for the whole wait.
            uploader.pause();
            
            // 3. 等待指定时间
            UploadLogger.d(TAG, "等待" + RECOVERY_WAIT_TIME + "ms后恢复...");
            // 500 ms here, while moderate recovery waits three times as long and aggressive
            // recovery twice as long.
            Thread.sleep(RECOVERY_WAIT_TIME);
            
            // 4. 恢复上传
            UploadLogger.d(TAG, "恢复上传...");
            uploader.resume();
            
            UploadLogger.d(TAG, "轻度恢复完成 - 文件: " + filePath);
            return true;
            
        } catch (InterruptedException e) {
            UploadLogger.warn(TAG, "轻度恢复", "等待被中断: " + e.getMessage());
            // The interrupt flag is restored so the caller still sees it; the client is left
            // paused because resume is skipped.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            UploadLogger.e(TAG, "轻度恢复失败: " + filePath, e);
            return false;
        }
    }
    
    /**
     * 中度恢复：暂停 -> 等待更久 -> 恢复
     */
    private boolean performModerateRecovery(String filePath, int currentPercent) {
        try {
            UploadLogger.d(TAG, "执行中度恢复 - 文件: " + filePath);
            
            // 1. 获取上传器
            VODUploadClient uploader = getUploader(filePath);
            if (uploader == null) {
                UploadLogger.warn(TAG, "中度恢复", "未找到文件对应的上传器: " + filePath);
                return false;
            }
            
            // 2. 暂停上传
            UploadLogger.d(TAG, "暂停上传...");
            uploader.pause();
            
            // 3. 等待更久
            long waitTime = RECOVERY_WAIT_TIME * 3; // 1500ms
            // 500 × 3 = 1500 ms, the longest wait of the three strategies.
            UploadLogger.d(TAG, "等待" + waitTime + "ms后恢复...");
            Thread.sleep(waitTime);
            
            // 4. 恢复上传
            UploadLogger.d(TAG, "恢复上传...");
            uploader.resume();
            
            UploadLogger.d(TAG, "中度恢复完成 - 文件: " + filePath);
            return true;
            
        } catch (InterruptedException e) {
            UploadLogger.warn(TAG, "中度恢复", "等待被中断: " + e.getMessage());
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            UploadLogger.e(TAG, "中度恢复失败: " + filePath, e);
            return false;
        }
    }
    
    /**
     * 激进恢复：停止 -> 重新开始
     */
    private boolean performAggressiveRecovery(String filePath, int currentPercent) {
        try {
            UploadLogger.d(TAG, "执行激进恢复 - 文件: " + filePath);
            
            // 1. 获取上传器
            VODUploadClient uploader = getUploader(filePath);
            if (uploader == null) {
                UploadLogger.warn(TAG, "激进恢复", "未找到文件对应的上传器: " + filePath);
                return false;
            }
            
            // 2. 停止上传
            UploadLogger.d(TAG, "停止上传...");
            // Stop and start are used instead of pause and resume; an interrupt during the wait
            // leaves the client stopped.
            uploader.stop();
            
            // 3. 等待更久
            long waitTime = RECOVERY_WAIT_TIME * 2; // 1000ms
            UploadLogger.d(TAG, "等待" + waitTime + "ms后重新开始...");
            Thread.sleep(waitTime);
            
            // 4. 重新开始上传
            UploadLogger.d(TAG, "重新开始上传...");
            uploader.start();
            
            // 5. 重置进度检测
            lastProgressTime.put(filePath, System.currentTimeMillis());
            // Progress is set to 0 because a restarted upload reports progress from the beginning.
            lastProgressPercent.put(filePath, 0);
            
            UploadLogger.d(TAG, "激进恢复完成 - 文件: " + filePath);
            return true;
            
        } catch (InterruptedException e) {
            UploadLogger.warn(TAG, "激进恢复", "等待被中断: " + e.getMessage());
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception e) {
            UploadLogger.e(TAG, "激进恢复失败: " + filePath, e);
            return false;
        }
    }
    
    /**
     * 检查文件是否正在上传
     * @param filePath 文件路径
     * @return 是否正在上传
     */
    public boolean isUploading(String filePath) {
        // Same result as isFileUploading and isFileCurrentlyUploading.
        return isFileUploading(filePath);
    }
    
    /**
     * 获取上传时长统计
     * @return 时长统计Map
     */
    public ConcurrentHashMap<String, Long> getUploadDurations() {
        // The internal map itself is returned, so changes a caller makes through it change this
        // manager's durations.
        return uploadDurations;
    }
    
    /**
     * 获取格式化的上传时长
     * @param filePath 文件路径
     * @return 格式化的时长字符串
     */
    public String getUploadTimeFormatted(String filePath) {
        if (filePath == null) return "";
        Long duration = uploadDurations.get(filePath);
        if (duration != null) {
            // The text is recomputed from the stored duration; it matches the cached text written
            // by recordUploadEnd.
            return formatDuration(duration);
        }
        return "";
    }
    
    /**
     * 获取最大恢复尝试次数
     * @return 最大尝试次数
     */
    public int getMaxRecoveryAttempts() {
        return MAX_RECOVERY_ATTEMPTS;
    }
    
    /**
     * 获取进度卡死阈值
     * @return 卡死阈值(毫秒)
     */
    public long getProgressStuckThreshold() {
        // In milliseconds; a stall must last strictly longer than this value before recovery runs.
        return PROGRESS_STUCK_THRESHOLD;
    }
    
    /**
     * 获取恢复等待时间
     * @return 等待时间(毫秒)
     */
    public long getRecoveryWaitTime() {
        return RECOVERY_WAIT_TIME;
    }
    
    /**
     * 检查文件是否有认证信息
     * @param filePath 文件路径
     * @return 是否有认证信息
     */
    public boolean hasAuth(String filePath) {
        // 这个类不管理认证信息，返回false
        return false;
    }
    
    /**
     * 检查文件是否有上传地址
     * @param filePath 文件路径
     * @return 是否有上传地址
     */
    public boolean hasUploadAddress(String filePath) {
        // 这个类不管理上传地址，返回false
        return false;
    }
}
