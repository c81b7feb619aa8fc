/*
 * Extracts one frame from a video file with MediaMetadataRetriever, resizes it to fit a width and
 * height box without distorting it, and writes it as a JPEG, returning the written path or null on
 * any failure. The seven-argument extractVideoFrame does all the work. The shorter overloads fill
 * in the default size and quality and pass a null output path, so a file name is generated in the
 * app cache directory. extractMiddleFrame reads the duration first to pick the midpoint. Resizing
 * goes through scaleBitmapKeepAspectRatio, which picks one uniform factor and hands it to
 * scaleBitmapWithMatrix; that method falls back to createScaledBitmap if the matrix path throws.
 */
package com.jalbebex.gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.jalbebex.gallery.constant.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 视频帧提取工具类
 * 支持从视频文件中提取指定时间点的帧作为缩略图
 * 支持长宽比缩放，避免图片变形
 */
public class VideoFrameExtractor {
    
    private static final String TAG = "VideoFrameExtractor";
    
    /**
     * 从指定时间点提取视频帧并保存为JPEG文件
     * 
     * @param context 上下文
     * @param videoPath 视频文件路径
     * @param timeMs 提取的时间点(毫秒)
     * @param baseMaxWidth 基准最大宽度(像素)
     * @param baseMaxHeight 基准最大高度(像素)
     * @param quality JPEG质量(0-100)
     * @param outputPath 输出路径，为空则生成默认路径
     * @return 缩略图文件路径，失败返回null
     */
    public static String extractVideoFrame(Context context, String videoPath, long timeMs, 
                                           int baseMaxWidth, int baseMaxHeight, int quality, String outputPath) {
        // Declared outside the try so the finally block can release the retriever and close the
        // stream on every exit, including the early returns below.
        MediaMetadataRetriever retriever = null;
        FileOutputStream fos = null;
        String thumbnailPath = null;
        
        try {
            Log.d(TAG, "开始提取视频帧: " + videoPath + " at " + timeMs + "ms");
            
            // 检查视频文件是否存在
            File videoFile = new File(videoPath);
            if (!videoFile.exists()) {
                Log.e(TAG, "视频文件不存在: " + videoPath);
                return null;
            }
            
            // 创建媒体信息获取器
            retriever = new MediaMetadataRetriever();
            // An unreadable or unsupported source throws here; the generic catch turns that into a
            // null result.
            retriever.setDataSource(videoPath);
            
            // 获取视频时长
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // When the duration metadata is missing, duration stays 0, so every requested time
            // hits the clamp below and becomes 0.
            long duration = 0;
            if (durationStr != null) {
                // A non-numeric value throws NumberFormatException, which is caught below and
                // yields null.
                duration = Long.parseLong(durationStr);
            }
            
            Log.d(TAG, "视频时长: " + duration + "ms");
            
            // 确保提取时间不超过视频时长
            if (timeMs >= duration) {
                // Example: duration 5000 and request 8000 gives 4000; a 600 ms clip gives max(0,
                // -400) = 0.
                timeMs = Math.max(0, duration - 1000); // 取结束前1秒的帧
                Log.d(TAG, "调整提取时间点: " + timeMs + "ms");
            }
            
            // 提取视频帧
            Bitmap frame = retriever.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            
            // getFrameAtTime takes microseconds, hence timeMs * 1000. OPTION_CLOSEST_SYNC returns
            // the nearest sync frame, so the picture may come from a slightly different time than
            // requested.
            if (frame == null) {
                Log.e(TAG, "无法提取视频帧");
                return null;
            }
            
            Log.d(TAG, "成功提取视频帧，原始尺寸: " + frame.getWidth() + "x" + frame.getHeight());
            
            // 进行长宽比缩放
            Bitmap scaledFrame = scaleBitmapKeepAspectRatio(frame, baseMaxWidth, baseMaxHeight);
            
            // The original frame is recycled right after scaling because only the scaled copy is
            // used from here on. At scale 1 the scaled copy is the frame itself and is kept.
            if (scaledFrame != frame) {
                frame.recycle(); // 释放原始图片
            }
            
            // 生成输出路径
            if (outputPath == null || outputPath.trim().isEmpty()) {
                // Default location is the app cache directory, with a file name made by formatting
                // the constant template with the current time in milliseconds.
                File cacheDir = context.getCacheDir();
                String fileName = String.format(Constants.THUMBNAIL_FILE_NAME_TEMPLATE, System.currentTimeMillis());
                outputPath = new File(cacheDir, fileName).getAbsolutePath();
            }
            
            // 保存到文件
            Log.d(TAG, "保存缩略图到: " + outputPath);
            File outputFile = new File(outputPath);
            
            // 确保父目录存在
            File parentDir = outputFile.getParentFile();
            // The mkdirs result is not checked; if the directory still cannot be used, the
            // FileOutputStream constructor throws and the method returns null.
            if (parentDir != null && !parentDir.exists()) {
                parentDir.mkdirs();
            }
            
            fos = new FileOutputStream(outputFile);
            // Quality is passed straight to the JPEG encoder, which expects 0 to 100.
            scaledFrame.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            fos.flush();
            
            thumbnailPath = outputPath;
            Log.d(TAG, "缩略图保存成功: " + thumbnailPath + ", 文件大小: " + outputFile.length() + " bytes");
            
            return thumbnailPath;
            
        } catch (Exception e) {
            // Any Exception from the steps above ends here with null. Errors such as
            // OutOfMemoryError are not caught. The finally block still runs.
            Log.e(TAG, "提取视频帧失败", e);
            return null;
        } finally {
            // Release is wrapped on its own so a failure there cannot skip closing the output
            // stream.
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.w(TAG, "释放MediaMetadataRetriever失败", e);
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "关闭文件流失败", e);
                }
            }
        }
    }
    
    /**
     * 从指定时间点提取缩略图，使用默认尺寸和质量
     */
    public static String extractVideoFrame(Context context, String videoPath, long timeMs) {
        // Passing null as the output path makes the full overload generate a cache-directory file
        // name.
        return extractVideoFrame(context, videoPath, timeMs, Constants.DEFAULT_THUMBNAIL_WIDTH,
                Constants.DEFAULT_THUMBNAIL_HEIGHT, Constants.DEFAULT_THUMBNAIL_QUALITY, null);
    }
    
    /**
     * 从视频第一帧提取缩略图
     */
    public static String extractFirstFrame(Context context, String videoPath) {
        // Time 0 with OPTION_CLOSEST_SYNC yields the first sync frame of the video.
        return extractVideoFrame(context, videoPath, 0);
    }
    
    /**
     * 从视频中间提取缩略图
     */
    public static String extractMiddleFrame(Context context, String videoPath) {
        // This retriever only reads the duration; extractVideoFrame opens its own retriever to
        // grab the frame.
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoPath);
            
            String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (durationStr != null) {
                long duration = Long.parseLong(durationStr);
                // Example: a 9000 ms video gives a request at 4500 ms.
                long middleTime = duration / 2;
                // The finally block releases this retriever only after the nested extraction has
                // returned.
                return extractVideoFrame(context, videoPath, middleTime);
            }
        } catch (Exception e) {
            Log.e(TAG, "获取视频时长失败", e);
        } finally {
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (Exception e) {
                    Log.w(TAG, "释放MediaMetadataRetriever失败", e);
                }
            }
        }
        // Reached when the duration metadata is missing or when opening or parsing failed.
        return null;
    }
    
    /**
     * 按照长宽比缩放Bitmap，避免变形
     * 
     * @param originalBitmap 原始图片
     * @param maxWidth 最大宽度
     * @param maxHeight 最大高度
     * @return 缩放后的图片
     */
    private static Bitmap scaleBitmapKeepAspectRatio(Bitmap originalBitmap, int maxWidth, int maxHeight) {
        // A null input comes back as null, not as an exception.
        if (originalBitmap == null) {
            return null;
        }
        
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();
        
        Log.d(TAG, "原始尺寸: " + originalWidth + "x" + originalHeight + 
                  ", 目标尺寸: " + maxWidth + "x" + maxHeight);
        
        // 计算缩放比例 - 选择较小的比例以确保图片能完全适应目标区域
        float scaleX = (float) maxWidth / originalWidth;
        float scaleY = (float) maxHeight / originalHeight;
        // The smaller ratio keeps both sides inside the box. Example: 1920x1080 into 320x240 gives
        // scaleX 0.1667 and scaleY 0.2222, so scale 0.1667 and 320x180. A frame smaller than the
        // box gets a ratio above 1 and is enlarged.
        float scale = Math.min(scaleX, scaleY);
        
        // 计算缩放后的尺寸
        int scaledWidth = Math.round(originalWidth * scale);
        int scaledHeight = Math.round(originalHeight * scale);
        
        Log.d(TAG, "缩放比例: " + scale + ", 实际尺寸: " + scaledWidth + "x" + scaledHeight);
        
        // 使用Matrix进行缩放
        return scaleBitmapWithMatrix(originalBitmap, scaledWidth, scaledHeight, scale);
    }
    
    /**
     * 使用Matrix进行图片缩放
     * 
     * @param originalBitmap 原始图片
     * @param width 目标宽度
     * @param height 目标高度
     * @param scale 缩放比例
     * @return 缩放后的图片
     */
    private static Bitmap scaleBitmapWithMatrix(Bitmap originalBitmap, int width, int height, float scale) {
        try {
            Matrix matrix = new Matrix();
            // The same factor on both axes is what keeps the aspect ratio.
            matrix.postScale(scale, scale);
            
            // The full source rectangle is mapped through the matrix with filtering on. The
            // caller's identity check before recycling depends on whether this returns a new
            // bitmap.
            Bitmap scaledBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, 
                    originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
            
            Log.d(TAG, "Matrix缩放完成，最终尺寸: " + scaledBitmap.getWidth() + "x" + scaledBitmap.getHeight());
            return scaledBitmap;
            
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch. Both
            // fallbacks resize to the precomputed rounded width and height.
            Log.w(TAG, "Matrix缩放内存不足，回退到标准缩放", e);
            return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
        } catch (Exception e) {
            Log.w(TAG, "Matrix缩放失败，回退到标准缩放", e);
            return Bitmap.createScaledBitmap(originalBitmap, width, height, true);
        }
    }
}
