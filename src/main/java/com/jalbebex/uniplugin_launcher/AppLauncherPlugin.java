/*
 * Launches other Android apps and system screens from a given Context and reports each outcome
 * through a uni-app callback. Third-party apps are addressed by short keys resolved through the
 * static APP_PACKAGES table, checked for installation with the private isAppInstalled(String),
 * then started from the package's launch intent; system screens are chosen by a switch over fixed
 * keys. Results are built by sendSuccessResult, sendErrorResult or an inline map, and exceptions
 * are logged and turned into error results.
 */
package com.jalbebex.uniplugin_launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用启动器插件核心类
 * 提供启动第三方应用和系统应用的功能
 */
public class AppLauncherPlugin {

    private static final String TAG = "AppLauncherPlugin";
    
    // 应用包名映射
    private static final Map<String, String> APP_PACKAGES = new HashMap<String, String>() {{
        // Lookups lowercase the caller's key first, so keys here must stay lowercase or they can
        // never match; the map is filled in an anonymous HashMap subclass's initializer and is
        // handed out whole by getSupportedApps.
        put("xiaohongshu", "com.xingin.xhs");
        put("douyin", "com.ss.android.ugc.aweme");
        put("wechat", "com.tencent.mm");
        put("qq", "com.tencent.mobileqq");
        put("weibo", "com.sina.weibo");
        put("alipay", "com.eg.android.AlipayGphone");
        put("taobao", "com.taobao.taobao");
        put("jd", "com.jingdong.app.mall");
        put("meituan", "com.sankuai.meituan");
        put("amap", "com.autonavi.minimap");
        put("baidumap", "com.baidu.BaiduMap");
        put("tencentmap", "com.tencent.map");
    }};

    /**
     * Only typed as Context, so launches add FLAG_ACTIVITY_NEW_TASK, which Android requires when
     * an activity is started from outside an Activity.
     */
    private final Context mContext;

    public AppLauncherPlugin(Context context) {
        this.mContext = context;
        Log.d(TAG, "AppLauncherPlugin 初始化完成");
    }

    /**
     * 启动第三方应用
     * @param appKey 应用标识
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void launchApp(String appKey, UniJSCallback callback) {
        try {
            Log.d(TAG, "启动应用: " + appKey);
            
            // TextUtils.isEmpty rejects both null and "" before toLowerCase could throw on null.
            if (TextUtils.isEmpty(appKey)) {
                sendErrorResult(callback, "应用标识不能为空");
                return;
            }

            // 获取应用包名
            String packageName = APP_PACKAGES.get(appKey.toLowerCase());
            // Mixed-case input is lowercased before the lookup, so an upper-case form of a listed
            // key still matches; an unlisted key gives null and this error.
            if (TextUtils.isEmpty(packageName)) {
                sendErrorResult(callback, "不支持的应用: " + appKey);
                return;
            }

            // 检查应用是否已安装
            if (!isAppInstalled(packageName)) {
                sendErrorResult(callback, "应用未安装: " + appKey);
                return;
            }

            // 启动应用
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            // getLaunchIntentForPackage returns null when the installed package has no launcher
            // activity, which is reported separately from not installed.
            if (launchIntent != null) {
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(launchIntent);
                sendSuccessResult(callback, "应用启动成功: " + appKey);
            } else {
                sendErrorResult(callback, "无法启动应用: " + appKey);
            }

        } catch (Exception e) {
            // Exceptions from startActivity, such as ActivityNotFoundException, land here and are
            // reported as an error after being logged.
            Log.e(TAG, "启动应用异常", e);
            sendErrorResult(callback, "启动应用异常: " + e.getMessage());
        }
    }

    /**
     * 启动第三方应用并传递参数
     * @param appKey 应用标识
     * @param params 传递的参数（JSON字符串）
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void launchAppWithParams(String appKey, String params, UniJSCallback callback) {
        try {
            Log.d(TAG, "启动应用并传递参数: " + appKey + ", 参数: " + params);
            
            if (TextUtils.isEmpty(appKey)) {
                sendErrorResult(callback, "应用标识不能为空");
                return;
            }

            // 获取应用包名
            String packageName = APP_PACKAGES.get(appKey.toLowerCase());
            if (TextUtils.isEmpty(packageName)) {
                sendErrorResult(callback, "不支持的应用: " + appKey);
                return;
            }

            // 检查应用是否已安装
            if (!isAppInstalled(packageName)) {
                sendErrorResult(callback, "应用未安装: " + appKey);
                return;
            }

            // 创建带参数的Intent
            Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
            if (launchIntent == null) {
                sendErrorResult(callback, "无法启动应用: " + appKey);
                return;
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // 解析参数并添加到Intent
            if (!TextUtils.isEmpty(params)) {
                try {
                    // Each value is stored as a String extra via getString, so
                    // {"id":5,"debug":true} becomes extras id="5" and debug="true"; nested objects
                    // arrive as their JSON text.
                    JSONObject paramsJson = JSON.parseObject(params);
                    for (String key : paramsJson.keySet()) {
                        launchIntent.putExtra(key, paramsJson.getString(key));
                    }
                } catch (Exception e) {
                    // A parse failure is only logged: the app is still launched, carrying whatever
                    // extras were added before the failure.
                    Log.w(TAG, "解析参数失败: " + e.getMessage());
                }
            }

            // 启动应用
            mContext.startActivity(launchIntent);
            sendSuccessResult(callback, "应用启动成功: " + appKey);

        } catch (Exception e) {
            Log.e(TAG, "启动应用异常", e);
            sendErrorResult(callback, "启动应用异常: " + e.getMessage());
        }
    }

    /**
     * 启动系统应用
     * @param appKey 系统应用标识
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void launchSystemApp(String appKey, UniJSCallback callback) {
        try {
            Log.d(TAG, "启动系统应用: " + appKey);
            
            if (TextUtils.isEmpty(appKey)) {
                sendErrorResult(callback, "系统应用类型不能为空");
                return;
            }

            Intent intent;
            
            // Matching uses the lowercased key, so "Camera" and "camera" open the same screen; the
            // default branch returns early, so every path reaching startActivity has assigned
            // intent.
            switch (appKey.toLowerCase()) {
                case "camera":
                    // Camera and gallery intents are started with startActivity rather than for a
                    // result, so any captured or picked image is not delivered back to this
                    // plugin.
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    break;
                    
                case "settings":
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    break;
                    
                case "gallery":
                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    break;
                    
                case "contacts":
                    intent = new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
                    break;
                    
                case "phone":
                    // ACTION_DIAL with no number opens the dialer empty and needs no call
                    // permission.
                    intent = new Intent(Intent.ACTION_DIAL);
                    break;
                    
                case "browser":
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com"));
                    break;
                    
                case "wifi":
                    intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    break;
                    
                case "bluetooth":
                    intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                    break;
                    
                case "location":
                    intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    break;
                    
                case "apps":
                    intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    break;
                    
                default:
                    sendErrorResult(callback, "不支持的系统应用: " + appKey);
                    return;
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // If no activity handles the intent, startActivity throws and the catch below reports
            // an error instead of a success.
            mContext.startActivity(intent);
            sendSuccessResult(callback, "系统应用启动成功: " + appKey);

        } catch (Exception e) {
            Log.e(TAG, "启动系统应用异常", e);
            sendErrorResult(callback, "启动系统应用异常: " + e.getMessage());
        }
    }

    /**
     * 检查应用是否已安装
     * @param appKey 应用标识
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void isAppInstalled(String appKey, UniJSCallback callback) {
        try {
            Log.d(TAG, "检查应用是否已安装: " + appKey);
            
            if (TextUtils.isEmpty(appKey)) {
                sendErrorResult(callback, "应用标识不能为空");
                return;
            }

            // 获取应用包名
            String packageName = APP_PACKAGES.get(appKey.toLowerCase());
            if (TextUtils.isEmpty(packageName)) {
                sendErrorResult(callback, "不支持的应用: " + appKey);
                return;
            }

            // success stays true whether or not the app is installed; installed carries the
            // answer, and success is false only for an empty or unlisted key or an exception.
            boolean isInstalled = isAppInstalled(packageName);
            
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("installed", isInstalled);
            result.put("appKey", appKey);
            result.put("packageName", packageName);
            
            if (callback != null) {
                callback.invoke(result);
            }

        } catch (Exception e) {
            Log.e(TAG, "检查应用安装状态异常", e);
            sendErrorResult(callback, "检查应用安装状态异常: " + e.getMessage());
        }
    }

    /**
     * 获取支持的应用列表
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getSupportedApps(UniJSCallback callback) {
        try {
            Log.d(TAG, "获取支持的应用列表");
            
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            // The static map itself, not a copy, goes into the result, so the callback receives
            // every key-to-package pair.
            result.put("apps", APP_PACKAGES);
            
            if (callback != null) {
                callback.invoke(result);
            }

        } catch (Exception e) {
            Log.e(TAG, "获取支持的应用列表异常", e);
            sendErrorResult(callback, "获取支持的应用列表异常: " + e.getMessage());
        }
    }

    /**
     * 检查应用是否已安装
     * @param packageName 应用包名
     * @return 是否已安装
     */
    private boolean isAppInstalled(String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for an absent package, which maps to
            // false; any other exception propagates to the public caller's catch block.
            mContext.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 发送成功结果
     * @param callback 回调函数
     * @param message 成功消息
     */
    private void sendSuccessResult(UniJSCallback callback, String message) {
        // A null callback discards the result; the map has the same two keys, success and message,
        // as sendErrorResult's.
        if (callback != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", true);
            result.put("message", message);
            callback.invoke(result);
        }
    }

    /**
     * 发送错误结果
     * @param callback 回调函数
     * @param message 错误消息
     */
    private void sendErrorResult(UniJSCallback callback, String message) {
        // Public methods return right after calling this, so no success map follows an error.
        if (callback != null) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", message);
            callback.invoke(result);
        }
    }
}
