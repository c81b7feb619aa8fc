/*
 * Stand-in for ShareSDK's intent share helper (ShareSDK is not served): it sends images or a video
 * straight to another app's activity as an ACTION_SEND Intent. a(pkg, activityClass) names the
 * target; a(ShareParams, Platform) sends the params' images with their title and text;
 * a(video, Platform, listener) sends a video and reports to the listener.
 */
package cn.sharesdk.framework.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.mob.MobSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class g {

    private String packageName;
    private String activityClass;

    public void a(String packageName, String activityClass) {
        this.packageName = packageName;
        this.activityClass = activityClass;
    }

    /** Sends the images of the params (array, Uris, files, single path, Uri or URL) to the target. */
    public void a(Platform.ShareParams params, Platform platform) {
        ArrayList<Uri> images = new ArrayList<>();
        if (params.getImageArray() != null) {
            for (String image : params.getImageArray()) {
                if (!TextUtils.isEmpty(image)) {
                    images.add(toUri(image));
                }
            }
        }
        if (params.getImageUriList() != null) {
            images.addAll(params.getImageUriList());
        }
        if (params.getImageFileList() != null) {
            for (File file : params.getImageFileList()) {
                images.add(Uri.fromFile(file));
            }
        }
        if (!TextUtils.isEmpty(params.getImagePath())) {
            images.add(toUri(params.getImagePath()));
        }
        if (params.getFileImage() != null) {
            images.add(Uri.fromFile(params.getFileImage()));
        }
        if (params.getImageUri() != null) {
            images.add(params.getImageUri());
        }
        if (!TextUtils.isEmpty(params.getImageUrl())) {
            images.add(toUri(params.getImageUrl()));
        }
        Intent intent = target(images.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND, "image/*");
        if (images.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, images);
        } else if (!images.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, images.get(0));
        }
        intent.putExtra(Intent.EXTRA_TITLE, params.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, params.getText());
        start(params.getActivity(), intent);
    }

    public void a(Uri video, Platform platform, PlatformActionListener listener) {
        try {
            Intent intent = target(Intent.ACTION_SEND, "video/*");
            intent.putExtra(Intent.EXTRA_STREAM, video);
            start(null, intent);
            if (listener != null) {
                HashMap<String, Object> result = new HashMap<>();
                result.put("videoUri", video);
                listener.onComplete(platform, Platform.ACTION_SHARE, result);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(platform, Platform.ACTION_SHARE, e);
            }
        }
    }

    public void a(String videoPath, Platform platform, PlatformActionListener listener) {
        a(toUri(videoPath), platform, listener);
    }

    private Intent target(String action, String type) {
        Intent intent = new Intent(action);
        intent.setClassName(packageName, activityClass);
        intent.setType(type);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static void start(Context activity, Intent intent) {
        Context context = activity != null ? activity : MobSDK.getContext();
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static Uri toUri(String pathOrUrl) {
        return pathOrUrl.contains("://") ? Uri.parse(pathOrUrl) : Uri.fromFile(new File(pathOrUrl));
    }
}
