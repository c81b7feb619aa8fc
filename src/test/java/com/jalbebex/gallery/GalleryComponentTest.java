/*
 * Drives GalleryComponent the way a host page would, inside Robolectric. Each test builds an
 * activity, registers a media content provider, scans two fixed albums into it and clears
 * MediaRepository's shared selection. The show helper creates the component, records each emitted
 * event and its detail map, sets the display mode, attaches the view and waits for the grid to
 * hold media. Grid checks rely on the view tree: collect walks the host view depth-first, and the
 * first RecyclerView found is taken as the album strip and the second as the grid. Adapter view
 * type 2 marks a date header, so counts and media indices skip those rows.
 */
package com.jalbebex.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.jalbebex.gallery.adapter.MediaGridAdapter;
import com.jalbebex.gallery.component.MultiPreviewActivity;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.testing.Media;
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
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import device.media.MediaStoreProvider;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

@RunWith(RobolectricTestRunner.class)
public class GalleryComponentTest {

    /**
     * One temporary folder is shared by every test of the class, so files written into it, such as
     * the crowded album or added.mp4, live until the class finishes.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();


    private Activity host;
    private GalleryComponent gallery;
    /**
     * events and details are parallel lists: the entry at index i of details is the detail of
     * event i, so a test can find an event with indexOf and then read its payload.
     */
    private final List<String> events = new ArrayList<>();
    private final List<Map<String, Object>> details = new ArrayList<>();
    /**
     * Store ids as returned by TwoAlbums.scan; tests pair an index with a file path (0 with the
     * long clip, 3 with the download clip) to build JSON payloads.
     */
    private List<Long> ids;

    @Before
    public void setUp() throws Exception {
        // setup() takes the activity through its lifecycle so it can host content views, toasts
        // and permission requests.
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Registers the fake store under the "media" authority, so MediaStore queries from the
        // component reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Must follow the provider registration, because the scan inserts its rows into that
        // provider.
        ids = TwoAlbums.scan(host);
        // The repository is a singleton that outlives each test, so clearing it keeps one test's
        // picks from appearing in the next.
        com.jalbebex.gallery.manager.MediaRepository.getInstance().clearSelectedList();
    }

    /**
     * Grants the two media permissions; the permission test skips this call so that the component
     * goes down its request path.
     */
    private void grant() {
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** The host's part: create the component on the page's instance, set a prop, attach its view. */
    private RecyclerView show(int displayMode) throws Exception {
        // A null parent and a bare component data object are enough to build the component outside
        // a real page.
        gallery = new GalleryComponent(new UniSDKInstance(host), null, new AbsComponentData("gallery", null));
        // Each event's params must carry a "detail" map; the cast is unchecked, so a detail of
        // another type only fails where a test reads it.
        gallery.setEventListener((type, params) -> {
            events.add(type);
            @SuppressWarnings("unchecked")
            Map<String, Object> detail = (Map<String, Object>) params.get("detail");
            details.add(detail);
        });
        // The prop is set before createView so that the first load already uses this mode.
        gallery.setDisplayModeProp(displayMode);
        host.setContentView(gallery.createView());
        RecyclerView grid = grid();
        // Loading is asynchronous: waitUntil polls until at least one media row exists, so show
        // returns only after the first page has reached the adapter.
        Screens.waitUntil("the grid is loaded", () -> mediaCount(grid) > 0);
        return grid;
    }

    /** The grid: the RecyclerView that the component fills with media. */
    private RecyclerView grid() {
        List<RecyclerView> lists = new ArrayList<>();
        collect(gallery.getHostView(), lists);
        // Index 1 assumes that the album strip comes before the grid in the depth-first walk; a
        // layout that adds or reorders RecyclerViews breaks both helpers.
        return lists.get(1);
    }

    private RecyclerView albumStrip() {
        List<RecyclerView> lists = new ArrayList<>();
        collect(gallery.getHostView(), lists);
        return lists.get(0);
    }

    /**
     * collect does not descend into a RecyclerView it has found, so lists nested inside item views
     * are never collected.
     */
    private static void collect(View view, List<RecyclerView> lists) {
        if (view instanceof RecyclerView) {
            lists.add((RecyclerView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /** The grid's rows in order: "#" for a date header, "m" for a media item. */
    private static List<String> shape(RecyclerView grid) {
        List<String> shape = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            shape.add(grid.getAdapter().getItemViewType(i) == 2 ? "#" : "m");
        }
        return shape;
    }

    /**
     * Counts adapter rows rather than attached views, so rows that are off screen count as well.
     */
    private static int mediaCount(RecyclerView grid) {
        int count = 0;
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            if (grid.getAdapter().getItemViewType(i) != 2) {
                count++;
            }
        }
        return count;
    }

    /** The cell of the n-th media item (headers not counted). */
    private static FrameLayout cell(RecyclerView grid, int n) {
        // Settling first applies pending adapter updates before positions are read.
        Screens.settle();
        // seen starts at -1 and increases only on media rows, so it equals n at the n-th media
        // row; with the shape #,m,#,m, n = 1 resolves to adapter position 3.
        for (int i = 0, seen = -1; i < grid.getAdapter().getItemCount(); i++) {
            if (grid.getAdapter().getItemViewType(i) != 2 && ++seen == n) {
                // Scrolling and settling binds a holder for the position; without that,
                // findViewHolderForAdapterPosition returns null for an off-screen row.
                grid.scrollToPosition(i);
                Screens.settle();
                return (FrameLayout) grid.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no media item " + n);
    }

    /**
     * The select control is the first child of the cell's third child; order() reads the same view
     * as a TextView.
     */
    private static void tapSelect(RecyclerView grid, int n) {
        ((ViewGroup) cell(grid, n).getChildAt(2)).getChildAt(0).performClick();
        // Settling lets the click's events, toasts and rebinding run before the caller asserts.
        Screens.settle();
    }

    private static String order(RecyclerView grid, int n) {
        TextView order = (TextView) ((ViewGroup) cell(grid, n).getChildAt(2)).getChildAt(0);
        return order.getText().toString();
    }

    @SuppressWarnings("unchecked")
    private List<String> selectedPaths(Map<String, Object> detail) {
        List<String> paths = new ArrayList<>();
        // The "selected" detail holds MediaItem objects, not maps; only file names are compared,
        // so temporary directories do not matter.
        for (MediaItem item : (List<MediaItem>) detail.get("selected")) {
            paths.add(new File(item.path).getName());
        }
        return paths;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theViewShowsTheMediaByDateAndTheAlbums() throws Exception {
        grant();
        // Mode 1 shows photos and videos: five items, each on a different date, so a header row
        // comes before every media row.
        RecyclerView grid = show(1);
        assertEquals(5, mediaCount(grid));
        assertEquals(List.of("#", "m", "#", "m", "#", "m", "#", "m", "#", "m"), shape(grid));
        // The first categories-loaded event is used, and the detail at the same index lists the
        // albums.
        int loaded = events.indexOf("on-album-categories-loaded");
        List<Map<String, Object>> categories = (List<Map<String, Object>>) details.get(loaded).get("categories");
        List<Object> albumNames = new ArrayList<>();
        for (Map<String, Object> category : categories) {
            albumNames.add(category.get("name"));
        }
        // containsAll checks membership only; neither order nor extra entries are checked here.
        assertTrue(albumNames.containsAll(List.of("图片和视频", "视频", "图片", "Camera", "Download")));
        // The album strip shows one row for each category reported in the event.
        assertEquals(albumNames.size(), albumStrip().getAdapter().getItemCount());
    }

    @Test
    public void itPagesFurtherAsItScrolls() throws Exception {
        grant();
        File many = Media.crowdedAlbum(host, folder.newFolder("Many"), 60, 4);
        RecyclerView grid = show(1);
        for (Map<String, Object> album : gallery.getAlbumCategories()) {
            if (many.getName().equals(album.get("name"))) {
                // The loop does not stop at a match, so a second album with the same name would
                // win.
                gallery.switchToAlbumCategory((Long) album.get("id"));
            }
        }
        Screens.waitUntil("the first page is loaded", () -> mediaCount(grid) == 54); // 50 photos and the 4 clips
        // Jumping to the last adapter position is what makes the component request the next page.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);
        // The second page adds 10 items to the 54 of the first page.
        Screens.waitUntil("the next page is loaded", () -> mediaCount(grid) == 64);
        // A set of ids catches repeats: if a page repeated items, the set would hold fewer than 64
        // ids even when the row count matched.
        Set<Long> shown = new HashSet<>();
        for (MediaItem item : ((MediaGridAdapter) grid.getAdapter()).getAllItems()) {
            shown.add(item.id);
        }
        assertEquals(64, shown.size());
    }

    @Test
    public void displayModeChangesWhatTheGridHolds() throws Exception {
        grant();
        // Mode 3 shows only the three clips of the scanned albums, while mode 2 shows the two
        // images.
        RecyclerView grid = show(3);
        assertEquals(3, mediaCount(grid));
        gallery.setDisplayModeProp(2);
        Screens.waitUntil("only images are shown", () -> mediaCount(grid) == 2);
        // 9 is not one of the modes used above, and the grid falls back to the three clips.
        gallery.setDisplayModeProp(9);
        Screens.waitUntil("junk shows videos", () -> mediaCount(grid) == 3);
        // Checked at once with no wait: after the fallback, the photo tab leaves the count at
        // three.
        gallery.setTab("photo");
        assertEquals(3, mediaCount(grid));
    }

    @Test
    public void albumsAreListedAndSwitched() throws Exception {
        grant();
        RecyclerView grid = show(1);
        // Stays 0 if no album is named Download, and the assertions further down then fail.
        long download = 0;
        for (Map<String, Object> album : gallery.getAlbumCategories()) {
            if ("Download".equals(album.get("name"))) {
                download = (Long) album.get("id");
                // assertEquals(Object, Object) is chosen here, so the map must hold the count as
                // an Integer; a Long 2 would not be equal.
                assertEquals(2, album.get("mediaCount"));
            }
        }
        gallery.switchToAlbumCategory(download);
        Screens.waitUntil("the Download album is shown", () -> mediaCount(grid) == 2);
        assertEquals("Download", gallery.getCurrentAlbumCategory().get("name"));

        // Camera's page, still on its way when the video album is picked, is not shown under it.
        gallery.switchToAlbumCategory(albumId("Camera"));
        // The pause lets Camera's load get under way, so the next switch races it.
        Thread.sleep(500);
        gallery.switchToAlbumCategory(albumId("视频"));
        List<String> shown = new ArrayList<>();
        // Registered after the switch, the observer records the file names on every full refresh;
        // the Camera photo in any of them would mean the late page was applied.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                for (MediaItem item : ((MediaGridAdapter) grid.getAdapter()).getAllItems()) {
                    shown.add(new File(item.path).getName());
                }
            }
        });
        Screens.waitUntil("the video album is shown", () -> mediaCount(grid) == 3);
        assertFalse(shown.toString(), shown.contains(TwoAlbums.photo.getName()));
        gallery.switchToAlbumCategory(download);
        Screens.waitUntil("the Download album is shown again", () -> mediaCount(grid) == 2);
        gallery.testAlbumCategories();
        // An id that matches no album leaves the current album unchanged, so Download is still
        // current.
        gallery.switchToAlbumCategory(123456789L);
        assertEquals("Download", gallery.getCurrentAlbumCategory().get("name"));
    }

    /**
     * Throws instead of returning a sentinel, so a missing album fails the test at the lookup
     * rather than at a later switch.
     */
    private long albumId(String name) {
        for (Map<String, Object> album : gallery.getAlbumCategories()) {
            if (name.equals(album.get("name"))) {
                return (Long) album.get("id");
            }
        }
        throw new AssertionError("no album " + name);
    }

    @Test
    public void withoutVideosThePhotoEntryFollowsTheCombinedOne() throws Exception {
        grant();
        // Removes every video row from the store before the component loads, so no video entry can
        // be built.
        host.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
        show(1);
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> album : gallery.getAlbumCategories()) {
            names.add(album.get("name"));
        }
        // The photo entry moves up to second place, right after the combined entry.
        assertEquals(List.of("图片和视频", "图片"), names.subList(0, 2));
        // Four entries in all: the two checked above plus two more.
        assertEquals(4, names.size());
    }

    @Test
    public void tapsSelectInOrderUpToTheMaximum() throws Exception {
        grant();
        RecyclerView grid = show(3);
        // The maximum is set after loading and applies to the taps that follow.
        gallery.setMaximumCount(2);
        assertEquals(2, gallery.getMaximumCount());
        // Taps mid (item 2) and then long (item 0); both the emitted selection and the order
        // numbers follow the tap order, not the grid order.
        tapSelect(grid, 2);
        tapSelect(grid, 0);
        assertEquals("on-select", events.get(events.size() - 1));
        assertEquals(List.of("mid.mp4", "long.mp4"), selectedPaths(details.get(details.size() - 1)));
        assertEquals("1", order(grid, 2));
        assertEquals("2", order(grid, 0));
        // A third pick over the maximum of 2 is refused, and a toast is shown with the limit
        // filled in.
        tapSelect(grid, 1);
        assertEquals(host.getString(R.string.gallery_select_max, 2), ShadowToast.getTextOfLatestToast());
        List<Map<String, Object>> selected = gallery.getSelectedMedia();
        assertEquals(2, selected.size());
        // getSelectedMedia keeps the tap order, so its first entry is the download clip that was
        // tapped first.
        assertEquals(TwoAlbums.downloadClip.getPath(), selected.get(0).get("path"));
        gallery.clearSelectedMedia();
        assertTrue(gallery.getSelectedMedia().isEmpty());
        // 0 is not kept as a limit; the getter reports 99 instead.
        gallery.setMaximumCount(0);
        assertEquals(99, gallery.getMaximumCount());
    }

    @Test
    public void markingRulesFollowTheSettings() throws Exception {
        grant();
        RecyclerView grid = show(1); // long, short, red.jpg, mid, blue.png
        // The minimum is in milliseconds: 3000 is three seconds, which the toast below mentions.
        gallery.setMinVideoDuration(3000);
        assertEquals(3000, gallery.getMinVideoDuration());
        // Item 1 is the short clip; the tap is refused with a toast, and nothing is selected.
        tapSelect(grid, 1);
        assertEquals("请选择大于3秒的视频", ShadowToast.getTextOfLatestToast());
        assertTrue(gallery.getSelectedMedia().isEmpty());

        // Each disabled entry gives an id, a path and a duration; this one marks the long clip.
        gallery.setDisabledMediaItems(JSON.parseArray("[{\"id\":" + ids.get(0) + ",\"path\":\"" + TwoAlbums.longClip.getPath()
                + "\",\"duration\":4000}]"));
        Screens.settle();
        // Child 4 of a cell is the disabled mark, and only cell 0 shows it.
        assertEquals(View.VISIBLE, cell(grid, 0).getChildAt(4).getVisibility());
        for (int n = 1; n < 5; n++) {
            assertEquals(View.GONE, cell(grid, n).getChildAt(4).getVisibility());
        }

        // Default selection emits an event whose detail type is "defaultSelect" and puts the clip
        // with id ids.get(3) into the selection.
        gallery.setDefaultSelectedMediaItems(JSON.parseArray("[{\"id\":" + ids.get(3) + ",\"path\":\""
                + TwoAlbums.downloadClip.getPath() + "\",\"duration\":3000}]"));
        assertEquals("defaultSelect", details.get(details.size() - 1).get("type"));
        assertEquals((long) ids.get(3), gallery.getSelectedMedia().get(0).get("id"));

        // The object carries both the label text and the ids to mark; only red.jpg (ids.get(2)) is
        // listed.
        gallery.setUsedMediaIds(JSON.parseObject("{\"text\":\"已用\",\"ids\":[" + ids.get(2) + "]}"));
        Screens.settle();
        // Child 3 of a cell is the used label, and it shows the text that was passed in.
        TextView used = (TextView) cell(grid, 2).getChildAt(3);
        assertEquals(View.VISIBLE, used.getVisibility());
        assertEquals("已用", used.getText().toString());
        for (int n : new int[]{0, 1, 3, 4}) {
            assertEquals(View.GONE, cell(grid, n).getChildAt(3).getVisibility());
        }
        // After testUsedMediaMarking runs, the test expects the mark on cell 2 to be hidden again.
        gallery.testUsedMediaMarking();
        Screens.settle();
        assertEquals(View.GONE, cell(grid, 2).getChildAt(3).getVisibility());
    }

    @Test
    public void refreshCountAndDeleteFollowTheStore() throws Exception {
        grant();
        RecyclerView grid = show(3);
        assertEquals(3, gallery.getMediaCount()); // three clips, not their three date headers
        File added = new File(folder.getRoot(), "added.mp4");
        Files.copy(TwoAlbums.shortClip.toPath(), added.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The copy is inserted into the store; the test relies on refreshMediaList to pick up the
        // new row.
        Media.scan(host, added, 1714730400000L + 1000);
        gallery.refreshMediaList();
        Screens.waitUntil("the new clip is shown", () -> mediaCount(grid) == 4);
        assertEquals(4, gallery.getMediaCount());

        tapSelect(grid, 1);
        long selectedId = (Long) gallery.getSelectedMedia().get(0).get("id");
        // The id goes in as a decimal string; a successful delete also drops the item from the
        // selection and emits a "delete" detail.
        assertTrue(gallery.deleteMediaById(String.valueOf(selectedId)));
        assertTrue(gallery.getSelectedMedia().isEmpty());
        assertEquals("delete", details.get(details.size() - 1).get("type"));
        // A string that does not parse as a number is rejected with false.
        assertFalse(gallery.deleteMediaById("not a number"));

        // Fast scroll is checked as a flag round trip in both directions.
        gallery.setFastScrollEnabled(true);
        assertTrue(gallery.isFastScrollEnabled());
        gallery.setFastScrollEnabled(false);
        assertFalse(gallery.isFastScrollEnabled());
    }

    @Test
    public void tappingAnItemOpensThePreview() throws Exception {
        grant();
        RecyclerView grid = show(3);
        // The clip is selected first, and then the cell itself, not its select control, is
        // clicked.
        tapSelect(grid, 1);
        cell(grid, 1).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // Media item 1 sits at adapter position 3 (#,m,#,m,#,m), yet the index extra is 1, so the
        // preview gets a list that holds media only.
        assertEquals(1001, started.requestCode);
        assertEquals(MultiPreviewActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.intent.getIntExtra("index", -1));
        List<MediaItem> list = started.intent.getParcelableArrayListExtra("media_list");
        // The list entry at that index is the short clip.
        assertEquals(TwoAlbums.shortClip.getPath(), list.get(1).path);
    }

    @Test
    public void withoutStoragePermissionItAsksAndLoadsOnceGranted() throws Exception {
        // No permissions are granted here, so creating the view makes the component ask for them.
        gallery = new GalleryComponent(new UniSDKInstance(host), null, new AbsComponentData("gallery", null));
        gallery.setDisplayModeProp(3);
        host.setContentView(gallery.createView());
        String[] asked = shadowOf(host).getLastRequestedPermission().requestedPermissions;
        // Only the first requested permission is checked.
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, asked[0]);
        // The result is fed back by hand with request code 1001; with both denied, the component
        // shows the denial toast.
        gallery.onRequestPermissionsResult(1001, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(host.getString(R.string.gallery_permission_denied), ShadowToast.getTextOfLatestToast());

        // A fresh component: permissions are granted before the granted result is delivered, and
        // that result is what makes it load the three clips.
        gallery = new GalleryComponent(new UniSDKInstance(host), null, new AbsComponentData("gallery", null));
        gallery.setDisplayModeProp(3);
        host.setContentView(gallery.createView());
        grant();
        gallery.onRequestPermissionsResult(1001, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        RecyclerView grid = grid();
        Screens.waitUntil("the grid is loaded", () -> mediaCount(grid) == 3);
    }
}
