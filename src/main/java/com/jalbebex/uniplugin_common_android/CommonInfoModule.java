/*
 * Answers uni-app JavaScript calls with facts about the host Android app: its package and version
 * data, its storage and code directories, and the channel it was built for. Each exposed method
 * resolves a Context from mUniSDKInstance, queries PackageManager for the app's own package, fills
 * a HashMap whose "success" key is true, and passes it to the callback. Channel lookup is shared
 * through the private getChannel(Context, ApplicationInfo), which expects an ApplicationInfo
 * fetched with GET_META_DATA. A missing context or any thrown exception becomes a map with success
 * false and a message via sendErrorResult, so callers branch on "success".
 */
package com.jalbebex.uniplugin_common_android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.meituan.android.walle.ChannelInfo;
import com.meituan.android.walle.WalleChannelReader;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 通用信息模块插件
 * 提供获取应用信息、包信息和渠道信息的功能
 */
public class CommonInfoModule extends UniModule {

    /**
     * Reported when neither Walle nor the UMENG_CHANNEL meta-data yields a value; it is also the
     * starting value of the local in getChannel, so an early failure still returns it.
     */
    private static final String DEFAULT_CHANNEL = "Umeng-Channel";

    /**
     * 获取应用基本信息
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getAppInfo(UniJSCallback callback) {
        // Evaluates to null when either the SDK instance or its context is missing, so the single
        // null test below covers both cases; the same pattern opens every exposed method.
        Context context = mUniSDKInstance != null && mUniSDKInstance.getContext() != null 
                ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            sendErrorResult(callback, "Context is null");
            return;
        }

        Map<String, Object> result = new HashMap<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            
            // Flag 0 is enough for the version fields; the ApplicationInfo call below passes
            // GET_META_DATA because getChannel's manifest fallback reads appInfo.metaData, which
            // is only filled when that flag is given.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            result.put("success", true);
            result.put("packageName", packageName);
            result.put("versionCode", packageInfo.versionCode);
            result.put("versionName", packageInfo.versionName);
            // getApplicationLabel returns a CharSequence, so toString flattens any styled label to
            // plain text for the JS side.
            result.put("appName", packageManager.getApplicationLabel(appInfo).toString());
            result.put("channel", getChannel(context, appInfo));
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            // Any failure, such as NameNotFoundException from the package lookups, reaches the
            // caller as success false; the message is null when the exception carries none.
            sendErrorResult(callback, e.getMessage());
        }
    }

    /**
     * 获取应用数据信息
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getAppDataInfo(UniJSCallback callback) {
        Context context = mUniSDKInstance != null && mUniSDKInstance.getContext() != null 
                ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            sendErrorResult(callback, "Context is null");
            return;
        }

        Map<String, Object> result = new HashMap<>();
        try {
            // ApplicationInfo supplies the APK path and native library directory below;
            // GET_META_DATA is requested only so getChannel can fall back to manifest meta-data.
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            result.put("success", true);
            result.put("dataDir", context.getDataDir().getAbsolutePath());
            result.put("filesDir", context.getFilesDir().getAbsolutePath());
            result.put("cacheDir", context.getCacheDir().getAbsolutePath());
            // getExternalCacheDir and getExternalFilesDir can return null when shared storage is
            // unavailable; the key is then kept with a null value rather than omitted, and each
            // getter is called twice.
            result.put("externalCacheDir", context.getExternalCacheDir() != null ? 
                    context.getExternalCacheDir().getAbsolutePath() : null);
            result.put("externalFilesDir", context.getExternalFilesDir(null) != null ? 
                    context.getExternalFilesDir(null).getAbsolutePath() : null);
            result.put("codePath", appInfo.sourceDir);
            result.put("nativeLibraryDir", appInfo.nativeLibraryDir);
            result.put("channel", getChannel(context, appInfo));
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            sendErrorResult(callback, e.getMessage());
        }
    }

    /**
     * 获取当前渠道信息
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getChannel(UniJSCallback callback) {
        Context context = mUniSDKInstance != null && mUniSDKInstance.getContext() != null 
                ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            sendErrorResult(callback, "Context is null");
            return;
        }

        Map<String, Object> result = new HashMap<>();
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            // Resolves to the private overload by its (Context, ApplicationInfo) signature; that
            // overload catches its own exceptions, so a failure reaching the catch below comes
            // from the getApplicationInfo call.
            String channel = getChannel(context, appInfo);

            result.put("success", true);
            result.put("channel", channel);
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            sendErrorResult(callback, e.getMessage());
        }
    }

    /**
     * 获取应用包名信息
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getPackageInfo(UniJSCallback callback) {
        Context context = mUniSDKInstance != null && mUniSDKInstance.getContext() != null 
                ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            sendErrorResult(callback, "Context is null");
            return;
        }

        Map<String, Object> result = new HashMap<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // Flag 0 suffices here because this method reports no channel, so appInfo.metaData is
            // not needed.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);

            result.put("success", true);
            result.put("packageName", packageName);
            result.put("versionCode", packageInfo.versionCode);
            result.put("versionName", packageInfo.versionName);
            result.put("appName", packageManager.getApplicationLabel(appInfo).toString());
            // Install and update times are longs in milliseconds since the epoch.
            result.put("firstInstallTime", packageInfo.firstInstallTime);
            result.put("lastUpdateTime", packageInfo.lastUpdateTime);
            result.put("uid", appInfo.uid);
            result.put("processName", appInfo.processName);
            result.put("targetSdkVersion", appInfo.targetSdkVersion);
            // Raw ApplicationInfo bit mask left for the caller to decode; for example
            // FLAG_DEBUGGABLE (0x2) is set on a debuggable build.
            result.put("flags", appInfo.flags);
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            sendErrorResult(callback, e.getMessage());
        }
    }

    /**
     * 获取所有应用信息
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getAllInfo(UniJSCallback callback) {
        Context context = mUniSDKInstance != null && mUniSDKInstance.getContext() != null 
                ? mUniSDKInstance.getContext() : null;
        if (context == null) {
            sendErrorResult(callback, "Context is null");
            return;
        }

        Map<String, Object> result = new HashMap<>();
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            // Unlike getPackageInfo and getAppDataInfo, this result nests two maps under appInfo
            // and dataInfo instead of flat keys; packageMap omits flags but adds channel.
            result.put("success", true);
            
            // 包信息
            Map<String, Object> packageMap = new HashMap<>();
            packageMap.put("packageName", packageName);
            packageMap.put("versionCode", packageInfo.versionCode);
            packageMap.put("versionName", packageInfo.versionName);
            packageMap.put("appName", packageManager.getApplicationLabel(appInfo).toString());
            packageMap.put("firstInstallTime", packageInfo.firstInstallTime);
            packageMap.put("lastUpdateTime", packageInfo.lastUpdateTime);
            packageMap.put("uid", appInfo.uid);
            packageMap.put("processName", appInfo.processName);
            packageMap.put("targetSdkVersion", appInfo.targetSdkVersion);
            packageMap.put("channel", getChannel(context, appInfo));
            
            // 数据信息
            Map<String, Object> dataMap = new HashMap<>();
            // Same directory lookups as getAppDataInfo, repeated inline, so a change to the keys
            // in one must be mirrored here to keep both results consistent.
            dataMap.put("dataDir", context.getDataDir().getAbsolutePath());
            dataMap.put("filesDir", context.getFilesDir().getAbsolutePath());
            dataMap.put("cacheDir", context.getCacheDir().getAbsolutePath());
            dataMap.put("externalCacheDir", context.getExternalCacheDir() != null ? 
                    context.getExternalCacheDir().getAbsolutePath() : null);
            dataMap.put("externalFilesDir", context.getExternalFilesDir(null) != null ? 
                    context.getExternalFilesDir(null).getAbsolutePath() : null);
            dataMap.put("codePath", appInfo.sourceDir);
            dataMap.put("nativeLibraryDir", appInfo.nativeLibraryDir);
            
            result.put("appInfo", packageMap);
            result.put("dataInfo", dataMap);
            
            if (callback != null) {
                callback.invoke(result);
            }
        } catch (Exception e) {
            sendErrorResult(callback, e.getMessage());
        }
    }

    /**
     * 获取渠道信息
     * @param context 上下文
     * @param appInfo 应用信息
     * @return 渠道标识
     */
    private String getChannel(Context context, ApplicationInfo appInfo) {
        // Starting at the default gives every exit a value. Walle's reader runs first; if it
        // returns null the default is kept without consulting the manifest, and the UMENG_CHANNEL
        // meta-data is read only when the Walle call throws.
        String channel = DEFAULT_CHANNEL;
        
        try {
            // 首先尝试使用 Walle 读取渠道，未读到时使用默认渠道
            ChannelInfo channelInfo = WalleChannelReader.getChannelInfo(context.getApplicationContext());
            if (channelInfo != null) {
                channel = channelInfo.getChannel();
            }
        } catch (Exception e) {
            // 如果 Walle 读取失败，尝试从清单文件中读取 UMENG_CHANNEL 配置
            try {
                String umengChannel = null;
                // metaData is null when the manifest declares no meta-data or when appInfo was
                // fetched without GET_META_DATA.
                if (appInfo.metaData != null) {
                    umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
                }
                // An empty string counts as absent: UMENG_CHANNEL set to "" gives the default,
                // while a value such as "store_a" is returned as is.
                if (umengChannel != null && !umengChannel.isEmpty()) {
                    channel = umengChannel;
                } else {
                    channel = DEFAULT_CHANNEL;
                }
            } catch (Exception ex) {
                channel = DEFAULT_CHANNEL;
            }
        }
        
        return channel;
    }

    /**
     * 发送错误结果
     * @param callback 回调函数
     * @param message 错误消息
     */
    private void sendErrorResult(UniJSCallback callback, String message) {
        // A null callback drops the error silently; the map carries only the two keys success and
        // message.
        if (callback != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", message);
            callback.invoke(result);
        }
    }
}
