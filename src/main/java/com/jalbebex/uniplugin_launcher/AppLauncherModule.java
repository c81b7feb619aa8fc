/*
 * Exposes app-launching calls to uni-app JavaScript by forwarding each one to a single
 * AppLauncherPlugin built lazily from the SDK instance's context. Every exposed method calls
 * initLauncherPlugin first; when that leaves the plugin null, the method answers with success
 * false and the init-failed message instead of delegating. testPlugin uses the same check to
 * report whether the plugin could be created.
 */
package com.jalbebex.uniplugin_launcher;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * 应用启动器模块插件
 * 提供启动第三方应用和系统应用的功能
 */
public class AppLauncherModule extends UniModule {

    /**
     * Created on the first call that finds a context and reused after that, so it keeps the
     * context seen at that moment; stays null while mUniSDKInstance or its context is missing.
     */
    private AppLauncherPlugin launcherPlugin;

    /**
     * 初始化插件
     */
    private void initLauncherPlugin() {
        // The launcherPlugin null test makes repeated calls cheap, and a failed attempt caches
        // nothing, so the next call tries again.
        if (launcherPlugin == null && mUniSDKInstance != null && mUniSDKInstance.getContext() != null) {
            launcherPlugin = new AppLauncherPlugin(mUniSDKInstance.getContext());
        }
    }

    /**
     * 启动第三方应用
     * @param appKey 应用标识（如：xiaohongshu, douyin, wechat等）
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void launchApp(String appKey, UniJSCallback callback) {
        initLauncherPlugin();
        if (launcherPlugin != null) {
            // The plugin sends its own success or error result, so this method adds nothing on the
            // success path.
            launcherPlugin.launchApp(appKey, callback);
        } else {
            // With a null callback this failure map is built but never delivered.
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "插件初始化失败");
            if (callback != null) {
                callback.invoke(result);
            }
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
        initLauncherPlugin();
        if (launcherPlugin != null) {
            // params is passed through as the raw JSON string; parsing happens in the plugin.
            launcherPlugin.launchAppWithParams(appKey, params, callback);
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "插件初始化失败");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 启动系统应用
     * @param appKey 系统应用标识（如：camera, settings, gallery等）
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void launchSystemApp(String appKey, UniJSCallback callback) {
        initLauncherPlugin();
        if (launcherPlugin != null) {
            launcherPlugin.launchSystemApp(appKey, callback);
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "插件初始化失败");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 检查应用是否已安装
     * @param appKey 应用标识
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void isAppInstalled(String appKey, UniJSCallback callback) {
        initLauncherPlugin();
        if (launcherPlugin != null) {
            launcherPlugin.isAppInstalled(appKey, callback);
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "插件初始化失败");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 获取支持的应用列表
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void getSupportedApps(UniJSCallback callback) {
        initLauncherPlugin();
        if (launcherPlugin != null) {
            launcherPlugin.getSupportedApps(callback);
        } else {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("message", "插件初始化失败");
            if (callback != null) {
                callback.invoke(result);
            }
        }
    }

    /**
     * 测试插件连接
     * @param callback 回调函数
     */
    @UniJSMethod(uiThread = false)
    public void testPlugin(UniJSCallback callback) {
        initLauncherPlugin();
        Map<String, Object> response = new HashMap<>();
        if (launcherPlugin != null) {
            response.put("success", true);
            response.put("message", "插件初始化成功");
            // pluginStatus gives a fixed keyword, ready or failed, alongside the human-readable
            // message.
            response.put("pluginStatus", "ready");
        } else {
            response.put("success", false);
            response.put("message", "插件初始化失败");
            response.put("pluginStatus", "failed");
        }
        if (callback != null) {
            callback.invoke(response);
        }
    }
}
