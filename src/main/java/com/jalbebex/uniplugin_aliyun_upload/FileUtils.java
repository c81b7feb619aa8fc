/*
 * Static helpers that a file upload flow uses to check local files, describe them and size upload
 * chunks. Callers can turn a raw path into a plain one with processFilePath or normalizeFilePath,
 * check it with isFileValid and isFileFormatSupported, read its size, then derive a chunk size and
 * a time estimate from that size. Extension checks, MIME lookup and the video/image tests all rely
 * on getFileExtension. Byte sizes are memoised per path string in a static concurrent map that all
 * threads share, so a path's size is read from disk once until clearFileSizeCache runs.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件工具类
 * 提供文件验证、大小获取、格式检查等功能
 */
public class FileUtils {
    /**
     * Log tag passed to every UploadLogger call in this class.
     */
    private static final String TAG = "Uploader_FileUtils";

    // 支持的视频格式
    private static final String[] SUPPORTED_VIDEO_EXTENSIONS = {
        ".mp4", ".avi", ".mov", ".wmv", ".flv", ".mkv", ".webm", ".m4v", ".3gp"
    };

    // 支持的图片格式
    private static final String[] SUPPORTED_IMAGE_EXTENSIONS = {
        ".jpg", ".jpeg", ".png", ".gif", ".bmp", ".webp"
    };

    // 默认分片大小 (1MB)
    private static final int DEFAULT_CHUNK_SIZE = 1024 * 1024;

    // 小文件阈值 (10MB)
    private static final long SMALL_FILE_THRESHOLD = 10 * 1024 * 1024;

    // 微小文件阈值 (1MB)
    private static final long TINY_FILE_THRESHOLD = 1024 * 1024;

    // 小文件优化分片大小 (256KB) - 提高小文件上传性能
    private static final int SMALL_FILE_OPTIMAL_CHUNK_SIZE = 256 * 1024;

    // 微小文件优化分片大小 (128KB) - 针对极小文件
    private static final int TINY_FILE_OPTIMAL_CHUNK_SIZE = 128 * 1024;

    // 文件大小缓存，提高性能
    private static final ConcurrentHashMap<String, Long> fileSizeCache = new ConcurrentHashMap<>();

    // 缓存最大容量
    private static final int MAX_CACHE_SIZE = 1000;
    
    /**
     * 检查文件是否存在且可读
     */
    public static boolean isFileValid(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        
        try {
            File file = new File(filePath);
            // An empty file counts as invalid, so a zero-byte upload is rejected here; the checks
            // short-circuit, so length() is only read for an existing, readable regular file.
            return file.exists() && file.isFile() && file.canRead() && file.length() > 0;
        } catch (Exception e) {
            // Any runtime error from the File checks, such as a SecurityException, is logged and
            // treated as an invalid file rather than thrown.
            UploadLogger.e(TAG, "检查文件有效性失败: " + filePath, e);
            return false;
        }
    }
    
    /**
     * 检查文件格式是否支持
     */
    public static boolean isFileFormatSupported(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        
        // The extension comes back lowercased with its leading dot, so it compares directly with
        // the lists above; a path with no dot yields "" and is rejected on the next line.
        String extension = getFileExtension(filePath);
        if (TextUtils.isEmpty(extension)) {
            return false;
        }
        
        // 检查视频格式
        for (String videoExt : SUPPORTED_VIDEO_EXTENSIONS) {
            if (videoExt.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        
        // 检查图片格式
        for (String imageExt : SUPPORTED_IMAGE_EXTENSIONS) {
            if (imageExt.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 检查是否为视频文件
     */
    public static boolean isVideoFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        
        String extension = getFileExtension(filePath);
        for (String videoExt : SUPPORTED_VIDEO_EXTENSIONS) {
            if (videoExt.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 检查是否为图片文件
     */
    public static boolean isImageFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        
        String extension = getFileExtension(filePath);
        for (String imageExt : SUPPORTED_IMAGE_EXTENSIONS) {
            if (imageExt.equalsIgnoreCase(extension)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 获取文件大小（字节）
     * 带缓存优化
     */
    public static long getFileSizeBytes(String filePath) {
        // A null or empty path, a missing file and a directory all return 0, so callers cannot
        // tell these cases apart from a real empty file by the result.
        if (TextUtils.isEmpty(filePath)) {
            return 0;
        }

        // 检查缓存
        Long cachedSize = fileSizeCache.get(filePath);
        // A later call for the same path string returns this stored value without touching the
        // file, so a file that changes size keeps its old size until clearFileSizeCache is called.
        if (cachedSize != null) {
            return cachedSize;
        }

        try {
            File file = new File(filePath);
            // Only sizes of existing regular files are stored; failures are not cached, so a
            // missing file is looked up again on every call.
            if (file.exists() && file.isFile()) {
                long size = file.length();
                // 缓存结果
                fileSizeCache.put(filePath, size);

                // 清理过大的缓存
                cleanOldCacheEntries();

                return size;
            }
        } catch (Exception e) {
            UploadLogger.e(TAG, "获取文件大小失败: " + filePath, e);
        }

        return 0;
    }

    /**
     * 获取文件大小（MB）
     */
    public static double getFileSizeMB(String filePath) {
        long sizeBytes = getFileSizeBytes(filePath);
        return sizeBytes / (1024.0 * 1024.0);
    }
    
    /**
     * 格式化文件大小显示
     */
    public static String getFileSizeFormatted(String filePath) {
        long sizeBytes = getFileSizeBytes(filePath);
        
        // Zero also covers missing or unreadable files, since getFileSizeBytes returns 0 for them.
        if (sizeBytes == 0) {
            return "0 B";
        }
        
        double sizeMB = sizeBytes / (1024.0 * 1024.0);
        
        // 1048576 bytes gives "1.00 MB"; 1536 bytes falls below 1 MB and gives "1.50 KB".
        if (sizeMB >= 1.0) {
            return String.format("%.2f MB", sizeMB);
        } else {
            double sizeKB = sizeBytes / 1024.0;
            return String.format("%.2f KB", sizeKB);
        }
    }
    
    /**
     * 获取文件名（不包含路径）
     */
    public static String getFileName(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        
        File file = new File(filePath);
        return file.getName();
    }
    
    /**
     * 获取文件扩展名
     */
    public static String getFileExtension(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        
        // The dot search runs over the whole path string, not only the name; "/a/Clip.MP4" gives
        // ".mp4".
        int lastDotIndex = filePath.lastIndexOf(".");
        if (lastDotIndex == -1) {
            return "";
        }
        
        return filePath.substring(lastDotIndex).toLowerCase();
    }
    
    /**
     * 获取文件所在目录路径
     */
    public static String getFileDirectory(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        
        File file = new File(filePath);
        // File.getParent returns null when the path has no parent part, such as a bare "a.mp4".
        return file.getParent();
    }
    
    /**
     * 检查文件MIME类型
     */
    public static String getMimeType(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return "";
        }
        
        String extension = getFileExtension(filePath).toLowerCase();
        
        switch (extension) {
            // 视频格式
            case ".mp4":return "video/mp4";
            case ".avi": return "video/x-msvideo";
            case ".mov": return "video/quicktime";
            case ".wmv": return "video/x-ms-wmv";
            case ".flv": return "video/x-flv";
            case ".mkv": return "video/x-matroska";
            case ".webm": return "video/webm";
            case ".m4v": return "video/x-m4v";
            case ".3gp": return "video/3gpp";
            
            // 图片格式
            case ".jpg":
            case ".jpeg": return "image/jpeg";
            case ".png": return "image/png";
            case ".gif": return "image/gif";
            case ".bmp": return "image/bmp";
            case ".webp": return "image/webp";
            
            // Any extension not listed, including a path with no dot, maps to the generic binary
            // type; only an empty path returns "".
            default: return "application/octet-stream";
        }
    }
    
    /**
     * 处理文件路径（处理content://和file://协议）
     */
    public static String processFilePath(String originalPath) {
        if (TextUtils.isEmpty(originalPath)) {
            return originalPath;
        }

        // content://协议原样返回
        if (originalPath.startsWith("content://")) {
            return originalPath;
        }

        // 处理file://协议
        if (originalPath.startsWith("file://")) {
            return originalPath.substring(7);
        }

        return originalPath;
    }

    /**
     * 标准化文件路径
     * 将相对路径转换为绝对路径
     */
    public static String normalizeFilePath(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return filePath;
        }

        try {
            File file = new File(filePath);
            // getCanonicalPath resolves a relative path against the process working directory and
            // removes "." and ".." segments; on IOException the input is returned unchanged.
            return file.getCanonicalPath();
        } catch (IOException e) {
            UploadLogger.warn(TAG, "标准化文件路径", e.getMessage());
            return filePath;
        }
    }

    /**
     * 清理旧的缓存条目
     */
    private static void cleanOldCacheEntries() {
        if (fileSizeCache.size() > MAX_CACHE_SIZE) {
            // 超出容量时移除多余条目，缩减到最大容量的90%
            int removeCount = fileSizeCache.size() - MAX_CACHE_SIZE * 9 / 10;
            for (int i = 0; i < removeCount && !fileSizeCache.isEmpty(); i++) {
                // Keys are removed in whatever order the map's iterator yields them.
                String firstKey = fileSizeCache.keySet().iterator().next();
                fileSizeCache.remove(firstKey);
            }

            UploadLogger.d(TAG, "清理了 " + removeCount + " 个旧缓存条目");
        }
    }

    /**
     * 清理文件大小缓存
     */
    public static void clearFileSizeCache() {
        fileSizeCache.clear();
        UploadLogger.d(TAG, "文件大小缓存已清理");
    }

    /**
     * 获取缓存统计信息
     */
    public static String getCacheStatistics() {
        // With 250 cached paths this yields "缓存大小: 250/1000 (25.0%)".
        return String.format("缓存大小: %d/%d (%.1f%%)",
            fileSizeCache.size(), MAX_CACHE_SIZE,
            (double) fileSizeCache.size() / MAX_CACHE_SIZE * 100);
    }
    
    /**
     * 计算优化的分片大小
     * 根据文件大小动态调整分片大小以提高上传效率
     */
    public static int calculateOptimalChunkSize(long fileSizeBytes) {
        // Both bounds are inclusive: exactly 1 MB gets 128 KB chunks, 5 MB gets 256 KB, and 10 MB
        // plus one byte gets 1 MB; a zero or negative size falls into the first branch.
        if (fileSizeBytes <= TINY_FILE_THRESHOLD) {
            // 微小文件（≤1MB）：使用128KB分片，减少网络开销
            UploadLogger.d(TAG, "📁 微小文件检测，使用128KB分片");
            return TINY_FILE_OPTIMAL_CHUNK_SIZE;
        } else if (fileSizeBytes <= SMALL_FILE_THRESHOLD) {
            // 小文件（≤10MB）：使用256KB分片，提高响应速度
            UploadLogger.d(TAG, "📁 小文件检测，使用256KB分片");
            return SMALL_FILE_OPTIMAL_CHUNK_SIZE;
        } else {
            // 大文件：使用1MB分片，提高传输效率
            UploadLogger.d(TAG, "📁 大文件检测，使用1MB分片");
            return DEFAULT_CHUNK_SIZE;
        }
    }

    /**
     * 获取媒体文件时长（毫秒）
     */
    public static long getMediaDuration(Context context, String filePath) {
        // TODO: 实现媒体文件时长获取
        // 可以使用 MediaMetadataRetriever
        return 0;
    }

    /**
     * 获取媒体文件分辨率
     */
    public static String getMediaResolution(Context context, String filePath) {
        // TODO: 实现媒体文件分辨率获取
        // 可以使用 MediaMetadataRetriever
        return "";
    }

    /**
     * 计算上传时间预估（毫秒）
     * 基于文件大小，按固定网速估算
     */
    public static long calculateExpectedUploadTime(long fileSizeBytes, int chunkSize) {
        // 简单估算：假设网络速度为2MB/s
        double fileSizeMB = (double) fileSizeBytes / (1024 * 1024);
        double networkSpeedMBps = 2.0; // 2MB/s
        // The size in MB is divided by a fixed 2 MB/s and scaled to milliseconds, so a 10 MB file
        // gives 10 / 2 * 1000 = 5000 ms.
        return (long) ((fileSizeMB / networkSpeedMBps) * 1000);
    }
}
