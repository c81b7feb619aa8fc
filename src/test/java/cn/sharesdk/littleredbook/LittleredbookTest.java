/*
 * Robolectric tests for the Littleredbook share platform, run against a real Activity with the SDK
 * initialised. Each test fakes the client app as installed or not and sets developer info (a
 * BypassApproval flag and an AppKey). It then calls share, authorize or a social action, and reads
 * the next started Intent and the events the listener recorded. The numbers in the recorded
 * strings are the action codes the platform passes to its listener: 9 for share, 1 for authorize,
 * and 2, 6, 7 and 8 for the social calls.
 */
package cn.sharesdk.littleredbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.mob.MobSDK;
import com.xingin.xhssharesdk.core.XhsShareSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

@RunWith(RobolectricTestRunner.class)
public class LittleredbookTest {

    private Activity activity;
    private Littleredbook platform;
    /**
     * Listener events are kept in arrival order as "complete|error|cancel <action> [message]"
     * strings, which each test compares as a whole list.
     */
    private final List<String> heard = new ArrayList<>();
    /**
     * Holds the result map of the latest onComplete, so a test can check for its ShareParams
     * entry.
     */
    private HashMap<String, Object> lastResult;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MobSDK.init(activity.getApplicationContext());
        platform = new Littleredbook();
        platform.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform p, int action, HashMap<String, Object> result) {
                heard.add("complete " + action);
                lastResult = result;
            }

            @Override
            public void onError(Platform p, int action, Throwable throwable) {
                heard.add("error " + action + " " + throwable.getMessage());
            }

            @Override
            public void onCancel(Platform p, int action) {
                heard.add("cancel " + action);
            }
        });
    }

    private void installXiaohongshu() {
        PackageInfo info = new PackageInfo();
        // Registering just this package name with the shadow package manager is enough for the
        // tests' client-present cases.
        info.packageName = "com.xingin.xhs";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /**
     * The BypassApproval value picks the route in these tests: null or "true" leads to the plain
     * Intent route, and "false" to the SDK route, which also needs a non-empty AppKey.
     */
    private void devInfo(String bypassApproval, String appKey) {
        HashMap<String, Object> devInfo = new HashMap<>();
        devInfo.put("AppKey", appKey);
        devInfo.put("BypassApproval", bypassApproval);
        platform.setDevinfo(devInfo);
    }

    private Platform.ShareParams imageNote() {
        Platform.ShareParams params = new Platform.ShareParams();
        params.setShareType(Platform.SHARE_IMAGE);
        params.setTitle("周末去哪儿");
        params.setText("湖边的早晨");
        // One local path and one URL, so the tests see both the file-URI and the parsed-URI
        // conversions.
        params.setImageArray(new String[]{"/sdcard/a.jpg", "https://img.example.com/b.png"});
        params.setActivity(activity);
        return params;
    }

    private Intent started() {
        // Pops the next Intent the application started, or returns null when none was started.
        return shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    @Test
    public void imageNoteOnTheIntentPathReachesTheRouterActivity() {
        installXiaohongshu();
        devInfo(null, null);
        platform.share(imageNote());
        Intent intent = started();
        // The Intent route addresses the client's router activity by explicit class name.
        assertEquals("com.xingin.xhs.routers.RouterPageActivity", intent.getComponent().getClassName());
        assertEquals("周末去哪儿", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("湖边的早晨", intent.getStringExtra(Intent.EXTRA_TEXT));
        // The local path must arrive as a file URI and the URL parsed as is, in the order given.
        assertEquals(Arrays.asList(Uri.fromFile(new File("/sdcard/a.jpg")), Uri.parse("https://img.example.com/b.png")),
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("complete 9"), heard);
    }

    @Test
    public void videoNoteOnTheIntentPathSendsTheVideo() {
        installXiaohongshu();
        devInfo("true", null);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setShareType(Platform.SHARE_VIDEO);
        params.setFilePath("/sdcard/clip.mp4");
        platform.share(params);
        Intent intent = started();
        assertEquals("video/*", intent.getType());
        assertEquals(Uri.fromFile(new File("/sdcard/clip.mp4")), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("complete 9"), heard);
    }

    @Test
    public void imageNoteOnTheSdkPathCarriesTitleTextAndImages() throws Exception {
        installXiaohongshu();
        devInfo("false", "xhs-app-key");
        platform.share(imageNote());
        Intent intent = started();
        // The SDK route targets the client by package and adds the AppKey under the "appKey"
        // extra.
        assertEquals("com.xingin.xhs", intent.getPackage());
        assertEquals("周末去哪儿", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("湖边的早晨", intent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(2, intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        assertEquals("xhs-app-key", intent.getStringExtra("appKey"));
        assertEquals(List.of("complete 9"), heard);
        // The completion result carries the ShareParams that were shared.
        assertTrue(lastResult.get("ShareParams") instanceof Platform.ShareParams);
    }

    @Test
    public void videoNoteOnTheSdkPathSendsVideoAndCover() {
        installXiaohongshu();
        devInfo("false", "xhs-app-key");
        Platform.ShareParams params = new Platform.ShareParams();
        params.setShareType(Platform.SHARE_VIDEO);
        params.setActivity(activity);
        params.setText("一段视频");
        params.setFileVideo(new File("/sdcard/v.mp4"));
        params.setImagePath("/sdcard/cover.jpg");
        platform.share(params);
        Intent intent = started();
        assertEquals("video/*", intent.getType());
        assertEquals("一段视频", intent.getStringExtra(Intent.EXTRA_TEXT));
        // No title was set, so none is sent, and the cover image follows the video in the stream
        // list.
        assertNull(intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(Arrays.asList(Uri.fromFile(new File("/sdcard/v.mp4")), Uri.fromFile(new File("/sdcard/cover.jpg"))),
                intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertEquals(List.of("complete 9"), heard);
    }

    @Test
    public void eachCheckReportsAnErrorAndStops() {
        // With no client installed yet, this check fails before any other.
        platform.share(imageNote());
        assertEquals("error 9 no client error", heard.get(0));
        installXiaohongshu();

        // Each following share trips exactly one check, in this order: empty AppKey, missing
        // Activity, missing images, missing video, then type 1 on the SDK route. After that, on
        // the Intent route, the checks are missing video and type 1.
        devInfo("false", "");
        platform.share(imageNote());
        Platform.ShareParams noActivity = imageNote();
        noActivity.setActivity(null);
        devInfo("false", "key");
        platform.share(noActivity);
        Platform.ShareParams noImages = imageNote();
        noImages.setImageArray(null);
        platform.share(noImages);
        Platform.ShareParams noVideo = imageNote();
        noVideo.setShareType(Platform.SHARE_VIDEO);
        platform.share(noVideo);
        Platform.ShareParams text = imageNote();
        text.setShareType(1);
        platform.share(text);
        devInfo(null, null);
        platform.share(noVideo);
        platform.share(text);

        assertEquals(List.of("error 9 no client error", "error 9 appkey is null", "error 9 Activity is null",
                "error 9 image empty", "error 9 video empty", "error 9 please check ShareType",
                "error 9 Please set video params", "error 9 Please set shareType"), heard);
        // No failed check may start any activity.
        assertNull(started());
    }

    @Test
    public void theSdksCancelCodeReportsCancel() {
        installXiaohongshu();
        devInfo("false", "xhs-app-key");
        platform.share(imageNote());
        // The result hook turns the platform's cancel code into onCancel, and any other code into
        // an error that carries the code and the message.
        XhsShareSdk.onShareResult(Littleredbook.SHARE_CANCEL_CODE, "user cancelled");
        XhsShareSdk.onShareResult(-20400001, "share failed");
        assertEquals(List.of("complete 9", "cancel 9", "error 9 XHS Share onError,Code:-20400001,Message:share failed"),
                heard);
    }

    @Test
    public void authorizeNeedsTheClient() {
        // authorize only checks for the client; once it is installed, authorize completes with
        // action 1.
        platform.authorize();
        installXiaohongshu();
        platform.authorize();
        assertEquals(List.of("error 1 no client error", "complete 1"), heard);
    }

    @Test
    public void socialActionsAnswerCancel() {
        // None of these social actions is supported, and each answers onCancel with its own action
        // code.
        platform.follow("uid");
        platform.timeline(10, 1, "uid");
        platform.userInfor("uid");
        platform.getFriendList(10, 1, null);
        assertEquals(List.of("cancel 6", "cancel 7", "cancel 8", "cancel 2"), heard);
    }
}
