package example;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.jalbebex.uniplugin_common_android.CommonInfoModule;
import com.jalbebex.uniplugin_launcher.AppLauncherModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The host's part, as a uni-app page uses the plug-ins: an Activity, a UniSDKInstance on it attached
 * to each module, the modules' JS methods called with a page's arguments, each result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /** A page callback that prints what it receives, one line each. */
    static UniJSCallback print(String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);

        AppLauncherModule launcher = new AppLauncherModule();
        launcher.attachInstance(instance);
        launcher.testPlugin(print("launcher.testPlugin"));
        launcher.getSupportedApps(print("launcher.getSupportedApps"));
        launcher.isAppInstalled("wechat", print("launcher.isAppInstalled"));
        launcher.launchApp("wechat", print("launcher.launchApp"));
        launcher.launchAppWithParams("xiaohongshu", "{\"noteId\":\"1\"}", print("launcher.launchAppWithParams"));
        launcher.launchSystemApp("settings", print("launcher.launchSystemApp"));

        CommonInfoModule info = new CommonInfoModule();
        info.attachInstance(instance);
        info.getAppInfo(print("info.getAppInfo"));
        info.getAppDataInfo(print("info.getAppDataInfo"));
        info.getChannel(print("info.getChannel"));
        info.getPackageInfo(print("info.getPackageInfo"));
        info.getAllInfo(print("info.getAllInfo"));
    }
}
