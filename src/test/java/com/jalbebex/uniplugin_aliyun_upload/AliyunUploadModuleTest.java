/*
 * Drives the upload module end to end under Robolectric: each test builds a JSON request from a
 * local file, a base64 upload address and a base64 auth with an expiry, then reads the event codes
 * the page's callback received. Uploads land as files under a temporary folder named by a system
 * property, so tests compare stored bytes and lengths with the source. The 300 KiB video goes up
 * in 128 KiB parts, giving a 101, three progress events (100) and a 200. Pause, stop and clear act
 * from inside the first progress event, and the tests then sleep briefly to show that nothing more
 * arrives.
 */
package com.jalbebex.uniplugin_aliyun_upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalbebex.testing.RecordingCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class AliyunUploadModuleTest {

    /**
     * A new folder for each test, removed afterwards, so stored uploads never carry over between
     * tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AliyunUploadModule module;
    private File storage;
    private File video;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new AliyunUploadModule();
        module.attachInstance(new UniSDKInstance(activity));
        storage = folder.newFolder("oss");
        // Stored objects appear under this folder as bucket/FileName, for example
        // outin-vod/sv/a.mp4.
        System.setProperty("vod.upload.storage.dir", storage.getPath());
        // 300 KiB splits into parts of 128, 128 and 44 KiB, which gives the three progress events
        // the tests count.
        video = file("video.mp4", 300 * 1024);
    }

    @After
    public void tearDown() {
        // Cleared so the property does not leak into other test classes run in the same JVM.
        System.clearProperty("vod.upload.storage.dir");
    }

    private File file(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded by the size, so files of equal size hold equal bytes: video and the stop test's
        // other file are identical.
        new Random(size).nextBytes(bytes);
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String base64(String json) {
        return Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The sv/ prefix on FileName is why stored files are read back under outin-vod/sv/.
     */
    private static String address(String fileName) {
        return base64("{\"Endpoint\":\"https://oss-cn-shanghai.aliyuncs.com\",\"Bucket\":\"outin-vod\","
                + "\"FileName\":\"sv/" + fileName + "\"}");
    }

    private static String auth(Instant expiration) {
        // Expiration is written in Instant's ISO-8601 form; a past value makes the module answer
        // 401 after its 101, as the expiry tests expect.
        return base64("{\"AccessKeyId\":\"STS.id\",\"AccessKeySecret\":\"secret\",\"SecurityToken\":\"token\","
                + "\"Expiration\":\"" + expiration + "\"}");
    }

    private static String freshAuth() {
        // One hour ahead, well beyond any test's run.
        return auth(Instant.now().plusSeconds(3600));
    }

    private String params(File file, String auth, String address) {
        return "{\"filePath\":\"" + file.getPath() + "\",\"uploadAuth\":\"" + auth + "\",\"uploadAddress\":\""
                + address + "\"}";
    }

    /** The codes of the results the page receives. */
    private static List<Object> codes(RecordingCallback callback) {
        // Reads delivered rather than results, so events sent after a plain invoke released the
        // callback are left out.
        return codes(callback.delivered);
    }

    private static List<Object> codes(List<Object> results) {
        List<Object> codes = new ArrayList<>();
        // Walks a copy, so results the module appends from its own thread while this runs don't
        // disturb the loop.
        for (Object result : new ArrayList<>(results)) {
            codes.add(((Map<?, ?>) result).get("code"));
        }
        return codes;
    }

    private static String md5(File file) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        // Sign 1 keeps the digest positive, and %032x restores leading zeros, giving the 32-digit
        // hex the module reports as videoId.
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** A page callback that calls back into the module when the first progress event arrives. */
    private static class OnFirstProgress extends RecordingCallback {
        private final Runnable action;
        private boolean done;

        OnFirstProgress(Runnable action) {
            this.action = action;
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Fires once, on the first code 100 event, and before recording it, so the pause or
            // stop runs inside the module's first progress report.
            if (!done && Integer.valueOf(100).equals(((Map<?, ?>) data).get("code"))) {
                done = true;
                action.run();
            }
            super.invokeAndKeepAlive(data);
        }
    }

    @Test
    public void uploadFileSendsTheFileInPartsAndReportsEachStep() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        module.uploadFile(params(video, freshAuth(), address("a.mp4")), callback);
        // Five events: 101, one progress event for each of the three parts, then 200.
        callback.await(5, 10);
        assertEquals(List.of(101, 100, 100, 100, 200), codes(callback));
        Map<String, Object> success = callback.last();
        assertEquals(video.length(), success.get("fileSize"));
        assertEquals(md5(video), success.get("videoId"));
        assertEquals(true, success.get("isVideo"));
        // Index 3 is the last progress event, which must reach 100.
        assertEquals(100, ((Map<?, ?>) callback.results.get(3)).get("progress"));
        assertArrayEquals(Files.readAllBytes(video.toPath()),
                Files.readAllBytes(new File(storage, "outin-vod/sv/a.mp4").toPath()));
    }

    @Test
    public void uploadFileRefusesBadRequestsWithThePluginsCodes() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        module.uploadFile(params(new File(folder.getRoot(), "missing.mp4"), freshAuth(), address("m.mp4")), callback);
        // These refusals come back before uploadFile returns, so last() is read with no await.
        assertEquals("文件无效或不存在", callback.last().get("message"));
        module.uploadFile(params(video, "", address("m.mp4")), callback);
        assertEquals("上传凭证和地址不能为空", callback.last().get("message"));
        module.uploadFile("{not json", callback);
        assertEquals("参数格式错误", callback.last().get("message"));
        assertEquals(List.of(400, 400, 400), codes(callback.results));

        RecordingCallback undecodable = new RecordingCallback();
        // Auth that is not base64 JSON gets past the up-front checks and fails later, with 101
        // then 500, and nothing is stored.
        module.uploadFile(params(video, "not-base64-json", address("m.mp4")), undecodable);
        undecodable.await(2, 10);
        assertEquals(List.of(101, 500), codes(undecodable));
        assertFalse(new File(storage, "outin-vod/sv/m.mp4").exists());
    }

    @Test
    public void uploadFilesUploadsEveryListedFile() throws Exception {
        File second = file("second.mov", 1000);
        RecordingCallback callback = new RecordingCallback();
        // The list is separated by a comma and a space; both files share one address.
        module.uploadFiles(video.getPath() + ", " + second.getPath(), freshAuth(), address("batch.mp4"), callback);
        // Eight events: five for the 300 KiB video and three (101, one progress, 200) for the
        // 1000-byte file.
        callback.await(8, 10);
        List<String> uploaded = new ArrayList<>();
        // Events of the two files may interleave, so only the 200s are matched, by path and digest
        // rather than by order.
        for (Object result : callback.delivered) {
            Map<?, ?> event = (Map<?, ?>) result;
            if (Integer.valueOf(200).equals(event.get("code"))) {
                uploaded.add(event.get("filePath") + "=" + event.get("videoId"));
            }
        }
        assertTrue(uploaded.contains(video.getPath() + "=" + md5(video)));
        assertTrue(uploaded.contains(second.getPath() + "=" + md5(second)));
    }

    @Test
    public void pauseHoldsTheFileUploadUntilResumed() throws Exception {
        RecordingCallback callback = new OnFirstProgress(() -> module.pauseFileUpload(video.getPath()));
        module.uploadFile(params(video, freshAuth(), address("p.mp4")), callback);
        callback.await(2, 10);
        // Gives a paused upload time to show more events if the pause had not held.
        Thread.sleep(500);
        assertEquals(List.of(101, 100), codes(callback));
        // Only the first 128 KiB part reached storage.
        assertEquals(128 * 1024, new File(storage, "outin-vod/sv/p.mp4").length());
        module.resumeFileUpload(video.getPath());
        // After resuming, two more progress events and the 200 bring the count to five.
        callback.await(5, 10);
        assertEquals(200, callback.last().get("code"));
    }

    @Test
    public void pauseUploadAndResumeUploadActOnEveryFile() throws Exception {
        // null here and an empty string below name no file, yet they still reach the running
        // upload.
        RecordingCallback callback = new OnFirstProgress(() -> module.pauseUpload(null));
        module.uploadFile(params(video, freshAuth(), address("all.mp4")), callback);
        callback.await(2, 10);
        Thread.sleep(500);
        assertEquals(2, callback.results.size());
        module.resumeUpload("");
        callback.await(5, 10);
        assertEquals(200, callback.last().get("code"));
    }

    @Test
    public void stopEndsTheUploadAndDropsTheFile() throws Exception {
        RecordingCallback single = new OnFirstProgress(() -> module.stopFileUpload(video.getPath()));
        module.uploadFile(params(video, freshAuth(), address("s.mp4")), single);
        single.await(2, 10);
        // Same size as video, so the same bytes, stored at a different address.
        File other = file("other.mp4", 300 * 1024);
        RecordingCallback all = new OnFirstProgress(() -> module.stopUpload(null));
        module.uploadFile(params(other, freshAuth(), address("o.mp4")), all);
        all.await(2, 10);
        Thread.sleep(500);
        // Neither upload reaches 200 once stopped.
        assertEquals(List.of(101, 100), codes(single));
        assertEquals(List.of(101, 100), codes(all));
        RecordingCallback status = new RecordingCallback();
        module.checkUploadStatus(status);
        // Stopped uploads are dropped, not kept as paused.
        assertEquals(0, status.last().get("totalFiles"));
    }

    @Test
    public void refreshFileUploadAuthResumesAnExpiredUpload() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        module.uploadFile(params(video, auth(Instant.now().minusSeconds(60)), address("e.mp4")), callback);
        callback.await(2, 10);
        // The expired auth halts the upload with 401, but it stays registered under its path so a
        // refresh can continue it.
        assertEquals(List.of(101, 401), codes(callback));
        module.refreshFileUploadAuth(video.getPath(), freshAuth());
        // Six events: the two above, three progress events and 200, with no second 101.
        callback.await(6, 10);
        assertEquals(200, callback.last().get("code"));
        // The whole file was stored after the refresh.
        assertEquals(video.length(), new File(storage, "outin-vod/sv/e.mp4").length());
    }

    @Test
    public void refreshUploadAuthGivesEveryFileTheNewAuth() throws Exception {
        RecordingCallback callback = new RecordingCallback();
        module.uploadFile(params(video, auth(Instant.now().minusSeconds(60)), address("r.mp4")), callback);
        callback.await(2, 10);
        // Already expired by a second, so this refresh brings another 401.
        module.refreshUploadAuth(auth(Instant.now().minusSeconds(1)));
        callback.await(3, 10);
        assertEquals(List.of(101, 401, 401), codes(callback));
        module.refreshUploadAuth(freshAuth());
        // Seven events: the three above, three progress events and 200.
        callback.await(7, 10);
        assertEquals(200, callback.last().get("code"));
    }

    @Test
    public void uploadConfigsGiveTheFileItsCredentials() {
        RecordingCallback status = new RecordingCallback();
        String path = video.getPath();
        // A path with no config yet reports hasAuth false.
        module.getFileUploadStatus(path, status);
        assertEquals(false, status.last().get("hasAuth"));

        module.setFileUploadConfig(path, "id", "secret", "token", address("c.mp4"), freshAuth());
        module.getFileUploadStatus(path, status);
        assertEquals(true, status.last().get("hasAuth"));

        String other = new File(folder.getRoot(), "json.mp4").getPath();
        // The same config given as JSON, with a 64 KiB partSize; the file need not exist for the
        // config to be stored.
        module.setFileUploadConfigJson(other, "{\"accessKeyId\":\"id\",\"accessKeySecret\":\"s\","
                + "\"uploadAddress\":\"" + address("j.mp4") + "\",\"uploadAuth\":\"" + freshAuth() + "\",\"partSize\":65536}");
        module.getFileUploadStatus(other, status);
        assertEquals(true, status.last().get("hasAuth"));

        String third = new File(folder.getRoot(), "config.mp4").getPath();
        // Here the path travels inside the JSON.
        module.setUploadConfig("{\"filePath\":\"" + third + "\",\"accessKeyId\":\"id\",\"accessKeySecret\":\"s\","
                + "\"uploadAddress\":\"" + address("k.mp4") + "\",\"uploadAuth\":\"" + freshAuth() + "\"}");
        module.getFileUploadStatus(third, status);
        assertEquals(true, status.last().get("hasAuth"));
        // Without filePath, the config names no file, and a status request with an empty path is
        // still refused with 400.
        module.setUploadConfig("{\"accessKeyId\":\"global\",\"accessKeySecret\":\"s\"}");
        module.getFileUploadStatus("", status);
        assertEquals(400, status.last().get("code"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void statusCallsDescribeTheUploads() throws Exception {
        RecordingCallback paused = new OnFirstProgress(() -> module.pauseFileUpload(video.getPath()));
        module.uploadFile(params(video, freshAuth(), address("q.mp4")), paused);
        paused.await(2, 10);

        RecordingCallback status = new RecordingCallback();
        module.getFileUploadStatus(video.getPath(), status);
        // A paused upload still counts as uploading.
        assertEquals(true, status.last().get("isUploading"));
        // 128 KiB of 300 KiB is 42.67 percent; the module reports 42.
        assertEquals(42, status.last().get("lastProgress"));
        module.getAllFilesUploadStatus(status);
        assertEquals(1, status.last().get("filesCount"));
        module.getUploadFiles(status);
        assertTrue(((Map<String, Object>) status.last().get("filesInfo")).containsKey(video.getPath()));
        module.checkUploadStatus(status);
        assertEquals(1, status.last().get("totalFiles"));
        module.getPerformanceReport(status);
        // The paused upload's uploader stays active.
        assertEquals(1, status.last().get("activeUploaders"));
        module.getUploadPerformanceReport(status);
        assertEquals(200, status.last().get("code"));

        module.resumeFileUpload(video.getPath());
        paused.await(5, 10);
        // Time stats outlive the finished upload.
        module.getAllUploadTimeStats(status);
        Map<String, Object> stats = (Map<String, Object>) status.last().get("timeStats");
        assertTrue(stats.containsKey(video.getPath()));

        // Accepts the mp4 video and refuses a .txt name.
        assertTrue(module.checkFileFormat(video.getPath()));
        assertFalse(module.checkFileFormat("notes.txt"));
        module.testDataFormat(status);
        // testDataFormat answers with a fixed sample payload.
        assertEquals("test_video_id_123", status.last().get("videoId"));
    }

    @Test
    public void clearUploadFilesStopsAndForgetsEveryUpload() throws Exception {
        RecordingCallback paused = new OnFirstProgress(() -> module.pauseFileUpload(video.getPath()));
        module.uploadFile(params(video, freshAuth(), address("x.mp4")), paused);
        paused.await(2, 10);
        // Clears while the upload is paused after its first part.
        module.clearUploadFiles();
        module.resumeFileUpload(video.getPath());
        Thread.sleep(300);
        // Resuming a cleared path sends nothing, so only the two events from before the clear
        // remain.
        assertEquals(2, paused.results.size());
        RecordingCallback status = new RecordingCallback();
        module.getUploadFiles(status);
        assertEquals(0, status.last().get("filesCount"));
    }
}
