/*
 * Robolectric tests of FFmpegVideoProcessorModule's calls, driven with fastjson option objects and
 * a RecordingCallback. Setup attaches the module to a uni-app instance around a started Activity,
 * calls onActivityCreate, and generates a 4-second 160x120 clip in a temporary folder; the tests'
 * own assertions show the clip has AAC audio and one keyframe each second. Most calls answer
 * asynchronously, so tests wait until the callback holds a given number of results, then inspect
 * the output files through the Media helpers. Code 0 means success. The tests also pin 1001 for
 * segments given as an object, 1002 for a missing input, 1003 for a cancelled run and 1004 for an
 * FFmpeg failure.
 */
package com.jalbebex.ffmpeg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbebex.testing.Media;
import com.jalbebex.testing.RecordingCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class FFmpegVideoProcessorModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FFmpegVideoProcessorModule module;
    /**
     * One callback is shared by every call in a test, so its result count grows with each call.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private File clip;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new FFmpegVideoProcessorModule();
        module.attachInstance(new UniSDKInstance(activity));
        module.onActivityCreate();
        clip = Media.clip(folder.newFile("clip.mp4"), 4, 160, 120);
    }

    /**
     * Arguments alternate key and value. Keys must be Strings and the count must be even, or the
     * cast or pairs[i + 1] fails.
     */
    private JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    /**
     * Waits on the callback with a limit of 60 for the total number of results. Successive calls
     * in one test therefore pass 1, 2, 3, and the size check fails when the wait ends with any
     * other count.
     */
    private Map<String, Object> awaitResult(int count) throws InterruptedException {
        callback.await(count, 60);
        assertEquals(count, callback.results.size());
        return callback.last();
    }

    private String out(String name) {
        return new File(folder.getRoot(), name).getAbsolutePath();
    }

    @Test
    public void fastCutVideoCopiesTheAskedRange() throws Exception {
        module.fastCutVideo(options("inputPath", clip.getPath(), "outputPath", out("fast.mp4"),
                "startTime", "2", "duration", "2"), callback);
        assertEquals(0, awaitResult(1).get("code"));
        // the clip has B-frames: the whole group from the keyframe at 2 s is copied
        assertEquals(2.0, videoDuration(out("fast.mp4")), 0.15);
        // A byte-exact match: the first frame of the copy must be the source frame at 2 s, which
        // shows the stream was copied without re-encoding.
        assertArrayEquals(Media.grayFrame(clip, 2), Media.grayFrame(new File(out("fast.mp4")), 0));
    }

    private static double videoDuration(String path) throws Exception {
        return Media.stream(new File(path), "video").getDoubleValue("duration");
    }

    /** A re-encoded cut begins with the clip's frame at the given second (luma within a few levels). */
    private void assertStartsWithFrameAt(double second, String path) throws Exception {
        byte[] expected = Media.grayFrame(clip, second);
        byte[] first = Media.grayFrame(new File(path), 0);
        assertEquals(expected.length, first.length);
        long difference = 0;
        for (int i = 0; i < first.length; i++) {
            // Sums the per-pixel luma differences, reading the bytes as unsigned through & 0xff.
            difference += Math.abs((first[i] & 0xff) - (expected[i] & 0xff));
        }
        // The average difference must stay below 2 levels per byte; for a 19200-byte frame, the
        // sum must stay under 38400.
        assertTrue(path + " starts elsewhere", difference < 2L * first.length);
    }

    @Test
    public void cutVideoReencodesTheRangeGivenAsClockTime() throws Exception {
        module.cutVideo(options("inputPath", clip.getPath(), "outputPath", out("cut.mp4"),
                "startTime", "00:00:01", "duration", "00:01.5", "targetBitrate", 200), callback);
        assertEquals(0, awaitResult(1).get("code"));
        assertEquals(1.5, Media.duration(new File(out("cut.mp4"))), 0.15);
        // The re-encoded cut is H.264, unlike transcodeVideo's mpeg4 output.
        assertEquals("h264", Media.stream(new File(out("cut.mp4")), "video").getString("codec_name"));
    }

    @Test
    public void twoStageCutMultipleSegmentsWritesEachSegment() throws Exception {
        JSONArray segments = JSON.parseArray(
                "[{\"startTime\":\"0.5\",\"duration\":\"1\"},{\"startTime\":\"2.2\",\"duration\":\"1.5\"}]");
        module.twoStageCutMultipleSegments(options("inputPath", clip.getPath(),
                "outputDir", out("segments"), "outputPrefix", "part", "segments", segments), callback);
        Map<String, Object> result = awaitResult(1);
        assertEquals(result.toString(), 0, result.get("code"));
        assertEquals(2, result.get("segmentCount"));
        assertEquals(1.0, videoDuration(out("segments/part_0.mp4")), 0.15);
        assertEquals(1.5, videoDuration(out("segments/part_1.mp4")), 0.15);
        assertStartsWithFrameAt(0.5, out("segments/part_0.mp4"));
        assertStartsWithFrameAt(2.2, out("segments/part_1.mp4"));
        // Only the two segment files remain in outputDir, so no intermediate file may be left
        // there.
        assertEquals(2, new File(out("segments")).list().length);
    }

    @Test
    public void twoStageCutRefusesSegmentsGivenAsAnObject() throws Exception {
        module.twoStageCutMultipleSegments(options("inputPath", clip.getPath(),
                "segments", JSON.parseObject("{\"startTime\":\"0\"}")), callback);
        assertEquals(1001, callback.last().get("code"));
    }

    @Test
    public void concatVideosJoinsTheClips() throws Exception {
        File second = Media.clip(folder.newFile("second.mp4"), 2, 160, 120);
        module.concatVideos(options("inputPaths", Arrays.asList(clip.getPath(), second.getPath()),
                "outputPath", out("joined.mp4")), callback);
        assertEquals(0, awaitResult(1).get("code"));
        // 4 s plus 2 s gives the 6 s checked here, within 0.2 s.
        assertEquals(6.0, Media.duration(new File(out("joined.mp4"))), 0.2);
    }

    @Test
    public void extractAudioWritesEachFormat() throws Exception {
        // Each pair is a requested format and the audio codec expected in the output. aac is
        // written into an .m4a file, and wav holds 16-bit little-endian PCM.
        String[][] formats = {{"mp3", "mp3"}, {"aac", "aac"}, {"wav", "pcm_s16le"}};
        for (int i = 0; i < formats.length; i++) {
            String output = out("audio." + (formats[i][0].equals("aac") ? "m4a" : formats[i][0]));
            module.extractAudio(options("inputPath", clip.getPath(), "outputPath", output,
                    "format", formats[i][0]), callback);
            // The awaited count is i + 1 because all three results land on the same callback.
            assertEquals(0, awaitResult(i + 1).get("code"));
            assertEquals(formats[i][1], Media.stream(new File(output), "audio").getString("codec_name"));
            // The extracted files must carry no video stream.
            assertEquals(null, Media.stream(new File(output), "video"));
        }
    }

    @Test
    public void transcodeVideoScalesToTheAskedSize() throws Exception {
        module.transcodeVideo(options("inputPath", clip.getPath(), "outputPath", out("small.mp4"),
                "width", 80, "height", 60), callback);
        assertEquals(0, awaitResult(1).get("code"));
        JSONObject video = Media.stream(new File(out("small.mp4")), "video");
        // transcodeVideo encodes mpeg4 and scales to exactly the width and height asked for.
        assertEquals("mpeg4", video.getString("codec_name"));
        assertEquals(80, video.getIntValue("width"));
        assertEquals(60, video.getIntValue("height"));

        // quality 2 against 31: the lower value must give more than three times the video bitrate.
        module.transcodeVideo(options("inputPath", clip.getPath(), "outputPath", out("fine.mp4"), "quality", 2), callback);
        assertEquals(0, awaitResult(2).get("code"));
        module.transcodeVideo(options("inputPath", clip.getPath(), "outputPath", out("coarse.mp4"), "quality", 31),
                callback);
        assertEquals(0, awaitResult(3).get("code"));
        long fine = Media.stream(new File(out("fine.mp4")), "video").getLongValue("bit_rate");
        assertTrue(fine > 3 * Media.stream(new File(out("coarse.mp4")), "video").getLongValue("bit_rate"));
    }

    @Test
    public void getVideoInfoFillsTheFieldsFromTheClip() throws Exception {
        module.getVideoInfo(options("inputPath", clip.getPath()), callback);
        JSONObject result = (JSONObject) awaitResult(1);
        assertEquals(0, result.get("code"));
        assertEquals(4.0, result.getJSONObject("fileInfo").getDoubleValue("duration"), 0.1);
        assertEquals(clip.length(), result.getJSONObject("fileInfo").getLongValue("fileSize"));
        assertEquals("160x120", result.getJSONObject("videoInfo").getString("resolution"));
        // 160x120 reduces to 4:3.
        assertEquals("4:3", result.getJSONObject("videoInfo").getString("aspectRatioDisplay"));
        assertEquals("aac", result.getJSONObject("audioInfo").getString("codec"));
    }

    @Test
    public void getKeyframesListsOneKeyframeEachSecond() throws Exception {
        module.getKeyframes(options("inputPath", clip.getPath()), callback);
        JSONObject result = (JSONObject) awaitResult(1);
        assertEquals(4, result.get("keyframeCount"));
        // Keyframe times come back in seconds as doubles.
        assertEquals(Arrays.asList(0.0, 1.0, 2.0, 3.0), result.getJSONArray("keyframes").toJavaList(Double.class));
    }

    @Test
    public void executeCommandRunsTheCommandLine() throws Exception {
        // The command mixes single and double quotes, so the path with a space in "first
        // second.mp4" must stay one argument.
        module.executeCommand(options("command",
                "-y -i '" + clip.getPath() + "' -t 1 -an \"" + out("first second.mp4") + "\""), callback);
        assertEquals(0, awaitResult(1).get("code"));
        assertEquals(1.0, Media.duration(new File(out("first second.mp4"))), 0.15);
    }

    @Test
    public void executeCommandReportsFfmpegsFailure() throws Exception {
        // An unknown option makes ffmpeg fail, which must give 1004 with a non-zero returnCode and
        // logs that name the option.
        module.executeCommand(options("command", "-i " + clip.getPath() + " -no-such-option 1 x.mp4"), callback);
        Map<String, Object> result = awaitResult(1);
        assertEquals(1004, result.get("code"));
        assertTrue((Integer) result.get("returnCode") != 0);
        assertTrue(((String) result.get("logs")).contains("no-such-option"));
    }

    @Test
    public void cancelEndsTheRunningCommand() throws Exception {
        RecordingCallback cancelCallback = new RecordingCallback();
        module.executeCommand(options("command",
                "-y -re -f lavfi -i testsrc=duration=60:size=64x64:rate=10 " + out("long.mp4")), callback);
        Thread.sleep(1000);
        module.cancel(cancelCallback);
        // cancel answers on its own callback at once. The running command then ends with 1003 on
        // the original callback, and a second cancel finds no session.
        assertEquals("取消成功", cancelCallback.last().get("message"));
        assertEquals(1003, awaitResult(1).get("code"));
        module.cancel(cancelCallback);
        assertEquals("没有正在执行的会话", cancelCallback.last().get("message"));
    }

    @Test
    public void getFFmpegVersionReportsTheInstalledFfmpeg() throws Exception {
        module.getFFmpegVersion(callback);
        String version = (String) callback.last().get("version");
        // The reported version must match the banner of the ffmpeg binary installed on the test
        // machine.
        assertTrue(Media.run("ffmpeg", "-version").startsWith("ffmpeg version " + version + " "));
    }

    @Test
    public void testEncodersListsTheEncoders() throws Exception {
        module.testEncoders(callback);
        Map<String, Object> result = awaitResult(1);
        assertEquals(true, result.get("hasMpeg4"));
        assertEquals(true, result.get("hasAAC"));
        // The encoder list text must include libx264, alongside the mpeg4 and AAC flags.
        assertTrue(((String) result.get("encoders")).contains("libx264"));
    }

    @Test
    public void aMissingInputFileAnswers1002() throws Exception {
        // A missing input is rejected before any work is done, and the answer is read right away
        // with 1002.
        module.cutVideo(options("inputPath", out("missing.mp4"), "outputPath", out("x.mp4"),
                "startTime", "0", "duration", "1"), callback);
        assertEquals(1002, callback.last().get("code"));
        assertEquals("输入文件不存在", callback.last().get("message"));
    }
}
