/*
 * Drives each plug-in module under Robolectric the way a uni-app host would. It builds one
 * Activity and one UniSDKInstance on it, attaches that instance to every module, calls their JS
 * methods with page-style arguments and prints each callback's data as JSON. The run goes through
 * the launcher, the common info module, the ffmpeg tools on a clip generated by an external ffmpeg
 * process, an Aliyun upload, a ShareSDK share and the gallery module with its two screens, and it
 * ends with the embedded gallery component. Asynchronous steps are waited on with CountDownLatches
 * that the print callbacks count down. Nothing is asserted; each await simply gives up after 60
 * seconds and the run goes on.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.mob.MobSDK;
import com.alibaba.fastjson.JSONObject;
import com.jalbebex.ffmpeg.FFmpegVideoProcessorModule;
import com.jalbebex.testing.Screens;
import com.jalbebex.gallery.GalleryComponent;
import com.jalbebex.gallery.JalbebexGalleryModule;
import com.jalbebex.gallery.component.TemplateGalleryActivity;
import com.jalbebex.gallery.component.TemplateVideoCropActivity;
import com.jalbebex.uniplugin_aliyun_upload.AliyunUploadModule;
import com.jalbebex.uniplugin_common_android.CommonInfoModule;
import com.jalbebex.uniplugin_launcher.AppLauncherModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import device.media.MediaStoreProvider;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.littleredbook.Littleredbook;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

/**
 * The host's part, as a uni-app page uses the plug-ins: an Activity, a UniSDKInstance on it attached
 * to each module, the modules' JS methods called with a page's arguments, each result printed.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginExample {

    /** A page callback that prints what it receives, one line each. */
    static UniJSCallback print(String name) {
        // With no latch, the callback only prints.
        return print(name, null);
    }

    /** The same, counting down done once the (asynchronous) result has come. */
    static UniJSCallback print(String name, CountDownLatch done) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(name + " -> " + JSON.toJSONString(data));
                if (done != null) {
                    done.countDown();
                }
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                // Kept-alive results go through invoke too, so a callback that reports several
                // times prints every report and counts the latch down once per report.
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
        // Nothing is installed in the shadow package manager in this run, so the wechat and
        // xiaohongshu launches take the app-not-installed path that the launcher tests expect.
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

        // A page hands file paths to the video tools; here a clip is made with ffmpeg first.
        File dir = activity.getCacheDir();
        String clip = new File(dir, "clip.mp4").getPath();
        // Needs an ffmpeg binary on the PATH of the machine running the test. It builds a 3-second
        // 160x120 test pattern at 10 fps plus a sine tone, and -shortest ends the file with the
        // shorter input. waitFor blocks until the process exits, and its exit code is ignored.
        new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=160x120:rate=10",
                "-f", "lavfi", "-i", "sine=duration=3", "-shortest", clip).inheritIO().start().waitFor();
        FFmpegVideoProcessorModule ffmpeg = new FFmpegVideoProcessorModule();
        ffmpeg.attachInstance(instance);
        // No host lifecycle runs here, so the activity-created hook is called by hand before any
        // ffmpeg call.
        ffmpeg.onActivityCreate();
        ffmpeg.getFFmpegVersion(print("ffmpeg.getFFmpegVersion"));
        // getVideoInfo below reads the cut's output, so the cut gets its own latch of 1 and is
        // waited for first. Starting at 1 s for 1.5 s, the cut covers seconds 1 to 2.5 of the
        // 3-second clip.
        CountDownLatch cutDone = new CountDownLatch(1);
        JSONObject cut = new JSONObject();
        cut.put("inputPath", clip);
        cut.put("outputPath", new File(dir, "cut.mp4").getPath());
        cut.put("startTime", "00:00:01");
        cut.put("duration", "1.5");
        ffmpeg.cutVideo(cut, print("ffmpeg.cutVideo", cutDone));
        cutDone.await(60, TimeUnit.SECONDS);
        // Probing the cut and extracting audio do not depend on each other, so both start at once
        // and share a latch of 2.
        CountDownLatch done = new CountDownLatch(2);
        JSONObject probe = new JSONObject();
        probe.put("inputPath", cut.getString("outputPath"));
        ffmpeg.getVideoInfo(probe, print("ffmpeg.getVideoInfo", done));
        JSONObject audio = new JSONObject();
        audio.put("inputPath", clip);
        audio.put("outputPath", new File(dir, "audio.mp3").getPath());
        audio.put("format", "mp3");
        ffmpeg.extractAudio(audio, print("ffmpeg.extractAudio", done));
        done.await(60, TimeUnit.SECONDS);

        // The page's server hands out an upload address and auth (base64 JSON) for each video.
        File upload = new File(dir, "upload.mp4");
        // The upload file is 300 * 1024 = 307,200 zero bytes.
        Files.write(upload.toPath(), new byte[300 * 1024]);
        Base64.Encoder base64 = Base64.getEncoder();
        // The address and auth are JSON objects encoded in base64, as the comment above says the
        // server hands them out. Base64 output uses only A-Z, a-z, 0-9, + and /, so it can be
        // spliced into the JSON string below without escaping.
        String address = base64.encodeToString(("{\"Endpoint\":\"https://oss-cn-shanghai.aliyuncs.com\","
                + "\"Bucket\":\"example\",\"FileName\":\"sv/upload.mp4\"}").getBytes(StandardCharsets.UTF_8));
        String auth = base64.encodeToString(("{\"AccessKeyId\":\"id\",\"AccessKeySecret\":\"secret\","
                + "\"SecurityToken\":\"token\"}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("vod.upload.storage.dir", new File(dir, "vod-storage").getPath());
        AliyunUploadModule uploader = new AliyunUploadModule();
        uploader.attachInstance(instance);
        // The latch counts callback invocations, kept-alive ones included, so the wait ends after
        // five reports from uploadFile or after 60 seconds, whichever comes first.
        CountDownLatch uploaded = new CountDownLatch(5);
        uploader.uploadFile("{\"filePath\":\"" + upload.getPath() + "\",\"uploadAuth\":\"" + auth
                + "\",\"uploadAddress\":\"" + address + "\"}", print("upload.uploadFile", uploaded));
        uploaded.await(60, TimeUnit.SECONDS);
        // Called only after the upload's wait, so any timing stats the upload recorded are there
        // to be read.
        uploader.getAllUploadTimeStats(print("upload.getAllUploadTimeStats"));

        // ShareSDK's part: MobSDK's context, the platform's dev info, a listener, then share.
        MobSDK.init(activity.getApplicationContext());
        Littleredbook xhs = new Littleredbook();
        HashMap<String, Object> devInfo = new HashMap<>();
        devInfo.put("AppKey", "example-app-key");
        devInfo.put("BypassApproval", "false");
        xhs.setDevinfo(devInfo);
        // Whichever of the three callbacks fires is decided by the platform's share code. Each
        // prints the action code it receives.
        xhs.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
                System.out.println("xhs.share -> complete " + action);
            }

            @Override
            public void onError(Platform platform, int action, Throwable throwable) {
                System.out.println("xhs.share -> error " + action + " " + throwable.getMessage());
            }

            @Override
            public void onCancel(Platform platform, int action) {
                System.out.println("xhs.share -> cancel " + action);
            }
        });
        Platform.ShareParams note = new Platform.ShareParams();
        note.setShareType(Platform.SHARE_IMAGE);
        note.setTitle("example");
        note.setText("a note from the example");
        note.setImageArray(new String[]{new File(dir, "cover.jpg").getPath()});
        // With an activity set, an intent-based share can be started from it rather than from the
        // application context.
        note.setActivity(activity);
        xhs.share(note);

        // The gallery: the device's media store holds the clip, as its scanner would have it.
        Shadows.shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // MediaStore's authority is "media", so this provider receives the content resolver's
        // inserts and queries on MediaStore URIs for the rest of the run.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ContentValues scanned = new ContentValues();
        // Only the file-path column is filled in, pointing at the clip generated above.
        scanned.put(MediaStore.MediaColumns.DATA, clip);
        activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, scanned);
        JalbebexGalleryModule gallery = new JalbebexGalleryModule();
        gallery.attachInstance(instance);
        // Sets mode 3 and then reads it back, showing whether the global setting is kept.
        gallery.setGlobalDisplayMode(3, print("gallery.setGlobalDisplayMode"));
        gallery.getGlobalDisplayMode(print("gallery.getGlobalDisplayMode"));
        JSONObject thumbnail = new JSONObject();
        thumbnail.put("videoPath", clip);
        // Asks for the frame 1000 ms into the clip.
        thumbnail.put("timeMs", 1000);
        gallery.getVideoThumbnail(thumbnail, print("gallery.getVideoThumbnail"));
        gallery.openTemplateGallery(JSON.parseObject("{\"maximumCount\":1}"), print("gallery.openTemplateGallery"));
        // The system starts the screen the module asked for; the user taps the first video.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        TemplateGalleryActivity screen = Robolectric.buildActivity(TemplateGalleryActivity.class, started.intent)
                .setup().get();
        RecyclerView grid = screen.findViewById(com.jalbebex.gallery.R.id.recycler_view);
        // The grid fills asynchronously. The holder at position 0 exists only once items are
        // loaded and laid out, and clicking before then would throw a NullPointerException.
        Screens.waitUntil("the grid is loaded", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Read right after the tap, so the saved selection shows what the click stored.
        gallery.getSavedSelectedItems(print("gallery.getSavedSelectedItems"));

        // The crop screen: the page asks for seconds 1 to 2 of the clip, its left half; the user confirms.
        gallery.openTemplateVideoCrop(JSON.parseObject("{\"videoPath\":\"" + clip + "\",\"cropStartTime\":1000,"
                + "\"cropEndTime\":2000,\"cropArea\":[0,0,0.5,1]}"), print("gallery.openTemplateVideoCrop"));
        // Replaces started with the crop screen's recorded start; its requestCode is passed back
        // below.
        started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        TemplateVideoCropActivity crop = Robolectric.buildActivity(TemplateVideoCropActivity.class, started.intent)
                .setup().get();
        Screens.settle();
        crop.findViewById(com.jalbebex.gallery.R.id.btn_confirm).performClick();
        // isFinishing turns true once the screen has called finish() after confirming, so its
        // result code and intent are set by then.
        Screens.waitUntil("the crop is done", crop::isFinishing);
        // uni-app hands the screen's result to the module.
        gallery.onActivityResult(started.requestCode, Shadows.shadowOf(crop).getResultCode(),
                Shadows.shadowOf(crop).getResultIntent());

        // The embedded gallery component: created on the page, its view attached, a prop set, a method called.
        GalleryComponent component = new GalleryComponent(instance, null, new AbsComponentData("gallery", null));
        // The listener is set before the view is created, so events raised while the component
        // loads are printed as well.
        component.setEventListener((type, params) -> System.out.println("component." + type + " -> "
                + JSON.toJSONString(params)));
        component.setDisplayModeProp(1);
        // createView builds the component's view and setContentView attaches it to the activity's
        // window.
        activity.setContentView(component.createView());
        // Waits until the component reports at least one media item; only then are its album
        // categories and count printed.
        Screens.waitUntil("the component is loaded", () -> component.getMediaCount() > 0);
        System.out.println("component.getAlbumCategories -> " + JSON.toJSONString(component.getAlbumCategories()));
        System.out.println("component.getMediaCount -> " + component.getMediaCount());
    }
}
