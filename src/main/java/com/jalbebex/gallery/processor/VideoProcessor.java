/*
 * Crops, merges and watermarks videos on Android by building FFmpeg argument lists and running
 * them as asynchronous FFmpegKit sessions, and probes which filters the bundled FFmpeg supports.
 * Each public operation checks its inputs first, reports rejected inputs through its callback's
 * onError, and then hands its arguments to a session whose result arrives later through the
 * callback. Cropping runs in two stages: a first session decodes the input so its pixel size can
 * be read from the logs, and only then is the normalized crop rectangle turned into pixels and the
 * encoding session started. Merging picks concat, horizontal or vertical stacking from a mutable
 * VideoMergeConfig, and the concat list file is deleted when its session ends. For crop, merge and
 * watermark runs, success is reported only when the output file exists and is non-empty, and
 * progress is processed media time divided by a duration or an estimate, clamped to 0..1.
 */
package com.jalbebex.gallery.processor;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Every member is static and the only field is the log tag, so separate operations share no
 * mutable state in this class.
 */
public class VideoProcessor {
    private static final String TAG = "VideoProcessor";

    /**
     * Shared by cropping, both watermark operations and the two filter probes; for the probes
     * onSuccess receives a readable message rather than a file path. onProgress is called only by
     * runs that go through executeFFmpegCommand, with a fraction from 0 to 1.
     */
    public interface VideoCropCallback {
        void onSuccess(String outputPath);
        void onError(String error);
        void onProgress(float progress);
    }

    /**
     * cropArea holds normalized [left, top, right, bottom] within 0..1 of the frame, and startTime
     * and duration are in seconds. The checks run synchronously, but the size probe and the encode
     * run as async sessions, so the callback fires after this method returns. A null callback lets
     * the work run without reporting anything.
     */
    public static void cropVideo(Context context, String inputPath, String outputPath,
                               float startTime, float duration, float[] cropArea,
                               VideoCropCallback callback) {

        Log.d(TAG, "Starting video crop: input=" + inputPath + ", output=" + outputPath);
        Log.d(TAG, "Crop parameters: startTime=" + startTime + "s, duration=" + duration + "s");
        Log.d(TAG, "Crop area: " + java.util.Arrays.toString(cropArea));

        // The error message in the next check reads cropArea[0] to cropArea[3], so the length must
        // be known to be four before that check can build its message.
        if (cropArea == null || cropArea.length != 4) {
            if (callback != null) {
                callback.onError("Invalid crop area parameters");
            }
            return;
        }

        // 验证裁剪区域参数
        if (!isValidCropArea(cropArea)) {
            if (callback != null) {
                callback.onError("Invalid crop area values: left=" + cropArea[0] + ", top=" + cropArea[1] +
                               ", right=" + cropArea[2] + ", bottom=" + cropArea[3]);
            }
            return;
        }

        // 检查输入文件是否存在
        File inputFile = new File(inputPath);
        // Only existence is checked here; a file that exists but can't be decoded fails later,
        // inside the probe session, and reaches onError from there.
        if (!inputFile.exists()) {
            String error = "Input video file does not exist: " + inputPath;
            Log.e(TAG, error);
            if (callback != null) {
                callback.onError(error);
            }
            return;
        }

        // 检查输入文件大小
        long inputFileSize = inputFile.length();
        Log.d(TAG, "Input file size: " + inputFileSize + " bytes");
        // A zero-byte input is rejected before any FFmpeg session is started.
        if (inputFileSize == 0) {
            String error = "Input video file is empty: " + inputPath;
            Log.e(TAG, error);
            if (callback != null) {
                callback.onError(error);
            }
            return;
        }

        // 检查输出目录是否存在
        File outputFile = new File(outputPath);
        File outputDir = outputFile.getParentFile();
        // A bare file name has no parent, so getParentFile returns null and no directory is
        // created; an existing directory is left as it is.
        if (outputDir != null && !outputDir.exists()) {
            Log.d(TAG, "Creating output directory: " + outputDir.getAbsolutePath());
            if (!outputDir.mkdirs()) {
                String error = "Failed to create output directory: " + outputDir.getAbsolutePath();
                Log.e(TAG, error);
                if (callback != null) {
                    callback.onError(error);
                }
                return;
            }
        }

        // 构建FFmpeg命令
        List<String> command = new ArrayList<>();
        // The list is captured by the anonymous callback below and finished there, because the
        // crop filter needs the pixel size that the probe returns. The finished command runs
        // input, -ss, -t, -vf crop, codec options, -y and then the output path.
        command.add("-i");
        command.add(inputPath);

        // 设置开始时间
        command.add("-ss");
        // String.valueOf on a float gives decimal text such as "1.5" or "0.0", which FFmpeg reads
        // as seconds. Because -ss comes after -i, it acts as an output option: FFmpeg decodes from
        // the start and discards everything before startTime.
        command.add(String.valueOf(startTime));

        // 设置持续时间
        command.add("-t");
        // -t limits the output to duration seconds counted from startTime, and the same duration
        // is later used to scale the progress fraction.
        command.add(String.valueOf(duration));

        // 设置裁剪区域
        float left = cropArea[0];
        float top = cropArea[1];
        float right = cropArea[2];
        float bottom = cropArea[3];

        Log.d(TAG, "Input crop area parameters: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
        Log.d(TAG, "Crop area represents video coordinate system (0-1 range)");
        
        // 我们需要获取视频的原始尺寸来计算裁剪区域
        // 这里使用FFmpeg获取视频信息
        getVideoInfo(inputPath, new VideoInfoCallback() {
            // This runs inside the probe session's completion callback, so everything from here up
            // to starting the encode happens on that callback's thread.
            @Override
            public void onSuccess(int videoWidth, int videoHeight) {
                // 将归一化坐标转换为实际像素坐标
                int x = (int) (left * videoWidth);
                int y = (int) (top * videoHeight);
                int width = (int) ((right - left) * videoWidth);
                int height = (int) ((bottom - top) * videoHeight);

                Log.d(TAG, "Video dimensions: " + videoWidth + "x" + videoHeight);
                Log.d(TAG, "Original crop area: x=" + x + ", y=" + y + ", w=" + width + ", h=" + height);

                // 验证计算后的最终尺寸
                if (width <= 0 || height <= 0) {
                    Log.e(TAG, "Invalid crop area calculation:");
                    Log.e(TAG, "  - Input parameters: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
                    Log.e(TAG, "  - Video dimensions: " + videoWidth + "x" + videoHeight);
                    Log.e(TAG, "  - Calculated: x=" + x + ", y=" + y + ", w=" + width + ", h=" + height);
                    
                    // 使用安全的默认值
                    x = 0;
                    y = 0;
                    width = videoWidth;
                    height = videoHeight;
                    Log.w(TAG, "Using safe default crop area: x=" + x + ", y=" + y + ", w=" + width + ", h=" + height);
                }

                // 如果尺寸仍然无效，回退到至少1像素的整幅画面
                if (width <= 0 || height <= 0) {
                    Log.e(TAG, "Invalid crop dimensions detected: " + width + "x" + height);
                    Log.e(TAG, "Original crop area values: left=" + left + ", top=" + top + ", right=" + right + ", bottom=" + bottom);
                    Log.e(TAG, "Video dimensions: " + videoWidth + "x" + videoHeight);
                    
                    // 尝试使用安全的默认值
                    x = 0;
                    y = 0;
                    width = Math.max(1, videoWidth);
                    height = Math.max(1, videoHeight);
                    Log.w(TAG, "Using fallback crop area: x=" + x + ", y=" + y + ", w=" + width + ", h=" + height);
                }

                // 使用最终验证函数确保裁剪区域有效
                int[] cropRect = {x, y, width, height};
                validateAndFixCropArea(cropRect, videoWidth, videoHeight);
                x = cropRect[0];
                y = cropRect[1];
                width = cropRect[2];
                height = cropRect[3];
                
                // 验证最终计算的尺寸
                if (width <= 0 || height <= 0) {
                    String error = "Invalid crop dimensions after validation: " + width + "x" + height;
                    if (callback != null) {
                        callback.onError(error);
                    }
                    return;
                }
                
                // 在命令中使用最终的安全值
                command.add("-vf");
                // FFmpeg's crop filter takes width:height:x:y in that order, with x and y marking
                // the top-left corner; the example above becomes crop=960:540:480:270.
                command.add("crop=" + width + ":" + height + ":" + x + ":" + y);
                
                Log.d(TAG, "Final crop parameters: width=" + width + ", height=" + height + ", x=" + x + ", y=" + y);
                
                // 最终安全检查 - 确保我们使用的值有效
                if (width <= 0 || height <= 0) {
                    Log.e(TAG, "CRITICAL: Final crop parameters are invalid: " + width + "x" + height);
                    if (callback != null) {
                        callback.onError("Final crop parameters are invalid: " + width + "x" + height);
                    }
                    return;
                }

                // 设置输出编码参数
                String selectedEncoder = getSupportedVideoEncoder();
                command.add("-c:v");
                command.add(selectedEncoder);

                // 根据编码器类型设置质量参数
                if ("mpeg4".equals(selectedEncoder)) {
                    command.add("-q:v"); // MPEG-4质量设置
                    command.add("2");
                } else if ("h264".equals(selectedEncoder)) {
                    command.add("-preset");
                    command.add("fast");
                    command.add("-crf");
                    command.add("23");
                }

                // Audio is always re-encoded to AAC at 128 kb/s here rather than copied.
                command.add("-c:a");
                command.add("aac");
                command.add("-b:a");
                command.add("128k");

                // 输出文件
                command.add("-y");
                // The -y added just before lets FFmpeg overwrite an existing file at outputPath
                // without asking. The path goes last so that FFmpeg takes it as the output.
                command.add(outputPath);

                // The array is passed straight to executeWithArgumentsAsync, so paths containing
                // spaces need no quoting; the joined string is built only for the log.
                String[] finalCommand = command.toArray(new String[0]);
                Log.d(TAG, "Complete FFmpeg command: " + TextUtils.join(" ", finalCommand));

                // 执行FFmpeg命令
                executeFFmpegCommand(finalCommand, outputPath, duration, callback);
            }

            @Override
            public void onError(String error) {
                // The probe's own message already names its return code; the prefix lets the
                // caller tell a probe failure from an encode failure.
                if (callback != null) {
                    callback.onError("Failed to get video info: " + error);
                }
            }
        });
    }

    /**
     * Private hand-off from getVideoInfo to cropVideo; when the probe session completes, one of
     * these two methods is called.
     */
    private interface VideoInfoCallback {
        void onSuccess(int width, int height);
        void onError(String error);
    }

    /**
     * Decodes the whole input to the null muxer ("-f null -"), which writes no file, only to get
     * the stream description into the session logs, so probe time grows with the video's length.
     * Whenever the size can't be parsed or is out of range, it falls back to 1920x1080. As a
     * result, onError is reached only when the FFmpeg run itself reports failure.
     */
    private static void getVideoInfo(String inputPath, VideoInfoCallback callback) {
        // 使用FFmpeg获取视频信息
        String[] command = {"-i", inputPath, "-f", "null", "-"};
        Log.d(TAG, "Getting video info with command: " + TextUtils.join(" ", command));

        FFmpegKit.executeWithArgumentsAsync(command, session -> {
            Log.d(TAG, "Video info session return code: " + session.getReturnCode());
            Log.d(TAG, "Video info session output: " + session.getOutput());
            Log.d(TAG, "Video info session logs: " + session.getLogsAsString());

            if (ReturnCode.isSuccess(session.getReturnCode())) {
                // 解析输出获取视频尺寸
                String output = session.getLogsAsString();
                // These defaults are kept when no line matches, and they are also what the range
                // check below falls back to.
                int width = 1920; // 默认值
                int height = 1080; // 默认值

                // 尝试从输出中解析视频尺寸
                if (output != null && output.contains("Video:")) {
                    try {
                        Log.d(TAG, "Attempting to parse video dimensions from logs...");
                        
                        // 查找包含视频信息的行
                        String[] lines = output.split("\n");
                        for (String line : lines) {
                            Log.d(TAG, "Checking line: " + line);
                            // A stream line reads like "Stream #0:0: Video: h264, yuv420p,
                            // 1920x1080, ...". The regex takes the first pair of 3–4 digit numbers
                            // joined by 'x', which gives width 1920 and height 1080, and the loop
                            // stops at the first line that yields a match.
                            if (line.contains("Video:") && line.contains("x")) {
                                Log.d(TAG, "Found video line: " + line);
                                
                                // 使用统一的正则表达式解析格式：widthxheight
                                java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(\\d{3,4})x(\\d{3,4})");
                                java.util.regex.Matcher matcher = pattern.matcher(line);
                                if (matcher.find()) {
                                    width = Integer.parseInt(matcher.group(1));
                                    height = Integer.parseInt(matcher.group(2));
                                    Log.d(TAG, "Successfully parsed video dimensions: " + width + "x" + height);
                                    break;
                                } else {
                                    Log.w(TAG, "No valid dimensions found in line: " + line);
                                }
                            }
                        }

                        // 如果解析结果无效，在全部日志中再查找一次
                        if (width <= 0 || height <= 0) {
                            Log.w(TAG, "Primary parsing failed, trying alternative method...");
                            java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("(\\d{3,4})x(\\d{3,4})");
                            java.util.regex.Matcher matcher = pattern.matcher(output);
                            if (matcher.find()) {
                                width = Integer.parseInt(matcher.group(1));
                                height = Integer.parseInt(matcher.group(2));
                                Log.d(TAG, "Alternative parsing successful: " + width + "x" + height);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Failed to parse video dimensions from logs, using defaults", e);
                    }
                    // FFmpeg turns a stream stored a quarter turn round upright before filtering,
                    // so the crop sees its width and height swapped.
                    if (output.matches("(?s).*rotation of -?(90|270)\\.00 degrees.*")) {
                        int codedWidth = width;
                        width = height;
                        height = codedWidth;
                    }
                }

                // 验证解析出的尺寸是否合理
                if (width <= 0 || height <= 0 || width > 8000 || height > 8000) {
                    Log.w(TAG, "Parsed dimensions are invalid: " + width + "x" + height + ", using safe defaults");
                    width = 1920;
                    height = 1080;
                }
                
                Log.d(TAG, "Final video dimensions: " + width + "x" + height);
                // cropVideo's continuation runs inside this call, still on the probe session's
                // callback.
                callback.onSuccess(width, height);
            } else {
                String error = "Failed to get video info. Return code: " + session.getReturnCode();
                // The stack trace, when the session has one, is appended to the same message as
                // the return code.
                if (session.getFailStackTrace() != null) {
                    error += ", Error: " + session.getFailStackTrace();
                }
                Log.e(TAG, error);
                callback.onError(error);
            }
        });
    }

    /**
     * Takes the whole command as one string. FFmpegKit.parseArguments splits it into arguments,
     * and the output path is recovered from the text itself, because only the array overload
     * receives a path directly.
     */
    private static void executeFFmpegCommand(String command, float duration, VideoCropCallback callback) {
        // 从命令中提取输出路径
        String outputPath = extractOutputPathFromCommand(command);
        Log.d(TAG, "Extracted output path from command: " + outputPath);

        executeFFmpegCommand(FFmpegKit.parseArguments(command), outputPath, duration, callback);
    }

    /**
     * The log callback forwards every FFmpeg log line to Logcat at debug level. The completion
     * callback reports success or failure, and the statistics callback reports progress. With a
     * null callback the session still runs, but nothing is reported.
     */
    private static void executeFFmpegCommand(String[] arguments, String outputPath, float duration, VideoCropCallback callback) {
        Log.d(TAG, "Executing FFmpeg command: " + TextUtils.join(" ", arguments));

        FFmpegKit.executeWithArgumentsAsync(arguments,
            session -> {
                Log.d(TAG, "FFmpeg session completed. Return code: " + session.getReturnCode());
                Log.d(TAG, "FFmpeg session output: " + session.getOutput());
                Log.d(TAG, "FFmpeg session logs: " + session.getLogsAsString());

                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    if (callback != null) {
                        // 检查输出文件是否真的存在
                        if (outputPath != null && !outputPath.isEmpty()) {
                            File outputFile = new File(outputPath);
                            if (outputFile.exists() && outputFile.length() > 0) {
                                Log.d(TAG, "Output file exists and has content: " + outputPath + " (size: " + outputFile.length() + " bytes)");
                                callback.onSuccess(outputPath);
                            } else {
                                String error = "Output file does not exist or is empty: " + outputPath;
                                Log.e(TAG, error);
                                callback.onError(error);
                            }
                        } else {
                            Log.e(TAG, "Could not extract output path from FFmpeg command");
                            callback.onError("Could not extract output path from FFmpeg command");
                        }
                    }
                } else {
                    String error = "FFmpeg execution failed. Return code: " + session.getReturnCode();
                    if (session.getFailStackTrace() != null) {
                        error += ", Stack trace: " + session.getFailStackTrace();
                    }
                    if (session.getLogsAsString() != null) {
                        // The full FFmpeg log is appended to the error, so these messages can be
                        // very long.
                        error += ", Logs: " + session.getLogsAsString();
                    }
                    Log.e(TAG, error);
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            },
            log -> Log.d(TAG, "FFmpeg log: " + log.getMessage()),
            statistics -> {
                if (callback != null && statistics != null) {
                    // statistics.getTime() is processed media time in milliseconds; for example,
                    // 4500 ms against a duration of 9 s gives 0.5. When duration is 0, as both
                    // watermark methods pass, every update reports 0. The clamp keeps the value
                    // within 0..1 even if the time passes duration.
                    double timeInSeconds = statistics.getTime() / 1000.0;
                    float progress = 0.0f;
                    if (timeInSeconds > 0 && duration > 0) {
                        // The processed media time runs up to the video's duration.
                        progress = (float) Math.max(0, Math.min(1.0, timeInSeconds / duration));
                    }
                    Log.d(TAG, "Progress update: " + (progress * 100) + "% (time: " + timeInSeconds + "s, videoDuration: " + duration + "s)");
                    callback.onProgress(progress);
                }
            }
        );
    }

    /**
     * All rules must hold: each value lies in 0..1 inclusive, right is greater than left, bottom
     * is greater than top, and each span is at least 0.01. {0, 0, 1, 1} passes as the full frame,
     * while {0.2, 0.2, 0.205, 0.9} fails because its width span is 0.005.
     */
    private static boolean isValidCropArea(float[] cropArea) {
        if (cropArea == null || cropArea.length != 4) {
            return false;
        }

        float left = cropArea[0];
        float top = cropArea[1];
        float right = cropArea[2];
        float bottom = cropArea[3];

        // 检查值是否在有效范围内（0-1）
        if (left < 0 || left > 1 || top < 0 || top > 1 ||
            right < 0 || right > 1 || bottom < 0 || bottom > 1) {
            return false;
        }

        // 检查左右顺序
        if (right <= left || bottom <= top) {
            return false;
        }

        // 检查最小尺寸（至少要有一定的裁剪区域）
        float minSize = 0.01f; // 最小1%的尺寸
        if ((right - left) < minSize || (bottom - top) < minSize) {
            return false;
        }

        return true;
    }

    /**
     * 获取支持的视频编码器
     */
    private static String getSupportedVideoEncoder() {
        // 固定使用mpeg4编码器（MPEG-4 Part 2）
        return "mpeg4";
    }
    
    /**
     * 验证并修正裁剪区域，确保所有值都是安全的
     */
    private static void validateAndFixCropArea(int[] cropParams, int videoWidth, int videoHeight) {
        // cropParams: [x, y, width, height]
        int x = cropParams[0];
        int y = cropParams[1];
        int width = cropParams[2];
        int height = cropParams[3];
        
        // Works on pixel values [x, y, width, height] and writes the corrected values back into
        // the same array, so the caller reads its result from cropParams rather than from a return
        // value.
        Log.d(TAG, "Before validation: x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + " (video: " + videoWidth + "x" + videoHeight + ")");
        
        // 第一层保护：确保初始值有效
        x = Math.max(0, Math.min(x, videoWidth - 1));
        // x and y are clamped to the last pixel inside the frame; for example, y=1200 on a
        // 1080-high video becomes 1079. Sizes below one become one.
        y = Math.max(0, Math.min(y, videoHeight - 1));
        width = Math.max(1, width);
        height = Math.max(1, height);
        
        // 第二层保护：检查边界并调整
        if (x + width > videoWidth) {
            // Overflow is trimmed, not shifted: x=1900 with width 100 on a 1920-wide frame keeps x
            // at 1900 and cuts width to 20.
            width = videoWidth - x;
        }
        if (y + height > videoHeight) {
            height = videoHeight - y;
        }
        
        // 第三层保护：再次确保宽度和高度有效
        width = Math.max(1, width);
        height = Math.max(1, height);
        
        // 第四层保护：最终验证
        if (width <= 0 || height <= 0) {
            Log.w(TAG, "Crop area became invalid after boundary check, using full screen");
            x = 0;
            y = 0;
            width = videoWidth;
            height = videoHeight;
        }
        
        // 更新参数
        cropParams[0] = x;
        cropParams[1] = y;
        cropParams[2] = width;
        cropParams[3] = height;
        
        Log.d(TAG, "Validated crop area: x=" + x + ", y=" + y + ", w=" + width + ", h=" + height + " (video: " + videoWidth + "x" + videoHeight + ")");
    }
    
    /**
     * 从FFmpeg命令中提取输出文件路径
     */
    private static String extractOutputPathFromCommand(String command) {
        // Returns "" for null or empty text, and callers treat "" as meaning no path was found.
        if (command == null || command.isEmpty()) {
            return "";
        }
        
        // 查找最后一个引号对，通常是输出路径
        int endQuote = command.lastIndexOf("\"");
        // The last pair of double quotes is taken as the output path: -i "/a/in.mp4" -y
        // "/b/out.mp4" yields /b/out.mp4. endQuote must be above 0 so that a search for the
        // opening quote before it is possible.
        if (endQuote > 0) {
            int startQuote = command.lastIndexOf("\"", endQuote - 1);
            if (startQuote >= 0) {
                return command.substring(startQuote + 1, endQuote);
            }
        }
        
        // 如果没有引号，尝试查找最后一个.mp4或.avi等视频文件扩展名
        String[] videoExtensions = {".mp4", ".avi", ".mov", ".mkv", ".flv"};
        // Extensions are tried in list order, not by position in the text, so a command naming
        // both a .mov and a .mp4 file returns the .mp4 path. The path starts just after the
        // nearest earlier space or quote; for example, "-i /a/in.mov -y /b/out.mp4" gives
        // /b/out.mp4.
        for (String ext : videoExtensions) {
            int extIndex = command.lastIndexOf(ext);
            if (extIndex > 0) {
                // 向前查找路径开始位置
                int start = extIndex;
                for (int i = extIndex - 1; i >= 0; i--) {
                    char c = command.charAt(i);
                    if (c == ' ' || c == '"') {
                        start = i + 1;
                        break;
                    }
                }
                return command.substring(start, extIndex + ext.length());
            }
        }
        
        return "";
    }
    
    /**
     * 从FFmpeg日志中提取输出文件路径
     */
    private static String extractOutputPath(String log) {
        // Looks for the first line that mentions Output or output along with a .mp4, .avi or .mov
        // name, and returns that line's first space-separated token containing the extension, with
        // only whitespace trimmed. If no line fits, the whole log is returned rather than an empty
        // string.
        if (log == null || log.isEmpty()) {
            return "";
        }
        
        // 查找包含"Output"或"output"的行
        String[] lines = log.split("\n");
        for (String line : lines) {
            if ((line.contains("Output") || line.contains("output")) && 
                (line.contains(".mp4") || line.contains(".avi") || line.contains(".mov"))) {
                // 尝试提取文件路径
                String[] parts = line.split(" ");
                for (String part : parts) {
                    if (part.contains(".mp4") || part.contains(".avi") || part.contains(".mov")) {
                        return part.trim();
                    }
                }
            }
        }
        
        // 如果无法提取，返回原始日志
        return log;
    }

    /**
     * Creates an empty file with a generated name between prefix and extension in the app's cache
     * directory, and returns null instead of throwing. A prefix shorter than three characters
     * makes File.createTempFile throw, which also ends in null.
     */
    public static File createTempFile(Context context, String prefix, String extension) {
        try {
            File cacheDir = context.getCacheDir();
            return File.createTempFile(prefix, extension, cacheDir);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create temp file", e);
            return null;
        }
    }

    /**
     * Reads whatever content the Uri points to and writes it into destFile; FileOutputStream
     * truncates the file first, so any earlier contents are replaced.
     */
    public static boolean copyFile(Context context, Uri sourceUri, File destFile) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(sourceUri);
             FileOutputStream outputStream = new FileOutputStream(destFile)) {
            
            // Copies in 4 KB chunks until the stream signals end with -1. Returns false on any
            // exception, including a null stream from the resolver; both streams are closed.
            byte[] buffer = new byte[4096];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to copy file", e);
            return false;
        }
    }
    
    // ==================== 视频合并功能 ====================
    
    /**
     * 视频合并回调接口
     */
    public interface VideoMergeCallback {
        /**
         * Same shape as VideoCropCallback but used only by the merge path, where onProgress is
         * driven by an estimate rather than the inputs' real length.
         */
        void onSuccess(String outputPath);
        void onError(String error);
        void onProgress(float progress);
    }
    
    /**
     * 视频合并配置类
     */
    public static class VideoMergeConfig {
        // 输出配置
        public String outputFormat = "mp4";
        /**
         * Only "mpeg4" and "h264" get a quality flag; any other codec name is passed to -c:v with
         * just the bitrate and frame rate.
         */
        public String videoCodec = "mpeg4"; // 默认使用mpeg4编码器
        /**
         * Sent with a k suffix, so 2000 becomes -b:v 2000k.
         */
        public int videoBitrate = 2000; // kbps
        /**
         * In hstack mode outputWidth is split among the inputs while outputHeight is kept; vstack
         * splits outputHeight instead. concat mode uses neither.
         */
        public int outputWidth = 1920;
        public int outputHeight = 1080;
        public int frameRate = 30;
        /**
         * Sent as -q:v for mpeg4 or -crf for h264; isValid accepts values from 0 to 51.
         */
        public int videoQuality = 23; // 质量参数，越小质量越好
        
        // 音频配置
        public String audioCodec = "aac";
        public int audioBitrate = 128; // kbps
        public int audioSampleRate = 44100;
        public int audioChannels = 2;
        
        // 合并模式
        public String mergeMode = "concat"; // "concat", "hstack", "vstack"
        /**
         * "scale" resizes each stacked input to its share of the output. Any other value passes
         * frames through unchanged with the null filter.
         */
        public String resolutionAlign = "scale";
        public String frameRateAlign = "fps";
        
        // 转场效果
        public String transitionEffect = "none";
        public float transitionDuration = 0.5f;
        
        // 高级选项
        public int threadCount = 2;
        public int memoryLimit = 512;
        public boolean useHardwareAcceleration = false;
        
        /**
         * 创建默认配置
         */
        public VideoMergeConfig() {}
        
        /**
         * 创建高质量配置
         */
        public static VideoMergeConfig createHighQuality() {
            // Each preset starts from the defaults and overrides a few fields. This one switches
            // to h264, so videoQuality 18 goes out as -crf 18, and its 5000 kb/s raises the
            // progress estimate to 45 s.
            VideoMergeConfig config = new VideoMergeConfig();
            config.videoCodec = "h264";
            config.videoBitrate = 5000;
            config.videoQuality = 18;
            config.audioBitrate = 256;
            config.audioSampleRate = 48000;
            return config;
        }
        
        /**
         * 创建快速处理配置
         */
        public static VideoMergeConfig createFastProcessing() {
            // Keeps mpeg4, so videoQuality 28 goes out as -q:v 28. Four threads bring the progress
            // estimate down from 30 s to 24 s.
            VideoMergeConfig config = new VideoMergeConfig();
            config.videoBitrate = 1000;
            config.videoQuality = 28;
            config.audioBitrate = 96;
            config.threadCount = 4;
            return config;
        }
        
        /**
         * 创建小文件配置
         */
        public static VideoMergeConfig createSmallFile() {
            // 800 kb/s is below 1000, so the progress estimate is 21 s. The 1280x720 size matters
            // only in the stack modes.
            VideoMergeConfig config = new VideoMergeConfig();
            config.videoBitrate = 800;
            config.videoQuality = 32;
            config.audioBitrate = 64;
            config.outputWidth = 1280;
            config.outputHeight = 720;
            return config;
        }
        
        /**
         * 验证配置参数
         */
        public boolean isValid() {
            // Only numeric fields are range-checked here. String fields such as codec names and
            // mergeMode are not checked, so an unknown mergeMode is caught later by the switch in
            // mergeVideos.
            return videoBitrate > 0 && audioBitrate > 0 && 
                   outputWidth > 0 && outputHeight > 0 && 
                   frameRate > 0 && frameRate <= 120 &&
                   videoQuality >= 0 && videoQuality <= 51 &&
                   audioSampleRate > 0 && audioChannels > 0 &&
                   threadCount > 0 && memoryLimit > 0 &&
                   !(transitionDuration < 0);
        }
        
        /**
         * 获取配置摘要
         */
        @Override
        public String toString() {
            // Read in the debug log at the start of mergeVideos.
            return "VideoMergeConfig{" +
                   "outputFormat='" + outputFormat + '\'' +
                   ", videoCodec='" + videoCodec + '\'' +
                   ", videoBitrate=" + videoBitrate +
                   ", outputWidth=" + outputWidth +
                   ", outputHeight=" + outputHeight +
                   ", frameRate=" + frameRate +
                   ", videoQuality=" + videoQuality +
                   ", audioCodec='" + audioCodec + '\'' +
                   ", audioBitrate=" + audioBitrate +
                   ", audioSampleRate=" + audioSampleRate +
                   ", audioChannels=" + audioChannels +
                   ", mergeMode='" + mergeMode + '\'' +
                   ", resolutionAlign='" + resolutionAlign + '\'' +
                   ", frameRateAlign='" + frameRateAlign + '\'' +
                   ", transitionEffect='" + transitionEffect + '\'' +
                   ", transitionDuration=" + transitionDuration +
                   ", threadCount=" + threadCount +
                   ", memoryLimit=" + memoryLimit +
                   ", useHardwareAcceleration=" + useHardwareAcceleration +
                   '}';
        }
    }
    
    /**
     * 合并多个视频
     */
    public static void mergeVideos(Context context, String[] inputPaths, String outputPath, 
                                 VideoMergeConfig config, VideoMergeCallback callback) {
        // Checks run in order and the first failure ends the call: at least two inputs, a valid
        // config, every input existing and non-empty, then the output directory. Inputs are
        // checked one at a time, so the error names the first bad path.
        Log.d(TAG, "Starting video merge: " + (inputPaths == null ? 0 : inputPaths.length) + " videos");
        Log.d(TAG, "Output path: " + outputPath);
        Log.d(TAG, "Merge config: " + config);
        
        // 验证输入文件
        if (inputPaths == null || inputPaths.length < 2) {
            if (callback != null) {
                callback.onError("至少需要2个视频文件进行合并");
            }
            return;
        }
        
        // 验证配置
        if (config == null || !config.isValid()) {
            if (callback != null) {
                callback.onError("无效的合并配置参数");
            }
            return;
        }
        
        // 检查输入文件是否存在
        for (String inputPath : inputPaths) {
            File inputFile = new File(inputPath);
            if (!inputFile.exists() || inputFile.length() == 0) {
                if (callback != null) {
                    callback.onError("输入视频文件不存在或为空: " + inputPath);
                }
                return;
            }
        }
        
        // 检查输出目录
        File outputFile = new File(outputPath);
        File outputDir = outputFile.getParentFile();
        if (outputDir != null && !outputDir.exists()) {
            if (!outputDir.mkdirs()) {
                if (callback != null) {
                    callback.onError("无法创建输出目录: " + outputDir.getAbsolutePath());
                }
                return;
            }
        }
        
        // 根据合并模式执行不同的合并策略
        switch (config.mergeMode) {
            // mergeMode must not be null, because a switch on a null String throws
            // NullPointerException. Matching is case-sensitive, so "Concat" falls to the default
            // branch.
            case "concat":
                mergeVideosConcat(inputPaths, outputPath, config, callback);
                break;
            case "hstack":
                mergeVideosHorizontal(inputPaths, outputPath, config, callback);
                break;
            case "vstack":
                mergeVideosVertical(inputPaths, outputPath, config, callback);
                break;
            default:
                if (callback != null) {
                    callback.onError("不支持的合并模式: " + config.mergeMode);
                }
                break;
        }
    }
    
    /**
     * 顺序拼接合并视频
     */
    private static void mergeVideosConcat(String[] inputPaths, String outputPath, 
                                        VideoMergeConfig config, VideoMergeCallback callback) {
        // Joins the inputs end to end with FFmpeg's concat demuxer, which reads the list file as
        // one continuous input. The list path is passed on so that the session can delete the file
        // when it ends.
        Log.d(TAG, "Using concat merge mode");
        
        // 创建临时文件列表
        String fileListPath = createFileList(inputPaths);
        if (fileListPath == null) {
            if (callback != null) {
                callback.onError("无法创建文件列表");
            }
            return;
        }
        
        // 构建FFmpeg命令
        List<String> command = new ArrayList<>();
        command.add("-f");
        command.add("concat");
        // -safe 0 lets the list contain absolute paths and other paths the concat demuxer would
        // otherwise refuse.
        command.add("-safe");
        command.add("0");
        command.add("-i");
        command.add(fileListPath);
        
        // 视频、音频编码参数及其他参数
        addEncodingParameters(command, config);
        // Output options must come after the input, which is why -y and the output path go last.
        command.add("-y");
        command.add(outputPath);
        
        String[] finalCommand = command.toArray(new String[0]);
        Log.d(TAG, "Concat merge command: " + TextUtils.join(" ", finalCommand));
        
        // 执行合并
        executeMergeCommand(finalCommand, outputPath, config, callback, fileListPath);
    }
    
    /**
     * 横向拼接合并视频
     */
    private static void mergeVideosHorizontal(String[] inputPaths, String outputPath, 
                                            VideoMergeConfig config, VideoMergeCallback callback) {
        // Places all inputs side by side in one frame: each [i:v] is scaled or passed through into
        // [vi], and hstack joins [v0]..[vn-1] into [outv]. With three inputs and default settings:
        // [0:v]scale=640:1080[v0];[1:v]scale=640:1080[v1];[2:v]scale=640:1080[v2];[v0][v1][v2]hstack=inputs=3[outv].
        Log.d(TAG, "Using horizontal stack merge mode");
        
        // 构建FFmpeg命令
        List<String> command = new ArrayList<>();
        
        // 添加输入文件
        for (String inputPath : inputPaths) {
            command.add("-i");
            command.add(inputPath);
        }
        
        // 构建滤镜复杂图
        StringBuilder filterComplex = new StringBuilder();
        filterComplex.append("[0:v]");
        
        // 根据分辨率对齐方式处理
        if ("scale".equals(config.resolutionAlign)) {
            // Integer division drops the remainder: 1920 split across 7 inputs gives 274 each,
            // 1918 in total. Without scaling, hstack needs all inputs to have the same height.
            int targetWidth = config.outputWidth / inputPaths.length;
            filterComplex.append("scale=").append(targetWidth).append(":").append(config.outputHeight).append("[v0];");
        } else {
            filterComplex.append("null[v0];");
        }
        
        // 处理其他输入
        for (int i = 1; i < inputPaths.length; i++) {
            filterComplex.append("[").append(i).append(":v]");
            if ("scale".equals(config.resolutionAlign)) {
                int targetWidth = config.outputWidth / inputPaths.length;
                filterComplex.append("scale=").append(targetWidth).append(":").append(config.outputHeight);
            } else {
                filterComplex.append("null");
            }
            filterComplex.append("[v").append(i).append("];");
        }
        
        // 拼接视频
        filterComplex.append("[v0]");
        for (int i = 1; i < inputPaths.length; i++) {
            filterComplex.append("[v").append(i).append("]");
        }
        filterComplex.append("hstack=inputs=").append(inputPaths.length).append("[outv]");
        
        // 应用滤镜并映射视频输出
        command.add("-filter_complex");
        command.add(filterComplex.toString());
        // Only [outv] is mapped, so the output contains the stacked video stream and none of the
        // inputs' audio.
        command.add("-map");
        command.add("[outv]");
        
        // 编码参数
        addEncodingParameters(command, config);
        command.add("-y");
        command.add(outputPath);
        
        String[] finalCommand = command.toArray(new String[0]);
        Log.d(TAG, "Horizontal merge command: " + TextUtils.join(" ", finalCommand));
        
        // 执行合并
        executeMergeCommand(finalCommand, outputPath, config, callback, null);
    }
    
    /**
     * 纵向拼接合并视频
     */
    private static void mergeVideosVertical(String[] inputPaths, String outputPath, 
                                          VideoMergeConfig config, VideoMergeCallback callback) {
        // Mirrors the horizontal mode: inputs are stacked top to bottom, each keeping outputWidth
        // and sharing outputHeight. With two inputs at default settings, each is scaled to
        // 1920x540.
        Log.d(TAG, "Using vertical stack merge mode");
        
        // 构建FFmpeg命令
        List<String> command = new ArrayList<>();
        
        // 添加输入文件
        for (String inputPath : inputPaths) {
            command.add("-i");
            command.add(inputPath);
        }
        
        // 构建滤镜复杂图
        StringBuilder filterComplex = new StringBuilder();
        filterComplex.append("[0:v]");
        
        // 根据分辨率对齐方式处理
        if ("scale".equals(config.resolutionAlign)) {
            // Without scaling, vstack needs all inputs to have the same width.
            int targetHeight = config.outputHeight / inputPaths.length;
            filterComplex.append("scale=").append(config.outputWidth).append(":").append(targetHeight).append("[v0];");
        } else {
            filterComplex.append("null[v0];");
        }
        
        // 处理其他输入
        for (int i = 1; i < inputPaths.length; i++) {
            filterComplex.append("[").append(i).append(":v]");
            if ("scale".equals(config.resolutionAlign)) {
                int targetHeight = config.outputHeight / inputPaths.length;
                filterComplex.append("scale=").append(config.outputWidth).append(":").append(targetHeight);
            } else {
                filterComplex.append("null");
            }
            filterComplex.append("[v").append(i).append("];");
        }
        
        // 拼接视频
        filterComplex.append("[v0]");
        for (int i = 1; i < inputPaths.length; i++) {
            filterComplex.append("[v").append(i).append("]");
        }
        filterComplex.append("vstack=inputs=").append(inputPaths.length).append("[outv]");
        
        // 应用滤镜并映射视频输出
        command.add("-filter_complex");
        command.add(filterComplex.toString());
        command.add("-map");
        command.add("[outv]");
        
        // 编码参数
        addEncodingParameters(command, config);
        command.add("-y");
        command.add(outputPath);
        
        String[] finalCommand = command.toArray(new String[0]);
        Log.d(TAG, "Vertical merge command: " + TextUtils.join(" ", finalCommand));
        
        // 执行合并
        executeMergeCommand(finalCommand, outputPath, config, callback, null);
    }
    
    /**
     * 添加编码参数
     */
    private static void addEncodingParameters(StringBuilder command, VideoMergeConfig config) {
        // 视频编码参数
        command.append("-c:v ").append(config.videoCodec).append(" ");
        // Produces the same flags as the list overload, as a single string with a space after each
        // value, for example "-c:v mpeg4 -b:v 2000k -r 30 -q:v 23 ".
        command.append("-b:v ").append(config.videoBitrate).append("k ");
        command.append("-r ").append(config.frameRate).append(" ");
        
        if ("mpeg4".equals(config.videoCodec)) {
            command.append("-q:v ").append(config.videoQuality).append(" ");
        } else if ("h264".equals(config.videoCodec)) {
            command.append("-crf ").append(config.videoQuality).append(" ");
        }
        
        // 音频编码参数
        command.append("-c:a ").append(config.audioCodec).append(" ");
        command.append("-b:a ").append(config.audioBitrate).append("k ");
        command.append("-ar ").append(config.audioSampleRate).append(" ");
        command.append("-ac ").append(config.audioChannels).append(" ");
        
        // 其他参数
        command.append("-threads ").append(config.threadCount).append(" ");
    }
    
    /**
     * 添加编码参数（参数列表形式）
     */
    private static void addEncodingParameters(List<String> command, VideoMergeConfig config) {
        // 视频编码参数
        command.add("-c:v");
        // Appends output options in a fixed order. With default settings: -c:v mpeg4 -b:v 2000k -r
        // 30 -q:v 23 -c:a aac -b:a 128k -ar 44100 -ac 2 -threads 2.
        command.add(config.videoCodec);
        command.add("-b:v");
        command.add(config.videoBitrate + "k");
        // -r sets the output frame rate, so FFmpeg drops or duplicates frames to reach frameRate.
        command.add("-r");
        command.add(String.valueOf(config.frameRate));
        
        if ("mpeg4".equals(config.videoCodec)) {
            command.add("-q:v");
            command.add(String.valueOf(config.videoQuality));
        } else if ("h264".equals(config.videoCodec)) {
            command.add("-crf");
            command.add(String.valueOf(config.videoQuality));
        }
        
        // 音频编码参数
        command.add("-c:a");
        command.add(config.audioCodec);
        command.add("-b:a");
        command.add(config.audioBitrate + "k");
        command.add("-ar");
        command.add(String.valueOf(config.audioSampleRate));
        command.add("-ac");
        command.add(String.valueOf(config.audioChannels));
        
        // 其他参数
        command.add("-threads");
        command.add(String.valueOf(config.threadCount));
    }
    
    /**
     * 转义滤镜参数值中的特殊字符（滤镜选项层与滤镜图层各转义一次）
     */
    private static String escapeFilterValue(String value) {
        // Each round puts a backslash before every space, tab, CR, LF, backslash, single quote,
        // colon, square bracket, comma and semicolon, including those added by the previous round.
        // Example: "10:30" becomes "10\:30" after the first round and "10\\\:30" after the second.
        String escaped = value;
        for (int level = 0; level < 2; level++) {
            StringBuilder sb = new StringBuilder();
            for (char c : escaped.toCharArray()) {
                if (" \t\r\n\\':[],;".indexOf(c) >= 0) {
                    sb.append('\\');
                }
                sb.append(c);
            }
            escaped = sb.toString();
        }
        return escaped;
    }
    
    /**
     * 创建文件列表
     */
    private static String createFileList(String[] inputPaths) {
        // Writes one "file '<path>'" line per input to a temp file in the default temp directory
        // and returns its absolute path, or null on any exception. A single quote inside a path is
        // closed, escaped and reopened: it's.mp4 is written as file 'it'\''s.mp4'.
        try {
            File listFile = File.createTempFile("video_list_", ".txt");
            FileOutputStream fos = new FileOutputStream(listFile);
            
            for (String inputPath : inputPaths) {
                // FFmpeg concat 格式需要特定的格式
                String line = "file '" + inputPath.replace("'", "'\\''") + "'\n";
                // getBytes uses the platform's default charset to encode each line.
                fos.write(line.getBytes());
            }
            
            fos.close();
            Log.d(TAG, "Created file list: " + listFile.getAbsolutePath());
            return listFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "Failed to create file list", e);
            return null;
        }
    }
    
    /**
     * 执行合并命令
     */
    private static void executeMergeCommand(String command, VideoMergeConfig config, 
                                         VideoMergeCallback callback, String fileListPath) {
        // Command-string form: the arguments come from FFmpegKit.parseArguments, and the output
        // path is recovered from the command text.
        executeMergeCommand(FFmpegKit.parseArguments(command), extractOutputPathFromCommand(command),
                config, callback, fileListPath);
    }
    
    /**
     * The list file is deleted before the result is judged, so it is gone whether the merge
     * succeeded or failed. Success also requires a success return code and a non-empty file at
     * outputPath; otherwise onError gets the return code, stack trace and logs.
     */
    private static void executeMergeCommand(String[] arguments, String outputPath, VideoMergeConfig config,
                                         VideoMergeCallback callback, String fileListPath) {
        Log.d(TAG, "Executing merge command: " + TextUtils.join(" ", arguments));
        
        FFmpegKit.executeWithArgumentsAsync(arguments,
            session -> {
                Log.d(TAG, "Merge session completed. Return code: " + session.getReturnCode());
                Log.d(TAG, "Merge session output: " + session.getOutput());
                Log.d(TAG, "Merge session logs: " + session.getLogsAsString());
                
                // 清理临时文件列表
                if (fileListPath != null) {
                    File fileListFile = new File(fileListPath);
                    if (fileListFile.exists()) {
                        fileListFile.delete();
                        Log.d(TAG, "Cleaned up temp file: " + fileListPath);
                    }
                }
                
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    if (callback != null) {
                        // 检查输出路径
                        if (outputPath != null && !outputPath.isEmpty()) {
                            File outputFile = new File(outputPath);
                            if (outputFile.exists() && outputFile.length() > 0) {
                                Log.d(TAG, "Merge successful: " + outputPath + " (size: " + outputFile.length() + " bytes)");
                                callback.onSuccess(outputPath);
                            } else {
                                String error = "输出文件不存在或为空: " + outputPath;
                                Log.e(TAG, error);
                                callback.onError(error);
                            }
                        } else {
                            Log.e(TAG, "无法从命令中提取输出路径");
                            callback.onError("无法从命令中提取输出路径");
                        }
                    }
                } else {
                    String error = "视频合并失败. 返回码: " + session.getReturnCode();
                    if (session.getFailStackTrace() != null) {
                        error += ", 错误: " + session.getFailStackTrace();
                    }
                    if (session.getLogsAsString() != null) {
                        error += ", 日志: " + session.getLogsAsString();
                    }
                    Log.e(TAG, error);
                    if (callback != null) {
                        callback.onError(error);
                    }
                }
            },
            log -> Log.d(TAG, "FFmpeg merge log: " + log.getMessage()),
            statistics -> {
                if (callback != null && statistics != null) {
                    // 计算合并进度
                    double timeInSeconds = statistics.getTime() / 1000.0;
                    // The divisor is an estimate, not the inputs' total length. With default
                    // settings it is 30 s, so 15 s of processed media reports 0.5 and anything
                    // beyond 30 s stays at 1.0.
                    double estimatedTotalTime = estimateProcessingTime(config);
                    float progress = 0.0f;
                    if (timeInSeconds > 0 && estimatedTotalTime > 0) {
                        progress = (float) Math.max(0, Math.min(1.0, timeInSeconds / estimatedTotalTime));
                    }
                    Log.d(TAG, "Merge progress: " + (progress * 100) + "% (time: " + timeInSeconds + "s)");
                    callback.onProgress(progress);
                }
            }
        );
    }
    
    /**
     * 估算处理时间
     */
    private static double estimateProcessingTime(VideoMergeConfig config) {
        // 根据配置参数调整估算
        double baseTime = 30.0; // 基础时间（秒）
        
        // 根据比特率调整
        if (config.videoBitrate > 3000) {
            // Starting from 30 s: above 3000 kb/s multiplies by 1.5 to give 45 s, and below 1000
            // multiplies by 0.7 to give 21 s. More than two threads then multiplies by 0.8, for
            // example 45 to 36.
            baseTime *= 1.5; // 高质量需要更多时间
        } else if (config.videoBitrate < 1000) {
            baseTime *= 0.7; // 快速处理需要更少时间
        }
        
        // 根据线程数调整
        if (config.threadCount > 2) {
            baseTime *= 0.8; // 多线程可以加速
        }
        
        return baseTime;
    }
    
    /**
     * 添加文字水印
     * 
     * @param context 应用上下文
     * @param inputPath 输入视频路径
     * @param outputPath 输出视频路径
     * @param text 水印文字
     * @param x 水印X坐标（像素，相对于原始视频分辨率）
     * @param y 水印Y坐标（像素，相对于原始视频分辨率）
     * @param fontSize 字体大小（像素，相对于原始视频分辨率）
     * @param fontColor 字体颜色
     * @param callback 处理回调
     */
    public static void addTextWatermark(Context context, String inputPath, String outputPath,
                                      String text, int x, int y, int fontSize, String fontColor,
                                      VideoCropCallback callback) {
        
        // x, y and fontSize go into drawtext as plain integers, and only text and fontColor are
        // escaped. inputPath is not checked here, so a bad input shows up as an FFmpeg failure.
        // The drawtext filter depends on the fixed font file existing on the device.
        Log.d(TAG, "Adding text watermark: " + text + " at (" + x + "," + y + ")");
        
        // 验证参数
        if (text == null || text.isEmpty()) {
            if (callback != null) {
                callback.onError("水印文字不能为空");
            }
            return;
        }
        
        // 构建FFmpeg命令
        List<String> command = new ArrayList<>();
        command.add("-i");
        command.add(inputPath);
        command.add("-vf");
        // Every backslash in the text is doubled and then goes through both escaping rounds, so
        // one backslash ends up as eight. A null fontColor becomes the text "null" through
        // String.valueOf.
        command.add("drawtext=" +
                "text=" + escapeFilterValue(text.replace("\\", "\\\\")) + ":" +
                "x=" + x + ":" +
                "y=" + y + ":" +
                "fontsize=" + fontSize + ":" +
                "fontcolor=" + escapeFilterValue(String.valueOf(fontColor)) + ":" +
                // 使用系统字体文件
                "fontfile=/system/fonts/DroidSans.ttf");
        // Audio is copied unchanged, while the video is re-encoded because a filter is applied.
        // With no -c:v option, FFmpeg picks its default encoder for the output format.
        command.add("-c:a"); // 复制音频流
        command.add("copy");
        command.add("-y");
        command.add(outputPath);
        
        String[] finalCommand = command.toArray(new String[0]);
        Log.d(TAG, "Text watermark command: " + TextUtils.join(" ", finalCommand));
        
        // 执行FFmpeg命令
        executeFFmpegCommand(finalCommand, outputPath, 0.0f, callback);
    }
    
    /**
     * 添加图片水印
     * 
     * @param context 应用上下文
     * @param inputPath 输入视频路径
     * @param watermarkImagePath 水印图片路径
     * @param outputPath 输出视频路径
     * @param x 水印X坐标（像素，相对于原始视频分辨率）
     * @param y 水印Y坐标（像素，相对于原始视频分辨率）
     * @param opacity 透明度（0.0-1.0）
     * @param callback 处理回调
     */
    public static void addImageWatermark(Context context, String inputPath, String watermarkImagePath,
                                       String outputPath, int x, int y, float opacity,
                                       VideoCropCallback callback) {
        
        // Only the image file is checked here, not the input video; 0.0f is passed as the
        // duration, so progress reports stay at 0.
        Log.d(TAG, "Adding image watermark: " + watermarkImagePath + " at (" + x + "," + y + ")");
        
        // 验证水印图片是否存在
        File watermarkFile = new File(watermarkImagePath);
        if (!watermarkFile.exists()) {
            if (callback != null) {
                callback.onError("水印图片文件不存在: " + watermarkImagePath);
            }
            return;
        }
        
        // 构建FFmpeg命令（图片水印）
        List<String> command = new ArrayList<>();
        command.add("-i");
        command.add(inputPath);
        command.add("-i");
        // The image is the second input, which makes it stream [1:v] and the video [0:v].
        command.add(watermarkImagePath);
        command.add("-filter_complex");
        StringBuilder filter = new StringBuilder();
        
        // 水印位置
        filter.append("overlay=").append(x).append(":").append(y);
        
        // 透明度处理
        if (opacity < 1.0f) {
            // Below 1.0 the image's alpha is scaled by the opacity before it is laid over the
            // video. The overlay keeps repeating the single image frame to the video's end.
            filter.insert(0, "[1:v]format=rgba,colorchannelmixer=aa=" + opacity + "[wm];[0:v][wm]");
        }
        
        // At an opacity of 1.0 or more the filter is just "overlay=10:20", which takes the first
        // two video inputs in order. At 0.5 it becomes
        // "[1:v]format=rgba,colorchannelmixer=aa=0.5[wm];[0:v][wm]overlay=10:20".
        command.add(filter.toString());
        command.add("-c:a");
        command.add("copy");
        command.add("-y");
        command.add(outputPath);
        
        String[] finalCommand = command.toArray(new String[0]);
        Log.d(TAG, "Image watermark command: " + TextUtils.join(" ", finalCommand));
        
        // 执行FFmpeg命令
        executeFFmpegCommand(finalCommand, outputPath, 0.0f, callback);
    }
    
    /**
     * 测试FFmpeg滤镜支持
     * 
     * @param callback 测试回调
     */
    public static void testFilterSupport(VideoCropCallback callback) {
        // Renders one second of a generated 320x240 test pattern through drawtext to the null
        // muxer. Success means only that this command exited cleanly. The command is a single
        // string that FFmpegKit splits itself, which is why the filter is wrapped in double
        // quotes.
        Log.d(TAG, "Testing FFmpeg filter support...");
        
        // 测试drawtext滤镜
        String testCommand = "-f lavfi -i testsrc=duration=1:size=320x240:rate=1 -vf \"drawtext=text='Test':x=10:y=10:fontsize=24:fontcolor=white\" -f null -";
        
        Log.d(TAG, "Testing drawtext filter: " + testCommand);
        
        FFmpegKit.executeAsync(testCommand,
            session -> {
                Log.d(TAG, "Filter test session return code: " + session.getReturnCode());
                Log.d(TAG, "Filter test session output: " + session.getOutput());
                Log.d(TAG, "Filter test session logs: " + session.getLogsAsString());
                
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    Log.d(TAG, "✅ drawtext filter is supported");
                    if (callback != null) {
                        callback.onSuccess("drawtext滤镜支持正常");
                    }
                } else {
                    Log.w(TAG, "❌ drawtext filter may not be supported");
                    if (callback != null) {
                        callback.onError("drawtext滤镜可能不支持: " + session.getLogsAsString());
                    }
                }
            }
        );
    }
    
    /**
     * 获取FFmpeg支持的滤镜列表
     */
    public static void getSupportedFilters(VideoCropCallback callback) {
        Log.d(TAG, "Getting supported filters...");
        
        // -filters prints the filter table, which is read from getOutput. Each check is a plain
        // substring test, so any line whose name or description contains the word counts as
        // support.
        String command = "-filters";
        FFmpegKit.executeAsync(command,
            session -> {
                Log.d(TAG, "Filters list session return code: " + session.getReturnCode());
                String output = session.getOutput();
                Log.d(TAG, "Supported filters output: " + output);
                
                if (ReturnCode.isSuccess(session.getReturnCode())) {
                    boolean drawtextSupported = output.contains("drawtext");
                    boolean overlaySupported = output.contains("overlay");
                    
                    Log.d(TAG, "drawtext supported: " + drawtextSupported);
                    Log.d(TAG, "overlay supported: " + overlaySupported);
                    
                    if (callback != null) {
                        callback.onSuccess("滤镜支持情况:\n" +
                            "drawtext: " + (drawtextSupported ? "✅" : "❌") + "\n" +
                            "overlay: " + (overlaySupported ? "✅" : "❌"));
                    }
                } else {
                    if (callback != null) {
                        callback.onError("无法获取滤镜列表: " + session.getLogsAsString());
                    }
                }
            }
        );
    }
}
