/*
 * Calls VideoProcessor's static ffmpeg operations directly on real clips and checks the files they
 * write. Each call reports through an Outcome whose latch the test awaits. The test then probes
 * the output's duration, frame size or pixel brightness, and passes the reported error as the
 * assertion message so a failed run shows why. All clips are made once for the class: a 2 s and a
 * 3 s 320x240 clip, and a 2 s black 320x240 clip with a sine tone built from ffmpeg's lavfi
 * sources.
 */
package com.jalbebex.gallery.processor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONObject;
import com.jalbebex.testing.Media;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import device.media.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class VideoProcessorTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File first;
    private static File second;
    /**
     * All black, so any bright pixel in an output must come from a watermark.
     */
    private static File black;

    @BeforeClass
    public static void makeClips() throws Exception {
        first = Media.clip(folder.newFile("first.mp4"), 2, 320, 240);
        second = Media.clip(folder.newFile("second.mp4"), 3, 320, 240);
        black = folder.newFile("black.mp4");
        // -shortest ends the file with the shorter of the two 2 s inputs, and yuv420p stores luma
        // as its own 8-bit plane.
        Media.run("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "color=c=black:s=320x240:r=10:d=2",
                "-f", "lavfi", "-i", "sine=duration=2", "-shortest", "-pix_fmt", "yuv420p", black.getPath());
    }

    /** What a processor call reported: the error or output path, once it has ended. */
    private static class Outcome implements VideoProcessor.VideoCropCallback, VideoProcessor.VideoMergeCallback {
        /**
         * Counted down once by whichever of success or error is called; until then both fields
         * stay null.
         */
        final CountDownLatch done = new CountDownLatch(1);
        String output;
        String error;

        @Override
        public void onSuccess(String outputPath) {
            output = outputPath;
            done.countDown();
        }

        @Override
        public void onError(String message) {
            error = message;
            done.countDown();
        }

        /**
         * Progress is ignored, since only the final outcome is checked.
         */
        @Override
        public void onProgress(float progress) {
        }

        Outcome await() throws InterruptedException {
            // Fails the test if neither callback arrives within 120 s, rather than letting it
            // hang.
            assertTrue(done.await(120, TimeUnit.SECONDS));
            return this;
        }
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static String out(String name) {
        return new File(folder.getRoot(), name).getPath();
    }

    /** Largest luma in a rectangle of a 320-wide frame. */
    private static int brightest(byte[] frame, int x, int y, int width, int height) {
        int max = 0;
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                // Frame rows are 320 bytes apart, so the index is row * 320 + col, and & 0xff
                // turns the signed byte into 0 to 255.
                max = Math.max(max, frame[row * 320 + col] & 0xff);
            }
        }
        return max;
    }

    @Test
    public void mergeVideosJoinsTheInputsWithEachPreset() throws Exception {
        VideoProcessor.VideoMergeConfig[] presets = {VideoProcessor.VideoMergeConfig.createHighQuality(),
                VideoProcessor.VideoMergeConfig.createFastProcessing(), VideoProcessor.VideoMergeConfig.createSmallFile()};
        String[] inputs = {first.getPath(), second.getPath()};
        for (int i = 0; i < presets.length; i++) {
            Outcome outcome = new Outcome();
            // Each preset writes its own file, joining 2 s and 3 s end to end into about 5 s.
            VideoProcessor.mergeVideos(context(), inputs, out("merged" + i + ".mp4"), presets[i], outcome);
            outcome.await();
            assertEquals(outcome.error, out("merged" + i + ".mp4"), outcome.output);
            assertEquals(5.0, Media.duration(new File(outcome.output)), 0.3);
        }
    }

    @Test
    public void mergeVideosStacksUnscaledInputs() throws Exception {
        String[] inputs = {first.getPath(), second.getPath()};
        String[] modes = {"hstack", "vstack"};
        for (String mode : modes) {
            VideoProcessor.VideoMergeConfig config = new VideoProcessor.VideoMergeConfig();
            config.mergeMode = mode;
            // With no scaling, a stacked size is the sum of the inputs: 320 + 320 wide for hstack,
            // 240 + 240 high for vstack.
            config.resolutionAlign = "none";
            Outcome outcome = new Outcome();
            VideoProcessor.mergeVideos(context(), inputs, out(mode + ".mp4"), config, outcome);
            outcome.await();
            assertEquals(outcome.error, out(mode + ".mp4"), outcome.output);
            JSONObject video = Media.stream(new File(outcome.output), "video");
            assertEquals(mode, "hstack".equals(mode) ? "640x240" : "320x480",
                    video.getIntValue("width") + "x" + video.getIntValue("height"));
        }
    }

    @Test
    public void cropVideoCutsTheUprightFrameOfARotatedClip() throws Exception {
        File rotated = folder.newFile("rotated.mp4");
        // Copies the 2 s clip unchanged but tags its video stream with a 90° rotation, so it
        // displays as 240x320.
        Media.run("ffmpeg", "-y", "-v", "error", "-i", first.getPath(), "-c", "copy", "-metadata:s:v", "rotate=90",
                rotated.getPath());
        Outcome outcome = new Outcome();
        // Crops 0 to 1 s of the top half of the upright frame: 240 wide by 320 × 0.5 = 160 high.
        VideoProcessor.cropVideo(context(), rotated.getPath(), out("upright.mp4"), 0f, 1f, new float[]{0f, 0f, 1f, 0.5f},
                outcome);
        outcome.await();
        assertEquals(outcome.error, out("upright.mp4"), outcome.output);
        JSONObject video = Media.stream(new File(outcome.output), "video");
        assertEquals("240x160", video.getIntValue("width") + "x" + video.getIntValue("height"));
    }

    @Test
    public void mergeVideosRefusesBadRequests() throws Exception {
        List<String> errors = new ArrayList<>();
        VideoProcessor.VideoMergeConfig config = new VideoProcessor.VideoMergeConfig();
        Outcome one = new Outcome();
        // A single input is refused, since a merge needs at least two.
        VideoProcessor.mergeVideos(context(), new String[]{first.getPath()}, out("x.mp4"), config, one);
        errors.add(one.await().error);
        Outcome missing = new Outcome();
        // One input path does not exist, and the error names that path.
        VideoProcessor.mergeVideos(context(), new String[]{first.getPath(), out("none.mp4")}, out("x.mp4"), config, missing);
        errors.add(missing.await().error);
        // A frame rate of 0 makes the config invalid even with two good inputs.
        config.frameRate = 0;
        Outcome invalid = new Outcome();
        VideoProcessor.mergeVideos(context(), new String[]{first.getPath(), second.getPath()}, out("x.mp4"), config, invalid);
        errors.add(invalid.await().error);
        assertEquals(List.of("至少需要2个视频文件进行合并", "输入视频文件不存在或为空: " + out("none.mp4"), "无效的合并配置参数"),
                errors);
    }

    @Test
    public void addTextWatermarkDrawsTheText() throws Exception {
        Outcome outcome = new Outcome();
        // White text at x 20 and y 100 with size 40; the box checked below covers 200 by 40 px
        // from that point.
        VideoProcessor.addTextWatermark(context(), black.getPath(), out("text.mp4"), "水印 Jalbebex", 20, 100, 40,
                "white", outcome);
        outcome.await();
        assertEquals(outcome.error, out("text.mp4"), outcome.output);
        // The source frame at 1 s is dark in the box, so bright pixels in the output can only come
        // from the text.
        assertTrue(brightest(Media.grayFrame(black, 1), 20, 100, 200, 40) < 40);
        assertTrue(brightest(Media.grayFrame(new File(outcome.output), 1), 20, 100, 200, 40) > 200);
    }

    @Test
    public void addImageWatermarkOverlaysTheImage() throws Exception {
        File logo = Media.image(folder.newFile("logo.png"), "white", 40, 30);
        Outcome outcome = new Outcome();
        // The 40x30 logo goes at 200,150 on the 320x240 frame, so the checked box from 205,155 to
        // 235,175 lies inside it and the top-left 150x100 stays black.
        VideoProcessor.addImageWatermark(context(), black.getPath(), logo.getPath(), out("logo.mp4"), 200, 150, 1f, outcome);
        outcome.await();
        assertEquals(outcome.error, out("logo.mp4"), outcome.output);
        byte[] frame = Media.grayFrame(new File(outcome.output), 1);
        assertTrue(brightest(frame, 205, 155, 30, 20) > 200);
        assertTrue(brightest(frame, 0, 0, 150, 100) < 40);

        Outcome faint = new Outcome();
        // Half opacity of white over black should give mid-grey, checked as between 90 and 170 at
        // 1.5 s, and the output must keep the black clip's 2 s.
        VideoProcessor.addImageWatermark(context(), black.getPath(), logo.getPath(), out("faint.mp4"), 200, 150, 0.5f, faint);
        faint.await();
        assertEquals(faint.error, out("faint.mp4"), faint.output);
        assertEquals(2.0, Media.duration(new File(faint.output)), 0.2);
        int half = brightest(Media.grayFrame(new File(faint.output), 1.5), 205, 155, 30, 20);
        assertTrue(String.valueOf(half), half > 90 && half < 170);

        Outcome noImage = new Outcome();
        // A missing image is refused with an error naming its path.
        VideoProcessor.addImageWatermark(context(), black.getPath(), out("none.png"), out("x.mp4"), 0, 0, 1f, noImage);
        assertEquals("水印图片文件不存在: " + out("none.png"), noImage.await().error);
    }

    @Test
    public void filterSupportIsAnsweredFromTheRealFfmpeg() throws Exception {
        Outcome test = new Outcome();
        // Both calls run the real ffmpeg, and the expected strings report drawtext and overlay as
        // available.
        VideoProcessor.testFilterSupport(test);
        assertEquals("drawtext滤镜支持正常", test.await().output);
        Outcome filters = new Outcome();
        VideoProcessor.getSupportedFilters(filters);
        assertEquals("滤镜支持情况:\ndrawtext: ✅\noverlay: ✅", filters.await().output);
    }

    @Test
    public void copyFileCopiesTheBytesBehindAUri() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Media.scan's return is used as the row id, so copyFile has to read the clip through a
        // content Uri rather than a file path.
        Uri picked = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                Media.scan(context(), first, first.lastModified()));
        File copy = new File(folder.getRoot(), "copy.mp4");
        assertTrue(VideoProcessor.copyFile(context(), picked, copy));
        // The copy must match the source byte for byte.
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(copy.toPath()));
    }
}
