/*
 * Exercises JalbebexGalleryModule end to end. Options go in as JSON, the module starts
 * TemplateGalleryActivity for a result, the test rebuilds that activity from the recorded intent,
 * taps and confirms, and then reads what reached a RecordingCallback. Each test starts from a
 * fresh host with media permissions granted, a store filled by TwoAlbums.scan and the module's
 * saved selection cleared. This grid has no header rows, so adapter positions are media indices.
 * Thumbnails, the global display mode and the saved selection are checked through the same
 * callback.
 */
package com.jalbebex.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalbebex.gallery.component.MultiPreviewActivity;
import com.jalbebex.gallery.component.TemplateGalleryActivity;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.testing.Media;
import com.jalbebex.testing.RecordingCallback;
import com.jalbebex.testing.Screens;
import com.jalbebex.testing.TwoAlbums;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import device.media.MediaStoreProvider;
import io.dcloud.feature.uniapp.UniSDKInstance;

@RunWith(RobolectricTestRunner.class)
public class JalbebexGalleryModuleTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();


    private Activity host;
    private JalbebexGalleryModule module;
    /**
     * Tests read its results by call order and use last() for the latest result as a map.
     */
    private final RecordingCallback callback = new RecordingCallback();
    private List<Long> ids;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ids = TwoAlbums.scan(host);
        module = new JalbebexGalleryModule();
        // Attaching the host lets shadowOf(host) record the activity the module starts.
        module.attachInstance(new UniSDKInstance(host));
        // Clears the selection saved by earlier confirms; no callback is needed here.
        module.clearSavedSelectedItems(null);
    }

    private JSONObject options(String json) {
        return JSON.parseObject(json);
    }

    /** The gallery the module started, created from the recorded intent as the system would. */
    private TemplateGalleryActivity startedGallery() throws Exception {
        return startedGallery(shadowOf(host).getNextStartedActivityForResult());
    }

    private TemplateGalleryActivity startedGallery(ShadowActivity.IntentForResult started) throws Exception {
        // The gallery must be started with request code 1000.
        assertEquals(1000, started.requestCode);
        // Built from the recorded intent, the activity receives exactly the extras the module
        // passed.
        TemplateGalleryActivity gallery = Robolectric.buildActivity(TemplateGalleryActivity.class, started.intent)
                .setup().get();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        Screens.waitUntil("the grid is loaded", () -> grid.getAdapter().getItemCount() > 0);
        return gallery;
    }

    private static View cell(Activity screen, int position) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        Screens.settle();
        // There is no scrolling here, so only positions already on screen resolve, which holds for
        // the five-item albums.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String label(Activity screen, int position) {
        TextView label = cell(screen, position).findViewById(R.id.selection_label);
        // A hidden label reads as an empty string, so an unselected cell has a single value.
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    /** Opens the album list and taps the album of the given name. */
    private static void openAlbum(Activity gallery, String album) {
        albumRow(gallery, album).performClick();
    }

    /** Opens the album list and finds the row of the album of the given name. */
    private static View albumRow(Activity gallery, String album) {
        // Tapping the title container opens the album list, and the assertion checks that it did.
        gallery.findViewById(R.id.category_container).performClick();
        RecyclerView albums = gallery.findViewById(R.id.category_list);
        assertEquals(View.VISIBLE, albums.getVisibility());
        Screens.settle();
        for (int i = 0; i < albums.getAdapter().getItemCount(); i++) {
            albums.scrollToPosition(i);
            Screens.settle();
            View row = albums.findViewHolderForAdapterPosition(i).itemView;
            // contentEquals compares against the CharSequence shown, whatever its type.
            if (album.contentEquals(((TextView) row.findViewById(R.id.tv_category_name)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no album " + album);
    }

    private static String path(Object item) {
        // Only the file name is kept, so temporary directories do not matter.
        return new File(((JSONObject) item).getString("path")).getName();
    }

    @Test
    public void openTemplateGalleryPicksInOrderUpToTheMaximum() throws Exception {
        module.openTemplateGallery(options("{\"maximumCount\":2,\"defaultTab\":\"all\",\"minVideoDuration\":1000}"),
                callback);
        TemplateGalleryActivity gallery = startedGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        assertEquals(5, grid.getAdapter().getItemCount()); // long, short, red.jpg, mid, blue.png

        // Taps mid (3) and then red.jpg (2); the labels follow tap order, not grid order.
        cell(gallery, 3).performClick();
        cell(gallery, 2).performClick();
        assertEquals("2", label(gallery, 2));
        assertEquals("1", label(gallery, 3));
        // A third pick over the maximum of 2 is refused, and its label stays empty.
        cell(gallery, 1).performClick();
        assertEquals("最多只能选择2个媒体项", ShadowToast.getTextOfLatestToast());
        assertEquals("", label(gallery, 1));

        gallery.findViewById(R.id.btn_confirm).performClick();
        // Confirming finishes the gallery and delivers one JSONArray in tap order.
        assertTrue(gallery.isFinishing());
        JSONArray result = (JSONArray) callback.results.get(0);
        assertEquals(2, result.size());
        assertEquals("mid.mp4", path(result.get(0)));
        assertEquals("red.jpg", path(result.get(1)));
        JSONObject first = result.getJSONObject(0);
        assertEquals("video", first.getString("type"));
        // Allows 100 ms either way around the clip's three seconds.
        assertEquals(3000, first.getLongValue("duration"), 100);
        assertEquals(TwoAlbums.downloadClip.length(), first.getLongValue("size"));
        assertEquals((long) ids.get(3), first.getLongValue("id"));
        assertEquals("photo", result.getJSONObject(1).getString("type"));
        assertEquals((long) ids.get(2), result.getJSONObject(1).getLongValue("id"));
    }

    @Test
    public void tabsAndAlbumsChangeWhatTheGridShows() throws Exception {
        module.openTemplateGallery(options("{\"maximumCount\":3}"), callback);
        TemplateGalleryActivity gallery = startedGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);

        // The photo tab shows the two images and the video tab shows the three clips.
        gallery.findViewById(R.id.tab_photo).performClick();
        Screens.waitUntil("the photo tab is shown", () -> grid.getAdapter().getItemCount() == 2);
        gallery.findViewById(R.id.tab_video).performClick();
        Screens.waitUntil("the video tab is shown", () -> grid.getAdapter().getItemCount() == 3);

        // Under the video tab, Download holds one clip; picking an album closes the list and shows
        // its name as the title.
        openAlbum(gallery, "Download");
        Screens.waitUntil("the Download album is shown", () -> grid.getAdapter().getItemCount() == 1);
        assertEquals("Download", ((TextView) gallery.findViewById(R.id.tv_category_title)).getText().toString());
        assertEquals(View.GONE, gallery.findViewById(R.id.category_list).getVisibility());
        gallery.findViewById(R.id.tab_photo).performClick();
        // Also waits for a bound holder, because the tap that follows needs the cell.
        Screens.waitUntil("the Download album's photo is shown", () -> grid.getAdapter().getItemCount() == 1
                && grid.findViewHolderForAdapterPosition(0) != null);
        cell(gallery, 0).performClick();
        gallery.findViewById(R.id.btn_confirm).performClick();
        JSONObject picked = ((JSONArray) callback.results.get(0)).getJSONObject(0);
        assertEquals("blue.png", path(picked));
        assertEquals("photo", picked.getString("type"));
    }

    @Test
    public void aPageOfTheAlbumLeftBehindIsNotShownUnderTheNextOne() throws Exception {
        module.openTemplateGallery(options("{\"maximumCount\":3}"), callback);
        TemplateGalleryActivity gallery = startedGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        // The row is found first, so the photo tab's load of every album can be in flight when
        // Download is tapped.
        View download = albumRow(gallery, "Download");
        gallery.findViewById(R.id.tab_photo).performClick();
        Thread.sleep(500);
        download.performClick();
        List<Integer> counts = new ArrayList<>();
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                counts.add(grid.getAdapter().getItemCount());
            }
        });
        Screens.waitUntil("the Download album's photo is shown", () -> grid.getAdapter().getItemCount() == 1);
        Screens.settle();
        // 2 is the photo tab's count across all albums; never seeing it after the switch means the
        // older page was dropped.
        assertFalse(counts.toString(), counts.contains(2));
    }

    @Test
    public void scrollingAnAlbumOfPhotosAndVideosShowsEachItemOnce() throws Exception {
        Media.crowdedAlbum(host, folder.newFolder("Many"), 60, 4);
        module.openTemplateGallery(options("{\"maximumCount\":3}"), callback);
        TemplateGalleryActivity gallery = startedGallery();
        RecyclerView grid = gallery.findViewById(R.id.recycler_view);
        openAlbum(gallery, "Many");
        Screens.waitUntil("the first page is shown", () -> grid.getAdapter().getItemCount() == 54);
        // Scrolling far past the end makes the gallery load the next page.
        grid.scrollBy(0, 100_000);
        Screens.waitUntil("the next page is shown", () -> grid.getAdapter().getItemCount() == 64);

        grid.scrollToPosition(0);
        // The preview receives the whole loaded list, so its ids show whether any page repeated an
        // item.
        cell(gallery, 0).findViewById(R.id.preview_icon).performClick();
        Set<Long> shown = new HashSet<>();
        for (MediaItem item : shadowOf(gallery).getNextStartedActivity().<MediaItem>getParcelableArrayListExtra("media_list")) {
            shown.add(item.id);
        }
        assertEquals(64, shown.size());
    }

    @Test
    public void selectedItemsArriveMarkedInTheGrid() throws Exception {
        // The short clip (ids.get(1)) is handed in as already selected.
        module.openTemplateGallery(options("{\"maximumCount\":2,\"selectedItems\":[{\"id\":" + ids.get(1)
                + ",\"path\":\"" + TwoAlbums.shortClip.getPath() + "\",\"type\":\"video\",\"duration\":2000}]}"), callback);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The module passes the preselection to the gallery as a Parcelable list.
        List<MediaItem> passed = started.intent.getParcelableArrayListExtra("selectedItems");
        assertEquals(TwoAlbums.shortClip.getPath(), passed.get(0).path);
        TemplateGalleryActivity gallery = startedGallery(started);
        // The cell of an item handed in as selected is disabled, and the others stay enabled.
        assertFalse(cell(gallery, 1).isEnabled());
        assertTrue(cell(gallery, 0).isEnabled());
    }

    @Test
    public void previewSelectsIntoTheGallerysSelection() throws Exception {
        module.openTemplateGallery(options("{\"maximumCount\":2}"), callback);
        TemplateGalleryActivity gallery = startedGallery();
        // Selects long first, and then opens the preview from the icon on cell 1.
        cell(gallery, 0).performClick();
        cell(gallery, 1).findViewById(R.id.preview_icon).performClick();

        Intent previewIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(MultiPreviewActivity.class.getName(), previewIntent.getComponent().getClassName());
        assertEquals(1, previewIntent.getIntExtra("index", -1));
        // recreate() runs the preview through a configuration change, so its state must survive
        // it.
        MultiPreviewActivity preview = Robolectric.buildActivity(MultiPreviewActivity.class, previewIntent).setup()
                .recreate().get(); // turned, as a phone is
        TextView name = preview.findViewById(R.id.video_name);
        assertEquals("short.mp4", name.getText().toString());
        preview.findViewById(R.id.select_dot).performClick();
        // long already holds order 1, so a pick in the preview gets 2.
        assertEquals("2", ((TextView) preview.findViewById(R.id.select_dot)).getText().toString());
        ((androidx.viewpager2.widget.ViewPager2) preview.findViewById(R.id.view_pager)).setCurrentItem(2, false);
        // Page 2 is red.jpg; with two picks made, the maximum refuses a third one.
        Screens.settle();
        assertEquals("red.jpg", name.getText().toString());
        preview.findViewById(R.id.select_dot).performClick();
        assertEquals("最多只能选择2个项目", ShadowToast.getTextOfLatestToast());
        preview.finish();

        // Confirming in the gallery returns the preview's picks in their order: long, then short.
        gallery.findViewById(R.id.btn_confirm).performClick();
        JSONArray result = (JSONArray) callback.results.get(0);
        assertEquals("long.mp4", path(result.get(0)));
        assertEquals("short.mp4", path(result.get(1)));
    }

    @Test
    public void getVideoThumbnailWritesAJpegOfTheAskedFrameAndSize() throws Exception {
        File thumbnail = new File(folder.getRoot(), "thumbs/cover.jpg");
        // Asks for the frame at 1500 ms, scaled to 80×60 and written to the given path inside a
        // thumbs folder that does not exist yet.
        module.getVideoThumbnail(options("{\"videoPath\":\"" + TwoAlbums.longClip.getPath() + "\",\"timeMs\":1500,"
                + "\"width\":80,\"height\":60,\"thumbnailPath\":\"" + thumbnail.getPath() + "\"}"), callback);
        assertEquals(thumbnail.getPath(), callback.last().get("thumbnailPath"));
        // Media.stream probes the written file's video stream, which must be MJPEG at the asked
        // size.
        JSONObject jpeg = Media.stream(thumbnail, "video");
        assertEquals("mjpeg", jpeg.getString("codec_name"));
        assertEquals(80, jpeg.getIntValue("width"));
        assertEquals(60, jpeg.getIntValue("height"));

        // With only a path given, the high-quality thumbnail of the download clip comes out at
        // 360×480.
        module.getHighQualityVideoThumbnail(options("{\"videoPath\":\"" + TwoAlbums.downloadClip.getPath() + "\"}"), callback);
        Map<String, Object> high = callback.last();
        assertEquals("high", high.get("quality"));
        JSONObject highJpeg = Media.stream(new File((String) high.get("thumbnailPath")), "video");
        assertEquals(360, highJpeg.getIntValue("width"));
        assertEquals(480, highJpeg.getIntValue("height"));

        // A missing file and a missing videoPath each produce an error string, at results 2 and 3
        // after the two results above.
        module.getVideoThumbnail(options("{\"videoPath\":\"/sdcard/none.mp4\"}"), callback);
        assertEquals("error: 视频文件不存在", callback.results.get(2));
        module.getHighQualityVideoThumbnail(options("{\"timeMs\":1}"), callback);
        assertEquals("error: videoPath参数缺失", callback.results.get(3));
    }

    @Test
    public void globalDisplayModeKeepsValidModesAndTurnsJunkIntoVideos() {
        // Mode 2 is kept, and its description is reported back.
        module.setGlobalDisplayMode(2, callback);
        module.getGlobalDisplayMode(callback);
        assertEquals("图片模式", callback.last().get("description"));
        // A numeric string is accepted, and the static getter shows the mode is held globally.
        module.setGlobalDisplayMode("1", callback);
        assertEquals(1, JalbebexGalleryModule.getGlobalDisplayMode());
        // A string that is not a number and an out-of-range 7 both fall back to 3.
        module.setGlobalDisplayMode("all", callback);
        assertEquals(3, callback.last().get("displayMode"));
        module.setGlobalDisplayMode(7, callback);
        module.getGlobalDisplayMode(callback);
        assertEquals(3, callback.last().get("displayMode"));
    }

    @Test
    public void savedSelectionComesBackUntilCleared() throws Exception {
        module.openTemplateGallery(options("{\"maximumCount\":2}"), callback);
        TemplateGalleryActivity gallery = startedGallery();
        // Confirming with the short clip selected saves that selection in the module.
        cell(gallery, 1).performClick();
        gallery.findViewById(R.id.btn_confirm).performClick();

        RecordingCallback saved = new RecordingCallback();
        module.getSavedSelectedItems(saved);
        assertEquals("short.mp4", path(((JSONArray) saved.results.get(0)).get(0)));
        // Clearing reports success, and the next read, at result 2, is empty.
        module.clearSavedSelectedItems(saved);
        assertEquals(true, saved.last().get("success"));
        module.getSavedSelectedItems(saved);
        assertTrue(((JSONArray) saved.results.get(2)).isEmpty());
        module.clearSelectedMedia();
    }
}
