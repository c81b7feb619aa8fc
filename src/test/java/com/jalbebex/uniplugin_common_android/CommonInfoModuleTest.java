/*
 * Checks the app-info module against APKs built on the fly: each is a tiny ZIP with an APK Signing
 * Block spliced in before its central directory. The activity's sourceDir is pointed at that file,
 * so the module reads it as its own package. Channel tests either write a JSON channel pair into
 * the block or leave it out to reach the default. Other tests compare results with the activity's
 * own directories and application info.
 */
package com.jalbebex.uniplugin_common_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.jalbebex.testing.RecordingCallback;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class CommonInfoModuleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private CommonInfoModule module;
    /**
     * JUnit 4 builds a new test object for each test method, so last() reads only this test's
     * result.
     */
    private final RecordingCallback callback = new RecordingCallback();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module = new CommonInfoModule();
        module.attachInstance(new UniSDKInstance(activity));
    }

    /** An APK (a ZIP) with an APK Signing Block; the block carries a channel pair when json is given. */
    private File apk(String json) throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
        }
        byte[] zipData = zipBytes.toByteArray();
        // The ZIP has no comment, so its end-of-central-directory record is the last 22 bytes, and
        // that record's offset 16 holds where the central directory starts.
        int eocd = zipData.length - 22;
        int centralDir = ByteBuffer.wrap(zipData).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);

        // Without json, the block still holds one pair, under a different id and with an empty
        // value, so the block exists but carries no channel.
        byte[] value = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        int pairId = json == null ? 0x7109871a : 0x71777777;
        // 8 bytes for the leading size, 12 for a pair's length and id, the value, and 24 for the
        // trailing size and 16-byte magic; an 18-byte channel JSON gives 62.
        ByteBuffer block = ByteBuffer.allocate(8 + 12 + value.length + 24).order(ByteOrder.LITTLE_ENDIAN);
        // The size counts everything after this first field (62 - 8 = 54 in the example) and is
        // written again before the magic.
        long size = block.capacity() - 8;
        // The pair length covers the 4-byte id plus the value.
        block.putLong(size).putLong(4 + value.length).putInt(pairId).put(value).putLong(size)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));

        ByteBuffer out = ByteBuffer.allocate(zipData.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // The block goes between the entries and the central directory, where readers of the
        // signing block look for it.
        out.put(zipData, 0, centralDir).put(block.array()).put(zipData, centralDir, zipData.length - centralDir);
        // The central directory now starts block.capacity() bytes later, and so does the end
        // record, whose offset field is rewritten to match.
        out.putInt(block.capacity() + eocd + 16, centralDir + block.capacity());
        File file = folder.newFile();
        Files.write(file.toPath(), out.array());
        return file;
    }

    private void useApk(File file) {
        // The module finds its APK through the application info, so setting sourceDir makes it
        // read this file.
        activity.getApplicationInfo().sourceDir = file.getAbsolutePath();
    }

    @Test
    public void getChannelReadsTheChannelBlockOfTheApk() throws Exception {
        useApk(apk("{\"channel\":\"huawei\",\"extra\":\"x\"}"));
        module.getChannel(callback);
        assertEquals(true, callback.last().get("success"));
        assertEquals("huawei", callback.last().get("channel"));
    }

    @Test
    public void getChannelFallsBackToTheDefaultWithoutAChannelBlock() throws Exception {
        useApk(apk(null));
        module.getChannel(callback);
        // Umeng-Channel is the module's answer when the block holds no channel pair.
        assertEquals("Umeng-Channel", callback.last().get("channel"));
    }

    @Test
    public void getAppInfoDescribesThisApp() throws Exception {
        useApk(apk("{\"channel\":\"xiaomi\"}"));
        module.getAppInfo(callback);
        Map<String, Object> result = callback.last();
        assertEquals(true, result.get("success"));
        assertEquals(activity.getPackageName(), result.get("packageName"));
        assertEquals("xiaomi", result.get("channel"));
        assertNotNull(result.get("appName"));
    }

    @Test
    public void getAppDataInfoGivesTheAppsDirectories() throws Exception {
        File apk = apk(null);
        useApk(apk);
        module.getAppDataInfo(callback);
        Map<String, Object> result = callback.last();
        assertEquals(activity.getFilesDir().getAbsolutePath(), result.get("filesDir"));
        assertEquals(activity.getCacheDir().getAbsolutePath(), result.get("cacheDir"));
        // codePath follows the sourceDir set above.
        assertEquals(apk.getAbsolutePath(), result.get("codePath"));
    }

    @Test
    public void getPackageInfoGivesVersionAndInstallFigures() {
        // No APK is set, because these figures come from the application info alone.
        module.getPackageInfo(callback);
        Map<String, Object> result = callback.last();
        assertEquals(true, result.get("success"));
        assertEquals(activity.getApplicationInfo().targetSdkVersion, result.get("targetSdkVersion"));
        assertEquals(activity.getApplicationInfo().uid, result.get("uid"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getAllInfoNestsTheChannelInAppInfo() throws Exception {
        useApk(apk("{\"channel\":\"oppo\"}"));
        module.getAllInfo(callback);
        Map<String, Object> appInfo = (Map<String, Object>) callback.last().get("appInfo");
        Map<String, Object> dataInfo = (Map<String, Object>) callback.last().get("dataInfo");
        assertEquals("oppo", appInfo.get("channel"));
        assertEquals(activity.getFilesDir().getAbsolutePath(), dataInfo.get("filesDir"));
    }

    @Test
    public void withoutAnInstanceEveryCallAnswersContextIsNull() {
        // Never attached to an instance, so the module has no context.
        new CommonInfoModule().getAllInfo(callback);
        assertEquals(false, callback.last().get("success"));
        assertEquals("Context is null", callback.last().get("message"));
    }
}
