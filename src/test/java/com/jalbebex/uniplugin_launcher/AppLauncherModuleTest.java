/*
 * Robolectric tests for AppLauncherModule's JS methods. Each test may register fake packages in
 * the shadow package manager, calls one module method with a RecordingCallback, then checks the
 * result map recorded last and, where a launch is expected, the Intent the application was asked
 * to start. setUp builds a fresh activity before every test and attaches a UniSDKInstance on it,
 * which gives the module its context. The last test shows that a module with no instance attached
 * reports failure instead.
 */
package com.jalbebex.uniplugin_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import com.jalbebex.testing.RecordingCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class AppLauncherModuleTest {

    private Activity activity;
    private AppLauncherModule module;
    /**
     * JUnit 4 makes a new test-class instance per test method, so each test starts with an empty
     * recorder. Within a test every assertion reads last(), so it checks only the most recent
     * call's result.
     */
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its package manager and
        // application are ready before the module is attached.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new AppLauncherModule();
        module.attachInstance(new UniSDKInstance(activity));
    }

    /**
     * Registers the package and also a MainActivity that answers MAIN with category LAUNCHER.
     * Without the filter the package would count as installed but have no launcher activity that a
     * start could resolve to.
     */
    private void install(String packageName) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /**
     * Pops the next start recorded by the shadow application and gives null when none is queued,
     * which the refusal test relies on.
     */
    private Intent nextStarted() {
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void launchAppStartsTheInstalledAppsLaunchIntent() throws Exception {
        // The key "WeChat" is mixed case yet is expected to map to com.tencent.mm, so the module
        // is expected to match keys regardless of case.
        install("com.tencent.mm");
        module.launchApp("WeChat", callback);
        assertEquals(true, callback.last().get("success"));
        Intent started = nextStarted();
        assertEquals("com.tencent.mm", started.getComponent().getPackageName());
        // The module is expected to add FLAG_ACTIVITY_NEW_TASK to the launch intent.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void launchAppRefusesUnknownKeysAndMissingApps() {
        // Three refusals: an unknown key, a known key ("douyin") whose package is not installed,
        // and an empty key, each with its own message. The final null check shows that none of the
        // three started anything.
        module.launchApp("nosuchapp", callback);
        assertEquals(false, callback.last().get("success"));
        module.launchApp("douyin", callback);
        assertEquals("应用未安装: douyin", callback.last().get("message"));
        module.launchApp("", callback);
        assertEquals("应用标识不能为空", callback.last().get("message"));
        assertNull(nextStarted());
    }

    @Test
    public void launchAppWithParamsPassesEachParamAsAStringExtra() {
        // With checkActivities(true), the shadow application throws when a started intent resolves
        // to no activity, so this launch must reach the MainActivity registered by install().
        shadowOf(activity.getApplication()).checkActivities(true);
        install("com.xingin.xhs");
        // The params arrive as a JSON string. The number 3 is expected back as the String extra
        // "3", so every value is expected to be turned into a string extra.
        module.launchAppWithParams("xiaohongshu", "{\"noteId\":\"42\",\"count\":3}", callback);
        assertEquals(true, callback.last().get("success"));
        Intent started = nextStarted();
        assertEquals("com.xingin.xhs.MainActivity", started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("noteId"));
        assertEquals("3", started.getStringExtra("count"));
    }

    @Test
    public void launchSystemAppStartsTheSettingsIntentAndRefusesUnknownOnes() {
        module.launchSystemApp("Settings", callback);
        assertEquals(true, callback.last().get("success"));
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        module.launchSystemApp("toaster", callback);
        assertEquals("不支持的系统应用: toaster", callback.last().get("message"));
    }

    @Test
    public void isAppInstalledAnswersFromThePackageManager() {
        install("com.tencent.mobileqq");
        module.isAppInstalled("QQ", callback);
        assertEquals(true, callback.last().get("installed"));
        assertEquals("com.tencent.mobileqq", callback.last().get("packageName"));
        // "weibo" is not installed here, yet the call still reports success true with installed
        // false: the query itself succeeds even when the answer is no.
        module.isAppInstalled("weibo", callback);
        assertEquals(true, callback.last().get("success"));
        assertEquals(false, callback.last().get("installed"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getSupportedAppsListsEveryKeyWithItsPackage() {
        module.getSupportedApps(callback);
        Map<String, String> apps = (Map<String, String>) callback.last().get("apps");
        // The module's key-to-package table is expected to hold exactly 12 entries, amap among
        // them.
        assertEquals(12, apps.size());
        assertEquals("com.autonavi.minimap", apps.get("amap"));
    }

    @Test
    public void testPluginReportsReadyOnlyWithAContext() {
        module.testPlugin(callback);
        assertEquals("ready", callback.last().get("pluginStatus"));
        // This module never has attachInstance called. testPlugin is expected to report "failed",
        // and a launch is expected to be refused with the initialisation-failure message, not the
        // usual app-not-installed one.
        AppLauncherModule detached = new AppLauncherModule();
        detached.testPlugin(callback);
        assertEquals("failed", callback.last().get("pluginStatus"));
        detached.launchApp("wechat", callback);
        assertEquals("插件初始化失败", callback.last().get("message"));
    }
}
