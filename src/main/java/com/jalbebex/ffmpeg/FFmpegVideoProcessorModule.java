/*
 * Exposes FFmpegKit and FFprobeKit to a uni-app JavaScript page. Most entry points read a
 * JSONObject of options, check the input file and build an FFmpeg argument array, or run FFprobe
 * directly. Each answers through its UniJSCallback with a JSONObject whose code is 0 on success or
 * one of the ERROR_ constants. Every FFmpeg run goes through one executor, which records the
 * running session in the shared currentSession field, asks the previously recorded session to
 * stop, and starts a progress-logging thread and a fifteen-minute timeout thread.
 * twoStageCutMultipleSegments chains these calls: one FFprobe keyframe scan, then for each segment
 * a stream-copy cut to keyframe bounds followed by a re-encoding cut, each step started from the
 * previous step's completion callback.
 */
package com.jalbebex.ffmpeg;

import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.FFprobeKit;
import com.arthenica.ffmpegkit.FFprobeSession;
import com.arthenica.ffmpegkit.FFprobeSessionCompleteCallback;
import com.arthenica.ffmpegkit.Level;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.SessionState;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * FFmpeg-Kit 视频处理模块
 * 
 * 功能特性：
 * - 使用流复制模式（-c copy）进行快速无损裁剪
 * - 软件 x264 编码，CPU 跨平台兼容性好，无硬件依赖
 * - 支持精确时间定位（-ss 放在 -i 之后）
 * - 增强的错误处理和资源管理
 * 
 * 支持的操作：
 * - 视频快速裁剪（流复制）
 * - 视频精确裁剪（软件x264编码）
 * - 视频拼接
 * - 音频提取
 */
public class FFmpegVideoProcessorModule extends UniModule {
    private static final String TAG = "FfmpegVideoProcessor";
    
    // 错误码定义
    private static final int ERROR_INVALID_PARAM = 1001;
    /**
     * These codes, from ERROR_INVALID_PARAM above onward, are what failure results carry in their
     * code field, while successes carry 0. ERROR_FAST_CUT_FAILED and ERROR_PRECISE_CUT_FAILED come
     * only from the per-segment chain, and ERROR_TIMEOUT comes only from the timeout thread in
     * executeFFmpegCommand.
     */
    private static final int ERROR_FILE_NOT_FOUND = 1002;
    private static final int ERROR_OPERATION_CANCELLED = 1003;
    private static final int ERROR_OPERATION_FAILED = 1004;
    private static final int ERROR_TIMEOUT = 1005; // 超时错误码
    private static final int ERROR_GET_FFMPEG_VERSION_FAILED = 1006;
    private static final int ERROR_GET_ENCODERS_FAILED = 1007;
    private static final int ERROR_PARSE_VIDEO_INFO_FAILED = 1008;
    private static final int ERROR_FFPROBE_EXECUTION_FAILED = 1009; // FFprobe执行失败
    private static final int ERROR_GET_KEYFRAMES_FAILED = 1010; // 获取关键帧失败
    private static final int ERROR_PARSE_KEYFRAMES_FAILED = 1011; // 解析关键帧失败
    private static final int ERROR_FAST_CUT_FAILED = 1012; // 快速裁剪失败
    private static final int ERROR_PRECISE_CUT_FAILED = 1013; // 精确裁剪失败
    
    // 当前正在执行的会话
    private FFmpegSession currentSession;
    
    // 初始化状态标志
    private boolean isInitialized = false;
    
    /**
     * Initialises FFmpegKit as soon as the host activity is created. The version and command paths
     * also call initializeFFmpeg lazily, so a module used before this hook still gets its log
     * level set.
     */
    @Override
    public void onActivityCreate() {
        super.onActivityCreate();
        // 在模块加载时初始化FFmpeg库
        initializeFFmpeg();
    }
    
    /**
     * 初始化FFmpeg库
     */
    private synchronized void initializeFFmpeg() {
        // The method is synchronized, so when onActivityCreate, getFFmpegVersion and a command run
        // race on first use, only one of them performs the setup; every later call returns here.
        if (isInitialized) {
            return;
        }
        
        Log.i(TAG, "初始化FFmpeg库...");
        
        // 设置日志级别
        FFmpegKitConfig.setLogLevel(Level.AV_LOG_INFO);
        
        // 获取FFmpeg版本信息
        String version = FFmpegKitConfig.getFFmpegVersion();
        // The version is fetched here only to be logged; getFFmpegVersion queries it again for
        // callers.
        Log.i(TAG, "FFmpeg版本: " + version);
        
        // The flag is raised last, so if either FFmpegKitConfig call throws, the flag stays false
        // and the next caller retries the whole setup.
        isInitialized = true;
        Log.i(TAG, "FFmpeg库初始化完成");
    }
    
    /**
     * 视频快速裁剪（流复制模式）
     * 使用 -c copy 进行无损快速裁剪，不重新编码
     * 
     * @param options 包含输入路径、输出路径、开始时间、时长等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void fastCutVideo(JSONObject options, UniJSCallback callback) {
        try {
            // Expects inputPath, outputPath, startTime and duration. The two times may be plain
            // seconds or colon-separated, and any exception below, including one from a malformed
            // time, is reported as ERROR_OPERATION_FAILED.
            String inputPath = options.getString("inputPath");
            String outputPath = options.getString("outputPath");
            String startTime = options.getString("startTime");
            String duration = options.getString("duration");
            
            // checkInputFile has already sent the error result when it returns false, so this
            // method must only return.
            if (!checkInputFile(inputPath, callback)) {
                return;
            }
            
            // A null or empty startTime parses to 0.0, so a missing start cuts from the beginning.
            // A missing duration likewise becomes 0.0 and is passed on as the -t value.
            double startSec = parseTimeString(startTime);
            double durationSec = parseTimeString(duration);
            
            // The cut runs asynchronously, so the callback fires from the FFmpegKit completion
            // callback after this method has returned.
            performFastCut(inputPath, outputPath, startSec, durationSec, "视频裁剪", callback);
            
        } catch (Exception e) {
            Log.e(TAG, "视频裁剪失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "视频裁剪失败: " + e.getMessage()));
        }
    }
    
    /**
     * 视频精确裁剪（软件编码模式）
     * 使用软件 x264 编码进行精确裁剪，兼容性好
     * 
     * @param options 包含输入路径、输出路径、开始时间、时长、目标码率等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void cutVideo(JSONObject options, UniJSCallback callback) {
        try {
            String inputPath = options.getString("inputPath");
            String outputPath = options.getString("outputPath");
            String startTime = options.getString("startTime");
            String duration = options.getString("duration");
            // Optional integer in kbit/s. A null or non-positive value makes performPreciseCut use
            // CRF 23 instead of a fixed rate.
            Integer targetBitrate = options.getInteger("targetBitrate");
            
            if (!checkInputFile(inputPath, callback)) {
                return;
            }
            
            double startSec = parseTimeString(startTime);
            double durationSec = parseTimeString(duration);
            
            // Re-encodes with libx264, so this is slower than fastCutVideo, but the output can
            // start at the requested time rather than at a keyframe.
            performPreciseCut(inputPath, outputPath, startSec, durationSec, targetBitrate, "视频裁剪", callback);
            
        } catch (Exception e) {
            Log.e(TAG, "视频裁剪失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "视频裁剪失败: " + e.getMessage()));
        }
    }
    
    /**
     * 视频拼接
     * 使用 FFmpeg 的 concat 协议将多个视频片段合并为一个完整视频
     * 采用流复制模式（-c copy）避免重新编码，提高处理速度
     * 
     * @param options 包含输入路径列表、输出路径等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void concatVideos(JSONObject options, UniJSCallback callback) {
        try {
            // A fastjson JSONArray implements List, so array input casts directly. Any other
            // non-null type throws ClassCastException and ends in the catch below, while a missing
            // key yields null and is rejected next.
            List<String> inputPaths = (List<String>) options.get("inputPaths");
            String outputPath = options.getString("outputPath");
            
            // An empty or missing list is rejected before any temporary list file is written.
            if (inputPaths == null || inputPaths.isEmpty()) {
                callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误"));
                return;
            }
            
            // 创建文件列表
            String listFilePath = createConcatFileList(inputPaths);
            // createConcatFileList logs the cause and returns null when the temporary file cannot
            // be created or written.
            if (listFilePath == null) {
                callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "创建文件列表失败"));
                return;
            }
            
            // Uses the concat demuxer on the list file. -safe 0 lets the list hold absolute paths,
            // and -c copy joins the packets without re-encoding, so the inputs need matching
            // codecs and stream parameters.
            String[] ffmpegArguments = new String[] {
                "-y", "-f", "concat", "-safe", "0", "-i", listFilePath, "-c", "copy", outputPath
            };
            executeFFmpegCommand(ffmpegArguments, "视频拼接", callback);
            
        } catch (Exception e) {
            Log.e(TAG, "视频拼接失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "视频拼接失败: " + e.getMessage()));
        }
    }
    
    /**
     * 提取音频
     * 从视频文件中提取音频轨道并保存为指定格式
     * 支持 MP3、AAC、WAV 等常见音频格式
     * 
     * @param options 包含输入路径、输出路径、格式等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void extractAudio(JSONObject options, UniJSCallback callback) {
        try {
            String inputPath = options.getString("inputPath");
            String outputPath = options.getString("outputPath");
            String format = options.getString("format");
            
            // A missing format defaults to mp3. The format only picks the encoder; the container
            // is decided by the extension of outputPath.
            if (format == null) {
                format = "mp3";
            }
            
            if (!checkInputFile(inputPath, callback)) {
                return;
            }
            
            List<String> command = new ArrayList<>();
            // -vn drops every video stream, so only audio reaches the encoder chosen next.
            command.addAll(Arrays.asList("-y", "-i", inputPath, "-vn"));
            
            // 根据格式设置音频编码参数
            if ("mp3".equalsIgnoreCase(format)) {
                // -q:a 2 asks the mp3 encoder for variable-bitrate quality level 2 rather than a
                // fixed bitrate; an unrecognised format falls through to the same settings.
                command.addAll(Arrays.asList("-c:a", "mp3", "-q:a", "2"));
            } else if ("aac".equalsIgnoreCase(format)) {
                command.addAll(Arrays.asList("-c:a", "aac", "-b:a", "192k"));
            } else if ("wav".equalsIgnoreCase(format)) {
                // pcm_s16le writes uncompressed 16-bit little-endian samples, so no quality or
                // bitrate option is added.
                command.addAll(Arrays.asList("-c:a", "pcm_s16le"));
            } else {
                // 默认使用MP3格式
                command.addAll(Arrays.asList("-c:a", "mp3", "-q:a", "2"));
            }
            
            // FFmpeg applies the preceding options to the output named after them, so outputPath
            // must be the last argument.
            command.add(outputPath);
            
            String[] ffmpegArguments = command.toArray(new String[0]);
            Log.i(TAG, "构建的FFmpeg命令: " + FFmpegKitConfig.argumentsToString(ffmpegArguments));
            Log.i(TAG, "输出路径: " + outputPath);
            
            executeFFmpegCommand(ffmpegArguments, "提取音频", callback);
            
        } catch (Exception e) {
            Log.e(TAG, "提取音频失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "提取音频失败: " + e.getMessage()));
        }
    }
    
    /**
     * 视频转码
     * 对视频进行格式转换和编码参数调整
     * 支持分辨率调整、视频编码质量控制、音频编码等
     * 
     * @param options 包含输入路径、输出路径、分辨率、编码质量等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void transcodeVideo(JSONObject options, UniJSCallback callback) {
        try {
            String inputPath = options.getString("inputPath");
            String outputPath = options.getString("outputPath");
            Integer width = options.getInteger("width");
            Integer height = options.getInteger("height");
            // width, height and quality are optional. quality falls back to 23 and is passed to
            // the mpeg4 encoder as -q:v, where a lower number means higher quality.
            Integer quality = options.getInteger("quality");
            
            if (quality == null) {
                quality = 23;
            }
            
            if (!checkInputFile(inputPath, callback)) {
                return;
            }
            
            List<String> command = new ArrayList<>(Arrays.asList("-y", "-i", inputPath));
            
            // Scaling is added only when both dimensions are given; with one or neither, the
            // source resolution is kept. For example, width 1280 and height 720 become -vf
            // scale=1280:720.
            if (width != null && height != null) {
                command.add("-vf");
                command.add(String.format("scale=%d:%d", width, height));
            }
            
            // Video is always re-encoded to mpeg4 and audio to aac, whatever the source codecs
            // are.
            command.addAll(Arrays.asList("-q:v", String.valueOf(quality), "-c:v", "mpeg4", "-c:a", "aac", outputPath));
            
            executeFFmpegCommand(command.toArray(new String[0]), "视频转码", callback);
            
        } catch (Exception e) {
            Log.e(TAG, "视频转码失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "视频转码失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取FFmpeg版本信息
     * 返回当前使用的FFmpeg库版本号
     * 
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getFFmpegVersion(UniJSCallback callback) {
        try {
            // The flag is checked before calling the synchronized initializer, which checks it
            // again under the lock.
            if (!isInitialized) {
                initializeFFmpeg();
            }
            
            String version = FFmpegKitConfig.getFFmpegVersion();
            // The version string is returned twice: as message through createSuccessResult, and
            // again under the version key.
            JSONObject result = createSuccessResult(version);
            result.put("version", version);
            
            callback.invoke(result);
        } catch (Exception e) {
            Log.e(TAG, "获取FFmpeg版本失败", e);
            callback.invoke(createErrorResult(ERROR_GET_FFMPEG_VERSION_FAILED, "获取FFmpeg版本失败: " + e.getMessage()));
        }
    }
    
    /**
     * 获取视频关键帧信息
     * 使用 FFprobe 读取视频流的数据包时间戳和标志，筛选出关键帧位置
     *
     * @param options 包含输入路径
     * @param callback 回调函数，返回关键帧时间列表
     */
    @UniJSMethod(uiThread = false)
    public void getKeyframes(JSONObject options, UniJSCallback callback) {
        try {
            String inputPath = options.getString("inputPath");

            // Sends ERROR_INVALID_PARAM or ERROR_FILE_NOT_FOUND itself when the path is missing or
            // the file is absent on disk.
            if (!checkInputFile(inputPath, callback)) {
                return;
            }

            // 使用 FFprobe 获取关键帧信息
            String[] ffprobeArguments = new String[] {
                "-v", "error", "-select_streams", "v:0", "-show_entries", "packet=pts_time,flags",
                "-of", "csv=p=0", inputPath
            };

            // The arguments limit FFprobe to the first video stream and print one bare CSV line
            // per packet, holding its presentation time and flags. That is the line format
            // parseKeyframes splits on commas.
            Log.i(TAG, "获取关键帧命令: " + FFmpegKitConfig.argumentsToString(ffprobeArguments));

            // Runs asynchronously. The result reaches the caller only from apply, which runs on an
            // FFmpegKit thread after FFprobe exits.
            FFprobeKit.executeWithArgumentsAsync(ffprobeArguments, new FFprobeSessionCompleteCallback() {
                @Override
                public void apply(FFprobeSession session) {
                    ReturnCode returnCode = session.getReturnCode();
                    String output = session.getOutput();
                    JSONObject result;

                    // A non-success return code skips parsing and sends ERROR_GET_KEYFRAMES_FAILED
                    // with the session's fail stack trace appended.
                    if (ReturnCode.isSuccess(returnCode)) {
                        try {
                            // 解析关键帧时间戳
                            List<Double> keyframes = parseKeyframes(output);

                            // 构建结果
                            JSONArray keyframeArray = new JSONArray();
                            // parseKeyframes returns the times sorted ascending with duplicates
                            // removed, so the array keeps that order.
                            for (Double time : keyframes) {
                                keyframeArray.add(time);
                            }

                            result = createSuccessResult("获取关键帧成功");
                            result.put("keyframes", keyframeArray);
                            // keyframeCount equals the array length, for callers that only need
                            // the count.
                            result.put("keyframeCount", keyframes.size());

                        } catch (Exception e) {
                            Log.e(TAG, "解析关键帧失败", e);
                            result = createErrorResult(ERROR_PARSE_KEYFRAMES_FAILED, "解析关键帧失败: " + e.getMessage());
                        }
                    } else {
                        result = createErrorResult(ERROR_GET_KEYFRAMES_FAILED, "获取关键帧失败: " + session.getFailStackTrace());
                    }

                    callback.invoke(result);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "获取关键帧异常", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "获取关键帧异常: " + e.getMessage()));
        }
    }

    /**
     * 多段两阶段裁剪
     * 先获取一次关键帧，然后逐段先快速裁剪到关键帧范围，再精确裁剪到目标时间
     *
     * @param options 包含输入路径、输出目录、输出前缀、分段列表等参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void twoStageCutMultipleSegments(JSONObject options, UniJSCallback callback) {
        try {
            // Expects inputPath, an optional outputDir and outputPrefix, and segments as an array
            // of objects, each holding startTime, duration and an optional targetBitrate.
            String inputPath = options.getString("inputPath");
            String outputDir = options.getString("outputDir");
            String outputPrefix = options.getString("outputPrefix");
            Object segmentsObj = options.get("segments");

            // 调试日志：打印segments对象的类型
            Log.i(TAG, "segments对象类型: " + (segmentsObj != null ? segmentsObj.getClass().getName() : "null"));
            Log.i(TAG, "segments对象值: " + (segmentsObj != null ? segmentsObj.toString() : "null"));

            // 将 segments 转换为 JSONArray
            JSONArray segments = null;
            // segments may arrive as a fastjson JSONArray or as another List implementation. Both
            // end up as a JSONArray, so processNextSegment can call getJSONObject on each index.
            if (segmentsObj instanceof JSONArray) {
                segments = (JSONArray) segmentsObj;
                Log.i(TAG, "segments是JSONArray，直接使用");
            } else if (segmentsObj instanceof List) {
                // 如果是 List（Java 数组对象），手动转换为 JSONArray
                segments = new JSONArray();
                // Items are added unchanged; each is converted only when processNextSegment calls
                // getJSONObject on its index.
                for (Object item : (List<?>) segmentsObj) {
                    segments.add(item);
                }
                Log.i(TAG, "segments是List，手动转换为JSONArray，元素数量: " + segments.size());
            } else if (segmentsObj instanceof JSONObject) {
                // 对象类型不被接受，直接返回参数错误
                Log.e(TAG, "segments是JSONObject，类型错误");
                // A JSONObject is rejected with a message naming the object type, so the caller
                // can tell it apart from a missing value.
                callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误：segments必须是数组类型，当前为对象类型"));
                return;
            } else {
                Log.e(TAG, "segments类型未知: " + (segmentsObj != null ? segmentsObj.getClass().getName() : "null"));
                // This branch also covers a missing segments key, since null is not an instance of
                // any tested type.
                callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误：segments必须是数组类型"));
                return;
            }

            // inputPath is validated only after segments, so a call with both invalid reports the
            // segments error first.
            if (inputPath == null || inputPath.isEmpty()) {
                callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误：inputPath不能为空"));
                return;
            }

            // An empty array is rejected here, which also keeps the averageTime division in
            // processNextSegment from dividing by zero.
            if (segments == null || segments.isEmpty()) {
                callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误：segments不能为空"));
                return;
            }

            if (!checkInputFile(inputPath, callback)) {
                return;
            }

            // 设置默认输出目录
            if (outputDir == null || outputDir.isEmpty()) {
                // With no outputDir, the outputs go to an output folder beside the input; for
                // example, videos/clip.mp4 gives videos/output.
                outputDir = new File(inputPath).getParent() + File.separator + "output";
            }

            // 设置默认前缀
            if (outputPrefix == null || outputPrefix.isEmpty()) {
                // Segment files are named prefix_index.mp4 with a zero-based index, so the default
                // prefix gives segment_0.mp4, segment_1.mp4 and so on.
                outputPrefix = "segment";
            }

            // 确保输出目录存在
            File outputDirFile = new File(outputDir);
            if (!outputDirFile.exists()) {
                // Creates any missing parent folders as well, before the first FFmpeg run writes
                // into the directory.
                outputDirFile.mkdirs();
            }

            // 保存变量供内部类使用（必须是 final）
            final String finalInputPath = inputPath;
            // These copies exist because the anonymous FFprobe callback below can only capture
            // effectively final locals, and outputDir and outputPrefix were reassigned above.
            final JSONArray finalSegments = segments;
            final String finalOutputDir = outputDir;
            final String finalOutputPrefix = outputPrefix;

            // 批量处理状态
            final List<String> outputFiles = new ArrayList<>();
            // Both lists and the one-element arrays are shared by every callback in the chain.
            // Only one callback touches them at a time, because each step is started only from the
            // previous step's completion.
            final List<JSONObject> segmentResults = new ArrayList<>();
            final int[] currentIndex = {0};  // 当前处理的分段索引（使用数组以便在内部类中修改）
            final long[] totalTime = {0};  // 总耗时（使用数组以便在内部类中修改）
            final long[] segmentStartTime = {0};  // 当前分段开始时间（使用数组以便在内部类中修改）

            // 存储关键帧时间列表（供所有分段使用）
            final List<Double> keyframes = new ArrayList<>();

            // 调用 FFprobe 获取关键帧
            String[] ffprobeArguments = new String[] {
                "-v", "error", "-select_streams", "v:0", "-show_entries", "packet=pts_time,flags",
                "-of", "csv=p=0", inputPath
            };

            // Keyframes are scanned once for the whole file and reused for every segment, instead
            // of once per cut.
            Log.i(TAG, "获取视频关键帧...");

            // Everything after this call runs from the FFprobe completion callback; this method
            // returns before any segment is cut.
            FFprobeKit.executeWithArgumentsAsync(ffprobeArguments, new FFprobeSessionCompleteCallback() {
                @Override
                public void apply(FFprobeSession session) {
                    ReturnCode returnCode = session.getReturnCode();
                    String output = session.getOutput();

                    if (ReturnCode.isSuccess(returnCode)) {
                        try {
                            // 解析关键帧时间戳
                            List<Double> parsedKeyframes = parseKeyframes(output);
                            // Filling the shared final list, rather than replacing it, lets
                            // processNextSegment and its nested callbacks all see the same
                            // keyframes.
                            keyframes.addAll(parsedKeyframes);

                            Log.i(TAG, "找到关键帧数量: " + keyframes.size());

                            // 关键帧获取成功，开始处理第一个分段
                            processNextSegment(finalInputPath, finalSegments, finalOutputDir, finalOutputPrefix,
                                outputFiles, segmentResults, currentIndex, totalTime, segmentStartTime, keyframes, callback);

                        } catch (Exception e) {
                            // An exception from parsing, or from starting the first segment, lands
                            // here and is reported as ERROR_PARSE_KEYFRAMES_FAILED.
                            Log.e(TAG, "处理关键帧失败", e);
                            callback.invoke(createErrorResult(ERROR_PARSE_KEYFRAMES_FAILED,
                                "处理关键帧失败: " + e.getMessage()));
                        }
                    } else {
                        // The chain never starts when FFprobe fails, so no segment files are
                        // written.
                        Log.e(TAG, "获取关键帧失败");
                        callback.invoke(createErrorResult(ERROR_GET_KEYFRAMES_FAILED,
                            "获取关键帧失败: " + session.getFailStackTrace()));
                    }
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "多段两阶段裁剪异常", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "多段两阶段裁剪异常: " + e.getMessage()));
        }
    }

    /**
     * 测试编码器列表
     *
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void testEncoders(UniJSCallback callback) {
        // Runs ffmpeg -encoders through executeAsync directly, not through executeFFmpegCommand.
        // It therefore neither cancels nor becomes currentSession, and it has no timeout thread.
        FFmpegKit.executeAsync("-encoders", session -> {
            ReturnCode returnCode = session.getReturnCode();
            JSONObject result;

            if (ReturnCode.isSuccess(returnCode)) {
                // The encoder table is taken from the session log text and returned whole under
                // the encoders key.
                String output = session.getLogsAsString();
                Log.i(TAG, "支持的编码器列表:\n" + output);

                result = createSuccessResult("获取编码器列表成功");
                result.put("encoders", output);

                // 检查关键编码器
                boolean hasH264 = output.contains("libx264") || output.contains("h264");
                // These are plain substring tests over the whole log. hasH264 is therefore true
                // for any line mentioning h264, not only for libx264.
                boolean hasMpeg4 = output.contains("mpeg4");
                boolean hasAac = output.contains("aac");

                // The result key is hasAAC, with a different capitalisation from the local
                // variable, so JavaScript callers must read hasAAC.
                result.put("hasH264", hasH264);
                result.put("hasMpeg4", hasMpeg4);
                result.put("hasAAC", hasAac);

                Log.i(TAG, "编码器支持情况 - h264: " + hasH264 + ", mpeg4: " + hasMpeg4 + ", aac: " + hasAac);

            } else {
                result = createErrorResult(ERROR_GET_ENCODERS_FAILED, "获取编码器列表失败: " + session.getFailStackTrace());
            }

            callback.invoke(result);
        });
    }

    /**
     * 获取视频信息
     * 使用 FFprobe 读取文件格式、视频流和音频流信息
     *
     * @param options 包含输入路径
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getVideoInfo(JSONObject options, UniJSCallback callback) {
        try {
            String inputPath = options.getString("inputPath");

            // Rejects a missing path or missing file before any FFprobe work starts.
            if (!checkInputFile(inputPath, callback)) {
                return;
            }

            // -v quiet with -print_format json makes the output a single JSON document with a
            // format object and a streams array, which the callback parses with fastjson.
            String[] ffprobeArguments = new String[] {
                "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", inputPath
            };

            Log.i(TAG, "获取视频信息命令: " + FFmpegKitConfig.argumentsToString(ffprobeArguments));
            Log.i(TAG, "输入文件路径: " + inputPath);

            // These checks only add diagnostics to the log. checkInputFile has already confirmed
            // existence, and readability is logged here but not acted on.
            File inputFile = new File(inputPath);
            Log.i(TAG, "文件是否存在: " + inputFile.exists());
            Log.i(TAG, "文件是否可读: " + inputFile.canRead());
            if (inputFile.exists()) {
                Log.i(TAG, "文件大小: " + inputFile.length() + " bytes");
            }

            FFprobeKit.executeWithArgumentsAsync(ffprobeArguments, new FFprobeSessionCompleteCallback() {
                @Override
                public void apply(FFprobeSession session) {
                    ReturnCode returnCode = session.getReturnCode();
                    String output = session.getOutput();
                    String failStackTrace = session.getFailStackTrace();

                    Log.i(TAG, "=== FFprobe 执行结果 ===");
                    // returnCode may be null, so getValue is guarded both here and in the failure
                    // message below.
                    Log.i(TAG, "返回码: " + returnCode + " (值: "
                        + (returnCode != null ? String.valueOf(returnCode.getValue()) : "null") + ")");
                    Log.i(TAG, "失败堆栈: " + (failStackTrace != null ? failStackTrace : "null"));
                    // Only the first 500 characters of the output are logged, and the ellipsis is
                    // appended even when the output is shorter than that.
                    Log.i(TAG, "输出: " + (output != null
                        ? output.substring(0, Math.min(500, output.length())) + "..." : "null"));

                    JSONObject result;

                    if (ReturnCode.isSuccess(returnCode)) {
                        try {
                            // A success return code with null or empty output is still reported as
                            // ERROR_FFPROBE_EXECUTION_FAILED.
                            if (output != null && !output.isEmpty()) {
                                JSONObject info = JSONObject.parseObject(output);
                                JSONObject format = info.getJSONObject("format");
                                // getLongValue and getDoubleValue yield 0 for a missing key, so an
                                // absent size, duration or bit_rate shows as 0. A missing format
                                // object leaves format null and throws, which the catch reports as
                                // ERROR_PARSE_VIDEO_INFO_FAILED.
                                long fileSize = format.getLongValue("size");
                                double duration = format.getDoubleValue("duration");
                                String formatName = format.getString("format_name");
                                double overallBitRate = format.getDoubleValue("bit_rate");

                                // 取第一个视频流和第一个音频流
                                JSONArray streams = info.getJSONArray("streams");
                                // Only the first video stream and the first audio stream are kept.
                                // The null checks in the loop skip later streams of the same type,
                                // and other codec types are ignored.
                                JSONObject videoStream = null;
                                JSONObject audioStream = null;
                                for (int i = 0; i < streams.size(); i++) {
                                    JSONObject stream = streams.getJSONObject(i);
                                    String codecType = stream.getString("codec_type");
                                    if ("video".equals(codecType) && videoStream == null) {
                                        videoStream = stream;
                                    } else if ("audio".equals(codecType) && audioStream == null) {
                                        audioStream = stream;
                                    }
                                }

                                result = createSuccessResult("获取视频信息成功");

                                // fileName is derived from the local path, while the other values
                                // come from FFprobe's format section.
                                JSONObject fileInfo = new JSONObject();
                                fileInfo.put("fileName", new File(inputPath).getName());
                                fileInfo.put("filePath", inputPath);
                                fileInfo.put("fileSize", fileSize);
                                // Rounds megabytes to two decimals. For example, 1,500,000 bytes
                                // is 1.4305 MB; times 100 that is 143.05, Math.round gives 143,
                                // and dividing by 100 gives 1.43.
                                fileInfo.put("fileSizeMB", Math.round(fileSize / (1024.0 * 1024.0) * 100.0) / 100.0);
                                fileInfo.put("duration", duration);
                                // formatDuration truncates fractional seconds, while the numeric
                                // duration key keeps the exact value.
                                fileInfo.put("durationFormatted", formatDuration(duration));
                                fileInfo.put("formatName", formatName);
                                fileInfo.put("overallBitRate", overallBitRate);
                                result.put("fileInfo", fileInfo);

                                if (videoStream != null) {
                                    JSONObject videoInfo = new JSONObject();
                                    videoInfo.put("codec", videoStream.getString("codec_name"));
                                    videoInfo.put("codecLongName", videoStream.getString("codec_long_name"));
                                    videoInfo.put("width", videoStream.getIntValue("width"));
                                    videoInfo.put("height", videoStream.getIntValue("height"));
                                    videoInfo.put("resolution",
                                        videoStream.getIntValue("width") + "x" + videoStream.getIntValue("height"));
                                    videoInfo.put("pixelFormat", videoStream.getString("pix_fmt"));
                                    videoInfo.put("frameRate", videoStream.getString("r_frame_rate"));
                                    // bitRate and videoBitRate carry the same string. r_frame_rate
                                    // is passed through as FFprobe's fraction text rather than as
                                    // a number.
                                    videoInfo.put("bitRate", videoStream.getString("bit_rate"));
                                    videoInfo.put("videoBitRate", videoStream.getString("bit_rate"));

                                    // getIntValue gives 0 for a missing width or height, and the
                                    // positive check below then skips the aspect ratio.
                                    int width = videoStream.getIntValue("width");
                                    int height = videoStream.getIntValue("height");
                                    if (width > 0 && height > 0) {
                                        double aspectRatio = (double) width / height;
                                        videoInfo.put("aspectRatio", Math.round(aspectRatio * 100.0) / 100.0);
                                        // Each label matches within 0.1 of its ratio. For example,
                                        // 1920x1080 gives 1.7777, rounded to 1.78 for aspectRatio,
                                        // which lies within 0.1 of 1.777, so 16:9 is chosen. A
                                        // ratio outside all three bands, such as 2.0, gets no
                                        // aspectRatioDisplay key.
                                        if (Math.abs(aspectRatio - 1.777) < 0.1) {
                                            videoInfo.put("aspectRatioDisplay", "16:9");
                                        } else if (Math.abs(aspectRatio - 1.333) < 0.1) {
                                            videoInfo.put("aspectRatioDisplay", "4:3");
                                        } else if (Math.abs(aspectRatio - 0.5625) < 0.1) {
                                            videoInfo.put("aspectRatioDisplay", "9:16");
                                        }
                                    }
                                    result.put("videoInfo", videoInfo);
                                }

                                // audioInfo is left out entirely for a file with no audio stream,
                                // as videoInfo is for a file without video, so callers must test
                                // whether these keys exist.
                                if (audioStream != null) {
                                    JSONObject audioInfo = new JSONObject();
                                    audioInfo.put("codec", audioStream.getString("codec_name"));
                                    audioInfo.put("codecLongName", audioStream.getString("codec_long_name"));
                                    audioInfo.put("sampleRate", audioStream.getString("sample_rate"));
                                    audioInfo.put("channels", audioStream.getIntValue("channels"));
                                    audioInfo.put("channelLayout", audioStream.getString("channel_layout"));
                                    audioInfo.put("bitRate", audioStream.getString("bit_rate"));
                                    audioInfo.put("audioBitRate", audioStream.getString("bit_rate"));
                                    result.put("audioInfo", audioInfo);
                                }
                            } else {
                                Log.e(TAG, "FFprobe 输出为空");
                                result = createErrorResult(ERROR_FFPROBE_EXECUTION_FAILED, "FFprobe 输出为空");
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "解析视频信息失败", e);
                            result = createErrorResult(ERROR_PARSE_VIDEO_INFO_FAILED, "解析视频信息失败: " + e.getMessage());
                        }
                    } else {
                        Log.e(TAG, "FFprobe 执行失败");
                        // The failure message holds the return code object and its numeric value,
                        // plus the stack trace only when one was recorded.
                        StringBuilder message = new StringBuilder("FFprobe 执行失败\n返回码: ");
                        message.append(returnCode).append(" (值: ")
                            .append(returnCode != null ? String.valueOf(returnCode.getValue()) : "null")
                            .append(")\n");
                        if (failStackTrace != null && !failStackTrace.isEmpty()) {
                            message.append("失败堆栈: ").append(failStackTrace).append("\n");
                        }
                        result = createErrorResult(ERROR_FFPROBE_EXECUTION_FAILED, message.toString());
                    }

                    callback.invoke(result);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "获取视频信息异常", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "获取视频信息异常: " + e.getMessage()));
        }
    }

    /**
     * 执行自定义FFmpeg命令
     *
     * @param options 包含 command 参数
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void executeCommand(JSONObject options, UniJSCallback callback) {
        try {
            // command is one string that FFmpegKitConfig.parseArguments splits into arguments, so
            // paths containing spaces must be quoted inside it.
            String command = options.getString("command");

            if (command == null || command.isEmpty()) {
                callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误：command不能为空"));
                return;
            }

            Log.i(TAG, "收到自定义FFmpeg命令: " + command);
            // Takes the same path as the built-in operations. It therefore stops any command
            // recorded as running and gets the same fifteen-minute timeout.
            executeFFmpegCommand(command, "自定义命令", callback);

        } catch (Exception e) {
            Log.e(TAG, "执行自定义命令失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, "执行自定义命令失败: " + e.getMessage()));
        }
    }
    
    /**
     * 取消当前操作
     * 
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void cancel(UniJSCallback callback) {
        Log.i(TAG, "收到取消请求");
        
        // The field is taken and cleared under the module lock, so a concurrent command start and
        // this request cannot both pick up the same session.
        FFmpegSession sessionToCancel = null;
        synchronized (this) {
            sessionToCancel = currentSession;
            currentSession = null;
        }
        
        // Only FFmpeg sessions recorded by executeFFmpegCommand can be cancelled here; FFprobe
        // scans and testEncoders runs are never stored in currentSession.
        if (sessionToCancel != null) {
            Log.i(TAG, "取消会话: " + sessionToCancel.getCommand());
            sessionToCancel.cancel();
            // Success here only means cancellation was requested. The cancelled command's own
            // callback later reports its outcome to the caller that started it.
            callback.invoke(createSuccessResult("取消成功"));
        } else {
            Log.i(TAG, "没有正在执行的会话");
            // Calling cancel with nothing running is not treated as an error; it still answers
            // with code 0.
            callback.invoke(createSuccessResult("没有正在执行的会话"));
        }
    }
    
    // ========== 私有辅助方法 ==========
    
    /**
     * 检查输入文件是否存在
     */
    private boolean checkInputFile(String inputPath, UniJSCallback callback) {
        // On any failure this method invokes the callback itself and returns false, so callers
        // must return without answering again.
        if (inputPath == null) {
            callback.invoke(createErrorResult(ERROR_INVALID_PARAM, "参数错误"));
            return false;
        }
        
        File inputFile = new File(inputPath);
        // Only existence is tested, so an existing directory or an unreadable file also passes
        // this check.
        if (!inputFile.exists()) {
            callback.invoke(createErrorResult(ERROR_FILE_NOT_FOUND, "输入文件不存在"));
            return false;
        }
        
        return true;
    }
    
    /**
     * 执行FFmpeg命令的通用方法（带状态监控和超时处理）
     */
    private void executeFFmpegCommand(String ffmpegCommand, String operationName, UniJSCallback callback) {
        // A null custom result means the success message is built from operationName.
        executeFFmpegCommand(ffmpegCommand, operationName, callback, null);
    }
    
    /**
     * 执行FFmpeg命令的通用方法（支持自定义成功结果）
     */
    private void executeFFmpegCommand(String ffmpegCommand, String operationName, UniJSCallback callback, JSONObject customSuccessResult) {
        // A string command is split by FFmpegKitConfig.parseArguments before reaching the array
        // overload, which does the actual work.
        executeFFmpegCommand(FFmpegKitConfig.parseArguments(ffmpegCommand), operationName, callback, customSuccessResult);
    }
    
    /**
     * 执行FFmpeg参数列表的通用方法
     */
    private void executeFFmpegCommand(String[] ffmpegArguments, String operationName, UniJSCallback callback) {
        executeFFmpegCommand(ffmpegArguments, operationName, callback, null);
    }
    
    /**
     * 执行FFmpeg参数列表的通用方法（支持自定义成功结果）
     */
    private void executeFFmpegCommand(String[] ffmpegArguments, String operationName, UniJSCallback callback, JSONObject customSuccessResult) {
        // 确保FFmpeg已初始化
        if (!isInitialized) {
            // Lazy initialisation for modules used before onActivityCreate has run.
            initializeFFmpeg();
        }
        
        Log.i(TAG, "执行" + operationName + "命令: " + FFmpegKitConfig.argumentsToString(ffmpegArguments));
        
        // 如果有正在执行的会话，先取消它
        FFmpegSession oldSession = null;
        // Takes and clears the recorded session under the module lock, so two starts racing here
        // cannot both pick up the same old session.
        synchronized (this) {
            oldSession = currentSession;
            currentSession = null;
        }
        
        // Starting any command asks the previously recorded one to stop, so two commands cannot be
        // run side by side through this module.
        if (oldSession != null) {
            Log.i(TAG, "取消之前的会话: " + oldSession.getCommand());
            oldSession.cancel();
        }
        
        // 执行FFmpeg命令
        FFmpegSession session = FFmpegKit.executeWithArgumentsAsync(ffmpegArguments, new FFmpegSessionCompleteCallback() {
            // Runs on an FFmpegKit thread once the session ends for any reason (success, failure
            // or cancellation), and builds the normal result for the caller.
            @Override
            public void apply(FFmpegSession session) {
                ReturnCode returnCode = session.getReturnCode();
                SessionState state = session.getState();
                String logs = session.getLogsAsString();
                
                // 添加详细的日志输出
                Log.i(TAG, "=== FFmpeg执行完成 ===");
                Log.i(TAG, "会话状态: " + state);
                Log.i(TAG, "返回码: " + returnCode);
                Log.i(TAG, "持续时间: " + session.getDuration() + "ms");
                
                // 输出关键日志信息
                if (logs != null) {
                    // Logs are split into lines here for logcat, and split again in the failure
                    // branch to build the returned message.
                    String[] logLines = logs.split("\\n");
                    // 只输出错误相关的日志
                    for (String line : logLines) {
                        // Lines are picked by plain substring match, so any line containing one of
                        // these words is echoed at error level, even on a successful run.
                        if (line.contains("Error") || line.contains("error") || 
                            line.contains("Invalid") || line.contains("failed") ||
                            line.contains("No such file") || line.contains("Permission denied")) {
                            Log.e(TAG, "错误日志: " + line);
                        }
                    }
                    // 输出最后几行日志（通常包含最终结果）
                    if (logLines.length > 0) {
                        // Prints up to the last ten lines; for a four-line log the loop starts at
                        // index 0 and prints all four.
                        int lastLines = Math.min(10, logLines.length);
                        Log.d(TAG, "最后10行日志:");
                        for (int i = Math.max(0, logLines.length - lastLines); i < logLines.length; i++) {
                            Log.d(TAG, "  [" + i + "] " + logLines[i]);
                        }
                    }
                }
                
                JSONObject result;
                // isSuccess is checked first, then isCancel. Anything else, including a null
                // return code, falls to the failure branch.
                if (ReturnCode.isSuccess(returnCode)) {
                    Log.i(TAG, operationName + "成功完成");
                    // A custom result object is used as is and gets executionTime added to it, so
                    // the caller's object is modified.
                    if (customSuccessResult != null) {
                        result = customSuccessResult;
                    } else {
                        result = createSuccessResult(operationName + "成功");
                    }
                    // executionTime is the session duration in milliseconds, as FFmpegKit reports
                    // it.
                    result.put("executionTime", session.getDuration());
                } else if (ReturnCode.isCancel(returnCode)) {
                    // A run stopped by cancel or by a newer command reaches the caller as
                    // ERROR_OPERATION_CANCELLED rather than as a failure.
                    Log.w(TAG, operationName + "已取消");
                    result = createErrorResult(ERROR_OPERATION_CANCELLED, operationName + "已取消");
                } else {
                    // 获取失败时的详细错误信息
                    String failMessage = operationName + "失败";
                    // failMessage is the operation name, with the stack trace appended only when
                    // one is present.
                    String failStackTrace = session.getFailStackTrace();
                    if (failStackTrace != null && !failStackTrace.isEmpty()) {
                        failMessage += ": " + failStackTrace;
                    }
                    
                    // 添加FFmpeg日志中的错误信息
                    String ffmpegLogs = session.getLogsAsString();
                    String command = session.getCommand();
                    
                    // 构建完整的错误信息
                    StringBuilder fullMessage = new StringBuilder();
                    fullMessage.append(failMessage);
                    
                    if (failStackTrace != null && !failStackTrace.isEmpty()) {
                        fullMessage.append("\n").append("错误详情: ").append(failStackTrace);
                    }
                    
                    // 提取关键错误日志
                    if (ffmpegLogs != null && !ffmpegLogs.isEmpty()) {
                        String[] lines = ffmpegLogs.split("\\n");
                        // Keeps only the last 20 log lines in the message; for a 50-line log, the
                        // copy starts at index 30.
                        int startLine = Math.max(0, lines.length - 20);
                        fullMessage.append("\n\nFFmpeg日志（最后20行）:\n");
                        for (int i = startLine; i < lines.length; i++) {
                            fullMessage.append("  ").append(lines[i]).append("\n");
                        }
                    }
                    
                    // 将错误信息写入日志
                    Log.e(TAG, "=== 错误详情 ===");
                    Log.e(TAG, fullMessage.toString());
                    Log.e(TAG, "执行命令: " + command);
                    Log.e(TAG, "状态: " + state);
                    Log.e(TAG, "返回码值: " + (returnCode != null ? returnCode.getValue() : null));
                    
                    // The error result also carries the command string, the numeric return code,
                    // the session state and the full unfiltered log, so the JavaScript side can
                    // show more than the trimmed message.
                    result = createErrorResult(ERROR_OPERATION_FAILED, fullMessage.toString());
                    result.put("command", command);
                    result.put("returnCode", returnCode != null ? returnCode.getValue() : null);
                    result.put("state", state.toString());
                    if (ffmpegLogs != null) {
                        result.put("logs", ffmpegLogs);
                    }
                }
                
                // The caller is answered before the reference is cleared. In the segment chain
                // this call starts the next command, which replaces currentSession first, so the
                // equality test below leaves the newer session in place.
                callback.invoke(result);
                
                // 清理当前会话引用
                synchronized (FFmpegVideoProcessorModule.this) {
                    // Clearing only when the field still holds this session keeps a newer
                    // command's reference intact.
                    if (currentSession == session) {
                        currentSession = null;
                        Log.i(TAG, "清除当前会话引用，会话已完成");
                    }
                }
            }
        });
        
        // 更新当前会话
        synchronized (this) {
            // From here on, cancel and the next command start see this session as the one to stop.
            currentSession = session;
            Log.i(TAG, "设置当前会话: " + session.getCommand());
        }
        
        // 启动监控线程，检查会话状态
        new Thread(() -> {
            // This thread only logs a progress line every ten seconds while the session is
            // RUNNING. It never changes the session or answers the caller.
            Log.d(TAG, "启动日志监控线程: " + operationName);
            
            try {
                while (true) {
                    SessionState state = session.getState();
                    if (state != SessionState.RUNNING) {
                        Log.d(TAG, "日志监控线程结束: " + operationName + "，会话状态: " + state);
                        break;
                    }
                    
                    // 每10秒输出一条日志
                    Thread.sleep(10000);
                    
                    // 再次检查状态
                    state = session.getState();
                    // The state is checked again after the sleep, so a session that ended during
                    // the ten seconds does not produce one more progress line.
                    if (state != SessionState.RUNNING) {
                        Log.d(TAG, "日志监控线程结束: " + operationName + "，会话状态: " + state);
                        break;
                    }
                    
                    Log.d(TAG, operationName + "正在执行中...");
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "日志监控线程被中断: " + operationName);
            } catch (Exception e) {
                Log.e(TAG, "日志监控线程异常: " + operationName, e);
            }
        }).start();
        
        // 启动超时检测线程
        long timeoutMs = 15 * 60 * 1000; // 15分钟超时
        // timeoutMs is 15 * 60 * 1000 = 900,000 ms, and one such thread is started for each
        // command.
        new Thread(() -> {
            Log.d(TAG, "启动超时检查线程: " + operationName + "，超时时间: " + timeoutMs + "ms");
            
            try {
                // The wait ends early once the session has finished.
                long deadline = System.currentTimeMillis() + timeoutMs;
                // Polls once a second until the deadline passes or the session leaves CREATED and
                // RUNNING. A command that ends after two minutes therefore frees this thread
                // within about a second.
                while (System.currentTimeMillis() < deadline && (session.getState() == SessionState.CREATED
                        || session.getState() == SessionState.RUNNING)) {
                    Thread.sleep(1000);
                }
                
                // 检查当前会话状态
                SessionState state = session.getState();
                // Only a session still RUNNING at the deadline counts as timed out; one that
                // completed, failed or was cancelled meanwhile just ends the thread.
                if (state == SessionState.RUNNING) {
                    Log.w(TAG, operationName + "超时，检查是否需要取消");
                    
                    // 使用线程安全的方式检查和取消
                    boolean shouldCancel = false;
                    synchronized (FFmpegVideoProcessorModule.this) {
                        // 只有当前session仍然是这个session时才取消
                        if (currentSession == session) {
                            // A session that was replaced by a newer command or cleared by cancel
                            // is not cancelled again here, because it was already asked to stop at
                            // that point.
                            shouldCancel = true;
                        }
                    }
                    
                    if (shouldCancel) {
                        Log.w(TAG, operationName + "超时，强制取消执行");
                        // The timeout result goes to the caller right after cancellation is
                        // requested, reporting ERROR_TIMEOUT with the limit under timeoutMs.
                        session.cancel();
                        
                        JSONObject result = createErrorResult(ERROR_TIMEOUT, 
                                operationName + "执行超时");
                        result.put("timeoutMs", timeoutMs);
                        callback.invoke(result);
                        
                        // 清理当前会话引用
                        synchronized (FFmpegVideoProcessorModule.this) {
                            if (currentSession == session) {
                                currentSession = null;
                                Log.i(TAG, "超时取消后清除会话引用");
                            }
                        }
                    } else {
                        Log.d(TAG, operationName + "的超时检查线程发现session已切换，跳过取消操作");
                        // 输出当前正在执行的session信息
                        Log.d(TAG, "当前活跃session: " + (currentSession != null ? currentSession.getCommand() : "null"));
                        Log.d(TAG, "超时检查session: " + session.getCommand());
                    }
                } else {
                    Log.d(TAG, operationName + "的超时检查线程结束，会话已完成，状态: " + state);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, operationName + "的超时检查线程被中断");
            }
        }).start();
    }
    
    /**
     * 执行快速裁剪（流复制模式）
     */
    private void performFastCut(String inputPath, String outputPath, double startTime, double duration, 
                                String operationName, UniJSCallback callback) {
        // processNextSegment passes keyframe-aligned start and duration values here, so this copy
        // begins and ends near keyframes rather than depending on where FFmpeg snaps the start.
        try {
            // 使用 -ss 放在 -i 前面，从起点之前的关键帧开始复制整组帧，使用流复制模式
            // -c copy 表示复制流，不重新编码，速度快且质量无损
            List<String> command = new ArrayList<>();
            // Doubles are formatted by String.valueOf, so 12 seconds becomes the argument 12.0,
            // which FFmpeg reads as seconds.
            command.addAll(Arrays.asList("-y", "-ss", String.valueOf(startTime)));
            command.addAll(Arrays.asList("-i", inputPath));
            // -t after -i limits the output duration counted from the seek point; it is a length,
            // not an end time.
            command.addAll(Arrays.asList("-t", String.valueOf(duration)));
            command.addAll(Arrays.asList("-c", "copy"));  // 流复制模式，不重新编码
            command.add(outputPath);
            
            String[] ffmpegArguments = command.toArray(new String[0]);
            Log.i(TAG, "构建的FFmpeg命令: " + FFmpegKitConfig.argumentsToString(ffmpegArguments));
            Log.i(TAG, "使用流复制模式，避免重新编码");
            
            executeFFmpegCommand(ffmpegArguments, operationName, callback);
            
        } catch (Exception e) {
            // Only building the argument list can throw here. FFmpeg failures arrive
            // asynchronously through the executeFFmpegCommand callback instead.
            Log.e(TAG, operationName + "失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, operationName + "失败: " + e.getMessage()));
        }
    }
    
    /**
     * 执行精确裁剪（软件编码模式）
     */
    private void performPreciseCut(String inputPath, String outputPath, double startTime, double duration, 
                                   Integer targetBitrate, String operationName, UniJSCallback callback) {
        try {
            // 使用软件 x264 编码，ultrafast 预设，CPU 跨平台兼容性好，无硬件依赖
            List<String> command = new ArrayList<>();
            // -accurate_seek is an input option, so it sits before -i. The -ss after -i is an
            // output seek, so FFmpeg decodes and discards frames until startTime. In the two-stage
            // chain the input is the short keyframe-aligned copy, which keeps that decoding brief.
            command.addAll(Arrays.asList("-y", "-accurate_seek", "-i", inputPath));
            command.addAll(Arrays.asList("-ss", String.valueOf(startTime)));
            command.addAll(Arrays.asList("-t", String.valueOf(duration)));
            command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast"));  // 软件编码，ultrafast 预设，跨平台兼容性好
            
            // With targetBitrate 2000, the command gets -b:v 2000k -maxrate 2000k -bufsize 4000k,
            // capping the rate at the target with a buffer of twice that. Without a target, -crf
            // 23 lets quality decide the size.
            if (targetBitrate != null && targetBitrate > 0) {
                // 使用目标码率
                command.addAll(Arrays.asList("-b:v", targetBitrate + "k"));
                command.addAll(Arrays.asList("-maxrate", targetBitrate + "k"));
                command.addAll(Arrays.asList("-bufsize", (targetBitrate * 2) + "k"));
            } else {
                // 使用 CRF 模式
                command.addAll(Arrays.asList("-crf", "23"));
            }
            
            // Audio is always re-encoded to AAC at 128k, even when the source audio is already
            // AAC.
            command.addAll(Arrays.asList("-c:a", "aac", "-b:a", "128k"));
            command.addAll(Arrays.asList("-vsync", "cfr"));  // 保持恒定帧率，提高时间戳精度
            command.add(outputPath);
            
            String[] ffmpegArguments = command.toArray(new String[0]);
            Log.i(TAG, "构建的FFmpeg命令: " + FFmpegKitConfig.argumentsToString(ffmpegArguments));
            
            if (targetBitrate != null && targetBitrate > 0) {
                Log.i(TAG, "使用重新编码模式，目标码率: " + targetBitrate + "k");
            } else {
                Log.i(TAG, "使用重新编码模式，目标码率: CRF 23");
            }
            
            executeFFmpegCommand(ffmpegArguments, operationName, callback);
            
        } catch (Exception e) {
            Log.e(TAG, operationName + "失败", e);
            callback.invoke(createErrorResult(ERROR_OPERATION_FAILED, operationName + "失败: " + e.getMessage()));
        }
    }
    
    /**
     * 创建文件拼接列表文件
     */
    private String createConcatFileList(List<String> inputPaths) {
        try {
            // The list goes to the default temporary directory with a generated unique name, so
            // concurrent concatenations do not overwrite each other's lists.
            File tempFile = File.createTempFile("ffmpeg-concat-", ".txt");
            StringBuilder content = new StringBuilder();
            for (String path : inputPaths) {
                // Each path is wrapped in single quotes, and any quote inside it is written as
                // '\'' so the concat demuxer reads it back intact; for example, a'b.mp4 becomes
                // file 'a'\''b.mp4'.
                content.append("file '").append(path.replace("'", "'\\''")).append("'\n");
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android, so non-ASCII
            // paths are written as UTF-8.
            Files.write(tempFile.toPath(), content.toString().getBytes());
            return tempFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "创建文件列表失败", e);
            // Returning null instead of throwing lets concatVideos send its own list-creation
            // error.
            return null;
        }
    }
    
    /**
     * 创建成功结果对象
     */
    private JSONObject createSuccessResult(String message) {
        JSONObject result = new JSONObject();
        // Code 0 is the success marker that processNextSegment tests with getIntValue("code") ==
        // 0.
        result.put("code", 0);
        result.put("message", message);
        return result;
    }
    
    /**
     * 创建错误结果对象
     */
    private JSONObject createErrorResult(int code, String message) {
        // Same shape as a success result, so callers tell the outcomes apart only by the code
        // value.
        JSONObject result = new JSONObject();
        result.put("code", code);
        result.put("message", message);
        return result;
    }
    
    /**
     * 解析时间字符串（支持 "HH:MM:SS"、"MM:SS" 或秒数字符串）
     * 返回秒数（浮点数）
     */
    private double parseTimeString(String timeStr) {
        // Null or empty input counts as zero seconds rather than as an error.
        if (timeStr == null || timeStr.isEmpty()) {
            return 0.0;
        }

        // 尝试解析为数字（秒）
        try {
            // Plain numbers, including fractions such as 12.5, are taken directly as seconds.
            return Double.parseDouble(timeStr);
        } catch (NumberFormatException e) {
            // 继续尝试解析 HH:MM:SS 格式
        }

        // 解析时分秒格式
        String[] parts = timeStr.split(":");
        double seconds = 0.0;

        // Colon forms add up from the left: 01:02:03.5 gives 3600 + 120 + 3.5 = 3723.5, and 1:30
        // gives 90. Any other number of parts returns 0.0, and a non-numeric part throws
        // NumberFormatException to the caller.
        if (parts.length == 3) {
            // HH:MM:SS
            seconds += Double.parseDouble(parts[0]) * 3600.0;
            seconds += Double.parseDouble(parts[1]) * 60.0;
            seconds += Double.parseDouble(parts[2]);
        } else if (parts.length == 2) {
            // MM:SS
            seconds += Double.parseDouble(parts[0]) * 60.0;
            seconds += Double.parseDouble(parts[1]);
        } else if (parts.length == 1) {
            // SS
            seconds += Double.parseDouble(parts[0]);
        }

        return seconds;
    }

    /**
     * 解析 FFprobe 输出的关键帧信息
     * FFprobe 输出格式: pts_time,flags (K 表示关键帧)
     */
    private List<Double> parseKeyframes(String output) {
        // 使用 TreeSet 去重并自动排序
        Set<Double> uniqueKeyframes = new TreeSet<>();

        // Null or empty output yields an empty list, and processNextSegment then falls back to a
        // start of 0 and the target end.
        if (output == null || output.isEmpty()) {
            return new ArrayList<>(uniqueKeyframes);
        }

        // Each line describes one packet of the first video stream. Lines are trimmed so a
        // trailing carriage return does not stick to the flags.
        String[] lines = output.split("\\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }

            // 解析 pts_time,flags 格式
            // 例如: 10.500000,K
            // 或: 15.500000,K
            String[] parts = line.split(",");
            // Lines with fewer than two comma-separated fields are skipped. For example,
            // 10.500000,K_ keeps 10.5, while 10.540000,__ is ignored because its flags lack K.
            if (parts.length >= 2) {
                String timeStr = parts[0];
                String flagsStr = parts[1];

                // 关键帧的 flags 会包含 "K"
                if (flagsStr.contains("K")) {
                    try {
                        // A time that is not a number, such as N/A, is logged and skipped rather
                        // than failing the whole parse.
                        double time = Double.parseDouble(timeStr);
                        uniqueKeyframes.add(time); // TreeSet 自动去重并排序
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "无效的关键帧时间: " + timeStr);
                    }
                }
            }
        }

        // 转换为列表返回（TreeSet 已经排序）
        return new ArrayList<>(uniqueKeyframes);
    }

    /**
     * 格式化时长为可读字符串
     * 格式: HH:MM:SS 或 MM:SS
     * 例如: 65.5 秒 -> "01:05"
     */
    private String formatDuration(double seconds) {
        // The int casts truncate fractions: 3725.9 seconds gives 1 hour, 2 minutes and 5 seconds,
        // printed as 01:02:05.
        int hours = (int)(seconds / 3600);
        int minutes = (int)((seconds % 3600) / 60);
        int secs = (int)(seconds % 60);

        // Durations under an hour drop the hour field, so 65.5 seconds prints 01:05 and a zero
        // duration prints 00:00.
        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, secs);
        } else {
            // 不足1小时时只显示分钟和秒
            return String.format("%02d:%02d", minutes, secs);
        }
    }

    /**
     * 执行下一个分段的两阶段裁剪
     * 递归方式处理，每个分段完成后再处理下一个
     */
    private void processNextSegment(String inputPath, JSONArray segments, String outputDir,
                                    String outputPrefix, List<String> outputFiles,
                                    List<JSONObject> segmentResults, int[] currentIndex, long[] totalTime,
                                    long[] segmentStartTime, List<Double> keyframes, UniJSCallback callback) {
        // 检查是否处理完所有分段
        if (currentIndex[0] >= segments.size()) {
            // 所有分段处理完成，返回结果
            JSONObject result = createSuccessResult("多段两阶段裁剪成功");
            // Reached once currentIndex has passed the last segment. Any failure ends the chain
            // before this point, so outputFiles holds one path per segment, in order.
            result.put("outputFiles", outputFiles);
            result.put("outputDir", outputDir);
            result.put("segmentCount", outputFiles.size());
            result.put("totalTime", totalTime[0]);
            // averageTime is the integer division of the summed milliseconds; for example, 9000 ms
            // over 4 segments gives 2250. The entry point rejects an empty array, so the divisor
            // is never zero.
            result.put("averageTime", totalTime[0] / segments.size());
            callback.invoke(result);
            return;
        }

        // 获取当前分段
        JSONObject segment = segments.getJSONObject(currentIndex[0]);
        // A segment missing startTime or duration gets 0.0 from parseTimeString.
        String segmentStartTimeStr = segment.getString("startTime");
        String segmentDurationStr = segment.getString("duration");
        // Each segment may carry its own targetBitrate, which only the second, re-encoding stage
        // uses.
        Integer segmentTargetBitrate = segment.getInteger("targetBitrate");

        // 解析分段参数
        final double targetStartTime = parseTimeString(segmentStartTimeStr);
        final double targetDuration = parseTimeString(segmentDurationStr);
        // The end time is derived here; for example, start 3 and duration 2.5 give 5.5, and this
        // value drives the keyframe search for stage one.
        final double targetEndTime = targetStartTime + targetDuration;

        Log.i(TAG, "处理第" + (currentIndex[0] + 1) + "段，目标时间段: " +
              targetStartTime + "s - " + targetEndTime + "s (时长: " + targetDuration + "s)");

        // 构建当前分段的输出路径
        String segmentOutputPath = outputDir + File.separator +
            outputPrefix + "_" + currentIndex[0] + ".mp4";

        // 记录当前分段开始时间
        final int segmentIndex = currentIndex[0];
        // Timing starts before stage one, so each segment's time covers both the copy and the
        // re-encode.
        segmentStartTime[0] = System.currentTimeMillis();

        // 1. 找到距离目标开始时间最近的关键帧（在目标时间之前）
        double keyframeStart = 0.0;
        // Scanning the sorted list from the end finds the last keyframe not after the start; with
        // keyframes 0, 2, 4, 6, 8 and start 3, that is 2. If every keyframe lies after the start,
        // keyframeStart stays 0.0.
        if (!keyframes.isEmpty()) {
            // 从后往前找第一个 <= targetStartTime 的关键帧
            for (int i = keyframes.size() - 1; i >= 0; i--) {
                double kf = keyframes.get(i);
                if (kf <= targetStartTime) {
                    keyframeStart = kf;
                    break;
                }
            }
        }

        // 2. 找到第一个 >= targetEndTime 的关键帧（作为第一阶段裁剪结束时间）
        double keyframeEnd = targetEndTime;
        // Scanning from the front finds the first keyframe at or after the end; with end 5.5, that
        // is 6. If no keyframe reaches the end, keyframeEnd stays at the target end itself.
        if (!keyframes.isEmpty()) {
            // 找到第一个 >= targetEndTime 的关键帧
            for (double kf : keyframes) {
                if (kf >= targetEndTime) {
                    keyframeEnd = kf;
                    break;
                }
            }
        }

        // 3. 计算第一阶段裁剪的时长：关键帧到关键帧
        double stage1Duration = keyframeEnd - keyframeStart;

        // 4. 计算第二阶段在临时文件中的相对起始时间
        // 临时文件从 keyframeStart 开始，所以目标时间在临时文件中的位置是 (targetStartTime - keyframeStart)
        double stage2RelativeStartTime = targetStartTime - keyframeStart;

        // With the numbers above, stage one copies 4 seconds starting at 2, and stage two seeks 1
        // second into that copy and keeps 2.5 seconds, which lands on the original 3 to 5.5. With
        // no keyframes at all, stage one copies from 0 to the target end, and stage two seeks the
        // full target start.
        Log.i(TAG, "关键帧范围: " + keyframeStart + "s - " + keyframeEnd + "s (时长: " + stage1Duration + "s)");

        // 第一阶段：快速裁剪到关键帧（-c copy）
        String tempFastCutPath = segmentOutputPath + ".temp.fastcut.mp4";

        // The temporary copy sits next to the final output with an extra suffix, so it lives in
        // the output directory until stage two's callback removes it.
        Log.i(TAG, "执行第一阶段：快速裁剪到关键帧范围");

        // Each stage gets its own UniJSCallback instead of the caller's, so intermediate results
        // never reach JavaScript; only the final summary or the first error does.
        performFastCut(
            inputPath,
            tempFastCutPath,
            keyframeStart,      // 从关键帧开始
            stage1Duration,     // 裁剪到关键帧截止
            "第一阶段快速裁剪",
            new UniJSCallback() {
                @Override
                public void invoke(Object data) {
                    // Every result delivered to this callback is a JSONObject built by
                    // createSuccessResult or createErrorResult, so the cast holds.
                    JSONObject stage1Result = (JSONObject) data;

                    // Any non-zero code, including cancellation or timeout, stops the chain and
                    // reports ERROR_FAST_CUT_FAILED with the stage message; later segments are not
                    // attempted.
                    if (stage1Result.getIntValue("code") == 0) {
                        Log.i(TAG, "第一阶段快速裁剪完成");

                        // 第二阶段：精确裁剪到目标时间（使用 targetDuration 作为时长）
                        Log.i(TAG, "执行第二阶段：精确裁剪到目标时间，相对开始时间: " + stage2RelativeStartTime + "s");

                        // Stage two reads the temporary copy, not the original, which is why its
                        // start is relative to keyframeStart.
                        performPreciseCut(
                            tempFastCutPath,
                            segmentOutputPath,
                            stage2RelativeStartTime,  // 在临时文件中的相对开始时间
                            targetDuration,           // 按 targetDuration 裁剪
                            segmentTargetBitrate,
                            "第二阶段精确裁剪",
                            new UniJSCallback() {
                                @Override
                                public void invoke(Object data) {
                                    JSONObject stage2Result = (JSONObject) data;
                                    int finalCode = stage2Result.getIntValue("code");

                                    // 清理临时文件
                                    File tempFile = new File(tempFastCutPath);
                                    // The temporary file is deleted after stage two, whether that
                                    // stage succeeded or failed.
                                    if (tempFile.exists()) {
                                        tempFile.delete();
                                        Log.i(TAG, "清理临时文件: " + tempFastCutPath);
                                    }

                                    if (finalCode == 0) {
                                        // 当前分段完成
                                        long segmentEndTime = System.currentTimeMillis();
                                        // segmentStartTime is one shared slot that the next
                                        // segment overwrites. That works because this read happens
                                        // before processNextSegment is called below.
                                        long segmentTime = segmentEndTime - segmentStartTime[0];
                                        totalTime[0] += segmentTime;

                                        // The path is recorded only after stage two succeeds, so
                                        // outputFiles never lists a partial segment.
                                        outputFiles.add(segmentOutputPath);
                                        JSONObject segmentInfo = new JSONObject();
                                        segmentInfo.put("path", segmentOutputPath);
                                        segmentInfo.put("time", segmentTime);
                                        segmentResults.add(segmentInfo);

                                        Log.i(TAG, "第" + (segmentIndex + 1) + "段两阶段裁剪完成，耗时: " + segmentTime + "ms");

                                        // 处理下一个分段
                                        currentIndex[0]++;
                                        // The next segment starts from inside this completion
                                        // callback. Because each FFmpeg run is asynchronous, the
                                        // call stack unwinds between segments instead of growing
                                        // with their count.
                                        processNextSegment(inputPath, segments, outputDir, outputPrefix,
                                            outputFiles, segmentResults, currentIndex, totalTime, segmentStartTime, keyframes, callback);
                                    } else {
                                        // 第二阶段失败
                                        Log.e(TAG, "第二阶段精确裁剪失败");
                                        // A stage-two failure ends the batch. Segment files
                                        // already finished stay on disk but are not listed in this
                                        // error result.
                                        callback.invoke(createErrorResult(ERROR_PRECISE_CUT_FAILED,
                                            "第" + (segmentIndex + 1) + "段第二阶段精确裁剪失败: " + stage2Result.getString("message")));
                                    }
                                }

                                @Override
                                public void invokeAndKeepAlive(Object data) {
                                    // Forwarded to invoke, so the stage-two result is handled the
                                    // same way whichever delivery method is called.
                                    invoke(data);
                                }
                            }
                        );
                    } else {
                        // 第一阶段失败
                        Log.e(TAG, "第一阶段快速裁剪失败");
                        // The caller receives the segment number counted from 1, together with
                        // stage one's own message.
                        callback.invoke(createErrorResult(ERROR_FAST_CUT_FAILED,
                            "第" + (segmentIndex + 1) + "段第一阶段快速裁剪失败: " + stage1Result.getString("message")));
                    }
                }

                @Override
                public void invokeAndKeepAlive(Object data) {
                    // Forwarded to invoke, so the stage-one result is handled the same way
                    // whichever delivery method is called.
                    invoke(data);
                }
            }
        );
    }
}
