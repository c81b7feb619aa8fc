/*
 * Static logging front end over android.util.Log that prefixes every tag with "F_" and filters
 * output by a process-wide on/off switch and a minimum level. The plain methods v, d, i, w and e
 * write directly once their level passes. The helper methods build symbol-prefixed messages for
 * starts, completions, failures, timings, sizes, progress and config values, then route them
 * through d, w or e, which check the level again.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import android.util.Log;

/**
 * 上传日志工具类 统一管理日志输出，提供分级日志和格式化输出 支持日志级别控制和格式统一管理
 */
public class UploadLogger {

  // 日志级别定义
  public static final int LEVEL_VERBOSE = 0;
  /**
   * Higher numbers are more severe. A message is written when currentLogLevel <= its level, so the
   * default DEBUG suppresses only v output.
   */
  public static final int LEVEL_DEBUG = 1;
  public static final int LEVEL_INFO = 2;
  public static final int LEVEL_WARN = 3;
  public static final int LEVEL_ERROR = 4;

  private static final String TAG_PREFIX = "F"; // 最简前缀
  private static final String SEPARATOR = "===================="; // 分隔符

  // 当前日志级别（可根据需要调整）
  private static int currentLogLevel = LEVEL_DEBUG;

  // 是否启用日志
  private static boolean isLogEnabled = true;

  /** 设置日志级别 */
  public static void setLogLevel(int level) {
    // No range check is made: for example, 5 suppresses every method, errors included, and a
    // negative value lets everything through.
    currentLogLevel = level;
  }

  /** 设置是否启用日志 */
  public static void setLogEnabled(boolean enabled) {
    isLogEnabled = enabled;
  }

  /** 获取当前日志级别 */
  public static int getCurrentLogLevel() {
    return currentLogLevel;
  }

  /** 获取日志是否启用 */
  public static boolean isLogEnabled() {
    return isLogEnabled;
  }

  /** 详细日志 - 用于详细的调试信息 */
  public static void v(String tag, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_VERBOSE) {
      Log.v(TAG_PREFIX + "_" + tag, message);
    }
  }

  /** 调试日志 - 用于调试信息 */
  public static void d(String tag, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      Log.d(TAG_PREFIX + "_" + tag, message);
    }
  }

  /** 信息日志 - 用于一般信息 */
  public static void i(String tag, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_INFO) {
      Log.i(TAG_PREFIX + "_" + tag, message);
    }
  }

  /** 警告日志 - 用于警告信息 */
  public static void w(String tag, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_WARN) {
      Log.w(TAG_PREFIX + "_" + tag, message);
    }
  }

  /** 错误日志 - 用于错误信息 */
  public static void e(String tag, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_ERROR) {
      Log.e(TAG_PREFIX + "_" + tag, message);
    }
  }

  /** 错误日志 - 用于异常信息 */
  public static void e(String tag, String message, Throwable throwable) {
    if (isLogEnabled && currentLogLevel <= LEVEL_ERROR) {
      Log.e(TAG_PREFIX + "_" + tag, message, throwable);
    }
  }

  /** 输出分隔符 */
  public static void separator(String tag, String title) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      // Goes through d, which repeats the same enabled and level check.
      d(tag, SEPARATOR + " " + title + " " + SEPARATOR);
    }
  }

  /** 输出开始操作日志 */
  public static void start(String tag, String operation) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      d(tag, "\ud83d\ude80 开始: " + operation);
    }
  }

  /** 输出完成操作日志 */
  public static void complete(String tag, String operation) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      d(tag, "\u2705 完成: " + operation);
    }
  }

  /** 输出失败操作日志 */
  public static void fail(String tag, String operation, String error) {
    if (isLogEnabled && currentLogLevel <= LEVEL_ERROR) {
      // Gated at ERROR rather than DEBUG, so failures are still written after the level is raised
      // to WARN or ERROR.
      e(tag, "\u274c 失败: " + operation + " - " + error);
    }
  }

  /** 输出警告信息 */
  public static void warn(String tag, String operation, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_WARN) {
      w(tag, "\u26a0\ufe0f 警告: " + operation + " - " + message);
    }
  }

  /** 简化的警告方法 */
  public static void warn(String tag, String message) {
    if (isLogEnabled && currentLogLevel <= LEVEL_WARN) {
      w(tag, "\u26a0\ufe0f 警告: " + " - " + message);
    }
  }

  /** 输出性能日志 */
  public static void performance(String tag, String operation, long startTime) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      // startTime must come from System.currentTimeMillis(); a value captured 1500 ms earlier logs
      // "耗时 1500ms".
      long elapsed = System.currentTimeMillis() - startTime;
      d(tag, "\u23f1\ufe0f 性能: " + operation + " 耗时 " + elapsed + "ms");
    }
  }

  /** 输出文件信息 */
  public static void fileSize(String tag, String fileName, long size) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      // Bytes are converted to MB with two decimals: 5,242,880 becomes "5.00MB". String.format
      // uses the default locale, so the decimal separator can vary.
      d(tag, "\ud83d\udcc1 文件: " + fileName + " 大小: " + String.format("%.2f", size / 1024.0 / 1024.0) + "MB");
    }
  }

  /** 输出进度信息 */
  public static void progress(String tag, String file, int progress, long uploaded, long total) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      d(tag,
          "\ud83d\udcca 进度: " + file + " " + progress + "% ("
              + String.format("%.2f", uploaded / 1024.0 / 1024.0)
              + "/" + String.format("%.2f", total / 1024.0 / 1024.0) + "MB)");
    }
  }

  /** 输出配置信息 */
  public static void config(String tag, String key, String value) {
    if (isLogEnabled && currentLogLevel <= LEVEL_DEBUG) {
      // 对敏感信息进行脱敏处理
      String maskedValue = maskSensitiveInfo(key, value);
      d(tag, "\u2699\ufe0f 配置: " + key + " = " + maskedValue);
    }
  }

  /** 脱敏敏感信息 */
  private static String maskSensitiveInfo(String key, String value) {
    if (value == null) {
      return "null";
    }

    // 对敏感信息进行脱敏
    if (key.toLowerCase().contains("key") ||
        key.toLowerCase().contains("secret") ||
        key.toLowerCase().contains("token")) {
      if (value.length() > 8) {
        return value.substring(0, 8) + "...";
      } else {
        return "***";
      }
    }

    return value;
  }
}
