/*
 * Checks the gallery's helpers under Robolectric without a media store: layouts inflating, date
 * grouping, duration and size formatting, the SDK-dependent storage permission rules, parceling of
 * MediaItem and VideoCropParams, SelectionManager's matching of items, and one adapter rebind. The
 * helpers at and item build exact timestamps and minimal items. No state is shared between tests
 * apart from Build.VERSION.SDK_INT, which one test changes and then restores in a finally block.
 */
package com.jalbebex.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbebex.gallery.adapter.TemplateMediaAdapter;
import com.jalbebex.gallery.manager.SelectionManager;
import com.jalbebex.gallery.model.DateGroupItem;
import com.jalbebex.gallery.model.MediaItem;
import com.jalbebex.gallery.model.VideoCropParams;
import com.jalbebex.gallery.util.DateGroupHelper;
import com.jalbebex.gallery.util.MediaUtils;
import com.jalbebex.gallery.util.PermissionUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

    /**
     * month is 1-based here and converted to Calendar's 0-based month; clear() drops the current
     * seconds and millis, so at(2024, 3, 15, 9) is exactly 15 March 2024 at 09:00 in the default
     * time zone.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Every constructor argument except id and dateTaken is fixed, and the path is built from the
     * id.
     */
    private static MediaItem item(long id, long dateTaken) {
        return new MediaItem(id, "/sdcard/DCIM/" + id + ".jpg", 1, 0, "", dateTaken, 0, 2048);
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each layout must inflate to exactly one root under the parent; the resource entry name
        // is the failure message.
        int[] layouts = {R.layout.activity_template_gallery, R.layout.activity_template_video_crop,
                R.layout.activity_video_crop, R.layout.activity_video_crop_normal, R.layout.activity_fragment_container,
                R.layout.activity_multi_preview, R.layout.fragment_image_preview, R.layout.fragment_video_preview,
                R.layout.empty_control_video, R.layout.item_template_media, R.layout.item_category,
                R.layout.item_album_category, R.layout.item_album_category_tab, R.layout.item_thumbnail,
                R.layout.normal_video_timeline_view};
        for (int layout : layouts) {
            // A fresh parent for each layout keeps the child count to that layout alone.
            FrameLayout parent = new FrameLayout(activity);
            inflater.inflate(layout, parent, true);
            assertEquals(activity.getResources().getResourceEntryName(layout), 1, parent.getChildCount());
        }
    }

    @Test
    public void groupByDatePutsOneHeaderBeforeEachDayNewestFirst() {
        // morning and evening fall on the same day, one in milliseconds and one in seconds, so
        // grouping must bring both to one unit to put them under a single header.
        MediaItem morning = item(1, at(2024, 3, 15, 9));
        MediaItem older = item(2, at(2024, 2, 1, 12) / 1000);   // seconds, as DATE_MODIFIED gives
        MediaItem evening = item(3, at(2024, 3, 15, 20) / 1000);
        MediaItem newest = item(4, at(2024, 4, 2, 8));
        List<MediaItem> input = new ArrayList<>(Arrays.asList(morning, older, evening, newest));

        List<DateGroupItem> grouped = DateGroupHelper.groupByDate(input);

        List<String> shape = new ArrayList<>();
        for (DateGroupItem entry : grouped) {
            shape.add(entry.isDateHeader() ? entry.getDateHeader() : "#" + entry.getMediaItem().id);
        }
        // Headers run from the newest day to the oldest, and within 15 March item 1 comes before
        // item 3.
        assertEquals(Arrays.asList("2024年04月02日", "#4", "2024年03月15日", "#1", "#3", "2024年02月01日", "#2"), shape);
        // The caller's list keeps its original order, so groupByDate does not sort it in place.
        assertEquals(Arrays.asList(morning, older, evening, newest), input);
        // Empty input gives no header at all.
        assertTrue(DateGroupHelper.groupByDate(new ArrayList<>()).isEmpty());
    }

    @Test
    public void mediaUtilsFormatDurationsAndSizes() {
        // 999 ms shows as 00:00, so partial seconds are dropped; 65_500 ms is 1 min 5.5 s, which
        // gives 01:05, and hours appear only from one hour up (3_661_000 ms is 1 h 1 min 1 s).
        assertEquals("00:00", MediaUtils.formatDuration(999));
        assertEquals("01:05", MediaUtils.formatDuration(65_500));
        assertEquals("1:01:01", MediaUtils.formatDuration(3_661_000));
        assertEquals("512 B", MediaUtils.formatFileSize(512));
        // 1536 is 1.5 × 1024, so units step by 1024 and show one decimal; below 1024 the byte
        // count has no decimal.
        assertEquals("1.5 KB", MediaUtils.formatFileSize(1536));
        assertEquals("2.0 MB", MediaUtils.formatFileSize(2 * 1024 * 1024));
        assertEquals("1.0 GB", MediaUtils.formatFileSize(1024L * 1024 * 1024));
    }

    @Test
    public void storagePermissionFollowsTheSdkLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // At the test's SDK level, the old storage permission alone does not pass the check.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertFalse(PermissionUtils.hasStoragePermission(activity));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        assertTrue(PermissionUtils.hasStoragePermission(activity));
        // hasPermission checks the named permission as given, and it was granted above.
        assertTrue(PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        int sdk = Build.VERSION.SDK_INT;
        // Forced to 32 so the older rule applies, under which the check passes even with
        // READ_MEDIA_VIDEO denied; the finally block restores the real level for the rest of the
        // run.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            assertTrue(PermissionUtils.hasStoragePermission(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Back at the real level, the denied video permission fails the check.
        assertFalse(PermissionUtils.hasStoragePermission(activity));
    }

    @Test
    public void requestPermissionAsksForTheMappedPermissionsAndCallsBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> heard = new ArrayList<>();
        PermissionUtils.PermissionCallback callback = new PermissionUtils.PermissionCallback() {
            @Override
            public void onGranted() {
                heard.add("granted");
            }

            @Override
            public void onDenied() {
                heard.add("denied");
            }
        };
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE};
        PermissionUtils.requestPermission(activity, storage, 7, callback);
        // A request for the old storage permission is turned into a request for the two media
        // permissions.
        assertArrayEquals(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // One denied result gives onDenied; the next request with both granted gives onGranted.
        PermissionUtils.onRequestPermissionsResult(7, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        PermissionUtils.requestPermission(activity, storage, 7, callback);
        PermissionUtils.onRequestPermissionsResult(7, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
        // The permissions are already held, so onGranted is heard without any result being fed in.
        PermissionUtils.requestPermission(activity, storage, 7, callback);
        assertEquals(Arrays.asList("denied", "granted", "granted"), heard);

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        PermissionUtils.requestStoragePermission(activity);
        // requestStoragePermission uses code 1001, the same code the component test feeds back.
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void mediaItemAndCropParamsSurviveAnIntent() {
        MediaItem item = new MediaItem(42, "/sdcard/DCIM/Camera/clip.mp4", 3, 12_345, "00:12", 1_700_000_000_000L,
                1_700_000_000L, 3_500_000);
        // Selection and used flags are set so the round trip covers them too.
        item.isSelected = true;
        item.selectedOrder = 2;
        item.isUsed = true;
        VideoCropParams params = VideoCropParams.fromMediaItem(item);
        params.outputPath = "/sdcard/out.mp4";
        params.cropStartTime = 1000;
        params.cropArea = new float[]{0.1f, 0.2f, 0.9f, 0.8f};
        params.originalWidth = 1920;
        params.setVideoTransformState(1.5f, 2f, 10f, -4f, true, false);

        Intent intent = new Intent().putExtra("item", item).putExtra("params", params);
        // Writing the whole intent to a Parcel and reading it back forces real parceling, not the
        // in-memory extras bundle.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, getParcelableExtra could not recreate the app's
        // Parcelable types.
        copy.setExtrasClassLoader(MediaItem.class.getClassLoader());

        MediaItem itemCopy = copy.getParcelableExtra("item");
        assertEquals(item.toString(), itemCopy.toString());
        assertEquals("clip.mp4", itemCopy.fileName);
        // 3_500_000 / 1_048_576 ≈ 3.34, shown as 3.3 MB, so sizeStr is derived from the size after
        // the round trip.
        assertEquals("3.3 MB", itemCopy.sizeStr);
        assertEquals(1_700_000_000L, itemCopy.dateModified);
        assertTrue(itemCopy.isUsed);
        VideoCropParams paramsCopy = copy.getParcelableExtra("params");
        assertEquals(params.toString(), paramsCopy.toString());
        assertEquals(params.getVideoTransformStateString(), paramsCopy.getVideoTransformStateString());
        // fromMediaItem takes the crop end from the item's duration of 12_345.
        assertEquals(12_345, paramsCopy.cropEndTime);
        assertEquals(1920, paramsCopy.originalWidth);
        assertEquals(3_500_000, paramsCopy.originalFileSize);
    }

    /** A copy of an item, as a screen gets it back from an intent. */
    private static MediaItem copy(MediaItem item) {
        MediaItem copy = item(item.id, item.dateTaken);
        copy.selectedOrder = 0;
        return copy;
    }

    @Test
    public void selectionTakesBackAnItemHandedInAsAnotherInstance() {
        SelectionManager inOrder = new SelectionManager(9, true, false);
        MediaItem first = item(1, 0);
        MediaItem second = item(2, 0);
        MediaItem third = item(3, 0);
        inOrder.toggleSelection(first);
        inOrder.toggleSelection(second);
        inOrder.toggleSelection(third);
        // Toggling a copy of the second item deselects it (false), and the remaining items are
        // renumbered 1 and 2.
        assertFalse(inOrder.toggleSelection(copy(second)));
        assertEquals(List.of(first, third), inOrder.getSelectedItems());
        assertEquals(1, first.selectedOrder);
        assertEquals(2, third.selectedOrder);
        // The stored instance's flag is cleared, not only the copy's.
        assertFalse(second.isSelected);

        SelectionManager repeats = new SelectionManager(1, true, true);
        MediaItem picked = item(4, 0);
        repeats.toggleSelection(picked);
        // With the third constructor flag set, toggling a copy still removes the original.
        repeats.toggleSelection(copy(picked));
        assertEquals(List.of(), repeats.getSelectedItems());

        repeats.toggleSelection(picked);
        // decreaseSelection with a copy also removes the original.
        repeats.decreaseSelection(copy(picked));
        assertEquals(List.of(), repeats.getSelectedItems());
    }

    @Test
    public void aRecycledCellOfADisabledItemShowsTheSelectedOverlayWhenSelected() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        MediaItem used = item(1, 0);
        MediaItem picked = item(2, 0);
        picked.isSelected = true;
        picked.selectedOrder = 1;
        TemplateMediaAdapter adapter = new TemplateMediaAdapter(activity, new ArrayList<>(List.of(used, picked)));
        // The adapter's selected list holds used, while picked carries only its own selected flag
        // and order.
        adapter.setSelectedItems(List.of(used));
        TemplateMediaAdapter.MediaViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        // Binding position 0 first records the overlay colour for that item.
        adapter.onBindViewHolder(holder, 0);
        View overlay = holder.itemView.findViewById(R.id.selected_overlay);
        int grey = ((ColorDrawable) overlay.getBackground()).getColor();
        // Rebinding the same holder to position 1 must show the overlay with a different colour,
        // so a recycled cell does not keep the first item's look.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertNotEquals(grey, ((ColorDrawable) overlay.getBackground()).getColor());
    }
}
