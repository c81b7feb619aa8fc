/*
 * Checks and requests Android runtime permissions, translating READ_EXTERNAL_STORAGE into the
 * media-read permissions on SDK 33 and later. requestPermission answers at once when every mapped
 * permission is held. Otherwise it stores the callback under the request code and asks the system.
 * The activity must then forward the result to onRequestPermissionsResult, which removes the
 * callback and reports granted only when every result was granted. Callbacks live in one static
 * map shared by every caller.
 */
package com.jalbebex.gallery.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 运行时权限工具
 * 存储权限：SDK 33 起为 READ_MEDIA_IMAGES 与 READ_MEDIA_VIDEO，之前为 READ_EXTERNAL_STORAGE
 */
public class PermissionUtils {

    /** TemplateGalleryActivity 等待的存储权限请求码 */
    public static final int REQUEST_STORAGE_PERMISSION = 1001;

    /**
     * The map is keyed by request code, so a second pending request with the same code replaces
     * the first callback. Entries leave the map only when their result arrives.
     */
    private static final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }

    /**
     * From SDK 33 on, both images and video are needed to stand in for the old storage permission.
     */
    private static String[] storagePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /** READ_EXTERNAL_STORAGE 按 SDK 版本映射为当前的存储权限 */
    private static String[] map(String[] permissions) {
        List<String> mapped = new ArrayList<>();
        for (String permission : permissions) {
            // Order is kept and duplicates are dropped. For example, on SDK 33 the input
            // {READ_EXTERNAL_STORAGE, READ_MEDIA_IMAGES} maps to {READ_MEDIA_IMAGES,
            // READ_MEDIA_VIDEO}.
            if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                for (String storage : storagePermissions()) {
                    if (!mapped.contains(storage)) {
                        mapped.add(storage);
                    }
                }
            } else if (!mapped.contains(permission)) {
                mapped.add(permission);
            }
        }
        return mapped.toArray(new String[0]);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Every mapped permission must be granted; on SDK 33, holding images but not video returns
        // false.
        for (String mapped : map(new String[]{permission})) {
            if (context.checkSelfPermission(mapped) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode,
                                         PermissionCallback callback) {
        String[] mapped = map(permissions);
        // Starts as true, so an empty permission array counts as granted and calls onGranted
        // without asking the system.
        boolean granted = true;
        for (String permission : mapped) {
            granted &= activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            if (callback != null) {
                callback.onGranted();
            }
            return;
        }
        // With no callback nothing is stored, so onRequestPermissionsResult later finds nothing
        // and ignores the result.
        if (callback != null) {
            pendingCallbacks.put(requestCode, callback);
        }
        activity.requestPermissions(mapped, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        // An empty or null result array counts as denied; otherwise one denial among the results
        // is enough to report denied.
        boolean granted = grantResults != null && grantResults.length > 0;
        if (grantResults != null) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }

    public static boolean hasStoragePermission(Context context) {
        return hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static void requestStoragePermission(Activity activity) {
        // No callback is passed, so the caller only learns the outcome through its own result
        // handling for REQUEST_STORAGE_PERMISSION.
        requestPermission(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_STORAGE_PERMISSION, null);
    }
}
