/*
 * Drives the gallery module's video-crop screens end to end under Robolectric. The module or the
 * test starts a screen, and the test plays the system's part: it builds the started activity from
 * its intent, presses buttons, waits for the ffmpeg crop to finish the screen, and hands the
 * result back to the module or the gallery. Answers reach the tests through one RecordingCallback
 * per test, and the tests check its map or string results against the probed output file. One clip
 * is generated for the whole class in a class-level temporary folder and reused, while each test
 * gets a fresh host activity and module attached to a UniSDKInstance.
 */
package com.jalbebex.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalbebex.gallery.component.NormalVideoCropActivity;
import com.jalbebex.gallery.component.TemplateGalleryActivity;
import com.jalbebex.gallery.component.TemplateVideoCropActivity;
import com.jalbebex.gallery.component.VideoCropActivity;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.view.VideoCropView;
import com.jalbebex.testing.Media;
import com.jalbebex.testing.RecordingCallback;
import com.jalbebex.testing.Screens;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import device.media.MediaStoreProvider;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class VideoCropTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Generated by the first setUp and reused by every later test, so no test may change or delete
     * it.
     */
    private static File clip;

    private Activity host;
    private JalbebexGalleryModule module;
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() throws Exception {
        // The lock and null check keep the clip from being made twice when setUp runs again, and
        // the DCIM folder is created only on that first pass, since TemporaryFolder.newFolder
        // throws if the folder already exists.
        synchronized (VideoCropTest.class) {
            if (clip == null) {
                // Called with 8, 320 and 240, matching the 8000 ms duration, 320 px width and 240
                // px height that item() and the assertions below rely on.
                clip = Media.clip(new File(folder.newFolder("DCIM"), "walk.mp4"), 8, 320, 240);
            }
        }
        // A plain activity is the host the module starts screens from, so its shadow records each
        // startActivityForResult for the tests to pick up.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        module = new JalbebexGalleryModule();
        module.attachInstance(new UniSDKInstance(host));
    }

    private static MediaItem item() {
        // The 8000 ms duration must match the generated clip, since the normal crop tests expect a
        // selected range of 0 to 8000 ms.
        return new MediaItem(7, clip.getPath(), 3, 8000, "00:08", clip.lastModified(), clip.length());
    }

    /** Runs the screen until it has finished, as the crop runs on ffmpeg's thread. */
    private static void untilFinished(Activity screen) throws InterruptedException {
        Screens.waitUntil("the screen finishes", screen::isFinishing);
    }

    /** Starts the screen the module (or another screen) asked for, as the system would. */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static JSONObject video(File output) throws Exception {
        // Returns the probed properties of the output's video stream, from which the tests read
        // width and height.
        return Media.stream(output, "video");
    }

    @Test
    public void openTemplateVideoCropCropsTheChosenRangeAndArea() throws Exception {
        // Asks for the 1000 to 3000 ms range of the 8000 ms, 320x240 clip; the cropArea given here
        // is replaced by the box set below before confirming.
        module.openTemplateVideoCrop(JSON.parseObject("{\"videoPath\":\"" + clip.getPath() + "\","
                + "\"cropStartTime\":1000,\"cropEndTime\":3000,\"cropArea\":[0.25,0.25,0.75,0.75],"
                + "\"originalDuration\":8000,\"originalWidth\":320,\"originalHeight\":240}"), callback);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // 1001 is the request code the module uses for the template crop, and the same code is fed
        // to onActivityResult below so the module can match the result to this request.
        assertEquals(1001, started.requestCode);
        TemplateVideoCropActivity screen = start(TemplateVideoCropActivity.class, started.intent);
        VideoCropView cropView = screen.findViewById(R.id.video_crop_view);
        // Waiting for playback means the video is laid out before the box is moved and the child's
        // bounds are read.
        Screens.waitUntil("the clip plays", cropView::isPlaying);
        // The box is given in fractions of the crop view, not of the video: left 0, top 0, right
        // 0.75, bottom 1.
        cropView.setCropArea(0f, 0f, 0.75f, 1f);
        Screens.settle();
        // The crop is the part of the video, as it is laid out on screen, that the box covers.
        android.view.View shown = cropView.getChildAt(0);
        // The 4:3 video sits with a margin on its left, so a box edge at 0 lies outside the video
        // and the crop's left edge comes out as 0.
        assertTrue(shown.getLeft() > 0);
        // Maps the box's right edge from view pixels into a fraction of the video; for a 400 px
        // view whose video spans 40 to 360, right = (300 − 40) / 320 = 0.8125, so the crop is
        // about 260 px wide.
        float right = (cropView.getWidth() * 0.75f - shown.getLeft()) / shown.getWidth();

        screen.findViewById(R.id.btn_confirm).performClick();
        untilFinished(screen);
        ShadowActivity result = shadowOf(screen);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        // The test forwards the finished screen's result itself, as the system would deliver it to
        // the host.
        module.onActivityResult(started.requestCode, result.getResultCode(), result.getResultIntent());

        Map<String, Object> answer = callback.last();
        File output = new File((String) answer.get("outputPath"));
        // 3000 − 1000 ms gives the expected 2 s, with 0.15 s allowed.
        assertEquals(2.0, Media.duration(output), 0.15);
        // The width is the source's 320 px times the mapped right edge, within 2 px; the height
        // stays 240 because the box covers the full height.
        assertEquals(320 * right, video(output).getIntValue("width"), 2);
        assertEquals(240, video(output).getIntValue("height"));
        // Times come back as Long, so Long literals are needed for assertEquals to match the boxed
        // values.
        assertEquals(1000L, answer.get("cropStartTime"));
        assertEquals(3000L, answer.get("cropEndTime"));
        assertArrayEquals(new float[]{0f, 0f, right, 1f}, (float[]) answer.get("cropArea"), 0.001f);
        assertEquals(output.length(), answer.get("croppedVideoSize"));
        assertEquals(8000L, answer.get("originalDuration"));
        // Moving the box alone does not count as the user scaling the video.
        assertEquals(false, ((Map<?, ?>) answer.get("transformState")).get("userHasScaled"));
    }

    @Test
    public void templateCropBackAnswersCancelled() throws Exception {
        module.openTemplateVideoCrop(JSON.parseObject("{\"videoPath\":\"" + clip.getPath() + "\"}"), callback);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        TemplateVideoCropActivity screen = start(TemplateVideoCropActivity.class, started.intent);
        screen.findViewById(R.id.btn_back).performClick();
        assertTrue(screen.isFinishing());
        // A back press gives no data intent, and the module answers the callback with the plain
        // string "cancelled".
        module.onActivityResult(started.requestCode, shadowOf(screen).getResultCode(), null);
        assertEquals("cancelled", callback.results.get(0));

        // Without videoPath the module answers at once with the missing-path error as the second
        // result, even though other keys are present.
        module.openTemplateVideoCrop(JSON.parseObject("{\"cropEndTime\":2000,\"mode\":\"template\"}"), callback);
        assertEquals("error: 视频路径参数缺失", callback.results.get(1));
    }

    @Test
    public void cropFromTheGalleryReturnsTheCropAndClosesTheGallery() throws Exception {
        // The gallery reads the media store, so both media permissions are granted and the clip is
        // scanned into a registered provider.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Media.scan(host, clip, clip.lastModified());
        // The 2000 ms maximum is shorter than the 8 s clip; the 1 s output checked below shows the
        // crop range the gallery asks for is the 1000 ms minimum.
        module.openTemplateGallery(JSON.parseObject("{\"maximumCount\":1,\"minVideoDuration\":1000,"
                + "\"maxVideoDuration\":2000}"), callback);
        TemplateGalleryActivity gallery = start(TemplateGalleryActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent);
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        // The grid loads asynchronously, and its first cell holds the only scanned clip.
        Screens.waitUntil("the grid is loaded", () -> grid.findViewHolderForAdapterPosition(0) != null);

        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult toCrop = shadowOf(gallery).getNextStartedActivityForResult();
        // 1002 is the request code the gallery uses to start a crop from a grid cell, and
        // receiveResult delivers the crop screen's result to it.
        assertEquals(1002, toCrop.requestCode);
        TemplateVideoCropActivity cancelled = start(TemplateVideoCropActivity.class, toCrop.intent);
        cancelled.findViewById(R.id.btn_back).performClick();
        // A cancelled crop must leave the gallery open and the module's callback untouched, so the
        // user can pick again.
        shadowOf(gallery).receiveResult(toCrop.intent, shadowOf(cancelled).getResultCode(), null);
        assertFalse(gallery.isFinishing());
        assertTrue(callback.results.isEmpty());

        // The same cell is tapped again, and a second crop screen is built from the new intent.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        toCrop = shadowOf(gallery).getNextStartedActivityForResult();
        TemplateVideoCropActivity screen = start(TemplateVideoCropActivity.class, toCrop.intent);
        Screens.waitUntil("the clip plays", ((VideoCropView) screen.findViewById(R.id.video_crop_view))::isPlaying);
        screen.findViewById(R.id.btn_confirm).performClick();
        untilFinished(screen);
        shadowOf(gallery).receiveResult(toCrop.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // A confirmed crop closes the gallery and answers the module's callback with the output
        // and the source path.
        assertTrue(gallery.isFinishing());
        Map<String, Object> answer = callback.last();
        // the gallery asks for a range of the minimum duration
        assertEquals(1.0, Media.duration(new File((String) answer.get("outputPath"))), 0.15);
        assertEquals(clip.getPath(), answer.get("originalVideoPath"));
    }

    @Test
    public void videoCropActivityAnswersWithTheCropOrACancel() throws Exception {
        // The screen reads its item from the media_item extra; without it, the screen finishes
        // with a toast, as checked at the end.
        Intent intent = new Intent(host, VideoCropActivity.class).putExtra("media_item", item());
        VideoCropActivity screen = start(VideoCropActivity.class, intent);
        Screens.settle();
        screen.findViewById(R.id.btn_confirm).performClick();
        untilFinished(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        File output = new File(result.getStringExtra("crop_output_path"));
        float duration = result.getFloatExtra("crop_duration", 0);
        // With the 8 s clip the screen selects 5 s and reports that in crop_duration, and the
        // file's probed length must agree with the reported value.
        assertEquals(5.0, duration, 0.2);
        assertEquals(duration, Media.duration(output), 0.15);
        assertEquals(320, video(output).getIntValue("width"));
        // The crop area is left at its default whole frame, so the width stays 320.
        assertArrayEquals(new float[]{0f, 0f, 1f, 1f}, result.getFloatArrayExtra("crop_area"), 0.001f);

        // a clip shorter than the 5 s selection is taken whole
        File shortClip = Media.clip(new File(folder.getRoot(), "short.mp4"), 3, 180, 320);
        // The clip is only 3 s long at 180x320, so the 5 s selection shrinks to the whole 3 s.
        VideoCropActivity whole = start(VideoCropActivity.class, new Intent(host, VideoCropActivity.class)
                .putExtra("media_item", new MediaItem(9, shortClip.getPath(), 3, 3000, "00:03", 0, shortClip.length())));
        Screens.settle();
        whole.findViewById(R.id.btn_confirm).performClick();
        untilFinished(whole);
        result = shadowOf(whole).getResultIntent();
        assertEquals(3.0, result.getFloatExtra("crop_duration", 0), 0.1);
        assertEquals(3.0, Media.duration(new File(result.getStringExtra("crop_output_path"))), 0.15);

        // Reuses the first intent, and pressing cancel must end with RESULT_CANCELED.
        VideoCropActivity cancelled = start(VideoCropActivity.class, intent);
        cancelled.findViewById(R.id.btn_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // With no media_item extra the screen finishes during setup and shows the no-video toast.
        VideoCropActivity empty = start(VideoCropActivity.class, new Intent(host, VideoCropActivity.class));
        assertTrue(empty.isFinishing());
        assertEquals(empty.getString(R.string.video_crop_error_no_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void normalVideoCropActivityCropsTheItemItIsStartedWith() throws Exception {
        ActivityController<NormalVideoCropActivity> controller = Robolectric.buildActivity(NormalVideoCropActivity.class,
                new Intent(host, NormalVideoCropActivity.class).putExtra("media_item", item())).setup();
        NormalVideoCropActivity screen = controller.get();
        android.widget.TextView selected = screen.findViewById(R.id.tv_selected_duration);
        // Once the screen has selected its range, the label shows the whole 8.0 s clip, and it is
        // compared to that exact string.
        Screens.waitUntil("the range is selected", () -> selected.getText().toString().equals("已选取8.0s"));

        screen.findViewById(R.id.btn_crop).performClick();
        untilFinished(screen);
        // a finished screen holding a fragment is stopped and destroyed by the system
        controller.pause().stop().destroy();
        // The result is read after teardown, so it has to be set before the screen finishes.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(8.0, Media.duration(new File(result.getStringExtra("crop_output_path"))), 0.2);
        // The default of -1 tells a missing extra apart from a real start time of 0.
        assertEquals(0L, result.getLongExtra("crop_start_time", -1));
        assertEquals(8000L, result.getLongExtra("crop_end_time", -1));
    }

    @Test
    public void leavingDuringACropEndsQuietly() throws Exception {
        // Crashes on any thread, including ffmpeg's callback thread after the screen is gone, are
        // collected here instead of stopping the run.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> crashes.add(error));
        try {
            ActivityController<NormalVideoCropActivity> controller = Robolectric.buildActivity(
                    NormalVideoCropActivity.class, new Intent(host, NormalVideoCropActivity.class)
                            .putExtra("media_item", item())).setup();
            NormalVideoCropActivity screen = controller.get();
            android.widget.TextView selected = screen.findViewById(R.id.tv_selected_duration);
            Screens.waitUntil("the range is selected", () -> selected.getText().toString().equals("已选取8.0s"));
            screen.findViewById(R.id.btn_crop).performClick();
            // The screen is destroyed right after the crop starts, so the crop has to end with no
            // live screen.
            controller.pause().stop().destroy();
            File cache = screen.getCacheDir();
            Screens.waitUntil("the crop is written", () -> {
                // Exactly one non-empty cropped_video_ file in the cache dir shows the crop went
                // on to the end after teardown.
                File[] outputs = cache.listFiles((dir, name) -> name.startsWith("cropped_video_"));
                return outputs != null && outputs.length == 1 && outputs[0].length() > 0;
            });
            // Gives late callbacks a second to run, and possibly crash, before the list is
            // checked.
            Thread.sleep(1000);
            assertEquals(List.of(), crashes);
        } finally {
            // Restored so later tests run with the normal handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aRangeShorterThanOneSecondIsNotCropped() throws Exception {
        // A 0.8 s clip, so even its whole range is under one second.
        File brief = Media.clip(new File(folder.getRoot(), "brief.mp4"), 0.8, 320, 240);
        NormalVideoCropActivity screen = start(NormalVideoCropActivity.class, new Intent(host, NormalVideoCropActivity.class)
                .putExtra("media_item", new MediaItem(8, brief.getPath(), 3, 800, "00:00", 0, brief.length())));
        android.widget.TextView selected = screen.findViewById(R.id.tv_selected_duration);
        Screens.waitUntil("the range is selected", () -> selected.getText().toString().equals("已选取0.8s"));
        screen.findViewById(R.id.btn_crop).performClick();
        // The screen refuses with a toast and stays open.
        assertEquals("裁剪区间不能小于1秒", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }
}
